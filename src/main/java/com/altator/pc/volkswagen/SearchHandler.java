/*
 * Gives one shared point for calling the web service. Each request method posts a form-encoded
 * "json" parameter, or an empty body, to ApiUrl plus a method path through VolleyHandler, and
 * hands the reply to the caller's listeners. getSearchHandler creates one instance lazily and
 * reuses it, taking the application context of the first Context passed. A true return only means
 * the request was handed to VolleyHandler, and the outcome of the request reaches the listeners
 * alone. formatParams builds the "name=value&name=value" strings.
 */
package com.altator.pc.volkswagen;

import android.content.Context;

import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchHandler {
    /**
     * Created on the first getSearchHandler call and shared by every later caller.
     */
    private static SearchHandler searchHandler;
    private Context mContext;
    /**
     * 连接地址，可由系统属性 ApiUrl 指定
     */
    private String ApiUrl = System.getProperty("ApiUrl", "https://www.service.example/ajaxHandler/baseInfoServices.asmx");
    private String ApiUrl1 = "https://203.0.113.10:81/ajaxHandler/baseInfoServices.asmx";
    /**
     * The single form field name. Only param[0] is sent and extra values are ignored. An empty
     * param array makes formatParams throw, and the calling method then returns false.
     */
    private String [] P_Allow_Login={"json"};

    /**
     * 连接方式
     * @param context 连接上下文
     */
    public SearchHandler(Context context) {
        // Holding the application context keeps the shared instance from keeping an Activity
        // alive.
        mContext = context.getApplicationContext();
    }

    /**
     * 唯一性
     * @param context 连接上下文
     * @return 单例
     */
    public static synchronized SearchHandler getSearchHandler(Context context) {
        // synchronized stops two threads from creating two instances. The context is ignored once
        // an instance exists.
        if (null == searchHandler) {
            searchHandler = new SearchHandler(context);
        }
        return searchHandler;
    }

    /**
     * 登录权限。
     * @param param 登录用户信息
     * @param listener 返回值
     * @param errorListener 错误信息
     */
    public boolean getLogin(String[] param,Response.Listener<String> listener,Response.ErrorListener errorListener){
        boolean res=false;
        // Any exception while the request is built or queued is printed, and false is returned.
        try {
            VolleyHandler.getVolleyHandler(mContext).PostString(ApiUrl + "/Login",
                    formatParams(P_Allow_Login, param), listener, errorListener);
            res = true;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * 查询库存数量。
     * @param param 用户信息
     * @param listener 返回值
     * @param errorListener 错误信息
     */
    public boolean getStorage(String[] param,Response.Listener<String> listener,Response.ErrorListener errorListener){
        boolean res=false;
        try {
            // Posts to Get_NumStock. Only the queueing result is returned, and the reply goes to
            // listener.
            VolleyHandler.getVolleyHandler(mContext).PostString(ApiUrl + "/Get_NumStock",
                    formatParams(P_Allow_Login, param), listener, errorListener);
            res = true;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * 出入库显示数量
     * @param param 用户信息
     * @param listener 返回值
     * @param errorListener 错误信息
     */
    public boolean getStock(String[] param,Response.Listener<String> listener,Response.ErrorListener errorListener){
        boolean res=false;
        try {
            // Posts to Get_ReginOutNum with param[0] as "json".
            VolleyHandler.getVolleyHandler(mContext).PostString(ApiUrl + "/Get_ReginOutNum",
                    formatParams(P_Allow_Login, param), listener, errorListener);
            res = true;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * 保存出入库记录。
     * @param param 用户信息
     * @param listener 返回值
     * @param errorListener 错误信息
     */
    public boolean getStockInsert(String[] param,Response.Listener<String> listener,Response.ErrorListener errorListener){
        boolean res=false;
        try {
            // RecordActivity's save action sends its JSON body here as param[0].
            VolleyHandler.getVolleyHandler(mContext).PostString(ApiUrl + "/InsertStockInfo",
                    formatParams(P_Allow_Login, param), listener, errorListener);
            res = true;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * 加载盘存数据。
     * @param listener 返回值
     * @param errorListener 错误信息
     */
    public boolean getInventory(Response.Listener<String> listener,Response.ErrorListener errorListener){
        boolean res=false;
        try {
            // Both arrays are empty, so the request body is the empty string.
            VolleyHandler.getVolleyHandler(mContext).PostString(ApiUrl + "/Load_Inventory"
                    , formatParams(new String[]{},new String[]{}), listener, errorListener);
            res = true;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * 出入库历史记录。
     * @param param 用户信息
     * @param listener 返回值
     * @param errorListener 错误信息
     */
    public boolean getStockInfo(String[] param,Response.Listener<String> listener,Response.ErrorListener errorListener){
        boolean res=false;
        try {
            // RecordActivity uses this to load the record list for one bill and stock.
            VolleyHandler.getVolleyHandler(mContext).PostString(ApiUrl + "/Get_StockInfo",
                    formatParams(P_Allow_Login, param), listener, errorListener);
            res = true;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * 仓库盘存。
     * @param param 用户信息
     * @param listener 返回值
     * @param errorListener 错误信息
     */
    public boolean SaveInventory(String[] param,Response.Listener<String> listener,Response.ErrorListener errorListener){
        boolean res=false;
        try {
            // Posts to Get_InventoryNew with param[0] as "json".
            VolleyHandler.getVolleyHandler(mContext).PostString(ApiUrl + "/Get_Inventory_new",
                    formatParams(P_Allow_Login, param), listener, errorListener);
            res = true;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * web服务器请求参数转换。
     * @param params 参数名称数组
     * @param values 参数值数组
     * @return 请求字符串
     */
    public static String formatParams(String[] params,String[] values){
        // Both names and values are UTF-8 URL-encoded, and "&" separates the pairs but does not
        // follow the last one. For example, {"json"} and {"{\"a\":1}"} give
        // "json=%7B%22a%22%3A1%7D". values must be at least as long as params, or values[i] throws
        // and escapes this method.
        String re="";
        for (int i=0;i<params.length;++i){
            try {
                re+=String.format("%s=%s", URLEncoder.encode(params[i],"utf-8"),
                        URLEncoder.encode(values[i],"utf-8"));
                re+=((i+1)==params.length)?"":"&";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return re;

    }
    /**
     * web服务器请求参数转换。
     * @param params 参数名称数组
     * @param values 参数值数组
     * @return 请求字符串
     */
    public static String formatParams(String[] params,String[] values,boolean isEncode){
        String re="";
        for (int i=0;i<params.length;++i){
            try {
                if (isEncode){
                    re+=String.format("%s=%s", URLEncoder.encode(params[i],"utf-8"),
                            URLEncoder.encode(values[i],"utf-8"));
                }else{
                    // Without encoding, names and values are inserted as given, so they must
                    // already be form-safe.
                    re+=String.format("%s=%s", params[i],values[i]);
                }
                re+=((i+1)==params.length)?"":"&";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return re;

    }
}
