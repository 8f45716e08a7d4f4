/*
 * Holds the settings for a multi-image edit flow. These are an editor controller option, a
 * multi-image editor option, five tool options (filter, skin, sticker, adjust, smudge) and an
 * album selection option, plus append, maximum-count and always-save flags. Each option getter
 * builds its object on first call, applies a fixed set of defaults once, and then keeps returning
 * that same instance, so callers tune settings by changing the returned object. The album option
 * is the only sub-option with a setter; it replaces the cached instance.
 */
package org.lasque.tusdk.geev2.impl.components;

import org.lasque.tusdk.geev2.impl.components.edit.TuEditMultipleOption;
import org.lasque.tusdk.geev2.impl.components.edit.TuEditOption;
import org.lasque.tusdk.geev2.impl.components.filter.TuEditAdjustOption;
import org.lasque.tusdk.geev2.impl.components.filter.TuEditFilterOption;
import org.lasque.tusdk.geev2.impl.components.filter.TuEditSkinOption;
import org.lasque.tusdk.geev2.impl.components.smudge.TuEditSmudgeOption;
import org.lasque.tusdk.geev2.impl.components.sticker.TuEditStickerOption;

/**
 * 多图编辑配置
 */
public class TuEditMultipleComponentOption {

	/**
	 * 编辑控制器配置
	 */
	private TuEditOption editOption;

	/**
	 * 多图编辑器配置
	 */
	private TuEditMultipleOption editMultipleOption;

	/**
	 * 滤镜配置
	 */
	private TuEditFilterOption editFilterOption;

	/**
	 * 美肤配置
	 */
	private TuEditSkinOption editSkinOption;

	/**
	 * 贴纸
	 */
	private TuEditStickerOption editStickerOption;

	/**
	 * 调节
	 */
	private TuEditAdjustOption editAdjustOption;

	/**
	 * 涂抹
	 */
	private TuEditSmudgeOption editSmudgeOption;

	/**
	 * 多图选择配置
	 */
	private TuAlbumMultipleComponentOption albumMultipleOption;

	/**
	 * Boxed, so setEnableAppendImage can store null, and isEnableAppendImage then returns null
	 * unchanged; the default is TRUE.
	 */
	private Boolean enableAppendImage = Boolean.TRUE;

	/**
	 * Default of 9 is also the upper bound that setMaxEditImageCount clamps to.
	 */
	private int maxEditImageCount = 9;

	private boolean enableAlwaysSaveEditResult = false;


	/**
	 * 编辑控制器配置
	 *
	 * @return
	 */
	public TuEditOption editOption() {
		// Defaults in these getters run only while the field is still null, so they never
		// overwrite values a caller has already changed on the returned object.
		if (editOption == null) {
			editOption = new TuEditOption();
		}
		return editOption;
	}

	/**
	 * 多图编辑配置
	 *
	 * @return
	 */
	public TuEditMultipleOption editMultipleOption() {
		if (editMultipleOption == null) {
			editMultipleOption = new TuEditMultipleOption();
			// These flags are set only when the instance is created; a caller can still change
			// them afterwards through the returned object.
			editMultipleOption.setLimitForScreen(true);

			editMultipleOption.setSaveToAlbum(true);
			editMultipleOption.setAutoRemoveTemp(true);
		}
		return editMultipleOption;
	}

	/**
	 * 滤镜配置
	 *
	 * @return
	 */
	public TuEditFilterOption editFilterOption() {
		if (editFilterOption == null) {
			editFilterOption = new TuEditFilterOption();
			// The filter defaults enable config, temp saving, history, online filters, subtitles
			// and thumbnail rendering; each can be switched off later on the returned instance.
			editFilterOption.setEnableFilterConfig(true);
			editFilterOption.setSaveToTemp(true);
			editFilterOption.setEnableFiltersHistory(true);
			editFilterOption.setEnableOnlineFilter(true);
			editFilterOption.setDisplayFiltersSubtitles(true);
			editFilterOption.setRenderFilterThumb(true);
		}
		return editFilterOption;
	}

	/**
	 * 美肤配置
	 *
	 * @return
	 */
	public TuEditSkinOption editSkinOption() {
		if (editSkinOption == null) {
			editSkinOption = new TuEditSkinOption();
			editSkinOption.setSaveToTemp(true);
		}
		return editSkinOption;
	}

	/**
	 * 贴纸
	 *
	 * @return
	 */
	public TuEditStickerOption editStickerOption() {
		if (editStickerOption == null) {
			editStickerOption = new TuEditStickerOption();
			// Sticker grid padding is given in the unit the setter name states, and temp saving
			// matches the other tool options.
			editStickerOption.setGridPaddingDP(3);
			editStickerOption.setSaveToTemp(true);
		}
		return editStickerOption;
	}

	/**
	 * 涂抹
	 *
	 * @return
	 */
	public TuEditSmudgeOption editSmudgeOption() {
		if (editSmudgeOption == null) {
			editSmudgeOption = new TuEditSmudgeOption();
			editSmudgeOption.setSaveToTemp(true);
		}
		return editSmudgeOption;
	}

	/**
	 * 调节
	 *
	 * @return
	 */
	public TuEditAdjustOption editAdjustOption() {
		if (editAdjustOption == null) {
			editAdjustOption = new TuEditAdjustOption();
			editAdjustOption.setSaveToTemp(true);
		}
		return editAdjustOption;
	}

	/**
	 * 相册配置
	 *
	 * @return
	 */
	public TuAlbumMultipleComponentOption albumMultipleComponentOption() {
		if (albumMultipleOption == null) {
			albumMultipleOption = new TuAlbumMultipleComponentOption();
		}
		return albumMultipleOption;
	}

	/**
	 * 设置 相册配置
	 *
	 * @param albumMultipleOption
	 */
	public void setAlbuMultipleComponentOption(TuAlbumMultipleComponentOption albumMultipleOption) {
		// Replaces the cached album option. If null is passed, the next
		// albumMultipleComponentOption call builds a fresh default. TuRichEditComponentOption
		// calls this to share its own album option with the editor.
		this.albumMultipleOption = albumMultipleOption;
	}

	/**
	 * 是否启用追加图片
	 *
	 * @return
	 */
	public Boolean isEnableAppendImage() {
		return enableAppendImage;
	}

	/**
	 * 设置 是否启用追加图片
	 *
	 * @param enableAppendImage 是否启用追加图片
	 */
	public void setEnableAppendImage(Boolean enableAppendImage) {
		this.enableAppendImage = enableAppendImage;
	}

	/**
	 * 获取 最大编辑图片数量
	 * 最大不能超过9张
	 *
	 * @return
	 */
	public int getMaxEditImageCount() {
		return maxEditImageCount;
	}

	/**
	 * 设置 最大编辑图片数量 (限制在 1 到 9 之间)
	 *
	 * @param n
	 */
	public void setMaxEditImageCount(int n) {
		// Clamps to the range 1 to 9. For example, 0 becomes 1, 12 becomes 9, and 5 stays 5.
		this.maxEditImageCount = Math.min(9, Math.max(1, n));
	}

	/**
	 * 设置 设置是否总保存编辑结果
	 *
	 * @param enableAlwaysSaveEditResult
	 */
	public void setEnableAlwaysSaveEditResult(boolean enableAlwaysSaveEditResult) {
		this.enableAlwaysSaveEditResult = enableAlwaysSaveEditResult;
	}

	/**
	 * 是否总保存编辑结果
	 *
	 * @return
	 */
	public boolean isEnableAlwaysSaveEditResult() {
		return enableAlwaysSaveEditResult;
	}
}
