/*
 * One-method callback interface; onViewChanged is handed a View.
 */
package cn.dradaria.neoshare.view.pulltorefresh;

import android.view.View;

public interface ViewListener {
	public void onViewChanged(View v);
}
