/*
 * Keeps the comment list of one feed and drives its network requests through the RequestManager
 * singleton, all sharing one HttpCallback: listing pages, adding, deleting, uploading a comment
 * photo and fetching the count. Results come back through the package-level on... methods, which
 * update comment states and post numbered Messages to the handler. A state field blocks a new list
 * request while one is marked as loading. A page index and the last cursor id pick which page to
 * ask for next. Locally created comments go to the head of the list and are matched later by id.
 */
package cn.dradaria.neoshare.feed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.HttpCallback;

import java.util.ArrayList;
import java.util.List;

public class CommentController {
    private RequestManager mRequestManager;
    private Context mContext;
    /**
     * Newest-first list, handed out directly by getComments. Sent comments go in at index 0, and
     * lastCommentId scans it from the end.
     */
    List<Comment> comments;
    /**
     * Only one send listener is kept, and each sendComment or uploadRemarkPhoto call replaces the
     * one before.
     */
    CommentSendListener sendListener;
    CommentDeleteListener deleteListener;
    CommentCountListener countListener;
    private String feedId;
    /**
     * Cursor id used by the previous load-more request. It is compared with the current tail id to
     * tell whether the same page is being asked for again.
     */
    private String lastCursorId;
    private int commentCount;

    private final String listCommentAction = "listComment";
    private final String addCommentAction = "addComment";
    private final String deleteCommentAction = "deleteComment";
    private final String uploadRemarkAction = "UPLOAD_REMARK_PHOTO";
    private final String commentCountAction = "getCommentCount";
    /**
     * Page number sent with load-more requests. It starts at 1, grows only when the tail cursor
     * has not moved, and is reset or stepped back by the load callbacks.
     */
    private int pageIndex = 1;

    enum State {
        IDLE, LOADING_MORE, REFRESH
    }

    /**
     * In the shown code only refreshComments and loadMoreComments change this, and any value other
     * than IDLE makes isLoading return true.
     */
    State state;

    Handler mHandler = new CommentHandler(this);

    private HttpCallback responseCallback = new CommentRequestCallback(this);

    public CommentController(Context context, String feedId) {
        state = State.IDLE;
        mContext = context;
        this.feedId = feedId;
        comments = new ArrayList<Comment>();
        mRequestManager = RequestManager.INSTANCE;
    }

    public List<Comment> getComments() {
        return comments;
    }

    /**
     * Asks only for the comment count, not the list, and always returns true.
     */
    public boolean refresh() {
        requestCommentCount();

        return true;
    }

    public boolean refreshComments() {
        if (isLoading()) {
            return false;
        }
        setState(State.REFRESH);
        // A refresh always asks for page 1 with 10 items and no cursor.
        mRequestManager.listComments(mContext, listCommentAction, feedId, 1, 10, null, responseCallback);

        return true;
    }

    public boolean loadMoreComments() {
        if (isLoading()) {
            return false;
        }

        String id = lastCommentId();
        // Example: if the last call recorded "c7" and the tail is still "c7", the previous page
        // added nothing after it, so pageIndex goes from 1 to 2. A different tail id leaves
        // pageIndex as it is.
        if (!TextUtils.isEmpty(lastCursorId) && lastCursorId.equals(id)) {
            pageIndex++;
        }
        lastCursorId = id;

        setState(State.LOADING_MORE);
        mRequestManager.listComments(mContext, listCommentAction, feedId, pageIndex, 10, id, responseCallback);

        return true;
    }

    public void sendComment(Comment comment, boolean insert, CommentSendListener sendListener) {
        this.sendListener = sendListener;
        if (insert) {
            insertComment(comment);
        }

        comment.setState(Comment.State.SENDING);
        // The request tag joins the action name and the local comment id with a comma, so the tag
        // carries both the action and the comment it concerns.
        mRequestManager.addComment(mContext, addCommentAction + "," + comment.getId(), responseCallback, comment);
    }

    public void deleteComment(Comment comment, CommentDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        comment.setState(Comment.State.DELETING);
        // The comment stays in the list while DELETING. Both delete callbacks set it back to DONE
        // rather than removing it.
        mRequestManager.deleteComment(mContext, comment.getId(), deleteCommentAction + "," + comment.getId(), responseCallback);
    }

    public void uploadRemarkPhoto(Comment comment, boolean insert, CommentSendListener sendListener) {
        this.sendListener = sendListener;
        if (insert) {
            insertComment(comment);
        }

        comment.setState(Comment.State.SENDING);
        // The photo upload uses the logged-in user id read through the application context, not
        // mContext.
        String userid = LoginUtils.getUserId(XApplication.getContext());
        String filepath = comment.getPhotoPath();
        mRequestManager.uploadRemarkPhoto(mContext, userid, filepath, uploadRemarkAction + "," + comment.getId(),
                responseCallback);
    }

    private void resendComment(Comment comment, String requestId) {
        mRequestManager.addCommentWithPhoto(mContext, requestId, addCommentAction + "," + comment.getId(), responseCallback, comment);
    }

    private void insertComment(Comment comment) {
        comments.add(0, comment);
    }

    /**
     * Linear search by id. It returns the first match, or null when no comment has that id.
     */
    public Comment findComment(String id) {
        for (Comment comment : comments) {
            if (comment.getId().equals(id)) {
                return comment;
            }
        }

        return null;
    }

    public void removeComment(String id) {
        for (Comment comment : comments) {
            if (comment.getId().equals(id)) {
                // The break right after removal matters, because continuing the for-each loop
                // after removing would throw ConcurrentModificationException. Only the first match
                // is removed.
                comments.remove(comment);
                break;
            }
        }
    }

    public Comment getComment(int position) {
        return comments.get(position);
    }

    public int getCommentsSize() {
        return comments.size();
    }

    private void setState(State curState) {
        this.state = curState;
    }

    /**
     * Returns the cursor id of the last comment in DONE state, skipping entries that are sending,
     * deleting or failed. It returns null for an empty list or when no entry is DONE. Example:
     * states [DONE c9, DONE c7, FAILED] give "c7".
     */
    private String lastCommentId() {
        int curSize = comments.size();
        if (curSize == 0) {
            return null;
        }

        int lastPost = -1;
        for (int index = curSize - 1; index >= 0; index--) {
            if (comments.get(index).getState() != Comment.State.DONE) {
                continue;
            } else {
                lastPost = index;
                break;
            }
        }
        String lastCommentId = null;

        if (lastPost >= 0) {
            lastCommentId = comments.get(lastPost).getCursorId();
        }

        return lastCommentId;
    }

    final void onCommentsLoaded(List<Comment> comments) {
        // If a cursor was recorded and the tail now differs from it, paging restarts from page 1
        // with no cursor.
        if (!TextUtils.isEmpty(lastCursorId) && !lastCursorId.equals(lastCommentId())) {
            pageIndex = 1;
            lastCursorId = null;
        }

        // The parameter shadows the comments field. The loaded list itself is posted, with its
        // size in arg1, and is not merged into the field here.
        postComments(comments, comments.size());
    }

    final void onLoadMoreFailed(String requestId) {
        // Undoes the page step taken for the failed request without going below 1. It also forgets
        // the cursor, so the next load-more starts counting afresh.
        if (pageIndex > 1) {
            pageIndex--;
        }
        lastCursorId = null;

        postLoadError(requestId);
    }

    private void onSendSuccess(String requestId, Comment comment) {
        String commentId = comment.getId();
        // An empty server id is treated as a failure with an empty error code. On success, the
        // local entry found by the request id takes the server id and cursor id, and the feed's
        // stored comment count is raised by one.
        if (!TextUtils.isEmpty(commentId)) {
            Comment existComment = findComment(requestId);
            existComment.setState(Comment.State.DONE);
            existComment.setId(commentId);
            existComment.setCursorId(comment.getCursorId());

            FeedManager.INSTANCE.markCommentAdded(feedId);
            postSendSuccess(requestId, comment);
        } else {
            onSendFailed(requestId, "");
        }
    }

    final void onSendFailed(String requestId, String errorCode) {
        // The entry stays in the list, marked FAILED.
        Comment existComment = findComment(requestId);
        existComment.setState(Comment.State.FAILED);

        postSendFailed(requestId, errorCode);
    }

    final void onDeleteSuccess(String commentId) {
        Comment existComment = findComment(commentId);
        existComment.setState(Comment.State.DONE);

        // Lowers the feed's stored comment count by one.
        FeedManager.INSTANCE.markCommentDeleted(feedId);
        postDeleteSuccess(commentId);
    }

    final void onDeleteFailed(String commentId, String errorCode) {
        Comment existComment = findComment(commentId);
        existComment.setState(Comment.State.DONE);

        postDeleteFailed(commentId, errorCode);
    }

    /**
     * Handler message codes: 0 loaded list with size in arg1, 1 load error, 2 sent, 3 send failed,
     * 4 deleted, 5 delete failed. Bundles carry the id under "commentId".
     */
    private void postComments(List<Comment> comments, int size) {
        Message msg = mHandler.obtainMessage(0, comments);
        msg.arg1 = size;
        msg.sendToTarget();
    }

    private void postLoadError(String errorInfo) {
        Message msg = mHandler.obtainMessage(1);
        msg.obj = errorInfo;
        msg.sendToTarget();
    }

    private void postSendSuccess(String requestId, Comment comment) {
        Message msg = mHandler.obtainMessage(2);
        Bundle data = new Bundle();
        data.putParcelable("comment", comment);
        data.putString("commentId", requestId);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    private void postSendFailed(String requestId, String errorCode) {
        Message msg = mHandler.obtainMessage(3);
        Bundle data = new Bundle();
        data.putString("commentId", requestId);
        data.putString("errorCode", errorCode);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    private void postDeleteSuccess(String commentId) {
        Message msg = mHandler.obtainMessage(4);
        msg.obj = commentId;
        msg.sendToTarget();
    }

    private void postDeleteFailed(String commentId, String errorCode) {
        Message msg = mHandler.obtainMessage(5);
        Bundle data = new Bundle();
        data.putString("commentId", commentId);
        data.putString("errorCode", errorCode);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    public boolean isLoading() {
        return state != State.IDLE;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setCountListener(CommentCountListener countListener) {
        this.countListener = countListener;
    }

    private void requestCommentCount() {
        mRequestManager.getCommentCount(mContext, feedId, commentCountAction, responseCallback);
    }

    public interface CommentSendListener {
        public void onSent(final String requestId, final Comment comment);

        public void onSendFailed(final String commentId, final String errorInfo);
    }

    public interface CommentDeleteListener {
        public void onDeleted(final String commentId);

        public void onDeleteFailed(final String commentId, final String errorInfo);
    }

    public interface CommentCountListener {
        public void onCommentCount(int commentCount);

        public void onCountFailed(String errorInfo);
    }
}
