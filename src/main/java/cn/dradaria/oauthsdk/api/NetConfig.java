/*
 * Holds the server base addresses and endpoint paths, and picks the base address from a
 * process-wide environment setting or a system property override.
 */
package cn.dradaria.oauthsdk.api;

/**
 * 网络配置
 */
public class NetConfig {

	// 版本
	public static final String OAUTH_SDK_VERSION = "1.0.2";
	// SDK服务器域名地址
	public static final String URL_DOMAIN_RELEASE = "https://asdk.server.vendor.example";
	public static final String URL_DOMAIN_TEST = "https://passport-test.server.vendor.example";
	public static final String URL_DOMAIN_DEV = "https://passport-dev.server.vendor.example/oauth_sdk";

	public static enum Environment {
		RELEASE, TEST, DEBUG
	}

	// 授权地址
	public static final String AUTHORIZE = "/oauth2/authorize";
	// 获取用户公有信息地址
	public static final String OPEN_INFO = "/user/open_info";
	// 获取用户私有信息地址
	public static final String USER_INFO = "/user/user_info";
	// 获取授权码
	public static final String OAUTH_CODE = "/oauth2/code";
	// ZTE授权地址
	public static final String AUTHORIZE_ZTE = "/oauth2/authorize.zte";

	public static String getURLDOMAIN() {
		// The setting "neoshare.oauth.base" points every environment at another server, such as
		// the stand-in on this machine.
		String base = System.getProperty("neoshare.oauth.base");
		if (base != null && base.length() > 0) {
			return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
		}
		// This default also covers a null environment, which matches none of the branches below.
		String domain = URL_DOMAIN_RELEASE;
		if (Environment.RELEASE == environment) {
			domain = NetConfig.URL_DOMAIN_RELEASE;
		} else if (Environment.TEST == environment) {
			domain = NetConfig.URL_DOMAIN_TEST;
		} else if (Environment.DEBUG == environment) {
			domain = NetConfig.URL_DOMAIN_DEV;
		}
		return domain;
	}

	/**
	 * Shared by all requests, so a change affects every URL built afterwards, including URLs for
	 * tasks already queued.
	 */
	private static Environment environment = Environment.RELEASE;

	public static void setEnvironment(Environment environment) {
		NetConfig.environment = environment;
	}

}
