// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferUploader (host stand-in: only the members the mod calls; draws nothing).
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
