package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.photocontest.ContestAlbum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the works (albums) that the user posted to the photo contest: each album's id, name,
 * description, cover and review status.
 */
public class MyWorksResponse extends JsonBaseParser {

    private List<ContestAlbum> works;

    @Override
    public void parseData(String data) throws JSONException {
        JSONArray array = new JSONArray(data);
        works = new ArrayList<ContestAlbum>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            ContestAlbum album = new ContestAlbum();
            album.albumId = json.optString("id");
            album.title = json.optString("name");
            album.info = json.optString("description");
            album.imagePath = json.optString("cover");
            album.status = json.optInt("status");
            works.add(album);
        }
    }

    @Override
    public Object getParsedResult() {
        return works;
    }

    /** The works, or null when the answer held none. */
    public List<ContestAlbum> getWorks() {
        return works;
    }
}
