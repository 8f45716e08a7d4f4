/*
 * Turns a press held for half a second on this text view into a share menu dialog, and copies the
 * view's text when the menu's copy entry is picked. onTouchEvent notes the time of each
 * ACTION_DOWN and posts a delayed message to the handler. An ACTION_UP or ACTION_CANCEL that comes
 * within 500 ms removes that message, so only a long hold reaches handleMessage, which inflates
 * the menu list and shows it through DialogFactory. MenuItemClickListener maps the tapped index
 * back to a ShareMenuAdapter item and acts on its actionType.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.util.DialogFactory;
import cn.dradaria.neoshare.util.AppUtils;
import cn.dradaria.neoshare.feed.adapter.ShareMenuAdapter;

public class SelectedTextView extends TextView {

	/**
	 * Both constructors make the view clickable, so super.onTouchEvent consumes the press and the
	 * view goes on to get the ACTION_UP or ACTION_CANCEL that can cancel the pending menu.
	 */
	public SelectedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setClickable(true);
	}

	public SelectedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setClickable(true);
	}

	/**
	 * Wall-clock time of the last ACTION_DOWN, checked against 500 ms on release.
	 */
	private long lastTouchTime;
	/**
	 * Handles only message what 1, which arrives 500 ms after ACTION_DOWN unless a quick release
	 * has removed it first.
	 */
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				AppLog.log("QQQ", "ACTION_UP  handleMessage");
				LayoutInflater inflater = LayoutInflater
						.from(getContext());
				// the root of the share_menu layout is the list itself
				ListView listView = (ListView) inflater.inflate(
						R.layout.share_menu, null);
				// The 3 passed here must match the one in MenuItemClickListener, because the
				// listener builds a fresh adapter to look up the tapped index.
				listView.setAdapter(new ShareMenuAdapter(getContext(), 3));

				DialogFactory.showListDialog(getContext(), null, listView,
						new MenuItemClickListener());
				break;
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		AppLog.log("QQQ", "onTouch action:" + action);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_CANCEL) {
			float x = event.getX();
			float y = event.getY();

			x -= this.getTotalPaddingLeft();
			y -= this.getTotalPaddingTop();
			x += this.getScrollX();
			y += this.getScrollY();
			AppLog.log("QQQ", "SelectedTextView" + action);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				AppLog.log("QQQ",
						"ACTION_UP  "
								+ (System.currentTimeMillis() - lastTouchTime));
				// Example: pressed at t=1000 and released at t=1600 gives 600 >= 500, so the menu
				// has already been shown and the release is consumed without reaching super;
				// released at t=1300 gives 300 < 500, so the pending message is removed and super
				// sees an ordinary tap.
				if (System.currentTimeMillis() - lastTouchTime >= 500) {
					return true;
				} else {
					handler.removeCallbacksAndMessages(null);
				}
			} else if (action == MotionEvent.ACTION_DOWN) {
				lastTouchTime = System.currentTimeMillis();
				Message message = new Message();
				message.what  = 1;
				handler.sendMessageDelayed(message, 500);
			}
		}

		return super.onTouchEvent(event);
	}
	private final class MenuItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public final void onItemClick(AdapterView<?> adapterView, View view,
				int index, long id) {
			// A new adapter built with the same argument as the one in the dialog, so the same
			// index gives the same item.
			ShareMenuAdapter.MenuItem menuItem = (ShareMenuAdapter.MenuItem) new ShareMenuAdapter(
					getContext(), 3).getItem(index);

			switch (menuItem.actionType) {
			// 复制文本
			case 8: {
				AppUtils.copyText(getContext(),
						SelectedTextView.this.getText().toString());
				break;
			}
			}
		}
	}
}
