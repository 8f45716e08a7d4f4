/*
 * Backs a topic detail screen whose view is held by BasePresenter. onReset calls showSuccess,
 * registers a broadcast receiver, loads the topic (after an anonymous key request for default-uid
 * users) and refreshes the join-circle setting. The loaded topic is cached. submitTopic toggles
 * its visibility through one of two requests, saveDraft sends a topic-keyed request and broadcasts
 * on success, and setTopicContent uploads a cover through the shared manager, whose success
 * triggers an update request. onUpdate undoes the receiver and upload registrations.
 */
package cn.dradaria.neoshare.circle.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.api.GlobalConfig;
import cn.dradaria.neoshare.network.request.api.GlobalConfigRequest;
import cn.dradaria.neoshare.presentation.BasePresenter;
import cn.dradaria.neoshare.repository.CircleNetworkRequests;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.ConnectionListener;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.upload.OtherPhotoSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoUploadManager;
import cn.dradaria.neoshare.upload.SenderInfoFactory;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.utils.CommonUtils;

public class TopicDetailPresenter extends BasePresenter<CircleTopicContract.CircleTopicView>
		implements CircleTopicContract.CircleTopicPresenter, UploadListener {
	private BroadcastReceiver topicReceiver;
	private CircleNetworkRequests repository;
	private Context context;
	private String topicId;
	private CircleTopicItem topic;
	private String uploadKey;
	private OtherPhotoSenderInfo photoSender;
	/**
	 * True only between the anonymous key request's onStart and onFinish; setTopicTitle refuses to
	 * load for a default-uid user unless it is set.
	 */
	private boolean anonymousReady = false;

	/**
	 * -1 means no topic has loaded yet. It takes the first loaded topic's visibility and is not
	 * reassigned later, so isTopicValid always compares against that first value.
	 */
	private int initialLikeCount = -1;
	private boolean submitting = false;

	public TopicDetailPresenter(Context context, String topicId) {
		this.context = context;
		this.topicId = topicId;
		repository = new CircleNetworkRequests();
	}

	@Override
	public void setTopicTitle(String topicId) {
		// 匿名用户未拿到key时不请求
		if (AccountPrefs.isAppUidDefault(context) && !anonymousReady) {
			return;
		}
		// The emptiness check reads the field while the request sends the argument; every call in
		// this class passes the field.
		if (!TextUtils.isEmpty(this.topicId)) {
			repository.requestCircleTopics(AccountPrefs.getAppTokenId(context),
					topicId, new ResultCallback() {
						@Override
						public void onSuccess(Object result) {
							handleTopic((ApiResponse<CircleTopicItem>) result);
						}

						public void handleTopic(
								ApiResponse<CircleTopicItem> response) {
							// A successful topic is cached through setTopic before it is shown. A
							// refusal whose message is "1110" clears the view's input, and other
							// refusals and network failures only hide progress.
							if (isViewAttached()) {
								if (response.isSuccess()) {
									setTopic(response.getData());
									getView().showTopic(response.getData());
								} else {
									if ("1110".equals(response.getMessage())) {
										getView().clearInput();
									} else {
										getView().hideProgress();
									}
								}
							}
						}

						@Override
						public void onFail(NetworkException exception) {
							if (isViewAttached()) {
								getView().hideProgress();
							}
						}
					});
		}

	}



	@Override
	public boolean isTopicValid() {
		// True once a topic is loaded and its visibility differs from the first loaded value:
		// first load 0 and toggled to 1 gives true, while toggling back to 0 gives false.
		return topic != null
				&& this.initialLikeCount != topic.getVisibility();
	}

	@Override
	public boolean hasImage() {
		return submitting;
	}

	@Override
	public void submitTopic() {
		if (this.topic == null) {
			return;
		}
		// Visibility 0 uses requestCircleTag; any other value logs the tracking event and uses
		// requestCircleDescription. Both replies are handled the same way: "1" toggles through
		// applyLike, and anything else or a failure reports through showLikeError.
		if (topic.getVisibility() == 0) {

			repository.requestCircleTag(AccountPrefs.getAppTokenId(context),
					this.topicId, new ResultCallback() {

						@Override
						public void onSuccess(Object result) {
							handleLike((String) result);
						}

						public void handleLike(String res) {
							if (String.valueOf(1).equals(res)) {
								// The visibility is read when the reply arrives, not when the
								// request was sent.
								applyLike(topic.getVisibility());
							} else {
								showLikeError(topic.getVisibility());
							}
						}

						@Override
						public void onFail(NetworkException exception) {
							showLikeError(topic.getVisibility());
						}

					});
		} else {
			UmengEventTracker.CircleManageEvents.setTopTopic();
			repository.requestCircleDescription(
					AccountPrefs.getAppTokenId(context), this.topicId,
					new ResultCallback() {

						@Override
						public void onSuccess(Object result) {
							handleLike((String)result);
						}

						public void handleLike(String res) {
							if (String.valueOf(1).equals(res)) {
								applyLike(topic.getVisibility());
							} else {
								showLikeError(topic.getVisibility());
							}
						}

						@Override
						public void onFail(NetworkException exception) {
							showLikeError(topic.getVisibility());
						}

					});

		}

	}

	@Override
	public void saveDraft() {
		if (this.topic == null) {
			return;
		}
		// On reply "1" the topic is removed from recent topics, a "delete_circle_topic" broadcast
		// carries the topic's location as "subject", and showFailure is called. Other replies go
		// to showContent, and a network failure passes null. The attachment check wraps the whole
		// success path, so nothing happens, not even the broadcast, once the view is detached.
		repository.requestCircleName(AccountPrefs.getAppTokenId(context),
				this.topicId, new ResultCallback() {
					@Override
					public void onSuccess(Object result) {
						handleDelete((String) result);
					}

					public void handleDelete(String res) {
						if (isViewAttached()) {
							if (String.valueOf(1).equals(res)) {
								CommonUtils
								.removeRecentTopic(topic.getTopic());
						Intent intent = new Intent("delete_circle_topic");
						intent.putExtra("subject", topic.getLocation());
						context.sendBroadcast(intent);
						getView().showFailure();
							} else {
						getView().showContent(res);
					}
						}
					}

					@Override
					public void onFail(NetworkException exception) {
						if (isViewAttached()) {
							getView().showContent(null);
						}
					}

				});
	}

	@Override
	public void setTopicContent(String content) {
		// The path becomes a subject cover upload, and its uuid is kept as uploadKey so that the
		// upload callbacks act only on this upload. Removing the listener before adding it leaves
		// one registration on repeated calls.
		photoSender = SenderInfoFactory.createSenderInfo(new SenderInfoFactory.SenderInfoBuilder().
				setPath(content)
				.setType(OtherPhotoSenderInfo.PhotoSenderInfoType.SUBJECT_COVER_PHOTO));
		uploadKey = photoSender.getUuid();
		OtherPhotoUploadManager.getInstance().removeListener(this);
		OtherPhotoUploadManager.getInstance().addListener(this);
		OtherPhotoUploadManager.getInstance().submit(photoSender);
	}

	@Override
	public void setTopicImage(String content) {
		// Success calls showDone. For a refusal with message "900006", the data is read as a long
		// and formatted through formatForbiddenTime. Any other refusal and any network failure
		// pass an empty string to showImage.
		repository.requestUserCircles(content, new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				handleResult((ApiResponse<Long>) result);
			}

			public void handleResult(ApiResponse<Long> result) {
				if (isViewAttached()) {
					if (result.isSuccess()) {
						viewRef.get().showDone();
					} else {
						String errorText = "";
						if ("900006".equals(result.getMessage())) {
							errorText = CommonUtils.formatForbiddenTime(result
									.getData().longValue());
						}
						viewRef.get().showImage(errorText);
					}
				}
			}

			@Override
			public void onFail(NetworkException exception) {
				if (isViewAttached()) {
					viewRef.get().showImage("");
				}
			}
		});
	}

	@Override
	public CircleTopicItem getTopicItem() {
		return topic;
	}

	private void applyLike(int prev) {
			// A prior value of 0 becomes 1, and any other value becomes 0, so 2 ends at 0. The
			// view receives the old value, then the updated topic.
			topic.setVisibility(prev == 0 ? 1 : 0);
			if (isViewAttached()) {
				getView().showProgress(prev);
			getView().showDraft(topic);
			}
	}

	private void showLikeError(int prev) {
			if (isViewAttached()) {
				getView().showImageCount(prev);
			}
	}

	private void setTopic(CircleTopicItem topic) {
			// A null topic is ignored, so the cached topic and the first visibility stay as they
			// were.
			if (topic == null) {
			return;
		}
		if (this.initialLikeCount == -1) {
			this.initialLikeCount = topic.getVisibility();
		}
		this.topic = topic;
	}

	@Override
	public void onReset() {
		// Registering the receiver is guarded, so repeated onReset calls do not register twice;
		// the topic load itself starts from fetchAnonymousKey.
		if (isViewAttached()) {
			getView().showSuccess();
		}
		registerTopicReceiver();
		fetchAnonymousKey();
		fetchJoinStatus();

	}

	private void fetchAnonymousKey() {
		// 获取匿名App Key
		if (AccountPrefs.isAppUidDefault(context)) {
			RequestManager.INSTANCE.getAnonymousKey(new ConnectionListener() {

				@Override
				public void onStart() {
					anonymousReady = true;
					setTopicTitle(topicId);
				}

				@Override
				public void onFinish() {
					anonymousReady = false;
					if (isViewAttached()) {
						getView().showEmpty();
					}
				}
			});
		} else {
			setTopicTitle(topicId);
		}
	}

	@Override
	public void onUpdate() {
		// Mirrors onReset: drops the receiver so a later onReset can register again, and detaches
		// from the upload manager.
		unregisterTopicReceiver();
		OtherPhotoUploadManager.getInstance().removeListener(this);
		if (photoSender != null) {
			photoSender.cancel();
		}
	}

	private void fetchJoinStatus() {
		new GlobalConfigRequest(new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				handleGlobalConfig((GlobalConfig) result);
			}

			public void handleGlobalConfig(GlobalConfig config) {
				// A null config or a failed request leaves the stored join setting unchanged.
				if (config != null) {
					Settings.INSTANCE.setNeedJoinCircle(config
							.isNeedJoinCircle());
				}
			}

			@Override
			public void onFail(NetworkException exception) {
			}
		}).execute();
	}

	private void unregisterTopicReceiver() {
		// The field is cleared after unregistering so the next onReset registers again.
		if (topicReceiver != null) {
			context.unregisterReceiver(topicReceiver);
			topicReceiver = null;
		}
	}

	private void registerTopicReceiver() {
		// Registration happens only while no receiver is held, so repeated onReset calls register
		// once.
		if (topicReceiver == null) {
			topicReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (!isViewAttached()) {
						return;
					}
					final String action = intent.getAction();
					// A "PHOTO_CHANGE" broadcast of type "photo_delete" reloads the topic and
					// passes its "feed_id" extra to showTitle.
					if ("PHOTO_CHANGE".equals(action)) {
						String type = intent.getStringExtra("type");
						if ("photo_delete".equals(type)) {
							setTopicTitle(topicId);
							String feedID = intent
									.getStringExtra("feed_id");
							getView().showTitle(feedID);
						}
					} else if ("notify_circle_change".equals(action)) {
						// Role updates need a loaded topic. The "circle_id" extra is matched
						// against the topic's author name, and a missing "circle_role" (default
						// -1) is ignored.
						if (topic == null) {
							return;
						}
						String subjectName = intent
								.getStringExtra("circle_id");
						int role = intent
								.getIntExtra("circle_role",
										-1);
						if (subjectName.equals(topic.getAuthorName())
								&& role != -1) {
							topic.getUser().setRole(role);
						}

					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction("PHOTO_CHANGE");
			filter.addAction("notify_circle_change");
			context.registerReceiver(topicReceiver, filter);
		}
	}

	@Override
	public void onAuthFailed(String requestId, String message) {
		// TextUtils.equals tolerates a null uploadKey; both upload failure and auth failure call
		// showLoading.
		if (TextUtils.equals(requestId, uploadKey) && isViewAttached()) {
			getView().showLoading();
		}
	}

	@Override
	public void onUploadFailed(String requestId, String message) {
		if (TextUtils.equals(requestId, uploadKey) && isViewAttached()) {
			getView().showLoading();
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
		// After the shared auth counter is reset, the uploaded result is sent as the new cover
		// along with the topic id, a null argument and the key. Reply "1" calls showRetry, and any
		// other reply or a failure calls showLoading.
		if (requestId.equals(uploadKey)) {
			OtherPhotoUploadManager.getInstance().resetAuthRequestCount();
			repository.requestCircleUpdate(
					AccountPrefs.getAppTokenId(context), topicId, null,
					uploadKey, (String) result, new ResultCallback() {

						@Override
						public void onSuccess(Object result) {
							handleUpdate((String) result);
						}

						public void handleUpdate(String res) {
							if (isViewAttached()) {
								if (String.valueOf(1).equals(res)) {
									getView().showRetry();
							} else {
									getView().showLoading();
							}
							}
						}

						@Override
						public void onFail(NetworkException exception) {
							if (isViewAttached()) {
								getView().showLoading();
							}
						}

					});
		}
	}
}
