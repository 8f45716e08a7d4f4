/*
 * Horizontal tab bar that shows one label per contest inner group, marks the selected one with a
 * colored indicator, and reports taps to an OnGroupSelectedListener. setGroups drives the build:
 * it stores the groups, the selection and the listener, creates a label and indicator holder for
 * each group, then lays them out as equal-width tabs (four or fewer) or inside an inflated
 * horizontal scroll view (more than four). Every item comes from createGroupItem, whose click
 * handler calls setGroupSelected. That method updates label selection and indicator visibility
 * across all holders, then notifies the listener. selectedIndex is shared between the build step
 * and the click handlers.
 */
package cn.dradaria.neoshare.photocontest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.contest.model.InnerGroup;

import java.util.ArrayList;
import java.util.List;

public class PhotoContestFloatBar extends LinearLayout {
    /**
     * Position in groups of the selected item; it must be a valid index when setGroups builds the
     * views, and the click handler updates it.
     */
    private int selectedIndex;
    /**
     * One holder per group in the same order as groups, so list indices double as group positions.
     */
    private List<GroupItemHolder> groupViews;
    private List<InnerGroup> groups;
    private Context context;
    private OnGroupSelectedListener listener;

    /**
     * Keeps a group together with the label and indicator built for it, so selection updates can
     * reach both by index.
     */
    public final class GroupItemHolder {
        public InnerGroup group;
        public ImageView indicatorView;
        public TextView nameView;
    }

    public interface OnGroupSelectedListener {
        void onGroupSelected(int index);
    }

    public PhotoContestFloatBar(Context context) {
        super(context);
        this.context = context;
    }

    public PhotoContestFloatBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;
    }

    public PhotoContestFloatBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Must run before any selection change, since groupViews is created here; the order of the
     * list sets the tab order.
     */
    public final void setGroups(List<InnerGroup> list, int index,
            OnGroupSelectedListener l) {
        AppLog.debug("PhotoContestFloadBar", "initView,selectedIndex=" + index);
        selectedIndex = index;
        listener = l;
        groups = list;
        groupViews = new ArrayList<GroupItemHolder>();
        createGroupViews();
        // Five or more groups go into the scrollable row; four or fewer share the bar width
        // equally.
        if (groupViews.size() > 4) {
            layoutScrollableGroups();
        } else {
            layoutFewGroups();
        }
    }

    private void createGroupViews() {
        // With no groups or no context nothing is built, groupViews stays empty and the layout
        // step adds no items.
        if (groups == null || groups.size() == 0 || context == null) {
            return;
        }
        for (InnerGroup group : groups) {
            GroupItemHolder holder = new GroupItemHolder();
            holder.group = group;
            holder.nameView = new TextView(context);
            holder.nameView.setTextColor(getResources().getColorStateList(
                    R.color.profile_float_tab_text_color));
            // Names longer than five characters are cut to their first four: a nine-character name
            // shows four characters, while a five-character name is shown whole.
            if (group.getName().length() > 5) {
                holder.nameView.setText(group.getName().substring(0, 4));
            } else {
                holder.nameView.setText(group.getName());
            }
            // Measuring with 0, 0 (UNSPECIFIED both ways) gives the label's natural size, which
            // then becomes the indicator's minimum width so the bar spans the text.
            holder.nameView.measure(0, 0);
            holder.indicatorView = new ImageView(context);
            holder.indicatorView.setMinimumWidth(holder.nameView.getMeasuredWidth());
            holder.indicatorView.setMinimumHeight(context.getResources()
                    .getDimensionPixelSize(R.dimen.dimen_6));
            holder.indicatorView.setBackgroundColor(context.getResources()
                    .getColor(R.color.dd191d));
            groupViews.add(holder);
        }
        // Marks the initial label as selected; selectedIndex must be below the group count, or
        // this get throws.
        groupViews.get(selectedIndex).nameView.setSelected(true);
    }

    private void layoutFewGroups() {
        RelativeLayout relativeLayout = null;
        // Zero width with weight 1 gives each item an equal share of the bar, so three items take
        // a third each; the same params object is reused for every child.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT, 1.0f);
        AppLog.debug("PhotoContestFloadBar", "initViewLess4,groupList size="
                + groupViews.size());
        for (int i = 0; i < groupViews.size(); i++) {
            relativeLayout = createGroupItem(groupViews.get(i), i);
            addView(relativeLayout, layoutParams);
        }
        AppLog.debug("PhotoContestFloadBar", "initViewLess4,initContestGroup,layout child size=" + getChildCount());
    }

    private void layoutScrollableGroups() {
        LinearLayout.LayoutParams layoutParams = null;
        RelativeLayout relativeLayout = null;
        FrameLayout layout = (FrameLayout) LayoutInflater.from(context).inflate(
                R.layout.photocontest_floatbar_layout, null);
        // Setting a click listener makes the frame clickable, so it consumes taps between items
        // instead of letting them pass to views behind the bar.
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                AppLog.log("Click no event area.");
            }
        });
        EdgeTransparentHorizontalScrollView svGroups = (EdgeTransparentHorizontalScrollView) layout
                .findViewById(R.id.scrollview);
        ImageView ivLeft = (ImageView) layout.findViewById(R.id.left);
        ImageView ivRight = (ImageView) layout.findViewById(R.id.right);
        svGroups.setLeftShadow(ivLeft);
        svGroups.setRightShadow(ivRight);
        LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.group_root);
        for (int i = 0; i < groupViews.size(); i++) {
            relativeLayout = createGroupItem(groupViews.get(i), i);
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // Only items after the first get the left margin, so spacing falls between items and
            // never before the first.
            if (i > 0) {
                layoutParams.leftMargin = (int)context.getResources().getDimension(R.dimen.margin_60);
            }
            AppLog.debug("PhotoContestFloadBar", "left=" + layoutParams.leftMargin + ";right="
                    + layoutParams.rightMargin);
            linearLayout.addView(relativeLayout, layoutParams);
        }
        AppLog.debug("PhotoContestFloadBar", "linearLayout width=" + linearLayout.getWidth());
        addView(layout);
    }

    private RelativeLayout createGroupItem(final GroupItemHolder holder, final int position) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams groupIndicatorPrarams = null;
        groupIndicatorPrarams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        groupIndicatorPrarams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        groupIndicatorPrarams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // INVISIBLE rather than GONE keeps the indicator's space, so an item's height is the same
        // whether or not it is selected.
        if (position == selectedIndex) {
            holder.indicatorView.setVisibility(View.VISIBLE);
        } else {
            holder.indicatorView.setVisibility(View.INVISIBLE);
        }
        relativeLayout.addView(holder.indicatorView, groupIndicatorPrarams);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        relativeLayout.addView(holder.nameView, layoutParams);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AppLog.debug("PhotoContestFloadBar", "createGroupItem,onClick="
                        + holder.nameView.getText().toString() + "visibility="
                        + holder.indicatorView.getVisibility());
                // A visible indicator means this item is already selected, so tapping it again
                // does nothing and the listener is not called.
                if (holder.indicatorView.getVisibility() == View.INVISIBLE) {
                    selectedIndex = position;
                    setGroupSelected(position);
                }
            }
        });
        return relativeLayout;
    }

    /**
     * Callers can also use this to select by index: it refreshes every label and indicator, then
     * calls the listener. It does not write selectedIndex itself, and index is not range-checked;
     * an out-of-range value leaves every item unselected.
     */
    public final void setGroupSelected(int index) {
        AppLog.debug("PhotoContestFloadBar", "setGroupSelected,index=" + index);
        updateNameSelection(index);
        updateIndicators(index);
        if (listener != null) {
            listener.onGroupSelected(index);
        }
    }

    /**
     * When index is in range exactly one label ends up selected, which drives the color state list
     * set on the labels.
     */
    private void updateNameSelection(int index) {
        for (int i = 0; i < groupViews.size(); i++) {
            GroupItemHolder holder = groupViews.get(i);
            if (i == index) {
                AppLog.debug("PhotoContestFloadBar", "i=" + i + " groupname set selected true");
                holder.nameView.setSelected(true);
            } else {
                AppLog.debug("PhotoContestFloadBar", "i=" + i + " groupname set selected false");
                holder.nameView.setSelected(false);
            }
        }
    }

    private void updateIndicators(int index) {
        for (int i = 0; i < groupViews.size(); i++) {
            if (i == index) {
                AppLog.debug("PhotoContestFloadBar", "i=" + i + " groupIndicator set selected true");
                groupViews.get(i).indicatorView.setVisibility(View.VISIBLE);
            } else {
                AppLog.debug("PhotoContestFloadBar", "i=" + i + " groupIndicator set selected false");
                groupViews.get(i).indicatorView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
