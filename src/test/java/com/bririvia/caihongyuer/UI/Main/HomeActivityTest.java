/*
 * Drives the app's start under Robolectric, from SplashActivity's countdown through guest or
 * customer login to HomeActivity's tab pager. It then covers the pop-ups HomeActivity raises from
 * backend answers: promotion code and gift choice, full-screen ads, a changed privacy policy, and
 * an update offer that ends in a DownloadManager download. Each test overrides the relevant
 * answers before the start and lets AppStart settle or idle until a dialog or view appears. It
 * then checks both the UI and the request the app sent.
 */
package com.bririvia.caihongyuer.UI.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Product.VaccineProductDetailsActivity;
import com.bririvia.caihongyuer.UI.User.UserProfileSettingsActivity;
import com.bririvia.caihongyuer.Utility.UpdateService;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.bririvia.caihongyuer.standin.StandInServer;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start (splash, guest login, home tabs) and the pop-ups HomeActivity shows. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Static and shared by every test here, which is why resetBackend clears its server after each
     * one.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void resetBackend() {
        backend.server().reset();
    }

    @Test
    public void splashCountsDownLogsInAGuestAndOpensHomeWithTheFreeTabs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView countdown = splash.findViewById(R.id.splash_countdown);
        // The countdown text changes over time, so the wait polls until it reads the 2 state
        // before the assertion pins it.
        AppStart.idleUntil(() -> countdown.getText().toString().equals("2 跳过"));
        assertEquals("2 跳过", countdown.getText().toString());

        HomeActivity home = AppStart.follow(splash, HomeActivity.class);
        StandInServer.Request login = backend.server().lastRequest("/common/oauth/visitor");
        // A guest start signs in with this form-encoded body, not JSON, unlike the claim and
        // privacy requests later in this class, which are parsed as JSON.
        assertEquals("serviceid=1&loginType=AppCustom", login.body);
        ViewPager pager = home.findViewById(R.id.viewPager);
        // A guest gets only two pages, so the shopping tab maps to page 1. The profile tab, which
        // needs a login, leaves the pager where it was and opens the login screen instead.
        assertEquals(2, pager.getAdapter().getCount());

        home.findViewById(R.id.home_shopping_tab).performClick();
        assertEquals(1, pager.getCurrentItem());
        home.findViewById(R.id.home_profile_tab).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertNextScreen(home, WXEntryActivity.class);
    }

    @Test
    public void leavingTheSplashDuringTheCountdownOpensNothing() {
        ActivityController<SplashActivity> start = Robolectric.buildActivity(SplashActivity.class).setup();
        // The back press comes while the countdown runs. The full pause, stop and destroy follow
        // so the activity ends as a real one would.
        start.get().onBackPressed();
        start.pause().stop().destroy();
        // Five seconds of real time pass while the main looper idles, so any start the countdown
        // had scheduled would have fired; none must have.
        long end = System.currentTimeMillis() + 5_000;
        AppStart.idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(start.get()).getNextStartedActivity());
    }

    @Test
    public void aLoggedInCustomerGetsAllFiveTabs() {
        AppStart.logIn("u1", "t1");
        HomeActivity home = AppStart.startFromSplash();
        // The logged-in start must send the saved token as the token header of this request.
        assertEquals("t1", backend.server().lastRequest("/common/user/userDepthInfo/updateLastLoginTime").headers.get("token"));
        ViewPager pager = home.findViewById(R.id.viewPager);
        // Logged in, the pager holds five pages, and the messages, content and profile tabs map to
        // pages 2, 3 and 4.
        assertEquals(5, pager.getAdapter().getCount());

        home.findViewById(R.id.home_messages_tab).performClick();
        assertEquals(2, pager.getCurrentItem());
        home.findViewById(R.id.home_content_tab).performClick();
        assertEquals(3, pager.getCurrentItem());
        home.findViewById(R.id.home_profile_tab).performClick();
        assertEquals(4, pager.getCurrentItem());
    }

    @Test
    public void aFailedGuestLoginEndsOnTheLoginScreen() {
        // A 500 status with an error body is enough to fail the guest login, after which home
        // opens the login screen and finishes itself.
        backend.server().answer("/common/oauth/visitor", 500, "{\"code\":500,\"msg\":\"服务器繁忙\"}");
        HomeActivity home = AppStart.startFromSplash();
        assertNextScreen(home, WXEntryActivity.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void aNewCustomerClaimsVipAndAGiftWithAPromotionCode() throws Exception {
        // vip false is what makes the promotion-code dialog appear after the start.
        backend.server().answer("/common/user/checkVip", "{\"code\":0,\"msg\":\"成功\",\"data\":{\"vip\":false}}");
        AppStart.grantStartRequests();
        AppStart.logIn("u1", "t1");
        AppStart.startFromSplash();
        AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        typeCode(codeDialog, "AB7K");
        // The four single-character fields are joined into one promotionCode query parameter, here
        // AB7K.
        assertEquals("AB7K", backend.server().lastRequest("/app/merchant/promotion/channel/checkCode").queryParameter("promotionCode"));

        // After an accepted code, the latest dialog is the gift choice and the code dialog is
        // closed.
        Dialog gifts = ShadowDialog.getLatestDialog();
        assertFalse(codeDialog.isShowing());
        LinearLayout giftList = gifts.findViewById(R.id.choose_sos_server_list_item_array);
        assertEquals("以下福利2选1", ((TextView) giftList.getChildAt(0).findViewById(R.id.gift_first_item_badge)).getText().toString());
        // Choosing the second gift decides the promotionGiftId, 802, that the claim below must
        // carry along with channelId 7.
        giftList.getChildAt(1).findViewById(R.id.select_gift_checkbox).performClick();
        gifts.findViewById(R.id.get_vip_coupon_button).performClick();
        AppStart.settle();
        JSONObject claim = new JSONObject(backend.server().lastRequest("/common/user/getFreeVip").body);
        assertEquals(7, claim.getInt("channelId"));
        assertEquals(802, claim.getInt("promotionGiftId"));
        assertEquals("恭喜您，VIP权益及流感疫苗50元券领取成功", ShadowToast.getTextOfLatestToast());
        assertFalse(gifts.isShowing());
    }

    @Test
    public void aRefusedCodeClearsTheFieldsAndVipAloneCanBeClaimed() throws Exception {
        backend.server().answer("/common/user/checkVip", "{\"code\":0,\"msg\":\"成功\",\"data\":{\"vip\":false}}");
        // Code 50001 refuses the typed code. Its msg becomes the toast and the fields are emptied
        // afterwards, which is why the wait below polls the first field.
        backend.server().answer("/app/merchant/promotion/channel/checkCode", "{\"code\":50001,\"msg\":\"福利码不存在\"}");
        AppStart.grantStartRequests();
        AppStart.logIn("u1", "t1");
        AppStart.startFromSplash();
        AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        typeCode(codeDialog, "ZZZZ");
        assertEquals("福利码不存在", ShadowToast.getTextOfLatestToast());
        EditText first = (EditText) ((LinearLayout) codeDialog.findViewById(R.id.coupon_code_linear_layout)).getChildAt(0);
        AppStart.idleUntil(() -> first.getText().length() == 0);
        assertEquals("", first.getText().toString());

        // Closing the code dialog offers a confirm dialog whose cancel button is the vip-only
        // choice; that claim carries no promotionGiftId.
        codeDialog.findViewById(R.id.close_dialog).performClick();
        AppStart.settle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        TextView vipOnly = confirm.findViewById(R.id.ios_confirm_dialog_cancel);
        assertEquals("只领取vip", vipOnly.getText().toString());
        vipOnly.performClick();
        AppStart.settle();
        JSONObject claim = new JSONObject(backend.server().lastRequest("/common/user/getFreeVip").body);
        assertFalse(claim.has("promotionGiftId"));
        assertEquals("恭喜您，VIP领取成功", ShadowToast.getTextOfLatestToast());
        assertFalse(codeDialog.isShowing());
    }

    @Test
    public void theFullScreenAdOpensItsProduct() {
        // contentType 8 marks a product ad. Its content, 301, becomes the productMirrorId of the
        // vaccine product screen, and a tap on the image hides the ad.
        backend.server().answer("/serve/product/product/activity/getFullScreenAdv", "{\"code\":0,\"msg\":\"成功\",\"data\":{\"isShow\":true,"
                + "\"productActivity\":{\"contentType\":8,\"content\":\"301\",\"coverUrl\":\"https://img.app.example/ad/hpv9-full.png\"}}}");
        AppStart.grantStartRequests();
        AppStart.logIn("u1", "t1");
        HomeActivity home = AppStart.startFromSplash();
        View ad = home.findViewById(R.id.homePageAdvertisementView);
        AppStart.idleUntil(() -> ad.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, ad.getVisibility());

        home.findViewById(R.id.homePageAdvertisementImageView).performClick();
        Intent product = shadowOf(home).getNextStartedActivity();
        assertEquals(VaccineProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(301, product.getIntExtra("productMirrorId", 0));
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void aCouponAdSkipsCustomersWithVaccineOrdersAndMissingPregnancyInfoIsAskedFor() {
        // contentType 9 is a coupon ad. With two vaccine orders on record it stays hidden, and
        // hasPregnancyInfo false sends the customer to the profile settings screen.
        backend.server().answer("/serve/product/product/activity/getFullScreenAdv", "{\"code\":0,\"msg\":\"成功\",\"data\":{\"isShow\":true,"
                + "\"productActivity\":{\"contentType\":9,\"content\":\"66\",\"coverUrl\":\"https://img.app.example/ad/coupon-full.png\"}}}");
        backend.server().answer("/serve/order/ec/selfUserVaccineOrderCount", "{\"code\":0,\"msg\":\"成功\",\"data\":{\"vacOrderCount\":2}}");
        backend.server().answer("/common/user/userDepthInfo/checkPregnancyInfo", "{\"code\":0,\"msg\":\"成功\",\"data\":{\"hasPregnancyInfo\":false}}");
        AppStart.grantStartRequests();
        AppStart.logIn("u1", "t1");
        HomeActivity home = AppStart.startFromSplash();
        AppStart.settle();
        assertEquals(View.GONE, home.findViewById(R.id.homePageAdvertisementView).getVisibility());
        assertNextScreen(home, UserProfileSettingsActivity.class);
    }

    @Test
    public void aChangedPrivacyPolicyIsAgreedToOnceRead() throws Exception {
        // show true raises the dialog. firstName becomes its title, and pName is wrapped into the
        // checkbox label.
        backend.server().answer("/common/user/showPrivacy", "{\"code\":0,\"msg\":\"成功\",\"data\":{\"show\":true,"
                + "\"url\":\"https://h5.app.example/privacy/v3.html\",\"versionNo\":\"3.0\",\"type\":\"2\",\"pName\":\"隐私政策\","
                + "\"firstName\":\"隐私政策更新\",\"secName\":\"请阅读并同意更新后的隐私政策\"}}");
        AppStart.grantStartRequests();
        AppStart.logIn("u1", "t1");
        AppStart.startFromSplash();
        AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertEquals("隐私政策更新", ((TextView) privacy.findViewById(R.id.title)).getText().toString());
        CheckBox read = privacy.findViewById(R.id.enable_confirm_checkbox);
        assertEquals("我已阅读，并同意上述《隐私政策》", read.getText().toString());

        // Confirming before ticking the checkbox only shows a toast. The dialog stays until the
        // second confirm, which sends versionNo and url to readPrivacy.
        privacy.findViewById(R.id.confirm_btn).performClick();
        assertEquals("请完整阅读后勾选我已阅读，再同意上述内容", ShadowToast.getTextOfLatestToast());
        read.performClick();
        privacy.findViewById(R.id.confirm_btn).performClick();
        AppStart.settle();
        JSONObject agreed = new JSONObject(backend.server().lastRequest("/common/user/readPrivacy").body);
        assertEquals("3.0", agreed.getString("versionNo"));
        assertEquals("https://h5.app.example/privacy/v3.html", agreed.getString("url"));
        assertFalse(privacy.isShowing());
    }

    @Test
    public void anUpdateOfferDownloadsTheNewVersionAndOffersItsInstall() {
        // data.code 2 makes the update dialog appear; its content text and download url come from
        // this answer.
        backend.server().answer("/apijson/get_version_v2", "{\"code\":0,\"msg\":\"成功\",\"data\":{\"code\":2,\"version\":\"1.1\","
                + "\"content\":\"新增疫苗到苗提醒\",\"url\":\"https://download.app.example/caihongyuer/caihongyuer-1.1.apk\"}}");
        AppStart.grantStartRequests();
        AppStart.startFromSplash();
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", ((TextView) update.findViewById(R.id.title)).getText().toString());
        assertEquals("新增疫苗到苗提醒", ((TextView) update.findViewById(R.id.content)).getText().toString());
        TextView download = update.findViewById(R.id.download_btn);
        assertEquals("立即升级", download.getText().toString());
        download.performClick();

        // Robolectric records a started service instead of running it, so the test takes the
        // recorded intent and runs UpdateService itself through create and startCommand.
        Intent started = shadowOf(AppStart.app()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        assertEquals("https://download.app.example/caihongyuer/caihongyuer-1.1.apk", started.getStringExtra("url"));
        Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
        DownloadManager downloads = (DownloadManager) AppStart.app().getSystemService(Context.DOWNLOAD_SERVICE);
        long id;
        // The first queued download must be the new version's URL; its id is kept for the
        // completion broadcast.
        try (Cursor queued = downloads.query(new DownloadManager.Query())) {
            queued.moveToFirst();
            id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
            assertEquals("https://download.app.example/caihongyuer/caihongyuer-1.1.apk", queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
        }
        // The completion broadcast names that id, and once it settles the dialog's button offers
        // the install.
        AppStart.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppStart.settle();
        assertEquals("点击去安装", download.getText().toString());
    }

    /** Types one character into each of the code dialog's four fields, as the keyboard does. */
    private static void typeCode(Dialog codeDialog, String code) {
        LinearLayout fields = codeDialog.findViewById(R.id.coupon_code_linear_layout);
        for (int i = 0; i < code.length(); i++) {
            ((EditText) fields.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        // Settling after the last character lets the dialog react to the full code, such as
        // sending checkCode, before the caller asserts.
        AppStart.settle();
    }

    private static void assertNextScreen(android.app.Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so repeated calls check successive
        // starts in order. It returns null when nothing was started, and the next line then throws
        // NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }
}
