/*
 * A full-screen popup offers relation actions on another user's profile: a special-follow toggle
 * and memo-name entry only when the follow is mutual, and a blacklist toggle always. The
 * constructor stores the activity and user and builds the view through initContent, and toggle
 * shows it with a fading dim layer or hides it. onClick picks an action from the user's flags at
 * click time, sends the request, and starts the exit animation, which dismisses the popup when the
 * dim fade ends. Each request callback turns the server's string result into a toast and, on "1",
 * an observer notification carrying the user's id.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.feed.UserFollowManager;
import cn.dradaria.neoshare.observe.NeoObserverManager;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class ProfileMorePopupWindow extends PopupWindow implements View.OnClickListener {

    /**
     * Used for inflating the layout, loading animations and colours, and starting the settings
     * screen.
     */
    private Activity activity;

    /**
     * Its flags are read twice: once to label the menu and again in onClick to choose the request.
     * The popup never changes these flags itself.
     */
    private User user;

    private View contentView;

    /**
     * Bound to the user's id and shared by cancelSpecialFollow, addToBlacklist and
     * removeFromBlacklist.
     */
    private UserFollowManager relationApi;

    /**
     * Dim layer behind the menu; a tap on it closes the popup through onClick.
     */
    private View alphaView;

    /**
     * 构造函数
     */
    public ProfileMorePopupWindow(Activity activity, User user) {
        this.activity = activity;
        this.user = user;
        // user is dereferenced here, so the constructor needs a non-null user.
        this.relationApi = new UserFollowManager(user.getUserId(), activity);
        initContent();
    }

    private void initContent() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent, so the root's own layout params are ignored; the popup's size
        // is set explicitly below instead.
        View view = inflater.inflate(R.layout.profile_more_popup_window, null);
        contentView = view.findViewById(R.id.content);
        alphaView = view.findViewById(R.id.alpha);
        // 特别关注
        NeoLog.d("profileMoreWindow: user.isFollowed: " + user.isMutualFollow());
        // Without a mutual follow, this code makes neither the special-follow item nor the
        // memo-name entry visible or clickable.
        if (user.isMutualFollow()) {
            LinearLayout item = (LinearLayout) view.findViewById(R.id.set_or_cancel_special_follow);
            item.setOnClickListener(this);
            item.setVisibility(View.VISIBLE);
            TextView title = (TextView) item.findViewById(R.id.set_or_cancel_special_follow_title);
            TextView tip = (TextView) item.findViewById(R.id.set_or_cancel_special_follow_tip);
            // The labels show the action opposite to the current state: an already
            // special-followed user gets the cancel text and no tip.
            if (user.isSpecialFollow()) {
                title.setText(R.string.cancel_special_follow);
                tip.setVisibility(View.GONE);
            } else {
                title.setText(R.string.set_special_follow);
                tip.setVisibility(View.VISIBLE);
            }
            TextView nameTxt = (TextView) view.findViewById(R.id.set_user_memo_name);
            nameTxt.setVisibility(View.VISIBLE);
            nameTxt.setOnClickListener(this);
        }

        // 黑名单
        LinearLayout blacklist = (LinearLayout) view.findViewById(R.id.black_list);
        TextView blacklistTitle = (TextView) view.findViewById(R.id.add_or_remove_black_list_title);
        TextView blacklistTip = (TextView) view.findViewById(R.id.add_or_remove_black_list_tip);
        // Same pattern: a blacklisted user is offered removal with the tip hidden; otherwise
        // adding, with the tip shown.
        if (user.isInBlackList()) {
            blacklistTitle.setText(R.string.remove_black_list);
            blacklistTip.setVisibility(View.GONE);
        } else {
            blacklistTitle.setText(R.string.add_black_list);
            blacklistTip.setVisibility(View.VISIBLE);
        }
        blacklist.setOnClickListener(this);

        alphaView.setOnClickListener(this);

        setContentView(view);
        // MATCH_PARENT in both directions lets the dim layer cover the whole window under the
        // menu.
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        // A non-null background, together with focusable and outside-touchable, lets PopupWindow
        // close on an outside touch or the back key.
        this.setBackgroundDrawable(new ColorDrawable());
    }

    public void toggle(View parent) {
        if (!isShowing()) {
            // Anchored at the left edge of the parent's window with no offset.
            this.showAtLocation(parent, Gravity.LEFT, 0, 0);
            showWithAnimation();
        } else {
            // This branch closes at once, with no exit animation.
            this.dismiss();
        }

    }

    private void showWithAnimation() {
        Animation enterAnim = AnimationUtils.loadAnimation(activity, R.anim.feedlist_more_dialog_enter_animation);
        enterAnim.setInterpolator(new AccelerateInterpolator());
        enterAnim.setFillAfter(true);

        // The dim layer fades from transparent to half opacity over 300 ms, and fillAfter holds it
        // at 0.5 once the animation ends.
        AlphaAnimation alphaAnim = new AlphaAnimation(0, 0.5f);
        alphaAnim.setDuration(300);
        alphaAnim.setFillAfter(true);
        alphaView.setBackgroundColor(activity.getResources().getColor(R.color.aa000000));
        alphaView.startAnimation(alphaAnim);
    }

    /**
     * The content exit and a 200 ms fade from 0.5 to 0 run together. The popup is dismissed only
     * when the fade ends, so both animations stay visible until then.
     */
    private void dismissWithAnimation() {
        Animation exitAnim = AnimationUtils.loadAnimation(activity, R.anim.feedlist_more_dialog_exit_animation);
        exitAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        exitAnim.setFillAfter(true);
        contentView.startAnimation(exitAnim);

        AlphaAnimation alphaAnim = new AlphaAnimation(0.5f, 0);
        alphaAnim.setDuration(200);
        alphaAnim.setFillAfter(true);
        alphaAnim.setInterpolator(new AccelerateInterpolator());
        alphaView.setBackgroundColor(XApplication.getXResource().getColor(R.color.aa000000));
        alphaView.startAnimation(alphaAnim);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After a click, this is where the popup is actually dismissed.
                dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Records the click for crash tracing before it is handled.
        CrashTrail.getInstance().onClickEventEnter(v, ProfileMorePopupWindow.class);
        // Each handled case ends in dismissWithAnimation. Requests are sent first, and their
        // callbacks may arrive after the popup has closed.
        switch (v.getId()) {
            case R.id.alpha:
            case R.id.more_close:
                dismissWithAnimation();
                break;
            case R.id.set_user_memo_name:
                openProfileSettings();
                dismissWithAnimation();
                break;
            case R.id.set_or_cancel_special_follow:
                // When the user isn't special-followed, mutual follow is checked again; if it
                // fails, no request is sent, but the popup still closes.
                if (user.isSpecialFollow()) {
                    cancelSpecialFollow();
                } else {
                    if (user.isMutualFollow()) {
                        UmengEventTracker.SpecialFollowEvents.setSpecialFollow();
                        setSpecialFollow();
                    }
                }
                dismissWithAnimation();
                break;
            case R.id.black_list:
                if (user.isInBlackList()) {
                    removeFromBlacklist();
                } else {
                    // The analytics event is recorded only when adding to the blacklist, never
                    // when removing.
                    UmengEventTracker.BlackListEvents.addToBlackList();
                    addToBlacklist();
                }
                dismissWithAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * Sends userId, isMe=false and the display name to ProfileSettingActivity. It does nothing
     * when user is null.
     */
    private void openProfileSettings() {
        if (user != null) {
            Intent intent = new Intent();
            intent.setClass(activity, ProfileSettingActivity.class);
            intent.putExtra("userId", user.getUserId());
            intent.putExtra("isMe", false);
            intent.putExtra("nickName", user.getDisplayName());
            activity.startActivity(intent);
        }
    }

    private void setSpecialFollow() {
        // Uses a new manager for the same user id, not the shared relationApi.
        UserFollowManager manager = new UserFollowManager(user.getUserId(), activity);
        manager.undoCancelUser(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The result is cast to String before handleResult interprets it.
                handleResult((String) result);
            }

            @Override
            public void onFail(NetworkException e) {
                // A network failure shows the same toast as an unrecognised result, and observers
                // are not notified.
                ToastUtil.showToast(R.string.set_special_follow_fail);
            }

            public void handleResult(String result) {
                // "1" means success; only then are observers notified, with ADD_SPECIAL_FOLLOW.
                if (result != null && "1".equals(result)) {
                    NeoObserverManager.INSTANCE.notifyNeoObserversDataUpdate(
                            NeoObserverManager.ADD_SPECIAL_FOLLOW, user.getUserId());
                    ToastUtil.showToast(R.string.set_special_follow_succ);
                } else if ("900200".equals(result)) { // 您还没有关注该用户哦！
                    ToastUtil.showToast(R.string.have_not_follow_the_user);
                } else if ("900201".equals(result)) { // 达到最大可设置特别关注上限
                    ToastUtil.showToast(R.string.reach_max_special_followers);
                } else {
                    ToastUtil.showToast(R.string.set_special_follow_fail);
                }
            }
        });
    }

    private void cancelSpecialFollow() {
        // Cancelling goes through cancelUser on the shared relationApi.
        relationApi.cancelUser(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleResult((String) result);
            }

            @Override
            public void onFail(NetworkException e) {
                ToastUtil.showToast(R.string.cancel_special_follow_fail);
            }

            public void handleResult(String result) {
                // Only "1" counts as success; null or any other value shows the failure toast.
                // Observers get CANCEL_SPECIAL_FOLLOW.
                if (result != null && "1".equals(result)) {
                    NeoObserverManager.INSTANCE.notifyNeoObserversDataUpdate(
                            NeoObserverManager.CANCEL_SPECIAL_FOLLOW, user.getUserId());
                    ToastUtil.showToast(R.string.cancel_special_follow_succ);
                } else {
                    ToastUtil.showToast(R.string.cancel_special_follow_fail);
                }
            }
        });
    }

    private void addToBlacklist() {
        // Adding to the blacklist goes through removeUser on relationApi, and the same
        // "1"-means-success check follows.
        relationApi.removeUser(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleResult((String) result);
            }

            @Override
            public void onFail(NetworkException e) {
                ToastUtil.showToast(R.string.add_blacklist_fail);
            }

            public void handleResult(String result) {
                // Success ("1") notifies observers with ADD_BLACKLIST_TYPE; anything else is
                // reported as a failed add.
                if (result != null && "1".equals(result)) {
                    NeoObserverManager.INSTANCE.notifyNeoObserversDataUpdate(
                            NeoObserverManager.ADD_BLACKLIST_TYPE, user.getUserId());
                    ToastUtil.showToast(R.string.add_blacklist_succ);
                } else {
                    ToastUtil.showToast(R.string.add_blacklist_fail);
                }
            }
        });
    }

    private void removeFromBlacklist() {
        // Removal goes through shareStatus on relationApi.
        relationApi.shareStatus(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleResult((String) result);
            }

            @Override
            public void onFail(NetworkException e) {
                ToastUtil.showToast(R.string.remove_blacklist_fail);
            }

            public void handleResult(String result) {
                // Success ("1") notifies observers with REMOVE_BLACKLIST_TYPE; anything else is
                // reported as a failed removal.
                if (result != null && "1".equals(result)) {
                    NeoObserverManager.INSTANCE.notifyNeoObserversDataUpdate(
                            NeoObserverManager.REMOVE_BLACKLIST_TYPE, user.getUserId());
                    ToastUtil.showToast(R.string.remove_blacklist_succ);
                } else {
                    ToastUtil.showToast(R.string.remove_blacklist_fail);
                }
            }
        });
    }
}
