/*
 * Holds string constants that pair error codes with their messages. The numeric codes are kept as
 * strings, and each code constant sits beside its message constant so callers can report both.
 */
package cn.dradaria.oauthsdk.utils;

/**
 * 错误码
 *
 */
public class ErrorMsg {
	
    public static final String ERROR_CANCEL = "error_cancel";
    public static final String ERROR_CANCEL_MSG = "cancel";
    
    
	public static final String ERROR_3000 = "3000";
	public static final String ERROR_3000_MSG = "client不存在, 或者没有开启帐号服务";
	
	public static final String ERROR_3002 = "3002";
	public static final String ERROR_3002_MSG = "client_id有误";
	
	public static final String ERROR_3006 = "3006";
	public static final String ERROR_3006_MSG = "access_token无效或过期";
	
	public static final String ERROR_3008 = "3008";
	public static final String ERROR_3008_MSG = "回调地址有误";
    
	public static final String ERROR_3010 = "3010";
	public static final String ERROR_3010_MSG = "login_cancel";
    
	
	/**
	 * Unlike the codes above it, this code has no matching message constant.
	 */
	public static final String ERROR_3015 = "3015";
    
	// MARK:以下是SDK异常
	// 网络不可用
	public static final String ERROR_NO_NETWORK = "network_error";
	public static final String ERROR_NO_NETWORK_MSG = "no available network";
	
	// 不支持
	public static final String ERROR_NO_SUPPORT = "app no support";
	
}
