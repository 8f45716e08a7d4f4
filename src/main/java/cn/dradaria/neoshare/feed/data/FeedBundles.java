/*
 * Builds the Android Bundle argument sets that describe which feeds to load. Every bundle carries
 * an int "type", and the variants add a "feedIds" string list plus one filter, such as a user,
 * circle, tag, subject or since id. Most builders start from createFeedIdsBundle or
 * createTypeBundle and add one key, so the combined helpers chain them. getFeedIds reads the list
 * back.
 */
package cn.dradaria.neoshare.feed.data;

import android.os.Bundle;

import cn.dradaria.neoshare.LogUtil2;

import java.util.ArrayList;
import java.util.List;

public class FeedBundles {
    private static final String TAG = FeedBundles.class.getSimpleName();
    public static Bundle createFeedIdsBundle(int type, List<String> feedIds) {
        Bundle options = new Bundle();
        options.putInt("type", type);
        // The cast requires the caller to pass an ArrayList or null; any other List implementation
        // throws ClassCastException here.
        options.putStringArrayList("feedIds", (ArrayList<String>) feedIds);
        return options;
    }

    public static Bundle createTypeBundle(int type) {
        LogUtil2.logDebugTag(TAG, "from type: " + type);
        Bundle options = new Bundle();
        options.putInt("type", type);
        return options;
    }

    /**
     * 用户详情用户的动态
     */
    public static Bundle createUserFeedsBundle(int type, List<String> feedIds, String userId) {
        Bundle options = createFeedIdsBundle(type, feedIds);
        // Stored as a String, whereas createUserIdBundle stores "userId" as an int; a reader must
        // use the matching getter, since Bundle returns a default for a key of the other type.
        options.putString("userId", userId);
        return options;
    }

    public static Bundle createSinceBundle(int type, List<String> feedIds, int sinceId) {
        Bundle options = createFeedIdsBundle(type, feedIds);
        options.putInt("sinceId", sinceId);
        return options;
    }

    public static Bundle createCircleBundle(int type, List<String> feedIds, String circleId) {
        Bundle options = createFeedIdsBundle(type, feedIds);
        options.putString("circleId", circleId);
        return options;
    }

    public static Bundle createTagBundle(int type, String tagId) {
        Bundle options = createTypeBundle(type);
        options.putString("tagId", tagId);
        return options;
    }

    public static Bundle createUserIdBundle(int type, int userId) {
        Bundle options = createTypeBundle(type);
        options.putInt("userId", userId);
        return options;
    }

    public static Bundle createSubjectBundle(int type, List<String> feedIds, String subjectId) {
        Bundle options = createFeedIdsBundle(type, feedIds);
        options.putString("subjectId", subjectId);
        return options;
    }

    public static Bundle createSubjectSinceBundle(int type, List<String> feedIds, String subjectId, int sinceId) {
        // Builds the same keys that createSinceBundle would, then adds subjectId on top.
        Bundle bundle = createSinceIdBundle(type, feedIds, sinceId);
        bundle.putString("subjectId", subjectId);
        return bundle;
    }

    public static Bundle createSinceIdBundle(int type, List<String> feedIds, int sinceId) {
        Bundle bundle = createFeedIdsBundle(type, feedIds);
        bundle.putInt("sinceId", sinceId);
        return bundle;
    }

    public static List<String> getFeedIds(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        // Also null when the bundle has no "feedIds" key.
        return bundle.getStringArrayList("feedIds");
    }

}
