package io.renlerex.emergent.example;

import android.app.Application;
import android.util.Log;

import io.renlerex.emergent.Client;

/**
 * The app's side: an app starts the SDK from its Application. Its API key is in its manifest.
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ExampleApp", "Starting the Emergent client");
        // Without the API key in the manifest meta-data, the Client constructor throws
        // NullPointerException here.
        new Client(this).init();
    }
}
