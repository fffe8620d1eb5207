/*
 * Sets the fixed layout and wires the back button, which leaves with the same slide animation as a
 * system back press.
 */
package com.bririvia.caihongyuer.UI.User;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bririvia.caihongyuer.R;

/**
 * The details page of a scanned code. It is opened without extras and shows a fixed layout with
 * no bound data.
 */
public class VaccineScannedQrCodeDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccine_scanned_qr_code_details);
        try {
            // The only wiring; if it fails, the screen closes at once.
            findViewById(R.id.back).setOnClickListener(view -> onBackPressed());
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed so it animates this screen's exit.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
