/*
 * Keeps the display size, read once on construction, and the preview frame size, which stays null
 * until initFromCameraParameters reads it from an opened camera.
 */
package com.dralenia.peig.quick_code.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import com.dralenia.common.ScannerUtils;

/**
 * The screen size, turned like the camera's frames, and the size of the camera's preview frames.
 */
public final class CameraConfigurationManager {

    private final Point screenResolution;
    private Point cameraResolution;

    CameraConfigurationManager(Context context) {
        screenResolution = ScannerUtils.getDisplaySize(context);
    }

    void initFromCameraParameters(Camera camera) {
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        // Takes the preview size already set on the camera, e.g. 1280x720 becomes (1280, 720).
        cameraResolution = new Point(previewSize.width, previewSize.height);
    }

    public Point getScreenResolution() {
        return screenResolution;
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }
}
