/*
 * Covers the first-start life stage screen and the user information reached from the profile tab
 * avatar. firstStart answers that the user has no pregnancy information, logs in and starts from
 * the splash screen, which leads to UserProfileSettingsActivity. pickDate opens a row's date
 * picker, sets a day, confirms it and idles the main looper so the row's text is updated before
 * anyone reads it. profilePage confines view lookups to the profile page of the home pager.
 * Backend answers persist across tests until the @After reset, and the start and location requests
 * are granted before each test.
 */
package com.bririvia.caihongyuer.UI.User;

import static com.bririvia.caihongyuer.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The life stage asked on the first start, and the user information of the profile tab. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    /**
     * One backend serves the whole class; reset() clears the answers each test sets.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @Before
    public void allowWhatTheStartAsks() {
        // The splash start asks for these grants, and firstStart would not reach the settings
        // screen if it were held on them.
        AppStart.grantStartAndLocationRequests();
    }

    @After
    public void reset() {
        backend.server().reset();
    }

    /** A customer without pregnancy information starts the app and is asked for the life stage. */
    private static UserProfileSettingsActivity firstStart() {
        // The answer must be set before the app starts, because the start checks it to decide
        // whether to open the settings screen.
        backend.server().answer("/common/user/userDepthInfo/checkPregnancyInfo", "{\"code\":0,\"msg\":\"成功\",\"data\":{\"hasPregnancyInfo\":false}}");
        AppStart.logIn("30007", "user-token-30007");
        HomeActivity home = AppStart.startFromSplash();
        return AppStart.follow(home, UserProfileSettingsActivity.class);
    }

    /** Taps the row, then picks the day in the date picker it opens. */
    private static void pickDate(Activity activity, int rowId, int year, int month, int day) {
        activity.findViewById(rowId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so passing 4 shows as month 05 in the row's text.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's date callback, so the row's text is already set when the caller
        // asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The profile tab's page inside the home pager. */
    private static View profilePage(HomeActivity home) {
        View view = home.findViewById(R.id.app_settings);
        // Climbs from app_settings to the view whose parent is the ViewPager, so that lookups stay
        // within the profile page.
        while (!(view.getParent() instanceof ViewPager)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void aMotherSetsHerLifeStageWithHerBabysBirthdayAndGender() throws Exception {
        UserProfileSettingsActivity settings = firstStart();
        // Confirm stays unclickable until both dates and a gender are chosen; the later checks
        // show dates alone are not enough.
        assertFalse(settings.findViewById(R.id.confirm).isClickable());

        settings.findViewById(R.id.baby_tab).performClick();
        pickDate(settings, R.id.mums_birthday_layout, 1992, 4, 20);
        // Month 10 becomes 11 in the text, because of the zero-based month seen above.
        pickDate(settings, R.id.baby_birthday_layout, 2023, 10, 3);
        assertEquals("1992-05-20", text(settings, R.id.mums_birthday));
        assertEquals("2023-11-03", text(settings, R.id.baby_birthday));
        assertFalse(settings.findViewById(R.id.confirm).isClickable());
        settings.findViewById(R.id.female_checkbox).performClick();
        assertTrue(settings.findViewById(R.id.confirm).isClickable());

        settings.findViewById(R.id.confirm).performClick();
        AppStart.idleUntil(settings::isFinishing);
        JSONObject sent = new JSONObject(backend.server().lastRequest("/common/user/userDepthInfo/updatePregnancyInfo").body);
        // On the baby tab the sent type is 3, and the female checkbox is sent as babyGender 2.
        assertEquals(3, sent.getInt("type"));
        assertEquals("1992-05-20", sent.getString("userBirthday"));
        assertEquals("2023-11-03", sent.getString("babyBirthday"));
        assertEquals(2, sent.getInt("babyGender"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aRefusedLifeStageKeepsTheScreenAndShowsWhy() {
        UserProfileSettingsActivity settings = firstStart();
        // The refusal is set after firstStart but before confirm, so only the update request is
        // refused.
        backend.server().answer("/common/user/userDepthInfo/updatePregnancyInfo", "{\"code\":1,\"msg\":\"预产期不能早于今天\"}");
        settings.findViewById(R.id.pregnant_lady_tab).performClick();
        pickDate(settings, R.id.pregnant_lady_birthday_layout, 1995, 1, 8);
        pickDate(settings, R.id.pregnant_lady_baby_birthday_layout, 2020, 0, 1);

        settings.findViewById(R.id.confirm).performClick();
        AppStart.idleUntil(() -> "预产期不能早于今天".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("预产期不能早于今天", ShadowToast.getTextOfLatestToast());
        // After a refusal, confirm stays clickable and the screen stays open so the user can
        // correct the dates.
        assertTrue(settings.findViewById(R.id.confirm).isClickable());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void skippingIsRemembered() {
        UserProfileSettingsActivity settings = firstStart();
        settings.findViewById(R.id.skip).performClick();
        assertTrue(settings.isFinishing());
        // Skipping stores checkIfShouldShowBabyCouponLayout as true; the default of false makes a
        // missing value fail.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(AppStart.app()).getBoolean("checkIfShouldShowBabyCouponLayout", false));
    }

    @Test
    public void theProfileTabAvatarOpensTheUserInformation() {
        HomeActivity home = AppStart.startOnProfileTab("30008", "user-token-30008");
        // The avatar is tapped only once user_data has loaded with a heading field.
        AppStart.idleUntil(() -> AppStart.app().user_data != null && AppStart.app().user_data.has("heading"));
        profilePage(home).findViewById(R.id.user_profile_pic).performClick();
        UserInformationActivity information = AppStart.follow(home, UserInformationActivity.class);
        // The name appears both in the header and in the editable field, and the phone number in
        // its own field.
        assertEquals("小雨妈妈", text(information, R.id.profile_username));
        assertEquals("小雨妈妈", text(information, R.id.profile_username_edit));
        assertEquals("13800001234", text(information, R.id.profile_phone_edit));
        assertFalse(information.isFinishing());
    }
}
