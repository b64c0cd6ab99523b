// Stand-in for Forge 1.20.1's net.minecraftforge.event.entity.living.LivingDropsEvent (host stand-in: only the members the mod calls).
package net.minecraftforge.event.entity.living;

import java.util.Collection;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;

public class LivingDropsEvent extends LivingEvent {
    private final Collection<ItemEntity> drops;

    /** drops: the live collection the poster adds to the level afterwards (unless cancelled). */
    public LivingDropsEvent(LivingEntity entity, Collection<ItemEntity> drops) {
        super(entity);
        this.drops = drops;
    }

    public Collection<ItemEntity> getDrops() {
        return drops;
    }

}
