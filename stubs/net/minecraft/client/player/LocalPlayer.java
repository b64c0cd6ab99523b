// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer (host stand-in: the client's own player).
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, UUID id, String name) {
        super(level, id, name);
    }
}
