package cn.dradaria.neoshare.discovery.gallery.coverflow;

/**
 * Arithmetic for the cover-flow page transformers.
 */
public class CoverflowMath {

    /** The value, raised to min or lowered to max when it lies outside them. */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
