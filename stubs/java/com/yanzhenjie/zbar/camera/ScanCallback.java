// Stand-in for com.yanzhenjie.zbar:camera (see CameraPreview): QrActivity's callback type.
package com.yanzhenjie.zbar.camera;

/**
 * Receives the text of each code that CameraPreview decodes.
 */
public interface ScanCallback {
    void onScanResult(String result);
}
