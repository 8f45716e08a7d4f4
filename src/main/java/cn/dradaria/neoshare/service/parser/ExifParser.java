/*
 * Fills an ExifInfo from a JSON object of camera metadata: make, model, ISO, size, time, focal
 * length, aperture, white balance, exposure time and flash. JSON errors are caught and printed
 * rather than thrown, so a call always leaves a non-null exif, which may be empty or partly
 * filled. FeedExifMapParser uses it once per feed entry.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.feed.model.ExifInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ExifParser extends JsonBaseParser {
    private ExifInfo exif;

    @Override
    public Object getParsedResult() {
        return getExif();
    }

    public ExifInfo getExif() {
        return exif;
    }

    @Override
    public void parseData(String data) {
        super.onRawResponse(data);
        // The ExifInfo is created before parsing, so a malformed string still yields an empty
        // ExifInfo instead of null.
        exif = new ExifInfo();
        try {
            JSONObject json = new JSONObject(data);

            if (json.has("make")) {
                exif.setMaker(json.getString("make"));

            }
            if (json.has("model")) {
                exif.setModel(json.getString("model"));

            }
            // The ISO key is upper case, and JSON keys are case-sensitive.
            if (json.has("ISO")) {
                exif.setIso(json.getString("ISO"));
            }

            // width and height are read as integers; a non-numeric value throws and skips every
            // later field.
            if (json.has("width")) {
                exif.setWidth(json.getInt("width"));
            }
            if (json.has("height")) {
                exif.setHeight(json.getInt("height"));
            }
            if (json.has("time")) {
                exif.setTime(json.getString("time"));
            }

            if (json.has("focal")) {
                exif.setFocal(json.getString("focal"));
            }
            if (json.has("aperture")) {
                exif.setAperture(json.getString("aperture"));
            }

            if (json.has("whitebalance")) {
                exif.setWhiteBalance(json.getString("whitebalance"));
            }
            if (json.has("exposuretime")) {
                exif.setShutter(json.getString("exposuretime"));
            }
            if (json.has("flash")) {
                exif.setFlash(json.getString("flash"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
