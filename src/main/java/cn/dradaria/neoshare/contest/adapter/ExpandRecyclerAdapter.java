/*
 * Shows a contest vote as one flat list of nodes, where a node's kind picks its row: 0 for the
 * header, 1 for a group and 2 for a child entry. Expanding a group splices that group's children
 * into the list right after its row, and collapsing removes the same number of rows after it, each
 * followed by the matching RecyclerView notifications. Group rows share the private
 * expandListener, which collapses expanded groups before opening the tapped one and then reports
 * through the GroupUpdateListener. Because of that, setExpandCallback must be called before any
 * group is expanded. The ScrollListener is optional and is asked to scroll after a collapse or
 * when new rows land near the end.
 */
package cn.dradaria.neoshare.contest.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.contest.model.VoteChildren;
import cn.dradaria.neoshare.contest.model.VoteGroup;
import cn.dradaria.neoshare.contest.model.VoteHeader;
import cn.dradaria.neoshare.contest.model.VoteNode;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

public class ExpandRecyclerAdapter extends RecyclerView.Adapter {
    private static final String TAG = ExpandRecyclerAdapter.class.getSimpleName();

    private List<VoteNode> items;

    private LayoutInflater inflater;

    private Context context;

    private ScrollListener scrollListener;

    private GroupUpdateListener expandCallback;

    private ChildClickListener childClickListener;

    /**
     * Set once in the constructor and passed to each child holder as it is built, so every child
     * row shows the same ended state.
     */
    private boolean voteEnded = false;

    // 需要产生 contest_vote_item_title、contest_vote_item_parent 以及 contest_vote_item_children 的VH
    public ExpandRecyclerAdapter(Context context, List<VoteNode> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        // Item 0 is cast to VoteHeader, so a non-empty list must start with the header. If its
        // begin time (ContestVoteFragment gives it the vote's end time) is already past, every
        // child row is built in the ended state.
        if (this.items != null && this.items.size() > 0) {
            VoteHeader header = (VoteHeader) this.items.get(0);
            if (header.getBeginTime() < System.currentTimeMillis()) {
                voteEnded = true;
            }
        }
    }

    public interface ChildClickListener {
        void onChildClick(VoteChildren children);
    }

    // viewType: 0 标题, 1 父item, 2 子item
    public BaseViewHolder createItemHolder(ViewGroup parent, int viewType) {
        BaseViewHolder vh = null;
        View view;
        switch (viewType) {
            case 0:
                NeoLog.info(TAG, "onCreateViewHolder TITLE_ITEM");
                view = inflater.inflate(R.layout.contest_vote_item_title, parent, false);
                vh = new VoteHeaderHolder(context, view);
                break;
            case 1:
                NeoLog.info(TAG, "onCreateViewHolder PARENT_ITEM");
                view = inflater.inflate(R.layout.contest_vote_item_parent, parent, false);
                // Every group holder gets the same expandListener, so all expand and collapse taps
                // come back to this adapter.
                vh = new VoteGroupHolder(context, view, expandListener);
                break;
            case 2:
                NeoLog.info(TAG, "onCreateViewHolder CHILDREN_ITEM");
                view = inflater.inflate(R.layout.contest_vote_item_children, parent, false);
                // The listener is read when the holder is built, so setChildClickListener has to
                // run before child rows are first created for them to receive it.
                vh = new VoteChildrenHolder(context, view, childClickListener, voteEnded);
                break;
            default:
                break;
        }
        return vh;
    }

    public void bindItemHolder(BaseViewHolder vh, final int position) {
        switch (getItemViewType(position)) {
            case 0:
                ((VoteHeaderHolder) vh).bind(items.get(position));
                break;
            case 1:
                ((VoteGroupHolder) vh).bind(items.get(position));
                break;
            case 2:
                ((VoteChildrenHolder) vh).bind(items.get(position));
                break;
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((BaseViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getKind();
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    /**
     * Inserts the group's own children after it without collapsing other groups or touching its
     * expanded flag. The check runs after insertion, so it holds only when exactly one row follows
     * the group. For example, the last group at index 4 of 5 rows gets one child, size becomes 6,
     * and the group row is scrolled to.
     */
    public void expand(VoteNode group) {
        int position = findPosition(group.getTitle());
        List<VoteChildren> children = getChildren(group);
        if (children != null) {
            insertChildren(children, position + 1);
            NeoLog.debug("ldd", "doExpand/position" + position + " votesize=" + items.size());
            if (position == items.size() - 2) {
                if (scrollListener != null) {
                    NeoLog.debug("ldd", "doExpand1 positon=" + position);
                    scrollListener.onScrollRequested(position);
                }
            }
        }
    }

    /**
     * Works like expand, but inserts the children passed in rather than reading them from the
     * group, and scrolls to the first child row instead of the group row.
     */
    public void expandWithChildren(VoteNode group, List<VoteChildren> children) {
        int position = findPosition(group.getTitle());
        if (children != null) {
            Log.e("llxie", "doExpand 2 = " + position);
            Log.e("llxie", "doExpand 2 add " + " " + children.size());
            insertChildren(children, position + 1);
            if (position == items.size() - 2) {
                if (scrollListener != null) {
                    NeoLog.debug("ldd", "doExpand2 positon=" + position);
                    scrollListener.onScrollRequested(position + 1);
                }
            }
        }
    }


    public interface ScrollListener {
        void onScrollRequested(int position);
    }

    public interface GroupUpdateListener {
        void onGroupUpdated(VoteGroup group);
    }


    /**
     * The holder calls this before flipping the group's expanded flag, so during onExpand the
     * tapped group still reads as collapsed and collapseExpanded leaves it alone.
     */
    private ExpandListener expandListener = new ExpandListener() {

        @Override
        public void onExpand(VoteNode group) {
            // Runs before findPosition because collapsing a group above the tapped one removes
            // rows and shifts its index.
            collapseExpanded();
            int position = findPosition(group.getTitle());
            List<VoteChildren> children = getChildren(group);
            // With no children list nothing is inserted, but the update is still reported;
            // expandCallback is called without a null check on both paths.
            if (children == null) {
                expandCallback.onGroupUpdated((VoteGroup) group);
            } else {
                insertChildren(children, position + 1);
                if (position == items.size() - 2) {
                    if (scrollListener != null) {
                        scrollListener.onScrollRequested(position);
                    }
                }
                expandCallback.onGroupUpdated((VoteGroup) group);
            }
        }

        @Override
        public void onCollapse(VoteNode group) {
            int position = findPosition(group.getTitle());
            List<VoteChildren> children = getChildren(group);
            // Null or empty children leave the rows unchanged, though the holder still marks the
            // group collapsed afterwards.
            if (children == null || children.size() == 0) {
                return;
            }
            removeChildren(children, position);
            if (scrollListener != null) {
                scrollListener.onScrollRequested(position);
            }
        }
    };

    /**
     * For each expanded group it clears the flag, refreshes the row and removes the children after
     * it. Those rows sit after index i, so rows still to be visited shift down but none is
     * skipped. An expanded group whose children list is null ends the walk there, and later groups
     * stay as they were.
     */
    private void collapseExpanded() {
        for (int i = 0; i < items.size(); i++) {
            VoteNode item = items.get(i);
            if (item.getKind() == 1 && ((VoteGroup) item).isExpanded()) {
                ((VoteGroup) item).setExpanded(false);
                this.notifyItemChanged(i);

                List<VoteChildren> children = getChildren(item);
                if (children == null) {
                    return;
                }
                removeChildren(children, i);
                if (scrollListener != null) {
                    scrollListener.onScrollRequested(i);
                }
            }
        }
    }

    /**
     * position is the index just after the group, so position - 1 is the group row, rebound to
     * redraw its label. For example, a group at 3 with 2 children gets rows 4 and 5 inserted, and
     * row 3 is refreshed.
     */
    public void insertChildren(List<VoteChildren> children, int position) {
        items.addAll(position, children);
        this.notifyItemChanged(position - 1);
        this.notifyItemRangeInserted(position, children.size());
    }

    /**
     * position is the group's index. Each remove(position + 1) takes the next row after the group
     * as the list shifts, so one call per child clears that many rows. For example, a group at 3
     * with 2 children has index 4 removed twice.
     */
    protected void removeChildren(List<VoteChildren> children, int position) {
        items.remove(children);
        for (int j = 0; j < children.size(); j++) {
            items.remove(position + 1);
        }
        this.notifyItemChanged(position);
        this.notifyItemRangeRemoved(position + 1, children.size());
    }

    /**
     * Linear scan by title, ignoring case, that returns the first matching index or -1. Titles
     * that differ only in case resolve to the earlier row.
     */
    protected int findPosition(String group) {
        Log.e("llxie", "getCurrentPosition = " + items.size());
        Log.e("llxie", "getCurrentPosition uuid = " + group);
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            Log.e("llxie", "getCurrentPosition uuid = " + i + " " + items.get(i).getTitle());
            if (group.equalsIgnoreCase(items.get(i).getTitle())) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Casts without a check, so only group nodes may be passed; the result may be null, which
     * every caller tests for.
     */
    private List<VoteChildren> getChildren(VoteNode group) {
        return ((VoteGroup) group).getChildren();
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setExpandCallback(GroupUpdateListener expandCallback) {
        this.expandCallback = expandCallback;
    }

    public void setChildClickListener(ChildClickListener listener) {
        this.childClickListener = listener;
    }
}
