/*
 * Shows the stock records for one bill code and stock value, which come from the launching Intent,
 * lets the user change quantities, and posts the edited list back to the server. onCreate reads
 * the extras and binds mData to a SimpleAdapter. onResume loads records through
 * SearchHandler.getStockInfo while the list is empty, and setData parses the reply into mData. A
 * scan, started by key code 138 through QrActivity, or a click on a list row opens InputActivity
 * for one record. onActivityResult then writes the returned quantity into mData or appends a new
 * row. The save menu item sends mData with the module, bill code and stock, and it finishes the
 * activity when the server reports success.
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

public class RecordActivity extends AppCompatActivity {
    ListView listView;
    SimpleAdapter adapter;
    /**
     * The adapter holds this same list object, so it must be cleared and refilled in place, never
     * replaced. Every change must be followed by notifyDataSetChanged.
     */
    List<HashMap<String,Object>> mData;
    /**
     * mBillCode, mModule and mStock come from the extras "Barcode", "Module" and "VALUE", and they
     * are read only when the activity has an action bar. onResume and the save action call equals
     * on mModule, so it must be set.
     */
    String mBillCode;
    String mModule;
    String mStock;
    Caching caching;
    TextView text_bill;
    TextView text_stock;
    /**
     * Each entry is both the JSON key read in setData and the map key bound to the view at the
     * same index in ids. For example, "qty2" fills R.id.text_qty, so the two arrays must keep the
     * same length and order.
     */
    String[] names=new String[]{"pName","recordNo","qty2","unit"};
    int[] ids=new int[]{R.id.text_name,R.id.text_code,R.id.text_qty,R.id.text_unit};

    /**
     * Cache key for this bill and stock, made by plain concatenation. For example, "B01" and "S2"
     * give "B01S2", and a null part appears as "null".
     */
    private String getKey(){
        try {
            return mBillCode + mStock;
        }catch (Exception ex){
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        listView = findViewById(R.id.BillList);
        text_bill=findViewById(R.id.text_bill);
        text_stock=findViewById(R.id.text_stock);
        mData=new ArrayList<>();
        // setData writes each parsed reply into this cache.
        caching=Caching.getCaching(RecordActivity.this);
        ActionBar actionBar=getSupportActionBar();
        if (actionBar!=null){
            // The extras are read inside the action bar check, so without an action bar these
            // fields stay null.
            Intent iIntent=getIntent();
            mBillCode=iIntent.getStringExtra("Barcode");
            mModule=iIntent.getStringExtra("Module");
            mStock=iIntent.getStringExtra("VALUE");
            // A module other than these three leaves the default title in place.
            if(mModule.equals("STORAGE")){
                actionBar.setTitle(R.string.title_storage);
            }else if(mModule.equals("LIBRARY")){
                actionBar.setTitle(R.string.title_library);
            }else if(mModule.equals("INVENTORY")){
                actionBar.setTitle(R.string.title_inventory);
            }
            text_bill.setText(R.string.title_record_stock);
            text_stock.setText(mStock);
            actionBar.setSubtitle(mBillCode);
        }
        // For each row, the adapter copies the values under the names keys into the matching ids
        // views of layout_listview_record.
        adapter=new SimpleAdapter(
                RecordActivity.this,
                mData,
                R.layout.layout_listview_record,
                names,
                ids
        );
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * The reply arrives later on the listener, so mData is filled asynchronously. Until then,
     * mData stays empty and another onResume would send a second request.
     */
    private void getData(final String... params){
        SearchHandler.getSearchHandler(RecordActivity.this).getStockInfo(params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A blank reply leaves the list unchanged and shows no message.
                if (!response.trim().isEmpty()) {
                    try{
                        // Under ISO-8859-1, each char from 0 to 255 maps back to exactly one byte,
                        // and those raw bytes are then decoded as GB2312 text.
                        String t = new String(response.getBytes("iso8859-1"), "gb2312");
                        setData(t);
                        // The adapter reads mData directly, so it must be told the rows changed
                        // after setData refills them.
                        adapter.notifyDataSetChanged();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Toast.makeText(RecordActivity.this, "没有需要显示的数据。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(RecordActivity.this, "服务器请求失败。", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Expects an object whose "data" array holds objects with string values for all four names
     * keys. A missing key throws JSONException part way through, which leaves the rows parsed so
     * far in mData and shows the toast.
     */
    private void setData(String JsonData){
        try{
            JSONObject jObject=new JSONObject(JsonData);
            JSONArray jArray=jObject.getJSONArray("data");
            // The list is cleared only after "data" has been found, so a reply without that array
            // keeps the previous rows.
            mData.clear();
            int len=jArray.length();
            for (int i=0;i<len;++i){
                JSONObject jo=jArray.getJSONObject(i);
                HashMap<String,Object> tempMap=new HashMap<>();
                for (int m=0;m<names.length;++m){
                    // The unit is prefixed so that the row reads after the quantity. For example,
                    // "kg" becomes " / kg".
                    if (names[m].equals("unit")){
                        tempMap.put(names[m]," / "+jo.getString(names[m]));
                    }else{
                        tempMap.put(names[m],jo.getString(names[m]));
                    }
                }
                // The whole reply object is stored under getKey once per row, so an empty "data"
                // array caches nothing.
                caching.setJSONObjectValue(getKey(),jObject);
                mData.add(tempMap);
            }
        }catch(JSONException e){
            e.printStackTrace();
            Toast.makeText(RecordActivity.this, "没有需要显示的数据。", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A scan result is used only when both the request code and the result code equal
        // Finals.QRCODE and CODE is non-empty.
        if(requestCode==Finals.QRCODE&&resultCode==Finals.QRCODE&&!data.getExtras().getString("CODE").isEmpty()){
            Bundle bundle=data.getExtras();
            ScanReceiverEvent(bundle.getString("CODE"));
        }
        if ((requestCode==Finals.RECORD)&&(resultCode==Finals.INPUT)){
            Bundle bundle=data.getExtras();
            // TYPE is read as an int and compared with Finals.RECORD.
            int index=bundle.getInt("TYPE");
            if(index==Finals.RECORD) {
                int position=bundle.getInt("POSITION");
                // A position of zero or more updates that row's qty2. A position of -1, sent by
                // toInput(String), appends a new row instead.
                if(position>-1){
                    mData.get(position).put("qty2",bundle.getString("QTY"));
                }else{
                    String recordNo=bundle.getString("NAME");
                    // The appended row carries only recordNo and qty2, so its name and unit views
                    // show empty text.
                    HashMap<String,Object> tempMap=new HashMap<>();
                    tempMap.put("recordNo",recordNo);
                    tempMap.put("qty2",bundle.getString("QTY"));
                    mData.add(tempMap);
                }

                adapter.notifyDataSetChanged();

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.buttonSend) {

            // The body has the form {"storage" or "library": bill, "stock": stock, "data": rows}.
            // For INVENTORY, or any other module, no bill key is added.
            JSONObject jsonObject=new JSONObject();
            try {

                if(mModule.equals("STORAGE")){
                    jsonObject.put("storage",mBillCode);
                }else if(mModule.equals("LIBRARY")){
                    jsonObject.put("library",mBillCode);
                }
                jsonObject.put("stock",mStock);
                JSONArray array= Finals.ListToJsonArray(mData);
                jsonObject.put("data",array);

            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            //执行数据上传
            try {
                // The JSON text becomes the single value of the form field "json" through
                // SearchHandler.formatParams.
                SearchHandler.getSearchHandler(RecordActivity.this).getStockInsert(new String[] { jsonObject.toString() }, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A blank reply shows no message and keeps the activity open.
                        if (!response.trim().isEmpty()) {
                            boolean isSuccess=false;
                            try{
                                String t = new String(response.getBytes("iso8859-1"), "gb2312");
                                JSONObject jObject=new JSONObject(t.trim());
                                // Only the string "true" counts as success. Other values, bad JSON
                                // and encoding errors all fall through to the failure toast below.
                                isSuccess=jObject.getString("success").equals("true");
                                if (isSuccess){
                                    Toast.makeText(RecordActivity.this, "保存成功。", Toast.LENGTH_SHORT).show();
                                    // finish and return skip the failure toast.
                                    RecordActivity.this.finish();
                                    return;
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }catch(JSONException e){
                                e.printStackTrace();
                            }
                            Toast.makeText(RecordActivity.this, "保存失败。", Toast.LENGTH_SHORT).show();

                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(RecordActivity.this, "服务器请求失败。", Toast.LENGTH_SHORT).show();
                    }
                });
            }catch(Exception ex){
                // This catch shows the exception message of anything thrown while the request is
                // being built.
                Toast.makeText(RecordActivity.this,ex.getMessage(),Toast.LENGTH_SHORT).show();
            }

            // Returning true marks the item as handled even if the request fails.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void ScanReceiverEvent(String Barcode){
        // Only the Material type opens the input screen, and every other type reaches the toast.
        // hasCode sets hasCode to true in every case, so a known record opens its own row and an
        // unknown code opens a new entry starting at "0".
        BarcodeEntity type= Finals.BackType(Barcode);
        switch (type.CodeType){
            case Material:
                //item
                Entity entity=hasCode(type.Code);
                if (entity.hasCode){
                    if (entity.position==-1){
                        toInput(type.Code);
                    }else{
                        toInput(entity.position);
                    }
                }
                return;

        }
        Toast.makeText(this,"不符合规定的条码！",Toast.LENGTH_SHORT).show();
    }

    /**
     * 定义条码结构体。
     */
    class Entity{
        /**
         * 匹配的关键字
         */
        public boolean hasCode=false;
        /**
         * 位置
         */
        public int position=-1;
    }

    /**
     * 唤醒扫描
     */
    private void toQR(){
        // The result comes back in onActivityResult under Finals.QRCODE.
        Intent intent=new Intent();
        intent.setClass(this,QrActivity.class);
        startActivityForResult(intent, Finals.QRCODE);
    }

    /**
     * 捕捉硬件事件
     * @param keyCode 键盘码
     * @param event 事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 138 opens the scanner, and returning false reports the key as not handled.
        // Other keys get default handling.
        if (keyCode == 138) {
            toQR();
            return false;
        }else{
            return super.onKeyDown(keyCode,event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading only while the list is empty keeps edits made in the list when the user returns
        // from InputActivity or QrActivity. If the server sends no rows, each resume asks again.
        if(mData.size()==0) {
            JSONObject jObject = new JSONObject();
            try {
                if (mModule.equals("STORAGE")) {
                    jObject.put("storage", mBillCode);
                } else if (mModule.equals("LIBRARY")) {
                    jObject.put("library", mBillCode);
                }
                jObject.put("stock", mStock);
                // The request JSON is shown in a toast before it is sent.
                Toast.makeText(this, jObject.toString(), Toast.LENGTH_SHORT).show();
                getData(jObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both recordNo and qty2 must be present in the row, because toString is called on each of
     * them.
     */
    private void toInput(int position){
        Intent intent=new Intent();
        intent.setClass(this,InputActivity.class);
        intent.putExtra("TYPE","RECORD");
        intent.putExtra("POSITION",position);
        intent.putExtra("NAME",mData.get(position).get("recordNo").toString());
        intent.putExtra("VALUE",mData.get(position).get("qty2").toString());
        startActivityForResult(intent, Finals.RECORD);
    }

    /**
     * The position -1 tells onActivityResult to append a row for this code, and the quantity
     * starts at "0".
     */
    private void toInput(String recordNo){
        Intent intent=new Intent();
        intent.setClass(this,InputActivity.class);
        intent.putExtra("TYPE","RECORD");
        intent.putExtra("POSITION",-1);
        intent.putExtra("NAME",recordNo);
        intent.putExtra("VALUE","0");
        startActivityForResult(intent, Finals.RECORD);
    }

    /**
     * Does a linear scan and returns the first row whose recordNo equals record, for example
     * position 1 for "B" in ["A","B"]. With no match, it still returns hasCode set to true and
     * position -1.
     */
    private Entity hasCode(String record){
        Entity entity=new Entity();
        for (int j=0;j<mData.size();++j){
            if (mData.get(j).get("recordNo").toString().equals(record)){
                entity.hasCode=true;
                entity.position=j;
                return entity;
            }
        }
        // 未找到时按新条码处理
        entity.hasCode=true;
        entity.position=-1;
        return entity;
    }

    /**
     * Sends the same extras as toInput(int). The click position indexes mData directly because the
     * adapter wraps that same list.
     */
    private final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            Intent intent=new Intent();
            intent.setClass(RecordActivity.this,InputActivity.class);
            intent.putExtra("TYPE","RECORD");
            intent.putExtra("POSITION",position);
            intent.putExtra("NAME",mData.get(position).get("recordNo").toString());
            intent.putExtra("VALUE",mData.get(position).get("qty2").toString());
            startActivityForResult(intent, Finals.RECORD);

        }
    }
}
