/*
 * Shows one certificate image in a PhotoView under a black status bar and offers a delete button.
 * Deleting deletes nothing here: it returns result code 12 with the "extra_index" it was given,
 * stored under the "delete" key, and closes the page.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.dradaria.photoview.PhotoView;

@Instrumented
public class CertificateImagePreviewDeleteActivity extends NeoBaseActivity implements View.OnClickListener {

    private PhotoView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        // Uses the base class's two-argument onCreate, and sets the status bar colour right after
        // it.
        super.onCreate(savedInstanceState, false);
        setStatusBarColor(ContextCompat.getColor(getContext(), R.color.black));
        setContentView(R.layout.activity_certificate_preview);
        findViewById(R.id.tv_delete).setOnClickListener(this);

        photoView = (PhotoView) findViewById(R.id.photoview);
        // The image location comes only from the "extra_uri" extra, and ImageLoader shows it with
        // plain options and no listener.
        String url = getIntent().getStringExtra("extra_uri");
        ImageLoader.INSTANCE.displayImage(mContext, photoView, url, ImageOptions.plainOptions(null), null);
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }


    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view, this);
        switch (view.getId()) {
            case R.id.tv_delete:
                Intent intent = new Intent();
                // The caller's index is echoed back unchanged, or -1 when the extra is missing.
                int deleteIndex = getIntent().getIntExtra("extra_index", -1);
                intent.putExtra("delete", deleteIndex);
                // The caller must match result code 12 to act on the deletion.
                setResult(12, intent);
                finish();
                break;
        }
    }

    /**
     * finish reports to ActivityInfo after the super call. The hooks below report pause and resume
     * before super and stop after it, and bracket start on both sides.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();

        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
