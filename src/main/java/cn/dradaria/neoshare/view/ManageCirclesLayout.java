/*
 * Loads the circles returned by requestManageCircles and draws them as a vertical list: a header
 * row, one row per circle and, when there are ten or more circles, a footer that opens
 * ManagedCircleListActivity. loadCircles sends the request. On success the response is parsed,
 * cached through CircleCache and passed to CircleRepository.queryCircleItems, whose result becomes
 * the list. On a network error the cached response is parsed instead. Either path stores the list
 * in circles and posts message 2 to a Handler, which rebuilds the child views. Message 1 reports
 * failure to the listener set by setListener.
 */
package cn.dradaria.neoshare.view;

import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.database.AccessError;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.CircleItemBinder;
import cn.dradaria.neoshare.circle.CircleListCallback;
import cn.dradaria.neoshare.circle.ManagedCircleListActivity;
import cn.dradaria.neoshare.repository.CircleRepository;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.network.circle.parser.CircleItemsParser;
import cn.dradaria.neoshare.utils.CircleCache;

import java.util.List;

public class ManageCirclesLayout extends LinearLayout {

    /**
     * The list the handler draws. It is null until a success callback or a usable cache fills it;
     * isEmpty reads it.
     */
    private List<CircleItem> circles;
    private CircleListCallback listener;
    /**
     * Created by every constructor; its queryCircleItems turns the parsed items into the list that
     * gets drawn.
     */
    private CircleRepository loader;

    private void initLoader() {
        loader = new CircleRepository(getContext());
    }

    public ManageCirclesLayout(Context context) {
        super(context);
        initLoader();
    }

    public ManageCirclesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLoader();
    }

    public ManageCirclesLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLoader();
    }

    public final void setListener(CircleListCallback listener) {
        this.listener = listener;
    }

    /**
     * True before any load, after an empty result, and whenever circles is null.
     */
    public final boolean isEmpty() {
        return circles == null || circles.size() == 0;
    }

    /**
     * The no-argument Handler below binds to the calling thread's Looper, so call this on a thread
     * that has one; every view change is made in that handler.
     */
    public final void loadCircles() {
        @SuppressLint("HandlerLeak")
        Handler handler = new Handler() {

            @Override
            public final void handleMessage(Message msg) {
                // Message 1 means failure with no usable cache. Message 2 means circles is ready
                // to draw, whether it came from the network or the cache.
                switch (msg.what) {
                    case 1:
                        if (listener != null) {
                            listener.onLoadFailed(ManageCirclesLayout.this);
                        }
                        break;
                    case 2:
                        // Existing children are removed first, so a repeated load replaces the
                        // list instead of adding to it.
                        ManageCirclesLayout.this.removeAllViews();
                        if (circles != null && circles.size() > 0) {
                            AppLog.debug("addHeadView");
                            // Inflated with attachToRoot false, so this LinearLayout's params
                            // apply, then added explicitly ahead of the rows.
                            addView(LayoutInflater.from(XApplication.getContext()).inflate(
                                    R.layout.manage_circles_head,
                                    ManageCirclesLayout.this, false));
                            for (int j = 0; j < circles.size(); j++) {
                                CircleItem circleItem = circles.get(j);
                                // Tells the binder which row is last; with 3 circles only j == 2
                                // gives true.
                                boolean isLastItem = j == circles.size() - 1;
                                View circleView = LayoutInflater.from(
                                        XApplication.getContext()).inflate(
                                        R.layout.manage_circle_item,
                                        ManageCirclesLayout.this, false);
                                CircleViewHolder holder = new CircleViewHolder(
                                        circleView);
                                CircleItemBinder.bind(getContext(), holder, circleItem,
                                        isLastItem, null);
                                addView(circleView);
                            }

                            // The same 10 is passed to requestManageCircles. The footer therefore
                            // appears only when at least 10 circles came back; with 9 it is left
                            // out.
                            if (circles.size() >= 10) {
                                View bottomLayout = LayoutInflater.from(
                                        XApplication.getContext())
                                        .inflate(R.layout.manage_circles_bottom,
                                                ManageCirclesLayout.this, false);
                                bottomLayout.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public final void onClick(View v) {
                                        // 打开查看所有圈子的页面
                                        Context context = getContext();
                                        Intent intent = new Intent(context,
                                                ManagedCircleListActivity.class);
                                        context.startActivity(intent);
                                    }
                                });
                                addView(bottomLayout);
                            }

                            // Visibility follows content: shown with at least one circle, hidden
                            // when the list is null or empty.
                            ManageCirclesLayout.this.setVisibility(VISIBLE);
                        } else {
                            ManageCirclesLayout.this.setVisibility(GONE);
                        }
                        // Runs after both branches, so an empty or null list still reports
                        // onLoaded, with count 0.
                        if (listener != null) {
                            listener.onLoaded(ManageCirclesLayout.this,
                                    circles == null ? 0 : circles.size());
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // Both callback paths end by posting to the handler above, so no view is touched directly
        // from these callbacks.
        ServiceCallback callback = new ServiceCallback() {

            @Override
            public final void onSuccess(String result, String jsonToken) {
                AppLog.debug("ManageCirclesLayout", "onComplete = " + result);
                if (!TextUtils.isEmpty(result)) {
                    CircleItemsParser response = new CircleItemsParser();
                    // 解析
                    response.onRawResponse(result);

                    // Result code 1 is the only value treated as success; any other code posts
                    // message 1 and leaves circles as it was.
                    if (response.getResultCode() == 1) {
                        List<CircleItem> items = response.getItems();
                        // The raw text is saved to CircleCache after this call returns, whether or
                        // not queryCircleItems has called back by then.
                        loader.queryCircleItems(items, new DataCallback() {

                            @Override
                            public final void onSuccess(Object result) {
                                // Unchecked cast: the repository's result is taken to be a List of
                                // CircleItem.
                                List<CircleItem> cList = (List<CircleItem>) result;
                                // Written from the repository callback and read later in
                                // handleMessage when message 2 is processed.
                                circles = cList;
                                handler.sendEmptyMessage(2);
                            }

                            @Override
                            public final void onError(AccessError error) {
                            }
                        });

                        // 缓存
                        CircleCache.saveManageCircles(result);
                        return;
                    } else {
                        // 通知界面更新
                        handler.sendEmptyMessage(1);
                    }
                } else {
                    // 通知界面更新
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public final void onError(ServiceError error, String jsonToken) {
                AppLog.debug("ManageCirclesLayout", "onError");
                String cacheText = CircleCache.getManageCircles();
                boolean cache = false;
                if (!TextUtils.isEmpty(cacheText)) {
                    CircleItemsParser response = new CircleItemsParser();
                    response.onRawResponse(cacheText);
                    int code = response.getResultCode();
                    if (code == 1) {
                        // 解析得到缓存
                        cache = true;
                        // Cached items go straight into circles, without passing through
                        // queryCircleItems as they do on the success path.
                        circles = response.getItems();
                    }
                }
                if (cache) {
                    // 显示缓存
                    handler.sendEmptyMessage(2);
                } else {
                    // 通知加载失败
                    handler.sendEmptyMessage(1);
                }
            }
        };
        // 发请求
        CircleService.INSTANCE.requestManageCircles("requestManageCircles",
                10, -1L, callback);
    }

    /**
     * Both overrides only log after the default LinearLayout measure and layout passes; sizing and
     * placement are unchanged.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        AppLog.debug("onLayout");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        AppLog.debug("onMeasure");
    }

    /**
     * Holds the child views of one manage_circle_item row, found once by id, for
     * CircleItemBinder.bind to fill.
     */
    public static final class CircleViewHolder {

        /**
         * The row's root view, kept next to its children so the binder can reach the whole item.
         */
        public View itemView;

        public CircleViewHolder(View itemView) {
            this.itemView = itemView;
            coverView = (ImageView) itemView.findViewById(R.id.circle_cover);
            titleView = (TextView) itemView.findViewById(R.id.circle_title);
            trendView = (TextView) itemView.findViewById(R.id.circle_trend);
            roleView = (ImageView) itemView.findViewById(R.id.circle_role);
            lineView = itemView.findViewById(R.id.circle_line);
        }

        public ImageView coverView, roleView;
        public TextView titleView, trendView;
        public View lineView;
    }

}
