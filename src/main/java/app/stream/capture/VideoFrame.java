/*
 * Plain carrier for one video frame between the capture and the RTC SDK; toRtcFrame copies every
 * field into the SDK's own frame type.
 */
package app.stream.capture;

import android.hardware.HardwareBuffer;

import java.nio.ByteBuffer;

/** A frame of the screen, or an encoded frame (format 11). */
public class VideoFrame {
    public int format;
    public int width;
    public int height;
    public int rotation;
    public long timestampNs;
    public HardwareBuffer hardwareBuffer;
    /** Encoded data, for an encoded frame. */
    public ByteBuffer buffer;
    /** The frame-check JSON the engine attaches, or null. */
    public ByteBuffer extraData;

    /**
     * Assigns the fields one by one, so the hardware buffer and the byte buffers are shared by
     * reference with the returned frame, not duplicated.
     */
    public com.ss.bytertc.engine.video.VideoFrame toRtcFrame() {
        com.ss.bytertc.engine.video.VideoFrame frame = new com.ss.bytertc.engine.video.VideoFrame();
        frame.format = format;
        frame.width = width;
        frame.height = height;
        frame.rotation = rotation;
        frame.timestampNs = timestampNs;
        frame.hardwareBuffer = hardwareBuffer;
        frame.buffer = buffer;
        frame.extraData = extraData;
        return frame;
    }
}
