/*
 * Base screen for choosing and uploading a cover image. Tapping the cover opens ImageGridActivity
 * (request 32). The returned path is processed and sent to a crop activity (request 33), and the
 * crop output path is stored in coverPath. When the crop returns, that file is decoded into the
 * image. The create button hands coverPath to submitCover, which is empty here along with the
 * other hooks subclasses override.
 */
package cn.dradaria.neoshare.circle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.share.ImageGridActivity;
import cn.dradaria.neoshare.utils.CropIntents;
import cn.dradaria.neoshare.utils.FileUtils;

import java.io.File;

public class BaseUploadCoverActivity extends AbstractActivity implements View.OnClickListener {

	/**
	 * Null until an image has been picked, and an empty string when storage was not mounted, so
	 * submitCover can receive either.
	 */
	private String coverPath;
	protected Button createButton;
	private ImageView coverImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.showBackView();
		initBeforeContent();
		setContentView(R.layout.uploadcover);

		coverImage = (ImageView) findViewById(R.id.cover_img);
		createButton = (Button) findViewById(R.id.create);

		coverImage.setOnClickListener(this);
		createButton.setOnClickListener(this);

		// Despite its name this value becomes the image height: screen width minus two dimen_60
		// margins, scaled by 744/1080; for example, a 1080 px screen with 90 px margins gives
		// (1080 - 180) * 744 / 1080 = 620.
		int width = (XApplication.getDeviceWidth() - 2 * XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_60))
		        * 744 / 1080;

		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) coverImage.getLayoutParams();
		param.height = width;
		coverImage.setLayoutParams(param);
		onViewsReady();
	}

	protected void onViewsReady() {

	}

	protected void initBeforeContent() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cover_img:
			Intent intent = new Intent();
			intent.setClass(this, ImageGridActivity.class);
			startActivityForResult(intent, 32);
			break;
		case R.id.create:
			submitCover(coverPath);
			break;
		default:
			break;
		}
	}

	protected void submitCover(String path) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.d("circle", "------------->onActivityResult,resultcode=" + resultCode + ";requestCode=" + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled; a cancelled pick or crop keeps the current cover.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 选择图片返回
			case 32:
				if (null != data) {
					String s = data.getStringExtra("selected_backgroud_path");
					if (!TextUtils.isEmpty(s)) {
						CropIntents.processImage(this, s);
						String path = "";
						// The crop starts only when external storage is mounted, but coverPath is
						// still overwritten below, with an empty string in that case.
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							File folder = new File(Constant.CROP_IMAGE_DIR);
							if (!folder.exists()) {
								folder.mkdirs();
							}
							path = Constant.CROP_IMAGE_DIR + FileUtils.generateFileName();
							// Output is cropped to 1080 by 744, the same ratio the layout gives
							// the cover image.
							Intent cropintent = CropIntents.buildCropIntent(new File(s), new File(path), 1080, 744,
							        coverImage.getWidth(), coverImage.getHeight());
							startActivityForResult(cropintent, 33);
						}
						coverPath = path;
					}
				}
				break;
			// 剪切返回
			case 33:
				// Decodes the crop output saved at the path recorded when request 32 was handled.
				Bitmap b = BitmapFactory.decodeFile(coverPath);
				coverImage.setImageBitmap(b);
				break;
			default:
				break;
			}
		}
	}
}
