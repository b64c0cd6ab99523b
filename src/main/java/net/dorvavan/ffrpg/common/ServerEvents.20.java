package net.dorvavan.ffrpg.common;

import java.util.ArrayList;
import java.util.List;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class ServerEvents {

    private static int stackedSinnedHudCount(PlayerClassData data, long now) {
        if (isSinnedApexSurvivalTrial(data)) {
            return sinnedApexStackCount(data, now);
        }
        if (!sinnedSaintlessSalvation(data)) {
            return 0;
        }
        // Guilt is held within 0..1000. One slot is added per 150 guilt, with floors at 500→4,
        // 750→6 and 900→8. For example, 450 gives 3, 750 gives 6 rather than 5, and 1000 gives 8.
        // Eight is the cap, matching the eight slots that get cleared.
        int guilt = Mth.m_14045_(data.sinnedGuilt(), 0, 1000);
        int count = Math.max(0, guilt / 150);
        if (guilt >= 500) {
            count = Math.max(count, 4);
        }
        if (guilt >= 750) {
            count = Math.max(count, 6);
        }
        if (guilt >= 900) {
            count = Math.max(count, 8);
        }
        return Math.min(8, count);
    }

    private static String stackedSinnedHudOrdeal(int index) {
        // Even indices are remembrance and odd indices are litany.
        return index % 2 == 0 ? "remembrance" : "litany";
    }

    private static String stackedSinnedHudRaw(PlayerClassData data, int index) {
        String ordeal = stackedSinnedHudOrdeal(index);
        if (!"remembrance".equals(ordeal)) {
            return ordeal;
        }
        int remembranceIndex = index / 2;
        // Even slots alternate hands: index 0 is main, 2 offhand, 4 main, 6 offhand.
        String hand = remembranceIndex % 2 == 0 ? "main" : "offhand";
        // The target stays within 3..12 and shifts with every 100 guilt. For example, guilt 450 at
        // index 2 gives 3 + (2 + 4) % 10 = 9, so "remembrance_offhand_9". Crossing a hundred
        // changes raw, which resets the slot above.
        int target = 3 + Math.floorMod(index + data.sinnedGuilt() / 100, 10);
        return "remembrance_" + hand + "_" + target;
    }

    private static long stackedSinnedHudDuration(String raw, String ordeal) {
        return "remembrance".equals(ordeal) ? sinnedRemembranceDuration(raw) : LITANY_END_TICK;
    }

    private static long stackedSinnedHudElapsed(long now, int index, long duration) {
        // Each slot is offset by 29 ticks so stacked slots do not line up. For litany at now=200,
        // slot 1 gives (200 + 29) mod 182 = 47. The max(1, …) guards against a zero duration.
        return Math.floorMod(now + index * 29L, Math.max(1L, duration));
    }

    private static long stackedSinnedHudCycle(long now, int index, long duration) {
        return Math.floorDiv(now + index * 29L, Math.max(1L, duration));
    }

    private static String stackedSinnedHudKey(int index, String suffix) {
        return "FFRPG_SinnedStackedHud" + index + suffix;
    }

    /**
     * Runs up to eight overlapping ordeal slots, each keyed by index in persistent data. It
     * returns true when the rest of the battle tick must be skipped: during the fatal-ordeal grace
     * window, or right after a slot fails.
     */
    private static boolean tickSinnedStackedHudOrdeals(ServerPlayer player, PlayerClassData data, long now) {
        if (now < player.getPersistentData().m_128454_("FFRPG_SinnedFatalOrdealGraceUntil")) {
            return true;
        }
        int count = stackedSinnedHudCount(data, now);
        if (count <= 0) {
            clearSinnedStackedHudState(player);
            return false;
        }
        // Slots at or above the current count are wiped, so a drop in guilt leaves no stale state
        // behind.
        for (int index = count; index < 8; index++) {
            clearSinnedStackedHudSlot(player, index);
        }
        for (int index = 0; index < count; index++) {
            String ordeal = stackedSinnedHudOrdeal(index);
            String raw = stackedSinnedHudRaw(data, index);
            long duration = stackedSinnedHudDuration(raw, ordeal);
            long elapsed = stackedSinnedHudElapsed(now, index, duration);
            long cycle = stackedSinnedHudCycle(now, index, duration);
            String cycleKey = stackedSinnedHudKey(index, "Cycle");
            String cycleSeenKey = stackedSinnedHudKey(index, "CycleSeen");
            String armedKey = stackedSinnedHudKey(index, "Armed");
            String rawKey = stackedSinnedHudKey(index, "Raw");
            String checkedKey = stackedSinnedHudKey(index, "LitanyCheckedEye");
            boolean seen = player.getPersistentData().m_128471_(cycleSeenKey);
            boolean armed = player.getPersistentData().m_128471_(armedKey);
            long previousCycle = player.getPersistentData().m_128454_(cycleKey);
            boolean rawChanged = seen && !raw.equals(player.getPersistentData().m_128461_(rawKey));
            // On a slot's first sighting, or when its raw changes, state is reset to unarmed and
            // the partial cycle is skipped. A slot therefore only judges the player after its
            // first full cycle boundary.
            if (!seen || rawChanged) {
                player.getPersistentData().m_128379_(cycleSeenKey, true);
                player.getPersistentData().m_128379_(armedKey, false);
                player.getPersistentData().m_128359_(rawKey, raw);
                player.getPersistentData().m_128356_(cycleKey, cycle);
                player.getPersistentData().m_128405_(checkedKey, 0);
                continue;
            }
            // A cycle rollover finishes the previous pass. An armed litany that ended with fewer
            // than three eyes fails here, even if the per-tick checks below never ran on its last
            // ticks.
            if (previousCycle != cycle) {
                if (armed && "litany".equals(ordeal) && player.getPersistentData().m_128451_(checkedKey) < 3) {
                    sinnedOrdealFailed(player, data, ordeal);
                    return true;
                }
                armed = true;
                player.getPersistentData().m_128379_(armedKey, true);
                player.getPersistentData().m_128356_(cycleKey, cycle);
                player.getPersistentData().m_128405_(checkedKey, 0);
            }
            if (!armed) {
                continue;
            }
            if ("remembrance".equals(ordeal)) {
                if (elapsed >= sinnedRemembranceFaceStart(raw) && !remembranceRequirementSatisfied(player, raw)) {
                    sinnedOrdealFailed(player, data, ordeal);
                    return true;
                }
                continue;
            }
            int checked = player.getPersistentData().m_128451_(checkedKey);
            int eye = 0;
            if (elapsed >= LITANY_EYE_ONE_TICK && elapsed < LITANY_EYE_ONE_END_TICK) eye = 1;
            else if (elapsed >= LITANY_EYE_TWO_TICK && elapsed < LITANY_EYE_TWO_END_TICK) eye = 2;
            else if (elapsed >= LITANY_EYE_THREE_TICK && elapsed < LITANY_END_TICK) eye = 3;
            // The checked count only rises, and only to the eye of the current window. Crouching
            // outside every window does nothing.
            if (eye > 0 && player.m_6047_() && checked < eye) {
                checked = eye;
                player.getPersistentData().m_128405_(checkedKey, checked);
            }
            // Elapsed runs 0..181 for litany, because floorMod uses duration 182. The third eye
            // can be caught on ticks 180 or 181, and 181 is the last tick checked. Missing eye one
            // is judged from tick 75 and eye two from tick 133.
            if ((elapsed >= LITANY_EYE_ONE_END_TICK && checked < 1)
                    || (elapsed >= LITANY_EYE_TWO_END_TICK && checked < 2)
                    || (elapsed >= 181L && checked < 3)) {
                sinnedOrdealFailed(player, data, ordeal);
                return true;
            }
        }
        return false;
    }

    private static void clearSinnedStackedHudSlot(ServerPlayer player, int index) {
        player.getPersistentData().m_128473_(stackedSinnedHudKey(index, "Cycle"));
        player.getPersistentData().m_128473_(stackedSinnedHudKey(index, "CycleSeen"));
        player.getPersistentData().m_128473_(stackedSinnedHudKey(index, "Armed"));
        player.getPersistentData().m_128473_(stackedSinnedHudKey(index, "Raw"));
        player.getPersistentData().m_128473_(stackedSinnedHudKey(index, "LitanyCheckedEye"));
    }

    private static void clearSinnedStackedHudState(ServerPlayer player) {
        for (int index = 0; index < 8; index++) {
            clearSinnedStackedHudSlot(player, index);
        }
    }

    private static void sinnedBattleTick(ServerPlayer player, PlayerClassData data, long now) {
        boolean active = data.isUltimateActive(now);
        if (!active) {
            player.getPersistentData().m_128379_("FFRPG_SinnedSentenceReversedDone", false);
        }
        if (!active && data.sinnedGuilt() <= 0) player.getPersistentData().m_128379_("FFRPG_SinnedLearnedShameUsed", false);
        // This check comes before the stacked ordeals and guilt drift. A player who fails
        // sinnedCanRunOrdeal gains no guilt and loses none.
        if (!sinnedCanRunOrdeal(player)) return;
        if (tickSinnedStackedHudOrdeals(player, data, now)) return;
        if (tickSinnedCovetSwarm(player, data, now)) return;
        // Guilt changes only while above zero. During the ultimate it gains 2 every 20 ticks;
        // otherwise it loses 1 every 55 ticks.
        if (player.f_19797_ % (active ? 20 : 55) == 0 && data.sinnedGuilt() > 0) data.addSinnedGuilt(active ? 2 : -1);
        if (data.isSkillUnlocked("sinned", 4) && player.m_6047_() && player.m_21254_() && now >= player.getPersistentData().m_128454_("FFRPG_SinnedBloodOathReady")) {
            data.addSinnedGuilt(25);
            player.getPersistentData().m_128379_("FFRPG_SinnedBloodOath", true);
            // The blood oath adds 25 guilt and can fire again only after 360 ticks.
            player.getPersistentData().m_128356_("FFRPG_SinnedBloodOathReady", now + 360L);
            if (player.m_9236_() instanceof ServerLevel level) {
                RPGCinematicVfx.playAt(player, "sinned_blood_oath", "sinned", player.m_20185_(), player.m_20186_() + 0.7, player.m_20189_(), 40);
                level.m_5594_(null, player.m_20183_(), ModSounds.PASSIVE_SIGIL_TICK.get(), SoundSource.PLAYERS, 0.68F, 0.55F);
            }
        }
        String activeOrdeal = data.sinnedActiveOrdeal();
        if (activeOrdeal != null && !activeOrdeal.isBlank()) {
            // trackSinnedOrdeal may end the ordeal itself; that case only needs a resync. Fool has
            // no timed end here. Every other ordeal resolves once sinnedOrdealUntil is reached,
            // using the name captured before tracking.
            trackSinnedOrdeal(player, data, activeOrdeal, now);
            if (data.sinnedActiveOrdeal() == null || data.sinnedActiveOrdeal().isBlank()) {
                NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            } else if (!"fool".equals(baseSinnedOrdeal(data.sinnedActiveOrdeal())) && now >= data.sinnedOrdealUntil()) {
                resolveSinnedOrdeal(player, data, activeOrdeal);
            }
        } else if ((active || data.sinnedGuilt() >= 60) && now >= player.getPersistentData().m_128454_("FFRPG_SinnedNextOrdeal")) {
            String next = nextSinnedOrdeal(player, data, now, active);
            startSinnedOrdeal(player, data, next, now, active);
        } else if (data.sinnedGuilt() >= 60 && player.getPersistentData().m_128454_("FFRPG_SinnedNextOrdeal") <= 0L) {
            player.getPersistentData().m_128356_("FFRPG_SinnedNextOrdeal", now + sinnedNextDelay(player, data, active));
        }
        // Three stains impose a sentence, named after the current ordeal's base, or "sentence"
        // when none is active.
        if (data.sinnedStains() >= 3) sinnedSentence(player, data, data.sinnedActiveOrdeal().isBlank() ? "sentence" : baseSinnedOrdeal(data.sinnedActiveOrdeal()));
    }

    private static boolean sinnedSaintlessSalvation(PlayerClassData data) {
        return data.isSkillUnlocked("sinned", 11);
    }

    private static boolean sinnedCanRunOrdeal(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && !player.m_5803_() && !player.m_213877_();
    }

    private static long sinnedNextDelay(ServerPlayer player, PlayerClassData data, boolean active) {
        if (sinnedSaintlessSalvation(data)) {
            int guilt = data.sinnedGuilt();
            // Under Saintless Salvation the delay is base 26/36/52/72 plus a random 0..21 ticks.
            // For example, guilt 700 gives 36..57 ticks.
            int base = guilt >= 850 ? 26 : (guilt >= 650 ? 36 : (guilt >= 400 ? 52 : 72));
            return Math.max(18L, base + player.m_217043_().m_188503_(22));
        }
        if (active) return 190L + player.m_217043_().m_188503_(90);
        int guilt = data.sinnedGuilt();
        // Skill 5 and the blood oath shorten the base. For example, guilt 95 with both gives 260 -
        // 55 - 90 = 115 plus 0..109, raised to at least 170.
        int base = guilt >= 90 ? 260 : (guilt >= 75 ? 360 : 480);
        if (data.isSkillUnlocked("sinned", 5)) base -= 55;
        if (player.getPersistentData().m_128471_("FFRPG_SinnedBloodOath")) base -= 90;
        return Math.max(170L, base + player.m_217043_().m_188503_(110));
    }

    private static String nextSinnedOrdeal(ServerPlayer player, PlayerClassData data, long now, boolean active) {
        if (sinnedSaintlessSalvation(data)) {
            String cravenThreat = data.sinnedGuilt() >= 450 ? "craven_with_fool" : "craven";
            String[] poolNoSorrow = {"remembrance", "litany", "dozer", cravenThreat, "fool", "covet", "covet", "remembrance", "litany", "dozer", "covet"};
            boolean sorrowReady = now >= player.getPersistentData().m_128454_("FFRPG_SinnedSorrowCooldown");
            String[] pool = sorrowReady
                    ? new String[]{"remembrance", "litany", "dozer", cravenThreat, "fool", "covet", "covet", "sorrow", "remembrance", "litany", "dozer", "covet"}
                    : poolNoSorrow;
            // The random term spans the whole pool, so every entry is equally likely whatever the
            // time and guilt terms add. Weight comes only from repeats: covet fills 3 of 11 slots,
            // or 3 of 12 when sorrow is ready.
            int index = Math.floorMod((int) (now / 29L) + data.sinnedGuilt() / 70 + player.m_217043_().m_188503_(pool.length), pool.length);
            return pool[index];
        }
        List<String> normal = new ArrayList<>();
        normal.add("remembrance"); normal.add("litany"); normal.add("dozer"); normal.add("sorrow");
        List<String> severe = new ArrayList<>(normal); severe.add("craven"); severe.add("fool"); severe.add("covet"); severe.add("covet");
        if (data.sinnedGuilt() >= 250) { severe.add("craven_with_fool"); severe.add("covet"); }
        List<String> gate = new ArrayList<>(severe);
        if (active || data.sinnedGuilt() >= 90 || data.isSkillUnlocked("sinned", 8)) gate.add("witness");
        // The gate pool, which adds witness, applies during the ultimate, at 90+ guilt or with
        // skill 8. Otherwise severe applies at 75+ guilt or with skill 5, and normal applies to
        // the rest.
        List<String> pool = (!active && data.sinnedGuilt() < 90 && !data.isSkillUnlocked("sinned", 8)) ? (data.sinnedGuilt() >= 75 || data.isSkillUnlocked("sinned", 5) ? severe : normal) : gate;
        int index = Math.floorMod((int) (now / 37L) + data.sinnedStains() * 2 + data.sinnedGuilt() / 18 + player.m_217043_().m_188503_(pool.size()), pool.size());
        return pool.get(index);
    }

    private static int sinnedRemembranceTarget(String raw) {
        // The target is the number after the last underscore, held to 3..12. It falls back to 8
        // for null, a missing or trailing underscore, or a non-numeric suffix.
        if (raw != null) {
            int idx = raw.lastIndexOf('_');
            if (idx >= 0 && idx + 1 < raw.length()) {
                try { return Mth.m_14045_(Integer.parseInt(raw.substring(idx + 1)), 3, 12); } catch (Exception ignored) {}
            }
        }
        return 8;
    }

    private static final float[] SINNED_REMEMBRANCE_CLICK_TICKS = {3.0F,22.0F,40.0F,45.2F,63.4F,82.8F,101.2F,120.6F,125.6F,144.0F,162.4F,182.2F,201.4F};
    private static final long SINNED_REMEMBRANCE_FACE_HOLD_TICKS = 20L;
    private static final long LITANY_EYE_ONE_TICK = 65L;
    private static final long LITANY_EYE_TWO_TICK = 123L;
    private static final long LITANY_EYE_THREE_TICK = 180L;
    private static final long LITANY_EYE_ONE_END_TICK = 75L;
    private static final long LITANY_EYE_TWO_END_TICK = 133L;
    private static final long LITANY_END_TICK = 182L;
    private static final long CRAVEN_MADNESS_TICKS = 330L;
    private static final long CRAVEN_SNAP_TICKS = 42L;
    private static final long CRAVEN_FREE_TICKS = 120L;
    private static final long CRAVEN_FLASH_JUMP_TICKS = 28L;
    private static final int CRAVEN_FLASHES_TO_SAVE = 10;
    private static final double COVET_LINE_DISTANCE = 50.0D;
    private static final double COVET_LINE_OVERSHOOT = 20.0D;
    private static double covetDashDistance(Vec3 toPlayer) {
        // The dash covers at least 50 blocks and always overshoots the player by 20. For example,
        // a player 45 blocks away gives 65.
        return Math.max(COVET_LINE_DISTANCE, toPlayer.m_82553_() + COVET_LINE_OVERSHOOT);
    }
    private static final int COVET_SWARM_MAX = 10;

    private static long sinnedRemembranceDuration(String raw) {
        return sinnedRemembranceFaceStart(raw) + SINNED_REMEMBRANCE_FACE_HOLD_TICKS;
    }

    /**
     * Clicks run up to the one after the target, with that index capped at 12. Target 3 uses click
     * 4: ceil(54 + 63.4) = 118, so the duration is 138. Targets 11 and 12 both use click 12:
     * ceil(255.4) = 256.
     */
    private static long sinnedRemembranceFaceStart(String raw) {
        int target = sinnedRemembranceTarget(raw);
        int finalClick = Mth.m_14045_(target + 1, 0, SINNED_REMEMBRANCE_CLICK_TICKS.length - 1);
        return (long) Math.ceil(54.0F + SINNED_REMEMBRANCE_CLICK_TICKS[finalClick]);
    } 

    private static void startSinnedOrdeal(ServerPlayer player, PlayerClassData data, String ordeal, long now, boolean active) {
        String raw = ordeal;
        if ("sorrow".equals(ordeal)) player.getPersistentData().m_128356_("FFRPG_SinnedSorrowCooldown", now + (sinnedSaintlessSalvation(data) ? 520L : 360L));
        if ("covet".equals(ordeal)) initCovetState(player, now);
        if ("remembrance".equals(ordeal)) {
            // An offhand target is possible only during the ultimate or at 90+ guilt, and then on
            // a coin flip.
            boolean offhand = (active || data.sinnedGuilt() >= 90) && player.m_217043_().m_188499_();
            int target = 3 + player.m_217043_().m_188503_(10);
            raw = "remembrance_" + (offhand ? "offhand" : "main") + "_" + target;
        } else if ("witness".equals(ordeal)) {
            char[] inputs = {'w','j','s'};
            // Three independent picks from w, j and s, for example "witness_wjs".
            raw = "witness_" + inputs[player.m_217043_().m_188503_(inputs.length)] + inputs[player.m_217043_().m_188503_(inputs.length)] + inputs[player.m_217043_().m_188503_(inputs.length)];
        }
        long duration = sinnedOrdealDuration(baseSinnedOrdeal(raw), active, data);
        // Remembrance replaces the generic duration with one derived from its target, so the HUD
        // and the timeout agree.
        if ("remembrance".equals(baseSinnedOrdeal(raw))) duration = sinnedRemembranceDuration(raw);
        data.setSinnedActiveOrdeal(raw);
        data.setSinnedOrdealUntil(now + duration);
        // Every per-ordeal field is reset here, so fool, craven, litany or witness progress never
        // carries over from an earlier ordeal.
        player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
        player.getPersistentData().m_128356_("FFRPG_SinnedFlashCooldown", 0L);
        player.getPersistentData().m_128379_("FFRPG_SinnedFoolAttacked", false);
        player.getPersistentData().m_128379_("FFRPG_SinnedFoolGlanced", false);
        player.getPersistentData().m_128350_("FFRPG_SinnedFoolYaw", player.m_146908_());
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolSnap", 0);
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolFlashCount", 0);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolFlashWindowStart", 0L);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolFlashImmuneUntil", 0L);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", 0L);
        // Start opposite the direction the player is looking.
        player.getPersistentData().m_128350_("FFRPG_SinnedFoolRelativeAngle", normalizeAngle(foolAngleFromLook(player) + (float)Math.PI));
        player.getPersistentData().m_128350_("FFRPG_SinnedFoolDirection", 1.0F);
        player.getPersistentData().m_128350_("FFRPG_SinnedFoolLastBodyDist", 5.0F);
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedX", 0.0D);
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedY", 0.0D);
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedZ", 0.0D);
        player.getPersistentData().m_128379_("FFRPG_SinnedFoolHasFixedPos", false);
        player.getPersistentData().m_128350_("FFRPG_SinnedFoolChaseSpeed", 0.0F);
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolChaseStep", 0);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextChaseJump", 0L);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextOrbitJump", 0L);
        player.getPersistentData().m_128405_("FFRPG_SinnedCravenCount", 0);
        player.getPersistentData().m_128379_("FFRPG_SinnedCravenDeathSoundPlayed", false);
        player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceResultSoundPlayed", false);
        player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceDeathSoundPlayed", false);
        player.getPersistentData().m_128405_("FFRPG_SinnedLitanyCheckedEye", 0);
        player.getPersistentData().m_128405_("FFRPG_SinnedWitnessStep", 0);
        player.getPersistentData().m_128379_("FFRPG_SinnedDozerReady", false);
        player.getPersistentData().m_128379_("FFRPG_SinnedWasCrouching", player.m_6047_());
        clearSinnedTarget(player);
        if (player.m_9236_() instanceof ServerLevel level) {
            String base = baseSinnedOrdeal(raw);
            // The effect is capped at 110 ticks. Fool and craven get no effect here; they receive
            // their own state packet after the sync below.
            if (!"fool".equals(base) && !"craven".equals(base)) RPGCinematicVfx.playAt(player, "sinned_ordeal_" + base, "sinned", player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), (int)Math.min(110L, duration));
        }
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        if ("fool".equals(baseSinnedOrdeal(raw)) || "craven".equals(baseSinnedOrdeal(raw))) sendFoolState(player, false);
    }

    private static long sinnedOrdealDuration(String ordeal, boolean active, PlayerClassData data) {
        long base = switch (ordeal) {
            case "litany" -> LITANY_END_TICK;
            case "sorrow" -> 170L;
            case "dozer" -> 90L;
            case "craven" -> CRAVEN_MADNESS_TICKS;
            case "witness" -> 90L;
            // That is 2,400,000 ticks, so the timer effectively never ends fool. The battle tick
            // also skips the timed resolve for fool.
            case "fool" -> 40L * 60L * 1000L;
            case "covet" -> 620L;

            default -> 160L;
        };
        // No ordeal lasts less than 60 ticks.
        return Math.max(60L, base);
    }

}
