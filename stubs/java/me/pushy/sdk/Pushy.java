// Plain stand-in for the Pushy push SDK, written for this project from what AppController needs
// (listen, and register for the device token it keeps as pushy_me_device_id). There is no push
// service and no network: register returns a device token made on this machine, random once per
// install and kept in SharedPreferences; listen has nothing to connect to.
package me.pushy.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class Pushy {

    private static final String PREFERENCES = "pushy_stand_in";
    private static final String KEY_TOKEN = "device_token";

    private Pushy() {
    }

    public static void listen(Context context) {
    }

    public static synchronized String register(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            // This never fails, unlike Pushy's register, which can throw when registration with
            // its service fails.
            preferences.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
