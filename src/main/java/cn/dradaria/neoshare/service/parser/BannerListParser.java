/*
 * Parses a JSON object holding a "banners" array and an "ads" array into one ordered list of
 * Banner entries. Banners are read first, and each ad then overwrites the banner at its
 * plateSequence position, keeping the replaced banner as its backup. The list is rebuilt on each
 * parseData call, and a JSONException partway through keeps the entries added before it.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.discovery.model.AdBanner;
import cn.dradaria.neoshare.discovery.model.Banner;
import cn.dradaria.neoshare.utils.NeoLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerListParser extends JsonBaseParser {

    private ArrayList<Banner> banners;

    @Override
    public Object getParsedResult() {
        return getBanners();
    }

    public ArrayList<Banner> getBanners() {
        return this.banners;
    }

    @Override
    public void parseData(String data) throws JSONException {
        // Created before parsing, so getBanners returns an empty list rather than null even when
        // the input is not valid JSON.
        banners = new ArrayList<Banner>();
        try {
            JSONObject jsonObject = new JSONObject(data);
            // optJSONArray returns null when "banners" is missing, which is treated as an empty
            // list.
            JSONArray jsArr = jsonObject.optJSONArray("banners");
            int jsLen = jsArr == null ? 0 : jsArr.length();
            for (int i = 0; i < jsLen; i++) {
                JSONObject json = jsArr.getJSONObject(i);
                Banner banner = null;
                // An item without "type" leaves banner null, and such an item is skipped
                // below.
                if (json.has("type")) {
                    int type = json.getInt("type");
                    // A type rejected by Banner.checkTypeValidate drops the whole item.
                    if (Banner.checkTypeValidate(type)) {
                        banner = new Banner();
                        banner.setType(type);
                    } else {
                        continue;
                    }
                }

                if (banner == null) {
                    continue;
                }
                if (json.has("photoType")) {
                    banner.setPhotoType(json.getInt("photoType"));

                }
                if (json.has("coverUrl")) {
                    banner.setCoverUrl(json.getString("coverUrl"));
                }
                if (json.has("objectValue")) {
                    banner.setObjectValue(json.getString("objectValue"));
                }
                banners.add(banner);
            }

            // Ads are applied only after every banner is read, because plateSequence indexes into
            // the filtered banner list; AdBanner can be stored in that list, so it is a Banner
            // subtype.
            JSONArray adsArr = jsonObject.optJSONArray("ads");
            for (int i = 0, len = adsArr == null ? 0 : adsArr.length(); i < len; i++) {
                JSONObject json = adsArr.getJSONObject(i);
                AdBanner adBanner = new AdBanner();
                adBanner.adcode = json.optString("adcode");
                adBanner.adtype = json.optString("adtype");
                adBanner.plateSequence = json.optInt("plateSequence");
                // plateSequence is 1-based: the ad replaces the banner at that position
                if (adBanner.plateSequence > 0 && adBanner.plateSequence <= banners.size()) {
                    // With three banners and plateSequence 2, index 1 is replaced and the banner
                    // that was there becomes the ad's backup.
                    adBanner.setBackupBanner(banners.get(adBanner.plateSequence - 1));
                    banners.set(adBanner.plateSequence - 1, adBanner);
                } else {
                    // A plateSequence of 0, a missing one, or one past the list size (for example
                    // 4 with three banners) only logs and adds nothing.
                    NeoLog.debug(tag, "invalid ad banner plateSequence: " + adBanner.plateSequence);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
