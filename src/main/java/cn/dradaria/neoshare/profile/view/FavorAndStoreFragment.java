/*
 * Shows one user's stored posts (type 8, flagged by getTop) or favored posts (type 9, flagged by
 * getLiked) in a pull-to-refresh grid list. onCreate turns the arguments into a ProfileRequest,
 * wraps it in a ProfileLoader and registers a broadcast receiver; onCreateView builds or reuses
 * the view and starts a refresh. Pull-to-refresh loads page 1, load-more asks for the page after
 * the posts already held, and loadListener puts each result into the adapter built over posts,
 * using 18 as the page size to decide when no more data is left. A ContentObserver on feeds adds
 * or removes single posts as their stored or liked flag changes.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.ProfileLoader;
import cn.dradaria.neoshare.profile.ProfileRequest;
import cn.dradaria.neoshare.service.db.FeedDao;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.grid.PhotoGridAdapter;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;

@Instrumented
public class FavorAndStoreFragment extends Fragment{
    /**
     * Stays -1 until createDataSource reads it from the arguments; the adapter type, the broadcast
     * action and the empty-state text all depend on it.
     */
    private int type = -1;
    private PullToRefreshListView listView;
    private PhotoGridAdapter adapter;
    private LoadingView loadingView;
    /**
     * The same list is handed to the adapter, and its size here drives the paging and empty-state
     * checks.
     */
    private ArrayList<SimplePost> posts;
    private ProfileRequest dataSource;
    private ProfileLoader loader;
    private String targetUserId;
    private BroadcastReceiver refreshReceiver;
    private Boolean refreshing = false;
    private View rootView;

    public FavorAndStoreFragment() {
    }

    /**
     * storeNum is written to the arguments as "store_num", but nothing in this class reads it
     * back.
     */
    public static FavorAndStoreFragment newInstance(int type, String targetUserId,
                                                      int storeNum) {
        FavorAndStoreFragment instance = new FavorAndStoreFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putString("userId", targetUserId);
        bundle.putInt("store_num", storeNum);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(getClass().getName());
        LogUtil2.logErrorTag("Fragment", "GridFragment onCreate");
        super.onCreate(savedInstanceState);
        posts = new ArrayList<>();
        // Must run before registerRefreshReceiver and onCreateView, since it sets type and
        // targetUserId, which both of them read.
        dataSource = createDataSource(getArguments());
        loader = new ProfileLoader(dataSource, loadListener);
        registerRefreshReceiver();
        ActivityInfo.endCreateFragment(getClass().getName());
    }

    /**
     * Types 8 and 9 both copy the "userId" argument onto the request when it is present; any other
     * type keeps a request with no user id, and targetUserId stays null.
     */
    private ProfileRequest createDataSource(Bundle args) {
        type = args.getInt("type");
        ProfileRequest request = new ProfileRequest(type);
        switch (type) {
            case 8:
                targetUserId = args.getString("userId");
                if (targetUserId !=null){
                    request.setUserId(targetUserId);
                }
                break;
            case 9:
                targetUserId = args.getString("userId");
                if (targetUserId !=null){
                    request.setUserId(targetUserId);
                }
                break;
            default:
                break;
        }
        return request;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(getClass().getName());
        LogUtil2.logErrorTag("Fragment", "GridFragment onCreateView");
        // A kept rootView still belongs to its previous parent; a view can have only one parent,
        // so it is detached before being returned again.
        if (rootView != null) {
           ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }else{
            rootView =  createView(inflater, container);
        }
        listView.setRefreshing();
        refresh();
        FeedDao.registerFeedObserver(getActivity(),feedObserver);
        View view = rootView;
        ActivityInfo.endTraceFragment(getClass().getName());
        return view;
    }

    private View createView(LayoutInflater inflater, ViewGroup container){
        View view = inflater.inflate(R.layout.new_gridfragment_layout, container, false);
        loadingView =(LoadingView)view.findViewById(R.id.loading_view);
        listView = (PullToRefreshListView)view.findViewById(R.id.frag_listview);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        int adapterType;
        // Maps the fragment type onto the adapter's own type codes: 8 gives 6, 9 gives 5, and
        // anything else gives 0.
        switch (type) {
            case 8:
                adapterType = 6;
                break;
            case 9:
                adapterType = 5;
                break;
            default:
                adapterType = 0;
                break;
        }
        adapter = new PhotoGridAdapter<SimplePost>(XApplication.getContext(), posts, adapterType);
        // targetUserId is already set here because onCreate ran createDataSource before
        // onCreateView.
        adapter.setSourceName(targetUserId);
        listView.setOnRefreshListener(refreshListener);
        listView.setAdapter(adapter);
        return view;
    }


    private void loadMore() {
        // With the default app uid no page is requested, and the footer is closed at once.
        if (AccountPrefs.isAppUidDefault(XApplication.getContext())) {
            listView.postRefreshComplete();
        } else {
            // The next page number comes from how many posts are already held, counted in pages of
            // 18.
            int nextPage = CommonUtils.calcPageCount(posts.size(), 18);
            loader.load(nextPage, "PROFILE_LOADMORE_REQUEST");
        }
    }


    private void refresh() {
        refreshing = true;
        // The full-screen loading view appears only when there is nothing to show; with posts
        // present, the pull header alone shows progress.
        if(posts.size()<1) {
            loadingView.showLoading();
        }
        // While the loading view is showing, the list's refresh state is closed at once so the two
        // are not shown together.
        if(loadingView.isLoading()){
            listView.postRefreshComplete();
        }
        loader.load(1, "PROFILE_REFRESH_REQUEST");
    }

    private void registerRefreshReceiver() {
        if (refreshReceiver == null) {
            refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // With type 8 the receiver reacts only to "refresh_favor_store8".
                    // setRefreshing then goes through the list's refresh listener into refresh().
                    if(("refresh_favor_store" + type).equals(action)){
                        listView.setRefreshing();
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        // The action carries the type, so a store fragment and a favor fragment open at the same
        // time each get only their own broadcast.
        filter.addAction("refresh_favor_store" + type);
        getActivity().registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration made in every onCreateView.
        if (feedObserver != null) {
            XApplication.getContext().getContentResolver().unregisterContentObserver(feedObserver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, which is why it runs in onDestroy and not in
        // onDestroyView.
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        super.onDestroy();
    }

    ProfileLoader.LoadListener loadListener = new ProfileLoader.LoadListener() {
        @Override
        public void onDataLoaded(int requestTag, Object data, int size) {
            // Every result closes the refresh or load-more indicator before anything else.
            listView.postRefreshComplete();
            // Tag 8 appends to what is shown. A page of fewer than 18 items, an empty page or null
            // data each mark the end of the list.
            if (requestTag == 8) {
                if (data != null) {
                    ArrayList<SimplePost> list = (ArrayList<SimplePost>) data;
                    if (list.size() > 0) {
                        adapter.appendImages(list);
                        adapter.notifyDataSetChanged();
                        if (list.size() < 18) {
                            listView.postNoMoreData();
                        }
                    } else {
                        listView.postNoMoreData();
                    }
                } else {
                    listView.postNoMoreData();
                }
            } else if (requestTag == 6) {
                if (data != null) {
                    ArrayList<SimplePost> list = (ArrayList<SimplePost>) data;
                    if (list != null) {
                        loadingView.hideLoading();
                        adapter.setImages(list);
                        if(list.size() == 0){
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else if(list.size() < 18){
                            listView.postNoMoreData();
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                        listView.setSelection(0);
                    }
                }
                // This runs even when data was null, so a failed first page with no posts also
                // ends on the empty message.
                if(posts.isEmpty()){
                    loadingView.showFailedNotClickable((type==8)?R.string.has_store_no_feed:R.string.has_favor_no_feed);
                }
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onStateChanged(int state, Object param) {
            listView.postRefreshComplete();
            // For state 5 with fewer than 18 posts, a network toast is shown unless targetUserId
            // is exactly "-1"; an empty or null id still shows the toast. Load-more is then
            // disabled, and with no posts at all the failed view appears.
            if (state == 5){
                if (posts.size() < 18) {
                    if(TextUtils.isEmpty(targetUserId)){
                        ToastUtil.showToast(R.string.detail_network_error);
                    } else if(!targetUserId.equals("-1")){
                        ToastUtil.showToast(R.string.detail_network_error);
                    }
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    if(posts.size()==0){
                        loadingView.showFailed();
                    }
                }
            } else if (state == 7){
                // For state 7, a short list just loses load-more, while a list of 18 or more shows
                // the footer's no-more state.
                if (posts.size() < 18) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    listView.postFooterNoMoreState();
                }
            }
        }
    };


    private PullToRefreshListView.RefreshListener refreshListener =
            new PullToRefreshListView.RefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }

                @Override
                public void onLoadMore() {
                    loadMore();
                }
            };

    /**
     * The Handler is created on the thread that builds the fragment, and onChange callbacks are
     * delivered through it.
     */
    private ContentObserver feedObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String sFeedId = uri.getQueryParameter("feed_id");
            LogUtil2.logDebugTag("FavorAndStoreFragment", "CO-->onChange sFeedId = " + sFeedId);
            // The literal text "null" in the query parameter is treated like a missing id.
            if ("null".equals(sFeedId)) {
                sFeedId = "";
            }
            if(!TextUtils.isEmpty(sFeedId)){
                // Changes are ignored while the list is empty, so a first stored or favored post
                // only appears after the next refresh.
                if(posts != null && posts.size() != 0) {
                    int index = indexOfFeed(sFeedId);
                    Feed feed = FeedDao.getFeed(XApplication.getContext(), sFeedId);
                    if (feed != null) {
                        // A post already in the list goes to addFeed, which may remove it. A post
                        // not yet in the list goes to prependFeed, which may insert it at the top.
                        if(index != -1){
                            addFeed(feed);
                        }else {
                            prependFeed(feed);
                        }
                    }
                }
            }
        }
    };

    private int indexOfFeed(String sFeedId) {
        for(int i=0; i<posts.size(); i++){
            // Feed ids are compared as decimal strings, so "42" matches a post whose getFeedId()
            // is 42.
            if(sFeedId.equals(String.valueOf(posts.get(i).getFeedId()))){
                return i;
            }
        }
        return -1;
    }

    private void addFeed(Feed feed) {
        // Removes the post when it has lost the flag this fragment lists; for example, a type 8
        // feed whose getTop() is now false.
        if(isStoreAddition(feed) || isFavorAddition(feed)){
            adapter.removeImage(new SimplePost(feed));
            adapter.notifyDataSetChanged();
            // If that removal emptied the list, pull-down is the only mode left and the empty
            // message for the type is shown.
            if (posts.size() == 0) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                loadingView.showFailedNotClickable((type==8)?R.string.has_store_no_feed:R.string.has_favor_no_feed);
            }
        }
    }

    private boolean isStoreAddition(Feed feed) {
        return type==8 && !feed.getTop() ;
    }

    private boolean isFavorAddition(Feed feed) {
        return type==9 && !feed.getLiked() ;
    }

    private boolean isStored(Feed feed) {
        return type==8 && feed.getTop() ;
    }

    private boolean isFavored(Feed feed) {
        return type==9 && feed.getLiked() ;
    }

    private void prependFeed(Feed feed) {
        // Only a feed that now carries this fragment's flag is inserted, at position 0.
        if(isStored(feed) ||  isFavored(feed)){
            adapter.insertImage(0, new SimplePost(feed));
            adapter.notifyDataSetChanged();
        }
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
    public void onStop(){
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
