/*
 * Collects up to 12 picture paths, a title and a description, then hands them to UploadManager for
 * a photo contest upload. Picked paths live in mFilePaths, and workItems mirrors them as grid
 * tiles. WorksGridAdapter copies workItems and appends an add tile that opens the multi-picture
 * picker, while picture tiles open WorksPreviewActivity, whose returned list replaces both.
 * uploadWorks validates the input, starts the upload with mHandler and shows a non-cancelable
 * loading dialog whose tipView shows count out of the path total; when reUploadMode is set it
 * retries instead. Back always asks for confirmation before finishing.
 */
package cn.dradaria.neoshare.photocontest;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.Logger;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.share.NewMultiGetPicDialogActivity;
import cn.dradaria.neoshare.share.PhotoLoader;
import cn.dradaria.neoshare.utils.ConfirmDialog;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.CustomToast;
import cn.dradaria.neoshare.view.NoScrollGridView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Upload Works Activity.
 */
public class UploadWorksActivity extends AbstractActivity implements View.OnClickListener {

    /**
     * Request codes for the picker result, which appends paths, and the preview result, which
     * replaces the whole list.
     */
    private static final int REQUEST_CODE_ADD = 1;
    private static final int REQUEST_CODE_ASSIS_ADD = 2;

    private ArrayList<WorkItem> workItems;
    private WorksGridAdapter worksAdapter;
    private NoScrollGridView gridView;
    private TextView leftCountView;
    private EditText contentEdit;
    private EditText titleEdit;
    Button uploadButton;
    private Dialog loadingDialog;
    TextView tipView;
    /**
     * The selected paths that validation, the upload progress text and the preview screen all use;
     * the grid tiles are built to match it.
     */
    ArrayList<String> mFilePaths;
    /**
     * The number shown before the slash in the uploading text; this class only reads it.
     */
    int count = 0;

    /**
     * While true, tiles refuse edits and the upload button retries instead of starting a new
     * upload.
     */
    boolean reUploadMode = false;

    private Handler mHandler = new UploadWorksHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_contest_upload);
        setTitleText(R.string.photo_contest);
        showBackView();
        // Created before initView so later result handling can append to it.
        mFilePaths = new ArrayList<>();
        initView();
    }

    private void initView() {
        gridView = (NoScrollGridView) findViewById(R.id.thum_img_view);
        workItems = new ArrayList<>();
        worksAdapter = new WorksGridAdapter(this, workItems);
        gridView.setAdapter(worksAdapter);
        leftCountView = (TextView) findViewById(R.id.left_input);
        // Starts at the 500-character limit.
        leftCountView.setText("500");
        contentEdit = (EditText) findViewById(R.id.image_title_content);
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Remaining is 500 minus the current length, so 120 characters leave 380. Past 500
                // the label keeps its last value, because negatives are not shown.
                int remain = 500
                        - s.length();
                if (remain >= 0) {
                    leftCountView.setText(String.valueOf(remain));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        uploadButton = (Button) findViewById(R.id.upload_photocontest_works);
        uploadButton.setOnClickListener(this);

        titleEdit = (EditText) findViewById(R.id.work_title_et);
        // Builds the dialog now and assigns tipView as a side effect, so uploadWorks can later
        // update its text.
        loadingDialog = createLoadingDialog(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_CODE_ADD:
            // A cancelled picker returns no data, leaving the list unchanged.
            if (data != null) {
                ArrayList<String> filePaths = data.getExtras()
                        .getStringArrayList("paths");
                // Appends the new paths to both mFilePaths and workItems; setItems then rebuilds
                // the adapter's copy, so the add tile moves to the end or drops off at 12.
                addData(filePaths);
                worksAdapter.setItems(workItems);
                worksAdapter.notifyDataSetChanged();
            }
            break;
        case REQUEST_CODE_ASSIS_ADD:
            if (data == null) {
                break;
            }
            // The preview screen returns the full, possibly edited list under "filepath", which
            // replaces mFilePaths outright; workItems is then rebuilt from it so the grid and the
            // paths stay in step.
            mFilePaths = data.getExtras().getStringArrayList(
                    "filepath");
            workItems.clear();
            for (int i = 0; i < mFilePaths.size(); i++) {
                WorkItem item = new WorkItem(mFilePaths.get(i), false);
                workItems.add(item);
                // refresh listview let picture shown
            }
            worksAdapter.setItems(workItems);
            worksAdapter.notifyDataSetChanged();
            break;
        default:
            break;
        }
    }

    private void addData(ArrayList<String> filePaths) {
        // Null or empty input is ignored; duplicate paths are kept as separate entries.
        if (filePaths != null && filePaths.size() > 0) {
            for (String filepath : filePaths) {
                mFilePaths.add(filepath);
                WorkItem item = new WorkItem(filepath, false);
                workItems.add(item);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.upload_photocontest_works:
            uploadWorks();
            break;
        default:
            break;
        }
    }

    private void uploadWorks() {
    	// The event is tracked on every press, even when the network check then fails.
    	UmengEventTracker.PhotographyEvents.joinContest();
        if (!NetworkUtils.isNetworkAvailable()) {
            CustomToast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        } else {
            // In retry mode the input is not checked again and UploadManager retries the existing
            // upload.
            if (reUploadMode) {
                Logger.debug("llxie", "reUpload ---");
                UploadManager.getInstance().retry();
                setLoadingVisible(true);
                // Builds the progress text from the uploading string, count and the path total,
                // e.g. the label followed by "2/4".
                String loadingText = getResources().getString(
                        R.string.work_uploading)
                        + " "
                        + count
                        + "/"
                        + mFilePaths.size();
                if (tipView != null) {
                    tipView.setText(loadingText);
                }
            } else {
                Logger.debug("llxie", "Upload --");
                // Starts an upload only when the title, the description and the picture count all
                // pass.
                if (checkInput()) {
                    String workContent = contentEdit.getText().toString();
                    String workTitle = titleEdit.getText().toString();

                    // Passes mHandler so the upload can report back to this activity.
                    UploadManager.getInstance().upload(this, workContent,
                            workTitle, mHandler);
                    setLoadingVisible(true);
                    String loadingText = getResources().getString(
                            R.string.work_uploading)
                            + " "
                            + count
                            + "/"
                            + mFilePaths.size();
                    if (tipView != null) {
                        tipView.setText(loadingText);
                    }
                }
            }
        }
    }

    final void setLoadingVisible(boolean visible) {
        if (visible) {
            loadingDialog.show();
        } else {
            // hide keeps the dialog instance for reuse in later uploads instead of dismissing it.
            loadingDialog.hide();
        }
    }

    /**
     * Wraps the inflated layout in a dialog, starts the image animation, and returns the dialog
     * hidden and non-cancelable, so Back cannot close it while it is shown.
     */
    public Dialog createLoadingDialog(Activity context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.loading_dialog_view, null);// 得到加载view
        final LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        final ImageView img = (ImageView) v.findViewById(R.id.img);
        tipView = (TextView) v.findViewById(R.id.tipTextView);
        img.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
        String loadingText = getResources().getString(R.string.work_uploading);
        tipView.setText(loadingText);
        final Dialog loadingDialog = DialogUtils.newViewDialog(context, layout);
        loadingDialog.setCancelable(false);
        loadingDialog.hide();
        return loadingDialog;
    }

    /**
     * Checks the title, then the description, then the picture count, and shows a toast for the
     * first failure only. One picture, or four or more, passes. Zero fails, and two or three fail
     * with the multi-picture message, so three picks are rejected while four are accepted.
     */
    private boolean checkInput() {
        boolean canUpload = false;
        String title = titleEdit.getText().toString();
        String content = contentEdit.getText().toString();
        if (TextUtils.isEmpty(title)) {
            CustomToast.makeText(this, R.string.check_work_title, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(content)) {
            CustomToast.makeText(this, R.string.check_work_content, Toast.LENGTH_SHORT).show();
        } else {
            if (mFilePaths == null || mFilePaths.size() == 0) {
                CustomToast.makeText(this, R.string.check_work_pic,
                        Toast.LENGTH_LONG).show();
            } else {
                if (mFilePaths.size() > 1 && mFilePaths.size() < 4) {
                    CustomToast.makeText(this,
                            R.string.check_work_mulity_pic, Toast.LENGTH_LONG)
                            .show();
                } else {
                    canUpload = true;
                }
            }
        }
        return canUpload;
    }

    /**
     * Back never finishes directly; it always goes through the confirm dialog, whose confirm
     * button calls finish.
     */
    @Override
    public void onBackPressed() {
        showBackDialog();
    }

    private void showBackDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Removing any existing "dialog" fragment and adding to the back stack keeps a single
        // confirm dialog on screen.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        ConfirmDialog dialog = ConfirmDialog.newInstance(
                getString(R.string.upload_photo_give_up),
                getString(R.string.comfirm),
                getString(R.string.cancel),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        finish();
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                    }
                });

        dialog.show(ft, "dialog");
    }

    class WorksGridAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        public List<WorkItem> items = new ArrayList<WorkItem>();
        public Context mContext;
        /**
         * The number of real pictures, not counting the add tile; it sets how many more the picker
         * may return.
         */
        private int realCount = 0;
        private int columnCount = 3;
        private int mWidth;
        protected ImageLoader imageLoader =
                ImageLoader.getInstance();

        public WorksGridAdapter(Context context, List<WorkItem> items) {
            this(context, items, 3);
        }

        public WorksGridAdapter(Context context, List<WorkItem> items, int columnCount) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            setItems(items);
            this.columnCount = columnCount;
            // The tile side is the screen width minus four margin_30 gaps, divided by three and
            // rounded up when there is a remainder. With 1080 px and 31 px gaps that is 956, which
            // is 318 remainder 2, so 319. The sum always uses three columns and four gaps,
            // whatever columnCount holds.
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            int space = (int) mContext.getResources().getDimension(R.dimen.margin_30);
            int offsets = metrics.widthPixels - space * 4;
            int excess = offsets % 3;

            mWidth = (metrics.widthPixels - space * 4) / 3;
            if (excess != 0) {
                mWidth++;
            }
        }

        public void setItems(List<WorkItem> items) {
            // Copies into the adapter's own list, so later changes to the caller's list do not
            // reach the grid until setItems is called again.
            this.items.clear();
            this.items.addAll(items);
            // realCount follows the list size; an empty list resets it to zero.
            realCount = this.items.size();
            // trailing "add" tile while fewer than 12 pictures are chosen
            if (realCount < 12) {
                // The add tile has an empty path and always comes last.
                WorkItem item = new WorkItem("", true);
                this.items.add(item);
            }
        }

        public int getCount() {
            // Includes the add tile, so the count is realCount + 1 below 12 pictures and exactly
            // 12 at the cap.
            return items != null && items.size() > 0 ? items.size() : 0;
        }

        public Object getItem(int position) {
            // Returns null; getView reads items directly instead.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, and convertView is not reused.
            convertView = mInflater.inflate(R.layout.photo_contest_grid_item,
                    null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    mWidth, mWidth));

            ImageView galleryImage = (ImageView) convertView
                    .findViewById(R.id.gridImageView);
            galleryImage.setMinimumHeight(mWidth);
            galleryImage.setMinimumWidth(mWidth);
            final WorkItem item = items.get(position);
            if (!item.isAddButton) {
                galleryImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (reUploadMode) {
                            // reUpload mode
                            CustomToast.makeText(UploadWorksActivity.this, R.string.edit_inavilable,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // edit mode
                            Intent intent = new Intent(UploadWorksActivity.this, WorksPreviewActivity.class);
                            Bundle bundle = new Bundle();
                            // The preview gets the tapped position and the whole path list; its
                            // result arrives under REQUEST_CODE_ASSIS_ADD.
                            bundle.putInt("position", position);
                            bundle.putStringArrayList("filepaths", mFilePaths);
                            intent.putExtras(bundle);
                            startActivityForResult(intent,
                                    REQUEST_CODE_ASSIS_ADD);
                        }
                    }
                });
                // Loads the picture at two thirds of the tile size, e.g. 213 px for a 320 px tile,
                // with a default camera image as the placeholder.
                PhotoLoader.getInstance(mContext).load(galleryImage,
                        item.filePath, R.drawable.default_camera_image,
                        (int) (mWidth / 1.5), (int) (mWidth / 1.5));
            } else {
                galleryImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (reUploadMode) {
                            // reUpload mode
                            CustomToast.makeText(UploadWorksActivity.this, R.string.edit_inavilable,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // edit mode
                            Intent intent = new Intent();
                            intent.setClass(UploadWorksActivity.this,
                                    NewMultiGetPicDialogActivity.class);

                            // Requests at most the remaining slots, so with 5 pictures chosen the
                            // picker may return 7 more.
                            intent.putExtra(
                                    "number",
                                    (12 - realCount));
                            intent.putExtra(
                                    "supportGif",
                                    false);
                            startActivityForResult(intent, REQUEST_CODE_ADD);
                        }

                    }
                });
                galleryImage
                        .setBackgroundResource(R.drawable.add_more_phote_btn);
            }

            return convertView;
        }

    }

    /**
     * One grid tile: either a chosen picture's path or the add tile, marked by isAddButton.
     */
    class WorkItem {
        String filePath;
        boolean isAddButton;

        public WorkItem(String filePath, boolean isAddButton) {
            this.filePath = filePath;
            this.isAddButton = isAddButton;
        }
    }

}
