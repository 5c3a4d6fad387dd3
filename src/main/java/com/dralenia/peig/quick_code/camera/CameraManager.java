package com.dralenia.peig.quick_code.camera;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.IOException;
import java.util.List;

/**
 * Opens the camera, runs its preview and hands single preview frames and autofocus passes to the
 * handlers that ask for them. The framing rect is centred on the screen; the rect in preview is the
 * same area in the preview frame's pixels.
 */
public final class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();

    /**
     * Pause between the end of one autofocus pass and the message that asks for the next.
     */
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    private final CameraConfigurationManager configManager;
    private Camera camera;
    private Rect framingRect;
    private boolean previewing;
    private boolean flashLight;

    private Handler previewHandler;
    private int previewMessage;
    private Handler autoFocusHandler;
    private int autoFocusMessage;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Point cameraResolution = configManager.getCameraResolution();
            Handler handler = previewHandler;
            previewHandler = null;
            if (handler != null) {
                handler.obtainMessage(previewMessage, cameraResolution.x, cameraResolution.y, data).sendToTarget();
            }
        }
    };

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Handler handler = autoFocusHandler;
            autoFocusHandler = null;
            if (handler != null) {
                handler.sendMessageDelayed(handler.obtainMessage(autoFocusMessage, success), AUTO_FOCUS_INTERVAL_MS);
            }
        }
    };

    /**
     * The framing is worked out on the whole display, so the view that holds the preview is not
     * kept.
     */
    public CameraManager(Activity activity, View view) {
        configManager = new CameraConfigurationManager(activity);
    }

    public CameraConfigurationManager getConfigurationManager() {
        return configManager;
    }

    public Camera getCamera() {
        return camera;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera to open");
            }
        }
        camera.setPreviewDisplay(holder);
        configManager.initFromCameraParameters(camera);

        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = flashLight ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    /**
     * Applied the next time the driver is opened.
     */
    public void flashLightOn(boolean on) {
        flashLight = on;
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewHandler = null;
            autoFocusHandler = null;
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as message what, with the frame's width and height
     * as arg1 and arg2 and its bytes as obj.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = what;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public void requestAutoFocus(Handler handler, int what) {
        if (camera != null && previewing) {
            autoFocusHandler = handler;
            autoFocusMessage = what;
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (RuntimeException e) {
                // Some cameras have no autofocus.
                Log.w(TAG, "Autofocus failed", e);
            }
        }
    }

    /**
     * A width x height rect centred on the screen, cut to the screen.
     */
    public void setManualFramingRect(int width, int height) {
        Point screenResolution = configManager.getScreenResolution();
        width = Math.min(width, screenResolution.x);
        height = Math.min(height, screenResolution.y);
        int left = (screenResolution.x - width) / 2;
        int top = (screenResolution.y - height) / 2;
        framingRect = new Rect(left, top, left + width, top + height);
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    /**
     * The framing rect in preview frame pixels; null until a rect is set and the camera opened.
     */
    public Rect getFramingRectInPreview() {
        Point cameraResolution = configManager.getCameraResolution();
        if (framingRect == null || cameraResolution == null) {
            return null;
        }
        Point screenResolution = configManager.getScreenResolution();
        return new Rect(framingRect.left * cameraResolution.x / screenResolution.x,
                framingRect.top * cameraResolution.y / screenResolution.y,
                framingRect.right * cameraResolution.x / screenResolution.x,
                framingRect.bottom * cameraResolution.y / screenResolution.y);
    }
}
