package cn.dradaria.neoshare.feed.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.database.AccessError;
import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.feed.model.ExifInfo;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.CopyrightRequest;
import cn.dradaria.neoshare.network.photo.ExifRequest;
import cn.dradaria.neoshare.network.photo.PostInfoRequest;
import cn.dradaria.neoshare.repository.PhotoDbRepository;
import cn.dradaria.neoshare.service.Downloader;
import cn.dradaria.neoshare.service.DownloadListener2;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.db.PhotoDao;
import cn.dradaria.neoshare.sharesdk.WatermarkHelper;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.umeng.EventTracker.CommentEvents;
import cn.dradaria.neoshare.utils.BitmapUtil;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.GifMovieView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.RoundProgressBar;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.TranslationAnimationView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.dradaria.download.DownloadManager;
import com.dradaria.download.DownloadTask;
import com.dradaria.download.DownloadCallback;
import com.dradaria.photoview.PhotoView;
import com.dradaria.photoview.listener.OnViewTapListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the click listener for the tab and popup buttons, as the long-click listener that opens
 * the save popup, and as the tap listener that closes the viewer on a single tap.
 */
@Instrumented
public class PhotoViewDetailActivity extends AbstractActivity implements OnClickListener,
		OnLongClickListener, OnViewTapListener {

	/**
	 * Holds the most recent task queued on downloadManager for a type 1 or 2 photo.
	 */
	private DownloadTask downloadTask;
	/**
	 * Created only for types 1 and 2, so it stays null for type 0; onDestroy checks for that
	 * before clearing its queue.
	 */
	private DownloadHandler downloadHandler;
	private PhotoDbRepository photoRepository;
	/**
	 * Kept so onDestroy can cancel the database query if it is still pending.
	 */
	private DatabaseTask photoQuery;
	/**
	 * Holds 0, 1 or 2 from the intent extra and is compared against TYPE_PHOTO_VIEW,
	 * TYPE_PHOTO_REMARK and TYPE_MSG_REMATE.
	 */
	private int type;
	/**
	 * Holds one listener per URL that is being downloaded. isDownloading scans this list so a URL
	 * is not requested twice. Entries are removed on error or completion, and onDestroy pauses
	 * every one that is left.
	 */
	private ArrayList<PhotoDownloadListener> downloadListeners;
	/**
	 * Maps a page index to its shown bitmap so savePhotoFile can watermark it; types 1 and 2
	 * always use slot 0. onDestroy sets this to null, and DownloadHandler treats null as "activity
	 * gone".
	 */
	private SparseArray<Bitmap> photoBitmaps;
	/**
	 * Maps a local file path to its decoded bitmap. It is created on first use in
	 * loadCachedOrDecode and filled by ImageDecodeTask.
	 */
	private HashMap<String, Bitmap> bitmapCache;
	/**
	 * Tracks decode tasks so onDestroy can cancel the ones still running.
	 */
	private List<ImageDecodeTask> decodeTasks;

	/**
	 * Set by onLongClick and read by savePhotoFile; for type 0 it is the page position, taken from
	 * the long-pressed view's id.
	 */
	private int savePhotoIndex;
	private Photo savePhoto;
	/**
	 * Used as the watermark name for types 1 and 2, which have no feed user.
	 */
	private String nickName;

	/**
	 * A warning overlay that watchOrigin shows when viewing originals off wifi is not allowed.
	 */
	private View unwifiWatchLayout;

	/**
	 * In each branch of updateTabButtons, exactly one of browseOriginButton, originProgressText
	 * and originSaveButton is left visible.
	 */
	private TextView picInfoButton;
	private TextView picRemarkButton;
	private TextView browseOriginButton;
	private TextView originProgressText;
	private TextView originSaveButton;

	private TranslationAnimationView exifInfoView;
	private TextView photoIndexView;
	private RelativeLayout tabsLayout;
	private ViewPager viewPager;
	private PhotoPagerAdapter pagerAdapter;

	/**
	 * Created on the first long press and reused afterwards.
	 */
	private PopupWindow savePopup;
	private View saveContent;
	private View alphaView;
	private TextView saveButton;
	private TextView cancelButton;
	private LinearLayout bottomLayout;

	/**
	 * Created the first time toggleOriginPopup runs.
	 */
	private PopupWindow originPopup;

	private FrameLayout viewPagerParent;
	private FrameLayout rightBtnParent;

	/**
	 * Set only for type 0 and null for types 1 and 2, so the code that can run for all types
	 * checks it before use.
	 */
	private Feed feed;
	/**
	 * The adapter holds this same list object, and for type 0 the feed does too, so adding to or
	 * clearing it changes what the pager and the feed see.
	 */
	private List<Photo> photos;
	/**
	 * For types 1 and 2, photoUrl is the page's source and photoLocalPath is where it is read from
	 * or downloaded to; localFileExists sets the latter.
	 */
	private String photoUrl;
	private String photoLocalPath;
	private PhotoMessageHandler uiHandler;
	private DownloadManager downloadManager;

	/**
	 * Index of the visible page, updated in onPageSelected; the tab buttons, exif panel, index
	 * label and save actions all read it.
	 */
	private int currentIndex = 0;
	/**
	 * Starts true, so type 0 photos cannot be saved until fetchCopyright answers; types 1 and 2
	 * set it to false in readIntent.
	 */
	private Boolean isProtected = true;
	/**
	 * Holds -1 while the exif panel is hidden and 0 while it is shown; page changes refill the
	 * panel only when it is 0.
	 */
	private int exifShown = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState, false);

		// FLAG_SECURE keeps the window's contents out of screenshots and out of displays that are
		// not secure.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		setStatusBarColor(XApplication.getXResource().getColor(R.color.black));
		setContentView(R.layout.photo_view_detail);
		// Handlers and the listener list must exist before readIntent and initViews, because page
		// creation and download callbacks use them.
		uiHandler = new PhotoMessageHandler();
		downloadListeners = new ArrayList<PhotoDownloadListener>();
		photoRepository = new PhotoDbRepository(this);
		// Must run before initViews, which builds the adapter from photos and reads type and
		// currentIndex.
		readIntent();
		initViews();
		reportFeedStat();
		ActivityInfo.endTraceActivity(getClass().getName());
	}
	
	/**
	 * Does nothing for types 1 and 2 because feed is null there.
	 */
	private void reportFeedStat() {
		if (feed != null)
			ReYunTracker.trackPhotoDetailView(XApplication.getContext(),
					feed.getFeedId());
	}

	/**
	 * Query photos associated with the feed ID from the database.
	 */
	private void queryPhotos(String feedId) {
		// Used when the feed arrived without photos. The handle is kept in photoQuery for
		// cancellation.
		photoQuery = photoRepository.getPhotos(feedId,
				new DataCallback<List<Photo>>() {

					@Override
					public void onSuccess(List<Photo> t) {
						// photos here is the list kept from readIntent; the results are added to
						// it before being set back on the feed.
						if (t == null || t.isEmpty()) {
							// An empty result leaves the pager empty and the index label unset.
							LogUtil.logErrorTag("PhotoViewDetailActivity",
									"onQueryComplete: get photos size 0 from db query");
						} else {
							// feed.setPhotos must come before loadRealUrls and loadExifInfo,
							// because both read feed.getPhotos(). The pager then rebuilds and
							// jumps to currentIndex without animation.
							photos.addAll(t);
							feed.setPhotos(photos);
							loadRealUrls();
							loadExifInfo();
							pagerAdapter.notifyDataSetChanged();
							viewPager.setCurrentItem(currentIndex, false);
							updatePageIndex();
						}
					}

					@Override
					public void onError(AccessError error) {
						LogUtil.logInfoTag("PhotoViewDetailActivity",
								"onQueryError:" + error.toString());
					}
				});
	}

	/**
	 * The "type" extra defaults to 0, so an intent without it is treated as a feed view.
	 */
	private void readIntent() {
		Intent intent = getIntent();
		type = intent.getIntExtra("type", 0);
		// Starts with an empty list so that types 1 and 2, and a feed with no photos, always have
		// a list to add to.
		photos = new ArrayList<Photo>();
		if (type == 0) {
			Bundle bundle = intent.getBundleExtra("photos");
			currentIndex = intent.getIntExtra("index", 0);
			feed = bundle.getParcelable("feed");
			if (feed.getPhotos() != null) {
				// Reuses the feed's own list, so later changes to photos also show up in the feed.
				photos = feed.getPhotos();
			}
			String userId = feed.getUser().getUserId();
			// When the feed already carries photos, the network lookups start at once; otherwise
			// queryPhotos starts them after the database returns.
			if (photos != null && !photos.isEmpty()) {
				loadRealUrls();
				loadExifInfo();
			} else {
				queryPhotos(feed.getFeedId());
			}
			fetchCopyright(userId);
		} else if (type == 1 || type == 2) {
			String originUrl = intent.getStringExtra("originUrl");
			String photoPath = intent.getStringExtra("photoPath");
			nickName = intent.getStringExtra("nickName");
			addPhotoFromIntent(originUrl, photoPath);
			isProtected = false;
		} else {
			// For any other type the list stays empty and the pager shows no pages.
			NeoLog.error("PhotoViewDetailActivity", "Invalid type.");
		}

	}

	/**
	 * Skips the request when any photo already has usable exif, for example from the database. On
	 * success the map is applied to the Photo objects and written to the database; a failure is
	 * ignored and the panel keeps its old text. The tag lets onDestroy cancel the request.
	 */
	private void loadExifInfo() {
		if (!hasAnyPhotoFlagged()) {
			ApiRequest<Map<String, ExifInfo>> request = new ExifRequest(
					feed.getFeedId(),
					new ResultCallback<Map<String, ExifInfo>>() {

						@Override
						public void onSuccess(
								Map<String, ExifInfo> result) {
							onExifLoaded(result);
						}

						@Override
						public void onFail(NetworkException error) {
						}

						private void onExifLoaded(Map<String, ExifInfo> result) {
							if (result != null) {
								applyExif(result);
								saveExifToDb(result);
							}

						}
					});
			request.setTag(Exif_Request_Tag);
			request.execute();
		}
	}

	/**
	 * The feed decides whether real URLs are needed. The result is handed to applyRealUrls, and a
	 * failure is ignored, which leaves photos without real URLs.
	 */
	private void loadRealUrls() {
		if (feed.needRealUrls()) {
			ApiRequest<Map<String, String>> request = new PostInfoRequest(
					feed.getFeedId(), new ResultCallback<Map<String, String>>() {

						@Override
						public void onSuccess(Map<String, String> result) {
							onRealUrlResult(result);
						}

						@Override
						public void onFail(NetworkException error) {
						}

						private void onRealUrlResult(Map<String, String> result) {
							if (result != null) {
								applyRealUrls(result);
							}
						}
					});
			request.setTag(Real_Url_Request_Tag);
			request.execute();
		}
	}

	/**
	 * Returns true at the first photo with usable exif and false for an empty list.
	 * feed.getPhotos() must not be null here.
	 */
	private boolean hasAnyPhotoFlagged() {
		boolean result = false;
		for (Photo photo : feed.getPhotos()) {
			if (photo.hasUsableExif()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Only the first comma-separated entry of originUrl is kept; "a.jpg,b.jpg" gives one photo
	 * with URL "a.jpg". An originUrl of "," splits into zero entries and adds nothing. If both
	 * extras are empty the list stays empty.
	 */
	private void addPhotoFromIntent(String originUrl, String photoPath) {
		if (!TextUtils.isEmpty(originUrl)) {
			String[] urls = originUrl.split(",");
			if (urls.length > 0) {
				Photo photo = new Photo();
				photo.setUrl(urls[0]);
				photos.add(photo);
			}
		} else if (!TextUtils.isEmpty(photoPath)) {
			Photo photo = new Photo();
			photo.setUrl(photoPath);
			photo.setUrl(photoPath);
			photos.add(photo);
		}
	}

	private void initViews() {
		unwifiWatchLayout = findViewById(R.id.unwifi_watch_layout);
		viewPagerParent = (FrameLayout) findViewById(R.id.viewpager_parent);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		// The tab buttons must be looked up before any page is created, because createPageView
		// calls updateTabButtons.
		initTabs(bottomLayout);

		photoIndexView = (TextView) findViewById(R.id.photo_index);
		exifInfoView = (TranslationAnimationView) findViewById(R.id.exif_info);
		viewPager = (ViewPager) findViewById(R.id.photos);
		// The adapter shares the photos list, so notifyDataSetChanged is enough after the list
		// changes.
		pagerAdapter = new PhotoPagerAdapter(photos);
		PageChangeListener pageChangeListener = new PageChangeListener();
		// The listener is attached before the adapter so the page-selected callbacks keep
		// currentIndex in step.
		viewPager.setOnPageChangeListener(pageChangeListener);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(currentIndex);
		photoBitmaps = new SparseArray<Bitmap>();
		if (type == 0) {
			bottomLayout.setVisibility(View.VISIBLE);
			uiHandler = new PhotoMessageHandler();
			// With no photos yet, the index label is set later by queryPhotos' success callback.
			if (photos != null && photos.size() > 0) {
				updatePageIndex();
			}
		} else if (type == 1 || type == 2) {
			// Types 1 and 2 hide the tab bar and download through the application's
			// DownloadManager instead of Downloader.
			bottomLayout.setVisibility(View.INVISIBLE);
			downloadManager = ((XApplication) getApplicationContext())
					.getDownloadManager();
			downloadHandler = new DownloadHandler();
		}
	}

	@Override
	public void onClick(View v) {
		CrashTrail.getInstance().onClickEventEnter(v, this);
		switch (v.getId()) {
		// The popup is hidden whether or not the save was allowed.
		case R.id.save:
			if (isProtected) {
				ToastUtil.showToast(R.string.cannot_save_as_copyright_protect);
			} else {
				savePhotoFile();
			}
			hideSavePopup();
			break;

		case R.id.cancel:
			hideSavePopup();
			break;

		case R.id.pic_info:
			exifShown = 0;
			toggleExifInfo();
			break;

		case R.id.pic_remark:
			openRemark();
			break;

		// Viewing originals goes ahead only when checkLoginAndNotify returns false.
		case R.id.browse_origin_photo:
			if (!AccountPrefs.checkLoginAndNotify(this)) {
				watchOrigin();
			}
			break;

		// A GIF saves its local file when one exists. For other photos, if the origin path is
		// empty or not an http URL, or there is no real URL, the local watermark file is saved at
		// once. Otherwise a popup lets the user choose between the original and the watermarked
		// copy.
		case R.id.origin_save:
			if (isProtected) {
				ToastUtil.showToast(R.string.cannot_save_as_copyright_protect);
			} else if (!MonkeyUtils.isMonkeyTest()) {
				NeoLog.debug("PhotoViewDetailActivity", "saveOriginalPhoto第"
						+ (currentIndex + 1) + "张");
				// feed is null for types 1 and 2, so the analytics call is skipped there.
				if (feed != null)
					ReYunTracker.trackOriginalPhotoSave(mContext, feed.getFeedId(),
							String.valueOf(currentIndex + 1));
				Photo photo = photos.get(currentIndex);
				if (photo.isGif()) {
					if (photo.hasLocalFile())
						saveToAlbum(photo.getLocalFilePath());
				} else {
					if (TextUtils.isEmpty(photo.getOriginPath())
							|| !photo.getOriginPath().startsWith("http")
							|| TextUtils.isEmpty(photo.getRealUrl()))
						saveToAlbum(photos.get(currentIndex).getLocalFilePath());
					else {
						toggleOriginPopup();
					}
				}
			}
			break;
		}
	}

	/**
	 * Picks one of two analytics events depending on whether the path equals the current photo's
	 * real URL. An empty or missing path ends with a toast. Otherwise a worker thread calls
	 * decryptPhotoFile, which reverses the encryptPhotoFile step in
	 * PhotoDownloadListener.onComplete, and an empty returned path counts as failure. The result
	 * is posted to saveHandler so the toast and media scan run on the main thread.
	 */
	private void saveToAlbum(final String path) {

		if (photos != null && currentIndex < photos.size() && path != null
				&& path.equals(photos.get(currentIndex).getRealUrl())) {
			UmengEventTracker.PhotoDetailEvents.savePhoto();
		} else {
			UmengEventTracker.PhotoDetailEvents.saveLogoPhoto();
		}

		if (TextUtils.isEmpty(path)) {
			ToastUtil.showToast(R.string.filename_empty);
			return;
		}
		if (!CommonUtils.fileExists(path)) {
			ToastUtil.showToast(R.string.file_is_not_exist);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				String saveImagePath = CommonUtils.decryptPhotoFile(path);
				final Message message = !TextUtils.isEmpty(saveImagePath) ? saveHandler
						.obtainMessage(MSG_SAVE_PHOTO_SUCCESSED, saveImagePath)
						: saveHandler.obtainMessage(MSG_SAVE_PHOTO_FAILED);
				message.sendToTarget();
			}
		}).start();
	}

	/**
	 * A GIF is copied byte for byte, under its own file name, from the cache into
	 * neoShareImagePath. Any other photo is taken from photoBitmaps at savePhotoIndex, watermarked
	 * with a nickname, and written uncompressed to a temp path derived from its detail path. Every
	 * failure, including out-of-memory, ends in MSG_SAVE_PHOTO_FAILED. When savePhoto is null
	 * nothing happens and no toast appears.
	 */
	private void savePhotoFile() {
		UmengEventTracker.PhotoDetailEvents.saveThumbnail();
		NeoLog.debug("PhotoViewDetailActivity", "mSavePhoto:" + savePhoto);
		if (savePhoto != null && savePhoto.isGif()) {
			final String gifPhotoPath = localPathFor(savePhoto.getOriginPath());
			if (fileExists(gifPhotoPath)) {

				new Thread(new Runnable() {
					public void run() {
						CommonUtils.ensureDirExists(Constant.neoShareImagePath);
						File sourceFile = new File(gifPhotoPath);
						String newPath = Constant.neoShareImagePath
								+ sourceFile.getName();
						boolean isCopyComplete = CommonUtils
								.copyFileByPath(gifPhotoPath, newPath);
						if (isCopyComplete) {
							saveHandler.obtainMessage(MSG_SAVE_PHOTO_SUCCESSED,
									newPath).sendToTarget();
						} else {
							saveHandler
									.sendEmptyMessage(MSG_SAVE_PHOTO_FAILED);
						}
					}
				}).start();
			} else {
				saveHandler.sendEmptyMessage(MSG_SAVE_PHOTO_FAILED);
			}

		} else {
			if (savePhoto != null) {
				final Bitmap bitmap = photoBitmaps.get(savePhotoIndex);
				if (bitmap != null) {
					new Thread(new Runnable() {
						public void run() {
							CommonUtils
									.ensureDirExists(Constant.neoShareImagePath);
							Bitmap markBitmap = null;
							try {
								String name = "";
								// Types 1 and 2 take the name from the intent, and type 0 takes it
								// from the feed's user. With neither, the name stays empty.
								if (type == TYPE_PHOTO_REMARK
										|| type == TYPE_MSG_REMATE) {
									name = nickName;
								} else if (feed != null
										&& feed.getUser() != null) {
									name = feed.getUser().getNickName();
								}
								markBitmap = WatermarkHelper.addWatermark(bitmap,
										name);
								String newPath = CommonUtils
										.getTempImagePath(savePhoto.getDetailPath());
								boolean isSaveComplete = BitmapUtil
										.saveBitmapWithoutCompress(newPath,
												markBitmap);
								if (isSaveComplete) {
									saveHandler.obtainMessage(
											MSG_SAVE_PHOTO_SUCCESSED, newPath)
											.sendToTarget();
								} else {
									saveHandler
											.sendEmptyMessage(MSG_SAVE_PHOTO_FAILED);
								}
							} catch (OutOfMemoryError e) {
								saveHandler
										.sendEmptyMessage(MSG_SAVE_PHOTO_FAILED);
							} finally {
								// Only the watermarked copy is recycled; the source bitmap is
								// still on screen and stays in photoBitmaps.
								if (markBitmap != null) {
									markBitmap.recycle();
									markBitmap = null;
								}
							}

						}

					}).start();
				} else {
					// No bitmap is held for that index yet, for example while the image is still
					// loading.
					saveHandler.sendEmptyMessage(MSG_SAVE_PHOTO_FAILED);
				}
			}
		}
	}

	/**
	 * Chooses by the panel's current visibility, and fills the fields before showing so the panel
	 * never appears with the previous page's data.
	 */
	private void toggleExifInfo() {
		if (exifInfoView.getVisibility() == View.VISIBLE) {
			exifInfoView.hide(null);
			exifShown = -1;
		} else {
			UmengEventTracker.PhotoDetailEvents.exifInfo();
			fillExifInfo();
			exifInfoView.show(null);
			exifShown = 0;
		}
	}

	/**
	 * Does nothing for an index out of range or a photo without exif, so the panel keeps whatever
	 * text it had.
	 */
	private void fillExifInfo() {
		if (photos != null && currentIndex >= 0 && currentIndex < photos.size()) {
			ExifInfo exif = photos.get(currentIndex).getExifInfo();
			if (exif != null) {

				((TextView) exifInfoView.findViewById(R.id.model))
						.setText(XApplication.getContext().getString(
								R.string.photocamera_model)
								+ " " + exif.getModel());
				((TextView) exifInfoView.findViewById(R.id.maker))
						.setText(XApplication.getContext().getString(
								R.string.photocamera_make)
								+ " " + exif.getMaker());
				((TextView) exifInfoView.findViewById(R.id.date))
						.setText(XApplication.getContext().getString(
								R.string.photocamera_date)
								+ " " + exif.getTime());
				TextView size = (TextView) exifInfoView.findViewById(R.id.size);
				// A 4000 by 3000 photo reads as the label followed by "4000*3000"; a zero or
				// negative side shows the label alone.
				if (exif.getWidth() > 0 && exif.getHeight() > 0) {
					size.setText(XApplication.getContext().getString(
							R.string.photo_size)
							+ " " + exif.getWidth() + "*" + exif.getHeight());
				} else {
					size.setText(XApplication.getXResource().getString(
							R.string.photo_size));
				}
				((TextView) exifInfoView.findViewById(R.id.iso))
						.setText(XApplication.getContext().getString(
								R.string.iso)
								+ " " + exif.getIso());
				((TextView) exifInfoView.findViewById(R.id.whitebalance))
						.setText(XApplication.getContext().getString(
								R.string.photocamera_whitebalance)
								+ " " + exif.getWhiteBalance());
				((TextView) exifInfoView.findViewById(R.id.flash))
						.setText(XApplication.getContext().getString(
								R.string.photocamera_flash)
								+ " " + exif.getFlash());
				((TextView) exifInfoView.findViewById(R.id.focal))
						.setText(XApplication.getContext().getString(
								R.string.photocamera_focallength)
								+ " " + exif.getFocal());
				((TextView) exifInfoView.findViewById(R.id.aperture))
						.setText(XApplication.getContext().getString(
								R.string.photocamera_apertual)
								+ " " + exif.getAperture());
				((TextView) exifInfoView.findViewById(R.id.shutter))
						.setText(XApplication.getContext().getString(
								R.string.photocamera_ExposureTime)
								+ " " + exif.getShutter());
			}
		}
	}

	/**
	 * Passes the current Photo under "photos" and the feed id under "feed_id" in a bundle named
	 * "data". It uses feed without a null check, and is reached from the tab bar, which is visible
	 * only for type 0.
	 */
	private void openRemark() {
		if (!AccountPrefs.checkLoginAndNotify(this)) {
			if (photos != null && currentIndex < photos.size()) {
				Intent intent = new Intent();
				intent.setClass(PhotoViewDetailActivity.this,
						PhotoRemarkActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("photos", photos.get(currentIndex));
				bundle.putString("feed_id", feed.getFeedId());
				intent.putExtra("data", bundle);
				startActivity(intent);
				UmengEventTracker.PhotoDetailEvents.photoRemark();
				CommentEvents.trackCommentFeed(this,
						CommentEvents.photoDetailRemark,
						feed.getFeedId());
			}
		}
	}

	/**
	 * Shows a 1-based position; index 2 of 5 photos reads "3/5".
	 */
	private void updatePageIndex() {
		int totalPhotoCount = photos.size();
		photoIndexView.setText((currentIndex + 1) + "/" + totalPhotoCount);
	}

	private void refreshExifIfShown() {
		if (exifShown == 0) {
			fillExifInfo();
		}
	}

	/**
	 * Inflates a page and keeps its views in a PhotoItemHolder stored as the root's tag, which
	 * PhotoMessageHandler reads back. Type 0 splits into GIF and still-image routes. Types 1 and 2
	 * show the local file if one exists, and otherwise queue a DownloadManager task.
	 */
	private View createPageView(int position) {
		View convertView = LayoutInflater.from(this).inflate(
				R.layout.photo_viewpager_item, null);
		final PhotoItemHolder holder = new PhotoItemHolder();
		holder.photoView = (PhotoView) convertView
				.findViewById(R.id.photoview_item);
		holder.photoView.setImageDrawable(getResources().getDrawable(
				R.drawable.transparent));
		holder.photoView.setOnViewTapListener(this);
		holder.photoView.setOnLongClickListener(this);
		holder.loadingView = (LoadingView) convertView
				.findViewById(R.id.photo_item_progressView);
		holder.loadingView.setLoadingImage(R.drawable.nubia_res_spinner_48_inner_holo);

		holder.loadingView.setFailedImage(R.drawable.failed);
		holder.gifImageView = (ImageView) convertView
				.findViewById(R.id.photo_item_gif);
		holder.gifLayout = (FrameLayout) convertView
				.findViewById(R.id.gif_layout);
		holder.gifView = (GifMovieView) convertView.findViewById(R.id.gifview);
		holder.progressBar = (RoundProgressBar) convertView
				.findViewById(R.id.download_progress);
		convertView.setTag(holder);
		Photo item = photos.get(position);
		if (type == TYPE_PHOTO_VIEW) {
			if (item.isGif()) {
				holder.gifImageView.setVisibility(View.VISIBLE);
				loadGifOrImage(holder, item.getOriginPath());
				holder.gifView.setTag(R.id.photoview_detail_photoid, item);
				// The PhotoView's id is the page position, which onLongClick reads as
				// savePhotoIndex.
				holder.gifView.setId(position);
				// The tab bar reflects only the visible page, so pages created off screen do not
				// change it.
				if (position == currentIndex) {
					updateTabButtons();
					picInfoButton.setVisibility(View.GONE);
				}
			} else {
				holder.photoView.setTag(R.id.photoview_detail_photoid, item);
				holder.photoView.setId(position);
				holder.photoView.setOnLongClickListener(this);
				loadItemImage(position, holder, item);
			}
		} else if (type == TYPE_PHOTO_REMARK || type == TYPE_MSG_REMATE) {
			if (!TextUtils.isEmpty(item.getUrl())) {
				photoUrl = item.getUrl();
			} else {
				photoUrl = item.getUrl();
			}
			holder.photoView.setTag(R.id.photoview_detail_photoid, item);
			holder.photoView.setOnLongClickListener(this);

			// localFileExists also sets photoLocalPath, which is the path shown here or the
			// download destination.
			if (localFileExists()) {
				// existCommentRemarkPhoto
				NeoLog.debug("existCommentRemarkPhoto");
				showLocalImage(holder.photoView,
						photoLocalPath);
			} else {
				// not existCommentRemarkPhoto
				NeoLog.debug("not existCommentRemarkPhoto");
				startDownloadFor(convertView);
			}
		}
		// GIF pages get a full-page click view that closes the viewer, the same as a tap on a
		// PhotoView page.
		if (item.isGif()) {
			View view = convertView.findViewById(R.id.clickview);
			view.setId(position);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, PhotoViewDetailActivity.class);
					finish();
				}
			});
		}
		return convertView;
	}

	/**
	 * Uses photoUrl itself when it is an existing file, and otherwise its thumbnail path. It
	 * returns false only when neither exists, and in that case photoLocalPath keeps the thumbnail
	 * path, which becomes the download destination.
	 */
	private boolean localFileExists() {
		boolean result = true;
		File originFile = new File(photoUrl);
		if (originFile.exists()) {
			photoLocalPath = photoUrl;
		} else {
			photoLocalPath = CommonUtils.getThumbnailPath(photoUrl);
			if (!new File(photoLocalPath).exists()) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * The callback carries the page view so DownloadHandler can update that page's loading view
	 * and image.
	 */
	private void startDownloadFor(View convertView) {
		downloadTask = new DownloadTask(photoUrl, photoLocalPath);
		downloadTask.setCallback(new DownloadViewListener(convertView));
		downloadManager.addTask(downloadTask);
	}

	/**
	 * The full file is decoded and stored in slot 0, because types 1 and 2 have a single page. A
	 * failed decode stores null and shows nothing.
	 */
	private void showLocalImage(PhotoView photoView, String localPath) {
		Bitmap bmp = BitmapFactoryInstrumentation.decodeFile(localPath);
		photoBitmaps.put(0, bmp);
		showBitmap(photoView, bmp);
	}

	/**
	 * An image more than three times taller than wide, such as 300x1000 (ratio 3.33), is centred
	 * inside on black. Any other image is scaled so its width fills the screen; a 540-pixel-wide
	 * bitmap on a 1080-pixel-wide screen gets a scale of 2.
	 */
	private void showBitmap(PhotoView photoView, Bitmap bmp) {
		NeoLog.debug("PhotoViewDetailActivity", "photoView:"
				+ photoView);
		NeoLog.debug("PhotoViewDetailActivity", "bmp:" + bmp);
		if (bmp != null && photoView != null) {
			photoView.setVisibility(View.VISIBLE);
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			if ((((float) height) / width) > 3f) {
				photoView.setScaleType(ScaleType.CENTER_INSIDE);
				photoView.setBackgroundColor(Color.BLACK);
			} else {
				DisplayMetrics dm = getResources().getDisplayMetrics();
				float scale = ((float) dm.widthPixels) / bmp.getWidth();
				Matrix matrix = photoView.getImageMatrix();
				matrix.setScale(scale, scale);
				photoView.setImageMatrix(matrix);
				photoView.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			photoView.setImageBitmap(bmp);
		}
	}

	/**
	 * A cache hit shows at once. A miss starts an ImageDecodeTask on the thread pool executor, so
	 * several pages can decode in parallel.
	 */
	private void loadCachedOrDecode(PhotoItemHolder holder, String path) {
		holder.photoView.setVisibility(View.VISIBLE);
		if (bitmapCache == null) {
			bitmapCache = new HashMap<String, Bitmap>();
		}
		if (decodeTasks == null) {
			decodeTasks = new ArrayList<ImageDecodeTask>();
		}

		if (bitmapCache.containsKey(path)) {// 如果缓存包含图片，直接显示
			Bitmap bmp = bitmapCache.get(path);
			showBitmap(holder.photoView, bmp);
		} else {
			ImageDecodeTask task = new ImageDecodeTask(holder.photoView,
					holder.loadingView);
			decodeTasks.add(task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
		}
	}

	/**
	 * The three blocks are not exclusive. The detail image is first loaded through the image
	 * loader when there is no local file; then a watermark or local original is decoded or
	 * downloaded; then a real original is decoded or downloaded with the progress ring. When
	 * isMonkeyTest is true, only the loader step runs.
	 */
	private void loadItemImage(final int position, final PhotoItemHolder holder,
			final Photo item) {
		holder.photoView.setVisibility(View.VISIBLE);
		holder.gifLayout.setVisibility(View.GONE);
		holder.gifImageView.setVisibility(View.GONE);

		if (MonkeyUtils.isMonkeyTest() || !item.hasLocalFile()) {
			LoadCallback<Bitmap> requestListener = new LoadCallback<Bitmap>() {
				@Override
				public void onStart2() {
					NeoLog.info("PhotoViewDetailActivity", "onLoadStart");
					holder.loadingView.showLoading();
				}

				@Override
				public void onResourceReady(Bitmap obj) {
					// The loaded bitmap is stored by position so savePhotoFile can watermark it.
					photoBitmaps.put(position, obj);
					holder.loadingView.hideLoading();
				}

				@Override
				public void onFailure(Exception error) {
					holder.loadingView
							.showFailedMessage(getString(R.string.load_image_failed));
				}
			};
            if (MonkeyUtils.isMonkeyTest()) {
                // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, halving bitmap memory in
                // test runs.
                ImageLoader.INSTANCE.displayImage(
                        PhotoViewDetailActivity.this,
                        holder.photoView, item.getDetailPath(),
                        ImageOptions.plainOptions(Config.RGB_565),
                        requestListener);
            } else {
                ImageLoader.INSTANCE
                        .displayImage(
                                PhotoViewDetailActivity.this,
                                holder.photoView, item.getDetailPath(),
                                ImageOptions
                                        .plainOptions(Config.ARGB_8888),
                                requestListener);
            }
		}
		if (item.isWaterMarkOrigin() || item.hasLocalFile()) {
			if (MonkeyUtils.isMonkeyTest()) {
				return;
			}
			String path = localPathFor(item.getOriginPath());
			if (fileExists(path)) {
				// Long-press saving is turned off once the original is shown, because saving then
				// goes through the origin save button.
				holder.photoView.setOnLongClickListener(null);
				loadCachedOrDecode(holder, path);
			} else {
				startDownload(item.getOriginPath(), path);
			}
		}
		if (item.isRealOrigin()) {
			if (MonkeyUtils.isMonkeyTest()) {
				return;
			}
			holder.photoView.setOnLongClickListener(null);
			String path = localPathFor(item.getRealUrl());
			if (fileExists(path)) {
				loadCachedOrDecode(holder, path);
			} else {
				downloadGif(holder, item.getRealUrl(), path);
			}
		}
		if (position == currentIndex) {
			updateTabButtons();
		}
	}

	/**
	 * Does nothing if a listener for the URL already exists. If the photo is the visible one, the
	 * progress text resets to 0%. The listener is added to downloadListeners so later callbacks,
	 * cleanup and duplicate checks can find it.
	 */
	private void startDownload(String url, String destPath) {
		if (!isDownloading(url)) {
			if (pagerAdapter.indexOfPhoto(url) == currentIndex) {
				updateOriginProgress(0.0f);
			}
			PhotoDownloadListener downloadListener = new PhotoDownloadListener(
					url);
			downloadListeners.add(downloadListener);
			Downloader.INSTANCE.addOnDownloadListener(downloadListener);
			Downloader.INSTANCE.download(url, destPath);
		}
	}

	/**
	 * Shows the cached GIF when the URL or its cache path exists, and otherwise downloads it to
	 * that cache path.
	 */
	private void loadGifOrImage(PhotoItemHolder holder, String httpUrl) {
		String path = localPathFor(httpUrl);
		if (fileExists(httpUrl)) {
			showGif(holder, path);
		} else {
			downloadGif(holder, httpUrl, path);
		}
	}

	/**
	 * Swaps the PhotoView for the GIF layout and gives the GIF view the loading view to manage.
	 */
	private void showGif(PhotoItemHolder holder, String destPath) {
		holder.photoView.setVisibility(View.GONE);
		holder.gifLayout.setVisibility(View.VISIBLE);
		holder.loadingView.setVisibility(View.GONE);
		holder.gifImageView.setVisibility(View.GONE);
		holder.gifView.setLoadingView(holder.loadingView);
		holder.gifView.setGifFile(destPath);
	}

	/**
	 * Also used for real originals: the GIF layout holds the progress ring, which restarts at 0
	 * for a new download.
	 */
	private void downloadGif(PhotoItemHolder holder, String httpUrl,
			String destPath) {

		holder.gifLayout.setVisibility(View.VISIBLE);
		if (!isDownloading(httpUrl)) {
			holder.progressBar.setProgress(0);
			PhotoDownloadListener downloadListener = new PhotoDownloadListener(
					httpUrl);
			downloadListeners.add(downloadListener);
			Downloader.INSTANCE.addOnDownloadListener(downloadListener);
			Downloader.INSTANCE.download(httpUrl, destPath);
		}
	}

	/**
	 * True when the string is itself an existing file, or when the cache path derived from it
	 * exists. null gives false.
	 */
	private boolean fileExists(String httpUrl) {
		boolean result = false;
		if (httpUrl != null) {
			File file = new File(httpUrl);
			if (file.exists()) {
				result = true;
			} else {
				String filePath = CommonUtils.getCacheFilePath(httpUrl);
				file = new File(filePath);
				if (file.exists()) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the argument when it already names an existing file, and otherwise its cache path,
	 * whether or not that exists, so the result also serves as a download destination. null gives
	 * null.
	 */
	private String localPathFor(String httpUrl) {
		String localPath = null;
		if (httpUrl == null) {
			localPath = null;
		} else {
			File file = new File(httpUrl);
			if (!file.exists()) {
				localPath = CommonUtils.getCacheFilePath(httpUrl);
			} else {
				localPath = httpUrl;
			}
		}
		return localPath;
	}

	/**
	 * Goes straight to watermark mode on wifi or when the setting allows mobile data; otherwise
	 * the overlay asks first and switches only after "continue".
	 */
	private void watchOrigin() {
		UmengEventTracker.PhotoDetailEvents.originPhoto();
		if (photos != null && currentIndex >= 0 && currentIndex < photos.size()) {
			if (Settings.INSTANCE.getWifiWatching()
					|| NetworkUtils.isWifiConnected()) {
				setWatermarkMode();
			} else {
				unwifiWatchLayout.setVisibility(View.VISIBLE);
				((TextView) unwifiWatchLayout
						.findViewById(R.id.unwifi_watch_text))
						.setText(R.string.unwifi_watching_photo_warning);
				unwifiWatchLayout.findViewById(R.id.continue_watch)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
	                            CrashTrail.getInstance().onClickEventEnter(v, PhotoViewDetailActivity.class);
								unwifiWatchLayout.setVisibility(View.GONE);
								setWatermarkMode();
							}
						});
			}
		}
	}

	/**
	 * Because getItemPosition returns POSITION_NONE, every page is rebuilt, and loadItemImage then
	 * takes the watermark branch for this photo.
	 */
	private void setWatermarkMode() {
		photos.get(currentIndex).setOriginMode(Photo.OriginMode.WaterMark);
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Listeners are found by the URL of the photo's current mode: the real URL in real mode, and
	 * the watermark URL otherwise.
	 */
	private void removeDownloadListener(int position) {
		if (photos != null) {
			// Only the first matching listener is removed and unregistered.
			String photoUrl = photos.get(position).isRealOrigin() ? photos.get(position)
					.getRealUrl() : photos.get(position).getOriginPath();
			PhotoDownloadListener delete = null;
			for (PhotoDownloadListener dl : downloadListeners) {
				if (dl.getUrl().equals(photoUrl)) {
					delete = dl;
					break;
				}
			}
			if (delete != null) {
				downloadListeners.remove(delete);
				Downloader.INSTANCE.removeOnDownloadListener(delete);
			}
		}
	}

	/**
	 * Cancels the tagged requests, pauses and detaches each Downloader listener, pauses GIF
	 * downloads, drops queued handler messages and cancels the database query. It then nulls the
	 * caches so callbacks that arrive later see the activity as gone.
	 */
	@Override
	protected void onDestroy() {
		RequestManager.INSTANCE.cancelAllVolleyApi(Exif_Request_Tag);
		RequestManager.INSTANCE.cancelAllVolleyApi(Real_Url_Request_Tag);
		RequestManager.INSTANCE.cancelAllVolleyApi(Get_Copyright_Tag);
		for (PhotoDownloadListener downloadListener : downloadListeners) {
			Downloader.INSTANCE.pause(downloadListener.getUrl(),
					localPathFor(downloadListener.getUrl()));
			Downloader.INSTANCE.removeOnDownloadListener(downloadListener);
		}
		downloadListeners.clear();
		pagerAdapter.pauseGifDownloads();

		if (uiHandler != null) {
			uiHandler.removeCallbacksAndMessages(null);
		}
		if (downloadHandler != null) {
			downloadHandler.removeCallbacksAndMessages(null);
		}
		if (photoQuery != null) {
			photoQuery.cancel();
		}

		if (photoBitmaps != null) {
			photoBitmaps.clear();
			photoBitmaps = null;
		}
		// Only running tasks are cancelled, and the list is cleared only when it was non-empty.
		if (decodeTasks != null) {
			if (!decodeTasks.isEmpty()) {
				for (ImageDecodeTask decodeTask : decodeTasks) {
					if (decodeTask != null
							&& decodeTask.getStatus() == AsyncTask.Status.RUNNING)
						decodeTask.cancel(true);
				}
				decodeTasks.clear();
				decodeTasks = null;
			}
		}
		if (bitmapCache != null) {
			bitmapCache.clear();
			bitmapCache = null;
		}
		// Because the adapter and, for type 0, the feed share this list, they become empty too.
		if (photos != null) {
			photos.clear();
			photos = null;
		}
		super.onDestroy();
	}

	/**
	 * Matches exact URL strings; no listeners means nothing is downloading.
	 */
	public boolean isDownloading(String url) {
		if (downloadListeners == null || downloadListeners.size() == 0) {
			return false;
		}
		for (PhotoDownloadListener downloadListener : downloadListeners) {
			if (downloadListener.getUrl().equals(url)) {
				return true;
			}
		}
		return false;
	}

	@Instrumented
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageScrolled(int position, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			CrashTrail.getInstance().onPageSelectedEnter(position, PhotoViewDetailActivity.class);
			// currentIndex must be updated first, because the label, exif and tab updates all read
			// it.
			currentIndex = position;
			updatePageIndex();
			refreshExifIfShown();
			updateTabButtons();
		}
	}

	/**
	 * Pages are built from the shared list. Every notifyDataSetChanged rebuilds all pages, because
	 * getItemPosition returns POSITION_NONE.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {

		private List<Photo> photoList;

		public PhotoPagerAdapter(List<Photo> photoList) {
			this.photoList = photoList;
		}

		@Override
		public int getCount() {
			return photoList != null ? photoList.size() : 0;

		}

		/**
		 * Each GIF is paused by its URL and the cache path derived from that URL.
		 */
		public void pauseGifDownloads() {
			if (photoList != null) {
				for (Photo photo : photoList) {
					if (photo.isGif()) {
						String url = photo.getUrl();
						String destPath = CommonUtils.getCacheFilePath(url);
						Downloader.INSTANCE.pause(url, destPath);
					}
				}
			}
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so identity suffices.
			return arg0.equals(arg1);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * Returns the first index whose origin path or real URL equals the URL, or -1 for null,
		 * empty or no match. Download listeners use it to turn a URL into a page index.
		 */
		public int indexOfPhoto(String url) {
			if (photoList == null || TextUtils.isEmpty(url))
				return -1;

			for (int i = 0; i < photoList.size(); i++) {
				Photo photo = photoList.get(i);
				if (url.equals(photo.getOriginPath()) || url.equals(photo.getRealUrl()))
					return i;
			}
			return -1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View convertView = createPageView(position);
			container.addView(convertView);
			// The root's id is set to the position so PhotoMessageHandler can find the page with
			// viewPager.findViewById(index).
			convertView.setId(position);
			return convertView;
		}
	}

	/**
	 * Turns DownloadManager callbacks into downloadHandler messages carrying the page view, so
	 * view updates run in handleMessage on the main thread.
	 */
	private class DownloadViewListener implements DownloadCallback {

		private View convertView;

		public DownloadViewListener(View convertView) {
			this.convertView = convertView;
		}

		@Override
		public void onStart(DownloadTask task) {
			downloadHandler.obtainMessage(MSG_DOWNLOAD_WAITING, convertView)
					.sendToTarget();
		}

		@Override
		public void onProgress(DownloadTask task) {
			downloadHandler.obtainMessage(MSG_DOWNLOAD_RUNNING, convertView)
					.sendToTarget();
		}

		@Override
		public void onError(DownloadTask task) {
			downloadHandler.obtainMessage(MSG_DOWNLOAD_ERROR, convertView)
					.sendToTarget();
		}

		@Override
		public void onComplete(DownloadTask task) {
			downloadHandler.obtainMessage(MSG_DOWNLOAD_FINISHED, convertView)
					.sendToTarget();
		}
	}

	private class DownloadHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// photoBitmaps is null once the activity is destroyed.
			if (photoBitmaps == null) {
				return;
			}
			View convertView = (View) msg.obj;
			PhotoView photoView = null;
			LoadingView loadingView = null;
			if (convertView != null) {
				photoView = (PhotoView) convertView
						.findViewById(R.id.photoview_item);
				loadingView = (LoadingView) convertView
						.findViewById(R.id.photo_item_progressView);
			}

			switch (msg.what) {
			case MSG_DOWNLOAD_WAITING:
				// Makes sure the cache directory exists before the download writes into it.
				if (!CommonUtils.isCacheDirExists()) {
					CommonUtils.createCacheDir();
				}
				loadingView.showLoading();
				break;

			case MSG_DOWNLOAD_ERROR:
				loadingView.showFailedMessage(getString(R.string.photo_download_error));
				break;

			case MSG_DOWNLOAD_FINISHED:
				loadingView.hideLoading();
				// Shows photoLocalPath, which localFileExists set as the download destination.
				showLocalImage(photoView, photoLocalPath);
				break;
			}

		}
	}

	private class PhotoMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			// A page the pager has not instantiated is not found, and its message is dropped; the
			// Photo keeps only what the handler stored before.
			View convertView = viewPager.findViewById(msg.arg1);
			LogUtil.logErrorTag("zhangsan", "handleMessage msg.arg1:"
					+ msg.arg1);
			LogUtil.logErrorTag("zhangsan", "handleMessage view:"
					+ convertView);
			LogUtil.logErrorTag("zhangsan", "handleMessage msg.what:"
					+ msg.what);

			if (convertView != null) {
				PhotoItemHolder holder = (PhotoItemHolder) convertView.getTag();
				if (holder == null)
					return;
				switch (msg.what) {
				case PhotoDownloadListener.MSG_PROGRESS:
					// Progress is multiplied by 99 before truncation, so 0.5 shows 49 and 1.0
					// shows 99; only completion hides the ring.
					float progress = (Float) msg.obj;
					int progressPercent = (int) (progress * 99);
					Photo photo = photos.get(msg.arg1);
					photo.setProgress(progress);
					if (photo.isGif() || photo.isRealOrigin()) {
						holder.progressBar.setProgress(progressPercent);
					} else if (photo.isWaterMarkOrigin()) {
						if (msg.arg1 == currentIndex) {
							updateOriginProgress(progress);
						}
					}
					break;
				case PhotoDownloadListener.MSG_ERROR:
					// Removing the listener lets a later attempt pass the isDownloading check and
					// start again.
					removeDownloadListener(msg.arg1);
					photo = photos.get(msg.arg1);
					if (photo.isGif()) {
						holder.loadingView
								.showFailedMessage(getString(R.string.load_image_failed));
						holder.progressBar.setVisibility(View.GONE);
					} else {
						ToastUtil.showToast(R.string.photo_download_error);
						// For the visible watermark page the browse button returns so the user can
						// retry.
						if (msg.arg1 == currentIndex && photo.isWaterMarkOrigin()) {
							browseOriginButton.setVisibility(View.VISIBLE);
							originSaveButton.setVisibility(View.GONE);
							originProgressText.setVisibility(View.GONE);
						}
					}
					break;
				case PhotoDownloadListener.MSG_COMPLETE:
					// download complete, show or save the downloaded photo
					if (photos != null && !photos.isEmpty()) {
						removeDownloadListener(msg.arg1);
						holder.progressBar.setVisibility(View.GONE);
						String path = (String) msg.obj;
						LogUtil.logErrorTag("zhangsan",
								"HANDLE_DOWNLOAD_COMPLETE path:" + path);

						photo = photos.get(msg.arg1);
						photo.setProgress(100f);
						if (photo.isGif()) {
							showGif(holder, path);
						} else if (photo.isRealOrigin()) {
							saveToAlbum(path);
						} else if (photo.isWaterMarkOrigin()) {
							// A finished watermark original is decoded and shown, and on the
							// visible page the tab bar switches to the save button.
							loadCachedOrDecode(holder, path);
							if (msg.arg1 == currentIndex) {
								browseOriginButton.setVisibility(View.GONE);
								originProgressText.setVisibility(View.GONE);
								originSaveButton.setVisibility(View.VISIBLE);
								if (isProtected) {
									originSaveButton.setTextColor(getResources()
											.getColor(R.color.white35));
								}
							}
							holder.photoView.setOnLongClickListener(null);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Downloader calls every registered listener, so each one acts only on callbacks for its own
	 * URL and posts them to uiHandler with the page index in arg1.
	 */
	class PhotoDownloadListener implements DownloadListener2 {

		static final int MSG_START = 0x20;
		static final int MSG_PROGRESS = 0x21;
		static final int MSG_ERROR = 0x22;
		static final int MSG_COMPLETE = 0x23;

		String url;

		public PhotoDownloadListener(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}

		@Override
		public void onStart(String httpUrl, String destPath) {
			if (url.equals(httpUrl)) {
				Message msg = uiHandler.obtainMessage(MSG_START);
				msg.arg1 = pagerAdapter.indexOfPhoto(httpUrl);
				msg.sendToTarget();
			}
		}

		@Override
		public void onProgress(String httpUrl, String destPath, float progress) {
			if (url.equals(httpUrl)) {
				Message msg = uiHandler.obtainMessage(MSG_PROGRESS, progress);
				msg.arg1 = pagerAdapter.indexOfPhoto(httpUrl);
				msg.sendToTarget();
			}
		}

		@Override
		public void onError(String httpUrl, String destPath) {
			if (url.equals(httpUrl)) {
				Message msg = uiHandler.obtainMessage(MSG_ERROR);
				msg.arg1 = pagerAdapter.indexOfPhoto(httpUrl);
				msg.sendToTarget();
			}
		}

		@Override
		public void onComplete(String httpUrl, String destPath) {
			LogUtil.logErrorTag("zhangsan", "onComplete httpUrl:" + httpUrl
					+ " | destPath:" + destPath);
			if (url.equals(httpUrl)) {
				Message msg = uiHandler.obtainMessage(MSG_COMPLETE);
				msg.arg1 = pagerAdapter.indexOfPhoto(httpUrl);
				msg.obj = destPath;
				// Files that are not GIFs are encrypted in place before completion is posted,
				// which is why saveToAlbum decrypts them.
				if (!photos.get(msg.arg1).isGif()) {
					CommonUtils.encryptPhotoFile(destPath);
				}
				msg.sendToTarget();
			}
		}

	}

	/**
	 * Stored as each page root's tag so handlers can reach the page's views without searching for
	 * each one.
	 */
	class PhotoItemHolder {

		public PhotoView photoView;
		public LoadingView loadingView;
		public ImageView gifImageView;
		public GifMovieView gifView;
		public FrameLayout gifLayout;
		public RoundProgressBar progressBar;
	}

	@Override
	public void onViewTap(View arg0, float arg1, float arg2) {
		finish();
	}

	/**
	 * Layout is applied on every resume because the orientation may have changed while the
	 * activity was paused.
	 */
	@Override
	protected void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
		super.onResume();
		Configuration configuration = getResources().getConfiguration();
		NeoLog.debug("PhotoViewDetailActivity", "orientation:"
				+ configuration.orientation);
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			applyLandscapeLayout();
		} else {
			applyPortraitLayout();
		}
		ActivityInfo.endResumeTrace(getClass().getName());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		NeoLog.info("PhotoViewDetailActivity",
				"onConfigurationChanged newConfig.orientation:"
						+ newConfig.orientation);
		super.onConfigurationChanged(newConfig);
		Configuration configuration = getResources().getConfiguration();
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			applyLandscapeLayout();
		} else {
			applyPortraitLayout();
		}
	}

	/**
	 * Removes the pager padding and moves the info and remark buttons to the right, in the order
	 * info, remark, then the right button group, with dimen_30 margins.
	 */
	private void applyLandscapeLayout() {
		viewPagerParent.setPadding(0, 0, 0, 0);
		photoIndexView.setBackgroundResource(R.drawable.photo_view_detail_btn_bg);

		LayoutParams remarkParams = (LayoutParams) picRemarkButton
				.getLayoutParams();
		remarkParams.removeRule(RelativeLayout.RIGHT_OF);
		remarkParams.addRule(RelativeLayout.LEFT_OF, rightBtnParent.getId());
		remarkParams.rightMargin = XApplication.getXResource()
                .getDimensionPixelOffset(R.dimen.dimen_30);
		picRemarkButton.setLayoutParams(remarkParams);
		LayoutParams infoParams = (LayoutParams) picInfoButton
				.getLayoutParams();
		infoParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
		infoParams.addRule(RelativeLayout.LEFT_OF, picRemarkButton.getId());
		infoParams.rightMargin = XApplication.getXResource()
                .getDimensionPixelOffset(R.dimen.dimen_30);
		picInfoButton.setLayoutParams(infoParams);
	}

	/**
	 * Restores the top (dimen_150) and bottom (dimen_180) padding and puts info at the left edge
	 * with remark to its right.
	 */
	private void applyPortraitLayout() {
		viewPagerParent.setPadding(0, XApplication.getXResource()
                .getDimensionPixelOffset(R.dimen.dimen_150), 0,
                XApplication.getXResource().getDimensionPixelOffset(
                        R.dimen.dimen_180));
		photoIndexView.setBackgroundResource(0);
		LayoutParams infoParams = (LayoutParams) picInfoButton
				.getLayoutParams();
		infoParams.removeRule(RelativeLayout.LEFT_OF);
		infoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		picInfoButton.setLayoutParams(infoParams);
		LayoutParams remarkParams = (LayoutParams) picRemarkButton
				.getLayoutParams();
		remarkParams.removeRule(RelativeLayout.LEFT_OF);
		remarkParams.addRule(RelativeLayout.RIGHT_OF, picInfoButton.getId());
		remarkParams.leftMargin = XApplication.getXResource()
                .getDimensionPixelOffset(R.dimen.dimen_30);
		picRemarkButton.setLayoutParams(remarkParams);
	}

	/**
	 * The activity becomes the click listener for four buttons; the progress text has none.
	 */
	public void initTabs(ViewGroup tabBar) {
		tabsLayout = (RelativeLayout) tabBar
				.findViewById(R.id.photo_view_tabs);
		rightBtnParent = (FrameLayout)tabsLayout.findViewById(R.id.right_btn_parent);
		picInfoButton = (TextView) tabsLayout.findViewById(R.id.pic_info);
		picInfoButton.setOnClickListener(this);
		picRemarkButton = (TextView) tabsLayout.findViewById(R.id.pic_remark);
		picRemarkButton.setOnClickListener(this);
		browseOriginButton = (TextView) tabsLayout
				.findViewById(R.id.browse_origin_photo);
		browseOriginButton.setOnClickListener(this);
		originProgressText = (TextView) tabsLayout
				.findViewById(R.id.origin_download_progress);
		originSaveButton = (TextView) tabsLayout.findViewById(R.id.origin_save);
		originSaveButton.setOnClickListener(this);
	}

	/**
	 * Store photo's exif-info into the database.
	 */
	private void saveExifToDb(Map<String, ExifInfo> exifMaps) {
		photoRepository.saveExifInfo(exifMaps);
	}

	/**
	 * Apply exif info to model Photo.
	 */
	private void applyExif(Map<String, ExifInfo> exifMaps) {
		List<Photo> photoList = feed.getPhotos();
		Set<String> keys = exifMaps.keySet();
		// Each photo is compared against every key, and a photo whose id is not in the map keeps
		// its existing exif.
		for (Photo photo : photoList) {
			for (String key : keys) {
				if (photo.getPhotoId().equals(key)) {
					ExifInfo exifInfo = exifMaps.get(key);
					photo.setExifInfo(exifInfo);
				}
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// The tag was set on the PhotoView in createPageView. Types 1 and 2 use index 0, matching
		// the slot showLocalImage writes.
		savePhoto = (Photo) v.getTag(R.id.photoview_detail_photoid);
		if (type == TYPE_PHOTO_VIEW) {
			savePhotoIndex = v.getId();
		} else {
			savePhotoIndex = 0;
		}
		NeoLog.debug("PhotoViewDetailActivity", "mSavePhoto:" + savePhoto);
		NeoLog.debug("PhotoViewDetailActivity", "mSavePhotoIndex:"
				+ savePhotoIndex);
		if (savePopup == null) {
			createSavePopup();
		}
		toggleSavePopup();
		// Returns false, so the long press is not consumed.
		return false;
	}

	private void createSavePopup() {
		savePopup = new PopupWindow(this);
		final View view = LayoutInflater.from(mContext).inflate(
				R.layout.photo_view_detail_save_pop, null);
		saveContent = view.findViewById(R.id.content);
		saveButton = (TextView) view.findViewById(R.id.save);
		saveButton.setOnClickListener(this);
		// The grey colour is chosen once, when the popup is built, from isProtected at that
		// moment.
		if (isProtected) {
			saveButton.setTextColor(getResources().getColor(R.color.cffa5a5a5));
		}
		cancelButton = (TextView) view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		alphaView = view.findViewById(R.id.alpha);
		alphaView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, PhotoViewDetailActivity.class);
				hideSavePopup();
			}
		});
		savePopup.setContentView(view);
		savePopup.setWidth(LayoutParams.MATCH_PARENT);
		savePopup.setHeight(LayoutParams.MATCH_PARENT);
		savePopup.setFocusable(true);
		savePopup.setOutsideTouchable(true);
		savePopup.setBackgroundDrawable(new ColorDrawable());
	}

	private void toggleSavePopup() {
		if (!savePopup.isShowing()) {
			savePopup.showAtLocation(picInfoButton, Gravity.LEFT,
					0, 0);
			showSaveAnimation();
		} else {
			savePopup.dismiss();
		}

	}

	/**
	 * The content slides in while the dim layer fades from 0 to 0.5 alpha over 300 ms; fill-after
	 * keeps both at their end state.
	 */
	private void showSaveAnimation() {
		final Animation anim = AnimationUtils.loadAnimation(mContext,
				R.anim.feedlist_more_dialog_enter_animation);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setFillAfter(true);
		saveContent.startAnimation(anim);

		AlphaAnimation aa = new AlphaAnimation(0, 0.5f);
		aa.setDuration(300);
		aa.setFillAfter(true);
		alphaView.setBackgroundColor(mContext.getResources().getColor(
				R.color.aa000000));
		alphaView.startAnimation(aa);
	}

	/**
	 * Plays the reverse over 200 ms. The popup is dismissed only when the dim fade ends, so it
	 * stays on screen until the animation finishes.
	 */
	private void hideSavePopup() {
		final Animation anim = AnimationUtils.loadAnimation(mContext,
				R.anim.feedlist_more_dialog_exit_animation);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setFillAfter(true);
		saveContent.startAnimation(anim);

		AlphaAnimation aa = new AlphaAnimation(0.5f, 0);
		aa.setDuration(200);
		aa.setFillAfter(true);
		aa.setInterpolator(new AccelerateInterpolator());
		alphaView.setBackgroundColor(mContext.getResources().getColor(
				R.color.aa000000));

		alphaView.startAnimation(aa);

		aa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				savePopup.dismiss();
			}
		});
	}

	/**
	 * A GIF, a photo with a local file, or one in real mode shows the save button. Otherwise the
	 * browse button shows when a real URL is known, and the progress text shows when none is.
	 */
	private void updateTabButtons() {
		Photo photo = photos.get(currentIndex);
		picInfoButton.setVisibility(photo.isGif() ? View.GONE : View.VISIBLE);
		if (photo.isGif()) {
			browseOriginButton.setVisibility(View.GONE);
			originSaveButton.setVisibility(View.VISIBLE);
			originProgressText.setVisibility(View.GONE);
		} else if (photo.hasLocalFile() || photo.isRealOrigin()) {
			browseOriginButton.setVisibility(View.GONE);
			originSaveButton.setVisibility(View.VISIBLE);
			originProgressText.setVisibility(View.GONE);
		} else {
			boolean hasRealUrl = !TextUtils.isEmpty(photo.getRealUrl());
			if (hasRealUrl) {
				browseOriginButton.setVisibility(View.VISIBLE);
				originSaveButton.setVisibility(View.GONE);
				originProgressText.setVisibility(View.GONE);
			} else {
				browseOriginButton.setVisibility(View.GONE);
				originSaveButton.setVisibility(View.GONE);
				originProgressText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Uses the same 99 scale as the progress ring; 0.42 shows "41%".
	 */
	private void updateOriginProgress(float progress) {
		int percent = (int) (99 * progress);
		originProgressText.setText(percent + "%");
	}

	/**
	 * Keys have the form "photoId,thumbnailId". The first loop finds which half matches the first
	 * photo's id, and every photo is then matched on that same half; if the first photo's id is
	 * "t1" and a key is "p1,t1", searchIndex becomes 1 and all photos match on the thumbnail part.
	 * Each URL is also written to PhotoDao and the repository. With no match, nothing changes.
	 */
	private void applyRealUrls(Map<String, String> result) {
		if (photos == null || photos.size() <= 0) {
			return;
		}
		Set<String> photoIds = result.keySet();
		Photo firstPhoto = photos.get(0);

		String searchId = firstPhoto.getPhotoId();
		int searchIndex = -1;
		for (String photoId : photoIds) {
			String[] ids = photoId.split(",");
			String photoID = ids[0];
			String thumbnailID = ids[1];
			if (searchId.equals(photoID)) {
				firstPhoto.setRealUrl(result.get(photoId));
				searchIndex = 0;
				break;
			} else if (searchId.equals(thumbnailID)) {
				firstPhoto.setRealUrl(result.get(photoId));
				searchIndex = 1;
				break;
			}
		}

		if (searchIndex != -1) {
			for (String photoId : photoIds) {
				String[] ids = photoId.split(",");
				String photoID = ids[0];
				String thumbnailID = ids[1];
				String realUrl = result.get(photoId);
				String realId = searchIndex == 0 ? photoID : thumbnailID;
				PhotoDao.setRealUrl(realId, realUrl);
				photoRepository.updatePhotoPath(realId, realUrl, null);
				for (int i = 0; i < photos.size(); i++) {
					Photo photo = photos.get(i);
					if (photo.getPhotoId().equals(realId)) {
						photo.setRealUrl(realUrl);
					}
				}
			}
		}

	}

	/**
	 * Positions the popup so its right edge lines up with the button's right edge and its bottom
	 * touches the button's top. With the button at x=900 and 120 wide and the popup 300 wide, x is
	 * 720.
	 */
	private void toggleOriginPopup() {
		if (originPopup == null) {
			createOriginPopup();
		}

		if (!originPopup.isShowing()) {
			int[] location = new int[2];
			originSaveButton.getLocationInWindow(location);
			originPopup.getContentView().measure(MeasureSpec.UNSPECIFIED,
					MeasureSpec.UNSPECIFIED);
			int width = originPopup.getContentView().getMeasuredWidth();
			int height = originPopup.getContentView().getMeasuredHeight();
			originPopup.showAtLocation(originSaveButton, Gravity.NO_GRAVITY,
					location[0] - width + originSaveButton.getWidth(),
					location[1] - height);
		} else {
			originPopup.dismiss();
		}
	}

	private void createOriginPopup() {
		originPopup = new PopupWindow(this);
		View popupView = LayoutInflater.from(XApplication.getContext()).inflate(
				R.layout.save_selection_popup_window, null);
		View saveOriginPhoto = popupView.findViewById(R.id.save_origin_photo);
		View saveWaterMarkPhoto = popupView.findViewById(R.id.save_water_mark);
		popupView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, PhotoViewDetailActivity.class);
				if (originPopup != null) {
					originPopup.dismiss();
				}
			}
		});
		// If the real file is already downloaded it is saved at once. Otherwise the mode switches
		// to Real and the pages rebuild; loadItemImage then downloads the file, and
		// PhotoMessageHandler saves it on completion.
		saveOriginPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, PhotoViewDetailActivity.class);
				originPopup.dismiss();
				Photo photo = photos.get(currentIndex);
				if (photo.hasRealFile()) {
					saveToAlbum(photo.getRealFilePath());
				} else {
					photo.setOriginMode(Photo.OriginMode.Real);
					pagerAdapter.notifyDataSetChanged();
				}
			}
		});

		saveWaterMarkPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, PhotoViewDetailActivity.class);
				originPopup.dismiss();
				Photo photo = photos.get(currentIndex);
				saveToAlbum(photo.getLocalFilePath());
			}
		});

		originPopup.setContentView(popupView);
		originPopup.setWidth(LayoutParams.WRAP_CONTENT);
		originPopup.setHeight(LayoutParams.WRAP_CONTENT);
		originPopup.setFocusable(true);
		originPopup.setOutsideTouchable(true);
		originPopup.setBackgroundDrawable(new ColorDrawable());
	}

	private void fetchCopyright(final String userId) {
		RequestManager.INSTANCE.cancelAllVolleyApi(PhotoViewDetailActivity.Get_Copyright_Tag);
		ApiRequest<Boolean> request = new CopyrightRequest(userId,
				new ResultCallback<Boolean>() {

                    @Override
                    public void onFail(NetworkException error) {
                    }

                    @Override
                    public void onSuccess(Boolean result) {
                        onCopyrightResult(result);
                    }

                    // Photos belong to the viewer when the signed-in user's id equals userId, and
                    // are never protected then; otherwise the server's answer decides. A failed
                    // request leaves isProtected at its initial true.
                    private void onCopyrightResult(Boolean result) {
                        if (!TextUtils.isEmpty(userId)) {
                            String appUid = AccountPrefs.getAppUid(getContext());
                            if (appUid.equals(userId)) {
                                isProtected = false;
                            } else {
                                isProtected = result;
                            }
                        } else {
                            isProtected = result;
                        }

                        if (isProtected && originSaveButton != null) {
                            originSaveButton.setTextColor(getResources().getColor(
                                    R.color.white35));
                        }

                        NeoLog.debug("PhotoViewDetailActivity",
                                "judge copy mIsProtected: "
                                        + String.valueOf(isProtected));
                    }
                });
		request.setTag(PhotoViewDetailActivity.Get_Copyright_Tag);
		request.execute();
	}

	/**
	 * Created during field initialisation, so it handles messages on the thread that constructs
	 * the activity. A success shows a toast and broadcasts a media scan so the gallery picks up
	 * the new file.
	 */
	private Handler saveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_SAVE_PHOTO_SUCCESSED:
				String path = (String) msg.obj;
				File file = new File(path);
				ToastUtil.showToast(XApplication.getContext().getString(
						R.string.save_message));
				XApplication.getContext().sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.fromFile(file)));
				break;
			case MSG_SAVE_PHOTO_FAILED:
				ToastUtil.showToast(R.string.save_error);
				break;
			}

		}
	};

	/**
	 * Decodes one file off the main thread and shows and caches the result unless the task was
	 * cancelled. A null bitmapCache means the activity was destroyed.
	 */
	private class ImageDecodeTask extends AsyncTask<String, Void, Bitmap> {

		PhotoView photoView;
		String imagePath;
		LoadingView loadingView;

		public ImageDecodeTask(PhotoView photoView, LoadingView loadingView) {
			this.photoView = photoView;
			this.loadingView = loadingView;
		}

		@Override
		protected void onPreExecute() {
			if (isCancelled()) {
				return;
			}
			super.onPreExecute();
			loadingView.showLoading();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			if (isCancelled()) {
				return null;
			}
			imagePath = params[0];
			// The decode limit passed is 1024 when the feed has several photos and 2048 for a
			// single one.
			return photos.size() > 1 ? BitmapUtil.decodeImageFile(imagePath,
					1024) : BitmapUtil.decodeImageFile(imagePath, 2048);

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (isCancelled()) {
				return;
			}
			super.onPostExecute(result);
			loadingView.hideLoading();
			// A failed decode only hides the loading view and leaves the page blank.
			if (result != null && bitmapCache != null) {
				bitmapCache.put(imagePath, result);
				showBitmap(photoView, result);
			}

		}
	}

	/**
	 * These lifecycle overrides only add tracing hooks around the superclass calls.
	 */
	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(getClass().getName());
	}

	@Override
	public void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}

	@Override
	public void onStart() {
		ActivityInfo.onStartTrace(getClass().getSimpleName());
		super.onStart();
		ActivityInfo.endStartTrace(getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}

	/**
	 * Match the "type" intent extra read in readIntent.
	 */
	private static final int TYPE_PHOTO_VIEW = 0;
	private static final int TYPE_PHOTO_REMARK = 1;
	private static final int TYPE_MSG_REMATE = 2;

	/**
	 * Codes posted to downloadHandler by DownloadViewListener.
	 */
	private static final int MSG_DOWNLOAD_WAITING = 16;
	private static final int MSG_DOWNLOAD_RUNNING = 17;
	private static final int MSG_DOWNLOAD_ERROR = 18;
	private static final int MSG_DOWNLOAD_FINISHED = 19;

	/**
	 * Codes posted to saveHandler by the save threads.
	 */
	private static final int MSG_SAVE_PHOTO_SUCCESSED = 0x30;
	private static final int MSG_SAVE_PHOTO_FAILED = 0x31;

	private static final String Exif_Request_Tag = "request_exifs";
	private static final String Real_Url_Request_Tag = "request_real_url";
	public static final String Get_Copyright_Tag = "get_copyright";
}
