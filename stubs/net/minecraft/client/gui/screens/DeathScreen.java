// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.DeathScreen (host stand-in: only the members the mod calls).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    private final Component causeOfDeath;
    private final boolean hardcore;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.m_237113_(hardcore ? "Game Over!" : "You Died!"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
    }

    /** Adds the respawn button (200x20 at width/2-100, height/4+72) and the title-screen button below it. */
    @Override
    protected void m_7856_() {
        // Unlike real DeathScreen, these buttons use literal labels instead of translation keys,
        // and they work at once; the real screen keeps them inactive for its first 20 ticks.
        f_169369_.add(new HostButton(f_96543_ / 2 - 100, f_96544_ / 4 + 72, 200, 20,
                Component.m_237113_(hardcore ? "Spectate World" : "Respawn"), () -> {
                    if (f_96541_ != null && f_96541_.hostRespawn != null) {
                        f_96541_.hostRespawn.run();
                    }
                }));
        f_169369_.add(new HostButton(f_96543_ / 2 - 100, f_96544_ / 4 + 96, 200, 20,
                Component.m_237113_("Title Screen"), () -> host.Host.print("[screen] title screen")));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xA0500000);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 30, 0xFFFFFFFF);
        if (causeOfDeath != null) {
            graphics.m_280653_(f_96547_, causeOfDeath, f_96543_ / 2, 85, 0xFFFFFFFF);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
