// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.builders.CubeListBuilder (host stand-in: only the members the mod calls).
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
    private int cubes;

    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    public CubeListBuilder m_171514_(int u, int v) {
        return this;
    }

    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) {
        cubes++;
        return this;
    }

    public int hostCubeCount() {
        return cubes;
    }
}
