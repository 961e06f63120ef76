package com.altator.pc.volkswagen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import webservice.BaseInfoServices;

/**
 * What the screen tests share: fresh singletons for each test's application, the server stand-in
 * on the sample data, and a wait for Volley's answers on the main looper.
 */
final class Screens {
    static BaseInfoServices server;

    /** Forgets the singletons that hold the previous test's application. */
    static void reset() throws Exception {
        clear(Caching.class, "caching");
        clear(DBHelper.class, "mInstance");
        clear(SearchHandler.class, "searchHandler");
        clear(VolleyHandler.class, "volleyHandler");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the stand-in and points SearchHandler at it. */
    static void startServer() throws Exception {
        reset();
        server = new BaseInfoServices("stubs/sample-data.json");
        System.setProperty("ApiUrl", server.start(0));
    }

    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        System.clearProperty("ApiUrl");
    }

    /** Runs the main looper until the condition holds. */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("no answer in time");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A scan as the screens get one: key 138 opens the camera screen, whose CODE comes back. */
    static void scan(Activity activity, String code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 138));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(camera.intent, Finals.QRCODE, new Intent().putExtra("CODE", code));
    }

    /** The camera screen left by Android's back, which hands its result on with no data. */
    static void cancelScan(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 138));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        QrActivity qr = Robolectric.buildActivity(QrActivity.class, camera.intent).setup().get();
        qr.onBackPressed();
        shadowOf(activity).receiveResult(camera.intent, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
    }

    /** Runs the input screen that the activity has started, enters the quantity, and hands its result back. */
    static Intent input(Activity activity, String qty) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        InputActivity input = Robolectric.buildActivity(InputActivity.class, next.intent).setup().get();
        ((EditText) input.findViewById(R.id.text_input_qty)).setText(qty);
        input.findViewById(R.id.save_button).performClick();
        shadowOf(activity).receiveResult(next.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        return next.intent;
    }
}
