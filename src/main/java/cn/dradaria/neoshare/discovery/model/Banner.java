/*
 * Describes a promotional banner with a title, cover, sort, type code and an objectValue whose
 * meaning depends on that type, and turns a tap into navigation. seeMoreDetails switches on the
 * type code. It either builds an Intent for the matching screen, using objectValue as an id, a
 * user identity or a URL, or hands off to NeoLabel.showLabelDetailActivity for label types. Types
 * 15 to 17 check the login state first and send logged-out users to LoginActivity instead.
 * checkTypeValidate accepts exactly the codes that seeMoreDetails handles.
 */
package cn.dradaria.neoshare.discovery.model;

import android.app.Activity;
import android.content.Intent;
import android.webkit.URLUtil;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.credit.view.CreditActivity;
import cn.dradaria.neoshare.credit.view.MyCreditActivity;
import cn.dradaria.neoshare.discovery.view.YaChangMallActivity;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.login.view.LoginActivity;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.web.H5WebActivity;

import java.io.Serializable;

public class Banner implements Serializable {
	private String headLine; // Banner主标题
	private String sort; // 当前的排序
	private String coverUrl; // Banner的照片
	private String objectValue; // 对象的值
	private int photoType; // 资源类型
	/**
	 * Another banner stored alongside this one; it is only set and read here, and seeMoreDetails
	 * does not use it.
	 */
	private Banner mBackupBanner;
	
	public void setBackupBanner(Banner mBackupBanner) {
		this.mBackupBanner = mBackupBanner;
	}
	public Banner getBackupBanner() {
		return this.mBackupBanner;
	}
	
	public String getHeadLine() {
		return headLine;
	}

	public void setHeadLine(String headLine) {
		this.headLine = headLine;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPhotoType() {
		return photoType;
	}

	public void setPhotoType(int photoType) {
		this.photoType = photoType;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getObjectValue() {
		return objectValue;
	}

	public void setObjectValue(String objectValue) {
		this.objectValue = objectValue;
	}

	/**
	 * Type code that selects the branch in seeMoreDetails, one of the BANNER_TYPE_ constants
	 * below. As an int it defaults to 0, the activity type, until it is set.
	 */
	private int type; // 对象的类型
	
	public static final int BANNER_TYPE_ACTIVE = 0;//活动
    public static final int BANNER_TYPE_EXTERNAL_ACTIVE = 1;//外部活动
    public static final int BANNER_TYPE_TOPIC = 2;//话题
    public static final int BANNER_TYPE_TAG = 3;//标签
    public static final int BANNER_TYPE_FEED_DETAIL = 4;//neoshare内容详情
    public static final int BANNER_TYPE_WEB = 5;//web详情
    public static final int BANNER_TYPE_USER = 6;//Neoshare用户
    public static final int BANNER_TYPE_ALBUM = 7;//专辑 
    public static final int BANNER_TYPE_CIRCLE_TOPIC = 8;//圈子话题
    public static final int BANNER_TYPE_CIRCLE = 9;//圈子
	public static final int BANNER_TYPE_H5 = 10;//h5
	
	/**
	 * Codes 11 to 14 are not defined; checkTypeValidate rejects them and seeMoreDetails ignores
	 * them.
	 */
	public static final int BANNER_TYPE_GOLDEN_COINS_DETAIL = 15;//兑换详情 
	public static final int BANNER_TYPE_THIRD_MALL = 16;//外部商城(雅昌商城) 
	public static final int BANNER_TYPE_GOLDEN_COINS_MALL = 17;//兑换商城

	/**
	 * One Intent is created up front and shared by the branches that start an activity directly;
	 * the label branches ignore it. A type code with no matching case does nothing.
	 */
	public void seeMoreDetails(Activity mActivity)
	{
		Intent intent = new Intent();
		switch (type) {
		case BANNER_TYPE_ACTIVE:
			NeoLabel neoLabel = new NeoLabel();
			// objectValue must hold a decimal integer here, otherwise parseInt throws
			// NumberFormatException to the caller; the same rule holds for types 1, 2 and 3.
			neoLabel.setId(Integer.parseInt(objectValue));
			neoLabel.setType("activity");
			neoLabel.showLabelDetailActivity(mActivity);
			break;
		
		case BANNER_TYPE_EXTERNAL_ACTIVE:
			// 点击外部活动，跳转到活动说明界面
			intent.setClass(mActivity, ContestActivity.class);
			// action_id is sent as an int parsed from objectValue, while the feed, user, circle
			// and circle topic values below are sent as raw strings with no number check.
			intent.putExtra("action_id",
					Integer.parseInt(objectValue));
			intent.putExtra("source", "banner");
			mActivity.startActivity(intent);
			break;
		case BANNER_TYPE_TOPIC:
			NeoLabel tag = new NeoLabel();
			tag.setId(Integer.parseInt(objectValue));
			tag.setType("hot_topic");
			tag.showLabelDetailActivity(mActivity);
			break;
		case BANNER_TYPE_TAG:
			NeoLabel neoLabelTag = new NeoLabel();
			neoLabelTag.setId(Integer.parseInt(objectValue));
			neoLabelTag.setType("hot_tag");
			neoLabelTag.showLabelDetailActivity(mActivity);
			neoLabelTag.setSource("banner");
			break;
		case BANNER_TYPE_FEED_DETAIL:
			intent.setClass(mActivity, FeedDetailActivity.class);
			intent.putExtra("feed_id", objectValue);
			intent.putExtra("source", "banner");
			mActivity.startActivity(intent);
			break;
		case BANNER_TYPE_WEB:
			intent.putExtra("url", objectValue);
			intent.setClass(mActivity, WebviewActivity.class);
			mActivity.startActivity(intent);
			break;
		case BANNER_TYPE_USER:
			intent.putExtra("profile_identity_type", 0);
			intent.putExtra("profile_identity_value", objectValue);
			intent.setClass(mActivity, ProfileInfoFragmentActivity.class);
			mActivity.startActivity(intent);
			break;
		case BANNER_TYPE_ALBUM:{
			LogUtil2.logErrorTag("album", "------->bannder id: "+objectValue);
			intent.setClass(mActivity, AlbumDetailActivity.class);
			// The album id is boxed with Integer.valueOf and stored as an int extra; a non-numeric
			// objectValue throws NumberFormatException.
			intent.putExtra("neo_album_id", Integer.valueOf(objectValue));
			intent.putExtra("source", "album_banner");
			mActivity.startActivity(intent);
			break;
		}
		case BANNER_TYPE_CIRCLE_TOPIC: //type 8
		{
			intent.setClass(mActivity, CircleTopicDetailActivity.class);
			intent.putExtra("subject", objectValue);
			intent.putExtra("source", "banner");
			mActivity.startActivity(intent);
			break;
		}
		case BANNER_TYPE_CIRCLE: //type 9
		{
			intent.setClass(mActivity, CircleDetailActivity.class);
			intent.putExtra("circle_id", objectValue);
			intent.putExtra("source", "banner");
			mActivity.startActivity(intent);
			break;
		}
		case BANNER_TYPE_H5: //type 10
		{
			// Only http or https URLs open; any other scheme, or a null value, falls through to
			// break and nothing happens.
			if (URLUtil.isHttpUrl(objectValue)
					|| URLUtil.isHttpsUrl(objectValue)) {
				H5WebActivity.start(mActivity,objectValue,false);
			}
			break;
		}
		case BANNER_TYPE_GOLDEN_COINS_DETAIL:
		{
			// Login is read from AccountPrefs with the application context, not mActivity. When
			// logged out the user lands on LoginActivity, and this code does not open the target
			// screen afterward.
			if(AccountPrefs.isLoggedIn(XApplication.getContext())){
                intent.setClass(mActivity, MyCreditActivity.class);
                mActivity.startActivity(intent);
            }else {
               intent.setClass(mActivity, LoginActivity.class);
                mActivity.startActivity(intent);
            }
			break;
		}
		case BANNER_TYPE_THIRD_MALL:
		{
			if(AccountPrefs.isLoggedIn(XApplication.getContext())){
			    intent.setClass(mActivity, YaChangMallActivity.class);
			    mActivity.startActivity(intent);
			}else {
			   intent.setClass(mActivity, LoginActivity.class);
			   mActivity.startActivity(intent);		
			}
			break;
		}
		case BANNER_TYPE_GOLDEN_COINS_MALL:
		{
		    if(AccountPrefs.isLoggedIn(XApplication.getContext())){
                intent.setClass(mActivity, CreditActivity.class);
                mActivity.startActivity(intent);
            }else {
               intent.setClass(mActivity, LoginActivity.class);
               mActivity.startActivity(intent);          
            }
			break;
		}
		
		}
	}
	
	/**
	 * Returns true for codes 0 to 10 and 15 to 17, the same set of cases seeMoreDetails handles;
	 * for example 12 or -1 returns false.
	 */
	public static boolean checkTypeValidate(int type)
	{
		return type == BANNER_TYPE_ACTIVE || type == BANNER_TYPE_EXTERNAL_ACTIVE ||
				type == BANNER_TYPE_TOPIC || type == BANNER_TYPE_TAG ||
				type == BANNER_TYPE_FEED_DETAIL || type == BANNER_TYPE_WEB || type == BANNER_TYPE_USER || type == BANNER_TYPE_ALBUM ||
				type == BANNER_TYPE_CIRCLE || type == BANNER_TYPE_CIRCLE_TOPIC || type == BANNER_TYPE_H5
				|| type == BANNER_TYPE_GOLDEN_COINS_DETAIL || type == BANNER_TYPE_THIRD_MALL
				|| type == BANNER_TYPE_GOLDEN_COINS_MALL;
	}
	
	/**
	 * Decided by the runtime class: only AdBanner instances, or subclasses of it, count as ads.
	 */
	public boolean isBannerTypeAd() {
		return this instanceof AdBanner;
	}
}
