/*
 * Shows a month calendar of menstrual phases loaded from a server, lets the user mark period start
 * or end on days up to today, and fills side cards with a doctor contact, a daily post and today's
 * summary, plus a share sheet. initialiseCalendar requests one month, and its success callback
 * hands the JSON to drawCalendar. drawCalendar rebuilds the grid of Day cells, stores them in
 * daySparseArray and each day's JSON in daysOfTheMonth, then paints runs of equal status through
 * markDayColors and the pink and yellow range helpers. Tapping a cell focuses it, and onDayFocused
 * reads fields set by the last draw (which, todayDate, preEndDay, nextStartDay) to show either an
 * estimate text or a yes/no switch. A change posted from that switch, or a RESULT_OK from another
 * screen, goes through refreshCalendar, which redraws the viewed month and today's summary.
 */
package com.bririvia.caihongyuer.UI.Menstruation;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Social.ImagePostContentActivity;
import com.bririvia.caihongyuer.UI.Social.VideoPostContentActivity;
import com.bririvia.caihongyuer.UI.UGC.CreateQuestionPostActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenstruationCalenderActivity extends AppCompatActivity {

    private View dim_view, top_calender_view;
    private GridLayout calendar_grid_layout;
    private LinearLayout calendar_week_days_view;

    private BottomSheetBehavior postShareBottomSheet;
    private int colorGreen_calendar;
    private int colorYellow_calendar;

    private AppController appController;
    /**
     * Day cells of the drawn month, keyed by day of month from 1. Each drawCalendar clears and
     * refills it, so a key beyond the month's length returns null.
     */
    private  SparseArray<Day> daySparseArray = new SparseArray<>();
    /**
     * Server JSON for each day, keyed 1..n in the order of the response's "days" array. The two
     * five-day checks in Day read neighbouring keys and use size() as the month length.
     */
    private SparseArray<JSONObject> daysOfTheMonth = new SparseArray<>();

    /**
     * The one cell that currently shows the focus circle; markAsFocusedDate unfocuses it before
     * focusing another.
     */
    private Day lastSelectedDay;
    private TextView selected_year_and_month;

    /**
     * Set once in onCreate from the device clock; month is the 0-based Calendar.MONTH.
     * drawCalendar compares the viewed month against these to decide whether to show the today
     * label.
     */
    private int thisMonth,thisYear;
    /**
     * Day number that keeps focus across redraws and month switches. For example, with day 31
     * focused, switching to a 30-day month finds no cell 31, so no day is focused.
     */
    private int focusedDayOfMonth;
    /**
     * Filled with optString from the month response. The five-day checks treat null or the text
     * "null" as having no neighbouring period.
     */
    private String nextStartDay,nextEndDay,preStartDay,preEndDay;

    /**
     * First day of the last drawn month, set after drawCalendar moves its Calendar to day 1;
     * refreshCalendar redraws from it.
     */
    private Date currentViewedDate;
    private View today_menstrual_day,menstrual_options_layout;

    private TextView system_estimates_day_in_safe_period;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menstruation_calender);
        // All setup runs in one try block; any exception is logged and the screen is left through
        // onBackPressed.
        try {
            colorYellow_calendar = ContextCompat.getColor(this,R.color.colorYellow_calendar);
            colorGreen_calendar = ContextCompat.getColor(this,R.color.colorGreen_calendar);

            findViewById(R.id.back).setOnClickListener(v->onBackPressed());
            dim_view = findViewById(R.id.dim_view);
            today_menstrual_day = findViewById(R.id.today_menstrual_day);
            appController = (AppController) getApplication();
            calendar_grid_layout = (GridLayout) findViewById(R.id.calendar_grid_layout);
            selected_year_and_month = (TextView) findViewById(R.id.selected_year_and_month);
            calendar_week_days_view =  (LinearLayout) findViewById(R.id.calendar_week_days_view);
            top_calender_view = findViewById(R.id.top_calender_view);

            menstrual_options_layout = findViewById(R.id.menstrual_options_layout);
            system_estimates_day_in_safe_period = (TextView) findViewById(R.id.system_estimates_day_in_safe_period);


            getWindow().setStatusBarColor(Color.parseColor("#FFB8B8"));
            findViewById(R.id.share).setOnClickListener(v->{openPostShareBottomSheet();});

            View menstrual_options_settings_parent =  findViewById(R.id.menstrual_options_layout);
            View menstruation_options_settings = menstrual_options_settings_parent.findViewById(R.id.menstrual_options_settings);
            // Drawable alpha runs from 0 to 255, so 100 draws the settings button background at
            // about 39% opacity.
            menstruation_options_settings.getBackground().setAlpha(100);
            // Fetches the user's period settings first. When the server reports isSet, the
            // settings JSON is passed as the "data" string and the editor opens for result with
            // request code 0, so a RESULT_OK redraws the calendar. Otherwise the editor opens
            // empty without waiting for a result.
            menstruation_options_settings.setOnClickListener(v->{
                try {
                    appController.getTokenUserAction("https://test-api.periodcare.example/common/user/userPeriodSetting/getByJzUserId",new JSONObject(), status -> {
                    menstruation_options_settings.setClickable(true);
                    if(status.data.optJSONObject("data").getBoolean("isSet")){
                        JSONObject menstruationData = status.data.getJSONObject("data").getJSONObject("userPeriodSettingDataResult");
                        Bundle bundle = new Bundle();
                        bundle.putString("data",menstruationData.toString());
                        appController.openActivityForResult(MenstruationCalenderActivity.this,EnterMenstruationDetailsActivity.class,
                                0,bundle);
                    }else
                        appController.openActivity(MenstruationCalenderActivity.this, EnterMenstruationDetailsActivity.class);
                },error->{appController.onUniversalError(error,null);
                menstruation_options_settings.setClickable(true);
                });
                    // Blocks repeated taps once the request has been issued; both the success and
                    // the error callbacks above make the view clickable again.
                    menstruation_options_settings.setClickable(false);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            View menstrual_options_first_parent = menstrual_options_settings_parent.findViewById(R.id.menstrual_options_first);
            // Same translucent background as the settings button, applied to the first options
            // card.
            menstrual_options_first_parent.getBackground().setAlpha(100);


            // The doctor card, the daily post card and today's summary each issue their own
            // request and fill their own views, so their order here does not matter for the
            // calendar.
            addDoctorInfo();

            addMensesPostInfo();
            updateTodayInfo();

            findViewById(R.id.select_month_and_year).setOnClickListener(v->{
                try {
                    List<String> currentYear = new ArrayList<>();
                    final List<String> currentMonth = new ArrayList<>();


                    // The picker offers years 1980 through 2099 (the loop stops before 2100), 120
                    // entries, each with the year suffix; months are 1 to 12 with the month
                    // suffix.
                    for (int i = 1980; i < 2100; i++) {
                        currentYear.add(i + "年");
                    }
                    for (int i = 1; i <= 12; i++) {
                        currentMonth.add(i + "月");
                    }
                    OptionsPickerView yearMonth = new OptionsPickerBuilder(MenstruationCalenderActivity.this, (options1, option2, options3, v1) -> {
                        try {
                            // Selected indexes are mapped back to the label lists and the suffix
                            // is stripped before parsing. The month is reduced by one for
                            // Calendar's 0-based months: option 2 is "3月", giving 3 and then 2,
                            // which is March.
                            int year = Integer.parseInt(currentYear.get(options1).replace("年",""));
                            int month = Integer.parseInt(currentMonth.get(option2).replace("月",""))-1;
                            // Always opens the chosen month at day 1; drawCalendar then refocuses
                            // focusedDayOfMonth if that month has such a day.
                            initialiseCalendar(new GregorianCalendar(year,month,1));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).setSubmitText("完成")
                            .setCancelText("取消")
                            .setTitleText("选择月份")
                            .setSubCalSize(15)
                            .setTitleSize(17)
                            .setTitleColor(AppController.colorGray)
                            .setSubmitColor(AppController.colorBlue)
                            .setCancelColor(AppController.colorBlue)
                            .setTextColorCenter(AppController.colorGray)
                            .build();

                    // Passing null as the third list leaves the picker with two columns, year and
                    // month.
                    yearMonth.setNPicker(currentYear, currentMonth, null);

                    Calendar todayDate = Calendar.getInstance();
                    // Preselects the current year and month by looking up their labels; indexOf
                    // returns -1 when a label is not in its list.
                    yearMonth.setSelectOptions(currentYear.indexOf(todayDate.get(Calendar.YEAR) + "年"), currentMonth.indexOf((todayDate.get(Calendar.MONTH) + 1) + "月"), 0);
                    yearMonth.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Today's year, month and day are recorded before the first draw, because drawCalendar
            // reads thisYear and thisMonth for the today label, and focusedDayOfMonth decides
            // which cell starts focused.
            Calendar currentDate = Calendar.getInstance();
            thisMonth = currentDate.get(Calendar.MONTH);
            thisYear = currentDate.get(Calendar.YEAR);
            focusedDayOfMonth = currentDate.get(Calendar.DAY_OF_MONTH);
            initialiseCalendar(currentDate);
            // Jumps back to the current month. drawCalendar shows this button only while another
            // month is displayed.
            today_menstrual_day.setOnClickListener(v->{
                try {
                    initialiseCalendar(Calendar.getInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // The intro picture is shown from the third, completion callback and not from the
            // value callback. The flag is then stored, so a later visit that emits the stored
            // value runs the empty value callback and skips the overlay.
            appController.appDataStore.getBooleanFromSharedPreferences("has_menstrual_intro_pic").subscribe(hasViewed->{},
                    Throwable::printStackTrace,()->{
                        View menstrual_intro_pic = findViewById(R.id.menstrual_intro_pic);
                        // dim_view also sits behind the share sheet; here it only dims the screen,
                        // and tapping the picture hides both views.
                        dim_view.setVisibility(View.VISIBLE);
                        menstrual_intro_pic.setVisibility(View.VISIBLE);
                        menstrual_intro_pic.setOnClickListener(v->{
                            dim_view.setVisibility(View.GONE);
                            menstrual_intro_pic.setVisibility(View.GONE);
                        });
                        appController.appDataStore.putBooleanInSharedPreference("has_menstrual_intro_pic",true);
                    });

        }catch (Exception e){
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Binds the bottom sheet behaviour and its buttons only on the first call. Later calls reuse
     * postShareBottomSheet and only reset the dim view listener and expand the sheet.
     */
    private void openPostShareBottomSheet() {
        try {
            if (postShareBottomSheet == null) {
                View shareBottomSheet = findViewById(R.id.share_post_bottom_sheet);
                postShareBottomSheet = BottomSheetBehavior.from(shareBottomSheet);
                postShareBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        // The dim view follows the expanded and collapsed states. A drag is forced
                        // back to expanded, so the sheet closes only through cancel, the dim view
                        // or back.
                        if (newState == BottomSheetBehavior.STATE_EXPANDED)
                            dim_view.setVisibility(View.VISIBLE);
                        else if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                            dim_view.setVisibility(View.GONE);
                        else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {

                    }
                });
                shareBottomSheet.findViewById(R.id.share_wechat_moments).setOnClickListener(v -> sharePostOnWechat(false));
                shareBottomSheet.findViewById(R.id.share_wechat_chat).setOnClickListener(v -> sharePostOnWechat(true));
                shareBottomSheet.findViewById(R.id.cancel).setOnClickListener(v -> postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
            }
            // Set on every open because dim_view is shared with the intro overlay; a tap on it
            // collapses the sheet.
            dim_view.setOnClickListener(v -> postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
            postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same link, title and description either to a chat (isShareToChat true) or to
     * moments. thumbnailBitmap is null when decoding the share picture failed.
     */
    private void share(boolean isShareToChat, Bitmap thumbnailBitmap) {
        try {
            if (isShareToChat)
                appController.shareTextOnWechat("https://app.periodcare.example/misc-web/app-download.html",
                        "彩虹医生·姨妈助手", "经期记录、预测、提醒，健康贴士，名医在线答疑",
                        thumbnailBitmap);
            else
                appController.shareMomentsOnWechat("https://app.periodcare.example/misc-web/app-download.html",
                        "彩虹医生·姨妈助手", "经期记录、预测、提醒，健康贴士，名医在线答疑",
                        thumbnailBitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The sheet is collapsed first. The share picture is decoded on the io scheduler and delivered
     * on the main thread. A decode error still shares, with a null thumbnail, so a tap always ends
     * in a share call.
     */
    private void sharePostOnWechat(boolean isShareToChat) {
        postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        try {
            Single.fromCallable(() -> BitmapFactory.decodeResource(getResources(), R.drawable.share_menstrual_pic)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(bitmap -> {
                share(isShareToChat,bitmap);
            },throwable -> {
                throwable.printStackTrace();
                share(isShareToChat,null);

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any request code counts, whether 0 from the settings editor or 10 from the post screens. A
     * RESULT_OK redraws, other results are ignored, and the returned Intent is not read.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK)
           refreshCalendar();
    }

    /**
     * Redraws the month in view, or the current month before any draw has set currentViewedDate,
     * then reloads today's summary so both reflect a change.
     */
    private void refreshCalendar() {
        try {
            if(currentViewedDate == null){
                initialiseCalendar(Calendar.getInstance());
            }else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(currentViewedDate);
                initialiseCalendar(calendar);
            }
            updateTodayInfo();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * The "which" value from the last month response. drawCalendar uses it for colour and opacity
     * (1 gives 0.6 opacity, -2 gives grey and no green marking), and onDayFocused disables editing
     * when it is 1.
     */
    int which = 1;
    /**
     * Day of month of today while the current month is in view, otherwise null. onDayFocused
     * disables editing for days after it.
     */
    private Integer todayDate = null ;


    /**
     * Fills the top card with the day count and the next start date, then styles the status chip
     * by the status code: 0 safe period in green, 1 period in light pink, 2 fertile and 3
     * ovulation day in yellow. Any other code leaves the chip as it was.
     */
    private void updateTodayInfo() throws Exception {
        appController.getTokenUserAction("https://test-api.periodcare.example/common/user/userPeriodHistory/todayInfo",new JSONObject(),status -> {
            if(status.succes){
                JSONObject todayInfo = status.data.getJSONObject("data");
                int menstrual_status = todayInfo.getInt("status");
                // setTextOnTextView returns the TextView it wrote to; it is kept so the day
                // count's colour can follow the status below.
                TextView todayDays = appController.setTextOnTextView(top_calender_view, R.id.menstrual_dayNum,
                        "第" + todayInfo.opt("dayNum").toString() + "天");
                appController.setTextOnTextView(top_calender_view, R.id.menstrual_nextStartDay,
                        "下次生理期：" + todayInfo.optString("nextStartDay"));
                TextView periodStatus = (TextView) top_calender_view.findViewById(R.id.menstrual_status);


                if(menstrual_status == 0){
                    periodStatus.setBackgroundResource(R.drawable.green_background_15_dp);
                    periodStatus.setText("安全期");
                    todayDays.setTextColor(colorGreen_calendar);
                }
                else if (menstrual_status == 1){
                    periodStatus.setBackgroundResource(R.drawable.light_pink_background_15_dp);
                    periodStatus.setText("姨妈期");
                    todayDays.setTextColor(AppController.colorLightPink);
                }
                else if (menstrual_status == 2) {
                    periodStatus.setBackgroundResource(R.drawable.yellow_background_15_dp);
                    periodStatus.setText("易孕期");
                    todayDays.setTextColor(colorYellow_calendar);
                }
                else if (menstrual_status == 3) {
                    periodStatus.setBackgroundResource(R.drawable.yellow_background_15_dp);
                    periodStatus.setText("排卵日");
                    todayDays.setTextColor(colorYellow_calendar);
                }
            }
            else {
                System.out.println(status.data);
                // A failed response shows the server's "msg" text; the top card keeps its previous
                // content.
                Toast.makeText(MenstruationCalenderActivity.this,status.data.getString("msg"),Toast.LENGTH_LONG).show();
            }

        },error->{appController.onUniversalError(error,null);});
    }

    /**
     * Loads today's post and shows only the first entry of the "data" array. The card is hidden on
     * a failed response (with a toast) and on a request error (without one).
     */
    private void addMensesPostInfo() {
        View menstruation_so_post_layout = findViewById(R.id.menses_post_layout);
        // add the date post information
        appController.serverDataHandler.performHTTPGETRequestCustomStatus("https://appapi.periodcare.example/apijson/menses_today",
                new JSONObject()).subscribe(status -> {
            if (status.succes) {
                menstruation_so_post_layout.setVisibility(View.VISIBLE);
                JSONObject menstruationSoPost = status.data.getJSONArray("data").getJSONObject(0);
                ImageView isVideoPostSign = (ImageView) menstruation_so_post_layout.findViewById(R.id.play_video_icon);

                // The listener reads the play icon's visibility at tap time. That visibility is
                // set further down from type 2, so the branch taken follows the post type.
                menstruation_so_post_layout.setOnClickListener(v -> {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isMensesPost", true);
                        if (isVideoPostSign.getVisibility() == View.VISIBLE) {
                            // Video posts pass the whole post JSON. Channel id and subscription
                            // state come from the nested "channel" object when present, otherwise
                            // subscribed is false.
                            bundle.putString("post", menstruationSoPost.toString());
                            if (menstruationSoPost.has("channel")) {
                                bundle.putString("channel_id", menstruationSoPost.getJSONObject("channel").getString("channel_id"));
                                bundle.putBoolean("subscribed", menstruationSoPost.getJSONObject("channel").getBoolean("subscribed"));
                            } else bundle.putBoolean("subscribed", false);
                            Intent startVideosPostActivityIntent = new Intent(MenstruationCalenderActivity.this,
                                    VideoPostContentActivity.class);
                            startVideosPostActivityIntent.putExtras(bundle);
                            // Request code 10 lets a RESULT_OK from the post screen redraw the
                            // calendar through onActivityResult.
                            startActivityForResult(startVideosPostActivityIntent,10);
                            overridePendingTransition(R.anim.enter, R.anim.exit);
                        } else {
                            // Image posts pass only the post id and the list endpoint; subscribed
                            // is set only when a channel is present.
                            bundle.putString("cid", menstruationSoPost.get("id").toString());
                            bundle.putString("api", "https://appapi.periodcare.example/apijson/menses");
                            if (menstruationSoPost.has("channel")) {
                                bundle.putString("channel_id", menstruationSoPost.getJSONObject("channel").getString("channel_id"));
                                bundle.putBoolean("subscribed", menstruationSoPost.getJSONObject("channel").getBoolean("subscribed"));
                            }
                            appController.openActivityForResult(MenstruationCalenderActivity.this, ImagePostContentActivity.class,
                                    10, bundle);
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                });
                appController.setTextOnTextView(menstruation_so_post_layout, R.id.post_title, menstruationSoPost.optString("title"));
                appController.setTextOnTextView(menstruation_so_post_layout, R.id.post_read_count, menstruationSoPost.optString("readcount"));
                // Type 2 marks a video post; INVISIBLE rather than GONE keeps the card's layout
                // unchanged for image posts.
                isVideoPostSign.setVisibility((menstruationSoPost.optInt("type") == 2) ? View.VISIBLE : View.INVISIBLE);
                ImageView menstruationSoImage = (ImageView) menstruation_so_post_layout.findViewById(R.id.post_content_image);
                // The image loader is given a 100 by 75 dp target, converted to pixels for this
                // screen's density.
                appController.imageLoader.downloadCustomURL(menstruationSoPost.optString("img"), menstruationSoImage,
                        appController.returnPixelFromDPI(100), appController.returnPixelFromDPI(75));
            } else {
                System.out.println(status.data);
                menstruation_so_post_layout.setVisibility(View.GONE);
                Toast.makeText(MenstruationCalenderActivity.this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
            }
        }, error -> {
            error.printStackTrace();
            menstruation_so_post_layout.setVisibility(View.GONE);
        });
    }


    /**
     * The click opens the question composer with fromMensCalendar set; it is attached before the
     * request, so it works whether or not the doctor data loads.
     */
    private void addDoctorInfo() {
        View contact_doctor_layout = findViewById(R.id.contact_doctor_layout);
        contact_doctor_layout.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromMensCalendar", true);
            appController.openActivity(MenstruationCalenderActivity.this, CreateQuestionPostActivity.class, bundle);
        });

        appController.serverDataHandler.performHTTPGETRequestCustomStatus("https://appapi.periodcare.example/apijson/menses_doctor",
                new JSONObject()).subscribe(status -> {
            if (status.succes) {
                contact_doctor_layout.setVisibility(View.VISIBLE);
                // Only nickname, intro and head image are read; optString gives empty text for
                // missing fields.
                JSONObject doctorProfile = status.data.getJSONObject("data");
                appController.setTextOnTextView(contact_doctor_layout, R.id.doctor_username, doctorProfile.optString("nickname"));
                appController.setTextOnTextView(contact_doctor_layout, R.id.doctor_intro, doctorProfile.optString("intro"));
                ImageView doctor_profile_pic = (ImageView) contact_doctor_layout.findViewById(R.id.doctor_profile_pic);
                appController.imageLoader.downloadCustomURL(doctorProfile.optString("headimageurl"), doctor_profile_pic,
                        appController.returnPixelFromDPI(60), appController.returnPixelFromDPI(60));
            } else {
                System.out.println(status.data);
                contact_doctor_layout.setVisibility(View.GONE);
                Toast.makeText(MenstruationCalenderActivity.this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
            }
        }, error -> contact_doctor_layout.setVisibility(View.GONE));
    }

    /**
     * One calendar cell. It holds its views, its base text colour and alpha, and its weekday.
     * Range highlights store a colour and set a non-null tag on the background view;
     * showBelowDayText and markAsUnFocusedDate read that tag to use the accent colour on a
     * coloured background.
     */
    private class Day{
        private final int dayOfMonth;
        View calendar_layout;
        CardView calendar_card_view;
        ImageView below_day_num_image_view,above_day_num_image_view;
        TextView below_day_num_text_view;
        TextView calendar_day_num;
        View calendar_background_view;
        /**
         * 0.6 or 1 as chosen by drawCalendar; restored whenever the cell loses focus.
         */
        private final float alpha;
        /**
         * Calendar.DAY_OF_WEEK value, 1 for Sunday to 7 for Saturday; the range painters use it to
         * break highlights at the edges of a week row.
         */
        private final int calendarDayOfTheWeek;

        private int calenderColor;
        private int belowDayTextColor;

        boolean isSunday(){
            return calendarDayOfTheWeek == Calendar.SUNDAY;
        }
        boolean isSaturday(){
            return calendarDayOfTheWeek == Calendar.SATURDAY;
        }

        /**
         * Resets the cell to a plain state: number in the month colour, accent background without
         * a tag, and focus circle and icons hidden. A tap focuses the cell.
         */
        Day(View calendar_layout, int dayOfMonth,float alpha,int calenderColor,int calendarDayOfTheWeek) {
            this.calendar_layout = calendar_layout;
            this.dayOfMonth = dayOfMonth;
            this.alpha = alpha;
            this.calendarDayOfTheWeek = calendarDayOfTheWeek;
            calendar_background_view = calendar_layout.findViewById(R.id.calendar_background_view);
            calendar_day_num = (TextView) calendar_layout.findViewById(R.id.calendar_day_num);
            calendar_card_view = (CardView) calendar_layout.findViewById(R.id.calendar_card_view);
            below_day_num_image_view = (ImageView) calendar_layout.findViewById(R.id.below_day_num_image_view);
            below_day_num_text_view = (TextView)calendar_layout.findViewById(R.id.below_day_num_text_view);
            above_day_num_image_view = (ImageView)calendar_layout.findViewById(R.id.above_day_num_image_view);

            calendar_day_num.setText(Integer.toString(dayOfMonth));
            calendar_day_num.setTextColor(calenderColor);
            this.calenderColor = calenderColor;
            calendar_background_view.setBackgroundColor(AppController.colorAccent);
            // A null tag means no range background. The highlight methods set it to a non-null
            // value.
            calendar_background_view.setTag(null);
            calendar_card_view.setCardBackgroundColor(AppController.colorAccent);

            calendar_card_view.setVisibility(View.INVISIBLE);

            below_day_num_image_view.setVisibility(View.INVISIBLE);
            below_day_num_text_view.setVisibility(View.INVISIBLE);
            above_day_num_image_view.setVisibility(View.INVISIBLE);
            belowDayTextColor = calenderColor;

            calendar_layout.setOnClickListener(v->{
                markAsFocusedDate();
            });


            // set opacity of the day
            calendar_background_view.setAlpha(alpha);
            below_day_num_text_view.setAlpha(alpha);
            above_day_num_image_view.setAlpha(alpha);
            calendar_day_num.setAlpha(alpha);

        }

        /**
         * True when a period ended within the five days before this one. The loop checks this
         * month's days from dayOfMonth-1 down, stopping above 0 and above dayOfMonth-6. When that
         * window would reach before day 1, preEndDay from the previous month is compared. For day
         * 3 with a 31-day previous month, lastDayInMonthToCheck is 31-(5-3)=29, so an end on the
         * 29th, 30th or 31st counts, along with days 1 and 2 from the loop.
         */
        private boolean checkIfDayIsFiveDaysAfterLastPeriod() throws Exception {
            for (int i=dayOfMonth-1; i>0 && i>dayOfMonth-6; i--){
                JSONObject dateInfo = daysOfTheMonth.get(i);
                if(dateInfo.optBoolean("end"))
                {
                    System.out.println("Date : "+i+" is FiveDaysAfterLastPeriod ");

                    return true;
                }
            }
            if((dayOfMonth - 6) <1){
                if(preEndDay == null || preEndDay.equals("null")){
                    System.out.println("PreviousEndDay is NULL");
                    return false;
                }else {
                    Calendar previousEndDay = Calendar.getInstance();
                    // The date must be "yyyy-MM-dd". A parse failure throws out to onDayFocused,
                    // whose catch logs it and leaves the switch as drawn so far.
                    previousEndDay.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(preEndDay));
                    // The previous month's length comes from preEndDay's own month, so the window
                    // covers its last 5-dayOfMonth days.
                    int lastDayInMonthToCheck = previousEndDay.getActualMaximum(Calendar.DAY_OF_MONTH)-(5-dayOfMonth);
                    System.out.println("lastDayInMonthToCheck == "+lastDayInMonthToCheck);
                    if(previousEndDay.get(Calendar.DAY_OF_MONTH) >= lastDayInMonthToCheck){
                        System.out.println("PreviousEndDay : "+preEndDay+" is after date : "+previousEndDay.get(Calendar.DAY_OF_MONTH)+
                                " So its within 5 days");
                        return true;
                    }else
                        return false;
                }
            }
            return false;
        }

        /**
         * True when a period starts within the five days after this one. The loop checks following
         * days while i stays below daysOfTheMonth.size() and below dayOfMonth+6. When dayOfMonth+6
         * exceeds the size, nextStartDay is compared instead.
         */
        private boolean checkIfDayIsFiveDaysBeforeStartOfNextPeriod() throws Exception {
            for (int i=dayOfMonth+1; i< daysOfTheMonth.size() && i<dayOfMonth+6; i++){
                JSONObject dateInfo = daysOfTheMonth.get(i);
                if(dateInfo.optBoolean("start"))
                {
                    System.out.println("Date : "+i+" is FiveDaysBeforeNextPeriod ");

                    return true;
                }
            }
            if((dayOfMonth + 6) >daysOfTheMonth.size()){
                if(nextStartDay == null || nextStartDay.equals("null")){
                    System.out.println("NextStartDay is NULL");
                    return false;
                }else {
                    Calendar nextStartDay2 = Calendar.getInstance();
                    nextStartDay2.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(nextStartDay));
                    // Number of days of the next month that fall in the window. In a 30-day month,
                    // day 27 gives 6-(30-27)=3, so a next start on day 1, 2 or 3 counts.
                    int lastDayInMonthToCheck = 6 - (daysOfTheMonth.size() -dayOfMonth);
                    if(nextStartDay2.get(Calendar.DAY_OF_MONTH)<=lastDayInMonthToCheck){
                        System.out.println("nextStartDay : "+nextStartDay+" is before date : "+nextStartDay2.get(Calendar.DAY_OF_MONTH)+
                                " So its within 5 days");
                        return true;
                    }else
                        return false;
                }
            }
            return false;
        }

        /**
         * Updates the panel below the calendar for this cell. It shows a read-only estimate when
         * editing is off, or a yes/no switch whose title and state come from the day's status and
         * the five-day checks.
         */
        private void onDayFocused(){
            try {
                JSONObject selectedDay = daysOfTheMonth.get(dayOfMonth);
                System.out.println(selectedDay);
                int date_status = selectedDay.optInt("status");
                View menstrual_options = menstrual_options_layout.findViewById(R.id.menstrual_options_first);
                TextView menstrual_first_switch_title = (TextView) menstrual_options.findViewById(R.id.menstrual_options_first_text);

                // means user should not be provided with an option
                if(which == 1 || (todayDate!=null && dayOfMonth>todayDate)){
                    system_estimates_day_in_safe_period.setVisibility(View.VISIBLE);
                    menstrual_options_layout.setVisibility(View.INVISIBLE);
                    // Status codes match the top card: 0 safe period, 1 period, 2 fertile, 3
                    // ovulation day; any other code leaves the previous text.
                    if(date_status==0)
                    {
                        system_estimates_day_in_safe_period.setText("系统推算当日处于安全期");
                    }else if(date_status==1)
                    {
                        system_estimates_day_in_safe_period.setText("系统推算当日处于姨妈期");
                    }else if(date_status==2)
                    {
                        system_estimates_day_in_safe_period.setText("系统推算当日处于易孕期");
                    }else if(date_status==3)
                    {
                        system_estimates_day_in_safe_period.setText("系统推算当日处于排卵日");
                    }

                }else{
                    system_estimates_day_in_safe_period.setVisibility(View.INVISIBLE);
                    menstrual_options_layout.setVisibility(View.VISIBLE);
                    View cardMenstrualDate_yesNo = menstrual_options.findViewById(R.id.menstrual_options_first_switch);
                    TextView yes = (TextView) cardMenstrualDate_yesNo.findViewById(R.id.menstrual_options_first_switch_yes);
                    TextView no = (TextView) cardMenstrualDate_yesNo.findViewById(R.id.menstrual_options_first_switch_no);

                    // Paints the switch with "yes" highlighted in pink, or with "no" highlighted
                    // for any other string. The same consumer draws the initial state, the
                    // immediate flip after a tap and the rollback after a failed change.
                    Consumer<String> yesNo = i->{
                        if(i.equals("yes"))
                        {
                            yes.setBackgroundResource(R.drawable.pink_background_cornered_3_dp);
                            no.setBackgroundResource(R.drawable.white_background_cornered_3);
                            yes.setTextColor(AppController.colorAccent);
                            no.setTextColor(AppController.colorPink);
                        }
                        else {
                            yes.setBackgroundResource(R.drawable.white_background_cornered_3);
                            no.setBackgroundResource(R.drawable.pink_background_cornered_3_dp);
                            yes.setTextColor(AppController.colorPink);
                            no.setTextColor(AppController.colorAccent);
                        }
                    };


                    // The change type is 0 for a day marked as a start; otherwise it is 1 when the
                    // title reads "大姨妈来了" (period arrived) and 2 for any other title. For example,
                    // a safe-period day titled "大姨妈来了" posts changeType 1 for its "day" string.
                    cardMenstrualDate_yesNo.setOnClickListener(v->{
                        try {
                            JSONObject data = new JSONObject().put("day",selectedDay.getString("day"))
                                    .put("changeType",selectedDay.optBoolean("start")?0: (menstrual_first_switch_title.getText().toString()
                                            .equals("大姨妈来了")? 1:2));
                            appController.postJsonTokenUserAction("https://test-api.periodcare.example/common/user/userPeriodHistory/change",
                                    data,status -> {
                                // On success the whole month is reloaded, so the switch and
                                // colours are redrawn from the server rather than kept locally.
                                if(status.succes){
                                    refreshCalendar();
                                }else {
                                    System.out.println(status.data);
                                    // set back the last selection
                                    Toast.makeText(MenstruationCalenderActivity.this,status.data.optString("msg"),Toast.LENGTH_LONG).show();
                                    // The failure callback restores the state from before the tap:
                                    // "yes" for a start day and "no" otherwise.
                                    yesNo.accept(selectedDay.optBoolean("start")?"yes":"no");
                                }
                            },error->appController.onUniversalError(error,null));
                            // Flips the switch right after the request is issued: a start day
                            // shows "no" and any other day shows "yes".
                            yesNo.accept(selectedDay.optBoolean("start")?"no":"yes");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });


                    // Period days get a switch with a fixed title: the start day reads "大姨妈来了"
                    // with yes on, and later period days read "大姨妈走喽" (period ended) with no on.
                    if(selectedDay.optInt("status")==1){
                        if(selectedDay.optBoolean("start")){
                            menstrual_first_switch_title.setText("大姨妈来了");
                            yes.setBackgroundResource(R.drawable.pink_background_cornered_3_dp);
                            no.setBackgroundResource(R.drawable.white_background_cornered_3);
                            yesNo.accept("yes");
                        }else {
                            menstrual_first_switch_title.setText("大姨妈走喽");
                            no.setBackgroundResource(R.drawable.pink_background_cornered_3_dp);
                            yes.setBackgroundResource(R.drawable.white_background_cornered_3);
                            yesNo.accept("no");
                        }
                    }
                    else{

                        // The after-end check runs first, so a day within five days of both an end
                        // and a next start is titled "大姨妈走喽". The before-start branch and the
                        // default give the same "大姨妈来了" title with no selected.
                        if( checkIfDayIsFiveDaysAfterLastPeriod()){
                            menstrual_first_switch_title.setText("大姨妈走喽");
                            yesNo.accept("no");
                        }else if(checkIfDayIsFiveDaysBeforeStartOfNextPeriod()){
                            menstrual_first_switch_title.setText("大姨妈来了");
                            yesNo.accept("no");
                        }else {
                            menstrual_first_switch_title.setText("大姨妈来了");
                            yesNo.accept("no");
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Changes only the number's colour and leaves the tag null, so unfocusing restores this
         * colour and not the accent.
         */
        private void changeCalendarColor(int calenderColor){
            this.calenderColor = calenderColor;
            calendar_day_num.setTextColor(calenderColor);
        }

        /**
         * Each range highlight keeps a 2 dp margin on its rounded side or sides and none on a flat
         * side, so neighbouring cells join into one band. It sets the matching drawable and a
         * non-null tag. Start-end rounds both sides and is used for a run of one day, or where a
         * run is cut by a week edge.
         */
        private void highlightYellowStartEnd(int calenderColor){
            this.calenderColor = calenderColor;
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) calendar_background_view.getLayoutParams();
            rl.setMarginStart(appController.returnPixelFromDPI(2));
            rl.setMarginEnd(appController.returnPixelFromDPI(2));
            calendar_day_num.setTextColor(calenderColor);
            calendar_background_view.setBackgroundResource(R.drawable.calendar_yellow_background_cornered_start_end);
            calendar_background_view.setLayoutParams(rl);
            calendar_background_view.setTag("");
        }

        private void highlightYellowStart(int calenderColor){
            this.calenderColor = calenderColor;
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) calendar_background_view.getLayoutParams();
            rl.setMarginStart(appController.returnPixelFromDPI(2));
            rl.setMarginEnd(0);
            calendar_day_num.setTextColor(calenderColor);
            calendar_background_view.setBackgroundResource(R.drawable.calendar_yellow_background_cornered_start);
            calendar_background_view.setLayoutParams(rl);
            calendar_background_view.setTag("");
        }
        private void highlightPinkStart(int calenderColor){
            this.calenderColor = calenderColor;
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) calendar_background_view.getLayoutParams();
            rl.setMarginStart(appController.returnPixelFromDPI(2));
            rl.setMarginEnd(0);
            calendar_day_num.setTextColor(calenderColor);
            calendar_background_view.setBackgroundResource(R.drawable.calendar_pink_background_cornered_start);
            calendar_background_view.setLayoutParams(rl);
            calendar_background_view.setTag("");
        }
        /**
         * Uses the below slot; showBelowDayText moves this icon to the above slot when text later
         * takes the below slot.
         */
        void showBelowDayImageIcon(int iconRes){
            below_day_num_image_view.setVisibility(View.VISIBLE);
            below_day_num_image_view.setImageResource(iconRes);
        }
        /**
         * The text colour is the accent on a range background and the given colour otherwise. The
         * colour is remembered for unfocusing. If an icon already fills the below slot, a mutable
         * copy of its bitmap goes to the above slot; the cast needs a bitmap-backed drawable
         * there.
         */
        void showBelowDayText(String dayText,int dayTextColor){
            belowDayTextColor = dayTextColor;
            below_day_num_text_view.setTextColor(
                    calendar_background_view.getTag()==null?dayTextColor: AppController.colorAccent);
            below_day_num_text_view.setVisibility(View.VISIBLE);
            below_day_num_text_view.setText(dayText);
            if(below_day_num_image_view.getVisibility() == View.VISIBLE){
                below_day_num_image_view.setVisibility(View.INVISIBLE);
                BitmapDrawable drawable = (BitmapDrawable) below_day_num_image_view.getDrawable();
                Bitmap bitmap = drawable.getBitmap();
                Bitmap mutableBitmap = bitmap.copy(bitmap.getConfig(), true);
                above_day_num_image_view.setImageBitmap(mutableBitmap);
                above_day_num_image_view.setVisibility(View.VISIBLE);
            }
        }
        void showAboveDayImageIcon(int iconRes){
            above_day_num_image_view.setVisibility(View.VISIBLE);
            above_day_num_image_view.setImageResource(iconRes);
        }
        /**
         * Same shape logic as the other range highlights. The stored calenderColor is left
         * unchanged here, which matters only on a null tag, and this method sets the tag.
         */
        private void highlightPinkStartEnd(int calenderColor) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) calendar_background_view.getLayoutParams();
            rl.setMarginStart(appController.returnPixelFromDPI(2));
            rl.setMarginEnd(appController.returnPixelFromDPI(2));
            calendar_day_num.setTextColor(calenderColor);
            calendar_background_view.setBackgroundResource(R.drawable.calendar_pink_background_cornered_start_end);
            calendar_background_view.setLayoutParams(rl);
            calendar_background_view.setTag("");
        }
        private void highlightYellowEnd(int calenderColor){
            this.calenderColor = calenderColor;
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) calendar_background_view.getLayoutParams();
            rl.setMarginEnd(appController.returnPixelFromDPI(2));
            rl.setMarginStart(0);
            calendar_day_num.setTextColor(calenderColor);
            calendar_background_view.setBackgroundResource(R.drawable.calendar_yellow_background_cornered_end);
            calendar_background_view.setLayoutParams(rl);
            calendar_background_view.setTag("");
        }


        private void highlightPinkEnd(int calenderColor){
            this.calenderColor = calenderColor;
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) calendar_background_view.getLayoutParams();
            rl.setMarginEnd(appController.returnPixelFromDPI(2));
            rl.setMarginStart(0);
            calendar_day_num.setTextColor(calenderColor);
            calendar_background_view.setBackgroundResource(R.drawable.calendar_pink_background_cornered_end);
            calendar_background_view.setLayoutParams(rl);
            calendar_background_view.setTag("");
        }
        private void highlightYellowCenter(int calenderColor){
            this.calenderColor = calenderColor;
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) calendar_background_view.getLayoutParams();
            rl.setMarginEnd(0);
            rl.setMarginStart(0);
            calendar_day_num.setTextColor(calenderColor);
            calendar_background_view.setBackgroundColor(colorYellow_calendar);
            calendar_background_view.setLayoutParams(rl);
            calendar_background_view.setTag("");
        }
        private void highlightPinkCenter(int calenderColor){
            this.calenderColor = calenderColor;
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) calendar_background_view.getLayoutParams();
            rl.setMarginEnd(0);
            rl.setMarginStart(0);
            calendar_day_num.setTextColor(calenderColor);
            calendar_background_view.setBackgroundColor(AppController.colorLightPink);
            calendar_background_view.setLayoutParams(rl);
            calendar_background_view.setTag("");
        }


        /**
         * Draws the circular focus card behind the number and recolours the number and the below
         * text.
         */
        private void highlightSingleDay(int cirCleColor,int textColor){
            calendar_card_view.setCardBackgroundColor(cirCleColor);
            below_day_num_text_view.setTextColor(textColor);
            calendar_day_num.setTextColor(textColor);
            calendar_card_view.setVisibility(View.VISIBLE);
        }


        /**
         * Restores colours by the tag: accent on a range background, otherwise the remembered
         * number and below-text colours. It hides the focus circle and returns the views to the
         * cell's alpha.
         */
        public void markAsUnFocusedDate() {
            if(calendar_background_view.getTag() == null) {
                below_day_num_text_view.setTextColor(belowDayTextColor);
                calendar_day_num.setTextColor(calenderColor);
            }else{
                below_day_num_text_view.setTextColor(AppController.colorAccent);
                calendar_day_num.setTextColor(AppController.colorAccent);
            }
            calendar_card_view.setVisibility(View.INVISIBLE);

           calendar_day_num.setAlpha(alpha);
           calendar_card_view.setAlpha(alpha);
           below_day_num_image_view.setAlpha(alpha);
           above_day_num_image_view.setAlpha(alpha);
        }
        /**
         * Unfocuses the previous cell first, which may be this cell on a second tap, then draws
         * the focus circle at full opacity. focusedDayOfMonth is stored so the next draw refocuses
         * the same day number, and the panel is updated last.
         */
        public void markAsFocusedDate() {
            if(lastSelectedDay!=null)
                lastSelectedDay.markAsUnFocusedDate();
            highlightSingleDay(AppController.colorPink, AppController.colorAccent);
            lastSelectedDay = this;
            focusedDayOfMonth =  dayOfMonth;

            calendar_day_num.setAlpha(1.0f);
            calendar_card_view.setAlpha(1.0f);
            below_day_num_image_view.setAlpha(1.0f);
            above_day_num_image_view.setAlpha(1.0f);

            onDayFocused();
        }
    }

    /**
     * Rebuilds the grid from one month response: colour and opacity by "which", header label,
     * blank cells before day 1, one Day per date with start and end icons, runs of equal status
     * painted as bands, then the today label and the restored focus. Any exception is caught and
     * logged, which stops the drawing at that point.
     */
    private void drawCalendar(Calendar calendar, JSONObject days) {

        try {
            int calenderColor = AppController.colorLightPink;
            float calendarBackgroundOpacity;

            // which 1 draws light pink at 0.6 opacity, -2 draws grey at full opacity, and any
            // other value draws light pink at full opacity; the weekday headers follow the same
            // choice.
            which = days.getInt("which");
            if(which == 1){
                 calendarBackgroundOpacity = 0.6f;
            }
            else {
                calenderColor = which == -2? AppController.colorLightGray_grayer :calenderColor;
                calendarBackgroundOpacity = 1f;
            }

            for (int i=0; i<calendar_week_days_view.getChildCount(); i++){
                TextView dayOfTheWeek = (TextView)calendar_week_days_view.getChildAt(i);
                dayOfTheWeek.setTextColor(calenderColor);
                dayOfTheWeek.setAlpha(calendarBackgroundOpacity);
            }

            selected_year_and_month.setText(calendar.get(Calendar.YEAR)+"年"+(calendar.get(Calendar.MONTH)+1)+"月");
            // Views and both sparse arrays are cleared together, so indexes always refer to this
            // month.
            calendar_grid_layout.removeAllViews();
            daySparseArray.clear();
            daysOfTheMonth.clear();

            // Moves the caller's Calendar to day 1. Sunday is 1 in DAY_OF_WEEK, so DAY_OF_WEEK-1
            // blank cells align day 1 under its weekday; a month starting on a Wednesday (4) gets
            // 3 blanks.
            calendar.set(Calendar.DAY_OF_MONTH,1);
            final int daysToPad = calendar.get(Calendar.DAY_OF_WEEK);

            boolean isThisMonthInThisYear =calendar.get(Calendar.YEAR) == thisYear && calendar.get(Calendar.MONTH) == thisMonth;
            // Taken before the loop below advances the Calendar day by day, so it holds day 1 of
            // the viewed month.
            currentViewedDate = calendar.getTime();
            todayDate = isThisMonthInThisYear?Calendar.getInstance().get(Calendar.DAY_OF_MONTH):null;

            // Cell width is the screen width minus 50 dp, split by 7 with integer division. For
            // example, a 1080 px screen at density 3 gives (1080-150)/7 = 132 px. Cell height is a
            // fixed 50 dp.
            int dayWidth = (DimensionManager.getScreenWidth(MenstruationCalenderActivity.this)-appController.returnPixelFromDPI(50))/7;
            int dayHeight = appController.returnPixelFromDPI(50);


            // add empty days
            for (int i = 0; i<daysToPad-1;i++){
                View emptyDayView = new View(MenstruationCalenderActivity.this);
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                layoutParams.width = dayWidth;
                layoutParams.height = dayHeight;
                calendar_grid_layout.addView(emptyDayView,layoutParams);
            }

            final JSONArray dayList = days.getJSONArray("days");
            // Read with optString; missing values come back as empty text, and the five-day checks
            // compare against "null".
            preEndDay = days.optString("preEndDay");
            preStartDay = days.optString("preStartDay");
            nextEndDay = days.optString("nextEndDay");
            nextStartDay = days.optString("nextStartDay");



            // The loop runs over the month's real length, so the response must have an entry for
            // every date. A missing entry makes dateStatus null, which throws and ends the drawing
            // in the catch below.
            final int numberOfDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            final LayoutInflater inFlater = LayoutInflater.from(this);

            // accumulate all the days in sparse array
            for(int dates=0; dates<dayList.length(); dates++)
                daysOfTheMonth.put(dates+1,dayList.getJSONObject(dates));


            // Groups consecutive days with the same status. lastDateStatus is the current run's
            // status and startDateStatus its first day. When the status changes on day end, the
            // previous run begin..end-1 is painted; the final run is painted on the last day. For
            // statuses 0 on days 1-3, 1 on days 4-8 and 0 on days 9-30: day 4 paints 1-3 green,
            // day 9 paints 4-8 pink, and day 30 paints 9-30 green.
            Integer lastDateStatus = null;
            int startDateStatus = 0, endDateStatus = 0;
                for (int i = 0; i < numberOfDaysInMonth; i++) {
                    endDateStatus = i+1;
                    JSONObject dateStatus = daysOfTheMonth.get(endDateStatus);
                    View day_view = inFlater.inflate(R.layout.calendar_day_view,null);
                    // The weekday is read before the add at the end of this iteration, so each Day
                    // gets its own date's weekday.
                    final Day day = new Day(day_view,i+1,calendarBackgroundOpacity,calenderColor,calendar.get(Calendar.DAY_OF_WEEK));
                    daySparseArray.put(i + 1, day);

                    GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                    layoutParams.width = dayWidth;
                    layoutParams.height = dayHeight;
                    calendar_grid_layout.addView(day_view,layoutParams);
                    calendar.add(Calendar.DAY_OF_YEAR,1);

                    if (dateStatus.optBoolean("start"))
                    {
                        showAboveImageAtDate(endDateStatus, R.drawable.ic_play_menstruation);

                    }
                    if (dateStatus.optBoolean("end"))
                    {
                        showAboveImageAtDate(endDateStatus, R.drawable.ic_pause_menstruation);
                    }

                    // begin is captured before startDateStatus may move to the new run, so the
                    // flush below paints the run that just ended.
                    int begin = startDateStatus, end = endDateStatus;
                    int status = dateStatus.getInt("status");
                    // ovulation day is marked with a star and coloured like the fertile period
                    if(status == 3) {
                        showAboveImageAtDate(endDateStatus, R.drawable.ic_orange_star);
                        // Ovulation keeps its star but joins the fertile run, so it is painted in
                        // the same yellow band.
                        status = 2;
                    }

                    if(lastDateStatus == null) {
                        lastDateStatus = status;

                        // The first day opens the first run; nothing is painted yet.
                        startDateStatus = i+1;

                    }
                    else{

                            if (status != lastDateStatus)
                            {
                                markDayColors(which, lastDateStatus, begin, end - 1);
                                startDateStatus = end ;

                                lastDateStatus = status;
                                // A status change on the last day leaves a one-day run, painted at
                                // once because the loop ends here.
                                if ((end) == numberOfDaysInMonth)
                                    markDayColors(which, status, end, end);
                            }else {
                                if (end == numberOfDaysInMonth) {
                                    markDayColors(which, status, begin, end);
                                }
                            }
                    }

                }
                // show today text if this is current month
            if(isThisMonthInThisYear){
                    showBelowTextAtDate(todayDate,"今",AppController.colorPink);
                    today_menstrual_day.setVisibility(View.INVISIBLE);
            }
            else
                today_menstrual_day.setVisibility(View.VISIBLE);

        // select the previously focused day
            if(daySparseArray.get(focusedDayOfMonth)!=null)
                daySparseArray.get(focusedDayOfMonth).markAsFocusedDate();

            System.out.println(days);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints one run. Status 0 turns the numbers green except when which is -2. Status 1 draws a
     * pink band and status 2 a yellow band, both with accent-coloured numbers. Any other status
     * leaves the run in the base colour.
     */
    private void markDayColors(int which, int startDateStatus, int begin, int end) {
        System.out.println("Marking status : " + startDateStatus + " --> from " + begin + " to " + end);
        if (startDateStatus == 0) {
            if(which !=-2)
            {
                for (int i = begin; i <= end; i++)
                    daySparseArray.get(i).changeCalendarColor(colorGreen_calendar);
            }

        } else if (startDateStatus == 1) {
            highlightPinkFromStartToEnd(begin, end, AppController.colorAccent);
        }
        else if (startDateStatus == 2) {
            highlightYellowFromStartToEnd(begin, end, AppController.colorAccent);
        }
    }

    /**
     * Formats the month as "yyyy-MM" for the request. On success the same Calendar object goes to
     * drawCalendar, which changes its day-of-month. A failed response shows the server's "msg",
     * and request errors go to the shared handler.
     */
    private void initialiseCalendar(Calendar calendar) throws Exception {
        String formatted = new SimpleDateFormat("yyyy-MM",Locale.CHINA).format(calendar.getTime());
       appController.getTokenUserAction("https://test-api.periodcare.example/common/user/userPeriodHistory/list",
               new JSONObject().put("month",formatted),status -> {
                   if(status.succes)
                       drawCalendar(calendar,status.data.getJSONObject("data"));
                   else{
                       Toast.makeText(MenstruationCalenderActivity.this,status.data.getString("msg"),Toast.LENGTH_LONG).show();
                       System.out.println(status.data);
                   }


               },error-> appController.onUniversalError(error,null));
    }

    /**
     * These helpers look the cell up by day of month, so the date must be one drawn by the last
     * drawCalendar.
     */
    private void showAboveImageAtDate(int date,int drawable){
        daySparseArray.get(date).showAboveDayImageIcon(drawable);
    }
    private void showBelowTextAtDate(int date,String text,int textColor){
        daySparseArray.get(date).showBelowDayText(text,textColor);
    }private void showBelowImageAtDate(int date,int drawable){
        daySparseArray.get(date).showBelowDayImageIcon(drawable);
    }
    private void highlightSingleDay(int date,int colorBackground,int textColor){
        daySparseArray.get(date).highlightSingleDay(colorBackground,textColor);
    }

    /**
     * Paints days start..end as a yellow band that breaks at week rows: a Saturday takes an end
     * shape and a Sunday a start shape, unless it is also the run's first or last day, which
     * rounds both sides. For a run from Thursday 5 to Tuesday 10: 5 start, 6 center, 7 (Saturday)
     * end, 8 (Sunday) start, 9 center, 10 end.
     */
    private void highlightYellowFromStartToEnd(int start,int end,int textColor){
        if(start == end){
            daySparseArray.get(start).highlightYellowStartEnd(textColor);
        }else{
            for (int i=start;i<=end;i++){
                Day day = daySparseArray.get(i);
                if(day.isSaturday()){
                    /*if so then highlight only with yellow end msg*/
                    if(i == start) { // if this day comes to saturday but starts on same day
                        day.highlightYellowStartEnd(textColor);
                    }else {
                        day.highlightYellowEnd(textColor);
                    }
                }
                else if(day.isSunday()){
                    /*if so then highlight only with yellow start msg*/
                    if(i == end) { // if this day is sunday but ends on same day
                        day.highlightYellowStartEnd(textColor);
                    }else {
                        day.highlightYellowStart(textColor);
                    }
                }else if(i == start)
                {
                    day.highlightYellowStart(textColor);
                }
                else if(i == end){
                    day.highlightYellowEnd(textColor);
                }else
                    day.highlightYellowCenter(textColor);
            }
        }
    }

    /**
     * Same row-breaking layout as the yellow band, using the pink drawables and the light pink
     * centre colour.
     */
    private void highlightPinkFromStartToEnd(int start,int end,int textColor){
        if(start == end){
            daySparseArray.get(start).highlightPinkStartEnd(textColor);
        }else{
            for (int i=start;i<=end;i++){
                Day day = daySparseArray.get(i);
                if(day.isSaturday()){
                    /*if so then highlight only with pink end msg*/
                    if(i == start) { // if this day comes to saturday but starts on same day
                        day.highlightPinkStartEnd(textColor);
                    }else {
                        day.highlightPinkEnd(textColor);
                    }
                }else if(day.isSunday()){
                    /*if so then highlight only with pink start msg*/
                    if(i == end) { // if this day is sunday but ends on same day
                        day.highlightPinkStartEnd(textColor);
                    }else {
                        day.highlightPinkStart(textColor);
                    }
                }else if(i == start)
                {
                    day.highlightPinkStart(textColor);
                }
                else if(i == end){
                    day.highlightPinkEnd(textColor);
                }else
                    day.highlightPinkCenter(textColor);
            }
        }
    }


    /**
     * Back first closes an expanded share sheet. Otherwise it leaves the screen with a slide
     * animation; onCreate's failure path also leaves through here.
     */
    @Override
    public void onBackPressed() {
        if (postShareBottomSheet != null && postShareBottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED)
            postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        else {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }




}
