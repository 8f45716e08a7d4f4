/*
 * Lists the device's local videos for the user to choose from, passing the label and topic details
 * from the launching intent on to the adapter. Videos are fetched through LocalVideoHelper on
 * creation and again on each restart. The list is posted to the handler, which refills mVideos and
 * refreshes the adapter, then asks for thumbnails and refreshes once more when they have loaded.
 */
package cn.dradaria.neoshare.share;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.share.model.LocalVideo;

import java.util.ArrayList;

public class LocalVideoGridActivity extends AbstractActivity {

	private ListView listView;

	VideoGridAdapter mAdapter;

	/**
	 * load local video list data
	 */
	private ArrayList<LocalVideo> mVideos = new ArrayList<LocalVideo>();

	private static final String TAG = LocalVideoGridActivity.class
			.getSimpleName();


	/**
	 * Read from the intent and handed to the adapter as they are; this class does nothing else
	 * with them.
	 */
	private String labelId;
	private String labelName;
	private String subject;
	private String topicName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.verbose(TAG, "flag --> 1");
		setContentView(R.layout.activity_video_grid);
		Intent intent = getIntent();
		labelId = intent.getStringExtra("label_id");
		labelName = intent.getStringExtra("label_name");
		subject = intent.getStringExtra("subject");
		topicName = intent.getStringExtra("topic_name");
		showBackView();
		setTitleText(R.string.local_video);
		AppLog.verbose(TAG, "flag --> 2");
		listView = (ListView) findViewById(R.id.lv_grid_view);
		// The adapter is given mVideos; the handler refills this same list object rather than
		// swapping in a new one.
		mAdapter = new VideoGridAdapter(this, mVideos);
		mAdapter.setLabelInfo(labelId, labelName, subject, topicName);
		listView.setAdapter(mAdapter);
		loadLocalVideos();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AppLog.verbose(TAG, "onRestart");
		// Reloading on restart picks up videos added or removed while the screen was hidden.
		loadLocalVideos();
	}

	private void loadLocalVideos() {
		AppLog.verbose(TAG, "flag --> 3");
		// The Handler is bound to the calling thread, so getLocalVideos runs on that thread as
		// soon as the current message finishes, not in the background.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				ArrayList<LocalVideo> arrayList = LocalVideoHelper.INSTANCE
						.getLocalVideos(false, -1);
				Message msg = handler.obtainMessage(1);
				msg.obj = arrayList;
				handler.sendMessage(msg);
			}
		}, 0);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 1 carries a fresh video list; code 2 only redraws the rows.
			switch (msg.what) {
			case 1:
				@SuppressWarnings("unchecked")
				ArrayList<LocalVideo> videos = (ArrayList<LocalVideo>) msg.obj;
				mVideos.clear();
				AppLog.verbose(TAG, "mVideos size = " + videos.size());
				if (videos.size() > 0) {
					mVideos.addAll(videos);
				} else {
					AppLog.verbose(TAG, "没有本地视频");
				}
				AppLog.verbose(TAG, "flag        6");

				mAdapter.notifyDataSetChanged();
				// The thumbnails are requested only after the list is shown, and the callback
				// redraws the rows once they have loaded.
				LocalVideoHelper.INSTANCE.loadThumbnails(getApplicationContext(),
						mVideos, new LocalVideoHelper.LoadCallback() {
							@Override
							public void onLoaded() {
								mAdapter.notifyDataSetChanged();
							}
						});
				break;
			case 2:
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

}
