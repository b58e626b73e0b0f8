/*
 * Calls the caller makes into the running stream: audio and video data, vibration start and stop,
 * messages to a player, and the game's exit code.
 */
package com.volcengine.cloudgame.cgengine;

import android.media.Image;

import java.nio.ByteBuffer;

/** What the caller hands the stream once it has started. */
public interface IGameNotify {
    void audioUpdate(ByteBuffer byteBuffer, int samples);

    void videoUpdate(ByteBuffer byteBuffer);

    void videoUpdate(Image image);

    void startVibrate(Vibration vibration, int repeat);

    void stopVibrate();

    void sendUserMessage(String playerId, String msg);

    void gameExit(int exitCode);
}
