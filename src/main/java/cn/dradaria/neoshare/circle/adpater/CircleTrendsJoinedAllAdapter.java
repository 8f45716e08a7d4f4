/*
 * RecyclerView adapter listing the circles in the given list, each row showing the circle name,
 * cover and a summary of its joined and pending counts. Every row except the last gets a divider
 * indented by dimen_180. Tapping a row opens CircleDetailActivity for that circle id. It then
 * marks the circle read through a CircleRepository owned by this adapter and changes the row text
 * to no_new_update straight away.
 */
package cn.dradaria.neoshare.circle.adpater;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.Circle;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.repository.CircleRepository;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

public class CircleTrendsJoinedAllAdapter extends RecyclerView.Adapter{
    private List<CircleItem> circleItems;
    private Context context;
    /**
     * Created per adapter from the given context, and used only to mark a circle read.
     */
    private CircleRepository repository;

    /** Shows the circles of the list that it is given (the list itself, which its owner fills). */
    public CircleTrendsJoinedAllAdapter(Context context, List<CircleItem> circleItems) {
        this.context = context;
        this.circleItems = circleItems;
        this.repository = new CircleRepository(context);
    }

    class CircleTrendViewHolder extends RecyclerView.ViewHolder  {
        ImageView coverView;
        TextView nameView;
        TextView momentsView;
        View lineView;

        public CircleTrendViewHolder(View itemView) {
            super(itemView);

            coverView = (ImageView)itemView.findViewById(R.id.iv_circle_cover);
            nameView = (TextView)itemView.findViewById(R.id.tv_circle_name);
            momentsView = (TextView)itemView.findViewById(R.id.tv_circle_moments);
            lineView = itemView.findViewById(R.id.view_circle_line);

            // Text colours are set once when the holder is created, so every binding reuses them.
            nameView.setTextColor(ContextCompat.getColor(context,R.color.cff1a0909));
            momentsView.setTextColor(ContextCompat.getColor(context,R.color.cffa5a5a5));
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CircleTrendViewHolder circleViewHolder = (CircleTrendViewHolder) holder;
        bindTrendViewHolder(circleViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTrendViewHolder(parent, viewType);
    }

    public CircleTrendViewHolder createTrendViewHolder(ViewGroup parent, int pageType) {
        View layoutView = LayoutInflater.from(XApplication.getContext()).inflate(R.layout.item_circle_trend, parent, false);
        // Every new row gets an opaque white background, which stays for its recycled uses.
        layoutView.setBackgroundColor(Color.parseColor("#ffffffff"));
        return new CircleTrendViewHolder(layoutView);
    }

    public void bindTrendViewHolder(CircleTrendViewHolder viewHolder, int position) {

        // item.getCircle() is used for the counts, the cover and the click, so it must not be
        // null.
        final CircleItem item = circleItems.get(position);
        viewHolder.nameView.setText(item.getCircleName());
        setUpdateText(item.getCircle(),viewHolder.momentsView);
        ImageLoader.INSTANCE.displayImage(context, viewHolder.coverView,item.getCircle().getCover(),null,null);

        // Rows other than the last get new divider params: copied from the current ones, given the
        // dimen_180 left margin and pinned to the bottom. The last row's params are not touched
        // here.
        if (position < getItemCount() - 1 ) {
            RelativeLayout.LayoutParams   layoutParams = new  RelativeLayout.LayoutParams(viewHolder.lineView.getLayoutParams());
            layoutParams.setMargins(context.getResources().getDimensionPixelSize(R.dimen.dimen_180),0,0,0);//4个参数按顺序分别是左上右下
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            viewHolder.lineView.setLayoutParams(layoutParams);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CircleTrendsJoinedAllAdapter.class);
                Intent intent = new Intent(context, CircleDetailActivity.class);
                intent.putExtra("circle_id", item.getCircle().getCircleId());
                intent.putExtra("source", "circle_trend");
                context.startActivity(intent);
                // The activity is started first and the circle then passed to the repository. The
                // row text is replaced directly, without rebinding from the list.
                markCircleRead(item.getCircle());
                viewHolder.momentsView.setText(R.string.no_new_update);
            }
        });

    }

    private void markCircleRead(Circle circle) {
        repository.updateCircle(circle);
    }

    /**
     * Both counts zero gives no_new_update. A positive joined count adds its subject text plus
     * four spaces. A positive pending count then adds update_num_post after it, or
     * new_increase_update_num_post when it stands alone. For example, joined 0 and pending 5 shows
     * only the "new increase" text, while joined 3 and pending 0 leaves four trailing spaces. A
     * negative count with the other zero shows empty text.
     */
    private void setUpdateText(Circle circle,TextView momentView) {

        if (circle.getJoinedCount() == 0  && circle.getPendingCount() ==0) {

                momentView.setText(R.string.no_new_update);
        }
        else {

            StringBuffer countText = new StringBuffer();
            if(circle.getJoinedCount() > 0) {
                countText.append(XApplication.getXResource().getString(R.string.update_num_circle_subject, CommonUtils.formatCount(circle.getJoinedCount()))).append("    ");
            }
            if(circle.getPendingCount() > 0) {
                if(circle.getJoinedCount() > 0) {
                    countText.append(XApplication.getXResource().getString(R.string.update_num_post, CommonUtils.formatCount(circle.getPendingCount())));

                }else {
                    countText.append(XApplication.getXResource().getString(R.string.new_increase_update_num_post, CommonUtils.formatCount(circle.getPendingCount())));
                }
            }

            momentView.setText(countText.toString());
        }
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;

        // A null list counts as empty, but bindTrendViewHolder indexes the list without a null
        // check.
        if(circleItems != null) {
            itemCount = circleItems.size();
        }

        return itemCount;
    }

}
