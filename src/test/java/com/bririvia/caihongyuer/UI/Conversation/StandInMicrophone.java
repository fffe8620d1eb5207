// Test stand-in for the microphone (a device): Robolectric's MediaRecorder records nothing. This
// one writes a few bytes to the output file when the recording stops and reports the time it ran,
// measured on the test clock, as the file's duration to MediaMetadataRetriever.
package com.bririvia.caihongyuer.UI.Conversation;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Uptime at the last start(). stop() subtracts it, so a stop with no start before it measures from
 * uptime zero.
 */
@Implements(MediaRecorder.class)
public class StandInMicrophone extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        // This reads the Robolectric test clock, so the test sets the reported length by advancing
        // that clock between start and stop. For example, 3000 ms advanced gives a duration of
        // "3000".
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long duration = SystemClock.uptimeMillis() - startedAt;
        // Replaces whatever is at the output path with 256 zero bytes, so the recorded file exists
        // and is not empty. An output file must already be set on the recorder. A write failure is
        // rethrown unchecked, so the test fails.
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[256]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Stores the elapsed milliseconds as text under the duration key for this path, so a
        // MediaMetadataRetriever pointed at the same file reads that value back.
        ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
    }
}
