// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ShaderInstance (host stand-in: only the members the mod calls; loads nothing but the shader's JSON).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class ShaderInstance {
    private final String name;
    private final String json;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    /** Built-in shader (GameRenderer's); it has no uniforms the mod sets. */
    ShaderInstance(String name) {
        this.name = name;
        this.json = "";
    }

    /**
     * Loads the core shader /assets/<ns>/shaders/core/<path>.json from the classpath.
     * The resource provider is whatever RegisterShadersEvent.getResourceProvider() hands out; unused here.
     */
    public ShaderInstance(Object resourceProvider, ResourceLocation id, VertexFormat format) throws IOException {
        String path = "/assets/" + id.m_135827_() + "/shaders/core/" + id.m_135815_() + ".json";
        try (InputStream in = ShaderInstance.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("Couldn't find shader " + path);
            }
            this.json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        this.name = id.toString();
    }

    /** A uniform the shader's JSON declares, else null. */
    public Uniform m_173348_(String uniformName) {
        if (!json.contains("\"" + uniformName + "\"")) {
            return null;
        }
        return uniforms.computeIfAbsent(uniformName, k -> new Uniform());
    }

    @Override
    public String toString() {
        return name;
    }
}
