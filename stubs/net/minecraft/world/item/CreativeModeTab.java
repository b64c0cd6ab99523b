// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CreativeModeTab (host stand-in: only the members the mod calls).
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** The host has no creative inventory: a tab is registered, and its title, icon and items are never shown. */
public class CreativeModeTab {
    private CreativeModeTab() {
    }

    /** Forge's no-argument builder. */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /** title */
        public Builder m_257941_(Component title) {
            return this;
        }

        /** icon */
        public Builder m_257737_(Supplier<ItemStack> icon) {
            return this;
        }

        /** displayItems */
        public Builder m_257501_(DisplayItemsGenerator generator) {
            return this;
        }

        /** build */
        public CreativeModeTab m_257652_() {
            return new CreativeModeTab();
        }
    }

    public interface Output {
        /** accept */
        void m_246326_(ItemLike item);
    }

    public static class ItemDisplayParameters {
        ItemDisplayParameters() {
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }
}
