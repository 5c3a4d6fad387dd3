package com.dralenia.demo.lockiot.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.dralenia.common.Intents;
import com.dralenia.demo.lockiot.R;
import com.dralenia.demo.lockiot.fragment.ScannerFragment;
import com.dralenia.peig.quick_code.DecodeIds;
import com.google.zxing.Result;

public class ScannerActivity extends BaseActivity
    implements ScannerFragment.HandleDecodeCallback, ScannerFragment.OnEnterCodeCallback {

    public static final String INTENT_KEY_CODE = "code";
    public static final String INTENT_KEY_DATA = "data";
    public static final String INTENT_MANUAL_CODE_ENTER = "manul_code";
    public static final String INTENT_KEY_BARCODE_TYPE = "type";

    /**
     * Request code passed to requestPermissions for the camera prompt.
     */
    public static final int PERMISSION_CAMERA_REQUEST_CODE = 66;
    /**
     * Milliseconds before decoding restarts after a rejected code: 2000 means two seconds.
     */
    private static final long RESTART_DECODE_DELAY = 2000L;

    private ScannerFragment mScannerFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.empty);
        setContentView(R.layout.activity_qr);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.qr_scanner, new ScannerFragment()).commitAllowingStateLoss();
        // Once granted, the camera opens as the activity resumes from the permission dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
        }
    }

    @Override
    protected void startAuth(String uri) {
        // MainActivity reads this "uri" extra in its AuthProc and starts authentication from it.
        Intent intent = Intents.getStandAloneStartIntent(this, MainActivity.class);
        intent.putExtra("uri", uri + "&eqr=3");
        startActivityForResult(intent, Intents.REQUEST_CODE_START_AUTH_FROM_QRCODE);
    }

    private ScannerFragment getScannerFragment() {
        // The fragment is added by an asynchronous commit in onCreate, so the lookup can return
        // null until that transaction runs. The result is cached only once it is found, which is
        // why callers check for null.
        if (mScannerFragment == null)
            mScannerFragment = (ScannerFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.qr_scanner);
        return mScannerFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        ScannerFragment scannerFragment = getScannerFragment();
        if (scannerFragment != null) {
            scannerFragment.setHandleDecodeCallback(this);
        }
    }

    @Override
    protected void onPause() {
        ScannerFragment scannerFragment = getScannerFragment();
        if (scannerFragment != null) {
            scannerFragment.setHandleDecodeCallback(null);
        }
        super.onPause();
    }

    @Override
    public void onEnterCode(String data) {
    }

    @Override
    public void onHandleDecode(Result rawResult, Bitmap barcode) {
        // Only codes with this prefix count as authentication codes, and they are passed on
        // unchanged apart from the appended parameter.
        if(rawResult.getText().startsWith("dralenia://callback")) {
            startAuth(rawResult.getText());
        } else {
            Toast.makeText(this, "This is not DRALENIA code. ", Toast.LENGTH_LONG).show();
            // Decoding stopped on this result. It restarts after a delay, so that the same code
            // still in view isn't toasted again at once.
            ScannerFragment scannerFragment = getScannerFragment();
            if (scannerFragment != null) {
                scannerFragment.getHandler().sendEmptyMessageDelayed(DecodeIds.RESTART_PREVIEW, RESTART_DECODE_DELAY);
            }
        }
    }

}
