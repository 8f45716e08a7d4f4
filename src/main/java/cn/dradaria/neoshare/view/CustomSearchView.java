package cn.dradaria.neoshare.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A search box: an input line and a clear button. Each change of the text, each search from the
 * keyboard and each clearing is told to the listeners.
 */
public class CustomSearchView extends LinearLayout {

    /** The search callbacks; a listener implements the ones it needs. */
    public interface Listener {
        /** The text changed. */
        default void onSearchTextChanged(String text) {
        }

        default void onQueryChanged(String text) {
        }

        default void onTextChanged(String text) {
        }

        /** The keyboard's search key was pressed. */
        default void onSearch(String text) {
        }

        default void onSearchSubmit(String text) {
        }

        /** The text was cleared with the clear button. */
        default void onSearchCancel(String text) {
        }
    }

    public interface OnSearchTextChangedListener extends Listener {
    }

    public interface SearchListener extends Listener {
    }

    public interface OnSearchListener extends Listener {
    }

    public interface OnSearchSubmitListener extends Listener {
    }

    public interface OnTextChangeListener extends Listener {
    }

    private final EditText editText;
    private final ImageView clearButton;
    private final List<Listener> listeners = new ArrayList<>();

    public CustomSearchView(Context context) {
        this(context, null);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        clearButton = new ImageView(context);
        clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearButton.setVisibility(GONE);
        addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                clearButton.setVisibility(text.isEmpty() ? GONE : VISIBLE);
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onSearchTextChanged(text);
                    listener.onQueryChanged(text);
                    listener.onTextChanged(text);
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String old = getText();
                editText.setText("");
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onSearchCancel(old);
                }
            }
        });
    }

    /** Tells the listeners that the text is searched for, as the keyboard's search key does. */
    public void submit() {
        String text = getText();
        hideInputMethod();
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onSearch(text);
            listener.onSearchSubmit(text);
        }
    }

    private void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setSearchListener(Listener listener) {
        addListener(listener);
    }

    public void setOnSearchListener(Listener listener) {
        addListener(listener);
    }

    public void setOnSubmitListener(Listener listener) {
        addListener(listener);
    }

    public void setOnTextChangeListener(Listener listener) {
        addListener(listener);
    }

    public EditText getEditText() {
        return editText;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public String getSearchContent() {
        return getText();
    }

    public String getQuery() {
        return getText();
    }

    public String getKeyword() {
        return getText();
    }

    public String getSearchText() {
        return getText();
    }

    /** Puts the text in the box with the cursor at its end. */
    public void setKeyword(String text) {
        editText.setText(text);
        editText.setSelection(editText.getText().length());
    }

    public void setEditText(String text) {
        setKeyword(text);
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setMaxLength(int length) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    /** An empty box, ready for input. */
    public void init() {
        editText.setText("");
        editText.requestFocus();
    }

    /** Opens the box for input, with the keyboard. */
    public void expand() {
        setVisibility(VISIBLE);
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideInputMethod() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void finishInput() {
        hideInputMethod();
        editText.clearFocus();
    }
}
