/*
 * Advances a ViewPager one page at a time on a timer and wraps from the last page back to the
 * first. startRotatingAdViewPager schedules the first move after 2 s and listens for page
 * selections, and every selection reschedules the next move. An automatic move clears the pending
 * timer first, so it reschedules for 2 s, while a swipe made with a timer pending waits 4 s.
 * stopRotatingAdViewPager cancels both the timer and the listener, and start calls it first so
 * listeners don't stack.
 */
package com.bririvia.caihongyuer.Utility;

import android.support.v4.view.ViewPager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class ViewPagerCourselAnimator {

    private ViewPager viewPager;
    private Disposable disposable;

    public ViewPagerCourselAnimator (ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    private void setViewPagerRotatingTimer () {
        boolean restartTime = disposable != null;
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }

        disposable = Single.timer(restartTime ? 4 : 2, TimeUnit.SECONDS).
            subscribeOn(AndroidSchedulers.mainThread()).
            observeOn(AndroidSchedulers.mainThread()).
            subscribe((aLong) -> {
                disposable = null;

                try {
                    int currentIndex = viewPager.getCurrentItem();
                    // A pager without an adapter throws here; the exception is caught and printed,
                    // and the rotation stops.
                    int maxIndex = viewPager.getAdapter().getCount() - 1;
                    // On the last page, 0 - currentIndex cancels the index out. With 5 pages, page
                    // 4 moves to 0 and page 2 moves to 3.
                    viewPager.setCurrentItem(currentIndex + (currentIndex < maxIndex ? 1 : 0 - currentIndex), true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }, (e) -> {
                e.printStackTrace();
                disposable = null;
            });
    }

    private ViewPager.OnPageChangeListener animationChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // Fires for both automatic and user page changes, so every change restarts the
            // countdown.
            setViewPagerRotatingTimer();
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    public void startRotatingAdViewPager () {
        stopRotatingAdViewPager();

        // Without an adapter there is nothing to rotate, so the timer and listener stay off.
        if (viewPager.getAdapter() != null) {
            setViewPagerRotatingTimer();

            viewPager.addOnPageChangeListener(animationChangeListener);
        }
    }

    public void stopRotatingAdViewPager () {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }

        viewPager.removeOnPageChangeListener(animationChangeListener);
    }
}
