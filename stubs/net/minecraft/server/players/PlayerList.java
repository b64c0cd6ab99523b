// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList (host stand-in: only the members the mod calls).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList() {
    }

    /** getPlayers */
    public List<ServerPlayer> hostPlayers() {
        return Collections.unmodifiableList(players);
    }

    /** getPlayer by UUID, null when offline */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** broadcastSystemMessage: every player gets it (true = action bar). */
    public void m_240416_(Component message, boolean actionBar) {
        for (ServerPlayer player : new ArrayList<>(players)) {
            player.m_5661_(message, actionBar);
        }
    }

    public void hostAdd(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    public void hostRemove(ServerPlayer player) {
        players.remove(player);
    }

}
