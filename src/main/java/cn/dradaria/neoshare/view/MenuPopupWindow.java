package cn.dradaria.neoshare.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down menu of text items under an anchor view; a click on an item closes the menu and
 * hands the item to the listener.
 */
public class MenuPopupWindow {
    private final Activity activity;
    private final List<MenuItem> items = new ArrayList<MenuItem>();
    private final ArrayAdapter<MenuItem> adapter;
    private final PopupWindow popupWindow;
    private OnMenuItemClickListener listener;

    public MenuPopupWindow(Activity activity) {
        this.activity = activity;
        adapter = new ArrayAdapter<MenuItem>(activity, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getText());
                return view;
            }
        };
        ListView listView = new ListView(activity);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (listener != null) {
                    listener.onMenuItemClick(items.get(position));
                }
            }
        });
        popupWindow = new PopupWindow(listView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
    }

    public void setItems(List<MenuItem> menuItems) {
        items.clear();
        items.addAll(menuItems);
        adapter.notifyDataSetChanged();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    public void showAt(View anchor) {
        popupWindow.setWidth(activity.getResources().getDisplayMetrics().widthPixels / 2);
        popupWindow.showAsDropDown(anchor, 0, 0, Gravity.END);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(MenuItem item);
    }

    public static class MenuItem {
        private final String text;

        public MenuItem(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
