/*
 * Activity that shows album types as swipeable tabs over a ViewPager and opens on a chosen type.
 * The type list and target type arrive as parcelable intent extras. The pager adapter gets them
 * before the tab strip is bound, and the target page is selected last. A scroll listener on the
 * enclosing layout shows the "album" title in the bar only after the in-page title has scrolled
 * out of view. Lifecycle overrides report start, resume, pause, stop and finish to the
 * instrumentation agent around the usual calls.
 */
package cn.dradaria.neoshare.album.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.album.adapter.AlbumTypeCategoryPagerAdapter;
import cn.dradaria.neoshare.album.model.AlbumType;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.scrolllayout.ScrollableLayout;
import cn.dradaria.neoshare.view.tab.SlidingTabLayout;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class AlbumTypeCategoryActivity extends NeoBaseActivity {

    private ScrollableLayout scrollLayout;
    private TextView titleView;
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private AlbumTypeCategoryPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The trace starts before super.onCreate and ends at the end of onCreate, so the whole
        // setup is measured.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_type_category);
        showBackView();

        tabLayout = (SlidingTabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        scrollLayout = (ScrollableLayout) findViewById(R.id.scroll_view);
        titleView = (TextView) findViewById(R.id.content_title);
        titleView.setText(R.string.album);

        pagerAdapter = new AlbumTypeCategoryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setCustomTabView(R.layout.layout_tab_item_album, R.id.tab_text);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.ff4e4e));

        initData();
        setupScrollListener();
	ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void setupScrollListener() {
        // Example: with a title measuring 120px and 6dp at 18px, the bar title appears once
        // currentY reaches 102 and is cleared below that.
        scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                if (currentY >= titleView.getMeasuredHeight() - CommonUtils.dipToPx(getContext(), 6.0F)) {
                    setTitleText(R.string.album);
                } else {
                    setTitleText("");
                }
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        ArrayList<AlbumType> typeList = intent.getParcelableArrayListExtra("extra_album_type_list");
        AlbumType target = intent.getParcelableExtra("extra_album_type_target");
        // The adapter must hold the types before setViewPager, since the tab strip builds its tabs
        // from the pager's adapter at that call.
        pagerAdapter.updateData(typeList, target);
        tabLayout.setViewPager(viewPager);
        selectTargetType(typeList, target);
    }

    /**
     * Returns without changing the page when either extra is missing. Matching is by type id, not
     * object identity, and the first match wins.
     */
    private void selectTargetType(List<AlbumType> typeList, AlbumType target) {
        if(typeList == null || target == null){
            return;
        }
        int id = target.getTypeId();
        int index = -1;
        for (int i = 0; i < typeList.size(); i++) {
            AlbumType type = typeList.get(i);
            if(type.getTypeId() == id){
                index = i;
                break;
            }
        }
        // Selects page index + 1: a match at list position 2 selects page 3, and no match leaves
        // index at -1 and selects page 0.
        viewPager.setCurrentItem(index + 1);
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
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
    public void onStop() { 
        super.onStop(); 
        ActivityInfo.stopActivity();
    }
}
