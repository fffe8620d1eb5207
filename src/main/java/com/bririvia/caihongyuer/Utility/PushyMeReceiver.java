/*
 * Passes a push's type and data extras to the application's PushReceiver. Absent data is parsed as
 * an empty JSON object, and a missing type is only logged. Any error, including data that is not
 * valid JSON, is printed and dropped.
 */
package com.bririvia.caihongyuer.Utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class PushyMeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AppController appController = (AppController) context.getApplicationContext();
            // Do we have a type?
            if (intent.getStringExtra("type") != null) {
                appController.pushReceiver.onReceive(intent.getStringExtra("type"), new JSONObject(intent.hasExtra("data") ? intent.getStringExtra("data") : "{}"));

            } else {
                System.out.println("Notification received with no type.......");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
