package cn.dradaria.neoshare.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * A choice sheet over the bottom of the screen: a title and one row per item. Disabled items are
 * greyed out but still reach the listener, which decides what a choice of one means. A click
 * closes the sheet.
 */
public class ChoosePopupBuilder {

    public interface OnItemClickListener {
        void onItemClick(LinearLayout parent, View v, int position);
    }

    private static final int TEXT_COLOR = 0xff362828;
    private static final int DISABLED_TEXT_COLOR = 0xffb0b0b0;

    private final Activity activity;
    private String title;
    private String[] items = new String[0];
    private List<Integer> disabledItems = Arrays.asList(new Integer[0]);
    private OnItemClickListener listener;
    private PopupWindow popupWindow;

    public ChoosePopupBuilder(Activity activity) {
        this.activity = activity;
    }

    public ChoosePopupBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ChoosePopupBuilder setItems(String[] items) {
        this.items = items;
        return this;
    }

    public ChoosePopupBuilder setDisabledItems(Integer[] positions) {
        this.disabledItems = Arrays.asList(positions);
        return this;
    }

    public ChoosePopupBuilder setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    /** Makes the sheet's rows from the title and items set so far. */
    public ChoosePopupBuilder build() {
        final LinearLayout parent = new LinearLayout(activity);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setBackgroundColor(Color.WHITE);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        if (title != null) {
            TextView titleView = newRow(title, padding);
            titleView.setTextColor(DISABLED_TEXT_COLOR);
            parent.addView(titleView);
        }
        for (int i = 0; i < items.length; i++) {
            final int position = i;
            TextView itemView = newRow(items[i], padding);
            itemView.setTextColor(disabledItems.contains(i) ? DISABLED_TEXT_COLOR : TEXT_COLOR);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    if (listener != null) {
                        listener.onItemClick(parent, v, position);
                    }
                }
            });
            parent.addView(itemView);
        }
        popupWindow = new PopupWindow(parent, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        return this;
    }

    private TextView newRow(String text, int padding) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /** Shows the sheet at the bottom of the anchor's window. */
    public void show(View anchor) {
        if (popupWindow == null || anchor == null || activity.isFinishing()) {
            return;
        }
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
