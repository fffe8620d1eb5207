/*
 * Shows the user's vaccine orders as a list filtered by four tabs: all, status 1, status 2 and
 * status 4. A tab tap or onResume calls refreshOrders, which stores the filter in the shared
 * status field, recolors the tabs, shows the spinner and posts one page request through
 * AppController. On success setData unwraps data.dataList and either creates OrdersRecyclerAdapter
 * or replaces its list, then toggles the empty-state view. The adapter binds each order JSON
 * object to a card and picks its action buttons from the order's status. It also builds one row
 * per order item and collects items with arrangeStatus 6 into a per-holder list that the booking
 * button reads.
 */
package com.bririvia.caihongyuer.UI.VaccineOrder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.UI.UGCProductReview.CreateUGCProductReviewActivity;
import com.bririvia.caihongyuer.UI.UGCProductReview.UGCReviewDetailsActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.ImageSlideShowActivity;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VaccineOrderListActivity extends AppCompatActivity {
    private AppController appController;
    private LayoutInflater inflater;
    /**
     * Current filter shared by onCreate, onActivityResult, onResume and refreshOrders; null means
     * the "all orders" tab and sends no status to the server.
     */
    private Integer status = null;
    private LinearLayout all_orders_tab;
    private LinearLayout status_one_tab;
    private LinearLayout status_two_tab;
    private LinearLayout status_four_tab;
    private RecyclerView recyclerView;
    /**
     * Compared against the Integer status field by unboxing, so every comparison must first check
     * status for null.
     */
    static int STATUS_ONE = 1;
    static int STATUS_TWO = 2;
    static int STATUS_FOUR = 4;
    private View no_results_ui;
    private OrdersRecyclerAdapter ordersRecyclerAdapter;
    private ProgressWheel spinner;

    /**
     * With a null status no extras are sent, so onCreate leaves the filter null and the all tab
     * loads; otherwise the value travels under the "status" key that onCreate reads.
     */
    public static void open(Activity activity, AppController appController, Integer status) {
        if (status == null) appController.openActivity(activity, VaccineOrderListActivity.class);
        else {
            Bundle bundle = new Bundle();
            bundle.putInt("status", status);
            appController.openActivity(activity, VaccineOrderListActivity.class, bundle);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any RESULT_OK, whatever the requestCode, switches the filter to STATUS_TWO. Android
        // calls onActivityResult before onResume, so the following refreshOrders(status) loads the
        // status 2 tab.
        if (resultCode == RESULT_OK) {
            status = STATUS_TWO;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccine_order_list);
        // All view setup is inside one try, so an exception here is printed instead of ending the
        // activity.
        try {
            AppController.setLightStatusBar_White(this, R.id.rootLayout);
            appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            spinner = (ProgressWheel) findViewById(R.id.spinner);
            this.inflater = LayoutInflater.from(this);
            findViewById(R.id.contact_customer_care).setOnClickListener(v -> appController.tryMessagingCompany(VaccineOrderListActivity.this, v));

            LinearLayout ordersTabLayout = (LinearLayout) findViewById(R.id.orders_tab_layout);
            all_orders_tab = (LinearLayout) ordersTabLayout.findViewById(R.id.all_orders_tab);
            status_one_tab = (LinearLayout) ordersTabLayout.findViewById(R.id.status_one_orders_tab);
            status_two_tab = (LinearLayout) ordersTabLayout.findViewById(R.id.status_two_tab);
            status_four_tab = (LinearLayout) ordersTabLayout.findViewById(R.id.status_four_tab);
            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            no_results_ui = findViewById(R.id.no_results_found_ui);
            ((TextView) no_results_ui.findViewById(R.id.no_result_text)).setText("未查询到预约信息");
            ((TextView) no_results_ui.findViewById(R.id.no_result_text_sub_title)).setText("快去挑选想要预约的产品吧");
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // The default STATUS_TWO applies only when extras exist but lack "status". For
            // example, extras without the key give 2, while no extras at all leave status null.
            if (getIntent().getExtras() != null) {
                status = getIntent().getExtras().getInt("status", STATUS_TWO);
            }
            // Each tab passes its filter to refreshOrders, which stores it so the next onResume
            // reloads the same tab.
            all_orders_tab.setOnClickListener(v -> refreshOrders(null));
            status_one_tab.setOnClickListener(v -> refreshOrders(STATUS_ONE));
            status_two_tab.setOnClickListener(v -> refreshOrders(STATUS_TWO));
            status_four_tab.setOnClickListener(v -> refreshOrders(STATUS_FOUR));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on every return from the screens opened below, so the list
        // reflects changes made there.
        refreshOrders(status);
    }

    /**
     * Order matters: the field is set first, the tabs are recolored from it, the spinner starts,
     * and then the request is sent. The spinner is stopped by setData on success or by the failure
     * callback.
     */
    private void refreshOrders(Integer status) {
        try {
            // Assigned before refreshUisForStatus because that method reads the field, not the
            // parameter.
            this.status = status;
            refreshUisForStatus();
            startLoading();
            // Always asks for page 1 with size 1000, so the whole list comes from a single request
            // and there is no paging.
            JSONObject jsonObject = new JSONObject()
                    .put("mobile", AppController.mobile)
                    .put("pageNum", 1)
                    .put("pageSize", 1000);
            // The all tab sends no status key. Status 4 also sends hasComment false, so that tab
            // asks only for orders without a comment.
            if (this.status != null) {
                jsonObject.put("status", this.status.intValue());
                if (this.status.intValue() == 4) jsonObject.put("hasComment", false);
            }
            // Success hands the response to setData. Failure shows an error with the fallback
            // message. If no adapter exists yet, meaning nothing has ever been shown, it leaves
            // the screen; otherwise it only hides the spinner and keeps the old list.
            appController.getTokenUserAction("https://test-api.example/app/vaccine/vaccine/order/frontVaccineOrderListV3", jsonObject,
                    success -> setData(success.data)
                    , failure -> {
                        appController.onUniversalError(failure, "目前订单查询人数较多，请稍后再试");
                        failure.printStackTrace();
                        if (recyclerView.getAdapter() == null) {
                            onBackPressed();
                        }else  stopLoading();
                    });
        } catch (Exception e) {
            // Reached when building the JSON body throws; the spinner is hidden so the screen does
            // not keep spinning.
            e.printStackTrace();
            stopLoading();
        }
    }

    private void startLoading() {
        spinner.setVisibility(View.VISIBLE);
        spinner.spin();
    }
    private void stopLoading() {
        spinner.setVisibility(View.GONE);
        spinner.stopSpinning();
    }

    /**
     * Exactly one tab is highlighted. The null checks stop unboxing a null Integer in the ==
     * comparisons, which would throw a NullPointerException.
     */
    private void refreshUisForStatus() {
        selectTabView(all_orders_tab, status == null);
        selectTabView(status_one_tab, status != null && status == STATUS_ONE);
        selectTabView(status_two_tab, status != null && status == STATUS_TWO);
        selectTabView(status_four_tab, status != null && status == STATUS_FOUR);
    }

    /**
     * Text children of a tab switch between blue and gray text. Every other child, such as an
     * indicator bar, switches between blue and the accent color as its background.
     */
    private void selectTabView(LinearLayout linearLayout, boolean isSelected) {
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View o = linearLayout.getChildAt(i);
            if (o instanceof TextView)
                ((TextView) o).setTextColor((isSelected) ? (AppController.colorBlue) : AppController.colorGray);
            else o.setBackgroundColor((isSelected) ? (AppController.colorBlue) : AppController.colorAccent);
        }
    }


    /**
     * A null response closes the screen only if nothing was shown before; otherwise it returns and
     * the current list stays on screen.
     */
    private void setData(JSONObject jsonObject) throws Exception {
        System.out.println(jsonObject);
        if (jsonObject == null) {
            if (recyclerView.getAdapter() == null) onBackPressed();
            return;
        }
        stopLoading();
        // Expects the shape {"data": {"dataList": [...]}}. A missing key makes getJSONObject or
        // getJSONArray throw to the caller.
        jsonObject = jsonObject.getJSONObject("data");
        JSONArray dataArray = jsonObject.getJSONArray("dataList");
        // The adapter is created once; later calls, such as switching tabs, replace its contents
        // through setOrders.
        if (this.ordersRecyclerAdapter == null) {
            ordersRecyclerAdapter = new OrdersRecyclerAdapter(dataArray);
            recyclerView.setAdapter(ordersRecyclerAdapter);
        } else ordersRecyclerAdapter.setOrders(dataArray);
        // The empty-state view is shown only when dataList has no entries; that view's texts were
        // set in onCreate.
        if (dataArray.length() > 0) {
            no_results_ui.setVisibility(View.GONE);
        } else no_results_ui.setVisibility(View.VISIBLE);
    }

    /**
     * Backed by a list of order JSON objects whose indices match adapter positions; each click
     * handler reads from this list.
     */
    private class OrdersRecyclerAdapter extends RecyclerView.Adapter<OrdersRecyclerAdapter.Order> {
        private List<JSONObject> orders = new ArrayList<>();
        /**
         * 80dp converted to pixels once per adapter and used as the requested size for every
         * product image.
         */
        private int productImageDimen = appController.returnPixelFromDPI(80);

        /**
         * Clears and refills the list in place, then notifies. If copying throws partway, the
         * entries copied so far stay and are still displayed.
         */
        public void setOrders(JSONArray newItems) {
            orders.clear();
            try {
                AppController.copyJsonArrayToArrayList(newItems, orders);
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyDataSetChanged();
        }

        /**
         * Listeners are attached once per holder in this constructor. Each reads the order at
         * getAdapterPosition() at click time, because a recycled holder is rebound to other
         * positions.
         */
        public class Order extends RecyclerView.ViewHolder {
            private ImageView vaccine_order_product_face;
            private TextView orderSourceName;
            private TextView orderStatus;
            private TextView productName;
            private TextView productQuantityAndNum;
            private TextView productSkuNames;
            private TextView orderPriceAmount;
            private LinearLayout vaccineOrderItems;
            private View view_vaccine_order_progress;
            private View register_vaccine_order;
            private View review_vaccine_order;
            private View view_vaccine_order_review;
            private View book_vaccine_order;
            private View view_vaccine_order_healthReportImages;
            /**
             * Items of the bound order whose arrangeStatus is 6. onBindViewHolder rebuilds it on
             * every bind, and the booking button decides from its size.
             */
            private List<JSONObject> bookAppointmentArrangeStatus_SixArray = new ArrayList<>();
            public Order(View itemView) {
                super(itemView);
                vaccine_order_product_face = (ImageView) itemView.findViewById(R.id.vaccine_order_product_face);
                orderSourceName = (TextView) itemView.findViewById(R.id.vaccine_order_sourceName);
                orderStatus = (TextView) itemView.findViewById(R.id.vaccine_order_statusName);
                productName = (TextView) itemView.findViewById(R.id.vaccine_order_productName);
                productQuantityAndNum = (TextView) itemView.findViewById(R.id.vaccine_order_num_and_quantity);
                productSkuNames = (TextView) itemView.findViewById(R.id.vaccine_order_skuNames);
                vaccineOrderItems = (LinearLayout) itemView.findViewById(R.id.vaccine_order_vaccineOrderItems);
                orderPriceAmount = (TextView) itemView.findViewById(R.id.vaccine_order_amount);
                register_vaccine_order = itemView.findViewById(R.id.register_vaccine_order);
                view_vaccine_order_progress = itemView.findViewById(R.id.view_vaccine_order_progress);
                review_vaccine_order = itemView.findViewById(R.id.review_vaccine_order);
                view_vaccine_order_review = itemView.findViewById(R.id.view_vaccine_order_review);
                book_vaccine_order = itemView.findViewById(R.id.book_vaccine_order);
                view_vaccine_order_healthReportImages = itemView.findViewById(R.id.view_vaccine_order_healthReportImages);

                // Turns the order's array of image URL strings into objects with a "url" field for
                // the slideshow, starting at index 0. For example, ["a","b"] becomes
                // [{"url":"a"},{"url":"b"}]. A missing array throws and is printed.
                view_vaccine_order_healthReportImages.setOnClickListener(v1 -> {
                    try {
                        JSONArray photosArray = orders.get(getAdapterPosition()).getJSONArray("healthReportImages");
                        JSONArray photosOPArray = new JSONArray();
                        for (int i = 0; i < photosArray.length(); i++) {
                            photosOPArray.put(new JSONObject().put("url", photosArray.getString(i)));
                        }
                        Bundle in = new Bundle();
                        in.putString("title", "");
                        in.putInt("index", 0);
                        in.putBoolean("no_transition", true);
                        in.putBoolean("saveInFolder", false);
                        in.putBoolean("user", false);
                        in.putString("json", photosOPArray.toString());
                        in.putBoolean("has_url", true);
                        Intent i2 = new Intent(VaccineOrderListActivity.this, ImageSlideShowActivity.class);
                        i2.putExtras(in);
                        VaccineOrderListActivity.this.startActivity(i2);
                        VaccineOrderListActivity.this.overridePendingTransition(R.anim.enter, R.anim.exit);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // Passes the whole order JSON as a string to the review creation screen.
                review_vaccine_order.setOnClickListener(v1 -> {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("data", orders.get(this.getAdapterPosition()).toString());
                        appController.openActivity(VaccineOrderListActivity.this, CreateUGCProductReviewActivity.class, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // getLong throws when the order has no commentId; the catch prints it and nothing
                // opens.
                view_vaccine_order_review.setOnClickListener(v1 -> {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("id", orders.get(this.getAdapterPosition()).getLong("commentId"));
                        appController.openActivity(VaccineOrderListActivity.this, UGCReviewDetailsActivity.class, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // healthExam picks one of two check-in web pages, and source and orderNo are
                // appended as query parameters. optString turns a missing value into an empty
                // string.
                register_vaccine_order.setOnClickListener(v1 -> {
                    try {
                        JSONObject obj = orders.get(this.getAdapterPosition());
                        String url = ((obj.optBoolean("healthExam", false)) ?
                                "https://test-web.example/vaccine-services-web/exam/check-in-step-01" :
                                "https://test-web.example/vaccine-services-web/check-in-step-01")
                                + "?source=" + obj.optString("source") + "&orderNo="
                                + obj.optString("orderNo");
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        appController.openActivity(VaccineOrderListActivity.this, WebViewActivity.class, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // Opens the progress screen by orderNo and then records an analytics event; a
                // missing orderNo throws before either happens.
                view_vaccine_order_progress.setOnClickListener(v1 -> {
                    try {
                        JSONObject obj = orders.get(this.getAdapterPosition());
                        Bundle bundle = new Bundle();
                        bundle.putString("orderNo", obj.getString("orderNo"));
                        appController.openActivity(VaccineOrderListActivity.this, VaccineOrderProgressActivity.class, bundle);
                        appController.onNewEvent("event48", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // Tapping anywhere else on the card opens the order details by the order's id.
                itemView.setOnClickListener(v -> {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("id", orders.get(this.getAdapterPosition()).getLong("id"));
                        appController.openActivity(VaccineOrderListActivity.this, VaccineOrderDetailsActivity.class, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // With exactly one bookable item the reservation web page opens directly for that
                // item's id. onBindViewHolder shows this button only when the list is non-empty,
                // so the else branch handles two or more items and opens a chooser with all of
                // them.
                book_vaccine_order.setOnClickListener(v1 -> {
                    try {
                        if (bookAppointmentArrangeStatus_SixArray.size() == 1) {
                            String url = "https://test-web.example/vaccine-services-web/reservation-step-01?id="
                                    + bookAppointmentArrangeStatus_SixArray.get(0).opt("id");
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            bundle.putBoolean("show_top_part", true);
                            appController.openActivity(VaccineOrderListActivity.this, WebViewActivity.class, bundle);
                        } else {
                            Bundle bundle = new Bundle();
                            JSONObject obj = orders.get(this.getAdapterPosition());
                            // Wraps the collected item objects in a JSONArray so they can be
                            // passed as one string.
                            JSONArray dataArray = new JSONArray(bookAppointmentArrangeStatus_SixArray);
                            bundle.putString("data", dataArray.toString());
                            // The product image is forwarded only when imageUrl is a non-empty
                            // string, the same test used when binding.
                            if (obj.opt("imageUrl") instanceof String && obj.optString("imageUrl").length() > 0)
                                bundle.putString("imageUrl", obj.optString("imageUrl"));
                            appController.openActivity(VaccineOrderListActivity.this, ChooseVaccineAppointmentActivity.class, bundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }

        /**
         * Copies the first response into the list; a copy error is printed and leaves whatever was
         * copied.
         */
        public OrdersRecyclerAdapter(JSONArray dataArray) {
            try {
                AppController.copyJsonArrayToArrayList(dataArray, orders);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Order onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent for layout params but not attached, because RecyclerView
            // attaches the view itself.
            View vaccineOrderInfoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.vaccine_order_recycler_item, parent, false);
            return new Order(vaccineOrderInfoView);
        }

        @Override
        public void onBindViewHolder(Order holder, int position) {
            try {
                // Every view is set on each bind, including GONE cases, because a recycled holder
                // still shows whatever the previous order set.
                JSONObject obj = orders.get(position);
                holder.orderSourceName.setText(obj.optString("sourceName"));
                holder.orderStatus.setText(obj.optString("statusName"));
                holder.productName.setText(obj.optString("productName"));
                // Quantity is appended as given, and the amount goes through correctPrice before
                // the currency prefix is added.
                holder.productQuantityAndNum.setText("数量：" + obj.opt("quantity"));
                holder.orderPriceAmount.setText("实付：¥" + appController.correctPrice(obj.opt("amount")));
                holder.productSkuNames.setText(obj.optString("skuNames"));
                // Only a non-empty string URL is loaded. Otherwise the default drawable is set,
                // which also replaces an image left by a recycled holder.
                if (obj.opt("imageUrl") instanceof String && obj.optString("imageUrl").length() > 0) {
                    appController.imageLoader.downloadCustomURL(obj.optString("imageUrl"), holder.vaccine_order_product_face, productImageDimen, productImageDimen);
                } else {
                    holder.vaccine_order_product_face.setImageResource(R.drawable.product_default);
                }
                // The health report button appears only when healthReportImages is a non-empty
                // array, which its click handler relies on.
                if (obj.has("healthReportImages") && (obj.opt("healthReportImages") instanceof JSONArray) && obj.optJSONArray("healthReportImages").length() > 0) {
                    holder.view_vaccine_order_healthReportImages.setVisibility(View.VISIBLE);
                } else holder.view_vaccine_order_healthReportImages.setVisibility(View.GONE);
                // Status 1 shows only the register button. Any other status shows the progress
                // button. Status 4 also shows either "view review" or "write review", depending on
                // hasComment. A missing status reads as 0 and falls into the non-1 branch.
                int status = obj.optInt("status");
                if (status == 1) {
                    holder.view_vaccine_order_progress.setVisibility(View.GONE);
                    holder.register_vaccine_order.setVisibility(View.VISIBLE);
                    holder.review_vaccine_order.setVisibility(View.GONE);
                    holder.view_vaccine_order_review.setVisibility(View.GONE);
                } else {
                    holder.view_vaccine_order_progress.setVisibility(View.VISIBLE);
                    holder.register_vaccine_order.setVisibility(View.GONE);
                    if (status == 4) {
                        if (obj.optBoolean("hasComment")) {
                            holder.view_vaccine_order_review.setVisibility(View.VISIBLE);
                            holder.review_vaccine_order.setVisibility(View.GONE);
                        } else {
                            holder.review_vaccine_order.setVisibility(View.VISIBLE);
                            holder.view_vaccine_order_review.setVisibility(View.GONE);
                        }
                    } else {
                        holder.review_vaccine_order.setVisibility(View.GONE);
                        holder.view_vaccine_order_review.setVisibility(View.GONE);
                    }
                }
                // Item rows are rebuilt from scratch on each bind, so old rows from a recycled
                // holder are removed first.
                holder.vaccineOrderItems.removeAllViews();
                // Status 1, a missing items array or an empty one hides both the item area and the
                // booking button.
                if (obj.optInt("status") == 1 || !(obj.opt("vaccineOrderItems") instanceof JSONArray)
                        || obj.optJSONArray("vaccineOrderItems").length() <= 0) {
                    holder.book_vaccine_order.setVisibility(View.GONE);
                    holder.vaccineOrderItems.setVisibility(View.GONE);
                } else {
                    holder.vaccineOrderItems.setVisibility(View.VISIBLE);
                    JSONArray vaccineOrderItems = obj.getJSONArray("vaccineOrderItems");
                    // Divider thickness is half a dp in integer pixels: if returnPixelFromDPI(1)
                    // returns 3, the line is 3 / 2 = 1 px; if it returns 1, the line is 0 px.
                    int oneSightMargin = appController.returnPixelFromDPI(1) / 2;
                    int tenSightMargin = appController.returnPixelFromDPI(10);
                    // Adds a thin divider line before each sub item
                    Runnable separator = () -> {
                        View view1 = new View(VaccineOrderListActivity.this);
                        view1.setBackgroundColor(AppController.colorLine);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, oneSightMargin);
                        params.topMargin = tenSightMargin;
                        params.bottomMargin = tenSightMargin;
                        holder.vaccineOrderItems.addView(view1, params);
                    };
                    // Cleared before the loop so the booking list holds only items of the order
                    // being bound.
                    holder.bookAppointmentArrangeStatus_SixArray.clear();
                    for (int i = 0; i < vaccineOrderItems.length(); i++) {
                        // The divider comes before every row, including the first, which separates
                        // the order header from its items.
                        separator.run();
                        View vaccine_order_sub_item = inflater.inflate(R.layout.vaccine_order_sub_item, holder.vaccineOrderItems, false);
                        JSONObject vaccineOrderItem = vaccineOrderItems.getJSONObject(i);
                        appController.setTextOnTextView(vaccine_order_sub_item, R.id.vaccine_order_item_name, vaccineOrderItem.optString("name"));
                        // The label defaults to the "booked" text, which remains for 4 and 5. 0,
                        // -1, 2/3 and 6 get their own labels, and any other value gets the
                        // "hospital not assigned" text. optInt returns 0 for a missing key, so
                        // such an item shows as queued.
                        int arrangeStatus = vaccineOrderItem.optInt("arrangeStatus");
                        String arrangeStatusString = "已预约";
                        if (arrangeStatus == 0) arrangeStatusString = "排队中";
                        else if (arrangeStatus == -1) arrangeStatusString = "已取消";
                        else if (arrangeStatus == 2 || arrangeStatus == 3) arrangeStatusString = "预约中";
                        else if (arrangeStatus == 6) {
                            // Only status 6 items are collected; they drive the booking button's
                            // visibility and its single-or-chooser choice.
                            arrangeStatusString = "待预约";
                            holder.bookAppointmentArrangeStatus_SixArray.add(vaccineOrderItem);
                        } else if (arrangeStatus != 4 && arrangeStatus != 5) arrangeStatusString = "待分配医院";
                        appController.setTextOnTextView(vaccine_order_sub_item, R.id.vaccine_order_item_arrangeStatus, arrangeStatusString);
                        TextView refundItemTV = (TextView) vaccine_order_sub_item.findViewById(R.id.vaccine_order_item_refund_order);
                        // Only refund states -1, 1 and 2 show a label, and tapping it opens refund
                        // details. Any other value, including a missing one that reads as 0, hides
                        // it.
                        int refundStatus = vaccineOrderItem.optInt("refundStatus");
                        if (refundStatus == -1 || refundStatus == 1 || refundStatus == 2) {
                            refundItemTV.setVisibility(View.VISIBLE);
                            if (refundStatus == -1) refundItemTV.setText("退款失败");
                            else if (refundStatus == 1) refundItemTV.setText("退款中");
                            else if (refundStatus == 2) refundItemTV.setText("退款成功");
                            // Captures the order bound in this pass. The row is recreated on the
                            // next bind, so a captured order never outlives its row.
                            refundItemTV.setOnClickListener(v -> {
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("orderNo", obj.getString("orderNo"));
                                    appController.openActivity(VaccineOrderListActivity.this, VaccineOrderRefundDetailsActivity.class, bundle);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        } else refundItemTV.setVisibility(View.GONE);
                        holder.vaccineOrderItems.addView(vaccine_order_sub_item);
                    }
                    // The booking button is visible exactly when at least one item had
                    // arrangeStatus 6.
                    if (holder.bookAppointmentArrangeStatus_SixArray.isEmpty()) holder.book_vaccine_order.setVisibility(View.GONE);
                    else holder.book_vaccine_order.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Count comes from the backing list, which setOrders and the constructor fill.
            return orders.size();
        }
    }

    /**
     * Also reached from the load-failure paths in refreshOrders and setData; every exit applies
     * the slide-out animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
