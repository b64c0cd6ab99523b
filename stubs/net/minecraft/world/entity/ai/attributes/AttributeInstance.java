// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeInstance (host stand-in: only the members the mod calls).
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.hostDefaultValue();
    }

    /** removeModifier(UUID); no-op if absent */
    public void m_22120_(UUID id) {
        modifiers.remove(id);
    }

    /** addTransientModifier */
    public void m_22118_(AttributeModifier modifier) {
        add(modifier);
    }

    /** addPermanentModifier */
    public void m_22125_(AttributeModifier modifier) {
        add(modifier);
    }

    private void add(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.hostId())) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.put(modifier.hostId(), modifier);
    }

    /** Value = base + additions, then each multiply_total as (1 + amount). */
    public double hostValue() {
        // Only ADDITION and MULTIPLY_TOTAL count here; Minecraft also applies MULTIPLY_BASE,
        // adding the summed base times each amount before the total multipliers.
        double value = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.hostOperation() == AttributeModifier.Operation.ADDITION) {
                value += m.hostAmount();
            }
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.hostOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
                value *= 1.0 + m.hostAmount();
            }
        }
        return attribute.hostClamp(value);
    }

    public void hostSetBaseValue(double value) {
        this.baseValue = value;
    }

}
