/*
 * Lets the signed-in user select earlier posts for photo authorization, or authorize all of them
 * at once, from a justified grid. Paging goes through a SharePostPresenter: the four-argument
 * showNotice asks for a page of 18, and the result comes back through publishPosts, or
 * fetchAuthorizeInfo on failure. authorizeCount and two parallel lists of feed ids and posts track
 * the selection, and the button label follows the count. Submitting calls the three-argument
 * showNotice with the joined ids and authorizeFlag and shows a progress dialog, and
 * requestOneKeyGrant handles the reply.
 */
package cn.dradaria.neoshare.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.AuthorizePhotoInfo;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.presentation.widget.LoadingProgressDialog;
import cn.dradaria.neoshare.share.presenter.AuthorizeContract;
import cn.dradaria.neoshare.share.presenter.SharePostPresenter;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.greedolayout.GreedoLayoutManager;
import cn.dradaria.neoshare.view.greedolayout.GreedoRecyclerView;
import cn.dradaria.neoshare.view.greedolayout.adapter.HistorySelectionGreedoAdapter;
import cn.dradaria.neoshare.view.pullrefreshlayout.PullRefreshLayout;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.HeaderFooterAdapter;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class HistoryPhotoAuthorizeActivity extends AbstractActivity implements View.OnClickListener,
    AuthorizeContract.AuthorizePresenter, GreedoRecyclerView.OnPullLoadMoreListener, HistorySelectionGreedoAdapter.AuthorizeClickListener, PullRefreshLayout.OnRefreshListener {


  public static final String logTag = HistoryPhotoAuthorizeActivity.class.getSimpleName();
  private PullRefreshLayout refreshLayout;
  private GreedoRecyclerView recyclerView;
  private ImageView backButton;
  private TextView authorizeButton;
  private HistorySelectionGreedoAdapter adapter;
  private String userId;
  /**
   * Holds the presenter despite its type name; setPresenter sets it in initData, and every paging
   * or submit call needs it.
   */
  private AuthorizeContract.AuthorizeView presenter;
  private List<String> selectedFeedIds;
  private List<SimplePost> selectedPosts;
    private LoadingView loadingView;
    private LoadingProgressDialog progressDialog;

  /**
   * Number of posts currently selected; 0 means submit asks for all posts instead of a list.
   */
  private int authorizeCount = 0;
  // 1 while no post is selected, else 0
  private int authorizeFlag = 1;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	ActivityInfo.startTraceActivity(getClass().getName());
    super.onCreate(savedInstanceState,false);
    setContentView(R.layout.history_photo_authrization_activity);

    initViews();
    initData();

	ActivityInfo.endTraceActivity(getClass().getName());
  }

  private void initViews() {
    refreshLayout = (PullRefreshLayout) findViewById(R.id.pull_refresh_layout);
    recyclerView = (GreedoRecyclerView) findViewById(R.id.recyclerview);
    backButton = (ImageView) findViewById(R.id.back);
    authorizeButton = (TextView) findViewById(R.id.authorize_tv);
      loadingView = (LoadingView)findViewById(R.id.loading);
      backButton.setOnClickListener(this);
    authorizeButton.setOnClickListener(this);
      refreshLayout.setOnRefreshListener(this);
    refreshLayout.setRefreshing(true);



    recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    recyclerView.setOnPullLoadMoreListener(this);
    adapter = new HistorySelectionGreedoAdapter<>(this, this, recyclerView, "from_context_history_authorize");

    GreedoLayoutManager layoutManager = new GreedoLayoutManager(adapter);
    layoutManager.setHasHeaderFooter(adapter instanceof HeaderFooterAdapter);

    int wid = getResources().getDisplayMetrics().widthPixels;

    layoutManager.setMaxRowHeight(wid * 3 / 5);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
    recyclerView.setItemAnimator(null);
  }

  private void initData() {
    userId = AccountPrefs.getLastUserId(XApplication.getContext());
    setPresenter(new SharePostPresenter(this, this));
      // The first page uses a null cursor and append false, so publishPosts replaces the grid with
      // it.
      presenter.showNotice(userId, null, 18, false);
      selectedFeedIds=new ArrayList<>();
      selectedPosts=new ArrayList<>();
  }




  private void updateLoadState(List<SimplePost> posts) {
    if (posts != null) {
        NeoLog.log("simplePosts size =="+posts.size());
      if (posts.size() < 18) {
        adapter.showTheEnd();
      } else {
        adapter.showNormalFooter();
      }
    } else {
      adapter.showNormalFooter();
    }
  }



  @Override public void onLoadMore() {
    adapter.showLoadingFooter();
    // The adapter's last item value is the next page's cursor, and append true makes publishPosts
    // add rather than replace.
    String lastId = String.valueOf(adapter.getLastItemY());
    presenter.showNotice(userId, lastId, 18, true);
  }

  @Override public void onRefresh() {
      // Clears any empty or failed notice before reloading the first page.
      if(loadingView!=null){
          loadingView.hideLoading();
      }
      presenter.showNotice(userId, null, 18, false);

  }

  @Override public void onAuthorizeClick(SimplePost post, boolean isAuthorize) {
      NeoLog.debug(logTag,"isAuthorize=="+isAuthorize);
      String id=String.valueOf(post.getFeedId());
      // Selecting adds the post to both lists. Deselecting lowers the count and removes the id and
      // the post if present. Selecting two posts gives a label of the commit string followed by
      // "(2)"; deselecting both brings back the all-authorize label.
      if(isAuthorize){
          authorizeCount++;
         selectedFeedIds.add(id);
          selectedPosts.add(post);
      }else {
          authorizeCount--;
          if(selectedFeedIds.contains(id)){
              selectedFeedIds.remove(id);
          }
          if(selectedPosts.contains(post)){
              selectedPosts.remove(post);
          }
      }
      NeoLog.debug(logTag,"authorizeCount =="+authorizeCount+"feedId size"+selectedFeedIds.size());
      if(authorizeCount==0){
          authorizeButton.setText(R.string.all_authorize);
      }else {
          StringBuilder sb = new StringBuilder(getResources().getString(R.string.commit));
          sb.append('(').append(String.valueOf(authorizeCount)).append(')');
          authorizeButton.setText(sb.toString());
      }



  }

  @Override public void onItemClick(SimplePost post) {
  }


  @Override
  public void publishPosts(List<SimplePost> simplePostList, boolean isAppend) {

      // A non-append result is a fresh first page, so the selection counter, the selection lists
      // and the button label are reset.
      if (!isAppend) {
          authorizeCount=0;
          selectedFeedIds.clear();
          selectedPosts.clear();
          authorizeButton.setText(R.string.all_authorize);
          // An empty first page shows a non-clickable notice, yet still runs updateLoadState and
          // setItems, so the grid is emptied.
          if (simplePostList == null||simplePostList.size()==0) {
              if (loadingView!= null) {
                  loadingView.showFailedNotClickable(R.string.has_no_authorize_photo);


              }
              NeoLog.debug(logTag,"simplePostList is null or size =0");



          }

          updateLoadState(simplePostList);
          adapter.setItems(simplePostList, 18);



          refreshLayout.setRefreshing(false);
      } else {
          // Appended pages leave the selection untouched.
          updateLoadState(simplePostList);
          adapter.appendItems(simplePostList, 18);
      }
  }

  @Override
  public void fetchAuthorizeInfo() {

      // Failure path for both paging and submit: dismisses the progress dialog if one was ever
      // made and stops the spinner. With an empty grid the loading view shows failure; otherwise
      // only a toast appears.
      if(progressDialog!=null){
          progressDialog.dismiss();
      }
      refreshLayout.setRefreshing(false);
      if (adapter.isEmpty()) {
          loadingView.showFailed();
      } else {
          ToastUtil.showToast(R.string.network_error);

      }
  }

    @Override
    public void requestOneKeyGrant(ApiResponse<AuthorizePhotoInfo> result) {
        if(progressDialog!=null){
            progressDialog.dismiss();
        }
        if(result==null){
            NeoLog.debug(logTag,"result is null");
        }else if(result.getCode()==1){
            authorizeButton.setText(R.string.all_authorize);
            if(authorizeCount==0){
            AuthorizePhotoInfo authorizePhotoInfo=result.getData();

                if(authorizePhotoInfo==null){
                    NeoLog.debug(logTag,"authorizePhotoInfo is null");
                }else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(getResources().getString(R.string.authorize_success_prefix)).append(authorizePhotoInfo.getPermission()).append(getResources().getString(R.string.authorize_success_suffix));
                    ToastUtil.showTextToast(sb.toString());
                    setResult(RESULT_OK,new Intent());
                    finish();

                }
            }else {
                ToastUtil.showToast(R.string.authorize_successful);
                authorizeCount=0;
                adapter.removeItems(selectedPosts);
                selectedFeedIds.clear();
                selectedPosts.clear();

            }
            }else {
            // Other codes stay silent except this message value, which shows the no-permission
            // toast; a null result is only logged.
            if ("900005".equals(result.getMessage())) {
                ToastUtil.showTextToast(XApplication.getXResource().getString(R.string.user_have_not_right));
            }
        }
    }

    @Override
  public boolean isAttached() {
    return false;
  }

  @Override
  public void setPresenter(AuthorizeContract.AuthorizeView view) {
      this.presenter = view;
  }

  @Override
  public void onClick(View v) {
	CrashTrail.getInstance().onClickEventEnter(v, this);
    switch (v.getId()) {
      case R.id.back:
          finish();
        break;
        case R.id.authorize_tv:
            // An empty grid is checked first, then more than 100 selected ids, so exactly 100
            // still goes through.
            int count=selectedFeedIds.size();

            if(adapter.isEmpty()){
                ToastUtil.showToast(R.string.has_no_authorize_photo);
                break;
            }

            if(count>100){
                ToastUtil.showToast(R.string.authorize_up_to_100);
                break;
            }
            StringBuilder sb=new StringBuilder();
            // Each id is followed by a comma, so ids 7 and 9 give "7,9,". With nothing selected
            // the string is empty and authorizeFlag becomes 1.
            for(String id:selectedFeedIds){
               sb.append(id).append(',');
            }
            NeoLog.debug(logTag,"ids == "+sb.toString());
            if(authorizeCount==0){
                authorizeFlag=1;
            }else {
                authorizeFlag=0;
            }
            presenter.showNotice(userId,sb.toString(),authorizeFlag);
            // The dialog is created on the first submit and reused afterwards; both result
            // callbacks dismiss it.
            if(progressDialog==null){
                progressDialog=new LoadingProgressDialog();
            }

            progressDialog.showWithDefaultTag(getSupportFragmentManager());
            break;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The presenter is told last, after the superclass teardown has run.
    presenter.onUpdate();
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
