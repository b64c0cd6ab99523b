// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer (host stand-in: only the members the mod calls).
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");

    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    public static ShaderInstance m_172820_() {
        return POSITION_TEX;
    }
}
