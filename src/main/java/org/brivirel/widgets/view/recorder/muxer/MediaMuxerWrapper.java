/*
 * Opens an MPEG-4 MediaMuxer on the given path, adds a video track and then an audio track, starts
 * it, registers the instance in a shared static map under its tag and raises the static enabled
 * flag. writeFrame sends each sample to one of the two tracks. stop unregisters the instance,
 * clears enabled, then stops and releases the muxer. The constructor's order is required because
 * MediaMuxer accepts addTrack only before start and writeSampleData only after it.
 */
package org.brivirel.widgets.view.recorder.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes the video and audio tracks of one recording into an MPEG-4 file through MediaMuxer.
 * While one is started, it is found by its tag and VideoPacketPool takes packets.
 */
public class MediaMuxerWrapper {
    /**
     * These flags are static and shared by every instance: each constructor sets enabled and each
     * stop clears it, and the packet tests toggle both directly.
     */
    public static volatile boolean enabled;
    public static volatile boolean blockOnFull;
    private static final Map<String, MediaMuxerWrapper> wrappers = new ConcurrentHashMap<>();
    private final String TAG = "MediaMuxerWrapper";
    private final String tag;
    private final MediaMuxer mediaMuxer;
    private final int videoTrack;
    private final int audioTrack;

    public MediaMuxerWrapper(String tag, String path, MediaFormat videoFormat, MediaFormat audioFormat) throws IOException {
        this.tag = tag;
        this.mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.videoTrack = this.mediaMuxer.addTrack(videoFormat);
        this.audioTrack = this.mediaMuxer.addTrack(audioFormat);
        this.mediaMuxer.start();
        wrappers.put(tag, this);
        enabled = true;
    }

    public static MediaMuxerWrapper getByTag(String tag) {
        return wrappers.get(tag);
    }

    public void writeFrame(boolean video, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        try {
            this.mediaMuxer.writeSampleData(video ? this.videoTrack : this.audioTrack, buffer, info);
        } catch (Exception e) {
            // Failures are logged and swallowed, so one rejected sample does not throw into the
            // caller's write loop.
            Log.e(TAG, "VIDEO_RECORD_TAG :writeFrame Exception error : " + e.getMessage());
        }
    }

    public void stop() {
        wrappers.remove(this.tag);
        enabled = false;
        try {
            this.mediaMuxer.stop();
        } catch (Exception e) {
            Log.e(TAG, "VIDEO_RECORD_TAG :stop Exception error : " + e.getMessage());
        }
        // Runs even when stop threw, so the muxer is always released.
        this.mediaMuxer.release();
    }
}
