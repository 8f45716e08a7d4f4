/*
 * Holds one row of the photo grid: its media items, the pixel height they share, and a flag
 * telling whether the row filled the screen width or is a partial last row.
 */
package cn.dradaria.neoshare.view.grid;

import java.util.ArrayList;
import java.util.List;

public class ImageRow<T extends MediaItem> {
	private List<T> items = new ArrayList<T>();
	private int rowHeight;
	private boolean complete = true;

	public void addItems(List<T> ts) {
		items.addAll(ts);
	}

	public List<T> getItems() {
		return items;
	}

	public int getRowHeight() {
		return rowHeight;
	}

	public void setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

}
