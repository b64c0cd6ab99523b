// Stand-in for Minecraft 1.20.1's net.minecraft.tags.DamageTypeTags (host stand-in: only the constants the mod uses).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Only these two damage type tags exist here, while Minecraft's DamageTypeTags declares many more.
 */
public final class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE = ResourceKey.hostRegistryKey(new ResourceLocation("minecraft", "damage_type"));
    public static final TagKey<DamageType> f_268415_ = new TagKey<>(DAMAGE_TYPE, new ResourceLocation("minecraft", "is_explosion"));
    public static final TagKey<DamageType> f_268524_ = new TagKey<>(DAMAGE_TYPE, new ResourceLocation("minecraft", "is_projectile"));

    private DamageTypeTags() {
    }
}
