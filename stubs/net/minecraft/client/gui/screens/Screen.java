// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Screen (host stand-in: only the members the mod calls, plus host hooks).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;

public class Screen implements Renderable {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    protected final List<Renderable> f_169369_ = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Called when the screen opens, with the window's GUI-scaled size. */
    public void hostInit(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        f_169369_.clear();
        m_7856_();
    }

    protected void m_7856_() {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : f_169369_) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void m_280273_(GuiGraphics graphics) {
        // Fills the screen with one flat colour, while real Screen draws a vertical gradient when
        // a level is loaded and the dirt texture when none is.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    /** Mouse click: presses the button under the mouse. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (Renderable renderable : f_169369_) {
            // The button argument is ignored here, so any mouse button presses a HostButton,
            // whereas vanilla buttons react only to the left button.
            if (renderable instanceof HostButton b && b.hostClick(mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** Esc closes this screen. */
    public boolean m_6913_() {
        return true;
    }

    public boolean m_7043_() {
        return true;
    }

    /** A plain button (label, box, action) a screen adds to f_169369_. */
    protected static final class HostButton implements Renderable {
        private final int x, y, w, h;
        private final Component label;
        private final Runnable action;

        protected HostButton(int x, int y, int w, int h, Component label, Runnable action) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.label = label;
            this.action = action;
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.m_280509_(x, y, x + w, y + h, 0xFF404040);
            graphics.m_280653_(Minecraft.m_91087_().f_91062_, label, x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
        }

        boolean hostClick(double mouseX, double mouseY) {
            if (mouseX < x || mouseY < y || mouseX >= x + w || mouseY >= y + h) {
                return false;
            }
            action.run();
            return true;
        }
    }
}
