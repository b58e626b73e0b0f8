// Stand-in for the RTC SDK's engine (the maker's SDK is served by no registry). Its rooms live in this
// process: engines that join the same room id see each other join and leave, and get each other's
// messages and pushed frames.
package com.ss.bytertc.engine;

import android.content.Context;
import android.text.TextUtils;

import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.data.VideoEncoderConfig;
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.ClientRole;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.VideoFrame;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RTCEngine {
    private static final Map<String, Map<String, RTCEngine>> ROOMS = new HashMap<>();

    public final Context context;
    public final String appId;
    public final IRTCEngineEventHandler handler;
    public final Object eglContext;
    public final JSONObject parameters;

    public ClientRole role = ClientRole.CLIENT_ROLE_AUDIENCE;
    public boolean publishVideo, publishAudio, subscribeVideo = true, subscribeAudio = true;
    public boolean externalVideoSource, externalAudioSource;
    public VideoEncoderConfig encoderConfig;
    public AudioFormat recordingFormat, playbackFormat;
    public String roomId;
    public UserInfo user;

    private boolean firstFrameSent;
    private long statsStartMs;
    private int statsFrames;
    private long statsBytes;

    private RTCEngine(Context context, String appId, IRTCEngineEventHandler handler, Object eglContext,
                      JSONObject parameters) {
        this.context = context;
        this.appId = appId;
        this.handler = handler;
        this.eglContext = eglContext;
        this.parameters = parameters;
    }

    /**
     * A fixed string in this stub, where the RTC SDK reports the version of its own build.
     */
    public static String getSdkVersion() {
        return "stub-1.0";
    }

    public static RTCEngine createRTCEngine(Context context, String appId, IRTCEngineEventHandler handler,
                                            Object eglContext, JSONObject parameters) {
        if (TextUtils.isEmpty(appId) || handler == null) {
            return null;
        }
        return new RTCEngine(context, appId, handler, eglContext, parameters);
    }

    public void setClientRole(ClientRole role) {
        this.role = role;
    }

    public void setMediaOptions(boolean publishVideo, boolean subscribeVideo, boolean publishAudio,
                                boolean subscribeAudio) {
        this.publishVideo = publishVideo;
        this.subscribeVideo = subscribeVideo;
        this.publishAudio = publishAudio;
        this.subscribeAudio = subscribeAudio;
    }

    public void setVideoEncoderConfig(VideoEncoderConfig config) {
        this.encoderConfig = config;
    }

    public void setAudioFormats(AudioFormat recording, AudioFormat playback) {
        this.recordingFormat = recording;
        this.playbackFormat = playback;
    }

    public void setExternalVideoSource(boolean enabled) {
        this.externalVideoSource = enabled;
    }

    public void setExternalAudioSource(boolean enabled) {
        this.externalAudioSource = enabled;
    }

    /** Returns 0 on success, a negative code otherwise. */
    public int joinRoom(String token, String roomId, UserInfo user, ChannelProfile profile) {
        if (TextUtils.isEmpty(roomId) || user == null || TextUtils.isEmpty(user.uid) || this.roomId != null) {
            return -1;
        }
        List<RTCEngine> others;
        synchronized (ROOMS) {
            Map<String, RTCEngine> room = ROOMS.computeIfAbsent(roomId, k -> new LinkedHashMap<>());
            if (room.containsKey(user.uid)) {
                return -2;
            }
            others = new ArrayList<>(room.values());
            room.put(user.uid, this);
            this.roomId = roomId;
            this.user = user;
        }
        handler.onRoomStateChanged(roomId, user.uid, 0, "{}");
        for (RTCEngine other : others) {
            handler.onUserJoined(other.user, 0);
            other.handler.onUserJoined(user, 0);
        }
        return 0;
    }

    public void leaveRoom() {
        String uid = user != null ? user.uid : null;
        for (RTCEngine other : others(true)) {
            other.handler.onUserLeave(uid, 0);
        }
        firstFrameSent = false;
    }

    public int sendUserMessage(String uid, String message) {
        for (RTCEngine other : others(false)) {
            if (other.user.uid.equals(uid)) {
                other.handler.onUserMessageReceived(user.uid, message);
                return 0;
            }
        }
        return -1;
    }

    public int pushExternalVideoFrame(VideoFrame frame) {
        if (frame == null || !externalVideoSource || !publishVideo || role != ClientRole.CLIENT_ROLE_BROADCASTER
                || roomId == null) {
            return -1;
        }
        for (RTCEngine other : others(false)) {
            if (other.subscribeVideo) other.handler.onRemoteVideoFrame(user.uid, frame);
        }
        if (!firstFrameSent) {
            firstFrameSent = true;
            handler.onFirstLocalVideoFrameSent();
        }
        countStats(frame.size());
        return 0;
    }

    /** An encoded frame must carry its data. */
    public int pushExternalEncodedVideoFrame(VideoFrame frame) {
        return frame != null && frame.buffer != null ? pushExternalVideoFrame(frame) : -1;
    }

    public int pushExternalAudioFrame(AudioFrame frame) {
        if (frame == null || !externalAudioSource || !publishAudio || roomId == null) {
            return -1;
        }
        for (RTCEngine other : others(false)) {
            if (other.subscribeAudio) other.handler.onRemoteAudioFrame(user.uid, frame);
        }
        return 0;
    }

    public void destroy() {
        if (roomId != null) leaveRoom();
    }

    /** The other members of this engine's room; with leave, this engine leaves the room first. */
    private List<RTCEngine> others(boolean leave) {
        synchronized (ROOMS) {
            Map<String, RTCEngine> room = roomId != null ? ROOMS.get(roomId) : null;
            if (room == null) return new ArrayList<>();
            if (leave) {
                room.remove(user.uid);
                if (room.isEmpty()) ROOMS.remove(roomId);
                roomId = null;
            }
            List<RTCEngine> list = new ArrayList<>(room.values());
            list.remove(this);
            return list;
        }
    }

    /** Reports the frames and kbit/s pushed, about once a second while frames flow. */
    private void countStats(int bytes) {
        long now = System.currentTimeMillis();
        if (statsStartMs == 0) statsStartMs = now;
        statsFrames++;
        statsBytes += bytes;
        long elapsed = now - statsStartMs;
        if (elapsed >= 1000) {
            IRTCEngineEventHandler.LocalStreamStats stats = new IRTCEngineEventHandler.LocalStreamStats();
            stats.sentFrameRate = (int) (statsFrames * 1000L / elapsed);
            stats.sentKBitrate = (int) (statsBytes * 8L / elapsed);
            statsStartMs = now;
            statsFrames = 0;
            statsBytes = 0;
            handler.onLocalStreamStats(stats);
        }
    }
}
