/*
 * Process-wide singleton. init stores the context, a copy of the common parameters and the
 * callback. report merges each event's arguments over those parameters into one JSON object for
 * the callback. Both methods lock the instance, so an init never interleaves with a report.
 */
package app.stream.config;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Holds the common report parameters and the callback that events go out through. */
public final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    public Context context;
    public Map<String, String> commonParams = new HashMap<>();
    public ReportCallback callback;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, Map<String, String> commonParams, ReportCallback callback) {
        this.context = context;
        this.commonParams = new HashMap<>(commonParams);
        this.callback = callback;
    }

    /** Sends the event with its arguments and the common parameters. */
    public synchronized void report(String event, Map<String, Object> args) {
        // Events reported before init, or while the callback is null, are dropped.
        if (callback == null) {
            return;
        }
        JSONObject params = new JSONObject(commonParams);
        for (Map.Entry<String, Object> arg : args.entrySet()) {
            // An argument whose key matches a common parameter replaces it; a failing put skips
            // only that one argument.
            try {
                params.put(arg.getKey(), arg.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        callback.onEvent(event, params);
    }
}
