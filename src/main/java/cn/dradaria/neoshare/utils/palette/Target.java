/*
 * Describes a target colour profile as a min, target and max value for lightness and for
 * saturation, plus three weights for population, saturation and lightness. Each instance starts
 * from defaults (0, 0.5, 1 for both ranges; weights 0.24, 0.52, 0.24). The six presets are built
 * by applying one saturation profile and one lightness profile on top of those defaults. The
 * arrays and the enabled flag are package-visible, so code in the same package can change them,
 * including the shared presets.
 */
package cn.dradaria.neoshare.utils.palette;

public final class Target {
    public static final Target VIBRANT;
    public static final Target LIGHT_VIBRANT;
    public static final Target DARK_VIBRANT;
    public static final Target MUTED;
    public static final Target LIGHT_MUTED;
    public static final Target DARK_MUTED;
    /**
     * Index 0 holds the minimum, 1 the target and 2 the maximum, as the getters read them; the
     * same layout applies to saturationTargets.
     */
    final float[] lightnessTargets = new float[3];
    final float[] saturationTargets = new float[3];
    /**
     * Order is population, saturation, lightness; the defaults add up to 1.0.
     */
    final float[] weights = new float[3];
    boolean enabled = true;

    static {
        // Each preset overrides only some of the slots, and the rest keep their defaults. VIBRANT
        // ends with saturation 0.55/0.74/1.0 and lightness 0.35/1.0/1.0. DARK_MUTED ends with
        // saturation 0/0.26/0.45 and lightness 0/0.3/0.4.
        VIBRANT = new Target();
        Target.setNormalSaturation(VIBRANT);
        Target.setVibrantLightness(VIBRANT);
        LIGHT_VIBRANT = new Target();
        Target.setLightSaturation(LIGHT_VIBRANT);
        Target.setVibrantLightness(LIGHT_VIBRANT);
        DARK_VIBRANT = new Target();
        Target.setDarkSaturation(DARK_VIBRANT);
        Target.setVibrantLightness(DARK_VIBRANT);
        MUTED = new Target();
        Target.setNormalSaturation(MUTED);
        Target.setMutedLightness(MUTED);
        LIGHT_MUTED = new Target();
        Target.setLightSaturation(LIGHT_MUTED);
        Target.setMutedLightness(LIGHT_MUTED);
        DARK_MUTED = new Target();
        Target.setDarkSaturation(DARK_MUTED);
        Target.setMutedLightness(DARK_MUTED);
    }

    Target() {
        Target.setDefaultValues(this.lightnessTargets);
        Target.setDefaultValues(this.saturationTargets);
        this.setDefaultWeights();
    }

    public float getMinLightness() {
        return this.lightnessTargets[0];
    }

    public float getTargetLightness() {
        return this.lightnessTargets[1];
    }

    public float getMaxLightness() {
        return this.lightnessTargets[2];
    }

    public float getMinSaturation() {
        return this.saturationTargets[0];
    }

    public float getTargetSaturation() {
        return this.saturationTargets[1];
    }

    public float getMaxSaturation() {
        return this.saturationTargets[2];
    }

    public float getPopulationWeight() {
        return this.weights[0];
    }

    public float getSaturationWeight() {
        return this.weights[1];
    }

    public float getLightnessWeight() {
        return this.weights[2];
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    private static void setDefaultValues(float[] values) {
        values[0] = 0.0f;
        values[1] = 0.5f;
        values[2] = 1.0f;
    }

    private void setDefaultWeights() {
        this.weights[0] = 0.24f;
        this.weights[1] = 0.52f;
        this.weights[2] = 0.24f;
    }

    // Scales the positive weights so that they add up to 1.
    void normalizeWeights() {
        int length = this.weights.length;
        float sum = 0.0f;
        for (int i = 0; i < length; i++) {
            float weight = this.weights[i];
            if (weight > 0.0f) {
                sum += weight;
            }
        }
        if (sum != 0.0f) {
            for (int i = 0; i < length; i++) {
                if (this.weights[i] > 0.0f) {
                    this.weights[i] /= sum;
                }
            }
        }
    }

    /**
     * Leaves the minimum saturation at its default of 0.
     */
    private static void setDarkSaturation(Target target) {
        target.saturationTargets[1] = 0.26f;
        target.saturationTargets[2] = 0.45f;
    }

    private static void setLightSaturation(Target target) {
        target.saturationTargets[0] = 0.3f;
        target.saturationTargets[1] = 0.5f;
        target.saturationTargets[2] = 0.7f;
    }

    /**
     * Leaves the maximum saturation at its default of 1.0.
     */
    private static void setNormalSaturation(Target target) {
        target.saturationTargets[0] = 0.55f;
        target.saturationTargets[1] = 0.74f;
    }

    private static void setVibrantLightness(Target target) {
        target.lightnessTargets[0] = 0.35f;
        target.lightnessTargets[1] = 1.0f;
    }

    /**
     * Leaves the minimum lightness at its default of 0.
     */
    private static void setMutedLightness(Target target) {
        target.lightnessTargets[1] = 0.3f;
        target.lightnessTargets[2] = 0.4f;
    }
}
