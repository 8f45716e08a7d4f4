/*
 * Takes the whole response data as the cover URL without parsing any JSON; null or empty data
 * leaves the result null on a new parser.
 */
package cn.dradaria.neoshare.upload;

import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

public class ProfileCoverParser extends JsonBaseParser {
	private ProfileCoverInfo info;
	@Override
	public Object getParsedResult() {
		return info;
	}

	@Override
	public void parseData(String data) {
		LogUtil2.logErrorTag("upload", "------------->ProfileCoverParser data:" + data);
		if(!TextUtils.isEmpty(data)){
			info = new ProfileCoverInfo();
			info.setCoverUrl(data);
		}
	
	}
}
