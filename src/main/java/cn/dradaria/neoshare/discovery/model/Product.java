/*
 * Holds product data; buildDetailUrlWithToken appends the shared mall user token to the detail URL
 * as an encoded "utoken" query parameter.
 */
package cn.dradaria.neoshare.discovery.model;

import android.text.TextUtils;

import cn.dradaria.neoshare.yachang.ThirdMallTokenStore;
import cn.dradaria.neoshare.yachang.ThirdMallUrls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Product {
	int id;
	String code;
	String name;
	String price;
	String thumbUrl;
	String detailUrl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String buildDetailUrlWithToken() {

		StringBuilder sb = new StringBuilder();
		try {
			// The token lives in the static ThirdMallUrls.userToken, which all products share; it
			// is loaded only when empty and then reused by later calls.
			if (TextUtils.isEmpty(ThirdMallUrls.userToken)) {
				ThirdMallUrls.userToken = ThirdMallTokenStore.loadToken();
			}
			// A "?" is always added; a null detailUrl is appended as the text "null".
			sb.append(detailUrl).append("?");
			sb.append(URLEncoder.encode("utoken", "UTF-8")).append("=")
					.append(URLEncoder.encode(ThirdMallUrls.userToken, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch does not run in practice.
			e.printStackTrace();
		}

		return sb.toString();
	}

	public void setDetailUrl(String detailUrl) {
		
		this.detailUrl = detailUrl;
		
	}

	public void setPrice(String price) {
		this.price = price;
	}

	@Override
	public String toString() {
		return "Product{" + "id=" + id + ", code='" + code + '\'' + ", thumbUrl='" + thumbUrl + '\'' + ", detailUrl='" + detailUrl + '\'' + ", name='" + name + '\''
				+ ", price='" + price + '\'' + '}';
	}
}
