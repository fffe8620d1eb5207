/*
 * Receives one page's result or error, each tagged with its page number.
 */
package com.bririvia.caihongyuer.Utility;

public interface EndlessNetworkLoader {
    void onRefreshData(ApiResultStatus resultStatus, int page);

    void onRefreshError(Throwable throwable, int page);
}
