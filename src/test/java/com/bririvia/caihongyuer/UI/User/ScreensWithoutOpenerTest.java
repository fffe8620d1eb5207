/*
 * Robolectric tests that build directly the screens no entry in the app opens, and check their
 * rows against StandInBackend answers. They cover paying a pre-order balance, a pay time already
 * past, services grouped by status, the scanner demo screens and subscribed channels. Rows are
 * read with getChildAt, whose index matches the adapter position only because every row is laid
 * out. After each test the backend is reset and PayTask stops answering as paid.
 */
package com.bririvia.caihongyuer.UI.User;

import static com.bririvia.caihongyuer.AppStart.requestsTo;
import static com.bririvia.caihongyuer.AppStart.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The screens nothing in the code opens (no push type, deep link or profile entry names
 * them), built directly to show they work: vaccine pre-orders and their balance, vaccine services,
 * scanned vaccine history, drug test info with its scanned code details, channel subscriptions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // every row on screen at once
public class ScreensWithoutOpenerTest {
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void tearDown() {
        backend.server().reset();
        // setAnswersPaid is static, so leaving it true would make payments in later tests succeed.
        PayTask.setAnswersPaid(false);
    }

    @Test
    public void payThePreorderBalanceOnceItsTurnComes() throws Exception {
        AppStart.logIn("u100", "t100");
        UserVaccinePreordersActivity preorders = Robolectric.buildActivity(UserVaccinePreordersActivity.class).setup().get();
        RecyclerView rows = preorders.findViewById(R.id.recycler_view);
        // The default answer has three pre-orders: the first is due for payment, and the third
        // shows the refund-or-reorder actions.
        AppStart.idleUntil(() -> rows.getChildCount() == 3);
        View due = rows.getChildAt(0);
        assertEquals("已排到待付款", ((TextView) due.findViewById(R.id.preorder_status)).getText().toString());
        assertNotNull(withText(due, "¥3484"));
        assertTrue(((TextView) due.findViewById(R.id.unpaid_preorder_expire_countdown_text)).getText().toString().startsWith("剩余有效支付时间："));
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.preorder_refund_or_reorder_layout).getVisibility());

        rows.getChildAt(2).findViewById(R.id.refund_preorder).performClick();
        // Refund opens the web details page, with the pre-order id and the login token in its URL.
        assertTrue(AppStart.started(preorders, WebViewActivity.class).getStringExtra("url").contains("/app-web/preorder/details/4103?token=t100"));

        due.findViewById(R.id.unpaid_preorder_pay).performClick();
        // The permissions used by payment are granted only after pay is tapped, just before the
        // payment method is chosen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PayTask.setAnswersPaid(true);
        preorders.findViewById(R.id.pay_alipay).performClick();
        // A successful payment reloads the list, so a second userList request marks its end. The
        // pay request carries the due row's order number.
        AppStart.idleUntil(() -> requestsTo(backend, "/app/vaccine/record/userList") == 2);
        assertEquals("PO202405200001", new JSONObject(backend.server().lastRequest("/common/pay/appAlipay").body).getString("orderNo"));
        assertEquals(2, requestsTo(backend, "/app/vaccine/record/userList"));
    }

    @Test
    public void aPreorderPastItsPayTimeIsShownWithoutReloading() throws Exception {
        // Starts from the default answer file and moves the first pre-order's expireTime to a time
        // already past before the screen loads.
        JSONObject body = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/data/app/vaccine/record/userList.json")), StandardCharsets.UTF_8));
        body.getJSONObject("data").getJSONArray("dataList").getJSONObject(0).put("expireTime", "2024-05-21 12:00:00");
        backend.server().answer("/app/vaccine/record/userList", body.toString());
        AppStart.logIn("u100", "t100");
        UserVaccinePreordersActivity preorders = Robolectric.buildActivity(UserVaccinePreordersActivity.class).setup().get();
        RecyclerView rows = preorders.findViewById(R.id.recycler_view);
        AppStart.idleUntil(() -> rows.getChildCount() == 3);
        AppStart.settle();
        // There is still only one list request, so an expired countdown is shown without the list
        // being reloaded.
        assertEquals(1, requestsTo(backend, "/app/vaccine/record/userList"));
        // The countdown shows the text the app's getTimeDifference gives for zero time left.
        assertEquals("剩余有效支付时间：" + AppStart.app().getTimeDifference(0),
                ((TextView) rows.getChildAt(0).findViewById(R.id.unpaid_preorder_expire_countdown_text)).getText().toString());
    }

    @Test
    public void vaccineServicesByStatus() {
        AppStart.logIn("u100", "t100");
        UserVaccineServiceActivity services = Robolectric.buildActivity(UserVaccineServiceActivity.class).setup().get();
        RecyclerView rows = services.findViewById(R.id.recycler_view);
        // Four rows: a usable-services header, one service with its code and hospital, an
        // expired-services header, and one expired service.
        AppStart.idleUntil(() -> rows.getChildCount() == 4);
        assertNotNull(withText(rows.getChildAt(0), "待使用的服务"));
        assertNotNull(withText(rows.getChildAt(1), "儿童体检套餐（上门）"));
        assertNotNull(withText(rows.getChildAt(1), "8302 5619"));
        assertNotNull(withText(rows.getChildAt(1), "核销医院：杭州市儿童医院"));
        assertNotNull(withText(rows.getChildAt(2), "已失效的服务"));
        assertNotNull(withText(rows.getChildAt(3), "已失效"));
    }

    @Test
    public void demoScannerScreensAndSubscribedChannels() {
        AppStart.logIn("u100", "t100");
        VaccineDrugTestInfoActivity drugTest = Robolectric.buildActivity(VaccineDrugTestInfoActivity.class).setup().get();
        drugTest.findViewById(R.id.img).performClick();
        // The drug test screen's image starts the scanned code details. That intent is used to
        // build the details screen, so it sets up from what the drug test screen put in it.
        Robolectric.buildActivity(VaccineScannedQrCodeDetailsActivity.class, AppStart.started(drugTest, VaccineScannedQrCodeDetailsActivity.class)).setup();

        ScannedVaccineHistoryActivity history = Robolectric.buildActivity(ScannedVaccineHistoryActivity.class).setup().get();
        RecyclerView historyRows = history.findViewById(R.id.recycler_view);
        // History rows need no server wait, so settle is enough. The last of the five rows hides
        // its bottom line.
        AppStart.settle();
        assertEquals(5, historyRows.getChildCount());
        assertEquals(View.INVISIBLE, historyRows.getChildAt(4).findViewById(R.id.bottomLine).getVisibility());

        UserChannelSubscriptions channels = Robolectric.buildActivity(UserChannelSubscriptions.class).setup().get();
        RecyclerView grid = channels.findViewById(R.id.recycler_view);
        AppStart.idleUntil(() -> grid.getChildCount() > 0);
        assertNotNull(withText(grid, "彩虹妇幼门诊"));
        // The channels request carries the logged-in user's id in a uid header.
        assertEquals("u100", backend.server().lastRequest("/social/get_subscribed_channels").headers.get("uid"));
    }
}
