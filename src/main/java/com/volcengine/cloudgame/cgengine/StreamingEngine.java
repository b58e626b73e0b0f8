package com.volcengine.cloudgame.cgengine;

import android.content.Context;

import app.stream.engine.StreamingEngineImpl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public abstract class StreamingEngine {
    public static final String TAG = "StreamingEngine";
    public static StreamingEngineImpl sInstance;

    /**
     * 获取SDK版本
     */
    public static String version() {
        return "1.0.1.85";
    }

    /**
     * 使用工厂模式获取实例，使用单例模式，实例惰性创建，全局只会创建一个实例，需配套使用，否则会导致内存泄漏
     * @param context android的上下文
     * @param podInfo pod信息
     * @param handle 回调函数集合
     * @param modelType 运行模式，见 EngineMode
     * @return context 或 podInfo 为空时返回 null
     */
    public synchronized static StreamingEngine create(Context context, PodInfo podInfo, IEngineEventHandle handle, @EngineMode int modelType) {
        // This check runs before the singleton check, so a null context or podInfo returns null
        // even when an instance already exists.
        if(context == null || podInfo == null) return null;
        // Only the first successful call builds the instance. Later calls return it unchanged and
        // ignore their arguments, even a different handle or modelType.
        if(sInstance == null) {
            sInstance = new StreamingEngineImpl(context, podInfo, handle, modelType);
        }
        return sInstance;
    }

    public synchronized  static void destroy() {
        // Repeated calls do nothing. Clearing sInstance lets the next create build a fresh instance.
        if(sInstance != null) {
            sInstance.destroyEngine();
            sInstance = null;
            System.gc();
        }
    }

    /**
     * 开始连接游戏
     */
    abstract public IGameNotify startGameStreaming(String sessionId, String gameId, String callingId, String byteParam);

    abstract public IGameNotify startGameStreaming(String userId, String gameId, String callingId, String appId, String token, String roomId);

    abstract public boolean setFrameResolution(int width, int height, int rotation);

    abstract public void setVideoEncodeParams(Map<String, Object> map);

    abstract public void setAudioParams(int channel, int samplesPerSecond, int bitsPerSample);

    /**
     *
     * @param localT2S 本地 P2S
     * @param remoteT2S 服务端p2s
     */
    abstract public void setIceConnectPort(int localT2S, int remoteT2S);

    /**
     *
     * @param p2sAddr sever端P2S地址
     */
    abstract public void setP2SConnect(String p2sAddr, int start, int end);

    abstract public boolean dataDownload(String archiveUrl, String packagePath);

    abstract public boolean dataUpload(String uploadUrl, String packagePath);

    /**
     * With SOURCE retention the mode is checked only at compile time, so any int reaches create at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EngineMode {
        int MODE_PRIMARY = 0;
        int MODE_SECONDARY = 1;
    }
}
