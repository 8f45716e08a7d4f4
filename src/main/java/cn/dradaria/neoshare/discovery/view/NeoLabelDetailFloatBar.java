/*
 * A header bar with two tab buttons, a back button and a post-count label reports tab taps to a
 * listener and slides its button row into place. Callers must call init first: it inflates the
 * layout into this view and looks up each child, and in centered mode it pins the button row to
 * the horizontal center. Taps on the tab buttons send tab id 1 or 2 to the listener, while
 * selectTab only changes which icon and indicator look selected, so the caller keeps the two in
 * step. slideInButtons acts only in centered mode and slideOutButtons only when not centered, and
 * each builds its animation once from the sizes laid out at its first call.
 */
package cn.dradaria.neoshare.discovery.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.util.AppUtils;

public class NeoLabelDetailFloatBar extends LinearLayout implements
		View.OnClickListener {

	/**
	 * Receives 1 for the first tab button and 2 for the second, from onClick.
	 */
	public interface FloatBarListener {
		void onTabSelected(int tabId);
	}

	/**
	 * In centered mode, LABEL_DETAIL shows the back button and hides the count, and makes
	 * slideInButtons fade the back button in.
	 */
	public enum FloatBarType {
		LABEL_DETAIL, PROFILE
	}

	private FloatBarListener tabListener;
	private Activity activity;
	private View rootView;
	private RelativeLayout rootLayout;
	private RelativeLayout btn1Layout;
	private RelativeLayout btn2Layout;
	private LinearLayout buttonLayout;
	private ImageView indicator1;
	private ImageView indicator2;
	private ImageView gridIcon;
	private ImageView cardIcon;
	private ImageView bgBottom;
	private ImageView btnBack;
	private TextView totalPostNum;
	/**
	 * Chosen in init; decides whether the button row is centered and which of the two slide
	 * methods does anything.
	 */
	private boolean centered;
	private FloatBarType mode;

	private AlphaAnimation fadeInAnim;
	private TranslateAnimation slideInAnim;
	private TranslateAnimation slideOutAnim;
	/**
	 * Pixel distance the button row starts away from its resting place; it is computed at the
	 * first slide call and then kept with the cached animation.
	 */
	private float offset;
	/**
	 * 12dp converted to pixels, used as the left gap the centered row starts from when it slides
	 * in.
	 */
	private int margin;

	public NeoLabelDetailFloatBar(Context context) {
		super(context);
	}

	public NeoLabelDetailFloatBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NeoLabelDetailFloatBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run before any other public method, since every child view field stays null until the
	 * lookups below; the layout is inflated straight into this view.
	 */
	public final void init(FloatBarType mode, Activity activity,
						   FloatBarListener tabListener, boolean centered) {
		this.mode = mode;
		this.activity = activity;
		this.tabListener = tabListener;
		this.centered = centered;
		this.margin = AppUtils.dipToPx(this.activity, 12f);

		rootView = LayoutInflater.from(this.activity).inflate(
				R.layout.neo_label_detail_float_bar, this, true);
		setOrientation(LinearLayout.VERTICAL);

		rootLayout = (RelativeLayout) rootView.findViewById(R.id.layout_root);
		buttonLayout = (LinearLayout) rootView
				.findViewById(R.id.layout_button);
		btn1Layout = (RelativeLayout) rootView.findViewById(R.id.rl_btn_1);
		btn2Layout = (RelativeLayout) rootView.findViewById(R.id.rl_btn_2);
		totalPostNum = (TextView) rootView
				.findViewById(R.id.total_post_num);
		btnBack = (ImageView) rootView.findViewById(R.id.iv_btn_back);
		indicator1 = (ImageView) rootView.findViewById(R.id.tv_indicator_1);
		indicator2 = (ImageView) rootView.findViewById(R.id.tv_indicator_2);
		bgBottom = (ImageView) rootView.findViewById(R.id.iv_bg_bottom);
		gridIcon = (ImageView) rootView.findViewById(R.id.grid);
		// The grid icon starts selected, matching tab 1 as the default.
		gridIcon.setSelected(true);
		cardIcon = (ImageView) rootView.findViewById(R.id.card);

		btn1Layout.setOnClickListener(this);
		btn2Layout.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		
		// In PROFILE mode centering moves only the row; the back button and count keep their
		// layout defaults.
		if(this.centered){
			RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			buttonLayout.setLayoutParams(lp);
			
			if(mode==FloatBarType.LABEL_DETAIL){
				btnBack.setVisibility(View.VISIBLE);
				totalPostNum.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A null listener or activity makes the matching tap do nothing.
		int id = v.getId();
		if (id == R.id.rl_btn_1) {
			if (tabListener != null) {
				tabListener.onTabSelected(1);
			}
		} else if (id == R.id.rl_btn_2) {
			if (tabListener != null) {
				tabListener.onTabSelected(2);
			}

		} else if (id == R.id.iv_btn_back) {
			if (activity != null) {
				activity.onBackPressed();
			}
		}
	}

	/**
	 * Ids other than 1 or 2 leave the look unchanged, and the listener is not called here.
	 */
	public final void selectTab(int tabId) {
		if (tabId == 1) {
			this.gridIcon.setSelected(true);
			this.cardIcon.setSelected(false);
			indicator1.setVisibility(View.VISIBLE);
			indicator2.setVisibility(View.GONE);
		} else if (tabId == 2) {
			this.gridIcon.setSelected(false);
			this.cardIcon.setSelected(true);
			indicator1.setVisibility(View.GONE);
			indicator2.setVisibility(View.VISIBLE);
		}
	}

	public final void showBgBottom() {
		this.bgBottom.setVisibility(View.VISIBLE);
	}

	public final void setTotalPostNum(String num) {
		totalPostNum.setText(num);

	}

	/**
	 * One fade of 520 ms is built on first use and shared; fill before and after keep the view
	 * transparent until it starts and opaque after it ends.
	 */
	private void fadeIn(View v) {
		if (fadeInAnim == null) {
			fadeInAnim = new AlphaAnimation(0, 1f);
			fadeInAnim.setDuration((int) (260 * 2));
			fadeInAnim.setFillAfter(true);
			fadeInAnim.setFillBefore(true);
		}
		v.startAnimation(fadeInAnim);
	}

	/**
	 * offset is the row's left minus the margin, and starting at -offset puts the row's left edge
	 * at the margin. Example: left 300 px, margin 36 px gives offset 264, so the row starts at 36
	 * px and glides to 300. It needs a finished layout, because the result is cached.
	 */
	public final void slideInButtons() {
		if (centered) {
			if (slideInAnim == null) {
				offset =  buttonLayout
						.getLeft() - margin;
				AppLog.debug("ct-->float bar layout_button.getLeft()="
						+ buttonLayout.getLeft() + "  offset=" + offset);
				slideInAnim = new TranslateAnimation(-offset, 0, 0, 0);
				slideInAnim.setDuration(260);
				slideInAnim.setFillAfter(true);
				slideInAnim.setFillBefore(true);
				slideInAnim.setInterpolator(new DecelerateInterpolator());
			}
			buttonLayout.startAnimation(slideInAnim);
			if (mode == FloatBarType.LABEL_DETAIL) {
				fadeIn(btnBack);
			}
		}
	}

	/**
	 * Starting shifted by offset puts the row's left at half the root width minus the first
	 * button's width, so that button's right edge sits at the center. Example: root 1080, button
	 * 200, left 24 gives 540 - 200 - 24 = 316, so the row starts at 340 and eases back to 24.
	 */
	public final void slideOutButtons() {
		if (!centered) {
			if (slideOutAnim == null) {
				offset =  rootLayout.getWidth() / 2
						- btn1Layout.getWidth()-
						 buttonLayout.getLeft() ;
				AppLog.debug("ct-->float bar layout_root.getWidth()="
						+ rootLayout.getWidth() + "   layout_btn.getWidth()="
						+ btn1Layout.getWidth() + "  layout_button.getLeft()="
						+ buttonLayout.getLeft() + "  offset=" + offset);
				slideOutAnim = new TranslateAnimation(offset, 0, 0, 0);
				slideOutAnim.setDuration(260);
				slideOutAnim.setFillAfter(true);
				slideOutAnim.setFillBefore(true);
				slideOutAnim.setInterpolator(new DecelerateInterpolator());
			}
			buttonLayout.startAnimation(slideOutAnim);
			fadeIn(totalPostNum);
		}
	}
}
