/*
 * Helpers used by the upgrade flow: they check the active network type, choose a download folder,
 * verify a downloaded file by MD5, and build encrypted form-style request bodies. Building a
 * request body adds the token under "auth_token_id", lets DefaultEncryptClient.encryptParams
 * rework the map, and then flattens the map with toQueryString. The device identity helpers read
 * IMEIs, MEID, ROM id and model through reflection. Each of them catches any failure, logs it, and
 * returns a fallback value. getDefaultPath and isStorageEnough relax StrictMode disk-read checks
 * for a moment and restore the caller's policy before they return.
 */
package cn.dradaria.upgrade.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.provider.Settings;
import android.text.TextUtils;

import cn.dradaria.upgrade.http.DownloadRequest;
import cn.dradaria.upgrade.model.PostApkInfo;
import cn.dradaria.upgrade.util.encode.InterceptorClientException;
import cn.dradaria.upgrade.util.encode.crypto.DefaultEncryptClient;
import cn.dradaria.upgrade.util.encode.crypto.EncryptClient;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommonUtils {
    /**
     * Shared instance, created lazily. The class has no other fields, so every instance behaves
     * the same.
     */
    private static CommonUtils instance;

    public static CommonUtils getInstance() {
        if (instance == null) {
            synchronized (CommonUtils.class) {
                instance = new CommonUtils();
            }
        }
        return instance;
    }

    /**
     * Returns true only when an active network exists, is connected, and is of type Wi-Fi or
     * Ethernet. A null active network, as when nothing is connected, gives false.
     */
    public boolean isWifiOrEthernetConnected(Context context) {
        boolean isWifiConnected = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = manager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() && (netInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                netInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) {
            isWifiConnected = true;
        }
        return isWifiConnected;
    }
    
    /**
     * Checks only the single active network. Its type is a single value, so this method and
     * isWifiOrEthernetConnected are never both true for the same network state.
     */
    public boolean isMobileConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected()) {
            isConnected = true;
        }
        return isConnected;
    }

    /**
     * The result always ends with a separator, so callers can append a file name directly. For
     * example, with storage mounted it is the external storage path followed by "Upgrade/".
     * Otherwise it is "Upgrade/" under the app cache dir.
     */
    public String getDefaultPath(Context context) {
        String defaultPath = null;
        ThreadPolicy originalThreadPolicy = StrictMode.getThreadPolicy();
        // The Environment and cache-dir queries may touch disk, so disk reads are allowed for this
        // thread. The saved policy is put back just before returning.
        StrictMode.allowThreadDiskReads();
        
        if (isExternalStorageMounted()) {
            defaultPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Upgrade" + File.separator;
        } else {
            defaultPath = context.getCacheDir().getPath() + File.separator + "Upgrade" + File.separator;
        }

        if (defaultPath == null || TextUtils.isEmpty(defaultPath)) {
            Logger.error("CommonUtils", "Get Default Path Error!!!");
        }
        
        StrictMode.setThreadPolicy(originalThreadPolicy);
        return defaultPath;
    }

    /**
     * Only the read-write MEDIA_MOUNTED state counts. A read-only mount sends downloads to the
     * cache dir instead.
     */
    private boolean isExternalStorageMounted() {
        boolean isMounted = false;
        String sdStatus = Environment.getExternalStorageState();
        isMounted = sdStatus.equals(Environment.MEDIA_MOUNTED); 
        return isMounted;
    }

    /**
     * The file path is the directory path plus getMirrorUrlAlias, with no separator added, so the
     * directory must already end with one, as getDefaultPath's result does. A missing file or a
     * failed hash returns false and leaves the file in place. A hash that differs from
     * getMirrorUrl deletes the file.
     */
    public boolean isDownloadedFileValid(DownloadRequest request) {
        boolean isValid = false;
        if (request != null) {
            String filePath = request.getDirectoryPath() + request.getMirrorUrlAlias();
            if (fileExists(filePath)) {
                String fileMd5 = Md5Util.getFileMd5(filePath);
                if (fileMd5 != null) {
                    // Case is ignored because bytesToHex yields lowercase hex, while the expected
                    // value may be uppercase.
                    if (fileMd5.equalsIgnoreCase(request.getMirrorUrl())) {
                        isValid = true;
                    } else {
                        new File(filePath).delete();
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * A null or empty path gives false instead of an exception from File.
     */
    public boolean fileExists(String filePath) {
        boolean isExist = false;
        if (filePath != null && !TextUtils.isEmpty(filePath)) {
            isExist = new File(filePath).exists();
        }
        return isExist;
    }

    /**
     * Runs DefaultEncryptClient.decrypt, passing the token before the key, which is the reverse of
     * this method's parameter order. Null or empty text gives null. A decryption failure is
     * printed and gives "".
     */
    public String encodeText(String text, String aesKey, String token) {
        String encodedString = "";
        try {
            if (text != null && !TextUtils.isEmpty(text)) {
                EncryptClient encryptClient = new DefaultEncryptClient();
                encodedString = encryptClient.decrypt(text, token, aesKey);
            } else {
                encodedString = null;
            }
        } catch (InterceptorClientException e) {
            e.printStackTrace();
        }
        return encodedString;
    }

    /**
     * version_name is filled from getApkUrl; InfoCollect.getPostApkInfo stores the package
     * versionName in that field. The map is encrypted in place and then serialized without URL
     * encoding, so encryptParams must run first.
     */
    public String buildUploadParams(PostApkInfo postApkInfo, String aesKey, String token) throws InterceptorClientException,
            UnsupportedEncodingException {
        EncryptClient encryptClient = new DefaultEncryptClient();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("version_code", postApkInfo.getVersionCode());
        map.put("version_name", postApkInfo.getApkUrl());
        map.put("check_sum", postApkInfo.getCheckSum());
        map.put("unique_key", postApkInfo.getUniqueKey());
        map.put("patch_value", postApkInfo.getPatchValue());
        map.put("auth_token_id", token);

        encryptClient.encryptParams(map, aesKey, token);
        return toQueryString(false, map);
    }

    /**
     * Changes the caller's map: it adds auth_token_id, and encryptParams may rewrite entries. A
     * caller must not expect the map's original values afterwards.
     */
    public String buildParams(Map<String, Object> map, String aesKey, String token) throws InterceptorClientException,
            UnsupportedEncodingException {
        EncryptClient encryptClient = new DefaultEncryptClient();
        map.put("auth_token_id", token);
        encryptClient.encryptParams(map, aesKey, token);
        return toQueryString(false, map);
    }

    /**
     * Joins entries as name=value pairs separated by '&'. A Collection or array repeats the name
     * for each element, e.g. {ids=[a,b], k=v} gives "ids=a&ids=b&k=v". The order follows the map's
     * iteration order, which a HashMap does not fix. A null value or null element throws
     * NullPointerException.
     */
    private String toQueryString(boolean shouldEncode, Map<String, Object> map) throws UnsupportedEncodingException {
        StringBuffer postParam = new StringBuffer();
        if (map != null) {
            Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                String name = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof Collection) {
                    Collection<?> values = (Collection<?>) value;
                    value = values.toArray();
                }
                // The cast works for Collection.toArray results and other reference arrays. A
                // primitive array such as int[] throws ClassCastException.
                if (value.getClass().isArray()) {
                    Object[] array = (Object[]) value;
                    for (int i = 0; i < array.length; i++) {
                        String text = array[i].toString();
                        if (shouldEncode) {
                            text = URLEncoder.encode(text, "utf-8");
                        }
                        postParam.append(name).append("=").append(text);
                        if (i + 1 < array.length) {
                            postParam.append("&");
                        }
                    }
                } else {
                    String result = value.toString();
                    if (shouldEncode) {
                        result = URLEncoder.encode(result, "utf-8");
                    }
                    postParam.append(name).append("=").append(result);
                }
                if (it.hasNext()) {
                    postParam.append("&");
                }
            }
        }
        return postParam.toString();
    }

    /**
     * Starts the command directly, without a shell. It appends each stdout line, then each stderr
     * line, each followed by "\n", and finally "result=<exit code>". For example, output "ok" with
     * exit 0 gives "ok\nresult=0\n". On IOException the exception message is appended. On
     * interruption the text read so far is returned, with no exit code.
     */
    public static String execCommand(String[] command) {
        String result = "";
        BufferedReader reader = null;
        BufferedReader errorReader = null;

        Process process = null;
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        try {
            process = processBuilder.start();
            String line;

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            // Stdout is read to its end before stderr is read at all.
            while ((line = reader.readLine()) != null) {
                result += line + "\n";
            }

            while ((line = errorReader.readLine()) != null) {
                result += line + "\n";
            }

            Logger.info("CommonUtils", "command->wait for");
            int ret = process.waitFor();
            result += "result=" + ret + "\n";
            Logger.info("CommonUtils", "doExec result = " + result);
        } catch (IOException e) {
            Logger.warn("CommonUtils", "IOException e = " + e.getMessage());
            result += e.getMessage();
        } catch (InterruptedException e) {
            Logger.warn("CommonUtils", "InterruptedException e = " + e.getMessage());
        } finally {
            closeSilently(reader);
            closeSilently(errorReader);
            if(process != null){
                try{
                    process.destroy();
                }catch (Exception e) {
                    Logger.warn("CommonUtils", "process destroy Exception e = " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Accepts null; a failed close is only logged.
     */
    private static void closeSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Logger.warn("CommonUtils", "closeSilently error: e = " + e.getMessage());
            }
        }
    }

    /**
     * Free space on external storage is measured in whole megabytes, so needSize must be in
     * megabytes too. It must leave more than 100 MB spare. With 600 MB free, needSize 499 gives
     * true, while 500 gives false because 600 is not greater than 600.
     */
    public boolean isStorageEnough(long needSize) {
        ThreadPolicy originalThreadPolicy = StrictMode.getThreadPolicy();
        StrictMode.allowThreadDiskReads();
        boolean enough = false;
        // Integer division truncates, so 1.9 MB of free space counts as 1.
        long aviableSize = Environment.getExternalStorageDirectory().getFreeSpace() / (1024 * 1024);
        Logger.debug("CommonUtils", "isStorageEnough aviableSize: " + aviableSize + " need size: " + needSize);
        StrictMode.setThreadPolicy(originalThreadPolicy);
        if (aviableSize > 100 + needSize) {
            enough = true;
        }
        return enough;
    }
    
    /**
     * Builds a TelephonyManager through its public Context constructor, then calls its
     * isMultiSimEnabled and getImei methods by reflection. The primary slot comes from the
     * Settings.Global key "config.pre_primary_slot", with default 0. Any exception stops the work
     * and returns the list as it stands, which may be empty.
     */
    @SuppressLint("NewApi")
    public static List<String> getImeiList(Context context){
		int primarySlot = 0;
		List<String> list = new ArrayList<String>();
		try {
			primarySlot = Settings.Global.getInt(context.getContentResolver(),  "config.pre_primary_slot", 0);
			Logger.debug("CommonUtils", "primarySlot="+primarySlot);
			Class clientEx = Class.forName("android.telephony.TelephonyManager");  
	        Class cParas1[] = new Class[] {Context.class};  
	        
	        Object paras1[] = new Object[]{context.getApplicationContext()};
	        
	        Constructor ctor = clientEx.getConstructor(cParas1);  
	        Object instance = ctor.newInstance(paras1); 
	        
	        // getDeclaredMethod finds only methods declared on TelephonyManager itself, not
	        // inherited ones.
	        Method methodIsMLTSim = clientEx.getDeclaredMethod("isMultiSimEnabled");  
	        boolean issMLTSim = false;
	    	issMLTSim = (Boolean) methodIsMLTSim.invoke(instance);  
	    	Logger.debug("CommonUtils", "isMultiSimEnabled:"+issMLTSim);
		    
	        //获取IMEI
		    Method methodGetIMEIbyID = clientEx.getDeclaredMethod("getImei", int.class);  
		    // Both getImei lookups happen before the branch, so a missing no-argument variant
		    // aborts even on multi-SIM devices.
		    Method methodGetIMEI = clientEx.getDeclaredMethod("getImei" );
		    
		    // The primary slot's IMEI comes first, then the other slot's. Empty values and
		    // duplicates are skipped. For example, primarySlot 1 queries slot 1 and then slot 0.
		    if (issMLTSim) {  
		    	String imei_1 = (String) methodGetIMEIbyID.invoke(instance, primarySlot);
				if (!TextUtils.isEmpty(imei_1)) {
					list.add(imei_1);
				}
				
				// Only slots 0 and 1 are considered. Any primary value other than 0 makes slot 0
				// the other slot.
				int otherSolt = (primarySlot == 0 ? 1 : 0);
				String imei_2 = (String) methodGetIMEIbyID.invoke(instance, otherSolt);
				if (!TextUtils.isEmpty(imei_2) && !list.contains(imei_2)) {
					list.add(imei_2);
				}
		              
		    } 
		    else {  
		    	String imei_cur = (String) methodGetIMEI.invoke(instance);
		    	if (!TextUtils.isEmpty(imei_cur) && !list.contains(imei_cur)) {
					list.add(imei_cur);
				}
		    } 
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.warn("CommonUtils", "catch an exceoption:"+e.getMessage());
		}
		return list;
	}
    
    @SuppressWarnings("unchecked")
	public static String getMeid(Context context){
    	java.lang.Class NBTelephonyManager;
		String meid = null;
		try {
			int primarySlot = Settings.Global.getInt(context.getContentResolver(),  "config.pre_primary_slot", 0);  
			
			NBTelephonyManager = Class.forName("cn.dradaria.telframeadapter.common.NBTelephonyManager");
		    Method methodGetDefault = NBTelephonyManager.getDeclaredMethod("getDefault");
		    Object manager = methodGetDefault.invoke(null);
		    
		    Method methodGetMeid = NBTelephonyManager.getDeclaredMethod("getMeid", int.class);
		    meid = (String) methodGetMeid.invoke(manager, primarySlot);
		    Logger.debug("CommonUtils", "(MEID)"+meid);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.warn("CommonUtils", "exceoption="+e.getMessage());
		}
		return meid;
	}
    
    /**
     * Reads "ro.build.rom.internal.id" through the SystemProperties.get method, reached by
     * reflection. A failed or empty read gives "rom_unknown".
     */
    public static String getRomId(){
    	String rom = null;
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method getMethod = clazz.getMethod("get", String.class);
			rom = (String) getMethod.invoke(null, "ro.build.rom.internal.id");
		} catch (Exception e) {
			Logger.warn("CommonUtils", "get rom error:"+e.getMessage());
		}
		return TextUtils.isEmpty(rom)?"rom_unknown":rom;
	}
    
    /**
     * Reads "ro.product.model" the same way as getRomId. A failed or empty read gives
     * "mobile_type_unknown".
     */
    public static String getMobileType(){
    	String mobile_type = null;
		try {
			Class<?> clazz_pro = Class.forName("android.os.SystemProperties");
			Method getMethod_pro = clazz_pro.getMethod("get", String.class);
			mobile_type = (String) getMethod_pro.invoke(null, "ro.product.model");
		} catch (Exception e) {
			Logger.warn("CommonUtils", "get mobile type error:"+e.getMessage());
		}
		return TextUtils.isEmpty(mobile_type)?"mobile_type_unknown":mobile_type;
	}
}
