/*
 * Builds and keeps up to date the user profile page of a ViewPager-based home screen.
 * onPageCreated looks up every view it needs in layout and wires click handlers that open
 * activities and log events through appController. It then starts AppController.getTokenUserAction
 * requests for the profile info, a shop-order badge count, three vaccine-order badge counts, a
 * new-coupon flag and the vaccine order list. The callbacks write into the views found there, so
 * onPageCreated must run before any refresh method. Swipe-to-refresh, onResume and onPageSelected
 * rerun these requests, and onPause and onPageUnSelected stop the order carousel.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Product.ShoppingAddressActivity;
import com.bririvia.caihongyuer.UI.Product.ShoppingCartListActivity;
import com.bririvia.caihongyuer.UI.SharedViews.ViewPagerItem;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.UI.UGCProductReview.CreateUGCProductReviewActivity;
import com.bririvia.caihongyuer.UI.User.MyReportSheetActivity;
import com.bririvia.caihongyuer.UI.User.UserBabyListActivity;
import com.bririvia.caihongyuer.UI.User.UserCouponActivity;
import com.bririvia.caihongyuer.UI.User.UserProductOrdersListActivity;
import com.bririvia.caihongyuer.UI.VaccineOrder.VaccineOrderDetailsActivity;
import com.bririvia.caihongyuer.UI.VaccineOrder.VaccineOrderListActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.ViewPagerCourselAnimator;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeProfilePage implements ViewPagerItem {
    /**
     * Root view of this page; every findViewById below searches inside it.
     */
    private View layout;
    private Activity activity;
    /**
     * Obtained by casting the activity's Application, so construction fails with
     * ClassCastException if the application is not an AppController.
     */
    private AppController appController;

    /**
     * Badge views; each starts empty and INVISIBLE and is shown only when the server reports a
     * count above zero.
     */
    private TextView oldOrderWaitPayCount;
    private TextView newOrderWaitBookCount;
    private TextView newOrderWaitInjectCount;
    private TextView newOrderWaitCommentCount;

    private ViewPager order_list_view_pager;
    /**
     * Wraps order_list_view_pager; it is started after an adapter is set and stopped when the list
     * is empty, on pause and when the page is unselected.
     */
    private ViewPagerCourselAnimator orderListAnimationCourselAnimator;

    private View new_coupons_notification_card;

    /**
     * Non-null only while a profile-info request is in flight; every outcome path resets it so
     * onPageSelected can tell whether a new request is allowed.
     */
    private Disposable disposable;
    private TextView username;
    private ImageView profilePic;
    /**
     * Profile "data" object from the last successful base-info response; null until then, which
     * onPageSelected uses as the trigger to fetch again.
     */
    private JSONObject userJson;

    public HomeProfilePage(View layout, Activity activity){
        this.layout = layout;
        this.activity = activity;
        this.appController = (AppController)activity.getApplication();
    }

    /**
     * Sends an empty JSON body and, on success, stores the returned profile and fills the avatar
     * and nickname; it relies on username and profilePic having been assigned by onPageCreated.
     */
    private void refreshUserProfileInfo(){
        try {
            this.disposable = appController.getTokenUserAction(
                    "https://api-test.kidsclinic.example/common/user/baseinfo",
                    new JSONObject(),
                    status -> {
                        // Cleared first so the request counts as finished whatever happens in the
                        // rest of the callback.
                        this.disposable = null;
                        if (status.succes){
                            this.userJson = status.data.getJSONObject("data");
                            // Stores the same object rather than a copy, so the user_type entry
                            // added next is also visible through userJson.
                            appController.user_data = this.userJson;

                            appController.user_data.put("user_type", "customer");

                            if (this.userJson.has("headimg")){

                                // The avatar is requested at 70dp square, converted to pixels for
                                // the current screen density.
                                appController.imageLoader.downloadCustomURL(
                                        this.userJson.getString("headimg"),
                                        layout.findViewById(R.id.user_profile_pic),
                                        appController.returnPixelFromDPI(70),
                                        appController.returnPixelFromDPI(70)
                                );

                                // Duplicates the avatar URL under a second key in the shared
                                // object, so readers of appController.user_data see it under both
                                // keys.
                                this.userJson.put("heading",  this.userJson.getString("headimg"));
                            }else{
                                // Without an avatar URL the placeholder replaces any image shown
                                // before.
                                profilePic.setImageResource(R.drawable.image_placeholder);
                            }

                            // A missing nickname leaves the username text unchanged from earlier.
                            if (this.userJson.has("nickname")){
                                username.setText(
                                        this.userJson.getString("nickname")
                                );
                            }

                        }else{
                            // A non-success response is only printed; the profile views keep their
                            // previous contents.
                            System.out.println(status.data);
                        }

                    }, error -> {
                        error.printStackTrace();
                        // Connection errors, unlike non-success responses, are reported to the
                        // user with a long toast.
                        Toast.makeText(
                                activity,
                                R.string.failed_to_connect_to_server,
                                Toast.LENGTH_LONG
                        ).show();
                        this.disposable = null;
                    }
            );

        }catch (Exception e){
            // Reached if building or sending the request throws; disposable is cleared so a later
            // onPageSelected can retry.
            e.printStackTrace();
            this.disposable = null;
        }
    }

    /**
     * The steps are ordered so that each field a callback touches is assigned before its request
     * starts: badges before their refresh calls, username and profilePic before
     * refreshUserProfileInfo, the coupon card before checkNew, and the pager and animator before
     * loadOrderListViewPager.
     */
    @Override
    public void onPageCreated() {
        //旧商城订单
        View oldOrderLayoutCard = layout.findViewById(R.id.old_order_layout_card);
        // Both "all orders" entries open the unfiltered list with a null argument, but they log
        // different events.
        oldOrderLayoutCard.findViewById(R.id.open_all_orders_).setOnClickListener(v -> {
            UserProductOrdersListActivity.open(
                    activity,
                    appController,
                    null
            );
            appController.onNewEvent("event34", null);
        });
        oldOrderLayoutCard.findViewById(R.id.open_all_orders).setOnClickListener(v -> {
            UserProductOrdersListActivity.open(
                    activity,
                    appController,
                    null
            );
            appController.onNewEvent("event33", null);
        });
        oldOrderLayoutCard.findViewById(R.id.open_pending_payment_orders).setOnClickListener(v -> {
            // The integer argument selects the list filter: 0, 1, 4 and 2 for the pending-payment,
            // paid, pending-receipt and completed rows.
            UserProductOrdersListActivity.open(
                    activity,
                    appController,
                    0
            );
            appController.onNewEvent("event35", null);
        });
        oldOrderLayoutCard.findViewById(R.id.open_paid_orders).setOnClickListener(v -> {
            UserProductOrdersListActivity.open(
                    activity,
                    appController,
                    1
            );
            appController.onNewEvent("event36", null);
        });
        oldOrderLayoutCard.findViewById(R.id.open_pending_receipts).setOnClickListener(v -> {
            UserProductOrdersListActivity.open(
                    activity,
                    appController,
                    4
            );
            appController.onNewEvent("event37", null);
        });
        oldOrderLayoutCard.findViewById(R.id.open_completed_orders).setOnClickListener(v -> {
            UserProductOrdersListActivity.open(
                    activity,
                    appController,
                    2
            );
            appController.onNewEvent("event38", null);
        });

        // Hidden until refreshOrderWaitPayCount reports a positive count.
        oldOrderWaitPayCount = oldOrderLayoutCard.findViewById(R.id.waitPayCount);
        oldOrderWaitPayCount.setText("");
        oldOrderWaitPayCount.setVisibility(View.INVISIBLE);
        refreshOrderWaitPayCount();




        //新疫苗订单
        View newOrderLayoutCard = layout.findViewById(R.id.new_order_layout_card);

        newOrderWaitBookCount = newOrderLayoutCard.findViewById(R.id.waitBookCount);
        newOrderWaitInjectCount = newOrderLayoutCard.findViewById(R.id.waitInjectCount);
        newOrderWaitCommentCount = newOrderLayoutCard.findViewById(R.id.waitCommentCount);

        newOrderWaitBookCount.setText("");
        newOrderWaitInjectCount.setText("");
        newOrderWaitCommentCount.setText("");

        newOrderWaitBookCount.setVisibility(View.INVISIBLE);
        newOrderWaitInjectCount.setVisibility(View.INVISIBLE);
        newOrderWaitCommentCount.setVisibility(View.INVISIBLE);

        // Started only after the three badge views are looked up and hidden, because its callback
        // writes to all three.
        refreshNewOrderWaitBookAndInfectionCount();

        // Both "all" entries open the vaccine order list with no bundle; only this one logs an
        // event.
        newOrderLayoutCard.findViewById(R.id.vaccine_order_status_all_orders).setOnClickListener(v -> {
            appController.openActivity(activity, VaccineOrderListActivity.class, null);
            appController.onNewEvent("event39", null);
        });
        newOrderLayoutCard.findViewById(R.id.vaccine_order_status_all).setOnClickListener(v -> {
            appController.openActivity(activity, VaccineOrderListActivity.class, null);
        });
        newOrderLayoutCard.findViewById(R.id.vaccine_order_status_one).setOnClickListener(v -> {
            // Opens the list filtered by status 1; 1 and 4 are also the statuses the carousel
            // keeps.
            VaccineOrderListActivity.open(
                    activity,
                    appController,
                    1
            );
            appController.onNewEvent("event40", null);
        });
        newOrderLayoutCard.findViewById(R.id.vaccine_order_status_two).setOnClickListener(v -> {
            VaccineOrderListActivity.open(
                    activity,
                    appController,
                    2
            );
            appController.onNewEvent("event41", null);
        });
        newOrderLayoutCard.findViewById(R.id.vaccine_order_status_four).setOnClickListener(v -> {
            VaccineOrderListActivity.open(
                    activity,
                    appController,
                    4
            );
            appController.onNewEvent("event42", null);
        });
        newOrderLayoutCard.findViewById(R.id.scan_qr_code).setOnClickListener(v -> {
            // ScanQrCodeActivity comes from this same package, so it needs no import.
            appController.openActivity(activity, ScanQrCodeActivity.class);
        });








        layout.findViewById(R.id.profile_open_my_addresses).setOnClickListener(v -> {
            appController.openActivity(activity, ShoppingAddressActivity.class);
            appController.onNewEvent("event45", null);
        });

        layout.findViewById(R.id.profile_open_coupon_activity).setOnClickListener(v -> {
            appController.openActivity(activity, UserCouponActivity.class);
            appController.onNewEvent("event46", null);
        });

        layout.findViewById(R.id.profile_open_my_baby).setOnClickListener(v -> {
            appController.openActivity(activity, UserBabyListActivity.class);
            appController.onNewEvent("event44", null);
        });

        layout.findViewById(R.id.profile_open_shopping_cart).setOnClickListener(v -> {
            appController.openActivity(activity, ShoppingCartListActivity.class);
            appController.onNewEvent("event43", null);
        });

        layout.findViewById(R.id.profile_open_my_report).setOnClickListener(v -> {
            appController.openActivity(activity, MyReportSheetActivity.class);
        });

        layout.findViewById(R.id.profile_call_costumer_care).setOnClickListener(v -> {
            try {
                // ACTION_DIAL only pre-fills the dialer and places no call; if no activity handles
                // it, startActivity throws and the catch below logs it.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + "4000000000");
                intent.setData(data);
                activity.startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
        });


        // The new-coupon badge; checkNew is the only code that changes its visibility.
        new_coupons_notification_card = layout.findViewById(R.id.new_coupon_red_card);


        order_list_view_pager = layout.findViewById(R.id.order_list_view_pager);
        orderListAnimationCourselAnimator = new ViewPagerCourselAnimator(order_list_view_pager);

        username = layout.findViewById(R.id.profile_username);
        profilePic = layout.findViewById(R.id.user_profile_pic);
        // Tapping the avatar opens the user information screen.
        profilePic.setOnClickListener(v -> appController.openActivity(activity, com.bririvia.caihongyuer.UI.User.UserInformationActivity.class));


        //app settings button
        layout.findViewById(R.id.app_settings).setOnClickListener(v -> {
            appController.openActivity(activity, AppSettingsActivity.class);
            appController.onNewEvent("event31", null);
        });

        refreshUserProfileInfo();
        TextView phoneNumberText = layout.findViewById(R.id.profile_phone_number);


        // mobile is static and may be null when nobody is logged in. The number is set only once
        // here, and none of the refresh paths update it.
        if (AppController.mobile == null){
            phoneNumberText.setText("");
        }else{
            phoneNumberText.setText(AppController.mobile);
        }

        checkNew();


        SwipeRefreshLayout refreshLayout = layout.findViewById(R.id.refresh_layout);
        // Pulling to refresh reruns both badge requests, the profile request and the coupon check,
        // but does not reload the order carousel.
        refreshLayout.setOnRefreshListener(
                () -> {
                    refreshOrderWaitPayCount();
                    refreshNewOrderWaitBookAndInfectionCount();
                    refreshUserProfileInfo();
                    checkNew();
                    // The spinner is stopped after a fixed 500 ms, whether or not the requests
                    // have answered. Handler() binds to the looper of the UI thread this listener
                    // runs on.
                    new Handler().postDelayed(() -> {
                        refreshLayout.setRefreshing(false);
                    }, 500);
                }
        );


        // Called last so the pager and animator it uses already exist.
        loadOrderListViewPager();
    }

    /**
     * Keeps only orders with status 1, plus status-4 orders that have no comment yet; for example,
     * statuses [1, 4 with hasComment true, 4 with hasComment false, 2] keep the first and third,
     * giving two pages. A missing status reads as 0 and is dropped.
     */
    private void setOrderListDataToViewPager(JSONArray jsonArray){
        List<JSONObject> cleanList = new ArrayList<>();
        for (int i=0; i < jsonArray.length(); i++){
            JSONObject orderObject = jsonArray.optJSONObject(i);
            if (
                    orderObject.optInt("status") == 1 ||
                    (
                            orderObject.optInt("status") == 4 && !orderObject.optBoolean("hasComment")
                    )
            ){
                cleanList.add(orderObject);
            }
        }


        // With nothing to show, the pager is hidden and rotation stopped; returning here leaves
        // any earlier adapter attached but hidden.
        if (cleanList.isEmpty()){
            order_list_view_pager.setVisibility(View.GONE);
            orderListAnimationCourselAnimator.stopRotatingAdViewPager();
            return;
        }else{
            order_list_view_pager.setVisibility(View.VISIBLE);
        }
        LayoutInflater inflater = LayoutInflater.from(activity);


        // Each call builds a new adapter over its own cleanList, replacing the previous one and
        // its pages.
        order_list_view_pager.setAdapter(new PagerAdapter() {
            // Computed once per adapter, so every page shares the same 60dp image size in pixels.
            int productImageDimen = appController.returnPixelFromDPI(60);

            @Override
            public int getCount() {
                return cleanList.size();
            }
            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem returns the page view itself as the key, so identity comparison
                // is enough.
                return view == o;
            }
            @Override
            public Object instantiateItem(ViewGroup collection, int position) {
                // Inflated with attachToRoot false, then added to the pager explicitly below, as
                // PagerAdapter expects instantiateItem to do.
                View view = inflater.inflate(
                        R.layout.profile_page_order_list,
                        order_list_view_pager,
                        false
                );

                try {
                    // Any exception while filling the page is caught below, so a bad order still
                    // yields a page, possibly half filled.
                    JSONObject orderListObject = cleanList.get(position);

                    appController.setTextOnTextView(
                            view,
                            R.id.statusName,
                            orderListObject.optString("statusName")
                    );

                    appController.setTextOnTextView(
                        view,
                            R.id.productName,
                            orderListObject.optString("productName")
                    );

                    appController.setTextOnTextView(
                            view,
                            R.id.skuNames,
                            orderListObject.optString("skuNames")
                    );

                    ImageView image = view.findViewById(R.id.product_face);

                    // Only a non-empty String counts as an image URL; a JSON null, a number or an
                    // empty string falls back to the default product image.
                    if (orderListObject.opt("imageUrl") instanceof String &&
                            orderListObject.optString("imageUrl").length() > 0){
                        appController.imageLoader.downloadCustomURL(
                                orderListObject.optString("imageUrl"),
                                image,
                                productImageDimen,
                                productImageDimen
                        );
                    }else{
                        image.setImageResource(R.drawable.product_default);
                    }

                    // Tapping the card opens the order details by its long id; if "id" is missing
                    // or not a number, getLong throws, the error is logged and nothing opens.
                    view.setOnClickListener(v -> {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putLong("id", orderListObject.getLong("id"));
                            appController.openActivity(activity, VaccineOrderDetailsActivity.class, bundle);
                        }catch ( Exception e){
                            e.printStackTrace();
                        }
                    });


                    TextView actionButton = view.findViewById(R.id.action_txt_btn);

                    // Only statuses 1 and 4 reach this adapter, so each page gets exactly one of
                    // the two button setups.
                    if (orderListObject.optInt("status") == 1){

                        actionButton.setText("立即登记");

                        actionButton.setOnClickListener(v -> {
                            try {

                                // healthExam, default false, picks the exam check-in path; for
                                // example, true adds the exam segment before the step-01 page.
                                String endpoint = "https://app-test.kidsclinic.example/vaccine-services-web/" +
                                        (
                                                orderListObject.optBoolean("healthExam", false) ?
                                                        "exam/check-in-step-01" :
                                                        "check-in-step-01"
                                        );
                                // source and orderNo go in as query parameters; optString turns
                                // missing fields into empty strings.
                                String targetURL = endpoint + "?source=" +
                                        orderListObject.optString("source") +
                                        "&orderNo=" + orderListObject.optString("orderNo");

                                Bundle bundle = new Bundle();
                                bundle.putString("url", targetURL);
                                appController.openActivity(activity, WebViewActivity.class, bundle);


                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        });
                    }else if (orderListObject.optInt("status") == 4){
                        actionButton.setText(" 评价 ");
                        actionButton.setOnClickListener(
                                v -> {
                                    try {
                                        Bundle bundle = new Bundle();
                                        // The review screen receives the whole order as a JSON
                                        // string under "data".
                                        bundle.putString("data", orderListObject.toString());
                                        appController.openActivity(activity, CreateUGCProductReviewActivity.class, bundle);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                        );
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

                // The same view is returned as the page key, which destroyItem later removes from
                // the container.
                order_list_view_pager.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });





        // Rotation starts only once the adapter holds at least one page.
        orderListAnimationCourselAnimator.startRotatingAdViewPager();
    }

    /**
     * Runs on creation, resume and page selection; each successful response rebuilds the carousel.
     */
    private void loadOrderListViewPager(){
        try {
            if (AppController.userHasLogin){
                // Shown before the response arrives; setOrderListDataToViewPager hides it again if
                // no order qualifies.
                order_list_view_pager.setVisibility(View.VISIBLE);
                JSONObject data = new JSONObject()
                        .put("mobile", AppController.mobile)
                        .put("pageNum", 1)
                        .put("pageSize", 1000);
                appController.getTokenUserAction(
                        "https://api-test.kidsclinic.example/app/vaccine/vaccine/order/frontVaccineOrderListV3",
                        data,
                        status -> {
                            // The success handler reads data.dataList directly without checking
                            // status.succes.
                            JSONArray jsonArray = status.data.getJSONObject("data").getJSONArray("dataList");
                            setOrderListDataToViewPager(jsonArray);
                        }, error -> {
                            // Failures go through appController.onUniversalError with a fallback
                            // message for the user.
                            appController.onUniversalError(error, "目前订单查询人数较多，请稍后再试");
                            error.printStackTrace();
                        }
                );
            }else{
                // Logged-out users never see the carousel.
                order_list_view_pager.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Guarded by uid, whereas the order list is guarded by userHasLogin; the two flags may differ.
     */
    private void refreshNewOrderWaitBookAndInfectionCount(){
        if (AppController.uid != null){

            try {
                JSONObject data = new JSONObject()
                        .put("mobile", AppController.mobile);

                appController.getTokenUserAction(
                        "https://api-test.kidsclinic.example/app/vaccine/vaccine/order/getVaccineOrderStatusCount",
                        data,
                        status -> {
                            if (status.succes){
                                // Each count is read with optInt, so a missing field counts as 0
                                // and hides its badge; for example, waitBookCount 3 shows "3",
                                // while 0 hides the badge and keeps its old text out of view.
                                int bookCount = status.data.getJSONObject("data").optInt("waitBookCount");
                                if (bookCount > 0){
                                    newOrderWaitBookCount.setVisibility(View.VISIBLE);
                                    newOrderWaitBookCount.setText(Integer.toString(bookCount));
                                }else{
                                    newOrderWaitBookCount.setVisibility(View.INVISIBLE);
                                }

                                int infectionCount = status.data.getJSONObject("data").optInt("waitInjectCount");
                                if (infectionCount > 0){
                                    newOrderWaitInjectCount.setVisibility(View.VISIBLE);
                                    newOrderWaitInjectCount.setText(Integer.toString(infectionCount));
                                }else{
                                    newOrderWaitInjectCount.setVisibility(View.INVISIBLE);
                                }

                                int waitCommentCount = status.data.getJSONObject("data").optInt("waitCommentCount");
                                if (waitCommentCount > 0){
                                    newOrderWaitCommentCount.setVisibility(View.VISIBLE);
                                    newOrderWaitCommentCount.setText(Integer.toString(waitCommentCount));
                                }else{
                                    newOrderWaitCommentCount.setVisibility(View.INVISIBLE);
                                }
                            }else{
                                // A non-success response shows the server's msg field as a long
                                // toast.
                                System.out.println(status.data);
                                Toast.makeText(
                                        activity,
                                        status.data.optString("msg"),
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }, error -> {
                            error.printStackTrace();
                        }
                );

            }catch (Exception e){
                e.printStackTrace();
            }

        }

    }

    /**
     * Same request pattern as the vaccine counts, but with an empty body and only waitPayCount.
     */
    private void refreshOrderWaitPayCount(){
        if (AppController.uid != null){

            try {
                appController.getTokenUserAction(
                        "https://api-test.kidsclinic.example/serve/order/ec/getOrderStatusCount",
                        new JSONObject(),
                        status -> {
                            if (status.succes){
                                // Example: waitPayCount 2 shows "2"; an absent field gives 0 and
                                // hides the badge.
                                int count = status.data.getJSONObject("data").optInt("waitPayCount");
                                if (count > 0){
                                    oldOrderWaitPayCount.setVisibility(View.VISIBLE);
                                    oldOrderWaitPayCount.setText(Integer.toString(count));
                                }else{
                                    oldOrderWaitPayCount.setVisibility(View.INVISIBLE);
                                }
                            }else{
                                System.out.println(status.data);
                                Toast.makeText(
                                        activity,
                                        status.data.optString("msg"),
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }, error -> {
                            error.printStackTrace();
                        }
                );

            }catch (Exception e){
                e.printStackTrace();
            }

        }

    }


    /**
     * Public, so other code can re-check coupons; it does nothing when uid is null.
     */
    public void checkNew(){
        if (AppController.uid != null){

            try {
                // Hidden before the request so a stale flag is not shown while the check runs; it
                // becomes visible only when hasNew is true.
                new_coupons_notification_card.setVisibility(View.INVISIBLE);
                appController.getTokenUserAction(
                        "https://api-test.kidsclinic.example/serve/product/coupon/checkNew",
                        new JSONObject(),
                        status -> {
                            if (status.succes){
                                new_coupons_notification_card.setVisibility(
                                        status.data.getJSONObject("data").optBoolean("hasNew") ?
                                                View.VISIBLE :
                                                View.INVISIBLE
                                );
                            }else{
                                // On failure the card stays hidden and the server message is
                                // shown.
                                System.out.println(status.data);
                                Toast.makeText(
                                        activity,
                                        status.data.optString("msg"),
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }, error -> {
                            error.printStackTrace();
                        }
                );

            }catch (Exception e){
                e.printStackTrace();
            }

        }

    }




    /**
     * No teardown is done here; carousel rotation is stopped only through onPause and
     * onPageUnSelected.
     */
    @Override
    public void onPageDestroyed() {

    }

    @Override
    public void onResume() {
        // Resume refreshes the coupon flag, all badges and the carousel, but not the profile info.
        checkNew();
        refreshOrderWaitPayCount();
        refreshNewOrderWaitBookAndInfectionCount();
        loadOrderListViewPager();
    }

    @Override
    public void onPause() {
        // The animator is null until onPageCreated runs, so pausing before creation must not touch
        // it.
        if (orderListAnimationCourselAnimator != null){
            orderListAnimationCourselAnimator.stopRotatingAdViewPager();
        }
    }

    @Override
    public void onPageSelected() {
        // Refetches the profile only when none has loaded and no request is in flight, avoiding a
        // second concurrent request.
        if (userJson == null && disposable == null){
            refreshUserProfileInfo();
        }
        loadOrderListViewPager();
    }

    @Override
    public void onPageUnSelected(int position) {
        // Leaving this page stops rotation; it restarts only when a later list load sets an
        // adapter.
        if (orderListAnimationCourselAnimator != null){
            orderListAnimationCourselAnimator.stopRotatingAdViewPager();
        }
    }
}
