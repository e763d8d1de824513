/*
 * Tests Config by itself against the Backend server: polling fetches <key>.cloud.yaml.gz once per
 * passed interval and hands the parsed Config to the callback, answers that are bad or failed hand
 * over nothing, and a Config survives a round trip through a Parcel. The received queue collects
 * every callback, so each test can wait for one with a timeout.
 */
package io.renlerex.emergent;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * Logging is true and the other two flags are false, so the flags cannot be mixed up with one
     * another and still pass.
     */
    private static final String YAML = "apiAddr: http://api.test/\nenableLogging: true\n"
            + "enableNetworkStats: false\nenableExceptionReporting: false\n";

    private final BlockingQueue<Config> received = new LinkedBlockingQueue<>();

    @Before
    public void pointTheSdkAtTheBackend() {
        // Answers 404 to everything by default; serve also clears requests recorded by earlier
        // tests.
        Backend.serve(request -> new MockResponse().setResponseCode(404));
    }

    /**
     * Starting a poll sends nothing yet; each request waits until the test moves the clock on by
     * one interval.
     */
    private Config polling(MockResponse answer) {
        Backend.serve(request -> answer);
        Config config = new Config("k", received::add);
        config.poll(RuntimeEnvironment.getApplication());
        return config;
    }

    @Test
    public void eachPollHandsTheServedConfigToTheCallbackUntilStopped() throws Exception {
        Config config = polling(Backend.gzip(YAML));
        // Nothing goes out until the clock has passed 30 s.
        assertTrue("nothing before the first interval", Backend.none("/"));

        Backend.passPollInterval();
        assertEquals("/k.cloud.yaml.gz", Backend.await("/").getPath());
        Config c = received.poll(5, SECONDS);
        // The callback receives the polling Config itself, updated in place, not a new object.
        assertSame(config, c);
        assertEquals("http://api.test/", c.getApiAddr());
        assertTrue(c.enableLogging());
        assertFalse(c.enableNetworkStats());
        assertFalse(c.enableExceptionReporting());

        Backend.passPollInterval();
        assertNotNull("polls again", Backend.await("/k.cloud.yaml.gz"));
        // After stopPolling, a further interval must bring no request.
        config.stopPolling(RuntimeEnvironment.getApplication());
        Backend.passPollInterval();
        assertTrue("stopped", Backend.none("/"));
    }

    @Test
    public void noConfigFromABodyThatIsNotGzipBadYamlOrAFailedAnswer() throws Exception {
        // Three ways a poll can fail: a plain body that is not gzip, gzipped YAML with an unclosed
        // flow sequence, and valid gzipped YAML under a 404 status; each one is still requested,
        // but none reaches the callback.
        MockResponse[] answers = {
                new MockResponse().setBody(YAML),
                Backend.gzip("apiAddr: [unclosed\n"),
                Backend.gzip(YAML).setResponseCode(404),
        };
        for (MockResponse answer : answers) {
            Config config = polling(answer);
            Backend.passPollInterval();
            assertNotNull(Backend.await("/k.cloud.yaml.gz"));
            assertNull(received.poll(1, SECONDS));
            // Each Config is stopped before the next one starts, so only one poll is live at a
            // time.
            config.stopPolling(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void aConfigWithParamsComesBackFromAParcel() throws Exception {
        Config config = new Config("k", c -> { });
        // Parses the YAML with Jackson's YAML factory, as ConfigParams expects, to give the Config
        // its params directly without polling.
        config.setParams(new ObjectMapper(new YAMLFactory()).readValue(YAML, ConfigParams.class));

        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // Rewinds the parcel so that CREATOR reads, from the start, what writeToParcel wrote.
        parcel.setDataPosition(0);
        Config copy = Config.CREATOR.createFromParcel(parcel);

        // The copy is expected to keep both the key and every param.
        assertEquals("k", copy.getApiKey());
        assertEquals("http://api.test/", copy.getApiAddr());
        assertTrue(copy.enableLogging());
        assertFalse(copy.enableNetworkStats());
        assertFalse(copy.enableExceptionReporting());
    }
}
