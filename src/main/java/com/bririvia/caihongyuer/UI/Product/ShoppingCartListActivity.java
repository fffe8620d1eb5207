/*
 * Shows the user's shopping cart in a swipe-to-refresh list and keeps it in step with the server
 * through AppController's token-authenticated requests. Each server reply that carries a cart
 * snapshot goes through onProductDataReceived. That method refills the adapter's item list, the
 * empty-cart placeholder, the total price and the select-all box. The field editModeItems switches
 * between two modes. When it is null, checkboxes toggle the server-side "check" flag behind the
 * total and checkout. When it holds a list, checkboxes only collect cart item ids locally for a
 * batch delete. The inner adapter and its row handlers read and change that field and the item
 * list directly.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShoppingCartListActivity extends AppCompatActivity {

    private AppController appController;
    private ShoppingCartRecyclerAdapter cartRecyclerAdapter;
    private TextView total_shopping_cart_price, buy_now;
    private View empty_shopping_cart, edit_shopping_cart;
    private SwipeRefreshLayout refreshLayout;
    private ImageView select_all_product_cart_checkbox;
    /**
     * Null means normal mode; a non-null list means edit mode and holds the "id" values of the
     * rows selected for deletion. It starts null, so the screen opens in normal mode.
     */
    private List<Integer> editModeItems = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart_list);
        try {
            findViewById(R.id.back).setOnClickListener(view -> {
                onBackPressed();
            });

            // The cast needs the running Application to be an AppController; if it is not, the
            // exception lands in the outer catch and the screen closes.
            this.appController = (AppController) getApplication();
            this.empty_shopping_cart = findViewById(R.id.empty_shopping_cart);
            this.refreshLayout = findViewById(R.id.swipeLayout);
            View delete_all_shopping_cart_items = findViewById(R.id.delete_all_shopping_cart_items);

            empty_shopping_cart.setOnClickListener(view -> {
            });

            select_all_product_cart_checkbox = findViewById(R.id.select_all_product_cart_checkbox);
            // The label forwards taps to the checkbox with callOnClick, so both run the one
            // handler below.
            findViewById(R.id.select_all_product_cart_txt).setOnClickListener(view -> {
                select_all_product_cart_checkbox.callOnClick();
            });
            select_all_product_cart_checkbox.setOnClickListener(view -> {
                try {
                    if (editModeItems == null) {
                        // Invalid rows never show a checkbox in normal mode, so they are counted
                        // with the checked ones to let "everything selected" be reached. Example:
                        // 5 rows, 3 checked and 2 invalid gives 3 + 2 == 5, so the tap unchecks
                        // all; otherwise it checks all. The icon changes before the server
                        // answers.
                        if (getCheckedProductsAmount() + getInvalidProductsAmount() == cartRecyclerAdapter.shoppingItems.size()) {
                            select_all_product_cart_checkbox.setImageResource(R.drawable.ic_checkbox_red_unchecked);
                            checkAllProducts(select_all_product_cart_checkbox, false);
                        } else {
                            select_all_product_cart_checkbox.setImageResource(R.drawable.ic_checkbox_red_checked);
                            checkAllProducts(select_all_product_cart_checkbox, true);
                        }
                    } else {
                        // Edit mode never touches the server. If every row's id is already
                        // selected the list is emptied, otherwise it is filled with all ids.
                        if (editModeItems.size() == cartRecyclerAdapter.shoppingItems.size()) {
                            editModeItems.clear();
                            select_all_product_cart_checkbox.setImageResource(R.drawable.checkbox_gray_unchecked);
                        } else {
                            // Clearing before refilling keeps ids from being added twice when only
                            // some rows were selected.
                            editModeItems.clear();
                            for (JSONObject jsonObject : cartRecyclerAdapter.shoppingItems)
                                editModeItems.add(jsonObject.getInt("id"));
                            select_all_product_cart_checkbox.setImageResource(R.drawable.ic_checkbox_red_checked);
                        }
                        // Rows draw their checkbox from editModeItems in edit mode, so all of them
                        // must be rebound after the selection changes.
                        cartRecyclerAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            findViewById(R.id.delete_all_shopping_cart_items).setOnClickListener(view -> {
                try {
                    // Taps outside edit mode fall through and do nothing.
                    if (this.editModeItems != null) {
                        if (editModeItems.isEmpty()) {
                            Toast.makeText(this, "您还没有选择商品哦", Toast.LENGTH_LONG).show();
                        } else {
                            appController.showAlertDialog(ShoppingCartListActivity.this,
                                    "确认要删除选中商品吗？", "", getString(R.string.confirm),
                                    () -> {
                                        // The body is built only when the user confirms, so it
                                        // sends the ids selected at that moment as a JSON array
                                        // under "cartItemIds".
                                        JSONObject requestObj = new JSONObject().put("cartItemIds", new JSONArray(editModeItems));
                                        this.appController.postJsonTokenUserAction(
                                                "https://test-api.shop.example/serve/product/cartItem/remove",
                                                requestObj,
                                                status -> {
                                                    view.setClickable(true);
                                                    view.setAlpha(1f);
                                                    if (status.succes) {
                                                        // The selection is emptied before the list is
                                                        // reloaded, so no removed id stays selected; edit
                                                        // mode itself stays on.
                                                        editModeItems.clear();
                                                        refreshData();
                                                    } else {
                                                        Toast.makeText(this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                                                        System.out.println(status.data);
                                                    }
                                                },
                                                error -> {
                                                    error.printStackTrace();
                                                    appController.onUniversalError(error, null);
                                                    view.setClickable(true);
                                                    view.setAlpha(1f);
                                                });
                                        // These run once the request call returns. The success and
                                        // error callbacks each undo them, which keeps the button
                                        // dimmed and unclickable while a delete is pending.
                                        view.setClickable(false);
                                        view.setAlpha(.3f);
                                    }, () -> {
                                    });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            edit_shopping_cart = findViewById(R.id.edit_shopping_cart);
            edit_shopping_cart.setOnClickListener(view -> {
                // Every mode switch first resets the select-all icon to gray. Edit mode then
                // starts with an empty selection, and normal mode overwrites the icon again at the
                // end of the else branch.
                select_all_product_cart_checkbox.setImageResource(R.drawable.checkbox_gray_unchecked);
                if (editModeItems == null) {
                    ((TextView) view).setText("完成");
                    buy_now.setVisibility(View.INVISIBLE);
                    total_shopping_cart_price.setVisibility(View.INVISIBLE);
                    // A fresh empty list on each entry, so a selection from an earlier edit
                    // session never carries over.
                    editModeItems = new ArrayList<>();
                    delete_all_shopping_cart_items.setVisibility(View.VISIBLE);
                    cartRecyclerAdapter.notifyDataSetChanged();
                } else {
                    ((TextView) view).setText("编辑");
                    // Dropping the list leaves edit mode and discards its selection. The rebind
                    // then redraws rows from the server "check" flags again.
                    editModeItems = null;
                    buy_now.setVisibility(View.VISIBLE);
                    total_shopping_cart_price.setVisibility(View.VISIBLE);
                    delete_all_shopping_cart_items.setVisibility(View.INVISIBLE);
                    cartRecyclerAdapter.notifyDataSetChanged();
                    // This uses the same rule as the select-all handler: checked plus invalid rows
                    // equal to all rows means the box shows as checked.
                    select_all_product_cart_checkbox.setImageResource(getCheckedProductsAmount() + getInvalidProductsAmount() == cartRecyclerAdapter.shoppingItems.size() ? R.drawable.ic_checkbox_red_checked : R.drawable.checkbox_gray_unchecked);
                }
            });

            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // The adapter reads the activity's fields, such as editModeItems and
            // total_shopping_cart_price, from its row handlers. Those handlers only run on later
            // taps, after onCreate has assigned everything.
            cartRecyclerAdapter = new ShoppingCartRecyclerAdapter(this);
            recyclerView.setAdapter(cartRecyclerAdapter);

            // Pull-to-refresh reuses refreshData, which stops the spinner in both its success and
            // error callbacks.
            refreshLayout.setOnRefreshListener(() -> refreshData());


            total_shopping_cart_price = findViewById(R.id.total_shopping_cart_price);
            buy_now = findViewById(R.id.buy_now);
            // Checkout fetches the cart list again first. Only when the reply succeeds and at
            // least one row in the adapter's list is checked does it open the confirm screen,
            // passing the fetched "data" object as a JSON string under the key "data".
            buy_now.setOnClickListener(view -> {
                try {
                    this.appController.getTokenUserAction(
                            "https://test-api.shop.example/serve/product/cartItem/list",
                            new JSONObject(),
                            status -> {
                                buy_now.setClickable(true);
                                buy_now.setAlpha(1f);
                                if (status.succes) {
                                    JSONObject data = status.data.getJSONObject("data");
                                    if (getCheckedProductsAmount() == 0) {
                                        Toast.makeText(this, "您还没有选择商品哦", Toast.LENGTH_LONG).show();
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("data", data.toString());
                                        appController.openActivity(this, ConfirmShoppingCartOrderActivity.class, bundle);
                                    }
                                } else {
                                    Toast.makeText(this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                                    System.out.println(status.data);
                                }
                            },
                            error -> {
                                error.printStackTrace();
                                appController.onUniversalError(error, null);
                                buy_now.setClickable(true);
                                buy_now.setAlpha(1f);
                            });
                    // The button stays dimmed and unclickable until one of the two callbacks above
                    // restores it.
                    buy_now.setClickable(false);
                    buy_now.setAlpha(.3f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            // Any exception while wiring the views closes the screen instead of leaving it half
            // set up.
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * A "check" value is sent with no cartItemId, so the request covers the whole cart. The
     * reply's full snapshot is passed to onProductDataReceived, which rebuilds every row and the
     * total. The button is made clickable again in both callbacks.
     */
    private void checkAllProducts(View selectAllBtn, boolean check) throws Exception {
        this.appController.postJsonTokenUserAction(
                "https://test-api.shop.example/serve/product/cartItem/check",
                new JSONObject().put("check", check),
                status -> {
                    selectAllBtn.setClickable(true);
                    if (status.succes) {
                        JSONObject data = status.data.getJSONObject("data");
                        onProductDataReceived(data);
                    } else {
                        Toast.makeText(this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                        System.out.println(status.data);
                    }
                },
                error -> {
                    selectAllBtn.setClickable(true);
                    error.printStackTrace();
                    appController.onUniversalError(error, null);
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays a slide animation when the screen closes, both on the back key and on the toolbar
        // back button that calls this method.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Counts rows whose "check" is true in the adapter's current list. A missing or non-boolean
     * "check" counts as unchecked because optBoolean then returns false.
     */
    private int getCheckedProductsAmount() {
        int count = 0;
        for (JSONObject jsonObject : cartRecyclerAdapter.shoppingItems) {
            if (jsonObject.optBoolean("check"))
                count++;
        }
        return count;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and again each time the user returns from another screen, so the
        // list and total are reloaded from the server every time.
        refreshData();
    }

    /**
     * Loads the cart list and hands the reply's "data" object to onProductDataReceived. Exceptions
     * thrown while issuing the request are only logged, and the refresh spinner is turned off by
     * either callback.
     */
    private void refreshData() {
        try {
            this.appController.getTokenUserAction(
                    "https://test-api.shop.example/serve/product/cartItem/list",
                    new JSONObject(),
                    status -> {
                        refreshLayout.setRefreshing(false);
                        if (status.succes) {
                            JSONObject data = status.data.getJSONObject("data");
                            onProductDataReceived(data);
                        } else {
                            Toast.makeText(this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                            System.out.println(status.data);
                        }
                    },
                    error -> {
                        error.printStackTrace();
                        appController.onUniversalError(error, null);
                        refreshLayout.setRefreshing(false);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects "normalList" (an array of row objects) and "totalPayAmount" in the snapshot. The row
     * list is replaced before the counts below are taken, so they reflect the new data.
     */
    private void onProductDataReceived(JSONObject data) throws Exception {
        JSONArray normalList = data.getJSONArray("normalList");
        cartRecyclerAdapter.setShoppingItems(normalList);
        // An empty cart shows the placeholder and hides the edit button. INVISIBLE rather than
        // GONE keeps its space in the layout.
        empty_shopping_cart.setVisibility(normalList.length() == 0 ? View.VISIBLE : View.GONE);
        edit_shopping_cart.setVisibility(normalList.length() == 0 ? View.INVISIBLE : View.VISIBLE);
        total_shopping_cart_price.setText(" 合计：¥" + appController.correctPrice(data.opt("totalPayAmount")));
        // In edit mode the select-all icon reflects the local selection, so a reload must not
        // overwrite it.
        if (editModeItems == null) {
            // Example: 4 rows with 2 checked and 2 invalid gives 4 == 4, a checked icon. An empty
            // list also gives 0 + 0 == 0, so the icon shows as checked.
            if (getCheckedProductsAmount() + getInvalidProductsAmount() == normalList.length())
                select_all_product_cart_checkbox.setImageResource(R.drawable.ic_checkbox_red_checked);
            else
                select_all_product_cart_checkbox.setImageResource(R.drawable.checkbox_gray_unchecked);
        }
    }

    /**
     * Counts rows flagged "invalid"; a missing flag defaults to false.
     */
    private int getInvalidProductsAmount() {
        int count = 0;
        for (JSONObject jsonObject : cartRecyclerAdapter.shoppingItems) {
            if (jsonObject.optBoolean("invalid", false))
                count++;
        }
        return count;
    }

    /**
     * Each row is a JSONObject from the server snapshot. As an inner class, the adapter uses the
     * activity's appController, editModeItems and price views directly.
     */
    private class ShoppingCartRecyclerAdapter extends RecyclerView.Adapter<ShoppingCartRecyclerAdapter.Item> {

        /**
         * Replaced wholesale by setShoppingItems. Between reloads, the row handlers update
         * "quantity" and "check" on these same objects in place.
         */
        List<JSONObject> shoppingItems = new ArrayList<>();
        int imageDimen;
        Activity activity;

        public ShoppingCartRecyclerAdapter(Activity activity) {
            this.activity = activity;
            // 90 dp is converted to pixels once and used as both width and height for every cover
            // image download.
            this.imageDimen = appController.returnPixelFromDPI(90);
        }

        public void setShoppingItems(JSONArray jsonArray) {
            try {
                // The list is cleared and refilled in place instead of being swapped. If copying
                // throws, the exception is only logged and notifyDataSetChanged is skipped.
                this.shoppingItems.clear();
                AppController.copyJsonArrayToArrayList(jsonArray, shoppingItems);
                this.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Item onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Item(LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_cart_recycler_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Item item, int position) {
            try {
                JSONObject jsonObject = shoppingItems.get(position);
                item.product_name.setText(jsonObject.optString("name"));
                item.product_description.setText(jsonObject.optString("skuNames"));
                item.product_pay_price.setText("¥" + appController.correctPrice(jsonObject.opt("payPrice")));
                item.product_quantity_text.setText(jsonObject.opt("quantity").toString());
                appController.imageLoader.downloadCustomURL(jsonObject.optString("coverImage"),
                        item.product_face, imageDimen, imageDimen);
                // Invalid rows are grayed out and covered by the overlay. Their checkbox is hidden
                // in normal mode, since they can't be checked for purchase, but shown in edit mode
                // so they can still be selected for deletion.
                if (jsonObject.getBoolean("invalid")) {
                    item.product_name.setTextColor(AppController.colorLightGray_grayer);
                    item.product_description.setTextColor(AppController.colorLightGray_grayer);
                    item.product_pay_price.setTextColor(AppController.colorLightGray_grayer);
                    item.product_quantity_text.setTextColor(AppController.colorLightGray_grayer);

                    item.invalid_product_view.setVisibility(View.VISIBLE);
                    if (editModeItems == null)
                        item.checkbox.setVisibility(View.INVISIBLE);
                    else {
                        // The int from getInt is boxed to an Integer, and contains compares by
                        // value, so this matches ids added with add(int) elsewhere.
                        item.checkbox.setImageResource(!editModeItems.contains(jsonObject.getInt("id")) ? R.drawable.checkbox_gray_unchecked : R.drawable.ic_checkbox_red_checked);
                        item.checkbox.setVisibility(View.VISIBLE);
                    }
                } else {
                    item.product_name.setTextColor(AppController.colorGray);
                    item.product_description.setTextColor(AppController.colorLightGray_grayer);
                    item.product_pay_price.setTextColor(AppController.colorRed);
                    item.product_quantity_text.setTextColor(AppController.colorGray);

                    item.checkbox.setVisibility(View.VISIBLE);
                    item.invalid_product_view.setVisibility(View.GONE);
                    if (editModeItems == null) {
                        // Normal mode shows the server's "check" flag; edit mode, below, shows
                        // whether this row's id is in the local selection.
                        item.checkbox.setImageResource(!jsonObject.optBoolean("check") ? R.drawable.checkbox_gray_unchecked : R.drawable.ic_checkbox_red_checked);
                    } else {
                        item.checkbox.setImageResource(!editModeItems.contains(jsonObject.getInt("id")) ? R.drawable.checkbox_gray_unchecked : R.drawable.ic_checkbox_red_checked);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return shoppingItems.size();
        }

        /**
         * Views are looked up once per holder. Each listener calls getAdapterPosition when tapped,
         * so a recycled holder acts on the row it currently shows, not the one it was created for.
         */
        public class Item extends RecyclerView.ViewHolder {

            View invalid_product_view;
            ImageView checkbox, product_face;
            View increment, decrement;
            TextView product_name, product_description, product_quantity_text, product_pay_price;


            public Item(View itemView) {
                super(itemView);
                invalid_product_view = itemView.findViewById(R.id.invalid_product_view);
                checkbox = itemView.findViewById(R.id.shopping_checkbox);
                product_face = itemView.findViewById(R.id.product_face);
                increment = itemView.findViewById(R.id.increment_product_quantity);
                decrement = itemView.findViewById(R.id.decrement_product_quantity);
                product_name = itemView.findViewById(R.id.product_name);
                product_description = itemView.findViewById(R.id.product_description);
                product_quantity_text = itemView.findViewById(R.id.product_quantity_text);
                product_pay_price = itemView.findViewById(R.id.product_pay_price);
                increment.setOnClickListener(view -> {
                    try {
                        // Invalid rows ignore quantity taps entirely.
                        JSONObject jsonObject = shoppingItems.get(getAdapterPosition());
                        if (!jsonObject.getBoolean("invalid")) {
                            // The count shown updates at once, but the stored "quantity" changes
                            // only on success. Example: stored 2 shows 3 right away and is saved
                            // as 3 once the server confirms. The request names only the cart item;
                            // the new total comes from the reply.
                            int quantity = jsonObject.getInt("quantity") + 1;
                            product_quantity_text.setText(Integer.toString(quantity));
                            appController.postJsonTokenUserAction(
                                    "https://test-api.shop.example/serve/product/cartItem/addCount",
                                    new JSONObject().put("cartItemId", jsonObject.opt("id")),
                                    status -> {
                                        view.setClickable(true);
                                        if (status.succes) {
                                            // jsonObject is the row captured at tap time, so this
                                            // updates it in the adapter's list even if the holder
                                            // has been rebound since.
                                            jsonObject.put("quantity", quantity);
                                            total_shopping_cart_price.setText(" 合计：¥" + appController.correctPrice(status.data.getJSONObject("data").opt("totalPayAmount")));
                                        } else {
                                            Toast.makeText(activity, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                                            System.out.println(status.data);
                                        }
                                    },
                                    error -> {
                                        view.setClickable(true);
                                        error.printStackTrace();
                                        appController.onUniversalError(error, null);
                                    });
                            // The button stays unclickable until a callback answers, which keeps
                            // taps from stacking several requests on one row.
                            view.setClickable(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                decrement.setOnClickListener(view -> {
                    try {
                        JSONObject jsonObject = shoppingItems.get(getAdapterPosition());
                        if (!jsonObject.getBoolean("invalid")) {
                            int quantity = jsonObject.getInt("quantity") - 1;
                            // Example: stored quantity 1 gives 0, so no request is sent and a
                            // toast says the count can't go below one.
                            if (quantity > 0) {
                                product_quantity_text.setText(Integer.toString(quantity));
                                appController.postJsonTokenUserAction(
                                        "https://test-api.shop.example/serve/product/cartItem/reduceCount",
                                        new JSONObject().put("cartItemId", jsonObject.opt("id")),
                                        status -> {
                                            view.setClickable(true);
                                            if (status.succes) {
                                                jsonObject.put("quantity", quantity);
                                                total_shopping_cart_price.setText(" 合计：¥" + appController.correctPrice(status.data.getJSONObject("data").opt("totalPayAmount")));
                                            } else {
                                                Toast.makeText(activity, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                                                System.out.println(status.data);
                                            }
                                        },
                                        error -> {
                                            view.setClickable(true);
                                            error.printStackTrace();
                                            appController.onUniversalError(error, null);
                                        });
                                // Disabled until a callback re-enables it, as with the increment
                                // button.
                                view.setClickable(false);
                            } else
                                Toast.makeText(activity, "最少购买1件哦！", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                checkbox.setOnClickListener(view -> {
                    try {
                        JSONObject jsonObject = shoppingItems.get(getAdapterPosition());
                        if (editModeItems == null) {
                            // The new state is the opposite of the stored flag. The icon flips
                            // right away, but "check" is stored only after the server accepts, and
                            // the select-all icon is then recomputed from the stored flags.
                            boolean checked = !jsonObject.optBoolean("check");
                            checkbox.setImageResource(!checked ? R.drawable.checkbox_gray_unchecked : R.drawable.ic_checkbox_red_checked);
                            appController.postJsonTokenUserAction(
                                    "https://test-api.shop.example/serve/product/cartItem/check",
                                    new JSONObject().put("cartItemId", jsonObject.opt("id"))
                                            .put("check", checked),
                                    status -> {
                                        view.setClickable(true);
                                        if (status.succes) {
                                            jsonObject.put("check", checked);
                                            total_shopping_cart_price.setText(" 合计：¥" + appController.correctPrice(status.data.getJSONObject("data").opt("totalPayAmount")));
                                            select_all_product_cart_checkbox.setImageResource(getCheckedProductsAmount() + getInvalidProductsAmount() == shoppingItems.size() ? R.drawable.ic_checkbox_red_checked : R.drawable.checkbox_gray_unchecked);
                                        } else {
                                            Toast.makeText(activity, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                                            System.out.println(status.data);
                                        }
                                    },
                                    error -> {
                                        view.setClickable(true);
                                        error.printStackTrace();
                                        appController.onUniversalError(error, null);
                                    });
                            view.setClickable(false);
                        } else {
                            // In edit mode the checkbox toggles this id in the local selection
                            // only; nothing is sent.
                            int productId = jsonObject.getInt("id");
                            if (editModeItems.contains(productId)) {
                                // The id is boxed so that remove deletes it by value; remove with
                                // a plain int would treat it as a list index.
                                editModeItems.remove(Integer.valueOf(productId));
                                checkbox.setImageResource(R.drawable.checkbox_gray_unchecked);
                            } else {
                                editModeItems.add(productId);
                                checkbox.setImageResource(R.drawable.ic_checkbox_red_checked);
                            }
                            // Example: 3 rows with 3 selected ids gives a checked select-all icon;
                            // removing one makes it gray.
                            select_all_product_cart_checkbox.setImageResource(shoppingItems.size() == editModeItems.size() ? R.drawable.ic_checkbox_red_checked : R.drawable.checkbox_gray_unchecked);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // Swallow clicks on the quantity controls so they don't open the product page
                itemView.findViewById(R.id.quantity_amount_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                // Tapping the row opens the product page, passing the row's "o2oProductId" under
                // the key "productId".
                itemView.setOnClickListener(view -> {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putInt("productId", shoppingItems.get(getAdapterPosition()).getInt("o2oProductId"));
                        appController.openActivity(activity, ProductDetailsActivity.class, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }

}
