/*
 * Shows a confirmation screen for one product passed as a JSON string in the launching intent,
 * lets the user change the quantity and pick a coupon, then submits the order. onCreate parses the
 * "data" extra into productData, price and payPrice, fills the product and price views, and wires
 * the pay button. Quantity taps in setProductPayInfo recompute totalPrice, clear any chosen coupon
 * and, after a 500 ms pause, call checkForCoupons to ask the server which coupons apply. A coupon
 * picked in SelectProductCouponActivity comes back through onActivityResult, is kept in
 * selectCoupon and is subtracted from totalPrice. submitOrder posts the order and then goes
 * straight to PaySuccessActivity when totalPrice is zero, or otherwise opens PayBottomSheet, whose
 * state onBackPressed checks.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CheckBox;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmVaccineOrderActivityNew extends AppCompatActivity {
    private AppController appController;
    /**
     * Set only after a successful submit shows the payment sheet; onBackPressed reads its state to
     * decide how back behaves.
     */
    private BottomSheetBehavior pay_bottom_sheet;
    private long productMirrorId;
    private View top_part;
    private JSONObject productData;
    /**
     * Request code passed to SelectProductCouponActivity; onActivityResult matches it to tell a
     * coupon pick apart from any other result.
     */
    private final int OPEN_SELECT_COUPON_ACTIVITY = 10;
    /**
     * Starts at 1, and the decrement button keeps it at 1 or above.
     */
    private int selected_quantity = 1;
    private TextView product_total_price;
    double price;
    double payPrice;
    private TextView product_coupon_text;
    /**
     * Null means no coupon is chosen. checkForCoupons queries only while it is null, and every
     * quantity change resets it to null.
     */
    private JSONObject selectCoupon = null;
    private View select_coupon_layout;
    private String crm_id;
    private View payButton;
    /**
     * The total shown to the user and checked by submitOrder: quantity times payPrice, minus the
     * coupon discount when one is chosen, floored at 0.
     */
    private double totalPrice = 0;
    private CheckBox confirm_terms_of_conditions_check_box;
    private View confirm_terms_of_conditions_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_vaccine_order_new);
        // Any exception while reading the extras or the JSON, such as a missing "price",
        // "payPrice" or "productMirrorId", falls through to the catch at the end, which leaves the
        // screen.
        try {
            AppController.setLightStatusBar_White(this, R.id.rootLayout);
            appController = ((AppController) getApplication());
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            select_coupon_layout = findViewById(R.id.select_coupon);
            product_coupon_text = ((TextView) select_coupon_layout.findViewById(R.id.product_coupon_text));
            confirm_terms_of_conditions_layout = findViewById(R.id.confirm_terms_of_conditions_layout);
            confirm_terms_of_conditions_check_box = confirm_terms_of_conditions_layout.findViewById(R.id.confirm_terms_of_conditions_check_box);


            AppController core_module = (AppController) getApplication();
            top_part = findViewById(R.id.top_part);
            Bundle data = getIntent().getExtras();
            // Without extras there is no product to show, so the screen closes at once.
            if (data == null) {
                onBackPressed();
                return;
            }
            crm_id = data.getString("crm_id");

            // getDouble and getLong throw when a key is missing, so every field read here is
            // required.
            productData = new JSONObject(data.getString("data"));
            price = productData.getDouble("price");
            payPrice = productData.getDouble("payPrice");
            // setProductInfo reads price and payPrice, so both must be parsed before this call.
            setProductInfo(findViewById(R.id.product_info_layout));

            productMirrorId = productData.getLong("productMirrorId");
            // Computes the first total from selected_quantity (1) and payPrice, and wires the
            // quantity buttons.
            setProductPayInfo(findViewById(R.id.product_pay_info));


            // Tapping the agreement text toggles the checkbox, so the text works as a larger tap
            // target for it.
            confirm_terms_of_conditions_layout.findViewById(R.id.accept_agreement_txt).setOnClickListener(v -> {
                confirm_terms_of_conditions_check_box.setChecked(!confirm_terms_of_conditions_check_box.isChecked());
            });

            payButton = findViewById(R.id.pay_button);
            payButton.setOnClickListener(v -> {
                try {

                    // The order is sent only when the agreement check passes, but the event is
                    // logged on every tap either way.
                    if (checkIfCanCallApi()) {
                        submitOrder(v);
                    }
                    core_module.onNewEvent("event29",null);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // The agreement row appears only when the product carries protocolInfo, and
            // checkIfCanCallApi requires the box to be ticked only while that row is visible.
            if (productData.has("protocolInfo")) {
                confirm_terms_of_conditions_layout.setVisibility(View.VISIBLE);


                JSONObject protocolInfo = productData.getJSONObject("protocolInfo");
                ((TextView) findViewById(R.id.open_link)).setText(
                        "《" + protocolInfo.optString("name") + "》"
                );
                String url = protocolInfo.optString("url");
                confirm_terms_of_conditions_layout.findViewById(R.id.open_link).setOnClickListener(v -> {
                    Bundle b = new Bundle();
                    b.putString("url", url);
                    b.putBoolean("show_top_part", true);
                    // Opens the protocol URL in WebViewActivity with its top bar shown.
                    core_module.openActivity(this, WebViewActivity.class, b);
                });


            } else {
                confirm_terms_of_conditions_layout.setVisibility(View.GONE);
            }


            // opt returns the raw value, so the dialog appears only for a non-empty string value,
            // not for JSON null or any other type.
            if (productData.opt("prePayWarn") instanceof String && !productData.optString("prePayWarn").isEmpty()) {
                showPrepayWarningDialog(productData.getString("prePayWarn"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Shows an overlay with the prepay warning text; it stays up until its confirm button hides
     * both views.
     */
    private void showPrepayWarningDialog(String prepayWarn) {
        View dim_view = findViewById(R.id.dim_view);
        // The empty click listeners make the dim layer and the card consume taps, so touches do
        // not reach the views beneath the overlay.
        dim_view.setOnClickListener(v -> {
        });
        View pop_up_view = findViewById(R.id.pre_pay_warning_pop_up_view);
        pop_up_view.setOnClickListener(v -> {
        });

        TextView prePayWarnTxtView = pop_up_view.findViewById(R.id.prePayWarnTxtView);
        // ScrollingMovementMethod lets a long warning scroll inside its text view.
        prePayWarnTxtView.setMovementMethod(new ScrollingMovementMethod());
        prePayWarnTxtView.setText(prepayWarn);
        pop_up_view.findViewById(R.id.confirm_btn).setOnClickListener(v -> {
            dim_view.setVisibility(View.GONE);
            pop_up_view.setVisibility(View.GONE);

        });


        dim_view.setVisibility(View.VISIBLE);
        pop_up_view.setVisibility(View.VISIBLE);

    }

    private void setProductPayInfo(View v) {
        TextView product_pay_price_for_quantity = v.findViewById(R.id.product_pay_price_for_quantity);
        product_total_price = findViewById(R.id.product_total_price);
        totalPrice = (double) (selected_quantity * payPrice);
        String showedFinalPriceString;
        // Whole-number totals go through correctPrice, and all others get exactly two decimals.
        // For example, 2 × 12.25 = 24.5 does not end with ".0", so it is shown as "24.50".
        if (Double.toString(totalPrice).endsWith(".0")) {
            showedFinalPriceString = appController.correctPrice(totalPrice);
        } else {
            showedFinalPriceString = new DecimalFormat("#0.00").format(totalPrice);
        }
        product_total_price.setText("¥" + showedFinalPriceString);
        product_pay_price_for_quantity.setText("¥" + showedFinalPriceString);


        TextView product_quantity_text = v.findViewById(R.id.product_quantity_text);
        TextView product_quantity_text_1 = v.findViewById(R.id.product_quantity_text_1);
        // Shared by both quantity buttons. It drops the chosen coupon, whose discount was computed
        // for the old quantity, and redraws the quantity, subtotal and total.
        Runnable refresh = () -> {
            selectCoupon = null;

            //刷新UI和一些数值
            product_quantity_text.setText("" + selected_quantity);

            product_quantity_text_1.setText("共" + selected_quantity + "件");

            // Line subtotal for the new quantity, formatted with the same whole-number or
            // two-decimal rule as the total.
            double productTotalPrice = (double) (selected_quantity * payPrice);

            product_pay_price_for_quantity.setText("¥" + (
                    Double.toString(productTotalPrice).endsWith(".0")
                            ? appController.correctPrice(productTotalPrice)
                            : new DecimalFormat("#0.00").format(productTotalPrice)));

            // No discount is subtracted here because selectCoupon was just cleared.
            totalPrice = (double) (selected_quantity * payPrice);
            if (totalPrice <= 0) {
                totalPrice = 0;
            }

            String refreshedFinalPriceString;
            if (Double.toString(totalPrice).endsWith(".0")) {
                refreshedFinalPriceString = appController.correctPrice(totalPrice);
            } else {
                refreshedFinalPriceString = new DecimalFormat("#0.00").format(totalPrice);
            }
            product_total_price.setText("¥" + refreshedFinalPriceString);


            //用户停止操作500ms后再查询优惠券
            double checkTotalPrice = totalPrice;
            // Each tap schedules its own check with the total captured at that moment. With a
            // nonzero payPrice, tapping + twice quickly from 1 to 3 skips the first check, whose
            // captured total no longer matches, and sends a single query for quantity 3.
            new Handler().postDelayed(() -> {
                if (checkTotalPrice == totalPrice) {
                    checkForCoupons();
                }
            }, 500);
        };
        v.findViewById(R.id.increment_product_quantity).setOnClickListener(vv -> {
            selected_quantity++;
            refresh.run();
        });
        v.findViewById(R.id.decrement_product_quantity).setOnClickListener(vv -> {
            // At quantity 1 the tap does nothing.
            if (selected_quantity > 1) {
                selected_quantity--;
                refresh.run();
            }
        });
    }

    /**
     * Fills in the name, spec, city, cover image and prices from productData. getString throws for
     * a missing key, and the catch in onCreate then closes the screen.
     */
    private void setProductInfo(View v) throws Exception {
        appController.setTextOnTextView(v, R.id.product_name, productData.getString("name"));
        appController.setTextOnTextView(v, R.id.product_city, productData.getString("name"));
        appController.setTextOnTextView(v, R.id.productMirrorName, productData.getString("specName"));
        appController.setTextOnTextView(v, R.id.product_city, productData.getString("cityName"));
        appController.imageLoader.downloadCustomURL(
                productData.optString("coverImage")
                , ((ImageView) v.findViewById(R.id.product_face)), appController.returnPixelFromDPI(130),
                appController.returnPixelFromDPI(130));

        appController.setTextOnTextView(v, R.id.product_pay_price, "¥" + appController.correctPrice(payPrice));

        TextView product_price = (((TextView) v.findViewById(R.id.product_price)));
        // The original price is shown struck through only when it is positive and above payPrice.
        // Otherwise it is set INVISIBLE, so it still takes up its space.
        if (price > 0 && payPrice < price) {
            product_price.setVisibility(View.VISIBLE);
            product_price.setPaintFlags(product_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            product_price.setText("¥" + appController.correctPrice(price));
            product_price.setPaintFlags(product_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            product_price.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true when the order may be sent. Otherwise it shows a toast naming the protocol and
     * returns false.
     */
    private boolean checkIfCanCallApi() throws Exception {

        String err_msg = null;
        if (confirm_terms_of_conditions_layout.getVisibility() == View.VISIBLE && !confirm_terms_of_conditions_check_box.isChecked()) {

            // The fallback name is used only if protocolInfo is absent while the row is visible.
            err_msg = "下单前请阅读并同意" + (productData.has("protocolInfo") ? productData.optJSONObject("protocolInfo").optString("name", "") : "HPV协议");
        }

        if (err_msg == null) {
            return true;
        } else {
            Toast.makeText(this, err_msg, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Posts a single cart item (product id, mirror id, quantity) to the coupon validation endpoint
     * and updates the coupon row from the reply. It runs from onResume and after quantity changes.
     */
    private void checkForCoupons() {
        try {
            // Skipped while a coupon is chosen. Android delivers onActivityResult before onResume,
            // so returning from the picker does not overwrite the discount just shown.
            if (selectCoupon == null) {
                JSONObject cartItem = new JSONObject()
                        .put("productId", productData.opt("productId"))
                        .put("productMirrorId", productMirrorId)
                        .put("quantity", selected_quantity);
                JSONObject postJSON = new JSONObject()
                        .put("cartItems", new JSONArray().put(cartItem));
                appController.postJsonTokenUserAction("https://test-api.vendor.example/serve/product/coupon/record/validateCoupons"
                        , postJSON,
                        status -> {
                            if (status.succes) {
                                // Checked again because a coupon may have been picked while the
                                // request was in flight.
                                if (selectCoupon == null) {
                                    JSONObject jsonObject = status.data.getJSONObject("data");
                                    // The row hands the whole server reply to the picker, so
                                    // tapping it does nothing until a query has succeeded.
                                    select_coupon_layout.setOnClickListener(v -> {
                                        try {
                                            Bundle b = new Bundle();
                                            b.putString("data", jsonObject.toString());
                                            appController.openActivityForResult(this, SelectProductCouponActivity.class, OPEN_SELECT_COUPON_ACTIVITY, b);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });


                                    // The row shows the number of available coupons in pink, or a
                                    // gray message when the list is empty.
                                    if (jsonObject.getJSONArray("availableCoupons").length() == 0) {
                                        product_coupon_text.setText("无可用优惠券");
                                        product_coupon_text.setTextColor(AppController.colorLightGray_grayer);
                                    } else {
                                        String text = jsonObject.getJSONArray("availableCoupons").length() + "张可用";
                                        product_coupon_text.setText(text);
                                        product_coupon_text.setTextColor(AppController.colorPink);
                                    }

                                }

                            } else {
                                System.out.println(status.data);
                                // A failed query leaves the coupon row as it was and shows the
                                // server's message.
                                Toast.makeText(this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                            }

                        },
                        e -> {
                            e.printStackTrace();
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Focus moves to the top part on each resume.
            top_part.requestFocus();
            top_part.setFocusable(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // onResume also follows onCreate, so this is the first coupon query as well.
        checkForCoupons();

    }

    private void submitOrder(View v) {


        try {
            // The button stays unclickable until the server answers, so repeated taps do not send
            // duplicate orders; both callbacks make it clickable again.
            v.setClickable(false);
            JSONObject postJSON = new JSONObject()
                    .put("cusImuid", crm_id).put("productId", productData.get("productId"))
                    .put("productMirrorId", productMirrorId)
                    .put("num", selected_quantity)
                    .put("orderType", 7);
            // The coupon id is sent only when a coupon has been picked.
            if (selectCoupon != null) {
                postJSON.put("couponRecordId", selectCoupon.opt("id"));
            }

            appController.postJsonTokenUserAction("https://test-api.vendor.example/serve/order/ec/submit", postJSON,
                    status -> {
                        v.setClickable(true);

                        if (status.succes) {
                            String orderNo = status.data.getJSONObject("data").getString("orderNo");
                            // The returned order data is kept on the shared AppController.
                            appController.paidVaccineOrder = status.data.getJSONObject("data");
                            // A zero total, for example when the discount is at least quantity ×
                            // payPrice, skips payment: it opens PaySuccessActivity and finishes
                            // with RESULT_OK.
                            if (totalPrice == 0) {
                                appController.openActivity(this, PaySuccessActivity.class);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // Otherwise the payment sheet opens for orderNo. Its first
                                // callback finishes with RESULT_OK; its second opens the orders
                                // list and then finishes.
                                pay_bottom_sheet = PayBottomSheet.show(this, orderNo, c -> {
                                    setResult(RESULT_OK);
                                    finish();
                                    return true;
                                }, () -> {
                                    setResult(RESULT_OK);
                                    UserProductOrdersListActivity.open(this, appController, 0);
                                    finishAfterTransition();
                                });
                            }


                        } else {

                            System.out.println(status.data);
                            Toast.makeText(this, status.data.getString("msg"), Toast.LENGTH_LONG).show();


                        }


                    },

                    e -> {
                        // On a connection failure the button becomes clickable again and a toast
                        // reports the failure.
                        v.setClickable(true);

                        e.printStackTrace();
                        Toast.makeText(this, R.string.failed_to_connect_to_server, Toast.LENGTH_LONG).show();
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == OPEN_SELECT_COUPON_ACTIVITY) {
                    // The picker returns the coupon as a JSON string under "data". Its discount is
                    // subtracted from quantity × payPrice and floored at 0. For example, quantity
                    // 2, payPrice 50 and discount 30 give 70.0, which correctPrice formats.
                    selectCoupon = new JSONObject(data.getStringExtra("data"));
                    double discount = selectCoupon.optDouble("discount");
                    String text = "-¥" + appController.correctPrice(selectCoupon.opt("discount"));
                    product_coupon_text.setText(text);
                    product_coupon_text.setTextColor(AppController.colorPink);

                    totalPrice = (double) ((selected_quantity * payPrice) - discount);
                    if (totalPrice <= 0) {
                        totalPrice = 0;
                    }
                    String showedFinalPriceString;
                    if (Double.toString(totalPrice).endsWith(".0")) {
                        showedFinalPriceString = appController.correctPrice(totalPrice);
                    } else {
                        showedFinalPriceString = new DecimalFormat("#0.00").format(totalPrice);
                    }
                    product_total_price.setText("¥" + showedFinalPriceString);

                } else {
                    // Any other request that finishes with OK closes this screen with RESULT_OK as
                    // well.
                    setResult(RESULT_OK);
                    onBackPressed();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setTextInTextView(int textViewId, String text) {

        ((TextView) findViewById(textViewId)).setText(text);
    }

    @Override
    public void onBackPressed() {
        // Back can only find the sheet expanded after a successful submit. In that case it
        // collapses the sheet, waits 500 ms for the animation, opens the orders list and finishes.
        // Otherwise it does a normal back with a slide transition.
        if (pay_bottom_sheet != null && pay_bottom_sheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            pay_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            new Handler().postDelayed(() -> {
                setResult(RESULT_OK);
                UserProductOrdersListActivity.open(this, appController, 0);
                finishAfterTransition();
            }, 500);

        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }
}
