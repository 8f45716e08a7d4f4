/*
 * Groups the lenses of one camera and builds them from an underscore-separated calibration string.
 * parse reads the lens count and the optional packed type word. It then asks LensFactory for lens
 * objects of that type, and fills each with its six calibration values and the shared source size.
 */
package com.melsatra.insta360.arutils.vo;

import android.text.TextUtils;

import com.melsatra.insta360.arutils.utils.Logger;

public class FishEyeTexture {
    /**
     * 镜头个数
     */
    private int count;
    /**
     * 镜头集合
     */
    private LensSetter[] lenses;


    /**
     * 指定参数构造对象
     *
     * @param count 镜头个数
     * @param lens  镜头
     */
    public FishEyeTexture(int count, LensSetter[] lens) {
        // count is raised to at least 1, but the array is kept as given. For example, create(0, …)
        // yields count 1 with an empty array, so count and lenses.length can differ.
        this.count = Math.max(count, 1);
        this.lenses = lens;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // A null array prints an empty lens list. Entries are numbered from 1.
        if (lenses != null) {
            for (int i = 0; i < lenses.length; i++) {
                buffer.append(" " + (i + 1) + ":");
                buffer.append(lenses[i].toString());
            }
        }
        return "FishEyeTextureVO[" +
                "  mCount:" + count +
                " mLens:" + buffer.toString() +
                "]";
    }

    /**
     * 解析以下划线分隔的镜头参数配置：镜头个数、每个镜头6个参数、原始宽高，以及可选的镜头类型/偏移版本
     *
     * @param conf 配置字符串
     * @return {@link FishEyeTexture}，参数不足时返回 null
     */
    public static FishEyeTexture parse(String conf) {
        String[] contents = conf.split("_");
        // A non-numeric first field throws NumberFormatException instead of returning null.
        int count = Integer.parseInt(contents[0]);
        // Layout is count, six values per lens, width, height, then an optional type word. For
        // count 2 at least 3 + 12 = 15 fields are needed.
        if (contents.length < 3 + 6 * count) {
            return null;
        }
        int originWidth = Integer.parseInt(contents[1 + 6 * count]);
        int originHeight = Integer.parseInt(contents[2 + 6 * count]);
        int lentype = LENSTYPE.B_HUAKE.getType();
        int offsetVersion = 1;
        // Without the type word, or with it empty, the B_HUAKE type and offset version 1 are used.
        if (contents.length > 3 + 6 * count && !TextUtils.isEmpty(contents[3 + 6 * count])) {
            Logger.info("xym", "conf:" + conf);
            // 低8位为镜头类型，次8位为偏移版本
            int lenover = Integer.parseInt(contents[3 + 6 * count].trim());
            // Example: 523 (0x020B) gives type 11 (AIR2) and offset version 2. A plain 11 gives
            // offset 0, which becomes 1.
            lentype = lenover & 0x00FF;
            offsetVersion = (lenover >> 8) & 0x00FF;
            if (offsetVersion == 0)
                offsetVersion = 1;
        }
        FishEyeTexture fishEyeTextureVO = LensFactory.create(count, lentype, offsetVersion);
        for (int i = 0; i < count; i++) {
            LensSetter lens = fishEyeTextureVO.lenses[i];
            // Lens i's fields start at index 6*i+1 in the order R, X, Y, yaw, pitch, roll. For i =
            // 1 these are indices 7 to 12.
            lens.setCenterR(Float.parseFloat(contents[0 + 6 * i + 1]));
            lens.setCenterX(Float.parseFloat(contents[0 + 6 * i + 2]));
            lens.setCenterY(Float.parseFloat(contents[0 + 6 * i + 3]));
            lens.setYawAngle(Float.parseFloat(contents[0 + 6 * i + 4]));
            lens.setPitchAngle(Float.parseFloat(contents[0 + 6 * i + 5]));
            lens.setRollAngle(Float.parseFloat(contents[0 + 6 * i + 6]));
            lens.setOriginWidth(originWidth);
            lens.setOriginHeight(originHeight);
        }
        return fishEyeTextureVO;

    }
}
