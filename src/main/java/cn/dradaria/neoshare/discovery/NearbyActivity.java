/*
 * Lists feeds near the device's position: a LocationHelper listener reports a location, and the
 * handler then asks ContestService for the first page of time range 1. Results come back through
 * nearbyCallback, which parses them and posts a numbered message to the handler, so list and view
 * changes after a request happen in handleMessage. timeRangeType and currentIndex are the paging
 * state shared by the pull-to-refresh listener, the handler and each request. Pulling down asks
 * for a new location, which leads back to the same first-page request, while pulling up continues
 * from the stored range and index.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.LocationInfo;
import cn.dradaria.neoshare.discovery.model.NearbyFeed;
import cn.dradaria.neoshare.feed.BaseFeedAdapter;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.ContestService;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.service.response.FeedListResponse;
import cn.dradaria.neoshare.share.ImageGridActivity;
import cn.dradaria.neoshare.util.AppUtils;
import cn.dradaria.neoshare.util.ImageLoaderProvider;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NearbyActivity extends AbstractActivity {

	private PullToRefreshListView feedList;
	private NearbyAdapter adapter;
	private TextView locationView;
	private LoadingView loadingView;
	private LinearLayout emptyStatusView;
    private Button publishButton;

	/**
	 * Backing list the adapter reads; a refresh page replaces its contents and a load-more page is
	 * appended.
	 */
	private List<NearbyFeed> nearbyFeeds;
	/**
	 * Last accepted location, set only in onLocated; load-more sends nothing while it is null.
	 */
	private LocationInfo currentLocation;
	/**
	 * Time range sent with each request: reset to 1 on each new location and increased when a page
	 * comes back short; the refresh path stops requesting past 7.
	 */
	private int timeRangeType = 1;
	/**
	 * Page number within the current time range, starting at 1 and increased after each non-empty
	 * refresh page or each load-more page of 10 or more items.
	 */
	private int currentIndex = 1;

	private LocationHelper.LocationListener locationListener = new LocationHelper.LocationListener() {

		@Override
		public void onLocated(LocationInfo currentLocation) {
			// No location, both coordinates equal to the string "0.0", or an empty address counts
			// as a failure and posts message 7; anything else posts message 4, which sends the
			// refresh request.
			if (currentLocation == null
					|| ("0.0".equals(currentLocation.getLatitude()) && "0.0"
							.equals(currentLocation.getLongitude()))
					|| TextUtils.isEmpty(currentLocation.getAddress())) {
				handler.sendEmptyMessage(7);
			} else {
				handler.sendEmptyMessage(4);
				// Message 4 reads this field when the handler runs it, so it is set in the same
				// call that queues the message.
				NearbyActivity.this.currentLocation = currentLocation;
			}
		}
	};

	PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
		@Override
		public void onRefresh() {
			// A pull-down refresh re-locates instead of requesting directly; the new location's
			// message 4 sends the request. If the location request cannot start, no message will
			// arrive, so the spinner is stopped here.
			if(!initLocation()){
				AppLog.d("NearbyActivity", "onRefresh,initLocation failed");
				feedList.onRefreshComplete();
				ToastUtil.show(R.string.detail_network_error);
			}
		}

		@Override
		public void onLoadMore() {
			// Continues from the stored range and index; with no location yet nothing is requested
			// and nothing stops the spinner.
			if (currentLocation != null) {
				AppLog.d("NearbyActivity", "getNearbFeeds,mCurrentTimeRangeType="
						+ timeRangeType + ";mCurrentIndex=" + currentIndex);
				ContestService.INSTANCE.requestNearbyFeeds(currentLocation.getLatitude(),
						currentLocation.getLongitude(), timeRangeType, currentIndex,
						"request_nearby_feeds_loadmore", nearbyCallback);
			}
		}
	};
	
	RequestCallback nearbyCallback = new RequestCallback() {

		@Override
		public void onStart(String time) {

		}

		@Override
		public void onSuccess(String result, String tag) {
			AppLog.i("NearbyActivity", "nearbyActivity data succ " + result);

			// The tag given to the request picks the handler message: refresh data goes to 1,
			// load-more data to 2, and a response code other than 1 from either goes to 3 with the
			// error code as its object.
			if ("request_nearby_feeds_refresh".equals(tag)) {
				FeedListResponse response = new FeedListResponse();
				response.parse(result);
				if (response.getCode() == 1) {
					handler.sendMessage(handler.obtainMessage(1,
							response.getData()));
				} else {
					Message msg = handler.obtainMessage(3);
					msg.obj = response.getErrorCode();
					msg.sendToTarget();
				}

			}
			
			if ("request_nearby_feeds_loadmore".equals(tag)) {
				FeedListResponse response = new FeedListResponse();
				response.parse(result);
				if (response.getCode() == 1) {
					handler.sendMessage(handler.obtainMessage(2,
							response.getData()));
				} else {
					Message msg = handler.obtainMessage(3);
					msg.obj = response.getErrorCode();
					msg.sendToTarget();
				}

			}
			
		}

		@Override
		public void onError(ServiceError error, String tag) {
			AppLog.i("NearbyActivity", "nearbyActivity data error");

			// Failures without a parsed response map to 6 for refresh and 5 for load-more; any
			// other tag is ignored.
			if ("request_nearby_feeds_refresh".equals(tag)) {
				handler.sendEmptyMessage(6);
			}
			
			if ("request_nearby_feeds_loadmore".equals(tag)) {
				handler.sendEmptyMessage(5);
			}
			
		}
	};
	
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Refresh result. An empty page moves on to the next time range and refreshes again,
			// up to range 7, the last one, as load-more stops there too.
			case 1:
				feedList.onRefreshComplete();
				loadingView.hideLoading();
				if (msg.obj != null) {
					// The old list is cleared before the size check, so an empty refresh page
					// leaves nothing shown while the next range is requested.
					nearbyFeeds.clear();
					List<NearbyFeed> tmpData = (List<NearbyFeed>) msg.obj;
					AppLog.d("NearbyActivity", "refresh success,data size="+tmpData.size());
					nearbyFeeds.addAll(tmpData);
					
					if (tmpData.size() == 0) {
						timeRangeType++;
						currentIndex = 1;
						if (timeRangeType <= 7 && NearbyActivity.this.currentLocation != null) {
							AppLog.d("NearbyActivity", "getNearbFeeds,mCurrentTimeRangeType="
									+ timeRangeType + ";mCurrentIndex=" + currentIndex);
							ContestService.INSTANCE.requestNearbyFeeds(currentLocation.getLatitude(),
									currentLocation.getLongitude(), timeRangeType,
									currentIndex, "request_nearby_feeds_refresh",
									nearbyCallback);
						}
					}else{
						// After a non-empty page the next load-more asks for the following index,
						// and BOTH mode lets the user pull up for it.
						currentIndex++;
						feedList.setMode(PullToRefreshBase.Mode.BOTH);
						emptyStatusView.setVisibility(View.GONE);
					}
					
					adapter.notifyDataSetChanged();
				}else{
					//第一次获取数据失败，显示空界面
					emptyStatusView.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				feedList.onRefreshComplete();
				if (msg.obj != null) {
					List<NearbyFeed> tmpData = (List<NearbyFeed>) msg.obj;
					AppLog.d("NearbyActivity", "refresh success,data size="+tmpData.size());
					// A page under 10 items ends the current range. At range 7 load-more is
					// closed; below it the range moves on, and only an empty page fetches the next
					// range at once. For example, range 3 returning 4 items sets range 4, index 1,
					// appends the 4 items and waits for the next pull-up.
					if (tmpData.size() < 10) {
						if (timeRangeType >= 7) {
							AppLog.d("NearbyActivity", "size=" + tmpData.size()
									+ ";mCurrentTimeRageType=7");
							feedList.setNoMoreData();
							feedList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						} else {
							AppLog
									.d(
											"NearbyActivity",
											"mCurrentTimeRageType="
													+ timeRangeType
													+ ";when data size is 0,get next timerange date by default!");
							timeRangeType++;
							currentIndex = 1;

							if (tmpData.size() == 0) {
								if (NearbyActivity.this.currentLocation != null) {
									AppLog.d("NearbyActivity", "getNearbFeeds,mCurrentTimeRangeType="
											+ timeRangeType + ";mCurrentIndex=" + currentIndex);
									ContestService.INSTANCE.requestNearbyFeeds(currentLocation
											.getLatitude(), currentLocation.getLongitude(),
											timeRangeType, currentIndex,
											"request_nearby_feeds_loadmore",
											nearbyCallback);
								}
							}
						}
					} else {
						AppLog.d("NearbyActivity", "data size="+tmpData.size()
								+ ";mCurrentTimeRangeType=" + timeRangeType);
						currentIndex++;
						feedList.setMode(PullToRefreshBase.Mode.BOTH);
					}

					// Appended in every non-null case, after the paging state has been updated.
					nearbyFeeds.addAll(tmpData);
					adapter.notifyDataSetChanged();
					
				} else {
					feedList.setNoMoreData();
				}
				break;
			case 3:
				loadingView.hideLoading();
				feedList.onRefreshComplete();
				String errorCode = (String) msg.obj;
				// Error code "1001" is also passed to AppUtils.handleRequestError; every code is
				// then shown as a toast.
				if ("1001".equals(errorCode)) {
					AppUtils.handleRequestError(XApplication.getContext(),
							"request_nearby_feed");
				}  
				ToastUtil.show(errorCode);            
				break;
			case 4:
				AppLog.d("NearbyActivity", "locateCallback,model:"
						+ currentLocation.getLatitude() + ";" + currentLocation.getLongitude());
				locationView.setText(currentLocation.getAddress());
				// The full-screen loading view appears only when nothing is listed, so a pull-down
				// over existing items keeps them visible.
				if (adapter.getCount() == 0) {
					loadingView.showLoading();
				}
				// A new location restarts paging; the result arrives as message 1 and replaces the
				// list.
				timeRangeType = 1;
				currentIndex = 1;
				if (NearbyActivity.this.currentLocation != null) {
					AppLog.d("NearbyActivity", "getNearbFeeds,mCurrentTimeRangeType="
							+ timeRangeType + ";mCurrentIndex=" + currentIndex);
					ContestService.INSTANCE.requestNearbyFeeds(currentLocation.getLatitude(),
							currentLocation.getLongitude(), timeRangeType, currentIndex,
							"request_nearby_feeds_refresh", nearbyCallback);
				}
				break;
			case 5:
				// Paging state is left untouched, so the next pull-up retries the same range and
				// index.
				feedList.onRefreshComplete();
				feedList.finishLoadMore();
				break;
			case 6:
				feedList.onRefreshComplete();
				// Pull-up is turned off after a failed refresh; an empty list shows the loading
				// view's network-error state, otherwise a toast keeps the existing items in view.
				feedList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				if (adapter.getCount() == 0) {
					loadingView.showNetworkError();
				}else{
					ToastUtil.show(R.string.detail_network_error);
				}
				break;
			case 7:
				AppLog.d("NearbyActivity", "locate error!");
				// A failed location only updates the label and stops the spinner; the list is kept
				// and no request is sent.
				locationView.setText(R.string.locate_error);
				feedList.onRefreshComplete();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_layout);
		initActionBar();
		setTitleRes(R.string.nearby);
		
		locationView = (TextView) findViewById(R.id.near_location);
		feedList = (PullToRefreshListView) findViewById(R.id.neaby_feed);
		adapter = new NearbyAdapter(this);
		feedList.setOnRefreshListener(refreshListener);
		feedList.setAdapter(adapter);
		// Pull gestures start disabled; the handler turns them on once a refresh page has items,
		// or sets pull-from-start after some failures.
		feedList.setMode(PullToRefreshBase.Mode.DISABLED);
		loadingView = (LoadingView) findViewById(R.id.nearby_loadingview);
		emptyStatusView = (LinearLayout) findViewById(R.id.empty_status);
		
		publishButton = (Button) findViewById(R.id.publish_btn);
	    publishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(NearbyActivity.this, ImageGridActivity.class);
                startActivity(intent);
            }
        });
		
		nearbyFeeds = new ArrayList<NearbyFeed>();
		// First location request; its result drives the first feed request through message 4.
		initLocation();
		AppLog.d("NearbyActivity", "onCreate");
	}
	
	private boolean initLocation(){
		return LocationHelper.getInstance().requestLocation(locationListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this activity's listener from the same LocationHelper instance that
		// requestLocation was given it through.
		LocationHelper.getInstance().removeListener(locationListener);
	}

	/**
	 * Reads the outer nearbyFeeds directly, so the handler's notifyDataSetChanged calls are what
	 * make list changes visible.
	 */
	final class NearbyAdapter extends BaseFeedAdapter {

		LayoutInflater inflater;

		public NearbyAdapter(Context context) {
			super(context, 2);
			inflater = LayoutInflater.from(context);
		}

		@Override
		protected int getItemCount() {
			// The adapter is built and attached in onCreate before nearbyFeeds is assigned, so a
			// count requested in between gives 0.
			return nearbyFeeds == null ? 0 : nearbyFeeds.size();
		}

		@Override
		protected View createView() {
			View view = inflater.inflate(R.layout.nearby_feed_item, null);
			ViewHolder holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.neaby_feed_img);
			holder.avatar = (CircleView) view
					.findViewById(R.id.neaby_user_avator);
			holder.userName = (TextView) view.findViewById(R.id.nearby_user_name);
			holder.distance = (TextView) view.findViewById(R.id.nearby_user_distance);
			holder.userArea = (LinearLayout) view.findViewById(R.id.user_area);
			holder.gifIcon = (ImageView) view.findViewById(R.id.is_gif);
			holder.durationText = (TextView) view.findViewById(R.id.tv_video_duration);
			// Image side is the device width less three dimen_18 margins, halved; with a 1080-px
			// width and a 20-px margin that is (1080 - 60) / 2 = 510 px square.
			int feedImageSize = (int)((XApplication.getDeviceWidth() - XApplication
                    .getXResource().getDimension(R.dimen.dimen_18) * 3f) / 2f);
			holder.image.setLayoutParams(new FrameLayout.LayoutParams(feedImageSize, feedImageSize));
			view.setTag(holder);
			return view;
		}

		@Override
		protected void bindView(int position, View view) {
			ViewHolder holder = (ViewHolder) view.getTag();
			final NearbyFeed feed = nearbyFeeds.get(position);
			holder.userName.setText(feed.getUser().getNickname());
			AppLog.d("NearbyActivity", "distance="+feed.getDistance());
			holder.distance.setText(parseDistance(feed.getDistance()));
            // Type 2 shows the play icon with a formatted duration; other types show the gif badge
            // only when the image URL ends in ".gif", any case. Each branch sets visibility both
            // ways, so a reused row drops its old badge.
            if (2 == feed.getType()) {
                holder.gifIcon.setImageResource(R.drawable.play_icon);
                holder.gifIcon.setVisibility(View.VISIBLE);
                holder.durationText.setText(
                        AppUtils.formatDuration(XApplication.getContext(), feed.getDuration()));
                holder.durationText.setVisibility(View.VISIBLE);
            } else {
                holder.durationText.setVisibility(View.GONE);
                boolean isGif = (!TextUtils.isEmpty(feed.getImageUrl()) && feed.getImageUrl()
                        .toLowerCase(Locale.US).endsWith(".gif")) ? true
                                : false;
                if (isGif) {
                    holder.gifIcon.setImageResource(R.drawable.gif);
                    holder.gifIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.gifIcon.setVisibility(View.GONE);
                }
            }
			ImageLoaderProvider.getImageLoader()
					.displayImage(feed.getImageUrl(), holder.image, AppUtils.getFeedImageOptions(),
							null);
			ImageLoaderProvider.getImageLoader().displayImage(
					feed.getUser().getAvatarUrl(), holder.avatar,
					AppUtils.getAvatarOptions(), null);
			holder.image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Started through the adapter's context with FLAG_ACTIVITY_NEW_TASK, while the
					// profile click below uses the activity's own startActivity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(context, FeedDetailActivity.class);
					intent.putExtra("feed_id", feed.getFeedId());
					context.startActivity(intent);
				}
			});
			
			holder.userArea.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();  
                    // Passes identity type 0 and the feed author's user id as the profile extras.
                    intent.putExtra("profile_identity_type", 0);  
                    intent.putExtra("profile_identity_value", feed.getUser()  
                            .getUserId());  
                    intent.setClass(context, ProfileInfoFragmentActivity.class);  
                    startActivity(intent);
                }
            });

		}
		
		// Rounds up to the next 100 m below 900 m, otherwise to the next kilometre
		private String parseDistance(String distance){
			// The distance must be a decimal integer string, or parseInt throws. Examples: 250
			// gives 250 + 100 - 50 = 300 m; 200 gives 300 m, so exact hundreds still go up; 900
			// gives (900 + 1000 - 900) / 1000 = 1 km; 1500 gives 2 km.
			int m = Integer.parseInt(distance);
			String distanceStr = "";
			if (m < 900) {
				distanceStr = m + 100 - m % 100
						+ XApplication.getContext().getString(R.string.meter);
			} else {
				distanceStr = (m + 1000 - m % 1000) / 1000
						+ XApplication.getContext().getString(R.string.kilo_meter);
			}
			return distanceStr;
		}

	}

	/**
	 * Views looked up once in createView and stored as the row's tag for bindView.
	 */
	static final class ViewHolder {
		ImageView image;
		CircleView avatar;
		TextView userName;
		TextView distance;
		LinearLayout userArea;
		ImageView gifIcon;
		TextView durationText;
		
	}
	
	@Override
	protected final void onTitleClick() {
		super.onTitleClick();
		// Tapping the title starts a pull-down refresh, which goes through onRefresh and
		// re-locates.
		feedList.setRefreshing();
	}

}
