/*
 * Registers one creative tab through a deferred register; its builder runs from the supplier at
 * registration, using the codex as the icon and listing the codex and the lantern.
 */
package net.dorvavan.ffrpg.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "ffrpg");

    /**
     * The icon and contents lambdas read ModItems registry objects, so those items must be
     * registered by the time the tab builds its icon or contents.
     */
    public static final RegistryObject<CreativeModeTab> FFRPG_TAB = TABS.register("fantastic_rpg_system", () ->
            CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.ffrpg.fantastic_rpg_system"))
                    .m_257737_(() -> new ItemStack(ModItems.FRONTIER_CODEX.get()))
                    .m_257501_((parameters, output) -> {
                        output.m_246326_(ModItems.FRONTIER_CODEX.get());
                        output.m_246326_(ModItems.PENANCE_LANTERN.get());
                    })
                    .m_257652_()
    );

    private ModCreativeTabs() {
    }
}
