/*
 * Shows an ad inside its parent layout and paints overlays on canvases passed in by callers.
 * loadAd pulls the ad's media into memory: image bytes, image-and-text material, or a local video
 * path. isReady then puts the matching child view into the parent at index 0 and fills it. That
 * view is a static or GIF image, an AdTextLayout, or a muted video. loadAd must run before
 * isReady, which reads adInfo and needs this view already inside a ViewGroup. errImpTimes is
 * shared with the loader callbacks, and release or onDetachedFromWindow recycle the bitmaps and
 * child views.
 */
package com.zendalia.ssp.base.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendalia.ssp.base.core.common.Config;
import com.zendalia.ssp.base.core.common.ResultCallback;
import com.zendalia.ssp.base.core.frame.callback.DrawCallback;
import com.zendalia.ssp.base.core.frame.render.FrameRenderer;
import com.zendalia.ssp.base.core.ad.request2.AdData;
import com.zendalia.ssp.base.core.view.gif.GifView;
import com.zendalia.ssp.base.core.view.media.ImageLoader2;
import com.zendalia.ssp.base.core.view.media.VideoCache;
import com.zendalia.ssp.base.utils.DrawableUtils;
import com.zendalia.ssp.base.utils.IoUtils;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 广告内容显示视图
 */
public class AdContentView extends FrameLayout implements FrameRenderer {

	/**
	 * Shared by every drawText overload and the countdown drawing, so each call sets the style,
	 * colour and size it needs before drawing.
	 */
	private Paint paint;
	private DrawCallback drawListener;
	private GifView gifView;
	private AdTextLayout textLayout; //文字广告布局
	private AdData adInfo;
	/**
	 * Size passed at construction; width feeds scale(), and height is used only as the GIF display
	 * height.
	 */
	private int width, height;
	/**
	 * Source logo loaded in loadAd and drawn in the bottom-right corner by drawFrame.
	 */
	private Bitmap logoBitmap;
	/**
	 * Most recent scaled copy of the logo, kept so it can be recycled when the next frame makes a
	 * new one.
	 */
	private Bitmap scaledLogo;
	private static String sdkVersion = SdkUtils.getSdkVersion();
	private CustomVideoView videoView;
	public MediaPlayer.OnPreparedListener preparedListener;
	private Context context;
	/**
	 * Reused by the countdown drawText on each call instead of allocating a new rect per frame.
	 */
	RectF circleRect = new RectF();

	public AdContentView(Context context, int width, int height) {
		super(context);
		this.width = width;
		this.height = height;
		paint = new Paint();
		paint.setAntiAlias(true);
		this.context = context;
		// Alpha 00 makes this view fully transparent, so the child media view underneath shows
		// through the overlays.
		setBackgroundColor(Color.parseColor("#00ff0000"));
	}

	@Override
	public void setOnDrawListener(DrawCallback k) {
		drawListener = k;
	}

	@Override
	public boolean loadAd(AdData ad) {
		// A null ad fails without replacing the ad loaded earlier.
		if (ad == null) return false;

		adInfo = ad;

		// 加载广告来源logo
		if (SdkUtils.getAdInfoPrefs().getBoolean("lg_swh", true) && ad.sourceType == 1) {
			if (!TextUtils.isEmpty(ad.sourceName) && (logoBitmap == null || logoBitmap.isRecycled()))
				logoBitmap = ImageLoader2.loadBitmap(ad.sourceName);
		}

		boolean ok;
		// displayMode chooses where the media goes: 2 puts network bytes in extraData, 3 fills
		// material, 5 puts asset bytes in extraData, 6 puts a cached video path in sourceAppId.
		// Any other mode fails.
		switch (ad.displayMode) {
			case 2:// 常规图片
				String templeId = ad.templateId;
				long time = System.currentTimeMillis();
				Logger.debug("start call ImageLoader.getByteArray() ");
				// The loader reports an index, and the current time is stored at that index;
				// indexes beyond the 8 slots of errImpTimes are ignored.
				ad.extraData = ImageLoader2.loadBytes(templeId, new ResultCallback() {
					@Override
					public void onResult(int index) {
						if (errImpTimes.length > index) {
							errImpTimes[index] = System.currentTimeMillis();
						}
					}
				});
				Logger.debug("end call ImageLoader.getByteArray() cast " + (System.currentTimeMillis() - time));
				ok = ad.extraData != null && ad.extraData.length > 0;
				break;
			case 3:// 图文
				//如果返回类型为图文，拿到其中的两个url取其中的bitmap
				AdData.MaterialInfo material = ad.material;
				InputStream isLogo = null;
				try {
					material.imageData = ImageLoader2.loadBytes(material.imageUrl,  new ResultCallback() {
						@Override
						public void onResult(int index) {
							if (errImpTimes.length > index) {
								errImpTimes[index] = System.currentTimeMillis();
							}
						}
					});
					if (TextUtils.isEmpty(material.iconUrl)){
						// With no icon URL, a bundled asset is chosen by requestType, with 3 and
						// above mapped to 1. For example, requestType 4 opens nubia_ad/ac_1.png.
						isLogo = getContext().getAssets().open(String.format("nubia_ad/ac_%s.png", (ad.requestType>=3?1:ad.requestType)));
						if(null != isLogo){
							material.iconData = IoUtils.toByteArray(isLogo);
						}
					}else{
						material.iconData = ImageLoader2.loadBytes(material.iconUrl, new ResultCallback() {
							@Override
							public void onResult(int index) {
								if (errImpTimes.length > index) {
									errImpTimes[index] = System.currentTimeMillis();
								}
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					// The asset stream is closed here whether or not reading succeeded.
					IoUtils.closeQuietly(new Closeable[]{isLogo});
				}
				// Mode 3 needs non-empty image bytes and a non-empty title; the icon is optional.
				ok = material.imageData != null && material.imageData.length > 0 && !TextUtils.isEmpty(material.title);
				break;
			case 5:// 本地assets图片
				String defaultUrl = ad.templateId;
				long timeStamp = System.currentTimeMillis();
				Logger.debug("start call default getByteArray() ");
				InputStream isr = null;
				byte[] result = null;
				try {
					isr = context.getAssets().open(defaultUrl);
					// Reads the whole asset into a buffer sized from available(); if opening
					// fails, result stays null and the mode fails.
					result = new byte[isr.available()];
					isr.read(result);
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				ad.extraData = result;
				Logger.debug("end call default getByteArray() cast " + (System.currentTimeMillis() - timeStamp));
				ok = ad.extraData != null && ad.extraData.length > 0;
				break;
			case 6:
				String videoUrl = ad.templateId;
				long btime = System.currentTimeMillis();
				Logger.debug("start call VideoLoader.getVideoUrl ");

				// In video mode, sourceAppId holds the local video file path, and an empty path
				// means the load failed.
				ad.sourceAppId = VideoCache.getVideoPath(videoUrl, context, ad.creativeUrl);
				Logger.debug("end call VideoLoader.getVideoUrl cast " + (System.currentTimeMillis() - btime));
				ok = !TextUtils.isEmpty(ad.sourceAppId);
				break;
			default:
				ok = false;
		}
		return ok;
	}

	@Override
	public boolean isReady() {
		// Child views are created once and added at index 0 of the parent, so they draw beneath
		// this view and its overlays.
		boolean ok = false;
		ViewGroup parent = (ViewGroup) getParent();
		int displayMode = adInfo.displayMode;
		switch (displayMode) {
			case 3:
				if (textLayout == null) {
					textLayout = new AdTextLayout(getContext());
					parent.addView(textLayout, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
				ok = textLayout.bind(adInfo.material);

				break;
			case 5:
			case 2:
				if (gifView == null) {
					Logger.debug("imageView is null");
					gifView = new GifView(getContext());
					gifView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					parent.addView(gifView, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}

				final byte[] data = adInfo.extraData;
				// A null decode means the bytes are not a plain bitmap, so they are handed to the
				// GIF path, shown cropped to width by height.
				Bitmap bitmap = ImageLoader2.decodeBitmap(gifView, data);
				if (bitmap == null) {
					gifView.setGifImageType(GifView.GifImageType.COVER);
					gifView.setDisplaySize(width, height);
					gifView.setGifImage(data);
					Logger.debug("Gif图片");
				} else {
					Logger.debug("常规图片");
					gifView.setImageBitmap(bitmap);
				}
				// The ad stops holding the bytes once they are handed to the view; success is
				// judged from the local copy.
				adInfo.extraData = null;
				ok = data != null;
				break;
			case 6:
				if (videoView == null) {
					Logger.debug("customVideoView is null");
					videoView = new CustomVideoView(getContext());
					parent.addView(videoView, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
				if (TextUtils.isEmpty(adInfo.sourceAppId)) {
					ok = false;
					break;
				}
				final File file = new File(adInfo.sourceAppId);
				Uri uri = null;
				// The content Uri comes from the package name plus ".fileProvider" authority and
				// is used on API 24 (N) and above; older versions get the raw file path.
				uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
				Logger.debug("contentUri:" + uri);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                	Logger.debug("SDK_INT is Build.VERSION_CODES.N");
					videoView.setVideoURI(uri);
				}else{
					videoView.setVideoPath(adInfo.sourceAppId);
				}
				videoView.start();
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						Logger.debug("customVideoView ad.videoTime:" + adInfo.expireTime);
						// Playback is muted, and expireTime is replaced by the video duration in
						// milliseconds before the outside listener runs.
						mp.setVolume(0f,0f);
						adInfo.expireTime = videoView.getDuration();
						if (preparedListener != null)
							preparedListener.onPrepared(mp);
						Logger.debug("customVideoView ad.videoTime:" + adInfo.expireTime);
					}
				});

				videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Playback stops and the cached file is deleted on a background thread;
						// returning true tells VideoView the error is handled, so it shows no
						// error dialog.
						videoView.stopPlayback();
						new Thread(new Runnable() {
							@Override
							public void run() {
								Logger.warn("customVideoView onError delete file");
								file.delete();
							}
						}).start();
						return true;
					}
				});
				ok = true;
				break;
			default:
				// An unknown mode returns before any visibility change, leaving the parent
				// untouched.
				return false;
		}

		// Only the view for the current mode is visible; the others stay attached but invisible,
		// and the video view is not toggled here.
		if (gifView != null)
			gifView.setVisibility(displayMode == 2
					|| displayMode == 5 ? VISIBLE : INVISIBLE);
		if (textLayout != null)
			textLayout.setVisibility(displayMode == 3
					? VISIBLE : INVISIBLE);

		// The parent is shown for any supported mode, even when ok is false.
		parent.setVisibility(View.VISIBLE);

		return ok;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Bitmaps and image or text views are freed only while the ad is not exposed, but a
		// playing video is stopped either way.
		if (logoBitmap != null && !logoBitmap.isRecycled() && adInfo != null && !adInfo.isExposed) {
			logoBitmap.recycle();
			logoBitmap = null;
		}
		if (scaledLogo != null && !scaledLogo.isRecycled() && adInfo != null && !adInfo.isExposed) {
			scaledLogo.recycle();
			scaledLogo = null;
		}
		if (gifView != null && adInfo != null && !adInfo.isExposed) {
			gifView.release();
			gifView = null;
		}
		if (textLayout != null && adInfo != null && !adInfo.isExposed) {
			textLayout.release();
			textLayout = null;
		}
		if (videoView != null && videoView.isPlaying()) {
			videoView.stopPlayback();
		}
	}

	@Override
	public RectF drawText(Canvas canvas, String text, int textSize, int margin, int padding, int gravity, boolean withBg) {
		return drawText(canvas, text, textSize, margin, padding, gravity, withBg, false);
	}

	@Override
	public RectF drawText(Canvas canvas, String text, int textSize, int margin, int padding, int gravity, boolean withBg, boolean withCenter) {
		// Resetting clears the shadow, alignment and style left by other drawing calls.
		paint.reset();

		RectF rect = new RectF();
		Rect textRect = new Rect();
		paint.setTextSize(textSize);
		//抗锯齿
		paint.setAntiAlias(true);
		paint.getTextBounds(text, 0, text.length(), textRect);

		// The low four bits hold horizontal gravity and the next four hold vertical gravity; other
		// values such as CENTER leave those edges at 0. For example, RIGHT|TOP with margin 10,
		// padding 5, text width 100 and measured width 1080 gives left 960, right 1070, top 10.
		int xgravity = gravity & 0xf;
		if (xgravity == Gravity.LEFT) {
			rect.left = margin;
			rect.right = rect.left + textRect.width() + padding * 2;
		} else if (xgravity == Gravity.RIGHT) {
			rect.right = getMeasuredWidth() - margin;
			rect.left = rect.right - textRect.width() - padding * 2;
		}

		int ygravity = gravity & 0xf0;
		if (ygravity == Gravity.TOP) {
			rect.top = margin;
			rect.bottom = rect.top + textRect.height() + padding * 2;
		} else if (ygravity == Gravity.BOTTOM) {
			rect.bottom = getHeight() - margin;
			rect.top = rect.bottom - textRect.height() - padding * 2;
		}

		if (withBg && !"\u00d7".equals(text)) {
			// 淡黑色圆角背景
			paint.setColor(Color.parseColor("#66000000"));
			canvas.drawRoundRect(rect, textSize * 0.5F, textSize * 0.5F, paint);

			paint.setColor(Color.parseColor("#aaffffff"));
			paint.setStrokeWidth(3.0F);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(text, rect.left + padding, rect.bottom - padding - 2, paint);
		} else if (withCenter) {
			// 淡黑色圆角背景
			paint.setColor(Color.parseColor("#33000000"));
			// The centred style ignores the gravity box and draws a fixed 27dp by 14dp badge at
			// margin from the top-left. The baseline formula centres the glyphs vertically in it.
			rect.left = margin;
			rect.right = rect.left + SdkUtils.dpToPx(27);
			rect.top = margin;
			rect.bottom = rect.top + SdkUtils.dpToPx(14);
			canvas.drawRoundRect(rect, textSize * 0.1F, textSize * 0.1F, paint);

			paint.setColor(Color.parseColor("#ffffff"));
			paint.setTextAlign(Paint.Align.CENTER);
			float baseline = rect.centerY() - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(text, rect.centerX(), baseline, paint);
		} else {
			// Outlined style: a translucent dark stroke with a grey shadow is drawn first, then
			// the light fill on top.
			paint.setShadowLayer(25, 0, 0, Color.GRAY);

			paint.setColor(Color.parseColor("#66000000"));
			paint.setStrokeWidth(4.0F);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawText(text, rect.left + padding, rect.bottom - padding - 2, paint);

			paint.setColor(Color.parseColor("#aaffffff"));
			paint.setStrokeWidth(3.0F);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(text, rect.left + padding, rect.bottom - padding - 2, paint);
		}

		// The box is passed to expandRect with scale(0.35), which is width times 0.049; for width
		// 1000 that is 49 px.
		return DrawableUtils.expandRect(this, rect, scale(0.35));
	}

	@Override
	public void drawFrame(Canvas canvas, float scale) {
		// With no logo, the early returns only log the reason, and nothing is drawn.
		if (logoBitmap == null) {
			if (adInfo == null) {
				Logger.error("ad == null");
				return;
			}

			if (!SdkUtils.getAdInfoPrefs().getBoolean("lg_swh", true)) {
				Logger.error("logo switch  ==  false");
				return;
			}
		}
		if (logoBitmap != null) {
			// 添加logo
			Matrix matrix = new Matrix();
			// Versions are compared as strings, so "1.3.10" counts as lower than "1.3.3". Newer
			// versions multiply the scale by brightness / 1.5; for example, scale 1 and brightness
			// 3 give 2.
			if (sdkVersion.compareTo("1.3.3") > 0) {
				matrix.postScale(scale * Config.getBrightness() / 1.5F, scale
						* Config.getBrightness() / 1.5F);
			} else {
				matrix.postScale(scale, scale);
			}
			try {
				// A new scaled bitmap is made each frame and drawn flush to the bottom-right
				// corner; the previous copy is recycled only after drawing.
				Bitmap scaledBitmap = Bitmap.createBitmap(logoBitmap, 0, 0,
						logoBitmap.getWidth(), logoBitmap.getHeight(), matrix, true);
				canvas.drawBitmap(scaledBitmap, getWidth() - scaledBitmap.getWidth(), getHeight() - scaledBitmap.getHeight(), null);
				if (scaledLogo != null && !scaledLogo.isRecycled())
					scaledLogo.recycle();
				scaledLogo = scaledBitmap;
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("展示Logo失败");
			}
		}
	}

	/**
	 * 画倒计时
	 */
	@Override
	public RectF drawText(Canvas c, String text, int size, int margin, int baseLine, int gravity, int progress) {
		// Draws a countdown circle of radius 15dp with a 2dp progress ring, placed in a corner by
		// the same gravity bits as the text overloads.
		int dimen = SdkUtils.dpToPx(15);
		int strockDimen = SdkUtils.dpToPx(2);

		float cx = 0, cy = 0;
		paint.setTextSize(size);
		int xgravity = gravity & 0xf;
		if (xgravity == Gravity.LEFT) {
			cx = margin + dimen;
			circleRect.left = cx - dimen - strockDimen;
			circleRect.right = cx + dimen + strockDimen;
		} else if (xgravity == Gravity.RIGHT) {
			cx = getMeasuredWidth() - margin - dimen;
			circleRect.right = cx + dimen + strockDimen / 2;
			circleRect.left = cx - dimen - strockDimen / 2;
		}

		int ygravity = gravity & 0xf0;
		if (ygravity == Gravity.TOP) {
			cy = margin + dimen;
			circleRect.top = cy - dimen - strockDimen / 2;
			circleRect.bottom = cy + dimen + strockDimen / 2;
		} else if (ygravity == Gravity.BOTTOM) {
			cy = getHeight() - margin - dimen;
			circleRect.bottom = cy + dimen + strockDimen;
			circleRect.top = cy - dimen - strockDimen;
		}

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#99000000"));
		c.drawCircle(cx, cy, dimen + 1, paint);

		paint.setColor(Color.parseColor("#ffffff"));
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		// Centres the text vertically on cy, then shifts it by the caller's baseLine offset.
		float textY = cy - (paint.descent() + paint.ascent()) / 2 + baseLine;
		c.drawText(text, cx, textY, paint);

		paint.setColor(Color.parseColor("#f25252"));
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);

		paint.setStrokeWidth(strockDimen);
		// The ring starts at 12 o'clock and sweeps counter-clockwise. Long arithmetic truncates,
		// so progress 33 gives -11880 / 100 = -118 degrees.
		c.drawArc(circleRect, -90, -360 * progress / 100L, false, paint);

		return DrawableUtils.expandRect(this, circleRect, scale(0.35));
	}

	@Override
	public void release() {
		if (logoBitmap != null && !logoBitmap.isRecycled()) {
			logoBitmap.recycle();
			logoBitmap = null;
		}
		if (scaledLogo != null && !scaledLogo.isRecycled()) {
			scaledLogo.recycle();
			scaledLogo = null;
		}
		if (gifView != null) {
			gifView.release();
			gifView = null;
		}
		if (textLayout != null) {
			textLayout.release();
			textLayout = null;
		}
	}

	@Override
	public void setPrepareListen(MediaPlayer.OnPreparedListener init) {
		this.preparedListener = init;
	}

	@Override
	public long[] getErrImpTiem(){
		// Returns the live array, not a copy, so callers see later callback writes.
		return errImpTimes;
	}

	/**
	 * One timestamp slot per loader-reported index, 0 meaning not set.
	 */
	long[] errImpTimes = new long[]{0, 0, 0, 0, 0, 0, 0, 0};

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The callback draws after the view's own drawing, on the same canvas.
		if (drawListener != null) drawListener.onDraw(canvas);
	}

	@Override
	public View getView() {
		return this;
	}

	private int scale(double s) {
		// Size as a fraction of 14% of the width, truncated; for example, width 1080 and s 0.74
		// give 111.
		return (int) (width * 0.14 * s);
	}

	/**
	 * 文字段落
	 */
	public class AdTextLayout extends RelativeLayout {

		private GifView leftImage;
		private GifView rightImage;
		private TextView titleView;
		private TextView subtitleView;

		public AdTextLayout(Context c) {
			super(c);
			initLayout();
		}

		/**
		 * Frees only the two image views; the text views stay.
		 */
		public void release() {
			if (leftImage != null) {
				leftImage.release();
				leftImage = null;
			}
			if (rightImage != null) {
				rightImage.release();
				rightImage = null;
			}
		}

		private void initLayout() {
			setBackgroundColor(Color.parseColor("#333333"));

			// Order matters: the title rules need both image ids, and the subtitle also needs the
			// title id.
			initLeftImage();
			initRightImage();
			initTitle();
			initSubtitle();
		}

		/**
		 * 左图
		 */
		private void initLeftImage() {
			leftImage = new GifView(getContext());
			// hashCode gives each child an id so sibling RelativeLayout rules can refer to it.
			leftImage.setId(leftImage.hashCode());
			leftImage.setScaleType(ImageView.ScaleType.FIT_XY);
			LayoutParams params = new LayoutParams(scale(0.74), scale(0.74));
			params.leftMargin = scale(0.2);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			leftImage.setLayoutParams(params);

			addView(leftImage, params);
		}

		/**
		 * 右图
		 */
		private void initRightImage() {
			rightImage = new GifView(getContext());
			rightImage.setId(rightImage.hashCode());
			rightImage.setScaleType(ImageView.ScaleType.FIT_XY);
			LayoutParams params = new LayoutParams(scale(0.54), scale(0.44));
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.rightMargin = scale(0.54);
			rightImage.setLayoutParams(params);

			addView(rightImage, params);
		}

		/**
		 * 标题1
		 */
		private void initTitle() {
			titleView = new TextView(getContext());
			titleView.setId(titleView.hashCode());
			titleView.setIncludeFontPadding(false);
			titleView.setSingleLine();
			titleView.setTextColor(Color.parseColor("#ffffff"));
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(0.24));

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, scale(0.28));
			params.addRule(RelativeLayout.RIGHT_OF, leftImage.getId());
			params.addRule(RelativeLayout.ALIGN_TOP, leftImage.getId());
			params.addRule(RelativeLayout.LEFT_OF, rightImage.getId());
			params.leftMargin = scale(0.18);
			params.rightMargin = scale(0.4);

			titleView.setLayoutParams(params);
			addView(titleView, params);
		}

		/**
		 * 标题2
		 */
		private void initSubtitle() {
			subtitleView = new TextView(getContext());
			subtitleView.setId(subtitleView.hashCode());
			subtitleView.setIncludeFontPadding(false);
			subtitleView.setGravity(Gravity.CENTER_VERTICAL);
			subtitleView.setMaxLines(2);
			// Placeholder text, replaced by the description in bind.
			subtitleView.setText("副标题");
			subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(0.16));
			subtitleView.setTextColor(Color.parseColor("#80FFFFFF"));
			// The second call wins, so the subtitle is white until bind sets the brand colour.
			subtitleView.setTextColor(Color.WHITE);

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, scale(0.4));
			params.addRule(RelativeLayout.RIGHT_OF, leftImage.getId());
			params.addRule(RelativeLayout.LEFT_OF, rightImage.getId());
			params.addRule(RelativeLayout.BELOW, titleView.getId());
			params.topMargin = scale(0.1);
			params.leftMargin = scale(0.18);
			params.rightMargin = scale(0.4);

			subtitleView.setLayoutParams(params);
			addView(subtitleView, params);
		}

		/**
		 * 绑定数据并显示
		 */
		public boolean bind(AdData.MaterialInfo material) {
			// Colours are hex strings without "#": brand for the title, brand with alpha 80 for
			// the subtitle, and videoUrl for the background. For example, "ff0000" gives "#ff0000"
			// and "#80ff0000". A bad value is only logged and binding continues.
			try {
				titleView.setText(material.title);
				subtitleView.setText(material.description);
				try {
					titleView.setTextColor(Color.parseColor("#" + material.brand));
					subtitleView.setTextColor(Color.parseColor("#80" + material.brand));
					setBackgroundColor(Color.parseColor("#" + material.videoUrl));
				} catch (Exception ex) {
					Logger.error("服务器给的图文中，颜色字段格式不对");
				}

				if (material.imageData != null && material.imageData.length != 0) {
					Bitmap bm = ImageLoader2.decodeBitmap(leftImage, material.imageData);
					if (bm != null) {
						Bitmap bitmap = DrawableUtils.toRoundedBitmap(bm, scale(0.08));
						leftImage.setImageBitmap(bitmap);
					} else {
						leftImage.setGifImageType(GifView.GifImageType.COVER);
						leftImage.setDisplaySize(scale(0.74), scale(0.74));
						// The animation is paused while the GIF data is swapped, then resumed.
						leftImage.pauseAnimation();
						leftImage.setGifImage(material.imageData);
						leftImage.resumeAnimation();
					}
					// Bytes are dropped from the material once the view has them.
					material.imageData = null;
				}

				if (material.iconData != null && material.iconData.length != 0) {
					Bitmap bm = ImageLoader2.decodeBitmap(rightImage, material.iconData);
					if (bm != null) {
						Bitmap bitmap = DrawableUtils.toRoundedBitmap(bm, scale(0.04));
						rightImage.setImageBitmap(bitmap);
					} else {
						rightImage.setGifImageType(GifView.GifImageType.COVER);
						rightImage.setDisplaySize(scale(0.54), scale(0.44));
						rightImage.setGifImage(material.iconData);
					}
					material.iconData = null;
				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Forces both text children to redraw each time the layout draws.
			titleView.invalidate();
			subtitleView.invalidate();
		}
	}
}
