/*
 * Holds the client's copy of the player's RPG state in public static fields, which screens and
 * handlers read directly. sync overwrites most fields from each S2CSyncPlayerDataPacket.
 * ClientPacketHandler writes the fool, covet, death-screen and execution fields, which sync never
 * touches. Collections are replaced with new instances on each sync rather than cleared, so a
 * reader holding an old reference keeps the old contents. Until the first sync the declared
 * defaults apply.
 */
package net.dorvavan.ffrpg.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;

public final class ClientRPGData {
    /**
     * "none" stays in place until the first sync arrives.
     */
    public static String classId = "none";
    public static boolean selectedOnce = false;
    public static int rebirths = 0;

    public static long ultimateCooldownUntil = 0L;
    /**
     * ClientPacketHandler compares this against serverGameTime to tell whether the ultimate is
     * active.
     */
    public static long ultimateActiveUntil = 0L;
    public static long titanUltimateUntil = 0L;
    public static int titanGrit = 0;
    public static int titanGritMax = 100;
    public static int resolve = 0;
    public static int runes = 0;
    public static int cardsharpCredits = 0;
    public static int cardsharpStreak = 0;
    /**
     * The hand list is rebuilt by parseCsv on every sync, and card order follows the CSV.
     */
    public static java.util.List<String> cardsharpHand = new java.util.ArrayList<>();
    public static int cardsharpStake = 0;
    public static int cardsharpHeat = 0;
    public static int cardsharpDeckRemaining = 0;
    public static int coreChaos = 0;
    public static int coreContainment = 120;
    public static int coreSeals = 3;
    public static int coreLimiter = 0;
    public static int coreStrain = 0;
    public static long coreMeltdownUntil = 0L;
    public static long coreLastInterfaceUntil = 0L;
    public static long coreLimiterReady = 0L;
    public static long coreClampReady = 0L;
    public static long coreReinsertReady = 0L;
    public static long coreRadiusStepReady = 0L;
    public static long coreManualOverrideReady = 0L;
    public static int sinnedGuilt = 0;
    public static int sinnedAbsolution = 0;
    public static int sinnedStains = 0;
    public static String sinnedActiveOrdeal = "";
    public static long sinnedOrdealUntil = 0L;
    public static int sinnedGateLocks = 0;
    /**
     * The fool fields are written only by fool state packets, never by sync, so they keep their
     * last packet values across syncs.
     */
    public static float sinnedFoolAngle = (float) Math.PI;
    public static int sinnedFoolSnap = 0;
    public static int sinnedFoolFlashCount = 0;
    public static long sinnedFoolStateTick = 0L;
    public static boolean sinnedFoolFlashAccepted = false;
    public static boolean sinnedFoolFixedWorldPosition = false;
    public static double sinnedFoolWorldX = 0.0D;
    public static double sinnedFoolWorldY = 0.0D;
    public static double sinnedFoolWorldZ = 0.0D;
    public static boolean dragonClassAccess = false;
    /**
     * The covet fields take only slot 0 of covet state packets. The direction defaults to dz 1 so
     * it is non-zero before any packet arrives.
     */
    public static double sinnedCovetX = 0.0D;
    public static double sinnedCovetY = 0.0D;
    public static double sinnedCovetZ = 0.0D;
    public static double sinnedCovetDx = 0.0D;
    public static double sinnedCovetDy = 0.0D;
    public static double sinnedCovetDz = 1.0D;
    public static int sinnedCovetPhase = 0;
    public static int sinnedCovetDashCount = 0;
    public static long sinnedCovetStateTick = 0L;
    /**
     * The death-screen times are wall-clock milliseconds, not game ticks.
     */
    public static long sinnedDeathScreenUntilMs = 0L;
    public static long sinnedDeathScreenStartedMs = 0L;
    /**
     * Long.MIN_VALUE means no real server tick matches the duplicate check before the first
     * death-screen packet.
     */
    public static long sinnedDeathScreenPacketTick = Long.MIN_VALUE;
    public static boolean sinnedDeathScreenOpened = false;
    public static String sinnedDeathOrdeal = "";
    public static String sinnedExecutionOrdeal = "";
    public static long sinnedExecutionAnimStartTick = 0L;
    public static long sinnedExecutionAnimUntilTick = 0L;
    public static int sinnedExecutionAnimDuration = 0;
    public static boolean sinnedExecutionPreview = false;
    /**
     * -1 marks that no execution packet has supplied a victim yet.
     */
    public static int sinnedExecutionVictimId = -1;
    public static double sinnedExecutionX = 0.0D;
    public static double sinnedExecutionY = 0.0D;
    public static double sinnedExecutionZ = 0.0D;
    public static float sinnedExecutionYaw = 0.0f;
    public static int sinnedExecutionSeed = 0;
    /**
     * This changes only on sync, so comparisons made between syncs use a time that lags the
     * server.
     */
    public static long serverGameTime = 0L;
    public static int fieldStudyExp = 0;
    public static int fieldCycleDiscoveries = 0;
    public static int fieldArchiveDiscoveries = 0;
    public static int classMasteryRank = 0;
    public static int masteryScore = 0;
    public static int masteryFeatMask = 0;
    public static int masteryCombatActions = 0;
    public static int masteryDefenseActions = 0;
    public static int masterySupportActions = 0;
    public static int masteryMechanicActions = 0;
    public static int masteryEliteKills = 0;
    public static int masteryUltimateUses = 0;
    public static int masteryTrialType = 0;
    public static long masteryTrialUntil = 0L;
    public static int masteryTrialKills = 0;
    public static int masteryTrialEliteKills = 0;
    public static int masteryTrialPrimaryActions = 0;
    public static boolean masteryTrialUltimateUsed = false;
    public static int classSkillPoints = 0;
    public static int universalAttributePoints = 0;
    public static int limitBreak = 0;
    /**
     * These collections are swapped for new instances on each sync.
     */
    public static Set<String> unlockedSkills = new HashSet<>();
    public static Set<String> lineageRebirths = new HashSet<>();
    /**
     * The array is sized from PlayerClassData.ATTRIBUTES so index i matches attribute i.
     */
    public static int[] attributeLevels = new int[PlayerClassData.ATTRIBUTES.length];
    public static List<String> fieldCycleEntries = new ArrayList<>();
    public static List<String> fieldArchiveEntries = new ArrayList<>();

    /**
     * Scalars are copied verbatim; only the CSV fields and attribute levels get handling for null
     * or size.
     */
    public static void sync(S2CSyncPlayerDataPacket packet) {
        classId = packet.classId();
        selectedOnce = packet.selectedOnce();
        rebirths = packet.rebirths();
        ultimateCooldownUntil = packet.ultimateCooldownUntil();
        ultimateActiveUntil = packet.ultimateActiveUntil();
        titanUltimateUntil = packet.titanUltimateUntil();
        titanGrit = packet.titanGrit();
        titanGritMax = packet.titanGritMax();
        resolve = packet.resolve();
        runes = packet.runes();
        cardsharpCredits = packet.cardsharpCredits();
        cardsharpStreak = packet.cardsharpStreak();
        cardsharpHand = parseCsv(packet.cardsharpHandCsv());
        cardsharpStake = packet.cardsharpStake();
        cardsharpHeat = packet.cardsharpHeat();
        cardsharpDeckRemaining = packet.cardsharpDeckRemaining();
        coreChaos = packet.coreChaos();
        coreContainment = packet.coreContainment();
        coreSeals = packet.coreSeals();
        coreLimiter = packet.coreLimiter();
        coreStrain = packet.coreStrain();
        coreMeltdownUntil = packet.coreMeltdownUntil();
        coreLastInterfaceUntil = packet.coreLastInterfaceUntil();
        coreLimiterReady = packet.coreLimiterReady();
        coreClampReady = packet.coreClampReady();
        coreReinsertReady = packet.coreReinsertReady();
        coreRadiusStepReady = packet.coreRadiusStepReady();
        coreManualOverrideReady = packet.coreManualOverrideReady();
        sinnedGuilt = packet.sinnedGuilt();
        sinnedAbsolution = packet.sinnedAbsolution();
        sinnedStains = packet.sinnedStains();
        // The ordeal is copied as-is and can therefore hold null, which is why ClientPacketHandler
        // normalizes it before comparing.
        sinnedActiveOrdeal = packet.sinnedActiveOrdeal();
        sinnedOrdealUntil = packet.sinnedOrdealUntil();
        sinnedGateLocks = packet.sinnedGateLocks();
        dragonClassAccess = packet.dragonClassAccess();
        serverGameTime = packet.gameTime();
        fieldStudyExp = packet.fieldStudyExp();
        fieldCycleDiscoveries = packet.fieldCycleDiscoveries();
        fieldArchiveDiscoveries = packet.fieldArchiveDiscoveries();
        classMasteryRank = packet.classMasteryRank();
        masteryScore = packet.masteryScore();
        masteryFeatMask = packet.masteryFeatMask();
        masteryCombatActions = packet.masteryCombatActions();
        masteryDefenseActions = packet.masteryDefenseActions();
        masterySupportActions = packet.masterySupportActions();
        masteryMechanicActions = packet.masteryMechanicActions();
        masteryEliteKills = packet.masteryEliteKills();
        masteryUltimateUses = packet.masteryUltimateUses();
        masteryTrialType = packet.masteryTrialType();
        masteryTrialUntil = packet.masteryTrialUntil();
        masteryTrialKills = packet.masteryTrialKills();
        masteryTrialEliteKills = packet.masteryTrialEliteKills();
        masteryTrialPrimaryActions = packet.masteryTrialPrimaryActions();
        masteryTrialUltimateUsed = packet.masteryTrialUltimateUsed();
        classSkillPoints = packet.classSkillPoints();
        universalAttributePoints = packet.universalAttributePoints();
        limitBreak = packet.limitBreak();

        // A fresh set is built: the CSV is split on commas and blank keys are skipped, so "a,,b"
        // gives {a, b} and a null or blank CSV gives an empty set.
        lineageRebirths = new HashSet<>();
        String lineageCsv = packet.lineageRebirthCsv();
        if (lineageCsv != null && !lineageCsv.isBlank()) {
            for (String key : lineageCsv.split(",")) {
                if (!key.isBlank()) {
                    lineageRebirths.add(key);
                }
            }
        }

        // The same parse is used for skills, and a repeated key collapses to one entry in the set.
        unlockedSkills = new HashSet<>();
        String csv = packet.unlockedSkillsCsv();
        if (csv != null && !csv.isBlank()) {
            for (String key : csv.split(",")) {
                if (!key.isBlank()) {
                    unlockedSkills.add(key);
                }
            }
        }

        // Unlike the sets, these lists keep the CSV order and any duplicates.
        fieldCycleEntries = parseCsv(packet.fieldCycleCsv());
        fieldArchiveEntries = parseCsv(packet.fieldArchiveCsv());

        // A fresh array of the local length is filled up to the shorter of the two lengths. With 6
        // local and 4 incoming, the last two stay 0, and with 8 incoming the extra 2 are dropped.
        attributeLevels = new int[PlayerClassData.ATTRIBUTES.length];
        int[] incoming = packet.attributeLevels();
        for (int i = 0; i < attributeLevels.length && i < incoming.length; i++) {
            attributeLevels[i] = incoming[i];
        }
    }

    /**
     * Splits on commas and skips blank pieces without trimming the rest, so "x, ,y" gives [x, y].
     * A piece such as " y" would keep its leading space.
     */
    private static List<String> parseCsv(String csv) {
        List<String> result = new ArrayList<>();
        if (csv != null && !csv.isBlank()) {
            for (String value : csv.split(",")) {
                if (!value.isBlank()) {
                    result.add(value);
                }
            }
        }
        return result;
    }



    /**
     * Finds the attribute by a linear scan of ATTRIBUTES. An unknown name, or an index past the
     * synced array, gives 0.
     */
    public static int attributeLevel(String attr) {
        for (int i = 0; i < PlayerClassData.ATTRIBUTES.length; i++) {
            if (PlayerClassData.ATTRIBUTES[i].equals(attr)) {
                return i < attributeLevels.length ? attributeLevels[i] : 0;
            }
        }
        return 0;
    }

    /**
     * The lookup succeeds only when the synced CSV holds keys in the exact form
     * PlayerClassData.skillKey produces.
     */
    public static boolean isSkillUnlocked(String classId, int index) {
        return unlockedSkills.contains(PlayerClassData.skillKey(classId, index));
    }

    /**
     * A null or blank parent id is never treated as a completed lineage rebirth.
     */
    public static boolean hasLineageRebirth(String parentId) {
        return parentId != null && !parentId.isBlank() && lineageRebirths.contains(parentId);
    }

    private ClientRPGData() {}
}
