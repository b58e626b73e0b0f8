/*
 * Wraps the single RTCEngine instance held in sInstance. create builds the engine's network
 * parameters from the port ranges and the pod id, destroys any previous engine and stores the new
 * one; destroy releases it. The static settings, such as the pod id and the QP range, must be set
 * before the calls that read them, because create and applyStreamConfig copy them at call time.
 * Instance methods pass straight through to the SDK. The exception is applyStreamConfig, which
 * scales the bit rate by the clarity level and records the resulting targets for the stats.
 */
package app.stream.engine;

import android.content.Context;
import android.util.Log;

import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.data.VideoEncoderConfig;
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.ClientRole;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.ss.bytertc.engine.video.VideoFrame;

import org.json.JSONObject;

/** The one class that talks to the RTC SDK; there is one RTC engine at a time. */
public final class RtcEngineWrapper {
    /**
     * The current wrapper; null before create, after destroy, or after a failed create.
     */
    public static RtcEngineWrapper sInstance;
    public static String sPodId;
    public static int sQpMin = 0;
    public static int sQpMax = 0;
    /**
     * Copied into keyFrameInterval by applyStreamConfig; the class has no setter for it.
     */
    public static int iFrameInterval = 0;

    public final RTCEngine engine;
    /**
     * Must be a KBPS_PERCENT index from 0 to 4, as ClarityMapper.toIndex gives, or
     * applyStreamConfig throws ArrayIndexOutOfBoundsException.
     */
    public int clarityIndex = 0;
    public int targetKBitrate = 0;
    public int targetFrameRate = 0;

    private RtcEngineWrapper(RTCEngine engine) {
        this.engine = engine;
    }

    public static synchronized RtcEngineWrapper create(Context context, String appId, IRTCEngineEventHandler handler,
                                                       Object eglContext, int iceStart, int iceEnd, int p2sStart,
                                                       int p2sEnd, String p2sIp) {
        JSONObject params = new JSONObject();
        try {
            // Each range goes to the SDK as text; for example, 9000 and 9100 become "9000-9100".
            params.put("ice_port_range", iceStart + "-" + iceEnd);
            params.put("p2s_port_range", p2sStart + "-" + p2sEnd);
            params.put("p2s_ip", p2sIp);
            params.put("pod_id", sPodId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The old engine is destroyed before the new one is made, so a failed create still leaves
        // sInstance null.
        destroy();
        RTCEngine engine = RTCEngine.createRTCEngine(context, appId, handler, eglContext, params);
        if (engine == null) {
            Log.e("ByteStreamingSDK", "createRTCEngine failed appId:" + appId);
            return null;
        }
        sInstance = new RtcEngineWrapper(engine);
        return sInstance;
    }

    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.engine.destroy();
            sInstance = null;
        }
    }

    public static void setPodId(String podId) {
        sPodId = podId;
    }

    public static void setQpRange(int min, int max) {
        sQpMin = min;
        sQpMax = max;
    }

    public void setClientRole(ClientRole role) {
        engine.setClientRole(role);
    }

    public void configureMedia(boolean publishVideo, boolean subscribeVideo, boolean publishAudio,
                               boolean subscribeAudio) {
        engine.setMediaOptions(publishVideo, subscribeVideo, publishAudio, subscribeAudio);
    }

    /** Applies the first description, the QP range and the I-frame interval at the current clarity level. */
    public void applyStreamConfig(StreamConfig config) {
        if (config.descriptions.isEmpty()) {
            return;
        }
        // Only the first description is applied; an empty list returns early and leaves the
        // encoder and the targets untouched.
        StreamConfig.VideoDescription description = config.descriptions.get(0);
        VideoEncoderConfig encoderConfig = new VideoEncoderConfig();
        encoderConfig.width = description.width;
        encoderConfig.height = description.height;
        encoderConfig.frameRate = description.frameRate;
        // Multiplying before dividing keeps integer precision: 3000 kbps at level 1 gives 3000 *
        // 25 / 100 = 750, and at level 3 it gives 2250.
        encoderConfig.maxBitrate = description.maxKbps * ClarityMapper.KBPS_PERCENT[clarityIndex] / 100;
        encoderConfig.minBitrate = description.minKbps;
        encoderConfig.minQp = sQpMin;
        encoderConfig.maxQp = sQpMax;
        encoderConfig.keyFrameInterval = iFrameInterval;
        engine.setVideoEncoderConfig(encoderConfig);
        // Recorded so that getTargetKBitrate and getTargetFrameRate report what the encoder was
        // last told.
        targetKBitrate = encoderConfig.maxBitrate;
        targetFrameRate = encoderConfig.frameRate;
    }

    public void setAudioFormats(AudioFormat recording, AudioFormat playback) {
        engine.setAudioFormats(recording, playback);
    }

    public void setVideoSourceEnabled(boolean enabled) {
        engine.setExternalVideoSource(enabled);
    }

    public void setAudioSourceEnabled(boolean enabled) {
        engine.setExternalAudioSource(enabled);
    }

    public int joinRoom(String token, String roomId, UserInfo userInfo, ChannelProfile profile) {
        return engine.joinRoom(token, roomId, userInfo, profile);
    }

    public void leaveRoom() {
        engine.leaveRoom();
    }

    public void sendUserMessage(String uid, String message) {
        engine.sendUserMessage(uid, message);
    }

    /**
     * The SDK returns 0 on success, so any other code gives false.
     */
    public boolean pushVideoFrame(VideoFrame frame) {
        return engine.pushExternalVideoFrame(frame) == 0;
    }

    /** Pushes an already encoded frame. */
    public boolean pushVideoFrame(VideoFrame frame, boolean encoded) {
        return (encoded ? engine.pushExternalEncodedVideoFrame(frame) : engine.pushExternalVideoFrame(frame)) == 0;
    }

    public boolean pushAudioFrame(AudioFrame frame) {
        return engine.pushExternalAudioFrame(frame) == 0;
    }

    /**
     * Takes effect only at the next applyStreamConfig call.
     */
    public void setClarityIndex(int index) {
        clarityIndex = index;
    }

    public int getTargetKBitrate() {
        return targetKBitrate;
    }

    public int getTargetFrameRate() {
        return targetFrameRate;
    }
}
