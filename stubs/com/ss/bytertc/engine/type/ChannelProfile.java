// Stand-in for the RTC SDK's room profile (the maker's SDK is served by no registry).
package com.ss.bytertc.engine.type;

public enum ChannelProfile {
    CHANNEL_PROFILE_CLOUD_GAME
}
