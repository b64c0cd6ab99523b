// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.RegisterKeyMappingsEvent (host stand-in: only the members the mod calls).
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event; the host reads the registered mappings back with hostMappings(). */
public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public RegisterKeyMappingsEvent() {
    }

    public void register(KeyMapping key) {
        if (mappings.contains(key)) {
            throw new IllegalArgumentException("Key mapping registered twice");
        }
        mappings.add(key);
    }

    public List<KeyMapping> hostMappings() {
        return Collections.unmodifiableList(mappings);
    }
}
