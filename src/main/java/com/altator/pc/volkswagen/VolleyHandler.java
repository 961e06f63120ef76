package com.altator.pc.volkswagen;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * One Volley request queue for the whole app.
 */
public class VolleyHandler {
    private static VolleyHandler volleyHandler;
    private RequestQueue mRequestQueue;

    private VolleyHandler(Context context) {
        // HttpURLConnection (HurlStack): the Apache client is not in newer Android versions
        mRequestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    /**
     * 唯一性
     * @param context 连接上下文
     * @return 单例
     */
    public static synchronized VolleyHandler getVolleyHandler(Context context) {
        if (null == volleyHandler) {
            volleyHandler = new VolleyHandler(context);
        }
        return volleyHandler;
    }

    /**
     * POST 表单请求。
     * @param url 连接地址
     * @param params 已编码的表单字符串（SearchHandler.formatParams）
     * @param listener 返回值
     * @param errorListener 错误信息
     */
    public void PostString(String url, final String params, Response.Listener<String> listener,
                           Response.ErrorListener errorListener) {
        StringRequest request = new StringRequest(StringRequest.Method.POST, url, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return params.getBytes(StandardCharsets.UTF_8);
            }
        };
        mRequestQueue.add(request);
    }
}
