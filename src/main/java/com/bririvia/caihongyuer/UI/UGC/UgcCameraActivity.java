/*
 * Runs a full-screen capture screen that returns one photo or video to the activity that started
 * it for a result. A small status machine in currentCameraStatus drives the flow: a tap calls
 * takePhoto, and a long press calls recordVideo when video is allowed. The camera listener then
 * either saves a JPEG on an IO thread and shows it in openPhoto, or stops the countdown and shows
 * the clip in onVideoFinishedRecording. Both preview sheets send the same result extras ("file",
 * "is_image" and the data Uri) before finishing. onResume and onPause start and stop the camera,
 * the orientation listener and the recording timer, and the orientation listener turns the back
 * and switch-camera buttons to match the device.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;
import com.bririvia.caihongyuer.Utility.CameraActivity;
import com.bririvia.caihongyuer.Utility.DimensionManager;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.SessionType;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.sprylab.android.widget.TextureVideoView;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class UgcCameraActivity extends AppCompatActivity {
    /**
     * Status values for currentCameraStatus. Click handlers act only in IDLE, or stop recording in
     * RECORDING_VIDEO. BUSY matches no handler branch, so input is ignored while a capture is
     * being finished or saved.
     */
    private final int CAMERA_ACTION_STATUS_IDLE = 0;
    private final int CAMERA_STATUS_RECORDING_VIDEO = 10;
    private final int CAMERA_STATUS_TAKE_PHOTO = 20;
    private final int CAMERA_STATUS_BUSY = 30;
    private int currentCameraStatus = CAMERA_ACTION_STATUS_IDLE;
    private AppController appController;
    private View back;
    private View camera_button_card_background_layout;
    /**
     * Holds the 100 ms countdown subscription while recording. Disposing it runs its doOnDispose
     * block, which puts the shutter button back to its idle look.
     */
    private Disposable videoRecordingDisposable;
    private BottomSheetBehavior imagePreviewBottomSheet;
    private boolean isInPhotoMode = true;
    private Facing camera_face = Facing.BACK;
    /**
     * The single current output file. prepareCameraFile deletes the previous one before replacing
     * it, and the back button nulls it so no result is sent.
     */
    private File cameraFile;
    private TextView video_record_duration;
    private CardView camera_button_card;
    private OrientationManager orientationManager;
    private ImageView image_preview;
    private ProgressWheel videoSpinner;
    private View switch_camera;
    private CameraView cameraView;
    private BottomSheetBehavior videoPreviewBottomSheet;
    private TextureVideoView previewVideoView;

    /**
     * Starts the screen for a result. The caller receives RESULT_OK with the file extras only
     * after the user presses send in a preview.
     */
    public static void open(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, UgcCameraActivity.class), requestCode);
        activity.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * Clears playback and the tag. A null tag tells the expanded-sheet callback to load the clip
     * again next time.
     */
    private void resetVideoView() {
        if (previewVideoView != null) {
            try {
                previewVideoView.stopPlayback();
                previewVideoView.setVideoURI(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            previewVideoView.setTag(null);
        }
    }

    /**
     * Builds the video preview sheet on first use only, then expands it on every call. Expanding
     * triggers onStateChanged, which loads cameraFile into the player.
     */
    private void onVideoFinishedRecording() {
        if (videoPreviewBottomSheet == null) {
            View videoPreview = findViewById(R.id.video_preview_bottom_sheet);
            videoPreviewBottomSheet = BottomSheetBehavior.from(videoPreview);
            previewVideoView = videoPreview.findViewById(R.id.video_view);
            videoPreview.findViewById(R.id.cancel).setOnClickListener(v -> {
                try {
                    videoPreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Sets the result only when a file exists. In every case it then leaves through
            // onBackPressed, which finishes with whatever result was set.
            videoPreview.findViewById(R.id.send_video).setOnClickListener(v -> {
                if (cameraFile != null) {
                    Intent intent = new Intent();
                    intent.putExtra("file", cameraFile.getAbsoluteFile());
                    intent.putExtra("is_image", cameraFile.getName().endsWith(".jpg"));
                    intent.setData(Uri.fromFile(cameraFile));
                    setResult(Activity.RESULT_OK, intent);
                }
                onBackPressed();
            });
            // A non-null tag marks the clip as loaded, so expanding the sheet again does not
            // reload a clip that is already playing.
            previewVideoView.setOnPreparedListener(mp -> {
                previewVideoView.start();
                mp.setLooping(true);
                previewVideoView.setTag("");
            });
            // Returning true marks the error as handled. Collapsing the sheet then resets the
            // player and returns the camera to picture mode.
            previewVideoView.setOnErrorListener((mp, what, extra) -> {
                videoPreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return true;
            });
            videoPreviewBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    try {
                        if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                        {
                            resetVideoView();
                            // Collapsing always puts the camera back into picture sessions, so the
                            // next tap takes a photo without switching modes first.
                            cameraView.setSessionType(SessionType.PICTURE);
                        } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                            if (previewVideoView.getTag() == null) {
                                previewVideoView.setVideoURI(Uri.fromFile(cameraFile));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }
        videoPreviewBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ugc_camera);
        try {
            boolean support_video = true;
            // Callers may pass support_video=false to hide recording. When the extra is missing,
            // video stays enabled.
            if (getIntent().getExtras() != null)
                support_video = getIntent().getExtras().getBoolean("support_video", true);
            //相机
            cameraView = findViewById(R.id.camera);
            cameraView.setFlash(Flash.OFF);
            camera_button_card = findViewById(R.id.camera_button_card);

            appController = (AppController) getApplication();
            back = findViewById(R.id.back);
            video_record_duration = findViewById(R.id.video_record_duration);
            camera_button_card_background_layout = findViewById(R.id.camera_button_card_background_layout);
            // Passed a null listener, so this manager only rotates the buttons and reports no
            // orientation changes.
            orientationManager = new OrientationManager(this, SensorManager.SENSOR_DELAY_NORMAL, null);
            orientationManager.enable();
            videoSpinner = findViewById(R.id.videoSpinner);
            currentCameraStatus = CAMERA_ACTION_STATUS_IDLE;
            switch_camera = findViewById(R.id.switch_camera);
            switch_camera.setOnClickListener(v -> {
                try {
                    animateClicks(switch_camera);
                    // The camera is switched only while idle, so facing cannot change in the
                    // middle of a capture or a save.
                    if (currentCameraStatus == CAMERA_ACTION_STATUS_IDLE) {
                        if (camera_face == Facing.FRONT) {
                            camera_face = Facing.BACK;
                        } else {
                            camera_face = Facing.FRONT;
                        }
                        cameraView.setFacing(camera_face);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Clearing cameraFile keeps any earlier capture from being reported back. The activity
            // finishes with no result set.
            back.setOnClickListener(v -> {
                cameraFile = null;
                onBackPressed();
            });
            View camera_button_card_layout = findViewById(R.id.camera_button_card_layout);
            if (support_video) { //支持摄影
                // Long press starts recording when idle and stops it if recording is already under
                // way. Returning true consumes the event, so the click listener does not also take
                // a photo.
                camera_button_card_layout.setOnLongClickListener(v -> {
                    try {
                        if (currentCameraStatus == CAMERA_ACTION_STATUS_IDLE) {
                            if (isInPhotoMode) {
                                cameraView.setSessionType(SessionType.VIDEO);
                                isInPhotoMode = false;
                            }
                            recordVideo();
                            animateClicks(camera_button_card);
                        } else if (currentCameraStatus == CAMERA_STATUS_TAKE_PHOTO) {
                            return true;
                        } else if (currentCameraStatus == CAMERA_STATUS_RECORDING_VIDEO) {
                            currentCameraStatus = CAMERA_STATUS_BUSY;
                            cameraView.stopCapturingVideo();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                });
                // Lifting the finger ends a press-and-hold recording. Returning false in the other
                // cases lets the view still detect clicks and long presses.
                camera_button_card_layout.setOnTouchListener((v, event) -> {
                    //触摸屏幕
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (currentCameraStatus == CAMERA_STATUS_RECORDING_VIDEO) {
                            currentCameraStatus = CAMERA_STATUS_BUSY;
                            cameraView.stopCapturingVideo();
                            return true;
                        }
                    }
                    return false;
                });
            }
            // A tap takes a photo when idle, and also works as a stop button while recording.
            camera_button_card_layout.setOnClickListener(v -> {
                try {
                    if (currentCameraStatus == CAMERA_ACTION_STATUS_IDLE) {
                        if (!isInPhotoMode) {
                            cameraView.setSessionType(SessionType.PICTURE);
                            isInPhotoMode = true;
                        }
                        takePhoto();
                        animateClicks(camera_button_card);
                    } else if (currentCameraStatus == CAMERA_STATUS_TAKE_PHOTO) {
                        return;
                    } else if (currentCameraStatus == CAMERA_STATUS_RECORDING_VIDEO) {
                        currentCameraStatus = CAMERA_STATUS_BUSY;
                        cameraView.stopCapturingVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            cameraView.addCameraListener(new CameraListener() {

                @Override
                public void onPictureTaken(byte[] picture) {
                    // Marked BUSY so taps are ignored while the picture is decoded and written.
                    // The status returns to IDLE on both the success and error paths.
                    currentCameraStatus = CAMERA_STATUS_BUSY;
                    super.onPictureTaken(picture);
                    // The decoded bitmap is resized, compressed at JPEG quality 100 and written on
                    // an IO thread. Only after the write completes does openPhoto run on the main
                    // thread to show the saved file.
                    CameraUtils.decodeBitmap(picture, bitmap -> Completable.fromAction(() -> {
                        prepareCameraFile(".jpg");
                        FileOutputStream out = new FileOutputStream(cameraFile);
                        appController.getResizedBitmap(bitmap, 1500).compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                        currentCameraStatus = CAMERA_ACTION_STATUS_IDLE;
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> openPhoto(), e -> {
                        e.printStackTrace();
                        currentCameraStatus = CAMERA_ACTION_STATUS_IDLE;
                    }));
                }

                @Override
                public void onVideoTaken(File video) {
                    super.onVideoTaken(video);
                    // Disposing the countdown restores the shutter button before the preview sheet
                    // opens.
                    currentCameraStatus = CAMERA_ACTION_STATUS_IDLE;
                    if (videoRecordingDisposable != null) {
                        videoRecordingDisposable.dispose();
                        videoRecordingDisposable = null;
                    }
                    onVideoFinishedRecording();
                }

                @Override
                public void onOrientationChanged(int orientation) {
                    super.onOrientationChanged(orientation);
                }
            });
        } catch (Exception e) {
            // Any failure while wiring up the views or the camera closes the screen instead of
            // leaving it half set up.
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Starts recording into a fresh .mp4 file and shrinks the shutter to a 20dp square with radius
     * 2. A 100 ms ticker then counts down from 20 seconds.
     */
    private void recordVideo() {
        cameraView.setSessionType(SessionType.VIDEO);
        isInPhotoMode = false;
        prepareCameraFile(".mp4");
        cameraView.startCapturingVideo(cameraFile);
        currentCameraStatus = CAMERA_STATUS_RECORDING_VIDEO;
        video_record_duration.setText("20");
        final long startingTime = System.currentTimeMillis();
        videoSpinner.setInstantProgress(0);
        videoSpinner.setVisibility(View.VISIBLE);
        videoSpinner.setLinearProgress(true);
        camera_button_card_background_layout.setBackgroundResource(R.drawable.cornered_background_color_icons_35_dp_outer_4dp);
        camera_button_card.setRadius(appController.returnPixelFromDPI(2));
        ViewGroup.LayoutParams params = camera_button_card.getLayoutParams();
        params.height = appController.returnPixelFromDPI(20);
        params.width = appController.returnPixelFromDPI(20);
        camera_button_card.setLayoutParams(params);
        // With the pattern "#.0", 5.5 s elapsed shows "14.5", and 19.5 s elapsed shows ".5"
        // because no integer digit is forced.
        DecimalFormat decimalFormat = new DecimalFormat("#.0");
        // doOnDispose restores the 52dp button with radius 26, which is half its width and so
        // makes it round again, along with the hint text. This runs however the timer ends: on the
        // 20 s limit, in onVideoTaken, or in onPause.
        videoRecordingDisposable = Observable.interval(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).doOnDispose(() -> {
            videoSpinner.setVisibility(View.GONE);
            camera_button_card_background_layout.setBackgroundResource(R.drawable.cornered_background_white_35_dp_outer_4dp);
            camera_button_card.setRadius(appController.returnPixelFromDPI(26));
            params.height = appController.returnPixelFromDPI(52);
            params.width = appController.returnPixelFromDPI(52);
            camera_button_card.setLayoutParams(params);
            video_record_duration.setText("点击拍摄，按住录视频");
        }).subscribe(interval -> {
            // Elapsed time is measured from the wall clock rather than by counting ticks. For
            // example, 5500 ms elapsed sets the spinner to 5500 / 20000 = 0.275.
            long duration = System.currentTimeMillis() - startingTime;
            double durationSeconds = ((double) duration) / 1000.0;
            if (durationSeconds < 20) {
                video_record_duration.setText(decimalFormat.format(20 - durationSeconds));
                videoSpinner.setInstantProgress(duration / 20000f);
            } else {
                // At 20 s the timer disposes itself before stopping the capture. onVideoTaken then
                // finds it already null.
                if (videoRecordingDisposable != null) {
                    videoRecordingDisposable.dispose();
                    videoRecordingDisposable = null;
                }
                // Set to BUSY so taps cannot start anything until onVideoTaken sets IDLE again.
                currentCameraStatus = CAMERA_STATUS_BUSY;
                cameraView.stopCapturingVideo();
            }
        });
    }

    private void animateClicks(View view) {
        YoYo.with(Techniques.Pulse).duration(300).playOn(view);
    }

    /**
     * Switches to a picture session and marks TAKE_PHOTO. onPictureTaken moves the status on to
     * BUSY and then back to IDLE.
     */
    private void takePhoto() {
        cameraView.setSessionType(SessionType.PICTURE);
        isInPhotoMode = true;
        currentCameraStatus = CAMERA_STATUS_TAKE_PHOTO;
        cameraView.capturePicture();
    }

    /**
     * If the app's temporary-file helper throws, the fallback builds a timestamp name in the app's
     * external files directory. When that directory is null, the path is just the bare file name.
     */
    private void prepareCameraFile(String suffix) {
        try {
            if (cameraFile != null) {
                cameraFile.delete();
            }
            cameraFile = appController.appFileManager.getTemporarlyFile(suffix);
        } catch (Exception e) {
            e.printStackTrace();
            File externalFilesDir = getExternalFilesDir(null);
            cameraFile = new File((externalFilesDir == null ? "" : externalFilesDir.getAbsolutePath() + "/") + System.currentTimeMillis() + suffix);
        }
    }

    /**
     * Builds the image preview sheet once and then shows the saved JPEG scaled to the screen width
     * and to the screen height minus 100dp.
     */
    private void openPhoto() {
        if (imagePreviewBottomSheet == null) {
            View imageLayout = findViewById(R.id.image_preview_bottom_sheet);
            imagePreviewBottomSheet = BottomSheetBehavior.from(imageLayout);
            image_preview = imageLayout.findViewById(R.id.image_preview);
            // An empty listener makes the sheet clickable, so taps on it are handled by the sheet
            // and not by the camera views beneath it.
            imageLayout.setOnClickListener(v -> {
            });
            imageLayout.findViewById(R.id.cancel).setOnClickListener(v -> imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
            imageLayout.findViewById(R.id.send_image).setOnClickListener(v -> {
                if (cameraFile != null) {
                    Intent intent = new Intent();
                    intent.putExtra("file", cameraFile.getAbsoluteFile());
                    intent.putExtra("is_image", cameraFile.getName().endsWith(".jpg"));
                    intent.setData(Uri.fromFile(cameraFile));
                    setResult(Activity.RESULT_OK, intent);
                }
                onBackPressed();
            });
            imagePreviewBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Any drag snaps the sheet back to expanded, so only the cancel button can
                    // collapse it.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }
        appController.setScaledBitmapFromUri(Uri.fromFile(cameraFile), DimensionManager.getScreenWidth(UgcCameraActivity.this), DimensionManager.getScreenHeight(UgcCameraActivity.this) - appController.returnPixelFromDPI(100), image_preview);
        imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-enabled here because onPause disables it. The status is reset so a capture cut off by
        // pausing does not leave the buttons locked.
        orientationManager.enable();
        cameraView.start();
        currentCameraStatus = CAMERA_ACTION_STATUS_IDLE;
    }

    @Override
    protected void onPause() {
        // Disposing the timer during a recording also runs its restore block, so the button is
        // back to normal when the screen resumes.
        if (videoRecordingDisposable != null) {
            videoRecordingDisposable.dispose();
            videoRecordingDisposable = null;
        }
        camera_button_card.setCardBackgroundColor(AppController.colorAccent);
        resetVideoView();
        cameraView.stop();
        orientationManager.disable();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Turns raw device angles into four screen orientations, rotates the buttons to match, and
     * tells a listener only when the orientation actually changes.
     */
    class OrientationManager extends OrientationEventListener {

        private OrientationListener listener;
        private ScreenOrientation screenOrientation;

        /**
         * Only this constructor starts screenOrientation at PORTRAIT. With the other two it starts
         * null, so the first valid reading always counts as a change.
         */
        public OrientationManager(Context context, int rate, OrientationListener listener) {
            super(context, rate);
            setListener(listener);
            screenOrientation = ScreenOrientation.PORTRAIT;
        }

        public OrientationManager(Context context, int rate) {
            super(context, rate);
        }

        public OrientationManager(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int i) {
            // The framework reports -1 when the device orientation is unknown, for example when
            // the device is lying flat. Those readings are skipped.
            if (i == -1) {
                return;
            }
            ScreenOrientation tempOrientation = ScreenOrientation.PORTRAIT;
            // Checks run in order, so shared edges go to the earlier range: 140 is
            // REVERSED_LANDSCAPE and 220 is REVERSED_PORTRAIT. Values such as 30 or 330 fall
            // through to PORTRAIT with rotation 0.
            if (i >= 60 && i <= 140) {
                tempOrientation = ScreenOrientation.REVERSED_LANDSCAPE;
                rotateButtons(270);
            } else if (i >= 140 && i <= 220) {
                tempOrientation = ScreenOrientation.REVERSED_PORTRAIT;
                rotateButtons(180);
            } else if (i >= 220 && i <= 300) {
                tempOrientation = ScreenOrientation.LANDSCAPE;
                rotateButtons(90);
            } else {
                tempOrientation = ScreenOrientation.PORTRAIT;
                rotateButtons(0);
            }
            // The buttons are rotated on every reading, but the listener is called only on a
            // change from the last stored orientation.
            if (tempOrientation != screenOrientation) {
                screenOrientation = tempOrientation;
                if (listener != null) {
                    listener.onOrientationChange(screenOrientation);
                }
            }
        }

        public void setListener(OrientationListener listener) {
            this.listener = listener;
        }
    }

    private interface OrientationListener {
        void onOrientationChange(ScreenOrientation screenOrientation);
    }

    private enum ScreenOrientation {
        REVERSED_LANDSCAPE, LANDSCAPE, PORTRAIT, REVERSED_PORTRAIT
    }

    /**
     * Starts at 0 to match the buttons' initial rotation, so a portrait reading at startup does
     * not start an animation.
     */
    private int lastRotatedDegrees = 0;

    /**
     * Animates the back and switch-camera buttons only when the target angle differs from the last
     * one. This avoids restarting the animation on each sensor event.
     */
    private void rotateButtons(int rotateDegrees) {
        try {
            if (rotateDegrees != lastRotatedDegrees) {
                lastRotatedDegrees = rotateDegrees;
                back.animate().rotation(rotateDegrees).start();
                switch_camera.animate().rotation(rotateDegrees).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
