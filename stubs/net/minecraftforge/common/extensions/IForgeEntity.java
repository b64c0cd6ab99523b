// Stand-in for Forge 1.20.1's net.minecraftforge.common.extensions.IForgeEntity (host stand-in: only the members the mod calls).
package net.minecraftforge.common.extensions;

import net.minecraft.nbt.CompoundTag;

public interface IForgeEntity {
    CompoundTag getPersistentData();
}
