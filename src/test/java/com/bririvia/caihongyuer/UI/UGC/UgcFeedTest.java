/*
 * Exercises the discover tab's notes feed against the class-wide backend: switching topic tabs,
 * liking and the rollback of a failed like, opening an author's profile and a doctor's page,
 * searching with hot and history keywords, and opening one topic board. Each test starts from
 * UgcSteps.openDiscoverTab, taps views, idles until the expected request or view change appears,
 * then checks both the request bodies the app sent and what the screens show. lastBody reads the
 * JSON body of the latest request to a path, and the backend is reset after every test so canned
 * answers set inside one test never reach the next.
 */
package com.bririvia.caihongyuer.UI.UGC;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.ExpertOnlineActivity;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.google.android.flexbox.FlexboxLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The notes feed on the discover tab (home tab 3), its topics, likes and authors. */
@RunWith(RobolectricTestRunner.class)
public class UgcFeedTest {
    /**
     * Shared by all tests in the class and cleared after each one.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void resetBackend() {
        backend.server().reset();
    }

    @Test
    public void browseTopicLikeAndOpenAuthorAndDoctor() throws Exception {
        // The returned page view's context is the HomeActivity, which later taps use as the
        // activity to follow from.
        View page = UgcSteps.openDiscoverTab();
        HomeActivity home = (HomeActivity) page.getContext();
        LinearLayout tabs = page.findViewById(R.id.ugc_content_labels_layout);
        // three topics from the server, then the review tab
        assertEquals(4, tabs.getChildCount());
        assertEquals("孕期", ((TextView) tabs.getChildAt(2).findViewById(R.id.tab_title)).getText().toString());
        tabs.getChildAt(2).performClick();
        // optString yields an empty string while the latest list request has no tabid, so the wait
        // keeps looping instead of throwing until the tab-5 request arrives.
        AppStart.idleUntil(() -> "5".equals(lastBody("/apijson/ugc_list_by_tab_v2").optString("tabid")));
        assertEquals("u100", lastBody("/apijson/ugc_list_by_tab_v2").getString("uid"));

        RecyclerView list = page.findViewById(R.id.recycler_view);
        View first = UgcSteps.row(list, 0);
        assertEquals("糖糖妈", ((TextView) first.findViewById(R.id.user_nickname)).getText().toString());
        assertEquals("宝宝辅食", ((TextView) first.findViewById(R.id.ugc_label_1)).getText().toString());

        // Liking raises the shown count from 12 to 13 and sends flag "1" with the note's id, 101,
        // as cid; the failed-like test below shows the rise happens before the answer.
        first.findViewById(R.id.ugc_like).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_thumb") != null);
        JSONObject like = lastBody("/apijson/ugc_thumb");
        assertEquals("1", like.getString("flag"));
        assertEquals("101", like.getString("cid"));
        assertEquals("13", ((TextView) first.findViewById(R.id.ugc_like_amount)).getText().toString());

        // The avatar opens the author's profile, whose note request names the author in aid (u201)
        // and sends isdoctor 0 for an ordinary user.
        first.findViewById(R.id.user_profile_pic_card).performClick();
        UgcUserProfileViewerActivity profile = UgcSteps.follow(home, UgcUserProfileViewerActivity.class);
        assertEquals("糖糖妈", ((TextView) profile.findViewById(R.id.user_nickname)).getText().toString());
        assertEquals("u201", lastBody("/apijson/ugc_list_of_user_v2").getString("aid"));
        assertEquals(0, lastBody("/apijson/ugc_list_of_user_v2").getInt("isdoctor"));
        RecyclerView notes = profile.findViewById(R.id.recycler_view);
        // The author's notes load after the screen opens, so the test waits for the two rows.
        AppStart.idleUntil(() -> notes.getAdapter().getItemCount() == 2);
        assertEquals(2, notes.getAdapter().getItemCount());

        // the question note carries the doctor's answer; the doctor's avatar opens the doctor page
        backend.server().answer("/apijson/ugc_list_of_user_v2", "{\"code\":0,\"data\":\"https://img.ugc.example/doctor/d301.png\"}");
        // Row 1 of the feed is the question note, which shows a doctor block.
        View question = UgcSteps.row(list, 1);
        assertEquals(View.VISIBLE, question.findViewById(R.id.ugc_post_doctor_layout).getVisibility());
        question.findViewById(R.id.doctor_profile_pic_card).performClick();
        ExpertOnlineActivity doctor = UgcSteps.follow(home, ExpertOnlineActivity.class);
        assertEquals("王医生", doctor.getIntent().getStringExtra("expert_name"));
        assertEquals(1, lastBody("/apijson/ugc_list_of_user_v2").getInt("isdoctor"));
    }

    @Test
    public void aFailedLikeIsTakenBack() throws Exception {
        View page = UgcSteps.openDiscoverTab();
        RecyclerView list = page.findViewById(R.id.recycler_view);
        View first = UgcSteps.row(list, 0);
        // Every like request now gets HTTP 500.
        backend.server().answer("/apijson/ugc_thumb", 500, "server error");
        first.findViewById(R.id.ugc_like).performClick();
        // The count shows 13 straight after the tap, before any answer; only when the 500 is
        // handled does it drop back to 12.
        assertEquals("13", ((TextView) first.findViewById(R.id.ugc_like_amount)).getText().toString());
        AppStart.idleUntil(() -> "12".equals(((TextView) first.findViewById(R.id.ugc_like_amount)).getText().toString()));
        assertEquals("12", ((TextView) first.findViewById(R.id.ugc_like_amount)).getText().toString());
    }

    @Test
    public void searchNotesWithHotAndHistoryKeywordsAndClearTheHistory() throws Exception {
        View page = UgcSteps.openDiscoverTab();
        HomeActivity home = (HomeActivity) page.getContext();
        page.findViewById(R.id.search_ugc_bar).performClick();
        SearchUGC search = UgcSteps.follow(home, SearchUGC.class);
        FlexboxLayout history = search.findViewById(R.id.search_history_flex_layout);
        FlexboxLayout hot = search.findViewById(R.id.hot_search_flex_layout);
        // History is already filled when the screen opens, but the hot keywords arrive by request,
        // so the test waits for all three.
        AppStart.idleUntil(() -> hot.getChildCount() == 3);
        assertEquals("南瓜泥", ((TextView) history.getChildAt(0)).getText().toString());
        assertEquals("辅食", ((TextView) hot.getChildAt(0)).getText().toString());

        // a hot keyword searches at once
        hot.getChildAt(0).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_search_v2") != null);
        assertEquals("辅食", lastBody("/apijson/ugc_search_v2").getString("keyword"));
        assertEquals("辅食", ((EditText) search.findViewById(R.id.search_edit_text)).getText().toString());
        RecyclerView results = search.findViewById(R.id.recycler_view);
        View first = UgcSteps.row(results, 0);
        assertEquals(View.VISIBLE, results.getVisibility());
        // With results shown, the keyword panel is INVISIBLE rather than GONE, while the list is
        // VISIBLE.
        assertEquals(View.INVISIBLE, search.findViewById(R.id.search_params_layout).getVisibility());
        assertEquals("糖糖妈", ((TextView) first.findViewById(R.id.user_nickname)).getText().toString());

        // clearing the history asks first, then hides the history
        search.findViewById(R.id.delete).performClick();
        // Settling first lets the confirm dialog appear before its OK button is looked up.
        AppStart.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ios_confirm_dialog_ok).performClick();
        AppStart.idleUntil(() -> search.findViewById(R.id.search_history_layout).getVisibility() == View.GONE);
        // The clear request carries the user's uid, and the history block becomes GONE only after
        // confirmation.
        assertEquals("u100", lastBody("/apijson/ugc_clear_search_v2").getString("uid"));
        assertEquals(View.GONE, search.findViewById(R.id.search_history_layout).getVisibility());
    }

    @Test
    public void aSearchWithoutResultsBringsTheKeywordsBack() throws Exception {
        View page = UgcSteps.openDiscoverTab();
        page.findViewById(R.id.search_ugc_bar).performClick();
        SearchUGC search = UgcSteps.follow((Activity) page.getContext(), SearchUGC.class);
        // An empty data list is set before the search so the next search has no results.
        backend.server().answer("/apijson/ugc_search_v2", "{\"code\":0,\"data\":[]}");
        EditText field = search.findViewById(R.id.search_edit_text);
        field.setText("不存在的话题");
        // Fires the keyboard's search action, which is how a typed keyword is submitted.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_search_v2") != null);
        // The request is seen first; settling then lets the empty answer be handled, showing the
        // toast and swapping the views back.
        AppStart.settle();
        assertEquals("不存在的话题", lastBody("/apijson/ugc_search_v2").getString("keyword"));
        assertEquals("没有找到相关内容，换其他关键词试试", ShadowToast.getTextOfLatestToast());
        // No results restore the keyword panel to VISIBLE and set the list INVISIBLE.
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_params_layout).getVisibility());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.recycler_view).getVisibility());
    }

    @Test
    public void browseOneTopicBoard() throws Exception {
        View page = UgcSteps.openDiscoverTab();
        LinearLayout cards = page.findViewById(R.id.home_ugc_plate_card_layout);
        // the section title, then one card per topic
        AppStart.idleUntil(() -> cards.getChildCount() == 3);
        cards.getChildAt(1).performClick();
        UgcPlateDetailActivity board = UgcSteps.follow((Activity) page.getContext(), UgcPlateDetailActivity.class);
        // The title is checked at once, while the intro depends on the board request.
        assertEquals("备孕交流", ((TextView) board.findViewById(R.id.plate_title)).getText().toString());
        // Only the list request is waited for; the intro check after it relies on the board answer
        // being applied by then.
        AppStart.idleUntil(() -> backend.server().lastRequest("/apijson/ugc_list_v2") != null);
        assertEquals("宝宝辅食添加经验交流", ((TextView) board.findViewById(R.id.plate_intro)).getText().toString());
        // Both the board request and its note-list request carry the tapped card's pid, 21.
        assertEquals(21, lastBody("/apijson/ugc_plate_v2").getInt("pid"));
        assertEquals(21, lastBody("/apijson/ugc_list_v2").getInt("pid"));
        View first = UgcSteps.row(board.findViewById(R.id.recycler_view), 0);
        assertEquals("糖糖妈", ((TextView) first.findViewById(R.id.user_nickname)).getText().toString());
        // The list has a row, so the empty-results view stays GONE.
        assertEquals(View.GONE, board.findViewById(R.id.no_results_found_ui).getVisibility());
    }

    /**
     * Shorthand for the JSON body of the latest request to a path on this class's backend.
     */
    private static JSONObject lastBody(String path) {
        return UgcSteps.lastBody(backend.server(), path);
    }
}
