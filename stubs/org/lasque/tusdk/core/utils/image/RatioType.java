package org.lasque.tusdk.core.utils.image;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for TuSDK's crop ratio types: bit flags (the camera's buttons use 1 for the original
 * ratio, 2 for 1:1 and 8 for 3:4); a value is a set of them.
 */
public class RatioType {
    public static final int ratio_orgin = 1;
    public static final int ratio_1_1 = 2;
    public static final int ratio_2_3 = 4;
    public static final int ratio_3_4 = 8;
    public static final int ratio_9_16 = 16;

    public static final int[] ratioTypes = {ratio_orgin, ratio_1_1, ratio_2_3, ratio_3_4, ratio_9_16};
    private static final float[] RATIOS = {0f, 1f, 2f / 3f, 3f / 4f, 9f / 16f};

    /** Width over height of a type; 0 for the original ratio. */
    public static float ratio(int ratioType) {
        for (int i = 0; i < ratioTypes.length; i++) {
            if (ratioTypes[i] == ratioType) return RATIOS[i];
        }
        return 0f;
    }

    /** The type of a width-over-height ratio; the original ratio when none matches. */
    public static int radioType(float ratio) {
        for (int i = 0; i < ratioTypes.length; i++) {
            if (Math.abs(RATIOS[i] - ratio) < 0.001f) return ratioTypes[i];
        }
        return ratio_orgin;
    }

    /** The types whose flags the value holds. */
    public static int[] getRatioTypesByValue(int value) {
        List<Integer> types = new ArrayList<Integer>();
        for (int type : ratioTypes) {
            if ((value & type) == type) types.add(type);
        }
        return toArray(types);
    }

    /** The given types that are known, in their order. */
    public static int[] validRatioTypes(int[] types) {
        List<Integer> valid = new ArrayList<Integer>();
        for (int type : types) {
            for (int known : ratioTypes) {
                if (known == type && !valid.contains(type)) valid.add(type);
            }
        }
        return toArray(valid);
    }

    private static int[] toArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) array[i] = list.get(i);
        return array;
    }
}
