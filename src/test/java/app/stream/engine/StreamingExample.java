/*
 * Runs one full session against StreamingEngineImpl and prints each step rather than asserting:
 * create, start with encrypted fields, a TestPlayer joining and sending a key control and a
 * clarity change, then vibration, audio and one drawn frame flowing back to the player, an
 * optional save download and upload, and exit. It uses the engine test's helpers and the same room
 * and host ids, and it destroys both the engine singleton and the player's RTC engine at the end.
 */
package app.stream.engine;

import android.content.Context;

import app.stream.capture.InnerCaptureImpl;

import com.ss.bytertc.engine.video.VideoFrame;
import com.volcengine.cloudgame.cgengine.IEngineEventHandle;
import com.volcengine.cloudgame.cgengine.IGameNotify;
import com.volcengine.cloudgame.cgengine.PodInfo;
import com.volcengine.cloudgame.cgengine.StreamStats;
import com.volcengine.cloudgame.cgengine.StreamingEngine;
import com.volcengine.cloudgame.cgengine.Vibration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * The cloud phone service's part, with Robolectric as its host and a player engine in the room:
 * mvn -q test -Dtest=StreamingExample [-Dexample.download=URL -Dexample.upload=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IEngineEventHandle handle = new IEngineEventHandle() {
            public void onPlayerJoin(String playerId) { System.out.println("onPlayerJoin " + playerId); }
            public void onPlayerClose(String playerId, int reason) { System.out.println("onPlayerClose " + playerId + " " + reason); }
            public void onPlayerControl(String playerId, String control) { System.out.println("onPlayerControl " + playerId + " " + control); }
            public void reportStatus(int state) { System.out.println("reportStatus " + state); }
            public void onFirstFrameSended(boolean sent) { System.out.println("onFirstFrameSended " + sent); }
            public void onStreamStats(StreamStats stats) { System.out.println("onStreamStats " + stats.videoStats); }
        };
        StreamingEngineImpl engine = (StreamingEngineImpl) StreamingEngine.create(
            context, new PodInfo("pod-example", "bytedance"), handle, StreamingEngine.EngineMode.MODE_PRIMARY);
        // The screen size printed is what create read from the display.
        System.out.println("engine " + StreamingEngine.version() + " screen " + engine.screenWidth + "x" + engine.screenHeight);
        // Audio parameters are set before start, as in the engine test; 48000 is the rate the
        // player's audio frames then carry.
        engine.setAudioParams(2, 48000, 16);
        IGameNotify notify = engine.startGameStreaming("game-1", "com.example.game", "caller-1",
            TestPlayer.byteParam("app-1&room-1&token-1&host-1&3000&30&0&-1"));
        System.out.println("startGameStreaming " + (notify != null ? "joined room-1" : "failed"));

        // Joined after start, so the engine already sits in room-1 and sees the player join.
        TestPlayer player = new TestPlayer(context, "room-1", "player-1");
        player.engine.sendUserMessage("host-1", "{\"op_type\":1,\"key\":66}");
        player.engine.sendUserMessage("host-1", "{\"op_type\":20,\"event_data\":{\"clarity\":2}}");
        notify.startVibrate(new Vibration(new long[] {80}, new int[] {200}), 0);
        notify.audioUpdate(ByteBuffer.wrap(new byte[1920]), 480);
        TestPlayer.drawScreen((InnerCaptureImpl) engine.innerCapture);
        // Frames arrive from the engine's worker thread; await gives up after two seconds without
        // failing, so the loops below print whatever came.
        TestPlayer.await(player.frames, 1);
        for (String message : player.messages) System.out.println("player got message " + message);
        for (VideoFrame frame : player.frames) System.out.println("player got frame " + frame.width + "x" + frame.height);
        System.out.println("player got " + player.audio.size() + " audio frame(s)");

        // Download and upload run only when their URLs are given as system properties, and upload
        // sends the file just downloaded, so it sits inside the download branch.
        String download = System.getProperty("example.download");
        if (download != null) {
            // A temporary file is the target; its length is printed after the call.
            File target = File.createTempFile("save", ".bin");
            System.out.println("dataDownload " + engine.dataDownload(download, target.getPath()) + ", " + target.length() + " bytes");
            String upload = System.getProperty("example.upload");
            if (upload != null) System.out.println("dataUpload " + engine.dataUpload(upload, target.getPath()));
        }

        notify.gameExit(0);
        System.out.println("player saw leave: " + player.left);
        StreamingEngine.destroy();
        // The player's RTC engine is destroyed on its own, so it leaves RTCEngine's static room
        // map.
        player.engine.destroy();
    }
}
