/*
 * Parses the portrait confirm JSON into a HeadShotInfo, copying each URL only when its key is
 * present; invalid JSON is printed and leaves the result unset.
 */
package cn.dradaria.neoshare.upload;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import org.json.JSONObject;

public class ProfilePortraitParser extends JsonBaseParser {
	private HeadShotInfo info;
	@Override
	public Object getParsedResult() {
		return info;
	}

	@Override
	public void parseData(String data) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(data);
			info = new HeadShotInfo();
			if(jsonObj.has("headShotThumbnailUrl")){
				info.setThumbnailUrl(jsonObj.getString("headShotThumbnailUrl"));
			}
			if(jsonObj.has("headShotOriginalUrl")){
				info.setOriginalUrl(jsonObj.getString("headShotOriginalUrl"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
