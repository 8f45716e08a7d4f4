/*
 * Decimal edit box that, after each text change, cuts the text to at most two digits after the
 * first dot and turns a lone dot into "0.". It then reports the text, minus any trailing dot, to
 * an optional listener. skipNextChange makes the handler skip the change caused by its own
 * truncating setText.
 */
package cn.dradaria.neoshare.profile.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.dradaria.neoshare.utils.NeoLog;

/**
 * 金额编辑框。最多允许输入2位小数。
 *
 */
public class MoneyEditText extends EditText {
    private static final String LOG_TAG = MoneyEditText.class.getSimpleName();
    /**
     * Set just before the truncating setText, so the nested afterTextChanged that setText fires
     * skips its handling; every afterTextChanged clears the flag at its end.
     */
    private boolean skipNextChange;
    private OnMoneyChangeListener changeListener;

    public MoneyEditText(Context context) {
        this(context, null);
    }

    public MoneyEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoneyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        setFocusable(true);
        setFocusableInTouchMode(true);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                NeoLog.debug(LOG_TAG, "afterTextChanged");
                if (!skipNextChange) {
                    limitDecimalPlaces();
                    String moneyText = getMoneyText();
                    NeoLog.debug(LOG_TAG, "moneyText ==" + moneyText);
                    if (changeListener != null) {
                        changeListener.onMoneyChanged(moneyText);
                    }
                }
                skipNextChange = false;
            }
        });
    }

    public void setMoneyChangeListener(OnMoneyChangeListener listener) {
        changeListener = listener;
    }

    public interface OnMoneyChangeListener {
        void onMoneyChanged(String newVal);
    }

    /**
     * 限制用户最多输入2位小数
     */
    private void limitDecimalPlaces() {
        String content = getText().toString();
        if (TextUtils.isEmpty(content)) {
            return;
        }

        if (content.contains(".")) {
            int dot = content.indexOf(".");
            int length = content.length();
            // Counts the digits after the dot. Past two, the text is cut back to two decimal
            // digits.
            if (length - 1 - dot > 2) {
                // Example: for "12.345", dot is 2 and length is 6, so there are 3 decimals and
                // substring(0, 5) gives "12.34".
                content = content.substring(0, dot + 3);
                skipNextChange = true;
                setText(content);
                setSelection(content.length());
            }
        }

        // 如果只输入了 . 自动补成 0.
        if (content.trim().substring(0).equals(".")) {
            // This setText does not set skipNextChange, so the afterTextChanged it fires runs the
            // full handling on "0.".
            setText("0" + content);
            setSelection(2);
        }
    }

    /**
     * Drops one trailing dot, so "12." is reported as "12"; an empty field gives an empty string.
     */
    public String getMoneyText() {
        String content = getText().toString();
        if (content.endsWith(".")) {
            content = content.substring(0, content.length() - 1);
        }
        return content;
    }

}
