/*
 * Horizontal row of entry points on the hot discovery page: photo contests, active topics, circle
 * square, photography school and a third-party mall. Item widths split the screen evenly among the
 * visible entries: four when ThirdMallUrls.thirdMallLoginEnabled is false and the mall entry is
 * hidden, five when it is shown. Clicks start activities through the Activity set by setActivity,
 * and the mall entry may first run a third-party mall login. getThirdMallConfig fetches the global
 * config and recomputes the layout when a config arrives.
 */
package cn.dradaria.neoshare.discovery.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.view.ActiveTopicListActivity;
import cn.dradaria.neoshare.circle.view.CircleAggregationActivity;
import cn.dradaria.neoshare.contest.ContestListActivity;
import cn.dradaria.neoshare.discovery.CameraSkillActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.request.api.GlobalConfig;
import cn.dradaria.neoshare.network.request.api.GlobalConfigRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.yachang.ThirdMallManager;
import cn.dradaria.neoshare.yachang.ThirdMallUrls;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class DisHotCategoryView extends HorizontalScrollView implements View.OnClickListener {
    private TextView photoContestView;
    private TextView activeTopicView;
    private TextView circleSquareView;
    private TextView cameraSkillView;
    private TextView thirdMallView;
    /**
     * Used for every navigation. setActivity must be called before the first click, since each
     * branch that starts an activity builds its Intent from this field.
     */
    private Activity activity;

    public DisHotCategoryView(Context context) {
        super(context);
        initViews(context);
    }

    public DisHotCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public DisHotCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private void initViews(Context context) {
        inflate(context, R.layout.dis_hot_category_view, this);
        photoContestView = (TextView) findViewById(R.id.photo_contest);
        photoContestView.setOnClickListener(this);
        activeTopicView = (TextView) findViewById(R.id.active_topic);
        activeTopicView.setOnClickListener(this);
        circleSquareView = (TextView) findViewById(R.id.circle_square);
        circleSquareView.setOnClickListener(this);
        cameraSkillView = (TextView) findViewById(R.id.cameraskill_school);
        cameraSkillView.setOnClickListener(this);
        thirdMallView = (TextView) findViewById(R.id.third_mall);
        thirdMallView.setOnClickListener(this);
        // Widths are set once at creation from the flag's current value; getThirdMallConfig can
        // run this again later.
        updateItemWidths();
    }

    /**
     * The available width is the device width minus the dimen_36 size, divided among the visible
     * items with integer division. For example, if the device is 1080 px wide and the dimension
     * resolves to 36 px, each item gets 1044 / 4 = 261 px without the mall, or 1044 / 5 = 208 px
     * with it.
     */
    public void updateItemWidths() {
        if (!ThirdMallUrls.thirdMallLoginEnabled) {
            int itemWidth = (XApplication.getDeviceWidth() - getContext().getResources()
                    .getDimensionPixelSize(R.dimen.dimen_36)) / 4;
            // One LayoutParams instance is shared by the four items, since they all get the same
            // size.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            photoContestView.setLayoutParams(params);
            activeTopicView.setLayoutParams(params);
            circleSquareView.setLayoutParams(params);
            cameraSkillView.setLayoutParams(params);
            // Hidden rather than removed, so running this method again can show it.
            thirdMallView.setVisibility(GONE);
        } else {
            int itemWidth = (XApplication.getDeviceWidth() - getContext().getResources()
                    .getDimensionPixelSize(R.dimen.dimen_36)) / 5;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            photoContestView.setLayoutParams(params);
            activeTopicView.setLayoutParams(params);
            circleSquareView.setLayoutParams(params);
            cameraSkillView.setLayoutParams(params);
            thirdMallView.setLayoutParams(params);
            thirdMallView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view, DisHotCategoryView.class);
        switch (view.getId()) {
            case R.id.photo_contest:
                Intent intent = new Intent(activity, ContestListActivity.class);
                intent.putExtra("source", "discover_hot_page");
                activity.startActivity(intent);
                UmengEventTracker.DiscoveryHotEvents.photocontestClick();
                break;
            case R.id.active_topic:
                Intent intent1 = new Intent(activity, ActiveTopicListActivity.class);
                activity.startActivity(intent1);
                break;
            case R.id.circle_square:
                Intent intent2 = new Intent(activity, CircleAggregationActivity.class);
                intent2.putExtra("circle_aggregation_index", 0);
                activity.startActivity(intent2);
                break;
            case R.id.cameraskill_school:
                Intent intent3 = new Intent(activity, CameraSkillActivity.class);
                activity.startActivity(intent3);
                UmengEventTracker.DiscoveryHotEvents.schoolOfPhotographyClick();
                break;
            case R.id.third_mall:
                // The mall flow continues only when checkLoginAndNotify returns false; a true
                // result does nothing more.
                boolean isLogin = AccountPrefs.checkLoginAndNotify(activity);
                if (!isLogin) {
                    // When mall login is enabled, the mall opens only after login succeeds, and a
                    // failed login shows a toast and stays on this page. Otherwise the mall opens
                    // directly.
                    if (ThirdMallManager.enableLoginThirdMall()) {
                        ThirdMallManager.loginThirdMall(new ThirdMallManager.LoginCallback() {
                            @Override
                            public void onSuccess(String loginData) {
                                openThirdMall();
                            }

                            @Override
                            public void onFailure() {
                                ToastUtil.showToast(R.string.login_third_mall_fail);
                            }
                        });
                    } else {
                        openThirdMall();
                    }
                }
        }
    }

    /**
     * Starts YaChangMallActivity from the stored activity and records the mall view with
     * ReYunTracker.
     */
    private void openThirdMall() {
        Intent intent = new Intent(activity, YaChangMallActivity.class);
        activity.startActivity(intent);
        ReYunTracker.trackThirdMallView(getContext());
    }

    /**
     * The request is started without keeping a reference to it. A non-null config re-runs
     * updateItemWidths so the entry count matches the flag's current value, and a failure leaves
     * the layout as it is.
     */
    public void getThirdMallConfig() {
        new GlobalConfigRequest(new ResultCallback() {
            @Override
            public void onSuccess(Object model) {
                onConfigLoaded((GlobalConfig) model);
            }

            public void onConfigLoaded(GlobalConfig globalConfig) {
                if (globalConfig != null) {
                    updateItemWidths();
                }
            }

            @Override
            public void onFail(NetworkException exception) {
            }
        }).execute();
    }
}
