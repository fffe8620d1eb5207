package com.bririvia.caihongyuer.UI.Doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.Utility.PaySuccessActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Doctor services from the home screen, one doctor's departments, booking and paying. */
@RunWith(RobolectricTestRunner.class)
public class DoctorsTest {
    /**
     * One backend serves the whole class. Its canned answers and request log outlive a test until
     * tearDown resets them.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    /** A doctor service as the product detail endpoint gives it (that endpoint's data file holds a shop product). */
    private static final String DOCTOR = "{\"code\":0,\"msg\":\"成功\",\"data\":{\"product\":{\"productId\":801,\"id\":801,\"type\":6,"
            + "\"description\":\"儿科 主任医师\",\"saleCount\":326,\"payPrice\":50,\"faceUrl\":\"https://img.app.example/doctor/li.png\","
            + "\"extend\":{\"doctorName\":\"李明华\",\"score\":4.8,\"hospitalName\":\"杭州市儿童医院\",\"hospitalAddress\":\"滨江区江南大道 3333 号\"},"
            + "\"warrantyTagList\":[\"三甲医院\",\"专家号源\"],\"detailContent\":\"<p>从医二十年</p>\","
            + "\"protocolInfo\":{\"name\":\"预约挂号服务协议\",\"url\":\"https://app.example/protocol/doctor.html\"},"
            + "\"mirrorInfos\":[{\"id\":8011,\"skuid\":\"81\",\"payPrice\":50,\"effectiveNum\":10},{\"id\":8012,\"skuid\":\"82\",\"payPrice\":80,\"effectiveNum\":0}],"
            + "\"skuGroupInfos\":[{\"name\":\"科室\",\"skuList\":[{\"id\":\"81\",\"name\":\"儿科门诊\"},{\"id\":\"82\",\"name\":\"儿童呼吸专科\"},{\"id\":\"83\",\"name\":\"儿童眼科\"}]}]}}}";

    @After
    public void tearDown() {
        // Canned answers such as the product detail or a refused order would otherwise carry into
        // whichever test runs next.
        backend.server().reset();
        PayTask.setAnswersPaid(false);
    }

    private static TextView text(View parent, int id) {
        return parent.findViewById(id);
    }

    /** The booking screen of the first doctor, reached from the home screen's doctor icon. */
    private static ConfirmDoctorOrderActivity bookFirstDoctor() {
        // Installed before navigating, because the detail page fetches this endpoint only after
        // the row click.
        backend.server().answer("/serve/product/o2o/product/detail", DOCTOR);
        AppStart.logIn("u100", "t100");
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.app_doctor_list).performClick();
        DoctorListActivity doctors = AppStart.reach(home, DoctorListActivity.class);
        RecyclerView list = doctors.findViewById(R.id.recycler_view);
        // Waits until the backend's doctor list has loaded and laid out both rows.
        AppStart.idleUntil(() -> list.getChildCount() == 2);
        assertEquals("李明华", text(list.getChildAt(0), R.id.doctor_name).getText().toString());
        assertEquals("326人预约过", text(list.getChildAt(0), R.id.doctor_sales_count).getText().toString());

        list.getChildAt(0).performClick();
        DoctorProductDetail detail = AppStart.reach(doctors, DoctorProductDetail.class);
        // The row click requests the detail for that row's product id, 801.
        assertEquals("801", backend.server().lastRequest("/serve/product/o2o/product/detail").queryParameter("productId"));
        // The button price is payPrice 50, charged per visit.
        assertEquals("立即预约（¥50/次）", text(detail.getWindow().getDecorView(), R.id.buy_now).getText().toString());
        assertEquals("杭州市儿童医院", text(detail.getWindow().getDecorView(), R.id.doctor_hospital_name).getText().toString());

        detail.findViewById(R.id.buy_now).performClick();
        // Lets the picker sheet open and fill the flex layout with one child per department.
        AppStart.settle();
        ViewGroup departments = detail.findViewById(R.id.product_specifications_flex_layout);
        // The first department, sku "81", is preselected.
        assertEquals("已选择：儿科门诊", text(detail.getWindow().getDecorView(), R.id.selected_product_specification).getText().toString());
        // The second department is sku "82". Its mirror 8012 has an effectiveNum of 0, so the
        // stock reads 0 and confirming only toasts.
        departments.getChildAt(1).performClick();
        assertEquals("库存：0件(库存不足)", text(detail.getWindow().getDecorView(), R.id.selected_product_stock).getText().toString());
        detail.findViewById(R.id.confirm).performClick();
        assertEquals("库存不足，请减少购买数量", ShadowToast.getTextOfLatestToast());
        // After a listed choice, one that the server lists no mirror for can't be ordered.
        departments.getChildAt(0).performClick();
        // Sku "83" appears in the department list but has no entry in mirrorInfos, so confirming
        // must open no order screen.
        departments.getChildAt(2).performClick();
        detail.findViewById(R.id.confirm).performClick();
        AppStart.settle();
        // Drains every started intent. Only intents without a component are allowed, so any
        // activity started by explicit class fails the test.
        for (Intent next; (next = shadowOf(detail).getNextStartedActivity()) != null; ) {
            assertNull("nothing is ordered", next.getComponent());
        }
        // Back to sku "81" (mirror 8011, stock 10). The quantity goes from 1 to 2, which is why
        // the booking screen later shows 2 × 50 = 100.
        departments.getChildAt(0).performClick();
        detail.findViewById(R.id.increment_product_quantity).performClick();
        detail.findViewById(R.id.confirm).performClick();
        return AppStart.reach(detail, ConfirmDoctorOrderActivity.class);
    }

    /**
     * Fills the form common to both tests. The date picker's month is zero-based, so
     * updateDate(2030, 5, 18) is 18 June, later sent as "2030-06-18". The morning box is sent as
     * "am".
     */
    private static void fillIn(ConfirmDoctorOrderActivity booking) {
        ((EditText) booking.findViewById(R.id.user_nickname)).setText("王丽");
        ((EditText) booking.findViewById(R.id.user_phone_number)).setText("13800000000");
        ((EditText) booking.findViewById(R.id.patient_name)).setText("王小宝");
        ((EditText) booking.findViewById(R.id.patient_id_card_no)).setText("330106202303150011");
        booking.findViewById(R.id.doctor_appointment_date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2030, 5, 18);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's date callback reach the booking screen before the time-slot click.
        AppStart.settle();
        booking.findViewById(R.id.morning_checkbox).performClick();
    }

    @Test
    public void bookAndPayADoctorAppointment() throws Exception {
        ConfirmDoctorOrderActivity booking = bookFirstDoctor();
        assertEquals("门诊科室：儿科门诊", text(booking.getWindow().getDecorView(), R.id.doctor_department).getText().toString());
        // The total is quantity × price: 2 × 50 = 100.
        assertEquals("¥100", text(booking.getWindow().getDecorView(), R.id.product_final_price).getText().toString());

        fillIn(booking);
        booking.findViewById(R.id.pay_button).performClick();
        // Paying is blocked until the terms box is ticked. The toast names the protocol from the
        // product's protocolInfo.name.
        assertEquals("下单前请阅读并同意预约挂号服务协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) booking.findViewById(R.id.confirm_terms_of_conditions_check_box)).setChecked(true);
        // Ticking the box restores the pay button to full opacity.
        assertEquals(1f, booking.findViewById(R.id.pay_button).getAlpha(), 0f);
        booking.findViewById(R.id.pay_button).performClick();
        // The dim view appears once the submit call has returned, so the request is in the log
        // before it is read.
        AppStart.idleUntil(() -> booking.findViewById(R.id.dim_view).getVisibility() == View.VISIBLE);
        JSONObject order = new JSONObject(backend.server().lastRequest("/serve/order/ec/submit").body);
        // orderType equals the product type 6. The mirror is 8011 and the quantity is the 2 chosen
        // on the detail page.
        assertEquals(6, order.getInt("orderType"));
        assertEquals(8011, order.getInt("productMirrorId"));
        assertEquals(2, order.getInt("num"));
        assertEquals("2030-06-18", order.getString("visitDate"));
        assertEquals("am", order.getString("amOrPm"));
        assertEquals("330106202303150011", order.getString("patientIdCardNo"));

        // Granted before the Alipay click, because this test expects the click to go straight on
        // to payment.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PayTask.setAnswersPaid(true);
        booking.findViewById(R.id.pay_alipay).performClick();
        AppStart.started(booking, PaySuccessActivity.class);
        // The pay request must carry the order number that the backend's submit answer gave.
        assertEquals("EC20240601000123", new JSONObject(backend.server().lastRequest("/common/pay/appAlipay").body).getString("orderNo"));
        // After a successful payment the booking screen sets RESULT_OK for its caller.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(booking).getResultCode());
    }

    @Test
    public void aMissingPatientOrARefusedOrderIsShown() {
        AppStart.logIn("u100", "t100");
        JSONObject product;
        try {
            product = new JSONObject(DOCTOR).getJSONObject("data").getJSONObject("product");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Passes the extras the detail page would send: mirror 8011, quantity 1 and price 50. This
        // skips the list and the picker.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmDoctorOrderActivity.class)
                .putExtra("data", product.toString()).putExtra("selected_quantity", 1).putExtra("selectedProductMirrorId", 8011L)
                .putExtra("selected_sku_name", "儿科门诊").putExtra("selectedPayPrice", 50.0).putExtra("crm_id", "");
        ConfirmDoctorOrderActivity booking = Robolectric.buildActivity(ConfirmDoctorOrderActivity.class, intent).setup().get();
        fillIn(booking);
        ((CheckBox) booking.findViewById(R.id.confirm_terms_of_conditions_check_box)).setChecked(true);
        ((EditText) booking.findViewById(R.id.patient_name)).setText(" ");
        booking.findViewById(R.id.pay_button).performClick();
        assertEquals("请输入就诊人姓名", ShadowToast.getTextOfLatestToast());
        assertEquals(null, backend.server().lastRequest("/serve/order/ec/submit"));

        // A refusal with a non-zero code. The screen shows the server's msg as a toast.
        backend.server().answer("/serve/order/ec/submit", "{\"code\":5,\"msg\":\"该时段号源已约满\"}");
        ((EditText) booking.findViewById(R.id.patient_name)).setText("王小宝");
        booking.findViewById(R.id.pay_button).performClick();
        AppStart.idleUntil(() -> "该时段号源已约满".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("该时段号源已约满", ShadowToast.getTextOfLatestToast());
        assertNotNull(backend.server().lastRequest("/serve/order/ec/submit"));
        // After a refused order the button is clickable again and the dim view is hidden, so the
        // customer can retry.
        assertEquals(true, booking.findViewById(R.id.pay_button).isClickable());
        assertEquals(View.GONE, booking.findViewById(R.id.dim_view).getVisibility());
    }
}
