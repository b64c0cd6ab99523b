// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.DefaultVertexFormat (host stand-in: only the members the mod calls).
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** Position + colour. */
    public static final VertexFormat f_85815_ = new VertexFormat("POSITION_COLOR");
    /** Position + texture. */
    public static final VertexFormat f_85819_ = new VertexFormat("POSITION_TEX");

    private DefaultVertexFormat() {
    }
}
