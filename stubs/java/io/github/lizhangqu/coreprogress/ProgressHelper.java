// Replacement for coreprogress's ProgressHelper, written for this project from its call sites
// (ServerDataHandler): wraps an OkHttp 3 request or response body so that the bytes written or
// read through it are counted and reported to a ProgressUIListener on the main thread. A response
// of unknown length reports its final count as the total when it ends.
package io.github.lizhangqu.coreprogress;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;

public final class ProgressHelper {

    private ProgressHelper() {
    }

    public static RequestBody withProgress(final RequestBody body, final ProgressUIListener listener) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final Counter counter = new Counter(listener, contentLength());
                BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        counter.add(byteCount);
                    }
                });
                body.writeTo(countingSink);
                countingSink.flush();
                counter.finish();
            }
        };
    }

    public static ResponseBody withProgress(final ResponseBody body, final ProgressUIListener listener) {
        final Counter counter = new Counter(listener, body.contentLength());
        final BufferedSource countingSource = Okio.buffer(new ForwardingSource(body.source()) {
            private boolean finished;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                if (read > 0) {
                    counter.add(read);
                } else if (read == -1 && !finished) {
                    finished = true;
                    counter.finish();
                }
                return read;
            }
        });
        return new ResponseBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                return body.contentLength();
            }

            @Override
            public BufferedSource source() {
                return countingSource;
            }
        };
    }

    private static final class Counter {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final ProgressUIListener listener;
        private final long totalBytes;
        private long numBytes;
        private boolean started;
        private long startedAt;

        Counter(ProgressUIListener listener, long totalBytes) {
            this.listener = listener;
            this.totalBytes = totalBytes;
        }

        void add(long bytes) {
            // The first byte count only starts the clock here and no start callback is posted,
            // whereas coreprogress's own helper calls the listener's onUIProgressStart with the
            // total length before any change is reported.
            if (!started) {
                started = true;
                startedAt = System.nanoTime();
            }
            numBytes += bytes;
            report(numBytes, totalBytes);
        }

        void finish() {
            if (totalBytes < 0) {
                report(numBytes, numBytes);
            }
            mainHandler.post(listener::onUIProgressFinish);
        }

        private void report(final long num, final long total) {
            long elapsedNanos = Math.max(1, System.nanoTime() - startedAt);
            final float speed = num * 1e9f / elapsedNanos;
            final float percent = total > 0 ? num / (float) total : 0f;
            mainHandler.post(() -> listener.onUIProgressChanged(num, total, percent, speed));
        }
    }
}
