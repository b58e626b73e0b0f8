/*
 * Adapts the RTC SDK's event handler to StreamingEngineImpl. Each overridden callback forwards its
 * data to one engine method, and the engine keeps all state.
 */
package app.stream.engine;

import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler;
import com.volcengine.cloudgame.cgengine.StreamStats;

/** Hands the RTC's events on to the engine. */
public class FrameTicker extends IRTCEngineEventHandler {
    public final StreamingEngineImpl engine;

    public FrameTicker(StreamingEngineImpl engine) {
        this.engine = engine;
    }

    @Override
    public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
        engine.reportStatus(state);
    }

    @Override
    public void onUserJoined(UserInfo userInfo, int elapsed) {
        engine.addPlayer(userInfo.uid);
        // Sends the engine's current video rotation straight to the new player, so it starts in
        // the right orientation without waiting for a rotation change.
        engine.sendOrientation(userInfo.uid, engine.videoRotation, false);
    }

    @Override
    public void onUserLeave(String uid, int reason) {
        engine.removePlayer(uid, reason);
    }

    @Override
    public void onUserMessageReceived(String uid, String message) {
        engine.handleUserInput(uid, message);
    }

    @Override
    public void onFirstLocalVideoFrameSent() {
        engine.onFirstFrameSent(true);
    }

    @Override
    public void onLocalStreamStats(LocalStreamStats stats) {
        // Only the sent bit rate and frame rate are filled here; the target fields stay 0 in this
        // object.
        StreamStats streamStats = new StreamStats();
        streamStats.videoStats.sentKBitrate = stats.sentKBitrate;
        streamStats.videoStats.sentFrameRate = stats.sentFrameRate;
        engine.reportStreamStats(streamStats);
    }
}
