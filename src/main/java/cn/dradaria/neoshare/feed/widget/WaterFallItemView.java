/*
 * A waterfall-grid cell that shows one photo or video thumbnail from a PhotoDisplayInfo and reacts
 * to taps. bindFeed stores the feed and info, then unless the image is already loaded and no
 * forced display is asked for, it resets every overlay and loads the thumbnail through ImageLoader
 * at the info's display size. The load callback sets the imageLoaded and loaded flags and adds the
 * play icon, duration, 360° or GIF badges. Taps route by the getAuthorId value: photos go to a VR
 * player, feed detail or the photo viewer. Videos play inline in the VideoDisplayer, either at
 * once or after a non-Wi-Fi confirmation, and the displayer's state callbacks keep the overlays in
 * step.
 */
package cn.dradaria.neoshare.feed.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.PhotoDisplayInfo;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.view.PhotoViewDetailActivity;
import cn.dradaria.neoshare.umeng.ReYunTracker;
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
import cn.dradaria.neoshare.view.ShapeImageView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Map;

@Instrumented
public class WaterFallItemView extends RelativeLayout implements View.OnClickListener {
  private final String logTag = WaterFallItemView.class.getSimpleName();
  /**
   * When true, a tap on a non-recommended photo opens feed detail instead of the photo viewer.
   */
  private boolean simpleDisplay = false;
  /**
   * Replaced on every bindFeed call; when false, photo counts of 2 or more get a badge.
   */
  private boolean countHidden = true;

  private PhotoDisplayInfo feedItemInfo;
  private Feed feed;
  private ImageView thumbImage;
  private TextView photoCountText;
  private ImageView playIconView;
  private TextView durationText;
  private VideoDisplayer videoDisplayer;
  private View unwifiWatchLayout;
  private TextView vrTipText;

  /**
   * Becomes true only in a successful load callback and is cleared by resetViews. It lets bindFeed
   * skip reloading a cell, and video taps are ignored while it is false.
   */
  private boolean imageLoaded;
  /**
   * Returned by getLoadedResult: true after a successful load, false after a failure. Unlike
   * imageLoaded, resetViews does not clear it.
   */
  private boolean loaded = false;
  private DataStatisticsListener dataStatisticsListener;

  /**
   * Only the value 1 leads to tracking, in openFeedDetail; any other value records nothing.
   */
  private int reYunEventType;
  private Map<String, Object> reYunData;

  /**
   * Told about every tap while display info is bound, with the bound Feed, before the tap is
   * routed.
   */
  public interface DataStatisticsListener {
    void onFeedClick(Feed feed);
  }

  /**
   * The event type and map are kept for openFeedDetail; the map is stored by reference, not
   * copied.
   */
  public void setReYunData(int reYunEventType, Map<String, Object> data) {
    NeoLog.info("WaterFallItemView", "setReYunData:" + reYunEventType);
    this.reYunEventType = reYunEventType;
    this.reYunData = data;
  }

  public WaterFallItemView(Context context) {
    super(context);
    initViews();
  }

  public WaterFallItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public WaterFallItemView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initViews();
  }

  /**
   * Each constructor calls this once. thumbImage is cast to ShapeImageView here, which
   * setCornerType2 relies on. videoDisplayerListener is a field initializer, which Java runs
   * before the constructor body, so it is already set when registered below.
   */
  private void initViews() {
    inflate(getContext(), R.layout.waterfall_item, this);

    thumbImage = (ShapeImageView) findViewById(R.id.thumb_iv);
    photoCountText = (TextView) findViewById(R.id.photo_count);
    playIconView = (ImageView) findViewById(R.id.video_play_icon);
    durationText = (TextView) findViewById(R.id.video_duration_or_gif_flag);
    videoDisplayer = (VideoDisplayer) findViewById(R.id.video_displayer);
    videoDisplayer.setOnVideoDisplayerListener(videoDisplayerListener);
    vrTipText = (TextView) findViewById(R.id.tv_vr_tip);
    unwifiWatchLayout = findViewById(R.id.unwifi_watch_layout);
  }

  /**
   * forceDisplay true always rebuilds the views. With false, a cell whose thumbnail has already
   * loaded keeps its current image and overlays, although the new feed, info and countHidden are
   * still stored.
   */
  public void bindFeed(Feed feed, PhotoDisplayInfo feedItemInfo, boolean forceDisplay,
      boolean countHidden, boolean hideOnClick) {
    // hideOnClick true only skips registering; a listener set by an earlier bind stays in place.
    if (!hideOnClick) {
      setOnClickListener(this);
    }
    this.feed = feed;
    this.feedItemInfo = feedItemInfo;
    this.countHidden = countHidden;
    if (forceDisplay || !imageLoaded) {
      resetViews();
      // 1: photo, 2: video
      switch (this.feedItemInfo.getAuthorId()) {
        case 1:
          showPhotoInfo();
          break;
        case 2:
          loadVideoThumbnail();
          break;
        // Any other value leaves the cell reset, with no thumbnail requested.
        default:
          break;
      }
    }
  }

  /**
   * Hides every badge, clears the play icon and resets the VideoDisplayer. Clearing imageLoaded
   * here means a video tap does nothing until the next load succeeds.
   */
  private void resetViews() {
    photoCountText.setVisibility(GONE);
    vrTipText.setVisibility(GONE);
    durationText.setVisibility(GONE);
    playIconView.setImageBitmap(null);
    setBackgroundColor(Color.TRANSPARENT);
    thumbImage.setVisibility(VISIBLE);
    imageLoaded = false;
    videoDisplayer.reset();
    unwifiWatchLayout.setVisibility(GONE);
  }

  private void loadVideoThumbnail() {
    loadThumbnail(true);
  }

  private void showPhotoInfo() {
    // getType is read as the photo count. Example: 3 with countHidden false shows "3"; 1 shows no
    // badge.
    int photoCount = feedItemInfo.getType();
    if (!countHidden && photoCount > 1) {
      photoCountText.setVisibility(VISIBLE);
      photoCountText.setText(photoCount + "");
    }
    // Recommended photos get a 360° tip, and a tap on them goes to the VR player instead of the
    // photo viewer.
    if(feedItemInfo.isRecommended()){
      vrTipText.setVisibility(VISIBLE);
      vrTipText.setText("360°");
    }else{
      vrTipText.setVisibility(GONE);
    }
    loadThumbnail(false);
  }

  private void applyLayoutParams() {
    // One params object sized to the display width and height is shared by the thumbnail and the
    // video displayer, so the video covers exactly the thumbnail area. CENTER_CROP holds until
    // adjustImageMatrix picks a scale.
    LayoutParams params =
        new LayoutParams(feedItemInfo.getDisWidth(), feedItemInfo.getDisHeight());
    thumbImage.setLayoutParams(params);
    videoDisplayer.setLayoutParams(params);
    thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
  }

  private void loadThumbnail(final boolean isVideo) {
    applyLayoutParams();
    LoadCallback<Bitmap> callback = new LoadCallback<Bitmap>() {

      @Override
      public void onStart2() {

      }

      @Override
      public void onResourceReady(Bitmap result) {
        NeoLog.info(logTag, "onLoadComplete");
        loaded = true;
        adjustImageMatrix(feedItemInfo, result, thumbImage);
        // isVideo is true for the video branch of bindFeed. The length comes from getCommentCount,
        // formatted by CommonUtils.formatDuration. It is shown in the VR tip for recommended items
        // and in the duration badge otherwise.
        if (isVideo) {
          playIconView.setImageResource(R.drawable.play_icon);
          if(feedItemInfo.isRecommended()){
            vrTipText.setText(CommonUtils.formatDuration(getContext(), feedItemInfo.getCommentCount()));
            vrTipText.setVisibility(VISIBLE);
          }else{
            durationText.setBackgroundResource(R.drawable.icon_video_duration);
            durationText.setText(CommonUtils.formatDuration(getContext(), feedItemInfo.getCommentCount()));
            durationText.setVisibility(VISIBLE);
          }
        } else {
          // In the photo branch, isVideo on the info gets a GIF badge, and the play icon is
          // cleared.
          if(feedItemInfo.isVideo()){
            durationText.setBackgroundResource(R.drawable.icon_gif_duration);
            durationText.setText("GIF");
            playIconView.setImageBitmap(null);
            durationText.setVisibility(VISIBLE);
          }
        }
        imageLoaded = true;
      }

      @Override
      public void onFailure(Exception result) {
        loaded = false;
      }
    };

    NeoLog.info(logTag, "displayUrl:" + feedItemInfo.getImageUrl());
    // A getType of 0 or 1 uses ARGB_8888 unless MonkeyUtils.isMonkeyTest returns true; larger
    // values always use RGB_565, which takes half the bytes per pixel.
    if (feedItemInfo.getType() <= 1) {
      ImageLoader.INSTANCE.displayImage(getContext(), thumbImage, feedItemInfo.getImageUrl(),
          ImageOptions.sizedOptions(feedItemInfo.getDisWidth(), feedItemInfo.getDisHeight(),
              MonkeyUtils.isMonkeyTest() ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888),
          callback);
    } else {
      ImageLoader.INSTANCE.displayImage(getContext(), thumbImage, feedItemInfo.getImageUrl(),
          ImageOptions.sizedOptions(feedItemInfo.getDisWidth(), feedItemInfo.getDisHeight(),
              Bitmap.Config.RGB_565),
          callback);
    }

  }

  /**
   * The whole feed travels as a Parcelable in a Bundle under "photos", with getPhotoIndex as the
   * starting index. FLAG_ACTIVITY_NEW_TASK lets the view's context start it even when that context
   * is not an Activity.
   */
  private void openPhotoDetail() {
    Bundle bundle = new Bundle();
    bundle.putParcelable("feed", feed);
    Intent intent = new Intent();
    intent.putExtra("photos", bundle);
    intent.putExtra("index", feedItemInfo.getPhotoIndex());
    intent.setClass(getContext(), PhotoViewDetailActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(intent);
    UmengEventTracker.PhotoDetailEvents.feeds();
  }

  private void playVrById(int id){
    Insta360DisPlayerActivity.newInstanceWithFeedId(getContext(), String.valueOf(id));
  }
  
  private void playVrByUri(String uri){
    Insta360DisPlayerActivity.newInstanceWithUri(getContext(), uri, Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  /**
   * After starting FeedDetailActivity with the feed id, an album feed-detail view is tracked with
   * the stored map only when the event type is 1.
   */
  private void openFeedDetail() {
    Intent intent = new Intent();
    intent.setClass(getContext(), FeedDetailActivity.class);
    intent.putExtra("feed_id", feedItemInfo.getFeedId());
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(intent);
    NeoLog.info(logTag, "WaterFallItemView mReYunEventType:" + reYunEventType);
    if (reYunEventType > 0) {
      switch (reYunEventType) {
        case 1:
          ReYunTracker.trackAlbumFeedDetailView(getContext(), reYunData);
          break;
        default:
          break;
      }
    }
  }

  /**
   * getCaption is passed as the video path; startVideoPlayback uses the same value as the inline
   * or VR source.
   */
  private void openFullScreenVideo() {
    Intent intent = new Intent();
    intent.putExtra("video_path", feedItemInfo.getCaption());
    intent.setClass(getContext(), FullScreenVideoActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(intent);
  }

  private VideoDisplayer.OnVideoDisplayerListener videoDisplayerListener =
      new VideoDisplayer.OnVideoDisplayerListener() {

        @Override
        public void onZoom() {
          openFullScreenVideo();
          videoDisplayer.setState(VideoDisplayer.State.IDLE);
        }

        @Override
        public void onStateChanged(final VideoDisplayer.State state) {
          setState(state);
        }

        @Override
        public void onProgressChanged(final int position, final int duration) {
          if (thumbImage.getVisibility() == VISIBLE) {
            thumbImage.setVisibility(GONE);
          }
        }
      };


  /**
   * Ignored while no info is bound or when getAuthorId is 1; for videos it toggles the duration
   * badge, play icon and thumbnail. IDLE brings back the thumbnail that onProgressChanged hid,
   * while PAUSE only restores the play icon.
   */
  private void setState(VideoDisplayer.State state) {
    if (feedItemInfo == null || feedItemInfo.getAuthorId() == 1) {
      return;
    }
    switch (state) {
      case IDLE:
        durationText.setVisibility(VISIBLE);
        playIconView.setImageResource(R.drawable.play_icon);
        thumbImage.setVisibility(VISIBLE);
        break;
      case PLAYING:
        durationText.setVisibility(GONE);
        playIconView.setImageBitmap(null);
        break;
      case START_LOADING:
        durationText.setVisibility(GONE);
        playIconView.setImageBitmap(null);
        break;
      case PAUSE:
        playIconView.setImageResource(R.drawable.play_icon);
        break;
      default:
        break;
    }
  }


  @Override
  public void onClick(View v) {
    CrashTrail.getInstance().onClickEventEnter(v, WaterFallItemView.class);
    NeoLog.debug(logTag, "onClick v:" + v);

    if (feedItemInfo != null) {
      if (null != dataStatisticsListener) {
        dataStatisticsListener.onFeedClick(feed);
      }

      NeoLog.debug(logTag, "feedType:" + feedItemInfo.getAuthorId());
      switch (feedItemInfo.getAuthorId()) {
        case 1:
          if(feedItemInfo.isRecommended()){
            playVrById(Integer.valueOf(feedItemInfo.getFeedId()));
          }else if (simpleDisplay) {
            openFeedDetail();
          } else {
            openPhotoDetail();
          }
          break;
        case 2:
          if (imageLoaded) {
            // Playback starts at once if the Wi-Fi-watching setting is on or Wi-Fi is connected.
            // Otherwise an overlay the size of the thumbnail asks first.
            if (Settings.INSTANCE.getWifiWatching()
                || NetworkUtils.isWifiConnected()) {

              startVideoPlayback();
            } else {
              // Not on Wi-Fi: let the user choose to continue watching
              unwifiWatchLayout.setVisibility(VISIBLE);
              RelativeLayout.LayoutParams params =
                  new RelativeLayout.LayoutParams(feedItemInfo.getDisWidth(), feedItemInfo.getDisHeight());
              unwifiWatchLayout.setLayoutParams(params);
              NeoLog.info(logTag, "set continue_watch click");
              // Each such tap sets a new listener, replacing the last one; continuing hides the
              // overlay and starts playback.
              unwifiWatchLayout.findViewById(R.id.continue_watch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  CrashTrail.getInstance().onClickEventEnter(view, WaterFallItemView.class);
                  NeoLog.info(logTag, "continue_watch click");
                  unwifiWatchLayout.setVisibility(GONE);
                  startVideoPlayback();
                }
              });
            }
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Recommended videos open the VR player with getCaption as the URI. Others are counted as a
   * follow-video play and start inline.
   */
  private void startVideoPlayback() {
    if(feedItemInfo.isRecommended()){
      playVrByUri(feedItemInfo.getCaption());
    }else{
    UmengEventTracker.VideoPlayEvents.playFollowVideo();
    videoDisplayer.startPlay(feedItemInfo.getCaption());
    }
  }

  public void setDataStatisticsListener(DataStatisticsListener listener) {
    this.dataStatisticsListener = listener;
  }

  /**
   * A null bitmap leaves the view untouched. Wide images are scaled by display width over bitmap
   * width, and long ones by display height over bitmap height, both under the MATRIX scale type.
   * Example: a display width of 300 and a bitmap width of 600 give a scale of 0.5. Other images
   * stay CENTER_CROP, where the matrix set below has no effect.
   */
  private void adjustImageMatrix(final PhotoDisplayInfo info, final Bitmap imageBitmap,
      final ImageView imageView) {

    if (imageBitmap != null) {
      int width = info.getDisWidth();
      int height = info.getDisHeight();
      int bitmapWidth = imageBitmap.getWidth();
      int bitmapHeight = imageBitmap.getHeight();
      float scale = 1.0f;
      Matrix matrix = imageView.getImageMatrix();

      if (info.isWideImage()) {
        scale = width / (float) bitmapWidth;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
      } else if (info.isLongImage()) {
        scale = height / (float) bitmapHeight;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
      } else {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }

      matrix.setScale(scale, scale);
      imageView.setImageMatrix(matrix);

    }

  }

  public void setSimpleDisplay(boolean simpleDisplay) {
    this.simpleDisplay = simpleDisplay;
  }

  /**
   * Reflects only the outcome of the most recent load attempt, and is false before any load.
   */
  public boolean getLoadedResult() {
    return loaded;
  }
  
  
  /**
   * initViews always casts thumbImage to ShapeImageView, so this cast holds for any constructed
   * cell.
   */
  public void setCornerType2(ShapeImageView.CornerType cornerType){
    if(thumbImage != null){
      ((ShapeImageView)thumbImage).setCornerType(cornerType);
    }
  }
}
