// Stand-in for Minecraft 1.20.1's net.minecraft.world.Container (host stand-in: only the members the mod calls).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    /** getContainerSize */
    int m_6643_();

    /** getItem */
    ItemStack m_8020_(int slot);

    void m_6836_(int slot, ItemStack stack);
}
