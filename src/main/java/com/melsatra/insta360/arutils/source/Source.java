/*
 * Generic base for media sources that holds the payload, an offset string and its parsed
 * FishEyeTexture, plus a string map for extra info. applyOffset only parses the offset, while
 * updateOffset also sets offsetSet. Subclasses set that flag themselves when their own parse
 * yields a texture.
 */
package com.melsatra.insta360.arutils.source;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.melsatra.insta360.arutils.vo.FishEyeTexture;

import java.io.Serializable;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

public abstract class Source<T> implements DataSource<T>, Serializable {
	public static final String DEFAULT_OFFSET = "";

	protected static OkHttpClient httpClient = new OkHttpClient();
	protected String offset;
	protected HashMap<String, String> stringStore = new HashMap<>();
	protected boolean offsetSet = false;
	protected T data;
	protected FishEyeTexture textureVO;

	public Source() {
		this.data = null;
		this.textureVO = null;
	}

	@Override
	public SOURCE_TYPE getType() {
		// Subclasses override this; the base returns null.
		return null;
	}

	@Override
	public T getData() {
		return this.data;
	}

	public FishEyeTexture getTextureVO() {
		return this.textureVO;
	}

	public String getOffset() {
		return this.offset;
	}

	@Override
	public void updateOffset(String offset) {
		// Empty or null offsets are ignored, keeping any earlier offset and texture.
		if (!TextUtils.isEmpty(offset)) {
			this.offset = offset;
			this.textureVO = FishEyeTexture.parse(offset);
			this.offsetSet = true;
		}
	}

	protected void applyOffset(String offset) {
		if (!TextUtils.isEmpty(offset)) {
			this.offset = offset;
			this.textureVO = FishEyeTexture.parse(offset);
		}
	}

	@Override
	public MODEL_TYPE getModelType() {
		return MODEL_TYPE.NORMAL;
	}

	public FishEyeTexture getDefaultTextureVO() {
		return FishEyeTexture.parse(DEFAULT_OFFSET);
	}

	/**
	 * The whole string must consist of digits, '_', '.' and '-': '0.5_1.2_-3' matches, '0.5,1.2'
	 * does not. The pattern is compiled on every call.
	 */
	public static boolean isOffsetData(String offsetData) {
		Pattern offsetPattern = Pattern.compile("^[0-9_.-]+$");
		Matcher offsetMatcher = offsetPattern.matcher(offsetData);
		return offsetMatcher.matches();
	}

	public static boolean isBase64Data(String strData) {
		String pattern = "";
		Pattern base64Pattern = Pattern.compile(pattern);
		Matcher base64Matcher = base64Pattern.matcher(strData);
		return base64Matcher.matches();
	}

	/**
	 * Identity hook for subclasses that need to resize decoded bitmaps.
	 */
	public Bitmap scaleBitmap(Bitmap decodeBitmap) {
		return decodeBitmap;
	}

	public String getString(String key) {
		return this.stringStore.get(key);
	}

	public void putString(String key, String value) {
		this.stringStore.put(key, value);
	}

	@Override
	public String toString() {
		// Calls getTextureVO, so logging a subclass may trigger lazy offset parsing or, for
		// ImageSource, a metadata lookup.
		return this.getClass().getSimpleName() + " " + "type:" + this.getType() + " data:" + this.getData() + " texture:" + this.getTextureVO();
	}
}
