/*
 * Drives the home screen, where incoming barcodes are routed by the selected module and scan
 * state. The drawer sets ModuleName and the header texts. The bottom bar sets mState to 1 to
 * accept scans or 0 to ignore them. Codes arrive either from a scanner broadcast, received only
 * between onResume and onPause, or through ScanReceiverEvent; both paths open StorageActivity for
 * a BillCode in STORAGE or LIBRARY. mState is saved to Caching under STATE in onPause, restored in
 * onResume and cleared in onCreate and onDestroy. initView adds a floating button to the window
 * manager, and onDestroy removes it.
 */
package com.altator.pc.volkswagen;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class MainActivity extends ScanQrActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Floating QR button added straight to the WindowManager rather than the layout, so it
     * outlives normal view teardown until onDestroy removes it.
     */
    private FACButton CustomeMovebutton;
    private WindowManager wm;
    /**
     * Taken from BaseApplication and then overwritten field by field in initView.
     */
    private WindowManager.LayoutParams wmParams;
    /**
     * Selects routing of scans: "STORAGE", "LIBRARY" or "INVENTORY"; initView starts it at
     * "STORAGE".
     */
    private String ModuleName;
    private BottomNavigationView navigation;
    private TextView text_head, text_0, text_1, text_2, text_3, text_4;
    private TextView text_user_name, text_user_company;
    Caching caching;
    private String barcodeStr;
    /**
     * 1 after navigation_start, 0 after navigation_stop. onResume also uses it as a bottom-menu
     * item index, so each saved value must be a valid position there.
     */
    private int mState;
    /**
     * Cache key for persisting mState across pause and resume.
     */
    private String STATE = "MAIN-ACTIVITY-STATE";

    private void initView()
    {
        text_head = findViewById(R.id.text_head);
        text_0 = findViewById(R.id.text_0);
        text_1 = findViewById(R.id.text_1);
        text_2 = findViewById(R.id.text_2);
        text_3 = findViewById(R.id.text_3);
        text_4 = findViewById(R.id.text_4);

        // Every onCreate starts with scanning off and the STORAGE module.
        mState = 0;
        ModuleName = "STORAGE";
        wm = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        wmParams = ((BaseApplication) getApplication())
                .getMywmParams();
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 悬浮式
        wmParams.format = PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE leaves key input to the activity underneath; NOT_TOUCH_MODAL lets touches
        // outside the button reach other windows.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        // With LEFT|TOP gravity x and y are offsets from the top-left, e.g. on a 1080x1920 screen
        // x=930 and y=1810, near the bottom-right corner.
        wmParams.x = screenWidth - 150;
        wmParams.y = screenHeight - 110;
        wmParams.width = 200;
        wmParams.height = 200;
        CustomeMovebutton = new FACButton(getApplicationContext());
        CustomeMovebutton.setImageResource(R.mipmap.ic_qrcode);

        // Stays attached until onDestroy calls removeView.
        wm.addView(CustomeMovebutton, wmParams);
        CustomeMovebutton.setOnSpeakListener(new FACButton.OnSpeakListener() {
            @Override
            public void onSpeakListener() {
                Toast.makeText(MainActivity.this, "点击事件", Toast.LENGTH_SHORT).show();
                // The toast is shown first, then toQR runs.
                toQR();
            }
        });
    }

    /**
     * Same routing as ScanReceiverEvent, fed by scanner broadcasts. Only the first "length" bytes
     * of "barcode" become the code, decoded with the platform default charset. A missing length
     * defaults to 0, giving an empty string that is ignored.
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            byte[] barcode = intent.getByteArrayExtra("barcode");
            int barocodelen = intent.getIntExtra("length", 0);
            intent.getByteExtra("barcodeType", (byte) 0);
            barcodeStr = new String(barcode, 0, barocodelen);
            // Scans are dropped unless the user pressed start on the bottom bar.
            if (mState == 1)
            {
                if(!barcodeStr.isEmpty())
                {
                    // Only a BillCode scanned in STORAGE or LIBRARY opens StorageActivity,
                    // carrying the code and the module name as extras.
                    BarcodeEntity entity = Finals.BackType(barcodeStr);
                    Intent tmpIntent = new Intent();
                    switch (ModuleName)
                    {
                        case "STORAGE":
                        case "LIBRARY":
                            if (entity.CodeType == CodeType.BillCode) {
                                tmpIntent.setClass(MainActivity.this, StorageActivity.class);
                                tmpIntent.putExtra("Barcode", entity.Code);
                                tmpIntent.putExtra("Module", ModuleName);
                                startActivity(tmpIntent);
                            } else {
                                // ModuleName is STORAGE or LIBRARY in this branch, so the second
                                // message is always the one shown.
                                Toast.makeText(MainActivity.this, ModuleName.equals("INVENTORY") ? "请先扫描库位号！" : "请先扫描单号！", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case "INVENTORY":
                        default:
                            // INVENTORY gets the first message; any other name gets the second.
                            Toast.makeText(MainActivity.this, ModuleName.equals("INVENTORY") ? "请先扫描库位号！" : "请先扫描单号！", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }

    };

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_start:
                    mState = 1;
                    // Returning true marks the tapped item as selected.
                    return true;
                case R.id.navigation_stop:
                    mState = 0;
                    return true;
            }
            return false;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        caching = Caching.getCaching(this);
        // Drops any state saved earlier, so a new instance does not restore an old mState.
        this.caching.clear(STATE);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        View header = navigationView.getHeaderView(0);
        text_user_name = header.findViewById(R.id.text_user_name);
        text_user_company = header.findViewById(R.id.text_user_company);

        navigationView.setNavigationItemSelectedListener(this);
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Runs after navigation is set up and sets mState and ModuleName to their defaults.
        initView();
    }

    /**
     * Receives already-decoded text from the superclass and routes it exactly like the broadcast
     * receiver, after the superclass handles it first.
     */
    @Override
    public void ScanReceiverEvent(String value)
    {
        super.ScanReceiverEvent(value);

        barcodeStr = value;
        if (mState == 1)
        {
            if(!barcodeStr.isEmpty())
            {
                BarcodeEntity entity = Finals.BackType(barcodeStr);
                Intent tmpIntent = new Intent();
                switch (ModuleName)
                {
                    case "STORAGE":
                    case "LIBRARY":
                        if (entity.CodeType == CodeType.BillCode) {
                            tmpIntent.setClass(MainActivity.this, StorageActivity.class);
                            tmpIntent.putExtra("Barcode", entity.Code);
                            tmpIntent.putExtra("Module", ModuleName);
                            startActivity(tmpIntent);
                        } else {
                            Toast.makeText(MainActivity.this, ModuleName.equals("INVENTORY") ? "请先扫描库位号！" : "请先扫描单号！", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "INVENTORY":
                    default:
                        Toast.makeText(MainActivity.this, ModuleName.equals("INVENTORY") ? "请先扫描库位号！" : "请先扫描单号！", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the scanner settings through an implicit action. If no activity handles it, the
        // exception is logged and the item still counts as handled.
        if (item.getItemId() == R.id.action_settings) {// 设置
            try {
                Intent intent = new Intent(
                        "android.intent.action.SCANNER_SETTINGS");
                // Needed when the target belongs to another app's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each module rewrites the header and its five labels. INVENTORY also opens the list
        // screen, and nav_exit just finishes.
        if (id == R.id.nav_storage) {
            ModuleName = "STORAGE";
            text_head.setText(R.string.title_storage);
            text_0.setText(R.string.title_storage_0);
            text_1.setText(R.string.title_storage_1);
            text_2.setText(R.string.title_storage_2);
            text_3.setText(R.string.title_storage_3);
            text_4.setText(R.string.title_storage_4);
        } else if (id == R.id.nav_library) {
            ModuleName = "LIBRARY";
            text_head.setText(R.string.title_library);
            text_0.setText(R.string.title_library_0);
            text_1.setText(R.string.title_library_1);
            text_2.setText(R.string.title_library_2);
            text_3.setText(R.string.title_library_3);
            text_4.setText(R.string.title_library_4);
        } else if (id == R.id.nav_inventory) {
            ModuleName = "INVENTORY";
            text_head.setText(R.string.title_inventory);
            text_0.setText(R.string.title_inventory_0);
            text_1.setText(R.string.title_inventory_1);
            text_2.setText(R.string.title_inventory_2);
            text_3.setText(R.string.title_inventory_3);
            text_4.setText(R.string.title_inventory_4);
            Intent tmpIntent = new Intent();
            tmpIntent.setClass(MainActivity.this, InventoryListActivity.class);
            startActivity(tmpIntent);
        } else if (id == R.id.nav_exit) {
            finish();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Closes the drawer whatever item was chosen, including exit.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registerReceiver in onResume; unregistering a receiver that was never
        // registered throws, and this pairing prevents that.
        unregisterReceiver(mScanReceiver);
        if(this.caching != null) {
            // Stored as a decimal string and parsed back in onResume.
            this.caching.setValue(STATE, "" + mState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the overlay would stay on screen after the activity is gone.
        if(CustomeMovebutton != null)
            wm.removeView(CustomeMovebutton);


        if(this.caching != null) {
            // Clears the saved state so it does not carry over to a later launch.
            this.caching.clear(STATE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 扫描枪广播只在首页在前台时处理
        registerReceiver(mScanReceiver, new IntentFilter("android.intent.ACTION_DECODE_DATA"));

        if(this.caching != null) {
            // Restores mState only when a value was saved, then checks the matching bottom-bar
            // item.
            if(this.caching.getValue(STATE) != null)
            {
                mState = Integer.parseInt(this.caching.getValue(STATE));
                navigation.getMenu().getItem(mState).setChecked(true);
            }
        }
        // Reloads the user labels on every resume so cache changes show up.
        this.loadUser();
    }

    /**
     * Reads the "USER_INFO" cache entry as JSON with "name" and "company". Any exception, such as
     * a missing or malformed entry, is printed and leaves the labels as they were.
     */
    private void loadUser()
    {
        String user, company, userAction;
        JSONObject userCaching;
        try{
            userAction = this.caching.getValue("USER_INFO");
            userCaching = new JSONObject(userAction);
            user = userCaching.getString("name");
            company = userCaching.getString("company");

            text_user_name.setText(user);
            text_user_company.setText(company);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
