/*
 * Drives the bot conversation under Robolectric. Each test opens the bot chat through ChatWalk and
 * clicks views inside message rows. It then checks what the app sent by reading the last request
 * the class's backend server recorded for a path. Before each test the server answers the
 * receive-message path with a bot conversation read from a test resource, and after each test its
 * answers are reset. Requests and row binding finish asynchronously, so every check that depends
 * on them first waits in AppStart.idleUntil.
 */
package com.bririvia.caihongyuer.UI.Conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.bririvia.caihongyuer.standin.StandInServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The chat with the vaccine bot: its questions, the recommendation form and the product list. */
@RunWith(RobolectricTestRunner.class)
public class ChatBotTest {
    /**
     * One server serves every test in the class as a ClassRule, so answers a test overrides are
     * kept apart only by the reset in resetAnswers.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @Before
    public void answerWithTheBotsMessages() throws Exception {
        // The resource name is resolved relative to this class's package, and try-with-resources
        // closes the stream once its text has been handed to the server.
        try (InputStream in = getClass().getResourceAsStream("bot_conversation.json")) {
            backend.server().answer("/conversation/receive_message", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @After
    public void resetAnswers() {
        backend.server().reset();
    }

    private static ChatActivity openBotChat() {
        return ChatWalk.openChat(ChatWalk.BOT);
    }

    /**
     * Positions are adapter positions in the chat's message list, so they follow the order of
     * messages in the loaded conversation resource.
     */
    private static View row(ChatActivity chat, int position) {
        return ChatWalk.row(chat, position);
    }

    /** The child of the group that shows this text, or null. */
    private static View withText(ViewGroup group, String text) {
        // Only direct children are searched and the whole text must match exactly, so a numbered
        // entry needs its prefix, as in "6. ...". The null result lets assertNull prove an entry
        // is absent, but clicking a missing entry throws NullPointerException.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns null until a text message has been sent, which is what the idleUntil polls test for.
     */
    private static String sentText() {
        StandInServer.Request sent = backend.server().lastRequest("/conversation/send_text_message");
        try {
            // The text is read from message.message_text in the latest send_text_message body; a
            // missing key becomes IllegalStateException, so the test fails instead of waiting.
            return sent == null ? null : new JSONObject(sent.body).getJSONObject("message").getString("message_text");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String lastBody(String path) {
        // The wait ends as soon as any request to the path is recorded, so the body returned is
        // whichever request is latest at that moment.
        AppStart.idleUntil(() -> backend.server().lastRequest(path) != null);
        return backend.server().lastRequest(path).body;
    }

    @Test
    public void theBotsQuestionsFeedbackAndAskingForAHuman() throws Exception {
        ChatActivity chat = openBotChat();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.request_bot_question_list).getVisibility());

        LinearLayout questions = row(chat, 1).findViewById(R.id.questions_list_layout);
        // Clicking the first question in row 1 sends that question's text as an ordinary text
        // message, which sentText then reads.
        questions.getChildAt(0).performClick();
        AppStart.idleUntil(() -> sentText() != null);
        assertEquals("接种后有什么注意事项？", sentText());

        ViewGroup tabQuestions = row(chat, 4).findViewById(R.id.questions_list_layout);
        assertEquals("1. 九价HPV疫苗打几针？", ((TextView) tabQuestions.getChildAt(0)).getText().toString());
        // "查看更多" opens the full question viewer, whose list is filled asynchronously; hence the
        // wait on its child count.
        withText(tabQuestions, "查看更多").performClick();
        ViewGroup viewerQuestions = chat.findViewById(R.id.bot_full_question_viewer_child).findViewById(R.id.questions_list_layout);
        AppStart.idleUntil(() -> viewerQuestions.getChildCount() > 0);
        withText(viewerQuestions, "6. HPV疫苗有效期多久？").performClick();
        AppStart.idleUntil(() -> "HPV疫苗有效期多久？".equals(sentText()));
        // Picking a question removes the viewer from the layout, so looking up its view id yields
        // null.
        assertNull("the viewer closes once a question is picked", chat.findViewById(R.id.bot_full_question_viewer_child));

        // Rating row 0 posts the rating together with that message's id, which comes from the
        // conversation resource.
        row(chat, 0).findViewById(R.id.bot_message_feedback_thumbs_up).performClick();
        JSONObject feedback = new JSONObject(lastBody("/conversation/submit_bot_message_feedback"));
        assertEquals("THUMBS_UP", feedback.getString("message_feedback"));
        assertEquals("b-06", feedback.getString("message_id"));

        // Asking for a human posts the id of the open conversation.
        chat.findViewById(R.id.request_real_crm_btn).performClick();
        assertEquals("c-bot-1", new JSONObject(lastBody("/conversation/request_real_crm")).getString("conversation_id"));
    }

    @Test
    public void theRecommendationFormAsksForCityAndCategoryThenListsProducts() throws Exception {
        ChatActivity chat = openBotChat();
        View form = row(chat, 2);
        // The form checks its fields in order, city first, then category; each missing field only
        // shows a toast and sends nothing.
        form.findViewById(R.id.recommend_btn).performClick();
        assertEquals("请选择省市", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.select_province_view).performClick();
        ViewGroup provinces = chat.findViewById(R.id.page_layout_city_provinces);
        AppStart.idleUntil(() -> provinces.getChildCount() > 0);
        // Picking a province requests its cities with the province id as a query parameter, and
        // the city list is filled when that answer arrives.
        withText(provinces, "广东省").performClick();
        ViewGroup cities = chat.findViewById(R.id.page_layout_city_cities);
        AppStart.idleUntil(() -> cities.getChildCount() > 0);
        assertEquals("440000", backend.server().lastRequest("/common/system/chinese/area/cities").queryParameter("provinceId"));
        withText(cities, "深圳市").performClick();
        // The chosen city's name replaces the label of the province selector.
        assertEquals("深圳市", ((TextView) form.findViewById(R.id.select_province_view)).getText().toString());

        form.findViewById(R.id.recommend_btn).performClick();
        assertEquals("请选择疫苗类别", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.select_vaccine_category_view).performClick();
        ViewGroup categories = chat.findViewById(R.id.page_layout_vaccine_service_linear_layout);
        AppStart.idleUntil(() -> categories.getChildCount() > 0);
        assertNull("hidden categories are left out", withText(categories, "狂犬疫苗"));
        withText(categories, "九价HPV").performClick();
        // Toggling urgency is what makes vaccineUrgencyStatus 1 in the submitted body below.
        form.findViewById(R.id.urgent_vaccination_status).performClick();
        form.findViewById(R.id.recommend_btn).performClick();
        JSONObject asked = new JSONObject(lastBody("/chatbot/submit_user_product_list"));
        assertEquals(440300, asked.getInt("areaId"));
        assertEquals(11, asked.getInt("vaccineCategoryId"));
        assertEquals(1, asked.getInt("vaccineUrgencyStatus"));

        row(chat, 3).findViewById(R.id.product_list_view_more).performClick();
        BotChatVaccineListActivity products = AppStart.follow(chat, BotChatVaccineListActivity.class);
        RecyclerView productList = products.findViewById(R.id.recycler_view);
        AppStart.idleUntil(() -> productList.getChildCount() > 0);
        // The product page queries the list with the category and area as query parameters, and
        // the page's list shows one item per product in the answer.
        StandInServer.Request listed = backend.server().lastRequest("/serve/product/o2o/product/VaccineProductV3List");
        assertEquals("11", listed.queryParameter("vaccineCategoryId"));
        assertEquals("440100", listed.queryParameter("areaId"));
        assertEquals(3, productList.getAdapter().getItemCount());
        assertEquals("九价HPV疫苗（进口）", ((TextView) productList.getChildAt(0).findViewById(R.id.product_name)).getText().toString());
    }

    @Test
    public void aRatingTheServerRefusesIsTakenBack() {
        ChatActivity chat = openBotChat();
        // The refusing answer has to be set before the click, because the app sends the rating as
        // soon as the thumb is tapped.
        backend.server().answer("/conversation/submit_bot_message_feedback", "{\"code\":6,\"msg\":\"评价失败\"}");
        TextView thumbsDown = row(chat, 0).findViewById(R.id.bot_message_feedback_thumbs_down);
        thumbsDown.performClick();
        // The thumb switches to its selected icon at once, before the server replies; index 2 of
        // getCompoundDrawablesRelative is the end drawable.
        assertEquals(R.drawable.ic_icon_bad_selected, shadowOf(thumbsDown.getCompoundDrawablesRelative()[2]).getCreatedFromResId());
        // Only waits for the rating request, so that the reply can arrive and the icon can be put
        // back to default.
        lastBody("/conversation/submit_bot_message_feedback");
        AppStart.idleUntil(() -> shadowOf(thumbsDown.getCompoundDrawablesRelative()[2]).getCreatedFromResId() == R.drawable.ic_icon_bad_default);
        assertEquals(R.drawable.ic_icon_bad_default, shadowOf(thumbsDown.getCompoundDrawablesRelative()[2]).getCreatedFromResId());
    }
}
