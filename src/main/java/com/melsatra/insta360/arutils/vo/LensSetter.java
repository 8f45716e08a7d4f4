package com.melsatra.insta360.arutils.vo;

/**
 * Setters that parsing uses to fill in per-lens calibration values.
 */
public interface LensSetter {
    /**
     * 水平偏差
     *
     * @param centerX
     */
    void setCenterX(float centerX);

    /**
     * 原始宽度
     * @param originWidth
     */
    void setOriginWidth(int originWidth);

    /**
     * 垂直偏差
     *
     * @param centerY
     */
    void setCenterY(float centerY);

    /**
     * 原始高度
     * @param originHeight
     */
    void setOriginHeight(int originHeight);

    /**
     * 半径差
     *
     * @param centerR
     */
    void setCenterR(float centerR);

    /**
     * 偏航角
     *
     * @param yawAngle
     */
    void setYawAngle(float yawAngle);

    /**
     * 俯仰角
     *
     * @param pitchAngle
     */
    void setPitchAngle(float pitchAngle);

    /**
     * 滚转角
     *
     * @param rollAngle
     */
    void setRollAngle(float rollAngle);
}
