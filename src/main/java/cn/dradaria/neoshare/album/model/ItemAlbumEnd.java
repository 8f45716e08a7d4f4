/*
 * Album item of type -101 that ends a list. It carries a load state starting at IDLE, end text, a
 * count and a list of albums, and reads nothing from JSON beyond title and intro.
 */
package cn.dradaria.neoshare.album.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemAlbumEnd extends ItemAlbumBase {
    private int count;

    private String endText;

    public enum State {
        IDLE, LOADING, FAILED, DONE
    }

    private State loadState = State.IDLE;

    public ItemAlbumEnd() {
        super(-101);
    }

    public State getLoadState() {
        return loadState;
    }

    public void setLoadState(State loadState) {
        this.loadState = loadState;
    }

    public String getEndText() {
        return endText;
    }

    public void setEndText(String endText) {
        this.endText = endText;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    protected void parseBody(JSONObject jsonObject) throws JSONException {

    }

    private List<Album> albums = new ArrayList<Album>();

    public List<Album> getAlbums() {
        return albums;
    }

    /**
     * Copies into the item's own list by clearing and then adding. Passing getAlbums() itself
     * therefore leaves the list empty, and passing null throws.
     */
    public void setAlbums(List<Album> albums) {
        this.albums.clear();
        this.albums.addAll(albums);
    }
}
