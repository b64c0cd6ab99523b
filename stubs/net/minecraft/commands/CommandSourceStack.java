// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSourceStack (host stand-in: only the members the mod calls).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final int permissionLevel;

    /** player may be null (console source). */
    public CommandSourceStack(ServerPlayer player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public void m_81352_(Component message) {
        host.Host.print("[command-fail] " + message.getString());
    }

    /**
     * This prints the message instead of sending it to the source, and broadcastToOps is ignored;
     * in Minecraft a true value also relays the message to operators.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        host.Host.print("[command] " + message.get().getString());
    }
}
