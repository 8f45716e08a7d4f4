/*
 * Fetches the EXIF details of a post's photos using the stored token id and the post id.
 * FeedExifMapParser parses the reply into a Map of ExifInfo.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.ExifInfo;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser.FeedExifMapParser;

import java.util.Map;

public class ExifRequest extends ApiRequest {

    @Override
    protected Object parseResponse(String responseString) {
        return parseExifMap(responseString);
    }

    /**
     * The ResultCallback is untyped; parseResponse returns either the map built by parseExifMap or
     * null.
     */
    public ExifRequest(String postId, ResultCallback callback) {
        super(ApiUrls.exifByPostUrl(), callback);

        RequestParams params = new RequestParams();
        params.put("token_id", AccountPrefs.getAppTokenId(XApplication.getContext()));
        params.put("post_id", postId);
        setParams(params);
    }

    protected Map<String, ExifInfo> parseExifMap(String responseString) {
        final FeedExifMapParser exifParser = new FeedExifMapParser();
        exifParser.onRawResponse(responseString);
        // Any error code other than 1 yields null instead of a map. On success the parser's result
        // is cast unchecked to Map<String, ExifInfo>.
        if (exifParser.getErrorCode() != 1) return null;

        return (Map<String, ExifInfo>) exifParser.getParsedResult();
    }
}
