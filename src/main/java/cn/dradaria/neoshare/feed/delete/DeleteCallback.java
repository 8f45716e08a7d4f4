/*
 * Callback taking an item id and a flag saying whether it should be deleted.
 */
package cn.dradaria.neoshare.feed.delete;

public interface DeleteCallback {

    void delete(String id, boolean shouldDelete);
}
