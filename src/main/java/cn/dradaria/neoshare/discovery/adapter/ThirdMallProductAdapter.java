/*
 * Shows Product entries as a grid of square thumbnails with names, each opening the product's
 * detail URL in ThirdMallWebViewActivity. The cell size is computed once in the constructor,
 * onCreateItemViewHolder pins the thumbnail to that size, and the bind step loads the image at the
 * same size. The list and context it reads are dataList and context, inherited from
 * BaseRecyclerAdapter.
 */
package cn.dradaria.neoshare.discovery.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.discovery.model.Product;
import cn.dradaria.neoshare.discovery.view.ThirdMallWebViewActivity;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.ShapeImageView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class ThirdMallProductAdapter extends BaseRecyclerAdapter<Product> {

    private static final String TAG = ThirdMallProductAdapter.class.getSimpleName();
    private int itemWidth;
    private int itemHeight;

    /**
     * Fits two columns with three gaps: device width 1080 and a 36px gap give (1080 - 108) / 2 =
     * 486 per side, and the height is set equal to the width so thumbnails are square.
     */
    public ThirdMallProductAdapter(Context c) {
        super(c);
        itemWidth = (XApplication.getDeviceWidth() - c.getResources()
                .getDimensionPixelSize(R.dimen.dimen_36) * 3) / 2;
        itemHeight = itemWidth;
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(XApplication.getContext());
        View rootView = inflater.inflate(R.layout.list_item_third_mall_product, parent, false);
        ProductViewHolder vh = new ProductViewHolder(rootView);
        // Size is fixed at creation because every cell shares it, so binds never have to touch the
        // layout.
        vh.thumb.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
        return vh;
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int prePos, int position) {
        // The base bind runs first, then this cell is filled by position.
        super.onBindItemViewHolder(holder, prePos, position);
        bindProduct((ProductViewHolder) holder, position);
    }

    private void bindProduct(ProductViewHolder vh, int position) {
        final Product product = dataList.get(position);
        vh.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ThirdMallProductAdapter.class);
                Intent intent = new Intent(context, ThirdMallWebViewActivity.class);
                // The URL comes from buildDetailUrlWithToken, built at tap time from the product
                // captured at bind time.
                intent.putExtra("url", product.buildDetailUrlWithToken());
                context.startActivity(intent);
            }
        });
        // Loads at the cell size with full ARGB_8888 color.
        ImageLoader.INSTANCE.displayImage(context, vh.thumb, product.getThumbUrl(),
                ImageOptions.sizedOptions2(itemWidth, itemHeight, Bitmap.Config.ARGB_8888), null);
        vh.name.setText(product.getName());
    }

    class ProductViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        public ShapeImageView thumb;
        public TextView name;
        public TextView actionText;

        public ProductViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            thumb = (ShapeImageView) itemView.findViewById(R.id.thumb);
            name = (TextView) itemView.findViewById(R.id.name);
            actionText = (TextView) itemView.findViewById(R.id.action);
        }
    }

}
