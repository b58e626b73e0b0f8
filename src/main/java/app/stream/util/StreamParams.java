/*
 * Plain holder of room credentials and video limits; toString prints every field except the token,
 * so logging it leaves the token out.
 */
package app.stream.util;

/** The stream parameters that the scheduler hands the engine. */
public class StreamParams {
    public String appId;
    public String roomId;
    public String token;
    public String userId;
    public int maxKbps;
    public int frameRate;
    public int rotation;

    @Override
    public String toString() {
        return "StreamParams{appId=" + appId + ", roomId=" + roomId + ", userId=" + userId + ", maxKbps=" + maxKbps
            + ", frameRate=" + frameRate + ", rotation=" + rotation + "}";
    }
}
