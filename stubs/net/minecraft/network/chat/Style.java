// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Style (host stand-in: only the members the mod calls).
package net.minecraft.network.chat;

import net.minecraft.resources.ResourceLocation;

public final class Style {
    static final Style EMPTY = new Style(false, null);
    private final boolean bold;
    private final ResourceLocation font;

    private Style(boolean bold, ResourceLocation font) {
        this.bold = bold;
        this.font = font;
    }

    public Style m_131150_(ResourceLocation font) {
        return new Style(bold, font);
    }

    public Style m_131136_(Boolean bold) {
        // Null becomes false here, unlike Minecraft, where null leaves bold unset.
        return new Style(Boolean.TRUE.equals(bold), font);
    }

    @Override
    public String toString() {
        return "Style{bold=" + bold + ", font=" + font + "}";
    }
}
