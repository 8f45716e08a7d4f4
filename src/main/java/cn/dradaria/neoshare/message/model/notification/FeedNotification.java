/*
 * Reads a feed notice's JSON extra into a Feed. The id comes from a content uri and the thumbnail
 * from thumburl. A click opens the feed detail screen for that id.
 */
package cn.dradaria.neoshare.message.model.notification;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedNotification extends NotificationBase {

  private Feed feed = null;

  public FeedNotification() {
    super();
    feed = new Feed();
    this.setTypeId(1);
  }

  @Override
  public void parseExtra(String data) {
    try {
      JSONObject obj = new JSONObject(data);

      // the feed id is the last path segment of a content uri
      String uri = obj.optString("uri");
      if (!TextUtils.isEmpty(uri)) {
        int index = uri.indexOf("content");
        // A uri without "content" leaves the feed id as the constructor left it, and the intent
        // below sends that value.
        if (index > -1) {

          Uri uri1 = Uri.parse(uri);

          // The numeric last segment is stored as text; for example, a uri ending in /1234 gives
          // "1234".
          String parsedId = ContentUris.parseId(uri1) + "";
          feed.setFeedId(parsedId);
        }
      }
      String baseUrl = obj.optString("thumburl");
      feed.getCover().setThumbUrl(baseUrl);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public Intent makeClickJumpIntent() {
    Intent intent = new Intent(XApplication.getContext(), FeedDetailActivity.class);
    intent.putExtra("source", "notification");
    intent.putExtra("feed_id", feed.getFeedId());
    return intent;
  }

  @Override
  public String getThumbUrl() {
    return feed.getThumbUrl();
  }
}
