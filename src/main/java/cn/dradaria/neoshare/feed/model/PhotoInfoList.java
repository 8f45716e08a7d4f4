/*
 * Collects PhotoDisplayInfo entries in insertion order together with a current position.
 */
package cn.dradaria.neoshare.feed.model;

import java.util.ArrayList;
import java.util.List;

public class PhotoInfoList {
    private List<PhotoDisplayInfo> photoInfos = new ArrayList<PhotoDisplayInfo>();
    private int index;

    public void addPhotoInfo(PhotoDisplayInfo photoInfo) {
        photoInfos.add(photoInfo);
    }

    /**
     * Returns the live list, so callers' changes alter this object.
     */
    public List<PhotoDisplayInfo> getPhotoInfos() {
        return photoInfos;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Not checked against the list size.
     */
    public void setIndex(int index) {
        this.index = index;
    }
}
