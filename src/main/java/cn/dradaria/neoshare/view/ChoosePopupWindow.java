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

import cn.dradaria.neoshare.R;

/**
 * A sheet of choices at the bottom of the screen: a title, one row a choice and a cancel row. A
 * tap on a choice closes the sheet and hands its position to the listener.
 */
public class ChoosePopupWindow {

    public interface OnItemClickListener {
        void onItemClick(LinearLayout container, View view, int position);
    }

    private PopupWindow popupWindow;

    /** Builds the sheet; {@link #toggle(View)} shows it. */
    public void show(Context context, String title, String[] items, final OnItemClickListener listener) {
        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        int padding = (int) (14 * context.getResources().getDisplayMetrics().density);
        if (title != null) {
            TextView titleView = row(context, title, padding);
            titleView.setTextColor(Color.GRAY);
            container.addView(titleView);
        }
        for (int i = 0; i < items.length; i++) {
            final int position = i;
            TextView itemView = row(context, items[i], padding);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    if (listener != null) {
                        listener.onItemClick(container, view, position);
                    }
                }
            });
            container.addView(itemView);
        }
        TextView cancelView = row(context, context.getString(R.string.cancel), padding);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        container.addView(cancelView);
        popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
    }

    private static TextView row(Context context, String text, int padding) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /** Shows the sheet at the bottom of the anchor's window, or closes it when it is showing. */
    public void toggle(View anchor) {
        if (popupWindow == null || anchor == null) {
            return;
        }
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        }
    }

    private void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
