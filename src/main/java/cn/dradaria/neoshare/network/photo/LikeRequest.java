/*
 * Sends a like for a photo using a token id supplied by the caller. It overrides parseResponse
 * directly and returns "1" on success or the parser's message otherwise.
 */
package cn.dradaria.neoshare.network.photo;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.service.parser2.DeleteCodeParser;
import cn.dradaria.neoshare.service.parser2.PullXmlBaseParser;

public class LikeRequest extends ParamsRequest {
    @Override
    protected Object parseResponse(String responseString) {
        return parseResultString(responseString);
    }

    public LikeRequest(String tokenId, String photoId,
                       ResultCallback<String> callback) {
        super(ApiUrls.likeUrl(), callback);
        addStringParam("tokenid", tokenId);
        addStringParam("photoid", photoId);

        applyParams();
    }

    protected String parseResultString(String responseString) {
        // The reply goes through DeleteCodeParser, used as a PullXmlBaseParser. Only error code 1
        // counts as success; any other code returns getMessage() as it is.
        PullXmlBaseParser parser = new DeleteCodeParser();
        parser.onRawResponse(responseString);
        if (parser.getErrorCode() == 1) {
            return "1";
        }
        return parser.getMessage();
    }
}
