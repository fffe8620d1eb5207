/*
 * Overlays a category picker on parentView and fills it from the category-list request made
 * through app.getTokenUserAction. Each entry whose "show" flag is true becomes a tappable row, and
 * rows are separated by thin lines. Tapping a row highlights it, passes that entry's JSON to
 * onSelect and removes the overlay. A failed request shows the server's "msg" in a toast and
 * removes the overlay, and any other error just removes it.
 */
package com.bririvia.caihongyuer.Utility;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;

import java8.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class VaccineCategorySelectorView {
    public static void show (final Activity activity, final ViewGroup parentView, final Consumer<JSONObject> onSelect) throws Exception {

        final AppController app = (AppController) activity.getApplication();

        View view = LayoutInflater.from(activity).inflate(R.layout.vaccine_service_type_selector_view, parentView, false);
        parentView.addView(view);

        // 100 of 255 leaves the overlay background partly see-through.
        view.getBackground().setAlpha(100);
        view.setElevation(app.returnPixelFromDPI(5));

        View page = view.findViewById(R.id.page_layout_vaccine_service);

        // An empty listener consumes taps on the panel, so they don't reach the background's
        // dismiss listener set at 485.
        page.setOnClickListener((v) -> {});

        LinearLayout container = page.findViewById(R.id.page_layout_vaccine_service_linear_layout);

        String url = "https://test-api.app-host.example/serve/product/vaccine/category/list";

        app.getTokenUserAction(url, new JSONObject(), (status) -> {
            if (!status.succes) {
                Toast.makeText(activity, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                parentView.removeView(view);
                return;
            }

            // Tapping the background dismisses only after a successful load; while the request is
            // pending, such taps do nothing.
            view.setOnClickListener((v) -> {
                parentView.removeView(view);
            });

            JSONArray dataList = status.data.getJSONObject("data").getJSONArray("dataList");
            // Clears any rows in the container before adding the fetched entries.
            container.removeAllViews();

            int marginWidth = app.returnPixelFromDPI(20);
            int marginHeight = app.returnPixelFromDPI(12);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);

            for (int i = 0; i < dataList.length(); i++) {
                final JSONObject item = dataList.getJSONObject(i);

                // optBoolean defaults to false, so entries without "show" are skipped.
                if (!item.optBoolean("show")) {
                    continue;
                }

                TextView textView = new TextView(activity);
                textView.setText(item.optString("name"));
                textView.setTextColor(AppController.colorGray);
                textView.setTextSize(15);
                textView.setPadding(marginWidth, marginHeight, marginWidth, marginHeight);
                textView.setBackgroundColor(0);

                textView.setOnClickListener((v) -> {
                    textView.setTextColor(AppController.colorBlue);
                    textView.setBackgroundResource(R.drawable.light_blue_background_4);
                    onSelect.accept(item);
                    parentView.removeView(view);
                });

                container.addView(textView, rowParams);

                // No separator follows the entry at the last index of dataList.
                if (i < (dataList.length() - 1)) {
                    View line = new View(activity);
                    line.setBackgroundColor(AppController.colorLightGray_lighter);
                    container.addView(line, lineParams);
                }
            }
        }, (e) -> {
            e.printStackTrace();
            // Errors during the request also remove the overlay, so it never stays up empty.
            parentView.removeView(view);
        });
    }
}
