// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferUploader (host stand-in: only the members the mod calls; draws nothing, tallies the vertices drawn per shader).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Map;
import java.util.TreeMap;

public final class BufferUploader {
    private static final Map<String, Integer> drawn = new TreeMap<>();

    private BufferUploader() {
    }

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        drawn.merge(String.valueOf(RenderSystem.hostShader()), buffer.vertices, Integer::sum);
    }

    /** The vertices drawn per shader since the last call (the host prints them once per frame). */
    public static Map<String, Integer> hostTakeDrawn() {
        Map<String, Integer> out = new TreeMap<>(drawn);
        drawn.clear();
        return out;
    }
}
