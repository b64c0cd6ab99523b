/*
 * Turns a player's chosen class into attribute modifiers, each held under its own fixed UUID so it
 * can be found and replaced later. apply reads the player's PlayerClassData and the matching
 * RPGClassDefinition, removes every UUID this class manages, then uses replace to re-add class
 * stats, Field Study levels and, for the Doomed class, unlocked skill bonuses. The three knockback
 * setters handle separate modifiers that apply clears but never re-adds, so they have to be called
 * again after each apply if those bonuses should remain.
 */
package net.dorvavan.ffrpg.common.classsystem;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class ClassAttributeHandler {

    /**
     * Each UUID identifies one modifier, and removal looks modifiers up by these exact values, so
     * changing one leaves any modifier already added under the old UUID with nothing here that
     * removes it.
     */
    private static final UUID MAX_HEALTH = UUID.fromString("7e1344c1-3cf1-4c1c-8b69-faa58197b701");
    private static final UUID ATTACK_DAMAGE = UUID.fromString("1ae033d5-63d2-4af2-bb0d-716cfbf51920");
    private static final UUID MOVEMENT_SPEED = UUID.fromString("b9859760-5c18-43a9-a96e-1364b2a5d18e");
    private static final UUID ATTACK_SPEED = UUID.fromString("945e890a-b932-4cfc-805a-b6f3c84ed0c1");
    private static final UUID ARMOR = UUID.fromString("a3a5e370-7669-4f56-840b-71f3497e57dd");
    private static final UUID ARMOR_TOUGHNESS = UUID.fromString("dd494f8f-cd4b-4c62-ae25-3e59c9a8f112");
    private static final UUID LUCK = UUID.fromString("b167dc50-c833-46be-bfdb-ff4ecf240822");
    private static final UUID TITAN_AEGIS_KNOCKBACK = UUID.fromString("ac17bb95-097f-4e2f-bd5d-af4ac97a3d49");
    private static final UUID FORGOTTEN_ANCHOR_KNOCKBACK = UUID.fromString("57f02164-3c18-4d32-8a3a-64acaf8345f4");
    private static final UUID COREBOUND_KNOCKBACK = UUID.fromString("78c42d0b-dcab-48ac-a42a-3f10e698308c");
    private static final UUID DOOMED_SKILL_HEALTH = UUID.fromString("a7d76e86-b502-4598-a35a-032d2eb74f91");
    private static final UUID DOOMED_SKILL_SPEED = UUID.fromString("d8465f2b-8b02-4f97-bd0a-c1692d75fd4a");
    private static final UUID DOOMED_SKILL_ARMOR = UUID.fromString("0d0ebc68-dca2-4f38-90d8-586394900ad1");
    private static final UUID DOOMED_SKILL_LUCK = UUID.fromString("d9f75d1e-3619-41d2-9d4d-53470aa1e9d5");
    private static final UUID UNIVERSAL_HEALTH = UUID.fromString("661523af-b17b-4f11-a2ce-69700fbb61aa");
    private static final UUID UNIVERSAL_PHYSICAL = UUID.fromString("b9469384-8b9b-4d3a-9f0c-b654562a8f3d");
    private static final UUID UNIVERSAL_MOVEMENT = UUID.fromString("a84a3018-2f7a-4352-97cb-863f49da6483");

    public static void apply(Player player) {
        PlayerClassData data = PlayerClassData.get(player);
        RPGClassDefinition definition = RPGClasses.get(data.classId());

        // Clearing runs before the null check, so a player with an unknown class id or the none
        // class ends up with none of these modifiers rather than keeping the previous class's
        // stats.
        clearClassModifiers(player);

        if (definition == null || RPGClasses.NONE.equals(definition.id())) {
            return;
        }

        // Class health is stored as a total and turned into an offset here: titan's 28.0 becomes
        // +8.0 and rogue's 18.0 becomes -2.0, and replace keeps negative offsets because it tests
        // the absolute value.
        replace(player, Attributes.f_22276_, MAX_HEALTH, "Fantastic RPG health", definition.health() - 20.0, AttributeModifier.Operation.ADDITION);
        replace(player, Attributes.f_22281_, ATTACK_DAMAGE, "Fantastic RPG strength", definition.strength(), AttributeModifier.Operation.ADDITION);
        // Speed is a factor around 1.0 applied as MULTIPLY_TOTAL, so rogue's 1.12 becomes +0.12
        // and titan's 0.85 becomes -0.15. Attack speed is an offset from 4.0, so cardsharp's 4.40
        // adds 0.40 and forgotten's 3.70 adds -0.30.
        replace(player, Attributes.f_22279_, MOVEMENT_SPEED, "Fantastic RPG speed", definition.speed() - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL);
        replace(player, Attributes.f_22283_, ATTACK_SPEED, "Fantastic RPG attack speed", definition.attackSpeed() - 4.0, AttributeModifier.Operation.ADDITION);
        replace(player, Attributes.f_22284_, ARMOR, "Fantastic RPG armor", definition.armor(), AttributeModifier.Operation.ADDITION);
        replace(player, Attributes.f_22285_, ARMOR_TOUGHNESS, "Fantastic RPG toughness", definition.toughness(), AttributeModifier.Operation.ADDITION);
        replace(player, Attributes.f_22286_, LUCK, "Fantastic RPG looting", definition.looting(), AttributeModifier.Operation.ADDITION);
        // Field Study levels scale linearly and stack with the class modifiers on the same
        // attribute because they use separate UUIDs: a health level of 6 adds 6.0, a physical
        // level of 4 adds 1.4, and a movement level of 5 adds 0.03 to the MULTIPLY_TOTAL factor. A
        // level of 0 adds nothing.
        replace(player, Attributes.f_22276_, UNIVERSAL_HEALTH, "Field Study max health", data.attributeLevel("health") * 1.0, AttributeModifier.Operation.ADDITION);
        replace(player, Attributes.f_22284_, UNIVERSAL_PHYSICAL, "Field Study physical defense", data.attributeLevel("physical") * 0.35, AttributeModifier.Operation.ADDITION);
        replace(player, Attributes.f_22279_, UNIVERSAL_MOVEMENT, "Field Study movement control", data.attributeLevel("movement") * 0.006, AttributeModifier.Operation.MULTIPLY_TOTAL);
        // Doomed bonuses use skill indices 0 to 3 and have fixed amounts. clearClassModifiers has
        // already removed all four UUIDs, so a skill that is locked again loses its bonus on the
        // next apply.
        if (RPGClasses.DOOMED.equals(definition.id())) {
            if (data.isSkillUnlocked(RPGClasses.DOOMED, 0)) {
                replace(player, Attributes.f_22276_, DOOMED_SKILL_HEALTH, "Doomed minor health", 1.0, AttributeModifier.Operation.ADDITION);
            }
            if (data.isSkillUnlocked(RPGClasses.DOOMED, 1)) {
                replace(player, Attributes.f_22279_, DOOMED_SKILL_SPEED, "Doomed ugly momentum", 0.05, AttributeModifier.Operation.MULTIPLY_TOTAL);
            }
            if (data.isSkillUnlocked(RPGClasses.DOOMED, 2)) {
                replace(player, Attributes.f_22284_, DOOMED_SKILL_ARMOR, "Doomed clenched teeth", 0.35, AttributeModifier.Operation.ADDITION);
            }
            if (data.isSkillUnlocked(RPGClasses.DOOMED, 3)) {
                replace(player, Attributes.f_22286_, DOOMED_SKILL_LUCK, "Doomed last scrap", 0.5, AttributeModifier.Operation.ADDITION);
            }
        }

        // Runs last because the modifiers above can lower m_21233_. If m_21223_ is left above it,
        // m_21223_ is set down to m_21233_; this step only lowers it.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    /**
     * Removes all seventeen UUIDs, including the knockback ones and the Doomed and Field Study
     * ones that apply adds only sometimes, so it can run on any player whatever was applied
     * before.
     */
    public static void clearClassModifiers(Player player) {
        remove(player, Attributes.f_22276_, MAX_HEALTH);
        remove(player, Attributes.f_22281_, ATTACK_DAMAGE);
        remove(player, Attributes.f_22279_, MOVEMENT_SPEED);
        remove(player, Attributes.f_22283_, ATTACK_SPEED);
        remove(player, Attributes.f_22284_, ARMOR);
        remove(player, Attributes.f_22285_, ARMOR_TOUGHNESS);
        remove(player, Attributes.f_22286_, LUCK);
        remove(player, Attributes.f_22278_, TITAN_AEGIS_KNOCKBACK);
        remove(player, Attributes.f_22278_, FORGOTTEN_ANCHOR_KNOCKBACK);
        remove(player, Attributes.f_22278_, COREBOUND_KNOCKBACK);
        remove(player, Attributes.f_22276_, DOOMED_SKILL_HEALTH);
        remove(player, Attributes.f_22279_, DOOMED_SKILL_SPEED);
        remove(player, Attributes.f_22284_, DOOMED_SKILL_ARMOR);
        remove(player, Attributes.f_22286_, DOOMED_SKILL_LUCK);
        remove(player, Attributes.f_22276_, UNIVERSAL_HEALTH);
        remove(player, Attributes.f_22284_, UNIVERSAL_PHYSICAL);
        remove(player, Attributes.f_22279_, UNIVERSAL_MOVEMENT);
    }

    public static void setTitanAegisKnockback(Player player, boolean active) {
        AttributeInstance instance = player.m_21051_(Attributes.f_22278_);
        if (instance == null) return;

        // Removing first means repeated calls replace rather than stack, and active=false simply
        // leaves the modifier off.
        instance.m_22120_(TITAN_AEGIS_KNOCKBACK);
        if (active) {
            double maxHealth = player.m_21233_();
            // Resistance grows with maxHealth above 20: it is 0.25 at 20 or less and 0.25 + 8/80 =
            // 0.35 at 28, and it hits the 1.0 cap at 80.
            double amount = Math.min(1.0, 0.25 + Math.max(0.0, maxHealth - 20.0) / 80.0);
            instance.m_22118_(new AttributeModifier(TITAN_AEGIS_KNOCKBACK, "Aegis Titan knockback resistance", amount, AttributeModifier.Operation.ADDITION));
        }
    }

    public static void setForgottenAnchorKnockback(Player player, double amount) {
        AttributeInstance instance = player.m_21051_(Attributes.f_22278_);
        if (instance == null) return;

        instance.m_22120_(FORGOTTEN_ANCHOR_KNOCKBACK);
        // Amounts at or below 0.00001, negatives included, only remove the modifier. Larger
        // amounts are capped at 1.0, so 1.4 is added as 1.0.
        if (amount > 0.00001) {
            instance.m_22118_(new AttributeModifier(FORGOTTEN_ANCHOR_KNOCKBACK, "Forgotten dead anchor", Math.min(1.0, amount), AttributeModifier.Operation.ADDITION));
        }
    }

    public static void setCoreboundKnockback(Player player, double amount) {
        AttributeInstance instance = player.m_21051_(Attributes.f_22278_);
        if (instance == null) return;

        instance.m_22120_(COREBOUND_KNOCKBACK);
        // Unlike the Forgotten setter, this amount has no upper cap, so 1.5 is added as 1.5.
        if (amount > 0.00001) {
            instance.m_22118_(new AttributeModifier(COREBOUND_KNOCKBACK, "Corebound containment inertia", amount, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Used by apply: it drops this UUID's modifier, then adds a new one only when the absolute
     * amount exceeds 0.00001. So archer's speed of 1.00 gives an offset of 0.0 and no modifier at
     * all, and a player without this attribute instance is skipped.
     */
    private static void replace(Player player, Attribute attribute, UUID uuid, String name, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;

        instance.m_22120_(uuid);
        if (Math.abs(amount) > 0.00001) {
            instance.m_22125_(new AttributeModifier(uuid, name, amount, operation));
        }
    }

    /**
     * Null-safe form of replace's first step, called only from clearClassModifiers.
     */
    private static void remove(Player player, Attribute attribute, UUID uuid) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance != null) {
            instance.m_22120_(uuid);
        }
    }

    private ClassAttributeHandler() {
    }
}
