// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.Packet (host stand-in: a marker for vanilla packets).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
