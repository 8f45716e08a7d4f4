/*
 * Shows one NeoLabel's name as a chip. A tap toggles it between checked and unchecked backgrounds,
 * and a long press makes it checked and shows its delete button. The longPressed flag ties the two
 * gestures together: the click that follows a long press keeps the chip checked and tells the
 * LabelCheckListener it came after a long press, then clears the flag.
 */
package cn.dradaria.neoshare.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.discovery.model.NeoLabel;

public class CustomLabelView extends FrameLayout implements View.OnClickListener,
		View.OnLongClickListener {

	private LayoutInflater inflater;
	private TextView labelText;
	private ImageView deleteButton;
	private DeleteListener deleteListener;
	private boolean longPressed = false;
	/**
	 * Starts false; a plain click flips it and a long press forces it true.
	 */
	private Boolean checked = false;
	private LabelCheckListener checkListener;
	private NeoLabel labelData;

	public interface DeleteListener {

		void onDelete();
	}

	public interface LabelCheckListener {

		void onCheckChanged(boolean afterLongPress);
	}

	/**
	 * @param listener
	 *            the listener to set
	 */
	public final void setDeleteListener(DeleteListener listener) {
		deleteListener = listener;
	}

	public final void setCheckListener(LabelCheckListener listener) {
		checkListener = listener;
	}

	public CustomLabelView(Context context) {
		this(context, null);
	}

	public CustomLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflater = LayoutInflater.from(context);

		View layout = inflater.inflate(R.layout.del_textview, null);

		labelText = (TextView) layout.findViewById(R.id.label_text);
		deleteButton = (ImageView) layout.findViewById(R.id.delete_sbtn);

		// deleteListener is called without a null check, so a DeleteListener must be set before
		// the delete button can be tapped.
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public final void onClick(View v) {
				deleteListener.onDelete();
			}
		});

		setOnLongClickListener(this);
		setOnClickListener(this);

		addView(layout);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onLongClick(View v) {
		deleteButton.setVisibility(View.VISIBLE);
		longPressed = true;
		// setBackground exists only from API 16, so older devices set the same drawable by
		// resource id.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			labelText.setBackgroundResource(R.drawable.label_bg_normal);
		} else {
			labelText.setBackground(XApplication.getContext().getResources()
					.getDrawable(R.drawable.label_bg_normal));
		}
		checked = true;
		// Returning false lets the framework still deliver a click when the finger lifts, and
		// onClick recognises that click through longPressed.
		return false;
	}

	public final void setLabelData(NeoLabel label) {
		labelData = label;
		// label must not be null, since its name is read for the log and for the text.
		AppLog.info("llxie", "labelname " + label.getName());
		String name = labelData.getName();
		labelText.setText(name);
	}

	public final NeoLabel getLabelData() {
		return labelData;
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		AppLog.info("llxie", "checked status " + checked);
		// After a long press the chip stays checked and the delete button stays visible;
		// checkListener is called without a null check, so it must be set.
		if (longPressed) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				labelText.setBackgroundResource(R.drawable.label_bg_normal);
			} else {
				labelText.setBackground(XApplication.getContext().getResources()
						.getDrawable(R.drawable.label_bg_normal));
			}
			checked = true;
			checkListener.onCheckChanged(true);
		} else {
			// A plain click flips checked: unchecking hides the delete button and uses the
			// unchecked background, while checking restores the normal background without showing
			// the button.
			checked = !checked;
			if (!checked) {
				deleteButton.setVisibility(View.INVISIBLE);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					labelText
							.setBackgroundResource(R.drawable.label_bg_unchecked);
				} else {
					labelText.setBackground(XApplication.getContext()
							.getResources()
							.getDrawable(R.drawable.label_bg_unchecked));
				}
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					labelText.setBackgroundResource(R.drawable.label_bg_normal);
				} else {
					labelText.setBackground(XApplication.getContext()
							.getResources()
							.getDrawable(R.drawable.label_bg_normal));
				}
			}
			checkListener.onCheckChanged(false);
		}
		// Cleared so the next click is treated as a plain toggle.
		longPressed = false;
	}

}
