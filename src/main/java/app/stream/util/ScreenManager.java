/*
 * Reads the default display afresh on every query through DisplayManagerGlobal. On construction it
 * registers itself for change events on the main looper. onDisplayChanged compares the new
 * rotation with the last one seen and calls the listener only when it differs.
 */
package app.stream.util;

import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

/** Reads the default display and tells its listener when the display's rotation changes. */
public class ScreenManager implements DisplayManager.DisplayListener {
    public interface ScreenListener {
        void onRotationChanged(int rotation);
    }

    /**
     * Volatile because setListener may run on any thread while the callbacks run on the main
     * thread.
     */
    public volatile ScreenListener listener;
    public int rotation;

    public ScreenManager() {
        rotation = readDisplay().rotation;
        DisplayManagerGlobal.getInstance().registerDisplayListener(this, new Handler(Looper.getMainLooper()),
                                                                   DisplayManager.EVENT_FLAG_DISPLAY_CHANGED, null);
    }

    private static android.view.DisplayInfo readDisplay() {
        return DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
    }

    public DisplayInfo getDisplayInfo() {
        return new DisplayInfo(readDisplay());
    }

    public int getLayerStack() {
        return readDisplay().layerStack;
    }

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDisplayAdded(int displayId) {}

    @Override
    public void onDisplayRemoved(int displayId) {}

    @Override
    public void onDisplayChanged(int displayId) {
        // Events for other displays, such as a virtual display, are ignored.
        if (displayId != Display.DEFAULT_DISPLAY) {
            return;
        }
        int now = readDisplay().rotation;
        // Size or density changes that keep the rotation raise no callback.
        if (now != rotation) {
            rotation = now;
            // Read once into a local, so a concurrent setListener(null) cannot lead to a call on
            // null.
            ScreenListener current = listener;
            if (current != null) {
                current.onRotationChanged(now);
            }
        }
    }
}
