/*
 * Lets the user change a circle topic's description and cover image, while the topic name is shown
 * only as a disabled hint. Saving takes one of two paths. With a new cover, the cropped file is
 * submitted to UploadManager, and when that upload completes updateTopic is called with the upload
 * result. With only a changed description, updateTopic is called at once. The service callback
 * turns the response into a message code, and the Handler either shows a toast and re-enables
 * saving or finishes with RESULT_OK. Cover picking runs through onActivityResult: requests 64 and
 * 65 hand a source image to cropCover, and request 66 shows the crop and marks the cover as
 * changed.
 */
package cn.dradaria.neoshare.circle.edit;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.config.StoragePaths;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.upload.UploadManager;
import cn.dradaria.neoshare.upload.UploadRequestFactory;
import cn.dradaria.neoshare.upload.UploadTask;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.CropIntents;
import cn.dradaria.neoshare.utils.FileUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.SetCoverWindow;
import cn.dradaria.neoshare.view.ToastUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Acts as its own click listener and upload listener; it is registered with UploadManager only
 * from submitting a cover upload until that upload's completion, failure or cancellation.
 */
public class CircleTopicEditActivity extends AbstractActivity implements
		OnClickListener, UploadListener {

	private ImageView coverImage;

	private TextView changeCoverText;

	private EditText nameEdit;

	private EditText descEdit;

	private ImageView loadingView;

	private TextView saveButton;

	/**
	 * True while the description, blank-normalised by getDescText, differs from the topicDesc
	 * passed in the intent.
	 */
	private boolean descChanged = false;

	/**
	 * Set only when a crop result (request 66) returns OK, and never cleared afterwards.
	 */
	private boolean coverChanged = false;

	private String circleId;

	private String subject;

	private String topicName;

	private String topicDesc;

	private String coverUrl;

	/**
	 * Camera target path, regenerated on each tap of the change-cover control and read back by
	 * request 64.
	 */
	private String coverPath;

	/**
	 * Output path chosen by cropCover when the crop activity is launched; it stays empty when
	 * external storage was not mounted.
	 */
	private String uploadedCoverPath;

	/**
	 * Id of the task submitted on save; upload callbacks carrying any other id are ignored.
	 */
	private String uploadRequestId;

	/**
	 * Reacts only to the "request_update_topic" tag; every transport error maps to message 3, the
	 * generic failure.
	 */
	private ServiceCallback requestListener = new ServiceCallback() {
		@Override
		public final void onError(final ServiceError error, final String tag) {
			if ("request_update_topic".equals(tag)) {
				handler.obtainMessage(3).sendToTarget();
			}
		}

		@Override
		public final void onSuccess(final String response, final String tag) {
			if ("request_update_topic".equals(tag)) {
				JsonBaseParser mResponse = new JsonBaseParser();
				mResponse.onRawResponse(response);

				Message message;
				// Error code 1 means success; otherwise the message string is compared with known
				// codes, each mapped to its own Handler case, and any unknown code falls back to
				// 3.
				if (mResponse.getErrorCode() == 1) {
					// 修改成功
					message = handler.obtainMessage(2);
				} else if ("900009".equals(mResponse.getMessage())) {
					message = handler.obtainMessage(4);
				} else if ("1110".equals(mResponse.getMessage())) {
					message = handler.obtainMessage(6);
				} else if ("900018".equals(mResponse.getMessage())) {
					message = handler.obtainMessage(5);
				} else if ("1002".equals(mResponse.getMessage())) {
					message = handler.obtainMessage(7);
				} else if ("900005".equals(mResponse.getMessage())) {
					message = handler.obtainMessage(8);
				} else if ("1006".equals(mResponse.getMessage())) {
					message = handler.obtainMessage(9);
				} else {
					message = handler.obtainMessage(3);
				}
				message.sendToTarget();
			}
		}
	};

	/**
	 * Created on the main thread, so its cases may touch views. Every case except 2 stops the
	 * spinner and re-enables save so the user can retry; case 2 returns RESULT_OK and closes the
	 * screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 封面上传失败
				loadingView.clearAnimation();
				loadingView.setVisibility(View.INVISIBLE);

				ToastUtil.show(XApplication.getXResource().getString(
						R.string.update_cover_fail));
				saveButton.setEnabled(true);
				break;
			case 2:
				// 修改成功
				loadingView.clearAnimation();
				loadingView.setVisibility(View.INVISIBLE);

				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 3:
				// 修改失败
				loadingView.clearAnimation();
				loadingView.setVisibility(View.INVISIBLE);

				ToastUtil.show(XApplication.getXResource().getString(
						R.string.modify_circle_topic_error));
				saveButton.setEnabled(true);
				break;
			case 4:
				// 圈子不存在
				loadingView.clearAnimation();
				loadingView.setVisibility(View.INVISIBLE);

				ToastUtil.show(XApplication.getXResource().getString(
						R.string.circle_not_exist));
				saveButton.setEnabled(true);
				break;
			case 5:
				// 默认主题不可修改
				loadingView.clearAnimation();
				loadingView.setVisibility(View.INVISIBLE);

				ToastUtil.show(XApplication.getXResource().getString(
						R.string.default_circle_topic_can_not_modify));
				saveButton.setEnabled(true);
				break;
			case 6:
				// 主题已不存在
				loadingView.clearAnimation();
				loadingView.setVisibility(View.INVISIBLE);

				ToastUtil.show(XApplication.getXResource().getString(
						R.string.circle_topic_has_been_deleted));
				saveButton.setEnabled(true);
				break;
			case 7:
				// 数据校验失败
				loadingView.clearAnimation();
				loadingView.setVisibility(View.INVISIBLE);

				ToastUtil.show(XApplication.getXResource().getString(
						R.string.data_verify_fail));
				saveButton.setEnabled(true);
				break;
			case 8:
				// 用户无操作权限
				loadingView.clearAnimation();
				loadingView.setVisibility(View.INVISIBLE);

				ToastUtil.show(XApplication.getXResource().getString(
						R.string.user_have_not_right));
				saveButton.setEnabled(true);
				break;
			// Server internal error, reached when the response message is "1006".
			case 9:
				loadingView.clearAnimation();
				loadingView.setVisibility(View.INVISIBLE);

				ToastUtil.show(XApplication.getXResource().getString(
						R.string.server_internal_error));
				saveButton.setEnabled(true);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.showBackView();
		setTitleText(R.string.edit_circle_topic);

		setContentView(R.layout.edit_circle_topic_activity);

		Intent intent = getIntent();
		if (intent != null) {
			circleId = intent.getStringExtra("circle_id");
			subject = intent.getStringExtra("subject");
			coverUrl = intent.getStringExtra("circle_topic_cover");
			topicName = intent.getStringExtra("topic_name");
			topicDesc = intent.getStringExtra("topic_desc");
		}

		coverImage = (ImageView) findViewById(R.id.cover_img);
		changeCoverText = (TextView) findViewById(R.id.click_change_cover);
		changeCoverText.setOnClickListener(this);

		// Keeps the cover at 600/1080 of the screen width. For example, a width of 720 gives
		// 720*600/1080 = 400, plus the status bar height when one exists, which matches the crop
		// height used in cropCover.
		int picHeight = XApplication.getDeviceWidth() * 600 / 1080;
		if (CommonUtils.hasStatusBar()) {
			picHeight += XApplication.getStatusBarHeight();
		}

		FrameLayout coverLayout = (FrameLayout) findViewById(R.id.cover_root);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coverLayout
				.getLayoutParams();
		params.height = picHeight;
		coverLayout.setLayoutParams(params);

		nameEdit = (EditText) findViewById(R.id.name_hint);
		nameEdit.clearFocus();
		descEdit = (EditText) findViewById(R.id.desc_hint);
		descEdit.addTextChangedListener(new DescTextWatcher());

		loadingView = (ImageView) findViewById(R.id.loading);
		saveButton = (TextView) findViewById(R.id.save);
		saveButton.setOnClickListener(this);

		// 加载已有背景
		ImageLoader imageLoader = ImageLoaderHolder.getInstance();
		XApplication.getContext();
		imageLoader.displayImage(coverUrl, coverImage,
				CommonUtils.getDisplayOptions(), null);

		// The name can't be edited. setText triggers DescTextWatcher, and when the text equals
		// topicDesc, descChanged stays false.
		nameEdit.setHint(topicName);
		nameEdit.setEnabled(false);
		descEdit.setText(topicDesc);
	}

	@Override
	public final void onClick(final View v) {
		switch (v.getId()) {
		case R.id.click_change_cover:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(coverImage.getWindowToken(), 0);
			}

			// Each tap gets a new timestamped file name, so earlier captures are not overwritten.
			File dir = new File(StoragePaths.IMAGE_DIR);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			coverPath = dir.getAbsolutePath() + "/"
					+ System.currentTimeMillis() + ".jpg";
			SetCoverWindow picker = new SetCoverWindow(CircleTopicEditActivity.this,
					null, coverPath);
			picker.show(coverImage);
			break;
		case R.id.save:
			// A changed cover takes priority and still sends the current description; if neither
			// cover nor description changed, tapping save does nothing.
			if (coverChanged) {
				// 保存图片
				if (validateDesc()) {
					boolean result = true;
					// An empty path means the crop was never launched because storage was
					// unmounted, so there is nothing to upload.
					if (TextUtils.isEmpty(uploadedCoverPath)) {
						result = false;
						ToastUtil.show(R.string.please_upload_topic_cover);
					}

					if (result) {
						saveButton.setEnabled(false);
						loadingView.setVisibility(View.VISIBLE);
						Animation animation = AnimationUtils.loadAnimation(this,
								R.anim.comment_sending);
						loadingView.startAnimation(animation);

						// The crop output is uploaded as a subject cover; its completion result
						// becomes the cover argument of updateTopic in onUploadComplete.
						UploadRequestFactory.UploadRequest request = new UploadRequestFactory.UploadRequest();
						request.filePath = uploadedCoverPath;
						request.type = UploadTask.UploadType.SUBJECT_COVER_PHOTO;
						UploadTask task = UploadRequestFactory.create(request);
						uploadRequestId = task.getId();

						// The listener is added before submit so that no early callback for this
						// task is missed.
						UploadManager.getInstance().addListener(this);
						UploadManager.getInstance().submit(task);
					}
				}
			} else if (descChanged) {
				// 不用保存图片
				if (validateDesc()) {
					saveButton.setEnabled(false);
					loadingView.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(this,
							R.anim.comment_sending);
					loadingView.startAnimation(animation);

					// descText was filled by validateDesc just above; null is passed for both
					// cover arguments.
					CircleService.INSTANCE.updateTopic(circleId, subject,
							descText, null, null,
							"request_update_topic", requestListener);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than OK are ignored, so cancelling the crop leaves coverChanged and the
		// old image as they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 64:
				if (!TextUtils.isEmpty(coverPath)) {
					uploadedCoverPath = cropCover(coverPath);
				}
				break;
			case 65:
				// Reads the extra straight from data, so this request expects a non-null result
				// Intent.
				String lastPath = data.getStringExtra("selected_backgroud_path");
				if (!TextUtils.isEmpty(lastPath)) {
					uploadedCoverPath = cropCover(lastPath);
				}
				break;
			case 66:
				// Decodes the file that the crop activity wrote to the path cropCover returned
				// earlier.
				Bitmap bitmap = BitmapFactory.decodeFile(uploadedCoverPath);
				coverImage.setImageBitmap(bitmap);
				changeCoverText.setText("");
				coverChanged = true;
				saveButton.setBackgroundResource(R.drawable.btn_bg_enable);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns the path the crop will write to and starts the crop for request 66. If external
	 * storage is not mounted, it launches nothing and returns "". The output is 1080 by 600 plus
	 * the status bar height, the same ratio as the on-screen cover.
	 */
	private String cropCover(String filePath) {
		String cropFilePath = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File cropDir = new File(StoragePaths.CROP_DIR);
			if (!cropDir.exists()) {
				cropDir.mkdirs();
			}

			cropFilePath = StoragePaths.CROP_DIR + FileUtils.newFileName();
			int height = 600;
			if (CommonUtils.hasStatusBar()) {
				height += XApplication.getStatusBarHeight();
			}

			Intent cropIntent = CropIntents.createIntent(new File(filePath),
					new File(cropFilePath), 1080, height, coverImage.getWidth(),
					coverImage.getHeight());
			startActivityForResult(cropIntent, 66);
		}
		return cropFilePath;
	}

	/**
	 * Text from the last validateDesc call; onUploadComplete reads it later, so the update sends
	 * the description as it was when save was tapped.
	 */
	private String descText;

	/**
	 * Returns the text untrimmed, but whitespace-only text becomes "". For example, "  " gives ""
	 * and " a " stays " a ".
	 */
	private String getDescText() {
		String text = descEdit.getText().toString();
		if (text == null || TextUtils.getTrimmedLength(text) == 0) {
			text = "";
		}
		return text;
	}

	private boolean validateDesc() {
		descText = getDescText();

		// Both a length over 100 and a forbidden word show the same message and block saving.
		if (descText.length() > 100) {
			ToastUtil.show(R.string.subject_name_more_char);
			return false;
		} else if (CommonUtils.hasForbiddenWord(descText)) {
			ToastUtil.show(R.string.subject_name_more_char);
			return false;
		}
		return true;
	}

	/**
	 * onTextChanged updates descChanged before afterTextChanged reads it to choose the save button
	 * background.
	 */
	final class DescTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable arg0) {
			if (coverChanged || descChanged) {
				saveButton.setBackgroundResource(R.drawable.btn_bg_enable);
			} else {
				saveButton.setBackgroundResource(R.drawable.btn_bg);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			if (getDescText().equals(topicDesc)) {
				descChanged = false;
			} else {
				descChanged = true;
			}
		}

	}

	@Override
	public final void onUploadStart(final String requestId) {
	}

	@Override
	public final void onUploadProgress(final String requestId,
			final Object progress) {
	}

	@Override
	public final void onUploadFailed(final String requestId,
			final String description) {
		// Only this screen's upload is handled: the manager is reset, the listener is removed, and
		// message 1 re-enables save.
		if (requestId.equals(uploadRequestId)) {
			UploadManager.getInstance().reset();
			UploadManager.getInstance().removeListener(this);
			sendCoverUploadFailed();
		}
	}

	@Override
	public final void onUploadCancelled(final String requestId,
			final String description) {
		// A cancelled upload is treated the same as a failed one.
		if (requestId.equals(uploadRequestId)) {
			UploadManager.getInstance().reset();
			UploadManager.getInstance().removeListener(this);
			sendCoverUploadFailed();
		}
	}

	@Override
	public final void onUploadComplete(final String requestId, Object result) {
		// The upload result is cast to String and sent as the new cover together with the upload
		// id; the Handler then reports success or failure from requestListener.
		if (requestId.equals(uploadRequestId)) {
			// 图片上传完成
			UploadManager.getInstance().reset();
			UploadManager.getInstance().removeListener(this);

			CircleService.INSTANCE.updateTopic(circleId, subject,
					descText, (String) result, uploadRequestId,
					"request_update_topic", requestListener);
		}
	}

	/**
	 * Message 1 is handled on the main thread, where it stops the spinner, shows the cover failure
	 * toast and re-enables save.
	 */
	private void sendCoverUploadFailed() {
		Message msg = handler.obtainMessage();
		msg.what = 1;
		msg.sendToTarget();
	}

}
