/*
 * Shows the result after a number change: the "phone" argument is formatted into the
 * bind_new_phone_succ text, and confirm closes the host activity.
 */
package cn.dradaria.neoshare.profile;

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
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class BindPhoneModifyMobileSuccFragment extends Fragment implements View.OnClickListener {
	private String phone;
	private View rootView;
	private Button confirmBtn;
	private TextView remindInfoView;
	/**
	 * The caller's bundle becomes the arguments as is; it is expected to hold the new number under
	 * "phone".
	 */
	public static BindPhoneModifyMobileSuccFragment newInstance(Bundle bundle) {
		BindPhoneModifyMobileSuccFragment fragment = new BindPhoneModifyMobileSuccFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    phone = getArguments().getString("phone");
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// The cached view is reused and detached from any previous parent, since a view can have
		// only one parent.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			View root = inflater.inflate(R.layout.modify_phone_succ, container, false);
			confirmBtn = (Button) root.findViewById(R.id.confirm_btn);
			confirmBtn.setOnClickListener(this);
			remindInfoView = (TextView) root.findViewById(R.id.remind_info);
			remindInfoView.setText(XApplication.getXResource().getString(R.string.bind_new_phone_succ, phone));
			rootView = root;
		}
		return rootView;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.confirm_btn:
			// Closes the whole host activity rather than popping this fragment.
			getActivity().finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		// Reports lifecycle events to the instrumentation ActivityInfo, as the modify fragment
		// does.
		ActivityInfo.pauseActivity(this.getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getSimpleName());
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}


}
