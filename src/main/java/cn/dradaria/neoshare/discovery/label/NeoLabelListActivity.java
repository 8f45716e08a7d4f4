/*
 * Lists hot labels in a pull-to-refresh list, with a header row of recommended tags above it.
 * onCreate reads the label type and source from the intent, and initViews sets up the list and
 * calls loadLabels. For "hot_tag", loadLabels fires a recommended-tags request and a paged
 * hot-label request. Hot-label results go through onLabelsLoaded, which merges them into the
 * shared labels list, sets the pull modes from the page size, drops certain ids and hands the list
 * to the adapter. Recommended tags fill the header through showRecommendTags. loadMode, set by
 * reloadData or loadMore before each load, decides the page and whether old labels are cleared.
 * Subscription changes made on a label's detail screen come back through onActivityResult and
 * patch the matching label.
 */
package cn.dradaria.neoshare.discovery.label;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.discovery.model.ILabel;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.network.discovery2.HotLabelListRequest;
import cn.dradaria.neoshare.network.discovery2.LabelListRequest;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class NeoLabelListActivity extends AbstractActivity {

  /**
   * reload fetches page 1 and replaces the current labels, while loadmore fetches the next page
   * and appends to them.
   */
  private enum GetNeoLabelsMode {
    reload, loadmore
  }

  private LoadingView loadingView;
  private PullToRefreshListView listView;
  private LabelListAdapter adapter;

  /**
   * readIntent overwrites this default with the "neo_label_type" extra when the intent carries it.
   */
  private String labelType = "hot_tag";
  /**
   * Set in onCreate and reported together with the end time in onDestroy as the browse span.
   */
  private long startTime;
  /**
   * Read from the intent and used only by the tracking call in onDestroy.
   */
  private String source;
  private GetNeoLabelsMode loadMode = GetNeoLabelsMode.reload;
  /**
   * The same list instance is handed to the adapter and mutated in place; every element is cast to
   * NeoLabel when read.
   */
  private ArrayList<ILabel> labels;

  /**
   * Inflated once and kept hidden; it is added to the list only when the first non-empty set of
   * recommendations arrives.
   */
  private View recommendHeaderView;
  private LinearLayout recommendTagRoot;

//------------bonree插桩代码 --
  @Override
  protected void onCreate(Bundle savedInstanceState) {
  // The trace calls bracket the whole onCreate body, including the first load started from
  // initViews.
  ActivityInfo.startTraceActivity(getClass().getName());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.hot_label_list);
    startTime = System.currentTimeMillis();
    // readIntent must run before initViews, because setTitle, the adapter and loadLabels all read
    // labelType and labels.
    readIntent();
    initViews();
  ActivityInfo.endTraceActivity(getClass().getName());
  }

  private void readIntent() {
    Intent intent = getIntent();
    String type = intent.getStringExtra("neo_label_type");
    if (type != null) {
      labelType = type;
    }
    source = intent.getStringExtra("source");
    // Created here so that labels is non-null for every later use.
    labels = new ArrayList<>();
  }

  private void initViews() {

    showBackView();
    setTitle();

    listView = (PullToRefreshListView) findViewById(R.id.hot_label_list_view);
    loadingView = (LoadingView) findViewById(R.id.hot_label_load);
    loadingView.setVisibility(View.VISIBLE);
    loadingView.showLoading();

    // The adapter receives the labels list itself, so changes made in onLabelsLoaded and
    // onActivityResult show up after a notify.
    adapter = new LabelListAdapter(this, labelType, labels,
        "hot_label");
    // Pulling stays disabled until the first result sets the mode from the page size.
    listView.setMode(PullToRefreshBase.Mode.DISABLED);
    listView.setAdapter(adapter);
    listView.setOnRefreshListener(refreshListener);
    loadMode = GetNeoLabelsMode.reload;


    // Its visibility later doubles as the flag that shows whether it has already been added as a
    // list header.
    recommendHeaderView = LayoutInflater.from(this).inflate(R.layout.recommend_hot_tag_headview, null);
    recommendHeaderView.setVisibility(View.GONE);
    //线性布局root
    recommendTagRoot = (LinearLayout) recommendHeaderView.findViewById(R.id.recommend_tag_root);

    loadLabels();
  }


  private void setTitle(){
    // Any type other than "hot_topic", including the default "hot_tag", gets the hot label title.
    if("hot_topic".equals(labelType))
    {
      setTitleText(getString(R.string.hot_topic));
    }
    else{
      setTitleText(getString(R.string.hot_label));
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    LogUtil2.logDebug("ct-->debug requestCode=" + requestCode + "  resultCode=" + resultCode);
    // Only a successful result for request code 16 is handled; any other result is ignored.
    if (Activity.RESULT_OK == resultCode
        && 16 == requestCode) {
      int labelId = data.getIntExtra("label_id", -1);
      int result = data.getIntExtra("action", -1);
      // The -1 defaults mark missing extras: a total of -1 leaves the count unchanged, action 66
      // clears the subscription flag, 65 sets it, and any other action leaves it as it is.
      int total = data.getIntExtra("totalSubscribe", -1);

      // The index is -1 when no loaded label has this id, e.g. one removed by the filter in
      // onLabelsLoaded, and then nothing is changed.
      int position = findLabelIndex(labelId);
      if (position != -1) {
        NeoLabel l = (NeoLabel) labels.get(position);
        if (l != null) {
          if (total != -1) {
            l.setTotalSubscribe(total);
          }
          if (result == 66) {
            l.setUserIsSubscribe(false);
          } else if (result == 65) {
            l.setUserIsSubscribe(true);
          }
          adapter.notifyDataSetChanged();
          // RESULT_OK is passed on to this activity's own caller only when a loaded label was
          // actually updated.
          setResult(Activity.RESULT_OK);
        }
      }


    }
  }

  /**
   * A linear scan that returns the first index whose id matches, or -1 when none does.
   */
  private int findLabelIndex(int labelId) {
    int position = -1;
    for (int i = 0; i < labels.size(); i++) {
      NeoLabel label = (NeoLabel) labels.get(i);
      if (label.getId() == labelId) {
        position = i;
        break;
      }
    }
    return position;
  }

  @Override
  protected void onTitleDoubleClick() {
    super.onTitleDoubleClick();
    // Setting the list refreshing triggers the refresh listener, which calls reloadData.
    listView.setRefreshing();
  }

  private void loadLabels() {

    // onLabelsLoaded treats any batch of fewer than these 10 items as the last page.
    int perPage = 10;
    // A reload always asks for page 1, while load more derives the page from how many labels are
    // already held at 10 per page.
    int page =
        (loadMode == GetNeoLabelsMode.reload) ? 1 : CommonUtils.calcPageCount(labels.size(),
            perPage);

    // For any type other than "hot_tag" nothing is requested and the loading view stays up.
    if(labelType.equals("hot_tag")){
      // Recommendations are fetched as page 1 with 12 items on every reload and load more, and a
      // failure is ignored, leaving the header as it was.
      ApiRequest<List<ILabel>> recommendRequest =
              new LabelListRequest(1, 12, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                  showRecommendTags((List<ILabel>) result);
                }

                @Override
                public void onFail(NetworkException ex) {}

                public void showRecommendTags(List<ILabel> tags) {
                  // An empty or missing result returns before the header is touched, so any tags
                  // already shown stay.
                  if(tags == null || tags.isEmpty()) {
                    return;
                  }
                  // 显示
                  NeoLabelListActivity.this.showRecommendTags(tags);
                }
              });
      recommendRequest.setTag("request_recommend_labels");
      recommendRequest.execute();

      ApiRequest<ArrayList<ILabel>> request =
          new HotLabelListRequest(page, perPage, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
              loadLabels((ArrayList<ILabel>) result);
            }

            @Override
            public void onFail(NetworkException ex) { loadLabels(null); }

            // The parameter shadows the activity's labels field, which is why the activity's list
            // is reached as NeoLabelListActivity.this.labels below.
            public void loadLabels(ArrayList<ILabel> labels) {
              if (labels != null && !labels.isEmpty()) {
                NeoLabelListActivity.this.onLabelsLoaded(labels);
              } else {
                listView.postRefreshComplete();
                // With nothing loaded yet, the loading view shows the error, with separate
                // messages for no network and for other failures; otherwise the list stays and
                // only a toast appears.
                if ((NeoLabelListActivity.this.labels == null)
                    || (NeoLabelListActivity.this.labels.size() == 0)) {
                  if (!NetworkUtils.isNetworkAvailable()) {
                    loadingView.showFailedMessageRes(R.string.network_error);
                  } else {
                    // 网络超时 or 找不到数据
                    loadingView.showFailedMessageRes(R.string.detail_network_error);
                  }
                } else {
                  ToastUtil.showToast(getString(R.string.detail_network_error));
                }

                // With fewer than 10 labels held, only pull-from-start is allowed; otherwise,
                // during load more, the footer shows that there is no more data.
                if (NeoLabelListActivity.this.labels.size() < 10) {
                  listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else if (loadMode == GetNeoLabelsMode.loadmore) {
                  listView.postFooterNoMoreState();
                }

              }
            }
          });
      request.setTag("request_neolabel_list");
      request.execute();
    }
  }


  /**
   * The mode has to be set before loadLabels, because both the page number and the clearing of old
   * labels depend on it.
   */
  private void reloadData() {
    loadMode = GetNeoLabelsMode.reload;
    loadLabels();
  }

  private void loadMore() {
    loadMode = GetNeoLabelsMode.loadmore;
    loadLabels();
  }

  private void onLabelsLoaded(ArrayList<ILabel> loaded) {
    listView.postRefreshComplete();
    if (loaded != null) {
      if (loadMode == GetNeoLabelsMode.reload) {
        // Old labels are cleared only on a reload whose new batch is non-empty, so a reload that
        // fails keeps the current list.
        if (loaded.size() > 0) {
          // 清空原数据
          labels.clear();
        }
      }
      for (ILabel l : loaded) {
        labels.add(l);
      }
      // A batch of 7 ends paging, allowing pull-from-start only and showing the no-more footer,
      // while a full batch of 10 enables pulling in both directions.
      if (loaded.size() < 10) {
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.postNoMoreData();
      } else {
        listView.setMode(PullToRefreshBase.Mode.BOTH);
      }
    } else if (labels.size() < 10) {
      listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    } else if (loadMode == GetNeoLabelsMode.loadmore) {
      listView.postFooterNoMoreState();
    }

    //----过滤掉已删除标签----------
    if("hot_tag".equals(labelType) && labels != null ){
    if(labels != null){
      for(int i=0,j=labels.size(); i<j; i++){
        NeoLabel label = (NeoLabel) labels.get(i);
        if(label.getId() == 1
                || label.getId() == 3
                || label.getId() == 4
                || label.getId() == 5
                || label.getId() == 6
                || label.getId() == 7){
          // Removing an item shifts later ones left, so i and j both step back: removing index 2
          // of 5 rechecks index 2 next, against a bound of 4.
          labels.remove(i);
          i--;
          j--;
          }
        }
      }
    }

    adapter.updateLabels(labels);
    // An empty list after filtering shows the no-hot-label text instead of hiding the loading
    // view.
    if (labels.size() == 0) {
      loadingView.showFailedTextRes(R.string.no_hot_label);
    }else{
      loadingView.hideLoading();
    }
  }

  /**
   * Pulling down reloads and pulling up loads more, each through the mode-setting helpers.
   */
  private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

    @Override
    public void onRefresh() {
      reloadData();

    }

    @Override
    public void onLoadMore() {
      loadMore();
    }
  };


  private void showRecommendTags(List<ILabel> tags) {
    if (tags == null || tags.isEmpty()) {
      return;
    }

    // The header is added to the list only once, and its visibility records whether that has
    // happened.
    if(recommendHeaderView.getVisibility() != View.VISIBLE){
      recommendHeaderView.setVisibility(View.VISIBLE);
      listView.addHeaderView(recommendHeaderView);
    }

    // Existing item views are reused: with 5 children and 3 tags, indices 4 and 3 are removed and
    // 0 to 2 are rebound; with 2 children and 4 tags, 0 and 1 are rebound and 2 new items are
    // inflated.
    int childViewCount = recommendTagRoot.getChildCount();
    int dataCount = tags.size();
    LogUtil2.logErrorTag("tag", "---------->childViewCount: " + childViewCount);
    LogUtil2.logErrorTag("tag", "---------->dataCount: " + dataCount);

    if(childViewCount > dataCount){
      // Removal runs from the end so that the remaining indices stay valid.
      for(int i = childViewCount-1;i>=dataCount;i--){
        recommendTagRoot.removeViewAt(i);
      }
    }

    for (int i = 0; i < dataCount; i++) {
      if (i <= childViewCount - 1) {
        bindRecommendTag(recommendTagRoot.getChildAt(i), tags.get(i));
      } else {
        View itemView = LayoutInflater.from(this).inflate(R.layout.recommend_hot_tag_item, null);
        bindRecommendTag(itemView, tags.get(i));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each newly inflated item gets a left margin of dimen_36 in the horizontal root.
        int leftMargin = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_36);
        lp.leftMargin = leftMargin;
        recommendTagRoot.addView(itemView, lp);
      }
    }


  }

  private void bindRecommendTag(View itemview, final ILabel label) {

    // Recommended tags are assumed to be NeoLabel instances; the cast throws otherwise.
    final NeoLabel neoLabel = (NeoLabel) label;
    ImageView coverIV = (ImageView) itemview.findViewById(R.id.recommend_tag_cover);
    LogUtil2.logErrorTag("tag", "------------>cover: " + neoLabel.getCover());
    ImageLoader.INSTANCE.displayImage(this, coverIV, neoLabel.getCover(),
            ImageOptions.configOptions(null), null);
    TextView titleTV = (TextView) itemview.findViewById(R.id.tag_name);
    titleTV.setText(neoLabel.getName());

    itemview.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // The click is recorded with the crash trail before any navigation.
        CrashTrail.getInstance().onClickEventEnter(view, NeoLabelListActivity.class);

        // An "external_activity" label opens ContestActivity with its name, status and id, while
        // any other type opens the label detail screen for a result, which returns through
        // onActivityResult.
        if ("external_activity".equals(neoLabel.getType())) {
          Intent contestIntent = new Intent();
          contestIntent.setClass(NeoLabelListActivity.this, ContestActivity.class);
          contestIntent.putExtra("source", "contest_list");
          contestIntent.putExtra("action_name", neoLabel.getName());
          contestIntent.putExtra("action_status", neoLabel.getStatus());
          contestIntent.putExtra("action_id", neoLabel.getId());
          startActivity(contestIntent);
        } else {
          neoLabel.setSource("hot_label");
          neoLabel.showLabelDetailActivityForResult(NeoLabelListActivity.this);
        }

        UmengEventTracker.trackRecommendLabel();
      }
    });

  }

  @Override
  protected void onDestroy() {
    // The browse span runs from onCreate to onDestroy.
    long endTime = System.currentTimeMillis();
    EventTracker.DiscoverEvents.trackBrowseHotLabel(getApplicationContext(), startTime, endTime,
        source);
    super.onDestroy();
  }

//-----bonree插桩代码-----------------------
    @Override
    public void finish() {
        // Each lifecycle override pairs the super call with matching ActivityInfo trace calls;
        // finish and onStop report after super, while onResume and onStart wrap it.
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
