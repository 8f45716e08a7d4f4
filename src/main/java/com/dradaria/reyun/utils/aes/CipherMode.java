package com.dradaria.reyun.utils.aes;

/**
 * 分组模式 (JCE 名称).
 */
public enum CipherMode {
    CBC
}
