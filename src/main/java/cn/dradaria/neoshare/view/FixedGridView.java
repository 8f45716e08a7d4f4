/*
 * Grid view whose measured height is capped at two rows, using the height of the first laid-out
 * child.
 */
package cn.dradaria.neoshare.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class FixedGridView extends GridView {

	public FixedGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public FixedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @brief 重写MeasurSpec, 使其固定到两行
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int childCount = getChildCount();
		if (childCount > 0)
		{
			int suggestHeight = getMeasuredHeight();
			View childItem = getChildAt(0);
			int itemHeight = (childItem != null) ? childItem.getMeasuredHeight() : 0;
			int itemVerticalSpace = getVerticalSpacing();
			if (itemHeight != 0)
			{
				// Two rows of the first child's height plus vertical spacing, plus top and bottom
				// padding; items of 100 with spacing 10 and padding 8 and 8 give 236. The height
				// is only reduced, never enlarged, and nothing changes while there are no children
				// or the first child measures zero.
				int fixedHeight = (itemHeight + itemVerticalSpace) * 2 + getPaddingTop() + getPaddingBottom();
				if (suggestHeight > fixedHeight)
				{
					setMeasuredDimension(getMeasuredWidth(), fixedHeight);
				}
			}
		}
	}
}
