/*
 * Describes one app install and device to the server and registers it as a session. The
 * constructor gathers app and device details, then waits for the DeviceName lookup before calling
 * flush. flush saves the app icon on a background task and sends the session JSON to a geo lookup
 * service. That lookup's callback adds city and country when it can and then posts to session/new,
 * whatever the lookup's outcome. The server's reply reaches onResponse, which either stores app
 * id, session id and token in Preferences for Client's log uploads or re-runs the whole flush
 * after an HTTP error status.
 */
package io.renlerex.emergent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.bson.types.ObjectId;

public class Session implements Callback {
    /**
     * Captured when the class loads, so getUptime counts from then, not from each Session's
     * creation.
     */
    private static final Long startTime = SystemClock.elapsedRealtime();
    /**
     * A system property of this name overrides the address; flush sends the session JSON here
     * first.
     */
    private static final String GEOLOOKUP = System.getProperty("io.renlerex.emergent.GEOLOOKUP",
            "https://geolookup.example/lookup/");
    /**
     * resendAttempts is checked before it is incremented, so up to five retries follow the first
     * post, six posts in all.
     */
    private static final int MAX_RESEND_ATTEMPTS = 5;

    @Nullable
    private String appName;

    @Nullable
    private String appVersion;

    @Nullable
    private String manufacturer;

    @Nullable
    private String model;

    @Nullable
    private String codeName;

    @Nullable
    private String deviceName;

    @Nullable
    private String deviceId;

    @Nullable
    private String packageName;

    /**
     * Concurrent maps, because the setters can run on a caller's thread while a background task
     * serializes the session.
     */
    @NonNull
    private final Map<String, Boolean> customBooleans;

    @NonNull
    private final Map<String, Integer> customInts;

    @NonNull
    private final Map<String, String> customStrings;

    private String platform;

    private String versionRelease;

    private ConnectionInfo connectionInfo;

    private Long uptime;

    private String key;

    private String id;

    /**
     * Gson skips transient and static fields, so these four never appear in the posted JSON.
     */
    private transient Integer resendAttempts = 0;

    private transient Preferences prefs;
    private transient ApiClient apiClient;
    private transient Context context;


    public Session(ApiClient apiClient, Context context, String apiKey, boolean sendAfter) {
        // A fresh BSON ObjectId hex string for each Session, sent in the JSON. The id the server
        // returns, not this one, is what gets stored in Preferences.
        id = new ObjectId().toString();

        platform = "android";
        versionRelease = Build.VERSION.RELEASE;

        prefs = new Preferences(context);
        this.apiClient = apiClient;
        this.context = context;

        key = apiKey;

        deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        setAppName(context);
        setPackageName(context);
        appVersion = getAppVersion(context);


        connectionInfo = Connectivity.getConnectionInfo(context);
        customBooleans = new ConcurrentHashMap<>();
        customInts = new ConcurrentHashMap<>();
        customStrings = new ConcurrentHashMap<>();

        // flush waits for this callback so that manufacturer, model, code name and device name are
        // set before the first post. A Session built with sendAfter false is never posted by this
        // class.
        DeviceName.with(context).request(new DeviceName.Callback() {
            @Override public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                setManufacturer(info.manufacturer);
                setModel(info.model);
                setCodeName(info.codename);
                setDeviceName(info.getName());
                if (sendAfter) {
                flush();

                }

            }
        });

    }

    /**
     * Expects City.Names.en and Country.IsoCode in the lookup result. Given Oslo and NO there, it
     * adds city Oslo and country NO to json, which is changed in place and also returned. A result
     * without City leaves json unchanged.
     */
    private JsonObject storeGeoInfo(JsonObject json, JsonObject result) {

        Logger.debug("Got JSON response: " + result);

        JsonObject cityObj = result.getAsJsonObject("City");

        if (cityObj == null) {
            Logger.error("Could not fetch geo info: invalid JSON; not formatted properly");
            return json;
        }

        JsonObject names = cityObj.get("Names").getAsJsonObject();
        String city = names.get("en").getAsString();

        JsonObject countryObj = result.get("Country").getAsJsonObject();
        String country = countryObj.get("IsoCode").getAsString();
        Logger.debug("Got geo info; city is " + city + " country is " + country);
        json.addProperty("city", city);
        json.addProperty("country", country);
        Logger.debug("Session json is " + json);
        return json;
    }

    /**
     * The session/new address and a fresh JSON snapshot are taken when the callback is built,
     * inside flush's background task. Every path of the returned callback posts that snapshot,
     * plus any geo fields found, with this Session handling the reply.
     */
    private Callback geoCallback(final ApiClient apiClient, final Context context) {
        final Session s = this;

        final String sessionUri = apiClient.createUri("session/new");
        final JsonObject json = this.convertToJson();

        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                apiClient.sendRequest(context, sessionUri, json, s);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String responseData = response.body().string();

                    JsonObject result = new JsonParser().parse(responseData).getAsJsonObject();

                    // A reply without Country skips the geo fields entirely, even when City is
                    // present.
                    if ((result == null || result.get("Country") == null)) {
                        apiClient.sendRequest(context, sessionUri, json, s);
                        return;
                    }

                    apiClient.sendRequest(context, sessionUri, storeGeoInfo(json, result), s);
                } else {
                    // A failed lookup, like one without a country, still creates the session.
                    response.close();
                    apiClient.sendRequest(context, sessionUri, json, s);
                }
            }
        };

    }

    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        // Only an HTTP error status is retried; onFailure above ignores network errors. A retry
        // repeats the whole flush, including the icon save, the geo lookup and fresh JSON.
        if (!response.isSuccessful()) {
            response.close();
            if (resendAttempts >= MAX_RESEND_ATTEMPTS) {
                Logger.error("Couldn't send session data after " + resendAttempts + " attempts");
            } else {
                resendAttempts++;
                flush();
            }


        } else {
            // try-with-resources closes the body however this branch exits.
            try (ResponseBody body = response.body()) {
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                String responseData = body.string();
                Logger.debug("RESPONSE: " + responseData);

                JsonObject result = new JsonParser().parse(responseData).getAsJsonObject();

                // A reply with an error field is logged and nothing is stored, so Preferences
                // keeps its previous ids and token.
                if ((result == null || result.get("error") != null)) {

                    if (result.get("error") != null) {
                        Logger.error("ERROR: " + result.get("error"));
                        return;
                    }
                }

                String appId = result.get("appId").getAsString();
                String sessionId = result.get("id").getAsString();
                String token = result.get("token").getAsString();
                Logger.debug(String.format("App Id %s Session id %s", appId, sessionId));
                // Client.sendLog reads these three values, and an empty token holds back every log
                // upload.
                prefs.setAppId(appId);
                prefs.setSessionId(sessionId);
                prefs.setSessionToken(token);

            }
        }
    }


    /**
     * Gson omits null fields by default, so values such as the device name are absent until set.
     * connectionInfo is then serialized separately and added under its key, replacing any copy
     * from the first pass.
     */
    public JsonObject convertToJson() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
        jsonObject.add("connectionInfo", new Gson().toJsonTree(getConnectionInfo()));
        Logger.debug("Session json is " + json);
        return jsonObject;

    }

    private void flush() {

        // This snapshot is the body of the geo lookup request; geoCallback takes its own, later
        // snapshot for session/new.
        final JsonObject json = this.convertToJson();

        try {
            // If Async.run rejects the task, this flush is dropped with a warning and this class
            // does not schedule it again.
            Async.run(new Runnable() {
                @Override
                public void run() {
                    Drawable appIcon = Utils.getAppIcon(context);
                    Bitmap bm = Utils.drawableToBitmap(appIcon);
                    File iconFile = Utils.saveBitmapToFile(context, "appicon", bm);
                    Logger.debug("Saved app icon file to " + iconFile.toString());

                    // look up geo info; the callback then creates the session
                    apiClient.sendRequest(context, GEOLOOKUP, json, geoCallback(apiClient, context));
                }
            });
        } catch (RejectedExecutionException e) {
            Logger.warn("Failed to flush all on-disk errors, retaining unsent errors for later.");
        }

    }

    public void setCustomInteger(String key, Integer value) {
        customInts.put(key, value);
    }

    public void setCustomBoolean(String key, Boolean value) {
        customBooleans.put(key, value);
    }

    public void setCustomString(String key, String value) {
        customStrings.put(key, value);
    }


    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setUptime(Long uptime) {
        this.uptime = uptime;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setVersionRelease(String versionRelease) {
        this.versionRelease = versionRelease;
    }

    public void setConnectionInfo(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    private void setAppName(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // labelRes 0 means the label is a literal string held in nonLocalizedLabel; otherwise
            // it is read as a string resource. If either step throws, the error is logged and
            // appName stays null.
            this.appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        } catch (Exception e) {
            Logger.error("Could not determine app name", e);
        }
    }

    private void setPackageName(Context context) {
        try {
            this.packageName = context.getPackageName();
        } catch (Exception e) {
            Logger.error("Could not determine package name", e);
        }
    }

    private String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException nne) {
            Logger.error("Could not find package", nne);
            return "unknown";
        }
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getPlatform() {
        return platform;
    }

    public String getVersionRelease() {
        return versionRelease;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public String getCodeName() {
        return codeName;
    }

    public String getKey() {
        return key;
    }

    public Long getUptime() {
        // If the class loaded at 1000 ms of elapsed realtime and it is now 6000 ms, this returns
        // 5000. The clock keeps counting through deep sleep, and the field set by setUptime is not
        // consulted.
        return SystemClock.elapsedRealtime() - startTime;
    }

    public String osName() {
        // The VERSION_CODES constant whose value is the SDK number; null when none is.
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                // getFields returns fields in no fixed order, so if two constants shared the SDK
                // value either name could come back. getInt(null) works because the constants are
                // static.
                if (field.getType() == int.class && field.getInt(null) == Build.VERSION.SDK_INT) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                // the constants are public
            }
        }
        return null;
    }
}
