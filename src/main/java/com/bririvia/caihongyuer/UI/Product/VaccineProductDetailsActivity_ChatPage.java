/*
 * Shows a vaccine product fetched from the backend and leads the user from browsing to booking or
 * to a restock notice. onCreate reads the product id from the intent extras and requests the
 * product. On success the JSON is stored in data, and addProductData fills the name, price range,
 * review, parameters, media pager, guarantees, HTML details and the booking button, then fades the
 * page in. The booking button opens a bottom sheet built once by initializeProductSpecifications:
 * picking a province and then a package records the selection fields that buyNow copies into the
 * order payload, and an out-of-stock package turns the confirm button into a subscription toggle.
 * The share sheet, the spec sheet and the subscription pop-up all use the same dim view, and
 * onBackPressed closes whichever overlay is open before it leaves the screen.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.function.Function;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state here is filled lazily. data is set when the fetch succeeds, the bottom sheets and the
 * inject-info overlay are created on first open, and the selection fields are set on the first
 * package click, so methods that read them must run after those points.
 */
public class VaccineProductDetailsActivity_ChatPage extends AppCompatActivity {
    private AppController appController;

    /**
     * Holds the "data" object of the detail response. It is null until the request succeeds, and
     * almost every method below reads it, so they only work once addProductData has been reached.
     */
    private JSONObject data;

    /**
     * Read from the extras with an empty-string default and passed unchanged to the order screen
     * in buyNow.
     */
    private String crm_id;

    /**
     * A single overlay shared by both bottom sheets and the subscription pop-up. Its click
     * listener is replaced each time one of them opens, so a tap collapses whichever sheet was
     * opened last.
     */
    private View dim_view;

    /**
     * The product id from the extras. It is sent in the detail request and also used to build the
     * share link.
     */
    private int id;

    /**
     * Created on the first call to openShareProductBottomSheet and null before that, which
     * onBackPressed checks.
     */
    private BottomSheetBehavior sharePostBottomSheet;

    /**
     * Two share buttons exist in the layout, and addProductData wires both of them to the same
     * sheet once data has loaded.
     */
    private View share_product;

    private View share_product_1;

    /**
     * Set to alpha 0 in onCreate and faded back in by the finally block of addProductData, whether
     * filling the page succeeded or not.
     */
    private View product_root_layout;

    /**
     * The id string of the package chip last handled. A click on a chip with this id is ignored,
     * so selecting the same package twice does not rerun the selection or the subscription check.
     */
    private String selectedSkuId = null;

    /**
     * Stays false until the plain image pager builds its first page. Only that first page takes
     * the byte-download path that resizes the pager; every later page loads at a fixed size.
     */
    private boolean refreshedCoverImageList = false;
    
    /**
     * Created lazily by openProductSpecifications. Its non-null state also tells onBackPressed
     * that the spec sheet may need collapsing.
     */
    private BottomSheetBehavior productSpecificationsBottomSheet;

    /**
     * Only assigned when the product has a video, so onStop checks it for null.
     */
    private ImageAndVideoViewPagerAdapter imageAndVideoViewPagerAdapter;

    /**
     * Holds at most one review row, and is hidden when the product has no commentInfo. Its height
     * is also used in the tab scroll arithmetic.
     */
    private LinearLayout vaccine_product_reviews_linear_layout;

    /**
     * Builds the booking action. With no package chosen it opens the spec sheet instead. Otherwise
     * it copies data, adds the selected mirror's id, pay price, price, area name, package name and
     * prepay warning, and opens the order screen for a result. The confirm button only calls this
     * when a mirror is selected and in stock.
     */
    private View.OnClickListener buyNow() {
        return v -> {
            try {
                if (selectedProductMirrorId == null) {
                    openProductSpecifications();
                } else {
                    // Copying through a string parses a new object, so the extra keys added below
                    // never end up in the shared data object.
                    JSONObject payload = new JSONObject(data.toString());
                    payload.put("productMirrorId", selectedProductMirrorId)
                            .put("payPrice", selectedPayPrice)
                            .put("price", selectedMirror.opt("price"))
                            .put("cityName", selectedMirror.optString("areaName"))
                            .put("specName", selected_sku_name)
                            .put("prePayWarn", selectedMirrorPrePayWarn);
                    Bundle bundle = new Bundle();
                    bundle.putString("data", payload.toString());
                    bundle.putString("crm_id", crm_id);
                    // Request code 0 is the only request started for a result here.
                    // onActivityResult closes this page when the order screen returns RESULT_OK.
                    appController.openActivityForResult(this, ConfirmVaccineOrderActivityNew.class, 0, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccine_product_details_chat_page);
        try {
            View back_arrow = findViewById(R.id.back);
            back_arrow.setOnClickListener(v -> onBackPressed());
            // An alpha of 115 out of 255 leaves the back button's background about 45% opaque over
            // the header image.
            back_arrow.getBackground().setAlpha(115);
            appController = ((AppController) getApplication());
            crm_id = getIntent().getExtras().getString("crm_id", "");
            // getInt returns 0 when productId is absent, and the request is still sent with that
            // value.
            this.id = getIntent().getExtras().getInt("productId");
            product_root_layout = findViewById(R.id.product_root_layout);
            dim_view = findViewById(R.id.dim_view);
            product_root_layout.setAlpha(0);
            subscription_pop_up_view = findViewById(R.id.subscription_pop_up_view);
            TextView textView = subscription_pop_up_view.findViewById(R.id.subscribeNoticeTxtView);
            textView.setMovementMethod(new ScrollingMovementMethod());
            // Hands the launch extras to the application controller's message-center handling
            // before the product request starts.
            appController.onMessageCenterPush(getIntent().getExtras());
            // On success, data is stored and the page is filled. An unsuccessful response shows
            // the server's msg in a toast and leaves the page, and a transport error goes to the
            // shared error handler and also leaves.
            appController.getTokenUserAction("https://test-api.shop.example/serve/product/o2o/product/vaccinationDetail2",
                    new JSONObject().put("productId", id),
                    (res) -> {
                        if (res.succes) {
                            data = res.data.getJSONObject("data");
                            System.out.println(data);
                            addProductData();
                        } else {
                            System.out.println(res.data);
                            Toast.makeText(this, res.data.optString("msg"), Toast.LENGTH_LONG).show();
                            // No overlay can be open before data arrives, because the booking and
                            // share buttons are wired only in addProductData, so onBackPressed
                            // here falls through to closing the screen.
                            onBackPressed();
                        }
                    },
                    (err) -> {
                        appController.onUniversalError(err, "商城休息中，可咨询彩育微信客服");
                        onBackPressed();
                    });
            findViewById(R.id.contact_customer_care)
                    .setOnClickListener((v) -> {
                        tryMessagingCompany();
                        appController.onNewEvent("event28", null);
                    });
            this.share_product = findViewById(R.id.share_product);
            this.share_product.getBackground().setAlpha(115);
            this.share_product_1 = findViewById(R.id.share_product_1);
            ScrollView scrollView = findViewById(R.id.product_scroll_view);
            View tab = findViewById(R.id.product_tab);
            View brief_linear_layout = findViewById(R.id.product_brief_linear_layout);
            vaccine_product_reviews_linear_layout = findViewById(R.id.vaccine_product_reviews_linear_layout);
            // The tab bar fades in over a 200dp scroll. For example, with parallax at 400px, a
            // scrollY of 100 gives an alpha of 0.25, and anything beyond 400 is fully opaque.
            float parallax = appController.returnPixelFromDPI(200);
            View product_brief_product_tab = findViewById(R.id.product_brief_product_tab);
            View product_reviews_product_tab = findViewById(R.id.product_reviews_product_tab);
            View product_details_product_tab = findViewById(R.id.product_details_product_tab);
            int actionBarHeight = appController.getActionBarHeight();
            int padding = appController.returnPixelFromDPI(5);
            // Fade in the tab bar while scrolling and highlight the tab of the section in view
            scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
                int scrollY = scrollView.getScrollY();
                if (scrollY > parallax) {
                    tab.setAlpha(1.0f);
                } else {
                    tab.setAlpha((float) Math.abs(scrollY) / parallax);
                }
                // A height of 0 means the brief section has not been measured yet, so the tab
                // highlight is skipped until layout has happened.
                if (brief_linear_layout.getHeight() > 0) {
                    // scrollTop is the content position just below the action bar plus 5dp. With a
                    // brief height of 1200, a reviews height of 300, an action bar of 150 and
                    // padding of 15, scrollY 1100 gives 1265 and highlights reviews, while scrollY
                    // 1400 gives 1565, which is past 1500, and highlights details.
                    int scrollTop = scrollY + actionBarHeight + padding;
                    if (scrollTop > brief_linear_layout.getHeight() + vaccine_product_reviews_linear_layout.getHeight()) {
                        selectTab(product_details_product_tab);
                    } else if (scrollTop > brief_linear_layout.getHeight()) {
                        selectTab(product_reviews_product_tab);
                    } else {
                        selectTab(product_brief_product_tab);
                    }
                }
            });
            product_brief_product_tab.setOnClickListener((v) -> {
                selectTab(v);
                scrollView.smoothScrollTo(0, 0);
            });
            product_reviews_product_tab.setOnClickListener((v) -> {
                selectTab(v);
                // With the sample sizes above, this scrolls to 1050. The listener then computes
                // 1050 + 165 = 1215, which is above 1200, so the reviews tab stays highlighted
                // after the jump.
                scrollView.smoothScrollTo(0, brief_linear_layout.getHeight() - actionBarHeight);
            });
            product_details_product_tab.setOnClickListener((v) -> {
                selectTab(v);
                // With the sample sizes, this scrolls to 1200 + 300 - 135 = 1365, and the listener
                // computes 1530, which is above 1500, so the details tab stays highlighted.
                scrollView.smoothScrollTo(0, brief_linear_layout.getHeight() + vaccine_product_reviews_linear_layout.getHeight() - (actionBarHeight - padding));
            });
            // Seeds the previous tab without restyling it, so the first selectTab call resets the
            // brief tab to the unselected colours.
            lastSelectedTab = product_brief_product_tab;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View lastSelectedTab;

    /**
     * Restores the previous tab's line and title to the unselected colours, then styles the given
     * tab as selected. The scroll listener calls this on every scroll event, so passing the
     * current tab again just reapplies the same styling.
     */
    private void selectTab(View v) {
        if (lastSelectedTab != null) {
            lastSelectedTab.findViewById(R.id.line).setBackgroundColor(AppController.colorAccent);
            ((TextView) lastSelectedTab.findViewById(R.id.title)).setTextColor(AppController.colorLightGray_grayer.intValue());
        }
        lastSelectedTab = v;
        lastSelectedTab.findViewById(R.id.line).setBackgroundColor(AppController.colorPink);
        ((TextView) lastSelectedTab.findViewById(R.id.title)).setTextColor(AppController.colorGray.intValue());
    }

    /**
     * A logged-out user is sent to the login activity. A logged-in user triggers a request whose
     * response conversation is reshaped into the payload that ChatActivity receives as its "data"
     * string.
     */
    private void tryMessagingCompany() {
        if (AppController.userHasLogin) {
            try {
                appController.postUidUserAction("/conversation/message_company", new JSONObject(), (res) -> {
                    if (res.succes) {
                        Bundle bundle = new Bundle();
                        JSONObject data = res.data.getJSONObject("data").getJSONObject("conversation");
                        JSONObject newData = new JSONObject().put("conversation_id", data.getString("conversation_id")).put("type", data.getString("type")).put("isPrivate", true);
                        // The chat title falls back to the app name unless the response carries
                        // user_data with a nickname.
                        String friend_name = getString(R.string.app_name);
                        if (data.has("user_data") && data.getJSONObject("user_data").has("nickname")) {
                            friend_name = data.getJSONObject("user_data").getString("nickname");
                        }
                        newData.put("friend_uid", data.getString("friend_uid"));
                        newData.put("friend_type", data.getString("friend_type")).put("friend_name", friend_name);
                        // Writes the chosen name into the response's intent object, so the chat
                        // screen receives it inside intent as well as in friend_name.
                        data.getJSONObject("intent").put("intent_name", friend_name);
                        if (data.has("background_pic")) {
                            newData.put("background_pic", data.getJSONObject("background_pic"));
                        }
                        newData.put("intent", data.getJSONObject("intent"));
                        bundle.putString("data", newData.toString());
                        appController.openActivity(this, ChatActivity.class, bundle);
                    } else {
                        // Any unsuccessful response shows the same offline toast, whatever the
                        // server's reason was.
                        Toast.makeText(this, "客官，该机构客服暂不在线", Toast.LENGTH_LONG).show();
                    }
                }, Throwable::printStackTrace);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            appController.openActivity(this, WXEntryActivity.class);
        }
    }

    /**
     * The id must refer to a TextView in this activity's layout, otherwise the cast throws.
     */
    private void setTextInTextView(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /**
     * Fills the page from data in a fixed order and wires the booking button last, so an exception
     * at any step skips every later step and leaves the booking button in its layout state. The
     * finally block still fades the page in.
     */
    private void addProductData() {
        try {
            setTextInTextView(R.id.product_name, data.getString("name"));
            // getDouble throws when either bound is missing, so the whole fill stops before the
            // share buttons are wired.
            double startPrice = data.getDouble("minPayPrice");
            double endPrice = data.getDouble("maxPayPrice");
            // Equal bounds show a single price, for example 98 and 98 give one "¥" value, while 98
            // and 198 give "¥98 - ¥198", each formatted by correctPrice.
            if (startPrice == endPrice) {
                setTextInTextView(R.id.product_pay_price, "\u00A5" + appController.correctPrice(startPrice));
            } else {
                setTextInTextView(R.id.product_pay_price, "\u00A5" + appController.correctPrice(startPrice) + " - " + "\u00A5" + appController.correctPrice(endPrice));
            }
            share_product.setOnClickListener(v -> {
                openShareProductBottomSheet();
            });
            share_product_1.setOnClickListener(v -> {
                openShareProductBottomSheet();
            });
            // Only the single commentInfo object is shown here; the see-all link opens the full
            // review list.
            if (data.has("commentInfo")) {
                vaccine_product_reviews_linear_layout.setVisibility(View.VISIBLE);
                vaccine_product_reviews_linear_layout.findViewById(R.id.vaccine_product_reviews_see_all).setOnClickListener(v -> {
                    try {
                        Bundle bundle = new Bundle();
                        // optLong yields 0 when vaccineInfoId is absent, and the list screen is
                        // still opened.
                        bundle.putLong("vaccineInfoId", data.optLong("vaccineInfoId"));
                        appController.openActivity(this, VaccineProductUGCReviewListActivity.class, bundle);
                        appController.onNewEvent("event26", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                JSONObject vaccineReviewItem = data.getJSONObject("commentInfo");
                // Inflated with attachToRoot false so the parent's layout params apply, then added
                // explicitly below.
                View vaccine_ugc_review_item_layout = LayoutInflater.from(this).inflate(R.layout.ugc_product_review_simple, vaccine_product_reviews_linear_layout, false);
                // The avatar is requested at a 46dp square.
                appController.imageLoader.downloadCustomURL(vaccineReviewItem.optString("headImg"), (ImageView) vaccine_ugc_review_item_layout.findViewById(R.id.user_profile_pic), appController.returnPixelFromDPI(46), appController.returnPixelFromDPI(46));
                appController.setTextOnTextView(vaccine_ugc_review_item_layout, R.id.user_nickname, vaccineReviewItem.optString("nickname"));
                appController.setTextOnTextView(vaccine_ugc_review_item_layout, R.id.ugc_content_text, vaccineReviewItem.optString("content"));
                ((RatingBar) vaccine_ugc_review_item_layout.findViewById(R.id.product_ratings_view)).setRating(vaccineReviewItem.optInt("star"));
                vaccine_product_reviews_linear_layout.addView(vaccine_ugc_review_item_layout);
            } else {
                vaccine_product_reviews_linear_layout.setVisibility(View.GONE);
            }
            LinearLayout paramInfos = findViewById(R.id.paramInfos_linear_layout);
            appController.setTextOnTextView(paramInfos, R.id.vaccineName, data.optString("vaccineName"));
            // getJSONArray throws when paramInfos is missing, which skips the media pager, the
            // guarantees, the details and the booking button.
            JSONArray paramInfosJsonArray = data.getJSONArray("paramInfos");
            // One LayoutParams instance with 2dp top and bottom margins is reused for every
            // parameter row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = appController.returnPixelFromDPI(2);
            lp.bottomMargin = appController.returnPixelFromDPI(2);
            for (int i = 0; i < paramInfosJsonArray.length(); i++) {
                JSONObject paramInfo = paramInfosJsonArray.getJSONObject(i);
                TextView paramInfoTextView = new TextView(this);
                // Each row reads "title :  value", and missing keys become empty strings through
                // optString.
                paramInfoTextView.setText(paramInfo.optString("title") + " :  " + paramInfo.optString("value"));
                paramInfoTextView.setTextSize(12.0f);
                paramInfoTextView.setTextColor(AppController.colorLightGray_grayer.intValue());
                paramInfos.addView(paramInfoTextView, lp);
            }
            // hasVideo defaults to false, so only products that explicitly flag a video use the
            // video pager.
            if (data.optBoolean("hasVideo", false)) {
                addProductViewPagerImagesWithVideo();
            } else {
                addProductViewPagerImages();
            }
            addProductWarrantyList();
            addProductDetailImages();
            View showDesc_layout_layout = findViewById(R.id.showDesc_layout_layout);
            // optJSONObject returns null for a missing or non-object value, and in that case the
            // description row is hidden.
            JSONObject vaccineInfo = data.optJSONObject("vaccineCategoryInfo");
            if (vaccineInfo == null) {
                showDesc_layout_layout.setVisibility(View.GONE);
            } else {
                showDesc_layout_layout.setVisibility(View.VISIBLE);
                // Only the condition text appears on the row; the tap opens the overlay with the
                // four inject fields.
                appController.setTextOnTextView(showDesc_layout_layout, R.id.showDesc_layout_text, vaccineInfo.optString("condition"));
                showDesc_layout_layout.setOnClickListener(v -> {
                    openVaccineServiceInjectInfoView(vaccineInfo);
                });
            }
            // Before this point the booking button keeps whatever appearance and clickability the
            // layout gives it.
            TextView buyNow = findViewById(R.id.buy_now);
            buyNow.setText("立即预约");
            buyNow.setAlpha(1);
            buyNow.setClickable(true);
            buyNow.setOnClickListener(v -> {
                // Logged-out users go to login, and the null check keeps the sheet from opening
                // before the product has loaded.
                if (AppController.userHasLogin) {
                    if (data == null) {
                        return;
                    }
                    openProductSpecifications();
                    appController.onNewEvent("event27", null);
                } else {
                    appController.openActivity(this, WXEntryActivity.class);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The fade-in runs even when filling failed part-way, so the user sees whatever was
            // filled.
            product_root_layout.animate().alpha(1).start();
        }
    }

    /**
     * Builds the share sheet's behaviour on the first call only. Every call re-points the dim view
     * at this sheet, because the spec sheet reassigns the same listener when it opens.
     */
    private void openShareProductBottomSheet() {
        if (sharePostBottomSheet == null) {
            View bottomSheet = findViewById(R.id.share_post_bottom_sheet);
            sharePostBottomSheet = BottomSheetBehavior.from(bottomSheet);
            sharePostBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // The dim view follows the sheet: it is visible when the sheet is expanded and
                    // gone when it is collapsed.
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        dim_view.setVisibility(View.VISIBLE);
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        dim_view.setVisibility(View.GONE);
                    } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        // Any drag snaps the sheet back to expanded, so it closes only through the
                        // collapse calls, for example from the dim view, back press or a share
                        // choice.
                        sharePostBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            });
            // false selects the moments share and true the chat share, following share's
            // actionSend branch.
            bottomSheet.findViewById(R.id.share_wechat_moments).setOnClickListener(v -> sharePostOnWechat(false));
            bottomSheet.findViewById(R.id.share_wechat_chat).setOnClickListener(v -> sharePostOnWechat(true));
        }
        dim_view.setOnClickListener(v -> sharePostBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
        sharePostBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Builds the product link from the id and sends the name, description and optional thumbnail
     * to the chat or moments helper. getString throws when name or description is missing, and
     * then nothing is shared.
     */
    private void share(boolean actionSend, Bitmap bmp) {
        try {
            String url = "https://testapp.shop.example/im-customer-h5/product-new-v2/" + id + "?fromWhere=1";
            String title = data.getString("name");
            String desc = data.getString("description");
            if (actionSend) {
                appController.shareTextOnWechat(url, title, desc, bmp);
            } else {
                appController.shareMomentsOnWechat(url, title, desc, bmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collapses the sheet first. It then fetches the cover at 100x100 as a thumbnail, and if the
     * download fails or there is no cover it shares without an image, so a share is always
     * attempted.
     */
    private void sharePostOnWechat(boolean actionSend) {
        sharePostBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        try {
            if (data.has("coverImage")) {
                appController.imageLoader.downloadBitmapImageCustomUrl(data.getString("coverImage"), 100, 100, (bmp) -> {
                    share(actionSend, bmp);
                }, () -> {
                    share(actionSend, null);
                });
            } else {
                share(actionSend, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The layout has three fixed guarantee slots. All three are hidden and then the first
     * min(length, 3) are shown: two entries show slots 1 and 2, and a fourth entry is never
     * displayed. A missing serveEnsure throws before the slots are hidden.
     */
    private void addProductWarrantyList() {
        View warranty_list_layout = findViewById(R.id.warranty_list_layout);
        try {
            JSONArray serveEnsureArray = data.getJSONArray("serveEnsure");
            System.out.println("warrantyist : " + serveEnsureArray.length());
            View warranty_1_layout = warranty_list_layout.findViewById(R.id.warranty_1);
            View warranty_2_layout = warranty_list_layout.findViewById(R.id.warranty_2);
            View warranty_3_layout = warranty_list_layout.findViewById(R.id.warranty_3);
            warranty_1_layout.setVisibility(View.GONE);
            warranty_2_layout.setVisibility(View.GONE);
            warranty_3_layout.setVisibility(View.GONE);
            if (serveEnsureArray.length() >= 1) {
                warranty_1_layout.setVisibility(View.VISIBLE);
                ((TextView) warranty_1_layout.findViewById(R.id.warranty_1_text)).setText(serveEnsureArray.getString(0));
            }
            if (serveEnsureArray.length() >= 2) {
                warranty_2_layout.setVisibility(View.VISIBLE);
                ((TextView) warranty_2_layout.findViewById(R.id.warranty_2_text)).setText(serveEnsureArray.getString(1));
            }
            if (serveEnsureArray.length() >= 3) {
                warranty_3_layout.setVisibility(View.VISIBLE);
                ((TextView) warranty_3_layout.findViewById(R.id.warranty_3_text)).setText(serveEnsureArray.getString(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (imageAndVideoViewPagerAdapter != null) {
            imageAndVideoViewPagerAdapter.onActivityStopped();
        }
    }

    /**
     * Puts the header video at position 0, followed by every photo in topImageList, and hands them
     * to the shared media adapter at screen width by 360dp. Missing video keys throw, and the
     * exception reaches addProductData's catch.
     */
    private void addProductViewPagerImagesWithVideo() throws Exception {
        ViewPager viewPager = findViewById(R.id.product_view_pager);
        viewPager.setBackgroundColor(AppController.colorAccent);
        JSONArray photos = data.getJSONArray("topImageList");
        List<ImageAndVideoViewPagerAdapter.MediaItem> mediaList = new ArrayList<>();
        mediaList.add(new ImageAndVideoViewPagerAdapter.VideoItem(data.getString("headerVideo"), data.getString("headerVideoCover")));
        for (int i = 0; i < photos.length(); i++) {
            mediaList.add(new ImageAndVideoViewPagerAdapter.ImageItem(photos.getString(i)));
        }
        this.imageAndVideoViewPagerAdapter = ImageAndVideoViewPagerAdapter.initialise(this,
                viewPager,
                null,
                DimensionManager.getScreenWidth(this),
                appController.returnPixelFromDPI(360),
                mediaList,
                false);
        CircleIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        viewPager.setCurrentItem(0);
        // The indicator's visibility is decided by the photo count from topImageList.
        if (photos.length() <= 1) {
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses an inline adapter that creates one ImageView per cover URL. The first page created also
     * decides the pager height from that image's aspect ratio.
     */
    private void addProductViewPagerImages() throws Exception {
        ViewPager viewPager = findViewById(R.id.product_view_pager);
        viewPager.setBackgroundColor(AppController.colorAccent);
        JSONArray coverImageList = data.getJSONArray("topImageList");
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return coverImageList.length();
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new ViewPager.LayoutParams());
                // The new page is added directly to the pager, and destroyItem removes it from the
                // container again.
                viewPager.addView(imageView);
                try {
                    // Every page after the first loads scaled to screen width by 360dp.
                    if (refreshedCoverImageList) {
                        appController.imageLoader.downloadCustomURL(coverImageList.optString(position), imageView, DimensionManager.getScreenWidth(VaccineProductDetailsActivity_ChatPage.this), appController.returnPixelFromDPI(360));
                    } else {
                        // The first image sets the pager height from its aspect ratio
                        refreshedCoverImageList = true;
                        appController.imageLoader.downloadImageBytes(coverImageList.getString(position), ((imageBytes) -> {
                            // decodeByteArray returns null for bytes it cannot decode, and the
                            // resulting exception in the UI block is caught so the page falls back
                            // to a plain URL load.
                            Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            System.out.println(imageBytes.length);
                            // runOnUiThread makes sure the layout and image changes happen on the
                            // UI thread, whichever thread runs the download callback.
                            runOnUiThread(() -> {
                                try {
                                    double imageWidth = bmp.getWidth();
                                    double imageHeight = bmp.getHeight();
                                    ViewGroup.LayoutParams params = viewPager.getLayoutParams();
                                    // Height is the screen width times the image's height over its
                                    // width. For example, a 1080px screen and an 800x600 image
                                    // give 1080 × 600 / 800 = 810px.
                                    params.height = (int) (DimensionManager.getScreenWidth(VaccineProductDetailsActivity_ChatPage.this) * imageHeight / imageWidth);
                                    viewPager.setLayoutParams(params);
                                    // FIT_XY works here because the pager now has the image's
                                    // exact aspect ratio.
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    imageView.setImageBitmap(bmp);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    appController.imageLoader.downloadCustomURL(coverImageList.optString(position), imageView);
                                }
                            });
                        }), () -> {
                            // A failed byte download still shows the image through the ordinary
                            // URL loader, but without resizing the pager.
                            appController.imageLoader.downloadCustomURL(coverImageList.getString(position), imageView);
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

        });
        CircleIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        viewPager.setCurrentItem(0);
        // With zero or one cover image there is nothing to page through, so the dots are hidden.
        if (coverImageList.length() <= 1) {
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Renders descriptionImage as HTML with no base URL. opt returns null when the key is missing,
     * and the resulting exception is caught, so the web view stays empty.
     */
    private void addProductDetailImages() {
        try {
            WebView webView = findViewById(R.id.detailContentWebView);
            webView.loadDataWithBaseURL(null, data.opt("descriptionImage").toString(), "text/html", "utf-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (productSpecificationsBottomSheet != null && productSpecificationsBottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (sharePostBottomSheet != null && sharePostBottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            sharePostBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (vaccine_service_inject_info != null && vaccine_service_inject_info.getVisibility() == View.VISIBLE && vaccine_service_inject_info.getTranslationY() == 0) {
            vaccine_service_inject_info.callOnClick();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    /**
     * Inflated on the first openVaccineServiceInjectInfoView call and kept afterwards;
     * onBackPressed checks it for null.
     */
    View vaccine_service_inject_info;

    /**
     * Inflates the overlay into the root coordinator layout once, and wires both the close button
     * and taps on the overlay's own background to a 300ms slide down to screen height that ends in
     * GONE. Each call refills the four inject fields and slides the overlay up from the bottom.
     */
    private void openVaccineServiceInjectInfoView(JSONObject vaccineCategoryInfo) {
        if (vaccine_service_inject_info == null) {
            CoordinatorLayout rootLayout = findViewById(R.id.rootLayout);
            vaccine_service_inject_info = LayoutInflater.from(this).inflate(R.layout.home_page_vaccine_service_inject_info,
                    rootLayout, false);
            vaccine_service_inject_info.setVisibility(View.GONE);
            rootLayout.addView(vaccine_service_inject_info);
            View.OnClickListener closeOnClick = (v) -> vaccine_service_inject_info.animate()
                    .translationY(DimensionManager.getScreenHeight(VaccineProductDetailsActivity_ChatPage.this))
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            vaccine_service_inject_info.setVisibility(View.GONE);
                        }
                    })
                    .start();
            vaccine_service_inject_info.findViewById(R.id.home_page_vaccine_service_inject_info_close).setOnClickListener(closeOnClick);
            vaccine_service_inject_info.setOnClickListener(closeOnClick);
            // Swallow clicks on the details so they don't close the overlay
            vaccine_service_inject_info.findViewById(R.id.home_page_vaccine_service_inject_info_details).setOnClickListener((v) -> {
            });
        }
        View home_page_vaccine_service_inject_info_details = vaccine_service_inject_info.findViewById(R.id.home_page_vaccine_service_inject_info_details);
        appController.setTextOnTextView(home_page_vaccine_service_inject_info_details, R.id.injectObject, vaccineCategoryInfo.optString("injectObject"));
        appController.setTextOnTextView(home_page_vaccine_service_inject_info_details, R.id.injectAge, vaccineCategoryInfo.optString("injectAge"));
        appController.setTextOnTextView(home_page_vaccine_service_inject_info_details, R.id.injectFlow, vaccineCategoryInfo.optString("injectFlow"));
        appController.setTextOnTextView(home_page_vaccine_service_inject_info_details, R.id.injectLimit, vaccineCategoryInfo.optString("injectLimit"));
        // Starting at screen height places the overlay just below the visible area, so it slides
        // up into view from there.
        vaccine_service_inject_info.setTranslationY(DimensionManager.getScreenHeight(VaccineProductDetailsActivity_ChatPage.this));
        vaccine_service_inject_info.setVisibility(View.VISIBLE);
        // Clearing the listener matters because a view reuses its property animator, and the close
        // listener would otherwise fire at the end of this opening slide and hide the overlay
        // again.
        vaccine_service_inject_info.animate()
                .translationY(0)
                .setListener(null)
                .setDuration(300)
                .start();
    }

    /**
     * Builds the spec sheet and its province and package chips on the first call only, so the
     * chips reflect data at that moment. Every call re-points the dim view at this sheet and
     * expands it.
     */
    private void openProductSpecifications() {
        try {
            if (productSpecificationsBottomSheet == null) {
                View bottomSheet = findViewById(R.id.product_specifications_bottom_sheet);
                // The empty listener consumes taps on the sheet so they do not fall through to the
                // dim view or the content behind it.
                bottomSheet.setOnClickListener((v) -> {
                });
                productSpecificationsBottomSheet = BottomSheetBehavior.from(bottomSheet);
                productSpecificationsBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    }

                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                            dim_view.setVisibility(View.VISIBLE);
                        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            dim_view.setVisibility(View.GONE);
                        } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            // As with the share sheet, any drag snaps back to expanded, so the
                            // sheet closes only through collapse calls.
                            productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }
                });
                initializeProductSpecifications(bottomSheet);
            }
            dim_view.setOnClickListener(v -> productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
            productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The selection fields are set together by the selected consumer whenever a package chip is
     * chosen, and buyNow and the confirm button read them.
     */
    private String selected_sku_name;
    private Long selectedProductMirrorId;
    private String selectedMirrorPrePayWarn;
    /**
     * Holds the stock count of the selected package. Starting at 0 means that with no selection
     * the confirm button takes the subscription branch rather than booking.
     */
    private int selectedMirrorEffectNum = 0;
    private JSONObject selectedMirror;

    /**
     * Found in onCreate. It shows the subscribe notice text before a first subscription is sent.
     */
    View subscription_pop_up_view;

    /**
     * Groups mirrorInfos by provinceId and builds two chip rows, provinces and packages. A
     * province click fills the package row through insert, which auto-clicks its first package,
     * and a package click runs selected. The first province is clicked at the end, so the sheet
     * opens with a package already chosen. HashMap iteration order decides which province comes
     * first, not the JSON order.
     */
    private void initializeProductSpecifications(View bottomSheet) throws Exception {
        TextView confirm = bottomSheet.findViewById(R.id.confirm);
        View close = bottomSheet.findViewById(R.id.close_product_specifications_bottom_sheet);
        close.setOnClickListener((v) -> {
            productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
        JSONArray productSKUs = data.getJSONArray("mirrorInfos");
        ImageView product_face = bottomSheet.findViewById(R.id.product_face);
        TextView selected_product_price = bottomSheet.findViewById(R.id.selected_product_price);
        TextView selected_product_specification = bottomSheet.findViewById(R.id.selected_product_specification);
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout product_sku_list_linear_layout = bottomSheet.findViewById(R.id.product_sku_list_linear_layout);
        // Books when the selected package is in stock. When it is out of stock, the button instead
        // sends a subscription toggle for that package.
        confirm.setOnClickListener(v -> {
            try {
                if (selectedProductMirrorId != null && selectedMirror != null && selectedMirrorEffectNum > 0) {
                    buyNow().onClick(v);
                } else if (selectedMirrorEffectNum < 1) {
                    // Out of stock: toggle the restock notification subscription instead
                    final boolean hasSubscribed = selectedMirror.optBoolean("hasSubscribe", false);
                    // Captures the package being toggled, so a response that arrives after the
                    // user picked another package does not restyle the button for the wrong one.
                    final JSONObject subscribingMirror = selectedMirror;
                    // The request carries only the mirror id and source. On success the cached
                    // hasSubscribe is flipped, and the button is restyled only if the same package
                    // is still selected. Both the response and the error paths make the button
                    // clickable again.
                    final Action doSubscribe = () -> {
                        JSONObject payload = new JSONObject()
                                .put("productMirrorId", selectedProductMirrorId)
                                .put("source", 1);
                        appController.postJsonTokenUserAction("https://test-api.shop.example/serve/product/subscribe/message/subscribe",
                                payload, res -> {
                                    v.setClickable(true);
                                    if (res.succes) {
                                        if (selectedMirror == subscribingMirror) {
                                            selectedMirror.put("hasSubscribe", !hasSubscribed);
                                            if (selectedMirror.getBoolean("hasSubscribe")) {
                                                confirm.setText("已订阅到苗通知");
                                                confirm.setTextColor(AppController.colorAccent.intValue());
                                                confirm.setBackgroundResource(R.drawable.pink_background_cornered_25);
                                                confirm.setAlpha(1);
                                                Toast.makeText(this, "订阅成功", Toast.LENGTH_LONG).show();
                                            } else {
                                                confirm.setText("订阅到苗通知");
                                                confirm.setTextColor(AppController.colorPink.intValue());
                                                confirm.setBackgroundResource(R.drawable.white_background_25_pink_outline_1);
                                                confirm.setAlpha(1);
                                                Toast.makeText(this, "取消订阅到苗通知成功", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }, err -> {
                                    err.printStackTrace();
                                    v.setClickable(true);
                                });
                    };
                    // Disabled until the request finishes, so repeated taps cannot send
                    // overlapping toggles.
                    v.setClickable(false);
                    // The notice pop-up is shown only before a new subscription, and only when
                    // subscribeNotice is a non-empty string. Unsubscribing is sent straight away.
                    if (!hasSubscribed) {
                        JSONObject vaccineCategoryInfo = data.optJSONObject("vaccineCategoryInfo");
                        if (vaccineCategoryInfo != null && vaccineCategoryInfo.opt("subscribeNotice") instanceof String && !vaccineCategoryInfo.optString("subscribeNotice").isEmpty()) {
                            // Taps on the dim view are ignored while the pop-up is shown, so the
                            // pop-up's confirm button is the only way on.
                            dim_view.setOnClickListener((t) -> {
                            });
                            subscription_pop_up_view.findViewById(R.id.confirm_btn).setOnClickListener(x -> {
                                try {
                                    subscription_pop_up_view.setVisibility(View.GONE);
                                    // Restores the dim view's normal elevation and collapse
                                    // behaviour, and hides it unless the spec sheet is still
                                    // expanded underneath.
                                    dim_view.setElevation(0f);
                                    dim_view.setOnClickListener(t -> productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
                                    if (productSpecificationsBottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                                        dim_view.setVisibility(View.GONE);
                                    }
                                    doSubscribe.run();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                            appController.setTextOnTextView(subscription_pop_up_view, R.id.subscribeNoticeTxtView, vaccineCategoryInfo.optString("subscribeNotice"));
                            subscription_pop_up_view.setVisibility(View.VISIBLE);
                            dim_view.setVisibility(View.VISIBLE);
                            // Raising the dim view's elevation while the pop-up is shown changes
                            // its stacking order against the other views in the root layout.
                            dim_view.setElevation(appController.returnPixelFromDPI(1));
                        } else {
                            doSubscribe.run();
                        }
                    } else {
                        doSubscribe.run();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Records every selection field from a package and styles the confirm button. In stock
        // shows the confirm label. Out of stock uses the cached hasSubscribe or asks the server,
        // then caches the answer in that package's JSON so reselecting it skips the request.
        Consumer<JSONObject> selected = productSKU -> {
            // The package label joins the area name and the package name with no separator, the
            // same text shown on its chip.
            selected_sku_name = productSKU.getString("areaName") + productSKU.getString("name");
            selectedPayPrice = productSKU.optDouble("payPrice");
            selected_product_price.setText("价格：\u00A5" + appController.correctPrice(productSKU.get("payPrice")));
            selectedMirrorEffectNum = productSKU.getInt("effectiveNum");
            selected_product_specification.setText("已选择：" + selected_sku_name);
            selectedProductMirrorId = productSKU.getLong("id");
            selectedMirror = productSKU;
            selectedMirrorPrePayWarn = productSKU.optString("prePayWarn", null);
            if (selectedMirrorEffectNum > 0) {
                confirm.setAlpha(1);
                confirm.setText(R.string.confirm);
                confirm.setTextColor(AppController.colorAccent.intValue());
                confirm.setBackgroundResource(R.drawable.pink_background_cornered_25);
                confirm.setAlpha(1);
            } else {
                if (productSKU.has("hasSubscribe")) {
                    if (productSKU.getBoolean("hasSubscribe")) {
                        confirm.setText("已订阅到苗通知");
                        confirm.setTextColor(AppController.colorAccent.intValue());
                        confirm.setBackgroundResource(R.drawable.pink_background_cornered_25);
                        confirm.setAlpha(1);
                    } else {
                        confirm.setText("订阅到苗通知");
                        confirm.setTextColor(AppController.colorPink.intValue());
                        confirm.setBackgroundResource(R.drawable.white_background_25_pink_outline_1);
                        confirm.setAlpha(1);
                    }
                } else {
                    appController.getTokenUserAction("https://test-api.shop.example/serve/product/subscribe/message/hasSubscribe", new JSONObject().put("productMirrorId", selectedProductMirrorId),
                            res -> {
                                if (res.succes) {
                                    // The answer is applied only if the user has not moved to
                                    // another package while the request was running.
                                    if (selectedMirror == productSKU) {
                                        boolean hasSubscribed = res.data.getJSONObject("data").getBoolean("hasSubscribe");
                                        productSKU.put("hasSubscribe", hasSubscribed);
                                        if (hasSubscribed) {
                                            confirm.setText("已订阅到苗通知");
                                            confirm.setTextColor(AppController.colorAccent.intValue());
                                            confirm.setBackgroundResource(R.drawable.pink_background_cornered_25);
                                            confirm.setAlpha(1);
                                        } else {
                                            confirm.setText("订阅到苗通知");
                                            confirm.setTextColor(AppController.colorPink.intValue());
                                            confirm.setBackgroundResource(R.drawable.white_background_25_pink_outline_1);
                                            confirm.setAlpha(1);
                                        }
                                    }
                                }
                            }, Throwable::printStackTrace);
                }
            }
            // The sheet's thumbnail is reloaded at 90dp on every selection. A missing coverImage
            // throws after the selection fields have already been set.
            appController.imageLoader.downloadCustomURL(data.getString("coverImage"), product_face, appController.returnPixelFromDPI(90), appController.returnPixelFromDPI(90));
        };
        // Maps provinceId to that province's packages in JSON order. For example, mirrors with
        // provinceIds 11, 11 and 32 give {11: [a, b], 32: [c]}.
        Map<Integer, List<JSONObject>> provinceProductSKU = new HashMap<>();

        for (int i = 0; i < productSKUs.length(); i++) {
            JSONObject productSKU = productSKUs.getJSONObject(i);
            Integer productId = productSKU.getInt("provinceId");
            List<JSONObject> list = provinceProductSKU.get(productId);
            if (list == null) {
                list = new ArrayList<>();
                provinceProductSKU.put(productId, list);
            }
            list.add(productSKU);
        }

        // Inflated without a parent and then added with explicit full-width params; the same
        // applies to the package row below.
        @SuppressLint("InflateParams") View tile = inflater.inflate(R.layout.product_sku_layout, null);
        product_sku_list_linear_layout.addView(tile, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FlexboxLayout specifications = tile.findViewById(R.id.product_specifications_flex_layout);
        appController.setTextOnTextView(tile, R.id.product_specifications_title, "适用省份");
        int margin = appController.returnPixelFromDPI(5);

        @SuppressLint("InflateParams") View tile2 = inflater.inflate(R.layout.product_sku_layout, null);
        product_sku_list_linear_layout.addView(tile2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FlexboxLayout specifications2 = tile2.findViewById(R.id.product_specifications_flex_layout);
        appController.setTextOnTextView(tile2, R.id.product_specifications_title, "服务套餐");

        // Produces a chip in the unselected style (light gray background, gray 13sp text, 10dp by
        // 5dp padding) using the given margins.
        Function<FlexboxLayout.LayoutParams, TextView> getDefaultTextView = lp -> {
            TextView textView = new TextView(this);
            textView.setBackgroundResource(R.drawable.light_gray_background_2);
            textView.setLayoutParams(lp);
            textView.setTextSize(13.0f);
            textView.setPadding(margin * 2, margin, margin * 2, margin);
            textView.setTextColor(AppController.colorGray.intValue());
            return textView;
        };
        // A one-element array lets the click lambdas replace the highlighted chip, since locals
        // they capture must be effectively final.
        final TextView[] lastSelectedProductSku = {null};
        // Clears the package row and its highlight, adds one chip per package of the chosen
        // province, then clicks the first chip. selectedSkuId is not reset here, so that click
        // only runs the selection when its id differs from the last one.
        Consumer<List<JSONObject>> insert = skus -> {
            specifications2.removeAllViews();
            lastSelectedProductSku[0] = null;
            for (JSONObject sku : skus) {
                FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(margin, margin, margin, margin);
                TextView productSKU = getDefaultTextView.apply(lp);
                productSKU.setText(sku.getString("areaName") + sku.getString("name"));
                String id = sku.optString("id");
                productSKU.setOnClickListener(v1 -> {
                    try {
                        // Clicking the already-selected package does nothing, which avoids
                        // repeating the subscription lookup.
                        if (selectedSkuId == null || !selectedSkuId.equals(id)) {
                            selectedSkuId = id;
                            selected.accept(sku);
                            if (lastSelectedProductSku[0] != null) {
                                lastSelectedProductSku[0].setBackgroundResource(R.drawable.light_gray_background_2);
                                lastSelectedProductSku[0].setTextColor(AppController.colorGray.intValue());
                            }
                            lastSelectedProductSku[0] = productSKU;
                            lastSelectedProductSku[0].setBackgroundResource(R.drawable.light_pink_outer_dark_pink_background_2);
                            lastSelectedProductSku[0].setTextColor(AppController.colorRed.intValue());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                specifications2.addView(productSKU);
            }
            try {
                if (specifications2.getChildCount() >= 1) {
                    // performClick runs the first package's listener, so every province switch
                    // immediately selects a package.
                    specifications2.getChildAt(0).performClick();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        // Tracks the highlighted province chip, in the same way as the package holder.
        final TextView[] lastSelectedProvinceSku = {null};
        for (Map.Entry<Integer, List<JSONObject>> entry : provinceProductSKU.entrySet()) {
            FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, margin, margin, margin);
            TextView provinceSKU = getDefaultTextView.apply(lp);
            final List<JSONObject> products = entry.getValue();

            // A province is labelled with the provinceName of its first package, since each group
            // shares one provinceId.
            provinceSKU.setText(products.get(0).optString("provinceName"));
            provinceSKU.setOnClickListener(v -> {
                try {
                    // Clicking the already-highlighted province is ignored, so it does not rebuild
                    // the package row.
                    if (lastSelectedProvinceSku[0] == null || lastSelectedProvinceSku[0] != provinceSKU) {
                        insert.accept(products);
                        if (lastSelectedProvinceSku[0] != null) {
                            lastSelectedProvinceSku[0].setBackgroundResource(R.drawable.light_gray_background_2);
                            lastSelectedProvinceSku[0].setTextColor(AppController.colorGray.intValue());
                        }
                        lastSelectedProvinceSku[0] = provinceSKU;
                        lastSelectedProvinceSku[0].setBackgroundResource(R.drawable.light_pink_outer_dark_pink_background_2);
                        lastSelectedProvinceSku[0].setTextColor(AppController.colorRed.intValue());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            specifications.addView(provinceSKU);
        }
        // Selecting the first province here cascades into selecting its first package, so
        // selection fields are set as soon as the sheet is built.
        if (specifications.getChildCount() > 0) {
            specifications.getChildAt(0).callOnClick();
        }
    }

    /**
     * Set from the chosen package's payPrice and sent by buyNow as payPrice; it stays 0 until a
     * package is selected.
     */
    private double selectedPayPrice = 0;
}
