/*
 * Shows pregnancy information week by week. A horizontal strip of 41 week tabs sends a request for
 * one week's data, and each reply fills the baby picture, size, intro texts and growth table. At
 * start, a stored flag decides whether data loads at once or a dialog first asks for the birthday
 * and due date, posts them and then loads. The selected tab and the loaded week are kept in step
 * through lastSelectedWeekTxt and currentSelectedWeek, so a tab click fetches data and a reply
 * re-selects the matching tab without fetching again. Separate requests fill a draggable doctor
 * button and a section of recommended items, and a bottom sheet shares a fixed link with a bundled
 * thumbnail.
 */
package com.bririvia.caihongyuer.UI.Pregnancy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Product.ProductRecyclerItem;
import com.bririvia.caihongyuer.UI.Social.ImagePostContentActivity;
import com.bririvia.caihongyuer.UI.Social.VideoPostContentActivity;
import com.bririvia.caihongyuer.UI.UGC.CreateQuestionPostActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;

public class PregnancyAssistantActivity extends AppCompatActivity {
    /**
     * Week tabs keyed by week number, 0 to 40, filled in onCreate; setPregnancyData looks up the
     * tab for the week the server returns here.
     */
    private SparseArray<TextView> weekTabsViews = new SparseArray<>();
    /**
     * The tab currently drawn as selected, or null before any tab was clicked; a click restores
     * the old tab's look before highlighting the new one.
     */
    private TextView lastSelectedWeekTxt;
    /**
     * Week of the last data shown, or null until the first reply; tab clicks compare against it so
     * that re-selecting the loaded week sends no request.
     */
    private Integer currentSelectedWeek = null;
    private ImageView babyPic;
    private TextView daysBeforeBirth;
    private TextView height;
    private TextView weight;
    private TextView babyIntro;
    private TextView momIntro;
    private TextView tips;
    private TextView bpd;
    private TextView hc;
    private TextView hl;
    private TextView fl;
    private TextView fetalH;
    private TextView crl;
    AppController appController;
    /**
     * Created the first time the share button is used and reused after that; onBackPressed treats
     * null as "no sheet open".
     */
    private BottomSheetBehavior postShareBottomSheet;
    /**
     * Shared by the info dialog and the share sheet; whichever of them opened last owns its click
     * listener.
     */
    private View dim_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pregnancy_assistant);
        // Any exception during setup is caught below and closes the screen through onBackPressed.
        try {
            appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            dim_view = findViewById(R.id.dim_view);
            findViewById(R.id.share).setOnClickListener(v -> openPostShareBottomSheet());
            HorizontalScrollView weekTabsScrollView = findViewById(R.id.pregnancy_week_num_tabs_scroll_view);
            LinearLayout layout = weekTabsScrollView.findViewById(R.id.pregnancy_week_num_tabs);
            // Tapping the remaining-days area reopens the birthday and due-date dialog with the
            // values the server has stored.
            findViewById(R.id.pregnancy_days_remaining_layout).setOnClickListener(v -> tryShowingPopUpDialog());
            // Passing null leaves the week out of the request, so the server picks the week; the
            // reply then selects that week's tab.
            findViewById(R.id.today_pregnancy_day).setOnClickListener(v -> {
                try {
                    refreshPregnancyInfoViews(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            int smallPadding = appController.returnPixelFromDPI(2);
            int padding = appController.returnPixelFromDPI(12);
            int deviceWidth = DimensionManager.getScreenWidth(PregnancyAssistantActivity.this);
            // Each tab and both spacers are a third of the screen wide minus their side margins.
            // For example, with a 1080 px screen and 6 px for 2 dp, the width is 360 - 12 = 348.
            // The first tab then starts at 6 + 348 + 6 + 6 = 366, and its centre at 366 + 174 =
            // 540 is already mid-screen at scroll 0.
            int halfScreenLeftOver = (deviceWidth / 3) - (smallPadding * 2);
            // spacer so the first week tab can be scrolled to the center
            View space_before = new View(this);
            LinearLayout.LayoutParams spaceParam = new LinearLayout.LayoutParams(halfScreenLeftOver, appController.returnPixelFromDPI(10));
            spaceParam.setMargins(smallPadding, smallPadding / 2, smallPadding, smallPadding / 2);
            space_before.setLayoutParams(spaceParam);
            layout.addView(space_before);
            // Creates tabs for weeks 0 to 40, which are the only keys setPregnancyData can find in
            // weekTabsViews.
            for (int i = 0; i < 41; i++) {
                TextView weekTxt = new TextView(PregnancyAssistantActivity.this);
                weekTxt.setPadding(padding, padding, padding, padding);
                weekTxt.setText(i + "周");
                weekTxt.setTextColor(AppController.colorAccent);
                weekTxt.setTextSize(15);
                weekTxt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                int finalI = i;
                // The click handler serves both real taps and the callOnClick made by
                // setPregnancyData, so it must not fetch again for the week that was just loaded.
                weekTxt.setOnClickListener(v -> {
                    if (lastSelectedWeekTxt != null) {
                        lastSelectedWeekTxt.setBackgroundColor(Color.TRANSPARENT);
                        lastSelectedWeekTxt.setTextColor(AppController.colorAccent);
                        lastSelectedWeekTxt.setElevation(0);
                    }
                    // The selection is moved before any request, so when the reply arrives its tab
                    // already equals lastSelectedWeekTxt and is not clicked a second time.
                    lastSelectedWeekTxt=weekTxt;
                    lastSelectedWeekTxt.setTextColor(AppController.colorLightPinkOther);
                    lastSelectedWeekTxt.setElevation(appController.returnPixelFromDPI(2));
                    lastSelectedWeekTxt.setBackgroundResource(R.drawable.white_background_cornered_20);
                    // Scrolls so the tab's centre lands mid-screen: left + width/2 - screen/2.
                    // With the numbers above, a tab whose left edge is 1000 gives 1000 + 174 - 540
                    // = 634.
                    weekTabsScrollView.smoothScrollTo(weekTxt.getLeft() + (halfScreenLeftOver / 2) - (deviceWidth / 2), 0);
                    // currentSelectedWeek is unboxed to compare with the int, so this is a value
                    // comparison; a tab for the loaded week only changes the highlight.
                    if (currentSelectedWeek == null || currentSelectedWeek != finalI) {
                        try {
                            refreshPregnancyInfoViews(finalI);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The width matches the spacers, which the centering sum in the click handler
                // depends on.
                LinearLayout.LayoutParams weekTxtParams = new LinearLayout.LayoutParams(halfScreenLeftOver, LinearLayout.LayoutParams.WRAP_CONTENT);
                weekTxtParams.setMargins(smallPadding, smallPadding / 2, smallPadding, smallPadding / 2);
                weekTxt.setLayoutParams(weekTxtParams);
                layout.addView(weekTxt);
                weekTabsViews.put(i, weekTxt);
            }

            // spacer so the last week tab can be scrolled to the center
            View space_after = new View(this);
            LinearLayout.LayoutParams storeParam = new LinearLayout.LayoutParams(halfScreenLeftOver, appController.returnPixelFromDPI(10));
            storeParam.setMargins(smallPadding, smallPadding / 2, smallPadding, smallPadding / 2);
            space_after.setLayoutParams(storeParam);
            layout.addView(space_after);

            babyPic = findViewById(R.id.pregnancy_stage_icon);
            daysBeforeBirth = findViewById(R.id.pregnancy_days_remaining);
            height = findViewById(R.id.pregnancy_baby_height);
            weight = findViewById(R.id.pregnancy_baby_weight);
            babyIntro = findViewById(R.id.pregnancy_baby_info);
            momIntro = findViewById(R.id.pregnancy_mom_info);
            tips = findViewById(R.id.pregnancy_tips);

            View growthTableLayout = findViewById(R.id.pregnancy_baby_growth_table);
            bpd = growthTableLayout.findViewById(R.id.pregnancy_bpd);
            hc = growthTableLayout.findViewById(R.id.pregnancy_hc);
            hl = growthTableLayout.findViewById(R.id.pregnancy_hl);
            fl = growthTableLayout.findViewById(R.id.pregnancy_fl);
            fetalH = growthTableLayout.findViewById(R.id.pregnancy_h);
            crl = growthTableLayout.findViewById(R.id.pregnancy_crl);

            PregnancyAssistantActivity activity = this;
            // If any flag value is stored, the dialog was already completed, so data loads at
            // once. An error, or the third callback that runs when the source completes, opens the
            // dialog instead.
            appController.appDataStore.getBooleanFromSharedPreferences("show_pregnancy_update_baby_info_layout").subscribe(
                    not_needed -> refreshPregnancyInfoViews(null),
                    error -> {
                        error.printStackTrace();
                        tryShowingPopUpDialog();
                    },
                    activity::tryShowingPopUpDialog
            );

            ImageView doctorView = findViewById(R.id.doctor_view);
            // Stays hidden unless the doctor request succeeds, so a failed request leaves no dead
            // button on screen.
            doctorView.setVisibility(View.GONE);
            appController.getTokenUserAction("https://test-api.health-app.example/app/merchant/doctor/head", new JSONObject(), serverResult -> {
                if (serverResult.succes) {
                    doctorView.setVisibility(View.VISIBLE);
                    doctorView.setOnClickListener(v -> {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("fromMensCalendar", true);
                        // The flag is passed in the bundle to the question-post screen; what it
                        // changes there is decided by that screen.
                        appController.openActivity(this, CreateQuestionPostActivity.class, bundle);
                    });

                    // lets the doctor button be dragged around; a short tap still counts as a click
                    doctorView.setOnTouchListener(new View.OnTouchListener() {
                        float dX;
                        float dY;
                        private long downTime = 0;
                        // Drag limits leave 70 dp on the right and 75 dp at the bottom so the
                        // button stays on screen.
                        private int maxDragX = (DimensionManager.getScreenWidth(PregnancyAssistantActivity.this) - appController.returnPixelFromDPI(70));
                        private int maxDragY = (DimensionManager.getScreenHeight(PregnancyAssistantActivity.this)) - appController.returnPixelFromDPI(75);

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // Stores the offset between the view's corner and the finger.
                                    // For example, view x 100 and finger 150 give dX -50; a later
                                    // finger x of 300 moves the view to 250.
                                    dX = doctorView.getX() - event.getRawX();
                                    dY = doctorView.getY() - event.getRawY();
                                    downTime = System.currentTimeMillis();
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    float moveToX = event.getRawX() + dX;
                                    float moveToY = event.getRawY() + dY;
                                    // A position outside the open range is skipped for that frame
                                    // rather than clamped, so the button stops at the last
                                    // in-range point.
                                    if (moveToX > 0 && moveToX < maxDragX && moveToY > 0 && moveToY < maxDragY) {
                                        doctorView.animate().x(moveToX).y(moveToY).setDuration(0).start();
                                    }
                                    break;
                                case MotionEvent.ACTION_UP:
                                    // Touches lasting under 100 ms count as taps. The listener
                                    // consumes every down, move and up, so the click listener only
                                    // runs through this performClick.
                                    if ((System.currentTimeMillis() - downTime) < 100) {
                                        view.performClick();
                                    }
                                    break;
                                default:
                                    return false;
                            }
                            // Returning true for down keeps the following move and up events
                            // coming to this listener.
                            return true;
                        }
                    });

                    // The image URL is read from data.img; if that key is missing, JSONObject
                    // throws and the image is not loaded.
                    String img = serverResult.data.getJSONObject("data").getString("img");
                    appController.imageLoader.downloadCustomURL(img, doctorView);
                } else {
                    System.out.println(serverResult.data);
                    Toast.makeText(this, serverResult.data.optString("msg"), Toast.LENGTH_LONG).show();
                }
            }, e -> {
                e.printStackTrace();
            });
            addKnowledgeRecommendUis();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Fetches the stored birthday and due date so the dialog can prefill them; a failed request
     * closes the screen because there is no week data to show without these dates.
     */
    private void tryShowingPopUpDialog() {
        try {
            appController.getTokenUserAction("https://test-api.health-app.example/common/user/userDepthInfo/getTypePregnantInfo", new JSONObject(), serverResult -> {
                if (serverResult.succes) {
                    showPopupDialog(serverResult.data.getJSONObject("data"));
                } else {
                    System.out.println(serverResult.data);
                    Toast.makeText(this, serverResult.data.optString("msg"), Toast.LENGTH_LONG).show();
                }
            }, throwable -> {
                throwable.printStackTrace();
                onBackPressed();
            });
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Back first collapses an expanded share sheet; only a second press, or a press with no sheet
     * open, leaves the screen with the slide animation.
     */
    @Override
    public void onBackPressed() {
        if (postShareBottomSheet != null) {
            if (postShareBottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return;
            }
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Fills and shows the overlay dialog from the server's stored dates; null or empty values
     * leave the fields blank.
     */
    private void showPopupDialog(JSONObject userData) {
        View dialogBox = findViewById(R.id.pregnancy_update_baby_info_layout);
        View momBirthDay = dialogBox.findViewById(R.id.pregnancy_mom_birth_day_layout);
        TextView momBirthDayTxt = momBirthDay.findViewById(R.id.pregnancy_mom_birth_day_txt);
        View dueDayView = dialogBox.findViewById(R.id.pregnancy_due_date_layout);
        TextView dueDayTxt = dueDayView.findViewById(R.id.pregnancy_due_date_txt);
        if (userData == null) {
            dueDayTxt.setText("");
            momBirthDayTxt.setText("");
        } else {
            momBirthDayTxt.setText(userData.optString("birthday", ""));
            dueDayTxt.setText(userData.optString("dueDate", ""));
        }

        // With either date missing the screen cannot show data, so tapping the dim area leaves the
        // screen. With both dates stored, the tap only hides the dialog and the data shown before
        // stays.
        if (userData == null || userData.optString("birthday", "").isEmpty() || userData.optString("dueDate", "").isEmpty()) {
            appController.setTextOnTextView(dialogBox, R.id.pregnancy_update_baby_info_input_text_title,"请设置您的孕产期信息");
            dim_view.setOnClickListener(view -> onBackPressed());
        } else {
            appController.setTextOnTextView(dialogBox, R.id.pregnancy_update_baby_info_input_text_title,"系统已记录您之前设置的孕产期 ");
            dim_view.setOnClickListener(view -> {
                dialogBox.setVisibility(View.GONE);
                dim_view.setVisibility(View.GONE);
            });
        }
        View finishSetUp = dialogBox.findViewById(R.id.confirm);

        // Only fades the confirm button to hint at missing dates; it stays clickable, and the
        // confirm handler shows which date is missing.
        Runnable disableSetUpButton = () -> {
            if (dueDayTxt.getText().toString().isEmpty() || momBirthDayTxt.getText().toString().isEmpty()) {
                finishSetUp.setAlpha(0.3f);
            } else {
                finishSetUp.setAlpha(1f);
            }
        };

        // Each picked date is written as a date stamp with "-" separators, and the fade is
        // re-checked after every pick.
        momBirthDay.setOnClickListener(v -> appController.getDate(this, date -> {
            momBirthDayTxt.setText(appController.getDateStamp(date, "-"));
            disableSetUpButton.run();
        }));
        dueDayView.setOnClickListener(v -> appController.getDate(this, date -> {
            dueDayTxt.setText(appController.getDateStamp(date, "-"));
            disableSetUpButton.run();
        }));

        // swallow clicks so they don't reach the dim view behind the dialog
        dialogBox.setOnClickListener(v -> {
        });
        dialogBox.setVisibility(View.VISIBLE);
        dim_view.setVisibility(View.VISIBLE);

        // Checks the birthday first, then the due date, and shows one toast for the first empty
        // field.
        finishSetUp.setOnClickListener(v -> {
            try {
                if (momBirthDayTxt.getText().toString().isEmpty()) {
                    Toast.makeText(PregnancyAssistantActivity.this, "请选择您的生日", Toast.LENGTH_LONG).show();
                    return;
                }
                if (dueDayTxt.getText().toString().isEmpty()) {
                    Toast.makeText(PregnancyAssistantActivity.this, "请选择您的预产期", Toast.LENGTH_LONG).show();
                    return;
                }

                // The body holds a fixed type of 2 and the two date strings exactly as shown in
                // the fields.
                JSONObject body = new JSONObject().put("type", 2);
                body.put("userBirthday", momBirthDayTxt.getText().toString());
                body.put("dueDate", dueDayTxt.getText().toString());
                appController.postJsonTokenUserAction("https://test-api.health-app.example/common/user/userDepthInfo/updatePregnancyInfo", body, serverResult -> {
                    if (serverResult.succes) {
                        dialogBox.setVisibility(View.GONE);
                        dim_view.setVisibility(View.GONE);
                        // Storing the flag makes the next launch skip the dialog and load data
                        // directly; after that, the refresh with null loads the server-chosen
                        // week.
                        appController.appDataStore.putBooleanInSharedPreferenceSync("show_pregnancy_update_baby_info_layout", true);
                        refreshPregnancyInfoViews(null);
                    } else {
                        // On failure the button is made clickable and fully opaque again so the
                        // user can retry.
                        finishSetUp.setClickable(true);
                        finishSetUp.setAlpha(1f);
                        System.out.println(serverResult.data);
                        Toast.makeText(this, serverResult.data.optString("msg"), Toast.LENGTH_LONG).show();
                    }
                }, error -> {
                    error.printStackTrace();
                    appController.onUniversalError(error,null);
                    finishSetUp.setClickable(true);
                    finishSetUp.setAlpha(1f);
                });
                // The button is disabled after the request is sent; both failure callbacks undo
                // this and the success callback hides the dialog.
                finishSetUp.setClickable(false);
                finishSetUp.setAlpha(0.3f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Sets the initial fade from the prefilled values.
        disableSetUpButton.run();
    }

    /**
     * Requests one week's data, or lets the server choose when weeks is null. Success goes to
     * setPregnancyData; failure shows the server's message or goes to the shared error handler.
     */
    private void refreshPregnancyInfoViews(Integer weeks) throws Exception {
        JSONObject body = new JSONObject();
        if (weeks != null) {
            body.put("week", weeks);
        }
        appController.getTokenUserAction("https://test-api.health-app.example/common/user/pregnancyData/getPregnancyDataByWeek", body, serverResult -> {
            if (serverResult.succes) {
                setPregnancyData(serverResult.data.getJSONObject("data"));
            } else {
                System.out.println(serverResult.data);
                Toast.makeText(this, serverResult.data.optString("msg"), Toast.LENGTH_LONG).show();
            }
        }, error -> {
            error.printStackTrace();
            appController.onUniversalError(error,null);
        });
    }

    /**
     * getString and getInt throw on a missing key. A reply without babyPic therefore updates
     * nothing, and one without week skips the tab sync.
     */
    private void setPregnancyData(JSONObject data) throws Exception {
        // The picture is loaded at 105 dp by 105 dp.
        appController.imageLoader.downloadCustomURL(data.getString("babyPic"), babyPic, appController.returnPixelFromDPI(105), appController.returnPixelFromDPI(105));
        height.setText("身高：" + appController.correctPrice(data.opt("height")) + " cm");
        weight.setText("体重：" + appController.correctPrice(data.opt("weight")) + "g");
        babyIntro.setText(data.optString("babyIntro"));
        momIntro.setText(data.optString("momIntro"));
        tips.setText(data.optString("tips"));
        bpd.setText(data.optString("bpd"));
        hc.setText(data.optString("hc"));
        hl.setText(data.optString("hl"));
        fl.setText(data.optString("fl"));
        fetalH.setText(data.optString("h"));
        crl.setText(data.optString("crl"));
        // opt returns the raw value, so a missing key leaves no number in the text.
        daysBeforeBirth.setText("距出生还有" + data.opt("daysBeforeBirth") + "天");
        // Must be set before the tab click below, so the click sees the week as already loaded and
        // does not fetch again.
        currentSelectedWeek = data.getInt("week");
        // Assumes the week is one of the keys 0 to 40. The first reply always selects its tab;
        // later replies click only when the tab differs from the highlighted one.
        if (lastSelectedWeekTxt == null) {
            weekTabsViews.get(currentSelectedWeek).callOnClick();
        } else {
            if (weekTabsViews.get(currentSelectedWeek) != lastSelectedWeekTxt) {
                weekTabsViews.get(currentSelectedWeek).callOnClick();
            }
        }

    }

    /**
     * Builds the sheet and its callbacks only on first use. Every call reassigns the dim view's
     * click to collapse the sheet, because the dialog may have replaced it.
     */
    private void openPostShareBottomSheet() {
        try {
            if (postShareBottomSheet == null) {
                View bottom_sheet = findViewById(R.id.share_post_bottom_sheet);
                postShareBottomSheet = BottomSheetBehavior.from(bottom_sheet);
                postShareBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        // Expanded and collapsed states show and hide the dim view, which
                        // onBackPressed and the cancel button also use through these callbacks.
                        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                            dim_view.setVisibility(View.VISIBLE);
                        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            dim_view.setVisibility(View.GONE);
                        } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            // A drag is turned straight back into the expanded state, so the sheet
                            // is closed only through cancel, the dim view or back.
                            postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    }
                });


                bottom_sheet.findViewById(R.id.share_wechat_moments).setOnClickListener(v -> {
                    sharePostOnWechat(false);
                });

                bottom_sheet.findViewById(R.id.share_wechat_chat).setOnClickListener(v -> {
                    sharePostOnWechat(true);
                });

                bottom_sheet.findViewById(R.id.cancel).setOnClickListener(v -> {
                    postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                });
            }
            dim_view.setOnClickListener(v -> {
                postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            postShareBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true sends the fixed link, title and description to the chat share method and false to the
     * moments share method; thumb may be null.
     */
    private void share(boolean isChatOrMoments, Bitmap thumb) {
        try {
            String link = "https://app.health-app.example/misc-web/app-download.html";
            String title = "示例医生-孕产助手";
            String desc = "产检提醒、宝宝成长轨迹、科学孕育、专家问答，准妈妈需要的统统有";
            if (isChatOrMoments) {
                appController.shareTextOnWechat(link, title, desc, thumb);
            } else {
                appController.shareMomentsOnWechat(link, title, desc, thumb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collapses the sheet first, then decodes the bundled thumbnail on the io scheduler and shares
     * on the main thread.
     */
    private void sharePostOnWechat(boolean isChatOrMoments) {
        postShareBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        try {
            Single
                    .fromCallable(() -> {
                        return BitmapFactory.decodeResource(getResources(), R.drawable.share_pregnant_assist);
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> {
                        share(isChatOrMoments, bitmap);
                    }, throwable -> {
                        throwable.printStackTrace();
                        share(isChatOrMoments, null);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills two recommendation slots and a product list from one response, and hides whichever
     * parts have nothing to show.
     */
    private void addKnowledgeRecommendUis() throws Exception{
        appController.getTokenUserAction("https://test-api.health-app.example/common/user/pregnancyKnowledge/recommend",
                new JSONObject(),serverResult -> {
                    if(serverResult.succes){
                        JSONObject response = serverResult.data.getJSONObject("data");
                        boolean hasAtLeastOneToShow=false;
                        // Binds one item to the slot with the given view id: title, image or
                        // placeholder, play icon, time, source name and logo, and a click handler.
                        BiConsumer<Integer, JSONObject> updateView =(id,item)->{
                            View contentView = findViewById(id);
                            appController.setTextOnTextView(contentView,R.id.post_title,item.optString("title"));
                            ImageView post_image =contentView.findViewById(R.id.post_content_image);
                            // An empty img shows the placeholder; otherwise the image is loaded at
                            // 100 dp by 75 dp.
                            if (item.optString("img").isEmpty()){
                                post_image.setImageResource(R.drawable.image_placeholder);
                            }else {
                                appController.imageLoader.downloadCustomURL(item.optString("img"),post_image,appController.returnPixelFromDPI(100),appController.returnPixelFromDPI(75));
                            }
                            View play_icon = contentView.findViewById(R.id.play_video_icon);
                            // Type 1 hides the play icon; every other type shows it, and the click
                            // handler below uses that visibility to pick the screen to open.
                            play_icon.setVisibility(item.optInt("type")==1?View.GONE:View.VISIBLE);
                            // updatetime is in seconds, so it is multiplied by 1000 to get the
                            // milliseconds setDateStamp receives.
                            appController.setDateStamp(contentView.findViewById(R.id.post_time),item.optLong("updatetime")*1000);
                            TextView org_name =  contentView.findViewById(R.id.post_org_name);
                            ImageView org_image=contentView.findViewById(R.id.post_org_img);
                            org_name.setText(item.optString("orginazationName"));
                            appController.imageLoader.downloadCustomURL(item.getString("orginazationHead"),org_image);

                            contentView.setOnClickListener(v->{
                                try {
                                    // With the icon visible, the full post is fetched first and
                                    // passed as JSON to the video screen. Otherwise only the
                                    // content id is passed, and the image screen opens for result
                                    // with request code 10.
                                    if(play_icon.getVisibility()==View.VISIBLE){
                                        appController.serverDataHandler.performHTTPGETRequestCustomStatus("https://appapi.health-app.example/apijson/org_content"
                                                ,new JSONObject().put("uid", AppController.uid).put("cid",item.get("id").toString())).subscribe(getResult->{
                                            try {
                                                JSONObject data = getResult.data.getJSONObject("data");
                                                Bundle bundle = new Bundle();
                                                bundle.putString("post",data.toString());
                                                bundle.putBoolean("subscribed",false);
                                                if(item.has("channel")){
                                                    bundle.putString("channel_id",item.getJSONObject("channel").getString("channel_id"));
                                                }
                                                appController.openActivity(this,VideoPostContentActivity.class,bundle);
                                            }catch (Exception e){e.printStackTrace();}
                                        },throwable -> throwable.printStackTrace());
                                    }else {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("cid",item.get("id").toString());
                                        bundle.putBoolean("subscribed",false);
                                        if(item.has("channel")){
                                            bundle.putString("channel_id",item.getJSONObject("channel").getString("channel_id"));
                                        }
                                        appController.openActivityForResult(this, ImagePostContentActivity.class, 10, bundle);
                                    }
                                    // The click is logged right after the open or fetch starts,
                                    // not after the screen opens.
                                    appController.logUserEvent("2", "discover_article_click"
                                            , item.opt("id").toString(), item.optString("title", ""));
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            });
                        };


                        // Only a JSON object counts; a missing key, null or any other type hides
                        // the slot and its divider line.
                        if (response.opt("video") instanceof  JSONObject){
                            updateView.accept(R.id.pregnancy_content_1,response.getJSONObject("video"));
                            hasAtLeastOneToShow=true;
                        }else {
                            findViewById(R.id.pregnancy_content_1_line).setVisibility(View.GONE);
                            findViewById(R.id.pregnancy_content_1).setVisibility(View.GONE);
                        }

                        if (response.opt("article") instanceof  JSONObject){
                            updateView.accept(R.id.pregnancy_content_2,response.getJSONObject("article"));
                            hasAtLeastOneToShow=true;
                        }else {
                            findViewById(R.id.pregnancy_content_2_line).setVisibility(View.GONE);
                            findViewById(R.id.pregnancy_content_2).setVisibility(View.GONE);
                        }

                        // With neither slot filled, the section title is hidden as well.
                        if (!hasAtLeastOneToShow){
                            findViewById(R.id.pregnancy_content_title).setVisibility(View.GONE);
                        }

                        // A non-empty productList fills a horizontal list with 120 dp items drawn
                        // with elevation.
                        if (response.opt("productList") instanceof JSONArray && response.optJSONArray("productList").length()>0){
                            RecyclerView recyclerView = findViewById(R.id.recycler_view);
                            recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
                            ProductRecyclerItem item = new ProductRecyclerItem(this,response.getJSONArray("productList"),0, appController.returnPixelFromDPI(120),appController.returnPixelFromDPI(120),appController.returnPixelFromDPI(120),true);
                            item.setItemIsElevated(true);
                            recyclerView.setAdapter(item);
                        }else {
                            // Without products, only the list title is hidden if a slot has
                            // content; otherwise the whole section is hidden.
                            if(hasAtLeastOneToShow){
                                findViewById(R.id.recycler_view_title).setVisibility(View.GONE);
                            }
                            else {
                                findViewById(R.id.pregnancy_knowledge_product_layout).setVisibility(View.GONE);
                            }
                        }

                    }else {
                        System.out.println(serverResult.data);
                        Toast.makeText(this, serverResult.data.optString("msg"), Toast.LENGTH_LONG).show();
                    }
                }, throwable -> throwable.printStackTrace());
    }
}
