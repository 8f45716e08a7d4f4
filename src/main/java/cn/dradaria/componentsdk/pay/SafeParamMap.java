/*
 * HashMap for request parameters whose putNullSafe skips null keys and stores null values as empty
 * strings.
 */
package cn.dradaria.componentsdk.pay;

import java.util.HashMap;

public class SafeParamMap<K, V> extends HashMap<Object, Object> {

    private static final long serialVersionUID = 1L;

    public SafeParamMap() {
        super();
    }

    public V putNullSafe(K key, V value) {
        if (key == null) {
            return null;
        }

        // Plain put bypasses this substitution.
        if (value == null) {
            return (V) put(key, "");
        }
        // Returns the previous value, or null when none existed or the key was null.
        return (V) put(key, value);
    }

}
