/*
 * Runnable that keeps a VideoPlayer.Video, two views, four floats, a Runnable and a TextureView,
 * and on run calls that Video's _lambda$switchToFullScreenMode$26$VideoPlayer$Video with them.
 */
package com.bririvia.caihongyuer.Utility;

import android.view.TextureView;
import android.view.View;

public final class _$$Lambda$VideoPlayer$Video$ijiilEQ32CUN_Bc53KP1pZmm8IE implements Runnable {
    private final VideoPlayer.Video f$0;
    private final TextureView f$1;
    private final View f$2;
    private final float f$3;
    private final float f$4;
    private final float f$5;
    private final float f$6;
    private final View f$7;
    private final Runnable f$8;

    public _$$Lambda$VideoPlayer$Video$ijiilEQ32CUN_Bc53KP1pZmm8IE(VideoPlayer.Video video, View view, float f, float f2, float f3, float f4, View view2, Runnable runnable, TextureView textureView) {
        this.f$0 = video;
        this.f$2 = view;
        this.f$3 = f;
        this.f$4 = f2;
        this.f$5 = f3;
        this.f$6 = f4;
        this.f$7 = view2;
        this.f$8 = runnable;
        this.f$1 = textureView;
    }

    public final void run() {
        // The floats go out as f$3 to f$6 in constructor order; the TextureView, last in the
        // constructor, is also passed last.
        this.f$0._lambda$switchToFullScreenMode$26$VideoPlayer$Video(this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$1);
    }
}
