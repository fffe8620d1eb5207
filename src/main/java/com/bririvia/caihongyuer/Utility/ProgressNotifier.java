/*
 * Callbacks reporting when a load starts, fails or ends.
 */
package com.bririvia.caihongyuer.Utility;

public interface ProgressNotifier {
    void onLoadingstart();

    void onLoadingError(Throwable throwable);

    void onLoadingEnd();
}
