package net.dorvavan.ffrpg.common;

import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

public final class ServerEvents {

    private static void trackSinnedOrdeal(ServerPlayer player, PlayerClassData data, String raw, long now) {
        String ordeal = baseSinnedOrdeal(raw);
        if ("covet".equals(ordeal)) {
            trackCovetOrdeal(player, data, now);
            return;
        }
        if ("remembrance".equals(ordeal)) {
            // Age is clamped to zero, so a start tick later than now counts as a fresh start.
            long age = Math.max(0L, now - player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart"));
            if (age >= sinnedRemembranceFaceStart(raw) && !remembranceRequirementSatisfied(player, raw)) {
                playSinnedRemembranceDeathSound(player);
                sinnedOrdealFailed(player, data, ordeal);
                // While an execution is pending, the ordeal stays active and no sync is sent. It
                // is only cleared and synced once nothing is pending.
                if (!sinnedExecutionPending(player, now)) {
                    clearSinnedOrdeal(player, data);
                    NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
                }
                return;
            }
            if (age >= sinnedRemembranceDuration(raw)) {
                sinnedOrdealPassed(player, data, ordeal);
                clearSinnedOrdeal(player, data);
                return;
            }
        }
        if ("litany".equals(ordeal)) {
            long age = now - player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart");
            int checked = player.getPersistentData().m_128451_("FFRPG_SinnedLitanyCheckedEye");
            int eye = 0;
            // The eye windows cover ticks 65–74, 123–132 and 180–181 after the ordeal start.
            if (age >= 65L && age < 75L) {
                eye = 1;
            } else if (age >= 123L && age < 133L) {
                eye = 2;
            } else if (age >= 180L && age < 182L) {
                eye = 3;
            }
            // The stored checked count makes each eye confirm only once, even though its window
            // spans several ticks.
            if (eye > 0 && player.m_6047_() && checked < eye) {
                player.getPersistentData().m_128405_("FFRPG_SinnedLitanyCheckedEye", eye);
                if (player.m_9236_() instanceof ServerLevel level) {
                    level.m_5594_(null, player.m_20183_(), (SoundEvent) ModSounds.UI_PERFECT_CONFIRM.get(),
                            SoundSource.PLAYERS, 0.28F, 1.25F + eye * 0.08F);
                }
            }
            // && binds tighter than ||, so these are three separate deadlines. Each eye fails on
            // the first tick after its window closes if it was not confirmed.
            if (age >= 75L && checked < 1 || age >= 133L && checked < 2 || age >= 182L && checked < 3) {
                sinnedOrdealFailed(player, data, ordeal);
                if (!sinnedExecutionPending(player, now)) {
                    clearSinnedOrdeal(player, data);
                }
                return;
            }
            // The tag is read again here so that a confirmation written earlier on this tick is
            // counted.
            if (age >= 182L && player.getPersistentData().m_128451_("FFRPG_SinnedLitanyCheckedEye") >= 3) {
                sinnedOrdealPassed(player, data, ordeal);
                clearSinnedOrdeal(player, data);
                return;
            }
        }
        if ("dozer".equals(ordeal)) {
            long age = now - player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart");
            boolean still = player.m_20184_().m_165925_() < 0.01;
            // From tick 60 to 89 the condition must hold on every tick, and one miss fails at
            // once. The ready flag records that this window was reached.
            if (age >= 60L && age < 90L) {
                if (!player.m_6047_() || !still) {
                    sinnedOrdealFailed(player, data, ordeal);
                    clearSinnedOrdeal(player, data);
                    return;
                }
                player.getPersistentData().m_128379_("FFRPG_SinnedDozerReady", true);
            }
            if (age >= 90L) {
                // The ready flag makes sure the player was checked during the window, not only at
                // tick 90.
                if (player.getPersistentData().m_128471_("FFRPG_SinnedDozerReady") && player.m_6047_() && still) {
                    sinnedOrdealPassed(player, data, ordeal);
                } else {
                    sinnedOrdealFailed(player, data, ordeal);
                }
                clearSinnedOrdeal(player, data);
                return;
            }
        }
        if ("sorrow".equals(ordeal)) {
            long age = now - player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart");
            boolean heavy = raw.contains("_safe") || raw.contains("_kill");
            // This uses the player's own tick count, so rain particles appear once a second.
            if (player.f_19797_ % 20 == 0) {
                spawnSorrowRainParticles(player, heavy);
            }
            // A raw id with no _safe or _kill suffix is the first sheltering phase. The suffixed
            // ids are the follow-up phases.
            if (!heavy) {
                // Cover counts from age 1 and penance from age 20. This gives a short grace period
                // at the start of the rain phase.
                boolean shelterByCover = age >= 1L && hasSinnedCover(player);
                boolean shelterByPenance = age >= 20L && data.isSkillUnlocked("sinned", 3)
                        && data.sinnedAbsolution() > 0 && player.m_21254_();
                if (shelterByCover || shelterByPenance) {
                    // Penance costs one absolution only when cover is not already giving shelter.
                    if (shelterByPenance && !shelterByCover) {
                        data.addSinnedAbsolution(-1);
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 70, 1, true, false, false));
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 90, 0, true, false, false));
                        if (player.m_9236_() instanceof ServerLevel level) {
                            RPGCinematicVfx.playAt(player, "sinned_penance_ward", "sinned", player.m_20185_(),
                                    player.m_20186_() + 0.7, player.m_20189_(), 42);
                            level.m_5594_(null, player.m_20183_(), (SoundEvent) ModSounds.DOMAIN_INVOCATION_WALL.get(),
                                    SoundSource.PLAYERS, 0.52F, 0.62F);
                        }
                    }
                    // The safe phase runs until now + 58 but passes at age 56, two ticks before it
                    // expires. Resetting the start tick makes age count from this phase.
                    data.setSinnedActiveOrdeal("sorrow_safe");
                    data.setSinnedOrdealUntil(now + 58L);
                    player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                    NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
                    return;
                }
                if (age >= 120L) {
                    data.setSinnedActiveOrdeal("sorrow_kill");
                    // The kill phase likewise fails at age 12, before its 14-tick limit.
                    data.setSinnedOrdealUntil(now + 14L);
                    player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                    NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
                    return;
                }
            } else {
                if (raw.contains("_safe") && age >= 56L) {
                    sinnedOrdealPassed(player, data, ordeal);
                    clearSinnedOrdeal(player, data);
                    return;
                }
                if (raw.contains("_kill") && age >= 12L) {
                    sinnedOrdealFailed(player, data, ordeal);
                    clearSinnedOrdeal(player, data);
                    return;
                }
            }
        }
        if ("witness".equals(ordeal)) {
            long age = now - player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart");
            // The ordeal has three 30-tick windows, numbered 0 to 2. Age 65 gives window 2, and
            // every age of 60 or more stays at 2.
            int current = Math.min(2, (int) (age / 30L));
            int done = player.getPersistentData().m_128451_("FFRPG_SinnedWitnessStep");
            if (done <= current && witnessInputSatisfied(player, raw, current)) {
                player.getPersistentData().m_128405_("FFRPG_SinnedWitnessStep", current + 1);
                if (player.m_9236_() instanceof ServerLevel level) {
                    level.m_5594_(null, player.m_20183_(), (SoundEvent) ModSounds.UI_PERFECT_CONFIRM.get(),
                            SoundSource.PLAYERS, 0.24F, 1.2F + current * 0.1F);
                }
            } else if (age >= (current + 1L) * 30L && done <= current) {
                sinnedOrdealFailed(player, data, ordeal);
                clearSinnedOrdeal(player, data);
                return;
            }
            if (player.getPersistentData().m_128451_("FFRPG_SinnedWitnessStep") >= 3) {
                sinnedOrdealPassed(player, data, ordeal);
                clearSinnedOrdeal(player, data);
                return;
            }
        }
        if ("craven".equals(ordeal)) {
            updateCravenState(player, data, raw, now);
            return;
        }
        if ("fool".equals(ordeal)) {
            updateFoolState(player, data, raw, now);
            return;
        }
    }
    private static void updateCravenState(ServerPlayer player, PlayerClassData data, String raw, long now) {
        if (raw.startsWith("craven_free")) {
            sendFoolState(player, false);
            long stageUntil = player.getPersistentData().m_128454_("FFRPG_SinnedFoolStageUntil");
            // A stage end of zero or less means unset. It is filled in lazily on the first tick of
            // the stage.
            if (stageUntil <= 0L) {
                stageUntil = now + 120L;
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", stageUntil);
            }
            if (now >= stageUntil) {
                sinnedOrdealPassed(player, data, "craven");
                clearSinnedOrdeal(player, data);
            }
            return;
        }
        if (raw.startsWith("craven_snap")) {
            sendFoolState(player, false);
            long stageUntil = player.getPersistentData().m_128454_("FFRPG_SinnedFoolStageUntil");
            if (stageUntil <= 0L) {
                stageUntil = now + 42L;
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", stageUntil);
            }
            if (now >= stageUntil) {
                data.setSinnedActiveOrdeal(raw.contains("with_fool") ? "craven_chase_with_fool" : "craven_chase");
                // 2,400,000 ticks is about 33 hours, so the chase in practice ends only when the
                // player is caught.
                data.setSinnedOrdealUntil(now + 2400000L);
                player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 2400000L);
                player.getPersistentData().m_128405_("FFRPG_SinnedFoolChaseStep", 0);
                // The chase starts at the 0.018 minimum speed that the chase step enforces.
                player.getPersistentData().m_128350_("FFRPG_SinnedFoolChaseSpeed", 0.018f);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextChaseJump", now);
                NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
                sendFoolState(player, false);
            }
            return;
        }
        if (raw.startsWith("craven_chase")) {
            updateCravenChasePosition(player, data, now);
            return;
        }
        long start = player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart");
        long age = Math.max(0L, now - start);
        int count = player.getPersistentData().m_128451_("FFRPG_SinnedCravenCount");
        // Ten flashes move the ordeal to the 120-tick free stage. Surviving that stage passes the
        // ordeal.
        if (count >= 10) {
            storeFoolFixedPosition(player, player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle"), 5.0);
            data.setSinnedActiveOrdeal(raw.contains("with_fool") ? "craven_free_with_fool" : "craven_free");
            data.setSinnedOrdealUntil(now + 120L);
            player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 120L);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            sendFoolState(player, false);
            return;
        }
        if (player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")) {
            player.getPersistentData().m_128379_("FFRPG_SinnedFoolHasFixedPos", false);
        }
        // The snap progress is capped at 330, matching the tick at which the snap stage begins.
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolSnap", (int) Math.min(330L, age));
        if (age >= 330L) {
            storeFoolFixedPosition(player, player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle"), 5.0);
            data.setSinnedActiveOrdeal(raw.contains("with_fool") ? "craven_snap_with_fool" : "craven_snap");
            data.setSinnedOrdealUntil(now + 42L);
            player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 42L);
            if (player.m_9236_() instanceof ServerLevel level) {
                spawnFoolChainBurst(level, player);
            }
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            sendFoolState(player, false);
            return;
        }
        // Fool state is resent on every other tick.
        if (now % 2L == 0L) {
            sendFoolState(player, false);
        }
    }
    private static boolean updateCravenChasePosition(ServerPlayer player, PlayerClassData data, long now) {
        if (!player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")) {
            storeFoolFixedPosition(player, player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle"), 5.0);
        }
        Vec3 pos = getFoolFixedPosition(player);
        Vec3 target = player.m_20182_().m_82520_(0.0, 0.25, 0.0);
        Vec3 delta = target.m_82546_(pos);
        double distance = delta.m_82553_();
        if (distance <= 0.95) {
            failCravenCatch(player, data, now);
            return true;
        }
        long start = player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart");
        double seconds = Math.max(0.0, (now - start) / 20.0);
        int stepIndex = player.getPersistentData().m_128451_("FFRPG_SinnedFoolChaseStep") + 1;
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolChaseStep", stepIndex);
        // The chaser's top speed and acceleration both grow with the time spent in the chase.
        double currentSpeed = Math.max(0.018, player.getPersistentData().m_128457_("FFRPG_SinnedFoolChaseSpeed"));
        // Top speed is 0.045 plus 0.038 per second of chase, capped at 0.76 from about 18.8 s.
        // Acceleration is 0.0026 plus 0.00075 per second, capped at 0.02 from about 23.2 s. At 5 s
        // the cap is 0.235 and each tick adds 0.00635.
        double maxSpeed = Math.min(0.76, 0.045 + seconds * 0.038);
        double acceleration = Math.min(0.02, 0.0026 + seconds * 0.00075);
        double nextSpeed = Math.min(maxSpeed, currentSpeed + acceleration);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextChaseJump", now + 1L);
        player.getPersistentData().m_128350_("FFRPG_SinnedFoolChaseSpeed", (float) nextSpeed);
        // The step is limited to the remaining distance, so the chaser never passes the target.
        Vec3 next = pos.m_82549_(delta.m_82541_().m_82490_(Math.min(distance, nextSpeed)));
        setFoolFixedPosition(player, next);
        // The distance is checked again after moving, so a catch ends the chase on the same tick
        // instead of one tick later.
        if (target.m_82554_(next) <= 0.95) {
            failCravenCatch(player, data, now);
            return true;
        }
        sendFoolState(player, false);
        return false;
    }
    private static void failCravenCatch(ServerPlayer player, PlayerClassData data, long now) {
        // The active ordeal is blanked and synced before the death sound and the failure handling.
        // The second sync carries the state after the clear.
        data.setSinnedActiveOrdeal("");
        data.setSinnedOrdealUntil(0L);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), (SoundEvent) ModSounds.SINNED_CRAVEN_DEATH.get(),
                    SoundSource.PLAYERS, sinnedFailVolume("craven"), sinnedFailPitch("craven"));
            // The sound-played flag is set only when the level is a ServerLevel and the sound was
            // actually played.
            player.getPersistentData().m_128379_("FFRPG_SinnedCravenDeathSoundPlayed", true);
        }
        sinnedOrdealFailed(player, data, "craven");
        clearSinnedOrdeal(player, data);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }
    public static void handleSinnedFlash(ServerPlayer player) {
        PlayerClassData data = PlayerClassData.get(player);
        if (!"sinned".equals(data.classId())) {
            return;
        }
        String raw = data.sinnedActiveOrdeal();
        if (raw == null || raw.isBlank()) {
            return;
        }
        String ordeal = baseSinnedOrdeal(raw);
        // Only the fool ordeal accepts flashes after its end tick. Every other ordeal ignores the
        // lantern once it has expired.
        if (!"fool".equals(ordeal) && player.m_9236_().m_46467_() >= data.sinnedOrdealUntil()) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        // Any accepted flash sets a 5-tick cooldown, so held or repeated input cannot count twice.
        if (now < player.getPersistentData().m_128454_("FFRPG_SinnedFlashCooldown")) {
            return;
        }
        if (!player.m_21205_().m_150930_((Item) ModItems.PENANCE_LANTERN.get())
                && !player.m_21206_().m_150930_((Item) ModItems.PENANCE_LANTERN.get())) {
            return;
        }
        if ("craven".equals(ordeal)) {
            // Flashes do nothing during the free, snap and chase stages.
            if (raw.startsWith("craven_free") || raw.startsWith("craven_snap") || raw.startsWith("craven_chase")) {
                return;
            }
            float angle = player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle");
            if (!playerFlashingTowardFool(player, angle)) {
                sendFoolState(player, false);
                return;
            }
            long immuneUntil = player.getPersistentData().m_128454_("FFRPG_SinnedFoolFlashImmuneUntil");
            if (now < immuneUntil) {
                sendFoolState(player, false);
                return;
            }
            player.getPersistentData().m_128356_("FFRPG_SinnedFlashCooldown", now + 5L);
            // After an accepted flash, further flashes are ignored for 28 ticks. Only the 5-tick
            // cooldown above applies to the lantern itself.
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolFlashImmuneUntil", now + 28L);
            int count = player.getPersistentData().m_128451_("FFRPG_SinnedCravenCount") + 1;
            player.getPersistentData().m_128405_("FFRPG_SinnedCravenCount", count);
            player.getPersistentData().m_128405_("FFRPG_SinnedFoolFlashCount", count);
            player.getPersistentData().m_128405_("FFRPG_SinnedFoolSnap", 0);
            if (player.m_9236_() instanceof ServerLevel level) {
                spawnFoolChainBurst(level, player);
                level.m_5594_(null, player.m_20183_(), (SoundEvent) ModSounds.SINNED_CRAVEN_FLASH.get(),
                        SoundSource.PLAYERS, 0.82f, 0.96f + Math.min(0.24f, count * 0.025f));
            }
            if (count >= 10) {
                storeFoolFixedPosition(player, angle, 5.0);
                data.setSinnedActiveOrdeal(raw.contains("with_fool") ? "craven_free_with_fool" : "craven_free");
                data.setSinnedOrdealUntil(now + 120L);
                player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 120L);
            } else {
                float side = foolFlashSide(player, angle);
                // When the flash is nearly head-on, the side is too small to pick a direction, so
                // a random side is used.
                if (Math.abs(side) < 0.5f) {
                    side = player.m_217043_().m_188499_() ? 1.0f : -1.0f;
                }
                // Jump size grows by 0.065 per flash and is capped at 1.9. Flash 1 jumps 1.265,
                // and flash 9, the largest before the free stage, jumps 1.785.
                float jump = side * (1.2f + Math.min(0.7f, count * 0.065f));
                angle = normalizeAngle(angle + jump);
                player.getPersistentData().m_128350_("FFRPG_SinnedFoolRelativeAngle", angle);
                player.getPersistentData().m_128379_("FFRPG_SinnedFoolHasFixedPos", false);
                data.setSinnedActiveOrdeal(raw.contains("with_fool") ? "craven_with_fool" : "craven");
                // Each flash restarts the 330-tick snap timer and resets the chase state. This
                // delays the snap stage.
                data.setSinnedOrdealUntil(now + 330L);
                player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", 0L);
                player.getPersistentData().m_128350_("FFRPG_SinnedFoolChaseSpeed", 0.0f);
                player.getPersistentData().m_128405_("FFRPG_SinnedFoolChaseStep", 0);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextChaseJump", now + 6L);
            }
            sendFoolState(player, true);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            return;
        }
        if ("fool".equals(ordeal)) {
            if (raw.startsWith("fool_free") || raw.startsWith("fool_chase") || raw.startsWith("fool_snap")) {
                return;
            }
            float angle = player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle");
            if (!playerFlashingTowardFool(player, angle)) {
                sendFoolState(player, false);
                return;
            }
            long immuneUntil = player.getPersistentData().m_128454_("FFRPG_SinnedFoolFlashImmuneUntil");
            if (now < immuneUntil) {
                sendFoolState(player, false);
                return;
            }
            player.getPersistentData().m_128356_("FFRPG_SinnedFlashCooldown", now + 5L);
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolFlashImmuneUntil", now + 10L);
            int count = player.getPersistentData().m_128451_("FFRPG_SinnedFoolFlashCount");
            long window = player.getPersistentData().m_128454_("FFRPG_SinnedFoolFlashWindowStart");
            // Fool flashes count only within a 300-tick window. An unset or stale window restarts
            // the count from this flash.
            if (window <= 0L || now - window > 300L) {
                window = now;
                count = 0;
            }
            count++;
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolFlashWindowStart", window);
            player.getPersistentData().m_128405_("FFRPG_SinnedFoolFlashCount", count);
            player.getPersistentData().m_128405_("FFRPG_SinnedFoolSnap", 0);
            // The burst and any fixed position use the angle the player actually flashed. The new
            // angle applies only to the next flash.
            float flashAngle = angle;
            if (player.m_9236_() instanceof ServerLevel level) {
                spawnFoolChainBurst(level, player, flashAngle);
            }
            // The fool always jumps 0.54 to a random side, unlike the craven jump, which grows
            // with each flash.
            float jump = (player.m_217043_().m_188499_() ? 1.0f : -1.0f) * 0.54f;
            angle = normalizeAngle(angle + jump);
            player.getPersistentData().m_128350_("FFRPG_SinnedFoolRelativeAngle", angle);
            // Ten fool flashes inside one window lead to the 120-tick free stage.
            if (count >= 10) {
                storeFoolFixedPosition(player, flashAngle, 5.0);
                data.setSinnedActiveOrdeal("fool_free");
                long duration = 120L;
                data.setSinnedOrdealUntil(now + duration);
                player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + duration);
            } else if (raw.startsWith("fool_warn")) {
                data.setSinnedActiveOrdeal("fool");
                data.setSinnedOrdealUntil(now + 2400000L);
                player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", 0L);
                player.getPersistentData().m_128379_("FFRPG_SinnedFoolHasFixedPos", false);
                player.getPersistentData().m_128350_("FFRPG_SinnedFoolChaseSpeed", 0.0f);
                player.getPersistentData().m_128405_("FFRPG_SinnedFoolChaseStep", 0);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextChaseJump", 0L);
            }
            sendFoolState(player, true);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        }
    }
}
