/*
 * Stores typed values in Android SharedPreferences under hashed file names and keys. For each
 * write, the file name and the key are replaced by HashUtils.toHexChars of the SHA-1 of their
 * UTF-8 bytes. String values are also encrypted with AesUtils, using the first 16 characters of
 * the hashed key and the hashed file name; int, long and boolean values are stored as they are.
 * The public methods only choose a file (the fixed public one, a caller-named one, or a
 * per-account private one recomputed on every call) and pass it to one private save or load helper
 * per type. String loads can fall back to an entry stored under the plain, unhashed name and key,
 * but only when the default is null or empty.
 */
package cn.dradaria.neoshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.utils.AesUtils;
import cn.dradaria.neoshare.utils.HashUtils;

import java.nio.charset.Charset;

public class SecurePrefs {



    /**
     * Writes an encrypted string to the public file; a null content removes the entry, and an
     * empty one is stored unencrypted as an empty string.
     */
    public static void putString(Context context, String name, String content) {
        saveEncrypted(context, PUBLIC, name, content);
    }

    /**
     * Returns the decrypted public string, or defaultValue when nothing is stored or any hashing
     * or decryption step throws.
     */
    public static String getString2(Context context, String name, String defaultValue) {
        return loadEncrypted(context, PUBLIC, name, defaultValue);
    }

    /**
     * Booleans, like ints and longs, are stored unencrypted; only the file name and key are
     * hashed.
     */
    public static void putBoolean(Context context, String name, boolean value) {
        saveBoolean(context, PUBLIC, name, value);
    }

    /**
     * The third argument is the default returned when the hashed key is absent.
     */
    public static boolean getBoolean2(Context context, String name, boolean value) {
        return loadBoolean(context, PUBLIC, name, value);
    }

    /**
     * Here name selects the preference file and key the entry inside it, unlike putString, where
     * name is the key.
     */
    public static void putStringIn(Context context, String name, String key, String content) {
        saveEncrypted(context, name, key, content);
    }

    /**
     * The private file name is computed at call time from the login state, so the same name
     * written before and after login lands in different files.
     */
    public static void putPrivateString(Context context, String name, String content) {
        saveEncrypted(context, privatePrefsName(), name, content);
    }

    /**
     * Reads from a caller-named file; getPrivateString also goes through here.
     */
    public static String getStringFrom(Context context, String prefName, String key, String defValue) {
        return loadEncrypted(context, prefName, key, defValue);
    }

    public static void putPrivateInt(Context context, String name, int value) {
        saveInt(context, privatePrefsName(), name, value);
    }
    public static void putInt(Context context, String name, int value) {
        saveInt(context, PUBLIC, name, value);
    }
    public static void putLong(Context context, String name, long value) {
        saveLong(context, PUBLIC, name, value);
    }
    /**
     * The third argument is the default, not a value to store.
     */
    public static long getLong2(Context context, String name, long value) {
        return loadLong(context, PUBLIC, name, value);
    }
    public static int getInt2(Context context, String name, int value) {
        return loadInt(context, PUBLIC, name, value);
    }

    /**
     * The file is chosen from the current login state, so after an account change this reads the
     * new account's file and returns defValue for values written under the old one.
     */
    public static int getPrivateInt(Context context, String name, int defValue) {
        return loadInt(context, privatePrefsName(), name, defValue);
    }

    public static long getPrivateLong(Context context, String name, long defValue) {
        return loadLong(context, privatePrefsName(), name, defValue);
    }

    public static void putPrivateBoolean(Context context, String key, boolean value) {
        saveBoolean(context, privatePrefsName(), key, value);
    }

    /**
     * Writes to the caller-named file; passing the same file name to getBooleanIn reads it back.
     */
    public static void putBooleanIn(Context context, String name, String key, boolean value) {
        saveBoolean(context, name, key, value);
    }

    public static void putPrivateLong(Context context, String name, long value) {
        saveLong(context, privatePrefsName(), name, value);
    }

    public static boolean getPrivateBoolean(Context context, String key, boolean defValue) {
        return loadBoolean(context, privatePrefsName(), key, defValue);
    }

    public static boolean getBooleanIn(Context context, String name, String key, boolean defValue) {
        return loadBoolean(context, name, key, defValue);
    }

    /**
     * Keeps the plain-name fallback of loadEncrypted, so an unhashed entry in the plain private_
     * file is still readable with a null or empty default.
     */
    public static String getPrivateString(Context context, String key, String defaultValue) {
        return getStringFrom(context, privatePrefsName(), key, defaultValue);
    }

    /**
     * Only the files for the current account or build default are cleared; the public file and other
     * accounts' files stay untouched.
     */
    public static void clear(Context context) {
        // Both copies of the current private file are cleared: the plain-named one that
        // loadEncrypted falls back to, and the hashed one that every save helper writes.
        String name = privatePrefsName();
        SharedPreferences.Editor preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        preferences.clear();
        // apply() writes to disk asynchronously, while the in-memory preferences are cleared at
        // once.
        preferences.apply();
        try {
            // Same hashing as the save helpers, so this name matches the file they write.
            name = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(name.getBytes(Charset.forName("utf-8")))));
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Exception e) {
            // A hashing failure here leaves the plain file cleared and the hashed one intact.
            e.printStackTrace();
        }
    }

    /**
     * Builds the private file name: "private_" followed by the app uid when logged in, or by the
     * build default key otherwise. Login state is read through XApplication's context rather than
     * the caller's, and the name is never cached.
     */
    private static String privatePrefsName() {
        String name = "private_";
        if (AccountPrefs.isLoggedIn(XApplication.getContext())) {
            name += AccountPrefs.getAppUid(XApplication.getContext());
        } else {
            name += AccountPrefs.getBuildDefaultKey();
        }
        return name;
    }

    /**
     * Plain name of the shared file; like every name it is hashed before the save helpers open a
     * file, so no file called "public" is written by them.
     */
    private static final String PUBLIC = "public";

    /**
     * A null or empty file name is ignored silently. A null key makes the hashing throw; the
     * exception is caught, sKey stays null, and the check below returns without writing.
     */
    private static void saveEncrypted(Context context, String sName, String sKey, String sVal) {
        if (TextUtils.isEmpty(sName)) {
            return;
        }
        try {
            // A SHA-1 digest is 20 bytes, so as hex the hashed name and key are 40 characters
            // long, and only their first 16 reach AesUtils.
            sName = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(sName.toString().getBytes(Charset.forName("utf-8")))));
            sKey = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(sKey.toString().getBytes(Charset.forName("utf-8")))));
            // the cipher uses at most the first 16 characters of the hashed key and name
            String cipherKey = sKey.length() > 16 ? sKey.substring(0, 16) : sKey;
            String cipherName = sName.length() > 16 ? sName.substring(0, 16) : sName;
            // Only non-empty values are encrypted; an empty string is stored as is, and null is
            // left for the removal below.
            if (!TextUtils.isEmpty(sVal)) {
                sVal = AesUtils.aesEncryptToHex(cipherKey, cipherName, sVal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached after a caught exception, with whatever names had been hashed before it.
        if (TextUtils.isEmpty(sName) || TextUtils.isEmpty(sKey)) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(sName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Null removes only the hashed entry; the plain-name entry stays, and loadEncrypted still
        // returns it when called with a null or empty default.
        if (sVal == null) {
            editor.remove(sKey);
        } else {
            editor.putString(sKey, sVal);
        }
        editor.apply();
    }

    /**
     * Reads the plain file first, then the hashed one; the order matters because the plain value
     * is the fallback.
     */
    private static String loadEncrypted(Context context, String sName, String sKey, String defValue) {
        if (TextUtils.isEmpty(sName)) {
            return defValue;
        }
        // value stored under the plain name and key, used when no hashed entry is found
        SharedPreferences pref = context.getSharedPreferences(sName, Context.MODE_PRIVATE);
        // defValue is returned here when the plain entry is missing, so sOldVal is null only if
        // defValue is null.
        String sOldVal = pref.getString(sKey, defValue);
        try {
            sName = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(sName.toString().getBytes(Charset.forName("utf-8")))));
            sKey = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(sKey.toString().getBytes(Charset.forName("utf-8")))));
            String cipherKey = sKey.length() > 16 ? sKey.substring(0, 16) : sKey;
            String cipherName = sName.length() > 16 ? sName.substring(0, 16) : sName;
            // Reached only if hashing produced an empty string; the plain value is then the
            // answer.
            if (TextUtils.isEmpty(sName) || TextUtils.isEmpty(sKey)) {
                return sOldVal == null ? defValue : sOldVal;
            }
            // defValue is passed through here too, and it decides which of the branches below
            // runs.
            String result = context.getSharedPreferences(sName, Context.MODE_PRIVATE).getString(sKey, defValue);
            // An empty result means an empty string was stored, or the hashed entry is missing and
            // the default is null or empty; the plain value then wins. With defValue null and only
            // a plain entry "old", this returns "old". With defValue "x", the missing entry yields
            // "x", and the next check returns it instead of the plain value.
            if (TextUtils.isEmpty(result)) {
                return sOldVal == null ? defValue : sOldVal;
            }
            // A missing hashed entry comes back as defValue and is returned without decryption; a
            // stored ciphertext equal to defValue is also returned undecrypted.
            if (result.equals(defValue)) {
                return result;
            }
            // Uses the same 16-character prefixes as saveEncrypted, so the ciphertext decrypts
            // only under the name and key it was written with.
            return AesUtils.aesDecryptFromHex(cipherKey, cipherName, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception, such as a failed decryption or a null key; the
        // plain fallback is not used then.
        return defValue;
    }

    /**
     * Same hashing as for strings, but the int is stored unencrypted and there is no plain-name
     * fallback on load.
     */
    private static void saveInt(Context context, String prefs_name, String key, int value) {
        if (TextUtils.isEmpty(prefs_name)) {
            return;
        }
        try {
            prefs_name = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(prefs_name.toString().getBytes(Charset.forName("utf-8")))));
            key = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(key.toString().getBytes(Charset.forName("utf-8")))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null key makes the hashing throw and stay null, so this returns without writing.
        if (TextUtils.isEmpty(prefs_name) || TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Int, long and boolean entries share one hashed file per name. Reading a key that was written
     * with another type makes SharedPreferences throw ClassCastException, which is outside the try
     * and reaches the caller.
     */
    private static int loadInt(Context context, String prefs_name, String key, int defaultValue) {
        if (TextUtils.isEmpty(prefs_name)) {
            return defaultValue;
        }
        try {
            prefs_name = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(prefs_name.toString().getBytes(Charset.forName("utf-8")))));
            key = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(key.toString().getBytes(Charset.forName("utf-8")))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also covers a null key, whose hashing throws above.
        if (TextUtils.isEmpty(prefs_name) || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        SharedPreferences pref = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }

    /**
     * Same steps as loadInt for longs; a missing entry or an empty file name returns defaultValue.
     */
    private static long loadLong(Context context, String prefs_name, String key, long defaultValue) {
        if (TextUtils.isEmpty(prefs_name)) {
            return defaultValue;
        }
        try {
            prefs_name = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(prefs_name.toString().getBytes(Charset.forName("utf-8")))));
            key = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(key.toString().getBytes(Charset.forName("utf-8")))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(prefs_name) || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        SharedPreferences pref = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        return pref.getLong(key, defaultValue);
    }

    /**
     * Same steps as saveInt for longs; the value is stored unencrypted.
     */
    private static void saveLong(Context context, String prefs_name, String key, long value) {
        if (TextUtils.isEmpty(prefs_name)) {
            return;
        }
        try {
            prefs_name = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(prefs_name.toString().getBytes(Charset.forName("utf-8")))));
            key = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(key.toString().getBytes(Charset.forName("utf-8")))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(prefs_name) || TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Same steps as saveInt; the boolean is stored unencrypted.
     */
    private static void saveBoolean(Context context, String prefs_name, String key, boolean value) {
        if (TextUtils.isEmpty(prefs_name)) {
            return;
        }
        try {
            prefs_name = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(prefs_name.toString().getBytes(Charset.forName("utf-8")))));
            key = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(key.toString().getBytes(Charset.forName("utf-8")))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(prefs_name) || TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Same steps as loadInt; returns defaultValue when the hashed key is absent.
     */
    private static boolean loadBoolean(Context context, String prefs_name, String key, boolean defaultValue) {
        if (TextUtils.isEmpty(prefs_name)) {
            return defaultValue;
        }
        try {
            prefs_name = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(prefs_name.toString().getBytes(Charset.forName("utf-8")))));
            key = new String(HashUtils.toHexChars(HashUtils.sha1Bytes(key.toString().getBytes(Charset.forName("utf-8")))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(prefs_name) || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        SharedPreferences pref = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        return pref.getBoolean(key, defaultValue);
    }

}
