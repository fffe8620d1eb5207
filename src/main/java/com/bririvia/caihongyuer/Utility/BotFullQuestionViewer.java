/*
 * Shows an overlay inside rootView that lists chatbot questions grouped under tab titles loaded
 * from the server. While the request runs, a spinner is shown in a panel sized to 70% of the
 * screen height. On success it builds one chip per tab; tapping a chip fills the question list,
 * and tapping a question passes its text to onDone and removes the overlay. A failed request just
 * removes the overlay.
 */
package com.bririvia.caihongyuer.Utility;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.bririvia.caihongyuer.R;
import com.pnikosis.materialishprogress.ProgressWheel;

import java8.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class BotFullQuestionViewer {
    public static void show(Activity activity, ViewGroup rootView, String linkedHeadingTabTitle, Consumer<String> onDone)
            throws Exception {
        AppController appController = (AppController) activity.getApplication();
        View view = LayoutInflater.from(activity).inflate(R.layout.bot_full_question_list_viewer, rootView, false);
        rootView.addView(view);
        view.setElevation(appController.returnPixelFromDPI(5));
        view.getBackground().setAlpha(100);
        // An empty listener swallows taps until the data arrives, so the overlay neither closes
        // nor passes taps to views below.
        view.setOnClickListener((newView) -> {});
        View childView = view.findViewById(R.id.bot_full_question_viewer_child);
        // e.g. a 2000 px screen gives a 1400 px panel.
        int height2 = (int) (DimensionManager.getScreenHeight(activity) * 0.7);
        ViewGroup.LayoutParams layoutParams2 = childView.getLayoutParams();
        layoutParams2.height = height2;
        childView.setLayoutParams(layoutParams2);


        ProgressWheel progressWheel1 = view.findViewById(R.id.spinner);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressWheel1.getLayoutParams();
        // Puts the spinner roughly mid-panel: for a 1400 px panel the bottom margin is 700 px
        // minus 50 dp in pixels.
        layoutParams.bottomMargin = (height2 / 2) - appController.returnPixelFromDPI(50);
        progressWheel1.setLayoutParams(layoutParams);

        JSONObject dataWill = new JSONObject();
        // The request body is empty; the response is read as data -> array of objects with
        // tab_title and questions.
        appController.postUidUserAction("/chatbot/request_user_full_question_list", dataWill,
                (status) -> {
                    progressWheel1.setVisibility(View.GONE);
                    progressWheel1.stopSpinning();
                    if (!status.succes) {
                        rootView.removeView(view);
                        return;
                    }
                    // Once loaded, tapping the dimmed background closes the overlay, while the
                    // empty listener on the panel keeps taps inside it from doing so.
                    view.setOnClickListener((v)->{
                        rootView.removeView(view);
                    });
                    childView.setOnClickListener((v)->{});
                    view.findViewById(R.id.close_view).setOnClickListener((newView) -> {
                        rootView.removeView(view);
                    });
                    FlexboxLayout headingListLinearLayout = view.findViewById(R.id.question_heading_list_linear_layout);
                    LinearLayout questionLinearLayout1 = view.findViewById(R.id.questions_list_layout);
                    questionLinearLayout1.removeAllViews();
                    headingListLinearLayout.removeAllViews();
                    JSONArray list = status.data.getJSONArray("data");
                    int defaultFocusIndex = 0;
                    int padding_8dp = appController.returnPixelFromDPI(8);
                    int padding_4dp = appController.returnPixelFromDPI(4);
                    int padding_7dp = appController.returnPixelFromDPI(7);
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        String tabTitle = item.getString("tab_title");
                        JSONArray questions = item.getJSONArray("questions");
                        // The last tab whose title matches is focused; with no match the first tab
                        // is.
                        defaultFocusIndex = tabTitle.equals(linkedHeadingTabTitle) ? i : defaultFocusIndex;
                        TextView eachTextView = new TextView(activity);
                        eachTextView.setText(tabTitle);
                        eachTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        eachTextView.setTypeface(Typeface.DEFAULT);
                        eachTextView.setTextColor(AppController.colorGray);
                        // Chips get 12 dp horizontal and 4 dp vertical padding.
                        eachTextView.setPadding(padding_8dp + padding_4dp, padding_4dp,
                                padding_8dp + padding_4dp, padding_4dp);
                        eachTextView.setBackgroundResource(R.drawable.white_background_12_gray_outline);
                        FlexboxLayout.LayoutParams layoutParams1 = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams1.setMarginEnd(padding_8dp);
                        layoutParams1.bottomMargin = padding_4dp;
                        headingListLinearLayout.addView(eachTextView, layoutParams1);
                        eachTextView.setOnClickListener((onView) -> {
                            try {
                                questionLinearLayout1.removeAllViews();
                                // The question container's tag holds the selected chip, so the
                                // previously selected one is reset before the new one is
                                // highlighted.
                                TextView prevTextView = (TextView) questionLinearLayout1.getTag();
                                if (prevTextView != null) {
                                    prevTextView.setTypeface(Typeface.DEFAULT);
                                    prevTextView.setBackgroundResource(R.drawable.white_background_12_gray_outline);
                                }
                                questionLinearLayout1.setTag(eachTextView);
                                eachTextView.setTypeface(Typeface.DEFAULT_BOLD);
                                eachTextView.setBackgroundResource(R.drawable.light_purple_gray_background_12_blue_outline);
                                // we got the correct list, populate questions now
                                for (int j = 0; j < questions.length(); j++) {
                                    String question = questions.getString(j);
                                    TextView textView = new TextView(activity);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                    textView.setTextColor(AppController.colorGray);
                                    // Questions are numbered from 1, e.g. "1. " before the first.
                                    textView.setText((j + 1) + ". " + question);
                                    textView.setPadding(0, padding_7dp, 0, padding_7dp);
                                    textView.setCompoundDrawablePadding(padding_8dp);
                                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right_gray_16, 0);
                                    textView.setOnClickListener((eachQuestionTv)-> {
                                        try {
                                            // The overlay is removed only after onDone returns
                                            // without throwing.
                                            onDone.accept(question);
                                            rootView.removeView(view);
                                        }catch (Exception ex){
                                            ex.printStackTrace();
                                        }
                                    });
                                    questionLinearLayout1.addView(textView);
                                    View divider1 = new View(activity);
                                    divider1.setBackgroundColor(AppController.colorLine);
                                    questionLinearLayout1.addView(divider1,
                                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        });
                    }
                    // Selects the default tab by simulating its click; with an empty list nothing
                    // is selected and the question list stays empty.
                    if (headingListLinearLayout.getChildCount() > defaultFocusIndex)
                        headingListLinearLayout.getChildAt(defaultFocusIndex).callOnClick();
                }, (error) -> {
                    error.printStackTrace();
                    progressWheel1.setVisibility(View.GONE);
                    progressWheel1.stopSpinning();
                    rootView.removeView(view);
                });
        progressWheel1.setVisibility(View.VISIBLE);
        progressWheel1.spin();
    }
}
