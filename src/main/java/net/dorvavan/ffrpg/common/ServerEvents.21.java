package net.dorvavan.ffrpg.common;

import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSinnedCovetStatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;

public final class ServerEvents {
    private static final double COVET_DASH_MIN_DISTANCE = 50.0D;
    private static final double COVET_DASH_MAX_DISTANCE = 180.0D;
    private static final int MAX_SINNED_COVETS = 10;

    private static RegistryObjectSound sinnedOrdealSound(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> new RegistryObjectSound(ModSounds.SINNED_KOOKOO_STARTUP);
            case "dozer" -> new RegistryObjectSound(ModSounds.SINNED_DOZER_TICK);
            case "litany" -> new RegistryObjectSound(ModSounds.SINNED_LITANY_SOUND);
            case "sorrow" -> new RegistryObjectSound(ModSounds.SINNED_SORROW_RAIN);
            case "craven" -> new RegistryObjectSound(ModSounds.SINNED_CRAVEN_TICKING);
            case "fool" -> new RegistryObjectSound(ModSounds.SINNED_FOOL_TIMER);
            case "witness" -> new RegistryObjectSound(ModSounds.SINNED_LITANY_SOUND);
            // An unknown sin plays the deny sound instead of failing.
            default -> new RegistryObjectSound(ModSounds.UI_DENY);
        };
    }

    /**
     * The registry entry is held unresolved until get() is called, so choosing a sound does not
     * look it up.
     */
    private record RegistryObjectSound(RegistryObject<SoundEvent> sound) {
        SoundEvent get() { return sound.get(); }
    }

    private static float sinnedOrdealPitch(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> 0.68F;
            case "dozer" -> 0.74F;
            case "sorrow" -> 0.42F;
            case "craven" -> 0.76F;
            case "fool" -> 0.78F;
            default -> 0.58F;
        };
    }


    private static SoundEvent sinnedPassSound(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> ModSounds.SINNED_KOOKOO_SURVIVED.get();
            case "sorrow" -> ModSounds.SINNED_SORROW_GONE.get();
            case "dozer" -> ModSounds.SINNED_DOZER_JUMP_TEXT.get();
            case "litany" -> ModSounds.UI_PERFECT_CONFIRM.get();
            case "craven" -> ModSounds.SINNED_FOOL_FREE.get();
            case "fool" -> ModSounds.SINNED_FOOL_FREE.get();
            default -> ModSounds.UI_PERFECT_CONFIRM.get();
        };
    }

    private static float sinnedPassVolume(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance", "fool" -> 0.82F;
            case "craven" -> 0.82F;
            default -> 0.76F;
        };
    }

    private static float sinnedPassPitch(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> 1.0F;
            case "craven" -> 0.86F;
            case "fool" -> 0.86F;
            default -> 0.74F;
        };
    }

    private static SoundEvent sinnedFailSound(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> ModSounds.SINNED_KOOKOO_DIED.get();
            case "litany" -> ModSounds.SINNED_LITANY_DEATH.get();
            case "dozer" -> ModSounds.SINNED_DOZER_DEATH.get();
            case "sorrow" -> ModSounds.SINNED_SORROW_DEATH.get();
            case "craven" -> ModSounds.SINNED_CRAVEN_DEATH.get();
            case "fool" -> ModSounds.SINNED_FOOL_SCREAM.get();
            case "covet" -> ModSounds.SINNED_COVET_JUMPSCARE.get();
            default -> ModSounds.SINNED_EXECUTION_LIMB_RIP.get();
        };
    }

    private static float sinnedFailVolume(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> 0.42F;
            case "craven", "fool", "covet" -> 1.0F;
            default -> 0.92F;
        };
    }

    private static float sinnedFailPitch(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> 1.0F;
            case "craven" -> 1.0F;
            case "fool" -> 0.82F;
            case "covet" -> 0.95F;
            default -> 0.38F;
        };
    }

    private static SoundEvent sinnedSentenceSound(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> ModSounds.SINNED_KOOKOO_DIED.get();
            case "litany" -> ModSounds.SINNED_LITANY_DEATH.get();
            case "dozer" -> ModSounds.SINNED_DOZER_DEATH.get();
            case "sorrow" -> ModSounds.SINNED_SORROW_DEATH.get();
            case "craven" -> ModSounds.SINNED_CRAVEN_DEATH.get();
            case "fool" -> ModSounds.SINNED_FOOL_SCREAM.get();
            case "covet" -> ModSounds.SINNED_COVET_JUMPSCARE.get();
            default -> ModSounds.SINNED_EXECUTION_LIMB_RIP.get();
        };
    }

    private static float sinnedSentenceVolume(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> 0.50F;
            case "craven", "fool", "covet" -> 1.16F;
            // Sentence volumes above 1.0 make the sound carry farther than the fail sound.
            default -> 1.25F;
        };
    }

    private static float sinnedSentencePitch(String orderedSin) {
        return switch (orderedSin) {
            case "remembrance" -> 0.92F;
            case "craven" -> 0.70F;
            case "fool" -> 0.76F;
            case "covet" -> 0.90F;
            default -> 0.28F;
        };
    }

    /**
     * Shorthand for the ordeal's own covet in slot 0.
     */
    static void initCovetState(ServerPlayer player, long now) { initCovetState(player, now, 0); }

    // Slot 0 uses the unnumbered keys; other slots put their number after the prefix.
    private static String covetKey(int slot, String field) {
        return slot <= 0 ? "FFRPG_Covet" + field : "FFRPG_Covet" + slot + field;
    }

    private static boolean covetSlotActive(ServerPlayer player, int slot) {
        return player.getPersistentData().m_128471_(covetKey(slot, "Active"));
    }

    private static boolean hasAnyCovetSlot(ServerPlayer player) {
        for (int i = 0; i < MAX_SINNED_COVETS; i++) if (covetSlotActive(player, i)) return true;
        return false;
    }

    private static int desiredCovetSlots(PlayerClassData data, long now) {
        // The apex survival trial is capped at six covets whatever its own count says.
        if (isSinnedApexSurvivalTrial(data)) return Math.min(6, sinnedApexCovetSlots(data, now));
        if (!sinnedSaintlessSalvation(data)) return 0;
        // One slot per full 100 guilt, clamped to 0..MAX_SINNED_COVETS. Guilt 350 gives 3 slots,
        // negative guilt gives 0, and 1200 is capped at 10.
        return Mth.m_14045_(Math.max(0, data.sinnedGuilt()) / 100, 0, MAX_SINNED_COVETS);
    }

    private static boolean tickSinnedCovetSwarm(ServerPlayer player, PlayerClassData data, long now) {
        String activeOrdeal = baseSinnedOrdeal(data.sinnedActiveOrdeal());
        boolean ordealActive = "covet".equals(activeOrdeal);
        boolean apexSurvivalTrial = isSinnedApexSurvivalTrial(data);
        if (!sinnedSaintlessSalvation(data) && !apexSurvivalTrial) {
            // Slots are left alone while a covet ordeal runs, because slot 0 is still in use by
            // it.
            if (!ordealActive && hasAnyCovetSlot(player)) clearAllCovetSlots(player);
            return false;
        }

        int desired = desiredCovetSlots(data, now);
        int start = ordealActive ? 1 : 0;
        for (int i = 0; i < MAX_SINNED_COVETS; i++) {
            // Slot 0 belongs to the running covet ordeal and is tracked separately.
            if (ordealActive && i == 0) continue;
            // Slot i runs only when i < desired, so desired counts slot 0 even while the ordeal
            // owns it. With an ordeal and desired 3, only slots 1 and 2 belong to the swarm here.
            boolean shouldRun = desired > 0 && i >= start && i < desired;
            if (shouldRun) {
                // Each new slot's timers are offset by 5 ticks per slot, so a fresh swarm does not
                // dash in unison.
                if (!covetSlotActive(player, i)) initCovetState(player, now + i * 5L, i);
                else if (trackCovetSlot(player, data, now, i, false)) return true;
            } else if (covetSlotActive(player, i)) clearCovetSlot(player, i);
        }
        return false;
    }

    private static void initCovetState(ServerPlayer player, long now, int slot) {
        // The random angle is shifted 0.63 rad per slot. The radius for slot 3 falls between 10.30
        // and 12.05 blocks.
        double angle = player.m_217043_().m_188500_() * Math.PI * 2.0D + slot * 0.63D;
        double radius = 7.75D + (slot % 4) * 0.85D + player.m_217043_().m_188500_() * 1.75D;
        double x = player.m_20185_() + Math.cos(angle) * radius;
        double z = player.m_20189_() + Math.sin(angle) * radius;
        // The height is nudged per slot so overlapping covets do not sit at exactly the same
        // height.
        double y = player.m_20186_() + 0.20D + (slot % 3) * 0.03D;
        player.getPersistentData().m_128379_(covetKey(slot, "Active"), true);
        player.getPersistentData().m_128347_(covetKey(slot, "X"), x);
        player.getPersistentData().m_128347_(covetKey(slot, "Y"), y);
        player.getPersistentData().m_128347_(covetKey(slot, "Z"), z);
        player.getPersistentData().m_128347_(covetKey(slot, "Dx"), 0.0D);
        player.getPersistentData().m_128347_(covetKey(slot, "Dy"), 0.0D);
        // The start direction is the unit +Z vector, so the stored direction is never zero before
        // the first aim.
        player.getPersistentData().m_128347_(covetKey(slot, "Dz"), 1.0D);
        player.getPersistentData().m_128405_(covetKey(slot, "Phase"), 0);
        player.getPersistentData().m_128405_(covetKey(slot, "DashCount"), 0);
        player.getPersistentData().m_128356_(covetKey(slot, "NextDash"), now + 20L + slot * 3L + player.m_217043_().m_188503_(12));
        player.getPersistentData().m_128356_(covetKey(slot, "DashStart"), now);
        player.getPersistentData().m_128347_(covetKey(slot, "StartX"), x);
        player.getPersistentData().m_128347_(covetKey(slot, "StartY"), y);
        player.getPersistentData().m_128347_(covetKey(slot, "StartZ"), z);
        player.getPersistentData().m_128347_(covetKey(slot, "DashDistance"), COVET_DASH_MIN_DISTANCE);
        sendCovetState(player, slot);
    }

    private static void trackCovetOrdeal(ServerPlayer player, PlayerClassData data, long now) {
        if (!covetSlotActive(player, 0)) initCovetState(player, now, 0);
        // The hit result is not needed here, since a hit has already failed the ordeal inside
        // trackCovetSlot.
        trackCovetSlot(player, data, now, 0, true);
    }

    private static boolean trackCovetSlot(ServerPlayer player, PlayerClassData data, long now, int slot, boolean ordealCoreTarget) {
        double x = player.getPersistentData().m_128459_(covetKey(slot, "X"));
        double y = player.getPersistentData().m_128459_(covetKey(slot, "Y"));
        double z = player.getPersistentData().m_128459_(covetKey(slot, "Z"));
        double dx = player.getPersistentData().m_128459_(covetKey(slot, "Dx"));
        double dy = player.getPersistentData().m_128459_(covetKey(slot, "Dy"));
        double dz = player.getPersistentData().m_128459_(covetKey(slot, "Dz"));
        int phase = player.getPersistentData().m_128451_(covetKey(slot, "Phase"));
        int dashCount = player.getPersistentData().m_128451_(covetKey(slot, "DashCount"));
        long remaining = data.sinnedOrdealUntil() - now;

        // Only the ordeal's own covet ends the ordeal when its timer runs out. Swarm covets have
        // no timer.
        if (ordealCoreTarget && remaining <= 0L) {
            sinnedOrdealPassed(player, data, "covet");
            clearCovetSlot(player, slot);
            clearSinnedOrdeal(player, data);
            return false;
        }

        // Phase 0: idle until the next dash, 1: winding up, 2: dashing.
        if (phase == 0) {
            if (now >= player.getPersistentData().m_128454_(covetKey(slot, "NextDash"))) {
                // With 45 ticks or less left, no new dash starts and the ordeal passes early. A
                // 20-tick windup plus the dash would outlast the timer.
                if (ordealCoreTarget && remaining <= 45L) {
                    sinnedOrdealPassed(player, data, "covet");
                    clearCovetSlot(player, slot);
                    clearSinnedOrdeal(player, data);
                    return false;
                }
                Vec3 covetPos = new Vec3(x, y + 1.0D, z);
                Vec3 playerPos = new Vec3(player.m_20185_(), player.m_20186_() + 0.80D, player.m_20189_());
                Vec3 toPlayer = playerPos.m_82546_(covetPos);
                // If the player and covet coincide, this falls back to +Z instead of normalizing a
                // zero vector.
                Vec3 dir = toPlayer.m_82556_() > 0.0001D ? toPlayer.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
                double dashDistance = covetDashDistance(toPlayer);
                dx = dir.f_82479_; dy = dir.f_82480_; dz = dir.f_82481_;
                phase = 1;
                player.getPersistentData().m_128405_(covetKey(slot, "Phase"), phase);
                // NextDash is reused as the end of the 20-tick windup.
                player.getPersistentData().m_128356_(covetKey(slot, "NextDash"), now + 20L);
                player.getPersistentData().m_128347_(covetKey(slot, "Dx"), dx);
                player.getPersistentData().m_128347_(covetKey(slot, "Dy"), dy);
                player.getPersistentData().m_128347_(covetKey(slot, "Dz"), dz);
                player.getPersistentData().m_128347_(covetKey(slot, "DashDistance"), dashDistance);
                if (player.m_9236_() instanceof ServerLevel sl) {
                    // Precharge pitch rises 0.018 per slot, so slot 5 plays at 1.03.
                    sl.m_5594_(null, player.m_20183_(), ModSounds.SINNED_COVET_PRECHARGE.get(), SoundSource.PLAYERS, ordealCoreTarget ? 0.95F : 0.72F, 0.94F + slot * 0.018F);
                }
                sendCovetState(player, slot);
            } else if (now % 8L == slot % 8L) {
                sendCovetState(player, slot);
            }
            return false;
        }

        if (phase == 1) {
            if (now >= player.getPersistentData().m_128454_(covetKey(slot, "NextDash"))) {
                phase = 2; dashCount++;
                player.getPersistentData().m_128405_(covetKey(slot, "Phase"), phase);
                player.getPersistentData().m_128405_(covetKey(slot, "DashCount"), dashCount);
                player.getPersistentData().m_128356_(covetKey(slot, "DashStart"), now);
                player.getPersistentData().m_128347_(covetKey(slot, "StartX"), x);
                player.getPersistentData().m_128347_(covetKey(slot, "StartY"), y);
                player.getPersistentData().m_128347_(covetKey(slot, "StartZ"), z);
                if (player.m_9236_() instanceof ServerLevel sl) {
                    sl.m_5594_(null, player.m_20183_(), ModSounds.SINNED_COVET_CHARGE.get(), SoundSource.PLAYERS, ordealCoreTarget ? 1.0F : 0.80F, 0.88F + dashCount * 0.035F + slot * 0.012F);
                }
                sendCovetState(player, slot);
            } else if (now % 4L == slot % 4L) {
                sendCovetState(player, slot);
            }
            return false;
        }

        if (phase == 2) {
            Vec3 dashDir = new Vec3(dx, dy, dz);
            // The stored direction is normalized again before use, so speed is in blocks per tick
            // whatever was saved.
            if (dashDir.m_82556_() < 0.0001D) dashDir = new Vec3(0.0D, 0.0D, 1.0D);
            dashDir = dashDir.m_82541_();
            dx = dashDir.f_82479_; dy = dashDir.f_82480_; dz = dashDir.f_82481_;
            // Speed grows 0.06 per dash, capped at +0.58, plus 0.012 per slot for swarm covets
            // only. The first dash of slot 0 moves 1.00 per tick. Slot 9 on its tenth dash moves
            // 0.94 + 0.58 + 0.108 = 1.628.
            double speed = 0.94D + Math.min(0.58D, dashCount * 0.06D) + (ordealCoreTarget ? 0.0D : slot * 0.012D);
            x += dx * speed; y += dy * speed; z += dz * speed;
            player.getPersistentData().m_128347_(covetKey(slot, "X"), x);
            player.getPersistentData().m_128347_(covetKey(slot, "Y"), y);
            player.getPersistentData().m_128347_(covetKey(slot, "Z"), z);

            Vec3 covetPos = new Vec3(x, y + 1.0D, z);
            Vec3 playerPos = new Vec3(player.m_20185_(), player.m_20186_() + 0.80D, player.m_20189_());
            double distToPlayer = playerPos.m_82554_(covetPos);
            // A hit is either within 1.35 of the player's chest point or inside the player's box
            // grown by 0.45 on every side.
            boolean hitPlayer = distToPlayer <= 1.35D || player.m_20191_().m_82400_(0.45D).m_82390_(covetPos);
            if (hitPlayer) {
                // Every slot is wiped before the fail is reported, so no other covet can hit or
                // resync on the same tick.
                clearAllCovetSlots(player);
                sinnedOrdealFailed(player, data, "covet");
                // The execution starts only outside saintless salvation and only if none is
                // already pending, so one hit cannot queue a second execution.
                if (!sinnedSaintlessSalvation(data) && !sinnedExecutionPending(player, now)) {
                    clearSinnedOrdeal(player, data);
                    beginSinnedExecutionAnimation(player, data, "covet", now);
                }
                return true;
            }

            double sx = player.getPersistentData().m_128459_(covetKey(slot, "StartX"));
            double sy = player.getPersistentData().m_128459_(covetKey(slot, "StartY"));
            double sz = player.getPersistentData().m_128459_(covetKey(slot, "StartZ"));
            double travelled = new Vec3(x - sx, y - sy, z - sz).m_82553_();
            double dashDistance = player.getPersistentData().m_128459_(covetKey(slot, "DashDistance"));
            // A stored distance of 1 or less, including zero, falls back to the minimum. Without
            // it, a dash would end on its first tick.
            if (dashDistance <= 1.0D) dashDistance = COVET_DASH_MIN_DISTANCE;
            boolean reachedLineEnd = travelled >= dashDistance;
            // This cap ends runaway dashes: at 180 blocks travelled or 220 ticks after the dash
            // began, whichever comes first.
            boolean failsafeLongDash = travelled >= COVET_DASH_MAX_DISTANCE || now - player.getPersistentData().m_128454_(covetKey(slot, "DashStart")) >= 220L;
            if (reachedLineEnd || failsafeLongDash) {
                player.getPersistentData().m_128405_(covetKey(slot, "Phase"), 0);
                // Cooldown before the next aim is 20 ticks plus slot % 5, so slot 7 waits 22
                // ticks.
                player.getPersistentData().m_128356_(covetKey(slot, "NextDash"), now + 20L + (slot % 5));
                sendCovetState(player, slot);
                return false;
            }
            sendCovetState(player, slot);
            return false;
        }

        // Any unknown phase value is reset to idle with the normal cooldown.
        player.getPersistentData().m_128405_(covetKey(slot, "Phase"), 0);
        player.getPersistentData().m_128356_(covetKey(slot, "NextDash"), now + 20L + (slot % 5));
        sendCovetState(player, slot);
        return false;
    }

    private static void clearAllCovetSlots(ServerPlayer player) { for (int i = 0; i < MAX_SINNED_COVETS; i++) clearCovetSlot(player, i); }

    private static void clearCovetSlot(ServerPlayer player, int slot) {
        boolean wasActive = covetSlotActive(player, slot);
        // This list must name every key initCovetState writes, or stale values outlive the slot.
        for (String field : new String[] { "Active", "X", "Y", "Z", "Dx", "Dy", "Dz", "Phase", "DashCount", "NextDash", "DashStart", "StartX", "StartY", "StartZ", "DashDistance" }) {
            player.getPersistentData().m_128473_(covetKey(slot, field));
        }
        // The clear packet goes out only for a slot that was active, so clearing an idle slot
        // sends nothing.
        if (wasActive) sendCovetClear(player, slot);
    }

    private static void sendCovetState(ServerPlayer player, int slot) {
        NetworkHandler.sendToPlayer(player, new S2CSinnedCovetStatePacket(
                slot,
                player.getPersistentData().m_128459_(covetKey(slot, "X")),
                player.getPersistentData().m_128459_(covetKey(slot, "Y")),
                player.getPersistentData().m_128459_(covetKey(slot, "Z")),
                player.getPersistentData().m_128459_(covetKey(slot, "Dx")),
                player.getPersistentData().m_128459_(covetKey(slot, "Dy")),
                player.getPersistentData().m_128459_(covetKey(slot, "Dz")),
                player.getPersistentData().m_128451_(covetKey(slot, "Phase")),
                player.getPersistentData().m_128451_(covetKey(slot, "DashCount")),
                player.m_9236_().m_46467_()
        ));
    }

    // Phase -1 tells the client to drop this slot.
    private static void sendCovetClear(ServerPlayer player, int slot) {
        NetworkHandler.sendToPlayer(player, new S2CSinnedCovetStatePacket(slot, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, -1, 0, player.m_9236_().m_46467_()));
    }

}
