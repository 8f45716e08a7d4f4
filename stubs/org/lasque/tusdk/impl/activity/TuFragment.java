package org.lasque.tusdk.impl.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.activity.TuSdkFragmentActivity;
import org.lasque.tusdk.core.view.TuSdkViewHelper;
import org.lasque.tusdk.modules.components.TuSdkComponentErrorListener;

/**
 * Stand-in for TuSDK's page base: a support Fragment that inflates its root layout, finds its
 * views by id name, asks for the permissions it needs, shows progress notes ("hubs") as toasts,
 * and presents further pages in {@link TuSdkFragmentActivity}.
 */
public class TuFragment extends Fragment {
    private static final int PERMISSION_REQUEST = 0x7531;

    private int rootViewLayoutId;
    private ViewGroup rootView;
    private TuSdkComponentErrorListener errorListener;
    private boolean fragmentPause;

    /** Opens the app's settings page when an alert about a refused permission is confirmed. */
    protected TuSdkViewHelper.AlertDelegate permissionAlertDelegate = new TuSdkViewHelper.AlertDelegate() {
        @Override
        public void onAlertConfirm(AlertDialog dialog) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getContext().getPackageName(), null)));
        }

        @Override
        public void onAlertCancel(AlertDialog dialog) {
            dismissActivity();
        }
    };

    public int getRootViewLayoutId() {
        return rootViewLayoutId;
    }

    public void setRootViewLayoutId(int rootViewLayoutId) {
        this.rootViewLayoutId = rootViewLayoutId;
    }

    public void setErrorListener(TuSdkComponentErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    protected void notifyError(TuSdkResult result, Error error) {
        if (errorListener != null) errorListener.onComponentError(this, result, error);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(rootViewLayoutId, container, false);
        loadView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewDidLoad(rootView);
    }

    /** Finds the page's views, once its root layout is inflated. */
    protected void loadView(ViewGroup view) {
    }

    /** Starts the page's work, once its views are found. */
    protected void viewDidLoad(ViewGroup view) {
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getViewById(String name) {
        int id = TuSdkContext.getIDResId(name);
        return rootView == null || id == 0 ? null : (T) rootView.findViewById(id);
    }

    public void showView(View view, boolean show) {
        if (view != null) view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showViewIn(View view, boolean show) {
        if (view != null) view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public boolean equalViewIds(View view, View other) {
        return view != null && other != null && view.getId() == other.getId();
    }

    public String getResString(String name) {
        return TuSdkContext.getString(name);
    }

    /** True when the back press may close the page. */
    public boolean onBackPressed() {
        return true;
    }

    /** The navigation bar's cancel: closes the page's screen. */
    public void navigatorBarCancelAction(View button) {
        dismissActivity();
    }

    public void dismissActivity() {
        if (getActivity() != null) getActivity().finish();
    }

    public void dismissActivityWithAnim() {
        dismissActivity();
    }

    /** Shows another page on a screen of its own. */
    public void presentModalNavigationActivity(TuFragment fragment, boolean animated) {
        TuSdkFragmentActivity.present(getActivity(), fragment);
    }

    /** Shows another page over this one on the same screen. */
    public void pushFragment(TuFragment fragment) {
        ((TuSdkFragmentActivity) getActivity()).pushFragment(fragment);
    }

    public void popFragment() {
        getFragmentManager().popBackStack();
    }

    public void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) getActivity().runOnUiThread(runnable);
    }

    public void hubStatus(String message) {
        if (getContext() != null && message != null) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void hubSuccess(String message) {
        hubStatus(message);
    }

    public void hubDismissRightNow() {
    }

    @Override
    public void onPause() {
        super.onPause();
        fragmentPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentPause = false;
    }

    public boolean isFragmentPause() {
        return fragmentPause;
    }

    /** The permissions that the page needs; storage for pages that read and write images. */
    protected String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public boolean hasRequiredPermission() {
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestRequiredPermissions() {
        requestPermissions(getRequiredPermissions(), PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST) return;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        onPermissionGrantedResult(granted);
    }

    protected void onPermissionGrantedResult(boolean granted) {
    }
}
