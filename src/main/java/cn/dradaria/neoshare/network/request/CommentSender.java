/*
 * Posts a comment or reply on a feed and keeps the feed's cached recent comments in step with its
 * progress. A send first builds a local comment with a random id and the current account's
 * profile, then either inserts it into the feed's list or marks the replied-to comment, and
 * persists that list in the background. A comment with a photo first uploads the photo, or hands
 * the comment to a registered listener instead; the server request goes out once upload
 * confirmation supplies the photo URL and size. Every non-empty server code other than "1", a
 * network failure and each upload failure end in onSendFailed, which writes sending state 2.
 */
package cn.dradaria.neoshare.network.request;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.Comment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.photo.AddCommentRequest;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.upload.FeedPhotoCommentSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoUploadManager;
import cn.dradaria.neoshare.upload.PhotoRemarkInfo;
import cn.dradaria.neoshare.upload.SenderInfoFactory;
import cn.dradaria.neoshare.upload.UploadListener;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CommentSender implements UploadListener {
    private static final String LOG_TAG = CommentSender.class.getSimpleName();

    /**
     * The comment built by the latest send; the upload callbacks and onSendFailed act on it, so a
     * new send on the same sender replaces the one being tracked.
     */
    private Comment comment;
    private Feed feed;
    /**
     * Set only by sendReply and never cleared, so once a sender has sent a reply every later send
     * on it stays in reply mode.
     */
    private String replyToId;
    private boolean replyMode;
    /**
     * When set, a photo comment is handed to it instead of being uploaded here; onSendFailed and
     * onConfirmSuccess clear it.
     */
    private CommentListener listener;

    public void sendComment(Feed feed, String replyId, String content,
            List<AtUser> atUserList, Photo photo) {
        // The feed must be assigned before buildComment, which reads it through addCommentToFeed
        // or updateCommentSendingState.
        this.feed = feed;
        comment = buildComment(feed.getFeedId(), replyId, content, atUserList,
                photo);
        // Text-only comments go straight to the server with no photo URL and a size of zero by
        // zero.
        if (photo!=null) {
            if (listener==null) {
                uploadPhotoThenSend();
            } else {
                // With a listener registered this method uploads nothing and sends no request; the
                // listener receives the built comment as it is.
                listener.onCommentReady(comment);
            }
        } else {
            NeoLog.info(LOG_TAG, "sendWordComment by CardCommentRequest sendComment");
            sendCommentRequest(null, 0, 0);
        }
    }

    private void uploadPhotoThenSend() {
        NeoLog.info(LOG_TAG, "sendWordComment uploadPhotoBySelf");
        Photo commentPhoto = comment.getCommentPhoto();
        // A compressed photo is uploaded from its compressed local file, otherwise from the path
        // held in its URL field.
        String photoPath = commentPhoto.getCompress()?
                commentPhoto.getCompressLocalPath() :
                commentPhoto.getUrl() ;
        FeedPhotoCommentSenderInfo senderInfo = (FeedPhotoCommentSenderInfo)
                SenderInfoFactory.createSenderInfo(new SenderInfoFactory.SenderInfoBuilder()
                .setPath(photoPath).setType(OtherPhotoSenderInfo.PhotoSenderInfoType.FEED_PHOTO_COMMENT));
        // The feed id travels as the upload's remark and the comment id as its uuid, tying the
        // upload back to this comment.
        senderInfo.setRemark(feed.getFeedId());
        senderInfo.setUuid(comment.getCommentId());
        OtherPhotoUploadManager.getInstance().removeListener(this);
        OtherPhotoUploadManager.getInstance().addListener(this);
        // Results come back through the UploadListener methods below, and onConfirmSuccess carries
        // on with the comment request.
        OtherPhotoUploadManager.getInstance().submit(senderInfo);
    }

    /**
     * url, width and height are used only when the comment has a photo; text comments pass null
     * and zeros.
     */
    public void sendCommentRequest(String url, int width, int height) {
        NeoLog.info(LOG_TAG, "sendWordComment");
        ResultCallback<Map<String, Object>> callback = new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                handleResponse(response);
            }
            public void handleResponse(Map<String, Object> response) {
                // A null or empty code, or "1", counts as success and leaves the local sending
                // state as it was set when the comment was built.
                String code = (String) response.get("code");
                if (!TextUtils.isEmpty(code)
                        && !code.equals(String.valueOf(1))) {
                    // The failed state is written before the toast text is chosen, so even the
                    // account-block case below has already run onSendFailed.
                    onSendFailed();
                    // Starts as the raw code; only "2012" keeps it, and codes not listed below are
                    // replaced by the generic network error text.
                    String toastInfo = code;
                    if (code.equals(String
                            .valueOf(1101))) {
                        toastInfo = XApplication.getXResource().getString(
                                R.string.post_deleted);
                    } else if ("2012".equals(code)) {
                        // the code itself is shown as toast text
                    } else if ("7101"
                            .equals(code)) {
                        toastInfo = XApplication
                                .getXResource()
                                .getString(
                                        R.string.user_in_me_blacklist_comment);

                    } else if ("7102"
                            .equals(code)) {
                        toastInfo = XApplication
                                .getXResource()
                                .getString(
                                        R.string.me_in_user_blacklist_comment);

                    } else if ("7103"
                            .equals(code)) {
                        toastInfo = XApplication
                                .getXResource()
                                .getString(R.string.user_in_me_blacklist_at);
                    } else if ("7104"
                            .equals(code)) {
                        toastInfo = XApplication
                                .getXResource()
                                .getString(R.string.me_in_user_blacklist_at);
                    } else if ("9010"
                            .equals(code)) {
                        // Code 9010 shows no toast: it broadcasts an account block from the
                        // current activity and returns.
                        Activity activity = ActivityStack.getInstance()
                                .getCurrentActivity();
                        CommonUtils.sendAccountBlockBroadcast(activity);
                        return;
                    } else if("900016".equals(code)){
                    	toastInfo = XApplication
                                .getXResource()
                                .getString(R.string.repeat_request_in_one_minute);
                    } else {
                        toastInfo = XApplication.getXResource().getString(
                                R.string.network_error);
                    }

                    if (!TextUtils.isEmpty(toastInfo)) {
                        ToastUtil.showToast(toastInfo);
                    }
                }

            }

            @Override
            public void onFail(NetworkException cause) {
                onSendFailed();

            }
        };
        ApiRequest<Map<String, Object>> request;
        // A photo comment uses the constructor that also takes the uploaded URL and the photo's
        // width and height.
        if (comment.getCommentPhoto() == null) {
            request = new AddCommentRequest(comment, callback);
        } else {
            request = new AddCommentRequest(2,
                    comment, url, width, height, callback);
        }
        // The tag is the same for every comment, not specific to a feed or comment.
        request.setTag("request_add_comment");
        request.execute();
    }

    /**
     * Clears the listener and writes sending state 2, on the replied-to comment in reply mode and
     * otherwise on the new comment's own id; comment must already be built, since the non-reply
     * branch reads its id.
     */
    public void onSendFailed() {
        NeoLog.info(LOG_TAG, "sendCommentFail");
        listener = null;
        if (replyMode) {
            updateCommentSendingState(replyToId, 2);
        } else {
            updateCommentSendingState(comment.getCommentId(), 2);
        }
    }

    /**
     * Switches this sender into reply mode before building, so buildComment marks the replied-to
     * comment with state 0 instead of inserting the new comment into the feed.
     */
    public void sendReply(Feed feed, String replyId, String content,
            String replyToId, List<AtUser> atUserList, Photo picture) {
        replyMode = true;
        this.replyToId = replyToId;
        sendComment(feed, replyId, content, atUserList,
                picture);
    }

    /**
     * Builds the local copy from the stored account profile, with a fresh random UUID as its id
     * that later sending-state updates match on and the device clock as its time. It also updates
     * the feed's comment list as a side effect, so the feed field must be set first.
     */
    public Comment buildComment(String feedId, String replyId, String content,
            List<AtUser> atUserList, Photo photo) {
        Comment comment = new Comment();
        User user = new User();
        Context context = XApplication.getContext();
        user.setUserId(AccountPrefs.getAppUid(context));
        user.setName(AccountPrefs.getUserName(context));
        user.setNickname(AccountPrefs
                .getNickName(context));
        user.setAvatar(AccountPrefs.getUserImage(context));
        user.setLevel(AccountPrefs
                .getUserLevel(context));
        comment.setUser(user);
        comment.setContent(content);
        comment.setState(Comment.State.SENDING);
        comment.setCommentId(UUID.randomUUID().toString());
        comment.setFeedId(feedId);
        // A null at-user list or reply id leaves those fields of the comment at their defaults.
        if (atUserList != null) {
            comment.setAtUsers(atUserList);
        }
        if (replyId != null) {
            comment.setReplyId(replyId);
        }
        comment.setTime((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
                .format(new Date(System.currentTimeMillis())));
        comment.setCommentPhoto(photo);
        if (replyMode) {
            updateCommentSendingState(replyToId, 0);
        } else {
            addCommentToFeed(comment);
        }
        return comment;
    }

    /**
     * Does nothing when the feed has no comment list. Otherwise the comment goes first with
     * sending state 1 and the list is cut to three: from [a, b, c], adding d gives [d, a, b, c]
     * and removing index 3 leaves [d, a, b].
     */
    private void addCommentToFeed(Comment comment) {
        final List<Comment> commentList = feed.getComments();
        if (commentList != null) {
            comment.setSendingState(1);
            commentList.add(0, comment);
            if (commentList.size() > 3) {
                commentList.remove(3);// keep only 3 item in commentList
            }
            // The list is turned into JSON inside the background task, so it is read when the task
            // runs, not at this point.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    FeedDao.setRecentComments(XApplication.getContext(),
                            feed.getFeedId(),
                            Feed.commentsToJson(commentList), true);
                    return null;
                }
            }.execute();
            // FeedManager's comment count for the feed rises as soon as the comment is shown
            // locally, before the server answers.
            FeedManager.INSTANCE.increaseCommentCount(feed.getFeedId());
            feed.setForwardCount(feed.getForwardCount()+1);
            NeoLog.info("FollowingBaseAdapter", "commentCount=" + feed.getForwardCount());
            updateFeedComments(commentList);
        }
    }

    /**
     * Sets the state on every comment in the feed's list whose id matches, not only the first,
     * then republishes and saves the list. An id that is not in the list, such as one already cut
     * from the three kept, still leads to the republish and save with nothing changed; a null or
     * empty list skips all of it.
     */
    private void updateCommentSendingState(final String commentId,
            final int sendingState) {
        NeoLog.info(LOG_TAG, "updateFeedRecentCommentItem commentId:"
                + commentId + ";sendingState:" + sendingState);
        final List<Comment> commentList = feed.getComments();
        if (commentList != null && !commentList.isEmpty()) {
            for (Comment comment : commentList) {
                if (comment.getCommentId().equals(commentId)) {
                    NeoLog.info(LOG_TAG, "setSendingState");
                    comment.setSendingState(sendingState);
                }
            }
            updateFeedComments(commentList);
            // The JSON is built here on the calling thread, so the background write saves the list
            // as it stands at this moment.
            final String jsonArray = Feed.commentsToJson(commentList);
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    FeedDao.setRecentComments(XApplication.getContext(),
                            feed.getFeedId(),
                            jsonArray, true);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Puts the list back on the feed and then tells FeedManager about the feed's comment update.
     */
    private void updateFeedComments(List<Comment> commentList) {
        feed.setComments(commentList);
        FeedManager.INSTANCE.notifyFollowingFeedCommentUpdate(feed);
    }

    @Override
    public void onAuthFailed(String photoId, String error) {
        NeoLog.info(LOG_TAG, "onAuthError:" + error);
        onSendFailed();
    }

    @Override
    public void onUploadFailed(String photoId, String error) {
        NeoLog.info(LOG_TAG, "onUploadError:" + error);
        onSendFailed();
    }

    @Override
    public void onConfirmFailed(String photoId, String error) {
        NeoLog.info(LOG_TAG, "onConfirmError:" + error);
        onSendFailed();
    }

    @Override
    public void onConfirmSuccess(String photoId, Object remark) {
        listener = null;
        if (comment != null) {
            PhotoRemarkInfo info = (PhotoRemarkInfo) remark;
            NeoLog.info(LOG_TAG, "confirmPhotoRemarkInfo:" + info);
            NeoLog.info(LOG_TAG, "sendWordComment by CardCommentRequest onConfirmSucc");
            sendCommentRequest(info.getPhotoUrl(), info.getWidth(),
                    info.getHeight());
        }
    }

    @Override
    public void onUploadSuccess(String photoId, Object remark) {
        NeoLog.info(LOG_TAG, "onUploadSucc:" + photoId);

    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    /**
     * Receives a photo comment that is built but not uploaded, in place of this sender's own
     * upload.
     */
    public static interface CommentListener {

        public void onCommentReady(Comment comment);
    }

}
