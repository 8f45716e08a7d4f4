/*
 * Hosts a ViewPager with one PhotoDisplayer page per photo of a feed, each in detail mode with its
 * height capped to the page height. setData swaps the feed and tells the adapter to refresh, and
 * getItemPosition compares each page's stored photo id to decide whether to keep or rebuild that
 * page. Page selections update the current index and the furthest page reached, and each page's
 * pull-state changes are forwarded to OnPhotoSlidingListener.
 */
package cn.dradaria.neoshare.feed.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class PhotoSlidingView extends RelativeLayout {
  private static final String TAG = PhotoSlidingView.class.getSimpleName();
  private Feed feed;
  private ViewPager pager;
  private PhotoPagerAdapter adapter;
  private OnPhotoSlidingListener listener;
  private int currentIndex = 0;
  /**
   * One-based count of the furthest page selected so far; it starts at 1 for the first page.
   */
  private int maxPageReached = 1;
  private int pageHeight;

  public PhotoSlidingView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView(context);
  }

  public PhotoSlidingView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public PhotoSlidingView(Context context) {
    super(context);
    initView(context);
  }

  private void initView(Context context) {
    View view = LayoutInflater.from(context).inflate(R.layout.photo_sliding_view, this, true);

    // When no params exist yet, new ones with MATCH_PARENT width and pageHeight are set; otherwise
    // only the height is changed.
    ViewGroup.LayoutParams lp = this.getLayoutParams();

    // Device height less 116dp and the status bar height.
    pageHeight = XApplication.getDeviceHeight()
        - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 116, getResources().getDisplayMetrics())
        - XApplication.getStatusBarHeight();

    if (lp == null) {
      this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pageHeight));
    } else {
      lp.height = pageHeight;
      this.setLayoutParams(lp);
    }

    pager = (ViewPager) view.findViewById(R.id.view_pager);

    adapter = new PhotoPagerAdapter();
    pager.setAdapter(adapter);

    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int index) {
        CrashTrail.getInstance().onPageSelectedEnter(index, PhotoSlidingView.class);
        if (listener != null) {
          // Updated only while a listener is set. Example: selecting index 4 gives 5, and going
          // back to index 1 keeps 5.
          maxPageReached = Math.max(maxPageReached, index + 1);
          listener.onPageSelected2(index, maxPageReached);
        }

        currentIndex = index;
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

    // Keeps up to 3 pages on each side alive, so their displayers are not rebuilt on short swipes.
    pager.setOffscreenPageLimit(3);
  }

  public void setData(Feed feed) {
    NeoLog.info(TAG, "setData:" + feed);
    this.feed = feed;

    adapter.notifyDataSetChanged();

    // Restores the last selected page after the adapter is told that the data changed.
    pager.setCurrentItem(currentIndex);
  }

  private View createPageView(int position) {
    View pageView = LayoutInflater.from(getContext()).inflate(R.layout.item_photo_view_pager, this, false);

    PageHolder holder = new PageHolder();
    holder.displayer = (PhotoDisplayer) pageView.findViewById(R.id.photo_displayer);
    // setMaxHeight removes the displayer's own vertical padding from this value.
    holder.displayer.setMaxHeight(pageHeight);

    Photo photo = feed.getPhotos().get(position);

    boolean reload = !photo.getPhotoId().equals(holder.photoId);

    // The page's pull-state changes are forwarded to onRefreshEnabledChanged when a listener is
    // set.
    holder.displayer.display(feed, position, reload, new PullToRefreshListView.PullStateListener() {

      @Override
      public void onPullStateChanged(boolean enable) {
        if (listener != null) {
          listener.onRefreshEnabledChanged(enable);
        }
      }
    }, PhotoDisplayer.MODE_DETAIL);

    // The id is kept on the page's tag so getItemPosition can later check that the page still
    // matches its position.
    holder.photoId = photo.getPhotoId();
    pageView.setTag(holder);

    return pageView;
  }

  class PageHolder {
    PhotoDisplayer displayer;
    public String photoId;
  }

  private class PhotoPagerAdapter extends PagerAdapter {

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public int getCount() {
      // No feed means zero pages.
      return feed == null ? 0 : feed.getPhotos().size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View pageView = createPageView(position);
      container.addView(pageView);
      // The position is stored as the view id, and getItemPosition reads it back.
      pageView.setId(position);

      return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    // A page stays while it still shows the photo at its position; otherwise it is rebuilt.
    @Override
    public int getItemPosition(Object object) {
      View page = (View) object;
      int position = page.getId();
      // The bounds check covers a shrunken list: a page at position 3 in a feed that now has 3
      // photos gets POSITION_NONE and is removed.
      boolean same = position < getCount()
          && feed.getPhotos().get(position).getPhotoId().equals(((PageHolder) page.getTag()).photoId);
      return same ? POSITION_UNCHANGED : POSITION_NONE;
    }
  }

  public int getCurrentItem() {
    return pager.getCurrentItem();
  }

  public void setCurrentItem(int index) {
    pager.setCurrentItem(index);
  }

  public interface OnPhotoSlidingListener {
    public void onPageSelected2(int position, int pageCount);

    public void onRefreshEnabledChanged(boolean enable);
  }

  public void setOnPhotoSlidingListener(OnPhotoSlidingListener l) {
    this.listener = l;
  }
}
