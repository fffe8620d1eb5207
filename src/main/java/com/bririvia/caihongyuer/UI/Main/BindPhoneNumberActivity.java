/*
 * Phone-binding screen: the user enters a mobile number, requests a six-digit code, and submits
 * both to bind the number to the current account. isPhone gates both actions and sets the alpha of
 * the code and bind buttons as the user types. On success, getCode starts a 60-second countdown
 * held in the shared disposable, so one timer runs at a time and onDestroy can stop it. bindPhone
 * saves the session and moves to Home on success. After the user confirms, it can retry itself
 * with forceBind set. Pressing back logs out and signs the fake account back in before closing.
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

public class BindPhoneNumberActivity extends AppCompatActivity {

    private AppController appController;

    private TextView count_text;

    private View bind;

    /**
     * Subscription of the running countdown; it is replaced when a new countdown starts and set to
     * null when one ends.
     */
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone_number);
        try {
            appController = (AppController) this.getApplication();
            AppController.setLightStatusBar_White(this, R.id.rootLayout);

            bind = findViewById(R.id.bind);
            count_text = findViewById(R.id.validate_code_counter_text);

            EditText phone_edit = findViewById(R.id.number_edit_text);

            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());

            phone_edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only dims or brightens the code button; a tap still runs its own check.
                    if (isPhone(s.toString()))
                        count_text.setAlpha(1f);
                    else
                        count_text.setAlpha(0.4f);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            count_text.setOnClickListener(v -> {
                try {
                    String s = phone_edit.getText().toString();
                    // The checks run in order: a valid number sends the code, and empty or invalid
                    // numbers each get their own toast, so the final else-if always holds when
                    // reached.
                    if (isPhone(s)) {
                        getCode(s);
                    } else if (s.isEmpty()) {
                        Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
                    } else if (!isPhone(s)) {
                        Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            EditText code_edit = findViewById(R.id.code_edit_text);
            code_edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Bind looks active only when the code has exactly six characters and the
                    // number is valid. It is recomputed only when the code field changes.
                    if (s.length() == 6 && isPhone(phone_edit.getText().toString()))
                        bind.setAlpha(1f);
                    else
                        bind.setAlpha(0.3f);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            bind.setOnClickListener(v -> {
                String code = code_edit.getText().toString(), phone = phone_edit.getText().toString();
                // Submits only with a valid number and a six-character code. Otherwise the first
                // failing check picks the toast, e.g. a valid number with a four-digit code
                // reaches the final else.
                if (isPhone(phone) && code.length() == 6) {
                    bindPhone(phone, code, null);
                } else if (phone.isEmpty()) {
                    Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
                } else if (!isPhone(phone)) {
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
                } else if(code.isEmpty()){
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null forceBind leaves the field out of the request; the confirmation dialog calls back
     * with true. The bind button is disabled for the request and enabled again on every failure
     * path.
     */
    private void bindPhone(String phone, String code, Boolean forceBind) {
        try {
            bind.setClickable(false);
            JSONObject object = new JSONObject().put("type", 2).put("serviceId", AppController.serviceid).put("mobile", phone).put("validateCode", code);
            if(forceBind!=null) object.put("forceBind", forceBind);
            appController.postJsonTokenUserAction("https://test-api.service.example/common/user/bind/mobile", object, apiResultStatus -> {
                if (apiResultStatus.succes) {
                    // On success, saves the token and uid, opens Home, finishes every activity of
                    // this task affinity, and then stores the new mobile number.
                    appController.saveTokenAndUid();
                    Bundle bundle = new Bundle();
                    appController.openActivity(this, HomeActivity.class, bundle);
                    finishAffinity();
                    appController.saveMobile(phone);
                } else{
                    // Subcode 50007 only shows a toast that the number is bound to another
                    // account. 50006 asks for confirmation and, if the user continues, resends the
                    // same number and code with forceBind true. Other failures show the server's
                    // msg when present.
                    if(apiResultStatus.data.optInt("subCode", 0)==50007){
                        bind.setClickable(true);
                        Toast.makeText(this, "该号码已被其他账号绑定，请尝试其他号码", Toast.LENGTH_LONG).show();
                    }else if(apiResultStatus.data.optInt("subCode", 0)==50006) {
                        bind.setClickable(true);
                        appController.showAlertDialog(this, null, "该手机号已被其他账号绑定。如果继续，原账号将自动解绑。是否继续？", "继续", () -> {
                            bindPhone(phone, code, true);
                        }, null);
                    } else{
                        bind.setClickable(true);
                        System.out.println(apiResultStatus.data);
                        if(apiResultStatus.data.has("msg"))Toast.makeText(this, apiResultStatus.data.getString("msg"), Toast.LENGTH_LONG).show();
                    }

                }
            }, throwable -> {
                bind.setClickable(true);
                throwable.printStackTrace();
                Toast.makeText(this, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isPhone(String phone) {
        // Accepts exactly 11 digits: a 1, then one of 3 to 9, then nine more digits. Spaces and a
        // country prefix fail the match.
        Pattern pattern = Pattern.compile("^1[3456879]\\d{9}$");
        return pattern.matcher(phone).matches();
    }

    @Override
    protected void onDestroy() {
        // Stops a running countdown so no tick updates the view after the activity is gone.
        if (disposable != null)
            disposable.dispose();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not close right away: the session is logged out and the fake account signed
        // in, and only in that callback is the screen closed.
        appController.logout();
        appController.loginFakeUserAccount(() -> {
            super.onBackPressed();
        });

    }

    private void getCode(String telephoneNumber) {
        try {
            // Disabled during the request so the code cannot be requested twice. It is enabled
            // again on failure; on success startCounting keeps it disabled.
            count_text.setClickable(false);
            appController.postJsonTokenUserAction("https://test-api.service.example/common/user/bind/sendValidateCode", new JSONObject().put("mobile", telephoneNumber), apiResultStatus -> {
                if (apiResultStatus.succes) {
                    Toast.makeText(BindPhoneNumberActivity.this, "6位数验证码已发送至您的手机，请注意查收", Toast.LENGTH_SHORT).show();
                    startCounting();
                } else {
                    System.out.println(apiResultStatus.data);
                    count_text.setClickable(true);
                    if (apiResultStatus.data.has("msg")) {
                        Toast.makeText(this, apiResultStatus.data.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                }
            }, throwable -> {
                throwable.printStackTrace();
                count_text.setClickable(true);
                Toast.makeText(this, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startCounting() {
        count_text.setClickable(false);
        count_text.setTextColor(AppController.colorLightGray_grayer);
        count_text.setBackgroundResource(R.drawable.light_gray_grayer_background_outer_1);
        count_text.setText("60s后重新获取");
        // Emits 0 through 59, one per second, starting at once, so the label counts from 60s down
        // to 1s. Completion or error restores the button through stopCounting.
        Observable.intervalRange(0, 60, 0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Disposes an earlier timer before keeping the new one, so only one
                        // countdown writes to the label.
                        if (disposable != null)
                            disposable.dispose();
                        disposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        String s = 60 - aLong + "s后重新获取";
                        count_text.setText(s);
                    }

                    @Override
                    public void onError(Throwable e) {
                        disposable.dispose();
                        stopCounting();
                        disposable = null;
                    }

                    @Override
                    public void onComplete() {
                        disposable.dispose();
                        stopCounting();
                        disposable = null;
                    }
                });
    }

    /**
     * Restores the clickable state, blue style and default label that startCounting replaced.
     */
    private void stopCounting() {
        count_text.setClickable(true);
        count_text.setBackgroundResource(R.drawable.blue_background_outer_1);
        count_text.setTextColor(AppController.colorBlue);
        count_text.setText("获取验证码");
    }
}
