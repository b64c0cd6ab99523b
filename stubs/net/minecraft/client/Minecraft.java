// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft (host stand-in: only the members the mod calls, plus host hooks).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import host.Host;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    private final Window window = new Window(480, 270);
    private final SoundManager soundManager = new SoundManager();
    /** Builds client particles through the registered providers. */
    public final ParticleEngine hostParticleEngine = new ParticleEngine();
    /** Run by the death screen's respawn button (the host respawns the player). */
    public Runnable hostRespawn;

    public static Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public Window m_91268_() {
        return window;
    }

    /** Opens a screen (null closes the current one); Forge's ScreenEvent.Opening may cancel or replace it. */
    public void m_91152_(Screen screen) {
        if (screen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(screen);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                return;
            }
            screen = event.getNewScreen();
        }
        if (screen == f_91080_) {
            return;
        }
        f_91080_ = screen;
        if (screen == null) {
            Host.print("[screen] close");
            return;
        }
        Host.print("[screen] open " + screen.getClass().getSimpleName());
        screen.hostInit(this, window.m_85445_(), window.m_85446_());
    }

    /** Esc: closes the open screen when it allows it. */
    public boolean hostPressEsc() {
        if (f_91080_ != null && f_91080_.m_6913_()) {
            m_91152_(null);
            return true;
        }
        return false;
    }
}
