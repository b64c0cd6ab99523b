// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.AbstractClientPlayer (host stand-in: only the members the mod calls).
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, UUID id, String name) {
        super(level, id, name);
    }

    /** Skin texture (the default wide skin). */
    public ResourceLocation m_108560_() {
        return new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    }

    /** Skin model: "default" (wide arms) or "slim". */
    public String m_108564_() {
        return "default";
    }
}
