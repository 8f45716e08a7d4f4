/*
 * Runs the "verification mail sent" step: the reminder text names the address taken from the
 * "email" argument, and the confirm button asks the account service whether that mail has been
 * verified. On success, the server's "verify_code" is handed to the host activity through
 * VerifyCallback. A Timer thread posts message 0 to the handler once per second, and the handler
 * counts down on the resend button, enabling it when the count reaches zero. When a resend request
 * completes it posts message 1, which restarts the 60-second countdown. onDestroy clears the
 * handler and cancels the timer so that ticks stop.
 */
package cn.dradaria.neoshare.profile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.dradaria.accountsdk.net.AccountCallback;
import cn.dradaria.accountsdk.net.response.AccountResponse;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Timer;
import java.util.TimerTask;

@Instrumented
public class IdVerifyByEmailFragment2 extends Fragment implements OnClickListener {
    /**
     * Cached layout: once it is set, onCreateView returns this same view tree instead of inflating
     * again, so the text and countdown state carry over when the view is recreated.
     */
    private View rootView;
    
    private String email;

    private Button resendButton;

    private TextView remindInfoView;

    private Button confirmButton;
    
    /**
     * Each countdown start replaces this field, because a cancelled Timer cannot schedule tasks
     * again.
     */
    private Timer timer = new Timer();

    private TimerTask countdownTask;

    /**
     * Seconds left before resend is enabled; the handler decrements it once per tick, and it is
     * reset to 60 whenever a countdown restarts.
     */
    private int countdown = 60;

    /**
     * Stays null unless the host activity implements VerifyCallback; while it is null, a
     * successful verification is not passed on.
     */
    private VerifyCallback callback;
    
    /**
     * The bundle must carry an "email" string, because onCreate reads it through getArguments(),
     * which is null unless arguments are set here.
     */
    public static IdVerifyByEmailFragment2 newInstance(Bundle args) {
        IdVerifyByEmailFragment2 fragment = new IdVerifyByEmailFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement VerifyCallback, the ClassCastException is only
        // printed and attaching continues with callback unset.
        try {
            AppLog.d("idverify", "EmailRegisterFragment onAttach");
            this.callback = (VerifyCallback) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.email = getArguments().getString("email");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the cached view is detached from its old container
        // before being returned for a new one.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.idverify_by_email2, container, false);

            confirmButton = (Button) rootView.findViewById(R.id.confirm_btn);
            confirmButton.setOnClickListener(this);

            remindInfoView = (TextView) rootView.findViewById(R.id.remind_info);
            String text = XApplication.getXResource().getString(R.string.verify_mail_send, email);
            remindInfoView.setText(text);

            resendButton = (Button) rootView.findViewById(R.id.resend_btn);
            // Resend stays disabled until the first countdown reaches zero.
            resendButton.setEnabled(false);
            
            
            // run() executes on the Timer's own thread, so it only posts message 0 and leaves
            // every view change to the handler; the first tick comes 1000 ms after scheduling and
            // then repeats every 1000 ms.
            timer = new Timer();
            countdownTask=  new TimerTask() {
                
                @Override
                public void run() {
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                    
                }
            };
            
            timer.schedule(countdownTask, 1000, 1000);

            this.rootView = rootView;
        }
        return rootView;
    }

    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending ticks are dropped, and nulling the field makes any later timer run skip posting.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        timer.cancel();
        timer.purge();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_btn:
                XApplication.getAccountFullClient().verifyEmail(LoginHelper.getToken(XApplication.getContext()), new AccountCallback() {
                    
                    @Override
                    public void onResult(Object r) {
                        AccountResponse response = (AccountResponse) r;
                        // A non-zero code means the mail is not verified yet or the request
                        // failed, so the server's message is shown; a zero code forwards the
                        // returned "verify_code".
                        if (response.getCode() != 0) {
                            ToastUtil.showMessage(response.getMessage());
                        }
                        else {
                            if (callback != null) {
                                callback.onVerified((String) response.getValue("verify_code"));
                            }
                        }
                    }
                });
                break;
            case R.id.resend_btn:
                // Disabled before the request is sent; the callback posts message 1 whatever the
                // response code is, so a new 60-second countdown always follows.
                resendButton.setEnabled(false);
                XApplication.getAccountFullClient().resendVerifyEmail(LoginHelper.getToken(XApplication.getContext()), new AccountCallback() {
                    
                    @Override
                    public void onResult(Object response) {
                        if (handler != null) {
                            handler.sendEmptyMessage(1);
                        }
                        
                    }
                });
                break;
            default:
                break;
        }

    }

    /**
     * Built with no Looper argument, so it runs on the thread that constructs the fragment, where
     * the views can be updated; what 0 means a timer tick and what 1 means a countdown restart.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            /* 更新计时TextView */
                case 0:
                    AppLog.d("idverify", "countdowm = " + countdown);

                    // Example: starting from 60, the first tick shows 59 and the sixtieth tick
                    // shows 0. The sixty-first tick, about 61 s after the start, takes the else
                    // branch.
                    if (countdown > 0) {
                        countdown--;
                        String countdownStr = "" + countdown;
                        countdownStr = XApplication.getContext().getString(R.string.get_code_again, countdownStr);
                        resendButton.setText(countdownStr);
                    } else {
                        resendButton.setEnabled(true);
                        resendButton.setText(R.string.get_code_again2);
                        // Stops further ticks once resend is enabled, so the count does not go
                        // below zero.
                        timer.cancel();
                        timer.purge();
                    }
                    break;
                case 1:
                    // A fresh Timer and task are needed because the previous timer may already be
                    // cancelled.
                    timer = new Timer();
                    countdownTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (handler != null) {
                                handler.sendEmptyMessage(0);
                            }
                        }
                    };
                    countdown = 60;
                    timer.schedule(countdownTask, 1000, 1000);
                    break;
                default:
                    break;
            }
        }
    };
    
    @Override
    public void onPause()
    {
        // Reports pause, resume and stop by class name to the instrumentation agent's
        // ActivityInfo, alongside the normal lifecycle calls.
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    
    @Override
    public void onResume()
    {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getSimpleName());
        super.onResume();
    }

    
    @Override
    public void onStop()
    {
        super.onStop();
        ActivityInfo.stopActivity();
    };
    
    
}
