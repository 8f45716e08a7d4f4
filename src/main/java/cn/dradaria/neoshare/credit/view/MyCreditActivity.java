/*
 * Shows the user's coin balance and opens the credit mall, the record list, a task page, active
 * topics and the daily sign-in. Balance and task address start from the "wealth" and "url" intent
 * extras. Both are replaced when UserPointsManager, which the activity joins in onCreate and
 * leaves in onDestroy, reports fresh UserPoints. Sign-in checks local prefs first and calls the
 * server only when the user is not already marked as signed today.
 */
package cn.dradaria.neoshare.credit.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.view.ActiveTopicListActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.bonus.DailyBonusCheckRequest;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.profile.callbacks.UserPointsListener;
import cn.dradaria.neoshare.profile.model.UserPoints;
import cn.dradaria.neoshare.profile.model.dailybonus.DailyBonusCheckDoneModel;
import cn.dradaria.neoshare.profile.view.DailyBonusDialogFragment;
import cn.dradaria.neoshare.profile.view.MedalInfoWebViewActivity;
import cn.dradaria.neoshare.repository.prefs.DailyBonusPrefs;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.UserPointsManager;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class MyCreditActivity extends AbstractActivity implements View.OnClickListener,
        UserPointsListener {

    private TextView creditText;

    /**
     * Address passed to MedalInfoWebViewActivity for the task button. It comes from the intent
     * first and later from UserPoints.getMetalUrl.
     */
    private String url;
    /**
     * Balance on screen. It is 0 when the intent lacks a "wealth" extra and stays so until fresh
     * UserPoints arrive.
     */
    private int wealth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_credit);
        // The listener is registered before the request below so its reply can reach onSuccess,
        // and it is removed again in onDestroy.
        UserPointsManager.getInstance().addListener(this);

        url = getIntent().getStringExtra("url");
        wealth = getIntent().getIntExtra("wealth", 0);
        initViews();

        // Requests fresh points for the stored app uid, with the result arriving through the
        // UserPointsListener callbacks.
        UserPointsManager.getInstance().requestUserLevel(AccountPrefs.getAppUid((Context) this));
        ReYunTracker.trackGoldCoinsDetailView(XApplication.getContext());
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void initViews() {
        showBackView();
        creditText = (TextView) findViewById(R.id.credit_num);
        creditText.setText(String.valueOf(wealth));
        // The header's next slot shows the credit record label, and tapping it runs onNextClick.
        showNext3View(R.string.credit_record,
                this.getResources().getColor(R.color.ff4e4e));
        TextView contentTitle = (TextView) findViewById(R.id.content_title);
        contentTitle.setText(R.string.my_coin);

        findViewById(R.id.credit_mall).setOnClickListener(this);
        findViewById(R.id.do_task).setOnClickListener(this);
        findViewById(R.id.sign_in).setOnClickListener(this);
        findViewById(R.id.join_topic).setOnClickListener(this);

    }

    @Override
    protected void onNextClick() {
        super.onNextClick();
        Intent intent = new Intent(this, CreditRecordActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.credit_mall:
                // No "url" extra is passed here, so CreditActivity fetches its own address from
                // the server.
                Intent intent = new Intent(this, CreditActivity.class);
                startActivity(intent);
                break;
            case R.id.join_topic:
                startActivity(new Intent(this, ActiveTopicListActivity.class));
                break;
            case R.id.do_task:
                Intent intent1 = new Intent(this, MedalInfoWebViewActivity.class);
                // url is the intent value or the latest points value, and it is null if neither
                // has supplied one.
                intent1.putExtra("url", url);
                startActivity(intent1);
                break;
            case R.id.sign_in:
                checkDailyBonus();
                break;
        }
    }

    private void checkDailyBonus() {
        int signTime = DailyBonusPrefs.getSignTime(getContext());
        boolean isSined = DailyBonusPrefs.isSigned(getContext());
        // A sign time of 0 means none is stored, and it never counts as today.
        boolean isToday = signTime != 0 && DateUtils.isToday(signTime);
        // Both the signed flag and a sign time from today are needed to skip the server. For
        // example, a sign-in from yesterday still goes to the server.
        if (isSined && isToday) {
            ToastUtil.showToast(R.string.have_sign);
            return;
        }
        ReYunTracker.trackSignInMyCreditView(this);
        new DailyBonusCheckRequest(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                handleCheckResult((DailyBonusCheckDoneModel) result);
            }

            public void handleCheckResult(DailyBonusCheckDoneModel result) {
                NeoLog.debug("daily-bonus", "is_sign daily bonus check done success: " + result);
                // A null result changes nothing: the flag, dialog and toast are all skipped.
                if (result != null) {
                    // The server's answer overwrites the local flag either way, so later taps can
                    // stop at the local check.
                    DailyBonusPrefs.setSigned(getContext(), result.isSign);
                    if (!result.isSign) {
                        // When the user is not yet signed, showIfNeeded decides whether the dialog
                        // appears.
                        DailyBonusDialogFragment.showIfNeeded(getSupportFragmentManager(), result);
                    } else {
                        ToastUtil.showToast(R.string.have_sign);
                    }
                }
            }

            @Override
            public void onFail(NetworkException e) {
                // A failure is only logged: the local flag stays as it was and the user sees
                // nothing.
                NeoLog.debug("daily-bonus", "daily bonus check done fail");
            }
        }).execute();
    }

    @Override
    protected void onDestroy() {
        UserPointsManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSuccess(UserPoints points) {
        // Null points leave the shown balance and url unchanged.
        if (points != null) {
            url = points.getMetalUrl();
            wealth = points.getWealth();
            creditText.setText(String.valueOf(wealth));
        }
    }

    @Override
    public void onFailure() {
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
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

}
