/*
 * Turns a certification-status JSON object into a CertificateInfo, which both getParsedResult and
 * getCertificateInfo return. parseData copies each scalar field by its key, then collects the
 * proveDataPhotos strings in array order. A malformed body is logged rather than thrown.
 */
package cn.dradaria.neoshare.network.profile;

import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.profile.model.CertificateInfo;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificateInfoParser extends JsonBaseParser {
	private static final String TAG = CertificateInfoParser.class.getSimpleName();
	private CertificateInfo certificateInfo;

	@Override
	public Object getParsedResult() {		
		return getCertificateInfo();
	}

	public CertificateInfo getCertificateInfo() {
		return certificateInfo;
	}

	@Override
	protected void parseData(String data) throws JSONException {
		NeoLog.debug(TAG, "parseData:" + data);
		// Created before parsing, so the caller still gets a non-null CertificateInfo with only
		// its default field values when the JSON body cannot be read.
		certificateInfo = new CertificateInfo();
		
		try {
			JSONObject obj = new JSONObject(data);
			// optInt and optString do not throw here: a missing key gives 0 or the empty string,
			// so a partial response yields a partly filled object.
			certificateInfo.authState = obj.optInt("authState");
			certificateInfo.userId = obj.optString("user_id");
			certificateInfo.nickName = obj.optString("nickName");
			certificateInfo.userSign = obj.optString("userSign");
			certificateInfo.userImage = obj.optString("userImage");
			certificateInfo.isV = obj.optInt("isV");
			certificateInfo.vType = obj.optInt("vType");
			certificateInfo.realName = obj.optString("realName");
			certificateInfo.phoneNumber = obj.optString("phoneNumber");
			certificateInfo.captchaPhoneNumber = obj.optString("captchaPhoneNumber");
			certificateInfo.authenticateData = obj.optString("authenticateData");
			certificateInfo.credentialsType = obj.optInt("credentialsType");
			certificateInfo.credentialsNumber = obj.optString("credentialsNumber");
			certificateInfo.captchaCredentialsNumber = obj.optString("captchaCredentialsNumber");
			certificateInfo.credentialsPhoto = obj.optString("credentialsPhoto");

			certificateInfo.isSale = obj.optInt("isSale");
			
			// Replaced with a fresh list on every successful parse, and it stays empty when
			// proveDataPhotos is absent or not an array.
			certificateInfo.proveDataPhotos = new ArrayList<String>();
			JSONArray photosArray = obj.optJSONArray("proveDataPhotos");
			if (photosArray != null) {
				int len = photosArray.length();
				for (int i = 0; i < len; i++) {
					String photoUrl = photosArray.optString(i);
					certificateInfo.proveDataPhotos.add(photoUrl);
				}
			}
		} catch (JSONException e) {
			NeoLog.error(TAG, e.toString());
			e.printStackTrace();
		}

	}

}
