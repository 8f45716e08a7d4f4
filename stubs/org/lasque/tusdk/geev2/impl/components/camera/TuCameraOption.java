package org.lasque.tusdk.geev2.impl.components.camera;

import org.lasque.tusdk.impl.activity.TuImageResultOption;

/** Stand-in for TuSDK geev2's option of the camera page: the settings it hands to the page. */
public class TuCameraOption extends TuImageResultOption {
    private boolean displayAlbumPoster;
    private boolean enableFilters;
    private boolean showFilterDefault;
    private boolean enableFilterConfig;
    private boolean saveLastFilter;
    private boolean autoSelectGroupDefaultFilter;
    private boolean enableFiltersHistory;
    private boolean enableOnlineFilter;
    private boolean displayFiltersSubtitles;
    private boolean enableCaptureWithVolumeKeys;
    private boolean enableLongTouchCapture;
    private boolean enablePreview;

    public void setDisplayAlbumPoster(boolean displayAlbumPoster) {
        this.displayAlbumPoster = displayAlbumPoster;
    }

    public void setEnableFilters(boolean enableFilters) {
        this.enableFilters = enableFilters;
    }

    public void setShowFilterDefault(boolean showFilterDefault) {
        this.showFilterDefault = showFilterDefault;
    }

    public void setEnableFilterConfig(boolean enableFilterConfig) {
        this.enableFilterConfig = enableFilterConfig;
    }

    public void setSaveLastFilter(boolean saveLastFilter) {
        this.saveLastFilter = saveLastFilter;
    }

    public void setAutoSelectGroupDefaultFilter(boolean autoSelectGroupDefaultFilter) {
        this.autoSelectGroupDefaultFilter = autoSelectGroupDefaultFilter;
    }

    public void setEnableFiltersHistory(boolean enableFiltersHistory) {
        this.enableFiltersHistory = enableFiltersHistory;
    }

    public void setEnableOnlineFilter(boolean enableOnlineFilter) {
        this.enableOnlineFilter = enableOnlineFilter;
    }

    public void setDisplayFiltersSubtitles(boolean displayFiltersSubtitles) {
        this.displayFiltersSubtitles = displayFiltersSubtitles;
    }

    public void setEnableCaptureWithVolumeKeys(boolean enableCaptureWithVolumeKeys) {
        this.enableCaptureWithVolumeKeys = enableCaptureWithVolumeKeys;
    }

    public void setEnableLongTouchCapture(boolean enableLongTouchCapture) {
        this.enableLongTouchCapture = enableLongTouchCapture;
    }

    public void setEnablePreview(boolean enablePreview) {
        this.enablePreview = enablePreview;
    }

    @Override
    protected Class<?> getDefaultComponentClazz() {
        return TuCameraFragment.class;
    }

    @Override
    protected int getDefaultRootViewLayoutId() {
        return TuCameraFragment.getLayoutId();
    }

    /** A new camera page with the option's settings. */
    public TuCameraFragment fragment() {
        TuCameraFragment fragment = (TuCameraFragment) fragmentInstance();
        fragment.setDisplayAlbumPoster(displayAlbumPoster);
        fragment.setEnableFilters(enableFilters);
        fragment.setShowFilterDefault(showFilterDefault);
        fragment.setEnableFilterConfig(enableFilterConfig);
        fragment.setSaveLastFilter(saveLastFilter);
        fragment.setAutoSelectGroupDefaultFilter(autoSelectGroupDefaultFilter);
        fragment.setEnableFiltersHistory(enableFiltersHistory);
        fragment.setEnableOnlineFilter(enableOnlineFilter);
        fragment.setDisplayFiltersSubtitles(displayFiltersSubtitles);
        fragment.setEnableCaptureWithVolumeKeys(enableCaptureWithVolumeKeys);
        fragment.setEnableLongTouchCapture(enableLongTouchCapture);
        fragment.setEnablePreview(enablePreview);
        return fragment;
    }
}
