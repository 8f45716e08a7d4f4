/*
 * Shows a just-captured photo full-screen and offers two actions: go back to retake, or go on to
 * editing. If no layout was set, onCreateView supplies this component's default layout. The
 * loadView hook looks up both buttons and wires their clicks, and viewDidLoad starts the image
 * load. A loaded bitmap is put into the preview view. Clicks pass through a shared listener into
 * dispatcherViewClick, which hands the choice to the preview delegate.
 */
package org.lasque.tusdk.geev2.impl.components.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.view.TuSdkImageView;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.core.view.widget.button.TuSdkTextButton;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.camera.TuCameraPreviewFragmentBase;

public class TuCameraPreviewFragment extends TuCameraPreviewFragmentBase
{
    private TuSdkImageView preview;
    private TuSdkTextButton backButton;
    private TuSdkTextButton editButton;

    private TuSdkComponent.TuSdkComponentDelegate editComponentDelegate;

    /**
     * Receives the retake and edit callbacks; it may be null, in which case both buttons do
     * nothing.
     */
    private TuCameraPreviewFragmentDelegate previewDelegate;

    public static int getLayoutId()
    {
        return TuSdkContext.getLayoutResId("tusdk_geev2_impl_component_camera_preview_fragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Sets the default only when no layout id was set yet, so one chosen by the caller is
        // kept; this must run before super.onCreateView inflates the layout.
        if (this.getRootViewLayoutId() == 0)
        {
            this.setRootViewLayoutId(TuCameraPreviewFragment.getLayoutId());
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public TuSdkImageView getPreview()
    {
        // Looked up by id once and then cached in the field.
        if (preview == null)
        {
            preview = getViewById("lsq_cameraPreviewImageView");
        }
        return preview;
    }

    public TuSdkTextButton getBackButton()
    {
        if (backButton == null)
        {
            // The listener is attached only on this first lookup, so repeated getter calls never
            // register it again.
            backButton = getViewById("lsq_backButton");
            backButton.setOnClickListener(clickListener);
        }

        return backButton;
    }

    public TuSdkTextButton getEditButton()
    {
        if (editButton == null)
        {
            editButton = getViewById("lsq_editButton");
            editButton.setOnClickListener(clickListener);
        }

        return editButton;
    }

    public void setEditComponentDelegate(TuSdkComponent.TuSdkComponentDelegate delegate)
    {
        editComponentDelegate = delegate;
    }

    public TuSdkComponent.TuSdkComponentDelegate getEditComponentDelegate()
    {
        return editComponentDelegate;
    }

    public TuCameraPreviewFragmentDelegate getPreviewDelegate()
    {
        return previewDelegate;
    }

    public void setPreviewDelegate(TuCameraPreviewFragmentDelegate previewDelegate)
    {
        this.previewDelegate = previewDelegate;
    }

    @Override
    protected void loadView(ViewGroup view)
    {
        // Calling the getters here is what wires the click listener; a button whose getter is
        // never called would not respond.
        getBackButton();
        getEditButton();
    }

    @Override
    protected void viewDidLoad(ViewGroup view)
    {
        // Starts the image load through the base class; the override asyncLoadImageCompleted below
        // puts the finished bitmap into the preview.
        loadImageWithThread();
    }

    @Override
    public boolean isShowResultPreview()
    {
        // Always true.
        return true;
    }

    /**
     * One listener is shared by both buttons and routes each click to dispatcherViewClick.
     */
    private View.OnClickListener clickListener = new TuSdkViewHelper.OnSafeClickListener()
    {
        @Override
        public void onSafeClick(View v)
        {
            dispatcherViewClick(v);
        }
    };

    protected void dispatcherViewClick(View view)
    {
        // Matches on view id; the getters also ensure both buttons are resolved. Clicks from any
        // other view are ignored.
        if (equalViewIds(view, getBackButton()))
        {
            onReCapture();
        }
        else if (equalViewIds(view, getEditButton()))
        {
            onPreview();
        }
    }

    protected void onReCapture()
    {
        // Without a delegate, a retake click has no effect.
        if (getPreviewDelegate() != null)
        {
            getPreviewDelegate().onCameraPreviewReTakedPicture(this);
        }
    }

    protected void onPreview()
    {
        if (getPreviewDelegate()!=null)
        {
            // Builds a fresh result from the current image, its temp file path and its stored
            // info, and passes it to the delegate.
            TuSdkResult tuSdkResult = new TuSdkResult();
            tuSdkResult.image = getImage();
            tuSdkResult.imageFile = getTempFilePath();
            tuSdkResult.imageSqlInfo = getImageSqlInfo();
            getPreviewDelegate().onCameraPreviewEdit(this, tuSdkResult);
        }
    }

    /**
     * Show current picture
     */
    @Override
    protected void asyncLoadImageCompleted(Bitmap bitmap)
    {
        getPreview().setImageBitmap(bitmap);
    }

    /**
     * Notify that it will jump to the next processing interface
     */
    @Override
    protected void notifyProcessing(TuSdkResult result)
    {
    }

    @Override
    protected boolean asyncNotifyProcessing(TuSdkResult result)
    {
        // Returns false, and notifyProcessing above is empty, so moving on from here is left to
        // the delegate callbacks.
        return false;
    }

    /**
     * Camera preview callback interface
     */
    public interface TuCameraPreviewFragmentDelegate
    {
        /**
         * Recaptured callback
         */
        void onCameraPreviewReTakedPicture(TuCameraPreviewFragment fragment);

        /**
         * Edit callback
         */
        void onCameraPreviewEdit(TuCameraPreviewFragment fragment, TuSdkResult result);
    }
}
