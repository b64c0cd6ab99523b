// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvents (host stand-in: only the constants the mod uses; ids are the field names).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_144243_ = vanilla("f_144243_");
    public static final SoundEvent f_11737_ = vanilla("f_11737_");
    public static final SoundEvent f_11860_ = vanilla("f_11860_");
    public static final SoundEvent f_12090_ = vanilla("f_12090_");
    public static final SoundEvent f_12089_ = vanilla("f_12089_");
    public static final SoundEvent f_11913_ = vanilla("f_11913_");
    public static final SoundEvent f_11932_ = vanilla("f_11932_");
    public static final SoundEvent f_12521_ = vanilla("f_12521_");
    public static final SoundEvent f_11862_ = vanilla("f_11862_");
    public static final SoundEvent f_11852_ = vanilla("f_11852_");
    public static final SoundEvent f_11794_ = vanilla("f_11794_");

    private SoundEvents() {
    }

    /**
     * Ids are the field names, not the sound ids Minecraft registers for these constants.
     */
    private static SoundEvent vanilla(String field) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", field));
    }
}
