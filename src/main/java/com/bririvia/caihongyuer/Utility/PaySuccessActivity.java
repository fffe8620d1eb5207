/*
 * Shows the payment-success screen. When the application holds a paid vaccine order, it blocks
 * back navigation and shows a registration pop-up. Three seconds later it opens a check-in page in
 * WebViewActivity, then finishes and clears the order. Without a pending order it is a plain
 * confirmation, and its back and success views both leave through onBackPressed.
 */
package com.bririvia.caihongyuer.Utility;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;

public class PaySuccessActivity extends AppCompatActivity {
    /**
     * Cleared while a vaccine redirect is pending, so the back key and both buttons do nothing
     * until the delayed hand-off finishes this activity.
     */
    private boolean canGoBack = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_success);
        try {
            AppController appController = ((AppController) getApplication());
            if(appController.paidVaccineOrder!=null){
                canGoBack = false;
                findViewById(R.id.pay_success_vaccine_registration_pop_up_view).setVisibility(View.VISIBLE);
                // The lambda reads paidVaccineOrder again when it fires after 3000 ms, so it sees
                // the order as it stands then.
                new Handler().postDelayed(() -> {
                    try {
                        // healthExam true picks the exam check-in path; false or absent picks the
                        // plain one. The query becomes e.g. ?source=app&orderNo=123, and optString
                        // gives empty text for a missing field.
                        String baseUrl = appController.paidVaccineOrder.optBoolean("healthExam", false) ?
                                "https://testapp.vaccine.example/vaccine-services-web/exam/check-in-step-01" :
                                "https://testapp.vaccine.example/vaccine-services-web/check-in-step-01";
                        String url = baseUrl + "?source=" + appController.paidVaccineOrder.optString("source") + "&orderNo=" + appController.paidVaccineOrder.optString("orderNo");
                        Bundle b = new Bundle();
                        b.putString("url", url);
                        appController.openActivity(this, WebViewActivity.class, b);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Finishing and clearing run even if opening the page threw, so the screen
                    // never stays locked and a later visit does not redirect again.
                    finishAfterTransition();
                    appController.paidVaccineOrder = null;
                }, 3000);
            }
            findViewById(R.id.back).setOnClickListener((v) -> onBackPressed());
            findViewById(R.id.pay_success).setOnClickListener((v) -> onBackPressed());
        } catch (Exception e) {
            e.printStackTrace();
            // Setup failure leaves by going back, which only works while canGoBack is still true.
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        if (canGoBack) {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }
}
