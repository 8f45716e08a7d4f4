package org.lasque.tusdk.modules.components.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.ThreadHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.impl.activity.TuResultFragment;

/**
 * Stand-in for TuSDK's multi-image editor page base: the drafts, the one being edited, its edit
 * steps (undo, redo, auto adjust back to the original), and on completion one output file per
 * draft that is saved. The engine's filters are not rebuilt: an edit step here hands its image
 * through unchanged, and the output is a copy of the draft's current step.
 */
public abstract class TuEditMultiplePlaygroundFragmentBase extends TuResultFragment {
    private List<TuDraftImageWrap> draftImageList;
    private int processingDraftIndex = -1;
    private TuDraftImageWrap processingDraftImageWrap;
    private int limitHistoryCount;
    private List<TuEditActionType> modules = new ArrayList<TuEditActionType>();

    public void setLimitHistoryCount(int limitHistoryCount) {
        this.limitHistoryCount = limitHistoryCount;
    }

    /** The edit steps are always kept (their bar is shown). */
    public boolean isDisableStepsSave() {
        return false;
    }

    public List<TuEditActionType> getModules() {
        return modules;
    }

    public void setModules(List<TuEditActionType> modules) {
        this.modules = modules;
    }

    public abstract int[] getRatioTypes();

    public List<TuDraftImageWrap> getDraftImageList() {
        return draftImageList;
    }

    public void setDraftImageList(List<TuDraftImageWrap> draftImageList) {
        this.draftImageList = draftImageList;
    }

    public int getProcessingDraftIndex() {
        return processingDraftIndex;
    }

    public void setProcessingDraftImageIndex(int index) {
        processingDraftIndex = index;
    }

    public TuDraftImageWrap getProcessingDraftImageWrap() {
        return processingDraftImageWrap;
    }

    public void setProcessingDraftImageWrap(TuDraftImageWrap draftImageWrap) {
        processingDraftImageWrap = draftImageWrap;
    }

    /** Tells the page how many steps of the edited draft lie behind and ahead. */
    protected void refreshStepStates() {
        TuDraftImageWrap draft = processingDraftImageWrap;
        onRefreshStepStates(draft == null ? 0 : draft.getRemainPrevCount(), draft == null ? 0 : draft.getRemainNextCount());
    }

    protected abstract void onRefreshStepStates(int remainPrevCount, int remainNextCount);

    /** Adds an edit step (its image file) to the draft being edited. */
    public void appendHistory(File file) {
        if (processingDraftImageWrap == null) return;
        processingDraftImageWrap.appendHistory(file, limitHistoryCount);
        refreshStepStates();
    }

    public void handleStepPrevButton(ImageView imageView, Runnable completed) {
        moveStep(imageView, -1, completed);
    }

    public void handleStepNextButton(ImageView imageView, Runnable completed) {
        moveStep(imageView, 1, completed);
    }

    private void moveStep(ImageView imageView, int step, Runnable completed) {
        if (processingDraftImageWrap == null || !processingDraftImageWrap.moveHistory(step)) return;
        refreshStepStates();
        asyncLoadImage(imageView, processingDraftImageWrap, false, completed);
    }

    /** Auto adjust: a step whose image is the draft's original, handed through unchanged. */
    public void handleAutoAdjust() {
        if (processingDraftImageWrap == null) return;
        appendHistory(new File(processingDraftImageWrap.getImageSqlInfo().path));
    }

    /** Loads the draft's shown step into the view off the main thread. */
    public void asyncLoadImage(final ImageView imageView, final TuDraftImageWrap draft, boolean thumb,
                               final Runnable completed) {
        if (imageView == null || draft == null) return;
        ThreadHelper.runThread(() -> {
            final Bitmap bitmap = draft.getImage();
            ThreadHelper.post(() -> {
                imageView.setImageBitmap(bitmap);
                if (completed != null) completed.run();
            });
        });
    }

    protected abstract boolean prepareSave(int stepCount, int changeCount);

    protected abstract boolean prepareSaveDraftImage(TuDraftImageWrap draftImageWrap);

    protected abstract void asyncEditWithResult(TuSdkResult result);

    /** Done: writes one output file for each draft that is to be saved and hands on the result. */
    public void handleCompleteButton() {
        if (draftImageList == null) return;
        int stepCount = 0;
        int changeCount = 0;
        for (TuDraftImageWrap draft : draftImageList) {
            stepCount += draft.getRemainPrevCount() - 1;
            if (draft.isChanged()) changeCount++;
        }
        if (!prepareSave(stepCount, changeCount)) return;
        final List<TuDraftImageWrap> drafts = new ArrayList<TuDraftImageWrap>();
        for (TuDraftImageWrap draft : draftImageList) {
            if (prepareSaveDraftImage(draft)) drafts.add(draft);
        }
        final Context context = getContext().getApplicationContext();
        ThreadHelper.runThread(() -> {
            TuSdkResult result = new TuSdkResult();
            result.images = new ArrayList<ImageSqlInfo>();
            for (TuDraftImageWrap draft : drafts) {
                File output = saveDraft(context, draft);
                if (output == null) {
                    final Error error = new Error("TuSDK: the edited image could not be saved");
                    ThreadHelper.post(() -> notifyError(result, error));
                    return;
                }
                ImageSqlInfo info = new ImageSqlInfo();
                info.path = output.getPath();
                result.images.add(info);
            }
            asyncEditWithResult(result);
        });
    }

    private static File saveDraft(Context context, TuDraftImageWrap draft) {
        File dir = new File(context.getCacheDir(), "tusdk_edit");
        dir.mkdirs();
        File output = new File(dir, "edit_" + System.nanoTime() + ".jpg");
        try (InputStream in = new FileInputStream(draft.getCurrentFile()); OutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            return output;
        } catch (IOException e) {
            TLog.e("save draft %s: %s", draft.getCurrentFile(), e);
            return null;
        }
    }
}
