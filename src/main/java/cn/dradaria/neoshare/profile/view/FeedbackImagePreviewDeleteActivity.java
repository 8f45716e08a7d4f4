/*
 * Previews attachments full screen, one per page, and lets the user delete them one at a time. The
 * list comes from the "image_list" extra, and the pager opens at "position". The title shows the
 * current page over the total. Pressing back, or deleting the last image, returns whatever is left
 * as "selected_list" with result code 1.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.profile.adapter.FeedbackMultiSelectionPagerAdapter;
import cn.dradaria.neoshare.widget.NeoViewPager;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class FeedbackImagePreviewDeleteActivity extends NeoBaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener, FeedbackMultiSelectionPagerAdapter.PageTapListener {


    private TextView titleView;
    private TextView deleteView;
    private NeoViewPager viewPager;
    private FeedbackMultiSelectionPagerAdapter pagerAdapter;
    private List<Attachment> attachments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
        // Calls the base onCreate variant that takes an extra false argument, and the status bar
        // is then set to black.
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.activity_feedback_upload_preview_delete);
        setStatusBarColor(ContextCompat.getColor(getContext(), R.color.black));
        titleView = (TextView) findViewById(R.id.tv_title);
        deleteView = (TextView) findViewById(R.id.tv_delete);
        deleteView.setOnClickListener(this);

        viewPager = (NeoViewPager)findViewById(R.id.preview_viewpager);
        viewPager.addOnPageChangeListener(this);

        loadImages();
		ActivityInfo.endTraceActivity(getClass().getName());
    }


    private void loadImages() {
        // This same list is later shrunk by deletions and returned to the caller.
        attachments = getIntent().getParcelableArrayListExtra("image_list");
        pagerAdapter = new FeedbackMultiSelectionPagerAdapter(getContext(), attachments,this);
        viewPager.setAdapter(pagerAdapter);
        int position = getIntent().getIntExtra("position", 0);
        viewPager.setCurrentItem(position);
        updateTitle();
    }


    private void updateTitle() {
        // Pages are counted from 1, so page 0 of 3 shows as "1/3".
        titleView.setText((viewPager.getCurrentItem() + 1) + "/" + pagerAdapter.getCount());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
		CrashTrail.getInstance().onPageSelectedEnter(position, this);
        updateTitle();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
		CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.tv_delete:
                int currentItem = viewPager.getCurrentItem();
                // The list is changed in place and the adapter is then rebuilt from it, so the
                // pager and the title match the smaller count.
                attachments.remove(currentItem);
                // Deleting the only remaining image ends the preview and returns an empty list.
                if (attachments.size() == 0) {
                    finishWithSelection();
                    break;
                }
                pagerAdapter = new FeedbackMultiSelectionPagerAdapter(getContext(), attachments,this);
                viewPager.setAdapter(pagerAdapter);
                updateTitle();

                break;
        }

    }

    @Override
    public void onBackPressed() {
        finishWithSelection();
    }

    private void finishWithSelection() {
        Intent data = new Intent();
        // getParcelableArrayListExtra returns an ArrayList, so the cast holds for the list read in
        // loadImages.
        data.putParcelableArrayListExtra("selected_list", (ArrayList<Attachment>)attachments);
        // Result code 1 equals RESULT_FIRST_USER, not RESULT_OK, so the caller has to check for 1.
        setResult(1, data);
        finish();
    }

    @Override
    public void onTap() {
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
