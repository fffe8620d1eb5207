/*
 * Lists the user's purchased health reports and lets each report's images be saved to the public
 * Downloads folder. onCreate wires the views and requests up to 100 reports for the logged-in
 * mobile number. The response fills one inflated row per report, or shows the empty-state view.
 * Each row's save button checks storage permission, then downloads all of that report's images in
 * parallel. The running download is kept in a sparse array keyed by its start time, so onDestroy
 * can dispose whatever is still in progress.
 */
package com.bririvia.caihongyuer.UI.User;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyReportSheetActivity extends AppCompatActivity {

    private AppController appController;
    private LinearLayout reports_linear_layout;
    private View no_results_ui;

    /**
     * Running downloads keyed by the millisecond they started; created lazily by downloadImages,
     * each entry removed when it finishes, all disposed in onDestroy.
     */
    private LongSparseArray<Disposable> disposableLongSparseArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_report_sheet);
        try {
            appController = (AppController) getApplication();
            AppController.setLightStatusBar_White(this, R.id.rootLayout);
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            reports_linear_layout = findViewById(R.id.reports_linear_layout);
            no_results_ui = findViewById(R.id.no_results_found_ui);
            ((TextView) no_results_ui.findViewById(R.id.no_result_text)).setText("您还没有购买过体检或检测服务");
            ((TextView) no_results_ui.findViewById(R.id.no_result_text_sub_title)).setText("");
            getReports();
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure closes the screen.
            onBackPressed();
        }
    }

    /**
     * Only page 1 with size 100 is requested, so reports beyond the first 100 are not shown. A
     * server refusal toasts the message and closes the screen, as does a network error.
     */
    private void getReports() throws Exception {
        appController.getTokenUserAction("https://test-api.babyhealth.example/app/vaccine/healthReport/list",
                new JSONObject().put("pageNum", 1).put("pageSize", 100).put("mobile", AppController.mobile), status -> {
            if (status.succes) {
                JSONArray results = status.data.getJSONObject("data").getJSONArray("dataList");
                setReportsDataToLinearLayout(results);
            } else {
                Toast.makeText(this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }, error -> {
            error.printStackTrace();
            onBackPressed();
        });
    }

    private void setReportsDataToLinearLayout(JSONArray results) throws Exception {
        // Clears earlier rows so a repeated call doesn't duplicate them.
        reports_linear_layout.removeAllViews();
        if (results.length() == 0) {
            no_results_ui.setVisibility(View.VISIBLE);
        } else {
            no_results_ui.setVisibility(View.GONE);
            LayoutInflater inflater = LayoutInflater.from(this);
            int size = appController.returnPixelFromDPI(130);
            for (int i = 0; i < results.length(); i++) {
                JSONObject data = results.getJSONObject(i);
                View reportView = inflater.inflate(R.layout.my_report_list_item, reports_linear_layout, false);
                appController.setTextOnTextView(reportView, R.id.vaccine_report_assigned_person, "归属人员：" + data.optString("name"));
                appController.setTextOnTextView(reportView, R.id.vaccine_report_related_products, "关联产品：" + data.optString("vaccineInfoName"));
                appController.setTextOnTextView(reportView, R.id.vaccine_report_order_no, "订单编号：" + data.optString("orderNo"));
                // Unlike the optString fields, getString throws when vaccineInfoImage is missing,
                // ending row creation at that report.
                appController.imageLoader.downloadCustomURL(data.getString("vaccineInfoImage"), ((ImageView) reportView.findViewById(R.id.vaccine_report_product_face)), size, size);
                // The lambda captures this row's JSON, so the button saves its own report's
                // "images" array.
                reportView.findViewById(R.id.vaccine_report_save).setOnClickListener(v -> requestFileAccessPermission(() -> {
                    try {
                        downloadImages((TextView) v, data.getJSONArray("images"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }));
                reports_linear_layout.addView(reportView);
            }
        }
    }

    /**
     * Each URL gets a new UUID-named .jpg in the public Downloads folder, so repeated saves never
     * overwrite files. An empty images array gives an empty merge that completes at once and still
     * shows the saved toast.
     */
    private void downloadImages(TextView view, JSONArray images) throws Exception {
        if (disposableLongSparseArray == null) {
            disposableLongSparseArray = new LongSparseArray<>();
        }
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath());
        List<Completable> list = new ArrayList<>();
        for (int i = 0; i < images.length(); i++) {
            String url = images.getString(i);
            File target = new File(directory.getAbsolutePath() + File.separator + UUID.randomUUID().toString() + ".jpg");
            list.add(appController.serverDataHandler.performHttpFileDownload(target, url));
        }
        // The button is dimmed and disabled while downloading. Success restores only the alpha, so
        // a report can be saved once per visit, while an error re-enables it for a retry.
        view.setAlpha(0.3f);
        view.setClickable(false);
        long timestamp = System.currentTimeMillis();
        // merge starts all downloads together and errors as soon as any one fails.
        disposableLongSparseArray.put(timestamp, Completable.merge(list).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
            disposableLongSparseArray.remove(timestamp);
            view.setAlpha(1f);
            Toast.makeText(this, "已保存到系统相册", Toast.LENGTH_SHORT).show();
        }, error -> {
            disposableLongSparseArray.remove(timestamp);
            Toast.makeText(this, "获取不了网络，请检查您的网络设置", Toast.LENGTH_SHORT).show();
            error.printStackTrace();
            view.setAlpha(1f);
            view.setClickable(true);
        }));
    }

    /**
     * Without storage permission, asks for storage, camera and microphone together and drops the
     * action; the user taps save again after granting.
     */
    protected void requestFileAccessPermission(Runnable performWhenPermissionGranted) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                runOnUiThread(performWhenPermissionGranted);
            } else {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
            }
        } else {
            runOnUiThread(performWhenPermissionGranted);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes every download still running, so their callbacks don't run against the
        // destroyed screen's views.
        if (disposableLongSparseArray != null) {
            for (int i = 0; i < disposableLongSparseArray.size(); i++) {
                try {
                    long key = disposableLongSparseArray.keyAt(i);
                    disposableLongSparseArray.get(key).dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            disposableLongSparseArray = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
