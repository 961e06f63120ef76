/*
 * Shared constants plus two helpers. BackType splits a scanned code on its one-letter prefix into
 * a BarcodeEntity. ListToJsonArray turns list rows into a JSONArray of objects for sending. The
 * integer constants travel between the activities as request codes, result codes and input types.
 */
package com.altator.pc.volkswagen;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Finals {

    /**
     * 盘点类型
     */
    public static final int STORAGE = 1000;
    public static final int RECORD = 1001;
    public static final int STOCK = 1002;
    public static final int INPUT = 1003;
    public static final int INVENTORY = 1004;
    public static final int DATE = 1005;
    public static final int QRCODE = 1006;

    /**
     *  用户登录信息。
     */
    public static final String USER_LOGIN = "USER_LOGIN";

    public static final String USER_INFO = "USER_INFO";

    /**
     * 解析代码并且返回类型。
     * @param code
     * @return
     */
    public static BarcodeEntity BackType(String code){
        BarcodeEntity entity = new BarcodeEntity();
        try {
            // Only the text before the first dash picks the type. "S-A01" gives Stock, while "X-1"
            // or "" gives None with the whole code kept.
            String[] reg = code.split("-");
            switch (reg[0]) {
                case "B":
                    entity.CodeType = com.altator.pc.volkswagen.CodeType.BillCode;
                    break;
                case "S":
                    entity.CodeType = com.altator.pc.volkswagen.CodeType.Stock;
                    break;
                case "M":
                    entity.CodeType = com.altator.pc.volkswagen.CodeType.Material;
                    break;
                default:
                    entity.CodeType = com.altator.pc.volkswagen.CodeType.None;
                    entity.Code = code;
                    return entity;
            }
            // Drops the first two characters, which assumes a one-letter prefix and a dash:
            // "M-12-3" gives "12-3". A bare "B" makes substring throw, so the catch returns None
            // with "B".
            entity.Code = code.substring(2);
        } catch (Exception e) {
            // A null code also lands here, giving None with a null Code.
            entity.CodeType = com.altator.pc.volkswagen.CodeType.None;
            entity.Code = code;
        }
        return entity;
    }

    /**
     * 将List的值装换为JSONArray
     * @param list
     * @return
     */
    public static JSONArray ListToJsonArray(List<HashMap<String,Object>> list){
        // Each map becomes one JSON object, kept in list order. A null list throws.
        JSONArray _items = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            HashMap<String,Object> parameters = list.get(i);
            JSONObject item = new JSONObject();
            Iterator iter = parameters.entrySet().iterator();
            while (iter.hasNext()){
                Map.Entry entry = (Map.Entry)iter.next();
                Set<Map.Entry<String,Object>> set = list.get(i).entrySet();
                for(Iterator<Map.Entry<String,Object>> it=set.iterator();it.hasNext();) {
                    Map.Entry<String,Object> me=it.next();
                    try {
                        // Repeated puts of the same key overwrite, so the object ends with one key
                        // per map entry. An entry that JSONObject rejects is printed and left out.
                        item.put(me.getKey(), me.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            _items.put(item);
        }
        return _items;
    }
}
