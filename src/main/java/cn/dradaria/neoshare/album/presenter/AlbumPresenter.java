/*
 * Drives the album detail screen. It loads the album detail, comments, comment count and
 * recommendations from AlbumRepository, sends and deletes comments, and reports each result to the
 * attached AlbumDetailView. Every repository request is registered in taskManager, so onUpdate can
 * cancel them together. onReset starts loading, first fetching an anonymous key when the stored
 * uid is the default one. A comment with a photo is sent in two steps: the photo is submitted to
 * OtherPhotoUploadManager under the comment's requestId, then onConfirmSuccess finds the comment
 * by that id and sends it with the uploaded photo URL.
 */
package cn.dradaria.neoshare.album.presenter;

import android.content.Context;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.album.model.AlbumDetail;
import cn.dradaria.neoshare.album.model.NeoAlbumComment;
import cn.dradaria.neoshare.discovery.model.SimpleUser;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.data.FeedUpdateListener;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.presentation.BasePresenter;
import cn.dradaria.neoshare.repository.AlbumRepository;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.db.UserDao;
import cn.dradaria.neoshare.service.http.ConnectionListener;
import cn.dradaria.neoshare.upload.AlbumPhotoCommentSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoUploadManager;
import cn.dradaria.neoshare.upload.PhotoRemarkInfo;
import cn.dradaria.neoshare.upload.SenderInfoFactory;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.SmileyUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.UUID;

public class AlbumPresenter extends BasePresenter<AlbumDetailContract.AlbumDetailView> implements AlbumDetailContract.BaseView, UploadListener {

    private static final String TAG = AlbumPresenter.class.getSimpleName();
    private Context context;
    private int albumId;
    private AlbumRepository repository;
    /**
     * Starts as an empty AlbumDetail and is replaced by the data of a successful detail response.
     * It becomes null only if that response carried no data, which makes addComment do nothing.
     */
    private AlbumDetail album = new AlbumDetail();
    /**
     * Holds only the latest photo upload task, which onUpdate cancels.
     */
    private AlbumPhotoCommentSenderInfo uploadTask;
    /**
     * Mirrors like changes into the view. Every other feed update is ignored.
     */
    private FeedUpdateListener feedUpdateListener = new FeedUpdateListener() {
        @Override
        public void onFeedCommentUpdated(Feed feed) {

        }

        @Override
        public void onCommentCountUpdated(String feedId, int count) {

        }

        @Override
        public void onFavoriteUpdated(Feed feed) {
            if (isViewAttached()) {
                getView().updateLikeState(feed.getFeedId(), feed.getLiked());
            }
        }

        @Override
        public void onFeedToppedUpdated(Feed feed) {

        }

        @Override
        public void onFollowingFeedDeleted(Feed feed) {

        }

        @Override
        public void onUserFollowUpdated(User user) {

        }

        @Override
        public void onFollowingFeedStored(Feed feed) {

        }
    };

    /**
     * Collects every CancelableRequest started here, so onUpdate can cancel them all with one
     * cancelAll.
     */
    private CancelableRegistry taskManager = new CancelableRegistry();

    public AlbumPresenter(Context context, int albumId) {
        this.context = context;
        this.albumId = albumId;
        repository = AlbumRepository.Instance;
    }

    /**
     * A failure leaves the view unchanged. Only a success while the view is attached shows the
     * recommended albums.
     */
    public void loadRecommendAlbums(int offset, int limit) {
        CancelableRequest cancelableRequest = repository.getRecommendAlbumList(AccountPrefs.getAppTokenId(context), offset, limit, new DataCallback<List<Album>>() {
            @Override
            public void onSuccess(List<Album> albums) {
                onRecommendLoaded(albums);
            }

            @Override
            public void onFailure(Exception exception) {

            }

            public void onRecommendLoaded(List<Album> albums) {
                if (isViewAttached()) {
                    getView().showRecommendAlbums(albums);
                }
            }

        });
        taskManager.register(cancelableRequest);
    }


    @Override
    public void onReset() {
        getView().showLoading();
        // With a default uid an anonymous key is fetched first. The listener's onStart then starts
        // the detail load, and its onFinish shows the detail error.
        if (AccountPrefs.isAppUidDefault(context)) {
            ConnectionListener connectionListener = new ConnectionListener() {
                @Override
                public void onStart() {
                    loadAlbumDetail(albumId);
                }

                @Override
                public void onFinish() {
                    if (isViewAttached()) {
                        getView().showDetailError();
                    }
                }
            };
            RequestManager.INSTANCE.getAnonymousKey(connectionListener);
        } else {
            loadAlbumDetail(albumId);
        }

        // keep the like state of feeds in sync
        FeedManager.INSTANCE.registerFeedUpdateListener(feedUpdateListener);
    }

    public void loadAlbumDetail(int albumId) {
        CancelableRequest cancelableRequest = repository.getAlbumDetailInfo(AccountPrefs.getAppTokenId(context), albumId, new DataCallback<ApiResponse<AlbumDetail>>() {
            @Override
            public void onSuccess(ApiResponse<AlbumDetail> response) {
                handleAlbumDetail(response);
            }

            @Override
            public void onFailure(Exception exception) {
                if (isViewAttached()) {
                    getView().showDetailError();
                }
            }

            public void handleAlbumDetail(ApiResponse<AlbumDetail> response) {
                if (isViewAttached()) {
                    // Three outcomes are possible. A success stores and shows the detail. The
                    // message "900017" is treated as a deleted album. Anything else is shown as a
                    // detail error. Nothing is shown once the view has detached.
                    if (response.isSuccess()) {
                        album = response.getData();
                        getView().showAlbumDetail(album);
                    } else if ("900017".equals(response.getMessage())) {
                        getView().showDetailDeleted();
                    } else {
                        getView().showDetailError();
                    }
                }
            }
        });

        taskManager.register(cancelableRequest);
    }


    public void loadAlbumComments(int offset, final boolean refresh) {
        // Page size is fixed at 10, starting at the caller's offset. refresh chooses between
        // replacing and appending the comments, and between the two error callbacks.
        CancelableRequest cancelableRequest = repository.getAlbumComments(AccountPrefs.getAppTokenId(context), albumId, offset, 10, new DataCallback<List<NeoAlbumComment>>() {
            @Override
            public void onSuccess(List<NeoAlbumComment> neoAlbumComments) {
                onCommentsLoaded(neoAlbumComments);
            }

            @Override
            public void onFailure(Exception exception) {
                if (isViewAttached()) {
                    if (refresh) {
                        getView().showCommentsError();
                    } else {
                        getView().showMoreCommentsError();
                    }
                }
            }

            public void onCommentsLoaded(List<NeoAlbumComment> comments) {
                if (isViewAttached()) {
                    if (refresh) {
                        getView().showRefreshedComments(comments);
                    } else {
                        getView().showMoreComments(comments);
                    }
                }

            }

        });

        taskManager.register(cancelableRequest);
    }

    public void loadCommentCount() {
        CancelableRequest cancelableRequest = repository.getAlbumCommentCount(AccountPrefs.getAppTokenId(context), albumId, new DataCallback<ApiResponse<Integer>>() {
            @Override
            public void onSuccess(ApiResponse<Integer> integerApiResponse) {
                onCountLoaded(integerApiResponse);
            }

            @Override
            public void onFailure(Exception exception) {

            }

            public void onCountLoaded(ApiResponse<Integer> response) {
                // Only code 1 counts as success. Any other code, a detached view, or a failure
                // leaves the shown count unchanged.
                if (!isViewAttached() || 1 != response.getCode()) {
                    return;
                }
                getView().showCommentCount(response.getData());
            }
        });

        taskManager.register(cancelableRequest);
    }


    public void addComment(String content, boolean showSoftKeyBoard, String replyTo, Photo photo) {
        if (album != null) {
            NeoAlbumComment comment = buildComment(content, replyTo, photo);
            // The comment is shown before it is sent, so its request id is already on screen when
            // the send result or upload callbacks arrive.
            showComment(comment, showSoftKeyBoard);
        }
    }

    public void showComment(NeoAlbumComment comment, boolean showSoftKeyBoard) {
        getView().showComment(comment, showSoftKeyBoard);
        sendComment(comment);
    }

    public void deleteComment(final NeoAlbumComment comment) {
        CancelableRequest cancelableRequest = repository.deleteAlbumComment(AccountPrefs.getAppTokenId(context), comment.getId(), new DataCallback<String>() {
            @Override
            public void onSuccess(String s) {
                onDeleteResult(s);
            }

            @Override
            public void onFailure(Exception exception) {
                getView().showError(null);
            }

            public void onDeleteResult(String hint) {
                if (isViewAttached()) {
                    // The server signals success with the string "1". Any other string is passed
                    // to showError as the hint.
                    if (String.valueOf(1).equals(hint)) {
                        getView().onCommentDeleted(comment);
                    } else {
                        getView().showError(hint);
                    }
                }
            }
        });
        taskManager.register(cancelableRequest);

    }

    public void sendComment(NeoAlbumComment comment) {
        // A comment with a photo is sent only after the upload confirms, from onConfirmSuccess. A
        // text-only comment is sent at once with a null photo URL.
        if (comment.getPhoto() != null) {
            // upload photo first and then send comment
            uploadCommentPhoto(comment);
        } else {
            sendAlbumComment(comment, null);
        }
    }

    private void uploadCommentPhoto(NeoAlbumComment comment) {
        if (comment.getPhoto() != null) {
            Photo photo = comment.getPhoto();
            // whether need compress
            String sendPhotoPath;
            // A compressed photo uploads its compressed local file. Otherwise the photo's own url
            // is used as the path.
            if (photo.getCompress()) {
                sendPhotoPath = photo.getCompressLocalPath();
            } else {
                sendPhotoPath = photo.getUrl();
            }

            uploadTask = (AlbumPhotoCommentSenderInfo) SenderInfoFactory.createSenderInfo(
                    new SenderInfoFactory.SenderInfoBuilder().setPath(sendPhotoPath).setType(OtherPhotoSenderInfo.PhotoSenderInfoType.ALBUM_PHOTO_COMMENT)
            );
            // The comment's requestId is used as both remark and uuid, so the requestId passed to
            // the upload callbacks can be matched back through findComment.
            uploadTask.setRemark(comment.getRequestId());
            uploadTask.setUuid(comment.getRequestId());
            // Removing before adding avoids registering this presenter a second time when an
            // earlier upload already added it.
            OtherPhotoUploadManager.getInstance().removeListener(this);
            OtherPhotoUploadManager.getInstance().addListener(this); //add listener
            OtherPhotoUploadManager.getInstance().submit(uploadTask); // add task
        }
    }

    private void sendAlbumComment(final NeoAlbumComment comment, String commentUrl) {
        CancelableRequest cancelableRequest;
        try {
            // The requestId is URL-decoded with UTF-8 before sending. A UUID string holds only hex
            // digits and hyphens, so decoding leaves it unchanged. commentUrl is null for
            // text-only comments.
            cancelableRequest = repository.sendAlbumComment(AccountPrefs.getAppTokenId(context), albumId, comment.getContent(), URLDecoder.decode(comment.getRequestId(), "UTF-8"), comment.getReplyId(), commentUrl, new DataCallback<ApiResponse<Integer>>() {
                @Override
                public void onSuccess(ApiResponse<Integer> integerApiResponse) {
                    onSendResult(integerApiResponse);
                }

                @Override
                public void onFailure(Exception exception) {
                    getView().showCommentFailed(comment.getRequestId(), null);
                }

                public void onSendResult(ApiResponse<Integer> response) {
                    if (isViewAttached()) {
                        // Code 1 means the comment was stored. The response data is the server
                        // comment id, which the view pairs with the requestId.
                        if (1 == response.getCode()) {
                            // 回复成功
                            getView().showCommentSent(comment.getRequestId(), response.getData());
                        } else {
                            //回复失败
                            getView().showCommentFailed(comment.getRequestId(), response.getMessage());
                        }
                    }

                }
            });

            taskManager.register(cancelableRequest);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    private NeoAlbumComment buildComment(String content, String replyTo, Photo photo) {
        NeoAlbumComment comment = new NeoAlbumComment();
        SimpleUser user = new SimpleUser();
        // The stored uid must parse as an int. A non-numeric value throws NumberFormatException
        // out of addComment.
        user.setId(Integer.parseInt(AccountPrefs.getAppUid(context)));
        user.setNickname(AccountPrefs.getNickName(context));
        user.setAvatar(AccountPrefs.getUserImage(context));
        User userDb = UserDao.queryUserById(context, AccountPrefs.getAppUid(XApplication.getContext()));
        // The level comes from the local user table and falls back to 0 when no row exists.
        user.setLevel(userDb == null ? 0 : userDb.getLevel());
        comment.setUser(user);
        // A fresh random UUID ties together the view entry, the upload task and the send result.
        comment.setRequestId(UUID.randomUUID().toString());
        comment.setReplyId(replyTo);
        comment.setCreateTime(System.currentTimeMillis());
        comment.setState(NeoAlbumComment.State.IDLE);
        // Smiley codes are replaced before storing, and the replaced text is what sendAlbumComment
        // sends.
        comment.setContent(SmileyUtils.replaceForumSmileyCodes(content));
        comment.setPhoto(photo);
        return comment;
    }

    @Override
    public void onUpdate() {

        // Pairs with the registration in onReset, so like updates stop reaching this presenter
        // after onUpdate.
        FeedManager.INSTANCE.unRegisterFeedUpdateListener(feedUpdateListener);

        // Cancels every registered repository request, stops listening for uploads and cancels the
        // latest photo upload task.
        taskManager.cancelAll();
        OtherPhotoUploadManager.getInstance().removeListener(this); //remove listener
        if (uploadTask != null) {
            uploadTask.cancel();
        }

    }

    //  from photo upload listener
    @Override
    public void onAuthFailed(String requestId, String remark) {
        // Auth, upload and confirm failures all mark the comment as failed with a null hint.
        showCommentError(requestId);
    }

    @Override
    public void onUploadFailed(String requestId, String remark) {
        showCommentError(requestId);
    }

    @Override
    public void onConfirmFailed(String requestId, String remark) {
        showCommentError(requestId);
    }

    @Override
    public void onConfirmSuccess(String requestId, Object result) {
        // Proceeds only when the view is attached and the result is present. The result is cast to
        // PhotoRemarkInfo, and nothing is sent if no shown comment matches the requestId.
        if (getView().isAttached() && result != null) {
            NeoLog.info(TAG, "onConfirmSucc");
            NeoAlbumComment requestFeed = getView().findComment(requestId);
            if (requestFeed != null) {
                PhotoRemarkInfo photoRemarkInfo = (PhotoRemarkInfo) result;

                sendAlbumComment(requestFeed, photoRemarkInfo.getPhotoUrl());

            }
        }
    }

    @Override
    public void onUploadSuccess(String requestId, Object result) {

    }

    /**
     * Reports a failed comment only while the view is attached.
     */
    private void showCommentError(String requestId) {
        if (getView().isAttached()) {
            getView().showCommentFailed(requestId, null);
        }
    }

}
