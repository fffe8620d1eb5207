/*
 * Lets the user set two vaccination-record photos and returns the resulting image URL list to the
 * caller. A slot is filled either from URLs passed in the launching intent or from the gallery.
 * Picked images wait in image_1/image_2 until confirm is tapped. Confirm fetches an upload token,
 * uploads each pending picture to Qiniu storage in slot order, and merges the returned keys into
 * vaccineBook. It then shows a coupon dialog whose close button hands vaccineBook back as the
 * activity result. Each preview's tag marks whether its slot is filled, and confirm checks those
 * tags before doing anything.
 */
package com.bririvia.caihongyuer.UI.User;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.UI.SharedViews.SimpleDialog;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditBabyVaccineImageActivity extends AppCompatActivity {

    /**
     * Local picture chosen for the first slot and not yet uploaded; null when the slot shows a
     * server URL or was cleared.
     */
    private Uri image_1;
    private Uri image_2;

    /**
     * Built anew on each confirm, after the token arrives; uploadFile's Completables use it when
     * subscribed.
     */
    private UploadManager uploadManager;
    private AppController appController;
    private ImageView attach_baby_vaccine_1;
    private ImageView attach_baby_vaccine_2;
    private View delete_1, delete_2;
    private View confirm;
    private View spinner_layout;
    private ProgressWheel spinner;

    /**
     * Set by getToken and passed to every put, so it must be filled before the upload chain is
     * subscribed.
     */
    private String token;

    /**
     * Remote image URLs in slot order: filled from the intent extra in onCreate, overwritten or
     * extended by finalizePost, and sent back as a JSON array when the coupon dialog closes.
     */
    private List<String> vaccineBook = new ArrayList<>();

    /**
     * Only dims or brightens confirm; its click listener stays active and startUploadingContent
     * checks the tags itself. Because && binds tighter than ||, confirm is bright when both slots
     * have new picks, or when two server URLs were loaded and at least one slot has a new pick.
     * Example: launched with two URLs and the second replaced gives alpha 1; launched with one URL
     * and no picks gives 0.3.
     */
    private Runnable enableConfirmButton = () -> {
        if (vaccineBook.size() == 2 && (image_1 != null || image_2 != null) || image_1 != null && image_2 != null) {
            confirm.setAlpha(1f);
        } else {
            confirm.setAlpha(0.3f);
        }
    };

    /**
     * Disposing this in onDestroy trips the cancel flag that the upload options poll.
     */
    private Disposable uploadingDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_baby_vaccine_image);
        try {
            appController = (AppController) getApplication();
            findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
            confirm = findViewById(R.id.confirm);
            attach_baby_vaccine_1 = findViewById(R.id.attach_baby_vaccine_1);
            attach_baby_vaccine_2 = findViewById(R.id.attach_baby_vaccine_2);
            delete_1 = findViewById(R.id.delete_1);
            delete_2 = findViewById(R.id.delete_2);
            // Request codes 1 and 2 come back in onActivityResult to say which slot the picked
            // image belongs to.
            attach_baby_vaccine_1.setOnClickListener(v -> attachImage(1));
            attach_baby_vaccine_2.setOnClickListener(v -> attachImage(2));
            // Clearing a slot drops only the local pick and the tag; a server URL for the slot
            // stays in vaccineBook, and the null tag blocks confirm until the slot is filled
            // again.
            delete_1.setOnClickListener(v -> {
                image_1 = null;
                delete_1.setVisibility(View.INVISIBLE);
                attach_baby_vaccine_1.setImageResource(R.drawable.attach_baby_vaccine_1);
                attach_baby_vaccine_1.setScaleType(ImageView.ScaleType.FIT_XY);
                attach_baby_vaccine_1.setTag(null);
                enableConfirmButton.run();
            });
            delete_2.setOnClickListener(v -> {
                image_2 = null;
                delete_2.setVisibility(View.INVISIBLE);
                attach_baby_vaccine_2.setImageResource(R.drawable.attach_baby_vaccine_2);
                attach_baby_vaccine_2.setScaleType(ImageView.ScaleType.FIT_XY);
                attach_baby_vaccine_2.setTag(null);
                enableConfirmButton.run();
            });
            confirm.setOnClickListener(v -> startUploadingContent());
            spinner_layout = findViewById(R.id.spinner_layout);
            spinner = spinner_layout.findViewById(R.id.spinner);
            // Swallow clicks while the loading overlay is shown
            spinner_layout.setOnClickListener(v -> {
            });
            // Previews fill the screen width less 40dp; for example, a 1080px screen where
            // returnPixelFromDPI(40) gives 120 yields 960 x 711 (960 * 0.74153 = 711.87,
            // truncated).
            int desiredWidth = DimensionManager.getScreenWidth(this) - appController.returnPixelFromDPI(40);
            // Height-to-width ratio of the record previews
            int desiredHeight = (int) (desiredWidth * 0.74153);
            Bundle extras = getIntent().getExtras();
            // The info pop-up appears when there are no extras, or when the "data" array is empty
            // or missing, since a missing key falls back to "[]".
            if (extras == null) {
                SimpleDialog.showDialogForDrawable(this, R.drawable.attach_baby_vaccine_info_pop_up, DimensionManager.getScreenWidth(this) - appController.returnPixelFromDPI(80), (dialog, view) -> {
                    view.setOnClickListener(v -> {
                        dialog.dismiss();
                    });
                });
            } else {
                JSONArray data = new JSONArray(extras.getString("data", "[]"));
                // Slot 2 is filled only when slot 1 was, so a one-element array lands in the first
                // slot; tag "" marks a slot as filled for startUploadingContent.
                if (data.length() > 0) {
                    vaccineBook.add(data.getString(0));
                    ViewGroup.LayoutParams params = attach_baby_vaccine_1.getLayoutParams();
                    params.width = desiredWidth;
                    params.height = desiredHeight;
                    attach_baby_vaccine_1.setLayoutParams(params);
                    attach_baby_vaccine_1.setImageBitmap(null);
                    attach_baby_vaccine_1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    appController.imageLoader.downloadCustomURL(data.getString(0), attach_baby_vaccine_1, desiredWidth, desiredHeight);
                    delete_1.setVisibility(View.VISIBLE);
                    attach_baby_vaccine_1.setTag("");
                    if (data.length() > 1) {
                        vaccineBook.add(data.getString(1));
                        ViewGroup.LayoutParams paramsEx = attach_baby_vaccine_2.getLayoutParams();
                        paramsEx.width = desiredWidth;
                        paramsEx.height = desiredHeight;
                        attach_baby_vaccine_2.setLayoutParams(paramsEx);
                        attach_baby_vaccine_2.setImageBitmap(null);
                        attach_baby_vaccine_2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        appController.imageLoader.downloadCustomURL(data.getString(1), attach_baby_vaccine_2, desiredWidth, desiredHeight);
                        attach_baby_vaccine_2.setTag("");
                        delete_2.setVisibility(View.VISIBLE);
                    }
                } else {
                    SimpleDialog.showDialogForDrawable(this, R.drawable.attach_baby_vaccine_info_pop_up, DimensionManager.getScreenWidth(this) - appController.returnPixelFromDPI(80), (dialog, view) -> {
                        view.setOnClickListener(v -> {
                            dialog.dismiss();
                        });
                    });
                }
            }
            enableConfirmButton.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing this dialog is the only path that sets RESULT_OK with the updated URL array and
     * leaves the screen.
     */
    private void showCouponLayout() {
        SimpleDialog.showDialogForLayout(this,
                R.layout.attach_baby_info_coupon, appController.returnPixelFromDPI(300), (dialog, view) -> {
            view.findViewById(R.id.close_dialog).setOnClickListener(v -> {
                dialog.dismiss();
                Intent data = new Intent();
                data.putExtra("data", new JSONArray(this.vaccineBook).toString());
                setResult(Activity.RESULT_OK, data);
                onBackPressed();
            });
            View baby_coupon_layout = view.findViewById(R.id.baby_coupon_layout);
            // The coupon area stays hidden until this request succeeds and fills in description
            // and amount; on a server refusal the message is toasted and the close button still
            // works.
            appController.getTokenUserAction("https://test-api.babyhealth.example/common/user/userBaby/fakeData", new JSONObject(), status -> {
                if (status.succes) {
                    JSONObject coupon = status.data.getJSONObject("data");
                    appController.setTextOnTextView(view, R.id.baby_coupon_name, coupon.optString("description"));
                    appController.setTextOnTextView(view, R.id.baby_coupon_discount, coupon.optString("amount"));
                    baby_coupon_layout.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                    System.out.println(status.data);
                }
            }, Throwable::printStackTrace);
            baby_coupon_layout.setVisibility(View.INVISIBLE);
        });
    }

    private void attachImage(int requestCode) {
        Set<MimeType> mimeTypes = new HashSet<>();
        mimeTypes.add(MimeType.JPEG);
        mimeTypes.add(MimeType.PNG);
        requestPermission(() ->
                Matisse.from(this)
                        .choose(mimeTypes)
                        .countable(true)
                        .maxSelectable(1)
                        .theme(R.style.Matisse_Zhihu)
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                        .thumbnailScale(0.85f)
                        .imageEngine(new GlideEngine())
                        .forResult(requestCode));
    }

    /**
     * If storage permission is missing, the action is dropped after the system prompt, so the user
     * must tap the slot again once it is granted. Below Android M the permission comes with
     * install, so the action runs directly.
     */
    protected void requestPermission(Runnable performWhenPermissionGranted) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                runOnUiThread(performWhenPermissionGranted);
            } else {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        } else {
            runOnUiThread(performWhenPermissionGranted);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                Uri uri = Matisse.obtainResult(data).get(0);
                if (requestCode == 1) {
                    // Copies the view's measured size into its layout params so the preview keeps
                    // that size, and the bitmap is decoded to the same dimensions.
                    int newHeight = attach_baby_vaccine_1.getHeight();
                    int newWidth = attach_baby_vaccine_1.getWidth();
                    ViewGroup.LayoutParams params = attach_baby_vaccine_1.getLayoutParams();
                    params.height = newHeight;
                    params.width = newWidth;
                    attach_baby_vaccine_1.setLayoutParams(params);
                    this.image_1 = uri;
                    delete_1.setVisibility(View.VISIBLE);
                    appController.setScaledBitmapFromUri(uri, newWidth, newHeight, attach_baby_vaccine_1);
                    attach_baby_vaccine_1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    attach_baby_vaccine_1.setTag("");
                } else if (requestCode == 2) {
                    int newHeight = attach_baby_vaccine_2.getHeight();
                    int newWidth = attach_baby_vaccine_2.getWidth();
                    ViewGroup.LayoutParams params = attach_baby_vaccine_2.getLayoutParams();
                    params.height = newHeight;
                    params.width = newWidth;
                    attach_baby_vaccine_2.setLayoutParams(params);
                    this.image_2 = uri;
                    delete_2.setVisibility(View.VISIBLE);
                    appController.setScaledBitmapFromUri(uri, newWidth, newHeight, attach_baby_vaccine_2);
                    attach_baby_vaccine_2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    attach_baby_vaccine_2.setTag("");
                }
                enableConfirmButton.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    @Override
    protected void onDestroy() {
        // Disposing runs the doOnDispose hook in uploadFile, setting isCancelled so an in-flight
        // put is told to stop.
        super.onDestroy();
        try {
            if (uploadingDisposable != null) {
                uploadingDisposable.dispose();
                uploadingDisposable = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs performWhenSucceed after storing the token. Otherwise it runs performWhenFailed on a
     * server refusal, a network error, or an exception thrown while issuing the request.
     */
    private void getToken(Runnable performWhenSucceed, Runnable performWhenFailed) {
        try {
            appController.getTokenUserAction("https://test-api.babyhealth.example/common/review/file/imgUpToken", new JSONObject(), status -> {
                if (status.succes) {
                    token = status.data.getJSONObject("data").getString("token");
                    performWhenSucceed.run();
                } else {
                    System.out.println(status.data);
                    Toast.makeText(this, status.data.optString("msg"), Toast.LENGTH_LONG).show();
                    performWhenFailed.run();
                }
            }, error -> performWhenFailed.run());
        } catch (Exception e) {
            e.printStackTrace();
            performWhenFailed.run();
        }
    }

    private void startLoadingAnimation() {
        spinner_layout.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        spinner.spin();
    }

    private void endLoadingAnimation() {
        spinner_layout.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        spinner.stopSpinning();
    }

    private void startUploadingContent() {
        // Slots are checked in order, so with both empty only the first-slot message shows. A
        // server URL and a fresh pick both set the tag, so a slot loaded from the intent needs no
        // new pick.
        if (attach_baby_vaccine_1.getTag() == null) {
            Toast.makeText(this, "请上传第一张接种记录", Toast.LENGTH_LONG).show();
        } else if (attach_baby_vaccine_2.getTag() == null) {
            Toast.makeText(this, "请上传第二张接种记录", Toast.LENGTH_LONG).show();
        } else {
            getToken(() -> {
                Configuration config = new Configuration.Builder()
                        .connectTimeout(10)
                        .useHttps(true)
                        .responseTimeout(60)
                        .zone(FixedZone.zone2)
                        .build();

                uploadManager = new UploadManager(config);
                // Only slots with new picks are uploaded; untouched server URLs are kept. With no
                // picks the list is empty, so concat completes at once and goes straight to
                // finalizePost.
                List<Completable> uploadingList = new ArrayList<>();
                if (image_1 != null) {
                    // Each upload gets a fresh random key (an MD5 of a UUID plus ".jpg"), so a new
                    // picture never lands on an earlier object's key.
                    uploadingList.add(uploadFile(0, appController.uriToFile(this, image_1),
                            AppController.md5(UUID.randomUUID().toString()) + ".jpg", "image/jpeg"));
                }
                if (image_2 != null) {
                    uploadingList.add(uploadFile(1, appController.uriToFile(this, image_2),
                            AppController.md5(UUID.randomUUID().toString()) + ".jpg", "image/jpeg"));
                }
                // concat runs the uploads one after another, so uploadedFiles gets slot 0 before
                // slot 1, which finalizePost relies on when appending. The first failure stops the
                // chain before later uploads start.
                uploadingDisposable = Completable.concat(uploadingList).subscribe(this::finalizePost, error -> {
                    error.printStackTrace();
                    uploadingDisposable = null;
                    endLoadingAnimation();
                });
            }, this::endLoadingAnimation);
            // The overlay goes up once the token request is issued. The token failure callback or
            // an upload error takes it down.
            startLoadingAnimation();
        }
    }

    /**
     * Returned to the upload options as their cancel signal and set by doOnDispose.
     */
    boolean isCancelled = false;

    /**
     * Turns each response key into a public image URL and writes it at its slot index, appending
     * when the list is shorter. Example: launched with one URL and a new pick in slot 2, index 1
     * is not below size 1, so the URL is appended, giving [old, new].
     */
    private void finalizePost() {
        try {
            uploadingDisposable = null;
            for (Pair<Integer, JSONObject> data : uploadedFiles) {
                String url = "https://img.babyhealth.example/" + data.second.optString("key");
                int index = data.first;
                if (index < vaccineBook.size()) {
                    vaccineBook.set(index, url);
                } else {
                    vaccineBook.add(url);
                }
            }
            showCouponLayout();
        } catch (Exception e) {
            e.printStackTrace();
            endLoadingAnimation();
        }
    }

    /**
     * Slot index paired with the storage service's JSON response, added in completion order.
     */
    private List<Pair<Integer, JSONObject>> uploadedFiles = new ArrayList<>();

    /**
     * Wraps one put in a Completable that completes on success and errors with the service's error
     * text otherwise. Work is subscribed on the io scheduler and results come back on the main
     * thread, so finalizePost and the error handler can touch views.
     */
    private Completable uploadFile(final Integer integer, File file, String key, String contentType) {
        return Completable.create(emitter -> uploadManager.put(file, key, token, (key1, info, response) -> {
                    if (info.isOK()) {
                        System.out.println(response);
                        uploadedFiles.add(new Pair<>(integer, response));
                        emitter.onComplete();
                    } else {
                        emitter.onError(new RuntimeException(info.error));
                    }
                }, new UploadOptions(null, contentType, false, (key1, percent) -> System.out.println(key1 + " " + percent), () -> isCancelled)))
                .doOnDispose(() -> isCancelled = true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
