/*
 * Turns touches on a comment TextView into span clicks. On press it selects the ClickableSpan
 * under the finger, and on release it calls that span's onClick; either way it sets consumedClick
 * on a CardCommentTextView. Touches off any span clear the selection and go to LinkMovementMethod,
 * and all other actions go to Touch for scrolling.
 */
package cn.dradaria.neoshare.feed.widget;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class CardCommentMovementMethod extends LinkMovementMethod {

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,
			MotionEvent event) {
		int action = event.getAction();
		boolean consumed = false;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Maps the touch point to layout coordinates by removing padding and adding scroll;
			// e.g. x=120 with 20 px left padding and scrollX 0 gives 100.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			// A zero-width range at off returns every ClickableSpan covering that character; only
			// the first one is used.
			ClickableSpan[] link = buffer
					.getSpans(off, off, ClickableSpan.class);

			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					link[0].onClick(widget);
				} else if (action == MotionEvent.ACTION_DOWN) {
					Selection.setSelection(buffer, buffer.getSpanStart(link[0]),
							buffer.getSpanEnd(link[0]));
				}
				if (widget instanceof CardCommentTextView) {
					((CardCommentTextView) widget).consumedClick = true;
				}
				consumed = true;
			} else {
				Selection.removeSelection(buffer);
				super.onTouchEvent(widget, buffer, event);
				// The superclass result is ignored, so a touch off any span is always reported as
				// not consumed.
				consumed = false;
			}
		} else {
			consumed = Touch.onTouchEvent(widget, buffer, event);
		}
		return consumed;
	}

	/**
	 * Created on the first getInstance call and then shared by every caller.
	 */
	private static CardCommentMovementMethod instance;

	public static CardCommentMovementMethod getInstance() {
		if (instance == null)
			instance = new CardCommentMovementMethod();
		return instance;
	}
}
