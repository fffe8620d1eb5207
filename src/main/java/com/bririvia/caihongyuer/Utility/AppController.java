/*
 * onCreate resolves the colours into statics, restores the stored session into the static token,
 * uid, mobile and login flag, builds the helpers so that each comes after what it reads, and
 * starts push registration. The session methods keep the statics and the stored keys in step and
 * drop what belongs to a previous user. Every backend helper attaches either the token alone or
 * uid and token as headers and goes through deliver, so results come back on the main thread and
 * any exception reaches the error consumer. The remaining methods are standalone helpers for
 * navigation, dialogs, sharing, the status bar, formatting and bitmaps.
 */
package com.bririvia.caihongyuer.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Conversation.ChatActivity;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import me.pushy.sdk.Pushy;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: builds and owns the helpers every screen reaches through it, keeps the login
 * session (token, uid, mobile, login state) in AppDataStore, and runs the backend calls with the
 * session's credentials.
 */
public class AppController extends Application {

    /** Picks the production hosts in ServerDataHandler, SocketPushReceiver and WebViewActivity. */
    public static boolean PRODUCT_MODE = false;
    /**
     * Sent as serviceid with the guest login.
     */
    public static final int serviceid = 1;

    /**
     * The session lives in statics so any code can read it without the instance. restoreSession
     * fills them at start, and setUidAndToken, saveMobile and logout change them.
     */
    public static String token;
    public static String uid;
    public static String mobile;
    public static boolean userHasLogin = false;
    public static Integer vipDaysRemain;
    /**
     * Loaded from stored preferences in onCreate; it is false until then and when nothing is
     * stored.
     */
    public static boolean shouldAutomaticallyPlayVideoFeedsWithVoice = false;

    public static Double LOCATION_LATITUDE;
    public static Double LOCATION_LONGITUDE;

    /**
     * Filled in onCreate, before any activity starts, and read by static helpers such as
     * setLightStatusBar_LightGray, which unboxes colorLightGray.
     */
    public static Integer colorAccent;
    public static Integer colorBlue;
    public static Integer colorGray;
    public static Integer colorLightGray;
    public static Integer colorLightGray_grayer;
    public static Integer colorLightGray_lighter;
    public static Integer colorLightPink;
    public static Integer colorLightPinkOther;
    public static Integer colorLine;
    public static Integer colorPink;
    public static Integer colorRed;
    public static Integer colorYellow;
    public static Integer colorYellow_ugc;

    /**
     * Fixed hosts: unlike the hosts named for PRODUCT_MODE, these two do not change with it.
     */
    private static final String GUEST_LOGIN_URL = "https://test-api.clinic.example/common/oauth/visitor";
    private static final String USER_BASE_INFO_URL = "https://api-test.kidsclinic.example/common/user/baseinfo";

    /**
     * Preference keys of the stored session; renaming one makes a value stored under the old name
     * unreadable.
     */
    private static final String KEY_TOKEN = "token";
    private static final String KEY_UID = "uid";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_USER_HAS_LOGIN = "user_has_login";
    private static final String KEY_HAS_BIND_MOBILE_PHONE = "has_bind_mobile_phone";
    private static final String KEY_AUTO_PLAY_WITH_SOUND = "auto_play_videos_with_sound";

    public ServerDataHandler serverDataHandler;
    public ImageLoader imageLoader;
    public AppDataStore appDataStore;
    public AppFileManager appFileManager;
    public AudioPlayer audioPlayer;
    public MediaImageLoader mediaImageLoader;
    public GPSLocationResolver gpsLocationResolver;
    public PushNotificationRegister pushNotificationRegister;
    public PushReceiver pushReceiver;
    private SocketPushReceiver socketPushReceiver;
    /**
     * A set, so adding a channel id twice keeps one entry.
     */
    public final Collection<String> createdNotificationChannels = new HashSet<>();

    /**
     * Set on the main thread once Pushy.register returns; null before that and when registration
     * fails.
     */
    public String pushy_me_device_id;
    /**
     * The profile cached by refreshUserData. A uid change in setUidAndToken, and logout, drop it.
     */
    public JSONObject user_data;
    public JSONObject paidVaccineOrder;
    public VideoPlayer.TransferMediaPlayer transferMediaPlayer;
    /**
     * Hooks set by one screen and run from another. Each holds one callback, so setting it again
     * replaces the last one.
     */
    public Consumer<Integer> onDownloadUpdateProgress;
    public Predicate<String> onPaySuccess;
    public Runnable onPayFailed;
    public Runnable onShareSuccess;

    @Override
    public void onCreate() {
        super.onCreate();

        // Resolved once, so every screen shares the same colour values.
        colorAccent = ContextCompat.getColor(this, R.color.colorAccent);
        colorBlue = ContextCompat.getColor(this, R.color.colorBlue);
        colorGray = ContextCompat.getColor(this, R.color.colorGray);
        colorLightGray = ContextCompat.getColor(this, R.color.colorLightGray);
        colorLightGray_grayer = ContextCompat.getColor(this, R.color.colorLightGray_grayer);
        colorLightGray_lighter = ContextCompat.getColor(this, R.color.colorLightGray_lighter);
        colorLightPink = ContextCompat.getColor(this, R.color.colorLightPink);
        colorLightPinkOther = ContextCompat.getColor(this, R.color.colorLightPinkOther);
        colorLine = ContextCompat.getColor(this, R.color.colorLine);
        colorPink = ContextCompat.getColor(this, R.color.colorPink);
        colorRed = ContextCompat.getColor(this, R.color.colorRed);
        colorYellow = ContextCompat.getColor(this, R.color.colorYellow);
        colorYellow_ugc = ContextCompat.getColor(this, R.color.colorYellow_ugc);

        // Built first, because restoreSession and the sound setting below both read it.
        appDataStore = new AppDataStore(this);
        restoreSession();
        shouldAutomaticallyPlayVideoFeedsWithVoice = appDataStore.getBoolean(KEY_AUTO_PLAY_WITH_SOUND, false);

        // Built after PRODUCT_MODE is final: the constructor fixes the chat server host.
        serverDataHandler = new ServerDataHandler(this);
        // Picasso.get() takes its context from Picasso's content provider, which a device build
        // starts from the merged manifest; here the instance is given this context. A second
        // application in the same process (one per test) keeps the first instance.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException alreadySet) {
            // kept
        }
        // Takes its base URL from ServerDataHandler, so it must come after serverDataHandler is
        // built.
        imageLoader = new ImageLoader(this, ServerDataHandler.SERVER_URL + serverDataHandler.API_PORT + "/files/");
        appFileManager = new AppFileManager(this);
        audioPlayer = new AudioPlayer(this);
        mediaImageLoader = new MediaImageLoader(this);
        gpsLocationResolver = new GPSLocationResolver(this);
        pushNotificationRegister = new PushNotificationRegister();
        pushReceiver = new PushReceiver(this);
        // Created before the lifecycle callbacks below, which call it for every activity.
        socketPushReceiver = new SocketPushReceiver(this);

        // Only start and stop are used: each activity's start and stop is passed to
        // socketPushReceiver.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                socketPushReceiver.onActivityStart(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                socketPushReceiver.onActivityStop(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        Pushy.listen(this);
        // register blocks until the device id is known, so it runs off the main thread.
        Single.fromCallable(() -> Pushy.register(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deviceId -> pushy_me_device_id = deviceId, Throwable::printStackTrace);
    }

    private void restoreSession() {
        // With nothing stored, token, uid and mobile are null and the state is logged out.
        token = appDataStore.getStringInSharedPreference(KEY_TOKEN, null);
        uid = appDataStore.getStringInSharedPreference(KEY_UID, null);
        mobile = appDataStore.getStringInSharedPreference(KEY_MOBILE, null);
        userHasLogin = appDataStore.getBoolean(KEY_USER_HAS_LOGIN, false);
    }

    // ---------------------------------------------------------------------------------------------
    // Session

    /**
     * Takes the credentials of a login into memory only; saveTokenAndUid persists them. A new uid
     * drops the cached profile and the push socket opened for the previous uid.
     */
    public void setUidAndToken(String uid, String token, long expireTime, boolean userHasLogin) {
        // With no previous uid, or the same uid again, the cache and socket are kept. Changing
        // from one uid to another drops both.
        if (AppController.uid != null && !AppController.uid.equals(uid)) {
            user_data = null;
            socketPushReceiver.closeConnection();
        }
        AppController.uid = uid;
        AppController.token = token;
        AppController.userHasLogin = userHasLogin;
    }

    /**
     * Persists token, uid and the login state. Every login that ends on the home screen passes
     * here, so it also records that the phone-binding step is settled (HomeActivity only checks
     * that the key is present).
     */
    public void saveTokenAndUid() {
        // The mobile number is not written here; saveMobile stores it.
        appDataStore.putStringInSharedPreferenceSync(KEY_TOKEN, token);
        appDataStore.putStringInSharedPreferenceSync(KEY_UID, uid);
        appDataStore.putBooleanInSharedPreferenceSync(KEY_USER_HAS_LOGIN, userHasLogin);
        appDataStore.putBooleanInSharedPreferenceSync(KEY_HAS_BIND_MOBILE_PHONE, userHasLogin);
    }

    public void saveMobile(String mobile) {
        AppController.mobile = mobile;
        appDataStore.putStringInSharedPreferenceSync(KEY_MOBILE, mobile);
    }

    public void logout() {
        // Memory and storage are cleared together, so the next start restores no session.
        token = null;
        uid = null;
        mobile = null;
        userHasLogin = false;
        user_data = null;
        // KEY_HAS_BIND_MOBILE_PHONE and the sound setting stay stored after logout.
        appDataStore.removeFromSharedPreferences(KEY_TOKEN);
        appDataStore.removeFromSharedPreferences(KEY_UID);
        appDataStore.removeFromSharedPreferences(KEY_MOBILE);
        appDataStore.removeFromSharedPreferences(KEY_USER_HAS_LOGIN);
        // Closes the socket opened for the user who just left.
        socketPushReceiver.closeConnection();
    }

    /**
     * Logs in the shared guest account and persists its session. onDone runs in every case, after
     * a failure too, so the caller can move on (HomeActivity sends a session without uid to the
     * login screen).
     */
    public void loginFakeUserAccount(Runnable onDone) {
        JSONObject form = new JSONObject();
        try {
            // Constant values cannot fail to put; the catch only meets the checked exception.
            form.put("serviceid", serviceid).put("loginType", "AppCustom");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No credential headers are passed, since this call is what gets them.
        deliver(serverDataHandler.postFormCustomStatus(GUEST_LOGIN_URL, null, new JSONObject(), form), status -> {
            if (status.succes) {
                JSONObject data = status.data.getJSONObject("data");
                // The guest is stored with userHasLogin false, so tryMessagingCompany sends it to
                // the login screen. A reply without data, imuid or token throws here, and deliver
                // hands that to the error consumer, which still runs onDone.
                setUidAndToken(data.getString("imuid"), data.getString("token"), data.optLong("expireTime"), false);
                saveTokenAndUid();
            } else {
                // A reply without msg passes null, so the generic failure text is shown.
                onUniversalError(null, status.data.optString("msg", null));
            }
            onDone.run();
        }, error -> {
            error.printStackTrace();
            onUniversalError(error, null);
            onDone.run();
        });
    }

    public void refreshUserData() {
        // No callback, so only user_data is updated.
        refreshUserData(null, null);
    }

    /**
     * Loads the profile into user_data ("heading" is filled from "headimg"). onUserData is skipped
     * when the given activity has finished in the meantime.
     */
    public void refreshUserData(Consumer<JSONObject> onUserData, Activity activity) {
        // Sent as a GET with only the token header.
        getTokenUserAction(USER_BASE_INFO_URL, new JSONObject(), status -> {
            if (status.succes) {
                JSONObject data = status.data.getJSONObject("data");
                data.put("user_type", "customer");
                if (data.has("headimg")) {
                    // {"headimg":"a.png"} gains "heading":"a.png"; without headimg, no heading is
                    // added.
                    data.put("heading", data.getString("headimg"));
                }
                user_data = data;
                // user_data is updated even when the callback is skipped, and a null activity
                // never skips it.
                if (onUserData != null && (activity == null || !activity.isFinishing())) {
                    onUserData.accept(data);
                }
            } else {
                // A failed reply is only printed, and the earlier user_data stays.
                System.out.println(status.data);
            }
        }, Throwable::printStackTrace);
    }

    // ---------------------------------------------------------------------------------------------
    // Backend calls

    /**
     * Headers of a chat-server call (uid actions, uploads and paged loads). A null value leaves
     * its header out.
     */
    public JSONObject getCredentialHeaders() {
        JSONObject headers = new JSONObject();
        try {
            headers.put("uid", uid);
            headers.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }

    /**
     * Used by the token helpers; the chat-server helpers use getCredentialHeaders instead.
     */
    private JSONObject getTokenHeaders() {
        JSONObject headers = new JSONObject();
        try {
            headers.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }

    /**
     * The three token helpers differ only in how the request goes out: a GET with parameters, a
     * JSON body or a form body.
     */
    public Disposable getTokenUserAction(String url, JSONObject parameters, Consumer<ApiResultStatus> onResult, Consumer<Throwable> onError) {
        return deliver(serverDataHandler.performHTTPGETRequestCustomStatus(url, getTokenHeaders(), parameters), onResult, onError);
    }

    public Disposable postJsonTokenUserAction(String url, JSONObject body, Consumer<ApiResultStatus> onResult, Consumer<Throwable> onError) {
        return deliver(serverDataHandler.postJsonObjectCustomStatus(url, getTokenHeaders(), null, body), onResult, onError);
    }

    public Disposable postFormTokenUserAction(String url, JSONObject form, Consumer<ApiResultStatus> onResult, Consumer<Throwable> onError) {
        return deliver(serverDataHandler.postFormCustomStatus(url, getTokenHeaders(), new JSONObject(), form), onResult, onError);
    }

    /**
     * chatPath is a chat-server path such as "/conversation/get"; the query is URL-encoded.
     */
    public Disposable getUidUserAction(String chatPath, JSONObject parameters, Consumer<ApiResultStatus> onResult, Consumer<Throwable> onError) {
        // "/conversation/get" is sent as the api name "conversation/get", with uid and token
        // headers.
        return deliver(serverDataHandler.performHTTPGETRequestWithStatus(toApiName(chatPath), getCredentialHeaders(), parameters), onResult, onError);
    }

    public Disposable postUidUserAction(String chatPath, JSONObject body, Consumer<ApiResultStatus> onResult, Consumer<Throwable> onError) {
        return deliver(serverDataHandler.postJsonObjectWithStatus(toApiName(chatPath), getCredentialHeaders(), new JSONObject(), body), onResult, onError);
    }

    // ServerDataHandler adds its own "/" before an api name.
    private static String toApiName(String chatPath) {
        // A path without a leading slash is used as it is.
        return chatPath.startsWith("/") ? chatPath.substring(1) : chatPath;
    }

    /**
     * Results arrive on the main thread (ServerDataHandler observes there). RxJava does not pass
     * an exception thrown by the success consumer to the error consumer, so it is caught here and
     * handed to onError as well.
     */
    private Disposable deliver(Single<ApiResultStatus> request, Consumer<ApiResultStatus> onResult, Consumer<Throwable> onError) {
        // Every helper above returns this Disposable, so a caller can cancel its request.
        return request.subscribe(status -> {
            try {
                // A JSONException from a missing key in onResult, for instance, ends up in onError
                // just as a network failure does.
                onResult.accept(status);
            } catch (Throwable throwable) {
                passError(onError, throwable);
            }
        }, throwable -> passError(onError, throwable));
    }

    private static void passError(Consumer<Throwable> onError, Throwable throwable) {
        try {
            // An onError that throws is only printed, so nothing reaches RxJava from either
            // consumer.
            onError.accept(throwable);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void onUniversalError(Throwable throwable, String message) {
        // null or an empty message gives the failed_to_connect_to_server string; any other text is
        // shown as given.
        String text = message != null && !message.isEmpty() ? message : getString(R.string.failed_to_connect_to_server);
        // A Toast needs a looper thread, so calls from other threads are posted to the main one.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Chat and channels

    public void tryMessagingCompany(Activity activity, View clickedView) {
        tryMessagingCompany(activity, "/conversation/message_company", clickedView);
    }

    /**
     * Opens the chat the chat server gives for chatPath; a guest is sent to the login screen. The
     * clicked view is disabled while the request runs.
     */
    public void tryMessagingCompany(Activity activity, String chatPath, View clickedView) {
        // userHasLogin is false for the guest account as well as after logout.
        if (!userHasLogin) {
            openActivity(activity, WXEntryActivity.class);
            return;
        }
        if (clickedView != null) {
            // Disabled so a second tap does not send a second request; both callbacks enable it
            // again.
            clickedView.setClickable(false);
        }
        postUidUserAction(chatPath, new JSONObject(), status -> {
            if (clickedView != null) {
                clickedView.setClickable(true);
            }
            if (status.succes) {
                // A reply missing conversation, conversation_id, type, friend_uid, friend_type or
                // intent throws. deliver turns that into the error path, which enables the view
                // and shows the generic error.
                JSONObject conversation = status.data.getJSONObject("data").getJSONObject("conversation");
                JSONObject chatData = new JSONObject()
                        .put("conversation_id", conversation.getString("conversation_id"))
                        .put("type", conversation.getString("type"))
                        .put("isPrivate", true);
                // The app name is used when the reply has no user_data nickname.
                String friendName = getString(R.string.app_name);
                if (conversation.has("user_data") && conversation.getJSONObject("user_data").has("nickname")) {
                    friendName = conversation.getJSONObject("user_data").getString("nickname");
                }
                chatData.put("friend_uid", conversation.getString("friend_uid"))
                        .put("friend_type", conversation.getString("friend_type"))
                        .put("friend_name", friendName);
                // The reply's intent object is changed in place to carry the display name, and
                // then copied into chatData.
                conversation.getJSONObject("intent").put("intent_name", friendName);
                if (conversation.has("background_pic")) {
                    chatData.put("background_pic", conversation.getJSONObject("background_pic"));
                }
                chatData.put("intent", conversation.getJSONObject("intent"));
                Bundle bundle = new Bundle();
                bundle.putString("data", chatData.toString());
                openActivity(activity, ChatActivity.class, bundle);
            } else {
                // A failed reply shows one fixed message, not the server's msg.
                Toast.makeText(activity, "客官，该机构客服暂不在线", Toast.LENGTH_LONG).show();
            }
        }, error -> {
            if (clickedView != null) {
                clickedView.setClickable(true);
            }
            error.printStackTrace();
            onUniversalError(error, null);
        });
    }

    /**
     * Flips the channel's "subscribed" state (missing counts as subscribed) and reports the new
     * state once the chat server has stored it.
     */
    public void subscribeOrUnsubscribeToChannel(View button, JSONObject channel, Consumer<Boolean> newState) {
        // Subscribed true, or missing, gives subscribe false, which is an unsubscribe; subscribed
        // false gives a subscribe.
        boolean subscribe = !channel.optBoolean("subscribed", true);
        button.setClickable(false);
        // The button is enabled again on both the done and the failed path, and newState runs only
        // on success.
        updateChannelSubscription(channel.optString("channel_id"), subscribe, () -> {
            button.setClickable(true);
            newState.accept(subscribe);
        }, () -> button.setClickable(true));
    }

    public void showSubscribeToChannelDialog(Activity activity, String channelId, Consumer<Boolean> hasSubscribed) {
        // showAlertDialog is not cancelable, so hasSubscribed is always answered, either through
        // the cancel button or through the request result.
        showAlertDialog(activity, null, "订阅该频道后才能点赞，是否订阅？", "订阅",
                () -> updateChannelSubscription(channelId, true,
                        () -> hasSubscribed.accept(true),
                        () -> hasSubscribed.accept(false)),
                () -> hasSubscribed.accept(false));
    }

    // The chat server stores the whole list of subscribed channel ids, so the current list is read
    // first and sent back with the one channel added or removed.
    private void updateChannelSubscription(String channelId, boolean subscribe, Action onDone, Action onFailed) {
        // One handler for both requests: it prints, shows the generic error and runs onFailed.
        Consumer<Throwable> onError = error -> {
            error.printStackTrace();
            onUniversalError(error, null);
            onFailed.run();
        };
        getUidUserAction("/social/get_subscribed_channels", new JSONObject(), status -> {
            if (!status.succes) {
                onFailed.run();
                return;
            }
            JSONArray channels = status.data.getJSONArray("data");
            JSONArray channelIds = new JSONArray();
            // With [a, b] stored, subscribing to b gives [a, b] and unsubscribing gives [a].
            // Removing the id first keeps it from being listed twice.
            for (int i = 0; i < channels.length(); i++) {
                String id = channels.getJSONObject(i).getString("channel_id");
                if (!id.equals(channelId)) {
                    channelIds.put(id);
                }
            }
            if (subscribe) {
                channelIds.put(channelId);
            }
            // onFailed runs on a failed reply from either call, and on any error through onError.
            postUidUserAction("/social/update_my_channel_subscriptions", new JSONObject().put("channel_ids", channelIds), result -> {
                if (result.succes) {
                    onDone.run();
                } else {
                    onFailed.run();
                }
            }, onError);
        }, onError);
    }

    /**
     * Order of preference is nickname, then username, then channel_name; a null object gives the
     * default.
     */
    public String getUserNameFromUserData(JSONObject userData, String defaultName) {
        if (userData == null) {
            return defaultName;
        }
        if (userData.has("nickname")) {
            return userData.optString("nickname");
        }
        if (userData.has("username")) {
            return userData.optString("username");
        }
        if (userData.has("channel_name")) {
            return userData.optString("channel_name");
        }
        return defaultName;
    }

    public void setUserNameFromUserData(JSONObject userData, TextView textView, String defaultName) {
        textView.setText(getUserNameFromUserData(userData, defaultName));
    }

    /**
     * Marks the opening of a message-centre push; extras may be null or lack "pushid".
     */
    public void onMessageCenterPush(Bundle extras) {
        if (extras != null && extras.containsKey("pushid")) {
            // Logged with an empty type and name.
            logUserEvent("", "message_center_push_open", extras.getString("pushid"), "");
        }
    }

    // Usage events are written to the log; no analytics service is part of this app.
    public void logUserEvent(String type, String eventName, String id, String name) {
        // ("", "open", "5", "") logs " open 5 ", with the empty parts kept as spaces.
        Log.i("UserEvent", type + " " + eventName + " " + id + " " + name);
    }

    public void onNewEvent(String eventId, String label) {
        // A null label leaves only the event id.
        Log.i("UserEvent", eventId + (label == null ? "" : " " + label));
    }

    // ---------------------------------------------------------------------------------------------
    // WeChat share

    public void shareTextOnWechat(String url, String title, String description, Bitmap thumb) {
        shareOnWechat(url, title, description, thumb, SendMessageToWX.Req.WXSceneSession);
    }

    public void shareMomentsOnWechat(String url, String title, String description, Bitmap thumb) {
        shareOnWechat(url, title, description, thumb, SendMessageToWX.Req.WXSceneTimeline);
    }

    // WeChat answers through WXEntryActivity, which runs onShareSuccess.
    private void shareOnWechat(String url, String title, String description, Bitmap thumb, int scene) {
        // Created and registered on each share; the api object is not kept.
        IWXAPI api = WXAPIFactory.createWXAPI(this, WXEntryActivity.API_ID);
        api.registerApp(WXEntryActivity.API_ID);
        // Without the WeChat app, nothing is sent and a toast says so.
        if (!api.isWXAppInstalled()) {
            // Cleared because no share is sent that could report back.
            onShareSuccess = null;
            Toast.makeText(this, "您还没有安装微信", Toast.LENGTH_LONG).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = description;
        if (thumb != null) {
            // Scaled so its longer side is at most 150 pixels; a smaller thumb goes as it is.
            message.setThumbImage(getResizedBitmap(thumb, 150));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time keeps each request's transaction distinct.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        api.sendReq(req);
    }

    // ---------------------------------------------------------------------------------------------
    // Navigation and dialogs

    public void openActivity(Activity activity, Class<?> activityClass) {
        openActivity(activity, activityClass, null);
    }

    public void openActivity(Activity activity, Class<?> activityClass, Bundle bundle) {
        Intent intent = new Intent(activity, activityClass);
        // A null bundle starts the screen with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
        // The enter and exit animations are set right after starting so they apply to this switch.
        activity.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    public void openActivityForResult(Activity activity, Class<?> activityClass, int requestCode, Bundle bundle) {
        Intent intent = new Intent(activity, activityClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // The result comes back to the calling activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    public void showAlertDialog(Activity activity, String title, String message, String confirmText, Action onConfirm, Action onCancel) {
        // Not cancelable, so back press and outside touch do nothing and only the two buttons
        // close it; the negative button's text is fixed.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(confirmText, (dialog, which) -> runAction(onConfirm))
                .setNegativeButton("取消", (dialog, which) -> runAction(onCancel));
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /**
     * A null action is skipped, and one that throws is printed and stops there.
     */
    private static void runAction(Action action) {
        if (action == null) {
            return;
        }
        try {
            action.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a date picker starting today and passes the picked day (local midnight) in ms.
     */
    public void getDate(Activity activity, Consumer<Long> onPicked) {
        Calendar today = Calendar.getInstance();
        new DatePickerDialog(activity, (view, year, month, dayOfMonth) -> {
            Calendar picked = Calendar.getInstance();
            // clear() drops the time of day, so the result is local midnight of the picked day.
            // The picker's month is zero-based, as Calendar expects.
            picked.clear();
            picked.set(year, month, dayOfMonth);
            try {
                onPicked.accept(picked.getTimeInMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void showKeyBoardForEditText(EditText editText) {
        // Focus comes first, so the keyboard has a view to type into.
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it.
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideKeyBoardForEditText(EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Uses the edit text's window token, so it closes the keyboard of that window.
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public void vibratePhone() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A device without a vibrator gets nothing.
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // Both branches vibrate for 300 ms. VibrationEffect exists from API 26, and the plain call
        // serves older systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(300);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Status bar and sizes

    public static void setLightStatusBar_White(Activity activity, int rootLayoutId) {
        setLightStatusBar(activity, rootLayoutId, Color.WHITE);
    }

    public static void setLightStatusBar_LightGray(Activity activity, int rootLayoutId) {
        setLightStatusBar(activity, rootLayoutId, colorLightGray);
    }

    // A light bar gets dark icons, set on the root view's system UI flags.
    private static void setLightStatusBar(Activity activity, int rootLayoutId, int color) {
        Window window = activity.getWindow();
        // The window must draw the system bar background for the colour set next to show.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        View root = activity.findViewById(rootLayoutId);
        // The light-bar flag exists from API 23. Below that only the colour changes, and a missing
        // root view skips the flag.
        if (root != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            root.setSystemUiVisibility(root.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static void clearLightStatusBar(Activity activity, int rootLayoutId) {
        View root = activity.findViewById(rootLayoutId);
        if (root != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the light-bar flag is cleared; the bar colour is left as it was.
            root.setSystemUiVisibility(root.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * colorRes is a colour resource id, resolved here, not a colour value.
     */
    public void setStatusBarColor(int colorRes, Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, colorRes));
    }

    public int returnPixelFromDPI(float dp) {
        // 50 dp on a 3.0-density screen gives 150 pixels; the result is rounded to the nearest
        // pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    public int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        // Fallback when the theme has no actionBarSize.
        return returnPixelFromDPI(56);
    }

    public int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Fallback of 24 dp when the system has no status_bar_height resource.
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : returnPixelFromDPI(24);
    }

    // ---------------------------------------------------------------------------------------------
    // Network state

    public boolean checkIfOnWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A connected mobile-data network gives false, and so does no network.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // Feed videos start by themselves only on Wi-Fi.
    public boolean checkIfCanAutoPlayVideo() {
        return checkIfOnWifi();
    }

    /**
     * A local caching proxy for video URLs. This app has none, so getProxy() is null and videos
     * stream from their own URLs.
     */
    public interface VideoCacheProxy {
        String getProxyUrl(String url);
    }

    public VideoCacheProxy getProxy() {
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Text and time formatting

    public TextView setTextOnTextView(View parent, int viewId, CharSequence text) {
        TextView textView = parent.findViewById(viewId);
        // A missing view id makes setText throw on null.
        textView.setText(text);
        return textView;
    }

    /**
     * Shows the count under countKey, or label when it is missing or 0.
     */
    public void setNumData(JSONObject post, TextView textView, String countKey, String label) {
        int count = post.optInt(countKey, 0);
        // A count of 12 shows "12"; 0, a missing key or a negative count shows label.
        textView.setText(count > 0 ? String.valueOf(count) : label);
    }

    /**
     * Amounts with at most two decimals and no trailing zeros: 12.50 gives "12.5", 30.0 gives
     * "30". A missing amount gives "0"; text that is not a number is returned as it is.
     */
    public String correctPrice(Object price) {
        // null, JSONObject.NULL and blank text all give "0".
        if (price == null || JSONObject.NULL.equals(price) || price.toString().trim().isEmpty()) {
            return "0";
        }
        try {
            // Rounds half up to two places before stripping: 12.345 gives "12.35", and 0.001
            // rounds to zero and gives "0". toPlainString keeps 1000 as "1000" rather than "1E+3".
            BigDecimal amount = new BigDecimal(price.toString().trim()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
            return amount.signum() == 0 ? "0" : amount.toPlainString();
        } catch (NumberFormatException e) {
            // "abc" comes back unchanged.
            return price.toString();
        }
    }

    /**
     * Joins the names in "areaArray" (province, city, district) and the street "address".
     */
    public String getAddressString(JSONObject address) {
        StringBuilder builder = new StringBuilder();
        JSONArray areas = address.optJSONArray("areaArray");
        if (areas != null) {
            // Entries that are not objects are skipped.
            for (int i = 0; i < areas.length(); i++) {
                JSONObject area = areas.optJSONObject(i);
                if (area != null) {
                    builder.append(area.optString("name"));
                }
            }
        }
        // Parts are joined with no separator: names A and B with address C give "ABC".
        builder.append(address.optString("address"));
        return builder.toString();
    }

    public static CharSequence makeSectionOfTextBold(String fullText, String boldPart) {
        SpannableStringBuilder builder = new SpannableStringBuilder(fullText);
        // A null, empty or absent part leaves the text plain, and only its first occurrence is
        // made bold.
        int start = boldPart == null || boldPart.isEmpty() ? -1 : fullText.indexOf(boldPart);
        if (start >= 0) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, start + boldPart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** Media position: "mm:ss", or "h:mm:ss" from one hour on. */
    public String getTime(long milliseconds) {
        // 3725000 ms gives "1:02:05" and 65000 ms gives "01:05"; a negative time shows as zero.
        long totalSeconds = Math.max(0, milliseconds) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /** A time span as "HH:mm:ss". */
    public String getTimeDifference(long milliseconds) {
        long totalSeconds = Math.max(0, milliseconds) / 1000;
        // Hours do not wrap at 24: 90061000 ms gives "25:01:01".
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", totalSeconds / 3600, (totalSeconds % 3600) / 60, totalSeconds % 60);
    }

    /** "yyyy<separator>MM<separator>dd" in local time. */
    public String getDateStamp(long milliseconds, String separator) {
        // The separator is quoted so that it is taken as literal text, not as pattern letters.
        return format(milliseconds, "yyyy'" + separator + "'MM'" + separator + "'dd");
    }

    public String getTimeAndDateStamp(long milliseconds, String separator) {
        // Adds " HH:mm:ss" after the date, separated by a space.
        return getDateStamp(milliseconds, separator) + format(milliseconds, " HH:mm:ss");
    }

    public void setDateStamp(TextView textView, long milliseconds) {
        textView.setText(getDateStamp(milliseconds, "."));
    }

    public void setDateStampDash(TextView textView, Long milliseconds) {
        // The Long is unboxed, so a null value throws.
        textView.setText(getDateStamp(milliseconds, "-"));
    }

    public void setTimeAndDateStamp(TextView textView, long milliseconds) {
        // The date with dashes, followed by hours and minutes but no seconds.
        textView.setText(getDateStamp(milliseconds, "-") + format(milliseconds, " HH:mm"));
    }

    /** Today's messages show the time, older ones the date. */
    public void setTimeConversationsTimeStamp(TextView textView, long milliseconds) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(milliseconds);
        // A different year shows the full date, the same year but another day shows "MM-dd", and
        // today shows "HH:mm". A time later today counts as today too.
        if (now.get(Calendar.YEAR) != time.get(Calendar.YEAR)) {
            textView.setText(getDateStamp(milliseconds, "-"));
        } else if (now.get(Calendar.DAY_OF_YEAR) != time.get(Calendar.DAY_OF_YEAR)) {
            textView.setText(format(milliseconds, "MM-dd"));
        } else {
            textView.setText(format(milliseconds, "HH:mm"));
        }
    }

    private static String format(long milliseconds, String pattern) {
        // A new formatter per call, since SimpleDateFormat instances are not safe to share between
        // threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(milliseconds));
    }

    // ---------------------------------------------------------------------------------------------
    // Lists and hashing

    /** Appends every object of source to target. */
    public static void copyJsonArrayToArrayList(JSONArray source, List<JSONObject> target) throws JSONException {
        for (int i = 0; i < source.length(); i++) {
            // A non-object entry throws, with the entries before it already added.
            target.add(source.getJSONObject(i));
        }
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String md5(String text) {
        try {
            // Any failure, though MD5 and UTF-8 are always present, is rethrown unchecked.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // & 0xff makes a negative byte print as two digits: -1 gives "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Images and files

    /**
     * Scales the bitmap down so that its longer side is at most maxSide; a smaller bitmap is
     * returned as it is.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int maxSide) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 100x80 with maxSide 150 is returned unchanged.
        if (width <= maxSide && height <= maxSide) {
            return bitmap;
        }
        float ratio = (float) width / (float) height;
        if (ratio > 1) {
            width = maxSide;
            // 600x300 with maxSide 150 has ratio 2 and becomes 150x75, while a square goes to the
            // other branch and becomes 150x150. Math.max keeps a very thin side at 1 pixel at
            // least.
            height = Math.max(1, Math.round(maxSide / ratio));
        } else {
            height = maxSide;
            width = Math.max(1, Math.round(maxSide * ratio));
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Decodes image bytes with the largest power-of-two sampling that keeps the result at least
     * the requested size.
     */
    public Bitmap decodeSampledBitmapFromResource(byte[] data, int requestedWidth, int requestedHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass reads only the size into options; no pixels are decoded.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, requestedWidth, requestedHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight) {
        int inSampleSize = 1;
        if (options.outHeight > requestedHeight || options.outWidth > requestedWidth) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            // For 4000x3000 requested at 1000x750, the halves are 2000x1500. The sample grows to 2
            // and then 4, where 2000/4 falls below 1000, so the result is 1000x750.
            while ((halfHeight / inSampleSize) >= requestedHeight && (halfWidth / inSampleSize) >= requestedWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes the image at uri, sampled to about maxWidth x maxHeight, off the main thread and
     * shows it in imageView.
     */
    public void setScaledBitmapFromUri(Uri uri, int maxWidth, int maxHeight, ImageView imageView) {
        // No Disposable is kept, so the bitmap is set even if the view has left the screen in the
        // meantime.
        Single.fromCallable(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The stream is opened twice because the first decode has read it.
            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(inputStream, null, options);
            }
            options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                if (bitmap == null) {
                    // Undecodable data becomes an error, which is only printed, and the image view
                    // keeps its picture.
                    throw new IllegalStateException("Not an image: " + uri);
                }
                return bitmap;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(imageView::setImageBitmap, Throwable::printStackTrace);
    }

    /**
     * The size of the image at uri, as its name says: {width, height}.
     */
    public int[] getImageWidthHeight(Uri uri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(inputStream, null, options);
        }
        // Undecodable data gives {-1, -1}, as BitmapFactory sets both sizes to -1 on a failed
        // decode.
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * A readable file for a picked uri: the file itself for file uris and media with a readable
     * path, otherwise a copy in the cache directory named after the uri, so the same uri always
     * gives the same file.
     */
    public File uriToFile(Activity activity, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // A provider without a readable DATA path, or one that throws, falls through to the cached
        // copy.
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead()) {
                    return new File(path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same content uri always maps to the same md5 name, so a copy made earlier is reused
        // without reading the uri again.
        File copy = new File(activity.getCacheDir(), md5(uri.toString()));
        if (!copy.exists()) {
            try (InputStream inputStream = activity.getContentResolver().openInputStream(uri);
                 OutputStream outputStream = new FileOutputStream(copy)) {
                IOUtils.copy(inputStream, outputStream);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed copy is deleted, and the returned file then does not exist.
                copy.delete();
            }
        }
        return copy;
    }

    /**
     * Draws the view into a JPEG in the public Downloads directory. The drawing happens on the
     * subscribing (main) thread, the writing on an io thread; the file arrives on the main thread.
     */
    public Single<File> saveViewShotBitmapToFile(View view) {
        return Single.fromCallable(() -> {
            // A view of zero width or height makes createBitmap throw, which reaches the
            // subscriber as an error.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // White first, so transparent parts come out white in the JPEG.
            canvas.drawColor(Color.WHITE);
            view.draw(canvas);
            return bitmap;
        }).observeOn(Schedulers.io()).map(bitmap -> {
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            // Named after the current millisecond.
            File file = new File(directory, "IMG_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                // Quality 100, the highest JPEG setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            }
            return file;
        }).observeOn(AndroidSchedulers.mainThread());
    }
}
