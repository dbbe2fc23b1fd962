/*
 * Buffers encoded audio and video packets between their producers and the muxer consumer, through
 * one shared instance reached by getInstance. Video is held back by one packet, so each packet's
 * duration can be set from its successor's timestamp before it is queued. When the video queue
 * grows past 60 packets, pushVideoPacket discards the oldest frames and adds their duration to
 * bufferedDuration. takeAudioPacket then, if blockOnFull is set, drops one audio packet for each
 * 40 units of that count. The stop flags make puts and takes return early, and reset clears both
 * flags along with all queued data.
 */
package org.brivirel.widgets.view.recorder.muxer.packet;

import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.brivirel.widgets.view.recorder.muxer.MediaMuxerWrapper;

public class VideoPacketPool {
    private final String TAG = "VideoPacketPool";
    private volatile LinkedBlockingQueue<EncodedPacket> videoQueue;
    private volatile LinkedBlockingQueue<EncodedPacket> audioQueue;
    private volatile boolean videoStopped;
    private volatile boolean audioStopped;
    /**
     * videoLock guards the video queue walk and clear, audioLock guards the audio clear, and
     * countLock guards bufferedDuration.
     */
    private final Object audioLock;
    private final Object videoLock;
    private Object countLock;
    /**
     * Walk position for discardVideoFrames; it is kept across calls and cleared only by clear.
     */
    private EncodedPacket current;
    /**
     * The newest video packet, held out of the queue until the next push supplies the timestamp
     * that sets its duration.
     */
    private EncodedPacket lastPacket;
    private int bufferedDuration;
    private float firstTimestamp;
    private boolean debugLogging;

    public static VideoPacketPool getInstance() {
        return VideoPacketPool.SingletonHolder.INSTANCE;
    }

    public VideoPacketPool() {
        this.videoQueue = new LinkedBlockingQueue<>();
        this.audioQueue = new LinkedBlockingQueue<>();
        this.audioLock = new Object();
        this.videoLock = new Object();
        this.countLock = new Object();
        this.current = null;
        this.firstTimestamp = -1.0F;
        this.debugLogging = false;
    }

    public void reset() {
        // The flags are cleared along with the queues, so later adds and takes go through again.
        this.audioStopped = this.videoStopped = false;
        this.clear();
    }

    public void addAudioPacket(EncodedPacket encodedPacket) {
        if (!MediaMuxerWrapper.enabled) {
            return;
        } else {
            if (encodedPacket == null) {
                Log.e(TAG, "VIDEO_RECORD_TAG :  addAudioPacketData data is null.");
                return;
            }

            try {
                if (!this.audioStopped) {
                    // The queue is unbounded, so put never waits for space; packets arriving while
                    // the muxer is disabled or audio is stopped are dropped.
                    audioQueue.put(encodedPacket);
                }
            } catch (Exception e) {
                Log.e(TAG, "VIDEO_RECORD_TAG :addAudioPacketData Exception error : " + e.getMessage());
            }
        }
    }

    public EncodedPacket takeAudioPacket() {
        if (this.audioStopped) {
            return null;
        }
        if (MediaMuxerWrapper.blockOnFull) {
            // Each pass drops the audio head and subtracts 40: a count of 100 drops two packets
            // (100 then 60) and stops at 20. The loop also ends when the audio queue is empty,
            // leaving the count unchanged.
            while (this.isBufferFull() && this.dropOldestPacket()) {

            }
        }

        EncodedPacket data = null;
        try {
            // Waits until an audio packet is queued; if take throws, the error is logged and null
            // is returned.
            data = audioQueue.take();
        } catch (Exception e) {
            Log.e(TAG, "VIDEO_RECORD_TAG :getAudioPacketData Exception error : " + e.getMessage());
        }
        return data;
    }

    public boolean isBufferFull() {
        synchronized (this.countLock) {
            return bufferedDuration >= 40;
        }
    }

    boolean dropOldestPacket() {
        boolean dropped = this.removeAudioHeader();
        if (dropped) {
            synchronized (this.countLock) {
                bufferedDuration -= 40;
            }
        }

        return dropped;
    }

    public boolean removeAudioHeader() {
        EncodedPacket polledItem = null;
        try {
            polledItem = audioQueue.poll();
        } catch (Exception e) {
            Log.e(TAG, "VIDEO_RECORD_TAG :removeAudioHeader Exception error : " + e.getMessage());
        }
        return polledItem != null;
    }

    public EncodedPacket takeVideoPacket() {
        if (this.videoStopped) {
            return null;
        }
        EncodedPacket data = null;
        try {
            data = videoQueue.take();
        } catch (Exception e) {
            Log.e(TAG, "VIDEO_RECORD_TAG :getVideoPacket Exception error : " + e.getMessage());
        }
        return data;
    }

    boolean isVideoQueueFull() {
        synchronized (this.videoLock) {
            // The test is strictly greater than 60, so discarding starts when a 61st packet is
            // queued.
            return videoQueue.size() > 60;
        }
    }

    public boolean pushVideoPacket(EncodedPacket nextVideo) {
        if (debugLogging) {
            Log.d(TAG, "  encode_video  pushRecordingVideoPacketToQueue before : " + videoQueue.size());
        }

        boolean droppedFrames = false;
        if (MediaMuxerWrapper.enabled) {
            // Repeats until at most 60 packets remain, adding each pass's discarded duration to
            // the count; a -1 result ends the loop without adding anything.
            while (this.isVideoQueueFull()) {
                droppedFrames = true;
                int duration = this.discardVideoFrames();
                if (debugLogging) {
                    Log.d(TAG, "  encode_video   pushRecordingVideoPacketToQueue checktime  discardVideoFrameDuration : " + duration);
                }
                if (duration < 0) {
                    break;
                }
                this.addBufferedDuration(duration);
            }
        }
        if (debugLogging) {
            Log.d(TAG, "  encode_video  pushRecordingVideoPacketToQueue after  : " + videoQueue.size());
        }
        if (this.lastPacket != null) {
            // A held packet at 1000 followed by one at 1033 gets duration 33; nextVideo must be
            // non-null whenever a packet is held, because its timestamp is read here.
            this.lastPacket.duration = nextVideo.timestamp - this.lastPacket.timestamp;
            try {
                if (!this.videoStopped) {
                    videoQueue.put(this.lastPacket);
                }
            } catch (Exception e) {
                Log.e(TAG, "VIDEO_RECORD_TAG :pushRecordingVideoPacketToQueue Exception error : " + e.getMessage());
            }
        }

        // The new packet stays held until the next push or a clear.
        this.lastPacket = nextVideo;
        if (debugLogging) {
            Log.d(TAG, "  encode_video  pushRecordingVideoPacketToQueue final : " + videoQueue.size());
        }

        return droppedFrames;
    }

    // Marks the oldest frames of the video queue as consumed and removes them;
    // returns their summed duration, or -1 on an unexpected frame type.
    int discardVideoFrames() {
        int discardedDuration = 0;
        boolean foundGop = false;
        boolean foundKeyframe = false;
        int result = 0;
        synchronized (this.videoLock) {
            Iterator<EncodedPacket> iterator = this.videoQueue.iterator();
            Iterator<EncodedPacket> removal = this.videoQueue.iterator();
            if (iterator.hasNext()) {
                this.current = iterator.next();
            }

            // A head of type 5 opens a group, so that packet and the type 1 packets after it are
            // consumed. Without such a head, a call consumes only a single type 1 packet.
            if (this.current != null && this.current.getType() == 5) {
                foundKeyframe = foundGop = true;
            }

            while (!this.videoStopped) {
                // At the queue's last packet current stays put, so a counted current ends the walk.
                if (this.current != null && this.current.consumed) {
                    result = discardedDuration;
                    break;
                }
                if (this.current == null) {
                    continue;
                }
                EncodedPacket packet = this.current;
                int type = packet.getType();
                if (this.firstTimestamp == -1.0F) {
                    this.firstTimestamp = packet.timestamp;
                }

                if (type == 5) {
                    // foundGop lets only the first type 5 packet through, and a second one ends
                    // the walk before it. For example, types 5, 1, 1, 5 consume the first three.
                    if (foundGop) {
                        foundGop = false;
                        discardedDuration += packet.duration;
                        if (iterator.hasNext()) {
                            this.current = iterator.next();
                        }
                        packet.consumed = true;
                    } else {
                        result = discardedDuration;
                        break;
                    }
                } else if (type == 1) {
                    discardedDuration += packet.duration;
                    if (iterator.hasNext()) {
                        this.current = iterator.next();
                    }
                    packet.consumed = true;
                    if (!foundKeyframe) {
                        result = discardedDuration;
                        break;
                    }
                } else {
                    // Any other type returns -1, but packets already marked consumed are still
                    // removed below.
                    result = -1;
                    break;
                }
            }

            if (removal != null) {
                // Starting again from the head, this removes only the leading run of consumed
                // packets and stops at the first unconsumed one.
                while (removal.hasNext()) {
                    if (!removal.next().consumed) {
                        break;
                    }

                    removal.remove();
                }
            }
        }

        return result;
    }

    /**
     * Takes the duration of discarded video frames; takeAudioPacket later drains it in steps of
     * 40.
     */
    void addBufferedDuration(int discardVideoFrameDuration) {
        synchronized (this.countLock) {
            this.bufferedDuration += discardVideoFrameDuration;
        }
    }

    public void stopAudio() {
        this.audioStopped = true;
    }

    public void stopVideo() {
        this.videoStopped = true;
    }

    public void clear() {
        // The walk position, held packet, duration count and first timestamp are reset together
        // with the video queue under videoLock.
        synchronized (this.videoLock) {
            this.current = null;
            this.lastPacket = null;
            this.videoQueue.clear();
            this.bufferedDuration = 0;
            this.firstTimestamp = -1.0F;
        }

        synchronized (this.audioLock) {
            this.audioQueue.clear();
        }
    }

    private static class SingletonHolder {
        /**
         * The holder class is initialised on the first getInstance call, and JVM class
         * initialisation creates the instance once.
         */
        static final VideoPacketPool INSTANCE = new VideoPacketPool();
    }
}
