/*
 * Non-cancelable loading dialog fragment showing an indeterminate progress bar, with an optional
 * replacement drawable whose resource id comes from the "loadingDrawable" argument.
 */
package cn.dradaria.neoshare.presentation.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;

public class LoadingDialog extends BaseDialogFragment {

    public LoadingDialog() {
        super();
        // Set in the constructor so the flags also hold for instances the framework recreates
        // through this no-arg constructor.
        setCancelable(false);
        setStyle(STYLE_NORMAL, R.style.Dialog_Loading);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.loading_dialog, container, false);
        ProgressBar progress  = (ProgressBar) contentView.findViewById(R.id.progress_loading);
        progress.setIndeterminate(true);
        // Check the arguments to determine whether the custom progressing view.
        int rid = -1;
        // rid stays -1, meaning no custom drawable, both without arguments and when the key is
        // missing.
        if (getArguments() != null) {
            rid = getArguments().getInt("loadingDrawable", -1);
        }
        if (rid != -1) {
            // A null result from a missing resource keeps the progress bar's default drawable.
            Drawable loadingDrawable = loadDrawable(getActivity(), rid);
            if (loadingDrawable != null) {
                progress.setIndeterminateDrawable(loadingDrawable);
            }
        }
        return contentView;
    }

    private Drawable loadDrawable(Context context, int resId) {
        Drawable drawable = null;
        try {
            // API 21 and later resolve the drawable against the context theme; older versions use
            // the overload without a theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = context.getResources().getDrawable(resId, context.getTheme());
            } else {
                drawable = context.getResources().getDrawable(resId);
            }
        }catch (Resources.NotFoundException e){
            // A bad id is logged and yields null instead of failing view creation.
            LogUtil2.logErrorTag("LoadingDialog", "Can not find drawable resource: "+resId);
        }
        return drawable;
    }
}
