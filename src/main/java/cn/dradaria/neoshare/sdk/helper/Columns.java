/*
 * Holds two content provider URIs as constants: one for feeds and one for unsent feeds, each in
 * its own nested interface.
 */
package cn.dradaria.neoshare.sdk.helper;

import android.net.Uri;

public final class Columns {

    public static interface ColumnsBase {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.dradaria.provider.Feed/feeds");
    }

    public static interface SdkColumns {
        public static final Uri CONTENT_URI = Uri
                .parse("content://com.dradaria.provider.UnsendFeed/unsend_feeds");
    }

}
