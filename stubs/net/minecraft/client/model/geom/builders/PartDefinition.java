// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.builders.PartDefinition (host stand-in: only the members the mod calls).
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    final CubeListBuilder cubes;
    final PartPose pose;
    final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(CubeListBuilder cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    public PartDefinition m_171599_(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes, pose);
        children.put(name, child);
        return child;
    }

    ModelPart bake() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        children.forEach((name, child) -> parts.put(name, child.bake()));
        // The builder's cube list goes in as raw origin and size arrays, with no texture mapping
        // as in the real bake.
        return new ModelPart(pose, cubes.cubes, parts);
    }
}
