/*
 * Lets a user write a notice for one circle and submits it through the join presenter. onCreate
 * reads the circle id from the arguments and builds the presenter. createContentView inflates the
 * editor and registers the fragment as its own text watcher, which keeps a character counter and
 * cuts input to 100 characters. publish checks the trimmed text before calling submitJoin, and the
 * presenter answers through onJoinSuccess or onJoinFailed, which show toasts.
 */
package cn.dradaria.neoshare.circle.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.circle.presenter.CircleJoinContract;
import cn.dradaria.neoshare.circle.presenter.CircleJoinPresenterImpl;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.view.ToastUtil;

public class EditCircleNoticeFragment extends NeoBaseFragment
                                   implements CircleJoinContract.CircleJoinView, TextWatcher {
	
	private TextView limitText;
	private EditText contentEditText;
	private String circleId;
	private CircleJoinContract.CircleJoinPresenter presenter;
	
	/**
	 * Stores the id under "circle_id", the key onCreate reads back; if the fragment is created
	 * without these arguments, getArguments() returns null and onCreate throws.
	 */
	public static EditCircleNoticeFragment newInstance(String circleId) {
		EditCircleNoticeFragment feedbackFragment = new EditCircleNoticeFragment();
		Bundle bundle = new Bundle();
		bundle.putString("circle_id", circleId);
		feedbackFragment.setArguments(bundle);
		return feedbackFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		circleId = getArguments().getString("circle_id");
		// Built in onCreate, so the presenter is set before any view exists and stays non-null for
		// onDestroyView and publish.
		CircleJoinPresenterImpl presenter = new CircleJoinPresenterImpl(this, getActivity());
		setPresenter(presenter);
	}
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.fragment_edit_circle_notice, container, false);
		limitText = (TextView) v.findViewById(R.id.tv_input_limit);
		contentEditText = (EditText) v.findViewById(R.id.et_circle_notice_content);
		// With the fragment as watcher, each edit runs onTextChanged and then afterTextChanged
		// below.
		contentEditText.addTextChangedListener(this);
		updateLimitText();
		return v;
	}
	
	private void
	updateLimitText() {
		int inputLength = 0;
		int inputMaxLength = 100;
		limitText.setText(getString(R.string.feedback_input_length_limit_format,
			inputLength, inputMaxLength));
	}
	
	@Override
	public void onDestroyView() {
		// The presenter is told before the superclass tears the view down.
		presenter.onUpdate();
		super.onDestroyView();
	}
	
	public void publish() {
		// Trimming means surrounding whitespace does not count toward the minimum: "  abcdefghij
		// " counts as 10.
		String content = contentEditText.getText().toString().trim();
		// The emoji check comes first, so text with an emoji gets the unsupported-character
		// message even when it is also too short.
		if (EmojiUtils.containsEmoji(content)) {
			ToastUtil.showToast(R.string.circle_notice_unsupport_character);
		} else if (content.length() < 15) {
			ToastUtil.showToast(R.string.not_reach_circle_notice_content_min_length);
		} else {
			// Only text that is emoji-free and at least 15 characters after trimming reaches here;
			// the watcher has already capped it at 100.
			presenter.submitJoin(circleId, content);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		int length = s.length();
		int inputMaxLength = 100; 
		// The shown count is clamped, so pasting 120 characters briefly reads 100 of 100 until
		// afterTextChanged truncates the text.
		limitText.setText(getString(R.string.feedback_input_length_limit_format,
			length > inputMaxLength ? inputMaxLength : length, inputMaxLength));
	}

	@Override
	public void afterTextChanged(Editable s) {
		//handle input is longer than limit max length 
		int inputMaxLength = 100; 
		// setText below fires this watcher again, but the new text is exactly 100 long, so this
		// branch does not run a second time.
		if (s.length() > inputMaxLength) {
			CharSequence newText = s.subSequence(0, inputMaxLength);
			contentEditText.setText(newText);
			// setText moves the cursor to the start, so it is put back at the end of the kept
			// text.
			contentEditText.setSelection(newText.length());
		}
	}

	@Override
	public boolean isAttached() {
		return isActivityAlive();
	}

	@Override
	public void setPresenter(CircleJoinContract.CircleJoinPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void onJoinSuccess() {
		ToastUtil.showToast(R.string.publish_circle_notice_succ);
		FragmentActivity activity = getActivity();
	
		// The notice list is refreshed only when the host is CircleNoticeActivity; in any other
		// host only the toast appears.
		if (activity != null && activity instanceof CircleNoticeActivity) {
			((CircleNoticeActivity) activity).refreshNoticeList();
		}
	}
	
	@Override
	public void onJoinFailed(String code) {
		// Comparing from the literal lets a null code reach the final generic failure toast
		// instead of throwing.
		if ("9000503".equals(code)) {
			ToastUtil.showToast(R.string.publish_circle_notice_times_reach_two_one_day);
		} else if ("9000504".equals(code)) {
			ToastUtil.showToast(R.string.publish_circle_notice_times_reach_two_one_day);
		} else if ("900005".equals(code)) {
			ToastUtil.showToast(R.string.no_permission_to_publis_circle_notice);
		} else if ("9000505".equals(code)) {
			ToastUtil.showToast(R.string.circle_notice_publish_error_invalid);
		} else {
			ToastUtil.showToast(R.string.publish_circle_notice_fail);
		}
	}
}
