package com.bririvia.caihongyuer.UI.Main;

import static com.bririvia.caihongyuer.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.bririvia.caihongyuer.standin.StandInServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.openapi.StandInWXAPI;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.core.DisplayUtils;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screens of this package: binding a phone number after login and changing it later,
 * the settings with the version and logging out, and the QR scan of the profile tab.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Shared for the class. Each test's canned answers and request log are cleared in reset().
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    /** The customer has allowed what the app asks for; the phone has a back camera. */
    @Before
    public void aPhoneWithABackCameraTheCustomerAllowed() {
        AppStart.grantStartRequests();
        shadowOf(AppStart.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera id 0 is the only camera. Its 90° mounting affects how the scanner turns frames,
        // which showToCamera reads back.
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void reset() {
        // The WeChat installed flag, the camera list and the server answers are all static, so
        // each test starts from none of them.
        StandInWXAPI.setWXAppInstalled(false);
        ShadowCamera.clearCameraInfo();
        backend.server().reset();
    }

    /**
     * bindMobile false sends the login to the binding screen. The user token it carries must
     * appear in the bind request's header.
     */
    private static final String NOT_BOUND = "{\"code\":0,\"msg\":\"success\",\"data\":{\"imuid\":\"30002\","
            + "\"token\":\"user-token-30002\",\"expireTime\":4102444800000,\"bindMobile\":false}}";

    /**
     * The store the asserts read back: token, uid, mobile and the binding flag.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppStart.app());
    }

    /** A guest logs in with WeChat to an account that has no phone number yet. */
    private static BindPhoneNumberActivity logInWithoutPhone() {
        // Answers the OAuth call with the unbound account.
        backend.server().answer("/common/oauth/", NOT_BOUND);
        // With WeChat reported as installed, the login button goes on to the WeChat entry
        // activity.
        StandInWXAPI.setWXAppInstalled(true);
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.home_profile_tab).performClick();
        WXEntryActivity login = AppStart.follow(home, WXEntryActivity.class);
        login.findViewById(R.id.login_wechat_button).performClick();
        // The second WXEntryActivity stands for WeChat's callback, which completes the login and
        // opens the binding screen.
        WXEntryActivity callback = AppStart.follow(login, WXEntryActivity.class);
        return AppStart.follow(callback, BindPhoneNumberActivity.class);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void aNewWeChatAccountBindsItsPhoneWithAnSmsCodeAndReachesTheFullHome() throws Exception {
        BindPhoneNumberActivity bind = logInWithoutPhone();
        // Until binding succeeds, the stored token is still the guest token, and the user token
        // appears only in the bind request's header.
        assertEquals("guest-token-20001", prefs().getString("token", null));
        assertFalse(prefs().getBoolean("has_bind_mobile_phone", false));

        type(bind, R.id.number_edit_text, "13912345678");
        bind.findViewById(R.id.validate_code_counter_text).performClick();
        // The countdown text shows that the code request went out. While it runs, the counter
        // can't be clicked again.
        AppStart.idleUntil(() -> text(bind, R.id.validate_code_counter_text).endsWith("s后重新获取"));
        assertEquals("13912345678", new JSONObject(backend.server().lastRequest("/common/user/bind/sendValidateCode").body).getString("mobile"));
        assertFalse(bind.findViewById(R.id.validate_code_counter_text).isClickable());

        type(bind, R.id.code_edit_text, "246810");
        bind.findViewById(R.id.bind).performClick();
        HomeActivity home = AppStart.follow(bind, HomeActivity.class);

        StandInServer.Request sent = backend.server().lastRequest("/common/user/bind/mobile");
        assertEquals("user-token-30002", sent.headers.get("token"));
        JSONObject body = new JSONObject(sent.body);
        assertEquals("13912345678", body.getString("mobile"));
        assertEquals("246810", body.getString("validateCode"));
        // The first attempt never asks to take the number over.
        assertFalse(body.has("forceBind"));
        assertTrue(prefs().getBoolean("has_bind_mobile_phone", false));
        assertEquals("user-token-30002", prefs().getString("token", null));
        assertEquals("13912345678", prefs().getString("mobile", null));
        // A bound user's home has five pages. The guest home after logout has two.
        assertEquals(5, ((ViewPager) home.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    @Test
    public void homeAsksForTheBindingWhenTheFlagIsMissing() {
        AppStart.logIn("30003", "user-token-30003");
        // A missing flag counts as unbound: home opens the binding screen and finishes itself.
        prefs().edit().remove("has_bind_mobile_phone").commit();
        HomeActivity home = AppStart.startFromSplash();
        AppStart.follow(home, BindPhoneNumberActivity.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void aWrongNumberOrCodeIsRefusedBeforeAnyRequest() {
        BindPhoneNumberActivity bind = logInWithoutPhone();
        // Clears the log of the login's requests, so the empty-log check at the end covers only
        // the invalid input.
        backend.server().reset();

        // A number starting with 12 is refused, and so is a code of four digits, each with a toast
        // before any request.
        type(bind, R.id.number_edit_text, "12912345678");
        bind.findViewById(R.id.validate_code_counter_text).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        type(bind, R.id.number_edit_text, "13912345678");
        type(bind, R.id.code_edit_text, "2468");
        bind.findViewById(R.id.bind).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        // Runs pending tasks, so a request queued late would still appear in the log.
        AppStart.settle();
        assertTrue(backend.server().requests().isEmpty());
    }

    @Test
    public void aNumberOfAnotherAccountIsTakenOverOnlyAfterConfirming() throws Exception {
        BindPhoneNumberActivity bind = logInWithoutPhone();
        // A refusal with this subCode makes the screen ask before taking the number from the other
        // account.
        backend.server().answer("/common/user/bind/mobile", "{\"code\":1,\"subCode\":50006,\"msg\":\"该手机号已绑定其他账号\"}");
        type(bind, R.id.number_edit_text, "13912345678");
        type(bind, R.id.code_edit_text, "246810");
        bind.findViewById(R.id.bind).performClick();
        AppStart.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(new JSONObject(backend.server().lastRequest("/common/user/bind/mobile").body).has("forceBind"));

        // The retry succeeds, so confirming leads home. The retried body must carry forceBind
        // true.
        backend.server().answer("/common/user/bind/mobile", "{\"code\":0,\"msg\":\"绑定成功\"}");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.follow(bind, HomeActivity.class);
        assertTrue(new JSONObject(backend.server().lastRequest("/common/user/bind/mobile").body).getBoolean("forceBind"));
    }

    @Test
    public void backingOutOfTheBindingFallsBackToTheGuest() {
        BindPhoneNumberActivity bind = logInWithoutPhone();
        // Leaving the binding screen finishes it and reverts to the guest token, not logged in.
        bind.onBackPressed();
        AppStart.idleUntil(bind::isFinishing);
        assertTrue(bind.isFinishing());
        assertEquals("guest-token-20001", AppController.token);
        assertFalse(AppController.userHasLogin);
    }

    @Test
    public void theNumberIsChangedFromTheSettingsWithAnSmsCode() throws Exception {
        HomeActivity home = AppStart.startOnProfileTab("30004", "user-token-30004");
        home.findViewById(R.id.app_settings).performClick();
        AppSettingsActivity settings = AppStart.follow(home, AppSettingsActivity.class);
        settings.findViewById(R.id.app_user_phone_num_layout).performClick();
        ModifyUserPhoneNumberActivity modify = AppStart.follow(settings, ModifyUserPhoneNumberActivity.class);

        type(modify, R.id.number_edit_text, "13700001111");
        modify.findViewById(R.id.validate_code_counter_text).performClick();
        AppStart.idleUntil(() -> text(modify, R.id.validate_code_counter_text).endsWith("s后重新获取"));
        type(modify, R.id.code_edit_text, "135790");
        modify.findViewById(R.id.bind).performClick();
        // The change screen finishes only after the bind call succeeds, so the request and the
        // saved number are ready.
        AppStart.idleUntil(modify::isFinishing);

        JSONObject body = new JSONObject(backend.server().lastRequest("/common/user/bind/mobile").body);
        assertEquals("13700001111", body.getString("mobile"));
        assertEquals("135790", body.getString("validateCode"));
        // Another account's number is taken over only after the user confirms.
        assertFalse(body.optBoolean("forceBind"));
        assertEquals("13700001111", prefs().getString("mobile", null));
        // Re-runs the settings screen's onResume, which must show the newly saved number.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
        assertEquals("13700001111", text(settings, R.id.app_user_phone_num));
    }

    @Test
    public void settingsShowTheVersionAndLoggingOutBringsBackTheGuestHome() {
        // Saved before starting so that settings show a number.
        AppStart.app().saveMobile("13800001234");
        HomeActivity home = AppStart.startOnProfileTab("30005", "user-token-30005");
        home.findViewById(R.id.app_settings).performClick();
        AppSettingsActivity settings = AppStart.follow(home, AppSettingsActivity.class);
        assertEquals("v1.0", ((TextView) settings.findViewById(R.id.app_version_num)).getText().toString());
        assertEquals("13800001234", ((TextView) settings.findViewById(R.id.app_user_phone_num)).getText().toString());

        settings.findViewById(R.id.log_out).performClick();
        HomeActivity guestHome = AppStart.follow(settings, HomeActivity.class);
        assertTrue(settings.isFinishing());

        // Logout restores the guest identity 20001, clears the mobile and rebuilds home with the
        // two guest pages.
        assertEquals("guest-token-20001", prefs().getString("token", null));
        assertEquals("20001", prefs().getString("uid", null));
        assertNull(prefs().getString("mobile", null));
        assertFalse(AppController.userHasLogin);
        assertEquals(2, ((ViewPager) guestHome.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    @Test
    public void aFailedGuestLoginAfterLoggingOutStillLeavesTheAccount() {
        // The guest login after logout fails with HTTP 500. The account is still cleared, with no
        // token stored, and home sends the user to the WeChat login.
        backend.server().answer("/common/oauth/visitor", 500, "{\"code\":500,\"msg\":\"服务繁忙\"}");
        HomeActivity home = AppStart.startOnProfileTab("30006", "user-token-30006");
        home.findViewById(R.id.app_settings).performClick();
        AppSettingsActivity settings = AppStart.follow(home, AppSettingsActivity.class);

        settings.findViewById(R.id.log_out).performClick();
        HomeActivity next = AppStart.follow(settings, HomeActivity.class);
        assertNull(AppController.token);
        assertNull(prefs().getString("token", null));
        AppStart.follow(next, WXEntryActivity.class);
    }

    private static ScanQrCodeActivity openScanner() {
        AppStart.app().saveMobile("13800001234");
        HomeActivity home = AppStart.startOnProfileTab("30011", "user-token-30011");
        View view = home.findViewById(R.id.app_settings);
        // Climbs from the settings entry to its page inside the ViewPager, so the scan button is
        // looked up within that same page.
        while (!(view.getParent() instanceof ViewPager)) {
            view = (View) view.getParent();
        }
        view.findViewById(R.id.scan_qr_code).performClick();
        return AppStart.follow(home, ScanQrCodeActivity.class);
    }

    /** One turn of the picture as the scanner turns a camera frame for a portrait screen. */
    private static byte[] turn(byte[] data, int width, int height) {
        byte[] turned = new byte[data.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[x * height + height - y - 1] = data[x + y * width];
            }
        }
        return turned;
    }

    /** Holds the code in front of the camera: its next preview frame (NV21) shows the code in the viewfinder. */
    private static void showToCamera(Activity activity, String text) throws Exception {
        ZXingScannerView scanner = activity.findViewById(R.id.scannerView);
        // The scanner keeps its camera in a private field, read here by reflection.
        Field wrapperField = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        wrapperField.setAccessible(true);
        Camera[] camera = new Camera[1];
        // Polls until the scanner has opened a camera that is still unreleased. The check is
        // repeated because the wrapper is absent until then.
        AppStart.idleUntil(() -> {
            try {
                CameraWrapper wrapper = (CameraWrapper) wrapperField.get(scanner);
                camera[0] = wrapper == null ? null : wrapper.mCamera;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return camera[0] != null && !shadowOf(camera[0]).isReleased();
        });
        // The screen's surface for the preview appears; the preview shows what the camera sees.
        for (int i = 0; i < scanner.getChildCount(); i++) {
            if (scanner.getChildAt(i) instanceof CameraPreview) {
                CameraPreview preview = (CameraPreview) scanner.getChildAt(i);
                SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
                preview.surfaceCreated(holder);
                preview.showCameraPreview();
            }
        }
        Camera.Size size = camera[0].getParameters().getPreviewSize();
        // Only portrait uses the scanner's rotation count. A count of 2 is treated as 0 here, so
        // only 1 or 3 swap the sides. For example, a 640 × 480 preview with one turn is seen as
        // 480 × 640.
        int turns = DisplayUtils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT ? scanner.getRotationCount() : 0;
        turns = turns == 1 || turns == 3 ? turns : 0;
        int width = turns == 0 ? size.width : size.height;
        int height = turns == 0 ? size.height : size.width;

        // The viewfinder in the coordinates of the turned frame. The code is drawn there so the
        // scanner finds it inside its frame.
        Rect finder = scanner.getFramingRectInPreview(width, height);
        // The code's side is 90% of the finder's shorter side, for example 270 for a 400 × 300
        // finder.
        int side = Math.min(finder.width(), finder.height()) * 9 / 10;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 needs width × height luminance bytes plus half as many chroma bytes, for example
        // 480 × 640 × 3 / 2 = 460800.
        byte[] seen = new byte[width * height * 3 / 2];
        // A white page with dark modules set to 0, centred in the viewfinder by the offsets below.
        Arrays.fill(seen, (byte) 0xff);
        int left = finder.left + (finder.width() - code.getWidth()) / 2;
        int top = finder.top + (finder.height() - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    seen[(top + y) * width + left + x] = 0;
                }
            }
        }
        byte[] frame = seen;
        // Applies (4 − turns) % 4 clockwise turns, so the scanner's own turns restore the upright
        // picture. One scanner turn means three turns here, and none means none. The sides swap
        // each time, ending at the camera's preview size.
        for (int i = 0; i < (4 - turns) % 4; i++) {
            frame = turn(frame, width, height);
            int swap = width;
            width = height;
            height = swap;
        }
        // Neutral chroma after the luminance plane of the camera's size, so the frame is plain
        // grey-scale.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        shadowOf(camera[0]).invokePreviewCallback(frame);
        // Lets the decoded result be handled before the test looks for a toast or a started
        // screen.
        AppStart.settle();
    }

    @Test
    public void aScannedInAppLinkOpensItsPageWithTheChannelAndMobile() throws Exception {
        ScanQrCodeActivity scanner = openScanner();
        showToCamera(scanner, "https://app.healthapp.example/app-web/vaccine-check?clinic=12");
        // The opened page loads the link with channel=1 and the saved mobile appended to its
        // query, on a different host from the scanned one.
        WebViewActivity page = AppStart.follow(scanner, WebViewActivity.class);
        assertEquals("https://testapp.healthapp.example/app-web/vaccine-check?clinic=12&channel=1&mobile=13800001234",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.top_part).getVisibility());
    }

    @Test
    public void aForeignCodeIsRefusedAndTheScannerTriesAgain() throws Exception {
        ScanQrCodeActivity scanner = openScanner();
        showToCamera(scanner, "https://shop.other.example/item/5");
        // A foreign code only toasts, starts nothing and leaves the scanner open for a second
        // frame.
        assertEquals("暂不支持此二维码，请扫码重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scanner).getNextStartedActivity());

        showToCamera(scanner, "https://healthapp.example/app-web/queue");
        WebViewActivity page = AppStart.follow(scanner, WebViewActivity.class);
        // A link with no query gains the parameters after a "?".
        assertEquals("https://healthapp.example/app-web/queue?channel=1&mobile=13800001234",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
