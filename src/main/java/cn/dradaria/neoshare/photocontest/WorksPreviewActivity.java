/*
 * Pages through local image files passed in the intent, lets the user delete the current one, and
 * hands the remaining list back as the activity result. filePaths is shared by the activity and
 * PreviewPagerAdapter, so a delete removes the path from both. The adapter reports every page as
 * changed, so the pager rebuilds them. The title tracks the 1-based page and the current count;
 * when the last image is deleted, or on back, finishWithResult returns the list under "filepath"
 * with result code 2.
 */
package cn.dradaria.neoshare.photocontest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.NeoViewPager;
import cn.dradaria.neoshare.util.AppUtils;
import cn.dradaria.neoshare.util.ImageLoaderProvider;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class WorksPreviewActivity extends AbstractActivity {

    private NeoViewPager viewPager;
    PreviewPagerAdapter pagerAdapter;
    int currentPosition;
    private int screenHeight;
    private Button deleteButton;
    private DisplayMetrics displayMetrics;
    private LayoutInflater inflater;
    List<String> filePaths;
    int totalCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_preview_layout);
        showBackView();
        displayMetrics = getResources().getDisplayMetrics();
        screenHeight = displayMetrics.heightPixels;
        Intent intent = getIntent();
        // Paths arrive under "filepaths" and the starting page under "position", defaulting to 0;
        // totalCount stays 0 when no list is passed.
        filePaths = intent.getStringArrayListExtra("filepaths");
        currentPosition = getIntent().getIntExtra("position", 0);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (filePaths != null) {
            totalCount = filePaths.size();
        }
        viewPager = (NeoViewPager) findViewById(R.id.preview_viewpager);
        // The pager takes four fifths of the screen height, 1536 px on a 1920 px tall screen.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight * 4 / 5);
        viewPager.setLayoutParams(params);
        pagerAdapter = new PreviewPagerAdapter(filePaths);
        // Titles are 1-based, so starting at position 2 of 5 images shows "3/5".
        setTitleText((currentPosition + 1) + "/" + totalCount);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Recounted on each page change because deletions shrink filePaths after onCreate.
                totalCount = filePaths.size();
                currentPosition = arg0;
                setTitleText((arg0 + 1) + "/" + totalCount);

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        viewPager.setAdapter(pagerAdapter);
        // Passing false jumps to the starting page without a scroll animation.
        viewPager.setCurrentItem(currentPosition, false);
        deleteButton = (Button) findViewById(R.id.del_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The path is removed from the shared list itself, so the adapter's count and
                // pages change with it; the title is rebuilt from the new size.
                filePaths.remove(currentPosition);
                if (filePaths.size() > 0) {
                    pagerAdapter.notifyDataSetChanged();
                    setTitleText((currentPosition + 1) + "/" + filePaths.size());
                } else {
                    finishWithResult();
                }
            }
        });
    }

    void finishWithResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("filepath", (ArrayList)filePaths);
        intent.putExtras(bundle);
        setResult(2, intent);
        finish();
    }
    
    @Override
    public void onBackPressed() {
        finishWithResult();
        super.onBackPressed();
    }
    
    final class PreviewPagerAdapter extends PagerAdapter {
        protected ImageLoader imageLoader = ImageLoaderProvider
                .getImageLoader();
        private ArrayList<String> paths;

        public PreviewPagerAdapter(List<String> paths) {
            // Keeps the list it is given, the same object as filePaths, so deletions in the
            // activity are seen here.
            this.paths = (ArrayList<String>) paths;
        }

        @Override
        public int getCount() {
            return filePaths.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE, which makes the pager destroy and re-instantiate
            // every page on notifyDataSetChanged, so a deleted image does not stay on screen.
            return -2;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key, so identity comparison
            // finds the page.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(View parent, int position) {
            View itemView = inflater.inflate(R.layout.upload_works_preview_item, null);
            ImageView photoView = (ImageView) itemView.findViewById(R.id.photoview);
            // Photos take five sixths of the screen height, 1600 px on a 1920 px tall screen.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, screenHeight * 5 / 6);
            photoView.setLayoutParams(params);
            if (paths.size() > 0) {
                if (position < paths.size()) {
                    String path = paths.get(position);
                    ImageLoaderProvider
                            .getImageLoader().displayImage("file:///" + path,
                                    photoView, AppUtils.getDisplayOptions());

                }
            }
            ((ViewPager) parent).addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            ((ViewPager) container).removeView(view);
        }

    }
}
