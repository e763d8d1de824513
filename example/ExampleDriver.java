package io.renlerex.emergent.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's part only, with Robolectric as the Android device: boots ExampleApp, lets app time
 * pass one poll interval at a time, and runs the main looper, with real time for the network
 * in between.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = ExampleApp.class)
public class ExampleDriver {

    @Test
    public void runTheApp() throws InterruptedException {
        for (int poll = 1; poll <= 4; poll++) {
            // Advances only Robolectric's clock; 30 s is one poll interval, so each pass lets one
            // poll fall due.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            Log.i("ExampleApp", "Poll interval " + poll + " passed");
            // Real time, not app time: the network work runs on real threads, so the main looper
            // is idled repeatedly for 3 s between polls.
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
    }
}
