/*
 * Lists Feedback entries as selectable rows in a RecyclerView. Each row shows the entry's contact
 * info as its title and its image URL text as a sample line, which is hidden when that text is
 * null or empty. Clicking a row passes its Feedback to the TypeSelectListener when one is set.
 * Dividers are drawn between rows but not after the last one.
 */
package cn.dradaria.neoshare.profile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.profile.model.Feedback;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class FeedbackTypesAdapter extends CommonRcvAdapter<Feedback> {

    private TypeSelectListener listener;

    public interface TypeSelectListener {
        void onTypeSelected(Feedback type);
    }

    public void setListener(TypeSelectListener listener) {
        this.listener = listener;
    }

    public FeedbackTypesAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateDefaultHolder(ViewGroup parent, int layoutId) {
        // Only delegates to the base class.
        return super.onCreateDefaultHolder(parent, layoutId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_feedback_type, parent, false);
        // Every newly created row gets an opaque white background.
        v.setBackgroundColor(Color.parseColor("#ffffffff"));
        return new TypeHolder(v);
    }


    @Override
    public void onBindItemHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
        super.onBindItemHolder(holder, viewType, position);
        final Feedback feedback = items.get(position);
        TypeHolder typeHolder = (TypeHolder) holder;

        typeHolder.title.setText(feedback.getContactInfo());
        // Visibility is set in both branches because a recycled holder may still carry the other
        // state.
        if (TextUtils.isEmpty(feedback.getImgUrls())) {
            typeHolder.sample.setVisibility(View.GONE);
        } else {
            typeHolder.sample.setText(feedback.getImgUrls());
            typeHolder.sample.setVisibility(View.VISIBLE);
        }
        typeHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FeedbackTypesAdapter.class);
                // Without a listener, the click is only recorded by CrashTrail.
                if (listener != null) {
                    listener.onTypeSelected(feedback);
                }
            }
        });

        // Example: with three items, positions 0 and 1 show a divider and position 2 hides it.
        if (position == items.size() - 1) {
            typeHolder.divider.setVisibility(View.GONE);
        } else {
            typeHolder.divider.setVisibility(View.VISIBLE);
        }
    }

    class TypeHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView sample;
        View divider;

        public TypeHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_type);
            sample = (TextView) itemView.findViewById(R.id.tv_sample);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
