/*
 * Decodes camera frames with ZXing on a thread that runs its own looper. The constructor fixes the
 * reader hints. run prepares the looper, creates the handler and only then opens the latch, so
 * getHandler blocks until messages can be posted. Each frame is cropped to the camera manager's
 * framing rect in preview and decoded, and the outcome is posted to the token's handler.
 */
package com.dralenia.peig.quick_code;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames on its own looper. Each DECODE message (frame bytes as obj, width and
 * height as arg1 and arg2) is decoded inside the framing rect, and DECODE_SUCCEEDED (the Result as
 * obj, "barcode_bitmap" in the data) or DECODE_FAILED goes to the token's handler. QUIT ends the
 * thread.
 */
public final class DecodeThread extends Thread {

    public static final String BARCODE_BITMAP = "barcode_bitmap";

    private final IDecoderToken mDecoderToken;
    private final Map<DecodeHintType, Object> mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    /**
     * Counted down once, after mHandler is set; awaiting it makes that assignment visible to the
     * thread that calls getHandler.
     */
    private final CountDownLatch mHandlerInitLatch = new CountDownLatch(1);
    private Handler mHandler;

    public DecodeThread(IDecoderToken token, Collection<BarcodeFormat> decodeFormats, String characterSet) {
        mDecoderToken = token;
        mHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            mHints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        mHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, token.getResultPointCallback());
    }

    /**
     * Waits until the thread's looper runs.
     */
    public Handler getHandler() {
        try {
            // If the waiting thread is interrupted, the wait ends early and the handler returned
            // may still be null.
            mHandlerInitLatch.await();
        } catch (InterruptedException ignored) {
        }
        return mHandler;
    }

    @Override
    public void run() {
        Looper.prepare();
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(mHints);
        // Created after Looper.prepare, so it is bound to this thread's looper and decoding never
        // runs on the caller's thread; other message codes are ignored.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DecodeIds.DECODE) {
                    decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == DecodeIds.QUIT) {
                    // Quitting drops the messages still queued, so frames posted after QUIT are
                    // never decoded.
                    Looper.myLooper().quit();
                }
            }
        };
        // Counting down before mHandler was assigned would let getHandler return null.
        mHandlerInitLatch.countDown();
        Looper.loop();
    }

    private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
        // Read for every frame, so a rect set later applies from the next frame on; with no rect
        // the frame is reported as failed.
        Rect rect = mDecoderToken.getCameraManager().getFramingRectInPreview();
        Result rawResult = null;
        PlanarYUVLuminanceSource source = null;
        if (rect != null) {
            // Crops the frame's luminance to the rect: for a 1280x720 frame and rect
            // (440,160)-(840,560) this is a 400x400 area from column 440, row 160; false keeps it
            // unmirrored.
            source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                    rect.width(), rect.height(), false);
            try {
                rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException re) {
                // no code in this frame
            } finally {
                // Runs after every attempt, so state kept by decodeWithState does not carry into
                // the next frame.
                reader.reset();
            }
        }

        Handler handler = mDecoderToken.getHandler();
        if (handler == null) {
            return;
        }
        if (rawResult != null) {
            Message message = Message.obtain(handler, DecodeIds.DECODE_SUCCEEDED, rawResult);
            Bundle bundle = new Bundle();
            // source is set here because a result exists only when the rect was not null; the
            // thumbnail's rows are packed, so its width is also the stride.
            bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(source.renderThumbnail(), 0,
                    source.getThumbnailWidth(), source.getThumbnailWidth(), source.getThumbnailHeight(),
                    Bitmap.Config.ARGB_8888));
            message.setData(bundle);
            message.sendToTarget();
        } else {
            // Sent both for a frame with no code and for a frame skipped for lack of a rect.
            Message.obtain(handler, DecodeIds.DECODE_FAILED).sendToTarget();
        }
    }
}
