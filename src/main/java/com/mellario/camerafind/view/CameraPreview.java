/*
 * Ties the camera's lifetime to the surface callbacks. surfaceCreated opens the camera if needed
 * and starts the preview into the holder; surfaceDestroyed stops it, releases it and clears the
 * field. getCameraInstance is the only place the camera is opened, so callers and the callbacks
 * share one instance.
 */
package com.mellario.camerafind.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview. The camera is opened at first need and released when the surface
 * goes, so the view can be left and shown again.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";
    private Camera camera;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * The open camera, or null when no camera can be opened.
     */
    public Camera getCameraInstance() {
        if (camera == null) {
            try {
                // Camera.open() throws a RuntimeException when the camera is busy or not
                // permitted; the field then stays null, and the next call tries again.
                camera = Camera.open();
            } catch (RuntimeException e) {
                Log.w(TAG, "camera not available", e);
            }
        }
        return camera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without a camera there is no preview, and the surface stays blank.
        if (getCameraInstance() == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.w(TAG, "preview failed", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Clearing the field lets the next surfaceCreated open a fresh camera instead of using
            // the released one.
            camera = null;
        }
    }
}
