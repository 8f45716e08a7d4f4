/*
 * TextView that makes itself its own click listener in every constructor and forwards clicks to an
 * optional ClickCallback, dropping any click within 500 ms of the last accepted one.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class AdvancedTextView extends TextView implements View.OnClickListener {
    private final int debounceInterval = 500;
	private long lastClickTime;
    private ClickCallback clickCallback;
    
	
	public AdvancedTextView(Context context) {
		super(context);
		setOnClickListener(this);
	}
	
	public AdvancedTextView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		setOnClickListener(this);
	}
	
	
    public AdvancedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		setOnClickListener(this);
    }
	
	
	@Override
	public void onClick(View view) {
		// The check is strict. After a click accepted at t=1000, clicks at 1400 and 1500 are
		// dropped and one at 1501 passes. lastClickTime starts at 0, so the first click passes,
		// and the time is recorded even when no callback is set.
		if(System.currentTimeMillis() > lastClickTime + debounceInterval) {
			if(clickCallback != null) {
				clickCallback.onClick(view);
			}
			lastClickTime = System.currentTimeMillis();
		}
		
	}
	
	
	/**
	 * Passing null stops forwarding, but debouncing still runs; an outside setOnClickListener call
	 * would replace this view's own listener and bypass both.
	 */
	public void setClickCallback(ClickCallback clickCallback) {
		this.clickCallback = clickCallback;
	}
	
	
	public interface ClickCallback {
	    void onClick(View view);
	}
	
	
}
