/*
 * Item whose use, when handled on the server side, sends the user a player data sync followed by
 * an open-class-screen packet, and plays the UI open sound at the player's position.
 */
package net.dorvavan.ffrpg.common.item;

import net.dorvavan.ffrpg.common.ModSounds;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2COpenClassScreenPacket;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FrontierCodexItem extends Item {
    public FrontierCodexItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Runs only when level.f_46443_ is false and the player is a ServerPlayer. The sync is
        // sent before the open packet, so the data is queued ahead of the screen request.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            PlayerClassData data = PlayerClassData.get(serverPlayer);
            NetworkHandler.sendToPlayer(serverPlayer, new S2CSyncPlayerDataPacket(data, serverPlayer.m_9236_().m_46467_()));
            NetworkHandler.sendToPlayer(serverPlayer, new S2COpenClassScreenPacket());
            level.m_5594_(null, player.m_20183_(), ModSounds.UI_OPEN.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
        }
        // The held stack is returned unchanged, and level.f_46443_ is passed through as the second
        // argument.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
