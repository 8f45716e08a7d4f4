/*
 * Shows the photos of one label, passed in the launching intent under "label", as two swipeable
 * pages kept in step with a tab strip, and lets signed-in users share into that label. onCreate
 * reads the label before initView because initView and the pager adapter both read it. Label id
 * "22" gets no share button, and its page fragments are built with 6 as the first argument instead
 * of 1. Both pages use the same label and differ only in the sort string, "newest" on page 0 and
 * "hotest" on page 1.
 */
package cn.dradaria.neoshare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import cn.dradaria.neoshare.discovery.Label;
import cn.dradaria.neoshare.discovery.PhotoListFragment;
import cn.dradaria.neoshare.login.util.LoginStateChecker;
import cn.dradaria.neoshare.share.NewMultiGetPicDialogActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.TabView;

import com.dradaria.photoview.AdvancedViewPager;

public class LabelPhotoListActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.label_photo_list);

        // Must run before initView, which calls label.getLabelId() at once; a missing extra gives
        // null here and fails there.
        label = (Label) getIntent().getSerializableExtra("label");
        initView();
    }

    private void initView() {
        showBackView();
        if (!label.getLabelId().equals("22")) {
            showShareView();
        }
        setTitleText(label.getLabelName());
        pager = (AdvancedViewPager) findViewById(R.id.main_view_pager);
        pagerAdapter = new PhotoListPagerAdapter(getSupportFragmentManager());
        // With only two pages, a limit of 2 keeps both fragments alive once created, so swiping
        // back does not rebuild them.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pageChangeListener);

        tabView = (TabView) findViewById(R.id.tabView);

        // The tab count comes from the adapter (2), so tabs and pages stay the same length; index
        // 0 is selected to match the pager's first page.
        TabView.TabViewBuilder builder = new TabView.TabViewBuilder(this)
                .setTabCount(pagerAdapter.getCount())
                .setSelectedIndex(0)
                .setNormalColor(getResources().getColor(R.color.light_gray))
                .setSelectedColor(getResources().getColor(R.color.main_red))
                .setTextSize(getResources().getDimensionPixelSize(R.dimen.medium_text_size))
                .setTabTexts(getResources().getStringArray(R.array.label_tab_texts));

        tabView.init(builder);
        tabView.setTabViewListener(tabListener);
    }

    /**
     * Field initializers run when the activity is constructed, so both listeners exist before
     * initView attaches them; each is given this activity.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new LabelPageChangeListener(this);

    private TabView.TabViewListener tabListener = new LabelTabViewListener(this);

    AdvancedViewPager pager;
    private PhotoListPagerAdapter pagerAdapter;
    TabView tabView;
    private Label label;

    @Override
    protected void onShareClick() {
        // A user who still needs to log in is sent to login instead; otherwise the picker opens
        // with the label's id and name as extras.
        if (LoginStateChecker.needsLogin(getApplicationContext())) {
            CommonUtils.startLogin(LabelPhotoListActivity.this);
        } else {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), NewMultiGetPicDialogActivity.class);
            intent.putExtra("label_id", label.getLabelId());
            intent.putExtra("label_name", label.getLabelName());
            startActivity(intent);
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only for a position that has no fragment in the fragment
     * manager yet.
     */
    private class PhotoListPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public PhotoListPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            Fragment fragment;
            DebugLog.debug("jdoe", "PhotoListPagerAdapter getItem");
            switch (index) {
                case 0: {
                    // Example: label id "22" on page 0 gives newInstance(6, label, "newest"); any
                    // other id gives newInstance(1, label, "newest").
                    fragment = "22".equals(label.getLabelId()) ? PhotoListFragment.newInstance(6, label, "newest")
                            : PhotoListFragment.newInstance(1, label, "newest");
                    DebugLog.debug("jdoe", "getItem hot");
                    return fragment;
                }

                case 1: {
                    fragment = "22".equals(label.getLabelId()) ? PhotoListFragment.newInstance(6, label, "hotest")
                            : PhotoListFragment.newInstance(1, label, "hotest");
                    DebugLog.debug("jdoe", "getItem new");
                    return fragment;
                }
            }
            // Reached only for an index other than 0 or 1, which getCount of 2 keeps the pager
            // from requesting.
            throw new UnsupportedOperationException();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
