// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferBuilder (host stand-in: only the members the mod calls; draws nothing).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
    }

    public RenderedBuffer m_231175_() {
        return new RenderedBuffer();
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public void m_5752_() {
    }

    public static final class RenderedBuffer {
    }
}
