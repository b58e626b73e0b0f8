/*
 * Receives each frame from a capture, together with its encode count and index.
 */
package app.stream.engine;

import app.stream.capture.VideoFrame;

/** Takes the frames that a capture makes. */
public interface FrameSink {
    void onVideoFrame(VideoFrame frame, long encodeCount, long index);
}
