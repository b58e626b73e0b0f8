/*
 * Logs the event name followed by the parameters' JSON text at info level; subclasses may override
 * onEvent.
 */
package app.stream.config;

import android.util.Log;

import org.json.JSONObject;

/** Takes each reported event; there is no reporting server, so each goes to the Android log as one line. */
public class ReportCallback {
    public void onEvent(String event, JSONObject params) {
        Log.i("ByteStreamingSDK", "event " + event + " " + params);
    }
}
