package com.priderex.caesar.sdk.volley.toolbox;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.priderex.caesar.sdk.util.MD5Util;
import com.priderex.caesar.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A form-encoded request whose answer is a JSON object.
 * <p>
 * Auth (setNeedAuth): the headers carry "userId" (the app id), "timestamp" (ms, the caller's own
 * "timestamp" header when it gives one) and "signature", the MD5 of
 * "timestamp=&lt;ms&gt;&amp;userId=&lt;appId&gt;&amp;userKey=&lt;appKey&gt;", the same signature
 * that the SDK's reports carry in their bodies. The key itself never travels.
 * <p>
 * Gzip field (setGzipFiled): the form field of that name is sent gzip-compressed and Base64
 * encoded (StringUtil.compressForGzip), and the "gzip-field" header names it.
 */
public class FormRequestWithJSONResult extends Request<JSONObject> {
    private final String appId;
    private final String appKey;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final Response.Listener<JSONObject> listener;
    private boolean needAuth;
    private String gzipField;

    public FormRequestWithJSONResult(String appId, String appKey, int method, String url,
                                     Map<String, String> params, Map<String, String> headers,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener, boolean shouldCache) {
        super(method, url, errorListener);
        this.appId = appId;
        this.appKey = appKey;
        this.params = params;
        this.headers = headers;
        this.listener = listener;
        setShouldCache(shouldCache);
    }

    public void setNeedAuth(boolean needAuth) {
        this.needAuth = needAuth;
    }

    public void setGzipFiled(String gzipField) {
        this.gzipField = gzipField;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> all = new HashMap<String, String>();
        if (headers != null) {
            all.putAll(headers);
        }
        if (needAuth) {
            String timestamp = all.get("timestamp");
            if (TextUtils.isEmpty(timestamp)) {
                timestamp = String.valueOf(System.currentTimeMillis());
                all.put("timestamp", timestamp);
            }
            all.put("userId", appId);
            all.put("signature", MD5Util.GetMD5Code("timestamp=" + timestamp + "&userId=" + appId + "&userKey=" + appKey));
        }
        if (isGzipped()) {
            all.put("gzip-field", gzipField);
        }
        return all;
    }

    @Override
    protected Map<String, String> getParams() {
        if (!isGzipped()) {
            return params;
        }
        Map<String, String> sent = new HashMap<String, String>(params);
        sent.put(gzipField, StringUtil.compressForGzip(params.get(gzipField)));
        return sent;
    }

    private boolean isGzipped() {
        return !TextUtils.isEmpty(gzipField) && params != null && !TextUtils.isEmpty(params.get(gzipField));
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
