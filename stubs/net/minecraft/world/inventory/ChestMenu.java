// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ChestMenu (host stand-in: only the members the mod calls).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    private ChestMenu(Container container) {
        this.container = container;
    }

    /** threeRows: a 9x3 chest view over the container. */
    public static ChestMenu m_39237_(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(container);
    }

    public Container hostContainer() {
        return container;
    }

}
