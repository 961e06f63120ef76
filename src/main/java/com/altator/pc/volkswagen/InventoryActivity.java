/*
 * Stock-taking screen for one bill. It lists rows of record number and counted quantity, built up
 * by scanning and typing. A scanner key opens QrActivity. A stock code sets mStock, and a material
 * code opens InputActivity to add a row at quantity 0; tapping a row reopens it for editing.
 * Results from InputActivity add or change rows in mData. The send menu posts the bill code, stock
 * code and rows through SearchHandler, and the screen closes once the server reports success.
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

public class InventoryActivity extends AppCompatActivity {

    /**
     * Rows shown by the adapter, each keyed by the entries of names. Change the list in place,
     * because the adapter keeps this same list, and call notifyDataSetChanged after each change.
     */
    List<HashMap<String, Object>> mData;
    SimpleAdapter adapter;
    ListView listView;
    TextView text_date;
    /**
     * Bill Code
     */
    String mBillCode;
    /**
     * Stock Code
     */
    String mStock;

    Caching caching;

    /**
     * The cache key is the bill code followed by the stock code. A null part appears as the text
     * null, so "B1" with no stock scanned gives "B1null".
     */
    private String getKey(){
        try{
            return mBillCode + mStock;
        }
        catch (Exception e){
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);
        listView = findViewById(R.id.BillList);
        text_date = findViewById(R.id.text_date);
        mData = new ArrayList<>();

        caching = Caching.getCaching(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The bill code is read only inside this check, so without an action bar mBillCode
            // stays null.
            mBillCode = getIntent().getStringExtra("Barcode");
            actionBar.setTitle(R.string.title_inventory);
            actionBar.setSubtitle(mBillCode);
        }

        // Prompts for a stock code until one is scanned. Later it shows the stock code or a chosen
        // date.
        text_date.setText(R.string.title_pls_input_stock);

        // The field initializers for names and ids run before onCreate, so both are ready here.
        // Each value under names[j] is shown in the view ids[j].
        adapter = new SimpleAdapter(this, mData, R.layout.layout_listview_lib, names, ids);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * 用于调用外部接口，进行获取账单数据
     * @param args
     */
    private void getData(String... args) {
        // Empty replies are ignored silently. Any other reply must match the current bill and
        // stock codes, or a no-data toast is shown.
        SearchHandler.getSearchHandler(this).getStock(args, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String data) {
                        if (!data.trim().isEmpty()) {
                            try {
                                // Encodes the reply as ISO-8859-1 and decodes those bytes as
                                // GB2312, which recovers Chinese text that was first decoded with
                                // the wrong charset.
                                String s = new String(data.getBytes("iso8859-1"), "gb2312");
                                JSONObject jObject = new JSONObject(s.trim());

                                // Compares storage in the reply with the bill code and recordNo
                                // with the stock code. A missing field throws JSONException and
                                // ends at the toast.
                                boolean success = jObject.getString("storage").equals(mBillCode) &&
                                                    jObject.getString("recordNo").equals(mStock);
                                if (success) {
                                    setData(s);
                                    adapter.notifyDataSetChanged();
                                    return;
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(InventoryActivity.this, "没有需要显示的数据。", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(InventoryActivity.this, "服务器请求失败。", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 用于处理接口的返回值，并且进行解析。
     * @param JsonData
     */
    private void setData(String JsonData) {
        try {
            JSONObject jObject = new JSONObject(JsonData);
            JSONArray jArray = jObject.getJSONArray("data");
            int _length = jArray.length();
            // The list is cleared only after the data array is found. A missing array keeps the
            // old rows, but a bad row midway leaves only the rows before it.
            mData.clear();
            for (int i = 0; i < _length; i++) {
                JSONObject jo = jArray.getJSONObject(i);
                HashMap<String, Object> tempMap = new HashMap<>();
                // Each row must hold every key in names, or getString throws and the catch shows
                // the toast.
                for (int j = 0; j < names.length; j++) {
                    if (names[j].equals("unit")){
                        tempMap.put(names[j]," / " + jo.getString(names[j]));
                    }else {
                        tempMap.put(names[j], jo.getString(names[j]));
                    }
                }
                // Stores the whole reply, not only this row, under the bill/stock key. The cache
                // therefore holds the last fetched payload.
                caching.setJSONObjectValue(getKey(),jObject);
                //add
                mData.add(tempMap);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(InventoryActivity.this, "没有需要显示的数据。", Toast.LENGTH_SHORT).show();
        }
    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Opens the tapped row for editing at its position.
            toInput(position);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        // Handles a scan only when the QR screen answered with its own result code and a non-empty
        // CODE.
        if (requestCode == Finals.QRCODE && resultCode == Finals.QRCODE
                && !intentData.getExtras().getString("CODE").isEmpty()) {
            // The QR screen returns the scanned text in the CODE extra, and "" on back.
            ScanReceiverEvent(intentData.getExtras().getString("CODE"));
        }
        // Under the INVENTORY request, INPUT brings a row from InputActivity and DATE brings a
        // date text for the header field.
        if (requestCode == Finals.INVENTORY) {
            if (resultCode == Finals.INPUT) {
                Bundle bundle = intentData.getExtras();
                int type = bundle.getInt("TYPE");
                switch (type) {
                    case Finals.RECORD:
                        // Only qty2 is replaced for an existing row; the returned NAME is not
                        // applied to it.
                        int position = bundle.getInt("POSITION");
                        if (position == -1) {
                            //POSITION = -1 代表添加
                            HashMap<String, Object> hashMap = new HashMap<>();
                            // New rows use the same keys as names, so the adapter can show them.
                            hashMap.put("recordNo", bundle.getString("NAME"));
                            hashMap.put("qty2", bundle.getString("QTY"));
                            mData.add(hashMap);
                        } else {
                            //POSITION != -1 代表修改
                            mData.get(position).put("qty2",bundle.getString("QTY"));
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            } else if (resultCode == Finals.DATE) {
                String Date = intentData.getExtras().getString("DATE");
                // text_date also shows the stock code, so a date result replaces it on screen.
                text_date.setText(Date);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_save,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.buttonSend:
                // SEND DATA
                JSONObject jsonObject = new JSONObject();
                try {
                    // The bill code is sent under date and the stock code under stock. A null
                    // mStock makes put remove that key.
                    jsonObject.put("date",mBillCode);
                    jsonObject.put("stock",mStock);
                    JSONArray jsonArray = Finals.ListToJsonArray(mData);
                    jsonObject.put("data",jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON text is the single argument. The reply is decoded as in getData, and
                // its success field must read "true".
                SearchHandler.getSearchHandler(this).SaveInventory(new String[]{ jsonObject.toString() }, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String data) {
                        //保存成功
                        if (!data.trim().isEmpty()) {
                            try {
                                String s = new String(data.getBytes("iso8859-1"), "gb2312");
                                JSONObject jObject = new JSONObject(s.trim());
                                // getString turns a boolean true into "true", so the boolean and
                                // the text both count as success.
                                boolean success = jObject.getString("success").equals("true");
                                if (success) {
                                    Toast.makeText(InventoryActivity.this, "保存成功。", Toast.LENGTH_SHORT).show();
                                    finish();
                                    return;
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Reached when success is not true, a field is missing or parsing
                            // fails. An empty reply shows nothing.
                            Toast.makeText(InventoryActivity.this, "保存失败。", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        //保存失败
                        Toast.makeText(InventoryActivity.this, "服务器请求失败。", Toast.LENGTH_SHORT).show();
                    }
                });
                // Consumes the send item so it is not passed on.
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 扫描之后，所抛出的一些事件。
     * @param barcode
     */
    public void ScanReceiverEvent(String barcode) {
        // Only stock and material codes act. "S-A01" sets mStock to "A01" and shows it, and
        // "M-123" opens a new row named 123 at quantity 0. Bill codes such as "B-9" fall to the
        // warning.
        BarcodeEntity be = Finals.BackType(barcode);
        switch (be.CodeType) {
            case Material:
                hasCode(be.Code);
                toInput(be.Code);
                break;
            case Stock:
                mStock = be.Code;
                text_date.setText(mStock);
                break;
            default:
                Toast.makeText(this, "不符合规定的条码！", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void toQR(){
        Intent intent = new Intent();
        intent.setClass(this, QrActivity.class);
        startActivityForResult(intent, Finals.QRCODE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // scanner trigger key
        if (keyCode == 138) {
            toQR();
            // Returns false without passing the key to the superclass.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mData.size() == 0) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("stock",mBillCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 跳转到 Input Activity
     * @param position
     */
    private void toInput(int position) {
        Intent intent = new Intent();
        intent.setClass(this, InputActivity.class);
        intent.putExtra("TYPE", "RECORD");
        intent.putExtra("POSITION",position);
        // The position must index mData, and that row must hold recordNo and qty2, or toString
        // throws. Rows from setData and from adding both carry these keys.
        intent.putExtra("NAME", mData.get(position).get("recordNo").toString());
        intent.putExtra("VALUE", mData.get(position).get("qty2").toString());
        startActivityForResult(intent, Finals.INVENTORY);
    }

    private void toInput(String stockCode) {
        Intent intent = new Intent();
        intent.setClass(this, InputActivity.class);
        intent.putExtra("TYPE", "RECORD");
        // -1 marks a new row, which onActivityResult appends instead of updating.
        intent.putExtra("POSITION",-1);
        intent.putExtra("NAME", stockCode);
        intent.putExtra("VALUE", "0");
        startActivityForResult(intent, Finals.INVENTORY);
    }

    private void toDate(String date) {
        Intent intent = new Intent();
        intent.setClass(this, DateActivity.class);
        intent.putExtra("TYPE", "INVENTORY");
        intent.putExtra("VALUE", date);
        // Requested under INVENTORY, so onActivityResult reads a DATE result code with a DATE
        // extra.
        startActivityForResult(intent, Finals.INVENTORY);
    }

    private Entity hasCode(String code) {
        // Returns an entity flagged found at position -1, whatever the code.
        Entity entity = new Entity();
        entity.hasCode = true;
        entity.position = -1;
        return entity;
    }

    // Adapter Show
    String[] names = new String[]{
            "recordNo","qty2"
    };
    /**
     * Must line up one to one with names: ids[j] displays the value of names[j].
     */
    int[] ids = new int[]{
            R.id.text_name,R.id.text_qty
    };
    /**
     * Pairs a found flag with a row position, where -1 means no row.
     */
    class Entity {
        public boolean hasCode = false;
        public int position = -1;
    }
}
