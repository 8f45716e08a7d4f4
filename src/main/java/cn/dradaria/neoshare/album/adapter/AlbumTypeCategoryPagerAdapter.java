/*
 * Feeds a ViewPager of album-list fragments: page 0 covers all types and page i covers
 * albumTypes[i-1], so there is one more page than there are types. updateData swaps in a new type
 * list and selected type. Because getItemPosition answers POSITION_NONE, every existing page is
 * rebuilt after notifyDataSetChanged.
 */
package cn.dradaria.neoshare.album.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.model.AlbumType;
import cn.dradaria.neoshare.album.view.AlbumListInTypeFragment;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.List;

public class AlbumTypeCategoryPagerAdapter extends FragmentStatePagerAdapter {

    private List<AlbumType> albumTypes;
    private AlbumType selectedType;

    @Override
    public Fragment getItem(int i) {
       return createFragment(i);
    }

    public AlbumTypeCategoryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Page 0 gets type id -1, and every other page takes the id of the type one slot before it,
     * e.g. page 2 reads albumTypes.get(1). The page whose id equals selectedType's also receives
     * that type's album to show on top.
     */
    public AlbumListInTypeFragment createFragment(int i) {
        AlbumListInTypeFragment fragment = new AlbumListInTypeFragment();
        Bundle bundle = new Bundle();
        int typeId = -1;
        NeoLog.d("ldd"  ,"getItem/i=" + i);
        if(i != 0) {
            typeId = albumTypes.get(i-1).getTypeId();
        }
        bundle.putInt("extra_album_type_id", typeId);
        if (selectedType != null && selectedType.getTypeId() == typeId) {
            bundle.putParcelable("extra_album_top", selectedType.getAlbum());
        }
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public int getCount() {
        // Zero pages until updateData supplies a list; three types yield four pages.
        return albumTypes == null ? 0 : albumTypes.size() + 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if(position == 0) {
            return XApplication.getContext().getString(R.string.all);
        }
        return albumTypes.get(position-1).getTypeName();
    }

    public void updateData(List<AlbumType> albumTypes, AlbumType selectedAlbumType) {
        this.albumTypes = albumTypes;
        this.selectedType = selectedAlbumType;
        notifyDataSetChanged();
    }

}
