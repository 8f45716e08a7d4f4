package cn.dradaria.neoshare.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker wheel: the adapter's items in a column with the current one in the middle. Dragging
 * turns it item by item (round and round when cyclic); each change of the current item is told
 * to the changing listeners.
 */
public class WheelView extends View {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandPaint = new Paint();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private WheelAdapter adapter;
    private int currentItem;
    private int visibleItems = 5;
    private boolean cyclic;
    private boolean centerAlphaRect;
    private float lastY;
    private float dragOffset;
    private final float defaultTextSize;
    /** Text size in px of the other rows and of the selected row; 0 keeps the default (16sp). */
    public int textSize;
    public int valueTextSize;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultTextSize = 16 * getResources().getDisplayMetrics().scaledDensity;
        textPaint.setTextSize(defaultTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        bandPaint.setColor(Color.argb(0x22, 0, 0, 0));
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        refreshWheel();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves to the item, kept within the items (or wrapped round when cyclic), and tells the listeners. */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return;
        }
        int next = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
        if (next != currentItem) {
            int old = currentItem;
            currentItem = next;
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, next);
            }
        }
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        requestLayout();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /** A shaded band marks the current item. */
    public void setCenterAlphaRect(boolean show) {
        centerAlphaRect = show;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    /** Shows the adapter's items again, keeping the current one within them. */
    public void refreshWheel() {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(count - 1, 0);
        }
        invalidate();
    }

    private float itemHeight() {
        return Math.max(sizeOrDefault(textSize), sizeOrDefault(valueTextSize)) * 2;
    }

    private float sizeOrDefault(int size) {
        return size > 0 ? size : defaultTextSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (itemHeight() * visibleItems);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragOffset = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                int steps = (int) (dragOffset / itemHeight());
                if (steps != 0) {
                    dragOffset -= steps * itemHeight();
                    setCurrentItem(currentItem - steps);
                }
                return true;
            default:
                dragOffset = 0;
                invalidate();
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = adapter == null ? 0 : adapter.getItemsCount();
        float item = itemHeight();
        float centerY = getHeight() / 2f;
        if (centerAlphaRect) {
            canvas.drawRect(0, centerY - item / 2, getWidth(), centerY + item / 2, bandPaint);
        }
        if (count == 0) {
            return;
        }
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = adapter.getItem(index);
            textPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            textPaint.setTextSize(sizeOrDefault(i == 0 ? valueTextSize : textSize));
            float y = centerY + i * item + dragOffset - (textPaint.ascent() + textPaint.descent()) / 2;
            canvas.drawText(text == null ? "" : text, getWidth() / 2f, y, textPaint);
        }
    }
}
