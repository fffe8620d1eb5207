/*
 * Drives the login screen under Robolectric from a real app start. Each test goes from the splash
 * through home into WXEntryActivity. It then checks the request the backend recorded, the token
 * and uid left in default shared preferences, and the screen opened next. One backend rule serves
 * the whole class, so the @After hook clears its requests and answers and turns the
 * WeChat-installed flag off again. Tests that need WeChat set that flag before the login screen
 * opens, because its WeChat button is hidden without it.
 */
package bririvia.xinqing.caihongyuer.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.UI.Social.ImagePostContentActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.bririvia.caihongyuer.standin.StandInServer;
import com.tencent.mm.opensdk.openapi.StandInWXAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The login screen and WeChat's callback: logging in by phone and password without WeChat, with
 * WeChat, and WeChat's answer to a share.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * Shared by every test in the class, so whatever a test changes on it must be undone in
     * reset().
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    /**
     * Runs before each test so that a start does not open the system's permission or battery
     * screens. Those would sit first in the started-activity queue that AppStart.follow reads, and
     * follow would then fail on the wrong class.
     */
    @Before
    public void allowWhatTheStartAsks() {
        AppStart.grantStartAndLocationRequests();
    }

    @After
    public void reset() {
        // Back to no WeChat app, so a test that does not set the flag sees the phone-and-password
        // form.
        StandInWXAPI.setWXAppInstalled(false);
        // Drops the recorded requests and any custom answer, such as the refused-code answer.
        // Without this, lastRequest and answers would leak into the next test.
        backend.server().reset();
    }

    /** A guest taps a locked tab and lands on the login screen. */
    private static WXEntryActivity openLoginFromHome() {
        // A guest start, with no logIn call, so the profile tab leads to login instead of the
        // profile.
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.home_profile_tab).performClick();
        // Waits for the next started intent and fails unless it targets WXEntryActivity.
        return AppStart.follow(home, WXEntryActivity.class);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppStart.app());
    }

    private static void assertHomeWithFiveTabs(HomeActivity home) {
        ViewPager pager = home.findViewById(R.id.viewPager);
        // Five pages is the home layout this class expects after a successful login.
        assertEquals(5, pager.getAdapter().getCount());
    }

    @Test
    public void phoneAndPasswordLoginWithoutWeChatStoresTheSessionAndOpensTheFullHome() {
        WXEntryActivity login = openLoginFromHome();
        View otherLogin = login.findViewById(R.id.other_login_layout);
        // The phone-and-password form appears only after the screen has settled, so the test waits
        // for it instead of asserting at once.
        AppStart.idleUntil(() -> otherLogin.getVisibility() == View.VISIBLE);
        // With no WeChat app installed, the WeChat login button must stay hidden.
        assertEquals(View.GONE, login.findViewById(R.id.login_wechat_button).getVisibility());

        ((EditText) otherLogin.findViewById(R.id.other_login_phone)).setText("13800138000");
        ((EditText) otherLogin.findViewById(R.id.other_login_password)).setText("caihong2020");
        // Both fields are filled, so the form is sent; compare anEmptyFieldSendsNoLogin, where the
        // password is left empty.
        otherLogin.findViewById(R.id.other_login_button).performClick();

        HomeActivity home = AppStart.follow(login, HomeActivity.class);
        // lastRequest gives the most recent request to this path, here the login POST sent by the
        // tap.
        StandInServer.Request sent = backend.server().lastRequest("/common/oauth/");
        assertEquals("POST", sent.method);
        // The form body must carry both typed values; the body itself is the failure message, so a
        // mismatch shows what was actually sent.
        assertTrue(sent.body, sent.body.contains("mobile=13800138000") && sent.body.contains("password=caihong2020"));
        // Token and uid come from the backend's login answer and must end up in default
        // preferences.
        assertEquals("user-token-30001", prefs().getString("token", null));
        assertEquals("30001", prefs().getString("uid", null));
        assertHomeWithFiveTabs(home);
    }

    @Test
    public void anEmptyFieldSendsNoLogin() {
        WXEntryActivity login = openLoginFromHome();
        View otherLogin = login.findViewById(R.id.other_login_layout);
        AppStart.idleUntil(() -> otherLogin.getVisibility() == View.VISIBLE);

        ((EditText) otherLogin.findViewById(R.id.other_login_phone)).setText("13800138000");
        otherLogin.findViewById(R.id.other_login_button).performClick();
        // settle gives any request half a second to go out. The null checks below therefore mean
        // nothing was sent, not that it has not been sent yet.
        AppStart.settle();

        assertNull(backend.server().lastRequest("/common/oauth/"));
        // No screen is opened either, so the user stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void termsAndPrivacyOpenTheirPagesWithTheTopBar() {
        WXEntryActivity login = openLoginFromHome();

        login.findViewById(R.id.open_terms_and_services_1).performClick();
        // Each link starts a WebViewActivity, and its WebView's last loaded URL is the agreement
        // page.
        WebViewActivity terms = AppStart.follow(login, WebViewActivity.class);
        assertEquals("https://testapp.healthapp.example/app-web/agreement/service",
                shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The agreement page shows its top part.
        assertEquals(View.VISIBLE, terms.findViewById(R.id.top_part).getVisibility());

        // The privacy link is tapped on the same login screen, which follow leaves running.
        login.findViewById(R.id.open_terms_and_services_2).performClick();
        WebViewActivity privacy = AppStart.follow(login, WebViewActivity.class);
        assertEquals("https://testapp.healthapp.example/app-web/agreement/privacy",
                shadowOf((WebView) privacy.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void weChatLoginSendsTheAuthCodeForTheToken() {
        // Set before the login screen opens so that its WeChat button is visible.
        StandInWXAPI.setWXAppInstalled(true);
        WXEntryActivity login = openLoginFromHome();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_wechat_button).getVisibility());

        login.findViewById(R.id.login_wechat_button).performClick();
        // Tapping WeChat finishes this login screen and starts another WXEntryActivity, which acts
        // as WeChat's callback carrying an auth code.
        assertTrue(login.isFinishing());
        WXEntryActivity callback = AppStart.follow(login, WXEntryActivity.class);

        HomeActivity home = AppStart.follow(callback, HomeActivity.class);
        StandInServer.Request sent = backend.server().lastRequest("/common/oauth/");
        // The auth code must appear in the form body as 32 lowercase hex characters.
        assertTrue(sent.body, sent.body.matches(".*code=[0-9a-f]{32}.*"));
        // A WeChat login sends no password field at all.
        assertFalse(sent.body.contains("password"));
        assertEquals("user-token-30001", prefs().getString("token", null));
        assertHomeWithFiveTabs(home);
    }

    @Test
    public void aRefusedWeChatCodeShowsTheServerMessageAndStoresNothing() {
        // Set before login, so the callback's token request gets this refusal code and message.
        backend.server().answer("/common/oauth/", "{\"code\":40029,\"msg\":\"授权码无效\"}");
        StandInWXAPI.setWXAppInstalled(true);
        WXEntryActivity login = openLoginFromHome();
        login.findViewById(R.id.login_wechat_button).performClick();
        WXEntryActivity callback = AppStart.follow(login, WXEntryActivity.class);
        // Waits until the toast carries the server's msg text.
        AppStart.idleUntil(() -> "授权码无效".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("授权码无效", ShadowToast.getTextOfLatestToast());
        // A refused code opens no screen from the callback.
        assertNull(shadowOf(callback).getNextStartedActivity());
        // The guest token from the start survives, so nothing from the refused answer was stored.
        assertEquals("guest-token-20001", prefs().getString("token", null));
    }

    @Test
    public void anArticleSharedToWeChatMomentsRunsItsShareSuccessOnWeChatsAnswer() {
        StandInWXAPI.setWXAppInstalled(true);
        // Stores uid and token the way the login screen does, before the article opens.
        AppStart.logIn("30012", "user-token-30012");
        // A deep link opens article 501 directly, without going through splash or home.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("caihongyuer://article/post/501"));
        ImagePostContentActivity article = Robolectric.buildActivity(ImagePostContentActivity.class, link).setup().get();
        // Waits until the title has loaded, since the share event logged below includes that
        // title.
        AppStart.idleUntil(() -> ((TextView) article.findViewById(R.id.post_title_1)).getText().length() > 0);

        // Opens the share sheet and lets it lay out before WeChat Moments is tapped.
        article.findViewById(R.id.post_share).performClick();
        AppStart.settle();
        article.findViewById(R.id.share_wechat_moments).performClick();
        // The share starts WXEntryActivity as WeChat's answer.
        WXEntryActivity weChatAnswer = AppStart.follow(article, WXEntryActivity.class);

        // The answering screen finishes itself once it has handled the answer.
        assertTrue(weChatAnswer.isFinishing());
        // The app-wide onShareSuccess hook is cleared after it has run, so a later answer cannot
        // fire it again.
        assertNull(AppStart.app().onShareSuccess);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UserEvent")) {
            // The expected UserEvent line holds the event name, article id 501 and the article's
            // title.
            logged |= item.msg.equals("2 article_detail_share_success 501 孕早期饮食需要注意什么");
        }
        assertTrue(logged);
    }
}
