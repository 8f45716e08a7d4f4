/*
 * Shows up to three recommended circles, each with a join button, plus a link to the full circle
 * list. requestRecommendCircles asks CircleService for the list. Replies are parsed in the
 * callback and handed to the handler, which renders them with showCircles, or falls back to the
 * JSON cached in preferences when a reply fails or is empty. A join click marks the item as
 * operating, shows a spinner and calls CircleItem.join; its result comes back to the handler as
 * message 3, 4 or 5, keyed by row position, to restyle that row. Row k of contentLayout shows
 * circleItems.get(k).
 */
package cn.dradaria.neoshare.view;

import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.AppManager;
import cn.dradaria.neoshare.PrefsUtil;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.view.CircleAggregationActivity;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.CircleListCallback;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.parser.CircleListParser;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.TimeFormatter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class RecommendCirclesLayout extends LinearLayout implements View.OnClickListener {

	/**
	 * Serves both as the service request tag and as the preferences key for the cached raw reply,
	 * so the reply saved in onSuccess is what case 2 parses again later.
	 */
	private static final String REQUEST_RECOMMEND_CIRCLES = "request_recommend_circles";
    private LinearLayout contentLayout;
    private LinearLayout lookMoreView;
    /**
     * Holds the whole list last shown, which may be longer than three; only the first three get
     * rows. The message handlers index it by row position.
     */
    private List<CircleItem> circleItems;
    /**
     * Receives onLoaded with the row count, or onLoadFailed when neither a fresh list nor a cached
     * one can be parsed.
     */
    private CircleListCallback listener;

    /**
     * Bound to the looper of the thread that creates the view, so service callbacks post here
     * rather than touching views. what values: 1 fresh list in obj, 2 use the cache, 3 join
     * succeeded, 4 join failed with the error code in obj, 5 join refused with a ready-made
     * message in obj. arg1 carries the row position for 3 to 5.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            
            // Only a non-empty list is shown, and that path breaks out; a null or empty list falls
            // through into case 2.
            case 1:
                if (msg.obj != null) {
                    ArrayList<CircleItem> circleItems = (ArrayList<CircleItem>) msg.obj;
                    if (circleItems.size() > 0) {
                    	showCircles(circleItems);
                    	break;
                    }
                }
                // 没有数据时使用缓存的列表
            case 2:
                String data = PrefsUtil.getString(XApplication.getContext(), REQUEST_RECOMMEND_CIRCLES, "");
                if (!TextUtils.isEmpty(data)) {
                    JsonBaseParser response = new CircleListParser();
                    response.onRawResponse(data);
                    // Error code 1 counts as success, the same test onSuccess uses before it
                    // caches the data.
                    if (response.getErrorCode() == 1 && response.getParsedResult() != null) {
                        ArrayList<CircleItem> circleItems = (ArrayList<CircleItem>) response.getParsedResult();
                        showCircles(circleItems);
                    } else {
                      if (listener != null) {
                    	  listener.onLoadFailed(RecommendCirclesLayout.this);
                       }}
                } else {
                    if (listener != null) {
                        listener.onLoadFailed(RecommendCirclesLayout.this);
                    }
                }
                break;
            case 3:
            	// The size check skips the update if the list was replaced or shrunk while the
            	// join was pending. The row view is found by the same index because rows and items
            	// share positions.
            	int position = msg.arg1;
                if (circleItems.size() > position) {
                    CircleItem circleItem = circleItems.get(position);
                    ToastUtil.showMessage(XApplication.getContext().getString(R.string.join_circle_toast,
                            circleItem.getCircleName()));
                    // Clearing the flag stops bindCircleItem from choosing the spinner for this
                    // item on a later rebind.
                    circleItem.getUser().setOperating(false);
                    showJoinedState((CircleViewHolder) contentLayout.getChildAt(position).getTag());
                }
                break;
            case 4:
                String errorCode = (String) msg.obj;
                final int p = msg.arg1;
                // 1001 sends the user to log in, 900009 means the circle no longer exists, and any
                // other code gets a generic failure toast. The row then returns to a clickable
                // join button.
                if ("1001".equals(errorCode)) {
                    CommonUtils.handleLoginRequired(XApplication.getContext(), "addCurrentUserToCircle");
                } else if ("900009".equals(errorCode)) {
                    ToastUtil.showMessageRes(R.string.circle_not_exist);
                } else {
                    ToastUtil.showMessageRes(R.string.join_failed);
                }
                // As in case 3, the index is checked because the list may have been replaced or
                // cleared before the reply arrives.
                if (circleItems.size() > p) {
                    circleItems.get(p).getUser().setOperating(false);
                    CircleViewHolder holder = (CircleViewHolder) contentLayout.getChildAt(p).getTag();
                    showJoinButton(holder, p);
                }
                break;
            // Reached when a join is refused with 900006 and a duration. The row is reset first,
            // and the dialog's single button only closes it.
            case 5:
                String info = (String) msg.obj;
                final int pos = msg.arg1;
                if (circleItems.size() > pos) {
                    CircleItem item = circleItems.get(pos);
                    item.getUser().setOperating(false);
                    CircleViewHolder hd = (CircleViewHolder) contentLayout.getChildAt(pos).getTag();
                    showJoinButton(hd, pos);
                }
                // The dialog is attached to the foreground activity from AppManager, not to this
                // view's context.
                DialogUtils.newSingleButtonDialog(AppManager.getInstance().getCurrentActivity(), info,
                        XApplication.getXResource().getString(R.string.i_know),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {}
                        });
                break;
            }
        }

    };

    public RecommendCirclesLayout(Context context) {
        super(context);
        initView();
    }

    public RecommendCirclesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RecommendCirclesLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Set this before any reply arrives: showCircles calls onLoaded on it directly, while the
     * failure paths check it for null.
     */
    public final void setListener(CircleListCallback listener) {
        this.listener = listener;
    }

    /**
     * Inflates straight into this LinearLayout. circleItems starts empty, so isCircleListEmpty is
     * true until a list is shown.
     */
    private void initView() {
        inflate(getContext(), R.layout.recommend_circles_layout, this);
        contentLayout = (LinearLayout) findViewById(R.id.content);
        lookMoreView = (LinearLayout) findViewById(R.id.look_more);
        lookMoreView.setOnClickListener(this);
        circleItems = new ArrayList<CircleItem>();
    }

    /**
     * @return 如果圈子列表为空，返回true，否则返回false
     */
    public final boolean isCircleListEmpty() {
        return circleItems.isEmpty();
    }

    /**
     * Asynchronous: results reach the handler, not the caller. An error for this tag goes straight
     * to the cached list through message 2.
     */
    public final void requestRecommendCircles() {
        CircleService.INSTANCE.requestRecommendCircles(REQUEST_RECOMMEND_CIRCLES, new ServiceCallback() {

            @Override
            public void onError(ServiceError serviceError, String tag) {
                if (REQUEST_RECOMMEND_CIRCLES.equals(tag)) {
                    handler.obtainMessage(2).sendToTarget();
                }
            }

            @Override
            public void onSuccess(final String data, String tag) {
            	
                AppLog.d("RecommendCirclesLayout", "-------------->data: " + data);
                String event = REQUEST_RECOMMEND_CIRCLES;
                if (REQUEST_RECOMMEND_CIRCLES.equals(tag)) {
                    CircleListParser parser = new CircleListParser();
                    parser.onRawResponse(data);
                    // Parsing happens here in the callback, and only the parsed list crosses over
                    // to the handler. The raw reply is cached only when the code is 1, so the
                    // cache keeps the last reply that passed.
                    Message msg = handler.obtainMessage();
                    if (parser.getErrorCode() == 1) {
                        PrefsUtil.putString(XApplication.getContext(), event, data);
                        msg.obj = parser.getParsedResult();
                        msg.what = 1;
                    } else {
                        msg.what = 2;
                    }
                    msg.sendToTarget();
                }
            }
        });
    }

    /**
     * Empties the data and every row, then hides the whole layout. A later showCircles inflates
     * rows again and makes the layout visible.
     */
    public final void clearCircles() {
        if (circleItems != null) {
            circleItems.clear();
        }
        contentLayout.removeAllViews();
        lookMoreView.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }

    /**
     * Reuses existing row views. For example, with 3 rows present and 2 items, row 2 is removed
     * and rows 0 and 1 are rebound; with 1 row and 5 items, size is 3, so row 0 is rebound and
     * rows 1 and 2 are inflated. Null or empty input returns early, leaving the current rows
     * untouched and the listener uncalled.
     */
    private void showCircles(List<CircleItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // circleItems is refilled before binding because bindCircleItem reads its size to spot the
        // last row.
        circleItems.clear();
        circleItems.addAll(items);

        final int childCount = contentLayout.getChildCount();
        final int size = Math.min(items.size(), 3);
        if (childCount > size) {
            // Removing from the end downward keeps the lower indexes valid while views are taken
            // out.
            for (int k = childCount - 1; k > size - 1; k--) {
                contentLayout.removeViewAt(k);
            }
        }

        for (int k = 0; k < size; k++) {
            View view;
            if (k <= childCount - 1) {
                view = contentLayout.getChildAt(k);
                bindCircleItem(view, items.get(k), k);
            } else {
                // Inflated with a null parent, so the layout params are given on add: full width,
                // height wrapping the content.
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.recommend_circle_list_item, null);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                contentLayout.addView(view, lp);
                bindCircleItem(view, items.get(k), k);
            }
            // The id is captured in a final local, so the click opens the circle this row showed
            // when it was bound.
            final String circleId = circleItems.get(k).getCircleId();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengEventTracker.CircleListEvents.click();
                    Activity activity = AppManager.getInstance().getCurrentActivity();
                    Intent intent = new Intent(activity, CircleDetailActivity.class);
                    intent.putExtra("circle_id", circleId);
                    activity.startActivity(intent);
                }
            });
        }

        setVisibility(View.VISIBLE);
        // Reports the number of rows shown, at most three, not the size of the list.
        listener.onLoaded(this, size);
    }

    /**
     * Caches child lookups in a CircleViewHolder stored as the view's tag, so rebinding a reused
     * row skips findViewById. The handler reads the same tag to restyle a row after a join reply.
     */
    private void bindCircleItem(View contentView, CircleItem item, int position) {
        CircleViewHolder holder;
        if (contentView.getTag() == null) {
            holder = new CircleViewHolder();
            holder.coverImage = (ImageView) contentView.findViewById(R.id.circle_cover);
            holder.nameText = (TextView) contentView.findViewById(R.id.circle_name);
            holder.descText = (TextView) contentView.findViewById(R.id.circle_desc);
            holder.participateButton = (TextView) contentView.findViewById(R.id.participate_btn);
            holder.loadingImage = (ImageView) contentView.findViewById(R.id.loading);
            holder.dividerView = contentView.findViewById(R.id.divider);

            contentView.setTag(holder);
        } else {
            holder = (CircleViewHolder) contentView.getTag();
        }

        // Only the last visible row (position 2 of 3, or 0 of 1) gets its divider's left margin
        // set to zero.
        if (Math.min(circleItems.size(), 3) == position + 1) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.dividerView
                    .getLayoutParams();
            lp.leftMargin = 0;
            holder.dividerView.setLayoutParams(lp);
        }

        ImageLoader imageLoader = ImageLoaderHolder.getImageLoader();
        String url = item.getCircle().getCover();
        imageLoader.displayImage(url, holder.coverImage, CommonUtils.getCircleCoverOptions(), null);
        holder.nameText.setText(item.getCircleName());
        // The counts become strings by concatenation before they fill the format resource.
        String userNumber = "" + item.getTotalUserCount();
        String topicsNumber = "" + item.getTotalTopicCount();
        String desc = XApplication.getXResource().getString(
                R.string.circle_users_and_topics_num_desc, userNumber, topicsNumber);
        holder.descText.setText(desc);

        // Joined takes priority over operating, so an item with both flags shows as joined.
        // Otherwise a pending join keeps its spinner across rebinds.
        if (item.isJoined()) {
            showJoinedState(holder);
        } else if (item.getUser().isOperating()) {
            showJoiningState(holder);
        } else {
            showJoinButton(holder, position);
        }

    }

    /**
     * INVISIBLE rather than GONE keeps the button's space while the spinner shows. Removing its
     * listener prevents a second join from starting.
     */
    private static void showJoiningState(CircleViewHolder holder) {
        holder.participateButton.setVisibility(View.INVISIBLE);
        holder.participateButton.setOnClickListener(null);
        holder.loadingImage.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(XApplication.getContext(),
                R.anim.comment_sending);
        holder.loadingImage.startAnimation(animation);
    }

    /**
     * Dropping the listener makes the joined label do nothing when tapped, and the spinner is
     * stopped before it is hidden.
     */
    private static void showJoinedState(CircleViewHolder holder) {
        holder.participateButton.setText(R.string.joined);
        holder.participateButton.setBackgroundResource(R.drawable.btn_border_finish);
        holder.participateButton.setVisibility(View.VISIBLE);
        holder.participateButton.setTextColor(XApplication.getXResource().getColor(R.color.white));
        holder.participateButton.setOnClickListener(null);
        holder.loadingImage.clearAnimation();
        holder.loadingImage.setVisibility(View.GONE);
    }

    /**
     * Binds a new ParticipateClickListener carrying this row's position each time, replacing any
     * earlier one.
     */
    private void showJoinButton(CircleViewHolder holder, int position) {
        holder.participateButton.setText(R.string.participatein);
        holder.participateButton.setBackgroundResource(R.drawable.btn_border_operate);
        holder.participateButton.setTextColor(XApplication.getXResource().getColor(R.color.black));
        holder.participateButton.setVisibility(View.VISIBLE);
        holder.participateButton.setOnClickListener(new ParticipateClickListener(position, holder));
        holder.loadingImage.clearAnimation();
        holder.loadingImage.setVisibility(View.GONE);
    }

    /**
     * Only the look-more link is registered with this listener; rows and join buttons have their
     * own listeners.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.look_more:
                Activity activity = AppManager.getInstance().getCurrentActivity();
                Intent intent = new Intent(activity, CircleAggregationActivity.class);
                activity.startActivity(intent);
                break;
        }
    }

    /**
     * Per-row view references, kept as the row view's tag.
     */
    final class CircleViewHolder {
        public ImageView coverImage;
        public TextView nameText;
        public TextView descText;
        public TextView participateButton;
        public ImageView loadingImage;
        public View dividerView;
    }

    /**
     * Remembers the row position and holder from bind time. The position indexes circleItems on
     * click and is echoed back in arg1, so the handler finds the same row.
     */
    final class ParticipateClickListener implements View.OnClickListener {
        int position;
        CircleViewHolder holder;

        public ParticipateClickListener(int position, CircleViewHolder holder) {
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // The flag is set before the request, so a rebind during the wait keeps showing the
            // spinner.
            CircleItem item = circleItems.get(position);
            item.getUser().setOperating(true);
            showJoiningState(holder);
            CircleItem.Callback callback = new CircleItem.Callback() {

                @Override
                public void onResult(String errorCode, Object... obj) {
                    // Builds only a Message here; the handler does all the view work on its own
                    // thread.
                    Message msg = handler.obtainMessage();
                    if (!TextUtils.isEmpty(errorCode)) {

                        // Error 900006 with a Long in obj[0] builds a message from two parts:
                        // times[0] fills the day text and times[1] the hour text, and a zero part
                        // is left out. For example, {2, 0} gives only the day text, wrapped by
                        // join_circle_forbidden. Other codes, or 900006 without a Long, go to case
                        // 4.
                        if ("900006".equals(errorCode) && obj.length > 0 && obj[0] instanceof Long) {
                            int[] times = TimeFormatter.toDaysAndHours((Long) obj[0]);
                            String forbiddenMsg = "";
                            if (times[0] > 0) {
                                forbiddenMsg += XApplication.getXResource().getString(
                                        R.string.join_circle_forbidden_day, times[0]);
                            }
                            if (times[1] > 0) {
                                forbiddenMsg += XApplication.getXResource().getString(
                                        R.string.join_circle_forbidden_hour, times[1]);
                            }
                            forbiddenMsg = XApplication.getXResource().getString(
                                    R.string.join_circle_forbidden, forbiddenMsg);
                            msg.obj = forbiddenMsg;
                            msg.what = 5;
                        } else {
                            msg.obj = errorCode;
                            msg.what = 4;
                        }
                    } else {
                        // A null or empty error code means the join succeeded.
                        msg.what = 3;
                    }
                    msg.arg1 = position;
                    msg.sendToTarget();
                }
            };

            item.join(callback);
        }
    }
}
