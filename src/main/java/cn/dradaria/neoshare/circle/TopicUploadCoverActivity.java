/*
 * Final step of topic creation: it uploads the chosen cover photo, then asks CircleService to
 * create the topic with the circle id, name and description received in the starting intent.
 * submitCover registers the activity with the shared upload manager, and the manager's callbacks
 * are matched against the stored uploadId. On success, the returned value and uploadId go to
 * createSubject, and createSubjectListener turns the reply into a handler message. Each outcome
 * dismisses the loading dialog opened in submitCover and shows a toast, and success also opens the
 * new topic.
 */
package cn.dradaria.neoshare.circle;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.AppManager;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.upload.OtherPhotoUploadManager;
import cn.dradaria.neoshare.upload.SenderInfoFactory;
import cn.dradaria.neoshare.upload.SenderInfoFactory.SenderInfoBuilder;
import cn.dradaria.neoshare.upload.OtherPhotoSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoSenderInfo.PhotoSenderInfoType;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.CreateSubjectResponse;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

public class TopicUploadCoverActivity extends BaseUploadCoverActivity implements UploadListener {
	/**
	 * circleId, topicName and topicDesc come from the starting intent; each is null when its extra
	 * is absent and is passed unchanged to createSubject.
	 */
	private String circleId;
	private String topicName;
	private String topicDesc;
	/**
	 * Uuid of the cover upload in flight, used to ignore events the shared manager sends for other
	 * tasks.
	 */
	private String uploadId;
	/**
	 * Id of the created topic, set from the parsed reply before the success message is posted and
	 * read by the handler.
	 */
	private String subjectId;
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			circleId = intent.getStringExtra("circle_id");
			topicName = intent.getStringExtra("topic_name");
			topicDesc = intent.getStringExtra("topic_desc");
		}
	}

	@Override
	protected final void onViewsReady() {
		createButton.setText(R.string.create);
	}

	@Override
	protected final void initBeforeContent() {
		setTitleText(R.string.topic_cover);
	}

	@Override
	protected final void submitCover(String path) {
		if (TextUtils.isEmpty(path)) {// 封面不能为空
			ToastUtil.show(R.string.please_upload_topic_cover);
		} else {
			progressDialog = CommonUtils.showLoadingDialog(this, getString(R.string.cover_upload));

			// The builder's type marks the photo as a topic cover, and the factory turns it into
			// an upload task whose uuid identifies it in later callbacks.
			SenderInfoBuilder request = new SenderInfoBuilder();
			request.path = path;
			request.type = PhotoSenderInfoType.SUBJECT_COVER_PHOTO;
			OtherPhotoSenderInfo uploadTask = SenderInfoFactory.createSenderInfo(request);
			uploadId = uploadTask.getUuid();
			// The listener is added before submit so that no event for this task is missed; it is
			// removed again on success or failure.
			OtherPhotoUploadManager.getInstance().addListener(this);
			OtherPhotoUploadManager.getInstance().submit(uploadTask);
		}
	}

	@Override
	public final void onUploadStart(String id) {
	}

	@Override
	public final void onAuthSucc(String id, Object obj) {
	}

	@Override
	public final void onConfirmSuccess(String id, Object obj) {
	}

	@Override
	public final void onConfirmFailed(String id, String reason) {
	}

	@Override
	public final void onUploadSuccess(String id, Object obj) {
		AppLog.d("circle", "------->onUploadSucc id:" + id);
		AppLog.d("circle", "------->onUploadSucc senderInfoId:" + uploadId);
		String instertId = id;
		// Only this activity's upload continues. The listener is removed so later manager events
		// no longer reach it, and the success object is cast to String and passed to createSubject
		// with uploadId.
		if (instertId.equals(uploadId)) {
			OtherPhotoUploadManager.getInstance().resetAuthRequestCount();
			OtherPhotoUploadManager.getInstance().removeListener(this);
			CircleService.INSTANCE.createSubject((String) obj, uploadId, circleId, topicName, topicDesc,
					createSubjectListener);
		}
	}

	@Override
	public final void onAuthFailed(String id, String errorCode) {
		AppLog.d("circle", "------->onAuthError");
		// Auth failure ends the same way as an upload failure: the listener is removed and the
		// update-cover-failed toast is shown.
		if (id.equals(uploadId)) {
			OtherPhotoUploadManager.getInstance().resetAuthRequestCount();
			OtherPhotoUploadManager.getInstance().removeListener(this);
			sendUpdateCoverFailed();
		}
	}

	private ServiceCallback createSubjectListener = new ServiceCallback() {

		@Override
		public void onSuccess(String data, String method) {
			if ("create_subject".equals(method)) {
				JsonBaseParser resp = new CreateSubjectResponse();
				resp.onRawResponse(data);
				Message msg = handler.obtainMessage();
				// Error code 1 means the topic was created and the parsed result holds its id.
				// Otherwise, one particular server message selects the cover-not-exist toast, and
				// any other reply gives the generic failure.
				if (resp.getErrorCode() == 1) {
					msg.what = CREATE_SUBJECT_SUCC;
					subjectId = (String) resp.getParsedResult();
				} else {
					if ("900003".equals(resp.getMessage())) {
						msg.what = COVER_NOT_EXIST;
					} else {
						msg.what = CREATE_SUBJECT_FAIL;
					}
				}
				msg.sendToTarget();
			}
		}

		@Override
		public void onError(ServiceError error, String method) {
			// Any service error, for any method name, becomes a generic creation failure.
			Message msg = handler.obtainMessage();
			msg.what = CREATE_SUBJECT_FAIL;
			msg.sendToTarget();
		}
	};
	/**
	 * Created during activity construction with no looper argument, so messages from the service
	 * and upload callbacks are handled on the main thread, where the dialog and toasts are shown.
	 */
	private Handler handler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
				case CREATE_SUBJECT_SUCC:
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					ToastUtil.show(XApplication.getXResource().getString(R.string.create_subject_succ));
					Intent intent = new Intent(TopicUploadCoverActivity.this, CircleTopicDetailActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The new topic's id travels in the subject extra, and this activity finishes
					// right after starting the detail screen.
					intent.putExtra("subject", subjectId);
					startActivity(intent);
					finish();
					AppManager.getInstance().finishCreateActivities();
					break;
				case CREATE_SUBJECT_FAIL : {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					ToastUtil.show(XApplication.getXResource().getString(R.string.create_subject_fail));
				}
					break;
				case COVER_NOT_EXIST : {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					ToastUtil.show(XApplication.getXResource().getString(R.string.cover_not_exist));
				}
					break;
				case UPDATE_COVER_FAILED : {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					ToastUtil.show(XApplication.getXResource().getString(R.string.update_cover_fail));
				}
					break;
			}

		}
	};
	private static final int CREATE_SUBJECT_SUCC = 1;
	private static final int CREATE_SUBJECT_FAIL = 2;
	private static final int COVER_NOT_EXIST = 3;
	private static final int UPDATE_COVER_FAILED = 4;

	@Override
	public final void onUploadFailed(String uploadId, String errorId) {
		AppLog.d("circle", "------->onUploadError");
		// The parameter shadows the field, so this.uploadId is the stored id being compared
		// against.
		if (uploadId.equals(this.uploadId)) {
			OtherPhotoUploadManager.getInstance().resetAuthRequestCount();
			OtherPhotoUploadManager.getInstance().removeListener(this);
			sendUpdateCoverFailed();
		}
	}

	private void sendUpdateCoverFailed() {
		Message msg = handler.obtainMessage();
		msg.what = UPDATE_COVER_FAILED;
		msg.sendToTarget();
	}

}
