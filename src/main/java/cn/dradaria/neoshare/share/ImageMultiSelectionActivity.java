/*
 * Shows a bucket's photos one per page in a pager and lets the user build a multi-photo selection,
 * which is returned to the caller as the result. Photos come from AlbumHelper's buffer at once, or
 * from a worker thread that posts MSG_LOAD_COMPLETE so bindViews runs on the main thread. The
 * fields position, photos, selectedPhotos and selectedType are shared by the pager listener, the
 * check button and the result code. The top and bottom bars slide in and out only through handler
 * messages: the animation fields act as busy flags, and a shown bar hides itself after 5 seconds.
 */
package cn.dradaria.neoshare.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.VrImageChecker;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.GifMovieView;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.widget.NeoViewPager;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.dradaria.photoview.PhotoView;
import com.dradaria.photoview.listener.OnViewTapListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Instrumented
public class ImageMultiSelectionActivity extends AbstractActivity {

	private static final String TAG = ImageMultiSelectionActivity.class.getSimpleName();
	private View topLayout;
	private View bottomLayout;
	private ImageView backView;
	private ImageView checkView;
	private TextView nextButton;
	private TextView bottomLeftButton;
	private Animation slideInBottomAnimation;
	private Animation slideInTopAnimation;
	private Animation slideOutBottomAnimation;
	private Animation slideOutTopAnimation;
	/**
	 * Photos shown in the pager for bucketId. This is assigned on the worker thread when
	 * AlbumHelper has no buffered list.
	 */
	private List<Photo> photos;
	/**
	 * Holds only the Photo entries from the "extra_select_items" extra. It is edited in place and
	 * returned as "list".
	 */
	private List<Photo> selectedPhotos;
	/**
	 * Selection type: -1 when nothing is selected, 13 for GIFs, 1 for still photos. Every photo
	 * added must match it; it starts from "extra_select_type", default 1.
	 */
	private int selectedType;
	private int bucketId;
	/**
	 * Index of the photo on screen. It starts from the "position" extra, can be replaced by the
	 * "photo_id" match in setupPager, and then follows page changes.
	 */
	private int position;
	private int maxSelectedPhotoNum;
	private boolean fromContestActivity;

	/**
	 * Bar showing and hiding are only started from handleMessage, so the animation guards there
	 * are checked in one place.
	 */
	private final int MSG_HIDE_BARS = 16;
	private final int MSG_SHOW_BARS = 17;
	private final int MSG_LOAD_COMPLETE = 18;

	/**
	 * Filled only when MonkeyUtils.isMonkeyTest() is true, keyed by page position, so destroyItem
	 * can recycle each page's bitmap.
	 */
	private SparseArray<Bitmap> bitmapCache = new SparseArray<Bitmap>();

	class PhotoPagerAdapter extends PagerAdapter {

		private ArrayList<Photo> photoList;

		public PhotoPagerAdapter(List<Photo> photos) {
			// The cast means the list passed in must be an ArrayList. The adapter then holds the
			// same list object as the activity.
			photoList = (ArrayList<Photo>) photos;
		}

		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page whenever the data set is
			// notified as changed.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		/**
		 * Inflates one page, routes taps on both the photo and the surrounding area to toggleBars,
		 * then shows a GIF view or loads a still bitmap.
		 */
		@Override
		public Object instantiateItem(View view, final int position) {
			View layout = LayoutInflater.from(getContext()).inflate(
					R.layout.upload_viewpager_item, null);

			View showArea = layout.findViewById(R.id.show_area);
			final GifMovieView gifShow = (GifMovieView) layout.findViewById(R.id.gifView);
			final PhotoView img = (PhotoView) layout.findViewById(R.id.photoview);
			final LoadingView loadingView = (LoadingView) layout.findViewById(R.id.loadingview);
			gifShow.setVisibility(View.GONE);
			img.setVisibility(View.VISIBLE);
			img.setOnViewTapListener(new OnViewTapListener() {

				@Override
				public void onViewTap(View view, float x, float y) {
					toggleBars();
				}
			});
			showArea.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v, ImageMultiSelectionActivity.class);
					toggleBars();
				}
			});

			// When the list is empty or the index is past the end, the page stays blank but still
			// reacts to taps.
			if (photoList.size() > 0 && position < photoList.size()) {
				Photo photo = photoList.get(position);
				String url = photo.getUrl();
				if (photo.isGif()) {
					gifShow.setVisibility(View.VISIBLE);
					img.setVisibility(View.GONE);
					gifShow.setLoadingView(loadingView);
					gifShow.setGifFile(url);
				} else {
					LoadCallback<Bitmap> callback = new LoadCallback<Bitmap>() {

						@Override
						public void onStart2() {
							loadingView.showLoading();
						}

						@Override
						public void onResourceReady(Bitmap resource) {
							// Keeps the decoded bitmap so destroyItem can recycle it when the page
							// leaves the pager.
							if (MonkeyUtils.isMonkeyTest()) {
								bitmapCache.put(position, resource);
							}
							loadingView.hideLoading();
						}

						@Override
						public void onFailure(Exception e) {
							loadingView.showFailed();
						}
					};

					if (MonkeyUtils.isMonkeyTest()) {
						ImageLoader.INSTANCE.displayImageNoMemory(ImageMultiSelectionActivity.this, img,
								url, ImageOptions.plainOptions(null), callback);
					} else {
						ImageLoader.INSTANCE.displayImage(ImageMultiSelectionActivity.this, img,
								url, ImageOptions.plainOptions(null), callback);
					}
				}
			}

			((ViewPager) view).addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Recycles a bitmap kept for this page only if it is still live, then drops the entry.
			if (MonkeyUtils.isMonkeyTest()) {
				Bitmap bitmap = bitmapCache.get(position);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				bitmapCache.remove(position);
			}
			View view = (View) object;
			((ViewPager) container).removeView(view);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState, false);
		setContentView(R.layout.activity_image_multi_selection);
		Intent intent = getIntent();
		if (intent != null) {
			// Defaults when an extra is absent: bucket -1, position 0, not from the contest
			// screen, and at most 9 photos.
			bucketId = intent.getIntExtra("selected_bucket_id", -1);
			position = intent.getIntExtra("position", 0);
			fromContestActivity = intent.getBooleanExtra("from_contest_activity", false);
			maxSelectedPhotoNum = intent.getIntExtra("max_selected_photo_num",
			        9);
		}
		// The incoming selection is read before any views exist, so the check icon and the button
		// count are correct on first bind.
		readIntentPhotos();
		// A buffered list binds the views right away. Otherwise getImagesByBucketId runs off the
		// main thread and bindViews waits for MSG_LOAD_COMPLETE.
		photos = AlbumHelper.INSTANCE.getBufferedImages(bucketId);
		if (photos == null) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
				    photos = AlbumHelper.INSTANCE.getImagesByBucketId(bucketId, !fromContestActivity, false);
					// Skips the message if the activity can no longer commit, for example when it
					// was finished while loading.
					if (isCommittable()) {
					    handler.sendEmptyMessage(MSG_LOAD_COMPLETE);
					}
				}
			});
			thread.start();
		} else {
        	bindViews();
		}
		setStatusBarColor(XApplication.getXResource().getColor(R.color.black));
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	/**
	 * The back arrow returns the current selection with next_click false. The check button toggles
	 * the current photo and refreshes the count on the next button.
	 */
	private void initButtons() {
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, ImageMultiSelectionActivity.class);
				finishWithResult(false);
			}
		});
		checkView.setVisibility(View.VISIBLE);
		bottomLeftButton.setVisibility(View.INVISIBLE);
		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, ImageMultiSelectionActivity.class);
				onNextButtonClick();
			}
		});
		updateNextButton();
		checkView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, ImageMultiSelectionActivity.class);
				toggleCurrentSelection();
				updateNextButton();
			}
		});
		// Sets the first check icon for the starting position; onPageSelected keeps it in step
		// after that.
		if (isCurrentPhotoSelected()) {
			checkView.setImageResource(R.drawable.icon_checked);
		} else {
			checkView.setImageResource(R.drawable.icon_uncheck);
		}
	}

	/**
	 * Needs photos to be assigned. The views are looked up before initButtons uses them, and
	 * setupPager runs before updateTitle because it may move position to the "photo_id" match.
	 */
	private void bindViews() {
		findViewById(R.id.preview_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, ImageMultiSelectionActivity.class);
				// Taps here can only show the bars. They are ignored while a show or hide
				// animation runs or when the bars are already visible.
				if (slideInTopAnimation != null || slideOutTopAnimation != null
						|| topLayout.isShown()) {
					return;
				}
				Message message = handler.obtainMessage(MSG_SHOW_BARS);
				handler.sendMessage(message);
			}
		});
		topLayout = findViewById(R.id.top_layout);
		if (CommonUtils.isTranslucentStatusBar()) {
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) topLayout
					.getLayoutParams();
			// Adds 20dp to the top bar's top margin when the status bar is translucent.
			param.setMargins(param.leftMargin,
					param.topMargin + CommonUtils.dip2px(this, 20.0F),
					param.rightMargin, param.bottomMargin);
		}
		bottomLayout = findViewById(R.id.bottom_layout);
		bottomLeftButton = (TextView) findViewById(R.id.bottom_left_btn);
		nextButton = (TextView) findViewById(R.id.tv_next_btn);
		checkView = (ImageView) findViewById(R.id.check);
		backView = (ImageView) findViewById(R.id.back);
		initButtons();

		setupPager();
		updateTitle();
		// Starts the 5-second auto-hide for bars that are visible on first bind.
		if (topLayout.getVisibility() == View.VISIBLE) {
			scheduleHideBars();
		}
	}

	private OnPageChangeListener pageListener = new OnPageChangeListener() {

		// Moves position, the title and the check icon to the new page.
		@Override
		public void onPageSelected(int currentPosition) {
			CrashTrail.getInstance().onPageSelectedEnter(currentPosition,ImageMultiSelectionActivity.class);
			position = currentPosition;
			updateTitle();

			if (isCurrentPhotoSelected()) {
				checkView.setImageResource(R.drawable.icon_checked);
			} else {
				checkView.setImageResource(R.drawable.icon_uncheck);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		    // Any swipe brings hidden bars back; handleMessage drops the request if an animation
		    // is running.
		    if (!topLayout.isShown()) {
                Message message = handler.obtainMessage(MSG_SHOW_BARS);
                handler.sendMessage(message);
            }
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	private void setupPager() {
		NeoViewPager pager = (NeoViewPager) findViewById(R.id.preview_viewpager);
		PhotoPagerAdapter adapter = new PhotoPagerAdapter(photos);
		Intent it = getIntent();
		// A photo_id of -1 means none was given. Otherwise position becomes that photo's index if
		// it is found.
		long photoId = it.getLongExtra("photo_id", -1);
		if (photoId != -1) {
		    position = findPhotoPosition(photoId);
		}
		pager.addOnPageChangeListener(pageListener);
		pager.setAdapter(adapter);
		// Jumps straight to the start page without a smooth scroll.
		pager.setCurrentItem(position, false);
	}

	/**
	 * Linear search by attachment id. For ids [5, 8, 12], id 8 gives 1; an id that is not present
	 * returns the current position unchanged.
	 */
	private int findPhotoPosition(long photoId) {
		if (photos != null && photos.size() > 0) {
			for (int i = 0; i < photos.size(); i++) {
				if (photoId == photos.get(i).getAttachmentId()) {
					return i;
				}
			}
		}
		return position;
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Hides only when the bars are shown and no hide animation is running.
			case MSG_HIDE_BARS:
				if (topLayout.isShown() && slideOutBottomAnimation == null
						&& slideOutTopAnimation == null) {
					hideBars();
				}
				break;
			case MSG_SHOW_BARS:
				// Shows only when the bars are hidden and neither the top slide-in nor the top
				// slide-out is running.
				if (!topLayout.isShown() && slideInTopAnimation == null
						&& slideOutTopAnimation == null) {
					showBars();
				}
				break;
			case MSG_LOAD_COMPLETE:
			    // Checked again because the activity may have finished between the worker's post
			    // and this message.
			    if (isCommittable()) {
			        bindViews();
			    }
			    break;
			default:
				break;
			}
		}
	};

	/**
	 * Loads fresh animations each time. Only the top animation has a listener, and when it ends it
	 * clears both fields, which marks the show as finished for every guard.
	 */
	private void prepareShowAnimations() {
		slideInBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
		slideInTopAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
		slideInTopAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Sets the final visibility so that isShown() checks see the bars as shown.
				topLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);

				slideInTopAnimation = null;
				slideInBottomAnimation = null;
				// Restarts the 5-second auto-hide after every show.
				scheduleHideBars();
			}
		});
	}

	private void prepareHideAnimations() {
		slideOutBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
		slideOutTopAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top);
		slideOutTopAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// INVISIBLE rather than GONE, so the bars keep their layout space while hidden.
				topLayout.setVisibility(View.INVISIBLE);
				bottomLayout.setVisibility(View.INVISIBLE);

				slideOutBottomAnimation = null;
				slideOutTopAnimation = null;
			}
		});
	}

	private void readIntentPhotos() {
		@SuppressWarnings("unchecked")
		ArrayList<Attachment> tempList = getIntent().getParcelableArrayListExtra(
				"extra_select_items");
		ArrayList<Photo> photoList = new ArrayList<Photo>();
		// Entries that are not Photo are dropped. Other attachment kinds are neither counted nor
		// returned.
		for (Attachment attachment : tempList) {
            if (attachment instanceof Photo) {
				photoList.add((Photo) attachment);
			}
		}
		selectedPhotos = photoList;
		selectedType = getIntent().getIntExtra("extra_select_type",
				1);
	}

	/**
	 * Matches by URL, not by object identity, because the incoming selection and the album list
	 * hold separate Photo objects. It returns false when there is no selection or position is past
	 * the end.
	 */
	private boolean isCurrentPhotoSelected() {
		if (selectedPhotos == null || position >= photos.size()) {
			return false;
		}
		for (Photo photo : selectedPhotos) {
			if (photos.get(position).getUrl().equals(photo.getUrl())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the first entry whose URL matches the current photo. An empty selection resets the
	 * type to -1, so either type can be picked next.
	 */
	private void removeCurrentFromSelection() {
		Iterator<Photo> iterator = selectedPhotos.iterator();
		while (iterator.hasNext()) {
			Photo photo = iterator.next();
			if (photos.get(position).getUrl().equals(photo.getUrl())) {
				iterator.remove();
				break;
			}
		}
		if (selectedPhotos.size() == 0) {
			selectedType = -1;
		}
	}

	private void updateNextButton() {
		if (selectedPhotos == null || selectedPhotos.size() == 0) {
			nextButton.setText(R.string.next_step);
		} else {
			// Shows the count in the label; for example, 3 selected photos pass 3 to the
			// next_step_with_number format.
			nextButton.setText(getString(R.string.next_step_with_number, selectedPhotos.size()));
		}
	}

	/**
	 * Checks run in this order: deselect, out of range, unsupported file, panorama, type mismatch,
	 * limit. Only a photo that passes all of them is added.
	 */
	private void toggleCurrentSelection() {
		if (isCurrentPhotoSelected()) {
			removeCurrentFromSelection();
			checkView.setImageResource(R.drawable.icon_uncheck);
		} else if (photos.size() > position) {
			Photo photo = photos.get(position);
			if (FileUtil.isInvalidImage(photo.getUrl())) {
				ToastUtil.showToast(R.string.image_unsupport);
				return;
			}
			// Panoramas get a toast and are not selected.
			if (VrImageChecker.isPanoramaImage(photo.getUrl())) {
			    ToastUtil.showToast(R.string.cannot_select_panorama_photo_in_multiselectactivity);
			    return;
			}
			// 13 for a GIF, 1 for a still photo
			int type = photo.isGif() ? 13 : 1;
			// Example: with stills selected (1), tapping a GIF gives type 13, which differs, so
			// only the toast appears.
			if (selectedType != -1 && selectedType != type) {
				ToastUtil.showToast(R.string.only_choose_one_type);
			} else {
				// With the default limit of 9 and 9 photos selected, the tap only shows a toast.
				if (selectedPhotos.size() == maxSelectedPhotoNum) {
					ToastUtil.showToast(R.string.choose_completed_toast);
				} else {
					checkView.setImageResource(R.drawable.icon_checked);
					selectedPhotos.add(photo);
					if (selectedType == -1) {
						selectedType = type;
					}
				}
			}
		}
	}

	private void onNextButtonClick() {
		// Leaving forward needs at least one photo; otherwise a toast explains why nothing
		// happened.
		if (selectedPhotos != null && selectedPhotos.size() > 0) {
			finishWithResult(true);
		} else {
			ToastUtil.showToast(R.string.no_selected_photo);
		}
	}

	/**
	 * Always sets RESULT_OK. The caller tells going forward from backing out by next_click, and
	 * gets the edited list and type either way.
	 */
	private void finishWithResult(boolean isGoNext) {
		Intent intent = new Intent();
		intent.putExtra("next_click", isGoNext);
		intent.putExtra("selected_type", selectedType);
		intent.putParcelableArrayListExtra("list", (ArrayList<Photo>) selectedPhotos);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void updateTitle() {
		TextView tv = (TextView) findViewById(R.id.title);
		// The position is shown 1-based; index 0 of 12 photos passes 1 and 12 to the format.
		tv.setText(getString(R.string.preview_image_position_hint, position + 1, photos.size()));
	}

	private void toggleBars() {
		// Taps are ignored in the middle of an animation; otherwise the message depends on whether
		// the bars are shown.
		if (slideInTopAnimation != null || slideOutTopAnimation != null) {
			return;
		}
		Message message = topLayout.isShown()? handler.obtainMessage(MSG_HIDE_BARS) : handler.obtainMessage(MSG_SHOW_BARS);
		handler.sendMessage(message);
	}

	@Override
	public void onBackPressed() {
		// When no fragment was popped, back behaves like the back arrow and returns the selection.
		if (!getSupportFragmentManager().popBackStackImmediate()) {
			finishWithResult(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
	    if (handler != null) {
	        // Drops the pending auto-hide and any load-complete message, so neither reaches views
	        // after destroy.
	        handler.removeCallbacksAndMessages(null);
	    }		
		if (MonkeyUtils.isMonkeyTest() && bitmapCache != null) {
			bitmapCache.clear();
			bitmapCache = null;
		}
		super.onDestroy();
	}

	/**
	 * Delay in milliseconds before the bars hide on their own.
	 */
	private void scheduleHideBars() {
		Message message = handler.obtainMessage(MSG_HIDE_BARS);
		handler.sendMessageDelayed(message, 5000);
	}

	private void showBars() {
		prepareShowAnimations();
		topLayout.clearAnimation();
		bottomLayout.clearAnimation();
		// Clears queued show requests so they do not restart the slide-in.
		handler.removeMessages(MSG_SHOW_BARS);
		topLayout.startAnimation(slideInTopAnimation);
		bottomLayout.startAnimation(slideInBottomAnimation);
	}

	private void hideBars() {
		prepareHideAnimations();
		topLayout.clearAnimation();
		bottomLayout.clearAnimation();
		// Also cancels the pending 5-second auto-hide when the bars are hidden early.
		handler.removeMessages(MSG_HIDE_BARS);
		topLayout.startAnimation(slideOutTopAnimation);
		bottomLayout.startAnimation(slideOutBottomAnimation);
	}

	/**
	 * This and the lifecycle overrides below wrap their super calls with ActivityInfo calls.
	 */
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
