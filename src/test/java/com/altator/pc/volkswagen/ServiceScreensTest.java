/*
 * Opens each screen on a bill number, with BaseInfoServices loaded from the sample data and
 * started by Screens.startServer, which sets ApiUrl to it. Answers arrive through Volley, so rows
 * and toast loop the main looper through Screens.await until the adapter count or the latest toast
 * matches. record writes a quantity at the server first, so a screen can be checked for what it
 * reads back. scan, cancelScan and input play camera and input results into the screen under test.
 */
package com.altator.pc.volkswagen;

import static com.altator.pc.volkswagen.Screens.await;
import static com.altator.pc.volkswagen.Screens.cancelScan;
import static com.altator.pc.volkswagen.Screens.input;
import static com.altator.pc.volkswagen.Screens.scan;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The bill, material, location and stocktake screens against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceScreensTest {
    /**
     * record always posts under this bill, and the screens open it.
     */
    private static final String BILL = "RK20261201";

    @Before
    public void setUp() throws Exception {
        Screens.startServer();
    }

    @After
    public void tearDown() {
        Screens.stopServer();
    }

    /**
     * Each screen reads the bill from Barcode, the module from Module and its item from VALUE. The
     * bill screens pass null for VALUE.
     */
    private static <T extends Activity> T open(Class<T> type, String bill, String module, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("Barcode", bill).putExtra("Module", module).putExtra("VALUE", value);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Records a quantity at the stand-in, as the material screen posts it. */
    private static void record(String material, String stock, String qty) throws Exception {
        // The body is built by hand in the shape the material screen posts: the bill in storage,
        // the material in recordNo, and one line with the location and qty2.
        Screens.server.answer("InsertStockInfo", new JSONObject("{\"storage\":\"" + BILL + "\",\"recordNo\":\""
                + material + "\",\"data\":[{\"stock\":\"" + stock + "\",\"qty2\":\"" + qty + "\"}]}"));
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.BillList);
    }

    private static String cell(Activity activity, int row, int id) {
        ListView list = list(activity);
        // Builds the row view straight from the adapter with no recycled view, so the cell
        // reflects the data even before the list has laid out.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void rows(final Activity activity, final int count) throws Exception {
        // The rows come from a Volley answer after the screen is created, so the count is awaited.
        await(() -> list(activity).getAdapter().getCount() == count);
    }

    private static void toast(final String text) throws Exception {
        // Only the latest toast is compared, so an earlier toast with the same text already
        // satisfies the wait.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String nextStarted(Activity activity, String extra) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Joining the short class name and one extra lets a test compare screen and item in one
        // string, such as ".StockActivity M1003". It throws if nothing was started.
        return intent.getComponent().getShortClassName() + " " + intent.getStringExtra(extra);
    }

    @Test
    public void billScreenListsTheBillsLinesAndNoneOfTheOtherModule() throws Exception {
        // Records 4 of M1002 at A01, so row 1 shows that entered quantity beside the bill's 50.
        record("M1002", "A01", "4");
        StorageActivity storage = open(StorageActivity.class, BILL, "STORAGE", null);
        rows(storage, 3);
        assertEquals("刹车片", cell(storage, 1, R.id.text_name));
        assertEquals("M1002", cell(storage, 1, R.id.text_code));
        assertEquals("50", cell(storage, 1, R.id.text_qty1));
        assertEquals(" / 套", cell(storage, 1, R.id.text_unit));
        assertEquals("4", cell(storage, 1, R.id.text_qty2));

        // The same bill opened under LIBRARY has no lines for that module, so only the empty-data
        // toast appears.
        open(StorageActivity.class, BILL, "LIBRARY", null);
        toast("没有需要显示的数据。");
    }

    @Test
    public void billScreenOpensTheMaterialAndLocationScreens() throws Exception {
        StorageActivity storage = open(StorageActivity.class, BILL, "STORAGE", null);
        rows(storage, 3);
        // A tap on row 2 opens StockActivity for that row's material.
        list(storage).performItemClick(null, 2, 2);
        assertEquals(".StockActivity M1003", nextStarted(storage, "VALUE"));
        // Scanned codes are routed by prefix: "M-" opens the material screen and "S-" the location
        // screen. "B-" gets only a toast saying to scan bills on the main screen, and anything
        // else gets the invalid-code toast.
        scan(storage, "M-M1002");
        assertEquals(".StockActivity M1002", nextStarted(storage, "VALUE"));
        scan(storage, "S-A01");
        assertEquals(".RecordActivity A01", nextStarted(storage, "VALUE"));
        scan(storage, "B-" + BILL);
        assertEquals("请在首页扫描单号！", ShadowToast.getTextOfLatestToast());
        scan(storage, "X01");
        assertEquals("不符合规定的条码！", ShadowToast.getTextOfLatestToast());
        // An empty camera result opens nothing. The send menu on the bill screen then only toasts.
        cancelScan(storage);
        shadowOf(storage).clickMenuItem(R.id.buttonSend);
        assertEquals("已保存！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void materialScreenAddsAndEditsLocationsAndTheBillShowsTheSum() throws Exception {
        record("M1001", "A01", "5");
        StockActivity stock = open(StockActivity.class, BILL, "STORAGE", "M1001");
        rows(stock, 1);
        assertEquals("A01", cell(stock, 0, R.id.text_name));
        // An empty camera result must leave the list unchanged before the real scans.
        cancelScan(stock);

        scan(stock, "S-A01");
        // Scanning a location already listed edits its row, so the input gets position 0. A new
        // location such as A02 is added, and the input gets its name.
        assertEquals(0, input(stock, "6").getIntExtra("POSITION", -2));
        scan(stock, "S-A02");
        assertEquals("A02", input(stock, "3").getStringExtra("NAME"));
        // A tap on row 1 reopens the input for A02 and replaces its 3 with 4.
        list(stock).performItemClick(null, 1, 1);
        input(stock, "4");
        assertEquals("6", cell(stock, 0, R.id.text_qty));
        assertEquals("4", cell(stock, 1, R.id.text_qty));

        shadowOf(stock).clickMenuItem(R.id.buttonSend);
        // The screen finishes only after the save is answered, so the test waits on isFinishing.
        await(stock::isFinishing);
        assertEquals("保存成功。", ShadowToast.getTextOfLatestToast());

        StorageActivity storage = open(StorageActivity.class, BILL, "STORAGE", null);
        rows(storage, 3);
        // The bill now shows 6 at A01 plus 4 at A02, which is 10 for M1001. The earlier 5 at A01
        // was replaced, not added to.
        assertEquals("10", cell(storage, 0, R.id.text_qty2));
    }

    @Test
    public void locationScreenAddsAMaterialAndSaves() throws Exception {
        record("M1001", "A01", "5");
        RecordActivity record = open(RecordActivity.class, BILL, "STORAGE", "A01");
        rows(record, 1);
        assertEquals("前大灯总成", cell(record, 0, R.id.text_name));
        assertEquals("5", cell(record, 0, R.id.text_qty));

        scan(record, "M-M1002");
        // A newly scanned material gets its own row, and the input returns its code as NAME.
        assertEquals("M1002", input(record, "7").getStringExtra("NAME"));
        // Row 0 is the recorded M1001, whose 5 becomes 8.
        list(record).performItemClick(null, 0, 0);
        input(record, "8");
        shadowOf(record).clickMenuItem(R.id.buttonSend);
        await(record::isFinishing);

        // Reopening reads back from the server: the edited M1001 first, then the added M1002.
        RecordActivity again = open(RecordActivity.class, BILL, "STORAGE", "A01");
        rows(again, 2);
        assertEquals("8", cell(again, 0, R.id.text_qty));
        assertEquals("7", cell(again, 1, R.id.text_qty));
    }

    @Test
    public void aSaveThatTheServiceRefusesShowsSaveFailed() throws Exception {
        RecordActivity record = open(RecordActivity.class, BILL, "STORAGE", "A01");
        // The service refuses the save for this material, so the screen stays open with the
        // failure toast.
        scan(record, "M-M9999");
        input(record, "1");
        shadowOf(record).clickMenuItem(R.id.buttonSend);
        toast("保存失败。");
        assertFalse(record.isFinishing());
    }

    @Test
    public void stocktakeFromTheListAddsAScannedMaterialAndSends() throws Exception {
        InventoryListActivity inventories = Robolectric.buildActivity(InventoryListActivity.class).setup().get();
        // The stocktake list loads two entries. A tap on row 1 starts InventoryActivity with that
        // stocktake's number in Barcode.
        rows(inventories, 2);
        list(inventories).performItemClick(null, 1, 1);
        Intent intent = shadowOf(inventories).getNextStartedActivity();
        assertEquals("PD20261218", intent.getStringExtra("Barcode"));
        InventoryActivity inventory = Robolectric.buildActivity(InventoryActivity.class, intent).setup().get();
        cancelScan(inventory);

        scan(inventory, "M-M1001");
        input(inventory, "4");
        shadowOf(inventory).clickMenuItem(R.id.buttonSend);
        // Sending with a material but no location scanned gets the failure toast. After S-A01, the
        // same row saves.
        toast("保存失败。");

        scan(inventory, "S-A01");
        // The scanned location is shown in the text_date view.
        assertEquals("A01", ((TextView) inventory.findViewById(R.id.text_date)).getText().toString());
        list(inventory).performItemClick(null, 0, 0);
        input(inventory, "5");
        assertEquals("5", cell(inventory, 0, R.id.text_qty));
        shadowOf(inventory).clickMenuItem(R.id.buttonSend);
        await(inventory::isFinishing);
        assertEquals("保存成功。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNothingListeningTheScreenShowsRequestFailed() throws Exception {
        // With the server stopped, the first request fails and the screen shows the request-failed
        // toast. tearDown's stopServer then finds no server left to stop.
        Screens.stopServer();
        open(StorageActivity.class, BILL, "STORAGE", null);
        toast("服务器请求失败。");
    }
}
