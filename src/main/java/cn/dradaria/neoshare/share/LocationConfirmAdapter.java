/*
 * Binds the location list. A single header row reports taps as onCurrentLocationClick, and each
 * data row shows a LocationItem's name and address, highlights the current keyword and reports
 * taps as onLocationClick. The rows come from BaseRecyclerAdapter's dataList, which the activity
 * fills through setData and addData, setting the keyword before each update.
 */
package cn.dradaria.neoshare.share;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class LocationConfirmAdapter extends
		BaseRecyclerAdapter<LocationConfirmActivity.LocationItem> {

	private LocationSelectListener listener;

	private CharSequence keyword = "";

	public LocationConfirmAdapter(Context context) {
		super(context);
		// One header row sits above the data rows.
		this.setHeaderCount(1);
	}

	public interface LocationSelectListener {
		void onCurrentLocationClick();

		void onLocationClick(LocationConfirmActivity.LocationItem item);
	}

	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent,
			int viewType) {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.item_not_display_location, parent, false);
		view.setBackgroundColor(Color.parseColor("#ffffff"));
		return new PlaceholderViewHolder(view);
	}

	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder,
			int viewType, int position) {
		super.onBindHeaderViewHolder(holder, viewType, position);
		PlaceholderViewHolder viewHolder = (PlaceholderViewHolder) holder;
		// Click listeners are reset on every bind because holders are recycled; the header
		// listener only forwards the tap to the activity.
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, LocationConfirmAdapter.class);
				if (listener != null) {
					listener.onCurrentLocationClick();
				}
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent,
			int viewType) {
		return new LocationViewHolder(LayoutInflater.from(getContext()).inflate(
				R.layout.location_confirm_item, parent, false));
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder holder,
			int viewType, int position) {
		super.onBindItemViewHolder(holder, viewType, position);
		LocationViewHolder viewHolder = (LocationViewHolder) holder;
		final LocationConfirmActivity.LocationItem item = dataList.get(position);

		// Resource 0 clears the image, so a holder recycled from the current-location row does not
		// carry its check mark onto another row.
		viewHolder.checkView
				.setImageResource(item.isCurrent ? R.drawable.ic_location_check
						: 0);

		String text = item.poi.getName();
		// Only the first case-insensitive match is painted red. For example, with keyword "cafe"
		// and title "Blue Cafe", the match starts at index 5 and the span covers 5 to 9.
		if (!TextUtils.isEmpty(keyword)) {
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			int index = text.toLowerCase().indexOf(
					keyword.toString().toLowerCase());
			if (index == -1) {
				viewHolder.titleView.setText(text);
			} else {
				int end = index + keyword.length();
				style.setSpan(new ForegroundColorSpan(Color.RED), index, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.titleView.setText(style);
			}
		} else {
			viewHolder.titleView.setText(text);
		}

		text = item.poi.getAddress();
		// An empty address shows the dis_nodes string, a null one is set as it is, and any other
		// address gets the same highlight as the title.
		if ("".equals(text)) {
			viewHolder.snippetView.setText(getContext().getResources().getString(
					R.string.dis_nodes));
		} else if (text != null && !TextUtils.isEmpty(keyword)) {
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			int index = text.toLowerCase().indexOf(
					keyword.toString().toLowerCase());
			if (index == -1) {
				viewHolder.snippetView.setText(text);
			} else {
				int end = index + keyword.length();
				style.setSpan(new ForegroundColorSpan(Color.RED), index,
						end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.snippetView.setText(style);
			}
		} else {
			viewHolder.snippetView.setText(text);
		}

		// item is captured for each bind, so a tap reports the row most recently bound to this
		// holder.
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CrashTrail.getInstance().onClickEventEnter(v, LocationConfirmAdapter.class);
				if (listener != null) {
					listener.onLocationClick(item);
				}
			}
		});
	}

	public void setListener(LocationSelectListener listener) {
		this.listener = listener;
	}

	public void setKeyword(CharSequence value) {
		// Null becomes an empty string, so the isEmpty checks during binding treat both as no
		// keyword.
		keyword = value == null ? "" : value;
	}

	private class PlaceholderViewHolder extends RecyclerView.ViewHolder {
		public PlaceholderViewHolder(View itemView) {
			super(itemView);
		}
	}

	private class LocationViewHolder extends RecyclerView.ViewHolder {

		TextView titleView;
		TextView snippetView;
		ImageView checkView;

		public LocationViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.title);
			snippetView = (TextView) itemView.findViewById(R.id.snippet);
			checkView = (ImageView) itemView.findViewById(R.id.iv_check);
		}
	}
}
