/*
 * Source for an existing texture given by an integer id and its size; getData returns the id. Its
 * offset comes only through updateOffset. Unlike the other sources, getTextureVO returns null
 * rather than a default texture when no offset was given.
 */
package com.melsatra.insta360.arutils.source;

import android.text.TextUtils;

import com.melsatra.insta360.arutils.vo.FishEyeTexture;

public class TextureSource extends Source {

	private int width;
	private int height;
	private int textureId;

	public TextureSource(int textureId, int width, int height) {
		this.textureId = textureId;
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public SOURCE_TYPE getType() {
		return SOURCE_TYPE.TEXTURE;
	}

	@Override
	public Integer getData() {
		return textureId;
	}

	@Override
	public boolean hasOffset() {
		if (textureVO == null) {
			getTextureVO();
		}
		return offsetSet;
	}

	@Override
	public FishEyeTexture getTextureVO() {
		if (this.textureVO == null) {
			if (!TextUtils.isEmpty(this.offset)) {
				applyOffset(this.offset);
			}
			if (this.textureVO != null) {
				this.offsetSet = true;
			}
		}
		return textureVO;
	}
}
