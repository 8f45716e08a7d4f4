package cn.dradaria.neoshare.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the {@link FeedMainFragment}'s pager to the login page or the content when the sign-in
 * state changes ("LOGIN_STATUS_CHANGED").
 */
final class LoginStatusReceiver extends BroadcastReceiver {

    private final FeedMainFragment fragment;

    LoginStatusReceiver(FeedMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("LOGIN_STATUS_CHANGED".equals(intent.getAction())) {
            fragment.bindFragment();
        }
    }
}
