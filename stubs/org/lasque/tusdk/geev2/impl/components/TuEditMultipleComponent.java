package org.lasque.tusdk.geev2.impl.components;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.geev2.impl.components.edit.TuEditMultipleFragment;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.TuSdkHelperComponent;
import org.lasque.tusdk.modules.components.edit.TuDraftImageWrap;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;
import org.lasque.tusdk.impl.activity.TuFragment;

/**
 * Stand-in for TuSDK geev2's multi-image editor component: shows the editor page
 * ({@link TuEditMultipleFragment}) on the images handed in and reports the edited images to its
 * delegate. The module pages (filters, stickers, adjustments: the engine) are not rebuilt: a
 * module's edit adds a step whose image is handed through unchanged; appending images asks the
 * album component, which is not available either.
 */
public class TuEditMultipleComponent extends TuSdkComponent {
    /** Told when the editor's screen is left with back or cancel. */
    public interface ITuEditMultipleComponentDelegate {
        void onActivityBack();
    }

    private List<TuDraftImageWrap> draftImageList = new ArrayList<TuDraftImageWrap>();
    private TuEditMultipleComponentOption componentOption;
    private ITuEditMultipleComponentDelegate editMultipleComponentDelegate;

    public TuEditMultipleComponent(Activity activity) {
        super(activity);
    }

    @Override
    protected void initComponent() {
    }

    public static TuEditMultipleComponent componentWithImageSqlInfoList(Activity activity, List<ImageSqlInfo> infos,
                                                                        TuSdkComponentDelegate delegate) {
        TuEditMultipleComponent component = new TuEditMultipleComponent(activity);
        component.setImageSqlInfoList(infos);
        component.setDelegate(delegate);
        return component;
    }

    public static TuEditMultipleComponent componentWithDraftImageList(Activity activity, List<TuDraftImageWrap> drafts,
                                                                      TuSdkComponentDelegate delegate) {
        TuEditMultipleComponent component = new TuEditMultipleComponent(activity);
        component.draftImageList = new ArrayList<TuDraftImageWrap>(drafts);
        component.setDelegate(delegate);
        return component;
    }

    public static TuEditMultipleComponent componentWithResult(TuSdkResult result, Activity activity,
                                                              TuSdkComponentDelegate delegate) {
        List<ImageSqlInfo> infos = new ArrayList<ImageSqlInfo>();
        if (result.images != null) infos.addAll(result.images);
        else if (result.imageSqlInfo != null) infos.add(result.imageSqlInfo);
        else if (result.imageFile != null) {
            ImageSqlInfo info = new ImageSqlInfo();
            info.path = result.imageFile.getPath();
            infos.add(info);
        }
        return componentWithImageSqlInfoList(activity, infos, delegate);
    }

    public void setImageSqlInfoList(List<ImageSqlInfo> infos) {
        draftImageList = new ArrayList<TuDraftImageWrap>();
        for (ImageSqlInfo info : infos) draftImageList.add(new TuDraftImageWrap(info));
    }

    public void setEditMultipleComponent(ITuEditMultipleComponentDelegate delegate) {
        editMultipleComponentDelegate = delegate;
    }

    public TuEditMultipleComponentOption componentOption() {
        if (componentOption == null) componentOption = new TuEditMultipleComponentOption();
        return componentOption;
    }

    public void setComponentOption(TuEditMultipleComponentOption componentOption) {
        this.componentOption = componentOption;
    }

    @Override
    public TuEditMultipleComponent setAutoDismissWhenCompleted(boolean autoDismissWhenCompleted) {
        super.setAutoDismissWhenCompleted(autoDismissWhenCompleted);
        return this;
    }

    @Override
    public TuSdkComponent showComponent() {
        TuEditMultipleFragment fragment = componentOption().editMultipleOption().fragment();
        fragment.setDraftImageList(draftImageList);
        fragment.setEnableAppendImage(componentOption().isEnableAppendImage());
        fragment.setMaxEditImageCount(componentOption().getMaxEditImageCount());
        fragment.setDelegate(new TuEditMultipleFragment.TuEditMultipleFragmentDelegate() {
            @Override
            public void onTuEditMultipleFragmentEdited(TuEditMultipleFragment multipleFragment, TuSdkResult result) {
                notifyResult(result, null, multipleFragment);
            }

            @Override
            public boolean onTuEditMultipleFragmentEditedAsync(TuEditMultipleFragment multipleFragment, TuSdkResult result) {
                return false;
            }

            @Override
            public void onTuEditMultipleFragmentAction(TuEditMultipleFragment multipleFragment, TuEditActionType entryType) {
                TuDraftImageWrap draft = multipleFragment.getProcessingDraftImageWrap();
                if (draft != null) multipleFragment.appendHistory(draft.getCurrentFile());
            }

            @Override
            public void onTuEditMultipleFragmentAppendImageAction(final TuEditMultipleFragment multipleFragment) {
                TuAlbumMultipleComponent album = TuAlbumMultipleComponent.component(activity(), new TuSdkComponentDelegate() {
                    @Override
                    public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
                        if (error != null || result == null || result.images == null) return;
                        List<TuDraftImageWrap> drafts = new ArrayList<TuDraftImageWrap>();
                        for (ImageSqlInfo info : result.images) drafts.add(new TuDraftImageWrap(info));
                        multipleFragment.appendDraftImages(drafts);
                    }
                });
                album.setComponentOption(componentOption().albumMultipleComponentOption());
                album.showComponent();
            }

            @Override
            public void onComponentError(TuFragment errorFragment, TuSdkResult result, Error error) {
                notifyResult(result, error, errorFragment);
            }
        });
        fragment.setActivityDelegate(() -> {
            if (editMultipleComponentDelegate != null) editMultipleComponentDelegate.onActivityBack();
        });
        new TuSdkHelperComponent(activity()).presentModalNavigationActivity(fragment, true);
        return this;
    }
}
