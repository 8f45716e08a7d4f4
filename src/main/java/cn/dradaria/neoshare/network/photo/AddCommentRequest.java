/*
 * Posts a new comment or reply on a photo with the stored app token id, then parses the reply into
 * a map for the callback. One constructor builds the form for a plain comment that carries a
 * decoded command id. The other adds a comment type and optional picture refs and size.
 * parseCommentResponse unwraps an optional "command_result" field, runs CommentParser over it and
 * maps the outcome to a "code" entry, plus "data" on success.
 */
package cn.dradaria.neoshare.network.photo;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.Comment;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.ApiRequest;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.service.parser2.CommentParser;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCommentRequest extends ApiRequest {
	@Override
	protected Object parseResponse(String responseString) {
		return parseCommentResponse(responseString);
	}

	public AddCommentRequest(Comment comment,
			ResultCallback<Map<String, Object>> callback) {
		super(ApiUrls.addCommentUrl(), callback);
		RequestParams params = new RequestParams();
		String token = AccountPrefs.getAppTokenId(XApplication.getContext());
		params.put("tokenid", token);
		params.put("photoid", comment.getFeedId());
		// The comment id is URL-decoded before it is sent.
		params.put("command_id", URLDecoder.decode(comment.getCommentId()));
		params.put("commentcontent",
				EmojiUtils.encodeEmoji(comment.getContent()));
		// replycommentid is sent only when the comment has a reply id.
		if (comment.getReplyId() != null) {
			params.put("replycommentid", comment.getReplyId());
		}
		params.put("is_certify", 1);
		NeoLog.info("AddCommentRequest", "AddCommentRequest photoid:" + comment.getFeedId());
		setParams(params);
	}

	public AddCommentRequest(int comment_type, Comment comment,
			String picrefs, int width, int heigth, ResultCallback<Map<String, Object>> callback) {
		super(ApiUrls.addCommentUrl(), callback);
		RequestParams params = new RequestParams();
		String token = AccountPrefs.getAppTokenId(XApplication.getContext());
		params.put("tokenid", token);
		params.put("photoid", comment.getFeedId());
		params.put("commentcontent",
				EmojiUtils.encodeEmoji(comment.getContent()));
		if (comment.getReplyId() != null) {
			params.put("replycommentid", comment.getReplyId());
		}
		// picrefs, width and height are optional: a null or empty picrefs and a zero width or
		// height are left out of the form.
		if(!TextUtils.isEmpty(picrefs)){
			params.put("picrefs", picrefs);
		}
		if(width != 0) {
			params.put("width", width);
		}
		if(heigth != 0) {
			params.put("height", heigth);
		}
		params.put("is_certify", 1);
		params.put("comment_type", comment_type);
		NeoLog.info("AddCommentRequest", "AddCommentRequest photoid:" + comment.getFeedId());
		setParams(params);
	}

	protected Map<String, Object> parseCommentResponse(String response) {
		NeoLog.debug("devlog", "addCommentRequest respString: " + response);
		Map<String, Object> results = new HashMap<String, Object>();
		String commentRespose = null;
		// the comment payload may come wrapped in "command_result"
		try {
			JSONObject json = new JSONObject(response);
			if(json.has("command_result") ){
				commentRespose = json.getString("command_result");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CommentParser parser = new CommentParser();
		if(commentRespose != null){
			parser.onRawResponse(commentRespose);
		}else{
			parser.onRawResponse(response);
		}

		// Error code 1 gives "code" "1" with the parsed comment under "data"; 1101 gives "code"
		// "1101" and no data.
		if (parser.getErrorCode() == 1) {
			results.put("code", String.valueOf(1));
			results.put("data", parser.getComment());
		} else if (parser.getErrorCode() == 1101) {
			results.put("code", String.valueOf(1101));
		} else {
			// In every other case "code" carries the parser's message text rather than a number,
			// or "25015" when that message is null or empty.
			String comment = parser.getMessage();
			if (comment == null
					|| comment.equals("")) {
				comment = "25015";
			}
			results.put("code", comment);
		}
		return results;
	}
}
