package org.lasque.tusdk.core.utils.sqllite;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

/** Stand-in for TuSDK's media store reader: the image buckets and a bucket's images, newest first. */
public class ImageSqlHelper {
    public static ArrayList<AlbumSqlInfo> getAlbumList(Context context) {
        ArrayList<AlbumSqlInfo> albums = new ArrayList<AlbumSqlInfo>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                null, null, null);
        if (cursor == null) return albums;
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                boolean known = false;
                for (AlbumSqlInfo album : albums) known |= album.id == id;
                if (known) continue;
                AlbumSqlInfo album = new AlbumSqlInfo();
                album.id = id;
                album.title = cursor.getString(1);
                albums.add(album);
            }
        } finally {
            cursor.close();
        }
        return albums;
    }

    public static ArrayList<ImageSqlInfo> getPhotoList(Context context, long albumId) {
        ArrayList<ImageSqlInfo> photos = new ArrayList<ImageSqlInfo>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{String.valueOf(albumId)},
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (cursor == null) return photos;
        try {
            while (cursor.moveToNext()) {
                ImageSqlInfo info = new ImageSqlInfo();
                info.id = cursor.getLong(0);
                info.path = cursor.getString(1);
                info.albumId = albumId;
                photos.add(info);
            }
        } finally {
            cursor.close();
        }
        return photos;
    }
}
