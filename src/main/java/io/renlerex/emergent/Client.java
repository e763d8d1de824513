/*
 * Entry point an app builds with a Context. It reads the API key from manifest metadata, opens
 * preferences and an S3 transfer utility, and registers itself as the callback of a Config. init
 * starts config polling, and each config that arrives calls onNewConfig. On the first call,
 * onNewConfig builds the ApiClient and a Session that posts itself to the server; on every call
 * with logging on, it uploads the local log file. The upload needs the token, app id and session
 * id that Session writes to Preferences, so no log is sent until a session request has succeeded.
 * Custom values set before the first config are ignored because no Session exists yet.
 */
package io.renlerex.emergent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.ObjectMetadata;

import io.renlerex.emergent.s3.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Client implements ConfigCallback {


    private ApiClient apiClient;

    private final Config config;

    private static final String NAMESPACE = "io.renlerex.emergent";

    private static final String API_KEY = NAMESPACE + ".API_KEY";


    private Context context;
    private final Preferences prefs;
    private final String apiKey;
    private Session session;

    private TransferUtility transferUtility;


    public Client(@NonNull Context c) {
        this(c, true);
    }

    public Client(@NonNull Context c, boolean enableExceptionHandler) {
        // Keeping the application context rather than the caller's means this long-lived client
        // never holds on to a single activity.
        context = c.getApplicationContext();
        transferUtility = Util.getTransferUtility(context);

        prefs = new Preferences(context);

        // Must run before Config is built, because the key names the remote config file that
        // Config fetches. A missing key aborts construction with the exception from loadApiKey.
        apiKey = loadApiKey(context);
        config = new Config(apiKey, this);

    }

    /**
     * Only schedules the first fetch, which runs after Config's poll delay rather than at once.
     */
    public void init() {
        config.poll(context);
    }


    private static String loadApiKey(Context c) throws NullPointerException {
        try {
            // Any lookup failure, including a manifest with no metadata bundle, becomes a
            // NullPointerException with a setup message. A bundle that lacks this key returns null
            // without throwing, so the result can still be null.
            ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = ai.metaData;
            return data.getString(API_KEY);
        } catch (Exception e) {
            throw new NullPointerException("You must provide an Emergent API key");
        }

    }

    /**
     * Config calls this from its OkHttp response callback on a background thread, so the session
     * creation and log upload below run off the main thread. c is the same instance this client
     * holds, because Config passes itself.
     */
    @Override
    public void onNewConfig(Config c) {
        if (c == null) {
            Logger.error("New config could not be processed");
            return;
        }

        // the api client and session are only created once, on the first config received
        if (apiClient == null) {
            apiClient = new ApiClient(context, config.getApiAddr());
            // sendAfter is true, so the Session posts itself to the server once its device name
            // lookup finishes.
            session = new Session(apiClient, context, apiKey, true);
        }

        if (c.enableLogging()) {
            sendLog();
        } else {
            Logger.debug("Logging disabled");
        }

    }

    /**
     * Values go into the Session's maps and travel only with its next post to the server.
     */
    public void setCustomInteger(String k, Integer v) {
        if (session != null) {
            session.setCustomInteger(k, v);
        }
    }

    public void setCustomString(String k, String v) {
        if (session != null) {
            session.setCustomString(k, v);
        }
    }

    public void setCustomBoolean(String k, Boolean v) {
        if (session != null) {
            session.setCustomBoolean(k, v);
        }
    }


    public void updateConfig(Config config) {
        if (config.enableLogging()) {
            // make sure we've created a session
            final String sessionId = prefs.getSessionId();
            if (TextUtils.isEmpty(sessionId)) {
                Logger.debug("No session id found");
                return;
            }
        }
    }



    /**
     * Each call uploads the whole current log file as a new object. An empty token means the
     * session request has not yet succeeded, so the upload waits for a later config.
     */
    public void sendLog() {
        try {
            String token = prefs.getSessionToken();
            apiClient.createUri("session/log/upload");

            if (TextUtils.isEmpty(token)) {
                Logger.debug("No session token found, not sending log file yet");
                return;
            }

            File file = LogUtils.getLogFile(context);

            String appId = prefs.getAppId();
            String sessionId = prefs.getSessionId();
            String t = String.valueOf(System.currentTimeMillis());

            // With appId a1, sessionId s9 and t 12345 the key is a1/s9-12345.log, so every upload
            // in a session gets its own object.
            String objectKey = String.format("%s/%s-%s.log", appId, sessionId, t);



            ObjectMetadata metadata = new ObjectMetadata();
            Map<String, String> m = new HashMap<>();
            m.put("sessionId", sessionId);
            m.put("time", t);
            metadata.setUserMetadata(m);

            // This only queues the transfer and returns an observer; the upload itself runs in the
            // transfer service.
            TransferObserver observer = transferUtility.upload(
                    "emergenttmplogs",     /* The bucket to upload to */
                    objectKey,    /* The key for the uploaded object */
                    file,        /* The file where the data to upload exists */
                    metadata
            );

            observer.setTransferListener(new UploadListener());
        } catch (Exception e) {
            // Any exception while preparing or queueing the upload is logged and swallowed, so
            // config handling carries on.
            Logger.error("Unable to send log file", e);
        }

    }
    /**
     * The log is cleared only on COMPLETED, so a failed or cancelled upload leaves its lines in
     * place for the next upload.
     */
    private class UploadListener implements TransferListener {

        @Override
        public void onError(int id, Exception e) {
            Logger.error("Error during upload: " + id, e);
        }

        @Override
        public void onProgressChanged(int id, long current, long total) {
            Logger.debug(String.format("onProgressChanged: %d, total: %d, current: %d", id, total, current));
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            Logger.debug("onStateChanged: " + id + ", " + newState);

            if (newState == TransferState.COMPLETED) {
                Logger.debug("Clearing log file");
                LogUtils.clearLogfile(context);
            }
        }
    }

}
