// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer (host stand-in: only the members the mod calls, plus host hooks).
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer() {
    }

    /** Host: add a level (dimension) to the server. */
    public void hostAddLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    /** getLevel: null when the dimension does not exist */
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    /** overworld */
    public ServerLevel m_129783_() {
        ServerLevel overworld = levels.get(Level.f_46428_);
        return overworld != null || levels.isEmpty() ? overworld : levels.values().iterator().next();
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    public List<ServerLevel> hostLevels() {
        return new ArrayList<>(levels.values());
    }

    /** Host: a player joins: added to the player list and to its level (which posts EntityJoinLevelEvent). */
    public void hostAddPlayer(ServerPlayer player) {
        playerList.hostAdd(player);
        player.m_9236_().m_7967_(player);
    }

    /** Host: a player leaves (or is replaced on respawn): out of the player list and its level. */
    public void hostRemovePlayer(ServerPlayer player) {
        playerList.hostRemove(player);
        player.m_9236_().hostRemove(player);
    }

    /** Host: one server tick: every level ticks, between Forge's LevelTickEvent START and END. */
    public void hostTick() {
        for (ServerLevel level : hostLevels()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.hostTick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
    }
}
