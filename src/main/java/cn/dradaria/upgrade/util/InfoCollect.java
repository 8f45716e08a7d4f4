/*
 * Gathers device identity and details of the running package for upgrade requests.
 * getPhoneParameters and getPostApkInfo build the same identity string in the same way: the MEID
 * followed by each IMEI, joined with commas, or "imei_unknown" when nothing is found. Both also
 * take the ROM id and model from CommonUtils. getPostApkInfo puts that identity, as a JSON string,
 * into PostApkInfo's patch value. It sits next to the version code, version name, APK MD5 and the
 * manifest "unique_key" meta-data, the same fields CommonUtils.buildUploadParams reads.
 */
package cn.dradaria.upgrade.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dradaria.upgrade.model.PostApkInfo;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class InfoCollect {
	/**
	 * If an exception occurs, the map holds only what was put before it and may be empty. For
	 * example, MEID "A" with IMEIs ["1","2"] gives "A,1,2", and a null MEID with the same IMEIs
	 * gives "1,2".
	 */
	public static Map<String, Object> getPhoneParameters(Context context) {
		Map<String,Object> params = new HashMap<String,Object>();
		try {	
			String meid = CommonUtils.getMeid(context);
			String imei_result = meid;
			List<String> imeiList = CommonUtils.getImeiList(context);
			// each IMEI is appended to the MEID and the IMEIs before it, comma separated
			for (String imei : imeiList) {
				// While the string is still empty, the IMEI starts it with no leading comma.
				if (!TextUtils.isEmpty(imei_result)) {
					imei = imei_result+","+imei;
				}
				imei_result = imei;
			}
			
			if (TextUtils.isEmpty(imei_result)) {
				imei_result = "imei_unknown";
			}
			String rom = CommonUtils.getRomId();
			String mobile_type = CommonUtils.getMobileType();
			
		    Logger.debug("InfoCollect", "getPhoneParameter:IMEI:" + imei_result + "" + rom+" mobileType:"+mobile_type);				
			params.put("imei", imei_result);
			params.put("", rom);	
			params.put("mobile_type",mobile_type);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("InfoCollect", "catch an exception:"+e.getMessage());
		}
		return params;
	}
	
	/**
	 * Returns null when the package lookup fails. getInt gives 0 when "unique_key" is absent, so
	 * the key becomes "0". If the manifest has no meta-data at all, metaData is null, and the
	 * resulting NullPointerException is not caught here.
	 */
	public static PostApkInfo getPostApkInfo(Context context) {
		PostApkInfo postApkInfo = null;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (applicationInfo != null && packageInfo != null) {
				String uniqueKey = String.valueOf(applicationInfo.metaData.getInt("unique_key"));
				int versionCode = packageInfo.versionCode;
				// sourceDir is the installed APK file. Its MD5 becomes the checksum, or null if
				// hashing fails.
				String checkSum = Md5Util.getFileMd5(packageInfo.applicationInfo.sourceDir);
				postApkInfo = new PostApkInfo();
				postApkInfo.setCheckSum(checkSum);
				postApkInfo.setUniqueKey(uniqueKey);
				postApkInfo.setVersionCode(versionCode);
				// The versionName goes into the apkUrl field, which buildUploadParams sends as
				// "version_name".
				postApkInfo.setApkUrl(packageInfo.versionName);

				JSONObject patchJson = new JSONObject();
				// Failures here are logged but do not discard postApkInfo. Only the identity data
				// is affected.
				try {
					String imei_result = CommonUtils.getMeid(context);
					List<String> imeiList = CommonUtils.getImeiList(context);
					for (String imei : imeiList) {
						if (!TextUtils.isEmpty(imei_result)) {
							imei = imei_result+","+imei;
						}
						imei_result = imei;
					}
					patchJson.put("imei", TextUtils.isEmpty(imei_result) ? "imei_unknown" : imei_result);
					String rom = CommonUtils.getRomId();
					String mobile_type = CommonUtils.getMobileType();
					patchJson.put("", rom);
					patchJson.put("mobile_type",mobile_type);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					Logger.error("InfoCollect", e.getMessage());
				} catch (JSONException e) {
					e.printStackTrace();
					Logger.error("InfoCollect", e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					Logger.error("InfoCollect", e.getMessage());
				} finally{
					postApkInfo.setPatchValue(JSONObjectInstrumentation.toString(patchJson));
					Logger.debug("InfoCollect", "getPostApkInfo:"+ JSONObjectInstrumentation.toString(patchJson));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Logger.error("InfoCollect", e.getMessage());
			return null;
		}
		return postApkInfo;
	}

	/**
	 * metaKey is passed as the package name to look up. The result is null if that package is not
	 * found or has no meta-data, and "0" if the meta-data lacks "unique_key".
	 */
	public static String getMetaUniqueKey(Context ctx, String metaKey) {
		String uniqueKey = null;
		try {
			ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(metaKey, PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;
			if (bundle != null) {
				uniqueKey = String.valueOf(bundle.getInt("unique_key"));
			}
		} catch (Exception exception) {
			Logger.warn("InfoCollect", "catch an exception:" + exception.getMessage());
		}
		return uniqueKey;
	}

	/**
	 * Returns "" if the lookup throws.
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception exception) {
			Logger.warn("InfoCollect", "getUniqueKey exception:" + exception.getMessage());
		}
		return versionName;
	}
}
