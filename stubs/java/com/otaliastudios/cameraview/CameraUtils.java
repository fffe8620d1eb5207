// Replacement for CameraView 1.x's CameraUtils, written for this project from its call sites:
// decodeBitmap decodes the JPEG with BitmapFactory off the main thread and calls back on the
// main thread.
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

public class CameraUtils {

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    public static void decodeBitmap(final byte[] source, final BitmapCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // The bitmap is decoded as stored: the library's decodeBitmap also turns it upright by
            // the JPEG's EXIF orientation, which this stub never reads.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
            mainHandler.post(() -> callback.onBitmapReady(bitmap));
        }).start();
    }
}
