// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.ItemEntity (host stand-in: only the members the mod calls).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack stack = ItemStack.f_41583_;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /** a dropped stack at a position */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.hostItem, level);
        m_7678_(x, y, z, 0.0F, 0.0F);
        this.stack = stack;
    }

    @Override
    public String hostName() {
        return "item[" + stack + "]#" + m_19879_();
    }
}
