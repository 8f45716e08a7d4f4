/*
 * Account-deletion screen that collects a reason and an optional contact, then sends them as a
 * feedback upload. The host calls onDeleteClicked, which shows a confirmation dialog built on
 * first use. Its confirm button runs submitFeedback, which validates the input, shows a loading
 * dialog and sends a PublishRequest. A successful response logs the user out and goes to the login
 * screen. Every response or failure hides the loading dialog. The fragment watches its own reason
 * field, keeping a live count and a hard limit of 400 characters.
 */
package cn.dradaria.neoshare.profile.view;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.base.NeoBaseFragment;
import cn.dradaria.neoshare.constants.ApiConfig;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request2.PublishRequest;
import cn.dradaria.neoshare.presentation.widget.ExpansionDialogFragment;
import cn.dradaria.neoshare.presentation.widget.LoadingProgressDialog;
import cn.dradaria.neoshare.profile.model.Feedback;
import cn.dradaria.neoshare.profile.model.FeedbackUploadInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ContactValidator;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class DeleteAccountFragment extends NeoBaseFragment implements TextWatcher {

    /**
     * debug tag.
     */
    private static final String TAG = DeleteAccountFragment.class.getSimpleName();

    private TextView titleText;
    private TextView subTitleText;
    private TextView inputLimitText;
    private EditText feedbackInput;
    private EditText contactInput;
    private TextView editHintText;
    private TextView clickHintText;
    private TextView hintMessageText;

    /**
     * Created on the first showLoading and reused afterwards; hideLoading does nothing before
     * that.
     */
    private LoadingProgressDialog loadingDialog;

    /**  model for feedback info. */
    private FeedbackUploadInfo feedbackModel;
    /** feedback bean. */
    private Feedback feedback;

    /** expansion dialog. */
    private ExpansionDialogFragment expansionDialog;

    /**
     * The Feedback given here must be non-null, because onCreate logs it and populateViews reads
     * from it.
     */
    public static DeleteAccountFragment newInstance(Feedback feedback) {
        DeleteAccountFragment fragment = new DeleteAccountFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_feedback", feedback);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Reads the Feedback stored by newInstance; the toString call fails when the argument is
        // missing.
        feedback = args.getParcelable("key_feedback");
        NeoLog.debug(TAG, feedback.toString());
    }

    /**
     * Registers this fragment as the reason field's watcher, then populateViews sets the initial
     * title, counter and hint texts.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.fragment_delete_account_layout,
                container, false);
        titleText = (TextView) contentView.findViewById(R.id.tv_title);
        subTitleText = (TextView) contentView.findViewById(R.id.tv_sub_title);
        feedbackInput = (EditText) contentView.findViewById(R.id.et_feedback_content);
        feedbackInput.addTextChangedListener(this);
        contactInput = (EditText) contentView.findViewById(R.id.et_contact);
        inputLimitText = (TextView) contentView.findViewById(R.id.tv_input_limit);
        editHintText = (TextView) contentView.findViewById(R.id.tv_edit_hint);
        clickHintText = (TextView) contentView.findViewById(R.id.tv_click_hint);
        hintMessageText = (TextView) contentView.findViewById(R.id.tv_hint_msg);
        populateViews();
        return contentView;
    }

    private void populateViews() {
        // Title and subtitle come from the contact-info and image-url fields of the Feedback
        // argument.
        titleText.setText(feedback.getContactInfo());
        subTitleText.setText(feedback.getImgUrls());
        // The counter starts at 0 of 400; onTextChanged keeps it current as the user types.
        inputLimitText.setText(getString(R.string.feedback_input_length_limit_format, 0, 400));
        showEditHint();
        showHintMessage();
        showClickHint();
    }

    /**
     * Builds the edit hint from three strings, with the first and last in red and the middle one
     * plain.
     */
    private void showEditHint() {
        // delete_account_hint_zhu  delete_account_hint_word1  delete_account_hint_word2
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        String zhu = getString(R.string.delete_account_hint_zhu);
        ForegroundColorSpan coloredSpan = new ForegroundColorSpan(
                ContextCompat.getColor(getContext(), R.color.ff4e4e));
        stringBuilder.append(zhu);
        // INCLUSIVE_EXCLUSIVE keeps text appended right after the prefix, such as word1, out of
        // the red span.
        stringBuilder.setSpan(coloredSpan, 0, zhu.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        String word1 = getString(R.string.delete_account_hint_word1);
        stringBuilder.append(word1);

        String word2 = getString(R.string.delete_account_hint_word2);
        ForegroundColorSpan coloredSpan2 = new ForegroundColorSpan(
                ContextCompat.getColor(getContext(), R.color.ff4e4e));
        // startPos is taken before appending, so the span covers exactly word2.
        int startPos = stringBuilder.length();
        stringBuilder.append(word2);
        stringBuilder.setSpan(coloredSpan2, startPos, stringBuilder.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        editHintText.setText(stringBuilder);
    }

    /**
     * Formats the message template with part1 and bolds part1 where it first appears in the
     * result. The template must contain part1's placeholder: with no match, indexOf gives -1 and
     * the span range is invalid.
     */
    private void showHintMessage() {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        String part1 = getString(R.string.delete_accout_hint_msg_part1);
        String totalMes = String.format(getString(R.string.delete_account_hint_msg), part1);
        int start1 = totalMes.indexOf(part1);
        int end1 = start1 + part1.length();
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        stringBuilder.append(totalMes);
        stringBuilder.setSpan(boldSpan, start1, end1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        hintMessageText.setText(stringBuilder);
    }

    /**
     * Plain word3 followed by word2 in red, the same red that word2 has in the edit hint.
     */
    private void showClickHint() {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        String word3 = getString(R.string.delete_account_hint_word3);
        stringBuilder.append(word3);

        String word2 = getString(R.string.delete_account_hint_word2);
        int startPos = stringBuilder.length();
        stringBuilder.append(word2);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                ContextCompat.getColor(getContext(), R.color.ff4e4e));
        stringBuilder.setSpan(colorSpan, startPos, stringBuilder.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        clickHintText.setText(stringBuilder);
    }

    /**
     * Builds the confirmation dialog once and reuses it. Back presses and outside touches are
     * disabled, so it closes only through its cancel and confirm buttons.
     */
    private void ensureExpansionDialog() {
        if (expansionDialog == null) {
            View customView = LayoutInflater.from(getContext()).inflate(
                    R.layout.dialog_account_cancelation_layout, null);
            expansionDialog = new ExpansionDialogFragment.ExpansionDialogFragmentBuilder(getContext())
                    .setCustomView(customView).setCancelable(false)
                    .setWindowFeature(Window.FEATURE_NO_TITLE).setCanceledOnTouchOutside(false).build();
            View cancelView = customView.findViewById(R.id.cancel);
            View confirmView = customView.findViewById(R.id.ok);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CrashTrail.getInstance().onClickEventEnter(view, DeleteAccountFragment.class);
                    // Dismisses only when the dialog window is actually on screen.
                    if (expansionDialog != null && expansionDialog.getDialog() != null
                            && expansionDialog.getDialog().isShowing()) {
                        expansionDialog.dismiss();
                    }
                }
            });
            confirmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, DeleteAccountFragment.class);
                    if (expansionDialog != null && expansionDialog.getDialog() != null
                            && expansionDialog.getDialog().isShowing()) {
                        expansionDialog.dismiss();
                    }
                    // The dialog is dismissed before validation. If validation fails, the toast
                    // shows with the dialog already closed, and the user must press delete again.
                    submitFeedback();
                }
            });
        }
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingProgressDialog();
        }
        // Shown on the fragment's own FragmentManager; the same instance is reused across
        // submissions.
        loadingDialog.showWithDefaultTag(getFragmentManager());
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void showConfirmDialog() {
        // Skipped when the fragment is detached; the cast requires the host context to be a
        // FragmentActivity.
        if (isAdded()) {
            ensureExpansionDialog();
            expansionDialog.showWithDefaultTag(((FragmentActivity) getContext()).getSupportFragmentManager());
        }
    }

    /**
     * Entry point for the host's delete action; nothing is sent until the confirmation is
     * accepted.
     */
    public void onDeleteClicked() {
        showConfirmDialog();
    }

    /**
     * validates the input and sends the account deletion feedback to the server.
     */
    private void submitFeedback() {
        // Checks run in order, and the first failure shows its toast and stops without showing the
        // loading dialog: an empty trimmed reason, a reason containing emoji, then a contact that
        // is neither empty nor a phone number nor an email. For example, contact text abc is
        // rejected while an empty contact passes. A new FeedbackUploadInfo is built on every call.
        feedbackModel = new FeedbackUploadInfo();
        feedbackModel.setType(feedback.getContent());

        String feedbackContent = feedbackInput.getText().toString().trim();
        if (TextUtils.isEmpty(feedbackContent)) {
            ToastUtil.showToast(R.string.feedback_input_tip);
        } else {
            if (EmojiUtils.containsEmoji(feedbackContent)) {
                ToastUtil.showToast(R.string.feedback_unsupported_character);
            } else {
                feedbackModel.setContent(feedbackContent);
                String contactInfo = contactInput.getText().toString().trim();
                if (!TextUtils.isEmpty(contactInfo) && !ContactValidator.isPhoneNumber(contactInfo)
                        && !ContactValidator.isEmail(contactInfo)) {
                    ToastUtil.showToast(R.string.feedback_input_contact_tip);
                } else {
                    feedbackModel.setContactInfo(contactInfo);
                    // The device string joins Build.MANUFACTURER and Build.MODEL with an
                    // underscore.
                    String phoneModel = Build.MANUFACTURER + "_" + Build.MODEL;
                    feedbackModel.setPhoneModel(phoneModel);
                    feedbackModel.setApkDetailVersion(ApiConfig.accessToken);
                    NeoLog.debug(TAG, feedbackModel.toString());
                    // Loading is shown before the request starts, and sendFeedback hides it on
                    // every outcome.
                    showLoading();
                    sendFeedback(feedbackModel);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The success result is cast to ApiResponse<Void>. A response whose isSuccess is false is
     * reported with the same network-error toast as a transport failure.
     */
    private void sendFeedback(FeedbackUploadInfo model) {
        new PublishRequest(model, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                handleResult((ApiResponse<Void>) response);
            }

            @Override
            public void onFail(NetworkException error) {
                error.printStackTrace();
                ToastUtil.showToast(R.string.network_error);
                hideLoading();
            }

            void handleResult(ApiResponse<Void> response) {
                if (response.isSuccess()) {
                    // Logout and navigation need a live activity and are skipped if the fragment
                    // has been detached; the success toast still shows.
                    if (getActivity() != null) {
                        CommonUtils.logoutAndGoToLogin(getActivity());
                    }
                    ToastUtil.showToast(R.string.feedback_success_tip);
                } else {
                    ToastUtil.showToast(R.string.network_error);
                }
                hideLoading();
            }
        }).execute();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any typed text hides the edit hint. The counter is capped at 400, so pasting 405
        // characters briefly shows 400 of 400 until afterTextChanged trims the text.
        int inputLength = s.length();
        editHintText.setVisibility(inputLength > 0 ?
                View.GONE : View.VISIBLE);
        inputLimitText.setText(getString(R.string.feedback_input_length_limit_format,
                inputLength > 400 ? 400 : inputLength, 400));
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trims text beyond 400 characters and moves the cursor to the end. setText fires the
        // watcher again, but the text is then exactly 400 long, so the trim does not repeat.
        if (s.length() > 400) {
            CharSequence sequence = s.subSequence(0, 400);
            feedbackInput.setText(sequence);
            feedbackInput.setSelection(sequence.length());
        }
    }
}
