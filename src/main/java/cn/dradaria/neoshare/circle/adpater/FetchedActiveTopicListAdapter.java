/*
 * Lists fetchable active topics as cards and lets a signed-in user fetch one into a circle.
 * Binding sets the cover size and fills the name, type, dates and state according to the topic's
 * status. A card tap opens the topic description. The button tap opens a confirm dialog, but only
 * for an enabled topic that is not yet featured. The dialog offers the circles set through
 * setCircleItems, as radio rows when there is more than one. Confirming sends a subject-detail
 * request for the chosen circle and the topic's remark, and a zero result type marks the topic
 * featured and rebinds the list.
 */
package cn.dradaria.neoshare.circle.adpater;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.circle.model.CircleTopicPreview;
import cn.dradaria.neoshare.circle.model.FetchedActiveTopic;
import cn.dradaria.neoshare.circle.view.ActiveTopicDescriptionActivity;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.circle.CircleSubjectDetailRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.MyDialogFragment;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

public class FetchedActiveTopicListAdapter extends
        BaseRecyclerAdapter<FetchedActiveTopic> {
    /**
     * The dialog view is built once from the current circle list and reused. A later setCircleItems
     * call drops it, so the next dialog is built from the new list.
     */
    private View dialogView = null;
    private List<CircleItem> circleItems;
    private final float coverRatio = 0.5641026f;
    private final float coverHeight;
    /**
     * Created by createCircleSelectView only when there is more than one circle. The confirm
     * handler reads the chosen id from it, and setCircleItems resets it to null.
     */
    private CircleSelectAdapter circleSelectAdapter;

    public FetchedActiveTopicListAdapter(Context context) {
        super(context);
        // The usable width is the device width less 12dp on each side. For example, on a 1080 px
        // screen where 12dp is 36 px, (1080 − 72) × 0.5641026 ≈ 568.6, which binding truncates to
        // 568 px.
        coverHeight = coverRatio
                * (XApplication.getDeviceWidth() - 2 * CommonUtils.dipToPx(getContext(),
                12f));
    }

    /**
     * Must be called before a fetch button is tapped; while the list is null or empty, a toast is
     * shown instead of the dialog. Clearing both caches makes the next dialog use the new list and
     * also drops any earlier radio selection.
     */
    public void setCircleItems(List<CircleItem> circleItems) {
        this.circleItems = circleItems;
        this.dialogView = null;
        this.circleSelectAdapter = null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent,
                                                          int viewType) {
        super.onCreateItemViewHolder(parent, viewType);
        View view = LayoutInflater.from(XApplication.getContext()).inflate(
                R.layout.item_fetch_active_topic, parent, false);
        return new FetchedActiveTopicViewHolder(
                view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int i,
                                     int position) {
        super.onBindItemViewHolder(holder, i, position);
        final FetchedActiveTopicViewHolder topicViewHolder = (FetchedActiveTopicViewHolder) holder;
        // Every cover gets the same height computed in the constructor, so the cover keeps its
        // proportions on any screen width.
        topicViewHolder.coverLayout.setLayoutParams(new LinearLayout.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, (int) coverHeight));
        final FetchedActiveTopic topic = dataList.get(position);
        ImageLoader.INSTANCE.displayImage(context, topicViewHolder.coverImage, topic
                .getCover(), ImageOptions.configOptions(null), null);
        String topicName = String
                .format(context.getResources().getString(
                        R.string.active_topic_topic_formatter),
                        topic.getName());
        topicViewHolder.topicNameView.setText(topicName);
        // Only the award and credit types set a label here.
        if (topic.getType() == CircleTopic.CircleTopicType.award) {
            topicViewHolder.activeTypeView.setText(getContext().getString(
                    R.string.active_topic_type_award));
        } else if (topic.getType() == CircleTopic.CircleTopicType.credit) {
            topicViewHolder.activeTypeView.setText(getContext().getString(
                    R.string.active_topic_type_credit));
        }
        // Tapping the card opens the description screen, passing the topic's remark as the id and
        // a fixed source value.
        topicViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FetchedActiveTopicListAdapter.class);
                Intent intent = new Intent(getContext(),
                        ActiveTopicDescriptionActivity.class);
                intent.putExtra("active_topic_id",
                        topic.getRemark());
                intent.putExtra("source", "fetch_active_topic_list");
                getContext().startActivity(intent);
            }
        });

        // Three cases follow. An enabled topic whose reward count and max count sum to non-zero
        // gets a live fetch button and a countdown. A beginsoon topic shows its organizing circle
        // with the button disabled. Anything else, including an enabled topic whose two counts sum
        // to zero, shows a disabled fetch button and the in-review state. Each branch sets the
        // button's text and enabled flag, the state text and the time text, so a recycled row
        // never keeps an earlier topic's values.
        if (FetchedActiveTopic.StatusType.enable == topic
                .getStatus() && (topic.getRewardCount() + topic.getMaxCount() != 0)) {

            topicViewHolder.organizerView.setText(context.getString(R.string.fetch));

            // A featured topic keeps the fetch label but is disabled; fetchTopic sets this flag
            // after a successful fetch.
            if (!topic.isFeatured()) {
                topicViewHolder.organizerView.setEnabled(true);
            } else {
                topicViewHolder.organizerView.setEnabled(false);
            }
            topicViewHolder.eventTimeView.setText(context.getString(
                    R.string.active_topic_fetch_duration,
                    DateUtils2.formatDotDate(topic.getStartTime()),
                    DateUtils2.formatDotDate(topic.getEndTime())));

            // A non-zero reward count picks the days string; otherwise max count goes into the
            // hours string. For example, reward count 0 and max count 5 gives the hours string
            // with 5.
            if (topic.getRewardCount() != 0) { // 显示剩余几天
                topicViewHolder.activeStateView.setText(context.getString(R.string.remain_day_to_end, topic.getRewardCount()));
            } else {// 显示剩余几小时...
                topicViewHolder.activeStateView.setText(context.getString(R.string.remain_hour_to_end, topic.getMaxCount()));
            }
        } else if (FetchedActiveTopic.StatusType.beginsoon == topic.getStatus()) {
            topicViewHolder.activeStateView.setText(context.getString(R.string.active_topic_finished));
            topicViewHolder.organizerView.setEnabled(false);
            topicViewHolder.organizerView.setText(context.getString(R.string.active_topic_holder_formatter, topic.getMasterCircleName()));

            // In this branch and the next, the hold duration is built by passing reward amount and
            // participant count through formatDotDate.
            topicViewHolder
                    .eventTimeView
                    .setText(context
                            .getString(
                                    R.string.active_topic_hold_duration,
                                    DateUtils2.formatDotDate(topic.getRewardAmount()),
                                    DateUtils2.formatDotDate(topic.getParticipantCount())));
        } else {
            topicViewHolder.organizerView.setText(R.string.fetch);
            topicViewHolder.organizerView.setEnabled(false);
            topicViewHolder
                    .eventTimeView
                    .setText(context
                            .getString(
                                    R.string.active_topic_hold_duration,
                                    DateUtils2.formatDotDate(topic.getRewardAmount()),
                                    DateUtils2.formatDotDate(topic.getParticipantCount())));
            topicViewHolder.activeStateView
                    .setText(context.getString(R.string.active_topic_in_review));
        }
        // The listener rechecks the status and the featured flag itself, so only an enabled, not
        // yet featured topic reaches the dialog. The login check gets the context as an Activity,
        // or null when it is not one; when the check returns true the click ends there.
        topicViewHolder.organizerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CrashTrail.getInstance().onClickEventEnter(arg0, FetchedActiveTopicListAdapter.class);
                if (FetchedActiveTopic.StatusType.enable == topic
                        .getStatus() && !topic.isFeatured()) {
                    if (AccountPrefs.checkLoginAndNotify(context instanceof Activity ? (Activity) context : null)) {
                        return;
                    }
                    showFetchConfirmDialog(circleItems, topic);
                }
            }
        });
    }

    /**
     * Asks the server to fetch the topic into the given circle, sending the topic's remark as the
     * hash tag. The preview's type picks the reaction. Type 0 marks the topic featured and rebinds
     * every row, so that card's button turns disabled. Each other listed code only shows its own
     * toast, and any unlisted type does nothing.
     */
    private void fetchTopic(String circle, final FetchedActiveTopic topic) {
        String hashTag = topic.getRemark();
        ApiRequest<CircleTopicPreview> request = new CircleSubjectDetailRequest(
                circle,
                hashTag,
                new ResultCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        handlePreview((CircleTopicPreview) result);
                    }

                    public void handlePreview(CircleTopicPreview preview) {
                        switch (preview.getType()) {
                            case 0:
                                ToastUtil.showToast(R.string.fetch_success);
                                topic.setFeatured(true);
                                notifyDataSetChanged();
                                break;
                            case 900028:
                                ToastUtil
                                        .showToast(R.string.active_topic_in_check_cannot_fetch);
                                break;
                            case 900029:
                                // This toast's format is filled with the values returned by
                                // getCoverUrl and getIconUrl.
                                ToastUtil.showToast(context.getString(
                                        R.string.other_person_has_fetch,
                                        preview.getCoverUrl(),
                                        preview.getIconUrl()));
                                break;
                            case 900030:
                                ToastUtil.showToast(R.string.is_not_circle_manager);
                                break;
                            case 900032:
                                ToastUtil
                                        .showToast(R.string.exist_same_topic_in_circle);
                                break;
                            case 900033:
                                ToastUtil
                                        .showToast(R.string.fetching_time_not_coming);
                                break;

                            default:
                                break;
                        }
                    }

                    // A network failure leaves the row unchanged and shows no toast.
                    @Override
                    public void onFail(NetworkException e) {
                    }
                });
        request.setTag("get_fetch");
        request.execute();
    }

    /**
     * Shows the confirm dialog for one topic. When the circle list is null or empty, a
     * not-a-manager toast is shown instead.
     */
    private void showFetchConfirmDialog(final List<CircleItem> circles,
                                        final FetchedActiveTopic topic) {
        if (circles != null && !circles.isEmpty()) {
            // The view is built once per circle list and shared by every topic's dialog.
            if (dialogView == null) {
                dialogView = createCircleSelectView(circles);
            }
            // The title is rewritten on every call because the cached view may last have shown a
            // different topic.
            TextView titleView = (TextView) dialogView.findViewById(R.id.title);
            titleView.setText(context.getString(R.string.fetch_active_topic_tips,
                    topic.getName()));
            // The context must be an Activity here; any other context throws ClassCastException at
            // this cast.
            Activity activity = (Activity) context;
            FragmentTransaction ft = activity.getFragmentManager()
                    .beginTransaction();
            // Any dialog already shown under the tag "dialog" is removed in the same transaction,
            // so at most one confirm dialog is open. The transaction also goes on the back stack.
            Fragment prev = activity.getFragmentManager()
                    .findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            MyDialogFragment myFragment = MyDialogFragment.newInstance(dialogView,
                    R.string.comfirm, R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            CrashTrail.getInstance().onClickEventEnter(arg0, FetchedActiveTopicListAdapter.class);
                            String circleId = "";
                            // With several circles the id comes from the radio selection, which is
                            // empty when no row was chosen. With exactly one circle, that circle
                            // is used without a choice. An empty id sends no request.
                            if (circles.size() > 1) {
                                circleId = circleSelectAdapter
                                        .getSelectedCircleId();
                            } else {
                                CircleItem circle = circles.get(0);
                                circleId = circle.getCircleId();
                            }
                            if (!TextUtils.isEmpty(circleId)) {
                                fetchTopic(circleId, topic);
                            }
                        }
                    }, new View.OnClickListener() {
                        // Cancel does nothing beyond the click logging.
                        @Override
                        public void onClick(View v) {
                            CrashTrail.getInstance().onClickEventEnter(v, FetchedActiveTopicListAdapter.class);
                        }
                    });
            myFragment.show(ft, "dialog");
        } else {
            ToastUtil.showToast(R.string.is_not_circle_manager);
        }
    }

    /**
     * 创建可选择圈子的dialogView
     */
    private View createCircleSelectView(List<CircleItem> list) {
        // Inflated without a parent so the view can be handed to the dialog. More than one circle
        // shows the divider and the radio list under a smaller grey title. A single circle hides
        // both and uses a larger dark title, as there is no choice to make.
        final View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_fetch_topic, null);
        final TextView titleView = (TextView) view.findViewById(R.id.title);
        final View dividerView = view.findViewById(R.id.divider);
        final RecyclerView recyclerView = (RecyclerView) view
                .findViewById(R.id.recycler_view);
        if (list.size() > 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The selection adapter is also created once per circle list and keeps its list and
            // its selected position between dialogs.
            if (circleSelectAdapter == null) {

                circleSelectAdapter = new CircleSelectAdapter(list);
            }
            circleSelectAdapter.notifyDataSetChanged();
            recyclerView.setAdapter(circleSelectAdapter);
            dividerView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);

            titleView.setTextSize(12f);
            titleView
                    .setTextColor(context.getResources().getColor(R.color.cffa5a5a5));
        } else {
            dividerView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

            titleView.setTextSize(16f);
            titleView
                    .setTextColor(context.getResources().getColor(R.color.cff1a0909));
        }
        return view;
    }

    private class CircleSelectViewHolder extends RecyclerView.ViewHolder {
        RadioButton radioButton;
        TextView circleNameView;

        public CircleSelectViewHolder(View itemView) {
            super(itemView);
            radioButton = (RadioButton) itemView
                    .findViewById(R.id.radio_button);
            circleNameView = (TextView) itemView.findViewById(R.id.circle_name);
        }
    }

    /**
     * Single-choice list of circles: a row tap stores its position and redraws every row, so only
     * the tapped radio is checked.
     */
    private class CircleSelectAdapter extends
            RecyclerView.Adapter<CircleSelectViewHolder> {

        private List<CircleItem> circles;

        public CircleSelectAdapter(List<CircleItem> list) {
            this.circles = list;
        }

        @Override
        public CircleSelectViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int position) {
            View inflate = LayoutInflater.from(XApplication.getContext())
                    .inflate(R.layout.item_select_circle, parent, false);
            return new CircleSelectViewHolder(inflate);
        }

        /**
         * -1 means no circle chosen yet; while the adapter is cached, the value lasts between
         * dialogs.
         */
        private int selectedPosition = -1;// 选中的位置

        @Override
        public void onBindViewHolder(CircleSelectViewHolder holder,
                                     final int position) {
            // The checked state comes only from selectedPosition, so each rebind overrides the
            // radio's own toggle and recycled rows stay consistent.
            holder.radioButton.setChecked(position == selectedPosition);
            holder.circleNameView.setText(circles.get(position).getCircleName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, FetchedActiveTopicListAdapter.class);
                    selectedPosition = position;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as no rows.
            return circles == null ? 0 : circles.size();
        }

        /**
         * Returns "" when nothing is selected or the list is empty; the confirm handler then sends
         * no request.
         */
        public String getSelectedCircleId() {
            String circleId = "";
            if (!circles.isEmpty() && selectedPosition != -1) {
                CircleItem thatCircle = circles.get(selectedPosition);
                circleId = thatCircle.getCircleId();
            }
            return circleId;
        }
    }
}
