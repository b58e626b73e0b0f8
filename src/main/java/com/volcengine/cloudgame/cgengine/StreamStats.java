/*
 * The nested VideoStats holds sent and target rates; its toString reads, for example, "sent 1800
 * kbit/s 30 fps, target 2000 kbit/s 30 fps".
 */
package com.volcengine.cloudgame.cgengine;

/** The stream's statistics, as the RTC reports them, with what the encoder targets. */
public class StreamStats {
    public static class VideoStats {
        public int sentKBitrate;
        public int sentFrameRate;
        public int targetKBitrate;
        public int targetFrameRate;

        @Override
        public String toString() {
            return "sent " + sentKBitrate + " kbit/s " + sentFrameRate + " fps, target " + targetKBitrate
                + " kbit/s " + targetFrameRate + " fps";
        }
    }

    /**
     * Created along with the object, so videoStats is never null unless it is reassigned.
     */
    public VideoStats videoStats = new VideoStats();
}
