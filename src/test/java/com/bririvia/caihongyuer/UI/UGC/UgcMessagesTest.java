/*
 * Exercises the community rows of the messages tab against the class-wide backend: the list of
 * users who liked my notes, the comments on them, and how each avatar leads to that user's
 * profile. A shared helper logs in, opens the messages tab and waits until the rows exist; each
 * test then taps a row, follows the new activity and checks both screen text and the body of the
 * request sent. When the likes list cannot load, the screen is expected to close with the
 * connection-failure toast. The backend is reset after every test.
 */
package com.bririvia.caihongyuer.UI.UGC;

import static com.bririvia.caihongyuer.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The message centre's community rows on the messages tab: who liked my notes, comments on them. */
@RunWith(RobolectricTestRunner.class)
public class UgcMessagesTest {
    /**
     * One backend for the class, reset after every test.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void resetBackend() {
        backend.server().reset();
    }

    /**
     * Logs in as u100 and opens the messages tab; findViewById returns null until the tab's rows
     * are present, so the helper idles until the likes row exists.
     */
    private static HomeActivity openMessagesTab() {
        AppStart.logIn("u100", "tok100");
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.home_messages_tab).performClick();
        AppStart.idleUntil(() -> home.findViewById(R.id.message_center_likes) != null);
        return home;
    }

    @Test
    public void seeWhoLikedMyNotesAndTheCommentsOnThem() throws Exception {
        HomeActivity home = openMessagesTab();
        home.findViewById(R.id.message_center_likes).performClick();
        UgcLikesMessageCenterActivity likes = UgcSteps.follow(home, UgcLikesMessageCenterActivity.class);
        RecyclerView likers = likes.findViewById(R.id.recycler_view);
        View first = UgcSteps.row(likers, 0);
        // Both likers from the answer become rows.
        assertEquals(2, likers.getAdapter().getItemCount());
        assertEquals("豆豆妈", text(first, R.id.user_nickname));
        assertEquals("赞了你的笔记", text(first, R.id.ugc_like_title_str));
        // The first load asks for page 1 for the logged-in uid.
        JSONObject asked = UgcSteps.lastBody(backend.server(), "/apijson/ugc_msg_thumb_list");
        assertEquals("u100", asked.getString("uid"));
        assertEquals(1, asked.getInt("page"));
        // the avatar opens the liker's notes
        first.findViewById(R.id.user_profile_pic_card).performClick();
        UgcUserProfileViewerActivity liker = UgcSteps.follow(likes, UgcUserProfileViewerActivity.class);
        // The nickname is read from the decor view of the liker's profile, and the notes request
        // names the liker, u203, in aid.
        assertEquals("豆豆妈", text(liker.getWindow().getDecorView(), R.id.user_nickname));
        assertEquals("u203", UgcSteps.lastBody(backend.server(), "/apijson/ugc_list_of_user_v2").getString("aid"));

        // a commenter without an avatar
        backend.server().answer("/apijson/ugc_msg_comment_list", "{\"code\":0,\"data\":[{\"uid\":\"u207\",\"nickname\":\"小满\","
                + "\"headimageurl\":\"\",\"msg\":\"评论了你的笔记\",\"content\":\"谢谢分享\",\"addtime\":\"1小时前\"}]}");
        home.findViewById(R.id.message_center_ugc_comments).performClick();
        UgcUnreadCommentsActivity comments = UgcSteps.follow(home, UgcUnreadCommentsActivity.class);
        View comment = UgcSteps.row(comments.findViewById(R.id.recycler_view), 0);
        assertEquals("小满", text(comment, R.id.user_nickname));
        assertEquals("评论了你的笔记", text(comment, R.id.ugc_comment_title_str));
        assertEquals("谢谢分享", text(comment, R.id.ugc_comment_content));
        // A non-empty list keeps the empty-results view GONE.
        assertEquals(View.GONE, comments.findViewById(R.id.no_results_found_ui).getVisibility());
        comment.findViewById(R.id.user_profile_pic_card).performClick();
        UgcUserProfileViewerActivity commenter = UgcSteps.follow(comments, UgcUserProfileViewerActivity.class);
        // The profile's notes request may come later than the screen, so the test waits until its
        // aid is u207; optString keeps the wait from throwing while aid is absent.
        AppStart.idleUntil(() -> "u207".equals(UgcSteps.lastBody(backend.server(), "/apijson/ugc_list_of_user_v2").optString("aid")));
        assertFalse(commenter.isFinishing());
        assertEquals("u207", UgcSteps.lastBody(backend.server(), "/apijson/ugc_list_of_user_v2").getString("aid"));
    }

    @Test
    public void likesThatCannotBeLoadedCloseTheScreen() {
        HomeActivity home = openMessagesTab();
        // Every likes-list request now gets HTTP 500.
        backend.server().answer("/apijson/ugc_msg_thumb_list", 500, "server error");
        home.findViewById(R.id.message_center_likes).performClick();
        UgcLikesMessageCenterActivity likes = UgcSteps.follow(home, UgcLikesMessageCenterActivity.class);
        // On that failure the likes screen finishes itself, and the latest toast is the app's
        // failed_to_connect_to_server string.
        AppStart.idleUntil(likes::isFinishing);
        assertTrue(likes.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failed_to_connect_to_server), ShadowToast.getTextOfLatestToast());
    }
}
