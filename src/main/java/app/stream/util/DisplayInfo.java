/*
 * Wraps the platform's display info and derives rectangles and rotations from it; each call builds
 * a new Rect from the wrapped values.
 */
package app.stream.util;

import android.graphics.Rect;

import app.stream.engine.StreamingEngineImpl;

/** What the engine reads of the default display. */
public class DisplayInfo {
    public static class Screen {
        public final Rect bounds;

        public Screen(Rect bounds) {
            this.bounds = bounds;
        }

        public Rect getBounds() {
            return bounds;
        }
    }

    public final android.view.DisplayInfo info;

    public DisplayInfo(android.view.DisplayInfo info) {
        this.info = info;
    }

    public Screen getScreen() {
        return new Screen(new Rect(0, 0, info.logicalWidth, info.logicalHeight));
    }

    public int getRotation() {
        return info.rotation;
    }

    public int getVideoRotation() {
        // The raw rotation index passed through StreamingEngineImpl.indexToRotation.
        return StreamingEngineImpl.indexToRotation(info.rotation);
    }

    /** The part of the screen that applications draw in. */
    public Rect getContentRect() {
        return new Rect(0, 0, info.appWidth, info.appHeight);
    }

    /** The screen in its natural orientation, as the video shows it when the rotation is not locked. */
    public Rect getUnlockedVideoRect() {
        // Odd indexes are the quarter turns, where the logical size is already swapped: rotation 1
        // with a 2400x1080 logical size gives a 1080x2400 rect.
        boolean turned = info.rotation % 2 == 1;
        return new Rect(0, 0, turned ? info.logicalHeight : info.logicalWidth,
                        turned ? info.logicalWidth : info.logicalHeight);
    }
}
