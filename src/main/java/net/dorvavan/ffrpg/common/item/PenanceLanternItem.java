package net.dorvavan.ffrpg.common.item;

import net.dorvavan.ffrpg.client.vfx.ClientSinnedWorldVfx;
import net.dorvavan.ffrpg.common.network.C2SSinnedFlashPacket;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * The Sinned player's lantern. Right-clicking it is the flash: the client counts it locally and
 * asks the server, which checks the class, the ordeal, the cooldown and that a lantern is in hand.
 */
public class PenanceLanternItem extends Item {
    public PenanceLanternItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the client side of the use sends, so one right-click gives one packet. The nested
        // supplier keeps ClientSinnedWorldVfx from loading on a dedicated server.
        if (level.f_46443_) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientSinnedWorldVfx.flashLocal());
            NetworkHandler.sendToServer(new C2SSinnedFlashPacket());
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
