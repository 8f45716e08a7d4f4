package com.melsatra.insta360.arutils.source;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.metadata.ARMetadataRetriever;
import com.melsatra.insta360.arutils.utils.Callback;
import com.melsatra.insta360.arutils.utils.FileDownloader;
import com.melsatra.insta360.arutils.utils.Logger;
import com.melsatra.insta360.arutils.vo.FishEyeTexture;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A source object provides a picture.
 * <p/>
 * Using {@link #getString(String)} and {@link #putString(String, String)} to put or get attach info of this source.
 */
@Instrumented
public class ImageSource extends Source<String> {

	/**
	 * One thread shared by every ImageSource, so background downloads run one at a time in
	 * submission order.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Decoded bitmap; the garbage collector may clear it, which forces a fresh decode on the next
	 * getBitmapByUrl.
	 */
	private SoftReference<Bitmap> softBitmap = null;
	/**
	 * Local copy of an http image, set by checkLocalFile or getBitmapByUrl and deleted after
	 * decoding.
	 */
	private File downloadedFile = null;
	private FileDownloader downloader = new FileDownloader();

	public ImageSource(File file) {
		this.data = file.getAbsolutePath();
	}

	public ImageSource(String url) {
		this.data = url;
	}

	@Override
	public FishEyeTexture getTextureVO() {
		if (this.textureVO == null) {
			// A null resolved offset leaves textureVO unset, so the default texture is used and
			// offsetSet stays false.
			String tempOffset = resolveOffset(data);
			applyOffset(tempOffset);
			if (this.textureVO == null) {
				this.textureVO = getDefaultTextureVO();
			} else {
				this.offsetSet = true;
			}
		}
		return textureVO;
	}

	@Override
	public boolean hasOffset() {
		//parse offset
		if (textureVO == null) {
			getTextureVO();
		}
		return offsetSet;
	}

	/**
	 * Looks up the downloaded file while it still exists, otherwise the original path or URL.
	 * Empty results become null. A value matching isBase64Data is decoded first. Anything not made
	 * only of digits, '_', '.' and '-' is dropped, so '12_3.5_-1' survives while '12,3' becomes
	 * null.
	 */
	private String resolveOffset(String filePath) {
		Logger.info("bitmap", "filePath:" + filePath);
		String strOffset = null;
		if (downloadedFile != null && downloadedFile.exists()) {
			strOffset = ARMetadataRetriever.getInstance().getOffset(downloadedFile.getAbsolutePath(), getType());
		} else {
			strOffset = ARMetadataRetriever.getInstance().getOffset(filePath, getType());
		}
		Logger.info("bitmap", "strOffset:" + strOffset);
		if (TextUtils.isEmpty(strOffset)) {
			Logger.warn("offset", "offset is null!!!!:");
			strOffset = null;
		} else {
			if (isBase64Data(strOffset)) {
				strOffset = new String(Base64.decode(strOffset, Base64.DEFAULT));
			}
			if (!isOffsetData(strOffset)) {
				Logger.warn("offset", "" + strOffset);
				strOffset = null;
			}
		}
		return strOffset;
	}

	@Override
	public SOURCE_TYPE getType() {
		return SOURCE_TYPE.IMAGE;
	}

	private Bitmap decodeFile(File file) throws SourceException {
		if (!file.exists()) throw new SourceException(SourceException.ERROR_NOT_FOUND_SOURCE, this);
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Up to three attempts, each OutOfMemoryError raising inSampleSize for the next one. The
		// sizes tried are 1, 2 and 4; the 8 set after a third failure is not used. A null result
		// without an error retries with the same options.
		for (int i = 1; i < 4; i++) {
			try {
				bitmap = BitmapFactoryInstrumentation.decodeFile(file.getAbsolutePath(), options);
				if (bitmap != null) {
					Logger.info("", "getBitmapByLocalFile MB:" + bitmap.getByteCount() / 1024 / 1024 + "" + bitmap.getWidth() + "" + bitmap.getHeight());
					break;
				}
			} catch (OutOfMemoryError e) {
				options.inSampleSize = (int) Math.pow(2, i);
			}

		}
		if (bitmap == null)
			throw new SourceException(SourceException.ERROR_DECODE_FAILED, this);

		return bitmap;
	}

	private Bitmap decodeResource(Context context) throws SourceException {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		for (int i = 1; i < 4; i++) {
			InputStream is = null;
			try {
				int id = Integer.parseInt(data.replace("Resources://", ""));
				is = context.getResources().openRawResource(id);
				bitmap = BitmapFactoryInstrumentation.decodeStream(is, null, options);
				is.close();
				if (bitmap != null) {
					Logger.info("", "getBitmapByResource MB:" + bitmap.getByteCount() / 1024 / 1024 + "" + bitmap.getWidth() + "" + bitmap.getHeight());
					break;
				}
			} catch (OutOfMemoryError e) {
				options.inSampleSize = (int) Math.pow(2, i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (bitmap == null)
			throw new SourceException(SourceException.ERROR_DECODE_FAILED, this);

		return bitmap;
	}

	private Bitmap decodeAsset(Context context) throws SourceException {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		for (int i = 1; i < 4; i++) {
			InputStream is = null;
			try {
				is = context.getAssets().open(data.replace("Assets://", ""));
				bitmap = BitmapFactoryInstrumentation.decodeStream(is, null, options);
				is.close();
				if (bitmap != null) {
					Logger.info("", "getBitmapFromAsset MB:" + bitmap.getByteCount() / 1024 / 1024 + "" + bitmap.getWidth() + "" + bitmap.getHeight());
					break;
				}
			} catch (OutOfMemoryError e) {
				options.inSampleSize = (int) Math.pow(2, i);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bitmap == null)
			throw new SourceException(SourceException.ERROR_DECODE_FAILED, this);

		return bitmap;
	}

	private Bitmap decodeUri(Context context) throws SourceException {
		// The DECODE_FAILED thrown for a null bitmap is caught below, so every failure here
		// reaches the caller as ERROR_NOT_FOUND_SOURCE.
		try {
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(
					context.getContentResolver(),
					Uri.parse(data));
			if (bitmap == null) {
				throw new SourceException(SourceException.ERROR_DECODE_FAILED, this);
			}
			return bitmap;
		} catch (Exception e) {
			Logger.error("[Android]", e.getMessage());
			e.printStackTrace();
			throw new SourceException(SourceException.ERROR_NOT_FOUND_SOURCE, this);
		}
	}

	public Bitmap getBitmapByUrl(Context context) throws SourceException {
		Bitmap bitmap = null;
		// Decodes only when nothing usable is cached: no reference yet, a cleared reference, or a
		// recycled bitmap.
		if (softBitmap == null || softBitmap.get() == null || softBitmap.get().isRecycled()) {
			Bitmap decodeBitmap = null;
			if (data.toLowerCase().startsWith("/")) {
				Logger.info("bitmap", "getBitmapByLocalFile");
				File file = new File(data);
				decodeBitmap = decodeFile(file);
				Logger.info("bitmap", "bitmap:" + decodeBitmap.getWidth() + " " + decodeBitmap.getHeight());

			} else if (data.toLowerCase().startsWith("file://")) {
				Logger.info("bitmap", "getBitmapFromUri");
				decodeBitmap = decodeUri(context);
				Logger.info("bitmap", "bitmap:" + decodeBitmap.getWidth() + " " + decodeBitmap.getHeight());
			} else if (data.startsWith("Resources://")) {
				Logger.info("bitmap", "getBitmapFromResource");
				decodeBitmap = decodeResource(context);
				Logger.info("bitmap", "bitmap:" + decodeBitmap.getWidth() + " " + decodeBitmap.getHeight());
			} else if (data.startsWith("Assets://")) {
				Logger.info("bitmap", "getBitmapFromAsset");
				decodeBitmap = decodeAsset(context);
				Logger.info("bitmap", "bitmap:" + decodeBitmap.getWidth() + " " + decodeBitmap.getHeight());
			} else if (data.toLowerCase().startsWith("http://")) {
				Logger.info("bitmap", "getBitmapByNetwork");
				// Downloads on the calling thread unless checkLocalFile already produced a file.
				if (downloadedFile == null || !downloadedFile.exists()) {
					Logger.info("download", "downloadFileOnGLThread...................." + Thread.currentThread().getName());
					downloadedFile = downloader.download(context, data);
				}
				if (downloadedFile == null || !downloadedFile.exists()) {
					throw new SourceException(SourceException.ERROR_DECODE_FAILED, this);
				} else {
					try {
						Logger.info("bitmap", "downloadFileFromNetwork succeed");
						decodeBitmap = decodeFile(downloadedFile);
					} finally {
						Logger.info("bitmap", "decode network cache file " + downloadedFile.getAbsolutePath());
						// Deleted whether decoding succeeds or throws. A later re-decode after the
						// bitmap is reclaimed downloads again, and offset lookups fall back to the
						// URL.
						downloadedFile.delete();
					}
					Logger.info("bitmap", "bitmap:" + decodeBitmap.getWidth() + " " + decodeBitmap.getHeight());
				}
			} else {
				throw new SourceException(SourceException.ERROR_UNKNOW_TYPE, this);
			}
			// scaleBitmap returns its argument unchanged unless a subclass overrides it.
			bitmap = decodeBitmap != null ? scaleBitmap(decodeBitmap) : null;
			if (bitmap == null)
				return null;
			else
				softBitmap = new SoftReference<>(bitmap);
		}
		bitmap = softBitmap.get() == null ? null : softBitmap.get();
		return bitmap;
	}

	/**
	 * For an http URL with no download yet, fetches the file on the shared executor and then calls
	 * the callback on that thread, whatever download returned. Otherwise the callback runs at once
	 * on the caller's thread.
	 */
	public void checkLocalFile(final Context context, final Callback callback) {

		if (data.toLowerCase().startsWith("http://") && downloadedFile == null) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					Logger.info("download", "downloadFileOnThread...................." + Thread.currentThread().getName());
					downloadedFile = downloader.download(context, data);
					if (callback != null) callback.callback();
				}
			});
		} else {
			if (callback != null) callback.callback();
		}
	}
}
