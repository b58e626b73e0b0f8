// Stand-in for the RTC SDK's event handler (the maker's SDK is served by no registry).
// Every event does nothing unless a subclass takes it.
package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.VideoFrame;

public abstract class IRTCEngineEventHandler {
    public static class LocalStreamStats {
        public int sentFrameRate;
        public int sentKBitrate;
    }

    public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {}

    public void onUserJoined(UserInfo userInfo, int elapsed) {}

    public void onUserLeave(String uid, int reason) {}

    public void onUserMessageReceived(String uid, String message) {}

    public void onFirstLocalVideoFrameSent() {}

    public void onLocalStreamStats(LocalStreamStats stats) {}

    public void onRemoteVideoFrame(String uid, VideoFrame frame) {}

    public void onRemoteAudioFrame(String uid, AudioFrame frame) {}
}
