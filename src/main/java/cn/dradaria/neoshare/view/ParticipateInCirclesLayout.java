/*
 * Shows the circles returned by requestParticipateCircles as rows with a cover, a name and an
 * update summary, plus a see-more link to CircleTrendsParticipateInListActivity. loadCircles
 * issues the request with an AsyncLoadTask. Its doInBackground parses and caches the raw response.
 * Its onPostExecute passes the items through CircleRepository.queryCircleItems and builds the
 * rows. Its onError rebuilds the rows from the cached response instead. The two rendering blocks
 * contain the same row-building code, so any change to one must be copied to the other. The
 * listener set via setListener hears onLoaded with the row count or onLoadFailed.
 */
package cn.dradaria.neoshare.view;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.database.AccessError;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.Circle;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.CircleListCallback;
import cn.dradaria.neoshare.circle.CircleTrendsParticipateInListActivity;
import cn.dradaria.neoshare.repository.CircleRepository;
import cn.dradaria.neoshare.profile.center.AsyncLoadTask;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.network.circle.parser.CircleItemsParser;
import cn.dradaria.neoshare.utils.CircleCache;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;

import java.util.List;

public class ParticipateInCirclesLayout extends LinearLayout implements
        View.OnClickListener {

    /**
     * Container that the circle rows are added to; its child count decides isEmpty.
     */
    LinearLayout contentLayout;
    /**
     * Wrapper around the see-more text. It is clickable and shown only when exactly 10 items were
     * drawn.
     */
    View seeMoreWrapper;
    private TextView seeMoreText;
    /**
     * Package-private, like loader below, and read from the anonymous callbacks in loadCircles; it
     * may be null, so every use is guarded.
     */
    CircleListCallback listener;
    CircleRepository loader;

    /**
     * Inflating with this as root places the layout's views inside this LinearLayout. The wrapper
     * and its text both get this click handler, so a tap on either one opens the full list.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.fragment_circle_trends_joined, this);
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        seeMoreWrapper = findViewById(R.id.fl_see_more_wrapper);
        seeMoreWrapper.setOnClickListener(this);
        seeMoreText = (TextView) findViewById(R.id.tv_see_more);
        seeMoreText.setOnClickListener(this);
        loader = new CircleRepository(context);
    }

    public ParticipateInCirclesLayout(Context context) {
        super(context);
        initViews(context);
    }

    public ParticipateInCirclesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ParticipateInCirclesLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_see_more_wrapper:
            case R.id.tv_see_more:
                // 打开
                Intent intent = new Intent();
                intent.setClass(getContext(),
                        CircleTrendsParticipateInListActivity.class);
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK, and getContext() is not guaranteed to be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                break;
            default:
                break;
        }
    }

    public final void setListener(CircleListCallback listener) {
        this.listener = listener;
    }

    /**
     * Based on the rows drawn, not on loaded data, so it stays true until a load callback actually
     * adds views.
     */
    public final boolean isEmpty() {
        return contentLayout == null || contentLayout.getChildCount() == 0;
    }

    public final void loadCircles() {
        // 发请求
        CircleService.INSTANCE.requestParticipateCircles("", -1L, new AsyncLoadTask() {

            @Override
            protected final Object doInBackground(String result) {
                List<CircleItem> items = null;
                CircleItemsParser response = new CircleItemsParser();
                response.onRawResponse(result);
                if (response.getResultCode() == 1) {
                    // 保存数据
                    CircleCache.saveParticipateCircles(result);
                    items = response.getItems();
                }
                return items;
            }

            @Override
            protected final void onPostExecute(Object result, String token) {
                List<CircleItem> cacheItems = (List<CircleItem>) result;
                // A null result reports failure and leaves existing rows in place. An empty list
                // passes this check and later hides the layout.
                if (cacheItems == null || cacheItems.size() < 0) {
                    // 通知加载失败
                    if (listener != null) {
                        listener.onLoadFailed(ParticipateInCirclesLayout.this);
                    }
                    return;
                }
                // Rows are built from the list returned by queryCircleItems, not directly from the
                // parsed items.
                loader.queryCircleItems(cacheItems, new DataCallback() {

                    @Override
                    public final void onSuccess(Object result) {
                        // Unchecked cast: the repository's result is taken to be a List of
                        // CircleItem.
                        final List<CircleItem> items = (List<CircleItem>) result;
                        final int ITEM_COUNT = items.size();
                        // 显示列表
                        contentLayout.removeAllViews();
                        if (ITEM_COUNT == 0) {
                            setVisibility(GONE);
                        } else {
                            setVisibility(VISIBLE);
                        }
                        for (int i = 0; i < ITEM_COUNT; i++) {
                            final CircleItem item = items.get(i);
                            View circleView = LayoutInflater.from(getContext()).inflate(
                                    R.layout.item_circle_trend, null);
                            // The row was inflated without a parent, so it gets explicit params:
                            // width -1, which is MATCH_PARENT, and a height of 66dp converted to
                            // pixels by dip2px.
                            circleView.setLayoutParams(new ViewGroup.LayoutParams(
                                    -1, CommonUtils.dip2px(getContext(), 66.0F)));
                            final CircleItemViewHolder holder = new CircleItemViewHolder(
                                    circleView);

                            holder.nameView.setText(item.getCircleName());

                            Circle circle = item.getCircle();
                            TextView updateView = holder.momentsView;
                            // Summary rules: with both counts zero it shows no_new_update.
                            // Otherwise the joined-count text comes first, followed by four
                            // spaces, then the pending-count text. The pending text uses
                            // new_increase_update_num_post when there is no joined count. For
                            // example, joined 3 and pending 0 gives only the
                            // update_num_circle_subject text and its trailing spaces.
                            if (circle.getJoinedCount() == 0 && circle.getPendingCount() == 0) {
                                updateView.setText(R.string.no_new_update);
                            } else {
                                if (circle.getJoinedCount() > 0) {
                                    // append adds to the TextView's current text, which for a
                                    // freshly inflated row is whatever text the layout gives it.
                                    updateView.append(XApplication.getXResource()
                                            .getString(
                                                    R.string.update_num_circle_subject,
                                                    CommonUtils.formatCount(circle
                                                            .getJoinedCount()))
                                            + "    ");
                                }
                                if (circle.getPendingCount() > 0) {
                                    if (circle.getJoinedCount() > 0) {
                                        updateView.append(XApplication
                                                .getXResource().getString(
                                                        R.string.update_num_post,
                                                        CommonUtils.formatCount(circle
                                                                .getPendingCount())));
                                    } else {
                                        updateView.append(XApplication
                                                .getXResource().getString(
                                                        R.string.new_increase_update_num_post,
                                                        CommonUtils.formatCount(circle
                                                                .getPendingCount())));
                                    }
                                }
                            }

                            // The cover URL comes from the nested Circle and is handed, with the
                            // row's ImageView, to the shared ImageLoaderHolder instance.
                            ImageLoaderHolder.getInstance().displayImage(
                                    item.getCircle().getCover(), holder.coverView);
                            // 划线
                            boolean isLast = i < ITEM_COUNT - 1;
                            // isLast is true for every row except the final one. With 4 items,
                            // rows 0 to 2 take this branch and row 3 takes the else.
                            if (isLast) {
                                // Copies the divider's current params, then adds a left margin of
                                // dimen_180 and bottom alignment, so the line sits indented at the
                                // bottom of the row.
                                android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                                        holder.lineView.getLayoutParams());
                                params.setMargins(
                                        ParticipateInCirclesLayout.this.getResources()
                                                .getDimensionPixelSize(
                                                        R.dimen.dimen_180), 0, 0, 0);
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                holder.lineView.setLayoutParams(params);
                            } else {
                                // 无分割线
                                if (ITEM_COUNT != 10) {
                                    // The final row keeps its divider only when exactly 10 items
                                    // were drawn, the same count that shows the see-more link
                                    // below it.
                                    holder.lineView.setVisibility(View.GONE);
                                }
                            }

                            // Copies the repository into a final local so the click listener can
                            // use it.
                            final CircleRepository service = loader;
                            circleView.setOnClickListener(new OnClickListener() {

                                // Click path: records a click event, opens CircleDetailActivity
                                // with the circle id under "circle_id", calls updateCircle on the
                                // repository, and then resets this row's summary text.
                                @Override
                                public final void onClick(View v) {
                                    // 点击统计
                                    UmengEventTracker.CircleListEvents.click();
                                    // 查看
                                    Intent intent = new Intent(getContext(),
                                            CircleDetailActivity.class);
                                    intent.putExtra(
                                            "circle_id",
                                            item.getCircle().getCircleId());
                                    getContext().startActivity(intent);
                                    // 更新信息
                                    service.updateCircle(item.getCircle());

                                    // 延后重置更新文字
                                    Handler h = new Handler(Looper.getMainLooper());
                                    // After 1500 ms on the main looper, the captured holder's
                                    // summary is reset to no_new_update. It targets this row's
                                    // TextView even if a reload has since replaced the rows.
                                    h.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            holder.momentsView.setText(R.string.no_new_update);
                                        }
                                    }, 1500l);
                                }
                            });

                            contentLayout.addView(circleView);
                        }
                        // Reported after all rows are added, using the size of the repository's
                        // result, which may differ from the parsed count.
                        if (listener != null) {
                            listener.onLoaded(ParticipateInCirclesLayout.this,
                                    items.size());
                        }
                        // 更多
                        if (items.size() != 10) {
                            // The see-more link shows only at exactly 10 items; both 9 and 11 hide
                            // it.
                            seeMoreWrapper.setVisibility(GONE);
                        } else {
                            seeMoreWrapper.setVisibility(VISIBLE);
                        }
                    }

                    @Override
                    public void onError(AccessError error) {

                    }
                });

            }

            @Override
            protected final void onError() {
                List<CircleItem> items = null;
                String cacheJson = CircleCache.getParticipateCircles();
                if (!TextUtils.isEmpty(cacheJson)) {
                    CircleItemsParser response = new CircleItemsParser();
                    response.onRawResponse(cacheJson);
                    if (response.getResultCode() == 1) {
                        items = response.getItems();
                    }
                }
                if (items != null && items.size() > 0) {
                    // Everything from here to the end of onSuccess repeats onPostExecute's
                    // rendering, so keep the two in step.
                    loader.queryCircleItems(items, new DataCallback() {

                        @Override
                        public final void onSuccess(Object result) {
                            // This items shadows the cached list of the enclosing method and holds
                            // the repository's result.
                            final List<CircleItem> items = (List<CircleItem>) result;
                            final int ITEM_COUNT = items.size();
                            // 显示列表
                            contentLayout.removeAllViews();
                            if (ITEM_COUNT == 0) {
                                setVisibility(GONE);
                            } else {
                                setVisibility(VISIBLE);
                            }
                            for (int i = 0; i < ITEM_COUNT; i++) {
                                final CircleItem item = items.get(i);
                                View circleView = LayoutInflater.from(getContext())
                                        .inflate(R.layout.item_circle_trend, null);
                                circleView.setLayoutParams(new ViewGroup.LayoutParams(
                                        -1, CommonUtils.dip2px(getContext(), 66.0F)));
                                final CircleItemViewHolder holder = new CircleItemViewHolder(
                                        circleView);

                                holder.nameView.setText(item.getCircleName());
                                Circle circle = item.getCircle();
                                TextView updateView = holder.momentsView;
                                // Same summary rules as the success path: the joined-count text
                                // plus four spaces first, then the pending-count text.
                                if (circle.getJoinedCount() == 0
                                        && circle.getPendingCount() == 0) {
                                    updateView.setText(R.string.no_new_update);
                                } else {
                                    if (circle.getJoinedCount() > 0) {
                                        updateView.append(XApplication
                                                .getXResource().getString(
                                                        R.string.update_num_circle_subject,
                                                        CommonUtils.formatCount(circle
                                                                .getJoinedCount()))
                                                + "    ");
                                    }
                                    if (circle.getPendingCount() > 0) {
                                        if (circle.getJoinedCount() > 0) {
                                            updateView
                                                    .append(XApplication
                                                            .getXResource()
                                                            .getString(
                                                                    R.string.update_num_post,
                                                                    CommonUtils
                                                                            .formatCount(circle
                                                                                    .getPendingCount())));
                                        } else {
                                            updateView
                                                    .append(XApplication
                                                            .getXResource()
                                                            .getString(
                                                                    R.string.new_increase_update_num_post,
                                                                    CommonUtils
                                                                            .formatCount(circle
                                                                                    .getPendingCount())));
                                        }
                                    }
                                }

                                ImageLoaderHolder.getInstance().displayImage(
                                        item.getCircle().getCover(),
                                        holder.coverView);
                                // 划线
                                boolean isLast = i < ITEM_COUNT - 1;
                                // Same divider rule: every row but the last gets the indented
                                // bottom line.
                                if (isLast) {
                                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                                            holder.lineView
                                                    .getLayoutParams());
                                    params.setMargins(
                                            ParticipateInCirclesLayout.this
                                                    .getResources()
                                                    .getDimensionPixelSize(
                                                            R.dimen.dimen_180),
                                            0, 0, 0);
                                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    holder.lineView
                                            .setLayoutParams(params);
                                } else {
                                    // 无分割线
                                    if (ITEM_COUNT != 10) {
                                        // The last row loses its divider unless exactly 10 items
                                        // were drawn.
                                        holder.lineView.setVisibility(View.GONE);
                                    }
                                }

                                final CircleRepository service = loader;
                                circleView.setOnClickListener(new OnClickListener() {

                                    // Same click handling as the success-path rows, including the
                                    // delayed reset of the summary text.
                                    @Override
                                    public final void onClick(View v) {
                                        // 点击统计
                                        UmengEventTracker.CircleListEvents.click();
                                        // 查看
                                        Intent intent = new Intent(
                                                getContext(),
                                                CircleDetailActivity.class);
                                        intent.putExtra(
                                                "circle_id",
                                                item.getCircle()
                                                        .getCircleId());
                                        getContext().startActivity(intent);
                                        // 更新信息
                                        service.updateCircle(item.getCircle());

                                        // 延后重置更新文字
                                        Handler h = new Handler(Looper.getMainLooper());
                                        h.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                holder.momentsView.setText(R.string.no_new_update);
                                            }
                                        }, 1500l);
                                    }
                                });

                                contentLayout.addView(circleView);
                            }
                            // onLoaded is reported with the repository result's size after the
                            // cached rows are drawn.
                            if (listener != null) {
                                listener.onLoaded(ParticipateInCirclesLayout.this,
                                        items.size());
                            }

                            // 更多
                            if (items.size() != 10) {
                                // The see-more link follows the same exactly-10 rule as the
                                // success path.
                                seeMoreWrapper.setVisibility(GONE);
                            } else {
                                seeMoreWrapper.setVisibility(VISIBLE);
                            }
                        }

                        @Override
                        public void onError(AccessError error) {

                        }
                    });
                } else {
                    // Neither the network nor the cache produced items, so only the listener is
                    // told, and any rows already drawn remain.
                    if (listener != null) {
                        listener.onLoadFailed(ParticipateInCirclesLayout.this);
                    }
                }
            }

        });
    }

    /**
     * Non-static inner class that looks up the four child views of an item_circle_trend row once,
     * so the binding code reads fields instead of calling findViewById again.
     */
    final class CircleItemViewHolder {

        ImageView coverView;
        TextView nameView, momentsView;
        View lineView;

        public CircleItemViewHolder(View itemView) {
            coverView = (ImageView) itemView
                    .findViewById(R.id.iv_circle_cover);
            nameView = (TextView) itemView
                    .findViewById(R.id.tv_circle_name);
            momentsView = (TextView) itemView
                    .findViewById(R.id.tv_circle_moments);
            // The divider at the bottom of the row; binding either replaces its params or hides
            // it.
            lineView = itemView.findViewById(R.id.view_circle_line);
        }

    }
}
