/*
 * Shows the refund details of one order, passed as a JSON string in the "data" intent extra.
 * onCreate parses the order and picks one of three layouts by orderType. It then runs the fill
 * method for that same type, which writes the order's refund data into views that exist only in
 * that layout. Doctor and product orders read a single "refundItem" object. Vaccine orders add one
 * inflated row for each entry of "refundDetails". Errors that reach onCreate close the screen;
 * errors inside the vaccine row loop are caught there and the screen stays open.
 */
package com.bririvia.caihongyuer.UI.User;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import io.reactivex.functions.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserOrderRefundListActivity extends AppCompatActivity{
    private AppController appController;
    private JSONObject orderData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Without a "data" extra the screen closes before any layout is set, and the return
            // keeps the later steps from running on a finishing activity.
            if(getIntent().getExtras() == null || !getIntent().getExtras().containsKey("data")){
                onBackPressed();
                return;
            }
            // A string that is not a JSON object throws here, and the catch below closes the
            // screen.
            orderData = new JSONObject(getIntent().getExtras().getString("data"));
            // orderType 3 or 7 picks the vaccine layout and 6 the doctor layout. Any other value,
            // including a missing one read as 0, picks the product layout.
            if (orderData.optInt("orderType") == 3 || orderData.optInt("orderType") == 7) {
                setContentView(R.layout.activity_user_order_refund_list_vaccine);
            }else if (orderData.optInt("orderType") == 6){
                setContentView(R.layout.activity_user_order_refund_list_doctor);
            }else {
                setContentView(R.layout.activity_user_order_refund_list_product);
            }

            // Must be set before the fill methods run, because they use it for prices, pixel sizes
            // and image loading.
            appController = (AppController)getApplication();
            // Both ids are looked up in whichever layout was set, so each of the three layouts
            // needs a back view and a contact_customer_care view. Otherwise the call throws and
            // the screen closes.
            findViewById(R.id.back).setOnClickListener((v) -> {onBackPressed();});
            findViewById(R.id.contact_customer_care).setOnClickListener((v) -> {
                appController.tryMessagingCompany(this, v);
            });
            if(orderData.optInt("orderType") == 3 || orderData.optInt("orderType") == 7) {
                setVaccineOrderData();
            } else if (orderData.optInt("orderType") == 6) {
                setDoctorOrderData();
            } else {
                setProductOrderData();
            }

        } catch (Exception e) {
            // Reached on bad JSON, on missing required keys such as refundItem or quantity, and on
            // absent views.
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Fills the doctor layout from refundItem. getJSONObject, get and getString throw when
     * refundItem, quantity, productImg or the three detail keys are missing, while optString and
     * opt fall back for names and prices. A quantity of 2 shows as "x2". The image is requested at
     * 80dp square.
     */
    private void setDoctorOrderData() throws Exception {
        JSONObject refundItem = orderData.getJSONObject("refundItem");
        setTextInTextView(R.id.product_num, "x" + refundItem.get("quantity").toString());
        setTextInTextView(R.id.product_name, refundItem.optString("productName"));
        setTextInTextView(R.id.product_skuNames, refundItem.optString("skuNames", ""));
        setTextInTextView(R.id.product_unit_price, "¥" + appController.correctPrice(refundItem.opt("unitPrice")));
        setTextInTextView(R.id.actual_payments, "¥" + appController.correctPrice(refundItem.opt("payAmount")));
        setTextInTextView(R.id.refund_amount, "¥" + appController.correctPrice(refundItem.opt("refundAmount")));

        appController.imageLoader.downloadCustomURL(refundItem.getString("productImg"), ((ImageView)findViewById(R.id.product_face)), appController.returnPixelFromDPI(80), appController.returnPixelFromDPI(80));

        LinearLayout order_details_linear_layout = (LinearLayout) findViewById(R.id.order_details_linear_layout);
        // Appends one gray 13sp line with 5dp top padding. This Consumer's accept may throw
        // Exception, which the method's throws clause passes on to onCreate.
        Consumer<String> addTextInLinearLayout = text -> {
            TextView textView = new TextView(UserOrderRefundListActivity.this);
            textView.setText(text);
            textView.setTextColor(AppController.colorLightGray_grayer);
            textView.setTextSize(13);
            textView.setPadding(0, appController.returnPixelFromDPI(5), 0, 0);
            order_details_linear_layout.addView(textView);
        };
        addTextInLinearLayout.accept("退款时间：" + refundItem.getString("updateDate"));
        addTextInLinearLayout.accept("退款原因：" + refundItem.getString("reason"));
        addTextInLinearLayout.accept("退款渠道：" + refundItem.getString("type"));
    }

    private void setTextInTextView(int id, String text) {
        ((TextView)findViewById(id)).setText(text);
    }
    /**
     * Same flow as the doctor fill, plus total price, shipping fee and coupon rows, with a 60dp
     * image.
     */
    private void setProductOrderData() throws Exception {
        JSONObject refundItem = orderData.getJSONObject("refundItem");
        setTextInTextView(R.id.product_num, "x" + refundItem.get("quantity").toString());
        setTextInTextView(R.id.product_name, refundItem.optString("productName"));
        setTextInTextView(R.id.product_skuNames, refundItem.optString("skuNames", ""));
        setTextInTextView(R.id.total_products, "¥" + appController.correctPrice(refundItem.opt("totalPrice")));
        setTextInTextView(R.id.product_unit_price, "¥" + appController.correctPrice(refundItem.opt("unitPrice")));
        setTextInTextView(R.id.actual_payments, "¥" + appController.correctPrice(refundItem.opt("payAmount")));
        setTextInTextView(R.id.product_shipment_fees, "¥" + appController.correctPrice(refundItem.opt("shippingFee")));
        setTextInTextView(R.id.refund_amount, "¥" + appController.correctPrice(refundItem.opt("refundAmount")));
        // A missing couponAmount reads as 0 and shows "¥0". Any other value is shown as a
        // deduction: 5 becomes "-¥" followed by correctPrice(5.0).
        double dis = refundItem.optDouble("couponAmount", 0);
        if(dis == 0) {
            setTextInTextView(R.id.product_couponAmount, "¥0");
        } else {
            setTextInTextView(R.id.product_couponAmount,"-¥" + appController.correctPrice(dis));
        }
        appController.imageLoader.downloadCustomURL(refundItem.getString("productImg"), ((ImageView)findViewById(R.id.product_face)), appController.returnPixelFromDPI(60), appController.returnPixelFromDPI(60));

        LinearLayout order_details_linear_layout = (LinearLayout) findViewById(R.id.order_details_linear_layout);
        Consumer<String> addTextInLinearLayout = text -> {
            TextView textView = new TextView(UserOrderRefundListActivity.this);
            textView.setText(text);
            textView.setTextColor(AppController.colorLightGray_grayer);
            textView.setTextSize(13);
            textView.setPadding(0, appController.returnPixelFromDPI(5), 0, 0);
            order_details_linear_layout.addView(textView);
        };
        addTextInLinearLayout.accept("退款时间：" + refundItem.getString("updateDate"));
        addTextInLinearLayout.accept("退款原因：" + refundItem.getString("reason"));
        addTextInLinearLayout.accept("退款渠道：" + refundItem.getString("type"));
    }

    /**
     * The refundDetails lookup sits outside the try, so a missing array reaches onCreate and
     * closes the screen. An error inside the loop is caught here instead: it stops at the failing
     * entry and keeps the rows already added.
     */
    private void setVaccineOrderData() throws Exception {
        JSONArray refundItems = orderData.getJSONArray("refundDetails");
        LinearLayout refund_list_linear_layout = findViewById(R.id.refund_list_linear_layout);
        LayoutInflater inflater = LayoutInflater.from(this);
        try {
            int side_margin = appController.returnPixelFromDPI(5);
            for(int i = 0 ; i < refundItems.length() ; i++) {
                // The row is inflated with no parent, so its params are set by hand: 10dp margins
                // at the sides and 5dp at top and bottom.
                View refundLayout = inflater.inflate(R.layout.order_refund_item, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(side_margin * 2, side_margin, side_margin * 2, side_margin);
                refundLayout.setLayoutParams(params);
                JSONObject refundItem = refundItems.getJSONObject(i);
                // With hide false, the name row keeps its layout text when name is blank. The rows
                // below are hidden instead when their key is blank.
                setTextOnTextView(refundLayout, R.id.refund_item_name, refundItem, "name", null, false);
                setTextOnTextView(refundLayout, R.id.refund_content, refundItem, "content", "退款内容：", true);
                ((TextView)refundLayout.findViewById(R.id.refund_item_amount)).setText("¥" + refundItem.opt("amount").toString());
                setTextOnTextView(refundLayout, R.id.refund_updateDate, refundItem, "updateDate", "退款时间：", true);
                setTextOnTextView(refundLayout, R.id.refund_channels, refundItem, "type", "退款渠道：", true);
                // The reason row is filled from statusName.
                setTextOnTextView(refundLayout, R.id.refund_reason, refundItem, "statusName", "退款原因：", true);
                refund_list_linear_layout.addView(refundLayout, params);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An absent key and an empty value are handled alike: the view is hidden when hide is true,
     * otherwise left untouched. With key "content" = "A" and prefix "退款内容：" the view shows
     * "退款内容：A"; with a null prefix it shows "A".
     */
    private void setTextOnTextView(View parentLayout, int id, JSONObject refundItem, String key, String prefix, boolean hide) throws Exception {
        TextView textView = parentLayout.findViewById(id);
        if(!refundItem.has(key)) {
            if(hide) {
                textView.setVisibility(TextView.GONE);
            }
        } else if (refundItem.optString(key, "").length() <= 0) {
            if(hide) {
                textView.setVisibility(TextView.GONE);

            }
        } else {
            textView.setText(prefix == null ? refundItem.optString(key) : prefix + refundItem.optString(key));
            textView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Plays the slide-back transition after finishing. onCreate's early exits also come through
     * here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
