/*
 * Mob effect with no behaviour of its own, built only from a category and a colour.
 */
package net.dorvavan.ffrpg.common.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class SimpleRPGEffect extends MobEffect {

    public SimpleRPGEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
