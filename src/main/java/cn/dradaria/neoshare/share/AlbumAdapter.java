package cn.dradaria.neoshare.share;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The album chooser's grid ({@link ChooseAlbumActivity}): the picker's album rows (cover, name,
 * count), whose taps go to the grid's own item listener rather than to a row listener.
 */
public class AlbumAdapter extends AlbumListAdapter2 {

    public AlbumAdapter(Context context, List<MediaBucket> albums) {
        super(context, albums);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        row.setOnClickListener(null);
        row.setClickable(false);
        return row;
    }
}
