/*
 * Lists the material rows of one bill and sends taps and scans on to per-material screens.
 * onCreate reads the bill code and module from the launching Intent and binds mData to a
 * SimpleAdapter. Every onResume queries the server again, and getData passes a response whose type
 * matches the module to setData, which rebuilds mData and caches the item array under the bill
 * code. A tapped row opens StockActivity with that row's recordNo, and scanned codes are routed by
 * their type in ScanReceiverEvent.
 */
package com.altator.pc.volkswagen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageActivity extends AppCompatActivity {
    ListView listView;

    String mBillCode;
    String mModule;

    SimpleAdapter adapter;
    /**
     * The adapter holds this same list, so changes are made in place and followed by
     * notifyDataSetChanged.
     */
    List<HashMap<String, Object>> mData;

    Caching caching;

    /**
     * Five row keys matched by index to five view ids in layout_listview_bill: pName to text_name,
     * recordNo to text_code, qty1 to text_qty1, unit to text_unit, qty2 to text_qty2.
     */
    String[] names = {"pName","recordNo","qty1","unit","qty2"};
    int[] ids = new int[]{R.id.text_name,R.id.text_code,R.id.text_qty1,R.id.text_unit,R.id.text_qty2};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_storage);

        listView = findViewById(R.id.BillList);
        mData = new ArrayList<>();
        caching = Caching.getCaching(StorageActivity.this);

        /* 设置ActionBar */
        ActionBar actionbar = getSupportActionBar();

        // The bill code and module are read only inside this branch.
        if(actionbar != null){
            Intent getIntent = getIntent();
            mBillCode = getIntent.getStringExtra("Barcode");
            mModule = getIntent.getStringExtra("Module");

            // The title follows the module; any other value keeps the default title.
            if(mModule.equals("STORAGE"))
                actionbar.setTitle(R.string.title_storage);
            else if(mModule.equals("LIBRARY"))
                actionbar.setTitle(R.string.title_library);
            else if(mModule.equals("INVENTORY"))
                actionbar.setTitle(R.string.title_inventory);

            actionbar.setSubtitle(mBillCode);
        }

        adapter = new SimpleAdapter(
                StorageActivity.this,
                mData,
                R.layout.layout_listview_bill,
                names,
                ids);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());
    }

    //region setData
    private void setData(String JsonData){
        try {
            JSONObject j = new JSONObject(JsonData);
            // Expects {"data":[{...},...]}, each item holding all five keys. A missing key stops
            // the loop and leaves the rows built so far.
            JSONArray ClientList = j.getJSONArray("data");// 从JSON字符串组中获取指定列

            // Cleared first because onResume fetches on every resume; without this the rows would
            // repeat.
            mData.clear();
            HashMap<String, Object> tempMap;

            JSONObject jo;
            int arrayLen = ClientList.length();

            for (int i = 0; i < arrayLen; i++) {
                jo = ClientList.getJSONObject(i);

                tempMap = new HashMap<>();

                for (int x = 0; x < names.length; x++){

                    // A unit such as "kg" is stored as " / kg", with the prefix added here.
                    if(names[x].equals("unit"))
                        tempMap.put(names[x], " / " + jo.getString(names[x]));
                    else
                        tempMap.put(names[x], jo.getString(names[x]));
                }

                // Caches the whole data array under the bill code. This runs once per item with
                // the same array, so an empty array caches nothing.
                caching.setJSONArrayValue(mBillCode, ClientList);

                mData.add(tempMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(StorageActivity.this, "没有需要显示的数据。", Toast.LENGTH_SHORT).show();
            return;
        }
    }
    //endregion

    //region onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /* 设置ActionButton */
        getMenuInflater().inflate(R.menu.activity_save, menu);

        return super.onCreateOptionsMenu(menu);
    }
    //endregion

    //region onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /* 定义ActionButton的操作 */
        switch(item.getItemId()){
            case R.id.buttonSend:
                /* SAVE */
                Toast.makeText(StorageActivity.this, "已保存！", Toast.LENGTH_SHORT).show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
    //endregion

    //region ScanReceiverEvent
    /* 接收二维码回传 */
    public void ScanReceiverEvent(String code) {
        // Finals.BackType gives the code type and the code itself.
        BarcodeEntity tempEntity = Finals.BackType(code);

        switch (tempEntity.CodeType) {
            case Stock:
                // A Stock scan opens RecordActivity and a Material scan opens StockActivity. Both
                // get the scanned code as VALUE, along with the module and the bill code.
                toRecord(tempEntity.Code,RecordActivity.class);
                break;
            case Material:
                toRecord(tempEntity.Code,StockActivity.class);
                break;
            case BillCode:
                // A BillCode scan only shows a hint toast here.
                Toast.makeText(StorageActivity.this, "请在首页扫描单号！", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(StorageActivity.this, "不符合规定的条码！", Toast.LENGTH_SHORT).show();
                break;
        }
    }
    //endregion

    //region onActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent intentData) {
        /*
         * 监听子Activity的返回参数，返回参数通过requestCode来区分.
         * 这里只处理1006，即调用扫描程序的返回序列号
         */
        if(requestCode == Finals.QRCODE && resultCode == Finals.QRCODE && !intentData.getExtras().getString("CODE").isEmpty())
            ScanReceiverEvent(intentData.getExtras().getString("CODE"));
    }
    //endregion

    //region QR
    /* 调用二维码扫描程序 */
    private void toQR() {
        Intent intent = new Intent();
        intent.setClass(StorageActivity.this, QrActivity.class);

        // The scan text comes back in onActivityResult under CODE, with request code
        // Finals.QRCODE.
        StorageActivity.this.startActivityForResult(intent, Finals.QRCODE);
    }
    //endregion

    //region onKeyDown
    /* 对按键操作进行监听 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /* 按键138调用扫描 */
        if (keyCode == 138) {
            // Returning false skips the superclass key handling for this key.
            toQR();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
    //endregion

    //region onResume
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including after a child screen closes, so the list is reloaded
        // from the server each time.
        JSONObject j = new JSONObject();
        try {
            // The query key names the module: storage, library or inventory, each holding the bill
            // code.
            if(mModule.equals("STORAGE"))
                j.put("storage",mBillCode);
            else if(mModule.equals("LIBRARY"))
                j.put("library",mBillCode);
            else if(mModule.equals("INVENTORY"))
                j.put("inventory",mBillCode);

            getData(j.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region getData

    /**
     * getData
     * 按照传过来的Module的标识获取单据数据
     * @param args 查询参数（JSON字符串）
     */
    private void getData(String... args){
        // Both callbacks run later, so mData fills after onResume has returned.
        SearchHandler.getSearchHandler(StorageActivity.this)
                .getStorage(args,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                // A blank response shows nothing, not even the no-data toast.
                                if (!s.trim().isEmpty()) {
                                    try {
                                        // ISO-8859-1 bytes are read again as GB2312 text.
                                        s = new String(s.getBytes("iso8859-1"), "gb2312");
                                        JSONObject j = new JSONObject(s.trim());

                                        boolean flag = false;

                                        // The response type must match the module: "storage" for
                                        // STORAGE and "library" for LIBRARY. For INVENTORY flag
                                        // stays false and the no-data toast shows.
                                        if(mModule.equals("STORAGE")){
                                            if(j.getString("type").equals("storage"))
                                                flag = true;
                                        } else if(mModule.equals("LIBRARY")){
                                            if(j.getString("type").equals("library"))
                                                flag = true;
                                        }

                                        if (flag) {
                                            // setData parses the decoded text again.
                                            setData(s);

                                            // Without this call the ListView keeps showing the old
                                            // rows.
                                            adapter.notifyDataSetChanged();
                                            return;
                                        }

                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    /* 如果没有数据则显示提示语句 */
                                    Toast.makeText(StorageActivity.this, "没有需要显示的数据。", Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Toast.makeText(StorageActivity.this, "服务器请求失败。", Toast.LENGTH_SHORT).show();
                            }
                        });
    }
    //endregion

    /* Item的监听事件，遍历ListView时连接所需实现的监听，此处连接相应的动作 */
    private final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // i indexes mData, since the adapter shows the rows in order.
            toRecord(i, StockActivity.class);
        }
    }

    //region toRecord
    private void toRecord(int position, Class<?> cls) {
        Intent intent = new Intent();
        intent.setClass(StorageActivity.this, cls);

        intent.putExtra("TYPE", "RECORD");
        intent.putExtra("POSITION",position);
        // Module and Barcode let StockActivity set its title and build its query. The row's
        // recordNo, sent as VALUE, becomes StockActivity's material.
        intent.putExtra("Module", mModule);
        intent.putExtra("Barcode", mBillCode);
        intent.putExtra("VALUE", mData.get(position).get("recordNo").toString());


        // Results for request code Finals.STORAGE are not handled by onActivityResult here.
        StorageActivity.this.startActivityForResult(intent, Finals.STORAGE);
    }
    //endregion

    private void toRecord(String stock, Class<?> cls) {
        Intent intent = new Intent();
        intent.setClass(StorageActivity.this, cls);

        // No POSITION is sent, since the code comes from a scan rather than from a row.
        intent.putExtra("TYPE", "STORAGE");
        intent.putExtra("VALUE", stock);
        intent.putExtra("Module", mModule);
        intent.putExtra("Barcode", mBillCode);

        StorageActivity.this.startActivityForResult(intent, Finals.STORAGE);
    }

}
