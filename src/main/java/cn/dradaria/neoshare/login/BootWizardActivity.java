/*
 * Shows a five-page swipeable introduction in a full-screen ViewPager with a dot indicator, and
 * leaves it for the welcome screen when the user swipes left on the last page. onCreate inflates
 * the pages once into guideViews, and both the pager adapter and the indicator take their page
 * count from that list. onPageSelected keeps currentPage in step with the pager, and onTouch reads
 * it to decide whether to track the gesture at all. Touch tracking carries touchDownX, lastTouchX
 * and swipedLeft across the down, move and up events of one gesture.
 */
package cn.dradaria.neoshare.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.dradaria.neoshare.BaseFragmentActivity;
import cn.dradaria.neoshare.DebugLog;
import cn.dradaria.neoshare.PrefsUtil;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.service.NetworkService;
import cn.dradaria.neoshare.view.GuideIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class BootWizardActivity extends BaseFragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnTouchListener {
	private NetworkService requestService;
	private ViewPager viewPager;

	private View guide1View;
	private View guide2View;
	private View guide3View;
	private View guide4View;
	private View guide5View;

	private GuideIndicatorView pageIndicator;
	private List<View> guideViews;

	private float density;

	/**
	 * Direction of the most recent move event: true when x decreased since the previous event,
	 * rewritten on every move.
	 */
	private boolean swipedLeft = false;
	private int touchDownX;
	private int lastTouchX;

	/**
	 * Index of the selected page, set only by onPageSelected; it starts at 0, which is the pager's
	 * first page.
	 */
	private int currentPage;

	/**
	 * Created on the main thread, so posted work runs there after the current touch event has been
	 * dispatched.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.boot_wizard);
		requestService = NetworkService.getInstance();

		density = getResources().getDisplayMetrics().density;
		viewPager = (ViewPager) findViewById(R.id.bw_viewpager);

		LayoutInflater inflater = LayoutInflater.from(this);

		guide1View = inflater.inflate(R.layout.guide1, null);
		guide2View = inflater.inflate(R.layout.guide2, null);
		guide3View = inflater.inflate(R.layout.guide3, null);
		guide4View = inflater.inflate(R.layout.guide4, null);
		guide5View = inflater.inflate(R.layout.guide5, null);

		guideViews = new ArrayList<View>();
		guideViews.add(guide1View);
		guideViews.add(guide2View);
		guideViews.add(guide3View);
		guideViews.add(guide4View);
		guideViews.add(guide5View);

		// The listener only observes: onTouch returns false, so the pager still receives every
		// event and pages normally.
		viewPager.setOnTouchListener(this);

		pageIndicator = (GuideIndicatorView) findViewById(R.id.pageindicator);
		GuideIndicatorView.IndicatorStyle style = new GuideIndicatorView.IndicatorStyle();
		// The dot count follows the page list, so a page added to guideViews also gets a dot.
		style.count = guideViews.size();
		style.index = 0;
		style.normalRes = R.drawable.page_normal;
		style.selectedRes = R.drawable.page_selected;
		pageIndicator.setStyle(style);

		PagerAdapter pagerAdapter = new PagerAdapter() {
			@Override
			public final boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public final int getCount() {
				return BootWizardActivity.this.guideViews.size();
			}

			// Pages are inflated once and reused: the stored view is attached and returned as the
			// page key, isViewFromObject matches it by identity, and destroyItem only detaches it.
			@Override
			public final Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(
						BootWizardActivity.this.guideViews.get(position));
				return BootWizardActivity.this.guideViews.get(position);
			}

			@Override
			public final void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(BootWizardActivity.this.guideViews
						.get(position));
			}
		};

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener((ViewPager.OnPageChangeListener) this);

	}

	@Override
	public final void onPageScrollStateChanged(int i) {
	}

	@Override
	public final void onPageScrolled(int i, float f, int offsetPixels) {
	}

	@Override
	public final void onPageSelected(int pos) {
		pageIndicator.setCurrentPage(pos);
		currentPage = pos;

	}

	@Override
	public void onBackPressed() {
		// Back goes to the home screen instead of finishing, so the wizard stays in its task and
		// the completion flag is not written.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startActivity(startMain);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		DebugLog.log("jhf", "-------------->onTouch event" + event.getAction());
		DebugLog.log("jhf", "-------------->onTouch x" + event.getX());

		// Only a left swipe on the last page leaves the wizard
		if (currentPage != guideViews.size() - 1) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = (int) event.getX();
			lastTouchX = touchDownX;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int upX = (int) event.getX();
			// Leaving needs both a net leftward travel of more than 50 pixels from down to up and
			// a last move that went left; for example, down at x=400 and up at x=320 gives 80 >
			// 50, but if the final move drifted right, swipedLeft is false and nothing happens.
			if ((touchDownX - upX) > (50) && swipedLeft) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						DebugLog.log("jhf", "------------>requestVisitorLogin");
						Intent intent = new Intent(BootWizardActivity.this,
								WelcomeActivity.class);
						BootWizardActivity.this.startActivity(intent);
						// Records completion as a true boolean under boot_wizard_key in the
						// cn.dradaria.neoshare preferences.
						PrefsUtil.putBooleanIn(BootWizardActivity.this,
								"cn.dradaria.neoshare", "boot_wizard_key", true);
						BootWizardActivity.this.finish();
						// The fade pair is requested right after finish so it replaces the default
						// transition.
						BootWizardActivity.this.overridePendingTransition(
								R.anim.splash_fade_in, R.anim.splash_fade_out);

					}
				});

			}

			break;
		case MotionEvent.ACTION_MOVE:
			int moveX = (int) event.getX();
			if ((moveX - lastTouchX) < 0) {
				swipedLeft = true;
			} else {
				swipedLeft = false;
			}
			lastTouchX = moveX;
			break;
		}
		return false;
	}

}
