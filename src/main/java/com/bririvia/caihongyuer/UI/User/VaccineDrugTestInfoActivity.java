/*
 * Shows a fixed barcode image downloaded into a view sized 280 by 120 dp; tapping the image opens
 * VaccineScannedQrCodeDetailsActivity through AppController.
 */
package com.bririvia.caihongyuer.UI.User;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

public class VaccineDrugTestInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccine_drug_test_info);

        try{
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            AppController appController = (AppController) getApplication();


            appController.imageLoader.downloadCustomURL("http://barcodereader.systemid.com/wp-content/uploads/2013/08/GS1-128.jpg",(ImageView) findViewById(R.id.img),appController.returnPixelFromDPI(280),appController.returnPixelFromDPI(120));
            findViewById(R.id.img).setOnClickListener(v -> {
                appController.openActivity(VaccineDrugTestInfoActivity.this,VaccineScannedQrCodeDetailsActivity.class);
            });
        }catch (Exception e){
            // If setup fails the screen closes at once instead of showing a partial page.
            e.printStackTrace();
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

    }
}
