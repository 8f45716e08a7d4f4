/*
 * Displays one photo or video cover of a feed in a list or pager item and routes taps to the right
 * viewer. display stores the feed, index, mode and pull listener, then, when a reset is asked for
 * or nothing is loaded yet, clears the overlays and calls loadImage. loadImage first sizes the
 * views through applyLayout and then asks ImageLoader for the bitmap. applyLayout and the bitmap
 * callback share imageWidth, imageHeight and fitByScale, so when the stored size is missing the
 * box starts as a square and is redone from the decoded bitmap. Taps go through onClick to the
 * detail screen, the 360 viewer or inline playback, and video state changes come back through
 * setState to the overlays and the pull listener.
 */
package cn.dradaria.neoshare.feed.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.view.PhotoViewDetailActivity;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.video.FullScreenVideoActivity;
import cn.dradaria.neoshare.video.VideoDisplayer;
import cn.dradaria.neoshare.video.vr.Insta360DisPlayerActivity;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.pulltorefresh.PullToRefreshListView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class PhotoDisplayer extends RelativeLayout implements View.OnClickListener {
  private final String TAG = PhotoDisplayer.class.getSimpleName();
  /**
   * Width the image may use: device width minus horizontal padding, unless setViewWidth replaces
   * it.
   */
  private int viewWidth;
  private Feed feed;
  private Photo photo;
  private int photoIndex;
  private ImageView pictureView;
  private ImageView gifView;
  private TextView durationView;
  private View unwifiWatchLayout;
  private LoadingView loadingView;
  private VideoDisplayer videoView;
  /**
   * Set only once a non-null bitmap arrives; display reloads while it is false, and video taps are
   * ignored until it is true.
   */
  private boolean imageLoaded;
  private OnPhotoClickListener clickListener;
  /**
   * MODE_DETAIL selects fitWidthScale; any other value selects limitedScale.
   */
  private int displayMode = 0;
  /**
   * Box size produced by fitWidthScale, limitedScale or the square fallback, then written into the
   * shared layout params.
   */
  private int imageWidth;
  private int imageHeight;
  /**
   * minHeight is 48dp and is used only by limitedScale; maxHeight caps fitWidthScale.
   */
  private int minHeight;
  private int maxHeight;
  /**
   * Set by applyLayout when the stored size is unknown, so that the bitmap callback resizes the
   * box from the real bitmap.
   */
  private boolean fitByScale = false;
  public static final int MODE_DETAIL = 0;
  public static final int MODE_MOMENT_LIST = 1;
  private PullToRefreshListView.PullStateListener refreshListener;

  public PhotoDisplayer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    LogUtil2.logDebug("ct-->PhotoDisplayer(context, attrs, defStyle)");
    initViews();
  }

  public PhotoDisplayer(Context context, AttributeSet attrs) {
    super(context, attrs);
    LogUtil2.logDebug("ct-->PhotoDisplayer(Context context, AttributeSet attrs)");
    initViews();
  }

  public PhotoDisplayer(Context context) {
    super(context);
    LogUtil2.logDebug("ct-->PhotoDisplayer(Context context)");
    initViews();
  }

  private void initViews() {
    inflate(getContext(), R.layout.photo_displayer, this);

    unwifiWatchLayout = findViewById(R.id.unwifi_watch_layout);

    pictureView = (ImageView) findViewById(R.id.picture_item_img);
    pictureView.setOnClickListener(this);

    gifView = (ImageView) findViewById(R.id.picture_item_gif);

    durationView = (TextView) findViewById(R.id.video_duration);

    videoView = (VideoDisplayer) findViewById(R.id.video_displayer);
    videoView.setOnVideoDisplayerListener(videoListener);
    videoView.setOnClickListener(this);

    loadingView = (LoadingView) findViewById(R.id.cover_loading);

    // Taken from the device size rather than a measured width, so it holds before the view is laid
    // out.
    viewWidth = XApplication.getDeviceWidth() - this.getPaddingLeft() - this.getPaddingRight();

    // Device height less 128dp and the vertical padding; for example, 1920 px at density 3 with no
    // padding gives 1920 - 384 = 1536.
    maxHeight = XApplication.getDeviceHeight()
        - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128, getResources().getDisplayMetrics())
        - getPaddingTop() - getPaddingBottom();
    minHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
  }

  public void setViewWidth(int viewWidth) {
    this.viewWidth = viewWidth;
  }

  /**
   * The caller passes the full height; this view's own vertical padding is removed here, so
   * passing the same value twice does not subtract the padding twice.
   */
  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
    this.maxHeight -= getPaddingTop();
    this.maxHeight -= getPaddingBottom();
  }

  /**
   * Uses the list mode, so the height is bounded by limitedScale rather than maxHeight.
   */
  public void display(Feed feed, int index, boolean needReset, PullToRefreshListView.PullStateListener listener) {
    display(feed, index, needReset, listener, MODE_MOMENT_LIST);
  }

  /**
   * Shows the photo at index of the feed; the image is loaded again when
   * needReset is set or nothing has been loaded yet.
   */
  public void display(Feed feed, int index, boolean needReset, PullToRefreshListView.PullStateListener listener, int mode) {
    LogUtil2.logDebugTag(TAG, "display needReset:" + needReset);
    this.feed = feed;
    this.photoIndex = index;
    this.displayMode = mode;
    this.refreshListener = listener;

    photo = this.feed.getPhotos().get(index);
    if (photo == null || this.feed == null) {
      return;
    }

    // When neither holds, the current bitmap and overlays stay; only the feed, index, mode and
    // listener are replaced.
    if (needReset || !imageLoaded) {
      reset();

      // feed type 1: photo, 2: video
      switch (this.feed.getType()) {
      // Any other feed type leaves the view reset and loads nothing.
      case 1:
        loadImage(1);
        break;

      case 2:
        loadImage(2);
        break;
      }
    }

  }

  private void loadImage(final int type) {
    // Sizing first gives the placeholder its final box while the request is in flight.
    applyLayout(type);

    String imageUrl = null;
    // A video shows the feed's cover URL; a photo asks for a URL suited to viewWidth.
    if (type == 2) {
      imageUrl = feed.getCoverUrl();
    } else {
      imageUrl = photo.getDisplayUrl(viewWidth);
    }

    LoadCallback<Bitmap> callback = new LoadCallback<Bitmap>() {
      @Override
      public void onStart2() {
        // Guarded so a spinner that is already running is not restarted.
        if (!loadingView.isLoading()) {
          loadingView.showLoading();
        }
      }

      @Override
      public void onResourceReady(Bitmap bitmap) {
        // The spinner is hidden even when the bitmap is null; in that case no overlay or size is
        // touched.
        loadingView.hideLoading();
        if (bitmap != null) {
          // Video: play icon plus a duration badge, using the VR badge with 20dp padding when
          // isAnonymous is true, otherwise the video badge with 16dp.
          if (type == 2) {
            gifView.setImageResource(R.drawable.play_icon);

            if (feed.isAnonymous()) {
              durationView.setBackgroundResource(R.drawable.icon_vr_duration);
              durationView.setPadding(CommonUtils.dipToPx(getContext(), 20), 0, 0, 0);
            } else {
              durationView.setBackgroundResource(R.drawable.icon_video_duration);
              durationView.setPadding(CommonUtils.dipToPx(getContext(), 16), 0, 0, 0);
            }

            durationView.setText(CommonUtils.formatDuration(getContext(), feed.getVideoTime()));
            durationView.setVisibility(View.VISIBLE);
          } else {
            // Photo: a 360° badge when isAnonymous is true; a GIF photo then overwrites it,
            // because both write the same badge view and the GIF branch runs second.
            if (feed.isAnonymous()) {
              durationView.setPadding(CommonUtils.dipToPx(getContext(), 20), 0, 0, 0);
              durationView.setBackgroundResource(R.drawable.icon_vr_duration);
              durationView.setVisibility(View.VISIBLE);
              durationView.setText("360°");
            }
            if (photo.isGif()) {
              durationView.setPadding(CommonUtils.dipToPx(getContext(), 16), 0, 0, 0);
              durationView.setBackgroundResource(R.drawable.gif);
              durationView.setText("");
              gifView.setImageBitmap(null);
              durationView.setVisibility(View.VISIBLE);
            }
          }

          // Example in detail mode: viewWidth 1080 and a 540x720 bitmap give a scale of 2.0 and a
          // 1080x1440 box, unless 1440 reaches maxHeight.
          if (fitByScale) {
            float scale;
            if (displayMode == MODE_DETAIL) {
              scale = fitWidthScale(bitmap.getWidth(), bitmap.getHeight());
            } else {
              scale = limitedScale(bitmap.getWidth(), bitmap.getHeight());
            }

            // MATRIX is needed for setImageMatrix to take effect; it replaces the CENTER_CROP set
            // by applyLayout.
            pictureView.setScaleType(ImageView.ScaleType.MATRIX);
            Matrix matrix = pictureView.getImageMatrix();
            matrix.setScale(scale, scale);
            pictureView.setImageMatrix(matrix);

            // One params object is shared by all three views, so the picture, video and non-wifi
            // layer keep the same box.
            LayoutParams lp = (LayoutParams) pictureView.getLayoutParams();
            lp.width = imageWidth;
            lp.height = imageHeight;
            pictureView.setLayoutParams(lp);
            videoView.setLayoutParams(lp);
            unwifiWatchLayout.setLayoutParams(lp);
          }
          imageLoaded = true;
        }
      }

      @Override
      public void onFailure(Exception e) {
        loadingView.hideLoading();
      }
    };

    // RGB_565 uses 2 bytes per pixel instead of 4, which halves bitmap memory during monkey test
    // runs.
    Bitmap.Config config = MonkeyUtils.isMonkeyTest() ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
    ImageLoader.INSTANCE.displayImage(getContext(), pictureView, imageUrl, ImageOptions.plainOptions(config), callback);
  }

  /**
   * Sizes the picture, video and non-wifi views from the known image size,
   * or to a square of the view width when the size is unknown.
   */
  private void applyLayout(int type) {
    // For video the cover width and height come from the feed; for photos from the EXIF info.
    int width = 0, height = 0;

    // Both reads fall back to 0 when a photo has no EXIF info, which sends it to the square
    // fallback below.
    if (type == 2) {
      width = feed.getCoverWidth();
    } else {
      if (photo.getExifInfo() != null) {
        width = photo.getExifInfo().getWidth();
      }
    }
    if (type == 2) {
      height = feed.getCoverHeight();
    } else {
      if (photo.getExifInfo() != null) {
        height = photo.getExifInfo().getHeight();
      }
    }

    // Example: a zero or unknown size with viewWidth 1080 gives a 1080x1080 box that the bitmap
    // callback resizes later.
    if (width <= 0 || height <= 0) {
      fitByScale = true;
      imageWidth = viewWidth;
      imageHeight = viewWidth;
    } else {
      // The returned scale is not used here; the calls are made only for the imageWidth and
      // imageHeight they set.
      if (displayMode == MODE_DETAIL) {
        fitWidthScale(width, height);
      } else {
        limitedScale(width, height);
      }
    }

    LayoutParams layoutParams = (LayoutParams) pictureView.getLayoutParams();
    layoutParams.width = imageWidth;
    layoutParams.height = imageHeight;
    pictureView.setLayoutParams(layoutParams);

    videoView.setLayoutParams(layoutParams);

    unwifiWatchLayout.setLayoutParams(layoutParams);

    // CENTER_CROP fills the box and crops whichever side of the bitmap overflows its ratio.
    pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
  }

  /**
   * get picture height and width to fix screen, the picture will be zoomed
   * in/out to fit screen width or height
   */
  private float fitWidthScale(int width, int height) {
    float scale = 1;

    do {
      // Example: viewWidth 1080, image 1000x3000, maxHeight 1500 gives scale 1.08 and height 3240;
      // that reaches the cap, so height becomes 1500, scale 0.5 and width 500.
      scale = (float) viewWidth / width;
      imageWidth = viewWidth;
      imageHeight = (int) (height * scale);

      // if the height reaches the max height, then fix the height to the
      // max height and decrease the width proportionally
      if (imageHeight >= maxHeight) {
        imageHeight = maxHeight;
        scale = (float) maxHeight / height;
        imageWidth = (int) (width * scale);
      }

    } while (false);

    // Returns the scale that was finally applied, so the matrix in the bitmap callback matches the
    // box.
    return scale;
  }

  /**
   * Fits the view width, keeping the height between the min height and twice
   * the view width.
   */
  private float limitedScale(int width, int height) {
    float scale = 1;

    do {
      imageWidth = viewWidth;

      scale = (float) viewWidth / width;

      imageHeight = (int) (height * scale);

      // Only the height is raised to minHeight; the width and scale are kept.
      if (imageHeight < minHeight) {
        imageHeight = minHeight;
      } else {
        // Example: viewWidth 1000 and image 500x2000 give scale 2 and height 4000; the cap of 2000
        // then gives scale 1.0 and width 500.
        if (imageHeight >= viewWidth * 2) {
          imageHeight = viewWidth * 2;
          scale = (float) imageHeight / height;
          imageWidth = (int) (width * scale);
        }
      }

    } while (false);

    return scale;
  }

  /**
   * Runs before every reload: clears the play or GIF icon, hides the badge, shows the cover again,
   * marks it unloaded and resets the inline player.
   */
  private void reset() {
    LogUtil2.logDebugTag(TAG, "reset");
    gifView.setImageBitmap(null);
    durationView.setVisibility(View.GONE);
    pictureView.setVisibility(View.VISIBLE);
    imageLoaded = false;
    videoView.reset();
  }

  private void openDetail() {
    // Nothing opens when the feed has no photos.
    if (feed == null || feed.getPhotos() == null || feed.getPhotos().size() == 0) {
      return;
    }

    Bundle bundle = new Bundle();
    // The whole feed goes as a Parcelable inside a bundle under "photos", and the tapped index
    // goes separately under "index".
    bundle.putParcelable("feed", feed);

    Intent intent = new Intent();
    intent.putExtra("index", photoIndex);
    intent.putExtra("photos", bundle);

    intent.setClass(getContext(), PhotoViewDetailActivity.class);
    // NEW_TASK lets the start succeed when the context is not an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(intent);

    UmengEventTracker.PhotoDetailEvents.feeds();
  }

  private void openFullScreenVideo() {
    Intent intent = new Intent();
    // The feed's remark value is passed as the video path.
    intent.putExtra("video_path", feed.getRemark());
    intent.setClass(getContext(), FullScreenVideoActivity.class);
    getContext().startActivity(intent);
  }

  /**
   * Field initializers run before the constructor body, so this listener already exists when
   * initViews registers it.
   */
  private VideoDisplayer.OnVideoDisplayerListener videoListener = new VideoDisplayer.OnVideoDisplayerListener() {

    @Override
    public void onZoom() {
      // Playback moves to the full-screen activity, and the inline player is put back to IDLE.
      openFullScreenVideo();
      videoView.setState(VideoDisplayer.State.IDLE);

    }

    @Override
    public void onStateChanged(VideoDisplayer.State state) {
      setState(state);
    }

    @Override
    public void onProgressChanged(int progress, int total) {
      // The first progress report hides the cover so the playing video shows; later reports find
      // it already gone.
      if (pictureView.getVisibility() == VISIBLE) {
        pictureView.setVisibility(GONE);
      }
    }
  };

  private void setState(VideoDisplayer.State state) {
    switch (state) {
    // IDLE brings back the cover, badge and play icon and passes false to the pull listener.
    case IDLE:
      durationView.setVisibility(View.VISIBLE);
      gifView.setImageResource(R.drawable.play_icon);
      pictureView.setVisibility(VISIBLE);
      if (refreshListener != null) {
        refreshListener.onPullStateChanged(false);
      }
      break;

    // PLAYING and START_LOADING hide the badge and icon and pass true to the pull listener.
    case PLAYING:
      durationView.setVisibility(View.GONE);
      gifView.setImageBitmap(null);
      if (refreshListener != null) {
        refreshListener.onPullStateChanged(true);
      }
      break;

    case START_LOADING:
      durationView.setVisibility(View.GONE);
      gifView.setImageBitmap(null);
      if (refreshListener != null) {
        refreshListener.onPullStateChanged(true);
      }
      break;

    // PAUSE only restores the play icon and leaves the badge and pull listener unchanged.
    case PAUSE:
      gifView.setImageResource(R.drawable.play_icon);
      break;

    default:
      break;
    }
  }

  @Override
  public void onClick(View v) {
    CrashTrail.getInstance().onClickEventEnter(v, PhotoDisplayer.class);
    switch (v.getId()) {
    case R.id.picture_item_img:
    case R.id.video_displayer:
      if (photo == null || feed == null) {
        return;
      }

      // The outside listener is told of every tap on the picture or video, before the feed type is
      // checked and even if nothing opens.
      if (this.clickListener != null) {
        this.clickListener.onPhotoClick();
      }

      switch (feed.getType()) {
      case 2:
        // A video tap does nothing until its cover bitmap has loaded.
        if (imageLoaded) {
          // Without wifi, and with the wifi-watching setting off, a prompt is shown and playback
          // waits for its continue button.
          if (!Settings.INSTANCE.getWifiWatching() && !NetworkUtils.isWifiConnected()) {
            unwifiWatchLayout.setVisibility(View.VISIBLE);
            NeoLog.info(TAG, "set continue_watch click");
            // A fresh listener is set on each tap and replaces the previous one.
            unwifiWatchLayout.findViewById(R.id.continue_watch).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, PhotoDisplayer.class);
                NeoLog.info(TAG, "continue_watch click");
                unwifiWatchLayout.setVisibility(View.GONE);
                playCurrent();
              }
            });
          } else {
            playCurrent();
          }
        }
        break;

      case 1:
        // A photo with isAnonymous true opens the 360 viewer using the feed's address as the id;
        // any other photo opens the detail screen.
        if (feed.isAnonymous()) {
          openVrByFeedId(feed.getAddress());
        } else {
          openDetail();
        }
        break;

      default:
        break;
      }
      break;
    default:
      break;
    }
  }

  private void playCurrent() {
    // isAnonymous true sends the remark value as a URI to the 360 viewer; otherwise the remark is
    // played inline and a play event is tracked.
    if (feed.isAnonymous()) {
      openVrByUri(feed.getRemark());
    } else {
      UmengEventTracker.VideoPlayEvents.playFeedDetailVideo();
      videoView.startPlay(feed.getRemark());
    }
  }

  private void openVrByFeedId(String id) {
    Insta360DisPlayerActivity.newInstanceWithFeedId(this.getContext(), id);
  }

  private void openVrByUri(String uri) {
    Insta360DisPlayerActivity.newInstanceWithUri(this.getContext(), uri, Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  public interface OnPhotoClickListener {
    void onPhotoClick();
  }

  public void setPhotoDisplayerClickListener(OnPhotoClickListener photoDisplayerClickListener) {
    this.clickListener = photoDisplayerClickListener;
  }
}
