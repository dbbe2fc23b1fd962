/*
 * Moves encoded packets from the shared VideoPacketPool to the muxer returned by
 * MediaMuxerWrapper.getByTag, interleaving audio and video by presentation time. run calls
 * consumeNext repeatedly, and each call writes from whichever stream has the earlier last-written
 * timestamp. The timestamps and the running flag are volatile, so values set on one thread are
 * visible to any thread that reads them through the getters or changes them through setRunning.
 */
package org.brivirel.widgets.view.recorder.muxer.packet;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.ByteBuffer;

import org.brivirel.widgets.view.recorder.muxer.MediaMuxerWrapper;

public class PacketDataConsumer implements Runnable {
    private final String tag = "PacketDataConsumer";
    private volatile boolean running;
    private volatile long videoTimestamp;
    private volatile long audioTimestamp;

    public PacketDataConsumer() {
        this.running = true;
        // Video starts at -1 and audio at 0, so the first consumeNext sees 0 < -1 as false and
        // writes a video frame first.
        this.videoTimestamp = -1L;
        this.audioTimestamp = 0L;
    }

    public void run() {
        // consumeNext returns 0 on every call, so only setRunning(false) ends this loop; each pass
        // may block inside the pool's take calls.
        while (this.running && this.consumeNext() >= 0) {
        }

    }

    int consumeNext() {
        long lastVideoTimestamp = this.getVideoTimestamp();
        long lastAudioTimestamp = this.getAudioTimestamp();
        // Ties go to video: with both at 33000 a video frame is written, and audio is written only
        // while its timestamp is strictly earlier.
        if (lastAudioTimestamp < lastVideoTimestamp) {
            this.writeAudioFrame();
        } else {
            this.writeVideoFrame();
        }

        return 0;
    }

    public long getVideoTimestamp() {
        return this.videoTimestamp;
    }

    public long getAudioTimestamp() {
        return this.audioTimestamp;
    }

    public int writeVideoFrame() {
        int result = -1;
        MediaMuxerWrapper mediaMuxerWrapper = MediaMuxerWrapper.getByTag("");
        if (mediaMuxerWrapper == null) {
            Log.e(this.tag, "VIDEO_RECORD_TAG :writeVideoFrameData error mediaMuxerWrapper is null");
            return result;
        }
        // Waits until a video packet is queued; a null return comes only from a stopped video side
        // and gives -1.
        EncodedPacket videoPacketData = VideoPacketPool.getInstance().takeVideoPacket();
        if (videoPacketData != null && mediaMuxerWrapper != null) {
            MediaCodec.BufferInfo videoBufferInfo = videoPacketData.info;
            ByteBuffer videoByteBuffer = ByteBuffer.wrap(videoPacketData.data);
            // A zero-size packet is taken and dropped without moving the timestamp, yet the call
            // still returns 0.
            if (videoBufferInfo.size != 0 && videoByteBuffer != null) {
                this.videoTimestamp = videoBufferInfo.presentationTimeUs;
                mediaMuxerWrapper.writeFrame(true, videoByteBuffer, videoBufferInfo);
            }
            result = 0;
        }
        return result;
    }

    public int writeAudioFrame() {
        int result = -1;
        MediaMuxerWrapper mediaMuxerWrapper = MediaMuxerWrapper.getByTag("");
        if (mediaMuxerWrapper == null) {
            Log.e(this.tag, "VIDEO_RECORD_TAG :writeAudioFrameData error mediaMuxerWrapper is null");
            return result;
        }
        EncodedPacket audioPacketData = VideoPacketPool.getInstance().takeAudioPacket();
        if (audioPacketData != null && mediaMuxerWrapper != null) {
            MediaCodec.BufferInfo audioBufferInfo = audioPacketData.info;
            ByteBuffer audioByteBuffer = ByteBuffer.wrap(audioPacketData.data);
            if (audioBufferInfo.size != 0 && audioByteBuffer != null) {
                this.audioTimestamp = audioBufferInfo.presentationTimeUs;
                mediaMuxerWrapper.writeFrame(false, audioByteBuffer, audioBufferInfo);
            }
            result = 0;
        }
        return result;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
