// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EquipmentSlot (host stand-in: only the members the mod calls).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(-1),
    OFFHAND(-1),
    FEET(0),
    LEGS(1),
    CHEST(2),
    HEAD(3);

    private final int armorIndex;

    EquipmentSlot(int armorIndex) {
        this.armorIndex = armorIndex;
    }

    /** Host: index into the armor list (0 boots .. 3 helmet), -1 for the hands. */
    public int hostArmorIndex() {
        return armorIndex;
    }
}
