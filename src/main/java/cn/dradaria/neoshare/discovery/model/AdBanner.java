/*
 * Banner subtype with ad fields; Banner.isBannerTypeAd recognises it by its class.
 */
package cn.dradaria.neoshare.discovery.model;

public class AdBanner extends Banner {
	public AdBanner() {
	}
	public String adtype;
	public int plateSequence;  // 广告或活动在前端的展示顺序
	public String adcode; // 广告id
}
