/*
 * Exercises the pages inside HomeActivity's pager by finding a page from any view on it and
 * tapping through its filters, banners, shortcuts and badges. Each test checks the screen a tap
 * starts and the query or body of the request it sent. The banner and hot-sales carousels run on
 * an RxJava TestScheduler installed as the computation scheduler, so they advance only when a test
 * moves that clock. textView, pageOf and tap search the live view tree and skip hidden views, so a
 * filter panel must be open before its options can be found.
 */
package com.bririvia.caihongyuer.UI.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Doctor.DoctorListActivity;
import com.bririvia.caihongyuer.UI.Menstruation.EnterMenstruationDetailsActivity;
import com.bririvia.caihongyuer.UI.Menstruation.MenstruationCalenderActivity;
import com.bririvia.caihongyuer.UI.Pregnancy.PregnancyAssistantActivity;
import com.bririvia.caihongyuer.UI.Product.ProductDetailsActivity;
import com.bririvia.caihongyuer.UI.Product.SearchProductsActivity;
import com.bririvia.caihongyuer.UI.Product.ShoppingCartListActivity;
import com.bririvia.caihongyuer.UI.Product.ShoppingCategoryPageActivity;
import com.bririvia.caihongyuer.UI.Product.VaccineProductDetailsActivity;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.UI.User.UserCouponActivity;
import com.bririvia.caihongyuer.UI.VaccineOrder.VaccineOrderListActivity;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.bririvia.caihongyuer.standin.StandInServer;

import bririvia.xinqing.caihongyuer.wxapi.WXEntryActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The home pager's pages: vaccine products and shortcuts (0), shop (1), discover (3), profile (4). */
@RunWith(RobolectricTestRunner.class)
public class HomePagesTest {
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    /**
     * Every product list reload, whether from a filter or a recommended-service tap, goes to this
     * path, so tests read its latest request to see which filters were applied.
     */
    private static final String PRODUCTS = "/serve/product/o2o/product/VaccineProductV2List";

    @After
    public void reset() {
        backend.server().reset();
        // Clears the computation-scheduler handler the carousel tests install, which would
        // otherwise keep later tests on a clock nothing advances.
        RxJavaPlugins.reset();
    }

    @Test
    public void vaccineProductsAreFilteredByCityCategoryPriceAndGenderAge() {
        HomeActivity home = AppStart.startFromSplash();
        // app_bar_layout is only an anchor; pageOf climbs from it to the pager page that holds the
        // product filters.
        View page = pageOf(home.findViewById(R.id.app_bar_layout));

        page.findViewById(R.id.home_page_filter_tabs_city).performClick();
        AppStart.idleUntil(() -> textView(page, "广东省") != null);
        TextView nationWide = textView(page.findViewById(R.id.home_page_filter_page_layout_city_provinces), "全国");
        // Nationwide starts selected in blue and turns gray once a province is chosen, checked on
        // the same TextView after the cities load.
        assertEquals(AppController.colorBlue.intValue(), nationWide.getCurrentTextColor());
        textView(page, "广东省").performClick();
        AppStart.idleUntil(() -> textView(page, "广州市") != null);
        assertEquals(AppController.colorGray.intValue(), nationWide.getCurrentTextColor());
        // Picking a province loads its cities by provinceId. The chosen city's own id, 440100, is
        // what the product request later sends as areaId.
        assertEquals("440000", backend.server().lastRequest("/common/system/chinese/area/cities").queryParameter("provinceId"));
        textView(page, "广州市").performClick();
        AppStart.settle();
        assertEquals("广州市", ((TextView) page.findViewById(R.id.home_page_filter_tabs_city_title)).getText().toString());

        page.findViewById(R.id.home_page_filter_tabs_vaccine_service).performClick();
        AppStart.idleUntil(() -> textView(page, "流感疫苗") != null);
        // textView returns null both for a missing label and for one that is not shown, so this
        // proves only that the label isn't visible in the open panel.
        assertNull(textView(page, "狂犬疫苗"));
        textView(page, "流感疫苗").performClick();
        AppStart.settle();

        page.findViewById(R.id.home_page_filter_tabs_minPayPriceToMax).performClick();
        page.findViewById(R.id.home_page_filter_page_layout_minPayPriceToMax_true).performClick();
        page.findViewById(R.id.home_page_filter_page_layout_minPayPriceToMax_confirm).performClick();
        AppStart.settle();
        assertEquals("价格从低到高", ((TextView) page.findViewById(R.id.home_page_filter_tabs_minPayPriceToMax_title)).getText().toString());

        page.findViewById(R.id.home_page_filter_tabs_genderAndAge).performClick();
        page.findViewById(R.id.home_page_filter_page_layout_genderAndAge_age_child).performClick();
        page.findViewById(R.id.home_page_filter_page_layout_genderAndAge_gender_female).performClick();
        page.findViewById(R.id.home_page_filter_page_layout_genderAndAge_confirm).performClick();
        AppStart.settle();

        // The last product request holds all the filters at once. Those are the city's areaId,
        // category 13 from the chosen category, true for low-to-high price, gender 2 for the
        // female option, and the child label in injectObjects[].
        StandInServer.Request products = backend.server().lastRequest(PRODUCTS);
        assertEquals("440100", products.queryParameter("areaId"));
        assertEquals("13", products.queryParameter("vaccineCategoryId"));
        assertEquals("true", products.queryParameter("minPayPriceToMax"));
        assertEquals("2", products.queryParameter("gender"));
        assertEquals("儿童", products.queryParameter("injectObjects[]"));
        assertNotNull(textView(page, "九价HPV疫苗（进口）"));
    }

    @Test
    public void aPausedHomeTabStopsItsBannerCarousel() {
        TestScheduler clock = new TestScheduler();
        // Set before the home screen starts, so the carousel's timer is scheduled on this clock
        // and moves only when advanceTimeBy is called.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        HomeActivity home = AppStart.startFromSplash();
        ViewPager banners = home.findViewById(R.id.home_view_pager);
        // Two seconds of test time move the carousel one page, from 0 to 1. After the pause,
        // another two seconds must leave it there.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        AppStart.settle();
        assertEquals(1, banners.getCurrentItem());

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        AppStart.settle();
        assertEquals(1, banners.getCurrentItem());
    }

    @Test
    public void aProductABannerAndACategoryOpenFromTheHomeTab() {
        HomeActivity home = AppStart.startFromSplash();
        View page = pageOf(home.findViewById(R.id.app_bar_layout));

        RecyclerView products = page.findViewById(R.id.product_recycler_view);
        products.getChildAt(0).performClick();
        Intent product = shadowOf(home).getNextStartedActivity();
        assertEquals(VaccineProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(301, product.getIntExtra("productMirrorId", 0));

        ViewPager banners = page.findViewById(R.id.home_view_pager);
        int shown = banners.getCurrentItem();
        // The pager's current page is the child whose left edge equals the scroll offset, so only
        // that child is clicked.
        for (int i = 0; i < banners.getChildCount(); i++) {
            if (banners.getChildAt(i).getLeft() == banners.getScrollX()) {
                banners.getChildAt(i).performClick();
            }
        }
        // Indexed by the page shown when the test looked: page 0 opens a vaccine product, 1 a
        // category, 2 the coupons. A current item past 2 would throw
        // ArrayIndexOutOfBoundsException.
        Class<?>[] bannerScreens = {VaccineProductDetailsActivity.class, ShoppingCategoryPageActivity.class, UserCouponActivity.class};
        assertNextScreen(home, bannerScreens[shown]);

        textView(page.findViewById(R.id.home_page_recommended_service_layout), "九价HPV").performClick();
        AppStart.settle();
        // A recommended service filters products by its own category, 11 here, and shows its short
        // description above the list.
        assertEquals("11", backend.server().lastRequest(PRODUCTS).queryParameter("vaccineCategoryId"));
        TextView description = page.findViewById(R.id.home_page_showDesc_layout_text);
        assertEquals("9-45岁女性可约，预防90%宫颈癌", description.getText().toString());
        // Tapping the description expands detail text such as who may be vaccinated and the dose
        // schedule.
        page.findViewById(R.id.home_page_showDesc_layout).performClick();
        AppStart.settle();
        assertEquals("9-45岁女性", ((TextView) page.findViewById(R.id.injectObject)).getText().toString());
        assertNotNull(textView(page, "共3针：0、2、6月"));
    }

    @Test
    public void aRefusedProductListShowsTheServersMessage() {
        HomeActivity home = AppStart.startFromSplash();
        View page = pageOf(home.findViewById(R.id.app_bar_layout));
        // Answered only after the start, so the first product load succeeds and just the later
        // reload is refused. On that refusal the description layout is hidden.
        backend.server().answer(PRODUCTS, "{\"code\":1,\"msg\":\"该地区暂未开通此疫苗\"}");

        textView(page.findViewById(R.id.home_page_recommended_service_layout), "四价HPV").performClick();
        AppStart.settle();
        assertEquals("该地区暂未开通此疫苗", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, page.findViewById(R.id.home_page_showDesc_layout).getVisibility());
    }

    @Test
    public void theShortcutsOpenTheirScreens() {
        AppStart.grantStartRequests();
        AppStart.logIn("u1", "t1");
        HomeActivity home = AppStart.startFromSplash();
        View shortcuts = home.findViewById(R.id.home_page_tab_icons);

        shortcuts.findViewById(R.id.open_vaccine_information).performClick();
        assertNextScreen(home, VaccineInformationActivity.class);
        shortcuts.findViewById(R.id.app_wiki).performClick();
        assertNextScreen(home, AppWikiActivity.class);
        shortcuts.findViewById(R.id.app_pregnancy_assistant).performClick();
        assertNextScreen(home, PregnancyAssistantActivity.class);
        shortcuts.findViewById(R.id.app_doctor_list).performClick();
        assertNextScreen(home, DoctorListActivity.class);
        shortcuts.findViewById(R.id.open_channel_content_page).performClick();
        // The channel shortcut also passes firstOpenedTag, the tag ChannelContentActivity opens
        // on.
        Intent channel = shadowOf(home).getNextStartedActivity();
        assertEquals(ChannelContentActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("孕产育儿", channel.getStringExtra("firstOpenedTag"));
        shortcuts.findViewById(R.id.app_hpv_application).performClick();
        assertNextScreen(home, ShoppingCategoryPageActivity.class);
        shortcuts.findViewById(R.id.open_menstruation_cycle_page).performClick();
        // The cycle shortcut starts its screen only after a request about the cycle setting
        // returns, so the test settles before checking.
        AppStart.settle();
        assertNextScreen(home, MenstruationCalenderActivity.class);
        // The search bar lives on the page, outside the shortcut block, so it is looked up from
        // the page.
        pageOf(shortcuts).findViewById(R.id.search_products_bar).performClick();
        assertNextScreen(home, SearchProductsActivity.class);
    }

    @Test
    public void shortcutsNeedALoginAndAnUnsetCycleOpensItsSetup() {
        HomeActivity guest = AppStart.startFromSplash();
        // As a guest, the wiki shortcut opens the login screen, while vaccine information opens
        // without a login.
        guest.findViewById(R.id.app_wiki).performClick();
        assertNextScreen(guest, WXEntryActivity.class);
        guest.findViewById(R.id.open_vaccine_information).performClick();
        assertNextScreen(guest, VaccineInformationActivity.class);

        AppStart.logIn("u1", "t1");
        HomeActivity home = AppStart.startFromSplash();
        // isSet false on the cycle setting sends a logged-in customer to the setup screen instead
        // of the calendar.
        backend.server().answer("/common/user/userPeriodSetting/getByJzUserId", "{\"code\":0,\"data\":{\"isSet\":false}}");
        home.findViewById(R.id.open_menstruation_cycle_page).performClick();
        AppStart.settle();
        assertNextScreen(home, EnterMenstruationDetailsActivity.class);
    }

    @Test
    public void theShopTabShowsAdsCategoriesHotSalesAndTheCart() throws Exception {
        AppStart.grantStartRequests();
        AppStart.logIn("u1", "t1");
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.home_shopping_tab).performClick();
        AppStart.settle();
        View page = pageOf(home.findViewById(R.id.shopping_cart));

        assertEquals("2", ((TextView) page.findViewById(R.id.shopping_cart_items_amount)).getText().toString());
        ViewPager ads = page.findViewById(R.id.shopping_advertisement_view_pager);
        // Clicks the ad page that is on screen. Which page that is depends on timing, so the
        // checks below branch on the current item's parity. Even pages open the web page without
        // its header; odd ones open a product.
        for (int i = 0; i < ads.getChildCount(); i++) {
            if (ads.getChildAt(i).getLeft() == ads.getScrollX()) {
                ads.getChildAt(i).performClick();
            }
        }
        Intent ad = shadowOf(home).getNextStartedActivity();
        if (ads.getCurrentItem() % 2 == 0) {
            assertEquals(WebViewActivity.class.getName(), ad.getComponent().getClassName());
            assertEquals("https://activity.app.example/mother-day?isHeaderVisible=false", ad.getStringExtra("url"));
            assertFalse(ad.getBooleanExtra("show_top_part", true));
        } else {
            assertEquals(ProductDetailsActivity.class.getName(), ad.getComponent().getClassName());
            assertEquals(501, ad.getIntExtra("productId", 0));
        }
        assertNotNull(textView(page, "婴儿益生菌粉"));
        // The category label itself has no click listener, so tap climbs to the tile that has one.
        // The category's JSON travels in the data extra.
        tap(textView(page, "营养保健"));
        Intent category = shadowOf(home).getNextStartedActivity();
        assertEquals(ShoppingCategoryPageActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("营养保健", new JSONObject(category.getStringExtra("data")).optString("name"));
        page.findViewById(R.id.home_image_1).performClick();
        assertNextScreen(home, ShoppingCategoryPageActivity.class);
        page.findViewById(R.id.home_image_2).performClick();
        assertNextScreen(home, UserCouponActivity.class);
        tap(textView(page, "儿童维生素D滴剂"));
        assertNextScreen(home, ProductDetailsActivity.class);
        page.findViewById(R.id.shopping_cart).performClick();
        assertNextScreen(home, ShoppingCartListActivity.class);
        page.findViewById(R.id.search_products_bar).performClick();
        assertNextScreen(home, SearchProductsActivity.class);
    }

    @Test
    public void leavingTheShopTabStopsItsHotSalesCarousel() {
        TestScheduler clock = new TestScheduler();
        // The same kind of clock as above. The pause and resume before timing show the carousel
        // still ticks once the screen is resumed on the shop tab.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.home_shopping_tab).performClick();
        AppStart.settle();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnResume(home);
        ViewPager hotSales = home.findViewById(R.id.bannerProductsViewPager);
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        AppStart.settle();
        assertEquals(1, hotSales.getCurrentItem());

        // Switching to another tab stops the hot-sales carousel, so its page stays at 1 through
        // the next two seconds.
        home.findViewById(R.id.home_channel_tab).performClick();
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        AppStart.settle();
        assertEquals(1, hotSales.getCurrentItem());
    }

    @Test
    public void aGuestsCartOpensTheLoginScreen() {
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.home_shopping_tab).performClick();
        AppStart.settle();
        View page = pageOf(home.findViewById(R.id.shopping_cart));
        // A guest has no cart count, so the badge is INVISIBLE, and the cart opens the login
        // screen.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.shopping_cart_items_amount).getVisibility());
        page.findViewById(R.id.shopping_cart).performClick();
        assertNextScreen(home, WXEntryActivity.class);
    }

    @Test
    public void discoverAndProfileShowTheCustomersContentAndOrderBadges() throws Exception {
        AppStart.grantStartRequests();
        AppStart.logIn("u1", "t1");
        // check_new_ugc answering true is what lights the new-content badge on the content tab.
        backend.server().answer("/apijson/check_new_ugc", "{\"code\":0,\"msg\":\"成功\",\"data\":true}");
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.home_messages_tab).performClick();
        AppStart.settle();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The badge is checked only after this pause and resume while another tab is open. Opening
        // the content tab hides it again.
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnResume(home);
        AppStart.settle();
        View newContentBadge = home.findViewById(R.id.home_content_tab_new_nott_card);
        assertEquals(View.VISIBLE, newContentBadge.getVisibility());

        home.findViewById(R.id.home_content_tab).performClick();
        AppStart.settle();
        assertEquals(View.INVISIBLE, newContentBadge.getVisibility());
        View discover = pageOf(home.findViewById(R.id.ugc_content_labels_layout));
        assertNotNull(textView(discover, "推荐"));
        assertNotNull(textView(discover, "孕期"));
        assertNotNull(textView(discover, "用户评价"));
        assertNotNull(textView(discover, "备孕交流"));
        // The discover page's first list load uses tab id -3, sent as a string in the JSON body.
        assertEquals("-3", new JSONObject(backend.server().lastRequest("/apijson/ugc_list_by_tab_v2").body).getString("tabid"));

        home.findViewById(R.id.home_profile_tab).performClick();
        AppStart.settle();
        View profile = pageOf(home.findViewById(R.id.old_order_layout_card));
        assertEquals("小雨妈妈", ((TextView) profile.findViewById(R.id.profile_username)).getText().toString());
        // The pay, book and inject order counts each show as a visible badge with their number.
        assertBadge(profile, R.id.waitPayCount, "1");
        assertBadge(profile, R.id.waitBookCount, "1");
        assertBadge(profile, R.id.waitInjectCount, "2");
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.waitCommentCount).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.new_coupon_red_card).getVisibility());

        // The check-in link opens a web page whose URL carries the order number; the order-status
        // link opens the list filtered to status 2.
        textView(profile, "立即登记").performClick();
        Intent checkIn = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), checkIn.getComponent().getClassName());
        assertEquals("https://app-test.kidsclinic.example/vaccine-services-web/check-in-step-01?source=app&orderNo=VO202405120001",
                checkIn.getStringExtra("url"));
        profile.findViewById(R.id.vaccine_order_status_two).performClick();
        Intent orders = shadowOf(home).getNextStartedActivity();
        assertEquals(VaccineOrderListActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals(2, orders.getIntExtra("status", 0));
    }

    @Test
    public void aFailedDiscoverLoadStopsTheSpinnerAndSaysSo() {
        // Runs the start twice in one test, with a reset between, so the first override is gone
        // before the second run fails only the later request.
        discoverLoadFailsAt("/apijson/ugc_get_top_plates_v2");
        backend.server().reset();
        // the labels load, then the topic cards fail
        discoverLoadFailsAt("/apijson/ugc_plates_list_v2");
    }

    private static void discoverLoadFailsAt(String path) {
        AppStart.grantStartRequests();
        AppStart.logIn("u1", "t1");
        // A 502 status with an HTML body, not the JSON the app reads. Both failure points must end
        // in the same toast and a stopped refresh spinner.
        backend.server().answer(path, 502, "<html>Bad Gateway</html>");
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.home_content_tab).performClick();
        AppStart.settle();
        View discover = pageOf(home.findViewById(R.id.ugc_content_labels_layout));
        assertFalse(((SwipeRefreshLayout) discover.findViewById(R.id.swipeLayout)).isRefreshing());
        assertEquals("无法连接服务器", ShadowToast.getTextOfLatestToast());
    }

    /** The view whose parent is the home pager: the page that holds the given view. */
    private static View pageOf(View view) {
        // Stops at the first ViewPager ancestor, so a view inside a nested pager such as a banner
        // carousel would yield that carousel's page. With no ViewPager above, the cast of the
        // window root's parent throws.
        while (!(view.getParent() instanceof ViewPager)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A tap on the view: it reaches the nearest view, the view itself or an ancestor, that listens for clicks. */
    private static void tap(View view) {
        // If nothing up the tree listens for clicks, the loop reaches the window root and the cast
        // of its parent throws.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static void assertBadge(View page, int badgeId, String count) {
        TextView badge = page.findViewById(badgeId);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(count, badge.getText().toString());
    }

    /** The first shown TextView under root with exactly this text, or null. */
    private static TextView textView(View root, String text) {
        // Hidden subtrees are skipped whole, so closed filter panels and other pages are never
        // searched. The search runs depth-first in child order.
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void assertNextScreen(Activity from, Class<?> expected) {
        // getNextStartedActivity consumes each intent it returns, so every start a tap causes must
        // be checked in order, or the next assertion sees an earlier one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }
}
