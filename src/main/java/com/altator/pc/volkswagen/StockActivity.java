/*
 * Shows and edits the quantity rows for one material on one bill. onCreate reads the bill code,
 * module and material from the launching Intent and binds mData to a SimpleAdapter. onResume
 * fetches rows only while mData is empty, and getData hands a matching response to setData, which
 * rebuilds mData and caches the response. Tapping a row or scanning a Stock-type code opens
 * InputActivity with request code Finals.STOCK, and onActivityResult writes the returned quantity
 * back into mData. The save action posts the bill code, the material and all rows as one JSON
 * object, and closes the screen when the server reports success.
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
import android.widget.TextView;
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

public class StockActivity extends AppCompatActivity {

    SimpleAdapter adapter;
    ListView listView;
    TextView text_bill,text_stock;
    /**
     * Backing rows for adapter, each mapping "stock" and "qty2" to text. The adapter keeps this
     * same list, so it must be changed in place (clear, add, put) and then followed by
     * notifyDataSetChanged, not replaced with a new list.
     */
    List<HashMap<String, Object>> mData;
    Caching caching;
    String mBillCode;
    String mModule;
    String mMaterial;
    /**
     * Row keys read from each server item, paired by index with ids: "stock" fills text_name and
     * "qty2" fills text_qty; both arrays must keep the same length and order.
     */
    String[] names = {"stock","qty2"};
    int[] ids = new int[]{R.id.text_name,R.id.text_qty};

    /* 获取Key值，以便Caching的提取和保存 */
    private String getKey() {
        // Builds the cache key by plain concatenation: bill "B1" and material "M2" give "B1M2".
        // Java turns a null part into the text "null".
        String k = "";
        try {
            k = mBillCode + mMaterial;
        } catch(Exception ex){
            k = "";
        }
        return  k;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity_record layout supplies BillList, text_bill and text_stock, which are looked
        // up next.
        setContentView(R.layout.activity_record);
        listView = findViewById(R.id.BillList);
        text_bill = findViewById(R.id.text_bill);
        text_stock = findViewById(R.id.text_stock);
        mData = new ArrayList<>();
        caching = Caching.getCaching(StockActivity.this);

        /* 设置ActionBar */
        ActionBar actionbar = getSupportActionBar();

        // The three Intent extras are read only inside this branch.
        if(actionbar != null){
            Intent getIntent = getIntent();
            mBillCode = getIntent.getStringExtra("Barcode");
            mModule = getIntent.getStringExtra("Module");
            mMaterial = getIntent.getStringExtra("VALUE");

            // The title follows the module (STORAGE, LIBRARY or INVENTORY); any other value keeps
            // the default title.
            if(mModule.equals("STORAGE"))
                actionbar.setTitle(R.string.title_storage);
            else if(mModule.equals("LIBRARY"))
                actionbar.setTitle(R.string.title_library);
            else if(mModule.equals("INVENTORY"))
                actionbar.setTitle(R.string.title_inventory);

            text_bill.setText(R.string.title_record_bill);
            // text_stock shows the material passed as VALUE, while text_bill gets a fixed string
            // resource.
            text_stock.setText(mMaterial);

            actionbar.setSubtitle(mBillCode);
        }

        // Binds each mData row into layout_listview_lib, putting the value of names[k] into the
        // view ids[k].
        adapter = new SimpleAdapter(
                StockActivity.this,
                mData,
                R.layout.layout_listview_lib,
                names,
                ids);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());
    }

    //region getData
    private void getData(String... args){
        // Sends args to the stock query through SearchHandler. Both callbacks run later, so mData
        // is filled only after onResume has returned.
        SearchHandler.getSearchHandler(StockActivity.this)
                .getStock(args,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                // A blank response shows nothing at all, not even the no-data
                                // toast.
                                if (!s.trim().isEmpty()) {
                                    try {
                                        // getBytes with ISO-8859-1 turns each char below 256 back
                                        // into one byte, and those bytes are then read again as
                                        // GB2312 text.
                                        s = new String(s.getBytes("iso8859-1"), "gb2312");
                                        JSONObject j = new JSONObject(s.trim());

                                        boolean flag = false;

                                        // The response is used only when it echoes this screen's
                                        // bill code as "storage" and its material as "recordNo". A
                                        // missing key makes getString throw JSONException, which
                                        // leads to the no-data toast.
                                        if(j.getString("storage").equals(mBillCode))
                                            if(j.getString("recordNo").equals(mMaterial))
                                                flag = true;

                                        if (flag) {
                                            // setData parses the decoded text again rather than
                                            // reusing j.
                                            setData(s);

                                            // Without this call the ListView keeps showing the old
                                            // rows.
                                            adapter.notifyDataSetChanged();
                                            // Returning here skips the no-data toast below.
                                            return;
                                        }

                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    /* 如果没有数据则显示提示语句 */
                                    Toast.makeText(StockActivity.this, "没有需要显示的数据。", Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Toast.makeText(StockActivity.this, "服务器请求失败。", Toast.LENGTH_SHORT).show();
                            }
                        });
    }
    //endregion

    //region setData
    private void setData(String JsonData){
        // Expects {"data":[{...},...]}, each item holding every key in names. If a key is missing,
        // the loop stops and mData keeps the rows built so far.
        try {
            JSONObject j = new JSONObject(JsonData);
            JSONArray ClientList = j.getJSONArray("data");// 从JSON字符串组中获取指定列

            // Cleared so that a new fetch replaces the rows instead of adding to them.
            mData.clear();
            HashMap<String, Object> tempMap;

            JSONObject jo;
            int arrayLen = ClientList.length();

            for (int i = 0; i < arrayLen; i++) {
                jo = ClientList.getJSONObject(i);

                tempMap = new HashMap<>();

                for (int x = 0; x < names.length; x++){
                    if(names[x].equals("unit"))
                        tempMap.put(names[x], " / " + jo.getString(names[x]));
                    else
                        tempMap.put(names[x], jo.getString(names[x]));
                }

                // Caches the whole parsed response under getKey(). This runs once per item with
                // the same object, so an empty data array caches nothing.
                caching.setJSONObjectValue(getKey(), j);

                mData.add(tempMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(StockActivity.this, "没有需要显示的数据。", Toast.LENGTH_SHORT).show();
            return;
        }
    }
    //endregion

    //region onActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        /*
         * 监听子Activity的返回参数，返回参数通过requestCode来区分.
         * 这里有两个，1002是输入界面的返回参数；1006是调用扫描程序的返回序列号
         */
        if(requestCode == Finals.QRCODE && resultCode == Finals.QRCODE && !intentData.getExtras().getString("CODE").isEmpty())
            ScanReceiverEvent(intentData.getExtras().getString("CODE"));

        // Only result code Finals.INPUT with a TYPE of Finals.STOCK changes the list; anything else
        // leaves it as it is.
        if(requestCode == Finals.STOCK && resultCode == Finals.INPUT){
            Bundle extras = intentData.getExtras();

            // Bundle.getInt yields 0 when TYPE is absent.
            int tag = extras.getInt("TYPE");

            if(tag == Finals.STOCK){
                int position = extras.getInt("POSITION");
                // POSITION -1, as sent by toInput(String), appends a new row with NAME and QTY.
                // Any other value updates qty2 of the row at that index and keeps its name.
                if(position == -1){
                    HashMap<String, Object> tempMap = new HashMap<>();
                    tempMap.put("stock",extras.getString("NAME"));
                    tempMap.put("qty2",extras.getString("QTY"));
                    mData.add(tempMap);
                }else
                    mData.get(position).put("qty2",extras.getString("QTY"));
                adapter.notifyDataSetChanged();
            }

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
            // The payload is {storage or library: bill, recordNo: material, data: rows}. For
            // INVENTORY or any other module no bill key is added.
            case R.id.buttonSend:
                /* SAVE */
                JSONObject j = new JSONObject();
                try {
                    if(mModule.equals("STORAGE"))
                        j.put("storage",mBillCode);
                    else if(mModule.equals("LIBRARY"))
                        j.put("library",mBillCode);

                    j.put("recordNo",mMaterial);
                    // Finals.ListToJsonArray converts the current rows, including quantities
                    // changed through onActivityResult.
                    JSONArray k = Finals.ListToJsonArray(mData);
                    j.put("data",k);
                    // Shows the outgoing JSON as a toast before the request is queued.
                    Toast.makeText(StockActivity.this,j.toString(), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The JSON text is the only argument. An exception thrown while building the
                // request ends in the empty catch, with no toast.
                try{
                    SearchHandler.getSearchHandler(StockActivity.this)
                            .getStockInsert(
                                    new String[]{j.toString()},
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String s) {
                                            if (!s.trim().isEmpty()) {
                                                try {
                                                    // Same ISO-8859-1 to GB2312 re-decoding as in
                                                    // getData.
                                                    s = new String(s.getBytes("iso8859-1"), "gb2312");
                                                    JSONObject j = new JSONObject(s.trim());

                                                    boolean flag = false;

                                                    // org.json's getString also returns "true" for a
                                                    // JSON boolean true. A missing "success" key throws
                                                    // and leads to the failure toast.
                                                    if(j.getString("success").equals("true"))
                                                        flag = true;

                                                    if (flag) {
                                                        // On success the activity finishes and returns to
                                                        // the screen that started it, and the return skips
                                                        // the failure toast.
                                                        Toast.makeText(StockActivity.this, "保存成功。", Toast.LENGTH_SHORT).show();

                                                        /* 关闭当前界面 */
                                                        finish();

                                                        return;
                                                    }

                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                // Reached on a false result, a decode error or a
                                                // parse error. A blank response skips this toast.
                                                Toast.makeText(StockActivity.this, "保存失败。", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError volleyError) {
                                            Toast.makeText(StockActivity.this, "服务器请求失败。", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                }
                catch (Exception ex){

                }

                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Returning true marks buttonSend as handled.
        return true;
    }
    //endregion

    //region ScanReceiverEvent
    /* 接收二维码回传 */
    public void ScanReceiverEvent(String code) {
        // Finals.BackType splits the scanned text into a code type and the code itself.
        BarcodeEntity tempEntity = Finals.BackType(code);

        switch (tempEntity.CodeType) {
            case Stock:
                // A Stock code already in the list opens that row for editing. An unknown code
                // opens a new entry with POSITION -1 and quantity "0".
                Entity result = hasCode(tempEntity.Code);

                if(!result.hasCode)
                    toInput(tempEntity.Code);
                else
                    toInput(result.position);
                break;
            default:
                Toast.makeText(StockActivity.this, "不符合规定的条码！", Toast.LENGTH_SHORT).show();
                break;
        }
    }
    //endregion


    //region QR
    /* 调用二维码扫描程序 */
    private void toQR() {
        Intent intent = new Intent();
        intent.setClass(StockActivity.this, QrActivity.class);

        // The scan result comes back through onActivityResult with request code Finals.QRCODE and
        // the text under CODE.
        StockActivity.this.startActivityForResult(intent, Finals.QRCODE);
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
        // Fetches only while mData is empty, so local edits survive a return from InputActivity.
        // An empty server result means a fetch on every resume.
        if(mData.size() == 0){
            JSONObject j = new JSONObject();

            try {
                // For INVENTORY neither bill key is put, so only recordNo is sent.
                if(mModule.equals("STORAGE"))
                    j.put("storage",mBillCode);
                else if(mModule.equals("LIBRARY"))
                    j.put("library",mBillCode);

                j.put("recordNo",mMaterial);

                getData(j.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
    //endregion

    /* Item的监听事件，遍历ListView时连接所需实现的监听，此处连接相应的动作 */
    private final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // i is the row index in mData, since the adapter shows mData in order.
            toInput(i);
        }
    }

    //region toInput
    private void toInput(int position) {
        Intent intent = new Intent();
        intent.setClass(StockActivity.this, InputActivity.class);

        intent.putExtra("TYPE", "STOCK");
        // POSITION lets onActivityResult update this same row. NAME and VALUE carry the row's
        // current stock and qty2 as text.
        intent.putExtra("POSITION",position);
        intent.putExtra("NAME",mData.get(position).get("stock").toString());
        intent.putExtra("VALUE", mData.get(position).get("qty2").toString());

        StockActivity.this.startActivityForResult(intent, Finals.STOCK);
    }
    //endregion

    //region toInput
    private void toInput(String stock) {
        Intent intent = new Intent();
        intent.setClass(StockActivity.this, InputActivity.class);

        intent.putExtra("TYPE", "STOCK");
        // -1 tells onActivityResult to append a row rather than update one.
        intent.putExtra("POSITION",-1);
        intent.putExtra("NAME",stock);
        intent.putExtra("VALUE", "0");

        StockActivity.this.startActivityForResult(intent, Finals.STOCK);
    }
    //endregion

    class Entity{
        /**
         * The defaults mean not found.
         */
        public boolean hasCode = false;
        public int position = -1;
    }

    /* 查找列表中是否已有该库位编码，并返回其位置 */
    private Entity hasCode(String Code){
        Entity result = new Entity();

        // A linear scan that stops at the first row whose stock equals Code exactly, so later
        // duplicates are never returned.
        for(int i = 0;i < mData.size(); i++){
            if(mData.get(i).get("stock").toString().equals(Code)){
                result.hasCode = true;
                result.position = i;
                break;
            }
        }

        return result;
    }
}
