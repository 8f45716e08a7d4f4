package cn.dradaria.neoshare.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A sheet at the bottom of the screen with a title and a list of choices; a tap on a choice is
 * reported with its position and closes the sheet.
 */
public class ChoosePopupWindow {

    public interface OnItemClickListener {
        void onItemClick(LinearLayout parent, View view, int position);
    }

    private PopupWindow popupWindow;

    /** Builds the sheet; {@link #toggle} shows it. */
    public void show(Context context, String title, String[] items, final OnItemClickListener listener) {
        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.GRAY);
        titleView.setPadding(padding, padding, padding, padding);
        container.addView(titleView);
        for (int i = 0; i < items.length; i++) {
            TextView itemView = new TextView(context);
            itemView.setText(items[i]);
            itemView.setTextColor(Color.BLACK);
            itemView.setPadding(padding, padding, padding, padding);
            final int position = i;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    if (listener != null) {
                        listener.onItemClick(container, view, position);
                    }
                }
            });
            container.addView(itemView);
        }
        popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
    }

    /** Shows the sheet over the bottom of the anchor's window, or closes it when it is shown. */
    public void toggle(View anchor) {
        if (popupWindow == null) {
            return;
        }
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        }
    }
}
