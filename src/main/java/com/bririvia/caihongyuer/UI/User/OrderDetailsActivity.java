/*
 * Shows the details of a single order. onCreate reads the order id, type and status from the
 * intent extras, plus an optional JSON payload, and picks one of three layouts by order type. It
 * then calls load(), which requests the order detail from the server and hands a successful reply
 * to setData. setData fills in the texts, fades in the hidden content and decides which bottom-bar
 * actions are visible. It does this from orderType and the caller-supplied order_status, not from
 * any status in the reply. The helpers receiveProducts, refundTracking and writeOffCode only
 * attach click handlers, which open other screens or post a receipt confirmation. Setup errors,
 * failed requests and unsuccessful replies all close the screen through onBackPressed.
 */
package com.bririvia.caihongyuer.UI.User;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.PayBottomSheet;

import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailsActivity extends AppCompatActivity {

    /**
     * Sent as the body of the detail request and used in the delivery-progress page query.
     * Bundle.getInt returns 0 when the extra is absent.
     */
    private int orderItemId;
    /**
     * Status supplied by the caller, not read from the server reply. setData compares it with 0
     * (pay button shown), -1 (bottom bar hidden), 1, 2, 4 and the SHIPPING/FINISH constants.
     */
    private int order_status;
    /**
     * Selects the layout in onCreate and which branch of setData fills the fields. Every later
     * check must use the same type groups so that the looked-up view ids exist in the chosen
     * layout.
     */
    private int orderType;
    /**
     * Holds the value returned by PayBottomSheet.show. It is only assigned here, never read.
     */
    private BottomSheetBehavior pay_bottom_sheet;
    /**
     * The scroll view starts transparent and fades in once setData has content. Every
     * setTextInTextView lookup searches inside it.
     */
    private View order_details_scroll_view, top_part;
    AppController appController;
    /**
     * Stays null unless the caller passed the "onPaySuccessJson" extra. It is handed to
     * AppController before paying for a vaccine order with more than one unit.
     */
    private JSONObject onPaySuccessJson;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // With no extras there is no order to show, so the screen closes immediately and no
            // layout is inflated.
            if (getIntent().getExtras() == null)
                onBackPressed();
            else {
                Bundle extras = getIntent().getExtras();
                orderItemId = extras.getInt("orderItemId");
                orderType = extras.getInt("orderType");
                order_status = extras.getInt("order_status");
                // The extra is optional. A malformed string throws JSONException, and the catch
                // below then closes the screen.
                if (extras.containsKey("onPaySuccessJson"))
                    onPaySuccessJson = new JSONObject(extras.getString("onPaySuccessJson"));
                // 3 and 7 are vaccine orders, 6 is a doctor registration, the rest are products
                if (orderType == 3||orderType==7)
                    setContentView(R.layout.activity_order_details_for_vaccines);
                else if (orderType == 6)
                    setContentView(R.layout.activity_order_details_for_doctor);
                else
                    setContentView(R.layout.activity_order_details_for_product);
                AppController.setLightStatusBar_White(this, R.id.rootLayout);
                appController = (AppController) getApplication();
                findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
                top_part = findViewById(R.id.top_part);
                order_details_scroll_view = findViewById(R.id.order_details_scroll_view);
                // Kept invisible so the empty layout is not shown before the detail reply arrives.
                order_details_scroll_view.setAlpha(0);
                // load only issues the request. The rest of the screen is filled from its
                // callbacks.
                load();
                View contact_customer_care = findViewById(R.id.contact_customer_care);
                // Not every layout contains this view, so the listener is attached only when it
                // exists.
                if (contact_customer_care != null)
                    contact_customer_care.setOnClickListener(view -> appController.tryMessagingCompany(OrderDetailsActivity.this, view));
            }
        } catch (Exception e) {
            // Any exception during setup, including JSON parsing or load throwing while building
            // its request, is logged and the screen is closed.
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Posts {"orderItemId": id} to the detail endpoint. On success, the whole reply body goes to
     * setData. If the reply is flagged unsuccessful, the server's "msg" is shown as a toast and
     * the screen closes. On a request error, onUniversalError reports it with a fixed fallback
     * message and the screen also closes.
     */
    private void load() throws Exception {
        appController.getTokenUserAction("https://test-api.clinic.example/serve/order/ec/detailV2", new JSONObject().put("orderItemId", orderItemId), apiResultStatus -> {
            if (apiResultStatus.succes) {
                setData(apiResultStatus.data);
            } else {
                System.out.println(apiResultStatus.data);
                Toast.makeText(this, apiResultStatus.data.getString("msg"), Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }, throwable -> {
            appController.onUniversalError(throwable, "目前订单查询人数较多，请稍后再试");
            throwable.printStackTrace();
            onBackPressed();
        });
    }

    /**
     * Searches only inside the scroll view, so ids outside it cannot be set this way. A missing id
     * yields null and setText then throws NullPointerException.
     */
    private void setTextInTextView(int TextViewId, String value) {
        ((TextView) order_details_scroll_view.findViewById(TextViewId)).setText(value);
    }

    private void setData(JSONObject result) throws Exception {
        if (result == null) {
            onBackPressed();
            return;
        }
        JSONObject data = result.getJSONObject("data"), orderItem = data.getJSONObject("orderItem");
        setTextInTextView(R.id.product_name, orderItem.optString("productName"));
        appController.imageLoader.downloadCustomURL(orderItem.getString("productImg"), (ImageView) order_details_scroll_view.findViewById(R.id.product_face), appController.returnPixelFromDPI(60), appController.returnPixelFromDPI(60));
        // Both parts fade to full opacity only after the product name and image request are in
        // place.
        order_details_scroll_view.animate().alpha(1).start();
        top_part.animate().alpha(1).start();

        // The bottom bar's buttons are looked up inside bottom_part, not the scroll view.
        View bottom_part = findViewById(R.id.bottom_part);
        View order_item_non_zero_status_layout = bottom_part.findViewById(R.id.order_item_non_zero_status_layout);
        TextView order_item_open_progress = bottom_part.findViewById(R.id.order_item_open_progress),
                order_item_confirm_receipt = bottom_part.findViewById(R.id.order_item_confirm_receipt),
                order_item_pay_order = bottom_part.findViewById(R.id.order_item_pay_order),
                order_item_refund_info = bottom_part.findViewById(R.id.order_item_refund_info),
                order_item_write_off_code = bottom_part.findViewById(R.id.order_item_write_off_code),
                order_item_service_progress = bottom_part.findViewById(R.id.order_item_service_progress),
                order_item_request_refund_info = bottom_part.findViewById(R.id.order_item_request_refund_info);

        // Hidden first and shown again further down when order_status is 0, so other status values
        // never expose it.
        order_item_pay_order.setVisibility(View.GONE);
        // The status is checked again at click time. Exceptions are only logged, so a failed pay
        // attempt leaves the screen open.
        order_item_pay_order.setOnClickListener(view -> {
            try {
                if (order_status == 0) {
                    // Only vaccine orders with quantity above 1 publish the payload to the shared
                    // AppController. It may be null when the extra was absent. getInt throws if
                    // "quantity" is missing, and the catch below absorbs it.
                    if((orderType == 3||orderType==7)&& orderItem.getInt("quantity")>1){
                        appController.paidVaccineOrder=onPaySuccessJson;
                    }
                    // When the sheet reports back, the caller receives RESULT_OK and this screen
                    // closes. The callback returns true.
                    pay_bottom_sheet = PayBottomSheet.show(OrderDetailsActivity.this, data.getString("orderNo"), apiResultStatus -> {
                        try {
                            setResult(Activity.RESULT_OK);
                            onBackPressed();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
        // These three helpers only register click handlers. Whether each button is visible is
        // decided below.
        writeOffCode(data, order_item_write_off_code, order_item_service_progress);

        refundTracking(data, order_item_refund_info);

        receiveProducts(data, order_item_confirm_receipt);

        // The status row is hidden for status 0 or type 5. For example, type 5 with status 2 still
        // hides it.
        order_item_non_zero_status_layout.setVisibility((order_status == 0 || orderType == 5) ? View.GONE : View.VISIBLE);

        order_item_pay_order.setVisibility((order_status == 0 ? View.VISIBLE : View.GONE));

        // The write-off button appears only when verificationItems is a non-empty JSONArray. A
        // JSON null, an object or [] hides it, so its handler's getJSONArray call runs only when
        // the array exists.
        if (data.has("verificationItems") && data.get("verificationItems") instanceof JSONArray && data.getJSONArray("verificationItems").length() > 0)
            order_item_write_off_code.setVisibility(View.VISIBLE);
        else
            order_item_write_off_code.setVisibility(View.GONE);

        // This button exists only in some layouts. It is shown only for vaccine types (3 or 7)
        // with status 1; for example, type 3 with status 2 hides it.
        if (order_item_request_refund_info != null) {
            if (!(orderType == 3||orderType==7) || order_status != 1)
                order_item_request_refund_info.setVisibility(View.GONE);
            else {
                order_item_request_refund_info.setVisibility(View.VISIBLE);
                order_item_request_refund_info.setOnClickListener(view -> appController.tryMessagingCompany(this, "/conversation/request_refund_info", order_item_request_refund_info));
            }
        }

        // The refund source depends on type. Vaccine orders need a non-empty refundDetails array;
        // other types need a non-empty refundItem object. For example, type 1 with refundItem {}
        // has length 0, so the button is hidden.
        if ((orderType == 3||orderType==7) ? (data.has("refundDetails") && data.get("refundDetails") instanceof JSONArray && data.getJSONArray("refundDetails").length() > 0) : (data.opt("refundItem") instanceof JSONObject && data.optJSONObject("refundItem").length() > 0))
            order_item_refund_info.setVisibility(View.VISIBLE);
        else
            order_item_refund_info.setVisibility(View.GONE);
        if (orderType != 6) {
            // A missing or non-numeric couponAmount reads as 0 and shows "¥0". A value of 5 shows
            // "-¥" followed by correctPrice(5). Type 6 skips this line entirely.
            double couponAmount = orderItem.optDouble("couponAmount", 0);
            if (couponAmount == 0)
                setTextInTextView(R.id.product_couponAmount, "¥0");
            else
                setTextInTextView(R.id.product_couponAmount, "-¥" + appController.correctPrice(couponAmount));
        }
        // Only types 1 and 2 get these two buttons. Confirm-receipt appears in SHIPPING alone; the
        // progress button appears in SHIPPING or FINISH.
        if (orderType == 1 || orderType == 2) {
            if (order_status == UserProductOrdersListActivity.SHIPPING)
                order_item_confirm_receipt.setVisibility(View.VISIBLE);
            else
                order_item_confirm_receipt.setVisibility(View.GONE);
            if (order_status == UserProductOrdersListActivity.SHIPPING || order_status == UserProductOrdersListActivity.FINISH)
                order_item_open_progress.setVisibility(View.VISIBLE);
            else
                order_item_open_progress.setVisibility(View.GONE);
        } else {
            order_item_open_progress.setVisibility(View.GONE);
            order_item_confirm_receipt.setVisibility(View.GONE);
        }

        // Same rule as the write-off button: only a non-empty serviceProgress array shows the
        // button its handler reads.
        if (data.has("serviceProgress") && data.get("serviceProgress") instanceof JSONArray && data.getJSONArray("serviceProgress").length() > 0)
            order_item_service_progress.setVisibility(View.VISIBLE);
        else
            order_item_service_progress.setVisibility(View.GONE);
        if (orderType == 3||orderType==7) {
            // The vaccinated-person block is hidden first and shown only when vaccinatedDetail is
            // a JSON object.
            View vaccine_info_layout = findViewById(R.id.vaccine_info_layout);
            if (vaccine_info_layout != null)
                vaccine_info_layout.setVisibility(View.GONE);
            setTextInTextView(R.id.product_unit_price_and_num, orderItem.optString("priceInfo", ""));
            setTextInTextView(R.id.product_skuNames, orderItem.optString("skuNames", ""));
            // totalPrice and payAmount are passed as raw opt values, so a missing key reaches
            // correctPrice as null.
            setTextInTextView(R.id.total_products, "¥" + appController.correctPrice(orderItem.opt("totalPrice")));
            setTextInTextView(R.id.actual_payments, "¥" + appController.correctPrice(orderItem.opt("payAmount")));

            setTextInTextView(R.id.order_number, "订单编号: " + data.getString("orderNo"));
            setTextInTextView(R.id.order_time, "下单时间: " + data.getString("createDate"));
            // name, idCard and mobile are required inside vaccinatedDetail. birthday falls back to
            // an empty string unless it is a string.
            if (data.opt("vaccinatedDetail") != null && data.opt("vaccinatedDetail") instanceof JSONObject) {
                if (vaccine_info_layout != null)
                    vaccine_info_layout.setVisibility(View.VISIBLE);
                JSONObject vaccinatedDetail = data.optJSONObject("vaccinatedDetail");
                setTextInTextView(R.id.name_of_vaccinated_person, "接种人姓名：" + vaccinatedDetail.getString("name"));
                setTextInTextView(R.id.vaccination_identity_card, "接种人证件号: " + vaccinatedDetail.getString("idCard"));
                setTextInTextView(R.id.vaccination_date, "接种人生日：" + (vaccinatedDetail.opt("birthday") instanceof String ? vaccinatedDetail.getString("birthday") : ""));
                setTextInTextView(R.id.mobile_phone_number, "手机号：" + vaccinatedDetail.getString("mobile"));
            }
        } else if (orderType == 6) {
            // Uses get(), so a missing quantity throws. A value of 2 is shown as "x2".
            setTextInTextView(R.id.product_num, "x" + orderItem.get("quantity").toString());
            setTextInTextView(R.id.product_skuNames, orderItem.optString("skuNames", ""));
            setTextInTextView(R.id.actual_payments, "¥" + appController.correctPrice(orderItem.opt("payAmount")));
            setTextInTextView(R.id.product_unit_price, "¥" + appController.correctPrice(orderItem.opt("unitPrice")));
            // Appends a gray 13sp TextView with 5dp top padding to the given layout. Rows appear
            // in call order below whatever the layout already holds.
            BiConsumer<LinearLayout, String> addText = (layout, str) -> {
                TextView textView = new TextView(OrderDetailsActivity.this);
                textView.setText(str);
                textView.setTextColor(AppController.colorLightGray_grayer);
                textView.setTextSize(13);
                textView.setPadding(0, appController.returnPixelFromDPI(5), 0, 0);
                layout.addView(textView);
            };
            // doctorVisitInfo and every field read from it are required; any missing key throws
            // out of setData.
            JSONObject doctorVisitInfo = data.getJSONObject("doctorVisitInfo");
            LinearLayout order_registration_details_linear_layout = findViewById(R.id.order_registration_details_linear_layout);
            addText.accept(order_registration_details_linear_layout, "预约医生：" + doctorVisitInfo.getString("doctorInfo"));
            addText.accept(order_registration_details_linear_layout, "门诊科室：" + doctorVisitInfo.getString("spec"));
            addText.accept(order_registration_details_linear_layout, "就诊地点：" + doctorVisitInfo.getString("visitAddress"));
            addText.accept(order_registration_details_linear_layout, "期望就诊日期：" + doctorVisitInfo.getString("visitDate"));

            LinearLayout order_medical_details_linear_layout = findViewById(R.id.order_medical_details_linear_layout);
            addText.accept(order_medical_details_linear_layout, "联系人手机号：" + doctorVisitInfo.getString("contactMobile"));
            addText.accept(order_medical_details_linear_layout, "联系人姓名：" + doctorVisitInfo.getString("contactName"));
            addText.accept(order_medical_details_linear_layout, "就诊人姓名：" + doctorVisitInfo.getString("patientName"));
            addText.accept(order_medical_details_linear_layout, "就诊人身份证号：" + doctorVisitInfo.getString("patientIdCardNo"));
        } else {
            // Product branch, covering every type other than 3, 6 and 7. It includes types 1 and
            // 2, the only ones with delivery info.
            setTextInTextView(R.id.product_num, "x" + orderItem.get("quantity").toString());
            setTextInTextView(R.id.product_skuNames, orderItem.optString("skuNames", ""));
            setTextInTextView(R.id.total_products, "¥" + appController.correctPrice(orderItem.opt("totalPrice")));
            setTextInTextView(R.id.product_unit_price, "¥" + appController.correctPrice(orderItem.opt("unitPrice")));
            setTextInTextView(R.id.actual_payments, "¥" + appController.correctPrice(orderItem.opt("payAmount")));
            setTextInTextView(R.id.product_shipment_fees, "¥" + appController.correctPrice(orderItem.opt("shippingFee")));

            View payment_receipt_card = findViewById(R.id.order_payment_receipt_card);
            // Opens the delivery-progress web page for this order in WebViewActivity with its top
            // bar hidden. PRODUCT_MODE chooses between two page addresses, and the non-production
            // one adds a debug flag. The progress button and the latest-record row share this
            // listener.
            View.OnClickListener onClickListener = view -> {
                try {
                    String url;
                    if (AppController.PRODUCT_MODE)
                        url = "https://app.clinic.example/misc-web/express-detail.html?orderItemId=" + orderItemId;
                    else
                        url = "https://app.clinic.example/misc-web/express-detail-test.html?orderItemId=" + orderItemId + "&debug=true";
                    Bundle data1 = new Bundle();
                    data1.putString("url", url);
                    data1.putBoolean("show_top_part", false);
                    appController.openActivity(this, WebViewActivity.class, data1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
            order_item_open_progress.setOnClickListener(onClickListener);
            // The address card is shown only for types 1 and 2, and only when deliveryInfo is a
            // JSON object. All three address fields are required.
            if ((orderType == 1 || orderType == 2) && data.opt("deliveryInfo") instanceof JSONObject) {
                payment_receipt_card.setVisibility(View.VISIBLE);
                JSONObject deliveryInfo = data.getJSONObject("deliveryInfo");
                appController.setTextOnTextView(payment_receipt_card, R.id.address_name, deliveryInfo.getString("name"));
                appController.setTextOnTextView(payment_receipt_card, R.id.address, deliveryInfo.getString("areaName") + deliveryInfo.getString("address"));
                appController.setTextOnTextView(payment_receipt_card, R.id.address_phone, deliveryInfo.getString("mobile"));

                // For status 2 or 4, the latest tracking record row is shown and clickable. If
                // lastTransRecord is missing or empty, a fixed packed-and-waiting message is shown
                // with the current time formatted by getTimeAndDateStamp.
                if (order_status == 2 || order_status == 4) {
                    payment_receipt_card.findViewById(R.id.last_trasn_record_layout).setOnClickListener(onClickListener);
                    payment_receipt_card.findViewById(R.id.last_trasn_record_layout).setVisibility(View.VISIBLE);
                    payment_receipt_card.findViewById(R.id.last_trasn_record_line).setVisibility(View.VISIBLE);
                    JSONObject last_trasn_record = deliveryInfo.optJSONObject("lastTransRecord");
                    appController.setTextOnTextView(payment_receipt_card, R.id.last_trasn_record_context, last_trasn_record == null || last_trasn_record.length() == 0 ? "您的宝贝已打包完成\n等待揽件" : last_trasn_record.getString("context"));
                    appController.setTextOnTextView(payment_receipt_card, R.id.last_trasn_record_time, last_trasn_record == null || last_trasn_record.length() == 0 ? appController.getTimeAndDateStamp(System.currentTimeMillis(), "-") : last_trasn_record.getString("time"));
                } else {
                    payment_receipt_card.findViewById(R.id.last_trasn_record_layout).setVisibility(View.GONE);
                    payment_receipt_card.findViewById(R.id.last_trasn_record_line).setVisibility(View.GONE);
                }
            } else
                payment_receipt_card.setVisibility(View.GONE);
            LinearLayout order_details_linear_layout = findViewById(R.id.order_details_linear_layout);
            // Same row style as the doctor branch, but always appends to
            // order_details_linear_layout.
            Consumer<String> addText = str -> {
                TextView textView = new TextView(OrderDetailsActivity.this);
                textView.setText(str);
                textView.setTextColor(AppController.colorLightGray_grayer);
                textView.setTextSize(13);
                textView.setPadding(0, appController.returnPixelFromDPI(5), 0, 0);
                order_details_linear_layout.addView(textView);
            };
            // orderNo and createDate are required. Baby and ID-card blocks are added only when
            // present as JSON objects.
            addText.accept("订单编号: " + data.getString("orderNo"));
            addText.accept("下单时间: " + data.getString("createDate"));
            if (data.opt("babyInfo") instanceof JSONObject) {
                JSONObject babyInfo = data.getJSONObject("babyInfo");
                addText.accept("宝宝姓名: " + babyInfo.getString("name"));
                addText.accept("宝宝生日：" + babyInfo.getString("birthday"));
                addText.accept("宝宝性别：" + babyInfo.getString("gender"));
            }
            if (data.opt("idCardInfo") instanceof JSONObject) {
                JSONObject idCardInfo = data.getJSONObject("idCardInfo");
                addText.accept("身份证姓名：" + idCardInfo.getString("name"));
                addText.accept("身份证号：" + idCardInfo.getString("no"));
            }
            // mobile is shown only when it is a string. remark is shown only when it is a
            // non-empty string.
            if (data.opt("mobile") instanceof String)
                addText.accept("手机号：" + data.optString("mobile"));
            if (data.opt("remark") instanceof String && data.optString("remark").length() > 0) {
                addText.accept("订单备注：" + data.optString("remark"));
            }
        }
        // Final visibility pass. Status -1 hides the whole bottom bar; status 0 makes sure the pay
        // button is shown.
        bottom_part.setVisibility(View.VISIBLE);
        if (order_status == 0)
            order_item_pay_order.setVisibility(View.VISIBLE);
        else if (order_status == -1) {
            order_item_non_zero_status_layout.setVisibility(View.GONE);
            bottom_part.setVisibility(View.GONE);
        }
    }

    /**
     * The click opens a confirmation dialog. Confirming posts the orderItemId read from the reply
     * data, not the field. Success hides the button; an unsuccessful reply shows the server's
     * "msg"; a request error goes to onUniversalError without a message. The cancel callback does
     * nothing.
     */
    private void receiveProducts(JSONObject data, View order_item_confirm_receipt) throws Exception {
        order_item_confirm_receipt.setOnClickListener(view -> {
            try {
                appController.showAlertDialog(OrderDetailsActivity.this, "确认收货", "确认宝贝已经收到啦！", "确认", () -> appController.postJsonTokenUserAction("https://test-api.clinic.example/serve/order/ec/confirmReceipt", new JSONObject().put("orderItemId", data.getInt("orderItemId")), apiResultStatus -> {
                    if (apiResultStatus.succes) {
                        view.setVisibility(View.GONE);
                    } else {
                        System.out.println(apiResultStatus.data);
                        Toast.makeText(this, apiResultStatus.data.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                }, throwable -> appController.onUniversalError(throwable, null)), () -> {
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Passes the whole detail data object as a JSON string under "data" to the refund list screen.
     */
    private void refundTracking(JSONObject data, View order_item_refund_info) throws Exception {
        order_item_refund_info.setOnClickListener(view -> {
            try {
                Bundle data1 = new Bundle();
                data1.putString("data", data.toString());
                appController.openActivity(this, UserOrderRefundListActivity.class, data1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Each handler passes its array as a JSON string under "data". Both are attached
     * unconditionally, but setData shows each button only when its array is non-empty. If an array
     * is absent, getJSONArray throws and the exception is only logged.
     */
    private void writeOffCode(JSONObject data, View order_item_write_off_code, View order_item_service_progress) throws Exception {
        order_item_write_off_code.setOnClickListener(view -> {
            try {
                Bundle data1 = new Bundle();
                data1.putString("data", data.getJSONArray("verificationItems").toString());
                appController.openActivity(this, UserOrderWriteOffCodeActivity.class, data1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        order_item_service_progress.setOnClickListener(view -> {
            try {
                Bundle data1 = new Bundle();
                data1.putString("data", data.getJSONArray("serviceProgress").toString());
                appController.openActivity(this, UserOrderServiceProgressActivity.class, data1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
