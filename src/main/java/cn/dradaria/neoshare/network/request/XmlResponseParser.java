/*
 * Base for requests whose replies are XML but may arrive as a JSON status object. onRawResponse
 * first tries the body as JSON; when that fails, it feeds the same text to a pull parser and the
 * subclass hook parseXml. A JSON reply with code 2011 and is_silence_me equal to 1 sends the
 * account-block broadcast and is also handed to parseXml.
 */
package cn.dradaria.neoshare.network.request;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 消息体为Xml格式的请求的解析类
 */
public abstract class XmlResponseParser<T> extends ResultParser<T> {

	private static final String TAG = XmlResponseParser.class.getSimpleName();

	protected final String codeKey = "code";

	protected final String silenceKey = "is_silence_me";
	
	/**
	 * -1 until a 2011 reply carries the silence key; then holds that key's integer.
	 */
	private int silenceFlag = -1;

	/**
	 * 解析
	 */
	protected void parseXml(XmlPullParser xml) {
		// for sub-classes
	}

	@Override
	public final void onRawResponse(String rawResponse) {
		NeoLog.info(TAG, "parse = " + rawResponse);
		try {
			JSONObject json = new JSONObject(rawResponse);
			// getString throws when code is missing, which lands in the catch and treats the body
			// as XML; a valid JSON reply with any other code is not passed to parseXml.
			if ("2011".equals(json.getString(codeKey)) && json.has(silenceKey)) {
				// 禁言！
				silenceFlag = json.getInt(silenceKey);
				if (1 == silenceFlag) {
					CommonUtils.sendAccountBlockBroadcast(XApplication.getContext());
					parseXml(createParser(new ByteArrayInputStream(rawResponse.getBytes()))); // 再去解析一次
				}
			}
		} catch (Exception e) {
			NeoLog.error(TAG, "XmlBaseParser parse data:" + rawResponse);
			parseXml(createParser(new ByteArrayInputStream(rawResponse.getBytes())));
		}
	}

	private XmlPullParser createParser(InputStream data) {
		XmlPullParser parser = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();
			parser.setInput(data, "UTF-8");
		} catch (XmlPullParserException e) {
			// A setup failure becomes an IllegalArgumentException with no message; thrown from
			// onRawResponse's catch block, it propagates to the caller.
			throw new IllegalArgumentException();
		}
		return parser;
	}
}
