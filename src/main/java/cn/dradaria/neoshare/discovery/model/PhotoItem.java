/*
 * Holds one photo or video entry, which buildItem builds from a JSON object, and answers display
 * questions about it. getRatio computes and caches a clamped width/height ratio, and isWide and
 * isTall compare that ratio against the clamp bounds. The size URLs form a fallback chain that
 * runs from small to medium to large to full and then to the detail URL. When OSS processing is
 * marked done, getUrlForWidth picks a link in that chain by display width. Equality and the hash
 * code depend only on id.
 */
package cn.dradaria.neoshare.discovery.model;

import android.text.TextUtils;

import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Locale;

import org.json.JSONObject;

@Instrumented
public class PhotoItem {

    private final static String TAG = PhotoItem.class.getSimpleName();

    /**
     * This is the only key for equals and hashCode, so two items with the same id are equal
     * whatever their other fields hold.
     */
    private int id;
    /**
     * 封面（视频第一帧图）
     */
    private String cover;
    /**
     * 图片类型
     */
    private int type;

    /**
     * 视频时长
     */
    private int videoTime;

    /**
     * 视频地址
     */
    private String videoUrl;

    /**
     * 标签id
     */
    private int nubiaTid;

    /**
     * 贴子详情URL
     */
    private String detailUrl;

    /**
     * 原始尺寸图
     */
    private String originalUrl;

    /**
     * 缩略图
     */
    private String thumbnailUrl;

    /**
     * 原始尺寸 图宽度
     */
    private int originalWidth;

    /**
     * 原始尺寸 图高度
     */
    private int originalHeight;

    /**
     * 图片数量
     */
    private int photoCount;

    /**
     * 是否已收藏
     */
    private boolean favorite;

    private int sort;


    /**
     * 用户信息
     */
    private SimpleUser user;

    /**
     * 封面的宽高比，首次获取时计算
     */
    private float ratio = -1;

    /**
     * 照片分数
     */
    private double score;

    /**
     * 对应的官方征稿
     */
    private OfficialContest contest = null;

    private int ossDeal = 0;//OSS图处理是否完成

    private String ftUrl;//全尺寸url

    private String xtUrl;//大尺寸url 640px

    private String mtUrl;//中尺寸url 360px

    private String ltUrl;//小尺寸url 240px

    /**
     * 媒体类型
     */
    private int mediaType;

    /**
     * buildItem sets this true only when "is_pano" equals 1; any other number, or a missing key,
     * gives false.
     */
    private boolean pano;

    /**
     * 精选状态
     */
    private int humanSelect = 0;

    /**
     * Every key is read with opt*, so a missing key never throws: ints fall back to 0, strings to
     * an empty string, the boolean to false, and score to NaN. mediaType is not read here and
     * stays 0.
     */
    public static PhotoItem buildItem(JSONObject json) {
        NeoLog.info(TAG, "buildItem:" + (!(json instanceof JSONObject) ? json.toString() : JSONObjectInstrumentation.toString(json)));
        PhotoItem item = new PhotoItem();

        if (json.optJSONObject("user") != null) {
            SimpleUser user = new SimpleUser();
            // optJSONObject returns null when "user" is not an object, so such values are skipped
            // by the check above.
            final JSONObject userJson = json.optJSONObject("user");
            // The nested object is serialized back to text because SimpleUser.parseJson parses
            // from a string.
            final String userJsonText = !(userJson instanceof JSONObject) ? userJson.toString() : JSONObjectInstrumentation.toString(userJson);
            user.parseJson(userJsonText);
            item.setUser(user);
        }

        item.setId(json.optInt("id"));
        item.setCover(json.optString("cover"));
        item.setType(json.optInt("type"));
        item.setVideoTime(json.optInt("video_time"));
        item.setVideoUrl(json.optString("video_url"));
        item.setNubiaTid(json.optInt("nubia_tid"));
        item.setDetailUrl(json.optString("cover_detail_url"));
        item.setOriginalUrl(json.optString("cover_orginal_url"));
        item.setThumbnailUrl(json.optString("cover_thumbnail_url"));
        item.setOriginalWidth(json.optInt("cover_original_width"));
        item.setOriginalHeight(json.optInt("cover_original_height"));
        item.setPhotoCount(json.optInt("photo_count"));
        item.setFavorite(json.optBoolean("is_favorite"));
        item.setSort(json.optInt("sort"));
        item.setPano(json.optInt("is_pano") == 1);
        item.setScore(json.optDouble("photo_score"));
        item.setFtUrl(json.optString("cover_ft_url"));
        item.setMtUrl(json.optString("cover_mt_url"));
        item.setLtUrl(json.optString("cover_lt_url"));
        item.setXtUrl(json.optString("cover_xt_url"));
        item.setOssDeal(json.optInt("pic_deal", 0));
        item.setHumanSelect(json.optInt("human_select"));

        return item;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVideoTime() {
        return videoTime;
    }

    public void setVideoTime(int videoTime) {
        this.videoTime = videoTime;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setNubiaTid(int nubiaTid) {
        this.nubiaTid = nubiaTid;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setLtUrl(String ltUrl) {
        this.ltUrl = ltUrl;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public int getSort() {
        return sort;
    }

    public void setMtUrl(String mtUrl) {
        this.mtUrl = mtUrl;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public SimpleUser getUser() {
        return user;
    }

    public void setUser(SimpleUser user) {
        this.user = user;
    }

    public void setXtUrl(String xtUrl) {
        this.xtUrl = xtUrl;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public float getRatio() {
        // -1 marks a ratio that has not been computed yet. Once the ratio is set it is kept, so
        // later changes to originalWidth or originalHeight do not change the result.
        if (ratio == -1) {
            if (originalWidth == 0 || originalHeight == 0) {
                // A zero width or height would divide by zero or give 0, so a square ratio of 1 is
                // used instead.
                ratio = 1;
            } else {
                // For example, 4000 x 1000 gives 4.0, which is clamped to 3.4; 100 x 1000 gives
                // 0.1, which is raised to 0.4; 1200 x 800 gives 1.5, which is kept.
                ratio = originalWidth / (float) originalHeight;
                if (ratio > 3.4f) {
                    ratio = 3.4f;
                } else if (ratio < 0.4f) {
                    ratio = .4f;
                }
            }
        }
        return ratio;
    }

    public boolean isWide() {
        // getRatio clamps at 3.4, so this is true only when the raw ratio reached that upper
        // bound.
        return getRatio() >= 3.4f;
    }

    public boolean isTall() {
        // This is true only when the raw ratio fell to or below the 0.4 lower bound and was held
        // there.
        return getRatio() <= .4f;
    }

    public String getImageUrl() {
        return detailUrl;
    }

    public int getItemId() {
        return id;
    }

    public boolean isGif() {
        // Lowercasing under Locale.US lets ".GIF" match too; an empty or null detail URL never
        // counts as a GIF.
        return !TextUtils.isEmpty(getImageUrl())
                && getImageUrl().toLowerCase(Locale.US).endsWith(".gif");
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof PhotoItem)) {
            return false;
        } else if (((PhotoItem) o).getItemId() != getItemId()) {
            return false;
        } else {
            return true;
        }
    }


    public boolean isPano() {
        return pano;
    }

    public void setPano(boolean pano) {
        this.pano = pano;
    }

    public void setScore(double v) {
        score = v;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public boolean isVideo() {
        // buildItem never sets mediaType, so this stays false until setMediaType is called with 1
        // or 2.
        return (mediaType == 1 || mediaType == 2);
    }


    public String getSmallUrl() {
        // Each size getter falls back to the next larger one when its own URL is empty, ending at
        // the detail URL; with only ftUrl set, for example, getSmallUrl returns ftUrl.
        return TextUtils.isEmpty(ltUrl) ? getMediumUrl() : ltUrl;
    }

    public String getMediumUrl() {
        return TextUtils.isEmpty(mtUrl) ? getLargeUrl() : mtUrl;
    }

    public String getLargeUrl() {
        return TextUtils.isEmpty(xtUrl) ? getFullUrl() : xtUrl;
    }

    public String getFullUrl() {
        return TextUtils.isEmpty(ftUrl) ? getDetailUrl() : ftUrl;
    }

    public boolean isOssDeal() {
        return ossDeal == 1;
    }

    public void setFavorite(boolean b) {
        this.favorite = b;
    }

    public void setFtUrl(String ftUrl) {
        this.ftUrl = ftUrl;
    }

    public void setOssDeal(int ossDeal) {
        this.ossDeal = ossDeal;
    }

    public int getHumanSelect() {
        return humanSelect;
    }

    public void setHumanSelect(int humanSelect) {
        this.humanSelect = humanSelect;
    }

    public String getUrlForWidth(int displayWidth) {
        NeoLog.info("OSS", "displayWidth:" + displayWidth + ";isOssDeal:" + isOssDeal());
        // The detail URL is used when pic_deal is not 1 or when the width is not positive.
        // Otherwise a width of 300, for example, is under 360, so getMediumUrl is chosen, and it
        // returns mtUrl or falls back up the chain.
        if (!isOssDeal() || displayWidth <= 0) {
            return getDetailUrl();
        }
        if (displayWidth < 240) {
            return getSmallUrl();
        } else if (displayWidth < 360) {
            return getMediumUrl();
        } else if (displayWidth < 640) {
            return getLargeUrl();
        } else {
            return getFullUrl();
        }
    }
}
