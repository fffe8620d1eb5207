/*
 * Checks the home messages tab: each conversation row's name, last text and unread badge, the
 * message centre's counts, and the pop-up for a message that arrives while the app is open. Each
 * test logs in and opens the tab through ChatWalk and reads rows by ChatWalk's row constants.
 * Answers a test sets on the shared server are cleared after it. The second test waits for the
 * app's push socket, replaces the conversation answer, then pushes a notification and follows the
 * pop-up into the chat.
 */
package com.bririvia.caihongyuer.UI.Conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.Main.MessageCenterNotificationActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home tab 2: the conversations, their unread badges, the message centre and new-message pop-ups. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
    /**
     * One server serves the whole class; answers set by one test are cleared only by the reset
     * after it.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void resetAnswers() {
        backend.server().reset();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView, and
     * NullPointerException if it is absent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theMessagesTabListsConversationsWithUnreadBadgesAndTheMessageCentre() {
        // These answers are set before the tab opens, because the message centre requests both
        // counts while it loads.
        backend.server().answer("/common/message/userAppPushMessage/unReadCount", "{\"code\":0,\"data\":{\"count\":4}}");
        backend.server().answer("/apijson/ugc_unread_thumb_num", "{\"code\":0,\"data\":\"7\"}");
        HomeActivity home = ChatWalk.openMessagesTab();
        RecyclerView list = ChatWalk.conversationList(home);

        View crm = list.getChildAt(ChatWalk.CUSTOMER_SERVICE);
        assertEquals("小彩客服", text(crm, R.id.recipient_person_name));
        assertEquals("您好，请问有什么可以帮您？", text(crm, R.id.last_sent_text));
        assertEquals("2", text(crm, R.id.new_messages));
        // The seen indicator is visible for the unread customer service row and invisible for the
        // bot row checked below.
        assertEquals(View.VISIBLE, crm.findViewById(R.id.user_seen_indicator).getVisibility());
        View group = list.getChildAt(ChatWalk.GROUP);
        assertEquals("宝妈交流群", text(group, R.id.recipient_person_name));
        assertEquals("李医生: 明天上午接种门诊照常开放", text(group, R.id.last_sent_text));
        assertEquals(View.VISIBLE, group.findViewById(R.id.mention_txt).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(ChatWalk.BOT).findViewById(R.id.user_seen_indicator).getVisibility());
        assertEquals("the tab badge sums the new messages", "3", text(home.getWindow().getDecorView(), R.id.home_messages_tab_new_nott_text));

        View centre = list.getChildAt(0);
        // the likes and the notice counts come from two requests
        AppStart.idleUntil(() -> centre.findViewById(R.id.message_center_likes_num_card).getVisibility() == View.VISIBLE
                && centre.findViewById(R.id.message_center_num_card).getVisibility() == View.VISIBLE);
        assertEquals("4", text(centre, R.id.message_center_num_text));
        assertEquals("7", text(centre, R.id.message_center_likes_num_text));
        // No comment count is answered, so the comments card stays invisible while the other two
        // cards show.
        assertEquals(View.INVISIBLE, centre.findViewById(R.id.message_center_ugc_comments_num_card).getVisibility());
        centre.findViewById(R.id.message_center).performClick();
        // follow only succeeds if the click started the message centre activity, so it serves as
        // the check here.
        AppStart.follow(home, MessageCenterNotificationActivity.class);
    }

    @Test
    public void aNewMessageWhileTheAppIsOpenShowsThePopUpAndUpdatesTheBadges() throws Exception {
        HomeActivity home = ChatWalk.openMessagesTab();
        // The app first requests the websocket path, and awaitSocket then confirms within ten
        // seconds that the socket is open; a push sent before that point would not reach the app.
        AppStart.idleUntil(() -> backend.server().lastRequest("/conversation/on_new_web_push/websocket") != null);
        assertTrue(backend.server().awaitSocket(10, TimeUnit.SECONDS));
        // The conversation answer is replaced before the push, so the refresh the push triggers
        // returns five new messages and the new last text.
        backend.server().answer("/conversation/get", "{\"code\":0,\"data\":[{\"conversation_id\":\"c-crm-1\",\"type\":\"private\","
                + "\"friend_uid\":\"crm-1001\",\"friend_type\":\"crm\",\"user_data\":{\"nickname\":\"小彩客服\"},\"new_messages\":5,"
                + "\"user_seen\":false,\"last_message_time\":1700003900000,\"last_sent_text\":\"您的预约已确认\"}]}");

        backend.server().push("NOTIFICATION_TYPE_NEW_MESSAGE", "{\"conversation_id\":\"c-crm-1\"}");
        View popUp = home.findViewById(R.id.new_message_pop_up_view);
        AppStart.idleUntil(() -> popUp.getVisibility() == View.VISIBLE);
        assertEquals("小彩客服", text(popUp, R.id.user_nickname));
        assertEquals("您的预约已确认", text(popUp, R.id.chat_message_text));
        // the badge is set at once, the row is bound again only at the next layout
        AppStart.idleUntil(() -> "5".equals(text(home.getWindow().getDecorView(), R.id.home_messages_tab_new_nott_text))
                && "5".equals(text(ChatWalk.conversationList(home).getChildAt(1), R.id.new_messages)));
        assertEquals("5", text(ChatWalk.conversationList(home).getChildAt(1), R.id.new_messages));

        popUp.findViewById(R.id.click_view).performClick();
        // The pop-up hides itself as soon as it is clicked, before the chat activity is followed.
        assertEquals(View.GONE, popUp.getVisibility());
        ChatActivity chat = AppStart.follow(home, ChatActivity.class);
        // The chat is opened with the conversation as JSON in the "data" extra, carrying the id
        // named in the push.
        assertEquals("c-crm-1", new JSONObject(chat.getIntent().getStringExtra("data")).getString("conversation_id"));
    }
}
