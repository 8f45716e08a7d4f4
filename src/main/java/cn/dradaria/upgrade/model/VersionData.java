/*
 * Carries the details of an available version (names, code, URLs, patch checksum, size, flags and
 * description) and can be passed in an Android Parcel. The Parcel constructor and writeToParcel
 * must handle fields in the same order. CREATOR lets the framework rebuild instances from a
 * parcel. The remaining methods are plain accessors and a toString.
 */
package cn.dradaria.upgrade.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VersionData implements Parcelable {

	/**
	 * Read by HttpRequestManager to choose between onSuccess and onNoUpdate.
	 */
	private boolean hasNewVersion;
	private String packageName;
	private String versionName;
	/**
	 * Kept as a String here, unlike the int version code in PostApkInfo.
	 */
	private String versionCode;
	private String releaseTime;
	/**
	 * toString labels this size in bytes.
	 */
	private long apkSize = 0;
	private String downloadUrl;
	private String patchUrl;
	private String patchMd5;
	private boolean forceUpgrade;
	private String description;
	private int silentFlag;
	private String extraInfo;

	public VersionData() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Reordering either side shifts
	 * every later value, for example a String being read where an int was written. Booleans come
	 * back as true for any non-zero int.
	 */
	public VersionData(Parcel in) {
		if (in.readInt() != 0)
			this.hasNewVersion = true;
		else
			this.hasNewVersion = false;
		this.releaseTime = in.readString();
		this.versionName = in.readString();
		this.description = in.readString();
		this.downloadUrl = in.readString();
		this.patchUrl = in.readString();
		this.patchMd5 = in.readString();
		this.versionCode = in.readString();
		if (in.readInt() != 0)
			this.forceUpgrade = true;
		else
			this.forceUpgrade = false;

		this.extraInfo = in.readString();
		this.apkSize = in.readLong();
		this.silentFlag = in.readInt();
	}

	/**
	 * Required by Parcelable. createFromParcel delegates to the Parcel constructor, and newArray
	 * only allocates an array of the given size.
	 */
	public static final Parcelable.Creator<VersionData> CREATOR = new Parcelable.Creator<VersionData>() {
		@Override
		public VersionData createFromParcel(Parcel in) {
			return new VersionData(in);
		}

		@Override
		public VersionData[] newArray(int size) {
			return new VersionData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {

		if (this.hasNewVersion)
			out.writeInt(1);
		else
			out.writeInt(0);
		out.writeString(this.releaseTime);
		out.writeString(this.versionName);
		out.writeString(this.description);
		out.writeString(this.downloadUrl);
		out.writeString(this.patchUrl);
		out.writeString(this.patchMd5);
		out.writeString(this.versionCode);
		if (this.forceUpgrade)
			out.writeInt(1);
		else
			out.writeInt(0);

		out.writeString(this.extraInfo);
		out.writeLong(this.apkSize);
		out.writeInt(this.silentFlag);
	}

	public boolean getHasNewVersion() {
		return hasNewVersion;
	}

	public void setHasNewVersion(boolean hasNewVersion) {
		this.hasNewVersion = hasNewVersion;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setReleaseTime(String releaseTime) {
		this.releaseTime = releaseTime;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getPatchUrl() {
		return patchUrl;
	}

	public void setPatchUrl(String patchUrl) {
		this.patchUrl = patchUrl;
	}

	public String getPatchMd5() {
		return patchMd5;
	}

	public void setPatchMd5(String patchMd5) {
		this.patchMd5 = patchMd5;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public boolean isForceUpgrade() {
		return forceUpgrade;
	}

	public void setForceUpgrade(boolean forceUpgrade) {
		this.forceUpgrade = forceUpgrade;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setSilentFlag(int silentFlag) {
		this.silentFlag = silentFlag;
	}

	public void setApkSize(long apkSize) {
		this.apkSize = apkSize;
	}

	public long getApkSize() {
		return this.apkSize;
	}

	/**
	 * Builds a one-line summary of most fields; patch URL, patch MD5 and extra info are not
	 * included.
	 */
	@Override
	public String toString() {
		return "VersionData{" +
				"has_new_version:" + hasNewVersion +
				", package_name:" + packageName +
				", version_name:" + versionName +
				", version_code:" + versionCode +
				", release_time:" + releaseTime +
				", apk_size(Byte):" + apkSize +
				", download_url:" + downloadUrl +
				", is_force_upgrade:" + forceUpgrade +
				", silent_flag:" + silentFlag +
				", decription_content:" + description +
				"}";
	}
}
