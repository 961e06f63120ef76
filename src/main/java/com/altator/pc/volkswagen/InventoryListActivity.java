/*
 * Shows a tappable list of inventory entries fetched from the server and opens InventoryActivity
 * for the tapped one. onResume calls getData only while mData is empty. getData issues a
 * SearchHandler request, and its listener re-decodes the reply and hands it to setData. setData
 * rebuilds mData, which the SimpleAdapter displays after notifyDataSetChanged. Row clicks pass the
 * row's "text" value to toInput, which starts InventoryActivity for a result.
 */
package com.altator.pc.volkswagen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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

public class InventoryListActivity extends AppCompatActivity {
    /**
     * Obtained from Caching.getCaching(this). setData stores the whole parsed reply in it under
     * getKey().
     */
    Caching caching;
    /**
     * names and ids pair by position: names[j] is both the JSON field copied from each element and
     * the map key the adapter shows in view ids[j], so a new entry needs a matching id and server
     * field.
     */
    String[] names = new String[]{"text"};
    int[] ids = new int[] { R.id.text_name};
    ListView listView;
    SimpleAdapter adapter;
    /**
     * Rows backing the adapter. They are only cleared and refilled in place, never replaced, so
     * the adapter keeps seeing the same list; its emptiness also decides whether onResume fetches
     * again.
     */
    List<HashMap<String, Object>> mData;

    /**
     * Cache key under which setData saves the raw reply.
     */
    public String getKey() {
        return "InventoryListActivity";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_list);

        listView = findViewById(R.id.BillList);
        mData = new ArrayList<>();
        caching = Caching.getCaching(this);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null)
        {
            actionBar.setTitle(R.string.title_inventory);
        }

        adapter = new SimpleAdapter(this, mData, R.layout.layout_listview_inventory, names, ids);

        listView.setAdapter(adapter);
        // Clicks are matched to mData by position, so row order must match list order.
        listView.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * Asynchronous: the listeners run later on a response. A blank or whitespace-only reply does
     * nothing at all, not even a toast.
     */
    private void getData()
    {
        SearchHandler.getSearchHandler(this).getInventory(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.trim().isEmpty())
                {
                    boolean success = false;

                    try {
                        // The server sends GB2312 text that arrives decoded as ISO-8859-1
                        response = new String(response.getBytes("iso8859-1"), "gb2312");
                        // Set only when the re-decode succeeds; otherwise the user sees the 'no
                        // data' toast instead.
                        success = true;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if(success) {
                        setData(response);
                        // setData has already rebuilt mData, so the list is redrawn with the new
                        // rows.
                        adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(InventoryListActivity.this, "没有需要显示的数据。", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(InventoryListActivity.this, "服务器请求失败。", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Parses {"data":[{...}, ...]} into one map per element. If "data" is missing, the exception
     * fires before the clear, so the old rows stay. A missing field mid-loop leaves the rows added
     * so far. Both cases show the 'no data' toast.
     */
    private void setData(String JsonData)
    {
        try {
            JSONObject jObject = new JSONObject(JsonData);
            JSONArray jArray = jObject.getJSONArray("data");
            this.mData.clear();
            int count = jArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject jo = jArray.getJSONObject(i);
                HashMap<String, Object> tempMap = new HashMap<>();
                for (int j = 0; j < names.length; j++) {
                    if (names[j].equals("unit")) {
                        // A field named "unit" would be stored with a prefix, e.g. "kg" becomes "
                        // / kg".
                        tempMap.put(names[j], " / " + jo.getString(names[j]));
                    } else {
                        tempMap.put(names[j], jo.getString(names[j]));
                    }
                }
                // Runs inside the loop, so an empty "data" array caches nothing.
                caching.setJSONObjectValue(getKey(), jObject);
                this.mData.add(tempMap);
            }
        }catch (JSONException e){
            e.printStackTrace();
            Toast.makeText(InventoryListActivity.this, "没有需要显示的数据。", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Returning from InventoryActivity does not refetch once rows exist. An empty or failed
        // load leaves the list empty, so every resume retries.
        if(mData.size() == 0)
        {
            try
            {
                getData();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // "text" is the only key names puts in each map, and its value becomes the "Barcode"
            // extra.
            toInput(mData.get(position).get("text").toString());
        }

    }

    private void toInput(String inventory)
    {
        Intent intent = new Intent();
        intent.setClass(this, InventoryActivity.class);
        intent.putExtra("Barcode", inventory);
        // Finals.INVENTORY is the request code for the returned result.
        startActivityForResult(intent, Finals.INVENTORY);
    }

}
