/*
 * Robolectric tests that walk the period-tracking screens against an in-process backend. They
 * cover entering cycle settings, the month calendar grid, marking a day, the doctor, article and
 * share links, and a pushed alarm that opens the calendar. The class rule keeps one backend for
 * every test, so logIn runs before each test and reset after it. Answers must be queued with
 * answer() before the tap or start that sends their request, which is why openCalendar and the
 * month-change steps set the list answer first. The helpers build a month's history JSON, count
 * requests by path, search view trees for picker wheels, and map a day of the month to its grid
 * cell.
 */
package com.bririvia.caihongyuer.UI.Menstruation;

import static com.bririvia.caihongyuer.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.Social.ImagePostContentActivity;
import com.bririvia.caihongyuer.UI.UGC.CreateQuestionPostActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.bririvia.caihongyuer.standin.StandInServer;
import com.tencent.mm.opensdk.openapi.StandInWXAPI;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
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
public class MenstruationTest {
    /**
     * One backend serves the whole class through the class rule, so reset() after each test is
     * what keeps one test's answers and requests apart from the next.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    /**
     * The month-history endpoint. Tests queue its answer with month(...) and read the month query
     * parameter of its last request to see which month the calendar loaded.
     */
    private static final String LIST = "/common/user/userPeriodHistory/list";

    @Before
    public void logIn() {
        // Runs before every test, so each screen starts with a logged-in user, including the
        // screens built directly with Robolectric rather than reached from home.
        AppStart.logIn("u_20001", "tok_20001");
    }

    @After
    public void reset() {
        // Clears the shared server between tests, then turns the WeChat-installed flag off again.
        // calendarSettingsDoctorArticleAndShare turns it on, and a later test would otherwise
        // inherit it.
        backend.server().reset();
        StandInWXAPI.setWXAppInstalled(false);
    }

    /**
     * The history of one month in the shape of stubs/data's list: period on days 1-5, fertile days
     * 10-19 with ovulation on the 15th, safe days otherwise.
     */
    private static String month(Calendar month, int which) throws Exception {
        // Only the year-month prefix comes from the Calendar. The loop appends the day padded to
        // two digits, so day 7 becomes the prefix plus "07".
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-", Locale.CHINA);
        JSONArray days = new JSONArray();
        // One entry per day of the given month, so the answer holds 28 to 31 entries depending on
        // the month.
        for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            // Days 1 to 5 get status 1, day 15 gets 3, the other days from 10 to 19 get 2, and the
            // rest get 0. For example, day 3 gives 1, day 12 gives 2, day 15 gives 3 and day 7
            // gives 0, which are exactly the cells the calendar test checks.
            int status = d <= 5 ? 1 : d >= 10 && d <= 19 ? (d == 15 ? 3 : 2) : 0;
            JSONObject entry = new JSONObject().put("day", day.format(month.getTime()) + String.format(Locale.CHINA, "%02d", d)).put("status", status);
            // Only day 1 carries "start" and only day 5 carries "end", which bounds the single
            // period run of the month.
            if (d == 1) entry.put("start", true);
            if (d == 5) entry.put("end", true);
            days.put(entry);
        }
        // preEndDay and nextStartDay are the text "null", not a JSON null, and which is passed
        // through unchanged.
        return new JSONObject().put("code", 0).put("data", new JSONObject().put("which", which).put("days", days)
                .put("preEndDay", "null").put("nextStartDay", "null")).toString();
    }

    /**
     * Counts every recorded request whose path equals the given one exactly. A rise in this count
     * is how a test sees that the month list was fetched again.
     */
    private static int count(String path) {
        int n = 0;
        for (StandInServer.Request r : backend.server().requests()) {
            if (r.path.equals(path)) n++;
        }
        return n;
    }

    /**
     * Searches depth-first in pre-order: the root is added before its children, so matches come
     * out in layout order. The same list is filled by every recursive call and then returned.
     */
    private static List<View> find(View root, Class<?> type, List<View> into) {
        if (type.isInstance(root)) into.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, into);
            }
        }
        return into;
    }

    /** The option wheels of the latest picker dialog. */
    private static List<View> wheels() {
        // Searches the whole decor view of the latest dialog, so index 0 is the first NumberPicker
        // in layout order, such as the year wheel in the month picker.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class, new ArrayList<>());
    }

    /** Turns the wheels of the latest picker dialog to the given indices and confirms. */
    private static void pick(int... indices) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> wheels = wheels();
        // Sets only the first indices.length wheels. In these pickers the value indexes the
        // displayed values, so duration index 4 is sent as 5 days and cycle index 13 as 28 days.
        for (int i = 0; i < indices.length; i++) {
            ((NumberPicker) wheels.get(i)).setValue(indices[i]);
        }
        // Clicks every TextView in the dialog whose text is 完成. If none matches, nothing is
        // confirmed and no error is raised here; the failure only shows in later assertions.
        for (View v : find(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if ("完成".contentEquals(((TextView) v).getText())) v.performClick();
        }
    }

    private static View day(MenstruationCalenderActivity calendar, int dayOfMonth, Calendar month) {
        // Cloned so the caller's Calendar keeps its own day of month.
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        GridLayout grid = calendar.findViewById(R.id.calendar_grid_layout);
        // The grid is taken to start with one blank cell per weekday before the 1st, counting from
        // Sunday. DAY_OF_WEEK is 1 for Sunday, so in a month that starts on a Wednesday (4), day 3
        // is child 4 - 1 + 3 - 1 = 5.
        return grid.getChildAt(first.get(Calendar.DAY_OF_WEEK) - 1 + dayOfMonth - 1);
    }

    /** Splash, home, then the home tab's period shortcut, which asks whether periods are set up. */
    private static HomeActivity tapPeriodShortcut() {
        AppStart.grantStartRequests();
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.open_menstruation_cycle_page).performClick();
        return home;
    }

    private static MenstruationCalenderActivity openCalendar(boolean fromHome) throws Exception {
        // Queued before either start path, because the calendar asks for the current month while
        // it starts and would otherwise not see this answer.
        backend.server().answer(LIST, month(Calendar.getInstance(), 0));
        // With fromHome the test walks splash, home and the shortcut. Otherwise the activity is
        // built directly, with no intent extras.
        MenstruationCalenderActivity calendar = fromHome
                ? AppStart.reach(tapPeriodShortcut(), MenstruationCalenderActivity.class)
                : Robolectric.buildActivity(MenstruationCalenderActivity.class).setup().get();
        GridLayout grid = calendar.findViewById(R.id.calendar_grid_layout);
        // More than 27 children means at least a 28-day month's cells are in the grid. A non-empty
        // day count in the top view means the summary has loaded too, and both must hold before
        // any check.
        AppStart.idleUntil(() -> grid.getChildCount() > 27 && text(calendar.findViewById(R.id.top_calender_view), R.id.menstrual_dayNum).length() > 0);
        // Lets the remaining queued work run, so later reads see a stable screen.
        AppStart.settle();
        return calendar;
    }

    @Test
    public void enterPeriodDetailsThenOpenTheCalendar() throws Exception {
        // With isSet false the shortcut leads to the details screen. The fromHome calendar path
        // does not queue this answer and reaches the calendar.
        backend.server().answer("/common/user/userPeriodSetting/getByJzUserId", "{\"code\":0,\"data\":{\"isSet\":false}}");
        EnterMenstruationDetailsActivity details = AppStart.reach(tapPeriodShortcut(), EnterMenstruationDetailsActivity.class);
        View save = details.findViewById(R.id.save);
        // Save is dimmed to 0.3 alpha while fields are missing but still responds to taps. Each
        // tap toasts the first missing field, in the order date, period length, cycle length, and
        // the steps below fill them one at a time.
        assertEquals(0.3f, save.getAlpha(), 0.01f);
        save.performClick();
        assertEquals("请选择最近一次月经的第一天", ShadowToast.getTextOfLatestToast());

        Calendar last = Calendar.getInstance();
        // Ten days before today, so the chosen date is always in the past.
        last.add(Calendar.DAY_OF_MONTH, -10);
        details.findViewById(R.id.select_last_period_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate sets the dialog's picker and the positive button confirms it, as a user's
        // choice would.
        date.updateDate(last.get(Calendar.YEAR), last.get(Calendar.MONTH), last.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        // The screen shows the date with dots in the default locale. The save request sends it
        // with dashes, as checked further down.
        String dotted = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(last.getTime());
        assertEquals(dotted, text(details.getWindow().getDecorView(), R.id.select_last_period_date_str));
        save.performClick();
        assertEquals("请选择经期长度", ShadowToast.getTextOfLatestToast());

        details.findViewById(R.id.select_menstruation_cycle_duration).performClick();
        NumberPicker duration = (NumberPicker) wheels().get(0);
        // The duration wheel opens on 3 days and ends at 15 days. pick(4) then selects 5 days,
        // which is the periodDuration sent on save.
        assertEquals("3天", duration.getDisplayedValues()[duration.getValue()]);
        assertEquals("15天", duration.getDisplayedValues()[duration.getMaxValue()]);
        pick(4);
        save.performClick();
        assertEquals("请选择周期长度", ShadowToast.getTextOfLatestToast());

        details.findViewById(R.id.select_menstruation_cycle_monthly_interval).performClick();
        NumberPicker cycle = (NumberPicker) wheels().get(0);
        assertEquals("30天", cycle.getDisplayedValues()[cycle.getValue()]);
        // The cycle wheel runs from 15 to 60 days and opens on 30. Index 13 is 15 + 13 = 28 days,
        // which is sent as periodCircle.
        assertEquals("15天", cycle.getDisplayedValues()[cycle.getMinValue()]);
        assertEquals("60天", cycle.getDisplayedValues()[cycle.getMaxValue()]);
        pick(13);
        details.findViewById(R.id.menstruation_cycle_reminder).performClick();
        // The reminder dialog has two wheels. Index 1 on the first wheel gives 2 days ahead, and
        // index 1 on the second gives the afternoon; these are sent as warnDays 2 and warnFlag 2.
        pick(1, 1);
        assertEquals("提前2天 下午", text(details.getWindow().getDecorView(), R.id.menstruation_cycle_reminder_str));
        // With all four fields set, save becomes fully opaque.
        assertEquals(1f, save.getAlpha(), 0.01f);

        save.performClick();
        // A successful save opens the calendar and finishes the details screen, as the last
        // assertions check.
        MenstruationCalenderActivity calendar = AppStart.reach(details, MenstruationCalenderActivity.class);
        JSONObject sent = new JSONObject(backend.server().lastRequest("/common/user/userPeriodSetting/save").body);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(last.getTime()), sent.getString("latestFirstDate"));
        assertEquals(5, sent.getInt("periodDuration"));
        assertEquals(28, sent.getInt("periodCircle"));
        assertEquals(2, sent.getInt("warnDays"));
        assertEquals(2, sent.getInt("warnFlag"));
        assertTrue(details.isFinishing());
        assertNotNull(calendar);
    }

    @Test
    public void aRefusedSaveIsReportedAndCanBeSentAgain() throws Exception {
        // Code 1 with a msg is a refusal. The screen is expected to toast msg and stay open.
        backend.server().answer("/common/user/userPeriodSetting/save", "{\"code\":1,\"msg\":\"日期不能晚于今天\"}");
        // The data extra carries existing settings as JSON, which opens the screen for editing
        // them.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EnterMenstruationDetailsActivity.class)
                .putExtra("data", "{\"latestFirstDate\":\"2024-05-01\",\"periodDuration\":5,\"periodCircle\":28,\"warnDays\":1,\"warnFlag\":1}");
        EnterMenstruationDetailsActivity details = Robolectric.buildActivity(EnterMenstruationDetailsActivity.class, edit).setup().get();
        // When editing, the last-period date row is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.select_last_period_date).getVisibility());
        View save = details.findViewById(R.id.save);
        save.performClick();
        AppStart.idleUntil(() -> "日期不能晚于今天".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, save is clickable again and the screen is not finishing, so the same
        // settings can be sent again.
        assertTrue(save.isClickable());
        assertFalse(details.isFinishing());
    }

    @Test
    public void calendarMonthGridMarkAPastDayAndChangeMonth() throws Exception {
        MenstruationCalenderActivity calendar = openCalendar(true);
        Calendar today = Calendar.getInstance();
        View top = calendar.findViewById(R.id.top_calender_view);
        assertEquals("第12天", text(top, R.id.menstrual_dayNum));
        assertEquals("易孕期", text(top, R.id.menstrual_status));
        assertEquals("下次生理期：2024-05-29", text(top, R.id.menstrual_nextStartDay));
        assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月", text(calendar.getWindow().getDecorView(), R.id.selected_year_and_month));
        // The first load asks for the current month, formatted yyyy-MM.
        assertEquals(new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(today.getTime()), backend.server().lastRequest(LIST).queryParameter("month"));
        // period and fertile days are banded, safe days are not; the ovulation day has a star
        assertNotNull(day(calendar, 3, today).findViewById(R.id.calendar_background_view).getTag());
        assertNotNull(day(calendar, 12, today).findViewById(R.id.calendar_background_view).getTag());
        assertNull(day(calendar, 7, today).findViewById(R.id.calendar_background_view).getTag());
        assertEquals(View.VISIBLE, day(calendar, 15, today).findViewById(R.id.above_day_num_image_view).getVisibility());
        assertEquals("今", text(day(calendar, today.get(Calendar.DAY_OF_MONTH), today), R.id.below_day_num_text_view));
        // the first visit shows the intro picture over the dimmed screen
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.menstrual_intro_pic).getVisibility());
        calendar.findViewById(R.id.menstrual_intro_pic).performClick();
        // Tapping the intro picture also hides the dim view behind it.
        assertEquals(View.GONE, calendar.findViewById(R.id.dim_view).getVisibility());

        Calendar previous = Calendar.getInstance();
        previous.add(Calendar.MONTH, -1);
        // The previous month's answer must be queued before the picker is confirmed, since
        // confirming sends the request.
        backend.server().answer(LIST, month(previous, 0));
        calendar.findViewById(R.id.select_month_and_year).performClick();
        List<View> wheels = wheels();
        // The year wheel opens on the current year.
        assertEquals(today.get(Calendar.YEAR) + "年", ((NumberPicker) wheels.get(0)).getDisplayedValues()[((NumberPicker) wheels.get(0)).getValue()]);
        // The year wheel index is year - 1980, so the wheel starts at 1980. The month wheel index
        // is Calendar.MONTH, so a previous month of January picks index 0.
        pick(previous.get(Calendar.YEAR) - 1980, previous.get(Calendar.MONTH));
        String previousMonth = new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(previous.getTime());
        // Waits on two separate conditions: the request naming the previous month, then the header
        // showing it.
        AppStart.idleUntil(() -> previousMonth.equals(backend.server().lastRequest(LIST).queryParameter("month")));
        AppStart.idleUntil(() -> text(calendar.getWindow().getDecorView(), R.id.selected_year_and_month).equals(previous.get(Calendar.YEAR) + "年" + (previous.get(Calendar.MONTH) + 1) + "月"));
        // Away from the current month, the jump-to-today button is visible.
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.today_menstrual_day).getVisibility());

        // Day 3 is a period day in the month() answer, and its options offer ending the period.
        day(calendar, 3, previous).performClick();
        View options = calendar.findViewById(R.id.menstrual_options_layout);
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals("大姨妈走喽", text(options, R.id.menstrual_options_first_text));
        // The list count is recorded first, so the wait below ends only once the mark has caused
        // another fetch.
        int loads = count(LIST);
        options.findViewById(R.id.menstrual_options_first_switch).performClick();
        AppStart.idleUntil(() -> count(LIST) > loads);
        JSONObject change = new JSONObject(backend.server().lastRequest("/common/user/userPeriodHistory/change").body);
        // The change request names the tapped day as yyyy-MM-dd of the shown month, with
        // changeType 2 for this first option.
        assertEquals(previousMonth + "-03", change.getString("day"));
        assertEquals(2, change.getInt("changeType"));
        // The fetch after the mark stays on the month that was marked.
        assertEquals(previousMonth, backend.server().lastRequest(LIST).queryParameter("month"));

        // Queued before the jump, so the fetch for the current month gets a full month's answer.
        backend.server().answer(LIST, month(Calendar.getInstance(), 0));
        calendar.findViewById(R.id.today_menstrual_day).performClick();
        // Back on the current month, the jump button turns INVISIBLE rather than GONE.
        AppStart.idleUntil(() -> calendar.findViewById(R.id.today_menstrual_day).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, calendar.findViewById(R.id.today_menstrual_day).getVisibility());
    }

    @Test
    public void aRefusedMarkIsUndone() throws Exception {
        // Opened directly rather than from home, with the current month's answer already queued by
        // openCalendar.
        MenstruationCalenderActivity calendar = openCalendar(false);
        Calendar previous = Calendar.getInstance();
        previous.add(Calendar.MONTH, -1);
        backend.server().answer(LIST, month(previous, 0));
        calendar.findViewById(R.id.select_month_and_year).performClick();
        pick(previous.get(Calendar.YEAR) - 1980, previous.get(Calendar.MONTH));
        // Only the start of the header has to match the chosen year and month here.
        AppStart.idleUntil(() -> text(calendar.getWindow().getDecorView(), R.id.selected_year_and_month).startsWith(previous.get(Calendar.YEAR) + "年" + (previous.get(Calendar.MONTH) + 1) + "月"));
        // The refusal is queued after the month change, so only the mark is refused.
        backend.server().answer("/common/user/userPeriodHistory/change", "{\"code\":1,\"msg\":\"该日期不可修改\"}");

        day(calendar, 8, previous).performClick();
        View options = calendar.findViewById(R.id.menstrual_options_layout);
        assertEquals("大姨妈走喽", text(options, R.id.menstrual_options_first_text));
        TextView no = options.findViewById(R.id.menstrual_options_first_switch_no);
        options.findViewById(R.id.menstrual_options_first_switch).performClick();
        // Right after the tap, before the answer arrives, the no side of the switch is redrawn
        // with the white background.
        assertEquals(R.drawable.white_background_cornered_3, shadowOf(no.getBackground()).getCreatedFromResId());
        AppStart.idleUntil(() -> "该日期不可修改".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal toast the no side is pink again, so the flip shown on tap has been
        // undone.
        assertEquals(R.drawable.pink_background_cornered_3_dp, shadowOf(no.getBackground()).getCreatedFromResId());
    }

    @Test
    public void calendarSettingsDoctorArticleAndShare() throws Exception {
        MenstruationCalenderActivity calendar = openCalendar(false);
        View doctor = calendar.findViewById(R.id.contact_doctor_layout);
        // The doctor row becomes visible only after its data arrives, so the test waits for it
        // rather than checking at once.
        AppStart.idleUntil(() -> doctor.getVisibility() == View.VISIBLE);
        assertEquals("李医生", text(doctor, R.id.doctor_username));
        doctor.performClick();
        Intent ask = AppStart.started(calendar, CreateQuestionPostActivity.class);
        // The question screen is started with fromMensCalendar set to true.
        assertTrue(ask.getBooleanExtra("fromMensCalendar", false));

        View article = calendar.findViewById(R.id.menses_post_layout);
        assertEquals("经期腹痛怎么缓解", text(article, R.id.post_title));
        article.performClick();
        ImagePostContentActivity post = AppStart.reach(calendar, ImagePostContentActivity.class);
        AppStart.idleUntil(() -> text(post.getWindow().getDecorView(), R.id.post_title).length() > 0);
        // The article is fetched with a POST whose JSON body holds the post's cid, 801.
        assertEquals("POST", backend.server().lastRequest("/apijson/menses").method);
        assertEquals("801", new JSONObject(backend.server().lastRequest("/apijson/menses").body).getString("cid"));
        assertEquals("经期腹痛怎么缓解", text(post.getWindow().getDecorView(), R.id.post_title));
        assertEquals("2024-05-10", text(post.getWindow().getDecorView(), R.id.post_time));

        calendar.findViewById(R.id.menstrual_options_settings).performClick();
        // The settings link opens the details screen already filled with 5 days, 28 days, and 1
        // day ahead in the morning.
        EnterMenstruationDetailsActivity settings = AppStart.reach(calendar, EnterMenstruationDetailsActivity.class);
        assertEquals("5天", text(settings.getWindow().getDecorView(), R.id.select_menstruation_cycle_duration_str));
        assertEquals("28天", text(settings.getWindow().getDecorView(), R.id.select_menstruation_cycle_monthly_interval_str));
        assertEquals("提前1天 上午", text(settings.getWindow().getDecorView(), R.id.menstruation_cycle_reminder_str));

        // With WeChat marked installed, the share sheet goes on to start the WeChat entry screen.
        StandInWXAPI.setWXAppInstalled(true);
        calendar.findViewById(R.id.share).performClick();
        // The share sheet is shown over the dim view.
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.dim_view).getVisibility());
        calendar.findViewById(R.id.share_wechat_moments).performClick();
        AppStart.started(calendar, WXEntryActivity.class);
    }

    @Test
    public void thePeriodAlarmOpensTheCalendar() throws Exception {
        // the push socket opens on an activity start once the push device id is known
        AppStart.idleUntil(() -> AppStart.app().pushy_me_device_id != null);
        AppStart.grantStartRequests();
        HomeActivity home = AppStart.startFromSplash();
        // The alarm can only arrive over a connected push socket. awaitSocket returns false if
        // none connects within 10 seconds.
        assertTrue(backend.server().awaitSocket(10, TimeUnit.SECONDS));
        // A PeriodAlarm push with a title and body is expected to become a notification.
        backend.server().push("PeriodAlarm", "{\"title\":\"姨妈提醒\",\"body\":\"预计2天后来月经，记得做好准备\"}");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppStart.idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification alarm = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("姨妈提醒", shadowOf(alarm).getContentTitle().toString());
        // The notification's PendingIntent holds the intent it will start, which is read to find
        // the target activity.
        Intent open = shadowOf(alarm.contentIntent).getSavedIntent();
        assertEquals(MenstruationCalenderActivity.class.getName(), open.getComponent().getClassName());
        // Home is finished before the calendar is built from that intent.
        home.finish();
        MenstruationCalenderActivity opened = Robolectric.buildActivity(MenstruationCalenderActivity.class, open).setup().get();
        // A grid of at least 28 cells shows that the calendar started from the notification's
        // intent loaded its month.
        AppStart.idleUntil(() -> ((GridLayout) opened.findViewById(R.id.calendar_grid_layout)).getChildCount() > 27);
        assertFalse(opened.isFinishing());
    }
}
