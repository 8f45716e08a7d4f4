/*
 * Shows the logged-in user's contest profile and a two-column grid of their submitted works. Both
 * are reloaded on pull-to-refresh and after the profile editor returns RESULT_OK. loadData fires
 * two requests that share requestCallback and are told apart by their tags; the callback parses
 * each reply and posts the result to handler. handler updates the text views or replaces the
 * contents of works, the same list object WorksAdapter reads, and every reply, success or error,
 * ends the refresh animation and hides the loading view. Tapping the more-info text opens
 * EditIdentityInfoActivity with the current profile, and tapping a work opens its detail screen.
 */
package cn.dradaria.neoshare.photocontest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.feed.FeedCallbackAdapter;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.ContestService;
import cn.dradaria.neoshare.service.parser.ContestUserInfoParser;
import cn.dradaria.neoshare.service.parser.MyWorksResponse;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.service.callback.ServiceError;
import cn.dradaria.neoshare.util.AppUtils;
import cn.dradaria.neoshare.util.ImageLoaderProvider;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.NoScrollGridView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshScrollView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MyInfoActivity extends AbstractActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private final static int LOAD_USERINFO = 1;
    private final static int LOAD_USERINFO_ERROR = 2;
    private final static int LOAD_MY_WORKS_ERROR = 4;
    private final static int LOAD_MY_WORKS_SUCCESS = 3;

    /**
     * These tags go out with each request and are compared with equals in the callback to route a
     * reply to the right message code.
     */
    private String myInfoRequestTag = "request_my_info";
    private String myWorksRequestTag = "request_my_works";

    private ContestService service;
    private String userId;
    /**
     * Last profile received from the server; onClick hands it to the editor, and it stays null
     * until a user info reply carries one.
     */
    private ContestUserInfo contestUser;

    private PullToRefreshScrollView pullRefreshScroll;
    private TextView nameText, phoneText, addressText, moreInfoText,
            workCountText;
    private NoScrollGridView worksGrid;

    private LoadingView emptyView;

    private List<ContestAlbum> works;
    private WorksAdapter worksAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackView();
        setTitleText(R.string.personal_info);
        service = ContestService.INSTANCE;

        // Read once here and reused by every loadData call, including refreshes.
        userId = LoginHelper.getUserId(this);

        setContentView(R.layout.my_info_activity);

        pullRefreshScroll = (PullToRefreshScrollView) findViewById(R.id.my_info_pull_to_refresh_scrollview);
        pullRefreshScroll.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullRefreshScroll.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadData();
            }
        });

        emptyView = (LoadingView) findViewById(R.id.my_info_empty);

        nameText = (TextView) findViewById(R.id.my_name);

        phoneText = (TextView) findViewById(R.id.my_phonenum);

        addressText = (TextView) findViewById(R.id.my_address);

        moreInfoText = (TextView) findViewById(R.id.my_more_info);
        moreInfoText.setOnClickListener(this);

        workCountText = (TextView) findViewById(R.id.my_work_id);

        worksGrid = (NoScrollGridView) findViewById(R.id.my_works_gridview);
        worksGrid.setOnItemClickListener(this);
        works = new ArrayList<ContestAlbum>();
        worksAdapter = new WorksAdapter(this, works);
        worksGrid.setAdapter(worksAdapter);

        // The loading view stays up until the first reply of either request arrives, since each
        // handler branch hides it.
        emptyView.show();
        loadData();
    }

    /**
     * Both requests are issued together with no ordering between them, so their replies may reach
     * the handler in either order and each is handled on its own.
     */
    private void loadData() {
        service.getContestUserInfo(userId, myInfoRequestTag, requestCallback);
        service.getMyWorks(userId, myWorksRequestTag, requestCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5 matches the one onClick uses to start the editor, so only a confirmed
        // edit from that screen triggers a reload.
        if (requestCode == 5
                && resultCode == Activity.RESULT_OK) {
            loadData();
        }
    }
    
    /**
     * Runs on the main thread, where the handler was created, and is the only place that changes
     * views after a network reply.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case LOAD_USERINFO: {
                    pullRefreshScroll.onRefreshComplete();
                    emptyView.hide();
                    // A reply whose parser yielded no user info leaves the old texts in place;
                    // only the refresh and loading indicators are reset.
                    if (msg.obj != null) {
                        contestUser = (ContestUserInfo) msg.obj;
                        ContestUserInfo user = contestUser;
                        if (user != null) {
                            // Each line is the localized label, a space, then the value; a label
                            // of "Name:" and a name of "Ann" give "Name: Ann".
                            nameText.setText(getResources().getString(
                                    R.string.my_name)
                                    + " " + user.getName());
                            phoneText.setText(getResources().getString(
                                    R.string.my_phone)
                                    + " " + user.getPhone());
                            addressText.setText(getResources().getString(
                                    R.string.my_address)
                                    + " " + user.getAddress());
                            moreInfoText.setVisibility(View.VISIBLE);
                            moreInfoText.setOnClickListener(MyInfoActivity.this);
                        }
                    }
                    break;
                }
                case LOAD_MY_WORKS_SUCCESS: {
                    pullRefreshScroll.onRefreshComplete();
                    emptyView.hide();
                    if (msg.obj != null) {
                        List<ContestAlbum> works = (List<ContestAlbum>) msg.obj;
                        // A null or empty works list keeps the previously shown works; only a
                        // non-empty list replaces the shared list in place, which the adapter
                        // picks up after notifyDataSetChanged.
                        if (works != null && works.size() > 0) {
                            workCountText.setVisibility(View.VISIBLE);
                            MyInfoActivity.this.works.clear();
                            MyInfoActivity.this.works.addAll(works);
                            worksAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case LOAD_MY_WORKS_ERROR:
                case LOAD_USERINFO_ERROR: {
                    pullRefreshScroll.onRefreshComplete();
                    emptyView.hide();
                    break;
                }
            }
        }
    };
    
    /**
     * One callback serves both requests; replies are parsed here before posting, and only the
     * parsed objects travel to the main thread inside the message.
     */
    private RequestCallback requestCallback = new FeedCallbackAdapter() {
        public void onStart(String data) {

        }

        public void onError(ServiceError error, String tag) {
            AppLog.warn(
                    "qmw",
                    "--------------->ContestPhotoDetai onError statusCode: "
                            + error.getStateCode());
            Message message = handler.obtainMessage();
            // The tag decides which error code is posted; both codes end in the same handler
            // branch.
            if (tag.equals(myInfoRequestTag)) {
                message.what = LOAD_USERINFO_ERROR;
            } else if (tag.equals(myWorksRequestTag)) {
                message.what = LOAD_MY_WORKS_ERROR;
            }
            message.sendToTarget();
        }

        public void onResult(String data, String tag) {
            Message message = null;
            // Works replies are parsed with MyWorksResponse and profile replies with
            // ContestUserInfoParser; the parsed object becomes msg.obj.
            if (tag.equals(myWorksRequestTag)) {
                MyWorksResponse response = new MyWorksResponse();
                response.onRawResponse(data);
                List<ContestAlbum> res = response.getWorks();
                message = handler.obtainMessage(LOAD_MY_WORKS_SUCCESS, res);
            } else if (tag.equals(myInfoRequestTag)) {
                ContestUserInfoParser parser = new ContestUserInfoParser();
                parser.onRawResponse(data);
                ContestUserInfo user = parser.getUserInfo();
                message = handler.obtainMessage(LOAD_USERINFO, user);
            }
            message.sendToTarget();
        }

    };

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // contestUser travels as a Serializable inside a nested bundle under "data", with "edit"
        // set to true; the result comes back through onActivityResult with request code 5.
        bundle.putSerializable("contestUserInfo", contestUser);
        intent.putExtra("edit", true);
        intent.putExtra("data", bundle);
        intent.setClass(this, EditIdentityInfoActivity.class);
        startActivityForResult(intent, 5);
    }
    
    /**
     * Grid adapter over the activity's works list; the constructor keeps the reference it is
     * given, so handler updates to works show once notifyDataSetChanged is called.
     */
    private final class WorksAdapter extends BaseAdapter {

        protected ImageLoader imageLoader = ImageLoaderProvider
                .getImageLoader();
        private List<ContestAlbum> items;
        private LayoutInflater inflater;
        private Context context;
        /**
         * Number of columns the cell width is computed for.
         */
        private int columns = 2;

        public WorksAdapter(Context context, List<ContestAlbum> items) {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(this.context);
        }

        public int getCount() {
            // getCount and getItem tolerate a null list and out-of-range positions by returning 0
            // and null.
            return items != null ? items.size() : 0;
        }

        public Object getItem(int position) {
            return items != null && position >= 0 && position < items.size() ? items
                    .get(position) : null;
        }

        public long getItemId(int position) {
            // Every item reports id 0, so onItemClick gets no useful id and relies on the position
            // instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WorkViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent, so the layout's root parameters are not applied and
                // square AbsListView parameters are set explicitly instead.
                convertView = inflater.inflate(R.layout.my_work_item, null);
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int spacing = context.getResources().getDimensionPixelSize(
                        R.dimen.margin_30);
                // Cells are square with side w: the screen width minus one spacing on each side
                // and between columns, split evenly; a 1080 px screen with 30 px spacing gives
                // (1080 - 90) / 2 = 495 px.
                int w = (dm.widthPixels - spacing * (columns + 1)) / columns;
                convertView
                        .setLayoutParams(new AbsListView.LayoutParams(w, w));

                holder = new WorkViewHolder();
                holder.photo = (ImageView) convertView
                        .findViewById(R.id.my_works_photo);
                holder.statusText = (TextView) convertView
                        .findViewById(R.id.my_works_status);
                // The holder is stored as the view's tag so recycled views skip the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (WorkViewHolder) convertView.getTag();
            }

            ContestAlbum work = items.get(position);

            // The work's imagePath is appended to the host URL from ApiConfig to form the image
            // address.
            imageLoader.displayImage(
                    ApiConfig.getHostUrl() + work.imagePath,
                    holder.photo, AppUtils.getDisplayOptions(), null);
            // Each listed status code selects one of six status strings for the cell's label.
            switch (work.status) {
                case 0: {
                    holder.statusText.setText(getResources().getString(
                            R.string.no_check));
                    break;
                }
              
                case 80: {
                    holder.statusText.setText(getResources().getString(
                            R.string.need_check));
                    break;
                }
                case 20: {
                    holder.statusText.setText(getResources().getString(
                            R.string.has_check));
                    break;
                }
                case 40: {
                    holder.statusText.setText(getResources().getString(
                            R.string.has_deny));
                    break;
                }
                case 30: {
                    holder.statusText.setText(getResources().getString(
                            R.string.has_edit));
                    break;
                }
                case 70: {
                    holder.statusText.setText(getResources().getString(
                            R.string.no_photo));
                    break;
                }
            }
            return convertView;
        }

        final class WorkViewHolder {
            public ImageView photo;
            public TextView statusText;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // works is the same list the adapter displays, so the tapped position indexes the matching
        // album, which is passed as a Serializable under "contestphoto" inside the "data" bundle.
        ContestAlbum album = works.get(position);
        Intent intent = new Intent();
        intent.setClass(this, ContestPhotoDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("contestphoto", album);
        intent.putExtra("data", bundle);
        startActivity(intent);

    }
}
