// Stand-in for Forge 1.20.1's net.minecraftforge.registries.ForgeRegistry (host stand-in: only the members the mod calls).
package net.minecraftforge.registries;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/**
 * Stores entries in an id map and an identity-keyed value map, so getKey matches the exact
 * instance, and a non-null defaultKey answers missing lookups.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final String name;
    private final String defaultKey;
    private final Map<String, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Set<ResourceLocation> keys = new LinkedHashSet<>();

    /** name like "minecraft:item"; defaultKey (nullable) is the id answered for missing entries. */
    public ForgeRegistry(String name, String defaultKey) {
        this.name = name;
        this.defaultKey = defaultKey;
    }

    @Override
    public synchronized V getValue(ResourceLocation id) {
        V v = id == null ? null : byId.get(id.toString());
        if (v == null && defaultKey != null) {
            v = byId.get(defaultKey);
        }
        return v;
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        ResourceLocation id = byValue.get(value);
        if (id == null && defaultKey != null) {
            return new ResourceLocation(defaultKey);
        }
        return id;
    }

    @Override
    public synchronized void hostRegister(ResourceLocation id, V value) {
        if (value == null) {
            throw new IllegalArgumentException("Null value for " + id + " in " + name);
        }
        if (byId.containsKey(id.toString())) {
            throw new IllegalStateException("Duplicate id " + id + " in " + name);
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value for " + id + " already registered as " + byValue.get(value) + " in " + name);
        }
        byId.put(id.toString(), value);
        byValue.put(value, id);
        keys.add(id);
    }

    @Override
    public String hostName() {
        return name;
    }

    @Override
    public synchronized Set<ResourceLocation> hostKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(keys));
    }
}
