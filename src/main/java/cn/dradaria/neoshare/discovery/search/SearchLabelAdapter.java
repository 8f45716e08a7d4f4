/*
 * Lists label search results under a search-history header and lets the user subscribe to or
 * unsubscribe from each label. A tap on the subscribe button stores the label in pendingLabels
 * under its row position, sends the request with that position in its tag and shows a spinner. The
 * callback reads the position back and posts a message to the handler. On success the handler
 * flips the subscribed flag and count; on failure it only drops the pending entry. Either way it
 * refreshes the list. Row and button taps also append ClickTrace records to labels, which the
 * fragment reads for reporting.
 */
package cn.dradaria.neoshare.discovery.search;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.BaseRecyclerAdapter;
import cn.dradaria.neoshare.discovery.contest.ThirdContestActivity;
import cn.dradaria.neoshare.discovery.model.ContestDetail;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.utils.AppLog;

import java.util.ArrayList;

public class SearchLabelAdapter extends BaseRecyclerAdapter<ContestDetail> {
    private final int historyType = 0;
    private final int labelType = 1;
    // Labels with a subscribe request still pending, keyed by the position in the request tag
    private final SparseArray<ContestDetail> pendingLabels = new SparseArray<>();

    // The request tag is "subscribe_label,<position>"; the position is read back from it
    ServiceCallback subscribeCallback = new ServiceCallback() {
        @Override
        public void onSuccess(String result, String data) {
            // The tag arrives as data. A tag with no comma leaves the position at -1. A second
            // part that is not an integer ends the callback with no message sent. A parsed error
            // code of 1 counts as success (message 0); any other code is sent as a failure
            // (message 1).
            int position = -1;
            if (data.contains(",")) {
                String[] labelID = data.split(",");
                try {
                    position = Integer.parseInt(labelID[1]);
                } catch (Exception ignored) {
                    return;
                }
            }
            DebugLog.debug("search_dev", "subscribe data " + result);
            JsonBaseParser response = new JsonBaseParser();
            response.onRawResponse(result);
            if (response.getErrorCode() == 1) {
                // Results go through the handler, so the label flip and the list refresh run on
                // the thread that created the adapter.
                Message message = handler.obtainMessage(0);
                message.arg1 = position;
                handler.sendMessage(message);
            } else {
                Message message = handler.obtainMessage(1);
                message.arg1 = position;
                handler.sendMessage(message);
            }
        }

        @Override
        public void onError(ServiceError error, String data) {
            // The tag is parsed the same way as in onSuccess. Unless parsing fails, an error is
            // always reported as failure, which releases the pending entry.
            int position = -1;
            if (data.contains(",")) {
                String[] labelID = data.split(",");
                try {
                    position = Integer.parseInt(labelID[1]);
                } catch (Exception ignored) {
                    return;
                }
            }
            Message message = handler.obtainMessage(1);
            message.arg1 = position;
            handler.sendMessage(message);
        }
    };

    // what == 0: subscription toggled successfully, what == 1: request failed
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    int position = msg.arg1;
                    // The position from the request tag finds the label that was tapped among the
                    // pending requests, so a changed list cannot redirect the flip.
                    ContestDetail label = pendingLabels.get(position);
                    // Removing the entry lets the subscribe button at this position send a request
                    // again.
                    pendingLabels.remove(position);
                    if (label == null) {
                        break;
                    }
                    label.setSubscribed(!label.isSubscribed());
                    // The count follows the new state. A label with 10 subscribers that was not
                    // subscribed becomes subscribed with 11. The reverse change drops it to 9.
                    label.setSubscribeCount(label.getSubscribeCount() + (label.isSubscribed() ? 1 : -1));
                    // The rebind stops the spinner, because onBindItemViewHolder hides
                    // followStatusView and clears its animation.
                    notifyDataSetChanged();
                    // Sent through the application context, so any receiver registered for this
                    // action learns that a subscription changed.
                    appContext.sendBroadcast(new Intent("cn.dradaria.neoshare.label.subscribe_changed"));
                    break;
                case 1:
                    int i = msg.arg1;
                    // A failure leaves the label in its old state. The refresh only hides the
                    // spinner and re-enables the button.
                    pendingLabels.remove(i);
                    notifyDataSetChanged();
                    break;
            }
        }
    };

    Context appContext;
    /**
     * Used to open detail screens and to set the result that tells this screen's caller a
     * subscription changed.
     */
    Activity activity;
    /**
     * Click records for this list. The fragment stamps each record with an event id and reads this
     * same list.
     */
    public ArrayList<ClickTrace> labels = new ArrayList<>();

    final class LabelViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final ViewStub followStub;
        public TextView publishCountView;
        public TextView subscribeButton;
        public ImageView followStatusView;

        public LabelViewHolder(final View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.tv_label_name);
            publishCountView = (TextView) itemView.findViewById(R.id.tv_publish_feeds_num);
            followStub = (ViewStub) itemView.findViewById(R.id.foucus_btn_stub);
            // The stub must be inflated before the lookup below. Until then foucus_btn is not in
            // the view hierarchy and findViewById would return null.
            followStub.inflate();
            subscribeButton = (TextView) itemView.findViewById(R.id.foucus_btn);
            followStatusView = (ImageView) itemView.findViewById(R.id.follow_status);
        }
    }

    public SearchLabelAdapter(Context mContext) {
        super(mContext);
        appContext = mContext.getApplicationContext();
        // The context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        activity = (Activity) mContext;
        // The header slot holds the search-history view built in onCreateHeaderViewHolder.
        enableHeader();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.search_history, parent, false);
        return new SearchHistoryHolder(appContext, v);
    }

    @Override
    public final void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
        super.onBindHeaderViewHolder(holder, viewType, position);
        SearchHistoryHolder vh = (SearchHistoryHolder)holder;
        // With no results the title is empty, so the holder hides its heading; otherwise it shows
        // the hot-label string.
        String description = getDataCount() <= 0 ? "" : appContext.getResources().getString(R.string.hot_label);
        vh.bind(this, description);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(XApplication.getContext());
        final View view = from.inflate(R.layout.fragment_search_label_list_item, parent, false);
        return new LabelViewHolder(view);
    }

    @Override
    public final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int viewType, final int position) {
        super.onBindItemViewHolder(holder, viewType, position);
        final LabelViewHolder viewHolder = (LabelViewHolder) holder;
        final ContestDetail label = items.get(position);
        viewHolder.nameView.setText(label.getName());
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap logs a ClickTrace with the row position and the label id. Only the
                // first tap after a search gets a duration, because the shared timestamp is zeroed
                // once it is used. For example, a search at 1000 ms and a tap at 4500 ms give a
                // duration of 3500 ms.
                long currentTime = System.currentTimeMillis();
                ClickTrace clickTrace = new ClickTrace(currentTime, position
                        , String.valueOf(label.getId()), "detail");
                if (SearchBaseFragment.lastSearchTime != 0) {
                    clickTrace.setDuration(currentTime - SearchBaseFragment.lastSearchTime);
                    SearchBaseFragment.lastSearchTime = 0;
                }
                labels.add(clickTrace);
                AppLog.debug("SearchLabelAdapter", "clickArray: " + labels.toString());
                AppLog.debug("SearchLabelAdapter", "SearchLabelAdapter onClick");
                // Labels of type external_activity open ThirdContestActivity with name, status and
                // id extras. Every other type opens through the label's own openDetail.
                if (label.getType().equals("external_activity")) {
                    Intent label_to_detail = new Intent();
                    label_to_detail.setClass(activity, ThirdContestActivity.class);
                    label_to_detail.putExtra("action_name", label.getName());
                    label_to_detail.putExtra("action_status", label.getStatus());
                    label_to_detail.putExtra("action_id", label.getId());
                    activity.startActivity(label_to_detail);
                } else {
                    label.openDetail(activity);
                }
            }
        });
        DebugLog.info("SearchLabelAdapter", "getType is : " + items.get(position).getType());

        viewHolder.publishCountView.setText("已有" + label.getPhotoCount() + "张照片");
        // Rows are recycled, so any spinner left from an earlier bind or a finished request is
        // stopped and hidden here.
        viewHolder.followStatusView.clearAnimation();
        viewHolder.followStatusView.setVisibility(View.GONE);

        // Labels that cannot be subscribed hide the button with INVISIBLE, which keeps its space
        // in the row. For the others, the background, text and colour follow the current
        // subscribed state.
        if (label.isSubscribed()) {
            if (!label.isSubscribable()) {
                viewHolder.subscribeButton.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.subscribeButton.setVisibility(View.VISIBLE);
                viewHolder.subscribeButton.setBackgroundResource(R.drawable.btn_border_finish);
                viewHolder.subscribeButton.setText(R.string.subscribed);
                viewHolder.subscribeButton.setTextColor(XApplication.getXResource().getColor(R.color.white));
            }

        } else {
            if (!label.isSubscribable()) {
                viewHolder.subscribeButton.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.subscribeButton.setVisibility(View.VISIBLE);
                viewHolder.subscribeButton.setBackgroundResource(R.drawable.btn_border_operate);
                viewHolder.subscribeButton.setText(R.string.subscribe);
                viewHolder.subscribeButton.setTextColor(XApplication.getXResource().getColor(R.color.black));
            }
        }
        viewHolder.subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap is ignored while a request for this position is still pending.
                if (pendingLabels.get(position) != null) {
                    return;
                }
                viewHolder.followStatusView.setVisibility(View.VISIBLE);
                viewHolder.followStatusView.startAnimation(AnimationUtils.loadAnimation(appContext, R.anim.comment_sending));
                // The request type is chosen from the label's current state: 0 cancels the
                // subscription and 1 subscribes. Each case also sends its matching analytics
                // event.
                int type = 0;
                if (label.isSubscribed()) {
                    type = 0;
                    UmengEventTracker.LabelEvents.cancelSubscribeLabel();
                } else {
                    type = 1;
                    UmengEventTracker.LabelEvents.subscribeLabel();
                }
                subscribe(label.getId(), type, position);
                long currentTime = System.currentTimeMillis();
                ClickTrace clickTrace = new ClickTrace(currentTime, position
                        , String.valueOf(label.getId()), "subscribe");
                if (SearchBaseFragment.lastSearchTime != 0) {
                    clickTrace.setDuration(currentTime - SearchBaseFragment.lastSearchTime);
                    SearchBaseFragment.lastSearchTime = 0;
                }
                labels.add(clickTrace);
                AppLog.debug("SearchLabelAdapter", "clickArray: " + labels.toString());
            }
        });
    }

    /**
     * Puts the label in pendingLabels before sending, so the callback can find it when the reply
     * arrives. The tag "subscribe_label,<position>" carries the position back. RESULT_OK is set on
     * the activity as soon as the request is sent, before any reply.
     */
    public final void subscribe(int labelId, int type, int position) {
        pendingLabels.put(position, items.get(position));
        CircleService.INSTANCE.subscribeLabel(labelId, type, "subscribe_label,"
                + position, subscribeCallback);
        activity.setResult(Activity.RESULT_OK);
    }

}
