/*
 * Shares the Feed passed in the "feed" extra to QQ Zone and/or QQ, then finishes. A QZone share
 * type runs shareToZone first; every outcome posts message 1 after 1000 ms. Message 1 chains into
 * shareToQQ when the type also passes isQQ, and otherwise finishes. A QQ type goes straight to
 * shareToQQ, whose outcome posts message 2. Before finishing, public or private shares are
 * recorded through AppUtils.saveShared.
 */
package cn.dradaria.neoshare.discovery;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedShareChecks;
import cn.dradaria.neoshare.share.BaseShare;
import cn.dradaria.neoshare.share.QQShare;
import cn.dradaria.neoshare.utils.AppUtils;

public class QZoneShareActivity extends AbstractActivity {

    static final String TAG = QZoneShareActivity.class.getSimpleName();

    private Feed feed;

    /**
     * Message 1 marks the end of the QZone step and message 2 the end of the QQ step. The handler
     * is bound to the looper of the thread that built the activity.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    DebugLog.print(TAG, "QZONE_FINISH");
                    // A type that passes both isQZone and isQQ is shared twice, first to Zone and
                    // then to QQ. Any other type saves if public or private, then closes.
                    if (FeedShareChecks.isQQ(feed.getShareType())) {
                        shareToQQ();
                    } else {
                        if(FeedShareChecks.isPublicShare(feed.getShareType()) || FeedShareChecks.isPrivateShare(feed.getShareType())){
                            AppUtils.saveShared(feed);
                        }
                        finish();
                    }
                    break;
                case 2:
                    // After the QQ step the activity always finishes, saving first only for public
                    // or private shares.
                    if(FeedShareChecks.isPublicShare(feed.getShareType()) || FeedShareChecks.isPrivateShare(feed.getShareType())){
                        AppUtils.saveShared(feed);
                    }
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        // The intent must carry a Feed under "feed". Without it, feed is null and the next line
        // throws a NullPointerException.
        feed = getIntent().getParcelableExtra("feed");
        if (FeedShareChecks.isQZone(feed.getShareType())) {
            final QQShare shareQQ = new QQShare(this);
            shareQQ.shareToZone(AppUtils.buildShareParams(feed), new BaseShare.ShareCallback() {

                @Override
                public void onShareSuccess() {
                    DebugLog.print(TAG, "ShareToZone onShareSuccess");
                    // Success, error and cancel all post the same message, so every outcome takes
                    // the same path.
                    handler.sendEmptyMessageDelayed(1, 1000);
                }

                @Override
                public void onShareError() {
                    DebugLog.print(TAG, "ShareToZone onShareError");
                    handler.sendEmptyMessageDelayed(1, 1000);
                }

                @Override
                public void onShareCancel() {
                    DebugLog.print(TAG, "ShareToZone onShareCancel");
                    handler.sendEmptyMessageDelayed(1, 1000);
                }
            });
        } else if (FeedShareChecks.isQQ(feed.getShareType())) {
            shareToQQ();
        }

    }

    /**
     * Called from onCreate for QQ-only types and from message 1 after a QZone share.
     */
    private void shareToQQ() {
        final QQShare shareQQ = new QQShare(this);
        shareQQ.shareToQQ(AppUtils.buildShareParams(feed), new BaseShare.ShareCallback() {

            @Override
            public void onShareSuccess() {
                DebugLog.print(TAG, "shareToQQ onShareSuccess");
                // As with the Zone share, every outcome ends in message 2 and so in finish.
                handler.sendEmptyMessageDelayed(2, 1000);
            }

            @Override
            public void onShareError() {
                DebugLog.print(TAG, "shareToQQ onShareError");
                handler.sendEmptyMessageDelayed(2, 1000);
            }

            @Override
            public void onShareCancel() {
                DebugLog.print(TAG, "shareToQQ onShareCancel");
                handler.sendEmptyMessageDelayed(2, 1000);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.info(TAG, "onStop");
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.info(TAG, "onPause");
    }


}
