/*
 * Callbacks the engine makes to its caller: player arrival, departure and control, room state,
 * first frame sent, and stream statistics.
 */
package com.volcengine.cloudgame.cgengine;

/** The caller's callbacks. */
public interface IEngineEventHandle {
    void onPlayerJoin(String playerId);

    void onPlayerClose(String playerId, int reason);

    void onPlayerControl(String playerId, String control);

    void reportStatus(int state);

    void onFirstFrameSended(boolean sent);

    void onStreamStats(StreamStats stats);
}
