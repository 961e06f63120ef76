/*
 * Drives MainActivity from the launcher intent through module changes in the drawer, the scan
 * on/off switch in the bottom navigation, scanner broadcasts, the camera keys, the floating button
 * and the user header. The helpers read view text by id, select menu items the way a tap would,
 * and send the scanner broadcast. nextStarted consumes the intent it returns, so a null after an
 * action shows that the action started nothing new.
 */
package com.altator.pc.volkswagen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private Intent launch;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        app = RuntimeEnvironment.getApplication();
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs through create, start and resume, so the floating button window already
        // exists when each test begins.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String header(int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        return ((TextView) nav.getHeaderView(0).findViewById(id)).getText().toString();
    }

    /**
     * Goes through the drawer's item listener, as a tap on the menu entry would.
     */
    private void module(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * setSelectedItemId also calls the item-selected listener, so scanning is switched exactly as
     * by a tap.
     */
    private void scanning(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(id);
    }

    /** A hardware scanner's broadcast. */
    private void scan(String code) {
        byte[] bytes = code.getBytes();
        // The extras carry the code bytes, their count and a type byte.
        app.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", bytes)
                .putExtra("length", bytes.length).putExtra("barcodeType", (byte) 0));
        // Broadcasts are delivered on the main looper, so the receiver has not run until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call removes the intent it returns from the shadow's queue, so a later call only sees
     * later starts.
     */
    private String nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private FACButton floatingButton() {
        // The button is added through the window manager, not placed in the activity's layout, so
        // it is found among the views the shadow window manager holds.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (view instanceof FACButton) {
                return (FACButton) view;
            }
        }
        return null;
    }

    private void touch(FACButton button, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // FACButton reads raw coordinates. The drag test relies on these equalling the x and y
        // given here, so a move from 10 to 110 counts as 100 px.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void launcherOpensTheMainScreen() {
        // The launcher intent must resolve to MainActivity. The application must be
        // BaseApplication, because FACButton and the drag test cast it.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(app instanceof BaseApplication);
        assertNotNull(activity.getSupportActionBar());
        assertEquals("入库", text(R.id.text_head));
        assertEquals(activity.getString(R.string.title_storage_4), text(R.id.text_4));
        assertEquals("未登录", header(R.id.text_user_name));
        FACButton button = floatingButton();
        assertNotNull(button);
        assertEquals(2003, ((WindowManager.LayoutParams) button.getLayoutParams()).type);
    }

    @Test
    public void drawerChangesModule() {
        module(R.id.nav_library);
        assertEquals("出库", text(R.id.text_head));
        assertEquals(activity.getString(R.string.title_library_2), text(R.id.text_2));
        assertNull(nextStarted());

        // The drawer changes only the head and item texts for outbound, but choosing stocktake
        // also opens the inventory list at once.
        module(R.id.nav_inventory);
        assertEquals(activity.getString(R.string.title_inventory_0), text(R.id.text_0));
        assertEquals(InventoryListActivity.class.getName(), nextStarted());

        module(R.id.nav_exit);
        // The exit entry finishes the activity itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanStateIsKeptAcrossPauseAndResume() {
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        scanning(R.id.navigation_start);
        // Pausing with scanning on stores "1" under MAIN-ACTIVITY-STATE, and a scan while paused
        // opens nothing.
        controller.pause();
        scan("B-RK20261201");
        assertNull("the paused screen opens no bill", nextStarted());
        assertEquals("1", Caching.getCaching(app).getValue("MAIN-ACTIVITY-STATE"));

        controller.resume();
        // Resume restores the checked item from that state. Item 1 is the start entry and item 0
        // is the stop entry.
        assertTrue(navigation.getMenu().getItem(1).isChecked());
        scan("B-RK20261201");
        assertEquals(StorageActivity.class.getName(), nextStarted());

        scanning(R.id.navigation_stop);
        // Pausing again with scanning off overwrites the state, so the next resume comes back on
        // the stop item and scans are ignored.
        controller.pause().resume();
        assertTrue(navigation.getMenu().getItem(0).isChecked());
        scan("B-RK20261201");
        assertNull(nextStarted());
    }

    @Test
    public void scanOpensTheBillOnlyForABillCodeInStorageOrLibrary() {
        scan("B-RK20261201");
        assertNull("scanning is off at start", nextStarted());

        scanning(R.id.navigation_start);
        module(R.id.nav_library);
        // The bill screen gets the code without its "B-" prefix, and the name of the current
        // module.
        scan("B-CK20261203");
        Intent bill = shadowOf(activity).getNextStartedActivity();
        assertEquals(StorageActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals("CK20261203", bill.getStringExtra("Barcode"));
        assertEquals("LIBRARY", bill.getStringExtra("Module"));

        // On the main screen a material code is refused with a toast, and nothing opens.
        scan("M-M1001");
        assertNull(nextStarted());
        assertEquals("请先扫描单号！", ShadowToast.getTextOfLatestToast());

        module(R.id.nav_inventory);
        // Discards the inventory list that the stocktake entry started, so the null check below
        // looks only at the scan.
        nextStarted();
        scan("B-RK20261201");
        assertNull(nextStarted());
        // In stocktake, a bill code is refused with a prompt to scan a location first.
        assertEquals("请先扫描库位号！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanKeysOpenTheCameraWhoseCodeComesBack() {
        scanning(R.id.navigation_start);
        // With scanning on, the key opens QrActivity for a result under Finals.QRCODE. The CODE it
        // returns goes through the same bill handling as a scanner broadcast.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 138));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QrActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(Finals.QRCODE, camera.requestCode);

        shadowOf(activity).receiveResult(camera.intent, Finals.QRCODE, new Intent().putExtra("CODE", "B-RK20261201"));
        Intent bill = shadowOf(activity).getNextStartedActivity();
        assertEquals("RK20261201", bill.getStringExtra("Barcode"));
        assertEquals("STORAGE", bill.getStringExtra("Module"));
        // Feeds the result of a QrActivity left with back, before the volume-down key is tried as
        // a second camera key.
        Screens.cancelScan(activity);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(QrActivity.class.getName(), nextStarted());
    }

    @Test
    public void floatingButtonTapOpensTheCameraAndDragMovesIt() {
        FACButton button = floatingButton();
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // A down and an up at the same point stay within the slop, so they count as a tap: the
        // listener toasts and opens the camera.
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertEquals("点击事件", ShadowToast.getTextOfLatestToast());
        assertEquals(QrActivity.class.getName(), nextStarted());

        // The button's params are this shared object, so the start position is read from it before
        // the drag.
        WindowManager.LayoutParams params = ((BaseApplication) app).getMywmParams();
        int x = params.x;
        int y = params.y;
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 110, 60);
        touch(button, MotionEvent.ACTION_UP, 110, 60);
        assertEquals(x + 100, ((WindowManager.LayoutParams) button.getLayoutParams()).x);
        assertEquals(y + 50, ((WindowManager.LayoutParams) button.getLayoutParams()).y);
        // A gesture that moved past the slop is not a tap, so the camera is not started.
        assertNull("a drag is no tap", nextStarted());
    }

    @Test
    public void headerShowsTheCachedUser() {
        Caching.getCaching(app).setValue(Finals.USER_INFO, "{\"name\":\"张三\",\"company\":\"一号仓库\"}");
        // The header is read back after a pause and resume, following the JSON text written with
        // the plain setValue.
        controller.pause().resume();
        assertEquals("张三", header(R.id.text_user_name));
        assertEquals("一号仓库", header(R.id.text_user_company));
    }

    @Test
    public void settingsWithoutAScannerSettingsScreenDoesNotCrash() {
        // With checkActivities(true), starting an activity that nothing resolves throws. So a menu
        // click that returns normally shows that the settings action copes with a missing scanner
        // settings screen.
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
    }
}
