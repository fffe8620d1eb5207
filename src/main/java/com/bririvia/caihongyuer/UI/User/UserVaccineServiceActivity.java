/*
 * Shows the user's vaccine service orders in a pull-to-refresh list. onCreate wires the views and
 * calls refreshData, which posts a request through AppController. On success, setData flattens
 * each order's service items into status groups, each headed by a separator entry, and hands the
 * flat list to a new OrderAdapter. The adapter chooses a separator row or a service row per entry,
 * and each service row draws its verification codes as cards. While the activity is resumed, a
 * push consumer keyed "VERIFICATION" reloads the list, and after a non-empty load a tutorial
 * overlay may be faded in.
 */
package com.bririvia.caihongyuer.UI.User;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserVaccineServiceActivity extends AppCompatActivity {

    private AppController appController;
    /**
     * Shown by setData when the flattened list is empty and hidden otherwise.
     */
    private View no_results_found_ui;
    private LayoutInflater inflater;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * A null adapter here means no load has succeeded yet; refreshData uses that to decide whether
     * a failed response should close the screen.
     */
    private RecyclerView recyclerView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_vaccine_service);

        // Any exception during setup is only printed, so the screen stays open with whatever views
        // were wired before the failure.
        try{
            appController = (AppController) getApplication();
            inflater = LayoutInflater.from(this);

            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());



            swipeRefreshLayout = findViewById(R.id.swipeLayout);

            recyclerView = findViewById(R.id.recycler_view);
            // A vertical list; addTutorialLayout later asks this same manager for the laid-out row
            // at position 1.
            RecyclerView.LayoutManager mLayoutManager = new
                    LinearLayoutManager(this);


            recyclerView.setLayoutManager(mLayoutManager);

            no_results_found_ui = findViewById(R.id.no_results_found_ui);

            ((TextView)no_results_found_ui.findViewById(R.id.no_result_text)).setText("还没有疫苗服务哦");
//           call the service api
            UserVaccineServiceActivity activity = this;
            // refreshData clears the spinner in both its success and error callbacks, so a pull
            // always ends the refresh indicator.
            swipeRefreshLayout.setOnRefreshListener(() -> activity.refreshData());
            // The first load runs without showing the swipe spinner.
            refreshData();

        }catch (Exception e){
            e.printStackTrace();

        }
    }
    /**
     * Waits 500 ms so the RecyclerView has had time to lay out its rows, then reads the tutorial
     * flag. The value emitted by the flag is ignored; the overlay is shown and the flag stored as
     * true only in the completion callback. Position 1 is the first service row, because setData
     * always puts a separator at index 0 of a non-empty list; findViewByPosition returns null if
     * that row is not laid out.
     */
    private void addTutorialLayout( RecyclerView.LayoutManager mLayoutManager){
        new Handler().postDelayed(() -> appController.appDataStore.getBooleanFromSharedPreferences("has_seen_vaccine_service_tutorial").subscribe(status -> {

        },t -> t.printStackTrace(),() -> {
            View service_order_background_view = mLayoutManager.findViewByPosition(1);
            addTutorial(service_order_background_view);
            appController.appDataStore.putBooleanInSharedPreference("has_seen_vaccine_service_tutorial",true);
        }),500);

    }
    /**
     * Inflates the overlay to fill rootLayout, starts it fully transparent and fades it in over
     * one second. A tap only starts the fade-out once alpha has reached exactly 1, so taps during
     * the fade-in are ignored.
     */
    private void addTutorial(View vw){
        try{
            final ViewGroup rootLayout = findViewById(R.id.rootLayout);
            View childlayout = LayoutInflater.from(rootLayout.getContext()).inflate(R.layout.app_tutorial_vaccination_service,null);
            childlayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            rootLayout.addView(childlayout);
            childlayout.setAlpha(0);
            childlayout.setOnClickListener(v -> {
                if(childlayout.getAlpha() == 1) {
                    childlayout.animate().alpha(0).setDuration(1000).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Removing the overlay at the end of the fade keeps an invisible layer
                            // from staying on top of the list and catching touches.
                            rootLayout.removeView(childlayout);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();

                }
            });
            childlayout.animate().alpha(1).setDuration(1000).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        // Paired with the put in onResume, so a "VERIFICATION" push refreshes the list only while
        // this screen is in the foreground.
        appController.pushNotificationRegister.newNotificationConsumer.remove("VERIFICATION");
    }
    @Override
    public void onResume(){
        super.onResume();
        appController.pushNotificationRegister.newNotificationConsumer.put("VERIFICATION",payload -> {
            refreshData();
        });
    }
    private void refreshData(){
        try {
            // Only the first page of up to 100 orders is requested, so orders past the hundredth
            // are never shown.
            JSONObject jsonObject = new JSONObject().put("pageNum",1).put("pageSize",100);
            appController.postJsonTokenUserAction("https://test-api.vaccine-app.example/serve/order/o2o/verification/myServices",jsonObject,apiResultStatus -> {
                // A failed response keeps any list already shown, but if nothing has ever loaded
                // (no adapter yet) the screen is closed.
                if(apiResultStatus.succes){
                    setData(apiResultStatus.data.getJSONArray("data"));
                }else{
                    System.out.println(apiResultStatus.data);
                    if(recyclerView.getAdapter() == null){
                        onBackPressed();

                    }
                }
                swipeRefreshLayout.setRefreshing(false);
            },throwable -> {
                throwable.printStackTrace();
                swipeRefreshLayout.setRefreshing(false);
                // Thrown errors go to AppController's shared error handler with a user message,
                // after the spinner is stopped.
                appController.onUniversalError(throwable,"疫苗服务获取失败，请退出后重新尝试");
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Groups service items by their order's serviceStatus into three lists, which are created only
     * when first needed. Statuses other than 0, 1 and -1 are logged and skipped, and an order that
     * fails to parse is skipped from that point on. Example: orders [{status 1, items A,B},
     * {status 0, item C}] give [separator, C, separator, A, B], because groups are always emitted
     * in the order 0, 1, -1 whatever the input order is.
     */
    private void setData(JSONArray allOrders) throws Exception{
        List<JSONObject> activeOrders = null;
        List<JSONObject> finishedOrders=null;
        List<JSONObject> expiredOrders = null;

        for(int i = 0;i<allOrders.length();i++ ){
            try {
                JSONObject obj = allOrders.getJSONObject(i);
                int serviceStatus = obj.getInt("serviceStatus");
                List<JSONObject> whichOrder;


                if (serviceStatus == 0) {
                    if(finishedOrders == null){
                        finishedOrders = new ArrayList<>();
                    }
                    whichOrder = finishedOrders;
                } else if (serviceStatus == 1) {
                    if(activeOrders==null){
                        activeOrders = new ArrayList<>();
                    }
                    whichOrder = activeOrders;
                } else if (serviceStatus == -1) {
                    if (expiredOrders == null) {
                        expiredOrders = new ArrayList<>();
                    }
                    whichOrder = expiredOrders;
                } else {
                    System.out.println("Unknown serviceStatus = " + serviceStatus);
                    continue;
                }

                JSONArray serviceItems = obj.getJSONArray("serviceItems");
                for (int it = 0; it < serviceItems.length(); it++) {
                    // The status is copied onto each item because rows receive only the item
                    // object, and VaccineService.onBind reads serviceStatus from it.
                    serviceItems.getJSONObject(it).put("serviceStatus", serviceStatus);
                    whichOrder.add(serviceItems.getJSONObject(it));
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        // Each non-empty group is preceded by a synthetic entry marked is_order_separator, which
        // getItemViewType uses to choose the separator row.
        List<JSONObject> fullList = new ArrayList<>();
        if(finishedOrders != null && !finishedOrders.isEmpty()){
            fullList.add(new JSONObject().put("title", "待使用的服务").put("is_order_separator", true));
            fullList.addAll(finishedOrders);
        }
        if(activeOrders != null && !activeOrders.isEmpty()){
            fullList.add(new JSONObject().put("title", "使用中的服务").put("is_order_separator", true));
            fullList.addAll(activeOrders);
        }
        if(expiredOrders != null && !expiredOrders.isEmpty()){
            fullList.add(new JSONObject().put("title", "已失效的服务").put("is_order_separator", true));
            fullList.addAll(expiredOrders);
        }


        // A new adapter is built on every successful load, replacing the previous list entirely.
        OrderAdapter mAdapter = new OrderAdapter(fullList);

        recyclerView.setAdapter(mAdapter);

        // The tutorial is only attempted when rows exist, since it looks for a service row at
        // position 1.
        if(fullList.isEmpty()){
            no_results_found_ui.setVisibility(View.VISIBLE);
        }else{
            addTutorialLayout(recyclerView.getLayoutManager());
            no_results_found_ui.setVisibility(View.GONE);
        }

    }
    /**
     * Renders one flat list that mixes separator entries with service item entries; the view type
     * is decided per position from the entry itself.
     */
    private class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.Item> {

        private final int ITEM_TYPE_ORDER = 0;
        private final int ITEM_TYPE_SEPARATOR = 1;
        private List<JSONObject> orderItems;
        public OrderAdapter(List<JSONObject> activeOrders) {
            this.orderItems = activeOrders;
        }

        @Override
        public OrderAdapter.Item onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
            // The view types here must match what getItemViewType returns; both holder types share
            // the Item base so binding is uniform.
            if(viewType == ITEM_TYPE_ORDER){
                return new VaccineService(inflater.inflate(R.layout.user_vaccine_order_service_recycler_item, parent, false));

            }else if(viewType == ITEM_TYPE_SEPARATOR){
                return new OrderSeparatoe(inflater.inflate(R.layout.order_service_status_separator, parent, false));

            }
            return null;
        }

        @Override
        public void onViewRecycled(Item holder) {
            try {
                holder.onViewRecycled();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onBindViewHolder(Item holder, final int position) {
            try {
                // A binding exception (for example a missing JSON key) is printed and leaves the
                // row partly filled rather than crashing the list.
                holder.onBind(orderItems.get(position),position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public int getItemViewType(int position){
            JSONObject obj = orderItems.get(position);

            // optBoolean falls back to false, so every service item, which has no such key, is
            // treated as an order row.
            if(obj.optBoolean("is_order_separator")){
                return ITEM_TYPE_SEPARATOR;
            }else{
                return ITEM_TYPE_ORDER;
            }
        }

        @Override
        public int getItemCount() {
            return orderItems.size();
        }
        /**
         * Common base so the adapter can bind or recycle either row kind through the same two
         * calls.
         */
        public abstract class Item extends RecyclerView.ViewHolder {


            public Item(View itemView) {
                super(itemView);
            }

            public abstract void onBind(JSONObject request, int position) throws Exception;
            public abstract void onViewRecycled() throws Exception ;

        }
        public class OrderSeparatoe extends Item{

            private TextView separator_title;

            public OrderSeparatoe(View itemView) {
                super(itemView);
                separator_title = itemView.findViewById(R.id.order_separator_title);
            }

            @Override
            public void onBind(JSONObject request, int position) throws Exception {
                separator_title.setText(request.getString("title"));
            }

            @Override
            public void onViewRecycled() throws Exception {

            }
        }
        /**
         * Row for one service item. textColor is set by setOrderServiceStaus and then read by
         * addAuthecationCodes, so onBind must set the status before adding the codes.
         */
        public class VaccineService extends  Item{

            private View order_background;
            private TextView vaccine_service_status_text ;
            private TextView orderName;
            private TextView orderCheckDate;
            private LinearLayout authentication_codes_linear_layout;
            /**
             * Holds the status colour of the current order; code cards reuse it for unused codes.
             */
            private int textColor;

            public VaccineService(View itemView){
                super(itemView);
                order_background = itemView.findViewById(R.id.service_order_background_view);
                vaccine_service_status_text = itemView.findViewById(R.id.vaccine_service_status_text);
                orderName = itemView.findViewById(R.id.order_name);
                orderCheckDate = itemView.findViewById(R.id.order_check_date);
                authentication_codes_linear_layout = itemView.findViewById(R.id.authentication_codes_linear_layout);

            }
            @Override
            public void onBind(JSONObject currentOrder,int position) throws Exception{
                orderName.setText(currentOrder.getString("serviceName"));
                // Must run before addServiceItems, because it sets textColor and the row alpha
                // that the code cards depend on.
                setOrderServiceStaus(currentOrder.getInt("serviceStatus"));
                orderCheckDate.setText("下单日期: "+currentOrder.getString("orderDate"));
                addServiceItems(currentOrder.getJSONArray("verificationItems"));


            }

            /**
             * Status 0 gives blue and status 1 gives yellow, both with full alpha; any other
             * value, including -1, gives gray with 0.8 alpha. Alpha is set on every branch so that
             * a recycled holder does not keep the previous order's dimming.
             */
            private void setOrderServiceStaus(int serviceStatus) {
                if(serviceStatus==0){
                    textColor = (AppController.colorBlue);

                    itemView.setAlpha(1);
                    order_background.setBackgroundResource(R.drawable.blue_background_top_cornered_5);
                    vaccine_service_status_text.setText("待使用");
                }else if(serviceStatus==1){
                    textColor = (AppController.colorYellow);
                    itemView.setAlpha(1);
                    order_background.setBackgroundResource(R.drawable.yellow_background_top_cornered_5);
                    vaccine_service_status_text.setText("使用中");

                }else{
                    textColor = (AppController.colorLightGray_grayer);
                    itemView.setAlpha(0.8f);
                    order_background.setBackgroundResource(R.drawable.light_gray_background_top_cornered_5);
                    vaccine_service_status_text.setText("已失效");

                }
                vaccine_service_status_text.setTextColor(textColor);



            }

            private void addServiceItems(JSONArray items) throws Exception{
                // Hiding the container first means a recycled holder shows no stale codes when
                // verificationItems is empty.
                authentication_codes_linear_layout.setVisibility(View.GONE);
                if(items.length() > 0){
                    addAuthecationCodes(items);
                }
            }

            private void addAuthecationCodes(JSONArray authentication_codes) throws Exception {

                // Holders are reused, so the previous order's cards must be cleared before new
                // ones are added.
                authentication_codes_linear_layout.removeAllViews();
                authentication_codes_linear_layout.setVisibility(View.VISIBLE);
                CardView childCard;
                // a single code is shown without its number and on the accent background
                boolean isAdmin = authentication_codes.length()==1;

                // A 5 dp margin used both around each card and as the bottom margin of the
                // organisation name when the date is hidden.
                int margin =  appController.returnPixelFromDPI(5);

                for(int i = 0; i < authentication_codes.length(); i++){
                    JSONObject authentication_code = authentication_codes.getJSONObject(i);
                    // getString throws when checkOrgName is absent, which aborts this row's
                    // binding. An empty value picks one card layout and a non-empty value picks
                    // the other.
                    if(authentication_code.getString("checkOrgName").isEmpty()){
                        childCard=  (CardView)inflater.inflate(R.layout.order_authentication_code,null);
                    }else{
                        childCard=  (CardView)inflater.inflate(R.layout.order_authentication_code_new,null);
                    }
                    View inner_background = childCard.findViewById(R.id.inner_background);
                    View authentication_code_num_layout = childCard.findViewById(R.id.authentication_code_num_layout);

                    TextView authentication_code_value = childCard.findViewById(R.id.authentication_code_value);
                    ImageView vaccination_stamp_status_img = childCard.findViewById(R.id.vaccination_stamp_status_img);
                    setCodeText(authentication_code,authentication_code_value);

                    if(isAdmin){
                        authentication_code_num_layout.setVisibility(View.GONE);
                    }else{
                        authentication_code_num_layout.setVisibility(View.VISIBLE);
                        ((TextView)childCard.findViewById(R.id.authentication_code_num)).setText(Integer.toString(i+1));
                    }

                    ((TextView)childCard.findViewById(R.id.authentication_code_num_unit)).setText(authentication_code.getString("unit"));
                    TextView checkDate = childCard.findViewById(R.id.authentication_code_checkDate);
                    TextView checkOrgName = childCard.findViewById(R.id.authentication_code_checkOrgName);
                    // optInt falls back to 0, so a code without a status is drawn as unused.
                    // Status 0 hides the stamp, status 2 and status 1 each show their own stamp,
                    // and any other value shows the remaining stamp.
                    int status = authentication_code.optInt("status");
                    if(status == 0){
                        vaccination_stamp_status_img.setVisibility(View.GONE);

                    }else if(status == 2){
                        vaccination_stamp_status_img.setVisibility(View.VISIBLE);
                        vaccination_stamp_status_img.setImageResource(R.drawable.order_status_2);

                    }else{
                        vaccination_stamp_status_img.setVisibility(View.VISIBLE);

                        vaccination_stamp_status_img.setImageResource(status == 1?R.drawable.vaccination_service_stamp_status_one:R.drawable.vaccination_stamp_status_minus_one);



                    }

                    System.out.println(authentication_code);

                    int textColorHere;
                    // Any non-zero status grays the card. It is dimmed to 0.8 only when the whole
                    // row is at full alpha, so a card in an already dimmed row is not dimmed
                    // twice.
                    if(status!=0){
                        textColorHere = AppController.colorLightGray_grayer;
                        if(itemView.getAlpha() == 1){
                            childCard.setAlpha(0.8f);
                        }

                    }else{
                        textColorHere = textColor;
                    }
                    // findViewById gives null when the inflated card layout has no such view, so
                    // the organisation label is only filled when it exists.
                    if(checkOrgName!=null) {
                        // A missing or JSON-null checkOrgName is not a String, so the label is
                        // hidden. Statuses -1 and 1 use one label prefix and every other status
                        // uses the other.
                        if(authentication_code.opt("checkOrgName") instanceof String){
                            String text = null;
                            if(authentication_code.getString("checkOrgName").isEmpty()){
                                text = "未分配";
                            }else{
                                text = authentication_code.getString("checkOrgName");

                            }
                            if(status == -1||status == 1){
                                checkOrgName.setText("核销医院：" + text);
                            }else{
                                checkOrgName.setText("接种医院：" + text);
                            }

                            checkOrgName.setTextColor(textColorHere);

                        }else{
                            checkOrgName.setVisibility(View.GONE);
                        }


                    }
                    // Cards are freshly inflated on every bind, so the date is hidden only for the
                    // current card and needs no reset for the next one.
                    if((authentication_code.opt("checkDate") instanceof String)){
                        checkDate.setText(authentication_code.getString("checkDate"));
                    }else{
                        if(status == -1){
                            checkDate.setText("已退款");
                            checkDate.setVisibility(View.GONE);

                        }else{
                            checkDate.setText("");

                            checkDate.setVisibility(View.GONE);
                        }

                    }

                    // With the date hidden, the visible organisation name gets a 5 dp bottom
                    // margin to keep spacing below it.
                    if(checkDate.getVisibility() != View.VISIBLE && checkOrgName != null && checkOrgName.getVisibility() == View.VISIBLE){
                        RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) checkOrgName.getLayoutParams();
                        par.setMargins(par.leftMargin,par.topMargin,par.rightMargin,margin);
                        checkOrgName.setLayoutParams(par);
                    }
                    // With both the date and the organisation name hidden, the code value is moved
                    // from the top of the card to its vertical centre.
                    if(checkDate.getVisibility() != View.VISIBLE && (checkOrgName == null || checkOrgName.getVisibility() != View.VISIBLE)){
                        RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) authentication_code_value.getLayoutParams();
                        par.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                        par.addRule(RelativeLayout.CENTER_VERTICAL);
                        authentication_code_value.setLayoutParams(par);
                    }
                    // With exactly one code the card and inner background use the accent colour;
                    // otherwise they use the status colour chosen above.
                    int bgColor  = isAdmin?AppController.colorAccent:textColorHere;
                    childCard.setCardBackgroundColor(bgColor);
                    authentication_code_num_layout.setBackgroundColor(textColorHere);

                    checkDate.setTextColor(textColorHere);
                    authentication_code_value.setTextColor(textColorHere);

                    if(inner_background!=null) {
                        inner_background.setBackgroundColor(isAdmin?AppController.colorAccent:textColorHere);
                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


                    params.setMargins(margin, margin, margin, margin);

                    childCard.setLayoutParams(params);

                    authentication_codes_linear_layout.addView(childCard);


                }

            }
            /**
             * Inserts a space after the fourth character, so "12345678" becomes "1234 5678" and
             * "1234" becomes "1234 ". A code shorter than four characters, or a missing one (which
             * optString turns into ""), makes substring throw; the exception is printed and the
             * text is shown unchanged.
             */
            private void setCodeText(JSONObject authentication_code,TextView textView){
                String str = authentication_code.optString("code");
                try {
                    str = str.substring(0,4)+" "+str.substring(4);
                }catch (Exception e){
                    e.printStackTrace();
                }

                textView.setText(str);
            }

            @Override
            public void onViewRecycled() throws Exception {

            }
        }


    }

    /**
     * Every exit, including the close from a failed first load in refreshData, plays the same
     * slide animation pair.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

    }
}
