// Stand-in for Forge 1.20.1's net.minecraftforge.registries.IForgeRegistry (host stand-in: only the members the mod calls).
package net.minecraftforge.registries;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    /** The value under id; null when absent (a defaulted registry, like items, answers its default entry instead). */
    V getValue(ResourceLocation id);

    /** The id of this exact value instance; null when absent (a defaulted registry answers its default id). */
    ResourceLocation getKey(V value);

    /** Host hook: add an entry (vanilla / companion values). Duplicate ids or values are rejected. */
    void hostRegister(ResourceLocation id, V value);

    /** Host hook: the registry's own id, e.g. "minecraft:sound_event". */
    String hostName();

    /** Host hook: every id, in registration order. */
    Set<ResourceLocation> hostKeys();
}
