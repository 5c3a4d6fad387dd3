/*
 * Shows a camera preview on a surface and hands frames to a DecoderHandler, which calls back
 * through the IDecoderToken methods for the handler, the camera manager, candidate result points
 * and finished decodes. onResume calls initializeCamera, which opens the camera at once if the
 * surface already exists, or else registers this fragment as the surface callback so that
 * surfaceCreated opens it later. The mHasSurface flag decides between those two paths. onPause
 * clears the result receiver and releases the handler and the camera driver. onAttach switches the
 * window to fullscreen and locks the orientation, and onDetach restores both.
 */
package com.dralenia.demo.lockiot.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dralenia.common.ApplicationUtils;
import com.dralenia.common.ScannerUtils;
import com.dralenia.demo.lockiot.R;
import com.dralenia.peig.quick_code.DecoderHandler;
import com.dralenia.peig.quick_code.IDecoderToken;
import com.dralenia.peig.quick_code.ResultPointView;
import com.dralenia.peig.quick_code.camera.CameraManager;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import java.io.IOException;

public class ScannerFragment extends BaseFragment implements SurfaceHolder.Callback, IDecoderToken {

    private static final String TAG = "ScannerFragment";

    /**
     * Created in initCamera only after the driver opens, and set to null in releaseCamera, so
     * getHandler returns null while the camera is released or after a failed init.
     */
    protected DecoderHandler mHandler;

    /**
     * Receives decoded barcodes. It is set to the activity in onResume when the activity
     * implements the interface, and cleared in onPause.
     */
    private HandleDecodeCallback mHandleDecodeCallback;

    private CameraManager mCameraManager;

    /**
     * True from surfaceCreated until surfaceDestroyed, and read by initializeCamera and
     * releaseCamera to decide whether to use the surface directly or go through the holder
     * callback.
     */
    private boolean mHasSurface;
    private boolean mFlashOn;
    /**
     * Set only when onAttach itself added the fullscreen flag, so onDetach undoes only changes
     * this fragment made.
     */
    private boolean mWindowAttributes;
    /**
     * The orientation the activity had requested before onAttach replaced it, restored in
     * onDetach.
     */
    private int mRequestedOrientation;
    private SurfaceView mSurfaceView;
    private ResultPointView mResultPointView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The options menu is enabled only on devices that report a camera flash.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        getActivity().supportInvalidateOptionsMenu();
        return true;
    }

    /**
     * The driver is closed before the flash setting changes, then initializeCamera reopens it,
     * going straight to initCamera when the surface still exists.
     */
    private void flashLightOn(boolean flashLightOn) {
        releaseCamera();
        mCameraManager.flashLightOn(flashLightOn);
        initializeCamera();
    }


    @Override
    public void onPause() {
        // The receiver is cleared first, so any decode that reaches handleDecode during teardown
        // is dropped by its null check.
        setHandleDecodeCallback(null);
        releaseCamera();
        super.onPause();
    }

    private void releaseCamera() {
        if (mHandler != null) {
            // The decoding handler is stopped before the driver is closed and is then set to null.
            mHandler.quitSynchronously();
            mHandler = null;
        }
        if (mCameraManager != null) {
            mCameraManager.closeDriver();
        }
        // Without a surface, the callback installed by initializeCamera is removed, so a later
        // surfaceCreated cannot open the camera for a paused fragment.
        if (!mHasSurface) {
            SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initializeCamera();
        if (getActivity() instanceof ScannerFragment.HandleDecodeCallback) {
            setHandleDecodeCallback((ScannerFragment.HandleDecodeCallback) getActivity());
        }
    }

    public void initializeCamera() {
        // Created once and reused on every later resume.
        if (mCameraManager == null) {
            mCameraManager = new CameraManager(getActivity(), getView());
        }

        // Set manual framing rect
        Point displaySize = ScannerUtils.getDisplaySize(getActivity());
        // Worked example: a 1080x1920 display gives a smaller side of 1080, and 1080 * 0.7 = 756,
        // so the framing rect is a 756x756 square.
        int smallerDimension = Math.min(displaySize.x, displaySize.y);
        mCameraManager.setManualFramingRect(Math.round(smallerDimension * 0.7F), Math.round(smallerDimension * 0.7F));

        SurfaceHolder surfaceHolder = mSurfaceView.getHolder();
        if (mHasSurface) {
            // The surface still exists, so surfaceCreated() won't be called; init the camera here.
            initCamera(surfaceHolder);
        }
        else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
            if (!ApplicationUtils.IS_GINGERBREAD_OR_NEWER) {
                // Older devices need the push buffers surface type set explicitly.
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }
    }

    /**
     * Initialize the camera. Errors are only logged.
     * @param surfaceHolder Self explanatory.
     */
    protected void initCamera(SurfaceHolder surfaceHolder) {
        try {
            mCameraManager.openDriver(surfaceHolder);
            // The same orientation goes to the camera preview and to the ResultPointView, so the
            // drawn points line up with the rotated preview.
            final int displayOrientation = ScannerUtils.getDisplayOrientation((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE));
            mCameraManager.getCamera().setDisplayOrientation(displayOrientation);
            // Init decoding handler.
            mHandler = new DecoderHandler(this);
            mResultPointView.setCameraManager(mCameraManager);
            mResultPointView.setOrientation(displayOrientation);
        } catch (IOException e) {
            // Failures are only logged, so mHandler stays null and no decoding starts.
            Log.e(TAG, e.toString());
        } catch (RuntimeException e) {
            Log.e(TAG, "Unexpected error initializing camera");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scanner_fragment, container, false);
        // These views must exist before onResume and onPause, because initializeCamera and
        // releaseCamera read mSurfaceView without a null check.
        mSurfaceView = view.findViewById(R.id.preview_surface);
        mResultPointView = view.findViewById(R.id.result_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(getActivity());

        // Switch the window to fullscreen and lock the orientation.
        if (context instanceof Activity) {
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Only a window that is not already fullscreen is changed; the previous requested
            // orientation is saved just before the new one is applied.
            if ((layoutParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                mWindowAttributes = true;
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                window.setAttributes(layoutParams);

                int requestedOrientation = ScannerUtils.getRequestedOrientation(getResources().getConfiguration(), (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE));
                mRequestedOrientation = getActivity().getRequestedOrientation();
                getActivity().setRequestedOrientation(requestedOrientation);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Restore the window flags and the previous orientation.
        if (mWindowAttributes) {
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Only the fullscreen bit is cleared; other window flags are kept.
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(layoutParams);
            getActivity().setRequestedOrientation(mRequestedOrientation);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard means initCamera runs once per surface lifetime, even if surfaceCreated is
        // called again.
        if (!mHasSurface) {
            mHasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is reset here; releasing the camera is left to onPause.
        mHasSurface = false;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        Log.d(TAG, "handleDecode");

        if (mHandleDecodeCallback != null) {
            mHandleDecodeCallback.onHandleDecode(rawResult, barcode);
        }
    }

    /**
     * The decoder reports candidate points through this callback, and each one is forwarded to the
     * ResultPointView for drawing.
     */
    final ResultPointCallback mResultPointCallback = new ResultPointCallback() {
        @Override
        public void foundPossibleResultPoint(ResultPoint point) {
            Log.d(TAG, "foundPossibleResultPoint");
            mResultPointView.addPossibleResultPoint(point);
        }
    };

    @Override
    public ResultPointCallback getResultPointCallback() {
        return mResultPointCallback;
    }

    @Override
    public void onRestartPreviewAndDecode() {
        // When the decoder restarts preview and decoding, the overlay shows the collected possible
        // points again.
        mResultPointView.showPossibleResultPoints();
    }

    public interface HandleDecodeCallback {
        void onHandleDecode(Result rawResult, Bitmap barcode);
    }

    public interface OnEnterCodeCallback {
        void onEnterCode(String data);
    }

    /**
     * Passing null turns off delivery of decode results.
     */
    public void setHandleDecodeCallback(HandleDecodeCallback handleDecodeCallback) {
        mHandleDecodeCallback = handleDecodeCallback;
    }

}
