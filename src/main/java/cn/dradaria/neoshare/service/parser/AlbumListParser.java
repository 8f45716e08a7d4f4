/*
 * Turns a JSON array of album objects into a list of Album models, which getParsedResult hands
 * back. Each element must be an object with a "name" string, and the other fields fall back to
 * defaults when they are missing.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListParser extends JsonBaseParser {
	List<Album> albums;
	@Override
	public Object getParsedResult() {
		return getAlbums();
	}

	@Override
	public void parseData(String data) throws JSONException {
		try {
			JSONArray jsonArray = new JSONArray(data);
			int len = jsonArray.length();
			// The list is created before the loop, so an empty array gives an empty list rather
			// than null; input that is not a JSON array leaves the previous value in place.
			albums = new ArrayList<Album>();
			if(len > 0) {
				for(int i = 0; i < len; i++){
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Album album = new Album();
					album.setAlbumId(jsonObject.optInt("id"));
					// getString throws when "name" is absent, which ends the loop but keeps the
					// albums already added.
					album.setAlbumName(jsonObject.getString("name"));
					album.setCoverUrl(jsonObject.optString("cover"));
					album.setAlbumTypeId(jsonObject.optInt("albumTypeId"));
					albums.add(album);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public List<Album> getAlbums() {
		return albums;
	}

}
