package io.renlerex.emergent;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * One local server that stands for the config store, the geolookup, the API and S3 in the tests.
 * The settings point the SDK at it before its classes load; each test sets what it answers.
 */
final class Backend {

    private static final MockWebServer server = new MockWebServer();
    private static final BlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();

    static {
        // Runs once per class load; the properties must be set before the SDK reads them, so every
        // test touches this class first.
        try {
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // %s is for the SDK to fill with the API key: key examplekey gives
        // /examplekey.cloud.yaml.gz.
        System.setProperty("io.renlerex.emergent.CONFIG_ADDR", url("/%s.cloud.yaml.gz"));
        System.setProperty("io.renlerex.emergent.GEOLOOKUP", url("/lookup/"));
        // No path, so an S3 request path starts with the bucket.
        System.setProperty("io.renlerex.emergent.S3_ENDPOINT", url(""));
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    static void serve(Function<RecordedRequest, MockResponse> answer) {
        // Drops requests recorded for an earlier test, so await sees only this test's.
        requests.clear();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Recorded before answering, so await sees the request even while the answer
                // blocks.
                requests.add(request);
                return answer.apply(request);
            }
        });
    }

    /** The next request whose path starts with prefix, or null when none comes within 15 s. */
    static RecordedRequest await(String prefix) throws InterruptedException {
        return next(prefix, 15000);
    }

    /** Whether no request whose path starts with prefix comes within 2 s. */
    static boolean none(String prefix) throws InterruptedException {
        return next(prefix, 2000) == null;
    }

    private static RecordedRequest next(String prefix, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        // Requests that do not match are consumed and lost to later calls. Once the deadline
        // passes, the timeout is not positive and poll returns null at once.
        for (RecordedRequest r; (r = requests.poll(deadline - System.currentTimeMillis(), MILLISECONDS)) != null; ) {
            if (r.getPath().startsWith(prefix)) {
                return r;
            }
        }
        return null;
    }

    static MockResponse gzip(String text) {
        Buffer body = new Buffer();
        try (GZIPOutputStream out = new GZIPOutputStream(body.outputStream())) {
            out.write(text.getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new MockResponse().setBody(body);
    }

    static void passPollInterval() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
    }

    /** Ends the polls that the test started: Config polls on its thread named HandlerThread. */
    static void stopPolls() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("HandlerThread")) {
                // Otherwise a poll started in one test keeps firing into the next, and its
                // requests would mix with that test's.
                looper.quit();
            }
        }
    }

    /** Runs the main looper until the condition holds; false when it does not within 15 s. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // The condition may wait on work posted to the main looper, which runs only when idled
            // here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
}
