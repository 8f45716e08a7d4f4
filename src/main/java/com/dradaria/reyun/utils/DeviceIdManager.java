/*
 * Gathers device identifiers from three places: an optional content provider, the TelephonyManager
 * through reflection, and a SharedPreferences cache named device_ids_cache. The identifiers are
 * IMEIs, MEIDs, a serial built from manufacturer, model and the ro.serialno property, and a random
 * id. refresh drives everything: it can restore the cache first, then loads remote and then local
 * ids, sorts the lists, writes the cache when anything changed, and reconciles a stored last
 * random id. getDeviceId picks one identifier from that state. "00000000" marks an unknown value
 * everywhere. Only refresh is synchronized; the getters read the shared fields without a lock.
 */
package com.dradaria.reyun.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;

public class DeviceIdManager {
    private static final char[] hexDigits = {};
    /**
     * Reflection helper that turns every failure into null, so telephony, Build and
     * SystemProperties lookups never throw here.
     */
    private Reflector reflector = new Reflector();
    /**
     * Both lists are kept free of duplicates and are sorted by refresh, so comparing against the
     * previous snapshot ignores order. imeis can hold the "00000000" placeholder, because empty
     * telephony results are stored as it.
     */
    private ArrayList<String> imeis = new ArrayList<>();
    private ArrayList<String> meids = new ArrayList<>();
    /**
     * Both start as the placeholder and are replaced only by non-empty remote, cached or local
     * values.
     */
    private String serial = "00000000";
    private String randomId = "00000000";
    /**
     * Content provider URI that is queried first on each load. When it is null or empty, the
     * remote step is skipped.
     */
    private String remoteUri;
    /**
     * When true, a non-empty remote random id replaces the current one even if one is already set.
     * When false, the remote id only fills a placeholder.
     */
    private boolean overrideRandomId;
    /**
     * Mirrors the device_ids_lrndid preference. It holds the random id recorded while no hardware
     * id existed, and is null when nothing is recorded.
     */
    private String lastRandomId;
    /**
     * Every use checks it for null first.
     */
    private DeviceIdListener listener;

    /**
     * remote is true when the provider supplied a new random id. It is false when hardware ids
     * appeared after a random id had been recorded.
     */
    public interface DeviceIdListener {
        public void onChanged(String oldId, String newId, boolean remote);
    }

    /**
     * Nothing is loaded here; every id stays a placeholder until refresh runs.
     */
    public DeviceIdManager(String remoteUri, boolean overrideRandomId) {
        this.remoteUri = remoteUri;
        this.overrideRandomId = overrideRandomId;
    }

    /**
     * Priority order: the first IMEI that isn't the placeholder, then the first MEID that is
     * neither the placeholder nor fourteen zeros, then randomId, then lastRandomId. A known serial
     * is appended after '#'; for example, IMEI 356938035643809 with serial X gives
     * "356938035643809#X". Random ids never get the suffix.
     */
    public String getDeviceId() {
        int size = imeis.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (!"00000000".equals(imeis.get(i))) {
                    if ("00000000".equals(serial)) {
                        return imeis.get(i);
                    } else {
                        return new StringBuilder(imeis.get(i)).append("#").append(serial).toString();
                    }
                }
            }
        }
        size = meids.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (!"00000000".equals(meids.get(i)) && !"00000000000000".equals(meids.get(i))) {
                    if ("00000000".equals(serial)) {
                        return meids.get(i);
                    } else {
                        return new StringBuilder(meids.get(i)).append("#").append(serial).toString();
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(randomId) && !"00000000".equals(randomId)) {
            return randomId;
        } else if (!TextUtils.isEmpty(lastRandomId) && !"00000000".equals(lastRandomId)) {
            return lastRandomId;
        } else {
            // Returned only when every source is unknown or empty.
            return "00000000";
        }
    }

    /**
     * Sorts the shared list in place and returns the smallest non-placeholder IMEI, or null if
     * there is none.
     */
    public String getImei() {
        String imei = null;
        int size = imeis.size();
        if (size > 0) {
            Collections.sort(imeis);
            int i = 0;
            // The loop re-reads the current list size on each pass as well as the size captured
            // before sorting.
            while (i < size && imeis.size() != 0 && i < imeis.size()) {
                if (!"00000000".equals(imeis.get(i))) {
                    return imeis.get(i);
                }
                i++;
            }
        }
        return imei;
    }

    /**
     * Returns the ids as "|a|b|" with placeholders dropped, or null when the list is empty. A list
     * holding only placeholders yields "|".
     */
    public String getImeis() {
        if (imeis.size() > 0) {
            return join(imeis);
        }
        return null;
    }

    public String getMeids() {
        if (meids.size() > 0) {
            return join(meids);
        }
        return null;
    }

    public String getSerial() {
        return serial;
    }

    public String getRandomId() {
        return randomId;
    }

    /**
     * With loadFirst, the held ids are replaced by the cached ones before loading. Without it, the
     * loaders only append, so new ids merge into what is already held.
     */
    public synchronized void refresh(Context context, boolean loadFirst) {
        if (context == null)
            return;
        try {
            if (loadFirst) {
                readCache(context);
            }
            // These snapshots let the check below skip the preferences write when loading changed
            // nothing.
            ArrayList<String> oldImeis = new ArrayList<>(imeis);
            ArrayList<String> oldMeids = new ArrayList<>(meids);
            String oldSerial = serial;
            String oldRandomId = randomId;
            loadIds(context);
            if (!imeis.isEmpty()) {
                Collections.sort(imeis);
            }
            if (!meids.isEmpty()) {
                Collections.sort(meids);
            }
            if (!oldImeis.equals(imeis) || !oldMeids.equals(meids) || !oldSerial.equals(serial)
                    || !oldRandomId.equals(randomId)) {
                saveCache(context);
            }
            // Once any hardware id exists, a recorded random id is cleared and the listener is
            // told the id moved from it to getDeviceId(). With no hardware ids, the current
            // randomId is recorded only if nothing was recorded before.
            readLastRandomId(context);
            if (imeis.size() > 0 || meids.size() > 0) {
                if (lastRandomId != null) {
                    String oldId = lastRandomId;
                    saveLastRandomId(context, null);
                    if (listener != null) {
                        listener.onChanged(oldId, getDeviceId(), false);
                    }
                }
            } else if (lastRandomId == null) {
                saveLastRandomId(context, randomId);
            }
        } catch (Exception e) {
            // Any failure is logged. Fields already changed before the failure stay changed.
            AppUtils.printException(e);
        }
    }

    /**
     * Remote values come first, so the local pass only adds ids that are not already present. A
     * locally composed serial can still overwrite the remote one.
     */
    private void loadIds(Context context) {
        updateFromRemote(context);
        collectLocalIds(context);
    }

    /**
     * Only the first row of the provider's result is read, using the device_ids_imeis,
     * device_ids_meids, device_ids_serial and device_ids_grndid columns.
     */
    private void updateFromRemote(Context context) {
        if (!TextUtils.isEmpty(remoteUri)) {
            Cursor cr = null;
            try {
                AppUtils.logDebug("DeviceId", "updateFromRemote:" + remoteUri);
                cr = context.getContentResolver().query(Uri.parse(remoteUri), null, null, null, null);
                if (cr != null && cr.moveToNext()) {
                    parseIds(cr.getString(cr.getColumnIndex("device_ids_imeis")), imeis);
                    parseIds(cr.getString(cr.getColumnIndex("device_ids_meids")), meids);
                    String serial = cr.getString(cr.getColumnIndex("device_ids_serial"));
                    if (!TextUtils.isEmpty(serial)) {
                        this.serial = serial;
                    }
                    // The listener fires only when a real id, not the placeholder, was replaced by
                    // a different remote id.
                    if (overrideRandomId) {
                        String r = cr.getString(cr.getColumnIndex("device_ids_grndid"));
                        if (!TextUtils.isEmpty(r) && !r.equals(randomId)) {
                            String oldId = randomId;
                            randomId = r;
                            if (!"00000000".equals(oldId) && listener != null) {
                                listener.onChanged(oldId, randomId, true);
                            }
                        }
                    } else if ("00000000".equals(randomId)) {
                        String r = cr.getString(cr.getColumnIndex("device_ids_grndid"));
                        if (!TextUtils.isEmpty(r)) {
                            randomId = r;
                        }
                    }
                } else {
                    com.dradaria.reyun.utils.AppUtils.logDebug("DeviceId","cr is null:");
                }
            } catch (Exception e) {
                com.dradaria.reyun.utils.AppUtils.printException(e);
            } finally {
                // The cursor is closed on every path, including when parsing fails.
                if (cr != null) {
                    cr.close();
                }
            }
        }
    }

    /**
     * Each telephony call goes through reflector. A missing method or a refused call therefore
     * yields null, which the code treats like an empty id rather than an error.
     */
    private void collectLocalIds(Context context) {
        try {
            if (context != null) {
                Object telephony = context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephony != null) {
                    String id;
                    // Defaults to one slot when getPhoneCount is unavailable or reports fewer than
                    // one.
                    int phoneCount = 1;
                    Integer count = reflector.invokeMethod(TelephonyManager.class, telephony, "getPhoneCount", null,
                            null);
                    if (count != null && count >= 1) {
                        phoneCount = count;
                    }
                    for (int i = 0; i < phoneCount; i++) {
                        // An empty IMEI for a slot is stored as the placeholder. Because of the
                        // duplicate check, at most one placeholder is stored.
                        id = (String) reflector.invokeMethod(TelephonyManager.class, telephony, "getImei", Integer.TYPE, i);
                        if (TextUtils.isEmpty(id)) {
                            id = "00000000";
                        }
                        if (!imeis.contains(id)) {
                            imeis.add(id);
                        }
                    }
                    // The parameterless overload is tried too, and its result is deduplicated
                    // against the per-slot results.
                    id = (String) reflector.invokeMethod(TelephonyManager.class, telephony, "getImei", null, null);
                    if (TextUtils.isEmpty(id)) {
                        id = "00000000";
                    }
                    if (!imeis.contains(id)) {
                        imeis.add(id);
                    }

                    // MEIDs skip empty values and fourteen zeros, so this pass adds no
                    // placeholder.
                    for (int i = 0; i < phoneCount; i++) {
                        id = (String) reflector.invokeMethod(TelephonyManager.class, telephony, "getMeid", Integer.TYPE, i);
                        if (!TextUtils.isEmpty(id) && !meids.contains(id)
                                && !"00000000000000".equals(id)) {
                            meids.add(id);
                        }
                    }
                    id = (String) reflector.invokeMethod(TelephonyManager.class, telephony, "getMeid", null, null);
                    if (!TextUtils.isEmpty(id) && !meids.contains(id) && !"00000000000000".equals(id)) {
                        meids.add(id);
                    }

                    // Results of getDeviceId are sorted into the two lists by length.
                    for (int i = 0; i < phoneCount; i++) {
                        classifyId((String) reflector.invokeMethod(TelephonyManager.class, telephony, "getDeviceId", Integer.TYPE, i),
                                imeis, meids);
                    }
                    classifyId((String) reflector.invokeMethod(TelephonyManager.class, telephony, "getDeviceId", null, null),
                            imeis, meids);
                }
                // The static Build fields are read with Build.class passed as both the class and
                // the object.
                String manufacturer = (String) reflector.getField(android.os.Build.class, android.os.Build.class, "MANUFACTURER");
                String model = (String) reflector.getField(android.os.Build.class, android.os.Build.class, "MODEL");
                Class<?> systemPropertiesClazz = reflector.loadClass("android.os.SystemProperties");
                String serialno = (String) reflector.invokeMethod(systemPropertiesClazz, systemPropertiesClazz, "get",
                        String.class, "ro.serialno");
                // The serial is composed only when all three parts are non-empty; for example,
                // "Maker", "X1" and "ab12" give "MakerX1ab12". Otherwise the earlier value stays.
                if (!TextUtils.isEmpty(manufacturer) &&
                        !TextUtils.isEmpty(model) &&
                        !TextUtils.isEmpty(serialno)) {
                    serial = new StringBuilder(manufacturer).append(model).append(serialno).toString();
                }
                // A new random id is made only when none is held. SHA-256 runs over the serial
                // bytes followed by 32 SecureRandom bytes, and the digest is passed to toHex. If
                // that step throws, the raw random bytes are passed to toHex instead.
                if ("00000000".equals(randomId) || TextUtils.isEmpty(randomId)) {
                    byte[] bytes = new byte[32];
                    SecureRandom random = new SecureRandom();
                    random.nextBytes(bytes);
                    try {
                        MessageDigest digester = MessageDigest.getInstance("SHA-256");
                        digester.update(serial.getBytes("UTF-8"));
                        digester.update(bytes);
                        randomId = toHex(digester.digest());
                    } catch (Exception e) {
                        e.printStackTrace();
                        randomId = toHex(bytes);
                    }
                }
            }
        } catch (Exception e) {
            com.dradaria.reyun.utils.AppUtils.printException(e);
        }
    }

    /**
     * Emits two characters per byte from hexDigits, high nibble first. Masking with 0x0F keeps
     * each index in 0 to 15 even for negative bytes. A null array gives an empty string.
     */
    private String toHex(byte[] byteArray) {
        if (byteArray != null) {
            StringBuilder builder = new StringBuilder(byteArray.length * 2);
            for (int i = 0; i < byteArray.length; i++) {
                builder.append(hexDigits[(byteArray[i] >> 4) & 0x0F]);
                builder.append(hexDigits[byteArray[i] & 0x0F]);

            }
            return builder.toString();
        }

        return "";
    }

    // sorts an id into the IMEI or MEID list by its length
    private void classifyId(String id, ArrayList<String> imeiList, ArrayList<String> meidList) {
        if (!TextUtils.isEmpty(id)) {
            // Lengths 8, 11, 14, 18 and 19 go to the MEID list and 15 goes to the IMEI list; any
            // other length is only logged. For example, a 15-character id is added to imeiList
            // unless it is already there.
            switch (id.length()) {
                case 8:
                case 11:
                    if (!meidList.contains(id)) {
                        meidList.add(id);
                    }
                    break;
                case 14:
                case 18:
                case 19:
                    if (!meidList.contains(id)) {
                        meidList.add(id);
                    }
                    break;
                case 15:
                    if (!imeiList.contains(id)) {
                        imeiList.add(id);
                    }
                    break;
                default:
                    AppUtils.logWarn("DeviceId", "invalid mobile id format " + id);
                    break;
            }
        }
    }

    /**
     * Resets the ids and serial but keeps a held randomId. A cached random id therefore only fills
     * an empty or placeholder one.
     */
    private void readCache(Context context) {
        // clear old values
        imeis.clear();
        meids.clear();
        serial = "00000000";
        if (TextUtils.isEmpty(randomId)) {
            randomId = "00000000";
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences("device_ids_cache",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                parseIds(prefs.getString("device_ids_imeis", null), imeis);
                parseIds(prefs.getString("device_ids_meids", null), meids);
                String serial = prefs.getString("device_ids_serial", null);
                if (!TextUtils.isEmpty(serial)) {
                    this.serial = serial;
                }
                String randomId = prefs.getString("device_ids_grndid", null);
                if (!TextUtils.isEmpty(randomId) &&
                        (TextUtils.isEmpty(this.randomId) || "00000000"
                                .equals(this.randomId))) {
                    this.randomId = randomId;
                }
            }
        } catch (Exception e) {
            com.dradaria.reyun.utils.AppUtils.printException(e);
        }
    }

    /**
     * All four keys are written together in the join format, so placeholders are dropped and an
     * empty list is stored as "". apply persists asynchronously.
     */
    private void saveCache(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_ids_cache",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("device_ids_imeis", join(imeis));
                editor.putString("device_ids_meids", join(meids));
                editor.putString("device_ids_serial", serial);
                editor.putString("device_ids_grndid", randomId);
                editor.apply();
            }
        }
    }

    private void readLastRandomId(Context context) {
        // Reset first, so a missing or empty preference leaves null, which refresh reads as
        // nothing recorded.
        lastRandomId = null;
        SharedPreferences prefs = context.getSharedPreferences("device_ids_cache",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String lastRandomId = prefs.getString("device_ids_lrndid", null);
            if (!TextUtils.isEmpty(lastRandomId)) {
                this.lastRandomId = lastRandomId;
            }
        }
    }

    /**
     * Passing null clears both the field and the stored record. This is how refresh forgets the
     * random id once hardware ids exist.
     */
    private void saveLastRandomId(Context context, String lastRandomId) {
        this.lastRandomId = lastRandomId;
        SharedPreferences prefs = context.getSharedPreferences("device_ids_cache",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("device_ids_lrndid", this.lastRandomId);
                editor.apply();
            }
        }
    }

    /**
     * The result has a leading, separating and trailing '|'. For example, [a, 00000000, b] gives
     * "|a|b|", and a null or empty list gives "".
     */
    private String join(ArrayList<String> collection) {
        try {
            if (collection != null && collection.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (String id : collection) {
                    if (!TextUtils.isEmpty(id) && !"00000000".equals(id)) {
                        builder.append("|").append(id);
                    }
                }
                builder.append("|");
                return builder.toString();
            }
        } catch (Exception e) {
        }
        return "";
    }

    private void parseIds(String ids, ArrayList<String> list) {
        if (!TextUtils.isEmpty(ids) && list != null) {
            // Splitting "|a|b|" yields an empty first element, which is skipped along with
            // duplicates. Entries are only appended; the list is never cleared here.
            String[] separated = ids.split("\\|", 0);
            if (separated != null) {
                for (String id : separated) {
                    if (!TextUtils.isEmpty(id) && !list.contains(id)) {
                        list.add(id);
                    }
                }
            }
        }
    }

    /**
     * Every failure, whether a missing class, method or field or an access or invocation error,
     * returns null instead of throwing. Callers treat null as unavailable.
     */
    private static class Reflector {

        private Class<?> loadClass(String className) {
            Class<?> clazz = null;
            if (!TextUtils.isEmpty(className)) {
                try {
                    clazz = Class.forName(className);
                } catch (Exception e) {
                }
            }
            return clazz;
        }

        /**
         * Supports zero or one parameter: a null paramClazz selects the no-argument method and
         * ignores param. getDeclaredMethod sees only methods declared on clazz itself, not
         * inherited ones. When clazz is null it is taken from object, or is object itself when
         * that is a Class. The result is an unchecked cast to T.
         */
        private <T> T invokeMethod(Class<?> clazz, Object object, String name, Class<?> paramClazz,
                                   Object param) {
            if (object != null && name != null) {
                if (clazz == null) {
                    if (object instanceof Class<?>) {
                        clazz = (Class<?>) object;
                    } else {
                        clazz = object.getClass();
                    }
                }
                if (clazz != null) {
                    try {
                        Method method = null;
                        if (paramClazz == null) {
                            method = clazz.getDeclaredMethod(name);
                        } else {
                            method = clazz.getDeclaredMethod(name, paramClazz);
                        }
                        if (method != null) {
                            method.setAccessible(true);
                            if (paramClazz == null) {
                                return (T) method.invoke(object);
                            } else {
                                return (T) method.invoke(object, param);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }

        /**
         * Follows the same class resolution as invokeMethod. For a static field, object only needs
         * to be non-null.
         */
        private <T> T getField(Class<?> clazz, Object object, String name) {
            if (object != null && name != null) {
                if (clazz == null) {
                    if (object instanceof Class<?>) {
                        clazz = (Class<?>) object;
                    } else {
                        clazz = object.getClass();
                    }
                }
                if (clazz != null) {
                    try {
                        Field field = clazz.getDeclaredField(name);
                        if (field != null) {
                            field.setAccessible(true);
                            return (T) field.get(object);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }
    }
}
