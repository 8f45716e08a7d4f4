/*
 * Shows label search results in a RecyclerView below one search-history header, and lets the user
 * open a label or toggle its subscription from each row. Binding fills a LabelHolder from items
 * and wires two click listeners; the follow button calls subscribeLabel, which records the label
 * in pendingLabels and sends a TagSubscribeRequest. The request callback just posts a message
 * carrying the label to messageHandler, which on the handler's thread updates the label, clears
 * the pending entry and rebinds the list. markSearchStart sets the time that the next tracked
 * click turns into a stay time, and updateSubscribeState lets callers push a subscribe state in
 * from outside.
 */
package cn.dradaria.neoshare.search.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.discovery2.TagSubscribeRequest;
import cn.dradaria.neoshare.search.view.SearchActivity;
import cn.dradaria.neoshare.service.parser.JsonBaseParser;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;

public class SearchLabelAdapter extends BaseRecyclerAdapter<NeoLabel> {

    private final int historyViewType = 0;

    private final int labelViewType = 1;

    private Context appContext;

    /**
     * Set by markSearchStart and reset to 0 by reportSearchClick, so only the first tracked click
     * after a search gets a non-zero stay time.
     */
    private long searchStartTime;

    private Activity activity;

    // Labels with a subscribe request still pending
    private final ArrayList<NeoLabel> pendingLabels = new ArrayList<NeoLabel>();

    /**
     * This handler is created on the thread that builds the adapter, so network callbacks reach
     * the list through it and not directly. Message what 0 means the server accepted a subscribe
     * toggle, and 1 means it failed or was refused. obj carries the label that was tapped.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            int what = msg.what;

            switch (what) {
                case 0:
                    // obj is the label captured when the request was sent, so a list changed
                    // while the request was in flight cannot redirect the flip.
                    NeoLabel neoLabel = (NeoLabel) msg.obj;
                    pendingLabels.remove(neoLabel);
                    // On success the local flag is inverted and the total moves with it: a label
                    // at 10 subscribers that was not subscribed becomes subscribed with 11, and
                    // the reverse takes 11 back to 10.
                    neoLabel.setUserIsSubscribe(!neoLabel.getUserIsSubscribe());
                    neoLabel.setTotalSubscribe(neoLabel.getTotalSubscribe()
                            + (neoLabel.getUserIsSubscribe() ? 1 : -1));

                    // The whole list is rebound because the label's row is not tracked; rebinding
                    // also hides and stops the spinner that the click started.
                    SearchLabelAdapter.this.notifyDataSetChanged();
                    // 发送订阅数量变化,用于订阅页面的刷新
                    appContext.sendBroadcast(new Intent(
                            "cn.dradaria.neoshare.label.subscribe_changed"));
                    break;
                case 1:  //ignore the failed subscribe operation
                    // The label's state is left as it was; removing it from pendingLabels lets the
                    // user tap again, and the rebind clears the spinner.
                    pendingLabels.remove(msg.obj);
                    SearchLabelAdapter.this.notifyDataSetChanged();
                    break;
            }
        }

    };

    public SearchLabelAdapter(Context context) {
        super(context);
        appContext = context.getApplicationContext();
        // The context must be an Activity or this cast throws; the Activity starts detail screens
        // and receives setResult, while appContext serves resources and broadcasts.
        activity = (Activity) context;
        // One header row is reserved for the search history view; updateSubscribeState adds this
        // offset when it maps a data index to an adapter position.
        setHeaderCount(1);
        init();
    }

    @Override
    public RecyclerView.ViewHolder createHistoryViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(XApplication.getContext()).inflate(
                R.layout.search_history, parent, false);
        return new SearchHistoryHolder(appContext, v);
    }

    @Override
    public void bindHeaderViewHolder(RecyclerView.ViewHolder holder,
            int position, int itemType) {
        super.bindHeaderViewHolder(holder, position, itemType);
        bindHistoryHolder(holder);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(XApplication.getContext()).inflate(
                R.layout.fragment_search_label_list_item, parent, false);
        return new LabelHolder(v);
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int itemType, int position) {
        super.bindItemViewHolder(holder, itemType, position);
        bindLabelViewHolder(holder, position);
    }

    private void bindHistoryHolder(final RecyclerView.ViewHolder holder) {
        SearchHistoryHolder historyHolder = (SearchHistoryHolder) holder;
        String title = "";
        // With no data items the header gets an empty title, so the hot-label heading appears only
        // when there are labels.
        if (getDataCount() > 0) {
            title = appContext.getResources().getString(R.string.hot_label);
        }
        historyHolder.bindHistory(this, title);
    }

    class LabelHolder extends RecyclerView.ViewHolder {

        private final ViewStub followButtonStub;

        private final TextView titleView;

        public TextView countView;

        public ImageView followButton;

        public ImageView followStatusView;

        public LabelHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tv_label_name);
            countView = (TextView) view.findViewById(R.id.tv_publish_feeds_num);
            followButtonStub = (ViewStub) view.findViewById(R.id.foucus_btn_stub);
            // The stub is inflated at once so followButton can be found by id on the next line;
            // each holder inflates its stub only once, in this constructor.
            followButtonStub.inflate();
            followButton = (ImageView) view.findViewById(R.id.foucus_btn);
            followStatusView = (ImageView) view.findViewById(R.id.follow_status);
        }
    }

    private void bindLabelViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        NeoLog.debug("wjd", "SearchLabelAdapter bind: positon: " + position);
        final LabelHolder labelHolder = (LabelHolder) holder;
        // position indexes items directly, so it is a data index and not the adapter position of
        // the row.
        final NeoLabel label = items.get(position);
        NeoLog.debug("wjd","SearchLabelAdapter bind: lable.isSubscribe: " +label.getUserIsSubscribe());
        labelHolder.titleView.setText(label.getName());
        labelHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, SearchLabelAdapter.class);
                // The click is reported before navigation, with action "detail" and this row's
                // data index.
                reportSearchClick(System.currentTimeMillis(), String.valueOf(label.getId()), label.getName(),
                        position, "detail");

                NeoLog.debug("SearchLabelAdapter", "SearchLabelAdapter onClick");
                if(label.getType().equals("external_activity")){
                    // external activities open in ContestActivity
                    Intent intent = new Intent();
                    intent.setClass(activity, ContestActivity.class);
                    intent.putExtra("action_name", label.getName());
                    intent.putExtra("action_status", label.getStatus());
                    intent.putExtra("action_id", label.getId());
                    activity.startActivity(intent);
                } else {
                    label.showLabelDetailActivityForResult(activity);
                }
            }
          });
        LogUtil2.logInfoTag("SearchLabelAdapter", "getType is : " + items.get(position).getType());
        String countString = appContext.getResources().getString(R.string.has_photo_number,
                label.getTotalPost());
        labelHolder.countView.setText(countString);
        // A recycled row may still show a spinner from another label, so the animation is stopped
        // and the view hidden before the button state is set.
        labelHolder.followStatusView.clearAnimation();
        labelHolder.followStatusView.setVisibility(View.GONE);
        // In both branches the button is INVISIBLE when canSubscribe is false, which keeps its
        // space in the layout; otherwise the icon shows the current subscribe state.
        if (label.getUserIsSubscribe()) {
            if (!label.canSubscribe()) {
                labelHolder.followButton.setVisibility(View.INVISIBLE);
            } else {
                labelHolder.followButton.setVisibility(View.VISIBLE);
                labelHolder.followButton.setImageResource(R.drawable.has_subscribe);
            }
        } else {
            if (!label.canSubscribe()) {
                labelHolder.followButton.setVisibility(View.INVISIBLE);
            } else {
                labelHolder.followButton.setVisibility(View.VISIBLE);
                labelHolder.followButton.setImageResource(R.drawable.un_subscribe);
            }

        }
        View.OnClickListener subscribeClickListener = new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // 1 subscribes, 0 cancels the subscription
                int subscribeFlag = 0;
                CrashTrail.getInstance().onClickEventEnter(v, SearchLabelAdapter.class);
                // A second tap while this label's request is in flight is ignored, so one label
                // never has two toggles racing.
                if (pendingLabels.contains(label)) {
                    return;
                }
                labelHolder.followStatusView.setVisibility(View.VISIBLE);
                labelHolder.followStatusView.startAnimation(AnimationUtils.loadAnimation(
                        appContext, R.anim.comment_sending));
                if (label.getUserIsSubscribe()) {
                    UmengEventTracker.LabelEvents.cancelSubscribeLabel();
                } else {
                    // Only a new subscription is reported to search tracking; cancelling is
                    // counted by the Umeng event alone.
                    subscribeFlag = 1;
                    UmengEventTracker.LabelEvents.subscribeLabel();
                    reportSearchClick(System.currentTimeMillis(), String.valueOf(label.getId()), label.getName(),
                            position, "subscribe");
                }
                // The bound position is passed so subscribeLabel can take the same label from
                // items.
                subscribeLabel(label.getId(), subscribeFlag, position);
            }
        };
        labelHolder.followButton.setOnClickListener(subscribeClickListener);
     }
    
    /**
     * Reports a click only when hosted by SearchActivity; a non-empty keyword makes it a search
     * click, otherwise a recommend click. Rank is one-based: data index 0 is reported as 1.
     * Example: markSearchStart at 1000 ms and a click at 4500 ms gives a stay time of 3500, then
     * searchStartTime returns to 0 so the next click reports 0.
     */
    private void reportSearchClick(long currentTime, String id, String name, int position, String actionStr) {
        if (activity instanceof SearchActivity) {
            String keyword = ((SearchActivity) activity).getKeyword();
            long stayTime = 0;
            if (searchStartTime != 0) {
                stayTime = currentTime - searchStartTime;
                searchStartTime = 0;
            }
            if (!TextUtils.isEmpty(keyword)) {
                EventTracker.SearchEvents.trackSearchClick(activity, keyword, id, name, position + 1,
                        "nubiaNeoShare.discover.search.label", actionStr, "noIntervention", stayTime);
            } else {
                EventTracker.SearchEvents.trackRecommendClick(activity, id, name, position + 1,
                        "nubiaNeoShare.discover.search.label", actionStr, "noIntervention", stayTime);
            }
        }
    }
        
    public void markSearchStart() {
        searchStartTime = System.currentTimeMillis();
    }

    /**
     * The label is taken from items by position now and captured by the callback, so later list
     * changes do not alter which label the reply updates. It goes into pendingLabels before the
     * request starts, so the follow button ignores taps until messageHandler removes it.
     */
    public void subscribeLabel(int id, final int subscribeFlag,final  int position) {
        final NeoLabel label = items.get(position);
        pendingLabels.add(label);
        TagSubscribeRequest request = new TagSubscribeRequest(id, subscribeFlag,
                new ResultCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        handleSubscribeResult((JsonBaseParser)result);
                    }

                    public void handleSubscribeResult(JsonBaseParser parser){

                        // Only an error code of 1 counts as success; any other code is handled
                        // like a network failure.
                        if (parser.getErrorCode() == 1) {
                            Message msg = messageHandler.obtainMessage(0);
                            msg.obj = label;
                            messageHandler.sendMessage(msg);
                        } else {
                            Message msg = messageHandler.obtainMessage(1);
                            msg.obj = label;
                            messageHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFail(NetworkException exception) {
                        Message msg = messageHandler.obtainMessage(1);
                        msg.obj = label;
                        messageHandler.sendMessage(msg);
                    }

                });
        request.execute();
        // The activity's result is set to OK as soon as the request is sent, whatever the server
        // later replies.
        activity.setResult(Activity.RESULT_OK);
    }

    /**
     * Sets the flag on the first label whose id matches and refreshes its row, returning false
     * when none matches. With one header and the match at index 2, row 3 is refreshed. The
     * subscriber total is left unchanged here.
     */
    public boolean updateSubscribeState(int labelId, boolean subscribed) {
        boolean updated = false;
        for (int i = 0; i < items.size(); i++) {
            NeoLabel label = items.get(i);
            if (label.getId() == labelId) {
                label.setUserIsSubscribe(subscribed);
                notifyItemChanged(getHeaderCount() + i);
                updated = true;
                break;
            }
        }
        return updated;
    }
    
}
