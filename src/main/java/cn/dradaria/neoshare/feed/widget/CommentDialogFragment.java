/*
 * A bottom-anchored dialog holding a CommentEditor that collects comment text, an optional photo
 * and users picked for @-mentions, and hands them to a CommentSubmitListener. newInstance() stores
 * the hint in the arguments, onCreateView() wires back-key dismissal and keyboard hiding and binds
 * the editor, and onResume() sizes the window and opens the keyboard. Choosing @ starts a picker
 * activity whose result is added to atUsers and inserted at the caret; sending submits everything
 * and dismisses, and dismiss() empties the editor first. The ActivityInfo calls bracket lifecycle
 * steps for tracing.
 */
package cn.dradaria.neoshare.feed.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.share.SelectAtPersonActivity;
import cn.dradaria.neoshare.utils.KeyboardUtil;
import cn.dradaria.neoshare.view.CommentEditor;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class CommentDialogFragment extends DialogFragment implements CommentEditor.OnAtPeopleListener , CommentEditor.OnEditorListener{
   
    private CommentEditor editor;
    /**
     * Created on the first picked user and only ever added to; it stays null when no user was
     * picked, and is passed to the submit listener as it is.
     */
    private ArrayList<AtUser> atUsers;
    private static final int SELECT_AT_USERS = 0x01;

    /**
     * Set by the host; without it onSend() only dismisses.
     */
    private CommentSubmitListener submitListener;

    public interface CommentSubmitListener {
        void onSubmit(String text, List<AtUser> atUsers, Photo photo);
    }

    /**
     * The hint travels in the arguments bundle so bindEditor() can read it back; a null or empty
     * hint falls back to a default string.
     */
    public static CommentDialogFragment newInstance(String hint) {
        Bundle args = new Bundle();
        args.putString("comment_hint", hint);
        
        CommentDialogFragment fragment = new CommentDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActivityInfo.startTraceFragment(getClass().getName());
        // Window features have to be requested before the dialog's content is set, so this happens
        // in onCreateView() before the view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key closes through this class's dismiss(), so the editor is cleared;
                // returning true stops the dialog's own back handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        
        getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                
                // The keyboard is hidden only while the fragment still has a view.
                if (getView() != null) {
                    KeyboardUtil.hideKeyboard(getView());
                }
            }
        });
        View view = inflater.inflate(R.layout.layout_card_comment_bar, container, false);
        bindEditor(view);
        ActivityInfo.endTraceFragment(getClass().getName());
        return view;
    }
    
    public void setSubmitListener(CommentSubmitListener listener) {
        submitListener = listener;
    }

    private void bindEditor(View view) {
        editor = (CommentEditor) view.findViewById(R.id.comment_editor);

        String hint = getArguments().getString("comment_hint");
        if (TextUtils.isEmpty(hint)) {
            editor.setHint(R.string.i_want_to_comment);
        } else {
            editor.setHint(hint);
        }
        editor.setOnEditorListener(this);
        editor.setOnAtPeopleListener(this);
        
        editor.requestFocus();
        // Places the caret after any existing text.
        editor.getEditor().setSelection(editor.getContentText().length());
    }
    
    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Full-width, content-height window pinned to the bottom with no dimming and a transparent
        // background; ADJUST_RESIZE lets the soft keyboard resize the window so the editor stays
        // above it.
        params.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        params.dimAmount = 0;
        window.setAttributes(params);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setBackgroundDrawable(new ColorDrawable(0));
        
        // Focus and keyboard are posted to the editor's message queue, so they run after this
        // resume pass and in posting order: focus first, then the keyboard.
        editor.getEditor().post(new Runnable() {
            @Override
            public void run() {
                editor.getEditor().requestFocus();
                
            }
        });
        editor.getEditor().post(new Runnable() {
            @Override
            public void run() {
                KeyboardUtil.showKeyboard(editor.getEditor());
            }
        });
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }
    
    @Override
    public void show(FragmentManager manager, String tag) {
        // An IllegalStateException from showing is caught and ignored, so in that case the dialog
        // is simply not shown.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException exception) {
        }
    }
    
    @Override
    public void dismiss() {
        // Every dismissal through this class clears the editor, including after a send and on the
        // back key.
        editor.clearContent();
        super.dismiss();
    }

    @Override
    public void onAtPeople() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent();
            intent.setClass(activity.getApplicationContext(), SelectAtPersonActivity.class);
            // The caret position goes to the picker as "index"; its result comes back to
            // onActivityResult() under SELECT_AT_USERS.
            intent.putExtra("index", editor.getSelectionStart());
            startActivityForResult(intent, SELECT_AT_USERS);
        }
    }

    @Override
    public void onSend(String text, Photo photo) {
        if (submitListener != null) {
            // Text and photo come from the editor; atUsers holds every user picked since this
            // fragment was created.
            submitListener.onSubmit(text, atUsers, photo);
        }
        dismiss();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks change nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_AT_USERS:
                    if (atUsers == null) {
                        atUsers = new ArrayList<>();
                    }
    
                    // Each pick adds one entry, so picking the same user twice yields two entries.
                    atUsers.add(new AtUser(data.getStringExtra("userId"), data
                            .getStringExtra("nickName")));
                    String atText = null;
                    if (!TextUtils.isEmpty(editor.getHint()) && editor.getHint().endsWith("@")) {
                        atText = "" + data.getStringExtra("nickName") + " ";
                    } else {
                        atText = "" + data.getStringExtra("nickName") + " ";
                    }
    
                    // A negative selection start means there is no caret, so the name is added at
                    // the end.
                    int index = editor.getSelectionStart();
                    if (index >= 0) {
                        editor.insertText(index, atText);
                    } else {
                        editor.appendText(atText);
                    }
    
                    // After 500 ms the keyboard is reopened and focus put back on the editor once
                    // the dialog is in front again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            KeyboardUtil.showKeyboard(editor.getEditor());
                            editor.getEditor().requestFocus();
                            
                        }
                    }, 500);
                    break;
    
                default:
                    break;
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startCreateFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        ActivityInfo.endCreateFragment(getClass().getName());
    }
    
    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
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
