package com.dradaria.reyun.utils.aes;

/**
 * 加密算法 (JCE 名称).
 */
public enum CryptoMode {
    AES
}
