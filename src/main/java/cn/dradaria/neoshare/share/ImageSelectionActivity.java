/*
 * Lets the user choose photos, a gif, a video or panoramic media for a new feed post, then sends
 * the choice on to the next screen. Each choice is stored in ShareManager under feedId through
 * saveSelectedItems. That method creates a new record and replaces feedId when no record is found,
 * so the screens that follow read the same id. onNextStep branches on the adapter's selected type.
 * The multi-selection screen, the VR preview and the photo editor return to onActivityResult under
 * request codes 7, 8 and 34. onAdapterReady preselects the photos already held in the record, and
 * the camera path in onPhotoTaken feeds the same save and edit flow.
 */
package cn.dradaria.neoshare.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleTopic;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.share.model.FeedSenderInfo;
import cn.dradaria.neoshare.utils.FileUtil;
import cn.dradaria.neoshare.utils.MonkeyUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.video.TrimVideoActivity;
import cn.dradaria.neoshare.video.vr.Insta360DisPlayerActivity;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class ImageSelectionActivity extends BaseImageSelectionActivity {

    private static final String TAG = ImageSelectionActivity.class.getSimpleName();
    /**
     * Set only when checkNetwork inflates the history tab; it stays null on every other launch.
     */
    private TextView historyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The trace calls bracket the whole of onCreate, so the timing includes super.onCreate and
        // the optional history tab setup.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        showNextStep(null);
        adapter.setSelectionMode(3);
        // Despite its name, checkNetwork makes no connectivity check: it only inflates the history
        // tab and wires its click handler.
        if (getIntent().getBooleanExtra("extra_need_history_feed", false)) {
            checkNetwork();
        }

        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void checkNetwork() {
        // The stub must be inflated before tv_history can be found, because that view exists only
        // after inflation. A ViewStub inflates once and then leaves the hierarchy, so this method
        // must run at most once per activity.
        ViewStub stub = (ViewStub) findViewById(R.id.tab_stub);
        stub.inflate();
        historyView = (TextView) findViewById(R.id.tv_history);
        historyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CrashTrail.getInstance().onClickEventEnter(v, ImageSelectionActivity.class);

                Intent intent = new Intent(getContext(), HistoryFeedActivity.class);

                // The origin flags are checked in priority order: contest, then label, then circle
                // topic. Only the first flag that is true forwards its extras. With no flag set,
                // the history screen opens with no context.
                boolean fromContest = getIntent().getBooleanExtra(
                        "extra_from_contest", false);
                boolean fromLabel = getIntent().getBooleanExtra(
                        "extra_from_label", false);
                boolean fromCircleTopic = getIntent().getBooleanExtra(
                        "extra_from_circle_topic", false);
                if (fromContest) {
                    NeoLog.debug(TAG, "From Contest");
                    String labelId = getIntent().getStringExtra("label_id");
                    String labelName = getIntent().getStringExtra("label_name");
                    // The contest case forwards the same label extras as the label case, plus the
                    // contest inner group id.
                    String groupId = getIntent().getStringExtra("contest_innergroup_id");
                    String labelType = getIntent().getStringExtra("label_type");
                    intent.putExtra("label_id", labelId);
                    intent.putExtra("label_name", labelName);
                    intent.putExtra("contest_innergroup_id", groupId);
                    intent.putExtra("label_type", labelType);
                    intent.putExtra("extra_from_contest", true);
                } else if (fromLabel) {
                    NeoLog.debug(TAG, "From Label");
                    String labelId = getIntent().getStringExtra("label_id");
                    String labelName = getIntent().getStringExtra("label_name");
                    String labelType = getIntent().getStringExtra("label_type");
                    intent.putExtra("label_id", labelId);
                    intent.putExtra("label_name", labelName);
                    intent.putExtra("label_type", labelType);
                    intent.putExtra("extra_from_label", true);
                } else if (fromCircleTopic) {
                    NeoLog.debug(TAG, "From CircleTopic");
                    CircleTopic topic = getIntent().getParcelableExtra("circle_topic");
                    intent.putExtra("circle_topic", topic);
                    intent.putExtra("extra_from_circle_topic", true);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initContent() {
        Intent intent = getIntent();
        if (intent != null) {
            // feedId may be null or stale here; saveSelectedItems repairs it later by creating a
            // record and taking its id.
            feedId = intent.getStringExtra("feed_id");
            selectionType = intent.getIntExtra("type", -1);
            // Defaults to 9 when the caller gives no limit.
            maxCount = intent.getIntExtra("max_selected_photo_num", 9);
            // Multiple choice is turned off only when the launcher sets from_contest_activity.
            multiChoice = !intent.getBooleanExtra("from_contest_activity", false);
            // EDIT_MODE pins the type to 1 and changes the later steps. onNextStep, onPhotoTaken
            // and onBackPressed all treat it specially: results go back to the caller instead of
            // moving forward.
            singleTypeOnly = intent.getBooleanExtra("EDIT_MODE", false);
            if (singleTypeOnly) {
                selectionType = 1;
            }
        }
    }

    @Override
    protected void onAdapterReady() {
        super.onAdapterReady();
        // Restores an earlier selection from the stored record; with no feedId nothing is
        // restored. The selection type comes from the first photo's display type. When there are
        // no photos, it comes from the record's error code, which saveSelectedItems sets to the
        // saved type.
        if (!TextUtils.isEmpty(feedId)) {
            ShareManager shareManager = ShareManager.getInstance();
            FeedSenderInfo senderInfo = shareManager.getSenderInfo(feedId);
            if (senderInfo != null) {
                ArrayList<Attachment> attachments = new ArrayList<>();
                attachments.addAll(senderInfo.getPhotos());
                if (attachments.size() > 0) {
                    adapter.setSelectedAttachments(attachments,
                            attachments.get(0).getDisplayType());
                } else {
                    adapter.setSelectedAttachments(attachments, senderInfo.getErrorCode());
                }
                updateNextStepCount(attachments.size());
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        FeedSenderInfo feedSenderInfo = ShareManager.getInstance().getSenderInfo(feedId);
        // After the normal back handling, the record is discarded unless it is marked pre-upload
        // or the screen is in edit mode. In either of those cases the record stays available under
        // the same feedId.
        if (feedSenderInfo != null && !feedSenderInfo.isPreUpload() && !singleTypeOnly) {
            ShareManager.getInstance().removeSenderInfo(feedId);
            NeoLog.debug(TAG, "remove from FeedSendInfo by FeedId = " + feedId);
        }
    }

    @Override
    protected void onNextStep() {
        NeoLog.debug(TAG, "nextStepClick");
        // Every selected file is checked on disk first. A single empty or missing path shows a
        // toast and aborts the whole step before anything is saved.
        ArrayList<Attachment> items = getSelectedAttachments();
        if (items != null && items.size() > 0) {
            for (Attachment temp : items) {
                String url = temp.getUrl();
                if (TextUtils.isEmpty(url) || !FileUtil.fileExists(url)) {
                    ToastUtil.showToast(R.string.msg_select_deleted);
                    return;
                }
            }
            int selectedType = adapter.getSelectedType();
            NeoLog.debug(TAG, "selectedType = " + selectedType);
            // Edit mode is checked before the type branches. It saves under the adapter's type,
            // returns RESULT_OK with EDIT_MODE, and closes with no transition animation.
            if (singleTypeOnly) {
                saveSelectedItems(selectedType, items);
                Intent intent = new Intent();
                intent.putExtra("EDIT_MODE", true);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(0, 0);
            } else if (selectedType == 1) {
                NeoLog.debug(TAG, "nextStepClick type picture");
                saveSelectedItems(selectedType, items);
                int len = items.size();
                String[] selectedPaths = new String[len];
                for (int i = 0; i < len; i++) {
                    selectedPaths[i] = items.get(i).getUrl();
                }

                Intent intent = new Intent();
                intent.setAction("action_neoshare_tusdk_photoeditor");
                intent.putExtra("edit_photo_paths", selectedPaths);
                intent.putExtra("index", 0);
                if (!MonkeyUtils.isMonkeyTest()) {
                    startActivityForResult(intent, 34);
                    overridePendingTransition(R.anim.slide_in_from_right, 0);
                }
            } else if (selectedType == 13) {
                NeoLog.debug(TAG, "nextStepClick type gif");
                saveSelectedItems(selectedType, items);
                Intent intent = new Intent();
                intent.putExtra("feed_id", feedId);
                intent.setClass(this, ShareFeedNewActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, 0);
                ActivityStack.getInstance().finishImageMultiSelectionActivities();
                ActivityStack.getInstance().finishImageSelectionActivities();
            } else if (selectedType == 2) {
                NeoLog.debug(TAG, "nextStepClick type video");
                saveSelectedItems(selectedType, items);
                Intent intent = new Intent();
                intent.putExtra("feed_id", feedId);
                intent.setClass(this, TrimVideoActivity.class);
                intent.putExtra("Url", items.get(0).getUrl());
                startActivityForResult(intent, 35);
                overridePendingTransition(R.anim.slide_in_right, 0);
            } else if (selectedType == 3) {
                NeoLog.debug(TAG, "nextStepClick type VR image");
                // Type 3 is stored as type 1. The record is read after the save, so it exists even
                // if the save had to create it, and it is then flagged as panorama.
                saveSelectedItems(1, items);
                FeedSenderInfo info = ShareManager.getInstance().getSenderInfo(feedId);
                info.setPanorama(true);
                Intent intent = new Intent();
                intent.putExtra("feed_id", feedId);
                intent.setClass(this, ShareFeedNewActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, 0);
                ActivityStack.getInstance().finishImageMultiSelectionActivities();
                ActivityStack.getInstance().finishImageSelectionActivities();
            } else if (selectedType == 4) {
                NeoLog.debug(TAG, "nextStepClick type VR video");
                // Type 4 is stored as type 2 and handed to the presenter instead of opening a
                // screen here.
                saveSelectedItems(2, items);
                presenter.prepareVideoFeed(feedId, items);
            }

        } else {
            ToastUtil.showToast(R.string.no_selected_photo);
        }
    }

    @Override
    protected void onBeforeCamera() {
        // Before the camera opens, the save stores an empty photo list and records code 2. It also
        // creates a record, and so a feedId, if none exists yet.
        saveSelectedItems(2, null);
    }

    @Override
    protected void onMediaSelected(int displayType, int position,
            long bucketId, String itemTitle) {
        // Any tapped media opens the full multi-selection screen; displayType and itemTitle are
        // not used.
        startMultiSelection(position, bucketId);
    }

    @Override
    protected void onTypeThreeSelected(int displayType, int position, long bucketId) {
        // Types 3 and 4 open the same preview, passing the type through; it answers under request
        // 8.
        openVrPreview(position, 3);
    }

    @Override
    protected void onTypeFourSelected(int displayType, int position, long bucketId) {
        openVrPreview(position, 4);
    }

    /**
     * Sends the current selection, its type and the size limit to the multi-selection screen,
     * which answers under request 7. currentPage goes under selected_bucket_id, and the bucketId
     * argument goes under photo_id.
     */
    private void startMultiSelection(int position, long bucketId) {
        Intent intent = new Intent(this, ImageMultiSelectionActivity.class);
        ArrayList<Attachment> selectedItems = getSelectedAttachments();
        intent.putExtra("extra_select_type", adapter.getSelectedType());
        intent.putParcelableArrayListExtra("extra_select_items", selectedItems);
        intent.putExtra("selected_bucket_id", currentPage);
        intent.putExtra("photo_id", bucketId);
        intent.putExtra("position", position);
        intent.putExtra("max_selected_photo_num", maxCount);
        startActivityForResult(intent, 7);
    }

    private void openVrPreview(int position, int vrType) {
        if (!MonkeyUtils.isMonkeyTest()) {
            Intent intent = new Intent(this, Insta360DisPlayerActivity.class);
            intent.putExtra("position", position);
            // position must be a valid index into attachments.
            intent.putExtra("uri", attachments.get(position).getUrl());
            intent.putExtra("type", vrType);
            intent.putExtra("next", true);
            startActivityForResult(intent, 8);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled return leaves the current selection
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 7:
                    NeoLog.debug(TAG, "REQUEST_CODE_BIG_BROWSE");
                    if (data != null) {
                        // A null list counts as zero items and is still handed to the adapter
                        // together with the returned type. next_click lets the user continue
                        // straight from the browse screen by chaining into onNextStep.
                        List<Attachment> selectedItems = data.getParcelableArrayListExtra("list");
                        if (selectedItems != null) {
                            updateNextStepCount(selectedItems.size());
                        } else {
                            updateNextStepCount(0);
                        }
                        int selectedType = data.getIntExtra("selected_type", -1);
                        adapter.setSelectedAttachments(selectedItems, selectedType);
                        adapter.notifyDataSetChanged();
                        boolean nextClick = data.getBooleanExtra("next_click", false);
                        if (nextClick) {
                            onNextStep();
                        }
                    }
                    break;
                case 8:
                    NeoLog.debug(TAG, "REQUEST_CODE_VR_PREVIEW");
                    if (data != null) {
                        // The preview must return a valid position. The single item at that index
                        // replaces the whole selection, so the count becomes 1. isFinish continues
                        // through onNextClick.
                        int selectedPosition = data.getIntExtra("position", -1);
                        int selectedType = data.getIntExtra("type", -1);
                        NeoLog.debug(TAG, "selectedPosition: " + selectedPosition);
                        ArrayList<Attachment> selectedItems = new ArrayList<>();
                        selectedItems.add(attachments.get(selectedPosition));
                        adapter.setSelectedAttachments(selectedItems, selectedType);
                        adapter.notifyDataSetChanged();
                        updateNextStepCount(1);
                        boolean finish = data.getBooleanExtra("isFinish", false);
                        if (finish) {
                            onNextClick();
                        }
                    }
                    break;
                case 34:
                    NeoLog.debug(TAG, "REQUEST_CODE_PHOTO_EDIT");
                    if (data != null) {
                        // A null or empty array from the editor leaves the user on this screen.
                        String[] editedPaths = data.getStringArrayExtra("edited_photo_paths");
                        if (editedPaths != null && editedPaths.length > 0) {
                            openShareFeed(editedPaths);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPhotoTaken() {
        NeoLog.debug(TAG, "onScanCompleted  isEditMode : " + singleTypeOnly);
        // In edit mode the new photo goes into the stored record. If the record's code is 13,
        // which saveSelectedItems records for the type-13 branch, the photos are replaced and the
        // code is set to 1. Any other code keeps the existing photos and appends the new one. The
        // result then returns to the caller.
        if (singleTypeOnly) {
            FeedSenderInfo info = ShareManager.getInstance().getSenderInfo(feedId);
            Photo photo = new Photo();
            photo.setUrl(cameraPhotoPath);
            ArrayList<Photo> mPhotos = new ArrayList<>();
            mPhotos.add(photo);
            int errorCode = info.getErrorCode();
            if (errorCode == 13) {
                info.recordErrorCode(1);
                info.setPhotos(mPhotos);
            } else {
                info.addPhotos(mPhotos);
            }

            Intent intent = new Intent();
            intent.putExtra("EDIT_MODE", singleTypeOnly);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_right, 0);
        } else {
            // Outside edit mode, the camera photo goes first, followed by the earlier selection
            // only when its type is 1. The loop stops at the first empty or missing file, so later
            // items are dropped too. For example, [a, b missing, c] gives [camera, a]. The
            // capacity of 9 only sizes the list.
            ArrayList<Attachment> currentItems = new ArrayList<>();
            Photo photo = new Photo();
            photo.setUrl(cameraPhotoPath);
            currentItems.add(photo);
            List<String> selectedPaths = new ArrayList<>(9);
            selectedPaths.add(cameraPhotoPath);

            ArrayList<Attachment> selectedItems = getSelectedAttachments();
            int selectedType = adapter.getSelectedType();

            if (selectedItems != null && selectedItems.size() > 0
                    && selectedType == 1) { // 图片
                for (Attachment attachment : selectedItems) {
                    String path = attachment.getUrl();
                    if (TextUtils.isEmpty(path) || !FileUtil.fileExists(path)) {
                        break;
                    } else {
                        currentItems.add(attachment);
                        selectedPaths.add(attachment.getUrl());
                    }
                }
            }

            // Always saved as type 1, whatever type the adapter held.
            saveSelectedItems(1, currentItems);

            int selectedCount = selectedPaths.size();
            String[] selectedPathArray = new String[selectedCount];
            for (int i = 0; i < selectedCount; i++) {
                selectedPathArray[i] = selectedPaths.get(i);
            }

            // 打开图片编辑界面
            Intent intent = new Intent();
            intent.setAction("action_neoshare_tusdk_photoeditor");
            intent.putExtra("edit_photo_paths", selectedPathArray);
            intent.putExtra("index", 0);
            if (!MonkeyUtils.isMonkeyTest()) {
                startActivityForResult(intent, 34);
                overridePendingTransition(R.anim.slide_in_right, 0);
            }

        }

    }

    private void openShareFeed(String[] temps) {
        // The edited paths are attached to the record before the share screen opens. All selection
        // activities are then closed so that back does not return here.
        ShareManager.getInstance().attachPaths(feedId, temps);

        Intent intent = new Intent();
        intent.putExtra("feed_id", feedId);
        intent.setClass(ImageSelectionActivity.this, ShareFeedNewActivity.class);
        intent.putExtra("max_selected_photo_num", maxCount);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, 0);
        ActivityStack.getInstance().finishImageMultiSelectionActivities();
        ActivityStack.getInstance().finishImageSelectionActivities();
    }

    /**
     * If no record exists for feedId, a new one is created and its id replaces feedId, so later
     * saves and the share screen use it. A non-empty list goes to attachMedia; null or empty
     * stores an empty photo list. The type is recorded as the error code that onAdapterReady and
     * onPhotoTaken read back.
     */
    public void saveSelectedItems(int selectedType, ArrayList<Attachment> selectedItems) {
        FeedSenderInfo senderInfo = ShareManager.getInstance().getSenderInfo(feedId);
        if (senderInfo == null) {
            //找不到对应的FeedSenderInfo时，重新生成FeedId
            senderInfo = ShareManager.getInstance().createSenderInfo();
            feedId = senderInfo.getFeedId();
        }
        if (selectedItems != null && selectedItems.size() != 0) {
            ShareManager.getInstance().attachMedia(selectedType, feedId, selectedItems);
        } else {
            ShareManager.getInstance().attachPhotos(selectedType, feedId, new ArrayList<Photo>());
        }
        senderInfo.recordErrorCode(selectedType);
        // 附加圈子话题及标签
        Intent intent = getIntent();
        // The circle topic and label from the launching intent are reapplied on every save; a
        // circle topic is set only when present.
        CircleTopic circleTopic = intent.getParcelableExtra("circle_topic");
        if (circleTopic != null) {
            senderInfo.setCircleTopic(circleTopic);
        }
        String labelId = intent.getStringExtra("label_id");
        String labelName = intent.getStringExtra("label_name");
        String labelType = intent.getStringExtra("label_type");
        String groupId = intent.getStringExtra("contest_innergroup_id");
        // A label is built only when label_id is non-empty. parseInt throws on a non-numeric id.
        // The label list is replaced with just this one label.
        if (!TextUtils.isEmpty(labelId)) {
            NeoLabel label = new NeoLabel();
            label.setId(Integer.parseInt(labelId));
            label.setName(labelName);
            label.setType(labelType);
            if (!TextUtils.isEmpty(groupId)) {
                // With a contest group, the tag is "labelId,groupId", for example "12,5". The
                // label type is then overridden to external_activity and the group id is stored as
                // a number.
                senderInfo.setTagAndGroupId(labelId + "," + groupId);
                label.setType("external_activity");
                label.setSelectedGroupId(Integer.valueOf(groupId));
            }
            List<NeoLabel> addLabels = new ArrayList<>();
            addLabels.add(label);
            senderInfo.setLabels(addLabels);
        }
    }

    @Override
    public void finish() {
        // The instrumentation hook runs after the real finish, so it records the screen as closed.
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        // Each lifecycle override reports to the instrumentation agent around the superclass call,
        // in the order shown.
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
