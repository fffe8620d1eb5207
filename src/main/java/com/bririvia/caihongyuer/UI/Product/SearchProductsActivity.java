/*
 * Runs a product keyword search screen with a search field, chips for hot searches and search
 * history fetched from the server, and a results area split into three tabs. A search fills two
 * shared JSON arrays, vaccine products and other products. setProductDataOnRecyclerView then
 * renders them for the selected tab: as two horizontal rows in the all-products view, or in one
 * grid or list for a single type. selectedProductTypeTab and selectedProductTypeTabLine hold the
 * current choice and are set to the all-products tab at the end of onCreate, before any tab click
 * can run. Chip taps and the keyboard search action both go through performSearch.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.IosConfirmDialog;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchProductsActivity extends AppCompatActivity {
    private AppController appController;
    private EditText searchField;
    private View search_params_layout;
    private View all_products_layout;
    private View all_products_vaccine_products_layout;
    private RecyclerView vaccineProductsRecyclerView;
    private ProductRecyclerItem vaccineProductsRecyclerAdapter;
    private View all_products_other_products_layout;
    private RecyclerView otherProductsRecyclerView;
    private ProductRecyclerItem otherProductsRecyclerAdapter;
    /**
     * Results of the last successful search; null until performSearch has stored a response, and
     * read by setProductDataOnRecyclerView every time a tab is rendered.
     */
    private JSONArray vaccineProductList;
    private JSONArray otherProductList;
    private RecyclerView vaccineOrOtherProductsRecyclerView;
    private FlexboxLayout hotSearchFlexLayout;
    private FlexboxLayout searchHistoryFlexLayout;
    private int screenWidth;
    /**
     * Column count for the single-type results, where 1 means a vertical list; computed once in
     * onCreate from the screen width.
     */
    private int gridNumber;
    private View no_results_ui;
    /**
     * One adapter shared by the vaccine and other tabs; its product type is switched each time one
     * of those tabs is rendered.
     */
    private ProductRecyclerItem vaccineOrOtherProductsRecyclerAdapter;
    private View product_types_tab_layout;
    private View allProductsTab;
    private View vaccineProductsTab;
    private View otherProductsTab;
    private View allProductsTabLine;
    private View vaccineProductsTabLine;
    private View otherProductsTabLine;
    /**
     * Current tab and its underline; the render step compares tabs by identity against this field,
     * and each tab handler recolors the old underline before replacing it.
     */
    private View selectedProductTypeTab;
    private View selectedProductTypeTabLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_products);

        // Any failure while wiring views closes the screen through onBackPressed instead of
        // leaving it half set up.
        try {
            appController = (AppController) getApplication();
            AppController.setLightStatusBar_White(this, R.id.rootLayout);
            findViewById(R.id.back).setOnClickListener(v->onBackPressed());

            no_results_ui = findViewById(R.id.no_results_found_ui);
            ((TextView) no_results_ui.findViewById(R.id.no_result_text)).setText("没有找到匹配的结果");
            ((TextView) no_results_ui.findViewById(R.id.no_result_text_sub_title)).setText("建议您修改关键词重新搜索");

            searchField = findViewById(R.id.search_edit_text);
            search_params_layout = findViewById(R.id.search_params_layout);
            hotSearchFlexLayout = search_params_layout.findViewById(R.id.hot_search_flex_layout);
            searchHistoryFlexLayout = search_params_layout.findViewById(R.id.search_history_flex_layout);

            vaccineOrOtherProductsRecyclerView = findViewById(R.id.recycler_view);
            screenWidth = DimensionManager.getScreenWidth(this);
            // Screens wider than 190dp get one column per whole 250dp plus one; for example, if
            // 250dp is 750 px and the screen is 1080 px, 1080 / 750 is 1, giving 2 columns.
            gridNumber = screenWidth > appController.returnPixelFromDPI(190) ? (int) (screenWidth / (appController.returnPixelFromDPI(250))) + 1 : 1;
            vaccineOrOtherProductsRecyclerView.setLayoutManager(gridNumber == 1? new LinearLayoutManager(this):new GridLayoutManager(this, gridNumber));
            vaccineOrOtherProductsRecyclerAdapter = new ProductRecyclerItem(this, null, screenWidth, gridNumber);
            vaccineOrOtherProductsRecyclerView.setAdapter(vaccineOrOtherProductsRecyclerAdapter);

            searchField.setOnEditorActionListener((v, actionId, event) -> {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    // Empty text is ignored, yet true is still returned below, so the search key
                    // counts as handled and does nothing.
                    if(searchField.getText().length() > 0){
                        performSearch(searchField.getText().toString());
                    }
                    return true;
                }
                return false;
            });

            // 删除搜索历史
            search_params_layout.findViewById(R.id.delete).setOnClickListener(v-> IosConfirmDialog.showDialog(this, true, null, "确认删除全部历史记录？", "确认", "取消", ()->{
               try{
                   // Runs only after the user confirms; the server deletes all history, and on
                   // success only the history section is hidden, its chips staying until
                   // refreshSearchParams rebuilds it.
                   appController.postJsonTokenUserAction("https://api.example/serve/product/o2o/product/deleteHistorySearch", new JSONObject(), result->{
                       if(result.succes){
                           search_params_layout.findViewById(R.id.search_history_layout).setVisibility(View.GONE);
                       }else{
                           Toast.makeText(this, result.data.optString("msg"), Toast.LENGTH_LONG).show();
                           System.out.println(result.data);
                       }
                   }, e->e.printStackTrace());
               }catch (Exception e){
                    e.printStackTrace();
               }
            }, null));


            product_types_tab_layout = findViewById(R.id.product_types_tab_layout);
            allProductsTab = product_types_tab_layout.findViewById(R.id.all_products_tab);
            allProductsTabLine = allProductsTab.findViewById(R.id.all_products_line);
            // Every tab handler follows the same order: reset the previous underline, record the
            // new tab and underline, highlight it, then re-render from the stored search results.
            allProductsTab.setOnClickListener( v -> {
                try{
                    // 上一个tab处理
                    selectedProductTypeTabLine.setBackgroundColor(AppController.colorAccent);

                    // 设置好当前tab
                    selectedProductTypeTab = allProductsTab;
                    selectedProductTypeTabLine = allProductsTabLine;
                    allProductsTabLine.setBackgroundColor(AppController.colorBlue);

                    setProductDataOnRecyclerView();
                }catch (Exception e){
                    e.printStackTrace();
                }
            } );

            vaccineProductsTab = product_types_tab_layout.findViewById(R.id.vaccine_products_tab);
            vaccineProductsTabLine = vaccineProductsTab.findViewById(R.id.vaccine_products_line);
            vaccineProductsTab.setOnClickListener( v -> {
                try{
                    // 上一个tab处理
                    selectedProductTypeTabLine.setBackgroundColor(AppController.colorAccent);

                    // 设置好当前tab
                    selectedProductTypeTab = vaccineProductsTab;
                    selectedProductTypeTabLine = vaccineProductsTabLine;
                    vaccineProductsTabLine.setBackgroundColor(AppController.colorBlue);

                    setProductDataOnRecyclerView();
                }catch (Exception e){
                    e.printStackTrace();
                }
            } );

            otherProductsTab = product_types_tab_layout.findViewById(R.id.other_products_tab);
            otherProductsTabLine = otherProductsTab.findViewById(R.id.other_products_line);
            otherProductsTab.setOnClickListener( v -> {
                try{
                    // 上一个tab处理
                    selectedProductTypeTabLine.setBackgroundColor(AppController.colorAccent);

                    // 设置好当前tab
                    selectedProductTypeTab = otherProductsTab;
                    selectedProductTypeTabLine = otherProductsTabLine;
                    otherProductsTabLine.setBackgroundColor(AppController.colorBlue);

                    setProductDataOnRecyclerView();
                }catch (Exception e){
                    e.printStackTrace();
                }
            } );


            // all products
            all_products_layout = findViewById(R.id.all_products_layout);
            all_products_vaccine_products_layout = all_products_layout.findViewById(R.id.all_products_vaccine_products_layout);
            // See all fires the vaccine tab's own click handler, so switching goes through the
            // same highlight and render steps as a tab tap.
            all_products_vaccine_products_layout.findViewById(R.id.all_products_vaccine_products_see_all).setOnClickListener( v -> {
                vaccineProductsTab.callOnClick();
            });
            vaccineProductsRecyclerView = all_products_vaccine_products_layout.findViewById(R.id.all_products_vaccine_products_recycler_view);
            vaccineProductsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            // Horizontal row with 160dp items; TYPE_NEW is the same product type the vaccine tab
            // sets on the shared adapter.
            vaccineProductsRecyclerAdapter = new ProductRecyclerItem(this, null, 0, DimensionManager.getScreenWidth(this), appController.returnPixelFromDPI(160),
                    appController.returnPixelFromDPI(160), true);
            vaccineProductsRecyclerAdapter.setProductType(ProductRecyclerItem.ProductType.TYPE_NEW);
            vaccineProductsRecyclerView.setAdapter(vaccineProductsRecyclerAdapter);

            all_products_other_products_layout = all_products_layout.findViewById(R.id.all_products_other_products_layout);
            all_products_other_products_layout.findViewById(R.id.all_products_other_products_see_all).setOnClickListener( v -> {
                // Same as the vaccine See all, switching to the other-products tab.
                otherProductsTab.callOnClick();
            });
            otherProductsRecyclerView = all_products_other_products_layout.findViewById(R.id.all_products_other_products_recycler_view);
            otherProductsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            otherProductsRecyclerAdapter = new ProductRecyclerItem(this, null, 0, DimensionManager.getScreenWidth(this), appController.returnPixelFromDPI(160),
                    appController.returnPixelFromDPI(160), true);
            otherProductsRecyclerAdapter.setProductType(ProductRecyclerItem.ProductType.TYPE_OLD);
            otherProductsRecyclerView.setAdapter(otherProductsRecyclerAdapter);

            // Initial selection; it must exist before any tab handler runs, because each handler
            // recolors selectedProductTypeTabLine first.
            selectedProductTypeTab = allProductsTab;
            selectedProductTypeTabLine = allProductsTabLine;
            allProductsTabLine.setBackgroundColor(AppController.colorBlue);



            // Loads the history and hot-search chips as soon as the screen opens.
            refreshSearchParams();


            // Shows the keyboard on the search field 500 ms after setup, posted through a Handler.
            new Handler().postDelayed(() -> appController.showKeyBoardForEditText(searchField), 500);
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }

    }

    private void performSearch(String keyword){
        try{
            // Requests a single page of up to 100 matches for the keyword; further pages are never
            // fetched.
            appController.getTokenUserAction("https://api.example/serve/product/o2o/product/esSearch", new JSONObject().put("search", keyword).put("pageNum", 1).put("pageSize", 100), result->{
                System.out.println(result.data);
                if(result.succes){
                    // Both arrays replace the previous results, so every later tab switch renders
                    // from this response.
                    otherProductList = result.data.getJSONObject("data").getJSONArray("otherProductList");
                    vaccineProductList = result.data.getJSONObject("data").getJSONArray("vaccineProductList");

                    // With no matches in either list, the tabs, results and chip area are hidden,
                    // the chips are fetched again, and a toast asks for another keyword.
                    if(vaccineProductList.length() == 0 && otherProductList.length() == 0){
                        vaccineOrOtherProductsRecyclerView.setVisibility(View.INVISIBLE);
                        all_products_layout.setVisibility(View.INVISIBLE);
                        product_types_tab_layout.setVisibility(View.INVISIBLE);
                        search_params_layout.setVisibility(View.INVISIBLE);
                        refreshSearchParams();

                        Toast.makeText(this, "没有找到相关商品，换其他关键词试试", Toast.LENGTH_LONG).show();
                    }else{
                        // With matches, the results list and tabs appear and the chip area is
                        // hidden.
                        vaccineOrOtherProductsRecyclerView.setVisibility(View.VISIBLE);
                        product_types_tab_layout.setVisibility(View.VISIBLE);
                        search_params_layout.setVisibility(View.INVISIBLE);
                    }

                    // Renders for whichever tab was selected before this search, so a user on the
                    // vaccine tab stays on it.
                    setProductDataOnRecyclerView();

                }else{
                    System.out.println(result.data);
                    Toast.makeText(this, result.data.optString("msg"), Toast.LENGTH_SHORT).show();
                }
            }, error->{
                error.printStackTrace();
                appController.onUniversalError(error, null);
            });

            // The keyboard is hidden and the event logged as soon as the request is sent, without
            // waiting for the response.
            appController.hideKeyBoardForEditText(searchField);

            appController.onNewEvent("event1", keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the stored results for the selected tab; both containers are hidden first so at most
     * one is made visible again. Results are cleared and copied into each adapter's own list in
     * place before notifyDataSetChanged, so the adapters keep their list objects.
     */
    private void setProductDataOnRecyclerView() throws Exception {
        all_products_layout.setVisibility(View.GONE);
        vaccineOrOtherProductsRecyclerView.setVisibility(View.GONE);

        if(selectedProductTypeTab == allProductsTab){
            all_products_layout.setVisibility(View.VISIBLE);

            List<JSONObject> vaccineProducts = vaccineProductsRecyclerAdapter.getProductsList();
            List<JSONObject> otherProducts = otherProductsRecyclerAdapter.getProductsList();
            vaccineProducts.clear();
            otherProducts.clear();
            AppController.copyJsonArrayToArrayList(vaccineProductList, vaccineProducts);
            AppController.copyJsonArrayToArrayList(otherProductList, otherProducts);

            // An empty section is hidden, and a filled row is scrolled back to its first item so a
            // new result set does not open mid-row.
            all_products_vaccine_products_layout.setVisibility(vaccineProducts.isEmpty()? View.GONE: View.VISIBLE);
            vaccineProductsRecyclerAdapter.notifyDataSetChanged();
            if(vaccineProducts.size() > 0) vaccineProductsRecyclerView.scrollToPosition(0);

            all_products_other_products_layout.setVisibility(otherProducts.isEmpty()? View.GONE : View.VISIBLE);
            otherProductsRecyclerAdapter.notifyDataSetChanged();
            if(otherProducts.size() > 0) otherProductsRecyclerView.scrollToPosition(0);

            // The no-results view shows only when both lists are empty.
            if(vaccineProducts.isEmpty() && otherProducts.isEmpty()){
                no_results_ui.setVisibility(View.VISIBLE);
            }else{
                no_results_ui.setVisibility(View.GONE);
            }

        }else{
            List<JSONObject> products = vaccineOrOtherProductsRecyclerAdapter.getProductsList();
            products.clear();

            if(selectedProductTypeTab == vaccineProductsTab){
                vaccineOrOtherProductsRecyclerView.setVisibility(View.VISIBLE);
                AppController.copyJsonArrayToArrayList(vaccineProductList, products);
                // 这是疫苗商品  adapter会不一样，需要set一下
                vaccineOrOtherProductsRecyclerAdapter.setProductType(ProductRecyclerItem.ProductType.TYPE_NEW);

            }else if(selectedProductTypeTab == otherProductsTab){
                vaccineOrOtherProductsRecyclerView.setVisibility(View.VISIBLE);
                AppController.copyJsonArrayToArrayList(otherProductList, products);
                vaccineOrOtherProductsRecyclerAdapter.setProductType(ProductRecyclerItem.ProductType.TYPE_OLD);
            }


            vaccineOrOtherProductsRecyclerAdapter.notifyDataSetChanged();
            // An empty list for this tab shows the no-results view; a filled one hides it and
            // scrolls back to the top.
            if(products.isEmpty()){
                no_results_ui.setVisibility(View.VISIBLE);
            }else{
                no_results_ui.setVisibility(View.GONE);
                vaccineOrOtherProductsRecyclerView.scrollToPosition(0);
            }
        }
    }


    /**
     * Fetches the user's search history and hot keywords and rebuilds both chip sections; a failed
     * response only shows the server's message.
     */
    private void refreshSearchParams(){
        try{
            appController.getTokenUserAction("https://api.example/serve/product/o2o/product/getKeyword", new JSONObject(), result->{
                if(result.succes){
                    JSONObject searchData = result.data.getJSONObject("data");

                    JSONArray searchHistory = searchData.getJSONArray("searchHistory");
                    JSONArray hotSearch = searchData.getJSONArray("hotSearch");

                    attachSearchParams(searchHistory, search_params_layout.findViewById(R.id.search_history_layout), searchHistoryFlexLayout);
                    attachSearchParams(hotSearch, search_params_layout.findViewById(R.id.hot_search_layout), hotSearchFlexLayout);

                }else{
                    System.out.println(result.data);
                    Toast.makeText(this, result.data.optString("msg"), Toast.LENGTH_SHORT).show();
                }
            }, e->e.printStackTrace());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds one chip section. Old chips are removed first so repeated refreshes do not pile up,
     * and an empty array hides the whole parent section.
     */
    private void attachSearchParams(JSONArray paramsArray, View parent, FlexboxLayout flexboxLayout){
        flexboxLayout.removeAllViews();

        if(paramsArray.length() == 0){
            parent.setVisibility(View.GONE);
        }else{
            parent.setVisibility(View.VISIBLE);

            LayoutInflater inflater = LayoutInflater.from(this);
            // Padding is 13dp left and right and half of that above and below; if 13dp is 39 px,
            // the vertical padding is 19 px by integer division.
            int paddingBase = appController.returnPixelFromDPI(13);

            for(int i=0; i<paramsArray.length(); i++){
                String param = paramsArray.optString(i);
                // Inflated with the flex layout for its layout params but not attached, since
                // addView below attaches it.
                TextView textView = (TextView) inflater.inflate(R.layout.create_post_label, flexboxLayout, false);
                textView.setText(param);
                textView.setTextSize(13);
                textView.setPadding(paddingBase, paddingBase/2, paddingBase, paddingBase/2);
                // Tapping a chip puts its text in the field with the cursor at the end and
                // searches it, the same path as the keyboard search action.
                textView.setOnClickListener( v -> {
                    searchField.setText(param);
                    searchField.setSelection(param.length());
                    appController.hideKeyBoardForEditText(searchField);
                    performSearch(param);

                } );

                flexboxLayout.addView(textView);
            }
        }
    }
}
