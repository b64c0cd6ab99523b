// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.Registries (host stand-in: only the members the mod calls).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;

/**
 * Only two keys exist here, while Minecraft's Registries declares one for each built-in registry.
 */
public final class Registries {
    public static final ResourceKey<Registry<Level>> f_256858_ = ResourceKey.hostRegistryKey(new ResourceLocation("minecraft", "dimension"));
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = ResourceKey.hostRegistryKey(new ResourceLocation("minecraft", "creative_mode_tab"));

    private Registries() {
    }
}
