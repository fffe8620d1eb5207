// Stand-in for CameraView 1.x's Facing, written for this project from its call sites.
package com.otaliastudios.cameraview;

public enum Facing {
    BACK, FRONT
}
