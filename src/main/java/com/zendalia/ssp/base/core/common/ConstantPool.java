/*
 * Defines the ad formats the SDK knows, each pairing a Chinese display label with a numeric type
 * code that can be mapped back to the format. The codes are not contiguous: 6 is unused and search
 * uses 101.
 */
package com.zendalia.ssp.base.core.common;

public interface ConstantPool {
    /**
     * 广告类型
     */
    public enum AdType {

        BANNER("横幅广告", 1),
        SPLASH("开屏广告", 2),
        INSERT("插屏广告", 3),
        NATIVE("原生广告", 4),
        API("API广告", 5),
        LOCKAD("锁屏广告", 7),
        SEARCH("搜索广告", 101);

        private String name;
        private int type;

        AdType(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        /**
         * Linear search over values(); returns null for an unknown code such as 6, so callers must
         * handle null.
         */
        public static AdType getAdTypeByType(int type) {
            for (AdType adType : AdType.values()) {
                if (adType.getType() == type) {
                    return adType;
                }
            }
            return null;
        }
    }
}
