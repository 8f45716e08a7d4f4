/*
 * Posts a new album comment with the token, album id, emoji-encoded content, a request id and
 * optional reply and picture references. CertificationParser turns the reply into an
 * ApiResponse<Integer> carrying the integer data on success, or the error code and message
 * otherwise.
 */
package cn.dradaria.neoshare.network.request.album;

import android.text.TextUtils;

import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.album.parser.CertificationParser;
import cn.dradaria.neoshare.utils.EmojiUtils;

public class AlbumCommentPostRequest extends ParamsRequest<ApiResponse<Integer>> {
    public AlbumCommentPostRequest(String token, int albumId, String content, String reqId, String replyId,
            String pictures, ResultCallback<ApiResponse<Integer>> resultListener) {
        super(ApiUrls.albumCommentCreateUrl(), resultListener);

        setTokenId(token);

        addIntParam("album_id", albumId);

        // The content goes through EmojiUtils.encodeEmoji before it is added, so the server
        // receives the encoded form, not the raw text.
        addStringParam("content", EmojiUtils.encodeEmoji(content));

        addStringParam("request_id", reqId);

        // Sent with the same value "1" on every post; the caller cannot change it.
        addStringParam("is_certify", "1");

        // TextUtils.isEmpty is true for both null and "", so a blank reply id or picture string
        // leaves that parameter out rather than sending an empty value.
        if (!TextUtils.isEmpty(replyId)) {
            addStringParam("reply_request_id", replyId);
        }

        if (!TextUtils.isEmpty(pictures)) {
            addStringParam("pic_refs", pictures);
        }

        applyParams();
    }

    @Override
    protected ResultParser createParser() {
        return new CertificationParser();
    }
}
