/*
 * Settings screen that shows the bound phone number and the app version, and offers back, log-out
 * and change-number actions. onCreate wires the click handlers and reads the version from the
 * package manager. onResume refills the number from the shared AppController.mobile, so a change
 * made on the screen opened from the number row shows on return. A failure during setup closes the
 * screen.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

public class AppSettingsActivity extends AppCompatActivity {

    private AppController appController;

    private TextView app_user_phone_num;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);
        try {
            appController = (AppController) this.getApplication();
            AppController.setLightStatusBar_White(this, R.id.rootLayout);

            findViewById(R.id.back).setOnClickListener(v -> {
                onBackPressed();
            });

            // Logging out ends the session and then signs in the fake account. Only in that
            // callback is Home opened and every activity of this task affinity finished, so the
            // user lands on a fresh Home stack.
            findViewById(R.id.log_out).setOnClickListener(v -> {
                appController.logout();
                appController.loginFakeUserAccount(() -> {
                    appController.openActivity(this, HomeActivity.class);
                    finishAffinity();
                });
            });

            View app_user_phone_num_layout = findViewById(R.id.app_user_phone_num_layout);
            app_user_phone_num_layout.setOnClickListener(v -> {
                appController.openActivity(this, ModifyUserPhoneNumberActivity.class);
            });
            app_user_phone_num = app_user_phone_num_layout.findViewById(R.id.app_user_phone_num);


            // The version lookup has its own try, so a failure here leaves the rest of the screen
            // working instead of closing it.
            try{
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                ((TextView)findViewById(R.id.app_version_num)).setText("v"+pInfo.versionName);
            }catch (Exception e){
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen. If onCreate failed before the view was found, the
        // resulting exception is caught here.
        try{
            app_user_phone_num.setText(AppController.mobile);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }
}
