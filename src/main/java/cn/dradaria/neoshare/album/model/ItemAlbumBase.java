/*
 * Shared base for album feed items. Each subclass fixes its numeric type in its constructor, and
 * parseJson fills the common title and intro before passing the same object to the subclass's
 * parseBody.
 */
package cn.dradaria.neoshare.album.model;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

import cn.dradaria.neoshare.LogUtil2;

@Instrumented
public abstract class ItemAlbumBase {
    /**
     * Set once per subclass: 1 post, 3 circle, 4 subject, -101 end marker.
     */
    public final int type;
    private String title;
    private String intro;

    public ItemAlbumBase(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    /**
     * Logs the full object, then sets title and intro only when their keys exist, so absent keys
     * keep earlier values.
     */
    public void parseJson(JSONObject jsonObject) throws JSONException {
        LogUtil2.logCtError("ItemAlbumBase","ItemAlbumBase  type = "+ type
                +"       jsonObject:"+ JSONObjectInstrumentation.toString(jsonObject));

        if (jsonObject.has("title")) {
            setTitle(jsonObject.getString("title"));
        }

        if (jsonObject.has("intro")) {
            setIntro(jsonObject.getString("intro"));
        }
        parseBody(jsonObject);
    }

    protected abstract void parseBody(JSONObject jsonObject) throws JSONException;
}
