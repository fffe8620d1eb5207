/*
 * Runs the community-profile editor end to end against the class-wide backend. A logged-in author
 * reaches her own profile through the first note on the content tab, opens the editor, and saves
 * or fails to save a signature. The shared helper returns the editor and also hands back the
 * profile viewer, so the first test can pass the editor's result to that viewer and check that the
 * new signature shows up there. Recorded requests and canned answers are cleared after every test,
 * so no test sees another's answers.
 */
package com.bririvia.caihongyuer.UI.UGC;

import static com.bririvia.caihongyuer.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The community signature, edited from my own community profile. */
@RunWith(RobolectricTestRunner.class)
public class EditUgcUserProfileActivityTest {
    /**
     * One backend for the whole class, as a class rule; the reset after each test is what keeps
     * tests independent.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @Before
    public void allowWhatTheStartAsks() {
        // Runs before every test, ahead of the login and splash start that the helper performs.
        AppStart.grantStartAndLocationRequests();
    }

    @After
    public void reset() {
        backend.server().reset();
    }

    /** The author of the first note in the discover tab taps her own avatar, then edit. */
    private static EditUgcUserProfileActivity openMyProfileEditor(UgcUserProfileViewerActivity[] profile) {
        AppStart.logIn("u201", "tok201");
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.home_content_tab).performClick();
        AppStart.settle();
        View page = home.findViewById(R.id.create_ugc);
        // Walks up from the create button until its parent is the ViewPager, so that page is the
        // one tab page holding it, and the recycler_view lookup below stays inside that page
        // rather than finding a list on another page.
        while (!(page.getParent() instanceof ViewPager)) {
            page = (View) page.getParent();
        }
        RecyclerView list = page.findViewById(R.id.recycler_view);
        UgcSteps.row(list, 0).findViewById(R.id.user_profile_pic_card).performClick();
        profile[0] = AppStart.follow(home, UgcUserProfileViewerActivity.class);
        // The edit button must be visible here because user u201 opened her own profile from her
        // own note; the click below would do nothing useful otherwise.
        assertEquals(View.VISIBLE, profile[0].findViewById(R.id.edit_profile).getVisibility());
        profile[0].findViewById(R.id.edit_profile).performClick();
        return AppStart.follow(profile[0], EditUgcUserProfileActivity.class);
    }

    @Test
    public void theSignatureIsSavedAndShownOnMyProfile() throws Exception {
        UgcUserProfileViewerActivity[] profile = new UgcUserProfileViewerActivity[1];
        EditUgcUserProfileActivity editor = openMyProfileEditor(profile);
        assertEquals("糖糖妈", text(editor, R.id.user_nickname));

        ((EditText) editor.findViewById(R.id.user_signature)).setText("两个娃的妈，爱做辅食");
        editor.findViewById(R.id.save).performClick();
        // Saving finishes the editor, so waiting for isFinishing means the update request has gone
        // out and its answer has been handled.
        AppStart.idleUntil(editor::isFinishing);
        // The update request must carry the token given at login ("tok201") in its headers, and
        // its JSON body must carry the typed signature.
        assertEquals("tok201", backend.server().lastRequest("/common/user/userDepthInfo/update").headers.get("token"));
        assertEquals("两个娃的妈，爱做辅食",
                new JSONObject(backend.server().lastRequest("/common/user/userDepthInfo/update").body).getString("signature"));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // The user-notes answer is set before the result is returned, because the viewer reloads
        // from it and must receive the new signature; data is an empty list, so only the user part
        // matters.
        backend.server().answer("/apijson/ugc_list_of_user_v2", "{\"code\":0,\"msg\":\"成功\",\"data\":[],"
                + "\"user\":{\"nickname\":\"糖糖妈\",\"signature\":\"两个娃的妈，爱做辅食\"}}");
        UgcSteps.returnResult(editor, profile[0]);
        // The reload is asynchronous, so the test idles until the signature view holds any text
        // before comparing it.
        AppStart.idleUntil(() -> text(profile[0], R.id.user_signature).length() > 0);
        assertEquals("两个娃的妈，爱做辅食", text(profile[0], R.id.user_signature));
        assertEquals(View.VISIBLE, profile[0].findViewById(R.id.user_signature).getVisibility());
    }

    @Test
    public void aRefusedSignatureStaysForAnotherTry() {
        EditUgcUserProfileActivity editor = openMyProfileEditor(new UgcUserProfileViewerActivity[1]);
        // A refusal is answered with code 1 and a message; the test expects that message as a
        // toast.
        backend.server().answer("/common/user/userDepthInfo/update", "{\"code\":1,\"msg\":\"签名含有敏感词\"}");
        ((EditText) editor.findViewById(R.id.user_signature)).setText("加微信领奖");
        View save = editor.findViewById(R.id.save);
        save.performClick();
        // Right after the tap, before any answer is processed, save is no longer clickable.
        assertFalse(save.isClickable());

        AppStart.idleUntil(() -> "签名含有敏感词".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("签名含有敏感词", ShadowToast.getTextOfLatestToast());
        // Once the refusal arrives, save is clickable again and the editor stays open, so the
        // typed text can be changed and sent again.
        assertTrue(save.isClickable());
        assertFalse(editor.isFinishing());
    }
}
