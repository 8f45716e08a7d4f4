package cn.dradaria.neoshare.view.recyclerview_swipe;

import android.content.Context;
import android.graphics.Color;

/**
 * One button of a swipe menu: its title, title colour and size (sp), background and size in px
 * (-1 fills the row's height).
 */
public class SwipeMenuItem {

    private final Context context;
    private String title;
    private int titleColor = Color.WHITE;
    private int titleSize = 16;
    private int backgroundColor = Color.GRAY;
    private int width = -2;
    private int height = -1;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public SwipeMenuItem setTitle(int resId) {
        this.title = context.getString(resId);
        return this;
    }

    public SwipeMenuItem setTitleColor(int color) {
        this.titleColor = color;
        return this;
    }

    public SwipeMenuItem setTitleSize(int sp) {
        this.titleSize = sp;
        return this;
    }

    /** The background colour, given as a colour resource. */
    public SwipeMenuItem setBackground(int colorResId) {
        this.backgroundColor = context.getResources().getColor(colorResId);
        return this;
    }

    public SwipeMenuItem setWidth(int width) {
        this.width = width;
        return this;
    }

    public SwipeMenuItem setHeight(int height) {
        this.height = height;
        return this;
    }

    String getTitle() {
        return title;
    }

    int getTitleColor() {
        return titleColor;
    }

    int getTitleSize() {
        return titleSize;
    }

    int getBackgroundColor() {
        return backgroundColor;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
