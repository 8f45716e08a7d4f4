/*
 * Wraps one entry of a recommendation list. fromJson reads its sort value and kind, then builds
 * the matching payload, a PhotoItem, an Album or a RecommendUser, and stores it untyped in data.
 * Callers check getItemType and then use the getter for that kind.
 */
package cn.dradaria.neoshare.discovery.model;

import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.utils.NeoLog;

import org.json.JSONObject;

public class RecommendItem {

    private static final String TAG = RecommendItem.class.getSimpleName();

    private int itemType;       // 0 : RecommendIteme_SinglePhoto, 1 : RecommendItem_Album, 2 : RecommendItem_User
    private int sort;
    private Object data;

    /**
     * obj must not be null, since optInt is called on it. A missing or zero "is_recommend" forces
     * type 0; otherwise "recommend_type" is used as given, and a value other than 0, 1 or 2 leaves
     * data null.
     */
    public static RecommendItem fromJson(JSONObject obj) {
        RecommendItem ret = new RecommendItem();
        NeoLog.info(TAG, "buildItem:" + obj);

        ret.setSort(obj.optInt("sort"));

        final int isRecommend = obj.optInt("is_recommend");
        if (isRecommend == 0) {
            // 当作RecommendIteme_SinglePhoto看待
            ret.setItemType(0);
        } else {
            ret.setItemType(obj.optInt("recommend_type"));
        }

        switch (ret.getItemType()) {
            case 0: {
                ret.setData(PhotoItem.buildItem(obj));
                break;
            }
            case 1: {
                ret.setData(Album.fromJson(obj));
                break;
            }
            case 2: {
                ret.setData(RecommendUser.parseUser(obj));
                break;
            }
        }

        return ret;
    }


    public int getSort() {
        return sort;
    }

    public void setSort(int s) {
        this.sort = s;
    }

    public int getItemType() {
        return itemType;
    }


    public void setData(Object o) {
        this.data = o;
    }

    public void setItemType(int iType) {
        this.itemType = iType;
    }

    /**
     * Each of these getters casts data without checking. Calling the getter for another kind
     * throws ClassCastException, and for an unknown kind it returns null.
     */
    public RecommendUser getRecommendUser() {
        return (RecommendUser) data;
    }

    public PhotoItem getRecommendTopic() {
        return (PhotoItem) data;
    }

    public Album getAlbum() {
        return (Album) data;
    }
}
