package com.bririvia.caihongyuer.UI.VaccineOrder;

import static com.bririvia.caihongyuer.AppStart.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.UI.UGCProductReview.CreateUGCProductReviewActivity;
import com.bririvia.caihongyuer.UI.UGCProductReview.UGCReviewDetailsActivity;
import com.bririvia.caihongyuer.Utility.ImageSlideShowActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Vaccine orders from the profile tab, one order's details and what it offers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // every order card of the list on screen at once
public class VaccineOrdersTest {
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void tearDown() {
        backend.server().reset();
    }

    private static VaccineOrderListActivity openVaccineOrders(int entryId) {
        HomeActivity home = AppStart.startOnProfileTab("u100", "t100");
        home.findViewById(entryId).performClick();
        VaccineOrderListActivity list = AppStart.reach(home, VaccineOrderListActivity.class);
        RecyclerView orders = list.findViewById(R.id.recycler_view);
        AppStart.idleUntil(() -> orders.getAdapter() != null && orders.getChildCount() == orders.getAdapter().getItemCount());
        return list;
    }

    /** The order card that shows this product. */
    private static View orderCard(VaccineOrderListActivity list, String productName) {
        RecyclerView orders = list.findViewById(R.id.recycler_view);
        View view = withText(orders, productName);
        assertNotNull(productName + " is not listed", view);
        while (view.getParent() != orders) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void checkInReviewAndHealthReportsFromTheList() throws Exception {
        VaccineOrderListActivity list = openVaccineOrders(R.id.vaccine_order_status_all_orders);
        assertEquals(null, backend.server().lastRequest("/app/vaccine/vaccine/order/frontVaccineOrderListV3").queryParameter("status"));

        orderCard(list, "九价HPV疫苗（进口）").findViewById(R.id.register_vaccine_order).performClick();
        assertEquals("https://test-web.example/vaccine-services-web/check-in-step-01?source=app&orderNo=VO202405120001",
                AppStart.started(list, WebViewActivity.class).getStringExtra("url"));

        View toReview = orderCard(list, "流感疫苗（四价）");
        assertEquals(View.GONE, toReview.findViewById(R.id.view_vaccine_order_review).getVisibility());
        toReview.findViewById(R.id.review_vaccine_order).performClick();
        assertEquals("VO202404020002", new JSONObject(AppStart.started(list, CreateUGCProductReviewActivity.class)
                .getStringExtra("data")).getString("orderNo"));

        View reviewed = orderCard(list, "儿童入园体检");
        reviewed.findViewById(R.id.view_vaccine_order_review).performClick();
        assertEquals(880L, AppStart.started(list, UGCReviewDetailsActivity.class).getLongExtra("id", 0));
        reviewed.findViewById(R.id.view_vaccine_order_healthReportImages).performClick();
        JSONArray reports = new JSONArray(AppStart.started(list, ImageSlideShowActivity.class).getStringExtra("json"));
        assertEquals("https://img.app.example/report/9004-2.jpg", reports.getJSONObject(1).getString("url"));

        list.findViewById(R.id.status_four_tab).performClick();
        AppStart.settle();
        assertEquals("4", backend.server().lastRequest("/app/vaccine/vaccine/order/frontVaccineOrderListV3").queryParameter("status"));
        assertEquals("false", backend.server().lastRequest("/app/vaccine/vaccine/order/frontVaccineOrderListV3").queryParameter("hasComment"));
    }

    @Test
    public void orderDetailsBookingProgressRefundsAndServiceRecords() throws Exception {
        VaccineOrderListActivity list = openVaccineOrders(R.id.vaccine_order_status_two);
        assertEquals("2", backend.server().lastRequest("/app/vaccine/vaccine/order/frontVaccineOrderListV3").queryParameter("status"));
        View card = orderCard(list, "13价肺炎球菌多糖结合疫苗");
        LinearLayout items = card.findViewById(R.id.vaccine_order_vaccineOrderItems);
        assertNotNull(withText(items, "待预约"));
        assertNotNull(withText(items, "退款成功"));

        card.performClick();
        VaccineOrderDetailsActivity details = AppStart.reach(list, VaccineOrderDetailsActivity.class);
        assertEquals("9003", backend.server().lastRequest("/app/vaccine/vaccine/order/frontVaccineOrderDetailV3").queryParameter("id"));
        assertEquals("服务中", ((TextView) details.findViewById(R.id.vaccine_detail_statusName_1)).getText().toString());
        assertEquals("预约医院：杭州市西湖区社区卫生服务中心", ((TextView) details.findViewById(R.id.vaccine_progress_orgName)).getText().toString());
        assertNotNull(withText(details.findViewById(R.id.vaccine_detail_order_details_linear_layout), "微信支付"));

        // An order whose refund reply holds no list shows an empty page.
        backend.server().answer("/app/vaccine/vaccine/order/getVaccineOrderRefundList", "{\"code\":0,\"msg\":\"成功\",\"data\":{}}");
        details.findViewById(R.id.vaccine_detail_refund_info_banner).performClick();
        VaccineOrderRefundDetailsActivity noRefunds = AppStart.reach(details, VaccineOrderRefundDetailsActivity.class);
        AppStart.settle();
        assertEquals(0, ((RecyclerView) noRefunds.findViewById(R.id.recycler_view)).getChildCount());
        backend.server().reset();
        details.findViewById(R.id.vaccine_detail_refund_info_banner).performClick();
        VaccineOrderRefundDetailsActivity refunds = AppStart.reach(details, VaccineOrderRefundDetailsActivity.class);
        assertEquals("VO202405060003", backend.server().lastRequest("/app/vaccine/vaccine/order/getVaccineOrderRefundList").queryParameter("orderNo"));
        AppStart.idleUntil(() -> withText(refunds.findViewById(R.id.recycler_view), "行程变更，无法按时接种") != null);
        assertNotNull(withText(refunds.findViewById(R.id.recycler_view), "¥654"));

        details.findViewById(R.id.book_vaccine_order).performClick();
        ChooseVaccineAppointmentActivity choose = AppStart.reach(details, ChooseVaccineAppointmentActivity.class);
        LinearLayout appointments = choose.findViewById(R.id.vaccine_appointments_list);
        assertEquals(2, appointments.getChildCount());
        TextView countdown = appointments.getChildAt(1).findViewById(R.id.vaccine_appointment_expire_time_countdown);
        assertTrue(countdown.getText().toString(), countdown.getText().toString().startsWith("距结束 "));
        appointments.getChildAt(1).findViewById(R.id.vaccine_appointment_book_now).performClick();
        assertEquals("https://app.example/vaccine-services-web/reservation-step-01?id=93003",
                AppStart.started(choose, WebViewActivity.class).getStringExtra("url"));

        details.findViewById(R.id.view_vaccine_order_progress).performClick();
        VaccineOrderProgressActivity progress = AppStart.reach(details, VaccineOrderProgressActivity.class);
        assertEquals("VO202405060003", backend.server().lastRequest("/app/vaccine/vaccine/order/getArrangeProgress").queryParameter("orderNo"));
        LinearLayout tabs = progress.findViewById(R.id.orders_tab_linear_layout);
        AppStart.idleUntil(() -> tabs.getChildCount() == 2);
        assertNotNull(withText(progress.findViewById(R.id.vaccine_progress_timeline_linear_layout), "预约成功，请按时接种"));
        tabs.getChildAt(1).performClick();
        assertNotNull(withText(progress.findViewById(R.id.vaccine_progress_timeline_linear_layout), "待预约接种时间"));
        assertEquals(View.GONE, progress.findViewById(R.id.vaccine_progress_organisation_info_view).getVisibility());
        progress.findViewById(R.id.vaccine_order_service_record_info_view).performClick();
        assertTrue(AppStart.started(progress, WebViewActivity.class).getStringExtra("url").contains("/vaccine-services-web/service-records?mobile="));
    }

    @Test
    public void refusedDetailsAndProgressCloseTheirScreens() {
        AppStart.logIn("u100", "t100");
        backend.server().answer("/app/vaccine/vaccine/order/frontVaccineOrderDetailV3", "{\"code\":404,\"msg\":\"订单不存在\"}");
        VaccineOrderDetailsActivity details = Robolectric.buildActivity(VaccineOrderDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VaccineOrderDetailsActivity.class).putExtra("id", 1L)).setup().get();
        AppStart.idleUntil(details::isFinishing);
        assertTrue(details.isFinishing());
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());

        backend.server().answer("/app/vaccine/vaccine/order/getArrangeProgress", 500, "Internal Server Error");
        VaccineOrderProgressActivity progress = Robolectric.buildActivity(VaccineOrderProgressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VaccineOrderProgressActivity.class).putExtra("orderNo", "VO1")).setup().get();
        AppStart.idleUntil(progress::isFinishing);
        assertTrue(progress.isFinishing());
    }
}
