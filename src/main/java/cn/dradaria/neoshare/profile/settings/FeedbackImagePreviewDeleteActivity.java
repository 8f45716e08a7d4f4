/*
 * Full-screen pager over a list of already chosen images, where the current image can be deleted.
 * The title shows the 1-based position over the count, for example 2/3. Each delete removes the
 * image from the list passed in the Intent and rebuilds the pager. When the list becomes empty, or
 * on back, the screen returns the remaining list as selected_list with result code 1.
 */
package cn.dradaria.neoshare.profile.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.NeoViewPager;
import cn.dradaria.neoshare.framework.NeoBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class FeedbackImagePreviewDeleteActivity extends NeoBaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener,
        FeedbackMultiSelectionPagerAdapter.OnPhotoTapListener {
    private NeoViewPager viewPager;
    private TextView titleView;
    private TextView deleteView;
    private FeedbackMultiSelectionPagerAdapter adapter;
    private List<ImageItem> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.activity_feedback_upload_preview_delete);
        setStatusBarColor(ContextCompat.getColor(getContext(), R.color.black));
        titleView = (TextView) findViewById(R.id.tv_title);
        deleteView = (TextView) findViewById(R.id.tv_delete);
        deleteView.setOnClickListener(this);
        viewPager = (NeoViewPager) findViewById(R.id.preview_viewpager);
        viewPager.addOnPageChangeListener(this);

        images = getIntent().getParcelableArrayListExtra("image_list");
        adapter = new FeedbackMultiSelectionPagerAdapter(getContext(), images, this);
        viewPager.setAdapter(adapter);
        int position = getIntent().getIntExtra("position", 0);
        viewPager.setCurrentItem(position);
        updateTitle();
    }

    private void updateTitle() {
        // adapter.getCount reads the same images list, so after a delete the count in the title
        // drops by one.
        titleView.setText((viewPager.getCurrentItem() + 1) + "/" + adapter.getCount());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateTitle();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_delete:
                int position = viewPager.getCurrentItem();
                // The adapter holds this same list, so removing the image here also removes it
                // from the adapter.
                images.remove(position);
                if (images.size() == 0) {
                    finishWithResult();
                } else {
                    // A new adapter makes every page rebuild, and setAdapter puts the pager back
                    // on its first page, so the title then reads 1/n.
                    adapter = new FeedbackMultiSelectionPagerAdapter(getContext(), images, this);
                    viewPager.setAdapter(adapter);
                    updateTitle();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        // Sent back under the same selected_list key and result code 1 that the multi-selection
        // screen uses.
        intent.putParcelableArrayListExtra("selected_list",
                (ArrayList<? extends Parcelable>) images);
        setResult(1, intent);
        finish();
    }

    /**
     * Left empty: this screen has no bars to slide when a photo is tapped.
     */
    @Override
    public final void onPhotoTap() {

    }
}
