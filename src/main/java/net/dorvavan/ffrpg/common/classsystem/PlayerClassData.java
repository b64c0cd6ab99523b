/*
 * Keeps a player's class, mastery, trial, limit-break, rebirth, attribute, skill-tree and
 * per-class resource state in one NBT compound stored under ROOT inside the player's persistent
 * data, and supplies the rules and display text built on that state. get wraps the compound and
 * runs ensureDefaults on every call, so each access first fills missing keys and clamps stored
 * values before any getter or setter runs. Progress flows from recorded actions (unlockSkill,
 * recordFieldStudyKill, addMasteryObjective, the trial recorders) into mastery score, feat bits
 * and objective counters. The *BlockReason methods check those values before
 * claimNextMasteryStage, startMasteryTrial, limitBreakClass and rebirthClass change state, and the
 * static tables hold the thresholds, goals and per-class strings that both the checks and the
 * display lines read.
 */
package net.dorvavan.ffrpg.common.classsystem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Final with a private constructor, so instances come only from get, or from trySelect through
 * get, and every instance has passed through ensureDefaults before its first use. The wrapper
 * holds no state besides the compound, so it can be created again on each access without losing
 * anything.
 */
public final class PlayerClassData {
    /**
     * Key of the compound inside the player's persistent data that holds every field this class
     * reads and writes. copyForRespawn carries only this compound to the respawned player. The
     * FFRPG_Card keys written by resetCardsharpRuntime sit beside it at the top level rather than
     * inside it.
     */
    public static final String ROOT = "FantasticRPGSystem";

    /**
     * Valid attribute names. Each is stored as an int under "attr_" plus the name (see attrKey),
     * isValidAttribute accepts only these exact strings, and attributeLevels returns levels in
     * this order, so reordering the array changes which index each caller reads.
     */
    public static final String[] ATTRIBUTES = {
            "health", "physical", "magic", "projectile", "explosion", "status", "movement", "boss"
    };

    /**
     * Inclusive cap for every attribute level: setAttributeLevel clamps to it and
     * spendAttributePoint refuses to spend once a level has reached it.
     */
    public static final int MAX_ATTRIBUTE_LEVEL = 10;
    /**
     * Resource caps: each matching setter clamps to 0..max, so the add and consume helpers can
     * pass any delta and the stored value still stays in range, e.g. adding 40 Grit at 90 stores
     * 100.
     */
    public static final int TITAN_GRIT_MAX = 100;
    public static final int RESOLVE_MAX = 100;
    /**
     * Rune cap of 3; addRune and consumeRune both route through setRunes, which clamps to 0..3.
     */
    public static final int RUNE_MAX = 3;
    /**
     * Credits cap at 240, heat at 100 and stake at 8. The streak has no upper cap of its own;
     * setCardsharpHandCsv overwrites it with the hand size, which is at most 5.
     */
    public static final int CARDSHARP_CREDIT_MAX = 240;
    public static final int CARDSHARP_HEAT_MAX = 100;
    public static final int CARDSHARP_STAKE_MAX = 8;
    /**
     * Not a cap but a stamp: ensureDefaults resets the whole cardsharp table whenever the stored
     * cardsharpRuleset is below this value, and every reset, clearClass and rebirth writes this
     * value back, so the reset runs once per compound for a given value of this constant.
     */
    public static final int CARDSHARP_RULESET_VERSION = 64;
    /**
     * Chaos starts at 0 while Containment starts at its maximum of 120; ensureDefaults,
     * clearClass, resetCurrentCycleForRebirth and resetCoreboundRuntime all restore that same
     * pairing.
     */
    public static final int CORE_CHAOS_MAX = 175;
    public static final int CORE_CONTAINMENT_MAX = 120;
    /**
     * Seals start full at 3; crackCoreSeal and restoreCoreSeal move one step at a time and clamp
     * to 0..3. The Limiter runs 0..4 and Strain 0..100.
     */
    public static final int CORE_SEALS_MAX = 3;
    public static final int CORE_LIMITER_MAX = 4;
    public static final int CORE_STRAIN_MAX = 100;
    /**
     * Normal Guilt cap. sinnedGuiltMax switches to the larger 1000 cap only while the sinned skill
     * at index 11 is unlocked, and setSinnedGuilt always clamps against whichever cap applies at
     * call time.
     */
    public static final int SINNED_GUILT_MAX = 100;
    public static final int SINNED_SALVATION_GUILT_MAX = 1000;
    public static final int SINNED_ABSOLUTION_MAX = 3;
    public static final int SINNED_STAINS_MAX = 3;

    /**
     * Rank 7 is the top mastery rank: claimNextMasteryStage stops there, reaching it grants the
     * apex-mastery feat, and limit break, rebirth and the apex trial all require it.
     */
    public static final int MASTERY_RANK_MAX = 7;
    /**
     * Mastery score is clamped to 0..100000 by ensureDefaults and setMasteryScore; the highest
     * score requirement in the tables (limit-break stage 3, 60000) lies below it.
     */
    public static final int MASTERY_SCORE_MAX = 100000;
    /**
     * Limit-break stages run 0..3; setLimitBreak clamps with the literal 3, which equals this
     * constant, and limitBreakClass stops at it.
     */
    public static final int LIMIT_BREAK_MAX = 3;

    /**
     * Bit positions inside masteryFeatMask: feat n is held as 1 << n, so FIRST_SKILL is 1 and
     * APEX_TRIAL is 16384. masteryFeatCount counts set bits, and the rank and limit-break feat
     * requirements compare against that count, so any held feat counts toward them whatever its
     * meaning.
     */
    public static final int MASTERY_FEAT_FIRST_SKILL = 0;
    public static final int MASTERY_FEAT_THREE_SKILLS = 1;
    public static final int MASTERY_FEAT_FIELD_STUDY = 2;
    public static final int MASTERY_FEAT_ELITE_OR_BOSS = 3;
    public static final int MASTERY_FEAT_TITAN_ANCHOR = 4;
    public static final int MASTERY_FEAT_SAINT_SUPPORT = 5;
    public static final int MASTERY_FEAT_COREBOUND_CONTROL = 6;
    public static final int MASTERY_FEAT_CARDSHARP_RISK = 7;
    public static final int MASTERY_FEAT_PRECISION_EXECUTION = 8;
    public static final int MASTERY_FEAT_SINNED_ORDEAL = 9;
    public static final int MASTERY_FEAT_ENGINEER_UTILITY = 10;
    public static final int MASTERY_FEAT_ULTIMATE_USED = 11;
    public static final int MASTERY_FEAT_APEX_MASTERY = 12;
    public static final int MASTERY_FEAT_CLASS_TRIAL = 13;
    public static final int MASTERY_FEAT_APEX_TRIAL = 14;
    /**
     * Number of feat bits. validMasteryFeatMask keeps only bits 0..14, that is (1 << 15) - 1 =
     * 32767, and grantMasteryFeat and hasMasteryFeat reject bit numbers outside that range.
     */
    public static final int MASTERY_FEAT_COUNT = 15;

    /**
     * Objective indexes. masteryObjectiveKey maps each to its own stored counter and sends
     * anything out of range to the combat key, which is why the public readers and writers check
     * the range before calling it.
     */
    public static final int MASTERY_OBJECTIVE_COMBAT = 0;
    public static final int MASTERY_OBJECTIVE_DEFENSE = 1;
    public static final int MASTERY_OBJECTIVE_SUPPORT = 2;
    public static final int MASTERY_OBJECTIVE_MECHANIC = 3;
    public static final int MASTERY_OBJECTIVE_ELITE_KILLS = 4;
    public static final int MASTERY_OBJECTIVE_ULTIMATE = 5;
    public static final int MASTERY_OBJECTIVE_COUNT = 6;

    /**
     * Values stored in masteryTrialType; clampMasteryTrialState turns any stored value outside
     * 0..2 back into NONE, and every recorder ignores input while the type is NONE.
     */
    public static final int MASTERY_TRIAL_NONE = 0;
    public static final int MASTERY_TRIAL_CLASS = 1;
    public static final int MASTERY_TRIAL_APEX = 2;
    /**
     * Trial lengths in game ticks at 20 per second: 2400 ticks is 120 s for a class trial, 3600 is
     * 180 s for an apex trial, and the sinned apex trial uses its own 2400. masteryTrialRuleLine
     * divides these by 20 to show seconds.
     */
    public static final int MASTERY_CLASS_TRIAL_DURATION = 20 * 120;
    public static final int MASTERY_APEX_TRIAL_DURATION = 20 * 180;
    public static final int SINNED_APEX_SURVIVAL_TRIAL_DURATION = 20 * 120;

    /**
     * The compound found under ROOT; every getter reads it and every setter writes it, and nothing
     * is cached outside it between calls.
     */
    private final CompoundTag tag;

    private PlayerClassData(CompoundTag tag) {
        this.tag = tag;
        // Normalising in the constructor means each get repairs absent or out-of-range values
        // before the caller sees them; the cost is that every get walks all defaults and clamps
        // again.
        ensureDefaults();
    }

    /**
     * Creates an empty ROOT compound when the player has none, or when ROOT holds a tag of another
     * type, then wraps the compound stored there. A non-compound value under ROOT is replaced and
     * its content is not read.
     */
    public static PlayerClassData get(Player player) {
        CompoundTag persistent = player.getPersistentData();
        // NBT type ids: 10 = compound, 9 = list, 8 = string
        if (!persistent.m_128425_(ROOT, 10)) {
            persistent.m_128365_(ROOT, new CompoundTag());
        }
        // The wrapper receives the compound under ROOT at this moment; its constructor then fills
        // every default and clamps stored values in it.
        return new PlayerClassData(persistent.m_128469_(ROOT));
    }

    /**
     * Used when a player entity is replaced: the clone's ROOT receives the value m_6426_ yields
     * from the original's ROOT compound, so class progress follows the player. Nothing is written
     * when the original has no compound under ROOT, and top-level keys outside ROOT, such as the
     * FFRPG_Card runtime values, are not carried over by this method.
     */
    public static void copyForRespawn(Player original, Player clone) {
        CompoundTag originalPersistent = original.getPersistentData();
        if (originalPersistent.m_128425_(ROOT, 10)) {
            clone.getPersistentData().m_128365_(ROOT, originalPersistent.m_128469_(ROOT).m_6426_());
        }
    }

    /**
     * Runs on every get in a fixed order: defaults for absent keys, then clamps, then feat bits
     * implied by rank, then the starter skill point. A default is written only when its key is
     * absent, so stored values, zeros included, are never overwritten by the first pass.
     */
    private void ensureDefaults() {
        if (!tag.m_128441_("classId")) tag.m_128359_("classId", "none");
        if (!tag.m_128441_("selectedOnce")) tag.m_128379_("selectedOnce", false);
        if (!tag.m_128441_("rebirths")) tag.m_128405_("rebirths", 0);
        if (!tag.m_128441_("ultimateCooldownUntil")) tag.m_128356_("ultimateCooldownUntil", 0L);
        if (!tag.m_128441_("ultimateActiveUntil")) tag.m_128356_("ultimateActiveUntil", 0L);
        if (!tag.m_128441_("titanUltimateUntil")) tag.m_128356_("titanUltimateUntil", 0L);
        if (!tag.m_128441_("lastSyncedGameTime")) tag.m_128356_("lastSyncedGameTime", 0L);
        if (!tag.m_128441_("titanGrit")) tag.m_128405_("titanGrit", 0);
        if (!tag.m_128441_("resolve")) tag.m_128405_("resolve", 0);
        if (!tag.m_128441_("runes")) tag.m_128405_("runes", 0);
        if (!tag.m_128441_("cardsharpCredits")) tag.m_128405_("cardsharpCredits", 0);
        if (!tag.m_128441_("cardsharpStreak")) tag.m_128405_("cardsharpStreak", 0);
        if (!tag.m_128441_("cardsharpHand")) tag.m_128359_("cardsharpHand", "");
        if (!tag.m_128441_("cardsharpDeck")) tag.m_128359_("cardsharpDeck", "");
        if (!tag.m_128441_("cardsharpHeat")) tag.m_128405_("cardsharpHeat", 0);
        if (!tag.m_128441_("cardsharpStake")) tag.m_128405_("cardsharpStake", 0);
        if (!tag.m_128441_("cardsharpRuleset")) tag.m_128405_("cardsharpRuleset", 0);
        // On a fresh compound the ruleset default of 0 is written just above, so this check resets
        // the cardsharp table once and stamps the current version. Any stored ruleset below 64
        // clears credits, streak, hand, deck, heat and stake the same way, while the later keys
        // are defaulted afterwards.
        if (tag.m_128451_("cardsharpRuleset") < CARDSHARP_RULESET_VERSION) resetCardsharpTableForRuleset();
        if (!tag.m_128441_("coreChaos")) tag.m_128405_("coreChaos", 0);
        // Containment and Seals default to full rather than zero, matching what clearClass, the
        // rebirth reset and resetCoreboundRuntime restore.
        if (!tag.m_128441_("coreContainment")) tag.m_128405_("coreContainment", CORE_CONTAINMENT_MAX);
        if (!tag.m_128441_("coreSeals")) tag.m_128405_("coreSeals", CORE_SEALS_MAX);
        if (!tag.m_128441_("coreLimiter")) tag.m_128405_("coreLimiter", 0);
        if (!tag.m_128441_("coreStrain")) tag.m_128405_("coreStrain", 0);
        if (!tag.m_128441_("coreMeltdownUntil")) tag.m_128356_("coreMeltdownUntil", 0L);
        if (!tag.m_128441_("coreLastInterfaceUntil")) tag.m_128356_("coreLastInterfaceUntil", 0L);
        if (!tag.m_128441_("coreLimiterReady")) tag.m_128356_("coreLimiterReady", 0L);
        if (!tag.m_128441_("coreClampReady")) tag.m_128356_("coreClampReady", 0L);
        if (!tag.m_128441_("coreReinsertReady")) tag.m_128356_("coreReinsertReady", 0L);
        if (!tag.m_128441_("coreRadiusStepReady")) tag.m_128356_("coreRadiusStepReady", 0L);
        if (!tag.m_128441_("coreManualOverrideReady")) tag.m_128356_("coreManualOverrideReady", 0L);
        if (!tag.m_128441_("sinnedGuilt")) tag.m_128405_("sinnedGuilt", 0);
        if (!tag.m_128441_("sinnedAbsolution")) tag.m_128405_("sinnedAbsolution", 0);
        if (!tag.m_128441_("sinnedStains")) tag.m_128405_("sinnedStains", 0);
        if (!tag.m_128441_("sinnedActiveOrdeal")) tag.m_128359_("sinnedActiveOrdeal", "");
        if (!tag.m_128441_("sinnedOrdealUntil")) tag.m_128356_("sinnedOrdealUntil", 0L);
        if (!tag.m_128441_("sinnedGateLocks")) tag.m_128405_("sinnedGateLocks", 0);
        if (!tag.m_128441_("dragonClassAccess")) tag.m_128379_("dragonClassAccess", false);
        if (!tag.m_128441_("fieldStudyExp")) tag.m_128405_("fieldStudyExp", 0);
        // The field lists are checked against type id 9 (list), so a key holding some other tag
        // type is replaced with an empty list rather than read as one.
        if (!tag.m_128425_("fieldCycleKills", 9)) {
            tag.m_128365_("fieldCycleKills", new ListTag());
        }
        if (!tag.m_128425_("fieldArchive", 9)) {
            tag.m_128365_("fieldArchive", new ListTag());
        }

        if (!tag.m_128441_("classMasteryRank")) tag.m_128405_("classMasteryRank", 0);
        if (!tag.m_128441_("masteryScore")) tag.m_128405_("masteryScore", 0);
        if (!tag.m_128441_("masteryFeatMask")) tag.m_128405_("masteryFeatMask", 0);
        if (!tag.m_128441_("masteryPointGrantTier")) tag.m_128405_("masteryPointGrantTier", 0);
        // Objective counters and trial fields use their own helpers because the same key sets are
        // also zeroed by clearClass, clearMasteryTrial and the rebirth reset.
        ensureMasteryObjectiveDefaults();
        ensureMasteryTrialDefaults();
        if (!tag.m_128441_("classSkillPoints")) tag.m_128405_("classSkillPoints", 0);
        if (!tag.m_128441_("universalAttributePoints")) tag.m_128405_("universalAttributePoints", 0);
        if (!tag.m_128441_("limitBreak")) tag.m_128405_("limitBreak", 0);

        // Clamp pass: whatever ints are stored, rebirths end non-negative, rank within 0..7, score
        // within 0..100000, the feat mask within bits 0..14, the grant tier within 0..80 and limit
        // break within 0..3, so later arithmetic can rely on these ranges.
        tag.m_128405_("rebirths", Math.max(0, tag.m_128451_("rebirths")));
        tag.m_128405_("classMasteryRank", Math.max(0, Math.min(MASTERY_RANK_MAX, tag.m_128451_("classMasteryRank"))));
        tag.m_128405_("masteryScore", Math.max(0, Math.min(MASTERY_SCORE_MAX, tag.m_128451_("masteryScore"))));
        tag.m_128405_("masteryFeatMask", validMasteryFeatMask(tag.m_128451_("masteryFeatMask")));
        tag.m_128405_("masteryPointGrantTier", Math.max(0, Math.min(80, tag.m_128451_("masteryPointGrantTier"))));
        clampMasteryObjectiveCounts();
        clampMasteryTrialState();
        tag.m_128405_("limitBreak", Math.max(0, Math.min(LIMIT_BREAK_MAX, tag.m_128451_("limitBreak"))));
        // Feat bits implied by rank are forced on for a player with a class. Rank 4 or more sets
        // the class-trial bit, since reaching rank 4 needs that feat
        // (masteryTrialFeatRequirement), and rank 7 sets apex mastery. The apex-trial bit is added
        // at rank 7 only when there is already a rebirth or a limit break, both of which need that
        // trial, or the bit is already set.
        if (!"none".equals(tag.m_128461_("classId"))) {
            if (tag.m_128451_("classMasteryRank") >= 4) {
                tag.m_128405_("masteryFeatMask", validMasteryFeatMask(tag.m_128451_("masteryFeatMask") | (1 << MASTERY_FEAT_CLASS_TRIAL)));
            }
            if (tag.m_128451_("classMasteryRank") >= MASTERY_RANK_MAX) {
                // Example: rank 7, rebirths 1, mask 0 gives (1 << 13) | (1 << 12) | (1 << 14) =
                // 8192 + 4096 + 16384 = 28672, so the class trial, apex mastery and apex trial are
                // all held.
                int migratedMask = tag.m_128451_("masteryFeatMask") | (1 << MASTERY_FEAT_APEX_MASTERY);
                if (tag.m_128451_("rebirths") > 0 || tag.m_128451_("limitBreak") > 0 || (tag.m_128451_("masteryFeatMask") & (1 << MASTERY_FEAT_APEX_TRIAL)) != 0) {
                    migratedMask |= 1 << MASTERY_FEAT_APEX_TRIAL;
                }
                tag.m_128405_("masteryFeatMask", validMasteryFeatMask(migratedMask));
            }
        }
        updateMasteryTrialFeats();
        if (!tag.m_128425_("unlockedSkills", 9)) {
            tag.m_128365_("unlockedSkills", new ListTag());
        }
        // Each attribute key starts at 0. Stored levels are not clamped here, only by
        // setAttributeLevel and spendAttributePoint when written.
        for (String attr : ATTRIBUTES) {
            if (!tag.m_128441_(attrKey(attr))) tag.m_128405_(attrKey(attr), 0);
        }
        // Starter point: a player with a class, no class skill points and an empty unlockedSkills
        // list gets exactly one point. The list holds keys of all classes, so any unlocked key of
        // any class suppresses this grant, and once a skill has been bought the point is not
        // granted again.
        if (!"none".equals(tag.m_128461_("classId"))
                && tag.m_128451_("classSkillPoints") <= 0
                && tag.m_128437_("unlockedSkills", 8).isEmpty()) {
            tag.m_128405_("classSkillPoints", 1);
        }
    }

    /**
     * Plain getters read the compound and apply no clamping of their own; their ranges come from
     * ensureDefaults and the setters.
     */
    public String classId() { return tag.m_128461_("classId"); }
    public boolean selectedOnce() { return tag.m_128471_("selectedOnce"); }
    public int rebirths() { return tag.m_128451_("rebirths"); }
    /**
     * Tick fields hold absolute game times. A state counts as active while the current tick is
     * below the stored value (isUltimateActive uses now < ultimateActiveUntil), so the default 0
     * reads as never active.
     */
    public long ultimateCooldownUntil() { return tag.m_128454_("ultimateCooldownUntil"); }
    public long ultimateActiveUntil() { return tag.m_128454_("ultimateActiveUntil"); }
    public long titanUltimateUntil() { return tag.m_128454_("titanUltimateUntil"); }
    public long lastSyncedGameTime() { return tag.m_128454_("lastSyncedGameTime"); }
    public int titanGrit() { return tag.m_128451_("titanGrit"); }
    public int titanGritMax() { return TITAN_GRIT_MAX; }
    public int resolve() { return tag.m_128451_("resolve"); }
    public int runes() { return tag.m_128451_("runes"); }
    public int cardsharpCredits() { return tag.m_128451_("cardsharpCredits"); }
    public int cardsharpStreak() { return tag.m_128451_("cardsharpStreak"); }
    public String cardsharpHandCsv() { return tag.m_128461_("cardsharpHand"); }
    public String cardsharpDeckCsv() { return tag.m_128461_("cardsharpDeck"); }
    /**
     * Derived, not stored: counts the non-blank comma-separated entries of the deck string, so
     * "H2,,S7" counts 2 and an empty deck counts 0.
     */
    public int cardsharpDeckRemaining() { return countCsv(cardsharpDeckCsv()); }
    public int cardsharpHeat() { return tag.m_128451_("cardsharpHeat"); }
    public int cardsharpStake() { return tag.m_128451_("cardsharpStake"); }
    public int coreChaos() { return tag.m_128451_("coreChaos"); }
    public int coreContainment() { return tag.m_128451_("coreContainment"); }
    public int coreSeals() { return tag.m_128451_("coreSeals"); }
    public int coreLimiter() { return tag.m_128451_("coreLimiter"); }
    public int coreStrain() { return tag.m_128451_("coreStrain"); }
    public long coreMeltdownUntil() { return tag.m_128454_("coreMeltdownUntil"); }
    public long coreLastInterfaceUntil() { return tag.m_128454_("coreLastInterfaceUntil"); }
    public long coreLimiterReady() { return tag.m_128454_("coreLimiterReady"); }
    public long coreClampReady() { return tag.m_128454_("coreClampReady"); }
    public long coreReinsertReady() { return tag.m_128454_("coreReinsertReady"); }
    public long coreRadiusStepReady() { return tag.m_128454_("coreRadiusStepReady"); }
    public long coreManualOverrideReady() { return tag.m_128454_("coreManualOverrideReady"); }
    public int sinnedGuilt() { return tag.m_128451_("sinnedGuilt"); }
    public int sinnedAbsolution() { return tag.m_128451_("sinnedAbsolution"); }
    public int sinnedStains() { return tag.m_128451_("sinnedStains"); }
    public String sinnedActiveOrdeal() { return tag.m_128461_("sinnedActiveOrdeal"); }
    public long sinnedOrdealUntil() { return tag.m_128454_("sinnedOrdealUntil"); }
    public int sinnedGateLocks() { return tag.m_128451_("sinnedGateLocks"); }
    /**
     * The Guilt cap depends on the skill tree: with key "sinned:11" unlocked it is 1000, otherwise
     * 100. setSinnedGuilt clamps against the cap at call time, so a stored 600 stays until the
     * next Guilt write, which cuts it to 100 when that skill is not unlocked.
     */
    public int sinnedGuiltMax() {
        return isSkillUnlocked("sinned", 11) ? SINNED_SALVATION_GUILT_MAX : SINNED_GUILT_MAX;
    }
    /**
     * Access is granted either by the stored flag or implicitly while the current class is the
     * dragon interface, so a player holding that class counts as having access even with the flag
     * false.
     */
    public boolean dragonClassAccess() {
        return tag.m_128471_("dragonClassAccess") || "dragon_class_interface".equals(classId());
    }
    public int fieldStudyExp() { return tag.m_128451_("fieldStudyExp"); }
    /**
     * Discovery counts are list sizes: the cycle list is emptied by the rebirth reset, while the
     * archive keeps every entity id ever recorded.
     */
    public int fieldCycleDiscoveries() { return tag.m_128437_("fieldCycleKills", 8).size(); }
    public int fieldArchiveDiscoveries() { return tag.m_128437_("fieldArchive", 8).size(); }
    public int classMasteryRank() { return tag.m_128451_("classMasteryRank"); }
    public int masteryScore() { return tag.m_128451_("masteryScore"); }
    public int masteryFeatMask() { return tag.m_128451_("masteryFeatMask"); }
    public int masteryPointGrantTier() { return tag.m_128451_("masteryPointGrantTier"); }
    /**
     * Counts set bits, e.g. a mask of 0b10011 (19) gives 3 feats, whatever those bits stand for.
     */
    public int masteryFeatCount() { return Integer.bitCount(masteryFeatMask()); }
    public int masteryCombatActions() { return tag.m_128451_("masteryCombatActions"); }
    public int masteryDefenseActions() { return tag.m_128451_("masteryDefenseActions"); }
    public int masterySupportActions() { return tag.m_128451_("masterySupportActions"); }
    public int masteryMechanicActions() { return tag.m_128451_("masteryMechanicActions"); }
    public int masteryEliteKills() { return tag.m_128451_("masteryEliteKills"); }
    public int masteryUltimateUses() { return tag.m_128451_("masteryUltimateUses"); }
    public int masteryTrialType() { return tag.m_128451_("masteryTrialType"); }
    public long masteryTrialUntil() { return tag.m_128454_("masteryTrialUntil"); }
    public int masteryTrialKills() { return tag.m_128451_("masteryTrialKills"); }
    public int masteryTrialEliteKills() { return tag.m_128451_("masteryTrialEliteKills"); }
    public int masteryTrialPrimaryActions() { return tag.m_128451_("masteryTrialPrimaryActions"); }
    public boolean masteryTrialUltimateUsed() { return tag.m_128471_("masteryTrialUltimateUsed"); }
    /**
     * Sum of all six objective counters. Each is capped at 9999, so the total stays at most 59994
     * and cannot overflow an int.
     */
    public int masteryObjectiveTotal() {
        return masteryCombatActions() + masteryDefenseActions() + masterySupportActions()
                + masteryMechanicActions() + masteryEliteKills() + masteryUltimateUses();
    }
    public int classSkillPoints() { return tag.m_128451_("classSkillPoints"); }
    public int universalAttributePoints() { return tag.m_128451_("universalAttributePoints"); }
    public int limitBreak() { return tag.m_128451_("limitBreak"); }

    /**
     * Joins the stored skill keys ("classId:index") with commas in list order; an empty list gives
     * an empty string.
     */
    public String unlockedSkillsCsv() {
        ListTag list = tag.m_128437_("unlockedSkills", 8);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) builder.append(",");
            builder.append(list.m_128778_(i));
        }
        return builder.toString();
    }

    public String fieldCycleCsv() {
        return listToCsv(tag.m_128437_("fieldCycleKills", 8));
    }

    public String fieldArchiveCsv() {
        return listToCsv(tag.m_128437_("fieldArchive", 8));
    }

    /**
     * Shared joiner for the field lists. Entries keep list order and are not escaped, so an entry
     * containing a comma would read back as two.
     */
    private static String listToCsv(ListTag list) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) builder.append(",");
            builder.append(list.m_128778_(i));
        }
        return builder.toString();
    }

    /**
     * Unknown names read as 0 without touching any key, so callers can pass unchecked input.
     */
    public int attributeLevel(String attr) {
        if (!isValidAttribute(attr)) return 0;
        return tag.m_128451_(attrKey(attr));
    }

    /**
     * Array positions follow ATTRIBUTES: index 0 is health and index 7 is boss.
     */
    public int[] attributeLevels() {
        int[] levels = new int[ATTRIBUTES.length];
        for (int i = 0; i < ATTRIBUTES.length; i++) levels[i] = attributeLevel(ATTRIBUTES[i]);
        return levels;
    }

    /**
     * Writes the id and derives selectedOnce from it: any id other than "none" marks the player as
     * having chosen, and "none" clears the mark. It then applies the same starter-point rule as
     * ensureDefaults. No existence or permission check happens here; canSelectClass and trySelect
     * make those checks before calling it.
     */
    public void setClassId(String classId) {
        tag.m_128359_("classId", classId);
        tag.m_128379_("selectedOnce", !"none".equals(classId));
        if (!"none".equals(classId)
                && classSkillPoints() <= 0
                && tag.m_128437_("unlockedSkills", 8).isEmpty()) {
            tag.m_128405_("classSkillPoints", 1);
        }
    }
    /**
     * These four timer setters store the tick unchanged; unlike the Corebound and Sinned timer
     * setters they do not clamp negatives to 0.
     */
    public void setUltimateCooldownUntil(long tick) { tag.m_128356_("ultimateCooldownUntil", tick); }
    public void setUltimateActiveUntil(long tick) { tag.m_128356_("ultimateActiveUntil", tick); }
    public void setTitanUltimateUntil(long tick) { tag.m_128356_("titanUltimateUntil", tick); }
    public void setLastSyncedGameTime(long tick) { tag.m_128356_("lastSyncedGameTime", tick); }
    /**
     * Resource setters clamp to 0..max, so setTitanGrit(130) stores 100 and setTitanGrit(-5)
     * stores 0.
     */
    public void setTitanGrit(int amount) { tag.m_128405_("titanGrit", Math.max(0, Math.min(TITAN_GRIT_MAX, amount))); }
    public void setResolve(int amount) { tag.m_128405_("resolve", Math.max(0, Math.min(RESOLVE_MAX, amount))); }
    public void setRunes(int amount) { tag.m_128405_("runes", Math.max(0, Math.min(RUNE_MAX, amount))); }
    public void setCardsharpCredits(int amount) { tag.m_128405_("cardsharpCredits", Math.max(0, Math.min(CARDSHARP_CREDIT_MAX, amount))); }
    /**
     * The streak is only kept non-negative; it has no upper cap here.
     */
    public void setCardsharpStreak(int amount) { tag.m_128405_("cardsharpStreak", Math.max(0, amount)); }

    /**
     * Null is stored as an empty hand. The streak is overwritten with the hand size, at most 5, on
     * every hand write, so a streak set earlier through setCardsharpStreak lasts only until the
     * hand next changes.
     */
    public void setCardsharpHandCsv(String cards) {
        tag.m_128359_("cardsharpHand", cards == null ? "" : cards);
        tag.m_128405_("cardsharpStreak", cardsharpHandCount());
    }

    /**
     * Null is stored as an empty deck; unlike the hand setter this does not touch the streak.
     */
    public void setCardsharpDeckCsv(String cards) {
        tag.m_128359_("cardsharpDeck", cards == null ? "" : cards);
    }

    /**
     * Heat clamps to 0..100 and stake to 0..8.
     */
    public void setCardsharpHeat(int amount) { tag.m_128405_("cardsharpHeat", Math.max(0, Math.min(CARDSHARP_HEAT_MAX, amount))); }
    public void setCardsharpStake(int amount) { tag.m_128405_("cardsharpStake", Math.max(0, Math.min(CARDSHARP_STAKE_MAX, amount))); }
    /**
     * Public entry to the same reset ensureDefaults uses on an old ruleset. It zeroes the table
     * values under ROOT but leaves the top-level FFRPG_Card runtime keys alone;
     * resetCardsharpRuntime handles those.
     */
    public void resetCardsharpTable() { resetCardsharpTableForRuleset(); }

    /**
     * Works on the player's top-level persistent data, not on the ROOT compound, so it takes the
     * player rather than an instance. It records the current ruleset under FFRPG_CardRulesetSeen,
     * zeroes the card timers and counters, empties FFRPG_CardBlackjackPaid and passes eight
     * further keys to m_128473_ instead of giving them a value. trySelect calls it together with
     * resetCardsharpTable when cardsharp is picked.
     */
    public static void resetCardsharpRuntime(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        persistent.m_128405_("FFRPG_CardRulesetSeen", CARDSHARP_RULESET_VERSION);
        persistent.m_128356_("FFRPG_CardDrawReady", 0L);
        persistent.m_128356_("FFRPG_CardCashReady", 0L);
        persistent.m_128356_("FFRPG_CardCombatUntil", 0L);
        persistent.m_128356_("FFRPG_CardRaiseReady", 0L);
        persistent.m_128356_("FFRPG_CardShoveReady", 0L);
        persistent.m_128356_("FFRPG_CardFinalTablePulse", 0L);
        persistent.m_128356_("FFRPG_CardFinalVfxReady", 0L);
        persistent.m_128356_("FFRPG_CardCheatReady", 0L);
        persistent.m_128356_("FFRPG_CardKillDrawReady", 0L);
        persistent.m_128356_("FFRPG_CardSprintLatch", 0L);
        persistent.m_128356_("FFRPG_CardPoorReady", 0L);
        persistent.m_128405_("FFRPG_CardHitCounter", 0);
        persistent.m_128405_("FFRPG_CardFinalDealPending", 0);
        persistent.m_128359_("FFRPG_CardBlackjackPaid", "");
        persistent.m_128473_("FFRPG_CardTableBeat");
        persistent.m_128473_("FFRPG_CardStake");
        persistent.m_128473_("FFRPG_CardSlotKills");
        persistent.m_128473_("FFRPG_CardSevenBeat");
        persistent.m_128473_("FFRPG_CardSuitRunReady");
        persistent.m_128473_("FFRPG_CardHitProcReady");
        persistent.m_128473_("FFRPG_CardKillChipReady");
        persistent.m_128473_("FFRPG_CardsharpStateVersion");
    }

    /**
     * Writes every table field, including the ruleset stamp with the current version, so the
     * version check in ensureDefaults does not fire again on the next get.
     */
    private void resetCardsharpTableForRuleset() {
        tag.m_128405_("cardsharpCredits", 0);
        tag.m_128405_("cardsharpStreak", 0);
        tag.m_128359_("cardsharpHand", "");
        tag.m_128359_("cardsharpDeck", "");
        tag.m_128405_("cardsharpHeat", 0);
        tag.m_128405_("cardsharpStake", 0);
        tag.m_128405_("cardsharpRuleset", CARDSHARP_RULESET_VERSION);
    }
    /**
     * Core setters clamp ints to 0..their max and tick values to 0 or more, so a negative tick
     * produced by a subtraction is stored as 0.
     */
    public void setCoreChaos(int v) { tag.m_128405_("coreChaos", Math.max(0, Math.min(CORE_CHAOS_MAX, v))); }
    public void setCoreContainment(int v) { tag.m_128405_("coreContainment", Math.max(0, Math.min(CORE_CONTAINMENT_MAX, v))); }
    public void setCoreSeals(int v) { tag.m_128405_("coreSeals", Math.max(0, Math.min(CORE_SEALS_MAX, v))); }
    public void setCoreLimiter(int v) { tag.m_128405_("coreLimiter", Math.max(0, Math.min(CORE_LIMITER_MAX, v))); }
    public void setCoreStrain(int v) { tag.m_128405_("coreStrain", Math.max(0, Math.min(CORE_STRAIN_MAX, v))); }
    public void setCoreMeltdownUntil(long tick) { tag.m_128356_("coreMeltdownUntil", Math.max(0L, tick)); }
    public void setCoreLastInterfaceUntil(long tick) { tag.m_128356_("coreLastInterfaceUntil", Math.max(0L, tick)); }
    public void setCoreLimiterReady(long tick) { tag.m_128356_("coreLimiterReady", Math.max(0L, tick)); }
    public void setCoreClampReady(long tick) { tag.m_128356_("coreClampReady", Math.max(0L, tick)); }
    public void setCoreReinsertReady(long tick) { tag.m_128356_("coreReinsertReady", Math.max(0L, tick)); }
    public void setCoreRadiusStepReady(long tick) { tag.m_128356_("coreRadiusStepReady", Math.max(0L, tick)); }
    public void setCoreManualOverrideReady(long tick) { tag.m_128356_("coreManualOverrideReady", Math.max(0L, tick)); }
    /**
     * Clamps against sinnedGuiltMax at call time, so the effective ceiling is 100 or 1000
     * depending on the unlocked skill.
     */
    public void setSinnedGuilt(int v) { tag.m_128405_("sinnedGuilt", Math.max(0, Math.min(sinnedGuiltMax(), v))); }
    /**
     * The add helpers skip a zero delta and otherwise route through the clamping setter, so adding
     * 50 to 80 Guilt without the salvation skill stores 100, and a negative delta below 0 stores
     * 0.
     */
    public void addSinnedGuilt(int delta) { if (delta != 0) setSinnedGuilt(sinnedGuilt() + delta); }
    public void setSinnedAbsolution(int v) { tag.m_128405_("sinnedAbsolution", Math.max(0, Math.min(SINNED_ABSOLUTION_MAX, v))); }
    public void addSinnedAbsolution(int delta) { if (delta != 0) setSinnedAbsolution(sinnedAbsolution() + delta); }
    public void setSinnedStains(int v) { tag.m_128405_("sinnedStains", Math.max(0, Math.min(SINNED_STAINS_MAX, v))); }
    /**
     * At 3 Stains further calls leave the value at 3, because the setter clamps.
     */
    public void addSinnedStain() { setSinnedStains(sinnedStains() + 1); }
    public void setSinnedActiveOrdeal(String id) { tag.m_128359_("sinnedActiveOrdeal", id == null ? "" : id); }
    public void setSinnedOrdealUntil(long tick) { tag.m_128356_("sinnedOrdealUntil", Math.max(0L, tick)); }
    /**
     * Gate locks clamp to 0..7; no named constant holds this cap.
     */
    public void setSinnedGateLocks(int v) { tag.m_128405_("sinnedGateLocks", Math.max(0, Math.min(7, v))); }
    public void setDragonClassAccess(boolean value) { tag.m_128379_("dragonClassAccess", value); }

    /**
     * Sets the stored flag; dragonClassAccess also reports true while the dragon class is held,
     * whatever the flag says.
     */
    public void grantDragonClassAccess() {
        setDragonClassAccess(true);
    }

    /**
     * Builds the per-parent flag key. A null parent maps to the bare prefix, but the public
     * methods refuse null or blank ids before any read or write.
     */
    private static String lineageRebirthKey(String parentId) {
        return "lineageSubclassUnlock_v2_" + (parentId == null ? "" : parentId);
    }

    /**
     * Null or blank ids report false without reading; otherwise the stored boolean under the
     * parent's key decides.
     */
    public boolean hasLineageRebirth(String parentId) {
        return parentId != null && !parentId.isBlank() && tag.m_128471_(lineageRebirthKey(parentId));
    }

    /**
     * Only sets the flag; nothing in this class ever sets it back to false, and clearClass and the
     * rebirth reset leave it untouched.
     */
    public void grantLineageRebirth(String parentId) {
        if (parentId != null && !parentId.isBlank()) {
            tag.m_128379_(lineageRebirthKey(parentId), true);
        }
    }

    /**
     * Lists, in RPGClasses.all() order, the ids of top-level classes (those with a blank parent)
     * whose lineage flag is set; subclasses are skipped even if a flag exists under their id.
     */
    public String lineageRebirthCsv() {
        StringBuilder builder = new StringBuilder();
        for (RPGClassDefinition definition : RPGClasses.all()) {
            String id = definition.id();
            if (!RPGClasses.parentOf(id).isBlank() || !hasLineageRebirth(id)) continue;
            if (builder.length() > 0) builder.append(",");
            builder.append(id);
        }
        return builder.toString();
    }

    /**
     * Grants the lineage flag for the current class only when it is a top-level class at rank 7
     * with at least one limit break, at least one rebirth and the apex-trial feat. It runs from
     * limitBreakClass and from rebirthClass before the rebirth reset, which zeroes the rank and
     * feats this check needs. Example: rank 7, apex trial cleared, limit break 1 and rebirths 0
     * grant nothing; rebirthClass raises rebirths to 1 first, so its check passes before the cycle
     * is wiped.
     */
    public void updateLineageRebirthUnlocks() {
        String id = classId();
        if (id == null || id.isBlank() || !RPGClasses.parentOf(id).isBlank()) return;
        if (classMasteryRank() >= MASTERY_RANK_MAX && limitBreak() > 0 && rebirths() > 0 && hasMasteryFeat(MASTERY_FEAT_APEX_TRIAL)) {
            grantLineageRebirth(id);
        }
    }

    /**
     * True only for a class with a non-blank parent whose lineage flag is set, so top-level
     * classes always give false here.
     */
    public boolean canSelectSubclass(String classId) {
        String parent = RPGClasses.parentOf(classId);
        return parent != null && !parent.isBlank() && hasLineageRebirth(parent);
    }

    /**
     * Free-renounce window: a class held with no rebirths, no limit break, rank 0 or 1 and a score
     * below the rank-2 requirement. Example: rank 1 with 2499 score is free, while 2500 is not.
     */
    public boolean earlyRenounceFree() {
        return hasClass()
                && rebirths() == 0
                && limitBreak() == 0
                && classMasteryRank() <= 1
                && masteryScore() < masteryScoreRequirement(2);
    }

    /**
     * Returns false when there is no class. Otherwise clearClass wipes the class and all its
     * progress, rebirths and limit breaks included, while attributes, universal points, field
     * study data, dragon access and lineage flags stay.
     */
    public boolean renouncePath() {
        if (!hasClass()) return false;
        clearClass();
        return true;
    }
    /**
     * Field study experience is kept non-negative with no upper cap.
     */
    public void setFieldStudyExp(int exp) { tag.m_128405_("fieldStudyExp", Math.max(0, exp)); }
    /**
     * Clamps to 0..7 and, for a player with a class, forces the feat bits that rank implies, as
     * ensureDefaults does: rank 4 or more sets the class trial and rank 7 sets apex mastery.
     * Lowering the rank does not clear bits already set.
     */
    public void setClassMasteryRank(int rank) {
        int safe = Math.max(0, Math.min(MASTERY_RANK_MAX, rank));
        tag.m_128405_("classMasteryRank", safe);
        if (hasClass()) {
            if (safe >= 4) {
                tag.m_128405_("masteryFeatMask", validMasteryFeatMask(masteryFeatMask() | (1 << MASTERY_FEAT_CLASS_TRIAL)));
            }
            if (safe >= MASTERY_RANK_MAX) {
                tag.m_128405_("masteryFeatMask", validMasteryFeatMask(masteryFeatMask() | (1 << MASTERY_FEAT_APEX_MASTERY)));
            }
        }
    }
    /**
     * Clamps to 0..100000 but does not touch the grant tier, so only addMasteryScore pays out
     * skill points, and lowering the score never causes tiers to be paid twice.
     */
    public void setMasteryScore(int amount) { tag.m_128405_("masteryScore", Math.max(0, Math.min(MASTERY_SCORE_MAX, amount))); updateMasteryTrialFeats(); }
    public void setMasteryFeatMask(int mask) { tag.m_128405_("masteryFeatMask", validMasteryFeatMask(mask)); updateMasteryTrialFeats(); }
    /**
     * Only positive amounts for a player with a class count. Every 3500 score reaches a new grant
     * tier, capped at 6 (21000), and each newly reached tier pays one class skill point once; the
     * stored tier stops repeat payment. Example: tier 1 at 4000 score plus 3500 gives 7500, target
     * 7500 / 3500 = 2, so one point is paid and the tier becomes 2. Jumping over several tiers
     * pays all of them at once.
     */
    public void addMasteryScore(int amount) {
        if (amount <= 0 || !hasClass()) return;
        setMasteryScore(masteryScore() + amount);
        int targetTier = Math.min(6, masteryScore() / 3500);
        int currentTier = masteryPointGrantTier();
        if (targetTier > currentTier) {
            tag.m_128405_("masteryPointGrantTier", targetTier);
            tag.m_128405_("classSkillPoints", classSkillPoints() + (targetTier - currentTier));
        }
        updateMasteryTrialFeats();
    }
    /**
     * Ignores bit numbers outside 0..14 and players without a class; setting a bit already held
     * leaves the mask unchanged.
     */
    public void grantMasteryFeat(int bit) {
        if (bit < 0 || bit >= MASTERY_FEAT_COUNT || !hasClass()) return;
        int before = masteryFeatMask();
        tag.m_128405_("masteryFeatMask", validMasteryFeatMask(before | (1 << bit)));
        if (masteryFeatMask() != before) updateMasteryTrialFeats();
    }
    /**
     * The range check comes first, so an out-of-range bit reports false instead of being shifted;
     * Java masks shift distances to 0..31, so 1 << 32 would equal 1 << 0.
     */
    public boolean hasMasteryFeat(int bit) { return bit >= 0 && bit < MASTERY_FEAT_COUNT && (masteryFeatMask() & (1 << bit)) != 0; }
    /**
     * Adds to the chosen counter, capped at 9999, then also credits a running trial through
     * recordMasteryTrialObjective. Amounts of zero or less, unknown objectives and classless
     * players change nothing.
     */
    public void addMasteryObjective(int objective, int amount) {
        if (amount <= 0 || objective < 0 || objective >= MASTERY_OBJECTIVE_COUNT || !hasClass()) return;
        String key = masteryObjectiveKey(objective);
        tag.m_128405_(key, Math.max(0, Math.min(9999, tag.m_128451_(key) + amount)));
        recordMasteryTrialObjective(objective, amount);
        updateMasteryTrialFeats();
    }
    /**
     * Out-of-range objectives read as 0 instead of falling back to the combat counter as
     * masteryObjectiveKey would.
     */
    public int masteryObjectiveCount(int objective) {
        if (objective < 0 || objective >= MASTERY_OBJECTIVE_COUNT) return 0;
        return tag.m_128451_(masteryObjectiveKey(objective));
    }

    /**
     * Maps a feat to the objective counter it belongs to. The four class-mechanic feats for
     * Corebound, Cardsharp, Sinned and Engineer share MECHANIC, and feats without a dedicated
     * counter (skills, field study, precision, trials, apex) fall to COMBAT.
     */
    public static int masteryObjectiveForFeat(int featBit) {
        return switch (featBit) {
            case MASTERY_FEAT_TITAN_ANCHOR -> MASTERY_OBJECTIVE_DEFENSE;
            case MASTERY_FEAT_SAINT_SUPPORT -> MASTERY_OBJECTIVE_SUPPORT;
            case MASTERY_FEAT_COREBOUND_CONTROL, MASTERY_FEAT_CARDSHARP_RISK, MASTERY_FEAT_SINNED_ORDEAL, MASTERY_FEAT_ENGINEER_UTILITY -> MASTERY_OBJECTIVE_MECHANIC;
            case MASTERY_FEAT_ELITE_OR_BOSS -> MASTERY_OBJECTIVE_ELITE_KILLS;
            case MASTERY_FEAT_ULTIMATE_USED -> MASTERY_OBJECTIVE_ULTIMATE;
            default -> MASTERY_OBJECTIVE_COMBAT;
        };
    }

    /**
     * Display label per objective; unknown indexes get the neutral "Objective".
     */
    public static String masteryObjectiveLabel(int objective) {
        return switch (objective) {
            case MASTERY_OBJECTIVE_COMBAT -> "Combat";
            case MASTERY_OBJECTIVE_DEFENSE -> "Defense";
            case MASTERY_OBJECTIVE_SUPPORT -> "Support";
            case MASTERY_OBJECTIVE_MECHANIC -> "Class mechanic";
            case MASTERY_OBJECTIVE_ELITE_KILLS -> "Elite/Boss kills";
            case MASTERY_OBJECTIVE_ULTIMATE -> "Ultimate uses";
            default -> "Objective";
        };
    }

    /**
     * Classes named here get a themed label; any other id builds one from its primary objective,
     * so knight, whose primary is DEFENSE, gives "Defense proof" and saint_knight gives "Support
     * proof".
     */
    public static String masteryProofLabel(String classId) {
        if ("titan".equals(classId)) return "Grit proof";
        if ("runeblade".equals(classId)) return "Rune proof";
        if ("forgotten".equals(classId)) return "Luna proof";
        if ("apostle_of_mordred".equals(classId)) return "Heresy proof";
        if ("sinned".equals(classId)) return "Ordeal proof";
        if ("oni_slayer".equals(classId)) return "Verdict proof";
        if ("doomed".equals(classId)) return "Ruin proof";
        if ("dragon_class_interface".equals(classId)) return "Containment proof";
        if ("cardsharp".equals(classId)) return "Table proof";
        if ("rogue".equals(classId)) return "Execution proof";
        if ("shade".equals(classId)) return "Eclipse proof";
        if ("archer".equals(classId)) return "Deadeye proof";
        if ("engineer".equals(classId)) return "Engineering proof";
        if ("warium_scrapper".equals(classId)) return "Hijack proof";
        return masteryObjectiveLabel(primaryMasteryObjectiveForClass(classId)) + " proof";
    }

    /**
     * A switch on a String throws NullPointerException for null, so classId must not be null here;
     * unknown ids get the generic line.
     */
    public static String masteryProofActionHint(String classId) {
        return switch (classId) {
            case "knight" -> "Block heavy hits, keep Resolve active, riposte after guarding, and survive lethal pressure.";
            case "titan" -> "Absorb heavy hits, keep Grit above half, ignore knockback, interrupt armored enemies, and survive boss pressure.";
            case "runeblade" -> "Build and spend Runes, keep Resolve flowing, trigger Spellcut, block into Aether Riposte, and fight during Crown.";
            case "forgotten" -> "Endure magic, stand your ground, regenerate through pressure, weaken enemies, and fight inside Black Luna Gate.";
            case "saint_knight" -> "Heal wounded allies, refresh shields, prevent lethal hits, and keep trial anchors alive under pressure.";
            case "dragon_class_interface" -> "Raise Chaos without losing Containment, shift limiters, clamp or vent safely, preserve Seals, and survive Continuity windows.";
            case "cardsharp" -> "Draw hands, raise stakes, cheat safely, double down, cash out quality hands, and keep Final Table pressure moving.";
            case "engineer" -> "Repair gear, maintain allies, weaken armored or machine targets, deploy Supply Cache, and keep the field running.";
            case "warium_scrapper" -> "Reverse engineer Warium targets, hijack signals, weaken machinery, survive explosions, and cash out salvage windows.";
            case "sinned" -> "Survive ordeals, build Guilt without collapsing, spend Absolution, carry Stains, and condemn targets in high-risk windows.";
            case "doomed" -> "Accept the ritual, survive while the world escalates against you, and buy only small damage-control skills with expensive field experience.";
            case "apostle_of_mordred" -> "Fight at dangerous health, expose enemies, cast into weakened targets, and turn kills into Creedbreaker pressure.";
            case "oni_slayer" -> "Hunt undead, demons, Wither/chaos targets, exposed marks, and weakened enemies without losing momentum.";
            case "rogue" -> "Keep momentum, strike while moving or invisible, execute weakened targets, chain kills, and fight inside Knife Cloud.";
            case "shade" -> "Stay unseen, land projectile hits, keep enemies weak or marked, execute from range, and fight inside Selected Atomization.";
            case "archer" -> "Land projectile hits, keep distance, punish airborne or exposed targets, stack orbit arrows, and finish with Fantastic Undertale.";
            default -> "Play the class correctly in real fights. Primary actions and feats move the next rank.";
        };
    }

    /**
     * The rank is clamped to 1..7 before lookup, so rank 0 shows the rank-1 title and anything
     * above 7 shows the apex title. Rank 4 is titled Class Trial for every class because reaching
     * it needs the class-trial feat. The equals calls run on literals, so a null id is accepted
     * and falls to the generic titles.
     */
    public static String masteryRankTitle(String classId, int rank) {
        int safe = Math.max(1, Math.min(MASTERY_RANK_MAX, rank));
        if ("knight".equals(classId)) return switch (safe) {
            case 1 -> "Guarded Advance";
            case 2 -> "Measured Cut";
            case 3 -> "Riposte Window";
            case 4 -> "Class Trial";
            case 5 -> "Hold the Line";
            case 6 -> "Oathguard";
            default -> "Apex Knight";
        };
        if ("titan".equals(classId)) return switch (safe) {
            case 1 -> "Iron Footfall";
            case 2 -> "Grit Engine";
            case 3 -> "Siegebreaker";
            case 4 -> "Class Trial";
            case 5 -> "Immovable Frame";
            case 6 -> "Bastion Break";
            default -> "Apex Titan";
        };
        if ("runeblade".equals(classId)) return switch (safe) {
            case 1 -> "Rune Flow";
            case 2 -> "Spellcut Rhythm";
            case 3 -> "Aether Riposte";
            case 4 -> "Class Trial";
            case 5 -> "Lunar Edge";
            case 6 -> "Crown of the Runeblade";
            default -> "Apex Runeblade";
        };
        if ("forgotten".equals(classId)) return switch (safe) {
            case 1 -> "Grave Patience";
            case 2 -> "Occult Ward";
            case 3 -> "Forbidden Focus";
            case 4 -> "Class Trial";
            case 5 -> "Moonless Anchor";
            case 6 -> "Black Luna Gate";
            default -> "Apex Forgotten";
        };
        if ("rogue".equals(classId)) return switch (safe) {
            case 1 -> "Dirty Hands";
            case 2 -> "Quickstep";
            case 3 -> "Executioner";
            case 4 -> "Class Trial";
            case 5 -> "Knife Cloud";
            case 6 -> "Silent Massacre";
            default -> "Apex Rogue";
        };
        if ("shade".equals(classId)) return switch (safe) {
            case 1 -> "Hidden Line";
            case 2 -> "Umbral Mark";
            case 3 -> "Silent Shot";
            case 4 -> "Class Trial";
            case 5 -> "Selected Atomization";
            case 6 -> "Eclipse Hunt";
            default -> "Apex Shade";
        };
        if ("archer".equals(classId)) return switch (safe) {
            case 1 -> "Hunter's Line";
            case 2 -> "Longshot Discipline";
            case 3 -> "Deadeye Mark";
            case 4 -> "Class Trial";
            case 5 -> "Orbit Quiver";
            case 6 -> "Fantastic Undertale";
            default -> "Apex Archer";
        };
        if ("cardsharp".equals(classId)) return switch (safe) {
            case 1 -> "Opening Hand";
            case 2 -> "Raise the Stakes";
            case 3 -> "Cashout Read";
            case 4 -> "Class Trial";
            case 5 -> "Final Table";
            case 6 -> "Loaded Deck";
            default -> "Apex Cardsharp";
        };
        if ("saint_knight".equals(classId)) return switch (safe) {
            case 1 -> "Mercy Current";
            case 2 -> "White Afterglow";
            case 3 -> "Sanctuary Thread";
            case 4 -> "Class Trial";
            case 5 -> "Second Dawn";
            case 6 -> "Domain Expansion";
            default -> "Apex Saint";
        };
        if ("apostle_of_mordred".equals(classId)) return switch (safe) {
            case 1 -> "Forbidden Focus";
            case 2 -> "Blood-Script Casting";
            case 3 -> "Heresy Engine";
            case 4 -> "Class Trial";
            case 5 -> "Black Scripture";
            case 6 -> "Creedbreaker Gospel";
            default -> "Apex Apostle";
        };
        if ("sinned".equals(classId)) return switch (safe) {
            case 1 -> "First Stain";
            case 2 -> "Guilt Ledger";
            case 3 -> "Confessional Cut";
            case 4 -> "Class Trial";
            case 5 -> "Absolution Rite";
            case 6 -> "Seventh Gate";
            default -> "Apex Sinned";
        };
        if ("oni_slayer".equals(classId)) return switch (safe) {
            case 1 -> "Demon Mark";
            case 2 -> "Red Verdict";
            case 3 -> "Exorcist Tempo";
            case 4 -> "Class Trial";
            case 5 -> "Blood-Moon Cut";
            case 6 -> "Oni Pursuit";
            default -> "Apex Oni";
        };
        if ("dragon_class_interface".equals(classId)) return switch (safe) {
            case 1 -> "Containment Asset";
            case 2 -> "Limiter I: Arm";
            case 3 -> "Limiter II: Spine";
            case 4 -> "Class Trial";
            case 5 -> "Limiter III: Interface";
            case 6 -> "Continuity Refusal";
            default -> "Apex Corebound";
        };
        if ("engineer".equals(classId)) return switch (safe) {
            case 1 -> "Efficient Hands";
            case 2 -> "Field Repairs";
            case 3 -> "Technical Mind";
            case 4 -> "Class Trial";
            case 5 -> "Salvage Protocol";
            case 6 -> "Supply Cache";
            default -> "Apex Engineer";
        };
        if ("warium_scrapper".equals(classId)) return switch (safe) {
            case 1 -> "Reverse Engineered";
            case 2 -> "Cyberpunk Frame";
            case 3 -> "Signal Hijack";
            case 4 -> "Class Trial";
            case 5 -> "Scrap Authority";
            case 6 -> "Machine Mutiny";
            default -> "Apex Scrapper";
        };
        return switch (safe) {
            case 1 -> "Opening proof";
            case 2 -> "Route proof";
            case 3 -> "Identity proof";
            case 4 -> "Class trial";
            case 5 -> "Advanced proof";
            case 6 -> "Apex preparation";
            default -> "Apex mastery";
        };
    }

    /**
     * Same clamping and null-tolerant fallback as masteryRankTitle. The first and last lines
     * describe rules kept elsewhere in this class: claimNextMasteryStage pays one skill point per
     * rank, and limitBreakBlockReason needs a rebirth and the apex-trial feat.
     */
    public static String masteryRankRewardLine(String classId, int rank) {
        int safe = Math.max(1, Math.min(MASTERY_RANK_MAX, rank));
        if ("knight".equals(classId)) return switch (safe) {
            case 1 -> "Unlocks the Knight route and one training point.";
            case 2 -> "Guard and sword rhythm become the expected route.";
            case 3 -> "Riposte pressure becomes a visible mastery target.";
            case 4 -> "Class Trial becomes the gate instead of a silent checklist.";
            case 5 -> "Resolve play becomes the main Knight identity.";
            case 6 -> "Oathguard becomes the final Knight discipline before Apex.";
            default -> "Apex Knight record complete. Rebirth and Apex Trial open Limit Break.";
        };
        if ("titan".equals(classId)) return switch (safe) {
            case 1 -> "The Titan route opens; heavy pressure and Grit become your path.";
            case 2 -> "Grit gain and pressure survival become the expected loop.";
            case 3 -> "Armored enemies, elites, and bosses become the proving ground.";
            case 4 -> "Class Trial becomes a real pressure check instead of passive tracking.";
            case 5 -> "High-Grit survival and knockback refusal become the main Titan check.";
            case 6 -> "Bastion Break preview unlocks before the final Apex push.";
            default -> "Apex Titan record complete. Rebirth and Apex Trial open Limit Break.";
        };
        if ("runeblade".equals(classId)) return switch (safe) {
            case 1 -> "The Runeblade route opens; Rune generation and Resolve flow become your proof.";
            case 2 -> "Spellcut rhythm becomes the expected loop: build a Rune, spend it, keep moving.";
            case 3 -> "Aether Riposte starts rewarding block pressure and clean Rune spending.";
            case 4 -> "Class Trial becomes a real Rune-flow check instead of generic mechanics.";
            case 5 -> "Lunar Edge turns capped Runes, Resolve, and Spellcut into the main proof.";
            case 6 -> "Crown of the Runeblade preview unlocks before the final Apex push.";
            default -> "Apex Runeblade record complete. Rebirth and Apex Trial open Limit Break.";
        };
        if ("forgotten".equals(classId)) return switch (safe) {
            case 1 -> "The Forgotten route opens; patience, magic resistance, and stillness become your score source.";
            case 2 -> "Occult Ward makes magic pressure and slow survival the expected loop.";
            case 3 -> "Dead Anchor turns stillness into real knockback control.";
            case 4 -> "Class Trial becomes a real Luna endurance check instead of generic combat.";
            case 5 -> "Moonless Anchor turns immovable survival and Black Luna control into the main loop.";
            case 6 -> "Black Luna Gate preview unlocks before the final Apex push.";
            default -> "Apex Forgotten record complete. Rebirth and Apex Trial open Limit Break.";
        };
        if ("rogue".equals(classId)) return switch (safe) {
            case 1 -> "The Rogue route opens; dirty hits, movement, and close executions become your proof.";
            case 2 -> "Quickstep makes kill chains and repositioning the expected loop.";
            case 3 -> "Executioner starts rewarding weakened-target pressure and fast finishing.";
            case 4 -> "Class Trial becomes a real execution check instead of generic combat.";
            case 5 -> "Knife Cloud turns mobile slash pressure and low-health targets into the main proof.";
            case 6 -> "Silent Massacre preview unlocks before the final Apex push.";
            default -> "Apex Rogue record complete. Rebirth and Apex Trial open Limit Break.";
        };
        if ("shade".equals(classId)) return switch (safe) {
            case 1 -> "The Shade route opens; stealth, marks, and ranged execution become your proof.";
            case 2 -> "Umbral Mark makes weakened or glowing targets part of the expected loop.";
            case 3 -> "Silent Shot starts rewarding distance, projectile timing, and invisible pressure.";
            case 4 -> "Class Trial becomes a real mark-and-execute check instead of generic combat.";
            case 5 -> "Selected Atomization turns marked enemies and ranged executions into the main Shade proof.";
            case 6 -> "Eclipse Hunt preview unlocks before the final Apex push.";
            default -> "Apex Shade record complete. Rebirth and Apex Trial open Limit Break.";
        };
        if ("archer".equals(classId)) return switch (safe) {
            case 1 -> "The Archer route opens; ranged hits and spacing become the core loop.";
            case 2 -> "Longshot Discipline makes distance and airborne targets part of the expected loop.";
            case 3 -> "Deadeye Mark starts rewarding exposed targets, slowed prey, and clean projectile timing.";
            case 4 -> "Class Trial becomes a real ranged execution check instead of generic combat.";
            case 5 -> "Orbit Quiver turns stacked arrows and marked targets into the main Archer payoff.";
            case 6 -> "Fantastic Undertale preview unlocks before the final Apex push.";
            default -> "Apex Archer record complete. Rebirth and Apex Trial open Limit Break.";
        };
        if ("cardsharp".equals(classId)) return switch (safe) {
            case 1 -> "The Cardsharp route opens; draw timing and table control become your proof.";
            case 2 -> "Raising stakes, heat, and chip pressure become the expected loop.";
            case 3 -> "Cashout Read starts rewarding quality hands, blackjack, sevens, and suited runs.";
            case 4 -> "Class Trial becomes a real table-management check instead of passive kills.";
            case 5 -> "Final Table turns cashouts and marked enemies into the main Cardsharp proof.";
            case 6 -> "Loaded Deck preview unlocks before the final Apex push.";
            default -> "Apex Cardsharp record complete. Rebirth and Apex Trial open Limit Break.";
        };
        if ("saint_knight".equals(classId)) return switch (safe) {
            case 1 -> "The Saint route opens; healing and shields become your proof.";
            case 2 -> "Sustained ally coverage becomes the expected loop.";
            case 3 -> "Death-prevention timing and emergency recovery become visible goals.";
            case 4 -> "Class Trial becomes a real support check with wounded anchors.";
            case 5 -> "Second Dawn turns saves and shields into the main Saint proof.";
            case 6 -> "Domain Expansion preview unlocks before the final Apex push.";
            default -> "Apex Saint record complete. Rebirth and Apex Trial open Limit Break.";
        };
        if ("apostle_of_mordred".equals(classId)) return switch (safe) {
            case 1 -> "The Apostle route opens; dangerous casting and exposed targets become your proof.";
            case 2 -> "Low-health spell pressure becomes the expected loop.";
            case 3 -> "Heresy Engine starts rewarding exposed-target kills and ultimate pressure.";
            case 4 -> "Class Trial becomes a real spell-pressure check instead of passive damage.";
            case 5 -> "Black Scripture turns weakened enemies into the main Apostle proof.";
            case 6 -> "Creedbreaker Gospel preview unlocks before the final Apex push.";
            default -> "Apex Apostle record complete. Rebirth and Apex Trial open Limit Break.";
        };
        if ("sinned".equals(classId)) return switch (safe) {
            case 1 -> "The Sinned route opens; Guilt and ordeals become your proof.";
            case 2 -> "Controlled Guilt gain becomes the expected loop.";
            case 3 -> "Confessional Cut starts rewarding condemnation and high-risk combat.";
            case 4 -> "Class Trial becomes a real ordeal check instead of passive kills.";
            case 5 -> "Absolution Rite turns survival, stains, and judgment into the main Sinned proof.";
            case 6 -> "Seventh Gate preview unlocks before the final Apex push.";
            default -> "Apex Sinned record complete. Rebirth and Apex Trial open Limit Break.";
        };
        if ("oni_slayer".equals(classId)) return switch (safe) {
            case 1 -> "The Oni route opens; demon marks and cursed prey become your proof.";
            case 2 -> "Red Verdict makes undead, demon, Wither, and chaos targets your expected loop.";
            case 3 -> "Exorcist Tempo starts rewarding fast kills and exposed-mark pressure.";
            case 4 -> "Class Trial becomes a real cursed-prey hunt instead of generic combat.";
            case 5 -> "Blood-Moon Cut turns weakened targets and verdict marks into the main Oni proof.";
            case 6 -> "Oni Pursuit preview unlocks before the final Apex push.";
            default -> "Apex Oni record complete. Rebirth and Apex Trial open Limit Break.";
        };
        if ("dragon_class_interface".equals(classId)) return switch (safe) {
            case 1 -> "Corebound route opens; Chaos, Containment, and Seals become your proof.";
            case 2 -> "Limiter I makes controlled damage and Shard Lance part of the expected loop.";
            case 3 -> "Spine Lattice turns Radius Step, high Chaos, and containment pressure into mastery goals.";
            case 4 -> "Class Trial becomes a real reactor-stability check instead of generic mechanics.";
            case 5 -> "Limiter III makes high-output interface control the main Corebound proof.";
            case 6 -> "Continuity Refusal prepares the final breach before Apex.";
            default -> "Apex Corebound record complete. Rebirth and Apex Trial open Limit Break.";
        };
        if ("engineer".equals(classId)) return switch (safe) {
            case 1 -> "The Engineer route opens; repair, maintenance, and utility become your proof.";
            case 2 -> "Field Repairs makes keeping gear and allies functional the expected loop.";
            case 3 -> "Technical Mind starts rewarding anti-machine pressure and battlefield upkeep.";
            case 4 -> "Class Trial becomes a real utility check instead of passive waiting.";
            case 5 -> "Salvage Protocol turns repairs, machine weakness, and field support into the main proof.";
            case 6 -> "Supply Cache preview unlocks before the final Apex push.";
            default -> "Apex Engineer record complete. Rebirth and Apex Trial open Limit Break.";
        };
        if ("warium_scrapper".equals(classId)) return switch (safe) {
            case 1 -> "The Warium Scrapper route opens; reverse engineering and salvage become your proof.";
            case 2 -> "Cyberpunk Frame makes explosions, Warium pressure, and machine damage part of the loop.";
            case 3 -> "Signal Hijack starts rewarding weakened machinery and exposed Warium targets.";
            case 4 -> "Class Trial becomes a real hijack-and-salvage check instead of generic combat.";
            case 5 -> "Scrap Authority turns Warium kills, armor breaks, and purge windows into the main proof.";
            case 6 -> "Machine Mutiny preview unlocks before the final Apex push.";
            default -> "Apex Scrapper record complete. Rebirth and Apex Trial open Limit Break.";
        };
        return switch (safe) {
            case 1 -> "Class route opens and grants one training point.";
            case 2 -> "The class loop gets stricter and clearer.";
            case 3 -> "Class identity proof becomes required.";
            case 4 -> "Class Trial becomes required.";
            case 5 -> "Advanced class behavior becomes required.";
            case 6 -> "Apex preparation begins.";
            default -> "Apex record complete. Rebirth and Apex Trial open Limit Break.";
        };
    }

    /**
     * The stage is clamped to 1..3, so stage 0 shows the first-stage text. These strings are
     * display text only; no rule in this class reads them.
     */
    public static String limitBreakPermanentLine(String classId, int stage) {
        int safeStage = Math.max(1, Math.min(LIMIT_BREAK_MAX, stage));
        if ("knight".equals(classId)) return switch (safeStage) {
            case 1 -> "Permanent: Oathguard can consume high Resolve to stop lethal damage, then grants a short shield.";
            case 2 -> "Permanent: Oathguard recovers faster and rewards clean guard pressure more heavily.";
            default -> "Permanent: Apex Oathguard converts absorbed pressure into larger counterburst windows.";
        };
        if ("titan".equals(classId)) return switch (safeStage) {
            case 1 -> "Permanent: Gritproof Frame starts Unstoppable Force with maximum Grit and stronger absorption.";
            case 2 -> "Permanent: Bastion Break restores Grit faster under pressure and adds short regeneration during Unstoppable Force.";
            default -> "Permanent: Catastrophe Frame converts stored Grit into larger counterbursts during the ultimate.";
        };
        if ("runeblade".equals(classId)) return switch (safeStage) {
            case 1 -> "Permanent: Crown Sigil starts Crown with maximum Runes and higher Resolve.";
            case 2 -> "Permanent: Aether Crown improves Spellcut payoff, Resolve recovery, and Rune cycling.";
            default -> "Permanent: Rune Sovereignty converts clean Rune spending into wider Aether burst pressure.";
        };
        if ("forgotten".equals(classId)) return switch (safeStage) {
            case 1 -> "Permanent: Grave Ward extends the Black Luna safety window and strengthens magic resistance.";
            case 2 -> "Permanent: Moonless Anchor improves regeneration, absorption, and low-movement control during the Gate.";
            default -> "Permanent: Eclipse Gate turns Black Luna into a larger survival and weakening field.";
        };
        if ("rogue".equals(classId)) return switch (safeStage) {
            case 1 -> "Permanent: Shadow Contract makes Knife Cloud safer to enter and improves exposed-target execution.";
            case 2 -> "Permanent: Bloodstep turns kill chains into stronger speed, mark duration, and slash payoff.";
            default -> "Permanent: Massacre Authority converts chained executions into larger shadow burst windows.";
        };
        if ("shade".equals(classId)) return switch (safeStage) {
            case 1 -> "Permanent: Umbral Contract makes Selected Atomization safer and strengthens marked projectile execution.";
            case 2 -> "Permanent: Eclipse Pursuit improves stealth speed, mark duration, and weakened-target payoff.";
            default -> "Permanent: Atomization Authority converts ranged executions into wider eclipse burst windows.";
        };
        if ("archer".equals(classId)) return switch (safeStage) {
            case 1 -> "Permanent: Deadeye Contract makes projectile marks and orbit arrows build pressure more reliably.";
            case 2 -> "Permanent: Starfall Quiver improves longshot payoff, arrow orbit duration, and airborne control.";
            default -> "Permanent: Heaven's Authority converts stacked orbit arrows into larger Starfall burst windows.";
        };
        if ("cardsharp".equals(classId)) return switch (safeStage) {
            case 1 -> "Permanent: Loaded Table starts Final Table with stronger chips, safer stakes, and better cashout pressure.";
            case 2 -> "Permanent: House Edge improves raise tempo, heat control, and jackpot reliability.";
            default -> "Permanent: All-In Authority pushes maximum stake and turns high-quality cashouts into heavier table bursts.";
        };
        if ("saint_knight".equals(classId)) return switch (safeStage) {
            case 1 -> "Permanent: Second Dawn adds emergency death-prevention coverage when the Domain is invoked.";
            case 2 -> "Permanent: Cathedral Current strengthens shields, healing, and protection for nearby allies.";
            default -> "Permanent: Miracle Authority expands the save window and turns emergency recovery into stronger aftermath protection.";
        };
        if ("apostle_of_mordred".equals(classId)) return switch (safeStage) {
            case 1 -> "Permanent: Black Scripture strengthens exposed-target pressure and makes Creedbreaker safer to enter.";
            case 2 -> "Permanent: Heresy Break improves low-health spell payoff and extends the vulnerable kill window.";
            default -> "Permanent: Creedbreaker Authority turns repeated Creedbreaker kills into heavier explosive pressure.";
        };
        if ("sinned".equals(classId)) return switch (safeStage) {
            case 1 -> "Permanent: Verdict Break starts the Seventh Gate with more Absolution and higher controlled Guilt.";
            case 2 -> "Permanent: Ordeal Crown rewards surviving high Guilt and Stains with stronger condemnation pressure.";
            default -> "Permanent: Sin Authority opens the gates harder, with maximum Absolution and harsher judgment bursts.";
        };
        if ("oni_slayer".equals(classId)) return switch (safeStage) {
            case 1 -> "Permanent: Demonbane Mark makes Red Verdict expose and punish cursed prey more reliably.";
            case 2 -> "Permanent: Blood-Moon Pursuit improves chase speed, mark duration, and weakened-target payoff.";
            default -> "Permanent: Crimson Verdict turns Oni kills into larger judgment bursts during the ultimate.";
        };
        if ("dragon_class_interface".equals(classId)) return switch (safeStage) {
            case 1 -> "Permanent: Breach Frame starts Continuity Breach with higher Chaos and safer Containment recovery.";
            case 2 -> "Permanent: Spine Lattice Override restores more Seals and reduces Strain after high-output control.";
            default -> "Permanent: DR-01 Authority opens near maximum output with stronger lightning and rupture control.";
        };
        if ("engineer".equals(classId)) return switch (safeStage) {
            case 1 -> "Permanent: Field Protocol strengthens Supply Cache, repair ticks, and defensive utility.";
            case 2 -> "Permanent: Salvage Network improves ally repair coverage and anti-machine weakening.";
            default -> "Permanent: Infrastructure Authority turns Supply Cache into a larger field-support command window.";
        };
        if ("warium_scrapper".equals(classId)) return switch (safeStage) {
            case 1 -> "Permanent: Hijack Protocol strengthens anti-Warium damage and machine weakening.";
            case 2 -> "Permanent: Scrap Network improves explosive resistance, salvage payoff, and exposed-target control.";
            default -> "Permanent: Override Authority turns Signal Hijack into a larger anti-machine lockdown.";
        };
        return "Permanent: class ceiling rises with a class-specific rule. No direct skill-point payout.";
    }

    /**
     * Classes without a branch here, forgotten among them, fall through to limitBreakStageRule
     * with the already clamped stage; that method has a forgotten case and a generic default.
     */
    public static String limitBreakActiveLine(String classId, int stage) {
        int safeStage = Math.max(1, Math.min(LIMIT_BREAK_MAX, stage));
        if ("knight".equals(classId)) return switch (safeStage) {
            case 1 -> "Active: Knight ultimate enters Oathguard Form with full Resolve, absorption, and stronger guard payoff.";
            case 2 -> "Active: Oathguard Form lasts longer and gives heavier defensive conversion.";
            default -> "Active: Apex Oathguard turns the form into a major survival and counter-pressure window.";
        };
        if ("titan".equals(classId)) return switch (safeStage) {
            case 1 -> "Active: Annihilation begins at full Grit, grants heavier absorption, and stamps stronger shockwaves.";
            case 2 -> "Active: Bastion Break sustains through regeneration and wider rupture pressure.";
            default -> "Active: Apex Titan turns the ultimate into an immovable catastrophe window with larger counterbursts.";
        };
        if ("runeblade".equals(classId)) return switch (safeStage) {
            case 1 -> "Active: Crown opens with max Runes, stronger Resolve, and safer Spellcut pressure.";
            case 2 -> "Active: Aether Crown adds sustain and keeps Rune spending from stalling mid-fight.";
            default -> "Active: Apex Runeblade turns Crown into a faster Rune storm with larger Aether bursts.";
        };
        if ("rogue".equals(classId)) return switch (safeStage) {
            case 1 -> "Active: Knife Cloud opens with stronger speed, invisibility, and exposed-target execution.";
            case 2 -> "Active: Bloodstep keeps chained kills moving and extends the slash field.";
            default -> "Active: Apex Rogue turns Knife Cloud into a silent massacre window with wider shadow cuts.";
        };
        if ("shade".equals(classId)) return switch (safeStage) {
            case 1 -> "Active: Selected Atomization opens with stronger invisibility, marks nearby targets, and rewards projectile execution.";
            case 2 -> "Active: Eclipse Pursuit keeps marks exposed longer and improves stealth firing speed.";
            default -> "Active: Apex Shade turns Atomization into a larger eclipse execution field.";
        };
        if ("archer".equals(classId)) return switch (safeStage) {
            case 1 -> "Active: Fantastic Undertale starts with stronger speed, mark pressure, and orbit-arrow buildup.";
            case 2 -> "Active: Starfall Quiver keeps orbit marks longer and rewards long-range shots harder.";
            default -> "Active: Apex Archer turns Fantastic Undertale into a larger Starfall convergence window.";
        };
        if ("cardsharp".equals(classId)) return switch (safeStage) {
            case 1 -> "Active: Final Table opens with extra chips, a stronger opening hand, and safer cashout pressure.";
            case 2 -> "Active: House Edge speeds up draws and raises while keeping marked enemies vulnerable longer.";
            default -> "Active: Apex Cardsharp turns Final Table into a maximum-stake jackpot window.";
        };
        if ("saint_knight".equals(classId)) return switch (safeStage) {
            case 1 -> "Active: Domain starts with Second Dawn, healing and shielding allies while granting death-prevention.";
            case 2 -> "Active: Cathedral Current extends stronger absorption, resistance, and emergency healing farther.";
            default -> "Active: Apex Saint turns the Domain into a larger miracle field with heavier aftermath protection.";
        };
        if ("apostle_of_mordred".equals(classId)) return switch (safeStage) {
            case 1 -> "Active: Creedbreaker starts with stronger cover and marks nearby targets for heresy execution.";
            case 2 -> "Active: Heresy Break keeps marked targets vulnerable longer and rewards chained spell kills.";
            default -> "Active: Apex Apostle turns the ultimate into a larger Creedbreaker burst window with harsher explosive aftermath.";
        };
        if ("sinned".equals(classId)) return switch (safeStage) {
            case 1 -> "Active: Seventh Gate opens with Absolution, high Guilt, resistance, and stronger condemnation pulses.";
            case 2 -> "Active: Ordeal Crown increases survival cover and makes high-Guilt combat pay out harder.";
            default -> "Active: Apex Sinned forces Sin Authority with maximum Absolution and stronger judgment bursts.";
        };
        if ("oni_slayer".equals(classId)) return switch (safeStage) {
            case 1 -> "Active: Red Verdict marks cursed prey, grants stronger chase speed, and opens with a wider slash burst.";
            case 2 -> "Active: Blood-Moon Pursuit keeps marks exposed longer and rewards chained kills harder.";
            default -> "Active: Apex Oni turns Red Verdict into a high-speed execution window with larger crimson shockwaves.";
        };
        if ("dragon_class_interface".equals(classId)) return switch (safeStage) {
            case 1 -> "Active: Continuity Breach opens with higher Chaos, restored Containment, and safer startup cover.";
            case 2 -> "Active: Spine Override reduces rupture debt while keeping Seals and high-output lightning online.";
            default -> "Active: Apex Corebound turns the breach into a maximum-output reactor storm with harsher field control.";
        };
        if ("engineer".equals(classId)) return switch (safeStage) {
            case 1 -> "Active: Supply Cache opens with stronger resistance, haste, and field repair support.";
            case 2 -> "Active: Salvage Network extends repair coverage and weakens armored or machine targets harder.";
            default -> "Active: Apex Engineer turns Supply Cache into a wider infrastructure field with stronger support pulses.";
        };
        if ("warium_scrapper".equals(classId)) return switch (safeStage) {
            case 1 -> "Active: Signal Hijack opens with stronger anti-machine purge and safer explosive resistance.";
            case 2 -> "Active: Scrap Network keeps enemies exposed longer and rewards Warium kills harder.";
            default -> "Active: Apex Scrapper turns the purge into a wide machine-mutiny lockdown.";
        };
        return limitBreakStageRule(classId, safeStage);
    }

    /**
     * Storage key per objective. Out-of-range indexes return the combat key, so the readers and
     * writers above check the range before calling.
     */
    public static String masteryObjectiveKey(int objective) {
        return switch (objective) {
            case MASTERY_OBJECTIVE_DEFENSE -> "masteryDefenseActions";
            case MASTERY_OBJECTIVE_SUPPORT -> "masterySupportActions";
            case MASTERY_OBJECTIVE_MECHANIC -> "masteryMechanicActions";
            case MASTERY_OBJECTIVE_ELITE_KILLS -> "masteryEliteKills";
            case MASTERY_OBJECTIVE_ULTIMATE -> "masteryUltimateUses";
            default -> "masteryCombatActions";
        };
    }

    /**
     * Writes 0 only for absent counters, leaving stored counts in place.
     */
    private void ensureMasteryObjectiveDefaults() {
        for (int i = 0; i < MASTERY_OBJECTIVE_COUNT; i++) {
            String key = masteryObjectiveKey(i);
            if (!tag.m_128441_(key)) tag.m_128405_(key, 0);
        }
    }

    /**
     * Caps each counter to 0..9999, the same cap addMasteryObjective applies, which keeps
     * masteryObjectiveTotal far from int overflow.
     */
    private void clampMasteryObjectiveCounts() {
        for (int i = 0; i < MASTERY_OBJECTIVE_COUNT; i++) {
            String key = masteryObjectiveKey(i);
            tag.m_128405_(key, Math.max(0, Math.min(9999, tag.m_128451_(key))));
        }
    }

    /**
     * A fresh compound starts with no trial, an end tick of 0 and zeroed counters, so
     * isMasteryTrialActive is false for it.
     */
    private void ensureMasteryTrialDefaults() {
        if (!tag.m_128441_("masteryTrialType")) tag.m_128405_("masteryTrialType", MASTERY_TRIAL_NONE);
        if (!tag.m_128441_("masteryTrialUntil")) tag.m_128356_("masteryTrialUntil", 0L);
        if (!tag.m_128441_("masteryTrialKills")) tag.m_128405_("masteryTrialKills", 0);
        if (!tag.m_128441_("masteryTrialEliteKills")) tag.m_128405_("masteryTrialEliteKills", 0);
        if (!tag.m_128441_("masteryTrialPrimaryActions")) tag.m_128405_("masteryTrialPrimaryActions", 0);
        if (!tag.m_128441_("masteryTrialUltimateUsed")) tag.m_128379_("masteryTrialUltimateUsed", false);
    }

    /**
     * An unknown stored type becomes NONE, which stops recording and completion for it. The three
     * counters are capped at 999 like the recorders, and masteryTrialUntil is only kept
     * non-negative, not compared with any current time.
     */
    private void clampMasteryTrialState() {
        int type = tag.m_128451_("masteryTrialType");
        if (type < 0 || type > MASTERY_TRIAL_APEX) type = MASTERY_TRIAL_NONE;
        tag.m_128405_("masteryTrialType", type);
        tag.m_128356_("masteryTrialUntil", Math.max(0L, tag.m_128454_("masteryTrialUntil")));
        tag.m_128405_("masteryTrialKills", Math.max(0, Math.min(999, tag.m_128451_("masteryTrialKills"))));
        tag.m_128405_("masteryTrialEliteKills", Math.max(0, Math.min(999, tag.m_128451_("masteryTrialEliteKills"))));
        tag.m_128405_("masteryTrialPrimaryActions", Math.max(0, Math.min(999, tag.m_128451_("masteryTrialPrimaryActions"))));
    }

    public void updateMasteryTrialFeats() {
        // Trial feats are granted only by completing a started timed trial.
    }

    /**
     * Returns empty once the class-trial feat is held. While a class trial is the stored type it
     * returns the progress line, checking the type but not whether the timer has run out;
     * otherwise it gives the first unmet start requirement, or the instruction to start.
     */
    public String classTrialBlockReason() {
        if (hasMasteryFeat(MASTERY_FEAT_CLASS_TRIAL)) return "";
        if (masteryTrialType() == MASTERY_TRIAL_CLASS) return masteryTrialProgressLine();
        String ready = classTrialStartBlockReason();
        if (!ready.isEmpty()) return ready;
        return "Start Class Trial from the Mastery tab.";
    }

    /**
     * Checks the rank-4 thresholds in order: score 8500, 3 feats, then min(4, the class's skill
     * count) unlocked skills, and reports the first that fails. The current rank is not compared,
     * so the trial can be started at rank 3, and clearing it then satisfies the feat rank 4 needs.
     */
    public String classTrialStartBlockReason() {
        if (!hasClass()) return "Select a class first.";
        int scoreReq = masteryScoreRequirement(4);
        if (masteryScore() < scoreReq) return "Need Mastery Score " + masteryScore() + "/" + scoreReq + ".";
        int featReq = masteryFeatRequirement(4);
        if (masteryFeatCount() < featReq) return "Need class feats " + masteryFeatCount() + "/" + featReq + ".";
        int skillReq = masterySkillUnlockRequirement(classId(), 4);
        int unlocked = unlockedSkillCount(classId());
        if (unlocked < skillReq) return "Unlock class skills " + unlocked + "/" + skillReq + ".";
        return "";
    }

    /**
     * Same shape as classTrialBlockReason for the apex trial: empty once cleared, progress while
     * it is the stored type, else the first missing start requirement.
     */
    public String apexTrialBlockReason() {
        if (hasMasteryFeat(MASTERY_FEAT_APEX_TRIAL)) return "";
        if (masteryTrialType() == MASTERY_TRIAL_APEX) return masteryTrialProgressLine();
        String ready = apexTrialStartBlockReason();
        if (!ready.isEmpty()) return ready;
        return "Start Apex Trial from the Mastery tab and use your ultimate during it.";
    }

    /**
     * Requires the class-trial feat, rank 7, score 25000, 5 feats and the last node of the class's
     * skill list (index size - 1) unlocked in the current cycle. A missing or empty class
     * definition blocks the trial outright.
     */
    public String apexTrialStartBlockReason() {
        if (!hasClass()) return "Select a class first.";
        if (!hasMasteryFeat(MASTERY_FEAT_CLASS_TRIAL)) return "Clear Class Trial first: " + classTrialBlockReason();
        if (classMasteryRank() < 7) return "Reach Mastery " + classMasteryRank() + "/7.";
        int scoreReq = masteryScoreRequirement(7);
        if (masteryScore() < scoreReq) return "Need Mastery Score " + masteryScore() + "/" + scoreReq + ".";
        int featReq = masteryFeatRequirement(7);
        if (masteryFeatCount() < featReq) return "Need class feats " + masteryFeatCount() + "/" + featReq + ".";
        RPGClassDefinition definition = RPGClasses.get(classId());
        if (definition == null || definition.skillKeys().isEmpty()) return "Class definition missing.";
        int finalIndex = definition.skillKeys().size() - 1;
        if (!isSkillUnlocked(classId(), finalIndex)) return "Unlock the final class node this cycle.";
        return "";
    }

    /**
     * Strict comparison: at now == masteryTrialUntil the trial no longer counts as active.
     */
    public boolean isMasteryTrialActive(long now) {
        return masteryTrialType() != MASTERY_TRIAL_NONE && masteryTrialUntil() > now;
    }

    /**
     * Rounds the remaining ticks up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2,
     * exactly 20 gives 1, and an inactive trial gives 0.
     */
    public int masteryTrialSecondsLeft(long now) {
        if (!isMasteryTrialActive(now)) return 0;
        return (int) Math.max(0L, (masteryTrialUntil() - now + 19L) / 20L);
    }

    /**
     * Order: no class, then any running trial of either type, then the per-type already-cleared
     * check before the requirement text. The empty string is the only result that lets
     * startMasteryTrial proceed; any other type number is rejected as unknown.
     */
    public String startMasteryTrialBlockReason(int type, long now) {
        if (!hasClass()) return "Select a class first.";
        if (isMasteryTrialActive(now)) return "Trial already active: " + masteryTrialProgressLine();
        if (type == MASTERY_TRIAL_CLASS) {
            if (hasMasteryFeat(MASTERY_FEAT_CLASS_TRIAL)) return "Class Trial already cleared.";
            return classTrialStartBlockReason();
        }
        if (type == MASTERY_TRIAL_APEX) {
            if (hasMasteryFeat(MASTERY_FEAT_APEX_TRIAL)) return "Apex Trial already cleared.";
            return apexTrialStartBlockReason();
        }
        return "Unknown trial type.";
    }

    /**
     * Checks the block reason itself, so callers need not check first. It starts from zeroed
     * counters and an end tick of now plus the class-specific length, e.g. a class trial started
     * at tick 1000 ends at tick 3400.
     */
    public boolean startMasteryTrial(int type, long now) {
        if (!startMasteryTrialBlockReason(type, now).isEmpty()) return false;
        tag.m_128405_("masteryTrialType", type);
        tag.m_128356_("masteryTrialUntil", now + masteryTrialDuration(classId(), type));
        tag.m_128405_("masteryTrialKills", 0);
        tag.m_128405_("masteryTrialEliteKills", 0);
        tag.m_128405_("masteryTrialPrimaryActions", 0);
        tag.m_128379_("masteryTrialUltimateUsed", false);
        return true;
    }

    /**
     * Resets type, end tick and all counters together so that no counter from an earlier trial
     * leaks into the next one.
     */
    public void clearMasteryTrial() {
        tag.m_128405_("masteryTrialType", MASTERY_TRIAL_NONE);
        tag.m_128356_("masteryTrialUntil", 0L);
        tag.m_128405_("masteryTrialKills", 0);
        tag.m_128405_("masteryTrialEliteKills", 0);
        tag.m_128405_("masteryTrialPrimaryActions", 0);
        tag.m_128379_("masteryTrialUltimateUsed", false);
    }

    /**
     * Only the class's primary objective credits the trial, except that combat-primary classes
     * also count elite kills. It checks that a trial type is stored, not the timer, and caps the
     * count at 999.
     */
    public void recordMasteryTrialObjective(int objective, int amount) {
        if (amount <= 0 || masteryTrialType() == MASTERY_TRIAL_NONE) return;
        int primary = primaryMasteryObjectiveForClass(classId());
        if (objective == primary || (primary == MASTERY_OBJECTIVE_COMBAT && objective == MASTERY_OBJECTIVE_ELITE_KILLS)) {
            tag.m_128405_("masteryTrialPrimaryActions", Math.max(0, Math.min(999, masteryTrialPrimaryActions() + amount)));
        }
    }

    /**
     * Every kill counts once toward kills, and an elite or boss kill also counts toward the elite
     * counter. Like the other recorders it checks only that a trial type is stored.
     */
    public void recordMasteryTrialKill(boolean eliteOrBoss) {
        if (masteryTrialType() == MASTERY_TRIAL_NONE) return;
        tag.m_128405_("masteryTrialKills", Math.max(0, Math.min(999, masteryTrialKills() + 1)));
        if (eliteOrBoss) {
            tag.m_128405_("masteryTrialEliteKills", Math.max(0, Math.min(999, masteryTrialEliteKills() + 1)));
        }
    }

    /**
     * Marks the ultimate as used, which apex trials require, and adds 2 primary actions. Example:
     * an archer apex trial needing 16 primary actions reaches its goal with 14 recorded actions
     * plus one ultimate.
     */
    public void recordMasteryTrialUltimate() {
        if (masteryTrialType() == MASTERY_TRIAL_NONE) return;
        tag.m_128379_("masteryTrialUltimateUsed", true);
        tag.m_128405_("masteryTrialPrimaryActions", Math.max(0, Math.min(999, masteryTrialPrimaryActions() + 2)));
    }

    /**
     * All four goals must hold: primary actions, kills and elite kills at or above their goals for
     * this class and type, and for apex trials the ultimate used. A goal of 0 is met at once. The
     * sinned apex trial always fails this check, so completeActiveMasteryTrial never finishes it.
     */
    public boolean masteryTrialCompletionReady() {
        int type = masteryTrialType();
        if (type != MASTERY_TRIAL_CLASS && type != MASTERY_TRIAL_APEX) return false;
        if ("sinned".equals(classId()) && type == MASTERY_TRIAL_APEX) return false;
        boolean primaryReady = masteryTrialPrimaryActions() >= masteryTrialPrimaryActionGoal(classId(), type);
        boolean killsReady = masteryTrialKills() >= masteryTrialKillGoal(classId(), type);
        boolean eliteReady = masteryTrialEliteKills() >= masteryTrialEliteGoal(classId(), type);
        boolean ultimateReady = type != MASTERY_TRIAL_APEX || masteryTrialUltimateUsed();
        return primaryReady && killsReady && eliteReady && ultimateReady;
    }

    /**
     * Returns NONE (0) when not ready. Otherwise it grants the matching trial feat, adds the score
     * reward through addMasteryScore, which may pay skill points, clears the trial and returns the
     * cleared type; the type is read before clearMasteryTrial zeroes it. The timer is not
     * consulted.
     */
    public int completeActiveMasteryTrial() {
        if (!masteryTrialCompletionReady()) return MASTERY_TRIAL_NONE;
        int type = masteryTrialType();
        if (type == MASTERY_TRIAL_CLASS) {
            grantMasteryFeat(MASTERY_FEAT_CLASS_TRIAL);
            addMasteryScore(masteryTrialScoreReward(classId(), type));
        } else if (type == MASTERY_TRIAL_APEX) {
            grantMasteryFeat(MASTERY_FEAT_APEX_TRIAL);
            addMasteryScore(masteryTrialScoreReward(classId(), type));
        }
        clearMasteryTrial();
        return type;
    }

    /**
     * Instance form that fills the static builder from the stored class and trial fields.
     */
    public String masteryTrialProgressLine() {
        return masteryTrialProgressLine(classId(), masteryTrialType(), masteryTrialPrimaryActions(), masteryTrialKills(), masteryTrialEliteKills(), masteryTrialUltimateUsed());
    }

    /**
     * Builds text such as "Class Trial: Defense 3/8 • kills 1/2" for a knight, or "Apex Trial:
     * ultimate needed • Deadeye 5/16 • kills 2/7 • elite 0/1" for an archer. Segments whose goal
     * is 0 are left out, and the sinned apex trial gets its own survival wording with no goals.
     */
    public static String masteryTrialProgressLine(String classId, int type, int primaryActions, int kills, int eliteKills, boolean ultimateUsed) {
        if (type != MASTERY_TRIAL_CLASS && type != MASTERY_TRIAL_APEX) return "No trial active.";
        StringBuilder builder = new StringBuilder();
        builder.append(masteryTrialName(type)).append(": ");
        if ("sinned".equals(classId) && type == MASTERY_TRIAL_APEX) {
            builder.append("ultimate ").append(ultimateUsed ? "ready" : "needed").append(" \u2022 ");
            builder.append("survive the ordeal surge");
            if (primaryActions > 0) builder.append(" \u2022 Ordeal actions ").append(primaryActions);
            return builder.toString();
        }
        if (type == MASTERY_TRIAL_APEX) {
            builder.append("ultimate ").append(ultimateUsed ? "ready" : "needed").append(" \u2022 ");
        }
        // The goal shown is the same value masteryTrialCompletionReady compares against, so the
        // displayed fraction reaching its denominator means that part is met.
        builder.append(masteryTrialPrimaryLabel(classId)).append(" ").append(primaryActions).append("/")
                .append(masteryTrialPrimaryActionGoal(classId, type));
        int killGoal = masteryTrialKillGoal(classId, type);
        if (killGoal > 0) builder.append(" \u2022 kills ").append(kills).append("/").append(killGoal);
        int eliteGoal = masteryTrialEliteGoal(classId, type);
        if (eliteGoal > 0) builder.append(" \u2022 elite ").append(eliteKills).append("/").append(eliteGoal);
        return builder.toString();
    }

    /**
     * Any type other than the two trial values reads as "No trial".
     */
    public static String masteryTrialName(int type) {
        return type == MASTERY_TRIAL_APEX ? "Apex Trial" : type == MASTERY_TRIAL_CLASS ? "Class Trial" : "No trial";
    }

    /**
     * Overloads without a class id evaluate as the id "none", which takes the combat-primary
     * defaults and none of the class-specific exceptions.
     */
    public static int masteryTrialDuration(int type) { return masteryTrialDuration("none", type); }
    /**
     * Only the sinned apex trial differs from the type defaults: it lasts 2400 ticks instead of
     * 3600.
     */
    public static int masteryTrialDuration(String classId, int type) {
        if ("sinned".equals(classId) && type == MASTERY_TRIAL_APEX) return SINNED_APEX_SURVIVAL_TRIAL_DURATION;
        return type == MASTERY_TRIAL_APEX ? MASTERY_APEX_TRIAL_DURATION : MASTERY_CLASS_TRIAL_DURATION;
    }
    public static int masteryTrialPrimaryActionGoal(int type) { return masteryTrialPrimaryActionGoal("none", type); }
    /**
     * Goals per primary objective as class/apex: defense 8/14, support 10/16, mechanic 8/13,
     * combat and anything else 10/16. The sinned apex trial has no action goal.
     */
    public static int masteryTrialPrimaryActionGoal(String classId, int type) {
        if ("sinned".equals(classId) && type == MASTERY_TRIAL_APEX) return 0;
        int primary = primaryMasteryObjectiveForClass(classId);
        boolean apex = type == MASTERY_TRIAL_APEX;
        return switch (primary) {
            case MASTERY_OBJECTIVE_DEFENSE -> apex ? 14 : 8;
            case MASTERY_OBJECTIVE_SUPPORT -> apex ? 16 : 10;
            case MASTERY_OBJECTIVE_MECHANIC -> apex ? 13 : 8;
            default -> apex ? 16 : 10;
        };
    }
    public static int masteryTrialKillGoal(int type) { return masteryTrialKillGoal("none", type); }
    /**
     * Defense and mechanic classes need 2 or 4 kills and combat classes 4 or 7, for class and apex
     * trials respectively.
     */
    public static int masteryTrialKillGoal(String classId, int type) {
        if ("sinned".equals(classId) && type == MASTERY_TRIAL_APEX) return 0;
        // Saint Knight and Engineer trials have no kill goal.
        if ("saint_knight".equals(classId) || "engineer".equals(classId)) return 0;
        int primary = primaryMasteryObjectiveForClass(classId);
        boolean apex = type == MASTERY_TRIAL_APEX;
        return switch (primary) {
            case MASTERY_OBJECTIVE_DEFENSE -> apex ? 4 : 2;
            case MASTERY_OBJECTIVE_MECHANIC -> apex ? 4 : 2;
            default -> apex ? 7 : 4;
        };
    }
    public static int masteryTrialEliteGoal(int type) { return masteryTrialEliteGoal("none", type); }
    /**
     * Class trials never need an elite or boss kill; apex trials need exactly one unless the class
     * is excused below.
     */
    public static int masteryTrialEliteGoal(String classId, int type) {
        if (type != MASTERY_TRIAL_APEX) return 0;
        // Sinned, Saint Knight and Engineer apex trials need no elite or boss kill.
        if ("sinned".equals(classId) || "saint_knight".equals(classId) || "engineer".equals(classId)) return 0;
        return 1;
    }
    /**
     * A class trial pays 360 and an apex trial 640, plus 40 or 80 for support- or mechanic-primary
     * classes: a cardsharp apex trial pays 720, a rogue class trial 360.
     */
    public static int masteryTrialScoreReward(String classId, int type) {
        int base = type == MASTERY_TRIAL_APEX ? 640 : 360;
        int primary = primaryMasteryObjectiveForClass(classId);
        if (primary == MASTERY_OBJECTIVE_SUPPORT || primary == MASTERY_OBJECTIVE_MECHANIC) base += type == MASTERY_TRIAL_APEX ? 80 : 40;
        return base;
    }
    /**
     * Short label used in the trial progress and rule lines; unnamed classes fall back to their
     * primary objective's name.
     */
    public static String masteryTrialPrimaryLabel(String classId) {
        if ("titan".equals(classId)) return "Grit";
        if ("runeblade".equals(classId)) return "Rune";
        if ("forgotten".equals(classId)) return "Luna";
        if ("saint_knight".equals(classId)) return "Mercy";
        if ("apostle_of_mordred".equals(classId)) return "Heresy";
        if ("sinned".equals(classId)) return "Ordeal";
        if ("oni_slayer".equals(classId)) return "Verdict";
        if ("dragon_class_interface".equals(classId)) return "Containment";
        if ("cardsharp".equals(classId)) return "Table";
        if ("rogue".equals(classId)) return "Execution";
        if ("shade".equals(classId)) return "Eclipse";
        if ("archer".equals(classId)) return "Deadeye";
        if ("engineer".equals(classId)) return "Engineering";
        if ("warium_scrapper".equals(classId)) return "Hijack";
        return switch (primaryMasteryObjectiveForClass(classId)) {
            case MASTERY_OBJECTIVE_DEFENSE -> "Defense";
            case MASTERY_OBJECTIVE_SUPPORT -> "Support";
            case MASTERY_OBJECTIVE_MECHANIC -> "Class mechanic";
            default -> "Combat";
        };
    }
    /**
     * Describes the trial from the same goal and duration methods the completion check uses,
     * adding each clause only for a goal above 0. Example: titan apex gives "Use Annihilation,
     * then absorb pressure for 14 Grit checks, crush 4 enemies, break 1 elite/boss in 180s."
     */
    public static String masteryTrialRuleLine(String classId, int type) {
        if (type != MASTERY_TRIAL_CLASS && type != MASTERY_TRIAL_APEX) return "No active trial.";
        if ("titan".equals(classId)) {
            StringBuilder titan = new StringBuilder();
            if (type == MASTERY_TRIAL_APEX) titan.append("Use Annihilation, then ");
            titan.append("absorb pressure for ").append(masteryTrialPrimaryActionGoal(classId, type)).append(" Grit checks");
            int kills = masteryTrialKillGoal(classId, type);
            if (kills > 0) titan.append(", crush ").append(kills).append(" enemies");
            int elites = masteryTrialEliteGoal(classId, type);
            if (elites > 0) titan.append(", break ").append(elites).append(" elite/boss");
            titan.append(" in ").append(masteryTrialDuration(classId, type) / 20).append("s.");
            return titan.toString();
        }
        if ("runeblade".equals(classId)) {
            StringBuilder rune = new StringBuilder();
            if (type == MASTERY_TRIAL_APEX) rune.append("Use Crown, then ");
            rune.append("weave ").append(masteryTrialPrimaryActionGoal(classId, type)).append(" Rune actions");
            int kills = masteryTrialKillGoal(classId, type);
            if (kills > 0) rune.append(", spellcut ").append(kills).append(" enemies");
            int elites = masteryTrialEliteGoal(classId, type);
            if (elites > 0) rune.append(", riposte ").append(elites).append(" elite/boss");
            rune.append(" in ").append(masteryTrialDuration(classId, type) / 20).append("s.");
            return rune.toString();
        }
        if ("rogue".equals(classId)) {
            StringBuilder rogue = new StringBuilder();
            if (type == MASTERY_TRIAL_APEX) rogue.append("Use Knife Cloud, then ");
            rogue.append("execute weakened targets for ").append(masteryTrialPrimaryActionGoal(classId, type)).append(" Execution actions");
            int kills = masteryTrialKillGoal(classId, type);
            if (kills > 0) rogue.append(", chain ").append(kills).append(" kills");
            int elites = masteryTrialEliteGoal(classId, type);
            if (elites > 0) rogue.append(", assassinate ").append(elites).append(" elite/boss");
            rogue.append(" in ").append(masteryTrialDuration(classId, type) / 20).append("s.");
            return rogue.toString();
        }
        if ("shade".equals(classId)) {
            StringBuilder shade = new StringBuilder();
            if (type == MASTERY_TRIAL_APEX) shade.append("Use Selected Atomization, then ");
            shade.append("land marked shots for ").append(masteryTrialPrimaryActionGoal(classId, type)).append(" Eclipse actions");
            int kills = masteryTrialKillGoal(classId, type);
            if (kills > 0) shade.append(", erase ").append(kills).append(" enemies");
            int elites = masteryTrialEliteGoal(classId, type);
            if (elites > 0) shade.append(", isolate ").append(elites).append(" elite/boss");
            shade.append(" in ").append(masteryTrialDuration(classId, type) / 20).append("s.");
            return shade.toString();
        }
        if ("archer".equals(classId)) {
            StringBuilder archer = new StringBuilder();
            if (type == MASTERY_TRIAL_APEX) archer.append("Use Fantastic Undertale, then ");
            archer.append("land longshots for ").append(masteryTrialPrimaryActionGoal(classId, type)).append(" Deadeye actions");
            int kills = masteryTrialKillGoal(classId, type);
            if (kills > 0) archer.append(", pin ").append(kills).append(" enemies");
            int elites = masteryTrialEliteGoal(classId, type);
            if (elites > 0) archer.append(", converge on ").append(elites).append(" elite/boss");
            archer.append(" in ").append(masteryTrialDuration(classId, type) / 20).append("s.");
            return archer.toString();
        }
        // The saint knight and engineer branches leave out kill and elite clauses, matching their
        // goals of 0.
        if ("saint_knight".equals(classId)) {
            StringBuilder saint = new StringBuilder();
            if (type == MASTERY_TRIAL_APEX) saint.append("Use Domain, then ");
            saint.append("restore wounded anchors for ").append(masteryTrialPrimaryActionGoal(classId, type)).append(" Mercy actions");
            saint.append(" in ").append(masteryTrialDuration(classId, type) / 20).append("s.");
            return saint.toString();
        }
        if ("apostle_of_mordred".equals(classId)) {
            StringBuilder apostle = new StringBuilder();
            if (type == MASTERY_TRIAL_APEX) apostle.append("Use Creedbreaker, then ");
            apostle.append("burn exposed enemies for ").append(masteryTrialPrimaryActionGoal(classId, type)).append(" Heresy actions");
            int kills = masteryTrialKillGoal(classId, type);
            if (kills > 0) apostle.append(", claim ").append(kills).append(" kills");
            int elites = masteryTrialEliteGoal(classId, type);
            if (elites > 0) apostle.append(", break ").append(elites).append(" elite/boss");
            apostle.append(" in ").append(masteryTrialDuration(classId, type) / 20).append("s.");
            return apostle.toString();
        }
        if ("sinned".equals(classId)) {
            // Fixed text; its 120s matches SINNED_APEX_SURVIVAL_TRIAL_DURATION, 2400 ticks divided
            // by 20.
            if (type == MASTERY_TRIAL_APEX) return "Use Seventh Gate, then survive 120s as Remembrance, Litany, Covet, Craven, and Fool stack over time.";
            StringBuilder sinned = new StringBuilder();
            sinned.append("survive judgment for ").append(masteryTrialPrimaryActionGoal(classId, type)).append(" Ordeal actions");
            int kills = masteryTrialKillGoal(classId, type);
            if (kills > 0) sinned.append(", condemn ").append(kills).append(" enemies");
            int elites = masteryTrialEliteGoal(classId, type);
            if (elites > 0) sinned.append(", sentence ").append(elites).append(" elite/boss");
            sinned.append(" in ").append(masteryTrialDuration(classId, type) / 20).append("s.");
            return sinned.toString();
        }
        if ("oni_slayer".equals(classId)) {
            StringBuilder oni = new StringBuilder();
            if (type == MASTERY_TRIAL_APEX) oni.append("Use Red Verdict, then ");
            oni.append("hunt cursed prey for ").append(masteryTrialPrimaryActionGoal(classId, type)).append(" Verdict actions");
            int kills = masteryTrialKillGoal(classId, type);
            if (kills > 0) oni.append(", execute ").append(kills).append(" enemies");
            int elites = masteryTrialEliteGoal(classId, type);
            if (elites > 0) oni.append(", cut down ").append(elites).append(" elite/boss");
            oni.append(" in ").append(masteryTrialDuration(classId, type) / 20).append("s.");
            return oni.toString();
        }
        if ("dragon_class_interface".equals(classId)) {
            StringBuilder core = new StringBuilder();
            if (type == MASTERY_TRIAL_APEX) core.append("Use Continuity Breach, then ");
            core.append("stabilize the reactor for ").append(masteryTrialPrimaryActionGoal(classId, type)).append(" Containment actions");
            int kills = masteryTrialKillGoal(classId, type);
            if (kills > 0) core.append(", rupture ").append(kills).append(" enemies");
            int elites = masteryTrialEliteGoal(classId, type);
            if (elites > 0) core.append(", contain ").append(elites).append(" elite/boss");
            core.append(" in ").append(masteryTrialDuration(classId, type) / 20).append("s.");
            return core.toString();
        }
        if ("cardsharp".equals(classId)) {
            StringBuilder card = new StringBuilder();
            if (type == MASTERY_TRIAL_APEX) card.append("Use Final Table, then ");
            card.append("cash out the table for ").append(masteryTrialPrimaryActionGoal(classId, type)).append(" Table actions");
            int kills = masteryTrialKillGoal(classId, type);
            if (kills > 0) card.append(", mark and clear ").append(kills).append(" enemies");
            int elites = masteryTrialEliteGoal(classId, type);
            if (elites > 0) card.append(", break ").append(elites).append(" elite/boss");
            card.append(" in ").append(masteryTrialDuration(classId, type) / 20).append("s.");
            return card.toString();
        }
        if ("engineer".equals(classId)) {
            StringBuilder engineer = new StringBuilder();
            if (type == MASTERY_TRIAL_APEX) engineer.append("Use Supply Cache, then ");
            engineer.append("keep the field running for ").append(masteryTrialPrimaryActionGoal(classId, type)).append(" Engineering actions");
            engineer.append(" in ").append(masteryTrialDuration(classId, type) / 20).append("s.");
            return engineer.toString();
        }
        if ("warium_scrapper".equals(classId)) {
            StringBuilder scrap = new StringBuilder();
            if (type == MASTERY_TRIAL_APEX) scrap.append("Use Signal Hijack, then ");
            scrap.append("break hostile machinery for ").append(masteryTrialPrimaryActionGoal(classId, type)).append(" Hijack actions");
            int kills = masteryTrialKillGoal(classId, type);
            if (kills > 0) scrap.append(", scrap ").append(kills).append(" enemies");
            int elites = masteryTrialEliteGoal(classId, type);
            if (elites > 0) scrap.append(", override ").append(elites).append(" elite/boss");
            scrap.append(" in ").append(masteryTrialDuration(classId, type) / 20).append("s.");
            return scrap.toString();
        }
        // Generic fallback, e.g. a knight class trial reads "gain 8 Defense actions, 2 kills in
        // 120s."
        StringBuilder builder = new StringBuilder();
        if (type == MASTERY_TRIAL_APEX) builder.append("Use ultimate, then ");
        builder.append("gain ").append(masteryTrialPrimaryActionGoal(classId, type)).append(" ").append(masteryTrialPrimaryLabel(classId)).append(" actions");
        int kills = masteryTrialKillGoal(classId, type);
        if (kills > 0) builder.append(", ").append(kills).append(" kills");
        int elites = masteryTrialEliteGoal(classId, type);
        if (elites > 0) builder.append(", ").append(elites).append(" elite/boss");
        builder.append(" in ").append(masteryTrialDuration(classId, type) / 20).append("s.");
        return builder.toString();
    }

    /**
     * These setters only keep values non-negative; skill and attribute points have no upper cap.
     */
    public void setClassSkillPoints(int amount) { tag.m_128405_("classSkillPoints", Math.max(0, amount)); }
    public void setUniversalAttributePoints(int amount) { tag.m_128405_("universalAttributePoints", Math.max(0, amount)); }
    public void setRebirths(int amount) { tag.m_128405_("rebirths", Math.max(0, amount)); }
    /**
     * Clamps to 0..3 directly and skips limitBreakBlockReason, so it sets the stage without the
     * rebirth or score requirements.
     */
    public void setLimitBreak(int amount) { tag.m_128405_("limitBreak", Math.max(0, Math.min(3, amount))); }
    /**
     * Unbounded increment with no eligibility check; rebirthClass calls it only after
     * canRebirthClass passes.
     */
    public void incrementRebirths() { tag.m_128405_("rebirths", rebirths() + 1); }

    /**
     * Unknown names are ignored; known ones are clamped to 0..10 without spending points.
     */
    public void setAttributeLevel(String attr, int level) {
        if (!isValidAttribute(attr)) return;
        tag.m_128405_(attrKey(attr), Math.max(0, Math.min(MAX_ATTRIBUTE_LEVEL, level)));
    }

    /**
     * Spends one universal point for one level and fails without change for an unknown name, a
     * level already at 10 or no points. Example: 2 points at level 9 gives level 10 with 1 point
     * left, and the next call fails on the cap.
     */
    public boolean spendAttributePoint(String attr) {
        if (!isValidAttribute(attr)) return false;
        int current = attributeLevel(attr);
        if (current >= MAX_ATTRIBUTE_LEVEL) return false;
        if (universalAttributePoints() <= 0) return false;
        tag.m_128405_(attrKey(attr), current + 1);
        tag.m_128405_("universalAttributePoints", universalAttributePoints() - 1);
        return true;
    }

    /**
     * The add helpers accept negative deltas and skip only zero, while the consume helpers ignore
     * zero or negative amounts, so a consume can never raise a value.
     */
    public void addResolve(int amount) {
        if (amount == 0) return;
        setResolve(resolve() + amount);
    }

    public void consumeResolve(int amount) {
        if (amount <= 0) return;
        setResolve(resolve() - amount);
    }

    public void addRune(int amount) {
        if (amount == 0) return;
        setRunes(runes() + amount);
    }

    public void consumeRune(int amount) {
        if (amount <= 0) return;
        setRunes(runes() - amount);
    }

    /**
     * Routes through the clamping setter, so credits stay within 0..240 whatever the delta.
     */
    public void addCardsharpCredits(int amount) {
        if (amount == 0) return;
        setCardsharpCredits(cardsharpCredits() + amount);
    }

    public void addCardsharpHeat(int amount) {
        if (amount == 0) return;
        setCardsharpHeat(cardsharpHeat() + amount);
    }

    public void addCoreStrain(int amount) {
        if (amount == 0) return;
        setCoreStrain(coreStrain() + amount);
    }

    /**
     * Both step one Seal through setCoreSeals, so cracking at 0 stays 0 and restoring at 3 stays
     * 3.
     */
    public void crackCoreSeal() { setCoreSeals(coreSeals() - 1); }
    public void restoreCoreSeal() { setCoreSeals(coreSeals() + 1); }

    /**
     * Restores Corebound to its starting state: Chaos 0, full Containment and Seals, no Limiter or
     * Strain, timers and action cooldowns cleared. The ultimate end tick is pulled down to now
     * when it lies in the future, e.g. active until 500 at now 300 becomes 300, which ends it
     * because isUltimateActive needs now < end; an earlier end tick is kept.
     */
    public void resetCoreboundRuntime(long now) {
        setCoreChaos(0);
        setCoreContainment(CORE_CONTAINMENT_MAX);
        setCoreSeals(CORE_SEALS_MAX);
        setCoreLimiter(0);
        setCoreStrain(0);
        setCoreMeltdownUntil(0L);
        setCoreLastInterfaceUntil(0L);
        resetCoreboundActionCooldowns();
        setUltimateActiveUntil(Math.min(ultimateActiveUntil(), now));
    }

    /**
     * Zeroes every Corebound action-ready tick, making all those actions available at once;
     * clearClass and the rebirth reset reuse it.
     */
    public void resetCoreboundActionCooldowns() {
        setCoreLimiterReady(0L);
        setCoreClampReady(0L);
        setCoreReinsertReady(0L);
        setCoreRadiusStepReady(0L);
        setCoreManualOverrideReady(0L);
    }

    /**
     * Hand size capped at 5 even if the stored string holds more entries.
     */
    public int cardsharpHandCount() {
        return Math.min(5, countCsv(cardsharpHandCsv()));
    }

    /**
     * Counts non-blank pieces: "A,,B" gives 2, while a blank string or null gives 0.
     */
    private static int countCsv(String csv) {
        if (csv == null || csv.isBlank()) return 0;
        int count = 0;
        for (String value : csv.split(",")) if (!value.isBlank()) count++;
        return count;
    }

    /**
     * Appends one card when the hand has fewer than 5; the write goes through setCardsharpHandCsv,
     * so the streak follows the new hand size.
     */
    public boolean addCardsharpCard(String card) {
        if (card == null || card.isBlank() || cardsharpHandCount() >= 5) return false;
        String current = cardsharpHandCsv();
        setCardsharpHandCsv(current == null || current.isBlank() ? card : current + "," + card);
        return true;
    }

    /**
     * Goes through the hand setter, so the streak drops to 0 with the hand.
     */
    public void clearCardsharpHand() {
        setCardsharpHandCsv("");
    }

    /**
     * Drops the final split piece and rebuilds the rest without blank entries. String.split
     * discards trailing empty pieces, so "A,B," becomes "A", and "A,,B" also becomes "A".
     */
    public void removeLastCardsharpCard() {
        String current = cardsharpHandCsv();
        if (current == null || current.isBlank()) return;
        String[] cards = current.split(",");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < cards.length - 1; i++) {
            if (cards[i].isBlank()) continue;
            if (builder.length() > 0) builder.append(",");
            builder.append(cards[i]);
        }
        setCardsharpHandCsv(builder.toString());
    }

    /**
     * Chaos clamps to 0..175 and Containment to 0..120 through their setters.
     */
    public void addCoreChaos(int amount) {
        if (amount == 0) return;
        setCoreChaos(coreChaos() + amount);
    }

    public void addCoreContainment(int amount) {
        if (amount == 0) return;
        setCoreContainment(coreContainment() + amount);
    }

    public void addTitanGrit(int amount) {
        if (amount == 0) return;
        setTitanGrit(titanGrit() + amount);
    }

    public void consumeTitanGrit(int amount) {
        if (amount <= 0) return;
        setTitanGrit(titanGrit() - amount);
    }

    /**
     * Resets everything tied to the current class: id, timers, trial, all class resources, rank,
     * score, feats, grant tier, objective counters, class skill points, the unlocked skill list,
     * limit break and rebirths. It keeps attributes and universal points, field study values and
     * lists, dragon access and lineage flags. The cardsharp ruleset is stamped with the current
     * version so ensureDefaults does not reset the table again.
     */
    public void clearClass() {
        tag.m_128359_("classId", "none");
        tag.m_128379_("selectedOnce", false);
        tag.m_128356_("ultimateCooldownUntil", 0L);
        tag.m_128356_("ultimateActiveUntil", 0L);
        tag.m_128356_("titanUltimateUntil", 0L);
        clearMasteryTrial();
        tag.m_128405_("titanGrit", 0);
        tag.m_128405_("resolve", 0);
        tag.m_128405_("runes", 0);
        tag.m_128405_("cardsharpCredits", 0);
        tag.m_128405_("cardsharpStreak", 0);
        tag.m_128359_("cardsharpHand", "");
        tag.m_128359_("cardsharpDeck", "");
        tag.m_128405_("cardsharpHeat", 0);
        tag.m_128405_("cardsharpStake", 0);
        tag.m_128405_("cardsharpRuleset", CARDSHARP_RULESET_VERSION);
        tag.m_128405_("coreChaos", 0);
        tag.m_128405_("coreContainment", CORE_CONTAINMENT_MAX);
        tag.m_128405_("coreSeals", CORE_SEALS_MAX);
        tag.m_128405_("coreLimiter", 0);
        tag.m_128405_("coreStrain", 0);
        tag.m_128356_("coreMeltdownUntil", 0L);
        tag.m_128356_("coreLastInterfaceUntil", 0L);
        resetCoreboundActionCooldowns();
        tag.m_128405_("sinnedGuilt", 0);
        tag.m_128405_("sinnedAbsolution", 0);
        tag.m_128405_("sinnedStains", 0);
        tag.m_128359_("sinnedActiveOrdeal", "");
        tag.m_128356_("sinnedOrdealUntil", 0L);
        tag.m_128405_("sinnedGateLocks", 0);
        tag.m_128405_("classMasteryRank", 0);
        tag.m_128405_("masteryScore", 0);
        tag.m_128405_("masteryFeatMask", 0);
        tag.m_128405_("masteryPointGrantTier", 0);
        for (int i = 0; i < MASTERY_OBJECTIVE_COUNT; i++) tag.m_128405_(masteryObjectiveKey(i), 0);
        clearMasteryTrial();
        tag.m_128405_("classSkillPoints", 0);
        tag.m_128365_("unlockedSkills", new ListTag());
        tag.m_128405_("limitBreak", 0);
        tag.m_128405_("rebirths", 0);
    }

    /**
     * Grants dragon access when that id is given, then sets the class with no selection checks;
     * selectedOnce is forced true afterwards, even for "none", which setClassId alone would mark
     * false.
     */
    public void debugSetClass(String classId) {
        if ("dragon_class_interface".equals(classId)) grantDragonClassAccess();
        setClassId(classId);
        tag.m_128379_("selectedOnce", true);
    }

    /**
     * The stored id "none" is the only value meaning no class; any other string counts as a class
     * here.
     */
    public boolean hasClass() { return !"none".equals(classId()); }
    /**
     * Calls equals on the argument, so a null id throws NullPointerException.
     */
    public boolean isClass(String id) { return id.equals(classId()); }
    public boolean isTitan() { return "titan".equals(classId()); }
    /**
     * The end tick itself is exclusive: at now == ultimateActiveUntil the ultimate is already
     * over.
     */
    public boolean isUltimateActive(long now) { return now < ultimateActiveUntil(); }
    /**
     * Looks up the exact key "classId:index"; keys of other classes share the list but never
     * match.
     */
    public boolean isSkillUnlocked(String classId, int index) { return contains(tag.m_128437_("unlockedSkills", 8), skillKey(classId, index)); }

    /**
     * Checks in order: the class must be the current one, the skill not yet owned, the index
     * non-negative, enough points for skillCost, rank at least masteryRequirement(index) except
     * for doomed, a limit break for Corebound index 8, then the tree prerequisites. Example: index
     * 5 costs 2 points and needs rank 4.
     */
    public boolean canUnlockSkill(String classId, int index) {
        if (!classId().equals(classId)) return false;
        if (isSkillUnlocked(classId, index)) return false;
        if (index < 0) return false;
        if (classSkillPoints() < skillCost(classId, index)) return false;
        if (!"doomed".equals(classId) && classMasteryRank() < masteryRequirement(index)) return false;
        if ("dragon_class_interface".equals(classId) && index == 8 && limitBreak() < 1) return false;
        if (!skillPrerequisitesMet(classId, index)) return false;
        return true;
    }

    /**
     * Corebound is a straight chain where index n needs n - 1. Apostle of Mordred has a hub: 1..8
     * each need only 0, and 9 needs 0 plus any 3 of 1..8; its other indexes and every other class
     * use parentSkillIndex, giving the branches 0-1-3-5-7-9 and 0-2-4-6-8-10.
     */
    public boolean skillPrerequisitesMet(String classId, int index) {
        if (index <= 0) return true;
        if ("dragon_class_interface".equals(classId)) return isSkillUnlocked(classId, index - 1);
        if ("apostle_of_mordred".equals(classId)) {
            if (index >= 1 && index <= 8) return isSkillUnlocked(classId, 0);
            if (index == 9) {
                int scriptures = 0;
                for (int i = 1; i <= 8; i++) if (isSkillUnlocked(classId, i)) scriptures++;
                return isSkillUnlocked(classId, 0) && scriptures >= 3;
            }
        }
        return isSkillUnlocked(classId, parentSkillIndex(index));
    }

    /**
     * After canUnlockSkill passes it appends the key, pays skillCost, and adds score 80 + 12 ×
     * index (index 5 gives 140) plus one mechanic objective. Feats follow from this class's skill
     * count (1 and 3 skills) and from class-specific depth: Corebound index 7+, Sinned 6+,
     * Engineer or Warium Scrapper 4+.
     */
    public boolean unlockSkill(String classId, int index) {
        if (!canUnlockSkill(classId, index)) return false;
        ListTag list = tag.m_128437_("unlockedSkills", 8);
        list.add(StringTag.m_129297_(skillKey(classId, index)));
        tag.m_128365_("unlockedSkills", list);
        tag.m_128405_("classSkillPoints", Math.max(0, classSkillPoints() - skillCost(classId, index)));
        addMasteryScore(80 + index * 12);
        addMasteryObjective(MASTERY_OBJECTIVE_MECHANIC, 1);
        // Counts only this class's keys, so keys of another class left in the list do not count
        // toward the 1- and 3-skill feats.
        int unlockedNow = unlockedSkillCount(classId);
        if (unlockedNow >= 1) grantMasteryFeat(MASTERY_FEAT_FIRST_SKILL);
        if (unlockedNow >= 3) grantMasteryFeat(MASTERY_FEAT_THREE_SKILLS);
        if ("dragon_class_interface".equals(classId) && index >= 7) grantMasteryFeat(MASTERY_FEAT_COREBOUND_CONTROL);
        if ("sinned".equals(classId) && index >= 6) grantMasteryFeat(MASTERY_FEAT_SINNED_ORDEAL);
        if (("engineer".equals(classId) || "warium_scrapper".equals(classId)) && index >= 4) grantMasteryFeat(MASTERY_FEAT_ENGINEER_UTILITY);
        return true;
    }

    /**
     * Counts keys starting with the id plus a colon, so an id that is a prefix of another (say "a"
     * and "ab") does not pick up the other's keys.
     */
    public int unlockedSkillCount(String classId) {
        int count = 0;
        ListTag list = tag.m_128437_("unlockedSkills", 8);
        String prefix = classId + ":";
        for (int i = 0; i < list.size(); i++) {
            if (list.m_128778_(i).startsWith(prefix)) count++;
        }
        return count;
    }

    /**
     * Claimable exactly when no block reason is returned.
     */
    public boolean canClaimNextMasteryStage() { return nextMasteryBlockReason().isEmpty(); }

    /**
     * Returns the first unmet requirement for rank + 1 in this order: score, feats, unlocked
     * skills, total objectives, primary objective, then the class trial from rank 4. Example for
     * rank 3 to 4: score 8500, 3 feats, 4 skills (fewer if the class has fewer), 130 total proof,
     * 58 primary proof and the class-trial feat. Empty means claimable.
     */
    public String nextMasteryBlockReason() {
        if (!hasClass()) return "Select a class first.";
        int next = classMasteryRank() + 1;
        if (next < 1 || next > MASTERY_RANK_MAX) return "Mastery is already capped.";
        int scoreReq = masteryScoreRequirement(next);
        if (masteryScore() < scoreReq) return "Need Mastery Score " + masteryScore() + "/" + scoreReq + ".";
        int featReq = masteryFeatRequirement(next);
        if (masteryFeatCount() < featReq) return "Need class feats " + masteryFeatCount() + "/" + featReq + ".";
        int unlocked = unlockedSkillCount(classId());
        int requiredUnlocked = masterySkillUnlockRequirement(classId(), next);
        if (requiredUnlocked >= 0 && unlocked < requiredUnlocked) {
            return "Unlock class skills " + unlocked + "/" + requiredUnlocked + ".";
        }
        int objectiveReq = masteryObjectiveRequirement(next);
        int objectiveTotal = masteryObjectiveTotal();
        if (objectiveTotal < objectiveReq) return "Need class proof " + objectiveTotal + "/" + objectiveReq + ".";
        int primary = primaryMasteryObjectiveForClass(classId());
        int primaryReq = masteryPrimaryObjectiveRequirement(next);
        int primaryCount = masteryObjectiveCount(primary);
        if (primaryCount < primaryReq) return "Need " + masteryObjectiveLabel(primary) + " proof " + primaryCount + "/" + primaryReq + ".";
        int trialReq = masteryTrialFeatRequirement(next);
        if (trialReq == MASTERY_FEAT_CLASS_TRIAL && !hasMasteryFeat(trialReq)) {
            return "Clear Class Trial: " + classTrialBlockReason();
        }
        if (trialReq >= 0 && !hasMasteryFeat(trialReq)) return "Clear " + masteryFeatLabel(classId(), trialReq) + ".";
        return "";
    }

    /**
     * Raises the rank by one, which may set implied feat bits through setClassMasteryRank, and
     * pays one class skill point per claimed rank; reaching 7 also grants apex mastery.
     */
    public boolean claimNextMasteryStage() {
        if (!canClaimNextMasteryStage()) return false;
        int newRank = Math.min(MASTERY_RANK_MAX, classMasteryRank() + 1);
        setClassMasteryRank(newRank);
        tag.m_128405_("classSkillPoints", classSkillPoints() + 1);
        if (newRank >= MASTERY_RANK_MAX) grantMasteryFeat(MASTERY_FEAT_APEX_MASTERY);
        return true;
    }

    /**
     * Allowed exactly when limitBreakBlockReason returns empty.
     */
    public boolean canLimitBreak() { return limitBreakBlockReason().isEmpty(); }

    /**
     * The next stage needs rank 7 plus the stage tables: score 25000/40000/60000, feats 5/6/7,
     * total proof 560/850/1250 and primary proof 260/400/600, then the apex-mastery and apex-trial
     * feats.
     */
    public String limitBreakBlockReason() {
        if (!hasClass()) return "Select a class first.";
        RPGClassDefinition definition = RPGClasses.get(classId());
        if (definition == null) return "Class definition missing.";
        if (limitBreak() >= 3) return "Limit Break is already Stage 3.";
        if (classMasteryRank() < 7) return "Reach Mastery " + classMasteryRank() + "/7.";
        int nextStage = limitBreak() + 1;
        int scoreReq = limitBreakScoreRequirement(nextStage);
        if (masteryScore() < scoreReq) return "Need Mastery Score " + masteryScore() + "/" + scoreReq + ".";
        int featReq = limitBreakFeatRequirement(nextStage);
        if (masteryFeatCount() < featReq) return "Need class feats " + masteryFeatCount() + "/" + featReq + ".";
        int objectiveReq = limitBreakObjectiveRequirement(nextStage);
        int objectiveTotal = masteryObjectiveTotal();
        if (objectiveTotal < objectiveReq) return "Need class proof " + objectiveTotal + "/" + objectiveReq + ".";
        int primary = primaryMasteryObjectiveForClass(classId());
        int primaryReq = limitBreakPrimaryObjectiveRequirement(nextStage);
        int primaryCount = masteryObjectiveCount(primary);
        if (primaryCount < primaryReq) return "Need " + masteryObjectiveLabel(primary) + " proof " + primaryCount + "/" + primaryReq + ".";
        if (!hasMasteryFeat(MASTERY_FEAT_APEX_MASTERY)) return "Claim Apex Mastery first.";
        if (!hasMasteryFeat(MASTERY_FEAT_APEX_TRIAL)) return "Clear Apex Trial: " + apexTrialBlockReason();
        // Rebirths must exceed the current stage, so each stage needs its own rebirth: stage 1
        // needs 1 rebirth and stage 2 needs 2. Because rebirth wipes the cycle, each stage also
        // means climbing back to rank 7.
        if (rebirths() <= limitBreak()) return "Rebirth this class first. Rebirths " + rebirths() + ", Limit Breaks " + limitBreak() + ".";
        return "";
    }

    /**
     * Raises the stage only after the full check, then rechecks the lineage unlock, which itself
     * needs a limit break, so a first limit break after a rebirth can grant it.
     */
    public boolean limitBreakClass() {
        if (!canLimitBreak()) return false;
        tag.m_128405_("limitBreak", Math.min(LIMIT_BREAK_MAX, limitBreak() + 1));
        updateLineageRebirthUnlocks();
        return true;
    }

    /**
     * Allowed exactly when rebirthBlockReason returns empty.
     */
    public boolean canRebirthClass() { return rebirthBlockReason().isEmpty(); }

    /**
     * Rebirth needs rank 7, the apex-mastery and apex-trial feats and the final skill node of the
     * current cycle; unlike limit break it checks no score or proof counts.
     */
    public String rebirthBlockReason() {
        if (!hasClass()) return "Select a class first.";
        RPGClassDefinition definition = RPGClasses.get(classId());
        if (definition == null) return "Class definition missing.";
        if (classMasteryRank() < 7) return "Reach Mastery " + classMasteryRank() + "/7.";
        if (!hasMasteryFeat(MASTERY_FEAT_APEX_MASTERY)) return "Claim Apex Mastery first.";
        if (!hasMasteryFeat(MASTERY_FEAT_APEX_TRIAL)) return "Clear Apex Trial: " + apexTrialBlockReason();
        int finalIndex = definition.skillKeys().size() - 1;
        if (!isSkillUnlocked(classId(), finalIndex)) return "Unlock the final class node this cycle.";
        return "";
    }

    /**
     * Order matters: rebirths is raised first so the lineage check sees at least one, and that
     * check runs before resetCurrentCycleForRebirth wipes the rank and feats it depends on.
     */
    public boolean rebirthClass() {
        if (!canRebirthClass()) return false;
        incrementRebirths();
        updateLineageRebirthUnlocks();
        resetCurrentCycleForRebirth();
        return true;
    }

    /**
     * The required number of unlocked skills equals the rank after clamping to 1..7.
     */
    public static int masterySkillUnlockRequirement(int rank) {
        return switch (Math.max(1, Math.min(MASTERY_RANK_MAX, rank))) {
            case 1 -> 1;
            case 2 -> 2;
            case 3 -> 3;
            case 4 -> 4;
            case 5 -> 5;
            case 6 -> 6;
            case 7 -> 7;
            default -> 1;
        };
    }

    /**
     * Capped by the class's skill count, e.g. a 5-skill class needs 5 at ranks 5, 6 and 7; an
     * unknown class or an empty skill list keeps the base.
     */
    public static int masterySkillUnlockRequirement(String classId, int rank) {
        int base = masterySkillUnlockRequirement(rank);
        RPGClassDefinition definition = RPGClasses.get(classId);
        if (definition == null || definition.skillKeys().isEmpty()) return base;
        return Math.min(base, definition.skillKeys().size());
    }

    /**
     * Cumulative score thresholds per rank; the rank-7 value, 25000, is also the limit-break
     * stage-1 threshold and the apex-trial start threshold.
     */
    public static int masteryScoreRequirement(int rank) {
        return switch (Math.max(1, Math.min(MASTERY_RANK_MAX, rank))) {
            case 1 -> 1000;
            case 2 -> 2500;
            case 3 -> 5000;
            case 4 -> 8500;
            case 5 -> 13000;
            case 6 -> 18500;
            case 7 -> 25000;
            default -> 1000;
        };
    }

    /**
     * Feat counts per rank; since any held bit counts, ranks 1 and 2 are satisfied by a single
     * feat such as the first skill.
     */
    public static int masteryFeatRequirement(int rank) {
        return switch (Math.max(1, Math.min(MASTERY_RANK_MAX, rank))) {
            case 1, 2 -> 1;
            case 3 -> 2;
            case 4 -> 3;
            case 5 -> 3;
            case 6 -> 4;
            case 7 -> 5;
            default -> 1;
        };
    }

    /**
     * Thresholds for the sum of all six objective counters.
     */
    public static int masteryObjectiveRequirement(int rank) {
        return switch (Math.max(1, Math.min(MASTERY_RANK_MAX, rank))) {
            case 1 -> 12;
            case 2 -> 35;
            case 3 -> 75;
            case 4 -> 130;
            case 5 -> 210;
            case 6 -> 320;
            case 7 -> 480;
            default -> 12;
        };
    }

    /**
     * Thresholds for the class's primary counter alone; they sit below the totals for the same
     * rank, so the other counters make up the rest.
     */
    public static int masteryPrimaryObjectiveRequirement(int rank) {
        return switch (Math.max(1, Math.min(MASTERY_RANK_MAX, rank))) {
            case 1 -> 6;
            case 2 -> 16;
            case 3 -> 34;
            case 4 -> 58;
            case 5 -> 95;
            case 6 -> 145;
            case 7 -> 220;
            default -> 6;
        };
    }

    /**
     * Ranks 4..7 need the class-trial feat, and lower ranks return -1, meaning no trial is
     * required.
     */
    public static int masteryTrialFeatRequirement(int rank) {
        int safe = Math.max(1, Math.min(MASTERY_RANK_MAX, rank));
        if (safe >= 4) return MASTERY_FEAT_CLASS_TRIAL;
        return -1;
    }

    /**
     * Total proof per limit-break stage, compared with masteryObjectiveTotal; out-of-range stages
     * are clamped first.
     */
    public static int limitBreakObjectiveRequirement(int stage) {
        return switch (Math.max(1, Math.min(LIMIT_BREAK_MAX, stage))) {
            case 1 -> 560;
            case 2 -> 850;
            case 3 -> 1250;
            default -> 560;
        };
    }

    /**
     * Primary-objective proof per limit-break stage.
     */
    public static int limitBreakPrimaryObjectiveRequirement(int stage) {
        return switch (Math.max(1, Math.min(LIMIT_BREAK_MAX, stage))) {
            case 1 -> 260;
            case 2 -> 400;
            case 3 -> 600;
            default -> 260;
        };
    }

    /**
     * Both the listed combat classes and any unknown id return COMBAT, so an unknown class uses
     * combat goals throughout the trial and mastery checks.
     */
    public static int primaryMasteryObjectiveForClass(String classId) {
        if ("titan".equals(classId) || "knight".equals(classId) || "forgotten".equals(classId)) return MASTERY_OBJECTIVE_DEFENSE;
        if ("saint_knight".equals(classId)) return MASTERY_OBJECTIVE_SUPPORT;
        if ("dragon_class_interface".equals(classId) || "cardsharp".equals(classId) || "sinned".equals(classId)
                || "doomed".equals(classId) || "engineer".equals(classId) || "warium_scrapper".equals(classId)
                || "runeblade".equals(classId)) {
            return MASTERY_OBJECTIVE_MECHANIC;
        }
        if ("rogue".equals(classId) || "shade".equals(classId) || "archer".equals(classId)
                || "apostle_of_mordred".equals(classId) || "oni_slayer".equals(classId)) {
            return MASTERY_OBJECTIVE_COMBAT;
        }
        return MASTERY_OBJECTIVE_COMBAT;
    }

    /**
     * Stage 1 reuses the rank-7 score of 25000, so a player who just reached rank 7 already meets
     * it; stages 2 and 3 need 40000 and 60000.
     */
    public static int limitBreakScoreRequirement(int stage) {
        return switch (Math.max(1, Math.min(LIMIT_BREAK_MAX, stage))) {
            case 1 -> masteryScoreRequirement(7);
            case 2 -> 40000;
            case 3 -> 60000;
            default -> masteryScoreRequirement(7);
        };
    }

    /**
     * Stage 1 reuses the rank-7 feat count of 5; stages 2 and 3 need 6 and 7.
     */
    public static int limitBreakFeatRequirement(int stage) {
        return switch (Math.max(1, Math.min(LIMIT_BREAK_MAX, stage))) {
            case 1 -> masteryFeatRequirement(7);
            case 2 -> 6;
            case 3 -> 7;
            default -> masteryFeatRequirement(7);
        };
    }

    /**
     * Switch on the id, so null throws NullPointerException; unknown ids get 3, which is
     * MASTERY_FEAT_ELITE_OR_BOSS.
     */
    public static int classMechanicFeatBit(String classId) {
        return switch (classId) {
            case "titan", "knight", "runeblade", "forgotten" -> MASTERY_FEAT_TITAN_ANCHOR;
            case "saint_knight" -> MASTERY_FEAT_SAINT_SUPPORT;
            case "dragon_class_interface" -> MASTERY_FEAT_COREBOUND_CONTROL;
            case "cardsharp" -> MASTERY_FEAT_CARDSHARP_RISK;
            case "rogue", "shade", "archer", "apostle_of_mordred", "oni_slayer" -> MASTERY_FEAT_PRECISION_EXECUTION;
            case "sinned" -> MASTERY_FEAT_SINNED_ORDEAL;
            case "engineer", "warium_scrapper" -> MASTERY_FEAT_ENGINEER_UTILITY;
            default -> 3;
        };
    }

    /**
     * Picks up to 9 feats in preference order, skipping repeats and invalid bits. Titan gives
     * 0,1,2,3,4,13,11,14,12; an unknown class, whose mechanic bit repeats 3, gives
     * 0,1,2,3,13,11,14,12,5. The later entries fill the nine slots when the mechanic bit repeats
     * one already taken.
     */
    public static int[] masteryFeatDisplayBits(String classId) {
        int mechanic = classMechanicFeatBit(classId);
        int[] preferred = new int[] {
                MASTERY_FEAT_FIRST_SKILL,
                MASTERY_FEAT_THREE_SKILLS,
                MASTERY_FEAT_FIELD_STUDY,
                MASTERY_FEAT_ELITE_OR_BOSS,
                mechanic,
                MASTERY_FEAT_CLASS_TRIAL,
                MASTERY_FEAT_ULTIMATE_USED,
                MASTERY_FEAT_APEX_TRIAL,
                MASTERY_FEAT_APEX_MASTERY,
                MASTERY_FEAT_SAINT_SUPPORT,
                MASTERY_FEAT_CARDSHARP_RISK,
                MASTERY_FEAT_COREBOUND_CONTROL,
                MASTERY_FEAT_PRECISION_EXECUTION,
                MASTERY_FEAT_SINNED_ORDEAL,
                MASTERY_FEAT_ENGINEER_UTILITY
        };
        // Nine display slots; the loop stops adding once all are filled.
        int[] out = new int[9];
        int count = 0;
        for (int bit : preferred) {
            if (count >= out.length) break;
            if (bit < 0 || bit >= MASTERY_FEAT_COUNT) continue;
            boolean duplicate = false;
            for (int i = 0; i < count; i++) {
                if (out[i] == bit) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) out[count++] = bit;
        }
        if (count == out.length) return out;
        int[] trimmed = new int[count];
        System.arraycopy(out, 0, trimmed, 0, count);
        return trimmed;
    }

    /**
     * For the anchor feat, knight and oni_slayer reach "Anchor under pressure" through
     * titanLikeClass, and other classes outside the named ones get "Heavy target control".
     */
    public static String masteryFeatLabel(String classId, int bit) {
        return switch (bit) {
            case MASTERY_FEAT_FIRST_SKILL -> "First bloodline node";
            case MASTERY_FEAT_THREE_SKILLS -> "Three-node route";
            case MASTERY_FEAT_FIELD_STUDY -> "Field Study sweep";
            case MASTERY_FEAT_ELITE_OR_BOSS -> "Elite or boss kill";
            case MASTERY_FEAT_TITAN_ANCHOR -> "titan".equals(classId) ? "Immovable anchor" : "runeblade".equals(classId) ? "Rune-flow discipline" : "forgotten".equals(classId) ? "Moonless anchor" : titanLikeClass(classId) ? "Anchor under pressure" : "Heavy target control";
            case MASTERY_FEAT_SAINT_SUPPORT -> "Saint support save";
            case MASTERY_FEAT_COREBOUND_CONTROL -> "Containment control";
            case MASTERY_FEAT_CARDSHARP_RISK -> "High-stakes cashout";
            case MASTERY_FEAT_PRECISION_EXECUTION -> "apostle_of_mordred".equals(classId) ? "Heresy execution" : "oni_slayer".equals(classId) ? "Demon execution" : "rogue".equals(classId) ? "Shadow execution" : "shade".equals(classId) ? "Eclipse execution" : "archer".equals(classId) ? "Deadeye execution" : precisionClass(classId) ? "Precision execution" : "Perfect pressure window";
            case MASTERY_FEAT_SINNED_ORDEAL -> "Ordeal survived";
            case MASTERY_FEAT_ENGINEER_UTILITY -> "engineer".equals(classId) ? "Field engineering" : "warium_scrapper".equals(classId) ? "Signal hijack" : "Utility or salvage work";
            case MASTERY_FEAT_ULTIMATE_USED -> "Ultimate invoked";
            case MASTERY_FEAT_APEX_MASTERY -> "Apex mastery achieved";
            case MASTERY_FEAT_CLASS_TRIAL -> "Class trial cleared";
            case MASTERY_FEAT_APEX_TRIAL -> "Apex trial cleared";
            default -> "Class feat " + bit;
        };
    }

    /**
     * Hints mirror the labels: class-specific text for the shared mechanic feats, generic text for
     * any other id.
     */
    public static String masteryFeatHint(String classId, int bit) {
        return switch (bit) {
            case MASTERY_FEAT_FIRST_SKILL -> "Unlock any class skill.";
            case MASTERY_FEAT_THREE_SKILLS -> "Unlock three skills in this class.";
            case MASTERY_FEAT_FIELD_STUDY -> "Discover five new monster types this cycle.";
            case MASTERY_FEAT_ELITE_OR_BOSS -> "Kill an elite or boss-class enemy.";
            case MASTERY_FEAT_TITAN_ANCHOR -> "titan".equals(classId) ? "Build Grit from heavy damage, stay grounded, and fight armored or boss enemies."
                    : "runeblade".equals(classId) ? "Build and spend Runes, keep Resolve active, block into ripostes, or fight during Crown."
                    : "forgotten".equals(classId) ? "Endure magic, stand still under pressure, weaken enemies, or fight during Black Luna Gate."
                    : "Absorb heavy damage, stagger hard targets, or fight armored/boss enemies.";
            case MASTERY_FEAT_SAINT_SUPPORT -> "Heal, shield, cleanse, or prevent a death.";
            case MASTERY_FEAT_COREBOUND_CONTROL -> "Use limiters, clamp or vent Chaos, preserve Seals, refuse death, or fight at high output without melting down.";
            case MASTERY_FEAT_CARDSHARP_RISK -> "Raise stakes, cheat/double down safely, cash out strong hands, hit blackjack, or survive a bust.";
            case MASTERY_FEAT_PRECISION_EXECUTION -> "apostle_of_mordred".equals(classId) ? "Damage exposed targets, cast while wounded, or chain kills during Creedbreaker."
                    : "oni_slayer".equals(classId) ? "Kill cursed prey, hit exposed marks, or chain Red Verdict executions."
                    : "rogue".equals(classId) ? "Strike while moving or invisible, hit exposed marks, execute weakened targets, or chain Knife Cloud kills."
                    : "shade".equals(classId) ? "Land projectile hits from stealth, mark enemies, weaken targets, or execute during Selected Atomization."
                    : "archer".equals(classId) ? "Land longshots, hit airborne or exposed targets, stack orbit arrows, or converge Fantastic Undertale."
                    : "Land projectiles, execute weakened targets, or kill while mobile.";
            case MASTERY_FEAT_SINNED_ORDEAL -> "Survive high Guilt, carry Stains, spend Absolution, or pass an ordeal.";
            case MASTERY_FEAT_ENGINEER_UTILITY -> "engineer".equals(classId) ? "Repair gear, support allies, deploy Supply Cache, or weaken armored/machine targets."
                    : "warium_scrapper".equals(classId) ? "Kill Warium targets, survive machine pressure, expose armor, or purge hostile tech."
                    : "Repair, salvage, weaken machinery, or support with tech.";
            case MASTERY_FEAT_ULTIMATE_USED -> "Use the class ultimate once.";
            case MASTERY_FEAT_APEX_MASTERY -> "Reach Mastery 7 and claim the final mastery rank.";
            case MASTERY_FEAT_CLASS_TRIAL -> "Start the timed Class Trial and complete its class-specific proof objective.";
            case MASTERY_FEAT_APEX_TRIAL -> "After Mastery 7, start the timed Apex Trial, use your ultimate, and complete its class-specific proof objective.";
            default -> "Complete class-specific behavior.";
        };
    }

    /**
     * Switch on the id, so null throws NullPointerException; unknown ids get the generic stage
     * lines after the stage is clamped to 1..3.
     */
    public static String limitBreakStageRule(String classId, int stage) {
        int safeStage = Math.max(1, Math.min(LIMIT_BREAK_MAX, stage));
        return switch (classId) {
            case "knight" -> switch (safeStage) {
                case 1 -> "Stage I: Oathguard unlocks lethal Resolve protection and turns the ultimate into a guarded break state.";
                case 2 -> "Stage II: Oathguard recovers faster, shields harder, and rewards cleaner guard pressure.";
                default -> "Stage III: Apex Oathguard converts absorbed pressure into larger counter windows.";
            };
            case "titan" -> switch (safeStage) {
                case 1 -> "Stage I: Gritproof Frame turns Unstoppable Force into a full-Grit siege state with heavier absorption.";
                case 2 -> "Stage II: Bastion Break adds regeneration, faster Grit recovery, and wider rupture control.";
                default -> "Stage III: Catastrophe Frame converts absorbed pressure into catastrophic counterbursts.";
            };
            case "runeblade" -> switch (safeStage) {
                case 1 -> "Stage I: Crown Sigil starts Crown with maximum Runes, stronger Resolve, and safer Spellcut pressure.";
                case 2 -> "Stage II: Aether Crown adds sustain, better Resolve recovery, and faster Rune cycling.";
                default -> "Stage III: Rune Sovereignty turns clean Rune spending into larger Aether burst windows.";
            };
            case "forgotten" -> switch (safeStage) {
                case 1 -> "Stage I: Grave Ward extends Black Luna's safety window and strengthens magic resistance.";
                case 2 -> "Stage II: Moonless Anchor adds stronger regeneration, absorption, and low-movement control.";
                default -> "Stage III: Eclipse Gate turns Black Luna into a larger survival and weakening field.";
            };
            case "saint_knight" -> switch (safeStage) {
                case 1 -> "Stage I: Second Dawn adds stronger death-prevention and turns Domain into a real rescue window.";
                case 2 -> "Stage II: Cathedral Current strengthens shields, healing, and emergency coverage for nearby allies.";
                default -> "Stage III: Miracle Authority turns Domain into a larger party-wide miracle field.";
            };
            case "cardsharp" -> switch (safeStage) {
                case 1 -> "Stage I: Loaded Table starts Final Table with extra chips, safer stakes, and stronger cashouts.";
                case 2 -> "Stage II: House Edge improves raise tempo, heat control, and jackpot reliability.";
                default -> "Stage III: All-In Authority turns maximum-stake cashouts into larger table bursts.";
            };
            case "dragon_class_interface" -> switch (safeStage) {
                case 1 -> "Stage I: Breach Frame starts Continuity Breach at higher Chaos while restoring Containment.";
                case 2 -> "Stage II: Spine Lattice Override restores more Seals and lowers rupture debt during the breach.";
                default -> "Stage III: DR-01 Authority opens near maximum output with stronger lightning, pressure, and field control.";
            };
            case "sinned" -> switch (safeStage) {
                case 1 -> "Stage I: Verdict Break grants more Absolution and starts Seventh Gate at higher controlled Guilt.";
                case 2 -> "Stage II: Ordeal Crown makes high-Guilt survival and Stains grant stronger condemnation pressure.";
                default -> "Stage III: Sin Authority forces the gates open with maximum Absolution and harsher judgment bursts.";
            };
            case "oni_slayer" -> switch (safeStage) {
                case 1 -> "Stage I: Demonbane Mark turns Red Verdict into a stronger cursed-prey execution state.";
                case 2 -> "Stage II: Blood-Moon Pursuit improves chase speed, mark duration, and weakened-target pressure.";
                default -> "Stage III: Crimson Verdict converts chained Oni kills into larger judgment shockwaves.";
            };
            case "rogue" -> switch (safeStage) {
                case 1 -> "Stage I: Shadow Contract turns Knife Cloud into a safer exposed-target execution state.";
                case 2 -> "Stage II: Bloodstep improves kill-chain speed, slash radius, and mark duration.";
                default -> "Stage III: Massacre Authority converts chained executions into larger shadow burst windows.";
            };
            case "shade" -> switch (safeStage) {
                case 1 -> "Stage I: Umbral Contract turns Selected Atomization into a stronger mark-and-projectile execution state.";
                case 2 -> "Stage II: Eclipse Pursuit improves stealth speed, mark duration, and weakened-target pressure.";
                default -> "Stage III: Atomization Authority converts ranged executions into larger eclipse burst windows.";
            };
            case "archer" -> switch (safeStage) {
                case 1 -> "Stage I: Deadeye Contract turns Fantastic Undertale into a stronger orbit-arrow execution state.";
                case 2 -> "Stage II: Starfall Quiver improves longshot payoff, mark duration, and airborne control.";
                default -> "Stage III: Heaven's Authority converts orbit stacks into larger Starfall convergence bursts.";
            };
            case "apostle_of_mordred" -> switch (safeStage) {
                case 1 -> "Stage I: Black Scripture marks nearby targets and makes Creedbreaker safer to enter.";
                case 2 -> "Stage II: Heresy Break widens the exposed-target kill window and improves burst uptime.";
                default -> "Stage III: Creedbreaker Authority turns chained Creedbreaker kills into heavier explosive spell pressure.";
            };
            case "engineer" -> switch (safeStage) {
                case 1 -> "Stage I: Field Protocol strengthens Supply Cache, repair ticks, and defensive utility.";
                case 2 -> "Stage II: Salvage Network extends repair coverage and improves anti-machine weakening.";
                default -> "Stage III: Infrastructure Authority turns Supply Cache into a larger support-command field.";
            };
            case "warium_scrapper" -> switch (safeStage) {
                case 1 -> "Stage I: Hijack Protocol turns Signal Hijack into stronger anti-machine purge pressure.";
                case 2 -> "Stage II: Scrap Network improves explosive resistance, exposed marks, and salvage payoff.";
                default -> "Stage III: Override Authority turns Signal Hijack into a larger machine-mutiny lockdown.";
            };
            default -> switch (safeStage) {
                case 1 -> "Stage I: Ultimate uptime, cooldown recovery, and class pressure improve.";
                case 2 -> "Stage II: Your ultimate gains stronger sustain and better class-specific payoff.";
                default -> "Stage III: Your class breaks its normal ceiling with maximum ultimate pressure.";
            };
        };
    }

    /**
     * Negative masks become 0 before masking, so -1 gives 0, and bits 15 and above are dropped:
     * 32769 gives 1.
     */
    private static int validMasteryFeatMask(int mask) {
        int validBits = (1 << MASTERY_FEAT_COUNT) - 1;
        return Math.max(0, mask) & validBits;
    }

    /**
     * Classes whose anchor-feat label reads as an anchor; titan, runeblade and forgotten are
     * matched earlier in masteryFeatLabel.
     */
    private static boolean titanLikeClass(String classId) {
        return "titan".equals(classId)
                || "knight".equals(classId)
                || "runeblade".equals(classId)
                || "forgotten".equals(classId)
                || "oni_slayer".equals(classId);
    }

    /**
     * Classes grouped under precision execution for masteryFeatLabel's fallback.
     */
    private static boolean precisionClass(String classId) {
        return "rogue".equals(classId)
                || "shade".equals(classId)
                || "archer".equals(classId)
                || "apostle_of_mordred".equals(classId)
                || "oni_slayer".equals(classId);
    }

    /**
     * Rank needed per node: index 0 or below needs 0, 1 and 2 need 1, index n from 3 to 7 needs n
     * - 1, and 8 and above need 7.
     */
    public static int masteryRequirement(int index) {
        if (index <= 0) return 0;
        if (index <= 2) return 1;
        if (index == 3) return 2;
        if (index == 4) return 3;
        if (index == 5) return 4;
        if (index == 6) return 5;
        if (index == 7) return 6;
        return 7;
    }

    /**
     * Base cost by tier, from 400 to 7500. Corebound, Sinned and Cardsharp pay 25% more, rounded,
     * so index 3 gives 2250. Doomed pays 1.5 times plus 1200 plus 650 per index, so index 3 gives
     * 2700 + 1200 + 1950 = 5850. Negative indexes price as 0 and the result is at least 1.
     */
    public static int skillExperienceCost(String classId, int index) {
        int safe = Math.max(0, index);
        int cost = switch (safe) {
            case 0 -> 400;
            case 1, 2 -> 900;
            case 3, 4 -> 1_800;
            case 5, 6 -> 3_200;
            case 7 -> 5_200;
            default -> 7_500;
        };
        if ("dragon_class_interface".equals(classId)
                || "sinned".equals(classId)
                || "cardsharp".equals(classId)) {
            cost = Math.round(cost * 1.25f);
        }
        if ("doomed".equals(classId)) {
            cost = Math.round(cost * 1.5f) + 1_200 + safe * 650;
        }
        return Math.max(1, cost);
    }

    /**
     * A null player gives 0; otherwise the points for whole levels from experiencePointsForLevel
     * plus a floored term that is never negative, with the sum kept at 0 or above.
     */
    public static int currentExperiencePoints(Player player) {
        if (player == null) return 0;
        int base = experiencePointsForLevel(player.f_36078_);
        int progress = (int) Math.floor(Math.max(0.0F, player.f_36080_) * player.m_36323_());
        return Math.max(0, base + progress);
    }

    /**
     * Total points to reach a level, in three pieces: level 10 gives 100 + 60 = 160, level 20
     * gives 1000 - 810 + 360 = 550, level 40 gives 7200 - 6500 + 2220 = 2920. Negative levels
     * count as 0.
     */
    public static int experiencePointsForLevel(int level) {
        int safe = Math.max(0, level);
        if (safe <= 16) return safe * safe + 6 * safe;
        if (safe <= 31) return (int) Math.floor(2.5D * safe * safe - 40.5D * safe + 360.0D);
        return (int) Math.floor(4.5D * safe * safe - 162.5D * safe + 2220.0D);
    }

    /**
     * Doomed skills cost no points; for everyone else indexes 5 and up cost 2 and lower ones 1.
     */
    public static int skillCost(String classId, int index) {
        if ("doomed".equals(classId)) return 0;
        return index >= 5 ? 2 : 1;
    }

    /**
     * Two branches from root 0: odd indexes chain 1, 3, 5, 7, 9 and even ones 2, 4, 6, 8, 10.
     * Index 0 and below have no parent (-1).
     */
    public static int parentSkillIndex(int index) {
        if (index <= 0) return -1;
        if (index == 1 || index == 2) return 0;
        if (index == 3) return 1;
        if (index == 4) return 2;
        return index - 2;
    }

    /**
     * The colon separator is what unlockedSkillCount's prefix match relies on.
     */
    public static String skillKey(String classId, int index) {
        return classId + ":" + index;
    }

    /**
     * Exposes the compound itself; writes made through it skip every clamp in this class until the
     * next get re-runs ensureDefaults.
     */
    public CompoundTag raw() { return tag; }

    /**
     * Records a killed entity type for field study and pays for it: field exp +1, one universal
     * attribute point and 96 mastery score, plus the field-study feat once the cycle list holds 5
     * ids.
     */
    public boolean recordFieldStudyKill(String entityId) {
        if (entityId == null || entityId.isBlank()) return false;
        ListTag cycle = tag.m_128437_("fieldCycleKills", 8);
        // A repeat of the same entity id within a cycle returns false before any reward, so each
        // type pays once per cycle; the archive only gains ids it has never held.
        if (contains(cycle, entityId)) return false;
        cycle.add(StringTag.m_129297_(entityId));
        tag.m_128365_("fieldCycleKills", cycle);
        ListTag archive = tag.m_128437_("fieldArchive", 8);
        if (!contains(archive, entityId)) {
            archive.add(StringTag.m_129297_(entityId));
            tag.m_128365_("fieldArchive", archive);
        }
        int newStudyExp = fieldStudyExp() + 1;
        tag.m_128405_("fieldStudyExp", newStudyExp);
        // The attribute point and field exp are paid even without a class, while addMasteryScore
        // and grantMasteryFeat do nothing for a classless player.
        tag.m_128405_("universalAttributePoints", universalAttributePoints() + 1);
        addMasteryScore(96);
        if (fieldCycleDiscoveries() >= 5) grantMasteryFeat(MASTERY_FEAT_FIELD_STUDY);
        return true;
    }

    /**
     * Clears this cycle's progress and class resources but, unlike clearClass, keeps the class,
     * rebirth count, limit break, field archive, attributes and lineage flags.
     */
    public void resetCurrentCycleForRebirth() {
        tag.m_128365_("fieldCycleKills", new ListTag());
        tag.m_128405_("classMasteryRank", 0);
        tag.m_128405_("masteryScore", 0);
        tag.m_128405_("masteryFeatMask", 0);
        tag.m_128405_("masteryPointGrantTier", 0);
        for (int i = 0; i < MASTERY_OBJECTIVE_COUNT; i++) tag.m_128405_(masteryObjectiveKey(i), 0);
        // The new cycle starts with exactly one class skill point, replacing whatever was left
        // unspent.
        tag.m_128405_("classSkillPoints", 1);
        tag.m_128365_("unlockedSkills", new ListTag());
        tag.m_128356_("ultimateCooldownUntil", 0L);
        tag.m_128356_("ultimateActiveUntil", 0L);
        tag.m_128356_("titanUltimateUntil", 0L);
        clearMasteryTrial();
        tag.m_128405_("titanGrit", 0);
        tag.m_128405_("resolve", 0);
        tag.m_128405_("runes", 0);
        tag.m_128405_("cardsharpCredits", 0);
        tag.m_128405_("cardsharpStreak", 0);
        tag.m_128359_("cardsharpHand", "");
        tag.m_128359_("cardsharpDeck", "");
        tag.m_128405_("cardsharpHeat", 0);
        tag.m_128405_("cardsharpStake", 0);
        tag.m_128405_("cardsharpRuleset", CARDSHARP_RULESET_VERSION);
        tag.m_128405_("coreChaos", 0);
        tag.m_128405_("coreContainment", CORE_CONTAINMENT_MAX);
        tag.m_128405_("coreSeals", CORE_SEALS_MAX);
        tag.m_128405_("coreLimiter", 0);
        tag.m_128405_("coreStrain", 0);
        tag.m_128356_("coreMeltdownUntil", 0L);
        tag.m_128356_("coreLastInterfaceUntil", 0L);
        resetCoreboundActionCooldowns();
        tag.m_128405_("sinnedGuilt", 0);
        tag.m_128405_("sinnedAbsolution", 0);
        tag.m_128405_("sinnedStains", 0);
        tag.m_128359_("sinnedActiveOrdeal", "");
        tag.m_128356_("sinnedOrdealUntil", 0L);
        tag.m_128405_("sinnedGateLocks", 0);
    }

    /**
     * Calls equals on the searched value, so it must not be null; the field-study caller rejects
     * null ids first.
     */
    private static boolean contains(ListTag list, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.m_128778_(i))) return true;
        }
        return false;
    }

    /**
     * Null is not matched, because each constant's equals returns false for null.
     */
    public static boolean isValidAttribute(String attr) {
        for (String valid : ATTRIBUTES) if (valid.equals(attr)) return true;
        return false;
    }

    /**
     * Attribute keys share the ROOT compound with every other field, so their prefix keeps them
     * apart from the named keys.
     */
    private static String attrKey(String attr) { return "attr_" + attr; }

    /**
     * Rules in order: an unknown id fails. The dragon interface needs access and must differ from
     * the current class, skipping the playability, subclass and one-choice checks. Other ids must
     * be playable in this build, a subclass needs its parent's lineage flag, and once a class is
     * chosen the only allowed change is from that parent to its unlocked subclass.
     */
    public boolean canSelectClass(String classId) {
        if (!RPGClasses.exists(classId)) return false;
        boolean hiddenDragon = "dragon_class_interface".equals(classId);
        String parent = RPGClasses.parentOf(classId);
        boolean subclass = parent != null && !parent.isBlank();
        boolean subclassUnlocked = subclass && hasLineageRebirth(parent);
        // Returns before the selectedOnce check, so dragon access lets a player switch to this
        // class from any current class.
        if (hiddenDragon) return dragonClassAccess() && !classId.equals(classId());
        if (!RPGClasses.isPlayableInThisBuild(classId)) return false;
        if (subclass && !subclassUnlocked) return false;
        if (selectedOnce() && hasClass()) {
            boolean parentToSubclass = subclassUnlocked && parent.equals(classId());
            return parentToSubclass;
        }
        return true;
    }

    /**
     * Runs canSelectClass, then repeats the parent-to-subclass test and, for that switch, calls
     * clearClass so the subclass starts from nothing. It then sets the class and zeroes the
     * ultimate timers. Dragon selection skips the clear and resets Chaos and Containment,
     * cardsharp resets its table and runtime keys, and sinned zeroes its resources.
     */
    public static boolean trySelect(ServerPlayer player, String classId) {
        PlayerClassData data = get(player);
        if (!data.canSelectClass(classId)) return false;
        boolean hiddenDragon = "dragon_class_interface".equals(classId);
        String parent = RPGClasses.parentOf(classId);
        boolean subclass = parent != null && !parent.isBlank();
        boolean subclassUnlocked = subclass && data.hasLineageRebirth(parent);
        // Only a non-dragon switch away from an already chosen class reaches the clear; a first
        // selection keeps whatever the compound holds.
        if (!hiddenDragon && data.selectedOnce() && data.hasClass()) {
            boolean parentToSubclass = subclassUnlocked && parent.equals(data.classId());
            if (!parentToSubclass) return false;
            data.clearClass();
        }
        // After clearClass the skill list is empty and points are 0, so setClassId grants the
        // starter point here.
        data.setClassId(classId);
        data.setUltimateCooldownUntil(0L);
        data.setUltimateActiveUntil(0L);
        data.setTitanUltimateUntil(0L);
        // Access is written to the flag so it lasts after this class is left, not only while the
        // dragon class is held.
        if (hiddenDragon) {
            data.grantDragonClassAccess();
            data.setCoreChaos(0);
            data.setCoreContainment(CORE_CONTAINMENT_MAX);
        }
        if ("cardsharp".equals(classId)) {
            data.resetCardsharpTable();
            resetCardsharpRuntime(player);
        }
        if ("sinned".equals(classId)) {
            data.setSinnedGuilt(0);
            data.setSinnedAbsolution(0);
            data.setSinnedStains(0);
            data.setSinnedActiveOrdeal("");
            data.setSinnedOrdealUntil(0L);
            data.setSinnedGateLocks(0);
        }
        return true;
    }
}
