package cn.dradaria.neoshare.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.NeoLog;

import java.io.File;

/**
 * The clicks of the camera/gallery chooser. The camera takes a photo into the camera folder and
 * answers on request 1; the phone maker's camera does the same when it is installed, else the
 * chooser offers its download. The gallery of the phone (the first of the chooser's known gallery
 * and camera packages, else any) picks images and answers on request 0 with their "imagePath"
 * list. The close button and the dimmed space around the panel close the chooser.
 */
class PicOptionClickListener implements View.OnClickListener {
	private static final String TAG = PicOptionClickListener.class.getSimpleName();

	private final NewMultiGetPicDialogActivity activity;

	PicOptionClickListener(NewMultiGetPicDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.all_camera) {
			takePhoto(null);
		} else if (id == R.id.nubia_camera) {
			if (activity.hasNubiaCamera()) {
				takePhoto("cn.dradaria.camera");
			} else {
				activity.showDownloadCameraDialog();
			}
		} else if (id == R.id.gallery) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			String galleryPackage = activity.findCameraPackage();
			if (!TextUtils.isEmpty(galleryPackage)) {
				intent.setPackage(galleryPackage);
			}
			intent.putExtra("number", activity.maxNumber);
			intent.putExtra("supportGif", activity.supportGif);
			start(intent, 0);
		} else {
			activity.finish();
		}
	}

	private void takePhoto(String cameraPackage) {
		File folder = new File(Constant.cameraPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		activity.photoPath = new File(folder, System.currentTimeMillis() + ".jpg").getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.getFileUri(new File(activity.photoPath)));
		if (cameraPackage != null) {
			intent.setPackage(cameraPackage);
		}
		start(intent, 1);
	}

	private void start(Intent intent, int requestCode) {
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			NeoLog.error(TAG, "no app for " + intent);
		}
	}
}
