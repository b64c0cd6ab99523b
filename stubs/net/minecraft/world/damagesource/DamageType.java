// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageType (host stand-in: a type argument only).
package net.minecraft.world.damagesource;

public final class DamageType {
    private DamageType() {
    }
}
