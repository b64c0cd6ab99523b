/*
 * Record of one class's stats and the string keys for its name, role, lore, passives, skills and
 * ultimate, with its armor item ids, ultimate cooldown in ticks, starter flag and unlock key;
 * RPGClasses builds every instance.
 */
package net.dorvavan.ffrpg.common.classsystem;

import java.util.List;

public record RPGClassDefinition(
        String id,
        String displayKey,
        String shortRoleKey,
        String loreKey,
        double health,
        double strength,
        double speed,
        double attackSpeed,
        double armor,
        double toughness,
        double looting,
        String armorPrefix,
        List<String> armorItemIds,
        List<String> passiveKeys,
        List<String> skillKeys,
        String ultimateKey,
        String ultimateDescriptionKey,
        long ultimateCooldownTicks,
        boolean starterClass,
        String unlockKey
) {
}
