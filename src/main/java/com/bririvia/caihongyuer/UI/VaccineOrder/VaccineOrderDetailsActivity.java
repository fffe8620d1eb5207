/*
 * Shows one vaccine order's details. It fetches the order by the id passed in the launching intent
 * and fills a fixed layout from the returned JSON. onCreate wires the static buttons and reads the
 * id, onResume calls reloadData, and reloadData's success handler passes the order object to
 * setData, which rebuilds every section and bottom action button. The screen stays transparent
 * until data arrives; any load failure leaves the screen through onBackPressed. Because setData
 * can run again on a later resume, it clears its dynamic lists and sets each section's visibility
 * explicitly every time.
 */
package com.bririvia.caihongyuer.UI.VaccineOrder;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.UI.UGCProductReview.CreateUGCProductReviewActivity;
import com.bririvia.caihongyuer.UI.UGCProductReview.UGCReviewDetailsActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.bririvia.caihongyuer.Utility.ImageSlideShowActivity;

import io.reactivex.functions.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class VaccineOrderDetailsActivity extends AppCompatActivity {

    /**
     * Root of the content; reloadData sets its alpha to 0 and the success handler fades it back to
     * 1.
     */
    private View rootLayout;
    private AppController appController;
    /**
     * Order id read from the launching intent's "id" extra; it is the only request parameter sent
     * by reloadData.
     */
    private long orderId;
    /**
     * Starts true and is only ever assigned true (again in the register click), so every onResume
     * refetches the order.
     */
    private boolean reloadDataNow = true;
    /**
     * Full-screen precautions overlay, opened and closed by the listeners set in onCreate.
     */
    private View vaccine_precautions_layout;

    /**
     * Any exception during setup, such as a missing "id" extra, is printed and the screen is left
     * at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccine_order_details);
        try {
            appController = (AppController) getApplication();
            vaccine_precautions_layout = findViewById(R.id.vaccine_precautions_layout);

            // The back arrow goes through the overridden onBackPressed, so it gets the same
            // slide-out animation as the system back key.
            findViewById(R.id.back).setOnClickListener(view -> onBackPressed());
            findViewById(R.id.contact_customer_care).setOnClickListener(mView -> appController.tryMessagingCompany(this, mView));
            findViewById(R.id.openVaccinePrecautions).setOnClickListener(view -> vaccine_precautions_layout.setVisibility(View.VISIBLE));
            vaccine_precautions_layout.findViewById(R.id.close_vaccine_precautions_layout).setOnClickListener(view -> vaccine_precautions_layout.setVisibility(View.GONE));
            // This empty listener makes the overlay clickable, so it consumes taps instead of
            // letting them reach the views behind it while it is open.
            vaccine_precautions_layout.setOnClickListener(view -> { });
            appController.setStatusBarColor( R.color.colorBlue, getWindow() );

            // The top part opens the progress screen with no bundle, unlike the other progress
            // links, which pass orderNo.
            findViewById(R.id.top_part).setOnClickListener(view -> appController.openActivity(this, VaccineOrderProgressActivity.class));

            // getExtras() returns null when no extras were sent; the resulting exception is caught
            // below and the screen closes.
            orderId = getIntent().getExtras().getLong("id");
            rootLayout = findViewById(R.id.rootLayout);
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Loading in onResume rather than onCreate lets the order refresh after returning from the web
     * check-in, booking or review screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (reloadDataNow){ reloadData(); }
    }

    private void reloadData(){
        try {
            // The request body is only {"id": orderId}. On success the "data" object goes to
            // setData; a non-success status shows the server's "msg" and leaves; a transport error
            // goes to onUniversalError with a fixed busy-server fallback message and then leaves.
            appController.getTokenUserAction("https://test-api.vendor.example/app/vaccine/vaccine/order/frontVaccineOrderDetailV3",
                    new JSONObject().put("id" , orderId),
                    status -> {
                        if (status.succes){
                            setData(status.data.optJSONObject("data"));
                            rootLayout.animate().alpha(1).start();
                        } else {
                            Toast.makeText(this, status.data.optString("msg"),  Toast.LENGTH_LONG).show();
                            onBackPressed();
                        }
                    }, error -> {
                        appController.onUniversalError(error, "目前订单查询人数较多，请稍后再试");
                        error.printStackTrace();
                        onBackPressed();
                    });
            // Hides the content while the request is outstanding; only the success branch restores
            // alpha to 1, so the failure branches leave the screen without ever showing stale
            // content.
            rootLayout.setAlpha(0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills all sections from the order object. Required keys read with getString or getInt
     * (statusName, status, orderTime, payClientChannelName, remark) throw if missing, which stops
     * filling partway. The exception goes to the caller.
     */
    private void setData(JSONObject data) throws Exception{
        View all_layout = findViewById(R.id.vaccine_detail_main_layout);
        //statuses.
        String[] statuses = data.getString("statusName").split("[,]");

        appController.setTextOnTextView(all_layout, R.id.vaccine_detail_statusName_1, statuses[0]);
        int status = data.getInt("status");

        ImageView vaccine_detail_statusImg = all_layout.findViewById(R.id.vaccine_detail_statusImg);

        // Maps status to the header image: 1 uses the first image, 2 and 3 share the second, 4
        // uses the third, and -1 uses the negative one. Any other value leaves whatever image the
        // layout already had.
        if (status == 1) {
            vaccine_detail_statusImg.setImageResource(R.drawable.vaccine_order_status_1);
        } else if (status == 2 || status == 3) {
            vaccine_detail_statusImg.setImageResource(R.drawable.vaccine_order_status_2);
        } else if (status == 4) {
            vaccine_detail_statusImg.setImageResource(R.drawable.vaccine_order_status_3);
        } else if (status == -1) {
            vaccine_detail_statusImg.setImageResource(R.drawable.vaccine_order_status_negative_1);
        }

        //RefundBanner
        View vaccine_detail_refund_info_banner = all_layout.findViewById(R.id.vaccine_detail_refund_info_banner);
        // The refund banner appears only when "count" is above 0; a missing count defaults to 0
        // and hides it. Tapping it opens the refund details for this orderNo.
        if (data.optInt("count", 0) > 0){
            vaccine_detail_refund_info_banner.setVisibility(View.VISIBLE);
            appController.setTextOnTextView(vaccine_detail_refund_info_banner, R.id.vaccine_detail_refund_count, "您有" + data.optInt("count") + "笔退款申请记录");
            vaccine_detail_refund_info_banner.setOnClickListener(mView -> {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("orderNo" , data.getString("orderNo"));
                    appController.openActivity(this, VaccineOrderRefundDetailsActivity.class , bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            vaccine_detail_refund_info_banner.setVisibility(View.GONE);
        }

        //vaccine_detail_product_layout
        View vaccine_detail_product_layout = all_layout.findViewById(R.id.vaccine_detail_product_layout);
        appController.setTextOnTextView(vaccine_detail_product_layout, R.id.vaccine_detail_sourceName, data.optString("sourceName"));
        appController.setTextOnTextView(vaccine_detail_product_layout, R.id.vaccine_detail_productName, data.optString("productName"));
        appController.setTextOnTextView(vaccine_detail_product_layout, R.id.vaccine_detail_num_and_quantity, "数量：" + data.opt("quantity"));
        appController.setTextOnTextView(vaccine_detail_product_layout, R.id.vaccine_detail_product_skuNames, data.optString("skuNames"));
        appController.imageLoader.downloadCustomURL(data.optString("imageUrl") , (ImageView) vaccine_detail_product_layout.findViewById(R.id.vaccine_detail_product_face) ,  appController.returnPixelFromDPI(80),  appController.returnPixelFromDPI(80));
        // The product image is loaded only when imageUrl is a non-empty string; otherwise the
        // default product drawable is shown.
        if (data.opt("imageUrl") instanceof String && data.optString("imageUrl").length() > 0){
            appController.imageLoader.downloadCustomURL(data.optString("imageUrl") , (ImageView) vaccine_detail_product_layout.findViewById(R.id.vaccine_detail_product_face), appController.returnPixelFromDPI(80),  appController.returnPixelFromDPI(80));
        } else {
            ((ImageView) vaccine_detail_product_layout.findViewById(R.id.vaccine_detail_product_face)).setImageResource(R.drawable.product_default);
        }

        appController.setTextOnTextView(vaccine_detail_product_layout, R.id.vaccine_detail_oldAmount, "¥" + appController.correctPrice(data.opt("oldAmount")));

        View vaccine_detail_couponAmount_layout = vaccine_detail_product_layout.findViewById(R.id.vaccine_detail_couponAmount_layout);
        View vaccine_detail_couponAmount_layout_line = vaccine_detail_product_layout.findViewById(R.id.vaccine_detail_couponAmount_layout_line);

        // The coupon row and its divider show only for a numeric value above 0. A string such as
        // "5" is not a Number, so it hides the row, as do 0 and a missing key.
        if ((data.opt("couponAmount") instanceof Number) && data.optDouble("couponAmount", 0) > 0){
            vaccine_detail_couponAmount_layout.setVisibility(View.VISIBLE);
            vaccine_detail_couponAmount_layout_line.setVisibility(View.VISIBLE);
            appController.setTextOnTextView(vaccine_detail_product_layout, R.id.vaccine_detail_couponAmount, "¥" + appController.correctPrice(data.opt("couponAmount")));
        } else {
            vaccine_detail_couponAmount_layout.setVisibility(View.GONE);
            vaccine_detail_couponAmount_layout_line.setVisibility(View.GONE);
        }

        View vaccine_detail_extraAmount_layout = vaccine_detail_product_layout.findViewById(R.id.vaccine_detail_extraAmount_layout);
        View vaccine_detail_extraAmount_layout_line = vaccine_detail_product_layout.findViewById(R.id.vaccine_detail_extraAmount_layout_line);

        // Same rule as the coupon row: the extra-amount row and divider appear only for a positive
        // numeric extraAmount.
        if ((data.opt("extraAmount") instanceof Number) && data.optDouble("extraAmount", 0) > 0){
            vaccine_detail_extraAmount_layout.setVisibility(View.VISIBLE);
            vaccine_detail_extraAmount_layout_line.setVisibility(View.VISIBLE);
            appController.setTextOnTextView(vaccine_detail_product_layout, R.id.vaccine_detail_extraAmount, "¥" + appController.correctPrice(data.opt("extraAmount")));
        } else {
            vaccine_detail_extraAmount_layout.setVisibility(View.GONE);
            vaccine_detail_extraAmount_layout_line.setVisibility(View.GONE);
        }

        appController.setTextOnTextView(vaccine_detail_product_layout, R.id.vaccine_detail_price_amount, "¥" + appController.correctPrice(data.opt("amount")));

        //record
        View vaccine_order_service_record_info_view = all_layout.findViewById(R.id.vaccine_order_service_record_info_view);
        // Opens the service-record web page with the current user's mobile number as a query
        // parameter and the web view's top bar shown.
        vaccine_order_service_record_info_view.setOnClickListener(mView -> {
            Bundle bundle = new Bundle();
            bundle.putString("url", "https://testapp.vendor.example/vaccine-services-web/service-records?channel=2&mobile=" + AppController.mobile);
            bundle.putBoolean("show_top_part" , true);
            appController.openActivity(this, WebViewActivity.class, bundle);
        });

        //vaccineOrderItems; items waiting for an appointment are collected for booking
        JSONArray bookableItems = null;
        View vaccine_detail_vaccineOrderItems_layout = all_layout.findViewById(R.id.vaccine_detail_vaccineOrderItems_layout);
        // The item list is shown only when status is not 1 and vaccineOrderItems is a non-empty
        // array. For status 1 the list stays hidden and no items are collected for booking.
        if (status != 1 && data.opt("vaccineOrderItems") instanceof JSONArray && data.optJSONArray("vaccineOrderItems").length() > 0) {
            //there are items.
            vaccine_detail_vaccineOrderItems_layout.setVisibility(View.VISIBLE);

            LinearLayout vaccine_detail_vaccineOrderItems = vaccine_detail_vaccineOrderItems_layout.findViewById(R.id.vaccine_detail_vaccineOrderItems);
            // Clears rows from an earlier load; without this, each resume would append a second
            // copy of the items.
            vaccine_detail_vaccineOrderItems.removeAllViews();

            JSONArray vaccineOrderItems = data.getJSONArray("vaccineOrderItems");
            System.out.println(vaccineOrderItems);

            LayoutInflater li = LayoutInflater.from(this);

            // Divider thickness is half of the 1dp pixel value, truncated by integer division. For
            // example, 3 pixels per dp gives 1.
            int pixel = appController.returnPixelFromDPI(1)/2;

            for (int i = 0 ; i < vaccineOrderItems.length() ; i++){
                View view = li.inflate(R.layout.vaccine_detail_order_sub_item, vaccine_detail_vaccineOrderItems, false);

                JSONObject item = vaccineOrderItems.getJSONObject(i);

                //name
                appController.setTextOnTextView(view, R.id.vaccine_detail_item_name, item.optString("name"));

                //arrangeStatus display
                int arrangeStatus = item.optInt("arrangeStatus");
                String arrangeStatusString = "查看预约详情";
                // -1 changes the label to cancelled. 6 keeps the default label but adds the item
                // to bookableItems; every other value just keeps the default label.
                if (arrangeStatus == -1){
                    arrangeStatusString = "已取消";
                } else if (arrangeStatus == 6){
                    if (bookableItems == null){
                        bookableItems = new JSONArray();
                    }
                    bookableItems.put(item);
                }

                final int finalArrangeStatus = arrangeStatus;
                // i changes on each pass, so its current value is copied into a final local for
                // the click lambda. The progress screen receives it as "openedIndex" together with
                // the orderNo.
                final int index = i;
                appController.setTextOnTextView(view, R.id.vaccine_detail_item_arrange_status, arrangeStatusString).setOnClickListener(mView -> {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("orderNo" , data.getString("orderNo"));
                        bundle.putInt("openedIndex" , index);
                        appController.openActivity(this, VaccineOrderProgressActivity.class, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                //Organisation and injectTime.
                View vaccine_progress_organisation_info_view = view.findViewById(R.id.vaccine_progress_organisation_info_view);
                // The hospital block appears only for arrangeStatus 4 or 5 and only when
                // arrangeInfo is a JSON object. Every other item hides it.
                if ((finalArrangeStatus == 5 || finalArrangeStatus == 4) && item.has("arrangeInfo") && item.opt("arrangeInfo") instanceof JSONObject){
                    vaccine_progress_organisation_info_view.setVisibility(View.VISIBLE);

                    TextView vaccine_progress_injectTime = vaccine_progress_organisation_info_view.findViewById(R.id.vaccine_progress_injectTime);
                    TextView vaccine_progress_orgName = vaccine_progress_organisation_info_view.findViewById(R.id.vaccine_progress_orgName);
                    TextView vaccine_progress_orgAddress = vaccine_progress_organisation_info_view.findViewById(R.id.vaccine_progress_orgAddress);
                    TextView vaccine_progress_orgOpenTime = vaccine_progress_organisation_info_view.findViewById(R.id.vaccine_progress_orgOpenTime);

                    JSONObject arrangeInfo = item.optJSONObject("arrangeInfo");
                    // org and orgAddress are shown only when they are strings; anything else shows
                    // an empty value. orgOpenTime is passed through optString.
                    vaccine_progress_orgName.setText("预约医院：" +  (arrangeInfo.opt("org") instanceof String ? arrangeInfo.optString("org") : ""));

                    String arrangeTime = (arrangeInfo.opt("arrangeTime") instanceof String ? arrangeInfo.optString("arrangeTime") : "");
                    // An empty or non-string arrangeTime shows "--". Otherwise the time is
                    // followed by a notice, and makeSectionOfTextBold bolds only that notice.
                    if (arrangeTime.isEmpty()){
                        vaccine_progress_injectTime.setText("--");
                    } else {
                        String string_to_change_style = "（请严格按照约定时间到达医院，自行过去无法服务！）";
                        vaccine_progress_injectTime.setText(AppController.makeSectionOfTextBold(arrangeTime + " " + string_to_change_style, string_to_change_style));
                    }

                    vaccine_progress_orgOpenTime.setText("营业时间：" + arrangeInfo.optString("orgOpenTime"));
                    vaccine_progress_orgAddress.setText(arrangeInfo.opt("orgAddress") instanceof String ? arrangeInfo.optString("orgAddress") : "");

                    // Copies the raw "org" value; getString throws when the key is missing, which
                    // is caught, so nothing is copied and no toast appears.
                    vaccine_progress_organisation_info_view.findViewById(R.id.vaccine_progress_orgName_copy).setOnClickListener(mmView -> {
                        try {
                            String text = arrangeInfo.getString("org");
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("" , text);
                            clipboard.setPrimaryClip(clip);
                            Toast toast= Toast.makeText(getApplicationContext(),
                                    "复制", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    // Same copy flow for the address; a missing orgAddress is caught the same way
                    // and copies nothing.
                    vaccine_progress_organisation_info_view.findViewById(R.id.vaccine_progress_orgAddress_copy).setOnClickListener(mmView -> {
                        try {
                            String text = arrangeInfo.getString("orgAddress");
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("" , text);
                            clipboard.setPrimaryClip(clip);
                            Toast toast= Toast.makeText(getApplicationContext(),
                                    "复制", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else {
                    vaccine_progress_organisation_info_view.setVisibility(View.GONE);
                }

                //Add
                vaccine_detail_vaccineOrderItems.addView(view);

                //add line
                if (i < vaccineOrderItems.length() - 1){
                    View line = new View(this);
                    line.setBackgroundColor(AppController.colorLine);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixel);
                    vaccine_detail_vaccineOrderItems.addView(line, lp);
                }
            }
        } else {
            vaccine_detail_vaccineOrderItems_layout.setVisibility(View.GONE);
        }

        //healthExam
        View vaccine_order_healthExam_info_view = all_layout.findViewById(R.id.vaccine_order_healthExam_info_view);
        // The health-exam info view is hidden when healthExam is true and shown when it is false
        // or missing.
        if (data.optBoolean("healthExam", false)){ vaccine_order_healthExam_info_view.setVisibility(View.GONE); } else  { vaccine_order_healthExam_info_view.setVisibility(View.VISIBLE); }

        //ic_vaccine_booking_service_agreement
        View ic_vaccine_booking_service_agreement = all_layout.findViewById(R.id.ic_vaccine_booking_service_agreement);
        // The agreement row needs protocolInfo to be an object. Its "url" is read only on tap, so
        // a missing url fails silently then.
        if (data.has("protocolInfo") && data.opt("protocolInfo") instanceof JSONObject){
            ic_vaccine_booking_service_agreement.setVisibility(View.VISIBLE);
            JSONObject protocolInfo = data.optJSONObject("protocolInfo");
            appController.setTextOnTextView(ic_vaccine_booking_service_agreement, R.id.ic_vaccine_booking_service_agreement_text, protocolInfo.optString("name"));
            ic_vaccine_booking_service_agreement.setOnClickListener(mView -> {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("url" , protocolInfo.getString("url"));
                    bundle.putBoolean("show_top_part" , true);
                    appController.openActivity(this, WebViewActivity.class, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            ic_vaccine_booking_service_agreement.setVisibility(View.GONE);
        }

        //vaccine_detail_order_details
        View vaccine_detail_order_details = all_layout.findViewById(R.id.vaccine_detail_order_details);

        appController.setTextOnTextView(vaccine_detail_order_details, R.id.vaccine_detail_order_number, data.optString("orderNo"));
        // Copies the order number; optString gives an empty string when orderNo is missing, so
        // this copy never throws.
        vaccine_detail_order_details.findViewById(R.id.vaccine_detail_order_copy_order_number).setOnClickListener(mview -> {
            try {
                String message = data.optString("orderNo");

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Message Text", message);
                clipboard.setPrimaryClip(clip);

                Toast toast= Toast.makeText(getApplicationContext(), "复制", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        LinearLayout vaccine_detail_order_details_linear_layout = vaccine_detail_order_details.findViewById(R.id.vaccine_detail_order_details_linear_layout);
        // Clears detail rows from a previous load, for the same reason as the item list.
        vaccine_detail_order_details_linear_layout.removeAllViews();
        int padding = appController.returnPixelFromDPI(4);
        int sidePadding = appController.returnPixelFromDPI(15);
        int marginStart = appController.returnPixelFromDPI(80);

        // Builds one key/value row and appends it to the details list. RxJava's BiConsumer is used
        // because its accept may throw, which lets getString failures in the calls below propagate
        // out of setData. The value is aligned to the end, and its start margin keeps long values
        // clear of the key.
        BiConsumer<String, String> keyAndValue = (k, v) -> {
            TextView key = new TextView(this);
            key.setText(k);
            key.setTextSize(12);
            key.setTextColor(AppController.colorGray);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            key.setLayoutParams(lp);

            TextView value = new TextView(this);
            value.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            value.setText(v);
            value.setTextSize(12);
            value.setTextColor(AppController.colorGray);

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp2.addRule(RelativeLayout.CENTER_VERTICAL);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_END);
            lp2.setMarginStart(marginStart);
            value.setLayoutParams(lp2);

            RelativeLayout relativeLayout = new RelativeLayout(this);
            relativeLayout.setPadding(sidePadding , padding ,sidePadding , padding);
            relativeLayout.addView(key);
            relativeLayout.addView(value);

            vaccine_detail_order_details_linear_layout.addView(relativeLayout);
        };

        // Both time rows read orderTime.
        keyAndValue.accept("下单时间" , data.getString("orderTime"));
        keyAndValue.accept("付款时间" , data.getString("orderTime"));
        keyAndValue.accept("付款方式" , data.getString("payClientChannelName"));
        // The completion row is added only when finishDate is a string, so a null or missing value
        // adds no row.
        if (data.opt("finishDate") instanceof String){
            keyAndValue.accept("完成时间" , data.getString("finishDate"));
        }
        // An empty remark shows a placeholder instead of a blank value.
        keyAndValue.accept("买家留言" , data.getString("remark").isEmpty() ? "无" : data.getString("remark"));

        //bottom_part
        View bottom_part = findViewById(R.id.bottom_part);

        View view_vaccine_order_healthReportImages =  bottom_part.findViewById(R.id.view_vaccine_order_healthReportImages);
        View view_vaccine_order_progress = bottom_part.findViewById(R.id.view_vaccine_order_progress);
        View register_vaccine_order = bottom_part.findViewById(R.id.register_vaccine_order);
        View review_vaccine_order = bottom_part.findViewById(R.id.review_vaccine_order);
        View view_vaccine_order_review = bottom_part.findViewById(R.id.view_vaccine_order_review);
        View book_vaccine_order = bottom_part.findViewById(R.id.book_vaccine_order);

        // The book button appears only when at least one item had arrangeStatus 6. The list is
        // copied into a new local for the lambda because bookableItems is reassigned inside the
        // loop and so is not effectively final.
        if (bookableItems != null && bookableItems.length() != 0){
            book_vaccine_order.setVisibility(View.VISIBLE);

            JSONArray finalVaccineOrderItems = bookableItems;
            book_vaccine_order.setOnClickListener(mView -> {
                try {
                    // A single bookable item opens its reservation web page directly using its
                    // "id". Two or more go to the chooser screen as a JSON string, along with the
                    // product image URL when one is present.
                    if (finalVaccineOrderItems.length() == 1){
                        //open reservation page directly
                        String link = "https://testapp.vendor.example/vaccine-services-web/reservation-step-01?id=" + finalVaccineOrderItems.getJSONObject(0).opt("id");

                        Bundle bundle = new Bundle();
                        bundle.putString("url", link);
                        bundle.putBoolean("show_top_part",true);
                        appController.openActivity( this, WebViewActivity.class , bundle);
                    } else {
                        //list of items.
                        Bundle bundle = new Bundle();
                        bundle.putString("data" ,  finalVaccineOrderItems.toString());
                        if (data.opt("imageUrl") instanceof String && data.optString("imageUrl").length() > 0){
                            bundle.putString("imageUrl", data.optString("imageUrl"));
                        }
                        appController.openActivity(this, ChooseVaccineAppointmentActivity.class, bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            book_vaccine_order.setVisibility(View.GONE);
        }

        // The report button needs a non-empty healthReportImages array.
        if (data.has("healthReportImages") && data.opt("healthReportImages") instanceof JSONArray && data.optJSONArray("healthReportImages").length() > 0){
            view_vaccine_order_healthReportImages.setVisibility(View.VISIBLE);
            view_vaccine_order_healthReportImages.setOnClickListener(mView -> {
                try {
                    JSONArray healthReportImages = data.getJSONArray("healthReportImages");
                    JSONArray files = new JSONArray();

                    // Each plain URL string is wrapped as {"url": ...}. For example, ["a","b"]
                    // becomes [{"url":"a"},{"url":"b"}], the list format the slideshow receives
                    // along with has_url true and starting index 0.
                    for (int i = 0 ; i < healthReportImages.length() ; i++){
                        files.put(new JSONObject().put("url" , healthReportImages.getString(i)));
                    }

                    Bundle bundle1 = new Bundle();
                    bundle1.putString("title" , "");
                    bundle1.putInt("index" ,0);
                    bundle1.putBoolean("no_transition" , true);
                    bundle1.putBoolean( "saveInFolder" , false );
                    bundle1.putBoolean( "user" , false);
                    bundle1.putString( "json" , files.toString() );
                    bundle1.putBoolean( "has_url" , true );
                    Intent intent = new Intent( this , ImageSlideShowActivity.class );
                    intent.putExtras( bundle1 );
                    startActivity( intent );
                    overridePendingTransition( R.anim.enter , R.anim.exit );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            view_vaccine_order_healthReportImages.setVisibility(View.GONE);
        }

        // Status 1 shows only the register button among these four. Each branch sets every
        // button's visibility so that a reload with a different status cannot leave a stale button
        // visible.
        if (status == 1){
            view_vaccine_order_progress.setVisibility(View.GONE);
            register_vaccine_order.setVisibility(View.VISIBLE);
            view_vaccine_order_review.setVisibility(View.GONE);
            review_vaccine_order.setVisibility(View.GONE);

            register_vaccine_order.setOnClickListener(mview -> {
                try {
                    // The check-in page depends on healthExam: true picks the exam path, and false
                    // or missing picks the plain one. source and orderNo are added as query
                    // parameters.
                    String link = ( ( data.optBoolean("healthExam", false) ) ? "https://testapp.vendor.example/vaccine-services-web/exam/check-in-step-01" : "https://testapp.vendor.example/vaccine-services-web/check-in-step-01") + "?source=" + data.optString("source") + "&orderNo=" + data.optString("orderNo");
                    Bundle bundle = new Bundle();
                    bundle.putString("url" , link);
                    appController.openActivity(this, WebViewActivity.class , bundle);
                    // Keeps the refetch flag on, so returning from check-in reloads the order and
                    // updates status and buttons.
                    reloadDataNow = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } else {
            view_vaccine_order_progress.setVisibility(View.VISIBLE);
            register_vaccine_order.setVisibility(View.GONE);
            review_vaccine_order.setVisibility(View.GONE);
            view_vaccine_order_review.setVisibility(View.GONE);

            view_vaccine_order_progress.setOnClickListener(mView -> {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("orderNo" , data.getString("orderNo"));
                    appController.openActivity( this, VaccineOrderProgressActivity.class, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            //status == 4: show the existing review or offer to write one.
            if (status == 4){
                if (data.optBoolean("hasComment", false)) {
                    view_vaccine_order_review.setVisibility(View.VISIBLE);
                    view_vaccine_order_review.setOnClickListener(mView -> {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putLong("id" , data.getLong("commentId"));
                            appController.openActivity( this, UGCReviewDetailsActivity.class , bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else {
                    review_vaccine_order.setVisibility(View.VISIBLE);

                    //open review creator screen.
                    review_vaccine_order.setOnClickListener(mView -> {
                        try {
                            //open create activity.
                            Bundle bundle  = new Bundle();
                            // The create-review screen receives the whole order object serialized
                            // as a string.
                            bundle.putString("data", data.toString());
                            appController.openActivity(this, CreateUGCProductReviewActivity.class, bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        }

        //refundInstructionLink
        if (data.has("refundInstructionLink") && data.opt("refundInstructionLink") instanceof String && !data.optString("refundInstructionLink").isEmpty()){
            ImageView vaccine_detail_refund_instruction = all_layout.findViewById(R.id.vaccine_detail_refund_instruction);
            vaccine_detail_refund_instruction.setVisibility(View.VISIBLE);
            appController.imageLoader.downloadBitmapImageCustomUrl(data.optString("refundInstructionLink"), bitmap -> {
                double width = bitmap.getWidth();
                double height = bitmap.getHeight();

                ViewGroup.LayoutParams lp10 = vaccine_detail_refund_instruction.getLayoutParams();
                // Scales the height to keep the bitmap's aspect ratio at the screen width minus
                // 34dp. For example, a 1080px screen with 34dp = 102px and a 1200x600 bitmap gives
                // 978 * 600 / 1200 = 489.
                lp10.height = (int) (((double) DimensionManager.getScreenWidth( this ) - (double) appController.returnPixelFromDPI( 34 )) * height / width);

                vaccine_detail_refund_instruction.setLayoutParams( lp10 );
                vaccine_detail_refund_instruction.setScaleType( ImageView.ScaleType.FIT_XY );
                vaccine_detail_refund_instruction.setImageBitmap( bitmap );
            },() -> { vaccine_detail_refund_instruction.setVisibility(View.GONE); } );
        }
    }

    /**
     * Adds a slide transition after the default back handling; the load-failure paths also leave
     * through here, so they get the same animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
