/*
 * Source wrapping an in-memory Bitmap. Its optional offset string is parsed lazily into a
 * FishEyeTexture, falling back to the default texture when the offset is empty or the parse gives
 * null.
 */
package com.melsatra.insta360.arutils.source;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.melsatra.insta360.arutils.vo.FishEyeTexture;

public class BitmapSource extends Source<Bitmap> {

	public BitmapSource(Bitmap bitmap, String offset) {
		this.data = bitmap;
		this.offset = offset;
	}

	@Override
	public FishEyeTexture getTextureVO() {
		if (this.textureVO == null) {
			if (!TextUtils.isEmpty(this.offset)) {
				applyOffset(offset);
			}
			if (this.textureVO == null) {
				this.textureVO = getDefaultTextureVO();
			} else {
				// offsetSet becomes true only when a non-empty offset produced a texture;
				// hasOffset reports this flag.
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

	public BitmapSource(Bitmap bitmap) {
		this.data = bitmap;
	}

	@Override
	public SOURCE_TYPE getType() {
		return SOURCE_TYPE.BITMAP;
	}

}
