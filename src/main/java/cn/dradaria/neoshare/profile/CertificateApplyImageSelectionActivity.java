/*
 * A single-photo picker for the certificate application flow, built on the shared image selection
 * screen. initContent sets maxCount to 1, and that value is also passed to the preview screen as
 * its selection limit. Tapping a media item opens ImageMultiSelectionActivity for a large preview,
 * and the preview's result replaces the grid's selection. The next-step action returns the chosen
 * attachments to the caller under "key_selected", or shows a toast when nothing is selected. The
 * lifecycle overrides wrap the framework calls with ActivityInfo trace hooks.
 */
package cn.dradaria.neoshare.profile;

import android.content.Intent;
import android.os.Bundle;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.share.BaseImageSelectionActivity;
import cn.dradaria.neoshare.share.ImageMultiSelectionActivity;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;

/**
 * 认证申请页面选取照片，只需要选取一张
 */
@Instrumented
public class CertificateApplyImageSelectionActivity extends BaseImageSelectionActivity{

    /**
     * Request code for the large-image preview; onActivityResult acts only on results that carry
     * it.
     */
    private static final int REQUEST_CODE_BIG_BROWSE = 7;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The trace opens before super.onCreate and closes after the adapter is configured, so its
        // timing covers the whole setup.
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        showNextStep(null);
        adapter.setSelectionMode(2);
        adapter.disableCameraHeader();
        adapter.updateHeaderCount();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    @Override
    protected void initContent() {
        // Single choice with one item; maxCount is forwarded to the preview screen as
        // max_selected_photo_num.
        multiChoice = false;
        selectionType = 1;
        maxCount = 1;
    }

    @Override
    protected void onNextStep() {
        ArrayList<Attachment> items = getSelectedAttachments();
        // A null selection and an empty one are handled the same way: a toast is shown and the
        // screen stays open.
        if (items != null && items.size() > 0) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("key_selected", items);
            // Result code 2 is used rather than RESULT_OK, so the caller must check for 2 before
            // reading key_selected.
            setResult(2, intent);
            finish();
        }else{
            ToastUtil.showToast(R.string.no_selected_photo);
        }
    }

    @Override
    protected void onMediaSelected(int type, int position, long photoId, String itemInfo) {
        // super runs first, then every media tap also opens the preview at the tapped position.
        super.onMediaSelected(type, position, photoId, itemInfo);
        openMultiSelection(position,photoId);
    }

    private void openMultiSelection(int position,long photoId) {
        Intent intent = new Intent(this,ImageMultiSelectionActivity.class);
        // The current selection and its type are passed along so the preview starts with the same
        // choices.
        ArrayList<Attachment> selectedBitmaps = getSelectedAttachments();
        intent.putExtra("extra_select_type", adapter.getSelectedType());
        intent.putParcelableArrayListExtra("extra_select_items", selectedBitmaps);
        intent.putExtra("selected_bucket_id", currentPage);
        intent.putExtra("photo_id",photoId);
        intent.putExtra("position",position);
        intent.putExtra("max_selected_photo_num",maxCount);
        startActivityForResult(intent, REQUEST_CODE_BIG_BROWSE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The grid updates only for an OK result from the preview request that carries data; a
        // cancelled preview leaves the selection untouched, and a missing selected_type becomes
        // -1.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_BIG_BROWSE){
                NeoLog.debug("CertificateApplyImageSelectionActivity","REQUEST_CODE_BIG_BROWSE");
                if (data != null){
                    ArrayList<Attachment> items = data.getParcelableArrayListExtra("list");
                    int selectedType = data.getIntExtra("selected_type",-1);
                    adapter.setSelectedAttachments(items,selectedType);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The finish trace is reported after super.finish, and that includes the finish called
        // from onNextStep.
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
