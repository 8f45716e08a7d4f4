/*
 * Runs a search screen whose five result pages (users, labels, feeds, circles, topics) sit in a
 * pager kept in sync with a tab bar. A tap on a tab moves the pager, and a swipe moves the tab
 * indicator and selection. A keyword from the search box, the search button or a history broadcast
 * is trimmed and passed to the page fragment currently shown. Each new keyword is then saved at
 * the top of the search history. Switching pages reruns the box's current keyword on the new page.
 * Activity results go first to the current page, then to the login and share handlers.
 */
package cn.dradaria.neoshare.discovery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.search.SearchBaseFragment;
import cn.dradaria.neoshare.discovery.search.SearchCircleFragment;
import cn.dradaria.neoshare.discovery.search.SearchFeedFragment;
import cn.dradaria.neoshare.discovery.search.SearchLabelFragment;
import cn.dradaria.neoshare.discovery.search.SearchTopicFragment;
import cn.dradaria.neoshare.discovery.search.SearchUserFragment;
import cn.dradaria.neoshare.login.LoginManager;
import cn.dradaria.neoshare.utils.LogUtils;
import cn.dradaria.neoshare.utils.SearchHistoryStore;
import cn.dradaria.neoshare.utils.ShareHelper;
import cn.dradaria.neoshare.video.VideoPlayer;
import cn.dradaria.neoshare.view.CustomSearchView;
import cn.dradaria.neoshare.view.CustomViewPager;
import cn.dradaria.neoshare.view.TabView;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends AbstractActivity implements View.OnClickListener {

	private TabView tabView;
	private CustomSearchView searchView;
	TextView searchButton;

	/**
	 * Index of the shown page, starting at 0; every search, clear and result forwarding targets
	 * this page.
	 */
	private int currentPage;

	private CustomViewPager viewPager;
	private SearchPagerAdapter pagerAdapter;

	private BroadcastReceiver historyReceiver;

	/**
	 * setCurrentItem fires onPageSelected, which then updates the tab and refreshes the page.
	 */
	private TabView.OnTabSelectListener tabListener = new TabView.OnTabSelectListener() {

		@Override
		public void onTabSelected(int index) {
			viewPager.setCurrentItem(index, false);
		}
	};

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int index) {
			// Any video playing on the page being left is stopped before the switch.
			VideoPlayer.INSTANCE.release();
			int previousPage = currentPage;
			currentPage = index;
			AppLog.debug("SearchActivity", "onPageSelected,position=" + index);
			tabView.setSelectedTab(index);
			// Reselecting the same page does not search again.
			if (index != previousPage) {
				refreshCurrentPage();
			}
		}

		@Override
		public void onPageScrolled(int index, float offset, int offsetPixels) {
			tabView.updateIndicator(index, offset);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);

		// Registered before the views are set up and unregistered in onDestroy.
		historyReceiver = new SearchHistoryReceiver();
		registerReceiver(historyReceiver,
				new IntentFilter("action_search_history_item_click"));

		setContentView(R.layout.activity_search);

		tabView = (TabView) findViewById(R.id.search_tabView);
		TabView.TabConfig tabConfig = new TabView.TabConfig(this);
		tabConfig.tabCount = 5;
		tabConfig.selectedIndex = currentPage;
		tabConfig.textColorRes = R.drawable.search_tab_text_color;
		tabConfig.textSize = getResources().getDimensionPixelSize(R.dimen.medium_text_size);
		tabConfig.showIndicator = true;
		tabConfig.tabTexts = getResources().getStringArray(R.array.search_tab_texts);
		tabView.setConfig(tabConfig);
		tabView.setOnTabSelectListener(tabListener);
		tabView.setup();

		viewPager = (CustomViewPager) findViewById(R.id.search_view_pager);
		pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(pageListener);
		// A limit of 5 with 5 pages keeps every page fragment alive, so each keeps its results
		// while the user switches tabs.
		viewPager.setOffscreenPageLimit(5);

		searchView = (CustomSearchView) findViewById(R.id.search_all);
		searchView.setHint(null);
		searchView.setOnTextChangeListener(new CustomSearchView.OnTextChangeListener() {

			@Override
			public void onTextChanged(String text) {
				// An empty box turns the button into a cancel action and clears the current page's
				// results.
				if (TextUtils.isEmpty(text)) {
					searchButton.setText(getString(R.string.cancel));
					clearSearch();
				} else {
					searchButton.setText(getString(R.string.popular_search));
				}
			}
		});
		searchView.setOnSearchListener(new CustomSearchView.OnSearchListener() {
			@Override
			public void onSearch(String text) {
				search(text);
			}
		});

		searchButton = (TextView) findViewById(R.id.search_btn);
		searchButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.search_btn:
			String text = searchView.getKeyword();
			if (!TextUtils.isEmpty(text)) {
				search(text);
			} else {
				// The button reads as cancel when the box is empty, so pressing it closes the
				// screen.
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A null, empty or all-space keyword does nothing. Otherwise the trimmed keyword is searched
	 * on the current page, saved to history, and the input is finished.
	 */
	final void search(String keyword) {
		if (TextUtils.isEmpty(keyword)) {
			keyword = "";
		} else {
			keyword = keyword.trim();
		}
		if (!TextUtils.isEmpty(keyword)) {
			// instantiateItem returns the fragment already attached for that position, or creates
			// it through getItem.
			SearchBaseFragment fragment = (SearchBaseFragment) pagerAdapter.instantiateItem(viewPager, currentPage);
			fragment.onSearchClick(keyword);
			saveSearchHistory(keyword);
			searchView.finishInput();
		}
	}

	public final void showKeyword(String keyword) {
		LogUtils.debug("SearchActivity", keyword);
		searchView.setKeyword(keyword);
	}

	public final void clearSearch() {
		SearchBaseFragment fragment = (SearchBaseFragment) pagerAdapter.instantiateItem(viewPager, currentPage);
		fragment.onSearchClick("");
		// An empty keyword is ignored by saveSearchHistory, so clearing leaves the history as it
		// is.
		saveSearchHistory("");
	}

	public final void refreshCurrentPage() {
		SearchBaseFragment fragment = (SearchBaseFragment) pagerAdapter.instantiateItem(viewPager, currentPage);
		fragment.onSearchClick(searchView.getKeyword());
		searchView.finishInput();
	}

	@Override
	protected void onDestroy() {
		if (historyReceiver != null) {
			unregisterReceiver(historyReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Keeps the history newest first. A repeated keyword moves to the front. A new keyword is
	 * prepended, and once the list holds six the entry at index 5 is dropped first, e.g.
	 * [a,b,c,d,e,f] plus g gives [g,a,b,c,d,e]. A missing stored list starts a new one.
	 */
	private static void saveSearchHistory(String keyword) {
		if (!TextUtils.isEmpty(keyword)) {
			List<String> list = SearchHistoryStore.getHistory();
			if (list != null) {
				int index = list.indexOf(keyword);
				if (index != -1) {
					list.remove(index);
					list.add(0, keyword);
				} else if (list.size() < 6) {
					list.add(0, keyword);
				} else {
					list.remove(5);
					list.add(0, keyword);
				}
			} else {
				list = new ArrayList<String>();
				list.add(keyword);
			}
			SearchHistoryStore.saveHistory(list);
		}
	}

	private final class SearchHistoryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action string must match the filter registered in onCreate. The broadcast's
			// keyword is shown in the box and then searched.
			if ("action_search_history_item_click".equals(intent.getAction())) {
				String keyword = intent.getStringExtra("keyword");
				showKeyword(keyword);
				search(keyword);
			}
		}
	}

	private final class SearchPagerAdapter extends FragmentPagerAdapter {
		private SearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			AppLog.info("SearchActivity", "SearchPagerAdapter getItem index:" + index);
			switch (index) {
			case 0:
				AppLog.info("SearchActivity", "getItem SearchUser");
				return SearchUserFragment.newInstance();

			case 1:
				AppLog.info("SearchActivity", "getItem SearchLabel");
				return SearchLabelFragment.newInstance();

			case 2:
				AppLog.info("SearchActivity", "getItem SearchFeed");
				return SearchFeedFragment.newInstance();

			case 3:
				AppLog.info("SearchActivity", "getItem SearchCircle");
				return SearchCircleFragment.newInstance();

			case 4:
				AppLog.info("SearchActivity", "getItem SearchTopic");
				return SearchTopicFragment.newInstance();
			default:
				// Only positions 0 to 4 exist, matching getCount and the five tabs.
				throw new UnsupportedOperationException();
			}
		}

		@Override
		public int getCount() {
			return 5;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The current page sees every result before the login-specific handling below.
		SearchBaseFragment fragment = (SearchBaseFragment) pagerAdapter.instantiateItem(viewPager, currentPage);
		fragment.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// result of a third-party login authorization
			case 32973:
				LoginManager.getInstance().onAuthorizeResult(requestCode, resultCode, data);
				// The share helper and its auth handler may be absent, so each is checked before
				// the callback.
				if (ShareHelper.getInstance() != null && ShareHelper.getInstance().getAuthHandler() != null) {
					ShareHelper.getInstance().getAuthHandler().authorizeCallBack(requestCode, resultCode, data);
				}
				break;
			default:
				break;
			}
		}
	}
}
