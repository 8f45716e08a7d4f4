/*
 * Shows one image full screen from the "photoPath" extra. Paths ending in .gif use a GIF load; all
 * others use an ARGB_8888 bitmap load. A shared callback drives the loading view: it shows loading
 * on start, hides on success and shows failure on error. Lifecycle overrides report to
 * ActivityInfo around the superclass calls.
 */
package cn.dradaria.neoshare.im;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.LoadingView;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class WmPhotoActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle arg0) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(arg0, false);
        this.setStatusBarColor(XApplication.getXResource().getColor(R.color.black));
        this.setContentView(R.layout.wm_photo_layout);
        
        String path = getIntent().getStringExtra("photoPath");
        NeoLog.info("WmPhotoActivity", path);
        ImageView photo = (ImageView) findViewById(R.id.photoview);
        final LoadingView loadingView = (LoadingView) findViewById(R.id.loadingview);
        LoadCallback callback = new LoadCallback() {
			
			@Override
			public void onStart2() {
				loadingView.showLoading();
			}
			
			@Override
			public void onResourceReady(Object resource) {
				loadingView.hideLoading();
			}
			
			@Override
			public void onFailure(Exception e) {
				loadingView.showFailed();
			}
		};
        // A null or empty path loads nothing, so the callback never runs and the loading view
        // keeps its layout state.
        if (!TextUtils.isEmpty(path)) {
        	// The check is case-sensitive: "a.gif" plays as a GIF, while "a.GIF" goes through the
        	// bitmap path.
        	if (path.endsWith(".gif")) {
        		ImageLoader.INSTANCE.displayGif(this, photo, path, ImageOptions.plainOptions(null), callback);
        	} else {
        		ImageLoader.INSTANCE.displayImage(this, photo, path, ImageOptions.plainOptions(Bitmap.Config.ARGB_8888), callback);
			}
        }
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(getClass().getName());
	}

    @Override
	public void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
		super.onResume();
		ActivityInfo.endResumeTrace(getClass().getName());
	}
	
	@Override
	public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
		super.onStart();
		ActivityInfo.endStartTrace(getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
