/*
 * Holds the calibration of one fisheye lens: circle center and radius, yaw, pitch and roll, source
 * image size, and a field of view and blend width fixed by each subclass. Subclasses only pass
 * constants to the constructor. The other values start at the defaults below and are overwritten
 * through the LensSetter methods. FishEyeTexture.parse does this right after LensFactory creates
 * the lenses, so a lens is complete only after that pass.
 */
package com.melsatra.insta360.arutils.vo;

/**
 * 抽象的镜头，保存每个镜头的参数
 */

public abstract class FishEyeLens implements LensSetter {
    /**
     * 镜头中心X
     */
    private float centerX = 575f;
    /**
     * 镜头中心Y
     */
    private float centerY = 575f;

    /**
     * 镜头半径
     */
    private float centerR = 575f;

    /**
     * 水平方向旋转角度
     */
    private float yawAngle = 0f;
    /**
     * 垂直方向旋转角度
     */
    private float pitchAngle = 0f;
    /**
     * 倾斜旋转角度
     */
    private float rollAngle = 0;
    /**
     * 原始图像宽度
     */
    private int originWidth = 1440;
    /**
     * 原始图像高度
     */
    private int originHeight = 2880;
    /**
     * 镜头水平范围
     */
    private int horizontalAngleUsed;
    /**
     * 视角
     */
    private int fieldOfView;
    /**
     * 边缘宽度数值
     */
    private float blendWidth;

    /**
     * 镜头类型
     */
    private int lenVersion = LENSTYPE.B_HUAKE.getType();
    /**
     * 镜头的偏移版本
     */
    private int offsetVersion = 1;

    /**
     * 全参数构造
     *
     * @param lenVersion
     * @param offsetVersion
     * @param fieldOfView
     * @param blendWidth
     */
    public FishEyeLens(int lenVersion, int offsetVersion, int fieldOfView, float blendWidth) {
        // lenVersion replaces the B_HUAKE default. fieldOfView and blendWidth have no setter, so
        // the values passed here stay fixed for the object's life.
        this.lenVersion = lenVersion;
        this.offsetVersion = offsetVersion;
        this.fieldOfView = fieldOfView;
        this.blendWidth = blendWidth;
    }

    /**
     * 水平偏差
     *
     * @param centerX
     */
    @Override
    public void setCenterX(float centerX) {
        // Stored as given with no range check, replacing the 575 default. parse supplies the
        // second of each lens's six values here.
        this.centerX = centerX;
    }

    /**
     * 原始宽度
     *
     * @param originWidth
     */
    @Override
    public void setOriginWidth(int originWidth) {
        // parse gives every lens of a texture the same width, replacing the 1440 default.
        this.originWidth = originWidth;
    }

    /**
     * 垂直偏差
     *
     * @param centerY
     */
    @Override
    public void setCenterY(float centerY) {
        // parse supplies the third of each lens's six values here. Until then the default 575
        // stays.
        this.centerY = centerY;
    }

    /**
     * 原始高度
     *
     * @param originHeight
     */
    @Override
    public void setOriginHeight(int originHeight) {
        // parse gives every lens the same height, replacing the 2880 default.
        this.originHeight = originHeight;
    }

    /**
     * 半径差
     *
     * @param centerR
     */
    @Override
    public void setCenterR(float centerR) {
        // parse supplies the first of each lens's six values here, before centerX and centerY.
        this.centerR = centerR;
    }

    /**
     * 偏航角
     *
     * @param yawAngle
     */
    @Override
    public void setYawAngle(float yawAngle) {
        // Angles are stored exactly as parsed, with no unit conversion or wrapping into a range.
        this.yawAngle = yawAngle;
    }

    /**
     * 俯仰角
     *
     * @param pitchAngle
     */
    @Override
    public void setPitchAngle(float pitchAngle) {
        // The fifth of each lens's six parsed values.
        this.pitchAngle = pitchAngle;
    }

    /**
     * 滚转角
     *
     * @param rollAngle
     */
    @Override
    public void setRollAngle(float rollAngle) {
        // The sixth and last of each lens's six parsed values.
        this.rollAngle = rollAngle;
    }

    @Override
    public String toString() {
        // Each lens's text is appended by FishEyeTexture.toString for logging, so every field is
        // listed here, including the fixed subclass constants.
        return "FishEyeLens{" +
                "centerX=" + centerX +
                ", centerY=" + centerY +
                ", centerR=" + centerR +
                ", yawAngle=" + yawAngle +
                ", pitchAngle=" + pitchAngle +
                ", rollAngle=" + rollAngle +
                ", originWidth=" + originWidth +
                ", originHeight=" + originHeight +
                ", fieldOfView=" + fieldOfView +
                ", horizontalAngleUsed=" + horizontalAngleUsed +
                ", blendWidth=" + blendWidth +
                ", lenVersion=" + lenVersion +
                ", offsetVersion=" + offsetVersion +
                '}';
    }
}
