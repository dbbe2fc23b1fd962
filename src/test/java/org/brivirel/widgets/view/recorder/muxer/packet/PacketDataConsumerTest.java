/*
 * Runs PacketDataConsumer against the shared VideoPacketPool singleton and a MediaMuxerWrapper
 * writing to a temporary file under Robolectric. Each test packet's data is only its stream letter
 * and its time in milliseconds, so the file's bytes spell out the order in which samples were
 * written. The second test checks that writeVideoFrame returns -1 with MediaMuxerWrapper.enabled
 * cleared and leaves the head packet in the pool.
 */
package org.brivirel.widgets.view.recorder.muxer.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;

import org.brivirel.widgets.view.recorder.muxer.MediaMuxerWrapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketDataConsumerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A packet at timeUs holding two bytes that name it: its stream and its time in ms. */
    private static EncodedPacket packet(char stream, long timeUs, int size) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, timeUs, 0);
        // The cast keeps the millisecond value only while it fits in a byte, and the times used
        // here reach at most 100.
        return new EncodedPacket(new byte[] {(byte) stream, (byte) (timeUs / 1000)}, info);
    }

    @Test(timeout = 20000)
    public void packetsAreWrittenToTheFileInterleavedByTimestamp() throws Exception {
        File file = this.folder.newFile("out.mp4");
        // Video first on the tie at 0, then whichever stream is behind; the empty video packet is
        // taken but not written, and the newest video packet is held back by the pool.
        EncodedPacket[] video = {packet('v', 0, 2), packet('v', 33000, 2), packet('v', 50000, 0),
            packet('v', 66000, 2), packet('v', 100000, 2)};
        EncodedPacket[] audio = {packet('a', 0, 2), packet('a', 20000, 2), packet('a', 40000, 2), packet('a', 60000, 2)};
        // Two bytes per written packet in write order; the empty packet at 50 ms and the held-back
        // one at 100 ms do not appear.
        byte[] expected = {'v', 0, 'v', 33, 'a', 0, 'a', 20, 'a', 40, 'v', 66, 'a', 60};

        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        MediaMuxerWrapper wrapper = new MediaMuxerWrapper("", file.getPath(), videoFormat, audioFormat);
        // Clears whatever earlier tests left in the singleton before the consumer thread starts
        // taking packets.
        VideoPacketPool.getInstance().reset();
        PacketDataConsumer consumer = new PacketDataConsumer();
        Thread thread = new Thread(consumer);
        thread.start();
        for (EncodedPacket packet : video) {
            VideoPacketPool.getInstance().pushVideoPacket(packet);
        }
        for (EncodedPacket packet : audio) {
            VideoPacketPool.getInstance().addAudioPacket(packet);
        }
        // 60000 is the last audio packet's presentation time, so this polls until that packet has
        // been handled, bounded by the 20 s test timeout.
        while (consumer.getAudioTimestamp() != 60000) {
            Thread.sleep(10);
        }
        // Stops the loop and both queues and interrupts in case the thread waits in a take, then
        // joins before wrapper.stop, so no write reaches a released muxer.
        consumer.setRunning(false);
        VideoPacketPool.getInstance().stopVideo();
        VideoPacketPool.getInstance().stopAudio();
        thread.interrupt();
        thread.join();
        wrapper.stop();

        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void withNoWrapperNothingIsTakenOrWritten() {
        // Set only around the two pushes, which are meant to be queued.
        MediaMuxerWrapper.enabled = true;
        VideoPacketPool.getInstance().reset();
        EncodedPacket first = packet('v', 0, 2);
        VideoPacketPool.getInstance().pushVideoPacket(first);
        VideoPacketPool.getInstance().pushVideoPacket(packet('v', 33000, 2));
        MediaMuxerWrapper.enabled = false;

        // The test expects -1 here and expects the head packet to remain untaken, as the next
        // assertion checks.
        assertEquals(-1, new PacketDataConsumer().writeVideoFrame());
        assertSame(first, VideoPacketPool.getInstance().takeVideoPacket());
    }
}
