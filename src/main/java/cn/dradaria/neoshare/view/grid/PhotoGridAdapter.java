/*
 * Lays media items out as justified rows for a list view and renders each row as one list entry.
 * Every change to the item list passes the items through buildRows, which groups consecutive items
 * and writes each item's width and height and the row height. getView then places a row's items
 * side by side in a FrameLayout using those sizes, loads thumbnails through ImageLoader and wires
 * taps to the feed detail or contest screens. The mutating methods keep the flat image list and
 * the row list in step, and startFeedDetail reads the image list to build the swipe sequence.
 */
package cn.dradaria.neoshare.view.grid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.discovery.model.OfficialContest;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.model.FeedConfig;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.GridItemView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridAdapter<T extends MediaItem> extends BaseAdapter {

	private static final String TAG = PhotoGridAdapter.class.getSimpleName();
	protected final Context context;
	private CircleTopicItem circleTopic;
	/**
	 * Flat list of all items in display order; the list passed to the constructor is used directly
	 * and is changed in place by the set, append, remove and insert methods.
	 */
	private List<T> images;
	/**
	 * One list entry per row, so getCount counts rows, not items.
	 */
	private List<ImageRow> rows = new ArrayList<ImageRow>();
	private int feedType;
	private String sourceName;

	static class ViewHolder {
		FrameLayout container;// 用于添加gridItem
	}

	private int screenWidth;
	private int halfWidth;

	private int gap; // 间隙
	private int maxRowHeight;// 最大行高

	public PhotoGridAdapter(final Context context, final List<T> images,
			final int feedType) {
		this.images = images;
		this.context = context;
		this.feedType = feedType;
		screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;// 屏幕宽度
		gap = this.context.getResources().getDimensionPixelSize(
				R.dimen.dimen_9);
		// With a 1080 px screen and a 27 px gap this is (1080 - 81) / 2 = 499, the height cap for
		// rows that hold a half-width item.
		halfWidth = (screenWidth - 3 * gap) / 2;// 两列图片宽度
		// For the same screen 3 * 1080 / 5 = 648 px; integer division rounds down.
		maxRowHeight = 3 * screenWidth / 5;// 最大行高
	}

	@Override
	public final int getCount() {
		return rows == null ? 0 : rows.size();
	}

	@Override
	public final Object getItem(final int position) {
		// A row has no single backing object, so no item is exposed.
		return null;
	}

	@Override
	public final long getItemId(final int position) {
		return position;
	}

	/**
	 * Rows are built from the argument rather than this.images, which holds the same items after
	 * the copy.
	 */
	public void setImages(final List<T> images) {
		this.images.clear();
		this.images.addAll(images);
		List<ImageRow> temprows = buildRows(images);
		this.rows.clear();
		this.rows.addAll(temprows);
	}

	// 追加数据
	public void appendImages(final List<T> images) {
		// The new items join the full list before any leftover items are prepended below, so
		// leftover items are not added to it a second time.
		this.images.addAll(images);
		int count = rows.size();
		if (count > 0) {// 最后一行图片不满
			ImageRow row = rows.get(count - 1);
			// An incomplete last row was sized at 0.8 of its cap; its items are moved to the front
			// of the new batch, in the caller's list, so they are laid out again together with it,
			// and the old row is dropped.
			if (!row.isComplete()) {
				images.addAll(0, row.getItems());
				rows.remove(row);
			}
		}

		// Only the tail is rebuilt; earlier complete rows keep their sizes.
		List<ImageRow> temprows = buildRows(images);
		rows.addAll(temprows);
	}

	// 移除单项
	public void removeImage(final T item) {
		if (null != images) {
			images.remove(item);
			// Removing one item can shift which items share every later row, so all rows are
			// rebuilt from the start.
			List<ImageRow> temprows = buildRows(images);
			rows.clear();
			rows.addAll(temprows);
		}
	}

	// 插入 单项
	public void insertImage(final int nIdx, final T item) {
		if (null != images) {
			// An index outside 0..size leaves both lists unchanged.
			if (nIdx >= 0 && nIdx <= images.size()) {
				images.add(nIdx, item);
				List<ImageRow> temprows = buildRows(images);
				rows.clear();
				rows.addAll(temprows);
			}
		}
	}

	public void setSourceName(final String name) {
		sourceName = name;
	}

	@Override
	public final View getView(final int position, final View convertView,
			final ViewGroup parent) {

		LogUtil2.logCtError(TAG, "getView");

		ViewHolder holder;
		View view = convertView;
		// A recycled view is the row's FrameLayout itself, which carries its ViewHolder as its
		// tag.
		if (view == null) {
			holder = new ViewHolder();
			holder.container = new FrameLayout(context);
			view = holder.container;
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Item views left from the row this container showed before are dropped; each call builds
		// fresh GridItemViews.
		if (holder.container.getChildCount() > 0) {
			holder.container.removeAllViews();
		}
		final ImageRow row = rows.get(position);
		// Existing list layout params are reused when present, otherwise created; either way the
		// container height is set to this row's height.
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) holder.container.getLayoutParams();
		if (lp == null) {
			lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, row.getRowHeight());
		} else {
			lp.height = row.getRowHeight();
		}

		holder.container.setLayoutParams(lp);
		// Half a gap above and below, so neighbouring rows end up one full gap apart.
		holder.container.setPadding(0, gap / 2, 0, gap / 2);

		LogUtil2.logCtError(TAG, "getView  getRowHeight = " + row.getRowHeight());

		final List<T> items = row.getItems();

		if (items.size() > 0) {
			// Items start one gap from the left edge, and each next one starts after the previous
			// width plus one gap, e.g. widths 599 and 400 with gap 27 give left margins 27 and
			// 653.
			int frameL = gap;
			int frameT = 0;
			int frameR = 0;
			int frameB = 0;

			for (int i = 0; i < items.size(); i++) {
				final T item = items.get(i);
				// Width and height are the values buildRows wrote onto the item.
				final FrameLayout.LayoutParams fmLayout = new FrameLayout.LayoutParams(item.getWidth(), item.getHeight());

				fmLayout.setMargins(frameL, frameT, frameR, frameB);
				frameL += (item.getWidth() + gap);// 计算下一个的左边距

				final cn.dradaria.neoshare.view.GridItemView itemView = new GridItemView(context);
				itemView.setLayoutParams(fmLayout);
				final OfficialContest contest = item.getOfficialContest();
				
					if (contest != null) {
						itemView.setAwardFlag(true);
					}else {
						itemView.setAwardFlag(false);
					}

				holder.container.addView(itemView);
			
				// Copied into a final local so the click listener can use it.
				final int  feedId = item.getFeedId();
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CrashTrail.getInstance().onClickEventEnter(v, PhotoGridAdapter.class);
						startFeedDetail(feedId);
					}
				});
					// mark tag
				if ( itemView.awardTag.getVisibility() == View.VISIBLE) {
	
						// When the award tag is visible, a tap on it opens ContestActivity with
						// the contest's name, status and id if the contest type is
						// "external_activity", and otherwise lets the contest open its own label
						// detail screen.
						itemView.awardTag.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								CrashTrail.getInstance().onClickEventEnter(v, PhotoGridAdapter.class);
								if (contest.getType().equals(
										"external_activity")) {
									Intent intent = new Intent();
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setClass(context, ContestActivity.class);
									intent.putExtra("action_name", contest.getName());
									intent.putExtra("action_status", contest
											.getStatus());
									intent.putExtra("action_id", contest.getId());
									context.startActivity(intent);
								} else {
									contest.showLabelDetailActivity(context);
								}
							}

						});
					
				} else  // 标记不可见时去掉监听
						itemView.awardTag.setOnClickListener(null);


				// The thumbnail is requested at the item's laid-out width in pixels.
				String url = item.getThumbnailUrl(item.getWidth());// 缩略图width尺寸

				NeoLog.info(TAG, "getView  url = " + url);

				LoadCallback<Bitmap> loadCallback = new LoadCallback<Bitmap>() {

					@Override
					public void onStart2() {

					}

					@Override
					public void onResourceReady(Bitmap arg0) {


						// Runs once the bitmap arrives, so scaling uses its real size. Then
						// overlays are chosen: videos get a panorama or video view keyed by media
						// id, other items get the GIF state and, if panoramic, the panorama flag.
						checkScaleOnLoad(item, arg0, itemView.getThumbnail());
						if (item.isVideo()) {
							NeoLog.debug(TAG, "##1");
							if (item.isPanorama()) {
								NeoLog.debug(TAG, "##2");
								itemView.setPanoView(item.getMediaId());
							} else {
								NeoLog.debug(TAG, "##3");
								itemView.setVideoView(item.getMediaId());
							}
						} else {
							NeoLog.debug(TAG, "##4");
							itemView.setGifView(item.isGif());

							if (item.isPanorama()) {
								NeoLog.debug(TAG, "##5");
								itemView.showPanoramaFlag();
							}
						}
					}

					@Override
					public void onFailure(Exception arg0) {

					}
				};

				// Loads into the thumbnail ImageView at the item's laid-out size and reports back
				// through loadCallback.
				ImageLoader.INSTANCE.displayImage(context,
						itemView.getThumbnail(), url,
						ImageOptions.sizedOptions(
						item.getWidth(), item.getHeight()), loadCallback);

			}
		}
		return view;
	}

	/**
	 * Opens the feed detail screen for one feed id, which is passed as a string extra.
	 */
	private void startFeedDetail(final int  feedId) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, FeedDetailActivity.class);
		intent.putExtra("feed_id", "" + feedId);

		boolean isSupportPage = FeedConfig.isSwipeType(feedType);// 此处判断前端TYPE是否支持详情页面反复查看

		// Swipe extras are added only when there are at least two items and the feed type supports
		// swiping.
		if (images.size() > 1 && isSupportPage == true) {

			List<String> feed_ids = new ArrayList<String>();
			int pos = 0;
			for (int i = 0; i < images.size(); i++) {

				T item = images.get(i);
				// The loop does not break, so with duplicate feed ids pos is the index of the last
				// match.
				if (feedId == item.getFeedId()) {// 查看第几个图片
					pos = i;
				}

				feed_ids.add("" + item.getFeedId());
			}

			Bundle bundle = null;

			// Only feed types 5 and 6 build a swipe bundle; for any other type the "swipe" extra
			// is put as null.
			switch (feedType) {
			case 5:
			case 6:
				bundle = FeedBundles.createUserFeedsBundle(feedType,
						feed_ids, sourceName);
				break;
			}

			intent.putExtra("swipe", bundle);
			intent.putExtra("type", feedType);
			intent.putExtra("feed_detail_swap_index", pos);
		}
		

		if (circleTopic != null) {
			intent.putExtra("circle_id", circleTopic.getAuthorName());
			intent.putExtra("circle_role", circleTopic.getUser().getRole());
		}

		context.startActivity(intent);
	}

	/**
	 * Chooses how the thumbnail fills its slot once the bitmap size is known. Fit-width scales by
	 * slot width over bitmap width, e.g. 400 / 800 = 0.5, and fit-height by the heights, both with
	 * the MATRIX scale type; otherwise CENTER_CROP is used and the matrix keeps scale 1. Nothing
	 * happens when the bitmap or the item is null.
	 */
	private void checkScaleOnLoad(final T item, final Bitmap resource, final ImageView imageview) {
		NeoLog.info(TAG, "checkScaleWhenLoadComplete:" + (resource == null));
		int disWidth;
		int disHeight;
		int width;
		int height;
		float scale = 1.0f;
		if (resource != null && item != null) {

			disWidth = item.getWidth();
			disHeight = item.getHeight();
			width = resource.getWidth();
			height = resource.getHeight();
			NeoLog.info(TAG, "checkScaleWhenLoadComplete disWidth:" + disWidth
					+ ";disHeight:" + disHeight + ";width:" + width + ";height:"
					+ height);
			Matrix ngv = imageview.getImageMatrix();

			if (item.isFitWidth()) {
				scale = ((float) disWidth) / ((float) width);

				imageview.setScaleType(ImageView.ScaleType.MATRIX);
			} else if (item.isFitHeight()) {
				scale = ((float) disHeight) / ((float) height);

				imageview.setScaleType(ImageView.ScaleType.MATRIX);
			} else {
				imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			NeoLog.info(TAG, "scaleType:" + imageview.getScaleType());

			ngv.setScale(scale, scale);

			imageview.setImageMatrix(ngv);

		}
	}

	// 按宽高比把图片分行，计算每张图片的宽度和每行的高度；
	// 最后一行不满时，行高取最大行高的0.8
	private List<ImageRow> buildRows(final List<T> images2) {
		assert (images2 != null) : "images is null";

		List<ImageRow> result = new ArrayList<ImageRow>();
		if (images2.size() > 0) {
			List<T> rowItems = new ArrayList<T>();
			int currentH = 0;

			for (int i = 0; i < images2.size(); i++) {
				// The cap resets to maxRowHeight on each pass and drops to halfWidth while the
				// pending row holds any half-width item.
				currentH = maxRowHeight;
				float s = 0.0f;
				rowItems.add(images2.get(i));
				for (int j = 0; j < rowItems.size(); j++) {
					T item = rowItems.get(j);
					if (item.isHalfWidth()) {// 每行最大高度，如果有半屏
						currentH = halfWidth;
					}
					s += item.getAspectRatio();
				}
				// This is the height at which the n pending items plus n + 1 gaps exactly fill the
				// screen width; each added item raises the ratio sum and lowers x.
				float x = (float) (screenWidth - gap * (rowItems.size() + 1)) / s;
				// The row closes as soon as x fits under the cap. Example with a 1080 px screen,
				// gap 27 and cap 648: one item of ratio 1.5 gives 1026 / 1.5 = 684, which is too
				// tall, so a second item of ratio 1.0 is added, giving 999 / 2.5 = 399.6 and
				// closing a row of height 400 with widths 599 and 400.
				if (x <= currentH) {
					int Hx = Math.round(x);
					LogUtil2.logCtError(TAG, "Hx = " + Hx);
					ImageRow row = new ImageRow();
					row.setRowHeight(Hx);
					for (T item : rowItems) {

						// Each width is the item's ratio times the unrounded height, so widths and
						// the row height are rounded independently.
						item.setWidth(Math.round(x * item.getAspectRatio()));
						item.setHeight(Hx);
					}
					row.addItems(rowItems);
					row.setComplete(true);
					result.add(row);
					rowItems.clear();
				} else if (i == images2.size() - 1) {// 最后一张图片仍不满一行，行高降为最大高度的0.8
					// With a cap of 648 this gives 518.4, rounded to a 518 px row, instead of a
					// height that would stretch the few items across the width.
					float lastX = 0.8f * currentH;
					int Hx = Math.round(lastX);
					LogUtil2.logCtError(TAG, "Last Hx = " + Hx);
					ImageRow row = new ImageRow();
					row.setRowHeight(Hx);
					for (T item : rowItems) {

						item.setWidth(Math.round(lastX * item.getAspectRatio()));
						item.setHeight(Hx);
					}
					row.addItems(rowItems);
					result.add(row);
					// Marked incomplete so appendImages lays these items out again with the next
					// batch.
					row.setComplete(false);
					rowItems.clear();

				}
			}
		}
		LogUtil2.logCtError(TAG, "computeImagesTomRowItems  result.size = "
				+ result.size());
		return result;
	}
}
