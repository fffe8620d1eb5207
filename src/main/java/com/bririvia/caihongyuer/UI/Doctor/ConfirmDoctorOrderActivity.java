/*
 * Collects contact and patient details for a doctor appointment, validates them, submits the
 * order, then routes to payment or to a success screen. onCreate fills the header from the product
 * JSON and the quantity and price passed in extras. It wires text watchers, a date picker, a
 * morning/afternoon toggle and an optional agreement checkbox, each of which calls
 * tryEnablingBuyButton to dim or brighten the pay button. Tapping pay reruns the same checks in
 * order, shows the first failure as a toast, and otherwise calls submitOrder. After a successful
 * submit, a zero total goes straight to PaySuccessActivity; a nonzero total opens a payment bottom
 * sheet, and while that sheet is expanded, back behaves differently.
 */
package com.bririvia.caihongyuer.UI.Doctor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.UI.User.UserProductOrdersListActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.PayBottomSheet;
import com.bririvia.caihongyuer.Utility.PaySuccessActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ConfirmDoctorOrderActivity extends AppCompatActivity {
    private AppController appController;
    private Bundle extras;
    private String crm_id;
    private JSONObject productData;
    private EditText name;
    private EditText phone;
    private CheckBox confirm_check_box;
    private View pay;
    private JSONObject protocolInfo;
    private long selectedProductMirrorId;
    private int selected_quantity;
    private double totalPrice = 0;
    private BottomSheetBehavior pay_bottom_sheet;

    private EditText patient_name;
    private EditText patient_id_card_no;
    private TextView doctor_appointment_date_text;
    private Long doctor_appointment_date;
    private String amOrPm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_doctor_order);
        try {
            appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(view -> {
                onBackPressed();
            });

            // This local shadows the field with the same value; the lambdas below capture it.
            final AppController appController = (AppController) getApplication();
            extras = getIntent().getExtras();
            // Without extras the screen closes at once. Missing keys further on, such as "data" or
            // "extend", throw, and the outer catch also closes the screen.
            if (extras == null) {
                onBackPressed();
                return;
            }
            crm_id = extras.getString("crm_id");
            productData = new JSONObject(extras.getString("data"));

            setTextInTextView(R.id.doctor_name, "预约医生：" + productData.getJSONObject("extend").getString("doctorName") + " " + productData.getString("description"));
            setTextInTextView(R.id.doctor_hospital_address, "就诊地点：" + productData.getJSONObject("extend").optString("hospitalAddress"));
            setTextInTextView(R.id.doctor_department, "门诊科室：" + extras.getString("selected_sku_name"));

            selected_quantity = extras.getInt("selected_quantity");
            selectedProductMirrorId = extras.getLong("selectedProductMirrorId");
            double price = extras.getDouble("selectedPayPrice");
            // Unit price times quantity, e.g. 2 × 15.0 gives 30.0. This total is both displayed
            // and used after submit to decide whether payment is needed.
            totalPrice = selected_quantity * price;

            // A whole-number total prints as "30.0", so it goes through the controller's
            // correctPrice. Any other total is formatted with two decimals, e.g. 12.5 becomes
            // "12.50".
            String priceValue = Double.toString(totalPrice).endsWith(".0") ? appController.correctPrice(totalPrice) : new DecimalFormat("#0.00").format(totalPrice);
            setTextInTextView(R.id.product_final_price,"¥" + priceValue);

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every keystroke, so the pay button's dimming follows the fields as
                    // they are typed.
                    tryEnablingBuyButton();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            name = (EditText) findViewById(R.id.user_nickname);
            phone = (EditText) findViewById(R.id.user_phone_number);
            patient_name = (EditText) findViewById(R.id.patient_name);
            patient_id_card_no = (EditText) findViewById(R.id.patient_id_card_no);
            doctor_appointment_date_text = (TextView) findViewById(R.id.doctor_appointment_date);

            doctor_appointment_date_text.setOnClickListener(v -> {
                // The picked time is kept as a millisecond timestamp. submitOrder later formats it
                // as the visit date, and the pay checks treat null as not yet chosen.
                appController.getDate(this, time -> {
                    doctor_appointment_date = time;
                    appController.setDateStampDash((TextView) findViewById(R.id.doctor_appointment_date), doctor_appointment_date);
                    tryEnablingBuyButton();
                });
            });
            // Prefills the contact phone from the signed-in user's mobile when known. The watchers
            // are attached only further down, so this setText does not run tryEnablingBuyButton.
            if (AppController.mobile != null) phone.setText(AppController.mobile);

            confirm_check_box = (CheckBox) findViewById(R.id.confirm_terms_of_conditions_check_box);

            name.addTextChangedListener(textWatcher);
            phone.addTextChangedListener(textWatcher);
            patient_name.addTextChangedListener(textWatcher);
            patient_id_card_no.addTextChangedListener(textWatcher);

            ImageView morningCheckBox = (ImageView) findViewById(R.id.morning_checkbox_icon);
            ImageView afternoonCheckBox = (ImageView) findViewById(R.id.afternoon_checkbox_icon);

            confirm_check_box.setOnCheckedChangeListener((compoundButton, b) -> tryEnablingBuyButton());
            // The two rows act as a radio pair: each sets amOrPm and swaps both icons, so only the
            // tapped one shows as checked.
            findViewById(R.id.morning_checkbox).setOnClickListener(v -> {

                amOrPm = "am";
                afternoonCheckBox.setImageResource(R.drawable.checkbox_gray_unchecked);
                morningCheckBox.setImageResource(R.drawable.checkbox_blue_checked);
                tryEnablingBuyButton();
            });
            findViewById(R.id.afternoon_checkbox).setOnClickListener(v -> {
                amOrPm = "pm";
                morningCheckBox.setImageResource(R.drawable.checkbox_gray_unchecked);
                afternoonCheckBox.setImageResource(R.drawable.checkbox_blue_checked);
                tryEnablingBuyButton();
            });


            findViewById(R.id.accept_agreement_txt).setOnClickListener(view -> {
                confirm_check_box.setChecked(!confirm_check_box.isChecked());
            });

            pay = findViewById(R.id.pay_button);
            protocolInfo = productData.optJSONObject("protocolInfo");
            // The agreement row is shown only when the product carries protocolInfo; without it,
            // the checkbox is never required.
            findViewById(R.id.accept_agreement_txt_layout).setVisibility(protocolInfo == null? View.GONE: View.VISIBLE);

            pay.setOnClickListener(v -> {
                String warning = null;
                // Checks run in a fixed order and only the first failure is reported. Most use the
                // empty field's hint text as the message, so changing a layout hint changes the
                // toast.
                if (!isPhone(phone.getText().toString())) {
                    warning = "请输入联系人手机号";
                } else if (name.getText().toString().trim().isEmpty()) {
                    warning = name.getHint().toString();
                } else if (patient_name.getText().toString().trim().isEmpty()) {
                    warning = patient_name.getHint().toString();
                } else if (patient_id_card_no.getText().toString().trim().isEmpty()) {
                    warning = patient_id_card_no.getHint().toString();
                }else if (doctor_appointment_date == null){
                    warning = doctor_appointment_date_text.getHint().toString();
                } else if (amOrPm == null) {
                    warning = "请选择期望上午就诊或下午就诊";
                } else if (protocolInfo != null && !confirm_check_box.isChecked()) {
                    warning = "下单前请阅读并同意" + protocolInfo.optString("name", "");
                }

                if (warning == null){
                    // Blocks repeat taps while the request is in flight; submitOrder's response
                    // and error handlers make the button clickable again.
                    pay.setClickable(false);
                    submitOrder(pay);

                }else {
                    Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                }
            });
            // Starts dimmed. tryEnablingBuyButton only changes alpha, so the button stays tappable
            // and the click handler's own checks decide what happens.
            pay.setAlpha(0.3f);
            if (protocolInfo != null) {
                ((TextView) findViewById(R.id.open_link)).setText("《" + protocolInfo.optString("name") + "》");
                final String url = protocolInfo.optString("url");

                findViewById(R.id.open_link).setOnClickListener(view -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    bundle.putBoolean("show_top_part", true);
                    appController.openActivity(ConfirmDoctorOrderActivity.this, WebViewActivity.class, bundle);
                });
            }
        }catch (Exception e){
            e.printStackTrace();
            onBackPressed();
        }
    }

    private void tryEnablingBuyButton() {
        // Mirrors the pay click checks without their messages; when a field is added, both places
        // need the new condition.
        boolean shouldAlphaOne = isPhone(phone.getText().toString()) && !name.getText().toString().trim().isEmpty() && !patient_name.getText().toString().trim().isEmpty() && !patient_id_card_no.getText().toString().trim().isEmpty() && doctor_appointment_date != null && amOrPm != null;
        if (protocolInfo != null && !confirm_check_box.isChecked()) {
            shouldAlphaOne = false;
        }
        pay.setAlpha(shouldAlphaOne ? 1.0f : 0.3f);
    }

    private boolean isPhone(String phone) {
        // Accepts exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine more. A
        // 10-digit number, or one starting with 12, fails.
        Pattern p = Pattern.compile("^1[3456879]\\d{9}$");
        Matcher m = p.matcher(phone);
        return m.matches();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK from a launched screen is passed up and closes this one, whatever the
        // request code.
        if (resultCode == RESULT_OK) {
            try {
                setResult(RESULT_OK);
                onBackPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setTextInTextView(int id, String title) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(title);
    }

    @Override
    public void onBackPressed() {
        // While the payment sheet is expanded, back collapses it instead of leaving. After 500 ms
        // it reports RESULT_OK, opens the user's order list with argument 0 and finishes.
        if (pay_bottom_sheet != null && pay_bottom_sheet.getState() == BottomSheetBehavior.STATE_EXPANDED){
            pay_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            new Handler().postDelayed(() -> {
                setResult(RESULT_OK);
                UserProductOrdersListActivity.open(this, appController, 0);
                finishAfterTransition();
            },500);
        }else {
            super.onBackPressed();
            // A normal back plays the same slide-out transition pair that DoctorListActivity uses.
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    private void submitOrder(View mView) {
        try{
            mView.setClickable(false);
            // The order payload holds the customer id from extras, the product and mirror ids, the
            // quantity and a fixed orderType. The contact and patient fields are added below.
            JSONObject extra = new JSONObject()
                    .put("cusImuid", crm_id)
                    .put("productId", productData.get("productId"))
                    .put("productMirrorId", selectedProductMirrorId)
                    .put("num", selected_quantity)
                    .put("orderType", 6);

            // The visit date is sent as year-month-day with dashes, taken from the picked
            // timestamp in the device's default time zone. This depends on the pay checks having
            // already rejected a null date, because unboxing null throws.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
            Date date = new Date(doctor_appointment_date);
            String visitDate = sdf.format(date);

            extra.put("contactName",name.getText().toString())
                    .put("contactMobile",phone.getText().toString())
                    .put("patientName",patient_name.getText().toString())
                    .put("patientIdCardNo",patient_id_card_no.getText().toString())
                    .put("visitDate",visitDate)
                    .put("amOrPm",amOrPm);

            appController.postJsonTokenUserAction("https://test-api.clinic.example/serve/order/ec/submit", extra, apiResponseStatus -> {
                mView.setClickable(true);
                if (apiResponseStatus.succes) {
                    String orderNo = apiResponseStatus.data.getJSONObject("data").getString("orderNo");
                    // An order with a zero total skips payment entirely. The total is the product
                    // of the passed values, so a quantity or price of 0 gives exactly 0.
                    if (totalPrice == 0){
                        appController.openActivity(this, PaySuccessActivity.class);
                        setResult(RESULT_OK);
                        finish();
                    }else {
                        // The sheet is stored in pay_bottom_sheet so onBackPressed can detect it.
                        // The first callback, run with the chosen pay method, reports RESULT_OK
                        // and closes. The second takes the same route as back: result, order list,
                        // finish.
                        pay_bottom_sheet = PayBottomSheet.show(ConfirmDoctorOrderActivity.this,orderNo,(payMethod)->{
                            setResult(RESULT_OK);
                            finish();
                            return true;
                        },()->{
                            setResult(RESULT_OK);
                            UserProductOrdersListActivity.open(this, appController, 0);
                            finishAfterTransition();
                        });
                    }


                } else {
                    System.out.println(apiResponseStatus.data);
                    // A rejected order shows the server's "msg"; getString throws when that key is
                    // absent.
                    Toast.makeText(this, apiResponseStatus.data.getString("msg"), Toast.LENGTH_LONG).show();
                }
            }, error -> {
                mView.setClickable(true);
                error.printStackTrace();
                Toast.makeText(this, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();

            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
