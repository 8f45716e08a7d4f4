/*
 * Shows the confirmation after a phone number change: it reads the new number from the "phone"
 * argument in onCreate, puts it into a formatted message when the view is first built, and
 * finishes the host activity when the confirm button is tapped.
 */
package cn.dradaria.neoshare.profile.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class BindPhoneModifyMobileSuccFragment extends Fragment implements View.OnClickListener{
	private View rootView;
	private TextView remindInfoView;
	private Button confirmButton;
	private String phone;
	
	/**
	 * Uses the given Bundle directly as the arguments, so the caller must put the new number in it
	 * under "phone".
	 */
	public static BindPhoneModifyMobileSuccFragment newInstance(Bundle extras) {
		BindPhoneModifyMobileSuccFragment fragment = new BindPhoneModifyMobileSuccFragment();
		fragment.setArguments(extras);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startCreateFragment(getClass().getName());
		super.onCreate(savedInstanceState);
		// Bundle.getString returns null when the key is missing.
		phone = getArguments().getString("phone");
		ActivityInfo.endCreateFragment(getClass().getName());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ActivityInfo.startTraceFragment(getClass().getName());
		 // If we already have a view, we just need to re-attach it to its parent.
	    if (rootView != null) {
	      ViewGroup parent = (ViewGroup) rootView.getParent();
	      if (parent != null) {
	        parent.removeView(rootView);
	      }
	    } else {
	      rootView = createView(inflater, container);
	    }
	    ActivityInfo.endTraceFragment(getClass().getName());
	    return rootView;
	}
	
	private View createView(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.modify_phone_succ, container, false);
		confirmButton = (Button)rootView.findViewById(R.id.confirm_btn);
		confirmButton.setOnClickListener(this);
		remindInfoView = (TextView) rootView.findViewById(R.id.remind_info);
		// Filled once, when the view is first inflated; a cached rootView keeps this text.
		remindInfoView.setText(XApplication.getXResource().getString(R.string.bind_new_phone_succ, phone));
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		CrashTrail.getInstance().onClickEventEnter(v,this);
		// Finishing the activity closes the whole screen that hosts this fragment, not just the
		// fragment.
		if (v.getId() == R.id.confirm_btn) {
			getActivity().finish();
		}
	}

	
    @Override
    public void onPause() {
        // Same tracing pattern as the other screens: calls are reported around each lifecycle step
        // of the support Fragment.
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
