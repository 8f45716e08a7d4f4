/*
 * Binds Feedback items to rows of item_feedback_type, showing each type's title and sample text,
 * and reports a row tap through OnTypeSelectedListener. FeedbackTypeFragment is the listener in
 * this document; taps before setListener is called, or after it is given null, are ignored.
 */
package cn.dradaria.neoshare.profile.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

public class FeedbackTypesAdapter extends CommonRcvAdapter<Feedback> {

    /**
     * 回调接口：点击项
     */
    interface OnTypeSelectedListener {
        /**
         * Receives the Feedback bound to the tapped row.
         */
        void onTypeSelected(Feedback feedback);
    }

    /** 回调对象：点击项 */
    private OnTypeSelectedListener listener;

    public FeedbackTypesAdapter(Context context) {
        super(context);
    }

    /** 设置点击项回调 */
    public void setListener(OnTypeSelectedListener listener) {
        this.listener = listener;
    }


    @Override public RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType) {
        return super.createHolder(parent, viewType);
    }

    @Override public RecyclerView.ViewHolder createTypeViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same inflated layout wrapped in TypeViewHolder, which is what lets
        // bindItemViewHolder cast the holder without checking.
        return new TypeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_feedback_type, parent, false));
    }

    @Override public void bindItemViewHolder(RecyclerView.ViewHolder holder, int sectionIndex, int position) {
        super.bindItemViewHolder(holder, sectionIndex, position);

        // The item is read from the base class's items by position alone, ignoring sectionIndex,
        // and is captured as final so the click handler reports the Feedback bound at this moment
        // rather than re-reading by position later.
        final Feedback feedback = items.get(position);
        TypeViewHolder viewHolder = (TypeViewHolder) holder;

        viewHolder.titleView.setText(feedback.getTitle());
        viewHolder.sampleView.setText(feedback.getSample());

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The listener is read at click time, so a listener set after binding still
                // receives taps.
                if (listener != null) {
                    listener.onTypeSelected(feedback);
                }
            }
        });
    }

    final class TypeViewHolder extends RecyclerView.ViewHolder {

        /** 视图：问题反馈类型标题 */
        TextView titleView;

        /** 视图：问题反馈类型描述 */
        TextView sampleView;

        public TypeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_type);
            sampleView = (TextView) itemView.findViewById(R.id.tv_sample);
        }
    }
}
