/*
 * Declares resume, pause and destroy callbacks; ViewPagerAdapter implements them to relay to its
 * pages.
 */
package com.bririvia.caihongyuer.UI.SharedViews;

public interface SimpleActivityLifeCycle {
    public void onResume();

    public void onPause();

    public void onDestroy();
}
