/*
 * Shows the step where the user asks for an identity-verification mail to the address passed in
 * the arguments, and can optionally switch to the phone route. The host activity, cast to
 * ProfileStepListener in onAttach, receives the outcome: onShow after the server accepts the
 * request, or onStep(1) when the phone link is tapped. onCreate reads the arguments before
 * inflateView uses them to build the reminder text and to decide whether the phone link is shown.
 * The inflated view is cached in rootView and reused when the view is recreated, and ActivityInfo
 * trace calls wrap each lifecycle method.
 */
package cn.dradaria.neoshare.profile.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.dradaria.accountsdk.http.NetResponseListener;
import cn.dradaria.accountsdk.http.model.CommonResponse;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.callbacks.ProfileStepListener;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * <p>
 * Title: 通过邮箱验证
 * </p>
 */
@Instrumented
public class IdVerifyByEmailFragment extends Fragment implements
        View.OnClickListener {

    private View rootView;
    private Button confirmButton;
    private TextView remindInfo;
    private TextView goPhoneView;
    private ProfileStepListener stepListener;
    private String emailAddress;
    private boolean phoneEnabled;

    public static IdVerifyByEmailFragment newInstance(Bundle bundle) {
        IdVerifyByEmailFragment fragment = new IdVerifyByEmailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            LogUtil2.logErrorTag("neo_dev", "EmailRegisterFragment onAttach");
            // If the activity does not implement ProfileStepListener, the cast fails, the
            // exception is printed and stepListener stays null.
            stepListener = (ProfileStepListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startCreateFragment(getClass().getName());
		super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be built through
        // newInstance with a bundle; a missing "email" key leaves emailAddress null.
        emailAddress = getArguments().getString("email");
        // A missing "phoneenable" key counts as false, which hides the phone link.
        phoneEnabled = getArguments().getBoolean("phoneenable", false);
        
        ActivityInfo.endCreateFragment(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ActivityInfo.startTraceFragment(getClass().getName());
		View view;
		// A View can have only one parent, so the cached rootView is first detached from the
		// container it was last added to; adding it to a new container while it still has a parent
		// would throw IllegalStateException.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			// Inflation happens once per fragment instance, and later calls reuse the same widgets
			// and listeners.
			rootView = inflateView(inflater, container);
		}
		view = rootView;

		ActivityInfo.endTraceFragment(getClass().getName());
		return view;
	}

    private View inflateView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.idverify_email_fragment,
                container, false);
        confirmButton = (Button) rootView.findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(this);
        remindInfo = (TextView) rootView.findViewById(R.id.remind_info);
        // The string resource is formatted with the address as its argument, so it needs a
        // matching format placeholder.
        remindInfo.setText(XApplication.getXResource().getString(R.string.get_code_by_email,emailAddress));
        goPhoneView = (TextView) rootView.findViewById(R.id.go_phone);
        // The link gets a click listener only when enabled; otherwise GONE removes it from layout,
        // so onClick never receives its id.
        if (phoneEnabled) {
            goPhoneView.setOnClickListener(this);
        } else {
            goPhoneView.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
    	CrashTrail.getInstance().onClickEventEnter(v, this);
    	
        switch (v.getId()) {
            // 申请验证
            case R.id.confirm_btn:
                // The request carries only the stored access key; the address shown on screen is
                // not sent.
                XApplication.getAccountFullClient().userVerifyByEmail(
                        AccountPrefs
                                .getAccessKey(XApplication.getContext()),
                        new NetResponseListener() {
    
                            @Override
                            public void onResult(Object response) {
                                handleResponse((CommonResponse) response);
                            }
    
                            public void handleResponse(CommonResponse response) {
                                // A zero error code counts as success and advances the host
                                // through onShow; any other code only shows the server's message
                                // and keeps the user on this step.
                                if (response.getErrorCode() != 0) {
                                    ToastUtil.showToast(response.getErrorMessage());
                                } else {
                                    if (stepListener != null) {
                                        stepListener.onShow();
                                    }
                                }
                            }
                        });
                break;
            case R.id.go_phone:
                // What step 1 means is decided by the host activity.
                stepListener.onStep(1);
                break;
        }
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(),
                getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        // The start and end trace calls wrap super.onStart() and use the simple class name, while
        // the other lifecycle methods pass the full name.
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
