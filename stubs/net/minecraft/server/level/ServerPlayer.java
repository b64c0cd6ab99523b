// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer (host stand-in: only the members the mod calls).
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.UUID;
import host.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    /** connection */
    public final ServerGamePacketListenerImpl f_8906_;
    /** server */
    public final MinecraftServer f_8924_;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID id, String name) {
        super(level, id, name);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl();
    }

    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        Host.print("[chat] " + message.getString());
    }

    /** openMenu: builds the menu and records `[menu] open <title>` */
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        Host.print("[menu] open " + provider.m_5446_().getString());
        if (menu == null) {
            return OptionalInt.empty();
        }
        // Replaces the open menu without closing the previous one, sending an open-screen packet
        // or posting Forge's container open event, which Minecraft all does.
        f_36096_ = menu;
        return OptionalInt.of(containerCounter);
    }

    /**
     * teleportTo(level, x, y, z, yaw, pitch). Into another level: the player moves there and
     * PlayerEvent.PlayerChangedDimensionEvent(player, from) is posted (joining the new level posts EntityJoinLevelEvent).
     */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        Level from = m_9236_();
        if (from != level) {
            from.hostRemove(this);
            hostSetLevel(level);
            m_7678_(x, y, z, yRot, xRot);
            level.m_7967_(this);
            ResourceKey<Level> fromKey = from.m_46472_();
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromKey));
        } else {
            m_7678_(x, y, z, yRot, xRot);
        }
    }
}
