/*
 * Bare holder of a frame count and a check id, with no behavior.
 */
package app.stream.util;

/** A player's request to mark the next frames with a check id. */
public class FrameCheck {
    public int frames;
    public String checkId;
}
