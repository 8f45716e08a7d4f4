package com.welvilio.agent.android.instrumentation;

import org.json.JSONObject;

/** The woven-in JSON serialisation: runs the call it replaces. */
public class JSONObjectInstrumentation {

    public static String toString(JSONObject json) {
        return json.toString();
    }
}
