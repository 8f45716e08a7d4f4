/*
 * Builds the cells of one emoji grid page: a fixed number of cells, where the first cells show
 * emojis, the last cell is a delete key, and any cells in between are blank spacers. The fixed
 * cell count decides the look. With 8 cells, emojis use the big layout with an icon and a caption
 * at half-row height. With 21 cells, emojis use the small layout with an icon only at third-row
 * height. getItemViewType chooses one of four view types per position; onCreateViewHolder and
 * onBindViewHolder branch on that same type. Clicks on emoji and delete cells are passed to the
 * shared EmojiClickListener.
 */
package cn.dradaria.neoshare.view.emoji;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.CommonUtils;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

public class BigEmojiRecyclerAdapter extends RecyclerView.Adapter {

    /**
     * Filled only by setItems; getItemViewType reads its size, so setItems must run before the
     * grid is laid out.
     */
    private List<EmojiItem> items;
    private Context context;
    private EmojiClickListener listener;
    /**
     * Static, so every adapter instance shares these values, and each constructor overwrites them.
     * They are pixel heights for one small row and one big row.
     */
    private static int smallItemHeight = 0;
    private static int bigItemHeight = 0;
    /**
     * The fixed number of grid cells. It is independent of how many emojis are supplied, and empty
     * and delete cells fill the rest.
     */
    private final int itemCount;

    public BigEmojiRecyclerAdapter(Context context, EmojiClickListener listener, int itemCount) {
        this.context = context;
        this.listener = listener;
        this.itemCount = itemCount;
        // Both heights come from one 159dp block. On a density of 2 that is 318 px, giving a small
        // row of 318/3 = 106 px (three rows) and a big row of 318/2 = 159 px (two rows).
        smallItemHeight = CommonUtils.dipToPx(context, 159.0F) / 3;
        bigItemHeight = CommonUtils.dipToPx(context, 159.0F) / 2;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list have
     * no effect. The argument must not be null, because addAll would throw.
     */
    public void setItems(List<EmojiItem> items) {
        if (this.items == null) {
            this.items = new ArrayList<EmojiItem>();
        } else {
            this.items.clear();
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // The cases match the codes from getItemViewType: 1 is a big emoji, 2 a small emoji, 3 a
        // blank spacer and 4 the delete key.
        switch (viewType) {
            case 1:
                holder = new BigEmojiViewHolder(LayoutInflater.from(context).inflate(R.layout.item_emoji_big, parent, false));
                break;
            case 2:
                holder = new SmallEmojiViewHolder(LayoutInflater.from(context).inflate(R.layout.item_emoji_small, parent, false));
                break;
            case 3:
                // Spacers are bare Views with no inflated layout; their size is set in
                // onBindViewHolder.
                holder = new EmptyViewHolder(new View(context));
                break;
            case 4:
                holder = new DeleteViewHolder(LayoutInflater.from(context).inflate(R.layout.item_emoji_delete, parent, false));
                break;
            // getItemViewType returns only 1 to 4, so this branch does not run, and it would
            // return a null holder.
            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 1:
                // Final so the click listener below captures the emoji for this exact position.
                final EmojiItem item = items.get(position);
                BigEmojiViewHolder bigHolder = (BigEmojiViewHolder) holder;
                // 动态设置高度
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) bigHolder.itemView.getLayoutParams();
                // Overrides the inflated layout's height, so two big rows fill the 159dp block.
                params.height = bigItemHeight;
                bigHolder.iconView.setImageResource(item.getLocalDrawable());
                bigHolder.descView.setText(item.getDesc());

                // A new listener is set on every bind, because recycled holders would otherwise
                // keep the listener of an earlier emoji.
                bigHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, BigEmojiRecyclerAdapter.class);
                        if (listener != null) {
                            listener.onEmojiSelected(item);
                        }
                    }
                });
                break;
            case 2:
                final EmojiItem smallItem = items.get(position);
                SmallEmojiViewHolder smallHolder = (SmallEmojiViewHolder) holder;
                // 动态设置高度
                RecyclerView.LayoutParams params2 = (RecyclerView.LayoutParams) smallHolder.itemView.getLayoutParams();
                // Three small rows fill the same 159dp block.
                params2.height = smallItemHeight;
                smallHolder.iconView.setImageResource(smallItem.getLocalDrawable());

                smallHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, BigEmojiRecyclerAdapter.class);
                        if (listener != null) {
                            listener.onEmojiSelected(smallItem);
                        }
                    }
                });
                break;
            case 3:
                EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
                // A fresh LayoutParams object is set here because the bare spacer View has none of
                // its own.
                RecyclerView.LayoutParams param3 = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The spacer takes the row height of its page type, so a page that is short of
                // emojis keeps its full grid height.
                if (getItemCount() == 8) {
                    param3.height = bigItemHeight;
                } else if (getItemCount() == 21) {
                    param3.height = smallItemHeight;
                }
                emptyHolder.itemView.setLayoutParams(param3);
                break;
            case 4:
                DeleteViewHolder deleteViewHolder = (DeleteViewHolder) holder;
                // The delete cell sends no item, only onDeleteClick.
                deleteViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, BigEmojiRecyclerAdapter.class);
                        if (listener != null) {
                            listener.onDeleteClick();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Example for a 21-cell page holding 5 emojis: positions 0 to 4 give 2, positions 5 to 19 give
     * 3, and position 20 gives 4. With a cell count other than 8 or 21, emoji positions stay at 3
     * and are drawn as blanks.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 3;
        // Checked first, so the last cell is the delete key even when the item list would reach
        // that position.
        if (position == itemCount - 1) {
            viewType = 4;
        } else if (position <= items.size() - 1) {
            if (itemCount == 8) {
                viewType = 1;
            } else if (itemCount == 21) {
                viewType = 2;
            }
        }
        return viewType;
    }

    public class BigEmojiViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView descView;

        public BigEmojiViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            descView = (TextView) itemView.findViewById(R.id.tv_desc);
        }
    }

    public class SmallEmojiViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;

        public SmallEmojiViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Bound only to set the click listener; iconView is looked up but the bind code does not
     * change it.
     */
    public class DeleteViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;

        public DeleteViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_delete);
        }
    }


}
