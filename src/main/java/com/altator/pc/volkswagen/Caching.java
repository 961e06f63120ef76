/*
 * Stores string values by key in the Setter table through the shared DBHelper. Values pass through
 * Crypto.encrypt on write and Crypto.decrypt on read. setValue checks for the key before it
 * writes, then updates or inserts, so a key normally keeps a single row. The JSON helpers sit on
 * top of getValue and setValue and convert to and from text. One instance, built from the
 * application context, is shared through getCaching.
 */
package com.altator.pc.volkswagen;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Caching
{
    private static Caching caching;

    final String getSql = " Select value From Setter Where key = ? ; ";
    final String isHasSql = "Select count(*) n From Setter Where key = ? ;";
    final String insertSql = "Insert into Setter ( value,key ) Values (?,?) ";
    final String updateSql = "Update Setter Set value = ? Where key = ? ";
    final String clearSql = "Delete From Setter Where key = ?;";
    final String clearAllSql = "Delete From Setter";

    private Context mContext;
    private DBHelper dbm;

    public Caching(Context context)
    {
        // Only the application context is kept, so the shared instance holds no reference to the
        // calling activity.
        mContext = context.getApplicationContext();
        dbm = getDbm();
    }

    private DBHelper getDbm() {
        if (dbm == null) {
            dbm = DBHelper.getInstance(mContext);
        }
        return dbm;
    }

    public static synchronized Caching getCaching(Context context) {
        if (caching == null) {
            caching = new Caching(context);
        }
        return caching;
    }

    public String getValue(String key)
    {
        // Returns null when the key has no row. If several rows match, the last one read wins. A
        // failure while reading or decrypting is printed, not thrown.
        Cursor c = dbm.Select(getSql, new String[] { key });
        String value = null;
        try
        {
            int userCount = c.getCount();
            if (userCount > 0) {
                while(c.moveToNext()) {
                    value = c.getString(c.getColumnIndex("value"));
                }
                value = Crypto.decrypt(value);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();

        }
        c.close();
        return value;
    }

    public void setValue(String key, String value) {
        try {
            // Chooses update or insert by whether the key already has a row. Both statements bind
            // the value first and the key second, which matches their placeholder order.
            boolean ishas = dbm.Exist(isHasSql, new String[] { key });
            dbm.Exec(ishas ? updateSql : insertSql, new String[] { Crypto.encrypt(value), key });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public JSONObject getJSONObjectValue(String key)
    {
        String tempValue = getValue(key);
        JSONObject tempJO = null;
        try
        {
            // A missing key gives null, so parsing the empty string fails. The error is printed
            // and null comes back instead of an empty object.
            tempJO = new JSONObject(tempValue == null ? "" : tempValue);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return tempJO;
    }

    public void setJSONObjectValue(String key, JSONObject value)
    {
        // A null object is stored as {}, so a later read still parses.
        if (value == null) {
            value = new JSONObject();
        }
        setValue(key, value.toString());
    }

    public JSONArray getJSONArrayValue(String key)
    {
        String tempValue = getValue(key);
        JSONArray tempJA = null;
        try
        {
            // As with objects, a missing key or text that is not an array yields null.
            tempJA = new JSONArray(tempValue == null ? "" : tempValue);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return tempJA;
    }

    public void setJSONArrayValue(String key, JSONArray value)
    {
        if (value == null) {
            value = new JSONArray();
        }
        setValue(key, value.toString());
    }

    public void clear(String key)
    {
        // Removes every row holding this key.
        dbm.Exec(clearSql, new Object[] { key });
    }

    public void clearAll()
    {
        // Empties the table, dropping all keys at once.
        dbm.Exec(clearAllSql);
    }
}
