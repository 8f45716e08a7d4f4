/*
 * Parses a JSON array of vote entries into VoteChildren objects, one per element, in array order.
 * Each entry gets a random key passed to parseDate, fields copied from the response keys, an
 * optional pano flag and an optional nested user from UserParser. The list is rebuilt on every
 * parseData call and read through getChildren or getParsedResult.
 */
package cn.dradaria.neoshare.network.contest;

import cn.dradaria.neoshare.contest.model.VoteChildren;
import cn.dradaria.neoshare.network.circle.parser.UserParser;
import cn.dradaria.neoshare.network.request.JsonBaseParser;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class VoteChildrenParser extends JsonBaseParser {
	List<VoteChildren> children;
	
	@Override
	public Object getParsedResult() {
		return getChildren();
	}

	@Override
	protected void parseData(String data) throws JSONException {
		children = new ArrayList<VoteChildren>();
		JSONArray array = new JSONArray(data);
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			VoteChildren child = new VoteChildren();
			// "child" plus a random UUID gives each entry a distinct string, such as "child"
			// followed by 36 UUID characters, which differs on every parse even for the same data.
			child.parseDate("child" + UUID.randomUUID().toString());
			child.setId(obj.optString("id"));
			child.setType(obj.optInt("type"));
			child.setVideoTime(obj.optInt("video_time"));
			child.setVideoUrl(obj.optString("video_url"));
			child.getCover().setDetailUrl(obj.optString("cover_detail_url"));
			child.getCover().setOriginUrl(obj.optString("cover_orginal_url"));
			child.getCover().setThumbUrl(obj.optString("cover_thumbnail_url"));
			// Width and height come from the original-size keys but are stored as the cover's
			// detail width and height.
			child.getCover().setDetailWidth(obj.optInt("cover_original_width"));
			child.getCover().setDetailHeight(obj.optInt("cover_original_height"));
			child.setTime(obj.optInt("selected_time"));
			child.setVoteCount(obj.optInt("number"));
			child.setPosition2(obj.optInt("vote_number"));
			child.setIndex(obj.optInt("sort"));
			child.setWeight(obj.optInt("user_vote_number"));
			child.setSelected(obj.optBoolean("can_vote"));
			child.setMaxChoice(obj.optInt("total_vote_nuber"));
			child.setPhotoCount(obj.optInt("photo_count"));
			child.setTotal(obj.optInt("wealth_number"));
			// is_pano is read only when present, and only 1 gives true; when the key is absent
			// setPano is never called, and a value that cannot be read as an int throws.
			if(obj.has("is_pano")) {
				child.setPano(obj.getInt("is_pano") == 1);
			}
			// A user key holding JSON null passes has, then getJSONObject throws and the whole
			// parse stops.
			if(obj.has("user")){
				JSONObject campusJson = obj.getJSONObject("user");
				UserParser parser_user = new UserParser();
				parser_user.parseData(JSONObjectInstrumentation.toString(campusJson));
				child.setUser(parser_user.getUser());
			}
			children.add(child);
		}
	}

	public List<VoteChildren> getChildren() {
		return children;
	}

}
