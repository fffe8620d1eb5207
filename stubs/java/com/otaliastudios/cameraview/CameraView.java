// Plain stand-in for CameraView 1.x's CameraView (the camera device), written for this project
// from its call sites (CameraActivity, UgcCameraActivity). There is no camera: the view shows a
// plain dark area; capturePicture hands the listeners a real JPEG of one solid colour at the
// view's size, and startCapturingVideo/stopCapturingVideo write a real MP4 file (a container
// with the recorded duration and no tracks) and hand it to the listeners. Listeners are called
// on the main thread.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    private static final int SCENE_COLOR = Color.DKGRAY;

    private final List<CameraListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Facing facing = Facing.BACK;
    private Flash flash = Flash.OFF;
    private SessionType sessionType = SessionType.PICTURE;
    private File videoFile;
    private long videoStartedAt;

    public CameraView(Context context) {
        super(context);
        setBackgroundColor(SCENE_COLOR);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(SCENE_COLOR);
    }

    /**
     * Opens nothing, so no preview is ever shown, while the library's start() opens the camera and
     * starts its preview.
     */
    public void start() {
    }

    public void stop() {
        if (videoFile != null) {
            stopCapturingVideo();
        }
    }

    /**
     * Only drops the listeners: the library's destroy() also releases the camera and its worker
     * threads.
     */
    public void destroy() {
        listeners.clear();
    }

    /**
     * Only stored and never read again, so switching lens changes no capture, unlike the library,
     * which reopens the camera facing the other way.
     */
    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    /**
     * Only stored and never read again, so flash and torch have no effect here, unlike the
     * library.
     */
    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public void capturePicture() {
        int width = getWidth() > 0 ? getWidth() : 640;
        int height = getHeight() > 0 ? getHeight() : 480;
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(SCENE_COLOR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        frame.recycle();
        final byte[] jpeg = out.toByteArray();
        mainHandler.post(() -> {
            for (CameraListener listener : new ArrayList<>(listeners)) {
                listener.onPictureTaken(jpeg);
            }
        });
    }

    /**
     * Records nothing and ignores sessionType: it only remembers the file and the start time, and
     * the file is written when stopCapturingVideo runs.
     */
    public void startCapturingVideo(File file) {
        videoFile = file;
        videoStartedAt = SystemClock.elapsedRealtime();
    }

    public void stopCapturingVideo() {
        if (videoFile == null) {
            return;
        }
        final File video = videoFile;
        videoFile = null;
        try {
            writeEmptyMp4(video, SystemClock.elapsedRealtime() - videoStartedAt);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mainHandler.post(() -> {
            for (CameraListener listener : new ArrayList<>(listeners)) {
                listener.onVideoTaken(video);
            }
        });
    }

    // An ISO base media file: an 'ftyp' box, then a 'moov' box holding only the movie header
    // ('mvhd', version 0) with a 1000 Hz timescale and the given duration.
    private static void writeEmptyMp4(File file, long durationMs) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(24);
            out.writeBytes("ftyp");
            out.writeBytes("isom");
            out.writeInt(0x200);
            out.writeBytes("isom");
            out.writeBytes("mp41");

            out.writeInt(8 + 108);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0);                  // version 0, no flags
            out.writeInt(0);                  // creation time
            out.writeInt(0);                  // modification time
            out.writeInt(1000);               // timescale
            out.writeInt((int) durationMs);   // duration
            out.writeInt(0x00010000);         // rate 1.0
            out.writeShort(0x0100);           // volume 1.0
            out.write(new byte[10]);          // reserved
            int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
            for (int value : matrix) {
                out.writeInt(value);
            }
            out.write(new byte[24]);          // pre-defined
            out.writeInt(1);                  // next track id
        }
    }
}
