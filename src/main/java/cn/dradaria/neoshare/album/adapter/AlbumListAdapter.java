/*
 * Shows albums as RecyclerView rows, each a cover image whose height scales with screen width plus
 * the album name, and opens AlbumDetailActivity for the tapped album. Rows are bound from the
 * inherited dataList by position. The album passed in as selected is collapsed to zero height at
 * every position except 0, so it can lead the list without showing twice. Each tap forwards the
 * album id together with the type id the adapter was built with. getLastAlbumId reads the last
 * row's id, or -1 when nothing is loaded.
 */
package cn.dradaria.neoshare.album.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.ShapeImageView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class AlbumListAdapter extends BaseRecyclerAdapter<Album> {

    /**
     * Cover area height, scaled from 450 px on a 1080 px wide screen; multiplying before dividing
     * keeps integer precision, e.g. 720 wide gives 450*720/1080 = 300. Being static, it reads the
     * device width once, when the class loads.
     */
    private static final int THUMB_HEIGHT = (450 * XApplication.getDeviceWidth() / 1080);
    private Album selectedAlbum;
    private int albumTypeId;

    public AlbumListAdapter(Context context ,Album selectedAlbum, int albumTypeId) {
        super(context);
        this.albumTypeId = albumTypeId;
        // albumTypeId is assigned before init() runs but selectedAlbum only after, so anything
        // init() does sees selectedAlbum as null.
        init();
        this.selectedAlbum = selectedAlbum;
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return new AlbumViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.album_set_list_item, parent, false));
    }

    /**
     * Lets the base class do its binding first, then casts the holder, which assumes every holder
     * came from onCreateItemViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int type, int position) {
        super.onBindViewHolder(holder, type, position);
        Album album = dataList.get(position);
        bindAlbum((AlbumViewHolder) holder, album, position);
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {

        LinearLayout rootLayout;
        FrameLayout subLayout;
        ShapeImageView coverImage;
        TextView nameText;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.fl_root);
            coverImage = (ShapeImageView) itemView.findViewById(R.id.album_cover);
            nameText = (TextView) itemView.findViewById(R.id.album_name);
            subLayout = (FrameLayout) itemView.findViewById(R.id.fl_sub);
        }
    }

    private void bindAlbum(AlbumViewHolder holder, final Album album, int position) {
        // the selected album is collapsed wherever it repeats after the first row
        if(selectedAlbum!=null&&selectedAlbum.getAlbumId() == album.getAlbumId() && position != 0){
            holder.rootLayout.setVisibility(View.GONE);
            // Zero height collapses the whole item view, not just its content.
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0));
        }else {
            // Holders are recycled, so a row reused after showing the selected album still carries
            // zero height and a GONE root; the params and visibility are reset here before
            // rebinding.
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            holder.subLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, THUMB_HEIGHT));
            holder.rootLayout.setVisibility(View.VISIBLE);
            holder.nameText.setText(album.getAlbumName());
            ImageLoader.INSTANCE.displayImage(getContext(), holder.coverImage, album.getCoverUrl(),
                    ImageOptions.configOptions(null), null);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, AlbumListAdapter.class);
                    Intent intent = new Intent(getContext(), AlbumDetailActivity.class);
                    intent.putExtra("neo_album_id", album.getAlbumId());
                    intent.putExtra("album_type_id", albumTypeId);
                    getContext().startActivity(intent);
                }
            });
        }

    }

    /**
     * Returns the id of the final item in dataList, e.g. ids [5, 9, 12] give 12, or -1 when the
     * list is null or empty.
     */
    public int getLastAlbumId() {
        if (dataList != null && !dataList.isEmpty()) {
            return dataList.get(dataList.size()-1).getAlbumId();
        }
        return -1;
    }
}
