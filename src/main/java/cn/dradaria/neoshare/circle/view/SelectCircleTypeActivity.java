/*
 * Loads circle categories from the network and lays each one out as a titled grid of items,
 * followed by a Next button, inside a pull-to-refresh scroll view. At most one item across all
 * grids is selected. The selection lives in selectedCategoryId and selectedPosition: the grid
 * adapters read it to highlight a cell and the click listener writes it. adapters maps each
 * category id to its grid adapter, so a tap redraws only the grids whose highlight changed. Next
 * stays disabled until a cell is tapped, then opens CreateCircleActivity with the chosen item's
 * getCircleName() value.
 */
package cn.dradaria.neoshare.circle.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleSummary;
import cn.dradaria.neoshare.network.circle.UserInfoRequest;
import cn.dradaria.neoshare.network.circle.parser.CategoryMapParser;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.NoScrollGridView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshScrollView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Instrumented
public class SelectCircleTypeActivity extends AbstractActivity {

	private LinearLayout contentLayout;
	private HashMap<String, List<CircleSummary>> circleTypes;
	private LoadingView loadingView;
	private PullToRefreshScrollView scrollView;
	private UserInfoRequest request;
	private HashMap<String, String> categoryNames;
	private TextView nextButton;
	/**
	 * The value -1, together with the empty id in the next field, is the no-selection state, which
	 * showCircleTypes also restores when a selection no longer fits the data.
	 */
	private int selectedPosition = -1;
	private String selectedCategoryId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState);
		setupToolbar();
		setContentView(R.layout.select_circle_type);
		// bindViews must run before initData, since the request it starts uses loadingView and its
		// callbacks use scrollView and contentLayout.
		bindViews();
		initData();
		ActivityInfo.endTraceActivity(getClass().getName());

	}

	private void bindViews() {
		scrollView = (PullToRefreshScrollView) findViewById(R.id.pull_to_refresh_scrollview);
		// Only a pull-down from the top triggers a refresh.
		scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		scrollView.setOnRefreshListener(refreshListener);
		contentLayout = (LinearLayout) scrollView.findViewById(R.id.content);
		loadingView = (LoadingView) findViewById(R.id.loading);
	}

	private void setupToolbar() {
		showBackView();
		setTitleText(R.string.select_circle_type);
	}

	private PullToRefreshBase.OnRefreshListener<ScrollView> refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
			requestCircleTypes();
		}
	};

	private void initData() {
		circleTypes = new HashMap<String, List<CircleSummary>>();
		categoryNames = new HashMap<String, String>();
		adapters = new HashMap<String, CategoryGridAdapter>();
		requestCircleTypes();
	}

	private void requestCircleTypes() {
		if (circleTypes.isEmpty()) {
			loadingView.showLoading();// 首次加载时才显示loading
		}
		// Only the newest request is kept in the request field; an older one still running is
		// cancelled first.
		if (request != null) {
			request.cancel();
		}

		request = new UserInfoRequest(new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				handleResult((CategoryMapParser) result);
			}

			@Override
			public void onFail(NetworkException e) {
				showLoadFailed();
			}

			public void handleResult(CategoryMapParser result) {
				// A null result is ignored, which leaves the refresh indicator and loading view as
				// they were.
				if (result != null) {
					if (result.getErrorCode() == 1) {// 请求成功
						// Names are replaced before showCircleTypes runs, so the new section
						// titles are looked up in the fresh map.
						categoryNames = result.getNamesById();
						scrollView.onRefreshComplete();
						loadingView.hideLoading();
						HashMap<String, List<CircleSummary>> datas = result.getChildrenById();
						// Empty or missing data keeps the sections already shown, and the no-types
						// message appears only when nothing was ever shown. For example, a refresh
						// that returns an empty map after a successful load leaves the old grids
						// in place, because contentLayout still has children.
						if (datas != null && datas.size() > 0) {
							showCircleTypes(datas);
						}
						if (contentLayout.getChildCount() == 0) {
							loadingView.showFailedMessage(XApplication.getXResource().getString(R.string.no_circle_type));
						}
					} else {
						showLoadFailed();
					}

				}
			}
		});
		request.execute();

	}

	/**
	 * Shared by network failure and by an error code other than 1. It ends the pull-to-refresh
	 * spinner, switches the loading view to its failed state and shows a toast.
	 */
	private void showLoadFailed() {
		scrollView.onRefreshComplete();
		loadingView.showFailed();
		ToastUtil.showToast(R.string.get_circle_category_fail);
	}

	/**
	 * Adapts one category's items to a grid. categoryId ties every cell to its section, so
	 * highlighting can be compared against the activity-wide selection.
	 */
	private class CategoryGridAdapter extends BaseAdapter {

		private List<CircleSummary> items;
		private Context context;
		private LayoutInflater inflater;
		private String categoryId;

		public CategoryGridAdapter(Context context, List<CircleSummary> items, String categoryId) {
			super();
			this.context = context;
			this.items = items;
			this.categoryId = categoryId;
		}

		@Override
		public int getCount() {
			// A null list yields zero cells, so getView is never asked for a position in it.
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(context);
			GridViewHolder holder;
			// Views are recycled through a holder tag, so findViewById runs only when a cell view
			// is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.circle_category_grid_textview, null);
				holder = new GridViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.grid_textview);
				convertView.setTag(holder);
			} else {
				holder = (GridViewHolder) convertView.getTag();
			}

			// A cell is highlighted only when both its section id and its position match the
			// selection; matching on position alone would light the same index in every grid.
			if (categoryId.equals(selectedCategoryId) && position == selectedPosition) {
				holder.label.setSelected(true);
				holder.label.setTextColor(XApplication.getXResource().getColor(R.color.dd191d));
			} else {
				holder.label.setSelected(false);
				holder.label.setTextColor(XApplication.getXResource().getColor(R.color.a5a5a5));
			}

			holder.label.setText(items.get(position).getCircleIcon());
			// A fresh listener is attached on each bind, because a recycled view may now stand for
			// a different position.
			holder.label.setOnClickListener(new CategoryClickListener(categoryId, position));
			return convertView;
		}

		class GridViewHolder {
			public TextView label;
		}
	}

	/**
	 * Filled by showCircleTypes with one adapter per category id, and read by
	 * CategoryClickListener to redraw the affected grids.
	 */
	private HashMap<String, CategoryGridAdapter> adapters;

	@Instrumented
	private class CategoryClickListener implements View.OnClickListener {

		int position;
		String categoryId;

		public CategoryClickListener(String categoryId, int position) {
			this.categoryId = categoryId;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			CrashTrail.getInstance().onClickEventEnter(v, SelectCircleTypeActivity.class);
			LogUtil2.logErrorTag("circle", "--------->onClick pos: " + position);
			LogUtil2.logErrorTag("circle", "--------->onClick id: " + categoryId);
			// The previous selection is captured before it is overwritten, so the listener can
			// tell which grids need redrawing.
			String lastCategoryId = new String(selectedCategoryId);
			int lastPosition = selectedPosition;
			selectedCategoryId = categoryId;
			selectedPosition = position;
			// Tapping the cell that is already selected changes nothing, so no grid is redrawn.
			if (lastCategoryId.equals(categoryId) && lastPosition == position) {

			} else {
				// Within one section only that grid needs redrawing. Across sections both are
				// redrawn: moving from ("A", 2) to ("B", 0) clears cell 2 in A's grid and
				// highlights cell 0 in B's. The null checks skip any id with no stored adapter.
				if (lastCategoryId.equals(categoryId) && lastPosition != position) {
					if (adapters.get(categoryId) != null) {
						adapters.get(categoryId).notifyDataSetChanged();
					}
				} else {
					if (adapters.get(lastCategoryId) != null) {
						adapters.get(lastCategoryId).notifyDataSetChanged();
					}
					if (adapters.get(categoryId) != null) {
						adapters.get(categoryId).notifyDataSetChanged();
					}
				}
				// Any new selection enables Next and switches it to the enabled background.
				nextButton.setEnabled(true);
				nextButton.setBackgroundResource(R.drawable.btn_bg_enable);
			}
		}
	}

	/**
	 * Each entry becomes one section in the map's iteration order, which HashMap does not define,
	 * so sections appear in no fixed order.
	 */
	private void showCircleTypes(HashMap<String, List<CircleSummary>> datas) {
		this.circleTypes = datas;
		contentLayout.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// One params object is shared by every section, giving each the same top margin.
		params.topMargin = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_36);
		for (Map.Entry<String, List<CircleSummary>> entry : circleTypes.entrySet()) {
			String id = entry.getKey();
			View listItem = inflater.inflate(R.layout.circle_type_list_item, null);
			LinearLayout layout = (LinearLayout) listItem;
			contentLayout.addView(listItem, params);
			TextView nameTextView = (TextView) listItem.findViewById(R.id.name);
			nameTextView.setText(categoryNames.get(id));
			NoScrollGridView gridView = ((NoScrollGridView) listItem.findViewById(R.id.gv));

			CategoryGridAdapter adapter = new CategoryGridAdapter(this, entry.getValue(), id);
			adapter.notifyDataSetChanged();
			gridView.setAdapter(adapter);
			// Stored so that a tap in any grid can reach this adapter and redraw its highlight.
			adapters.put(id, adapter);

		}
		LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		nextParams.topMargin = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_90);
		nextParams.leftMargin = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_36);
		nextParams.rightMargin = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_36);
		// The button is created once and kept across refreshes. removeAllViews() detached it, so
		// it is re-added at the bottom each time, and a selection that enabled it stays in effect
		// only while it still points at an entry in the new data.
		if (nextButton == null) {
			nextButton = (TextView) inflater.inflate(R.layout.next_step, null);
			nextButton.setEnabled(false);
			nextButton.setBackgroundResource(R.drawable.btn_bg);
			nextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v, SelectCircleTypeActivity.class);
					// Both lookups rely on a disabled button receiving no clicks, and on the check
					// below clearing a selection that no longer fits. The selected item's
					// getCircleName() value is what goes into the category id extra.
					String selectCircleCategoryId = circleTypes.get(selectedCategoryId).get(selectedPosition).getCircleName();
					LogUtil2.logErrorTag("circle", "----->selectCircleCategoryId: " + selectCircleCategoryId);
					Intent intent = new Intent();
					intent.setClass(SelectCircleTypeActivity.this, CreateCircleActivity.class);
					intent.putExtra("circle_category_id", selectCircleCategoryId);
					startActivity(intent);
				}
			});
		}
		// For example, with ("B", 5) selected and a refresh in which B has three items, 5 >= 3
		// resets the selection and disables Next. If B is gone entirely, selectedItems is null and
		// the same reset happens.
		List<CircleSummary> selectedItems = circleTypes.get(selectedCategoryId);
		if (selectedItems == null || selectedPosition < 0 || selectedPosition >= selectedItems.size()) {
			selectedCategoryId = "";
			selectedPosition = -1;
			nextButton.setEnabled(false);
			nextButton.setBackgroundResource(R.drawable.btn_bg);
		}
		contentLayout.addView(nextButton, nextParams);
	}

	/**
	 * Each lifecycle override reports its transition to ActivityInfo around the superclass call.
	 */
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
