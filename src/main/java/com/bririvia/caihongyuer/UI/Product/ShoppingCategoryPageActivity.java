/*
 * Shows the products under one parent category, with a row of sub-category tabs that filter them.
 * onCreate parses the "data" extra as JSON, taking content1 as the parent id and content2 as the
 * sub-category id to preselect. loadCategories then fetches the child categories, and
 * addCategories turns them into tabs. Selecting a tab sets firstCategoryId and secCategoryId and
 * calls refreshData, which is also the pull-to-refresh action and replaces the list adapter with
 * the fetched products. The cart badge count is requested from onCreate and again from every
 * onResume, and only when a token is present and the user is logged in.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import java.util.ArrayList;
import java.util.List;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShoppingCategoryPageActivity extends AppCompatActivity {
    private AppController appController;
    private LinearLayout category_tab_linear_layout;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * gridNumber is the number of product columns: 1 gives a vertical list and anything larger
     * gives a grid. Each adapter that refreshData builds receives it too.
     */
    private int screenWidth, gridNumber;
    /**
     * firstCategoryId and secCategoryId are the filter that refreshData sends, and a tab click
     * sets them. A null secCategoryId leaves the sub-category out of the query. content2 holds the
     * id of the tab to preselect.
     */
    private String firstCategoryId; private String secCategoryId; private String content2;
    private int parentId;
    /**
     * The highlighted tab. addCategories sets it from the first tab that matches content2, and
     * each tab click moves it.
     */
    private TextView selectedCategory = null;
    private View category_tab;
    private View shopping_cart;
    private TextView shopping_cart_amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_category_page);
        try {
            appController = (AppController) getApplication();
            AppController.setLightStatusBar_White(this, R.id.rootLayout);
            findViewById(R.id.back).setOnClickListener((v) -> onBackPressed());
            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            category_tab_linear_layout = (LinearLayout) findViewById(R.id.category_tab_linear_layout);
            screenWidth = DimensionManager.getScreenWidth(this);

            gridNumber = 1;
            // Columns come from integer division plus one. For example, if returnPixelFromDPI(220)
            // is 660 and the screen is 1080 wide, 1080 / 660 = 1, so there are 2 columns. A screen
            // no wider than returnPixelFromDPI(190) keeps 1 column.
            if (screenWidth > appController.returnPixelFromDPI(190)) {
                gridNumber = (screenWidth / appController.returnPixelFromDPI(220)) + 1;
            } else {
                gridNumber = 1;
            }

            // A single column uses a LinearLayoutManager rather than a one-column grid.
            if (gridNumber == 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(this, gridNumber));
            }
            Bundle extras = getIntent().getExtras();
            // Without extras there is no category to show, so the page closes.
            if (extras != null) {
                shopping_cart = findViewById(R.id.shopping_cart);
                shopping_cart_amount = (TextView) findViewById(R.id.shopping_cart_items_amount);
                shopping_cart.setOnClickListener((v) -> {
                    // Users who are not logged in are sent to WXEntryActivity instead of the cart
                    // list.
                    if (AppController.userHasLogin) {
                        appController.openActivity(ShoppingCategoryPageActivity.this, ShoppingCartListActivity.class);
                    } else {
                        appController.openActivity(ShoppingCategoryPageActivity.this, WXEntryActivity.class);
                    }
                });

                appController.onMessageCenterPush(extras);
                category_tab = findViewById(R.id.category_tab);
                // A missing or malformed "data" string throws here, and the outer catch then
                // closes the page.
                JSONObject jsonObject = new JSONObject(extras.getString("data"));
                View v = findViewById(R.id.search_products_bar);

                v.setOnClickListener((view) -> {
                    // The search icon is shared with SearchProductsActivity under the transition
                    // name "search_products_bar".
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                            ShoppingCategoryPageActivity.this,
                            view.findViewById(R.id.search_icon), "search_products_bar");

                    Intent i = new Intent(ShoppingCategoryPageActivity.this, SearchProductsActivity.class);
                    startActivity(i, options.toBundle());
                });

                // This must be assigned before loadCategories, because both callbacks in
                // refreshData call setRefreshing on it.
                swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
                swipeRefreshLayout.setOnRefreshListener(() -> refreshData());

                // content1 must parse as an integer. Otherwise parseInt throws and the catch
                // closes the page.
                parentId = Integer.parseInt(jsonObject.get("content1").toString());
                content2 = jsonObject.get("content2").toString();
                // Loading the categories also starts the first product load, because addCategories
                // ends by selecting a tab.
                loadCategories();
                refreshShoppingCount();
            } else {
                onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    private void refreshShoppingCount() {
        // The request is skipped without a token or login, and the badge is then left as it is.
        if (!(AppController.token == null || AppController.userHasLogin == false)) {
            try {
                appController.getTokenUserAction("https://test-api.shop.example/serve/product/cartItem/count", new JSONObject(), (s) -> {
                    if (s.succes) {
                        int count = s.data.getJSONObject("data").getInt("count");
                        // The badge shows only a positive count. A zero count hides it with
                        // INVISIBLE, so it keeps its space.
                        if(count > 0) {
                            shopping_cart_amount.setVisibility(View.VISIBLE);
                            shopping_cart_amount.setText(Integer.toString(count));
                        } else {
                            shopping_cart_amount.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        Toast.makeText(this, s.data.optString("msg"), Toast.LENGTH_LONG).show();
                        System.out.println(s.data);
                    }
                }, (error) -> {
                    error.printStackTrace();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshShoppingCount();
    }

    private void loadCategories() {
        try {
            // Requests the child categories of parentId, and on success builds the tabs from the
            // "data" array.
            appController.getTokenUserAction("https://test-api.shop.example/serve/product/category/list", new JSONObject().put("parentId", parentId), (s) -> {
                if (s.succes) {
                    System.out.println(s.data);
                    addCategories(s.data.getJSONArray("data"));
                } else {
                    Toast.makeText(this, s.data.optString("msg"), Toast.LENGTH_SHORT).show();
                    System.out.println(s.data);
                }
            }, (error) -> {
                error.printStackTrace();
                appController.onUniversalError(error, null);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the tab row from the category array and then clicks exactly one tab, or loads the
     * parent alone when there are no tabs. Either way one product request starts. A malformed
     * category entry throws out of this method.
     */
    private void addCategories(JSONArray jsonArray) throws Exception {
        category_tab_linear_layout.removeAllViews();
        int leftrightPadding = appController.returnPixelFromDPI(15);
        int topbottomPadding = appController.returnPixelFromDPI(5);
        List<JSONObject> categories = new ArrayList<>();
        // A leading tab with no id is added only when there are at least two categories. For
        // example, 3 categories give 4 tabs and 1 category gives 1 tab. Clicking that extra tab
        // sets secCategoryId to null, so the parent category's products are loaded unfiltered.
        if (jsonArray.length() > 1) {
            categories.add(new JSONObject().put("name", "全部"));
        }
        AppController.copyJsonArrayToArrayList(jsonArray, categories);
        for (int i = 0; i < categories.size(); i++) {
            JSONObject utility = categories.get(i);
            TextView tab = new TextView(this);
            tab.setText(utility.optString("name"));
            tab.setTextColor(AppController.colorGray);
            tab.setPadding(leftrightPadding, topbottomPadding, leftrightPadding, topbottomPadding);
            // The first tab whose id, compared as a string, equals content2 becomes the
            // preselection. The extra tab has no id, so it never matches.
            if (selectedCategory == null && (utility.has("id") && content2.equals(utility.opt("id").toString()))) {
                selectedCategory = tab;
            }
            // The click first resets the previous tab's background and gray text, then highlights
            // this tab and reloads the products for parentId and this tab's id.
            tab.setOnClickListener((view) -> {
                try {
                    if (selectedCategory != null) {
                        selectedCategory.setBackgroundColor(0);
                        selectedCategory.setTextColor(AppController.colorGray);
                    }
                    selectedCategory = tab;
                    selectedCategory.setTextColor(AppController.colorAccent);
                    selectedCategory.setBackgroundResource(R.drawable.pink_background_cornered_17_dp);
                    firstCategoryId = Integer.toString(parentId);
                    secCategoryId = utility.has("id") ? utility.get("id").toString() : null;
                    refreshData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            category_tab_linear_layout.addView(tab);
        }

        // With fewer than two tabs the bar is hidden. A single tab is still clicked below so that
        // products load.
        category_tab.setVisibility(category_tab_linear_layout.getChildCount()<2? View.GONE : View.VISIBLE);
        if (selectedCategory == null) {
            if (category_tab_linear_layout.getChildCount() == 0) {
                firstCategoryId = Integer.toString(parentId);
                secCategoryId = null;
                refreshData();
            } else {
                // callOnClick runs the listener above, which sets the filter and calls
                // refreshData.
                category_tab_linear_layout.getChildAt(0).callOnClick();
            }
        } else {
            selectedCategory.callOnClick();
        }
    }

    private void refreshData() {
        try {
            // Fetches page 1 with pageSize 500 and onShow true for the current filter. Each
            // response replaces the adapter, so older results are dropped rather than appended.
            JSONObject pen = new JSONObject().put("firstCategoryId", firstCategoryId)
                    .put("pageNum", 1).put("onShow", true).put("pageSize", 500);
            if (secCategoryId != null) {
                pen.put("secCategoryId", secCategoryId);
            }
            appController.getTokenUserAction("https://test-api.shop.example/serve/product/o2o/product/searchV2", pen, (s) -> {
                // Both the success and error callbacks stop the refresh spinner.
                swipeRefreshLayout.setRefreshing(false);
                System.out.println(s.data);
                if (s.succes) {
                    recyclerView.setAdapter(new ProductRecyclerItem(ShoppingCategoryPageActivity.this, s.data.getJSONObject("data").getJSONArray("dataList"), screenWidth, gridNumber));
                } else {
                    System.out.println(s.data);
                    Toast.makeText(this, s.data.optString("msg"), Toast.LENGTH_SHORT).show();
                }
            }, (erroe) -> {
                swipeRefreshLayout.setRefreshing(false);
                appController.onUniversalError(erroe, null);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back plays the left_to_right and right_to_left animation pair.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
