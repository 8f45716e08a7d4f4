/*
 * Keeps the comment list of one feed detail screen in step with the server and with the shared
 * feed manager. A refresh first fetches the comment total and fetches the first page only when
 * that total is positive. Later pages are requested by page number plus a time cursor taken from
 * the list. A new comment is inserted at the top as SENDING. When the send, or the photo upload
 * plus reply request, finishes, it is matched back by its temporary id and becomes DONE or FAILED.
 * Each total change is pushed to the repository and the feed manager, and onUpdate cancels pending
 * requests and the upload.
 */
package cn.dradaria.neoshare.feed.presenter;

import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.model.Comment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.repository.CancelableRegistry;
import cn.dradaria.neoshare.repository.CancelableRequest;
import cn.dradaria.neoshare.repository.DataCallback;
import cn.dradaria.neoshare.repository.DataRepository;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.upload.OtherPhotoSenderInfo;
import cn.dradaria.neoshare.upload.OtherPhotoUploadManager;
import cn.dradaria.neoshare.upload.PhotoRemarkInfo;
import cn.dradaria.neoshare.upload.RemarkPhotoSenderInfo;
import cn.dradaria.neoshare.upload.SenderInfoFactory;
import cn.dradaria.neoshare.upload.UploadListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FeedDetailPresenter implements FeedDetailContract.FeedDetailPresenterApi, UploadListener {
    /**
     * IDLE means no list load is running. isLoading treats both other states as busy, and REFRESH
     * also makes the next loaded page replace the list.
     */
    public enum State {IDLE, LOADING_MORE, REFRESH}

    private FeedDetailContract.FeedDetailViewApi view;
    /**
     * Local list with insertions at index 0, re-sorted after each load; temporary SENDING or
     * FAILED comments live here too and are found by id.
     */
    private List<Comment> comments;
    private DataRepository repository = DataRepository.getInstance();
    /**
     * Each repository request made here is registered so that onUpdate can cancel them together.
     */
    private CancelableRegistry requestSubscriptions;

    private State state;
    /**
     * Page number sent by loadMoreComments; it advances only when the cursor repeats and resets to
     * 1 when a load finds the cursor has moved.
     */
    private int page = 1;
    /**
     * Server total, not the list size. It is -1 after a failed count load and changes by one on a
     * confirmed send or on removal of a DONE comment.
     */
    private int commentCount;
    private String feedId;
    /**
     * Cursor used by the previous page request, compared with the current one to decide whether to
     * bump page.
     */
    private String lastCursor;
    private boolean loadFailed = false;

    /**
     * Temporary comment ids whose photo upload is still in flight; upload callbacks for ids not in
     * this list are ignored.
     */
    private ArrayList<String> pendingUploadIds = new ArrayList<>();
    /**
     * Holds only the latest upload; starting another cancels the previous one.
     */
    private RemarkPhotoSenderInfo pendingUploader;

    /**
     * Registers itself with the view through setPresenter and starts IDLE with an empty list and
     * page 1.
     */
    public FeedDetailPresenter(FeedDetailContract.FeedDetailViewApi view, String feedId) {
        this.view = view;
        this.view.setPresenter(this);
        this.requestSubscriptions = new CancelableRegistry();
        this.state = State.IDLE;
        this.feedId = feedId;
        comments = new ArrayList<>();
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onUpdate() {
        if (pendingUploader != null) {
            pendingUploader.cancel();
        }

        OtherPhotoUploadManager.getInstance().removeListener(this);
        requestSubscriptions.cancelAll();
    }

    public boolean isLoadFailed() {
        return loadFailed;
    }


    @Override
    public boolean refresh() {
        setState(State.REFRESH);
        loadCommentCount();
        return true;
    }

    @Override
    public void loadFeed(String feedId) {
        CancelableRequest call = repository.loadFeedById(feedId, new DataCallback<Feed>() {
            @Override
            public void onSuccess(final Feed data) {
                onFeedLoaded(data);
            }

            @Override
            public void onFailure(Exception error) {
                error.printStackTrace();
            }

            private void onFeedLoaded(Feed data) {
                if (view.isAttached()) {
                    view.showFeed(data);
                }
            }
        });
        requestSubscriptions.register(call);
    }

    @Override
    public void loadFavorites(final String id) {
        CancelableRequest call = repository.loadUserProfile(id, new DataCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(final Map<String, Object> data) {
                onFavoritesResponse(data);
            }

            @Override
            public void onFailure(Exception error) {
                repository.loadFeed(id, new DataCallback<Feed>() {

                    @Override
                    public void onSuccess(Feed data) {
                        onFeedLoaded(data);
                    }

                    @Override
                    public void onFailure(Exception error) {
                    }

                    private void onFeedLoaded(Feed data) {
                        view.showFeedFromCache(data);
                    }
                });
            }

            private void onFavoritesResponse(Map<String, Object> data) {
                String code = (String) data.get("code");
                if (code.equals(String.valueOf(1))) {
                    Map<String, Object> mapData = (Map<String, Object>) data.get("data");
                    List<User> users = (List<User>) mapData.get("favorites");
                    // The total can exceed the users shown, e.g. 40 favorites arrive as 15 users
                    // with total 40.
                    int total = (Integer) mapData.get("totalFavorite");
                    users = trimUsers(users);
                    view.showFavorites(users, total);
                    repository.saveFeedUsers(id, users, total, null);
                } else {
                    repository.loadFeed(id, new DataCallback<Feed>() {
                        @Override
                        public void onSuccess(Feed data) {
                            onFeedLoaded(data);
                        }

                        @Override
                        public void onFailure(Exception error) {
                        }

                        private void onFeedLoaded(Feed data) {
                            view.showFeedFromCache(data);
                        }
                    });
                }
            }
        });

        requestSubscriptions.register(call);
    }

    /**
     * With more than 15 users, copies the first 15 (indexes 0 to 14) into a new list; 15 or fewer
     * are returned as the same list.
     */
    private List<User> trimUsers(List<User> users) {
        List<User> limited = new ArrayList<>();
        int max = 15;
        if (users.size() > max) {
            for (int i = 0; i < max; i++) {
                limited.add(users.get(i));
            }
            return limited;
        }

        return users;
    }

    /**
     * Always asks for page 1 with 10 items and no cursor. It is called by the count callback after
     * a positive total, and leaves page and state to onCommentsLoaded or onLoadError.
     */
    public boolean loadComments() {
        CancelableRequest call = repository.loadComments(feedId, 1, 10, null, new DataCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(final Map<String, Object> data) {
                onCommentsResponse(data);
            }

            @Override
            public void onFailure(Exception error) {
                loadFailed = true;
                onLoadError();
            }

            private void onCommentsResponse(Map<String, Object> data) {
                String resultCode = (String) data.get("code");
                if (resultCode != null && resultCode.equals(String.valueOf(1))) {
                    loadFailed = false;
                    List<Comment> list = (List<Comment>) data.get("data");
                    onCommentsLoaded(list);
                } else {
                    loadFailed = true;
                    onLoadError();
                }
            }
        });
        requestSubscriptions.register(call);
        return true;
    }

    public State getState() {
        return state;
    }

    private void setState(State state) {
        this.state = state;
    }

    @Override
    public boolean loadMoreComments() {
        if (commentCount <= 0) {
            refresh();
            return true;
        }

        if (isLoading()) {
            return false;
        }

        this.view.showLoadingMore();

        // A repeated cursor means no newer DONE tail appeared, so the next page is asked for. E.g.
        // the first call sends page 1 with cursor T, and a second call that still sees T sends
        // page 2.
        String lastCursor = lastCommentCursor();
        if (!TextUtils.isEmpty(this.lastCursor) && this.lastCursor.equals(lastCursor)) {
            page++;
        }
        this.lastCursor = lastCursor;
        // Set after the cursor is computed; any non-IDLE state blocks further page loads until the
        // callback returns to IDLE.
        setState(State.LOADING_MORE);

        CancelableRequest callClone = repository.loadComments(feedId, page, 10, lastCursor, new DataCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(final Map<String, Object> data) {
                onCommentsResponse(data);
            }

            @Override
            public void onFailure(Exception error) {
                loadFailed = true;
                onLoadError();
            }

            private void onCommentsResponse(Map<String, Object> data) {
                String resultCode = (String) data.get("code");
                if (resultCode != null && resultCode.equals(String.valueOf(1))) {
                    loadFailed = false;
                    List<Comment> list = (List<Comment>) data.get("data");
                    onCommentsLoaded(list);
                } else {
                    loadFailed = true;
                    onLoadError();
                }
            }
        });
        requestSubscriptions.register(callClone);
        return true;
    }

    @Override
    public void sendComment(final Comment comment, boolean isUpdateList) {
        if (isUpdateList) {
            addComment(comment);
        }

        comment.setState(Comment.State.SENDING);

        CancelableRequest call = repository.sendComment(comment, new DataCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(final Map<String, Object> data) {
                onCommentResponse(data);
            }

            @Override
            public void onFailure(Exception error) {
                onCommentFailed(comment.getCommentId(), "");
            }

            private void onCommentResponse(Map<String, Object> data) {
                String resultCode = (String) data.get("code");
                if (resultCode != null && resultCode.equals(String.valueOf(1))) {
                    onCommentSent(comment.getCommentId(), (Comment) data.get("data"));
                    UmengEventTracker.trackCommentPhotoSuccess();
                } else {
                    onCommentFailed(comment.getCommentId(), resultCode);
                }
            }
        });
        requestSubscriptions.register(call);
    }


    @Override
    public void deleteComment(String relatedFeedId, final Comment comment) {
        comment.setState(Comment.State.DELETING);
        CancelableRequest call = repository.followUser(comment.getCommentId(), relatedFeedId, new DataCallback<ApiResponse<Void>>() {

            @Override
            public void onSuccess(final ApiResponse<Void> data) {
                onDeleteResponse(data);
            }

            @Override
            public void onFailure(Exception error) {
                onDeleteCommentFailed(comment.getCommentId(), "");
            }

            private void onDeleteResponse(ApiResponse<Void> response) {
                if (response == null || response.getCode() != 1) {
                    String message = response != null ? response.getMessage() : "";
                    onDeleteCommentFailed(comment.getCommentId(), message);
                    return;
                }

                onCommentDeleted(comment.getCommentId());
            }

        });
        requestSubscriptions.register(call);
    }

    @Override
    public void uploadComment(Comment comment, boolean isUpdateList) {
        if (isUpdateList) {
            addComment(comment);
        }

        comment.setState(Comment.State.SENDING);


        SenderInfoFactory.SenderInfoBuilder builder = new SenderInfoFactory.SenderInfoBuilder()
                .setPath(comment.getDisplayPhotoUrl())
                .setType(OtherPhotoSenderInfo.PhotoSenderInfoType.REMARK_PHOTO);

        if (pendingUploader != null) {
            pendingUploader.cancel();
        }

        pendingUploader = (RemarkPhotoSenderInfo) SenderInfoFactory.createSenderInfo(builder);
        // The remark field carries the feed id, and the uuid is the comment id that the upload
        // callbacks report back.
        pendingUploader.setRemark(comment.getFeedId());
        pendingUploader.setUuid(comment.getCommentId());
        pendingUploadIds.add(pendingUploader.getUuid());

        // Removing before adding keeps this presenter registered once, however many uploads it
        // starts.
        OtherPhotoUploadManager.getInstance().removeListener(this);
        OtherPhotoUploadManager.getInstance().addListener(this);

        OtherPhotoUploadManager.getInstance().submit(pendingUploader);
    }


    /**
     * Second step of a photo comment; the result is applied to the listed comment by id, as in
     * sendComment.
     */
    private void sendCommentRequest(final Comment comment, String url, int width, int height) {
        CancelableRequest call = repository.sendCommentReply(comment, url, width, height, new DataCallback<Map<String, Object>>() {

            @Override
            public void onSuccess(final Map<String, Object> data) {
                onReplyResponse(data);
            }

            @Override
            public void onFailure(Exception error) {
                onCommentFailed(comment.getCommentId(), "");
            }

            private void onReplyResponse(Map<String, Object> data) {
                String resultCode = (String) data.get("code");
                if (resultCode.equals(String.valueOf(1))) {
                    onCommentSent(comment.getCommentId(), (Comment) data.get("data"));
                    UmengEventTracker.trackCommentPhotoSuccess();
                } else {
                    onCommentFailed(comment.getCommentId(), resultCode);
                }
            }
        });
        requestSubscriptions.register(call);
    }

    /**
     * New comments go to index 0 and show first until the next load re-sorts the list.
     */
    private void addComment(Comment comment) {
        comments.add(0, comment);
    }

    /**
     * Linear search by id; returns the first match or null.
     */
    public Comment findComment(String commentId) {
        for (Comment c : comments) {
            if (c.getCommentId().equals(commentId)) {
                return c;
            }
        }

        return null;
    }

    @Override
    public void removeComment(String commentId) {
        for (int i = 0; i < comments.size(); i++) {
            Comment c = comments.get(i);
            if (c.getCommentId().equals(commentId)) {
                comments.remove(c);
                this.view.scrollToComment(i);

                if (c.getState() == Comment.State.DONE) {
                    commentCount--;
                    if (commentCount < 0) {
                        commentCount = 0;
                    }
                }
                CancelableRequest call = repository.updateFeedState(feedId, commentCount, null);
                requestSubscriptions.register(call);
                FeedManager.INSTANCE.notifyFollowingFeedCommentUpdate(feedId,commentCount);
                return;
            }
        }
    }


    @Override
    public Comment getComment(int i) {
        return comments.get(i);
    }

    @Override
    public int getCommentCount() {
        return comments.size();
    }

    @Override
    public void loadFeedDetail(String feedId) {
        CancelableRequest call = repository.loadFeedExtras(feedId, new DataCallback<Map<String, Object>>() {

            @Override
            public void onSuccess(final Map<String, Object> data) {
                onFeedDetailResponse(data);
            }

            @Override
            public void onFailure(Exception error) {
                view.showError("");
            }

            private void onFeedDetailResponse(Map<String, Object> data) {
                String resultCode = (String) data.get("code");
                if (resultCode.equals(String.valueOf(1))) {
                    view.showRefreshedFeed((Feed) data.get("data"));
                } else {
                    view.showError(resultCode);
                }
            }

        });
        requestSubscriptions.register(call);
    }

    // Paging cursor: time of the last comment in the list that was already sent
    private String lastCommentCursor() {
        String cursor = null;
        int size = comments.size();
        if (size == 0) {
            return cursor;
        }

        // Scans from the end so the last DONE comment wins. E.g. states [DONE, DONE, SENDING] give
        // index 1, and a list with no DONE comment gives a null cursor.
        int last = -1;
        for (int i = size - 1; i >= 0; i--) {
            Comment c = comments.get(i);
            if (c.getState() == Comment.State.DONE) {
                last = i;
                break;
            }
        }

        if (last >= 0) {
            cursor = comments.get(last).getTime();
        }

        return cursor;
    }

    /**
     * If the cursor moved since the page request, paging restarts from page 1. A refresh clears
     * the list before merging. After merging, the list is re-sorted and the view gets the server
     * total, not the list size.
     */
    private void onCommentsLoaded(List<Comment> list) {
        if (!TextUtils.isEmpty(lastCursor) && !lastCursor.equals(lastCommentCursor())) {
            page = 1;
            lastCursor = null;
        }

        if (this.state.equals(State.REFRESH)) {
            comments.clear();
        }
        setState(State.IDLE);

        for (Comment c : list) {
            // The merge ends at the first comment already in the list, by Comment.equals; comments
            // after it in the same page are not added.
            if (comments.contains(c)) {
                break;
            }

            comments.add(c);
        }

        Comment.CommentComparator comparator = new Comment.CommentComparator();
        Collections.sort(comments, comparator);

        this.view.showCommentCount(commentCount);
    }

    /**
     * Undoes the page bump and clears the cursor. E.g. a failed request for page 3 leaves page 2,
     * and since the cursor is null the next call sends page 2 without incrementing.
     */
    private void onLoadError() {
        if (page > 1) {
            page--;
        }

        lastCursor = null;
        setState(State.IDLE);
        this.view.showLoadFailed();
    }

    /**
     * A reply with no new id counts as a failure. Otherwise the temporary comment takes the server
     * id and time, becomes DONE, and the total grows by one for the repository, the view and the
     * feed manager. If the comment was removed meanwhile, nothing changes.
     */
    private void onCommentSent(String oldCommentId, Comment newComment) {
        if (TextUtils.isEmpty(newComment.getCommentId())) {
            onCommentFailed(oldCommentId, "");
            return;
        }

        Comment c = findComment(oldCommentId);
        if (c == null) {
            return;
        }

        c.setState(Comment.State.DONE);
        c.setCommentId(newComment.getCommentId());
        c.setTime(newComment.getTime());
        commentCount++;
        CancelableRequest call = repository.updateFeedState(feedId, commentCount, null);
        requestSubscriptions.register(call);
        view.showCommentsUpdated();
        FeedManager.INSTANCE.notifyFollowingFeedCommentUpdate(feedId,commentCount);
    }

    /**
     * Marks the comment FAILED if it is still listed. The toast and the feed-manager notice happen
     * either way, with the unchanged total.
     */
    private void onCommentFailed(String commentId, String resultCode) {
        Comment c = findComment(commentId);
        if (c != null) {
            c.setState(Comment.State.FAILED);
        }

        this.view.showToast(resultCode);
        FeedManager.INSTANCE.notifyFollowingFeedCommentUpdate(feedId,commentCount);

    }


    /**
     * Sets DONE first so that removeComment lowers the total for this comment.
     */
    private void onCommentDeleted(String commentId) {
        Comment c = findComment(commentId);
        if (c != null) {
            c.setState(Comment.State.DONE);
        }

        removeComment(commentId);
    }

    /**
     * A failed delete puts the comment back to DONE, the state it had before deleteComment.
     */
    private void onDeleteCommentFailed(String commentId, String resultCode) {
        Comment c = findComment(commentId);
        if (c != null) {
            LogUtil2.logInfoTag("jdoe", "onDeleteCommentFailed");
            c.setState(Comment.State.DONE);
        }

        this.view.showCommentError(resultCode);
        FeedManager.INSTANCE.notifyFollowingFeedCommentUpdate(feedId,commentCount);
    }

    public boolean isLoading() {
        return this.state != State.IDLE;
    }

    @Override
    public int getCommentTotal() {
        return commentCount;
    }

    /**
     * First step of refresh. On code "1" it stores and pushes the count, then loads page 1 if the
     * count is positive, or otherwise clears the list and returns to IDLE. On any failure the
     * total becomes -1, so the next loadMoreComments refreshes instead of paging.
     */
    private void loadCommentCount() {
        CancelableRequest call = repository.loadFollowers(feedId, new DataCallback<Map<String, Object>>() {

            @Override
            public void onSuccess(final Map<String, Object> data) {
                onCountResponse(data);
            }

            @Override
            public void onFailure(Exception error) {
                loadFailed = true;
                commentCount = -1;
                onLoadError();
            }

            private void onCountResponse(Map<String, Object> data) {
                String resultCode = (String) data.get("code");
                if (String.valueOf(1).equals(resultCode)) {
                    loadFailed = false;

                    int count = (Integer) data.get("data");
                    LogUtil2.logDebugTag(FeedDetailPresenter.class.getSimpleName(), "comment count=" + count);
                    commentCount = count;
                    CancelableRequest call = repository.updateFeedState(feedId, count, null);
                    requestSubscriptions.register(call);
                    if (count > 0) {
                        FeedDetailPresenter.this.loadComments();
                    } else {
                        setState(State.IDLE);
                        comments.clear();
                        view.showCommentCount(0);
                    }
                } else {
                    loadFailed = true;
                    commentCount = -1;
                    setState(State.IDLE);
                    view.showLoadFailed();
                }

            }

        });

        requestSubscriptions.register(call);
    }

    @Override
    public void onAuthFailed(String uuid, String errorMessage) {
        removePendingUpload(uuid, errorMessage);
    }

    @Override
    public void onUploadFailed(String uuid, String errorMessage) {
        removePendingUpload(uuid, "");
    }

    @Override
    public void onConfirmFailed(String uuid, String errorMessage) {
        removePendingUpload(uuid, "");
    }

    /**
     * The id leaves the pending list only when its comment is still listed; the data is cast to
     * PhotoRemarkInfo for the uploaded URL, width and height.
     */
    @Override
    public void onConfirmSuccess(String uuid, Object data) {
        if (pendingUploadIds.contains(uuid)) {
            Comment c = findComment(uuid);
            if (c != null) {
                this.pendingUploadIds.remove(uuid);
                PhotoRemarkInfo info = (PhotoRemarkInfo) data;
                LogUtil2.logErrorTag("upload", "------------>pref: " + info.getPhotoUrl());
                LogUtil2.logErrorTag("upload", "------------>id: " + uuid);
                sendCommentRequest(c, info.getPhotoUrl(), info.getWidth(), info.getHeight());
            }
        }
    }

    @Override
    public void onUploadSuccess(String uuid, Object data) {

    }

    /**
     * Ids not started by uploadComment are ignored, so other uploads do not mark comments failed.
     */
    private void removePendingUpload(String uuid, String errorMessage) {
        if (pendingUploadIds.contains(uuid)) {
            pendingUploadIds.remove(uuid);
            onCommentFailed(uuid, errorMessage);
        }
    }
}
