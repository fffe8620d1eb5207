/*
 * Keeps one WebSocket open for pushed messages while an activity is visible, or also in the
 * background once the app is exempt from battery optimizations. onActivityStart opens the
 * connection when both identifiers are known, and onActivityStop closes it 500 ms later unless
 * another activity has started by then. The Client callbacks share the client, currentActivity and
 * appHasNoBatteryRestrictions fields with the outer class. They swap or clear the live connection,
 * reconnect after 500 ms when it drops, and hand each text message's "path" and "msg" to
 * app.pushReceiver on the main thread.
 */
package com.bririvia.caihongyuer.Utility;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class SocketPushReceiver {
    private AppController app;
    /**
     * The single live connection. Client callbacks adopt a newly opened socket here and set it to
     * null when their own socket closes.
     */
    private Client client;
    /**
     * The activity that last started, or null once it stops; it decides whether a dropped socket
     * is reconnected and where messages are run.
     */
    private Activity currentActivity;
    /**
     * Cached once true; the early return at 30 means it is never re-queried afterwards.
     */
    private boolean appHasNoBatteryRestrictions = false;

    public SocketPushReceiver (AppController app) {
        this.app = app;
    }

    private void checkIfAppHasNoBatteryRestrictions () {
        // isIgnoringBatteryOptimizations exists only from API 23 (M), so older devices keep the
        // value false.
        if (appHasNoBatteryRestrictions || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        String packageName = app.getPackageName();
        PowerManager pm = (PowerManager)app.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            appHasNoBatteryRestrictions = pm.isIgnoringBatteryOptimizations(packageName);
        }
    }

    public void onActivityStart (Activity activity) {
        // Both values go into the connection URL's query string, so nothing is opened until both
        // are set.
        if (app.pushy_me_device_id != null && AppController.uid != null) {
            currentActivity = activity;
            if (client == null) {
                openConnection();
            }
        }

        // Re-checked on every activity start, so an exemption granted in system settings takes
        // effect at the next start.
        checkIfAppHasNoBatteryRestrictions();
    }

    public void onActivityStop (Activity activity) {
        // Android normally starts the next activity before stopping the previous one, so a stop
        // from an activity that is no longer current is ignored.
        if (currentActivity == activity) {
            currentActivity = null;
            // Leave the connection open if the device is battery unrestricted
            // Delay disconnect so that a following activity start can keep it open
            if (client != null && !appHasNoBatteryRestrictions) {
                (new Handler()).postDelayed(() -> {
                    // Checked after the delay so that an activity started in the meantime keeps
                    // the socket open.
                    if (currentActivity == null) {
                        closeConnection();
                    }
                }, 500L);
            }
        }
    }

    private void openConnection () {
        try {
            // Closing any existing client first prevents two sockets from receiving the same
            // pushes.
            if (client != null) {
                client.close();
                client = null;
            }

            String uri;
            if (AppController.PRODUCT_MODE) {
                uri = "wss://chatapi.app-host.example:8080" +
                        "/conversation/on_new_web_push/websocket?uid=" +
                        AppController.uid +
                        "&device_id=" +
                        app.pushy_me_device_id;
            }
            else {
                uri = "wss://testchatapi.app-host.example:8080" +
                        "/conversation/on_new_web_push/websocket?uid=" +
                        AppController.uid +
                        "&device_id=" +
                        app.pushy_me_device_id;

            }

            client = new Client(new URI(uri));
            // connect() returns at once; the outcome arrives later through onOpen, onError and
            // onClose on the library's own thread.
            client.connect();
            System.out.println("Connecting : " + uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeConnection () {
        if (client != null) {
            try {
                client.close();
                client = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class Client extends WebSocketClient {
        public Client(URI serverUri, Draft draft) {
            super(serverUri, draft);
        }

        public Client(URI serverURI) {
            super(serverURI);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            try {
                // The socket that opens last wins: if another client is current, it is closed and
                // this one becomes the shared client.
                if (client == null || client != this) {
                    if (client != null) {
                        client.close();
                    }
                    client = this;
                }
                else {
                    System.out.println( "Opened socket connection...." );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(String message) {
            Runnable runnable =  () -> {
                try {
                    // A message without "path" or "msg" throws here and is only printed.
                    JSONObject dataJson = new JSONObject(message);
                    app.pushReceiver.onReceive(dataJson.getString("path"), dataJson.getJSONObject("msg"));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            };

            // Callbacks run on the socket thread, so handling is moved to the UI thread; with no
            // activity, a main-looper Handler is used.
            if (currentActivity == null) {
                (new Handler(Looper.getMainLooper())).post(runnable);
            }
            else {
                currentActivity.runOnUiThread(runnable);
            }
        }

        @Override
        public void onMessage(ByteBuffer message) {
            System.out.println("received ByteBuffer : " + message);
        }

        @Override
        public void onError(Exception ex) {
            System.err.println("an error occurred:" + ex);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            System.out.println( "closed with exit code " + code + " additional info: " + reason);
            // Only the current client clears the field, so a late close from a replaced socket
            // does not drop the newer one.
            if (client == this) {
                client = null;
            }
            // Reconnect the socket if an activity is visible or the device is battery unrestricted.
            if (app.pushy_me_device_id != null && (currentActivity != null || appHasNoBatteryRestrictions)) {
                (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                    // Conditions are re-checked after 500 ms; client == null prevents a second
                    // socket if onActivityStart has already reconnected.
                    if (app.pushy_me_device_id != null && client == null && (currentActivity != null || appHasNoBatteryRestrictions)) {
                        System.out.println( "Reconnecting.... ");
                        openConnection();
                    }
                }, 500L);
            }
        }
    }
}
