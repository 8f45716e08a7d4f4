/*
 * Fixed English message strings, each naming an input or state that was null, empty or otherwise
 * unusable.
 */
package cn.dradaria.oauthsdk.utils;

/**
 * 异常信息
 *
 */
public class ExceptionMsg {
	public static final String ACCESSTOKEN_NULL = "accesstoken is null";
	
	public static final String ACTIVITY_NULL = "activity should not be null and should be running";
	
	public static final String CALLBACK_NULL = "callback is null";
	
	public static final String CLIENT_ID_NULL = "client_id is null";
	
	public static final String JSONEXCEPTION = "json exception";
	
	public static final String OAUTHINFO_NULL = "oauthinfo is null";
	
	public static final String REDIRECT_URI_EMPTY = "redirect_uri is empty";
	
	public static final String SCOPE_NULL = "scope is null";
	
}
