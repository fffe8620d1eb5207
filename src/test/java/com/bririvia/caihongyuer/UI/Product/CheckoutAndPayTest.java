/*
 * Robolectric tests for checkout and payment: the cart order, products bought at once whose order
 * screen and required fields depend on the product type, coupons, refused orders, and WeChat Pay
 * and Alipay answering paid or unpaid. openProductOfType rewrites the type and extras of the
 * product detail file, queues it, logs in and walks to the product page. buyNow confirms the first
 * spec and follows to the order screen, and pickCoupon chooses a coupon by name and returns it. A
 * submitted order expands the pay sheet, and paying leads to the success page or the unpaid
 * orders.
 */
package com.bririvia.caihongyuer.UI.Product;

import static com.bririvia.caihongyuer.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alipay.sdk.app.PayTask;
import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.User.UserProductOrdersListActivity;
import com.bririvia.caihongyuer.Utility.PaySuccessActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.tencent.mm.opensdk.openapi.StandInWXAPI;

import bririvia.xinqing.caihongyuer.wxapi.WXPayEntryActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Checking out the cart, a product bought at once (types 1, 2, 5) and a service product (type 3);
 * paying with WeChat Pay or Alipay through their stand-ins, and a free order.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutAndPayTest {
    /**
     * One backend for the whole class; reset() after each test clears it.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void reset() {
        backend.server().reset();
        // Both payment classes go back to answering unpaid, so a test that wants a paid answer
        // sets it itself before submitting.
        StandInWXAPI.setPayAnswersPaid(false);
        PayTask.setAnswersPaid(false);
    }

    /** The product page of the shop's first product, answered as the given type and its extras. */
    static ProductDetailsActivity openProductOfType(int type, JSONObject extend) throws Exception {
        // Read from a path relative to the working directory, so stubs/data must sit under the
        // directory the tests run from.
        JSONObject detail = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/data/serve/product/o2o/product/detail.json")), StandardCharsets.UTF_8));
        // Only type is overwritten, plus extend when given. The type decides which order screen
        // buyNow ends on: ConfirmOrderActivity for types 1, 2 and 5, and
        // ProductOrderDetailsActivity for type 3.
        JSONObject product = detail.getJSONObject("data").getJSONObject("product").put("type", type);
        if (extend != null) {
            product.put("extend", extend);
        }
        // Queued before login and navigation, since opening the product sends the detail request.
        backend.server().answer("/serve/product/o2o/product/detail", detail.toString());
        AppStart.logIn("20001", "shop-token");
        HomeActivity home = AppStart.startFromSplash();
        ShopWalk.tapText(ShopWalk.shopTab(home), "婴儿益生菌粉");
        return ShopWalk.follow(home, ProductDetailsActivity.class);
    }

    /** Buy now, keep the first spec, confirm: the order screen of the product's type. */
    static <T extends Activity> T buyNow(ProductDetailsActivity product, Class<T> orderScreen) {
        // Buy now opens the spec bottom sheet. Settling lets the sheet appear before its confirm
        // is clicked, with the first spec still selected.
        product.findViewById(R.id.buy_now).performClick();
        AppStart.settle();
        product.findViewById(R.id.product_specifications_bottom_sheet).findViewById(R.id.confirm).performClick();
        return ShopWalk.follow(product, orderScreen);
    }

    static boolean paySheetShown(Activity activity) {
        // True only in STATE_EXPANDED; a collapsed, hidden or settling sheet counts as not shown.
        return BottomSheetBehavior.from(activity.findViewById(R.id.pay_bottom_sheet)).getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /** Picks the first usable coupon on the coupon screen the coupon row opens. */
    static void pickCoupon(Activity order, String couponName) {
        // The coupon row opens the coupon list. The coupon is tapped by its displayed name, and
        // the list's result is handed back to the order screen, which then shows the discount.
        order.findViewById(R.id.select_coupon).performClick();
        SelectProductCouponActivity coupons = ShopWalk.follow(order, SelectProductCouponActivity.class);
        ShopWalk.tapText(coupons.findViewById(R.id.coupons_linear_layout), couponName);
        ShopWalk.returnResult(order, coupons);
    }

    @Test
    public void checkOutTheCartWithTheDefaultAddressAndACoupon() throws Exception {
        AppStart.logIn("20001", "shop-token");
        HomeActivity home = AppStart.startFromSplash();
        ShopWalk.shopTab(home).findViewById(R.id.shopping_cart).performClick();
        ShoppingCartListActivity cart = ShopWalk.follow(home, ShoppingCartListActivity.class);
        cart.findViewById(R.id.buy_now).performClick();
        ConfirmShoppingCartOrderActivity order = ShopWalk.follow(cart, ConfirmShoppingCartOrderActivity.class);

        // Only the checked item is ordered; the default address is chosen.
        assertEquals(1, ((LinearLayout) order.findViewById(R.id.confirm_order_list)).getChildCount());
        assertEquals("收货人：王丽", text(order, R.id.address_name));
        assertEquals("收货地址：广东省深圳市南山区科技园南路88号", text(order, R.id.address));
        // Before a coupon is chosen, the row shows how many coupons are usable.
        assertEquals("1张可用", text(order, R.id.product_coupon_text));
        assertEquals("¥138", text(order, R.id.product_final_price));

        pickCoupon(order, "新人满减券");
        // The coupon takes 10 off, so the final price goes from 138 to 138 - 10 = 128.
        assertEquals("-¥10", text(order, R.id.product_coupon_text));
        assertEquals("¥128", text(order, R.id.product_final_price));

        order.findViewById(R.id.pay_button).performClick();
        // Waits for submitCart to be sent, then settles so its answer is handled before the body
        // and the pay sheet are read.
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/order/ec/submitCart") != null);
        AppStart.settle();
        JSONObject sent = new JSONObject(backend.server().lastRequest("/serve/order/ec/submitCart").body);
        // Each cart line carries productId, productMirrorId and quantity. The coupon record id and
        // the default address's area, name and mobile are sent alongside.
        assertEquals("[{\"productId\":501,\"productMirrorId\":5011,\"quantity\":1}]", sent.getJSONArray("cartItems").toString());
        assertEquals(801, sent.getInt("couponRecordId"));
        assertEquals(440305, sent.getInt("areaId"));
        assertEquals("王丽", sent.getString("name"));
        assertEquals("13800138000", sent.getString("mobile"));
        // A successful submit expands the pay sheet.
        assertEquals(true, paySheetShown(order));
    }

    @Test
    public void buyAProductAtOnceToAnotherAddress() throws Exception {
        // Type 2 is delivered and needs the user's ID card.
        ConfirmOrderActivity order = buyNow(openProductOfType(2, null), ConfirmOrderActivity.class);
        // A type 2 product has a shipping fee and shows the ID card fields.
        assertEquals("¥10", text(order, R.id.product_shipment_fees));
        assertEquals("¥138", text(order, R.id.product_final_price));
        assertEquals(View.VISIBLE, order.findViewById(R.id.confirm_order_id_card_layout).getVisibility());

        order.findViewById(R.id.confirm_order_address).performClick();
        // The address screen returns the tapped address as its result, which replaces the default.
        ShoppingAddressActivity addresses = ShopWalk.follow(order, ShoppingAddressActivity.class);
        ShopWalk.tapText(addresses.findViewById(R.id.recycler_view), "李强");
        ShopWalk.returnResult(order, addresses);
        assertEquals("收货人：李强", text(order, R.id.address_name));

        ((EditText) order.findViewById(R.id.confirm_order_id_no)).setText("440106199001011234");
        ((EditText) order.findViewById(R.id.confirm_order_id_name)).setText("李强");
        order.findViewById(R.id.pay_button).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/order/ec/submit") != null);
        AppStart.settle();
        JSONObject sent = new JSONObject(backend.server().lastRequest("/serve/order/ec/submit").body);
        assertEquals(501, sent.getInt("productId"));
        assertEquals(5011, sent.getInt("productMirrorId"));
        assertEquals(1, sent.getInt("num"));
        assertEquals(2, sent.getInt("orderType"));
        // areaId now comes from the newly chosen address.
        assertEquals(440106, sent.getInt("areaId"));
        assertEquals("李强", sent.getString("name"));
        assertEquals("440106199001011234", sent.getString("idCardNo"));
        assertEquals(true, paySheetShown(order));
    }

    @Test
    public void aProductNeedingIdMobileAndBabyChecksEachBeforeSubmitting() throws Exception {
        // Each extend flag makes one more field required: the mobile, the ID card and the baby.
        JSONObject extend = new JSONObject().put("submitMobile", true).put("submitIdCard", true).put("submitBaby", true);
        ConfirmOrderActivity order = buyNow(openProductOfType(5, extend), ConfirmOrderActivity.class);
        // Type 5 has no delivery; the baby comes from the user's baby list.
        assertEquals(View.GONE, order.findViewById(R.id.confirm_order_address_layout).getVisibility());
        // The baby name is filled in from the user's baby list.
        assertEquals("王小宝", ((EditText) order.findViewById(R.id.confirm_order_baby_name)).getText().toString());

        order.findViewById(R.id.pay_button).performClick();
        // Each tap runs the checks in a fixed order: ID number, then the name matching it, then
        // the mobile. The tap stops at the first failure and shows that check's toast.
        assertEquals("因业务需要，请完善使用者身份信息", ShadowToast.getTextOfLatestToast());
        ((EditText) order.findViewById(R.id.confirm_order_id_no)).setText("440305201001011234");
        order.findViewById(R.id.pay_button).performClick();
        assertEquals("请填写与身份证上保持一致的姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) order.findViewById(R.id.confirm_order_id_name)).setText("王丽");
        ((EditText) order.findViewById(R.id.confirm_order_mobile)).setText("1380013");
        // A seven-digit mobile is rejected.
        order.findViewById(R.id.pay_button).performClick();
        assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());
        // While any check fails, nothing is submitted.
        assertNull(backend.server().lastRequest("/serve/order/ec/submit"));

        ((EditText) order.findViewById(R.id.confirm_order_mobile)).setText("13800138000");
        order.findViewById(R.id.pay_button).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/order/ec/submit") != null);
        JSONObject sent = new JSONObject(backend.server().lastRequest("/serve/order/ec/submit").body);
        assertEquals(5, sent.getInt("orderType"));
        assertEquals("440305201001011234", sent.getString("idCardNo"));
        assertEquals("王小宝", sent.getString("babyName"));
        // The baby's gender and birthday are sent along with the name.
        assertEquals(1, sent.getInt("babyGender"));
        assertEquals("2023-03-15", sent.getString("babyBirthday"));
        // With no delivery, the request has no areaId key at all.
        assertFalse(sent.has("areaId"));
    }

    @Test
    public void bookAServiceProductForAVaccinee() throws Exception {
        ProductOrderDetailsActivity order = buyNow(openProductOfType(3, null), ProductOrderDetailsActivity.class);
        assertEquals("婴儿益生菌粉", text(order, R.id.product_name));
        // For type 3, the vaccinee's name is the first thing checked.
        order.findViewById(R.id.pay_button).performClick();
        assertEquals("请填写接种人姓名", ShadowToast.getTextOfLatestToast());

        ((EditText) order.findViewById(R.id.username)).setText("王小宝");
        ((EditText) order.findViewById(R.id.number_edit_text)).setText("13800138000");
        ((EditText) order.findViewById(R.id.vaccination_identity_card)).setText("440305202303151234");
        pickCoupon(order, "新人满减券");
        // After the coupon, the total shows 118.
        assertEquals("¥118", text(order, R.id.product_total_price));
        order.findViewById(R.id.pay_button).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/order/ec/submit") != null);
        AppStart.settle();
        JSONObject sent = new JSONObject(backend.server().lastRequest("/serve/order/ec/submit").body);
        // Type 3 sends the vaccinee as name, mobile and idCardNo, plus the coupon record.
        assertEquals(3, sent.getInt("orderType"));
        assertEquals("王小宝", sent.getString("name"));
        assertEquals("13800138000", sent.getString("mobile"));
        assertEquals("440305202303151234", sent.getString("idCardNo"));
        assertEquals(801, sent.getInt("couponRecordId"));
        assertEquals(true, paySheetShown(order));
    }

    @Test
    public void aVaccineeWithAPassportIsSentAsOtherNumber() throws Exception {
        ProductOrderDetailsActivity order = buyNow(openProductOfType(3, null), ProductOrderDetailsActivity.class);
        ((EditText) order.findViewById(R.id.username)).setText("Anna Lee");
        ((EditText) order.findViewById(R.id.number_edit_text)).setText("13800138000");
        // Ticking the foreign-ID box relabels the ID field 其他.
        order.findViewById(R.id.foreignIDCard_checkbox).performClick();
        assertEquals("其他", text(order, R.id.vaccination_identity_card_txt));
        ((EditText) order.findViewById(R.id.vaccination_identity_card)).setText("E12345678");
        order.findViewById(R.id.pay_button).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/order/ec/submit") != null);
        JSONObject sent = new JSONObject(backend.server().lastRequest("/serve/order/ec/submit").body);
        // With the box ticked, the number goes in otherNo and idCardNo is sent as an empty string.
        assertEquals("", sent.getString("idCardNo"));
        assertEquals("E12345678", sent.getString("otherNo"));
    }

    @Test
    public void aRefusedOrderIsReportedAndNotPaid() throws Exception {
        // The refusal is queued before anything else, so the first submit is refused.
        backend.server().answer("/serve/order/ec/submit", "{\"code\":1,\"msg\":\"商品库存不足\"}");
        ConfirmOrderActivity order = buyNow(openProductOfType(1, null), ConfirmOrderActivity.class);
        order.findViewById(R.id.pay_button).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/order/ec/submit") != null);
        AppStart.settle();
        assertEquals("商品库存不足", ShadowToast.getTextOfLatestToast());
        // A refused submit toasts its msg and leaves the pay sheet closed.
        assertEquals(false, paySheetShown(order));
    }

    /** Buys the shop's first product at once and submits the order: the pay sheet is open. */
    private static ConfirmOrderActivity submitAnOrder() throws Exception {
        // Type 1 with no extras is the simplest order that reaches the pay sheet.
        ConfirmOrderActivity order = buyNow(openProductOfType(1, null), ConfirmOrderActivity.class);
        order.findViewById(R.id.pay_button).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/order/ec/submit") != null);
        AppStart.settle();
        return order;
    }

    /** Taps WeChat Pay; the WeChat stand-in answers on a new pay screen. */
    private static WXPayEntryActivity payWithWeChat(ConfirmOrderActivity order) throws Exception {
        order.findViewById(R.id.pay_wechat).performClick();
        // The first WeChat pay screen sends the pay request. The answer then arrives on a second
        // WXPayEntryActivity, and that second screen is the one returned.
        WXPayEntryActivity payScreen = ShopWalk.follow(order, WXPayEntryActivity.class);
        AppStart.idleUntil(() -> backend.server().lastRequest("/common/pay/appWeChatPay") != null);
        JSONObject sent = new JSONObject(backend.server().lastRequest("/common/pay/appWeChatPay").body);
        // payChannelId is 2 for WeChat Pay and 3 for Alipay below. Both requests name the same
        // order number.
        assertEquals(2, sent.getInt("payChannelId"));
        assertEquals("EC20240601000123", sent.getString("orderNo"));
        return ShopWalk.follow(payScreen, WXPayEntryActivity.class);
    }

    private static void payWithAlipay(ConfirmOrderActivity order) throws Exception {
        // Without the phone and storage permissions the tap only asks for them.
        order.findViewById(R.id.pay_alipay).performClick();
        AppStart.settle();
        // Nothing is sent before the permissions are granted.
        assertNull(backend.server().lastRequest("/common/pay/appAlipay"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both permissions granted, the second tap sends the pay request.
        order.findViewById(R.id.pay_alipay).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/common/pay/appAlipay") != null);
        JSONObject sent = new JSONObject(backend.server().lastRequest("/common/pay/appAlipay").body);
        assertEquals(3, sent.getInt("payChannelId"));
        assertEquals("EC20240601000123", sent.getString("orderNo"));
    }

    private static void assertUnpaidOrdersOpen(ConfirmOrderActivity order) {
        // The next started screen must be the orders list opened on the unpaid tab, with the pay
        // sheet closed.
        Intent orders = ShopWalk.nextScreen(order);
        assertEquals(UserProductOrdersListActivity.class.getName(), orders.getComponent().getClassName());
        // The unpaid tab (status 0).
        assertEquals(0, orders.getIntExtra("status", -1));
        assertFalse(paySheetShown(order));
    }

    @Test
    public void weChatPayAnsweringUnpaidShowsTheFailureAndTheUnpaidOrders() throws Exception {
        ConfirmOrderActivity order = submitAnOrder();
        assertEquals(true, paySheetShown(order));
        WXPayEntryActivity answer = payWithWeChat(order);
        // An unpaid WeChat answer toasts the failure, opens the unpaid orders and finishes the
        // answer screen.
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertUnpaidOrdersOpen(order);
        assertEquals(true, answer.isFinishing());
    }

    @Test
    public void weChatPayAnsweringPaidOpensThePaySuccessPage() throws Exception {
        StandInWXAPI.setPayAnswersPaid(true);
        ConfirmOrderActivity order = submitAnOrder();
        WXPayEntryActivity answer = payWithWeChat(order);
        PaySuccessActivity success = ShopWalk.follow(answer, PaySuccessActivity.class);
        // For this type 1 product, the vaccine registration pop-up stays hidden on the success
        // page.
        assertEquals(View.GONE, success.findViewById(R.id.pay_success_vaccine_registration_pop_up_view).getVisibility());
        // A paid order finishes the order screen.
        assertEquals(true, order.isFinishing());
    }

    @Test
    public void alipayAnsweringUnpaidShowsTheUnpaidOrders() throws Exception {
        ConfirmOrderActivity order = submitAnOrder();
        payWithAlipay(order);
        // An unpaid Alipay answer also leads to the unpaid orders; no toast is checked here.
        assertUnpaidOrdersOpen(order);
    }

    @Test
    public void alipayAnsweringPaidOpensThePaySuccessPage() throws Exception {
        PayTask.setAnswersPaid(true);
        ConfirmOrderActivity order = submitAnOrder();
        payWithAlipay(order);
        ShopWalk.follow(order, PaySuccessActivity.class);
        assertEquals(true, order.isFinishing());
    }

    @Test
    public void aFreeOrderSkipsThePaySheet() throws Exception {
        // The only usable coupon takes 200 off, more than the order's total, so the final price
        // shows ¥0.
        backend.server().answer("/serve/product/coupon/record/validateCoupons", "{\"code\":0,\"msg\":\"成功\",\"data\":{"
                + "\"availableCoupons\":[{\"id\":803,\"name\":\"免单券\",\"typeName\":\"免单券\",\"priceCondition\":\"无门槛\","
                + "\"discount\":200,\"beginDate\":\"2024.01.01\",\"endDate\":\"2030.12.31\",\"type\":1,\"status\":0}],"
                + "\"notAvailableCoupons\":[]}}");
        ConfirmOrderActivity order = buyNow(openProductOfType(1, null), ConfirmOrderActivity.class);
        pickCoupon(order, "免单券");
        assertEquals("¥0", text(order, R.id.product_final_price));
        order.findViewById(R.id.pay_button).performClick();
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/order/ec/submit") != null);
        ShopWalk.follow(order, PaySuccessActivity.class);
        // A zero-price submit goes straight to the success page without expanding the pay sheet.
        assertFalse(paySheetShown(order));
        assertEquals(true, order.isFinishing());
    }
}
