/*
 * Binds a new mobile number to the user's account in two steps: request a validation code for the
 * number, then submit the number with the 6-digit code. Text watchers dim or brighten the code
 * button and the bind button as the inputs become valid. The click handlers re-validate and show a
 * prompt for whichever input is missing or wrong. A successful getCode starts a 60-second RxJava
 * countdown that keeps the code button disabled, and the disposable field lets a new countdown or
 * onDestroy cancel the old one. bindPhone sends forceBind from a field that a confirmation dialog
 * sets to true before retrying the same request.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ModifyUserPhoneNumberActivity extends AppCompatActivity {
    private AppController appController;
    private View bind;
    private TextView count_text;
    /**
     * Subscription of the running countdown, or null when none is running; it is replaced on each
     * new countdown and disposed in onDestroy.
     */
    private Disposable disposable;
    /**
     * Sent with the next bind request and reset to false straight after, so only the retry
     * confirmed in the dialog carries true.
     */
    private boolean forceBind;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_modify_user_phone_number);
        try {
            findViewById(R.id.back).setOnClickListener(view -> onBackPressed());
            this.appController = (AppController) getApplication();
            AppController.setLightStatusBar_White(this, R.id.rootLayout);
            this.bind = findViewById(R.id.bind);
            this.count_text = (TextView) findViewById(R.id.validate_code_counter_text);
            EditText phoneEditText = (EditText) findViewById(R.id.number_edit_text);
            phoneEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Alpha only signals validity. The click handler checks the number again, and
                    // the button stays clickable while dimmed.
                    if (ModifyUserPhoneNumberActivity.this.isPhone(charSequence.toString())) {
                        ModifyUserPhoneNumberActivity.this.count_text.setAlpha(1.0f);
                    } else {
                        ModifyUserPhoneNumberActivity.this.count_text.setAlpha(0.4f);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            this.count_text.setOnClickListener(view -> {
                try {
                    String phone = phoneEditText.getText().toString();
                    if (isPhone(phone)) {
                        getCode(phone);
                    } else if (phone.isEmpty()) {
                        Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
                    } else if (!isPhone(phone)) {
                        Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            EditText codeEditText = (EditText) findViewById(R.id.code_edit_text);
            codeEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Bind lights up only for exactly 6 code characters with a valid number in the
                    // phone field.
                    if (charSequence.length() == 6 && ModifyUserPhoneNumberActivity.this.isPhone(phoneEditText.getText().toString())) {
                        ModifyUserPhoneNumberActivity.this.bind.setAlpha(1.0f);
                    } else {
                        ModifyUserPhoneNumberActivity.this.bind.setAlpha(0.3f);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            this.bind.setOnClickListener(view -> {
                String code = codeEditText.getText().toString();
                String phone = phoneEditText.getText().toString();
                // Both inputs valid means bind. Otherwise the first failing check, in the order
                // phone empty, phone malformed, code empty, code not 6 long, picks the prompt.
                // Example: a valid number with code "123" reaches the last branch.
                if (isPhone(phone) && code.length() == 6) {
                    bindPhone(phone, code);
                } else if (phone.isEmpty()) {
                    Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
                } else if (!isPhone(phone)) {
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
                } else if (code.isEmpty()) {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the bind button while the request runs. Every non-success path, including the
     * network error, makes it clickable again; success leaves it disabled and closes the screen.
     */
    private void bindPhone(String mobile, String validateCode) {
        try {
            this.bind.setClickable(false);
            JSONObject params = new JSONObject().put("type", 2).put("serviceId", AppController.serviceid).put("mobile", mobile).put("validateCode", validateCode).put("forceBind", this.forceBind);
            // Resetting here means a later plain tap on bind sends false again, even after a
            // forced attempt failed.
            this.forceBind = false;
            this.appController.postJsonTokenUserAction("https://test-api.backend.example/common/user/bind/mobile", params, apiResultStatus -> {
                if (apiResultStatus.succes) {
                    // The number is stored locally only after the server confirms the bind.
                    this.appController.saveMobile(mobile);
                    onBackPressed();
                } else if (apiResultStatus.data.optInt("subCode", 0) == 50007) {
                    this.bind.setClickable(true);
                    Toast.makeText(this, "该号码已被其他账号绑定，请尝试其他号码", Toast.LENGTH_LONG).show();
                } else if (apiResultStatus.data.optInt("subCode", 0) == 50006) {
                    // The number belongs to another account; ask before binding it anyway
                    this.bind.setClickable(true);
                    this.appController.showAlertDialog(this, null, "该手机号已被其他账号绑定。如果继续，原账号将自动解绑。是否继续？", "继续", () -> {
                        this.forceBind = true;
                        bindPhone(mobile, validateCode);
                    }, null);
                } else {
                    this.bind.setClickable(true);
                    System.out.println(apiResultStatus.data);
                    // A toast appears only when the response has msg; otherwise the failure is
                    // just printed.
                    if (apiResultStatus.data.has("msg")) {
                        Toast.makeText(this, apiResultStatus.data.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                }
            }, error -> {
                this.bind.setClickable(true);
                error.printStackTrace();
                Toast.makeText(this, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isPhone(String str) {
        // Accepts exactly 11 digits: a 1, then one of 3 to 9 except 2, then nine more digits.
        // Example: 13812345678 matches, while 12812345678 and 1381234567 do not.
        return Pattern.compile("^1[3456879]\\d{9}$").matcher(str).matches();
    }

    @Override
    protected void onDestroy() {
        // Stops a countdown that is still ticking so its callbacks do not update the views of a
        // destroyed activity.
        Disposable currentDisposable = this.disposable;
        if (currentDisposable != null) {
            currentDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Disables the code button while the request is in flight. On success startCounting keeps it
     * disabled; on any failure it is re-enabled so the user can retry.
     */
    private void getCode(String mobile) {
        try {
            this.count_text.setClickable(false);
            this.appController.postJsonTokenUserAction("https://test-api.backend.example/common/user/bind/sendValidateCode", new JSONObject().put("mobile", mobile), apiResultStatus -> {
                if (apiResultStatus.succes) {
                    Toast.makeText(this, "6位数验证码已发送至您的手机，请注意查收", Toast.LENGTH_SHORT).show();
                    startCounting();
                    return;
                }
                System.out.println(apiResultStatus.data);
                this.count_text.setClickable(true);
                if (apiResultStatus.data.has("msg")) {
                    Toast.makeText(this, apiResultStatus.data.getString("msg"), Toast.LENGTH_LONG).show();
                }
            }, error -> {
                error.printStackTrace();
                this.count_text.setClickable(true);
                Toast.makeText(this, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the grey waiting look and label at once, before the first tick arrives.
     */
    private void startCounting() {
        this.count_text.setClickable(false);
        this.count_text.setTextColor(AppController.colorLightGray_grayer.intValue());
        this.count_text.setBackgroundResource(R.drawable.light_gray_grayer_background_outer_1);
        this.count_text.setText("60s后重新获取");
        // 60 second countdown before the code can be requested again
        Observable.intervalRange(0, 60, 0, 1, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // Disposing any earlier subscription first means two countdowns never update the
                // label at once.
                if (ModifyUserPhoneNumberActivity.this.disposable != null) {
                    ModifyUserPhoneNumberActivity.this.disposable.dispose();
                }
                ModifyUserPhoneNumberActivity.this.disposable = disposable;
            }

            @Override
            public void onNext(Long count) {
                // intervalRange emits 0 through 59, the first value immediately, so the label
                // reads 60s down to 1s. onComplete follows the last value, about 59 seconds after
                // the start.
                String str = (60 - count.longValue()) + "s后重新获取";
                ModifyUserPhoneNumberActivity.this.count_text.setText(str);
            }

            // Both terminal callbacks dispose, restore the button through stopCounting and clear
            // the field, so onDestroy and the next countdown see no stale subscription.
            @Override
            public void onError(Throwable th) {
                ModifyUserPhoneNumberActivity.this.disposable.dispose();
                ModifyUserPhoneNumberActivity.this.stopCounting();
                ModifyUserPhoneNumberActivity.this.disposable = null;
            }

            @Override
            public void onComplete() {
                ModifyUserPhoneNumberActivity.this.disposable.dispose();
                ModifyUserPhoneNumberActivity.this.stopCounting();
                ModifyUserPhoneNumberActivity.this.disposable = null;
            }
        });
    }

    /**
     * Restores the clickable blue state and the original label, undoing what startCounting set.
     */
    private void stopCounting() {
        this.count_text.setClickable(true);
        this.count_text.setBackgroundResource(R.drawable.blue_background_outer_1);
        this.count_text.setTextColor(AppController.colorBlue.intValue());
        this.count_text.setText("获取验证码");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
