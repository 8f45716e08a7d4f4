/*
 * Plain RecyclerView holder that only passes its item view to the superclass.
 */
package cn.dradaria.neoshare.contest.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder {

	public BaseViewHolder(View itemView) {
		super(itemView);
	}
}
