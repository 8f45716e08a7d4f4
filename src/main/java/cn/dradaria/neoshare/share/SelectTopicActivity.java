/*
 * Shows a topic picker that first lists cached recent topics, replaces them with the server's
 * latest list, and switches to paged keyword search when the search box is submitted. The shared
 * searchState field marks which mode is active, and every list callback checks it so that a reply
 * from the other mode is dropped. Pull-down restarts the current mode, and pull-up fetches further
 * search pages only. Tapping a topic first looks up its live status and may ask the user to join
 * its master circle. The screen then finishes with result code 1, carrying the topic and the
 * caller's start index.
 */
package cn.dradaria.neoshare.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.circle.model.ActiveTopic;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.network.circle.CircleJoinRequest;
import cn.dradaria.neoshare.network.circle.CircleTopicListRequest;
import cn.dradaria.neoshare.network.circle.SubjectSearchRequest;
import cn.dradaria.neoshare.network.circle.TopicsByIdsRequest;
import cn.dradaria.neoshare.network.request.api.GlobalConfig;
import cn.dradaria.neoshare.network.request.api.GlobalConfigRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.presentation.widget.Dialog;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.share.adapter.TopicSelectAdapter;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

/**
 * 话题选择界面
 */
@Instrumented
public class SelectTopicActivity extends AbstractActivity implements
        AdapterView.OnItemClickListener, CustomSearchView.OnSearchTextChangedListener,
        PullToRefreshListView.RefreshListener {
    /**
     * One adapter serves both modes; setListType switches it between the latest list (0) and
     * search results (1).
     */
    private TopicSelectAdapter adapter;
    private PullToRefreshListView topicList;
    private LoadingView loadingView;
    /**
     * Echoed back unchanged in the "start" result extra, so the caller can tell where the topic
     * belongs; stays -1 when the launching intent has no "start" extra.
     */
    private int startIndex = -1;
    private CustomSearchView searchView;
    /**
     * Last submitted text after trimming; onRefresh and onLoadMore reuse it to repeat or continue
     * the same search.
     */
    private String keyword;
    /**
     * 0 means the latest-topic list and 1 means search. For example, a latest-list reply that
     * arrives after a search has started fails its searchState == 0 check and leaves the search
     * rows untouched.
     */
    private int searchState;
    /**
     * Set from the pageId of the most recent searchTopics call and read by the callback to choose
     * between replacing and appending rows.
     */
    private boolean isNewSearch = false;
    private Dialog joinDialog;
    /**
     * Kept so a second tap can cancel the lookup still pending from the first, leaving only one
     * reply able to finish the screen.
     */
    private TopicsByIdsRequest activeTopicRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_topic);
        showBackView();
        setTitleText(R.string.title_add_topic);
        searchView = (CustomSearchView) findViewById(R.id.search_topic);
        topicList = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_search_topic);
        loadingView = (LoadingView) findViewById(R.id.empty);
        topicList.setOnRefreshListener(this);
        topicList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        topicList.setOnItemClickListener(this);
        searchView.setOnSearchListener(this);
        adapter = new TopicSelectAdapter(getContext());
        topicList.setAdapter(adapter);
        // The start index is read before any result can be built. The join setting is fetched
        // alongside the list, and cached recent topics are shown with a loading indicator until
        // loadTopics replies.
        readStartIndex();
        loadJoinSetting();
        resetTopicList();
        loadTopics();
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	/**
	 * Fills the list from locally cached recent topics so the screen is not empty while the
	 * network request runs.
	 */
	private void resetTopicList() {
        loadingView.showLoading();
        adapter.replaceTopics(CommonUtils.getRecentTopics());
    }

    private void readStartIndex() {
        if (getIntent() != null && getIntent().hasExtra("start")) {
            startIndex = getIntent().getIntExtra("start", -1);
        }
    }

    /**
     * 获取最新的话题
     */
    private void loadTopics() {
        // Setting the mode before the request makes any search reply still in flight ignore
        // itself.
        searchState = 0;
        topicList.removeEmptyFooter();
        CircleTopicListRequest circleRequest = new CircleTopicListRequest(
                new ResultCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        onTopicListLoaded((List<CircleTopic>) result);
                    }

                    @Override
                    public void onFail(NetworkException exception) {
                        showNetworkError();
                    }

                    public void onTopicListLoaded(List<CircleTopic> result) {
                        // The refresh spinner and loading view are stopped even when the reply is
                        // then discarded because the mode changed.
                        topicList.postRefreshComplete();
                        loadingView.hideLoading();
                        if (searchState == 0) {
                            // A null result keeps whatever rows are already shown, such as the
                            // cached recent topics.
                            if (result != null) {
                                loadingView.hideLoading();
                                adapter.setListType(0);
                                adapter.replaceTopics(result);
                                // The latest list is not paged, so only pull-down stays enabled.
                                topicList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            }
                        }
                    }

                });
        circleRequest.execute();
    }

	/**
	 * Shared by both list requests and runs whatever searchState is: it clears every row and swaps
	 * in the error view.
	 */
	private void showNetworkError() {
		topicList.postRefreshComplete();
		loadingView.hideLoading();
		ToastUtil.showToast(R.string.detail_network_error);
		adapter.clearTopics();
		loadingView.showNetworkError();
	}

	/**
     * 搜索话题
     * 
     * @param keyword
     *            关键字
     * @param pageId
     *            页码
     */
    private void searchTopics(String keyword, int pageId) {
        searchState = 1;
        // Page 1 marks a fresh search whose rows replace the list; any later page appends to it.
        isNewSearch = (pageId == 1);
        RequestManager.INSTANCE
                .cancelAllVolleyApi("request_search_topic");
        SubjectSearchRequest searchRequest = new SubjectSearchRequest(keyword,
                String.valueOf(pageId), new ResultCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        onSearchLoaded((List<CircleTopic>) result);
                    }

                    @Override
                    public void onFail(NetworkException exception) {
                        showNetworkError();
                    }

                    public void onSearchLoaded(List<CircleTopic> result) {
                        topicList.postRefreshComplete();
                        loadingView.hideLoading();
                        if (searchState == 1) {
                            adapter.setListType(1);
                            adapter.setKeyword(SelectTopicActivity.this.keyword);
                            // An empty first page shows the no-data text and turns load-more off.
                            // An empty later page falls through to the append branch instead.
                            if (isNewSearch && (result == null || result.size() == 0)) {
                                loadingView.showFailedTextRes(R.string.search_no_data);
                                topicList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            } else {
                                if (isNewSearch) {
                                    adapter.replaceTopics(result);
                                } else if (result != null) {
                                    adapter.appendTopics(result);
                                }
                                // A page with fewer than 10 rows is treated as the last one. For
                                // example, 7 rows calls postNoMoreData, while exactly 10 rows
                                // enables BOTH so a pull-up asks for the next page.
                                if (result == null || result.size() < 10) {
                                    topicList.postNoMoreData();
                                } else {
                                    topicList.setMode(PullToRefreshBase.Mode.BOTH);
                                }
                            }
                        }
                    }
                });
        searchRequest.execute();
    }

    @Override
    public void onSearchSubmit(String str) {
        UmengEventTracker.UpLoadPhotoEvents.topicSearch();
        // Trimming makes input of only spaces count as empty, which falls back to the latest list.
        keyword = str.trim();
        if (!TextUtils.isEmpty(keyword)) {
            adapter.clearTopics();
            loadingView.showLoading();
            searchState = 1;
            searchTopics(keyword, 1);
        } else {
            adapter.clearTopics();
            loadingView.showLoading();
            searchState = 0;
            loadTopics();
        }
    }

    @Override
    public void onRefresh() {
        // A pull-down restarts whichever mode is active from its first page; search always goes
        // back to page 1.
        switch (searchState) {
        case 0:
            loadTopics();
            break;
        case 1:
            searchTopics(keyword, 1);
            break;
        default:
            break;
        }
    }

    @Override
    public void onLoadMore() {
        if (searchState == 1) {
            // The next page number is derived from the rows already loaded, using the same page
            // size of 10 as the last-page test in onSearchLoaded.
            int nextPageId = CommonUtils.calcPageCount(adapter.getCount(),
                    10);
            searchTopics(keyword, nextPageId);
        }
    }

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
		CrashTrail.getInstance().onItemClickEnter(view, position, this);
        // 返回选择的话题
        CircleTopic circleTopic = adapter.getTopic(position - 1);
        if (null != circleTopic) {
            checkTopicAndReturn(circleTopic);
        }
    }

    private void checkTopicAndReturn(final CircleTopic circleTopic) {
        // Cancelling the earlier lookup prevents two replies from both acting, for example two
        // setResult and finish calls.
        if (activeTopicRequest != null) {
            activeTopicRequest.cancel();
        }
        activeTopicRequest = new TopicsByIdsRequest(circleTopic.getTopicId(),
                new ResultCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        onActiveTopicLoaded((List<ActiveTopic>) result);
                    }

                    @Override
                    public void onFail(NetworkException exception) {
                        ToastUtil.showToast(R.string.network_error);
                    }

                    public void onActiveTopicLoaded(List<ActiveTopic> result) {
                        // Only a reply holding exactly one ActiveTopic is acted on; any other
                        // reply is dropped without a message.
                        if (result != null && result.size() == 1) {
                            ActiveTopic activeTopic = result.get(0);
                            // The live priority is copied onto the topic before branching, so the
                            // returned topic carries the server's value.
                            circleTopic.setPriority(activeTopic.getPriority());
                            // The value is read at tap time, so it is whatever loadJoinSetting
                            // last stored, or the earlier stored value if that request failed or
                            // has not replied yet.
                            boolean needJoinCircle = Settings.INSTANCE
                                    .getNeedJoinCircle();
                            // At priority 4, a normal topic goes through the join dialog only when
                            // joining is required. A non-normal topic must be in hold status and
                            // then always goes through the dialog.
                            if (4 == circleTopic.getPriority()) {
                                // 如果是正常话题就需要判断是否需要加圈
                                if (circleTopic.isNormal()) {
                                    if (needJoinCircle) {
                                        showJoinDialog(circleTopic);
                                    } else {
                                        Intent data = new Intent();
                                        data.putExtra("start",
                                                startIndex);
                                        data.putExtra("topic",
                                                circleTopic);
                                        // Result code 1 with "start" and "topic" is the same
                                        // result returned by the join path in onJoinResponse.
                                        setResult(1, data);
                                        finish();
                                    }
                                } else {
                                    // 活动话题非hold状态不允许添加
                                    if (ActiveTopic.StatusType.hold != activeTopic
                                            .getStatus()) {
                                        ToastUtil
                                                .showToast(R.string.active_topic_not_hold);
                                    } else {
                                        showJoinDialog(circleTopic);
                                    }
                                }

                            } else {
                                // At any other priority no join is offered: a non-normal topic
                                // still needs hold status, and any other topic is returned at
                                // once.
                                if (!circleTopic.isNormal()
                                        && ActiveTopic.StatusType.hold != activeTopic
                                                .getStatus()) {
                                    ToastUtil
                                            .showToast(R.string.active_topic_not_hold);
                                } else {
                                    Intent data = new Intent();
                                    data.putExtra("start",
                                            startIndex);
                                    data.putExtra("topic",
                                            circleTopic);
                                    setResult(1, data);
                                    finish();
                                }
                            }

                        }
                    }

                });
        activeTopicRequest.execute();
    }

    private void showJoinDialog(final CircleTopic circleTopic) {
        // Dismissing the previous dialog keeps at most one join prompt on screen.
        if (joinDialog != null) {
            joinDialog.dismiss();
        }
        Dialog.DialogBuilder builder = new Dialog.DialogBuilder(getContext());
        String format = getString(
                R.string.active_topic_post_join_tip,
                circleTopic.getMasterCircleName());
        // The message names the topic's master circle. Button 2 only records the click, while
        // button 1 starts the join request.
        builder.setMessage(format)
                .setButtonRes(2,
                        R.string.lean_about_circle, new View.OnClickListener() {

                            @Override
							public void onClick(View v) {
								CrashTrail.getInstance().onClickEventEnter(v,
										SelectTopicActivity.class);
							}

                        }).setButtonRes(1,
                        R.string.join_circle, new View.OnClickListener() {

                            @Override
							public void onClick(View v) {
								CrashTrail.getInstance().onClickEventEnter(v,
										SelectTopicActivity.class);
								joinCircle(circleTopic);
							}

                        });
        joinDialog = builder.build();
        joinDialog.showWithDefaultTag(getSupportFragmentManager());
    }

    /**
     * Stores the server's join requirement in the Settings singleton; a failed request leaves the
     * stored value as it was.
     */
    private void loadJoinSetting() {
        GlobalConfigRequest request = new GlobalConfigRequest(
                new ResultCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        onGlobalConfigLoaded((GlobalConfig) result);
                    }

                    @Override
                    public void onFail(NetworkException exception) {
                        // do nothing
                    }

                    public void onGlobalConfigLoaded(GlobalConfig config) {
                        if (config != null) {
                            Settings.INSTANCE.setNeedJoinCircle(config
                                    .isNeedJoinCircle());
                        }
                    }

                });
        request.execute();
    }

    private void joinCircle(final CircleTopic circleTopic) {
        CircleJoinRequest request = new CircleJoinRequest(
                circleTopic.getMasterCircleId(), new ResultCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        onJoinResponse(
                                (ApiResponse<Long>) result);
                    }

                    @Override
                    public void onFail(NetworkException exception) {
                        ToastUtil.showToast(R.string.network_error);
                    }

                    public void onJoinResponse(
                            ApiResponse<Long> response) {
                        // A successful join returns the topic exactly as the direct path does.
                        if (response.isSuccess()) {
                            Intent data = new Intent();
                            data.putExtra("start",
                                    startIndex);
                            data.putExtra("topic",
                                    circleTopic);
                            setResult(1, data);
                            finish();
                        } else {
                            // The error is matched on the message text. When it equals this code,
                            // the response's Long data is passed to formatForbiddenTime and the
                            // formatted text is shown in the toast.
                            if ("900006".equals(response
                                    .getMessage())) {
                                ToastUtil.showToast(CommonUtils
                                        .formatForbiddenTime(response.getData()
                                                .longValue()));
                            } else {
                                ToastUtil.showToast(R.string.join_circle_fail);
                            }
                        }
                    }

                });
        request.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed only while it is attached to a fragment manager.
        if (joinDialog != null && joinDialog.getFragmentManager() != null) {
            joinDialog.dismiss();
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
		ActivityInfo.resumeActivity(getClass().getName(),getClass().getName());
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
