/*
 * Shows download progress by swapping the image to the drawable named download_<n>.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;

public class DownloadProgressView extends ImageView {

	public DownloadProgressView(Context context) {
		super(context);
	}
	
	public DownloadProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DownloadProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public final void resetProgress() {
		setVisibility(View.VISIBLE);
		// Shows the image for zero progress.
		setImageResource(R.drawable.download_0);
	}
	
	public final void setProgress(int progress) {
		setVisibility(View.VISIBLE);
		// The drawable is looked up by name at runtime, so progress 5 needs a drawable called
		// download_5 in this package.
		String name = "download_" + String.valueOf(progress);
		setImageResource(getResources().getIdentifier(name, "drawable", "cn.dradaria.neoshare"));
	}
}
