package org.lasque.tusdk.geev2.impl.components;

import org.lasque.tusdk.geev2.impl.components.camera.TuCameraOption;

/** Stand-in for TuSDK geev2's option of the multi-photo album: how many photos, and its camera. */
public class TuAlbumMultipleComponentOption {
    /** The album list's option: how many photos may be picked. */
    public static class AlbumListOption {
        private int maxSelection = 1;

        public int getMaxSelection() {
            return maxSelection;
        }

        public void setMaxSelection(int maxSelection) {
            this.maxSelection = maxSelection;
        }
    }

    private final AlbumListOption albumListOption = new AlbumListOption();
    private TuCameraOption cameraOption;
    private boolean closeAlbumWhenOpenCamera;

    public AlbumListOption albumListOption() {
        return albumListOption;
    }

    public TuCameraOption cameraOption() {
        if (cameraOption == null) cameraOption = new TuCameraOption();
        return cameraOption;
    }

    public void setCameraOption(TuCameraOption cameraOption) {
        this.cameraOption = cameraOption;
    }

    public void setCloseAlbumWhenOpenCamera(boolean closeAlbumWhenOpenCamera) {
        this.closeAlbumWhenOpenCamera = closeAlbumWhenOpenCamera;
    }
}
