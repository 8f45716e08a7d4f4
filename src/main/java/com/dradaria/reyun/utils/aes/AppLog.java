package com.dradaria.reyun.utils.aes;

import android.util.Base64;

/**
 * 密文编码.
 */
class AppLog {

    /**
     * @return bytes 的 Base64 文本 (不换行)
     */
    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
