/*
 * Runs a QR scanner screen whose camera starts only when the camera permission is held, either
 * from onResume or from the permission callback. Each decoded code reaches handleResult. An http
 * or https link to the host checked in isAppLink, or one of its subdomains, gets channel and
 * mobile query parameters and opens in WebViewActivity. Any other code shows a toast, and the
 * camera restarts two seconds later through a pending task kept in a field so that onStop can
 * cancel it.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.zxing.Result;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.WebViewActivity;
import com.bririvia.caihongyuer.Utility.AppController;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanQrCodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;
    private AppController appController;

    /**
     * Request code sent with the camera permission request; onRequestPermissionsResult acts only
     * on results carrying this value.
     */
    final private int REQUEST_CAMERA = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_code);
        // A failure anywhere in setup leaves the screen through onBackPressed instead of showing a
        // half-built scanner.
        try {
            findViewById(R.id.back).setOnClickListener(view -> onBackPressed());
            appController = (AppController) getApplication();
            appController.setStatusBarColor(R.color.colorBlack, getWindow());

            scannerView = (ZXingScannerView) findViewById(R.id.scannerView);
            // Only asks for the permission here; the camera itself starts in onResume if the
            // permission is already held, or in onRequestPermissionsResult once it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!checkPermission()) {
                    requestPermission();
                }
            }
            scannerView.setBorderColor(AppController.colorBlue);
            scannerView.setLaserColor(AppController.colorBlue);
        } catch (Exception exception) {
            exception.printStackTrace();
            onBackPressed();
        }
    }

    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // An empty result array, as when the request is interrupted, counts as a refusal,
                // and a refusal closes the screen.
                boolean cameraAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (cameraAccepted) {
                    scannerView.setResultHandler(ScanQrCodeActivity.this);
                    scannerView.startCamera();
                } else {
                    onBackPressed();
                }
                break;
        }
    }

    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(ScanQrCodeActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the custom slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Below Android M the permission needs no runtime check; the null checks cover an onCreate
        // that threw before scannerView was assigned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission()) {
                if (scannerView != null) {
                    scannerView.setResultHandler(this);
                    scannerView.startCamera();
                }
            }
        } else {
            if (scannerView != null) {
                scannerView.setResultHandler(this);
                scannerView.startCamera();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (scannerView != null)
            scannerView.stopCamera();
        // Cancelling the pending restart keeps the timer from switching the camera back on while
        // the screen is not visible.
        if (reactivateScannerAfterWrongScan != null) {
            reactivateScannerAfterWrongScan.dispose();
            reactivateScannerAfterWrongScan = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scannerView != null)
            scannerView.stopCamera();
    }

    // Restarts the camera a short while after an unsupported code was scanned
    private Disposable reactivateScannerAfterWrongScan;

    @Override
    public void handleResult(Result result) {
        String str = result.getText();
        // Stopping at once keeps further frames from delivering more results while this one is
        // handled.
        scannerView.stopCamera();
        try {
            if (isAppLink(str)) {
                // Uses ? when the link has no query yet and & otherwise: a path ending in /p gets
                // ?channel=1&mobile=…, while /p?a=1 gets &channel=1&mobile=….
                str += (str.contains("?") ? "&" : "?") + "channel=1&mobile=" + AppController.mobile;
                Bundle bundle = new Bundle();
                bundle.putString("url", str);
                bundle.putBoolean("show_top_part", true);
                appController.openActivity(this, WebViewActivity.class, bundle);
            } else {
                Toast.makeText(this, "暂不支持此二维码，请扫码重试", Toast.LENGTH_LONG).show();
                // After two seconds the handler is re-registered and the camera restarts on the
                // main thread; the error branch does the same so the scanner is not left stopped,
                // and both clear the field so onStop has nothing left to cancel.
                reactivateScannerAfterWrongScan = Completable.timer(2, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            scannerView.setResultHandler(ScanQrCodeActivity.this);
                            scannerView.startCamera();
                            reactivateScannerAfterWrongScan = null;
                        }, throwable -> {
                            throwable.printStackTrace();
                            scannerView.setResultHandler(ScanQrCodeActivity.this);
                            scannerView.startCamera();
                            reactivateScannerAfterWrongScan = null;
                        });
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static boolean isAppLink(String url) {
        if (url == null) return false;
        // Whitespace is trimmed before parsing, and a string with no scheme or host, such as plain
        // text, is rejected.
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return false;
        scheme = scheme.toLowerCase();
        if (!scheme.equals("http") && !scheme.equals("https")) return false;
        host = host.toLowerCase();
        // The comparison ignores case. The leading dot means a host that only ends in the same
        // letters, with no dot boundary before them, does not match.
        return host.equals("healthapp.example") || host.endsWith(".healthapp.example");
    }
}
