package cn.dradaria.neoshare.view.recyclerview_swipe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A row of a {@link SwipeMenuRecyclerView}: the row's own view lies over its menus, and a sideways
 * drag moves it aside to show the menu of that side. A release past half the menu's width leaves
 * the menu open; a tap on the row then closes it.
 */
class SwipeMenuLayout extends FrameLayout {

    private static final int SETTLE_MILLIS = 200;

    private final View contentView;
    private final LinearLayout leftMenuView;
    private final LinearLayout rightMenuView;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float downTranslation;
    private boolean dragging;

    SwipeMenuLayout(Context context, View contentView, SwipeMenu leftMenu, SwipeMenu rightMenu) {
        super(context);
        this.contentView = contentView;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        ViewGroup.LayoutParams contentParams = contentView.getLayoutParams();
        int height = contentParams != null ? contentParams.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        leftMenuView = buildMenu(leftMenu, SwipeMenuRecyclerView.LEFT_DIRECTION, Gravity.START);
        rightMenuView = buildMenu(rightMenu, SwipeMenuRecyclerView.RIGHT_DIRECTION, Gravity.END);
        addView(leftMenuView);
        addView(rightMenuView);
        addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    private LinearLayout buildMenu(SwipeMenu menu, final int direction, int gravity) {
        LinearLayout menuView = new LinearLayout(getContext());
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        menuView.setVisibility(INVISIBLE);
        menuView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, gravity));
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(item.getTitle());
            button.setTextColor(item.getTitleColor());
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            button.setBackgroundColor(item.getBackgroundColor());
            button.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(), item.getHeight()));
            final int menuPosition = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuClick(menuPosition, direction);
                }
            });
            menuView.addView(button);
        }
        return menuView;
    }

    private void onMenuClick(int menuPosition, int direction) {
        if (!(getParent() instanceof SwipeMenuRecyclerView)) {
            return;
        }
        SwipeMenuRecyclerView recyclerView = (SwipeMenuRecyclerView) getParent();
        OnSwipeMenuItemClickListener listener = recyclerView.getSwipeMenuItemClickListener();
        int position = recyclerView.getChildAdapterPosition(this);
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onMenuItemClick(new SwipeMenuBridge(this), position, menuPosition, direction);
        }
    }

    boolean isMenuOpen() {
        return contentView.getTranslationX() != 0;
    }

    /** Closes the menu at once, e.g. when the row is bound to other data. */
    void resetMenu() {
        contentView.animate().cancel();
        moveContent(0);
    }

    void closeMenu() {
        settle(0);
    }

    private void settle(final float translation) {
        showMenusFor(translation == 0 ? contentView.getTranslationX() : translation);
        contentView.animate().translationX(translation).setDuration(SETTLE_MILLIS).withEndAction(new Runnable() {
            @Override
            public void run() {
                showMenusFor(translation);
            }
        }).start();
    }

    private void moveContent(float translation) {
        contentView.setTranslationX(translation);
        showMenusFor(translation);
    }

    private void showMenusFor(float translation) {
        leftMenuView.setVisibility(translation > 0 ? VISIBLE : INVISIBLE);
        rightMenuView.setVisibility(translation < 0 ? VISIBLE : INVISIBLE);
    }

    private float clamp(float translation) {
        return Math.max(-rightMenuView.getWidth(), Math.min(leftMenuView.getWidth(), translation));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTranslation = contentView.getTranslationX();
                dragging = false;
                // With the menu open, a touch on the row itself closes the menu.
                return isMenuOpen() && isOnContent(event.getX());
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                        && clamp(downTranslation + dx) != downTranslation) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragging;
            default:
                return false;
        }
    }

    private boolean isOnContent(float x) {
        float left = contentView.getLeft() + contentView.getTranslationX();
        return x >= left && x <= left + contentView.getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTranslation = contentView.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    moveContent(clamp(downTranslation + dx));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    float translation = contentView.getTranslationX();
                    if (translation < -rightMenuView.getWidth() / 2f) {
                        settle(-rightMenuView.getWidth());
                    } else if (translation > leftMenuView.getWidth() / 2f) {
                        settle(leftMenuView.getWidth());
                    } else {
                        settle(0);
                    }
                } else if (isMenuOpen()) {
                    settle(0);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
