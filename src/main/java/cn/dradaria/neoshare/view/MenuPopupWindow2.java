/*
 * Shows a list of menu rows in a PopupWindow at the right edge of the screen. The window sits
 * below the top of the visible frame, pushed down by the anchor's height. Callers add items with
 * addItem and then call show. Each show builds a new PopupWindow around the same ListView, and its
 * dismiss listener calls clear, which empties the shared item list and drops the window, so items
 * must be added again before the next show. A tap on a row passes its MenuItem to the registered
 * listener and then dismisses the popup; the menu key also dismisses it while it is shown.
 */
package cn.dradaria.neoshare.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class MenuPopupWindow2 implements AdapterView.OnItemClickListener {
    private Activity activity;
    /**
     * Null until the first show and again after clear; isShown treats null as not showing.
     */
    private PopupWindow popupWindow;
    private MenuAdapter adapter;
    /**
     * Shared by reference with the adapter, so changes made here followed by notifyDataSetChanged
     * are what the list displays.
     */
    private List<MenuItem> menuItems;
    private ListView listView;
    private View anchorView;
    private OnMenuItemSelectedListener listener;

    public MenuPopupWindow2(Activity activity, View anchorView) {
        super();
        this.activity = activity;
        // One ListView is built here and reused by every show, so its adapter, click listener and
        // styling are set only once.
        listView = new ListView(activity);
        listView.setBackgroundColor(Color.WHITE);
        listView.setDivider(null);
        listView.setSelector(activity.getResources().getDrawable(R.drawable.setting_item_bg));
        listView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Touch-mode focus lets the list receive key events, which the menu-key handler below
        // depends on.
        listView.setFocusableInTouchMode(true);
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // A menu-key press while the popup is up closes it and consumes the event; in
                // every other case the key is passed on.
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    if (isShown()) {
                        dismiss();
                        result = true;
                    }
                }
                return result;
            }
        });
        menuItems = new ArrayList<MenuItem>();
        adapter = new MenuAdapter(this.activity, menuItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        this.anchorView = anchorView;
    }

    /**
     * The flags argument is stored as the item's position, not its flags field; the adapter is
     * notified so an already visible list redraws.
     */
    public void addItem(int flags, MenuItem item) {
        item.setPosition(flags);
        menuItems.add(item);
        adapter.notifyDataSetChanged();
    }

    /**
     * Clearing each icon's drawable callback stops the drawable from keeping a reference to the
     * view that showed it. Setting popupWindow to null makes isShown report false afterwards.
     */
    public void clear() {
        for (MenuItem item : menuItems) {
            Drawable drawable = item.getIcon();
            if(drawable != null)
                drawable.setCallback(null);
        }
        menuItems.clear();
        adapter.notifyDataSetChanged();
        popupWindow = null;
    }

    /**
     * Logs the window state on every call, then returns true only when a window exists and is on
     * screen.
     */
    public boolean isShown() {
        LogUtil2.logErrorTag("devuser","isShown mPopupWindow:"+popupWindow);
        if(popupWindow != null){
            LogUtil2.logErrorTag("devuser","isShown mPopupWindow.isShowing():"+popupWindow.isShowing());
        }
        return popupWindow != null && popupWindow.isShowing();
    }

    public void show() {
        adapter.notifyDataSetChanged();
        // A View can have only one parent, so the list is detached from the previous window's
        // container before a new PopupWindow wraps it; adding it while still attached would throw.
        ViewGroup parent = (ViewGroup)listView.getParent();
        if(parent != null){
            parent.removeAllViews();
        }
        // The final true makes the window focusable, so the list can receive the menu key.
        popupWindow = new PopupWindow(listView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The MATCH_PARENT width given above is replaced by the fixed menu width, which
        // showAtAnchor then uses to right-align the window.
        int width = activity.getResources().getDimensionPixelSize(R.dimen.photo_detail_menu_width);
        popupWindow.setWidth(width);
        // PopupWindow relies on a background drawable to dismiss on outside touches and the back
        // key.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.update();
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);

        showAtAnchor(anchorView);

        // Every way of closing (row tap, menu key, outside touch) ends in clear, so the item list
        // is emptied each time the popup closes.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                clear();
            }
        });

    }

    public void dismiss(){
        popupWindow.dismiss();
    }

    /**
     * x is the display width minus the popup width, which right-aligns the popup; y is the top of
     * the visible frame plus the anchor's height. For example, a 1080-pixel display, a 400-pixel
     * popup, a frame top of 72 and an anchor 144 tall give x = 680 and y = 216.
     */
    private void showAtAnchor(View anchorView) {
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        Rect rect = new Rect();
        WindowManager wm = activity.getWindowManager();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect); //不计算状态栏的高度
        int x = wm.getDefaultDisplay().getWidth() - popupWindow.getWidth();
        int y = rect.top + anchorView.getHeight();
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
    }

    public void setListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The listener runs before dismiss because dismissing triggers clear, which empties menuItems;
     * calling get(position) after that would fail. The listener's boolean result is not read, and
     * the popup closes either way.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        CrashTrail.getInstance().onItemClickEnter(view, position, MenuPopupWindow2.class);
        if (listener != null) {
            listener.onMenuItemSelected(menuItems.get(position));
        }
        popupWindow.dismiss();
    }

    /**
     * Receives the tapped MenuItem; onItemClick ignores the return value.
     */
    public static interface OnMenuItemSelectedListener {
        boolean onMenuItemSelected(MenuItem item);
    }

    /**
     * One menu row: either an icon with a title or an avatar URL with a user name, plus an
     * optional arrow and indicator and a flags bit field that the adapter reads for badges.
     */
    public static class MenuItem {
        private String text;
        private Drawable icon;
        private boolean arrowVisible;
        private boolean indicatorVisible;
        private int position;
        private String avatarUrl;
        private int flags;

        public MenuItem() {
        }

        /**
         * The flags argument here is a drawable resource id. Passing -1 skips loading it and
         * leaves icon, text and arrowVisible at their defaults, which gives a row with no icon or
         * text.
         */
        public MenuItem(Context context, int flags, String text,
                boolean arrowVisible) {
            if(flags != -1){
                icon = context.getResources().getDrawable(flags);
                this.text = text;
                this.arrowVisible = arrowVisible;
            }
        }

        public boolean hasIcon() {
            return (icon != null);
        }

        public boolean hasAvatarUrl() {
            return (avatarUrl != null);
        }

        public String getText() {
            return text;
        }

        public Drawable getIcon() {
            return icon;
        }

        public boolean isArrowVisible() {
            return arrowVisible;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public boolean isIndicatorVisible() {
            return indicatorVisible;
        }
    }

    /**
     * Stored as the row view's tag so that recycled rows skip the findViewById lookups.
     */
    class MenuItemViewHolder {
        public ImageView icon;
        public ImageView vip;
        public TextView title;
        public ImageView arrow;
        public ImageView indicator;
        public View menuItem; // parent view
        public CircleView avatarIcon;
        public TextView userName;
    }

    /**
     * Holds the same list object as the outer class, so after notifyDataSetChanged it reflects
     * addItem and clear.
     */
    private class MenuAdapter extends BaseAdapter {
        private List<MenuItem> items;
        private Context context;

        @Override
        public Object getItem(int position) {
            return getMenuItem(position);
        }

        /**
         * Rejects a null context or list up front, because getCount and getView would otherwise
         * throw later.
         */
        private MenuAdapter(Context context, List<MenuItem> menus) {
            if (context == null || menus == null) {
                throw new IllegalArgumentException("context or menus can't be null");
            }
            this.context = context;
            this.items = menus;

        }

        @Override
        public int getCount() {
            return items.size();
        }

        public MenuItem getMenuItem(int position) {
            return items.get(position);
        }

        /**
         * Row ids are just positions, so they are not stable when the list changes.
         */
        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItemViewHolder holder = null;
            // A recycled row already carries its holder in its tag; only a new row is inflated and
            // has its children looked up.
            if (convertView != null) {
                holder = (MenuItemViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_xmenuitem, null, false);
                holder = new MenuItemViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.vip = (ImageView) convertView.findViewById(R.id.vip);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                holder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
                holder.menuItem = (LinearLayout) convertView.findViewById(R.id.menu_item);
                holder.avatarIcon = (CircleView) convertView.findViewById(R.id.avator_icon);
                holder.userName = (TextView) convertView.findViewById(R.id.user_name);

                convertView.setTag(holder);
            }
            MenuItem item = getMenuItem(position);
            // Bit 1 of flags selects the v_2 badge and bit 2 the talent badge. When both are set,
            // bit 1 wins: flags 3 shows v_2.
            boolean isV = (item.flags & 1L) != 0L;
            boolean isTalent = (item.flags & 2L) != 0L;
            if (isV) {
                holder.vip.setVisibility(View.VISIBLE);
                holder.vip.setImageResource(R.drawable.v_2);
            } else if (isTalent) {
                holder.vip.setVisibility(View.VISIBLE);
                holder.vip.setImageResource(R.drawable.talent_1);
            }
            // An icon takes precedence over an avatar URL. Icon rows show the title text, while
            // avatar rows hide the title, put the text in the user-name view and use a taller
            // minimum row height.
            if (item.hasIcon()) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageDrawable(item.getIcon());
                holder.userName.setVisibility(View.GONE);
                holder.title.setText(item.getText());
            } else if (item.hasAvatarUrl()) {
                holder.avatarIcon.setVisibility(View.VISIBLE);
                final int defaultHeight = context.getResources().getDimensionPixelSize(R.dimen.height_90);//背景图片大小
                holder.avatarIcon.setMinimumHeight(defaultHeight);
                holder.avatarIcon.setMinimumWidth(defaultHeight);
                // The avatar loads into the circle view using avatarOptions, with no completion
                // callback.
                ImageLoader.INSTANCE.displayImage(context,
                        holder.avatarIcon, item.avatarUrl, ImageOptions.avatarOptions(), null);

                int parentheight = context.getResources().getDimensionPixelSize(R.dimen.height_144);
                holder.title.setTextColor(XApplication.getContext().getResources()
                        .getColor(R.color.dark_gray));
                holder.menuItem.setMinimumHeight(parentheight);
                holder.title.setVisibility(View.GONE);
                holder.userName.setText(item.getText());
            }
            // The arrow and the indicator are made visible when the item asks for them.
            if (item.isArrowVisible()) {
                holder.arrow.setVisibility(View.VISIBLE);
            }
            if (item.isIndicatorVisible()) {
                holder.indicator.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }
}
