// Stand-in for Forge 1.20.1's net.minecraftforge.registries.RegistryObject (host stand-in: only the members the mod calls).
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final IForgeRegistry<?> registry;
    private T value;

    RegistryObject(ResourceLocation id, IForgeRegistry<?> registry) {
        this.id = id;
        this.registry = registry;
    }

    /** The registered instance (the same one on every call); throws before registration has run. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        T v = value;
        if (v == null && registry.hostKeys().contains(id)) {
            v = (T) registry.getValue(id); // entered by the host through hostRegister
            value = v;
        }
        if (v == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return v;
    }

    public ResourceLocation getId() {
        return id;
    }

    void bind(T registered) {
        this.value = registered;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + id + "]";
    }
}
