/*
 * Drives a photo flow that starts in the multi-select album, can also start from the camera, and
 * can end in a multi-image editor. showComponent opens the album, and the album's delegate either
 * passes the result straight on (on error or when multi-edit is off) or hands it to
 * openMultipleEditComponentWithResult. openCamera presents a camera fragment whose captures follow
 * the same choice, and it can switch back to the album. All settings are read through the lazily
 * created componentOption(), and results reach the caller's delegate through notifyResult.
 */
package org.lasque.tusdk.geev2.impl.components;

import android.app.Activity;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.hardware.CameraHelper;
import org.lasque.tusdk.geev2.TuSdkGeeV2;
import org.lasque.tusdk.geev2.impl.components.camera.TuCameraFragment;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.TuSdkHelperComponent;

/**
 * 图片编辑组件
 * <p>
 * 包含多图选择、拍摄、编辑功能
 * <p>
 * 如果不启用多图编辑，则直接返回拍摄结果或多图选择结果
 */
public class TuRichEditComponent extends TuSdkComponent {
    /** 组件配置 */
    private TuRichEditComponentOption componentOption;

    public TuRichEditComponent(Activity a) {
        super(a);
    }

    public TuRichEditComponent(TuFragment fragment) {
        // Delegates to the Activity constructor using the fragment's current activity as host.
        this(fragment.getActivity());
    }

    /**
     * 初始化
     */
    @Override
    protected void initComponent() {
    }

    /**
     * 显示组件，从相册组件开始
     *
     * @return TuSdkComponent
     */
    @Override
    public TuSdkComponent showComponent() {
        openAlbumComponent();
        return this;
    }

    /**
     * 利用 Activity对象 创建一个 编辑 组件
     *
     * @param activity              相关的Activity
     * @param componentDelegate TuSdkComponent 代理
     * @return TuRichEditComponent
     */
    public static TuRichEditComponent component(Activity activity, TuSdkComponentDelegate componentDelegate) {
        TuRichEditComponent component = new TuRichEditComponent(activity);
        // The delegate set here is the one notifyResult reports to at the end of the album, camera
        // or editor steps.
        component.setDelegate(componentDelegate);
        return component;
    }

    /**
     * 利用 当前Fragment 创建一个 编辑 组件
     *
     * @param fragment              当前Fragment
     * @param componentDelegate TuSdkComponent 代理
     * @return TuRichEditComponent
     */
    public static TuRichEditComponent component(TuFragment fragment, TuSdkComponent.TuSdkComponentDelegate componentDelegate) {
        TuRichEditComponent component = new TuRichEditComponent(fragment);
        component.setDelegate(componentDelegate);
        return component;
    }

    /**
     * 获取组件配置
     *
     * @return
     */
    public TuRichEditComponentOption componentOption() {
        // Created on first use. setComponentOption can replace it, and passing null there makes
        // the next call build a fresh default.
        if (componentOption == null) {
            componentOption = new TuRichEditComponentOption();
        }
        return componentOption;
    }

    /**
     * 设置组件配置
     *
     * @param componentOption
     */
    public void setComponentOption(TuRichEditComponentOption componentOption) {
        this.componentOption = componentOption;
    }

    /**
     * 设置完成后是否自动关闭组件
     *
     * @param autoDismissWhenCompleted 关闭组件
     * @return this
     */
    @Override
    public TuRichEditComponent setAutoDismissWhenCompleted(boolean autoDismissWhenCompleted) {
       super.setAutoDismissWhenCompleted(autoDismissWhenCompleted);
        return this;
    }

    /*
    * 打开相册组件
    * */
    public void openAlbumComponent() {
        // The cap is the smaller of the editor limit (already clamped to 1..9) and the album
        // list's current maximum. For example, an editor limit of 9 and an album maximum of 5
        // gives 5.
        int maxImageCount = Math.min(componentOption().editMultipleComponentOption().getMaxEditImageCount(),
                componentOption().albumMultipleComponentOption().albumListOption().getMaxSelection());

        TuAlbumMultipleComponent component = TuSdkGeeV2.albumMultipleCommponent(activity(), new TuSdkComponentDelegate() {
            @Override
            public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
                // On error, or with multi-edit off, the album result goes straight to the
                // delegate; otherwise the album screen is handed to the editor as lastFragment.
                if (error != null || !componentOption().isEnableEditMultiple()) {
                    notifyResult(result, error, lastFragment);
                } else {
                    /** 开启多图编辑 */
                    openMultipleEditComponentWithResult(result, lastFragment);
                }
            }
        }, maxImageCount);

        component.setComponentOption(componentOption().albumMultipleComponentOption());
        /** 最大选择数量不超过   编辑最大数量 */
        component.componentOption().albumListOption().setMaxSelection(maxImageCount);
        // Without an editing step, preview is switched off in the camera option that the album
        // uses.
        if (!componentOption().isEnableEditMultiple()) {
            component.componentOption().cameraOption().setEnablePreview(false);
        }
        // Auto-dismiss is forced off so the album stays open while the editor starts. The editor's
        // finish handler then dismisses it via lastFragment.
        component.setAutoDismissWhenCompleted(false).showComponent();
    }

   /*
   * 启动相机组件
   * */
    public void openCamera() {
        // If the helper returns true, the method stops without notifying the delegate.
        if (CameraHelper.showAlertIfNotSupportCamera(activity())) return;

        TuCameraFragment fragment = componentOption().cameraOption().fragment();
        if (!componentOption().isEnableEditMultiple())
        {
            // This has the same effect as in openAlbumComponent: no edit step means preview is
            // disabled on the shared camera option.
            componentOption().cameraOption().setEnablePreview(false);
        }
        fragment.setDelegate(new TuCameraFragment.TuCameraFragmentDelegate() {
            @Override
            public void onComponentError(TuFragment fragment, TuSdkResult result, Error error) {
                notifyResult(result, error, fragment);
            }

            @Override
            public boolean onTuCameraFragmentCapturedAsync(TuCameraFragment fragment, TuSdkResult result) {
                return componentOption().isEnableEditMultiple();
            }

            @Override
            public void onTuAlbumDemand(TuCameraFragment fragment) {
                // Closes the camera screen first; openAlbumComponent then builds a new album
                // component with its own delegate and selection cap.
                fragment.dismissActivity();
                openAlbumComponent();
            }

            @Override
            public void onTuCameraFragmentCaptured(TuCameraFragment fragment, TuSdkResult result) {
                if (componentOption().isEnableEditMultiple()) {
                    // openMultipleEditComponentWithResult returns false only for a null result,
                    // which is reported here as an error.
                    if (!openMultipleEditComponentWithResult(result, fragment)) {
                        notifyResult(result, new Error("相机拍照结果异常"), fragment);
                    }
                } else {
                    notifyResult(result, null, fragment);
                }
            }
        });
        TuSdkHelperComponent helperComponent = new TuSdkHelperComponent(activity());
        helperComponent.presentModalNavigationActivity(fragment, true);
    }

    /**
     * 开启编辑组件
     *
     * @param result          结果
     * @return true, 表示启动编辑页面
     */
    public boolean openMultipleEditComponentWithResult(TuSdkResult result) {
        // Without a host fragment, the editor opens on this component's activity and nothing is
        // dismissed when it finishes.
        return openMultipleEditComponentWithResult(result, null);
    }

    /**
     * 开启编辑组件
     *
     * @param result          结果
     * @param lastFragment    组件Fragment
     * @return true, 表示启动编辑页面
     */
    public boolean openMultipleEditComponentWithResult(TuSdkResult result, final TuFragment lastFragment) {
        // A null result opens nothing and returns false. The camera path turns this into an error.
        if (result == null) return false;

        // When a fragment is given, the editor is hosted in that fragment's activity, so it opens
        // above the album or camera screen that produced the result.
        TuEditMultipleComponent component = TuSdkGeeV2.editMultipleCommponentWithResult(result, (lastFragment == null ? activity() : lastFragment.getActivity()), new TuSdkComponentDelegate() {
            @Override
            public void onComponentFinished(TuSdkResult result, Error error, TuFragment fragment) {
                if (lastFragment != null) {
                    // Closes the screen that supplied the input only once editing ends, then
                    // passes the editor's result on.
                    lastFragment.dismissActivity();
                }
                notifyResult(result, error, fragment);
            }
        });
        // The editor uses the shared editMultipleComponentOption, which by default references the
        // same album option used in the album step.
        component.setComponentOption(componentOption().editMultipleComponentOption());
        // The editor follows this component's auto-dismiss setting, unlike the album, which is
        // always shown with it off.
        component.setAutoDismissWhenCompleted(isAutoDismissWhenCompleted()).showComponent();
        return true;
    }
}
