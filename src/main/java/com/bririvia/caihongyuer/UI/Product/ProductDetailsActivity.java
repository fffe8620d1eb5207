/*
 * Shows one product loaded from the detail endpoint and lets the user pick a specification, then
 * buy it, add it to the cart, share it or message customer care. onCreate wires the static views
 * and requests the product; when the reply arrives, addProductData fills the text, prices, cover
 * pager, warranty tags and HTML detail, and only then fades the hidden root layout in. Two bottom
 * sheets share one dim overlay. The specification sheet is built on first open; it resolves one
 * mirror entry from the sku picks and stores its id, price, stock and the quantity in fields that
 * buyNow and addToCart read. Products of type 3 show share buttons instead of the cart, and their
 * purchase opens a different order screen.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Conversation.ChatActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import io.reactivex.functions.BiConsumer;

import java.util.HashMap;
import java.util.Map;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the loaded product and the current choice in fields because the tab, sheet and confirm
 * listeners read them long after the method that created those listeners has returned.
 */
public class ProductDetailsActivity extends AppCompatActivity {

    private AppController appController;
    /**
     * Taken from the intent extras, with an empty string as the default, and passed unchanged to
     * the order screen in buyNow.
     */
    private String crm_id;

    /**
     * Stays null until the detail request succeeds; the buy button and onResume test for that null
     * before using it.
     */
    private JSONObject productData;

    /**
     * selected_quantity starts at 1 and is kept at least 1 by the stepper and the pick handlers;
     * selectedMirrorEffectNum is the stock of the resolved mirror and stays 0 until one is
     * resolved, so confirm does nothing before a mirror exists.
     */
    private int productId, selected_quantity = 1 , selectedMirrorEffectNum = 0;
    private double selectedPayPrice = 0;
    /**
     * Each behaviour is created the first time its sheet opens and is null until then, which
     * onBackPressed checks before reading its state.
     */
    private BottomSheetBehavior productSpecificationsBottomSheet, sharePostBottomSheet;

    /**
     * Values that buyNow sends to the order screen; selectedSkuId holds the id of the chip tapped
     * last in any group and is used to ignore a repeat tap on that id.
     */
    private String selected_sku_name, selected_face_url , selectedSkuId = null;
    /**
     * refreshedCoverImageList becomes true once the first pager page is built, so only that page
     * measures the pager height; clickToBuy records whether the spec sheet was opened for buying
     * or for adding to the cart.
     */
    private boolean refreshedCoverImageList = false, clickToBuy = true;

    private View dim_view , product_root_layout;
    private View add_to_cart , share_product , share_product_1;
    private ImageView shopping_cart, shopping_cart_1;
    private TextView shopping_cart_amount , shopping_cart_1_amount  ;
    private TextView selected_quantity_amount;

    /**
     * Set to the brief tab at the end of onCreate, so the first selectTab call has a previous tab
     * whose colours it can reset.
     */
    private View lastSelectedTab;
    /**
     * Id of the mirror entry matching the full selection; stays null until every group has a pick
     * or the product turns out to have no groups.
     */
    private Long selectedProductMirrorId;
    private JSONObject selectedMirror;

    /**
     * One slot per sku group, holding the chip currently painted as selected in that group, so a
     * new pick in the same group can repaint the old chip.
     */
    private TextView[] lastSelectedSkuArray = null;

    /**
     * All setup runs inside one try, so a missing extra or view only prints a stack trace; the
     * page then stays invisible because only addProductData fades the root layout in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        try{


            final View backButton = findViewById(R.id.back);
            backButton.setOnClickListener(view -> onBackPressed());
            // Background alpha runs from 0 to 255, so 115 leaves the button background partly
            // see-through over the pager; the share and cart buttons use the same value.
            backButton.getBackground().setAlpha(115);

            appController = (AppController) this.getApplication();
            // getExtras has to be non-null here; getInt returns 0 when productId is absent.
            crm_id = getIntent().getExtras().getString("crm_id" , "");
            productId = getIntent().getExtras().getInt("productId");

            findViewById(R.id.buy_now).setOnClickListener(
                    view -> {
                        // Buying needs a login and a loaded product: without a login
                        // WXEntryActivity opens, and a tap before the reply arrives is ignored.
                        if (AppController.userHasLogin) {
                            if(productData == null)
                                return;
                            openProductSpecifications(true);
                        } else {
                            appController.openActivity(this, WXEntryActivity.class);
                        }
                    }
            );


            product_root_layout = findViewById(R.id.product_root_layout);
            dim_view = findViewById(R.id.dim_view);
            // The layout stays fully transparent until the finally block of addProductData
            // animates it in, so views are never shown half filled.
            product_root_layout.setAlpha(0.0f);

            appController.onMessageCenterPush(getIntent().getExtras());

            // On success the reply's data.product becomes productData. On a failed status or an
            // error the screen shows a message and calls onBackPressed, which closes the screen
            // because neither bottom sheet exists yet.
            appController.getTokenUserAction("https://test-api.shop.example/serve/product/o2o/product/detail",
                    new JSONObject().put("productId",productId),
                    apiResultStatus -> {
                        if (apiResultStatus.succes) {
                            productData = apiResultStatus.data.getJSONObject("data").getJSONObject("product");
                            System.out.println(productData);
                            addProductData();
                        } else {
                            System.out.println(apiResultStatus.data);
                            Toast.makeText( this, apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
                            onBackPressed();
                        }
                    }, throwable -> {
                        appController.onUniversalError(throwable,  "商城休息中，可咨询示例微信客服");
                        onBackPressed();
                    }
            );

            findViewById(R.id.contact_customer_care).setOnClickListener(view -> tryMessagingCompany());
            add_to_cart = findViewById(R.id.add_to_cart);

            share_product = findViewById(R.id.share_product);
            share_product.getBackground().setAlpha(115);
            share_product_1 = findViewById(R.id.share_product_1);

            final ScrollView product_scroll_view = (ScrollView) findViewById(R.id.product_scroll_view);
            final View product_tab = findViewById(R.id.product_tab);
            findViewById(R.id.product_details_linear_layout);
            final View product_brief_linear_layout = findViewById(R.id.product_brief_linear_layout);
            // Scroll distance over which the tab bar fades from transparent to opaque.
            final float scrollHeight = appController.returnPixelFromDPI(200);
            final View product_brief_product_tab = findViewById(R.id.product_brief_product_tab);
            final View product_details_product_tab = findViewById(R.id.product_details_product_tab);
            final int actionBarHeight =  appController.getActionBarHeight();
            // Runs on every scroll change, so the fade and the tab highlight follow both finger
            // scrolling and the smoothScrollTo calls from the tab clicks.
            product_scroll_view.getViewTreeObserver().addOnScrollChangedListener(() -> {
                        onProductScrolled(product_scroll_view, scrollHeight, product_tab,
                                product_brief_linear_layout, actionBarHeight,
                                product_details_product_tab, product_brief_product_tab);
                    }
            );

            product_brief_product_tab.setOnClickListener(view -> {
                selectTab(view);
                product_scroll_view.smoothScrollTo(0 , 0);
            });

            product_details_product_tab.setOnClickListener(view -> {
                selectTab(view);
                // Target is the brief section's height minus (actionBarHeight less
                // returnPixelFromDPI(5)); e.g. a 1200 px brief, 150 px bar and 15 px give 1200 -
                // 135 = 1065, and at that position onProductScrolled selects the details tab
                // because 1065 + 150 > 1200.
                product_scroll_view.smoothScrollTo(0 ,
                        product_brief_linear_layout.getHeight() - (actionBarHeight - appController.returnPixelFromDPI(5)));
            });
            lastSelectedTab = product_brief_product_tab;

        } catch (Exception e){
          e.printStackTrace();
        }
    }

    // Fades the tab bar in while scrolling and highlights the tab of the visible section
    public void onProductScrolled(ScrollView product_scroll_view , float scrollHeight, View product_tab,
                                  View product_brief_linear_layout , int actionBarHeight,
                                  View product_details_product_tab, View product_brief_product_tab) {
        // Example: with scrollHeight 400 a scroll of 100 gives alpha 0.25, and any scroll past 400
        // is held at 1.
        int distance = product_scroll_view.getScrollY();
        if (distance > scrollHeight) {
            product_tab.setAlpha(1f);
        } else {
            product_tab.setAlpha(Math.abs(distance) / scrollHeight);
        }
        // Before layout the height is 0, and any scroll would then mark the details tab as
        // current, so the check waits for a measured height. Afterwards the details tab wins once
        // the brief section has passed under the bar: a 1200 px brief, 150 px bar and 1100 scroll
        // give 1250 > 1200.
        if(product_brief_linear_layout.getHeight() > 0) {
            if(distance + actionBarHeight > product_brief_linear_layout.getHeight())
                selectTab(product_details_product_tab);
            else
                selectTab(product_brief_product_tab);
        }
    }

    /**
     * The tab view must contain children with ids line and title. The previous tab gets the idle
     * colours and the new one the active colours; scrolling calls this repeatedly, so colours are
     * reapplied even when the tab is unchanged.
     */
    private void selectTab(View view) {
        if (lastSelectedTab != null) {
            lastSelectedTab.findViewById(R.id.line).setBackgroundColor(AppController.colorAccent);
            ((TextView)lastSelectedTab.findViewById(R.id.title)).setTextColor(AppController.colorLightGray_grayer);
        }
        lastSelectedTab = view;
        lastSelectedTab.findViewById(R.id.line).setBackgroundColor(AppController.colorPink);
        ((TextView)lastSelectedTab.findViewById(R.id.title)).setTextColor(AppController.colorGray);
    }


    /**
     * Sends the product id, the resolved mirror id and the quantity to the cart endpoint. The
     * button is dimmed and made unclickable right after the request is issued and restored in both
     * callbacks, which blocks repeat taps until an answer comes back.
     */
    private void addToCart() throws Exception {
        final JSONObject jsonObject = new JSONObject()
                .put("o2oProductId" , productId)
                .put("productMirrorId" , selectedProductMirrorId)
                .put("quantity" , selected_quantity);

        appController.postJsonTokenUserAction("https://test-api.shop.example/serve/product/cartItem/add" , jsonObject,
                apiResultStatus -> {
                    add_to_cart.setClickable(true);
                    add_to_cart.setAlpha(1.0f);
                    if(apiResultStatus.succes) {
                        Toast.makeText(this , "已成功添加到购物车", Toast.LENGTH_LONG).show();
                        // Only a successful add reloads the badge count.
                        refreshShoppingCount();
                    } else {
                        Toast.makeText(this , apiResultStatus.data.getString("msg"), Toast.LENGTH_LONG).show();
                        System.out.println(apiResultStatus.data);
                    }
                }, throwable -> {
                    add_to_cart.setClickable(true);
                    add_to_cart.setAlpha(1.0f);
                    throwable.printStackTrace();
                    appController.onUniversalError(throwable, null);
                });
        add_to_cart.setClickable(false);
        add_to_cart.setAlpha(0.5f);

    }


    /**
     * Asks the server for a customer-care conversation and opens ChatActivity with one JSON string
     * under the key data built from the reply; without a login it opens WXEntryActivity instead.
     */
    private void tryMessagingCompany() {
        if(AppController.userHasLogin) {
            try {
                appController.postUidUserAction("/conversation/message_company", new JSONObject() , apiResultStatus -> {
                    if (apiResultStatus.succes) {
                        Bundle bundle = new Bundle();
                        // The reply must carry conversation_id, type, friend_uid, friend_type and
                        // an intent object; a missing key throws inside the callback before the
                        // chat screen is opened.
                        JSONObject conversation = apiResultStatus.data.getJSONObject("data").getJSONObject("conversation");
                        final JSONObject send_chat_data = new JSONObject()
                                .put("conversation_id", conversation.getString("conversation_id"))
                                .put("type", conversation.getString("type"))
                                .put("isPrivate", true);

                        final String friend_name;
                        // The name falls back to the app name when user_data or its nickname is
                        // absent, and the same name is also written into the intent object as
                        // intent_name.
                        if(conversation.has("user_data") &&
                                conversation.getJSONObject("user_data").has("nickname")) {
                            friend_name = conversation.getJSONObject("user_data").getString("nickname");

                        } else {
                            friend_name = getString(R.string.app_name);
                        }
                        send_chat_data.put("friend_uid", conversation.getString("friend_uid"));
                        send_chat_data.put("friend_type",conversation.getString("friend_type"))
                                .put("friend_name", friend_name);
                        conversation.getJSONObject("intent").put("intent_name" , friend_name);
                        // background_pic is optional and copied only when present.
                        if(conversation.has("background_pic")) {
                            send_chat_data.put("background_pic" , conversation.getJSONObject("background_pic"));
                        }
                        send_chat_data.put("intent", conversation.getJSONObject("intent"));
                        bundle.putString("data", send_chat_data.toString());
                        appController.openActivity(this, ChatActivity.class, bundle);
                    }else {
                        // Every unsuccessful status shows the same fixed toast.
                        Toast.makeText(this, "客官，该机构客服暂不在线", Toast.LENGTH_LONG).show();
                    }
                }, throwable -> throwable.printStackTrace());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            appController.openActivity(this, WXEntryActivity.class);
        }
    }

    private void setTextInTextView(final int id, final String text) {
        final TextView temp_text = (TextView) findViewById(id);
        temp_text.setText(text);
    }

    /**
     * Runs once, from the detail callback. It fills the page from productData and sets up the
     * type-dependent buttons; a missing required key stops the remaining steps, but the finally
     * block still reveals the layout.
     */
    private void addProductData() {

        try {

            setTextInTextView(R.id.product_name, productData.getString("name"));
            // The description is shown only when it is a non-empty string; a JSON null or any
            // other type hides the view.
            if (productData.opt("description") instanceof String &&
                    !productData.getString("description").isEmpty()) {
                setTextInTextView(R.id.description, productData.getString("description"));
            }else{
                findViewById(R.id.description).setVisibility(View.GONE);
            }

            // Read with get and toString, so saleCount may be a number or a string in the reply.
            setTextInTextView(R.id.product_saleCount, "已售" + productData.get("saleCount").toString());

            double price = productData.getDouble("price");
            double payPrice = productData.getDouble("payPrice");

            // The unit suffix is added only when it is present and non-empty: a pay price of 79
            // with unit box shows as ¥79/box, with the number shaped by correctPrice.
            setTextInTextView(R.id.product_pay_price, "¥" + appController.correctPrice(payPrice) +
                    (productData.optString("unit" , "").isEmpty() ? "" : ("/" +  productData.optString("unit"))));

            final TextView product_price = (TextView) findViewById(R.id.product_price);
            shopping_cart = (ImageView) findViewById(R.id.shopping_cart);
            shopping_cart_1 = (ImageView) findViewById(R.id.shopping_cart_1);
            shopping_cart.getBackground().setAlpha(115);
            // Both cart icons behave the same: the cart list when logged in, WXEntryActivity
            // otherwise.
            shopping_cart_1.setOnClickListener(view -> {
                if (AppController.userHasLogin) {
                    appController.openActivity(this, ShoppingCartListActivity.class);
                } else {
                    appController.openActivity(this, WXEntryActivity.class);
                }
            });
            shopping_cart.setOnClickListener(view -> {
                if (AppController.userHasLogin) {
                    appController.openActivity(this, ShoppingCartListActivity.class);
                } else {
                    appController.openActivity(this, WXEntryActivity.class);
                }
            });
            shopping_cart_1_amount = (TextView) findViewById(R.id.shopping_cart_1_items_amount);
            shopping_cart_amount = (TextView) findViewById(R.id.shopping_cart_items_amount);
            shopping_cart_amount.setVisibility(View.INVISIBLE);
            shopping_cart_1_amount.setVisibility(View.INVISIBLE);

            // Type 3 products cannot enter the cart: the add button stays dimmed and only shows a
            // toast, the cart icons and badges are hidden, and the share buttons take their place.
            if(productData.getInt("type") == 3) {
                add_to_cart.setAlpha(0.3f);
                add_to_cart.setOnClickListener(view ->
                        Toast.makeText(this, "该商品不支持加入购物车请直接购买", Toast.LENGTH_LONG).show());
                shopping_cart.setVisibility(View.INVISIBLE);
                shopping_cart_1.setVisibility(View.INVISIBLE);
                share_product.setVisibility(View.VISIBLE);
                share_product_1.setVisibility(View.VISIBLE);
                share_product.setOnClickListener(view -> openShareProductBottomSheet());
                share_product_1.setOnClickListener(view -> openShareProductBottomSheet());
            } else {
                // Other types show the cart icons with badges hidden until refreshShoppingCount
                // reports a positive count, and the add button opens the spec sheet in cart mode.
                shopping_cart.setVisibility(View.VISIBLE);
                shopping_cart_1.setVisibility(View.VISIBLE);
                shopping_cart_amount.setVisibility(View.INVISIBLE);
                shopping_cart_1_amount.setVisibility(View.INVISIBLE);
                share_product.setVisibility(View.INVISIBLE);
                share_product_1.setVisibility(View.INVISIBLE);
                refreshShoppingCount();
                add_to_cart.setAlpha(1.0f);
                add_to_cart.setOnClickListener(view -> {
                    if(AppController.userHasLogin) {
                        try {
                            openProductSpecifications(false);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        appController.openActivity(this, WXEntryActivity.class);
                    }
                });
            }

            // The original price is struck through and shown only when it is positive and above
            // the pay price, e.g. 99 against a pay price of 79; otherwise it is hidden.
            if (price <= 0 || (price > 0 && payPrice >= price)) {
                product_price.setVisibility(View.INVISIBLE);
            } else {
                product_price.setPaintFlags(product_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                product_price.setText("¥" + appController.correctPrice(price));
                product_price.setPaintFlags(product_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // Opens the sheet in buy mode, so confirming from there goes to buyNow.
            findViewById(R.id.view_product_specs).setOnClickListener(view -> openProductSpecifications(true));

            // If this call throws, e.g. when coverImageList is missing, the warranty and detail
            // steps after it are skipped; those two catch their own errors.
            addProductViewPagerImages();

            addProductWarrantyList();

            addProductDetailImages();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Runs after a failure above as well, so the page appears whenever the reply
            // succeeded, even if parts of it stay unfilled.
            product_root_layout.animate().alpha(1.0f).start();
        }

    }


    /**
     * Creates the share sheet behaviour on the first call only; every call then points the shared
     * dim overlay at this sheet and expands it.
     */
    private void openShareProductBottomSheet() {

        if(sharePostBottomSheet == null) {
            final View bottom_sheet = findViewById(R.id.share_post_bottom_sheet);
            sharePostBottomSheet = BottomSheetBehavior.from(bottom_sheet);
            sharePostBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        dim_view.setVisibility(View.VISIBLE);

                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        dim_view.setVisibility(View.GONE);

                    } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        // A drag is turned straight back into expanded, so the sheet cannot be
                        // swiped away; it closes through the dim overlay, the back key or one of
                        // the share buttons.
                        sharePostBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });

            bottom_sheet.findViewById(R.id.share_wechat_moments).setOnClickListener(view -> sharePostOnWechat(false));
            bottom_sheet.findViewById(R.id.share_wechat_chat).setOnClickListener(view -> sharePostOnWechat(true));
        }

        // Set again on every open because the spec sheet uses the same overlay with its own
        // listener; the overlay collapses whichever sheet was opened last.
        dim_view.setOnClickListener(view -> {
            sharePostBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });
        sharePostBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

    }

    /**
     * Builds the product page link from productId and shares it with the product's name and
     * description, to a chat when toChat is true and through shareMomentsOnWechat otherwise; a
     * missing name or description throws and nothing is shared.
     */
    private void share(boolean toChat , Bitmap bitmap) {
        try{
            final String web_url = "https://testapp.shop.example/im-customer-h5/product/" + productId + "?loginType=wechat&fromWhere=1";
            final String title = productData.getString("name");
            final String description = productData.getString("description");
            if(toChat) {
                appController.shareTextOnWechat(web_url, title, description, bitmap);
            } else {
                appController.shareMomentsOnWechat(web_url, title, description, bitmap);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The sheet collapses first. When the product has faceUrl, the image is requested at 100 by
     * 100 and shared with the link; if the download reports failure the share still goes out
     * without an image.
     */
    private void sharePostOnWechat(boolean toChat) {
        sharePostBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

        try{
            if(productData.has("faceUrl")) {
                appController.imageLoader.downloadBitmapImageCustomUrl(
                        productData.getString("faceUrl"), 100, 100 ,
                        bitmap -> share(toChat, bitmap),
                        () -> share(toChat, null)
                );
            } else {
                share(toChat, null);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Copies the cart count onto both badges and hides them when it is 0 or less. Called at load,
     * after a successful add and on each resume for products that are not type 3.
     */
    private void refreshShoppingCount() {
        try {
            appController.getTokenUserAction("https://test-api.shop.example/serve/product/cartItem/count", new JSONObject(), apiResultStatus -> {
                if (apiResultStatus.succes) {
                    final int count = apiResultStatus.data.getJSONObject("data").getInt("count");
                    if (count > 0) {
                        shopping_cart_amount.setVisibility(View.VISIBLE);
                        shopping_cart_1_amount.setVisibility(View.VISIBLE);
                        shopping_cart_amount.setText(Integer.toString(count));
                        shopping_cart_1_amount.setText(Integer.toString(count));
                    } else {
                        shopping_cart_amount.setVisibility(View.INVISIBLE);
                        shopping_cart_1_amount.setVisibility(View.INVISIBLE);
                    }
                } else {
                    Toast.makeText(this, apiResultStatus.data.getString("msg"), Toast.LENGTH_LONG).show();
                    System.out.println(apiResultStatus.data);
                }
            }, Throwable::printStackTrace);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills up to four fixed slots from warrantyTagList in order: three tags fill slots 1 to 3 and
     * leave slot 4 hidden, and any tag past the fourth is ignored. If the list is missing,
     * getJSONArray throws before the slots are touched, so they keep the visibility set in the
     * layout.
     */
    private void addProductWarrantyList(){
        final View warranty_list_layout = findViewById(R.id.warranty_list_layout);
        try{
            final JSONArray warrantyTagList = productData.getJSONArray("warrantyTagList");
            final View warranty_1 = warranty_list_layout.findViewById(R.id.warranty_1);
            final View warranty_2 = warranty_list_layout.findViewById(R.id.warranty_2);
            final View warranty_3 = warranty_list_layout.findViewById(R.id.warranty_3);
            final View warranty_4 = warranty_list_layout.findViewById(R.id.warranty_4);

            // Every slot is hidden first, so only slots that receive a tag end up visible.
            warranty_1.setVisibility(View.GONE);
            warranty_2.setVisibility(View.GONE);
            warranty_3.setVisibility(View.GONE);
            warranty_4.setVisibility(View.GONE);
            if(warrantyTagList.length() >= 1) {
                warranty_1.setVisibility(View.VISIBLE);
                ((TextView) warranty_1.findViewById(R.id.warranty_1_text)).setText(warrantyTagList.getString(0));
            }
            if(warrantyTagList.length() >= 2) {
                warranty_2.setVisibility(View.VISIBLE);
                ((TextView) warranty_2.findViewById(R.id.warranty_2_text)).setText(warrantyTagList.getString(1));
            }
            if(warrantyTagList.length() >= 3) {
                warranty_3.setVisibility(View.VISIBLE);
                ((TextView) warranty_3.findViewById(R.id.warranty_3_text)).setText(warrantyTagList.getString(2));
            }
            if(warrantyTagList.length() >= 4) {
                warranty_4.setVisibility(View.VISIBLE);
                ((TextView) warranty_4.findViewById(R.id.warranty_4_text)).setText(warrantyTagList.getString(3));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a pager with one new ImageView per cover image. The first page built downloads raw
     * bytes and resizes the pager so its height keeps that image's aspect ratio at full screen
     * width; later pages load at screen width by returnPixelFromDPI(360) and are centre-cropped.
     */
    private void addProductViewPagerImages() throws Exception {          // Product view pager

        final ViewPager viewPager = (ViewPager) findViewById(R.id.product_view_pager);
        viewPager.setBackgroundColor(AppController.colorAccent);

        final JSONArray coverImageList = productData.getJSONArray("coverImageList");

        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return coverImageList.length();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final ImageView temp_image_view = new ImageView(container.getContext());
                temp_image_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                temp_image_view.setLayoutParams(new ViewPager.LayoutParams());
                // The view is added to the pager and returned as the page key; destroyItem removes
                // it again and isViewFromObject matches by identity.
                viewPager.addView(temp_image_view);
                try {
                    if (refreshedCoverImageList) {
                        appController.imageLoader.downloadCustomURL(coverImageList.optString(position), temp_image_view,
                                DimensionManager.getScreenWidth(ProductDetailsActivity.this), appController.returnPixelFromDPI(360));
                    } else {
                        // The first image decides the pager height from its aspect ratio
                        refreshedCoverImageList = true;
                        // Decoding happens in the byte callback, while the view changes are moved
                        // to the UI thread with runOnUiThread. If the bitmap cannot be applied, or
                        // the byte download reports failure, the page falls back to a plain URL
                        // load.
                        appController.imageLoader.downloadImageBytes(coverImageList.getString(position), bytes -> {
                                final Bitmap origin_bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                System.out.println(bytes.length);
                                runOnUiThread(() -> {
                                    try {
                                        final double width = origin_bitmap.getWidth();
                                        final double height = origin_bitmap.getHeight();
                                        final ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
                                        // Example: on a 1080 px wide screen an 800 by 600 image
                                        // gives 1080 × 600 / 800 = 810 px, and FIT_XY then fills
                                        // that box. Undecodable bytes give a null bitmap, which
                                        // throws here and leads to the fallback in the catch.
                                        layoutParams.height = (int) (DimensionManager.getScreenWidth(ProductDetailsActivity.this) * height / width);
                                        viewPager.setLayoutParams(layoutParams);
                                        temp_image_view.setScaleType(ImageView.ScaleType.FIT_XY);
                                        temp_image_view.setImageBitmap(origin_bitmap);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        appController.imageLoader.downloadCustomURL(coverImageList.optString(position), temp_image_view);
                                    }
                                });
                        }, () -> appController.imageLoader.downloadCustomURL(coverImageList.getString(position), temp_image_view));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return temp_image_view;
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

        final CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        // The indicator is hidden when there are zero or one cover images.
        indicator.setViewPager(viewPager);
        viewPager.setCurrentItem(0);
        if (coverImageList.length() <= 1) {
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Renders detailContent as HTML with no base URL. When the key is missing, opt returns null
     * and toString throws; the error is caught and no content is loaded.
     */
    private void addProductDetailImages() throws Exception {
        try {
            final WebView detailWebView = (WebView) findViewById(R.id.detailContentWebView);
            detailWebView.loadDataWithBaseURL(null,
                    productData.opt("detailContent").toString(), "text/html", "utf-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * buyNow starts the order screen with request code 0; a RESULT_OK from it closes this screen
     * too, and any other result leaves it open.
     */
    @Override
    public void onActivityResult(int requestCode , int resultCode , Intent data) {
        if(resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Refreshes the badge each time the screen returns; skipped before the product has loaded and
     * for type 3, whose badges are hidden.
     */
    @Override
    public void onResume(){
        super.onResume();
        try {
            if(!(productData == null || productData.getInt("type") == 3)){
                refreshShoppingCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the mode, builds the sheet on the first call only, and expands it; later opens reuse
     * the picks and quantity from before.
     */
    private void openProductSpecifications(boolean clickToBuy) {
        this.clickToBuy = clickToBuy;
        try {
            if(productSpecificationsBottomSheet == null) {
                final View bottom_sheet = findViewById(R.id.product_specifications_bottom_sheet);
                // An empty click listener makes the sheet clickable, so taps on its blank areas
                // are handled by it and do not reach the views beneath.
                bottom_sheet.setOnClickListener(v -> {});
                productSpecificationsBottomSheet = BottomSheetBehavior.from(bottom_sheet);
                productSpecificationsBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                            dim_view.setVisibility(View.VISIBLE);

                        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            dim_view.setVisibility(View.GONE);

                        } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            // Dragging is turned back into expanded, so this sheet closes only
                            // through the close button, the dim overlay, the back key, a cart
                            // confirm or the delayed collapse in buyNow.
                            productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

                        }
                    }
                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
                });
                // Runs once; the listeners it creates keep its local views, arrays and map for the
                // life of the activity.
                initializeProductSpecifications(bottom_sheet);
            }
            dim_view.setOnClickListener(view -> {
                productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Builds the quantity stepper, the confirm action and one row of sku chips per group. Each
     * chip tap stores its group's pick; once every group has one, the ids are joined with commas
     * in group order and looked up by skuid, so picks 12 and 34 give the key 12,34. The matching
     * entry supplies price, stock, mirror id and image. With no groups the first mirror entry is
     * selected at once.
     */
    private void initializeProductSpecifications(View bottom_sheet) throws Exception {

        final View confirm = bottom_sheet.findViewById(R.id.confirm);
        bottom_sheet.findViewById(R.id.close_product_specifications_bottom_sheet)
                .setOnClickListener(view ->
                        productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));

        final Map<String, JSONObject> mirrorInfoMap = new HashMap<>();

        final JSONArray mirrorInfos = productData.getJSONArray("mirrorInfos");

        final ImageView product_face = (ImageView) bottom_sheet.findViewById(R.id.product_face);
        final TextView selected_product_price = (TextView) bottom_sheet.findViewById(R.id.selected_product_price);
        final TextView selected_product_stock = (TextView) bottom_sheet.findViewById(R.id.selected_product_stock);
        final TextView selected_product_specification = (TextView) bottom_sheet.findViewById(R.id.selected_product_specification);

        selected_quantity_amount = (TextView)bottom_sheet.findViewById(R.id.product_quantity_text);
        // Background alpha 80 of 255 makes the quantity box background faint.
        selected_quantity_amount.getBackground().setAlpha(80);
        bottom_sheet.findViewById(R.id.increment_product_quantity)
                .setOnClickListener(view -> {
                    // The increment stops at the resolved mirror's stock; while no mirror is
                    // resolved the stock is 0, so every increment only shows the low-stock toast.
                    if (selected_quantity < selectedMirrorEffectNum) {
                        selected_quantity_amount.setText("" + (++selected_quantity) );
                    } else {
                        Toast.makeText(this, "库存不足，请减少购买数量", Toast.LENGTH_SHORT).show();
                    }
                });
        bottom_sheet.findViewById(R.id.decrement_product_quantity)
                .setOnClickListener(view -> {
                    // Quantity never drops below 1.
                    if (selected_quantity > 1) {
                        selected_quantity_amount.setText("" + (--selected_quantity) );
                    }
                });

        final JSONArray skuGroupInfos = productData.getJSONArray("skuGroupInfos");

        final LayoutInflater inflater = LayoutInflater.from(this);
        final LinearLayout sku_list_linear_layout = (LinearLayout) bottom_sheet.findViewById(R.id.product_sku_list_linear_layout);

        for(int i=0; i<mirrorInfos.length(); i++){
            final JSONObject mirrorInfo = mirrorInfos.getJSONObject(i);
            // If two entries share a skuid, the later one replaces the earlier.
            mirrorInfoMap.put(mirrorInfo.getString("skuid"), mirrorInfo);
            System.out.println(mirrorInfo);
        }
        System.out.println(mirrorInfoMap);

        // Indexed by group position; a null slot means that group has no pick yet.
        final String[] specification_key_array = new String[skuGroupInfos.length()];
        final String[] specification_name_array = new String[skuGroupInfos.length()];

        // Acts only when a mirror is resolved and has stock: buy mode calls buyNow, cart mode
        // calls addToCart and collapses the sheet. With no mirror it names the first group still
        // missing a pick; with a mirror but no stock it shows the low-stock toast.
        confirm.setOnClickListener(view -> {
            try{
                if(!(selectedProductMirrorId == null || selectedMirror == null ||
                        selectedMirrorEffectNum <= 0)) {
                    if(clickToBuy) {
                        buyNow();
                    } else {
                        addToCart();
                        productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                } else if(selectedMirror == null) {
                    for(int i=0; i<specification_key_array.length; i++) {
                        if(specification_key_array[i] == null) {
                            Toast.makeText( this , "请选择"
                                    + skuGroupInfos.getJSONObject(i).getString("name"),
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                } else if(selectedMirrorEffectNum < 1) {
                    Toast.makeText(this, "库存不足，请减少购买数量", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        });

        // Stores the sku picked in a group; once every group has a pick, the matching mirror is applied
        final BiConsumer<JSONObject, Integer> pick_specifications = (sku_item, layer) -> {
            // RxJava's BiConsumer.accept is allowed to throw any exception, which lets the JSON
            // getters run here; the chip handler catches whatever escapes.
            specification_key_array[layer] = sku_item.getString("id");
            specification_name_array[layer] = sku_item.getString("name");

            // hasSelectAll is true while any group still lacks a pick; then only the names chosen
            // so far are shown, joined with commas, and no mirror is resolved.
            boolean hasSelectAll = false;
            final StringBuilder sb = new StringBuilder();
            for (String s : specification_name_array) {
                if(s == null) {
                    hasSelectAll = true;
                } else if(sb.length() == 0) {
                    sb.append(s);
                } else {
                    sb.append(",").append(s);
                }
            }

            if(hasSelectAll) {
                selected_product_specification.setText("已选择：" + sb.toString());
                return;
            }
            final StringBuilder sb1 = new StringBuilder();
            for (String s : specification_key_array) {
                if(s == null) {
                    return;
                } else if(sb1.length() == 0) {
                    sb1.append(s);
                } else {
                    sb1.append(",").append(s);
                }
            }

            // The joined key must equal the skuid of one mirror entry exactly, with the ids in
            // group order.
            final JSONObject selectedMirrorInfo = mirrorInfoMap.get(sb1.toString());
            selected_sku_name = sb.toString();
            selectedPayPrice = selectedMirrorInfo.optDouble("payPrice");
            selected_product_price.setText("价格：¥" + appController.correctPrice(selectedMirrorInfo.get("payPrice")));
            selectedMirrorEffectNum = selectedMirrorInfo.getInt("effectiveNum");
            if(selectedMirrorEffectNum < 1) {
                selected_product_stock.setText("库存：0件(库存不足)");
                selected_product_stock.setTextColor(AppController.colorLightGray_grayer);
            } else {
                selected_product_stock.setText("库存：" + selectedMirrorEffectNum + "件");
                selected_product_stock.setTextColor(AppController.colorGray);
            }
            // Clamps the quantity to the new stock without going below 1: 5 with stock 3 becomes
            // 3, and 5 with stock 0 becomes 1.
            if(selected_quantity > selectedMirrorEffectNum) {
                selected_quantity = selectedMirrorEffectNum;
                if(selected_quantity < 1){
                    selected_quantity = 1;
                }
                selected_quantity_amount.setText("" + (selected_quantity) );
            }
            selected_product_specification.setText("已选择：" + selected_sku_name);
            selectedProductMirrorId = selectedMirrorInfo.getLong("id");
            selectedMirror = selectedMirrorInfo;
            // Confirm is dimmed for a mirror without stock; its handler also rejects that case
            // through selectedMirrorEffectNum.
            confirm.setAlpha(selectedMirrorInfo.optInt("effectiveNum") > 0 ? 1.0f : 0.3f);
            // The face image comes from the chip just tapped when it has a string image, otherwise
            // from the product's faceUrl.
            if(sku_item.has("image") && sku_item.get("image") instanceof String) {
                selected_face_url = sku_item.getString("image");
            } else {
                selected_face_url = productData.getString("faceUrl");
            }
            appController.imageLoader.downloadCustomURL(selected_face_url, product_face,
                    appController.returnPixelFromDPI(90), appController.returnPixelFromDPI(90));
        };

        lastSelectedSkuArray = new TextView[skuGroupInfos.length()];

        final ViewGroup.LayoutParams layoutParams = bottom_sheet.getLayoutParams();
        // With no groups, the sku list and its divider are hidden and the sheet gets a fixed
        // height. The first mirror entry is then applied with the same price, stock and clamp
        // steps as a chip pick, so confirm can act at once.
        if(skuGroupInfos.length()==0) {
            sku_list_linear_layout.setVisibility(View.GONE);
            bottom_sheet.findViewById(R.id.product_sku_list_linear_layout_line).setVisibility(View.GONE);
            layoutParams.height = appController.returnPixelFromDPI(340);

            final JSONObject mirrorInfo = mirrorInfos.getJSONObject(0);
            selected_product_price.setText("价格：¥" + appController.correctPrice(mirrorInfo.get("payPrice")));
            selectedMirrorEffectNum = mirrorInfo.getInt("effectiveNum");
            if(selectedMirrorEffectNum < 1) {
                selected_product_stock.setText("库存：0件(库存不足)");
                selected_product_stock.setTextColor(AppController.colorLightGray_grayer);
            } else {
                selected_product_stock.setText("库存：" + selectedMirrorEffectNum + "件");
                selected_product_stock.setTextColor(AppController.colorGray);
            }
            if(selected_quantity > selectedMirrorEffectNum) {
                selected_quantity = selectedMirrorEffectNum;
                if(selected_quantity < 1){
                    selected_quantity = 1;
                }
                selected_quantity_amount.setText("" + (selected_quantity) );
            }
            selectedMirror = mirrorInfo;
            selectedProductMirrorId = mirrorInfo.getLong("id");
            selectedPayPrice =  mirrorInfo.optDouble("payPrice");

            selected_sku_name = "";
            selected_product_specification.setText("已选择：无规格");
            confirm.setAlpha(1.0f);
            selected_face_url = productData.getString("faceUrl");
            appController.imageLoader.downloadCustomURL(selected_face_url, product_face,
                    appController.returnPixelFromDPI(90), appController.returnPixelFromDPI(90));
        } else {

            // With groups the sheet takes three quarters of the screen height, e.g. 1440 px on a
            // 1920 px screen.
            layoutParams.height = (int)(DimensionManager.getScreenHeight(this) * 0.75);
            for(int i=0; i<skuGroupInfos.length(); i++) {
                // Each group inflates its own row, made of a title and a flex layout that wraps
                // the chips onto as many lines as needed.
                final View product_sku_layout = inflater.inflate(R.layout.product_sku_layout, null);
                sku_list_linear_layout.addView(product_sku_layout, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                final JSONObject skuGroupInfo = skuGroupInfos.getJSONObject(i);
                final JSONArray skuList = skuGroupInfo.getJSONArray("skuList");
                final FlexboxLayout flex_layout = (FlexboxLayout) product_sku_layout.findViewById(R.id.product_specifications_flex_layout);

                final TextView product_specifications_title = (TextView) product_sku_layout.findViewById(R.id.product_specifications_title);
                product_specifications_title.setText(skuGroupInfo.optString("name" , ""));

                final int margin = appController.returnPixelFromDPI(5);

                for(int j=0; j<skuList.length(); j++){
                    final FlexboxLayout.LayoutParams params =
                            new FlexboxLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    params.setMargins(margin, margin, margin, margin);
                    final TextView sku_view = new TextView(this);
                    sku_view.setLayoutParams(params);
                    sku_view.setTextSize(15.0f);
                    sku_view.setPadding(margin * 2 , margin, margin * 2 , margin);
                    sku_view.setTextColor(AppController.colorGray);
                    sku_view.setBackgroundColor(AppController.colorLightGray);
                    final JSONObject skuItem = skuList.getJSONObject(j);
                    sku_view.setText(skuItem.getString("name"));
                    final String skuItemId = skuItem.optString("id");
                    final int finalI = i;
                    System.out.println(skuItem);
                    sku_view.setOnClickListener(view -> {
                        try{
                            // A tap is ignored when its id equals the one tapped last in any
                            // group. Otherwise the pick is recorded first, then the group's
                            // previous chip is reset and this chip is painted as selected.
                            if (selectedSkuId == null || !selectedSkuId.equals(skuItemId)) {
                                selectedSkuId = skuItemId;
                                pick_specifications.accept(skuItem, finalI);
                                if(lastSelectedSkuArray[finalI] != null) {
                                    lastSelectedSkuArray[finalI].setBackgroundColor(AppController.colorLightGray);
                                    lastSelectedSkuArray[finalI].setTextColor(AppController.colorGray);
                                }
                                lastSelectedSkuArray[finalI] = sku_view;
                                lastSelectedSkuArray[finalI].setBackgroundResource(R.drawable.red_background_outer_background_1);
                                lastSelectedSkuArray[finalI].setTextColor(AppController.colorRed);

                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    });
                    flex_layout.addView(sku_view);
                }
            }
        }
        bottom_sheet.setLayoutParams(layoutParams);

        try {
            // With exactly one group its first chip is clicked, which resolves a mirror straight
            // away. With several groups and a string faceUrl, the header shows the product image,
            // the product pay price and the first mirror's stock until the picks are complete.
            // With no groups the child count is 0 and the header was already filled above.
            if(sku_list_linear_layout.getChildCount() == 1){
                ((FlexboxLayout)sku_list_linear_layout.getChildAt(0)
                        .findViewById(R.id.product_specifications_flex_layout)).getChildAt(0)
                        .performClick();
            }else if(sku_list_linear_layout.getChildCount() > 1 &&
                    productData.has("faceUrl") && productData.opt("faceUrl") instanceof String ) {
                appController.imageLoader.downloadCustomURL(productData.optString("faceUrl") , product_face,
                        appController.returnPixelFromDPI(90), appController.returnPixelFromDPI(90));
                selected_product_price.setText("价格：¥" + appController.correctPrice(productData.getDouble("payPrice")));
                selected_product_specification.setText("已选择：无规格");
                selected_product_stock.setText("库存：" + mirrorInfos.getJSONObject(0).getInt("effectiveNum") + "件");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the whole product JSON and the current selection to the order screen for a result,
     * choosing ProductOrderDetailsActivity for type 3 and ConfirmOrderActivity otherwise, and
     * collapses the spec sheet 500 ms later instead of at once.
     */
    private void buyNow() {
        try {
            final int type = productData.getInt("type");
            Bundle bundle = new Bundle();
            bundle.putString("data", productData.toString());
            bundle.putString("crm_id", crm_id);
            bundle.putInt("selected_quantity", selected_quantity);
            bundle.putLong("selectedProductMirrorId", selectedProductMirrorId);
            bundle.putInt("productId", productId);
            bundle.putString("selected_sku_name", selected_sku_name);
            bundle.putString("selected_face_url", selected_face_url);
            bundle.putDouble("selectedPayPrice", selectedPayPrice);
            bundle.putInt("type", type);
            appController.openActivityForResult(this,
                    (type == 3) ? ProductOrderDetailsActivity.class : ConfirmOrderActivity.class , 0 , bundle);
            final Handler handler = new Handler();
            handler.postDelayed(() ->
                    productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED)
                    , 500);
        } catch (Exception e){
           e.printStackTrace();
        }

    }

    /**
     * Back collapses an open spec sheet first, then an open share sheet, and leaves the screen
     * with the custom slide animations only when both are collapsed or were never created.
     */
    @Override
    public void onBackPressed() {
        if (productSpecificationsBottomSheet != null &&
                productSpecificationsBottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            productSpecificationsBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (sharePostBottomSheet != null &&
                sharePostBottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            sharePostBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

}
