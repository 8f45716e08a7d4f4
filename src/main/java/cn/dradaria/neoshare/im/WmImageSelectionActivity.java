/*
 * Lets the user pick images to send in a message in one of three ways: the send button, opening an
 * image in OriginPhotoSelectActivity, or taking a photo. Every path ends in processPhoto, which
 * shows a loading dialog and starts a worker thread. That thread compresses the image if asked,
 * prepares a temp file and returns the Photo in the "photo_detail" extra with RESULT_OK.
 */
package cn.dradaria.neoshare.im;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.share.BaseImageSelectionActivity;
import cn.dradaria.neoshare.share.feedsender.FeedUploadHelper;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;

@Instrumented
public class WmImageSelectionActivity extends BaseImageSelectionActivity {
	private static final String TAG = WmImageSelectionActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState);
		showNextStep(getString(R.string.send));
		adapter.setSelectionMode(1);
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	@Override
	protected void initContent() {
		selectionType = 1;
		multiChoice = true;
	}

	@Override
	protected void onNextStep() {
		super.onNextStep();
		ArrayList<Attachment> selectedAttachments = getSelectedAttachments();
		// All selections must still exist on disk, but only the first is sent: with three valid
		// picks, only the first path goes to processPhoto.
		if (selectedAttachments != null && selectedAttachments.size() > 0) {
			for (Attachment attachment : selectedAttachments) {
				if (!FileUtil.fileExists(attachment.getUrl())) {
					// One missing file stops the whole send with a toast.
					ToastUtil.showToast(R.string.msg_select_deleted);
					return;
				}
			}
			processPhoto(selectedAttachments.get(0).getUrl(), true);
		} else {
			ToastUtil.showToast(R.string.no_selected_photo);
		}
	}

	@Override
	protected void onMediaSelected(int type, int position, long id, String url) {
		super.onMediaSelected(type, position, id, url);
		// Tapping an image opens its full-screen preview; the result comes back in
		// onActivityResult under request code 7.
		openOriginPhoto(position);
	}

	private void openOriginPhoto(int position) {
		Intent intent = new Intent(this, OriginPhotoSelectActivity.class);
		// Nothing opens when there is no attachment list or no entry at that position.
		if (attachments != null && attachments.get(position) != null) {
			intent.putExtra("photoPath", attachments.get(position).getUrl());
			startActivityForResult(intent, 7);
		}
	}

	@Override
	protected void onPhotoTaken() {
		super.onPhotoTaken();
		// Camera shots are always compressed.
		processPhoto(cameraPhotoPath, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case 7:
				// The preview returns the path and compress flag, and a missing flag means
				// compress. Cancelled results never reach this switch.
				processPhoto(data.getStringExtra("photoPath"),
						data.getBooleanExtra("compress", true));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onNextClick() {
		UmengEventTracker.UpLoadPhotoEvents.nextClick();
		onNextStep();
	}

	private void processPhoto(String url, boolean compress) {
		NeoLog.info(TAG, "processPhoto path=" + url + ";compress=" + compress);
		final Photo photo = new Photo();
		photo.setUrl(url);
		photo.setCompress(compress);
		showProgress();
		// Compression and temp-file work run off the UI thread, and the dialog stays up until that
		// thread finishes.
		new PhotoProcessThread(photo).start();
	}

	private ProgressDialog progressDialog;

	private void showProgress() {
		progressDialog = CommonUtils.showLoadingDialog(this, getString(R.string.loading));
	}

	/** Closes the progress dialog; may be called from the photo worker thread. */
	private void dismissProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * Runs on the worker thread; the Photo goes in as an intent extra, so it must be Parcelable or
	 * Serializable.
	 */
	private void finishWithPhoto(Photo photo) {
		Intent intent = new Intent();
		intent.putExtra("photo_detail", photo);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private class PhotoProcessThread extends Thread {
		private Photo photo;

		PhotoProcessThread(Photo photo) {
			this.photo = photo;
		}

		@Override
		public void run() {
			if (photo.getCompress()) {
				boolean compressResult = FeedUploadHelper.compressPhoto(photo);
				// If compression fails, the original path is used as the compressed path, so the
				// photo is still returned.
				if (!compressResult) {
					photo.setCompressLocalPath(photo.getUrl());
				}
			}
			// Runs for compressed and uncompressed photos alike, before the result is set.
			FeedUploadHelper.createTmpFile(photo);
			// The dismiss is posted to the UI thread before finish is called, and does nothing if
			// the dialog is already gone.
			dismissProgress();
			finishWithPhoto(photo);
		}
	}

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
	public void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
		super.onResume();
		ActivityInfo.endResumeTrace(getClass().getName());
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
}
