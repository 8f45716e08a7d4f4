/*
 * Model for the album owner item: the cover URL, the owner as a SimpleUser, and a relation code,
 * all filled from JSON. The nested "user" object is turned back into a string and handed to
 * SimpleUser's own parser.
 */
package cn.dradaria.neoshare.album.model;

import cn.dradaria.neoshare.discovery.model.SimpleUser;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class AlbumOwnerInfo extends ItemAlbumBase {
    private String cover;
    /**
     * Created up front so parseBody can fill it in place and getUser is non-null even when the
     * JSON has no "user" key.
     */
    private SimpleUser user = new SimpleUser();
    private int relation;

    public AlbumOwnerInfo() {
        super(2);
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public SimpleUser getUser() {
        return user;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    @Override
    protected void parseBody(JSONObject jObject) throws JSONException {
        if(jObject != null){
            if(jObject.has("cover")){
                setCover(jObject.getString("cover"));
            }
            if(jObject.has("user")){
                // SimpleUser.parseJson takes a string, so the nested object is serialised with the
                // instrumentation wrapper's toString before parsing.
                user.parseJson(JSONObjectInstrumentation.toString(jObject.getJSONObject("user")));
            }

            if(jObject.has("relation")){
                setRelation(jObject.getInt("relation"));
            }
        }
    }
}
