/*
 * Registers the codex and lantern items through a deferred register for the ffrpg namespace. Both
 * pass 1 to m_41487_ and differ only in rarity: rare for the codex, uncommon for the lantern.
 */
package net.dorvavan.ffrpg.common;

import net.dorvavan.ffrpg.common.item.FrontierCodexItem;
import net.dorvavan.ffrpg.common.item.PenanceLanternItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "ffrpg");

    /**
     * Suppliers delay building the item until registration; ModCreativeTabs reads these objects
     * for its icon and contents.
     */
    public static final RegistryObject<Item> FRONTIER_CODEX = ITEMS.register(
            "frontier_codex",
            () -> new FrontierCodexItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE))
    );

    public static final RegistryObject<Item> PENANCE_LANTERN = ITEMS.register(
            "penance_lantern",
            () -> new PenanceLanternItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON))
    );

    private ModItems() {
    }
}
