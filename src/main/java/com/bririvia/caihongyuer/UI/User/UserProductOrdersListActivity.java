/*
 * Shows the user's product orders as a list filtered by status tabs, loading them from the server
 * and drawing each order with its items and per-item action buttons. onCreate wires the views and
 * tab clicks and reads an optional starting status from the launch extras. onResume then calls
 * refreshOrders with the current status, which highlights the matching tab, shows the spinner and
 * posts the request whose reply goes to setData. setData creates the inner adapter on the first
 * reply and replaces its list afterwards, and onBindViewHolder builds one child view per order
 * item. The shared status field is the filter reused by every reload: on return from another
 * screen, after payment and after a receipt is confirmed.
 */
package com.bririvia.caihongyuer.UI.User;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.UI.VaccineOrder.VaccineOrderListActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.PayBottomSheet;
import com.pnikosis.materialishprogress.ProgressWheel;

import io.reactivex.functions.Action;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Order list screen; the inner adapter and its view holder reach this activity's appController,
 * inflater, status and refreshOrders directly.
 */
public class UserProductOrdersListActivity extends AppCompatActivity {
    private AppController appController;
    private ProgressWheel spinner;
    private LinearLayout all_orders_tab;
    private LinearLayout pending_payment_orders_tab;
    private LinearLayout paid_orders_tab;
    private LinearLayout completed_orders_tab;
    private LinearLayout shipped_orders_tab;
    private RecyclerView recyclerView;
    private View no_results_ui;
    private OrdersRecyclerAdapter ordersRecyclerAdapter;
    /**
     * Kept only so onBackPressed can collapse an open payment sheet instead of leaving the screen;
     * it stays null until the first pay click.
     */
    private BottomSheetBehavior pay_bottom_sheet;

    /**
     * Order status codes sent to the server as the filter and compared with each item's
     * orderStatus; the binder also labels 3 and -1, which have no tab.
     */
    static int NOT_PAID = 0;
    static int PAID = 1;
    static int FINISH = 2;
    static int SHIPPING = 4;

    /**
     * Current filter; null means all orders, in which case no status key is sent with the request.
     */
    private Integer status = null;

    /**
     * Exactly one tab is highlighted, the one whose code equals status. The null checks come first
     * because comparing a null Integer with == to an int would unbox it and throw; for example,
     * status 1 selects only the paid tab.
     */
    private void refreshUisForStatus() {
        selectTabView(all_orders_tab, status == null);
        selectTabView(pending_payment_orders_tab, status != null && status == NOT_PAID);
        selectTabView(paid_orders_tab, status != null && status == PAID);
        selectTabView(completed_orders_tab, status != null && status == FINISH);
        selectTabView(shipped_orders_tab, status != null && status == SHIPPING);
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
     * With a null status no bundle is passed, so onCreate finds no extras and the screen starts on
     * all orders; otherwise the code goes under the "status" key.
     */
    public static void open(Activity activity, AppController appController, Integer status) {
        if (status == null) {
            appController.openActivity(activity,
                    UserProductOrdersListActivity.class);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("status", status);
            appController.openActivity(activity,
                    UserProductOrdersListActivity.class,
                    bundle);
        }
    }

    /**
     * Any OK result, such as one from the details screen opened with request code 10, switches the
     * filter to paid. onActivityResult runs before onResume, so the reload in onResume already
     * uses the new status. The request code is not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            status = PAID;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_product_orders_list);
        // Any failure while wiring views is only printed, so a missing view can leave later fields
        // null.
        try {
            AppController.setLightStatusBar_White(this, R.id.rootLayout);

            appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(view -> {
                onBackPressed();
            });
            spinner = findViewById(R.id.spinner);
            // Must be set before the first bind, because the adapter inflates each order item's
            // child view with this inflater.
            inflater = LayoutInflater.from(this);

            LinearLayout orders_tab_layout = findViewById(R.id.orders_tab_layout);
            all_orders_tab = orders_tab_layout.findViewById(R.id.all_orders_tab);
            pending_payment_orders_tab = orders_tab_layout.findViewById(R.id.pending_payment_orders_tab);
            paid_orders_tab = orders_tab_layout.findViewById(R.id.paid_orders_tab);
            completed_orders_tab = orders_tab_layout.findViewById(R.id.completed_orders_tab);
            shipped_orders_tab = orders_tab_layout.findViewById(R.id.shipped_orders_tab);
            recyclerView = findViewById(R.id.recycler_view);
            no_results_ui = findViewById(R.id.no_results_found_ui);
            ((TextView) no_results_ui.findViewById(R.id.no_result_text)).setText("还没有订单哦");

            // A vertical list: one row per order, with the order's items stacked inside the row.
            recyclerView.setLayoutManager(new LinearLayoutManager(this));


            // Extras are present only when open passed a status, so a missing key falls back to
            // PAID rather than to all orders.
            if (getIntent().getExtras() != null) {
                status = getIntent().getExtras().getInt("status", PAID);
            }

            // Each tab reloads with its own code; the all tab passes null so the request carries
            // no status filter.
            all_orders_tab.setOnClickListener(view -> refreshOrders(null));
            pending_payment_orders_tab.setOnClickListener(view -> refreshOrders(NOT_PAID));
            paid_orders_tab.setOnClickListener(view -> refreshOrders(PAID));
            completed_orders_tab.setOnClickListener(view -> refreshOrders(FINISH));
            shipped_orders_tab.setOnClickListener(view -> refreshOrders(SHIPPING));

            // The banner leads to the vaccine order list and is shown only when that list is found
            // to be non-empty.
            View openNewOrderListBanner = findViewById(R.id.openNewOrderListBanner);
            openNewOrderListBanner.setOnClickListener(view -> {
                appController.openActivity(this, VaccineOrderListActivity.class);
            });

            checkNewOrderAmount(openNewOrderListBanner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests up to 1000 vaccine orders for AppController.mobile on page 1, then hides the banner
     * when the returned dataList is empty and shows it otherwise. A reply marked unsuccessful
     * shows its msg in a toast, and a request error goes to the shared error handler with a busy
     * message.
     */
    private void checkNewOrderAmount(View openNewOrderListBanner) {
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("mobile", AppController.mobile)
                    .put("pageNum", 1)
                    .put("pageSize", 1000);

            appController.getTokenUserAction("https://test-api.shop.example/app/vaccine/vaccine/order/frontVaccineOrderListV3",
                    jsonObject,
                    c -> {
                        if (c.succes) {
                            JSONArray dataList = c.data.getJSONObject("data").getJSONArray("dataList");
                            openNewOrderListBanner.setVisibility(dataList.length() == 0 ? View.GONE : View.VISIBLE);
                        } else {
                            Toast.makeText(this, c.data.optString("msg"), Toast.LENGTH_LONG).show();
                        }
                    },
                    e -> {
                        appController.onUniversalError(e, "目前订单查询人数较多，请稍后再试");
                        e.printStackTrace();
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on first display and again after returning from any screen opened here, so the list
     * always reloads with the current status.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshOrders(status);
    }

    /**
     * Stores the filter first so the tab highlight, later reloads in onResume and the reload after
     * receipt confirmation all use it. Page 1 with size 1000 fetches everything in one request. On
     * a request error, if no adapter exists yet the first load failed and the screen is left;
     * otherwise the previous list stays and only the spinner stops.
     */
    private void refreshOrders(Integer status) {
        try {
            this.status = status;
            refreshUisForStatus();
            startLoading();
            JSONObject jsonObject = new JSONObject()
                    .put("pageNum", 1)
                    .put("pageSize", 1000);
            if (this.status != null) {
                jsonObject.put("status", this.status.intValue());
            }
            appController.getTokenUserAction("https://test-api.shop.example/serve/order/ec/myOrdersV2",
                    jsonObject,
                    c -> setData(c.data),
                    e -> {
                        appController.onUniversalError(e, "目前订单查询人数较多，请稍后再试");
                        e.printStackTrace();
                        if (recyclerView.getAdapter() == null) {
                            onBackPressed();
                        } else {
                            stopLoading();
                        }
                    }
            );
        } catch (Exception e) {
            // A failure building the request, such as a JSON error, still stops the spinner
            // started above.
            e.printStackTrace();
            stopLoading();
        }
    }

    /**
     * TextView children take blue or gray text, and every other child, such as an indicator bar,
     * takes a blue or accent background; a tab with no children is left unchanged.
     */
    private void selectTabView(LinearLayout tab, boolean select) {
        for (int i = 0; i < tab.getChildCount(); i++) {
            View child = tab.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor((select ? AppController.colorBlue : AppController.colorGray));
            } else {
                child.setBackgroundColor((select ? AppController.colorBlue : AppController.colorAccent));
            }
        }
    }

    /**
     * Receives the reply body from refreshOrders. A null body leaves the screen only if nothing
     * has been shown yet, and in either case returns before the spinner is stopped.
     */
    private void setData(JSONObject jsonObject) throws Exception {
        System.out.println(jsonObject);
        if (jsonObject == null) {
            if (recyclerView.getAdapter() == null) {
                onBackPressed();
            }
            return;
        }
        stopLoading();
        // Expects the orders at data.dataList; a missing key throws here, before the adapter or
        // the empty-state view is touched.
        JSONArray data = jsonObject.getJSONObject("data").getJSONArray("dataList");
        // The adapter is created once and then refilled, so tab switches keep the same adapter
        // instance on the RecyclerView.
        if (ordersRecyclerAdapter == null) {
            ordersRecyclerAdapter = new OrdersRecyclerAdapter(data);
            recyclerView.setAdapter(ordersRecyclerAdapter);
        } else {
            ordersRecyclerAdapter.setOrders(data);
        }


        // The empty-state view is toggled on every reply, so switching from a tab with orders to
        // an empty one shows it again.
        if (data.length() > 0) {
            no_results_ui.setVisibility(View.GONE);
        } else {
            no_results_ui.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds each order as a JSONObject copied out of the reply array; every row is rebuilt from
     * these objects at bind time.
     */
    private class OrdersRecyclerAdapter extends RecyclerView.Adapter<OrdersRecyclerAdapter.Order> {
        private List<JSONObject> orders = new ArrayList<>();

        /**
         * Clears first so a new reply replaces the old orders instead of being appended; a copy
         * failure is only printed before the list is redrawn.
         */
        public void setOrders(JSONArray orders) {
            this.orders.clear();
            try {
                AppController.copyJsonArrayToArrayList(orders, this.orders);
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyDataSetChanged();
        }

        public OrdersRecyclerAdapter(JSONArray orders) {
            try {
                AppController.copyJsonArrayToArrayList(orders, this.orders);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Order onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_recycler_item, parent, false);
            return new Order(view);
        }

        @Override
        public void onBindViewHolder(Order holder, int position) {
            try {
                final JSONObject order = orders.get(position);
                holder.product_total_price.setText("总计:  ¥" + appController.correctPrice(order.opt("payAmount")));
                holder.product_order_no.setText("订单号：" + order.optString("orderNo"));
                holder.order_product_list.removeAllViews();

                int status = order.getInt("status");
                if (order.has("transAmount") && order.optDouble("transAmount", 0) > 0) {
                    holder.product_shipment_fees.setVisibility(View.VISIBLE);
                    holder.product_shipment_fees.setText("运费" + "¥" + appController.correctPrice(order.opt("transAmount")));
                } else {
                    holder.product_shipment_fees.setVisibility(View.INVISIBLE);
                }

                // The pay button appears only for status 0; the branches below set the status
                // label for codes 0, 1, 2, 3, 4 and -1.
                holder.order_item_pay_order.setVisibility(status == 0 ? View.VISIBLE : View.GONE);
                if (status == 0) {
                    holder.order_item_pay_order.setVisibility(View.VISIBLE);
                    holder.product_order_status.setText("待付款");
                } else if (status == 1) {
                    holder.product_order_status.setText("已付款");
                } else if (status == 2) {
                    holder.product_order_status.setText("已完成");
                } else if (status == 3) {
                    holder.product_order_status.setText("已退款");
                } else if (status == 4) {
                    holder.product_order_status.setText("待收货");
                } else if (status == -1) {
                    holder.product_order_status.setText("已过期");
                    holder.order_item_pay_order.setVisibility(View.GONE);
                }

                // One child view is inflated and added per entry in orderItems, each with its own
                // click handlers bound to that item.
                JSONArray orderItems = order.getJSONArray("orderItems");
                for (int i = 0; i < orderItems.length(); i++) {
                    JSONObject tmpItem = orderItems.getJSONObject(i);
                    // Captured as finals for the click lambdas below, which run after this loop
                    // has moved on.
                    final int orderType = tmpItem.getInt("orderType");
                    final int order_status = tmpItem.getInt("orderStatus");

                    final View child = inflater.inflate(R.layout.order_recycler_item_product_info, holder.order_product_list, false);
                    TextView product_skuNames = child.findViewById(R.id.product_skuNames);
                    View order_item_non_zero_status_layout = child.findViewById(R.id.order_item_non_zero_status_layout);
                    TextView order_item_refund_info = child.findViewById(R.id.order_item_refund_info);
                    TextView order_item_write_off_code = child.findViewById(R.id.order_item_write_off_code);
                    TextView order_item_service_progress = child.findViewById(R.id.order_item_service_progress);
                    ImageView product_face = child.findViewById(R.id.product_face);
                    TextView product_name = child.findViewById(R.id.product_name);
                    TextView product_num = child.findViewById(R.id.product_num);
                    TextView product_unit_price = child.findViewById(R.id.product_unit_price);
                    TextView order_item_open_progress = child.findViewById(R.id.order_item_open_progress);
                    TextView order_item_confirm_receipt = child.findViewById(R.id.order_item_confirm_receipt);
                    // Tapping an item opens its details with request code 10; a payment result
                    // from there returns through onActivityResult. The pay-success JSON is added
                    // only when the order has both orderNo and source.
                    child.setOnClickListener(v -> {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putInt("orderType", orderType);
                            bundle.putInt("orderItemId", tmpItem.getInt("id"));
                            bundle.putInt("order_status", order_status);

                            if (order.has("orderNo") && order.has("source")) {
                                bundle.putString("onPaySuccessJson", new JSONObject()
                                        .put("source", order.get("source"))
                                        .put("orderNo", order.get("orderNo")).toString());
                            }
                            appController.openActivityForResult(UserProductOrdersListActivity.this,
                                    OrderDetailsActivity.class,
                                    10, bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    // Passes the item's verificationItems array as a string; the button is shown
                    // only when that array is non-empty.
                    order_item_write_off_code.setOnClickListener(v -> {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("data", tmpItem.getJSONArray("verificationItems").toString());
                            appController.openActivity(UserProductOrdersListActivity.this,
                                    UserOrderWriteOffCodeActivity.class,
                                    bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    // Passes the item's serviceProgress array as a string; the button is shown
                    // only when that array is non-empty.
                    order_item_service_progress.setOnClickListener(v -> {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("data", tmpItem.getJSONArray("serviceProgress").toString());
                            appController.openActivity(UserProductOrdersListActivity.this,
                                    UserOrderServiceProgressActivity.class,
                                    bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    // Sends the whole item JSON, since the refund screen may need either
                    // refundDetails or refundItem depending on orderType.
                    order_item_refund_info.setOnClickListener(v -> {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("data", tmpItem.toString());
                            appController.openActivity(UserProductOrdersListActivity.this,
                                    UserOrderRefundListActivity.class,
                                    bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    // Opens a tracking web page for this item id, using the production page when
                    // PRODUCT_MODE is set and otherwise the test page with a debug flag, with the
                    // web view's top part hidden.
                    order_item_open_progress.setOnClickListener(v -> {
                        try {
                            String url = AppController.PRODUCT_MODE ?
                                    "https://app.shop.example/misc-web/express-detail.html?orderItemId=" + tmpItem.opt("id").toString()
                                    : "https://app.shop.example/misc-web/express-detail-test.html?orderItemId=" + tmpItem.opt("id").toString() + "&debug=true";
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            bundle.putBoolean("show_top_part", false);
                            appController.openActivity(UserProductOrdersListActivity.this,
                                    WebViewActivity.class,
                                    bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    // The confirmation request is sent only from the dialog's confirm action, and
                    // the cancel action does nothing. On success the button is hidden at once and
                    // the list reloads with the current status; a failed reply shows its msg in a
                    // toast.
                    order_item_confirm_receipt.setOnClickListener(v -> {
                        try {
                            Action doOnAction = () -> {
                                appController.postJsonTokenUserAction("https://test-api.shop.example/serve/order/ec/confirmReceipt", new JSONObject()
                                                .put("orderItemId", tmpItem.getInt("id"))
                                        , s -> {
                                            if (s.succes) {
                                                v.setVisibility(View.GONE);
                                                refreshOrders(UserProductOrdersListActivity.this.status);
                                            } else {
                                                System.out.println(s.data);
                                                Toast.makeText(UserProductOrdersListActivity.this, s.data.getString("msg"), Toast.LENGTH_LONG).show();
                                            }
                                        }, e -> {
                                            appController.onUniversalError(e, null);
                                        });
                            };
                            appController.showAlertDialog(UserProductOrdersListActivity.this,
                                    "确认收货",
                                    "确认宝贝已经收到啦！",
                                    "确认",
                                    doOnAction,
                                    () -> {
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    product_name.setText(tmpItem.optString("productName"));
                    // num is read with get and toString, so a number or a string value prints the
                    // same way after the x.
                    product_num.setText("x" + tmpItem.get("num").toString());
                    product_unit_price.setText("¥" + appController.correctPrice(tmpItem.getString("unitPrice")));

                    String skus = tmpItem.optString("skuNames", "");
                    product_skuNames.setText(skus);

                    // First pass at the status row: hidden for order status 0 or orderType 5. The
                    // check further down can still hide it; for example, orderType 3 with status 1
                    // is shown here and hidden there.
                    order_item_non_zero_status_layout.setVisibility(order_status == 0 || orderType == 5 ? View.GONE : View.VISIBLE);

                    // The instanceof check guards against a verificationItems value that is
                    // present but not an array, such as JSON null, before getJSONArray is called.
                    if (tmpItem.has("verificationItems") && tmpItem.get("verificationItems") instanceof JSONArray && tmpItem.getJSONArray("verificationItems").length() > 0) {
                        order_item_write_off_code.setVisibility(View.VISIBLE);
                    } else {
                        order_item_write_off_code.setVisibility(View.GONE);
                    }

                    // Where refund data lives depends on type: types 3 and 7 keep a refundDetails
                    // array, while other types keep a refundItem object, and either must be
                    // non-empty to show the button.
                    if (orderType == 3 || orderType == 7) {
                        if (tmpItem.has("refundDetails") && tmpItem.get("refundDetails") instanceof JSONArray && tmpItem.getJSONArray("refundDetails").length() > 0) {
                            order_item_refund_info.setVisibility(View.VISIBLE);
                        } else {
                            order_item_refund_info.setVisibility(View.GONE);
                        }
                    } else {
                        if (tmpItem.opt("refundItem") instanceof JSONObject && tmpItem.optJSONObject("refundItem").length() > 0) {
                            order_item_refund_info.setVisibility(View.VISIBLE);
                        } else {
                            order_item_refund_info.setVisibility(View.GONE);
                        }
                    }

                    if (tmpItem.has("serviceProgress") && tmpItem.get("serviceProgress") instanceof JSONArray && tmpItem.getJSONArray("serviceProgress").length() > 0) {
                        order_item_service_progress.setVisibility(View.VISIBLE);
                    } else {
                        order_item_service_progress.setVisibility(View.GONE);
                    }


                    // Only types 1 and 2 get shipping actions: confirm receipt when the item
                    // status is 4, and tracking when it is 4 or 2. For example, type 1 with status
                    // 2 shows tracking but not confirm.
                    if (orderType == 1 || orderType == 2) {
                        if (order_status == UserProductOrdersListActivity.SHIPPING) {
                            order_item_confirm_receipt.setVisibility(View.VISIBLE);
                        } else {
                            order_item_confirm_receipt.setVisibility(View.GONE);
                        }

                        if (order_status == UserProductOrdersListActivity.SHIPPING || order_status == UserProductOrdersListActivity.FINISH) {
                            order_item_open_progress.setVisibility(View.VISIBLE);
                        } else {
                            order_item_open_progress.setVisibility(View.GONE);
                        }
                    } else {
                        order_item_open_progress.setVisibility(View.GONE);
                        order_item_confirm_receipt.setVisibility(View.GONE);
                    }
                    // Overrides the earlier visibility: expired items and types 3 and 7 never show
                    // the status row.
                    if (order_status == -1 || orderType == 3 || orderType == 7) {
                        order_item_non_zero_status_layout.setVisibility(View.GONE);
                    }
                    appController.imageLoader.downloadCustomURL(tmpItem.getString("productImg"), product_face);
                    // Added last, so a JSON error above skips this item's child entirely.
                    holder.order_product_list.addView(child);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }

        /**
         * Holds the order-level views of one row. The pay listener is set once here and looks up
         * the order by getAdapterPosition at click time, so it follows whatever order the recycled
         * row currently shows.
         */
        public class Order extends RecyclerView.ViewHolder {
            private TextView product_order_no;
            private TextView product_total_price;
            private TextView product_order_status;
            private LinearLayout order_product_list;
            private TextView product_shipment_fees;
            private TextView order_item_pay_order;

            public Order(View itemView) {
                super(itemView);
                product_order_no = itemView.findViewById(R.id.product_order_no);
                product_total_price = itemView.findViewById(R.id.product_total_price);
                product_order_status = itemView.findViewById(R.id.product_order_status);
                order_product_list = itemView.findViewById(R.id.order_product_list);
                product_shipment_fees = itemView.findViewById(R.id.product_shipment_fees);
                order_item_pay_order = itemView.findViewById(R.id.order_item_pay_order);

                order_item_pay_order.setOnClickListener(v -> {
                    try {
                        JSONObject tmpOrder = orders.get(getAdapterPosition());
                        // Pays only orders still at status 0, even if the button somehow shows for
                        // another status.
                        if (tmpOrder.getInt("status") == 0) {
                            // For types 3 and 7 whose first item has a quantity above 1, the order
                            // is stored on appController.paidVaccineOrder before the pay sheet
                            // opens.
                            if ((tmpOrder.getInt("orderType") == 3 || tmpOrder.getInt("orderType") == 7) && tmpOrder.getJSONArray("orderItems").getJSONObject(0).getInt("num") > 1) {
                                appController.paidVaccineOrder = tmpOrder;
                            }
                            // The sheet is stored so back can collapse it. Its callback switches
                            // to the paid tab and reloads, then returns true.
                            pay_bottom_sheet = PayBottomSheet.show(UserProductOrdersListActivity.this,
                                    tmpOrder.getString("orderNo"),
                                    which -> {
                                        try {
                                            refreshOrders(PAID);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return true;
                                    },
                                    null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * Created in onCreate and used by onBindViewHolder to inflate the per-item child views.
     */
    private LayoutInflater inflater;

    /**
     * When the pay sheet is expanded, back only collapses it. The error paths that call this to
     * leave the screen get the same check; otherwise the screen closes with the slide-out
     * animation.
     */
    @Override
    public void onBackPressed() {
        if (pay_bottom_sheet != null && pay_bottom_sheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            pay_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }
}
