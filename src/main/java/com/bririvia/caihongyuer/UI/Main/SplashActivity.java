/*
 * Shows a launch screen with a splash image matched to the screen's aspect ratio and a countdown
 * label that also acts as a skip button. A tap on the label, the end of the countdown plus one
 * second, or a failure all lead to openNextActivity. A flag lets openNextActivity act only once
 * unless opening throws. It calls loginFakeUserAccount when no uid or token is stored, then opens
 * HomeActivity, finishes this screen, and posts a last-login-time update.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private AppController appController;
    private Disposable disposable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        appController = (AppController) getApplication();
        try {
            AppController.setLightStatusBar_LightGray(this, R.id.rootLayout);
            TextView splash_countdown = (TextView) findViewById(R.id.splash_countdown);
            // An alpha of 130 out of 255 makes the label background roughly half transparent.
            splash_countdown.getBackground().setAlpha(130);
            setSplashImage((ImageView) findViewById(R.id.splash_image_view));
            splash_countdown.setOnClickListener(view -> {
                if (disposable != null)
                    disposable.dispose();
                openNextActivity();
            });
            // Emits 0 to 3 one second apart starting at once, so the label reads 3, 2, 1, 0;
            // onComplete then waits one more second, about four seconds in all.
            Observable.intervalRange(0, 4, 0, 1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            // Keeps the handle so that the skip tap and onDestroy can cancel the
                            // countdown.
                            if (disposable != null)
                                disposable.dispose();
                            disposable = d;
                        }

                        @Override
                        public void onNext(@NonNull Long aLong) {
                            splash_countdown.setText((3 - aLong) + " 跳过");
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            disposable.dispose();
                            disposable = null;
                            openNextActivity();
                        }

                        @Override
                        public void onComplete() {
                            disposable.dispose();
                            disposable = null;
                            new Handler().postDelayed(() -> openNextActivity(), 1000);
                        }
                    });
            appController.appFileManager.deleteAllTempFiles();
        } catch (Exception exception) {
            exception.printStackTrace();
            openNextActivity();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing here keeps countdown callbacks from reaching a destroyed activity.
        if (disposable != null)
            disposable.dispose();
        super.onDestroy();
    }

    // Picks the splash image whose aspect ratio is closest to the usable screen area
    private void setSplashImage(ImageView splash_image_view) {
        Map<Pair<Double, Double>, Integer> pairMap = new HashMap<>();
        pairMap.put(new Pair<>(640.0, 1136.0), R.drawable.splash_640_1136);
        pairMap.put(new Pair<>(720.0, 1280.0), R.drawable.splash_720_1280);
        pairMap.put(new Pair<>(750.0, 1334.0), R.drawable.splash_750_1334);
        pairMap.put(new Pair<>(1080.0, 1920.0), R.drawable.splash_1080_1920);
        pairMap.put(new Pair<>(1125.0, 2436.0), R.drawable.splash_1125_2436);
        pairMap.put(new Pair<>(1242.0, 2208.0), R.drawable.splash_1242_2208);

        double screenWidth = DimensionManager.getScreenWidth(this);
        // The height leaves out the navigation bar, so the ratio reflects the area the image
        // actually fills.
        double screenHeight = DimensionManager.getScreenHeight(this) - DimensionManager.getNavBarHeight(this);
        double screenRatio = screenHeight / screenWidth;

        Pair<Double, Double> bestSplashPair = null;
        Double min = null;
        // Only a strictly smaller distance replaces the current best, so among equal distances the
        // entry met first in HashMap order wins, and several entries sit near 1.778. Example: 1080
        // wide and 2268 tall gives 2.1, which is closest to 2436/1125 ≈ 2.165, so that image is
        // used.
        for (Pair<Double, Double> pair : pairMap.keySet()) {
            double ratio = pair.second / pair.first;
            double dis = Math.abs(screenRatio - ratio);
            if (min == null) {
                min = dis;
                bestSplashPair = pair;
            } else if (dis < min) {
                min = dis;
                bestSplashPair = pair;
            }
        }
        // Center-crop fills the view and trims whatever ratio mismatch is left.
        splash_image_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splash_image_view.setImageResource(pairMap.get(bestSplashPair));
    }

    /**
     * Set on first entry so the skip tap, countdown end and error paths open the home screen only
     * once; it is reset when opening throws, so a later call can retry.
     */
    private boolean opened = false;

    public void openNextActivity() {
        if (opened) return;
        opened = true;
        try {
            // Without a uid or token, loginFakeUserAccount runs first and HomeActivity opens from
            // its callback; finishAfterTransition takes the splash off the back stack.
            if (AppController.uid == null || AppController.token == null) {
                appController.loginFakeUserAccount(() -> {
                    appController.openActivity(SplashActivity.this, HomeActivity.class);
                    finishAfterTransition();
                });
            } else {
                appController.openActivity(SplashActivity.this, HomeActivity.class);
                finishAfterTransition();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            opened = false;
        }
        // Stops the countdown when this was reached by some path other than the countdown's own
        // completion.
        if (disposable != null)
            disposable.dispose();
        try {
            // Sends an empty JSON body to record the login time; the result is ignored and
            // failures are only printed.
            if (AppController.token != null) {
                String updateLastLoginTimeLink = "https://test-api.healthapp.example/common/user/userDepthInfo/updateLastLoginTime";
                JSONObject jsonObject = new JSONObject();
                appController.getTokenUserAction(updateLastLoginTimeLink, jsonObject,
                        apiResultStatus -> {
                        }, Throwable::printStackTrace);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
