// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.Tag (host stand-in: only the members the mod calls).
package net.minecraft.nbt;

public interface Tag {
    /** Deep copy. */
    Tag m_6426_();
}
