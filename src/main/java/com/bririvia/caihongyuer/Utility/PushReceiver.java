/*
 * Turns push payloads, a type string plus a JSON body, into in-app callbacks or system
 * notifications. handleNotification's switch sends chat messages first to consumers on the
 * application's PushNotificationRegister. Only when no screen claims a message does it ask the
 * server (checkWeatherToShowNotificationOrNot) and post a notification. Other types build an
 * Intent for a target activity and post it through showNotification. The NotificationManager sits
 * in a static field, so cancelNotification can remove a notification by the same id hash used to
 * post it, and created channel ids are remembered on the application so each channel is created
 * once.
 */
package com.bririvia.caihongyuer.Utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Conversation.ChatActivity;
import com.bririvia.caihongyuer.UI.Main.AppWikiPlayer;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.Menstruation.MenstruationCalenderActivity;
import com.bririvia.caihongyuer.UI.Pregnancy.PregnancyAssistantActivity;
import com.bririvia.caihongyuer.UI.Product.ProductDetailsActivity;
import com.bririvia.caihongyuer.UI.Product.ShoppingCategoryPageActivity;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.UI.Social.ImagePostContentActivity;
import com.bririvia.caihongyuer.UI.Social.VideoPostContentActivity;
import com.bririvia.caihongyuer.UI.User.UserCouponActivity;
import com.bririvia.caihongyuer.UI.User.UserOrderServiceProgressActivity;

import java.util.UUID;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PushReceiver {
    private AppController appController;
    /**
     * Static and only assigned inside showNotification, so cancelNotification does nothing until a
     * notification has been posted in this process.
     */
    private static NotificationManager mNotifyMgr;

    public PushReceiver(AppController appController) {
        this.appController = appController;
    }

    /**
     * Entry point for every push; exceptions are printed and swallowed so a malformed payload
     * never reaches the caller.
     */
    public void onReceive(String type, JSONObject jsonObject) {
        try {
            handleNotification(type, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works because showNotification uses id.hashCode() as the notification id, so passing the
     * same conversation id used when posting removes that notification. A null cid throws inside
     * the try and is only printed.
     */
    public static void cancelNotification(String cid) {
        try {
            if (mNotifyMgr != null) {
                mNotifyMgr.cancel(cid.hashCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hashes the id string into both the notification id and the PendingIntent request code. A
     * second post with the same id therefore replaces the first, and FLAG_UPDATE_CURRENT refreshes
     * its extras; distinct ids stack instead.
     */
    private NotificationManager showNotification(String id, String CHANNEL_ID, Context context, String title, String message, Intent intent, Bitmap image) throws Exception {
        int notificationId = id.hashCode();
        // The intent is started from the application context rather than an activity, which
        // requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and above need a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !appController.createdNotificationChannels.contains(CHANNEL_ID)) {
            // The channel name is derived from its id: NOTIFICATION_TYPE_NEW_MESSAGE has
            // underscores replaced by spaces and each word capitalized fully, giving "Notification
            // Type New Message", and VERIFICATION gives "Verification".
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Foreign Notifications for " + WordUtils.capitalizeFully(CHANNEL_ID.replaceAll("[_]", " ").trim()), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Channel description");
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setVibrationPattern(new long[]{0, 400, 250, 400});
            channel.enableVibration(true);
            mNotifyMgr.createNotificationChannel(channel);
            // Recording the id here is what lets the check above skip creating the same channel
            // again.
            appController.createdNotificationChannels.add(CHANNEL_ID);
        }

        // Lights, vibration and sound are also set on the builder because before Android O there
        // is no channel to carry them. BigTextStyle lets a long message expand past one line, and
        // auto-cancel removes the notification once tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setLights(Color.BLUE, 1000, 1000)
                .setVibrate(new long[]{0, 400, 250, 400})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Without an image the notification keeps only the small icon.
        if (image != null) {
            notificationBuilder.setLargeIcon(image);
        }
        mNotifyMgr.notify(notificationId, notificationBuilder.build());
        return mNotifyMgr;
    }

    /**
     * Image-less overload, used by every push type except chat notifications whose sender has a
     * picture.
     */
    private NotificationManager showNotification(String id, String CHANNEL_ID, Context context, String title, String message, Intent intent) throws Exception {
        return this.showNotification(id, CHANNEL_ID, context, title, message, intent, null);
    }

    /**
     * Downloads a 60 dp square sender picture before posting. Both the success and failure
     * callbacks post the notification, so a failed download still shows it, just without a large
     * icon. A data object holding url is fetched by that address; otherwise the object itself goes
     * to downloadBitmapImage. Posting happens in a callback, so this method can return before the
     * notification exists.
     */
    private void showNotification(String id, String CHANNEL_ID, Context context, String title, String message, Intent intent, ImageLoader imageLoader, JSONObject data) throws Exception {
        if (data.has("url")) {
            imageLoader.downloadBitmapImageCustomUrl(data.getString("url"), appController.returnPixelFromDPI(60), appController.returnPixelFromDPI(60),
                    (bitmap) -> showNotification(id, CHANNEL_ID, context, title, message, intent, bitmap),
                    () -> showNotification(id, CHANNEL_ID, context, title, message, intent, null));
        } else {
            imageLoader.downloadBitmapImage(data, appController.returnPixelFromDPI(60), appController.returnPixelFromDPI(60),
                    (bitmap) -> showNotification(id, CHANNEL_ID, context, title, message, intent, bitmap),
                    () -> showNotification(id, CHANNEL_ID, context, title, message, intent, null));
        }
    }

    /**
     * An unknown type matches no case and is ignored. Exceptions, such as a missing title or body,
     * are printed and dropped, so no notification appears.
     */
    private void handleNotification(String type, JSONObject jsonObject) {
        try {
            switch (type) {
                case "NOTIFICATION_TYPE_NEW_MESSAGE":
                    // A consumer registered under this conversation_id means a chat screen for it
                    // is open. The message goes to that screen with a vibration instead of a
                    // system notification, and a registered conversation list is refreshed too.
                    if (appController.pushNotificationRegister.newMessageConsumer.containsKey(jsonObject.getString("conversation_id"))) {
                        if (appController.pushNotificationRegister.newMessageConsumer.containsKey(jsonObject.getString("conversation_id"))) {
                            appController.vibratePhone();
                            appController.pushNotificationRegister.newMessageConsumer.get(jsonObject.getString("conversation_id")).accept(jsonObject);
                        }
                        if (appController.pushNotificationRegister.updateConversationList != null) {
                            appController.vibratePhone();
                            appController.pushNotificationRegister.updateConversationList.run();
                        }
                    } else {
                        // No open chat for this conversation: refresh the list if one is
                        // registered, then let the home screen take the message. Only when the
                        // home screen has no handler is the server asked whether to notify.
                        if (appController.pushNotificationRegister.updateConversationList != null) {
                            appController.pushNotificationRegister.updateConversationList.run();
                        }
                        if (appController.pushNotificationRegister.onHomeActivityNewMessage != null) {
                            appController.pushNotificationRegister.onHomeActivityNewMessage.accept(jsonObject);
                        } else {
                            // push_title and push_body are passed only when present; a null lets
                            // the notification use text built from the server's answer.
                            checkWeatherToShowNotificationOrNot("NOTIFICATION_TYPE_NEW_MESSAGE", jsonObject.getString("conversation_id"),
                                    jsonObject.has("push_title") ? jsonObject.getString("push_title") : null,
                                    jsonObject.has("push_body") ? jsonObject.getString("push_body") : null);
                        }
                    }
                    break;
                case "USER_CHAT_CLOSE":
                    // Chat-close and live-chat pushes reach only a consumer registered under their
                    // type and never raise a system notification.
                    if (appController.pushNotificationRegister.newNotificationConsumer.containsKey("USER_CHAT_CLOSE")) {
                        appController.pushNotificationRegister.newNotificationConsumer.get("USER_CHAT_CLOSE").accept(jsonObject);
                    }
                    break;
                case "NOTIFICATION_TYPE_LIVE_CHAT":
                    if (appController.pushNotificationRegister.newNotificationConsumer.containsKey("NOTIFICATION_TYPE_LIVE_CHAT")) {
                        appController.pushNotificationRegister.newNotificationConsumer.get("NOTIFICATION_TYPE_LIVE_CHAT").accept(jsonObject);
                    }
                    break;
                case "VERIFICATION":
                    System.out.println(jsonObject);
                    // The whole payload is wrapped as a one-element JSON array under data for
                    // UserOrderServiceProgressActivity.
                    Intent orderServiceIntent = new Intent(appController, UserOrderServiceProgressActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("data", new JSONArray().put(jsonObject).toString());
                    orderServiceIntent.putExtras(bundle);
                    // VERIFICATION, QueueVerification, OpenLink, PeriodAlarm and
                    // PregnancyCheckAlarm all post under AppController.uid. Each therefore
                    // replaces any earlier notification of these types that is still showing.
                    showNotification(AppController.uid, "VERIFICATION", appController, jsonObject.getString("title"), jsonObject.getString("body"), orderServiceIntent);
                    break;
                case "QueueVerification":
                    System.out.println(jsonObject);
                    Intent queueIntent = new Intent(appController, WebViewActivity.class);
                    Bundle bundleData = new Bundle();
                    // The session token is appended as a query parameter, so url X becomes
                    // X?token=T. A missing url leaves just ?token=T.
                    bundleData.putString("url", jsonObject.optString("url") + "?token=" + AppController.token);
                    bundleData.putBoolean("show_top_part", false);
                    queueIntent.putExtras(bundleData);
                    showNotification(AppController.uid, type, appController, jsonObject.getString("title"), jsonObject.getString("body"), queueIntent);
                    break;
                case "OpenLink":
                    System.out.println(jsonObject);
                    Intent openLinkIntent = new Intent(appController, WebViewActivity.class);
                    Bundle bundleLinkData = new Bundle();
                    // Unlike QueueVerification, the link is passed through unchanged, with no
                    // token.
                    bundleLinkData.putString("url", jsonObject.optString("url"));
                    bundleLinkData.putBoolean("show_top_part", false);
                    openLinkIntent.putExtras(bundleLinkData);
                    showNotification(AppController.uid, type, appController, jsonObject.getString("title"), jsonObject.getString("body"), openLinkIntent);
                    break;
                case "MessageCenter":
                    onMessageCenterPush(jsonObject);
                    break;
                case "SocialPostRecommend":
                case "SocialNewReply":
                    onUserSocialPush(type, jsonObject);
                    break;
                case "PeriodAlarm":
                    // Period and pregnancy reminders only open their screen and attach no extras.
                    Intent periodAlarmIntent = new Intent(appController, MenstruationCalenderActivity.class);
                    showNotification(AppController.uid, type, appController, jsonObject.getString("title"), jsonObject.getString("body"), periodAlarmIntent);
                    break;
                case "PregnancyCheckAlarm":
                    Intent pregnancyAssistantIntent = new Intent(appController, PregnancyAssistantActivity.class);
                    showNotification(AppController.uid, type, appController, jsonObject.getString("title"), jsonObject.getString("body"), pregnancyAssistantIntent);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the target from jump_type: 0 HomeActivity, 1 ShoppingCategoryPageActivity, 2
     * ProductDetailsActivity, 3 and 4 WebViewActivity, 5 UserCouponActivity, 6 AppWikiPlayer, 7 an
     * image or video post, and any other value HomeActivity. A missing jump_type throws, and
     * handleNotification drops the push.
     */
    private void onMessageCenterPush(JSONObject jsonObject) throws Exception {
        int jumpType = jsonObject.getInt("jump_type");
        Bundle bundle = null;
        Intent intent;
        if (jumpType == 0) {
            intent = new Intent(appController, HomeActivity.class);
        } else if (jumpType == 1) {
            // type1 is split on commas and only its first entry becomes content1, so "12,34" gives
            // content1 "12". When type2 is empty or absent, content2 falls back to the whole type1
            // string "12,34", not its first entry.
            String[] type1 = jsonObject.getString("type1").split("[,]");
            JSONObject productCategoryPage = new JSONObject()
                    .put("name", jsonObject.optString("typetitle"))
                    .put("content1", type1[0]);
            if (jsonObject.optString("type2") != null && !jsonObject.optString("type2").isEmpty())
                productCategoryPage.put("content2", jsonObject.optString("type2"));
            else
                productCategoryPage.put("content2", jsonObject.optString("type1"));
            bundle = new Bundle();
            bundle.putString("data", productCategoryPage.toString());
            intent = new Intent(appController, ShoppingCategoryPageActivity.class);
        } else if (jumpType == 2) {
            bundle = new Bundle();
            // Going through toString and parseInt accepts product_id as either a number or a
            // string, e.g. 57 or "57". A missing or non-numeric id throws and the push is dropped.
            bundle.putInt("productId", Integer.parseInt(jsonObject.opt("product_id").toString()));
            intent = new Intent(appController, ProductDetailsActivity.class);
        } else if (jumpType == 3) { //外部页面跳转
            bundle = new Bundle();
            bundle.putString("url", jsonObject.optString("producturl"));
            bundle.putBoolean("show_top_part", false);
            intent = new Intent(appController, WebViewActivity.class);
        } else if (jumpType == 4) {
            bundle = new Bundle();
            // Same target as jump type 3, but reads url instead of producturl and sets
            // show_top_part true.
            bundle.putString("url", jsonObject.optString("url"));
            bundle.putBoolean("show_top_part", true);
            intent = new Intent(appController, WebViewActivity.class);
        } else if (jumpType == 5) {
            bundle = new Bundle();
            bundle.putInt("open_tab", 2);
            intent = new Intent(appController, UserCouponActivity.class);
        } else if (jumpType == 6) {
            // 指定学习视频教程
            JSONObject data = jsonObject.getJSONObject("data");
            bundle = new Bundle();
            // The id is turned into a string whatever its JSON type; a missing id throws on
            // toString.
            bundle.putString("id", data.opt("id").toString());
            intent = new Intent(appController, AppWikiPlayer.class);
        } else if (jumpType == 7) {
            JSONObject data = jsonObject.getJSONObject("data");
            Class nextActivity;
            // A data.type of 1 opens an image post, passing its id as cid. Any other type opens
            // the video post screen with the full post JSON and subscribed false.
            if (data.getInt("type") == 1) {
                nextActivity = ImagePostContentActivity.class;
                bundle = new Bundle();
                bundle.putString("cid", data.get("id").toString());
            } else {
                nextActivity = VideoPostContentActivity.class;
                bundle = new Bundle();
                bundle.putString("post", data.toString());
                bundle.putBoolean("subscribed", false);
            }
            intent = new Intent(appController, nextActivity);
        } else {
            intent = new Intent(appController, HomeActivity.class);
        }
        // Jump type 0 and unknown types create no bundle, so pushid is attached only for the other
        // types.
        if (bundle != null) {
            if (jsonObject.has("pushid")) {
                bundle.putString("pushid", jsonObject.optString("pushid"));
            }
            intent.putExtras(bundle);
        }
        // The random UUID gives every message-center push its own notification id and request
        // code. It is not kept, so cancelNotification cannot target these later.
        showNotification(UUID.randomUUID().toString(), "MessageCenter", appController, jsonObject.getString("title"), jsonObject.getString("body"), intent);
    }

    /**
     * Returns a USER's username when user_data has one. For a CHANNEL it returns channel_name,
     * throwing if user_data lacks that key. In every other case, including other notifier types,
     * it returns defaultText.
     */
    private String getNotificationUserName(JSONObject data, String defaultText) throws Exception {
        switch (data.getString("notifier_type")) {
            case "USER":
                if (data.has("user_data") && data.getJSONObject("user_data").has("username")) {
                    return data.getJSONObject("user_data").getString("username");
                }
                break;

            case "CHANNEL":
                if (data.has("user_data")) {
                    return data.getJSONObject("user_data").getString("channel_name");
                }
                break;
        }
        return defaultText;
    }

    private void onUserSocialPush(String type, JSONObject jsonObject) throws Exception {
    }

    /**
     * A profile_pic object is returned as-is for ImageLoader, while a heading string is wrapped as
     * {url: heading} so showNotification takes its custom-URL path. Null means no picture source,
     * either because none exists or because an error occurred, and callers then post without a
     * large icon.
     */
    public static Pair<ImageLoader, JSONObject> getMessageNotificationIcon(AppController appController, JSONObject data) {
        try {
            if (data.has("user_data")) {
                if (data.getJSONObject("user_data").has("profile_pic")) {
                    return new Pair<>(appController.imageLoader, data.getJSONObject("user_data").getJSONObject("profile_pic"));
                } else if (data.getJSONObject("user_data").has("heading")) {
                    return new Pair<>(appController.imageLoader, new JSONObject().put("url", data.getJSONObject("user_data").getString("heading")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the server about the conversation before notifying, so muted conversations and ones
     * with nothing new stay silent. The request is asynchronous: the notification is built in the
     * success callback, and failures are only printed.
     */
    private void checkWeatherToShowNotificationOrNot(String channel, String conversationId, String title, String body) {
        try {
            appController.postUidUserAction("/conversation/get_new_message_notification_info", new JSONObject().put("conversation_id", conversationId),
                    (status) -> {
                        JSONObject message = status.data.getJSONObject("data");
                        // Both conditions must hold: 3 new messages and not muted notifies, while
                        // 3 new and muted, or 0 new, does not.
                        if (message.getInt("new_messages") > 0 && !message.getBoolean("muted")) {
                            // pushApiData is the payload ChatActivity receives as its data extra.
                            JSONObject pushApiData = new JSONObject()
                                    .put("conversation_id", message.getString("conversation_id"))
                                    .put("type", message.getString("type"));
                            if (message.has("chat_terminated")) {
                                pushApiData.put("chat_terminated", message.getBoolean("chat_terminated"));
                            }

                            // Only the type "private" is treated as one-to-one; every other type
                            // takes the group branch.
                            boolean isPrivate = message.getString("type").equals("private");
                            pushApiData.put("isPrivate", isPrivate);
                            String notificationTitle;
                            String notificationBody;

                            if (isPrivate) {
                                // A count suffix is added only for more than one message: last
                                // text "Hi" with 3 new gives "Hi [3]", and with 1 new just "Hi".
                                notificationBody = message.getString("last_sent_text") + (message.getInt("new_messages") > 1 ? " [" + message.get("new_messages").toString() + "]" : "");
                                pushApiData.put("friend_uid", message.getString("friend_uid"));
                                pushApiData.put("friend_type", message.getString("friend_type"));
                                // The friend name is the user_data nickname or a generic user
                                // label. For friend_uid admin without user_data, it is the app
                                // name plus the team label.
                                if (message.has("user_data")) {
                                    pushApiData.put("friend_name", message.getJSONObject("user_data").has("nickname") ? message.getJSONObject("user_data").getString("nickname") : appController.getString(R.string.user));
                                } else if (message.getString("friend_uid").equals("admin")) {
                                    pushApiData.put("friend_name", appController.getString(R.string.app_name) + " " + appController.getString(R.string.team));
                                } else {
                                    pushApiData.put("friend_name", appController.getString(R.string.user));
                                }
                                notificationTitle = pushApiData.getString("friend_name");
                            } else {
                                pushApiData.put("group_id", message.getString("group_id"));
                                if (message.has("mention_user_data")) {
                                    // A mention puts a fixed prefix and the mentioning user's
                                    // nickname before the text; otherwise the sender name, or
                                    // User, precedes it.
                                    notificationBody = "[有人@我]" + message.getJSONObject("mention_user_data").getString("nickname") + ": " + message.getString("last_sent_text") + (message.getInt("new_messages") > 1 ? " [" + message.get("new_messages").toString() + "]" : "");
                                } else {
                                    notificationBody = (message.has("user_data") ? appController.getUserNameFromUserData(message.getJSONObject("user_data"), "User") : "User") + " : " + message.getString("last_sent_text") + (message.getInt("new_messages") > 1 ? " [" + message.get("new_messages").toString() + "]" : "");
                                }
                                if (message.has("group_data")) {
                                    // The group name defaults to Chat Group when group_data or its
                                    // group_name is missing; the picture and alert_info are copied
                                    // only when present.
                                    pushApiData.put("group_name", message.getJSONObject("group_data").has("group_name") ? message.getJSONObject("group_data").getString("group_name") : "Chat Group");
                                    if (message.getJSONObject("group_data").has("profile_pic")) {
                                        pushApiData.put("group_profile_pic", message.getJSONObject("group_data").getJSONObject("profile_pic"));
                                    }
                                    if (message.getJSONObject("group_data").has("alert_info")) {
                                        pushApiData.put("alert_info", message.getJSONObject("group_data").getJSONObject("alert_info"));
                                    }
                                } else {
                                    pushApiData.put("group_name", "Chat Group");
                                }
                                notificationTitle = pushApiData.getString("group_name");

                                // on_screen_names is required for groups: if it is missing,
                                // getBoolean throws inside the callback and no notification is
                                // posted.
                                pushApiData.put("on_screen_names", message.getBoolean("on_screen_names"));
                            }
                            if (message.has("background_pic")) {
                                pushApiData.put("background_pic", message.getJSONObject("background_pic"));
                            }
                            Bundle data = new Bundle();
                            data.putString("data", pushApiData.toString());
                            Intent intent = new Intent(appController, ChatActivity.class);
                            intent.putExtras(data);

                            // The picture comes from the server's message, not from the push
                            // payload.
                            Pair<ImageLoader, JSONObject> profilePic = getMessageNotificationIcon(appController, message);
                            // Push-supplied text replaces the built title and body only when both
                            // were given. If just one was given, both built values stay.
                            if (title != null && body != null) {
                                notificationTitle = title;
                                notificationBody = body;
                            }
                            // conversationId is the notification id in both branches, so a newer
                            // message replaces the older notification and
                            // cancelNotification(conversationId) can clear it. The picture branch
                            // posts only after the image download finishes.
                            if (profilePic == null) {
                                showNotification(conversationId, channel, appController, notificationTitle, notificationBody, intent);
                            } else {
                                showNotification(conversationId, channel, appController, notificationTitle, notificationBody, intent, profilePic.first, profilePic.second);
                            }
                        }
                    }, Throwable::printStackTrace);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
