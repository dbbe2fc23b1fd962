package org.brivirel.widgets.view.recorder.muxer.packet;

import android.media.MediaCodec;

/**
 * One encoded H.264 video or audio packet, as an encoder hands it out, with the timing that
 * VideoPacketPool and PacketDataConsumer need.
 */
public class EncodedPacket {
    public final byte[] data;
    public final MediaCodec.BufferInfo info;
    // Milliseconds, like duration.
    public final long timestamp;
    public long duration;
    public boolean consumed;

    public EncodedPacket(byte[] data, MediaCodec.BufferInfo info) {
        this.data = data;
        this.info = info;
        this.timestamp = info.presentationTimeUs / 1000L;
    }

    /** The NAL unit type after the Annex-B start code (00 00 00 01 or 00 00 01): 5 for IDR, 1 for a slice. */
    public int getType() {
        int start = this.data[2] == 1 ? 3 : 4;
        return this.data[start] & 0x1F;
    }
}
