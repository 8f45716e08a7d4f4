/*
 * Discovery-page block that shows up to two featured albums plus a "more" arrow. Construction
 * inflates the layout, wires up clicks and immediately requests the album list; refresh() repeats
 * the request. The service callback turns each reply into a Handler message: success with the
 * album list, a server error with its message, or a request error. The handler then fills one or
 * two slots or hides the whole block. Clicks open the album set, or the detail page of an album
 * whose id was stored by the last successful load.
 */
package cn.dradaria.neoshare.discovery.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.album.AlbumInfo;
import cn.dradaria.neoshare.album.AlbumSetActivity;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.AlbumListResponse;
import cn.dradaria.neoshare.stats.Statistics;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;

import java.util.ArrayList;

public class NeoSpecialAlbum extends LinearLayout implements OnClickListener {

	/**
	 * The tag is sent with each request, but the callback never reads it.
	 */
	private final String requestTag = "request_special_album";

	private LinearLayout album1Layout;
	private ImageView cover1;
	private TextView name1;
	private LinearLayout album2Layout;
	private ImageView cover2;
	private TextView name2;

	/**
	 * These ids are filled from the last successful load and stay 0 until then, so a click that
	 * comes earlier passes 0 as the album id.
	 */
	private int albumId1;
	private int albumId2;

	/**
	 * Message what codes shared by the callback and the handler; the handler's switch cases depend
	 * on them.
	 */
	private final int successCode = 1;
	private final int errorCode = 3;
	private final int serverErrorCode = 4;

	private String logTag = "NeoSpecialAlbum";

	public NeoSpecialAlbum(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public NeoSpecialAlbum(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public NeoSpecialAlbum(Context context) {
		super(context);
		initView();
	}

	public final void refresh() {
		loadAlbums();
	}

	private void initView() {

		AppLog.d(logTag, "init");

		// Inflates into this LinearLayout itself, so the ids below are looked up among its own
		// children.
		inflate(getContext(), R.layout.discovery_special_album, this);
		TextView arrow = (TextView) findViewById(R.id.special_album_arrow);

		album1Layout = (LinearLayout) findViewById(R.id.special_album1);
		cover1 = (ImageView) findViewById(R.id.special_album_cover1);
		name1 = (TextView) findViewById(R.id.special_album_name1);

		album2Layout = (LinearLayout) findViewById(R.id.special_album2);
		cover2 = (ImageView) findViewById(R.id.special_album_cover2);
		name2 = (TextView) findViewById(R.id.special_album_name2);

		arrow.setOnClickListener(this);
		album1Layout.setOnClickListener(this);
		album2Layout.setOnClickListener(this);

		// Every constructor calls this, so a view built from XML starts loading without any action
		// from the caller.
		loadAlbums();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.special_album_arrow:
			Statistics.specialAlbum.clickMore();
			intent.setClass(getContext(), AlbumSetActivity.class);
			// NEW_TASK lets startActivity succeed when getContext() is not an Activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			break;
		case R.id.special_album1:
			Statistics.specialAlbum.clickAlbum();
			intent.setClass(getContext(), AlbumDetailActivity.class);
			intent.putExtra("neo_album_id", albumId1);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			break;
		case R.id.special_album2:
			Statistics.specialAlbum.clickAlbum();
			intent.setClass(getContext(), AlbumDetailActivity.class);
			intent.putExtra("neo_album_id", albumId2);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			break;
		default:
			break;
		}
	}

	// 获取专题相册列表
	private void loadAlbums() {
		CircleService.INSTANCE.requestSpecialAlbums(requestTag, requestListener);
	}

	ServiceCallback requestListener = new ServiceCallback() {
		@Override
		public void onError(ServiceError error, String tag) {
			AppLog.d(logTag, "request error");
			handler.obtainMessage(errorCode).sendToTarget();
		}

		@Override
		public void onSuccess(String response, String tag) {
			// Only code 1 counts as success. Any other code carries the server's error message,
			// although the handler hides the view the same way for both error kinds.
			AlbumListResponse result = new AlbumListResponse();
			result.parse(response);
			Message msg = handler.obtainMessage();
			if (result.getCode() == 1) {
				AppLog.d(logTag, "request success");
				msg.what = successCode;
				msg.obj = result.getAlbums();
			} else {
				AppLog.d(logTag, "request server error");
				msg.what = serverErrorCode;
				msg.obj = result.getErrorMessage();
			}
			// sendToTarget hands the message to the handler's thread, where the views may be
			// changed.
			msg.sendToTarget();
		}
	};

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case successCode:
				@SuppressWarnings("unchecked")
				ArrayList<AlbumInfo> albumList = (ArrayList<AlbumInfo>) msg.obj;
				int albumNumber = albumList.size();
				AppLog.d(logTag, "album size is:" + albumNumber);
				// One album hides the second slot, while two or more fill both slots and anything
				// past index 1 is ignored. For example, 3 albums show the first two.
				if (albumNumber != 0) {
					setVisibility(View.VISIBLE);
					album1Layout.setVisibility(View.VISIBLE);
					ImageLoaderHolder.getImageLoader()
							.displayImage(
								albumList.get(0).getCoverUrl(),
								cover1,
								CommonUtils.getAlbumCoverOptions(),
								null);
					AppLog.d(logTag, "album name1 is:"
							+ albumList.get(0).getName());
					name1.setText(albumList.get(0).getName());
					albumId1 = albumList.get(0).getId();
					if (albumNumber == 1) {
						album2Layout.setVisibility(View.GONE);
					} else {
						album2Layout.setVisibility(View.VISIBLE);
						ImageLoaderHolder.getImageLoader()
								.displayImage(
									albumList.get(1).getCoverUrl(),
									cover2,
									CommonUtils.getAlbumCoverOptions(),
									null);
						name2.setText(albumList.get(1).getName());
						albumId2 = albumList.get(1).getId();
					}
					break;
				}
				// An empty list hides the view like an error does
			case errorCode:
			case serverErrorCode:
				// Hiding this view also hides the "more" arrow inside it, so nothing of the block
				// remains on screen.
				setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}

	};

}
