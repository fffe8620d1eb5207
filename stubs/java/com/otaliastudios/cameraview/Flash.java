// Stand-in for CameraView 1.x's Flash, written for this project from its call sites.
package com.otaliastudios.cameraview;

public enum Flash {
    /**
     * The library's Flash also has AUTO; it is absent here.
     */
    OFF, ON, TORCH
}
