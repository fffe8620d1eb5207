/*
 * Lets the user create a new baby record or edit an existing one, then posts it to the userBaby
 * edit endpoint. onCreate wires the gender checkboxes, date picker, vaccine-book launcher and name
 * watcher to shared fields (baby_gender, birthdate, vaccineBook). A shared runnable dims the
 * confirm button until name, gender and birthdate are all set. Extras on the launching intent
 * select edit mode, where addBabyInfo fills the fields and sets edit_baby_id. submitData validates
 * the fields, builds the JSON and posts it, and onBackPressed reads edit_baby_id and canGoBack to
 * decide whether to ask before leaving.
 */
package com.bririvia.caihongyuer.UI.User;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.IosConfirmDialog;
import com.bririvia.caihongyuer.Utility.AppController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateOrEditBabyActivity extends AppCompatActivity
{
    private AppController appController;
    private TextView confirm;
    private ImageView female_checkbox_icon, male_checkbox_icon, baby_icon;
    private View baby_coupon_gift_layout;
    private EditText baby_name;
    private TextView baby_birthday;
    /**
     * Null until chosen; the checkboxes set 1 with the boy avatar or 2 with the girl avatar, and
     * loaded data may hold other values.
     */
    private Integer baby_gender;
    /**
     * Kept as a "yyyy-MM-dd" string; null means no birthday chosen yet.
     */
    private String birthdate;
    /**
     * Non-null only in edit mode; it is sent as "id" and also lets back navigation skip the
     * unsaved-changes dialog.
     */
    private Integer edit_baby_id;
    /**
     * Comes from loaded data or from EditBabyVaccineImageActivity, and is added to the request
     * only when non-null.
     */
    private JSONArray vaccineBook;
    /**
     * True lets onBackPressed close a create-mode screen without prompting; every user edit resets
     * it to false, while a successful save or choosing to abandon sets it true.
     */
    private boolean canGoBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_or_edit_baby);
        try
        {
            // Only changes the button's alpha, never its clickability, so submitData repeats the
            // same checks and explains the missing field with a toast.
            final Runnable enableConfirmButton = () -> {
                if (baby_name.getText().toString().trim().isEmpty() || baby_gender == null || birthdate == null)
                    confirm.setAlpha(0.3f);
                else
                    confirm.setAlpha(1f);
            };
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            confirm = findViewById(R.id.confirm);
            appController = (AppController) getApplication();
            female_checkbox_icon = findViewById(R.id.female_checkbox_icon);
            male_checkbox_icon = findViewById(R.id.male_checkbox_icon);
            baby_icon = findViewById(R.id.baby_icon);
            baby_name = findViewById(R.id.baby_name);
            findViewById(R.id.female_checkbox).setOnClickListener(v -> {
                // Tapping the already selected box does nothing, so a no-op tap does not reset
                // canGoBack.
                if (baby_gender == null || baby_gender != 2)
                {
                    female_checkbox_icon.setImageResource(R.drawable.checkbox_blue_checked);
                    male_checkbox_icon.setImageResource(R.drawable.checkbox_gray_unchecked);
                    baby_gender = 2;
                    baby_icon.setImageResource(R.drawable.baby_girl_avatar);
                    enableConfirmButton.run();
                    canGoBack = false;
                }
            });
            findViewById(R.id.male_checkbox).setOnClickListener(v -> {
                if (baby_gender == null || baby_gender != 1)
                {
                    male_checkbox_icon.setImageResource(R.drawable.checkbox_blue_checked);
                    female_checkbox_icon.setImageResource(R.drawable.checkbox_gray_unchecked);
                    baby_gender = 1;
                    baby_icon.setImageResource(R.drawable.baby_boy_avatar);
                    enableConfirmButton.run();
                    canGoBack = false;
                }
            });
            baby_coupon_gift_layout = findViewById(R.id.baby_coupon_gift_layout);
            baby_birthday = findViewById(R.id.baby_birthday);
            findViewById(R.id.baby_birthday_layout).setOnClickListener(v -> {
                // The picked value is wrapped in a Date, so it is treated as epoch milliseconds,
                // then formatted as, for example, "2020-03-15".
                appController.getDate(CreateOrEditBabyActivity.this, (date) -> {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    birthdate = sdf.format(new Date(date));
                    baby_birthday.setText(birthdate);
                    enableConfirmButton.run();
                    canGoBack = false;
                });
            });
            findViewById(R.id.attach_baby_vaccine_info).setOnClickListener(v -> {
                Bundle bundle;
                // The current vaccine book is passed as a "data" string so the next screen can
                // show it; with none, no bundle is sent.
                if (vaccineBook == null)
                    bundle = null;
                else
                {
                    bundle = new Bundle();
                    bundle.putString("data", vaccineBook.toString());
                }
                appController.openActivityForResult(CreateOrEditBabyActivity.this,
                        EditBabyVaccineImageActivity.class, 20, bundle);
            });
            Bundle bundle = getIntent().getExtras();
            TextView titleTextView = findViewById(R.id.title);
            // Any extras mean edit mode, and they must carry a "data" JSON string, otherwise the
            // exception path below closes the screen.
            if (bundle == null)
            {
                titleTextView.setText("添加宝宝信息");
                confirm.setText("保存");
                edit_baby_id = null;
                baby_coupon_gift_layout.setVisibility(View.VISIBLE);
            } else
            {
                titleTextView.setText("编辑宝宝信息");
                confirm.setText("保存");
                // addBabyInfo throws when id, birthday or gender is missing, which lands in the
                // catch below.
                addBabyInfo(new JSONObject(bundle.getString("data")));
            }
            confirm.setOnClickListener(v -> {
                submitData();
            });
            // Runs once after any prefill, so an edit of complete data starts with the button at
            // full alpha.
            enableConfirmButton.run(); // 空白信息验证
            // The watcher is registered after addBabyInfo's setText, so the prefilled name does
            // not trigger it.
            baby_name.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                    enableConfirmButton.run();
                    canGoBack = false;
                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
            // Closing after a setup failure still goes through onBackPressed, so in create mode
            // the leave dialog may appear.
            onBackPressed();
        }
    }

    private void submitData()
    {
        try
        {
            // Checks run in the order name, birthday, gender, and only the first missing one gets
            // a toast.
            if (baby_name.getText().toString().trim().isEmpty())
            {
                Toast.makeText(CreateOrEditBabyActivity.this, "请填写宝宝昵称", Toast.LENGTH_LONG).show();
                return;
            }
            if (birthdate == null)
            {
                Toast.makeText(CreateOrEditBabyActivity.this, "请选择宝宝生日", Toast.LENGTH_LONG).show();
                return;
            }
            if (baby_gender == null)
            {
                Toast.makeText(CreateOrEditBabyActivity.this, "请选择宝宝性别", Toast.LENGTH_LONG).show();
                return;
            }
            // The name is sent untrimmed, even though the emptiness check trims it.
            JSONObject jsonObject = new JSONObject().put("name", baby_name.getText().toString())
                    .put("birthday", birthdate).put("gender", baby_gender);
            if (vaccineBook != null)
                jsonObject.put("vaccineBook", vaccineBook);
            if (edit_baby_id != null)
                jsonObject.put("id", edit_baby_id);
            // Both callbacks run after the request finishes; the lines after this call dim and
            // disable confirm right away, and each callback restores it, blocking double submits
            // meanwhile.
            appController.postJsonTokenUserAction("https://api.app.example/common/user/userBaby/edit",
                    jsonObject, (apiResultStatus) -> {
                        if (apiResultStatus.succes)
                        {
                            // Setting canGoBack first lets onBackPressed close a create-mode
                            // screen without the dialog, and the launching screen receives
                            // RESULT_OK.
                            canGoBack = true;
                            setResult(CreateOrEditBabyActivity.RESULT_OK);
                            onBackPressed();
                        } else
                        {
                            confirm.setAlpha(1f);
                            confirm.setClickable(true);
                            Toast.makeText(CreateOrEditBabyActivity.this,
                                    apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
                            System.out.println(apiResultStatus.data);
                        }
                    }, (e) -> {
                        confirm.setAlpha(1f);
                        confirm.setClickable(true);
                        e.printStackTrace();
                        // Network or parsing failures go to the shared error handler rather than a
                        // toast built here.
                        appController.onUniversalError(e, null);
                    });
            confirm.setAlpha(0.3f);
            confirm.setClickable(false);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void addBabyInfo(JSONObject babyInfoJson) throws Exception
    {
        // getInt and getString throw on missing keys, unlike optString for the name, so id,
        // birthday and gender are required.
        edit_baby_id = babyInfoJson.getInt("id");
        birthdate = babyInfoJson.getString("birthday");
        // An empty birthday counts as not chosen, so saving asks for one.
        if (birthdate.isEmpty())
            birthdate = null;
        baby_gender = babyInfoJson.getInt("gender");
        baby_name.setText(babyInfoJson.optString("name"));
        // A non-empty vaccine book hides the coupon hint with INVISIBLE so its space stays; an
        // empty array leaves vaccineBook null, so nothing is resent.
        if (babyInfoJson.has("vaccineBook") && (babyInfoJson.getJSONArray("vaccineBook").length()) > 0)
        {
            vaccineBook = babyInfoJson.getJSONArray("vaccineBook");
            baby_coupon_gift_layout.setVisibility(View.INVISIBLE); // 占位，不隐藏
        } else
            baby_coupon_gift_layout.setVisibility(View.VISIBLE);
        baby_birthday.setText(birthdate);
        // Any gender other than 1 or 2 shows the unknown avatar with neither box checked, yet
        // baby_gender is non-null, so validation still passes.
        if (baby_gender == 1)
        {
            male_checkbox_icon.setImageResource(R.drawable.checkbox_blue_checked);
            female_checkbox_icon.setImageResource(R.drawable.checkbox_gray_unchecked);
            baby_icon.setImageResource(R.drawable.baby_boy_avatar);
        } else if (baby_gender == 2)
        {
            female_checkbox_icon.setImageResource(R.drawable.checkbox_blue_checked);
            male_checkbox_icon.setImageResource(R.drawable.checkbox_gray_unchecked);
            baby_icon.setImageResource(R.drawable.baby_girl_avatar);
        } else
            baby_icon.setImageResource(R.drawable.baby_gender_unknown);
    }

    @Override
    public void onBackPressed()
    {
        // Only create mode with unsaved changes prompts; edit mode always leaves at once.
        if (edit_baby_id == null && !canGoBack)
        {
            IosConfirmDialog.showDialog(CreateOrEditBabyActivity.this,
                    false, null, "您尚未完善或保存宝宝信息",
                    "继续完善", "放弃填写",
                    () -> {
                    }, () -> {
                        // Setting canGoBack before calling again makes the second pass take the
                        // else branch instead of reopening the dialog.
                        canGoBack = true;
                        onBackPressed();// recursive call
                    });
        } else
        {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any RESULT_OK result is read as the vaccine book array from its "data" extra; a missing
        // or malformed extra is only logged.
        if (resultCode == RESULT_OK)
        {
            try
            {
                vaccineBook = new JSONArray(data.getStringExtra("data"));
                // A newly attached vaccine book is unsaved, so leaving will prompt again in create
                // mode.
                canGoBack = false;
                // 隐藏优惠券提示，保留占位
                baby_coupon_gift_layout.setVisibility(View.INVISIBLE);
                Toast.makeText(CreateOrEditBabyActivity.this, "疫苗本上传成功", Toast.LENGTH_LONG).show();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
