/*
 * Singleton that, on first creation, reads its enabled flag and a list of error messages from the
 * SDK's ad-info preferences and keeps the messages in a set. reportError only writes the message
 * to the warning log, while stop and flush return without doing anything.
 */
package com.zendalia.ssp.base.core.report;

import android.text.TextUtils;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.zendalia.ssp.base.core.database.DatabaseManager;
import com.zendalia.ssp.base.utils.Logger;
import com.zendalia.ssp.base.utils.SdkUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 日志记录的主类
 *
 */
@Instrumented
public class ErrorReporter {

    private static ErrorReporter instance;
    private DatabaseManager dbManager;
    static boolean enabled = true;
    /**
     * Filled from a JSON array of strings stored under error_msg_data; because it is a set,
     * duplicate messages collapse into one entry.
     */
    private volatile Set<String> errorMessages = new HashSet<String>();

    private ErrorReporter() {
        // Defaults to true when the error_msg_switch preference has never been written.
        enabled = SdkUtils.getAdInfoPrefs().getBoolean("error_msg_switch", true);
        dbManager = DatabaseManager.getInstance();
        try {
            String errorData = SdkUtils.getAdInfoPrefs().getString("error_msg_data", "");
            if (!TextUtils.isEmpty(errorData)) {
                loadErrorMessages(new JSONArray(errorData));
            }
        } catch (JSONException e) {
            // Malformed JSON leaves the set empty, and construction still completes.
            e.printStackTrace();
        }
    }

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }


    public void reportError(AdRecord arecord, int errcode, String errmsg) {
        Logger.warn("reportError error_msg:" + errmsg);

    }


    public synchronized void stop() {
        return;
    }

    public synchronized void flush() {
        return;
    }

    private void loadErrorMessages(JSONArray array) {
        errorMessages.clear();
        if (array != null && array.length() > 0) {
            try {
                // If an element cannot be read, the loop stops at that element and keeps the
                // strings added before it.
                for (int i = 0; i < array.length(); i++) {
                    errorMessages.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
