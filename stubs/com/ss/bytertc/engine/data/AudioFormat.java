// Stand-in for the RTC SDK's audio format (the maker's SDK is served by no registry).
package com.ss.bytertc.engine.data;

public class AudioFormat {
    public final AudioSampleRate sampleRate;
    public final AudioChannel channel;

    public AudioFormat(AudioSampleRate sampleRate, AudioChannel channel) {
        this.sampleRate = sampleRate;
        this.channel = channel;
    }
}
