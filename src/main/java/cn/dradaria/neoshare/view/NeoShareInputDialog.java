/*
 * Shows a modal input dialog with a title, a text field showing a hint and Cancel/Confirm buttons,
 * and hands confirmed text to a listener. showInputDialog packs the title, hint and length cap
 * into arguments; showDialog reuses a fragment already registered under its tag or creates one;
 * onCreate reads the arguments back; onCreateView binds them to the views. A text watcher cuts
 * input that goes over maxLength. Confirm passes non-empty text to the listener and dismisses.
 * onDestroyView drops the listener, so it has to be set again for any later view of the same
 * instance.
 */
package cn.dradaria.neoshare.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.KeyboardUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class NeoShareInputDialog extends DialogFragment implements View.OnClickListener{

    /**
     * View references are assigned in onCreateView and are null before it runs.
     */
    private TextView titleView;
    private EditText inputView;
    private TextView cancelView;
    private TextView confirmView;

    /**
     * Copied from the arguments in onCreate and pushed into the views by fillViews.
     */
    private String titleText;
    private String hintText;

    /**
     * Character cap enforced by textWatcher; it is 50 when the argument is absent.
     */
    private int maxLength;

    /**
     * Receives the confirmed text, which is never empty.
     */
    public interface OnInputListener{
        void onInputConfirmed(String info);
    }

    /**
     * Cleared in onDestroyView.
     */
    private OnInputListener inputListener;

    public void setOnInputListener(OnInputListener onInputListener){
        this.inputListener = onInputListener;
    }

    /**
     * The bundle keys written here must match the ones onCreate reads, or the dialog falls back to
     * its defaults.
     */
    public static NeoShareInputDialog showInputDialog(FragmentManager manager, String title,
                                                      String hint, int maxLength){
        Bundle args = new Bundle();
        args.putString("extra_title", title);
        args.putString("extra_hint", hint);
        args.putInt("extra_max_input_length", maxLength);
        return showDialog(manager, args);
    }

    /**
     * If a fragment is already registered under the tag, that instance is shown again with its old
     * arguments, and the args given here are ignored. The returned instance is the one the caller
     * should give a listener to.
     */
    public static NeoShareInputDialog showDialog(FragmentManager manager, Bundle args){
        NeoShareInputDialog dialog = (NeoShareInputDialog) manager.findFragmentByTag("NeoShareInputDialog");
        if (dialog == null) {
            dialog = newInstance(args);
        }
        dialog.show(manager, "NeoShareInputDialog");
        return dialog;
    }

    private static NeoShareInputDialog newInstance(Bundle args) {
        NeoShareInputDialog dialog = new NeoShareInputDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, which holds for instances built through newInstance. A
        // key that is missing or mapped to null yields "default".
        titleText = getArguments().getString("extra_title", "default");
        hintText = getArguments().getString("extra_hint", "default");
        maxLength = getArguments().getInt("extra_max_input_length", 50);
        ActivityInfo.endCreateFragment(getClass().getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the theme from getTheme and drops the title bar, so the title shows only in the
        // layout's tv_title.
        Dialog dialog = new Dialog(getActivity(), getTheme());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do not dismiss the dialog, so only the Cancel and Confirm handlers
        // close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.DailyBonusDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(getClass().getName());
        // Inflated with attachToRoot false because DialogFragment installs the returned view as
        // the dialog content itself.
        View rootView = inflater.inflate(R.layout.fragment_neoshare_input_dialog, container, false);
        titleView = (TextView)rootView.findViewById(R.id.tv_title);
        inputView = (EditText)rootView.findViewById(R.id.et_input);
        cancelView = (TextView)rootView.findViewById(R.id.btn_cancel);
        confirmView = (TextView)rootView.findViewById(R.id.btn_confirm);
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        // The watcher is added here and removed in onDestroyView, so each created view carries it
        // once.
        inputView.addTextChangedListener(textWatcher);
        fillViews();
        ActivityInfo.endTraceFragment(getClass().getName());
        return rootView;
    }

    private void fillViews() {
        titleView.setText(titleText);
        inputView.setHint(hintText);
    }

    /**
     * Removing this fragment before the base show re-adds it lets an instance already added
     * through showDialog be shown again without an already-added error. Any exception is printed
     * and swallowed, so a failed show returns normally with no dialog.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            //在每个add事务前增加一个remove事务
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch(v.getId()){
            case R.id.btn_cancel:
                // confirmView only serves as the anchor view for hiding the keyboard.
                KeyboardUtil.hideKeyboard(confirmView);
                dismiss();
                break;
            case R.id.btn_confirm:
                KeyboardUtil.hideKeyboard(confirmView);
                String info = inputView.getText().toString();
                // Empty text shows a toast and leaves the switch before dismiss(), keeping the
                // dialog open. Whitespace-only text such as "  " is not empty and passes.
                if(TextUtils.isEmpty(info)){
                    ToastUtil.showToast(R.string.neoshare_input_dialog_check);
                    break;
                }
                if (inputListener != null){
                    inputListener.onInputConfirmed(info);
                }
                dismiss();
                break;
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Over the cap, the text is replaced by its first maxLength chars, whatever position
            // the edit was made at. The setText call re-enters this watcher, but the new length
            // equals maxLength, so the nested call stops. Example: cap 50 and a paste that makes
            // 53 chars gives 50 chars with the cursor at 50.
            if (s.length() > maxLength){
                inputView.setText(s.subSequence(0, maxLength));
                inputView.setSelection(inputView.getText().length());
                ToastUtil.showToast(R.string.neoshare_dialog_max_comment);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the watcher from this view and drops the listener reference.
        inputView.removeTextChangedListener(textWatcher);
        inputListener = null;
    }

    /**
     * The ActivityInfo calls in this and the following lifecycle methods bracket the superclass
     * step for tracing and do not change dialog behaviour.
     */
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
