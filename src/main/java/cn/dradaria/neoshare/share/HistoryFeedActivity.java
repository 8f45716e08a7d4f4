/*
 * Lists the signed-in user's own earlier posts in a justified photo grid so that one can be picked
 * as the basis of a new share. Pages of 18 posts come from UserPostsRequest. A tag string decides
 * whether a result replaces the grid (first load, pull-to-refresh) or is appended (load more), and
 * the page size decides which footer is shown. Picking a post copies its data into a
 * FeedSenderInfo, merges in the circle topic or label the screen was opened for, and opens
 * ShareFeedNewActivity in modify mode. If that merge would replace a topic or push out a fifth
 * label, a confirm dialog reruns the same method with forceReplace set.
 */
package cn.dradaria.neoshare.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.listener.Refreshable;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.feed.UserPostsRequest;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.greedolayout.GreedoLayoutManager;
import cn.dradaria.neoshare.view.greedolayout.GreedoRecyclerView;
import cn.dradaria.neoshare.view.greedolayout.GreedoSpacingItemDecoration;
import cn.dradaria.neoshare.view.greedolayout.adapter.HistorySelectionGreedoAdapter;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.HeaderFooterAdapter;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class HistoryFeedActivity extends NeoBaseActivity implements View.OnClickListener,
    Refreshable, GreedoRecyclerView.OnPullLoadMoreListener, HistorySelectionGreedoAdapter.ItemClickListener, PullRefreshLayout.OnRefreshListener {

  private TextView localTab, historyTab;

  private PullRefreshLayout refreshLayout;
  private GreedoRecyclerView recyclerView;

  private HistorySelectionGreedoAdapter<SimplePost> adapter;
  private String userId;
  /**
   * Holds only the latest request, so loadPosts can cancel a pending one before starting another.
   */
  private UserPostsRequest feedRequest;

  @Override protected void onCreate(Bundle savedInstanceState) {
    ActivityInfo.startTraceActivity(getClass().getName());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_history_feed);
    setTitleText(R.string.title_choose_from_history);

    showBackView();
    initViews();
    initData();

    ActivityInfo.endTraceActivity(getClass().getName());
  }

  private void initViews() {
    localTab = (TextView) findViewById(R.id.tv_local);
    localTab.setOnClickListener(this);
    historyTab = (TextView) findViewById(R.id.tv_history);
    historyTab.setOnClickListener(this);

    localTab.setTextColor(XApplication.getXResource().getColor(R.color.c1a0909));
    // The history tab is highlighted because it is the current choice; the local tab only closes
    // the screen.
    historyTab.setTextColor(XApplication.getXResource().getColor(R.color.dd191d));

    refreshLayout = (PullRefreshLayout) findViewById(R.id.pull_refresh_layout);
    refreshLayout.setOnRefreshListener(this);
    // The spinner stays on from creation until the first page arrives or fails.
    refreshLayout.setRefreshing(true);

    recyclerView = (GreedoRecyclerView) findViewById(R.id.recyclerview);
    recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    recyclerView.setOnPullLoadMoreListener(this);
    recyclerView.setItemAnimator(null);
    adapter = new HistorySelectionGreedoAdapter<>(this, this, recyclerView, "from_activity_history_feed");
    GreedoLayoutManager layoutManager = new GreedoLayoutManager(adapter);
    layoutManager.setHasHeaderFooter(adapter instanceof HeaderFooterAdapter);

    int wid = getResources().getDisplayMetrics().widthPixels;

    // Caps each justified row at three fifths of the screen width, e.g. 648 px on a 1080 px wide
    // display.
    layoutManager.setMaxRowHeight(wid * 3 / 5);
    recyclerView.setLayoutManager(layoutManager);

    recyclerView.setAdapter(adapter);
    int space = CommonUtils.dipToPx(this, 3);
    recyclerView.addItemDecoration(new GreedoSpacingItemDecoration(space));
    recyclerView.setItemAnimator(null);
  }

  private void initData() {
    userId = AccountPrefs.getLastUserId(XApplication.getContext());
    loadPosts(null, "REFRESH_GRID_FEED");
  }

  private void loadPosts(String lastId, final String tag) {
    // Cancelling first keeps a slow earlier page from landing after a newer one, such as a refresh
    // racing a load more.
    if(feedRequest != null) feedRequest.cancel();
    feedRequest = new UserPostsRequest(AccountPrefs.getAppTokenId(XApplication.getContext()),
        userId, lastId, 18, new ResultCallback() {
      @Override public void onSuccess(Object response) {
        onPostsLoaded((List) response);
      }

      // Casts the raw response to a post list; the tag decides between replacing all items and
      // appending. Any other tag leaves the grid as it is.
      public void onPostsLoaded(List<SimplePost> posts) {
        if ("REFRESH_GRID_FEED".equals(tag)) {
          if(posts == null || posts.size() == 0){
            ToastUtil.showToast(R.string.msg_no_posts);
          }
          updateLoadState(posts);
          adapter.setItems(posts, 18);
          refreshLayout.setRefreshing(false);
        } else if ("LOAD_MORE_GRID_FEED".equals(tag)) {
          updateLoadState(posts);
          adapter.appendItems(posts, 18);
        }
      }

      @Override public void onFail(NetworkException e) {
        // The failure branch ignores the tag, so a failed load more also shows the error state and
        // stops the spinner.
        adapter.showNetworkError();
        refreshLayout.setRefreshing(false);
        ToastUtil.showToast(R.string.network_error);
      }
    });
    feedRequest.execute();
  }

  private void updateLoadState(List<SimplePost> posts) {
    if (posts != null) {
      // A short page means there is nothing further: 12 posts shows the end footer, a full 18
      // keeps the normal footer so that another load can start, and null counts as a full page.
      if (posts.size() < 18) {
        adapter.showTheEnd();
      } else {
        adapter.showNormalFooter();
      }
    } else {
      adapter.showNormalFooter();
    }
  }

  @Override public void refresh() {

  }

  @Override public void onLoadMore() {
    adapter.showLoadingFooter();
    // With nothing loaded, a load-more gesture falls back to a first-page request. Otherwise the
    // adapter's last item value becomes the lastId cursor.
    if(adapter.isEmpty()){
      loadPosts(null, "REFRESH_GRID_FEED");
    }else {
      loadPosts(String.valueOf(adapter.getLastItemY()), "LOAD_MORE_GRID_FEED");
    }
  }

  @Override public void onRefresh() {
    loadPosts(null, "REFRESH_GRID_FEED");
  }

  @Override public void onItemClick(SimplePost post) {
    openShareEditor(post, false);
  }

  private Dialog dialog;
  private void openShareEditor(final SimplePost post, boolean forceReplace) {
    // Recommended or OSS-enabled posts are not reused; they only produce a toast.
    if (!post.isRecommended() && !post.isOssEnabled()) {
      FeedSenderInfo info = new FeedSenderInfo.Builder()
          .withFeedId(String.valueOf(post.getFeedId()))
          .withFeedType(post.getType()).build();
      info.setPhotos(post.getPhotos());
      info.setTitle(post.getCoverUrl());
      info.setLocation(post.getLocation());
      info.setLabels(post.getLabels());
      info.setVideoTime("" + (post.getSourceWidth() * 1000));
      NeoLog.debug("HistoryFeedActivity", "info VideoTime: " + info.getVideoTime());
      info.setCircleTopic(post.getTopic());

      List<AtUser> atUsers=post.getAtUsers();
      StringBuilder atUserJoint=new StringBuilder();
      // Each mentioned user becomes "@nickname;", so users A and B give "@A;@B;". With none the
      // string is empty.
      if(atUsers!=null&&atUsers.size()>0){
        for(int i=0;i<atUsers.size();i++){
          atUserJoint.append("@").append(atUsers.get(i).getNickName()).append(";");
        }
      }
      info.setDraftAtUserJoint(atUserJoint.toString());

      boolean fromContest = getIntent().getBooleanExtra("extra_from_contest",false);
      boolean fromLabel = getIntent().getBooleanExtra("extra_from_label",false);

      // When the screen is opened from a circle topic, a post without a topic just takes the
      // current one. A post in a different topic needs confirmation, and one already in the same
      // topic is left alone.
      boolean isCircleTopic = getIntent().getBooleanExtra("extra_from_circle_topic", false);
      if(isCircleTopic){
        CircleTopic curTopic = getIntent().getParcelableExtra("circle_topic");
        CircleTopic ct = info.getCircle();
        if(ct == null){
          info.setCircleTopic(curTopic);
        }else if(!ct.getTopicId().equals(curTopic.getTopicId())){
          if(!forceReplace){
            showLimitDialog(post, XApplication.getContext().getString(R.string.tip_circle_topic_limit, ct.getName()));
            return;
          }else {
            // When forced, the old topic's formatted text is stripped from the title before the
            // new topic is set.
            String title = info.getTitle().replace(XApplication.getContext().getString(R.string.topic_formatter, ct.getName()),"");
            info.setTitle(title);
            info.setCircleTopic(curTopic);
          }
        }
      }

      if(fromContest||fromLabel){
        String labelId = getIntent().getStringExtra("label_id");
        String labelName = getIntent().getStringExtra("label_name");
        String index = getIntent().getStringExtra("contest_innergroup_id");
        String labelType = getIntent().getStringExtra("label_type");
        NeoLog.debug("HistoryFeedActivity", "mLabelId: " + labelId
            + " mLabelName: " + labelName + " mInternalGroupId: " + index
            + " mLabelType: " + labelType);
        // An empty label id skips the label merge; a non-numeric id makes Integer.parseInt throw.
        if(!TextUtils.isEmpty(labelId)){
          NeoLabel label = new NeoLabel();
          label.setId(Integer.parseInt(labelId));
          label.setName(labelName);
          label.setType(labelType);
          // A group index marks the label as an external activity and records "labelId,index",
          // e.g. label 12 with group 3 gives "12,3".
          if(!TextUtils.isEmpty(index)){
            info.setTagAndGroupId(labelId+","+index);
            label.setType("external_activity");
            label.setSelectedGroupId(Integer.valueOf(index));
          }
          List<NeoLabel> labels = info.getLabels();
          if(labels != null && labels.size()>0){
            NeoLog.debug("HistoryFeedActivity", "---> 1");
            boolean exist = false;
            int l2 = labels.size();
            // Labels match by id only; when one is already present, no label is added.
            for(int i = 0; i < l2; i++){
              if(labels.get(i).getId() == label.getId()){
                exist = true;
              }
            }
            if(!exist){
              NeoLog.debug("HistoryFeedActivity", "---> 2");
              // Without forceReplace the dialog names the fifth label, the one that would drop
              // out. When forced, the new label goes first and the last is removed, so [a,b,c,d,e]
              // becomes [new,a,b,c,d].
              if(labels.size() == 5){
                NeoLabel removed = labels.get(4);
                if(!forceReplace){
                  NeoLog.debug("HistoryFeedActivity", "---> 3");
                  showLimitDialog(post, XApplication.getContext().getString(R.string.tip_label_limit, removed.getName()));
                  return;
                }else {
                  labels.add(0, label);
                  labels.remove(labels.size() - 1);
                  NeoLog.debug("HistoryFeedActivity", "---> 4 : " + labels.size());
                  info.setLabels(labels);
                }
              }else{
                // add label
                labels.add(0, label);
                info.setLabels(labels);
              }
            }
          }else {
            // new labels
            List<NeoLabel> labelList = new ArrayList<>();
            labelList.add(label);
            info.setLabels(labelList);
          }
        }
      }
      // Reached only when no limit dialog returned early; the edited info goes to the editor as an
      // intent extra.
      Intent intent = new Intent(getContext(), ShareFeedNewActivity.class);
      intent.putExtra("extra_from_modify_feed", true);
      intent.putExtra("extra_modify_feed", info);
      startActivity(intent);
    } else {
      ToastUtil.showToast(R.string.msg_disallow_award_post);
    }
  }

  private void showLimitDialog(final SimplePost post, String msg){
    dialog = null;
    // Confirm reruns openShareEditor for the same post with forceReplace true, so the replacement
    // happens instead of a new prompt. Cancel only records the click.
    dialog = DialogUtils.newMessageDialog((Activity) getContext(),
        msg,
        XApplication.getContext().getString(R.string.comfirm),
        XApplication.getContext().getString(R.string.cancel), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
    	CrashTrail.getInstance().onClickEventEnter(v, HistoryFeedActivity.class);
        openShareEditor(post, true);
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
    	CrashTrail.getInstance().onClickEventEnter(v, HistoryFeedActivity.class);

      }
    });
  }

  @Override public void onClick(View v) {
	CrashTrail.getInstance().onClickEventEnter(v, this);
    switch (v.getId()) {
      // The local tab closes this screen; tapping the history tab, which is already selected, does
      // nothing.
      case R.id.tv_local:
        finish();
        break;
      case R.id.tv_history:
        break;
    }
  }

	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(getClass().getName());
	}

	@Override
	public void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
		super.onResume();
		ActivityInfo.endResumeTrace(getClass().getName());
	}

	@Override
	public void onStart() {
		ActivityInfo.onStartTrace(getClass().getSimpleName());
		super.onStart();
		ActivityInfo.endStartTrace(getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
