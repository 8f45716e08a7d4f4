/*
 * Shows expert reviews as a list whose header is a ViewPager of expert introductions with a
 * sliding TabIndicator, followed by reviewed works; each row shows the expert, the cover photo,
 * the author, the time and the comment. onCreate creates the empty lists and the views, then sends
 * two requests through RequestManager: one for expert info and one for the first page of reviewed
 * works. Both requests are answered by requestCallback. refresh, loadMore and onNewIntent set
 * refreshMode before resending requests. Both adapters read the shared expertList and reviews
 * lists directly, so these lists must exist before the adapters are attached.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.rebuild.LoginUtils;
import cn.dradaria.neoshare.message.data.MessageManager;
import cn.dradaria.neoshare.profile.ExpertHomePageActivity;
import cn.dradaria.neoshare.service.RequestManager;
import cn.dradaria.neoshare.service.http.HttpCallback;
import cn.dradaria.neoshare.share.NewMultiGetPicDialogActivity;
import cn.dradaria.neoshare.share.ShareFeedNewActivity;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.AppUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.TimeUtils;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.TabIndicator;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshBase;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView.RefreshListener;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 达人评测主页
 * 
 */
public class ExpertReviewActivity extends AbstractActivity implements
		View.OnClickListener {

	/**
	 * Tells a full reload (refresh) apart from fetching the next page of reviews (loadmore); each
	 * path that sends requests sets it first.
	 */
	enum freshMode {
		refresh, loadmore
	};

	/**
	 * Index of the expert page last selected in the header ViewPager, kept up to date by
	 * onPageSelected.
	 */
	int currentPage = 0;
	
	LoadingView loadingView;
	PullToRefreshListView listView;
	
	PagerAdapter expertPagerAdapter;
	
	/**
	 * Reviewed works shown by reviewAdapter, one row per entry; loadMore derives the next page
	 * from its size.
	 */
	List<ExpertReview> reviews;
    ReviewedWorkAdapter reviewAdapter;
	/**
	 * Experts shown one per page by expertPagerAdapter; its size also sets the indicator width in
	 * updateIndicator.
	 */
	List<Expert> expertList;
	TabIndicator indicator;
	
    private LayoutInflater mInflater;
    private RequestManager mRequestManager;

	private View mHeaderView;

	private ViewPager mViewPager;
	freshMode refreshMode = freshMode.refresh;
	private RefreshListener refreshListener = new ExpertRefreshListener(this);

	/**
	 * Built with this activity when the fields are initialised, so it already exists when onCreate
	 * sends the first requests.
	 */
	HttpCallback requestCallback = new ExpertRequestCallback(this);
	
	Handler mHandler = new ExpertReviewHandler(this);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experts_review_layout);
		mRequestManager = RequestManager.INSTANCE;
		// initData must run before initViews, because the header inflation uses mInflater and both
		// adapters read expertList and reviews as soon as they are attached.
		initData();
		initViews();
		// Both requests ask for page 1 and share requestCallback, while refreshMode keeps its
		// initial refresh value.
		requestExpertInfo(1);
		requestReviewedWorks(1);
		// Stores true under this status key every time the screen is created, as onNewIntent also
		// does for its reload path.
		MessageManager.INSTANCE.saveStatus("pre_key_has_new_experts_and_comments", true);
	}

	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		// setIntent makes later getIntent calls return this intent rather than the one that first
		// launched the activity.
		setIntent(i);

		// Only this action triggers a reload; any other intent is just stored.
		if ("NEW_EXPERTS_OR_COMMENTS"
				.equals(i.getAction())) {
			MessageManager.INSTANCE.saveStatus("pre_key_has_new_experts_and_comments", true);
			refreshMode = freshMode.refresh;
			this.requestExpertInfo(1);
			this.requestReviewedWorks(1);
		}

	}

	private void initData() {
		mInflater = getLayoutInflater();

		expertList = new ArrayList<Expert>();
		reviews = new ArrayList<ExpertReview>();
	}

	private void initViews() {
		setOprBtnText(R.string.contribute);
		showBackView();
		setTitleText(R.string.expert_review);

		loadingView = (LoadingView) findViewById(R.id.expert_loadview);
		loadingView.setVisibility(View.VISIBLE);
		listView = (PullToRefreshListView) findViewById(R.id.refresh_view);
		listView.setOnRefreshListener(refreshListener);
		// The pull gesture is limited to the start of the list; loading more is switched on
		// separately by enableLoadMore.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.enableLoadMore();
		
		mHeaderView = mInflater.inflate(R.layout.experts_viewpager, null);
		// The expert pager is added as a list header before setAdapter, which older ListView
		// versions require, so it scrolls together with the reviews.
		listView.addHeaderView(mHeaderView);
		reviewAdapter = new ReviewedWorkAdapter();

		listView.setAdapter(reviewAdapter);
		mViewPager = (NeoViewPager) mHeaderView
				.findViewById(R.id.experts_viewpager);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int i) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Passes the page index and the fraction scrolled into updateIndicator, so the
				// indicator moves continuously during a swipe rather than jumping per page.
				updateIndicator(arg0, arg1, expertList.size());
			}

			@Override
			public void onPageSelected(int position) {
				Logger.info("jdoe", "onPageSelected " + position);
				currentPage = position;
			}

		});

		expertPagerAdapter = new ExpertPagerAdapter();
		mViewPager.setAdapter(expertPagerAdapter);
		indicator = (TabIndicator) mHeaderView.findViewById(R.id.experts_indicater);
		indicator.setIndicatorColor(this.getResources().getColor(R.color.light_gray));

	}

	
	/**
	 * The 8 passed here matches the 8 that requestReviewedWorks sends with each request; keep the
	 * two in step.
	 */
	final void loadMore() {
		Logger.info("jdoe", "loadMore");
		refreshMode = freshMode.loadmore;
		requestReviewedWorks(AppUtils.getNextPage(reviews.size(), 8));
	}

	/**
	 * Reloads the experts and the first page of reviews, the same two requests that onCreate
	 * sends.
	 */
	protected void refresh() {
		Logger.info("jdoe", "onRefresh");
		refreshMode = freshMode.refresh;
		requestExpertInfo(1);
		requestReviewedWorks(1);
	}


	class ReviewedWorkAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return reviews.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView and its ReviewItemHolder when one is given. The click listeners are
		 * set again on every call because each one captures the item for this position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ExpertReview item = reviews.get(position);
			ReviewItemHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.reviewed_work_item,
						null);
				holder = new ReviewItemHolder();
				holder.avatar = (CircleView) convertView
						.findViewById(R.id.expert_photo);
				holder.reviewImage = (ImageView) convertView
						.findViewById(R.id.review_photo);
				holder.expertNameView = (TextView) convertView.findViewById(R.id.expert_name);
				holder.expertJobView = (TextView) convertView.findViewById(R.id.expert_job);
				
				holder.authorNameView = (TextView) convertView.findViewById(R.id.author_name);
				holder.createTimeView = (TextView) convertView.findViewById(R.id.create_time);
				holder.reviewContentView = (TextView) convertView.findViewById(R.id.expert_review_content);
				holder.photoProgressView = (LoadingView) convertView.findViewById(R.id.review_photo_progressView);
				// Progress drawables are set only when a row is first inflated; recycled rows keep
				// them.
				holder.photoProgressView.setLoadingDrawable(R.drawable.nubia_res_spinner_48_inner_holo);
				holder.photoProgressView.setFailedDrawable(R.drawable.failed_1);

				convertView.setTag(holder);
			} else {
				holder = (ReviewItemHolder) convertView.getTag();
			}
			convertView.findViewById(R.id.expert_area).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

	        		UmengEventTracker.ExpertReviewEvents.openExpert();
				
					Intent intent = new Intent(ExpertReviewActivity.this, ExpertHomePageActivity.class);
					intent.putExtra("expert", item.getExpert());
				    ExpertReviewActivity.this.startActivity(intent);
					
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

	        		UmengEventTracker.ExpertReviewEvents.openReviewedWork();
				
					openFeedDetail(item);
				}
			});
			

			// Clears the images a recycled row held, so the previous item's pictures do not show
			// while the new ones load.
			holder.reviewImage.setImageBitmap(null);
			holder.avatar.setImageBitmap(null);
			bindItem(holder, item);
			return convertView;
		}

		/**
		 * The cover image's listener drives photoProgressView: it shows loading on start, hides on
		 * success and shows the failure text on error, while a cancelled load leaves it unchanged.
		 * The avatar loads without a listener, and the text fields come from the review's expert
		 * and feed.
		 */
		private void bindItem(final ReviewItemHolder holder, final ExpertReview item) {
			ImageLoader imageLoader = ImageLoaderHolder.getInstance();
			imageLoader.displayImage(item.getFeed().getCover().getDetailPath(), holder.reviewImage, AppUtils.getReviewImageOptions(ExpertReviewActivity.this),
					new ImageLoadingListener() {

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {

						}

						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap arg2) {

							holder.photoProgressView.hideLoading();
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
							holder.photoProgressView.showFailed(ExpertReviewActivity.this.getString(R.string.load_image_failed));
						}

						@Override
						public void onLoadingStarted(String arg0, View arg1) {
							holder.photoProgressView.showLoading();
						}
					});
			imageLoader.displayImage(item.getExpert().getAvatarUrl(), holder.avatar, AppUtils.getAvatarOptions(ExpertReviewActivity.this));
			holder.expertNameView.setText(item.getExpert().getName());
			holder.expertJobView.setText(item.getExpert().getTitle());
			holder.authorNameView.setText(item.getFeed().getAuthor().getNickname());
			String time = TimeUtils.formatTime(item.getFeed().getCreateTime(), ExpertReviewActivity.this);
			holder.createTimeView.setText(time);
			holder.reviewContentView.setText(item.getComment());
			
		}
		
		class ReviewItemHolder {
			CircleView avatar;
			TextView expertNameView;
			TextView expertJobView;
			TextView authorNameView;
			TextView createTimeView;
			ImageView reviewImage;
			TextView reviewContentView;
			LoadingView photoProgressView;
		}

	}

	/**
	 * Inflates one introduction view per expert. instantiateItem adds that view to the ViewPager
	 * and returns the view itself, which is why isViewFromObject compares by identity.
	 */
	class ExpertPagerAdapter extends PagerAdapter {
		public ExpertPagerAdapter() {
		}

		@Override
		public int getCount() {
			return expertList.size();
		}

		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View view, int position) {
			View expertView = mInflater.inflate(
					R.layout.expert_introduction_item, null);
			bindExpertIntro(expertView, expertList.get(position), position);
			((ViewPager) view).addView(expertView);
			return expertView;
		}

		/**
		 * Null fields are skipped, leaving the layout's default content. The preview arrow is
		 * hidden on the first page and the next arrow on the last; with a single expert, both are
		 * hidden.
		 */
		private void bindExpertIntro(View view, final Expert expert, int position) {

			CircleView photoView = (CircleView) view
					.findViewById(R.id.expert_photo);
			if (expert.getAvatarUrl() != null) {
				ImageLoader imageLoader = ImageLoaderHolder.getInstance();
				imageLoader.displayImage(expert.getAvatarUrl(), photoView, AppUtils.getAvatarOptions(ExpertReviewActivity.this), null);
			}
			TextView nameView = (TextView) view
					.findViewById(R.id.expert_name);
			if (expert.getName() != null) {
				nameView.setText(expert.getName());
			}

			TextView titleView = (TextView) view
					.findViewById(R.id.expert_title);
			if (expert.getTitle() != null) {
				titleView.setText(expert.getTitle());
			}

			TextView introView = (TextView) view
					.findViewById(R.id.expert_introduction);
			if (expert.getIntroduction() != null) {
				// The monospace italic style is applied only when an introduction is present.
				introView.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
				introView.setText(expert.getIntroduction());
			}
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

	        		UmengEventTracker.ExpertReviewEvents.openExpert();
				
					Intent intent = new Intent(ExpertReviewActivity.this, ExpertHomePageActivity.class);
					intent.putExtra("expert", expert);
				    ExpertReviewActivity.this.startActivity(intent);
					
				}
			});
			
			ImageView previewView = (ImageView) view.findViewById(R.id.preview);
			ImageView nextView = (ImageView) view.findViewById(R.id.next);
			if(position == 0){
				previewView.setVisibility(View.GONE);
			}else{
				previewView.setVisibility(View.VISIBLE);
				previewView.setImageResource(R.drawable.icon_preview_normal);
			}
			
			if(position == expertList.size() - 1){
				nextView.setVisibility(View.GONE);
			}else{
				nextView.setVisibility(View.VISIBLE);
				nextView.setImageResource(R.drawable.icon_next_normal);
			}

		}

		/**
		 * Returning POSITION_NONE makes the ViewPager drop and recreate every page on
		 * notifyDataSetChanged, so a reloaded expertList replaces all old pages.
		 */
		@Override
		public int getItemPosition(Object arg0) {
			return POSITION_NONE;
		}

	}
	
	@Override
	public void onClick(View v) {
		

	}

	private void requestExpertInfo(int page) {

		String token = LoginUtils.getToken(this);
		mRequestManager.send(this, token, page, "expert_info", requestCallback);
	}


	/**
	 * Sends pageId together with the fixed 8 that loadMore also uses to work out the next page.
	 */
	private void requestReviewedWorks(int pageId) {

		String token = LoginUtils.getToken(this);
		mRequestManager.send(this, token, 0, pageId, 8, "experts_reviewed_works", requestCallback);
	}

	/**
	 * Splits the screen width evenly among the experts and offsets by the scrolled fraction. For
	 * example, width 1080 and 3 experts give pageWidth 360, so position 1 at offset 0.5 moves to
	 * 360 + 180 = 540. A count of 0 is skipped to avoid dividing by zero.
	 */
	public void updateIndicator(int position, float offset, int indicatorCount) {
		if (indicatorCount > 0) {
			int pageWidth = XApplication.getScreenWidth(getResources().getConfiguration().orientation) / indicatorCount;
			indicator.moveTo((int) (position * pageWidth + offset * pageWidth));
		}
	}

	/**
	 * Opens the feed with action "show_review", passing the feed id, the expert and the review
	 * comment as extras.
	 */
	private void openFeedDetail(ExpertReview item) {
		Intent intent = new Intent(this, FeedDetailActivity.class);
		intent.setAction("show_review");
		intent.putExtra("feed_id", item.getFeed().getId());
		intent.putExtra("expert", item.getExpert());
		intent.putExtra("expert_preview", item.getComment());
		startActivity(intent);
	}

	@Override
	protected void onOprBtnClick() {
		super.onOprBtnClick();
		if (LoginUtils.isLoggedIn(this)) {
			AppUtils.startShare(this);
		} else {
			Intent choise = new Intent();
			choise.setClass(getApplicationContext(), NewMultiGetPicDialogActivity.class);
			choise.putExtra("number", 9);
			// The picked result comes back through onActivityResult under this same request code.
			startActivityForResult(choise, 4369);
			UmengEventTracker.ExpertReviewEvents.contribute();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle extras = null;
		switch (requestCode) {

		case 4369:
			// A null data intent is ignored; otherwise every extra the picker returned is
			// forwarded to ShareFeedNewActivity.
			if (data != null) {
				extras = data.getExtras();
				Intent intent = new Intent(this, ShareFeedNewActivity.class);
				intent.setAction("cn.dradaria.neoshare.contribute_riview");
				// The post editor takes picked paths as it takes those that other apps share.
				intent.putExtra("FROM_THIRDPARTY", true);
				intent.putExtras(extras);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
	

}
