/*
 * Groups the camera, multi-select album and multi-image editor settings for the rich edit flow,
 * plus the switch that turns the editor step on or off. The three getters create their objects
 * lazily and link them. The default album option receives the camera option, and the default
 * editor option receives the album option, so changes made through one getter are seen through the
 * others. Calling editMultipleComponentOption first therefore creates all three.
 */
package org.lasque.tusdk.geev2.impl.components;

import org.lasque.tusdk.geev2.impl.components.camera.TuCameraOption;

/**
 * 图片编辑组件配置
 */
public class TuRichEditComponentOption {
    /**
     * 相机配置
     */
    private TuCameraOption cameraOption;
    /**
     * 多图相册配置
     */
    private TuAlbumMultipleComponentOption albumMultipleComponentOption;
    /**
     * 多图编辑配置
     */
    private TuEditMultipleComponentOption editMultipleComponentOption;
    /**
     * 是否开启多图编辑
     */
    private boolean enableEditMultiple = true;

    public TuRichEditComponentOption() {
    }

    /**
     * 是否开启多图编辑
     *
     * @return
     */
    public boolean isEnableEditMultiple() {
        return enableEditMultiple;
    }

    /**
     * 设置 是否开启多图编辑
     *
     * @param enableEditMultiple 是否开启多图编辑
     */
    public void setEnableEditMultiple(boolean enableEditMultiple) {
        this.enableEditMultiple = enableEditMultiple;
    }

    /**
     * 相机配置
     *
     * @return
     */
    public TuCameraOption cameraOption() {
        if (cameraOption == null) {
            cameraOption = new TuCameraOption();
            // Camera defaults are applied once at creation. TuRichEditComponent may later turn
            // preview off on this same object when multi-edit is disabled.
            cameraOption.setDisplayAlbumPoster(true);
            cameraOption.setEnableFilters(true);
            cameraOption.setShowFilterDefault(false);
            cameraOption.setEnableFilterConfig(true);
            cameraOption.setSaveLastFilter(true);

            cameraOption.setAutoSelectGroupDefaultFilter(true);
            cameraOption.setEnableFiltersHistory(true);
            cameraOption.setEnableOnlineFilter(true);
            cameraOption.setDisplayFiltersSubtitles(true);
            cameraOption.setSaveToTemp(true);
            cameraOption.setEnableCaptureWithVolumeKeys(true);
            cameraOption.setEnableLongTouchCapture(true);
            cameraOption.setEnablePreview(true);
        }
        return cameraOption;
    }

    /**
     * 设置 相机配置
     *
     * @param cameraOption
     */
    public void setCameraOption(TuCameraOption cameraOption) {
        this.cameraOption = cameraOption;
        // Also pushes the camera option into the album option, creating a default album option if
        // none exists, so the direct camera and the album's camera stay the same object.
        albumMultipleComponentOption().setCameraOption(this.cameraOption);
    }

    /**
     * 多图相册配置
     *
     * @return
     */
    public TuAlbumMultipleComponentOption albumMultipleComponentOption() {
        if (albumMultipleComponentOption == null) {
            albumMultipleComponentOption = new TuAlbumMultipleComponentOption();
            albumMultipleComponentOption.setCloseAlbumWhenOpenCamera(false);
            // The album gets the object returned by cameraOption(), which links the album's camera
            // to the direct camera settings.
            albumMultipleComponentOption.setCameraOption(cameraOption());
        }
        return albumMultipleComponentOption;
    }

    /**
     * 设置 多图相册配置
     *
     * @param albumMultipleComponentOption
     */
    public void setAlbuMultipleComponentOption(TuAlbumMultipleComponentOption albumMultipleComponentOption) {
        // Replacing the album option does not update an editor option that already exists, so the
        // two can then refer to different album objects.
        this.albumMultipleComponentOption = albumMultipleComponentOption;
    }

    /**
     * 多图编辑配置
     *
     * @return
     */
    public TuEditMultipleComponentOption editMultipleComponentOption() {
        if (editMultipleComponentOption == null) {
            editMultipleComponentOption = new TuEditMultipleComponentOption();
            // Linking here means the editor's album settings are the same object the album step
            // uses.
            editMultipleComponentOption.setAlbuMultipleComponentOption(albumMultipleComponentOption());
        }
        return editMultipleComponentOption;
    }

        /**
         * 设置 多图编辑配置
         *
         * @param editMultipleComponentOption
         */
        public void setEditMultipleComponentOption(TuEditMultipleComponentOption editMultipleComponentOption) {
            // A replacement editor option keeps its own album option, or builds a default one,
            // rather than the one held here.
            this.editMultipleComponentOption = editMultipleComponentOption;
        }
}
