/*
 * Lets the user pick up to five labels for a share, from their own history labels,
 * server-recommended labels and search results, and saves the choice when the done button is
 * pressed. All selection and label data live in the presenter. This activity only builds views
 * from it and reflects presenter.isSelected() when it creates each label view. The presenter calls
 * back through the LabelContractView methods (showHistory, showLabelLists, showSearchLabels and
 * others) after cache, network or search work. The search box switches the screen between the tag
 * area and the search result list.
 */
package cn.dradaria.neoshare.share.view;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.discovery.model.NeoLabelList;
import cn.dradaria.neoshare.share.adapter.LabelAdapter;
import cn.dradaria.neoshare.share.presenter.LabelContract;
import cn.dradaria.neoshare.share.presenter.LabelPresenter;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.LabelView;
import cn.dradaria.neoshare.view.LinewrapLayout;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签界面
 */
@Instrumented
public class AddTagsActivity extends AbstractActivity implements
		LabelContract.LabelContractView {

	/**
	 * Shown only while the history list is empty, both on rebuild and after the last history label
	 * is deleted.
	 */
	private View hintView; // 没有自定义标签时的提示
	private View tagsContainer;// 所有标签的容器(历史标签和推荐标签)
	private LinewrapLayout recommendTagParent; // 推荐标签容器,换行布局
	private LinewrapLayout customTagParent; // 自定义标签容器
	private LabelAdapter adapter;
	private PullToRefreshListView labelList;
	private CustomSearchView searchView;
	private LabelContract.LabelContractPresenter presenter;
	private TextView tagToast;
	private View recommendContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(this.getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_tags_layout);
		// The presenter must exist before initViews(), because the adapter is built from
		// presenter.getSearchLabels() and every listener calls into the presenter.
		setPresenter(new LabelPresenter(this, getIntent()));
		presenter.onReset();
		initViews();
		loadLabels();
		ActivityInfo.endTraceActivity(this.getClass().getName());
	}

	/**
	 * 初始化所有视图和监听器
	 */
	private void initViews() {
		showBackView();
		hintView = findViewById(R.id.add_custom_label_hint);
		tagsContainer = findViewById(R.id.tags_container);
		recommendContainer = findViewById(R.id.recommend_tag_container);
		// The adapter is given the presenter's search label list, so notifyDataSetChanged() picks
		// up presenter-side changes without a new list being passed in.
		adapter = new LabelAdapter(this, presenter.getSearchLabels());
		adapter.setOnLabelSelectedListener(new LabelAdapter.OnLabelClickListener() {

			@Override
			public void onLabelClick(NeoLabel label) {
				onLabelSelected(label);

			}
		});
		labelList = (PullToRefreshListView) findViewById(R.id.label_list);
		labelList.setAdapter(adapter);
		// Only pull-from-end (load more) is enabled, which is why onRefresh below is left empty.
		labelList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		labelList.setOnRefreshListener(new PullToRefreshListView.RefreshListener() {

			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				// searchView is assigned further down, but this callback only runs after
				// initViews() has finished. Empty text loads nothing more.
				String searchContent = searchView.getSearchContent();
				if (!TextUtils.isEmpty(searchContent)) {
					presenter.search(searchContent);
				}
			}
		});
		searchView = (CustomSearchView) findViewById(R.id.label_search);
		searchView.setMaxLength(15);
		searchView
				.setOnSearchListener(new CustomSearchView.OnSearchTextChangedListener() {

					@Override
					public void onSearchTextChanged(String content) {
						filterLabels(content);

					}
				});
		setTitleText(R.string.add_label);
		showPublishView(R.string.done);

		initTagViews();
	}

	/**
	 * Whitespace-only text counts as empty: "  " trims to length 0, so the search is cleared with
	 * null and the tag area returns. Any other text runs a search and shows the list.
	 */
	private void filterLabels(String content) {
		adapter.setKeyword(content);
		if (content.trim().length() == 0) {
			presenter.search(null);
			showTagsView();
		} else {
			presenter.search(content);
			showSearchResults();
		}
	}

	private void onLabelSelected(NeoLabel label) {
		showTagsView();
		// The second argument is true only when showRecommendTags() hid the recommend section.
		presenter.selectLabel(label, recommendContainer.getVisibility() == View.GONE);
	}

	private void loadLabels() {
		// History labels are drawn first. Recommended lists come from the presenter's cache when
		// present (filtered first), otherwise a network load later calls showLabelLists().
		showHistory(presenter.loadHistoryLabels());
		ArrayList<NeoLabelList> labelList = presenter.getNewLabelLists();
		if (labelList != null) {
			NeoLog.info("AddTagsActivity", "label from cache");
			showLabelLists(presenter.filterLabelLists(labelList));
		} else {
			NeoLog.info("AddTagsActivity", "label from net");
			presenter.loadLabelLists();
		}
	}

	private void initTagViews() {

		tagToast = (TextView) findViewById(R.id.tag_toast);
		tagToast.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, AddTagsActivity.class);
				String tagToastTxt = ((TextView) v).getText().toString();
				// A tap retries only while the toast shows the load-error text that
				// showLabelLists() sets on failure. Any other text, such as the empty-server
				// message, makes a tap do nothing.
				if (tagToastTxt.equals(getString(R.string.loading_tags_error))) {
					((TextView) v).setText(getString(R.string.loading_tags));
					presenter.loadLabelLists();
				}
			}
		});
		Resources res = getResources();
		recommendTagParent = (LinewrapLayout) findViewById(R.id.tag_parent);
		recommendTagParent
				.setHorizontalMargin(res.getDimensionPixelSize(R.dimen.margin_30));
		recommendTagParent.setVerticalMargin(res
				.getDimensionPixelSize(R.dimen.margin_36));
		customTagParent = (LinewrapLayout) findViewById(R.id.custom_tag_parent);
		customTagParent
				.setHorizontalMargin(res.getDimensionPixelSize(R.dimen.margin_30));
		customTagParent.setVerticalMargin(res
				.getDimensionPixelSize(R.dimen.margin_36));
	}

	/**
	 * 显示历史标签
	 */
	@Override
	public void showHistory(List<NeoLabel> labels) {

		// Cleared first so that repeated calls rebuild the list instead of appending duplicates.
		customTagParent.removeAllViews();
		if (labels == null || labels.size() == 0) {
			hintView.setVisibility(View.VISIBLE);
		} else {
			hintView.setVisibility(View.GONE);
			for (int i = 0; i < labels.size(); i++) {
				LabelView view = createCustomTagView(labels.get(i));
				customTagParent.addView(view);
			}
		}
	}

	private LabelView createCustomTagView(final NeoLabel label) {
		final LabelView view = new LabelView(getContext());
		view.setShowDelete(true);
		view.setLabel(label);
		view.setOnDeleteListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, AddTagsActivity.class);
				// Removes the label from the presenter and from the layout. The hint comes back
				// once the presenter's history is empty.
				presenter.removeLabel(label);
				customTagParent.removeView(view);
				if (presenter.getHistoryLabels().size() == 0) {
					hintView.setVisibility(View.VISIBLE);
				}
			}
		});
		view.setLabelCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The label is added first and then rolled back if the limit is passed. With 5
				// already selected, checking a sixth gives size 6 > 5, so the box is unchecked,
				// the label is removed again and a toast is shown.
				presenter.updateSelection(isChecked, view.getLabel());
				if (presenter.getSelectedLabels().size() > 5) {
					ToastUtil.showToast(R.string.label_max_num);
					buttonView.setChecked(false);
					presenter.updateSelection(false, view.getLabel());
				}
			}
		});
		// Restores the checked state for a label the presenter already holds as selected.
		if (presenter.isSelected(label)) {
			view.setChecked(true);
		}
		return view;
	}

	private LabelView createRecommendTagView(final NeoLabel label) {
		final LabelView view = new LabelView(getContext());
		view.setLabel(label);
		view.setShowDelete(false);
		view.setLabelCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The label is read from the button's tag, not from the captured method parameter.
				NeoLabel label = (NeoLabel) buttonView.getTag();
				if (isChecked) {
					// Unlike history labels, the limit is checked before adding: with exactly 5
					// selected, the new check is undone and the selection is never changed.
					if (presenter.getSelectedLabels().size() == 5) {
						buttonView.setChecked(false);
						ToastUtil.showToast(R.string.label_max_num);
					} else {
						presenter.updateSelection(true, label);
					}
				} else {
					presenter.updateSelection(false, label);
				}
			}
		});
		if (presenter.isSelected(label)) {
			view.setChecked(true);
		}
		return view;
	}

	private void showRecommendTags(List<NeoLabelList> labelLists) {
		recommendTagParent.removeAllViews();
		List<NeoLabel> labels = presenter.extractRecommendLabels(labelLists);
		addRecommendTags(labels);
		// Fewer than 3 recommended labels hides the whole recommend section. Nothing in this class
		// makes it visible again.
		if (labels.size() < 3) {
			recommendContainer.setVisibility(View.GONE);
		}
	}

	private void addRecommendTags(List<NeoLabel> labels) {
		if (labels != null && labels.size() != 0) {
			for (int i = 0; i < labels.size(); i++) {
				NeoLabel neoLabel = labels.get(i);
				NeoLog.info("AddTagsActivity", "neoLabel id=" + neoLabel.getId() + ";name="
						+ neoLabel.getName());
				LabelView view = createRecommendTagView(neoLabel);
				recommendTagParent.addView(view);
			}
		}
	}

	@Override
	public void showLabelsWithMessage(List<NeoLabel> labels, String message) {
		if (labels != null) {
			showHistory(labels);
		} else {
			// Null labels mean failure. The message "7002" gets its own hint, and any other or
			// null message shows the generic network error.
			if (message != null && message.equals("7002")) {
				ToastUtil.showToast(R.string.add_unjoined_label_hint);
			} else {
				ToastUtil.showToast(R.string.network_error);
			}
		}
	}

	private void showTagsView() {
		tagsContainer.setVisibility(View.VISIBLE);
		labelList.setVisibility(View.GONE);
	}

	private void showSearchResults() {
		tagsContainer.setVisibility(View.GONE);
		labelList.setVisibility(View.VISIBLE);
		// The typed text is added to the presenter's search list before the adapter refreshes, so
		// it appears in the results at once.
		presenter.addSearchLabel(searchView.getSearchContent());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void highlightRecommendAt(final int index) {
		// -1 means no recommended label should be highlighted. Other indexes are children of the
		// recommend layout.
		if (index != -1) {
			View childView = recommendTagParent.getChildAt(index);
			if (childView instanceof LabelView) {
				((LabelView) childView).setChecked(true);
			}
		}
	}

	@Override
	public void showSearchResult(String content, List<NeoLabel> neoLabels) {
		labelList.postRefreshComplete();
		ToastUtil.showToast(R.string.network_error);
		// An empty result returns to the tag area. Otherwise the list footer is set to its no-more
		// state.
		if (neoLabels.size() == 0) {
			showTagsView();
		} else {
			labelList.postFooterNoMoreState();
		}
	}

	@Override
	public void showSearchLabels(List<NeoLabel> labels) {
		labelList.postRefreshComplete();
		// A null result or one shorter than 15 items is treated as the last page, so load-more
		// stops.
		if (labels == null || labels.size() < 15) {
			labelList.postNoMoreData();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onNextClick() {
		// The selection is saved before RESULT_OK is returned, so the caller can read the stored
		// labels when it resumes.
		presenter.saveSelectedLabels();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void showLabelLists(List<NeoLabelList> labelLists) {
		if (labelLists != null) {
			// A successful load replaces the toast with the recommend layout if a previous attempt
			// had left the toast showing.
			if(tagToast.getVisibility()==View.VISIBLE ){
				tagToast.setVisibility(View.GONE);
				recommendTagParent.setVisibility(View.VISIBLE);
			}
			NeoLog.debug("AddTagsActivity", "label list count=" + labelLists.size());
			if (labelLists.size() == 0) {
				String toastStr = getString(R.string.no_tags_on_server);
				ToastUtil.showToast(toastStr);
				// The toast shows the empty-server text, which does not match the error text, so
				// tapping it will not retry.
				tagToast.setVisibility(View.VISIBLE);
				recommendTagParent.setVisibility(View.GONE);
				tagToast.setText(toastStr);
			} else {
				showRecommendTags(labelLists);
			}
		} else {
			// Null lists mean the load failed. If the toast is showing, its text becomes the error
			// string so a tap can retry.
			if (tagToast.getVisibility() == View.VISIBLE) {
				tagToast.setText(getString(R.string.loading_tags_error));
			}
			ToastUtil.showToast(getResources().getString(R.string.get_tags_error_2));
		}
	}

	@Override
	public boolean isAttached() {
		// Reports attached for as long as the activity is not finishing.
		return !isFinishing();
	}

	@Override
	public void setPresenter(LabelContract.LabelContractPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	protected void onDestroy() {
		// Lets the presenter update before the activity is torn down.
		presenter.onUpdate();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(this.getClass().getName());
	}

	@Override
	public void onPause() {
		ActivityInfo.pauseActivity(this.getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass()
				.getName());
		super.onResume();
		ActivityInfo.endResumeTrace(this.getClass().getName());
	}

	@Override
	public void onStart() {
		ActivityInfo.onStartTrace(this.getClass().getSimpleName());
		super.onStart();
		ActivityInfo.endStartTrace(this.getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
