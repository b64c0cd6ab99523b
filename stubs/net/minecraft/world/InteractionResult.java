// Stand-in for Minecraft 1.20.1's net.minecraft.world.InteractionResult (host stand-in: the outcome carried by InteractionResultHolder).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL
}
