/*
 * Checks the shop order screens reached from the profile tab: filtered lists, order details,
 * confirming receipt, delivery tracking, Alipay payment, write-off codes, service progress,
 * refunds and failures. openOrders taps a profile entry, reaches the list and waits for it to
 * load, and orderCard maps an order number to its recycler row. lastRequest fails with the path in
 * its message when nothing was sent there. Server answers and the PayTask paid flag are shared
 * across tests, and tearDown restores both. Some tests skip the profile tab and build activities
 * from intents with the extras those screens read.
 */
package com.bririvia.caihongyuer.UI.User;

import static com.bririvia.caihongyuer.AppStart.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Conversation.ChatActivity;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.Utility.PaySuccessActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;
import com.bririvia.caihongyuer.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shop orders of the profile tab, their details and what can be done with them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // every order card of the list on screen at once
public class UserOrdersTest {
    /**
     * The class rule keeps one backend for all tests, so answers set with answer() persist until
     * tearDown.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void tearDown() {
        backend.server().reset();
        // The paid flag is static; leaving it true would make later payments succeed without a
        // test asking for that.
        PayTask.setAnswersPaid(false);
    }

    /** The profile tab's order entry with this id, then the order list it opens, loaded. */
    private static UserProductOrdersListActivity openOrders(int entryId) {
        HomeActivity home = AppStart.startOnProfileTab("u100", "t100");
        home.findViewById(entryId).performClick();
        UserProductOrdersListActivity list = AppStart.reach(home, UserProductOrdersListActivity.class);
        // Every caller waits on order EC202405010003 whatever status filter its entry uses, so
        // this order must be in each loaded list.
        AppStart.idleUntil(() -> withText(list.findViewById(R.id.recycler_view), "订单号：EC202405010003") != null);
        return list;
    }

    /** The order card (recycler row) that shows this order number. */
    private static View orderCard(UserProductOrdersListActivity list, String orderNo) {
        // The order number is matched with its 订单号： prefix because the card shows it that way.
        View view = withText(list.findViewById(R.id.recycler_view), "订单号：" + orderNo);
        assertNotNull(orderNo + " is not listed", view);
        // Climbs to the direct child of the recycler view, the whole order card. The 1200dp height
        // set on the class keeps every card laid out so that it can be found.
        while (view.getParent() != list.findViewById(R.id.recycler_view)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Wraps the backend lookup so a missing request fails with the path in its message instead of
     * a NullPointerException later.
     */
    private static StandInServer.Request lastRequest(String path) {
        StandInServer.Request request = backend.server().lastRequest(path);
        assertNotNull("nothing was sent to " + path, request);
        return request;
    }

    @Test
    public void shippedOrderDetailsConfirmReceiptAndTrackDelivery() throws Exception {
        UserProductOrdersListActivity list = openOrders(R.id.open_pending_receipts);
        // Each profile entry sets the status query of the list request. Here pending receipt sends
        // 4; elsewhere pending payment sends 0 and all orders send none.
        assertEquals("4", lastRequest("/serve/order/ec/myOrdersV2").queryParameter("status"));
        View card = orderCard(list, "EC202405150002");
        assertEquals("待收货", ((TextView) card.findViewById(R.id.product_order_status)).getText().toString());

        ((ViewGroup) card.findViewById(R.id.order_product_list)).getChildAt(0).performClick();
        OrderDetailsActivity details = AppStart.reach(list, OrderDetailsActivity.class);
        assertEquals("7002", lastRequest("/serve/order/ec/detailV2").queryParameter("orderItemId"));
        assertEquals("宝宝防胀气奶瓶", ((TextView) details.findViewById(R.id.product_name)).getText().toString());
        // The last tracking record comes from the detail answer and is shown without opening the
        // tracking page.
        assertEquals("快件已到达杭州转运中心", ((TextView) details.findViewById(R.id.last_trasn_record_context)).getText().toString());
        assertNotNull(withText(details.findViewById(R.id.order_details_linear_layout), "订单备注：请尽快发货"));

        View confirmReceipt = details.findViewById(R.id.order_item_confirm_receipt);
        assertEquals(View.VISIBLE, confirmReceipt.getVisibility());
        confirmReceipt.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认宝贝已经收到啦！", shadowOf(dialog).getMessage().toString());
        // The receipt is confirmed only through the dialog's positive button; the first click just
        // asks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the button to hide, which happens once the confirmation answer comes back,
        // then checks that the body named item 7002.
        AppStart.idleUntil(() -> confirmReceipt.getVisibility() == View.GONE);
        assertEquals(7002, new JSONObject(lastRequest("/serve/order/ec/confirmReceipt").body).getInt("orderItemId"));
        assertEquals(View.GONE, confirmReceipt.getVisibility());

        // The tracking entry opens a web view whose url carries the same orderItemId.
        details.findViewById(R.id.order_item_open_progress).performClick();
        Intent web = AppStart.started(details, WebViewActivity.class);
        // The url is passed as the assertion message so a failure prints what was actually opened.
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").contains("express-detail-test.html?orderItemId=7002"));
    }

    @Test
    public void payAnUnpaidOrderWithAlipay() throws Exception {
        UserProductOrdersListActivity list = openOrders(R.id.open_pending_payment_orders);
        assertEquals("0", lastRequest("/serve/order/ec/myOrdersV2").queryParameter("status"));
        View card = orderCard(list, "EC202405200001");
        TextView pay = card.findViewById(R.id.order_item_pay_order);
        assertEquals(View.VISIBLE, pay.getVisibility());
        // The shipping fee is shown on the card as 运费 followed by the amount, ¥10 for this order.
        assertEquals("运费¥10", ((TextView) card.findViewById(R.id.product_shipment_fees)).getText().toString());

        pay.performClick();
        View sheet = list.findViewById(R.id.pay_bottom_sheet);
        // The bottom sheet moves to its expanded state through pending main-looper work, so settle
        // runs before the state is read.
        AppStart.settle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState());

        // Both permissions are granted before the Alipay tap, so the payment path runs with them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // PayTask is set to report a paid result, which is what leads the list to open
        // PaySuccessActivity.
        PayTask.setAnswersPaid(true);
        sheet.findViewById(R.id.pay_alipay).performClick();
        AppStart.reach(list, PaySuccessActivity.class);
        assertEquals("EC202405200001", new JSONObject(lastRequest("/common/pay/appAlipay").body).getString("orderNo"));
        // After payment the list is requested again, now with status 1.
        assertEquals("1", lastRequest("/serve/order/ec/myOrdersV2").queryParameter("status"));
    }

    @Test
    public void serviceOrderWriteOffCodesProgressAndRefunds() throws Exception {
        UserProductOrdersListActivity list = openOrders(R.id.open_all_orders);
        // The all-orders entry sends no status parameter at all.
        assertEquals(null, lastRequest("/serve/order/ec/myOrdersV2").queryParameter("status"));
        // The first product row of the service order carries the write-off, progress and refund
        // entries used below.
        View item = ((ViewGroup) orderCard(list, "EC202405010003").findViewById(R.id.order_product_list)).getChildAt(0);

        item.findViewById(R.id.order_item_write_off_code).performClick();
        UserOrderWriteOffCodeActivity codes = AppStart.reach(list, UserOrderWriteOffCodeActivity.class);
        View codeList = codes.findViewById(R.id.write_off_code_linear_layout);
        // The code is checked as shown, with its digits in two groups of four after the label.
        assertNotNull(withText(codeList, "核销码 : 8302 5617"));
        assertNotNull(withText(codeList, "核销医院：杭州市儿童医院"));
        assertNotNull(withText(codeList, "接种医院：未分配"));

        item.findViewById(R.id.order_item_service_progress).performClick();
        UserOrderServiceProgressActivity progress = AppStart.reach(list, UserOrderServiceProgressActivity.class);
        assertEquals("进行中", ((TextView) progress.findViewById(R.id.vaccine_service_status_text)).getText().toString());
        assertNotNull(withText(progress.findViewById(R.id.verification_items), "接种时间：2024-05-08 上午"));
        // The organisation ids are compared as exact JSON text: both entries are "12", so the
        // duplicate is sent as it is.
        assertEquals("[\"12\",\"12\"]", new JSONObject(lastRequest("/conversation/get_user_private_group_for_organisation_ids").body)
                .getJSONArray("organisation_ids").toString());
        TextView clinicChat = withText(progress.findViewById(R.id.verification_items), progress.getString(R.string.chat_message_company));
        // The chat entry is tapped only once it has become visible.
        AppStart.idleUntil(() -> clinicChat.getVisibility() == View.VISIBLE);
        clinicChat.performClick();
        Intent chat = AppStart.started(progress, ChatActivity.class);
        // The chat intent's data extra carries the group id that the group lookup answered for
        // organisation 12.
        assertEquals("g-org-12", new JSONObject(chat.getStringExtra("data")).getString("group_id"));

        item.findViewById(R.id.order_item_refund_info).performClick();
        UserOrderRefundListActivity refunds = AppStart.reach(list, UserOrderRefundListActivity.class);
        View refundList = refunds.findViewById(R.id.refund_list_linear_layout);
        assertNotNull(withText(refundList, "第2次体检"));
        // The refund list shows the amount with the ¥ prefix and no decimals, as in ¥199.
        assertNotNull(withText(refundList, "¥199"));
        assertNotNull(withText(refundList, "退款渠道：原路退回"));
    }

    @Test
    public void askForARefundThroughChat() throws Exception {
        // This detail answer adds vaccinatedDetail, which the details screen needs to show the
        // vaccinated person's name and the refund-request entry.
        backend.server().answer("/serve/order/ec/detailV2", "{\"code\":0,\"msg\":\"成功\",\"data\":{\"orderNo\":\"EC202405010003\","
                + "\"createDate\":\"2024-05-01 11:00:00\",\"orderItem\":{\"productName\":\"儿童体检套餐（上门）\","
                + "\"productImg\":\"https://img.shop.example/product/checkup.png\",\"quantity\":1,\"priceInfo\":\"¥398 x1\","
                + "\"skuNames\":\"基础版\",\"totalPrice\":398,\"payAmount\":398,\"couponAmount\":0},"
                + "\"vaccinatedDetail\":{\"name\":\"张小宝\",\"idCard\":\"330106201901010011\",\"birthday\":\"2019-01-01\",\"mobile\":\"13800000000\"}}}");
        UserProductOrdersListActivity list = openOrders(R.id.open_all_orders);
        ((ViewGroup) orderCard(list, "EC202405010003").findViewById(R.id.order_product_list)).getChildAt(0).performClick();
        OrderDetailsActivity details = AppStart.reach(list, OrderDetailsActivity.class);
        assertEquals("接种人姓名：张小宝", ((TextView) details.findViewById(R.id.name_of_vaccinated_person)).getText().toString());

        View askRefund = details.findViewById(R.id.order_item_request_refund_info);
        assertEquals(View.VISIBLE, askRefund.getVisibility());
        askRefund.performClick();
        Intent chat = AppStart.started(details, ChatActivity.class);
        // Asking for a refund opens a chat whose data extra holds the conversation id returned by
        // request_refund_info.
        assertEquals("c-crm-refund-1", new JSONObject(chat.getStringExtra("data")).getString("conversation_id"));
        // The request carries the logged-in user's id, u100, in its uid header.
        assertEquals("u100", lastRequest("/conversation/request_refund_info").headers.get("uid"));
    }

    @Test
    public void failedLoadsCloseTheScreens() {
        AppStart.logIn("u100", "t100");
        // A 502 answer with an HTML body makes the list finish and show the busy-service toast
        // rather than any server text.
        backend.server().answer("/serve/order/ec/myOrdersV2", 502, "<html>Bad Gateway</html>");
        UserProductOrdersListActivity list = Robolectric.buildActivity(UserProductOrdersListActivity.class).setup().get();
        AppStart.idleUntil(list::isFinishing);
        assertTrue(list.isFinishing());
        assertEquals("目前订单查询人数较多，请稍后再试", ShadowToast.getTextOfLatestToast());

        // A JSON answer with a non-zero code makes the details screen finish and show the server's
        // msg.
        backend.server().answer("/serve/order/ec/detailV2", "{\"code\":1,\"msg\":\"订单不存在\"}");
        // The details screen is built directly from orderType 1, orderItemId and order_status 4,
        // the values the pending-receipt path would pass.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class)
                .putExtra("orderType", 1).putExtra("orderItemId", 7999).putExtra("order_status", 4);
        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
        AppStart.idleUntil(details::isFinishing);
        assertTrue(details.isFinishing());
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedReceiptKeepsTheButton() {
        AppStart.logIn("u100", "t100");
        backend.server().answer("/serve/order/ec/confirmReceipt", "{\"code\":3,\"msg\":\"订单状态已变更\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class)
                .putExtra("orderType", 1).putExtra("orderItemId", 7002).putExtra("order_status", 4);
        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
        View confirmReceipt = details.findViewById(R.id.order_item_confirm_receipt);
        // bottom_part turns visible once the details have loaded; the confirm button is tapped
        // only after that.
        AppStart.idleUntil(() -> details.findViewById(R.id.bottom_part).getVisibility() == View.VISIBLE);
        confirmReceipt.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm request runs asynchronously; waiting for it and then settling lets the
        // refusal toast appear.
        AppStart.idleUntil(() -> backend.server().lastRequest("/serve/order/ec/confirmReceipt") != null);
        AppStart.settle();
        assertEquals("订单状态已变更", ShadowToast.getTextOfLatestToast());
        // A refused confirmation leaves the button visible so the receipt can be confirmed again.
        assertEquals(View.VISIBLE, confirmReceipt.getVisibility());
    }

    @Test
    public void refundDetailsOfAShopItemAndOfAVaccinePackage() {
        // The refund screen reads everything from the data extra, so no backend request is needed.
        // orderType 1 uses the single refundItem object.
        Intent shopItem = new Intent(RuntimeEnvironment.getApplication(), UserOrderRefundListActivity.class)
                .putExtra("data", "{\"orderType\":1,\"refundItem\":{\"productName\":\"宝宝防胀气奶瓶\",\"productImg\":\"https://img.shop.example/product/bottle.png\","
                        + "\"quantity\":1,\"unitPrice\":89,\"totalPrice\":89,\"payAmount\":89,\"refundAmount\":89,\"shippingFee\":0,"
                        + "\"updateDate\":\"2024-05-18 12:00:00\",\"reason\":\"商品破损\",\"type\":\"原路退回\"}}");
        UserOrderRefundListActivity refund = Robolectric.buildActivity(UserOrderRefundListActivity.class, shopItem).setup().get();
        // The refund amount 89 is shown as ¥89.
        assertEquals("¥89", ((TextView) refund.findViewById(R.id.refund_amount)).getText().toString());
        assertNotNull(withText(refund.findViewById(R.id.order_details_linear_layout), "退款原因：商品破损"));

        // type 7 (vaccine package) keeps its refunds in "refundDetails" like type 3
        Intent vaccinePackage = new Intent(RuntimeEnvironment.getApplication(), UserOrderRefundListActivity.class)
                .putExtra("data", "{\"orderType\":7,\"refundDetails\":[{\"name\":\"九价HPV疫苗 第3针\",\"amount\":1318,"
                        + "\"updateDate\":\"2024-05-11 10:00:00\",\"type\":\"原路退回\"}]}");
        UserOrderRefundListActivity refunds = Robolectric.buildActivity(UserOrderRefundListActivity.class, vaccinePackage).setup().get();
        // An orderType 7 payload has no refundItem, yet the screen stays open and lists the
        // entries from refundDetails.
        assertTrue(!refunds.isFinishing());
        assertNotNull(withText(refunds.findViewById(R.id.refund_list_linear_layout), "九价HPV疫苗 第3针"));
    }
}
