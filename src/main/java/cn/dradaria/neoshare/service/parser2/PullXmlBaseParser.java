/*
 * Base for the XML pull parsers. onRawResponse first tries the response as JSON to detect a
 * silenced account, and otherwise hands it to the subclass's parseXml through a pull parser built
 * over its bytes. Subclasses implement only parseXml and expose what they read through their own
 * getters.
 */
package cn.dradaria.neoshare.service.parser2;

import android.util.Log;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.service.http.BaseResponse2;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class PullXmlBaseParser extends BaseResponse2 {
    protected final String dataKey = "data";
    protected final String codeKey = "code";
    protected final String silenceKey = "is_silence_me";
    protected final String messageKey = "message";

    /**
     * Holds the is_silence_me value from a JSON response whose code is "2011", and is -1 until one
     * is seen.
     */
    private int silenceFlag = -1;

    public abstract void parseXml(XmlPullParser xmlPullParser);

    public PullXmlBaseParser() {
        super();
    }

    @Override
    public void onRawResponse(String response) {
        try {
            NeoLog.info("PullXmlBaseParser", "parse:" + response);
            /**
             * 通过解析data里面的code值， 判断是否返回is_silence_me字段
             */
            JSONObject root = new JSONObject(response);
            // getString throws when the text is not a JSON object with a code, which sends XML
            // responses to the catch below.
            String sCode = root.getString("code");
            if ("2011".equals(sCode) && root.has(silenceKey)) {
                silenceFlag = root.getInt(silenceKey);
                // For JSON with code "2011" and a flag of 1, an account-block broadcast is sent
                // before parseXml runs. Any other JSON response never reaches parseXml.
                if (1 == silenceFlag) {
                    CommonUtils.sendAccountBlockBroadcast(XApplication.getContext());
                    String data = response;
                    parseXml(createXmlPullParser(new ByteArrayInputStream(data
                            .getBytes())));
                }
            }
        } catch (Exception e) {
            Log.e(tag, "XmlBaseParser parse data:" + response);
            String data = response;
            parseXml(createXmlPullParser(new ByteArrayInputStream(data.getBytes())));
        }

    }

    private XmlPullParser createXmlPullParser(InputStream stream) {
        Log.e("liming", "createXmlPullParser");
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // The stream is decoded as UTF-8. If the parser cannot be created or given its input,
            // the failure surfaces as an IllegalArgumentException.
            parser.setInput(stream, "UTF-8");
            return parser;
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException();
        }
    }
}
