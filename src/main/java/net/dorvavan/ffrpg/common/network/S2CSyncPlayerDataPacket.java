/*
 * Carries the whole per-player class state from server to client in one packet. The second
 * constructor fills every component from a PlayerClassData plus a caller-supplied game time.
 * encode writes the components in a fixed order, capping and null-guarding several strings. decode
 * reads them back in that order into locals before calling the canonical constructor, and handle
 * queues ClientPacketHandler.handleSync on the client's main thread.
 */
package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.client.ClientPacketHandler;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Component order matters beyond naming: both the PlayerClassData constructor and decode call the
 * canonical constructor positionally. Adding or moving a component means updating encode, decode
 * and both call sites together.
 */
public record S2CSyncPlayerDataPacket(
        String classId,
        boolean selectedOnce,
        int rebirths,
        long ultimateCooldownUntil,
        long ultimateActiveUntil,
        long titanUltimateUntil,
        int titanGrit,
        int titanGritMax,
        int resolve,
        int runes,
        int cardsharpCredits,
        int cardsharpStreak,
        String cardsharpHandCsv,
        int cardsharpStake,
        int cardsharpHeat,
        int cardsharpDeckRemaining,
        int coreChaos,
        int coreContainment,
        int coreSeals,
        int coreLimiter,
        int coreStrain,
        long coreMeltdownUntil,
        long coreLastInterfaceUntil,
        long coreLimiterReady,
        long coreClampReady,
        long coreReinsertReady,
        long coreRadiusStepReady,
        long coreManualOverrideReady,
        int sinnedGuilt,
        int sinnedAbsolution,
        int sinnedStains,
        String sinnedActiveOrdeal,
        long sinnedOrdealUntil,
        int sinnedGateLocks,
        boolean dragonClassAccess,
        long gameTime,
        int fieldStudyExp,
        int fieldCycleDiscoveries,
        int fieldArchiveDiscoveries,
        int classMasteryRank,
        int masteryScore,
        int masteryFeatMask,
        int masteryCombatActions,
        int masteryDefenseActions,
        int masterySupportActions,
        int masteryMechanicActions,
        int masteryEliteKills,
        int masteryUltimateUses,
        int masteryTrialType,
        long masteryTrialUntil,
        int masteryTrialKills,
        int masteryTrialEliteKills,
        int masteryTrialPrimaryActions,
        boolean masteryTrialUltimateUsed,
        int classSkillPoints,
        int universalAttributePoints,
        int limitBreak,
        String lineageRebirthCsv,
        String unlockedSkillsCsv,
        String fieldCycleCsv,
        String fieldArchiveCsv,
        int[] attributeLevels) {

    // Copies each PlayerClassData accessor into the matching component. gameTime is the only value
    // not taken from data, so the caller decides which tick the snapshot is stamped with. Strings
    // and the attribute array are passed on as returned; encode substitutes empty strings for null
    // in the hand, the ordeal and the four CSV fields.
    public S2CSyncPlayerDataPacket(PlayerClassData data, long gameTime) {
        this(data.classId(),
                data.selectedOnce(),
                data.rebirths(),
                data.ultimateCooldownUntil(),
                data.ultimateActiveUntil(),
                data.titanUltimateUntil(),
                data.titanGrit(),
                data.titanGritMax(),
                data.resolve(),
                data.runes(),
                data.cardsharpCredits(),
                data.cardsharpStreak(),
                data.cardsharpHandCsv(),
                data.cardsharpStake(),
                data.cardsharpHeat(),
                data.cardsharpDeckRemaining(),
                data.coreChaos(),
                data.coreContainment(),
                data.coreSeals(),
                data.coreLimiter(),
                data.coreStrain(),
                data.coreMeltdownUntil(),
                data.coreLastInterfaceUntil(),
                data.coreLimiterReady(),
                data.coreClampReady(),
                data.coreReinsertReady(),
                data.coreRadiusStepReady(),
                data.coreManualOverrideReady(),
                data.sinnedGuilt(),
                data.sinnedAbsolution(),
                data.sinnedStains(),
                data.sinnedActiveOrdeal(),
                data.sinnedOrdealUntil(),
                data.sinnedGateLocks(),
                data.dragonClassAccess(),
                gameTime,
                data.fieldStudyExp(),
                data.fieldCycleDiscoveries(),
                data.fieldArchiveDiscoveries(),
                data.classMasteryRank(),
                data.masteryScore(),
                data.masteryFeatMask(),
                data.masteryCombatActions(),
                data.masteryDefenseActions(),
                data.masterySupportActions(),
                data.masteryMechanicActions(),
                data.masteryEliteKills(),
                data.masteryUltimateUses(),
                data.masteryTrialType(),
                data.masteryTrialUntil(),
                data.masteryTrialKills(),
                data.masteryTrialEliteKills(),
                data.masteryTrialPrimaryActions(),
                data.masteryTrialUltimateUsed(),
                data.classSkillPoints(),
                data.universalAttributePoints(),
                data.limitBreak(),
                data.lineageRebirthCsv(),
                data.unlockedSkillsCsv(),
                data.fieldCycleCsv(),
                data.fieldArchiveCsv(),
                data.attributeLevels());
    }

    // Every write here must line up with a read of the same width in decode. Ints are 4 bytes and
    // longs 8, so writing an int where decode expects a long would misalign every field after it.
    public static void encode(S2CSyncPlayerDataPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130070_(packet.classId);
        buffer.writeBoolean(packet.selectedOnce);
        buffer.writeInt(packet.rebirths);
        buffer.writeLong(packet.ultimateCooldownUntil);
        buffer.writeLong(packet.ultimateActiveUntil);
        buffer.writeLong(packet.titanUltimateUntil);
        buffer.writeInt(packet.titanGrit);
        buffer.writeInt(packet.titanGritMax);
        buffer.writeInt(packet.resolve);
        buffer.writeInt(packet.runes);
        buffer.writeInt(packet.cardsharpCredits);
        buffer.writeInt(packet.cardsharpStreak);
        // A null hand is sent as an empty string; the cap of 96 matches the m_130136_(96) read in
        // decode.
        buffer.m_130072_(packet.cardsharpHandCsv == null ? "" : packet.cardsharpHandCsv, 96);
        buffer.writeInt(packet.cardsharpStake);
        buffer.writeInt(packet.cardsharpHeat);
        buffer.writeInt(packet.cardsharpDeckRemaining);
        buffer.writeInt(packet.coreChaos);
        buffer.writeInt(packet.coreContainment);
        buffer.writeInt(packet.coreSeals);
        buffer.writeInt(packet.coreLimiter);
        buffer.writeInt(packet.coreStrain);
        buffer.writeLong(packet.coreMeltdownUntil);
        buffer.writeLong(packet.coreLastInterfaceUntil);
        buffer.writeLong(packet.coreLimiterReady);
        buffer.writeLong(packet.coreClampReady);
        buffer.writeLong(packet.coreReinsertReady);
        buffer.writeLong(packet.coreRadiusStepReady);
        buffer.writeLong(packet.coreManualOverrideReady);
        buffer.writeInt(packet.sinnedGuilt);
        buffer.writeInt(packet.sinnedAbsolution);
        buffer.writeInt(packet.sinnedStains);
        // The same null guard applies to the active ordeal, so the client never receives null
        // here; the cap is 64 on both sides.
        buffer.m_130072_(packet.sinnedActiveOrdeal == null ? "" : packet.sinnedActiveOrdeal, 64);
        buffer.writeLong(packet.sinnedOrdealUntil);
        buffer.writeInt(packet.sinnedGateLocks);
        buffer.writeBoolean(packet.dragonClassAccess);
        // gameTime sits between the dragon flag and the field study counters, and travels in the
        // same packet as the absolute tick values above (the ...Until and ...Ready longs).
        buffer.writeLong(packet.gameTime);
        buffer.writeInt(packet.fieldStudyExp);
        buffer.writeInt(packet.fieldCycleDiscoveries);
        buffer.writeInt(packet.fieldArchiveDiscoveries);
        buffer.writeInt(packet.classMasteryRank);
        buffer.writeInt(packet.masteryScore);
        buffer.writeInt(packet.masteryFeatMask);
        buffer.writeInt(packet.masteryCombatActions);
        buffer.writeInt(packet.masteryDefenseActions);
        buffer.writeInt(packet.masterySupportActions);
        buffer.writeInt(packet.masteryMechanicActions);
        buffer.writeInt(packet.masteryEliteKills);
        buffer.writeInt(packet.masteryUltimateUses);
        buffer.writeInt(packet.masteryTrialType);
        buffer.writeLong(packet.masteryTrialUntil);
        buffer.writeInt(packet.masteryTrialKills);
        buffer.writeInt(packet.masteryTrialEliteKills);
        buffer.writeInt(packet.masteryTrialPrimaryActions);
        buffer.writeBoolean(packet.masteryTrialUltimateUsed);
        buffer.writeInt(packet.classSkillPoints);
        buffer.writeInt(packet.universalAttributePoints);
        buffer.writeInt(packet.limitBreak);
        // Each CSV is first trimmed by safeCsv to the same limit passed to m_130072_, and decode
        // reads it with the identical cap (1024, 4096, 8192, 16384). The numbers for a field have
        // to change together.
        buffer.m_130072_(safeCsv(packet.lineageRebirthCsv, 1024), 1024);
        buffer.m_130072_(safeCsv(packet.unlockedSkillsCsv, 4096), 4096);
        buffer.m_130072_(safeCsv(packet.fieldCycleCsv, 8192), 8192);
        buffer.m_130072_(safeCsv(packet.fieldArchiveCsv, 16384), 16384);
        // The array is length-prefixed: an int count followed by one int per level, which decode
        // reads back with a clamped count.
        buffer.writeInt(packet.attributeLevels.length);
        for (int level : packet.attributeLevels) buffer.writeInt(level);
    }

    // Trims an over-long CSV to fit the limit, cutting at the last whole entry where possible.
    private static String safeCsv(String value, int max) {
        // null becomes an empty string, so encode never hands null to m_130072_ for the four CSV
        // fields.
        if (value == null) return "";
        if (value.length() <= max) return value;
        // Searching backward from max - 1 keeps the cut strictly under the limit and drops the
        // comma itself. For "a,bb,ccc" with max 5, the last comma at or before index 4 is at 4,
        // giving "a,bb".
        int cut = value.lastIndexOf(',', max - 1);
        // With no comma in range (cut of -1) or only a leading one (cut of 0), it falls back to a
        // hard cut of max - 1 characters: "abcdefgh" with max 5 gives "abcd". Math.max turns the
        // end index for a max of 0 into 0 instead of -1, giving an empty string.
        return cut > 0 ? value.substring(0, cut) : value.substring(0, Math.max(0, max - 1));
    }

    // Each local is read in the sequence encode wrote it, and the final constructor call must then
    // list them in component order.
    public static S2CSyncPlayerDataPacket decode(FriendlyByteBuf buffer) {
        String classId = buffer.m_130136_(64);
        boolean selectedOnce = buffer.readBoolean();
        int rebirths = buffer.readInt();
        long ultimateCooldownUntil = buffer.readLong();
        long ultimateActiveUntil = buffer.readLong();
        long titanUltimateUntil = buffer.readLong();
        int titanGrit = buffer.readInt();
        int titanGritMax = buffer.readInt();
        int resolve = buffer.readInt();
        int runes = buffer.readInt();
        int cardsharpCredits = buffer.readInt();
        int cardsharpStreak = buffer.readInt();
        // The caps here (96 for the hand, and 64 for the ordeal below) mirror the encode side.
        String cardsharpHandCsv = buffer.m_130136_(96);
        int cardsharpStake = buffer.readInt();
        int cardsharpHeat = buffer.readInt();
        int cardsharpDeckRemaining = buffer.readInt();
        int coreChaos = buffer.readInt();
        int coreContainment = buffer.readInt();
        int coreSeals = buffer.readInt();
        int coreLimiter = buffer.readInt();
        int coreStrain = buffer.readInt();
        long coreMeltdownUntil = buffer.readLong();
        long coreLastInterfaceUntil = buffer.readLong();
        long coreLimiterReady = buffer.readLong();
        long coreClampReady = buffer.readLong();
        long coreReinsertReady = buffer.readLong();
        long coreRadiusStepReady = buffer.readLong();
        long coreManualOverrideReady = buffer.readLong();
        int sinnedGuilt = buffer.readInt();
        int sinnedAbsolution = buffer.readInt();
        int sinnedStains = buffer.readInt();
        String sinnedActiveOrdeal = buffer.m_130136_(64);
        long sinnedOrdealUntil = buffer.readLong();
        int sinnedGateLocks = buffer.readInt();
        boolean dragonClassAccess = buffer.readBoolean();
        long gameTime = buffer.readLong();
        int fieldStudyExp = buffer.readInt();
        int fieldCycleDiscoveries = buffer.readInt();
        int fieldArchiveDiscoveries = buffer.readInt();
        int classMasteryRank = buffer.readInt();
        int masteryScore = buffer.readInt();
        int masteryFeatMask = buffer.readInt();
        int masteryCombatActions = buffer.readInt();
        int masteryDefenseActions = buffer.readInt();
        int masterySupportActions = buffer.readInt();
        int masteryMechanicActions = buffer.readInt();
        int masteryEliteKills = buffer.readInt();
        int masteryUltimateUses = buffer.readInt();
        int masteryTrialType = buffer.readInt();
        // masteryTrialUntil is the one long in the mastery block; reading it as an int would shift
        // every later field by four bytes.
        long masteryTrialUntil = buffer.readLong();
        int masteryTrialKills = buffer.readInt();
        int masteryTrialEliteKills = buffer.readInt();
        int masteryTrialPrimaryActions = buffer.readInt();
        boolean masteryTrialUltimateUsed = buffer.readBoolean();
        int classSkillPoints = buffer.readInt();
        int universalAttributePoints = buffer.readInt();
        int limitBreak = buffer.readInt();
        String lineageRebirthCsv = buffer.m_130136_(1024);
        String unlockedSkillsCsv = buffer.m_130136_(4096);
        String fieldCycleCsv = buffer.m_130136_(8192);
        String fieldArchiveCsv = buffer.m_130136_(16384);
        // The count is clamped to 0..32 before allocating. A corrupt count of -5 yields an empty
        // array rather than a NegativeArraySizeException, and no count can allocate more than 32
        // entries.
        int count = Math.max(0, Math.min(32, buffer.readInt()));
        int[] attributeLevels = new int[count];
        for (int i = 0; i < count; i++) attributeLevels[i] = buffer.readInt();
        // Arguments must appear in component order; swapping two adjacent ints here would compile
        // but silently exchange their values.
        return new S2CSyncPlayerDataPacket(classId, selectedOnce, rebirths, ultimateCooldownUntil, ultimateActiveUntil, titanUltimateUntil, titanGrit, titanGritMax, resolve, runes,
                cardsharpCredits, cardsharpStreak, cardsharpHandCsv, cardsharpStake, cardsharpHeat, cardsharpDeckRemaining,
                coreChaos, coreContainment, coreSeals, coreLimiter, coreStrain, coreMeltdownUntil, coreLastInterfaceUntil,
                coreLimiterReady, coreClampReady, coreReinsertReady, coreRadiusStepReady, coreManualOverrideReady,
                sinnedGuilt, sinnedAbsolution, sinnedStains, sinnedActiveOrdeal, sinnedOrdealUntil, sinnedGateLocks, dragonClassAccess, gameTime, fieldStudyExp, fieldCycleDiscoveries, fieldArchiveDiscoveries,
                classMasteryRank, masteryScore, masteryFeatMask, masteryCombatActions, masteryDefenseActions,
                masterySupportActions, masteryMechanicActions, masteryEliteKills, masteryUltimateUses,
                masteryTrialType, masteryTrialUntil, masteryTrialKills, masteryTrialEliteKills,
                masteryTrialPrimaryActions, masteryTrialUltimateUsed, classSkillPoints, universalAttributePoints, limitBreak,
                lineageRebirthCsv, unlockedSkillsCsv, fieldCycleCsv, fieldArchiveCsv, attributeLevels);
    }

    // Uses the same dispatch as the other S2C packets: the work is queued onto the main thread,
    // runs only when on Dist.CLIENT, and the packet is marked handled.
    public static void handle(S2CSyncPlayerDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleSync(packet)));
        contextSupplier.get().setPacketHandled(true);
    }
}
