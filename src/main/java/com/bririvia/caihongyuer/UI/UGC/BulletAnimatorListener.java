/*
 * Removes a bullet-comment view from its FrameLayout lane once that view's slide animation ends.
 * The start, cancel and repeat callbacks do nothing.
 */
package com.bririvia.caihongyuer.UI.UGC;

import android.animation.Animator;
import android.view.View;
import android.widget.FrameLayout;

class BulletAnimatorListener implements Animator.AnimatorListener {
    final UgcVideoPostViewerActivity activity;
    final FrameLayout frameLayout;
    final View bulletLayout;

    BulletAnimatorListener(UgcVideoPostViewerActivity activity, FrameLayout frameLayout, View bulletLayout) {
        this.activity = activity;
        this.frameLayout = frameLayout;
        this.bulletLayout = bulletLayout;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Emptying the lane lets the activity's timer see it as free again, because it checks
        // getChildCount() == 0.
        frameLayout.removeView(bulletLayout);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
