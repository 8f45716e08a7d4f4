/*
 * Saves, lists and deletes post drafts through DraftProvider, turning a FeedSenderInfo into one
 * draft row plus its photos and back again. insertDraft first removes any draft with the same feed
 * id, writes the photos through PhotoDao, then inserts the row. queryDrafts reads rows newest
 * first and reloads each draft's photos by feed id. Labels are kept as JSON text in the tags
 * column, written by labelsToJson and parsed back by jsonToLabels.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.Location;
import cn.dradaria.neoshare.service.parser.LabelListParser2;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class DraftStore {
    private static final String TAG = DraftStore.class.getSimpleName();

    /**
     * Passing true for descendants lets the observer fire for URIs below CONTENT_URI too, not only
     * for the exact URI.
     */
    public static void registerDraftObserver(Context context,
                                             ContentObserver observer) {
        context.getContentResolver().registerContentObserver(
                DraftProvider.CONTENT_URI, true, observer);
    }

    /**
     * Replaces the draft for this feed id: the earlier row is deleted first, so repeated saves of
     * one feed keep a single row rather than piling up duplicates.
     */
    public static void insertDraft(Context context, FeedSenderInfo feedInfo) {
        NeoLog.debug(TAG, "insertDraft-->" + feedInfo.toString());
        deleteDraft(context, feedInfo.getFeedId());
        ContentValues contentValues = new ContentValues();
        contentValues.put(DraftTable.FEED_ID, feedInfo.getFeedId());
        contentValues.put(DraftTable.TYPE, feedInfo.getFeedType());
        contentValues.put(DraftTable.IS_PANORAMA, feedInfo.isPanorama());
        contentValues.put(DraftTable.TITLE, feedInfo.getTitle());
        contentValues.put(DraftTable.TAG_GROUP_ID, feedInfo.getTagAndGroupId());
        contentValues.put(DraftTable.TAGS, labelsToJson(feedInfo.getLabels()));
        // Topic columns are written only when a circle is set; a null id or name becomes an empty
        // string so that queryDrafts, which needs both non-null, still rebuilds a topic.
        if (feedInfo.getCircle() != null) {
            String topicId, topicName;
            topicId = feedInfo.getCircle().getTopicId();
            topicName = feedInfo.getCircle().getName();
            if (topicId == null) {
                topicId = "";
            }
            if (topicName == null) {
                topicName = "";
            }
            contentValues.put(DraftTable.TOPIC_ID, topicId);
            contentValues.put(DraftTable.TOPIC_NAME, topicName);
        }
        // The share mode is stored in the max_count column, and queryDrafts reads a stored 0 back
        // as 9.
        contentValues.put(DraftTable.MAX_COUNT, feedInfo.getShareMode());
        contentValues.put(DraftTable.IS_COMPRESS, feedInfo.isCompress());
        contentValues.put(DraftTable.IS_TRIM, feedInfo.isTrim());
        contentValues.put(DraftTable.IS_ENCODE, feedInfo.isEncode());
        contentValues.put(DraftTable.VIDEO_URI, feedInfo.getVideoUrl());
        // A video time that is null or not a whole number, such as "12.5", fails to parse and is
        // stored as 0, while "15" is stored as 15.
        int videoTime = 0;
        try {
            videoTime = Integer.valueOf(feedInfo.getVideoTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        contentValues.put(DraftTable.VIDEO_TIME, videoTime);
        contentValues.put(DraftTable.TRIM_START, feedInfo.getStartTime());
        contentValues.put(DraftTable.TRIM_END, feedInfo.getEndTime());
        Location location = feedInfo.getLocation();
        // Without a location the three location columns stay NULL in the new row.
        if (location != null) {
            contentValues.put(DraftTable.LOCATION, location.getLocationName());
            contentValues.put(DraftTable.LONGITUDE, location.getLongitude());
            contentValues.put(DraftTable.LATITUDE, location.getLatitude());
        }
        contentValues.put(DraftTable.SHARE_TO, feedInfo.getShareTo());
        contentValues.put(DraftTable.AT_USER_JOINT, feedInfo.getDraftAtUserJoint());
        contentValues.put(DraftTable.GRANT_CURRENT,feedInfo.getGrantCurrent());
        contentValues.put(DraftTable.GRANT_ALL,feedInfo.getGrantAll());


        // put photos
        PhotoDao.replaceFeedPhotos(context, feedInfo.getFeedId(), feedInfo.getPhotos());

        // The photos are written before this insert, so by the time the row exists its photos are
        // already stored under the same feed id; the row id assigned here sets its place in the
        // newest-first list.
        context.getContentResolver().insert(DraftProvider.CONTENT_URI, contentValues);
    }

    /**
     * Returns null for a null list, otherwise an object whose "tags" array holds id, name, type
     * and expirationTime per label; an empty list gives {"tags":[]}, and a JSONException stops the
     * loop before the array is attached, leaving {}.
     */
    private static String labelsToJson(List<NeoLabel> labels) {
        JSONObject json;
        if (labels == null) {
            json = null;
        } else {
            json = new JSONObject();
            try {
                JSONArray array = new JSONArray();
                for (NeoLabel label : labels) {
                    JSONObject object = new JSONObject();
                    object.put("id", label.getId());
                    object.put("name", label.getName());
                    object.put("type", label.getType());
                    object.put("expirationTime", label.getExpirationTime());
                    array.put(object);
                }
                json.put("tags", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // For any non-null json the instanceof test holds, so JSONObjectInstrumentation produces
        // the string.
        return json == null ? null : (!(json instanceof JSONObject) ? json.toString()
                : JSONObjectInstrumentation.toString(json));
    }

    /**
     * Parses text in the layout labelsToJson writes, using LabelListParser2; null input, or any
     * exception while parsing, yields null rather than an empty list.
     */
    public static ArrayList<NeoLabel> jsonToLabels(String json) {
        if (json == null) {
            return null;
        }
        ArrayList<NeoLabel> labels = null;
        try {
            LabelListParser2 labelParser = new LabelListParser2();
            labelParser.onRawResponse(json);
            labels = labelParser.getLabels();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return labels;
    }

    /**
     * Returns every draft ordered by descending row id, so the newest comes first, or null rather
     * than an empty list when the provider gives no cursor or no rows.
     */
    public static List<FeedSenderInfo> queryDrafts(Context context) {
        List<FeedSenderInfo> feedInfoList = null;
        Cursor cursor = context.getContentResolver().query(
                DraftProvider.CONTENT_URI, null, null, null, DraftTable._ID + " DESC ");
        if (cursor != null && cursor.moveToFirst()) {
            // Column indexes are looked up once before the loop and reused for every row.
            int feedIdx = cursor.getColumnIndex(DraftTable.FEED_ID);
            int typeIdx = cursor.getColumnIndex(DraftTable.TYPE);
            int panoramaIdx = cursor.getColumnIndex(DraftTable.IS_PANORAMA);
            int titleIdx = cursor.getColumnIndex(DraftTable.TITLE);
            int tagGroupIdIdx = cursor.getColumnIndex(DraftTable.TAG_GROUP_ID);
            int tagsIdx = cursor.getColumnIndex(DraftTable.TAGS);
            int topicIdIdx = cursor.getColumnIndex(DraftTable.TOPIC_ID);
            int topicNameIdx = cursor.getColumnIndex(DraftTable.TOPIC_NAME);
            int maxCountIdx = cursor.getColumnIndex(DraftTable.MAX_COUNT);
            int compressIdx = cursor.getColumnIndex(DraftTable.IS_COMPRESS);
            int trimIdx = cursor.getColumnIndex(DraftTable.IS_TRIM);
            int videoUrlIdx = cursor.getColumnIndex(DraftTable.VIDEO_URI);
            int videoTimeIdx = cursor.getColumnIndex(DraftTable.VIDEO_TIME);
            int trimStartIdx = cursor.getColumnIndex(DraftTable.TRIM_START);
            int trimEndIdx = cursor.getColumnIndex(DraftTable.TRIM_END);
            int locationIdx = cursor.getColumnIndex(DraftTable.LOCATION);
            int longitudeIdx = cursor.getColumnIndex(DraftTable.LONGITUDE);
            int latitudeIdx = cursor.getColumnIndex(DraftTable.LATITUDE);
            int shareToIdx = cursor.getColumnIndex(DraftTable.SHARE_TO);
            int atUserJointIdx = cursor.getColumnIndex(DraftTable.AT_USER_JOINT);
            int isEncodeIdx = cursor.getColumnIndex(DraftTable.IS_ENCODE);
            int currentGrantIdx = cursor.getColumnIndex(DraftTable.GRANT_CURRENT);
            int allGrantIdx = cursor.getColumnIndex(DraftTable.GRANT_ALL);

            do {
                CircleTopic topic = null;
                String topicId = cursor.getString(topicIdIdx);
                String topicName = cursor.getString(topicNameIdx);
                // A topic is rebuilt only when both columns are non-null: rows saved without a
                // circle hold NULL there and get no topic, while the empty strings insertDraft
                // writes still produce one.
                if (null != topicId && null != topicName) {
                    topic = new CircleTopic();
                    topic.setTopicId(topicId);
                    topic.setName(topicName);
                }
                // Stored booleans come back as 1 or 0 and are compared with 1; a max_count of 0,
                // which getInt also returns for NULL, becomes share mode 9; the integer video time
                // is turned back into text, so a stored 0 reads as "0".
                FeedSenderInfo info = new FeedSenderInfo.Builder()
                        .withFeedId(cursor.getString(feedIdx))
                        .withFeedType(cursor.getInt(typeIdx))
                        .withPanorama(cursor.getInt(panoramaIdx) == 1)
                        .withTitle(cursor.getString(titleIdx))
                        .withTagAndGroupId(cursor.getString(tagGroupIdIdx))
                        .withFeedTagJson(cursor.getString(tagsIdx))
                        .withCircleTopic(topic)
                        .withShareMode(cursor.getInt(maxCountIdx) == 0 ? 9 : cursor.getInt(maxCountIdx))
                        .withCompress(cursor.getInt(compressIdx) == 1)
                        .withTrim(cursor.getInt(trimIdx) == 1)
                        .withVideoUrl(cursor.getString(videoUrlIdx))
                        .withVideoTime(String.valueOf(cursor.getInt(videoTimeIdx)))
                        .withStartTime(cursor.getInt(trimStartIdx))
                        .withEndTime(cursor.getInt(trimEndIdx))
                        .withShareTo(cursor.getInt(shareToIdx))
                        .withDraftAtUserJoint(cursor.getString(atUserJointIdx))
                        .withEncode(cursor.getInt(isEncodeIdx) == 1)
                        .withGrantCurrent(cursor.getInt(currentGrantIdx))
                        .withGrantAll(cursor.getInt(allGrantIdx)).build();
                // Photos come from a separate PhotoDao query for each draft, keyed by the feed id
                // read from this row.
                info.setPhotos(PhotoDao.queryPhotosByFeed(context, info.getFeedId()));

                // A Location is attached to every draft even when its columns are NULL, so callers
                // get an object with null name and coordinates rather than a null location.
                Location location = new Location();
                location.setName(cursor.getString(locationIdx));
                location.setLongitude(cursor.getString(longitudeIdx));
                location.setLatitude(cursor.getString(latitudeIdx));
                info.setLocation(location);
                NeoLog.debug(TAG, info.toString());
                if (feedInfoList == null) {
                    feedInfoList = new ArrayList<FeedSenderInfo>();
                }
                feedInfoList.add(info);
            } while (cursor.moveToNext());
        }
        // Closes the cursor on both the empty and the filled path once reading is done.
        if (cursor != null) {
            cursor.close();
        }

        return feedInfoList;
    }

    /**
     * Deletes the drafts with this feed id and returns the count the provider reports; the id is
     * added to the URI as a query parameter and quoted by sqlEscapeString in the selection, so 123
     * becomes feed_id='123' and a null id becomes feed_id='null'.
     */
    public static int deleteDraft(Context context, String feedId) {
        Uri.Builder builder = DraftProvider.CONTENT_URI.buildUpon();
        builder.appendQueryParameter(DraftTable.FEED_ID, feedId);
        return context.getContentResolver().delete(builder.build(),
                DraftTable.FEED_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(feedId)), null);
    }
}
