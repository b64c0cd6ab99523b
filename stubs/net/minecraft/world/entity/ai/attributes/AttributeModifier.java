// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeModifier (host stand-in: only the members the mod calls).
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID hostId() {
        return id;
    }

    public double hostAmount() {
        return amount;
    }

    public Operation hostOperation() {
        return operation;
    }

    @Override
    public String toString() {
        return name + " " + operation + " " + amount;
    }

    /**
     * Operation lacks the real MULTIPLY_BASE, which sits between these two, so the ordinals
     * differ.
     */
    public enum Operation {
        ADDITION,
        MULTIPLY_TOTAL
    }
}
