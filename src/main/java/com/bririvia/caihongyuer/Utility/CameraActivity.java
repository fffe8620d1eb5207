/*
 * Runs a full-screen camera that captures a photo or a video with a camera library view and
 * returns the captured file to the calling activity. A tap on the shutter card drives a small
 * status machine (idle, taking photo, recording, busy). A photo is decoded, resized and written to
 * a JPEG on an IO thread, then shown in an image bottom sheet. A video is written to an MP4 and
 * then opened in a video bottom sheet that can play and pause it. Each sheet's send button puts
 * the file, an is_image flag and its Uri into the result and closes. An orientation listener
 * rotates the controls to follow how the device is held, and the lifecycle methods start and stop
 * the camera and the sensor.
 */
package com.bririvia.caihongyuer.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.bririvia.caihongyuer.R;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.sprylab.android.widget.TextureVideoView;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

public class CameraActivity extends AppCompatActivity {

    /**
     * Status codes held in currentCameraStatus. The shutter and the camera switch act only in
     * idle. Busy covers the gap between a stop request or a photo save and the callback that
     * resets the status to idle.
     */
    private final int CAMERA_ACTION_STATUS_IDLE = 0;
    private final int CAMERA_STATUS_RECORDING_VIDEO = 10;
    private final int CAMERA_STATUS_TAKE_PHOTO = 20;
    private final int CAMERA_STATUS_BUSY = 30;

    /**
     * Starts this screen for a result, so the caller's onActivityResult receives the captured file
     * under the given request code.
     */
    public static void open(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, CameraActivity.class), requestCode);
        activity.overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    /**
     * currentCameraStatus has no initializer, so it is set to idle here before onCreate runs.
     */
    public CameraActivity() {
        currentCameraStatus = CAMERA_ACTION_STATUS_IDLE;
    }

    private OrientationManager orientationManager;
    private Disposable videoRecordingDisposable;
    private View switch_camera;
    private ImageView camera_flash;
    private ImageView switch_camera_action_type;
    private CameraView cameraView;
    private TextView camera_action_type, video_record_duration;
    private View camera_button_layout, back;
    private CardView camera_button_card;

    private int currentCameraStatus;
    private boolean flashIsOn = false;
    private boolean hdrIsOn = false;
    /**
     * The one file for the latest capture. prepareCameraFile deletes the previous file and
     * replaces this reference before each new capture.
     */
    private File cameraFile;
    /**
     * Only read in this class, so the shutter takes photos and the flash toggles between OFF and
     * ON rather than TORCH.
     */
    private boolean isInPhotoMode = true;
    private BottomSheetBehavior imagePreviewBottomSheet, videoPreviewBottomSheet;
    private ImageView image_preview, video_view_thumbnail;
    private TextureVideoView previewVideoView;
    private Facing camera_face = Facing.BACK;
    private AppController appController;
    /**
     * Request code that onActivityResult matches to forward an edited image as this screen's
     * result.
     */
    private final int EDIT_IMAGE = 10;
    private ImageView play_video_icon;

    /**
     * Stops and unloads the preview player and clears its tag, so the next tap on the play area
     * loads the file again instead of resuming. The tag is cleared even when stopping throws.
     */
    private void resetVideoView() {
        if (previewVideoView != null) {
            try {
                play_video_icon.setImageResource(R.drawable.ic_play_video);
                previewVideoView.stopPlayback();
                previewVideoView.setVideoURI(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            previewVideoView.setTag(null);
        }
    }

    /**
     * Binds the video preview sheet and its listeners on the first call only. Every call ends by
     * expanding the sheet, which triggers the thumbnail load in the state callback.
     */
    private void onVideoFinishedRecording() {
        if (videoPreviewBottomSheet == null) {
            View view = findViewById(R.id.video_preview_bottom_sheet);
            videoPreviewBottomSheet = BottomSheetBehavior.from(view);
            previewVideoView = view.findViewById(R.id.video_view);
            video_view_thumbnail = view.findViewById(R.id.video_view_thumbnail);
            view.findViewById(R.id.cancel).setOnClickListener(v -> {
                try {
                    videoPreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            view.findViewById(R.id.send_video).setOnClickListener(v -> {
                // A recorded file ends in .mp4, so is_image is false here. With no file the screen
                // closes without setting a result.
                if (cameraFile != null) {
                    Intent intent = new Intent();
                    intent.putExtra("file", cameraFile.getAbsoluteFile());
                    intent.putExtra("is_image", cameraFile.getName().endsWith(".jpg"));
                    intent.setData(Uri.fromFile(cameraFile));
                    setResult(RESULT_OK, intent);
                }
                CameraActivity.this.onBackPressed();
            });

            // The empty-string tag marks the video as loaded, so later taps on the play area
            // toggle pause and start instead of reloading the Uri.
            previewVideoView.setOnPreparedListener(mp -> {
                previewVideoView.start();
                previewVideoView.setTag("");
                play_video_icon.setImageResource(R.drawable.ic_pause);
                video_view_thumbnail.setVisibility(View.INVISIBLE);
            });

            previewVideoView.setOnCompletionListener(mp -> {
                play_video_icon.setImageResource(R.drawable.ic_play_video);
                video_view_thumbnail.setVisibility(View.INVISIBLE);
            });
            // Assigned after the listeners that use it, which is safe because those listeners only
            // run after this block has finished.
            play_video_icon = view.findViewById(R.id.play_video_icon);

            // Three cases: nothing loaded (tag null) loads the file, and the prepared listener
            // then starts it; playing pauses and shows the thumbnail; paused resumes and hides it.
            view.findViewById(R.id.play_video_layout).setOnClickListener(v -> {
                if (previewVideoView.getTag() == null)
                    previewVideoView.setVideoURI(Uri.fromFile(cameraFile));
                else if (previewVideoView.isPlaying()) {
                    previewVideoView.pause();
                    play_video_icon.setImageResource(R.drawable.ic_play_video);
                    video_view_thumbnail.setVisibility(View.VISIBLE);
                } else {
                    previewVideoView.start();
                    play_video_icon.setImageResource(R.drawable.ic_pause);
                    video_view_thumbnail.setVisibility(View.INVISIBLE);
                }
            });

            videoPreviewBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {

                    // Collapsing unloads the player so a later expansion starts from a fresh
                    // state. Expanding with nothing loaded shows the file's thumbnail scaled to
                    // the screen width.
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        resetVideoView();
                    } else {
                        try {
                            if (newState == BottomSheetBehavior.STATE_EXPANDED)
                                if (previewVideoView.getTag() == null) {
                                    video_view_thumbnail.setVisibility(View.VISIBLE);
                                    appController.mediaImageLoader.
                                            loadLocalVideoThumbnail(Uri.fromFile(cameraFile),
                                                    video_view_thumbnail, DimensionManager.getScreenWidth(CameraActivity.this));
                                }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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

        setContentView(R.layout.activity_camera);

        //setting up camera screen
        try {
            cameraView = findViewById(R.id.camera);
            cameraView.setFlash(Flash.OFF);
            camera_action_type = findViewById(R.id.camera_action_type);

            camera_button_layout = findViewById(R.id.camera_button_layout);
            camera_button_card = findViewById(R.id.camera_button_card);

            appController = (AppController) getApplication();


            back = findViewById(R.id.back);
            video_record_duration = findViewById(R.id.video_record_duration);

            // No listener is passed, so quadrant changes reach the controls only through
            // rotateButtons. onResume enables the sensor again.
            orientationManager = new OrientationManager(this, SensorManager.SENSOR_DELAY_NORMAL, null);
            orientationManager.enable();

            currentCameraStatus = CAMERA_ACTION_STATUS_IDLE;

            camera_flash = findViewById(R.id.camera_flash);
            // Ignored while the video preview is expanded. Photo mode uses ON, which fires at
            // capture; video mode uses TORCH, a steady light. flashIsOn flips after the mode is
            // set.
            camera_flash.setOnClickListener(view -> {
                if (videoPreviewBottomSheet != null && videoPreviewBottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    return;
                }
                animateClicks(camera_flash);
                if (isInPhotoMode) {
                    if (flashIsOn) {
                        cameraView.setFlash(Flash.OFF);
                        camera_flash.setImageResource(R.drawable.ic_flash_white_19_dp);
                    } else {
                        cameraView.setFlash(Flash.ON);
                        camera_flash.setImageResource(R.drawable.ic_flash_blue_19_dp);
                    }
                } else {
                    if (flashIsOn) {
                        cameraView.setFlash(Flash.OFF);
                        camera_flash.setImageResource(R.drawable.ic_flash_white_19_dp);
                    } else {
                        cameraView.setFlash(Flash.TORCH);
                        camera_flash.setImageResource(R.drawable.ic_flash_blue_19_dp);
                    }
                }
                flashIsOn = !flashIsOn;
            });
            switch_camera_action_type = findViewById(R.id.switch_camera_action_type);
            switch_camera_action_type.setVisibility(View.GONE);
            switch_camera = findViewById(R.id.switch_camera);
            switch_camera.setOnClickListener(view -> {
                try {
                    animateClicks(switch_camera);
                    // The lens is switched only when idle, so an ongoing capture or save is not
                    // disturbed.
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

            back.setOnClickListener(view -> {
                cameraFile = null;
                onBackPressed();
            });

            // In idle a tap starts a capture. During recording a second tap stops it and sets busy
            // until onVideoTaken returns the status to idle. In the take-photo and busy states
            // taps do nothing.
            camera_button_card.setOnClickListener(view -> {
                try {
                    if (currentCameraStatus == CAMERA_ACTION_STATUS_IDLE) {
                        if (isInPhotoMode) {
                            takePhoto();
                        } else {
                            recordVideo();
                        }
                        animateClicks(camera_button_card);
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
                public void onPictureTaken(byte[] jpeg) {
                    // Busy blocks the shutter while the JPEG is decoded and saved. The save runs
                    // on the IO thread with JPEG quality 100. The status goes back to idle on
                    // success and on error, and only success opens the preview on the main thread.
                    currentCameraStatus = CAMERA_STATUS_BUSY;
                    super.onPictureTaken(jpeg);
                    CameraUtils.decodeBitmap(jpeg, bitmap -> Completable.fromAction(() -> {
                        prepareCameraFile(".jpg");
                        FileOutputStream out = new FileOutputStream(cameraFile);
                        appController.getResizedBitmap(bitmap, 2000).compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                        currentCameraStatus = CAMERA_ACTION_STATUS_IDLE;
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> openPhoto(), throwable -> {
                        throwable.printStackTrace();
                        currentCameraStatus = CAMERA_ACTION_STATUS_IDLE;
                    }));
                }

                @Override
                public void onVideoTaken(File video) {
                    super.onVideoTaken(video);
                    // Resets the timer label, the shutter colour and the status, and stops the
                    // one-second ticker before opening the preview.
                    video_record_duration.setText("00:00");
                    video_record_duration.setVisibility(View.INVISIBLE);
                    currentCameraStatus = CAMERA_ACTION_STATUS_IDLE;
                    camera_button_card.setCardBackgroundColor(AppController.colorAccent.intValue());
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
            e.printStackTrace();
            onBackPressed();
        }
    }

    /**
     * Creates a new .mp4 file before capture starts, turns the shutter red and starts a ticker.
     * The interval's first tick arrives after one second with value 0, so the label receives 0,
     * then 1000, then 2000 ms from getTime.
     */
    private void recordVideo() {
        prepareCameraFile(".mp4");
        cameraView.startCapturingVideo(cameraFile);
        currentCameraStatus = CAMERA_STATUS_RECORDING_VIDEO;
        camera_button_card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.colorRed));
        video_record_duration.setText("00:00");
        video_record_duration.setVisibility(View.VISIBLE);
        videoRecordingDisposable = Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
            video_record_duration.setText(appController.getTime(aLong * 1000));
        });
    }

    /**
     * Plays a 300 ms pulse animation on the tapped control as touch feedback.
     */
    private void animateClicks(View view) {
        YoYo.with(Techniques.Pulse).duration(300).playOn(view);
    }


    private void takePhoto() {
        // The take-photo status blocks the shutter and the camera switch until onPictureTaken
        // marks the capture busy.
        currentCameraStatus = CAMERA_STATUS_TAKE_PHOTO;
        cameraView.capturePicture();
    }

    /**
     * Takes the file suffix, for example ".jpg" or ".mp4". Deleting the previous file keeps only
     * one capture on disk. If the app file manager throws, the file is named with the current
     * millis plus the suffix, inside the app's external files directory, or as a bare relative
     * name when that directory is null.
     */
    private void prepareCameraFile(String s) {
        try {
            if (cameraFile != null)
                cameraFile.delete();
            cameraFile = appController.appFileManager.getTemporarlyFile(s);
        } catch (Exception e) {
            e.printStackTrace();
            File dir = getExternalFilesDir(null);
            String folder = dir == null ? "" : dir.getAbsolutePath() + "/";
            cameraFile = new File(folder + System.currentTimeMillis() + s);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When an EDIT_IMAGE request returns OK, its data is passed on unchanged as this screen's
        // result, and the screen closes.
        if (resultCode == RESULT_OK && requestCode == EDIT_IMAGE) {
            setResult(RESULT_OK, data);
            cameraFile = null;
            CameraActivity.this.onBackPressed();
        }
    }


    /**
     * Binds the image preview sheet on the first call only, then loads the saved JPEG into it and
     * expands the sheet.
     */
    private void openPhoto() {

        if (imagePreviewBottomSheet == null) {
            View view = findViewById(R.id.image_preview_bottom_sheet);
            imagePreviewBottomSheet = BottomSheetBehavior.from(view);
            image_preview = view.findViewById(R.id.image_preview);
            // The empty click listener makes the sheet clickable, so taps on it are consumed and
            // do not reach the views behind it.
            view.setOnClickListener(view1 -> {

            });
            view.findViewById(R.id.cancel).setOnClickListener(v -> {
                imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            });
            view.findViewById(R.id.send_image).setOnClickListener(v -> {
                if (cameraFile != null) {
                    Intent intent = new Intent();
                    intent.putExtra("file", cameraFile.getAbsoluteFile());
                    intent.putExtra("is_image", cameraFile.getName().endsWith(".jpg"));
                    intent.setData(Uri.fromFile(cameraFile));
                    setResult(RESULT_OK, intent);
                }
                CameraActivity.this.onBackPressed();
            });

            imagePreviewBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Any drag is forced back to expanded, so the sheet can be closed only with
                    // the cancel button.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING)
                        imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }
        // Scales the image to the screen width and to the screen height minus 100 dp.
        appController.setScaledBitmapFromUri(Uri.fromFile(cameraFile), DimensionManager.getScreenWidth(this), DimensionManager.getScreenHeight(this) - appController.returnPixelFromDPI(100), image_preview);
        imagePreviewBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Restarts the camera and sensor and forces the status to idle, so a capture cut off by
     * onPause does not leave the shutter blocked.
     */
    @Override
    protected void onResume() {
        super.onResume();
        orientationManager.enable();
        cameraView.start();
        currentCameraStatus = CAMERA_ACTION_STATUS_IDLE;
    }

    @Override
    protected void onPause() {
        if (videoRecordingDisposable != null) {
            videoRecordingDisposable.dispose();
            videoRecordingDisposable = null;
        }
        video_record_duration.setVisibility(View.GONE);
        camera_button_card.setCardBackgroundColor(AppController.colorAccent.intValue());
        resetVideoView();
        cameraView.stop();
        orientationManager.disable();
        super.onPause();
    }


    /**
     * Releases the camera view's resources after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }

    /**
     * Plays the reverse slide animation on every exit, including the send and error paths that
     * call this method.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Callback for a change of quadrant. OrientationManager calls it only when the quadrant
     * differs from the previous one.
     */
    private interface OrientationListener {
        void onOrientationChange(ScreenOrientation screenOrientation);
    }

    /**
     * The four 90-degree quadrants that OrientationManager sorts sensor angles into.
     */
    private enum ScreenOrientation {
        REVERSED_LANDSCAPE, LANDSCAPE, PORTRAIT, REVERSED_PORTRAIT
    }

    /**
     * The last rotation applied to the controls, in degrees, so repeated sensor events for the
     * same quadrant do not restart the animations.
     */
    private int lastRotatedDegrees = 0;


    /**
     * Takes the angle in degrees and animates each of the six controls to it. Any failure is only
     * printed, so a missing view cannot stop the sensor callbacks.
     */
    private void rotateButtons(int i) {
        try {
            if (i != lastRotatedDegrees) {
                lastRotatedDegrees = i;
                back.animate().rotation(i).start();
                camera_flash.animate().rotation(i).start();
                switch_camera_action_type.animate().rotation(i).start();
                switch_camera.animate().rotation(i).start();
                camera_button_layout.animate().rotation(i).start();
                video_record_duration.animate().rotation(i).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns raw sensor angles into a quadrant. It calls rotateButtons on every event, which skips
     * repeats, and notifies the listener only when the quadrant changes.
     */
    class OrientationManager extends OrientationEventListener {

        private OrientationListener listener;
        private ScreenOrientation screenOrientation;

        /**
         * Starts from PORTRAIT. The other constructors leave the quadrant null, so their first
         * event always counts as a change.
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
            // ORIENTATION_UNKNOWN arrives when the device lies flat, and it is ignored so the
            // controls keep their last rotation.
            if (i == ORIENTATION_UNKNOWN)
                return;

            ScreenOrientation so;
            // The ranges share their edges, so the first matching branch wins: 140 gives
            // REVERSED_LANDSCAPE and 220 gives REVERSED_PORTRAIT. For example, 250 gives LANDSCAPE
            // with the controls at 90. Angles below 60 or above 300 fall to PORTRAIT at 0.
            if (i <= 140 && i >= 60) {
                so = ScreenOrientation.REVERSED_LANDSCAPE;
                rotateButtons(270);
            } else if (i <= 220 && i >= 140) {
                so = ScreenOrientation.REVERSED_PORTRAIT;
                rotateButtons(180);
            } else if (i <= 300 && i >= 220) {
                so = ScreenOrientation.LANDSCAPE;
                rotateButtons(90);
            } else {
                so = ScreenOrientation.PORTRAIT;
                rotateButtons(0);
            }

            // Only a real change of quadrant updates the stored value and reaches the listener.
            if (so != screenOrientation) {
                screenOrientation = so;
                if (listener != null)
                    listener.onOrientationChange(screenOrientation);
            }
        }

        public void setListener(OrientationListener listener) {
            this.listener = listener;
        }
    }


}
