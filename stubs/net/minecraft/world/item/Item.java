// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item (host stand-in: only the members the mod calls).
package net.minecraft.world.item;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;
    private final Set<TagKey<Item>> tags = new HashSet<>();

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    @Override
    public Item hostAsItem() {
        return this;
    }

    /** use: right-click with the item; by default nothing happens. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return new InteractionResultHolder<>(InteractionResult.PASS);
    }

    public int hostMaxStackSize() {
        return maxStackSize;
    }

    /** Host: the durability (0: the item takes no damage). */
    public int hostMaxDamage() {
        return maxDamage;
    }

    public boolean hostHasTag(TagKey<Item> tag) {
        return tags.contains(tag);
    }

    /** Host: put this item in an item tag. */
    public void hostAddTag(TagKey<Item> tag) {
        tags.add(tag);
    }

    @Override
    public String toString() {
        Object key = ForgeRegistries.ITEMS.getKey(this);
        return key == null ? getClass().getSimpleName() : key.toString();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;

        public Properties() {
        }

        /** stacksTo */
        public Properties m_41487_(int size) {
            this.maxStackSize = size;
            return this;
        }

        /** Host: a durability (a damageable item stacks to 1). */
        public Properties hostDurability(int durability) {
            this.maxDamage = durability;
            this.maxStackSize = 1;
            return this;
        }

        /** rarity: only the name's colour, which the host does not draw */
        public Properties m_41497_(Rarity rarity) {
            return this;
        }
    }
}
