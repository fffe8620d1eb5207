/*
 * Shows the user's coupons in two tabs: one lists coupons already held, the other lists coupons
 * that can be claimed plus a pick-one gift section. selectTab styles the chosen tab and calls the
 * matching initialise method. That method fetches lists through the application's token request
 * helper and hands each JSON array to addCouponItems or to the gift builder, which rebuild the
 * rows. Pull-to-refresh, onResume and each successful claim all reload by calling selectTab again
 * with lastSelectedTab, so that field must be set before any reload. A red card on the tab bar is
 * shown when the server reports new coupons.
 */
package com.bririvia.caihongyuer.UI.User;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.ProductListActivity;
import com.bririvia.caihongyuer.UI.Main.ShoppingMallActivity;
import com.bririvia.caihongyuer.UI.Product.ProductDetailsActivity;
import com.bririvia.caihongyuer.UI.Product.ProductRecyclerItem;
import com.bririvia.caihongyuer.UI.Product.ShoppingCategoryPageActivity;
import com.bririvia.caihongyuer.UI.Product.VaccineProductDetailsActivity_ChatPage;
import com.bririvia.caihongyuer.Utility.AppController;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCouponActivity extends AppCompatActivity {
    /**
     * lastSelectedTab is the tab now on screen and the one every reload path reuses; it stays null
     * until the first selectTab call.
     */
    private View lastSelectedTab,my_coupons_tab,new_coupons_tab,no_coupons_layout,o2o_coupons_layout_parent;
    private LinearLayout new_coupons_linear_layout_parent,new_coupons_linear_layout,my_coupons_linear_layout,o2o_coupons_layout;
    private CardView new_coupons_notification_card;
    private AppController appController;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Handle of the latest coupon list request; both its success and error callbacks clear it, so
     * onResume reads null as no list request waiting for an answer.
     */
    private Disposable getCouponListApiDisposable;
    /**
     * Shared by both answers on the claimable tab: slot 0 counts how many of the two requests have
     * answered, and slot 1 sums the items they returned. Both initialise methods reset it to zero
     * before starting their requests.
     */
    private int[] calledTimesAmount=new int[2];
    /**
     * Holds the id and title of the checked gift; the claim button sends a request only when it
     * has an id.
     */
    private JSONObject selectGiftJson;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_coupon);
        try {
            AppController.setLightStatusBar_White(this,R.id.rootLayout);
            findViewById(R.id.back).setOnClickListener(v->onBackPressed());
            o2o_coupons_layout_parent=findViewById(R.id.o2o_coupons_layout_parent);
            o2o_coupons_layout=findViewById(R.id.o2o_coupons_layout);
            no_coupons_layout=findViewById(R.id.no_coupons_layout);
            refreshLayout=findViewById(R.id.swipeLayout);
            appController=(AppController)getApplication();
            my_coupons_tab=findViewById(R.id.my_coupons_tab);
            new_coupons_tab=findViewById(R.id.new_coupons_tab);
            appController.onMessageCenterPush(getIntent().getExtras());
            new_coupons_linear_layout_parent=findViewById(R.id.new_coupons_linear_layout_parent);
            new_coupons_linear_layout=findViewById(R.id.new_coupons_linear_layout);
            my_coupons_linear_layout=findViewById(R.id.my_coupons_linear_layout);
            new_coupons_notification_card=findViewById(R.id.tab_red_card);



            // A pull reloads whichever tab is showing; the list request's callbacks turn the
            // spinner off again.
            refreshLayout.setOnRefreshListener(() -> {
                selectTab(lastSelectedTab);
            });
            my_coupons_tab.setOnClickListener(v->selectTab(v));
            new_coupons_tab.setOnClickListener(v->selectTab(v));

            // An open_tab of 1, or no extras at all, opens the held-coupons tab; any other value,
            // for example 2, opens the claimable tab.
            int openTab=1;
            if(getIntent().getExtras()!=null){
                openTab=getIntent().getExtras().getInt("open_tab",1);
            }
            selectTab(openTab==1?my_coupons_tab:new_coupons_tab);
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        checkNew();
        // If the request started from onCreate has not answered yet, this skips a second load;
        // otherwise, such as on return from another screen, the current tab is reloaded.
        if(getCouponListApiDisposable==null){
            selectTab(lastSelectedTab);
        }
    }
    public void checkNew(){
        try {
            // The card is hidden before asking, so it shows only when a successful answer carries
            // data.hasNew true; a missing flag reads as false through optBoolean.
            new_coupons_notification_card.setVisibility(View.INVISIBLE);
            appController.getTokenUserAction("https://test-api.example/serve/product/coupon/checkNew", new JSONObject(), status -> {
                if(status.succes){
                    new_coupons_notification_card.setVisibility(status.data.getJSONObject("data").optBoolean("hasNew")?View.VISIBLE:View.INVISIBLE);
                }else{
                    System.out.println(status.data);
                    Toast.makeText(this, status.data.optString("msg"),Toast.LENGTH_LONG).show();
                }
            }, throwable -> throwable.printStackTrace());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing the pending list request stops its callbacks from running after the screen is
        // gone.
        if (getCouponListApiDisposable != null) {
            getCouponListApiDisposable.dispose();
            getCouponListApiDisposable = null;
        }
    }
    private void selectTab(View clickedTab){
        try {
            // The previous tab goes back to gray normal text with an accent underline before the
            // new one gets bold text and a blue underline.
            if(lastSelectedTab!=null){
                ((TextView)lastSelectedTab.findViewById(R.id.tab_title)).setTextColor(AppController.colorLightGray_grayer);
                ((TextView)lastSelectedTab.findViewById(R.id.tab_title)).setTypeface(null, Typeface.NORMAL);
                lastSelectedTab.findViewById(R.id.tab_line).setBackgroundColor(AppController.colorAccent);
            }
            lastSelectedTab=clickedTab;
            ((TextView)lastSelectedTab.findViewById(R.id.tab_title)).setTextColor(AppController.colorGray);
            ((TextView)lastSelectedTab.findViewById(R.id.tab_title)).setTypeface(null, Typeface.BOLD);
            lastSelectedTab.findViewById(R.id.tab_line).setBackgroundColor(AppController.colorBlue);
            // The empty view is hidden up front and shown again only by the list callbacks, once
            // the answers prove there is nothing to show.
            no_coupons_layout.setVisibility(View.GONE);
            // Tabs are matched by identity, so only the two tab views stored in onCreate load
            // anything.
            if(clickedTab==my_coupons_tab){
                initialise_my_coupons_tab();
            }else if(clickedTab==new_coupons_tab){
                initialise_new_coupons_tab();
            }else{
                System.out.println("Error.. Wrong tab");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void initialise_my_coupons_tab() throws Exception{
        calledTimesAmount[0]=0;
        calledTimesAmount[1]=0;
        my_coupons_linear_layout.setVisibility(View.VISIBLE);
        new_coupons_linear_layout_parent.setVisibility(View.GONE);
        // This tab depends on a single request, so its callback alone decides the empty view: zero
        // items shows it and any other count hides it.
        getCouponsList("https://test-api.example/serve/product/coupon/record/myCouponList",my_coupons_linear_layout,jsonArray->no_coupons_layout.setVisibility(jsonArray.length()!=0?View.GONE:View.VISIBLE));
    }
    private void initialise_new_coupons_tab()throws Exception{
        calledTimesAmount[0]=0;
        calledTimesAmount[1]=0;
        new_coupons_linear_layout_parent.setVisibility(View.VISIBLE);
        my_coupons_linear_layout.setVisibility(View.GONE);
        // the empty view is decided only after both the coupon list and the gift list have answered
        getCouponsList("https://test-api.example/serve/product/coupon/list",new_coupons_linear_layout,jsonArray -> {
            // Example: the coupon list returns 0 items and the gift list 3, in either order. After
            // the first answer slot 0 is 1 and nothing changes; after the second the array is [2,
            // 3], so the empty view stays hidden. If either request fails, its consumer never runs
            // and slot 0 stays below 2, so the empty view stays hidden.
            calledTimesAmount[0]=calledTimesAmount[0]+1;
            calledTimesAmount[1]=calledTimesAmount[1]+jsonArray.length();
            if(calledTimesAmount[0]>=2){
                no_coupons_layout.setVisibility(calledTimesAmount[1]!=0?View.GONE:View.VISIBLE);
            }
        });
        // getPromotionalGiftsList runs its first consumer, which builds the gift section, before
        // this counting consumer.
        attachPromotionalGiftsUi(jsonArray -> {
            calledTimesAmount[0]=calledTimesAmount[0]+1;
            calledTimesAmount[1]=calledTimesAmount[1]+jsonArray.length();
            if(calledTimesAmount[0]>=2){
                no_coupons_layout.setVisibility(calledTimesAmount[1]!=0?View.GONE:View.VISIBLE);
            }
        });
    }
    private void getCouponsList(String url,LinearLayout linearLayout,Consumer<JSONArray> consumer)throws Exception{
        // A single page of up to 100 coupons is requested, and no further page is ever fetched.
        JSONObject sendingJson=new JSONObject()
                .put("pageNum",1)
                .put("pageSize",100);
        // The handle is stored so onDestroy can cancel the request. Each callback clears it first
        // and stops the spinner, whatever the outcome.
        getCouponListApiDisposable=appController.getTokenUserAction(url,sendingJson, status -> {
            getCouponListApiDisposable=null;
            refreshLayout.setRefreshing(false);
            if(status.succes){
                // Rows are rebuilt before the consumer runs, so the empty-view decision sees the
                // same array that was drawn.
                addCouponItems(status.data.getJSONObject("data").getJSONArray("dataList"),linearLayout);
                consumer.accept(status.data.getJSONObject("data").getJSONArray("dataList"));
            }else{
                System.out.println(status.data);
                Toast.makeText(this, status.data.optString("msg"),Toast.LENGTH_LONG).show();
            }
        }, throwable -> {
            getCouponListApiDisposable=null;
            throwable.printStackTrace();
            refreshLayout.setRefreshing(false);
        });
        // The spinner is turned on right after the request is issued, and both callbacks turn it
        // off.
        refreshLayout.setRefreshing(true);
    }
    private void getPromotionalGiftsList(Consumer<JSONArray> consumer0,Consumer<JSONArray> consumer1){
        try {
            appController.getTokenUserAction("https://test-api.example/app/merchant/promotion/gift/defaultList", new JSONObject(), status -> {
                if(status.succes){
                    // The same data array goes first to the UI builder and then to the counting
                    // consumer; on a failed status neither consumer runs.
                    consumer0.accept(status.data.optJSONArray("data"));
                    consumer1.accept(status.data.optJSONArray("data"));
                }else{
                    System.out.println(status.data);
                    Toast.makeText(this, status.data.optString("msg"),Toast.LENGTH_LONG).show();
                }
            }, throwable -> throwable.printStackTrace());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void attachPromotionalGiftsUi(Consumer<JSONArray> consumer) {
        getPromotionalGiftsList(jsonArray -> {
            // An empty gift list hides the whole section but still reaches the counting consumer
            // with length 0.
            if (jsonArray.length() == 0) {
                o2o_coupons_layout_parent.setVisibility(View.GONE);
            } else {
                // The selection object is created only the first time a non-empty gift list
                // arrives.
                if(selectGiftJson==null){
                    selectGiftJson=new JSONObject();
                }
                o2o_coupons_layout_parent.setVisibility(View.VISIBLE);
                o2o_coupons_layout_parent.findViewById(R.id.select_o2o).setOnClickListener(v -> {
                    try {
                        // Claiming needs a checked gift; without an id the user gets the
                        // select-at-least-one message and nothing is sent.
                        if(selectGiftJson.has("id")){
                            JSONObject sendingJson=new JSONObject().put("promotionGiftId",selectGiftJson.opt("id"));
                            appController.postJsonTokenUserAction("https://test-api.example/app/merchant//promotion/gift/record/freeGet",sendingJson,status -> {
                                if(status.succes){
                                    // A successful claim reloads the current tab, so coupons and
                                    // gifts are fetched again.
                                    selectTab(lastSelectedTab);
                                    Toast.makeText(this,"恭喜您，VIP权益及"+selectGiftJson.getString("title")+"领取成功",Toast.LENGTH_LONG).show(); //恭喜-权益领取成功
                                }else{
                                    Toast.makeText(this, status.data.optString("msg"),Toast.LENGTH_LONG).show();
                                    System.out.println(status.data);
                                }
                            },th->{
                                th.printStackTrace();
                                appController.onUniversalError(th,null);
                            });
                        }else{
                            Toast.makeText(this,getString(R.string.select_atleast_one),Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                appController.setTextOnTextView(o2o_coupons_layout_parent, R.id.o2o_coupons_num, "以下福利" + jsonArray.length()+"选1");
                LayoutInflater inflater = LayoutInflater.from(this);
                // Every checkbox of this build is kept here so that checking one can uncheck the
                // rest.
                CheckBox[] checkBoxes = new CheckBox[jsonArray.length()];
                int itemWidth = appController.returnPixelFromDPI(65);
                int itemHeight = appController.returnPixelFromDPI(55);
                // Old gift rows are removed so that a reload replaces them instead of stacking
                // duplicates.
                o2o_coupons_layout.removeAllViews();
                for (int x = 0; x < jsonArray.length(); x++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(x);
                    View view = inflater.inflate(R.layout.choose_sos_server_list_item, null);
                    CheckBox checkBox = view.findViewById(R.id.select_gift_checkbox);
                    checkBoxes[x] = checkBox;
                    view.findViewById(R.id.gift_first_item_badge).setVisibility(View.INVISIBLE);
                    appController.setTextOnTextView(view, R.id.gift_title, jsonObject.optString("title", ""));
                    appController.setTextOnTextView(view, R.id.gift_description, jsonObject.optString("description", ""));
                    ImageView item_image = view.findViewById(R.id.gift_img);
                    appController.imageLoader.downloadCustomURL(jsonObject.getString("coverImage").trim(), item_image, itemWidth, itemHeight);

                    // Checking a gift records its id and title and unchecks the others. Each of
                    // those unchecks fires this listener with isChecked false, and the id
                    // comparison keeps that call from wiping the new choice. Example: gift 4 is
                    // checked and the user checks gift 9; the selection becomes 9, gift 4 is
                    // unchecked, and its listener sees stored id 9 rather than 4, so it leaves the
                    // selection alone.
                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        try{
                        if (isChecked) {
                            // optInt stores 0 when the gift has no id.
                            selectGiftJson.put("id", jsonObject.optInt("id"));
                            selectGiftJson.put("title", jsonObject.optString("title"));
                            for (CheckBox eachCheckBox : checkBoxes) {
                                if (eachCheckBox != checkBox) {
                                    eachCheckBox.setChecked(false);
                                }
                            }
                        } else {
                            if (selectGiftJson.has("id") && selectGiftJson.optInt("id") == jsonObject.optInt("id")) {
                                    selectGiftJson.remove("id");
                                    selectGiftJson.remove("title");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    o2o_coupons_layout.addView(view);
                }
            }
        },consumer);
    }
    private void addCouponItems(JSONArray jsonArray,LinearLayout linearLayout)throws Exception{
        // Rows are cleared first so that each reload replaces the list.
        linearLayout.removeAllViews();
        LayoutInflater inflater=LayoutInflater.from(this);
        for(int x=0;x<jsonArray.length();x++){
            JSONObject oneObject=jsonArray.getJSONObject(x);
            int couponType=oneObject.optInt("type");
            int status=oneObject.optInt("status");
            View childView;
            // Layout choice: a status 0 coupon of type 1 uses the red row, a status 0 coupon of
            // type 2 the pink row, and every other combination, including any non-zero status, the
            // white row.
            if(couponType==1&&status==0){
                childView=inflater.inflate(R.layout.user_coupon_item_red, linearLayout,false);
            }else if(couponType==2&&status==0){
                childView=inflater.inflate(R.layout.user_coupon_item_pink, linearLayout,false);
            }else{
                childView=inflater.inflate(R.layout.user_coupon_item_white, linearLayout,false);
            }
            appController.setTextOnTextView(childView,R.id.coupon_name,oneObject.optString("name"));
            appController.setTextOnTextView(childView,R.id.coupon_description,oneObject.optString("description"));
            appController.setTextOnTextView(childView,R.id.coupon_typeName,oneObject.optString("typeName"));
            appController.setTextOnTextView(childView,R.id.coupon_priceCondition,oneObject.optString("priceCondition"));
            appController.setTextOnTextView(childView,R.id.coupon_discount,appController.correctPrice(oneObject.optString("discount")));
            appController.setTextOnTextView(childView,R.id.coupon_beginDate_endDate,oneObject.optString("beginDate")+"-"+oneObject.optString("endDate"));

            // Only status 0 rows get an action, and the list they are added to decides which: held
            // coupons open the place where they can be used, and claimable ones post a claim.
            if(status==0){
                if(linearLayout==my_coupons_linear_layout){
                    appController.setTextOnTextView(childView,R.id.coupon_click_button,"去使用").setVisibility(View.VISIBLE);
                    childView.findViewById(R.id.coupon_checkbox_img).setVisibility(View.GONE);
                    childView.setOnClickListener(v->UserCouponActivity.openCouponClickActivity(appController,this,oneObject));
                }else if(linearLayout==new_coupons_linear_layout){
                    appController.setTextOnTextView(childView,R.id.coupon_click_button,"立即领取").setVisibility(View.VISIBLE);
                    childView.setOnClickListener(v->selectCoupon(childView,oneObject));
                    childView.findViewById(R.id.coupon_checkbox_img).setVisibility(View.GONE);
                }
            }else{
                ImageView statusImage=childView.findViewById(R.id.coupon_expire_used_image_view);
                // Status 1 shows the used stamp; any other non-zero status shows the expired
                // stamp.
                statusImage.setImageResource(status==1?R.drawable.used_user_coupon:R.drawable.expired_user_coupon);
            }
            linearLayout.addView(childView);
        }
    }
    /**
     * Routes a held coupon by useLimit: 0 or 4 open the mall, 1 or 2 a category page, 3 a product
     * or product list, and 5 the vaccine detail page or a new-product list. Any other value opens
     * nothing, and a missing useLimit or relateIds throws and is only logged. The method is static
     * and takes the controller and activity as arguments, so it needs no instance of this screen.
     */
    public static void openCouponClickActivity(AppController appController,Activity activity,JSONObject jsonObject){
        try {
            int useLimit = jsonObject.getInt("useLimit");
            if (useLimit == 0 || useLimit==4) {
                appController.openActivity(activity,ShoppingMallActivity.class);
            } else if (useLimit == 1 || useLimit==2) {
                // content1 is the first related id and content2 the second, or the first again
                // when there is only one: [7] gives 7 and 7, and [7, 9] gives 7 and 9. An empty
                // array throws at getInt(0), so nothing opens.
                JSONArray relateIds=jsonObject.getJSONArray("relateIds");
                JSONObject sendingJSON=new JSONObject()
                        .put("name","")
                        .put("content1",relateIds.getInt(0));
                if(relateIds.length()==1){
                    sendingJSON.put("content2",relateIds.getInt(0));
                }else{
                    sendingJSON.put("content2",relateIds.getInt(1));
                }
                Bundle bundle=new Bundle();
                bundle.putString("data",sendingJSON.toString());
                appController.openActivity(activity, ShoppingCategoryPageActivity.class,bundle);
            } else if (useLimit == 3) {
                Bundle bundle =new Bundle();
                // A single related id opens that product directly, parsed from its string form;
                // several ids pass the whole array as text to the list screen.
                if(jsonObject.getJSONArray("relateIds").length()==1){
                    bundle.putInt("productId", Integer.parseInt(jsonObject.getJSONArray("relateIds").get(0).toString()));
                    appController.openActivity(activity, ProductDetailsActivity.class,bundle);
                }else{
                    bundle.putString("data",jsonObject.getJSONArray("relateIds").toString());
                    appController.openActivity(activity, ProductListActivity.class,bundle);
                }
            } else if (useLimit == 5) {
                Bundle bundle= new Bundle();
                if(jsonObject.getJSONArray("relateIds").length()==1){
                    bundle.putInt("productId", Integer.parseInt(jsonObject.getJSONArray("relateIds").get(0).toString()));
                    appController.openActivity(activity, VaccineProductDetailsActivity_ChatPage.class,bundle);
                }else{
                    bundle.putString("data",jsonObject.getJSONArray("relateIds").toString());
                    // In this case the list screen also gets the name of the TYPE_NEW product
                    // type.
                    bundle.putString("productType", ProductRecyclerItem.ProductType.TYPE_NEW.name());
                    appController.openActivity(activity, ProductListActivity.class,bundle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Claims one coupon by its id. The row is made unclickable while the post is out and clickable
     * again in both callbacks, which blocks repeated taps on that row until an answer arrives.
     */
    private void selectCoupon(View childView,JSONObject oneObject){
        try {
            JSONObject sendingJson=new JSONObject().put("couponId",oneObject.opt("id"));
            appController.postJsonTokenUserAction("https://test-api.example/serve/product/coupon/record/getCoupon", sendingJson, status -> {
                refreshLayout.setRefreshing(false);
                childView.setClickable(true);
                if(status.succes){
                    // A successful claim reloads the tab, so the rows are redrawn from fresh data.
                    selectTab(lastSelectedTab);
                    Toast.makeText(this, "优惠券领取成功",Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(this, status.data.optString("msg"),Toast.LENGTH_LONG).show();
                    System.out.println(status.data);
                }
            }, th -> {
                th.printStackTrace();
                refreshLayout.setRefreshing(false);
                childView.setClickable(true);
            });
            refreshLayout.setRefreshing(true);
            childView.setClickable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
