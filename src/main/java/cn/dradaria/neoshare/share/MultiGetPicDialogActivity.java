/*
 * Dialog-style activity that lets the user add images from the camera or the gallery, then passes
 * the chosen file paths on. All clickable panels, images and the text view report to one
 * PickerClickListener. onActivityResult handles three request codes: 0 is a multi-image picker
 * result, 1 is a camera capture that is sent to a photo-editor action under request 2, and 2 is
 * that editor's result. Each path list ends in sendImagePaths, which picks its destination from
 * the action, topic or label extras read in onCreate. cameraFilePath is saved and restored across
 * recreation so a pending camera result can still find its file.
 */
package cn.dradaria.neoshare.share;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.BaseFragmentActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.analytics.Analytics;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultiGetPicDialogActivity extends BaseFragmentActivity {
	/**
	 * Read back in onActivityResult for requests 1 and 2; it is kept in the saved-state bundle so
	 * it outlives recreation while another app is in front.
	 */
	String cameraFilePath;
	boolean supportGif;
	/**
	 * The value 9 is replaced in onCreate by the "number" extra, which itself defaults to 9.
	 */
	int maxNumber = 9;
	LinearLayout cameraPanel;
	LinearLayout galleryPanel;
	boolean pickerActive = false;
	String defaultLabel = "";
	/**
	 * The listener gets this activity, so all five clickable views share one handler that can
	 * reach its fields.
	 */
	private View.OnClickListener pickerClickListener = new PickerClickListener(
			this);
	ImageView cameraImage;
	ImageView galleryImage;
	private TextView allCameraView;

	private String mActionId;
	private String actionName;
	private String mTopicId;
	private String mTopicName;
	private String mLabelId;
	private String labelName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			cameraFilePath = savedInstanceState.getString("cameraFilePath");
		}

		// This must run before setContentView, because Android rejects window feature requests
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_pic_dialog);
		Intent intent = getIntent();
		maxNumber = intent.getIntExtra("number", 9);
		supportGif = intent.getBooleanExtra("supportGif", true);
		cameraPanel = (LinearLayout) findViewById(R.id.camerapanel);
		galleryPanel = (LinearLayout) findViewById(R.id.gallerypanel);
		cameraPanel.setOnClickListener(pickerClickListener);
		galleryPanel.setOnClickListener(pickerClickListener);
		cameraImage = (ImageView) findViewById(R.id.image_camera);
		galleryImage = (ImageView) findViewById(R.id.image_gallery);
		cameraImage.setOnClickListener(pickerClickListener);
		galleryImage.setOnClickListener(pickerClickListener);
		allCameraView = (TextView) findViewById(R.id.all_camera_view);
		allCameraView.setOnClickListener(pickerClickListener);
		// The extras are read once here, and sendImagePaths later depends on them to choose where
		// the paths go.
		getTopicParameter();
		getLabelParameter();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraFilePath", cameraFilePath);
	}

	/**
	 * True only when some launcher activity belongs to the package "cn.dradaria.camera".
	 */
	final boolean hasCameraInstalled() {
		final PackageManager packageManager = this.getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> appList = packageManager.queryIntentActivities(
				intent, 0);
		// The scan stops at the first launcher activity from that package; an empty query result
		// gives false.
		for (int i = 0, count = appList.size(); i < count; i++) {
			if (appList.get(i).activityInfo.applicationInfo.packageName
					.equals("cn.dradaria.camera")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first of three package names met while walking the launcher list, so the list
	 * order decides, not the order of the checks. For example, the list [com.android.camera,
	 * com.android.gallery3d] gives "com.android.camera". If none is present, the result is "".
	 */
	final String findGalleryPackage() {
		final PackageManager packageManager = this.getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> appList = packageManager.queryIntentActivities(
				intent, 0);
		for (int i = 0, count = appList.size(); i < count; i++) {
			ResolveInfo info = appList.get(i);
			if (info.activityInfo.applicationInfo.packageName
					.equals("com.android.gallery3d")) {
				return "com.android.gallery3d";
			} else if (info.activityInfo.applicationInfo.packageName
					.equals("com.android.camera")) {
				return "com.android.camera";
			} else if (info.activityInfo.applicationInfo.packageName
					.equals("com.dradaria.camera")) {
				// 已经下载nubia camera
				return "com.dradaria.camera";
			}
		}

		return "";
	}

	/**
	 * OK logs event index 3, opens the web view with the download URL and closes this dialog.
	 * Cancel only logs index 4 and leaves the dialog open.
	 */
	final void showDownloadCameraDialog() {
		DialogUtils.showConfirmDialog(this, R.string.dialog_title_message,
				R.string.download_nubia_camera, android.R.string.ok,
				android.R.string.cancel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.onEvent(16, Analytics.eventNames[3]);
						Intent intent = new Intent();
						intent.putExtra("url", "https://apps.example/apk/camera.apk");
						intent.setClass(MultiGetPicDialogActivity.this,
								WebviewActivity.class);
						startActivity(intent);
						finish();
					}

				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Analytics.onEvent(16, Analytics.eventNames[4]);

					}

				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The picker returns its list under "imagePath". An OK result with null data does nothing
		// and leaves the dialog open, while any other result closes it.
		case 0:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					ArrayList<String> paths = bundle
							.getStringArrayList("imagePath");
					sendImagePaths(paths);
				}
			} else {
				finish();
			}
			break;

		case 1:

			// The capture goes on only if the file at cameraFilePath exists. The read-URI flag
			// lets whatever handles the editor action read that file, and its reply comes back as
			// request 2.
			if (resultCode == RESULT_OK && cameraFilePath != null) {
				File f = new File(cameraFilePath);
				if (f != null && f.exists()) {

					Uri uri = Uri.fromFile(f);
					Intent intent = new Intent();
					intent.setDataAndType(uri, "image/*");
					intent.setAction("action_neoshare_photoeditor");
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivityForResult(intent, 2);
				}
			}
			break;
		case 2:
			// A result code of 0 (RESULT_CANCELED) sends the unedited camera file. Uri.fromFile
			// yields a "file" scheme, so the path is taken from getPath.
			if (resultCode == 0) {
				if (cameraFilePath != null) {
					File f = new File(cameraFilePath);
					if (f != null && f.exists()) {
						Uri uri = Uri.fromFile(f);
						String scheme = "";
						String filePath = "";

						if (uri != null) {
							scheme = uri.getScheme();

							if ("content".equalsIgnoreCase(scheme))
								filePath = CommonUtils.getFilePath(
										MultiGetPicDialogActivity.this, uri);
							else if ("file".equalsIgnoreCase(scheme))
								filePath = uri.getPath();

							ArrayList<String> imagePaths = new ArrayList<String>();
							imagePaths.add(filePath);
							sendImagePaths(imagePaths);
						}
					}
				}
			}

			else {
				// A result code of -1 (RESULT_OK) uses the URI the editor returned. Content URIs
				// are resolved through CommonUtils.getFilePath and file URIs through getPath. Any
				// other scheme leaves filePath as "", and that empty path is still sent.
				if (-1 == resultCode) {
					String scheme;
					String filePath = "";
					Uri uri = data.getData();
					if (uri != null) {
						scheme = uri.getScheme();

						if ("content".equalsIgnoreCase(scheme))
							filePath = CommonUtils.getFilePath(this, uri);
						else if ("file".equalsIgnoreCase(scheme))
							filePath = uri.getPath();

						ArrayList<String> imagePaths = new ArrayList<String>();
						imagePaths.add(filePath);
						sendImagePaths(imagePaths);

					}
				}

			}

			break;
		}
	}

	/**
	 * The first non-empty id wins, in the order action, topic, label, and only that group's extras
	 * are forwarded. For example, if both action_id and topic_id are set, the share screen
	 * receives only the action extras. With no id, the paths are handed back to the caller under
	 * "paths". Every branch finishes this activity.
	 */
	private void sendImagePaths(ArrayList<String> paths) {
		if (!TextUtils.isEmpty(mActionId)) {
			Intent intent = new Intent(this, MultiImageShareActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("paths", paths);
			intent.putExtra("action_name", actionName);
			intent.putExtra("action_id", mActionId);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		} else if (!TextUtils.isEmpty(mTopicId)) {
			Intent intent = new Intent(this, MultiImageShareActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("paths", paths);
			intent.putExtra("topic_id", mTopicId);
			intent.putExtra("topic_name", mTopicName);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		} else if(!TextUtils.isEmpty(mLabelId)){
			Intent intent = new Intent(this, MultiImageShareActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("paths", paths);
			intent.putExtra("label_id", mLabelId);
			intent.putExtra("label_name", labelName);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}else {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("paths", paths);
			intent.putExtras(bundle);
			this.setResult(RESULT_OK, intent);
			finish();
		}

	}

	private void getTopicParameter() {
		Intent intent = getIntent();
		// getStringExtra gives null for an absent extra, and TextUtils.isEmpty treats both null
		// and "" as absent.
		if (intent != null) {
			mActionId = intent.getStringExtra("action_id");
			actionName = intent.getStringExtra("action_name");
			mTopicId = intent.getStringExtra("topic_id");
			mTopicName = intent.getStringExtra("topic_name");
		}
	}
	
	private void getLabelParameter() {
		Intent intent = getIntent();
		if (intent != null) {
			mLabelId = intent.getStringExtra("label_id");
			labelName = intent.getStringExtra("label_name");
		}
	}

}
