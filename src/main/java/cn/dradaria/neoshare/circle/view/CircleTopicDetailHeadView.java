/*
 * Builds the header of a topic detail screen. The constructor inflates the layout. initHeader then
 * finds the child views, sizes the cover, master image and fading background to the cover height,
 * and sets this view's own height. setTopic fills in the cover, title, intro and circle name, and
 * applyScroll moves the images and fades the title as the content scrolls. initHeader must run
 * before setTopic, applyScroll or any click, because they use the views and activity it stores.
 * Clicking the circle name opens the circle detail screen, and clicking an editable cover opens a
 * picker that writes to the path returned by getImagePath. Both click paths first send the user to
 * login when login is required.
 */
package cn.dradaria.neoshare.circle.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.CircleTopicItem;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.stat.Statistics;
import cn.dradaria.neoshare.storage.StoragePaths;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.SetCoverWindow;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class CircleTopicDetailHeadView extends FrameLayout implements
		View.OnClickListener {
	private static final String TAG = CircleTopicDetailHeadView.class
			.getSimpleName();
	private CircleTopicItem topic;
	private ImageView coverImg;
	private ImageView masterImg;

	private TextView titleView;
	private CustomTextView introView;
	private CustomTextView circleName,circleName2;
	private ImageView nameArrow,name2Arrow;
	private RelativeLayout nameLayout,name2Layout;
	private LinearLayout headTitleLayout;

	private Activity activity;
	private int coverHeight, viewHeight;
	private String imagePath;
	private ImageView alphaBg;
	private Context context;

	public CircleTopicDetailHeadView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public CircleTopicDetailHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public CircleTopicDetailHeadView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	/**
	 * The layout is attached to this view, so the findViewById calls in initHeader search this
	 * view's own children.
	 */
	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.circle_topic_head_view, this, true);
	}

	/**
	 * Heights are truncated to int. This view must already have layout params, because
	 * getLayoutParams() returns null until it has them and the height assignment below would then
	 * throw.
	 */
	public final void initHeader(Activity activity, CircleTopicItem topic,
			float coverHeight, float viewHeight) {
		this.activity = activity;
		this.topic = topic;
		this.coverHeight = (int) coverHeight;
		this.viewHeight = (int) viewHeight;
		coverImg = (ImageView) findViewById(R.id.circle_topic_cover_img);
		coverImg.setOnClickListener(this);
		masterImg = (ImageView) findViewById(R.id.circle_topic_master_img);
		alphaBg = (ImageView) findViewById(R.id.image_alpha_bg);
		headTitleLayout = (LinearLayout) findViewById(R.id.circle_topic_headtitle);

		// introduction
		introView = (CustomTextView) findViewById(R.id.circle_topic_intro);

		// getIntro() must not return null, since trim() is called on it. A blank intro hides the
		// intro view and shrinks the spacing to dimen_240.
		if(TextUtils.isEmpty(this.topic.getIntro().trim())){
			introView.setVisibility(View.GONE);
			LayoutParams params = (LayoutParams) coverImg.getLayoutParams();
			params.bottomMargin = (int) XApplication.getXResource().getDimension(R.dimen.dimen_240);
			coverImg.setLayoutParams(params);
			LayoutParams params1 = (LayoutParams) masterImg.getLayoutParams();
			params1.bottomMargin = (int) XApplication.getXResource().getDimension(R.dimen.dimen_240);
			masterImg.setLayoutParams(params1);
			LayoutParams params2 = (LayoutParams) headTitleLayout.getLayoutParams();
			params2.height = (int) XApplication.getXResource().getDimension(R.dimen.dimen_240);
			headTitleLayout.setLayoutParams(params2);
		}
		titleView = (TextView) findViewById(R.id.circle_topic_title);

		circleName = (CustomTextView) findViewById(R.id.circle_name);
		circleName2 = (CustomTextView) findViewById(R.id.circle_name2);
		nameArrow = (ImageView) findViewById(R.id.name_arrow);
		name2Arrow = (ImageView) findViewById(R.id.name2_arrow);
		nameLayout = (RelativeLayout) findViewById(R.id.circle_namelayout);
		name2Layout = (RelativeLayout) findViewById(R.id.circle_name2layout);
		nameLayout.setOnClickListener(this);
		name2Layout.setOnClickListener(this);
		circleName.setOnClickListener(this);
		circleName2.setOnClickListener(this);
		nameArrow.setOnClickListener(this);
		name2Arrow.setOnClickListener(this);
		
		// The three views share one params object. Its bottomMargin replaces the margins set
		// above: dimen_240 when the intro is blank and dimen_540 otherwise.
		LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) this.coverHeight);
		params.height = (int) this.coverHeight;
		if(TextUtils.isEmpty(this.topic.getIntro().trim())) {
			params.bottomMargin = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_240);
		}else {
			params.bottomMargin = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_540);
		}
		params.gravity = Gravity.TOP;
		coverImg.setLayoutParams(params);
		masterImg.setLayoutParams(params);
		alphaBg.setLayoutParams(params);
		ViewGroup.LayoutParams viewParams = getLayoutParams();
		viewParams.height = this.viewHeight;
		setLayoutParams(viewParams);
	}

	/**
	 * Holds the path picked on the last editable-cover click, and null before any such click.
	 */
	public final String getImagePath() {
		return imagePath;
	}

	/**
	 * A null topic is ignored and the previous topic is kept.
	 */
	public final void setTopic(CircleTopicItem topic) {
		if (topic == null)
			return;
		this.topic = topic;

		ImageLoader imageLoader = ImageLoaderHolder.getImageLoader();
		XApplication.getContext();
		imageLoader.displayImage(topic.getCoverUrl(), coverImg,
				CommonUtils.getCoverDisplayOptions(), null);

		// When topFlag is 1, top_identity is put before the title and only characters 0 and 1 of
		// the combined text are coloured red.
		if (this.topic.getTopFlag() == 1) {
			String str = getResources().getString(R.string.string_with_tag, topic.getTitle());
			String topIdentity = getResources().getString(R.string.top_identity);
			SpannableString ss = new SpannableString(topIdentity + str);
			ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.color_light_red));
			ss.setSpan(span, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			titleView.setText(ss);
		}else {
			String str = getResources().getString(R.string.string_with_tag, topic.getTitle());
			titleView.setText(str);
		}
		introView.setContent(topic.getIntro());
		String name = this.topic.getCircleName();
		// An empty circle name hides both name rows.
		if(TextUtils.isEmpty(name)){
			nameLayout.setVisibility(View.GONE);
			name2Layout.setVisibility(View.GONE);
		}else{
			nameLayout.setVisibility(View.VISIBLE);
			name2Layout.setVisibility(View.GONE);
			circleName.setContent(name);
			// measure(0, 0) passes UNSPECIFIED specs, so each view reports its natural width. If
			// the title, name and arrow plus two dimen_36 paddings are wider than this view, the
			// name moves to the second row. For example, 600 + 200 + 40 + 72 = 912 is more than a
			// width of 900, so the second row is used. getWidth() is 0 before layout, so any
			// positive sum then picks the second row.
			titleView.measure(0, 0);
			circleName.measure(0, 0);
			nameArrow.measure(0, 0);
			int padding =(int)(2*XApplication.getXResource().getDimension(R.dimen.dimen_36));
			int commWidth = titleView.getMeasuredWidth()+circleName.getMeasuredWidth()+nameArrow.getMeasuredWidth()+padding;
			if(commWidth>this.getWidth()){
				nameLayout.setVisibility(View.GONE);
				name2Layout.setVisibility(View.VISIBLE);
				circleName2.setContent(name);
			}else{
				AppLog.d(TAG, "display in old line");
			}
		}
	}

	public final ImageView getCoverImg() {
		return coverImg;
	}

	/**
	 * A scroll at or below 0 resets the images. A positive scroll moves them down by half, so 300
	 * gives 150. flag runs from 0 to 1, and 0.4 gives a title alpha of 0.6 and a white background
	 * alpha of (int)(0.4 * 255) = 102.
	 */
	public final void applyScroll(int scroll, float flag) {
		if (scroll <= 0) {
			coverImg.setTranslationY(0);
			masterImg.setTranslationY(0);
		} else if (scroll > 0) {
			coverImg.setTranslationY(scroll / 2.0f);
			masterImg.setTranslationY(scroll / 2.0f);
		}
		titleView.setAlpha(1.0f - flag);
		alphaBg.setBackgroundColor(Color.argb((int) (flag * 255), 255, 255, 255));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.circle_name:
		case R.id.circle_namelayout:
		case R.id.name_arrow:
		case R.id.circle_name2layout:
		case R.id.name2_arrow:
		case R.id.circle_name2:
			// When login is required the login screen is started and navigation stops.
			if(checkLoginRequired()){
				return;
			}
			Statistics.circleDetail.onEvent();
			Intent intent = new Intent(activity,CircleDetailActivity.class);
			intent.putExtra("circle_id", topic.getCircleId());
			activity.startActivity(intent);
			break;
		case R.id.circle_topic_cover_img:
			if(checkLoginRequired()){
				return;
			}
			if (topic != null && topic.isCoverEditable()) {
				// The image directory is created if it is missing, and the file is named with the
				// current time in milliseconds plus ".jpg". The path is kept in imagePath so the
				// caller can read it back through getImagePath after the picker finishes.
				File dir = new File(StoragePaths.IMAGE_DIR);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				imagePath = dir.getAbsolutePath() + "/"
						+ System.currentTimeMillis() + ".jpg";
				SetCoverWindow picker = new SetCoverWindow(activity, null, imagePath);
				picker.show(coverImg);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true, after starting the login screen, when the user must log in first.
	 */
	private boolean checkLoginRequired(){
		boolean isNeedLogin = LoginHelper
				.isLoginRequired(XApplication.getContext());
		if (isNeedLogin) {
			CommonUtils.startLogin(activity);
		}
		return isNeedLogin;
	}
}
