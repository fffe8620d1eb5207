/*
 * Builds a two-column province-then-city picker overlay on top of a container view and hands the
 * chosen city to a callback. The constructor inflates and shows the overlay at once, then requests
 * the province list. Tapping a province row fetches that province's cities into the second column.
 * Tapping a city row passes its JSON object to onSelect and removes the overlay.
 * lastSelectedProvince is the state shared by these callbacks: it drives highlighting, the
 * first-tap scroll and the discarding of late city responses.
 */
package com.bririvia.caihongyuer.Utility;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;

import java8.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class CitySelectorView {
    private View page_layout_city;

    private LinearLayout page_layout_city_provinces;

    /**
     * Row of the currently highlighted province; it stays null until the first province tap, which
     * is why only that tap scrolls the list.
     */
    private TextView lastSelectedProvince = null;

    /**
     * All rows are built in network callbacks, so the constructor returns before any row exists;
     * onSelect receives the city's JSON object as parsed from the response.
     */
    public CitySelectorView(Activity activity, ViewGroup pageViewsContainer, Consumer<JSONObject> onSelect) {
        try {
            final AppController appController = (AppController) activity.getApplication();

            this.page_layout_city = LayoutInflater.from(activity).inflate(R.layout.city_selector_view, pageViewsContainer, false);
            // The overlay is added before the request starts, so it is visible while provinces
            // load; each province-request failure path below removes it again.
            pageViewsContainer.addView(page_layout_city);
            // Drawable alpha runs from 0 to 255, so 100 leaves the background about 40% opaque and
            // the page behind shows through.
            this.page_layout_city.getBackground().setAlpha(100);
            this.page_layout_city.setElevation(appController.returnPixelFromDPI(5));

            ScrollView page_layout_city_provinces_scroll_view = page_layout_city.findViewById(R.id.page_layout_city_provinces_scroll_view);
            this.page_layout_city_provinces = page_layout_city_provinces_scroll_view.findViewById(R.id.page_layout_city_provinces);

            ScrollView page_layout_city_cities_scroll_view = page_layout_city.findViewById(R.id.page_layout_city_cities_scroll_view);
            LinearLayout page_layout_city_cities = page_layout_city_cities_scroll_view.findViewById(R.id.page_layout_city_cities);

            appController.getTokenUserAction("https://test-api.clinic-app.example/common/system/chinese/area/provinces",
                    new JSONObject(), apiResultStatus -> {
                        if (apiResultStatus.succes) {
                            // Tapping the overlay itself dismisses it, but this is wired only once
                            // provinces have loaded, so it cannot be dismissed this way while the
                            // first request is pending.
                            page_layout_city.setOnClickListener(view -> {
                                pageViewsContainer.removeView(page_layout_city);
                            });

                            JSONArray provinces = apiResultStatus.data.getJSONArray("data");

                            // Clears earlier rows so the column holds exactly the rows of this
                            // response.
                            this.page_layout_city_provinces.removeAllViews();

                            // paddingS is used for left and right padding and paddingT for top and
                            // bottom; both are computed once and shared by every province and city
                            // row.
                            final int paddingS = appController.returnPixelFromDPI(20), paddingT = appController.returnPixelFromDPI(12);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // Full-width, one-pixel-high params for the separator lines between
                            // rows.
                            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);

                            for (int i = 0; i < provinces.length(); ++i) {
                                final JSONObject jsonObject = provinces.getJSONObject(i);

                                final TextView view = new TextView(activity);
                                view.setText(jsonObject.optString("name"));
                                view.setTextColor(AppController.colorGray);
                                view.setTextSize(15);
                                view.setPadding(paddingS, paddingT, paddingS, paddingT);
                                view.setOnClickListener(v -> {
                                    try {
                                        // Only the very first tap scrolls the province list so
                                        // that the tapped row sits at its top; later taps keep the
                                        // current scroll position.
                                        if (lastSelectedProvince == null) {
                                            page_layout_city_provinces_scroll_view.smoothScrollTo(0, view.getTop());
                                        }

                                        if (lastSelectedProvince != null) {
                                            lastSelectedProvince.setTextColor(AppController.colorGray);
                                        }
                                        view.setTextColor(AppController.colorBlue);

                                        lastSelectedProvince = view;

                                        // Every tap sends a new cities request with this
                                        // province's id, so responses for several provinces can
                                        // overlap; the identity check below keeps only the current
                                        // one.
                                        appController.getTokenUserAction("https://test-api.clinic-app.example/common/system/chinese/area/cities", new JSONObject().put("provinceId", jsonObject.opt("id")), citiesApiResultStatus -> {
                                            if (citiesApiResultStatus.succes) {
                                                // Ignore responses for a province that is no longer selected
                                                if (lastSelectedProvince == view) {
                                                    JSONArray cities = citiesApiResultStatus.data.getJSONArray("data");

                                                    // Replaces the previous province's cities instead of
                                                    // appending to them.
                                                    page_layout_city_cities.removeAllViews();

                                                    for (int j = 0; j < cities.length(); ++j) {
                                                        final JSONObject jsonObject2 = cities.getJSONObject(j);

                                                        final TextView view2 = new TextView(activity);
                                                        view2.setText(jsonObject2.optString("name"));
                                                        view2.setTextColor(AppController.colorGray);
                                                        view2.setTextSize(15);
                                                        view2.setPadding(paddingS, paddingT, paddingS, paddingT);
                                                        view2.setOnClickListener(v2 -> {
                                                            try {
                                                                view2.setTextColor(AppController.colorBlue);

                                                                // The caller's callback runs before the overlay is
                                                                // removed, so onSelect runs while the picker is
                                                                // still attached.
                                                                onSelect.accept(jsonObject2);

                                                                pageViewsContainer.removeView(page_layout_city);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        });
                                                        page_layout_city_cities.addView(view2, layoutParams);

                                                        if (j < cities.length() - 1) {
                                                            View separator = new View(activity);
                                                            separator.setBackgroundColor(AppController.colorLightGray_lighter);
                                                            page_layout_city_cities.addView(separator, layoutParams2);
                                                        }
                                                    }
                                                }
                                            } else {
                                                // A failed cities response only shows the server's
                                                // msg and leaves the overlay open, so another
                                                // province can still be tried.
                                                Toast.makeText(activity, citiesApiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
                                            }
                                        }, throwable -> {
                                            // Transport errors for cities go to the app-wide
                                            // handler, unlike those of the province request, which
                                            // only close the overlay.
                                            appController.onUniversalError(throwable, null);
                                            throwable.printStackTrace();
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                                this.page_layout_city_provinces.addView(view, layoutParams);

                                // Separators go only between rows: three provinces give province,
                                // line, province, line, province, five children in all.
                                if (i < provinces.length() - 1) {
                                    View separator = new View(activity);
                                    separator.setBackgroundColor(AppController.colorLightGray_lighter);
                                    this.page_layout_city_provinces.addView(separator, layoutParams2);
                                }
                            }
                        } else {
                            // If the province list cannot be fetched, the server's message is
                            // shown and the overlay, which would stay empty, is closed.
                            Toast.makeText(activity, apiResultStatus.data.optString("msg"), Toast.LENGTH_LONG).show();
                            pageViewsContainer.removeView(page_layout_city);
                        }
                    }, throwable -> {
                        throwable.printStackTrace();
                        pageViewsContainer.removeView(page_layout_city);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
