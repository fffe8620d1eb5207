/*
 * Shows the checkout screen for the checked items of a shopping cart passed in as a JSON string,
 * lets the user fill in whichever sections the cart's submit flags require (address, mobile, ID
 * card, baby info), and submits the order. onCreate parses the cart, then setData builds the item
 * rows, prices and sections; network callbacks and child-screen results later fill in addresses,
 * coupons and baby data. Changes to the required inputs rerun checkIfCanSubmitOrder through
 * refreshPayViewAlpha, which dims the pay button while anything is missing. A tap on the button
 * runs the same check and, if it passes, submitOrder posts the cart and on success either shows
 * the success screen for a zero total or opens the payment sheet.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.app.Activity;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmShoppingCartOrderActivity extends AppCompatActivity {

    private View top_part;
    /**
     * Request codes that onActivityResult uses to tell which child screen returned: address
     * picker, address creation, coupon picker.
     */
    private int OPEN_ADDRESS_ACTIVITY = 10;
    private int OPEN_CREATE_ADDRESS_ACTIVITY = 20;
    private int OPEN_SELECT_COUPON_ACTIVITY = 30;
    /**
     * Parsed intent payload; besides the item list it holds totalProductAmount, totalShippingFee
     * and the submitReceiver, submitMobile, submitIdCard and submitBaby flags that decide which
     * sections appear and which checks apply.
     */
    private JSONObject shoppingCart;
    private AppController appController;
    /**
     * Null until an address is picked or loaded from the list; checkIfCanSubmitOrder blocks
     * submission while it is null and the cart requires a receiver.
     */
    private JSONObject selectedAddress;
    /**
     * The mobile, ID and baby name fields stay null when their section is hidden; submitOrder and
     * checkIfCanSubmitOrder treat null as meaning the section is not used.
     */
    private EditText confirm_order_mobile;
    private EditText confirm_order_user_note;
    private View pay_button;
    /**
     * Set only once the payment sheet is shown after a successful submit; onBackPressed checks it
     * to decide how back behaves.
     */
    private BottomSheetBehavior pay_bottom_sheet;
    /**
     * Total to pay after shipping and coupon, written by refreshPriceInfo and read by submitOrder
     * to choose between the success screen and the payment sheet.
     */
    private double product_final_price;
    private EditText confirm_order_baby_name;
    private EditText confirm_order_id_no;
    private EditText confirm_order_id_name;
    private CheckBox female_checkbox;
    private CheckBox male_checkbox;
    private View open_address_list;
    private View confirm_order_address;
    /**
     * Only the cart items flagged check, in cart order; it drives both the rows drawn and the
     * cartItems sent for coupon validation and order submission.
     */
    private List<JSONObject> shoopingCartList = new ArrayList<>();
    private View select_coupon_layout;
    private TextView product_coupon_text;
    /**
     * Coupon returned by the coupon picker; while null, checkForCoupons queries available coupons
     * on each resume, and once set it is subtracted from the total and its id is sent with the
     * order.
     */
    private JSONObject selectCoupon = null;
    /**
     * Shared by the mobile, ID number, ID name and baby name fields so any keystroke in them
     * re-evaluates whether the order can be submitted.
     */
    private TextWatcher emptyFieldTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshPayViewAlpha();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Birthday as a yyyy-MM-dd string, from the date picker or the saved baby record; sent as
     * babyBirthday and required when the baby section is shown.
     */
    private String baby_birthday_time;
    private TextView confirm_order_baby_birthday;
    /**
     * 1 when the male box was last checked, 2 for female, or the value from the saved baby record;
     * stays null until one of these happens, and then no babyGender is sent.
     */
    private Integer babyGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_shopping_cart_order);
        try {
            pay_button = findViewById(R.id.pay_button);
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            top_part = findViewById(R.id.top_part);
            select_coupon_layout = findViewById(R.id.select_coupon);
            product_coupon_text = select_coupon_layout.findViewById(R.id.product_coupon_text);

            appController = (AppController) getApplication();
            open_address_list = findViewById(R.id.open_address_list);
            // The cart arrives as a JSON string under the data extra; a missing extra or bad JSON
            // falls to the catch below, which closes the screen.
            shoppingCart = new JSONObject(getIntent().getExtras().getString("data"));
            JSONArray shoppingCartList = shoppingCart.getJSONArray("normalList");
            for (int i = 0; i < shoppingCartList.length(); i++) {
                JSONObject item = shoppingCartList.getJSONObject(i);
                if (item.optBoolean("check"))
                    this.shoopingCartList.add(item);
            }

            // setData runs only after pay_button is found and the list is filled: it inflates rows
            // from the list, and prefilling the mobile field fires the text watcher, which calls
            // refreshPayViewAlpha on pay_button.
            setData();
            pay_button.setOnClickListener(v -> {
                trySubmitingOrder();
            });
            // Sets the initial dim state; the address and baby requests may change it again when
            // they answer.
            refreshPayViewAlpha();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building the screen leaves it unusable, so it is closed instead.
            onBackPressed();
        }
    }

    // 加载可用优惠券，并设置选择优惠券的入口
    private void checkForCoupons() {
        try {
            // Skipped once a coupon is chosen, so resuming from other screens keeps the discount
            // text instead of resetting the row to the available count.
            if (selectCoupon == null) {
                List<JSONObject> jsonObjectList = new ArrayList<>();
                for (JSONObject obj : shoopingCartList) {
                    // Same item shape as the order request: o2oProductId is sent as productId,
                    // plus productMirrorId and quantity.
                    jsonObjectList.add(new JSONObject()
                            .put("productId", obj.opt("o2oProductId"))
                            .put("productMirrorId", obj.opt("productMirrorId"))
                            .put("quantity", obj.opt("quantity")));
                }
                JSONObject request = new JSONObject()
                        .put("cartItems", new JSONArray(jsonObjectList));
                appController.postJsonTokenUserAction("https://test-api.shop.example/serve/product/coupon/record/validateCoupons", request, status -> {
                    if (status.succes) {
                        // Rechecked because a coupon may have been picked while the request was in
                        // flight; this reply must not overwrite the discount text.
                        if (selectCoupon == null) {
                            JSONObject data = status.data.getJSONObject("data");
                            // The picker click handler is installed only when this reply arrives,
                            // and the picker receives the whole validation payload, not just the
                            // coupon list.
                            select_coupon_layout.setOnClickListener(v -> {
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("data", data.toString());
                                    appController.openActivityForResult(this, SelectProductCouponActivity.class, OPEN_SELECT_COUPON_ACTIVITY, bundle);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            // The row shows either a gray no-coupons text or, with three available
                            // coupons for example, a pink text starting with 3.
                            if (data.getJSONArray("availableCoupons").length() == 0) {
                                product_coupon_text.setText("无可用优惠券");
                                product_coupon_text.setTextColor(AppController.colorLightGray_grayer.intValue());
                            } else {
                                String txt = data.getJSONArray("availableCoupons").length() + "张可用";
                                product_coupon_text.setText(txt);
                                product_coupon_text.setTextColor(AppController.colorPink.intValue());
                            }
                        }


                    } else {
                        System.out.println(status.data);
                        Toast.makeText(this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Only an OK result is handled per request code; anything else, including a cancelled
            // coupon picker, reloads the address list instead.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == OPEN_ADDRESS_ACTIVITY) {
                    // 从选择地址回来
                    setAddress(new JSONObject(data.getStringExtra("data")));
                } else if (requestCode == OPEN_CREATE_ADDRESS_ACTIVITY) {
                    // addAddressLayout keeps the current selection if it is still listed,
                    // otherwise falls back to the default or first address.
                    addAddressLayout(shoppingCart.getBoolean("submitReceiver"));
                } else if (requestCode == OPEN_SELECT_COUPON_ACTIVITY) {
                    selectCoupon = new JSONObject(data.getStringExtra("data"));
                    // The discount is shown as a negative amount, and refreshPriceInfo then
                    // recomputes the total with it.
                    String txt = "-¥" + appController.correctPrice(selectCoupon.opt("discount"));
                    product_coupon_text.setText(txt);
                    product_coupon_text.setTextColor(AppController.colorPink.intValue());
                    refreshPriceInfo();
                }
            } else {
                // Reloading here means an address no longer in the fresh list is not kept: if the
                // selected id is missing, the default or first one is used; with submitReceiver
                // false it just hides the section again.
                addAddressLayout(shoppingCart.getBoolean("submitReceiver"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setAddress(JSONObject address) {
        try {
            // Swaps the add-address prompt for the address card; confirm_order_address must
            // already be found by addAddressLayout.
            open_address_list.setVisibility(View.INVISIBLE);
            confirm_order_address.setVisibility(View.VISIBLE);
            TextView addressView = confirm_order_address.findViewById(R.id.address);
            TextView nameView = confirm_order_address.findViewById(R.id.address_name);
            TextView phoneView = confirm_order_address.findViewById(R.id.address_phone);
            addressView.setText("收货地址：" + appController.getAddressString(address));
            nameView.setText("收货人：" + address.optString("name"));
            phoneView.setText(address.optString("mobile"));
            // Stored after the views are filled so the re-check below sees the new address.
            this.selectedAddress = address;
            refreshPayViewAlpha();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the address section per submitReceiver; when shown it wires the prompt to
     * address creation, the card to the address picker, and asks the server for the user's
     * addresses to choose one. It runs again after each child screen returns, which re-registers
     * both click listeners.
     */
    private void addAddressLayout(boolean use) throws Exception {
        View confirm_order_address_layout = findViewById(R.id.confirm_order_address_layout);
        if (use) {
            confirm_order_address_layout.setVisibility(View.VISIBLE);
            Bundle bundle = new Bundle();
            // Both screens get selectAddress=true from this same bundle.
            bundle.putBoolean("selectAddress", true);
            open_address_list.setOnClickListener(v -> {
                appController.openActivityForResult(ConfirmShoppingCartOrderActivity.this, CreateAddressActivity.class, OPEN_CREATE_ADDRESS_ACTIVITY, bundle);
            });
            confirm_order_address = findViewById(R.id.confirm_order_address);
            confirm_order_address.setOnClickListener(v -> {
                appController.openActivityForResult(ConfirmShoppingCartOrderActivity.this, ShoppingAddressActivity.class, OPEN_ADDRESS_ACTIVITY, bundle);
            });
            // 获取地址列表：已选地址仍在列表中则保留，否则使用默认地址，没有默认地址则使用第一个地址
            appController.getTokenUserAction("https://test-api.shop.example/common/user/address/myAddressList", new JSONObject(), status -> {
                if (status.succes) {

                    JSONArray addressses = status.data.getJSONArray("data");
                    // No addresses: clear the selection and show the add prompt, which dims the
                    // pay button when an address is required.
                    if (addressses.length() == 0) {
                        selectedAddress = null;
                        confirm_order_address.setVisibility(View.INVISIBLE);
                        open_address_list.setVisibility(View.VISIBLE);
                        refreshPayViewAlpha();
                    } else {
                        JSONObject defaultAddress = null;

                        boolean isSelected = false;
                        // One pass finds the flagged default (the last flagged one if several are)
                        // and notes whether the current selection's id is still present.
                        for (int i = 0; i < addressses.length(); i++) {
                            JSONObject object = addressses.getJSONObject(i);
                            if (object.optBoolean("defaultAddress", false)) {
                                defaultAddress = addressses.getJSONObject(i);
                            }
                            if (selectedAddress != null && (selectedAddress.optInt("id") == object.optInt("id"))) {
                                isSelected = true;
                            }
                        }
                        // Without a flagged default the first address is used; with ids 7 and 9
                        // and none flagged, 7 is shown unless 9 is already selected.
                        if (defaultAddress == null && addressses.length() > 0) {
                            defaultAddress = addressses.getJSONObject(0);
                        }
                        if (defaultAddress == null) {
                            confirm_order_address.setVisibility(View.INVISIBLE);
                            open_address_list.setVisibility(View.VISIBLE);
                            refreshPayViewAlpha();
                        } else if (!isSelected) {
                            setAddress(defaultAddress);
                        }
                    }
                } else {
                    Toast.makeText(this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                    System.out.println(status.data);
                }
            }, throwable -> {
                // On a network error the add prompt is shown, while selectedAddress and the button
                // state are left unchanged.
                throwable.printStackTrace();
                appController.onUniversalError(throwable, null);
                confirm_order_address.setVisibility(View.INVISIBLE);
                open_address_list.setVisibility(View.VISIBLE);
            });
        } else {
            confirm_order_address_layout.setVisibility(View.GONE);
        }

    }

    /**
     * Builds one row per checked item, shows the product total, and sets up the price block and
     * each optional section in turn; it throws if an item lacks quantity, skuNames, payPrice or
     * coverImage, or the cart lacks a total or any submit flag.
     */
    private void setData() throws Exception {
        View confirm_order_product_info_layout = findViewById(R.id.confirm_order_product_info_layout);
        LinearLayout confirm_order_list = findViewById(R.id.confirm_order_list);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (JSONObject product : shoopingCartList) {
            // Inflated without a parent and added before its text views are filled; the cover
            // image is loaded at an 80 dp square.
            View itemView = inflater.inflate(R.layout.confirm_order_product_item, null);
            confirm_order_list.addView(itemView);

            appController.setTextOnTextView(itemView, R.id.product_name, product.optString("name"));
            appController.setTextOnTextView(itemView, R.id.product_num, "x" + product.get("quantity").toString());
            appController.setTextOnTextView(itemView, R.id.product_skuNames, product.getString("skuNames"));
            // The unit price shown comes straight from payPrice.
            appController.setTextOnTextView(itemView, R.id.product_unit_price, "¥" + appController.correctPrice(Double.valueOf(product.getDouble("payPrice"))));
            ImageView product_face = itemView.findViewById(R.id.product_face);
            appController.imageLoader.downloadCustomURL(product.getString("coverImage"), product_face, appController.returnPixelFromDPI(80), appController.returnPixelFromDPI(80));
        }
        // 所有商品的价格总和
        appController.setTextOnTextView(confirm_order_product_info_layout, R.id.product_total_price, "¥" + appController.correctPrice(new DecimalFormat("#0.00").format(shoppingCart.getDouble("totalProductAmount"))));
        // Found here because submitOrder reads the note whichever sections are shown.
        confirm_order_user_note = findViewById(R.id.confirm_order_user_note);
        refreshPriceInfo();
        // Sections are added in this order; the address and baby sections start their own requests
        // that finish later.
        addAddressLayout(shoppingCart.getBoolean("submitReceiver"));
        addMobileLayout(shoppingCart.getBoolean("submitMobile"));
        addIdCardLayout(shoppingCart.getBoolean("submitIdCard"));
        addBabyInfoLayout(shoppingCart.getBoolean("submitBaby"));
    }

    /**
     * Total is product amount plus shipping minus the coupon discount, clamped at zero: with 100
     * and 10 and a discount of 120, 110 - 120 = -10 becomes 0, which later makes submitOrder skip
     * payment; without a coupon the total is simply 110.
     */
    private void refreshPriceInfo() throws Exception {
        double productAmount = shoppingCart.getDouble("totalProductAmount");
        double shipment_fees = shoppingCart.getDouble("totalShippingFee");
        product_final_price = productAmount + shipment_fees;
        if (selectCoupon != null) {
            product_final_price -= selectCoupon.optDouble("discount");
            if (product_final_price <= 0)
                product_final_price = 0;
        }
        // Shipping and final total are written into rootLayout; the total is first formatted to
        // two decimals.
        appController.setTextOnTextView(findViewById(R.id.rootLayout), R.id.product_shipment_fees, "¥" + appController.correctPrice(Double.valueOf(shipment_fees)));
        appController.setTextOnTextView(findViewById(R.id.rootLayout), R.id.product_final_price, "¥" + appController.correctPrice(new DecimalFormat("#0.00").format(product_final_price)));
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Focus is moved to top_part on each resume.
            top_part.requestFocus();
            top_part.setFocusable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on every resume, including the first, so the coupon row reflects the cart until a
        // coupon is chosen.
        checkForCoupons();
    }

    private void addMobileLayout(boolean use) throws Exception {
        View confirm_order_mobile_layout = findViewById(R.id.confirm_order_mobile_layout);
        if (use) {
            confirm_order_mobile_layout.setVisibility(View.VISIBLE);
            confirm_order_mobile = confirm_order_mobile_layout.findViewById(R.id.confirm_order_mobile);
            confirm_order_mobile.addTextChangedListener(emptyFieldTextWatcher);
            // A mobile held by AppController prefills the field; the setText fires the watcher and
            // so updates the button state.
            if (AppController.mobile != null)
                confirm_order_mobile.setText(AppController.mobile);
        } else {
            confirm_order_mobile_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Accepts exactly 11 digits whose first is 1 and second is 3 to 9; a 10-digit string or one
     * starting with 12 fails.
     */
    private boolean isPhone(String phoneNum) {
        String format = "^1[3456879]\\d{9}$";
        Pattern p = Pattern.compile(format);
        Matcher m = p.matcher(phoneNum);
        return m.matches();
    }

    /**
     * Turns picker milliseconds into yyyy-MM-dd, using the device default time zone.
     */
    private String getFormattedTime(long milSeconds) {
        Date date = new Date(milSeconds);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return format.format(date);
    }

    /**
     * Posts the checked items with every optional value whose section is in use, then handles the
     * reply; callers must have passed checkIfCanSubmitOrder first, as trySubmitingOrder does.
     */
    private void submitOrder() throws Exception {
        // Blocks repeat taps while the request is open; both callbacks enable the button again.
        pay_button.setClickable(false);

        List<JSONObject> jsonObjectList = new ArrayList<>();
        for (JSONObject obj : shoopingCartList) {
            jsonObjectList.add(new JSONObject()
                    .put("productId", obj.opt("o2oProductId"))
                    .put("productMirrorId", obj.opt("productMirrorId"))
                    .put("quantity", obj.opt("quantity")));
        }
        JSONObject request = new JSONObject()
                .put("cartItems", new JSONArray(jsonObjectList))
                .put("remark", confirm_order_user_note.getText().toString());
        // Each optional key is sent only when its field exists, meaning its section was shown, or
        // its value was set.
        if (selectCoupon != null)
            request.put("couponRecordId", selectCoupon.opt("id"));
        if (confirm_order_mobile != null)
            request.put("mobile", confirm_order_mobile.getText().toString());
        if (babyGender != null)
            request.put("babyGender", babyGender);
        if (confirm_order_baby_name != null)
            request.put("babyName", confirm_order_baby_name.getText().toString());
        if (baby_birthday_time != null)
            request.put("babyBirthday", baby_birthday_time);
        if (confirm_order_id_no != null)
            request.put("idCardNo", confirm_order_id_no.getText().toString());
        if (confirm_order_id_name != null)
            request.put("idCardName", confirm_order_id_name.getText().toString());
        // Address values go last; JSONObject.put replaces an existing key, so when both sections
        // are used the address mobile is the one sent. areaId is the id of the third areaArray
        // entry, so the selected address must carry at least three entries.
        if (selectedAddress != null) {
            request.put("address", selectedAddress.optString("address"));
            request.put("areaId", selectedAddress.getJSONArray("areaArray").getJSONObject(2).getInt("id"));
            request.put("name", selectedAddress.optString("name"));
            request.put("mobile", selectedAddress.optString("mobile"));
        }
        appController.postJsonTokenUserAction("https://test-api.shop.example/serve/order/ec/submitCart", request, status -> {
            pay_button.setClickable(true);
            if (status.succes) {
                String orderNo = status.data.getJSONObject("data").getString("orderNo");
                // A zero total, as produced by the clamp in refreshPriceInfo, skips payment
                // entirely.
                if (product_final_price == 0) {
                    // 如果是0元就直接显示成功了
                    appController.openActivity(this, PaySuccessActivity.class);
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    // Show payment method
                    pay_bottom_sheet = PayBottomSheet.show(this, orderNo, h -> {
                        setResult(Activity.RESULT_OK);
                        finish();
                        return true;
                    }, () -> {
                        // 点击查看订单后
                        setResult(Activity.RESULT_OK);
                        // The view-order action opens the order list at index 0 and closes this
                        // screen.
                        UserProductOrdersListActivity.open(ConfirmShoppingCartOrderActivity.this, appController, 0);
                        finishAfterTransition();
                    });
                }
            } else {
                Toast.makeText(this, status.data.getString("msg"), Toast.LENGTH_LONG).show();
                System.out.println(status.data);
            }
        }, throwable -> {
            pay_button.setClickable(true);
            throwable.printStackTrace();
            // A network failure only shows a generic message; the re-enabled button lets the user
            // try again.
            Toast.makeText(this, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Returns the first missing requirement's message, or null when the order can be sent. Checks
     * run in a fixed order: address, ID number, ID name, mobile, baby name, birthday, gender; a
     * null field means its section is hidden and its check is skipped.
     */
    private String checkIfCanSubmitOrder() {
        if (shoppingCart.optBoolean("submitReceiver") && selectedAddress == null)
            return "请选择收货地址";

        if (confirm_order_id_no != null && confirm_order_id_no.getText().toString().isEmpty())
            return "因业务需要，请完善使用者身份信息";

        if (confirm_order_id_name != null && confirm_order_id_name.getText().toString().isEmpty())
            return "请填写与身份证上保持一致的姓名";

        // Both wrong and empty numbers fail isPhone; the empty case gets its own message.
        if (confirm_order_mobile != null && !isPhone(confirm_order_mobile.getText().toString())) {
            if (confirm_order_mobile.getText().toString().isEmpty())
                return "请输入正确的手机号";
            else
                return "请填写正确的手机号";
        }

        if (confirm_order_baby_name != null && confirm_order_baby_name.getText().length() == 0)
            return "请选输入宝宝的姓名";


        if (confirm_order_baby_birthday != null && baby_birthday_time == null)
            return "请选择宝宝的生日";

        // At least one gender box must be checked; babyGender itself is not looked at here.
        if (female_checkbox != null && male_checkbox != null && !female_checkbox.isChecked() && !male_checkbox.isChecked()) {
            return "请选择宝宝的性别";
        }

        return null;
    }

    /**
     * Dims the button to 30% while a check fails; it stays clickable so a tap can show the reason.
     */
    private void refreshPayViewAlpha() {
        String error = checkIfCanSubmitOrder();
        pay_button.setAlpha(error == null ? 1.0F : 0.3F);
    }

    /**
     * Button handler: shows the first failing requirement as a toast or submits; exceptions while
     * building the request are only printed.
     */
    private void trySubmitingOrder() {
        try {
            String error = checkIfCanSubmitOrder();
            if (error == null)
                submitOrder();
            else {
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When required, wires the name field, birthday picker and gender boxes, then prefills them
     * from the first saved baby record.
     */
    private void addBabyInfoLayout(boolean use) throws Exception {
        View confirm_order_baby_info_layout = findViewById(R.id.confirm_order_baby_info_layout);
        if (use) {
            confirm_order_baby_info_layout.setVisibility(View.VISIBLE);
            confirm_order_baby_name = confirm_order_baby_info_layout.findViewById(R.id.confirm_order_baby_name);
            confirm_order_baby_name.addTextChangedListener(emptyFieldTextWatcher);
            confirm_order_baby_birthday = confirm_order_baby_info_layout.findViewById(R.id.confirm_order_baby_birthday);
            confirm_order_baby_birthday.setOnClickListener(v -> {
                appController.getDate(this, milSeconds -> {
                    baby_birthday_time = getFormattedTime(milSeconds);
                    confirm_order_baby_birthday.setText(baby_birthday_time);
                    refreshPayViewAlpha();
                });
            });
            female_checkbox = confirm_order_baby_info_layout.findViewById(R.id.female_checkbox);
            male_checkbox = confirm_order_baby_info_layout.findViewById(R.id.male_checkbox);
            // The two boxes act as a radio pair: checking one sets babyGender and unchecks the
            // other, while unchecking leaves babyGender as it was.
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
            // Only the first record is used, and the request runs after the listeners are attached
            // so the checkbox calls below also go through them.
            appController.getTokenUserAction("https://test-api.shop.example/common/user/userBaby/frontList", new JSONObject(), status -> {
                if (status.succes) {

                    if (status.data.getJSONArray("data").length() > 0) {
                        JSONObject info = status.data.getJSONArray("data").getJSONObject(0);
                        confirm_order_baby_name.setText(info.getString("name"));
                        babyGender = info.getInt("gender");
                        // Gender 1 checks male and any other value checks female; if the box
                        // changes state, its listener rewrites babyGender to 1 or 2 and unchecks
                        // the other box.
                        if (babyGender == 1) {
                            male_checkbox.setChecked(true);
                        } else {
                            female_checkbox.setChecked(true);
                        }
                        baby_birthday_time = info.getString("birthday");
                        confirm_order_baby_birthday.setText(baby_birthday_time);
                        refreshPayViewAlpha();
                    }
                } else {
                    Toast.makeText(this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                    System.out.println(status.data);
                }
            }, Throwable::printStackTrace);
        } else {
            confirm_order_baby_info_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows both ID fields when required; both must be non-empty to submit, with no format check.
     */
    private void addIdCardLayout(boolean use) throws Exception {
        View confirm_order_id_card_layout = findViewById(R.id.confirm_order_id_card_layout);
        if (use) {
            confirm_order_id_card_layout.setVisibility(View.VISIBLE);
            confirm_order_id_no = confirm_order_id_card_layout.findViewById(R.id.confirm_order_id_no);
            confirm_order_id_name = confirm_order_id_card_layout.findViewById(R.id.confirm_order_id_name);
            confirm_order_id_no.addTextChangedListener(emptyFieldTextWatcher);
            confirm_order_id_name.addTextChangedListener(emptyFieldTextWatcher);
        } else {
            confirm_order_id_card_layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // 点击物理上返回时。
        if (pay_bottom_sheet != null && pay_bottom_sheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            // The sheet only exists after a successful submit, so back while it is expanded
            // collapses it and, after a 500 ms delay, leaves through the order list with RESULT_OK
            // instead of returning to the cart.
            pay_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

            new Handler().postDelayed(() -> {
                setResult(Activity.RESULT_OK);
                UserProductOrdersListActivity.open(this, appController, 0);
                finishAfterTransition();
            }, 500);
        } else {
            super.onBackPressed();
            // A normal back plays the slide-out animation pair.
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }
}
