/*
 * A hint banner that opens the yearly review web page when tapped and can be dismissed. It starts
 * hidden and shows itself only if the user is logged in and Settings still allows the hint. The
 * close icon asks for confirmation, then records the choice in Settings and hides the view;
 * cancelling does nothing.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.dradaria.neoshare.AppManager;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;

/**
 * 2016年度回顾提示视图：点击打开回顾网页，可关闭
 */
public class Review2016FollowPageView extends FrameLayout implements View.OnClickListener {

    /**
     * Kept from the constructor because onClick starts the activity from it.
     */
    private Context context;
    private ImageView closeButton;

    public Review2016FollowPageView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public Review2016FollowPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public Review2016FollowPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Hidden before inflating, so the banner stays GONE unless the check at the end of
        // initViews passes.
        setVisibility(View.GONE);
        inflate(context, R.layout.review_2016_follow_fragment_hint, this);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String msg = XApplication.getContext().getString(R.string.show_close_my_2016_review_hint);
                String confirm = XApplication.getContext().getString(R.string.comfirm);
                String cancel = XApplication.getContext().getString(R.string.cancel);
                DialogUtils.newDialog(AppManager.getInstance().getCurrentActivity(), msg, confirm , cancel, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records the dismissal in Settings, then hides this instance at once.
                        Settings.INSTANCE.hideReview2016Hint();
                        Review2016FollowPageView.this.setVisibility(View.GONE);
                    }
                }, new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {}
                });
            }
        });
        // Taps anywhere on the banner except the close icon reach onClick below; the close icon
        // has its own listener, so it takes its own taps.
        setOnClickListener(this);
        if (AccountPrefs.isLoggedIn(XApplication.getContext()) && Settings.INSTANCE.shouldShowReview2016Hint()) {
            this.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The page address is passed in the "url" extra that WebviewActivity is started with.
        Intent intent = new Intent();
        intent.putExtra("url", ApiConfig.getReview2016Url());
        intent.setClass(context, WebviewActivity.class);
        context.startActivity(intent);
    }

}
