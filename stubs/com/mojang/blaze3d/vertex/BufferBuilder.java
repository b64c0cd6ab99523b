// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferBuilder (host stand-in: only the members the mod calls; draws nothing).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
    private int vertices;

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        vertices = 0;
    }

    public RenderedBuffer m_231175_() {
        RenderedBuffer done = new RenderedBuffer(vertices);
        vertices = 0;
        return done;
    }

    /**
     * Arguments here are dropped, unlike Minecraft's builder, which stores them; only m_5752_
     * calls are counted.
     */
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
        vertices++;
    }

    public static final class RenderedBuffer {
        final int vertices;

        RenderedBuffer(int vertices) {
            this.vertices = vertices;
        }
    }
}
