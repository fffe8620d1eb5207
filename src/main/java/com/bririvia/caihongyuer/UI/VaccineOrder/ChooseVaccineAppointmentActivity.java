/*
 * Shows a list of vaccine appointment entries, each with a live countdown to its expiry, and opens
 * a booking web page when a row's button is tapped. The entries arrive as a JSON array string in
 * the "data" extra. onCreate inflates one row per array element and records each row's countdown
 * TextView with its expiry instant in count_down_times. onStart starts a one-second ticker that
 * refreshes every recorded text on the main thread, and onStop disposes it. Any failure while
 * building the list leaves the screen.
 */
package com.bririvia.caihongyuer.UI.VaccineOrder;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.Utility.AppController;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseVaccineAppointmentActivity extends AppCompatActivity {

    /**
     * Pairs each row's countdown TextView with its expiry in epoch milliseconds; filled in
     * onCreate and read on every tick.
     */
    private List<Pair<TextView, Long>> count_down_times = new ArrayList<>();
    /**
     * Ticker subscription, held only between onStart and onStop; null at other times.
     */
    private Disposable timeCountDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_vaccine_appointment);

        try {
            findViewById(R.id.back).setOnClickListener(v -> ChooseVaccineAppointmentActivity.this.onBackPressed());

            Bundle extras = getIntent().getExtras();
            // Missing extras or data are thrown here so the catch below logs them and closes the
            // screen.
            if (extras == null || extras.getString("data") == null) throw new IllegalArgumentException("Extras is null or has no data array");

            AppController appController = (AppController) getApplication();

            JSONArray data = new JSONArray(extras.getString("data"));
            LinearLayout vaccine_appointments_list = findViewById(R.id.vaccine_appointments_list);
            vaccine_appointments_list.removeAllViews();

            LayoutInflater mInflater = LayoutInflater.from(this);

            int imageSize = appController.returnPixelFromDPI(140);
            // One image URL is shared by all rows; when it is absent, each row shows the default
            // drawable instead.
            String imageUrl = extras.getString("imageUrl", null);

            // Expiry strings are parsed with this pattern in the device's default time zone, so
            // they must match it exactly.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            final String expireDateKey = "expireDate";

            count_down_times.clear();

            for (int i = 0; i < data.length(); i++) {
                JSONObject product = data.getJSONObject(i);
                View product_view = mInflater.inflate(R.layout.vaccine_appointments_list_item, vaccine_appointments_list, false);

                appController.setTextOnTextView(product_view, R.id.vaccine_appointment_reservation_person, "预约人：    " + product.optString("name"));
                appController.setTextOnTextView(product_view, R.id.vaccine_appointment_reservation_city, "预约城市：" + product.optString("areaName"));
                appController.setTextOnTextView(product_view, R.id.vaccine_appointment_contact_num, "联系电话：" + product.optString("mobile"));

                ImageView product_face = product_view.findViewById(R.id.vaccine_appointment_product_face);

                if (imageUrl == null) product_face.setImageResource(R.drawable.product_default);
                else appController.imageLoader.downloadCustomURL(imageUrl, product_face, imageSize, imageSize);

                // Each listener captures its own product, so tapping a row books that row's entry.
                product_view.findViewById(R.id.vaccine_appointment_book_now).setOnClickListener(view -> {
                    try {
                        String url = "https://app.example/vaccine-services-web/reservation-step-01?id=" + product.opt("id");
                        Bundle args = new Bundle();
                        args.putString("url", url);
                        args.putBoolean("show_top_part", true);
                        appController.openActivity(ChooseVaccineAppointmentActivity.this, WebViewActivity.class, args);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                vaccine_appointments_list.addView(product_view);

                // A row without arrangeInfo, or with an expiry that doesn't parse, throws here and
                // aborts the whole screen, even though the row was already added to the list.
                count_down_times.add(new Pair<>(product_view.findViewById(R.id.vaccine_appointment_expire_time_countdown), formatter.parse(product
                        .getJSONObject("arrangeInfo").optString(expireDateKey)).getTime()));
            }

            // Fills the texts at once so the rows don't stay empty until the first tick a second
            // later.
            updateCountDownTexts();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Disposes any leftover ticker first so two never update the texts at the same time.
        if (timeCountDown != null) {
            timeCountDown.dispose();
            timeCountDown = null;
        }

        // With no rows there is nothing to refresh, so no ticker is started.
        if (!count_down_times.isEmpty()) {
            timeCountDown = Observable.interval(1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(l -> updateCountDownTexts(), Throwable::printStackTrace);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (timeCountDown != null) {
            timeCountDown.dispose();
            timeCountDown = null;
        }
    }

    private void updateCountDownTexts() {
        String textToShow;
        long timeLeft;
        long now = System.currentTimeMillis();
        for (Pair<TextView, Long> countDownText : count_down_times) {
            // Example: 3,723,000 ms left gives hours 1, minutes 62 % 60 = 2 and seconds 3723 % 60
            // = 3, shown as "01:02:03". Hours are not wrapped, so 30 hours shows as "30:00:00".
            // Any expiry at or before now shows "00:00:00".
            timeLeft = countDownText.second - now;
            textToShow = timeLeft > 0 ? String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(timeLeft), TimeUnit.MILLISECONDS.toMinutes(timeLeft) % TimeUnit.HOURS
                    .toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(timeLeft) % TimeUnit.MINUTES.toSeconds(1)) : "00:00:00";
            countDownText.first.setText("距结束 " + textToShow);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs the custom exit animation after finishing; the toolbar back button and the failure
        // path in onCreate also come through here.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
