// Stand-in for CameraView 1.x's SessionType, written for this project from its call sites.
package com.otaliastudios.cameraview;

public enum SessionType {
    PICTURE, VIDEO
}
