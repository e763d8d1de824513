/*
 * Runs a whole Client against the local Backend server under Robolectric: each test starts the
 * client, passes one poll interval so that the config is fetched, and then waits for the requests
 * that follow, such as the geolookup, session/new and the S3 log upload. The shared answers map
 * serves a config that names this server as the API and turns logging on, a Lisbon geolookup and
 * fixed session ids; tests override single paths or the whole dispatcher. A Preferences object
 * shows what the client stored, and stopPolls ends each test's polling.
 */
package io.renlerex.emergent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    /**
     * A geolookup answer with the city under City.Names.en and the country under Country.IsoCode;
     * the session tests expect to see these as city "Lisbon" and country "PT".
     */
    private static final String GEO = "{\"City\":{\"Names\":{\"en\":\"Lisbon\"}},\"Country\":{\"IsoCode\":\"PT\"}}";
    /**
     * The session/new answer whose appId, id and token the tests expect to find in Preferences as
     * the app id, session id and session token.
     */
    private static final String IDS = "{\"appId\":\"a1\",\"id\":\"s9\",\"token\":\"t0\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests read what the client stored through a Preferences built on the same application.
     */
    private final Preferences prefs = new Preferences(app);
    /** The answer of each path; a path without one gets 404. */
    private final Map<String, MockResponse> answers = new HashMap<>();

    @Before
    public void serveTheAnswers() {
        // The config path carries the manifest's key, examplekey, and apiAddr points the client's
        // API calls back at this server, so session/new reaches it as well.
        answers.put("/examplekey.cloud.yaml.gz",
                Backend.gzip("apiAddr: " + Backend.url("/") + "\nenableLogging: true\n"));
        answers.put("/lookup/", new MockResponse().setBody(GEO));
        answers.put("/session/new", new MockResponse().setBody(IDS));
        // serve also empties the queue of recorded requests, so requests left from an earlier test
        // cannot satisfy this test's awaits.
        Backend.serve(this::answer);
    }

    private MockResponse answer(RecordedRequest request) {
        // Each miss gets a new 404; tests remove a path, such as /lookup/, to make that call fail
        // this way.
        return answers.getOrDefault(request.getPath(), new MockResponse().setResponseCode(404));
    }

    @After
    public void stopPolls() {
        // Quits the HandlerThread loopers that Config polls on, so a finished test's client cannot
        // keep polling into the next test.
        Backend.stopPolls();
    }

    private static JsonObject json(RecordedRequest request) {
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    @Test
    public void theApiKeyComesFromTheManifestAndWithoutItTheStartFails() throws Exception {
        new Client(app).init();
        Backend.passPollInterval();
        // The config path is built from examplekey, so this request shows that the key was read
        // from the manifest metadata.
        assertNotNull(Backend.await("/examplekey.cloud.yaml.gz"));
        assertNotNull(Backend.await("/session/new"));

        // Clearing the metadata bundle removes the key; the constructor alone is expected to
        // throw, before init is called.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = null;
        try {
            new Client(app);
            fail();
        } catch (NullPointerException e) {
            assertEquals("You must provide an Emergent API key", e.getMessage());
        }
    }

    @Test
    public void aConfigWithoutTheLoggingFlagLeavesLoggingOff() throws Exception {
        // The config holds only apiAddr, so the missing enableLogging key has to read as off while
        // the session is still created.
        answers.put("/examplekey.cloud.yaml.gz", Backend.gzip("apiAddr: " + Backend.url("/") + "\n"));
        new Client(app).init();
        Backend.passPollInterval();

        // until runs the main looper while it waits, so work the client posts there gets to run.
        assertTrue(Backend.until(() -> ShadowLog.getLogsForTag("Emergent").stream()
                .anyMatch(log -> log.msg.equals("Logging disabled"))));
        assertTrue(Backend.until(() -> prefs.getSessionToken().equals("t0")));
    }

    @Test
    public void theFirstConfigCreatesASessionThatDescribesTheAppAndStoresItsIds() throws Exception {
        new Client(app).init();
        Backend.passPollInterval();

        // The expected app name, package and version come from the manifest Robolectric loads, and
        // manufacturer, codename and model are all "robolectric" under Robolectric; a deviceName
        // of "robolectric" also matches getName, which drops the manufacturer when the model
        // starts with it.
        JsonObject session = json(Backend.await("/session/new"));
        assertEquals("examplekey", session.get("key").getAsString());
        assertEquals("Emergent Example", session.get("appName").getAsString());
        assertEquals("io.renlerex.emergent.example", session.get("packageName").getAsString());
        assertEquals("1.0", session.get("appVersion").getAsString());
        assertEquals("robolectric", session.get("manufacturer").getAsString());
        assertEquals("robolectric", session.get("codeName").getAsString());
        assertEquals("robolectric", session.get("deviceName").getAsString());
        assertEquals("android", session.get("platform").getAsString());
        assertTrue(session.getAsJsonObject("connectionInfo").get("isConnected").getAsBoolean());
        assertEquals("Lisbon", session.get("city").getAsString());
        assertEquals("PT", session.get("country").getAsString());
        // The token arrives from another thread, so the test polls for it; the id checks after it
        // rely on appId and sessionId being stored no later than the token.
        assertTrue(Backend.until(() -> prefs.getSessionToken().equals("t0")));
        assertEquals("a1", prefs.getAppId());
        assertEquals("s9", prefs.getSessionId());
    }

    @Test
    public void withoutACountryTheSessionHasNoGeoFieldsAndAnErrorAnswerStoresNothing() throws Exception {
        // An empty geolookup object has no Country, and the session is then expected to leave out
        // both city and country.
        answers.put("/lookup/", new MockResponse().setBody("{}"));
        answers.put("/session/new", new MockResponse().setBody("{\"error\":\"unknown key\"}"));
        new Client(app).init();
        Backend.passPollInterval();

        JsonObject session = json(Backend.await("/session/new"));
        assertFalse(session.has("city"));
        assertFalse(session.has("country"));
        // The prefix "/" matches every path, so no retry or upload may follow the error answer
        // within 2 s.
        assertTrue(Backend.none("/"));
        // The stored values stay at their empty-string defaults.
        assertEquals("", prefs.getSessionToken());
        assertEquals("", prefs.getAppId());
    }

    @Test
    public void aFailedGeoLookupOrOneWithoutACityStillCreatesTheSession() throws Exception {
        // One flag drives both failures: the first lookup sees true and gets 500, the first
        // session/new flips it to false and gets 503, so the retried lookup returns a country
        // without a city.
        AtomicBoolean firstTry = new AtomicBoolean(true);
        Backend.serve(request -> {
            if (request.getPath().equals("/lookup/")) {
                // the first lookup fails; the retried one has a country but no city
                return firstTry.get() ? new MockResponse().setResponseCode(500)
                        : new MockResponse().setBody("{\"Country\":{\"IsoCode\":\"PT\"}}");
            }
            if (request.getPath().equals("/session/new") && firstTry.getAndSet(false)) {
                return new MockResponse().setResponseCode(503);
            }
            return answer(request);
        });
        new Client(app).init();
        Backend.passPollInterval();

        // The session sent after the failed lookup and its retry after the 503 both have no city.
        assertFalse(json(Backend.await("/session/new")).has("city"));
        assertFalse(json(Backend.await("/session/new")).has("city"));
        assertTrue(Backend.until(() -> prefs.getSessionToken().equals("t0")));
    }

    @Test
    public void customValuesSetOnceTheSessionExistsReachItsRetriedRequest() throws Exception {
        // The latch holds the first session/new answer open until the custom values are set, so
        // they change while that request is in flight and have to show up in its retry.
        CountDownLatch valuesSet = new CountDownLatch(1);
        AtomicBoolean first = new AtomicBoolean(true);
        Backend.serve(request -> {
            if (request.getPath().equals("/session/new") && first.getAndSet(false)) {
                try {
                    valuesSet.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return new MockResponse().setResponseCode(503);
            }
            return answer(request);
        });
        Client client = new Client(app);
        // Set before init, this value is expected to be dropped rather than sent.
        client.setCustomString("early", "dropped");
        client.init();
        Backend.passPollInterval();

        // customStrings is present in the first request, but without "early".
        assertFalse(json(Backend.await("/session/new")).getAsJsonObject("customStrings").has("early"));
        client.setCustomInteger("level", 7);
        client.setCustomString("plan", "pro");
        client.setCustomBoolean("beta", true);
        valuesSet.countDown();

        // The retry is expected to carry each kind of value under its own object: customInts,
        // customStrings and customBooleans.
        JsonObject retried = json(Backend.await("/session/new"));
        assertEquals(7, retried.getAsJsonObject("customInts").get("level").getAsInt());
        assertEquals("pro", retried.getAsJsonObject("customStrings").get("plan").getAsString());
        assertTrue(retried.getAsJsonObject("customBooleans").get("beta").getAsBoolean());
        assertTrue(Backend.until(() -> prefs.getSessionToken().equals("t0")));
    }

    @Test
    public void aLoggingConfigUploadsTheDeviceLogAndClearsIt() throws Exception {
        // Stored ids and a stored token give the client a session up front; the upload path is
        // built from app id a1 and session id s9.
        prefs.setAppId("a1");
        prefs.setSessionId("s9");
        prefs.setSessionToken("t0");
        // Requests other than PUT get the shared answers; each PUT, the S3 upload, gets the quoted
        // hex MD5 of its body as its ETag, as S3 answers a single-part upload.
        Backend.serve(request -> {
            if (!request.getMethod().equals("PUT")) {
                return answer(request);
            }
            // snapshots, since the test reads the recorded body at the same time
            return new MockResponse().setHeader("ETag", "\"" + request.getBody().snapshot().md5().hex() + "\"");
        });
        // Logged before init, so the line is already in the device log when the client extracts
        // it.
        Log.i("ExampleApp", "a line the app logged");
        new Client(app).init();
        Backend.passPollInterval();

        // A path-style S3 address: the bucket emergenttmplogs, then appId/sessionId-<digits>.log;
        // the metadata header is expected to carry the session id.
        RecordedRequest put = Backend.await("/emergenttmplogs/a1/s9-");
        assertTrue(put.getPath().matches("/emergenttmplogs/a1/s9-\\d+\\.log"));
        assertEquals("s9", put.getHeader("x-amz-meta-sessionId"));
        assertTrue(put.getBody().snapshot().utf8().contains("I/ExampleApp: a line the app logged"));
        // An empty log file afterwards shows that the client cleared it after the upload.
        assertTrue(Backend.until(() -> LogUtils.logFileSize(app) == 0));
    }

    @Test
    public void withoutASessionTokenNothingIsUploadedAndTheLogStays() throws Exception {
        // Preferences start empty here, unlike in the upload test, and the geolookup gets 404; the
        // test then expects no upload within 2 s of the lookup.
        answers.remove("/lookup/");
        new Client(app).init();
        Backend.passPollInterval();

        assertNotNull(Backend.await("/lookup/"));
        assertTrue(Backend.none("/emergenttmplogs/"));
        // The device log was extracted into the file but, with no upload, the file was not
        // cleared.
        assertTrue(LogUtils.logFileSize(app) > 0);
    }
}
