/*
 * Shows the photo from the "photoPath" extra full screen and closes on tap. When the
 * "shoose_origin" extra is true or missing, a bottom bar offers a checkbox labelled with the file
 * size and a send button. The button returns RESULT_OK with the path and a "compress" flag that is
 * the opposite of the checkbox. Under a monkey test the image loads in RGB_565 without memory
 * caching, and the bitmap is kept so onDestroy can recycle it. Lifecycle overrides report to
 * ActivityInfo around the superclass calls.
 */
package cn.dradaria.neoshare.im;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.File;

@Instrumented
public class OriginPhotoSelectActivity extends AbstractActivity {
	/**
	 * Set only by the load callback in the monkey-test path; stays null otherwise.
	 */
	private Bitmap photoBitmap;

    @Override
    protected void onCreate(Bundle arg0) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(arg0, false);
        this.setStatusBarColor(XApplication.getXResource().getColor(R.color.ff25272a));
        this.setContentView(R.layout.wm_origin_layout);
        this.initViews();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    protected void onDestroy() {
        // Recycles only what the monkey-test load kept; in normal runs nothing is held here to
        // recycle.
        if (MonkeyUtils.isMonkeyTest() && photoBitmap != null && !photoBitmap.isRecycled()) {
			photoBitmap.recycle();
			photoBitmap = null;
		}
        super.onDestroy();
    }

    private void initViews() {
    	ImageView imageView = (ImageView) findViewById(R.id.photo);
    	imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, OriginPhotoSelectActivity.class);
				finish();
			}
		});
    	final String photoPath = getIntent().getStringExtra("photoPath");
    	if (MonkeyUtils.isMonkeyTest()) {
    		ImageLoader.INSTANCE.displayImageNoMemory(this, imageView, photoPath, ImageOptions.plainOptions(Bitmap.Config.RGB_565), new LoadCallback() {
				
				@Override
				public void onStart2() {
					
				}
				
				@Override
				public void onResourceReady(Object resource) {
					photoBitmap = (Bitmap) resource;
				}
				
				@Override
				public void onFailure(Exception e) {
					
				}
			});
		} else {
			ImageLoader.INSTANCE.displayImage(this, imageView, photoPath, ImageOptions.plainOptions(Bitmap.Config.ARGB_8888), null);
		}
    	boolean canShooseOrigin = getIntent().getBooleanExtra("shoose_origin", true);
    	if (canShooseOrigin) {
    		final CheckBox originCheckBox = (CheckBox) findViewById(R.id.origin_photo);
        	try {
				// A null path makes the File constructor throw; the empty catch then leaves the
				// checkbox visible with its layout text.
				File file = new File(photoPath);
				if (file.exists()) {
					originCheckBox.setText(String.format(getString(R.string.wm_origin_photo), FileUtil.formatSize(file.length())));
				} else {
					// With no file at the path the size can't be shown, so the original-size
					// option is hidden.
					originCheckBox.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				
			}
    		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CrashTrail.getInstance().onClickEventEnter(v, OriginPhotoSelectActivity.class);
					Intent intent = new Intent();
					intent.putExtra("photoPath", photoPath);
					// Checked means send the original, so compress is true when the box is left
					// unchecked.
					intent.putExtra("compress", !originCheckBox.isChecked());
					setResult(RESULT_OK, intent);
					finish();
				}
			});
    	} else {
    		// Without the option the whole bottom bar is hidden and no result is ever set, so the
    		// caller receives a cancel when the activity closes.
    		findViewById(R.id.origin_bottom).setVisibility(View.GONE);
    	}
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
