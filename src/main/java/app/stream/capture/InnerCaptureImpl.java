/*
 * Captures the default display by mirroring it into a two-image RGBA ImageReader through an
 * auto-mirror virtual display, and reads the images on its own handler thread. init sizes
 * everything from the display's logical bounds and density. start and stop only flip a flag that
 * the capture thread reads. Each image becomes a VideoFrame that keeps the image's hardware buffer
 * and the latest rotation, and it reaches the sink only while capturing is on.
 */
package app.stream.capture;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.stream.engine.FrameSink;
import app.stream.engine.StreamingEngineImpl;
import app.stream.report.EventLogger;
import app.stream.util.DisplayInfo;
import app.stream.util.ScreenManager;

/**
 * Mirrors the default display into an ImageReader through a virtual display, and hands each image to
 * the sink as a frame.
 */
public class InnerCaptureImpl implements InnerCapture, ImageReader.OnImageAvailableListener {
    public FrameSink sink;
    public ImageReader imageReader;
    public VirtualDisplay virtualDisplay;
    public HandlerThread captureThread;
    public int width;
    public int height;
    public int densityDpi;
    /**
     * Written by updateRotation on the caller's thread and read on the capture thread, hence
     * volatile.
     */
    public volatile int rotation;
    /**
     * Flipped by start, stop and release on the caller's thread; images keep arriving while it is
     * false, and they are closed and dropped.
     */
    public volatile boolean capturing = false;
    /**
     * Counts only frames handed to the sink, so the first delivered frame is 1; only the capture
     * thread touches it.
     */
    public long frameCount = 0L;

    @Override
    public boolean init(Context context, FrameSink sink, ScreenManager screenManager) {
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        if (sink == null || displayManager == null) {
            return false;
        }
        this.sink = sink;
        DisplayInfo displayInfo = screenManager.getDisplayInfo();
        Rect bounds = displayInfo.getScreen().getBounds();
        width = bounds.width();
        height = bounds.height();
        densityDpi = displayInfo.info.logicalDensityDpi;
        rotation = displayInfo.getRotation();
        captureThread = new HandlerThread("InnerCapture");
        captureThread.start();
        // onImageAvailable closes each image right after reading its fields, which frees one of
        // the two slots.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this, new Handler(captureThread.getLooper()));
        try {
            virtualDisplay = displayManager.createVirtualDisplay("InnerCapture", width, height, densityDpi,
                imageReader.getSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR);
        } catch (RuntimeException e) {
            Log.e("ByteStreamingSDK", "createVirtualDisplay failed: " + e);
            EventLogger.logError("error", "createVirtualDisplay " + e);
        }
        // Covers both a thrown exception and a null return; release then stops the thread started
        // above and closes the reader.
        if (virtualDisplay == null) {
            release();
            return false;
        }
        Log.i("ByteStreamingSDK", "inner capture " + width + "x" + height + " layerStack:" + screenManager.getLayerStack());
        return true;
    }

    @Override
    public void start() {
        capturing = true;
    }

    @Override
    public void stop() {
        capturing = false;
    }

    @Override
    public void release() {
        capturing = false;
        // The virtual display is released before the reader closes, so the mirror stops drawing
        // into the reader's surface first. Each field is nulled, so a second call does nothing.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (captureThread != null) {
            captureThread.quitSafely();
            captureThread = null;
        }
    }

    @Override
    public void updateRotation(int width, int height, int rotation) {
        // Only the rotation changes; the virtual display and the reader keep the size set in init.
        this.rotation = rotation;
    }

    @Override
    public EGLContext getEglContext() {
        // frames come from an ImageReader, not from a GL texture
        return null;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // acquireLatestImage skips older queued images, so the sink gets the newest screen.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        VideoFrame frame = new VideoFrame();
        try {
            frame.format = image.getFormat();
            frame.width = image.getWidth();
            frame.height = image.getHeight();
            frame.timestampNs = image.getTimestamp();
            frame.rotation = StreamingEngineImpl.indexToRotation(rotation);
            frame.hardwareBuffer = image.getHardwareBuffer();
        } finally {
            // Closing in finally frees the reader slot even if a getter throws, and it happens
            // whether or not capturing is on.
            image.close();
        }
        if (capturing) {
            frameCount++;
            sink.onVideoFrame(frame, frameCount, frameCount);
        }
    }
}
