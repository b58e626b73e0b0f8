/*
 * Plays the remote side of a stream: the constructor creates a second RTCEngine and joins the
 * given room, and the overridden callbacks append what arrives to copy-on-write lists that tests
 * poll with await from another thread. byteParam builds the encrypted stream fields that
 * startGameStreaming takes, and drawScreen feeds one frame into a running capture's surface.
 */
package app.stream.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;
import android.view.Surface;

import app.stream.capture.InnerCaptureImpl;

import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.VideoFrame;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** A remote player: a second RTC engine in the stream's room, keeping what reaches it. */
public class TestPlayer extends IRTCEngineEventHandler {
    public final RTCEngine engine;
    public final List<String> joined = new CopyOnWriteArrayList<>();
    public final List<String> left = new CopyOnWriteArrayList<>();
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final List<VideoFrame> frames = new CopyOnWriteArrayList<>();
    public final List<AudioFrame> audio = new CopyOnWriteArrayList<>();

    public TestPlayer(Context context, String roomId, String uid) {
        engine = RTCEngine.createRTCEngine(context, "player-app", this, null, null);
        // The join result is not checked; a uid already in the room leaves this player outside it,
        // and its lists stay empty.
        engine.joinRoom("player-token", roomId, UserInfo.create(uid, ""), ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME);
    }

    /** The stream parameters as the scheduler hands them: AES-CBC under the placeholder's MD5, IV first. */
    public static String byteParam(String fields) throws Exception {
        // MD5 gives 16 bytes, so the cipher runs as AES-128.
        byte[] key = MessageDigest.getInstance("MD5").digest("AES_KEY_PLACEHOLDER".getBytes());
        byte[] iv = new byte[16];
        // A fresh random IV on each call, so the same fields encrypt to different strings.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(fields.getBytes(StandardCharsets.UTF_8));
        // For FIELDS, 45 bytes pad to 48, and with the 16-byte IV in front that makes 64 bytes, 88
        // Base64 characters without line breaks.
        return Base64.encodeToString(ByteBuffer.allocate(16 + data.length).put(iv).put(data).array(), Base64.NO_WRAP);
    }

    /** Draws into the capture's surface, standing in for the screen's compositor. */
    public static void drawScreen(InnerCaptureImpl capture) {
        // Needs the capture's ImageReader, which is null once the engine is destroyed.
        Surface surface = capture.imageReader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.BLUE);
        surface.unlockCanvasAndPost(canvas);
    }

    /** Waits up to two seconds for a list to reach a size. */
    public static void await(List<?> list, int size) throws InterruptedException {
        // At most 200 polls of 10 ms; it returns quietly on timeout, so the caller's own assertion
        // reports the failure.
        for (int i = 0; i < 200 && list.size() < size; i++) Thread.sleep(10);
    }

    @Override
    public void onUserJoined(UserInfo userInfo, int elapsed) {
        joined.add(userInfo.uid);
    }

    @Override
    public void onUserLeave(String uid, int reason) {
        left.add(uid);
    }

    @Override
    public void onUserMessageReceived(String uid, String message) {
        messages.add(message);
    }

    @Override
    public void onRemoteVideoFrame(String uid, VideoFrame frame) {
        frames.add(frame);
    }

    @Override
    public void onRemoteAudioFrame(String uid, AudioFrame frame) {
        audio.add(frame);
    }
}
