/*
 * Lets the user pick up to three device images for feedback, folder by folder. A background task
 * loads the folders; the first one fills a four-column grid. Tapping the title drops the folder
 * list down from above, with a fading overlay behind it. Tapping an image opens
 * FeedbackImageMultiSelectionActivity, and the selection it returns replaces the grid's selection.
 * The next button returns the selection as key_selected with result code 2. A key_selected list in
 * the starting Intent seeds the selection whenever a folder is bound.
 */
package cn.dradaria.neoshare.profile.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.utils.AppLog;
import cn.dradaria.neoshare.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedbackImageSelectionActivity extends NeoBaseActivity
        implements View.OnClickListener, FeedbackImageGridAdapter.OnImageClickListener,
        ImageFolderAdapter.OnFolderClickListener {
    private static final String TAG = FeedbackImageSelectionActivity.class.getSimpleName();
    private View transparentView;
    private LinearLayout folderLayout;
    private ListView folderList;
    private RecyclerView recyclerView;
    private ImageFolderAdapter folderAdapter;
    private FeedbackImageGridAdapter gridAdapter;
    private float folderHeight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_image_selection);
        showBackView();
        showNext3View();
        setTitleClickListener(this);
        transparentView = findViewById(R.id.transparent_view);
        transparentView.setOnClickListener(this);
        folderLayout = (LinearLayout) findViewById(R.id.ll_folder);
        // folderHeight is both the hidden offset and the slide distance, so toggleFolderList
        // compares the translation against exactly 0 or -folderHeight.
        folderHeight = CommonUtils.dipToPx(getContext(),
                getResources().getDimension(R.dimen.height_1272));
        // The list starts hidden above its place, and the overlay starts fully transparent.
        folderLayout.setTranslationY(-folderHeight);
        transparentView.setAlpha(0f);
        folderList = (ListView) findViewById(R.id.lv_folder);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));

        new LoadFoldersTask().execute();
    }

    @Override
    public final void onFolderClick(ImageFolder folder) {
        List<ImageItem> images = folder.getImages();
        // Closes the drop-down first, then rebinds the grid to the chosen folder's images.
        toggleFolderList();
        setTitleText(folder.getName());
        bindImages(images);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_layout:
                toggleFolderList();
                break;
            case R.id.transparent_view:
                toggleFolderList();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNextClick() {
        super.onNextClick();
        Intent data = new Intent();
        // gridAdapter is null if no folder has been bound yet, for example when no images were
        // found; then no result is set and the caller keeps its selection.
        if (gridAdapter != null) {
            data.putParcelableArrayListExtra("key_selected",
                    (ArrayList<? extends Parcelable>) gridAdapter.getSelectedImages());
            setResult(2, data);
        }
        finish();
    }

    private void toggleFolderList() {
        float layoutY = folderLayout.getTranslationY();
        // Acts only when the list is at one of its two rest positions. A tap during the 400 ms
        // slide sees an in-between value and is ignored.
        if (layoutY == 0 || layoutY == -folderHeight) {
            if (layoutY == 0) {
                rotateTriangleDown();
            } else {
                rotateTriangleUp();
            }

            // From 0 (open) the list moves to -folderHeight and the overlay fades to 0; from
            // -folderHeight it moves to 0 and the overlay fades to 1.
            final float newY = layoutY == 0 ? -folderHeight : 0;
            final float alpha = layoutY == 0 ? 0f : 1f;
            AppLog.log(TAG, layoutY + " to " + newY);
            folderLayout.animate().translationY(newY)
                    .setDuration(400)
                    .setInterpolator(new LinearInterpolator())
                    .start();
            // The overlay is made visible at the start of either fade, so it can take the tap that
            // closes the list. It is hidden only after a closing fade ends.
            transparentView.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    transparentView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (newY == -folderHeight) {
                        transparentView.setVisibility(View.INVISIBLE);
                    }
                }
            }).alpha(alpha)
                    .setDuration(400).start();
        }
    }

    @Override
    public final void onImageClick(int pos) {
        Intent intent = new Intent(getContext(), FeedbackImageMultiSelectionActivity.class);
        // Sends the full folder list and the tapped index so the preview opens on that image.
        // Request code 1 matches the check in onActivityResult.
        intent.putParcelableArrayListExtra("image_list",
                (ArrayList<? extends Parcelable>) gridAdapter.getDataList());
        intent.putParcelableArrayListExtra("selected_list",
                (ArrayList<? extends Parcelable>) gridAdapter.getSelectedImages());
        intent.putExtra("position", pos);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the multi-selection screen's result (request 1, result 1 with data) is read; any
        // other result leaves the selection unchanged.
        if (requestCode == 1
                && resultCode == 1
                && data != null) {
            ArrayList<ImageItem> selectedImages = data.getParcelableArrayListExtra("selected_list");
            gridAdapter.setSelectedImages(selectedImages);
        }
    }

    private final class LoadFoldersTask extends AsyncTask<Void, Void, List<ImageFolder>> {
        @Override
        protected List<ImageFolder> doInBackground(Void... params) {
            return ImageFolderLoader.loadFolders(getContext());
        }

        @Override
        protected void onPostExecute(List<ImageFolder> folders) {
            super.onPostExecute(folders);
            // The folders are iterated directly, so loadFolders must return a list, possibly
            // empty, and never null.
            for (ImageFolder f : folders) {
                AppLog.log(TAG, f.getPath() + " " + f.getName() + " " + f.getImageCount());
            }
            // With no folders, bindImages never runs and gridAdapter stays null.
            if (folders.size() > 0) {
                ImageFolder firstFolder = folders.get(0);
                showTriangleDown();
                setTitleText(firstFolder.getName());
                bindImages(firstFolder.getImages());
            }
            if (folderAdapter == null) {
                folderAdapter = new ImageFolderAdapter(getContext(), folders);
                folderAdapter.setOnFolderClickListener(FeedbackImageSelectionActivity.this);
            }
            folderList.setAdapter(folderAdapter);
        }
    }

    private void bindImages(List<ImageItem> images) {
        if (gridAdapter == null) {
            gridAdapter = new FeedbackImageGridAdapter(getContext(), this);
            recyclerView.setAdapter(gridAdapter);
        }
        gridAdapter.setDataList(images);
        // Each bind, folder switches included, resets the selection to the list from the starting
        // Intent. A missing extra gives null, which setSelectedImages ignores.
        ArrayList<ImageItem> selectedImages = getIntent().
                getParcelableArrayListExtra("key_selected");
        gridAdapter.setSelectedImages(selectedImages);
    }
}
