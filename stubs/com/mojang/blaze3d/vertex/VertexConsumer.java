// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexConsumer (host stand-in: only the members the mod calls).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z);

    VertexConsumer m_7421_(float u, float v);

    VertexConsumer m_6122_(int r, int g, int b, int a);

    void m_5752_();
}
