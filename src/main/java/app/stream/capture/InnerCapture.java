/*
 * Contract for a screen capture: init prepares it and reports whether capture is possible, start
 * and stop gate frame delivery to the sink, and release tears it down. Rotation updates may arrive
 * at any time.
 */
package app.stream.capture;

import android.content.Context;
import android.opengl.EGLContext;

import app.stream.engine.FrameSink;
import app.stream.util.ScreenManager;

/** Captures the screen and hands its frames to a sink. */
public interface InnerCapture {
    /** False when the screen cannot be captured. */
    boolean init(Context context, FrameSink sink, ScreenManager screenManager);

    void start();

    void stop();

    void release();

    /** Follows a rotation of the screen (a Surface.ROTATION_* index). */
    void updateRotation(int width, int height, int rotation);

    /** The GL context that the frames live in, or null when they are not GL textures. */
    EGLContext getEglContext();
}
