// Stand-in for the RTC SDK's external video frame (the maker's SDK is served by no registry).
package com.ss.bytertc.engine.video;

import android.hardware.HardwareBuffer;

import java.nio.ByteBuffer;

public class VideoFrame {
    public int format;
    public int width;
    public int height;
    public int rotation;
    public long timestampNs;
    /** The pixels as a device's compositor fills them; null where there is none. */
    public HardwareBuffer hardwareBuffer;
    /** Encoded data, for an already encoded frame. */
    public ByteBuffer buffer;
    /** Data sent along with the frame (SEI). */
    public ByteBuffer extraData;

    public int size() {
        return (buffer != null ? buffer.remaining() : 0) + (extraData != null ? extraData.remaining() : 0);
    }
}
