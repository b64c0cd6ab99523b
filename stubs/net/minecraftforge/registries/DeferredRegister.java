// Stand-in for Forge 1.20.1's net.minecraftforge.registries.DeferredRegister (host stand-in: only the members the mod calls).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Queues named suppliers per registry and binds each RegistryObject once its value is registered;
 * register(bus) ignores the bus, unlike Forge, which listens on it for the registration event, and
 * instead adds this register to a static list that hostFireRegistrations fires registry by
 * registry.
 */
public class DeferredRegister<T> {
    /** Registers attached to a mod bus, in attach order. */
    private static final List<DeferredRegister<?>> ATTACHED = new ArrayList<>();
    /** Registries fire in this order (then any other registry, in first-seen order). */
    private static final List<String> ORDER = List.of("minecraft:item", "minecraft:mob_effect", "minecraft:sound_event",
            "minecraft:entity_type", "minecraft:particle_type");

    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<String, Entry<T>> entries = new LinkedHashMap<>();
    private boolean fired;

    private record Entry<T>(RegistryObject<? extends T> object, Supplier<? extends T> supplier) {
    }

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <T> DeferredRegister<T> create(IForgeRegistry<T> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String modid) {
        return new DeferredRegister<>(ForgeRegistries.hostByKey(key), modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (fired) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after registration has fired: " + name);
        }
        if (entries.containsKey(name)) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        RegistryObject<I> ro = new RegistryObject<>(new ResourceLocation(modid, name), registry);
        entries.put(name, new Entry<>(ro, supplier));
        return ro;
    }

    /** Attaches this register to the mod bus; its entries go in when the host fires registrations. */
    public void register(IEventBus bus) {
        synchronized (ATTACHED) {
            if (ATTACHED.contains(this)) {
                throw new IllegalStateException("DeferredRegister for " + modid + " " + registry.hostName() + " attached twice");
            }
            ATTACHED.add(this);
        }
    }

    /**
     * Host hook: runs every attached register's suppliers (those not fired yet) into their registry, registry by registry,
     * printing "[registry] <modid> <registry path>: <count>" per register. Returns the number of entries registered.
     */
    public static int hostFireRegistrations() {
        List<DeferredRegister<?>> pending = new ArrayList<>();
        synchronized (ATTACHED) {
            for (DeferredRegister<?> dr : ATTACHED) {
                if (!dr.fired) {
                    pending.add(dr);
                }
            }
        }
        Set<String> names = new LinkedHashSet<>();
        for (String n : ORDER) {
            for (DeferredRegister<?> dr : pending) {
                if (dr.registry.hostName().equals(n)) {
                    names.add(n);
                }
            }
        }
        for (DeferredRegister<?> dr : pending) {
            names.add(dr.registry.hostName());
        }
        int total = 0;
        for (String n : names) {
            for (DeferredRegister<?> dr : pending) {
                if (dr.registry.hostName().equals(n)) {
                    total += dr.fire();
                }
            }
        }
        return total;
    }

    @SuppressWarnings("unchecked")
    private int fire() {
        fired = true;
        int count = 0;
        for (Entry<T> e : entries.values()) {
            T value = e.supplier().get();
            if (value == null) {
                throw new NullPointerException("Supplier for " + e.object().getId() + " returned null");
            }
            registry.hostRegister(e.object().getId(), value);
            ((RegistryObject<T>) e.object()).bind(value);
            count++;
        }
        String name = registry.hostName();
        host.Host.print("[registry] " + modid + " " + name.substring(name.indexOf(':') + 1) + ": " + count);
        return count;
    }

}
