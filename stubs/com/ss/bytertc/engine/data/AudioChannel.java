// Stand-in for the RTC SDK's audio channel layout (the maker's SDK is served by no registry).
package com.ss.bytertc.engine.data;

public enum AudioChannel {
    AUDIO_CHANNEL_AUTO(-1), AUDIO_CHANNEL_MONO(1), AUDIO_CHANNEL_STEREO(2);

    public final int value;

    AudioChannel(int value) { this.value = value; }

    public static AudioChannel fromId(int id) {
        for (AudioChannel channel : values()) {
            if (channel.value == id) return channel;
        }
        return AUDIO_CHANNEL_AUTO;
    }
}
