/*
 * Shows each scanned code as a toast. While the activity is resumed, key code 138 or volume down
 * starts QrActivity. onActivityResult passes a non-empty CODE back from that scan to
 * ScanReceiverEvent.
 */
package com.altator.pc.volkswagen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.Toast;

public class ScanQrActivity extends AppCompatActivity {

    /**
     * Set in onPause and cleared in onResume, so key presses that arrive while paused go to
     * default handling.
     */
    private boolean isPause=false;
    /**
     * 显示扫描结果
     */
    public void ScanReceiverEvent(String Barcode){
        Toast.makeText(this,Barcode,Toast.LENGTH_SHORT).show();
    }

    /**
     * 唤醒扫描
     */
    public void toQR(){
        Intent intent=new Intent();
        intent.setClass(this,QrActivity.class);
        startActivityForResult(intent, Finals.QRCODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the request code and the result code must equal Finals.QRCODE.
        if(requestCode==Finals.QRCODE&&resultCode==Finals.QRCODE&&!data.getExtras().getString("CODE").isEmpty()){
            Bundle bundle=data.getExtras();
            ScanReceiverEvent(bundle.getString("CODE"));
        }
    }

    /**
     * 捕捉硬件事件
     * @param keyCode 键盘码
     * @param event 事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isPause) {
            return super.onKeyDown(keyCode, event);
        }else if ((keyCode == 138)||(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            toQR();
            // Returning false reports the key as not handled after starting the scan.
            return false;
        }else{
            return super.onKeyDown(keyCode,event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause=true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause=false;
    }
}
