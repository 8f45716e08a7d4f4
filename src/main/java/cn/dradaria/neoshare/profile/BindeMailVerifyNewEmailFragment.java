/*
 * Shows the screen after a verification mail has gone to a new email address, and lets the user
 * confirm the binding or ask for the mail again behind a 60-second countdown. The "email",
 * "issecretbind" and "verifycode" values come from the arguments bundle in onCreate. The
 * secret-bind flag decides which account-client calls confirm and resend use. A Timer fires every
 * second and only posts message 0 to the handler; the handler counts down on its own thread,
 * updates the resend label and re-enables the button at zero. A successful confirm shows a toast
 * and finishes the host activity.
 */
package cn.dradaria.neoshare.profile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.dradaria.accountsdk.api.AccountCallback;
import cn.dradaria.accountsdk.api.model.AccountResponse;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.Timer;
import java.util.TimerTask;

@Instrumented
public class BindeMailVerifyNewEmailFragment extends Fragment implements
        View.OnClickListener {

    private View rootView;
    private Button confirmButton;
    private Button resendButton;
    private TextView remindInfo;

    /**
     * Read from the arguments and sent only by the non-secret resend call.
     */
    private String verifyCode;
    private boolean secretBind;
    private String email;
    /**
     * Remaining seconds shown on the resend label; the handler lowers it and a resend click sets
     * it back to 60.
     */
    private int countdown = 60;
    private TimerTask countdownTask;
    /**
     * Replaced by a new Timer in onCreateView and on each resend, so onDestroy cancels whichever
     * instance is current.
     */
    private Timer timer = new Timer();

    /**
     * The bundle should carry the "email", "verifycode" and "issecretbind" keys, because onCreate
     * calls getArguments() without a null check.
     */
    public static BindeMailVerifyNewEmailFragment newInstance(Bundle args) {
        BindeMailVerifyNewEmailFragment fragment = new BindeMailVerifyNewEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        email = getArguments().getString("email");
        // A missing flag defaults to false, which selects the regular (non-secret) bind calls.
        secretBind = getArguments().getBoolean("issecretbind", false);
        verifyCode = getArguments().getString("verifycode");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // A recreated view reuses the cached root and only detaches it from its old parent, since
        // a View can have just one parent; the countdown is not restarted.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
        	
            View view = inflater.inflate(R.layout.idverify_by_email2, container,
                    false);
            resendButton = (Button) view.findViewById(R.id.resend_btn);
            // Resend stays disabled until the countdown reaches zero; the label starts at the full
            // 60 seconds.
            resendButton.setEnabled(false);
            resendButton.setOnClickListener(this);
            String str = XApplication.getContext().getString(R.string.get_code_again, "" + countdown);
            resendButton.setText(str);
            timer = new Timer();
            countdownTask = new TimerTask(){
                @Override
                public void run() {
                    // run() executes on the Timer's background thread, so it only sends message 0
                    // and leaves every view change to the handler.
                    handler.sendEmptyMessage(0);
                }
                
            };
            // First tick after one second, then one each second: ticks 1 to 60 bring the label
            // from 59 down to 0, and tick 61 finds zero and enables the button, so about 61
            // seconds pass.
            timer.schedule(countdownTask, 1000L, 1000L);
            confirmButton = (Button) view.findViewById(R.id.confirm_btn);
            confirmButton.setOnClickListener(this);
            remindInfo = (TextView) view.findViewById(R.id.remind_info);
            remindInfo.setText(XApplication.getXResource().getString(R.string.verify_mail_send, email));
            rootView = view;
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // cancel() stops further ticks and purge() drops the cancelled task from the timer's
        // queue.
        timer.cancel();
        timer.purge();
        super.onDestroy();
        // Drops tick messages already queued, so handleMessage does not touch the views after the
        // fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    // Ticks the resend countdown once per second and re-enables the button at zero.
    public Handler handler = new Handler(){

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    AppLog.d("tester1", "countdowm = " + countdown);
                    // Example: with countdown at 1 the tick lowers it to 0 and shows 0; only the
                    // next tick reaches the else branch.
                    if (countdown > 0) {
                        countdown--;
                        
                        String str = XApplication.getContext().getString(R.string.get_code_again, 
                                ""+countdown);
                        resendButton.setText(str);
                    } else {
                        resendButton.setEnabled(true);
                        resendButton.setText(R.string.get_code_again2);
                        // A cancelled Timer cannot schedule again, which is why a resend click
                        // builds a new one.
                        timer.cancel();
                        timer.purge();
                    }
                    
                    
                    break;
                    
                default :
                    break;
            }
        }
        
    };
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.confirm_btn) {
            // Secret binding sends the email together with the account token, while the regular
            // call sends only the token.
            if(secretBind) {
                XApplication.getAccountFullClient().confirmSecretEmailBind(email,
                        LoginHelper.getAccountToken(XApplication.getContext()), new AccountCallback() {
                                @Override
                                public void onResult(Object obj) {
                                    AccountResponse response = (AccountResponse) obj;
                                    // A non-zero code shows the server's message and keeps this
                                    // screen open so the user can try again.
                                    if(response.getCode() != 0) {
                                    	ToastUtil.showText(response.getMessage());
                                    } else {
                                        ToastUtil.show(R.string.bind_new_email_succ);
                                        // The callback can arrive after the fragment has been
                                        // detached, and then getActivity() returns null.
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }
                                    }
                                }
                        });
            } else {
                XApplication.getAccountFullClient().confirmEmailBind(LoginHelper.getAccountToken(XApplication.getContext()), 
                        new AccountCallback() {
                            @Override
                            public void onResult(Object obj) {
                                AccountResponse response = (AccountResponse) obj;
                                if(response.getCode() != 0) {
                                    ToastUtil.showText(response.getMessage());
                                } else {
                                    ToastUtil.show(R.string.bind_new_email_succ);
                                    if (getActivity() != null) {
                                        getActivity().finish();
                                    }
                                }
                            }
                        });
            }
        } else if (v.getId() == R.id.resend_btn) {
            resendButton.setEnabled(false);
            // A fresh Timer is needed because the previous one was cancelled when the countdown
            // ended.
            timer = new Timer();
            countdownTask = new TimerTask(){

                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                }
                
            };
            // The countdown is reset before scheduling, so the first tick, one second later, shows
            // 59.
            countdown = 60;
            timer.schedule(countdownTask, 1000L, 1000L);
            // The two resend calls take different arguments: the secret one takes token then
            // email, the regular one takes email, token and the stored verify code.
            if(secretBind) {
            	XApplication.getAccountFullClient().resendSecretBindEmail(
            			LoginHelper.getAccountToken(XApplication.getContext()), email, new AccountCallback() {
            				@Override
            				public void onResult(Object obj) {
            					AccountResponse response = (AccountResponse) obj;
            					// Only failures are reported; on success the new countdown simply
            					// keeps running.
            					if(response.getCode() != 0) {
            						ToastUtil.showText(response.getMessage());
            					}
            				}
            				
            			});
            } else {
                XApplication.getAccountFullClient().resendBindEmail(email, LoginHelper.getAccountToken(XApplication.getContext()),
                        verifyCode, new AccountCallback() {
                            @Override
                            public void onResult(Object obj) {
                                AccountResponse response = (AccountResponse) obj;
                                if(response.getCode() != 0) {
                                	ToastUtil.showText(response.getMessage());
                                }
                            }
                        });
            }
        }
    }
    
    @Override
    public void onPause() {
        // Each lifecycle callback reports the fragment's class name to the instrumentation agent.
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }
    
    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getSimpleName());
        super.onResume();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
