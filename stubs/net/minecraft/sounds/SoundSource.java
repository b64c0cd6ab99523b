// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundSource (host stand-in: only the constants the mod uses).
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, PLAYERS, AMBIENT, RECORDS, VOICE
}
