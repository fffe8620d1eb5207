/*
 * Robolectric tests for the health report screen, run against a StandInBackend that is reset after
 * each test. One test walks from the profile tab to the list, checks the single report row and
 * saves its pictures into the public Downloads folder. The other builds the screen directly to
 * show that saving first asks for storage, and that the screen closes when the list request is
 * refused.
 */
package com.bririvia.caihongyuer.UI.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.AppStart;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.Main.HomeActivity;
import com.bririvia.caihongyuer.standin.StandInBackend;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My health reports, and saving a report's pictures to the Downloads folder. */
@RunWith(RobolectricTestRunner.class)
public class MyReportSheetTest {
    @ClassRule public static final StandInBackend backend = new StandInBackend();

    @After
    public void tearDown() {
        backend.server().reset();
    }

    @Test
    public void viewAndSaveAReport() throws Exception {
        // Downloads may not exist in the test's file system, so it is created before the save
        // writes there.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.isDirectory() || downloads.mkdirs());
        // Storage is granted before the screen opens, so the save goes ahead without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = AppStart.startOnProfileTab("u100", "t100");
        home.findViewById(R.id.profile_open_my_report).performClick();
        MyReportSheetActivity reports = AppStart.reach(home, MyReportSheetActivity.class);
        LinearLayout list = reports.findViewById(R.id.reports_linear_layout);
        // The list is filled asynchronously, and the default answer holds exactly one report.
        AppStart.idleUntil(() -> list.getChildCount() == 1);
        View report = list.getChildAt(0);
        assertEquals("关联产品：儿童入园体检", ((TextView) report.findViewById(R.id.vaccine_report_related_products)).getText().toString());
        assertEquals(View.GONE, reports.findViewById(R.id.no_results_found_ui).getVisibility());

        View save = report.findViewById(R.id.vaccine_report_save);
        save.performClick();
        // Saving runs off the main thread, so the test waits for the success toast. The button
        // then stays unclickable, so one report cannot be saved twice.
        AppStart.idleUntil(() -> "已保存到系统相册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已保存到系统相册", ShadowToast.getTextOfLatestToast());
        assertFalse(save.isClickable());
        // Two pictures are saved with a .jpg name. Bytes 1 to 3 of each spell PNG, which is the
        // PNG file signature, so the saved bytes are the downloaded PNG content kept as it came.
        File[] saved = downloads.listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(2, saved.length);
        for (File picture : saved) {
            assertEquals("PNG", new String(Files.readAllBytes(picture.toPath()), 1, 3, "US-ASCII"));
        }
    }

    @Test
    public void savingAsksForStorageFirstAndARefusedListCloses() {
        AppStart.logIn("u100", "t100");
        // Built with no storage grant, so tapping save starts the system permission request
        // instead of saving, and the button stays clickable.
        MyReportSheetActivity reports = Robolectric.buildActivity(MyReportSheetActivity.class).setup().get();
        LinearLayout list = reports.findViewById(R.id.reports_linear_layout);
        AppStart.idleUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.vaccine_report_save).performClick();
        Intent ask = shadowOf(reports).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        assertTrue(list.getChildAt(0).findViewById(R.id.vaccine_report_save).isClickable());

        // A 401 answer for the list makes a newly built screen show the server's message and
        // finish.
        backend.server().answer("/app/vaccine/healthReport/list", "{\"code\":401,\"msg\":\"登录已过期\"}");
        MyReportSheetActivity refused = Robolectric.buildActivity(MyReportSheetActivity.class).setup().get();
        // The wait ends once the screen has called finish.
        AppStart.idleUntil(refused::isFinishing);
        assertTrue(refused.isFinishing());
        assertEquals("登录已过期", ShadowToast.getTextOfLatestToast());
    }
}
