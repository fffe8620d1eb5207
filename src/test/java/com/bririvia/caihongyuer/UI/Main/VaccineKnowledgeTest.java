/*
 * Walks the vaccine-knowledge screens from the home shortcut: the information grids, a vaccine's
 * details and products, a product detail page, the schedule tabs, and the full-screen image viewer
 * with its save button. Private helpers each open one screen and wait for its asynchronous
 * content, so tests chain them, e.g. openFirstProduct(openHepatitisB(openVaccineInformation())).
 * The failure tests instead build an activity directly after overriding a backend answer and
 * expect it to finish. viewWithText is package-visible and is also used by MessageCenterTest.
 */
package com.bririvia.caihongyuer.UI.Main;

import static com.bririvia.caihongyuer.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.ImageSlideShowActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Vaccine knowledge (home shortcut), and the full-screen viewer of a vaccine product's images. */
@RunWith(RobolectricTestRunner.class)
public class VaccineKnowledgeTest {
    /**
     * The backend is shared by all tests in the class and reset after each one.
     */
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void tearDown() {
        backend.server().reset();
    }

    @Test
    public void looksUpVaccineKnowledgeAndSchedules() {
        VaccineInformationActivity info = openVaccineInformation();
        assertEquals("热门疫苗", text(info, R.id.popular_vaccines_title));
        assertEquals("国家免费疫苗", text(info, R.id.national_free_title));

        VaccineActivity vaccine = openHepatitisB(info);
        // Every non-digit is stripped from the request body, so "201" means the only number sent
        // is the tapped vaccine's id, whatever JSON wraps it.
        assertEquals("201", backend.server().lastRequest("/apijson/getproduct").body.replaceAll("\\D", ""));
        assertEquals("乙型肝炎疫苗", text(vaccine, R.id.vaccine_name));
        assertEquals("预防：乙型病毒性肝炎", text(vaccine, R.id.vaccine_anti_disease));
        // The search covers the whole scroll view, so the dosing text may sit at any depth.
        assertNotNull(viewWithText(vaccine.findViewById(R.id.vaccine_info_scroll_view), "0、1、6月龄各接种1剂。"));

        VaccineDetailActivity detail = openFirstProduct(vaccine);
        assertEquals("乙肝疫苗", text(detail, R.id.vaccine_title));
        // Pagination reads current/total, so 1/2 means the product has two images and the first is
        // showing.
        assertEquals("1/2", text(detail, R.id.viewPagerPagination));
        assertNotNull(viewWithText(detail.findViewById(R.id.linear_layout), "上臂三角肌"));
        assertNotNull(viewWithText(detail.findViewById(R.id.linear_layout), "注射部位疼痛"));

        info.findViewById(R.id.open_vaccine_schedule_tab_1).performClick();
        VaccineScheduleActivity schedule = AppStart.reach(info, VaccineScheduleActivity.class);
        // The schedule table is built after loading, so the test waits for grid 1 to have
        // children.
        AppStart.idleUntil(() -> ((ViewGroup) schedule.findViewById(R.id.vaccine_schedule_grid_1)).getChildCount() > 0);
        assertEquals("自费疫苗接种时间表", text(schedule, R.id.tab_1_title));
        assertNotNull(viewWithText(schedule.findViewById(R.id.vaccine_schedule_grid_1), "13价肺炎球菌疫苗"));
        // Tab 2's container stays GONE until its tab is tapped.
        assertEquals(View.GONE, schedule.findViewById(R.id.vaccine_schedule_tab_2).getVisibility());

        schedule.findViewById(R.id.tab_2).performClick();
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.vaccine_schedule_tab_2).getVisibility());
        assertNotNull(viewWithText(schedule.findViewById(R.id.vaccine_schedule_tab_2), "免费疫苗请按时接种。"));
        // Tapping a schedule entry opens VaccineActivity for that vaccine, and the product request
        // then carries 202.
        viewWithText(schedule.findViewById(R.id.vaccine_schedule_grid_2), "卡介苗").performClick();
        AppStart.reach(schedule, VaccineActivity.class);
        assertTrue(backend.server().lastRequest("/apijson/getproduct").body.contains("202"));

        // back on tab 1, only its own table shows
        schedule.findViewById(R.id.tab_1).performClick();
        // isShown is false if the view or any ancestor is not visible, so grid 2 counts as hidden
        // even if only its tab container was hidden.
        assertTrue(schedule.findViewById(R.id.vaccine_schedule_grid_1).isShown());
        assertFalse(schedule.findViewById(R.id.vaccine_schedule_grid_2).isShown());
    }

    @Test
    public void failedRequestsCloseTheVaccineScreens() throws Exception {
        // Code 1 from the product list should finish the information screen and toast the server's
        // msg.
        backend.server().answer("/apijson/productlist", "{\"code\":1,\"msg\":\"疫苗资料维护中\"}");
        VaccineInformationActivity info = Robolectric.buildActivity(VaccineInformationActivity.class).setup().get();
        AppStart.idleUntil(info::isFinishing);
        assertTrue(info.isFinishing());
        assertEquals("疫苗资料维护中", ShadowToast.getTextOfLatestToast());

        // An HTTP 500 reply for the vaccine product also finishes the screen; only the finish is
        // asserted.
        backend.server().answer("/apijson/getproduct", 500, "{\"code\":500,\"msg\":\"服务器错误\"}");
        // VaccineActivity reads its vaccine from the data extra as a JSON string holding the id.
        VaccineActivity vaccine = Robolectric.buildActivity(VaccineActivity.class, new Intent(AppStart.app(), VaccineActivity.class)
                .putExtra("data", new JSONObject().put("id", 201).toString())).setup().get();
        AppStart.idleUntil(vaccine::isFinishing);
        assertTrue(vaccine.isFinishing());
    }

    @Test
    public void viewsProductImagesFullScreenSwipesAndSavesOne() {
        VaccineDetailActivity detail = openFirstProduct(openHepatitisB(openVaccineInformation()));
        ImageSlideShowActivity slides = openFirstImage(detail);
        assertEquals("1/2", text(slides, R.id.slide_show_viewer_title));
        ((ViewPager) slides.findViewById(R.id.viewPager)).setCurrentItem(1);
        assertEquals("2/2", text(slides, R.id.slide_show_viewer_title));

        // With storage permission granted, the save runs instead of asking for permission.
        shadowOf(AppStart.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        slides.findViewById(R.id.download_image).performClick();
        // The button turning INVISIBLE is the signal to wait for before checking the toast, the
        // image fetch from the backend and the saved file.
        AppStart.idleUntil(() -> slides.findViewById(R.id.download_image).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, slides.findViewById(R.id.download_image).getVisibility());
        assertEquals("图片已保存到下载目录", ShadowToast.getTextOfLatestToast());
        assertNotNull(backend.server().lastRequest("/vaccine/5001-vial.jpg"));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // Exactly one file, so Downloads holds only this save at this point.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
    }

    @Test
    public void savingWithoutStoragePermissionOnlyAsksForIt() throws Exception {
        // The product JSON in the data extra lets the detail screen open without walking the list
        // screens.
        JSONObject product = new JSONObject().put("id", 5001).put("productAbbr", "乙肝疫苗（酿酒酵母）10μg")
                .put("be_listed", "一类").put("type", "灭活").put("vaccine_title", "乙肝疫苗");
        VaccineDetailActivity detail = Robolectric.buildActivity(VaccineDetailActivity.class,
                new Intent(AppStart.app(), VaccineDetailActivity.class).putExtra("data", product.toString())).setup().get();
        ImageSlideShowActivity slides = openFirstImage(detail);
        // No permission has been granted in this test, so tapping save only triggers the request.
        slides.findViewById(R.id.download_image).performClick();
        AppStart.settle();
        // The button stays VISIBLE because nothing was saved.
        assertEquals(View.VISIBLE, slides.findViewById(R.id.download_image).getVisibility());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(slides).getLastRequestedPermission().requestedPermissions[0]);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // listFiles returns null when Downloads doesn't exist, so either null or an empty array
        // means no file was written.
        assertTrue(saved == null || saved.length == 0);
    }

    /** From the start: the home screen's vaccine-knowledge shortcut. */
    private static VaccineInformationActivity openVaccineInformation() {
        HomeActivity home = AppStart.startFromSplash();
        home.findViewById(R.id.open_vaccine_information).performClick();
        VaccineInformationActivity info = AppStart.reach(home, VaccineInformationActivity.class);
        // The grid is filled asynchronously, so the test waits for it before openHepatitisB taps a
        // cell.
        AppStart.idleUntil(() -> ((ViewGroup) info.findViewById(R.id.national_free__grid)).getChildCount() > 0);
        return info;
    }

    private static VaccineActivity openHepatitisB(VaccineInformationActivity info) {
        ((View) viewWithText(info.findViewById(R.id.national_free__grid), "乙肝疫苗").getParent()).performClick();
        VaccineActivity vaccine = AppStart.reach(info, VaccineActivity.class);
        // The "疾病简介" heading appearing shows the vaccine's details have loaded.
        AppStart.idleUntil(() -> viewWithText(vaccine.findViewById(R.id.vaccine_info_scroll_view), "疾病简介") != null);
        return vaccine;
    }

    /** The products tab, then its first product. */
    private static VaccineDetailActivity openFirstProduct(VaccineActivity vaccine) {
        vaccine.findViewById(R.id.products_tab).performClick();
        View products = vaccine.findViewById(R.id.vaccine_info_scroll_view);
        // The products tab must list this manufacturer before the product is tapped.
        assertNotNull(viewWithText(products, "华北制药金坦"));
        ((View) viewWithText(products, "乙肝疫苗（酿酒酵母）10μg").getParent()).performClick();
        VaccineDetailActivity detail = AppStart.reach(vaccine, VaccineDetailActivity.class);
        // The test waits until the detail content containing "HBV-10-01" has been filled in.
        AppStart.idleUntil(() -> viewWithText(detail.findViewById(R.id.linear_layout), "HBV-10-01") != null);
        return detail;
    }

    private static ImageSlideShowActivity openFirstImage(VaccineDetailActivity detail) {
        ViewPager images = detail.findViewById(R.id.viewPager);
        // Image pages are added asynchronously, so the test waits before tapping page 0.
        AppStart.idleUntil(() -> images.getChildCount() > 0);
        images.getChildAt(0).performClick();
        return AppStart.reach(detail, ImageSlideShowActivity.class);
    }

    /** The TextView under root that shows exactly this text, or null. */
    static View viewWithText(View root, String text) {
        // The whole text must match exactly; getText returns a CharSequence, hence toString.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Depth-first search in child order, so the first match in layout order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when no descendant matches, which callers use both for absence checks and
        // as a wait condition.
        return null;
    }
}
