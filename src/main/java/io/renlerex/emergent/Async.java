/*
 * Queues runnables on one shared background thread, so they run one at a time in the order they
 * were submitted.
 */
package io.renlerex.emergent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the calling thread.
 */
public class Async {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void run(Runnable runnable) {
        executor.execute(runnable);
    }
}
