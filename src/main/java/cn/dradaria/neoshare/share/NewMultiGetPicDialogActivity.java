/*
 * Offers photo sources and routes the resulting image paths either into the composer or back to
 * the caller. Clicks on all five views go to one shared listener built with this activity, and the
 * numbered requests come back through onActivityResult. Request 0 carries album picks, request 1 a
 * camera shot that is media-scanned and opened in an editor with request 2, and request 2 the
 * edited or unedited photo. Every path list ends in sendPathsToShare, which chooses the target
 * from the action, topic or label ids read from the launching intent. photoPath links the camera
 * request to its result and is kept across recreation through the saved state.
 */
package cn.dradaria.neoshare.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.utils.LoadingDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Chooser that offers the camera or the gallery as photo sources. If an action, topic or label id
 * was passed in, the chosen paths go to the composer ShareFeedNewActivity. Otherwise they go back
 * to the caller as the result.
 */
public class NewMultiGetPicDialogActivity extends Activity {

	TextView allCameraView;
	TextView nubiaCameraView;
	TextView galleryView;
	ImageView closeView;
	RelativeLayout rootView;
	/**
	 * Defaults to 9 and is replaced by the "number" extra in onCreate.
	 */
	int maxNumber = 9;
	boolean isBusy = false;
	String placeholder = "";
	/**
	 * Must be set before request 1 returns, because cases 1 and 2 both read it.
	 */
	String photoPath;
	boolean supportGif;
	private String mActionId;
	private String actionName;
	private String mTopicId;
	private String mTopicName;
	private String mLabelId;
	private String labelName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera file path when the activity was recreated while another activity was
		// in front.
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photoPath");
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_photo_pic_dialog);
		
		maxNumber = getIntent().getIntExtra("number", 9);
		supportGif = getIntent().getBooleanExtra("supportGif", true);

		allCameraView = (TextView) findViewById(R.id.all_camera);
		allCameraView.setOnClickListener(clickListener);
		
		nubiaCameraView = (TextView) findViewById(R.id.nubia_camera);
		nubiaCameraView.setOnClickListener(clickListener);

		galleryView = (TextView) findViewById(R.id.gallery);
		galleryView.setOnClickListener(clickListener);
		
		closeView = (ImageView) findViewById(R.id.close);
		closeView.setOnClickListener(clickListener);
		
		rootView = (RelativeLayout) findViewById(R.id.root);
		rootView.setOnClickListener(clickListener);
		
		getTopicParameter();
		

		getLabelParameter();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoPath", photoPath);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.log("lmz", "---------------->NewMultiGetPic onDetory");
	}

	/**
	 * Field initializers run before onCreate, so this listener already exists when the views
	 * register it.
	 */
	private View.OnClickListener clickListener = new PicOptionClickListener(
			this);

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.log("lmz", "--------------------->onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0: // picked from the album
			if (RESULT_OK == resultCode) {
				if(data != null) {
					// The album picker returns its paths under "imagePath", and they are sent on
					// unchanged.
					sendPathsToShare(data.getExtras().getStringArrayList("imagePath"));
				}
			} else {
				// Any result other than RESULT_OK, such as a cancel, closes the chooser as well.
				finish();
			}
			break;
		case 1: // photo taken with the camera, hand it to the editor
			if (RESULT_OK == resultCode) {
				if (photoPath != null) {
					File f = new File(photoPath);
					// Nothing happens if the shot file is missing, and the chooser stays open.
					if (f != null && f.exists()) {
						// The scan callback supplies the Uri that is handed to the editor.
						AppUtils.scanMediaFile(photoPath,
								new UriListener() {

									@Override
									public void onUriReceived(Uri imageContentUri) {
										Intent intent = new Intent();
										intent.setDataAndType(imageContentUri,
												"image/*");
										intent.setAction("action_neoshare_photoeditor");
										// The read grant lets the editor open a content Uri that
										// belongs to this app's scan.
										intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										startActivityForResult(intent, 2);
									}
								});
					}
				}
			} else {
				finish();
			}
			break;
		case 2: // returned from the photo editor
			// Backing out of the editor still shares the original, unedited photo.
			if (resultCode == Activity.RESULT_CANCELED) {
				if (photoPath != null) {
					ArrayList<String> mImagePaths = new ArrayList<String>();
					mImagePaths.add(photoPath);
					sendPathsToShare(mImagePaths);
				}
				return;
			}
			if (Activity.RESULT_OK == resultCode) {
				String path = "";
				Uri uri = data.getData();
				if (uri != null) {
					String scheme = uri.getScheme();
					// Content Uris are resolved to a file path and file Uris use their path
					// directly. Any other scheme leaves path empty, and that empty entry is still
					// sent.
					if ("content".equalsIgnoreCase(scheme)) {
						path = AppUtils.getPathFromUri(this, uri);
					} else if ("file".equalsIgnoreCase(scheme)) {
						path = uri.getPath();
					}
					ArrayList<String> mImagePaths = new ArrayList<String>();
					mImagePaths.add(path);
					sendPathsToShare(mImagePaths);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Scans launcher activities in the order the package manager lists them and returns the first
	 * one that matches any of three fixed package names, so list order wins over the order of the
	 * checks. If the list holds the camera package before the gallery package, the camera package
	 * is returned. Returns "" when none match.
	 */
	final String findCameraPackage() {
		final PackageManager pm = getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> launchables = pm.queryIntentActivities(
				mainIntent, 0);

		for (int i = 0, size = launchables.size(); i < size; i++) {
			ResolveInfo info = launchables.get(i);
			if (info.activityInfo.applicationInfo.packageName
					.equals("com.android.gallery3d")) { 
				return "com.android.gallery3d";
			}
			if (info.activityInfo.applicationInfo.packageName
					.equals("com.android.camera")) {
				return "com.android.camera";
			}
			if (info.activityInfo.applicationInfo.packageName
					.equals("com.dradaria.camera")) {
				return "com.dradaria.camera";
			}
		}
		return "";
	}

	/**
	 * True as soon as any launcher activity belongs to the checked package, and false for an empty
	 * list.
	 */
	final boolean hasNubiaCamera() {
		final PackageManager pm = getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> launchables = pm.queryIntentActivities(
				mainIntent, 0);
		for (int i = 0, size = launchables.size(); i < size; i++) {
			ResolveInfo info = launchables.get(i);
			if (info.activityInfo.applicationInfo.packageName
					.equals("cn.dradaria.camera")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Confirming records an event, opens the download page in WebviewActivity and closes the
	 * chooser. Cancelling only records an event and leaves the chooser open.
	 */
	final void showDownloadCameraDialog() {
		LoadingDialogs.showConfirmDialog(this, R.string.dialog_title_message,
				R.string.download_nubia_camera, android.R.string.ok,
				android.R.string.cancel, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UmengEventTracker.UpLoadPhotoEvents.downloadCamera();
						Intent intent = new Intent();
						intent.putExtra("url",
								"https://downloads.example/apk/camera.apk");
						intent.setClass(NewMultiGetPicDialogActivity.this,
								WebviewActivity.class);
						startActivity(intent);
						finish();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UmengEventTracker.UpLoadPhotoEvents.cancelDownloadCamera();
					}
				});
	}
	
	/**
	 * An absent extra leaves the field null, which TextUtils.isEmpty treats as empty in
	 * sendPathsToShare.
	 */
	private void getTopicParameter() {
		Intent intent = getIntent();
		if (null != intent) {
			mActionId = intent.getStringExtra("action_id");
			actionName = intent.getStringExtra("action_name");
			mTopicId = intent.getStringExtra("topic_id");
			mTopicName = intent.getStringExtra("topic_name");
		}
	}
	
	private void getLabelParameter() {
		Intent intent = getIntent();
		if (null != intent) {
			mLabelId = intent.getStringExtra("label_id");
			labelName = intent.getStringExtra("label_name");
		}
	}
	
	/**
	 * Checks the action id first, then the topic id, then the label id, and only the first
	 * non-empty one is forwarded. With action_id empty and topic_id "5", the topic branch runs and
	 * the label id is ignored. Each branch finishes this activity.
	 */
	private void sendPathsToShare(ArrayList<String> imagePaths) {
		if (!TextUtils.isEmpty(mActionId)) {
			Intent shareIntent = new Intent(this, ShareFeedNewActivity.class);
			// Each composer launch sets this flag together with the paths bundle.
			shareIntent.putExtra("FROM_THIRDPARTY", true);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("paths", imagePaths);
			shareIntent.putExtra("action_name", actionName);
			shareIntent.putExtra("action_id", mActionId);
			shareIntent.putExtras(bundle);
			startActivity(shareIntent);
			finish();
		} else if (!TextUtils.isEmpty(mTopicId)) {
			Intent shareIntent = new Intent(this, ShareFeedNewActivity.class);
			shareIntent.putExtra("FROM_THIRDPARTY", true);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("paths", imagePaths);
			shareIntent.putExtra("topic_id", mTopicId);
			shareIntent.putExtra("topic_name", mTopicName);
			shareIntent.putExtras(bundle);
			startActivity(shareIntent);
			finish();
		}  else if (!TextUtils.isEmpty(mLabelId)) {
			Intent shareIntent = new Intent(this, ShareFeedNewActivity.class);
			shareIntent.putExtra("FROM_THIRDPARTY", true);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("paths", imagePaths);
			shareIntent.putExtra("label_id", mLabelId);
			shareIntent.putExtra("label_name", labelName);
			shareIntent.putExtras(bundle);
			startActivity(shareIntent);
			finish();
		} else {
			// With no id at all, the paths return to the caller under "paths" with RESULT_OK.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("paths", imagePaths);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
