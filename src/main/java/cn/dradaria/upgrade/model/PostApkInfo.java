/*
 * Holds the values sent in a version check (version code, checksum, unique key, patch value and an
 * APK URL) and turns them into the encrypted request body. HttpRequestManager calls encrypt with
 * its key and sec and posts the returned text.
 */
package cn.dradaria.upgrade.model;

import cn.dradaria.upgrade.util.CommonUtils;
import cn.dradaria.upgrade.util.Logger;
import cn.dradaria.upgrade.util.encode.InterceptorClientException;

import java.io.UnsupportedEncodingException;

/*****
 * checksum version_code=xxx&check_sum=xxx&unique_key=xxx&patch_value=xxx
 *
 */
public class PostApkInfo {

	private int versionCode;
	private String checkSum;
	private String apkUrl;
	private String uniqueKey;
	private String patchValue;

	public int getVersionCode() {
		return versionCode;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public String getPatchValue() {
		return patchValue;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	public void setPatchValue(String patchValue) {
		this.patchValue = patchValue;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	/**
	 * The plain query string is built only for the debug log; the returned body comes from
	 * CommonUtils.buildUploadParams given this object, key and sec. If either checked exception is
	 * thrown, it is logged and an empty string is returned.
	 */
	public String encrypt(String key, String sec) {
		String beforeEncrypt = new StringBuilder()
				.append("version_code=").append(versionCode).append("&")
				.append("check_sum=").append(checkSum).append("&")
				.append("unique_key=").append(uniqueKey).append("&")
				.append("patch_value=").append(patchValue)
				.append("").toString();

		Logger.debug("PostApkInfo", "before Encrypt:" + beforeEncrypt);

		String afterEncrypt = "";
		try {
			afterEncrypt = CommonUtils.getInstance().buildUploadParams(this, key,
					sec);
			Logger.debug("PostApkInfo", "after Encrypt:" + afterEncrypt);
		} catch (InterceptorClientException e) {
			e.printStackTrace();
			Logger.error("PostApkInfo", "PostApkInfo InterceptorClientException");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Logger.error("PostApkInfo",
					"PostApkInfo UnsupportedEncodingException");
		}

		return afterEncrypt;
	}
}
