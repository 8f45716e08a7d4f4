/*
 * Shows one expert's profile header above two pull-to-refresh lists, a summary list and a reviews
 * list, and a two-tab TabView switches between them so only one list is visible at a time. The
 * expert comes from the launching intent, either as a parcelable or as a bare id. onCreate wires
 * both lists and then posts message 1, which starts the expert-info request and the first reviews
 * page. Network callbacks never touch views: they parse the response and post a message code, and
 * the handler turns that code into view updates. The reviews list is shared by the activity, its
 * adapter and the load-more path, which appends further pages to it.
 */
package cn.dradaria.neoshare.profile;

import cn.dradaria.neoshare.service.callback.ServiceError;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.Expert;
import cn.dradaria.neoshare.discovery.ExpertInfoItem;
import cn.dradaria.neoshare.discovery.ExpertReview;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.service.NetworkService;
import cn.dradaria.neoshare.service.parser.ExpertInfoParser;
import cn.dradaria.neoshare.service.parser.ExpertReviewsParser;
import cn.dradaria.neoshare.service.request.RequestCallback;
import cn.dradaria.neoshare.util.AnalyticsHelper;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.TabView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase.Mode;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import cn.dradaria.neoshare.utils.ImageLoaderHolder;

import java.util.ArrayList;
import java.util.List;

/**
 *个人主界面，用于显示专家头像，昵称，评论列表
 */
public class ExpertHomeActivity extends AbstractActivity  implements View.OnClickListener{
    private PullToRefreshListView introListView;
    private PullToRefreshListView remarkListView;
    private LoadingView loadingView;
    private ImageView backButton;
    private CircleView avatarView;
    private TextView nameView;
    private TextView thesisView;;
    private ExpertReviewAdapter reviewAdapter;
    /**
     * Starts as the intent's parcelable and may be null; a successful info load replaces it, and
     * handler case 2 reads its name, title and avatar.
     */
    Expert expert;
    private List<ExpertReview> reviews;
    private List<ExpertInfoItem> infoItems;
    /**
     * Holds -1 when the intent carries neither extra; loadExpertInfo then sends nothing, while
     * loadReviews still sends the id.
     */
    private int expertId;
    private NetworkService expertService; 
    private TabView tabView;
    /**
     * Handler codes 4 to 7 cover reviews; codes 1, 2 and 3 are used as literals for the start
     * trigger, info loaded and info failed, so any new code must avoid 1 to 7.
     */
    private final int messageReviewsLoaded = 4;
    private final int messageReviewsFailed = 5;
    private final int messageMoreLoaded = 6;
    private final int messageMoreFailed = 7;
    /**
     * A reviews page shorter than this is taken as the last one, and together with reviews.size()
     * it decides which page onLoadMore asks for.
     */
    private final int pageSize = 8;
    private ExpertInfoAdapter infoAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.expert_home);
        // The int extra "expert_id" is read only when no parcelable expert was supplied.
        expert = getIntent().getParcelableExtra("expert");
        if (expert != null) {
            expertId = expert.getId();
        } else {
            expertId = getIntent().getIntExtra("expert_id", -1);
        }
        expertService = NetworkService.getInstance();
        reviews = new ArrayList<ExpertReview>();
        infoItems = new ArrayList<ExpertInfoItem>();
        introListView = (PullToRefreshListView) findViewById(R.id.expert_intro);
        remarkListView = (PullToRefreshListView) findViewById(R.id.expert_remark_work_list_view);
        
        // The header holds the back button, avatar, name, title and tabs; handler case 2 fills in
        // its texts and image.
        View v = LayoutInflater.from(this).inflate(R.layout.expert_home_head, null);
        backButton = (ImageView) v.findViewById(R.id.back);
        backButton.setOnClickListener(this);
        avatarView = (CircleView) v.findViewById(R.id.avator);
        nameView = (TextView) v.findViewById(R.id.name);
        thesisView = (TextView) v.findViewById(R.id.thesis);
        tabView = (TabView) v.findViewById(R.id.expert_tabs);
        TabView.Builder builder = new TabView.Builder(this);
        builder.count = 2;
        // Field initializers run before onCreate, so selectedTab is still 0 here and the summary
        // tab starts selected.
        builder.selectedIndex = selectedTab;
        builder.textSize = getResources().getDimensionPixelSize(R.dimen.text_size_42);
        
        TabView.Builder config = builder.setTitles(new int[]{
                R.string.summary, R.string.reviews
        });
        
        tabView.setup(config);
        tabView.initTabs();
        tabView.setOnTabClickListener(tabListener);
        infoAdapter = new ExpertInfoAdapter(infoItems);
        introListView.addHeaderView(v);
        introListView.setMode(Mode.PULL_FROM_START);
        introListView.setAdapter(infoAdapter);
        // Both lists share one listener, so pulling either of them reloads the expert info and the
        // first reviews page.
        introListView.setOnRefreshLoadListener(refreshListener);
        reviewAdapter = new ExpertReviewAdapter(reviews);
        remarkListView.addHeaderView(v);
        remarkListView.setMode(Mode.PULL_FROM_START);
        remarkListView.setAdapter(reviewAdapter);
        remarkListView.setOnRefreshLoadListener(refreshListener);
        remarkListView.setOnItemClickListener(itemClickListener);
        loadingView = (LoadingView)findViewById(R.id.empty);
        // Makes the summary list visible and hides the reviews list before any loading starts.
        switchTab();
        // Posting message 1 instead of calling directly makes loading begin after onCreate
        // returns; case 1 puts the refresh indicator on the visible list and starts both requests.
        handler.sendEmptyMessage(1);
    }
    
    @Override
    public void onClick(View v) {
    }

    private int selectedTab = 0;
    /**
     * A click on the tab that is already selected does nothing; any other click records the index,
     * highlights the tab and swaps the lists.
     */
    private TabView.OnTabClickListener tabListener = new TabView.OnTabClickListener() {
        @Override
        public final void onTabClick(int index) {
            if (selectedTab != index) {
                selectedTab = index;
                DebugLog.print("ExpertHome", "------------------>onTabClick index: " + selectedTab);
                tabView.selectTab(selectedTab);
                switchTab();
            }
        }
    };
    
    /**
     * Shows the list for selectedTab and hides the other. If the list being hidden is mid-refresh,
     * the indicator moves to the list being shown, so a pending request still shows progress. Any
     * index other than 0 or 1 leaves both lists as they are.
     */
    private void switchTab() {
        if (selectedTab == 0) {
            introListView.setVisibility(View.VISIBLE);
            if (remarkListView.isRefreshing()) {
                introListView.showRefreshing();
                remarkListView.hideRefreshing();
            }
            remarkListView.setVisibility(View.GONE);
        } else if (selectedTab == 1) {
            remarkListView.setVisibility(View.VISIBLE);
            if (introListView.isRefreshing()) {
                remarkListView.showRefreshing();
                introListView.hideRefreshing();
            }
            introListView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the request only when expertId is positive. A reply with result code 1 stores the
     * parsed expert and posts 2; any other code, or an error, posts 3. Both messages end the
     * refresh indicator on the visible list.
     */
    private void loadExpertInfo() {
        //获取用户信息
        if (expertId > 0) {
            String token = LoginHelper.getToken(ExpertHomeActivity.this);
            expertService.getExpertInfo(token, expertId, "", new RequestCallback() {

                @Override
                public void onStart(String requestUrl) {
                }
                
                @Override
                public void onProgress(float progress, String requestUrl) {
                }

                @Override
                public void onError(ServiceError error,String requestUrl) {
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.sendToTarget();
                }

                @Override
                public void onSuccess(String ret, String cacheTime) {
                    ExpertInfoParser p = new ExpertInfoParser();
                    p.parse(ret);
                    Message msg = handler.obtainMessage();
                    if (p.getResultCode() == 1) {
                        // The field is assigned before the message is sent, so case 2 binds the
                        // newly parsed expert.
                        expert = p.getExpert();
                        msg.what = 2;
                    } else {
                        msg.what = 3;
                    }
                    msg.sendToTarget();
                       
                }
            });
        }
    }

    /**
     * The full-screen loading view appears only on the reviews tab and only while no reviews are
     * held, so a refresh over existing reviews shows just the pull indicator.
     */
    private void showReviewsLoading() {
        if(selectedTab == 1 && reviews.size() == 0){
            loadingView.showLoading();
        }
    }

    /**
     * Always asks for page 1. A reply with result code 1 posts the parsed list as msg.obj under
     * messageReviewsLoaded; anything else posts messageReviewsFailed.
     */
    private void loadReviews() {
        //返回专家评论
        String token = LoginHelper.getToken(XApplication.getContext());
        XApplication.getContext();
        expertService.getExpertReviews(token, expertId, 1,"", new RequestCallback() {

            @Override
            public void onStart(String requestUrl) {
            }
            
            @Override
            public void onProgress(float progress, String requestUrl) {
            }

            @Override
            public void onError(ServiceError error,
                    String requestUrl) {
                handler.obtainMessage(messageReviewsFailed).sendToTarget();
            }

            @Override
            public void onSuccess(String ret, String cacheTime) {
                ExpertReviewsParser p = new ExpertReviewsParser();
                p.parse(ret);
                Message msg = handler.obtainMessage();
                if (p.getResultCode() == 1) {
                    msg.obj = p.getReviews();
                    msg.what = messageReviewsLoaded;
                } else {
                    msg.what = messageReviewsFailed;
                }
                msg.sendToTarget();
            }
        });
    }
    
    /**
     * Every view change triggered by a request happens here, keyed on msg.what. Codes 1 to 3 drive
     * the info load and the refresh indicator, 4 and 5 handle the first reviews page, and 6 and 7
     * handle later pages.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            
            case 1:
                //Load Expert's info
                if(selectedTab == 0){
                    introListView.showRefreshing();
                } else if (selectedTab == 1) {
                    remarkListView.showRefreshing();
                }
                
                // The info and reviews requests go out together; their replies can arrive in
                // either order, and each is handled under its own code.
                loadExpertInfo();
                showReviewsLoading();
                loadReviews();
                break;
                
            case 2:
                DebugLog.print("ExpertHome", "---------------->hideRefreshView");
                if(selectedTab == 0){
                    introListView.hideRefreshing();
                } else if (selectedTab == 1) {
                    remarkListView.hideRefreshing();
                }
                // Case 2 is posted only after expert has been set from a parsed reply, so expert
                // is not null here.
                nameView.setText(expert.getName());
                thesisView.setText(expert.getTitle());
                ImageLoaderHolder.getInstance().displayImage(expert.getAvatarUrl(), avatarView, AnalyticsHelper.getAvatarOptions());
                break;
            case 3:
                if(selectedTab == 0){
                    introListView.hideRefreshing();
                } else if (selectedTab == 1) {
                    remarkListView.hideRefreshing();
                }
                break;
            case messageReviewsLoaded:
                // A first-page result replaces the whole list. With pageSize 8, a reply of 8
                // reviews switches the list to Mode.BOTH so pulling from the end loads more, 5
                // reviews call setNoMoreData, and 0 reviews show the empty message and call
                // setNoData. If msg.obj is null, the list is still cleared and the adapter is
                // still notified.
                reviews.clear();
                if (msg.obj != null) {
                    @SuppressWarnings("unchecked")
                    List<ExpertReview> reviewList = (ArrayList<ExpertReview>) msg.obj;
                    if (reviewList.size() == 0) {
                        loadingView.showEmpty(R.string.no_reviewed_works);
                    } else {
                        loadingView.hide();
                        reviews.addAll(reviewList);
                    }
                    // After the clear and addAll, reviews.size() equals reviewList.size(), so this
                    // branch is taken exactly when the reply was empty.
                    if (reviews.size() == 0) {
                        remarkListView.setNoData();
                    } else if (reviewList.size() < pageSize) {
                        remarkListView.setNoMoreData();
                    } else {
                        remarkListView.setMode(Mode.BOTH);
                    }
                }
                reviewAdapter.notifyDataSetChanged();
                break;
            // The reviews already held are kept; only the loading view is hidden.
            case messageReviewsFailed:
                loadingView.hide();
                break;
            case messageMoreLoaded:
                if (msg.obj != null) {
                    @SuppressWarnings("unchecked")
                    List<ExpertReview> moreList = (ArrayList<ExpertReview>) msg.obj;
                    // Later pages are appended in arrival order. With 8 reviews held and a reply
                    // of 3, the list grows to 11 and setNoMoreData stops further loading.
                    reviews.addAll(moreList);
                    if (moreList.size() < pageSize) {
                        remarkListView.setNoMoreData();
                    } else {
                        remarkListView.setMode(Mode.BOTH);
                    }
                }
                remarkListView.hideRefreshing();
                reviewAdapter.notifyDataSetChanged();
                break;
            case messageMoreFailed:
                remarkListView.hideRefreshing();
                break;
            default:
                break;
            }
        }
    };
    
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {
        @Override
        public void onRefresh() {
            loadExpertInfo();
            showReviewsLoading();
            loadReviews();
        }

        @Override
        public void onLoadMore() {
            String token = LoginHelper.getToken(XApplication.getContext());
            // The page number is derived from how many reviews are already held and the page size,
            // so it is only as accurate as reviews.size() at the moment of the pull.
            int page = AnalyticsHelper.getNextPage(reviews.size(), pageSize);
            XApplication.getContext();
            // messageMoreLoaded adds the page to the reviews; messageMoreFailed ends the loading.
            expertService.getExpertReviews(token, expertId, page, "", new RequestCallback() {
                @Override
                public void onStart(String requestUrl) {
                }
                
                @Override
                public void onProgress(float progress, String requestUrl) {
                }

                @Override
                public void onError(ServiceError error, String requestUrl) {
                    handler.obtainMessage(messageMoreFailed).sendToTarget();
                }

                @Override
                public void onSuccess(String ret, String cacheTime) {
                    ExpertReviewsParser p = new ExpertReviewsParser();
                    p.parse(ret);
                    Message msg = handler.obtainMessage();
                    DebugLog.print("Expert", "loadMoreReviews onComplete parser.getResultCode():" + p.getResultCode());
                    if (p.getResultCode() == 1) {
                        msg.obj = p.getReviews();
                        msg.what = messageMoreLoaded;
                    } else {
                        msg.what = messageMoreFailed;
                    }
                    msg.sendToTarget();
                }
            });
        }
    };
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ListView positions count header rows, so the header count is subtracted. A tap on
            // the header gives a negative index, and any index past the last review is ignored.
            position = position - remarkListView.getHeaderViewsCount();
            if (position < 0 || reviewAdapter == null || position > reviewAdapter.getCount() - 1) {
                return;
            }
            ExpertReview review = reviewAdapter.getReview(position);
            Intent intent = new Intent(ExpertHomeActivity.this, FeedDetailActivity.class);
            // FeedDetailActivity receives the action "show_review" together with the feed id, the
            // reviewing expert and the comment text.
            intent.setAction("show_review");
            intent.putExtra("feed_id", review.getFeed().getId());
            intent.putExtra("expert", review.getExpert());
            intent.putExtra("expert_preview", review.getComment());
            startActivity(intent);
        }
    };

    final class ExpertReviewAdapter extends BaseAdapter {

        private List<ExpertReview> reviews;

        public ExpertReviewAdapter(List<ExpertReview> reviews) {
            this.reviews = reviews;
        }

        @Override
        public int getCount() {
            return ExpertHomeActivity.this.reviews.size();
        }

        @Override
        public Object getItem(int position) {
            return getReview(position);
        }

        public ExpertReview getReview(int position) {
            return ExpertHomeActivity.this.reviews.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row carries its holder in its tag, so the child views are looked up only
            // when a row is first inflated.
            ReviewViewHolder holder = null;
            if (convertView == null) {
                holder = new ReviewViewHolder();
                convertView = LayoutInflater.from(XApplication.getContext()).<View>inflate(R.layout.new_review_work_item, null);
                holder.coverImage = (ImageView) convertView.findViewById(R.id.image);
                holder.avatarView = (CircleView) convertView.findViewById(R.id.avator);
                holder.authorNameView = (TextView) convertView.findViewById(R.id.author_name);
                holder.expertNameView = (TextView) convertView.findViewById(R.id.review_expert_name);
                holder.expertTitleView = (TextView) convertView.findViewById(R.id.review_expert_title);
                holder.commentView = (TextView) convertView.findViewById(R.id.review_expert_comment);
                convertView.setTag(holder);
            } else {
                holder = (ReviewViewHolder) convertView.getTag();
            }
            ExpertReview review = getReview(position);
            Feed feed = review.getFeed();
            Expert expert = review.getExpert();
            XApplication.getContext();
            ImageLoaderHolder.getInstance().displayImage(feed.getCover().getDetailPath(), holder.coverImage, AnalyticsHelper.getImageOptions());
            XApplication.getContext();
            ImageLoaderHolder.getInstance().displayImage(expert.getAvatarUrl(), holder.avatarView, AnalyticsHelper.getAvatarOptions());
            // The author line is formatted through R.string.authorname only when the feed has an
            // author.
            if (feed.getAuthor() != null) {
                holder.authorNameView.setText(XApplication.getXResource().getString(R.string.authorname,feed.getAuthor().getNickname()));
            }
            holder.expertNameView.setText(expert.getName());
            holder.expertTitleView.setText(expert.getTitle());
            holder.commentView.setText(review.getComment());
            return convertView;
        }

        final class ReviewViewHolder {
            ImageView coverImage;
            CircleView avatarView;
            TextView expertNameView;
            TextView expertTitleView;
            TextView commentView;
            TextView authorNameView;
        }
    }
    final class ExpertInfoAdapter extends BaseAdapter {

        private List<ExpertInfoItem> infoItems;

        public ExpertInfoAdapter(List<ExpertInfoItem> infoItems) {
            this.infoItems = infoItems;
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }

    }

}
