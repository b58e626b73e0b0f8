/*
 * Plain data holder: a list of video descriptions, of which RtcEngineWrapper.applyStreamConfig
 * reads only the first, plus audio sample settings that default to 16-bit at 48000 Hz.
 */
package app.stream.engine;

import java.util.ArrayList;
import java.util.List;

/** The stream's video descriptions and audio settings. */
public class StreamConfig {
    /**
     * Static defaults shared by every instance: 30 fps and 4000 kbps.
     */
    public static int sFrameRate = 30;
    public static int sMaxKbps = 4000;

    public static class VideoDescription {
        public int width;
        public int height;
        public int frameRate;
        /**
         * Scaled by the clarity percentage when applied; minKbps is passed on unscaled.
         */
        public int maxKbps;
        public int minKbps;
        public int scaleMode;
        public int encoderPreference;

        public VideoDescription(int width, int height, int frameRate, int maxKbps, int minKbps, int scaleMode,
                                int encoderPreference) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.maxKbps = maxKbps;
            this.minKbps = minKbps;
            this.scaleMode = scaleMode;
            this.encoderPreference = encoderPreference;
        }

        @Override
        public String toString() {
            return "VideoDescription{" + width + "x" + height + ", frameRate=" + frameRate + ", maxKbps=" + maxKbps
                + ", minKbps=" + minKbps + ", scaleMode=" + scaleMode + ", encoderPreference=" + encoderPreference + "}";
        }
    }

    /**
     * Order matters: the entry at index 0 is the one the encoder gets.
     */
    public final List<VideoDescription> descriptions = new ArrayList<>();
    public int bitsPerSample = 16;
    public int sampleRate = 48000;
}
