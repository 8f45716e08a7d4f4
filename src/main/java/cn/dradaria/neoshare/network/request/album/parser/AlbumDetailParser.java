/*
 * Turns an album-detail response into one AlbumDetail. The header fields are copied into it, and
 * its item list is rebuilt from the typed entries of multi_list, with an end item always added
 * last. The result is wrapped in an ApiResponse. When parsing fails or never runs, getWrapped
 * builds a fallback ApiResponse from the base parser's result and error codes, so callers get an
 * ApiResponse even then.
 */
package cn.dradaria.neoshare.network.request.album.parser;

import cn.dradaria.neoshare.album.model.AlbumCover;
import cn.dradaria.neoshare.album.model.AlbumDetail;
import cn.dradaria.neoshare.album.model.AlbumOwnerInfo;
import cn.dradaria.neoshare.album.model.ItemAlbumBase;
import cn.dradaria.neoshare.album.model.ItemAlbumCircle;
import cn.dradaria.neoshare.album.model.ItemAlbumEnd;
import cn.dradaria.neoshare.album.model.ItemAlbumPost;
import cn.dradaria.neoshare.album.model.ItemAlbumSubject;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDetailParser extends JsonBaseParser {

    /**
     * One instance for the parser's whole life; each parse overwrites its fields and rebuilds its
     * item list in place.
     */
    private AlbumDetail detail = new AlbumDetail();
    /**
     * Set only by a parseData that gets through to the end; otherwise getWrapped creates it lazily
     * as the fallback.
     */
    private ApiResponse<AlbumDetail> wrappedResult;

    @Override
    public Object getParsedResult() {
        return getWrapped();
    }

    public ApiResponse<AlbumDetail> getWrapped() {
        // Reached when parseData never ran or threw before the wrap. The fallback carries the
        // result and error codes but no AlbumDetail.
        if (wrappedResult == null) {
            wrappedResult = new ApiResponse<AlbumDetail>(getResultCode(), getErrorCode());
        }
        return wrappedResult;
    }

    @Override
    protected void parseData(String data) throws JSONException {
        JSONObject albumDetail;
        try {
            albumDetail = new JSONObject(data);

            detail.setTitle(albumDetail.optString("name"));
            detail.setCover(albumDetail.optString("cover"));
            detail.setIntro(albumDetail.optString("intro"));
            detail.setExtra(albumDetail.optString("album_link"));
            // comment_count is stored as the end type, and later becomes the end item's count.
            detail.setEndType(albumDetail.optInt("comment_count"));
            detail.setEndTip(albumDetail.optString("epilogue"));

            // This is the detail's own list. It is cleared so that parsing again replaces the
            // entries instead of adding to them.
            List<ItemAlbumBase> items = detail.getItems();
            items.clear();

            // multi_list is optional; without it, or when it is empty, the list ends up holding
            // only the end item.
            if (albumDetail.has("multi_list")) {
                JSONArray multiItems = albumDetail.getJSONArray("multi_list");
                if (multiItems != null && multiItems.length() > 0) {
                    for (int i = 0; i < multiItems.length(); i++) {
                        JSONObject itemObj = multiItems.getJSONObject(i);
                        // Entries with no type key are skipped. Example:
                        // [{"type":2},{"type":9},{}] gives one ItemAlbumSubject, and after the end
                        // item is added the list has two entries.
                        if (itemObj.has("type")) {
                            ItemAlbumBase item = null;
                            // the item type code selects the model class; unknown codes are skipped
                            switch (itemObj.getInt("type")) {
                                case 0:
                                    item = new AlbumOwnerInfo();
                                    break;
                                case 1:
                                    item = new ItemAlbumCircle();
                                    break;

                                case 2:
                                    item = new ItemAlbumSubject();
                                    break;

                                case 3:
                                    item = new ItemAlbumPost();
                                    break;

                                case 4:
                                    item = new AlbumCover();
                                    break;
                            }
                            if (item != null) {
                                item.parseJson(itemObj);
                                items.add(item);
                            }
                        }
                    }
                }
            }

            // The end item is taken out if the list already holds it and then appended, so it
            // appears once, in last place, with the epilogue text and the comment count.
            ItemAlbumEnd lastItem = detail.getEndItem();
            if (items.contains(lastItem)) {
                items.remove(lastItem);
            }
            lastItem.setEndText(detail.getEndTip());
            lastItem.setCount(detail.getEndType());
            items.add(lastItem);

            // Built only when everything above succeeded, so the detail in it is complete.
            wrappedResult = ApiResponse.of(getResultCode(), detail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
