/*
 * Lets the user pick one circle category from a server-provided list grouped by type, then passes
 * the chosen category id on to circle creation. loadCircleTypes asks CircleService for the types,
 * and CircleTypeCallback turns the reply into a message for the handler. The handler rebuilds one
 * titled grid per type, plus a shared next button. The grids' adapters and click listeners share a
 * single selection, selectedTypeId plus selectedPosition, so at most one cell across all grids is
 * highlighted. The next button stays disabled until a cell is clicked and is disabled again
 * whenever a reload replaces the data.
 */
package cn.dradaria.neoshare.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.service.callback.ServiceCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.CircleTypeResponse;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.NoScrollGridView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshScrollView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCircleTypeActivity extends AbstractActivity {
	private PullToRefreshScrollView refreshScrollView;
	private LinearLayout contentLayout;
	private LoadingView loadingView;
	/**
	 * Category lists keyed by type id; each successful non-empty load replaces the whole map, and
	 * the next button reads it to resolve the chosen category.
	 */
	HashMap<String, List<CircleCategory>> categoryMap;
	/**
	 * Display names keyed by the same type ids as categoryMap, looked up once per type when the
	 * grids are built.
	 */
	private HashMap<String, String> typeNames;
	/**
	 * One adapter per type id, so a click can refresh just the grids whose highlighted cell
	 * changes.
	 */
	private HashMap<String, CategoryAdapter> adapters;
	/**
	 * Index within the selected type's list; together with selectedTypeId it forms the only
	 * selection state that the grids and the next button read.
	 */
	int selectedPosition = -1;
	String selectedTypeId = "";
	private TextView nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBackView();
		setTitleText(R.string.select_circle_type);
		setContentView(R.layout.select_circle_type);
		refreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_to_refresh_scrollview);
		refreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		refreshScrollView.setOnRefreshListener(onRefreshListener);
		contentLayout = (LinearLayout) refreshScrollView.findViewById(R.id.content);
		loadingView = (LoadingView) findViewById(R.id.loading);
		categoryMap = new HashMap<String, List<CircleCategory>>();
		typeNames = new HashMap<String, String>();
		adapters = new HashMap<String, CategoryAdapter>();
		loadCircleTypes();
	}

	/**
	 * The full-screen loading view is shown only while nothing has been loaded yet; a
	 * pull-to-refresh keeps the existing grids visible and relies on the pull indicator. Both
	 * paths end in the handler, which completes the refresh either way.
	 */
	private void loadCircleTypes() {
		if (categoryMap.isEmpty()) {
			loadingView.showLoading();
		}
		CircleService.INSTANCE.fetchCircleTypes(new CircleTypeCallback());
	}

	/**
	 * Relays service results to the handler instead of touching views, and ignores replies for any
	 * method name other than the circle-type fetch.
	 */
	private final class CircleTypeCallback implements ServiceCallback {

		@Override
		public final void onError(ServiceError error, String method) {
			if ("fetch_circle_type".equals(method)) {
				handler.obtainMessage(GET_CIRCLE_TYPE_FAIL).sendToTarget();
			}
		}

		@Override
		public final void onSuccess(String data, String method) {
			AppLog.d("circle", "----->getCircleType data: " + data);
			if ("fetch_circle_type".equals(method)) {
				CircleTypeResponse resp = new CircleTypeResponse();
				resp.parse(data);
				// A code of 1 counts as success, and the names are stored before the message is
				// posted so the handler finds them when it builds the titles. Any other code takes
				// the same path as a network error.
				if (resp.getCode() == 1) {
					typeNames = resp.getTypeNames();
					handler.obtainMessage(GET_CIRCLE_TYPE_SUCC, resp.getCategories()).sendToTarget();
				} else {
					handler.obtainMessage(GET_CIRCLE_TYPE_FAIL).sendToTarget();
				}
			}
		}
	}

	/**
	 * Pulling down from the top reloads the same data as the first load.
	 */
	private PullToRefreshBase.OnRefreshListener<ScrollView> onRefreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
		@Override
		public final void onRefresh() {
			loadCircleTypes();
		}

	};

	/**
	 * Created during activity construction with no looper argument, so it handles messages on the
	 * main thread, where all view changes for a load take place.
	 */
	private Handler handler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
				case GET_CIRCLE_TYPE_SUCC: {
					refreshScrollView.onRefreshComplete();
					loadingView.hide();
					if (msg.obj != null) {
						@SuppressWarnings("unchecked")
						HashMap<String, List<CircleCategory>> tempMap = (HashMap<String, List<CircleCategory>>) msg.obj;
						// An empty or missing result leaves the previous grids, selection and
						// button as they were; only a non-empty map replaces them.
						if (tempMap != null && tempMap.size() > 0) {
							categoryMap = tempMap;
							// The selection is reset because the old index may not exist in the
							// new lists, and the next button would otherwise read a stale
							// position.
							selectedPosition = -1;
							selectedTypeId = "";
							if (nextButton != null) {
								nextButton.setEnabled(false);
								nextButton.setBackgroundResource(R.drawable.btn_bg);
							}
							contentLayout.removeAllViews();
							LayoutInflater inflater = LayoutInflater.from(SelectCircleTypeActivity.this);
							LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							itemParams.topMargin = XApplication.getXResource().getDimensionPixelSize(
									R.dimen.dimen_36);
							// Grid order follows HashMap iteration, so the on-screen order of
							// types is not tied to the order of the server reply.
							for (Map.Entry<String, List<CircleCategory>> entry : categoryMap.entrySet()) {
								String typeId = entry.getKey();
								List<CircleCategory> categories = entry.getValue();
								LinearLayout item = (LinearLayout) inflater.inflate(R.layout.circle_type_list_item,
										null);
								contentLayout.addView(item, itemParams);
								TextView typeView = (TextView) item.findViewById(R.id.name);
								String typeName = typeNames.get(typeId);
								typeView.setText(typeName);
								NoScrollGridView gridView = (NoScrollGridView) item.findViewById(R.id.gv);
								CategoryAdapter adapter = new CategoryAdapter(SelectCircleTypeActivity.this, categories,
										typeId);
								adapter.notifyDataSetChanged();
								gridView.setAdapter(adapter);
								// Registering the adapter under its type id lets
								// CategoryClickListener find it; a later load with the same type
								// id replaces the entry.
								adapters.put(typeId, adapter);
							}
							// The button sits below all grids, with a larger top margin and with
							// side margins.
							LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							buttonParams.topMargin = XApplication.getXResource().getDimensionPixelSize(
									R.dimen.dimen_90);
							buttonParams.leftMargin = XApplication.getXResource().getDimensionPixelSize(
									R.dimen.dimen_36);
							buttonParams.rightMargin = XApplication.getXResource().getDimensionPixelSize(
									R.dimen.dimen_36);
							// The button is inflated only once and then re-added after
							// removeAllViews, so its click listener survives a refresh; it is
							// disabled again above because the selection is cleared.
							if (nextButton == null) {
								nextButton = (TextView) inflater.inflate(R.layout.next_step, null);
								nextButton.setEnabled(false);
								nextButton.setBackgroundResource(R.drawable.btn_bg);
								nextButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// This assumes a selection exists, which is ensured
										// because the button is enabled only after a category
										// click, and a refresh clears the selection and disables
										// the button again.
										String selectCircleCategoryId = categoryMap.get(selectedTypeId)
												.get(selectedPosition).getId();
										AppLog.d("circle", "----->selectCircleCategoryId: " + selectCircleCategoryId);
										Intent intent = new Intent();
										intent.setClass(SelectCircleTypeActivity.this, CreateCircleActivity.class);
										intent.putExtra("circle_category_id", selectCircleCategoryId);
										startActivity(intent);
									}
								});
							}
							contentLayout.addView(nextButton, buttonParams);
						}
					}
					// This applies when no load has yet produced grids, for example after a null
					// or empty first result, and the loading view then shows the no-types message.
					if (contentLayout.getChildCount() == 0) {
						loadingView.showEmpty(XApplication.getXResource().getString(R.string.no_circle_type));
					}
				}
					break;
				// On failure the error state and a toast are shown, and any grids already in
				// contentLayout are not removed.
				case GET_CIRCLE_TYPE_FAIL: {
					refreshScrollView.onRefreshComplete();
					loadingView.showError();
					ToastUtil.show(R.string.get_circle_category_fail);
				}
					break;
			}
		}

	};
	private static final int GET_CIRCLE_TYPE_SUCC = 1;
	private static final int GET_CIRCLE_TYPE_FAIL = 3;

	/**
	 * Backs one type's grid. Every cell reads the activity-wide selection, so notifyDataSetChanged
	 * is enough to move the highlight.
	 */
	private final class CategoryAdapter extends BaseAdapter {
		private List<CircleCategory> categories;
		private LayoutInflater inflater;
		private Context context;
		private String typeId;

		/**
		 * typeId ties the adapter to its entry in adapters and to the selection check in getView.
		 */
		public CategoryAdapter(Context context, List<CircleCategory> categories, String typeId) {
			this.context = context;
			this.categories = categories;
			this.typeId = typeId;
		}

		@Override
		public final int getCount() {
			int count = 0;
			if (categories != null) {
				count = categories.size();
			}
			return count;
		}

		@Override
		public final Object getItem(int position) {
			Object o = null;
			if (categories != null) {
				o = categories.get(position);
			}
			return o;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(context);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.circle_category_grid_textview, null);
				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.grid_textview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A cell is highlighted only if both its type and its position match; for example,
			// selection (A, 2) highlights cell 2 of grid A and no cell of grid B.
			if (typeId.equals(selectedTypeId) && position == selectedPosition) {
				holder.label.setSelected(true);
				holder.label.setTextColor(XApplication.getXResource().getColor(R.color.dd191d));
			} else {
				holder.label.setSelected(false);
				holder.label.setTextColor(XApplication.getXResource().getColor(R.color.a5a5a5));
			}
			holder.label.setText(categories.get(position).getName());
			// A fresh listener is attached on every bind because a recycled view still carries the
			// listener from its previous position.
			holder.label.setOnClickListener(new CategoryClickListener(typeId, position));
			return convertView;
		}

		final class ViewHolder {
			public TextView label;
		}
	}

	/**
	 * Despite the field name, categoryId receives the adapter's type id, and position is the cell
	 * index within that type's list.
	 */
	private final class CategoryClickListener implements View.OnClickListener {
		String categoryId;
		int position;

		public CategoryClickListener(String categoryId, int position) {
			this.categoryId = categoryId;
			this.position = position;
		}

		@Override
		public final void onClick(View v) {
			AppLog.d("circle", "--------->onClick pos: " + position);
			AppLog.d("circle", "--------->onClick id: " + categoryId);
			String preId = new String(selectedTypeId);
			int prePos = selectedPosition;
			selectedTypeId = categoryId;
			selectedPosition = position;
			// Clicking the cell that is already selected changes nothing visible, so no refresh is
			// needed.
			if (preId.equals(categoryId) && prePos == position) {
				return;
			} else if (preId.equals(categoryId) && prePos != position) {
				CategoryAdapter currAdapter = adapters.get(categoryId);
				if (currAdapter != null) {
					currAdapter.notifyDataSetChanged();
				}
			} else {
				// Different type, e.g. (A, 2) to (B, 0): grid A redraws to drop its highlight and
				// grid B redraws to show the new one; a previous id with no registered adapter is
				// skipped.
				CategoryAdapter preAdapter = adapters.get(preId);
				if (preAdapter != null) {
					preAdapter.notifyDataSetChanged();
				}
				CategoryAdapter currAdapter = adapters.get(categoryId);
				if (currAdapter != null) {
					currAdapter.notifyDataSetChanged();
				}
			}
			// Every path that reaches here leaves a valid selection, so the next button can be
			// enabled; the button's onClick in the handler depends on this.
			nextButton.setEnabled(true);
			nextButton.setBackgroundResource(R.drawable.btn_bg_enable);
		}
	}
}
