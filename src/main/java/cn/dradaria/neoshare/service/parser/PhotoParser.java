/*
 * Fills a Photo from a JSON object, taking the id and image URLs when present, an emoji-decoded
 * description, and EXIF details that ExifParser reads from the "exif" value. A fresh Photo is
 * created on every call, so after a JSONException getPhoto still returns a partly filled object.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.feed.model.ExifInfo;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.utils.EmojiUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析照片信息
 */
public class PhotoParser extends JsonBaseParser {

    private Photo photo;

    @Override
    public Object getParsedResult() {
        return getPhoto();
    }

    /**
     * @return the photo
     */
    public Photo getPhoto() {
        return photo;
    }

    @Override
    public void parseData(String data) {
        photo = new Photo();
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has("mutilphotoid")) {
                photo.setPhotoId(jsonObject.getString("mutilphotoid"));
            }
            // "originurl" wins when both spellings are present, and "origin_url" is read only as a
            // fallback.
            if (jsonObject.has("originurl")) {
                photo.setOriginUrl(jsonObject.getString("originurl"));
            } else if (jsonObject.has("origin_url")) {
                photo.setOriginUrl(jsonObject.getString("origin_url"));
            }
            if (jsonObject.has("thumburl")) {
                photo.setThumbUrl(jsonObject.getString("thumburl"));
            }
            if (jsonObject.has("detailurl")) {
                photo.setDetailUrl(jsonObject.getString("detailurl"));
            }
            // The "" default gives decodeEmoji an empty string when "description" is missing.
            photo.setDescription(EmojiUtils.decodeEmoji(jsonObject.optString("description", "")));
            if (jsonObject.has("exif")) {
                // getString returns the nested value as JSON text, which ExifParser then parses on
                // its own.
                String exifStr = jsonObject.getString("exif");
                ExifParser parser = new ExifParser();
                parser.parseData(exifStr);
                ExifInfo exifInfo = parser.getExif();
                photo.setExifInfo(exifInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
