// Stand-in for Minecraft 1.20.1's net.minecraft.core.Position (host stand-in: Vec3 implements it; no members called).
package net.minecraft.core;

public interface Position {
}
