/*
 * Lens models, each pairing a display label with the integer code found in calibration strings and
 * compared by LensFactory. The codes are neither consecutive nor in declaration order.
 */
package com.melsatra.insta360.arutils.vo;

public enum LENSTYPE {
    C_HUAKE("C端华科6016",2),
    C_LIANCHUANG("C端联创",6),
    B_HUAKE("B端华科6003",4),
    THETA("THETA", 1),
    ATOM("ATOM",8),
    HONGJING("宏景",5),
    AIR("HJ5069D",10),
    AIR2("HJ5080",11);

    private String label;
    private int type;

    LENSTYPE(String s,int type) {
        this.label = s;
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public String getName() {
        return this.label;
    }
}
