/*
 * Host callbacks the capture code relies on: the camera manager, decode results, restart
 * notifications, a result-point callback and a handler.
 */
package com.dralenia.peig.quick_code;

import android.graphics.Bitmap;
import android.os.Handler;

import com.dralenia.peig.quick_code.camera.CameraManager;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;

public interface IDecoderToken{
    Handler getHandler();
    void handleDecode(Result result, Bitmap barcode);
    void onRestartPreviewAndDecode();
    CameraManager getCameraManager();
    ResultPointCallback getResultPointCallback();
}
