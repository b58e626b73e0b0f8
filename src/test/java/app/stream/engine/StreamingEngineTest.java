/*
 * Exercises StreamingEngineImpl through the StreamingEngine factory under Robolectric, with
 * TestPlayer joining the same in-process RTC room as a remote player. The anonymous
 * IEngineEventHandle records every callback as one string in events, so tests compare whole
 * sequences, while the player's own lists hold what crossed the room. Each test goes create, then
 * start (audio parameters before the encrypted stream fields), then player, then asserts. tearDown
 * destroys the engine singleton and every player's RTC engine and resets the static frame
 * interval, so no state carries into the next test.
 */
package app.stream.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import app.platform.PlatformInitializer;
import app.stream.capture.InnerCaptureImpl;

import com.volcengine.cloudgame.cgengine.IEngineEventHandle;
import com.volcengine.cloudgame.cgengine.IGameNotify;
import com.volcengine.cloudgame.cgengine.PodInfo;
import com.volcengine.cloudgame.cgengine.StreamStats;
import com.volcengine.cloudgame.cgengine.StreamingEngine;
import com.volcengine.cloudgame.cgengine.Vibration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StreamingEngineTest {
    /**
     * Fields joined by '&' and encrypted by byteParam: players address the host as host-1 in
     * room-1, and the fifth and sixth fields reappear in the event the frame test expects, "target
     * 3000 kbit/s 30 fps".
     */
    static final String FIELDS = "app-1&room-1&token-1&host-1&3000&30&unused&-1";

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because the engine's worker thread can add entries while the test thread reads
     * and iterates.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each callback becomes one line, such as "control p1 {...}", so order and arguments are
     * checked with plain string equality.
     */
    final IEngineEventHandle handle = new IEngineEventHandle() {
        public void onPlayerJoin(String playerId) { events.add("join " + playerId); }
        public void onPlayerClose(String playerId, int reason) { events.add("close " + playerId + " " + reason); }
        public void onPlayerControl(String playerId, String control) { events.add("control " + playerId + " " + control); }
        public void reportStatus(int state) { events.add("status " + state); }
        public void onFirstFrameSended(boolean sent) { events.add("first frame " + sent); }
        public void onStreamStats(StreamStats stats) { events.add("stats " + stats.videoStats); }
    };

    /**
     * Every player made by player() is kept so tearDown can destroy its RTC engine; a player left
     * behind would stay in RTCEngine's static room map, and a later join with the same uid would
     * get -2.
     */
    final List<TestPlayer> players = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        StreamingEngine.destroy();
        players.forEach(player -> player.engine.destroy());
        // Puts back 1000 because the frame test lowers this static to 200, which would otherwise
        // carry into later tests.
        StreamingEngineImpl.sFrameIntervalMs = 1000;
    }

    StreamingEngineImpl create(String provider) {
        return (StreamingEngineImpl) StreamingEngine.create(context, new PodInfo("pod-1", provider), handle,
                                                            StreamingEngine.EngineMode.MODE_PRIMARY);
    }

    /**
     * Audio parameters go in before streaming starts; the 48000 set here is the sample rate the
     * player's audio frames later carry. Returns null when start fails.
     */
    IGameNotify start(StreamingEngineImpl engine) throws Exception {
        engine.setAudioParams(2, 48000, 16);
        return engine.startGameStreaming("game-1", "com.game", "caller-1", TestPlayer.byteParam(FIELDS));
    }

    TestPlayer player(String uid) {
        TestPlayer player = new TestPlayer(context, "room-1", uid);
        players.add(player);
        return player;
    }

    /**
     * Parses the newest message a player got; it throws JSONException if that message is not JSON,
     * as after notify.sendUserMessage with plain text.
     */
    static JSONObject last(TestPlayer player) throws Exception {
        return new JSONObject(player.messages.get(player.messages.size() - 1));
    }

    /**
     * Null context or pod info gives null; create hands the context to PlatformInitializer, sizes
     * the screen from the default display and logs the create event; a display rotation reaches
     * the capture; after destroy, create builds a new engine.
     */
    @Test
    public void createReadsTheDisplayFollowsItsRotationAndDestroyAllowsAFreshEngine() {
        assertNull(StreamingEngine.create(null, new PodInfo("pod-1", "x"), handle, 0));
        assertNull(StreamingEngine.create(context, null, handle, 0));
        StreamingEngineImpl engine = create("provider-x");
        assertSame(context, PlatformInitializer.INSTANCE.context);

        Display display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        Point size = new Point();
        display.getRealSize(size);
        assertEquals(size.x, engine.screenWidth);
        assertEquals(size.y, engine.screenHeight);
        // orElse("") keeps a missing log line from throwing, so assertTrue fails with the empty
        // text as its message.
        String created = ShadowLog.getLogsForTag("ByteStreamingSDK").stream().map(l -> l.msg)
            .filter(m -> m.startsWith("event create")).findFirst().orElse("");
        assertTrue(created, created.contains("\"device_id\":\"pod-1\"") && created.contains("\"sdk_version_name\""));

        // Robolectric delivers the display change through the main looper, so the rotation reaches
        // the capture only once that looper is idled.
        shadowOf(display).setRotation(Surface.ROTATION_90);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Surface.ROTATION_90, ((InnerCaptureImpl) engine.innerCapture).rotation);

        StreamingEngine.destroy();
        assertNotSame(engine, create("bytedance"));
    }

    @Test
    public void startFailsOnBadParamsOrATakenUserId() throws Exception {
        StreamingEngineImpl engine = create("bytedance");
        // Only four fields, fewer than FIELDS carries, so start refuses them.
        assertNull(engine.startGameStreaming("g", "p", "c", TestPlayer.byteParam("app&room&token&user")));
        // A Base64 string that does not decrypt to any fields.
        assertNull(engine.startGameStreaming("g", "p", "c", "AAAA"));
        // The player takes host-1 in room-1 first, so the engine's own joinRoom gets -2 from
        // RTCEngine and start returns null.
        player("host-1");
        assertNull(start(engine));
    }

    @Test
    public void playersJoinTalkAndLeaveThroughTheRoom() throws Exception {
        StreamingEngineImpl engine = create("bytedance");
        IGameNotify notify = start(engine);
        assertNotNull(notify);
        TestPlayer player = player("p1");
        // status 0 comes from start, join p1 from the player joining; on joining, the player is
        // sent command 3 carrying the engine's video rotation.
        assertEquals(List.of("status 0", "join p1"), events);
        assertEquals(3, last(player).getInt("command"));
        assertEquals(engine.videoRotation, last(player).getInt("orientation"));

        String control = "{\"op_type\":0,\"x\":10}";
        player.engine.sendUserMessage("host-1", control);
        // Index 2 because the status and the join come first; an op_type 0 message reaches
        // onPlayerControl unchanged.
        assertEquals("control p1 " + control, events.get(2));
        // op_type 255 with event_data as a JSON string queues a frame check of 2 frames under
        // check_id c1.
        player.engine.sendUserMessage("host-1", "{\"op_type\":255,\"event_data\":\"{\\\"frames\\\":2,\\\"check_id\\\":\\\"c1\\\"}\"}");
        assertEquals("c1", engine.checkQueue.peek().checkId);
        assertEquals(2, engine.checkQueue.peek().frames);

        // event_data is an object here and a JSON string at the next request; both are read.
        // Clarity 2 gives result 0 and a 1500 kbit/s target.
        player.engine.sendUserMessage("host-1", "{\"op_type\":20,\"event_data\":{\"clarity\":2}}");
        assertEquals(20, last(player).getInt("command"));
        assertEquals(0, last(player).getJSONObject("data").getInt("result"));
        assertEquals(1500, engine.rtcEngine.getTargetKBitrate());
        player.engine.sendUserMessage("host-1", "{\"op_type\":20,\"event_data\":\"{\\\"clarity\\\":9}\"}");
        // Clarity 9 is refused with result 1, and from still reports 2, the clarity in force.
        assertEquals(1, last(player).getJSONObject("data").getInt("result"));
        assertEquals(2, last(player).getJSONObject("data").getInt("from"));

        notify.startVibrate(new Vibration(new long[] {100, 50}, new int[] {255, 0}), 1);
        assertEquals(6, last(player).getInt("command"));
        assertEquals("[100,50]", last(player).getJSONObject("data").getJSONArray("timing").toString());
        notify.stopVibrate();
        assertEquals(7, last(player).getInt("command"));
        // Text sent through notify arrives as is, not wrapped in a command.
        notify.sendUserMessage("p1", "hello");
        assertEquals("hello", player.messages.get(player.messages.size() - 1));

        // 1920 bytes hold 480 samples × 2 channels × 2 bytes of the 16-bit format set in start,
        // and arrive as one audio frame at 48000.
        notify.audioUpdate(ByteBuffer.wrap(new byte[1920]), 480);
        assertEquals(1, player.audio.size());
        assertEquals(48000, player.audio.get(0).sampleRate.value);

        // op_type 7 ends the player with onPlayerClose reason 1; gameExit then makes the host
        // leave, which the player sees as host-1 leaving.
        player.engine.sendUserMessage("host-1", "{\"op_type\":7}");
        assertEquals("close p1 1", events.get(events.size() - 1));
        notify.gameExit(0);
        assertEquals(List.of("host-1"), player.left);
    }

    @Test
    public void screenFramesReachThePlayerWithFrameChecksAndAreResent() throws Exception {
        // Draws three screens after queuing a two-frame check: the first two frames carry the
        // check as UTF-8 JSON in extraData with frame_index 1 and 2, the third carries none.
        StreamingEngineImpl.sFrameIntervalMs = 200;
        StreamingEngineImpl engine = create("bytedance");
        start(engine);
        TestPlayer player = player("p1");
        player.engine.sendUserMessage("host-1", "{\"op_type\":255,\"event_data\":\"{\\\"frames\\\":2,\\\"check_id\\\":\\\"c1\\\"}\"}");
        InnerCaptureImpl capture = (InnerCaptureImpl) engine.innerCapture;
        for (int i = 1; i <= 3; i++) {
            TestPlayer.drawScreen(capture);
            // Each draw waits for its frame, so list position i is draw i+1 and the frame indexes
            // line up.
            TestPlayer.await(player.frames, i);
        }
        assertEquals(3, player.frames.size());
        assertEquals(engine.screenWidth, player.frames.get(0).width);
        assertEquals(engine.screenHeight, player.frames.get(0).height);
        for (int i = 0; i < 2; i++) {
            JSONObject check = new JSONObject(StandardCharsets.UTF_8.decode(player.frames.get(i).extraData).toString());
            assertEquals("c1", check.getString("check_id"));
            assertEquals(i + 1, check.getInt("frame_index"));
        }
        assertNull(player.frames.get(2).extraData);
        assertTrue(events.contains("first frame true"));

        // Advancing the worker looper's clock by one interval makes the engine send a fourth frame
        // with no new draw.
        shadowOf(engine.workerThread.getLooper()).idleFor(Duration.ofMillis(200));
        TestPlayer.await(player.frames, 4);
        assertEquals(4, player.frames.size());

        // countStats in RTCEngine measures wall-clock time, not the looper's clock, so a real
        // second must pass before the next push reports stats.
        Thread.sleep(1000);
        shadowOf(engine.workerThread.getLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(events.toString(), events.get(events.size() - 1).contains("target 3000 kbit/s 30 fps"));

        StreamingEngine.destroy();
        assertFalse(capture.capturing);
        assertNull(capture.imageReader);
        // Waits at most a second, so a worker thread that does not end fails the assertion rather
        // than hanging the test.
        engine.workerThread.join(1000);
        assertFalse("the worker thread ends with the engine", engine.workerThread.isAlive());
    }
}
