package cn.dradaria.neoshare.view.recyclerview_swipe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * A list adapter whose item rows get the swipe menus of the {@link SwipeMenuRecyclerView} that
 * shows them. Item rows have view type {@link #TYPE_ITEM} unless a subclass maps them to others;
 * a subclass may make some types as plain rows in {@link #onCreateCustomViewHolder}, which are
 * not bound.
 */
public abstract class SwipeMenuAdapter<T> extends BaseRecyclerAdapter<T> {

    public static final int TYPE_ITEM = 3;

    private final Set<Integer> customTypes = new HashSet<>();

    public SwipeMenuAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            return super.getItemViewType(position);
        }
        return TYPE_ITEM;
    }

    /** A row of this type that is no swipe row, or null to make an item row. */
    public RecyclerView.ViewHolder onCreateCustomViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    public abstract View onCreateItemView(ViewGroup parent, int viewType);

    /** itemView is the row: the item view, or the swipe layout that holds it. */
    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(View itemView, int viewType);

    /** Binds the item at this position among the items. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder custom = onCreateCustomViewHolder(parent, viewType);
        if (custom != null) {
            customTypes.add(viewType);
            return custom;
        }
        View itemView = onCreateItemView(parent, viewType);
        SwipeMenuCreator creator = parent instanceof SwipeMenuRecyclerView
                ? ((SwipeMenuRecyclerView) parent).getSwipeMenuCreator() : null;
        if (creator != null) {
            SwipeMenu leftMenu = new SwipeMenu();
            SwipeMenu rightMenu = new SwipeMenu();
            creator.onCreateMenu(leftMenu, rightMenu, viewType);
            if (leftMenu.hasMenuItems() || rightMenu.hasMenuItems()) {
                itemView = new SwipeMenuLayout(parent.getContext(), itemView, leftMenu, rightMenu);
            }
        }
        return onCreateItemViewHolder(itemView, viewType);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int viewType, int position) {
        if (customTypes.contains(viewType)) {
            return;
        }
        if (holder.itemView instanceof SwipeMenuLayout) {
            ((SwipeMenuLayout) holder.itemView).resetMenu();
        }
        onBindItemViewHolder(holder, position);
    }
}
