/*
 * Reads an album push's extra JSON into an album id and a thumbnail URL, and builds the intent
 * that opens the album detail screen when the notification is clicked. parseExtra must run first;
 * before it, both fields are null and the jump intent carries only the source extra.
 */
package cn.dradaria.neoshare.message.model;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumMessage extends SystemMessage {
	private String albumId;
	private String thumbUrl;

	@Override
	public void parseExtra(String model) {
		try {
			JSONObject object = new JSONObject(model);
			String albumUri = object.optString("uri");
			// Only a uri containing "content" is read for an id. ContentUris.parseId takes the
			// numeric last path segment, so a uri ending in /42 gives albumId "42".
			if (!TextUtils.isEmpty(albumUri) && albumUri.indexOf("content") > -1) {
				long id = ContentUris.parseId(Uri.parse(albumUri));
				albumId = id + "";
			}
			// optString gives "" when thumburl is missing.
			thumbUrl = object.optString("thumburl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Intent makeClickJumpIntent() {
		LogUtil2.logErrorTag("album", "--------->makeClickJumpIntent mAlbumId: " + albumId);
		Intent intent = new Intent(XApplication.getContext(), AlbumDetailActivity.class);
		// Integer.valueOf throws when albumId doesn't fit in an int; albumId is null when
		// uri had no content id, and then the id extra is not added.
		if (albumId != null) {
			intent.putExtra("neo_album_id", Integer.valueOf(albumId));
		}
		intent.putExtra("source", "notification");
		return intent;
	}
	
	@Override
	public String getThumbUrl() {
		return thumbUrl;
	}
}
