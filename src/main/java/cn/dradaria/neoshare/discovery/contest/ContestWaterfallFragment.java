/*
 * Shows one tag's contest posts in a pull-to-refresh list, fed page by page from CircleService
 * through a FeedAdapter. onCreate reads the arguments, builds the adapter with extras, and
 * registers a receiver that removes posts deleted elsewhere. createContentView wires the list and
 * starts the first refresh. Pulling up loads the next page, using the adapter's last id as the
 * cursor. Each response either replaces or appends items, decides whether more pages can exist,
 * and updates the host activity's empty tip. The receiver registered in onCreate is unregistered
 * in onDestroy.
 */
package cn.dradaria.neoshare.discovery.contest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.ContestListResponse;
import cn.dradaria.neoshare.discovery.model.ContestPost;
import cn.dradaria.neoshare.feed.FeedBundleFactory;
import cn.dradaria.neoshare.profile.center.AsyncLoadTask;
import cn.dradaria.neoshare.service.CircleService;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.adapter.FeedAdapter;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ContestWaterfallFragment extends AutoScrollListBaseFragment{
    static final String TAG = ContestWaterfallFragment.class.getSimpleName();
    List<ContestPost> posts = new ArrayList<ContestPost>();
    FeedAdapter<ContestPost> adapter;
    /**
     * -1 means no tag; loadPosts then sends no request at all.
     */
    private int tagId = -1;
    private int innerGroupId = -1;
    private BroadcastReceiver receiver;
    /**
     * Page index of this fragment in a ThirdContestActivity; only that page's fragment may change
     * the shared empty tip.
     */
    private int position = -1;
    private int fromType;
    
    public static ContestWaterfallFragment newInstance(final int tagId, final int fromType) {
    	// Passes -1 for the group and page position, which matches the defaults read back in
    	// onCreate.
    	return newInstance(tagId, -1, -1, fromType);
    }
    
 
    public static ContestWaterfallFragment newInstance(final int tagId, final int innerGroupId, final int position, final int fromType) {
    	ContestWaterfallFragment fragment = new ContestWaterfallFragment();
        Bundle args = new Bundle();
        args.putInt("tagId", tagId);
        args.putInt("innerGroupId", innerGroupId);
        args.putInt("position", position);
        args.putInt("fromType", fromType);
        fragment.setArguments(args);
        return fragment;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.log(TAG, "life-circle onCreate");
        
        //listen to photo deleted event
        if (receiver == null) {
        	receiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		        	AppLog.log(TAG, "onReceive action: " + intent.getAction());
		            if (intent.getAction().equals("PHOTO_CHANGE")) {
		            	String type = intent.getStringExtra("type");
		            	AppLog.log(TAG, "onReceive action: " + intent.getAction() + " type: " + type);
		            	if("photo_delete".equals(type)) {
                	        String feedId = intent.getStringExtra("feed_id");
                            if (posts != null) {
            				    // Builds a ContestPost that holds only the deleted id; removing it
            				    // from posts and the adapter relies on ContestPost equality
            				    // matching that id.
            				    ContestPost post = new ContestPost(Integer.valueOf(feedId).intValue());
            				    posts.remove(post);
                                adapter.removeItem(post);
                                adapter.notifyDataSetChanged();
                                AppLog.log(TAG, "simple posted deleted: " + posts.toString());
                            }
                            
            				updateEmptyView();
		            	}
		            }
		        }
	    	};
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("PHOTO_CHANGE");
        // Registered on the host activity, so the fragment must be attached here; the matching
        // unregister is in onDestroy.
        getActivity().registerReceiver(receiver, filter);
        
        Bundle args = getArguments();
        if (args != null) {
    	   tagId = args.getInt("tagId", -1);
    	   innerGroupId = args.getInt("innerGroupId", -1);
    	   position = args.getInt("position", -1);
    	   // fromType defaults to 0 when absent, and the same value goes to both the adapter and
    	   // the bundle factory below.
    	   fromType = args.getInt("fromType", 0);
        }
    	        
    	adapter = new FeedAdapter<ContestPost>(XApplication.getContext(), posts, fromType);
    	
    	Bundle bundle = FeedBundleFactory.createBundle(fromType, String.valueOf(tagId));
    	// Only fromType 10 adds innerGroupId to the adapter extras; every other type uses the
    	// factory bundle unchanged.
    	switch(fromType) {
    	case 10:
    		bundle.putInt("innerGroupId", innerGroupId);
    		break;
    	default:
    		
    		break;
    	}
        adapter.setExtras(bundle);
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
    	 AppLog.log(TAG, "life-circle setupView");
        View rootView = inflater.inflate(R.layout.fragment_profile_waterfall_list, container, false);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.pull_to_refresh_list);
        // Pulling stays disabled until a full page arrives, which switches the list to
        // PULL_FROM_END.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(this);
        listView.setOnScrollListener(this);

		listView.setAdapter(adapter);
		// The first load starts as the view is built, so the adapter from onCreate must already
		// exist.
		loadPosts("grid_refresh");
		return rootView;
	}
    
    @Override
	public final View getScrollableView() {
		return listView;
	}

    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.log(TAG, "life-circle onViewCreated");
    }
    
    public final void refresh() {
    	AppLog.log(TAG, "refresh waterfall start");
    	loadPosts("grid_refresh");
    }

    
    private void loadPosts(final String requestCode) {
    	AppLog.log(TAG, "getNewestListData requestCode: " + requestCode);
    	// A refresh sends -1; a load-more sends the adapter's last id, so the server continues
    	// after the items already shown.
    	int lastId = -1;
    	if(tagId != -1) {
    		if("grid_load_more".equals(requestCode)) {
				lastId = adapter.getLastId();
    		}
 
    		getContext();
    		CircleService.INSTANCE.getContestPosts(tagId, lastId, innerGroupId, requestCode, new AsyncLoadTask() {
    		    @Override
    		    protected final Object doInBackground(String data) {
    		        ContestListResponse response = new ContestListResponse();
    		        response.parse(data);
    		        return response;
    		    }
    		    
    		    @Override
    		    protected final void onError() {
    		        // Responses can arrive after the fragment is detached; the view and activity
    		        // must not be touched then.
    		        if(!isAdded() || getActivity() == null) {
    		            return;
    		        }
    		        
    		        listView.onRefreshComplete();
    		    }
    		    
		    	@Override
		    	protected final void onPostExecute(Object result, String requestCode) {
		    	    if(!isAdded() || getActivity() == null) {
		                return;
		            }
		    	    
			    	ContestListResponse res =(ContestListResponse)result;
			    	// The refresh indicator is stopped before the status is checked, so a failed
			    	// status still ends the spinner.
			    	listView.onRefreshComplete();
			    	if(res.getStatus() == 1) {
						List<ContestPost> feedItems = res.getPosts();
						if(feedItems != null && feedItems.size() != 0) {
							AppLog.log(TAG, "showFallPostsPhotos:requestCode" + requestCode);
							if(requestCode.equals("grid_refresh")){
								adapter.setItems(feedItems);
							} else if(requestCode.equals("grid_load_more")){
								adapter.addItems(feedItems);
							}
							
			                // Pages hold 18 items: a page of 18 enables pull-up for the next one,
			                // while a page of 7 marks the end of the data.
			                if (feedItems.size() < 18) {
			                    listView.setNoMoreData();
			                } else {
			                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			                }
			                
							adapter.notifyDataSetChanged();
						} else {
                            // An empty page sets the end marker only when the shown count is below
                            // 18 or an exact multiple of it. For example, 36 gives 36 % 18 = 0, so
                            // the marker is set; 40 leaves a remainder of 4, so it is not.
                            if (posts.size() < 18 || posts.size() % 18 == 0) {
                                listView.setNoMoreData();
                            }
						}
						updateEmptyView();
		            } else if("1001".equals(res.getErrorCode()))	{
		                CommonUtils.handleAction(getContext(), "request_active");
		            }
		    	}
		    });
    	}
    }
    
    /**
     * Shows the activity's empty tip when posts is empty and hides it otherwise. Other host
     * activities are left alone.
     */
    public final void updateEmptyView() {
    	Activity activity = getActivity();
		if (activity != null) {
			// Show tip
		    AppLog.log(TAG, "simple posted: " + posts.toString());
			if(activity instanceof OfficialContestActivity) {
			    OfficialContestActivity contestActivity = (OfficialContestActivity) activity;
				if (posts.size() == 0) {
				    contestActivity.emptyPostTip.setVisibility(View.VISIBLE);
				} else {
				    contestActivity.emptyPostTip.setVisibility(View.GONE);
				}
			} else if(activity instanceof ThirdContestActivity) {
			    ThirdContestActivity contestActivity = (ThirdContestActivity) activity;
			    // Tabs share one tip in ThirdContestActivity, so a hidden page's result must not
			    // overwrite the visible page's state.
			    if(contestActivity.getCurrentPageIndex() == position){
    				if (posts.size() == 0) {
    				    contestActivity.emptyPostTip.setVisibility(View.VISIBLE);
    				} else {
    				    contestActivity.emptyPostTip.setVisibility(View.GONE);
    				}
			    }
			}
		}
	}
    
    @Override
    public final void onPullDownToRefresh() {
    }
    
    @Override
    public final void onPullUpToRefresh() {
        // Pull-up is the only gesture that loads data; pull-down does nothing.
        loadPosts("grid_load_more");
    }
    
    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate, so the activity no longer delivers broadcasts
        // to a destroyed fragment.
        if(receiver != null) {
        	getActivity().unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
}
