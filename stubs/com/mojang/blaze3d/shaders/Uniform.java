// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.shaders.Uniform (host stand-in: only the members the mod calls).
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final String name;
    private float value;

    public Uniform(String name) {
        this.name = name;
    }

    public void m_5985_(float value) {
        this.value = value;
    }

    public String hostName() {
        return name;
    }

    public float hostValue() {
        return value;
    }
}
