/*
 * Keeps named counters in a sorted map for one session. start clears them and stamps the start
 * time, the on and count methods add to them, and stop logs the elapsed time and the totals in key
 * order.
 */
package app.stream.engine;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/** Counts what happens in a streaming session and reports the totals when it stops. */
public class StatsReporter {
    public final Map<String, Long> counts = new TreeMap<>();
    public long startTime = 0L;

    private synchronized void add(String key, long value) {
        counts.merge(key, value, Long::sum);
    }

    public synchronized void start() {
        counts.clear();
        startTime = System.currentTimeMillis();
    }

    public synchronized void onFrameSent(long encodeCount) {
        add("frames_sent", 1);
        // Overwritten rather than summed, so the log shows the last encode count seen.
        counts.put("frames_encoded", encodeCount);
    }

    public void onFrameLost(int frames) {
        add("frames_lost", frames);
    }

    public void countMessage(String type) {
        add("messages_" + type, 1);
    }

    public void onInputEvent(String name, long costMs) {
        // Example: two events costing 5 and 7 ms leave name=2 and name_ms=12.
        add(name, 1);
        add(name + "_ms", costMs);
    }

    public void onPlayerJoined(String playerId) {
        add("players_joined", 1);
    }

    public void onPlayerLeft(String playerId) {
        add("players_left", 1);
    }

    /** Reports the session's totals once. */
    public synchronized void stop() {
        // A startTime of 0 means no session is open, so a second stop, or a stop before start,
        // logs nothing; the counts remain until the next start.
        if (startTime == 0L) {
            return;
        }
        Log.i("ByteStreamingSDK", "stats session " + (System.currentTimeMillis() - startTime) + "ms " + counts);
        startTime = 0L;
    }
}
