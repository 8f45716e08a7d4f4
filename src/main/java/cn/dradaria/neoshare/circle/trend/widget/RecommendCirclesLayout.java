/*
 * Shows up to three recommended circles as rows, each with a cover, name, member numbers and a
 * join button, plus a "look more" entry that opens the circle aggregation screen. The handler
 * drives loading: message 1 carries a fresh list and falls back to the cached JSON stored under
 * "request_recommend_circles" when that list is null or empty, while message 2 reads that cache
 * directly. A parsed list reaches showCircles; otherwise the callback gets onLoadFailed. Join taps
 * run CircleItem.join, whose result comes back as message 3, 4 or 5, and rows are looked up by the
 * same index in circles and in contentLayout.
 */
package cn.dradaria.neoshare.circle.trend.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppManager;
import cn.dradaria.neoshare.PrefsUtil;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.view.CircleAggregationActivity;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.CircleItem;
import cn.dradaria.neoshare.circle.CircleListCallback;
import cn.dradaria.neoshare.service.parser.CircleListParser;
import cn.dradaria.neoshare.stats.Statistics;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.TimeFormatter;
import cn.dradaria.neoshare.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class RecommendCirclesLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Holds one inflated row per shown circle; after showCircles runs, child i displays
     * circles.get(i).
     */
    private LinearLayout contentLayout;
    private LinearLayout lookMoreLayout;
    /**
     * Copy of the last non-empty list given to showCircles; it may hold more than three items, but
     * only the first three get rows.
     */
    private List<CircleItem> circles;

    /**
     * Optional; receives onCirclesLoaded with the shown row count, and onLoadFailed. Every call is
     * null-checked, so leaving it unset only suppresses notifications.
     */
    private CircleListCallback callback;

    public RecommendCirclesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RecommendCirclesLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Runs from both constructors, so the container, the "look more" listener and the list exist
     * before any message is handled.
     */
    private void initViews() {
        inflate(getContext(), R.layout.recommend_circles_layout, this);
        contentLayout = (LinearLayout) findViewById(R.id.content);
        lookMoreLayout = (LinearLayout) findViewById(R.id.look_more);
        lookMoreLayout.setOnClickListener(this);
        circles = new ArrayList<CircleItem>();
    }

    public final void setListener(CircleListCallback listener) {
        this.callback = listener;
    }

    /**
     * Reuses existing row views and only adds or removes the difference, rebinding each one.
     * Example: with five circles and four existing rows, circlesCount becomes 3, child 3 is
     * removed, and rows 0 to 2 are rebound to circles 0 to 2. A null or empty list leaves rows,
     * data and visibility untouched and fires no callback.
     */
    private void showCircles(final List<CircleItem> circles) {
        if (circles == null || circles.isEmpty()) {
            
        } else {
            // The parameter shadows the field, so this.circles is named explicitly; refilling it
            // first keeps index lookups by the join listener and the handler in step with the new
            // rows.
            this.circles.clear();
            this.circles.addAll(circles);
            View circleView = null;
            int itemCount = contentLayout.getChildCount();
            int circlesCount = circles.size();
            circlesCount = Math.min(circlesCount, 3);
            if (itemCount > circlesCount) {
                // Removes from the end backward so the indexes still to be removed stay valid.
                for (int i = itemCount - 1; i > circlesCount - 1; i--) {
                    contentLayout.removeViewAt(i);
                }
            }
            for (int i = 0; i < circlesCount; i++) {
                // Rows with an index below the old child count are reused; the rest are inflated
                // without a parent and given match-parent width here, since inflating without a
                // parent applies no layout params from the XML root.
                if (i <= itemCount - 1) {
                    circleView = contentLayout.getChildAt(i);
                    bindCircleView(circleView, circles.get(i), i);
                } else {
                    circleView = LayoutInflater.from(getContext()).inflate(R.layout.recommend_circle_list_item, null);
                    LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    contentLayout.addView(circleView, params);
                    bindCircleView(circleView, circles.get(i), i);
                }
                
                // Read into a final local so the anonymous listener captures this row's id rather
                // than the loop index.
                final String circleId = this.circles.get(i).getCircleId();
                circleView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Statistics.circleStats.onRecommendCircleClick();
                        // Starts the detail screen from the activity AppManager reports as
                        // current, not from this view's context.
                        final Activity activity = AppManager.getInstance().getCurrentActivity();
                        Intent intent = new Intent(activity, CircleDetailActivity.class);
                        intent.putExtra("circle_id", circleId);
                        activity.startActivity(intent);
                    }
                });
                
            }
            // Made visible only after a successful bind; the callback learns the capped count, at
            // most 3.
            this.setVisibility(View.VISIBLE);
            if(null != callback) {
                callback.onCirclesLoaded(this, circlesCount);
            }
        }
    }

    /**
     * Caches the child views in the row's tag so they are looked up once per row; the circle's
     * join state then picks one of three button presentations.
     */
    private void bindCircleView(View circleView, CircleItem circle, int position) {
        ViewHolder holder = null;
        if (circleView.getTag() == null) {
            holder = new ViewHolder();
            holder.coverView = (ImageView) circleView.findViewById(R.id.circle_cover);
            holder.nameView = (TextView) circleView.findViewById(R.id.circle_name);
            holder.descView = (TextView) circleView.findViewById(R.id.circle_desc);
            holder.joinButton = (TextView) circleView.findViewById(R.id.participate_btn);
            holder.loadingView = (ImageView) circleView.findViewById(R.id.loading);
            holder.divider = circleView.findViewById(R.id.divider);
            circleView.setTag(holder);
        } else {
            holder = (ViewHolder) circleView.getTag();
        }
        
        int circlesCount = circles.size();
        circlesCount = Math.min(circlesCount, 3);
        // Only the last shown row gets a zero left margin on its divider, which must sit in a
        // RelativeLayout for this cast. Example: with two circles, position 1 matches circlesCount
        // 2.
        if (circlesCount == position + 1) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
            params.leftMargin = 0;
            holder.divider.setLayoutParams(params);
        }
        ImageLoaderHolder.getImageLoader().displayImage(circle.getCircle().getCoverUrl(), holder.coverView,
                CommonUtils.getCoverImageOptions(), null);
        holder.nameView.setText(circle.getName());
        holder.descView.setText(XApplication.getXResource().getString(
                R.string.circle_users_and_topics_num_desc,
                circle.getMemberCount() + "",                    
                circle.getMaxMembers() + ""));
        
        // Joined takes precedence over joining; only a circle in neither state gets an active join
        // listener.
        if(circle.getCircleUser().isJoined()) {
            showJoinedState(holder);
        } else if(circle.getCircleUser().isJoining()) {
            showJoiningState(holder);
        } else {
            showJoinButton(holder, position);
        }
    }

    /**
     * Static because it only touches the holder; dropping the click listener makes a joined button
     * inert, and clearing the animation stops the spinner started by showJoiningState.
     */
    private static void showJoinedState(ViewHolder holder) {
        holder.joinButton.setText(R.string.joined);
        holder.joinButton.setBackgroundResource(R.drawable.btn_border_finish);
        holder.joinButton.setVisibility(View.VISIBLE);
        holder.joinButton.setTextColor(XApplication.getXResource().getColor(R.color.white));
        holder.joinButton.setOnClickListener(null);
        holder.loadingView.clearAnimation();
        holder.loadingView.setVisibility(View.GONE);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the button keeps its space while the loading image
     * spins.
     */
    private static void showJoiningState(ViewHolder holder) {
        holder.joinButton.setVisibility(View.INVISIBLE);
        holder.joinButton.setOnClickListener(null);
        holder.loadingView.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(XApplication.getContext(), R.anim.comment_sending);
        holder.loadingView.startAnimation(anim);
    }
    
    /**
     * A new JoinClickListener is bound each time, carrying this row's index and holder.
     */
    private void showJoinButton(ViewHolder holder, int position) {
        holder.joinButton.setText(R.string.participatein);
        holder.joinButton.setBackgroundResource(R.drawable.btn_border_operate);
        holder.joinButton.setTextColor(XApplication.getXResource().getColor(R.color.black));
        holder.joinButton.setVisibility(View.VISIBLE);
        holder.joinButton.setOnClickListener(new JoinClickListener(position, holder));
        holder.loadingView.clearAnimation();
        holder.loadingView.setVisibility(View.GONE);
    }

    private class ViewHolder {
        public ImageView coverView;
        public TextView nameView;
        public TextView descView;
        public TextView joinButton;
        public ImageView loadingView;
        public View divider;
    }

    /**
     * Built without a looper argument, so it runs on the looper of the thread that creates this
     * view, and join results posted from the service callback touch views on that thread. Codes: 1
     * fresh list in obj, 2 cache only, 3 join success, 4 error code in obj, 5 formatted block
     * message in obj; for 3 to 5, arg1 holds the row index.
     */
    private Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // obj is cast to ArrayList, so a sender must put an ArrayList of CircleItem there.
                if (msg.obj != null && ((ArrayList<?>) msg.obj).size() > 0) {
                    showCircles((ArrayList<CircleItem>) msg.obj);
                } else {
                    // fall back to the cached recommendation response
                    String jsonStr = PrefsUtil.getString(XApplication.getContext(), "request_recommend_circles", "");
                    if (!TextUtils.isEmpty(jsonStr)) {
                        CircleListParser p = new CircleListParser();
                        p.onRawResponse(jsonStr);
                        // The cached response counts only when the parser reports error code 1 and
                        // yields a result; anything else is a load failure.
                        if (p.getErrorCode() == 1 && p.getParsedResult() != null) {
                            showCircles((ArrayList<CircleItem>) p.getParsedResult());
                        } else {
                            if (callback != null) {
                                callback.onLoadFailed(RecommendCirclesLayout.this);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onLoadFailed(RecommendCirclesLayout.this);
                        }

                    }
                }

                break;
            case 2:
                // Same cache path as the fallback in case 1, without trying a fresh list first.
                String jsonStr = PrefsUtil.getString(XApplication.getContext(), "request_recommend_circles", "");
                if (!TextUtils.isEmpty(jsonStr)) {
                    CircleListParser p = new CircleListParser();
                    p.onRawResponse(jsonStr);
                    if (p.getErrorCode() == 1 && p.getParsedResult() != null) {
                        showCircles((ArrayList<CircleItem>) p.getParsedResult());
                    } else {
                        if (callback != null) {
                            callback.onLoadFailed(RecommendCirclesLayout.this);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onLoadFailed(RecommendCirclesLayout.this);
                    }

                }
                break;
            case 3:
                int position = msg.arg1;
                // The index comes from the row bound at tap time; if a later showCircles has
                // shrunk the list below it, the result is dropped.
                if (circles.size() > position) {
                    CircleItem circle = circles.get(position);
                    ToastUtil.show(XApplication.getContext().getString(R.string.join_circle_toast, circle.getName()));
                    // Clears the joining flag so a later rebind shows the joined state instead of
                    // the spinner.
                    circle.getCircleUser().setJoining(false);
                    showJoinedState((ViewHolder) contentLayout.getChildAt(position).getTag());
                } 
                break;
            case 4:
                String errorCode = (String)msg.obj;
                int pos = msg.arg1;
                // "1001" goes to the token-expired handler with the request name; "900009" and
                // every other code only show a toast.
                if("1001".equals(errorCode)) {
                    CommonUtils.handleTokenExpired(XApplication.getContext(), "addCurrentUserToCircle");
                } else if("900009".equals(errorCode)) {
                    ToastUtil.show(R.string.circle_not_exist);
                } else {
                    ToastUtil.show(R.string.join_failed);
                }
                // Codes 4 and 5 check the bounds of the list before indexing it and the child
                // views, like code 3.
                if (circles.size() > pos) {
                    // Resets the flag and restores the join button so the user can retry.
                    circles.get(pos).getCircleUser().setJoining(false);
                    showJoinButton((ViewHolder) contentLayout.getChildAt(pos).getTag(), pos);
                }
                break;
            case 5:
                String errMsg = (String)msg.obj;
                int index = msg.arg1;
                if (circles.size() > index) {
                    circles.get(index).getCircleUser().setJoining(false);
                    showJoinButton((ViewHolder) contentLayout.getChildAt(index).getTag(), index);
                }
                // Anchored to AppManager's current activity; the dialog's button listener does
                // nothing itself.
                DialogUtils.showTipDialog(AppManager.getInstance().getCurrentActivity(), errMsg,
                        XApplication.getXResource().getString(R.string.i_know), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // do nothing, just dismiss
                    }
                });
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the look_more id is handled here; circle rows carry their own listeners.
        switch (v.getId()) {
        case R.id.look_more:
            Activity activity = AppManager.getInstance().getCurrentActivity();
            Intent intent = new Intent(activity, CircleAggregationActivity.class);
            activity.startActivity(intent);
            break;
        default:
            break;
        }
    }

    /**
     * Captures the row index and holder at bind time, so a tap acts on whatever circle sits at
     * that index in circles when it is tapped.
     */
    private final class JoinClickListener implements OnClickListener {
        int position;
        ViewHolder holder;
        
        public JoinClickListener(int position, ViewHolder holder) {
            this.position = position;
            this.holder = holder;
        }
        
        @Override
        public final void onClick(View v) {
            // The flag and spinner are set before the request, so a rebind while it runs keeps
            // showing the spinner.
            CircleItem circle = circles.get(position);
            circle.getCircleUser().setJoining(true);
            showJoiningState(holder);
            circle.join(new CircleItem.ResultCallback() {
                @Override
                public final void onResult(String errCode, Object...data) {
                    Message msg = handler.obtainMessage();
                    // An empty error code means success.
                    if(TextUtils.isEmpty(errCode)) {
                        msg.what = 3;
                    } else {
                        // the user is blocked from joining; data[0] holds the remaining time
                        if("900006".equals(errCode) && data.length > 0 && data[0] instanceof Long) {
                            int time[] = TimeFormatter.toDaysAndHours((Long)data[0]);
                            String tip = "";
                            if(time[0] > 0) {
                                tip += XApplication.getXResource().getString(R.string.join_circle_forbidden_day, time[0]);
                            }
                            
                            if(time[1] > 0) {
                                tip += XApplication.getXResource().getString(R.string.join_circle_forbidden_hour, time[1]);
                            }
                            
                            msg.obj = XApplication.getXResource().getString(R.string.join_circle_forbidden, tip); 
                            msg.what = 5;
                        } else {
                            msg.obj = errCode;
                            msg.what = 4;
                        }
                    }
                    // Set on every path so the handler can find the row.
                    msg.arg1 = position;
                    msg.sendToTarget();
                }
            });
        }
    }

}
