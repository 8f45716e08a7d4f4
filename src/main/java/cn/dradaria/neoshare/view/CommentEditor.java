/*
 * Builds the comment footer: a text box, an emoji panel, a photo attachment preview, a quick-reply
 * snippet row and a send button. One shared click listener and the EditText touch handler move
 * between TEXT, EMOJI and PHOTO modes through setMode, which sets the keyboard and both panels
 * together so only one input surface shows. Sending only hands the text and the attached photo to
 * OnEditorListener, and the caller does the posting. Attaching a photo first runs a server check
 * (ReplyRequest), then opens a selection screen whose result comes back as a broadcast while the
 * view is attached. currentMode, selectedPhoto and requestCall are the state shared by these
 * paths.
 */
package cn.dradaria.neoshare.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.CommentPhotoSelectionActivity;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.NetworkException;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.photo.ReplyRequest;
import cn.dradaria.neoshare.profile.view.MedalInfoWebViewActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.DialogUtils;
import cn.dradaria.neoshare.utils.KeyboardUtil;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.SmileyUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.view.emoji.EmojiLayout;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * This class provides editor implementation for comment and send comment.
 */
@Instrumented
public class CommentEditor extends LinearLayout implements View.OnTouchListener, CommentSnippetView.SnippetListener {
    private static final String TAG = CommentEditor.class.getSimpleName();

    private Context context;
    private View footerView;
    private OnAtPeopleListener atPeopleListener;
    private OnEditorListener editorListener;
    private View atPeopleView;
    /**
     * Drives the mode button toggle and the touch handling; only setMode and resetMode change it,
     * so it stays in step with which panel is visible.
     */
    private Mode currentMode = Mode.TEXT;
    public ImageView modeButton;
    public TextView sendButton;
    private EditText editText;
    public EmojiLayout emojiLayout;
    private boolean editing;
    private LinearLayout editorLayout;
    /**
     * Holds the in-flight photo check so a new tap or detaching from the window can cancel it; at
     * most one is kept.
     */
    private ApiRequest requestCall;
    /**
     * Photo attached to the pending comment. The broadcast receiver sets it, and the delete button
     * or resetMode(true) clears it. It is passed to onSend as it stands, and may be null.
     */
    private Photo selectedPhoto;
    private View photoContainer;
    private ImageView selectedPhotoView;
    private ImageView photoDeleteButton;
    private ImageView selectPhotoButton;
    private PhotoReceiver photoReceiver;
    private LinearLayout addCommentLayout;
    public CommentSnippetView snippetView;
    private OnEditorPopListener popListener;

    /**
     * One listener serves the mode button, photo button, at-people view, send button and photo
     * delete button, and dispatches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, CommentEditor.class);
            switch (v.getId()) {
            // The mode button toggles. From EMOJI or PHOTO it returns to TEXT with the keyboard,
            // and from TEXT it opens the emoji panel.
            case R.id.comment_mode:
                if (currentMode == Mode.PHOTO) {
                    setMode(Mode.TEXT);
                } else if (currentMode == Mode.EMOJI) {
                    setMode(Mode.TEXT);
                } else if (currentMode == Mode.TEXT) {
                    setMode(Mode.EMOJI);
                }
                break;
            case R.id.select_photo:
                // Each guarded action here runs only when AccountPrefs.checkLoginAndNotify returns
                // false.
                if (!AccountPrefs.checkLoginAndNotify(null)) {
                    // When an external send-photo listener is set it takes over completely, and
                    // the credit notice, server check and photo panel below are bypassed.
                    if (sendPhotoListener != null) {
                        sendPhotoListener.onSendPhoto();
                    } else {
                        // A tap while the photo panel is already visible does nothing. When a
                        // photo is already chosen, the tap just reopens the panel instead of
                        // asking the server again.
                        if (photoContainer.getVisibility() != View.VISIBLE) {
                            if (selectedPhoto == null) {
                                checkPhotoCommentCredit();
                            } else {
                                setMode(Mode.PHOTO);
                            }
                        }
                    }
                }
                break;
            case R.id.at_people:
                if (atPeopleListener != null) {
                    if (!AccountPrefs.checkLoginAndNotify(null)) {
                        atPeopleListener.onAtPeople();
                    }
                }
                break;
            case R.id.add_comment_send:
                if (!AccountPrefs.checkLoginAndNotify(null)) {
                    // Blank or whitespace-only text never reaches onSend, even when a photo is
                    // attached.
                    if (!TextUtils.isEmpty(editText.getText().toString().trim())
                            && editorListener != null) {
                        String content;
                        // The two stock hints are placeholders and are dropped. Any other hint is
                        // taken as a reply prefix and prepended: hint "Reply @user: " with text
                        // "hi" sends "Reply @user: hi".
                        if (XApplication.getXResource().getString(R.string.i_want_to_comment)
                                .equals(editText.getHint())) {
                            content = editText.getText().toString();
                        } else if (XApplication.getXResource()
                                .getString(R.string.comment_som_words).equals(editText.getHint())) {
                            content = editText.getText().toString();
                        } else {
                            content = editText.getHint() + editText.getText().toString();
                        }
                        editorListener.onSend(content, selectedPhoto);
                    }
                }
                break;
            case R.id.comment_photo_delete:
                // Deleting goes through showCommentPhoto(null), which restores the photo button
                // icon and returns to TEXT mode with the keyboard.
                selectedPhoto = null;
                showCommentPhoto(selectedPhoto);
                break;
            default:
                break;
            }
        }
    };
    /**
     * Caps the comment at 200 characters and colours the send button by whether there is non-blank
     * text.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String content = s.toString();
            // Overlong text is cut to its first 200 characters, for example 205 characters after a
            // paste. Smiley codes are re-rendered as images and the cursor moves to the end. The
            // setText call fires this watcher again with 200 characters, which passes this check
            // and only updates the colour.
            if (content.length() > 200) {
                String truncated = content.substring(0, 200);
                SpannableString spannable = new SpannableString(truncated);
                SmileyUtils.replaceSmileys(getContext(), spannable, editText.getTextSize());
                editText.setText(spannable);
                editText.setSelection(truncated.length());
                ToastUtil.showToast(R.string.tip_comment_exceed);
            }
            // The colour is only a cue; the send click checks for blank text again on its own.
            if (TextUtils.isEmpty(content.trim())) {
                sendButton.setTextColor(XApplication.getContext().getResources()
                        .getColor(R.color.c362828));
            } else {
                sendButton.setTextColor(XApplication.getContext().getResources()
                        .getColor(R.color.cff4e4e));
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {

        }

    };

    public CommentEditor(Context context) {
        super(context);
        init(context);
    }

    public CommentEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommentEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates comment_footer into this view and wires every child. Later methods assume these
     * fields are non-null, which is why every constructor calls this.
     */
    private void init(Context context) {
        this.context = context;
        footerView = LayoutInflater.from(this.context)
                .inflate(R.layout.comment_footer, this);
        addCommentLayout = (LinearLayout) footerView.findViewById(R.id.add_comment_layout);
        snippetView = (CommentSnippetView) footerView.findViewById(R.id.view_snippet);
        snippetView.setListener(this);
        editorLayout = (LinearLayout) footerView.findViewById(R.id.editor);
        selectPhotoButton = (ImageView) footerView.findViewById(R.id.select_photo);
        selectPhotoButton.setOnClickListener(clickListener);
        modeButton = (ImageView) footerView.findViewById(R.id.comment_mode);
        modeButton.setOnClickListener(clickListener);
        atPeopleView = footerView.findViewById(R.id.at_people);
        atPeopleView.setOnClickListener(clickListener);
        editText = (EditText) footerView.findViewById(R.id.add_comment_edit);
        editText.setOnTouchListener(this);
        editText.addTextChangedListener(textWatcher);
        sendButton = (TextView) footerView.findViewById(R.id.add_comment_send);
        sendButton.setOnClickListener(clickListener);
        emojiLayout = (EmojiLayout) footerView.findViewById(R.id.smiley_panel);
        // The emoji panel writes its picks straight into this EditText.
        emojiLayout.setEditText(editText);
        photoContainer = footerView.findViewById(R.id.photo_container);
        selectedPhotoView = (ImageView) footerView.findViewById(R.id.selected_comment_photo);
        photoDeleteButton = (ImageView) footerView.findViewById(R.id.comment_photo_delete);
        photoDeleteButton.setOnClickListener(clickListener);
        // Returning true consumes every touch on the footer, so taps on its empty areas don't fall
        // through to views behind the editor.
        footerView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }

        });
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public String getHint() {
        return (String) editText.getHint();
    }

    public void setHint(int hint) {
        editText.setHint(hint);
    }

    public void setContentText(String content) {
        editText.setText(content);
    }

    /**
     * Smiley codes in content are shown as images sized to the current text size.
     */
    public void setContentWithEmojiText(String content) {
        SpannableString sp = new SpannableString(content);
        sp = SmileyUtils.replaceSmileys(getContext(), sp, editText.getTextSize());
        editText.setText(sp);
    }

    /**
     * position is a character offset into the current text, for example from getSelectionStart; an
     * offset past the end makes Editable.insert throw. Focus is requested so typing continues at
     * the editor.
     */
    public void insertText(int position, String text) {
        editText.getText().insert(position, text);
        editText.requestFocus();
    }

    public int getSelectionStart() {
        return editText.getSelectionStart();
    }

    public void moveCursorToEnd() {
        editText.setSelection(editText.getText().length());
    }

    public void appendText(String text) {
        editText.append(text);
        editText.requestFocus();
    }

    public String getContentText() {
        return editText.getText().toString();
    }

    /**
     * Whether the user is writing a comment: the screen sets it when the soft keyboard comes up.
     */
    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /**
     * isShown also requires every ancestor to be visible, so a panel inside a hidden parent counts
     * as not shown.
     */
    public boolean isPanelShown() {
        return emojiLayout.isShown() || photoContainer.isShown();
    }

    public View getInputRectView() {
        return editorLayout;
    }

    public boolean isEmojiMode() {
        return currentMode == Mode.EMOJI;
    }

    /**
     * resetMode(true) closes the panels and drops any attached photo before the keyboard is shown.
     */
    public void focusAndShowKeyboard() {

        resetMode(true);
        editText.requestFocus();
        KeyboardUtil.showKeyboard(editText);
    }

    /**
     * Returns to TEXT mode with the keyboard hidden, unlike setMode(TEXT), which shows it. With
     * includePhoto false the attached photo is kept and the photo container keeps its current
     * visibility.
     */
    public void resetMode(boolean includePhoto) {
        modeButton.setImageResource(R.drawable.ic_comment_emotion);
        currentMode = Mode.TEXT;
        KeyboardUtil.hideKeyboard(editText);
        emojiLayout.setVisibility(View.GONE);
        if (includePhoto) {
            photoContainer.setVisibility(View.GONE);
            selectPhotoButton.setImageResource(R.drawable.comment_select_photo);
            selectedPhoto = null;
        }
    }

    /**
     * posY is a raw screen coordinate. A touch above the editor's top edge closes an open panel or
     * the keyboard, and also discards the attached photo. For example, with the editor top at
     * y=1500 and the emoji panel open, a tap at y=900 returns true. The method returns true only
     * when something was closed, so the caller can consume the tap.
     */
    public boolean handleTouchOutside(float posY) {
        boolean consumed = false;
        int[] location = new int[2];
        getLocationOnScreen(location);
        if (posY < location[1]) {
            if (emojiLayout.getVisibility() == View.VISIBLE
                    || photoContainer.getVisibility() == View.VISIBLE) {
                consumed = true;
            } else if (KeyboardUtil.hideKeyboard(editText)) {
                consumed = true;
            }
            if (consumed) {
                resetMode(true);
            }
        }
        return consumed;

    }

    /**
     * Clearing the hint too means a later send uses the raw text: "" matches neither stock hint,
     * so the content becomes "" + text.
     */
    public void clearContent() {
        editText.setText("");
        editText.setHint("");
    }

    public EditText getEditor() {
        return editText;
    }

    public void setOnEditorListener(OnEditorListener listener) {
        editorListener = listener;

    }

    public void setOnAtPeopleListener(OnAtPeopleListener listener) {
        atPeopleListener = listener;

    }

    public void hideAtPeople() {
        if (atPeopleView != null) {
            atPeopleView.setVisibility(View.GONE);
        }
    }

    /**
     * The snippet row is removed from the layout for good, and setSnippetVisible cannot bring it
     * back afterwards.
     */
    public void removeSnippetView() {
        addCommentLayout.removeView(snippetView);
    }

    public void setSnippetVisible(boolean visible) {
        if (visible) {
            snippetView.setVisibility(View.VISIBLE);
        } else {
            snippetView.setVisibility(View.GONE);
        }
    }

    public interface OnAtPeopleListener {
        public void onAtPeople();
    }

    public interface OnEditorListener {
        public void onSend(String editorText, Photo selectedPhoto);
    }

    private enum Mode {
        TEXT, EMOJI, PHOTO
    }

    /**
     * Applies a mode in one step: the mode button icon, the keyboard, and which of the emoji panel
     * and photo container shows. PHOTO and EMOJI hide the keyboard so the panel takes its place;
     * TEXT hides both panels and shows the keyboard.
     */
    private void setMode(Mode mode) {
        currentMode = mode;
        if (mode == Mode.PHOTO) {
            modeButton.setImageResource(R.drawable.comment_keyboard);
            KeyboardUtil.hideKeyboard(editText);
            editText.requestFocus();
            emojiLayout.setVisibility(View.GONE);
            photoContainer.setVisibility(View.VISIBLE);
        } else if (mode == Mode.EMOJI) {
            modeButton.setImageResource(R.drawable.comment_keyboard);
            editText.requestFocus();
            KeyboardUtil.hideKeyboard(editText);
            emojiLayout.setVisibility(View.VISIBLE);
            photoContainer.setVisibility(View.GONE);
        } else if (mode == Mode.TEXT) {
            modeButton.setImageResource(R.drawable.ic_comment_emotion);
            editText.requestFocus();
            KeyboardUtil.showKeyboard(editText);
            emojiLayout.setVisibility(View.GONE);
            photoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a notice dialog before the server check unless the user earlier ticked its check box;
     * that choice is stored under key, defaulting to true. The positive button saves the tick and
     * proceeds, and the negative button does nothing. With no current activity, neither the dialog
     * nor the request happens.
     */
    private void checkPhotoCommentCredit() {
        NeoLog.info(TAG, "checkUserCanSendPhotoComment");
        final String key = "key_photo_comment_credit_notice";
        boolean showCreditNotice = SecurePrefs.getPrivateBoolean(getContext(), key, true);
        if (showCreditNotice) {
            Activity activity = ActivityStack.getInstance().getCurrentActivity();
            if (activity != null) {
                String pos = activity.getString(android.R.string.ok);
                String neg = activity.getString(R.string.cancel);
                View creditNotice = LayoutInflater.from(activity).inflate(R.layout.photo_comment_credit_notice, null);
                final CheckBox checkBox = (CheckBox) creditNotice.findViewById(R.id.check_box);
                DialogUtils.newViewButtonDialog(activity, creditNotice, pos, neg,
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                CrashTrail.getInstance().onClickEventEnter(v, CommentEditor.class);
                                if (checkBox.isChecked()) {
                                    SecurePrefs.putPrivateBoolean(getContext(), key, false);
                                }
                                requestPhotoComment();
                            }
                        }, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                CrashTrail.getInstance().onClickEventEnter(v, CommentEditor.class);
                            }
                        });
            }
        } else {
            requestPhotoComment();
        }
    }

    /**
     * Cancels any earlier request so only the latest reply is handled. On success it opens
     * CommentPhotoSelectionActivity from the current activity; the chosen photo arrives later
     * through PhotoReceiver, not as a result here.
     */
    private void requestPhotoComment() {
        if (requestCall != null) {
            requestCall.cancel();
        }
        requestCall = new ReplyRequest(new ResultCallback() {

            @Override
            public void onSuccess(Object result) {
                handleReply((ApiResponse<Void>) result);
            }

            public void handleReply(ApiResponse<Void> response) {
                if (response != null) {
                    if (response.isSuccess()) {
                        Activity activity = ActivityStack.getInstance().getCurrentActivity();
                        if (activity != null) {
                            Intent intent = new Intent(activity, CommentPhotoSelectionActivity.class);
                            intent.putExtra("show_origin_box", false);
                            activity.startActivity(intent);
                        }
                    } else if ("9020".equals(response.getMessage())) {
                        final Activity activity = ActivityStack.getInstance().getCurrentActivity();
                        if (activity != null) {
                            String pos = activity.getString(R.string.make_credit);
                            String neg = activity.getString(R.string.cancel);
                            View content = LayoutInflater.from(activity).inflate(
                                    R.layout.forbidden_photo_comment, null);
                            DialogUtils.newViewButtonDialog(activity, content, pos, neg,
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            CrashTrail.getInstance().onClickEventEnter(v, CommentEditor.class);
                                            activity.startActivity(new Intent(activity,
                                                    MedalInfoWebViewActivity.class));
                                        }
                                    }, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            CrashTrail.getInstance().onClickEventEnter(v, CommentEditor.class);
                                        }
                                    });
                        }
                    }
                }
            }

            @Override
            public void onFail(NetworkException e) {

            }

        });
        requestCall.execute();
    }

    /**
     * Registered on each attach and unregistered in onDetachedFromWindow, so photo selections only
     * reach an attached editor.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        NeoLog.info(TAG, "onAttachedToWindow");
        photoReceiver = new PhotoReceiver();
        getContext().registerReceiver(photoReceiver,
                new IntentFilter("cn.dradaria.action.selected_comment_photo"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NeoLog.info(TAG, "onDetachedFromWindow");
        if (photoReceiver != null) {
            getContext().unregisterReceiver(photoReceiver);
        }
        // Cancelling on detach keeps the reply callback from opening screens after the editor is
        // gone.
        if (requestCall != null) {
            requestCall.cancel();
            requestCall = null;
        }
    }

    /**
     * Reads the Photo parcelable from the "photo_detail" extra, stores it as the attachment and
     * shows it. A missing extra leads showCommentPhoto to reset to text mode.
     */
    private class PhotoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cn.dradaria.action.selected_comment_photo".equals(intent.getAction())) {
                selectedPhoto = intent.getParcelableExtra("photo_detail");
                showCommentPhoto(selectedPhoto);
            }
        }

    };

    /**
     * Uses the compressed local file when the photo is flagged as compressed, else its url.
     * inJustDecodeBounds reads only the image size, with no pixel memory, to size the preview.
     */
    private void showCommentPhoto(Photo photo) {
        if (photo != null) {
            String path;
            if (photo.getCompress()) {
                path = photo.getCompressLocalPath();
            } else {
                path = photo.getUrl();
            }
            NeoLog.info(TAG, "showCommentPhoto:" + path);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactoryInstrumentation.decodeFile(path, opts);
            int width = opts.outWidth;
            int height = opts.outHeight;
            // The preview width keeps the image's aspect ratio at a height of 150dp. At density 2,
            // tw=300, and a 1200x800 image gives 1200*300/800 = 450px. When the bounds can't be
            // read, the height is not positive, th stays 0 and the width is left unchanged.
            int tw = CommonUtils.dipToPx(getContext(), 150.0F);
            int th = 0;
            if (tw > 0 && height > 0) {
                th = width * tw / height;
            }
            if (th > 0) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectedPhotoView
                        .getLayoutParams();
                layoutParams.width = th;
                selectedPhotoView.setLayoutParams(layoutParams);
            }
            ImageLoader.INSTANCE.displayImage(getContext(), selectedPhotoView, path, null, null);
            // The changed icon marks that a photo is attached, and PHOTO mode then shows the
            // preview.
            selectPhotoButton.setImageResource(R.drawable.ic_comment_pic_selected);
            setMode(Mode.PHOTO);
        } else {
            selectPhotoButton.setImageResource(R.drawable.comment_select_photo);
            selectPhotoButton.setOnClickListener(clickListener);
            setMode(Mode.TEXT);
        }
    }

    /**
     * A tapped snippet is appended at the end regardless of the cursor, and the watcher's
     * 200-character cap still applies.
     */
    @Override
    public void onSnippetSelected(String str) {
        editText.append(str);
    }

    public void setOnEditorPopListener(OnEditorPopListener listener) {
        this.popListener = listener;
    }

    public interface OnEditorPopListener {
        public void onEditorPop();
    }

    /**
     * Attached to the EditText. On finger up or cancel it notifies popListener and switches from
     * EMOJI or PHOTO to TEXT, so the keyboard replaces the panel.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (popListener != null) {
                popListener.onEditorPop();
            }
            if (currentMode == Mode.EMOJI || currentMode == Mode.PHOTO) {
                setMode(Mode.TEXT);
            }
            break;
        }
        // Returning false lets the EditText still handle the touch itself, for the cursor and
        // focus.
        return false;
    }

    /**
     * When set, this replaces the built-in photo flow on the photo button (see clickListener).
     */
    private OnSendPhotoListener sendPhotoListener;

    public void setOnSendPhotoClickListener(OnSendPhotoListener sendPhotoListener) {
        this.sendPhotoListener = sendPhotoListener;
    }

    public interface OnSendPhotoListener {
        public void onSendPhoto();
    }
}
