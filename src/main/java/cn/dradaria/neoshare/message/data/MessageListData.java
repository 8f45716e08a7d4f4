package cn.dradaria.neoshare.message.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of messages as the message parsers fill it: the items, the paging cursor (the parsers
 * also leave the result code there) and whether a next page follows.
 */
public class MessageListData<T> {

    private List<T> items = new ArrayList<T>();
    private String cursor;
    private boolean hasNextPage;

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public void add(T item) {
        items.add(item);
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    public void setHasNextPage(boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }
}
