package cn.dradaria.componentsdk.pay;

import android.text.TextUtils;

/**
 * Alipay's result string "resultStatus={9000};memo={...};result={...}", split into its parts.
 */
class PayResult {

    private String resultStatus;
    private String result;
    private String memo;

    PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus")) {
                resultStatus = valueOf(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = valueOf(part, "result");
            } else if (part.startsWith("memo")) {
                memo = valueOf(part, "memo");
            }
        }
    }

    private static String valueOf(String part, String key) {
        String prefix = key + "={";
        int end = part.lastIndexOf("}");
        if (!part.startsWith(prefix) || end < prefix.length()) {
            return null;
        }
        return part.substring(prefix.length(), end);
    }

    String getResultStatus() {
        return resultStatus;
    }

    String getResult() {
        return result;
    }

    String getMemo() {
        return memo;
    }
}
