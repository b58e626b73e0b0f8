/*
 * Static helpers that name each engine event and lay out its arguments as alternating keys and
 * values. report pairs them into an ordered map and hands it to ConfigManager, which adds the
 * common parameters and sends the result to the callback.
 */
package app.stream.report;

import app.stream.config.ConfigManager;

import java.util.LinkedHashMap;
import java.util.Map;

/** The engine's events, each reported with its arguments through ConfigManager. */
public final class EventLogger {
    private EventLogger() {}

    private static void report(String event, Object... keysAndValues) {
        Map<String, Object> args = new LinkedHashMap<>();
        // Pairs are read two at a time; a trailing key without a value is dropped, and a
        // non-String key throws ClassCastException.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        ConfigManager.getInstance().report(event, args);
    }

    public static void logCreate(String podInfo, String rtcVersion, String sdkVersion, String deviceId, int captureType) {
        // capture_type stays a number in the JSON; the other arguments are strings.
        report("create", "pod_info", podInfo, "rtc_version", rtcVersion, "version", sdkVersion,
               "device", deviceId, "capture_type", captureType);
    }

    public static void logResolution(int width, int height, String from) {
        report("resolution", "width", width, "height", height, "from", from);
    }

    public static void logError(String type, String message) {
        report("error", "type", type, "message", message);
    }

    /** An error that fails the call it comes from. */
    public static void reportError(String type, String message) {
        // Differs from logError only in the event name: fatal_error instead of error.
        report("fatal_error", "type", type, "message", message);
    }

    public static void logStart(String appId, String roomId, String userId, String playerId, String sessionId,
                                String packageName, String streamParams, String ports, String qpRange) {
        report("start", "app_id", appId, "room_id", roomId, "user_id", userId, "player_id", playerId,
               "session_id", sessionId, "package", packageName, "stream_params", streamParams, "ports", ports,
               "qp_range", qpRange);
    }

    public static void logDestroy() {
        // There are no arguments, so the event carries just the common parameters.
        report("destroy");
    }

    public static void logGameExit(String exitCode) {
        report("game_exit", "exit_code", exitCode);
    }
}
