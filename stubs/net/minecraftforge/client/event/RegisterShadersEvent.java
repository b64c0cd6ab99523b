// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.RegisterShadersEvent (host stand-in: only the members the mod calls).
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event; the on-load callback runs as the shader is registered (it is already loaded). */
public class RegisterShadersEvent extends Event {
    private final Object resourceProvider;
    private final List<ShaderInstance> shaders = new ArrayList<>();

    /** resourceProvider: whatever ShaderInstance's constructor takes as its first argument. */
    public RegisterShadersEvent(Object resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public Object getResourceProvider() {
        return resourceProvider;
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shader);
        onLoaded.accept(shader);
    }

    public List<ShaderInstance> hostShaders() {
        return Collections.unmodifiableList(shaders);
    }
}
