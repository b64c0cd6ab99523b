// Stand-in for Forge 1.20.1's net.minecraftforge.client.gui.overlay.VanillaGuiOverlay (host stand-in: only the members the mod calls).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    HOTBAR("hotbar"),
    PLAYER_HEALTH("player_health"),
    ARMOR_LEVEL("armor_level"),
    FOOD_LEVEL("food_level"),
    AIR_LEVEL("air_level"),
    MOUNT_HEALTH("mount_health"),
    EXPERIENCE_BAR("experience_bar");

    private final String path;
    private NamedGuiOverlay type;

    VanillaGuiOverlay(String path) {
        this.path = path;
    }

    public ResourceLocation id() {
        return type().id();
    }

    /** The overlay as the RenderGuiOverlayEvent carries it (one instance per constant). */
    public synchronized NamedGuiOverlay type() {
        if (type == null) {
            type = new NamedGuiOverlay(new ResourceLocation("minecraft", path));
        }
        return type;
    }
}
