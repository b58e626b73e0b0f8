// Stand-in for the RTC SDK's audio sample rate (Hz); the maker's SDK is served by no registry.
package com.ss.bytertc.engine.data;

public enum AudioSampleRate {
    AUDIO_SAMPLE_RATE_AUTO(-1), AUDIO_SAMPLE_RATE_8000(8000), AUDIO_SAMPLE_RATE_16000(16000),
    AUDIO_SAMPLE_RATE_32000(32000), AUDIO_SAMPLE_RATE_44100(44100), AUDIO_SAMPLE_RATE_48000(48000);

    public final int value;

    AudioSampleRate(int value) { this.value = value; }

    public static AudioSampleRate fromId(int id) {
        for (AudioSampleRate rate : values()) {
            if (rate.value == id) return rate;
        }
        return AUDIO_SAMPLE_RATE_AUTO;
    }
}
