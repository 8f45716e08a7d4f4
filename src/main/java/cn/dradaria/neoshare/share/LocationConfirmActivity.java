/*
 * Lets the user pick a location to share: it checks the fine-location permission, asks
 * LocationHelper for one fix, and lists the current position plus the nearby POIs that came with
 * that fix. Submitting a keyword runs a paged Tencent nearby search around the fix; the load-more
 * footer drives later pages, and the Counter holds the page index. selectedLocation is the search
 * centre, currentLocation feeds the first row, and items keeps the fix's own POI rows so that an
 * empty keyword can restore them. A tap ends the activity with result 17 for the current location,
 * or 18 with a name and coordinates in the extras.
 */
package cn.dradaria.neoshare.share;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.LocationHelper;
import cn.dradaria.neoshare.feed.model.Location;
import cn.dradaria.neoshare.utils.Counter;
import cn.dradaria.neoshare.utils.KeyboardUtil;
import cn.dradaria.neoshare.utils.LocationUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerview.NeoMoreRecyclerView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.SearchParam;
import com.tencent.lbssearch.object.result.SearchResultObject;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentPoi;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class LocationConfirmActivity extends AbstractActivity implements
		LocationConfirmAdapter.LocationSelectListener,
		CustomSearchView.OnSearchTextChangedListener,
		CustomSearchView.OnSearchSubmitListener,
		NeoMoreRecyclerView.OnLoadMoreListener {
	private static final String TAG = LocationConfirmActivity.class
			.getSimpleName();

	private LoadingView loadingView;

	private TextView failedView;

	private NeoMoreRecyclerView recyclerView;

	private LocationConfirmAdapter adapter;

	private CustomSearchView searchView;

	/**
	 * Centre for POI searches. It is created from the first fix and its coordinates are refreshed
	 * on each fix; searchPoi does nothing while it or its coordinates are null.
	 */
	private Location selectedLocation;

	/**
	 * Source of the first row. It is taken from the extra_location intent extra and is replaced by
	 * selectedLocation only when it is null or has an empty address.
	 */
	private Location currentLocation;

	/**
	 * Trimmed text of the last submitted search; empty or null means the fix's own POI list is
	 * shown instead.
	 */
	private String keyword;

	/**
	 * One-based page index of the search. It is created lazily in searchPoi, stepped up by
	 * onLoadMore and stepped back when a page fails, so a retry asks for the same page.
	 */
	private Counter pageHelper;
	
	/**
	 * Rows built from the last location fix, kept so that an empty search can put them back.
	 */
	private List<LocationItem> items;

	/**
	 * Handles one search page: page 1 replaces the adapter data, with the current-location row
	 * first, and later pages are appended.
	 */
	private HttpResponseListener searchCallback = new HttpResponseListener() {
		@Override
		public void onSuccess(int statusCode, BaseObject object) {
			// A null result or null data counts as a failure: the page index is stepped back and
			// the footer shows a network error.
			if (object == null) {
				NeoLog.error(TAG, "检索失败");
				pageHelper.decrement();
				recyclerView.setFooterNetWorkError();
				ToastUtil.showToast(R.string.network_error);
				return;
			}

			SearchResultObject obj = (SearchResultObject) object;
			if (obj.data == null) {
				NeoLog.error(TAG, "检索失败");
				pageHelper.decrement();
				recyclerView.setFooterNetWorkError();
				ToastUtil.showToast(R.string.network_error);
				return;
			}

			// Only an empty first page hides the list and shows the no-data view; an empty later
			// page keeps the list with what it already holds.
			if (pageHelper.getValue() == 1 && obj.data.size() == 0) {
				recyclerView.setVisibility(View.INVISIBLE);
				failedView.setVisibility(View.VISIBLE);
				failedView.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.load_nodata, 0, 0);
				ToastUtil.showToast(R.string.location_search_no_result);
			} else {
				recyclerView.setVisibility(View.VISIBLE);
				failedView.setVisibility(View.GONE);
			}

			List<LocationItem> itemList = new ArrayList<LocationItem>();
			if (pageHelper.getValue() == 1) {
				LocationItem currItem = buildCurrentLocationItem();
				if (currItem != null) {
					itemList.add(currItem);
				}
			}

			for (SearchResultObject.SearchResultData sr : obj.data) {
				if (sr != null) {
					NeoLog.debug(TAG, "title:" + sr.title + ";" + sr.address);
					itemList.add(createItem(false, sr.title, sr.address,
							sr.location.lat, sr.location.lng));
				}
			}

			adapter.setKeyword(keyword);
			if (pageHelper.getValue() == 1) {
				adapter.setData(itemList);
			} else {
				adapter.addData(itemList);
			}
			// A short page marks the end because pages hold 20 results. For example, page 1
			// returns 20, so the footer stays ready; onLoadMore then asks for page 2, which
			// returns 7 and ends the paging.
			if (obj != null && obj.data != null && obj.data.size() < 20) {
				recyclerView.setFooterTheEnd();
			} else {
				recyclerView.resetFooterNormal();
			}
		}

		@Override
		public void onFailure(int statusCode, String responseString,
				Throwable throwable) {
			// Same rollback as for a null result: if page 3 fails, the index drops to 2, so the
			// next load-more asks for page 3 again.
			NeoLog.error(TAG, "检索失败:" + responseString);
			pageHelper.decrement();
			recyclerView.setFooterNetWorkError();
			ToastUtil.showToast(R.string.network_error);
		}
	};

	private LocationHelper.LocationResultListener locationCallback = new LocationHelper.LocationResultListener() {
		@Override
		public void onLocationResult(TencentLocation location) {
			loadingView.hideLoading();
			// The listener removes itself, so only the first fix it receives is handled.
			LocationHelper.getInstance().removeListener(locationCallback);
			if (location != null) {
				// handleLocation must run first, because it sets the currentLocation and
				// selectedLocation that buildCurrentLocationItem and later searches read.
				handleLocation(location);

				List<LocationItem> itemList = new ArrayList<LocationItem>();
				LocationItem currItem = buildCurrentLocationItem();
				if (currItem != null) {
					itemList.add(currItem);
				}

				List<TencentPoi> poiList = location.getPoiList();
				if (poiList != null) {
					for (TencentPoi poi : poiList) {
						if (poi != null) {
							LocationItem item = new LocationItem();
							item.poi = poi;
							itemList.add(item);
						}
					}
				}
				items = itemList;
				adapter.setKeyword(keyword);
				adapter.setData(itemList);
				recyclerView.setFooterTheEnd();
				adapter.notifyDataSetChanged();
			} else {
				// Without a fix there is nothing to list or search around, so the screen closes.
				ToastUtil.showToast(getResources().getString(
						R.string.locate_error));
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(this.getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_confirm);
		initViews();
		// Locating starts before currentLocation is read from the intent; handleLocation keeps an
		// intent location as long as it has an address.
		checkLocationPermission();
		Intent intent = getIntent();
		if (intent != null
				&& intent.getParcelableExtra("extra_location") != null) {
			currentLocation = intent.getParcelableExtra("extra_location");
		}
		ActivityInfo.endTraceActivity(this.getClass().getName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 1001 reruns the permission check, which in turn tries locating again.
		case 1001:
			NeoLog.debug(TAG,
					"The last location switch state was off,recheck it.");
			checkLocationPermission();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		// 105 is the code that requestLocationPermission uses; an empty or denied result only
		// shows the locate-error toast.
		case 105:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startLocating();
			} else {
				showLocateError();
			}
			break;
		default:
			break;
		}
	}

	private void showLocateError() {
		ToastUtil.showToast(R.string.locate_error);
	}

	private void requestLocationPermission() {
		ActivityCompat.requestPermissions(this, new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION,
				 },
				105);
	}

	private void initViews() {
		showBackView();
		setTitleText(R.string.location);
		loadingView = (LoadingView) findViewById(R.id.loadingview_location_confirm);
		failedView = (TextView) findViewById(R.id.failed);
		searchView = (CustomSearchView) findViewById(R.id.search);
		searchView.setOnSearchListener(this);
		searchView.setOnSubmitListener(this);
		searchView.setHint(getString(R.string.location_search_hint));
		recyclerView = (NeoMoreRecyclerView) findViewById(R.id.neo_recycler_view);
		adapter = new LocationConfirmAdapter(this);
		adapter.setListener(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);
		recyclerView.setOnLoadMoreListener(this);
		KeyboardUtil.hideKeyboard(searchView);
	}

	/**
	 * Starts locating at once when fine location is already granted; otherwise it asks for the
	 * permission, and the answer arrives in onRequestPermissionsResult.
	 */
	private void checkLocationPermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			startLocating();
		} else {
			requestLocationPermission();
		}
	}

	@Override
	protected void onBackClick() {
		closeActivity();
	}

	@Override
	public void onCurrentLocationClick() {
		// Result 17 with no extras tells the caller to use the current location.
		setResult(17, new Intent());
		closeActivity();
	}

	@Override
	public void onLocationClick(LocationItem item) {
		// Result 18 puts the row's POI name under address. It applies to any list row, including
		// the current-location row and search rows, which wrap createItem's synthetic POI.
		Intent data = new Intent();
		data.putExtra("address", item.poi.getName());
		// The returned name and coordinates both come from the tapped item.
		data.putExtra("lati", String.valueOf(item.poi.getLatitude()));
		data.putExtra("long", String.valueOf(item.poi.getLongitude()));
		setResult(18, data);
		closeActivity();
	}

	private void closeActivity() {
		KeyboardUtil.hideKeyboard(searchView);
		finish();
	}

	@Override
	public void onLoadMore() {
		NeoLog.debug(TAG, "onLoadMore");
		// The footer shows loading before the page index moves on and the next page is requested.
		recyclerView.setFooterLoading();
		pageHelper.increment();
		searchPoi();
	}

	@Override
	public void onSearchCancel(String keyword) {
		KeyboardUtil.hideKeyboard(searchView);
	}

	@Override
	public void onSearchSubmit(String keyword) {
		NeoLog.debug(TAG, "doSearch: " + keyword);

		// The keyword is trimmed, so a keyword made only of spaces becomes empty and restores the
		// default list instead of searching.
		if (keyword != null) {
			this.keyword = keyword.trim();
		} else {
			this.keyword = null;
		}

		// The counter is reset only if an earlier search created it; otherwise searchPoi creates
		// it starting at 1.
		if (pageHelper != null) {
			pageHelper.reset();
		}

		searchPoi();
	}

	public void searchPoi() {
		// With no fix there is no centre to search around, so a submit does nothing until locating
		// succeeds.
		if (selectedLocation == null || selectedLocation.getLongitude() == null
				|| selectedLocation.getLatitude() == null) {
			NeoLog.error(TAG, "检索位置为空");
			return;
		}

		// An empty keyword skips the network and shows the POI rows saved from the fix, with the
		// footer at its end.
		if (TextUtils.isEmpty(keyword)) {
			NeoLog.error(TAG, "检索内容为空，显示默认POI列表");
			recyclerView.setVisibility(View.VISIBLE);
			failedView.setVisibility(View.GONE);
			adapter.setKeyword(keyword);
			adapter.setData(items);
			recyclerView.setFooterTheEnd();
			return;
		}
		
		if (pageHelper == null) {
			pageHelper = new Counter(1);
		}

		// Coordinates are held as strings in Location and are parsed to Float for the search SDK.
		com.tencent.lbssearch.object.Location location = new com.tencent.lbssearch.object.Location()
				.lat(Float.valueOf(selectedLocation.getLatitude())).lng(
						Float.valueOf(selectedLocation.getLongitude()));
		NeoLog.debug(TAG, "POI检索：" + location.toString());
		final SearchParam.Nearby nearby = new SearchParam.Nearby()
				.point(location);
		// The search covers a radius of 1000 around the fix and returns 20 results per page, at
		// the page index held by pageHelper.
		nearby.r(1000);
		final SearchParam searchParam = new SearchParam().boundary(nearby);
		searchParam.keyword(keyword);
		searchParam.page_index(pageHelper.getValue());
		searchParam.page_size(20);

		TencentSearch tencentSearch = new TencentSearch(this);
		tencentSearch.search(searchParam, searchCallback);

	}

	/**
	 * Returns whether LocationHelper accepted the request. The loading view is shown only when the
	 * location switch is on, and locationCallback hides it again.
	 */
	public boolean startLocating() {
		boolean isStarted = false;
		if (LocationUtils.ensureLocationEnabled(this)) {
			loadingView.showLoading();
			isStarted = LocationHelper.getInstance().requestLocation(
					locationCallback);
		} else {
			NeoLog.debug(TAG, "The location switch state is off.");
		}
		return isStarted;
	}

	private void handleLocation(TencentLocation location) {
		if (location == null) {
			return;
		}

		// The address is built only once, from city and district joined with no separator and
		// skipping empty or "unknown" parts: city A with district B gives "AB", and an unknown
		// city with district B gives just "B".
		if (selectedLocation == null) {
			selectedLocation = new Location();
			StringBuffer address = new StringBuffer();
			if (!TextUtils.isEmpty(location.getCity())
					&& !"unknown".equalsIgnoreCase(location.getCity())) {
				address.append(location.getCity());
			}

			if (!TextUtils.isEmpty(location.getDistrict())
					&& !"unknown".equalsIgnoreCase(location.getDistrict())) {
				address.append(location.getDistrict());
			}
			selectedLocation.setAddress(address.toString());
		}

		// The coordinates are overwritten on every fix, even when the address was built from an
		// earlier one.
		selectedLocation.setLatitude(String.valueOf(location.getLatitude()));
		selectedLocation.setLongitude(String.valueOf(location.getLongitude()));

		if (currentLocation == null
				|| TextUtils.isEmpty(currentLocation.getAddress())) {
			currentLocation = selectedLocation;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Locating is stopped when the screen is destroyed.
		LocationHelper.getInstance().stopLocation();
	}

	/**
	 * Row shown as the current location: its title is the current address and its subtitle the
	 * current_location string; it is null when no location is known yet.
	 */
	private LocationItem buildCurrentLocationItem() {
		if (currentLocation == null) {
			return null;
		}

		return createItem(true, currentLocation.getAddress(),
				getString(R.string.current_location),
				Double.valueOf(currentLocation.getLatitude()),
				Double.valueOf(currentLocation.getLongitude()));
	}

	/**
	 * Wraps plain values in a TencentPoi so that search results and the current row bind like real
	 * POIs; catalog, uid and direction are null, and distance is 0.
	 */
	private LocationItem createItem(boolean current, String name,
			String address, final double lat, final double lon) {
		LocationItem item = new LocationItem();
		item.isCurrent = current;
		item.poi = new TencentPoi() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getAddress() {
				return address;
			}

			@Override
			public String getCatalog() {
				return null;
			}

			@Override
			public double getDistance() {
				return 0;
			}

			@Override
			public double getLatitude() {
				return lat;
			}

			@Override
			public double getLongitude() {
				return lon;
			}

			@Override
			public String getUid() {
				return null;
			}

			@Override
			public String getDirection() {
				return null;
			}
		};

		return item;
	}

	/**
	 * Row model for the adapter; isCurrent marks the current-location row, which gets the check
	 * icon.
	 */
	public class LocationItem {
		boolean isCurrent;
		TencentPoi poi;
	}

	/**
	 * The lifecycle overrides report to ActivityInfo around each super call, using the class name
	 * as the key.
	 */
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
		ActivityInfo.resumeActivity(this.getClass().getName(), this
				.getClass().getName());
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
