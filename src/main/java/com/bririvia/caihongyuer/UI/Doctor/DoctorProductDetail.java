/*
 * Shows one doctor's bookable service, lets the user pick a specification in a bottom sheet and
 * hands the order to ConfirmDoctorOrderActivity. onCreate requests the product detail and stores
 * the product JSON in productData, and addProductData then fills the page from it. The buy button
 * opens the bottom sheet, which openProductSpecifications builds once through
 * initializeProductSpecifications. Tapping SKU chips updates shared fields such as the chosen
 * mirror, price, stock and quantity, and buyNow reads those fields into a Bundle. When the order
 * screen returns RESULT_OK, this screen finishes too.
 */
package com.bririvia.caihongyuer.UI.Doctor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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

import org.json.JSONArray;
import org.json.JSONObject;

import static android.support.design.widget.BottomSheetBehavior.STATE_COLLAPSED;
import static android.support.design.widget.BottomSheetBehavior.STATE_DRAGGING;
import static android.support.design.widget.BottomSheetBehavior.STATE_EXPANDED;
import static com.bririvia.caihongyuer.Utility.AppController.colorBlue;
import static com.bririvia.caihongyuer.Utility.AppController.colorGray;
import static com.bririvia.caihongyuer.Utility.AppController.colorLightGray;
import static com.bririvia.caihongyuer.Utility.AppController.colorLightGray_grayer;
import static com.bririvia.caihongyuer.Utility.AppController.colorRed;

/**
 * The fields from selectedProductMirrorId through selected_face_url hold the current specification
 * choice. The SKU selection code in initializeProductSpecifications writes them, and buyNow reads
 * them when it builds the order bundle.
 */
public class DoctorProductDetail extends AppCompatActivity {
    private AppController appController;
    /**
     * Stays null until every SKU group has a choice and the joined ids match a mirror entry. It is
     * set back to null when a full combination has no match.
     */
    private Long selectedProductMirrorId;
    /**
     * Holds the id of the chip tapped last in any group. A chip click handler ignores a tap whose
     * id equals this value.
     */
    private String selectedSkuId = null;
    private View product_root_layout;
    private int productId;
    /**
     * Starts at 1. The increment button caps it at selectedMirrorEffectNum, and the decrement
     * button never lowers it below 1.
     */
    private int selected_quantity = 1;
    /**
     * Stock of the chosen mirror. While it is 0, the increment button is blocked and confirm shows
     * a stock toast instead of ordering.
     */
    private int selectedMirrorEffectNum = 0;
    private double selectedPayPrice = 0;
    private String selected_sku_name;
    private String selected_face_url;
    private JSONObject productData, selectedMirror;
    private String crm_id;
    private BottomSheetBehavior productSpecificationsBottomSheet;
    private TextView selected_quantity_amount;
    /**
     * Has one slot per SKU group, holding that group's highlighted chip so its colours can be
     * reset when another chip in the same group is chosen.
     */
    private TextView[] lastSelectedSkuArray = null;

    /**
     * Packs the product JSON as a string, along with the current selection, quantity, price and
     * crm_id, into a Bundle and opens the order screen with request code 0. If anything throws,
     * for example a missing "type" key, the error is printed and no screen opens.
     */
    private void buyNow() {
        try {
            int type = productData.getInt("type");
            Bundle bundle = new Bundle();
            bundle.putString("data", productData.toString());
            bundle.putInt("selected_quantity", selected_quantity);
            bundle.putString("crm_id", crm_id);
            bundle.putLong("selectedProductMirrorId", selectedProductMirrorId);
            bundle.putInt("productId", productId);
            bundle.putString("selected_sku_name", selected_sku_name);
            bundle.putString("selected_face_url", selected_face_url);
            bundle.putDouble("selectedPayPrice", selectedPayPrice);
            bundle.putInt("type", type);
            appController.openActivityForResult(this, ConfirmDoctorOrderActivity.class, 0, bundle);
            // The sheet is collapsed 500 ms after the launch call through a main-thread Handler,
            // so it is closed if the user comes back to this page.
            new Handler().postDelayed(() -> productSpecificationsBottomSheet.setState(STATE_COLLAPSED), 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the buttons, reads the extras, hides the page content and starts the detail request.
     * The content only becomes visible once addProductData runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_product_detail);
        try {
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            appController = (AppController) getApplication();
            // getExtras() is expected to be non-null. If reading it throws, the catch below skips
            // every remaining step, including the buy listener and the request.
            productId = getIntent().getExtras().getInt("productId");
            // Defaults to an empty string when the extra is absent, and it is passed on unchanged
            // to the order screen.
            crm_id = getIntent().getExtras().getString("crm_id", "");
            // The sheet opens only for logged-in users and only after productData has arrived,
            // because initializeProductSpecifications reads it. A user who is not logged in is
            // sent to WXEntryActivity instead.
            findViewById(R.id.buy_now).setOnClickListener((v) -> {
                if (appController.userHasLogin) {
                    if (productData == null)
                        return;
                    openProductSpecifications();
                } else {
                    appController.openActivity(this, WXEntryActivity.class);
                }
            });
            product_root_layout = findViewById(R.id.product_root_layout);
            // Alpha 0 keeps the half-filled layout invisible. The finally block in addProductData
            // animates it back to 1 even if filling fails.
            product_root_layout.setAlpha(0);
            // Sends {"productId": id}. On success, data.product becomes productData. On a failure
            // result, the server's msg is toasted and the page closes. On a request error, the
            // error goes to onUniversalError and the page closes.
            appController.getTokenUserAction("https://test-api.shop.example/serve/product/o2o/product/detail",
                    new JSONObject().put("productId", productId),
                    result -> {
                        if (result.succes) {
                            productData = result.data.getJSONObject("data").getJSONObject("product");
                            System.out.println(productData);
                            addProductData();
                        } else {
                            System.out.println(result.data);
                            Toast.makeText(this, result.data.optString("msg"), Toast.LENGTH_LONG).show();
                            // No sheet exists yet at this point, because it needs productData, so
                            // onBackPressed falls through to closing the activity.
                            onBackPressed();
                        }
                    },
                    error -> {
                        appController.onUniversalError(error, "商城休息中，可咨询星禾微信客服");
                        onBackPressed();
                    });
            findViewById(R.id.contact_customer_care).setOnClickListener(v->tryMessagingCompany());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void tryMessagingCompany() {
        if (appController.userHasLogin) {
            try {
                // Posts an empty JSON body. On success, the conversation object is reshaped into
                // the JSON string that ChatActivity receives as "data".
                appController.postUidUserAction("/conversation/message_company", new JSONObject(),
                        result -> {
                            if (result.succes) {
                                Bundle bundle = new Bundle();
                                JSONObject cr = result.data.getJSONObject("data").getJSONObject("conversation");
                                JSONObject intent;
                                // conversation_id and type are copied from the response with
                                // isPrivate fixed to true. Friend fields and the intent object are
                                // added below.
                                JSONObject cr_put = new JSONObject()
                                        .put("conversation_id", cr.getString("conversation_id"))
                                        .put("type", cr.getString("type"))
                                        .put("isPrivate", true);
                                String title;

                                // The title is user_data.nickname when present, otherwise the app
                                // name. It is used both as friend_name and as intent_name.
                                if (cr.has("user_data") && cr.getJSONObject("user_data").has("nickname")) {
                                    title = cr.getJSONObject("user_data").getString("nickname");
                                } else
                                    title = getString(R.string.app_name);
                                cr_put.put("friend_uid", cr.getString("friend_uid"));
                                cr_put.put("friend_type", cr.getString("friend_type"))
                                        .put("friend_name", title);

                                // The response's intent object is changed in place with
                                // intent_name before it is nested into cr_put.
                                intent = cr.getJSONObject("intent");
                                intent.put("intent_name", title);
                                // background_pic is optional and is copied only when the response
                                // has it.
                                if (cr.has("background_pic")) {
                                    cr_put.put("background_pic", cr.getJSONObject("background_pic"));
                                }
                                cr_put.put("intent", intent);
                                bundle.putString("data", cr_put.toString());
                                appController.openActivity(this, ChatActivity.class, bundle);
                            } else {
                                // optString with an "" default means a missing msg and an empty
                                // msg both lead to the fixed fallback text.
                                Toast.makeText(this, "".equals(result.data.optString("msg","")) ? "客官，该机构客服暂不在线" : result.data.optString("msg",""), Toast.LENGTH_LONG).show();
                            }
                        },
                        error -> error.printStackTrace());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            appController.openActivity(this, WXEntryActivity.class);
        }
    }

    private void setTextInTextView(int id, String value) {
        ((TextView) findViewById(id)).setText(value);
    }

    /**
     * Fills the header from productData: extend.doctorName as the title, then description,
     * saleCount, the price in the buy label, a 70 dp face image, the score and the hospital
     * fields. A missing required key makes getString or getJSONObject throw, which skips the
     * remaining steps.
     */
    private void addProductData() {
        try {
            setTextInTextView(R.id.product_name, productData.getJSONObject("extend").getString("doctorName"));
            setTextInTextView(R.id.product_description, productData.getString("description"));
            // Alpha 100 out of 255 makes these two badge backgrounds translucent.
            findViewById(R.id.doctor_sales_count_layout).getBackground().setAlpha(100);
            findViewById(R.id.doctor_ratings_layout).getBackground().setAlpha(100);
            // get(...).toString() accepts saleCount whether the server sends it as a number or as
            // a string.
            setTextInTextView(R.id.doctor_sales_count, productData.get("saleCount").toString());
            double payPrice = productData.getDouble("payPrice");
            setTextInTextView(R.id.buy_now, "立即预约（¥" + appController.correctPrice(payPrice) + "/次）");
            appController.imageLoader.downloadCustomURL(productData.optString("faceUrl"),
                    (ImageView) findViewById(R.id.doctor_face),
                    appController.returnPixelFromDPI(70),
                    appController.returnPixelFromDPI(70));
            ((RatingBar) findViewById(R.id.doctor_level_rating_bar)).setRating((float) productData.getJSONObject("extend").getDouble("score"));
            // optString gives an empty string for missing hospital fields, so they cannot stop the
            // steps below.
            setTextInTextView(R.id.doctor_hospital_name, productData.getJSONObject("extend").optString("hospitalName"));
            setTextInTextView(R.id.doctor_hospital_address, productData.getJSONObject("extend").optString("hospitalAddress"));
            // These run last, so a failure in any earlier step leaves both the tags and the detail
            // HTML empty.
            addProductWarrantyList();
            addProductDetailImages();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            product_root_layout.animate().alpha(1).start();
        }
    }

    /**
     * Builds one blue, rounded TextView chip per string in warrantyTagList. The pixel value for 10
     * dp sets both padding and margins. For example, if returnPixelFromDPI(10) gives 30, the
     * padding is 30 horizontal and 15 vertical, and the margins are 15 top and bottom and 30 on
     * the right.
     */
    private void addProductWarrantyList() {
        FlexboxLayout flexboxLayout = findViewById(R.id.warrantyTagFlexLayout);
        try {
            // Clearing first means a repeated call replaces the tags instead of appending
            // duplicates.
            flexboxLayout.removeAllViews();
            // A missing warrantyTagList throws here, leaving the flexbox empty.
            JSONArray warrantyTagList = productData.getJSONArray("warrantyTagList");
            int itemPadding = appController.returnPixelFromDPI(10);
            for (int i = 0; i < warrantyTagList.length(); i++) {
                TextView warrantyTagText = new TextView(this);
                warrantyTagText.setText(warrantyTagList.getString(i));
                warrantyTagText.setPadding(itemPadding, itemPadding / 2, itemPadding, itemPadding / 2);
                warrantyTagText.setTextColor(colorBlue);
                warrantyTagText.setTextSize(13);
                warrantyTagText.setBackgroundResource(R.drawable.white_background_cornered_15);
                FlexboxLayout.LayoutParams param = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                param.topMargin = itemPadding / 2;
                param.rightMargin = itemPadding;
                param.bottomMargin = itemPadding / 2;
                flexboxLayout.addView(warrantyTagText, param);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addProductDetailImages() throws Exception {
        try {
            WebView detailContentWebView = findViewById(R.id.detailContentWebView);
            // Loads detailContent as UTF-8 HTML with no base URL. If the key is absent, opt
            // returns null and toString throws, which the catch prints while the WebView stays
            // blank.
            detailContentWebView.loadDataWithBaseURL(null, productData.opt("detailContent").toString(), "text/html", "utf-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request code is not checked. Any RESULT_OK, which here comes from the order screen, also
     * closes this page, and other results keep it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * The behavior and the sheet content are built only while the field is null, and the sheet is
     * then expanded on every call.
     */
    private void openProductSpecifications() {
        try {
            if (productSpecificationsBottomSheet == null) {
                View product_specifications_bottom_sheet = findViewById(R.id.product_specifications_bottom_sheet);
                // An empty listener makes the sheet clickable, so taps on its blank areas are
                // consumed instead of reaching the dim view behind it.
                product_specifications_bottom_sheet.setOnClickListener(v -> {
                });
                productSpecificationsBottomSheet = BottomSheetBehavior.from(product_specifications_bottom_sheet);
                final View dim_view = findViewById(R.id.dim_view);
                dim_view.setOnClickListener(v -> productSpecificationsBottomSheet.setState(STATE_COLLAPSED));
                productSpecificationsBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        // The dim view shows only while the sheet is expanded. Any drag is forced
                        // back to expanded, so the user closes the sheet with the close button,
                        // the dim view or Back, not by dragging.
                        if (newState == STATE_EXPANDED) {
                            dim_view.setVisibility(View.VISIBLE);
                        } else if (newState == STATE_COLLAPSED) {
                            dim_view.setVisibility(View.GONE);
                        } else if (newState == STATE_DRAGGING) {
                            productSpecificationsBottomSheet.setState(STATE_EXPANDED);
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    }
                });
                // Runs after the behavior field is assigned, because the close listener built
                // inside it collapses the sheet through that field.
                initializeProductSpecifications(product_specifications_bottom_sheet);
            }
            productSpecificationsBottomSheet.setState(STATE_EXPANDED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * mirrorInfos are purchasable variants keyed by their "skuid" string, and skuGroupInfos are
     * the option groups shown as rows of chips. Choosing one chip in every group joins the chosen
     * ids and looks up the matching mirror, which sets price, stock, the quantity cap and the
     * selection fields. With no groups, the first mirror is chosen directly.
     */
    private void initializeProductSpecifications(View view) throws Exception {
        View confirm = view.findViewById(R.id.confirm);
        view.findViewById(R.id.close_product_specifications_bottom_sheet).setOnClickListener(v -> {
            productSpecificationsBottomSheet.setState(STATE_COLLAPSED);
        });
        // Maps each mirror's skuid to its JSON. A duplicate skuid keeps only the later entry.
        Map<String, JSONObject> specifications = new HashMap<>();
        JSONArray mirrorInfos = productData.getJSONArray("mirrorInfos");
        ImageView product_face = view.findViewById(R.id.product_face);
        TextView selected_product_price = view.findViewById(R.id.selected_product_price);
        TextView selected_product_stock = view.findViewById(R.id.selected_product_stock);
        TextView selected_product_specifications = view.findViewById(R.id.selected_product_specification);
        selected_quantity_amount = view.findViewById(R.id.product_quantity_text);
        selected_quantity_amount.getBackground().setAlpha(80);
        view.findViewById(R.id.increment_product_quantity).setOnClickListener(v -> {
            // With effectiveNum 3, taps raise the quantity 1, 2, 3, and the next tap shows the
            // stock toast.
            if (selected_quantity < selectedMirrorEffectNum) {
                selected_quantity++;
                selected_quantity_amount.setText(selected_quantity + "");
            } else {
                Toast.makeText(DoctorProductDetail.this, "库存不足，请减少购买数量", Toast.LENGTH_SHORT).show();
            }
        });
        view.findViewById(R.id.decrement_product_quantity).setOnClickListener(v -> {
            if (selected_quantity > 1) {
                selected_quantity--;
                selected_quantity_amount.setText(selected_quantity + "");
            }
        });
        JSONArray skuGroupInfos = productData.getJSONArray("skuGroupInfos");
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final LinearLayout product_sku_list_linear_layout = view.findViewById(R.id.product_sku_list_linear_layout);
        for (int i = 0; i < mirrorInfos.length(); i++) {
            JSONObject mirrorInfo = mirrorInfos.getJSONObject(i);
            specifications.put(mirrorInfo.getString("skuid"), mirrorInfo);
            System.out.println(mirrorInfo);
        }
        System.out.println(specifications);
        // Both arrays are indexed by group position. A null slot means that group has no choice
        // yet.
        final String[] selectedSkuIds = new String[skuGroupInfos.length()];
        final String[] selectedSkuNames = new String[skuGroupInfos.length()];
        // buyNow runs only when the mirror id, the mirror and a positive stock are all set.
        // Otherwise the user gets a prompt naming the first unchosen group, or the stock toast.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (selectedProductMirrorId != null && selectedMirror != null && selectedMirrorEffectNum > 0) {
                        buyNow();
                    } else {
                        if (selectedMirror == null) {
                            // The loop stops at the first null slot. With groups A and B and only
                            // B chosen, the prompt names A. When every slot is filled but no
                            // mirror matched, no toast appears.
                            for (int skuIdIndex = 0; skuIdIndex < selectedSkuIds.length; skuIdIndex++) {
                                if (selectedSkuIds[skuIdIndex] == null) {
                                    JSONObject selectionSKU = skuGroupInfos.getJSONObject(skuIdIndex);
                                    String selectedTitle = selectionSKU.getString("name");
                                    Toast.makeText(DoctorProductDetail.this, "请选择" + selectedTitle, Toast.LENGTH_LONG).show();
                                    break;
                                }
                            }
                        } else if (selectedMirrorEffectNum < 1) {
                            Toast.makeText(DoctorProductDetail.this, "库存不足，请减少购买数量", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Records the chosen id and name for the tapped group, then rebuilds the summary as the
        // chosen names in group order joined by commas, skipping groups still unchosen.
        BiConsumer<JSONObject, Integer> selectSKUClickedConsumer = (jsonObject, index) -> {
            selectedSkuIds[index] = jsonObject.getString("id");
            selectedSkuNames[index] = jsonObject.getString("name");
            StringBuilder sku_string_name = new StringBuilder();
            boolean isHaveUnSelected = false;
            for (String selected_sku_name_i : selectedSkuNames) {
                if (selected_sku_name_i == null) {
                    isHaveUnSelected = true;
                    continue;
                }
                if (sku_string_name.length() == 0) {
                    sku_string_name.append(selected_sku_name_i);
                } else {
                    sku_string_name.append(",");
                    sku_string_name.append(selected_sku_name_i);
                }
            }
            // While any group lacks a choice, only the summary text changes. Price, stock and the
            // previously matched mirror stay as they were.
            if (isHaveUnSelected) {
                selected_product_specifications.setText("已选择：" + sku_string_name.toString());
                return;
            }
            // Joins the ids in group order with commas. For example, ids 12 and 40 give "12,40",
            // which must equal a mirror's skuid exactly to match.
            StringBuilder selectedSKUIdList = new StringBuilder();
            for (String selectedSkuId_ : selectedSkuIds) {
                if (selectedSkuId_ == null) {
                    return;
                }
                if (selectedSKUIdList.length() == 0) {
                    selectedSKUIdList.append(selectedSkuId_);
                } else {
                    selectedSKUIdList.append(",");
                    selectedSKUIdList.append(selectedSkuId_);
                }
            }
            JSONObject selectedProductMirrorInfo = specifications.get(selectedSKUIdList.toString());
            // With no matching mirror, the selection is cleared, stock shows 0 and confirm is
            // dimmed to 0.3.
            if (selectedProductMirrorInfo == null) {
                selectedProductMirrorId = null;
                selectedMirror = null;
                selectedMirrorEffectNum = 0;
                selected_product_specifications.setText("已选择：" + sku_string_name.toString());
                selected_product_stock.setText("库存：0件(库存不足)");
                selected_product_stock.setTextColor(colorLightGray_grayer);
                confirm.setAlpha(0.3f);
                return;
            }
            selected_sku_name = sku_string_name.toString();//整合选择的sku名字
            // optDouble yields NaN if this mirror has no payPrice.
            selectedPayPrice = selectedProductMirrorInfo.optDouble("payPrice");
            selected_product_price.setText("价格：¥" + appController.correctPrice(selectedProductMirrorInfo.get("payPrice")));
            selectedMirrorEffectNum = selectedProductMirrorInfo.getInt("effectiveNum");
            if (selectedMirrorEffectNum < 1) {
                selected_product_stock.setText("库存：0件(库存不足)");
                selected_product_stock.setTextColor(colorLightGray_grayer);
            } else {
                selected_product_stock.setText("库存：" + selectedMirrorEffectNum + "件");
                selected_product_stock.setTextColor(colorGray);
            }
            // Clamps the quantity to the stock. A quantity of 5 with effectiveNum 3 becomes 3, and
            // with effectiveNum 0 it becomes 0 and is then raised to 1.
            if (selected_quantity > selectedMirrorEffectNum) {
                selected_quantity = selectedMirrorEffectNum;
                if (selected_quantity < 1) {
                    selected_quantity = 1;
                }
                selected_quantity_amount.setText(selected_quantity + "");
            }
            selected_product_specifications.setText("已选择：" + selected_sku_name);
            selectedProductMirrorId = selectedProductMirrorInfo.getLong("id");
            selectedMirror = selectedProductMirrorInfo;
            // Confirm is drawn at full opacity only when this mirror has stock above 0.
            confirm.setAlpha(selectedProductMirrorInfo.optInt("effectiveNum") > 0 ? 1f : 0.3f);
            // The sheet image comes from the tapped chip's SKU when it has a string "image",
            // otherwise from the product's faceUrl. getString throws if faceUrl is also missing.
            if (jsonObject.has("image") && jsonObject.get("image") instanceof String) {
                selected_face_url = jsonObject.getString("image");
            } else {
                selected_face_url = productData.getString("faceUrl");
            }
            appController.imageLoader.downloadCustomURL(selected_face_url,
                    product_face,
                    appController.returnPixelFromDPI(90),
                    appController.returnPixelFromDPI(90));
        };
        lastSelectedSkuArray = new TextView[skuGroupInfos.length()];
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // With no groups, the chip list and its divider are hidden, the sheet gets a fixed 340 dp
        // height and the first mirror becomes the selection with an empty SKU name.
        if (skuGroupInfos.length() == 0) {//直接获得价格
            product_sku_list_linear_layout.setVisibility(View.GONE);
            view.findViewById(R.id.product_sku_list_linear_layout_line).setVisibility(View.GONE);
            layoutParams.height = appController.returnPixelFromDPI(340);
            // mirrorInfos needs at least one entry here. Otherwise getJSONObject(0) throws, and
            // the exception reaches the catch in openProductSpecifications.
            JSONObject selectedProductMirrorInfo = mirrorInfos.getJSONObject(0);
            selected_product_price.setText("价格：¥" + appController.correctPrice(selectedProductMirrorInfo.get("payPrice")));
            selectedMirrorEffectNum = selectedProductMirrorInfo.getInt("effectiveNum");
            if (selectedMirrorEffectNum < 1) {
                selected_product_stock.setText("库存：0件(库存不足)");
                selected_product_stock.setTextColor(colorLightGray_grayer);
            } else {
                selected_product_stock.setText("库存：" + selectedMirrorEffectNum + "件");
                selected_product_stock.setTextColor(colorGray);
            }
            if (selected_quantity > selectedMirrorEffectNum) {
                selected_quantity = selectedMirrorEffectNum;
                if (selected_quantity < 1) {
                    selected_quantity = 1;
                }
                selected_quantity_amount.setText(selected_quantity + "");
            }
            selectedMirror = selectedProductMirrorInfo;
            selectedProductMirrorId = selectedProductMirrorInfo.getLong("id");
            selectedPayPrice = selectedProductMirrorInfo.optDouble("payPrice");
            selected_sku_name = "";
            selected_product_specifications.setText("已选择：无规格");
            confirm.setAlpha(1f);
            selected_face_url = productData.getString("faceUrl");
            appController.imageLoader.downloadCustomURL(selected_face_url,
                    product_face,
                    appController.returnPixelFromDPI(90),
                    appController.returnPixelFromDPI(90));
        } else {
            // With groups, the sheet takes 75% of the screen height, so 1920 px gives 1440 px.
            layoutParams.height = (int) (DimensionManager.getScreenHeight(this) * 0.75);
            for (int j = 0; j < skuGroupInfos.length(); j++) {
                // Inflates one row per group, titled with the group name, and fills it with one
                // chip per SKU.
                View inflatedView = layoutInflater.inflate(R.layout.product_sku_layout, null);
                product_sku_list_linear_layout.addView(inflatedView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                JSONObject skuGroupInfo = skuGroupInfos.getJSONObject(j);
                JSONArray skuList = skuGroupInfo.getJSONArray("skuList");
                FlexboxLayout product_specifications_flex_layout = inflatedView.findViewById(R.id.product_specifications_flex_layout);
                ((TextView) inflatedView.findViewById(R.id.product_specifications_title)).setText(skuGroupInfo.optString("name", ""));
                int textViewPadding = appController.returnPixelFromDPI(5);
                for (int i = 0; i < skuList.length(); i++) {
                    FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                    // Each chip gets a 5 dp margin on every side, with horizontal padding doubled
                    // to 10 dp and vertical padding of 5 dp.
                    int actualHorizontalPadding = textViewPadding;
                    int actualVerticalPadding = textViewPadding;
                    params.setMargins(actualHorizontalPadding, actualVerticalPadding, actualHorizontalPadding, actualVerticalPadding);
                    TextView textView = new TextView(this);
                    textView.setLayoutParams(params);
                    textView.setTextSize(15);
                    textView.setPadding(actualHorizontalPadding * 2, actualVerticalPadding, actualHorizontalPadding * 2, actualVerticalPadding);
                    textView.setTextColor(colorGray);
                    textView.setBackgroundColor(colorLightGray);
                    JSONObject currentSKUData = skuList.getJSONObject(i);
                    textView.setText(currentSKUData.getString("name"));
                    String textViewSkuId = currentSKUData.optString("id");
                    System.out.println(currentSKUData);
                    // The loop index is copied into a final local so each chip's click lambda
                    // keeps its own group index.
                    final int currentSelectedIndex = j;
                    textView.setOnClickListener(v -> {
                        try {
                            // Taps on the id tapped last are ignored. Otherwise the consumer
                            // updates the selection, the group's previous chip goes back to gray
                            // and this chip is drawn in red. If the consumer throws, the highlight
                            // is skipped.
                            if (selectedSkuId == null || !selectedSkuId.equals(textViewSkuId)) {
                                selectedSkuId = textViewSkuId;
                                selectSKUClickedConsumer.accept(currentSKUData, currentSelectedIndex);
                                if (lastSelectedSkuArray[currentSelectedIndex] != null) {
                                    lastSelectedSkuArray[currentSelectedIndex].setBackgroundColor(colorLightGray);
                                    lastSelectedSkuArray[currentSelectedIndex].setTextColor(colorGray);//灰色
                                }
                                lastSelectedSkuArray[currentSelectedIndex] = textView;
                                ((TextView) lastSelectedSkuArray[currentSelectedIndex]).setBackgroundResource(R.drawable.red_background_outer_background_1);
                                lastSelectedSkuArray[currentSelectedIndex].setTextColor(colorRed);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    product_specifications_flex_layout.addView(textView);
                }
            }
        }
        // Applies whichever height was chosen above to the sheet.
        view.setLayoutParams(layoutParams);
        try {
            // With exactly one group, its first chip is clicked to preselect it. With several
            // groups and a string faceUrl, the product's face, price and first mirror's stock are
            // shown as placeholders. None of the selection fields are set, so confirm still
            // requires choices.
            if (product_sku_list_linear_layout.getChildCount() == 1) {//若只有一组sku
                View skuView = product_sku_list_linear_layout.getChildAt(0);
                ((FlexboxLayout) skuView.findViewById(R.id.product_specifications_flex_layout)).getChildAt(0).performClick();
            } else if (product_sku_list_linear_layout.getChildCount() > 1) {
                if (productData.has("faceUrl") && productData.opt("faceUrl") instanceof String) {
                    appController.imageLoader.downloadCustomURL(productData.optString("faceUrl"),
                            product_face,
                            appController.returnPixelFromDPI(90),
                            appController.returnPixelFromDPI(90));
                    selected_product_price.setText("价格：¥" + appController.correctPrice(Double.valueOf(productData.getDouble("payPrice"))));
                    selected_product_specifications.setText("已选择：无规格");
                    selected_product_stock.setText("库存：" + mirrorInfos.getJSONObject(0).getInt("effectiveNum") + "件");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back first collapses an open sheet. Only when the sheet is collapsed or was never built does
     * the activity close, with its own slide transition.
     */
    @Override
    public void onBackPressed() {
        if (productSpecificationsBottomSheet != null && productSpecificationsBottomSheet.getState() != STATE_COLLAPSED) {
            productSpecificationsBottomSheet.setState(STATE_COLLAPSED);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }
}
