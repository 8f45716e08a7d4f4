/*
 * Uploads a circle cover photo and then creates the circle with it, sharing the view, topic id and
 * upload key across calls. startCoverUpload submits the photo to the shared upload manager. A
 * matching success passes the returned URL, the view's name and description, the key and the topic
 * id to submitCircle, while a matching auth or upload failure posts a handler message that calls
 * onCoverUploaded. uploadCover is a separate single request whose older instance is cancelled, and
 * onUpdate detaches from the manager and cancels the upload.
 */
package cn.dradaria.neoshare.circle.presenter;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.circle.CircleCreateRequest;
import cn.dradaria.neoshare.network.circle.CircleCreateRequest2;
import cn.dradaria.neoshare.upload.OtherPhotoSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoUploadManager;
import cn.dradaria.neoshare.upload.SenderInfoFactory;
import cn.dradaria.neoshare.upload.UploadListener;

public class CoverUploadPresenter
	implements CircleTopicContract2.Presenter, UploadListener {

    private CircleTopicContract2.View2 view;

private OtherPhotoSenderInfo photoSender;
private String uploadKey;
    /**
     * Holds the latest uploadCover request so that the next call can cancel it.
     */
    private CircleCreateRequest2 request;
    private String topicId;


	/**
	 * Message code that handler reacts to; it is posted for both auth and upload failure of the
	 * current key.
	 */
	private static final int CIRCLE_COVER_ADD_PHOTO_SUCCESS = 4;

	/**
	 * No-argument Handler, so onCoverUploaded runs on the thread whose Looper created this
	 * presenter, and only while the view is attached.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case CIRCLE_COVER_ADD_PHOTO_SUCCESS:
				if (view.isAttached()) {
                    view.onCoverUploaded();
                }
				break;
			}

		}

	};

    public CoverUploadPresenter(CircleTopicContract2.View2 view, String topicId) {
	this.view = view;
    view.setPresenter(this);
        this.topicId = topicId;
}

@Override
public void onReset() {
}

@Override
public void onUpdate() {
	OtherPhotoUploadManager.getInstance().removeListener(this);
	if (photoSender != null) {
		photoSender.cancel();
	}
}

    @Override
    public void uploadCover(String coverUrl) {
        // If the ApiResponse reports success the view shows success; otherwise its message is
        // shown, and a network failure shows the network error.
        if (request != null) {
            request.cancel();
        }
		request = new CircleCreateRequest2(coverUrl, new ResultCallback() {
						@Override
						public void onSuccess(Object result) {
							handleUpload((ApiResponse<Void>) result);
						}

						public void handleUpload(ApiResponse<Void> response) {
							if (response.isSuccess()) {
                    if (view.isAttached()) {
										view.showSuccess();
										}
							} else {
                if (view.isAttached()) {
                    view.showError(response.getMessage());
										}
							}
                    }

						@Override
						public void onFail(NetworkException exception) {
                if (view.isAttached()) {
                    view.showNetworkError();
						}
						}
		});
request.execute();
	}



    /**
     * Reply "1" gives status 5 and "900003" gives status 6. Anything else, including null, gives
     * error status 7, as does a network failure. The parameters take the name and description
     * before the key and the topic id.
     */
    public void submitCircle(String coverUrl, String subjectName, String description, String key, String subjectId) {
	new CircleCreateRequest(coverUrl, subjectName, description, key,
			subjectId, new ResultCallback() {
				@Override
				public void onSuccess(Object result) {
					handleCreate((String) result);
				}

				public void handleCreate(String res) {
					if (String.valueOf(1).equals(res)) {
                        if (view.isAttached()) {
                            view.showStatus(5);
                        }
				} else {
                        if ("900003".equals(res)) {
                            if (view.isAttached()) {
                                view.showStatus(6);
                            }
                        } else {
                            if (view.isAttached()) {
                                view.showErrorStatus(7);
                            }
                        }
				}
				}

				@Override
				public void onFail(NetworkException exception) {
                    if (view.isAttached()) {
                        view.showErrorStatus(7);
				}
			}
			}).execute();
	}



	@Override
    public void startCoverUpload(String path) {

	// The uuid of this circle-cover sender becomes uploadKey, so only this upload's callbacks act.
	photoSender = SenderInfoFactory.createSenderInfo(new SenderInfoFactory.SenderInfoBuilder().setPath(path)
			.setType(OtherPhotoSenderInfo.PhotoSenderInfoType.CIRCLE_COVER_PHOTO));
	uploadKey = photoSender.getUuid();
	// Removing before adding means a repeated call leaves one registration, as long as
	// removeListener drops the earlier one.
	OtherPhotoUploadManager.getInstance().removeListener(this);
	OtherPhotoUploadManager.getInstance().addListener(this);
	OtherPhotoUploadManager.getInstance().submit(photoSender);

}

@Override
public void onAuthFailed(String requestId, String message) {
	notifyUploadDone(requestId);

}

@Override
public void onUploadFailed(String requestId, String message) {

	notifyUploadDone(requestId);
}

@Override
public void onConfirmFailed(String requestId, String message) {
}

@Override
public void onConfirmSuccess(String requestId, Object result) {
}

@Override
public void onUploadSuccess(String requestId, Object result) {

	// Resets the manager's auth retry counter, then treats the result as the cover URL; the
	// arguments follow submitCircle's order of URL, name, description, key, topic id.
	if (requestId.equals(uploadKey)) {
		OtherPhotoUploadManager.getInstance().resetAuthRequestCount();

            submitCircle((String) result, view.getCircleName(), view.getCircleDescription(), uploadKey, topicId);
}


	}
private void notifyUploadDone(String requestId) {
	// TextUtils.equals tolerates null on either side, so a callback before any upload started does
	// not throw and, unless its id is null too, posts nothing.
	if (TextUtils.equals(uploadKey, requestId)) {
		handler.obtainMessage(CIRCLE_COVER_ADD_PHOTO_SUCCESS).sendToTarget();
}

}
}
