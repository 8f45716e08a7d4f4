/*
 * Shows the photos of one label as two swipeable tabs, newest and hottest, each a
 * PhotoListFragment. The Label comes serialized in the "label" extra and must be present before
 * initView runs, since the title, the share button and both fragments read it. The TabView and the
 * AdvancedViewPager are linked through LabelPageChangeListener and LabelTabSelectedListener, both
 * built with this activity. A label whose id is "22" gets no share button, and its fragments are
 * created with 6 instead of 1 as the first argument.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.share.NewMultiGetPicDialogActivity;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.view.TabView;

import com.dradaria.photoview.AdvancedViewPager;

/**
 * 标签下最新、最热照片显示的Activity
 */
public class LabelPhotoListActivity extends AbstractActivity {

	private Label label;
	private PhotoListPagerAdapter photoPagerAdapter;
	TabView tabView;
	AdvancedViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener = new LabelPageChangeListener(this);

	private TabView.OnTabSelectedListener tabListener = new LabelTabSelectedListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.label_photo_list);
		Intent intent = getIntent();
		label = (Label) intent.getSerializableExtra("label");

		initView();
	}

	private void initView() {
		this.showBackView();
		if (!label.getLabelId().equals("22")) {
			this.showShareView();
		}

		this.setTitleText(label.getLabelName());
		viewPager = (AdvancedViewPager) findViewById(R.id.main_view_pager);

		photoPagerAdapter = new PhotoListPagerAdapter(getSupportFragmentManager());
		// With only two pages, this limit keeps both fragments attached, so switching tabs does
		// not recreate them.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(photoPagerAdapter);
		viewPager.setOnPageChangeListener(pageChangeListener);

		tabView = (TabView) findViewById(R.id.tabView);
		// The tab count comes from the adapter (2) and the titles from label_tab_texts, so the
		// array needs at least two entries. Starting at index 0 matches the ViewPager's initial
		// page.
		TabView.Builder builder = new TabView.Builder(this)
				.setCount(photoPagerAdapter.getCount()).setCurrentIndex(0).setNormalColor(
						getResources().getColor(R.color.light_gray)).setSelectedColor(
						getResources().getColor(R.color.main_red)).setTextSize(
						getResources().getDimensionPixelSize(
								R.dimen.medium_text_size)).setTitles(
						getResources().getStringArray(R.array.label_tab_texts));
		tabView.setup(builder);
		tabView.setOnTabSelectedListener(tabListener);
	}

	@Override
	protected void onShareClick() {
		if (LoginUtils.isLoggedIn(getApplicationContext())) {
			AppUtils.startShare(this);
		} else {
			Intent choise = new Intent();
			choise.setClass(getApplicationContext(), NewMultiGetPicDialogActivity.class);
			// The picker receives the label's id and name as extras.
			choise.putExtra("label_id", label.getLabelId());
			choise.putExtra("label_name", label.getLabelName());
			startActivity(choise);
		}
	}

	private class PhotoListPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

		public PhotoListPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter calls this once per position and keeps the fragment afterwards.
		 * Position 0 requests "newest" and position 1 requests "hotest"; any other position
		 * throws, which the fixed count of 2 prevents.
		 */
		@Override
		public Fragment getItem(int arg0) {
			Logger.debug("rtan", "PhotoListPagerAdapter getItem");
			PhotoListFragment fragment;
			switch (arg0) {
			case 0:
				if ("22".equals(label.getLabelId())) {
					fragment = PhotoListFragment.newInstance(6, label,
							"newest");

				} else {
					fragment = PhotoListFragment.newInstance(
							1, label,
							"newest");
				}
				Logger.debug("rtan", "getItem hot");
				break;
			case 1:
				if ("22".equals(label.getLabelId())) {
					fragment = PhotoListFragment.newInstance(6, label,
							"hotest");

				} else {
					fragment = PhotoListFragment.newInstance(
							1, label,
							"hotest");
				}
				Logger.debug("rtan", "getItem new");
				break;
			default:
				throw new UnsupportedOperationException();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Fixed at 2, which must match both the cases in getItem and the tab titles.
			return 2;
		}
	}
}
