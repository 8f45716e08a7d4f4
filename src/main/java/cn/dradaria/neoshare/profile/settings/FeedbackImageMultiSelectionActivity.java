/*
 * Full-screen swipe preview of the grid's image list, where the current image can be checked or
 * unchecked with the grid's limit of three. It reads image_list, selected_list and position from
 * the starting Intent and keeps the selection in a map keyed by image id. It returns that
 * selection as selected_list with result code 1 whenever it closes, whether by the next button,
 * the back icon or the system back key. Tapping a photo slides the top and bottom bars out of
 * view, or back in.
 */
package cn.dradaria.neoshare.profile.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.NeoViewPager;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.view.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeedbackImageMultiSelectionActivity extends NeoBaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener,
        FeedbackMultiSelectionPagerAdapter.OnPhotoTapListener {
    private NeoViewPager viewPager;
    private View topLayout;
    private View bottomLayout;
    private TextView nextButton;
    private ImageView checkView;
    private ImageView backView;
    private FeedbackMultiSelectionPagerAdapter adapter;
    private List<ImageItem> images;
    private int topHeight;
    private int bottomHeight;
    private HashMap<String, ImageItem> selectedItems = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.activity_feedback_multi_img_selection);
        setStatusBarColor(ContextCompat.getColor(getContext(), R.color.black));
        viewPager = (NeoViewPager) findViewById(R.id.preview_viewpager);
        viewPager.addOnPageChangeListener(this);
        topLayout = findViewById(R.id.top_layout);
        bottomLayout = findViewById(R.id.bottom_layout);
        nextButton = (TextView) findViewById(R.id.tv_next_btn);
        nextButton.setOnClickListener(this);
        checkView = (ImageView) findViewById(R.id.check);
        checkView.setOnClickListener(this);
        backView = (ImageView) findViewById(R.id.back);
        backView.setOnClickListener(this);

        // The position extra indexes this list, so the caller must send the list in the same order
        // its index refers to.
        images = getIntent().getParcelableArrayListExtra("image_list");
        List<ImageItem> selectedList = getIntent().getParcelableArrayListExtra("selected_list");
        if (selectedList != null) {
            for (ImageItem item : selectedList) {
                selectedItems.put(item.getId(), item);
            }
        }
        adapter = new FeedbackMultiSelectionPagerAdapter(getContext(), images, this);
        viewPager.setAdapter(adapter);
        int position = getIntent().getIntExtra("position", 0);
        viewPager.setCurrentItem(position);
        // Set directly here, because the check icon must match the page first shown and the code
        // does not rely on onPageSelected for that.
        updateCheckState(viewPager.getCurrentItem());
        // The pixel value of 48 dp, used for both bars. onPhotoTap slides each bar by exactly this
        // distance and compares translations against it.
        topHeight = CommonUtils.dipToPx(getContext(), 48.0F);
        bottomHeight = topHeight;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateCheckState(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void updateCheckState(int i) {
        // Guards against an index past the end of the list, for example an empty list while the
        // current item is 0.
        if (i < images.size()) {
            ImageItem item = images.get(i);
            if (selectedItems.containsKey(item.getId())) {
                checkView.setImageResource(R.drawable.icon_checked);
            } else {
                checkView.setImageResource(R.drawable.icon_uncheck);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check:
                int curPos = viewPager.getCurrentItem();
                if (curPos < images.size()) {
                    ImageItem item = images.get(curPos);
                    if (selectedItems.containsKey(item.getId())) {
                        selectedItems.remove(item.getId());
                        checkView.setImageResource(R.drawable.icon_uncheck);
                    } else {
                        // Same limit as the grid: a fourth image is refused with a toast.
                        if (selectedItems.size() < 3) {
                            selectedItems.put(item.getId(), item);
                            checkView.setImageResource(R.drawable.icon_checked);
                        } else {
                            ToastUtil.show(R.string.feedback_upload_max);
                        }
                    }
                }
                break;
            case R.id.tv_next_btn:
            case R.id.back:
                finishWithResult();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        // The map values are copied into a new ArrayList, which the extra requires. Their order
        // follows the HashMap, not the pager.
        intent.putParcelableArrayListExtra("selected_list",
                new ArrayList<>(selectedItems.values()));
        // Result code 1 is what FeedbackImageSelectionActivity.onActivityResult checks before it
        // reads the list.
        setResult(1, intent);
        finish();
    }

    @Override
    public final void onPhotoTap() {
        float startTopY = topLayout.getTranslationY();
        float startBottomY = bottomLayout.getTranslationY();
        // A slide starts only when both bars are at rest, fully shown (0) or fully hidden
        // (-topHeight and bottomHeight). A tap during the 300 ms animation sees an in-between
        // value and is ignored, so a running slide is never reversed halfway.
        if ((startTopY == 0 || startTopY == -topHeight) &&
                (startBottomY == 0 || startBottomY == bottomHeight)) {
            // Each bar moves to its other rest position: the top bar goes up off screen, the
            // bottom bar goes down.
            int topY = startTopY == 0 ? -topHeight : 0;
            int bottomY = startBottomY == 0 ? bottomHeight : 0;
            topLayout.animate().translationY(topY).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            bottomLayout.animate().translationY(bottomY).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        }
    }
}
