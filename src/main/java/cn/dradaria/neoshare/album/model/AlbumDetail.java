/*
 * Plain holder for an album's detail page: title, cover, intro, extra text, an end type and end
 * tip, the ordered list of content items, and a single end item. bindEndItem copies the end tip
 * and end type onto the end item, so callers set those two values first and then bind.
 */
package cn.dradaria.neoshare.album.model;

import java.util.ArrayList;
import java.util.List;

public class AlbumDetail {
    private String title;
    private String cover;
    private String intro;
    private String extra;
    private int endType;
    private String endTip;
    /**
     * Created eagerly and returned by getItems without copying; callers add to and read from this
     * same list.
     */
    private List<ItemAlbumBase> items = new ArrayList<ItemAlbumBase>();
    /**
     * Created once and reused; bindEndItem updates it in place rather than replacing it.
     */
    private ItemAlbumEnd endItem = new ItemAlbumEnd();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getEndType() {
        return endType;
    }

    public void setEndType(int endType) {
        this.endType = endType;
    }

    public String getEndTip() {
        return endTip;
    }

    public void setEndTip(String endTip) {
        this.endTip = endTip;
    }

    public List<ItemAlbumBase> getItems() {
        return items;
    }

    public ItemAlbumEnd getEndItem() {
        return endItem;
    }

    /**
     * Must run after setEndTip and setEndType; the end type is passed to the end item as its
     * count.
     */
    public void bindEndItem() {
        endItem.setEndText(getEndTip());
        endItem.setCount(getEndType());
    }
}
