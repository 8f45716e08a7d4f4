/*
 * Drives circle creation along two routes that share the view, the topic id and the upload key.
 * createCircle sends one request and maps its string reply to a view status. startCoverUpload
 * submits a photo to the shared upload manager. When the manager reports success for the same key,
 * the returned URL, the key, the topic id and the view's current name and description go to
 * submitCircle, whose reply is mapped to a status. A failed upload or auth for that key instead
 * posts a handler message that calls showCreated, and onUpdate cancels the upload and detaches the
 * listener.
 */
package cn.dradaria.neoshare.circle.presenter;

import android.os.Handler;
import android.os.Message;

import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.circle.SubjectCreateRequest;
import cn.dradaria.neoshare.network.circle.SubjectCreateRequest2;
import cn.dradaria.neoshare.upload.OtherPhotoSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoUploadManager;
import cn.dradaria.neoshare.upload.SenderInfoFactory;
import cn.dradaria.neoshare.upload.UploadListener;

import java.util.Map;

public class CircleCreatePresenter
		implements CircleCreateContract.Presenter, UploadListener {

	/**
	 * Set only from the "data" entry of a successful submit reply, then handed to the view with
	 * status 4.
	 */
	private String coverUrl;
    private CircleCreateContract.View2 view;
    private String topicId;

	/**
	 * Message code that handler reacts to; it is posted after both auth failure and upload failure
	 * of the current key.
	 */
	private static final int CIRCLE_COVER_ADD_PHOTO_SUCCESS = 7;

	private OtherPhotoSenderInfo photoSender;
	/**
	 * Uuid of the photo being uploaded; the upload callbacks compare their request id with it, so
	 * events for other uploads going through the shared manager are ignored.
	 */
	private String uploadKey;

	/**
	 * Built with the no-argument constructor, so messages run on the thread whose Looper created
	 * this presenter, and showCreated is called only while the view is attached.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case CIRCLE_COVER_ADD_PHOTO_SUCCESS:
                if (view.isAttached()) {
                    view.showCreated();
                }
				break;
			}

		}

	};

    public CircleCreatePresenter(CircleCreateContract.View2 view, String topicId) {
        this.view = view;
        view.setPresenter(this);
        this.topicId = topicId;
    }

	@Override
    public void createCircle(String photoKey, String circleName) {

        // The reply is a plain string: "1" gives status 1, "900001" gives status 2, and anything
        // else, including null, gives error status 3, as does a network failure. Comparing against
        // the constant first keeps a null reply on the error path.
        new SubjectCreateRequest2(photoKey, this.topicId, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleCreate((String) result);
                    }

                    public void handleCreate(String res) {
                        if (String.valueOf(1).equals(res)) {
                            if (view.isAttached()) {
                                view.showStatus(1);
						}
					} else {
                            if ("900001".equals(res)) {
                                if (view.isAttached()) {
                                    view.showStatus(2);
                                }
                            } else {
                                if (view.isAttached()) {
                                    view.showErrorStatus(3);
                                }
                            }
						}
					}

                    @Override
                    public void onFail(NetworkException exception) {
                        if (view.isAttached()) {
                            view.showErrorStatus(3);
					}
					}
                }).

                execute();
	}

    /**
     * The reply is a map whose "code" picks the outcome: "1" stores "data" as the cover URL and
     * shows status 4 with it, "900003" shows status 6 with an empty URL, and other codes or a
     * failed request show cover error 5.
     */
    public void submitCircle(String coverUrl, String uploadKey, String subjectId, String subjectName, String description) {
		new SubjectCreateRequest(coverUrl,
				uploadKey, subjectId, subjectName, description,
				new ResultCallback() {
					@Override
					public void onSuccess(Object result) {
						handleSubmitResult((Map<String, String>) result);
					}

					public void handleSubmitResult(
							Map<String, String> response) {
						String code = response.get("code");
						if (String.valueOf(1).equals(code)) {
                            CircleCreatePresenter.this.coverUrl = response.get("data");
                            if (view.isAttached()) {
                                view.showStatus(4, CircleCreatePresenter.this.coverUrl);
							}
						} else if ("900003".equals(code)) {
                            if (view.isAttached()) {
                                view.showStatus(6, "");
							}
						} else {
                            if (view.isAttached()) {
                                view.showCoverError(5);
							}
						}
					}

					@Override
					public void onFail(NetworkException exception) {
                        if (view.isAttached()) {
                            view.showCoverError(5);
				}
			}
				}).execute();
	}

    @Override
    public void startCoverUpload(String path) {
		// Each call replaces the sender and the key, so callbacks for an earlier upload no longer
		// match uploadKey.
		photoSender = SenderInfoFactory.createSenderInfo(new SenderInfoFactory.SenderInfoBuilder().setPath(path).
				setType(OtherPhotoSenderInfo.PhotoSenderInfoType.SUBJECT_COVER_PHOTO));
		uploadKey = photoSender.getUuid();
		// Removing before adding means a repeated call leaves one registration, as long as
		// removeListener drops the earlier one.
		OtherPhotoUploadManager.getInstance().removeListener(this);
		OtherPhotoUploadManager.getInstance().addListener(this);
		OtherPhotoUploadManager.getInstance().submit(photoSender);
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onUpdate() {
		// Teardown: cancels the upload if one was started, and stops receiving manager callbacks.
		if (photoSender != null) {
			photoSender.cancel();
		}
		OtherPhotoUploadManager.getInstance().removeListener(this);
	}

	@Override
	public void onAuthFailed(String requestId, String message) {
		// Auth failure and upload failure for this key both end in showCreated through the
		// handler.
		if (requestId.equals(uploadKey)) {
			notifyCreated();
		}
	}

	@Override
	public void onUploadFailed(String requestId, String message) {
		if (requestId.equals(uploadKey)) {
			notifyCreated();
		}
	}

	@Override
	public void onConfirmFailed(String requestId, String message) {
	}

	@Override
	public void onConfirmSuccess(String requestId, Object result) {
	}

	@Override
	public void onUploadSuccess(String requestId, Object result) {
		if (requestId.equals(uploadKey)) {
			// The auth retry counter lives in the shared manager and is reset after each matching
			// success.
			OtherPhotoUploadManager.getInstance().resetAuthRequestCount();
            // The upload result is cast to the cover URL string; the name and description are read
            // from the view now, not when the upload started.
            submitCircle((String) result, uploadKey, this.topicId, view.getCircleName(), view.getCircleDescription());
		}
	}

	private void notifyCreated() {
		// Going through the handler instead of calling the view here moves showCreated onto the
		// handler's thread.
		Message msg = handler.obtainMessage();
		msg.what = CIRCLE_COVER_ADD_PHOTO_SUCCESS;
		msg.sendToTarget();
	}
}
