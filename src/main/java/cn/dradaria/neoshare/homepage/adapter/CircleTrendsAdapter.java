/*
 * Shows circle rows in a RecyclerView in one of three layouts. When listType is 0 it shows the
 * user's circles, and when it is 1 it shows hot circles. Once recommended circles are set, it
 * shows a "look more" header row followed by up to three recommended circles. The set and add
 * methods fill the adapter's own lists and switch manageMode and recommendMode, then refresh the
 * whole list; getItemCount recounts the lists, and the bind code uses those counts to hide the
 * divider on the last row. Tapping join marks the item as operating and calls CircleItem.join; its
 * callback posts a JoinResult to the handler, which reports the outcome, clears the flag and
 * refreshes.
 */
package cn.dradaria.neoshare.homepage.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.view.CircleAggregationActivity;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

public class CircleTrendsAdapter extends RecyclerView.Adapter {
    /**
     * Used to inflate rows, start the detail and aggregation screens, host the forbidden dialog
     * and run the login check.
     */
    private Activity activity;
    /**
     * 0 lists circles and 1 lists hotCircles; any other value yields no rows unless recommendMode
     * is on.
     */
    private int listType;
    private List<CircleItem> circles;
    private List<CircleItem> hotCircles;
    private List<CircleItem> recommendCircles;
    /**
     * Cached sizes written by getItemCount and read by onBindViewHolder for the last-row test, so
     * they match the lists as of the most recent count.
     */
    private int circleCount;
    private int hotCircleCount;
    private int recommendCount;
    /**
     * When true, rows of types 3 and 4 use the manage layout, and bindJoinState reads the member
     * role instead of the item position.
     */
    private boolean manageMode;
    /**
     * Overrides listType; only setRecommendCircles turns it on, and every other setter turns it
     * off.
     */
    private boolean recommendMode;
    /**
     * A Handler built with no looper argument uses the looper of the thread that creates the
     * adapter, so join results are shown and the list refreshed on that thread, whatever thread
     * runs the join callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Every message value handled here carries a JoinResult built in the join callback.
            JoinResult result = (JoinResult) message.obj;
            CircleItem item = result.getItem();
            switch (message.what) {
                // 17 is success: a toast names the circle, and outside manage mode the callback
                // has already set the position to 3, so the refresh shows the row as joined.
                case 17:
                    String successTip = XApplication.getContext().getString(R.string.join_circle_toast,
                            item.getCircleName());
                    ToastUtil.showToast(successTip);
                    // Clearing the flag lets the next bind show the joined state or the join
                    // button instead of the spinner.
                    item.getUser().setOperating(false);
                    notifyDataSetChanged();
                    break;
                // 18 carries the non-empty error code returned to the join callback.
                case 18:
                    String errorCode = result.getErrorCode();
                    // Code "1001" sends the token-error broadcast, tagged with the call name, in
                    // place of a toast; any other code appears in the failure toast.
                    if ("1001".equals(errorCode)) {
                        CommonUtils.sendTokenErrorBroadcast(XApplication.getContext(),
                                "addCurrentUserToCircle");
                    } else {
                        ToastUtil.showToast(XApplication.getXResource().getString(
                                R.string.join_circle_fail_with_errorcode,
                                errorCode));
                    }
                    result.getItem().getUser().setOperating(false);
                    notifyDataSetChanged();
                    break;
                // 19 is the forbidden case: its message already holds the formatted forbidden
                // time, and the dialog's button listener only records the click.
                case 19:
                    String message1 = result.getMessage();
                    DialogUtils.newSingleButtonDialog(activity, message1, XApplication.getXResource()
                                    .getString(R.string.i_know),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CrashTrail.getInstance().onClickEventEnter(v, CircleTrendsAdapter.class);
                                }
                            });
                    result.getItem().getUser().setOperating(false);
                    notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * listType fixes which list this adapter shows outside recommend mode; no method here changes
     * it later.
     */
    public CircleTrendsAdapter(Activity activity, int listType) {
        this.activity = activity;
        this.listType = listType;
    }

    /**
     * Type 2 is the recommend header. Types 3 and 4 take the manage or circle layout according to
     * manageMode at creation time, and type 5 always takes the circle layout. Other types give a
     * null holder, which onBindViewHolder skips.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 2:
                holder = new LookMoreViewHolder(LayoutInflater.from(activity)
                        .inflate(R.layout.recommend_circles_header, parent, false));
                break;
            case 3:
            case 4:
                if (manageMode) {
                    holder = new ManageViewHolder(LayoutInflater.from(activity)
                            .inflate(R.layout.manage_circle_item, parent, false));
                } else {
                    holder = new CircleViewHolder(LayoutInflater.from(activity)
                            .inflate(R.layout.recommend_circle_list_item, parent, false));
                }
                break;
            case 5:
                holder = new CircleViewHolder(LayoutInflater.from(activity)
                        .inflate(R.layout.recommend_circle_list_item, parent, false));
                break;
            default:
                break;
        }
        return holder;
    }

    /**
     * Positions map directly onto circles or hotCircles; in recommend mode position 0 is the
     * header, so recommended circle i sits at position i + 1.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder != null) {
            switch (getItemViewType(position)) {
                case 3: {
                    CircleItem item = circles.get(position);
                    if (manageMode) {
                        // With 5 circles, position 4 equals circleCount - 1, so that row's divider
                        // is hidden.
                        bindManageItem((ManageViewHolder) holder, item, position == circleCount - 1);
                    } else {
                        bindCircleItem((CircleViewHolder) holder, item, position == circleCount - 1);
                    }
                    break;
                }
                case 4: {
                    CircleItem item;
                    boolean isLast;
                    // Both branches read the same item and differ only in the last-row test: with
                    // circles non-empty and 5 hot circles position 4 counts as last, while with
                    // circles empty the test compares against 5 itself.
                    if (circleCount != 0) {
                        item = hotCircles.get(position);
                        isLast = position == hotCircleCount - 1;
                    } else {
                        item = hotCircles.get(position);
                        isLast = position == hotCircleCount;
                    }
                    if (manageMode) {
                        bindManageItem((ManageViewHolder) holder, item, isLast);
                    } else {
                        bindCircleItem((CircleViewHolder) holder, item, isLast);
                    }
                    break;
                }
                case 5: {
                    // With 3 recommended circles, rows 1 to 3 read indexes 0 to 2, and row 3
                    // equals recommendCount, so its divider is hidden.
                    CircleItem item = recommendCircles.get(position - 1);
                    bindCircleItem((CircleViewHolder) holder,
                            item, position == recommendCount);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * In recommend mode position 0 is type 2 and every later position is type 5. Otherwise
     * listType 0 gives 3, 1 gives 4 and any other value gives -1.
     */
    @Override
    public int getItemViewType(int position) {
        int size = -1;
        if (recommendMode) {
            if (position < 1) {
                size = 2;
            } else {
                size = 5;
            }
        } else if (listType == 0) {
            size = 3;
        } else if (listType == 1) {
            size = 4;
        }
        return size;
    }

    /**
     * Also refreshes the three cached counts on every call.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        circleCount = (circles == null) ? 0 : circles.size();
        hotCircleCount = (hotCircles == null) ? 0 : hotCircles.size();
        recommendCount = (recommendCircles == null) ? 0 : recommendCircles.size();
        if (recommendMode) {
            // For example, 5 recommended circles give 1 + 3 = 4 rows, while an empty list gives 0
            // rows, so the header never appears alone.
            if (recommendCount != 0) {
                // one header row plus at most three recommended circles
                count += 1 + Math.min(recommendCount, 3);
            }
        } else if (listType == 0) {
            count += circleCount;
        } else if (listType == 1) {
            count += hotCircleCount;
        }
        return count;
    }

    /**
     * A null list is ignored and leaves the mode flags unchanged. Otherwise the adapter's own list
     * is emptied and refilled, so replacing or clearing the caller's list object later does not
     * affect these rows.
     */
    public void setCircles(List<CircleItem> circles, boolean manageMode) {
        if (circles != null) {
            if (this.circles == null) {
                this.circles = new ArrayList<>();
            } else {
                this.circles.clear();
            }
            this.circles.addAll(circles);
            this.manageMode = manageMode;
            recommendMode = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Appends after the current circles without checking for duplicates; manageMode takes the new
     * value.
     */
    public void addCircles(List<CircleItem> circles, boolean manageMode) {
        if (circles != null) {
            if (this.circles == null) {
                this.circles = new ArrayList<>();
            }
            this.circles.addAll(circles);
            this.manageMode = manageMode;
            recommendMode = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Follows the same replace rules as setCircles, applied to the hot list.
     */
    public void setHotCircles(List<CircleItem> hotCircles, boolean manageMode) {
        if (hotCircles != null) {
            if (this.hotCircles == null) {
                this.hotCircles = new ArrayList<>();
            } else {
                this.hotCircles.clear();
            }
            this.hotCircles.addAll(hotCircles);
            this.manageMode = manageMode;
            recommendMode = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Appends to the hot list, again without removing duplicates.
     */
    public void addHotCircles(List<CircleItem> hotCircles, boolean manageMode) {
        if (hotCircles != null) {
            if (this.hotCircles == null) {
                this.hotCircles = new ArrayList<>();
            }
            this.hotCircles.addAll(hotCircles);
            this.manageMode = manageMode;
            recommendMode = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Also forces manageMode on, so join states of recommended rows come from the member role;
     * their holders stay circle rows because type 5 ignores manageMode.
     */
    public void setRecommendCircles(List<CircleItem> recommendCircles) {
        if (recommendCircles != null) {
            if (this.recommendCircles == null) {
                this.recommendCircles = new ArrayList<>();
            } else {
                this.recommendCircles.clear();
            }
            this.recommendCircles.addAll(recommendCircles);
            manageMode = true;
            recommendMode = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Clears the cover first so a recycled row does not show the previous circle's image while the
     * new one loads.
     */
    private void bindManageItem(ManageViewHolder holder, final CircleItem item, boolean isLast) {
        holder.cover.setImageBitmap(null);
        ImageLoader.INSTANCE.displayImage(activity, holder.cover,
                item.getCircle().getCover(), null, null);
        holder.title.setText(item.getCircleName());
        String desc = XApplication.getXResource().getString(R.string.circle_users_and_topics_num_desc,
                item.getTotalUserCount() + "", item.getTotalTopicCount() + "");
        holder.trend.setText(desc);
        // Holds the member role: 1 shows the creator badge, 2 the master badge, and any other
        // value hides the badge but keeps its space.
        int position = item.getUser().getRole();
        if (position == 1) {
            holder.role.setVisibility(View.VISIBLE);
            holder.role.setImageResource(R.drawable.circle_creator);
        } else if (position == 2) {
            holder.role.setVisibility(View.VISIBLE);
            holder.role.setImageResource(R.drawable.circle_master);
        } else {
            holder.role.setVisibility(View.INVISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleTrendsAdapter.class);
                UmengEventTracker.HomePageEvents.circleDetail();
                openCircleDetail(item.getCircleId());
            }
        });
        if (isLast) {
            holder.line.setVisibility(View.INVISIBLE);
        } else {
            holder.line.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the manage row, the cover is not cleared before loading, and the image load uses
     * ImageOptions.configOptions(null).
     */
    private void bindCircleItem(CircleViewHolder holder, final CircleItem item, boolean isLast) {
        ImageLoader.INSTANCE.displayImage(activity, holder.cover,
                item.getCircle().getCover(), ImageOptions.configOptions(null), null);
        holder.name.setText(item.getCircleName());
        String desc = XApplication.getXResource().getString(R.string.circle_users_and_topics_num_desc,
                item.getTotalUserCount() + "", item.getTotalTopicCount() + "");
        holder.desc.setText(desc);
        // Rebuilt on every bind, since a recycled holder keeps the button state and listener of
        // the row it last showed.
        bindJoinState(item, holder);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleTrendsAdapter.class);
                UmengEventTracker.HomePageEvents.circleDetail();
                openCircleDetail(item.getCircleId());
            }
        });
        if (isLast) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any value other than 4 shows the joined state; a 4 shows the spinner while a join is pending
     * and the join button otherwise.
     */
    private void bindJoinState(final CircleItem item, CircleViewHolder holder) {
        int position;
        if (manageMode) {
            position = item.getUser().getRole();
        } else {
            position = item.getPosition();
        }
        // 4 means the current user has not joined the circle
        if (position != 4) {
            bindJoined(holder);
        } else if (item.getUser().isOperating()) {
            showJoining(holder);
        } else {
            bindParticipate(holder, item);
        }
    }

    /**
     * Removing the listener keeps a recycled row from starting a join on a circle already joined;
     * the spinner is stopped and removed from layout.
     */
    private void bindJoined(CircleViewHolder holder) {
        holder.participateBtn.setText(R.string.joined);
        holder.participateBtn.setBackgroundResource(R.drawable.btn_border_finish);
        holder.participateBtn.setVisibility(View.VISIBLE);
        holder.participateBtn.setTextColor(XApplication.getXResource().getColor(R.color.white));
        holder.participateBtn.setOnClickListener(null);
        holder.loading.clearAnimation();
        holder.loading.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE keeps the button's space so the row does not shift, and clearing its listener
     * blocks a second join while one is in flight.
     */
    private void showJoining(CircleViewHolder holder) {
        holder.participateBtn.setVisibility(View.INVISIBLE);
        holder.participateBtn.setOnClickListener(null);
        holder.loading.setVisibility(View.VISIBLE);
        holder.loading.startAnimation(AnimationUtils.loadAnimation(XApplication.getContext(),
                R.anim.comment_sending));
    }

    private void bindParticipate(CircleViewHolder holder, final CircleItem item) {
        holder.participateBtn.setText(R.string.participatein);
        holder.participateBtn.setBackgroundResource(R.drawable.btn_border_operate);
        holder.participateBtn.setTextColor(XApplication.getXResource().getColor(R.color.black));
        holder.participateBtn.setVisibility(View.VISIBLE);
        holder.participateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleTrendsAdapter.class);
                // A join starts only when checkLoginAndNotify returns false.
                if (!AccountPrefs.checkLoginAndNotify(activity)) {
                    // The flag and the refresh come before the request so the row shows the
                    // spinner at once.
                    item.getUser().setOperating(true);
                    notifyDataSetChanged();
                    item.join(new CircleItem.Callback() {
                        @Override
                        public void onResult(String code, Object... forbiddenTime) {
                            Message message = handler.obtainMessage();
                            JoinResult result = new JoinResult(item);
                            // An empty or null code means success (17), and "900006" with a Long
                            // as the first extra gives 19. Any other non-empty code gives 18,
                            // including "900006" without that extra.
                            if (!TextUtils.isEmpty(code)) {
                                if ("900006".equals(code)
                                        && forbiddenTime.length > 0
                                        && (forbiddenTime[0] instanceof Long)) {

                                    long time = (Long) forbiddenTime[0];
                                    String text = CommonUtils.formatForbiddenTime(time);
                                    String message1 = XApplication.getXResource().getString(
                                            R.string.join_circle_forbidden, text);
                                    result.setMessage(message1);
                                    message.what = 19;
                                } else {
                                    result.setErrorCode(code);
                                    message.what = 18;
                                }
                            } else {
                                message.what = 17;
                            }
                            // Outside manage mode the item position is set to 3 only on success,
                            // so the row then shows as joined.
                            if (!manageMode && message.what == 17) {
                                // This runs before the message is sent, so the handler's refresh
                                // already sees 3 rather than 4.
                                item.setPosition(3);
                            }
                            message.obj = result;
                            message.sendToTarget();
                        }
                    });
                }
            }
        });
        // Stops any spinner left on a recycled row that last showed a pending join.
        holder.loading.clearAnimation();
        holder.loading.setVisibility(View.GONE);
    }

    /**
     * Carries the item to the handler together with either a dialog message (case 19) or an error
     * code (case 18); neither is set on success.
     */
    private class JoinResult {
        CircleItem item;
        String message;
        String errorCode;

        public JoinResult(CircleItem item) {
            this.item = item;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public CircleItem getItem() {
            return item;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }
    }

    /**
     * Reached only from the header's look-more link.
     */
    private void openAggregation() {
        Intent intent = new Intent(activity, CircleAggregationActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Passes a source tag and the circle id; request code 2 lets the activity's onActivityResult
     * tell this screen's return apart.
     */
    private void openCircleDetail(String circleId) {
        Intent intent = new Intent(activity, CircleDetailActivity.class);
        intent.putExtra("source", "circle_trend");
        intent.putExtra("circle_id", circleId);
        activity.startActivityForResult(intent, 2);
    }

    /**
     * The listener is set once here, because the header's action does not depend on any bound
     * data.
     */
    class LookMoreViewHolder extends RecyclerView.ViewHolder {
        TextView lookMore;

        public LookMoreViewHolder(View itemView) {
            super(itemView);
            lookMore = (TextView) itemView.findViewById(R.id.look_more);
            lookMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, CircleTrendsAdapter.class);
                    openAggregation();
                }
            });
        }
    }

    /**
     * Views of a circle row, looked up once so that each bind reuses them.
     */
    class CircleViewHolder extends RecyclerView.ViewHolder {
        public ImageView cover;
        public TextView name;
        public TextView desc;
        public TextView participateBtn;
        public ImageView loading;
        public View divider;

        public CircleViewHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.circle_cover);
            name = (TextView) itemView.findViewById(R.id.circle_name);
            desc = (TextView) itemView.findViewById(R.id.circle_desc);
            participateBtn = (TextView) itemView.findViewById(R.id.participate_btn);
            loading = (ImageView) itemView.findViewById(R.id.loading);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Views of a manage row; it uses its own layout, so its ids differ from the circle row's.
     */
    class ManageViewHolder extends RecyclerView.ViewHolder {
        public ImageView cover;
        public TextView title;
        public TextView trend;
        public ImageView role;
        public View line;

        public ManageViewHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.circle_cover);
            title = (TextView) itemView.findViewById(R.id.circle_title);
            trend = (TextView) itemView.findViewById(R.id.circle_trend);
            role = (ImageView) itemView.findViewById(R.id.circle_role);
            line = itemView.findViewById(R.id.circle_line);
        }
    }
}
