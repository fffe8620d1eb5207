/*
 * Covers two ways into ExpertOnlineActivity, a banner tap in ExpertListActivity and a tap on a
 * group chat's alert, plus the auto-skip when only one expert exists. It also covers the advisor
 * rating screen, reached from a chat avatar or opened directly. Waits poll visible state through
 * AppStart.idleUntil, and then the backend's recorded requests confirm which image or rating was
 * fetched. openConversation is the shared path to a ChatActivity: a logged-in start, the messages
 * tab, then the row carrying the wanted name.
 */
package com.bririvia.caihongyuer.UI.Main;

import static com.bririvia.caihongyuer.AppStart.text;
import static com.bririvia.caihongyuer.UI.Main.VaccineKnowledgeTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Conversation.ChatActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Experts' posters (expert list, group chat) and an advisor's rating (chat). */
@RunWith(RobolectricTestRunner.class)
public class ExpertsTest {
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void tearDown() {
        backend.server().reset();
    }

    @Test
    public void opensAnExpertsPosterFromTheList() {
        ExpertListActivity list = Robolectric.buildActivity(ExpertListActivity.class).setup().get();
        LinearLayout banners = list.findViewById(R.id.expert_list_linear_layout);
        // The list hides its spinner with INVISIBLE, while the poster screen below uses GONE. Each
        // wait checks the exact value its own screen sets, or it would never end.
        AppStart.idleUntil(() -> list.findViewById(R.id.spinner).getVisibility() == View.INVISIBLE);
        assertEquals(2, banners.getChildCount());

        banners.getChildAt(1).performClick();
        ExpertOnlineActivity poster = AppStart.reach(list, ExpertOnlineActivity.class);
        AppStart.idleUntil(() -> poster.findViewById(R.id.spinner).getVisibility() == View.GONE);
        assertNotNull(((ImageView) poster.findViewById(R.id.expert_detail_image)).getDrawable());
        // The second banner leads to expert 62, whose poster is requested at this path. A drawable
        // in the ImageView alone would not show which image was loaded.
        assertNotNull(backend.server().lastRequest("/expert/62-poster.png"));
    }

    @Test
    public void opensTheExpertPosterOfAGroupChat() throws Exception {
        // Starts from the conversation list in stubs/data/conversation/get.json, read relative to
        // the working directory, and edits it rather than building one from scratch.
        JSONObject conversations = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs", "data", "conversation", "get.json")), StandardCharsets.UTF_8));
        JSONObject group = null;
        // Stops at the first conversation whose type is group. If the file has none, getJSONObject
        // throws once i passes the array's end and the test fails there.
        for (int i = 0; group == null; i++) {
            JSONObject conversation = conversations.getJSONArray("data").getJSONObject(i);
            group = "group".equals(conversation.getString("type")) ? conversation : null;
        }
        // The alert's org is a relative path. The request checked at the end shows the poster is
        // then fetched under /files/, unlike the list's banner poster.
        group.getJSONObject("group_data").put("alert_info", new JSONObject().put("alert", "今晚8点王医生在线答疑")
                .put("alert_action_data", new JSONObject().put("org", "expert/61-poster.png")));
        backend.server().answer("/conversation/get", conversations.toString());
        ChatActivity chat = openConversation(group.getJSONObject("group_data").getString("group_name"));
        chat.findViewById(R.id.group_alert_layout).performClick();

        ExpertOnlineActivity poster = AppStart.reach(chat, ExpertOnlineActivity.class);
        AppStart.idleUntil(() -> poster.findViewById(R.id.spinner).getVisibility() == View.GONE);
        assertNotNull(((ImageView) poster.findViewById(R.id.expert_detail_image)).getDrawable());
        assertNotNull(backend.server().lastRequest("/files/expert/61-poster.png"));
    }

    @Test
    public void aSingleExpertSkipsTheListAndAnExpertWithoutPosterCloses() {
        backend.server().answer("/app/merchant/chat/doctor/getDoctorListBySelected", "{\"code\":0,\"msg\":\"成功\",\"data\":["
                + "{\"id\":63,\"name\":\"赵医生\",\"listImg\":\"https://img.expert.example/expert/63-banner.png\"}]}");
        ExpertListActivity list = Robolectric.buildActivity(ExpertListActivity.class).setup().get();
        // No click is made here. With a single expert in the answer, the list opens its poster
        // screen by itself and finishes. That expert has only a listImg, so the poster screen
        // finishes too.
        ExpertOnlineActivity poster = AppStart.reach(list, ExpertOnlineActivity.class);
        assertTrue(list.isFinishing());
        assertTrue(poster.isFinishing());
    }

    @Test
    public void showsTheAdvisorsRatingAndReviewsFromTheChat() throws Exception {
        ChatActivity chat = openConversation("小彩客服");
        RecyclerView messages = chat.findViewById(R.id.recycler_view);
        // The tap below needs the first message's view holder, which is null until the message
        // list has bound position 0.
        AppStart.idleUntil(() -> messages.findViewHolderForAdapterPosition(0) != null);
        messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user_profile_pic_card).performClick();

        CustomerServiceEvaluationActivity rating = AppStart.reach(chat, CustomerServiceEvaluationActivity.class);
        AppStart.idleUntil(() -> "客户评价（2）".equals(text(rating, R.id.crm_comment_amount)));
        // The advisor id comes from the chat, not from this test; the stats request sent it as the
        // cussImuid query parameter.
        assertEquals("crm-1001", backend.server().lastRequest("/serve/cuss/cussComment/statData").queryParameter("cussImuid"));
        assertEquals("小彩客服", text(rating, R.id.crm_nickname));
        assertEquals("4.9", text(rating, R.id.avgScore));
        // The text shows one decimal, while the bar is compared with a 0.1 tolerance, so this
        // passes whether the bar holds the unrounded score or the rounded one.
        assertEquals(4.86f, ((RatingBar) rating.findViewById(R.id.avgScore_rating_bar)).getRating(), 0.1f);
        assertEquals("98%", text(rating, R.id.crm_comment_rate));
        ViewGroup tags = rating.findViewById(R.id.crmTagsFlexLayout);
        assertEquals(3, tags.getChildCount());
        assertEquals("耐心细致", ((TextView) tags.getChildAt(0)).getText().toString());
        View reviews = rating.findViewById(R.id.recycler_view);
        assertNotNull(viewWithText(reviews, "回复很快，讲解得很清楚。"));
        assertNotNull(viewWithText(reviews, "综合评分5"));
        assertNotNull(viewWithText(reviews, "综合评分4.5"));
    }

    @Test
    public void aFailedRatingRequestClosesTheScreen() {
        backend.server().answer("/serve/cuss/cussComment/statData", "{\"code\":1,\"msg\":\"顾问不存在\"}");
        // Opened straight with a uid extra, skipping the chat, so the refused statData answer set
        // just above applies to this first request.
        CustomerServiceEvaluationActivity rating = Robolectric.buildActivity(CustomerServiceEvaluationActivity.class,
                new Intent(AppStart.app(), CustomerServiceEvaluationActivity.class).putExtra("uid", "crm-9999")).setup().get();
        // isFinishing is awaited rather than asserted at once, because the refusal arrives after
        // setup() returns.
        AppStart.idleUntil(rating::isFinishing);
        assertTrue(rating.isFinishing());
        assertEquals("顾问不存在", ShadowToast.getTextOfLatestToast());
    }

    /** From the start, logged in: the conversation tab, then the conversation shown under this name. */
    private static ChatActivity openConversation(String name) {
        AppStart.logIn("30001", "token-30001");
        AppStart.grantStartRequests();
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.home_messages_tab).performClick();
        View screen = home.getWindow().getDecorView();
        // The name may appear only after the conversation list loads, so the wait searches the
        // whole decor view until some view carries it.
        AppStart.idleUntil(() -> viewWithText(screen, name) != null);
        View row = viewWithText(screen, name);
        // The name's own TextView holds no click target, so the loop climbs to the row that
        // contains open_conversation_click_view. If no ancestor has one, the cast of the window
        // root's parent, which is not a View, throws.
        while (row.findViewById(R.id.open_conversation_click_view) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.open_conversation_click_view).performClick();
        return AppStart.reach(home, ChatActivity.class);
    }

}
