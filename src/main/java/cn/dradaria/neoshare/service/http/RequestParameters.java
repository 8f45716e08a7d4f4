/*
 * Ordered key/value store kept in two parallel lists, which must stay the same length. Duplicate
 * keys are kept, and lookups return the first match.
 */
package cn.dradaria.neoshare.service.http;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RequestParameters {

    private List<String> keys = new ArrayList<String>();
    private List<String> values = new ArrayList<String>();

    public void add(String key, String value) {
        // Empty or null keys are silently dropped, and empty or null values are stored as an empty
        // string.
        if (!TextUtils.isEmpty(key)) {
            keys.add(key);
            if (TextUtils.isEmpty(value)) {
                values.add("");
            } else {
                values.add(value);
            }
        }
    }

    public void add(String key, int value) {
        // The numeric overloads add the key without the emptiness check.
        keys.add(key);
        values.add(String.valueOf(value));
    }

    public void add(String key, long value) {
        keys.add(key);
        values.add(String.valueOf(value));
    }

    private int indexOfKey(String key) {
        // Returns -1 for a missing key.
        return keys.contains(key) ? keys.indexOf(key) : -1;
    }

    public String getKey(int location) {
        // Out-of-range positions return an empty string rather than throwing.
        return location >= 0 && location < keys.size()
                ? keys.get(location) : "";
    }

    public String getValue(String key) {
        int i = indexOfKey(key);
        // A missing key gives null, unlike getKey, which gives an empty string.
        return i >= 0 && i < keys.size() ? values.get(i) : null;
    }

    public int size() {
        return keys.size();
    }

    @Override
    public String toString() {
        return "RequestParameters{" +
                "mKeys=" + keys +
                ", mValues=" + values +
                '}';
    }
}
