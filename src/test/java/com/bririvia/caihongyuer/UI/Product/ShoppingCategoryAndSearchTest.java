/*
 * Drives the shop's category page and product search end to end under Robolectric, with a
 * StandInBackend answering the app's requests and recording them. Each test enters from the splash
 * screen, reaches the shop tab, then checks what is shown and the query parameters the app sent.
 * Answers set with answer() replace the normal reply for one path, which is how the empty-search
 * and failed-category cases are made. Recorded requests are read back with lastRequest, so each
 * check looks at the newest call to that path.
 */
package com.bririvia.caihongyuer.UI.Product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.bririvia.caihongyuer.standin.StandInServer;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A category with its sub-tabs, and the product search with hot and history keywords. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingCategoryAndSearchTest {
    /**
     * The backend is a class rule, so one instance serves every test in the class, and its state
     * has to be cleared between tests.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void resetBackend() {
        // Clears what one test set with answer() so it cannot change what the next test gets back.
        backend.server().reset();
    }

    /**
     * Starts the app, taps the named icon on the shop tab and returns the category screen it
     * opens.
     */
    private static ShoppingCategoryPageActivity openCategory(String iconName) {
        HomeActivity home = AppStart.startFromSplash();
        ShopWalk.tapText(ShopWalk.shopTab(home), iconName);
        return ShopWalk.follow(home, ShoppingCategoryPageActivity.class);
    }

    /**
     * Same start as openCategory, but enters through the search bar so the search screen opens
     * with its hot and history keywords.
     */
    private static SearchProductsActivity openSearch() {
        HomeActivity home = AppStart.startFromSplash();
        ShopWalk.shopTab(home).findViewById(R.id.search_products_bar).performClick();
        return ShopWalk.follow(home, SearchProductsActivity.class);
    }

    @Test
    public void browseCategoryAndItsSubTabs() {
        ShoppingCategoryPageActivity page = openCategory("母婴用品");
        LinearLayout tabs = page.findViewById(R.id.category_tab_linear_layout);
        // Three tabs are expected for this category, and the first is the "全部" tab that drops the
        // sub-category filter.
        assertEquals(3, tabs.getChildCount());
        assertEquals("全部", ((TextView) tabs.getChildAt(0)).getText().toString());
        // The icon's second id picks the tab the page opens on.
        StandInServer.Request first = backend.server().lastRequest("/serve/product/o2o/product/searchV2");
        // The first product query carries both levels of the icon's ids, 31 then 32, not just the
        // first level.
        assertEquals("31", first.queryParameter("firstCategoryId"));
        assertEquals("32", first.queryParameter("secCategoryId"));
        RecyclerView products = page.findViewById(R.id.recycler_view);
        // Two products come back for the opening tab.
        assertEquals(2, products.getAdapter().getItemCount());

        // Tapping a sub-tab sends a new query with that tab's second-level id, 33.
        ShopWalk.tapText(tabs, "喂养用品");
        assertEquals("33", backend.server().lastRequest("/serve/product/o2o/product/searchV2").queryParameter("secCategoryId"));
        ShopWalk.tapText(tabs, "全部");
        StandInServer.Request all = backend.server().lastRequest("/serve/product/o2o/product/searchV2");
        assertEquals("31", all.queryParameter("firstCategoryId"));
        // The "全部" tab keeps the first-level id 31 but leaves out secCategoryId, so all products
        // of that category are asked for.
        assertNull(all.queryParameter("secCategoryId"));
    }

    @Test
    public void searchByHotKeywordThenClearTheHistory() {
        SearchProductsActivity search = openSearch();
        View history = search.findViewById(R.id.search_history_layout);
        // The history block is visible on entry and already lists a past keyword.
        assertEquals(View.VISIBLE, history.getVisibility());
        assertNotNull(ShopWalk.findText(history, "连体衣"));

        ShopWalk.tapText(search.findViewById(R.id.hot_search_layout), "HPV疫苗");
        // A hot keyword is sent as the search term as it stands and is also copied into the text
        // field.
        assertEquals("HPV疫苗", backend.server().lastRequest("/serve/product/o2o/product/esSearch").queryParameter("search"));
        assertEquals("HPV疫苗", ((EditText) search.findViewById(R.id.search_edit_text)).getText().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.product_types_tab_layout).getVisibility());
        RecyclerView vaccines = search.findViewById(R.id.all_products_vaccine_products_recycler_view);
        RecyclerView others = search.findViewById(R.id.all_products_other_products_recycler_view);
        // The result splits into two lists, two vaccines and one other product, each with its own
        // adapter.
        assertEquals(2, vaccines.getAdapter().getItemCount());
        assertEquals(1, others.getAdapter().getItemCount());

        // The vaccine tab shows the vaccines alone.
        search.findViewById(R.id.vaccine_products_tab).performClick();
        RecyclerView list = search.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.all_products_layout).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());

        // Deleting the history needs the confirm dialog's OK before any request is sent.
        search.findViewById(R.id.delete).performClick();
        AppStart.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ios_confirm_dialog_ok).performClick();
        // Waits until the delete request has been recorded; asserting earlier would read null from
        // lastRequest.
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/product/o2o/product/deleteHistorySearch") != null);
        AppStart.settle();
        // The delete is a POST, and once it has succeeded the history block is hidden.
        assertEquals("POST", backend.server().lastRequest("/serve/product/o2o/product/deleteHistorySearch").method);
        assertEquals(View.GONE, history.getVisibility());
    }

    @Test
    public void typedSearchWithoutResultsShowsTheEmptyView() {
        // Both result lists come back empty, which is the case that should bring up the empty
        // view.
        backend.server().answer("/serve/product/o2o/product/esSearch",
                "{\"code\":0,\"msg\":\"成功\",\"data\":{\"vaccineProductList\":[],\"otherProductList\":[]}}");
        SearchProductsActivity search = openSearch();
        EditText field = search.findViewById(R.id.search_edit_text);
        // The keyword has a plus sign, and the check below expects it back unchanged in the
        // recorded query rather than read as a space.
        field.setText("奶粉+米粉");
        // Fires the keyboard's search action, the path a typed search takes.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.settle();
        assertEquals("奶粉+米粉", backend.server().lastRequest("/serve/product/o2o/product/esSearch").queryParameter("search"));
        // An empty result gives both a toast and the no-results view with its own text.
        assertEquals("没有找到相关商品，换其他关键词试试", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_results_found_ui).getVisibility());
        assertEquals("没有找到匹配的结果", ((TextView) search.findViewById(R.id.no_result_text)).getText().toString());
    }

    @Test
    public void failedCategoryListIsReported() {
        // A code of 500 with a message makes the category list fail, and the page is expected to
        // show that message as a toast.
        backend.server().answer("/serve/product/category/list", "{\"code\":500,\"msg\":\"分类加载失败\"}");
        ShoppingCategoryPageActivity page = openCategory("母婴用品");
        assertEquals("分类加载失败", ShadowToast.getTextOfLatestToast());
        // With the list failed, no tabs are built.
        assertEquals(0, ((LinearLayout) page.findViewById(R.id.category_tab_linear_layout)).getChildCount());
        // Without tabs the page asks for no products.
        for (StandInServer.Request request : backend.server().requests()) {
            assertNull(request.queryParameter("firstCategoryId"));
        }
    }
}
