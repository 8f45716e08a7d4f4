/*
 * Shared skin settings: the id meaning no custom skin, and the unpack directory that SkinManager
 * sets.
 */
package cn.dradaria.neoshare.listener;

public class SkinConstants {
    public static String defaultSkinId = "-1";
    public static String skinDir;
}
