/*
 * Turns the JSON body of a version-check response into a VersionData, or null. When "code" is 0,
 * the method reads the "data" object, and its "update" flag sets hasNewVersion. Only when that
 * flag is true are the release fields copied, each guarded by has() so a missing key leaves the
 * default. Code 2004 gives an object with no new version. Blank input, any other code, or a JSON
 * error is logged.
 */
package cn.dradaria.upgrade.parser;

import android.text.TextUtils;

import cn.dradaria.upgrade.model.VersionData;
import cn.dradaria.upgrade.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionDataParser {
    /**
     * Returns null for null or empty input, for a code other than 0 or 2004, or for a
     * JSONException thrown before the VersionData is created, such as a missing "code" or "data"
     * key.
     */
    public static VersionData parse(String json) {
        if (json == null || TextUtils.isEmpty(json)) {
            Logger.error("VersionDataParser", "Json Null or Empty!!!");
            return null;
        }
        // This is assigned before any field is read. If a later read in the code-0 branch throws,
        // such as a non-boolean "is_force", the exception is caught and the partly filled object
        // is still returned.
        VersionData versionInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            int resultCode = jsonObject.getInt("code");
            if (resultCode == 0) {
                JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                versionInfo = new VersionData();
                // A missing "update" key counts as false, so the result has hasNewVersion false
                // and no other fields set.
                boolean hasNewVersion = false;
                if (dataJsonObject.has("update")) {
                    hasNewVersion = dataJsonObject.getBoolean("update");
                }
                versionInfo.setHasNewVersion(hasNewVersion);
                if (hasNewVersion) {
                    if (dataJsonObject.has("upgrade_time")) {
                        versionInfo.setReleaseTime(dataJsonObject
                                .getString("upgrade_time"));
                    }
                    if (dataJsonObject.has("upgrade_content")) {
                        versionInfo.setDescription(dataJsonObject
                                .getString("upgrade_content"));
                    }
                    // A missing or empty apk_url is only logged, and the object is still returned.
                    if (dataJsonObject.has("apk_url")) {
                        String apkUrl = dataJsonObject.getString("apk_url");
                        versionInfo.setDownloadUrl(apkUrl);
                        if (apkUrl == null || TextUtils.isEmpty(apkUrl)) {
                            Logger.error("VersionDataParser", "versionData no apk_url empty");
                        }
                    } else {
                        Logger.error("VersionDataParser", "versionData no apk_url error!");
                    }

                    if (dataJsonObject.has("version")) {
                        versionInfo.setVersionName(dataJsonObject.getString("version"));
                    }

                    // These keys are copied into the setters as written: check_sum_new into the
                    // patch URL, from_version_code into the patch MD5, to_version_code into the
                    // version code and check_sum_patch into the extra info.
                    if (dataJsonObject.has("check_sum_new")) {
                        versionInfo.setPatchUrl(dataJsonObject
                                .getString("check_sum_new"));
                    }
                    if (dataJsonObject.has("from_version_code")) {
                        versionInfo.setPatchMd5(dataJsonObject
                                .getString("from_version_code"));
                    }
                    if (dataJsonObject.has("to_version_code")) {
                        versionInfo.setVersionCode(dataJsonObject
                                .getString("to_version_code"));
                    }
                    if (dataJsonObject.has("is_force")) {
                        boolean isForce = dataJsonObject.getBoolean("is_force");
                        versionInfo.setForceUpgrade(isForce);
                    }
                    if (dataJsonObject.has("check_sum_patch")) {
                        versionInfo.setExtraInfo(dataJsonObject.getString("check_sum_patch"));
                    }

                    if (dataJsonObject.has("file_size")) {
                        long apkSize = dataJsonObject.getLong("file_size");
                        versionInfo.setApkSize(apkSize);
                    }
                    if (dataJsonObject.has("package_name")) {
                        versionInfo.setPackageName(dataJsonObject.getString("package_name"));
                    }
                    if (dataJsonObject.has("silent_flag")) {
                        versionInfo.setSilentFlag(dataJsonObject.getInt("silent_flag"));
                    }

                }
            } else if (resultCode == 2004) { // no new version
                // No "data" object is read here, so every field except hasNewVersion keeps its
                // default.
                versionInfo = new VersionData();
                versionInfo.setHasNewVersion(false);
            } else {
                // If "message" is missing, getString throws; the catch below handles it, and null
                // is still returned.
                Logger.error("VersionDataParser", "code is " + resultCode + "," + jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("VersionDataParser", "ParseJson Error!!!");
        }
        return versionInfo;
    }
}
