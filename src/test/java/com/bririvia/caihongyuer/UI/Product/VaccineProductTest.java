/*
 * Follows the vaccine products from the shop search through their detail pages, clinic list,
 * reviews, restock subscription and booking with payment. A vaccine picked by its mirror id opens
 * VaccineProductDetailsActivity, which asks for both the mirror-id and the product-id detail,
 * while the multi-city entry opens VaccineProductDetailsActivity_ChatPage by product id alone.
 * Each test logs in and searches the hot keyword through searchVaccines, then opens the spec sheet
 * via buy_now, where a package is chosen before ordering. StandInWXAPI's paid flag decides whether
 * the payment screens end at the success page, and it is reset after each test together with the
 * backend.
 */
package com.bririvia.caihongyuer.UI.Product;

import static com.bririvia.caihongyuer.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.UI.UGCProductReview.VaccineProductUGCReviewListActivity;
import com.bririvia.caihongyuer.Utility.PaySuccessActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.tencent.mm.opensdk.openapi.StandInWXAPI;

import bririvia.xinqing.caihongyuer.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Vaccine products by mirror id and by product id, clinics, reviews, restock notice, booking. */
@RunWith(RobolectricTestRunner.class)
public class VaccineProductTest {
    /**
     * Shared by all tests in the class; reset() below clears it after each one.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void reset() {
        backend.server().reset();
        // Clears the paid answer the booking test turns on, so it cannot leak into a later test.
        StandInWXAPI.setPayAnswersPaid(false);
    }

    /** Searches the shop by the hot keyword and taps the vaccine of that name. */
    private static SearchProductsActivity searchVaccines() {
        // Logs in first, since subscribing and ordering send the customer's token.
        AppStart.logIn("20001", "shop-token");
        HomeActivity home = AppStart.startFromSplash();
        ShopWalk.shopTab(home).findViewById(R.id.search_products_bar).performClick();
        SearchProductsActivity search = ShopWalk.follow(home, SearchProductsActivity.class);
        ShopWalk.tapText(search.findViewById(R.id.hot_search_layout), "HPV疫苗");
        return search;
    }

    /**
     * The plain "九价HPV疫苗" entry is the one opened by mirror id.
     */
    private static VaccineProductDetailsActivity openByMirrorId() {
        SearchProductsActivity search = searchVaccines();
        ShopWalk.tapText(search.findViewById(R.id.all_products_vaccine_products_recycler_view), "九价HPV疫苗");
        return ShopWalk.follow(search, VaccineProductDetailsActivity.class);
    }

    /**
     * Takes a plain Activity so it works for both detail screens; the sheet is read only after
     * settle lets buy_now's handling finish.
     */
    private static View openSpecSheet(android.app.Activity page) {
        page.findViewById(R.id.buy_now).performClick();
        AppStart.settle();
        return page.findViewById(R.id.product_specifications_bottom_sheet);
    }

    @Test
    public void aVaccineByMirrorIdShowsItsClinicsAndReviews() {
        VaccineProductDetailsActivity page = openByMirrorId();
        // Opening by mirror id makes two detail calls: mirror id 3011 to vaccinationDetail and the
        // parent product id 301 to vaccinationDetail2.
        assertEquals("3011", backend.server().lastRequest("/serve/product/o2o/product/vaccinationDetail").queryParameter("productMirrorId"));
        assertEquals("301", backend.server().lastRequest("/serve/product/o2o/product/vaccinationDetail2").queryParameter("productId"));
        View root = page.getWindow().getDecorView();
        assertEquals("九价HPV疫苗", text(root, R.id.product_name));
        // The price is shown per full course, three doses here.
        assertEquals("¥3980/3针", text(root, R.id.product_pay_price));
        assertEquals("共5个", text(root, R.id.orgsInDistricts_totalNum));
        assertEquals("小林妈妈", text(root, R.id.user_nickname));

        page.findViewById(R.id.vaccine_product_reviews_see_all).performClick();
        // The review list screen gets the vaccine info id, 88; the default of 0 makes a missing
        // extra fail the check.
        Intent reviews = ShopWalk.nextScreen(page);
        assertEquals(VaccineProductUGCReviewListActivity.class.getName(), reviews.getComponent().getClassName());
        assertEquals(88L, reviews.getLongExtra("vaccineInfoId", 0));

        page.findViewById(R.id.orgsInDistricts_see_all).performClick();
        VaccineProductDistrictInfosActivity districts = ShopWalk.follow(page, VaccineProductDistrictInfosActivity.class);
        View rows = districts.findViewById(R.id.orgsInDistricts_info_linear_layout);
        // The clinic rows show short and long district names with a count for each.
        TextView shortName = ShopWalk.findText(rows, "天河区");
        assertNotNull(ShopWalk.findText(rows, "共3个"));
        assertNotNull(ShopWalk.findText(rows, "黄埔经济开发区"));
        // each name is laid out at its own width, not at the last row's
        assertEquals(shortName.getMeasuredWidth(), shortName.getWidth());
    }

    @Test
    public void subscribeToTheRestockNoticeOfAPackageOutOfStock() throws Exception {
        VaccineProductDetailsActivity page = openByMirrorId();
        // The sheet opens with the package the page was opened for, the Guangzhou one with mirror
        // id 3011.
        View sheet = openSpecSheet(page);
        // The package the page was opened with is chosen first.
        assertEquals("已选择：广州3针全程套餐", text(sheet, R.id.selected_product_specification));
        // Picking another package asks whether this customer already subscribed to its restock
        // notice, sending mirror id 3012.
        ShopWalk.tapText(sheet, "深圳3针全程套餐");
        assertEquals("3012", backend.server().lastRequest("/serve/product/subscribe/message/hasSubscribe").queryParameter("productMirrorId"));
        // The confirm button becomes a subscribe button for a package out of stock.
        assertEquals("订阅到苗通知", text(sheet, R.id.confirm));

        // Confirm first shows a notice, and nothing is sent until the notice's own button is
        // tapped, as the null check shows.
        sheet.findViewById(R.id.confirm).performClick();
        View notice = page.findViewById(R.id.subscription_pop_up_view);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("到苗后将通过短信通知您，请留意", text(notice, R.id.subscribeNoticeTxtView));
        assertNull(backend.server().lastRequest("/serve/product/subscribe/message/subscribe"));
        notice.findViewById(R.id.confirm_btn).performClick();
        // Waits for the subscribe request before reading its body.
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/product/subscribe/message/subscribe") != null);
        AppStart.settle();
        JSONObject sent = new JSONObject(backend.server().lastRequest("/serve/product/subscribe/message/subscribe").body);
        assertEquals(3012, sent.getInt("productMirrorId"));
        // The body carries the chosen mirror id as a number, together with source 1.
        assertEquals(1, sent.getInt("source"));
        // After success the button reads as subscribed and a toast confirms it.
        assertEquals("已订阅到苗通知", text(sheet, R.id.confirm));
        assertEquals("订阅成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookAPackageAndPayOpensTheCheckInPage() throws Exception {
        // Makes the payment flow end as paid, so the success page is reached.
        StandInWXAPI.setPayAnswersPaid(true);
        VaccineProductDetailsActivity page = openByMirrorId();
        // Confirm on the sheet, with its default package chosen, goes straight to the order
        // screen.
        openSpecSheet(page).findViewById(R.id.confirm).performClick();
        ConfirmVaccineOrderActivityNew order = ShopWalk.follow(page, ConfirmVaccineOrderActivityNew.class);
        View warning = order.findViewById(R.id.pre_pay_warning_pop_up_view);
        // The order screen starts with a prepay warning, which its button then hides.
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals("预约金支付后，到苗时将通知您到医院接种", text(warning, R.id.prePayWarnTxtView));
        warning.findViewById(R.id.confirm_btn).performClick();
        assertEquals(View.GONE, warning.getVisibility());
        assertEquals("广州", text(order.getWindow().getDecorView(), R.id.product_city));

        order.findViewById(R.id.pay_button).performClick();
        // Paying before accepting the agreement only gives a toast.
        assertEquals("下单前请阅读并同意HPV疫苗预约协议", ShadowToast.getTextOfLatestToast());
        order.findViewById(R.id.accept_agreement_txt).performClick();
        // One tap on plus takes the quantity from 1 to 2.
        order.findViewById(R.id.increment_product_quantity).performClick();
        assertEquals("共2件", text(order.getWindow().getDecorView(), R.id.product_quantity_text_1));
        // The total is 2 × 3980 = 7960.
        assertEquals("¥7960", text(order.getWindow().getDecorView(), R.id.product_total_price));
        order.findViewById(R.id.pay_button).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/order/ec/submit") != null);
        AppStart.settle();
        // The submitted order names both the product id 301 and the mirror id 3011, the quantity 2
        // and order type 7.
        JSONObject sent = new JSONObject(backend.server().lastRequest("/serve/order/ec/submit").body);
        assertEquals(301, sent.getInt("productId"));
        assertEquals(3011, sent.getInt("productMirrorId"));
        assertEquals(2, sent.getInt("num"));
        assertEquals(7, sent.getInt("orderType"));
        // Once the order is submitted the payment method sheet is expanded.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(order.findViewById(R.id.pay_bottom_sheet)).getState());

        order.findViewById(R.id.pay_wechat).performClick();
        // The test expects two WXPayEntryActivity screens, one after the other, before the success
        // page.
        WXPayEntryActivity payScreen = ShopWalk.follow(order, WXPayEntryActivity.class);
        WXPayEntryActivity answer = ShopWalk.follow(payScreen, WXPayEntryActivity.class);
        PaySuccessActivity success = ShopWalk.follow(answer, PaySuccessActivity.class);
        // A paid vaccine order goes on to its check-in page.
        assertEquals(View.VISIBLE, success.findViewById(R.id.pay_success_vaccine_registration_pop_up_view).getVisibility());
        // The screen after the success page is a web view whose URL carries source=app and the
        // submitted order's number.
        Intent checkIn = ShopWalk.nextScreen(success);
        assertEquals(WebViewActivity.class.getName(), checkIn.getComponent().getClassName());
        assertEquals("https://testapp.vaccine.example/vaccine-services-web/check-in-step-01?source=app&orderNo=EC20240601000123",
                checkIn.getStringExtra("url"));
        // The success page finishes itself when it opens the check-in page.
        assertEquals(true, success.isFinishing());
    }

    @Test
    public void aVaccineByProductIdShowsItsPriceRangeAndBooksWithThePrepayWarning() {
        SearchProductsActivity search = searchVaccines();
        // The "多地可约" entry is the one opened by product id.
        ShopWalk.tapText(search.findViewById(R.id.all_products_vaccine_products_recycler_view), "九价HPV疫苗（多地可约）");
        // This entry opens the chat-page variant of the details screen.
        VaccineProductDetailsActivity_ChatPage page = ShopWalk.follow(search, VaccineProductDetailsActivity_ChatPage.class);
        assertEquals("301", backend.server().lastRequest("/serve/product/o2o/product/vaccinationDetail2").queryParameter("productId"));
        // With packages at several prices the page shows the lowest and highest.
        assertEquals("¥3980 - ¥4180", text(page.getWindow().getDecorView(), R.id.product_pay_price));

        View sheet = openSpecSheet(page);
        // Here a city is picked, and that choice selects its package.
        ShopWalk.tapText(sheet, "上海市");
        assertEquals("已选择：上海3针全程套餐", text(sheet, R.id.selected_product_specification));
        sheet.findViewById(R.id.confirm).performClick();
        ConfirmVaccineOrderActivityNew order = ShopWalk.follow(page, ConfirmVaccineOrderActivityNew.class);
        // The Shanghai package costs 4180, and the order total is that amount for one dose course.
        assertEquals("¥4180", text(order.getWindow().getDecorView(), R.id.product_total_price));
        View warning = order.findViewById(R.id.pre_pay_warning_pop_up_view);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals("预约金支付后，到苗时将通知您到医院接种", text(warning, R.id.prePayWarnTxtView));
    }
}
