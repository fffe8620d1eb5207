/*
 * Shows the signed-in user's vaccine queue records as a list and reloads them from the API on
 * every resume and on each pull-to-refresh. refreshPage sends a fixed one-page request through
 * AppController, creates the adapter on the first good response, and after that replaces its items
 * and toggles the empty-state view. The inner adapter maps each record's numeric status to a
 * label, a set of allowed JSON fields and a stack of key/value rows. Unpaid rows run a one-second
 * countdown per holder that calls refreshPage once the expiry passes. Rows open a web details page
 * or a payment bottom sheet, and a successful payment reloads the list; onBackPressed collapses
 * that sheet before leaving.
 */
package com.bririvia.caihongyuer.UI.User;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.PayBottomSheet;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserVaccinePreordersActivity extends AppCompatActivity {

    /**
     * Taken from getApplication in onCreate and used for API calls, setting text, dp-to-pixel
     * conversion, navigation and event logging.
     */
    private AppController appController;

    /**
     * Assigned only when an unpaid row's pay button opens PayBottomSheet; onBackPressed reads it
     * to collapse an expanded sheet before leaving.
     */
    private BottomSheetBehavior pay_bottom_sheet;


    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private View no_results_found_ui;
    /**
     * Stays null until the first successful refresh creates it, so later refreshes can tell
     * whether to attach a new adapter or refill the existing one.
     */
    private VaccinePreordersRecyclerAdapter vaccinePreordersRecyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_vaccine_preorders);

        // A failure anywhere in setup prints the stack trace and leaves the screen through
        // onBackPressed.
        try {
            appController = (AppController) getApplication();

            findViewById(R.id.back).setOnClickListener((view) -> onBackPressed());

            no_results_found_ui = findViewById(R.id.no_results_found_ui);
            // Sets the empty-state text once; refreshPage decides whether this view is visible.
            appController.setTextOnTextView(no_results_found_ui, R.id.no_result_text, "抢个沙发，去首页尝试疫苗排队吧");

            swipeLayout = findViewById(R.id.swipeLayout);
            recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            // Pull-to-refresh uses the same loader as onResume, and both of its callbacks stop the
            // spinner.
            swipeLayout.setOnRefreshListener(() -> refreshPage());

            View openUrl =findViewById(R.id.open_preorder_url);

            // The open-preorder button appears only when the launching intent carries a "url"
            // extra; the lambda captures that URL and opens it in WebViewActivity with the top
            // part hidden.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("url")) {
                String url = getIntent().getExtras().getString("url");
                openUrl.setVisibility(View.VISIBLE);
                openUrl.setOnClickListener((view) -> {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("show_top_part", false);
                    bundle.putString("url", url);
                    appController.openActivity(this, WebViewActivity.class, bundle);
                });
            }else{
                openUrl.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the adapter lets RecyclerView recycle the bound rows, which runs
        // onViewRecycled and disposes their countdown timers.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is the only initial load, because onCreate fetches nothing, so the list is also
        // rebuilt when the user comes back from the web page or other screens.
        refreshPage();
    }

    private void refreshPage() {
        try {
            // Asks for page 1 with a page size of 500, so up to 500 records arrive in one response
            // and no further pages are requested; the response must contain data.dataList.
            appController.getTokenUserAction("https://test-api.clinic-app.example/app/vaccine/record/userList", new JSONObject().put("pageSize", 500).put("pageNum", 1), (apiResultStatus -> {
                swipeLayout.setRefreshing(false);
                // Both has checks guard the getJSONObject calls; a response without data.dataList
                // goes to the else branch, which hides the empty view and keeps the current list
                // unchanged.
                if (apiResultStatus.data.has("data") && apiResultStatus.data.getJSONObject("data").has("dataList")) {
                    JSONArray dataList = apiResultStatus.data.getJSONObject("data").getJSONArray("dataList");
                    // The first success builds and attaches the adapter; later calls refill the
                    // same adapter in place so the existing holders are reused.
                    if (vaccinePreordersRecyclerAdapter == null) {
                        vaccinePreordersRecyclerAdapter = new VaccinePreordersRecyclerAdapter(this, dataList);
                        recyclerView.setAdapter(vaccinePreordersRecyclerAdapter);
                    } else {
                        vaccinePreordersRecyclerAdapter.setPreorderItems(dataList);
                    }

                    // The empty-state view shows only when the server returns a zero-length
                    // dataList.
                    no_results_found_ui.setVisibility(dataList.length() == 0 ? View.VISIBLE : View.GONE);

                } else {
                    no_results_found_ui.setVisibility(View.GONE);
                    System.out.println(apiResultStatus.data);
                }
            }), (error -> {
                // On a failed request the empty view is hidden, a shared error message is shown
                // through onUniversalError, and the spinner stops.
                no_results_found_ui.setVisibility(View.GONE);
                error.printStackTrace();
                appController.onUniversalError(error, "排队服务获取失败，请退出后重新尝试");
                swipeLayout.setRefreshing(false);
            }));
        } catch (Exception e) {
            // Catches the JSONException that building the request body can throw.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // When the pay sheet is expanded, the first back press only collapses it; otherwise the
        // activity finishes with the slide animation.
        if (this.pay_bottom_sheet != null && this.pay_bottom_sheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            this.pay_bottom_sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }


    //setup preorder recycler view
    private class VaccinePreordersRecyclerAdapter extends RecyclerView.Adapter<VaccinePreordersRecyclerAdapter.Item> {

        /**
         * Created once and kept for the adapter's life; setPreorderItems clears and refills this
         * same list instead of replacing it.
         */
        private List<JSONObject> preorderItems = new ArrayList<>();
        /**
         * Used to open the web activity, to message the company and to host the pay sheet.
         */
        private Activity activity;

        public void setPreorderItems(JSONArray jsonArray){
            // Clears first and then copies; if the copy throws partway, the list keeps only the
            // elements copied so far, and notifyDataSetChanged still redraws.
            this.preorderItems.clear();
            try {
                AppController.copyJsonArrayToArrayList(jsonArray, preorderItems);
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyDataSetChanged();
        }

        public VaccinePreordersRecyclerAdapter(Activity activity, JSONArray vaccinePreorderList){
            this.activity = activity;
            try {
                AppController.copyJsonArrayToArrayList(vaccinePreorderList, preorderItems);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Item onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Item(LayoutInflater.from(parent.getContext()).inflate(R.layout.vaccine_preorders_recycler_item, parent, false));
        }

        @Override
        public void onViewRecycled(Item holder) {
            try {
                holder.onViewRecycled();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Codes compared against each record's "status" field; the refund code is negative one,
         * not a positive value.
         */
        private final int IN_QUEUE = 1;
        private final int UNPAID = 2;
        private final int PAID = 3;
        private final int EXPIRED = 4;
        private final int REFUND = -1;

        @Override
        public void onBindViewHolder(Item holder, int position) {
            try {
                JSONObject preorder = preorderItems.get(position);
                System.out.println(preorder);
                // A record without a numeric status throws here, the catch at the end swallows it,
                // and the recycled holder keeps whatever its previous binding drew.
                int status = preorder.getInt("status");
                String statusText = "";
                List<String> preorderOrder;
                // Each status chooses a label and a whitelist of JSON fields; an unknown status
                // gets an empty label and an empty list, so only the queue-name header is filled
                // and every action area is hidden.
                switch (status) {
                    case IN_QUEUE:
                        statusText = "排队中";
                        preorderOrder = Arrays.asList("name", "queueName", "submitTime", "lineIndex", "prepayAmount");
                        break;
                    case UNPAID:
                        statusText = "已排到待付款";
                        preorderOrder = Arrays.asList("name", "queueName", "productName", "lineIndex", "totalAmount", "prepayAmount", "postPayAmount");
                        break;
                    case PAID:
                        statusText = "购苗成功";
                        preorderOrder = Arrays.asList("name", "productName", "totalAmount", "preLineIndex");
                        break;
                    case EXPIRED:
                        statusText = "购苗失败";
                        preorderOrder = Arrays.asList("name", "queueName", "productName", "submitTime", "lineIndex");
                        break;
                    // Refund shares the expired label; the two differ only in which fields and
                    // rows follow.
                    case REFUND:
                        statusText = "购苗失败";
                        preorderOrder = Arrays.asList("name", "queueName", "submitTime", "preLineIndex", "prepayAmount", "refundStatus");
                        break;
                    default:
                        preorderOrder = new ArrayList<>();
                }

                holder.preorder_status.setText(statusText);

                // Holders are recycled, so the rows from the previous record must be removed or
                // they would pile up.
                holder.preorder_items.removeAllViews();

                // The header shows queueName whatever the status, and becomes an empty string when
                // the field is absent.
                holder.product_name.setText(preorder.optString("queueName", ""));

                // Rows are appended in the order of these calls, not in the whitelist's order. For
                // an unpaid record the result is: name, productName, rank, a divider, then total,
                // prepay and remaining amounts.
                addJsonPreorderItem(preorderOrder, preorder, holder.preorder_items, "接种人姓名：", "name");

                addJsonPreorderItem(preorderOrder, preorder, holder.preorder_items, "接种机构及疫苗：", "productName");

                addJsonPreorderItem(preorderOrder, preorder, holder.preorder_items, "排队时间：", "submitTime");

                //line index
                if (preorderOrder.contains("lineIndex")) {
                    // Queued records get their own label for the rank. Any other status that
                    // includes lineIndex uses the expired-rank label when expired and the
                    // current-position label otherwise; for example, lineIndex 12 renders as
                    // "第12名".
                    if (status == IN_QUEUE) {
                        addPreorderInfoItem(holder.preorder_items, "当前排名: ", "第" + preorder.opt("lineIndex") + "名", AppController.colorLightGray_grayer);
                    } else {
                        addPreorderInfoItem(holder.preorder_items, status == EXPIRED ? "失效时排名：" : "当前排队名次：", "第" + preorder.opt("lineIndex") + "名", AppController.colorLightGray_grayer);
                    }
                }

                // Only unpaid records get a 1dp divider, with 10dp margins above and below,
                // between the queue rows and the price rows.
                if (status == UNPAID) {
                    View horizontalLine = new View(activity);
                    horizontalLine.setBackgroundColor(AppController.colorLightGray);
                    LinearLayout.LayoutParams horizontalLineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, appController.returnPixelFromDPI(1));
                    horizontalLineParams.topMargin = appController.returnPixelFromDPI(10);
                    horizontalLineParams.bottomMargin = appController.returnPixelFromDPI(10);
                    holder.preorder_items.addView(horizontalLine, horizontalLineParams);
                }

                //order prices
                if (preorderOrder.contains("totalAmount")) {
                    addPreorderInfoItem(holder.preorder_items, "疫苗总价：", "¥" + preorder.opt("totalAmount"), AppController.colorLightGray_grayer);
                }

                // Kept as a lambda so the prepay row can be placed here for most statuses but
                // after the failure-reason row for refunds, where its label also changes to the
                // refund amount.
                Runnable addPrepayAmount = () -> {
                    addPreorderInfoItem(holder.preorder_items, status == REFUND ? "退款金额: " : "首付金额：", "¥" + preorder.opt("prepayAmount"), AppController.colorLightGray_grayer);
                };

                // Non-refund records show the prepay amount right after the total.
                if (status != REFUND && preorderOrder.contains("prepayAmount")) {
                    addPrepayAmount.run();
                }


                // Only the unpaid whitelist has postPayAmount, and it is the only value drawn in
                // red.
                if (preorderOrder.contains("postPayAmount")) {
                    addPreorderInfoItem(holder.preorder_items, "待付尾款金额：", "¥" + preorder.opt("postPayAmount"), AppController.colorRed);
                }

                // Paid and refund records carry preLineIndex; paid rows label it as the rank at
                // purchase and refund rows as the rank when it lapsed.
                if (preorderOrder.contains("preLineIndex")) {
                    addPreorderInfoItem(holder.preorder_items, status == PAID ? "购苗成功时所在列队名次：" : "失效时排名：", "第" + preorder.opt("preLineIndex") + "名", AppController.colorLightGray_grayer);
                }


                // Only unpaid rows show the countdown bar and start a timer; other statuses just
                // hide the bar.
                if (status == UNPAID) {
                    holder.unpaid_preorder_expire_countdown.setVisibility(View.VISIBLE);
                    holder.startExpireCountDown(holder.unpaid_preorder_expire_countdown_text, preorder);
                } else {
                    holder.unpaid_preorder_expire_countdown.setVisibility(View.GONE);
                }

                if (status == PAID) {
                    holder.contact_crm_layout.setVisibility(View.VISIBLE);
                } else {
                    holder.contact_crm_layout.setVisibility(View.GONE);
                }

                if (status == IN_QUEUE) {
                    holder.preorder_details_layout.setVisibility(View.VISIBLE);
                } else {
                    holder.preorder_details_layout.setVisibility(View.GONE);
                }

                if (status == EXPIRED) {
                    holder.preorder_refund_or_reorder_layout.setVisibility(View.VISIBLE);
                } else {
                    holder.preorder_refund_or_reorder_layout.setVisibility(View.GONE);
                }


                // Expired and refund rows add a failure-reason row, which for expired records is a
                // payment timeout.
                if (status == EXPIRED || status == REFUND) {
                    addPreorderInfoItem(holder.preorder_items, "失败原因：", status == EXPIRED ? "支付超时" : "已申请退款", AppController.colorLightGray_grayer);
                }


                // The refund amount comes after the failure reason, which is why the prepay row
                // was held back above.
                if (status == REFUND && preorderOrder.contains("prepayAmount")) {
                    addPrepayAmount.run();
                }


                // Only the refund whitelist contains refundStatus, so no other status draws this
                // row.
                addJsonPreorderItem(preorderOrder, preorder, holder.preorder_items, "退款状态：", "refundStatus");

                // Must run after the four visibility updates above: the divider under the rows
                // shows only when at least one action area below it is visible.
                if (holder.contact_crm_layout.getVisibility() == View.VISIBLE || holder.preorder_details_layout.getVisibility() == View.VISIBLE
                        || holder.preorder_refund_or_reorder_layout.getVisibility() == View.VISIBLE || holder.unpaid_preorder_expire_countdown.getVisibility() == View.VISIBLE) {
                    holder.bottomLine.setVisibility(View.VISIBLE);
                } else {
                    holder.bottomLine.setVisibility(View.GONE);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Adds a row only when the field is both present in the record and allowed for its status;
         * the value is shown through toString, so numbers appear as the JSON holds them.
         */
        private void addJsonPreorderItem(List<String> preorderOrder, JSONObject preorderJsonObject, LinearLayout target, String key, String jsonKey) {
            if (preorderJsonObject.has(jsonKey) && preorderOrder.contains(jsonKey)) {
                addPreorderInfoItem(target, key, preorderJsonObject.opt(jsonKey).toString(), AppController.colorLightGray_grayer);
            }
        }

        /**
         * Builds one row as a RelativeLayout with the label pinned to the start and the value to
         * the end, using 15dp side padding and 3dp/2dp top/bottom margins; the color argument
         * affects only the value, and the label always uses the light gray.
         */
        private void addPreorderInfoItem(LinearLayout target, String key, String value, int color) {
            try {
                RelativeLayout preorderInfoLayout = new RelativeLayout(UserVaccinePreordersActivity.this);
                LinearLayout.LayoutParams preorderInfoLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                preorderInfoLayoutParams.topMargin = appController.returnPixelFromDPI(3);
                preorderInfoLayoutParams.bottomMargin = appController.returnPixelFromDPI(2);
                preorderInfoLayout.setPadding(appController.returnPixelFromDPI(15), 0, appController.returnPixelFromDPI(15), 0);

                TextView preorderCrmContactText = new TextView(UserVaccinePreordersActivity.this);
                preorderCrmContactText.setText(key);
                // The gray constant is a boxed Integer, so it is unboxed before being passed as a
                // color.
                preorderCrmContactText.setTextColor(AppController.colorLightGray_grayer.intValue());
                preorderCrmContactText.setTextSize(13f);
                RelativeLayout.LayoutParams preorderCrmContactTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                preorderCrmContactTextParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                preorderCrmContactTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
                preorderInfoLayout.addView(preorderCrmContactText, preorderCrmContactTextParams);

                TextView contact = new TextView(UserVaccinePreordersActivity.this);
                contact.setText(value);
                contact.setTextColor(color);
                contact.setTextSize(13f);
                RelativeLayout.LayoutParams preorderContactTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                preorderContactTextParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                preorderContactTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
                preorderInfoLayout.addView(contact, preorderContactTextParams);
                target.addView(preorderInfoLayout, preorderInfoLayoutParams);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return preorderItems.size();
        }

        /**
         * Looks up its child views and wires their click handlers once at creation; each handler
         * reads the record at the holder's current adapter position when clicked, not at bind
         * time.
         */
        public class Item extends RecyclerView.ViewHolder {


            View bottomLine, preorder_refund_or_reorder_layout, unpaid_preorder_expire_countdown, preorder_details_layout, contact_crm_layout;
            TextView unpaid_preorder_expire_countdown_text, refund_preorder, reorder_preorder, preorder_status, product_name;
            LinearLayout preorder_items;

            /**
             * At most one live timer per holder; a new bind disposes the old one and recycling
             * disposes it as well.
             */
            private Disposable countdownDisposable;


            public Item(View itemView) {
                super(itemView);


                // Tapping anywhere on the row opens the details page with no action parameter.
                itemView.setOnClickListener((view) -> openPreorderDetails(null));

                bottomLine = itemView.findViewById(R.id.bottomLine);
                preorder_refund_or_reorder_layout = itemView.findViewById(R.id.preorder_refund_or_reorder_layout);
                refund_preorder = preorder_refund_or_reorder_layout.findViewById(R.id.refund_preorder);
                reorder_preorder = preorder_refund_or_reorder_layout.findViewById(R.id.reorder_preorder);
                unpaid_preorder_expire_countdown = itemView.findViewById(R.id.unpaid_preorder_expire_countdown);
                unpaid_preorder_expire_countdown_text = itemView.findViewById(R.id.unpaid_preorder_expire_countdown_text);
                preorder_details_layout = itemView.findViewById(R.id.preorder_details_layout);
                contact_crm_layout = itemView.findViewById(R.id.contact_crm_layout);
                // The contact area, shown only for paid rows, opens company messaging through
                // AppController.
                contact_crm_layout.setOnClickListener((view) -> appController.tryMessagingCompany(activity, view));

                unpaid_preorder_expire_countdown.findViewById(R.id.unpaid_preorder_pay).setOnClickListener((view) -> {
                    try {
                        // On payment success the list is reloaded so the row moves on from the
                        // unpaid status; the false return value is handed back to PayBottomSheet.
                        Predicate<String> onSuccess = (postPayOrderNo) -> {
                            try {
                                refreshPage();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        };

                        // Looks up the record when the button is clicked; if the holder has no
                        // current position, get throws and the catch drops the click.
                        JSONObject preorder = preorderItems.get(getAdapterPosition());
                        // Storing the returned sheet lets onBackPressed collapse it.
                        pay_bottom_sheet = PayBottomSheet.show(activity, preorder.optString("postPayOrderNo"), onSuccess, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                reorder_preorder.setOnClickListener((view) -> openPreorderDetails("reorder"));

                refund_preorder.setOnClickListener((view) -> openPreorderDetails("refund"));

                preorder_status = itemView.findViewById(R.id.preorder_status);
                product_name = itemView.findViewById(R.id.product_name);
                preorder_items = itemView.findViewById(R.id.preorder_items_linear_layout);


            }

            /**
             * Builds the details URL from queueRecordId plus the saved token and mobile, adds
             * debug=true outside product mode, and adds the action when one is given. For example,
             * the refund button ends the URL with "&action=refund". After opening the page it logs
             * a click event.
             */
            private void openPreorderDetails(String action) {
                try {
                    String url = "https://testapp.clinic-app.example/app-web/preorder/details/" + preorderItems.get(getAdapterPosition()).opt("queueRecordId") + "?token=" + AppController.token + "&mobile=" + AppController.mobile;
                    if (!AppController.PRODUCT_MODE) {
                        url += "&debug=true";
                    }
                    if (action != null) {
                        url += "&action=" + action;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    bundle.putBoolean("show_top_part", false);
                    appController.openActivity(activity, WebViewActivity.class, bundle);
                    appController.logUserEvent("", "my_vaccine_queue_record_click", "", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * Shows the time left to pay for an unpaid record and ticks every second until
             * expireTime passes.
             */
            public void startExpireCountDown(TextView textView, JSONObject preorder) {
                try {
                    // stop a countdown left over from an earlier bind of this holder
                    if (countdownDisposable != null) {
                        countdownDisposable.dispose();
                        countdownDisposable = null;
                    }
                    System.out.println(preorder);
                    String checkTimeStr = preorder.optString("expireTime");
                    // expireTime is read as "yyyy-MM-dd HH:mm:ss" in the device's default time
                    // zone; a missing or malformed value makes parse throw, the catch swallows it,
                    // and no timer starts.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    long checkTimeStamp = sdf.parse(checkTimeStr).getTime();
                    // Already past when bound: show no time left and keep the row as the server
                    // sent it, without reloading again.
                    if (checkTimeStamp < System.currentTimeMillis()) {
                        textView.setText("剩余有效支付时间：" + appController.getTimeDifference(0));
                        return;
                    }

                    // Each tick compares the expiry with the current time: once it has passed, the
                    // list is reloaded and the timer is stopped; until then the remaining
                    // milliseconds are formatted by getTimeDifference.
                    Runnable update = () -> {
                        long now = System.currentTimeMillis();
                        System.out.println("called " + checkTimeStamp);
                        if (checkTimeStamp < now) {
                            refreshPage();
                            countdownDisposable.dispose();
                            countdownDisposable = null;
                        } else {
                            textView.setText("剩余有效支付时间：" + appController.getTimeDifference(checkTimeStamp - now));
                        }
                    };
                    // Runs once right away because the interval's first emission comes only after
                    // one second, so the text would otherwise stay blank or stale for that second.
                    update.run();
                    // The interval emits off the main thread, so observeOn moves each tick to the
                    // main thread before the TextView is updated.
                    countdownDisposable = Observable.interval(1, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((l) -> update.run());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            /**
             * Stops the timer for a row that scrolled out of view; the field is not cleared here,
             * and the next startExpireCountDown disposes it again before replacing it.
             */
            private void onViewRecycled() {
                if (countdownDisposable != null) countdownDisposable.dispose();
            }

        }

    }


}
