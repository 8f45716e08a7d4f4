package cn.dradaria.neoshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.listener.SkinManager;
import cn.dradaria.neoshare.login.AccountPrefs;

/**
 * The main tab screen: the bottom bar that {@link SkinManager} draws, home, explore, the publish
 * button, message and me, over the fragment of the chosen tab.
 * <p>
 * The tab index of the extras "tab", "tabmanager" and "jumpTab" skips the publish button: 0 home,
 * 1 explore, 2 message, 3 me. With "tabmanager_refresh" the chosen tab's fragment is made anew.
 * "message_tab_index" picks the message screen's own tab, through the UPADTE_MESSAGE_FRAGMENT
 * broadcast that the message presenter takes. A tab's fragment is looked up by class name, and a
 * tab whose fragment is not in the build stays empty.
 */
public class FragmentTabsActivity extends AbstractActivity implements View.OnClickListener {

    public static final int TAB_HOME = 0;
    public static final int TAB_EXPLORE = 1;
    public static final int TAB_MESSAGE = 2;
    public static final int TAB_ME = 3;

    static final String[] TAB_FRAGMENTS = {
            "cn.dradaria.neoshare.feed.FeedMainFragment",
            "cn.dradaria.neoshare.discovery.DiscoveryMainFragment",
            "cn.dradaria.neoshare.feed.FeedMainFragment",
            "cn.dradaria.neoshare.profile.view.ProfileFragment"};

    /** What the publish button opens: the photo picker, which goes on to the post editor. */
    static final String PUBLISH_ACTIVITY = "cn.dradaria.neoshare.share.ImageSelectionActivity";

    static final String ACTION_SHOW_TAB2 = "com.dradaria.neoshare.mainActivity.showTab2";

    static final String ACTION_MESSAGE_TAB = "UPADTE_MESSAGE_FRAGMENT";

    /** Sent when the shown home tab is tapped again; the feed lists scroll back to the top. */
    static final String ACTION_SCROLL_TO_TOP = "feedlist_scroll_to_top";

    /** Sent after a post has started; the home tab marks new content until its feed refreshes. */
    static final String ACTION_SHARE_PHOTO = "SHARE_PHOTO";

    private final TextView[] tabViews = new TextView[4];
    private View homeDot;
    private int currentTab = -1;

    private final BroadcastReceiver sharePhotoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            homeDot.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab screen has no title bar: its bar is the tab bar at the bottom. The Me tab's page
        // sets the status bar icons through AbstractActivity.
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.activity_fragment_tabs);
        homeDot = findViewById(R.id.tab_home_dot);
        tabViews[TAB_HOME] = (TextView) findViewById(R.id.tab_home);
        tabViews[TAB_EXPLORE] = (TextView) findViewById(R.id.tab_explore);
        tabViews[TAB_MESSAGE] = (TextView) findViewById(R.id.tab_message);
        tabViews[TAB_ME] = (TextView) findViewById(R.id.tab_me);
        ImageView publish = (ImageView) findViewById(R.id.tab_publish);
        publish.setOnClickListener(this);

        SkinManager skin = SkinManager.getInstance();
        findViewById(R.id.tab_bar).setBackgroundDrawable(skin.getBottomBarBackground());
        publish.setImageDrawable(skin.getTabPublishDrawable());
        // The bar's five slots: the drawables and texts keep a slot for the publish button.
        Drawable[] icons = skin.getTabDrawables();
        String[] texts = getResources().getStringArray(R.array.main_tab_texts);
        for (int tab = 0; tab < tabViews.length; tab++) {
            int slot = tab < TAB_MESSAGE ? tab : tab + 1;
            tabViews[tab].setText(texts[slot]);
            tabViews[tab].setCompoundDrawablesWithIntrinsicBounds(null, icons[slot], null, null);
            tabViews[tab].setOnClickListener(this);
        }
        registerReceiver(sharePhotoReceiver, new IntentFilter(ACTION_SHARE_PHOTO));
        showTab(readTab(getIntent(), TAB_HOME), false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showTab(readTab(intent, currentTab), intent.getBooleanExtra("tabmanager_refresh", false));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(sharePhotoReceiver);
        super.onDestroy();
    }

    static int readTab(Intent intent, int defaultTab) {
        int tab = defaultTab;
        if (intent != null) {
            if (ACTION_SHOW_TAB2.equals(intent.getAction())) {
                tab = TAB_MESSAGE;
            }
            tab = intent.getIntExtra("jumpTab", tab);
            tab = intent.getIntExtra("tab", tab);
            tab = intent.getIntExtra("tabmanager", tab);
        }
        return tab >= TAB_HOME && tab <= TAB_ME ? tab : TAB_HOME;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tab_publish) {
            startActivity(new Intent().setClassName(this, PUBLISH_ACTIVITY));
            return;
        }
        for (int tab = 0; tab < tabViews.length; tab++) {
            if (tabViews[tab] == v) {
                if (tab == TAB_HOME && currentTab == TAB_HOME) {
                    sendBroadcast(new Intent(ACTION_SCROLL_TO_TOP));
                }
                if (tab == TAB_ME && AccountPrefs.checkLoginAndNotify(this)) {
                    return;
                }
                showTab(tab, false);
            }
        }
    }

    /** Called by the home feed when it has loaded its newest page. */
    public void onFeedRefreshed(int fragmentType) {
        homeDot.setVisibility(View.GONE);
    }

    void showTab(int tab, boolean refresh) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (currentTab != -1 && currentTab != tab) {
            Fragment shown = fm.findFragmentByTag(tabTag(currentTab));
            if (shown != null) {
                transaction.hide(shown);
            }
        }
        Fragment fragment = fm.findFragmentByTag(tabTag(tab));
        if (fragment != null && refresh) {
            transaction.remove(fragment);
            fragment = null;
        }
        if (fragment == null) {
            transaction.add(R.id.tab_content, createTabFragment(tab), tabTag(tab));
        } else {
            transaction.show(fragment);
        }
        transaction.commitAllowingStateLoss();
        currentTab = tab;
        if (tab == TAB_MESSAGE && getIntent().hasExtra("message_tab_index")) {
            fm.executePendingTransactions();
            sendBroadcast(new Intent(ACTION_MESSAGE_TAB)
                    .putExtra("message_tab_index", getIntent().getIntExtra("message_tab_index", 0)));
            getIntent().removeExtra("message_tab_index");
        }
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == tab);
            tabViews[i].setTextColor(getResources().getColor(i == tab ? R.color.ffec232d : R.color.c1a0909));
        }
    }

    private static String tabTag(int tab) {
        return "tab" + tab;
    }

    Fragment createTabFragment(int tab) {
        Bundle args = new Bundle();
        switch (tab) {
            case TAB_HOME:
                args.putString("type", "FEED");
                break;
            case TAB_MESSAGE:
                args.putString("type", "MESSAGE");
                break;
            case TAB_ME:
                // The signed-in user's own profile, by uid.
                args.putInt("profile_identity_type", 0);
                args.putString("profile_identity_value", AccountPrefs.getAppUid(this));
                args.putBoolean("from_sys_notification", false);
                break;
            default:
                break;
        }
        try {
            Class.forName(TAB_FRAGMENTS[tab]);
        } catch (ClassNotFoundException e) {
            AppLog.warn("FragmentTabsActivity", "tab " + tab + " has no fragment: " + TAB_FRAGMENTS[tab]);
            return new Fragment();
        }
        return Fragment.instantiate(this, TAB_FRAGMENTS[tab], args);
    }
}
