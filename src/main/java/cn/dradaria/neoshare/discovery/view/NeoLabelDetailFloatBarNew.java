/*
 * Draws a floating bar with tab buttons, a back button and a post-count text, and animates the
 * buttons between two positions. setup must run before any other method, because it inflates the
 * layout and fills every view field. Tab and overlay clicks reach the TabListener as an index from
 * 0 to 2. showBar and hideBar toggle the shared shown flag and reuse one cached offset: showBar
 * slides the button group by offset and hides the count, and hideBar slides it back and shows the
 * count. Each call also moves click handling between the base buttons and their overlay twins.
 */
package cn.dradaria.neoshare.discovery.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.utils.CommonUtils;

public class NeoLabelDetailFloatBarNew extends LinearLayout implements
		View.OnClickListener {
	private Activity activity;

	public static interface TabListener {
		public void onTabSelected(int currentIndex);
	}

	private RelativeLayout layoutRoot;
	LinearLayout layoutButton;
	private RelativeLayout btn1;
	private RelativeLayout btn2;
	private TextView totalPostNum;
	private ImageView backButton;

	private ImageView gridButton;
	private ImageView cardButton;
	private ImageView timelineButton;
	private ImageView indicator3;

	private View contentView;
	private View overlayBtn1;
	private View overlayBtn2;
	private View overlayBtn3;

    private View statusBarOccupy;

	private TabListener listener;
	private AlphaAnimation fadeOutAnim;
	private TranslateAnimation slideOutAnim;
	private AlphaAnimation fadeInAnim;
	private TranslateAnimation slideInAnim;

	/**
	 * Starts false, so a hideBar before the first showBar does nothing, and repeated calls in the
	 * same direction return at once.
	 */
	private boolean shown;

	private BarMode mode;
	/**
	 * A value of 0 means not yet computed. It is worked out from measured widths on the first
	 * showBar or hideBar, so the bar must be laid out by then to get a nonzero shift.
	 */
	private float offset = 0;
	private RelativeLayout btn3;
	private boolean statusBarTranslucent = CommonUtils.isStatusBarTranslucent();

	public static enum BarMode {
		LABEL_DETAIL, PROFILE;
	}

	/**
	 * Inflates the bar layout into this view and wires every listener; the grid tab starts
	 * selected, and the overlays start non-clickable until showBar enables them.
	 */
	public final void setup(BarMode barMode, Activity activity,
			TabListener listener) {
		this.mode = barMode;
		this.activity = activity;
		this.listener = listener;
		this.contentView = LayoutInflater.from(this.activity).inflate(
				R.layout.neo_label_detail_float_bar, this, true);

		setOrientation(VERTICAL);
		setOnClickListener(this);

		this.layoutRoot = (RelativeLayout) this.contentView
				.findViewById(R.id.layout_root);
		this.layoutButton = (LinearLayout) this.contentView
				.findViewById(R.id.layout_button);
		this.btn1 = (RelativeLayout) this.contentView
				.findViewById(R.id.rl_btn_1);
		this.btn2 = (RelativeLayout) this.contentView
				.findViewById(R.id.rl_btn_2);
		this.totalPostNum = (TextView) this.contentView
				.findViewById(R.id.total_post_num);
		this.backButton = (ImageView) this.contentView
				.findViewById(R.id.iv_btn_back);
        this.statusBarOccupy = contentView.findViewById(R.id.occupy_status_bar);
		this.gridButton = (ImageView) this.contentView
				.findViewById(R.id.grid);
		gridButton.setSelected(true);
		this.cardButton = (ImageView) this.contentView
				.findViewById(R.id.card);
		this.timelineButton = (ImageView) this.contentView
				.findViewById(R.id.timeline);
		this.btn1.setOnClickListener(this);
		this.btn2.setOnClickListener(this);
		this.overlayBtn1 = contentView.findViewById(R.id.rl_btn_11);
		this.overlayBtn2 = contentView.findViewById(R.id.rl_btn_22);
		this.overlayBtn1.setOnClickListener(this);
		this.overlayBtn2.setOnClickListener(this);
		this.overlayBtn1.setClickable(false);
		this.overlayBtn2.setClickable(false);

		this.backButton.setOnClickListener(this);

        // The cast needs the spacer's parent to be a LinearLayout. The spacer takes the status bar
        // height only when the bar is translucent.
        if(statusBarTranslucent){
            LayoutParams layoutParams = (LayoutParams) statusBarOccupy.getLayoutParams();
            layoutParams.height = XApplication.getStatusBarHeight();
            statusBarOccupy.setLayoutParams(layoutParams);
        }
        // Only PROFILE mode finds btn3, overlayBtn3 and indicator3; in LABEL_DETAIL they stay
        // null, which is why later uses of them are guarded by a mode check.
        if (mode == BarMode.PROFILE) {
			// 1.显示 得三个按钮
			// 2.将第三个按钮的点击事件，给 覆盖的第三个按钮
			this.overlayBtn3 = contentView.findViewById(R.id.rl_btn_33);
			this.overlayBtn3.setVisibility(VISIBLE);
			this.overlayBtn3.setOnClickListener(this);
			this.overlayBtn3.setClickable(false);

			this.btn3 = (RelativeLayout) contentView.findViewById(R.id.rl_btn_3);
			this.btn3.setVisibility(VISIBLE);
			this.btn3.setOnClickListener(this);

			// 3.增加一个指针

			this.indicator3 = (ImageView) this.btn3
					.findViewById(R.id.tv_indicator_3);
		}
	}

	public NeoLabelDetailFloatBarNew(Context context) {
		super(context);
	}

	public NeoLabelDetailFloatBarNew(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NeoLabelDetailFloatBarNew(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onClick(View v) {
		// A tab button and its overlay twin report the same index. Clicks on the bar's own area
		// land in the default branch.
		switch (v.getId()) {
		case R.id.rl_btn_1:
		case R.id.rl_btn_11:
			if (this.listener != null) {
				this.listener.onTabSelected(0);
			}
			break;
		case R.id.rl_btn_2:
		case R.id.rl_btn_22:
			if (this.listener != null) {
				this.listener.onTabSelected(1);
			}
			break;
		case R.id.rl_btn_3:
		case R.id.rl_btn_33:
			if (this.listener != null) {
				this.listener.onTabSelected(2);
			}
			break;
		case R.id.iv_btn_back:
			if (this.activity != null) {
				activity.onBackPressed();
			}
			break;
		default:
			Logger.d("Click no event area.");
			break;
		}
	}

	/**
	 * Tab 2 touches timelineButton and indicator3 without a mode check, so it is valid only in
	 * PROFILE mode; values outside 0 to 2 change nothing.
	 */
	public final void selectTab(int tab) {
		if (tab == 0) {
			gridButton.setSelected(true);
			cardButton.setSelected(false);
			if (mode == BarMode.PROFILE) {
				timelineButton.setSelected(false);
				indicator3.setVisibility(GONE);
			}
		} else if (tab == 1) {
			gridButton.setSelected(false);
			cardButton.setSelected(true);
			if (mode == BarMode.PROFILE) {
				timelineButton.setSelected(false);
				indicator3.setVisibility(GONE);
			}
		} else if (tab == 2) {
			timelineButton.setSelected(true);
			indicator3.setVisibility(VISIBLE);
			gridButton.setSelected(false);
			cardButton.setSelected(false);
		}
	}

	public final void setTotalPostNum(String text) {
		this.totalPostNum.setText(text);
	}

	public final void showBar() {
		if (shown) {
			return;
		}

		shown = true;
		if (slideInAnim == null) {

			// Worked example: root width 720 gives 360; with layoutButton left at 400 and a button
			// width of 100, LABEL_DETAIL gives 360-400-100 = -140, and PROFILE subtracts another
			// half width to give -190, a shift to the left.
			if (offset == 0) {
				// Shift that centers the button group in the root layout.
				int leftTwoViewsWidth = layoutRoot.getWidth() / 2;
				// Now we should calculate the offset.
				int btnWidth = btn1.getWidth();
				if (mode == BarMode.LABEL_DETAIL) {
					offset = leftTwoViewsWidth - layoutButton.getLeft()
							- btnWidth;
				} else if (mode == BarMode.PROFILE) {
					offset = leftTwoViewsWidth - layoutButton.getLeft()
							- btnWidth - btnWidth / 2;
				}
			}
			Logger.d("ct-->float bar layout_button.getLeft()="
					+ layoutButton.getLeft() + "  offset=" + offset);
			// Fill-after keeps the group drawn at the shifted place once the 260 ms slide ends;
			// the animation is built once and reused on every later showBar.
			slideInAnim = new TranslateAnimation(0, offset, 0, 0);
			slideInAnim.setDuration(260);
			slideInAnim.setFillAfter(true);
			slideInAnim.setFillBefore(true);
			slideInAnim.setInterpolator(new DecelerateInterpolator());
			slideInAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					layoutButton.setScrollX(0);
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
		layoutButton.startAnimation(slideInAnim);
        if(statusBarTranslucent){
            statusBarOccupy.setVisibility(VISIBLE);
        }
        final View totalPost = this.totalPostNum;
		// After the 130 ms fade, the count is set to GONE so it stops taking space.
		if (fadeOutAnim == null) {
			fadeOutAnim = new AlphaAnimation(1, 0);
			fadeOutAnim.setDuration(130);
			fadeOutAnim.setFillAfter(true);
			fadeOutAnim.setFillBefore(true);
			fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					totalPost.setVisibility(GONE);
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
		totalPost.startAnimation(fadeOutAnim);

		// A view animation moves only the drawing, not the touch area, so the base buttons stop
		// taking clicks and the overlay views take them instead.
		btn1.setClickable(false);
		btn2.setClickable(false);
		overlayBtn1.setClickable(true);
		overlayBtn2.setClickable(true);
		if (mode == BarMode.PROFILE) {
			btn3.setClickable(false);
			overlayBtn3.setClickable(true);
		}
	}

	public final void hideBar() {
		if (!shown) {
			return;
		}

		shown = false;
		if (slideOutAnim == null) {
			// hideBar acts only after a showBar, so offset is normally set already; this branch
			// runs only if that earlier result was 0.
			if (offset == 0) {
				// Shift that centers the button group in the root layout.
				int leftTwoViewsWidth = layoutRoot.getWidth() / 2;
				// Now we should calculate the offset.
				int btnWidth = btn1.getWidth();
				if (mode == BarMode.LABEL_DETAIL) {
					offset = leftTwoViewsWidth - layoutButton.getLeft()
							- btnWidth;
				} else if (mode == BarMode.PROFILE) {
					offset = leftTwoViewsWidth - layoutButton.getLeft()
							- btnWidth - btnWidth / 2;
				}
			}
			Logger.d("ct-->float bar layout_root.getWidth()="
					+ layoutRoot.getWidth() + "   layout_btn.getWidth()="
					+ btn1.getWidth() + "  layout_button.getLeft()="
					+ layoutButton.getLeft() + "  offset=" + offset);
			// Runs from offset back to 0, so it mirrors slideInAnim and returns the group to its
			// layout position.
			slideOutAnim = new TranslateAnimation(offset, 0, 0, 0);
			slideOutAnim.setDuration(260);
			slideOutAnim.setFillAfter(true);
			slideOutAnim.setFillBefore(true);
			slideOutAnim.setInterpolator(new DecelerateInterpolator());
			slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					layoutButton.setScrollX(0);
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
		layoutButton.startAnimation(slideOutAnim);
        if (statusBarTranslucent){
            statusBarOccupy.setVisibility(GONE);
        }

        final View totalPost = totalPostNum;
		if (fadeInAnim == null) {
			fadeInAnim = new AlphaAnimation(0, 1);
			fadeInAnim.setDuration(520);
			fadeInAnim.setFillAfter(true);
			fadeInAnim.setFillBefore(true);
		}
		// The fade-out left the count GONE, so it must be made visible again before the 520 ms
		// fade-in can show it.
		totalPost.setVisibility(VISIBLE);
		totalPost.startAnimation(fadeInAnim);

		// Hands clicks back from the overlays to the base buttons, reversing showBar.
		btn1.setClickable(true);
		btn2.setClickable(true);
		overlayBtn1.setClickable(false);
		overlayBtn2.setClickable(false);
		if (mode == BarMode.PROFILE) {
			btn3.setClickable(true);
			overlayBtn3.setClickable(false);
		}
	}

}
