package cn.dradaria.neoshare.circle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Prefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.analytics.Analytics;
import cn.dradaria.neoshare.discovery.DiscoveryItemBaseFragment;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.RequestService;
import cn.dradaria.neoshare.service.callback.ErrorInfo;
import cn.dradaria.neoshare.service.callback.ResponseCallback;
import cn.dradaria.neoshare.service.response.CircleCreateCheckResponse;
import cn.dradaria.neoshare.service.response.CircleIntroResponse;
import cn.dradaria.neoshare.service.response.CircleListResponse;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderProvider;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.NoScrollGridView;
import cn.dradaria.neoshare.view.ToastUtils;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class CircleSquareFragment extends DiscoveryItemBaseFragment {

    /**
     * Captured once in onCreate; the click listeners start activities through this reference
     * rather than through getActivity().
     */
    private Activity activity;
    private LayoutInflater layoutInflater;

    private HotCircleAdapter hotCircleAdapter;
    private CircleListAdapter squareAdapter;
    /**
     * Both lists are created once and then only mutated in place, because squareAdapter holds this
     * list and HotCircleAdapter reads chosenCircles directly.
     */
    private List<CircleItem> squareCircles;
    private List<CircleItem> chosenCircles;
    /**
     * Paging cursor: the sort id of the last item in the most recent non-empty page, sent with
     * pull-up requests.
     */
    private long lastCircleId;

    private ImageView topicCoverView;
    private CircleView avatarView;
    private TextView creatorView;
    private TextView circleNameView;
    private TextView circleInfoView;
    private NoScrollGridView hotCircleGrid;
    private TextView whatIsCircleView;
    TextView createCircleButton;
    private RelativeLayout strongPushLayout;
    private View rootView;

    private View                    hotCircleHeader;
    private PullToRefreshListView   listView;
    /**
     * Set by the refresh listener before each request; handler case 3 uses it to decide between
     * replacing the list and appending to it.
     */
    private boolean                 loadingMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageType = 1;
        activity = getActivity();
        layoutInflater = LayoutInflater.from(activity);
        squareCircles = new ArrayList<CircleItem>();
        chosenCircles = new ArrayList<CircleItem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Runs on every view creation, including when the kept rootView is reused, so coming back
        // to the page refetches the chosen list, the first page and the intro.
        loadCircles();
        if (rootView != null) {
            // The kept rootView may still be inside the container it was last shown in, and a view
            // with a parent cannot be added again.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        } else {
            View root = inflater.inflate(R.layout.circle_square_fragment, container, false);
            squareAdapter = new CircleListAdapter(getActivity(), squareCircles);
            listView = (PullToRefreshListView) root.findViewById(R.id.circle_list_view);
            // BOTH allows pull-down (reload) and pull-up (next page); handler cases 3 and 4 narrow
            // this to PULL_FROM_START when there is nothing more to load.
            listView.setMode(PullToRefreshBase.Mode.BOTH);
            listView.setAdapter(squareAdapter);
            listView.setOnRefreshListener(refreshListener);

            // init hot circle view
            hotCircleHeader = inflater.inflate(R.layout.circle_square_hotcircle, null);
            strongPushLayout = (RelativeLayout) hotCircleHeader.findViewById(R.id.strong_push_circle);
            topicCoverView = (ImageView) hotCircleHeader.findViewById(R.id.topic_cover);
            avatarView = (CircleView) hotCircleHeader.findViewById(R.id.avatar);
            creatorView = (TextView) hotCircleHeader.findViewById(R.id.neoshare_circle_creator);
            circleNameView = (TextView) hotCircleHeader.findViewById(R.id.circle_name);
            circleInfoView = (TextView) hotCircleHeader.findViewById(R.id.circle_info);
            hotCircleGrid = (NoScrollGridView) hotCircleHeader.findViewById(R.id.hot_circle_gridview);
            hotCircleAdapter = new HotCircleAdapter();
            hotCircleGrid.setAdapter(hotCircleAdapter);
            createCircleButton = (TextView) hotCircleHeader.findViewById(R.id.create_circle_btn);
            createCircleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.debug("devuser", "create ciecle");
                    RequestService.INSTANCE.checkCircleCreate(responseListener);
                    // Disabled while the check is pending; handler cases 5 and 6 enable it again.
                    createCircleButton.setEnabled(false);
                    Analytics.onCreateCircleClick();
                }
            });

            whatIsCircleView = (TextView) hotCircleHeader.findViewById(R.id.what_is_circle);

            listView.addHeaderView(hotCircleHeader);

            rootView = root;

        }

        // Registered on every onCreateView and unregistered in onDestroyView, so each registration
        // is paired with exactly one removal.
        getActivity().registerReceiver(circleChangeReceiver, new IntentFilter("notify_circle_change"));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(circleChangeReceiver);
    }

    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

        @Override
        public void onPullDownToRefresh() {
            // A pull-down reload clears loadingMore, so case 3 replaces the list with the first
            // page instead of appending to it.
            loadingMore = false;
            loadCircles();
        }

        @Override
        public void onPullUpToRefresh() {
        	loadingMore = true;
            // Asks for the page after lastCircleId; the cursor only moves when a non-empty page
            // arrives, so after an empty page the same request is repeated.
            RequestService.INSTANCE.fetchAllCircles(responseListener, lastCircleId);
        }
    };

    private void loadCircles() {
        // All three requests report to responseListener, which routes each reply by its sessionId.
        RequestService.INSTANCE.fetchChosenCircles(responseListener);
        RequestService.INSTANCE.fetchAllCircles(responseListener, 0);
        RequestService.INSTANCE.fetchCircleIntro(responseListener);
    }

    ResponseCallback responseListener = new ResponseCallback() {

        @Override
        public void onComplete(String result, String sessionId) {
            // For the all-circles reply, a non-null list (even an empty one) goes to case 3 so the
            // refresh ends and the pull mode is updated; a null list or a failure goes to case 4
            // for the cached fallback.
            if (sessionId.equals("fetch_circle_square_all_circle")) {
                CircleListResponse resp = new CircleListResponse();
                resp.parse(result);
                if (resp.getCode() == 1) {
                    ArrayList<CircleItem> addItems = (ArrayList<CircleItem>) resp.getCircles();
                    if (addItems != null) {
                        Message msg = handler.obtainMessage(3);
                        msg.obj = addItems;
                        handler.sendMessage(msg);
                        if(addItems.size() > 0){
                        	// Only non-empty pages are cached, and each one overwrites the last.
                        	// After loading pages 1 and 2, the cache holds page 2's reply, which
                        	// case 4 would then show.
                        	Prefs.putString(XApplication.getContext(), sessionId, result);
                        	lastCircleId = addItems.get(addItems.size() -1).getCircle().getSortId();
                        }
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                } else {
                    if ("900010".equals(resp.getErrorCode())) {
                        // For error code 900010 the session handler is called instead of posting a
                        // message, so no fallback runs for this reply.
                        CommonUtils.onSessionInvalid(XApplication.getContext(), "fetch_circle_square_all_circle");
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                }
            } else if (sessionId.equals("fetch_chosen_circle")) {
                CircleListResponse resp = new CircleListResponse();
                resp.parse(result);
                if (resp.getCode() == 1) {
                    Logger.debug("circle", "onComplete  success");
                    ArrayList<CircleItem> addItems = (ArrayList<CircleItem>) resp.getCircles();
                    // An empty chosen list is treated like a failure: case 2 shows the cached
                    // chosen list instead.
                    if (addItems != null && addItems.size() > 0) {
                        Message msg = handler.obtainMessage(1);
                        msg.obj = addItems;
                        handler.sendMessage(msg);
                        Prefs.putString(XApplication.getContext(), sessionId, result);
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                } else {
                    if ("900010".equals(resp.getErrorCode())) {
                        CommonUtils.onSessionInvalid(XApplication.getContext(), "fetch_chosen_circle");
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                }
            } else if (sessionId.equals("check_user_circle_create")) {
                CircleCreateCheckResponse resp = new CircleCreateCheckResponse();
                resp.parse(result);
                if (resp.getCode() == 1) {
                    CircleCreateResult ret = resp.getResult();
                    // The result is posted even when null; case 5 treats null as a network error.
                    Message msg = handler.obtainMessage(5);
                    msg.obj = ret;
                    msg.sendToTarget();
                } else {
                    if ("900010".equals(resp.getErrorCode())) {
                        CommonUtils.onSessionInvalid(XApplication.getContext(), "check_user_circle_create");
                    } else {
                        Message msg = handler.obtainMessage(6);
                        msg.obj = resp.getErrorCode();
                        msg.sendToTarget();
                    }
                }
            } else if("fetch_circle_intro".equals(sessionId)){
            	CircleIntroResponse resp = new CircleIntroResponse();
            	resp.parse(result);
            	// Only a successful intro reply posts a message; other intro failures change
            	// nothing, and the intro view keeps its layout visibility.
            	if(resp.getCode() == 1){
            		Message msg = handler.obtainMessage(7);
            		msg.obj = resp.getIntroUrl();
            		msg.sendToTarget();
            	} else {
            		if ("900010".equals(resp.getErrorCode())) {
                        CommonUtils.onSessionInvalid(XApplication.getContext(), "fetch_circle_intro");
                    }
            	}
            }
        }

        @Override
        public void onError(ErrorInfo errorInfo, String sessionId) {
            Logger.debug("circle", "onError " + sessionId);
            if (sessionId.equals("fetch_circle_square_all_circle")) {
                handler.sendEmptyMessage(4);
            } else if (sessionId.equals("fetch_chosen_circle")) {
                handler.sendEmptyMessage(2);
            } else if (sessionId.equals("check_user_circle_create")) {
                handler.sendEmptyMessage(6);
            }
        }
    };

    /**
     * Message codes: 1 chosen list loaded, 2 chosen fallback, 3 page loaded, 4 page fallback, 5
     * create-check result, 6 create-check failure, 7 intro URL. A Handler built with the default
     * constructor runs these on the thread that created the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                listView.onRefreshComplete();
                ArrayList<CircleItem> circles = (ArrayList<CircleItem>) msg.obj;
                // the first chosen circle is shown in the header, the rest in the grid
                if (circles != null && circles.size() > 0) {
                    // remove(0) changes the received list, so the first circle fills the header
                    // and only the rest reach the grid. With 5 chosen circles, 1 goes to the
                    // header and 4 to the grid.
                    CircleItem selectedItem = circles.remove(0);
                    Circle circle = selectedItem.getCircle();
                    ImageLoaderProvider.getImageLoader().displayImage(circle.getCoverUrl(), topicCoverView,
                            CommonUtils.getCoverImageOptions(), null);
                    circleNameView.setText(selectedItem.getTitle());
                    User creator = circle.getCreator();
                    creatorView.setText(XApplication.getXResource().getString(R.string.new_circle_creator, creator.getNickname()));
                    avatarView.setUserType(creator.getUserType());
                    ImageLoaderProvider.getImageLoader().displayImage(creator.getAvatarUrl(), avatarView,
                            CommonUtils.getAvatarImageOptions());
                    avatarView.setOnClickListener(new ProfileClickListener(creator.getUserId()));
                    String memberNumStr = XApplication.getXResource().getString(R.string.circle_members_num,
                            CommonUtils.formatCount(circle.getMemberCount()));
                    String topicNumStr = XApplication.getXResource().getString(R.string.circle_topics_num,
                            CommonUtils.formatCount(circle.getTopicCount()));
                    circleInfoView.setText(memberNumStr + " | " + topicNumStr);
                    strongPushLayout.setOnClickListener(new CircleDetailClickListener(circle.getId()));
                }

                // Message 1 is only posted with a non-empty list, so circles is never null at this
                // point.
                chosenCircles.clear();
                chosenCircles.addAll(circles);
                hotCircleAdapter.notifyDataSetChanged();
                break;
            case 2:
                listView.onRefreshComplete();
                // Falls back to the last cached chosen-list reply; the views change only if the
                // cached text parses with code 1.
                String localChosenCircleListStr = Prefs.getString(XApplication.getContext(),
                        "fetch_chosen_circle", "");
                CircleListResponse localChosenCircleList = new CircleListResponse();
                localChosenCircleList.parse(localChosenCircleListStr);
                if (localChosenCircleList.getCode() == 1) {
                    // This local name hides the field, which is why the copy below uses
                    // CircleSquareFragment.this.chosenCircles.
                    ArrayList<CircleItem> chosenCircles = (ArrayList<CircleItem>) localChosenCircleList.getCircles();

                    if (chosenCircles != null && chosenCircles.size() > 0) {
                        CircleItem selectedItem = chosenCircles.remove(0);
                        Circle circle = selectedItem.getCircle();
                        ImageLoaderProvider.getImageLoader().displayImage(circle.getCoverUrl(), topicCoverView,
                                CommonUtils.getCoverImageOptions(), null);
                        circleNameView.setText(selectedItem.getTitle());
                        User creator = circle.getCreator();
                        creatorView.setText(XApplication.getXResource()
                                .getString(R.string.new_circle_creator, creator.getNickname()));
                        avatarView.setUserType(creator.getUserType());
                        ImageLoaderProvider.getImageLoader().displayImage(creator.getAvatarUrl(), avatarView,
                                CommonUtils.getAvatarImageOptions());
                        avatarView.setOnClickListener(new ProfileClickListener(creator.getUserId()));
                        String memberNumStr = XApplication.getXResource().getString(R.string.circle_members_num,
                                CommonUtils.formatCount(circle.getMemberCount()));
                        String topicNumStr = XApplication.getXResource().getString(R.string.circle_topics_num,
                                CommonUtils.formatCount(circle.getTopicCount()));
                        circleInfoView.setText(memberNumStr + " | " + topicNumStr);
                        strongPushLayout.setOnClickListener(new CircleDetailClickListener(circle.getId()));
                    }

                    CircleSquareFragment.this.chosenCircles.clear();
                    CircleSquareFragment.this.chosenCircles.addAll(chosenCircles);
                    hotCircleAdapter.notifyDataSetChanged();
                }
                break;
            case 3:
                listView.onRefreshComplete();
                ArrayList<CircleItem> addItems = (ArrayList<CircleItem>) msg.obj;
                // On reload the page replaces the list; on pull-up it is appended. For example, 9
                // loaded items plus a pull-up page of 4 gives 13.
                if(!loadingMore){
                	squareCircles.clear();
                }
                squareCircles.addAll(addItems);
                squareAdapter.notifyDataSetChanged();
                // A page with fewer than 9 items, including an empty one, counts as the last page:
                // the no-more-data footer shows and pull-up is turned off. A full page of 9 or
                // more keeps both directions on.
                if(addItems.size() < 9){
                	listView.showNoMoreData();
                	listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }else {
                	listView.setMode(PullToRefreshBase.Mode.BOTH);
                }
                break;
            case 4:
                listView.onRefreshComplete();
                String circleListStr = Prefs.getString(XApplication.getContext(),
                        "fetch_circle_square_all_circle", "");
                CircleListResponse circleList = new CircleListResponse();
                circleList.parse(circleListStr);
                if (circleList.getCode() == 1) {
                	// The cached page is used only on a reload while the list is still empty, so
                	// it never overwrites or duplicates circles already on screen.
                	if(!loadingMore && squareCircles.size() == 0){
                		ArrayList<CircleItem> allCircles = (ArrayList<CircleItem>) circleList.getCircles();
                        squareCircles.clear();
                        squareCircles.addAll(allCircles);
                        squareAdapter.notifyDataSetChanged();
                	}
                }
                // Pull-up is turned off after any failed page load, and only a later page of 9 or
                // more turns it back on.
                listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                break;
            case 5:
                // The create button is enabled again on every path through this case, including
                // the early return for a null result.
                CircleCreateResult ret = (CircleCreateResult) msg.obj;
                if (ret == null) {
                    ToastUtils.showResource(R.string.network_error);
                    createCircleButton.setEnabled(true);
                    return;
                }
                // Status 0 opens SelectCircleTypeActivity if the fragment is still attached; 1 and
                // 2 show toasts naming the circle; 3 shows a fixed toast; any other value shows
                // the network error.
                if (ret.status == 0) { // open create circle activity
                    Activity current = getActivity();
                    if (current != null) {
                        Intent intent = new Intent(current, SelectCircleTypeActivity.class);
                        current.startActivity(intent);
                    }
                } else if (ret.status == 1) {
                    ToastUtils.show(getString(R.string.circle_applying_now, ret.circleName));
                } else if (ret.status == 2) {
                    ToastUtils.show(getString(R.string.circle_created, ret.circleName));
                } else if (ret.status == 3) {
                    ToastUtils.showResource(R.string.create_circle_level);
                } else {
                    ToastUtils.showResource(R.string.network_error);
                }
                createCircleButton.setEnabled(true);
                break;
            case 6:
                // obj is the server's error code string from a failed reply, shown as the toast
                // text, or null after onError.
                String err = (String) msg.obj;
                if (err != null) {
                    ToastUtils.show(err);
                } else {
                    ToastUtils.showResource(R.string.network_error);
                }
                createCircleButton.setEnabled(true);
                break;
            case 7:
            	final String url = (String) msg.obj;
            	// The intro view becomes visible only for a non-empty URL; a click opens it in
            	// WebviewActivity with refresh set to false.
            	if(!TextUtils.isEmpty(url)){
            		whatIsCircleView.setVisibility(View.VISIBLE);
            		whatIsCircleView.setMovementMethod(new LinkMovementMethod());
            		whatIsCircleView.setFocusable(false);
            		whatIsCircleView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), WebviewActivity.class);
				            intent.putExtra("url", url);
				            intent.putExtra("refresh", false);
				            startActivity(intent);
						}
					});
            	}
            }
        }

    };
    
    /**
     * Opens the detail screen for the circle id bound when the view was filled.
     */
    private final class CircleDetailClickListener implements View.OnClickListener{

        private String circleId;
		
		public CircleDetailClickListener(String circleId){
			this.circleId = circleId;
		}

		@Override
		public void onClick(View v) {
			Analytics.onCircleDetailClick();
			Intent intent = new Intent(activity, CircleDetailActivity.class);
            intent.putExtra("circle_id", circleId);
            activity.startActivity(intent);
		}
    }
    
    /**
     * Opens a profile with identity type 0 and the creator's user id as the identity value.
     */
    private final class ProfileClickListener implements View.OnClickListener {

        private String  userId;

        public ProfileClickListener(String userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View v) {
            Analytics.onCreatorAvatarClick();
            Intent intent = new Intent();
            intent.putExtra("profile_identity_type", 0);
            intent.putExtra("profile_identity_value", userId);
            intent.setClass(activity, ProfileInfoFragmentActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Applies a role change for one circle to the square list only; the chosen circles are not
     * updated.
     */
    private BroadcastReceiver circleChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("notify_circle_change".equals(intent.getAction())) {
                String circleId = intent.getStringExtra("circle_id");
                // When the intent has no role extra, 4 is used.
                int role = intent.getIntExtra("circle_role", 4);
                if (squareCircles == null || circleId == null) {
                    return;
                }
                boolean changed = false;
                for (CircleItem c : squareCircles) {
                    if (c.getCircle().getId().equals(circleId)) {
                        // A circle with a matching id but the same role is skipped and the scan
                        // goes on; the loop stops at the first circle whose role actually changes,
                        // so only that one entry is updated.
                        if (c.getMember().getRole() != role) {
                            c.getMember().setRole(role);
                            changed = true;
                            break;
                        }
                    }
                }
                if (changed) {
                    squareAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected final void onVisibilityChanged(boolean visible) {
        // Starts the refresh state on every visibility change, whether visible is true or false.
        listView.setRefreshing();
    }

    /**
     * Feeds the grid straight from the chosenCircles field, so a clear/addAll on that field
     * followed by notifyDataSetChanged is all a refresh needs. Item ids are just positions.
     */
    public final class HotCircleAdapter extends BaseAdapter {

        private ImageLoader imageLoader;
        
        private HotCircleAdapter(){
        	imageLoader = ImageLoaderProvider.getImageLoader();
        }

        @Override
        public int getCount() {
            return chosenCircles == null ? 0 : chosenCircles.size();
        }

        @Override
        public Object getItem(int position) {
            return chosenCircles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HotCircleViewHolder holder;
            // A new row is inflated only when none is recycled. Its child views are cached in a
            // holder stored as the tag, and recycled rows have every text, image and listener
            // bound again below.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.chosen_circle_item, null);
                holder = new HotCircleViewHolder();
                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.root);
                holder.coverView = (ImageView) convertView.findViewById(R.id.topic_cover);
                holder.nameView = (TextView) convertView.findViewById(R.id.circle_name);
                holder.infoView = (TextView) convertView.findViewById(R.id.circle_info);
                holder.avatarView = (CircleView) convertView.findViewById(R.id.avatar);
                holder.creatorView = (TextView) convertView.findViewById(R.id.circle_creator);
                convertView.setTag(holder);
            } else {
                holder = (HotCircleViewHolder) convertView.getTag();
            }
            CircleItem item = chosenCircles.get(position);
            Circle circle = item.getCircle();
            User creator = circle.getCreator();

            if (circle != null) {
                imageLoader.displayImage(circle.getCoverUrl(), holder.coverView, CommonUtils.getCoverImageOptions(), null);
            }
            holder.nameView.setText(circle.getName());
            holder.creatorView.setText(XApplication.getXResource().getString(R.string.new_circle_creator,
                    creator.getNickname()));
            holder.avatarView.setUserType(creator.getUserType());
            imageLoader.displayImage(creator.getAvatarUrl(), holder.avatarView, CommonUtils.getSmallAvatarImageOptions());
            // Each bind creates fresh listeners, so a recycled row opens the profile and detail of
            // the circle it now shows, not the one it showed before.
            holder.avatarView.setOnClickListener(new ProfileClickListener(creator.getUserId()));
            String memberNumStr = XApplication.getXResource().getString(R.string.circle_members_num,
                    CommonUtils.formatCount(circle.getMemberCount()));
            String topicNumStr = XApplication.getXResource().getString(R.string.circle_topics_num,
                    CommonUtils.formatCount(circle.getTopicCount()));
            holder.infoView.setText(memberNumStr + " | " + topicNumStr);
            holder.rootLayout.setOnClickListener(new CircleDetailClickListener(circle.getId()));
            return convertView;
        }

        /**
         * Holds the child views of one grid row so they are looked up only once, when the row is
         * inflated.
         */
        private final class HotCircleViewHolder {
            public RelativeLayout rootLayout;
            public ImageView coverView;
            public TextView nameView;
            public TextView infoView;
            public CircleView avatarView;
            public TextView creatorView;
        }
    }

}
