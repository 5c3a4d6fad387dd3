/*
 * Drives the QR scanner screen under Robolectric: launch builds the manifest's launcher activity
 * and fires the preview surface's creation, frame paints a QR code into a synthetic camera preview
 * buffer, and scan hands that buffer to the shadow camera's preview callback. The tests then check
 * the permission request, what a decoded lock code or foreign code leads to, that undecodable
 * frames are followed by a request for the next one, that the camera is released on pause, and how
 * the framing rect maps from screen to preview. The controller field is set by launch and read by
 * each test after it.
 */
package com.dralenia.demo.lockiot;

import static com.dralenia.demo.lockiot.Host.nextStarted;
import static com.dralenia.demo.lockiot.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dralenia.demo.lockiot.activity.MainActivity;
import com.dralenia.demo.lockiot.activity.ScannerActivity;
import com.dralenia.demo.lockiot.fragment.ScannerFragment;
import com.dralenia.peig.quick_code.ResultPointView;
import com.dralenia.peig.quick_code.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /**
     * Robolectric's application, on which camera permission is granted and started activities are
     * read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch, so it is valid only after launch has been called.
     */
    private ActivityController<ScannerActivity> controller;

    /** The launcher from the manifest, its fragment shown and its surface created by the host. */
    private ScannerFragment launch(boolean cameraGranted) {
        if (cameraGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ScannerActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(ScannerActivity.class, launch).setup();
        ScannerFragment fragment = (ScannerFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.qr_scanner);
        // Robolectric's fake holder does not announce the surface on its own, so each registered
        // callback is told here that it was created.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) fragment.getView().findViewById(R.id.preview_surface)).getFakeSurfaceHolder();
        // The loop walks a copied array, so a callback that changes the registered callbacks does
        // not disturb it.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        return fragment;
    }

    /** A preview frame, blank but for a QR code of text inside the framing rect. */
    private static byte[] frame(CameraManager cameraManager, String text) throws Exception {
        Camera.Size size = cameraManager.getCamera().getParameters().getPreviewSize();
        // The preview buffer is a full-size luminance plane plus a half-size chroma block, so
        // 640x480 gives 460800 bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // 0xFF luminance is white, so everything outside the drawn code reads as blank paper.
        Arrays.fill(data, (byte) 0xFF);
        if (text != null) {
            Rect rect = cameraManager.getFramingRectInPreview();
            // The code is drawn as a square that fits the smaller side of the framing rect.
            int side = Math.min(rect.width(), rect.height());
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    if (code.get(x, y)) {
                        // Only the luminance plane is written: a dark module sets the byte for
                        // pixel (rect.left + x, rect.top + y) to black.
                        data[(rect.top + y) * size.width + rect.left + x] = 0;
                    }
                }
            }
        }
        return data;
    }

    private static void scan(ScannerFragment fragment, String text) throws Exception {
        // Feeds the frame as if the shadow camera had just produced it.
        shadowOf(fragment.getCameraManager().getCamera()).invokePreviewCallback(frame(fragment.getCameraManager(), text));
    }

    @Test
    public void launcherShowsCameraPreviewAndOverlay() throws Exception {
        // The manifest's application class must be the one that the test runner creates.
        assertTrue(app instanceof DemoApplication);
        ScannerFragment fragment = launch(false);
        assertTrue(fragment.getView().findViewById(R.id.result_view) instanceof ResultPointView);
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // Without the permission, the fragment asks for the camera once, with request code 66.
        assertEquals(66, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);

        // granted in the permission dialog, whose closing resumes the activity
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Pausing and resuming stands in for the dialog closing, and the camera must be previewing
        // afterwards.
        controller.pause().resume();
        assertTrue(shadowOf(fragment.getCameraManager().getCamera()).isPreviewing());

        // the overlay draws under the clip rules that a device applies for the target SDK
        ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion",
                ReflectionHelpers.ClassParameter.from(int.class, app.getApplicationInfo().targetSdkVersion));
        View overlay = fragment.getView().findViewById(R.id.result_view);
        // The test passes if drawing the overlay into a bitmap of its own size does not throw.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void lockCodeStartsMainActivityWithTheUri() throws Exception {
        ScannerFragment fragment = launch(true);
        // When the permission is already granted, no request is made.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        scan(fragment, "dralenia://callback?authId=a1b2");
        Intent started = nextStarted();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The scanned URI reaches MainActivity unchanged, apart from "&eqr=3" appended to it.
        assertEquals("dralenia://callback?authId=a1b2&eqr=3", started.getStringExtra("uri"));
        // MainActivity is started for a result with request code 1021.
        assertEquals(1021, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void otherCodeShowsToast() throws Exception {
        ScannerFragment fragment = launch(true);
        scan(fragment, "https://example.org/");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The expected toast text includes the trailing space.
        assertEquals("This is not DRALENIA code. ", ShadowToast.getTextOfLatestToast());

        // decoding goes on after a delay, with no pause or resume in between
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        scan(fragment, "dralenia://callback?authId=a1b2");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void frameWithoutCodeAsksForTheNextFrame() throws Exception {
        final ScannerFragment fragment = launch(true);
        // A null text gives a blank frame with no code in it.
        scan(fragment, null);
        Host.settle();
        // A blank frame neither starts an activity nor shows a toast.
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        // frames that come before the next request are not decoded; the requested one is
        waitFor(() -> {
            // A fresh frame is fed on each check, because frames that arrive before the decoder
            // asks for the next one are dropped.
            scan(fragment, "nope");
            return ShadowToast.getLatestToast() != null;
        });
    }

    @Test
    public void pauseReleasesTheCameraAndTheDecoder() throws Exception {
        ScannerFragment fragment = launch(true);
        Camera camera = fragment.getCameraManager().getCamera();
        controller.pause();
        // Pausing must release the camera and drop the decode handler, so a resume starts from
        // nothing.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(fragment.getHandler());
    }

    @Test
    public void framingRectIsCentredOnTheScreenAndScaledIntoThePreview() throws Exception {
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // The manager is built by hand with a null second argument, apart from the activity's own
        // scanner.
        CameraManager cameraManager = new CameraManager(activity, null);
        assertEquals(320, cameraManager.getConfigurationManager().getScreenResolution().x);
        assertEquals(470, cameraManager.getConfigurationManager().getScreenResolution().y);

        cameraManager.setManualFramingRect(224, 224);
        // Centred on the 320x470 screen: left = (320 − 224) / 2 = 48 and top = (470 − 224) / 2 =
        // 123.
        assertEquals(new Rect(48, 123, 272, 347), cameraManager.getFramingRect());
        // The preview rect stays null until the driver is opened and the preview size is known.
        assertNull(cameraManager.getFramingRectInPreview());

        cameraManager.openDriver(null);
        // 640x480 preview frames
        assertEquals(new Rect(96, 125, 544, 354), cameraManager.getFramingRectInPreview());

        cameraManager.setManualFramingRect(1000, 300);
        // The requested width of 1000 is limited to the screen's 320, and top = (470 − 300) / 2 =
        // 85.
        assertEquals(new Rect(0, 85, 320, 385), cameraManager.getFramingRect());
        // x doubles from 320 to 640, and y scales by 480/470 with truncation: 85 → 86 and 385 →
        // 393.
        assertEquals(new Rect(0, 86, 640, 393), cameraManager.getFramingRectInPreview());
        cameraManager.closeDriver();
    }
}
