/*
 * Displays banners in a ViewPager that appears endless: the adapter reports Integer.MAX_VALUE
 * pages, and every page index maps to a banner by taking it modulo the banner count, with the
 * pager starting at count*100. Banners are first loaded from a SharedPreferences cache in the
 * constructor. requestBanners then replaces them with the network result, saving it back, or
 * reloads the cache if the request fails; each reload resets the adapter, the current item and the
 * dot indicators. While the view is attached, a Handler message with what 14 reschedules itself
 * every 3600 ms to advance the page, and touches pause that loop. Ad banners take their views from
 * AdManager, which recycles them when the view is detached.
 */
package cn.dradaria.neoshare.discovery.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.ad.AdManager;
import cn.dradaria.neoshare.discovery.model.AdBanner;
import cn.dradaria.neoshare.discovery.model.Banner;
import cn.dradaria.neoshare.discovery.widget.ScaleTransformer;
import cn.dradaria.neoshare.discovery.widget.ViewPagerScroller;
import cn.dradaria.neoshare.network.request.BannerRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.PreferencesUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class NeoBannerView extends RelativeLayout {
    private static final String TAG = NeoBannerView.class.getSimpleName();
    private ViewPager viewPager;
    private TextView typeLabel;
    private LinearLayout indicatorLayout;
    /**
     * Replaced in init by the list returned from getBannerCache; after that the network callbacks
     * clear and refill this same list rather than replacing it.
     */
    private List<Banner> banners = new ArrayList<>();
    /**
     * Placeholder images shown while a cover loads, picked by randomInt(0, 2), so indices 0 to 2
     * all fall inside this array.
     */
    private static int[] defaultImages = new int[] {
            R.drawable.default_show, R.drawable.default_show1,
            R.drawable.default_show2
    };
    /**
     * Fast mode is switched on when a touch goes down and off before each auto-advance or reload,
     * so user swipes and automatic scrolls settle at different speeds.
     */
    private ViewPagerScroller scroller;
    private Activity activity;
    private BannerPagerAdapter adapter;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the view. Message 14 advances the pager and schedules itself again, so the loop keeps
     * running until stopAutoPlay or onDetachedFromWindow removes the pending message.
     */
    Handler autoPlayHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 14:
                    scroller.setFastMode(false);
                    int cur = viewPager.getCurrentItem();
                    // On the first layout the step is a whole cycle, which leaves the shown banner
                    // unchanged: with 3 banners, 300 becomes 303, and 303 % 3 is still banner 0.
                    // After that the step is 1, so 300 becomes 301, which is banner 1.
                    if (isFirstLayout()) {
                        NeoLog.debug(TAG, "First time layout，can not use animation.");
                        cur = cur + getRealCount();
                    } else {
                        NeoLog.debug(TAG, "Not first time layout, can use animation.");
                        cur = cur + 1;
                    }
                    viewPager.setCurrentItem(cur);

                    sendEmptyMessageDelayed(14, 3600L);
                    break;
                default:
                    break;
            }
        };
    };

    public NeoBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NeoBannerView(Context context) {
        super(context);
        init(context);

    }

    public NeoBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates the layout and sizes the pager to a 331:145 box that spans the device width minus
     * two margins. For example, a width of 1080 and a margin that resolves to 90 px give 900, and
     * 900*145/331 is 394 in integer division.
     */
    private void init(Context context) {
        inflate(context, R.layout.activity_viewpager, this);
        viewPager = (ViewPager) findViewById(R.id.robot_topic_viewpager);
        typeLabel = (TextView) findViewById(R.id.tv_label_type);
        indicatorLayout = (LinearLayout) findViewById(R.id.banner_indicator);
        scroller = new ViewPagerScroller(getContext(), PathInterpolatorCompat.create(0.3f, 0.1f,
                0.3f, 1));
        scroller.attachToViewPager(viewPager);

        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.margin_60);
        int height = XApplication.getDeviceWidth() - margin * 2;
        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        lp.height = height * 145 / 331;
        viewPager.setLayoutParams(lp);

        // The cache is read synchronously here, so the first indicators and pages match the last
        // saved banners before any network result arrives.
        banners = getBannerCache();
        adapter = new BannerPagerAdapter();

        // At this point the pager's current item is still 0, so updateIndicator highlights the
        // first dot.
        rebuildIndicators();
        // Keeps two pages on each side of the current one alive, so neighbouring pages stay built
        // while ScaleTransformer scales them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageTransformer(false, new ScaleTransformer());
        viewPager.addOnPageChangeListener(adapter);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Starts at count*100, leaving roughly 100 cycles to swipe backwards before reaching index
        // 0.
        viewPager.setCurrentItem(getStartSelectItem());
    }

    public void getData() {
        requestBanners();
    }

    /**
     * On success, a null result is ignored and leaves the current banners and auto-play as they
     * were. On failure, the view falls back to the cached list. Both paths stop auto-play before
     * swapping the data and restart it only when a window token exists; a detached view restarts
     * it in onAttachedToWindow instead.
     */
    private void requestBanners() {
        ApiRequest<List<Banner>> apiRequest = new BannerRequest(new ResultCallback() {

            @Override
            public void onSuccess(Object result) {
                handleBanners((List<Banner>) result);
            }

            public void handleBanners(List<Banner> banners) {
                if (banners != null) {
                    // saveBannerCache skips empty lists, so an empty response leaves the previous
                    // cache in place while the view is hidden below.
                    saveBannerCache(banners);
                    stopAutoPlay();
                    NeoBannerView.this.banners.clear();
                    NeoBannerView.this.banners.addAll(banners);
                    refreshView();
                    rebuildIndicators();
                    // Visibility changes only on the success path; the failure path leaves it as
                    // it was.
                    if (NeoBannerView.this.banners.size() == 0) {
                        NeoBannerView.this.setVisibility(View.GONE);
                    } else {
                        NeoBannerView.this.setVisibility(View.VISIBLE);
                    }
                    scroller.setFastMode(false);
                    if (getWindowToken() != null) {
                        startAutoPlay();
                    }
                }

            }

            @Override
            public void onFail(NetworkException e) {
                stopAutoPlay();
                NeoBannerView.this.banners.clear();
                List<Banner> banners = getBannerCache();
                if (banners != null) {
                    NeoBannerView.this.banners.addAll(banners);
                }
                refreshView();
                rebuildIndicators();
                scroller.setFastMode(false);
                if (getWindowToken() != null) {
                    startAutoPlay();
                }
            }

        });

        apiRequest.setTag("request_banners");
        apiRequest.execute();
    }

    /**
     * Serialises the list on a background thread. The list passed here is the callback's own list,
     * while the view's field holds a copy made by addAll, so later changes to the field do not
     * reach what is being written.
     */
    private void saveBannerCache(final List<Banner> banners) {
        if (banners != null && banners.size() != 0) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    SharedPreferences sp = XApplication.getContext().getSharedPreferences(
                            "cn.dradaria.neoshare.serializable", Context.MODE_PRIVATE);

                    PreferencesUtils.putObject(sp, "bannerCache", banners);

                    return null;
                }
            }.execute();

        }
    }

    /**
     * Reads the same preferences file and key that saveBannerCache writes. It returns an empty
     * list when nothing is stored, so callers never receive null from it.
     */
    private List<Banner> getBannerCache() {
        List<Banner> lastBanners = (List<Banner>) PreferencesUtils.getObject(XApplication
                .getContext().getSharedPreferences("cn.dradaria.neoshare.serializable",
                        Context.MODE_PRIVATE), "bannerCache");
        if (lastBanners == null) {
            return new ArrayList<>();
        } else {
            return lastBanners;

        }
    }

    /**
     * The activity is passed to AdManager for ads and to Banner.seeMoreDetails on click. Pages
     * built before this call receive null.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Setting the adapter again, together with getItemPosition returning POSITION_NONE, makes the
     * pager rebuild every page. It then jumps back to the middle start item for the new count.
     */
    private void refreshView() {
        NeoLog.debug(TAG, "notify!");
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(getStartSelectItem());
    }

    /**
     * Adds one plain dot for each banner, so an empty list leaves no dots, then highlights the
     * current one.
     */
    private void rebuildIndicators() {
        indicatorLayout.removeAllViews();
        for (int i = 0, size = getRealCount(); i < size; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.dot_normal);
            indicatorLayout.addView(imageView);
        }

        updateIndicator();
    }

    @Instrumented
    class BannerPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            CrashTrail.getInstance().onPageSelectedEnter(position, NeoBannerView.class);
            updateIndicator();
            updateLabel();
            // With no banners, getRealCurrentItem returns 0, so this size check is what prevents a
            // get on an empty list.
            if (banners.size() > getRealCurrentItem()) {
                Banner bm = banners.get(getRealCurrentItem());
                ReYunTracker.trackBannerExposure(getContext(), bm.getObjectValue(),
                        String.valueOf(bm.getType()), bm.getCoverUrl());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public int getCount() {
            // The huge count lets the pager scroll in either direction; toRealPosition folds each
            // index back onto the banner list.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // When there are no banners, the inflated view is returned without being added to the
            // container.
            final int realPos = toRealPosition(position);
            View view = View.inflate(getContext(), R.layout.robot_topic_item, null);
            if (null != banners && banners.size() > 0) {
                final Banner banner = banners.get(realPos);
                if (banner.isBannerTypeAd()) {
                    NeoLog.debug(TAG, "bannerType: ad position=" + realPos);
                    AdBanner adBanner = (AdBanner) banner;
                    // If AdManager returns no ad, the inflated item layout stays as the page with
                    // no image loaded. destroyItem recognises that placeholder by its
                    // topic_imageview.
                    com.zendalia.ssp.sdk.ad.BannerAd ad = AdManager.INSTANCE.getBannerAd(activity, adBanner.adcode);
                    if (ad != null) {
                        view = ad.getAdView();
                    }
                } else {
                    NeoLog.debug(TAG, "bannerType: not ad position=" + realPos);
                    ImageView imageView = (ImageView) view.findViewById(R.id.topic_imageview);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CrashTrail.getInstance().onClickEventEnter(view, NeoBannerView.class);
                            banner.seeMoreDetails(activity);
                            ReYunTracker.trackBannerDetailView(getContext(),
                                    banner.getObjectValue(), String.valueOf(banner.getType()),
                                    banner.getCoverUrl());
                            EventTracker.DiscoverEvents.trackClickBanner(getContext(),
                                    banner.getType(), typeLabel.getText().toString(), realPos);
                        }
                    });
                    int dWidth = XApplication.getDeviceWidth();
                    // The minimum width is the device width minus 38 px, and scaling crops the
                    // cover to fill the view.
                    imageView.setMinimumWidth(dWidth - 38);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    String url = banner.getCoverUrl();
                    int r = getContext().getResources().getDimensionPixelSize(
                            R.dimen.dimen_630);
                    ImageLoader.INSTANCE.displayImage(
                            getContext(),
                            imageView,
                            url,
                            ImageOptions.colorOptions(defaultImages[randomInt(0, 2)], dWidth, r),
                            null);

                    // The video icon is visible only when the photo type is 2.
                    ImageView videoIcon = (ImageView) view.findViewById(R.id.video_icon);
                    videoIcon.setVisibility(2 == banner.getPhotoType() ? View.VISIBLE : View.GONE);
                }
                // An ad view handed out by AdManager may still belong to another parent. Android's
                // addView throws IllegalStateException for a child that already has a parent, so
                // the view is detached first.
                ViewGroup parent = (ViewGroup) view.getParent();
                if (view.getParent() != null) {
                    NeoLog.info(TAG, "instantiateItem");
                    parent.removeView(view);
                }
                // The tag holds the same text that getBannerLabel produces, which is "error" for
                // unmatched types.
                view.setTag(getBannerLabel(realPos));
                container.addView(view);
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Ad views are not removed here; they are recycled through AdManager when the view is
            // detached. A placeholder shown in place of a missing ad view is removed.
            if (banners == null || banners.isEmpty()
                    || !banners.get(toRealPosition(position)).isBannerTypeAd()
                    || ((View) object).findViewById(R.id.topic_imageview) != null) {
                container.removeView((View) object);

            }
        }
    }

    public int getRealCount() {
        return banners == null ? 0 : banners.size();
    }

    /**
     * Maps the pager's huge index onto the list; for example, item 301 with 3 banners gives banner
     * 1. An empty list yields 0.
     */
    private int getRealCurrentItem() {
        return getRealCount() == 0 ? 0 : viewPager.getCurrentItem() % getRealCount();
    }

    private void updateIndicator() {
        int realPos = getRealCurrentItem();
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            if (i == realPos) {
                ((ImageView) indicatorLayout.getChildAt(i)).setImageResource(R.drawable.dot_cur);
            } else {
                ((ImageView) indicatorLayout.getChildAt(i)).setImageResource(R.drawable.dot_normal);
            }
        }

    }

    /**
     * Uses the same modulo as getRealCurrentItem, but for an adapter position instead of the
     * current item.
     */
    private int toRealPosition(int position) {
        return getRealCount() == 0 ? 0 : position % getRealCount();
    }

    /**
     * The result is a multiple of the count, so it always maps to banner 0; for example, 3 banners
     * give 300. With no banners it is 0.
     */
    private int getStartSelectItem() {
        // 设置图片在中间
        return getRealCount() * 100;
    }

    /**
     * Uses the same type mapping as getBannerLabel, with types 2 and 8 both shown as topic. Any
     * unmatched type hides the label.
     */
    private void updateLabel() {
        int realPos = getRealCurrentItem();
        if (banners == null || realPos > banners.size() - 1) {
            return;
        }
        Banner banner = banners.get(realPos);
        if (banner.isBannerTypeAd()) {
            typeLabel.setBackgroundResource(R.drawable.bg_tag_round_black);
            typeLabel.setVisibility(VISIBLE);
            typeLabel.setText(R.string.ad);

        } else if (banner.getType() == 0 || banner.getType() == 1) {
            typeLabel.setBackgroundResource(R.drawable.bg_tag_round_black);
            typeLabel.setVisibility(VISIBLE);
            typeLabel.setText(R.string.camera_activity);
        } else if (banner.getType() == 2) {
            typeLabel.setBackgroundResource(R.drawable.bg_tag_round_black);
            typeLabel.setVisibility(VISIBLE);
            typeLabel.setText(R.string.topic);
        } else if (banner.getType() == 3) {
            typeLabel.setBackgroundResource(R.drawable.bg_tag_round_black);
            typeLabel.setVisibility(VISIBLE);
            typeLabel.setText(R.string.label);
        } else if (banner.getType() == 4 || banner.getType() == 6) {
            typeLabel.setBackgroundResource(R.drawable.bg_tag_round_black);
            typeLabel.setVisibility(VISIBLE);
            typeLabel.setText(R.string.special_select);
        } else if (banner.getType() == 7) {
            typeLabel.setBackgroundResource(R.drawable.bg_tag_round_black);
            typeLabel.setVisibility(VISIBLE);
            typeLabel.setText(R.string.album);
        } else if (banner.getType() == 9) {
            typeLabel.setBackgroundResource(R.drawable.bg_tag_round_black);
            typeLabel.setVisibility(VISIBLE);
            typeLabel.setText(R.string.circle);
        } else if (banner.getType() == 8) {
            typeLabel.setBackgroundResource(R.drawable.bg_tag_round_black);
            typeLabel.setVisibility(VISIBLE);
            typeLabel.setText(R.string.topic);
        } else {
            typeLabel.setVisibility(GONE);
        }

    }

    /**
     * 产生两个数之间的随机数
     * 
     * @param small 小数
     * @param big 大数
     * @return 两数之间的随机数
     */
    private int randomInt(int small, int big) {
        // Returns -1 for a reversed or negative range. Otherwise Math.random() in [0, 1) is scaled
        // by the range size and floored; for example, with (0, 2), a random value of 0.7 gives
        // (int) 2.1 + 0 = 2.
        int rand= -1;
        if (small > big || small < 0 || big < 0)
            return rand;

        rand = (int) (Math.random() * (big - small + 1)) + small;
        return rand;
    }

    /**
     * Reads ViewPager's private mFirstLayout field through reflection. If the field cannot be
     * found or read, it returns true, so auto-play then steps a whole cycle and the shown banner
     * does not move.
     */
    public boolean isFirstLayout() {
        Field field = null;
        boolean f = true;
        try {
            field = ViewPager.class.getDeclaredField("mFirstLayout");
            field.setAccessible(true);
            f = field.getBoolean(viewPager);
            NeoLog.debug(TAG, "mFirstLayout: " + f);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return f;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch going down pauses auto-play and turns on fast scrolling. Up or cancel restarts
        // auto-play, and startAutoPlay ignores the call if a message is already pending.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stopAutoPlay();
                scroller.setFastMode(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                startAutoPlay();
            default:
                break;
        }

        // IllegalArgumentException and ArrayIndexOutOfBoundsException thrown by the superclass
        // dispatch are printed, and the event is then reported as not handled.
        boolean dispatch = false;
        try {
            dispatch = super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException exception) {
            exception.printStackTrace();
        }
        return dispatch;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starting here means a view added to a window begins cycling without any caller having to
        // start it.
        startAutoPlay();
        LogUtil2.logCtError("ct", "debug  neoBanner  onAttachedToWindow");
    }
    @Override
    protected void onDetachedFromWindow() {
        LogUtil2.logCtError("ct", "debug  neoBanner  onDetachedFromWindow");
        stopAutoPlay();
        // Clears every pending message, not just message 14. It then has AdManager recycle banner
        // ad views, which is why destroyItem leaves ad pages in the container.
        autoPlayHandler.removeCallbacksAndMessages(null);
        AdManager.INSTANCE.recycleBannerAdView();
        super.onDetachedFromWindow();
    }

    /**
     * The hasMessages check keeps a single loop running, so repeated calls, such as one from
     * onAttachedToWindow and another from a network callback, still advance only once every 3600
     * ms.
     */
    public void startAutoPlay() {
        if (autoPlayHandler != null) {
            if (!autoPlayHandler.hasMessages(14)) {
                LogUtil2.logCtError("ct", "debug  neoBanner  startNext  start message");
                autoPlayHandler.sendEmptyMessageDelayed(14, 3600L);
            } else {
                LogUtil2.logCtError("ct", "debug  neoBanner  startNext  has message");
            }
        }
    }

    /**
     * Removing the pending message ends the loop, because only handleMessage schedules the next
     * step.
     */
    public void stopAutoPlay() {
        if (autoPlayHandler != null) {
            if (autoPlayHandler.hasMessages(14)) {
                LogUtil2.logCtError("ct", "debug  neoBanner  stopNext  remove message");
                autoPlayHandler.removeMessages(14);
            } else {
                LogUtil2.logCtError("ct", "debug  neoBanner  stopNext  no this message");
            }
        }
    }

    /**
     * pos must be a valid index into banners; instantiateItem passes a value already reduced
     * modulo the count. When no type matches, id stays 0 and "error" is returned.
     */
    private String getBannerLabel(int pos) {
        Banner banner = banners.get(pos);
        int id = 0;
        if (banner.isBannerTypeAd()) {
            id = R.string.ad;
        } else if (banner.getType() == 0 || banner.getType() == 1) {
            id = R.string.camera_activity;
        } else if (banner.getType() == 2) {
            id = R.string.topic;
        } else if (banner.getType() == 3) {
            id = R.string.label;
        } else if (banner.getType() == 4 || banner.getType() == 6) {
            id = R.string.special_select;
        } else if (banner.getType() == 7) {
            id = R.string.album;
        } else if (banner.getType() == 9) {
            id = R.string.circle;
        } else if (banner.getType() == 8) {
            id = R.string.topic;
        }

        return id > 0 ? getContext().getString(id) : "error";
    }
}
