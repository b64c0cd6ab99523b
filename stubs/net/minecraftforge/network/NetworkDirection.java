// Stand-in for Forge 1.20.1's net.minecraftforge.network.NetworkDirection (host stand-in: only the members the mod calls).
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT
}
