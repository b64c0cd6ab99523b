/*
 * Builds and animates a layered procedural model. createBodyLayer registers four empty group parts
 * (shell, frame, nodes, shards) under the root and fills them with centred boxes through helpers
 * that all end in addBox. The constructor looks those groups up by the same names in a baked root
 * part. Per frame, setup writes rotations from t and seed into the root and the groups, and
 * renderDark and renderGlow draw the same geometry with different colour and opacity factors.
 */
package net.dorvavan.ffrpg.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Procedural model for the Corebreach Reactor.
 */
public final class CorebreachReactorModel {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(new ResourceLocation("ffrpg", "corebreach_reactor"), "main");

    private final ModelPart root;
    private final ModelPart shell;
    private final ModelPart frame;
    private final ModelPart nodes;
    private final ModelPart shards;

    /**
     * The four child names must match the strings used in createBodyLayer, or the lookups will not
     * find the groups.
     */
    public CorebreachReactorModel(ModelPart root) {
        this.root = root;
        this.shell = root.m_171324_("shell");
        this.frame = root.m_171324_("frame");
        this.nodes = root.m_171324_("nodes");
        this.shards = root.m_171324_("shards");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Each group is an empty part with a zero pose. Its boxes are children, so rotating the
        // group in setup moves all of them together.
        PartDefinition shell = root.m_171599_("shell", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition frame = root.m_171599_("frame", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition nodes = root.m_171599_("nodes", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        PartDefinition shards = root.m_171599_("shards", CubeListBuilder.m_171558_(), PartPose.f_171404_);

        // Three nested cubes of 20, 18 and 16 units share the origin. The second is turned π/4 on
        // one axis and the third π/4 on two axes, so their corners stick out in different
        // directions.
        addCube(shell, "core_0", 0, 0, 0, 20, 20, 20, 0f, 0f, 0f);
        addCube(shell, "core_1", 0, 0, 0, 18, 18, 18, 0f, 0.7853982f, 0f);
        addCube(shell, "core_2", 0, 0, 0, 16, 16, 16, 0.7853982f, 0f, 0.7853982f);

        // The two horizontal rings differ in radius (35 and 38) and are offset by π/8 (0.3926991),
        // so their segments sit between each other.
        addHorizontalRing(frame, "equator_a", 35f, 15f, 2.2f, 0f);
        addHorizontalRing(frame, "equator_b", 38f, 13f, 1.8f, 0.3926991f);
        addVerticalXYRing(frame, "vertical_xy", 35f, 13.5f, 2f, 0.19634955f);
        addVerticalYZRing(frame, "vertical_yz", 35f, 13.5f, 2f, -0.19634955f);

        // Six stabilizers sit 49 units out along each positive and negative axis, with no extra
        // rotation.
        addStabilizer(nodes, "east", 49f, 0f, 0f, 0f, 0f, 0f);
        addStabilizer(nodes, "west", -49f, 0f, 0f, 0f, 0f, 0f);
        addStabilizer(nodes, "south", 0f, 0f, 49f, 0f, 0f, 0f);
        addStabilizer(nodes, "north", 0f, 0f, -49f, 0f, 0f, 0f);
        addStabilizer(nodes, "top", 0f, 49f, 0f, 0f, 0f, 0f);
        addStabilizer(nodes, "bottom", 0f, -49f, 0f, 0f, 0f, 0f);

        addShard(shards, "shard_0", 30f, 18f, 38f, 5.4f, 0.2f, 0.7f, 0.4f);
        addShard(shards, "shard_1", -39f, 8f, 21f, 4.8f, -0.6f, 0.3f, 0.9f);
        addShard(shards, "shard_2", 16f, -28f, -36f, 5.8f, 0.5f, -0.2f, 0.1f);
        addShard(shards, "shard_3", -20f, 35f, -28f, 4.4f, 0.9f, -0.8f, 0.2f);
        addShard(shards, "shard_4", 43f, -10f, -9f, 5.2f, -0.4f, 0.9f, -0.7f);
        addShard(shards, "shard_5", -12f, -38f, 32f, 4.6f, 0.8f, 0.1f, -0.5f);
        addShard(shards, "shard_6", 34f, 31f, -4f, 4.0f, -0.2f, -0.9f, 0.6f);
        addShard(shards, "shard_7", -45f, -22f, -17f, 5.4f, 0.7f, 0.4f, -0.3f);

        // All boxes take texture offset 0,0 on this 128 by 128 sheet, so they share the same
        // texture region.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /**
     * The seed only shifts the starting angle. For example, seed 300 gives 300 & 255 = 44 and a
     * jitter of 44 * 0.0006 = 0.0264. The jitter always lies between 0 and 0.153.
     */
    public void setup(float t, int seed) {
        float jitter = (seed & 255) * 0.0006f;
        this.root.f_104204_ = t * 0.028f + jitter;
        this.root.f_104203_ = Mth.m_14031_(t * 0.075f) * 0.055f;
        this.root.f_104205_ = Mth.m_14089_(t * 0.063f) * 0.045f;

        // Group rotations are applied under the root's pose, so each group's motion adds to the
        // root's spin and tilt.
        this.shell.f_104204_ = t * -0.034f;
        this.shell.f_104203_ = Mth.m_14031_(t * 0.11f) * 0.07f;

        this.frame.f_104204_ = t * 0.044f;
        this.nodes.f_104204_ = t * -0.052f;
        this.shards.f_104204_ = t * 0.07f;
        this.shards.f_104203_ = Mth.m_14031_(t * 0.13f) * 0.18f;
    }

    public void renderDark(PoseStack stack, VertexConsumer consumer, int light, int overlay, float alpha) {
        // Alpha is first passed through the Mth helper with bounds 0 and 1. Each group's opacity
        // is then a fixed fraction of it: 0.92, 0.96 and 0.82 for the near-black frame, nodes and
        // shards, and only 0.26 for the shell.
        float a = Mth.m_14036_(alpha, 0f, 1f);
        this.frame.m_104306_(stack, consumer, light, overlay, 0.02f, 0.006f, 0.002f, 0.92f * a);
        this.nodes.m_104306_(stack, consumer, light, overlay, 0.03f, 0.006f, 0.002f, 0.96f * a);
        this.shards.m_104306_(stack, consumer, light, overlay, 0.055f, 0.006f, 0.002f, 0.82f * a);
        this.shell.m_104306_(stack, consumer, light, overlay, 0.03f, 0.008f, 0.002f, 0.26f * a);
    }

    /**
     * Draws the same parts with warm, bright colour factors and lower opacities (0.22 to 0.56 of
     * alpha), as a second pass over the dark one.
     */
    public void renderGlow(PoseStack stack, VertexConsumer consumer, int light, int overlay, float alpha) {
        float a = Mth.m_14036_(alpha, 0f, 1f);
        this.shell.m_104306_(stack, consumer, light, overlay, 1.0f, 0.30f, 0.035f, 0.22f * a);
        this.frame.m_104306_(stack, consumer, light, overlay, 1.0f, 0.22f, 0.03f, 0.34f * a);
        this.nodes.m_104306_(stack, consumer, light, overlay, 1.0f, 0.55f, 0.12f, 0.56f * a);
        this.shards.m_104306_(stack, consumer, light, overlay, 0.95f, 0.11f, 0.018f, 0.42f * a);
    }

    /**
     * Places twelve segments 30 degrees apart (2π/12), starting at angle spin. For example, with
     * spin 0, segment 0 sits at (35, 0, 0) and is rotated π/2 about the second axis.
     */
    private static void addHorizontalRing(PartDefinition parent, String prefix, float radius, float length, float thickness, float spin) {
        for (int i = 0; i < 12; i++) {
            float a = spin + (float) i * 6.2831855f / 12f;
            float x = Mth.m_14089_(a) * radius;
            float z = Mth.m_14031_(a) * radius;
            // The names prefix_0 to prefix_11 keep the children distinct within the parent.
            addBox(parent, prefix + "_" + i, x, 0f, z, length, thickness, thickness, 0f, -a + 1.5707964f, 0f);
        }
    }

    private static void addVerticalXYRing(PartDefinition parent, String prefix, float radius, float length, float thickness, float spin) {
        for (int i = 0; i < 12; i++) {
            float a = spin + (float) i * 6.2831855f / 12f;
            float x = Mth.m_14089_(a) * radius;
            float y = Mth.m_14031_(a) * radius;
            addBox(parent, prefix + "_" + i, x, y, 0f, length, thickness, thickness, 0f, 0f, a + 1.5707964f);
        }
    }

    /**
     * Unlike the other rings, this one builds its box directly, with length along the second
     * dimension, and rotates by -a about the first axis.
     */
    private static void addVerticalYZRing(PartDefinition parent, String prefix, float radius, float length, float thickness, float spin) {
        for (int i = 0; i < 12; i++) {
            float a = spin + (float) i * 6.2831855f / 12f;
            float y = Mth.m_14031_(a) * radius;
            float z = Mth.m_14089_(a) * radius;
            parent.m_171599_(prefix + "_" + i,
                    CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-thickness * 0.5f, -length * 0.5f, -thickness * 0.5f, thickness, length, thickness),
                    PartPose.m_171423_(0f, y, z, -a, 0f, 0f));
        }
    }

    /**
     * Offsets and rotation go on the node itself, so its five children at offset zero move with
     * it. Three 15-unit bars of 3.2 thickness cross through the 9- and 7-unit bodies.
     */
    private static void addStabilizer(PartDefinition parent, String name, float x, float y, float z, float rx, float ry, float rz) {
        PartDefinition node = parent.m_171599_(name, CubeListBuilder.m_171558_(), PartPose.m_171423_(x, y, z, rx, ry, rz));
        addCube(node, "body", 0, 0, 0, 9, 9, 9, 0f, 0f, 0f);
        addCube(node, "body_rot", 0, 0, 0, 7, 7, 7, 0.7853982f, 0.7853982f, 0f);
        addCube(node, "cap_x", 0, 0, 0, 15, 3.2f, 3.2f, 0f, 0f, 0f);
        addCube(node, "cap_y", 0, 0, 0, 3.2f, 15, 3.2f, 0f, 0f, 0f);
        addCube(node, "cap_z", 0, 0, 0, 3.2f, 3.2f, 15, 0f, 0f, 0f);
    }

    /**
     * Shards keep fixed proportions. For example, size 5.4 gives a box of 5.4 by 9.72 by 3.888.
     */
    private static void addShard(PartDefinition parent, String name, float x, float y, float z, float size, float rx, float ry, float rz) {
        addBox(parent, name, x, y, z, size, size * 1.8f, size * 0.72f, rx, ry, rz);
    }

    private static void addCube(PartDefinition parent, String name, float x, float y, float z, float sx, float sy, float sz, float rx, float ry, float rz) {
        addBox(parent, name, x, y, z, sx, sy, sz, rx, ry, rz);
    }

    /**
     * The box spans minus half to plus half of each size, so it is centred on the part origin, and
     * the pose supplies its offset and rotation.
     */
    private static void addBox(PartDefinition parent, String name, float x, float y, float z, float sx, float sy, float sz, float rx, float ry, float rz) {
        parent.m_171599_(name,
                CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-sx * 0.5f, -sy * 0.5f, -sz * 0.5f, sx, sy, sz),
                PartPose.m_171423_(x, y, z, rx, ry, rz));
    }
}
