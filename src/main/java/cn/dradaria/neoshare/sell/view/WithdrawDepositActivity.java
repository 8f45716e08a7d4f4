/*
 * Shows the user's withdrawable balance and bound withdrawal account, and submits cash withdrawals
 * through a WithdrawDepositContract presenter. onCreate builds the views, then initData creates
 * the presenter and asks it for the deposit info; the presenter answers through showDepositInfo,
 * onWithdrawSuccess, onWithdrawError and onAccountBound. The fields availableMoney, withdrawMoney
 * and bindState are shared state: showDepositInfo and onWithdrawSuccess write the balance,
 * onMoneyChanged writes the requested amount, and both feed the withdraw checks. The withdraw
 * button is only enabled once an account is bound and the amount field is non-empty.
 */
package cn.dradaria.neoshare.sell.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.framework.NeoBaseActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.profile.widget.MoneyEditText;
import cn.dradaria.neoshare.sell.model.WithdrawDepositAccountInfo;
import cn.dradaria.neoshare.sell.model.WithdrawDepositInfo;
import cn.dradaria.neoshare.sell.presenter.WithdrawDepositContract;
import cn.dradaria.neoshare.sell.presenter.WithdrawDepositPresenter;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DecimalUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.DoubleClickTextView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.wxapi.WXApi;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

/**
 * 提现页面
 */

@Instrumented
public class WithdrawDepositActivity extends NeoBaseActivity
        implements View.OnClickListener, MoneyEditText.OnMoneyChangeListener, WithdrawDepositContract.View2{

    /**
     * Log tag used by every NeoLog call in this class.
     */
    public static final String TAG = WithdrawDepositActivity.class.getSimpleName();

    /**
     * Loading dialog shown while a withdraw request is pending; it stays null until the first
     * request is sent.
     */
    private Dialog loadingDialog;

    private TextView changeWayView;
    private TextView wechatNicknameView;
    private RelativeLayout unboundLayout;
    private RelativeLayout bindLayout;
    private TextView bindButtonView;
    private TextView changeAccountView;
    private TextView currentBalanceView;
    private MoneyEditText moneyEditText;
    private TextView availableMoneyView;
    private TextView withdrawAllView;
    private DoubleClickTextView withdrawButton;
    private TextView withdrawTipsView;

    /**
     * 1 once a withdrawal account is known, set by showDepositInfo or onAccountBound; any other
     * value keeps the withdraw button disabled in onMoneyChanged.
     */
    private int bindState;
    /**
     * Balance from the last deposit info, reduced locally after each successful withdrawal.
     */
    private float availableMoney;
    /**
     * Last amount parsed from the money field; clearing the field does not reset it.
     */
    private float withdrawMoney;

    private String userId;

    private WithdrawDepositContract.Presenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tracing calls bracket the whole creation, so views and the first presenter request
        // fall inside the traced span.
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.withdraw_deposit_activity);

        setTitleText(R.string.withdraw_deposit);
        showBackView();
        showNext3View(R.string.withdraw_deposit_record, R.color.ff4e4e);

        // Views must be bound before initData, because the presenter's callbacks write into them.
        initViews();

        initData();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    //初始化presenter，传入用户userId，获取当前用户金额，账户等信息
    private void initData() {
        // The activity is passed twice, as the presenter's view and as its second constructor
        // argument; the presenter must exist before loadDepositInfo is called.
        setPresenter(new WithdrawDepositPresenter(this, this));
        userId = AccountPrefs.getAppUid(XApplication.getContext());
        presenter.loadDepositInfo(userId);
    }

    //初始化view
    private void initViews() {
        changeWayView = (TextView) findViewById(R.id.tv_change_way);
        wechatNicknameView = (TextView) findViewById(R.id.tv_wechat_nickname);
        unboundLayout = (RelativeLayout) findViewById(R.id.unbound_layout);
        bindLayout = (RelativeLayout) findViewById(R.id.bind_layout);
        bindButtonView = (TextView) findViewById(R.id.tv_bind);
        changeAccountView = (TextView) findViewById(R.id.tv_change_account);
        currentBalanceView = (TextView) findViewById(R.id.tv_current_balance);
        moneyEditText = (MoneyEditText) findViewById(R.id.tv_withdraw_deposit_money);
        // The limit counts characters, decimal point included, so "12345.67" uses all 8.
        moneyEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) }); //长度限制，最多8位
        availableMoneyView = (TextView) findViewById(R.id.tv_available_withdraw_deposit_money);
        withdrawAllView = (TextView) findViewById(R.id.tv_all_withdraw_deposit);
        withdrawButton = (DoubleClickTextView) findViewById(R.id.btn_withdraw_deposit);
        withdrawTipsView = (TextView) findViewById(R.id.tv_withdraw_deposit_tips);

        // The checks run in a fixed order and only the first failing one is reported. With
        // availableMoney 3000, an input of 6000 shows the over-balance message, not the 5000 cap.
        // With availableMoney 300, 99 is too small, 400 exceeds the balance, and 250 is sent as
        // account type 1.
        withdrawButton.setOnClickListener(new DoubleClickTextView.DoubleClickListener() {
            @Override
            public void onDoubleClick(View v) {
                if (withdrawMoney < 100) {
                    ToastUtil.showToast(R.string.withdraw_money_less_100);
                } else if (withdrawMoney > availableMoney) {
                    ToastUtil.showToast(R.string.money_beyond_withdraw_deposit);
                } else if (withdrawMoney > 5000) {
                    ToastUtil.showToast(R.string.once_no_more_than_5000);
                }else {
                    if (presenter != null) {
                        presenter.withdrawDeposit(userId, 1, withdrawMoney);

                        // This dialog stays open until onWithdrawSuccess or onWithdrawError
                        // dismisses it.
                        loadingDialog = CommonUtils.showLoadingDialog(WithdrawDepositActivity.this, getString(R.string.withdrawing));
                    }
                }
            }
        });
        moneyEditText.setMoneyChangeListener(this);

        withdrawAllView.setOnClickListener(this);
        withdrawTipsView.setOnClickListener(this);
        bindButtonView.setOnClickListener(this);
        changeAccountView.setOnClickListener(this);
    }

    //标题栏next按钮点击回调，进入提现记录页面
    @Override
    protected void onNextClick() {
        startActivity(new Intent(WithdrawDepositActivity.this, WithdrawDepositRecordActivity.class));
    }

    /**
     * Routes taps on the bind, change-account, withdraw-all, withdraw and tips views; it reports
     * each tap to CrashTrail before the switch.
     */
    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view,this);
        switch (view.getId()){
            // Binding and changing the account take the same path: both need WeChat installed,
            // then ask the presenter to bind a "wechat" account for the current user.
            case R.id.tv_bind:
                if (checkWechatInstalled()) {
                    if (presenter != null) {
                        presenter.bindThirdPartyAccount("wechat", userId);
                    }
                }
                break;
            case R.id.tv_change_account:
                if (checkWechatInstalled()) {
                    if (presenter != null) {
                        presenter.bindThirdPartyAccount("wechat", userId);
                    }
                }
                break;
            case R.id.tv_all_withdraw_deposit:
                // Below the 100 minimum the field is cleared instead of filled. A balance of 80
                // leaves it empty, and 250.5 puts the formatted balance into the field.
                if (availableMoney < 100) {
                    moneyEditText.setText("");
                } else {
                    moneyEditText.setText(DecimalUtils.formatTwoDecimals(availableMoney));
                }
                break;
            // Applies the same three checks in the same order as the double-click listener above.
            case R.id.btn_withdraw_deposit:
                if (withdrawMoney < 100) {
                    ToastUtil.showToast(R.string.withdraw_money_less_100);
                } else  if (withdrawMoney > availableMoney) {
                    ToastUtil.showToast(R.string.money_beyond_withdraw_deposit);
                } else if (withdrawMoney > 5000) {
                    ToastUtil.showToast(R.string.once_no_more_than_5000);
                }else {
                    if (presenter != null) {
                        presenter.withdrawDeposit(userId, 1, withdrawMoney);

                        loadingDialog = CommonUtils.showLoadingDialog(WithdrawDepositActivity.this, getString(R.string.withdrawing));
                    }
                }
                break;
            case R.id.tv_withdraw_deposit_tips:
                // Opens the withdrawal protocol page in the in-app web view, passing its address
                // under the "url" extra.
                Intent intent = new Intent(getContext(), WebviewActivity.class);
                intent.putExtra("url", ApiUrls.withdrawCashProtocolUrl());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is only set in initData, so it is checked before use here.
        if (presenter != null) {
            presenter.onUpdate();
        }
    }

    //presenter刷新view，获取当前用户金额，账户信息等
    @Override
    public void showDepositInfo(ApiResponse<WithdrawDepositInfo> withdrawDepositInfoNetResponse) {
        if (withdrawDepositInfoNetResponse == null) {
            NeoLog.error(TAG, "withdrawDepositInfoNetResponse is null");
            return;
        }
        if(withdrawDepositInfoNetResponse.getCode() != 1){ //code非成功状态
            return;
        }
        WithdrawDepositInfo withdrawDepositInfo = withdrawDepositInfoNetResponse.getData();
        if (withdrawDepositInfo == null) {
            NeoLog.error(TAG, "withdrawDepositInfo is null");
            return;
        }
        NeoLog.debug(TAG, "withdrawDepositInfo==" + withdrawDepositInfo.toString());

        //更新当前用户微信信息
        WithdrawDepositAccountInfo withdrawDepositAccountInfo = findAvailableAccount(withdrawDepositInfo.getWithdrawDepositAccountInfoList(), 1);
        if (withdrawDepositAccountInfo != null) {
            bindLayout.setVisibility(View.VISIBLE);
            unboundLayout.setVisibility(View.GONE);
            wechatNicknameView.setText(withdrawDepositAccountInfo.getNickName());
            bindState = 1;
        } else {
            NeoLog.error(TAG, "withdrawDepositAccountInfo is null");
            bindLayout.setVisibility(View.GONE);
            unboundLayout.setVisibility(View.VISIBLE);
        }

        //更新当前用户余额
        availableMoney = withdrawDepositInfo.getBalance();
        currentBalanceView.setText("￥" + DecimalUtils.formatTwoDecimals(availableMoney));
        showAvailableMoney(availableMoney);
    }

    /**
     * 获取提现账户信息，目前仅限于微信信息
     * @param accountInfoList 账户列表
     * @param type 账户类型，1为微信
     * @return 匹配的账户，没有则返回null
     */
    private WithdrawDepositAccountInfo findAvailableAccount(List<WithdrawDepositAccountInfo> accountInfoList, int type) {
        if (accountInfoList == null || accountInfoList.isEmpty()) {
            NeoLog.error(TAG, "withdrawDepositAccountInfoList is null");
            return null;
        }
        for (WithdrawDepositAccountInfo accountInfo : accountInfoList) {
            if(type==1 && accountInfo.getType()==1 ){
                return accountInfo;
            }
        }
        return null;
    }

    //显示可提现金额，不足100时显示0.00
    private void showAvailableMoney(float availableMoney) {
        if (availableMoney < 100) {
            availableMoneyView.setText(getString(R.string.available_withdraw_deposit, "0.00"));
        } else {
            availableMoneyView.setText(getString(R.string.available_withdraw_deposit,
                    DecimalUtils.formatTwoDecimals(availableMoney)));
        }
    }

    /**
     * Dismisses the loading dialog, then updates the balance locally without reloading it. With a
     * balance of 300 and a withdrawal of 120, both the header and the available line show 180, and
     * the field is cleared.
     */
    @Override
    public void onWithdrawSuccess() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        ToastUtil.showToast(R.string.withdraw_success);
        availableMoney = availableMoney - withdrawMoney;
        currentBalanceView.setText("￥" + DecimalUtils.formatTwoDecimals(availableMoney));
        moneyEditText.setText("");
        showAvailableMoney(availableMoney);
    }

    @Override
    public void onWithdrawError(String msg) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (TextUtils.equals("9000901", msg)) {
            ToastUtil.showToast(XApplication.getContext().getResources().getString(R.string.repeate_withdraw_in_one_minute));
        } else {
            ToastUtil.showToast(R.string.withdraw_failed);
        }
    }

    @Override
    public void onAccountBound(AccessInfo accessInfo) {
        if (accessInfo != null) {

            ToastUtil.showToast(R.string.bind_success);
            NeoLog.debug(TAG, "accessInfo==" + accessInfo.toString());
            bindLayout.setVisibility(View.VISIBLE);
            unboundLayout.setVisibility(View.GONE);
            wechatNicknameView.setText(accessInfo.getNickname());
            bindState = 1;
        }
    }

    /**
     * Left empty: a failed bind changes nothing on screen.
     */
    @Override
    public void showBindError() {
    }

    /**
     * Always reports false for this flag.
     */
    public boolean isLoginRequired() {
        return false;
    }

    @Override
    public void setPresenter(WithdrawDepositContract.Presenter presenter) {
        this.presenter = presenter;
    }

    //输入金额回调，区分提现按钮是否可以点击
    @Override
    public void onMoneyChanged(String money) {
        if (!TextUtils.isEmpty(money)) {
            withdrawMoney = Float.valueOf(money);
        }

        if (!TextUtils.isEmpty(money)
                && bindState == 1) {
            withdrawButton.setEnabled(true);
        } else {
            withdrawButton.setEnabled(false);
        }

        //用于检测用户输入过大数字时候toast提示
        if (withdrawMoney > availableMoney) {
            ToastUtil.showToast(R.string.money_beyond_withdraw_deposit);
        }
    }

    /**
     * Shows the not-installed toast and returns false when the WeChat app is missing, so the bind
     * request is never sent.
     */
    private boolean checkWechatInstalled() {
        if (!WXApi.INSTANCE.isWXAppInstalled()) {
            ToastUtil.showToast(XApplication.getContext().getResources().getString(R.string.wxapp_not_installed));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void finish() {
        // The finish trace is recorded after super.finish().
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    /**
     * Each lifecycle override reports to ActivityInfo around its super call, in the order shown.
     */
    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
