/*
 * Supplies the layout and widget lookups for the base holy-light editing fragment. The layout
 * resource id is set before the base class builds its view. Each widget getter finds its view by
 * id string on first call and caches it, wiring the button listener or the config delegate at that
 * moment. After the base view loads, the image view's background colour is set.
 */
package org.lasque.tusdk.geev2.impl.components.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.seles.tusdk.FilterImageViewInterface;
import org.lasque.tusdk.core.view.widget.button.TuSdkImageButton;
import org.lasque.tusdk.impl.view.widget.ParameterConfigViewInterface;
import org.lasque.tusdk.modules.components.filter.TuEditHolyLightFragmentBase;

public class TuEditHolyLightFragment extends TuEditHolyLightFragmentBase {
    /**
     * Resolves the layout resource by name at runtime through TuSdkContext; TuEditHolyLightOption
     * uses the same id as its default root layout.
     */
    public static int getLayoutId() {
        return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_edit_skin_fragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must run before super.onCreateView so the base class inflates this layout and not its
        // default one.
        setRootViewLayoutId(getLayoutId());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private RelativeLayout imageWrapView;

    /** 图片展示区域 */
    @Override
    public RelativeLayout getImageWrapView() {
        // Cached after the first successful lookup; if the id is absent, null is returned and the
        // lookup repeats on every call.
        if (imageWrapView == null) {
            imageWrapView = (RelativeLayout) this.getViewById("lsq_imageWrapView");
        }
        return imageWrapView;
    }

    private TuSdkImageButton cancelButton;

    /** 取消按钮 */
    @Override
    public TuSdkImageButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = (TuSdkImageButton) this.getViewById("lsq_cancelButton");
            // The listener is attached only when the button is first found, so repeated getter
            // calls do not register it again.
            if (cancelButton != null) {
                cancelButton.setOnClickListener(mButtonClickListener);
            }
        }
        return cancelButton;
    }

    private TuSdkImageButton completeButton;

    /** 完成按钮 */
    @Override
    public TuSdkImageButton getCompleteButton() {
        if (completeButton == null) {
            completeButton = (TuSdkImageButton) this.getViewById("lsq_completeButton");
            // Uses the same mButtonClickListener object as the cancel button.
            if (completeButton != null) {
                completeButton.setOnClickListener(mButtonClickListener);
            }
        }
        return completeButton;
    }

    private ParameterConfigViewInterface configView;

    /** 参数配置视图 */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends View & ParameterConfigViewInterface> T getConfigView() {
        if (configView == null) {
            View view = getViewById("lsq_param_config_view");

            // A missing view, or one not implementing ParameterConfigViewInterface, returns null
            // without caching, so the next call searches again.
            if (view == null || !(view instanceof ParameterConfigViewInterface)) return null;
            configView = (ParameterConfigViewInterface) view;
            if (configView != null) {
                // The fragment becomes the delegate once, on the first successful lookup.
                configView.setDelegate(this);
            }
        }
        // Unchecked cast to the caller's T; a mismatch shows up as a ClassCastException at the
        // call site.
        return (T) configView;
    }

    @Override
    protected void loadView(ViewGroup view) {
        // Base loading runs first. The image view is then cast to FilterImageViewInterface, so it
        // must implement that interface before its background is set to the lsq_background_editor
        // colour.
        super.loadView(view);
        ((FilterImageViewInterface) getImageView()).setImageBackgroundColor(TuSdkContext.getColor("lsq_background_editor"));
    }
}
