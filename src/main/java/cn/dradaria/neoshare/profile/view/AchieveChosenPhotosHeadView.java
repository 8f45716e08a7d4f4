/*
 * Header for a user's chosen photos. updateHeader sets the count text and switches between two
 * states: an empty state with an optional post button and a thin divider, and a filled state with
 * the photo preview, a more icon and a taller divider. setPhotos then fills the preview. Tapping
 * the post button opens image selection, and tapping the header itself opens the full photo list;
 * each happens only when the login check lets it through.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.SimplePost;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.widget.AdjustFeedCombineDisplay;
import cn.dradaria.neoshare.share.ImageSelectionActivity;
import cn.dradaria.neoshare.utils.CommonUtils;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

/**
 * Head view showing the count and a preview of a user's chosen photos.
 */
@Instrumented
public class AchieveChosenPhotosHeadView extends LinearLayout implements View
        .OnClickListener {

    private TextView countView;
    private TextView postActionView;
    private ImageView moreIcon;
    private AdjustFeedCombineDisplay displayView;
    private Space divider;

    private int userId;
    /**
     * Stays -1 until updateHeader runs, so a tap on the header before then opens nothing.
     */
    private int photoCount = -1;

    public AchieveChosenPhotosHeadView(Context context) {
        super(context);
        initViews();
    }

    public AchieveChosenPhotosHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AchieveChosenPhotosHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_achieve_event_chosen_photos_head_view, this);
        countView = (TextView) findViewById(R.id.tv_count);
        postActionView = (TextView) findViewById(R.id.tv_action_post);
        moreIcon = (ImageView) findViewById(R.id.iv_more);
        displayView = (AdjustFeedCombineDisplay) findViewById(R.id.display);
        divider = (Space) findViewById(R.id.space);
        postActionView.setOnClickListener(this);
        setOnClickListener(this);
    }

    public void updateHeader(int count, int userId, boolean showPost) {
        this.userId = userId;
        countView.setText(getResources().getString(
                R.string.achieve_chosen_count, count));
        photoCount = count;
        LayoutParams params;
        // Count 0 with showPost true shows the post button; any count above 0 hides it and shows
        // the preview.
        if (photoCount == 0) {
            if (showPost) {
                postActionView.setVisibility(View.VISIBLE);
            } else {
                postActionView.setVisibility(View.GONE);
            }
            moreIcon.setVisibility(View.GONE);
            displayView.setVisibility(View.GONE);
            // The preview is set to GONE and also given a height of 0, and the divider becomes 1
            // pixel high in the list split color instead of 14 dp.
            displayView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
            params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
            divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.list_split));
        } else {
            postActionView.setVisibility(View.GONE);
            moreIcon.setVisibility(View.VISIBLE);
            displayView.setVisibility(View.VISIBLE);
            displayView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            params = new LayoutParams(LayoutParams.MATCH_PARENT, CommonUtils.dipToPx(getContext(), 14.0F));
            divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.f6f6f6));
        }
        divider.setLayoutParams(params);
        invalidate();
    }

    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view, AchieveChosenPhotosHeadView.class);
        switch (view.getId()) {
            case R.id.tv_action_post:
                // The activity starts only when checkLoginAndNotify returns false; the call is
                // given no Activity.
                if (!AccountPrefs.checkLoginAndNotify((Activity) null)) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), ImageSelectionActivity.class);
                    getContext().startActivity(intent);
                }
                break;

            // The header is its own click listener, so taps anywhere else on it arrive here; the
            // list opens only when at least one photo was counted.
            default:
                if (photoCount > 0) {
                    if (!AccountPrefs.checkLoginAndNotify((Activity) null)) {
                        Intent intent = new Intent(getContext(), AchieveChosenPhotoListActivity.class);
                        intent.putExtra("extra_user_id", userId);
                        getContext().startActivity(intent);
                    }
                }
                break;
        }
    }

    public void setPhotos(List<SimplePost> posts) {
        // A null or empty list leaves the preview unchanged. A non-empty list makes the preview
        // visible even if updateHeader hid it, but the zero height set there is not undone.
        if (posts != null && posts.size() != 0) {
            displayView.setVisibility(VISIBLE);
            displayView.setPosts(posts);
            invalidate();
        }
    }
}
