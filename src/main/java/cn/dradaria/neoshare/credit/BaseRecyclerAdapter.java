/*
 * Shows a single loading footer below the list and lets paging code switch it between hidden,
 * loading, end-of-list and network-error states. The footer field is set only when
 * onCreateViewHolder runs, so calling a state method before that throws NullPointerException.
 */
package cn.dradaria.neoshare.credit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.FooterLoadable;

public class BaseRecyclerAdapter<T> extends CommonRcvAdapter<T> implements
		FooterLoadable {
	private LoadingFooter footer;
	public BaseRecyclerAdapter(Context context) {
		super(context);
	}

	/**
	 * Each call builds a new footer and replaces the field, so the state methods act only on the
	 * most recently created footer.
	 */
	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
		footer = new LoadingFooter(parent.getContext());
		return new ViewHolder(footer);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View itemView) {
			super(itemView);
		}
	}

	@Override
	public final LoadingFooter getFooter() {
		return footer;
	}

	@Override
	public final void hideFooter() {
		footer.setState(LoadingFooter.FooterState.HIDE);
	}

	@Override
	public final void showLoading() {
		footer.setState(LoadingFooter.FooterState.Loading);
	}

	@Override
	public final void showTheEnd() {
		footer.setState(LoadingFooter.FooterState.TheEnd);
	}

	@Override
	public final void showNetworkError() {
		footer.setState(LoadingFooter.FooterState.NetWorkError);
	}
}
