/*
 * Holds the SDK's remote settings and keeps them current. poll schedules a repeating task on a
 * private HandlerThread. The task extracts the log and asks OkHttp for a YAML file whose address
 * is built from the API key. The reply reaches onResponse, where it is decompressed, parsed by
 * Jackson into ConfigParams and copied into this object's fields by setParams; this same instance
 * is then handed to the ConfigCallback. stopPolling removes the pending task, and Parcelable
 * support carries only the address, the key and the three flags.
 */
package io.renlerex.emergent;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Config implements Parcelable, Callback {
    /**
     * A system property of this name replaces the address pattern; configAddr fills its %s with
     * the API key.
     */
    private static final String S3_ADDR = System.getProperty("io.renlerex.emergent.CONFIG_ADDR",
            "https://configstore.example/%s.cloud.yaml.gz");

    private final OkHttpClient httpClient = new OkHttpClient();

    @NonNull
    private final String apiKey;


    private String apiAddr;
    private Boolean enableLogging;
    private Boolean enableNetworkStats;

    private Boolean enableExceptionReporting = true;
    private ConfigCallback configCallback;

    private HandlerThread handlerThread;
    private Handler handler;
    private Runnable runnable;
    private ScheduledThreadPoolExecutor executor;
    private ScheduledFuture schedule;

    /**
     * Milliseconds, as Handler.postDelayed expects.
     */
    private static final int globalConfigPollInterval = 30000; // thirty seconds

    public Config(@NonNull String apiKey, ConfigCallback configCallback) {
        this.apiKey = apiKey;
        this.configCallback = configCallback;
        // The thread is started before the Handler is built because getLooper returns null for a
        // thread that has not started. The Handler then runs poll's task on this thread, not the
        // main one.
        handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads these back in exactly this order, so the two must change
        // together. The Boolean flags are unboxed into single bytes.
        out.writeString(apiAddr);
        out.writeString(apiKey);
        out.writeByte((byte) (enableLogging ? 1 : 0));
        out.writeByte((byte) (enableNetworkStats ? 1 : 0));
        out.writeByte((byte) (enableExceptionReporting ? 1 : 0));
    }

    /**
     * Overwrite the current configuration with the given params
     * @param params the YAML-based config params
     */
    public Config setParams(ConfigParams params) {
        // Returning null tells onResponse to skip the callback. Otherwise the method returns this
        // same instance, not a copy.
        if (params == null) {
            Logger.error("Could not update config; null params");
            return null;
        }

        apiAddr = params.getApiAddr();
        enableNetworkStats = params.getEnableNetworkStats();
        // A field missing from the YAML leaves its flag null, except logging, which is then off.
        enableLogging = Boolean.TRUE.equals(params.getEnableLogging());
        enableExceptionReporting = params.getEnableExceptionReporting();
        Logger.debug(String.format("updating config: enable logging %b enable network stats %b", enableLogging, enableNetworkStats));
        return this;
    }

    private Config(Parcel in) {
        apiAddr = in.readString();
        apiKey = in.readString();
        enableLogging = in.readByte() != 0;
        enableNetworkStats = in.readByte() != 0;
        enableExceptionReporting = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
        public Config createFromParcel(Parcel in) {
            return new Config(in);
        }

        public Config[] newArray(int size) {
            return new Config[size];
        }
    };


    /**
     * The first fetch happens one interval after this call. Each run posts itself again right
     * after starting an asynchronous fetch, so fetches start every thirty seconds whether or not
     * the previous reply has arrived.
     */
    public void poll(final Context context) {
        // Kept in a field so stopPolling can remove it from the handler.
        runnable = new Runnable() {
            @Override
            public void run() {

                LogUtils.extractLog(context);
                Logger.debug("Current log file size: " + LogUtils.logFileSize(context));

                fetchLatest(context);

                // reschedule this runnable for the next poll
                handler.postDelayed(runnable, globalConfigPollInterval);
            }
        };
        handler.postDelayed(runnable, globalConfigPollInterval);

    }

    private void pollExecutor(final Context context) {

        runnable = new Runnable() {
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Fetching config!", Toast.LENGTH_LONG).show();
                    }
                });

            }
        };
        executor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(5);

        schedule = executor.scheduleWithFixedDelay(runnable, 0, 15, TimeUnit.SECONDS);

    }

    /**
     * Removes the pending poll task so no further fetches are scheduled. A request already queued
     * in OkHttp still completes and can still notify the callback.
     */
    public void stopPolling(Context context) {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if (executor != null && schedule != null) {
            schedule.cancel(true);
        }
    }




    @Override
    public void onFailure(Call call, IOException e) {
        Logger.error("Error fetching latest config "+ e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // OkHttp calls this on its own background thread. A non-success status only closes the
        // response, and the next poll tries again.
        if (response.isSuccessful()) {
            InputStream is = response.body().byteStream();
            if (is == null) {
                Logger.error("Unable to process config response body");
                return;
            }

            // A failed decompression or parse yields null params, which setParams logs and turns
            // into null. The callback is then skipped and the previous field values stay.
            final Config config = setParams(parseConfig(is));
            if (config != null) {
                configCallback.onNewConfig(config);
            }

        }
        response.close();
    }

    public void fetchLatest(Context context) {
        String configAddr = configAddr();
        Logger.debug("Fetching latest config; url is " + configAddr);
        Request request = new Request.Builder().url(configAddr).build();
        // enqueue returns at once; the outcome comes back through this object's onFailure or
        // onResponse.
        httpClient.newCall(request).enqueue(this);
    }


    /**
     * Parse the YAML response
     * @param yamlResult the received yaml response
     */
    private ConfigParams parseConfig(InputStream yamlResult) {


        // first decompress the response
        final String response = Utils.decompress(yamlResult);
        // A stream that cannot be decompressed ends parsing here, before Jackson runs.
        if (response == null) {
            return null;
        }

        Logger.debug("Response from server for config fetch:" + response);


        try {
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory()); // we want YAML!
            // By default Jackson fails the whole parse on a YAML key that ConfigParams lacks. Such
            // errors and malformed YAML are logged below and give null.
            ConfigParams params = mapper.readValue(response, ConfigParams.class); // performs the deserialization to a POJO
            Logger.debug("Loaded Emergent config: " + params);
            return params;
        } catch (Exception e) {
            Logger.error("Could not load emergent config", e);
        }
        return null;
    }

    @NonNull
    public String getApiAddr() {

        return apiAddr;
    }
    @NonNull
    public String configAddr() {
        // With key abc, the default pattern gives an address ending in /abc.cloud.yaml.gz.
        return String.format(S3_ADDR, getApiKey());
    }

    @NonNull
    public String getApiKey() {
        return apiKey;
    }

    /**
     * These getters return the boxed flags as stored. After a config that omits them, network
     * stats and exception reporting are null, so callers must check for null before unboxing.
     */
    public Boolean enableLogging() {
        return enableLogging;
    }

    public Boolean enableNetworkStats() {
        return enableNetworkStats;
    }

    public Boolean enableExceptionReporting() {
        return enableExceptionReporting;
    }

}
