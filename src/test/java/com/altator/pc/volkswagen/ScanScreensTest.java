/*
 * Runs QrActivity, InputActivity and DateActivity under Robolectric and checks the result code and
 * extras that each one hands back. The camera tests reach the preview's Camera by reflection and
 * feed it NV21 frames drawn from ZXing QR codes, so decoding runs on real image data. The input
 * test edits and saves the form. The date test starts DateActivity from InventoryActivity and
 * feeds its result back.
 */
package com.altator.pc.volkswagen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.yanzhenjie.zbar.camera.CameraPreview;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The camera, input and date screens. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private static Camera camera(QrActivity qr) throws Exception {
        // mCamera is private to the library's CameraPreview, so reflection gives the test the same
        // Camera the activity opened.
        Field field = CameraPreview.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(qr.findViewById(R.id.capture_preview));
    }

    /** A preview frame (NV21) that shows the QR code of the text. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luminance plane followed by a half-size chroma plane. A 640x480
        // preview, for example, gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A value of 128 leaves the chroma bytes neutral, so only the luminance plane carries the
        // picture.
        Arrays.fill(frame, (byte) 128);
        // The code is a square whose side is the preview height, drawn in the leftmost
        // height-by-height columns.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become 0 and light ones 255. Columns to the right of the square are
                // white.
                frame[y * size.width + x] = (byte) (x < size.height && code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void cameraReturnsTheDecodedCodeAfterTheBeepAndTheVibration() throws Exception {
        QrActivity qr = Robolectric.buildActivity(QrActivity.class).setup().get();
        Camera camera = camera(qr);
        // Only the length of the encoded frame is used. The all-zero frame holds no code, so the
        // activity must stay open.
        shadowOf(camera).invokePreviewCallback(new byte[frame(camera, "x").length]);
        assertFalse("a frame without a code", qr.isFinishing());

        shadowOf(camera).invokePreviewCallback(frame(camera, "B-RK20261201"));
        // A decoded frame plays the beep through Utils' player, vibrates for 600 ms, returns the
        // text unchanged in CODE with Finals.QRCODE, and finishes.
        assertTrue(shadowOf(Utils.mSoundPlayer).wasResourcePlayed(R.raw.beep));
        assertEquals(600, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(Finals.QRCODE, shadowOf(qr).getResultCode());
        assertEquals("B-RK20261201", shadowOf(qr).getResultIntent().getStringExtra("CODE"));
        assertTrue(qr.isFinishing());
    }

    @Test
    public void cameraBackReturnsAnEmptyCode() {
        QrActivity qr = Robolectric.buildActivity(QrActivity.class).setup().get();
        // Back also uses Finals.QRCODE, with an empty CODE, so callers get that code whether or
        // not anything was scanned.
        qr.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Finals.QRCODE, shadowOf(qr).getResultCode());
        assertEquals("", shadowOf(qr).getResultIntent().getStringExtra("CODE"));
    }

    @Test
    public void flashButtonIsHiddenWithoutAFlashAndTogglesTheTorch() throws Exception {
        QrActivity qr = Robolectric.buildActivity(QrActivity.class).setup().get();
        // The flash switch is hidden until the package manager reports the flash feature.
        assertEquals(View.GONE, qr.findViewById(R.id.switch_flashlight).getVisibility());

        // The feature is read while the activity is created, so a new QrActivity is built after
        // declaring it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        qr = Robolectric.buildActivity(QrActivity.class).setup().get();
        View flash = qr.findViewById(R.id.switch_flashlight);
        assertEquals(View.VISIBLE, flash.getVisibility());
        // Each click flips the camera's flash mode between torch and off.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(qr).getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(qr).getParameters().getFlashMode());
    }

    @Test
    public void inputReturnsNameAndQuantityAndStaysOpenWhileAFieldIsEmpty() {
        // TYPE goes in as the text STOCK and comes back as the Finals.STOCK int. POSITION and NAME
        // pass through unchanged.
        Intent intent = new Intent(app, InputActivity.class).putExtra("TYPE", "STOCK")
                .putExtra("POSITION", 2).putExtra("NAME", "A01").putExtra("VALUE", "5");
        InputActivity input = Robolectric.buildActivity(InputActivity.class, intent).setup().get();
        EditText qty = input.findViewById(R.id.text_input_qty);
        assertEquals("5", qty.getText().toString());
        // With the quantity empty, save does not finish the screen.
        qty.setText("");
        input.findViewById(R.id.save_button).performClick();
        assertFalse(input.isFinishing());

        qty.setText("7");
        input.findViewById(R.id.save_button).performClick();
        Intent result = shadowOf(input).getResultIntent();
        assertEquals(Finals.INPUT, shadowOf(input).getResultCode());
        assertEquals(Finals.STOCK, result.getIntExtra("TYPE", 0));
        assertEquals(2, result.getIntExtra("POSITION", 0));
        assertEquals("A01", result.getStringExtra("NAME"));
        assertEquals("7", result.getStringExtra("QTY"));
    }

    @Test
    public void datePickedFromTheStocktakeComesBackInDate() throws Exception {
        Intent stocktake = new Intent(app, InventoryActivity.class).putExtra("Barcode", "PD20261218");
        InventoryActivity inventory = Robolectric.buildActivity(InventoryActivity.class, stocktake).setup().get();
        // toDate is private, so it is invoked by reflection. The intent it starts is then run as
        // the DateActivity.
        Method toDate = InventoryActivity.class.getDeclaredMethod("toDate", String.class);
        toDate.setAccessible(true);
        toDate.invoke(inventory, "2026-12-18");
        Intent intent = shadowOf(inventory).getNextStartedActivity();

        DateActivity date = Robolectric.buildActivity(DateActivity.class, intent).setup().get();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The dialog opens on the day parsed from the value passed in, not on today.
        assertEquals(18, dialog.getDatePicker().getDayOfMonth());
        // updateDate takes a zero-based month, so 11 is written back as 12.
        dialog.updateDate(2026, 11, 24);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button click reaches the date listener through the main looper, so the
        // looper must be idled before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Finals.DATE, shadowOf(date).getResultCode());

        // Delivers DateActivity's result to InventoryActivity as the platform would. The date text
        // then shows the picked day.
        shadowOf(inventory).receiveResult(intent, Finals.DATE, shadowOf(date).getResultIntent());
        assertEquals("2026-12-24", ((TextView) inventory.findViewById(R.id.text_date)).getText().toString());
    }
}
