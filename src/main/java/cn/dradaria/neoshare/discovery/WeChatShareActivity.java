/*
 * Sends the Feed from the "feed" extra through ShareSender to whichever of the two targets
 * FeedShareChecks allows for its share flags, then finishes. When both are allowed, it sends the
 * moments share first and registers a receiver for "share_weixin_success". The session share is
 * sent and the activity finishes only when that broadcast arrives. With no feed extra, onCreate
 * does nothing after reading it.
 */
package cn.dradaria.neoshare.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedShareChecks;
import cn.dradaria.neoshare.share.ShareSender;
import cn.dradaria.neoshare.utils.AppUtils;

public class WeChatShareActivity extends AbstractActivity {
	/**
	 * Kept as a field because the receiver and onDestroy read it after onCreate returns.
	 */
	private Feed feed;
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("share_weixin_success")) {
				DebugLog.debug("jdoe", "mReceiver onReceive action:" + action);
				shareToWeChatSession(feed);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);
		feed = (Feed) getIntent().getParcelableExtra("feed");
		if (feed != null) {
			Feed mFeed = feed;
			// Neither target is allowed, so there is nothing to send.
			if (!FeedShareChecks.canShareToSession(mFeed.getShareFlags())
					&& !FeedShareChecks.canShareToMoments(mFeed.getShareFlags())) {
				finish();
			} else if (FeedShareChecks.canShareToSession(mFeed.getShareFlags())
					&& FeedShareChecks.canShareToMoments(mFeed.getShareFlags())) {
				// share to moments first, then to the session once that succeeded
				IntentFilter filter = new IntentFilter();
				filter.addAction("share_weixin_success");
				registerReceiver(receiver, filter);
				shareToWeChatMoments(mFeed);
			} else if (FeedShareChecks.canShareToMoments(mFeed.getShareFlags())) {
				shareToWeChatMoments(mFeed);
				finish();
			} else if (FeedShareChecks.canShareToSession(mFeed.getShareFlags())) {
				shareToWeChatSession(mFeed);
				finish();
			}
		}
	}

	/**
	 * The two helpers differ only in the integer given to ShareSender: 0 here and 1 for moments.
	 */
	private static void shareToWeChatSession(Feed feed) {
		ShareSender mShareSender = new ShareSender(XApplication.getContext(),
				0);
		mShareSender.send(AppUtils.buildShareContent(feed));
	}

	private static void shareToWeChatMoments(Feed feed) {
		ShareSender mShareSender = new ShareSender(XApplication.getContext(),
				1);
		mShareSender.send(AppUtils.buildShareContent(feed));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			// Same test as the branch that registered the receiver; unregistering a receiver that
			// was never registered throws IllegalArgumentException.
			if (feed != null && FeedShareChecks.canShareToSession(feed.getShareFlags())
					&& FeedShareChecks.canShareToMoments(feed.getShareFlags())) {
				unregisterReceiver(receiver);
			}
		}
	}
}
