/*
 * Turns a JSON array of feed objects into Feed models, one per element, each stamped with the
 * remark given to the constructor. Each object is probed key by key, and most fields accept both a
 * camelCase and a snake_case key. In an if/else chain the first key listed wins, and when two
 * separate blocks set one field the later value stays. parsePhoto builds photos and fills EXIF
 * through parseExif, and parseUsers runs UserParser on each user and stores the list as a JSON
 * string. Any exception ends the loop, keeping the feeds finished so far.
 */
package cn.dradaria.neoshare.service.parser;

import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.ExifInfo;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.feed.model.SelectedContent;
import cn.dradaria.neoshare.feed.model.SelectedData;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.utils.DateUtils2;
import cn.dradaria.neoshare.utils.EmojiUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class FeedListParser extends JsonBaseParser {

	/**
	 * Rebuilt as a new list on every parseData call and null before the first one; getParsedResult
	 * returns it.
	 */
	private List<Feed> feeds;

	/**
	 * Set once by the constructor and copied into every feed; parseData calls startsWith on it, so
	 * it must not be null.
	 */
	private String remark;

	@Override
	public Object getParsedResult() {
		return getFeeds();
	}

	public List<Feed> getFeeds() {
		return feeds;
	}

	public FeedListParser(String remark) {
		this.remark = remark;
	}

	@Override
	public void parseData(String data) throws JSONException {
		NeoLog.info("FeedListParser", "parseData-->" + data);
		feeds = new ArrayList<Feed>();
		// Every exception, not only JSONException, is caught and printed here, so a bad element or
		// a non-array body ends parsing quietly and feeds keeps only the elements already added.
		try {
			JSONArray array = new JSONArray(data);
			int len = array.length();
			for (int i = 0; i < len; i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				LogUtil2.logInfoTag("FeedListParser", jsonObject.toString());
				Feed feed = new Feed();

				// The nested selected object must hold all six keys, and the outer object a type
				// key, since getInt and getString throw when a key is missing and that ends the
				// whole parse.
				if (jsonObject.has("selected")) {
					JSONObject selected = jsonObject.getJSONObject("selected");
					int fid = selected.getInt("type");
					String link = selected.getString("sub_type");
					String addition = selected.getString("title");
					String addInfo = selected.getString("desc");
					String img = selected.getString("cover");
					String country = selected.getString("content");
					SelectedData s = new SelectedData(fid, link, addition,
							addInfo, img, country);
					SelectedContent con = new SelectedContent(
							jsonObject.getString("type"), s);
					feed.setSelectedContent(con);
				}

				// The postId/id block further down sets the id again, with postId taking priority
				// over this value.
				if (jsonObject.has("id")) {
					feed.setId(jsonObject.getString("id"));
				}
				if (jsonObject.has("create_time")) {
					// create_time is taken as seconds and multiplied by 1000 for the millisecond
					// value DateUtils2 formats, e.g. 1600000000 becomes 1600000000000; a shareTime
					// string below replaces the result.
					feed.setCreateTime(DateUtils2.formatDateTime(jsonObject
							.getLong("create_time") * 1000));
				}
				if (jsonObject.has("details")) {

					JSONArray arr = jsonObject.getJSONArray("details");
					List<Photo> photoList = new ArrayList<Photo>();
					for (int index = 0; index < arr.length(); index++) {
						Photo p = parsePhoto(arr.getJSONObject(index));

						if (jsonObject.has("type")) {
							p.setType(feed.getType());
						}

						photoList.add(p);
					}
					feed.setPhotos(photoList);
				}

				if (jsonObject.has("is_favorite")) {
					feed.setLiked(jsonObject.getBoolean("is_favorite"));
				}
				if (jsonObject.has("is_collect")) {
					feed.setTop(jsonObject.getBoolean("is_collect"));
				}
				if (jsonObject.has("cover_detail_url")) {
					feed.getCover()
							.setDetailUrl(jsonObject.getString("cover_detail_url"));
				}
				if (jsonObject.has("favorite_count")) {
					feed.setThumbCount(jsonObject.getInt("favorite_count"));
				}

				if (jsonObject.has("subgraph_count")) {
					feed.setPhotoCount(jsonObject.getInt("subgraph_count"));
				}
				if (jsonObject.has("comment_count")) {
					feed.setForwardCount(jsonObject.getInt("comment_count"));
				}
				if (jsonObject.has("cover_thumbnail_url")) {
					feed.getCover()
							.setThumbUrl(jsonObject.getString("cover_thumbnail_url"));
				}
				if (jsonObject.has("favorite_users")) {
					feed.setFavoriteUsers(parseUsers(jsonObject
							.getJSONArray("favorite_users")));
				}

				if (jsonObject.has("webUrl")) {
					feed.setLocation2(jsonObject.getString("webUrl"));
				}

				// Runs after the webUrl block, so mobile_web wins when both keys are present.
				if (jsonObject.has("mobile_web")) {
					feed.setLocation2(jsonObject.optString("mobile_web"));
				}

				if (jsonObject.has("location")) {
					feed.getLocation().setAddress(jsonObject.getString("location"));
				}
				// Stored as given, without formatting, and it overrides the create_time value set
				// above.
				if (jsonObject.has("shareTime")) {
					feed.setCreateTime(jsonObject.getString("shareTime"));
				}
				if (jsonObject.has("recommend_photo")) {
					feed.setViewCount2(jsonObject.getInt("recommend_photo"));
				}
				if (jsonObject.has("tags")) {
					feed.setTags(jsonObject.getString("tags"));
				}
				// postId takes priority over id when both keys exist.
				if (jsonObject.has("postId")) {
					feed.setId(jsonObject.getString("postId"));// feed id
				} else if (jsonObject.has("id")) {
					feed.setId(jsonObject.getString("id"));// feed id
				}
				// Content comes from the first of content_link, text_link, content and text that
				// exists, always passed through EmojiUtils.decodeEmoji.
				if (jsonObject.has("content_link")) {
					feed.setContent(EmojiUtils.decodeEmoji(jsonObject
							.getString("content_link")));
				} else if (jsonObject.has("text_link")) {
					feed.setContent(EmojiUtils.decodeEmoji(jsonObject
							.getString("text_link")));
				} else if (jsonObject.has("content")) {
					feed.setContent(EmojiUtils.decodeEmoji(jsonObject
							.getString("content")));
				} else if (jsonObject.has("text")) {
					feed.setContent(EmojiUtils.decodeEmoji(jsonObject.getString("text")));
				}

				// Overrides the getBoolean result above: liked is true only when the value reads
				// as the string true, which Android's getString also yields for a JSON boolean
				// true; any other value sets it false.
				if (jsonObject.has("isFavorite")) {
					feed.setLiked(("true".equals(jsonObject
							.getString("isFavorite"))));
				} else if (jsonObject.has("is_favorite")) {
					feed.setLiked(("true".equals(jsonObject
							.getString("is_favorite"))));
				}
				// The camelCase key takes priority over cover_detail_url.
				if (jsonObject.has("coverDetailUrl")) {// 原图
					feed.getCover()
							.setDetailUrl(jsonObject.getString("coverDetailUrl"));
				} else if (jsonObject.has("cover_detail_url")) {
					feed.getCover()
							.setDetailUrl(jsonObject.getString("cover_detail_url"));
				}
				// Thumbnail source order is coverThumbnailUrl, then cover_thumbnail_url, then the
				// plain cover key.
				if (jsonObject.has("coverThumbnailUrl")) {// 缩略图
					feed.getCover()
							.setThumbUrl(jsonObject.getString("coverThumbnailUrl"));
				} else if (jsonObject.has("cover_thumbnail_url")) {
					feed.getCover()
							.setThumbUrl(jsonObject.getString("cover_thumbnail_url"));
				} else if (jsonObject.has("cover")) {// 缩略图
					feed.getCover().setThumbUrl(jsonObject.getString("cover"));
				}
				// totalFavorite replaces a favorite_count value set above.
				if (jsonObject.has("totalFavorite")) {// 点赞数
					feed.setThumbCount(jsonObject.getInt("totalFavorite"));
				}
				if (jsonObject.has("longitude")) {// 经度
					feed.getLocation().setLongitude(jsonObject.getString("longitude"));
				}
				// Precedence is totalPhoto, subgraph_count, photo_count; this replaces any count
				// set above.
				if (jsonObject.has("totalPhoto")) {// 照片数
					feed.setPhotoCount(jsonObject.getInt("totalPhoto"));
				} else if (jsonObject.has("subgraph_count")) {
					feed.setPhotoCount(jsonObject.getInt("subgraph_count"));
				} else if (jsonObject.has("photo_count")) {
					feed.setPhotoCount(jsonObject.getInt("photo_count"));
				}
				if (jsonObject.has("latitude")) {// 纬度
					feed.getLocation().setLatitude(jsonObject.getString("latitude"));
				}
				if (jsonObject.has("totalComment")) {// 回复数
					feed.setForwardCount(jsonObject.getInt("totalComment"));
				}
				// The user object is serialised back to text because UserParser.parseData takes a
				// string; its parsed User becomes the feed's user.
				if (jsonObject.has("user")) {// 个人信息
					JSONObject userJson = jsonObject.getJSONObject("user");
					UserParser userParser = new UserParser();
					userParser.parseData(userJson.toString());
					feed.setUser(userParser.getUser());
				}
				// Comes after favorite_users, so favoriteUsers wins when both keys exist.
				if (jsonObject.has("favoriteUsers")) {
					feed.setFavoriteUsers(parseUsers(jsonObject
							.getJSONArray("favoriteUsers")));
				}
				// relationStatus is preferred over relation; both are written onto the feed's
				// user, which is why this comes after the user block.
				if (jsonObject.has("relationStatus")) {
					String relationStatus = jsonObject.getString("relationStatus");
					feed.getUser().setRelation(relationStatus);
				}else if(jsonObject.has("relation")){
					String relation = jsonObject.getString("relation");
					feed.getUser().setRelation(relation);
				}
				if (jsonObject.has("coverDetailWidth")) {// 原图 宽
					feed.setCoverWidth(jsonObject.getInt("coverDetailWidth"));
				} else if (jsonObject.has("cover_detail_width")) {
					feed.setCoverWidth(jsonObject.getInt("cover_detail_width"));
				}
				if (jsonObject.has("coverDetailHeight")) {// 原图 高
					feed.setCoverHeight(jsonObject.getInt("coverDetailHeight"));
				} else if (jsonObject.has("cover_detail_height")) {
					feed.setCoverHeight(jsonObject.getInt("cover_detail_height"));
				}
				// Original cover dimensions go into the cover's ExifInfo, apart from the
				// coverWidth and coverHeight read just above.
				if (jsonObject.has("cover_original_width")) {
					feed.getCover().getExifInfo().setWidth(jsonObject.getInt("cover_original_width"));
				}
				if (jsonObject.has("cover_original_height")) {
					feed.getCover().getExifInfo().setHeight(jsonObject.getInt("cover_original_height"));
				}
				if (jsonObject.has("isCollect")) {
					feed.setTop(jsonObject.getBoolean("isCollect"));
				} else if (jsonObject.has("is_collect")) {
					feed.setTop(jsonObject.getBoolean("is_collect"));
				}

				// The ad check and the photo block below read feed.getType(), so type must be set
				// before them.
				if (jsonObject.has("type")) {
					feed.setType(jsonObject.getInt("type"));
				}
				// type 5: ad feed
				if (feed.getType() == 5) {
					// optJSONObject yields null when ad is missing or not an object, leaving the
					// ad id unset; optString gives an empty string for a missing ad_id.
					JSONObject ad = jsonObject.optJSONObject("ad");
					if (ad != null) {
						feed.setAdId(ad.optString("ad_id"));
					}

				}

				// OSS处理逻辑
				if (jsonObject.has("coverFtUrl")) {
					// Each OSS cover URL prefers the camelCase key over the snake_case one.
					feed.getCover()
							.setFtUrl(jsonObject.getString("coverFtUrl"));
				} else if (jsonObject.has("cover_ft_url")) {
					feed.getCover()
							.setFtUrl(jsonObject.getString("cover_ft_url"));
				}

				if (jsonObject.has("coverXtUrl")) {
					feed.getCover()
							.setXtUrl(jsonObject.getString("coverXtUrl"));
				} else if (jsonObject.has("cover_xt_url")) {
					feed.getCover()
							.setXtUrl(jsonObject.getString("cover_xt_url"));
				}

				if (jsonObject.has("coverLtUrl")) {
					feed.getCover()
							.setLtUrl(jsonObject.getString("coverLtUrl"));
				} else if (jsonObject.has("cover_lt_url")) {
					feed.getCover()
							.setLtUrl(jsonObject.getString("cover_lt_url"));
				}

				if (jsonObject.has("coverMtUrl")) {
					feed.getCover()
							.setMtUrl(jsonObject.getString("coverMtUrl"));
				} else if (jsonObject.has("cover_mt_url")) {
					feed.getCover()
							.setMtUrl(jsonObject.getString("cover_mt_url"));
				}

				// Here snake_case pic_deal is checked before picDeal, the reverse of the order
				// parsePhoto uses for photos.
				if (jsonObject.has("pic_deal")) {
					feed.getCover()
							.setOssDeal(jsonObject.getInt("pic_deal"));
				} else if (jsonObject.has("picDeal")) {
					feed.getCover()
							.setOssDeal(jsonObject.getInt("picDeal"));
				}

				// Photos come from the first array found among postDetails, details and
				// post_detail, replacing any list set earlier; each Photo gets the feed's int type
				// when the object has a type key.
				if (jsonObject.has("postDetails")) {

					JSONArray arr = jsonObject.getJSONArray("postDetails");
					List<Photo> photoList = new ArrayList<Photo>();
					for (int index = 0; index < arr.length(); index++) {
						Photo p = parsePhoto(arr.getJSONObject(index));

						if (jsonObject.has("type")) {
							p.setType(feed.getType());
						}

						photoList.add(p);
					}
					feed.setPhotos(photoList);
				} else if (jsonObject.has("details")) {
					JSONArray arr = jsonObject.getJSONArray("details");
					List<Photo> photoList = new ArrayList<Photo>();
					for (int index = 0; index < arr.length(); index++) {
						Photo p = parsePhoto(arr.getJSONObject(index));

						if (jsonObject.has("type")) {
							p.setType(feed.getType());
						}

						photoList.add(p);
					}
					feed.setPhotos(photoList);
				}else if(jsonObject.has("post_detail")){
					JSONArray arr = jsonObject.getJSONArray("post_detail");
					List<Photo> photoList = new ArrayList<Photo>();
					for (int index = 0; index < arr.length(); index++) {
						Photo p = parsePhoto(arr.getJSONObject(index));

						if (jsonObject.has("type")) {
							p.setType(feed.getType());
						}

						photoList.add(p);
					}
					feed.setPhotos(photoList);
				}
				// 视频 Feed解析处理
				if (jsonObject.has("videoTime")) {
					// videoTime is preferred over video_time, and videoUrl below over video_url.
					feed.setVideoTime(jsonObject.getInt("videoTime"));
				} else if (jsonObject.has("video_time")) {
					feed.setVideoTime(jsonObject.getInt("video_time"));
				}
				if (jsonObject.has("videoUrl")) {
					feed.setVideoUrl(jsonObject.getString("videoUrl"));
				} else if (jsonObject.has("video_url")) {
					feed.setVideoUrl(jsonObject.getString("video_url"));
				}

				if (jsonObject.has("is_pano")) {
					// Only an is_pano of exactly 1 sets pano true; any other int sets it false.
					feed.setPano(jsonObject.getInt("is_pano") == 1);
				}

				feed.setRemark(remark);

				// A remark starting with the CIRCLETOPIC name must hold a comma: CIRCLETOPIC,42
				// splits into CIRCLETOPIC and 42, and 42 becomes the subject id; with no comma
				// str[1] throws and ends the whole parse.
				if (remark.startsWith(Feed.Remark.CIRCLETOPIC.name())) {
					String[] str = remark.split(",");
					feed.getSubject().setId(str[1]);
				}

				// Only the first subject is used, overriding a remark-derived id when it has an
				// id; an empty array changes nothing.
				if (jsonObject.has("subjects")) {
					JSONArray subjects = jsonObject.getJSONArray("subjects");
					if (subjects.length() > 0) {
						JSONObject subject = subjects.getJSONObject(0);
						if (subject.has("id")) {
							feed.getSubject().setId(subject.getString("id"));
						}
						if (subject.has("name")) {
							feed.getSubject().setName(subject.getString("name"));
						}
					}
				}
				// optString passes an empty string when comments is missing, so parseComments is
				// called for every feed.
				feed.setComments(Feed.parseComments(jsonObject
						.optString("comments")));
				// Each at-user entry must be an object; a missing userId or nickName becomes an
				// empty string.
				if (jsonObject.has("atinfos")) {
					JSONArray users = jsonObject.getJSONArray("atinfos");
					ArrayList<AtUser> list = new ArrayList<AtUser>();
					for (int j = 0; j < users.length(); j++) {
						JSONObject val = users.getJSONObject(j);
						list.add(new AtUser(val.optString("userId"), val
								.optString("nickName")));

					}
					feed.setAtUsers(list);
				}
				// sort wins over tag_relate_post_id; optInt turns a non-numeric value into 0
				// instead of throwing.
				if (jsonObject.has("sort")) {      // 排序使用
					feed.setType2(jsonObject.optInt("sort"));
				} else if (jsonObject.has("tag_relate_post_id")) {
					feed.setType2(jsonObject.optInt("tag_relate_post_id"));
				}
				
				// These three use getInt, so a value that is neither a number nor a numeric string
				// throws and ends the parse at this feed.
				if(jsonObject.has("isTop")){
					  feed.setSortIndex(jsonObject.getInt("isTop"));
				}
				
				if(jsonObject.has("goldToTop")){
					feed.setUploadState(jsonObject.getInt("goldToTop"));
				}
				
				if(jsonObject.has("topNum")){
					feed.setSendStatus(jsonObject.getInt("topNum"));
				}
				
				// A feed is added only after every step above succeeded, so a failing element
				// never appears half-filled in the list.
				feeds.add(feed);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return super.toString();

	}

	/**
	 * Builds one Photo from a detail object. Some fields are read twice: snake_case keys first,
	 * then a chain preferring camelCase, so detailId, thumbnailUrl and detailUrl win when present.
	 * EXIF comes from a nested JSON string, and originWidth and originHeight are then written over
	 * its width and height.
	 */
	private Photo parsePhoto(JSONObject photoJson) throws JSONException {
		Photo photo = new Photo();
		if (photoJson.has("id")) {
			photo.setPhotoId(photoJson.getString("id"));
		}
		if (photoJson.has("description_link")) {
			photo.setDescription(EmojiUtils.decodeEmoji(photoJson
					.getString("description_link")));
		} else if (photoJson.has("description")) {
			photo.setDescription(EmojiUtils.decodeEmoji(photoJson.getString("description")));
		}
		if (photoJson.has("detail_url")) {
			photo.setDetailUrl(photoJson.getString("detail_url"));
		}
		if (photoJson.has("thumbnail_url")) {
			photo.setThumbUrl(photoJson.getString("thumbnail_url"));
		}
		// detailId takes priority over id, replacing the id set at the top.
		if (photoJson.has("detailId")) {
			photo.setPhotoId(photoJson.getString("detailId"));
		} else if (photoJson.has("id")) {
			photo.setPhotoId(photoJson.getString("id"));
		}
		if (photoJson.has("originurl")) {// 原图
			photo.setOriginUrl(photoJson.getString("originurl"));
		} else if (photoJson.has("origin_url")) {
			photo.setOriginUrl(photoJson.getString("origin_url"));
		}
		if (photoJson.has("thumbnailUrl")) {
			photo.setThumbUrl(photoJson.getString("thumbnailUrl"));
		} else if (photoJson.has("thumbnail_url")) {
			photo.setThumbUrl(photoJson.getString("thumbnail_url"));
		}
		if (photoJson.has("detailUrl")) {
			photo.setDetailUrl(photoJson.getString("detailUrl"));
		} else if (photoJson.has("detail_url")) {
			photo.setDetailUrl(photoJson.getString("detail_url"));
		}
		// exif is read with getString, so a nested object arrives as JSON text; an empty string is
		// skipped and unparsable text throws out of parsePhoto.
		if (photoJson.has("exif")) {
			String exif = photoJson.getString("exif");
			if (!TextUtils.isEmpty(exif))
				photo.setExifInfo(parseExif(exif));
		}
		// Set after EXIF parsing, so these values replace the EXIF width and height.
		if (photoJson.has("originWidth")) {
			photo.getExifInfo().setWidth(photoJson.getInt("originWidth"));
		}
		if (photoJson.has("originHeight")) {
			photo.getExifInfo().setHeight(photoJson.getInt("originHeight"));
		}

		if (photoJson.has("ftUrl")) {
			photo.setFtUrl(photoJson.getString("ftUrl"));
		} else if (photoJson.has("ft_url")) {
			photo.setFtUrl(photoJson.getString("ft_url"));
		}

		if (photoJson.has("ltUrl")) {
			photo.setLtUrl(photoJson.getString("ltUrl"));
		} else if (photoJson.has("lt_url")) {
			photo.setLtUrl(photoJson.getString("lt_url"));
		}

		if (photoJson.has("xtUrl")) {
			photo.setXtUrl(photoJson.getString("xtUrl"));
		} else if (photoJson.has("xt_url")) {
			photo.setXtUrl(photoJson.getString("xt_url"));
		}

		if (photoJson.has("mtUrl")) {
			photo.setMtUrl(photoJson.getString("mtUrl"));
		} else if (photoJson.has("mt_url")) {
			photo.setMtUrl(photoJson.getString("mt_url"));
		}

		// picDeal is checked before pic_deal here, unlike the cover block in parseData.
		if (photoJson.has("picDeal")) {
			photo.setOssDeal(photoJson.getInt("picDeal"));
		} else if (photoJson.has("pic_deal")) {
			photo.setOssDeal(photoJson.getInt("pic_deal"));
		}
		
		NeoLog.info("FeedListParser", "ossDeal:"+photo.getOssDeal());

		return photo;
	}

	/**
	 * Parses EXIF JSON text into an ExifInfo, setting only keys that are present; exposuretime
	 * fills the shutter field and make fills the maker field.
	 */
	private ExifInfo parseExif(String exifJson) throws JSONException {
		ExifInfo exifInfo = new ExifInfo();
		JSONObject exif = new JSONObject(exifJson);
		if (exif.has("make")) {
			exifInfo.setMaker(exif.getString("make"));
		}
		if (exif.has("model")) {
			exifInfo.setModel(exif.getString("model"));
		}
		if (exif.has("ISO")) {
			exifInfo.setIso(exif.getString("ISO"));
		}
		if (exif.has("width")) {
			exifInfo.setWidth(exif.getInt("width"));
		}
		if (exif.has("height")) {
			exifInfo.setHeight(exif.getInt("height"));
		}
		if (exif.has("time")) {
			exifInfo.setTime(exif.getString("time"));
		}
		if (exif.has("focal")) {
			exifInfo.setFocal(exif.getString("focal"));
		}
		if (exif.has("aperture")) {
			exifInfo.setAperture(exif.getString("aperture"));
		}
		if (exif.has("whitebalance")) {
			exifInfo.setWhiteBalance(exif.getString("whitebalance"));
		}
		if (exif.has("exposuretime")) {
			exifInfo.setShutter(exif.getString("exposuretime"));
		}
		if (exif.has("flash")) {
			exifInfo.setFlash(exif.getString("flash"));
		}
		return exifInfo;
	}

	/**
	 * Runs a new UserParser on each user object's text and returns the whole list as one string
	 * from User.toJsonString, the form setFavoriteUsers takes; an empty array still goes through
	 * toJsonString.
	 */
	private String parseUsers(JSONArray json) throws JSONException {
		List<User> users = new ArrayList<User>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject userJson = json.getJSONObject(i);
			UserParser userParser = new UserParser();
			userParser.parseData(userJson.toString());
			users.add(userParser.getUser());
		}
		return User.toJsonString(users);
	}

}
