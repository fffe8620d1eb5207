/*
 * Runs a checkout screen for a single product line. It reads the product JSON and the buyer's
 * selection from the launching intent, shows the prices, and shows address, mobile, ID-card and
 * baby-info sections depending on the product type and the flags in its "extend" object. Coupons,
 * saved addresses and saved baby info are fetched through AppController, and selections made in
 * other activities return through onActivityResult. Each visible section sets the fields that
 * checkIfCanSubmitOrder reads, and that check controls whether the pay button is dimmed.
 * Submitting posts the order, then either jumps to the success screen for a zero total or opens
 * the payment bottom sheet for the returned order number.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmOrderActivity extends AppCompatActivity {
    /**
     * Product JSON parsed from the "data" extra in setData. Its "type" decides which sections
     * appear, and its "extend" object supplies shippingFee and the submitMobile, submitBaby and
     * submitIdCard flags.
     */
    private JSONObject productData;
    private AppController appController;
    private View confirm_order_address;
    /**
     * Address currently shown and sent with the order. It is null while no address is chosen,
     * which blocks submission for types 1 and 2.
     */
    private JSONObject selectedAddress;
    private EditText confirm_order_user_note;
    private View open_address_list, top_part;
    /**
     * Set only once an order has been created and its total is not zero. onBackPressed reads it to
     * tell whether the payment sheet is open.
     */
    private BottomSheetBehavior pay_bottom_sheet;
    private View pay_button;
    /**
     * Total after shipping and coupon, kept at or above 0. A value of exactly 0 makes submitOrder
     * skip payment.
     */
    private double product_final_price;
    private CheckBox female_checkbox, male_checkbox;
    /**
     * Null until a gender is picked or loaded. The male checkbox sets 1 and the female checkbox
     * sets 2.
     */
    private Integer babyGender;
    /**
     * Birthday text sent as babyBirthday. It is either a yyyy-MM-dd string from the date picker or
     * the server's birthday string shown as is.
     */
    private String baby_birthday_time;
    private TextView confirm_order_baby_birthday;
    /**
     * Each of these stays null unless its section is made visible. submitOrder and
     * checkIfCanSubmitOrder treat null as "section not shown".
     */
    private EditText confirm_order_id_name, confirm_order_mobile, confirm_order_id_no, confirm_order_baby_name;
    int selected_quantity;
    private View select_coupon_layout;
    /**
     * Coupon JSON returned by SelectProductCouponActivity. Null means no coupon is applied, and it
     * also enables checkForCoupons.
     */
    private JSONObject selectCoupon = null;
    private TextView product_coupon_text;
    private Bundle extras;
    private long selectedProductMirrorId;
    /**
     * Request codes used to tell the returning activities apart in onActivityResult.
     */
    private int OPEN_ADDRESS_ACTIVITY = 10, OPEN_CREATE_ADDRESS_ACTIVITY = 20, OPEN_SELECT_COUPON_ACTIVITY = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup, such as a missing view or malformed product JSON, is caught
        // below and closes the screen with onBackPressed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);
        try {
            pay_button = findViewById(R.id.pay_button);
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            top_part = findViewById(R.id.top_part);
            select_coupon_layout = findViewById(R.id.select_coupon);
            product_coupon_text = select_coupon_layout.findViewById(R.id.product_coupon_text);
            appController = (AppController) getApplication();
            open_address_list = findViewById(R.id.open_address_list);
            // setData must run before the pay button state is computed, because
            // checkIfCanSubmitOrder reads productData and the section fields that setData creates.
            setData();
            pay_button.setOnClickListener(v -> trySubmitingOrder());
            refreshPayViewAlpha();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Asks the server which coupons fit this product, mirror and quantity. It then wires the
     * coupon row to open the picker with that answer. Nothing is requested once a coupon has been
     * chosen, so the click listener from the last fetch stays in place and the user can pick
     * again.
     */
    private void checkForCoupons() {
        try {
            if (selectCoupon == null) {
                // The request body is a one-item cart:
                // {"cartItems":[{"productId","productMirrorId","quantity"}]}.
                JSONObject postData = new JSONObject().put("cartItems", new JSONArray()
                        .put(new JSONObject().put("productId", productData.opt("productId"))
                                             .put("productMirrorId", selectedProductMirrorId)
                                             .put("quantity", selected_quantity)));
                appController.postJsonTokenUserAction(
                        "https://test-api.shop-service.example/serve/product/coupon/record/validateCoupons",
                        postData, resultStatus -> {
                            if (resultStatus.succes) {
                                // Checked again inside the callback because the user may have
                                // picked a coupon while the request was in flight. In that case
                                // the "-¥discount" label set in onActivityResult must not be
                                // overwritten.
                                if (selectCoupon == null) {
                                    JSONObject couponData = resultStatus.data.getJSONObject("data");
                                    select_coupon_layout.setOnClickListener(v -> {
                                        try {
                                            Bundle extras = new Bundle();
                                            // The whole server "data" object is passed to the
                                            // picker as a JSON string under "data".
                                            extras.putString("data", couponData.toString());
                                            appController.openActivityForResult(ConfirmOrderActivity.this,
                                                    SelectProductCouponActivity.class, OPEN_SELECT_COUPON_ACTIVITY,
                                                    extras);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                    // The row shows a count of usable coupons, for example "3张可用"
                                    // for three, or a gray "none available" text for an empty
                                    // availableCoupons array.
                                    if (couponData.getJSONArray("availableCoupons")
                                                  .length() == 0) {
                                        product_coupon_text.setText("无可用优惠券");
                                        product_coupon_text.setTextColor(AppController.colorLightGray_grayer);
                                    } else {
                                        product_coupon_text.setText(couponData.getJSONArray("availableCoupons")
                                                                              .length() + "张可用");
                                        product_coupon_text.setTextColor(AppController.colorPink);
                                    }
                                }
                            } else {
                                System.out.println(resultStatus.data);
                                Toast.makeText(ConfirmOrderActivity.this, resultStatus.data.optString("msg"),
                                        Toast.LENGTH_LONG)
                                     .show();
                            }
                        }, Throwable::printStackTrace);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Any non-OK result, from any request code, falls through to re-fetching the address
            // list. This keeps the shown address in step with changes made in the address screens.
            if (resultCode == RESULT_OK) {
                if (requestCode == OPEN_ADDRESS_ACTIVITY) {
                    setAddress(new JSONObject(data.getStringExtra("data")));
                } else if (requestCode == OPEN_CREATE_ADDRESS_ACTIVITY) {
                    // After a new address is created, the list is reloaded instead of using
                    // returned data. If no address was selected before, the default, or else the
                    // first, address gets shown.
                    addAddressLayout(productData.getInt("type"));
                } else if (requestCode == OPEN_SELECT_COUPON_ACTIVITY) {
                    selectCoupon = new JSONObject(data.getStringExtra("data"));
                    product_coupon_text.setText("-¥" + appController.correctPrice(selectCoupon.opt("discount")));
                    product_coupon_text.setTextColor(AppController.colorPink);
                    // Recomputes the total with the discount. The delayed coupon re-check that
                    // refreshPriceInfo schedules does nothing now, because selectCoupon is set.
                    refreshPriceInfo();
                }
            } else {
                addAddressLayout(productData.getInt("type"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the address card from one address JSON (name, mobile and a string built by
     * AppController), swaps the empty-state view for the card, and records the address as the
     * selection. The pay button state is refreshed because an address may be what it was waiting
     * for.
     */
    private void setAddress(JSONObject address) {
        try {
            open_address_list.setVisibility(View.INVISIBLE);
            confirm_order_address.setVisibility(View.VISIBLE);
            TextView address_address = confirm_order_address.findViewById(R.id.address);
            TextView address_user_name = confirm_order_address.findViewById(R.id.address_name);
            TextView address_phone = confirm_order_address.findViewById(R.id.address_phone);
            address_address.setText("收货地址：" + appController.getAddressString(address));
            address_user_name.setText("收货人：" + address.optString("name"));
            address_phone.setText(address.optString("mobile"));
            selectedAddress = address;
            refreshPayViewAlpha();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only types 1 and 2 get an address section. The empty-state view opens CreateAddressActivity
     * and the filled card opens ShoppingAddressActivity, both with selectAddress=true. The saved
     * list is then fetched to pick what to show.
     */
    private void addAddressLayout(int productType) throws Exception {
        View confirm_order_address_layout = findViewById(R.id.confirm_order_address_layout);
        if (productType == 1 || productType == 2) {
            confirm_order_address_layout.setVisibility(View.VISIBLE);
            Bundle bundle = new Bundle();
            bundle.putBoolean("selectAddress", true);
            open_address_list.setOnClickListener(v -> appController.openActivityForResult(ConfirmOrderActivity.this,
                    CreateAddressActivity.class, OPEN_CREATE_ADDRESS_ACTIVITY, bundle));
            // Assigned here rather than in onCreate, so setAddress and the callbacks below rely on
            // this method having run for types 1 and 2 first.
            confirm_order_address = findViewById(R.id.confirm_order_address);
            confirm_order_address.setOnClickListener(v -> appController.openActivityForResult(ConfirmOrderActivity.this,
                    ShoppingAddressActivity.class, OPEN_ADDRESS_ACTIVITY, bundle));
            appController.getTokenUserAction("https://test-api.shop-service.example/common/user/address/myAddressList",
                    new JSONObject(), resultStatus -> {
                        if (resultStatus.succes) {
                            JSONObject defaultAddress = null;
                            JSONArray addressList = resultStatus.data.getJSONArray("data");
                            // With no saved addresses, the selection is cleared and the
                            // empty-state view is shown, which dims the pay button for these
                            // types.
                            if (addressList.length() == 0) {
                                selectedAddress = null;
                                confirm_order_address.setVisibility(View.INVISIBLE);
                                open_address_list.setVisibility(View.VISIBLE);
                                refreshPayViewAlpha();
                            } else {
                                boolean stillContainsAddressId = false;
                                // The loop keeps the last entry flagged defaultAddress, because
                                // later matches overwrite earlier ones. It also notes whether the
                                // current selection's id is still in the list.
                                for (int i = 0; i < addressList.length(); i++) {
                                    JSONObject obj = addressList.getJSONObject(i);
                                    if (obj.optBoolean("defaultAddress", false)) {
                                        defaultAddress = addressList.getJSONObject(i);
                                    }
                                    if (selectedAddress != null && selectedAddress.optInt("id") == obj.optInt("id")) {
                                        stillContainsAddressId = true;
                                    }
                                }
                                // Falls back to the first address when none is flagged as default.
                                if (defaultAddress == null && addressList.length() > 0) {
                                    defaultAddress = addressList.getJSONObject(0);
                                }
                                if (defaultAddress == null) {
                                    confirm_order_address.setVisibility(View.INVISIBLE);
                                    open_address_list.setVisibility(View.VISIBLE);
                                    refreshPayViewAlpha();
                                } else if (!stillContainsAddressId) {
                                    setAddress(defaultAddress);
                                }
                            }
                        } else {
                            Toast.makeText(ConfirmOrderActivity.this, resultStatus.data.optString("msg"),
                                    Toast.LENGTH_LONG)
                                 .show();
                            System.out.println(resultStatus.data);
                        }
                    }, error -> {
                        error.printStackTrace();
                        appController.onUniversalError(error, null);
                        // On a network failure the card is hidden and the empty-state view shown.
                        // selectedAddress and the pay button state are left as they were.
                        confirm_order_address.setVisibility(View.INVISIBLE);
                        open_address_list.setVisibility(View.VISIBLE);
                    });
        } else {
            confirm_order_address_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the intent extras "data", "selected_quantity", "selectedProductMirrorId",
     * "selected_sku_name", "selectedPayPrice" and "selected_face_url". It builds the product row
     * and then sets up every optional section.
     */
    private void setData() throws Exception {
        extras = getIntent().getExtras();
        if (extras == null) {
            // Without extras there is nothing to show, so the screen is closed and setup stops
            // here.
            onBackPressed();
            return;
        }
        productData = new JSONObject(extras.getString("data"));
        View product_info_layout = findViewById(R.id.confirm_order_product_info_layout);
        LinearLayout linearLayout = findViewById(R.id.confirm_order_list);
        View productView = LayoutInflater.from(this)
                                         .inflate(R.layout.confirm_order_product_item, null);
        linearLayout.addView(productView);
        appController.setTextOnTextView(productView, R.id.product_name, productData.optString("name"));
        selected_quantity = extras.getInt("selected_quantity");
        selectedProductMirrorId = extras.getLong("selectedProductMirrorId");
        appController.setTextOnTextView(productView, R.id.product_num, "x" + selected_quantity);
        appController.setTextOnTextView(productView, R.id.product_skuNames, extras.getString("selected_sku_name"));
        double selectedProductPrice = extras.getDouble("selectedPayPrice");
        int productType = productData.getInt("type");
        // Line subtotal before shipping and coupon. For example, 3 × 19.9 = 59.7, formatted with
        // "#0.00" as "59.70" before correctPrice.
        double secondNum = selected_quantity * selectedProductPrice;
        appController.setTextOnTextView(product_info_layout, R.id.product_total_price,
                "¥" + appController.correctPrice(new DecimalFormat("#0.00").format(secondNum)));
        appController.setTextOnTextView(productView, R.id.product_unit_price,
                "¥" + appController.correctPrice(selectedProductPrice));
        refreshPriceInfo();
        ImageView image = productView.findViewById(R.id.product_face);
        appController.imageLoader.downloadCustomURL(extras.getString("selected_face_url"), image,
                appController.returnPixelFromDPI(80), appController.returnPixelFromDPI(80));

        confirm_order_user_note = findViewById(R.id.confirm_order_user_note);

        // Each add*Layout call either hides its section and leaves its fields null, or shows it
        // and assigns the fields that the submit checks read.
        addAddressLayout(productType);
        addMobileLayout(productType);
        addIdCardLayout(productType);
        addBabyInfoLayout(productType);
    }

    /**
     * Recomputes product_final_price as quantity × selectedPayPrice, plus the shipping fee for
     * types 1 and 2 when extend has shippingFee, minus any coupon discount, with a floor of 0. For
     * example, 2 × 30.00 + 5.00 shipping = 65.00; with a 70 discount it becomes -5 and is clamped
     * to 0.
     */
    private void refreshPriceInfo() throws Exception {
        int productType = productData.getInt("type");
        double selectedProductPrice = extras.getDouble("selectedPayPrice");
        // Products of other types, or types 1 and 2 without shippingFee, take the else branch, so
        // no shipment fee text is set.
        if ((productType == 1 || productType == 2) &&
                productData.getJSONObject("extend").has("shippingFee")) {
            double shippingFee = productData.getJSONObject("extend").optDouble("shippingFee");
            product_final_price = shippingFee + (selected_quantity * selectedProductPrice);
            if (selectCoupon != null) {
                product_final_price -= selectCoupon.optDouble("discount");
                if (product_final_price <= 0) {
                    product_final_price = 0;
                }
            }
            appController.setTextOnTextView(findViewById(R.id.rootLayout), R.id.product_shipment_fees,
                    "¥" + appController.correctPrice(shippingFee));
            appController.setTextOnTextView(findViewById(R.id.rootLayout), R.id.product_final_price,
                    "¥" + appController.correctPrice(new DecimalFormat("#0.00").format(product_final_price)));
        } else {
            product_final_price = selected_quantity * selectedProductPrice;
            if (selectCoupon != null) {
                product_final_price -= selectCoupon.optDouble("discount");
                if (product_final_price <= 0) {
                    product_final_price = 0;
                }
            }
            appController.setTextOnTextView(findViewById(R.id.rootLayout), R.id.product_final_price,
                    "¥" + appController.correctPrice(new DecimalFormat("#0.00").format(product_final_price)));
        }

        // Re-check coupons only if the price hasn't changed again in the meantime
        final double oldPrice = product_final_price;
        // The delay is 500 ms and the match is exact double equality. checkForCoupons itself still
        // does nothing while a coupon is selected.
        new Handler().postDelayed(() -> {
            if (oldPrice == product_final_price) {
                checkForCoupons();
            }
        }, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Moves focus to the top part of the screen each time the activity resumes.
            top_part.requestFocus();
            top_part.setFocusable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Coupons are re-checked on every resume. This covers returning from another screen
        // without picking a coupon.
        checkForCoupons();
    }

    /**
     * Shows the mobile field only for type 5 with extend.submitMobile true. The field is
     * pre-filled from AppController.mobile when that is set.
     */
    private void addMobileLayout(int productType) throws Exception {
        View confirm_order_mobile_layout = findViewById(R.id.confirm_order_mobile_layout);
        if (productType != 5 || !productData.getJSONObject("extend")
                                            .optBoolean("submitMobile")) {
            confirm_order_mobile_layout.setVisibility(View.GONE);
            return;
        } else {
            confirm_order_mobile_layout.setVisibility(View.VISIBLE);
        }
        confirm_order_mobile = confirm_order_mobile_layout.findViewById(R.id.confirm_order_mobile);
        // The watcher is attached before the pre-fill, so setText below already updates the pay
        // button.
        confirm_order_mobile.addTextChangedListener(emptyFieldTextWatcher);
        if (AppController.mobile != null) {
            confirm_order_mobile.setText(AppController.mobile);
        }
    }

    /**
     * Each edit in a watched field re-runs the submit checks, so the pay button's alpha follows
     * what has been typed.
     */
    private TextWatcher emptyFieldTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            refreshPayViewAlpha();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
    };

    /**
     *  验证手机格式
     */
    private boolean isPhone(String inputText) {
        // Matches exactly 11 digits: a 1, then one digit from the set 3, 4, 5, 6, 8, 7, 9, then
        // nine more digits. Spaces, a leading +, or any other length all fail.
        Pattern p = Pattern.compile("^1[3456879]\\d{9}$");
        Matcher m = p.matcher(inputText);
        return m.matches();
    }

    private String getFormattedTime(long timestamp) {
        // Formats epoch milliseconds as a yyyy-MM-dd date in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Date date = new Date(timestamp);
        return sdf.format(date);
    }

    /**
     * Builds the order body from the product, the quantity and the note, plus one entry per
     * visible section. It posts the order and then routes to success or payment. The button is
     * made unclickable until a reply or error arrives, so repeated taps cannot send duplicate
     * orders.
     */
    private void submitOrder() throws Exception {
        pay_button.setClickable(false);
        JSONObject postData = new JSONObject().put("productId", productData.get("productId"))
                                              .put("productMirrorId", selectedProductMirrorId)
                                              .put("num", selected_quantity)
                                              .put("orderType", productData.getInt("type"))
                                              .put("remark", confirm_order_user_note.getText()
                                                                                    .toString());
        if (selectCoupon != null) {
            postData.put("couponRecordId", selectCoupon.opt("id"));
        }
        // The typed mobile is put first. When an address is also selected, the address mobile put
        // further down replaces it in the body.
        if (confirm_order_mobile != null) {
            postData.put("mobile", confirm_order_mobile.getText()
                                                       .toString());
        }
        if (babyGender != null) {
            postData.put("babyGender", babyGender);
        }
        if (confirm_order_baby_name != null) {
            postData.put("babyName", confirm_order_baby_name.getText()
                                                            .toString());
        }
        if (baby_birthday_time != null) {
            postData.put("babyBirthday", baby_birthday_time);
        }
        if (confirm_order_id_no != null) {
            postData.put("idCardNo", confirm_order_id_no.getText()
                                                        .toString());
        }
        if (confirm_order_id_name != null) {
            postData.put("idCardName", confirm_order_id_name.getText()
                                                            .toString());
        }
        if (selectedAddress != null) {
            postData.put("address", selectedAddress.optString("address"));
            // areaId is taken from the third element (index 2) of the address's areaArray, so the
            // address JSON must have at least three area entries or getJSONArray/getJSONObject
            // throws.
            postData.put("areaId", selectedAddress.getJSONArray("areaArray")
                                                  .getJSONObject(2)
                                                  .getInt("id"));
            postData.put("name", selectedAddress.optString("name"));
            postData.put("mobile", selectedAddress.optString("mobile"));
        }

        appController.postJsonTokenUserAction(
                "https://test-api.shop-service.example/serve/order/ec/submit", postData,
                resultStatus -> {
                    pay_button.setClickable(true);
                    if (resultStatus.succes) {
                        String orderNo = resultStatus.data.getJSONObject("data")
                                                          .getString("orderNo");
                        // A zero total, for example when a coupon covers the whole price, skips
                        // payment and goes straight to the success screen.
                        if (product_final_price == 0) {
                            appController.openActivity(ConfirmOrderActivity.this, PaySuccessActivity.class);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // The first callback finishes with RESULT_OK and returns true. The
                            // second returns RESULT_OK and opens the order list at index 0 before
                            // finishing.
                            pay_bottom_sheet = PayBottomSheet.show(ConfirmOrderActivity.this, orderNo, success -> {
                                setResult(RESULT_OK);
                                finish();
                                return true;
                            }, () -> {
                                setResult(RESULT_OK);
                                UserProductOrdersListActivity.open(ConfirmOrderActivity.this, appController, 0);
                                finishAfterTransition();
                            });
                        }
                    } else {
                        Toast.makeText(ConfirmOrderActivity.this, resultStatus.data.getString("msg"), Toast.LENGTH_LONG)
                             .show();
                        System.out.println(resultStatus.data);
                    }
                }, error -> {
                    pay_button.setClickable(true);
                    error.printStackTrace();
                    Toast.makeText(ConfirmOrderActivity.this, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG)
                         .show();
                });
    }

    /**
     * Returns the message for the first failed check in a fixed order: address, ID number, ID
     * name, mobile, baby name, birthday, then gender. It returns null when all checks pass. Each
     * check except the address check runs only when its field is non-null, meaning its section is
     * shown.
     */
    private String checkIfCanSubmitOrder() {
        if ((productData.optInt("type") == 1 || productData.optInt("type") == 2) && selectedAddress == null) {
            return "请选择收货地址";
        } else if ((confirm_order_id_no != null &&
                confirm_order_id_no.getText()
                                   .toString()
                                   .isEmpty())) {
            return "因业务需要，请完善使用者身份信息";
        } else if ((confirm_order_id_name != null &&
                confirm_order_id_name.getText()
                                     .toString()
                                     .isEmpty()
        )) {
            return "请填写与身份证上保持一致的姓名";
        } else if ((confirm_order_mobile != null &&
                !isPhone(confirm_order_mobile.getText()
                                             .toString()))) {
            // An empty field and a badly formed number get two slightly different messages.
            return confirm_order_mobile.getText()
                                       .toString()
                                       .isEmpty() ? "请输入正确的手机号" : "请填写正确的手机号";
        } else if ((confirm_order_baby_name != null &&
                confirm_order_baby_name.getText()
                                       .length() == 0)) {
            return "请选输入宝宝的姓名";
        } else if ((confirm_order_baby_birthday != null && baby_birthday_time == null)) {
            return "请选择宝宝的生日";
        } else if ((female_checkbox != null && male_checkbox != null && !female_checkbox.isChecked() &&
                !male_checkbox.isChecked())) {
            return "请选择宝宝的性别";
        } else {
            return null;
        }
    }

    private void refreshPayViewAlpha() {
        // Full opacity means the submit checks pass. At 0.3 the button is still clickable, and
        // tapping it shows the first failing message through trySubmitingOrder.
        pay_button.setAlpha(checkIfCanSubmitOrder() == null ? 1f : 0.3f);
    }

    /**
     * Runs the submit checks, then either submits or shows the first failing message as a toast.
     * Exceptions while building the order are only printed.
     */
    private void trySubmitingOrder() {
        try {
            String error = checkIfCanSubmitOrder();
            if (error == null) {
                submitOrder();
            } else {
                Toast.makeText(this, error, Toast.LENGTH_LONG)
                     .show();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Shows baby name, birthday and gender inputs only for type 5 with extend.submitBaby true. It
     * then pre-fills them from the first baby the server returns for the user.
     */
    private void addBabyInfoLayout(int productType) throws Exception {
        View confirm_order_baby_info_layout = findViewById(R.id.confirm_order_baby_info_layout);
        if (productType != 5 || !productData.getJSONObject("extend")
                                            .optBoolean("submitBaby")) {
            confirm_order_baby_info_layout.setVisibility(View.GONE);
            return;
        } else {
            confirm_order_baby_info_layout.setVisibility(View.VISIBLE);
        }
        confirm_order_baby_name = confirm_order_baby_info_layout.findViewById(R.id.confirm_order_baby_name);
        confirm_order_baby_name.addTextChangedListener(emptyFieldTextWatcher);
        confirm_order_baby_birthday = confirm_order_baby_info_layout.findViewById(R.id.confirm_order_baby_birthday);
        // The picker's timestamp is stored as yyyy-MM-dd, shown in the label, and the pay button
        // state is refreshed.
        confirm_order_baby_birthday.setOnClickListener(v -> appController.getDate(ConfirmOrderActivity.this, timestamp -> {
            baby_birthday_time = getFormattedTime(timestamp);
            confirm_order_baby_birthday.setText(baby_birthday_time);
            refreshPayViewAlpha();
        }));
        female_checkbox = confirm_order_baby_info_layout.findViewById(R.id.female_checkbox);
        male_checkbox = confirm_order_baby_info_layout.findViewById(R.id.male_checkbox);
        // The two checkboxes act as a pair: checking one unchecks the other. Unchecking does not
        // clear babyGender.
        female_checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                if (isChecked) {
                    babyGender = 2;
                    male_checkbox.setChecked(false);
                }
                refreshPayViewAlpha();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        male_checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                if (isChecked) {
                    babyGender = 1;
                    female_checkbox.setChecked(false);
                }
                refreshPayViewAlpha();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        appController.getTokenUserAction("https://test-api.shop-service.example/common/user/userBaby/frontList",
                new JSONObject(), resultStatus -> {
                    if (resultStatus.succes) {
                        if (resultStatus.data.getJSONArray("data")
                                             .length() > 0) {
                            JSONObject userBaby = resultStatus.data.getJSONArray("data")
                                                                   .getJSONObject(0);
                            confirm_order_baby_name.setText(userBaby.getString("name"));
                            // Any gender other than 1 checks the female box. Setting the box also
                            // fires its listener, which sets babyGender again.
                            babyGender = userBaby.getInt("gender");
                            if (babyGender == 1) {
                                male_checkbox.setChecked(true);
                            } else {
                                female_checkbox.setChecked(true);
                            }
                            baby_birthday_time = userBaby.getString("birthday");
                            confirm_order_baby_birthday.setText(baby_birthday_time);
                            refreshPayViewAlpha();
                        }
                    } else {
                        Toast.makeText(ConfirmOrderActivity.this, resultStatus.data.optString("msg"),
                                Toast.LENGTH_LONG)
                             .show();
                        System.out.println(resultStatus.data);
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * ID fields show for types 2 and 3 always, and for type 5 only when extend.submitIdCard is
     * true. Because && binds tighter than ||, the flag affects type 5 alone.
     */
    private void addIdCardLayout(int productType) throws Exception {
        View confirm_order_id_card_layout = findViewById(R.id.confirm_order_id_card_layout);
        if (productType == 2 || productType == 3 ||
                productType == 5 && productData.getJSONObject("extend")
                                               .optBoolean("submitIdCard")) {
            confirm_order_id_card_layout.setVisibility(View.VISIBLE);
        } else {
            confirm_order_id_card_layout.setVisibility(View.GONE);
            return;
        }
        confirm_order_id_no = confirm_order_id_card_layout.findViewById(R.id.confirm_order_id_no);
        confirm_order_id_name = confirm_order_id_card_layout.findViewById(R.id.confirm_order_id_name);
        confirm_order_id_no.addTextChangedListener(emptyFieldTextWatcher);
        confirm_order_id_name.addTextChangedListener(emptyFieldTextWatcher);
    }

    @Override
    public void onBackPressed() {
        // An expanded payment sheet means the order already exists. Back collapses the sheet and,
        // after 500 ms, leaves for the order list with RESULT_OK instead of returning to the
        // product.
        if (pay_bottom_sheet != null && pay_bottom_sheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            pay_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            new Handler().postDelayed(() -> {
                setResult(RESULT_OK);
                UserProductOrdersListActivity.open(ConfirmOrderActivity.this, appController, 0);
                finishAfterTransition();
            }, 500);
        } else {
            super.onBackPressed();
            // Plain back plays the left_to_right and right_to_left slide animations.
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }
}
