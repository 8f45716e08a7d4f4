/*
 * An EditText that shows a clear icon in its right compound-drawable slot while it is focused and
 * holds text, and empties the text when a touch is released over that icon. The icon is the right
 * drawable from the layout or a default resource, and visibility is toggled by putting it in or
 * taking it out of that slot.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cn.dradaria.neoshare.R;

public class ClearEditText extends EditText implements View.OnFocusChangeListener, TextWatcher
{

	private Drawable clearIcon;

	public ClearEditText(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Index 2 is the right drawable; bounds are set because setCompoundDrawables uses the
		// drawable's own bounds.
		clearIcon = getCompoundDrawables()[2];
		if (clearIcon == null)
		{
			clearIcon = getResources().getDrawable(R.drawable.emotionstore_progresscancelbtn);
		}
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		setClearIconVisible(false);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// An empty right slot means the icon is hidden, so touches there do nothing.
		if (getCompoundDrawables()[2] != null)
		{

			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// Touch released over the right-hand clear icon
				boolean isInnerWidth = (event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()))
						&& (event.getX() < ((getWidth() - getPaddingRight())));

				// Only x is checked: with width 300, right padding 10 and icon width 40, a release
				// between 250 and 290 clears.
				if (isInnerWidth)
				{
					// Clearing fires onTextChanged, which hides the icon.
					setText("");
				}
			}

		}

		return super.onTouchEvent(event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus)
		{
			setClearIconVisible(getText().length() > 0);
		} else
		{
			setClearIconVisible(false);
		}

	}

	private void setClearIconVisible(boolean visible)
	{
		Drawable right = visible ? clearIcon : null;
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Runs on every change, so setText while unfocused can also show the icon.
		setClearIconVisible(s.length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void afterTextChanged(Editable s)
	{

	}

}
