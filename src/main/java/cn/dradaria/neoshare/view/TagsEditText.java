/*
 * An EditText that treats coloured runs of text as single tags: topic spans, which are plain
 * ForegroundColorSpans wrapped in '#', and @user spans of type AtUserForegroundColorSpan. After
 * every text change a TextWatcher rebuilds the span offsets and user-name set. It also tells an
 * OnInputChangeListener when a '#' is typed or the topic span disappears. Selection changes push
 * the cursor out of any span, and a delete key press first selects a whole span so it is removed
 * in one go. A clipboard listener rewrites each copied clip as plain text, so pasting does not
 * bring tag styling back in.
 */
package cn.dradaria.neoshare.view;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.NeoLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TagsEditText extends ScrowViewEditText {

    private final static String TAG = TagsEditText.class.getSimpleName();
    private OnInputChangeListener inputListener;
    private ClipboardManager clipboard;
    /**
     * Start/end offsets of every ForegroundColorSpan in the text, rebuilt by refreshSpans;
     * onSelectionChanged and the delete key listener read it, so it only holds offsets valid for
     * the current text.
     */
    private List<SelectionModel> selectionSpans = new ArrayList<>();

    //@某⼥⽣ #北京互动活动#
    private HashMap<String, String> userTags = new HashMap<>();

    public TagsEditText(final Context context) {
        super(context);
        setupListeners();
    }

    public TagsEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    public TagsEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupListeners();
    }

    public void setOnInputChangeListener(OnInputChangeListener listener) {

        this.inputListener = listener;
    }

    /**
     * Called from onTextChanged on every edit, so both collections always reflect the text after
     * the latest change. userTags is keyed by the span's text, so two mentions of the same user
     * give one entry.
     */
    private void refreshSpans() {

        selectionSpans.clear();
        userTags.clear();
        // look for spans
        ForegroundColorSpan[] spans = getEditableText()
                .getSpans(0, getText().length(), ForegroundColorSpan.class);
        NeoLog.debug(TAG, "spans length: " + spans.length);
        for (ForegroundColorSpan span : spans) {
            int start = getEditableText().getSpanStart(span);
            int end = getEditableText().getSpanEnd(span);
            selectionSpans.add(new SelectionModel(start, end));
        }
        AtUserForegroundColorSpan[] atUserSpans = getEditableText()
                .getSpans(0, getText().length(), AtUserForegroundColorSpan.class);
        NeoLog.debug(TAG, "atUserSpans length: " + atUserSpans.length);
        for (AtUserForegroundColorSpan span : atUserSpans) {
            int start = getEditableText().getSpanStart(span);
            int end = getEditableText().getSpanEnd(span);
            String text = getEditableText().subSequence(start, end).toString();
            SelectionModel model = new SelectionModel(start, end);
            model.setText(text);
            userTags.put(text, text);
        }

    }

    public String getUserJoint() {

        StringBuilder sb = new StringBuilder();
        for (String str : userTags.keySet()) {
            if (!TextUtils.isEmpty(str)) {
                sb.append(str).append(";");
            }
        }
        return sb.toString();
    }

    private void setupListeners() {

        clipboard = (ClipboardManager) getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // textWatcher, keyListener and clipListener are field initializers, which Java runs before
        // the constructor body, so they are non-null here.
        addTextChangedListener(textWatcher);
        //撤销操作（删除）⽓气泡（tag）整体删除
        setOnKeyListener(keyListener);
        clipboard.addPrimaryClipChangedListener(clipListener);
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        removeTextChangedListener(textWatcher);
        // The clipboard service outlives this view, so the listener must be removed here to stop
        // callbacks after detach.
        clipboard.removePrimaryClipChangedListener(clipListener);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {

        super.onSelectionChanged(selStart, selEnd);

        // EditText's own constructor can call onSelectionChanged before this class's field
        // initializers have run, when selectionSpans is still null.
        if (selectionSpans == null) {
            return;
        }
        // Only a strictly inner position counts; e.g. for a span 3..8, a cursor at 5 jumps to 8,
        // while 3 or 8 stay put. The setSelection call re-enters this method with 8, which is not
        // inside, so it does not recurse further.
        for (SelectionModel span : selectionSpans) {
            // update cursor position if needed
            if (isWithinSpan(selStart, span)
                    || isWithinSpan(selEnd, span)) {
                setSelection(span.end);
            }
        }
    }

    private boolean isWithinSpan(int index, SelectionModel span) {

        return index > span.start && index < span.end;
    }

    public class SelectionModel {

        int start;
        int end;
        String text;

        public SelectionModel(final int start, final int end) {

            this.start = start;
            this.end = end;
        }

        public void setText(String text) {

            this.text = text;
        }

        @Override
        public String toString() {

            return "SelectionModel{" +
                    "start=" + start +
                    ", end=" + end +
                    ", text=" + text +
                    '}';
        }
    }

    private boolean ignoreClipChange = false;
    // 清除从复制到粘贴所带的tag样式
    ClipboardManager.OnPrimaryClipChangedListener clipListener =
            new PrimaryClipListener(this);

    /**
     * Static and holding only a weak reference, so the system clipboard's listener list does not
     * keep the view and its context reachable.
     */
    private static class PrimaryClipListener
            implements ClipboardManager.OnPrimaryClipChangedListener {

        WeakReference<TagsEditText> owner;

        PrimaryClipListener(TagsEditText editText) {

            owner = new WeakReference<>(editText);
        }

        @Override
        public void onPrimaryClipChanged() {

            if (owner.get() == null) {
                return;
            }
            ClipData data = owner.get().clipboard.getPrimaryClip();
            if (data == null || data.getItemCount() == 0) {
                return;
            }
            // Only the last item of the clip is carried over into the rewritten clip.
            ClipData.Item item = data.getItemAt(data.getItemCount() - 1);

            // setPrimaryClip fires this callback again, so the flag alternates: the user's copy is
            // rewritten and sets it true, and the echo from our own rewrite takes the else branch
            // and clears it, instead of rewriting forever.
            if (!owner.get().ignoreClipChange && item != null && item.getText() != null) {
                String txt = item.getText().toString();
                // A ClipData.Item built from a String keeps only the characters, so span styling
                // from the copied text is dropped.
                ClipData newCD = new ClipData(
                        new ClipDescription("", new String[]{"text/plain"}),
                        new ClipData.Item(txt)
                );
                owner.get().clipboard.setPrimaryClip(newCD);
                owner.get().ignoreClipChange = true;
            } else {
                owner.get().ignoreClipChange = false;
            }
        }
    }

    // 监听话题标签的消失和"#"的输入
    private final TextWatcher textWatcher = new TextWatcher() {
        // Captured before each edit so onTextChanged can tell that a topic span existed and is now
        // gone.
        boolean hadTopicSpan;

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                      final int after) {

            hadTopicSpan = hasTopicSpan();
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
                                  final int count) {

            if (hadTopicSpan) {
                if (!hasTopicSpan()) {
                    if (TagsEditText.this.inputListener != null) {
                        TagsEditText.this.inputListener.onTopicCleared();
                    }
                }
            }

            // Only a single inserted character is checked, so typing '#' reports its offset, but
            // pasting "#abc" (count 4) does not.
            if (count == 1) {
                CharSequence input = s.subSequence(start, start + 1);
                if (input.toString().equals("#")) {
                    if (TagsEditText.this.inputListener != null) {
                        TagsEditText.this.inputListener.onHashTyped(start);
                    }
                }
            }

            refreshSpans();
        }

        @Override
        public void afterTextChanged(final Editable s) {

        }
    };

    private final View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

            // When the cursor sits right at a span's end, the first delete press selects the whole
            // span. Returning false lets normal key handling go on, which then deletes the
            // selection, so the tag is removed as one unit.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                for (SelectionModel span : selectionSpans) {
                    if (getSelectionEnd() == span .end) {
                        setSelection(span.start, span .end);
                        break;
                    }
                }
            }
            return false;
        }
    };

    public void insertAtUser(String user) {

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the name from taking on
        // its colour.
        SpannableStringBuilder builder = new SpannableStringBuilder(user);
        builder.setSpan(
                new AtUserForegroundColorSpan(this.getResources().getColor(
                        R.color.color_light_red)), 0, user.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        getEditableText().insert(getSelectionStart(), builder);
    }

    public void insertTopic(String topic) {

        SpannableStringBuilder builder = new SpannableStringBuilder(topic);
        builder.setSpan(
                new ForegroundColorSpan(this.getResources().getColor(
                        R.color.color_light_red)), 0, topic.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Only the first topic span found is replaced, so inserting a topic swaps out an existing
        // one instead of adding a second; otherwise it is inserted at the cursor. In both cases
        // the cursor then moves to the end.
        ForegroundColorSpan span = getTopicSpan();

        if (span != null) {
            int start = getEditableText().getSpanStart(span);
            int end = getEditableText().getSpanEnd(span);
            getEditableText().replace(start, end, builder);
        } else {
            getEditableText().insert(getSelectionStart(), builder);
        }

        setSelection(getText().length());
    }

    /**
     * Returns the first ForegroundColorSpan whose text both starts and ends with '#', or null when
     * none matches; "#x#" matches, "#x" does not.
     */
    private ForegroundColorSpan getTopicSpan() {

        ForegroundColorSpan span = null;

        ForegroundColorSpan[] spans = getEditableText()
                .getSpans(0, getText().length(), ForegroundColorSpan.class);

        for (ForegroundColorSpan tspan : spans) {
            int start = getEditableText().getSpanStart(tspan);
            int end = getEditableText().getSpanEnd(tspan);
            CharSequence startStr = getEditableText().subSequence(start, start + 1);
            CharSequence endStr = getEditableText().subSequence(end - 1, end);

            if (startStr.toString().equals("#") && endStr
                    .toString()
                    .equals("#")) {
                span = tspan;
                return span;
            }
        }
        return span;
    }

    private boolean hasTopicSpan() {

        return getTopicSpan() != null;
    }

    /**
     * onHashTyped receives the offset of a single typed '#'; onTopicCleared fires when a topic
     * span existed before an edit and none exists after it.
     */
    public interface OnInputChangeListener {

        void onHashTyped(int position);

        void onTopicCleared();
    }
}
