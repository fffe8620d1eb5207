// Stand-in for CameraView 1.x's CameraListener, written for this project from its call sites
// (CameraActivity, UgcCameraActivity). CameraView (the camera device stand-in) calls it on the
// main thread.
package com.otaliastudios.cameraview;

import java.io.File;

public abstract class CameraListener {

    public void onPictureTaken(byte[] jpeg) {
    }

    public void onVideoTaken(File video) {
    }

    public void onOrientationChanged(int orientation) {
    }
}
