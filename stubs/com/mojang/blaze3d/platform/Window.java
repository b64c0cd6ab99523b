// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Window (host stand-in: only the members the mod calls; a fixed GUI-scaled size).
package com.mojang.blaze3d.platform;

public class Window {
    private int guiWidth;
    private int guiHeight;

    public Window(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int m_85445_() {
        return guiWidth;
    }

    public int m_85446_() {
        return guiHeight;
    }

}
