/*
 * Builds the client config spec once in a static block, with five visual toggles under visuals
 * and, under ui, a font preset index plus three toggles, and exposes each value through a static
 * getter. domainOverlays and cameraShake also read reducedVfx, so turning that on disables both
 * whatever their own settings are. The UI setters write back into the same values, and the font
 * preset setter clamps to the 0 to 32 range the spec declares.
 */
package net.dorvavan.ffrpg.common;

import net.minecraftforge.common.ForgeConfigSpec;

public final class FFRPGClientConfig {
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue CINEMATIC_VFX;
    private static final ForgeConfigSpec.BooleanValue REDUCED_VFX;
    private static final ForgeConfigSpec.BooleanValue SCREEN_FLASHES;
    private static final ForgeConfigSpec.BooleanValue DOMAIN_OVERLAYS;
    private static final ForgeConfigSpec.BooleanValue CAMERA_SHAKE;
    private static final ForgeConfigSpec.IntValue UI_FONT_PRESET;
    private static final ForgeConfigSpec.BooleanValue HELP_TOOLTIPS;
    private static final ForgeConfigSpec.BooleanValue ADDITIONAL_INFO;
    private static final ForgeConfigSpec.BooleanValue LOCKED_INFO;

    static {
        // push and pop name the section that each following define belongs to, so moving a define
        // between them changes its config path.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("visuals");
        CINEMATIC_VFX = builder
                .comment("Master client-side toggle for the custom cinematic VFX renderer.")
                .define("cinematicVfx", true);
        REDUCED_VFX = builder
                .comment("Uses shorter lifetimes and fewer simultaneous cinematic VFX scenes.")
                .define("reducedVfx", false);
        SCREEN_FLASHES = builder
                .comment("Allows full-screen color flashes during ultimate openings. Disabled by default for readability.")
                .define("screenFlashes", false);
        DOMAIN_OVERLAYS = builder
                .comment("Allows subtle full-screen domain tint overlays. Disabled by reduced VFX.")
                .define("domainOverlays", true);
        CAMERA_SHAKE = builder
                .comment("Allows client-side camera shake near heavy impacts.")
                .define("cameraShake", true);
        builder.pop();

        builder.push("ui");
        // Default 0, accepted range 0 to 32 inclusive.
        UI_FONT_PRESET = builder
                .comment("Selected RPG UI font preset index (System tab > UI Font).")
                .defineInRange("uiFontPreset", 0, 0, 32);
        HELP_TOOLTIPS = builder
                .comment("Show help tooltips in the RPG UI (System tab toggle).")
                .define("helpTooltips", true);
        ADDITIONAL_INFO = builder
                .comment("Show expanded numeric skill and system detail in RPG UI tooltips (System tab toggle).")
                .define("additionalInfo", true);
        LOCKED_INFO = builder
                .comment("Show locked requirement details in the RPG UI (System tab toggle).")
                .define("lockedInfo", true);
        builder.pop();

        // Built last, after every value has been defined in its section.
        SPEC = builder.build();
    }

    private FFRPGClientConfig() {
    }

    public static boolean cinematicVfx() {
        return CINEMATIC_VFX.get();
    }

    public static boolean reducedVfx() {
        return REDUCED_VFX.get();
    }

    public static boolean screenFlashes() {
        return SCREEN_FLASHES.get();
    }

    /**
     * Reduced VFX takes precedence: with reducedVfx true this returns false even when
     * domainOverlays is set.
     */
    public static boolean domainOverlays() {
        return DOMAIN_OVERLAYS.get() && !REDUCED_VFX.get();
    }

    /**
     * Same precedence as domainOverlays: reducedVfx alone turns shake off.
     */
    public static boolean cameraShake() {
        return CAMERA_SHAKE.get() && !REDUCED_VFX.get();
    }

    public static int uiFontPreset() {
        return UI_FONT_PRESET.get();
    }

    public static boolean helpTooltips() {
        return HELP_TOOLTIPS.get();
    }

    public static boolean additionalInfo() {
        return ADDITIONAL_INFO.get();
    }

    public static boolean lockedInfo() {
        return LOCKED_INFO.get();
    }

    /**
     * Clamps to the spec's 0 to 32 range first, so 40 is stored as 32 and -3 as 0.
     */
    public static void setUiFontPreset(int preset) {
        UI_FONT_PRESET.set(Math.max(0, Math.min(32, preset)));
    }

    public static void setHelpTooltips(boolean enabled) {
        HELP_TOOLTIPS.set(enabled);
    }

    public static void setAdditionalInfo(boolean enabled) {
        ADDITIONAL_INFO.set(enabled);
    }

    public static void setLockedInfo(boolean enabled) {
        LOCKED_INFO.set(enabled);
    }
}
