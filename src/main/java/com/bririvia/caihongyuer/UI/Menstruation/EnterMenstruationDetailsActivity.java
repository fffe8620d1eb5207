/*
 * Collects menstrual-cycle settings and saves them to the server. The settings are the last
 * period's start date, period length, cycle length, reminder days and a morning or afternoon flag.
 * Every picker writes into one shared JSONObject, userSetting, and then calls refreshSaveButton,
 * which dims the save button until all five keys exist. When the intent carries "data", the form
 * is in edit mode: the saved values are prefilled and the date row is hidden. A successful save in
 * edit mode returns RESULT_OK to the caller. Otherwise, when there is no incoming date, a
 * successful save opens MenstruationCalenderActivity and finishes this screen.
 */
package com.bririvia.caihongyuer.UI.Menstruation;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class EnterMenstruationDetailsActivity extends AppCompatActivity
{
    private AppController appController;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Shared state for every listener below. The save button reads this object, so its
            // keys must match the names the server endpoint expects.
            JSONObject userSetting = new JSONObject();
            appController = ((AppController) getApplication());

            setContentView(R.layout.activity_enter_menstruation_details);
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());

            View saveButton = findViewById(R.id.save);

            // Shows the button at full opacity only when all five keys are present, and at 0.3
            // otherwise. The button stays clickable, and the save handler reports whichever key is
            // missing.
            Runnable refreshSaveButton = () -> saveButton.setAlpha((userSetting.has("latestFirstDate") &&
                            userSetting.has("periodDuration") &&
                            userSetting.has("periodCircle") &&
                            userSetting.has("warnDays") &&
                            userSetting.has("warnFlag")
            ) ? 1 : 0.3F);

            View selectLastPeriodDate = findViewById(R.id.select_last_period_date);

            // Stays null for a new setup. Later it decides whether a successful save opens the
            // calendar or returns a result.
            String periodDate = null;

            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("data"))
            {
                // Any missing key in the incoming JSON throws into the outer catch, which closes
                // the screen.
                JSONObject data = new JSONObject(getIntent().getExtras().getString("data"));

                periodDate = data.getString("latestFirstDate");
                // The start date cannot be changed while editing. The incoming value is kept as
                // is.
                selectLastPeriodDate.setVisibility(View.GONE);

                userSetting.put("latestFirstDate", periodDate);

                userSetting.put("periodDuration", data.get("periodDuration"));
                ((TextView)findViewById(R.id.select_menstruation_cycle_duration_str)).setText(data.getString("periodDuration") + "天");

                userSetting.put("periodCircle", data.get("periodCircle"));
                ((TextView)findViewById(R.id.select_menstruation_cycle_monthly_interval_str)).setText(data.getString("periodCircle") + "天");

                int day = data.getInt("warnDays");
                int half = data.getInt("warnFlag");
                // Reminder text is "提前" (ahead) plus the day count plus "天" (days), then 上午
                // (morning) for flag 1 or 下午 (afternoon) for any other flag. For example, warnDays
                // 2 and warnFlag 2 show "提前2天 下午".
                String days = "提前" + day + "天";
                String duration = days + " " + ((half == 1) ? "上午" : "下午");
                userSetting.put("warnDays", data.get("warnDays"));
                userSetting.put("warnFlag", data.get("warnFlag"));
                ((TextView)findViewById(R.id.menstruation_cycle_reminder_str)).setText(duration);
            }
            else
            {
                selectLastPeriodDate.setVisibility(View.VISIBLE);
                // The date picker's timestamp is formatted twice: with "." separators for the
                // visible label, and with "-" separators for the value sent to the server.
                selectLastPeriodDate.setOnClickListener(v -> appController.getDate(this, timestamp ->
                {
                    ((TextView) v.findViewById(R.id.select_last_period_date_str)).setText(appController.getDateStamp(timestamp, "."));
                    userSetting.put("latestFirstDate", appController.getDateStamp(timestamp, "-"));
                    refreshSaveButton.run();
                }));
            }

            findViewById(R.id.select_menstruation_cycle_duration).setOnClickListener(v -> {
                List<String> options1Items = new ArrayList<>();

                // Builds the labels "1天" through "15天", each holding its list size plus one as the
                // number.
                while (options1Items.size() < 15)
                {
                    options1Items.add(options1Items.size() + 1 + "天");
                }

                OptionsPickerView pvOptions = new OptionsPickerBuilder(EnterMenstruationDetailsActivity.this, (options1, option2, options3, v1) -> {
                    try
                    {
                        appController.setTextOnTextView(v, R.id.select_menstruation_cycle_duration_str, options1Items.get(options1));
                        // Stores the number, not the label, by stripping 天 and parsing: "5天"
                        // becomes 5.
                        userSetting.put("periodDuration", Integer.parseInt(options1Items.get(options1).replace("天", "")));
                        refreshSaveButton.run();
                    }
                    catch (Exception err)
                    {
                        err.printStackTrace();
                    }
                }).setSubmitText("完成")
                .setCancelText("取消")
                .setTitleText("经期长度")
                .setSubCalSize(15)
                .setTitleSize(17)
                .setTitleColor(AppController.colorGray)
                .setSubmitColor(AppController.colorBlue)
                .setCancelColor(AppController.colorBlue)
                .setTextColorCenter(AppController.colorGray)
                .build();

                pvOptions.setPicker(options1Items);//添加数据源.

                // Preselects "3天", which is index 2 in the list.
                pvOptions.setSelectOptions(options1Items.indexOf("3天"));
                pvOptions.show();
            });

            findViewById(R.id.select_menstruation_cycle_monthly_interval).setOnClickListener(v ->
            {
                final List<String> options1Items = new ArrayList<>();
                // Cycle choices run from 15 to 60 days, which is 46 labels.
                for (int i = 15; i < 61; i++)
                {
                    options1Items.add(i + "天");
                }

                OptionsPickerView pvOptions = new OptionsPickerBuilder(EnterMenstruationDetailsActivity.this, (options1, option2, options3, v1) ->
                {
                    try
                    {
                        appController.setTextOnTextView(v, R.id.select_menstruation_cycle_monthly_interval_str, options1Items.get(options1));
                        userSetting.put("periodCircle", Integer.parseInt(options1Items.get(options1).replace("天", "")));
                        refreshSaveButton.run();
                    }
                    catch (Exception err)
                    {
                        err.printStackTrace();
                    }
                })
                        .setSubmitText("完成")
                        .setCancelText("取消")
                        .setTitleText("周期长度")
                        .setSubCalSize(15)
                        .setTitleSize(17)
                        .setTitleColor(AppController.colorGray)
                        .setSubmitColor(AppController.colorBlue)
                        .setCancelColor(AppController.colorBlue)
                        .setTextColorCenter(AppController.colorGray)
                        .build();

                pvOptions.setPicker(options1Items);//添加数据源.

                // Preselects "30天", which is index 15 because the list starts at 15.
                pvOptions.setSelectOptions(options1Items.indexOf("30天"));
                pvOptions.show();
            });

            // Default reminder only when no saved setting was loaded
            if (!userSetting.has("warnDays") || !userSetting.has("warnFlag"))
            {
                // Both defaults are 1, which is what choosing 提前1天 上午 in the reminder picker would
                // store. A new form therefore needs only the date, duration and cycle to turn the
                // button fully opaque.
                userSetting.put("warnDays", 1).put("warnFlag", 1);
            }
            findViewById(R.id.menstruation_cycle_reminder).setOnClickListener(v ->
            {
                List<String> mItems1 = Arrays.asList("提前1天", "提前2天", "提前3天");
                List<String> mItems2 = Arrays.asList("上午", "下午");

                OptionsPickerView pvNoLinkOptions = new OptionsPickerBuilder(EnterMenstruationDetailsActivity.this, (options1, option2, options3, v1) -> {
                    // 返回的分别是三个级别的选中位置
                    try
                    {
                        appController.setTextOnTextView(v, R.id.menstruation_cycle_reminder_str, mItems1.get(options1) + " " + mItems2.get(option2));
                        // Turns the day label into 1, 2 or 3, so the value equals the picked index
                        // plus one.
                        int dicLocation = 0;
                        if (mItems1.get(options1).equals("提前1天"))
                        {
                            dicLocation = 1;
                        }
                        else if (mItems1.get(options1).equals("提前2天"))
                        {

                            dicLocation = 2;
                        }
                        else if (mItems1.get(options1).equals("提前3天"))
                        {
                            dicLocation = 3;
                        }

                        // Morning is stored as 1 and afternoon as 2, matching how the edit-mode
                        // prefill decodes warnFlag.
                        int zsLocation = 1;
                        if (mItems2.get(option2).contains("上午"))
                        {
                            zsLocation = 1;
                        }
                        else
                        {
                            zsLocation = 2;
                        }

                        userSetting.put("warnDays", dicLocation);
                        userSetting.put("warnFlag", zsLocation);
                        refreshSaveButton.run();
                    }
                    catch (Exception err)
                    {
                        err.printStackTrace();
                    }
                })

                        .setSubmitText("完成")
                        .setCancelText("取消")
                        .setTitleText("经期开始提醒")
                        .setSubCalSize(15)
                        .setTitleSize(17)
                        .setTitleColor(AppController.colorGray)
                        .setSubmitColor(AppController.colorBlue)
                        .setCancelColor(AppController.colorBlue)
                        .setTextColorCenter(AppController.colorGray)
                        .build();
                // Two independent wheels, one for days and one for the half of the day, with no
                // third wheel. The callback receives each wheel's index separately as options1 and
                // option2.
                pvNoLinkOptions.setNPicker(mItems1, mItems2, null);
                pvNoLinkOptions.show();
            });

            // A final copy so the save lambda can read the edit-mode marker.
            String finalPeriodDate = periodDate;
            saveButton.setOnClickListener(v ->
            {
                try
                {
                    // Checks keys in the order the form shows them and toasts only the first
                    // missing one.
                    if (!userSetting.has("latestFirstDate"))
                    {
                        Toast.makeText(this, "请选择最近一次月经的第一天", Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!userSetting.has("periodDuration"))
                    {
                        Toast.makeText(this, "请选择经期长度", Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!userSetting.has("periodCircle"))
                    {
                        Toast.makeText(this, "请选择周期长度", Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!userSetting.has("warnDays") || !userSetting.has("warnFlag"))
                    {
                        Toast.makeText(this, "请选择经期开始提醒", Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        // Both the success and error callbacks re-enable the button, whose
                        // clickability is turned off once the request has been issued.
                        appController.postJsonTokenUserAction("https://test-api.app.example/common/user/userPeriodSetting/save",
                                userSetting,
                                serverResponse ->
                                {
                                    v.setClickable(true);
                                    if (serverResponse.succes)
                                    {
                                        // A null date means a first-time setup, so the user moves
                                        // on to the calendar. In edit mode the caller is told the
                                        // save succeeded.
                                        if (finalPeriodDate == null)
                                        {
                                            appController.openActivity(EnterMenstruationDetailsActivity.this, MenstruationCalenderActivity.class);
                                            finishAfterTransition();
                                        }
                                        else
                                        {
                                            setResult(Activity.RESULT_OK);
                                            onBackPressed();
                                        }
                                    }
                                    else
                                    {
                                        // On failure the server's "msg" text is shown. getString
                                        // throws if that key is absent.
                                        Toast.makeText(this, serverResponse.data.getString("msg"), Toast.LENGTH_LONG).show();
                                        System.out.println(serverResponse.data);
                                    }
                                },
                                e ->
                                {
                                    e.printStackTrace();
                                    v.setClickable(true);
                                });

                        // Blocks repeat taps while the request is pending.
                        v.setClickable(false);
                    }
                }
                catch (Exception err)
                {
                    err.printStackTrace();
                }

            });

            // Sets the initial dimmed or full state once the prefill and defaults are in place.
            refreshSaveButton.run();
        }
        catch (Exception err)
        {
            err.printStackTrace();
            // Any error while building the form closes the screen instead of leaving a partial
            // form.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Uses the same slide-back animation for both the toolbar back button and the system back
        // button.
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
