/*
 * Waits for the upload-authorization result requested by the init or pre-processed state. On
 * success the upload token is saved to the unsent-feed database before moving to negotiated. On
 * failure the path depends on whether the user has posted: a posted feed fails through the
 * completed state, while an unposted one is handed back to the init state.
 */
package cn.dradaria.neoshare.share.sender;

import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.model.UnsendFeed;
import cn.dradaria.neoshare.service.db.UnsendFeedDao;
import cn.dradaria.neoshare.service.http.RequestException;
import cn.dradaria.neoshare.share.FeedSenderState;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;

public class FeedSenderNegotiatingState extends FeedSenderState {

    /** negotiating
     * init/precessing -- >(pepare()）
     */
    @Override
    public void onStart(FeedSenderInfo info) {
        LogUtil2.logFeedError("FeedSenderNegotiatingState enter");
    }

    @Override
    public void onAuthSuccess(FeedSenderInfo info) {
        LogUtil2.logFeedError("FeedSenderNegotiatingState" +
                " processGetFeedSenderAuthInfoSuccess");
        // 保存token到数据库
        UnsendFeedDao.setSendingToken(info.getFeedId(), info.getUploadCallback());
        // The token is saved first, so it is already in the database when the negotiated state
        // starts uploading.
        info.startWithListener(NEGOTIATED_STATE);
    }

    @Override
    public void onAuthFailed(FeedSenderInfo info, String errorCode) {
        LogUtil2.logFeedError("FeedSenderNegotiatingState" +
                " processGetFeedSenderAuthInfoFailed errorMsg:" + errorCode);
        // Only a posted feed is failed here; an unposted one is reset to INIT_STATE through
        // setShareListener rather than startWithListener.
        if (info.isPost()) {
            LogUtil2.logFeedError("FeedSenderNegotiatingState" +
                    " processGetFeedSenderAuthInfoFailed isPost");
            info.setState(UnsendFeed.State.NEGOTIATE_FAILED);
            // A null or empty error code falls back to "300001", so the completed state sees a
            // non-empty code on this path.
            info.setLastError(new RequestException("processGetFeedSenderAuthInfoFailed ",
                    TextUtils.isEmpty(errorCode) ? "300001" : errorCode));
            info.startWithListener(COMPLETED_STATE);
        } else {
            // 未发布时回到初始状态
            info.setShareListener(INIT_STATE);
        }
    }


}
