/*
 * Per-page callbacks; ViewPagerAdapter calls resume, pause, destroy, selection and unselection
 * hooks on stored items.
 */
package com.bririvia.caihongyuer.UI.SharedViews;

public interface ViewPagerItem {
    void onResume();

    void onPause();

    void onPageCreated();

    void onPageDestroyed();

    void onPageSelected();

    void onPageUnSelected(int index);
}
