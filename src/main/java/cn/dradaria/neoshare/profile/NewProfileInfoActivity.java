/*
 * Shows a user's profile page: a header with avatar, nickname and title, an upper row of counts
 * and a lower row of titled tabs over a pager of list fragments, plus follow and private-letter
 * buttons for other users. Intent extras pick the user by id or by nickname. Whether that user is
 * the logged-in one decides between five tabs and four, and whether the page listens for refresh,
 * new-fan and feed changes. Loading starts with a delayed handler message, and network answers
 * come back through UserHttpCallback, which posts them to MessageHandler. The loaded user is shown
 * and written to the database, and for the own profile also to login preferences. The database
 * copy is what a failed load and the private-letter screen fall back on.
 */
package cn.dradaria.neoshare.profile;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.discovery.PhotoListFragment;
import cn.dradaria.neoshare.feed.data.FeedDataObserver;
import cn.dradaria.neoshare.feed.data.FeedManager;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.im.WorkingMessageListActivity;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.network.parser4.UserDetailParser;
import cn.dradaria.neoshare.profile.view.ProfileSettingActivity;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.db.UserDbHelper;
import cn.dradaria.neoshare.service.http.HttpCallback;
import cn.dradaria.neoshare.service.http.HttpRequest;
import cn.dradaria.neoshare.service.parser2.ResponseParsers;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.utils.ConfirmDialog;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.BTViewPager;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.TabView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBTScrollView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 新版本的用户信息界面
 */
public class NewProfileInfoActivity extends AbstractActivity implements
        OnClickListener {
    /** 按用户ID加载 */
    private static final int MODE_BY_ID = 0;
    /** 按昵称加载 */
    private static final int MODE_BY_NICKNAME = 1;
    /** 用户名字的label */
    private TextView nicknameView;
    /** 加v用户的title的部分 */
    private TextView userTitle;
    /**用户头像的控件*/
    private CircleView avatarView;
    /** 是否本人 */
    private boolean isSelf = true;
    /** 上部的tab, 显示各项数量 */
    TabView upTabs;
    /** 下部的tab, 显示各项标题以及新粉丝提示 */
    TabView downTabs;
    /** viewpager */
    BTViewPager viewPager;
    /** scrollview */
    PullToRefreshBTScrollView scrollView;
    /**底部显示的pagerAdapter*/
    private ProfilePagerAdapter pagerAdapter;
    /**底部的fragment的tab*/
    private ProfileTab[] fragments;
    /**显示当前用户信息的布局*/
    private LinearLayout infoLayout;
    /**用户信息*/
    User user;
    /** 用户信息是否已加载 */
    boolean userLoaded = false;
    /** 用户ID */
    String userId = null;
    /**用户名字*/
    private String nickName;
    /** tab数量 */
    int tabCount = 5;
    /** 图片加载类 */
    private ImageLoader imageLoader = ImageLoaderHolder
            .getInstance();
    /** 当前tab */
    int currentTab = 0;
    /** 当前入口类型 */
    private int mType = -1;
    /** 关注按钮*/
    ImageView followAction;
    /** 关注按钮的进度条*/
    ImageView followStatus;
    /**私信按钮*/
    private ImageView privateLetterButton;
    /**取消关注的图标*/
    private Drawable cancelFollowDrawable;
    /**没有关注的图标*/
    private Drawable followDrawable;
    /**用户信息请求管理类*/
    RequestManager mRequestManager;
    /**数据模式*/
    private int dataMode = -1;
    /**刷新用户信息的广播*/
    private BroadcastReceiver refreshReceiver;
    /**新粉丝的广播*/
    private BroadcastReceiver fansReceiver;

    /**
     * 网络请求的回调
     */
    private HttpCallback httpCallback = new UserHttpCallback(this);

    /**
     * Keeps the tab rows, currentTab and the scroll content in step with the pager's page.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new TabPageChangeListener(
            this);

    private TabView.OnTabSelectListener tabSelectListener = new TabSelectListener(this);

    private PullToRefreshBase.OnRefreshListener2<ScrollView> refreshListener = new RefreshListener(
            this);

    /**
     * Created with the activity, so every message it receives, including the network answers, is
     * handled on the main thread.
     */
    Handler mHandler = new MessageHandler(this);

    /**
     * Registered only for the own profile; a change in the own posts reloads the user and the
     * posts list.
     */
    private FeedDataObserver feedListener = new FeedListener(this);

    /**
     * 底部的tab切换adapter
     */
    class ProfilePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        /**
         * 构造函数
         * 
         * @param fm
         *            fm
         */
        public ProfilePagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // The position indexes straight into fragments, so the array built in initViews must
            // hold tabCount entries. It does in both layouts: five for self, four otherwise.
            return fragments[position];
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }
    
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        //初始化view
        setContentView(R.layout.new_profile_info);
        Intent intent = getIntent();

        if (intent != null) {
            // A missing "data" extra means lookup by id. A missing "type" leaves -1, while 0 makes
            // initViews open on the last tab, the fans tab.
            dataMode = intent.getIntExtra("data", MODE_BY_ID);
            mType = intent.getIntExtra("type", -1);
        }
        mRequestManager = RequestManager.INSTANCE;

        if (dataMode == MODE_BY_ID) {
            userId = intent.getStringExtra("userId");
            // An empty or missing userId falls back to the logged-in user's id, which then makes
            // isSelf true.
            if (TextUtils.isEmpty(userId)) {
                userId = LoginUtils.getUserId(this);
            }
            isSelf = LoginUtils.getUserId(this).equals(userId);
        } else if (dataMode == MODE_BY_NICKNAME) {
            // In nickname mode userId stays null until the first user answer supplies it in
            // handleUserResponse.
            nickName = intent.getStringExtra("nickName");
            isSelf = LoginUtils.getNickName(this).equals(nickName);
        }

        // Receivers and the feed observer are registered only for the own profile, and onDestroy
        // unregisters them under the same isSelf test.
        if (isSelf) {
            registerRefreshReceiver();
            FeedManager.INSTANCE.registerDataObserver(feedListener);
            registerFansReceiver();
        }
        //初始化控件的界面
        initViews();
        // The what value 1 is MessageHandler.LOAD. The first refreshUserInfo therefore runs about
        // 100 ms later on the main thread, after initViews has created the views that the answers
        // fill.
        mHandler.sendEmptyMessageDelayed(1,
                100L);
    }
    
    /**
     * 注册刷新的广播
     */
    private void registerRefreshReceiver() {
        if (refreshReceiver == null) {
            refreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshUserInfo();
                }
            };
        }

        // A broadcast with this action reloads the user info and, for another user, the follow
        // state.
        IntentFilter intentFilter = new IntentFilter(
                "REFRESH_PROFILE_INFO");
        registerReceiver(refreshReceiver, intentFilter);
    }

    /**
     * 注册新粉丝的广播
     */
    private void registerFansReceiver() {
        if (fansReceiver == null) {
            fansReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A new-fan broadcast lights the indicator on the last lower tab, which is the
                    // fans tab in both layouts.
                    updateFansIndicator(true);
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter(
                "MESSAGE_NEW_FANS");
        registerReceiver(fansReceiver, intentFilter);
    }
    
    protected void onResume() {
        super.onResume();
        // Returns to the page kept in currentTab, which TabPageChangeListener updates on each page
        // change.
        viewPager.setCurrentItem(currentTab);
        downTabs.setCurrentTab(currentTab, 0.0F);
        if (isSelf) {
            // While the fans tab is showing, the indicator is not updated. On any other tab it
            // follows MessageManager's new-fans flag.
            if (currentTab != tabCount - 1) {
                updateFansIndicator(MessageManager.INSTANCE.hasNewFans());
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isSelf) {
            if (refreshReceiver != null) {
                unregisterReceiver(refreshReceiver);
            }
            FeedManager.INSTANCE.unregisterDataObserver(feedListener);
            if (fansReceiver != null) {
                unregisterReceiver(fansReceiver);
            }
        }
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        showBackView();
        setTitleText(R.string.str_profile_other);

        // 下拉刷新
        scrollView = (PullToRefreshBTScrollView) findViewById(R.id.scrollView);
        // Only a pull from the top refreshes, which is why RefreshListener's pull-up method is
        // empty.
        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        scrollView.setOnRefreshListener(refreshListener);

        // 用户信息和关注的部分
        infoLayout = (LinearLayout) findViewById(R.id.info_layout);
        nicknameView = (TextView) infoLayout.findViewById(R.id.nickname);
        userTitle = (TextView) infoLayout.findViewById(R.id.user_title);
        avatarView = (CircleView) infoLayout.findViewById(R.id.avator);
        followAction = (ImageView) findViewById(R.id.follow_action);
        followStatus = (ImageView) findViewById(R.id.follow_status);
        privateLetterButton = (ImageView)findViewById(R.id.privateLetter);
        privateLetterButton.setOnClickListener(this);

        followAction.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        infoLayout.setOnClickListener(this);
        
        // tab的事件
        upTabs = (TabView) findViewById(R.id.up_tabs);
        downTabs = (TabView) findViewById(R.id.down_tabs);

        TabView.Builder upBuilder = null;
        TabView.Builder downBuilder = null;
        // For the own profile the tabs are posts, store, like, follow and fans, so with mType 0
        // currentTab becomes 4.
        if (isSelf) {
            tabCount = 5;
            if (mType == 0) {
                currentTab = tabCount - 1;
            }
            // The upper tabs hold the counts. They start as placeholder strings until showUser
            // fills them.
            upBuilder = new TabView.Builder(this).setCount(tabCount)
                    .setCurrent(currentTab)
                    .setNormalColor(getResources().getColor(R.color.dark_gray))
                    .setSelectedColor(getResources().getColor(R.color.main_red))
                    .setTextSize(
                            getResources().getDimensionPixelSize(
                                    R.dimen.small_text_size))
                    .setTitles(
                            new int[] { R.string.default_num,
                                    R.string.default_num, R.string.default_num,
                                    R.string.default_num, R.string.default_num });

            downBuilder = new TabView.Builder(this)
                    .setCount(tabCount)
                    .setCurrent(currentTab)
                    .setNormalColor(
                            getResources().getColor(R.color.light_gray))
                    .setSelectedColor(getResources().getColor(R.color.main_red))
                    .setTextSize(
                            getResources().getDimensionPixelSize(
                                    R.dimen.medium_text_size))
                    .setTitles(
                            new int[] { R.string.post, R.string.store,
                                    R.string.like1, R.string.follow,
                                    R.string.fans });
        } else {
            // Another user's profile drops the store tab, leaving posts, like, follow and fans, so
            // fans is index 3.
            tabCount = 4;
            if (mType == 0) {
                currentTab = tabCount - 1;
            }
            upBuilder = new TabView.Builder(this).setCount(tabCount)
                    .setCurrent(currentTab)
                    .setNormalColor(
                            getResources().getColor(R.color.light_gray))
                    .setSelectedColor(getResources().getColor(R.color.main_red))
                    .setTextSize(
                            getResources().getDimensionPixelSize(
                                    R.dimen.medium_text_size))
                    .setTitles(
                            new int[] { R.string.default_num,
                                    R.string.default_num, R.string.default_num,
                                    R.string.default_num });

            downBuilder = new TabView.Builder(this)
                    .setCount(tabCount)
                    .setCurrent(currentTab)
                    .setNormalColor(
                            getResources().getColor(R.color.light_gray))
                    .setSelectedColor(getResources().getColor(R.color.main_red))
                    .setTextSize(
                            getResources().getDimensionPixelSize(
                                    R.dimen.medium_text_size))
                    .setTitles(
                            new int[] { R.string.post, R.string.like1,
                                    R.string.follow, R.string.fans });
        }

        upTabs.setBuilder(upBuilder);
        // Both rows report selection to the same listener, which only moves the pager.
        upTabs.setOnTabSelectListener(tabSelectListener);
        upTabs.build();

        downTabs.setBuilder(downBuilder);
        downTabs.setOnTabSelectListener(tabSelectListener);
        //初始化底部的fragment
        if (isSelf) {
            // The order must match the lower titles, because the pager position, the tab index and
            // the array index are used interchangeably. In nickname mode userId may still be null
            // here; handleUserResponse hands the id to each fragment later.
            fragments = new ProfileTab[] {
                    PhotoListFragment.newInstance(7, 2, userId),
                    PhotoListFragment.newInstance(8, 2, userId),
                    PhotoListFragment.newInstance(9, 2, userId),
                    ProfileListFragment.newInstance(userId, 1),
                    ProfileListFragment.newInstance(userId, 0), };
        } else {
            fragments = new ProfileTab[] {
                    PhotoListFragment.newInstance(7, 2, userId),
                    PhotoListFragment.newInstance(9, 2, userId),
                    ProfileListFragment.newInstance(userId, 1),
                    ProfileListFragment.newInstance(userId, 0), };
        }
        viewPager = (BTViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new ProfilePagerAdapter(
                getSupportFragmentManager());
        viewPager.setInitialPage(tabCount - 1);
        viewPager.setAdapter(pagerAdapter);
        // From here on, page changes drive currentTab, both tab rows and the scroll view's
        // content.
        viewPager.addOnPageChangeListener(pageChangeListener);

        // cancelFollowDrawable is shown when followed (tag 1) and followDrawable otherwise.
        cancelFollowDrawable = getResources().getDrawable(R.drawable.cancel_follow);
        followDrawable = getResources().getDrawable(R.drawable.follow_1);
    }

    /**刷新用户信息*/
    final void refreshUserInfo() {
        // There is nothing to ask for, but the pull indicator is still stopped so that the refresh
        // ends.
        if (TextUtils.isEmpty(userId) && TextUtils.isEmpty(nickName)) {
            scrollView.onRefreshComplete();
            return;
        }

        String token = LoginUtils.getToken(this);

        // The id takes precedence; the nickname request is used only while the id is unknown. Both
        // answers come back as USER_LOADED.
        if (!TextUtils.isEmpty(userId)) {
            mRequestManager.requestUserById(this, token, userId,
                    "requestUserInfo", httpCallback);
        } else if (!TextUtils.isEmpty(nickName)) {
            mRequestManager.requestUserByNickname(this, token, nickName,
                    "requestUserInfo", httpCallback);
        }

        // The follow state is asked for only for another user with a known id. In nickname mode it
        // is asked from handleUserResponse once the id arrives.
        if (!isSelf) {
            if (!TextUtils.isEmpty(userId)) {
                requestFollowState();
            }
        }
    }

    /**请求关注状态*/
    private void requestFollowState() {
        // The answer arrives as FOLLOW_STATE and goes to handleFollowStateResponse, which sets the
        // button icon and its tag.
        String token = LoginUtils.getToken(this);
        mRequestManager.requestFollowStatus(this, token, userId,
                "requestFollowState", httpCallback);
    }

    /**关注用户*/
    private void followUser() {
        // The button stays hidden behind the spinner until a follow-state answer makes it visible
        // again. FOLLOW_DONE triggers that answer through refreshUserInfo.
        showFollowLoading();
        String token = LoginUtils.getToken(this);
        mRequestManager.requestFollow(this, token, userId,
                "requestUserFollowed", httpCallback);
    }

    /**显示关注请求的加载动画*/
    private void showFollowLoading() {
        followAction.setVisibility(View.INVISIBLE);
        followStatus.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.comment_sending);
        followStatus.startAnimation(animation);
    }

    /**取消关注用户*/
    private void unfollowUser() {
        // The answer goes to the FOLLOW_DONE case with payload 0, which shows the unfollowed icon
        // and reloads.
        showFollowLoading();

        String token = LoginUtils.getToken(this);
        mRequestManager.requestUnfollow(this, token, userId,
                "requestUserUnFollowed", httpCallback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.info_layout:
            openProfileSetting();
            break;
        case R.id.avator:
            openProfileSetting();
            break;
        case R.id.follow_action:
            // The tag holds the follow state set by handleFollowStateResponse, showFollowedState
            // or showUnfollowedState. A value of 1 means already followed, so the click asks
            // before unfollowing; any other value follows at once.
            int status = (Integer) v.getTag();
            if (status == 1) {
                showUnfollowDialog(nicknameView.getText().toString());
            } else {
                followUser();
            }
            break;
        case R.id.privateLetter:
            UmengEventTracker.OtherInfoEvents.clickPrivateLetter();
            Intent intent = new Intent(NewProfileInfoActivity.this, WorkingMessageListActivity.class);
            // The talker is read from the database row written by saveUserToDb, not taken from the
            // user field.
            User talker =  loadUserFromDb(this.userId);
            intent.putExtra("talker", talker);
            startActivity(intent);
            break;
        }
    }

    private void openProfileSetting() {
        // Opens only after a successful network load. The database fallback in handleUserResponse
        // leaves userLoaded false, so the settings screen does not open then. isMe is recomputed
        // from the login id rather than taken from isSelf.
        if (userId != null && userLoaded) {
            Intent intent = new Intent();
            intent.setClass(this, ProfileSettingActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("isMe", userId.equals(LoginUtils.getUserId(this)));
            intent.putExtra("nickName", user.getNickName());
            startActivity(intent);
        }
    }

    /** 显示取消关注的对话框。 */
    private void showUnfollowDialog(String nickName) {
        if (this != null) {
            // A dialog already shown under the "dialog" tag is removed first so that confirmations
            // don't pile up. The transaction is added to the back stack, so Back closes the
            // dialog.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            ConfirmDialog
                    .newInstance(
                            getString(R.string.sure_cancel_follow_msg),
                            getString(R.string.comfirm),
                            getString(R.string.cancel),
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    unfollowUser();
                                }
                            }, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }).show(ft, "dialog");
        }
    }

    /**显示关注状态*/
    final void showFollowedState() {
        // Tag 1 makes the next click on the button ask to unfollow.
        LoginUtils.setFollowed(this);
        followAction.setImageDrawable(cancelFollowDrawable);
        followAction.setTag(1);
    }

    /**显示未关注状态*/
    final void showUnfollowedState() {
        // Tag 0 makes the next click follow at once.
        LoginUtils.setUnfollowed(this);
        followAction.setImageDrawable(followDrawable);
        followAction.setTag(0);
    }

    /** 处理用户信息的response */
    private void handleUserResponse(HttpRequest response) {
        User user = null;

        // A null response means the request failed; UserHttpCallback passes null in that case.
        if (response != null) {
            user = (User) response.getPayload();
        }
        //显示userinfo
        if (user != null) {
            Logger.log("jhf", "----------------->user: " + user.toString());
            // For the own profile with a known id, saveUserToPrefs caches the fields and then
            // calls showUser itself. In nickname mode, self or not, only showUser runs.
            if (userId != null && isSelf) {
                saveUserToPrefs(user);
            } else {
                showUser(user);
            }
            this.user = user;
            // Each user loaded from the network is written to the database, so a later failed load
            // or the private-letter screen can read it.
            saveUserToDb(user);
            userLoaded = true;
            if (!isSelf) {
                privateLetterButton.setVisibility(View.VISIBLE);
            }
        } else {
            // On a failed load the cached row for userId is shown instead, and userLoaded stays
            // false.
            Logger.log("jhf", "----------------->showUserInfo else mUserId: "
                    + userId);
            User user1 = loadUserFromDb(userId);
            if (user1 != null) {
                this.user = user1;
                showUser(user1);
                privateLetterButton.setVisibility(View.VISIBLE);
            }
        }

        // In nickname mode the first user found supplies the id. The fragments were created with a
        // null id, so each one gets it here, and the update broadcasts tell listeners to reload.
        // For another user the follow state is asked now, since refreshUserInfo skipped it.
        if (TextUtils.isEmpty(userId) && this.user != null) {
            userId = this.user.getUserId();
            if (!isSelf) {
                requestFollowState();
            }
            for (int i = 0, count = fragments.length; i < count; i++) {
                if (fragments[i] instanceof PhotoListFragment) {
                    ((PhotoListFragment) fragments[i]).setUserId(userId);
                } else if (fragments[i] instanceof ProfileListFragment) {
                    ((ProfileListFragment) fragments[i]).setUserId(userId);
                }
            }
            sendUpdateBroadcasts();
        }
    }

    /** 处理是否关注的消息 */
    final void handleFollowStateResponse(HttpRequest response) {
        // A failed answer (null) counts as not followed (0).
        int ret = 0;
        if (response != null) {
            ret = (Integer) response.getPayload();
        }
        // Restores the button that showFollowLoading hid and hides the spinner.
        followAction.setVisibility(View.VISIBLE);
        followStatus.setVisibility(View.GONE);
        if (ret == 1) {
            followAction.setImageDrawable(cancelFollowDrawable);
        } else {
            followAction.setImageDrawable(followDrawable);
        }
        // The stored tag decides what the next click in onClick does.
        followAction.setTag(ret);
    }

    /** 保存自己的用户信息并显示 */
    private void saveUserToPrefs(User user) {
        // Written through the application context; the counts are stored as strings.
        LoginUtils.saveAvatar(XApplication.getContext(),
                user.getAvatarUrl());
        LoginUtils.saveFollowers(XApplication.getContext(),
                String.valueOf(user.getFollowers()));
        LoginUtils.saveFans(XApplication.getContext(),
                String.valueOf(user.getFans()));
        LoginUtils.saveLikes(XApplication.getContext(),
                String.valueOf(user.getLikes()));
        LoginUtils.savePictures(XApplication.getContext(),
                String.valueOf(user.getPictures()));
        LoginUtils.saveNickName(XApplication.getContext(),
                user.getNickName());
        // Sign, sex and title are written only when present, so a missing field does not overwrite
        // the cached value.
        if (user.getSign() != null) {
            LoginUtils.saveSign(XApplication.getContext(),
                    user.getSign());
        }

        String sex = user.getSex();
        if (sex != null) {
            LoginUtils.saveSex(XApplication.getContext(),
                    sex);
        }

        if (user.getTitle() != null) {
            LoginUtils.saveTitle(XApplication.getContext(),
                    user.getTitle());
        }

        LoginUtils.saveLevel(XApplication.getContext(),
                user.getLevel());
        Logger.log("lxt",
                "------profile---UserV-->" + user.getLevel());
        Logger.log(
                "lxt",
                "------profile---cacheV-->"
                        + LoginUtils.getCachedLevel(XApplication
                                .getContext()));

        // Display comes last, after the preferences hold the new values.
        showUser(user);
    }

    /**保存用户信息到数据库*/
    private void saveUserToDb(User user) {
        if (user != null) {
            ContentValues values = new ContentValues();
            values.put("user_id", user.getUserId());
            values.put("nickname", user.getNickName());
            values.put("name", user.getName());
            values.put("sex", user.getSex());
            values.put("sign", user.getSign());
            // The relation column is left out of the values when the user has none.
            if (user.getRelation() != null)
                values.put("relation", user.getRelation());
            values.put("avatar", user.getAvatarUrl());
            values.put("followers", user.getFollowers());
            values.put("fans", user.getFans());
            values.put("likes", user.getLikes());
            values.put("pictures", user.getPictures());
            values.put("store", user.getStores());
            values.put("title", user.getTitle());
            values.put("level", user.getLevel());
            XApplication app = (XApplication) XApplication
                    .getContext();
            // Updates the row for this user id when one exists, and inserts otherwise.
            if (UserDbHelper.exists(app.getDatabaseHelper(), user.getUserId())) {
                UserDbHelper.update(app.getDatabaseHelper(), user.getUserId(), values);
            } else {
                UserDbHelper.insert(app.getDatabaseHelper(), values);
            }
        }
    }

    /**从数据库加载用户信息*/
    private User loadUserFromDb(String userId) {
        XApplication app = (XApplication) XApplication
                .getContext();
        // May return null; both callers check for that before using the result.
        return UserDbHelper.queryUser(app.getDatabaseHelper(), userId);
    }

    private void showUser(User user) {
        if (user != null) {
            //显示用户的头像
            imageLoader.displayImage(user.getAvatarUrl(), avatarView,
                    AppUtils.getAvatarOptions(XApplication
                            .getContext()),
                    null);

            //用户名字显示
            nicknameView.setText(user.getNickName());
            // Visibility is only ever switched on. An empty nickname or title leaves the view as
            // the layout set it.
            if (!TextUtils.isEmpty(user.getNickName())) {
                nicknameView.setVisibility(View.VISIBLE);
            }

            //v用户的标题显示
            userTitle.setText(user.getTitle());
            if (!TextUtils.isEmpty(user.getTitle())) {
                userTitle.setVisibility(View.VISIBLE);
            }

            avatarView.setLevel(user.getLevel());

            // For the own profile the counts go to the five upper tabs in the same order as the
            // lower titles.
            if (isSelf) {
                upTabs.setCount(0, String.valueOf(user.getPictures()));
                upTabs.setCount(1, String.valueOf(user.getStores()));
                upTabs.setCount(2, String.valueOf(user.getLikes()));
                upTabs.setCount(3, String.valueOf(user.getFollowers()));
                upTabs.setCount(4, String.valueOf(user.getFans()));
            } else {
                // For another user there are four tabs. Index 1 is written twice, and the likes
                // count, written last, is what stays, matching the like tab at index 1.
                upTabs.setCount(0, String.valueOf(user.getPictures()));
                upTabs.setCount(1, String.valueOf(user.getStores()));
                upTabs.setCount(1, String.valueOf(user.getLikes()));
                upTabs.setCount(2, String.valueOf(user.getFollowers()));
                upTabs.setCount(3, String.valueOf(user.getFans()));
            }
        }
    }

    /**发送广播*/
    final void sendUpdateBroadcasts() {
        Logger.log("wangmin", "updateFragment");
        // Called after a pull refresh, after a follow or unfollow answer, and when nickname mode
        // first learns the user id.
        sendBroadcast(new Intent(
                "UPDATE_FANS_AND_FOLLOWERS"));
        sendBroadcast(new Intent(
                "UPDATE_POST_STORE_FAVOR"));
    }

    /**发送更新post的广播*/
    final void sendUpdatePostBroadcast() {
        // Called only from FeedListener.
        sendBroadcast(new Intent("UPDATE_POST"));
    }

    /**更新新粉丝的提示*/
    final void updateFansIndicator(boolean enabled) {
        // Guarded in case it is called before initViews has created the tabs.
        if (downTabs != null) {
            int padding = getResources().getDimensionPixelSize(
                    R.dimen.notify_indicator_2);
            // tabCount - 1 is the fans tab in both layouts: index 4 for self, 3 otherwise.
            downTabs.setNotify(tabCount - 1, "", enabled, padding);
        }
    }

    /**进行tab切换*/
    final void switchFragment(int currentTab) {
        try {
            // The pull-to-refresh scroll view shows the selected fragment's content view. Any
            // exception is swallowed, leaving the previous content in place.
            scrollView.setContentView(fragments[currentTab].getContentView());
        } catch (Exception e) {
        }
    }

    /**
     * The page's requests' answers, read and handed to the page's handler under the request's
     * type: the user ("requestUserInfo", null when it failed), whether the caller follows the user
     * ("requestFollowState": 1 when the caller's relation to the user is a follow), a follow or an
     * unfollow done ("requestUserFollowed", "requestUserUnFollowed": null when it failed).
     */
    static class UserHttpCallback implements HttpCallback {
        private final NewProfileInfoActivity activity;

        UserHttpCallback(NewProfileInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onResult(ResultType resultType, String requestType, String requestStr,
                String data, String errorCode) {
            HttpRequest response = null;
            // On failure the response stays null and the message is still sent, so each handler
            // case must cope with null.
            if (resultType == ResultType.SUCCESS) {
                if ("requestUserInfo".equals(requestType)) {
                    response = readUser(requestStr, data);
                } else if ("requestFollowState".equals(requestType)) {
                    // The follow state is read from the user record itself, reusing readUser.
                    HttpRequest user = readUser(requestStr, data);
                    response = new HttpRequest(1, ((User) user.getPayload()).isMutualFollow() ? 1 : 0, null);
                } else {
                    // Follow and unfollow answers carry no state of their own. The payload is 1
                    // for a follow and 0 for an unfollow, and FOLLOW_DONE turns it into the button
                    // state.
                    response = new HttpRequest(1, "requestUserFollowed".equals(requestType) ? 1 : 0, null);
                }
            }
            // FOLLOW_DONE is the default, covering both the follow and the unfollow request types.
            int what = MessageHandler.FOLLOW_DONE;
            if ("requestUserInfo".equals(requestType)) {
                what = MessageHandler.USER_LOADED;
            } else if ("requestFollowState".equals(requestType)) {
                what = MessageHandler.FOLLOW_STATE;
            }
            activity.mHandler.obtainMessage(what, response).sendToTarget();
        }

        /** The user of a profile answer: in XML from the by-nickname request, else in JSON. */
        private static HttpRequest readUser(String url, String data) {
            // The parser is chosen by comparing the request's url with the nickname endpoint. The
            // by-id result is wrapped in a new HttpRequest so that both paths return the user as
            // the payload.
            if (ApiUrls.userInfoByNickNameUrl().equals(url)) {
                return ResponseParsers.parseUserInfo(data);
            }
            UserDetailParser parser = new UserDetailParser();
            parser.onRawResponse(data);
            return new HttpRequest(1, parser.getUser(), null);
        }
    }

    /** Runs the page's work on the main thread: the first load and the requests' answers. */
    static class MessageHandler extends Handler {
        /**
         * LOAD is the 1 sent by onCreate's delayed message and by FeedListener.
         */
        static final int LOAD = 1;
        static final int USER_LOADED = 2;
        static final int FOLLOW_STATE = 3;
        static final int FOLLOW_DONE = 4;

        private final NewProfileInfoActivity activity;

        MessageHandler(NewProfileInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages arriving while the activity is finishing are dropped, so the views of a
            // closing page are not updated.
            if (activity.isFinishing()) {
                return;
            }
            HttpRequest response = (HttpRequest) msg.obj;
            switch (msg.what) {
            case LOAD:
                activity.refreshUserInfo();
                break;
            case USER_LOADED:
                activity.handleUserResponse(response);
                // Stops the pull indicator after any user answer, success or failure.
                activity.scrollView.onRefreshComplete();
                break;
            case FOLLOW_STATE:
                activity.handleFollowStateResponse(response);
                break;
            case FOLLOW_DONE:
                // the new state, then the user's counts, its follow state and the lists again
                if (response != null && (Integer) response.getPayload() == 1) {
                    activity.showFollowedState();
                } else if (response != null) {
                    activity.showUnfollowedState();
                }
                // A failed request changes no icon but still reloads. For another user, the
                // reload's follow-state answer makes the button visible again after
                // showFollowLoading.
                activity.refreshUserInfo();
                activity.sendUpdateBroadcasts();
                break;
            }
        }
    }

    /** The pager's page is the tabs' current one and the pull's content. */
    static class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        private final NewProfileInfoActivity activity;

        TabPageChangeListener(NewProfileInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Kept so that onResume can return to this page.
            activity.currentTab = position;
            activity.upTabs.setCurrentTab(position, 0.0F);
            activity.downTabs.setCurrentTab(position, 0.0F);
            activity.switchFragment(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /** A tab, upper or lower, shows its page. */
    static class TabSelectListener implements TabView.OnTabSelectListener {
        private final NewProfileInfoActivity activity;

        TabSelectListener(NewProfileInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onTabSelected(int index) {
            // Only moves the pager. The resulting onPageSelected updates both tab rows, currentTab
            // and the scroll content.
            activity.viewPager.setCurrentItem(index);
        }
    }

    /** A pull from the top loads the user and its lists again. */
    static class RefreshListener implements PullToRefreshBase.OnRefreshListener2<ScrollView> {
        private final NewProfileInfoActivity activity;

        RefreshListener(NewProfileInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPullDownToRefresh() {
            activity.refreshUserInfo();
            // The update broadcasts ask listeners to reload alongside the user.
            activity.sendUpdateBroadcasts();
        }

        @Override
        public void onPullUpToRefresh() {
        }
    }

    /** The own posts changed (sent, deleted): the posts list and the counts again. */
    static class FeedListener implements FeedDataObserver {
        private final NewProfileInfoActivity activity;

        FeedListener(NewProfileInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDataUpdated(String key, String value) {
            activity.sendUpdatePostBroadcast();
            // The reload goes through the handler as LOAD instead of a direct call. It therefore
            // runs on the handler's thread and is skipped if the page is finishing.
            activity.mHandler.sendEmptyMessage(MessageHandler.LOAD);
        }
    }
}
