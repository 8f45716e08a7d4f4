package com.dradaria.reyun.utils.aes;

/**
 * 填充方式; the names are the JCE padding names, SpacePadding pads the data with spaces first.
 */
public enum PaddingMode {
    NoPadding,
    PKCS5Padding,
    SpacePadding
}
