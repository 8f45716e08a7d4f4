/*
 * Stores any object in SharedPreferences by Java-serializing it, Base64-encoding the bytes, and
 * saving the text under a key; getObject reverses these steps. Failures are printed and swallowed.
 * putObject then leaves the preference unchanged, and getObject returns null, as it also does for
 * a missing or empty entry. An object that is not Serializable makes writeObject throw an
 * IOException, which the catch block here handles.
 */
package cn.dradaria.neoshare.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PreferencesUtils {
    public static void putObject(SharedPreferences preferences, String key, Object object) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            String objString = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, objString);
            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getObject(SharedPreferences preferences, String key) {
        T obj = null;
        try {
            String objString = preferences.getString(key, null);
            if (!TextUtils.isEmpty(objString)) {
                byte[] objbytes = Base64.decode(objString.getBytes(), Base64.DEFAULT);
                ByteArrayInputStream binaryin = new ByteArrayInputStream(objbytes);
                ObjectInputStream objectin = new ObjectInputStream(binaryin);
                // The cast is unchecked because of erasure, so a stored object of another type
                // fails with ClassCastException at the caller's assignment, not here.
                obj = (T) objectin.readObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }
}
