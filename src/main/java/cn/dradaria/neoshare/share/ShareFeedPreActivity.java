/*
 * Lets the user compose a photo or video post before sharing it. The post holds the selected media
 * from the launching intent, a caption of at most 1000 characters, remarks for each photo, an
 * optional location and an original-photo choice. The photos list is the shared state:
 * loadIntentData fills it, picker and preview results in onActivityResult extend or replace it,
 * PhotoGridAdapter renders it, and onResume stamps each entry with the feed id and saves a draft
 * through FeedManager. Location flows from locationListener into handler, which moves
 * locationStatus between ready, already and user_disable. onNextClick validates the input, then
 * either uploads a contest entry directly or hands a built Feed to ShareFeedActivity; confirming
 * the back dialog deletes the saved draft.
 */
package cn.dradaria.neoshare.share;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.AppState;
import cn.dradaria.neoshare.LocationSettings;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.LocationHelper;
import cn.dradaria.neoshare.discovery.LocationHelper.LocationListener;
import cn.dradaria.neoshare.discovery.model.Label;
import cn.dradaria.neoshare.discovery.model.LocationInfo;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedManager;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.volley.toolbox.NetworkImageView;
import cn.dradaria.neoshare.service.volley.toolbox.k;
import cn.dradaria.neoshare.share.ShareFeedActivity.ShareStatus;
import cn.dradaria.neoshare.share.upload.UploadFeed;
import cn.dradaria.neoshare.stats.EditStats;
import cn.dradaria.neoshare.util.AppUtils;
import cn.dradaria.neoshare.util.ConfirmDialogFragment;
import cn.dradaria.neoshare.util.UploadSettings;
import cn.dradaria.neoshare.view.ScrowViewEditText;
import cn.dradaria.neoshare.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

/**
 * Acts as its own click listener for the at button and the location view, and as the change
 * listener for the original-photo checkbox.
 */
public class ShareFeedPreActivity extends AbstractActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "ShareFeedPreActivity";
	/**
	 * Recreated by each initThumbList call, including the one made from onNewIntent, so it always
	 * renders the current photos list.
	 */
	private PhotoGridAdapter adapter;
	/**
	 * Compared against the contribute-review action, both to choose the title and to set the
	 * contribute flag in buildFeed.
	 */
	private String action;
	private String actionId;
	String labelId;
	String labelName;
	String contestInnergroupId;
	String subject;
	String topicName;
	private String videoCover;
	/**
	 * The single list shared by the adapter, the draft saved in onResume, buildFeed and
	 * buildUploadFeed; onActivityResult can replace it outright.
	 */
	ArrayList<Photo> photos;
	EditText captionEditText;

	private CheckBox originPhotoCheckBox;

	private String atSign = "@";

	private ImageView atButton;

	/**
	 * Always the inverse of the original-photo checkbox, kept in sync by onCheckedChanged.
	 */
	private boolean compressPhoto = true;

	/**
	 * Read from the intent, created as a random UUID in onResume when still null, and replaced by
	 * the id returned from ShareFeedActivity.
	 */
	String feedId;
	/**
	 * The code treats 2 as a video post (one cover row, no add button, original upload forced);
	 * every other value takes the photo-grid path.
	 */
	private int feedType = 1; // feed type, default 1
	private int videoTime = 0;
	private boolean encodeVideo = true;
	private boolean trimVideo = false;
	private int startTime;
	private int endTime;
	private String videoUrl;
	/**
	 * ready means locating is on but has no fix yet, already means a fix is stored, and
	 * user_disable means the user turned location off.
	 */
	private ShareFeedActivity.ShareStatus locationStatus;

	private ListView thumbListView;

	/**
	 * Only forwarded to the image picker; this class never enforces it.
	 */
	int maxSelectedPhotoNum;

	/**
	 * Chooses the publish button and the direct-upload branch; onNextClick clears it once the
	 * upload is scheduled, so a later tap takes the ShareFeedActivity branch.
	 */
	boolean fromContestActivity;
	private LocationInfo locationResult;

	private String longitude;

	private String latitude;
	private String locationName;
	/**
	 * Built on every onResume; onNextClick reads its feed id for the next screen.
	 */
	private UploadFeed feedModel;

	private TextView locationView;
	private String locationZone;
    /**
     * Location callback that only classifies the result and posts message 22 or 23; all view
     * updates happen in handler.
     */
    private LocationListener locationListener= new LocationListener() {

		@Override
		public void onLocated(LocationInfo data) {
			// A fix is rejected when there is no data, when both coordinates are the string "0.0",
			// or when the zone is empty.
			if (data == null
					|| ("0.0".equals(data.getLatitude()) && "0.0".equals(data.getLongitude()) || TextUtils
							.isEmpty(data.getZone()))) {
				handler.sendEmptyMessage(23);
			} else {
				handler.sendEmptyMessage(22);
				locationResult = data;
			}
		}
	};
	/**
	 * Called on pause, on destroy and when the user disables location, so the helper stops
	 * reporting to this activity.
	 */
	public void stopLocating() {

        LocationHelper.getInstance().removeListener(locationListener);
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs on that
     * thread and may touch views.
     */
    Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Turns location off: it resets the icon and text, persists the setting as false and
			// stops updates, so later resumes no longer start locating.
			case 0x13:
				locationView.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.before_positioning, 0, 0, 0);
				AppLog.debug(TAG, "location handler,setLocationValue");
                LocationSettings.setLocationValue(false);
				locationView.setText(getResources().getString(
						R.string.insert_location));
				locationStatus = ShareStatus.user_disable;
                stopLocating();
				break;
			// Address chosen on the confirmation screen; onNextClick prefers it over the zone.
			case 0x14:
				locationName = (String) msg.obj;
				AppLog.debug(TAG, "change location=" + locationName);
				locationView.setText(locationName);
				break;
			// Stores the accepted fix from locationResult; switching to already lets a later tap
			// on the location view open the confirmation screen.
			case 22:
				AppLog.debug(
						TAG,
						"locateCallback,model=" + locationResult.getLatitude() + ";"
								+ locationResult.getLongitude());
				locationView.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.positioning, 0, 0, 0);
				locationZone = locationResult.getZone();
				locationView.setText(locationResult.getZone());
				latitude = locationResult.getLatitude();
				longitude = locationResult.getLongitude();
				AppLog.debug(TAG, "lattitude : " + latitude);
				AppLog.debug(TAG, "longtitude : " + longitude);
				locationStatus = ShareStatus.already;
				break;
			// Only logged, so the status stays ready and the view keeps its hint text.
			case 23:
				AppLog.debug(TAG, "locate error!");
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle arg0) {

		super.onCreate(arg0);
		setContentView(R.layout.select_image_layout2);
		// Must run before the title and buttons are chosen, because it sets action and
		// fromContestActivity.
		loadIntentData();
		initActionBar();
		if ("cn.dradaria.neoshare.contribute_riview".equals(action)) {
			setTitleText(R.string.expert_review_contribute);
		} else {
			setTitleText(R.string.publish);
		}
		if (fromContestActivity) {
			showPublishButton();
		} else {
			showNextButton();
		}
		captionEditText = (EditText) findViewById(R.id.image_title_content);
		// Caps the caption at 1000 characters while the user types.
		captionEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				Editable mEditable = captionEditText.getText();
				// Example: pasting text that makes 1005 characters with the cursor at 1003 cuts it
				// to 1000 and moves the cursor to 1000; setText calls this watcher again, but the
				// length is now 1000, so it does not recurse further.
				if (mEditable.length() > 1000) {
					int selEndIndex = Selection.getSelectionEnd(mEditable);
					String str = mEditable.toString();
					captionEditText.setText(str.substring(0, 1000));
					mEditable = captionEditText.getText();
					int newLen = mEditable.length();
					if (selEndIndex > newLen) {
						selEndIndex = mEditable.length();
					}
					Selection.setSelection(mEditable, selEndIndex);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// leftNum reaches 0 at exactly 1000 characters, so the toast already shows when
				// the limit is hit, not only after truncation.
				int leftNum = 1000 - arg0.length();
				AppLog.debug(TAG, "afterTextChanged,leftnum=" + leftNum
						+ ";arg0.length()" + arg0.length());
				if (leftNum <= 0) {
					ToastUtil.show(R.string.max_desc_word_count);
				}

			}
		});
		// The add-image button sends the current caption as "title", so a caption typed before
		// opening the picker is restored here.
		String title = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			captionEditText.setText(title);
		}
		atButton = (ImageView) findViewById(R.id.at);
		atButton.setOnClickListener(this);
		locationView = (TextView) findViewById(R.id.location);
		originPhotoCheckBox = (CheckBox) findViewById(R.id.origin_photo_upload);
		originPhotoCheckBox.setOnCheckedChangeListener(this);

		initThumbList();

			// Picks the starting location state; with no settings instance, location is treated as
			// enabled.
			if (LocationSettings.INSTANCE != null) {
				if (LocationSettings.getLocationValue()) {
					locationStatus = ShareStatus.ready;
					locationView.setText(R.string.postion_instruct);
				} else {
					locationStatus = ShareStatus.user_disable;
					locationView.setText(getResources().getString(
							R.string.insert_location));

				}
			} else {
				locationStatus = ShareStatus.ready;
				locationView.setText(R.string.postion_instruct);
			}

		AppLog.debug(TAG, "setting getLocationValues=" + LocationSettings.getLocationValue());
		AppLog.debug(TAG, "initLocationView,mStatus=" + locationStatus);
		locationView.setOnClickListener(this);

		// A video is always uploaded as original. Because the change listener is attached above,
		// any state change made here also updates compressPhoto.
		if (feedType == 2) {
			originPhotoCheckBox.setChecked(true);
			originPhotoCheckBox.setVisibility(View.GONE);

		} else {
			originPhotoCheckBox.setChecked(UploadSettings.isOriginPhotoUpload());
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Locating starts only while the setting is on and no fix or opt-out is recorded yet.
		if (LocationSettings.getLocationValue()
				&& locationStatus == ShareStatus.ready) {
			startLocating();
		}

		AppLog.info("shareFeedPreActivity onResume");
		UploadFeed.Builder builder = new UploadFeed.Builder();
		if (feedId == null) {
			feedId = UUID.randomUUID().toString();
			AppLog.info("shareFeedPreActivity onResume,it is a new feed:" + feedId);
		}

		// every photo gets the feed id before the feed is built
		for (Photo temp : photos) {
			temp.setFeedId(feedId);
		}

		// The draft is rebuilt and saved on every resume, so it reflects photos added or removed
		// on screens that have since returned.
		builder.setFeedId(feedId).setFeedType(Integer.toString(feedType))
				.setVideoTime(Integer.toString(videoTime)).setPhotos(photos).setEncode(encodeVideo)
				.setTrim(trimVideo).setStartTime(startTime).setEndTime(endTime).setSubject(subject)
				.setTopicName(topicName);
		feedModel = builder.build();
		FeedManager.INSTANCE.saveFeed(feedModel);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppLog.info(TAG, "onNewIntent");
		// Replacing the stored intent makes loadIntentData read the new extras; a new adapter then
		// shows the replaced photos list.
		setIntent(intent);
		loadIntentData();
		initThumbList();
	}

	@Override
	protected void onPause() {
		// Mirrors the onResume condition, so updates stop only when onResume could have started
		// them.
		if (LocationSettings.getLocationValue()
				&& locationStatus == ShareStatus.ready) {
			stopLocating();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Removes the listener unconditionally, covering a locate started from onClick.
		stopLocating();
		super.onDestroy();
	}

	/**
	 * A false result means the request did not start; onClick then shows an error toast.
	 */
	private boolean startLocating() {
        return LocationHelper.getInstance().requestLocation(locationListener);
    }

	/**
	 * Fills photos and the post settings from the current intent, in one of three ways:
	 * third-party paths, a video, or a prepared photo list.
	 */
	private void loadIntentData() {
		action = getIntent().getAction();
		// Shares from another app arrive as raw paths; invalid images are dropped and one toast
		// reports that some were skipped.
		if (getIntent().getBooleanExtra("FROM_THIRDPARTY", false)) {
			List<String> paths = getIntent().getStringArrayListExtra("paths");
			photos = new ArrayList<Photo>();

			boolean error = false;
			for (String path : paths) {
				if (AlbumHelper.isValidImage(path)){
					AppLog.debug(TAG, "completed: path = " + path);
					// feedId can still be null on the first load; onResume sets the feed id on
					// every photo afterwards.
					Photo photo = FeedManager.INSTANCE.createPhoto(path, feedId);
					photos.add(photo);
				}else {
					error = true;
				}
			}
			if (error) {
				ToastUtil.show(getResources().getString(R.string.bmp_not_valid));
			}
		} else {
			Intent intent = getIntent();
			Bundle params = intent.getExtras();
			feedId = intent.getStringExtra("feed_id");
			// FEED_TYPE defaults to 1, a photo post.
			feedType = intent.getIntExtra("FEED_TYPE", 1);
			if (feedType == 2) {
				videoTime = getIntent().getIntExtra("VIDEO_TIME", 0);
				photos = new ArrayList<Photo>();
				videoCover = getIntent().getStringExtra("VIDEO_COVER");
				// For a video the list holds the cover first and the video file second; the
				// adapter shows only the first entry.
				Photo photo = FeedManager.INSTANCE.createPhoto(videoCover, feedId);
				photos.add(photo);
				videoUrl = getIntent().getStringExtra("VIDEO_URL");
				AppLog.debug(TAG, "video path = " + videoUrl);
				encodeVideo = getIntent().getBooleanExtra("ENCODE", true);
				trimVideo = getIntent().getBooleanExtra("TRIM", false);
				startTime = getIntent().getIntExtra("START_TIME", 0);
				endTime = getIntent().getIntExtra("END_TIME", 0);

				//int: 0 is right and 1 is error
				int videoFlag = 0;
				if (AlbumHelper.isValidVideo(videoUrl)){
					AppLog.debug(TAG, "completed: path = " + videoUrl);
					Photo video = FeedManager.INSTANCE.createPhoto(videoUrl, feedId);
					photos.add(video);
				}else {
					videoFlag = 1;
				}

				// An invalid video empties the whole list, cover included, so onNextClick refuses
				// with the no-photo toast.
				if (videoFlag == 1) {
					ToastUtil.show(getResources().getString(R.string.video_not_valid));
					photos.clear();
				}
			} else {
				// Prepared photo lists arrive as parcelables under "selected_photos".
				photos = params.getParcelableArrayList("selected_photos");
			}
		}
		// These extras are read for every source, third-party shares included.
		Intent intent = getIntent();
		if (intent != null) {
			actionId = intent.getStringExtra("action_id");
			labelId = intent.getStringExtra("label_id");
			labelName = intent.getStringExtra("label_name");
			contestInnergroupId = intent.getStringExtra("contest_innergroup_id");
			maxSelectedPhotoNum = intent.getIntExtra(
					"max_selected_photo_num", 9);
			fromContestActivity = intent.getBooleanExtra(
					"from_contest_activity", false);
			subject = intent.getStringExtra("subject");
			topicName = intent.getStringExtra("topic_name");
			AppLog.debug(TAG, "labelId=" + labelId + ";labelname=" + labelName
					+ "mInternalGroupId=" + contestInnergroupId + "mSubjectId="
					+ subject + "mSubjectName=" + topicName);
		}
	}

	@Override
	protected final void onNextClick() {
		AppLog.debug(TAG, "onNextClick");
		// Checks run in order: at least one photo, a caption of 1 to 1000 characters that is not
		// only whitespace, then an existing file for each photo. The first failure shows a toast
		// and stops.
		if (photos == null || photos.size() == 0) {
			ToastUtil.show(R.string.no_selected_photo);
			return;
		}
		String caption = getCaption();

		boolean captionValid = true;
		if(caption.length()>1000){
            ToastUtil.show(R.string.caption_is_longth);
            captionValid =false;
		} else if (TextUtils.isEmpty(caption) || (TextUtils.getTrimmedLength(caption)==0 )) {
			ToastUtil.show(R.string.caption_is_short);
			captionValid = false;
		}
		if (!captionValid) {
			return;
		}

		// Stops at the first photo whose path is empty or whose file no longer exists on disk.
		for (int i = 0; i < photos.size(); i++) {

			String errorMsg = getString(R.string.upload_error_file_not_exits);

			String path = photos.get(i).getPath();

			if (TextUtils.isEmpty(path)) {
				ToastUtil.show(errorMsg);
				return;
			} else {
				File file = new File(path);
				AppLog.info(TAG, "jumpToNextSetup mFilePaths:" + file.getAbsolutePath());
				if (!file.exists()) {
					ToastUtil.show(errorMsg);
					return;
				}
			}

		}
		AppLog.debug(TAG, "onNextClick,innergroupid=" + contestInnergroupId);
		if (fromContestActivity) {
			AppLog.debug(TAG, "startUpload feed");
			// The upload is built 100 ms later on the main thread, so it reads the caption and
			// photos as they are at that moment.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					UploadFeed upload = buildUploadFeed();
					FeedManager.INSTANCE.upload(upload);
					AppState.getInstance().onFeedUploadStarted();
				}
			}, 100);
			fromContestActivity = false;
		} else {

			if (photos == null || photos.size() == 0) {
				ToastUtil.show(R.string.no_selected_photo);
				return;
			}
			// Non-contest posts go to ShareFeedActivity for the final step; its result comes back
			// as request 39.
			Feed feed = buildFeed();
			AppLog.debug(TAG, "buildPreFeed,feed photo number=" + feed.getPhotoCount());
			Intent intent = new Intent(ShareFeedPreActivity.this,
					ShareFeedActivity.class);
			Bundle params = new Bundle();
			params.putParcelable("FEED", feed);
			intent.putExtras(params);
			// Coordinates are sent only once a fix is stored; the confirmed address wins, and the
			// zone is sent when the address is empty.
			if (locationStatus == ShareStatus.already) {
				if (TextUtils.isEmpty(locationName)) {
					intent.putExtra("location", locationZone);
				} else {
					intent.putExtra("location", locationName);
				}
				intent.putExtra("lattitude", latitude);
				intent.putExtra("longtitude", longitude);
			}

			intent.putExtra("compressPhoto", compressPhoto);
			// feedModel was built in onResume with the same feedId, so both ids match here.
			intent.putExtra("feed_id", feedModel.getFeedId());
			intent.putExtra("feedtype", feedType);
			intent.putExtra("videotime", videoTime);
			intent.putExtra("subject", subject);
			intent.putExtra("topic_name", topicName);

			intent.putExtra("ENCODE", encodeVideo);
			intent.putExtra("TRIM", trimVideo);
			intent.putExtra("START_TIME", startTime);
			intent.putExtra("END_TIME", endTime);
			startActivityForResult(intent, 39);
		}
	}

	/**
	 * Builds the upload request for a contest entry from the current screen state.
	 */
	UploadFeed buildUploadFeed() {
		UploadFeed upload = null;

		try {
			Feed feed = buildFeed();
			UploadFeed.Builder builder = new UploadFeed.Builder();
			List<Label> labels = new ArrayList<Label>();
			// Exactly one label is attached: the launching label, typed as an external activity.
			Label label = new Label(labelId, labelName);
			label.setType("external_activity");
			labels.add(label);

			String labelstring = Label.toJson(labels);
			builder.setUserId(LoginHelper.getUserId(this))
					.setToken(LoginHelper.getToken(this))
					.setLatitude(String.valueOf(latitude))
					.setLongitude(String.valueOf(longitude))
					.setAddress(locationName)
					.setCompressPhoto(true)
					.setFeedId(feedId)
					.setLabels(labelstring)
					.setCompressPhoto(compressPhoto)
					.setGroupIds(labelId + "," + contestInnergroupId)
					.setCaption(feed.getCaption()).setContestFeed()
					.setFeedType("1").setSubject(subject).setTopicName(topicName);

			if ("1".equals(feed.getContribute())) {
				builder.setContribute("1");
			}

			for (Photo photo : photos) {

				AppLog.debug(TAG, "---------photo id=" + photo.getId()
						+ "compress photoid=" + photo.getCompressPhotoId());
			}
			builder.setPhotos(photos);
			upload = builder.build();
		} catch (JSONException e) {
		}

		return upload;
	}

	/**
	 * Returns the raw caption with nothing trimmed, so the 1000-character check counts spaces too.
	 */
	String getCaption() {
		String captionValue = captionEditText.getText().toString();

		return captionValue == null ? "" : captionValue;
	}

	private void initThumbList() {
		thumbListView = (ListView) findViewById(R.id.upload_thum_img_view);
		adapter = new PhotoGridAdapter(this);
		thumbListView.setAdapter(adapter);
		thumbListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				AppLog.debug(TAG, "onScrollStateChanged,scrollState=" + arg1);
				// Scrolling the grid hides the soft keyboard when any view has focus, such as a
				// remark field.
				if(null!=getCurrentFocus()){
					InputMethodManager imm = (InputMethodManager) getApplicationContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}
		});
	}

	/**
	 * Renders photos as thumbnail rows with editable remarks, plus a trailing add button while
	 * fewer than 9 photos are selected.
	 */
	final class PhotoGridAdapter extends BaseAdapter {
		public Context context;
		private LayoutInflater inflater;
		private int columnCount;
		private int itemWidth;
		private final int TYPE_DATA_ITEM = 0;
		private final int TYPE_ADD_BUTTON = 1;

		protected k imageLoader = k.a();

		/**
		 * The public constructor delegates here. The item width is computed once from the screen
		 * width, so it does not follow a later change in screen width.
		 */
		@SuppressWarnings("unused")
		private PhotoGridAdapter(Context context, byte unused) {
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			columnCount = 3;
			DisplayMetrics screen = this.context.getResources()
					.getDisplayMetrics();

			int marge = (int) this.context.getResources().getDimension(
					R.dimen.margin_12);
			// For 3 columns with 4 margins: width 1080 px and margin 35 px give 940 / 3 = 313,
			// remainder 1, so the width is rounded up to 314.
			int itemTemp = (screen.widthPixels - (columnCount + 1) * marge)
					% columnCount;
			itemWidth = (screen.widthPixels - marge * (columnCount + 1))
					/ columnCount;
			if (itemTemp != 0) {
				itemWidth++;
			}
		}

		public PhotoGridAdapter(Context context) {

			this(context, (byte) 0);
		}

		/**
		 * A video post always has one row. Otherwise the count is the number of photos, plus 1
		 * while below 9: 4 photos give 5 rows, 9 photos give 9.
		 */
		public final int getCount() {
			int count = 0;
			if (feedType == 2) {
				count = 1;
			} else {
				if (photos != null && photos.size() > 0) {
					count = photos.size();
				}
				AppLog.debug(TAG, "get count=" + count);
				if (photos.size() < 9) {
					count = count + 1;
				}
			}

			return count;
		}

		public final Object getItem(int position) {
			return photos.get(position);
		}

		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Positions past the photos are the add button, which exists only while there are fewer
		 * than 9 photos.
		 */
		public final int getItemViewType(int position) {
			int count = photos.size();
			if (count < 9) {
				if (position < count) {
					return TYPE_DATA_ITEM;
				} else {
					return TYPE_ADD_BUTTON;
				}
			} else {
				return TYPE_DATA_ITEM;
			}
		}

		public final View getView(int position, View convertView,
				ViewGroup parent) {
			// Focus is cleared before binding, so a reused remark field that held focus does not
			// keep the cursor while its text is replaced.
			View curFocus = getCurrentFocus();
			if (null != curFocus) {
				curFocus.clearFocus();
			}
			int type = getItemViewType(position);
			AppLog.debug(TAG, "getView,position=" + position + ";itemType=" + type);
			switch (type) {
			case TYPE_DATA_ITEM:
				ViewHolder holder;
				AppLog.debug(TAG, "getView,TYPE_DATA_ITEM,position=" + position);
				if (convertView != null
						&& convertView.getId() == R.layout.grid_item) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.grid_item, null);
					holder.image = (NetworkImageView) convertView
							.findViewById(R.id.drag_handle_id);
					holder.image.setMinimumHeight(itemWidth);
					holder.image.setMinimumWidth(itemWidth);
					holder.remarkEditText = (ScrowViewEditText) convertView
							.findViewById(R.id.photo_remark);

					holder.gifVideoIcon = (ImageView) convertView
							.findViewById(R.id.gif_video_icon);
					convertView.setTag(holder);
				}
				final Photo currentPhoto = photos.get(position);

				// Video row: it shows the cover thumbnail and turns the remark field into a
				// read-only duration label.
				if (feedType == 2) {
					AppLog.debug(TAG, "displayImage url:" + currentPhoto.getPath()
							+ ";pos=" + position);
					holder.image.a(
							"file:///" + currentPhoto.getPath(), k.a(),
							itemWidth, itemWidth);

					RelativeLayout.LayoutParams lp = 
							(RelativeLayout.LayoutParams) holder.remarkEditText.getLayoutParams();
					// setMargins takes pixels, so the 24 px left margin looks different at
					// different densities.
					lp.setMargins(24, 0, 0, 0);
					holder.remarkEditText.setLayoutParams(lp);
					holder.remarkEditText
							.setGravity(Gravity.LEFT |Gravity.CENTER_VERTICAL);
					String videoText = getString(R.string.video_time)
							+ AppUtils.formatVideoTime(context, videoTime);
					holder.remarkEditText.setText(videoText);
					holder.remarkEditText.setEnabled(false);
					break;
				} else {
					holder.gifVideoIcon.setVisibility(View.GONE);
					// Tapping a thumbnail opens the preview on that position with the full list;
					// the edited list returns as request 2.
					holder.image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent sharePhotoPreview = new Intent(
									ShareFeedPreActivity.this,
									MulitUploadPreviewActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("position", position);
							bundle.putParcelableArrayList(
									"selected_photos", photos);
							sharePhotoPreview.putExtra(
									"is_show_selected_photos", true);
							sharePhotoPreview.putExtras(bundle);
							startActivityForResult(
									sharePhotoPreview,
									2);

						}
					});
					AppLog.debug(TAG, "displayImage url:" + currentPhoto.getPath()
							+ ";pos=" + position);
					holder.image.a(
							"file:///" + currentPhoto.getPath(), k.a(),
							itemWidth, itemWidth);

					holder.remarkEditText
							.addTextChangedListener(new TextWatcher() {

								@Override
								public void onTextChanged(CharSequence arg0,
										int arg1, int arg2, int arg3) {
									AppLog.debug(TAG, "onTextChanged,position="
											+ position + ";text=" + arg0);
									// The remark is written to the Photo on every keystroke, so it
									// travels with photos into the draft, the Feed and the upload.
									currentPhoto.setRemark(arg0.toString());
									Editable mEditable = holder.remarkEditText
											.getText();
									// Same 1000-character cap as the caption; the inner setText
									// calls this watcher again at exactly 1000 and stops there.
									if (mEditable.length() > 1000) {
										int selEndIndex = Selection
												.getSelectionEnd(mEditable);
										String str = mEditable.toString();
										holder.remarkEditText.setText(str
												.substring(0, 1000));
										mEditable = holder.remarkEditText
												.getText();
										int newLen = mEditable.length();
										AppLog.debug(TAG,
												"onTextChanged,newlen="
														+ newLen);
										AppLog.debug(TAG,
												"onTextChanged,selectionEnd="
														+ selEndIndex);
										if (selEndIndex > newLen) {
											selEndIndex = mEditable.length();
										}
										AppLog.debug(TAG,
												"onTextChanged,----selectionEnd="
														+ selEndIndex);
										Selection.setSelection(mEditable,
												selEndIndex);
									}
								}

								@Override
								public void beforeTextChanged(
										CharSequence arg0, int arg1,
										int arg2, int arg3) {
									AppLog.debug(TAG, "beforeTextChanged,position="
											+ position);
								}

								@Override
								public void afterTextChanged(Editable arg0) {
									AppLog.debug(TAG, "afterTextChanged,position="
											+ position);
									int leftNum = 1000 - currentPhoto.getRemark().length();
									AppLog.debug(TAG,
											"afterTextChanged,leftnum="
													+ leftNum 
                                                    + "remark length="
													+ currentPhoto.getRemark().length());
									AppLog.debug("textview isFocused="+holder.remarkEditText.isFocused());
									// The focus test keeps the toast from showing when a long
									// remark is set during binding, rather than typed.
									if (leftNum <= 0 && holder.remarkEditText.isFocused()) {
										ToastUtil.show(R.string.max_desc_word_count);
									}
								}
							});

                    AppLog.debug(TAG, "remark=" + currentPhoto.getRemark());
					// Setting a saved remark runs the watcher above, which writes the same text
					// back to the Photo.
					if (!TextUtils.isEmpty(currentPhoto.getRemark())) {
						holder.remarkEditText.setText(currentPhoto.getRemark());

					} else {
						holder.remarkEditText.setHint(R.string.image_desc);
					}
					break;
				}
			// Only photo posts get a working add button; other feed types get an empty view.
			case TYPE_ADD_BUTTON:
				if (feedType == 1) {
					AppLog.debug(TAG,
							"getView,SELECT_IMAGE_BUTTON,position=" + position);
					if (convertView != null
							&& convertView.getId() == R.layout.add_image_layout) {
						convertView.getTag();
					} else {
						ViewHolder addHolder = new ViewHolder();
						convertView = inflater.inflate(
								R.layout.add_image_layout, null);
						addHolder.addImageView = convertView
								.findViewById(R.id.add_image);
						convertView.setTag(addHolder);
						addHolder.addImageView
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent imgGridIntent = new Intent();
										imgGridIntent.setClass(
												ShareFeedPreActivity.this,
												ImageGridActivity.class);
										// The picker is told one more than the free slots: 4
										// photos give 9 - 4 + 1 = 6.
										int number = 9 - photos.size() + 1;
										imgGridIntent.putExtra(
												"number",
												number);
										imgGridIntent.putExtra(
												"label_id", labelId);
										imgGridIntent.putExtra(
												"label_name",
												labelName);
										imgGridIntent.putExtra(
												"subject", subject);
										imgGridIntent.putExtra(
												"topic_name",
												topicName);
										imgGridIntent
												.putExtra(
														"contest_innergroup_id",
														contestInnergroupId);

										imgGridIntent
												.putExtra(
														"max_selected_photo_num",
														maxSelectedPhotoNum);

										imgGridIntent
												.putExtra(
														"from_contest_activity",
														fromContestActivity);
										Bundle grameBun = new Bundle();
										grameBun.putParcelableArrayList(
												"selected_photos", photos);
										imgGridIntent.putExtras(grameBun);
										// The caption goes along so onCreate can restore it when
										// the picker starts this activity again.
										imgGridIntent.putExtra("title",
												getCaption());
										imgGridIntent.putExtra(
												"feed_id", feedId);
										AppLog.debug(TAG, "add image ,title="
												+ getCaption());
										startActivityForResult(imgGridIntent,
												1);
									}

								});
					}
				} else {
					return new View(context);
				}
				break;
			default:
				break;
			}
			return convertView;
		}

		/**
		 * Caches the row's subviews; add-button rows use only addImageView.
		 */
		public final class ViewHolder {
			NetworkImageView image;
			ScrowViewEditText remarkEditText;
			View addImageView;
			ImageView gifVideoIcon;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.debug(TAG, "onActivityResult,requestCode=" + requestCode
				+ ";resultCode=" + resultCode);
		switch (requestCode) {
		// Picker result: new paths are merged without duplicates. This is done for any result
		// code, as long as data is present.
		case 1:
			if (data != null) {
				addThumbData(data.getExtras().getStringArrayList("paths"));
				adapter.notifyDataSetChanged();
			}
			break;
		
		// Preview result: the returned list replaces photos entirely, keeping removals and edits
		// made there.
		case 2:
			if (data != null && resultCode == Activity.RESULT_OK) {
				photos = data.getExtras().getParcelableArrayList(
						"selected_photos");
				AppLog.debug(TAG, "EDIT_SELSECT_PHOTO,photo size=" + photos.size());
				adapter.notifyDataSetChanged();
			}
			break;
		// Location confirmation: result 17 disables location like a tap in the ready state, and 18
		// takes the address the user picked.
		case 21:
			Message msg = handler.obtainMessage();
			switch (resultCode) {
			case 17:
				handler.sendEmptyMessage(0x13);
				locationName = "";
				break;
			case 18:
				if (data != null) {
					msg.what = 0x14;
					Bundle bundle = data.getExtras();
					msg.obj = bundle.getString("address");
					AppLog.debug(TAG, "change location:" + (String) msg.obj);
					handler.sendMessage(msg);
				}
				break;
			default:
				break;
			}
			break;
		// Keeps the id ShareFeedActivity used; a missing id leaves feedId null, and onResume then
		// creates a new UUID.
		case 39:
			AppLog.debug(TAG, "requestCode=REQUEST_SHARE_FEED");
			if (data != null) {
				feedId = data.getStringExtra("feed_id");
			}
			break;
		// Completes the at-mention: onClick already put "@" at the cursor, so caption "hi @" with
		// the cursor at 4 becomes "hi @name ".
		case 38:
			if (data != null && resultCode == Activity.RESULT_OK) {
				EditStats.onAtPersonSelected();
				String name = data
						.getStringExtra("nickName")
						+ " ";

				int index = captionEditText.getSelectionStart();
				if (index >= 0) {
					Editable editable = captionEditText.getText();
					editable.insert(index, name);
				} else {
					captionEditText.append(name);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Duplicates are found by exact path string, so the same file under two spellings counts
	 * twice.
	 */
	private boolean containsPhoto(String path) {
		for (Photo photo : photos) {
			if (photo.getPath().equals(path)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the picked paths in order, skipping any path already present; a Photo is still created
	 * for each duplicate, then discarded.
	 */
	private void addThumbData(ArrayList<String> data) {
		AppLog.debug(TAG, "addThumbData,data size=" + data.size());
		if (data != null && data.size() > 0) {

			for (String path : data) {
				Photo photo = FeedManager.INSTANCE.createPhoto(path, feedId);
				if (!containsPhoto(path)) {
					photos.add(photo);
				}
			}
		}
		AppLog.debug(TAG, "addThumbData,photo size=" + photos.size());
	}

	/**
	 * Snapshots the current labels, action, photos, video data and caption into a Feed; the photos
	 * list itself is set, not a copy made here.
	 */
	private Feed buildFeed() {

		Feed feed = new Feed();
		feed.setLabelId(labelId);
		feed.setLabelName(labelName);
		feed.setActionId(actionId);
		feed.setPhotos(photos);
		feed.setVideoTime(videoTime);
		feed.setFeedType(feedType);
		feed.setCaption(getCaption());
		if ("cn.dradaria.neoshare.contribute_riview".equals(action)) {
			feed.setContribute("1");
		}
		return feed;
	}


	/**
	 * Asks for confirmation before leaving; any dialog already tagged "dialog" is removed first so
	 * only one is shown.
	 */
	@Override
	public void onBackPressed() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		DialogFragment dialogFragment = ConfirmDialogFragment
				.newInstance(getString(R.string.upload_photo_give_up),
						getString(R.string.comfirm), getString(R.string.cancel),
						new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// Confirming deletes the draft that onResume saved under feedId,
								// then closes the screen; cancel does nothing.
								UmengEventTracker.UpLoadPhotoEvents.postCancelClick();
								FeedManager.INSTANCE.deleteFeed(feedId);
								finish();
							}
						}, new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {

							}
						});
		dialogFragment.show(ft, "dialog");
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.at:
			// getSelectionStart is -1 when the field has no cursor, in which case "@" is appended
			// at the end.
			int index = captionEditText.getSelectionStart();
			if (index >= 0) {
				Editable editable = captionEditText.getText();
				editable.insert(index, atSign);
			} else {
				captionEditText.append(atSign);
			}
			Intent intent = new Intent(ShareFeedPreActivity.this,
					SelectAtPersonActivity.class);
			startActivityForResult(intent,
					38);
			UmengEventTracker.UpLoadPhotoEvents.atUser();
			break;
		case R.id.location:
			UmengEventTracker.UpLoadPhotoEvents.selectLocation();
			AppLog.debug(TAG, "location view,onclick,status=" + locationStatus);
			// A tap while ready turns location off. With the setting off, it starts locating again
			// and turns the setting on. With a stored fix, it opens the confirmation screen.
			if (locationStatus == ShareStatus.ready) {
				handler.sendEmptyMessage(0x13);
				locationName = "";
			} else {
				if (!LocationSettings.getLocationValue()) {
					if (!startLocating()) {
						ToastUtil.show(R.string.error_location);
					} else {
						locationView.setText(R.string.postion_instruct);
					}
					// The status becomes ready even when the request failed, so the next tap takes
					// the turn-off path.
					locationStatus = ShareStatus.ready;
                    LocationSettings.setLocationValue(true);
				} else if (locationStatus == ShareStatus.already) {

					Intent intent1 = new Intent(this,
							LocationConfirmActivity.class);
					// The stored coordinates are strings, and Double.valueOf parses them for the
					// confirmation screen.
					intent1.putExtra("long", Double.valueOf(longitude));
					intent1.putExtra("lati", Double.valueOf(latitude));
					intent1.putExtra("address", locationName);
					intent1.putExtra("location_zone", locationZone);
					AppLog.debug(TAG, "mLongtitude=" + longitude + ";mLattitude="
							+ latitude + ";mLocationString=" + locationName
							+ ";mLocationZone=" + locationZone);

					startActivityForResult(intent1,
							21);
					EditStats.onLocationConfirm();
				}
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
		if (compoundButton != null) {
			switch (compoundButton.getId()) {
			case R.id.origin_photo_upload:
				// Checked means upload the original, so compression is turned off.
				compressPhoto = !check;
				break;
			default:
				break;
			}
		}
	}

}
