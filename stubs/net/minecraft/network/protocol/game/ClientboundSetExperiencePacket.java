// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetExperiencePacket (host stand-in: only the members the mod calls).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetExperiencePacket implements Packet<Object> {
    private final float progress;
    private final int total;
    private final int level;

    /**
     * Only stores the values; no network encoding or client handling as Minecraft has.
     */
    public ClientboundSetExperiencePacket(float progress, int total, int level) {
        this.progress = progress;
        this.total = total;
        this.level = level;
    }

    @Override
    public String toString() {
        return "ClientboundSetExperiencePacket[progress=" + progress + ", total=" + total + ", level=" + level + "]";
    }
}
