/*
 * Holds the fixed class registry. A static block builds one RPGClassDefinition per class id
 * through def, which derives the text keys, armor item ids, skill keys and cooldown from the id,
 * and stores each in an insertion-ordered map. Lookups return entries by id, and the tree queries
 * combine parentOf, the starter flag and isHidden to split classes into roots and branches in
 * registration order. Doomed is special in several places: it has no ultimate and a zero cooldown,
 * its playability depends on DoomedClassBridge, and it is the only parent whose hidden branch is
 * listed.
 */
package net.dorvavan.ffrpg.common.classsystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorvavan.ffrpg.common.compat.DoomedClassBridge;

public final class RPGClasses {

    /**
     * NONE is never registered, so get and exists treat it like an unknown id.
     */
    public static final String NONE = "none";

    public static final String KNIGHT = "knight";
    public static final String TITAN = "titan";
    public static final String RUNEBLADE = "runeblade";
    public static final String FORGOTTEN = "forgotten";

    public static final String ROGUE = "rogue";
    public static final String SHADE = "shade";
    public static final String CARDSHARP = "cardsharp";

    public static final String ARCHER = "archer";
    public static final String ENGINEER = "engineer";
    public static final String WARIUM_SCRAPPER = "warium_scrapper";

    public static final String SAINT_KNIGHT = "saint_knight";
    public static final String APOSTLE_OF_MORDRED = "apostle_of_mordred";
    public static final String SINNED = "sinned";

    public static final String ONI_SLAYER = "oni_slayer";
    public static final String DOOMED = "doomed";

    public static final String DRAGON_CLASS_INTERFACE = "dragon_class_interface";

    /**
     * Equals 20 × 60 × 75 = 90,000 ticks. Only ids missing from cooldownFor's switch get it, and
     * every registered id has its own case there.
     */
    private static final long LONG_COOLDOWN = 20L * 60L * 75L;
    /**
     * Must stay declared above the static block, because static initializers run in text order and
     * register would otherwise find a null map. LinkedHashMap keeps registration order, which all,
     * rootClasses and branchClasses expose.
     */
    private static final Map<String, RPGClassDefinition> CLASSES = new LinkedHashMap<>();

    static {
        // Arguments are id, health, strength, speed, attackSpeed, armor, toughness, looting, armor
        // prefix, starter flag, unlock key and armor parts. Health, speed and attack speed are
        // totals that ClassAttributeHandler turns into offsets from 20, 1 and 4.
        register(def(KNIGHT, 24.0, 0.75, 0.96, 3.95, 1.25, 0.50, 0.0,
                "dungeons_and_combat:royal_steel_", true, "",
                List.of("helmet", "chestplate", "leggings", "boots")));
        register(def(TITAN, 28.0, 1.00, 0.85, 3.85, 2.00, 1.00, 0.0,
                "dungeons_and_combat:titan_", true, "class.ffrpg.titan.unlock.branch",
                List.of("helmet", "chestplate", "leggings", "boots")));
        register(def(RUNEBLADE, 22.0, 0.75, 1.00, 4.05, 0.75, 0.50, 0.0,
                "dungeons_and_combat:silver_", true, "class.ffrpg.runeblade.unlock.branch",
                List.of("helmet", "chestplate", "leggings", "boots")));
        register(def(FORGOTTEN, 24.0, 0.25, 0.90, 3.70, 1.00, 0.75, 0.0,
                "dungeons_and_combat:forgotten_knight_", true, "",
                List.of("helmet", "chestplate", "leggings", "boots")));

        register(def(ROGUE, 18.0, 1.25, 1.12, 4.35, 0.0, 0.0, 1.0,
                "dungeons_and_combat:rogue_", true, "",
                List.of("helmet", "chestplate", "leggings", "boots")));
        register(def(SHADE, 18.0, 0.50, 1.10, 4.10, 0.0, 0.0, 0.5,
                "dungeons_and_combat:vagabond_", true, "class.ffrpg.shade.unlock.branch",
                List.of("helmet", "chestplate", "leggings", "boots")));
        register(def(CARDSHARP, 18.0, 0.70, 1.16, 4.40, 0.0, 0.0, 1.75,
                "dungeons_and_combat:blessed_rogue_", true, "class.ffrpg.cardsharp.unlock.branch",
                List.of("helmet", "chestplate", "leggings", "boots")));

        register(def(ARCHER, 20.0, 0.25, 1.00, 4.00, 0.0, 0.0, 0.0,
                "dungeons_and_combat:bounty_hunter_", true, "",
                List.of("helmet", "chestplate", "leggings", "boots")));
        register(def(ENGINEER, 20.0, 0.0, 0.95, 3.80, 1.0, 0.25, 0.0,
                "dungeons_and_combat:blacksmith_", true, "",
                List.of("helmet", "chestplate", "leggings", "boots")));
        register(def(WARIUM_SCRAPPER, 22.0, 0.50, 0.98, 3.95, 1.50, 0.50, 1.0,
                "dungeons_and_combat:deserter_armor_", true, "class.ffrpg.warium_scrapper.unlock",
                List.of("helmet", "chestplate", "leggings", "boots")));

        register(def(SAINT_KNIGHT, 22.0, 0.0, 0.95, 3.70, 1.0, 0.5, 0.0,
                "dungeons_and_combat:silver_", true, "",
                List.of("helmet", "chestplate", "leggings", "boots")));
        register(def(APOSTLE_OF_MORDRED, 18.0, 0.0, 0.95, 3.60, 0.0, 0.0, 0.0,
                "dungeons_and_combat:bloodymancer_", true, "",
                List.of("helmet", "chestplate")));
        register(def(SINNED, 18.0, 0.75, 1.0, 4.05, 0.0, 0.0, 0.0,
                "dungeons_and_combat:bloodymancer_", true, "class.ffrpg.sinned.unlock.branch",
                List.of("helmet", "chestplate")));

        register(def(ONI_SLAYER, 20.0, 1.0, 1.05, 4.15, 0.5, 0.0, 0.5,
                "dungeons_and_combat:oni_slayer_", true, "",
                List.of("helmet", "chestplate", "leggings", "boots")));

        // An empty prefix and an empty part list give Doomed an empty armorItemIds list.
        register(def(DOOMED, 19.0, 0.10, 0.98, 3.92, 0.0, 0.0, 0.0,
                "", true, "",
                List.of()));

        register(def(DRAGON_CLASS_INTERFACE, 20.0, 1.25, 1.02, 4.10, 0.5, 0.5, 0.0,
                "dungeons_and_combat:exiled_", true, "class.ffrpg.dragon_class_interface.unlock.hidden",
                List.of("helmet", "chestplate")));
    }

    /**
     * Derives everything else from the id: knight gets displayKey class.ffrpg.knight, exactly
     * three passive keys, and armor ids such as dungeons_and_combat:royal_steel_helmet, each built
     * as prefix plus part.
     */
    private static RPGClassDefinition def(String id, double health, double strength, double speed,
                                          double attackSpeed, double armor, double toughness, double looting,
                                          String armorPrefix, boolean starter, String unlockKey,
                                          List<String> armorParts) {
        return new RPGClassDefinition(
                id,
                "class.ffrpg." + id,
                "class.ffrpg." + id + ".role",
                "class.ffrpg." + id + ".lore",
                health,
                strength,
                speed,
                attackSpeed,
                armor,
                toughness,
                looting,
                armorPrefix,
                armorParts.stream().map(part -> armorPrefix + part).toList(),
                List.of(
                        "class.ffrpg." + id + ".passive.1",
                        "class.ffrpg." + id + ".passive.2",
                        "class.ffrpg." + id + ".passive.3"
                ),
                skillKeys(id),
                "class.ffrpg." + id + ".ultimate",
                "class.ffrpg." + id + ".ultimate.desc",
                RPGClasses.cooldownFor(id),
                starter,
                unlockKey
        );
    }

    /**
     * Converts minutes to ticks at 20 ticks per second, so 55 gives 66,000.
     */
    private static long minutes(int minutes) {
        return 20L * 60L * minutes;
    }

    /**
     * Doomed gets 0, which matches hasUltimate returning false for it.
     */
    private static long cooldownFor(String id) {
        return switch (id) {
            case KNIGHT -> minutes(55);
            case TITAN -> minutes(60);
            case RUNEBLADE -> minutes(65);
            case FORGOTTEN -> minutes(70);
            case ROGUE -> minutes(50);
            case SHADE -> minutes(55);
            case CARDSHARP -> minutes(50);
            case ARCHER -> minutes(90);
            case ENGINEER -> minutes(50);
            case WARIUM_SCRAPPER -> minutes(80);
            case SAINT_KNIGHT -> minutes(120);
            case APOSTLE_OF_MORDRED -> minutes(100);
            case SINNED -> minutes(95);
            case ONI_SLAYER -> minutes(75);
            case DOOMED -> 0L;
            case DRAGON_CLASS_INTERFACE -> minutes(120);
            default -> LONG_COOLDOWN;
        };
    }

    /**
     * Keys are numbered from 1, so doomed gets class.ffrpg.doomed.skill.1 through skill.4, and
     * classes not listed here get six.
     */
    private static List<String> skillKeys(String id) {
        int count = switch (id) {
            case APOSTLE_OF_MORDRED -> 10;
            case SINNED -> 12;
            case DRAGON_CLASS_INTERFACE -> 10;
            case DOOMED -> 4;
            case CARDSHARP -> 8;
            case RUNEBLADE, WARIUM_SCRAPPER -> 7;
            default -> 6;
        };

        List<String> keys = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            keys.add("class.ffrpg." + id + ".skill." + i);
        }
        return keys;
    }

    /**
     * A repeated id would overwrite the earlier definition and keep its original position in the
     * order.
     */
    private static void register(RPGClassDefinition definition) {
        CLASSES.put(definition.id(), definition);
    }

    /**
     * Returns null for unknown ids and for NONE, which ClassAttributeHandler.apply treats as
     * having no class.
     */
    public static RPGClassDefinition get(String id) {
        return CLASSES.get(id);
    }

    public static boolean exists(String id) {
        return CLASSES.containsKey(id);
    }

    /**
     * Returns the map's live values view in registration order, not a copy.
     */
    public static Collection<RPGClassDefinition> all() {
        return CLASSES.values();
    }

    /**
     * True for every id except doomed, unknown ids included.
     */
    public static boolean hasUltimate(String id) {
        return !DOOMED.equals(id);
    }

    /**
     * Every registered class is a starter, so this returns false for unknown ids and for the
     * hidden dragon_class_interface. For doomed it returns whatever
     * DoomedClassBridge.isDoomedModLoaded reports, and true for the rest.
     */
    public static boolean isPlayableInThisBuild(String id) {
        RPGClassDefinition definition = get(id);
        if (definition == null || !definition.starterClass()) {
            return false;
        }
        if (DOOMED.equals(id)) {
            return DoomedClassBridge.isDoomedModLoaded();
        }
        return !isHidden(id);
    }

    public static boolean isHidden(String id) {
        return DRAGON_CLASS_INTERFACE.equals(id);
    }

    /**
     * An empty string marks a root or an unknown id. A null id throws NullPointerException from
     * the string switch.
     */
    public static String parentOf(String id) {
        return switch (id) {
            case TITAN, RUNEBLADE -> KNIGHT;
            case SHADE, CARDSHARP -> ROGUE;
            case WARIUM_SCRAPPER -> ENGINEER;
            case SINNED -> APOSTLE_OF_MORDRED;
            case DRAGON_CLASS_INTERFACE -> DOOMED;
            default -> "";
        };
    }

    /**
     * Only knight, rogue, engineer, apostle_of_mordred and doomed have branches, and doomed's only
     * branch is the hidden dragon_class_interface.
     */
    public static boolean hasBranches(String id) {
        return !branchClasses(id).isEmpty();
    }

    /**
     * Keeps starter classes that have no parent and are not hidden, in registration order: knight,
     * forgotten, rogue, archer, engineer, saint_knight, apostle_of_mordred, oni_slayer and doomed.
     * Doomed is listed even when isPlayableInThisBuild is false for it.
     */
    public static List<RPGClassDefinition> rootClasses() {
        List<RPGClassDefinition> result = new ArrayList<>();
        for (RPGClassDefinition definition : CLASSES.values()) {
            if (definition.starterClass() && parentOf(definition.id()).isBlank() && !isHidden(definition.id())) {
                result.add(definition);
            }
        }
        return result;
    }

    public static List<RPGClassDefinition> branchClasses(String parentId) {
        List<RPGClassDefinition> result = new ArrayList<>();
        for (RPGClassDefinition definition : CLASSES.values()) {
            // Hidden classes are dropped except when listing doomed's branches, which is how
            // dragon_class_interface appears under doomed and nowhere else.
            boolean visibleBranch = !isHidden(definition.id()) || DOOMED.equals(parentId);
            if (parentId.equals(parentOf(definition.id())) && definition.starterClass() && visibleBranch) {
                result.add(definition);
            }
        }
        return result;
    }

    private RPGClasses() {
    }
}
