/*
 * Album item of type 3 describing a circle: its id, cover, intro, the viewer's role value and its
 * creator, all read in parseBody.
 */
package cn.dradaria.neoshare.album.model;

import cn.dradaria.neoshare.discovery.model.SimpleUser;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class ItemAlbumCircle extends ItemAlbumBase {

    private int circleId;
    private String circleCover;
    private String circleIntro;
    private int userRole;
    /**
     * Created with the item and never replaced, so getCreator never returns null; parsing fills it
     * in place.
     */
    private SimpleUser creator = new SimpleUser();

    public ItemAlbumCircle() {
        super(3);
    }

    public int getCircleId() {
        return circleId;
    }

    public void setCircleId(int circleId) {
        this.circleId = circleId;
    }

    public String getCircleCover() {
        return circleCover;
    }

    public void setCircleCover(String circleCover) {
        this.circleCover = circleCover;
    }

    public String getCircleIntro() {
        return circleIntro;
    }

    public void setCircleIntro(String circleIntro) {
        this.circleIntro = circleIntro;
    }

    public int getUserRole() {
        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public SimpleUser getCreator() {
        return creator;
    }

    /**
     * Each field changes only when its key is present, so reparsing a partial object keeps older
     * values. getInt throws JSONException when a value can't be read as an int.
     */
    @Override
    protected void parseBody(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("circle_id")) {
            setCircleId(jsonObject.getInt("circle_id"));
        }

        if (jsonObject.has("circle_cover")) {
            setCircleCover(jsonObject.getString("circle_cover"));
        }

        if (jsonObject.has("circle_intro")) {
            setCircleIntro(jsonObject.getString("circle_intro"));
        }

        if (jsonObject.has("circle_user_role")) {
            setUserRole(jsonObject.getInt("circle_user_role"));
        }

        if (jsonObject.has("creator")) {
            // The creator object is converted back to text and passed to SimpleUser.parseJson in
            // that form.
            creator.parseJson(JSONObjectInstrumentation.toString(jsonObject.getJSONObject("creator")));
        }
    }
}
