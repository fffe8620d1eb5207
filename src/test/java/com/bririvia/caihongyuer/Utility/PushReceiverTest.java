package com.bririvia.caihongyuer.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.UI.Conversation.ChatActivity;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.UI.User.UserCouponActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pushes from the Pushy stand-in: each type becomes its notification, and a tap opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void resetAnswers() {
        backend.server().reset();
    }

    private static void push(String type, String data) {
        AppStart.app().sendBroadcast(new Intent("pushy.me").putExtra("type", type).putExtra("data", data));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppStart.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification titled(String title) {
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        return null;
    }

    /** Taps the notification and returns the screen it starts. */
    private static Intent tap(Notification notification, Class<?> expected) throws Exception {
        notification.contentIntent.send();
        Intent started = shadowOf(AppStart.app()).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void aPushBecomesTheNotificationOfItsTypeAndATapOpensItsScreen() throws Exception {
        AppStart.logIn("30001", "token-30001");
        push("OpenLink", "{\"title\":\"疫苗到货通知\",\"body\":\"您预约的九价疫苗已到货\",\"url\":\"https://app.example/app-web/notice/101\"}");
        push("MessageCenter", "{\"jump_type\":5,\"title\":\"优惠券即将过期\",\"body\":\"您有1张优惠券3天后过期\",\"pushid\":\"p-88\"}");
        push("NOTIFICATION_TYPE_NEW_MESSAGE", "{\"conversation_id\":\"c-crm-1\"}");
        AppStart.idleUntil(() -> shadowOf(notifications()).getAllNotifications().size() == 3);

        Notification link = titled("疫苗到货通知");
        assertEquals("您预约的九价疫苗已到货", link.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("OpenLink", link.getChannelId());
        assertEquals("https://app.example/app-web/notice/101", tap(link, WebViewActivity.class).getStringExtra("url"));

        Intent coupons = tap(titled("优惠券即将过期"), UserCouponActivity.class);
        assertEquals(2, coupons.getIntExtra("open_tab", 0));
        assertEquals("p-88", coupons.getStringExtra("pushid"));

        Notification message = titled("小彩客服");
        assertNotNull(message);
        assertEquals("您的预约已确认 [2]", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        JSONObject chat = new JSONObject(tap(message, ChatActivity.class).getStringExtra("data"));
        assertEquals("c-crm-1", chat.getString("conversation_id"));
        assertEquals("crm-1001", chat.getString("friend_uid"));
        assertTrue(chat.getBoolean("isPrivate"));
    }

    @Test
    public void aMutedConversationIsNotNotified() {
        AppStart.logIn("30001", "token-30001");
        backend.server().answer("/conversation/get_new_message_notification_info", "{\"code\":0,\"data\":{\"conversation_id\":\"c-crm-1\","
                + "\"type\":\"private\",\"friend_uid\":\"crm-1001\",\"friend_type\":\"crm\",\"new_messages\":1,\"muted\":true,\"last_sent_text\":\"在吗\"}}");
        push("NOTIFICATION_TYPE_NEW_MESSAGE", "{\"conversation_id\":\"c-crm-1\"}");
        AppStart.idleUntil(() -> backend.server().lastRequest("/conversation/get_new_message_notification_info") != null);
        AppStart.settle();
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }
}
