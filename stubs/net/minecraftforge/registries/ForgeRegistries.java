// Stand-in for Forge 1.20.1's net.minecraftforge.registries.ForgeRegistries (host stand-in: only the members the mod calls).
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public class ForgeRegistries {
    private static final Map<String, ForgeRegistry<?>> BY_NAME = new LinkedHashMap<>();

    public static final IForgeRegistry<Item> ITEMS = make("minecraft:item", "minecraft:air");
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = make("minecraft:mob_effect", null);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make("minecraft:sound_event", null);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = make("minecraft:entity_type", null);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = make("minecraft:particle_type", null);

    private ForgeRegistries() {
    }

    private static <V> ForgeRegistry<V> make(String name, String defaultKey) {
        ForgeRegistry<V> r = new ForgeRegistry<>(name, defaultKey);
        BY_NAME.put(name, r);
        return r;
    }

    /** Host hook: the registry for a registry key (e.g. Registries.f_279569_), created empty on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> IForgeRegistry<T> hostByKey(ResourceKey<? extends Registry<T>> key) {
        return (IForgeRegistry<T>) hostByName(key.m_135782_().toString());
    }

    /** Host hook: the registry with this id ("minecraft:item" ...), created empty on first use. */
    public static synchronized IForgeRegistry<?> hostByName(String name) {
        return BY_NAME.computeIfAbsent(name, n -> new ForgeRegistry<>(n, null));
    }
}
