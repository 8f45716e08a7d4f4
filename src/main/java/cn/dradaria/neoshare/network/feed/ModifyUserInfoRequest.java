/*
 * Builds the update-user-info request from a User, sends only the fields that are set, and parses
 * the reply with SimpleCodeParser into a String. The signature is always sent, as an empty string
 * when it is null or empty. The nickname goes out only when self_nickname is true. The user id and
 * the full address block go out only when b_update_address is true and the user has an address.
 */
package cn.dradaria.neoshare.network.feed;

import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.constants.ApiUrls;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.core.RequestParams;
import cn.dradaria.neoshare.network.core.ResultCallback;
import cn.dradaria.neoshare.network.request.ResultParser;
import cn.dradaria.neoshare.network.request.SimpleCodeParser;
import cn.dradaria.neoshare.network.request.ParamsRequest;
import cn.dradaria.neoshare.profile.model.Address;
import cn.dradaria.neoshare.utils.NeoLog;

public class ModifyUserInfoRequest extends ParamsRequest<String> {

	public ModifyUserInfoRequest(User user, boolean self_nickname,
			boolean b_update_address, ResultCallback<String> callback) {
		super(ApiUrls.updateUserInfoUrl(), callback);

		RequestParams reqParams = new RequestParams();
		reqParams.put("token_id",
				AccountPrefs.getAppTokenId(XApplication.getContext()));

		if (!TextUtils.isEmpty(user.getSign())) {
			reqParams.put("user_sign", user.getSign());
		} else {
			reqParams.put("user_sign", "");
		}
		// When self_nickname is false, the nickname is left out even if the User carries one.
		if (self_nickname && !TextUtils.isEmpty(user.getNickname())) {
			reqParams.put("user_nickname", user.getNickname());
		}
		if (!TextUtils.isEmpty(user.getArea())) {
			reqParams.put("area", user.getArea());
		}
		if (!TextUtils.isEmpty(user.getSex())) {
			reqParams.put("sex", user.getSex());
		}
		// Whenever this block runs, every address field is sent, and a null or empty part becomes
		// "", so a missing city name still sends cityName="". The district code and name go out
		// under the areaCode and areaName keys.
		if (b_update_address && null != user.getAddress()) {
			Address address = user.getAddress();
			// user_id is added only here, together with the address.
			reqParams.put("user_id", user.getUserId());
			reqParams.put("consignee",
					TextUtils.isEmpty(address.getConsignee()) ? "" : address
							.getConsignee());
			reqParams.put("telephone",
					TextUtils.isEmpty(address.getPhone()) ? "" : address
							.getPhone());
			reqParams.put("provinceCode",
					TextUtils.isEmpty(address.getProvinceCode()) ? "" : address
							.getProvinceCode());
			reqParams.put("provinceName",
					TextUtils.isEmpty(address.getProvinceName()) ? ""
							: address.getProvinceName());
			reqParams.put("cityCode",
					TextUtils.isEmpty(address.getCityCode()) ? "" : address
							.getCityCode());
			reqParams.put("cityName",
					TextUtils.isEmpty(address.getCityName()) ? "" : address
							.getCityName());
			reqParams
					.put("areaCode",
							TextUtils.isEmpty(address.getDistrictCode()) ? ""
									: address.getDistrictCode());
			reqParams
					.put("areaName",
							TextUtils.isEmpty(address.getDistrictName()) ? ""
									: address.getDistrictName());
			reqParams.put("address",
					TextUtils.isEmpty(address.getDetailAddress()) ? "" : address.getDetailAddress());
		}
		// the params hold the session token and personal data, so they are not logged
		NeoLog.info("ModifyUserInfoRequest", "modify user info");
		// The finished RequestParams goes to setParams directly, not through the add and apply
		// helpers.
		setParams(reqParams);
	}

	@Override
	protected ResultParser createParser() {
		return new SimpleCodeParser();
	}

}
