// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelPart (host stand-in: only the members the mod calls; rendering emits each cube's six faces).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Matrix4f;

public final class ModelPart {
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    private final Map<String, ModelPart> children;
    private final PartPose pose;
    private final List<float[]> cubes;

    public ModelPart(PartPose pose, List<float[]> cubes, Map<String, ModelPart> children) {
        this.pose = pose;
        this.cubes = cubes;
        this.f_104203_ = pose.xRot;
        this.f_104204_ = pose.yRot;
        this.f_104205_ = pose.zRot;
        this.children = children;
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** Moves to the part's pivot (1/16 block units), turns by its angles (Z, Y, X), then emits its cubes and children. */
    public void m_104306_(PoseStack stack, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        stack.m_85836_();
        // The offset is always the baked PartPose's, since this stub has no movable x, y, z fields
        // like the real ModelPart.
        stack.m_252880_(pose.x / 16.0F, pose.y / 16.0F, pose.z / 16.0F);
        stack.m_252781_(new org.joml.Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        Matrix4f matrix = stack.m_85850_().m_252922_();
        int[] rgba = {(int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F)};
        for (float[] c : cubes) {
            float x0 = c[0] / 16.0F, y0 = c[1] / 16.0F, z0 = c[2] / 16.0F;
            float x1 = (c[0] + c[3]) / 16.0F, y1 = (c[1] + c[4]) / 16.0F, z1 = (c[2] + c[5]) / 16.0F;
            float[][] faces = {
                {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1}, {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0},
                {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0}, {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1},
                {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0}, {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1}};
            for (float[] f : faces) {
                for (int v = 0; v < 12; v += 3) {
                    // Each vertex carries only a position and the colour; light, overlay, texture
                    // coordinates and normals, which real ModelPart writes, are dropped.
                    consumer.m_252986_(matrix, f[v], f[v + 1], f[v + 2]).m_6122_(rgba[0], rgba[1], rgba[2], rgba[3]).m_5752_();
                }
            }
        }
        for (ModelPart child : children.values()) {
            child.m_104306_(stack, consumer, light, overlay, r, g, b, a);
        }
        stack.m_85849_();
    }
}
