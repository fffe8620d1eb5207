/*
 * Confirms a product order: it shows the chosen SKU, quantity and price from the launching intent,
 * collects the recipient's name, mobile number and either a national ID or another document
 * number, and posts the order. Field edits feed a debounced check that dims or brightens the pay
 * button, while the pay click runs the same check with a toast before submitting. Coupon
 * availability is fetched on every resume until a coupon is chosen. The chosen coupon comes back
 * through onActivityResult and lowers totalPrice, which submitOrder later uses to choose between
 * the payment bottom sheet and direct success. onBackPressed also routes an open payment sheet to
 * the orders list.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.UI.User.UserProductOrdersListActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.PayBottomSheet;
import com.bririvia.caihongyuer.Utility.PaySuccessActivity;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductOrderDetailsActivity extends AppCompatActivity {
    /**
     * Request code passed when opening the coupon picker; onActivityResult compares against it to
     * tell a coupon result from any other result.
     */
    private final int OPEN_SELECT_COUPON_ACTIVITY = 10;
    private TextView product_coupon_text;
    /**
     * Null until a coupon comes back from the picker; once set, checkForCoupons stops querying and
     * submitOrder sends its id.
     */
    private JSONObject selectCoupon = null;
    /**
     * Quantity times unit price, minus any coupon discount, floored at zero; a zero value makes
     * submitOrder skip the payment sheet.
     */
    private double totalPrice = 0;
    /**
     * Timer of the latest debounced button check, disposed when a newer edit arrives.
     */
    private Disposable lastPendingRequest;
    private EditText name,phone,vaccination_identity_card;
    private String crm_id;
    private JSONObject productData;
    private int selected_quantity;
    private View confirm_terms_of_conditions_layout,payButton,select_coupon_layout,top_part;
    private CheckBox confirm_terms_of_conditions_check_box,chineseIDCard_checkbox;
    private CompoundButton.OnCheckedChangeListener chineseIDCardListener,foreignIDCardListener;
    private CheckBox foreignIDCard_checkbox;
    private long selectedProductMirrorId;
    private AppController appController;
    /**
     * Kept so onActivityResult can read selectedPayPrice again when a coupon changes the total.
     */
    private Bundle extras;
    /**
     * Set only after a paid order is submitted; onBackPressed reads its state.
     */
    private BottomSheetBehavior pay_bottom_sheet;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_order_details);

        try {
            appController = ((AppController)getApplication());

            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());

            select_coupon_layout = findViewById(R.id.select_coupon);
            product_coupon_text = select_coupon_layout.findViewById(R.id.product_coupon_text);

            confirm_terms_of_conditions_layout = findViewById(R.id.confirm_terms_of_conditions_layout);
            confirm_terms_of_conditions_check_box = confirm_terms_of_conditions_layout.findViewById(R.id.confirm_terms_of_conditions_check_box);

            AppController appController = ((AppController)getApplication());

            top_part = findViewById(R.id.top_part);

            // Every value below comes from these extras; without them the screen cannot render, so
            // it closes at once.
            extras = getIntent().getExtras();
            if (extras==null){
                onBackPressed();
                return;
            }

            crm_id = extras.getString("crm_id");
            // The product JSON must carry "name" here and "productId" and "type" for submitOrder;
            // a missing key or bad JSON throws, and the catch at the end closes the screen.
            productData = new JSONObject(extras.getString("data"));

            setTextInTextView(R.id.product_name, productData.getString("name"));

            selected_quantity = extras.getInt("selected_quantity");

            selectedProductMirrorId = extras.getLong("selectedProductMirrorId");

            setTextInTextView(R.id.product_quantity_text,"x"+selected_quantity);

            setTextInTextView(R.id.selected_sku_name, extras.getString("selected_sku_name"));

            double selectedPayPrice = extras.getDouble("selectedPayPrice");
            totalPrice = selected_quantity * selectedPayPrice;

            // Whole-number totals (Double.toString ends in ".0", e.g. 2 x 50.0 = 100.0) go through
            // correctPrice; others are formatted to two decimals, e.g. 3 x 19.9 =
            // 59.699999999999996 shows as 59.70.
            setTextInTextView(R.id.product_total_price, '\u00A5' + (Double.toString(totalPrice).endsWith(".0")?appController.correctPrice(totalPrice):new DecimalFormat("#0.00").format(totalPrice)));

            setTextInTextView(R.id.product_pay_price, '\u00A5' + appController.correctPrice(selectedPayPrice));

            appController.imageLoader.downloadCustomURL(extras.getString("selected_face_url"),
                    findViewById(R.id.product_face),
                    appController.returnPixelFromDPI(100),
                    appController.returnPixelFromDPI(100)
                    );

            name = findViewById(R.id.username);

            phone = findViewById(R.id.number_edit_text);
            // Prefills the phone field from the app-wide mobile value when one is known.
            if (AppController.mobile!=null) phone.setText(AppController.mobile);

            // Tapping the agreement text toggles the checkbox, which fires its listener and
            // re-runs the button check.
            findViewById(R.id.accept_agreement_txt).setOnClickListener(v->{
                confirm_terms_of_conditions_check_box.setChecked(!confirm_terms_of_conditions_check_box.isChecked());
            });

            vaccination_identity_card = findViewById(R.id.vaccination_identity_card);

            TextView vaccinationIdentityCardTitle = findViewById(R.id.vaccination_identity_card_txt);

            chineseIDCard_checkbox = findViewById(R.id.chineseIDCard_checkbox);
            // The two ID-type checkboxes act as a pair: checking one unchecks the other with the
            // other's listener detached, so the uncheck does not re-enter it, then reattaches it.
            // It also swaps hint and title and clears the number field, whose watcher then re-runs
            // the button check. Unchecking does nothing, so both boxes can end up clear, and
            // submitOrder then sends the number as idCardNo.
            chineseIDCardListener = (compoundButton, b) -> {
                if (b) {
                    foreignIDCard_checkbox.setOnCheckedChangeListener(null);
                    foreignIDCard_checkbox.setChecked(false);
                    foreignIDCard_checkbox.setOnCheckedChangeListener(foreignIDCardListener);
                    vaccination_identity_card.setHint(R.string.type_vaccination_identity_card);
                    vaccination_identity_card.setText("");
                    vaccinationIdentityCardTitle.setText("接种人身份证");
                }
            };
            foreignIDCard_checkbox = findViewById(R.id.foreignIDCard_checkbox);

            // Mirror of the listener above for the other-document case.
            foreignIDCardListener = (compoundButton, b) -> {
                if (b) {
                    chineseIDCard_checkbox.setOnCheckedChangeListener(null);
                    chineseIDCard_checkbox.setChecked(false);
                    chineseIDCard_checkbox.setOnCheckedChangeListener(chineseIDCardListener);
                    vaccination_identity_card.setHint(R.string.type_vaccination_passport_no);
                    vaccination_identity_card.setText("");
                    vaccinationIdentityCardTitle.setText("其他");
                }
            };

            chineseIDCard_checkbox.setOnCheckedChangeListener(chineseIDCardListener);

            foreignIDCard_checkbox.setOnCheckedChangeListener(foreignIDCardListener);

            payButton = findViewById(R.id.pay_button);

            // Each of the three field watchers only schedules the debounced check;
            // beforeTextChanged and afterTextChanged are left empty.
            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    issueEnablingOfBuyButton();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            phone.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    issueEnablingOfBuyButton();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            vaccination_identity_card.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    issueEnablingOfBuyButton();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            confirm_terms_of_conditions_check_box.setOnCheckedChangeListener((compoundButton, b) -> issueEnablingOfBuyButton());

            // The click always re-validates with a toast, since the dimmed alpha alone does not
            // block clicks.
            payButton.setOnClickListener(view -> {
                try {
                    if (checkIfCanCallApi(true)) submitOrder(view);
                } catch (Exception e){
                    e.printStackTrace();
                }
            });

            // The agreement row shows only when protocolInfo is a JSON object; checkIfCanCallApi
            // relies on this when it reads protocolInfo while the row is visible.
            if (productData.has("protocolInfo") && productData.opt("protocolInfo") instanceof JSONObject) {
                JSONObject terms_conditions = productData.getJSONObject("protocolInfo");

                confirm_terms_of_conditions_layout.setVisibility(View.VISIBLE);

                ((TextView)findViewById(R.id.open_link)).setText("《"+terms_conditions.optString("name")+"》");

                String url = terms_conditions.optString("url");

                // Opens the agreement URL in the in-app web view with its top bar shown.
                findViewById(R.id.open_link).setOnClickListener(view -> {
                    Bundle extras1 = new Bundle();
                    extras1.putString("url",url);
                    extras1.putBoolean("show_top_part",true);
                    appController.openActivity(this, WebViewActivity.class,extras1);
                });
            } else {
                confirm_terms_of_conditions_layout.setVisibility(View.GONE);
            }
        } catch (Exception e){
            e.printStackTrace();
            onBackPressed();
        }
    }

    // Debounces input changes before re-evaluating whether the pay button looks enabled
    private void issueEnablingOfBuyButton(){
        // Cancelling the previous timer means a burst of keystrokes yields one check, 300 ms after
        // the last one.
        if (lastPendingRequest!=null) lastPendingRequest.dispose();

        lastPendingRequest = Completable
                .timer(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {
                    // Cleared when the timer fires, so the field only ever holds a pending timer.
                    lastPendingRequest = null;
                    // Full opacity when every check passes, 0.3 otherwise; no toast on this path.
                    payButton.setAlpha(checkIfCanCallApi(false)?1:0.3f);
                }, throwable -> {
                    throwable.printStackTrace();
                    lastPendingRequest = null;
                });
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: empty name, invalid
     * mobile, empty ID number, then an unticked agreement when its row is visible. Returns true
     * only when none fail; showToast decides whether the message is shown.
     */
    private boolean checkIfCanCallApi(boolean showToast) throws Exception {
        String errorMessage = null;

        if (name.getText().toString().isEmpty()){
            errorMessage = "请填写接种人姓名";
        } else if (!isPhone(phone.getText().toString())){
            errorMessage = "请输入正确的手机号";
        } else if (vaccination_identity_card.getText().length()==0){
            errorMessage = getString(R.string.type_vaccination_identity_card);
        } else if (confirm_terms_of_conditions_layout.getVisibility()==View.VISIBLE && !confirm_terms_of_conditions_check_box.isChecked()){
            // protocolInfo is present here because the row is visible only when onCreate found it
            // as a JSON object.
            errorMessage = "下单前请阅读并同意"+productData.getJSONObject("protocolInfo").optString("name","");
        }

        if (errorMessage==null) return true;

        if (showToast) Toast.makeText(this,errorMessage,Toast.LENGTH_LONG).show();

        return false;
    }

    /**
     * Asks the server which coupons fit this product, mirror id and quantity, and wires the coupon
     * row to open the picker with that response. Called from onResume, so it repeats each time the
     * screen returns to the foreground until a coupon is chosen.
     */
    private void checkForCoupons() {
        try {
            if (selectCoupon==null) {
                JSONObject productInfo = new JSONObject()
                        .put("productId", productData.opt("productId"))
                        .put("productMirrorId", selectedProductMirrorId)
                        .put("quantity", selected_quantity);

                JSONObject params = new JSONObject()
                        .put("cartItems", new JSONArray().put(productInfo));

                appController.postJsonTokenUserAction("https://test-api.clinic-shop.example/serve/product/coupon/record/validateCoupons", params
                        , response -> {
                            if (response.succes) {
                                // Checked again because a coupon can be chosen while the request
                                // is in flight, and the chosen discount text must not be replaced
                                // by the availability text.
                                if (selectCoupon == null) {
                                    JSONObject data = response.data.getJSONObject("data");
                                    // The coupon row has no click handler until a successful
                                    // response arrives.
                                    select_coupon_layout.setOnClickListener(view -> {
                                        try {
                                            Bundle extras = new Bundle();
                                            extras.putString("data", data.toString());
                                            appController.openActivityForResult(this, SelectProductCouponActivity.class, OPEN_SELECT_COUPON_ACTIVITY, extras);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });

                                    // An empty availableCoupons list shows the gray no-coupon
                                    // text; otherwise the count is shown in pink, e.g. three
                                    // coupons show "3" followed by the available-count label.
                                    if (data.getJSONArray("availableCoupons").length() == 0) {
                                        product_coupon_text.setText("无可用优惠券");
                                        product_coupon_text.setTextColor(AppController.colorLightGray_grayer);
                                    } else {
                                        product_coupon_text.setText(data.getJSONArray("availableCoupons").length() + "张可用");
                                        product_coupon_text.setTextColor(AppController.colorPink);
                                    }
                                }
                            } else {
                                System.out.println(response.data);
                                Toast.makeText(this, response.data.optString("msg"), Toast.LENGTH_LONG).show();
                            }
                        }, e -> {
                            e.printStackTrace();
                        });
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Moving focus to the top view means no input field holds focus when the screen
            // returns.
            top_part.requestFocus();
            top_part.setFocusable(true);
        } catch (Exception e){
            e.printStackTrace();
        }

        checkForCoupons();
    }

    /**
     * Builds the order from the intent data and the form, posts it, and branches on the resulting
     * total. The button stops taking clicks while the request runs and is re-enabled in both
     * response callbacks, which blocks a second submission meanwhile.
     */
    private void submitOrder(View payButton) {
        try {
            payButton.setClickable(false);

            JSONObject jsonObject = new JSONObject()
                    .put("cusImuid", crm_id)
                    .put("productId", productData.get("productId"))
                    .put("productMirrorId", selectedProductMirrorId)
                    .put("num", selected_quantity)
                    .put("name", name.getText().toString())
                    .put("mobile", phone.getText().toString())
                    .put("orderType", productData.getInt("type"));

            // Other-document orders send an empty idCardNo and put the number in otherNo;
            // otherwise the number goes in idCardNo.
            if (foreignIDCard_checkbox.isChecked()){
                jsonObject.put("idCardNo", "").put("otherNo", vaccination_identity_card.getText().toString());
            } else {
                jsonObject.put("idCardNo", vaccination_identity_card.getText().toString());
            }

            // The coupon is referenced by the id from the record the picker returned.
            if (selectCoupon!=null) jsonObject.put("couponRecordId", selectCoupon.opt("id"));

            appController.postJsonTokenUserAction("https://test-api.clinic-shop.example/serve/order/ec/submit", jsonObject
                    , response -> {
                        payButton.setClickable(true);

                        if (response.succes) {
                            String orderNo = response.data.getJSONObject("data").getString("orderNo");

                            // The order data is kept on the app controller only for multi-unit
                            // orders; single-unit orders clear it.
                            if (selected_quantity>1) appController.paidVaccineOrder=response.data.getJSONObject("data");
                            else appController.paidVaccineOrder=null;

                            // A coupon that covers the full price leaves totalPrice at 0, so the
                            // order goes straight to the success screen without the payment sheet.
                            if (totalPrice==0){
                                appController.openActivity(this, PaySuccessActivity.class);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // Both sheet callbacks mark this screen RESULT_OK; the first
                                // finishes and returns true, the second opens the orders list at
                                // index 0 before finishing.
                                pay_bottom_sheet = PayBottomSheet.show(this,orderNo,result -> {
                                    setResult(RESULT_OK);
                                    finish();
                                    return true;
                                },()->{
                                    setResult(RESULT_OK);
                                    UserProductOrdersListActivity.open(this,appController,0);
                                    finishAfterTransition();
                                });
                            }
                        } else {
                            System.out.println(response.data);
                            Toast.makeText(this, response.data.getString("msg"), Toast.LENGTH_LONG).show();
                        }
                    }, e -> {
                        payButton.setClickable(true);
                        e.printStackTrace();
                        Toast.makeText(this, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();
                    });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Accepts exactly 11 digits starting with 1 and a second digit from 3 to 9: 13812345678
     * passes, 12812345678 fails on the 2, and the ten-digit 1381234567 fails on length.
     */
    private boolean isPhone(String phone){
        return Pattern.compile("^1[3456879]\\d{9}$").matcher(phone).matches();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a cancelled coupon picker leaves the current coupon
        // and total as they are.
        if (resultCode==RESULT_OK) try {
            if (requestCode==OPEN_SELECT_COUPON_ACTIVITY) {
                // The picker returns the chosen coupon as a JSON string under "data".
                selectCoupon = new JSONObject(data.getStringExtra("data"));

                product_coupon_text.setText("-"+'\u00A5'+appController.correctPrice(selectCoupon.opt("discount")));
                product_coupon_text.setTextColor(AppController.colorPink);

                double selectedPayPrice = extras.getDouble("selectedPayPrice");
                // Example: 2 x 50.0 = 100.0 minus a 30 discount gives 70.0; a 120 discount gives
                // -20, floored to 0 below.
                totalPrice = (selected_quantity * selectedPayPrice)-selectCoupon.optDouble("discount");
                if (totalPrice<=0){
                    totalPrice=0;
                }

                setTextInTextView(R.id.product_total_price, '\u00A5' + (Double.toString(totalPrice).endsWith(".0")?appController.correctPrice(totalPrice):new DecimalFormat("#0.00").format(totalPrice)));
            } else {
                // Any other successful child result is passed back to this screen's caller, and
                // the screen closes.
                setResult(RESULT_OK);
                onBackPressed();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setTextInTextView(int TextView_id_in_activity, String text){
        ((TextView) findViewById(TextView_id_in_activity)).setText(text);
    }

    @Override
    public void onBackPressed(){
        // With the payment sheet expanded, back collapses it and, after 500 ms, sends the user to
        // the orders list instead of back to the product. Otherwise it is a normal back with a
        // slide animation, which is also the path taken when onCreate closes early, since the
        // sheet is still null then.
        if (pay_bottom_sheet!=null && pay_bottom_sheet.getState()==BottomSheetBehavior.STATE_EXPANDED){
            pay_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            new Handler().postDelayed(() -> {
                setResult(RESULT_OK);
                UserProductOrdersListActivity.open(this,appController,0);
                finishAfterTransition();
            },500);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }
}
