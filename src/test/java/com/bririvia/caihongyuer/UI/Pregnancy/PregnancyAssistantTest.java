/*
 * Robolectric tests for the pregnancy assistant: first-time setup of birthday and due date,
 * browsing weeks, opening an article, asking a doctor, sharing, a refused week, a failed setup
 * request and a pushed check-up alarm. One class-rule backend is shared, so logIn runs before each
 * test and reset after it. Answers are queued before the tap that sends their request. pickDate
 * opens a date field, then sets and confirms it; weekTab maps a week to its tab past a leading
 * spacer; open builds the screen with no extras.
 */
package com.bririvia.caihongyuer.UI.Pregnancy;

import static com.bririvia.caihongyuer.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.Social.ImagePostContentActivity;
import com.bririvia.caihongyuer.UI.UGC.CreateQuestionPostActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.tencent.mm.opensdk.openapi.StandInWXAPI;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PregnancyAssistantTest {
    /**
     * Shared by every test through the class rule, so reset() after each test keeps their answers
     * and requests apart.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    /**
     * The per-week endpoint. Its week query tells which tab was loaded.
     */
    private static final String WEEK = "/common/user/pregnancyData/getPregnancyDataByWeek";

    @Before
    public void logIn() {
        AppStart.logIn("u_20001", "tok_20001");
    }

    @After
    public void reset() {
        backend.server().reset();
        StandInWXAPI.setWXAppInstalled(false);
    }

    /**
     * month is 0-based as DatePickerDialog expects, so month 2 is sent as 03 and month 5 as 06 in
     * the update request checked below.
     */
    private static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the screen take the confirmed date before the next tap or check.
        AppStart.settle();
    }

    /** The week tab for the given week: the tabs row holds a spacer, weeks 0 to 40, a spacer. */
    private static TextView weekTab(PregnancyAssistantActivity activity, int week) {
        // The child index is week + 1 because of the leading spacer: week 0 is child 1 and week 40
        // is child 41.
        return (TextView) ((ViewGroup) activity.findViewById(R.id.pregnancy_week_num_tabs)).getChildAt(week + 1);
    }

    /** The screen as the home tab's pregnancy shortcut opens it, with no extras. */
    private static PregnancyAssistantActivity open() {
        PregnancyAssistantActivity assistant = Robolectric.buildActivity(PregnancyAssistantActivity.class).setup().get();
        AppStart.settle();
        return assistant;
    }

    @Test
    public void setDatesThenBrowseWeeksArticlesAndAskAnExpert() throws Exception {
        AppStart.grantStartRequests();
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.app_pregnancy_assistant).performClick();
        PregnancyAssistantActivity assistant = AppStart.reach(home, PregnancyAssistantActivity.class);
        View dialog = assistant.findViewById(R.id.pregnancy_update_baby_info_layout);
        // The setup layout appears after the screen has started, so the test waits for it rather
        // than checking at once.
        AppStart.idleUntil(() -> dialog.getVisibility() == View.VISIBLE);
        assertEquals("请设置您的孕产期信息", text(assistant, R.id.pregnancy_update_baby_info_input_text_title));
        View confirm = assistant.findViewById(R.id.confirm);
        // Confirm stays dimmed at 0.3 until both dates are set, but it still responds to taps. It
        // toasts the missing birthday first, then the missing due date.
        assertEquals(0.3f, confirm.getAlpha(), 0.01f);
        confirm.performClick();
        assertEquals("请选择您的生日", ShadowToast.getTextOfLatestToast());
        pickDate(assistant.findViewById(R.id.pregnancy_mom_birth_day_layout), 1994, 2, 8);
        confirm.performClick();
        assertEquals("请选择您的预产期", ShadowToast.getTextOfLatestToast());
        pickDate(assistant.findViewById(R.id.pregnancy_due_date_layout), 2027, 5, 20);
        assertEquals(1f, confirm.getAlpha(), 0.01f);

        confirm.performClick();
        // A filled baby-info line means the setup was saved and the week's data shown.
        AppStart.idleUntil(() -> text(assistant, R.id.pregnancy_baby_info).length() > 0);
        JSONObject sent = new JSONObject(backend.server().lastRequest("/common/user/userDepthInfo/updatePregnancyInfo").body);
        // The update request sends type 2 and both dates with dashes.
        assertEquals(2, sent.getInt("type"));
        assertEquals("1994-03-08", sent.getString("userBirthday"));
        assertEquals("2027-06-20", sent.getString("dueDate"));
        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals("距出生还有196天", text(assistant, R.id.pregnancy_days_remaining));
        assertEquals("身高：6.1 cm", text(assistant, R.id.pregnancy_baby_height));
        assertEquals("1.7-2.3 cm", text(assistant, R.id.pregnancy_bpd));
        // The tab of the current week, 12 here, is coloured light pink.
        assertEquals(AppController.colorLightPinkOther.intValue(), weekTab(assistant, 12).getCurrentTextColor());

        // Queued before the tab tap, since tapping sends the week request.
        backend.server().answer(WEEK, "{\"code\":0,\"data\":{\"week\":13,\"babyPic\":\"https://img.health-app.example/pregnancy/week13.png\","
                + "\"height\":7.4,\"weight\":23,\"babyIntro\":\"宝宝的声带开始发育。\",\"daysBeforeBirth\":189}}");
        weekTab(assistant, 13).performClick();
        AppStart.idleUntil(() -> text(assistant, R.id.pregnancy_days_remaining).equals("距出生还有189天"));
        assertEquals("13", backend.server().lastRequest(WEEK).queryParameter("week"));
        assertEquals(AppController.colorLightPinkOther.intValue(), weekTab(assistant, 13).getCurrentTextColor());
        // Selecting week 13 moves the light pink to its tab and returns week 12 to the accent
        // colour.
        assertEquals(AppController.colorAccent.intValue(), weekTab(assistant, 12).getCurrentTextColor());

        View article = assistant.findViewById(R.id.pregnancy_content_2);
        assertEquals("孕早期饮食需要注意什么", ((TextView) article.findViewById(R.id.post_title)).getText().toString());
        article.performClick();
        Intent read = AppStart.started(assistant, ImagePostContentActivity.class);
        // The article screen gets the post's cid as a string extra.
        assertEquals("501", read.getStringExtra("cid"));

        View doctor = assistant.findViewById(R.id.doctor_view);
        assertEquals(View.VISIBLE, doctor.getVisibility());
        doctor.performClick();
        // The doctor row opens the question screen with the same fromMensCalendar extra the period
        // calendar uses.
        assertTrue(AppStart.started(assistant, CreateQuestionPostActivity.class).getBooleanExtra("fromMensCalendar", false));

        StandInWXAPI.setWXAppInstalled(true);
        assistant.findViewById(R.id.share).performClick();
        assistant.findViewById(R.id.share_wechat_chat).performClick();
        AppStart.started(assistant, WXEntryActivity.class);
    }

    @Test
    public void aStoredSettingOpensTheWeekAndARefusedWeekIsReported() {
        // With this preference set to true, the screen opens without the setup layout, as the next
        // checks show.
        AppStart.app().appDataStore.putBooleanInSharedPreferenceSync("show_pregnancy_update_baby_info_layout", true);
        PregnancyAssistantActivity assistant = open();
        AppStart.idleUntil(() -> text(assistant, R.id.pregnancy_baby_info).length() > 0);
        assertEquals(View.GONE, assistant.findViewById(R.id.pregnancy_update_baby_info_layout).getVisibility());
        // The first week request here carries no query at all.
        assertTrue(backend.server().lastRequest(WEEK).query == null);

        // A refusal for the last tab, week 40.
        backend.server().answer(WEEK, "{\"code\":1,\"msg\":\"孕周超出范围\"}");
        weekTab(assistant, 40).performClick();
        AppStart.idleUntil(() -> "孕周超出范围".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the days-remaining text keeps its earlier value.
        assertEquals("距出生还有196天", text(assistant, R.id.pregnancy_days_remaining));
    }

    @Test
    public void aFailedSetupRequestLeavesTheScreen() {
        // A 500 status with a body that is not JSON, for the setup lookup, makes the screen finish
        // itself.
        backend.server().answer("/common/user/userDepthInfo/getTypePregnantInfo", 500, "not json");
        PregnancyAssistantActivity assistant = open();
        AppStart.idleUntil(assistant::isFinishing);
        assertTrue(assistant.isFinishing());
    }

    @Test
    public void theCheckUpAlarmOpensTheAssistant() throws Exception {
        // The push socket opens only after the push device id is known, so the test waits for the
        // id before starting.
        AppStart.idleUntil(() -> AppStart.app().pushy_me_device_id != null);
        // Set so the assistant opened from the notification skips the setup layout.
        AppStart.app().appDataStore.putBooleanInSharedPreferenceSync("show_pregnancy_update_baby_info_layout", true);
        AppStart.grantStartRequests();
        HomeActivity home = AppStart.startFromSplash();
        assertTrue(backend.server().awaitSocket(10, TimeUnit.SECONDS));
        // A PregnancyCheckAlarm push is expected to become a notification that opens the
        // assistant.
        backend.server().push("PregnancyCheckAlarm", "{\"title\":\"产检提醒\",\"body\":\"明天上午有第12周NT检查\"}");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppStart.idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification alarm = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("产检提醒", shadowOf(alarm).getContentTitle().toString());
        Intent open = shadowOf(alarm.contentIntent).getSavedIntent();
        assertEquals(PregnancyAssistantActivity.class.getName(), open.getComponent().getClassName());
        // Home is finished before the assistant is built from the notification's intent.
        home.finish();
        PregnancyAssistantActivity opened = Robolectric.buildActivity(PregnancyAssistantActivity.class, open).setup().get();
        AppStart.idleUntil(() -> text(opened, R.id.pregnancy_baby_info).length() > 0);
        assertFalse(opened.isFinishing());
    }
}
