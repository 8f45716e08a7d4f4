/*
 * Horizontal strip of recommended album types on the discovery page. It starts hidden and becomes
 * visible once setAlbumTypes receives a list, which it filters down to at most nine types that
 * have an album and hands to AlbumAdapter. The full unfiltered list is kept, so both the more link
 * and a tapped item can open AlbumTypeCategoryActivity with every type. A tapped item also passes
 * its own type as the target.
 */
package cn.dradaria.neoshare.discovery.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.album.model.AlbumType;
import cn.dradaria.neoshare.album.view.AlbumTypeCategoryActivity;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.flexibledivider.VerticalDividerItemDecoration;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class AlbumRecommendView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = AlbumRecommendView.class.getSimpleName();
    /**
     * album adapter
     */
    private AlbumAdapter adapter;
    /**
     * recycler
     */
    private RecyclerView albumRecycler;
    /**
     * more tip
     */
    private TextView moreView;
    /**
     *  album data
     */
    private List<AlbumType> albumTypes;

    public AlbumRecommendView(Context context) {
        super(context);
        initViews();
    }

    public AlbumRecommendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AlbumRecommendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AlbumRecommendView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Shared by all constructors. It inflates the layout into this view, so the ids looked up
     * below must exist in view_discovery_recommend_album.
     */
    private void initViews() {
        inflate(getContext(), R.layout.view_discovery_recommend_album, this);
        moreView = (TextView) findViewById(R.id.tv_album_type_more);
        // Hidden until data arrives, so an empty strip takes no space.
        setVisibility(GONE);
        moreView.setOnClickListener(this);
        albumRecycler = (RecyclerView) findViewById(R.id.recycler_view);
        // Horizontal list with a transparent gap of the dimen_36 size between items, added by the
        // divider decoration.
        albumRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        albumRecycler.addItemDecoration(new VerticalDividerItemDecoration.Builder(getContext()).sizeResId(R.dimen.dimen_36).colorResId(R.color.transparent).build());
        adapter = new AlbumAdapter(getContext());
        albumRecycler.setAdapter(adapter);
    }

    public void setAlbumTypes(List<AlbumType> albumTypes) {
        NeoLog.debug(TAG, "update# response size: " + (albumTypes == null ? "NULL" : albumTypes.size()));
        // A null response keeps the current state, including staying hidden if nothing has been
        // shown yet.
        if (albumTypes == null) {
            return;
        }
        // The full list, including types without an album, is kept for opening the category
        // activity.
        this.albumTypes = albumTypes;

        // at most 9 types, only those that have an album
        List<AlbumType> types = new ArrayList<AlbumType>(9);
        // Types without an album are skipped before the limit check, so the cap counts only shown
        // items. For example, with twelve types where the third and fifth lack an album, the strip
        // shows types 1, 2, 4 and 6 through 11.
        for (AlbumType type : this.albumTypes) {
            if (type.getAlbum() == null) {
                continue;
            }
            if (types.size() == 9) {
                break;
            }
            types.add(type);
        }

        // Shown even when no type qualifies, in which case the strip appears with an empty list.
        setVisibility(VISIBLE);
        adapter.setData(types);
        return;
    }

    @Override
    public void onClick(View view) {
        CrashTrail.getInstance().onClickEventEnter(view, AlbumRecommendView.class);
        switch (view.getId()) {
            case R.id.tv_album_type_more:
                UmengEventTracker.DiscoveryHotEvents.allSpecial();
                Intent intent = new Intent();
                intent.setClass(getContext(), AlbumTypeCategoryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The cast needs the stored list to be an ArrayList of Parcelable objects;
                // otherwise it throws ClassCastException.
                intent.putParcelableArrayListExtra("extra_album_type_list", (ArrayList<? extends Parcelable>) albumTypes);
                getContext().startActivity(intent);
                break;
        }
    }

    /**
     * Binds each AlbumType to an item showing a cover, an album name and a type name; items comes
     * from CommonRcvAdapter and holds the filtered list passed to setData.
     */
    private class AlbumAdapter extends CommonRcvAdapter<AlbumType> {

        public AlbumAdapter(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return new AlbumViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_album_type, parent, false));
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int viewType, int position) {
            super.onBindItemViewHolder(holder, viewType, position);
            AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
            final AlbumType albumType = items.get(position);
            Album album = albumType.getAlbum();
            viewHolder.typeNameView.setText(albumType.getTypeName());
            // The cover, album name and click handler are set only when the type has an album;
            // types that reach the adapter through setAlbumTypes always have one.
            if (album != null) {
                if (album.getCoverUrl() != null) {
                    ImageLoader.INSTANCE.displayImage(getContext(), viewHolder.coverView,
                            album.getCoverUrl(),
                            ImageOptions.configOptions(null), null);
                }
                if (album.getAlbumName() != null) {
                    viewHolder.nameView.setText(album.getAlbumName());
                }
                // Opens the same category activity as the more link, but also names this type as
                // the one to show.
                viewHolder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CrashTrail.getInstance().onClickEventEnter(view, AlbumRecommendView.class);
                        Intent intent = new Intent();
                        intent.setClass(getContext(), AlbumTypeCategoryActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putParcelableArrayListExtra("extra_album_type_list", (ArrayList<? extends Parcelable>) albumTypes);
                        intent.putExtra("extra_album_type_target", albumType);
                        getContext().startActivity(intent);
                    }
                });
            }
        }

        /**
         * Caches the three child views so binding does not look them up each time.
         */
        class AlbumViewHolder extends RecyclerView.ViewHolder {
            ImageView coverView;
            TextView nameView;
            TextView typeNameView;
            public AlbumViewHolder(View itemView) {
                super(itemView);
                coverView = (ImageView) itemView.findViewById(R.id.iv_album_cover);
                nameView = (TextView) itemView.findViewById(R.id.tv_album_name);
                typeNameView = (TextView) itemView.findViewById(R.id.tv_album_type_name);
            }
        }

    }
}
