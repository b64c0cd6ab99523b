// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageTypes (host stand-in: only the constant the mod uses).
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    private static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.hostRegistryKey(new ResourceLocation("minecraft", "damage_type"));
    /** The kill type (what DamageSources.m_287172_ produces). */
    public static final ResourceKey<DamageType> f_286979_ = hostKey("generic_kill");

    private DamageTypes() {
    }

    /** Key of the damage type "minecraft:<path>" (e.g. "magic", "arrow", "explosion", "mob_attack"). */
    public static ResourceKey<DamageType> hostKey(String path) {
        return ResourceKey.m_135785_(REGISTRY, new ResourceLocation("minecraft", path));
    }
}
