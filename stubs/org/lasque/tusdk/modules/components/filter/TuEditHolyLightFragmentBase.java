package org.lasque.tusdk.modules.components.filter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.seles.tusdk.FilterImageViewInterface;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.core.view.widget.button.TuSdkImageButton;
import org.lasque.tusdk.impl.activity.TuResultFragment;
import org.lasque.tusdk.impl.view.widget.ParameterConfigViewInterface;

/**
 * Stand-in for TuSDK's "holy light" (glow) page base: shows the image in the page's image area with
 * a strength slider; the glow filter (engine) is not rebuilt, so done hands the image on unchanged.
 */
public abstract class TuEditHolyLightFragmentBase extends TuResultFragment
        implements ParameterConfigViewInterface.ParameterConfigViewDelegate {
    /** The image view of the page: a plain image view with a background colour. */
    private static class FilterImageView extends ImageView implements FilterImageViewInterface {
        FilterImageView(android.content.Context context) {
            super(context);
        }

        @Override
        public void setImageBackgroundColor(int color) {
            setBackgroundColor(color);
        }
    }

    private FilterImageView imageView;
    private float strength;

    protected View.OnClickListener mButtonClickListener = new TuSdkViewHelper.OnSafeClickListener() {
        @Override
        public void onSafeClick(View v) {
            if (equalViewIds(v, getCancelButton())) dismissActivity();
            else if (equalViewIds(v, getCompleteButton())) {
                TuSdkResult result = new TuSdkResult();
                result.image = getImage();
                result.imageSqlInfo = getImageSqlInfo();
                result.imageFile = getTempFilePath();
                asyncProcessingIfNeedSave(result);
            }
        }
    };

    public abstract RelativeLayout getImageWrapView();

    public abstract TuSdkImageButton getCancelButton();

    public abstract TuSdkImageButton getCompleteButton();

    public abstract <T extends View & ParameterConfigViewInterface> T getConfigView();

    public View getImageView() {
        if (imageView == null && getImageWrapView() != null) {
            imageView = new FilterImageView(getContext());
            getImageWrapView().addView(imageView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        return imageView;
    }

    @Override
    protected void loadView(ViewGroup view) {
        super.loadView(view);
        getImageView();
        getCancelButton();
        getCompleteButton();
        getConfigView();
    }

    @Override
    protected void viewDidLoad(ViewGroup view) {
        super.viewDidLoad(view);
        loadImageWithThread();
    }

    @Override
    protected void asyncLoadImageCompleted(Bitmap bitmap) {
        super.asyncLoadImageCompleted(bitmap);
        if (imageView != null) imageView.setImageBitmap(bitmap);
    }

    /** Nothing in the app takes the glow page's result: done closes the page. */
    @Override
    protected void notifyProcessing(TuSdkResult result) {
        dismissActivity();
    }

    @Override
    protected boolean asyncNotifyProcessing(TuSdkResult result) {
        return false;
    }

    @Override
    public void onParameterConfigDataChanged(ParameterConfigViewInterface view, int index, float progress) {
        strength = progress;
    }
}
