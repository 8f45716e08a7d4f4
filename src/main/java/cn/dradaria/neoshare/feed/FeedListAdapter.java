/*
 * Shows database rows either as single feed items or as rows of grid cells, chosen by the
 * AdapterConfig's type (1 for list, 2 for grid). CursorAdapter's newView/bindView pair is not
 * used: getView asks a DataProvider for one row's data and a ViewCreator to build and fill the
 * view. initViewCreator swaps both together whenever the config changes. The listener and circle
 * are forwarded to the list-mode creator.
 */
package cn.dradaria.neoshare.feed;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.CircleEntity;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.HashMap;

public class FeedListAdapter extends CursorAdapter implements
		PullToRefreshListView.ColumnCountSource {
	private static final String LOG_TAG = FeedListAdapter.class.getName();

	private AdapterConfig adapterConfig;

	/**
	 * The same map instance is handed to FeedItemViewCreator, so clearing it here also clears the
	 * creator's cache.
	 */
	private HashMap<String, Boolean> itemCache = new HashMap<String, Boolean>();

	private DataProvider dataProvider;

	private ViewCreator viewCreator;

	public interface Callback {
		public void onCallback();
	}

	private Callback listener;

	public FeedListAdapter(Context context, AdapterConfig adapterConfig) {
		super(context, null);
		this.adapterConfig = adapterConfig;
		this.initViewCreator();
	}

	/**
	 * Value kept for PullToRefreshListView through ColumnCountSource; getCount and getView use the
	 * config's column count instead.
	 */
	private int columnCount = -1;

	/**
	 * Type 1 builds the list pair and type 2 the grid pair; any other type leaves the previous
	 * provider and creator in place, or null on the first call.
	 */
	private void initViewCreator() {
		if (adapterConfig.getAdapterType() == 1) {
			Logger.debug(LOG_TAG, "initViewCreator 0");
			dataProvider = new ListDataProvider();
			viewCreator = new FeedItemViewCreator(itemCache, null, this);
			FeedItemViewCreator creator = (FeedItemViewCreator) viewCreator;
			// The current listener is passed here; setListener also passes a later one to the
			// creator.
			creator.setCallback(this.listener);
		} else if (adapterConfig.getAdapterType() == 2) {
			Logger.debug(
					LOG_TAG,
					"initViewCreator 1   mAdapterConfig.getColumnCount() = "
							+ adapterConfig.getColumnCount());
			dataProvider = new GridDataProvider();
			viewCreator = new GridViewCreator(adapterConfig.getColumnCount());
		}
	}

	@Override
	public int getCount() {
		// Rows needed to hold all cursor entries at the configured column count, rounding up: 7
		// entries in 3 columns give 3 rows. This assumes the config's column count is positive.
		int count = (int) Math.ceil((float) getCursorCount()
				/ adapterConfig.getColumnCount());
		Logger.debug(LOG_TAG, "getCount->" + count);
		return count;
	}

	public final int getCursorCount() {
		int count = 0;
		if (getCursor() != null) {
			count = getCursor().getCount();
		}
		Logger.debug(LOG_TAG, "getCursorCount->" + count);
		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Logger.debug("FeedListAdapter", "ct-->getView    position : " + position);
		Logger.debug("zpy", "getView->" + adapterConfig.getAdapterType());
		View view = convertView;
		if (view == null) {
			view = viewCreator.createView();
		} else {
			try {
				Logger.debug("zpy",
						"getView 11->" + view.getTag(R.id.thumb_iv));
				// Recycled views carry their adapter type as a string tag, so a view built for the
				// other mode is not reused. A missing or non-numeric tag throws, the exception is
				// swallowed, and the recycled view is kept.
				int type = Integer.parseInt((String) view.getTag(R.id.thumb_iv));
				Logger.debug("zpy",
						"getView bind adapter type->" + type);
				if (type != adapterConfig.getAdapterType()) {
					Logger.debug("zpy",
							"getView adapter type not equal");
					view = viewCreator.createView();
				}
			} catch (Exception e) {
			}
		}
		// The provider gets the row position, the cursor and the column count, and the creator
		// binds whatever it returns into the view.
		Object data = dataProvider.getData(position, getCursor(),
				adapterConfig.getColumnCount());

		if (itemCache == null) {
			itemCache = new HashMap<String, Boolean>();
		}

		viewCreator.bindView(position, data, view);
		return view;
	}

	public final void clearCache() {
		if (itemCache != null) {
			itemCache.clear();
		}
	}

	public final void setListener(Callback cb) {
		this.listener = cb;
		// Only the list-mode creator takes a callback; the listener is still stored so that
		// initViewCreator can hand it over after a later switch to list mode.
		if (viewCreator instanceof FeedItemViewCreator) {
			((FeedItemViewCreator) viewCreator).setCallback(cb);
		}
	}

	/**
	 * Unused by getView, which is overridden above and builds views through the view creator.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Logger.debug("FeedListAdapter", "newView");
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		Logger.debug("FeedListAdapter", "bindView");

	}

	/**
	 * Reads feed_id from the final cursor row, then restores the original position because the
	 * same cursor backs the list; returns null for a null or empty cursor.
	 */
	public final String getLastFeedId() {
		String feedId = null;
		Cursor cursor = getCursor();
		if (cursor != null && cursor.getCount() != 0) {
			int cursorPos = cursor.getPosition();
			boolean ret = cursor.moveToLast();
			if (ret) {
				feedId = cursor.getString(cursor.getColumnIndex("feed_id"));
			}
			cursor.moveToPosition(cursorPos);
		}
		return feedId;
	}

	/**
	 * Linear scan of all rows for a matching feed_id; an empty id or the text "null" is rejected
	 * up front, and the cursor position is restored afterwards.
	 */
	public final boolean containsFeedId(String feedId) {
		if (TextUtils.isEmpty(feedId) || "null".equals(feedId)) {
			return false;
		}
		boolean ret = false;
		Cursor cursor = getCursor();
		if (cursor != null && cursor.getCount() != 0) {
			int cursorPos = cursor.getPosition();
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getString(cursor.getColumnIndex("feed_id"))
							.equals(feedId)) {
						ret = true;
						break;
					}
				} while (cursor.moveToNext());
			}
			cursor.moveToPosition(cursorPos);
		}
		return ret;
	}

	/**
	 * Apply new adapter configure which indicate the view type of adapter.
	 * 
	 * @param newConfig
	 *            New AdapterConfig instance.
	 */
	public final void setAdapterConfig(AdapterConfig newConfig) {
		this.adapterConfig = newConfig;
		if (itemCache != null) {
			itemCache.clear();
		}
		initViewCreator();
		notifyDataSetChanged();
	}

	public final AdapterConfig getAdapterConfig() {
		return adapterConfig;
	}

	@Override
	public final int getColumnCount() {
		return columnCount;
	}

	@Override
	public final void setColumnCount(int count) {
		columnCount = count;
	}

	/**
	 * The circle only matters to the list-mode creator; in grid mode the call does nothing.
	 */
	public final void applyCircle(CircleEntity circleEntity) {
		if (viewCreator != null && viewCreator instanceof FeedItemViewCreator) {
			((FeedItemViewCreator) viewCreator).setCircle(circleEntity);
		}

	}
}
