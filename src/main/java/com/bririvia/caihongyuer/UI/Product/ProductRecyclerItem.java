/*
 * Shows a list of products, held as JSON objects, in a RecyclerView: each row is a card with a
 * picture, name, pay price, an optional struck-through original price, a place label and an
 * optional mirror name, and a tap opens a details screen. The constructor copies the array into a
 * list and works out one picture size in pixels from the width and column count, unless fixed
 * sizes are passed in. Each view holder reads the adapter's fields when it is built, so
 * setItemIsElevated only affects holders created after the call. The bind step and the click
 * handler read productType each time they run, so setProductType changes which JSON fields are
 * shown and which screen opens.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductRecyclerItem extends RecyclerView.Adapter<ProductRecyclerItem.ProductItem> {
    private Activity activity;
    private AppController appController;
    private List<JSONObject> productsList;

    /**
     * Target size in pixels handed to the image loader. imageHeight is also the first height given
     * to the picture area before its real width is known.
     */
    private int imageHeight,imageWidth;
    private boolean showProductInfo = true;
    /**
     * Null means the size is worked out from the column count. A value fixes the row width or the
     * picture height.
     */
    private Integer viewHolderHeight, viewHolderWidth;
    private ProductType productType;
    /**
     * Only read in the holder constructor.
     */
    private boolean itemIsElevated = false;

    /**
     * With no fixed size, each picture side is the width minus a 5 dp margin on both sides of
     * every column, shared among the columns. For example, with widthPadding 1080, two columns and
     * a 5 dp step of 15 px: (1080 - 15 * 4) / 2 = 510 px. Both sides use the same formula, so the
     * picture is square unless a side is fixed.
     */
    public ProductRecyclerItem(Activity activity, JSONArray productArray,
                               int widthPadding, double numOfColumns,
                               Integer viewHolderWidth, Integer viewHolderHeight,
                               boolean showProductInfo) throws Exception {
        this.activity = activity;
        this.appController = ((AppController) activity.getApplication());

        this.productsList = new ArrayList<>();
        this.showProductInfo = showProductInfo;
        // 默认设定为旧版栏目
        productType = ProductType.TYPE_OLD;

        // A null array leaves the list empty, so getItemCount returns 0.
        if (productArray != null)
            AppController.copyJsonArrayToArrayList(productArray, this.productsList);

        this.viewHolderHeight = viewHolderHeight;
        this.viewHolderWidth = viewHolderWidth;

        if (viewHolderHeight == null) {

            // 图片高度的计算
            this.imageHeight = (int) (
                    (widthPadding - (appController.returnPixelFromDPI(5) * (2 * numOfColumns))) / numOfColumns);
        } else {
            this.imageHeight = viewHolderHeight;
        }
        if (viewHolderWidth == null) {
            // 图片宽度的计算
            this.imageWidth = (int) (
                    (widthPadding - (appController.returnPixelFromDPI(5) * (2 * numOfColumns))) / numOfColumns);
        } else {
            this.imageWidth = viewHolderWidth;
        }
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    /**
     * Returns the backing list itself, so changes made by callers show in the RecyclerView once it
     * is notified.
     */
    public List<JSONObject> getProductsList() {
        return productsList;
    }

    public void setItemIsElevated(boolean itemIsElevated) {

        this.itemIsElevated = itemIsElevated;

    }

    /**
     * Uses computed sizes and shows the info area; the int column count widens to double for the
     * division.
     */
    public ProductRecyclerItem(Activity activity, JSONArray productArray, int totalWidth, int numOfColumns) throws Exception {
        this(activity, productArray, totalWidth, numOfColumns, null, null, true);

    }





    @Override
    public ProductItem onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with false applies the parent's layout params without attaching the view;
        // RecyclerView attaches it itself.
        return new ProductItem(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_recycler_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ProductItem productItem, int position) {
        try {
            JSONObject productDetails = productsList.get(position);
            String title = "";
            // Prefers productName when it is a String, otherwise falls back to name; optString
            // gives an empty string when name is missing too.
            if (productDetails.opt("productName") instanceof String) {
                title = productDetails.optString("productName");
            } else {
                title = productDetails.optString("name");
            }

            if (productType == ProductType.TYPE_OLD) {
                // 隐藏翻印名称
                productItem.productMirrorName.setVisibility(View.GONE);
                // When info is hidden the name and prices are left untouched, because the holder
                // has already hidden the whole details area.
                if (showProductInfo) {
                    double price = productDetails.optDouble("price");
                    double payPrice = productDetails.optDouble("payPrice");

                    productItem.product_pay_price.setText("¥" + appController.correctPrice(payPrice));
                    // The original price is shown struck through only when it is positive and
                    // above the pay price. For example, price 99 and payPrice 79 show ¥79 and a
                    // struck ¥99. A missing field gives NaN, every comparison with NaN is false,
                    // and the view is hidden.
                    if (price > 0 && payPrice < price) {
                        productItem.product_price.setVisibility(View.VISIBLE);
                        productItem.product_price.setPaintFlags(productItem.product_price.getPaintFlags() |
                                Paint.STRIKE_THRU_TEXT_FLAG);
                        productItem.product_price.setText("¥" + appController.correctPrice(price));
                    } else {
                        // INVISIBLE rather than GONE keeps the space so the row layout does not
                        // shift.
                        productItem.product_price.setVisibility(View.INVISIBLE);
                    }
                    productItem.product_name.setText(title);
                }

                String productCity = null;
                // In the old layout only type 3 products with a non-empty string cityName get a
                // place label.
                if (productDetails.optInt("type") == 3 && productDetails.has("cityName") &&
                        productDetails.opt("cityName") instanceof String &&
                        productDetails.optString("cityName").length() > 0) {
                    productCity = productDetails.optString("cityName");
                }
                productItem.product_city.setText(productCity != null ? productCity : "");
                productItem.product_city.setVisibility(productCity != null ? View.VISIBLE : View.GONE);

                // faceUrl wins over coverImage. If neither key exists, getString throws and the
                // catch below ends this bind.
                if (productDetails.has("faceUrl")) {
                    appController.imageLoader.downloadCustomURL(productDetails.getString("faceUrl"),
                            productItem.product_face, imageWidth, imageHeight);
                } else {
                    appController.imageLoader.downloadCustomURL(productDetails.getString("coverImage"),
                            productItem.product_face, imageWidth, imageHeight);
                }



            } else {
                // 展示产品属地
                if (productDetails.opt("areaName") instanceof String) {
                    // Unlike the old branch, any String areaName is shown, whatever the product
                    // type, and even when it is empty.
                    productItem.product_city.setVisibility(View.VISIBLE);
                    productItem.product_city.setText(productDetails.optString("areaName"));
                } else {
                    productItem.product_city.setText("");
                    productItem.product_city.setVisibility(View.GONE);
                }

                // 产品名称
                productItem.product_name.setText(title);

                // 展示图片
                if (productDetails.has("faceUrl")) {
                    // A missing coverImage throws here, so the mirror name and price steps below
                    // do not run for this row.
                    appController.imageLoader.downloadCustomURL(productDetails.getString("faceUrl"),
                            productItem.product_face, imageWidth, imageHeight);
                } else {
                    appController.imageLoader.downloadCustomURL(productDetails.getString("coverImage"),
                            productItem.product_face, imageWidth, imageHeight);
                }

                // 展示翻印名称
                if (productDetails.opt("productMirrorName") instanceof String) {
                    // Both cases set the text and visibility because recycled holders may still
                    // carry another product's values.
                    productItem.productMirrorName.setVisibility(View.VISIBLE);
                    productItem.productMirrorName.setText(productDetails.optString("productMirrorName"));
                } else {
                    productItem.productMirrorName.setText("");
                    productItem.productMirrorName.setVisibility(View.GONE);
                }
                // As in the old branch, a missing price gives NaN, so the struck-through price stays hidden.
                double price = productDetails.optDouble("price");
                double payPrice = productDetails.optDouble("payPrice");

                productItem.product_pay_price.setText("¥" + appController.correctPrice(payPrice));
                if (price > 0 && payPrice < price) {
                    productItem.product_price.setVisibility(View.VISIBLE);
                    productItem.product_price.setPaintFlags(productItem.product_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    productItem.product_price.setText("¥" + appController.correctPrice(price));
                    productItem.product_price.setPaintFlags(productItem.product_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                } else {
                    productItem.product_price.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so a failed row keeps whatever an earlier bind left in its
            // views.
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return productsList.size();
    }

    /**
     * TYPE_OLD is the default set in the constructor; TYPE_NEW switches the bind step to areaName
     * and mirror names and changes the click target.
     */
    public enum ProductType {
        TYPE_OLD,
        TYPE_NEW
    }

    /**
     * An inner, non-static class, so it reads the adapter's size, info and type fields directly.
     */
    class ProductItem extends RecyclerView.ViewHolder {
        private final ImageView product_face;
        private final TextView product_name, product_price, product_pay_price, product_city, productMirrorName;

        public ProductItem(View itemView) {
            super(itemView);
            product_face = (ImageView) itemView.findViewById(R.id.product_face);
            product_name = (TextView) itemView.findViewById(R.id.product_name);
            product_price = (TextView) itemView.findViewById(R.id.product_price);
            product_pay_price = (TextView) itemView.findViewById(R.id.product_pay_price);
            product_city = (TextView) itemView.findViewById(R.id.product_city);
            productMirrorName = (TextView) itemView.findViewById(R.id.productMirrorName);

            // 信息区域的显示
            itemView.findViewById(R.id.product_details_layout)
                    .setVisibility(showProductInfo ? View.VISIBLE : View.GONE);

            // With no fixed size, the picture area first gets the computed height, then the
            // listener below resets it to the measured width so the picture is square.
            if (viewHolderHeight == null && viewHolderWidth == null) {
                View product_face_layout = itemView.findViewById(R.id.product_face_layout);

                ViewGroup.LayoutParams itemViewParams = product_face_layout.getLayoutParams();
                //图片高度的设定
                itemViewParams.height = imageHeight;
                itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Width is 0 on layout passes before the view is measured, so the listener
                        // waits for a real width and then removes itself, so the resize runs once.
                        if (product_face_layout.getWidth() > 0) {
                            //保存图像高度与宽度一致（正方形）
                            itemViewParams.height = product_face_layout.getWidth();
                            itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            product_face_layout.setLayoutParams(itemViewParams);

                        }
                    }
                });
                // Applies the computed height at once, so the first layout already has a rough
                // size.
                product_face_layout.setLayoutParams(itemViewParams);
            } else {

                // A fixed width applies to the whole row view, while a fixed height applies only
                // to the picture area.
                if (viewHolderWidth != null) {
                    ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                    layoutParams.width = viewHolderWidth;
                    itemView.setLayoutParams(layoutParams);
                }
                if (viewHolderHeight != null) {
                    View faceLayout = itemView.findViewById(R.id.product_face_layout);
                    ViewGroup.LayoutParams layoutParams = faceLayout.getLayoutParams();
                    layoutParams.height = viewHolderHeight;
                    faceLayout.setLayoutParams(layoutParams);
                }

            }

            //不显示产品信息时缩小城市标签
            if (!showProductInfo) {
                // Without the info area only the place label shows over the picture, so it gets
                // tighter padding and 10 sp text.
                product_city.setPadding(appController.returnPixelFromDPI(3),
                        appController.returnPixelFromDPI(2), appController.returnPixelFromDPI(3),
                        appController.returnPixelFromDPI(2));
                product_city.setTextSize(10);
            }

            itemView.setOnClickListener(v -> {
                //设置点击事件
                try {
                    // The position is read at click time so it follows later moves. During a
                    // pending layout it is NO_POSITION (-1), get throws, and the catch ignores the
                    // tap.
                    JSONObject productDetails = productsList.get(getAdapterPosition());
                    // The old type, or any product without an Integer productMirrorId, goes to a
                    // details screen by product id. Only new-type items with a mirror id open the
                    // vaccine screen by that id.
                    if (productType == ProductType.TYPE_OLD ||
                            !(productDetails.opt("productMirrorId") instanceof Integer)) {
                        Bundle bundle = new Bundle();
                        //判断是否存在产品Id字段
                        if (productDetails.has("productId")) {
                            // productId is used first; id is the fallback for objects that lack
                            // it.
                            bundle.putInt("productId", productDetails.getInt("productId"));
                        } else {
                            bundle.putInt("productId", productDetails.getInt("id"));
                        }
                        //进入具体详情界面

                        appController.openActivity(activity, productType == ProductType.TYPE_OLD ?
                                ProductDetailsActivity.class : VaccineProductDetailsActivity_ChatPage.class, bundle);
                        //记录产品点击事件
                        appController.logUserEvent("4", "store_prodcut_click",
                                productDetails.opt("productId").toString(), productDetails.optString("name"));
                    } else {
                        // Safe to use getInt because the instanceof check above proved the value
                        // is an Integer.
                        int productMirrorId = productDetails.getInt("productMirrorId");
                        Bundle bundle = new Bundle();
                        bundle.putInt("productMirrorId", productMirrorId);
                        //跳转到疫苗详情界面
                        appController.openActivity(activity, VaccineProductDetailsActivity.class, bundle);
                        appController.onNewEvent("event30", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            if (itemIsElevated) {
                // setElevation takes pixels, not dp, so this is 2 px on every screen density.
                itemView.setElevation(2);
            }
        }
    }
}
