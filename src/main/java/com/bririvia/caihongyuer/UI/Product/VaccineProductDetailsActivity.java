/*
 * Shows one vaccine product and lets the user book it. onCreate loads the product in two chained
 * requests, by mirror id and then by product id, and copies the second response's mirrorInfos into
 * productData before addProductData fills the page. Everything after that reads productData. The
 * scroll view and a pinned tab bar stay in step in both directions, and a barrage strip cycles
 * through random order snippets while the screen is started. Two lazily built bottom sheets share
 * one dim view: one shares the product to WeChat, the other picks a province and a service mirror.
 * That choice writes the selected* fields, which buyNow forwards to the order screen, or it
 * toggles a restock subscription when stock is zero.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Conversation.ChatActivity;
import com.bririvia.caihongyuer.UI.UGCProductReview.VaccineProductUGCReviewListActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.bririvia.caihongyuer.Utility.ImageAndVideoViewPagerAdapter;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import java8.util.function.Function;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nearly all UI is built after the product loads, so most fields stay null until addProductData
 * runs. Handlers reached before that point check for null or are not yet attached.
 */
public class VaccineProductDetailsActivity extends AppCompatActivity {
    /**
     * Mirror id this screen was opened with. It comes from the intent extras, where getInt yields
     * 0 if it is absent. It picks the default province and service chip and goes into the share
     * link.
     */
    private int productMirrorId;
    private AppController appController;
    /**
     * Passed through unchanged to the order confirmation screen. It defaults to an empty string
     * when the extra is absent.
     */
    private String crm_id;
    /**
     * Null until the first detail request succeeds. The second request adds mirrorInfos to it, and
     * every later builder and handler reads from it.
     */
    private JSONObject productData;
    private View product_root_layout;
    /**
     * Created on the first share tap and reused afterwards. onBackPressed collapses it before
     * leaving the screen.
     */
    private BottomSheetBehavior sharePostBottomSheet;

    private View share_product, share_product_1;
    private View barrageListLayout;

    /**
     * Inflated on first use by openVaccineServiceInjectInfoView. onBackPressed closes it when it
     * is fully shown.
     */
    View vaccine_service_inject_info;

    private LinearLayout vaccine_product_reviews_linear_layout;

    /**
     * Tab currently drawn as selected. selectTab repaints this one as unselected before it
     * highlights the new tab.
     */
    private View lastSelectedTab;


    //product specification in bottom sheet
    private BottomSheetBehavior<View> productSpecificationsBottomSheet;
    /**
     * Shared by both bottom sheets and the subscription pop-up. Each opener reassigns its click
     * listener, so a tap on the dim area closes whatever is currently on top.
     */
    private View dim_view; //dim background
    /**
     * Notice pop-up shown before a restock subscription is sent. Its confirm button runs the
     * deferred subscribe request.
     */
    private View subscription_pop_up_view;

    /**
     * String id of the mirror chip last acted on. A click on a chip with the same id is ignored,
     * which stops onMirrorSelected from running again.
     */
    private String selectedSkuId = null;
    /**
     * Written by onMirrorSelected; buyNow sends it as payPrice. optDouble makes it NaN when the
     * mirror has no payPrice.
     */
    private double selectedPayPrice = 0;
    /**
     * Null until some mirror is chosen. buyNow uses null to decide whether to open the spec sheet
     * instead of ordering.
     */
    private Long selectedProductMirrorId;
    /**
     * The chosen mirror's JSON object. The subscription handlers also cache its hasSubscribe flag
     * on it, so reselecting that mirror needs no new request.
     */
    private JSONObject selectedMirror;
    /**
     * Stock count of the chosen mirror. Above 0 the confirm button orders; otherwise it toggles
     * the restock subscription.
     */
    private int selectedMirrorEffectNum = 0;
    /**
     * Holds whichever barrage step is pending: the list request, the slide-out-and-wait chain, or
     * the 10-second display timer. It is null when nothing is pending, and onStop disposes
     * whatever it holds.
     */
    private Disposable barrageListLayoutDisposable;

    /**
     * Only assigned on the video path of the top pager. onStop forwards the stop event to it when
     * it exists.
     */
    private ImageAndVideoViewPagerAdapter imageAndVideoViewPagerAdapter;

    /**
     * False until the image pager builds its first page. That page takes the byte-download path
     * that resizes the pager; every later page loads normally.
     */
    private boolean refreshedCoverImageList = false;
    private String selected_sku_name;
    /**
     * Service chip drawn as selected. It is reset whenever the province changes, because the
     * service row is rebuilt.
     */
    private TextView lastSelectedProductSku = null;
    private TextView lastSelectedProvinceSku = null;


    /**
     * Any result with RESULT_OK closes this screen, whatever the request code. The order screen is
     * the only activity started for a result here, so a completed order returns the user past the
     * product page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == RESULT_OK) {
            this.finish();
        }

    }

    /**
     * Without a chosen mirror this opens the spec sheet instead of ordering. With one, it sends a
     * copy of productData plus the selection to the order confirmation screen.
     */
    private void buyNow() {

        try {

            if (selectedProductMirrorId == null) {
                openProductSpecifications();
            } else {

                // The toString and parse round trip makes a new object. The keys added below
                // therefore leave productData untouched, and later orders from this screen start
                // from the same base.
                JSONObject jsonObject = new JSONObject(productData.toString());
                // Price and city come from the selected mirror rather than the product. specName
                // is the area-plus-name label built in onMirrorSelected.
                jsonObject.put("productMirrorId", selectedProductMirrorId)
                        .put("payPrice", selectedPayPrice)
                        .put("price", selectedMirror.opt("price"))
                        .put("cityName", selectedMirror.optString("areaName"))
                        .put("specName", selected_sku_name);

                Bundle bundle = new Bundle();
                bundle.putString("data", jsonObject.toString());
                bundle.putString("crm_id", crm_id);

                appController.openActivityForResult(this, ConfirmVaccineOrderActivityNew.class, 0, bundle);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vaccine_product_details);

        try
        {



            View back_btn = findViewById(R.id.back);
            back_btn.setOnClickListener(v -> onBackPressed());
            // Alpha 115 out of 255 leaves the back button's background partly see-through over the
            // header image.
            back_btn.getBackground().setAlpha(115);

            appController = (AppController) getApplication();

            // getExtras is dereferenced directly, so the screen expects to be opened with extras.
            // A missing crm_id becomes an empty string.
            crm_id = getIntent().getExtras().getString("crm_id", "");

            productMirrorId = getIntent().getExtras().getInt("productMirrorId");

            product_root_layout = findViewById(R.id.product_root_layout);

            dim_view = findViewById(R.id.dim_view);

            subscription_pop_up_view = findViewById(R.id.subscription_pop_up_view);

            TextView subscribeNoticeTxtView = subscription_pop_up_view.findViewById(R.id.subscribeNoticeTxtView);
            subscribeNoticeTxtView.setMovementMethod(new ScrollingMovementMethod());

            // The page stays invisible until addProductData fades it in from its finally block,
            // whether or not filling succeeded.
            product_root_layout.setAlpha(0);

            appController.onMessageCenterPush(getIntent().getExtras());

            // The first request is keyed by productMirrorId and yields productId. The second
            // request is keyed by productId and only supplies mirrorInfos. addProductData runs
            // only after both have succeeded.
            appController.getTokenUserAction("https://api.example/serve/product/o2o/product/vaccinationDetail"
                    , new JSONObject().put("productMirrorId", productMirrorId)
                    , dataResponse -> {

                        if (dataResponse.succes) {
                            productData = dataResponse.data.getJSONObject("data");
                            int productId = productData.getInt("productId");

                            System.out.println(productData);

                            appController.getTokenUserAction("https://api.example/serve/product/o2o/product/vaccinationDetail2"
                                    , new JSONObject().put("productId", productId)
                                    , dataResponse2 -> {
                                        if (dataResponse2.succes) {

                                            JSONObject productData2 = dataResponse2.data.getJSONObject("data");
                                            // mirrorInfos is the only field taken from the second
                                            // response. opt stores null if it is missing, and the
                                            // spec sheet then fails when it reads the list.
                                            productData.put("mirrorInfos", productData2.opt("mirrorInfos"));
                                            addProductData();
                                        } else {
                                            System.out.println(dataResponse2.data);
                                            Toast.makeText(this, dataResponse2.data.optString("msg"), Toast.LENGTH_LONG).show();
                                            // On failure the screen backs out. No bottom sheet or
                                            // info panel exists yet at this point, so
                                            // onBackPressed reaches the plain back navigation.
                                            VaccineProductDetailsActivity.this.onBackPressed();
                                        }
                                    }
                                    , vError -> {
                                        // The fixed fallback message is shown through the app-wide
                                        // error handler, and then the screen closes.
                                        appController.onUniversalError(vError, "商城休息中，可咨询彩育微信客服");
                                        VaccineProductDetailsActivity.this.onBackPressed();
                                    });
                        } else {
                            System.out.println(dataResponse.data);
                            Toast.makeText(this, dataResponse.data.optString("msg"), Toast.LENGTH_LONG).show();
                            VaccineProductDetailsActivity.this.onBackPressed();
                        }

                    },
                    vError -> {
                        appController.onUniversalError(vError, "商城休息中，可咨询彩育微信客服");
                        VaccineProductDetailsActivity.this.onBackPressed();
                    });


            findViewById(R.id.contact_customer_care).setOnClickListener(v -> {
                tryMessagingCompany();
                appController.onNewEvent("event28", null);

            });


            share_product = findViewById(R.id.share_product);
            share_product.getBackground().setAlpha(115);

            share_product_1 = findViewById(R.id.share_product_1);

            ScrollView scrollView = findViewById(R.id.product_scroll_view);
            View product_tab = findViewById(R.id.product_tab);
            View product_brief_linear_layout = findViewById(R.id.product_brief_linear_layout);

            vaccine_product_reviews_linear_layout = findViewById(R.id.vaccine_product_reviews_linear_layout);

            // The tab bar fades in over the first 200dp of scrolling. For example, with 200dp
            // equal to 600px, a scrollY of 300 gives alpha 0.5, and anything past 600 stays at 1.
            final float scroll_distance = appController.returnPixelFromDPI(220 - 20);

            View product_brief_product_tab = findViewById(R.id.product_brief_product_tab);
            View product_reviews_product_tab = findViewById(R.id.product_reviews_product_tab);
            View product_details_product_tab = findViewById(R.id.product_details_product_tab);

            final int actionBarHeight = appController.getActionBarHeight();
            final int extraDistance = appController.returnPixelFromDPI(5);

            scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {

                int scrollY = scrollView.getScrollY();


                if (scrollY > scroll_distance) {
                    product_tab.setAlpha(1);
                } else {
                    // Math.abs keeps alpha non-negative if the scroll view reports a negative
                    // offset.
                    product_tab.setAlpha(Math.abs(scrollY) / scroll_distance);
                }


                // A height of 0 means the brief section has not been laid out yet. Tab syncing is
                // skipped so it does not jump to details on an empty layout.
                if (product_brief_linear_layout.getHeight() > 0) {
                    // The offset adds the action bar height plus 5dp, so a section counts as
                    // reached once its top passes under the pinned tab bar. Example with brief
                    // 1000, reviews 300, bar 150 and extra 15: scrollY 840 gives 1005 and selects
                    // reviews, and scrollY 1140 gives 1305 and selects details.
                    int fakeScrollY = scrollY + actionBarHeight + extraDistance;
                    if (fakeScrollY > (product_brief_linear_layout.getHeight() + vaccine_product_reviews_linear_layout.getHeight())) {

                        selectTab(product_details_product_tab);

                    } else if (fakeScrollY > product_brief_linear_layout.getHeight()) {
                        selectTab(product_reviews_product_tab);
                    } else {
                        selectTab(product_brief_product_tab);
                    }
                }

            });

            // Each tab click highlights the tab at once and scrolls to the matching section top.
            // The scroll listener then confirms the same tab as the scroll settles.
            product_brief_product_tab.setOnClickListener((View v) -> {
                selectTab(v);
                scrollView.smoothScrollTo(0, 0);

            });

            product_reviews_product_tab.setOnClickListener(v -> {
                selectTab(v);
                // The target is brief height minus the bar height, so the offset becomes brief
                // height plus 5dp. That passes the reviews threshold in the listener above.
                scrollView.smoothScrollTo(0, product_brief_linear_layout.getHeight() - actionBarHeight);

            });

            product_details_product_tab.setOnClickListener(v -> {
                selectTab(v);
                // The target is brief plus reviews minus (bar minus 5dp), so the offset becomes
                // brief plus reviews plus 10dp. That lands just past the details threshold.
                scrollView.smoothScrollTo(0, product_brief_linear_layout.getHeight() + vaccine_product_reviews_linear_layout.getHeight() - (actionBarHeight - extraDistance));

            });

            // The first tab starts as current, so the first selectTab call has a tab to repaint.
            lastSelectedTab = product_brief_product_tab;

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Runs on every scroll event, even when the tab has not changed. Repainting the old tab and
     * then highlighting the new one gives the same result when they are the same view.
     */
    private void selectTab(View v) {

        if (lastSelectedTab != null) {
            lastSelectedTab.findViewById(R.id.line).setBackgroundColor(AppController.colorAccent);
            ((TextView) lastSelectedTab.findViewById(R.id.title)).setTextColor(AppController.colorLightGray_grayer);
        }

        lastSelectedTab = v;

        lastSelectedTab.findViewById(R.id.line).setBackgroundColor(AppController.colorPink);
        ((TextView) lastSelectedTab.findViewById(R.id.title)).setTextColor(AppController.colorGray);


    }

    /**
     * Logged-in users get a company chat opened from the server's conversation data. Everyone else
     * is sent to the WeChat login activity.
     */
    private void tryMessagingCompany() {

        if (AppController.userHasLogin) {


            try {

                // The response's conversation object is reshaped into the data bundle that
                // ChatActivity reads. getString and getJSONObject throw on any missing key, and
                // the handler then gives up before opening the chat.
                appController.postUidUserAction("/conversation/message_company", new JSONObject(), response -> {

                    if (response.succes) {
                        Bundle bundle = new Bundle();

                        JSONObject conversation = response.data.getJSONObject("data").getJSONObject("conversation");

                        JSONObject ob_data = new JSONObject().put("conversation_id", conversation.getString("conversation_id"))
                                .put("type", conversation.getString("type"))
                                .put("isPrivate", true);

                        // The app name is the fallback chat title, used unless the conversation
                        // carries a user_data nickname.
                        String friendName = getString(R.string.app_name);

                        if (conversation.has("user_data") && conversation.getJSONObject("user_data").has("nickname")) {

                            friendName = conversation.getJSONObject("user_data").getString("nickname");

                        }

                        ob_data.put("friend_uid", conversation.getString("friend_uid"));
                        ob_data.put("friend_type", conversation.getString("friend_type"))
                                .put("friend_name", friendName);
                        // The server's intent object is updated in place with the chat title
                        // before it is copied into ob_data below.
                        conversation.getJSONObject("intent")
                                .put("intent_name", friendName);

                        if (conversation.has("background_pic")) {
                            ob_data.put("background_pic", conversation.getJSONObject("background_pic"));
                        }

                        ob_data.put("intent", conversation.getJSONObject("intent"));
                        bundle.putString("data", ob_data.toString());

                        appController.openActivity(this, ChatActivity.class, bundle);

                    } else {

                        // A server reply without succes shows a fixed offline notice rather than
                        // opening a chat.
                        Toast.makeText(this, "客官，该机构客服暂不在线", Toast.LENGTH_LONG).show();

                    }

                }, vError -> vError.printStackTrace());


            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            appController.openActivity(this, WXEntryActivity.class);

        }

    }


    /**
     * The id must belong to a TextView in this activity's layout, or the cast throws.
     */
    private void setTextInTextView(int id, String value) {
        ((TextView) findViewById(id)).setText(value);
    }

    /**
     * Fills the page from productData in order: header texts, prices, district summary, one
     * review, parameters, top pager, warranties, HTML details, the booking button, the barrage
     * strip and the category info. A JSON error aborts the steps after it, but the finally block
     * still reveals the page.
     */
    private void addProductData() {
        try {

            setTextInTextView(R.id.stockTitle, productData.optString("stockTitle"));
            setTextInTextView(R.id.specName, productData.optString("specName"));

            // getString and getDouble throw when the key is absent, while the opt calls fall back
            // to empty text. So name, price and payPrice are required.
            setTextInTextView(R.id.product_name, productData.getString("name"));


            double price = productData.getDouble("price");
            double payPrice = productData.getDouble("payPrice");


            // The unit suffix is added only when unit is present and non-empty. The result is "¥",
            // then the correctPrice text, then "/" and the unit.
            setTextInTextView(R.id.product_pay_price, "¥" + appController.correctPrice(payPrice) + (productData.optString("unit", "").isEmpty() ? "" : "/" + productData.optString("unit")));

            // Despite the variable name, this view shows the original list price, which appears
            // struck through next to the pay price.
            TextView product_pay_price = findViewById(R.id.product_price);

            // Share handlers are attached only here, after productData exists, so share never
            // reads a null product.
            share_product.setOnClickListener(v -> openShareProductBottomSheet());
            share_product_1.setOnClickListener(v -> openShareProductBottomSheet());


            // The list price is shown only for a real discount. For example, price 128 with
            // payPrice 99 is shown struck through. A price of 0, or a payPrice at or above the
            // price, hides it with INVISIBLE, which keeps its space in the layout.
            if (price > 0 && payPrice < price) {
                product_pay_price.setPaintFlags(product_pay_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                product_pay_price.setText("¥" + appController.correctPrice(price));
                product_pay_price.setPaintFlags(product_pay_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            } else {
                product_pay_price.setVisibility(View.INVISIBLE);
            }


            View orgsInDistricts_layout = findViewById(R.id.orgsInDistricts_layout);

            // The instanceof check covers a missing or non-object value before optInt is read. The
            // district block is shown only when totalNum is at least 1.
            if ((productData.opt("orgsInDistricts") instanceof JSONObject) && productData.optJSONObject("orgsInDistricts").optInt("totalNum") > 0) {
                orgsInDistricts_layout.setVisibility(View.VISIBLE);
                appController.setTextOnTextView(orgsInDistricts_layout, R.id.orgsInDistricts_totalNum, "共" + productData.optJSONObject("orgsInDistricts").opt("totalNum").toString() + "个");

                findViewById(R.id.orgsInDistricts_see_all).setOnClickListener(v -> {

                    try {
                        Bundle bundle = new Bundle();
                        // The district list travels as a JSON string. A missing districtInfos
                        // array makes toString throw, which the catch below absorbs.
                        bundle.putString("data", productData.optJSONObject("orgsInDistricts").optJSONArray("districtInfos").toString());
                        appController.openActivity(this, VaccineProductDistrictInfosActivity.class, bundle);

                        appController.onNewEvent("event25", null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            } else {
                orgsInDistricts_layout.setVisibility(View.GONE);
            }


            // At most one review is shown, built from commentInfo. The see-all link opens the full
            // list for vaccineInfoId.
            if (productData.has("commentInfo")) {

                vaccine_product_reviews_linear_layout.setVisibility(View.VISIBLE);

                vaccine_product_reviews_linear_layout.findViewById(R.id.vaccine_product_reviews_see_all).setOnClickListener(v -> {

                    try {
                        Bundle bundle = new Bundle();
                        bundle.putLong("vaccineInfoId", productData.optLong("vaccineInfoId"));
                        appController.openActivity(this, VaccineProductUGCReviewListActivity.class, bundle);

                        appController.onNewEvent("event26", null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });


                JSONObject commentInfo = productData.getJSONObject("commentInfo");
                // Inflating with the parent but attachToRoot false gives the row the parent's
                // layout params. addView then attaches it once.
                View view = LayoutInflater.from(this).inflate(R.layout.ugc_product_review_simple, vaccine_product_reviews_linear_layout, false);

                appController.imageLoader.downloadCustomURL(commentInfo.optString("headImg"), ((ImageView) view.findViewById(R.id.user_profile_pic)), appController.returnPixelFromDPI(46), appController.returnPixelFromDPI(46));

                appController.setTextOnTextView(view, R.id.user_nickname, commentInfo.optString("nickname"));
                appController.setTextOnTextView(view, R.id.ugc_content_text, commentInfo.optString("content"));
                ((RatingBar) view.findViewById(R.id.product_ratings_view)).setRating(commentInfo.optInt("star"));


                vaccine_product_reviews_linear_layout.addView(view);

            } else {
                vaccine_product_reviews_linear_layout.setVisibility(View.GONE);
            }


            LinearLayout paramInfos_linear_layout = findViewById(R.id.paramInfos_linear_layout);

            appController.setTextOnTextView(paramInfos_linear_layout, R.id.vaccineName, productData.optString("vaccineName"));


            // paramInfos is required; if it is missing, every step after this is skipped. Each
            // entry becomes one small gray "title :  value" line.
            JSONArray jsonArray = productData.getJSONArray("paramInfos");

            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams2.topMargin = appController.returnPixelFromDPI(2);
            layoutParams2.bottomMargin = appController.returnPixelFromDPI(2);

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                TextView textView = new TextView(this);
                textView.setText(jsonObject.optString("title") + " :  " + jsonObject.optString("value"));
                textView.setTextSize(12);
                textView.setTextColor(AppController.colorLightGray_grayer);

                paramInfos_linear_layout.addView(textView, layoutParams2);

            }

            // hasVideo picks the pager variant. The video pager puts the header video first, while
            // the image pager sizes itself from the first image.
            if (productData.optBoolean("hasVideo", false)) {
                this.addProductViewPagerImagesWithVideo();
            } else {
                this.addProductViewPagerImages();
            }


            this.addProductWarrantyList();

            this.addProductDetailImages();

            // The booking button is set to full opacity and made clickable only once the product
            // data has filled the page.
            TextView buy_now_btn = findViewById(R.id.buy_now);

            buy_now_btn.setText("立即预约");
            buy_now_btn.setAlpha(1);
            buy_now_btn.setClickable(true);

            buy_now_btn.setOnClickListener(v -> {

                // Logged-out users go to WeChat login. Logged-in users get the spec sheet, because
                // a mirror must be chosen before ordering.
                if (AppController.userHasLogin) {
                    if (productData == null) {
                        return;
                    }

                    openProductSpecifications();
                    appController.onNewEvent("event27", null);

                } else {
                    appController.openActivity(this, WXEntryActivity.class);
                }

            });


            // Alpha 200 out of 255 gives the barrage strip a slightly transparent background. The
            // first fetch starts right away, and onStart refetches on later returns.
            barrageListLayout = findViewById(R.id.barrageListLayout);
            barrageListLayout.getBackground().setAlpha(200);
            barrageListLayout.setOnClickListener(v -> appController.onNewEvent("event19", null));

            this.showBarrageListLayout();

            View showDescLayout = findViewById(R.id.showDesc_layout_layout);
            // Without vaccineCategoryInfo the condition row is hidden. With it, a tap opens the
            // injection info panel filled from the same object.
            JSONObject vaccineCategoryInfo = productData.optJSONObject("vaccineCategoryInfo");

            if (vaccineCategoryInfo == null) {
                showDescLayout.setVisibility(View.GONE);
            } else {
                showDescLayout.setVisibility(View.VISIBLE);
                appController.setTextOnTextView(showDescLayout, R.id.showDesc_layout_text, vaccineCategoryInfo.optString("condition"));
                showDescLayout.setOnClickListener(v -> openVaccineServiceInjectInfoView(vaccineCategoryInfo));
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after a JSON error, so a partly filled page still becomes visible instead
            // of staying at alpha 0.
            product_root_layout.animate().alpha(1).start();
        }


    }

    /**
     * One barrage cycle runs in order. A visible strip slides out, the optional delay passes, a
     * random entry slides in from the left, it stays for 10 seconds, and then this method calls
     * itself with a 10-second delay. A null delay, used for the first call, shows an entry at
     * once.
     */
    private void scheduleNextBarrageListItem(Integer delaySeconds, JSONArray jsonArray) {

        // the tag lets callbacks of an older schedule recognise they are stale
        final String barrageTag = Long.toString(System.nanoTime());
        barrageListLayout.setTag(barrageTag);

        // The strip slides off to the right only when it is visible and at rest at translation 0.
        // Otherwise the slide-out step completes immediately.
        Completable slideOut = barrageListLayout.getVisibility() == View.VISIBLE && barrageListLayout.getTranslationX() == 0 ?
                Completable.create(emitter -> barrageListLayout.animate().translationX(DimensionManager.getScreenWidth(this)).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        emitter.onComplete();
                    }
                }).start()).subscribeOn(AndroidSchedulers.mainThread()) : Completable.complete();

        // The stored disposable covers the slide-out and the delay, so onStop can cut the cycle at
        // this stage too.
        barrageListLayoutDisposable = slideOut.andThen(delaySeconds == null ? Completable.complete() : Completable.timer(delaySeconds, TimeUnit.SECONDS))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(() -> {
                    if (barrageListLayout.getTag() != null && barrageListLayout.getTag().equals(barrageTag)) {
                        barrageListLayout.animate().cancel();
                        barrageListLayout.animate().setListener(null);
                        barrageListLayout.setVisibility(View.GONE);
                        barrageListLayout.setTranslationX(-appController.returnPixelFromDPI(200));
                    }
                })
                .subscribe(() -> {

                    // A changed tag means a newer schedule or fetch has taken over, and this
                    // completion does nothing.
                    if (barrageListLayout.getTag() != null && barrageListLayout.getTag().equals(barrageTag)) {
                        barrageListLayoutDisposable = null;

                        // Multiplying the length by a random number in [0, 1) and truncating gives
                        // an index from 0 to length minus 1. With 5 entries and a random value of
                        // 0.73 the index is 3. Callers pass only non-empty arrays.
                        JSONObject jsonObject = jsonArray.getJSONObject((int) (jsonArray.length() * Math.random()));

                        barrageListLayout.setVisibility(View.VISIBLE);
                        // The strip is placed 200dp to the left before it animates to 0, so each
                        // entry slides in from the left edge.
                        barrageListLayout.setTranslationX(-appController.returnPixelFromDPI(200));

                        appController.setTextOnTextView(barrageListLayout, R.id.content, jsonObject.optString("content"));
                        appController.imageLoader.downloadCustomURL(jsonObject.optString("userHead"), ((ImageView) barrageListLayout.findViewById(R.id.userHead)), appController.returnPixelFromDPI(22), appController.returnPixelFromDPI(22));

                        // Clearing the listener drops any end callback left from an earlier
                        // slide-out animation.
                        barrageListLayout.animate().translationX(0).setListener(null).start();

                        // The display timer replaces the stored disposable. Disposing it in onStop
                        // hides and resets the strip without checking the tag.
                        barrageListLayoutDisposable = Completable.timer(10, TimeUnit.SECONDS)
                                .doOnDispose(() -> {
                                    barrageListLayout.animate().cancel();
                                    barrageListLayout.animate().setListener(null);
                                    barrageListLayout.setVisibility(View.GONE);
                                    barrageListLayout.setTranslationX(-appController.returnPixelFromDPI(200));
                                })
                                .subscribe(() -> {
                                    barrageListLayoutDisposable = null;
                                    scheduleNextBarrageListItem(10, jsonArray);
                                }, Throwable::printStackTrace);
                    }
                }, Throwable::printStackTrace);


    }

    /**
     * Cancels whatever barrage step is pending, stamps a new tag and fetches the list. Responses
     * that arrive after a newer call or schedule has changed the tag are ignored.
     */
    private void showBarrageListLayout() {

        try {
            if (barrageListLayoutDisposable != null) {
                barrageListLayoutDisposable.dispose();
                barrageListLayoutDisposable = null;
            }

            final String barrageTag = Long.toString(System.nanoTime());
            barrageListLayout.setTag(barrageTag);

            // The request's disposable is stored so that onStop, or a repeat call, can cancel the
            // fetch before it returns.
            barrageListLayoutDisposable = appController.getTokenUserAction("https://api.example/app/vaccine/vaccine/order/barrageList",
                    new JSONObject()
                    , response -> {
                        if (barrageListLayout.getTag() != null && barrageListLayout.getTag().toString().equals(barrageTag)) {
                            barrageListLayoutDisposable = null;

                            if (response.succes) {
                                JSONArray jsonArray = response.data.getJSONArray("data");

                                // An empty list starts no cycle, and the strip keeps whatever
                                // visibility it already had.
                                if (jsonArray.length() > 0) {
                                    this.scheduleNextBarrageListItem(null, jsonArray);
                                }

                            } else {
                                Toast.makeText(this, response.data.optString("msg"), Toast.LENGTH_LONG).show();
                            }
                        }
                    }, vError -> {
                        vError.printStackTrace();
                        if (barrageListLayout.getTag() != null && barrageListLayout.getTag().equals(barrageTag)) {
                            barrageListLayoutDisposable = null;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the share sheet on first use and then expands it. The dim view follows the sheet's
     * expanded and collapsed states.
     */
    private void openShareProductBottomSheet() {

        if (sharePostBottomSheet == null) {
            View view = findViewById(R.id.share_post_bottom_sheet);
            sharePostBottomSheet = BottomSheetBehavior.from(view);

            sharePostBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {

                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        dim_view.setVisibility(View.VISIBLE);
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        dim_view.setVisibility(View.GONE);
                    } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        // A drag snaps back to expanded, so the sheet closes only through the dim
                        // view, back press or a share action.
                        sharePostBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }

                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });


            view.findViewById(R.id.share_wechat_moments).setOnClickListener(v -> sharePostOnWechat(false));
            view.findViewById(R.id.share_wechat_chat).setOnClickListener(v -> sharePostOnWechat(true));
        }

        // This is reassigned on every open because the spec sheet and the subscription pop-up also
        // take over the shared dim view.
        dim_view.setOnClickListener(v -> sharePostBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
        sharePostBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

    }

    /**
     * Disposing triggers the doOnDispose resets above, so the strip is hidden whenever the screen
     * stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (barrageListLayoutDisposable != null) {
            barrageListLayoutDisposable.dispose();
            barrageListLayoutDisposable = null;
        }

        if (imageAndVideoViewPagerAdapter != null) {
            imageAndVideoViewPagerAdapter.onActivityStopped();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // barrageListLayout is still null until addProductData has run, so a start before the data
        // arrives fetches nothing.
        if (barrageListLayout != null) {
            this.showBarrageListLayout();
        }
    }

    /**
     * The link always carries the mirror id the screen was opened with, not the one chosen in the
     * spec sheet. A product without a description throws at getString, and nothing is shared.
     */
    private void share(boolean shareToChat, Bitmap bitmap) {

        try {
            // fromWhere=1 is appended unchanged to every link this screen shares.
            final String postUrl = "https://app.example/im-customer-h5/product-new/" + productMirrorId + "?fromWhere=1";

            final String postTitle = productData.getString("name");
            final String postText = productData.getString("description");

            // true sends to a chat and false posts to Moments, matching the two buttons set up in
            // openShareProductBottomSheet.
            if (shareToChat) {
                appController.shareTextOnWechat(postUrl, postTitle, postText, bitmap);
            } else {
                appController.shareMomentsOnWechat(postUrl, postTitle, postText, bitmap);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The sheet collapses first, then the cover is fetched at 100 by 100 for the thumbnail. A
     * failed download still shares, just without an image.
     */
    private void sharePostOnWechat(boolean shareToChat) {

        sharePostBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

        try {
            if (productData.has("coverImage")) {
                appController.imageLoader.downloadBitmapImageCustomUrl(productData.getString("coverImage"), 100, 100, bitmap -> share(shareToChat, bitmap), () -> share(shareToChat, null));
            } else {
                share(shareToChat, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The layout has three fixed warranty slots. All are hidden first, then one is shown per
     * entry. With 2 entries slots one and two show and slot three stays hidden, and entries past
     * the third are ignored.
     */
    private void addProductWarrantyList() {
        View warranty_list_layout = findViewById(R.id.warranty_list_layout);

        try {
            JSONArray jsonArray = productData.getJSONArray("serveEnsure");
            System.out.println("warrantyist : " + jsonArray.length());

            int index_1 = 0, index_2 = 1, index_3 = 2;

            View current_warranty_1 = warranty_list_layout.findViewById(R.id.warranty_1);
            View current_warranty_2 = warranty_list_layout.findViewById(R.id.warranty_2);
            View current_warranty_3 = warranty_list_layout.findViewById(R.id.warranty_3);

            current_warranty_1.setVisibility(View.GONE);
            current_warranty_2.setVisibility(View.GONE);
            current_warranty_3.setVisibility(View.GONE);

            if (jsonArray.length() >= 1) {
                current_warranty_1.setVisibility(View.VISIBLE);
                ((TextView) current_warranty_1.findViewById(R.id.warranty_1_text)).setText(jsonArray.getString(index_1));
            }

            if (jsonArray.length() >= 2) {
                current_warranty_2.setVisibility(View.VISIBLE);
                ((TextView) current_warranty_2.findViewById(R.id.warranty_2_text)).setText(jsonArray.getString(index_2));
            }

            if (jsonArray.length() >= 3) {
                current_warranty_3.setVisibility(View.VISIBLE);
                ((TextView) current_warranty_3.findViewById(R.id.warranty_3_text)).setText(jsonArray.getString(index_3));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The header video goes in slot 0, followed by every top image. The shared adapter builds the
     * pager at full screen width and 360dp high.
     */
    private void addProductViewPagerImagesWithVideo() throws Exception {

        ViewPager product_viewPager = findViewById(R.id.product_view_pager);
        product_viewPager.setBackgroundColor(AppController.colorAccent);

        final JSONArray topImageList = productData.getJSONArray("topImageList");

        List<ImageAndVideoViewPagerAdapter.MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(new ImageAndVideoViewPagerAdapter.VideoItem(productData.getString("headerVideo"), productData.getString("headerVideoCover")));

        for (int i = 0; i < topImageList.length(); i++) {
            mediaItems.add(new ImageAndVideoViewPagerAdapter.ImageItem(topImageList.getString(i)));
        }


        this.imageAndVideoViewPagerAdapter = ImageAndVideoViewPagerAdapter.initialise(this, product_viewPager, null, DimensionManager.getScreenWidth(this), appController.returnPixelFromDPI(360), mediaItems, false);


        final CircleIndicator circleIndicator = findViewById(R.id.indicator);
        circleIndicator.setViewPager(product_viewPager);
        product_viewPager.setCurrentItem(0);

    }

    /**
     * One CENTER_CROP ImageView is built per top image. The first page built also resizes the
     * pager to that image's aspect ratio, because the flag is shared across pages.
     */
    private void addProductViewPagerImages() throws Exception {

        final ViewPager product_viewPager = findViewById(R.id.product_view_pager);
        product_viewPager.setBackgroundColor(AppController.colorAccent);

        final JSONArray topImageList = productData.getJSONArray("topImageList");


        product_viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return topImageList.length();
            }

            @Override
            public Object instantiateItem(ViewGroup collection, final int position) {

                final ImageView imageView = new ImageView(collection.getContext());

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                final ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();

                imageView.setLayoutParams(layoutParams);
                // The collection passed to instantiateItem is this same pager. Adding to it
                // directly and returning the view matches isViewFromObject below.
                product_viewPager.addView(imageView);


                try {

                    if (refreshedCoverImageList) {
                        appController.imageLoader.downloadCustomURL(topImageList.optString(position), imageView, DimensionManager.getScreenWidth(VaccineProductDetailsActivity.this), appController.returnPixelFromDPI(360));
                    } else {
                        // the first image sets the pager height from its aspect ratio
                        refreshedCoverImageList = true;
                        // The raw bytes are downloaded so the bitmap's real size can be read
                        // before layout. Other pages ask the loader for a fixed 360dp height
                        // instead.
                        appController.imageLoader.downloadImageBytes(topImageList.getString(position),
                                imageArray -> {

                                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
                                    System.out.println(imageArray.length);

                                    // View and layout changes are posted to the UI thread, because
                                    // the byte callback is not relied on to run there.
                                    VaccineProductDetailsActivity.this.runOnUiThread(() -> {

                                        try {
                                            // A failed decode leaves bitmap null. The next line
                                            // then throws, and the catch falls back to a plain URL
                                            // load.
                                            final double width = bitmap.getWidth(), height = bitmap.getHeight();

                                            final ViewGroup.LayoutParams params = product_viewPager.getLayoutParams();
                                            // Height is the screen width scaled by the image
                                            // ratio. On a 1080px-wide screen, an 800 by 600 image
                                            // sets the pager to 1080 × 600 / 800 = 810px.
                                            params.height = (int) (DimensionManager.getScreenWidth(VaccineProductDetailsActivity.this) * height / width);
                                            product_viewPager.setLayoutParams(params);

                                            // FIT_XY fills the resized page exactly, since the
                                            // pager now has the image's own ratio.
                                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                                            imageView.setImageBitmap(bitmap);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            appController.imageLoader.downloadCustomURL(topImageList.optString(position), imageView);
                                        }

                                    });

                                }, () -> {
                                    appController.imageLoader.downloadCustomURL(topImageList.getString(position), imageView);
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup collection, int position, Object view) {
                collection.removeView((View) view);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // instantiateItem returns the ImageView itself, so a page matches its key only
                // when both are the same object.
                return arg0 == arg1;
            }

        });

        CircleIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(product_viewPager);
        product_viewPager.setCurrentItem(0);
        // The indicator is hidden for zero or one image. INVISIBLE keeps its space in the layout.
        if (topImageList.length() <= 1) {
            indicator.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * descriptionImage holds HTML that is rendered with no base URL. If the key is missing, opt
     * returns null and toString throws into the catch.
     */
    private void addProductDetailImages() {

        try {

            WebView webView = findViewById(R.id.detailContentWebView);

            String mime = "text/html";
            String encoding = "utf-8";

            String content = productData.opt("descriptionImage").toString();

            webView.loadDataWithBaseURL(null, content, mime, encoding, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {

        // Back closes overlays before leaving, in this order: the spec sheet, the share sheet,
        // then the fully open info panel.
        if (productSpecificationsBottomSheet != null && productSpecificationsBottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (sharePostBottomSheet != null && sharePostBottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            sharePostBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (vaccine_service_inject_info != null && vaccine_service_inject_info.getVisibility() == View.VISIBLE && vaccine_service_inject_info.getTranslationY() == 0) {

            // The panel's own click listener runs its slide-down close. A panel still moving has a
            // non-zero translationY, so back then leaves the screen.
            vaccine_service_inject_info.callOnClick();
        } else {

            super.onBackPressed();
            // Plays the app's horizontal transition animations as this screen closes.
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

        }
    }


    /**
     * Inflates the info panel once into the root coordinator layout. Each open then refills the
     * four fields and slides the panel up from below the screen in 300ms.
     */
    private void openVaccineServiceInjectInfoView(JSONObject vaccineCategoryInfo) {

        if (vaccine_service_inject_info == null) {

            // The close listener slides the panel off the bottom and marks it GONE only when the
            // animation ends, so back press sees it as not fully open while it moves.
            final View.OnClickListener onClickListener = v -> {
                vaccine_service_inject_info.animate().translationY(DimensionManager.getScreenHeight(this)).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        vaccine_service_inject_info.setVisibility(View.GONE);
                    }
                }).start();

            };

            CoordinatorLayout rootLayout = findViewById(R.id.rootLayout);
            vaccine_service_inject_info = LayoutInflater.from(this).inflate(R.layout.home_page_vaccine_service_inject_info, rootLayout, false);
            vaccine_service_inject_info.setVisibility(View.GONE);
            rootLayout.addView(vaccine_service_inject_info);

            vaccine_service_inject_info.findViewById(R.id.home_page_vaccine_service_inject_info_close).setOnClickListener(onClickListener);
            vaccine_service_inject_info.setOnClickListener(onClickListener);
            // swallow clicks on the details so they don't close the panel
            vaccine_service_inject_info.findViewById(R.id.home_page_vaccine_service_inject_info_details).setOnClickListener(v -> {
            });

        }

        View product_vaccine_service_inject_info_details = vaccine_service_inject_info.findViewById(R.id.home_page_vaccine_service_inject_info_details);
        appController.setTextOnTextView(product_vaccine_service_inject_info_details, R.id.injectObject, vaccineCategoryInfo.optString("injectObject"));

        appController.setTextOnTextView(product_vaccine_service_inject_info_details, R.id.injectAge, vaccineCategoryInfo.optString("injectAge"));
        appController.setTextOnTextView(product_vaccine_service_inject_info_details, R.id.injectFlow, vaccineCategoryInfo.optString("injectFlow"));
        appController.setTextOnTextView(product_vaccine_service_inject_info_details, R.id.injectLimit, vaccineCategoryInfo.optString("injectLimit"));

        // The panel starts one screen height down so it can animate up. setListener(null) clears
        // the GONE-on-end listener left from the last close.
        vaccine_service_inject_info.setTranslationY(DimensionManager.getScreenHeight(this));
        vaccine_service_inject_info.setVisibility(View.VISIBLE);

        vaccine_service_inject_info.animate().translationY(0).setListener(null).setDuration(300).start();

    }

    /**
     * The sheet is set up and its chips are built only on the first open. Later opens just
     * re-point the dim view and expand the sheet.
     */
    private void openProductSpecifications() {

        try {
            if (productSpecificationsBottomSheet == null) {


                View view = findViewById(R.id.product_specifications_bottom_sheet);
                // An empty listener consumes taps on the sheet, so they do not reach the dim view
                // underneath and close it.
                view.setOnClickListener(v -> {
                });

                productSpecificationsBottomSheet = BottomSheetBehavior.from(view);

                productSpecificationsBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {

                        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                            dim_view.setVisibility(View.VISIBLE);
                        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            dim_view.setVisibility(View.GONE);
                        } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            // As with the share sheet, dragging snaps back to expanded instead of
                            // letting the user swipe it away.
                            productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }

                    }

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {
                    }
                });

                initializeProductSpecifications(view);

            }


            dim_view.setOnClickListener(v -> productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
            productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a province row and a service row from mirrorInfos. Picking a province rebuilds the
     * service row and auto-picks a mirror, and picking a mirror runs onMirrorSelected. The confirm
     * button then orders or toggles a restock subscription.
     */
    private void initializeProductSpecifications(View view) throws Exception {
        final TextView confirm = view.findViewById(R.id.confirm);
        view.findViewById(R.id.close_product_specifications_bottom_sheet).setOnClickListener(v -> productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
        JSONArray jsonArray = productData.getJSONArray("mirrorInfos");

        final ImageView product_face = view.findViewById(R.id.product_face);
        final TextView selected_product_price = view.findViewById(R.id.selected_product_price);
        final TextView selected_product_specification = view.findViewById(R.id.selected_product_specification);

        LayoutInflater inflater = LayoutInflater.from(this);


        LinearLayout productInfosLinearLayout = view.findViewById(R.id.product_sku_list_linear_layout);

        confirm.setOnClickListener(v -> {

            try {


                // Ordering needs a chosen mirror whose stored stock count is above 0. Otherwise
                // the tap is treated as a subscription toggle.
                if (selectedProductMirrorId != null && selectedMirror != null && selectedMirrorEffectNum > 0) {
                    this.buyNow();
                } else {

                    if (selectedMirrorEffectNum < 1) {
                        // out of stock: toggle the restock notification subscription
                        final boolean hasSubscribe = selectedMirror.optBoolean("hasSubscribe", false);
                        // The request is wrapped in an Action. It can run at once or later from
                        // the notice pop-up's confirm button.
                        final Action action = () -> appController.postJsonTokenUserAction("https://api.example/serve/product/subscribe/message/subscribe",
                                new JSONObject().put("productMirrorId", selectedProductMirrorId).put("source", 1),
                                status -> {
                                    // The button is re-enabled on any reply, success or failure,
                                    // undoing the setClickable(false) below.
                                    v.setClickable(true);
                                    if (status.succes) {

                                        if (selectedMirror == selectedMirror) {

                                            // The flipped flag is kept on the mirror object.
                                            // Reselecting it later shows the right label without
                                            // asking the server again.
                                            selectedMirror.put("hasSubscribe", !hasSubscribe);

                                            if (selectedMirror.getBoolean("hasSubscribe")) {
                                                confirm.setText("已订阅到苗通知");
                                                confirm.setTextColor(AppController.colorAccent);
                                                confirm.setBackgroundResource(R.drawable.pink_background_cornered_25);
                                                confirm.setAlpha(1);
                                                Toast.makeText(this, "订阅成功", Toast.LENGTH_LONG).show();
                                            } else {
                                                confirm.setText("订阅到苗通知");
                                                confirm.setTextColor(AppController.colorPink);
                                                confirm.setBackgroundResource(R.drawable.white_background_25_pink_outline_1);
                                                confirm.setAlpha(1);
                                                Toast.makeText(this, "取消订阅到苗通知成功", Toast.LENGTH_LONG).show();
                                            }

                                        }

                                    }
                                }, vError -> {
                                    vError.printStackTrace();
                                    v.setClickable(true);
                                });


                        // Disabled until the request replies, so repeated taps cannot send several
                        // toggles.
                        v.setClickable(false);


                        // Only subscribing can show the notice. Unsubscribing, or a missing or
                        // empty notice string, sends the request right away.
                        if (!hasSubscribe) {

                            final JSONObject vaccineCategoryInfo2 = productData.optJSONObject("vaccineCategoryInfo");

                            if (vaccineCategoryInfo2 != null && vaccineCategoryInfo2.opt("subscribeNotice") instanceof String && !vaccineCategoryInfo2.optString("subscribeNotice").isEmpty()) {

                                // An empty dim listener stops a tap outside from closing the
                                // pop-up, so confirm_btn is the only way forward.
                                this.dim_view.setOnClickListener(v1 -> {
                                });

                                subscription_pop_up_view.findViewById(R.id.confirm_btn).setOnClickListener(v2 -> {
                                    try {
                                        subscription_pop_up_view.setVisibility(View.GONE);
                                        dim_view.setElevation(0);
                                        // The dim view's usual role of collapsing the spec sheet
                                        // is restored before the deferred request runs.
                                        dim_view.setOnClickListener(v3 -> productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));

                                        // Hides the dim view if the spec sheet is no longer
                                        // expanded, since the pop-up alone no longer needs it.
                                        if (productSpecificationsBottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                                            dim_view.setVisibility(View.GONE);
                                        }

                                        action.run();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });

                                appController.setTextOnTextView(subscription_pop_up_view, R.id.subscribeNoticeTxtView, vaccineCategoryInfo2.optString("subscribeNotice"));
                                subscription_pop_up_view.setVisibility(View.VISIBLE);

                                this.dim_view.setVisibility(View.VISIBLE);
                                // The dim view is raised to 1dp while the pop-up is open, and
                                // confirm_btn sets it back to 0.
                                this.dim_view.setElevation(appController.returnPixelFromDPI(1));

                            } else {
                                action.run();
                            }

                        } else {
                            action.run();
                        }


                    }


                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        });


        // Records the chosen mirror in the selected* fields and sets up the confirm button. In
        // stock it shows the confirm label. Out of stock it shows the subscribed or subscribe
        // style, using the cached hasSubscribe flag or asking the server once.
        final Consumer<JSONObject> onMirrorSelected = jsonObject -> {
            // The label joins areaName and name with no separator. The same text is shown here, on
            // the chip and as specName in the order.
            selected_sku_name = jsonObject.getString("areaName") + jsonObject.getString("name");
            selectedPayPrice = jsonObject.optDouble("payPrice");

            selected_product_price.setText("价格：¥" + appController.correctPrice(jsonObject.get("payPrice")));
            selectedMirrorEffectNum = jsonObject.getInt("effectiveNum");
            selected_product_specification.setText("已选择：" + selected_sku_name);

            selectedProductMirrorId = jsonObject.getLong("id");
            selectedMirror = jsonObject;

            if (selectedMirrorEffectNum > 0) {
                confirm.setAlpha(1f);
                confirm.setText(R.string.confirm);
                confirm.setTextColor(AppController.colorAccent);
                confirm.setBackgroundResource(R.drawable.pink_background_cornered_25);
                confirm.setAlpha(1);
            } else {
                if (jsonObject.has("hasSubscribe")) {
                    if (jsonObject.getBoolean("hasSubscribe")) {
                        confirm.setText("已订阅到苗通知");
                        confirm.setTextColor(AppController.colorAccent);
                        confirm.setBackgroundResource(R.drawable.pink_background_cornered_25);
                        confirm.setAlpha(1);
                    } else {
                        confirm.setText("订阅到苗通知");
                        confirm.setTextColor(AppController.colorPink);
                        confirm.setBackgroundResource(R.drawable.white_background_25_pink_outline_1);
                        confirm.setAlpha(1);
                    }
                } else {
                    appController.getTokenUserAction("https://api.example/serve/product/subscribe/message/hasSubscribe"
                            , new JSONObject().put("productMirrorId", selectedProductMirrorId), status -> {
                                if (status.succes) {
                                    // The reply is dropped if another mirror was picked while it
                                    // was in flight, so the button never shows another mirror's
                                    // state.
                                    if (selectedMirror == jsonObject) {

                                        final boolean hasSubscribe = status.data.getJSONObject("data").getBoolean("hasSubscribe");

                                        // The server's answer is cached on the mirror, so the next
                                        // selection of it takes the has("hasSubscribe") branch.
                                        jsonObject.put("hasSubscribe", hasSubscribe);

                                        if (hasSubscribe) {
                                            confirm.setText("已订阅到苗通知");
                                            confirm.setTextColor(AppController.colorAccent);
                                            confirm.setBackgroundResource(R.drawable.pink_background_cornered_25);
                                            confirm.setAlpha(1);
                                        } else {
                                            confirm.setText("订阅到苗通知");
                                            confirm.setTextColor(AppController.colorPink);
                                            confirm.setBackgroundResource(R.drawable.white_background_25_pink_outline_1);
                                            confirm.setAlpha(1);
                                        }
                                    }
                                }
                            }, Throwable::printStackTrace);
                }
            }

            // The thumbnail is always the product's cover image at 90dp, whichever mirror is
            // chosen.
            appController.imageLoader.downloadCustomURL(productData.getString("coverImage"), product_face, appController.returnPixelFromDPI(90), appController.returnPixelFromDPI(90));
        };

        // mirrors grouped by province, in the order they arrive
        Map<Integer, List<JSONObject>> provinceMap = new LinkedHashMap<>();
        // Province of the first mirror whose id matches the opened productMirrorId. It stays null
        // when none matches, and the first province is then chosen instead.
        Integer provinceKey = null;

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            // getInt throws when provinceId is missing, which aborts building the whole sheet.
            Integer key = jsonObject.getInt("provinceId");

            List<JSONObject> list = provinceMap.get(key);

            if (list == null) {
                list = new ArrayList<>();
                provinceMap.put(key, list);
            }

            if (provinceKey == null && jsonObject.optLong("id") == productMirrorId) {
                provinceKey = key;
            }


            list.add(jsonObject);
        }


        // Each row is the same inflated section, holding a title and a flex layout of chips. It is
        // added with full-width params because it was inflated without a parent.
        final View mGroupView = inflater.inflate(R.layout.product_sku_layout, null);
        productInfosLinearLayout.addView(mGroupView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final FlexboxLayout provinceFlexboxLayout = mGroupView.findViewById(R.id.product_specifications_flex_layout);

        appController.setTextOnTextView(mGroupView, R.id.product_specifications_title, "适用省份");

        // 5dp is used for chip margins and for padding of 10dp across by 5dp down.
        final int margin = appController.returnPixelFromDPI(5);


        final View mGroupView2 = inflater.inflate(R.layout.product_sku_layout, null);
        productInfosLinearLayout.addView(mGroupView2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final FlexboxLayout serviceListLayout = mGroupView2.findViewById(R.id.product_specifications_flex_layout);

        appController.setTextOnTextView(mGroupView2, R.id.product_specifications_title, "服务套餐");


        // Every chip in both rows is built here with the same unselected gray look. Selection
        // later swaps the background and text color.
        final Function<FlexboxLayout.LayoutParams, TextView> textViewCreator = param -> {
            final TextView textView = new TextView(this);
            textView.setBackgroundResource(R.drawable.light_gray_background_2);
            textView.setLayoutParams(param);
            textView.setTextSize(13);
            textView.setPadding(margin * 2, margin, margin * 2, margin);
            textView.setTextColor(AppController.colorGray);

            return textView;
        };

        // Clears the service row and rebuilds it for one province, then clicks a default chip.
        // That chip is the mirror matching productMirrorId, or else the first one.
        final Consumer<List<JSONObject>> provinceItemselect = list -> {
            serviceListLayout.removeAllViews();

            View defaultSelectedView = null;
            lastSelectedProductSku = null;

            final Consumer<JSONObject> callback = onMirrorSelected;


            for (JSONObject jsonObject : list) {
                final FlexboxLayout.LayoutParams param = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                param.setMargins(margin, margin, margin, margin);
                final TextView textView = textViewCreator.apply(param);

                textView.setText(jsonObject.getString("areaName") + jsonObject.getString("name"));

                // Ids are compared as strings in the click handler below but as longs for the
                // default match.
                final String SkuId = jsonObject.optString("id");
                if (jsonObject.optLong("id") == productMirrorId) {
                    defaultSelectedView = textView;
                }

                textView.setOnClickListener(v -> {
                    try {

                        // Tapping the already selected mirror does nothing, so no further
                        // hasSubscribe request is sent for it.
                        if (selectedSkuId == null || !selectedSkuId.equals(SkuId)) {

                            selectedSkuId = SkuId;

                            callback.accept(jsonObject);


                            if (lastSelectedProductSku != null) {
                                lastSelectedProductSku.setBackgroundResource(R.drawable.light_gray_background_2);
                                lastSelectedProductSku.setTextColor(AppController.colorGray);
                            }

                            lastSelectedProductSku = textView;
                            lastSelectedProductSku.setBackgroundResource(R.drawable.light_pink_outer_dark_pink_background_2);
                            lastSelectedProductSku.setTextColor(AppController.colorRed);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                });
                serviceListLayout.addView(textView);
            }

            // Auto-selection runs only after all chips exist. A province with no mirrors leaves
            // the service row empty.
            try {
                if (defaultSelectedView != null) {
                    defaultSelectedView.callOnClick();
                    defaultSelectedView.requestFocus();
                } else if (serviceListLayout.getChildCount() >= 1) {
                    serviceListLayout.getChildAt(0).performClick();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        };


        // One chip per province, in the order its first mirror appeared. The label comes from the
        // first mirror's provinceName, and each list has at least one entry because a list is
        // created only when a mirror is added.
        for (Map.Entry<Integer, List<JSONObject>> temp : provinceMap.entrySet()) {

            final FlexboxLayout.LayoutParams param2 = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param2.setMargins(margin, margin, margin, margin);
            final TextView textView = textViewCreator.apply(param2);
            final List<JSONObject> list = temp.getValue();

            textView.setText(list.get(0).optString("provinceName"));

            textView.setOnClickListener(v -> {
                try {

                    // Tapping the current province does nothing, so the service row and its
                    // selection are not rebuilt.
                    if (lastSelectedProvinceSku == null || lastSelectedProvinceSku != textView) {

                        provinceItemselect.accept(list);
                        if (lastSelectedProvinceSku != null) {
                            lastSelectedProvinceSku.setBackgroundResource(R.drawable.light_gray_background_2);
                            lastSelectedProvinceSku.setTextColor(AppController.colorGray);
                        }
                        lastSelectedProvinceSku = textView;
                        lastSelectedProvinceSku.setBackgroundResource(R.drawable.light_pink_outer_dark_pink_background_2);
                        lastSelectedProvinceSku.setTextColor(AppController.colorRed);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            provinceFlexboxLayout.addView(textView);

            // The province holding the opened mirror is clicked through postDelayed, 100ms later,
            // rather than inline.
            if (provinceKey != null && temp.getKey().equals(provinceKey)) {
                textView.postDelayed(textView::callOnClick, 100);
            }

        }


        // When no mirror matches, the first province is chosen at once. Example: provinces A, B, A
        // with the opened id on the third mirror sets provinceKey to A, and A's chip is clicked
        // later with that third mirror as its default.
        if (provinceKey == null && provinceFlexboxLayout.getChildCount() > 0) {
            provinceFlexboxLayout.getChildAt(0).callOnClick();
        }

    }

}
