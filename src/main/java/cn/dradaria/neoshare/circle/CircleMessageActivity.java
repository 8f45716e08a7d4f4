/*
 * Shows the user's circle messages in a pull-to-refresh list and lets a circle master agree to or
 * refuse pending master applications. Pages are requested through MessageDispatcher, and its
 * asynchronous results pass through messageListener into the handler, which updates the shared
 * messages list and the adapter. The state field lets only one load run at a time, and canApply
 * lets only one apply run at a time. Tapping an item's operate button stores its index in
 * applyPosition and opens a popup. The popup's buttons call CircleService, and circleCallback
 * turns each reply into a handler code that updates that same index.
 */
package cn.dradaria.neoshare.circle;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.statistics.Statistics;
import cn.dradaria.neoshare.message.MessageDispatcher;
import cn.dradaria.neoshare.message.MessageDispatcher.MessageListener;
import cn.dradaria.neoshare.message.MessageManager;
import cn.dradaria.neoshare.message.model.MessageItem;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.TimeFormatter;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.GridItemView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView.RefreshListener;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the popup's agree, refuse, cancel and dimmed-background views,
 * and as the item click listener for the list rows.
 */
public class CircleMessageActivity extends AbstractActivity implements
        OnClickListener, OnItemClickListener {
    /**
     * The tag passed to CommonUtils.notifyDataChanged when an apply reply carries message code
     * "900010".
     */
    private static final String CIRCLE_SERVICE = "fetch_circle_square_all_circle";

    PullToRefreshListView listView;

    /**
     * Backs the adapter directly, since MessageAdapter keeps this same list. It is changed only in
     * handleMessage and onClick, so both run on the thread that owns the handler.
     */
    List<MessageItem> messages = new ArrayList<MessageItem>();

    private MessageAdapter adapter;

    private LoadingView loadingView;

    /**
     * Idle means no page request is outstanding. refresh and loadMore record which kind is in
     * flight, so that the "messages loaded" case knows whether to replace or append.
     */
    private enum LoadState {
        Idle, refresh, loadMore
    }

    private LoadState state = LoadState.Idle;

    /**
     * Pull-down triggers a refresh and pull-up triggers a load of more messages. Load more is only
     * reachable once the list mode has been switched to BOTH.
     */
    private RefreshListener listListener = new RefreshListener() {
        @Override
        public final void onRefresh() {
            refreshMessages();
        }

        @SuppressWarnings("boxing")
        @Override
        public final void onLoadMore() {
            // A load-more that arrives while another load is running is dropped. The cursor is the
            // time of the last item shown, for example 1500 if the last message has time 1500. An
            // empty list sends 0, the same cursor a refresh uses.
            if (state == LoadState.Idle) {
                state = LoadState.loadMore;
                loadMessages(messages.size() > 0 ? messages.get(
                        messages.size() - 1).getTime() : 0);
            }

        }
    };

    /**
     * The shared dispatcher that fetches pages. onCreate registers messageListener on it, so
     * replies come back to this activity.
     */
    private MessageDispatcher messageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent is read before the base class runs. If the base class's onCreate has already
        // finished the activity, nothing else is set up.
        final Intent intent = getIntent();
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        final boolean fromInNotification = intent.getBooleanExtra(
                "from_notification", false);
        if (fromInNotification) {
            Statistics.instance.onNotificationOpened();
        }
        setContentView(R.layout.circle_message_list);
        messageManager = MessageDispatcher.getInstance();
        // Must be registered before refreshMessages, otherwise the first page's reply would have
        // no listener to deliver it.
        messageManager.setListener(messageListener);

        showBackView();
        setTitleText(R.string.circle);

        listView = (PullToRefreshListView) findViewById(R.id.circle_list_view);
        listView.setOnRefreshListener(listListener);
        // The list starts with pull-down only. The "messages loaded" case enables load-more once
        // enough items exist.
        listView.setMode(Mode.PULL_FROM_START);
        listView.setOnItemClickListener(this);

        adapter = new MessageAdapter(this, messages);
        listView.setAdapter(adapter);

        loadingView = (LoadingView) findViewById(R.id.loading_view);

        refreshMessages();
    }

    /**
     * Starts a reload from the newest message. It sets state to refresh, so the result replaces
     * the list instead of extending it.
     */
    private void refreshMessages() {
        if (state != LoadState.Idle) {
            return;
        }
        // A refresh is also dropped while an apply is processing, because its result is matched to
        // the item by list position.
        if (!adapter.canApply()) {
            // Stops the pull indicator that triggered this call, because no request will come back
            // to stop it.
            listView.onRefreshComplete();
            return;
        }

        state = LoadState.refresh;

        // Clears the stored circle-message count before reloading.
        MessageManager.INSTANCE.removeCount("key_circle_message_count");
        MessageManager.INSTANCE.resetCount(133);

        // The full-screen loading view is shown only when there is nothing to display. A pull-down
        // over existing items relies on the list's own indicator.
        if (messages.isEmpty()) {
            loadingView.showLoading();
        }

        // A time of 0 asks for the first, newest page.
        loadMessages(0);

    }

    @SuppressWarnings("boxing")
    private void loadMessages(long time) {
        // Returns at once. The page or the failure arrives later through messageListener.
        messageManager.requestMessages(time);
    }

    /**
     * Repackages each dispatcher callback as a handler message whose what is the action code. A
     * null payload goes as an empty message, so the handling runs on the handler's thread instead
     * of the caller's.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public final void onMessage(int action, Object obj) {
            Message message = handler.obtainMessage();
            if (obj == null) {
                handler.sendEmptyMessage(action);
            } else {
                message.what = action;
                message.obj = obj;
                handler.sendMessage(message);
            }
        }
    };

    /**
     * List index of the master-apply item whose popup was opened. onClick reads it to choose the
     * item, and circleCallback copies it into every result message. Since canApply allows only one
     * processing item, one index is enough.
     */
    int applyPosition;

    private Handler handler = new Handler() {
        @SuppressWarnings("boxing")
        @Override
        public final void handleMessage(Message msg) {
            // The codes come from MessageDispatcher (1 and 10) and from circleCallback (17 to 23).
            // Every code from 17 to 23 except 17 carries the item index as an Integer in obj.
            switch (msg.what) {
                case 1: // loading failed
                    // A failed load keeps the items already shown. An empty list gets the
                    // network-error page, and a non-empty list gets only a toast.
                    loadingView.setVisibility(View.GONE);
                    listView.onRefreshComplete();
                    if (messages.isEmpty()) {
                        loadingView.showNetworkError();
                    } else {
                        ToastUtil.show(R.string.network_not_connected);
                    }
                    state = LoadState.Idle;
                    break;
                case 10: // messages loaded
                    loadingView.dismiss();
                    listView.onRefreshComplete();
                    if (msg.obj != null) {
                        @SuppressWarnings("unchecked")
                        ArrayList<MessageItem> items = (ArrayList<MessageItem>) msg.obj;

                        // A refresh replaces the contents and a load-more appends to them. A reply
                        // that arrives while state is Idle is ignored, although the mode and
                        // empty-text logic below still runs.
                        if (state == LoadState.refresh) {
                            messages.clear();
                            messages.addAll(items);
                        } else if (state == LoadState.loadMore) {
                            messages.addAll(items);
                        }
                    }
                    // The threshold uses the total count, not the size of the last page. For
                    // example, a first page of 12 gives PULL_FROM_START plus the no-more-data
                    // footer. A total of 18 or more, such as 36 after a load-more, enables pulling
                    // in both directions.
                    int size = messages.size();
                    if (size == 0) {
                        listView.setMode(Mode.PULL_FROM_START);
                        loadingView.showEmptyText(R.string.no_circle_msg);
                    } else if (size < 18) {
                        listView.setMode(Mode.PULL_FROM_START);
                        listView.showNoMoreData();
                    } else {
                        listView.setMode(Mode.BOTH);
                    }

                    // Must be reset after each reply, or every later refresh and load-more would
                    // be ignored.
                    state = LoadState.Idle;

                    adapter.notifyDataSetChanged();

                    break;

                // A successful agree or refuse only marks the item handled locally, so its button
                // shows the handled text and is disabled. No reload is made.
                case 17: // apply handled
                    /** 修改消息的状态 只需改本地的 */
                    int position = (Integer) msg.obj;
                    MessageItem messageItem = messages.get(position);
                    messageItem.setStatus(MessageItem.STATUS_HANDLED);
                    adapter.notifyDataSetChanged();
                    break;
                // Each failure code from here down shows its own toast and puts the item back to
                // pending. This brings back the operate button and clears the processing state
                // that canApply checks.
                case 18: // operation failed
                    ToastUtil.show(R.string.operate_fail);
                    int failedPosition = (Integer) msg.obj;
                    messages.get(failedPosition).setStatus(MessageItem.STATUS_PENDING);
                    adapter.notifyDataSetChanged();
                    break;
                case 19: // circle is full
                    ToastUtil.show(R.string.circle_mem_full);
                    int fullPosition = (Integer) msg.obj;
                    messages.get(fullPosition).setStatus(MessageItem.STATUS_PENDING);
                    adapter.notifyDataSetChanged();
                    break;
                case 20: // no right
                    ToastUtil.show(R.string.user_have_not_right);
                    int noRightPosition = (Integer) msg.obj;
                    messages.get(noRightPosition).setStatus(MessageItem.STATUS_PENDING);
                    adapter.notifyDataSetChanged();
                    break;
                case 21: // user not in circle
                    ToastUtil.show(R.string.user_not_in_circle);
                    int noPosition = (Integer) msg.obj;
                    messages.get(noPosition).setStatus(MessageItem.STATUS_PENDING);
                    adapter.notifyDataSetChanged();
                    break;
                case 22: // data verification failed
                    ToastUtil.show(R.string.data_verify_fail);
                    int failPosition = (Integer) msg.obj;
                    messages.get(failPosition).setStatus(MessageItem.STATUS_PENDING);
                    adapter.notifyDataSetChanged();
                    break;
                case 23: // master of too many circles
                    ToastUtil.show(R.string.agree_master_apply_more_than_three_circle);
                    int threePosition = (Integer) msg.obj;
                    messages.get(threePosition).setStatus(MessageItem.STATUS_PENDING);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Parses the raw reply for the agree and refuse requests. An error code of 1 means success,
     * and any other reply is classified by its message string. For example, an agree reply with
     * message "900002" becomes code 19 and shows the circle-full toast.
     */
    private ServiceCallback circleCallback = new ServiceCallback() {

        @SuppressWarnings("boxing")
        @Override
        public void onSuccess(String key, String tag) {
            Message m = handler.obtainMessage();
            if ("agree_circle_master_apply".equals(tag)) {
                JsonBaseParser response = new JsonBaseParser();
                response.onRawResponse(key);
                if (response.getErrorCode() == 1) {
                    m.what = 17;
                    m.obj = applyPosition;
                } else if ("900004".equals(response.getMessage())) {
                    m.obj = applyPosition;
                    m.what = 21;
                } else if ("900002".equals(response.getMessage())) {
                    m.obj = applyPosition;
                    m.what = 19;
                } else if ("900005".equals(response.getMessage())) {
                    m.obj = applyPosition;
                    m.what = 20;
                } else if ("1002".equals(response.getMessage())) {
                    m.obj = applyPosition;
                    m.what = 22;
                } else if ("900010".equals(response.getMessage())) {
                    // This branch only notifies listeners of CIRCLE_SERVICE. It sets neither what
                    // nor obj on the message sent at the end.
                    CommonUtils.notifyDataChanged(XApplication.getContext(), CIRCLE_SERVICE);
                } else if ("900012".equals(response.getMessage())) {
                    m.obj = applyPosition;
                    m.what = 23;
                } else {
                    m.obj = applyPosition;
                    m.what = 18;
                }
            } else if ("refuse_circle_master_apply"
                    .equals(tag)) {
                JsonBaseParser response = new JsonBaseParser();
                response.onRawResponse(key);
                if (response.getErrorCode() == 1) {
                    m.what = 17;
                    m.obj = applyPosition;
                } else if ("900004".equals(response.getMessage())) {
                    m.what = 21;
                    m.obj = applyPosition;
                } else if ("900005".equals(response.getMessage())) {
                    m.obj = applyPosition;
                    m.what = 20;
                } else if ("1002".equals(response.getMessage())) {
                    m.obj = applyPosition;
                    m.what = 22;
                } else if ("900010".equals(response.getMessage())) {
                    CommonUtils.notifyDataChanged(XApplication.getContext(), CIRCLE_SERVICE);
                } else {
                    m.obj = applyPosition;
                    m.what = 18;
                }
            }
            // Sent whatever the tag is. A message whose what stays at the obtained default reaches
            // the handler's default case.
            m.sendToTarget();
        }

        @Override
        public void onError(ServiceError error, String tag) {
            if ("agree_circle_master_apply".equals(tag)
                    || "refuse_circle_master_apply"
                            .equals(tag)) {
                Message m = handler
                        .obtainMessage(18);
                m.obj = applyPosition;
                m.sendToTarget();
            }
        }

    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Header rows count in the adapter position, so they are subtracted before indexing
        // messages. Clicks on the headers, and any out-of-range index, are ignored.
        position -= listView.getHeaderViewsCount();
        if (position >= 0 && messages != null && position < messages.size()) {
            MessageItem item = messages.get(position);
            String circleId = item.getCircleId();
            // Only circle-type messages whose circle id is not "0" open the circle detail screen.
            if (!"0".equals(circleId)) {
                if (MessageItem.TYPE_CIRCLE == item.getType()) {
                    Intent intent = new Intent(CircleMessageActivity.this,
                            CircleDetailActivity.class);
                    intent.putExtra("circle_id", circleId);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Renders one row per message. Since items is the activity's messages list,
     * notifyDataSetChanged is all that is needed after any status change.
     */
    final class MessageAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private List<MessageItem> items;

        protected ImageLoader imageLoader = ImageLoaderHolder.getImageLoader();

        public MessageAdapter(Context context, List<MessageItem> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @SuppressWarnings("boxing")
        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Scans the whole messages list and returns false as soon as any item is processing. This
         * is what limits apply work to one item at a time.
         */
        private boolean canApply()
        {
        	for (MessageItem messageItem : messages)
        	{
        		if (messageItem.getStatus() == MessageItem.STATUS_PROCESSING)
        		{
        			return false;
        		}
        	}
        	return true;
        }
        
        /**
         * Rows are recycled through the ViewHolder in the view's tag. Every branch below therefore
         * sets each view it touches, so nothing carries over from the row's previous message.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.circle_msg_list_item, null);
                holder = new ViewHolder();
                holder.avatarView = (CircleView) view
                        .findViewById(R.id.news_photo);
                holder.contentView = (CustomTextView) view
                        .findViewById(R.id.news_content);
                holder.timeView = (TextView) view.findViewById(R.id.news_time);
                holder.attachmentGrid = (GridItemView) view
                        .findViewById(R.id.associated_photo);
                holder.operateView = (TextView) view
                        .findViewById(R.id.operate_tv);
                holder.extraView = (TextView) view
                        .findViewById(R.id.extra_info);
                holder.operateProgress = (ImageView) view.findViewById(R.id.operate_ing);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            MessageItem item = items.get(position);
            if (item.getUser() != null) {
                holder.avatarView.setVisibility(View.VISIBLE);
                // Clears the recycled bitmap before the asynchronous load, so the previous row's
                // avatar is not shown while the new one loads.
                holder.avatarView.setImageBitmap(null);
                holder.avatarView.setUserType(item.getUser().getUserType());
                imageLoader.displayImage(item.getUser().getAvatarUrl(), holder.avatarView,
                        CommonUtils.getAvatarOptions(), null);
                // The user id is kept on the view, and the click listener reads it back when it
                // opens that user's profile.
                holder.avatarView.setTag(item.getUser().getUserId());
                holder.avatarView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String userId = (String) view.getTag();
                        Intent intent = new Intent(CircleMessageActivity.this,
                                ProfileInfoFragmentActivity.class);
                        intent.putExtra(
                                "profile_identity_type",
                                0);
                        intent.putExtra(
                                "profile_identity_value",
                                userId);
                        startActivity(intent);
                    }
                });
            } else {
                holder.avatarView.setVisibility(View.INVISIBLE);
            }
            // An item without a user is shown with an empty nick name.
            holder.contentView.setMessageText("MESSAGE_CIRCLE",
                    item.getUser() != null ? item.getUser().getNickName() : "",
                    item.getContent());
            // This list never shows attachments, so the grid is always emptied and hidden.
            holder.attachmentGrid.clear();
            holder.attachmentGrid.setVisibility(View.GONE);
            holder.timeView.setText(TimeFormatter.format(item.getTime(),
                    CircleMessageActivity.this));
            // Only master-apply messages get the operate area. Its look depends on the status:
            // pending shows a clickable button, handled shows disabled text, and processing shows
            // an animated progress image.
            if (item.getType() == MessageItem.TYPE_MASTER_APPLY) {
                if (item.getStatus() == MessageItem.STATUS_PENDING) {
                    holder.operateView.setVisibility(View.VISIBLE);
                    holder.operateView.setText(R.string.operate);
                    holder.operateView.setEnabled(true);
                    holder.operateView.setOnClickListener(new OnClickListener() {

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onClick(View v) {
                        	// only one apply may be processed at a time
                        	if (canApply())
                        	{
                            // Records which row the popup is acting on before showing it. The
                            // agree and refuse handlers and circleCallback all rely on this index.
                            applyPosition = position;
                            showPopupMenu();
                        	}
                        }
                        
                        // Builds the one popup on first use and reuses it afterwards. All four of
                        // its clickable views route to the activity's onClick.
                        private void showPopupMenu() {
                            if (popupWindow == null) {
                                popupWindow = new PopupWindow(
                                        CircleMessageActivity.this);
                                popupView = LayoutInflater
                                        .from(CircleMessageActivity.this)
                                        .inflate(R.layout.apply_circle_master_popup, null);
                                alphaView = popupView
                                		.findViewById(R.id.alpha);
                                alphaView
                                        .setOnClickListener(CircleMessageActivity.this);
                                agreeButton = (TextView) popupView
                                        .findViewById(R.id.agree_apply);
                                agreeButton
                                        .setOnClickListener(CircleMessageActivity.this);
                                refuseButton = (TextView) popupView
                                        .findViewById(R.id.refuse_apply);
                                refuseButton
                                        .setOnClickListener(CircleMessageActivity.this);
                                cancelButton = (TextView) popupView
                                        .findViewById(R.id.cancel);
                                cancelButton
                                        .setOnClickListener(CircleMessageActivity.this);

                                popupWindow.setContentView(popupView);
                                popupWindow.setWidth(LayoutParams.MATCH_PARENT);
                                popupWindow
                                        .setHeight(LayoutParams.MATCH_PARENT);
                                popupWindow.setFocusable(true);
                                popupWindow.setOutsideTouchable(true);
                                // Gives the popup a background drawable so that, together with
                                // focusable and outside-touchable, it can be dismissed by touches
                                // outside it and the back key.
                                popupWindow.setBackgroundDrawable(new ColorDrawable());
                               
                            }
                            // Shows the popup if it is hidden and dismisses it if it is already
                            // showing. Showing slides the content in and fades the backdrop from 0
                            // to 0.5 alpha over 300 ms, and fill-after keeps the dim in place.
                            if (!popupWindow.isShowing()) {
                                popupWindow.showAtLocation(listView, Gravity.LEFT,
                                        0, 0);
                                View contentView = popupView.findViewById(R.id.content);
                                Animation bottom2up = AnimationUtils.loadAnimation(CircleMessageActivity.this, R.anim.feedlist_more_dialog_enter_animation);
                    			bottom2up.setInterpolator(new AccelerateDecelerateInterpolator());
                    			bottom2up.setFillAfter(true);
                				contentView.startAnimation(bottom2up);
     
                				AlphaAnimation alphaAnim = new AlphaAnimation(0.0F, 0.5f);
                				alphaAnim.setDuration(300L);
                				alphaAnim.setFillAfter(true);
                				alphaView.setBackgroundColor(XApplication.getXResource().getColor(R.color.aa000000));
                				alphaView.startAnimation(alphaAnim);
                            } else {
                                popupWindow.dismiss();
                            }
                        }

                    });
                    // Clears any spinner animation left from the recycled row's earlier state.
                    holder.operateProgress.clearAnimation();
                    holder.operateProgress.setVisibility(View.GONE);
                } else if (item.getStatus() == MessageItem.STATUS_HANDLED) {
                    holder.operateView.setVisibility(View.VISIBLE);
                    holder.operateView.setText(R.string.dealed);
                    holder.operateView.setOnClickListener(null);
                    holder.operateView.setEnabled(false);
                    holder.operateProgress.clearAnimation();
                    holder.operateProgress.setVisibility(View.GONE);
                } else if (item.getStatus() == MessageItem.STATUS_PROCESSING) {
                    // While a request is in flight the button is hidden and cannot be clicked, and
                    // the progress image runs its animation instead.
                    holder.operateView.setVisibility(View.GONE);
                    holder.operateView.setOnClickListener(null);
                    holder.operateProgress.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(
                            CircleMessageActivity.this, R.anim.comment_sending);
                    holder.operateProgress.startAnimation(anim);
                }

            } else {
                // Items that are not master applies hide both the button and the progress image.
                holder.operateView.setVisibility(View.GONE);
                holder.operateView.setOnClickListener(null);
                holder.operateProgress.clearAnimation();
                holder.operateProgress.setVisibility(View.GONE);
            }
            // The extra-info line is shown only when the text is non-empty.
            if (!TextUtils.isEmpty(item.getExtraInfo())) {
                holder.extraView.setVisibility(View.VISIBLE);
                holder.extraView.setText(item.getExtraInfo());
            } else {
                holder.extraView.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Caches the row's child views so getView avoids repeated findViewById calls on recycled
         * rows.
         */
        final class ViewHolder {
            private CircleView avatarView;

            private CustomTextView contentView;

            private TextView timeView;

            private GridItemView attachmentGrid;

            private TextView operateView;

            private TextView extraView;
            
            private ImageView operateProgress;
        }

    }

    /**
     * Created lazily by showPopupMenu, so hidePopupMenu and onClick assume it and popupView
     * already exist.
     */
    PopupWindow popupWindow;

    View popupView;

    TextView agreeButton, refuseButton, cancelButton;
    
    View alphaView;

    /**
     * Plays the reverse of the show animations: the content slides out and the backdrop fades from
     * 0.5 to 0 over 200 ms. The popup is dismissed only when the fade ends, so the exit animation
     * stays visible.
     */
    private void hidePopupMenu() {
    	 View contentView = popupView.findViewById(R.id.content);
         Animation top2Down = AnimationUtils.loadAnimation(CircleMessageActivity.this, R.anim.feedlist_more_dialog_exit_animation);
         top2Down.setInterpolator(new AccelerateDecelerateInterpolator());
         top2Down.setFillAfter(true);
         contentView.startAnimation(top2Down);
         AlphaAnimation alphaAnim = new AlphaAnimation(0.5f, 0.0F);
         alphaAnim.setDuration(200L);
         alphaAnim.setFillAfter(true);
         alphaAnim.setInterpolator(new AccelerateInterpolator());
         alphaView.setBackgroundColor(XApplication.getXResource().getColor(R.color.aa000000));
         alphaView.startAnimation(alphaAnim);
         alphaAnim.setAnimationListener(new AnimationListener() {
			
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
     * Agree and refuse both expect applyPosition to point at an item with a non-null user. They
     * mark that item processing, so canApply blocks further applies until a result code arrives.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.agree_apply:
                /** 首先，操作单个条目。进入进行中状态。 */
                messages.get(applyPosition).setStatus(MessageItem.STATUS_PROCESSING);
                adapter.notifyDataSetChanged();

                hidePopupMenu();
                MessageItem messageItem = messages.get(applyPosition);
                /** 同意 */
                CircleService.INSTANCE.agreeCircleMasterApply(messageItem.getCircleId(), messageItem
                        .getUser().getUserId(), messageItem.getMessageId(), circleCallback);
                break;

            case R.id.refuse_apply:
                /** 首先，操作单个条目。进入进行中状态。 */
                messages.get(applyPosition).setStatus(MessageItem.STATUS_PROCESSING);
                adapter.notifyDataSetChanged();

                hidePopupMenu();
                MessageItem messageItem1 = messages.get(applyPosition);
                /** 拒绝 */
                CircleService.INSTANCE.refuseCircleMasterApply(messageItem1.getCircleId(), messageItem1
                 .getUser().getUserId(), "", messageItem1.getMessageId(), circleCallback);
                break;

            // Cancel and a tap on the dimmed background only close the popup, and the item stays
            // pending.
            case R.id.cancel:
            case R.id.alpha:
                hidePopupMenu();
                break;
        }
    }
}
