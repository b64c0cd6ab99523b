// Stand-in for Minecraft 1.20.1's net.minecraft.tags.ItemTags (host stand-in: only the constant the mod uses).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private static final ResourceKey<Registry<Item>> ITEM = ResourceKey.hostRegistryKey(new ResourceLocation("minecraft", "item"));
    /** Swords. */
    public static final TagKey<Item> f_271388_ = new TagKey<>(ITEM, new ResourceLocation("minecraft", "swords"));

    private ItemTags() {
    }
}
