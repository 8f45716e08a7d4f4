package org.lasque.tusdk.modules.components.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;

/**
 * Stand-in for TuSDK's draft of one image in the multi-image editor: the original image and the
 * files of its edit steps, with the step that is shown now (undo and redo move it).
 */
public class TuDraftImageWrap {
    private final ImageSqlInfo imageSqlInfo;
    private final List<File> history = new ArrayList<File>();
    private int historyIndex;
    private Bitmap image;

    public TuDraftImageWrap(ImageSqlInfo imageSqlInfo) {
        this.imageSqlInfo = imageSqlInfo;
        history.add(new File(imageSqlInfo.path));
    }

    public ImageSqlInfo getImageSqlInfo() {
        return imageSqlInfo;
    }

    /** The file of the step shown now. */
    public File getCurrentFile() {
        return history.get(historyIndex);
    }

    /** Adds an edit step after the one shown now (dropping the steps that were undone). */
    public void appendHistory(File file, int limit) {
        while (history.size() > historyIndex + 1) history.remove(history.size() - 1);
        history.add(file);
        while (limit > 0 && history.size() > limit) history.remove(1);
        historyIndex = history.size() - 1;
        image = null;
    }

    /** Steps back to the one before (undo) or forward (redo); false when there is none. */
    public boolean moveHistory(int step) {
        int index = historyIndex + step;
        if (index < 0 || index >= history.size()) return false;
        historyIndex = index;
        image = null;
        return true;
    }

    /** Steps held up to and including the shown one. */
    public int getRemainPrevCount() {
        return historyIndex + 1;
    }

    public int getRemainNextCount() {
        return history.size() - historyIndex - 1;
    }

    public boolean isChanged() {
        return historyIndex > 0;
    }

    public Bitmap getImage() {
        if (image == null) image = BitmapFactory.decodeFile(getCurrentFile().getPath());
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Bitmap getThumbImage(int width, int height) {
        ImageSqlInfo current = new ImageSqlInfo();
        current.path = getCurrentFile().getPath();
        return BitmapHelper.imageCorp(BitmapHelper.getBitmap(current, Math.min(width, height), true),
                (float) width / height);
    }
}
