/*
 * Exercises VideoPacketPool with one fresh instance per test. Video packets are expected to come
 * out in push order with the gap to the next packet as their duration, while the newest stays held
 * back. Audio is expected to be queued only while MediaMuxerWrapper.enabled is set, and stopped
 * queues hand out null until reset. A full video backlog is trimmed one group at a time together
 * with the audio it covers. The shared static flags are set before and cleared after each test so
 * that no test inherits another's settings.
 */
package org.brivirel.widgets.view.recorder.muxer.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.brivirel.widgets.view.recorder.muxer.MediaMuxerWrapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPacketPoolTest {
    /**
     * A new pool rather than getInstance(), and JUnit builds a new test object per method, so
     * queue state never carries between tests.
     */
    private final VideoPacketPool pool = new VideoPacketPool();

    /** A packet at timeMs whose data is one NAL unit of the given type after a 4-byte start code. */
    static EncodedPacket packet(long timeMs, int type) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 5, timeMs * 1000L, 0);
        // 0x60 | type puts the type in the low five bits that getType masks with 0x1F; with a
        // 4-byte start code data[2] is 0, so getType reads data[4].
        return new EncodedPacket(new byte[] {0, 0, 0, 1, (byte) (0x60 | type)}, info);
    }

    /** Pushes count packets 33 ms apart, a keyframe every gop packets, and returns what the last push returned. */
    private boolean pushFrames(int count, int gop) {
        boolean dropped = false;
        for (int i = 0; i < count; i++) {
            // Packets 0, gop, 2·gop and so on are keyframes (type 5), and timestamps run 0, 33, 66
            // ms.
            dropped = this.pool.pushVideoPacket(packet(i * 33L, i % gop == 0 ? 5 : 1));
        }
        return dropped;
    }

    @Before
    public void enable() {
        MediaMuxerWrapper.enabled = true;
        MediaMuxerWrapper.blockOnFull = false;
    }

    @After
    public void disable() {
        MediaMuxerWrapper.enabled = false;
        MediaMuxerWrapper.blockOnFull = false;
    }

    @Test
    public void videoPacketsComeOutInOrderWithTheGapToTheNextAsDuration() {
        EncodedPacket first = packet(1000, 5);
        EncodedPacket second = packet(1033, 1);
        EncodedPacket third = packet(1066, 1);
        this.pool.pushVideoPacket(first);
        this.pool.pushVideoPacket(second);
        this.pool.pushVideoPacket(third);
        assertSame(first, this.pool.takeVideoPacket());
        // 33 = 1033 − 1000, the next packet's timestamp minus this one's.
        assertEquals(33L, first.duration);
        assertSame(second, this.pool.takeVideoPacket());
        // The newest is held back until the next push gives its duration.
        this.pool.pushVideoPacket(packet(1100, 1));
        assertSame(third, this.pool.takeVideoPacket());
        // 34 = 1100 − 1066, known only once the fourth packet arrived.
        assertEquals(34L, third.duration);
    }

    @Test
    public void audioPacketsAreQueuedOnlyWhileEnabled() {
        MediaMuxerWrapper.enabled = false;
        this.pool.addAudioPacket(packet(0, 1));
        MediaMuxerWrapper.enabled = true;
        // A null packet is expected to be ignored, since the next take still returns first.
        this.pool.addAudioPacket(null);
        EncodedPacket first = packet(20, 1);
        EncodedPacket second = packet(40, 1);
        this.pool.addAudioPacket(first);
        this.pool.addAudioPacket(second);
        assertSame(first, this.pool.takeAudioPacket());
        assertSame(second, this.pool.takeAudioPacket());
    }

    @Test
    public void stoppedQueuesTakeNothingUntilReset() {
        this.pool.addAudioPacket(packet(0, 1));
        this.pool.pushVideoPacket(packet(0, 5));
        this.pool.pushVideoPacket(packet(33, 1));
        this.pool.stopVideo();
        this.pool.stopAudio();
        // Both return null even though packets were queued before the stop.
        assertNull(this.pool.takeVideoPacket());
        assertNull(this.pool.takeAudioPacket());
        this.pool.addAudioPacket(packet(20, 1));
        this.pool.pushVideoPacket(packet(66, 1));

        // After reset only the packets pushed afterwards come out; everything queued before or
        // during the stop is gone.
        this.pool.reset();
        EncodedPacket audio = packet(40, 1);
        EncodedPacket video = packet(100, 5);
        this.pool.addAudioPacket(audio);
        this.pool.pushVideoPacket(video);
        this.pool.pushVideoPacket(packet(133, 1));
        assertSame(audio, this.pool.takeAudioPacket());
        assertSame(video, this.pool.takeVideoPacket());
    }

    @Test
    public void backlogTrimmingDiscardsTheOldestGroupAndMatchingAudio() {
        MediaMuxerWrapper.blockOnFull = true;
        // 62 pushes queue 61 packets; the next push discards the first group, 30 frames of 33 ms.
        assertFalse(this.pushFrames(62, 30));
        for (int i = 0; i < 26; i++) {
            // 26 audio packets 40 ms apart, spanning 0 to 1000 ms.
            this.pool.addAudioPacket(packet(i * 40L, 1));
        }
        // The head is now the second keyframe, at 30 × 33 = 990 ms.
        assertTrue(this.pool.pushVideoPacket(packet(62 * 33L, 1)));
        assertEquals(30 * 33L, this.pool.takeVideoPacket().timestamp);
        // 990 ms of discarded video drops 24 audio packets of 40 ms.
        assertEquals(24 * 40L, this.pool.takeAudioPacket().timestamp);
    }

    @Test
    public void aNonKeyframeHeadIsDiscardedAloneAndAnUnexpectedTypeEndsTrimming() {
        // A non-keyframe head is discarded by itself, so after trimming the head is the keyframe
        // at 0 from pushFrames.
        this.pool.pushVideoPacket(packet(0, 1));
        this.pushFrames(61, 30);
        assertTrue(this.pool.pushVideoPacket(packet(3000, 1)));
        assertEquals(5, this.pool.takeVideoPacket().getType());

        this.pool.reset();
        // Type 7 is neither 5 nor 1; the push still returns true, but the packet stays at the
        // head.
        this.pool.pushVideoPacket(packet(0, 7));
        this.pushFrames(61, 30);
        assertTrue(this.pool.pushVideoPacket(packet(3000, 1)));
        assertEquals(7, this.pool.takeVideoPacket().getType());
    }

    @Test
    public void trimmingAGroupLongerThanTheQueueEndsAtItsLastPacket() throws Exception {
        // One keyframe and no second one: the 63rd push discards all 61 queued packets. It runs on
        // a daemon thread, so that a hang fails the test by timing out.
        FutureTask<Boolean> pushes = new FutureTask<>(() -> this.pushFrames(63, 1000));
        Thread pusher = new Thread(pushes);
        pusher.setDaemon(true);
        pusher.start();
        // The result is the 63rd push's return value; the timed get fails the test instead of
        // waiting forever.
        assertTrue(pushes.get(10, TimeUnit.SECONDS));
        this.pool.pushVideoPacket(packet(63 * 33L, 1));
        // With packets 0 to 60 discarded, the head is packet 61, at 61 × 33 = 2013 ms.
        assertEquals(61 * 33L, this.pool.takeVideoPacket().timestamp);
    }
}
