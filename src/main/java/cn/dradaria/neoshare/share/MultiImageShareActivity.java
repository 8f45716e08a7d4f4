/*
 * Builds the screen where the user captions and shares up to nine photos. onCreate reads the
 * chosen paths from the launching intent and fills a thumbnail grid. It also requests label,
 * activity and topic chips from RequestManager and restores each share-target toggle from
 * LoginUtils. Network callbacks post to TagHandler, and location and Weibo login results post to
 * MainHandler, so every view change runs on the main thread. The action button validates the
 * caption and runs ShareTask, which on success builds a FeedSender.FeedInfo from the grid items,
 * chips, location and toggles, hands it to FeedManager and closes the screen.
 */
package cn.dradaria.neoshare.share;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SettingManager;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.analytics.Analytics;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.discovery.Label;
import cn.dradaria.neoshare.discovery.LocationUpdateListener;
import cn.dradaria.neoshare.discovery.Topic;
import cn.dradaria.neoshare.feed.Active;
import cn.dradaria.neoshare.feed.FeedManager;
import cn.dradaria.neoshare.feed.FeedSender;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.login.SinaLoginInfo;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.HttpCallback;
import cn.dradaria.neoshare.service.http.HttpResponse;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.service.json.ActivityParser;
import cn.dradaria.neoshare.service.parser.LabelListParser;
import cn.dradaria.neoshare.service.parser.ResultParser;
import cn.dradaria.neoshare.service.parser.TopicListParser;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.utils.BitmapUtils;
import cn.dradaria.neoshare.utils.ConfirmDialog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.CustomToast;
import cn.dradaria.neoshare.view.LinewrapLayout;
import cn.dradaria.neoshare.view.NoScrollGridView;

import com.amap.api.location.LocationManagerProxy;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import cn.dradaria.neoshare.share.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Acts as its own TextWatcher for the caption counter, its own click listener for the
 * share-target, location and @ controls, and its own checked listener for the original-photo box.
 */
@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MultiImageShareActivity extends AbstractActivity implements
		TextWatcher, OnClickListener, OnCheckedChangeListener {
	private static final String TAG = "ShareFragment";
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	private static final int DESC_MAX_WORDSCOUNT = 1000;
	/**
	 * Captions shorter than this block sharing in meetUploadCondition.
	 */
	private static final int DESC_MIN_WORDSCOUNT = 3;
	/**
	 * Upper caption limit, used both by the remaining-characters counter and by
	 * meetUploadCondition; the per-photo remark editor repeats the same 1000 as a literal.
	 */
	private static final int PHOTO_DESC_MAX_WORDSCOUNT = 1000;
	/**
	 * Request code for the picker opened by the grid's add cell; its result appends paths.
	 */
	private static final int REQUEST_SELSECT_PHOTO = 1;
	/**
	 * Request code whose RESULT_OK result closes this screen.
	 */
	private static final int PREVIEW_IMAGE = 23;

	public static final String UploadPhotoDir = "upload";
	/**
	 * Resolved once, when the class loads, from the external storage root; saveShareWeixinPhoto
	 * creates the folder when it is missing.
	 */
	public static final String XxssDir = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/neoShare";

	private EditText meditText = null;
	private String mPhotoIntroduceInfo = null;
	private MainHandler handler;
	private TextView mimagebutton;
	SettingManager mSetting;
	/**
	 * Address text from the location flow; it is reset to an empty string when the user turns
	 * location off.
	 */
	String mLocationString = "";
	/**
	 * Stays 0.0 until a location update arrives in MainHandler, and is sent in the feed as a
	 * string.
	 */
	private double mLattitude;
	private double mLongtitude;
	/**
	 * Starts true and is the inverse of the original-photo checkbox, as set in onCheckedChanged.
	 */
	private boolean mCompressPhoto = true;
	private CheckBox mCompressCb;
	private ProgressDialog mypDialog;
	private Oauth2AccessToken mAccessToken;
	private WeiboAuth mWeiboAuth;
	private SsoHandler mSsoHandler;
	public String mSinaWeiboUid;
	public String mSinaAccessToken;
	public long mSinaExpireIn;
	public static final int GET_ALL_BIND_MESSAGE = 2;
	/**
	 * Result codes returned by the location confirm screen: RESULT_DELETE drops the location,
	 * RESULT_BACK carries a new address.
	 */
	public static final int RESULT_DELETE = 17;
	public static final int RESULT_BACK = 18;
	/**
	 * Message codes for MainHandler: UPLOAD shows the spinner and SUCCESS ends the screen after
	 * bookkeeping; FAIL and GET_ALL_BIND_MESSAGE are accepted but do nothing.
	 */
	public static final int UPLOAD = -1;
	public static final int FAIL = 0;
	public static final int SUCCESS = 1;
	public static final int TOPIC_REQUEST = 22;

	private RelativeLayout mLocRelativeLayout;
	TextView mLocationText;
	/**
	 * Internal MainHandler codes for turning location off and for replacing the shown address.
	 */
	private static final int DISABLE_LOCATION = 19;
	private static final int CHANGE_LOCATION = 20;
	private static final int EDIT_SELSECT_PHOTO = 2;
	public static final int LOCATION_CONFIRM = 21;
	/**
	 * MainHandler code posted by SinaAuthListener once a valid Weibo token has been parsed.
	 */
	private static final int ANDOM_REGISTER_MESSAGE = 108;
	/**
	 * Boolean intent extra read in onCreate.
	 */
	public static final String FROM_THIRDPARTY = "FROM_THIRDPARTY";

	NetworkInfo.State mWifi;
	private String mTopicName = null;
	private Resources mRes;
	private TextView mTopicNametv;

	private String mBeforeText = "";
	private ImageView mShareWeiboSelectIv;
	private ImageView mShareWeixinSelectIv;
	private ImageView mShareWeiboUnSelectIv;
	private ImageView mShareWeixinUnSelectIv;
	private ImageView mShareWeixinFriendUnSelectIv;
	private ImageView mShareWeixinFriendSelectIv;

	private LocationUpdateListener mLocationListener;
	private LocationManagerProxy mAMapLocManager;

	/**
	 * Where the location flow stands: ready means updates should run, already means a fix is
	 * shown, and user_disable means the user turned location off.
	 */
	private LocationStatus mStatus;
	/**
	 * Half the display width in pixels, used as the maximum width of every chip so that long names
	 * are ellipsized.
	 */
	private int halfScreenWidth;
	private FeedSender.FeedInfo mFeedInfo;
	private boolean isFromThirdParty;
	private FrameLayout mShareSinaFl;
	private FrameLayout mShareWeixinFl;
	private FrameLayout mShareWeixinFriendFl;
	private FrameLayout mShareQZoneFl;
	ImageView mShareQZoneSelectIv;
	ImageView mShareQZoneUnSelectIv;

	public static final int REMIND_PERSON_REQUEST = 38;

	private NoScrollGridView mThumbImageGridView; 
	/**
	 * Holds only real photos, in display order. The adapter copies this list and appends its own
	 * add cell, so this list and mFilePaths stay index-aligned.
	 */
	private ArrayList<ThumbImageItem> mThumbImageItems; 
	private ThumbImageAdapter mThumbImageAdapter;  
	private ShareTask mShareTask;
	/**
	 * True from ShareTask.onPreExecute until onPostExecute or a back press; onBackPressed uses it
	 * to choose between cancelling and the leave dialog.
	 */
	private boolean mIsSharing;
	private View mProgressLayout;
	private static final String TABMANAGE_NUM = "TabManger";
	private static final String TABMANAGE_REFRESH = "TabManagerRefresh";
	private static final int tableNum = 0;
	private static final boolean IsRefresh = true;
	/**
	 * Thumbnail file written by saveShareWeixinPhoto and passed to the feed builder; it stays
	 * empty when no WeChat target is selected.
	 */
	private String mShareWeixinPhotoPath = "";
	/**
	 * Intent action; the contribute action changes the title, the button text and the feed
	 * category.
	 */
	private String mFromAction;
	private static final int LINE_COUNT = 4;

	/**
	 * Threshold compared with IWXAPI.getWXAppSupportAPI in isSupportFriend; a client that reports
	 * a lower value cannot take the moments share.
	 */
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	private IWXAPI mWXApi;
	private ImageView mBack;
	/**
	 * Target width and height passed to the bitmap decoder for the WeChat thumbnail.
	 */
	public static final int THUMB_SIZE = 100;
	private static final String TOPIC_FLAG = "#";

	/**
	 * Photo models derived from mThumbImageItems by getPhotos; each rebuild gives every photo a
	 * fresh random id.
	 */
	private List<Photo> mPhotos;
	private ArrayList<String> mFilePaths;
	private boolean mIsShareWeibo = false;
	private boolean mIsShareWeixin = false;
	private boolean mIsShareWeixinFriend = false;
	/**
	 * Next page to request for labels and for activities; both start at 1 and grow by one on each
	 * successful response.
	 */
	private int mTagPageIndex = 1;
	private int mActivityPageIndex = 1;

	/**
	 * These flags stay false during the automatic first load and become true once the user asks
	 * for more or retries, so the everything-loaded toast follows only a user request.
	 */
	private boolean isTagShowCompleteToast = false;
	private boolean isActivityShowCompleteToast = false;
	private boolean isTopicShowCompleteToast = false;

	private TextView mTagLoading;
	private TextView mActivityLoading;
	private TextView mTopicLoading;

	/**
	 * Items already shown as chips, in the same order as the chip views; they are used to skip
	 * duplicate names and to bound the single-selection loops.
	 */
	private List<Label> mTags = new ArrayList<Label>();
	private List<Active> mActivities = new ArrayList<Active>();
	private List<Topic> mTopics = new ArrayList<Topic>();
	
	/**
	 * Created in initTagParent on the main thread, so all three list callbacks are handled there.
	 */
	private TagHandler mTagActivityTopicHandler;
	
	private LinewrapLayout mLabelParent;
	private LinewrapLayout mActivityParent;
	private LinewrapLayout mHotTopicParent;
	private LinearLayout mTopicNameAndFlagll;
    /**
     * Topic id from the launching intent. When present it prechecks that hot topic and wins over
     * any other topic when sharing.
     */
    private String mParticipateTopicId;
    private boolean mParticipateTopic = false;
    private String mActionId;
	private String mLabelId;
	private String mTopicId;
	private String mTopicNameFromTopList;
	private String mQQOpenID;
	private String QQToken;
	private String mQQAccessToken;
	private long mQQExpiresIn;
	private static final int GET_QQ_ACOUNT_SUCC = 0;
	private static final int GET_TAG_SUCESS = 33;
	private static final int GET_TAG_ERROR = 32;
	private static final int GET_ACTIVITY_SUCESS = 35;
	private static final int GET_ACTIVITY_ERROR = 34;
	private static final int GET_TOPIC_SUCESS = 37;
	private static final int GET_TOPIC_ERROR = 36;

	private static final String TAG_SELECT = "TAG_SELECT";

	private Handler mQQHandler = new QqLoginHandler(this);
	private Tencent mTencent;
	private String WeiboToken;
	private boolean isTokenValid = true;
	private boolean isWeiboLogin;
	private boolean isQQLogin;
	boolean mIsShareQZone = false;
	private ImageView mAtIv;
	private String mFeedTitle = "";
	private String mFeedContent = "";
	private RequestManager mRequestManager;
	/**
	 * Inserted into the caption when the @ button is tapped, before the person picker opens.
	 */
	private String mPersonRemindFlag = "@";

	private OnClickListener uploadClickLisenter = new UploadClickListener(this);

	private enum TagType {
		LABEL, TOPIC, ACTIVITY
	}

	public enum LocationStatus {
		ready, already, disable, user_disable;
	}

	/**
	 * Order matters here. The photo paths must be read before initThumbImagesView builds the grid.
	 * initTagParent must run first of the three chip loaders because it creates the handler their
	 * callbacks post to. The checkbox listener is attached before setChecked so that the GIF
	 * default reaches mCompressPhoto.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_image_share_layout);
		// Stored for createToggleButton's cap on chip width.
		halfScreenWidth = getWindowManager().getDefaultDisplay().getWidth()/2;
		mFromAction = getIntent().getAction();
		showBackView();
		// The contribute action only changes labels here; buildMultiFeedInfo also tags such feeds
		// with category 1.
		if("cn.dradaria.neoshare.contribute_riview".equals(mFromAction)) {
			setTitleText(R.string.expert_review_contribute);
			setOprBtnText(R.string.contribute);
		} else {
			setTitleText(R.string.str_share);
			setOprBtnText(R.string.share_photo);
		}
		mSetting = SettingManager.getInstance();
		mFilePaths = getPhotoPath();
		mimagebutton = (TextView) findViewById(R.id.upload_button);
		mimagebutton.setOnClickListener(uploadClickLisenter);
		mBack = (ImageView) findViewById(R.id.back_btn);
		mBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showBackDialog();
			}
		});
		mRequestManager = RequestManager.INSTANCE;
		// These three requests go out before getLabelParameter and the other intent reads below.
		// That is still in time, because the responses are handled as messages on this thread, and
		// those cannot run until onCreate returns.
		initTagParent();
		initActivityParent();
		initTopicParent();
		initThumbImagesView();
		
		meditText = (EditText) findViewById(R.id.image_title_content);
		meditText.addTextChangedListener(this);

		mShareSinaFl = (FrameLayout) findViewById(R.id.share_sina);
		mShareSinaFl.setOnClickListener(this);
		mShareWeixinFl = (FrameLayout) findViewById(R.id.share_weixin);
		mShareWeixinFl.setOnClickListener(this);
		mShareWeixinFriendFl = (FrameLayout) findViewById(R.id.share_wx_friend);
		mShareWeixinFriendFl.setOnClickListener(this);
		
		//QQ分享
		mShareQZoneFl = (FrameLayout) findViewById(R.id.share_qzone);
		mShareQZoneFl.setOnClickListener(this);
		mShareQZoneSelectIv = (ImageView) findViewById(R.id.share_qzone_select);
		mShareQZoneUnSelectIv = (ImageView) findViewById(R.id.share_qzone_unselect);
		// Each share toggle is restored from the value LoginUtils stored last time. Its select and
		// unselect images are set as a pair so that exactly one of them is visible.
		isQQLogin = LoginUtils.isQQLogin(this);
		mIsShareQZone = LoginUtils.isQZoneShareEnabled(this);
		QQToken = LoginUtils.getQQToken(this);
		if (mIsShareQZone) {
			mShareQZoneSelectIv.setVisibility(View.VISIBLE);
			mShareQZoneUnSelectIv.setVisibility(View.GONE);
		} else {
			mShareQZoneSelectIv.setVisibility(View.GONE);
			mShareQZoneUnSelectIv.setVisibility(View.VISIBLE);
		}

		// 微博分享
		mShareWeiboSelectIv = (ImageView) findViewById(R.id.share_weibo_select);
		mShareWeiboUnSelectIv = (ImageView) findViewById(R.id.share_weibo_unselect);
		isWeiboLogin = LoginUtils.isWeiboLogin(this);
		mIsShareWeibo = LoginUtils.isWeiboShareEnabled(this);
		WeiboToken = LoginUtils.getWeiboToken(this);
		if (mIsShareWeibo) {
			mShareWeiboSelectIv.setVisibility(View.VISIBLE);
			mShareWeiboUnSelectIv.setVisibility(View.GONE);
		} else {
			mShareWeiboSelectIv.setVisibility(View.GONE);
			mShareWeiboUnSelectIv.setVisibility(View.VISIBLE);
		}
		
		//微信好友
		mShareWeixinSelectIv = (ImageView) findViewById(R.id.share_weixin_select);
		mShareWeixinUnSelectIv = (ImageView) findViewById(R.id.share_weixin_unselect);
		mIsShareWeixin = LoginUtils.isWeixinShareEnabled(this);
		if (mIsShareWeixin) {
			mShareWeixinSelectIv.setVisibility(View.VISIBLE);
			mShareWeixinUnSelectIv.setVisibility(View.GONE);
		} else {
			mShareWeixinSelectIv.setVisibility(View.GONE);
			mShareWeixinUnSelectIv.setVisibility(View.VISIBLE);
		}
		
		//微信朋友圈
		mShareWeixinFriendSelectIv = (ImageView) findViewById(R.id.share_wx_friend_select);
		mShareWeixinFriendUnSelectIv = (ImageView) findViewById(R.id.share_wx_friend_unselect);
		mIsShareWeixinFriend = LoginUtils.isWeixinFriendShareEnabled(this);
		if (mIsShareWeixinFriend) {
			mShareWeixinFriendSelectIv.setVisibility(View.VISIBLE);
			mShareWeixinFriendUnSelectIv.setVisibility(View.GONE);
		} else {
			mShareWeixinFriendSelectIv.setVisibility(View.GONE);
			mShareWeixinFriendUnSelectIv.setVisibility(View.VISIBLE);
		}
		Logger.debug("devA", "mIsShareWeixinFriend 1:" + mIsShareWeixinFriend);
		mCompressCb = (CheckBox) findViewById(R.id.origin_photo_upload);
		mCompressCb.setOnCheckedChangeListener(this);
		// Checks the box when any photo is a GIF, which turns compression off through
		// onCheckedChanged. With no GIF the box is set to false; if it was already unchecked no
		// callback fires, and mCompressPhoto keeps its default of true.
		mCompressCb.setChecked(hasGifPhoto());

		// 位置
		mLocationText = (TextView) findViewById(R.id.location_text);
		mAMapLocManager = LocationManagerProxy.getInstance(this);
		mLocationListener = new LocationUpdateListener(this);
		mLocRelativeLayout = (RelativeLayout) findViewById(R.id.location);
		mLocRelativeLayout.setOnClickListener(this);
		// With location turned off in settings, the row shows the insert prompt and the status is
		// user_disable, so onResume does not start updates.
		if (SettingManager.getInstance() != null && !SettingManager.getInstance().isLocationEnabled()) {
			mLocationText.setText(getResources().getString(R.string.insert_location));
			mStatus = LocationStatus.user_disable;
		} else {
			mStatus = LocationStatus.ready;
		}

		mypDialog = new ProgressDialog(this);
		handler = new MainHandler(this);
		// The listener posts its updates to MainHandler, which handles them as message 211.
		mLocationListener.setHandler(handler);

		// 获取当前的Topic的parameter
		mTopicId ="";
		mTopicNameFromTopList = "";
		mParticipateTopic = false;

		// 从activity传进来的参数
		getLabelParameter();
		getActivityParameter();
		getTopicParameter();

		setupActionBar();
		calLeftInputCharLength();
		// The API object is registered with the app id before isSupportWeixin and isSupportFriend
		// query it.
		mWXApi = WXAPIFactory.createWXAPI(XApplication.getContext(), 
				WX_APP_ID, true);
		mWXApi.registerApp(WX_APP_ID);
		
		Intent intent = getIntent();
		if (intent != null) {
			isFromThirdParty = intent.getBooleanExtra(FROM_THIRDPARTY, false);
		}
		 // On entry, runs the same sharePhotos call as ShareTask in the background, so a false
		 // answer sends the user to token error handling before they compose anything.
		 new TokenCheckTask().execute();
		mAtIv = (ImageView) findViewById(R.id.at);
		mAtIv.setOnClickListener(this);
	}
	
	/**
	 * Requests one page of labels. The fixed action string is how ServiceCallback tells the three
	 * responses apart, so it must match the strings tested there.
	 */
	private void getTagFromNet(int page, int count) {
		String userId = LoginUtils.getUserId(XApplication.getContext());
		mRequestManager.requestLabels(MultiImageShareActivity.this, userId,
				"0", page, count,
				"getShareLabels", new ServiceCallback());
	}
	
	/**
	 * Page and count go into the request as strings; the response is routed by its action name.
	 */
	private void getActivityFromNet(int page, int count) {
		String userId = LoginUtils.getUserId(XApplication.getContext());
		mRequestManager.requestActivities(MultiImageShareActivity.this, userId, 
				page+"", count+"", "getShareActivities", 
				new ServiceCallback());
	}
	
	/**
	 * Topics are requested without paging, so a single response fills the topic row.
	 */
	private void getTopicFromNet() {
		String userId = LoginUtils.getUserId(XApplication.getContext());
		mRequestManager.requestTopics(MultiImageShareActivity.this, userId,
				"getShareTopic", new ServiceCallback());
	}
	
	/**
	 * The loading label doubles as a retry button. Only while it shows the error text does a tap
	 * reset it to loading, mark that the user asked, and refetch page 1 with 8 items. The method
	 * then sets chip spacing and loads the first page.
	 */
	private void initTagParent() {
		mTagLoading = (TextView) findViewById(R.id.tag_toast);
		mTagLoading.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView text = (TextView)v;
				if (text.getText().toString().equals(getString(R.string.loading_tags_error))) {
					text.setText(getString(R.string.loading_tags));
					if (isTagShowCompleteToast == false) {
						isTagShowCompleteToast = true;
					}
					getTagFromNet(1, 8);
				}
			}
		});
		Resources res = getResources();
		mTagActivityTopicHandler = new TagHandler(this);
		mLabelParent = (LinewrapLayout) findViewById(R.id.tag_parent);
		mLabelParent.setHorizontalSpacing(res.getDimensionPixelSize(R.dimen.margin_30));
		mLabelParent.setVerticalSpacing(res.getDimensionPixelSize(R.dimen.margin_30));
		getTagFromNet(mTagPageIndex, 8);
	}
	
	/**
	 * Same retry and first-page pattern as initTagParent, for the activity row.
	 */
	private void initActivityParent() {
		mActivityLoading = (TextView) findViewById(R.id.activity_toast);
		mActivityLoading.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView text = (TextView)v;
				if (text.getText().toString().equals(getString(R.string.loading_activities_error))) {
					text.setText(getString(R.string.loading_activities));
					if (isActivityShowCompleteToast == false) {
						isActivityShowCompleteToast = true;
					}
					getActivityFromNet(1, 8);
				}
			}
		});
		Resources res = getResources();
		mActivityParent = (LinewrapLayout) findViewById(R.id.activity_parent);
		mActivityParent.setHorizontalSpacing(res.getDimensionPixelSize(R.dimen.margin_30));
		mActivityParent.setVerticalSpacing(res.getDimensionPixelSize(R.dimen.margin_30));
		getActivityFromNet(mActivityPageIndex, 8);
	}
	
	/**
	 * Same retry pattern for hot topics, which are fetched once with no page number.
	 */
	private void initTopicParent() {
		mTopicLoading = (TextView) findViewById(R.id.topic_toast);
		mTopicLoading.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TextView text = (TextView)v;
				if (text.getText().toString().equals(getString(R.string.loading_topics_error))) {
					text.setText(getString(R.string.loading_topics));
					if (isTopicShowCompleteToast == false) {
						isTopicShowCompleteToast = true;
					}
					getTopicFromNet();
				}
			}
		});
		Resources res = getResources();
		mHotTopicParent = (LinewrapLayout) findViewById(R.id.topic_parent);
		mHotTopicParent.setHorizontalSpacing(res.getDimensionPixelSize(R.dimen.margin_30));
		mHotTopicParent.setVerticalSpacing(res.getDimensionPixelSize(R.dimen.margin_30));
		getTopicFromNet();
	}

	/**
	 * Turns each raw response into a TagHandler message, choosing the parser by action name.
	 * Result code 1 means success; any other code is posted as the error object, which TagHandler
	 * checks for the token code.
	 */
	private class ServiceCallback implements HttpCallback {

		@Override
		public void onStart(String data) {
		}

		@Override
		public void onResponse(String data, String action) {
			Logger.info("devC", "get tag sucess: data = " + data);
			// A null or empty body posts nothing, so the row keeps showing its loading text.
			if (data == null || data.equals("")) {
			} else {
				if (action.equals("getShareLabels")) {
					ResultParser parser = new LabelListParser();
					parser.parse(data);
					if (parser.getResultCode() == 1) {
						ArrayList<Label> tags = (ArrayList<Label>)parser.getResult();
						Message msg = mTagActivityTopicHandler.obtainMessage(GET_TAG_SUCESS, tags);
						mTagActivityTopicHandler.sendMessage(msg);
					} else {
						Message msg = mTagActivityTopicHandler.obtainMessage(GET_TAG_ERROR, parser.getErrorCode());
						mTagActivityTopicHandler.sendMessage(msg);
					}
				} else if (action.equals("getShareActivities")) {
					// Activities use the HttpResponse parser, so success is read from
					// getStatusCode, and a failure carries the error message rather than a code.
					HttpResponse parser = ActivityParser.parse(data);
					if (parser.getStatusCode() == 1) {
						ArrayList<Active> activities = (ArrayList<Active>)parser.getResultList();
						Message msg = mTagActivityTopicHandler.obtainMessage(GET_ACTIVITY_SUCESS, activities);
						mTagActivityTopicHandler.sendMessage(msg);
					} else {
						Message msg = mTagActivityTopicHandler.obtainMessage(GET_ACTIVITY_ERROR, parser.getErrorMessage());
						mTagActivityTopicHandler.sendMessage(msg);
					}
				} else if (action.equals("getShareTopic")) {
					TopicListParser parser = new TopicListParser();
					parser.parseTopics(data);
					if (parser.getResultCode() == 1) {
						ArrayList<Topic> topics = (ArrayList<Topic>)parser.getResult();
						Message msg = mTagActivityTopicHandler.obtainMessage(GET_TOPIC_SUCESS, topics);
						mTagActivityTopicHandler.sendMessage(msg);
					} else {
						Message msg = mTagActivityTopicHandler.obtainMessage(GET_TOPIC_ERROR, parser.getErrorCode());
						mTagActivityTopicHandler.sendMessage(msg);
					}
				}
			}
		}

		@Override
		public void onRequestError(RequestException ex, String action) {
			if (action.equals("getShareLabels")) {
				String errorString = XApplication.getContext().getString(R.string.get_tags_error_2);
				mTagActivityTopicHandler.sendMessage(mTagActivityTopicHandler.obtainMessage(GET_TAG_ERROR, errorString));
			} else if(action.equals("getShareActivities")) {
				String errorString = XApplication.getContext().getString(R.string.get_activities_error_2);
				mTagActivityTopicHandler.sendMessage(mTagActivityTopicHandler.obtainMessage(GET_ACTIVITY_ERROR, errorString));
			} else if(action.equals("getShareTopic")) {
				String errorString = XApplication.getContext().getString(R.string.get_topics_error_2);
				mTagActivityTopicHandler.sendMessage(mTagActivityTopicHandler.obtainMessage(GET_TOPIC_ERROR, errorString));
			}
		}

		@Override
		public void onProgress(float progress, String action) {
		}
		
	}
	
	/**
	 * initData must fill mThumbImageItems before the adapter is built, because the adapter copies
	 * the list when it is constructed.
	 */
	private void initThumbImagesView() {
		mThumbImageItems = new ArrayList<ThumbImageItem>();
		initData(); 
		mThumbImageGridView = (NoScrollGridView) findViewById(R.id.upload_thum_img_view);
		mThumbImageAdapter = new ThumbImageAdapter(this, mThumbImageItems);
		mThumbImageGridView.setAdapter(mThumbImageAdapter);
	}
	
	/**
	 * Creates one item with no caption per path from the intent, then derives mPhotos, which
	 * sharePhoto requires to be non-empty.
	 */
	private void initData() {
		mThumbImageItems.clear();
		ThumbImageItem item;
		String path;
		for (int i = 0; i < mFilePaths.size(); i++) {
			path = mFilePaths.get(i);
			item = new ThumbImageItem(path, "", false);
			mThumbImageItems.add(item);
		}
		mPhotos = getPhotos(mThumbImageItems);
	}
	/**
	 * Appends newly picked paths to both mFilePaths and the item list in step, rebuilds mPhotos
	 * and rechecks the GIF rule. The caller must still pass the items to the adapter, as
	 * onActivityResult does.
	 */
	private void addData(ArrayList<String> paths) {
		if (paths != null && paths.size() > 0) {
			ThumbImageItem item;
			for (String path : paths) {
				mFilePaths.add(path);
				item = new ThumbImageItem(path, "", false);
				mThumbImageItems.add(item);
			}
			mPhotos = getPhotos(mThumbImageItems);
		}
		mCompressCb.setChecked(hasGifPhoto());
	}
	
	/**
	 * Grid adapter over a private copy of the photo items plus a trailing add cell. Photo cells
	 * open the preview screen and a remark editor; the add cell opens the picker for the remaining
	 * slots.
	 */
	class ThumbImageAdapter extends BaseAdapter {
		public Context mContext;
		public List<ThumbImageItem> items = new ArrayList<ThumbImageItem>();

		private int columnCount;
		private int mWidth; 
		private int itemCount = 0;
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private LayoutInflater mInflater;

		/**
		 * cols sets the column count used for the square cell size; the two-argument constructor
		 * uses 3.
		 */
		public ThumbImageAdapter(Context context, List<ThumbImageItem> items,
				int cols) {
			super();
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			setItems(items);
			columnCount = cols;
			calculateColumnWidth();
		}

		public ThumbImageAdapter(Context context, List<ThumbImageItem> items) {
			this(context, items, 3);
		}

		/**
		 * Copies the given items instead of keeping the list, so the caller's list never gains the
		 * add cell. The item objects themselves are shared, so remark edits reach the caller's
		 * items.
		 */
		public void setItems(List<ThumbImageItem> items) {
			this.items.clear();
			this.items.addAll(items);
			if (this.items != null && this.items.size() > 0) {
				itemCount = this.items.size();
			}
			// append the "add more" button while fewer than 9 photos are selected
			if (itemCount < 9) {
				ThumbImageItem lastItem = new ThumbImageItem("", "", true);
				this.items.add(lastItem);
			}
		}

		@Override
		public int getCount() {
			return items != null && items.size() > 0 ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh cell instead of reusing convertView, so click listeners
			// bound to a position are never carried over from another cell.
			convertView = mInflater.inflate(
					R.layout.grid_item, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					mWidth, mWidth));
			ImageView iv = (ImageView) convertView
					.findViewById(R.id.gridImageView);
			iv.setMinimumHeight(mWidth);
			iv.setMinimumWidth(mWidth);
			TextView remark = (TextView) convertView
					.findViewById(R.id.photo_remark);
			ThumbImageItem item = items.get(position);
			if (!item.isAddButton) {
				iv.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// mPhotos is rebuilt from the current items before the preview opens, so
						// that remark edits are included; the preview returns the edited list with
						// the EDIT_SELSECT_PHOTO result.
						Intent intent = new Intent(MultiImageShareActivity.this, MulitUploadPreviewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("position", position);
						mPhotos = getPhotos(mThumbImageItems);
						bundle.putParcelableArrayList("mphotos", (ArrayList) mPhotos);
						intent.putExtras(bundle);
						startActivityForResult(intent, EDIT_SELSECT_PHOTO);
					}
				});
				PhotoLoader.getInstance(mContext).display(
						iv,
						item.imagePath, R.drawable.default_camera_image, mWidth, mWidth);
				remark.setVisibility(View.VISIBLE);
				remark.setText(item.description);
				bindRemarkClick(remark, position);
			} else {
				remark.setVisibility(View.GONE);
				iv.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(MultiImageShareActivity.this, NewMultiGetPicDialogActivity.class);
						// items includes this add cell, so the picker limit works out to 9 minus
						// the photo count. With 4 photos, items.size() is 5 and the picker may
						// return 9 - 5 + 1 = 5 more.
						intent.putExtra("number", 9 - items.size() + 1);
						startActivityForResult(intent, REQUEST_SELSECT_PHOTO);
					}
				});
				iv.setBackgroundResource(R.drawable.add_more_phote_btn);
			}
			return convertView;
		}

		/**
		 * Splits the screen width into equal square cells, after one spacing gap per column plus
		 * one. For example, 1080 px wide with 30 px spacing and 3 columns gives 120 px of gaps and
		 * 960 / 3 = 320 px. With 31 px spacing, 956 / 3 is 318 remainder 2, which is rounded up to
		 * 319.
		 */
		private void calculateColumnWidth() {
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			int spacing = (int) mContext.getResources().getDimension(
					R.dimen.margin_30);
			int padding = spacing * (columnCount + 1);
			int remainder = (dm.widthPixels - padding) % columnCount;
			mWidth = (dm.widthPixels - padding) / columnCount;
			if (remainder != 0) {
				mWidth = mWidth + 1;
			}
		}
		
		/**
		 * Opens a dialog editor seeded with the current remark and a remaining count of 1000 minus
		 * its length. Each edit that keeps the length within 1000 is copied into the grid label
		 * and into mThumbImageItems at this position, which is where buildMultiFeedInfo reads
		 * descriptions.
		 */
		private void bindRemarkClick(TextView remarkView, final int position) {
			final TextView remark = remarkView;
			remark.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					View view = mInflater.inflate(R.layout.remark_popwind, null);
					final EditText remarkEditText = (EditText) view
							.findViewById(R.id.image_title_content);
					final TextView remainNumber = (TextView) view
							.findViewById(R.id.left_input);
					String remarkStr = remark.getText().toString();
					remarkEditText.setText(remarkStr);
					remarkEditText.setSelection(remarkStr.length());
					remainNumber.setText(String.valueOf(1000
							- remarkStr.length()));
					remarkEditText.addTextChangedListener(new TextWatcher() {
						@Override
						public void afterTextChanged(Editable s) {
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							int leftChars = 1000
									- remarkEditText.getText().length();
							// Text beyond 1000 characters leaves the counter, the label and the
							// stored description at their last valid values.
							if (leftChars >= 0) {
								remainNumber.setText(String.valueOf(leftChars));
								remark.setText(s);
								mThumbImageItems.get(position).description = s.toString();
							}
						}
					});
					AlertDialog dialog = new AlertDialog.Builder(
							MultiImageShareActivity.this).create();
					WindowManager.LayoutParams params = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.WRAP_CONTENT);
					// The content view is added after show(), and FLAG_ALT_FOCUSABLE_IM is cleared
					// so that the soft keyboard can appear for the EditText inside an AlertDialog.
					dialog.show();
					dialog.addContentView(view, params);
					dialog.getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				}
			});
		}
		
	}
	
	/**
	 * One grid cell: either a file path and remark for a photo, or an empty path with isAddButton
	 * set for the add cell.
	 */
	class ThumbImageItem {
		String imagePath;
		String description;
		boolean isAddButton;

		public ThumbImageItem(String imagePath, String description,
				boolean isAddButton) {
			super();
			this.imagePath = imagePath;
			this.description = description;
			this.isAddButton = isAddButton;
		}
	}
	
	/**
	 * Converts every item into a Photo with its path, its remark and a new random id, so two calls
	 * over the same items give different ids.
	 */
	private List<Photo> getPhotos(ArrayList<ThumbImageItem> items) {
		List<Photo> photos = new ArrayList<Photo>();
		String path;
		Photo photo;
		for (int i =0; i < items.size(); i++) {
			path = items.get(i).imagePath;
			photo = new Photo();
			photo.setLocalPath(path);
			photo.setDescription(items.get(i).description);
			photo.setPhotoId(UUID.randomUUID().toString());
			photos.add(photo);
		}
		return photos;
	}
	
	/**
	 * Collects everything the feed needs. The topic is the checked hot-topic chip if there is one,
	 * otherwise one built from mTopicName and mTopicId as prepared by ShareTask. The tag and
	 * activity ids come from the first checked chips, or are empty strings. The title is the
	 * caption captured by getPhotoDescAndTopicName, and mPhotos is rebuilt from items so that the
	 * latest remarks go out.
	 */
	private FeedSender.FeedInfo buildMultiFeedInfo(ArrayList<ThumbImageItem> items) {
		Topic topic = getPhotoHotTopic();
		FeedSender.FeedInfo.Builder builder = new FeedSender.FeedInfo.Builder();
		if (TextUtils.isEmpty(topic.getTopicId())) {
			Log.e("devB", "-----------------topicid is empty");
		} else {
			Log.e("devB", "-----------------topicid is not empty: "+topic.getTopicId());
		}
		mFeedTitle = mPhotoIntroduceInfo;
		Logger.debug("devA", "build 1:" + mIsShareWeixinFriend);
		builder.setUserId(LoginUtils.getUserId(this))
				.setToken(LoginUtils.getToken(this))
				.setShareWeibo(mIsShareWeibo)
				.setShareQZone(mIsShareQZone)
				.setShareWeixin(mIsShareWeixin)
				.setShareWeixinFriend(mIsShareWeixinFriend)
				.setWeixinPhotoPath(mShareWeixinPhotoPath)
				.setLatitude(String.valueOf(mLattitude))
				.setLongitude(String.valueOf(mLongtitude))
				.setLocationString(mLocationString)
				.setCompressPhoto(mCompressPhoto)
				.setRequestId(UUID.randomUUID().toString())
				.setTagId(getPhotoTagId())
				.setTitle(mFeedTitle)
				.setTopicId(topic.getTopicId())
				.setTopicName(topic.getTopicName())
				.setActivityId(getPhotoActivityId())
				.setAnonymous(false);
		// Feeds from the contribute flow are marked with category 1.
		if ("cn.dradaria.neoshare.contribute_riview".equals(mFromAction)) {
			builder.setCategory("1");
		}
		mPhotos = getPhotos(items);
		builder.setPhotos(mPhotos);
		return builder.build();
	}
	
	private void parsePhotoIntroInfo(String photoDesc) {
	}
	
	/**
	 * Reports whether the character at index 30 equals any of the given strings, so the caption
	 * must be at least 31 characters long.
	 */
	private boolean lastIsSymbol(String photoDesc, String[] symbol) {
		boolean isSymbol = false;
		String lastSymbol = String.valueOf(photoDesc.charAt(30));
		for (String sy : symbol) {
			if (lastSymbol.equals(sy)) {
				isSymbol = true;
				break;
			}
		}
		return isSymbol;
	}
	
	/**
	 * Splits a caption into title and content at the earlier of two separators when both lie
	 * before index 30. For "Sunset, beach" with a comma separator, the title is "Sunset" and the
	 * content is " beach". When neither separator occurs, both indexes are -1, substring(0, -1)
	 * throws and is caught, and the fields keep their values. When a separator sits at index 30 or
	 * later, the caption is cut at 30, which is in range because of where that separator lies.
	 */
	private void parsePhotoIntroInfoBySymbol(String photoDesc, String divFlag, String divFlag2) {
		int startIndex = photoDesc.indexOf(divFlag);
		int endIndex = photoDesc.indexOf(divFlag2);
		int divIndex;
		if ((startIndex < 30 && endIndex < 30)) {
			if (startIndex == -1) {
				divIndex = endIndex;
			} else {
				if (endIndex == -1) {
					divIndex = startIndex;
				} else {
					divIndex = Math.min(startIndex, endIndex);
				}
			}
			try {
				mFeedTitle = photoDesc.substring(0, divIndex);
				mFeedContent = photoDesc.substring(divIndex + 1, photoDesc.length());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mFeedTitle = photoDesc.substring(0, 30);
			mFeedContent = photoDesc.substring(30, photoDesc.length());
		}
	}
	
	/**
	 * Shows 1000 minus the caption length, so a 12-character caption shows 988. Beyond 1000 the
	 * label keeps its last value instead of going negative.
	 */
	private void calLeftInputCharLength() {
		TextView leftTv = (TextView) findViewById(R.id.left_input);
		int length = PHOTO_DESC_MAX_WORDSCOUNT - getPhototDes().length();
		if (length >= 0) {
			leftTv.setText(String.valueOf(length));
		}
	}

	private String getPhototDes() {
		String photoDesStr = meditText.getText().toString();
		if (photoDesStr == null) {
			photoDesStr = "";
		}
		return photoDesStr;
	}

	/**
	 * Activity id from the launching intent; addActivities checks the matching chip when it
	 * appears.
	 */
	private void getActivityParameter() {
		Intent intent = getIntent();
		mActionId = intent.getStringExtra("action_id");
	}
	
	/**
	 * A non-empty topic_id marks the screen as joining that topic.
	 */
	private void getTopicParameter() {
		Intent intent = getIntent();
		if (intent != null) {
			mParticipateTopicId = intent.getStringExtra("topic_id");
			if(!TextUtils.isEmpty(mParticipateTopicId)){
				mParticipateTopic = true;
			}
		}
	}
	
	/**
	 * Label id from the intent, used by addLabels to precheck the matching chip.
	 */
	private void getLabelParameter() {
		Intent intent = getIntent();
		mLabelId = intent.getStringExtra("label_id");
	}

	private void setupActionBar() {
		mTopicNameAndFlagll = (LinearLayout) findViewById(R.id.topic_name_flag);
		mTopicNametv = (TextView) findViewById(R.id.topic_name);
	}

	/**
	 * Wraps the name in # marks and appends it to the caption.
	 */
	private void setEditTextTopicName(String topicName) {
		meditText.append("#" + topicName + "#");
	}

	/**
	 * The launching intent must carry extras with a paths list; the returned list becomes
	 * mFilePaths and is changed in place later.
	 */
	private ArrayList<String> getPhotoPath() {
		Intent intent = getIntent();
		ArrayList<String> filePaths = intent.getExtras().getStringArrayList("paths");
		return filePaths;
	}
	
	/**
	 * Case-insensitive extension test in Locale.US, so IMG.GIF counts; items with empty paths are
	 * skipped.
	 */
	private boolean hasGifPhoto() {
		boolean has = false;
		String photoPath;
		for (ThumbImageItem item : mThumbImageItems) {
			photoPath = item.imagePath;
			if (!TextUtils.isEmpty(photoPath)) {
				photoPath = photoPath.toLowerCase(Locale.US);
				if (photoPath.endsWith(".gif")) {
					has = true;
					break;
				}
			}
		}
		return has;
	}

	/**
	 * Location updates run only while the status is ready, so resuming after a fix (already) or
	 * after a user opt-out does not restart them.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (SettingManager.getInstance().isLocationEnabled()
				&& mStatus == LocationStatus.ready) {
			enableMyLocation();
		}
	}

	@Override
	protected void onPause() {
		if (SettingManager.getInstance().isLocationEnabled()
				&& mStatus == LocationStatus.ready) {
			disableMyLocation();
		}
		super.onPause();
	}

	/**
	 * Unregisters the listener before destroying the manager, then drops the reference.
	 */
	@Override
	protected void onDestroy() {
		if (null != mAMapLocManager) {
			mAMapLocManager.removeUpdates(mLocationListener);
			mAMapLocManager.destory();
		}
		mAMapLocManager = null;
		super.onDestroy();
	}

	/**
	 * Returns the id of the first checked label chip, or an empty string when none is checked;
	 * each chip's tag holds the Label set in createLabelButton.
	 */
	private String getPhotoTagId() {
		String tag = "";
		for (int i = 0; i < mLabelParent.getChildCount(); i++) {
			ToggleButton tb = (ToggleButton)mLabelParent.getChildAt(i);
			if (tb.isChecked()) {
				Label label = (Label)tb.getTag();
				tag = label.getLabelId();
				break;
			}
		}
		return tag;
	}

	private String getPhotoActivityId() {
		String tag = "";
		for (int i = 0; i < mActivityParent.getChildCount(); i++) {
			ToggleButton tb = (ToggleButton)mActivityParent.getChildAt(i);
			if (tb.isChecked()) {
				Active active = (Active)tb.getTag();
				tag = active.getActivityid();
				break;
			}
		}
		return tag;
	}
	
	/**
	 * Prefers the checked hot-topic chip; otherwise builds a Topic from mTopicName and mTopicId,
	 * either of which may be empty or null.
	 */
	private Topic getPhotoHotTopic() {
		Topic topic = null;
		for (int i = 0; i < mHotTopicParent.getChildCount(); i++) {
			ToggleButton tb = (ToggleButton)mHotTopicParent.getChildAt(i);
			if (tb.isChecked()) {
				topic = (Topic)tb.getTag();
				break;
			}
		}
		if (topic == null) {
			topic = new Topic();
			topic.setTopicName(mTopicName);
			topic.setTopicId(mTopicId);
		}
		return topic;
	}

	/**
	 * Starts updates from the lbs provider, with 2000 and 500 as the minimum time and distance
	 * arguments. Returns false when the provider is off or the call throws. Because the return is
	 * inside finally, the result always comes from the flag.
	 */
	public boolean enableMyLocation() {
		boolean result = false;
		try {
			if (mAMapLocManager.isProviderEnabled("lbs")) {
				mAMapLocManager.requestLocationUpdates("lbs", 2000, 500, mLocationListener);
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return result;
		}
	}

	public void disableMyLocation() {
		mAMapLocManager.removeUpdates(mLocationListener);
	}

	/**
	 * Main-thread handler for upload progress, share completion, Weibo login results and every
	 * location event; as an inner class it reads and writes the activity's fields directly.
	 */
	class MainHandler extends Handler {
		WeakReference<MultiImageShareActivity> activityRef = null;

		MainHandler(MultiImageShareActivity activity) {
			activityRef = new WeakReference<MultiImageShareActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD:
				mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mypDialog
						.setMessage(getResources().getString(R.string.uploading_photo));
				mypDialog.setIndeterminate(true);
				mypDialog.setCancelable(true);
				mypDialog.setCanceledOnTouchOutside(false);
				mypDialog.show();
				break;
			// After a successful upload it dismisses the spinner and broadcasts PHOTO_CHANGE. It
			// adds one to the stored share count ("4" becomes "5"; a non-numeric value is left
			// alone), then opens the tab screen on tab 0 with refresh and closes this one.
			case SUCCESS:
				mypDialog.dismiss();
				Intent intent = new Intent();
				intent.setAction("PHOTO_CHANGE");
				intent.putExtra("type", "photo_upload");
				sendBroadcast(intent);
				int num = 0;
				try {
					num = Integer.parseInt(LoginUtils.getShareCount(MultiImageShareActivity.this));
					LoginUtils.setShareCount(MultiImageShareActivity.this, "" + (num + 1));
				} catch (NumberFormatException e) {
				}
				if (getFragmentManager() != null) {
					Intent intent1 = new Intent();
					intent1.putExtra(TABMANAGE_NUM, tableNum);
					intent1.putExtra(TABMANAGE_REFRESH, IsRefresh);
					intent1.setClass(MultiImageShareActivity.this,
							FragmentTabsActivity.class);
					LoginManager.getInstance().refreshSession();
					startActivity(intent1);
					finish();
				}
				break;
			case FAIL:
				break;
			case GET_ALL_BIND_MESSAGE:
				break;
			// Stores the Weibo credentials from SinaAuthListener and switches the Weibo toggle on,
			// both in memory and in the stored preference.
			case ANDOM_REGISTER_MESSAGE:
				SinaLoginInfo weiboInfo = (SinaLoginInfo) msg.obj;
				LoginUtils.saveSinaLoginInfo(MultiImageShareActivity.this, weiboInfo);
				LoginUtils.setWeiboShareEnabled(MultiImageShareActivity.this, true);
				mIsShareWeibo = true;
				if (mShareWeiboSelectIv != null
						&& mShareWeiboUnSelectIv != null) {
					mShareWeiboSelectIv.setVisibility(View.VISIBLE);
					mShareWeiboUnSelectIv.setVisibility(View.GONE);
				}
				LoginUtils.setWeiboShareEnabled(MultiImageShareActivity.this, mIsShareWeibo);
				break;
			// Turning location off is saved to settings and stops updates, and user_disable keeps
			// onResume from restarting them.
			case DISABLE_LOCATION:
				SettingManager.getInstance().setLocationEnabled(false);
				mLocationText.setText(getResources().getString(R.string.insert_location));
				mStatus = LocationStatus.user_disable;
				disableMyLocation();
				break;
			case CHANGE_LOCATION:
				mLocationString = (String) msg.obj;
				mLocationText.setText(mLocationString);
				break;
			// Location update from the listener. It shows the address, keeps the coordinates for
			// the feed and the confirm screen, and stops updates because one fix is enough. The
			// status becomes already, so the next tap on the row opens the confirm screen.
			case 211:
				// location update from the location listener
				mLocationString = (String) msg.obj;
				mLocationText.setText(mLocationString);
				Bundle bundle = msg.getData();
				mLattitude = bundle.getDouble("latti");
				mLongtitude = Double.valueOf(bundle.getDouble("longi"));
				Log.d("devF", "lattitude : " + mLattitude);
				Log.d("devF", "longtitude : " + mLongtitude);
				mStatus = LocationStatus.already;
				disableMyLocation();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handles the label, activity and topic responses from ServiceCallback on the main thread.
	 * Labels and activities are paged: each success bumps the page index, drops entries whose
	 * names are already shown, and appends chips. A get-more chip follows while full pages of 8
	 * come back. An error either restores the retry label or restores the get-more chip's text.
	 */
	static class TagHandler extends Handler {
		WeakReference<MultiImageShareActivity> activityRef = null;

		TagHandler(MultiImageShareActivity activity) {
			activityRef = new WeakReference<MultiImageShareActivity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			boolean hasMoreTags = true;
			boolean hasMoreActivities = false;
			MultiImageShareActivity activity = activityRef.get();
			switch (msg.what) {
			// If nothing has loaded yet, the loading label shows the retry text; otherwise the
			// last chip, which is the get-more chip, gets its tappable text back. Code "1001"
			// means the token is bad and goes to onTokenError without a toast.
			case GET_TAG_ERROR: {
				if (activity.mTagLoading.getVisibility() == View.VISIBLE) {
					activity.mTagLoading.setText(activity.getString(R.string.loading_tags_error));
				} else {
					int last = activity.mLabelParent.getChildCount() - 1;
					((ToggleButton) activity.mLabelParent.getChildAt(last))
							.setText(activity.getString(R.string.get_more_tags));
				}
				if ("1001".equals((String) msg.obj)) {
					activity.onTokenError();
					break;
				}
				String errorString = XApplication.getContext().getString(R.string.get_tags_error_2);
				CustomToast.makeToast(XApplication.getContext(), errorString, 0).show();
				break;
			}
			case GET_TAG_SUCESS: {
				++activity.mTagPageIndex;
				if (activity.mTagLoading.getVisibility() == View.VISIBLE) {
					activity.mTagLoading.setVisibility(View.GONE);
					activity.mLabelParent.setVisibility(View.VISIBLE);
				}
				ArrayList<Label> tags = (ArrayList<Label>) msg.obj;
				// An empty first page replaces the row with a no-labels message; an empty later
				// page takes the normal path with nothing to add.
				if (activity.mTags.size() == 0 && tags.size() == 0) {
					String emptyString = activity.getString(R.string.no_tags_on_server);
					CustomToast.makeToast(XApplication.getContext(), emptyString, 0).show();
					activity.mTagLoading.setVisibility(View.VISIBLE);
					activity.mLabelParent.setVisibility(View.GONE);
					activity.mTagLoading.setText(emptyString);
					break;
				}
				// keep only labels whose names are not shown yet
				List<Label> newTags = new ArrayList<Label>();
				int newCount = 0;
				for (Label tag : tags) {
					boolean exists = false;
					for (Label shown : activity.mTags) {
						if (tag.getLabelName().equals(shown.getLabelName())) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						newCount++;
						newTags.add(tag);
					}
				}
				// A page shorter than 8 is taken as the last one. For example, 8 labels with 3
				// already shown give 5 new chips plus a get-more chip. 5 labels give 5 chips, no
				// get-more chip, and the all-loaded toast if the user had asked for more.
				if (tags.size() < 8) {
					hasMoreTags = false;
				}
				if (newCount == 0 || !hasMoreTags) {
					showAllTagsToast(activity);
				}
				addLabels(newTags, activity, hasMoreTags);
				break;
			}
			case GET_ACTIVITY_ERROR: {
				if (activity.mActivityLoading.getVisibility() == View.VISIBLE) {
					activity.mActivityLoading.setText(activity.getString(R.string.loading_activities_error));
					break;
				}
				int last = activity.mActivityParent.getChildCount() - 1;
				((ToggleButton) activity.mActivityParent.getChildAt(last))
						.setText(activity.getString(R.string.get_more_tags));
				break;
			}
			case GET_ACTIVITY_SUCESS: {
				++activity.mActivityPageIndex;
				if (activity.mActivityLoading.getVisibility() == View.VISIBLE) {
					activity.mActivityLoading.setVisibility(View.GONE);
					activity.mActivityParent.setVisibility(View.VISIBLE);
				}
				ArrayList<Active> activities = (ArrayList<Active>) msg.obj;
				if (activity.mActivities.size() == 0 && activities.size() == 0) {
					String emptyString = activity.getString(R.string.no_activities_on_server);
					CustomToast.makeToast(XApplication.getContext(), emptyString, 0).show();
					activity.mActivityLoading.setVisibility(View.VISIBLE);
					activity.mActivityParent.setVisibility(View.GONE);
					activity.mActivityLoading.setText(emptyString);
					break;
				}
				// keep only activities whose names are not shown yet
				List<Active> newActivities = new ArrayList<Active>();
				int newCount = 0;
				for (Active active : activities) {
					boolean exists = false;
					for (Active shown : activity.mActivities) {
						if (active.getActivityName().equals(shown.getActivityName())) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						newCount++;
						newActivities.add(active);
					}
				}
				// Activities use the same rule written the other way round: only a page of 8 or
				// more keeps the get-more chip.
				if (activities.size() >= 8) {
					hasMoreActivities = true;
				}
				if (newCount == 0 || !hasMoreActivities) {
					showAllActivitiesToast(activity);
				}
				addActivities(newActivities, activity, hasMoreActivities);
				break;
			}
			// Topic errors only change the view before anything is shown, since topics have no
			// get-more chip to restore.
			case GET_TOPIC_ERROR:
				if (activity.mTopicLoading.getVisibility() == View.VISIBLE) {
					activity.mTopicLoading.setText(activity.getString(R.string.loading_topics_error));
				}
				break;
			case GET_TOPIC_SUCESS: {
				if (activity.mTopicLoading.getVisibility() == View.VISIBLE) {
					activity.mTopicLoading.setVisibility(View.GONE);
					activity.mHotTopicParent.setVisibility(View.VISIBLE);
				}
				ArrayList<Topic> topics = (ArrayList<Topic>) msg.obj;
				// Topics are neither deduplicated nor paged: any non-empty response is appended
				// whole.
				if (topics.size() == 0) {
					String emptyString = activity.getString(R.string.no_topics_on_server);
					CustomToast.makeToast(XApplication.getContext(), emptyString, 0).show();
					activity.mTopicLoading.setVisibility(View.VISIBLE);
					activity.mHotTopicParent.setVisibility(View.GONE);
					activity.mTopicLoading.setText(emptyString);
					break;
				}
				addTopics(topics, activity);
				break;
			}
			default:
				break;
			}
		}

		private void showAllTagsToast(MultiImageShareActivity activity) {
			if (activity.isTagShowCompleteToast) {
				CustomToast.makeToast(XApplication.getContext(),
						activity.getString(R.string.get_all_tags), 0).show();
			}
		}

		private void showAllActivitiesToast(MultiImageShareActivity activity) {
			if (activity.isActivityShowCompleteToast) {
				CustomToast.makeToast(XApplication.getContext(),
						activity.getString(R.string.get_all_activities), 0).show();
			}
		}

		/**
		 * Removes the last chip, which is the get-more chip whenever one was added, before the
		 * next page is appended.
		 */
		private void removeMoreTagButton(MultiImageShareActivity activity) {
			if (activity.mLabelParent.getChildCount() > 0) {
				activity.mLabelParent.removeViewAt(activity.mLabelParent.getChildCount() - 1);
			}
		}

		private void removeMoreActivityButton(MultiImageShareActivity activity) {
			if (activity.mActivityParent.getChildCount() > 0) {
				activity.mActivityParent.removeViewAt(activity.mActivityParent.getChildCount() - 1);
			}
		}

		/**
		 * Shared chip styling. Null on and off texts stop ToggleButton from replacing the name
		 * when toggled. setBackground exists only from API 16, so older devices use
		 * setBackgroundDrawable. Width is capped at half the screen, and the text is ellipsized on
		 * one line.
		 */
		private ToggleButton createToggleButton(MultiImageShareActivity activity, String text, TagType type) {
			Resources res = activity.getResources();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ToggleButton button = new ToggleButton(activity);
			button.setLayoutParams(params);
			button.setTextOn(null);
			button.setTextOff(null);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			button.setTextColor(res.getColor(R.color.light_gray));
			switch (type) {
			case LABEL:
				if (Build.VERSION.SDK_INT < 16) {
					button.setBackgroundDrawable(res.getDrawable(R.drawable.togglebutton_bg));
				} else {
					button.setBackground(res.getDrawable(R.drawable.togglebutton_bg));
				}
				break;
			case TOPIC:
				if (Build.VERSION.SDK_INT < 16) {
					button.setBackgroundDrawable(res.getDrawable(R.drawable.togglebutton_topic_bg));
				} else {
					button.setBackground(res.getDrawable(R.drawable.togglebutton_topic_bg));
				}
				break;
			case ACTIVITY:
				if (Build.VERSION.SDK_INT < 16) {
					button.setBackgroundDrawable(res.getDrawable(R.drawable.togglebutton_activity_bg));
				} else {
					button.setBackground(res.getDrawable(R.drawable.togglebutton_activity_bg));
				}
				break;
			default:
				break;
			}
			button.setGravity(Gravity.CENTER);
			button.setText(text);
			button.setSingleLine();
			button.setEllipsize(TextUtils.TruncateAt.END);
			button.setClickable(true);
			button.setMaxWidth(activity.halfScreenWidth);
			return button;
		}

		/**
		 * A click clears every other label chip, so at most one stays checked. The loop covers the
		 * first mTags.size() children, which are the real labels because the get-more chip is
		 * always added last.
		 */
		private ToggleButton createLabelButton(final MultiImageShareActivity activity, Label label) {
			final ToggleButton button = createToggleButton(activity, label.getLabelName(), TagType.LABEL);
			button.setTag(label);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// only one label can be checked at a time
					for (int i = 0; i < activity.mTags.size(); i++) {
						ToggleButton child = (ToggleButton) activity.mLabelParent.getChildAt(i);
						if (child != button) {
							child.setChecked(false);
						}
					}
				}
			});
			return button;
		}

		/**
		 * Same single-selection rule as for labels, over the activity row.
		 */
		private ToggleButton createActivityButton(final MultiImageShareActivity activity, Active active) {
			final ToggleButton button = createToggleButton(activity, active.getActivityName(), TagType.ACTIVITY);
			button.setTag(active);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < activity.mActivities.size(); i++) {
						ToggleButton child = (ToggleButton) activity.mActivityParent.getChildAt(i);
						if (child != button) {
							child.setChecked(false);
						}
					}
				}
			});
			return button;
		}

		/**
		 * Same single-selection rule for hot topics.
		 */
		private ToggleButton createTopicButton(final MultiImageShareActivity activity, Topic topic) {
			final ToggleButton button = createToggleButton(activity, topic.getTopicName(), TagType.TOPIC);
			button.setTag(topic);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < activity.mTopics.size(); i++) {
						ToggleButton child = (ToggleButton) activity.mHotTopicParent.getChildAt(i);
						if (child != button) {
							child.setChecked(false);
						}
					}
				}
			});
			return button;
		}

		/**
		 * Appends chips for the new labels after removing the old get-more chip, prechecking the
		 * one whose id matches the intent's label_id. The loop runs i from the old count to the
		 * new count and indexes labels with i minus the old count, so mTags must grow only after
		 * the loop. When more pages are expected, a get-more chip with id -1 is added last. Its
		 * listener replaces the single-selection one: while the chip shows the get-more text, a
		 * tap requests the next page and switches the chip to a loading text.
		 */
		private void addLabels(List<Label> labels, final MultiImageShareActivity activity, boolean hasMore) {
			removeMoreTagButton(activity);
			for (int i = activity.mTags.size(); i < labels.size() + activity.mTags.size(); i++) {
				ToggleButton button = createLabelButton(activity, labels.get(i - activity.mTags.size()));
				if (labels.get(i - activity.mTags.size()).getLabelId().equals(activity.mLabelId)) {
					button.setChecked(true);
				}
				activity.mLabelParent.addView(button);
			}
			activity.mTags.addAll(labels);
			if (hasMore) {
				View moreButton = createLabelButton(activity,
						new Label("-1", activity.getString(R.string.get_more_tags)));
				activity.mLabelParent.addView(moreButton);
				// setOnClickListener on the next line makes the view clickable again, so the chip
				// still responds to taps.
				moreButton.setClickable(false);
				moreButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView text = (TextView) v;
						if (text.getText().equals(activity.getString(R.string.get_more_tags))) {
							if (!activity.isTagShowCompleteToast) {
								activity.isTagShowCompleteToast = true;
							}
							activity.getTagFromNet(activity.mTagPageIndex, 8);
							text.setText(activity.getString(R.string.loading_tags_1));
						}
					}
				});
			}
		}

		/**
		 * Activity counterpart of addLabels; its get-more chip is an Active with id -1, and the
		 * intent's action_id prechecks a chip.
		 */
		private void addActivities(List<Active> activities, final MultiImageShareActivity activity, boolean hasMore) {
			removeMoreActivityButton(activity);
			for (int i = activity.mActivities.size(); i < activities.size() + activity.mActivities.size(); i++) {
				ToggleButton button = createActivityButton(activity, activities.get(i - activity.mActivities.size()));
				if (activities.get(i - activity.mActivities.size()).getActivityid().equals(activity.mActionId)) {
					button.setChecked(true);
				}
				activity.mActivityParent.addView(button);
			}
			activity.mActivities.addAll(activities);
			if (hasMore) {
				Active moreActive = new Active();
				moreActive.setActivityid("-1");
				moreActive.setActivityName(activity.getString(R.string.get_more_tags));
				View moreButton = createActivityButton(activity, moreActive);
				activity.mActivityParent.addView(moreButton);
				moreButton.setClickable(false);
				moreButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView text = (TextView) v;
						if (text.getText().equals(activity.getString(R.string.get_more_tags))) {
							if (!activity.isActivityShowCompleteToast) {
								activity.isActivityShowCompleteToast = true;
							}
							activity.getActivityFromNet(activity.mActivityPageIndex, 8);
							text.setText(activity.getString(R.string.loading_tags_1));
						}
					}
				});
			}
		}

		/**
		 * Appends one chip per topic and prechecks the one that matches the intent's topic_id.
		 */
		private void addTopics(List<Topic> topics, MultiImageShareActivity activity) {
			for (int i = activity.mTopics.size(); i < topics.size() + activity.mTopics.size(); i++) {
				ToggleButton button = createTopicButton(activity, topics.get(i - activity.mTopics.size()));
				if (topics.get(i - activity.mTopics.size()).getTopicId().equals(activity.mParticipateTopicId)) {
					button.setChecked(true);
				}
				activity.mHotTopicParent.addView(button);
			}
			activity.mTopics.addAll(topics);
		}
	}

	/**
	 * Hands off to the app-wide token error handling; it is called for server code 1001.
	 */
	private void onTokenError() {
		AppUtils.handleTokenError(XApplication.getContext());
	}

	private void showLoginDialog() {
		AppUtils.showLoginRequired(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Inserts @ at the cursor, or appends it when there is no selection, and opens the person
		// picker; onActivityResult inserts the chosen name after it.
		case R.id.at:
			int select = meditText.getSelectionStart();
			if (select >= 0) {
				meditText.getText().insert(select, mPersonRemindFlag);
			} else {
				meditText.append(mPersonRemindFlag);
			}
			Intent intent = new Intent(this, SelectAtPersonActivity.class);
			startActivityForResult(intent, REMIND_PERSON_REQUEST);
			break;
		// While updates are pending (ready), a tap turns location off. Otherwise, if location is
		// off in settings, a tap turns it back on and returns to ready even when starting updates
		// fails, in which case an error toast shows. Once a fix is shown (already), a tap opens
		// the confirm screen with the coordinates.
		case R.id.location:
			if (mStatus == LocationStatus.ready) {
				handler.sendEmptyMessage(DISABLE_LOCATION);
				mLocationString = "";
			} else {
				if (!SettingManager.getInstance().isLocationEnabled()) {
					if (!enableMyLocation()) {
						CustomToast.makeToast(this, getResources().getString(R.string.error_location), 1).show();
					}
					mStatus = LocationStatus.ready;
					mLocationText.setText(getResources().getString(R.string.get_location));
					SettingManager.getInstance().setLocationEnabled(true);
				} else if (mStatus == LocationStatus.already) {
					Intent intent2 = new Intent(this, LocationConfirmActivity.class);
					intent2.putExtra("long", mLongtitude);
					intent2.putExtra("lati", mLattitude);
					startActivityForResult(intent2, LOCATION_CONFIRM);
				}
			}
			break;

		// Each target toggle flips its flag, swaps the paired images and stores the new value
		// through LoginUtils. Enabling Weibo without a Weibo login starts SSO straight away.
		case R.id.share_sina:
			if (mIsShareWeibo) {
				mShareWeiboUnSelectIv.setVisibility(View.VISIBLE);
				mShareWeiboSelectIv.setVisibility(View.GONE);
				mIsShareWeibo = false;
			} else {
				mShareWeiboSelectIv.setVisibility(View.VISIBLE);
				mShareWeiboUnSelectIv.setVisibility(View.GONE);
				mIsShareWeibo = true;
			}
			LoginUtils.setWeiboShareEnabled(this, mIsShareWeibo);
			if (mIsShareWeibo && !isWeiboLogin) {
				loginBySinaWeibo();
			}
			break;
		// The WeChat toggles change only when isSupportWeixin or isSupportFriend passes; otherwise
		// their toast shows and the state stays as it was.
		case R.id.share_weixin:
			if (isSupportWeixin()) {
				if (mIsShareWeixin) {
					mShareWeixinUnSelectIv.setVisibility(View.VISIBLE);
					mShareWeixinSelectIv.setVisibility(View.GONE);
					mIsShareWeixin = false;
				} else {
					mShareWeixinSelectIv.setVisibility(View.VISIBLE);
					mShareWeixinUnSelectIv.setVisibility(View.GONE);
					mIsShareWeixin = true;
				}
				LoginUtils.setWeixinShareEnabled(this, mIsShareWeixin);
			}
			break;
		// QZone has no install check, so this toggle flips on every tap.
		case R.id.share_qzone:
			if (mIsShareQZone) {
				mShareQZoneUnSelectIv.setVisibility(View.VISIBLE);
				mShareQZoneSelectIv.setVisibility(View.GONE);
				mIsShareQZone = false;
			} else {
				mShareQZoneUnSelectIv.setVisibility(View.GONE);
				mShareQZoneSelectIv.setVisibility(View.VISIBLE);
				mIsShareQZone = true;
			}
			LoginUtils.setQZoneShareEnabled(this, mIsShareQZone);
			break;
		case R.id.share_wx_friend:
			if (isSupportFriend()) {
				if (mIsShareWeixinFriend) {
					mShareWeixinFriendUnSelectIv.setVisibility(View.VISIBLE);
					mShareWeixinFriendSelectIv.setVisibility(View.GONE);
					mIsShareWeixinFriend = false;
				} else {
					mShareWeixinFriendSelectIv.setVisibility(View.VISIBLE);
					mShareWeixinFriendUnSelectIv.setVisibility(View.GONE);
					mIsShareWeixinFriend = true;
				}
				LoginUtils.setWeixinFriendShareEnabled(this, mIsShareWeixinFriend);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * True only when the WeChat client is installed; otherwise a toast explains the refusal.
	 */
	private boolean isSupportWeixin() {
		boolean isSupport = false;
		if (!mWXApi.isWXAppInstalled()) {
			CustomToast.makeToast(this, getResources().getString(R.string.wxapp_not_installed), 0).show();
		} else {
			isSupport = true;
		}
		return isSupport;
	}
	
	/**
	 * Moments sharing needs an installed client that reports an API level of at least
	 * TIMELINE_SUPPORTED_VERSION; each failure shows its own toast.
	 */
	private boolean isSupportFriend() {
		boolean isSupport = false;
		int wxSdkVersion = mWXApi.getWXAppSupportAPI();
		Log.e("devB", "-------------->wxSdkVersion: "+wxSdkVersion);
		Log.e("devB", "-------------->Installed: "+mWXApi.isWXAppInstalled());
		if (!mWXApi.isWXAppInstalled()) {
			CustomToast.makeToast(this, getResources().getString(R.string.wxapp_not_installed), 0).show();
		} else if (wxSdkVersion < TIMELINE_SUPPORTED_VERSION) {
			CustomToast.makeToast(this, getResources().getString(R.string.share_wx_friends_not_support), 0).show();
		} else {
			isSupport = true;
		}
		return isSupport;
	}

	/**
	 * The Weibo SSO handler sees every result first so that its login flow can finish; the request
	 * code then decides how the result changes this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		Message msg = new Message();
		switch (requestCode) {
		// A null result, such as a cancelled picker, adds nothing.
		case REQUEST_SELSECT_PHOTO: 
			if (data != null) {
				addData(data.getExtras().getStringArrayList("paths"));
				mThumbImageAdapter.setItems(mThumbImageItems);
				mThumbImageAdapter.notifyDataSetChanged();
			}
			break;
		// The preview screen signals a changed list by returning EDIT_SELSECT_PHOTO as the result
		// code. The photos it returns replace the items and paths in order, the GIF rule is
		// rechecked, and the adapter gets a fresh copy.
		case EDIT_SELSECT_PHOTO:
			if (resultCode == EDIT_SELSECT_PHOTO) {
				mPhotos = data.getExtras().getParcelableArrayList("mphotos");
				mThumbImageItems.clear();
				mFilePaths.clear();
				ThumbImageItem item;
				Photo photo;
				for(int i = 0; i < mPhotos.size(); i++) {
					photo = mPhotos.get(i);
					item = new ThumbImageItem(photo.getLocalPath(), photo.getDescription(), false);
					mFilePaths.add(photo.getLocalPath());
					mThumbImageItems.add(item);
				}
				mCompressCb.setChecked(hasGifPhoto());
				mThumbImageAdapter.setItems(mThumbImageItems);
				mThumbImageAdapter.notifyDataSetChanged();
			}
			break;
		// Deleting the location clears the address and turns location off; going back applies the
		// address chosen on the confirm screen through CHANGE_LOCATION.
		case LOCATION_CONFIRM:
			switch (resultCode) {
			case RESULT_DELETE:
				handler.sendEmptyMessage(DISABLE_LOCATION);
				mLocationString = "";
				break;
			case RESULT_BACK:
				msg.what = CHANGE_LOCATION;
				msg.obj = data.getExtras().getString("address");
				handler.sendMessage(msg);
				break;
			}
			break;
		case PREVIEW_IMAGE:
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		// Puts the chosen nickname and a space at the cursor, right after the @ inserted when the
		// picker was opened.
		case REMIND_PERSON_REQUEST:
			if (resultCode == RESULT_OK) {
				Analytics.onEvent("Upload", Analytics.EVENT_CODES[65]);
				String name = data.getStringExtra("nickName");
				int select = meditText.getSelectionStart();
				if (select >= 0) {
					meditText.getText().insert(select, name + " ");
				} else {
					meditText.append(name + " ");
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Treats expiresIn as an absolute time in epoch milliseconds; any moment after it counts as
	 * expired.
	 */
	private boolean isTokenIdExpired(long expiresIn) {
		long currentTimeMills = System.currentTimeMillis();
		if (currentTimeMills > expiresIn) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Encodes the bitmap as JPEG at quality 100 in memory and decodes the bytes back into a new
	 * bitmap.
	 */
	private Bitmap compressImage(Bitmap image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
		return bitmap;
	}

	/**
	 * Creates the file at bitName and writes the bitmap as PNG; the quality argument has no effect
	 * for PNG, which is lossless.
	 */
	public void saveMyBitmap(String bitName, Bitmap mBitmap) throws IOException {
		File f = new File(bitName);
		f.createNewFile();
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the Weibo auth object on LoginManager's current activity and starts SSO; the result
	 * reaches SinaAuthListener through authorizeCallBack in onActivityResult.
	 */
	private void loginBySinaWeibo() {
		Log.i("ShareFragment", "loginBySinaWeibo");
		mWeiboAuth = new WeiboAuth(
				LoginManager.getInstance().getCurrentActivity(), "YOUR_WEIBO_APP_KEY",
				"http://app.example/app/5",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		mSsoHandler = new SsoHandler(
				this, mWeiboAuth);
		mSsoHandler.authorize(new SinaAuthListener());
	}

	/**
	 * Keeps a token only if it parses as a valid session. Its uid, token and expiry are packed
	 * into SinaLoginInfo and posted to MainHandler, so saving and the toggle update happen on the
	 * main thread. Cancel and error only log.
	 */
	class SinaAuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			Logger.debug("ShareFragment", "onComplete");
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				Logger.info("devE", mAccessToken.getUid());
				Logger.info("devE", mAccessToken.getExpiresTime() + "");
				mSinaWeiboUid = mAccessToken.getUid();
				mSinaAccessToken = mAccessToken.getToken();
				mSinaExpireIn = mAccessToken.getExpiresTime();
				SinaLoginInfo info = new SinaLoginInfo();
				info.weiboUid = mSinaWeiboUid;
				info.accessToken = mSinaAccessToken;
				info.expireIn = mSinaExpireIn;
				Message msg = handler.obtainMessage();
				msg.what = ANDOM_REGISTER_MESSAGE;
				msg.obj = info;
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onCancel() {
			Logger.debug("ShareFragment", "onCancel");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Logger.debug("ShareFragment", "onWeiboException:" + e);
		}
	}

	private void loginByQQ() {
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());
		if (mTencent != null) {
			mTencent.login(this, "all", new IUiListener() {

				@Override
				public void onCancel() {
				}

				@Override
				public void onComplete(Object response) {
				}

				@Override
				public void onError(UiError error) {
				}
			});
		}
	}
	
	/**
	 * Sends analytics for the share just made: the compression choice, each selected Weibo, WeChat
	 * or QZone target, the name of every checked label chip, single versus multiple photos, and
	 * whether any photo is a GIF. It reads the chips and items, so it runs before the screen
	 * closes.
	 */
	@SuppressLint("DefaultLocale")
	private void uMeng() {
		if(mCompressPhoto) {
			Analytics.trackCompressOn();
		} else {
			Analytics.trackCompressOff();
		}
		if (mIsShareWeibo) {
			UmengEventTracker.UploadShareTargetEvents.shareWeibo();
		}
		if (mIsShareWeixin) {
			UmengEventTracker.UploadShareTargetEvents.shareWeixin();
		}
		if (mIsShareQZone) {
			UmengEventTracker.UploadShareTargetEvents.shareQqSpace();
		}
		String labelName;
		for (int i = 0; i < mLabelParent.getChildCount(); i++) {
			ToggleButton tb = (ToggleButton)mLabelParent.getChildAt(i);
			if (tb.isChecked()) {
				labelName = tb.getText().toString();
				Analytics.trackLabel(labelName);
			}
		}
		if (mThumbImageItems.size() == 1) {
			UmengEventTracker.UploadPhotoTypeEvents.selectSinglePhotoType();
		} else if (mThumbImageItems.size() > 1) {
			Analytics.trackMultiPhoto();
		}
		String photoPath;
		boolean hasGif = false;
		for (ThumbImageItem item : mThumbImageItems) {
			photoPath = item.imagePath;
			photoPath = photoPath.toLowerCase();
			if (photoPath.endsWith(".gif")) {
				hasGif = true;
				break;
			}
		}
		if (hasGif) {
			UmengEventTracker.UploadPhotoTypeEvents.selectGifType();
		}
	}
	
	/**
	 * Decodes the first photo at about THUMB_SIZE, makes sure both folders exist, and writes the
	 * result as a PNG named by the current time in milliseconds. The path is kept in
	 * mShareWeixinPhotoPath for buildMultiFeedInfo, so this must run before the feed is built.
	 * Errors are only printed, and the bitmap is recycled whenever it was decoded.
	 */
	private void saveShareWeixinPhoto() {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapUtils.decodeSampledBitmap(mThumbImageItems.get(0).imagePath,
					THUMB_SIZE, THUMB_SIZE, false);
			File xxssDir = new File(XxssDir);
			if(!xxssDir.exists()) {
				xxssDir.mkdirs();
			}
			File photoFile = new File(Constant.wxMultiPath);
			if (!photoFile.exists()) {
				photoFile.mkdirs();
			}
			mShareWeixinPhotoPath = photoFile.getAbsolutePath()+"/"+System.currentTimeMillis()+".png";
			BitmapUtils.saveBitmap(mShareWeixinPhotoPath, bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}
	
	/**
	 * Refreshes the session, opens the tab screen with the action that selects its second tab, and
	 * closes this screen.
	 */
	private void jumpToFeedFragment() {
		Intent intent = new Intent();
		intent.setAction("com.dradaria.neoshare.mainActivity.showTab2");
		intent.setClass(this, FragmentTabsActivity.class);
		LoginManager.getInstance().refreshSession();
		startActivity(intent);
		finish();
	}
	
	/**
	 * Allows sharing only for captions of 3 to 1000 characters: "ab" shows the too-short toast,
	 * and 1001 characters show the too-long one.
	 */
	private boolean meetUploadCondition() {
		boolean result = false;
		int photoDesLength = getPhototDes().length();
		if (photoDesLength > PHOTO_DESC_MAX_WORDSCOUNT) {
			CustomToast.makeText(this, R.string.caption_is_longth, 0).show();
		} else if(photoDesLength < DESC_MIN_WORDSCOUNT){
			CustomToast.makeText(this, R.string.caption_is_short, 0).show();
		} else {
			result = true;
		}
		return result;
	}
	
	/**
	 * Captures the caption as the feed title. When a caption longer than 2 characters contains
	 * mTopicNameFromTopList, mTopicName takes that value; otherwise mTopicName stays empty.
	 */
	private void getPhotoDescAndTopicName()
	{
		String photoDesStr = meditText.getText().toString();
		mTopicName = "";
		mPhotoIntroduceInfo = getPhototDes();
		if (!TextUtils.isEmpty(photoDesStr) && photoDesStr.length() > 2) {
			if (photoDesStr.contains(mTopicNameFromTopList)) {
				mTopicName = mTopicNameFromTopList;
			}
		}
		Logger.debug("devC", "photoDesc = " + photoDesStr);
	}

	/**
	 * Only warns with a rebind toast; sharing goes on either way.
	 */
	private void checkWeiboTokenExpired() {
		if (isTokenIdExpired(Long.valueOf(LoginUtils.getWeiboExpireTime(this)))) {
			CustomToast.makeToast(this, getResources().getString(R.string.oauth_old_rebind), 0).show();
		}
	}

	/**
	 * Converts the remaining time to whole seconds before comparing, so an expiry 999 ms away
	 * already counts as expired while one 1000 ms away does not.
	 */
	private boolean checkQQTokenExpired() {
		boolean result = false;
		Long qqExpiresIn = Long.valueOf(LoginUtils.getQQExpireTime(this));
		Long second = (qqExpiresIn - System.currentTimeMillis()) / 1000;
		if (second <= 0) {
			CustomToast.makeToast(this, getResources().getString(R.string.qq_oauth_old_rebind), 0).show();
			result = true;
		}
		return result;
	}
	
	
	@Override
	public void afterTextChanged(Editable s) {
		// 每次编辑后调用
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Each edit refreshes the remaining-characters label.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		mBeforeText = s.toString();
		calLeftInputCharLength();
	}

	/**
	 * Checking original-photo upload turns compression off, and unchecking turns it back on.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (null != buttonView) {
			switch (buttonView.getId()) {
			case R.id.origin_photo_upload:// 原图上传
				mCompressPhoto = !isChecked;
				break;
			}
		}
	}
	
	/**
	 * While a share runs, back cancels it and removes the overlay; cancel(false) lets a running
	 * request finish, but AsyncTask then skips onPostExecute, so no feed is sent. Otherwise back
	 * asks whether to leave.
	 */
	@Override
	public void onBackPressed() {
		if (mIsSharing) {
			mShareTask.cancel(false);
			hideLoadingDialog();
			mIsSharing = false;
		} else {
			showBackDialog();
		}
	}
	/**
	 * Removes any earlier fragment tagged dialog before showing the leave confirmation, so only
	 * one is shown; confirming finishes the screen and cancelling does nothing.
	 */
	private void showBackDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		// 弹出对话框
		ConfirmDialog.newInstance(getString(R.string.upload_photo_give_up),
				getString(R.string.comfirm), getString(R.string.cancel),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}, new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show(ft, "dialog");
	}
	/**
	 * Does nothing without photos, and starts ShareTask only when the caption passes
	 * meetUploadCondition.
	 */
	private void sharePhoto() {
		if (mPhotos == null || mPhotos.size() == 0) {
			return;
		}
		boolean result = meetUploadCondition();
		if (result) {
			mShareTask = new ShareTask();
			mShareTask.execute();
		}
	}
	@Override
	protected void onOprBtnClick() {
		Analytics.onEvent("Upload", Analytics.EVENT_CODES[63]);
		sharePhoto();
	}
	
	/**
	 * Runs the server check in the background, then carries out the actual sharing steps on the
	 * main thread.
	 */
	class ShareTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			mIsSharing = true;
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return mRequestManager.sharePhotos(
					MultiImageShareActivity.this, LoginUtils.getUserId(MultiImageShareActivity.this));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Logger.debug("devD", "onPostExecute result:" + result);
			mIsSharing = false;
			hideLoadingDialog();
			// Every path must still exist. The toast reports the first missing one with a 1-based
			// number, for example 2 for the second photo, and the share stops there.
			if (result) {
				File file;
				for (int i = 0; i < mFilePaths.size(); i++) {
					file = new File(mFilePaths.get(i));
					if (!file.exists()) {
						String filescount = getString(R.string.upload_error_file_not_exits, i + 1);
						CustomToast.makeToast(MultiImageShareActivity.this, filescount, 0).show();
						return;
					}
				}
				getPhotoDescAndTopicName();
				if (NetworkUtils.isWifiConnected()) {
					if (mIsShareWeibo) {
						checkWeiboTokenExpired();
					}
				}
				if (mIsShareWeixin || mIsShareWeixinFriend) {
					saveShareWeixinPhoto();
				}
				Logger.debug("devA", "mIsShareWeixinFriend:" + mIsShareWeixinFriend);
				// Topic choice: the topic from the launching intent wins; otherwise mTopicId is
				// kept only when mTopicName still matches mTopicNameFromTopList; otherwise the id
				// becomes null. getPhotoHotTopic falls back to this value when no chip is checked.
				String topicId = null;
				if (mParticipateTopic) {
					topicId = mParticipateTopicId;
				} else if (!TextUtils.isEmpty(mTopicId) && mTopicNameFromTopList.equals(mTopicName)) {
					topicId = mTopicId;
				}
				mTopicId = topicId;
				// The feed is built and sent 100 ms later on this thread's looper, after finish()
				// has been requested below. The runnable still reads this activity's fields,
				// including the thumbnail path saved above.
				Handler ha = new Handler();
				ha.postDelayed(new Runnable()
				{
					@Override
					public void run() 
					{
						mFeedInfo = buildMultiFeedInfo(mThumbImageItems);
						FeedManager.INSTANCE.sendFeed(mFeedInfo);
					}
				},100);
				
				uMeng();
				finish();
			} else {// token过期，处理Token过期
				AppUtils.handleTokenError(MultiImageShareActivity.this);
			}
		}
	}
	/**
	 * Adds a full-screen translucent overlay with a spinning image directly to the window manager.
	 * FLAG_NOT_FOCUSABLE leaves key focus with the activity, so back presses still reach
	 * onBackPressed and can cancel the share.
	 */
	public void showLoadingDialog() {
		mProgressLayout = (View) View.inflate(this, R.layout.progress_view, null);
		ImageView progressImg = (ImageView) mProgressLayout
				.findViewById(R.id.progressView);
		Animation animation = AnimationUtils.loadAnimation(this,R.anim.anim_rotate);
		progressImg.startAnimation(animation);
		WindowManager.LayoutParams progressDialogParams = new WindowManager.LayoutParams();
		progressDialogParams.gravity = Gravity.CENTER;
		progressDialogParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		progressDialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		progressDialogParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		progressDialogParams.format = PixelFormat.TRANSLUCENT;
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(mProgressLayout, progressDialogParams);
	}

	/**
	 * Removes the overlay only while the activity is not finishing. It must follow
	 * showLoadingDialog, since it removes the view stored there.
	 */
	public void hideLoadingDialog() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		if (!this.isFinishing())
			windowManager.removeView(mProgressLayout);
	}
	
	/**
	 * Startup check that calls the same sharePhotos request as ShareTask; a false result goes to
	 * token error handling.
	 */
	private class TokenCheckTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return mRequestManager.sharePhotos(
					MultiImageShareActivity.this, 
					LoginUtils.getUserId(MultiImageShareActivity.this));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				AppUtils.handleTokenError(MultiImageShareActivity.this);
			}
		}
		
	}
}
