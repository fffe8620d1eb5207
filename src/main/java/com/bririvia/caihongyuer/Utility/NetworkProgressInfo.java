/*
 * Immutable progress snapshot for a network transfer, holding the byte count so far, the total,
 * percent_alpha and speed exactly as passed to the constructor.
 */
package com.bririvia.caihongyuer.Utility;

public class NetworkProgressInfo {
    public final long numBytes, totalBytes;
    public final float percent_alpha, speed;

    public NetworkProgressInfo(long numBytes, long totalBytes, float percent_alpha, float speed) {
        this.numBytes = numBytes;
        this.totalBytes = totalBytes;
        this.percent_alpha = percent_alpha;
        this.speed = speed;
    }
}
