/*
 * Abstract RequestCallback type for feed requests; it adds no members of its own.
 */
package cn.dradaria.neoshare.feed.data;

import cn.dradaria.neoshare.service.http.RequestCallback;

public abstract class FeedHttpCallback implements RequestCallback {
}
