// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.SpriteSet (host stand-in: the mod only stores and passes it).
package net.minecraft.client.particle;

public interface SpriteSet {
}
