/*
 * Reads one user profile, including an address with consignee, phone, region codes and names, from
 * a JSON object. It wraps the profile in an ApiResponse with the result code. If anything fails,
 * result stays unset and getResult falls back to a response built from the result and error codes
 * alone, cached on first call.
 */
package cn.dradaria.neoshare.network.parser4;

import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.network.core.ApiResponse;
import cn.dradaria.neoshare.network.request.JsonBaseParser;
import cn.dradaria.neoshare.profile.model.Address;
import cn.dradaria.neoshare.utils.NeoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileParser extends JsonBaseParser {

    /**
     * Written by parseData on success or lazily by getResult. A later successful parseData
     * replaces a fallback that getResult cached earlier.
     */
    private ApiResponse<User> result;

    @Override
    public Object getParsedResult() {
        return getResult();
    }

    public ApiResponse<User> getResult() {
        if (result == null) {
            result = new ApiResponse<User>(getResultCode(), getErrorCode());
        }
        return result;
    }

    @Override
    protected void parseData(String str) throws JSONException {
        try {
            User user = new User();
            JSONObject json = new JSONObject(str);
            user.setUserId(json.optString("userid"));
            user.setNickname(json.optString("nickname"));
            // An explicit "" fallback behaves like plain optString for a missing key.
            user.setName(json.optString("name", ""));

            user.setSign(json.optString("usersign", ""));
            user.setCoverUrl(json.optString("backimage", ""));
            user.setAvatarUrl(json.optString("userimage", ""));
            user.setOriginalAvatarUrl(json.optString("userimageoriginal", ""));
            user.setSex(json.optString("usersex"));
            user.setRank(json.optInt("isV"));
            user.setTitle(json.optString("usertitle"));
            // Missing "area" or "homeLink" become the text "0" rather than an empty string.
            user.setArea(json.optString("area", "0"));
            user.setHomeLink(json.optString("homeLink", "0"));
            user.setLevel(json.optInt("level"));
            user.setShares(json.optInt("credit"));
            user.setBio(json.optString("medal_name"));
            user.setHometown(json.optString("credit_description_url"));
            user.setPoints(json.optInt("authstate"));
            user.setRelation(json.optString("relation"));
            user.setAlias(json.optString("memo_name"));

            // An Address is attached in every case, with each part empty when its key is missing.
            // District code and name come from "areaCode" and "areaName".
            Address address = new Address();
            address.setConsignee(json.optString("consignee", ""));
            address.setPhone(json.optString("telephone", ""));
            address.setProvinceCode(json.optString("provinceCode", ""));
            address.setProvinceName(json.optString("provinceName", ""));
            address.setCityCode(json.optString("cityCode", ""));
            address.setCityName(json.optString("cityName", ""));
            address.setDistrictCode(json.optString("areaCode", ""));
            address.setDistrictName(json.optString("areaName", ""));
            address.setDetailAddress(json.optString("address", ""));
            user.setAddress(address);

            // Assigned only after every field above is read, so an exception earlier leaves result
            // as it was.
            result=ApiResponse.of(getResultCode(), user);
            NeoLog.i("UserInfoParser", user.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
