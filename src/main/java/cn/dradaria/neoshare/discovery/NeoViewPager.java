/*
 * ViewPager that decides from each drag's direction whether its parent may intercept touches.
 * Mostly horizontal drags stay with the pager, and the rest are released to the parent. downPoint
 * keeps the touch-down position across events, and currentPoint holds the latest one.
 */
package cn.dradaria.neoshare.discovery;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NeoViewPager extends ViewPager {
	
	PointF downPoint = new PointF();
	PointF currentPoint = new PointF();
	
	public NeoViewPager(Context context) {
		super(context);
	}
	
	public NeoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		  // If dispatching throws IllegalArgumentException, the exception is printed and the event
		  // is reported as unhandled by returning false.
		  try{
		    	  currentPoint.x = ev.getX();
		    	  currentPoint.y = ev.getY();
		    	  if (ev.getAction() == MotionEvent.ACTION_DOWN) { 
		    		  downPoint.x = ev.getX(); 
		    		  downPoint.y = ev.getY(); 
		    		  // The parent is blocked on touch-down, so the gesture starts in the pager
		    		  // until a move shows its direction.
		    		  this.getParent().requestDisallowInterceptTouchEvent(true);   
		    	  } 
		    	  // keep horizontal drags for the pager, let vertical ones go to the parent
		    	  if(ev.getAction() == MotionEvent.ACTION_MOVE){
		    		  float x_distance = currentPoint.x - downPoint.x;
		    		  float y_distance = currentPoint.y - downPoint.y;
		    		  // A move 40 px right and 10 px down keeps the parent blocked, while 10 px
		    		  // right and 40 px down lets it intercept. Equal distances count as vertical.
		    		  if(Math.abs(x_distance) > Math.abs(y_distance)){
		    			  this.getParent().requestDisallowInterceptTouchEvent(true);
		    		  }else{
		    			  this.getParent().requestDisallowInterceptTouchEvent(false);
		    		  }
		    	  }
		    	  return super.dispatchTouchEvent(ev);   
    	  } catch (IllegalArgumentException ex)
    	  {
    	   ex.printStackTrace();
    	  }
    	  return false;
    	} 
}
