/*
 * String helpers for the web authorization flow. They build the authorize URL from an OAuthInfo,
 * join parameters into a key=value query, split a response string back into a map, and URL-encode
 * the client id and redirect URI in place.
 */
package cn.dradaria.oauthsdk.ui;

import cn.dradaria.oauthsdk.OAuthInfo;
import cn.dradaria.oauthsdk.api.NetConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebUtil {

	/**
	 * Replaces the client id and redirect URI on the given object with their UTF-8 URL-encoded
	 * forms. Calling it twice encodes twice: '/' becomes '%2F' and then '%252F'.
	 */
	public static void oauthInfoEncode(OAuthInfo oAuthInfo) {
		if (oAuthInfo != null) {
			String clientId = oAuthInfo.getClientId();
			String redirectUrl = oAuthInfo.getRedirectUri();
			try {
				String clientId_encode = URLEncoder.encode(
						oAuthInfo.getClientId(), "utf8");
				String redirectUrl_encode = URLEncoder.encode(
						oAuthInfo.getRedirectUri(), "utf8");
				oAuthInfo.setClientId(clientId_encode);
				oAuthInfo.setRedirectUri(redirectUrl_encode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for null input. Otherwise it returns domain + '/oauth2/authorize?' + the six
	 * parameters, whose values are used as given with no encoding here.
	 */
	public static String getWebUrlWithOAuhtInfo(OAuthInfo oAuthInfo) {
		String urlWebOauthAuthorize = null;
		if (oAuthInfo != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(NetConfig.getURLDOMAIN()).append("/oauth2/authorize");
			sb.append("?");
			Map<String, Object> authorizeParams = new HashMap<String, Object>();
			authorizeParams.put("client_id", oAuthInfo.getClientId());
			authorizeParams.put("redirect_uri", oAuthInfo.getRedirectUri());
			authorizeParams.put("response_type", oAuthInfo.getResponseType());
			authorizeParams.put("scope", oAuthInfo.getScope());
			authorizeParams.put("state", oAuthInfo.getState());
			authorizeParams.put("skip_confirm", oAuthInfo.getSkipConfirm());
			String authorizeUrl = sb.append(genParamString(authorizeParams))
					.toString();
			urlWebOauthAuthorize = authorizeUrl;
		}
		return urlWebOauthAuthorize;
	}

	/**
	 * HashMap iteration order is unspecified, so parameter order in the result can vary. '&' goes
	 * only between entries, and a null or empty map gives an empty string.
	 */
	public static String genParamString(Map<String, Object> params) {
		StringBuffer sb = new StringBuffer();
		if (params != null) {
			Iterator<Map.Entry<String, Object>> iteratorParams = params.entrySet()
					.iterator();
			while (iteratorParams.hasNext()) {
				Map.Entry<String, Object> next = iteratorParams.next();
				String key = next.getKey();
				Object value = next.getValue();
				sb.append(key).append("=").append(value);
				if (iteratorParams.hasNext()) {
					sb.append("&");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Each '&'-separated item is split at its first '=', so 'a=1&b=x=y' gives {a=1, b=x=y}. An
	 * item without '=' makes substring throw. A repeated key keeps its first position but takes
	 * the later value.
	 */
	public static Map<String, String> splitResponseParams(String paramsUrl)
			throws Exception {
		Map<String, String> queryParams = new LinkedHashMap<String, String>();
		String[] params = paramsUrl.split("&");
		for (String item : params) {
			int depart = item.indexOf("=");
			queryParams.put(item.substring(0, depart),
					item.substring(depart + 1));
		}
		return queryParams;
	}

}
