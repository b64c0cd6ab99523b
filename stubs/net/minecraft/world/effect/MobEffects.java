// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffects (host stand-in: only the constants the mod uses).
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Unlike Minecraft's MobEffects, which registers each effect in the game's effect registry as the
 * class loads, this stub only records a few effects with their plain ids in an ordered map that
 * hostEachVanilla passes on in declaration order.
 */
public class MobEffects {
    private static final Map<String, MobEffect> VANILLA = new LinkedHashMap<>();

    public static final MobEffect f_19596_ = effect("speed", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_19597_ = effect("slowness", MobEffectCategory.HARMFUL);
    public static final MobEffect f_19598_ = effect("haste", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_19599_ = effect("mining_fatigue", MobEffectCategory.HARMFUL);
    public static final MobEffect f_19600_ = effect("strength", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_19604_ = effect("nausea", MobEffectCategory.HARMFUL);
    public static final MobEffect f_19605_ = effect("regeneration", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_19606_ = effect("resistance", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_19607_ = effect("fire_resistance", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_19609_ = effect("invisibility", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_19610_ = effect("blindness", MobEffectCategory.HARMFUL);
    public static final MobEffect f_19611_ = effect("night_vision", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_19613_ = effect("weakness", MobEffectCategory.HARMFUL);
    public static final MobEffect f_19614_ = effect("poison", MobEffectCategory.HARMFUL);
    public static final MobEffect f_19615_ = effect("wither", MobEffectCategory.HARMFUL);
    public static final MobEffect f_19617_ = effect("absorption", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_19619_ = effect("glowing", MobEffectCategory.NEUTRAL);
    public static final MobEffect f_19621_ = effect("luck", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_19591_ = effect("slow_falling", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_216964_ = effect("darkness", MobEffectCategory.HARMFUL);

    private static MobEffect effect(String id, MobEffectCategory category) {
        // The colour is only used for rendering, which the host does not do.
        MobEffect effect = new MobEffect(category, 0);
        VANILLA.put(id, effect);
        return effect;
    }

    /** Host: each vanilla effect with its plain id, for registration. */
    public static void hostEachVanilla(BiConsumer<String, MobEffect> sink) {
        VANILLA.forEach(sink);
    }
}
