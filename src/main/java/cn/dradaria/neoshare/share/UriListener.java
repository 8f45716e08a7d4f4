/*
 * Callback through which a Uri is delivered to its receiver.
 */
package cn.dradaria.neoshare.share;

import android.net.Uri;

public interface UriListener {
    public void onUriReceived(Uri uri);
}
