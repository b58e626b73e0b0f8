/*
 * Turns captured screen video, audio and player input into a real-time streaming session for a
 * cloud game. Callers first set resolution, audio format, port ranges and encoder options, then
 * call startGameStreaming, which starts the inner capture, creates and configures the RTC wrapper
 * and joins the room. From then on, capture callbacks push frames under the shared lock, and a
 * worker-thread task re-sends the last frame when capture goes quiet. Remote players' messages
 * arrive in handleUserInput and are queued as frame checks, relayed as controls or used to change
 * clarity. destroyEngine tears all of this down in reverse.
 */
package app.stream.engine;

import android.content.Context;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.stream.capture.InnerCapture;
import app.stream.capture.InnerCaptureImpl;
import app.stream.capture.VideoFrame;
import app.stream.config.ConfigManager;
import app.stream.config.ReportCallback;
import app.stream.report.EventLogger;
import app.stream.util.AesCipher;
import app.stream.util.DisplayInfo;
import app.stream.util.EventNames;
import app.stream.util.FrameCheck;
import app.stream.util.ScreenManager;
import app.stream.util.StreamParams;
import app.stream.util.UrlUtils;

import com.ss.bytertc.engine.RTCEngine;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.AudioChannel;
import com.ss.bytertc.engine.data.AudioFormat;
import com.ss.bytertc.engine.data.AudioSampleRate;
import com.ss.bytertc.engine.type.ChannelProfile;
import com.ss.bytertc.engine.type.ClientRole;
import com.ss.bytertc.engine.utils.AudioFrame;
import com.volcengine.cloudgame.cgengine.IEngineEventHandle;
import com.volcengine.cloudgame.cgengine.IGameNotify;
import com.volcengine.cloudgame.cgengine.PodInfo;
import com.volcengine.cloudgame.cgengine.StreamStats;
import com.volcengine.cloudgame.cgengine.StreamingEngine;
import com.volcengine.cloudgame.cgengine.Vibration;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the public engine, as the game-notify target returned to callers, and as the frame sink
 * the capture side pushes into; the RTC wrapper and the player list are shared by these roles
 * under lock.
 */
public final class StreamingEngineImpl
    extends StreamingEngine
    implements IGameNotify, FrameSink, ScreenManager.ScreenListener {
    /**
     * Ensures onPlayerClose is raised at most once, whether the close comes from removePlayer or
     * an offline message; destroyEngine resets it to false.
     */
    public final AtomicBoolean playerClosedFlag = new AtomicBoolean(false);
    public OkHttpClient httpClient = new OkHttpClient();

    public IEngineEventHandle eventHandler;
    /**
     * The ticker gets this engine at construction and is handed to the RTC wrapper when the stream
     * starts; destroyEngine sets it to null.
     */
    public FrameTicker frameTicker = new FrameTicker(this);

    public Context context;
    /**
     * Null until startGameStreaming succeeds and again after destroyEngine; every push and send
     * checks it inside the lock block.
     */
    public RtcEngineWrapper rtcEngine;
    public String packageName;

    public PodInfo podInfo;
    public String deviceId;

    public final ScreenManager screenManager = new ScreenManager();
    public int screenWidth;
    public int screenHeight;
    public int videoRotation = 0;
    public int audioChannel = 2;
    public boolean audioLogged = false;

    /**
     * Set only when captureType is not the secondary mode, so a null value means frames must come
     * from somewhere other than this engine's own capture.
     */
    public InnerCapture innerCapture = null;
    public int captureType = 0;
    public String appId;
    public String token;
    public String roomId;
    /**
     * No method here reads or writes this field.
     */
    public String unusedCode;
    public String callingId;
    public StreamParams streamParams = new StreamParams();
    public UserInfo userInfo;
    public int iceStartPort = 0;
    public int iceEndPort = 0;
    public int p2sStartPort = 0;
    public int p2sEndPort = 0;

    public String p2sIp;

    public AudioFormat audioFormat;
    /**
     * Holds the audio sample settings from setAudioParams and the single video description rebuilt
     * on each start; the RTC wrapper reads it in applyStreamConfig.
     */
    public StreamConfig streamConfig = new StreamConfig();
    public Map<String, Object> videoEncodeParams = null;
    public AudioFrame audioFrame;
    public StatsReporter statsReporter = new StatsReporter();
    public ReportCallback reportCallback;

    /**
     * Cleared on the first successful frame push; no method here sets it.
     */
    public volatile boolean waitingKeyFrame;
    public boolean ready = true;
    /**
     * Becomes true only after the room is joined, so frames delivered by the capture before that
     * are dropped.
     */
    public volatile boolean started = false;

    /**
     * Runs the frame re-send task; it is started once in the constructor and quit in
     * destroyEngine.
     */
    public HandlerThread workerThread = new HandlerThread("GEngine");
    public Handler workerHandler;
    /**
     * Guards rtcEngine, the frame-check state and lastFrame across the capture, worker and message
     * threads.
     */
    public Object lock = new Object();

    /**
     * Frame-check requests wait here until the next outgoing frame picks them up; the remaining
     * fields track the request now being tagged.
     */
    public LinkedBlockingQueue<FrameCheck> checkQueue =
        new LinkedBlockingQueue<FrameCheck>();
    public FrameCheck currentCheck;
    public String checkId = null;
    /**
     * Counts how many more frames still carry the current check id; zero means the next frame
     * polls the queue.
     */
    public int pendingFrames = 0;

    public String sessionId;
    /**
     * Players can be added more than once because addPlayer does not check for duplicates, which
     * is why broadcastMessage copies the list into a set.
     */
    public Vector<String> playerIds = new Vector<>();

    /**
     * Starts at -1, so the first clarity reply reports -1 as its previous value.
     */
    public int clarityIndex = -1;

    /**
     * Kept so frameTask can push the same frame again when no new frame arrives within
     * sFrameIntervalMs.
     */
    public VideoFrame lastFrame = null;
    public long lastFrameTime = 0L;

    /**
     * A static value, so every engine instance in the process shares one re-send interval.
     */
    public static int sFrameIntervalMs = 1000;

    /**
     * Posted only from onVideoFrame, so re-sending starts after the first frame; once running, it
     * posts itself again every interval until destroyEngine removes it.
     */
    public Runnable frameTask = new Runnable() {
      @Override
      public void run() {
        // re-send the last frame when no new frame arrived in time
        synchronized (lock) {
            // Frames of format 11 are never re-sent, and nothing is pushed before the room is
            // joined or after the wrapper is destroyed.
            if (lastFrame != null && rtcEngine != null && started && lastFrame.format != 11) {
                // Re-sent frames also advance any pending frame check, so a check's frame count
                // includes repeats.
                attachCheckFrame(lastFrame);
                rtcEngine.pushVideoFrame(lastFrame.toRtcFrame());
            }
        }
        // Posting outside the lock keeps the loop running even when the frame was skipped.
        workerHandler.postDelayed(this, sFrameIntervalMs);
      }
    };

    /**
     * Sets up reporting and display info here, but does not connect anything; connecting waits
     * until startGameStreaming.
     */
    public StreamingEngineImpl(Context context, PodInfo podInfo, IEngineEventHandle eventHandler, int captureType) {
        // Context must be set before initReporter, because the config manager is initialised with
        // it.
        this.context = context;
        this.podInfo = podInfo;
        this.eventHandler = eventHandler;
        this.captureType = captureType;
        initReporter(podInfo.podId);
        deviceId = podInfo.podId;
        EventLogger.logCreate(podInfo.toString(), RTCEngine.getSdkVersion(), StreamingEngine.version(), this.deviceId, captureType);

        if (statsReporter != null) {
            statsReporter.start();
        }
        RtcEngineWrapper.setPodId(this.podInfo.podId);
        // In secondary mode no inner capture is created, so startGameStreaming skips capture init
        // and gives the RTC wrapper a null EGL context.
        if (captureType != EngineMode.MODE_SECONDARY)
            innerCapture = new InnerCaptureImpl();

        // The display's bounds give the default stream size and rotation; setFrameResolution can
        // override them before the stream starts.
        DisplayInfo dispInfo = screenManager.getDisplayInfo();
        Rect screenRect = dispInfo.getScreen().getBounds();
        screenWidth = screenRect.width();
        screenHeight = screenRect.height();
        videoRotation = dispInfo.getVideoRotation();
        Log.d("ByteStreamingSDK", "version:10001 versionName:" + StreamingEngine.version());
        Log.d("ByteStreamingSDK", "create StreamingEngine with podInfo: " + podInfo + " screen width:" + screenWidth + " height:"
                + screenHeight + " rotation:" + dispInfo.getRotation());
        Log.d("ByteStreamingSDK", "videoRotation:" + dispInfo.getVideoRotation());
        Log.d("ByteStreamingSDK", "contentRect:" + dispInfo.getContentRect());
        Log.d("ByteStreamingSDK", "unlockedVideoRect:" + dispInfo.getUnlockedVideoRect());
        Log.d("ByteStreamingSDK", "layerStack:" + screenManager.getLayerStack());

        // Platform setup runs for every pod except one whose providerId equals the fixed provider
        // string.
        if (!isBytedanceProvider()) {
            app.platform.PlatformInitializer.INSTANCE.setup(context);
        }

        // The handler is null on a fresh instance, so the worker thread is started exactly once
        // per engine.
        if (workerHandler == null) {
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        // The listener is attached last, so rotation callbacks only reach a fully built engine.
        screenManager.setListener(this);

        EventLogger.logResolution(screenWidth, screenHeight, "StreamingEngineImpl");
    }

    /**
     * Returns false for a null pod, an empty providerId or any other provider value.
     */
    private boolean isBytedanceProvider() {
        return this.podInfo != null && !TextUtils.isEmpty(this.podInfo.providerId)
            && TextUtils.equals(this.podInfo.providerId, "bytedance");
    }

    /**
     * Builds a request log id from a 14-digit local timestamp, the four dot-separated segments of
     * the host IP property each zero-padded to three digits, and an eight-digit random number. A
     * segment of 5 becomes 005, so the id is always 14 + 12 + 8 = 34 characters long.
     */
    private String generateLogId() {
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // Used when the system property is empty, so the id always has four segments to parse.
        String ip = "10.0.0.0";
        String addr = SystemProperties.get("ro.host.ip");
        if (!TextUtils.isEmpty(addr)) {
            ip = addr;
        }
        String[] ipSegments = ip.split("\\.");
        return now + String.format(Locale.getDefault(), "%03d%03d%03d%03d%08d", Integer.parseInt(ipSegments[0]),
                                   Integer.parseInt(ipSegments[1]), Integer.parseInt(ipSegments[2]),
                                   Integer.parseInt(ipSegments[3]), new Random().nextInt(100000000));
    }

    /**
     * Makes this client a broadcaster and applies the current stream config; if the wrapper is
     * missing it only logs.
     */
    private void enableVideo() {
        if(rtcEngine == null) {
            Log.e("ByteStreamingSDK","enableVideo failed RtcEngine is null");
            return;
        }
        rtcEngine.setClientRole(ClientRole.CLIENT_ROLE_BROADCASTER);
        rtcEngine.configureMedia(true, false, true, false);
        rtcEngine.applyStreamConfig(streamConfig);
    }

    /**
     * The same audioFormat from setAudioParams is passed for both format arguments, so audio stays
     * null if setAudioParams was never called.
     */
    private void enableAudio() {
        if (rtcEngine == null) {
            Log.e("ByteStreamingSDK", "enableAudio failed, RtcEngine is null");
            return;
        }
        rtcEngine.setAudioFormats(audioFormat, audioFormat);
    }

    /**
     * Tags an outgoing frame with JSON extra data whenever a frame check is active, so the remote
     * side can match frames to its check request. For a check with frames=3, the next three frames
     * carry frame_index 1, 2 and 3; after that the queue is polled again.
     */
    private void attachCheckFrame(VideoFrame frame) {
        boolean append = false;
        // Clears any tag from an earlier push; otherwise a re-sent lastFrame would keep an old
        // index.
        frame.extraData = null;
        long interval = 0;
        // The interval is 0 on the very first frame, because no earlier timestamp exists yet.
        if (lastFrameTime != 0) {
            interval = System.currentTimeMillis() - lastFrameTime;
        }
        lastFrameTime = System.currentTimeMillis();
        // Continuing a check requires a non-null checkId, so a check whose id could not be parsed
        // tags only its first frame.
        if (pendingFrames > 0 && checkId != null && currentCheck != null) {
            pendingFrames--;
            append = true;
        } else {
            FrameCheck check = checkQueue.poll();
            if (check != null) {
                currentCheck = check;
                pendingFrames = check.frames;
                checkId = check.checkId;
                // Decrementing right away makes frame_index equal 1 for the first tagged frame
                // (frames minus frames-1).
                pendingFrames--;
                append = true;
            }
        }
        if (append) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("op_type", 255);
                obj.put("check_id", checkId);
                // With frames=3 and pendingFrames now 0, the frame index is 3 - 0 = 3.
                obj.put("frame_index", currentCheck.frames - pendingFrames);
                obj.put("interval_ms", interval);
                frame.extraData = ByteBuffer.wrap(obj.toString().getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells all players the outcome of a clarity request: result 0 means applied and 1 means
     * rejected, with the previous and requested clarity values.
     */
    private void sendClarityResult(int result, int from, int current) {
        try {
            JSONObject command = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("result", result);
            data.put("from", from);
            data.put("current", current);
            command.put("command", 20);
            command.put("data", data);
            broadcastMessage(command.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each byte is formatted as two lowercase hex digits; a negative byte such as -1 becomes ff,
     * because the formatter treats a byte as unsigned for %x.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            buffer.append(String.format("%02x", b));
        }
        return buffer.toString();
    }

    /**
     * Decodes the Base64 parameter string. The first 16 bytes are the AES IV and the rest is
     * ciphertext, decrypted with the MD5 digest of a fixed string as the key. The plaintext is
     * &-separated fields in a fixed order.
     */
    private boolean parseByteParams(String byteParam) {
        try {
            byte[] bytesByte = Base64.decode(byteParam, Base64.DEFAULT);
            // A decoded length of exactly 16 is also rejected, since that would leave no
            // ciphertext.
            if (bytesByte.length <= 16) {
                Log.e("ByteStreamingSDK", "parameter error ength < 16 : as " + bytesByte.length);
                EventLogger.logError("error", "byteParam aesParams error " + byteParam );
                return false;
            }
            ByteBuffer buffer = ByteBuffer.wrap(bytesByte);
            byte[] ivByte = new byte[16];
            byte[] dataByte = new byte[bytesByte.length - 16];
            buffer.get(ivByte, 0, ivByte.length);
            buffer.get(dataByte, 0, dataByte.length);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] keyByte = messageDigest.digest("AES_KEY_PLACEHOLDER".getBytes());
            byte[] decryByte = AesCipher.decrypt(dataByte, keyByte, ivByte);
            String params = new String(decryByte, "UTF-8");

            String[] contents = params.split("&");
            // At least eight fields are needed because field 7 holds the rotation; field 6 is not
            // read.
            if (contents.length < 8) {
                EventLogger.logError("error", "byteParam failed " + byteParam );
                Log.e("ByteStreamingSDK", "parameter error pls check : " + params);
                return false;
            }

            this.streamParams.appId = contents[0];
            this.streamParams.roomId = contents[1];
            this.streamParams.token = contents[2];
            this.streamParams.userId = contents[3];
            // A field that is not a number throws here, and the catch below turns it into a false
            // return.
            this.streamParams.maxKbps = Integer.parseInt(contents[4]);
            this.streamParams.frameRate = Integer.parseInt(contents[5]);

            int rotation = Integer.parseInt(contents[7]);
            // -1 maps to rotation 0; otherwise the value is subtracted from 270, so 90 gives 180
            // and 0 gives 270.
            if (rotation == -1) {
                this.streamParams.rotation = 0;
            } else {
                this.streamParams.rotation = 270 - rotation;
            }
            Log.e("ByteStreamingSDK", this.streamParams.toString());
            return true;
        } catch (Exception e) {
            Log.e("ByteStreamingSDK", "parseParams Error: " + e.getMessage());
            EventLogger.logError("error", "byteParam Exception " + byteParam );
            return false;
        }
    }

    private boolean hasInnerCapture() { return innerCapture != null; }

    /**
     * Maps a rotation index to degrees with 1 and 3 swapped: 1 gives 270 and 3 gives 90. Any index
     * outside 0..3 falls through to 0.
     */
    public static int indexToRotation(int index) {
        int rotation = 0;
        switch (index) {
        case 0:
            rotation = 0;
            break;
        case 1:
            rotation = 270;
            break;
        case 2:
            rotation = 180;
            break;
        case 3:
            rotation = 90;
            break;
        }
        return rotation;
    }

    /**
     * Registers this pod with the config manager under the SDK's fixed version fields; the
     * callback instance is kept in reportCallback.
     */
    private void initReporter(String deviceId) {
        HashMap<String, String> configMap = new HashMap<String, String>();
        configMap.put("device_id", deviceId);
        configMap.put("host_aid", "HOST_AID_PLACEHOLDER");
        configMap.put("sdk_version", "10001");
        configMap.put("sdk_version_name", StreamingEngine.version());
        reportCallback = new ReportCallback();
        ConfigManager.getInstance().init(context, configMap, reportCallback);
    }

    /**
     * Passes only the rotation to the inner capture, with zeros for the other two arguments;
     * without inner capture it is just logged.
     */
    @Override
    public void onRotationChanged(int rotation) {
        Log.i("ByteStreamingSDK", "onRotationChanged " + rotation);
        if (innerCapture != null) {
            innerCapture.updateRotation(0, 0, rotation);
        }
    }

    @Override
    public boolean setFrameResolution(int width, int height, int rotation) {
        if (width > 200 && height > 200 && (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270)) {
            this.screenWidth = width;
            this.screenHeight = height;
            this.videoRotation = rotation;
            return true;
        } else {
            EventLogger.logError("error", "setFrameResolution width:" + width + " height:" + height + " rotation:" + rotation);
            Log.e("ByteStreamingSDK",
                  "setFrameResolution argument illegal. width:" + width
                  + ", height:" + height + ", rotation" + rotation);
            return false;
        }
    }

    @Override
    public void setVideoEncodeParams(Map<String, Object> params) {
        this.videoEncodeParams = params;
    }

    @Override
    public void setAudioParams(int channel, int samplesPerSecond, int bitsPerSample) {
        this.audioChannel = channel;
        this.streamConfig.bitsPerSample = bitsPerSample;
        this.streamConfig.sampleRate = samplesPerSecond;
        this.audioFormat = new AudioFormat(AudioSampleRate.fromId(samplesPerSecond), AudioChannel.fromId(channel));
        Log.i("ByteStreamingSDK", "setAudioParams channel:" + channel + " samplesPerSecond:" + samplesPerSecond + " bitsPerSample:" + bitsPerSample);
    }

    @Override
    public void setIceConnectPort(int start, int end) {
        this.iceStartPort = start;
        this.iceEndPort = end;
        Log.i("ByteStreamingSDK", "setIceConnectPort start port " + start + "  end port"  + end);
    }


    @Override
    public void setP2SConnect(String ip, int start, int end) {
        this.p2sStartPort = start;
        this.p2sEndPort = end;
        this.p2sIp = ip;
        Log.i("ByteStreamingSDK", "setP2SPort start port " + start + "  end port"  + end + " ip " + this.p2sIp);
    }

    @Override
    public boolean dataDownload(String archiveUrl, String packagePath) {
        Log.i("ByteStreamingSDK", "dataDownload archiveUrl: " + archiveUrl + " targetFile" + packagePath);
        archiveUrl = UrlUtils.toDownloadUrl(archiveUrl);
        String sign = null;
        try {
            // Only the query part after '?' is signed; with no '?', indexOf gives -1 and the whole
            // URL is signed. A signing failure leaves sign null.
            sign = UrlUtils.signQuery(archiveUrl.substring(archiveUrl.indexOf("?") + 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("ByteStreamingSDK", "dataDownload url: " + archiveUrl + " sign" + sign);

        Request request =
            new Request
                .Builder()
                .addHeader("Agw-Auth", sign)
                .url(archiveUrl)
                .build();
        Call call = httpClient.newCall(request);
        Response response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // A non-2xx response is closed and reported as failure without creating the file.
        if (response.isSuccessful()) {
            byte[] buf = new byte[2048];
            int len = 0;
            FileOutputStream fos = null;
            InputStream inputStream = null;
            File file = new File(packagePath);
            try {
                inputStream = response.body().byteStream();
                fos = new FileOutputStream(file);
                while ((len = inputStream.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.i("ByteStreamingSDK", "download from: " + archiveUrl + " to: " + packagePath + " success");
            return true;
        } else {
            Log.e("ByteStreamingSDK", "download from: " + archiveUrl + " to: " + packagePath + " fail");
            response.close();
            return false;
        }
    }

    @Override
    public boolean dataUpload(String uploadUrl, String packagePath) {
        String logId = "";
        String newLine = "\r\n";
        String prefix = "--";
        // The same boundary string is used in the Content-Type header, the part head and the
        // closing line, so all three must stay in sync.
        String boundary = "17b6e028302e41ca41be728d76d81c1683e5391d1c57609944fa1d18f0a4";

        boolean isSuccess = true;
        HttpURLConnection connection = null;
        try {
            // The log id is sent as a header and logged on failure, so the server side can match a
            // failed upload.
            logId = generateLogId();
            URL url = new URL(UrlUtils.toUploadUrl(uploadUrl));
            connection = (HttpURLConnection)url.openConnection();
            // Post请求
            connection.setDoInput(true);// 设置输入流
            connection.setDoOutput(true);// 设置输出流
            connection.setUseCaches(false);// 不允许使用缓存
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");// 设置连接方式为长连接
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);// 设置boundary标识
            connection.setRequestProperty("X-Tt-Logid", logId);
            // 设置超时时间
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);

            StringBuffer uploadInfo = new StringBuffer();
            uploadInfo.append(prefix + boundary + newLine);
            uploadInfo.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + packagePath + "\"" + newLine);
            uploadInfo.append("Content-Type: application/octet-stream" + newLine);
            uploadInfo.append(newLine);
            // the signature covers the multipart head, the file content and the tail
            UrlUtils.signBegin(uploadInfo.toString().getBytes());

            File file = new File(packagePath);
            FileInputStream fis = new FileInputStream(file);
            byte[] block = new byte[1024];
            int length = 0;
            while ((length = fis.read(block, 0, block.length)) != -1) {
                UrlUtils.signUpdate(block, 0, length);
            }
            // The signing pass must finish before the header is set, because request properties
            // can no longer be changed once getOutputStream has connected.
            fis.close();

            StringBuffer agwInfo = new StringBuffer();
            agwInfo.append(newLine);
            agwInfo.append(prefix + boundary + prefix + newLine);
            // signEnd takes the closing boundary bytes and returns the finished signature; the
            // same tail is written after the file below.
            connection.setRequestProperty("Agw-Auth", UrlUtils.signEnd(agwInfo.toString().getBytes()));

            // 写入数据流
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            // The head, file content and tail are written in the same order and with the same
            // bytes as in the signing pass; any difference would change the signed content.
            dos.write(uploadInfo.toString().getBytes());

            FileInputStream is = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                dos.write(buffer, 0, len);
            }
            is.close();

            dos.write(agwInfo.toString().getBytes());
            dos.flush();

            // Reading the response code completes the request; anything other than 200 is a
            // failure, and the body is not read.
            int code = connection.getResponseCode();
            Log.d("ByteStreamingSDK", "upload response:" + code);
            if (code == 200) {
                InputStream input = connection.getInputStream();
                StringBuffer body = new StringBuffer();
                int ch;
                // The body is read byte by byte and cast to char, so only single-byte text is
                // logged correctly.
                while ((ch = input.read()) != -1) {
                    body.append((char)ch);
                }
                Log.d("ByteStreamingSDK", "b:" + body);
                input.close();
                dos.close();
            } else {
                Log.e("ByteStreamingSDK", "upload error logid = " + logId);
                isSuccess = false;
            }
        } catch (Exception e) {
            Log.d("ByteStreamingSDK", "exception:" + e);
            e.printStackTrace();
            isSuccess = false;
        } finally {
            // The connection is dropped only on failure; on success it is left for reuse.
            if (!isSuccess && connection != null) {
                connection.disconnect();
            }
        }
        return isSuccess;
    }

    @Override
    public IGameNotify startGameStreaming(String sessionId, String gameId, String callingId, String byteParam) {
        this.sessionId = sessionId;
        if (!parseByteParams(byteParam)) {
            Log.e("ByteStreamingSDK", "parse byteParam error. callingId=" + callingId + ", byteParam=" + byteParam);
            return null;
        }
        return startGameStreaming(this.streamParams.userId, gameId, callingId, this.streamParams.appId,
                                  this.streamParams.token, this.streamParams.roomId);
    }

    @Override
    public IGameNotify startGameStreaming(String userId, String gameId, String callingId, String appId, String token, String roomId) {
        Log.i("ByteStreamingSDK", "startGameStreaming userId:" + userId + " gameId:" + gameId +  " callingId:" + callingId + " deviceId:" + deviceId);

        int pmin = 0, pmax = 0;
        // Either QP bound defaults to 0 when its key is absent, and setQpRange runs whenever the
        // map is non-empty. The values must be Integer; any other type throws a ClassCastException
        // out of this method.
        if (videoEncodeParams != null && videoEncodeParams.size() > 0) {
            if (videoEncodeParams.containsKey("vendor.qti-ext-enc-qp-range.qp-p-min")) {
                pmin = (Integer)videoEncodeParams.get("vendor.qti-ext-enc-qp-range.qp-p-min");
            }
            if (videoEncodeParams.containsKey("vendor.qti-ext-enc-qp-range.qp-p-max")) {
                pmax = (Integer)videoEncodeParams.get("vendor.qti-ext-enc-qp-range.qp-p-max");
            }
            RtcEngineWrapper.setQpRange(pmin, pmax);

            if (videoEncodeParams.containsKey("i-frame-interval")) {
                RtcEngineWrapper.iFrameInterval = (Integer)videoEncodeParams.get("i-frame-interval");
            }
        }
        EventLogger.logStart(appId, roomId, userId, callingId, sessionId,
                gameId, streamParams.toString(),
                iceStartPort + "-" + iceEndPort + "_" + p2sStartPort + "-" + p2sEndPort + ":" + p2sIp,
                "" + pmin  + "-" + pmax);
        this.appId = appId;
        this.token = token;
        this.roomId = roomId;
        this.packageName = gameId;
        this.callingId = callingId;
        // Frame rate and bitrate are written to static fields, so they apply to every StreamConfig
        // in the process.
        StreamConfig.sFrameRate = streamParams.frameRate;
        StreamConfig.sMaxKbps = streamParams.maxKbps;
        // Clearing first keeps exactly one description after a repeated start.
        streamConfig.descriptions.clear();
        StreamConfig.VideoDescription description =
            new StreamConfig.VideoDescription(screenWidth, screenHeight, StreamConfig.sFrameRate,
                             StreamConfig.sMaxKbps, 0, 1, 1);
        streamConfig.descriptions.add(description);
        Log.i("ByteStreamingSDK","VideoStreamDescription:" + description.toString());
        // Secondary mode only logs an error here and goes on to create the RTC wrapper without
        // capture.
        if (captureType == EngineMode.MODE_SECONDARY) {
            EventLogger.logError("error", "mFrameCapturer.init error");
        } else {
            if (innerCapture != null) {
                // Capture must be initialised and started before the wrapper is created, because
                // the wrapper takes its EGL context.
                if (!innerCapture.init(context, this, screenManager)) {
                    Log.e("ByteStreamingSDK", "init inner capture failed" );
                    EventLogger.logError("error", "mInnerCapture.init error");
                    return null;
                }
                innerCapture.start();
            }
        }
        rtcEngine = RtcEngineWrapper.create(context, this.appId, frameTicker,
                                                  innerCapture != null ? innerCapture.getEglContext() : null,
                                                  iceStartPort,
                                                  iceEndPort,
                                                  p2sStartPort,
                                                  p2sEndPort,
                                                  p2sIp);
        if (rtcEngine == null) {
            Log.e("ByteStreamingSDK", "startGameStreaming create error");
            EventLogger.reportError("error", "WrapperRTCEngine.create failed");
            return null;
        }

        // Both sources are enabled before the role and formats are applied in enableVideo and
        // enableAudio, and all of this happens before joining.
        rtcEngine.setVideoSourceEnabled(true);
        rtcEngine.setAudioSourceEnabled(true);
        enableVideo();
        enableAudio();
        // The room identity is streamParams.userId for both fields of UserInfo, whichever overload
        // was called.
        userInfo = UserInfo.create(streamParams.userId, streamParams.userId);
        int result = rtcEngine.joinRoom(this.token, this.roomId, userInfo, ChannelProfile.CHANNEL_PROFILE_CLOUD_GAME);
        if (result != 0) {
            Log.e("ByteStreamingSDK", "startGameStreaming joinChannel error");
            EventLogger.reportError("error", "WrapperRTCEngine joinRoom failed");
            return null;
        }
        // Set only after a zero join result, which opens onVideoFrame and frameTask to pushing.
        started = true;
        Log.i("ByteStreamingSDK", "startGameStreaming succ");
        return this;
    }

    /**
     * Tears down in a fixed order: destroy the RTC wrapper under the lock so concurrent pushes see
     * null, then stop the re-send loop and worker thread, then stop and release capture, then stop
     * the stats reporter. The close flag is reset first so a later session can report a player
     * close again.
     */
    public void destroyEngine() {
        EventLogger.logDestroy();
        Log.i("ByteStreamingSDK", "destroyEngine start");
        playerClosedFlag.set(false);
        synchronized (lock) {
            if (rtcEngine != null) {
                RtcEngineWrapper.destroy();
                rtcEngine = null;
            }
        }
        // Removing the task before quitting prevents a pending re-send from running on the
        // stopping looper.
        workerHandler.removeCallbacks(frameTask);
        workerThread.quitSafely();
        if (innerCapture != null) {
            innerCapture.stop();
            innerCapture.release();
        }
        frameTicker = null;
        if (statsReporter != null) {
            statsReporter.stop();
        }
        Log.i("ByteStreamingSDK", "destroyEngine end");
    }

    @Override
    public void audioUpdate(ByteBuffer byteBuffer, int samples) {
        synchronized (lock) {
            if (rtcEngine == null) {
                return;
            }
            audioFrame =
                new AudioFrame(byteBuffer.array(), samples, AudioSampleRate.fromId(streamConfig.sampleRate),
                               AudioChannel.fromId(audioChannel));
            rtcEngine.pushAudioFrame(audioFrame);
        }
        // Logs the size only once per engine, so the log is not flooded with one line per audio
        // buffer.
        if (!audioLogged) {
            Log.d("ByteStreamingSDK", "audioUpdate arraysize:" + byteBuffer.array().length + " samples:" + samples);
            audioLogged = true;
        }
    }

    @Override
    public void videoUpdate(ByteBuffer byteBuffer) {
        Log.e("ByteStreamingSDK", "use out capture, this interface is not suppost");
    }

    @Override
    public void videoUpdate(Image image) {
        Log.e("ByteStreamingSDK", "use out capture, this interface is not suppost");
    }

    @Override
    public void startVibrate(Vibration vibration, int repeat) {
        if (vibration == null) {
            return;
        }
        if (vibration.getSteps().size() == 0) {
            return;
        }
        try {
            JSONObject command = new JSONObject();
            JSONObject data = new JSONObject();
            command.put("command", 6);
            command.put("packageName", packageName);
            if (vibration.getSteps().size() == 1) {
                Log.i("ByteStreamingSDK", "oneshot");
                command.put("type", 1);
                data.put("timing", vibration.getSteps().get(0).timing);
                data.put("amplitude", vibration.getSteps().get(0).amplitude);
            } else {
                Log.i("ByteStreamingSDK", "Wavefrom");
                command.put("type", 2);
                data.put("timing", vibration.getTimings());
                data.put("amplitude", vibration.getAmplitudes());
                data.put("repeat", repeat);
            }
            command.put("data", data);
            synchronized (lock) {
                if (rtcEngine != null) {
                    // Iterates over an array snapshot, so players added or removed concurrently do
                    // not break the loop; one message is counted per recipient.
                    for (String uid : playerIds.toArray(new String[0])) {
                        rtcEngine.sendUserMessage(uid, command.toString());
                        statsReporter.countMessage("vibration");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopVibrate() {
        try {
            JSONObject command = new JSONObject();
            command.put("command", 7);
            synchronized (lock) {
                if (rtcEngine != null) {
                    for (String uid : playerIds.toArray(new String[0])) {
                        rtcEngine.sendUserMessage(uid, command.toString());
                        statsReporter.countMessage("vibration");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendUserMessage(String playerId, String msg) {
        synchronized (lock) {
            if (rtcEngine != null) {
                rtcEngine.sendUserMessage(playerId, msg);
            }
        }
    }

    @Override
    public void gameExit(int exitCode) {
        EventLogger.logGameExit(exitCode + "");
        synchronized (lock) {
            if (rtcEngine != null) {
                Log.i("ByteStreamingSDK", "gameExit leaveRoom " + exitCode);
                rtcEngine.leaveRoom();
            }
        }
    }

    /**
     * Empty ids are neither stored nor counted, but the join callback still fires for them.
     */
    public void addPlayer(String playerId) {
        if (!TextUtils.isEmpty(playerId)) {
            playerIds.add(playerId);
            statsReporter.onPlayerJoined(playerId);
        }
        if (eventHandler != null) {
            eventHandler.onPlayerJoin(playerId);
        }
    }

    /**
     * Vector.remove drops only the first matching entry, so a player added twice stays listed
     * once. The close callback fires only for the first close since the flag was last reset.
     */
    public void removePlayer(String playerId, int reason) {
        if (!TextUtils.isEmpty(playerId)) {
            playerIds.remove(playerId);
            statsReporter.onPlayerLeft(playerId);
        }
        if (!playerClosedFlag.getAndSet(true)) {
            if (eventHandler != null) {
                eventHandler.onPlayerClose(playerId, reason);
            }
        }
    }

    public void relayControl(final String player, final String control) {
        if (eventHandler != null) {
            eventHandler.onPlayerControl(player, control);
        }
    }

    public void reportStatus(int state) {
        if (eventHandler != null) {
            eventHandler.reportStatus(state);
        }
    }

    public void onFirstFrameSent(boolean sent) {
        if (eventHandler != null) {
            eventHandler.onFirstFrameSended(sent);
        }
    }

    /**
     * Fills in the RTC wrapper's current target bitrate and frame rate before forwarding the
     * stats; this reads rtcEngine without the lock.
     */
    public void reportStreamStats(StreamStats stats) {
        if (eventHandler != null) {
            if (stats != null && stats.videoStats != null) {
                stats.videoStats.targetKBitrate = rtcEngine.getTargetKBitrate();
                stats.videoStats.targetFrameRate = rtcEngine.getTargetFrameRate();
            }
            eventHandler.onStreamStats(stats);
        }
    }

    @Override
    public void onVideoFrame(VideoFrame frame, long encodeCount, long index) {
        synchronized (lock) {
            if (rtcEngine == null || frame == null || !started) {
                return;
            }
            lastFrame = frame;
            boolean result;
            attachCheckFrame(frame);
            // Format 11 frames use the two-argument push with true, and frameTask skips them.
            if (frame.format == 11) {
                result = rtcEngine.pushVideoFrame(frame.toRtcFrame(), true);
            } else {
                result = rtcEngine.pushVideoFrame(frame.toRtcFrame());
            }
            // A failed push is counted as one lost frame and does not clear waitingKeyFrame.
            if (result) {
                if (waitingKeyFrame)
                    waitingKeyFrame = false;
                statsReporter.onFrameSent(encodeCount);
            } else {
                statsReporter.onFrameLost(1);
                Log.e("ByteStreamingSDK", "lost a frame......");
            }
            workerHandler.removeCallbacks(frameTask);
            workerHandler.postDelayed(frameTask, sFrameIntervalMs);
        }
    }

    /**
     * Sends the same message to each distinct player; the set removes duplicates from playerIds,
     * so a player added twice gets it once.
     */
    public void broadcastMessage(String msg) {
        if (playerIds.isEmpty()) return;
        try {
            synchronized (lock) {
                if (rtcEngine != null) {
                    for (String uid : new HashSet<>(Arrays.asList(playerIds.toArray(new String[0])))) {
                        Log.d("ByteStreamingSDK",
                              "sendUserMessage msg=" + msg + " to user=" + uid);
                        rtcEngine.sendUserMessage(uid, msg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches a player's JSON message on its op_type. 255 queues a frame check, the control
     * codes are relayed to the host with timing stats, 7 closes the player, 20 changes clarity,
     * and the listed others are ignored. Any exception, such as missing op_type or malformed JSON,
     * is logged and the message is dropped.
     */
    public void handleUserInput(String userId, String data) {
        try {
            long start = System.currentTimeMillis();
            JSONObject obj = new JSONObject(data);
            int opType = obj.getInt("op_type");
            switch (opType) {
            // frame check request
            case 255:
                FrameCheck check = new FrameCheck();
                try {
                    String event_data = obj.getString("event_data");
                    JSONObject json = new JSONObject(event_data);
                    check.frames = json.getInt("frames");
                    check.checkId = json.getString("check_id");
                } catch (JSONException e) {
                    // If event_data is missing or malformed, the check covers one frame and keeps
                    // FrameCheck's default id.
                    check.frames = 1;
                }
                // The check is only queued here; it takes effect on the next frame pushed in
                // attachCheckFrame.
                checkQueue.offer(check);
                break;

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 13:
            case 14:
                relayControl(userId, data);
                // The time recorded covers only parsing and relaying this message on this thread.
                statsReporter.onInputEvent(EventNames.nameOf(opType),
                                System.currentTimeMillis() - start);
                break;

            // user offline
            case 7:
                Log.e("ByteStreamingSDK", "onUserInput EVENT_TYPE_USEROFFLINE uid:" + userId);
                // Shares the close flag with removePlayer, so an offline message after a removal
                // raises no second callback.
                if (!playerClosedFlag.getAndSet(true)) {
                    eventHandler.onPlayerClose(userId, 1);
                }
                break;
            case 5:
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
            case 15:
                break;
            // video clarity change
            case 20:
                Object eventDataObj = obj.get("event_data");
                JSONObject eventData = null;
                // event_data may arrive either as a JSON string or as a nested object; both forms
                // are accepted.
                if (eventDataObj instanceof String) {
                    eventData = new JSONObject((String)eventDataObj);
                } else {
                    eventData = obj.getJSONObject("event_data");
                }
                if (eventData != null) {
                    boolean success = false;
                    int clarity = eventData.getInt("clarity");
                    int index = ClarityMapper.toIndex(clarity);
                    // Only a mapped index above 0 is applied; otherwise the reply reports failure
                    // and the stream config is unchanged.
                    if (index > 0 && rtcEngine != null) {
                        rtcEngine.setClarityIndex(index);
                        rtcEngine.applyStreamConfig(streamConfig);
                        success = true;
                    }
                    sendClarityResult(success ? 0 : 1, clarityIndex, clarity);
                    if (success) {
                        // The field stores the requested clarity value, not the mapped index, and
                        // the next reply reports it as from.
                        clarityIndex = clarity;
                    }
                    Log.i("ByteStreamingSDK", "to index " + index + " success " + success);
                }
                break;
            default:
                Log.e("ByteStreamingSDK", "onUserInput fail default msg:" + data);
                break;
            }
        } catch (Exception e) {
            Log.e("ByteStreamingSDK", "onUserInput exception: " + e.toString() +
                                       "， msg:" + data);
        }
    }

    /**
     * Sends orientation command 3. A null playerId means every current player, and a broadcast
     * with no players returns at once. A non-temporary orientation is sent only when this engine
     * has its own inner capture.
     */
    public void sendOrientation(String playerId, int orientation, boolean tempt) {
        if (playerId == null && playerIds.size() == 0) {
            return;
        }
        if (!tempt && !hasInnerCapture()) {
            return;
        }
        try {
            JSONObject command = new JSONObject();
            command.put("command", 3);
            command.put("tempt", tempt);
            command.put("orientation", orientation);
            String msg = command.toString();
            synchronized (lock) {
                if (rtcEngine != null) {
                    if (playerId == null) {
                        for (String uid : playerIds.toArray(new String[0])) {
                            rtcEngine.sendUserMessage(uid, msg);
                        }
                    } else {
                        rtcEngine.sendUserMessage(playerId, msg);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("ByteStreamingSDK", "orientationCommand exception: " + e.getMessage());
        }
    }

}
