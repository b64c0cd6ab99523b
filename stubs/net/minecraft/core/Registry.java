// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry (host stand-in: only a type argument of ResourceKey).
package net.minecraft.core;

public interface Registry<T> {
}
