/*
 * Parses the remark confirm response into a PhotoRemarkInfo, copying only the keys that are
 * present.
 */
package cn.dradaria.neoshare.upload;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;

import org.json.JSONObject;

public class PhotoRemarkParser extends JsonBaseParser {
	private PhotoRemarkInfo info;
	@Override
	public Object getParsedResult() {
		return info;
	}

	@Override
	public void parseData(String data) {
		JSONObject jsonObj;
		LogUtil2.logErrorTag("upload", "------------->PhotoRemarkParser data:" + data);
		try {
			jsonObj = new JSONObject(data);
			info = new PhotoRemarkInfo();
			// If the JSON itself is invalid, info is not replaced, so it stays null on a new
			// parser; a key with a value of the wrong type leaves a partly filled info.
			if(jsonObj.has("photoName")){
				info.setPhotoUrl(jsonObj.getString("photoName"));
			}
			if(jsonObj.has("width")){
				info.setWidth(jsonObj.getInt("width"));
			}
			if(jsonObj.has("height")){
				info.setHeight(jsonObj.getInt("height"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
