// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics (host stand-in: only the members the mod calls; records text with its window position, counts fills and blits).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> drawn = new ArrayList<>();
    private final Map<String, Integer> counts = new LinkedHashMap<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        hostCount("fill");
    }

    public int m_280614_(Font font, Component text, int x, int y, int argb, boolean shadow) {
        return text(font, text.getString(), x, y);
    }

    public int m_280056_(Font font, String text, int x, int y, int argb, boolean shadow) {
        return text(font, text, x, y);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int argb) {
        m_280137_(font, text.getString(), centerX, y, argb);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int argb) {
        text(font, text, centerX - font.m_92895_(text) / 2, y);
    }

    public int m_280649_(Font font, FormattedCharSequence line, int x, int y, int argb, boolean shadow) {
        return text(font, Font.hostText(line), x, y);
    }

    public int m_280648_(Font font, FormattedCharSequence line, int x, int y, int argb) {
        return text(font, Font.hostText(line), x, y);
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) {
        hostCount(texture.toString());
    }

    /** Tooltip: lines drawn next to the mouse. */
    public void m_280245_(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        // No background and no keeping on screen here: lines start 12 px right of and above the
        // mouse, 10 px apart.
        int y = mouseY - 12;
        for (FormattedCharSequence line : lines) {
            text(font, Font.hostText(line), mouseX + 12, y);
            y += 10;
        }
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
        // The box is pushed as given, not intersected with the enclosing scissor as the real
        // enableScissor does.
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    /**
     * Popping an empty stack is silently ignored, whereas real disableScissor throws
     * IllegalStateException.
     */
    public void m_280618_() {
        scissors.poll();
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        hostCount("item");
    }

    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
        hostCount("item tooltip");
    }

    private int text(Font font, String text, int x, int y) {
        Vector3f at = pose.m_85850_().m_252922_().transformPosition(x, y, 0.0F, new Vector3f());
        int wx = Math.round(at.x);
        int wy = Math.round(at.y);
        int[] clip = scissors.peek();
        // Text is kept or dropped by its start point alone, while a real scissor clips drawn
        // pixels.
        boolean clipped = clip != null && (wx < clip[0] || wy < clip[1] || wx >= clip[2] || wy >= clip[3]);
        if (!text.isEmpty() && !clipped) {
            drawn.add(text + " @" + wx + "," + wy);
        }
        return x + font.m_92895_(text);
    }

    /** Counts one draw of the given kind (a texture id, "fill", "item", "entity" ...). */
    public void hostCount(String key) {
        counts.merge(key, 1, Integer::sum);
    }

    /** Text drawn so far as "text @x,y" in window coordinates; clears the record. */
    public List<String> hostDrawn() {
        List<String> out = new ArrayList<>(drawn);
        drawn.clear();
        return out;
    }

    /** Fills and blits so far, per kind or texture; clears the record. */
    public Map<String, Integer> hostCounts() {
        Map<String, Integer> out = new LinkedHashMap<>(counts);
        counts.clear();
        return out;
    }
}
