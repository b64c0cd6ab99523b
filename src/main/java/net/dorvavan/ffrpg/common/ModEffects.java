/*
 * Declares the mod's status effects through one deferred register under the ffrpg namespace. Each
 * effect is a SimpleRPGEffect built from a category and an RGB color when the registry fires. The
 * register helper limits every entry to a name, a beneficial or harmful category and a color, so
 * adding an effect takes one more field. An effect needing other constructor arguments would have
 * to bypass the helper.
 */
package net.dorvavan.ffrpg.common;

import net.dorvavan.ffrpg.common.effect.SimpleRPGEffect;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEffects {
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "ffrpg");

    /**
     * The string is the registry path under ffrpg, so renaming it changes the effect's id.
     */
    public static final RegistryObject<MobEffect> UNSTOPPABLE_FORCE =
            register("unstoppable_force", MobEffectCategory.BENEFICIAL, 0xB94A48);

    public static final RegistryObject<MobEffect> BLACK_LUNA_GATE =
            register("black_luna_gate", MobEffectCategory.BENEFICIAL, 0x6B62A8);

    public static final RegistryObject<MobEffect> CONDEMNED =
            register("condemned", MobEffectCategory.HARMFUL, 0x8B1F2A);

    public static final RegistryObject<MobEffect> SELECTED_ATOMIZATION =
            register("selected_atomization", MobEffectCategory.HARMFUL, 0x2B2D55);

    public static final RegistryObject<MobEffect> FANTASTIC_UNDERTALE =
            register("fantastic_undertale", MobEffectCategory.BENEFICIAL, 0x4A8A48);

    public static final RegistryObject<MobEffect> ARCHER_ORBIT_MARK =
            register("archer_orbit_mark", MobEffectCategory.HARMFUL, 0x4A8A48);

    public static final RegistryObject<MobEffect> DEEP_POCKETS =
            register("deep_pockets", MobEffectCategory.BENEFICIAL, 0xB88938);

    public static final RegistryObject<MobEffect> ANTI_MACHINE_PURGE =
            register("anti_machine_purge", MobEffectCategory.HARMFUL, 0xFF5A2A);

    public static final RegistryObject<MobEffect> DEATH_PREVENTION =
            register("death_prevention", MobEffectCategory.BENEFICIAL, 0xFFF5D6);

    public static final RegistryObject<MobEffect> SAINT_DOMAIN =
            register("saint_domain", MobEffectCategory.BENEFICIAL, 0xE8E4C9);

    public static final RegistryObject<MobEffect> CREEDBREAKER =
            register("creedbreaker", MobEffectCategory.BENEFICIAL, 0x7D2131);

    public static final RegistryObject<MobEffect> CERBERUS_MARGIN =
            register("cerberus_margin", MobEffectCategory.BENEFICIAL, 0xA62034);

    public static final RegistryObject<MobEffect> RED_VERDICT =
            register("red_verdict", MobEffectCategory.HARMFUL, 0xD04334);

    /**
     * The supplier defers building SimpleRPGEffect until registration; the int is a 0xRRGGBB
     * color, for example 0xB94A48 for unstoppable_force.
     */
    private static RegistryObject<MobEffect> register(String name, MobEffectCategory category, int color) {
        return EFFECTS.register(name, () -> new SimpleRPGEffect(category, color));
    }

    private ModEffects() {
    }
}
