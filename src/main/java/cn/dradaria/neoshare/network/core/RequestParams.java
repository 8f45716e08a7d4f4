/*
 * Collects request parameters as string pairs in insertion order; VolleyApiRequest sends the map
 * as POST form fields or, for GET, the query string built by toQueryString.
 */
package cn.dradaria.neoshare.network.core;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Set;

public class RequestParams {

    /**
     * LinkedHashMap keeps put order, and putting an existing key again replaces its value without
     * moving its position.
     */
    private LinkedHashMap<String, String> params;

    public RequestParams() {
        params = new LinkedHashMap<>();
    }

    /**
     * Returns the backing map itself, so changes made through it also change this object.
     */
    public LinkedHashMap<String, String> getParams() {
        return params;
    }

    public void put(String key, String value) {
        params.put(key, value);
    }

    public void put(String key, int value) {
        params.put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        params.put(key, String.valueOf(value));
    }

    /**
     * obj must not be null, since its toString is called directly.
     */
    public void put(String key, Object obj) {
        params.put(key, obj.toString());
    }

    public Object get(String key) {
        return params.get(key);
    }

    public void remove(String key) {
        if (params.containsKey(key)) {
            params.remove(key);
            params.remove(params.get(key));
        }
    }

    public Set<String> keys() {
        return params.keySet();
    }

    public String toQueryString() {
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (String key : params.keySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append("&");
            }
            String value = params.get(key);
            // Keys whose value is null or empty add no key=value pair; other pairs are encoded
            // with URLEncoder in UTF-8, so a value "a b" becomes "a+b".
            if (!TextUtils.isEmpty(value)) {
                try {
                    builder.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        return builder.toString();
    }

    @Override
    public String toString() {
        return "ReqParameters{" +
                "mParams=" + params +
                '}';
    }
}
