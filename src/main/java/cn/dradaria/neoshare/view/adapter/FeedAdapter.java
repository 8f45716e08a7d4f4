package cn.dradaria.neoshare.view.adapter;

import android.content.Context;

import cn.dradaria.neoshare.view.grid.MediaItem;
import cn.dradaria.neoshare.view.grid.PhotoGridAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The posts of a contest, label or profile page in rows of one or two pictures: the row grid of
 * {@link PhotoGridAdapter} under the names that those pages call. The grid keeps the list that it
 * is made with and refills it, so a page that hands that same list back gets a copy laid out.
 */
public class FeedAdapter<T extends MediaItem> extends PhotoGridAdapter<T> {

    private final List<T> items;

    public FeedAdapter(Context context, List<T> items) {
        this(context, items, 0);
    }

    public FeedAdapter(Context context, List<T> items, int feedType) {
        super(context, items, feedType);
        this.items = items;
    }

    public void setItems(List<T> list) {
        setImages(new ArrayList<T>(list));
    }

    public void setData(List<T> list) {
        setImages(new ArrayList<T>(list));
    }

    public void appendItems(List<T> list) {
        appendImages(new ArrayList<T>(list));
    }

    public void addData(List<T> list) {
        appendImages(new ArrayList<T>(list));
    }

    public void removeItem(T item) {
        removeImage(item);
    }

    /** The number of posts (getCount is the number of rows). */
    public int getDataCount() {
        return items.size();
    }

    public int getDataSize() {
        return items.size();
    }

    public List<T> getData() {
        return items;
    }

    /** The feed id of the last post, where the next page starts; -1 with none. */
    public int getLastId() {
        return items.isEmpty() ? -1 : items.get(items.size() - 1).getFeedId();
    }

    public int getLastCursor() {
        return getLastId();
    }

    public int getLastFeedId() {
        return getLastId();
    }
}
