// Stand-in for the RTC SDK's video encoder settings (the maker's SDK is served by no registry).
package com.ss.bytertc.engine.data;

public class VideoEncoderConfig {
    public int width;
    public int height;
    public int frameRate;
    public int maxBitrate;
    public int minBitrate;
    public int minQp;
    public int maxQp;
    public int keyFrameInterval;
}
