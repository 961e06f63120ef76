/*
 * Scans codes with the camera preview and returns the first result to the caller. The preview runs
 * only between onResume and onPause, through startScan and stopScan. On a decode, the callback
 * beeps, vibrates and calls ReturnInputValue, which sets the result and finishes. The back key
 * goes through the same method with an empty value, and the flashlight button is hidden on devices
 * without a flash.
 */
package com.altator.pc.volkswagen;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.yanzhenjie.zbar.camera.CameraPreview;
import com.yanzhenjie.zbar.camera.ScanCallback;

import jaygoo.widget.wlv.WaveLineView;

/**
 * Camera QR scanner. It always finishes with result code Finals.QRCODE (1006) and an extra
 * "CODE" holding the scanned text, or "" on back.
 */
public class QrActivity extends AppCompatActivity {

    private Button switchFlashlightButton;
    private CameraPreview mPreview;
    private WaveLineView waveLineView;
    private boolean isLighOn = false;
    /**
     * CameraPreview calls this on each decode. Finishing ends the activity, and onPause then stops
     * the preview.
     */
    private ScanCallback callback = new ScanCallback() {

        @Override
        public void onScanResult(String result) {
            Utils.beepPlay();
            Utils.Vibrate();

            ReturnInputValue(result);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);

        mPreview = findViewById(R.id.capture_preview);

        mPreview.setScanCallback(callback);

        switchFlashlightButton = findViewById(R.id.switch_flashlight);
        // Only hides the button; its click listener below is still attached.
        if (!hasFlash()) {
            switchFlashlightButton.setVisibility(View.GONE);
        }
        switchFlashlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreview.switchLight();
            }
        });
    }

    private void startScan() {
        mPreview.start();
    }

    private void stopScan() {
        mPreview.stop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each animation call is skipped when there is no wave view.
        if(waveLineView != null)
            waveLineView.startAnim();
    }

    @Override
    protected void onStop() {

        if(waveLineView != null)
            waveLineView.stopAnim();

        super.onStop();
    }

    @Override
    protected void onResume() {
        // Starts scanning before super.onResume; stopScan in onPause releases the preview whenever
        // another screen covers this one.
        startScan();

        if(waveLineView != null)
            waveLineView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        stopScan();

        if(waveLineView != null)
            waveLineView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(waveLineView != null)
            waveLineView.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Key 138 is swallowed here instead of being passed on
        if (keyCode == 138) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            ReturnInputValue("");
            // Consuming the event skips default back handling, so the activity finishes only
            // through ReturnInputValue.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private boolean hasFlash() {
        return this.getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * setResult must come before finish so the extra reaches the caller.
     */
    private void ReturnInputValue(String value)
    {
        Intent intent = new Intent();
        intent.putExtra("CODE", value);
        // Uses Finals.QRCODE instead of RESULT_OK. Callers must check for it.
        setResult(Finals.QRCODE, intent);
        finish();
    }
}
