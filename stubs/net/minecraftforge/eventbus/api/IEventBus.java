// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.api.IEventBus (host stand-in: only the members the mod calls).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods; any other object its instance @SubscribeEvent methods. */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    /** Runs every matching listener; returns true if the event ends up cancelled. */
    boolean post(Event event);
}
