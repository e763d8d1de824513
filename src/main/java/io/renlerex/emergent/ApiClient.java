package io.renlerex.emergent;

import android.content.Context;

import com.google.gson.JsonObject;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends the SDK's JSON requests to the API address of the current config.
 */
public class ApiClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * One client for every request, so OkHttp reuses its connections and threads.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    private final String apiAddr;

    public ApiClient(Context context, String apiAddr) {
        this.apiAddr = apiAddr;
    }

    public String createUri(String path) {
        return apiAddr + path;
    }

    /**
     * POSTs the JSON to the uri; the callback gets the answer on OkHttp's thread.
     */
    public void sendRequest(Context context, String uri, JsonObject json, Callback callback) {
        Request request = new Request.Builder()
                .url(uri)
                .post(RequestBody.create(json.toString(), JSON))
                .build();
        // Returns at once; both the answer and a failure reach only the callback.
        httpClient.newCall(request).enqueue(callback);
    }
}
