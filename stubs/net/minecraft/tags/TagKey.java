// Stand-in for Minecraft 1.20.1's net.minecraft.tags.TagKey (host stand-in: a value naming a tag of a registry).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    @Override
    public String toString() {
        return "#" + location;
    }
}
