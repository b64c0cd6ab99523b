// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.EntityRenderersEvent (host stand-in: only the members the mod calls).
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraftforge.eventbus.api.Event;

/**
 * Keeps each mod's layer definition suppliers in registration order, rejects a layer registered
 * twice, and hands them back as a read-only map.
 */
public class EntityRenderersEvent extends Event {
    protected EntityRenderersEvent() {
    }

    /** Mod-bus event; the host reads the definitions back with hostLayers(). */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();

        public RegisterLayerDefinitions() {
        }

        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> supplier) {
            if (layers.containsKey(layer)) {
                throw new IllegalArgumentException("Layer definition registered twice: " + layer);
            }
            layers.put(layer, supplier);
        }

        public Map<ModelLayerLocation, Supplier<LayerDefinition>> hostLayers() {
            return Collections.unmodifiableMap(layers);
        }
    }
}
