package org.lasque.tusdk.modules.view.widget.sticker;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.network.TuSdkDownloadItem;
import org.lasque.tusdk.core.type.DownloadTaskStatus;

/**
 * Stand-in for TuSDK's store of downloaded sticker packages. Sticker packages come from TuSDK's
 * servers, which are not reachable here, so it holds no categories; its listeners are kept.
 */
public class StickerLocalPackage {
    /** Told when a package is downloaded or removed. */
    public interface StickerPackageDelegate {
        void onStickerPackageStatusChanged(StickerLocalPackage sticker, TuSdkDownloadItem downType, DownloadTaskStatus status);
    }

    private static final StickerLocalPackage SHARED = new StickerLocalPackage();
    private final List<StickerCategory> categories = new ArrayList<StickerCategory>();
    private final List<StickerPackageDelegate> delegates = new ArrayList<StickerPackageDelegate>();

    public static StickerLocalPackage shared() {
        return SHARED;
    }

    public void appenDelegate(StickerPackageDelegate delegate) {
        if (!delegates.contains(delegate)) delegates.add(delegate);
    }

    public void removeDelegate(StickerPackageDelegate delegate) {
        delegates.remove(delegate);
    }

    public List<StickerCategory> getCategories() {
        return categories;
    }

    public StickerCategory getCategory(long categoryId) {
        for (StickerCategory category : categories) {
            if (category.id == categoryId) return category;
        }
        return null;
    }
}
