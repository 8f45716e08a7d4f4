/*
 * Parses a top-level JSON array into a list of AlbumType and hands that list out as the parsed
 * result.
 */
package cn.dradaria.neoshare.album.model;

import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AlbumTypeList extends JsonBaseParser {

    private List<AlbumType> albumTypes;

    @Override
    public Object getParsedResult() {
        return getAlbumTypes();
    }

    public List<AlbumType> getAlbumTypes() {
        return albumTypes;
    }

    /**
     * Each call builds a new list, so an empty array leaves an empty list rather than null; before
     * any parse, getParsedResult returns null.
     */
    @Override
    protected void parseData(String jsonData) throws JSONException {
        super.parseData(jsonData);
        albumTypes = new ArrayList<AlbumType>();

        JSONArray array = new JSONArray(jsonData);

        if (array.length() == 0) {
            return ;
        }
        int iLen = array.length();

        for (int i = 0; i < iLen; i++) {
                albumTypes.add(AlbumType.fromJson(array.getJSONObject(i)));
        }

    }
}
