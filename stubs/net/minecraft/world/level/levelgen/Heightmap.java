// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.Heightmap (host stand-in: only the members the mod calls).
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}
