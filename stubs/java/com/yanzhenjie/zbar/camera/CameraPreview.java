// Stand-in for com.yanzhenjie.zbar:camera's CameraPreview: the served 1.0.0 has no switchLight(),
// and its zbar decoder is native Android code. This one decodes the frames with ZXing.
package com.yanzhenjie.zbar.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Opens the back camera, decodes each preview frame (NV21) and hands the text found to the
 * ScanCallback.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends FrameLayout implements Camera.PreviewCallback {
    private Camera mCamera;
    private ScanCallback mCallback;
    private final MultiFormatReader mReader = new MultiFormatReader();

    public CameraPreview(Context context) {
        super(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanCallback(ScanCallback callback) {
        mCallback = callback;
    }

    /**
     * @return false when no camera could be opened
     */
    public boolean start() {
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            return false;
        }
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        return true;
    }

    public void stop() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Turns the torch on, or off when it is on.
     */
    public void switchLight() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())
                    ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(parameters);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text;
        try {
            text = mReader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
        } catch (NotFoundException e) {
            return; // no code in this frame
        } finally {
            mReader.reset();
        }
        if (mCallback != null) {
            mCallback.onScanResult(text);
        }
    }
}
