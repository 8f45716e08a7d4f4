/*
 * Shows a swipeable full-screen gallery of the photos passed in the launching intent, opening on
 * the page given by the "position" extra, with a top bar that holds a back button and a "current
 * of total" title. onCreate inflates the layout, wires the views and builds the pager, and the
 * position field follows the selected page so the title can be rebuilt. Tapping a page slides the
 * top bar up out of view by its 48dp height or brings it back, and any swipe brings it back.
 */
package cn.dradaria.neoshare.share;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.share.adapter.GifGalleryPagerAdapter;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.widget.NeoViewPager;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;

@Instrumented
public class GifGalleryActivity extends AbstractActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        GifGalleryPagerAdapter.OnPageClickListener {

    private View parentLayout;
    private View topLayout;

    private NeoViewPager viewPager;

    private ImageView backButton;
    private TextView titleView;

    private GifGalleryPagerAdapter adapter;
    /**
     * Zero-based index of the page shown; it is read from the intent, then overwritten in
     * onPageSelected.
     */
    private int position;
    /**
     * How far, in pixels, the top bar slides up to hide (48dp); only the animation callbacks read
     * it.
     */
    private int topLayoutHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.activity_gif_gallery);
        setStatusBarColor(XApplication.getXResource().getColor(R.color.black));
        initViews();
        setupPager();
        topLayoutHeight = CommonUtils.dipToPx(getContext(), 48);
		ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void setupPager() {
        // Without a "position" extra the pager opens on the first page.
        position = getIntent().getIntExtra("position", 0);
        ArrayList photos = getIntent().getParcelableArrayListExtra("photos");
        adapter = new GifGalleryPagerAdapter(getContext(), photos);
        adapter.setListener(this);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(position);
        updatePositionHint();
    }

    private void updatePositionHint() {
        // Turns the zero-based index into a one-based one, so index 2 of 5 photos fills the hint
        // with 3 and 5.
        titleView.setText(getString(R.string.preview_image_position_hint, position + 1, adapter.getCount()));
    }

    private void initViews() {
        parentLayout = findViewById(R.id.parent_layout);
        topLayout = findViewById(R.id.top_layout);
        backButton = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.title);
        viewPager = (NeoViewPager) findViewById(R.id.view_pager);

        // Taps on the root layout reach onClick, which acts only on the back button id, so they do
        // nothing here.
        parentLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public void onPageClick() {
        // The bar's translation doubles as its shown or hidden state: at 0 it animates to minus
        // topLayoutHeight over 300 ms at constant speed. Any other value, including one caught
        // mid-animation, sends it back to 0.
        if (topLayout.getTranslationY() == 0) {
            topLayout.animate().translationY(-topLayoutHeight).setDuration(300).setInterpolator(new LinearInterpolator());
        } else {
            topLayout.animate().translationY(0).setDuration(300).setInterpolator(new LinearInterpolator());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called many times during a swipe; the check stops the show animation from restarting
        // once the bar is back at 0. The position parameter shadows the field and is not used.
        if (topLayout.getTranslationY() != 0) {
            topLayout.animate().translationY(0).setDuration(300).setInterpolator(new LinearInterpolator());
        }
    }

    @Override
    public void onPageSelected(int position) {
		CrashTrail.getInstance().onPageSelectedEnter(position, this);
        this.position = position;
        updatePositionHint();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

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
