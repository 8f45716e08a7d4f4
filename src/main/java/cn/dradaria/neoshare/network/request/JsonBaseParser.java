/*
 * Reads the common JSON envelope of server replies: a code, an optional message and silence flag,
 * and a data section passed to subclasses through parseData. Code "0" becomes result code 1; any
 * other code is kept as the error code, and two codes raise app-wide broadcasts and stop parsing.
 */
package cn.dradaria.neoshare.network.request;

import android.util.Log;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A common parser code looks like this:
 * 
 * 
 * <p>
 * <code>{
 *     "code":0, \\ 0 for OK
 *     "data":{ \\ detail data will be parsed in subclasses
 * }
 * }
 * </code>
 * <p>
 */
public abstract class JsonBaseParser<T> extends ResultParser<T> {

    protected final String DATA_KEY = "data";
    protected final String CODE_KEY = "code";
    protected final String MESSAGE_KEY = "message";
    protected final String SILENCE_KEY = "is_silence_me";
    /**
     * Stays -1 until a reply carries is_silence_me.
     */
    private int silenceFlag = -1;

    @Override
    public void onRawResponse(String response) {

        NeoLog.debug("JsonParser", "JsonBaseParser parse:" + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has(CODE_KEY)) {
                String resultCode = jsonObject.getString(CODE_KEY);
                // Only "0" sets the result code, and this class only ever sets it to 1, so a fresh
                // parser keeps 0 on failure.
                if ("0".equals(resultCode)) {
                    this.setResultCode(1);
                }
                if (getResultCode() != 1) {
                    this.setErrorCode(resultCode);
                    this.setMessage(jsonObject.optString(MESSAGE_KEY));
                    // A silence value that is not an integer throws JSONException, caught below,
                    // which ends parsing.
                    if (jsonObject.has(SILENCE_KEY)) {
                        this.silenceFlag = jsonObject.getInt(SILENCE_KEY);
                    }
                    // Token expiry: the broadcast goes out only when the uid is not the default
                    // one, and the data section is never parsed.
                    if ("900010".equals(resultCode)) {
                        if (!AccountPrefs.isAppUidDefault(XApplication
                                .getContext())) {
                            Log.e("JsonParser"," JsonParser parse SECRET_KEY_EXPIRE ");
                            CommonUtils.sendTokenErrorBroadcast(
                                    XApplication.getContext(),
                                    "fetch_dynamic_recommend_circle");
                        }
                        return;
                    }
                    // 2011 blocks the account only when is_silence_me is 1; otherwise parsing goes
                    // on to the data section.
                    if ("2011".equals(resultCode) && 1 == this.silenceFlag) {
                        CommonUtils.sendAccountBlockBroadcast(XApplication
                                .getContext());
                        return;
                    }
                }
                // The data section is parsed for error replies too, so any error code other than
                // the two handled above still reaches parseData.
                if (jsonObject.has(DATA_KEY)) {
                    data = jsonObject.getString(DATA_KEY);
                    parseData(data);
                }

            }

        } catch (JSONException e) {

            // Bad JSON is only printed: fields set before the failure stay as they are, and a
            // reply without a code key sets nothing at all.
            e.printStackTrace();
        }

    }
    
    /**
     * Does nothing by default; subclasses override it to read the data string, which is also kept
     * in the data field.
     */
    protected void parseData(String data) throws JSONException {
    }
}
