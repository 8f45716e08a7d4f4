/*
 * Binds a group row: its description, plus an expand or retract label with a matching end-side
 * icon. A tap reports to the adapter's ExpandListener and only then flips the group's expanded
 * flag, so the listener sees the state from before the tap.
 */
package cn.dradaria.neoshare.contest.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.contest.model.VoteGroup;
import cn.dradaria.neoshare.contest.model.VoteNode;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

/**
 * 父item 的VH
 */
public class VoteGroupHolder extends BaseViewHolder {
    private TextView groupNameView;
    private TextView expandStatusView;
    private View rootView;
    private ExpandListener expandCallback;
    private Context context;

    public VoteGroupHolder(Context context, View itemView, ExpandListener expandCallback) {
        super(itemView);
        this.context = context;
        this.rootView = itemView;
        this.expandCallback = expandCallback;
        groupNameView = (TextView) rootView.findViewById(R.id.group_name);
        expandStatusView = (TextView) rootView.findViewById(R.id.expand_status);
    }

    public void bind(VoteNode nodeGroup) {
        final VoteGroup group = (VoteGroup) nodeGroup;
        groupNameView.setText(group.getDesc());
        if (group.isExpanded()) {
            expandStatusView.setText(R.string.retract);
            // setCompoundDrawablesRelativeWithIntrinsicBounds exists from API 17, so older devices
            // show the label without the icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                expandStatusView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                        R.drawable.group_inpand, 0);
            }
        } else {
            expandStatusView.setText(R.string.expand);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                expandStatusView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                        R.drawable.group_expand, 0);
            }
        }
        // Replaced on each bind so it toggles the group bound now, not one from an earlier use of
        // this recycled view.
        rootView.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, VoteGroupHolder.class);
                // With no listener the tap changes nothing, not even the flag.
                if (expandCallback != null) {
                    // The callback runs before setExpanded because the adapter's onExpand first
                    // collapses every expanded group. Setting the flag first would make it treat
                    // this group as open and remove the rows after it.
                    if (group.isExpanded()) {
                        expandCallback.onCollapse(group);
                        group.setExpanded(false);
                    } else {
                        expandCallback.onExpand(group);
                        group.setExpanded(true);
                    }
                }
            }
        });
    }

}
