/*
 * Shows circle messages in a pull-to-refresh list, and lets the user accept or reject an
 * application from a full-screen popup. The activity is the view side of a presenter contract.
 * During onCreate the presenter is handed back through setPresenter. It owns the message list that
 * the inner adapter draws, and it reports back through showLoadResult, showLoadError and
 * showApplyError. Pull gestures, item taps and popup buttons all go to the presenter, and each
 * result ends in notifyDataSetChanged. An apply acts on the row remembered when its operate button
 * was tapped. Lifecycle methods are wrapped in ActivityInfo trace calls.
 */
package cn.dradaria.neoshare.message.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleNoticeActivity;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;
import cn.dradaria.neoshare.message.model.CircleMessage;
import cn.dradaria.neoshare.message.presenter.CircleMessagesContract;
import cn.dradaria.neoshare.message.presenter.CircleMessagesPresenter;
import cn.dradaria.neoshare.message.widget.MessagePopWindow;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.GridItemView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.umeng.EventTracker;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public class CircleMessageActivity extends AbstractActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, CircleMessagesContract.CircleMessagesView {
    private static final String TAG = CircleMessageActivity.class.getSimpleName();

    private CircleMessagesContract.CircleMessagesPresenter2 presenter;

    private PullToRefreshListView listView;
    private CircleMessageAdapter adapter;
    private LoadingView loadingView;
    private PopupWindow popupWindow;
    private View popupView;

    /**
     * A pull from the top reloads the list from scratch and a pull from the bottom appends a page;
     * the bottom pull only fires once showLoadResult has switched the mode to BOTH.
     */
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            loadMessages();
        }

        @Override
        public void onLoadMore() {
            loadMoreMessages();
        }
    };

    private TextView agreeApplyView;
    private TextView refuseApplyView;
    private TextView cancelView;
    private View alphaView;

    /**
     * Index into the presenter's message list of the row whose operate button was last tapped; it
     * stays set after the popup closes until another row's button is tapped.
     */
    private int selectedPosition;

    @Override
    public boolean isAttached() {
        return isCommittable();
    }

    @Override
    public void setPresenter(CircleMessagesContract.CircleMessagesPresenter2 presenter) {
        this.presenter = presenter;
    }

    /**
     * Called by the presenter after a refresh or load-more. The loading view and the pull
     * indicator are cleared first, so every result leaves the list interactive.
     */
    @Override
    public void showLoadResult(int r) {
        loadingView.hideLoading();
        listView.postRefreshComplete();
        NeoLog.info(TAG, "onReqeustCircleMessageSucc:" + r);
        // Values 0 and 1 both limit the list to pull-from-start, which turns off load-more. Any
        // other value, for example 2, sets BOTH so the next bottom pull calls loadMoreMessages.
        if (r == 0) {
            // 无数据
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            loadingView.showFailedNotClickable(R.string.no_circle_msg);
        } else if (r == 1) {
            // 没有更多数据
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            listView.postNoMoreData();
        } else {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * With nothing loaded yet, the full-screen failure state replaces the list. If rows are
     * already shown they are kept and only a toast is raised.
     */
    @Override
    public void showLoadError() {
        loadingView.setVisibility(View.GONE);
        listView.postRefreshComplete();
        if (presenter.getMessages().isEmpty()) {
            loadingView.showFailed();
        } else {
            ToastUtil.showToast(R.string.network_not_connected);
        }
    }

    /**
     * Not an item count: it returns the stored row index from selectedPosition.
     */
    @Override
    public int getCount() {
        return selectedPosition;
    }

    @Override
    public void showDeleteError(int result) {
    }

    /**
     * Each result code from 18 to 23 maps to its own toast string, and any other code shows
     * nothing. The list is redrawn in every case so the row reflects the presenter's current
     * state.
     */
    @Override
    public void showApplyError(int r) {
        switch (r) {
            case 18:
                ToastUtil.showToast(R.string.operate_fail);
                break;
            case 19:
                ToastUtil.showToast(R.string.circle_mem_full);
                break;
            case 20:
                ToastUtil.showToast(R.string.user_have_not_right);
                break;
            case 21:
                ToastUtil.showToast(R.string.user_not_in_circle);
                break;
            case 22:
                ToastUtil.showToast(R.string.data_verify_fail);
                break;
            case 23:
                ToastUtil.showToast(R.string.agree_master_apply_more_than_three_circle);
                break;
            default:
                break;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The position is not used; the whole list is redrawn from the presenter's list, which is
     * expected to have already dropped the row.
     */
    @Override
    public void removeItem(int position) {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The trace is ended on every exit path, including the early return when the base class
        // has already begun finishing.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            ActivityInfo.endTraceActivity(getClass().getName());
            return;
        }
        // With the default account uid stored, the login screen is opened and this activity
        // finishes without inflating its layout or creating a presenter.
        if (AccountPrefs.isAppUidDefault(this)) {
            startActivity(new Intent(this, NubiaLoginActivity.class));
            finish();
        } else {
            // The browse event is tagged with where the user came from, either a notification or
            // the message screen.
            if (getIntent().getBooleanExtra("from_notification", false)) {
                EventTracker.MessageEvents.trackBrowseCircleMessage(XApplication.getContext(), "notification");
            } else {
                EventTracker.MessageEvents.trackBrowseCircleMessage(XApplication.getContext(), "message");
            }
            setContentView(R.layout.circle_message_list);
            // The constructed object is not kept here; the next line depends on the constructor
            // having passed itself back through setPresenter, since that is the only place the
            // field is set.
            new CircleMessagesPresenter(this, this);
            // The presenter is reset before initViews, because the adapter is built on getMessages
            // and loadMessages needs the views that initViews finds.
            presenter.onReset();
            initViews();
            loadMessages();
        }
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void initViews() {
        showBackView();
        setTitleText(R.string.circle);
        listView = (PullToRefreshListView) findViewById(R.id.circle_list_view);
        listView.setOnRefreshListener(refreshListener);
        // Load-more starts disabled and is only turned on by showLoadResult when a page result
        // allows it.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // The adapter keeps the list object it is given, so presenter updates show up after
        // notifyDataSetChanged only if the presenter changes that same object.
        adapter = new CircleMessageAdapter(this, presenter.getMessages());
        listView.setAdapter(adapter);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
    }

    private void loadMessages() {
        // A refresh is dropped while an apply is processing, because its result is matched to the
        // message by list position.
        if (!presenter.isNoPendingApply()) {
            listView.postRefreshComplete();
            return;
        }
        // The full-screen spinner appears only for an empty list. A refresh over existing rows
        // relies on the pull header alone, so the rows stay visible.
        if (presenter.getMessages().isEmpty()) {
            loadingView.showLoading();
        }
        presenter.refresh();
    }

    private void loadMoreMessages() {
        presenter.loadMore();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // The popup gets the list position minus one as the message index, and its delete callback
        // passes that index to the presenter.
        new MessagePopWindow(getContext(), position - 1, new MessagePopWindow.OnDeleteListener() {
            @Override
            public void onDelete(int position) {
                presenter.deleteMessage(position);
            }
        }).show(Gravity.LEFT, view);
        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
    }

    /**
     * 点击消息，带标题的消息进入圈子公示页，其余进入圈子详情。
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CrashTrail.getInstance().onItemClickEnter(view, position, this);
        // Header rows shift the adapter positions, so they are subtracted. The bounds check then
        // ignores taps on the header or on anything past the last message.
        int p = position - listView.getHeaderViewsCount();
        if (p >= 0 && presenter.getMessages() != null && p < presenter.getMessages().size()) {
            CircleMessage msg = presenter.getMessages().get(p);
            String circleId = msg.getCircleId();
            if (msg.isTitled()) {
                openNoticeActivity(msg);
            } else {
                // An untitled message whose circle id is the string "0" opens nothing.
                if (!"0".equals(circleId)) {
                    Intent intent = new Intent(this, CircleDetailActivity.class);
                    intent.putExtra("source", "message_list");
                    intent.putExtra("circle_id", circleId);
                    startActivity(intent);
                }
            }
        }
    }

    private void openNoticeActivity(CircleMessage msg) {
        Intent intent = new Intent(mContext, CircleNoticeActivity.class);
        intent.putExtra("circle_id", msg.getCircleId());
        // The notice screen receives the message's manager flag, so it does not have to look up
        // the user's role itself.
        intent.putExtra("is_circle_creator_or_master", msg.isManager());
        startActivity(intent);
    }

    // ------------------ 圈子申请相关  --------------------
    private void togglePopup() {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(this);
            initPopupViews();
            popupWindow.setContentView(popupView);
            // It fills the screen so the dimming view covers the whole list and catches taps
            // outside the content.
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            // A background drawable is set so that outside touches and the back key can dismiss a
            // focusable PopupWindow on older platform versions.
            popupWindow.setBackgroundDrawable(new ColorDrawable());
        }
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(listView, Gravity.LEFT, 0, 0);
            showPopupAnimation();
        } else {
            popupWindow.dismiss();
        }
    }

    private void initPopupViews() {
        // The layout is inflated with a null parent because the PopupWindow becomes its container
        // through setContentView.
        popupView = LayoutInflater.from(this).inflate(R.layout.apply_circle_master_popup, null);
        alphaView = popupView.findViewById(R.id.alpha);
        alphaView.setOnClickListener(this);

        agreeApplyView = (TextView) popupView.findViewById(R.id.agree_apply);
        agreeApplyView.setOnClickListener(this);
        refuseApplyView = (TextView) popupView.findViewById(R.id.refuse_apply);
        refuseApplyView.setOnClickListener(this);
        cancelView = (TextView) popupView.findViewById(R.id.cancel);
        cancelView.setOnClickListener(this);
    }

    private void showPopupAnimation() {
        final View contentView = popupView.findViewById(R.id.content);
        // The content slides in while the dimming layer fades from fully clear to half opacity
        // over 300 ms. fillAfter keeps both at their end state instead of snapping back.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.feedlist_more_dialog_enter_animation);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(true);
        contentView.startAnimation(animation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.5f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setFillAfter(true);
        alphaView.setBackgroundColor(XApplication.getXResource().getColor(R.color.aa000000));
        alphaView.startAnimation(alphaAnimation);
    }

    /**
     * Plays the reverse of showPopupAnimation, with a shorter 200 ms fade, and dismisses the
     * window only when the fade ends, so both animations are seen.
     */
    private void hidePopupAnimation() {
        final View contentView = popupView.findViewById(R.id.content);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.feedlist_more_dialog_exit_animation);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setFillAfter(true);
        contentView.startAnimation(animation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0.0f);
        alphaAnimation.setDuration(200);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaView.setBackgroundColor(XApplication.getXResource().getColor(R.color.aa000000));
        alphaView.startAnimation(alphaAnimation);
        // The listener is attached after startAnimation, but the animation only starts on the next
        // frame, so onAnimationEnd still reaches it and dismisses the popup.
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * A tap on the dimmed area or on cancel closes the popup without calling the presenter.
     */
    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.alpha:
            case R.id.cancel:
                hidePopupAnimation();
                break;
            case R.id.agree_apply:
                // The presenter acts on the row stored in selectedPosition. The list is redrawn
                // before the popup closes, so the row's new state is in place as it becomes
                // visible.
                presenter.acceptApply();
                adapter.notifyDataSetChanged();
                hidePopupAnimation();
                break;
            case R.id.refuse_apply:
                presenter.rejectApply();
                adapter.notifyDataSetChanged();
                hidePopupAnimation();
                break;
        }
    }

    /**
     * When opened from a notification, the title-bar back action starts the tab screen and
     * finishes this activity instead of taking the default back path; onBackPressed below does the
     * same for the system back key.
     */
    @Override
    protected void onBackClick() {
        if (getIntent().getBooleanExtra("from_notification", false)) {
            Intent intent = new Intent(this, FragmentTabsActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackClick();
        }
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("from_notification", false)) {
            Intent intent = new Intent(this, FragmentTabsActivity.class);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Renders each CircleMessage as a row with an avatar, text, a time, an optional operate button
     * or spinner, and an extra info line.
     */
    private class CircleMessageAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<CircleMessage> circleMessages;

        public CircleMessageAdapter(Context context, List<CircleMessage> circleMessages) {
            this.inflater = LayoutInflater.from(context);
            this.circleMessages = circleMessages;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty, so the ListView shows no rows instead of failing.
            return circleMessages == null ? 0 : circleMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return circleMessages == null ? null : circleMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they are not stable across refreshes that reorder or
            // remove messages.
            return position;
        }

        /**
         * Row views are inflated only when the ListView has no recycled view to reuse. Their
         * children are looked up once and cached in a ViewHolder tag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.circle_msg_list_item, null);
                holder = new ViewHolder();
                holder.avatarView = (CircleView) convertView.findViewById(R.id.news_photo);
                holder.contentView = (CustomTextView) convertView.findViewById(R.id.news_content);
                holder.timeView = (TextView) convertView.findViewById(R.id.news_time);
                holder.photoGridView = (GridItemView) convertView.findViewById(R.id.associated_photo);
                holder.operateView = (TextView) convertView.findViewById(R.id.operate_tv);
                holder.extraInfoView = (TextView) convertView.findViewById(R.id.extra_info);
                holder.operateProgressView = (ImageView) convertView.findViewById(R.id.operate_ing);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            bindView(holder, position);
            return convertView;
        }

        /**
         * Recycled rows keep whatever an earlier message set, so each branch below resets
         * visibility, listeners, text limits and animations for the state it shows.
         */
        private void bindView(ViewHolder holder, final int position) {
            final CircleMessage msg = circleMessages.get(position);

            if (msg.getSender() != null) {
                holder.avatarView.setVisibility(View.VISIBLE);
                // The old bitmap is cleared before the async load, so a recycled row does not
                // briefly show the previous sender's avatar.
                holder.avatarView.setImageBitmap(null);
                holder.avatarView.setLevel(msg.getSender().getLevel());
                ImageLoader.INSTANCE.displayImage(
                        CircleMessageActivity.this,
                        holder.avatarView,
                        msg.getSender().getAvatar(),
                        ImageOptions.avatarOptions(),
                        null);
                // The sender's user id is stored on the view, and the click handler reads it from
                // the tag when tapped, so it opens the profile of the message currently bound to
                // the row.
                holder.avatarView.setTag(R.id.circle_message_avator, msg.getSender().getUserId());
                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, CircleMessageActivity.class);
                        String tag = (String) view.getTag(R.id.circle_message_avator);
                        Intent intent = new Intent(CircleMessageActivity.this, ProfileInfoFragmentActivity.class);
                        intent.putExtra("profile_identity_type", 0);
                        intent.putExtra("profile_identity_value", tag);
                        startActivity(intent);
                    }
                });
            } else {
                holder.avatarView.setVisibility(View.INVISIBLE);
            }
            // The photo grid is emptied and hidden for every row; nothing in this binding fills
            // it.
            holder.photoGridView.clear();
            holder.photoGridView.setVisibility(View.GONE);
            holder.timeView.setText(DateUtils2.formatPastTime(msg.getNotifyTime(), CircleMessageActivity.this));
            // Only special sub-type messages get an operate area. A special kind gets a live
            // button, ROLE_VISITOR a disabled handled label, and ROLE_MEMBER a spinning progress
            // icon in place of the button.
            if (msg.getSubType() == CircleMessage.SUB_TYPE_SPECIAL) {
                if (msg.getKind() == CircleMessage.KIND_SPECIAL) {
                    holder.operateView.setBackgroundResource(R.drawable.btn_shape_bg_follow);
                    holder.operateView.setTextColor(XApplication.getXResource().getColor(R.color.dd191d));
                    holder.operateView.setVisibility(View.VISIBLE);
                    holder.operateView.setText(R.string.operate);
                    holder.operateView.setEnabled(true);
                    holder.operateView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CrashTrail.getInstance().onClickEventEnter(view, CircleMessageActivity.class);
                            // A tap is ignored while another apply is still processing, so only
                            // one application can be in flight at a time.
                            if (presenter.isNoPendingApply()) {
                                // The tapped row is stored before the popup opens because
                                // acceptApply and rejectApply take no argument; the presenter reads
                                // the target row back through getCount.
                                selectedPosition = position;
                                togglePopup();
                            }
                        }
                    });
                    // The spinner is stopped and hidden in case this recycled row last showed an
                    // apply in progress.
                    holder.operateProgressView.clearAnimation();
                    holder.operateProgressView.setVisibility(View.GONE);
                } else if (msg.getKind() == CircleMessage.ROLE_VISITOR) {
                    holder.operateView.setVisibility(View.VISIBLE);
                    holder.operateView.setBackgroundResource(R.drawable.apply_for_circle_master_dealed);
                    holder.operateView.setTextColor(XApplication.getXResource().getColor(R.color.white));
                    holder.operateView.setText(R.string.dealed);
                    holder.operateView.setOnClickListener(null);
                    holder.operateView.setEnabled(false);
                    holder.operateProgressView.clearAnimation();
                    holder.operateProgressView.setVisibility(View.GONE);
                } else if (msg.getKind() == CircleMessage.ROLE_MEMBER) {
                    holder.operateView.setVisibility(View.GONE);
                    holder.operateView.setOnClickListener(null);
                    holder.operateProgressView.setVisibility(View.VISIBLE);
                    // The in-progress state hides the button and clears its listener, so the row
                    // cannot be tapped again until the presenter changes its kind.
                    holder.operateProgressView.startAnimation(AnimationUtils.loadAnimation(CircleMessageActivity.this,
                            R.anim.comment_sending));
                }
            } else {
                // Every other sub-type shows neither the button nor the spinner, and any listener
                // left by a recycled row is removed.
                holder.operateView.setVisibility(View.GONE);
                holder.operateView.setOnClickListener(null);
                holder.operateProgressView.clearAnimation();
                holder.operateProgressView.setVisibility(View.GONE);
            }

            // A titled message shows its title as the main text, and its HTML content is stripped
            // to plain text and capped at two lines in the extra info line.
            if (msg.isTitled()) {
                holder.contentView.setContent(msg.getTitle());
                holder.extraInfoView.setVisibility(View.VISIBLE);
                holder.extraInfoView.setText(Html.fromHtml(msg.getContent()).toString());
                holder.extraInfoView.setMaxLines(2);
            } else {
                // An untitled message without a sender is shown with an empty nick name.
                holder.contentView.setReplyContent(msg.getSender() != null ? msg.getSender().getNickName() : "",
                        msg.getContent(), "MESSAGE_CIRCLE");
                if (!TextUtils.isEmpty(msg.buildNotification())) {
                    // The line cap is lifted again because this view may have been recycled from a
                    // titled row that set two lines.
                    holder.extraInfoView.setMaxLines(Integer.MAX_VALUE);
                    holder.extraInfoView.setVisibility(View.VISIBLE);
                    holder.extraInfoView.setText(msg.buildNotification());
                } else {
                    holder.extraInfoView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Holds each row's child views, so bindView never calls findViewById on a recycled row.
         */
        class ViewHolder {
            private CircleView avatarView;
            private CustomTextView contentView;
            private TextView timeView;
            private GridItemView photoGridView;
            private TextView operateView;
            private TextView extraInfoView;
            private ImageView operateProgressView;
        }
    }

    /**
     * The finish trace is recorded after the base finish runs, including the finish from the login
     * redirect in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    public void onPause() {
        // Pause, resume, start and stop each report to ActivityInfo around the base lifecycle
        // call; resume and start bracket it with a begin and an end trace.
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
