/*
 * Collects profile details for one of three user kinds, each on its own tab, and posts them as
 * JSON to a server endpoint. Tapping a tab sets `type`, shows that tab's input layout, hides the
 * previously shown one and restyles the tab headers through the shared `lastSelectedTab` and
 * `onLastTabUnSelected` fields. Date rows open a date picker through `AppController.getDate`,
 * store the picked value in a nullable `Long` field and show it formatted. After each change, a
 * per-tab completeness check enables or dims the confirm button. `uploadInfo` then builds the
 * payload for the current `type`, and its success and error callbacks decide whether the screen
 * closes.
 */
package com.bririvia.caihongyuer.UI.User;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class UserProfileSettingsActivity extends AppCompatActivity {
    /**
     * Comes from `getApplication()`; it provides the shared-preference store, the date picker, the
     * authenticated POST helper and the shared error handler.
     */
    private AppController appController;

    /**
     * The upload button. It is "disabled" by setting clickable false and alpha 0.3, and "enabled"
     * by clickable true and alpha 1.0; every handler below uses that same pair.
     */
    private View confirm;

    private int type; // 1:lady; 2: pregnant_lady; 3: baby
    /**
     * Each date is null until the user picks it, and the completeness checks test for exactly that
     * null.
     */
    private Long lady_birthdate, pregnant_lady_birthdate, pregnant_lady_baby_birthdate;
    private Long mums_birthdate, baby_birthdate;
    private Integer baby_gender; // 1 : male; 2: female

    /**
     * Holds the input layout, not the header, of the currently selected tab; it is null only
     * before the first tab click.
     */
    private View lastSelectedTab;
    /**
     * Assigned together with `lastSelectedTab`, so it is non-null whenever `lastSelectedTab` is;
     * running it returns the previously selected header to its normal typeface and gray avatar.
     */
    private Runnable onLastTabUnSelected;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_settings);
        try {
            appController = (AppController) getApplication();

            // `confirm` must be assigned before `initialiseLadyTab` runs, because that method
            // fires a tab click whose handler touches the button.
            confirm = findViewById(R.id.confirm);
            confirm.setOnClickListener(view -> uploadInfo());

            findViewById(R.id.skip).setOnClickListener(view ->{
                // Skipping uploads nothing; it only stores the flag as true before closing.
                appController.appDataStore.putBooleanInSharedPreference("checkIfShouldShowBabyCouponLayout",true);
                finish();
            });

            // The lady tab is initialised first and selects itself at the end, so the screen opens
            // with `type` set to 1.
            initialiseLadyTab();
            initialisePregnantLadyTab();
            initialiseBabyLayout();

        } catch (Exception e) {
            e.printStackTrace();
            // `onBackPressed` is overridden with an empty body in this class.
            onBackPressed();
        }
    }

    /**
     * Formats epoch milliseconds as year-month-day with a zero-padded month and day, using the
     * device's default time zone. A new formatter is built on each call.
     */
    private String getFormattedDate(final long date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(new Date(date));
    }

    private void uploadInfo() {
        try {
            // Only the fields that belong to the current `type` are added; for any other value,
            // just `"type"` is posted. Passing a null `Long` to `getFormattedDate` would throw on
            // unboxing, and the catch below would swallow it.
            JSONObject postData = new JSONObject().put("type", type);
            if (type == 1)
                postData.put("userBirthday", getFormattedDate(lady_birthdate));
            else if (type == 2) {
                postData.put("userBirthday", getFormattedDate(pregnant_lady_birthdate));
                postData.put("dueDate", getFormattedDate(pregnant_lady_baby_birthdate));
            } else if (type == 3) {
                postData.put("userBirthday", getFormattedDate(mums_birthdate));
                postData.put("babyBirthday", getFormattedDate(baby_birthdate));
                postData.put("babyGender", baby_gender);
            }
            appController.postJsonTokenUserAction("https://test-api.example/common/user/userDepthInfo/updatePregnancyInfo", postData, result -> {
                // On success the screen closes. On failure the button is re-enabled and the
                // server's `msg` text is shown.
                if (result.succes)
                    finish();
                else {
                    confirm.setClickable(true);
                    confirm.setAlpha(1.0f);
                    System.out.println(result.data);
                    Toast.makeText(UserProfileSettingsActivity.this, result.data.optString("msg"), Toast.LENGTH_LONG).show();
                }
            }, error -> {
                error.printStackTrace();
                // On a transport error, the shared handler is called and the button is re-enabled
                // so the user can retry.
                appController.onUniversalError(error, null);
                confirm.setClickable(true);
                confirm.setAlpha(1.0f);
            });
            // The button is dimmed once the request has been handed off, so it cannot be pressed
            // twice while the request is pending; both callbacks above restore it.
            confirm.setClickable(false);
            confirm.setAlpha(0.3f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initialisePregnantLadyTab() {
        final View tabLayout = findViewById(R.id.pregnant_lady_tab_layout);

        final View tab = findViewById(R.id.pregnant_lady_tab);
        final TextView title = tab.findViewById(R.id.pregnant_lady_tab_title);
        final ImageView avatar = tab.findViewById(R.id.pregnant_lady_tab_avatar);

        // 检查是否设置完整，不完整时，按钮不可点击
        final Runnable checkIfComplete = () -> {
            if (pregnant_lady_birthdate != null && pregnant_lady_baby_birthdate != null) {
                confirm.setClickable(true);
                confirm.setAlpha(1.0f);
            } else {
                confirm.setClickable(false);
                confirm.setAlpha(0.3f);
            }
        };

        final View languagesLayout = tabLayout.findViewById(R.id.pregnant_lady_birthday_layout);
        languagesLayout.setOnClickListener(view -> {
            appController.getDate(UserProfileSettingsActivity.this, date -> {
                pregnant_lady_birthdate = date;
                // The `TextView` is looked up inside the clicked row, so each row displays only
                // its own date.
                setDateStamp((TextView) view.findViewById(R.id.pregnant_lady_birthday), date);
                checkIfComplete.run();
            });
        });

        final View totalYears = tabLayout.findViewById(R.id.pregnant_lady_baby_birthday_layout);
        totalYears.setOnClickListener(view -> {
            appController.getDate(UserProfileSettingsActivity.this, date -> {
                pregnant_lady_baby_birthdate = date;
                setDateStamp((TextView) view.findViewById(R.id.pregnant_lady_baby_birthday), date);
                checkIfComplete.run();
            });
        });

        tab.setOnClickListener(v -> {
            type = 2;
            // The button state is re-evaluated on every switch, because `confirm` is shared and
            // the previous tab may have left it enabled.
            checkIfComplete.run();
            if (lastSelectedTab != null) {
                lastSelectedTab.setVisibility(View.GONE);
                // Hides and restyles the old tab before this tab is recorded as the selection.
                onLastTabUnSelected.run();
            }
            lastSelectedTab = tabLayout;
            onLastTabUnSelected = () -> {
                title.setTextColor(AppController.colorGray);
                title.setTypeface(null, Typeface.NORMAL);
                avatar.setImageResource(R.drawable.pregnant_girl_avatar_gray);
            };
            // Text colour is the same gray in both states; only the bold typeface and the coloured
            // avatar mark the selected tab.
            title.setTextColor(AppController.colorGray);
            title.setTypeface(null, Typeface.BOLD);
            avatar.setImageResource(R.drawable.pregnant_girl_avatar);
            tabLayout.setVisibility(View.VISIBLE);
        });
    }

    private void setDateStamp(TextView timeView, Long date) {
        timeView.setText(getFormattedDate(date));
    }

    /**
     * The lady tab needs only one date, so picking it enables confirm directly and there is no
     * separate completeness check.
     */
    private void initialiseLadyTab() {
        final View tabLayout = findViewById(R.id.lady_tab_layout);

        final View tab = findViewById(R.id.lady_tab);
        final TextView title = tab.findViewById(R.id.lady_tab_title);
        final ImageView avatar = tab.findViewById(R.id.lady_tab_avatar);

        final View languagesLayout = tabLayout.findViewById(R.id.lady_birthday_layout);
        languagesLayout.setOnClickListener(view -> {
            appController.getDate(UserProfileSettingsActivity.this, date -> {
                lady_birthdate = date;
                setDateStamp((TextView) view.findViewById(R.id.lady_birthday), date);
                // This is reachable only while the lady layout is visible, which is when `type` is
                // 1.
                confirm.setClickable(true);
                confirm.setAlpha(1.0f);
            });
        });

        tab.setOnClickListener(v -> {
            type = 1;
            if (lady_birthdate == null) {
                confirm.setClickable(false);
                confirm.setAlpha(0.3f);
            } else {
                confirm.setClickable(true);
                confirm.setAlpha(1.0f);
            }

            if (lastSelectedTab != null) {
                lastSelectedTab.setVisibility(View.GONE);
                onLastTabUnSelected.run();
            }
            lastSelectedTab = tabLayout;
            onLastTabUnSelected = () -> {
                title.setTextColor(AppController.colorGray);
                title.setTypeface(null, Typeface.NORMAL);
                avatar.setImageResource(R.drawable.woman_avatar_gray);
            };
            title.setTextColor(AppController.colorGray);
            title.setTypeface(null, Typeface.BOLD);
            avatar.setImageResource(R.drawable.woman_avatar);
            tabLayout.setVisibility(View.VISIBLE);
        });
        // Fires the click handler once during setup. Because `lastSelectedTab` is still null,
        // nothing is hidden, and confirm starts dimmed because no birthdate is set yet.
        tab.callOnClick();
    }

    private void initialiseBabyLayout() {
        final View tabLayout = findViewById(R.id.baby_tab_layout);

        final View tab = findViewById(R.id.baby_tab);
        final TextView title = tab.findViewById(R.id.baby_tab_title);
        final ImageView avatar = tab.findViewById(R.id.baby_tab_avatar);

        // 检查是否设置完整，不完整时，按钮不可点击
        final Runnable checkIfComplete = () -> {
            // All three values are required. For example, with both dates picked but no gender
            // chosen, the button stays disabled.
            if (mums_birthdate != null && baby_birthdate != null && baby_gender != null) {
                confirm.setClickable(true);
                confirm.setAlpha(1.0f);
            } else {
                confirm.setClickable(false);
                confirm.setAlpha(0.3f);
            }
        };

        tabLayout.findViewById(R.id.baby_birthday_layout).setOnClickListener(view -> {
            appController.getDate(UserProfileSettingsActivity.this, date -> {
                baby_birthdate = date;
                setDateStamp((TextView) view.findViewById(R.id.baby_birthday), date);
                checkIfComplete.run();
            });
        });

        tabLayout.findViewById(R.id.mums_birthday_layout).setOnClickListener(view -> {
            appController.getDate(UserProfileSettingsActivity.this, date -> {
                mums_birthdate = date;
                setDateStamp((TextView) view.findViewById(R.id.mums_birthday), date);
                checkIfComplete.run();
            });
        });

        final ImageView female_checkBox_icon = tabLayout.findViewById(R.id.female_checkbox_icon);
        final ImageView male_checkbox_icon = tabLayout.findViewById(R.id.male_checkbox_icon);

        tabLayout.findViewById(R.id.female_checkbox).setOnClickListener(v -> {
            // Tapping the gender that is already chosen does nothing. Otherwise the icons swap,
            // the gender is set to 2 for female, and completeness is rechecked.
            if (baby_gender == null || baby_gender != 2) {
                female_checkBox_icon.setImageResource(R.drawable.checkbox_blue_checked);
                male_checkbox_icon.setImageResource(R.drawable.checkbox_gray_unchecked);
                baby_gender = 2;
                checkIfComplete.run();
            }
        });

        tabLayout.findViewById(R.id.male_checkbox).setOnClickListener(v -> {
            // Mirrors the female handler, with 1 for male.
            if (baby_gender == null || baby_gender != 1) {
                male_checkbox_icon.setImageResource(R.drawable.checkbox_blue_checked);
                female_checkBox_icon.setImageResource(R.drawable.checkbox_gray_unchecked);
                baby_gender = 1;
                checkIfComplete.run();
            }
        });

        tab.setOnClickListener(v -> {
            type = 3;
            // Runs the check before the tab switch, so a partly filled baby form keeps confirm
            // disabled.
            checkIfComplete.run();
            if (lastSelectedTab != null) {
                lastSelectedTab.setVisibility(View.GONE);
                onLastTabUnSelected.run();
            }
            lastSelectedTab = tabLayout;
            onLastTabUnSelected = () -> {
                title.setTextColor(AppController.colorGray);
                title.setTypeface(null, Typeface.NORMAL);
                avatar.setImageResource(R.drawable.baby_avatar_gray);
            };
            title.setTextColor(AppController.colorGray);
            title.setTypeface(null, Typeface.BOLD);
            avatar.setImageResource(R.drawable.baby_avatar);
            tabLayout.setVisibility(View.VISIBLE);
        });

    }

    /**
     * The empty body stops the back key from closing the screen. The user can only leave through a
     * successful upload or the skip button.
     */
    @Override
    public void onBackPressed() {
    }
}
