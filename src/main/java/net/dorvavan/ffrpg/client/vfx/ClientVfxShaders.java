/*
 * Loads the mod's time-driven vertex shader during shader registration and keeps it once the
 * callback delivers it. Callers take meshShader(), which falls back to a built-in GameRenderer
 * shader until then. applyMeshUniforms does nothing while the shader is absent.
 */
package net.dorvavan.ffrpg.client.vfx;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

public final class ClientVfxShaders {
    private static ShaderInstance vfxPositionColorTimeShader;

    private ClientVfxShaders() {
    }

    /**
     * Constructing the ShaderInstance can throw IOException; the field is set only when the event
     * runs the callback.
     */
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        new ResourceLocation("ffrpg", "vfx_position_color_time"),
                        DefaultVertexFormat.f_85815_
                ),
                shader -> vfxPositionColorTimeShader = shader
        );
    }

    public static ShaderInstance meshShader() {
        return vfxPositionColorTimeShader != null ? vfxPositionColorTimeShader : GameRenderer.m_172811_();
    }

    /**
     * Converts ticks to seconds for GameTime, so 40 ticks give 2.0, and derives glow from
     * distortion, so 0.4 gives 1 + 0.66 = 1.66.
     */
    public static void applyMeshUniforms(float gameTimeTicks, float distortionStrength) {
        ShaderInstance shader = vfxPositionColorTimeShader;
        if (shader == null) {
            return;
        }
        setFloat(shader, "GameTime", gameTimeTicks / 20.0F);
        setFloat(shader, "DistortionStrength", distortionStrength);
        setFloat(shader, "GlowStrength", 1.0F + distortionStrength * 1.65F);
    }

    /**
     * Uniforms the shader does not declare come back null and are skipped rather than set.
     */
    private static void setFloat(ShaderInstance shader, String uniformName, float value) {
        Uniform uniform = shader.m_173348_(uniformName);
        if (uniform != null) {
            uniform.m_5985_(value);
        }
    }
}
