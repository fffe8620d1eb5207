// Replacement for coreprogress's ProgressUIListener, written for this project from its call sites
// (ServerDataHandler). ProgressHelper calls it on the main thread: onUIProgressChanged after each
// chunk with the bytes so far, the total (-1 while unknown), their ratio (0 to 1) and the speed in
// bytes per second; onUIProgressFinish once all bytes have gone through.
package io.github.lizhangqu.coreprogress;

/**
 * Lacks coreprogress's onUIProgressStart, so nothing is called before the first chunk.
 */
public abstract class ProgressUIListener {

    public abstract void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed);

    public void onUIProgressFinish() {
    }
}
