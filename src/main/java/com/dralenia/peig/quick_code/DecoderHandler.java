/*
 * Drives QR capture as a Handler state machine. It requests a preview frame for a separate decode
 * thread, then reacts to the thread's success or failure messages. A failure immediately requests
 * another frame, while a success passes the result and bitmap to the token. Autofocus repeats only
 * while previewing. quitSynchronously stops the camera and the thread and discards pending
 * results.
 */
package com.dralenia.peig.quick_code;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dralenia.peig.quick_code.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.EnumSet;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public class DecoderHandler extends Handler {

    private static final String TAG = DecoderHandler.class.getSimpleName();

    private final IDecoderToken mDecoderToken;
    private final DecodeThread mDecodeThread;
    private State mState;
    private final CameraManager mCameraManager;

    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    public DecoderHandler(IDecoderToken token) {
        mDecoderToken = token;
        // Only QR codes are decoded; the thread is started before the first frame request so that
        // its handler can receive DECODE.
        mDecodeThread = new DecodeThread(token, EnumSet.of(BarcodeFormat.QR_CODE), null);
        mDecodeThread.start();
        // Starts in SUCCESS so that the guard in restartPreviewAndDecode lets the first frame
        // request through.
        mState = State.SUCCESS;

        mCameraManager = token.getCameraManager();

        mCameraManager.startPreview();
        restartPreviewAndDecode();
    }

    /**
     * Acts only in the SUCCESS state, so repeated RESTART_PREVIEW messages while already
     * previewing do not queue extra frame or focus requests.
     */
    void restartPreviewAndDecode() {
        if (mState == State.SUCCESS) {
            mState = State.PREVIEW;
            mCameraManager.requestPreviewFrame(mDecodeThread.getHandler(), DecodeIds.DECODE);
            mCameraManager.requestAutoFocus(this, DecodeIds.AUTO_FOCUS);
            mDecoderToken.onRestartPreviewAndDecode();
        }
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case DecodeIds.RESTART_PREVIEW:
                Log.d(TAG, "Got restart preview message");
                restartPreviewAndDecode();
                break;
            case DecodeIds.DECODE_SUCCEEDED:
                Log.d(TAG, "Got decode succeeded message");
                // Leaving PREVIEW stops the autofocus loop and makes a later RESTART_PREVIEW
                // effective.
                mState = State.SUCCESS;
                Bundle bundle = message.getData();
                Bitmap barcode = bundle == null ? null :
                        bundle.getParcelable(DecodeThread.BARCODE_BITMAP);
                // The decoded Result arrives in message.obj and the bitmap, which may be null,
                // arrives in the Bundle.
                mDecoderToken.handleDecode((Result) message.obj, barcode);
                break;
            case DecodeIds.DECODE_FAILED:
                // We're decoding as fast as possible, so when one decode fails, start another.
                mState = State.PREVIEW;
                mCameraManager.requestPreviewFrame(mDecodeThread.getHandler(), DecodeIds.DECODE);
                break;
            case DecodeIds.RETURN_SCAN_RESULT:
                Log.d(TAG, "Got return scan result message");
                break;
            case DecodeIds.AUTO_FOCUS:
                // When one auto focus pass finishes, start another. This is the closest thing to
                // continuous AF.
                if (mState == State.PREVIEW) {
                    mCameraManager.requestAutoFocus(this, DecodeIds.AUTO_FOCUS);
                }
                break;
            default:
            	break;
        }
    }

    /**
     * Setting DONE first stops the AUTO_FOCUS case from re-arming focus while the thread shuts
     * down.
     */
    public void quitSynchronously() {
        mState = State.DONE;
        mCameraManager.stopPreview();
        Message quit = Message.obtain(mDecodeThread.getHandler(), DecodeIds.QUIT);
        quit.sendToTarget();
        try {
            // Wait at most half a second
            mDecodeThread.join(500L);
        } catch (InterruptedException ignored) {
        }

        // Be absolutely sure we don't send any queued up messages
        removeMessages(DecodeIds.DECODE_SUCCEEDED);
        removeMessages(DecodeIds.DECODE_FAILED);
    }
}
