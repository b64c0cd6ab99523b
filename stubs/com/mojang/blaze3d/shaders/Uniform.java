// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.shaders.Uniform (host stand-in: only the members the mod calls).
package com.mojang.blaze3d.shaders;

public class Uniform {
    /** set: nothing in this host reads a uniform back */
    public void m_5985_(float value) {
    }
}
