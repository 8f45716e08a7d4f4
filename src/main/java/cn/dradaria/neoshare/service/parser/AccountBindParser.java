/*
 * Parses the account-bind response into an AccountInfo and records in secure preferences whether a
 * phone or email is bound. The nested user object goes through UserParser and is then read again
 * for its token and key fields. The is_new and is_bind flags both decide the stored bind state and
 * preference, with is_bind applied last. JSON errors are caught and printed, so a malformed
 * response leaves a partly filled AccountInfo instead of an exception.
 */
package cn.dradaria.neoshare.service.parser;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.SecurePrefs;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.login.model.AccountInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBindParser extends JsonBaseParser {

    AccountInfo accountInfo;

    @Override
    public Object getParsedResult() {
        return getAccountInfo();
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    @Override
    public void parseData(String data) throws JSONException {

        try {
            accountInfo = new AccountInfo();
            JSONObject json = new JSONObject(data);
            LogUtil2.logErrorTag("bind",
                    "-------->AccountInfoParser");

            if (json.has("user")) {
                // The user value is taken as a string and parsed twice: once by UserParser for the
                // User, and again here for the credentials it also carries.
                String jsonStr = json.getString("user");
                UserParser parser = new UserParser();
                parser.parseData(jsonStr);
                User user = parser.getUser();
                accountInfo.setUser(user);

                JSONObject userJson = new JSONObject(jsonStr);

                if (userJson.has("usertokenid"))
                    accountInfo.setTokenId(userJson.getString("usertokenid"));

                if (userJson.has("access_key"))
                    accountInfo.setAccessKey(userJson.getString("access_key"));

                if (userJson.has("secret_key"))
                    accountInfo.setSecretKey(userJson.getString("secret_key"));
            }
            
            // An is_new of 0 sets the preference to false and the bind state to 4. Any other
            // is_new value leaves both untouched.
            if (json.has("is_new") && json.getInt("is_new")==0){
                SecurePrefs.putPrivateBoolean(XApplication.getContext(),"phone_or_email_bind",false);
                accountInfo.setThirdPartNew(false);
                
                accountInfo.setBindState(4);
            }

            // Runs after the is_new check, so it overrides it. With is_new 0 and is_bind 5, the
            // preference ends true and the bind state ends at 5.
            if (json.has("is_bind")) {
                int bindCode = json.getInt("is_bind");
                // Only codes 3 and 5 set the preference true, and only 4 sets it false. Any other
                // code keeps the stored preference but still becomes the bind state.
                if(bindCode==3 || bindCode==5){
                    SecurePrefs.putPrivateBoolean(XApplication.getContext(),"phone_or_email_bind",true);
                }else if(bindCode==4){
                    SecurePrefs.putPrivateBoolean(XApplication.getContext(),"phone_or_email_bind",false);
                }
                accountInfo.setBindState(bindCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
