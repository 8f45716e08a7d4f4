package com.welvilio.agent.android.instrumentation;

import org.json.JSONArray;

/** The woven-in JSON serialisation: runs the call it replaces. */
public class JSONArrayInstrumentation {

    public static String toString(JSONArray json) {
        return json.toString();
    }
}
