/*
 * Shows the authorized photos of the user whose id was last stored in AccountPrefs, in a row-based
 * grid, or a prompt to get certified when the account does not qualify. onCreate builds the views
 * and adapter, then asks the presenter for the certificate. showCertificate chooses between the
 * two layouts and, for an authorized and certified account, requests the first page of 18 posts.
 * showPosts and showError take the presenter's results, filling the adapter, setting the footer
 * and ending the refresh spinner. Refresh, load-more and a RESULT_OK return from the history
 * screen all re-enter presenter.loadPosts, with a null cursor for a fresh list or the last item's
 * Y for the next page.
 */
package cn.dradaria.neoshare.feed.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.presenter.PostListContract;
import cn.dradaria.neoshare.feed.presenter.PostListPresenter;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.model.CertificateInfo;
import cn.dradaria.neoshare.profile.view.CertificateCheckActivity;
import cn.dradaria.neoshare.profile.view.CertificateInfoActivity;
import cn.dradaria.neoshare.share.HistoryPhotoAuthorizeActivity;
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

import java.util.List;

/**
 * 图片授权页界面
 */
@Instrumented
public class PhotoAuthorizationActivity extends NeoBaseActivity implements View.OnClickListener,
        PostListContract.PostListViewApi ,GreedoRecyclerView.OnPullLoadMoreListener,PullRefreshLayout.OnRefreshListener{

    public static final String TAG = PhotoAuthorizationActivity.class.getSimpleName();

    private PullRefreshLayout refreshLayout;

    private GreedoRecyclerView photoRecyclerView;

    private HistorySelectionGreedoAdapter photoAdapter;
    /**
     * Set only through setPresenter, which initData calls; every later presenter call goes through
     * this field.
     */
    private PostListContract.PostListPresenterApi presenter;
    private String userId;
    private LoadingView loadingView;
    /**
     * authType and certificateType stay 0 until showCertificate fills them from the certificate
     * info, and onClick reads certificateType, so a tap before then counts as uncertified.
     */
    private int authType;
    private  int certificateType;

    private LinearLayout authorizedLayout,unauthorizedLayout;
    private TextView signButton;

    private ImageView historyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ActivityInfo start and end trace calls wrap the whole of creation, including layout
        // inflation and data setup.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_authorize);
        initViews();
        initData();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void initViews() {
        historyButton = (ImageView) findViewById(R.id.iv_history_photo_authorize);
        refreshLayout = (PullRefreshLayout) this
                .findViewById(R.id.pull_refresh_layout);
        photoRecyclerView = (GreedoRecyclerView) findViewById(R.id.recyclerview);
        loadingView = (LoadingView) findViewById(R.id.loading);
        unauthorizedLayout = (LinearLayout) findViewById(R.id.signing_authorized_layout);
        signButton = (TextView) findViewById(R.id.signing_authorized);
        authorizedLayout = (LinearLayout) findViewById(R.id.authorize_content_layout);

        signButton.setOnClickListener(this);
        historyButton.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(this);
        // The spinner and loading view are turned on up front; showCertificate hides the loading
        // view, and showPosts or showError end the spinner.
        refreshLayout.setRefreshing(true);

        photoRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        photoRecyclerView.setOnPullLoadMoreListener(this);
        
        showBackView();
        setTitleText(R.string.photo_authorize_title);
        loadingView.showLoading();

        // The adapter starts with no items, and the first page is bound later through setItems.
        photoAdapter = new HistorySelectionGreedoAdapter<>(this, null,
                photoRecyclerView, "from_context_photo_authorize");
        GreedoLayoutManager layoutManager = new GreedoLayoutManager(photoAdapter);
        layoutManager.setHasHeaderFooter(photoAdapter instanceof HeaderFooterAdapter);
        // Rows are capped at three fifths of the screen width, for example 648 px on a 1080 px
        // wide display.
        layoutManager.setMaxRowHeight(getResources().getDisplayMetrics().widthPixels * 3
                / 5);
        photoRecyclerView.setLayoutManager(layoutManager);
        photoRecyclerView.setAdapter(photoAdapter);
        // With no item animator, set and append calls redraw items without change animations.
        photoRecyclerView.setItemAnimator(null);
    }

    private void initData(){
        // This local shadows the field; setPresenter stores it, and the next lines read that
        // stored value through this.presenter.
        PostListContract.PostListPresenterApi presenter = new PostListPresenter(this,this);
        setPresenter(presenter);
        userId = AccountPrefs.getLastUserId(XApplication.getContext());
        // No posts are requested here; the certificate result decides in showCertificate whether
        // they are loaded.
        this.presenter.loadCertificate();
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v,this);
        switch (v.getId()){
            case R.id.iv_history_photo_authorize:
                // Request code 1 is matched in onActivityResult, which reloads the list when this
                // screen gets RESULT_OK back.
                startActivityForResult(new Intent(this, HistoryPhotoAuthorizeActivity.class), 1);
                break;
            case R.id.signing_authorized:
                Intent intent = new Intent();
                // A positive certificate type opens the certificate details, and 0 or below opens
                // the check flow; this screen then finishes instead of staying underneath.
                if(certificateType > 0){
                    intent.setClass(getContext(), CertificateInfoActivity.class);
                }else{
                    intent.setClass(getContext(), CertificateCheckActivity.class);
                }
                startActivity(intent);
                finish();
                break;
        }
    }



    @Override
    public void showPosts(List<SimplePost> simplePostList, boolean append) {
        // A non-append call replaces the whole list and is the only path here that ends the
        // refresh spinner; appends leave the spinner as it is.
        if(!append){
            // An empty first page shows a non-clickable message but still passes the empty or null
            // list on to the adapter.
            if(simplePostList == null || simplePostList.size() ==0){
                loadingView.showFailedNotClickable(R.string.user_has_no_authorize_photo);
                NeoLog.debug(TAG,"simplePostList is null or size =0");
            }
            updatePagingState(simplePostList);
            photoAdapter.setItems(simplePostList, 18);
            refreshLayout.setRefreshing(false);
        }else{
            updatePagingState(simplePostList);
            photoAdapter.appendItems(simplePostList, 18);
        }

    }

    private void updatePagingState(List<SimplePost> simplePosts){
        if(simplePosts != null){
            NeoLog.debug("simplePosts size ==" + simplePosts.size());
            // 18 is the page size every loadPosts call here asks for, so a shorter page such as 12
            // posts shows the end footer, while a full 18 keeps paging open; a null page keeps the
            // normal footer.
            if(simplePosts.size() < 18){
                photoAdapter.showTheEnd();
            }else{
                photoAdapter.showNormalFooter();
            }
        } else {
            photoAdapter.showNormalFooter();
        }
    }

    @Override
    public void showError() {
        refreshLayout.setRefreshing(false);
        // The failure view only replaces an empty grid; with photos already shown, a toast reports
        // the error and the grid stays.
        if(photoAdapter.isEmpty()){
            loadingView.showFailed();
        }else{
            ToastUtil.showToast(R.string.network_error);
        }
    }

    @Override
    public void showCertificate(CertificateInfo info) {
        loadingView.hideLoading();
        if(info == null){
            // A missing certificate is handled like a failed load.
            showError();
        }else{
            certificateType = info.vType;
            authType = info.authState;
            NeoLog.debug(TAG,"bigVType ==" + certificateType + "//authType==" +authType);
            // Both conditions are needed: authState 1 with vType 0, for example, still shows the
            // sign-up layout and loads nothing.
            if(authType == 1 && certificateType > 0){
                authorizedLayout.setVisibility(View.VISIBLE);
                unauthorizedLayout.setVisibility(View.GONE);
                presenter.loadPosts(userId, null, 18, false);
            }else{
                authorizedLayout.setVisibility(View.GONE);
                unauthorizedLayout.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public boolean isAttached() {
        return false;
    }

    @Override
    public void setPresenter(PostListContract.PostListPresenterApi presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onLoadMore() {
        photoAdapter.showLoadingFooter();
        // The last item's Y value, as a string, is the cursor for the next page; a fresh load
        // passes null instead.
        String maxY = String.valueOf(photoAdapter.getLastItemY());
        presenter.loadPosts(userId, maxY, 18, true);
    }


    @Override
    public void onRefresh() {
        // Clears any failure or empty message so the grid shows while it reloads from the first
        // page.
        loadingView.hideLoading();
        presenter.loadPosts(userId, null, 18, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onUpdate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NeoLog.debug(TAG,"onActivityResult");
        if (resultCode == Activity.RESULT_OK && requestCode==1) {
            loadingView.hideLoading();
            // Reloads from the first page as onRefresh does, clearing any failure message first.
            presenter.loadPosts(userId, null, 18, false);
        }
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();

    }

    public void onResume() {
        // Resume is bracketed by start and end trace calls around super.onResume, as onStart is
        // around super.onStart.
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
