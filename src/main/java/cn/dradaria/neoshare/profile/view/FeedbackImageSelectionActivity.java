/*
 * Lets the user pick up to three images for feedback on top of BaseImageSelectionActivity, setting
 * its fields in initContent. When the adapter is ready, any attachments passed in as
 * "key_selected" are marked as selected. Tapping an item opens ImageMultiSelectionActivity with
 * the current selection, and its RESULT_OK reply replaces the adapter's selection. The next-step
 * action returns the selection as "key_selected" with result code 2, or shows a toast when nothing
 * is chosen.
 */
package cn.dradaria.neoshare.profile.view;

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
import java.util.List;

@Instrumented
public class FeedbackImageSelectionActivity extends BaseImageSelectionActivity {

    private static final String logTag = FeedbackImageSelectionActivity.class
            .getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        // The cast picks the String overload of showNextStep for the null argument.
        showNextStep((String) null);
        adapter.setSelectionMode(2);
        adapter.disableCameraHeader();
        adapter.updateHeaderCount();
		ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    protected void initContent() {
        multiChoice = false;
        selectionType = 1;
        // maxCount is also passed to the big browser as "max_selected_photo_num", so both screens
        // enforce the same limit of 3.
        maxCount = 3;
    }

    @Override
    protected void onAdapterReady() {
        super.onAdapterReady();
        Intent intent = getIntent();
        if (intent != null) {
            // Preselection happens only once the adapter exists; a missing or empty extra leaves
            // the selection untouched.
            List<Attachment> list = intent.getParcelableArrayListExtra("key_selected");
            if (list != null && list.size() > 0) {
                adapter.setSelectedAttachments(list, 1);
            }
        }
    }

    @Override
    protected void onNextStep() {
        ArrayList<Attachment> list = getSelectedAttachments();
        if (list != null && list.size() > 0) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("key_selected", list);
            // Result code 2 is not RESULT_OK, so the caller must check for 2 to read
            // "key_selected".
            setResult(2, intent);
            finish();
        } else {
            ToastUtil.showToast(R.string.no_selected_photo);
        }
    }


    @Override
    protected void onMediaSelected(int section, int item, long albumId, String name) {
        super.onMediaSelected(section, item, albumId, name);
        openMultiSelection(item, albumId);
    }

    /**
     * Request code 7 identifies replies from ImageMultiSelectionActivity in onActivityResult.
     */
    private static final int REQUEST_CODE_BIG_BROWSE = 0x07;

    private void openMultiSelection(int item, long albumId) {
        Intent intent = new Intent(this, ImageMultiSelectionActivity.class);
        ArrayList<Attachment> list = getSelectedAttachments();
        intent.putExtra("extra_select_type", adapter.getSelectedType());
        intent.putParcelableArrayListExtra("extra_select_items", list);
        // currentPage is the base class's current page, passed as the bucket id for the browser to
        // open.
        intent.putExtra("selected_bucket_id", currentPage);
        intent.putExtra("photo_id", albumId);
        intent.putExtra("position", item);
        intent.putExtra("max_selected_photo_num", maxCount);
        startActivityForResult(intent, REQUEST_CODE_BIG_BROWSE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_BIG_BROWSE) {
            NeoLog.debug(logTag, "REQUEST_CODE_BIG_BROWSE");
            if (data != null) {
                ArrayList<Attachment> list = data.getParcelableArrayListExtra("list");
                // A missing "selected_type" extra gives -1, which is passed straight to the
                // adapter together with the returned list.
                int seletedType = data.getIntExtra("selected_type", -1);
                adapter.setSelectedAttachments(list, seletedType);
                adapter.notifyDataSetChanged();
            }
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
    public void onStop(){
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
