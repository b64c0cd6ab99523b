// Stand-in for the doomedmatu companion mod's ritual screen: four presses on the seal accept the Doomed condition; Esc backs out.
package net.dorvavan.doomedmatu.client;

import java.util.UUID;
import net.dorvavan.doomedmatu.network.DoomedNetwork;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class DoomedRitualScreen extends Screen {
    private static final int PRESSES = 4;
    private final UUID playerId;
    private final boolean entered;
    private int presses;

    public DoomedRitualScreen(UUID playerId, boolean entered) {
        super(Component.m_237113_("Doomed Ritual"));
        this.playerId = playerId;
        this.entered = entered;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;
        graphics.m_280509_(cx - 60, cy - 20, cx + 60, cy + 20, 0xFF400000);
        graphics.m_280653_(f_96547_, Component.m_237113_(entered ? "THE DOOMED RITUAL (RETURN)" : "THE DOOMED RITUAL"), cx, cy - 50, 0xFFFF2B35);
        graphics.m_280653_(f_96547_, Component.m_237113_("Press the seal: " + presses + " / " + PRESSES), cx, cy - 4, 0xFFFFE6E0);
        graphics.m_280653_(f_96547_, Component.m_237113_("Esc backs out"), cx, cy + 30, 0xFFFF9A92);
    }

    /** A press on the seal; the fourth sends the confirmation and closes the ritual. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;
        if (mouseX < cx - 60 || mouseX >= cx + 60 || mouseY < cy - 20 || mouseY >= cy + 20) {
            return false;
        }
        if (++presses >= PRESSES) {
            f_96541_.m_91152_(null);
            // Instead of sending a packet, this stub looks the player up on the integrated server
            // and calls confirmRitual directly. If that player is no longer online the lookup
            // gives null, so the fourth press only closes the screen.
            ServerPlayer player = host.Host.server.m_6846_().m_11259_(playerId);
            if (player != null) {
                DoomedNetwork.confirmRitual(player);
            }
        }
        return true;
    }
}
