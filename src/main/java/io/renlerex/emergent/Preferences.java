/*
 * Keeps the SDK's identifiers as strings in the app-private shared preferences file named
 * emergent. Session writes the app id, session id and session token after the server accepts a
 * session, and Client reads them before uploading logs. A country value is stored alongside them.
 */
package io.renlerex.emergent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Minimal preference manager
 */

public class Preferences {


    private static final String PREF_NAME = "emergent";

    private static final String APP_ID = "appId";
    private static final String SESSION_ID = "sessionId";
    private static final String COUNTRY = "country";
    private static final String SESSION_TOKEN = "sessionToken";

    static Preferences session;

    private SharedPreferences prefs;
    /**
     * One editor serves every write. commit stores the value synchronously, so each setter blocks
     * its caller until the write is done.
     */
    private SharedPreferences.Editor editor;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void setAppId(String appId) {
        editor.putString(APP_ID, appId).commit();
    }

    public String getAppId() {
        // Every getter returns an empty string, not null, for a key that was never written.
        return prefs.getString(APP_ID, "");
    }


    public void setSessionId(String sessionId) {
        editor.putString(SESSION_ID, sessionId).commit();
    }

    public String getSessionId() {
        return prefs.getString(SESSION_ID, "");
    }

    public void setCountry(String country) {
        editor.putString(COUNTRY, country).commit();
    }

    public String getCountry() {
        return prefs.getString(COUNTRY, "");
    }

    public void setSessionToken(String sessionToken) {
        editor.putString(SESSION_TOKEN, sessionToken).commit();
    }

    public String getSessionToken() {
        return prefs.getString(SESSION_TOKEN, "");
    }
}
