/*
 * Shows circle notices in a RecyclerView on top of BaseRecyclerAdapter, which holds the notices in
 * dataList. Each row binds the notice text, the publisher's nickname and the publish time as a
 * relative past time. removeNotice drops one notice, matched by publisher avatar.
 */
package cn.dradaria.neoshare.circle.adpater;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.model.CircleNotice;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.utils.DateUtils2;

public class CircleNoticesAdapter extends BaseRecyclerAdapter<CircleNotice> {
	private Context context;

	public CircleNoticesAdapter(Context context) {
		super(context);
    	this.context = context;
    	// The footer starts hidden.
    	hideFooter();
	}

	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		return new NoticeViewHolder(LayoutInflater.from(context).inflate(R.layout.circle_notice_list_item, parent,false));
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
		super.onBindItemViewHolder(holder, viewType, position);
		bindNotice(holder, position);
	}

	private void bindNotice(RecyclerView.ViewHolder holder, int position) {
		// dataList comes from BaseRecyclerAdapter, and position indexes it directly.
		CircleNotice notice = dataList.get(position);
		NoticeViewHolder noticeHolder = (NoticeViewHolder) holder;
		noticeHolder.content.setText(notice.getContent());
		noticeHolder.nickName.setText(notice.getPublisherNickName());
		noticeHolder.createTime.setText(DateUtils2.formatPastTime(notice.getPublishTime(), context));
	}

	/**
	 * Only the last notice whose publisher avatar equals the argument is removed, even if several
	 * match, and then the whole list is refreshed.
	 */
	public void removeNotice(String avatar) {
		int index = -1;
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).getPublisherAvatar().equals(avatar)) {
				index = i;
			}
		}
		if (index != -1) {
			dataList.remove(index);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Non-static so it can share the adapter's context; it only caches the three text views of a
	 * row.
	 */
	class NoticeViewHolder extends RecyclerView.ViewHolder {
		TextView nickName, content, createTime;
		public NoticeViewHolder(View v) {
			super(v);
			content = (TextView) v.findViewById(R.id.content);
			nickName = (TextView) v.findViewById(R.id.nick_name);
			createTime = (TextView) v.findViewById(R.id.create_time);
		}
	}
}
