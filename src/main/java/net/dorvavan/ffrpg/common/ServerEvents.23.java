package net.dorvavan.ffrpg.common;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSinnedFoolStatePacket;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class ServerEvents {

    /**
     * Drives the fool ordeal one tick at a time, picking the stage from the prefix of raw. The
     * default branch is the orbiting stage. From there the order is fool_warn (80 ticks), then
     * fool_snap (35 ticks), then fool_chase. fool_free passes the ordeal once the stored stage end
     * has been reached.
     */
    private static void updateFoolState(ServerPlayer player, PlayerClassData data, String raw, long now) {
        if (raw.startsWith("fool_free")) {
            sendFoolState(player, false);
            if (now >= player.getPersistentData().m_128454_("FFRPG_SinnedFoolStageUntil")) {
                sinnedOrdealPassed(player, data, "fool");
                clearSinnedOrdeal(player, data);
            }
            return;
        }
        if (raw.startsWith("fool_warn")) {
            sendFoolState(player, false);
            long stageUntil = player.getPersistentData().m_128454_("FFRPG_SinnedFoolStageUntil");
            // A stage end of zero or less counts as unset, so the 80-tick warn window starts from
            // this tick.
            if (stageUntil <= 0L) {
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 80L);
                stageUntil = now + 80L;
            }
            if (now >= stageUntil) {
                // The ordeal deadline and the stored stage end both move to now + 35, so the
                // synced data and the stage timer agree.
                data.setSinnedActiveOrdeal("fool_snap");
                data.setSinnedOrdealUntil(now + 35L);
                player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 35L);
                if (player.m_9236_() instanceof ServerLevel level) {
                    spawnFoolChainBurst(level, player);
                }
                NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
                sendFoolState(player, false);
            }
            return;
        }
        if (raw.startsWith("fool_snap")) {
            sendFoolState(player, false);
            long stageUntil = player.getPersistentData().m_128454_("FFRPG_SinnedFoolStageUntil");
            if (stageUntil <= 0L) {
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 35L);
                stageUntil = now + 35L;
            }
            if (now >= stageUntil) {
                data.setSinnedActiveOrdeal("fool_chase");
                // The chase gets a 2,400,000-tick deadline, so this timer is not what ends it.
                // updateFoolChasePosition ends it when the fool closes in.
                data.setSinnedOrdealUntil(now + 2400000L);
                player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 2400000L);
                player.getPersistentData().m_128350_("FFRPG_SinnedFoolChaseSpeed", 1.0F);
                player.getPersistentData().m_128405_("FFRPG_SinnedFoolChaseStep", 0);
                player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextChaseJump", now);
                // The chase needs a start point, so the fool is pinned 5 blocks out at its current
                // relative angle if it is not pinned already.
                if (!player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")) {
                    storeFoolFixedPosition(player, player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle"), 5.0D);
                }
                NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
                sendFoolState(player, false);
            }
            return;
        }
        if (raw.startsWith("fool_chase")) {
            updateFoolChasePosition(player, data, now);
            return;
        }

        long window = player.getPersistentData().m_128454_("FFRPG_SinnedFoolFlashWindowStart");
        // The flash count only lives for 300 ticks from its window start. After that both the
        // window and the count reset.
        if (window > 0L && now - window > 300L) {
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolFlashWindowStart", 0L);
            player.getPersistentData().m_128405_("FFRPG_SinnedFoolFlashCount", 0);
        }

        float angle = player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle");
        float target = foolAngleFromLook(player);
        // The difference is wrapped into [-π, π] so the orbit always turns the short way round.
        float delta = normalizeAngle(target - angle);
        long nextOrbitJump = player.getPersistentData().m_128454_("FFRPG_SinnedFoolNextOrbitJump");
        if (nextOrbitJump <= 0L) {
            nextOrbitJump = now + 8L;
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextOrbitJump", nextOrbitJump);
        }
        if (now >= nextOrbitJump) {
            // A dead band of 0.035 rad stops jitter. The step is |delta| * 0.24 clamped to [0.055,
            // 0.22]. For example, delta 0.5 gives 0.12, delta 0.1 gives 0.055, and delta 2.0 gives
            // 0.22.
            if (Math.abs(delta) > 0.035F) {
                float step = Math.min(0.22F, Math.max(0.055F, Math.abs(delta) * 0.24F));
                angle = normalizeAngle(angle + Math.signum(delta) * step);
                player.getPersistentData().m_128350_("FFRPG_SinnedFoolRelativeAngle", angle);
                sendFoolState(player, false);
            }
            // The next orbit jump lands 8 ticks later plus a small random extra, so the movement
            // is not perfectly regular.
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextOrbitJump", now + 8L + player.m_217043_().m_188503_(5));
        }

        // Snap only grows while the player looks at the fool and never decays here. So 60 looking
        // ticks in total, not necessarily in a row, trigger the warn stage.
        int snap = player.getPersistentData().m_128451_("FFRPG_SinnedFoolSnap");
        if (playerLookingAtFool(player, angle)) {
            snap++;
        }
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolSnap", snap);
        if (snap >= 60) {
            // The position is pinned before switching stage, so the fool stops following the
            // player's look from now on.
            storeFoolFixedPosition(player, angle, 5.0D);
            data.setSinnedActiveOrdeal("fool_warn");
            data.setSinnedOrdealUntil(now + 80L);
            player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
            player.getPersistentData().m_128356_("FFRPG_SinnedFoolStageUntil", now + 80L);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            sendFoolState(player, false);
            return;
        }

        // The state is resent every 8 ticks even without a change, which keeps the client in step.
        if (now % 8L == 0L) {
            sendFoolState(player, false);
        }
    }

    private static void storeFoolFixedPosition(ServerPlayer player, float angle, double radius) {
        Vec3 offset = foolOffset(angle, radius);
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedX", player.m_20185_() + offset.f_82479_);
        // The fixed Y is the player's feet plus 0.25, the same height the chase aims at.
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedY", player.m_20186_() + 0.25D);
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedZ", player.m_20189_() + offset.f_82481_);
        player.getPersistentData().m_128379_("FFRPG_SinnedFoolHasFixedPos", true);
    }

    private static Vec3 getFoolFixedPosition(ServerPlayer player) {
        return new Vec3(
                player.getPersistentData().m_128459_("FFRPG_SinnedFoolFixedX"),
                player.getPersistentData().m_128459_("FFRPG_SinnedFoolFixedY"),
                player.getPersistentData().m_128459_("FFRPG_SinnedFoolFixedZ")
        );
    }

    private static void setFoolFixedPosition(ServerPlayer player, Vec3 pos) {
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedX", pos.f_82479_);
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedY", pos.f_82480_);
        player.getPersistentData().m_128347_("FFRPG_SinnedFoolFixedZ", pos.f_82481_);
        player.getPersistentData().m_128379_("FFRPG_SinnedFoolHasFixedPos", true);
    }

    private static void updateFoolChasePosition(ServerPlayer player, PlayerClassData data, long now) {
        if (!player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")) {
            storeFoolFixedPosition(player, player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle"), 5.0D);
        }

        Vec3 pos = getFoolFixedPosition(player);
        Vec3 target = player.m_20182_().m_82520_(0.0D, 0.25D, 0.0D);
        Vec3 delta = target.m_82546_(pos);
        double distance = delta.m_82553_();
        // The catch check runs before the jump timer, so closing within 0.78 blocks fails the
        // ordeal even between jumps.
        if (distance <= 0.78D) {
            sinnedOrdealFailed(player, data, "fool");
            clearSinnedOrdeal(player, data);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
            return;
        }

        long nextJump = player.getPersistentData().m_128454_("FFRPG_SinnedFoolNextChaseJump");
        if (nextJump > 0L && now < nextJump) {
            return;
        }

        // Each jump covers more ground and comes sooner than the last.
        int stepIndex = player.getPersistentData().m_128451_("FFRPG_SinnedFoolChaseStep") + 1;
        player.getPersistentData().m_128405_("FFRPG_SinnedFoolChaseStep", stepIndex);
        // Steps 1 to 3 jump 1 block. Step 4 jumps 1.72 and step 10 jumps 6.04. From step 30 the
        // jump is capped at 20. The interval is 19 ticks at step 1 and drops to the 3-tick floor
        // from step 17.
        double jumpDistance = stepIndex <= 3 ? 1.0D
                : Math.min(20.0D, 1.0D + (stepIndex - 3) * 0.72D);
        int interval = Math.max(3, 20 - stepIndex);
        player.getPersistentData().m_128356_("FFRPG_SinnedFoolNextChaseJump", now + interval);
        player.getPersistentData().m_128350_("FFRPG_SinnedFoolChaseSpeed", (float) jumpDistance);

        // The step is clamped to the remaining distance so the fool lands on the target instead of
        // overshooting. The distance here is always above 0.78, so normalizing is safe.
        Vec3 step = delta.m_82541_().m_82490_(Math.min(distance, jumpDistance));
        Vec3 next = pos.m_82549_(step);
        setFoolFixedPosition(player, next);
        sendFoolState(player, false);
    }

    private static boolean playerLookingAtFool(ServerPlayer player, float angle) {
        // This is the strict test: a narrow body, and the look must be within about 16.7° of some
        // sample point (cos ≈ 0.958).
        return foolAimDot(player, angle, 0.62D, 0.2F) >= 0.958D;
    }

    private static boolean playerFlashingTowardFool(ServerPlayer player, float angle) {
        // This is the looser test used for flashes: a wider body, more angle slop, and about 33.4°
        // of tolerance (cos ≈ 0.835).
        return foolAimDot(player, angle, 1.08D, 0.46F) >= 0.835D;
    }

    /**
     * Returns +1 or -1 for which side of the line to the fool the horizontal look points. It
     * returns 0 when the look is near vertical, when the player stands on the fool's spot, or
     * inside a 0.03 dead zone.
     */
    private static float foolFlashSide(ServerPlayer player, float angle) {
        Vec3 look = new Vec3(player.m_20154_().f_82479_, 0.0D, player.m_20154_().f_82481_);
        if (look.m_82556_() < 0.0001D) {
            return 0.0F;
        }
        look = look.m_82541_();

        Vec3 base;
        if (player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")) {
            base = getFoolFixedPosition(player);
        } else {
            Vec3 offset = foolOffset(angle, 5.0D);
            base = player.m_20182_().m_82520_(offset.f_82479_, -0.30D, offset.f_82481_);
        }
        Vec3 toBase = new Vec3(base.f_82479_ - player.m_20185_(), 0.0D, base.f_82481_ - player.m_20189_());
        if (toBase.m_82556_() < 0.0001D) {
            return 0.0F;
        }
        Vec3 side = new Vec3(-toBase.f_82481_, 0.0D, toBase.f_82479_).m_82541_();
        double sideAim = look.m_82526_(side);
        if (Math.abs(sideAim) < 0.03D) {
            return 0.0F;
        }
        return sideAim > 0.0D ? 1.0F : -1.0F;
    }

    // Samples points over the fool's body and returns the best alignment of the player's look with any of them.
    private static double foolAimDot(ServerPlayer player, float angle, double halfWidth, float angleSlop) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        // Starts at -1, the lowest possible dot. It is returned unchanged if every sample point
        // coincides with the eye.
        double best = -1.0D;

        // There are 9 heights times 5 widths times up to 5 angles, so at most 225 points are
        // sampled. The body spans from 0.18 below the base to 4.45 above it.
        double[] ySamples = new double[]{-0.18D, 0.28D, 0.80D, 1.35D, 1.95D, 2.55D, 3.20D, 3.85D, 4.45D};
        double[] xSamples = new double[]{-halfWidth, -halfWidth * 0.45D, 0.0D, halfWidth * 0.45D, halfWidth};
        // A pinned fool does not move with the look, so no angular slop is sampled. An orbiting
        // fool gets slop to cover its jumpy motion.
        double[] angleSamples = player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")
                ? new double[]{0.0D}
                : new double[]{-angleSlop, -angleSlop * 0.5D, 0.0D, angleSlop * 0.5D, angleSlop};

        for (double angleOffset : angleSamples) {
            float sampleAngle = normalizeAngle(angle + (float) angleOffset);
            Vec3 base;
            Vec3 side;
            if (player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")) {
                base = getFoolFixedPosition(player);
                Vec3 toBase = new Vec3(base.f_82479_ - player.m_20185_(), 0.0D, base.f_82481_ - player.m_20189_());
                if (toBase.m_82556_() < 0.0001D) {
                    side = new Vec3(1.0D, 0.0D, 0.0D);
                } else {
                    side = new Vec3(-toBase.f_82481_, 0.0D, toBase.f_82479_).m_82541_();
                }
            } else {
                Vec3 foolOffset = foolOffset(sampleAngle, 5.0D);
                base = player.m_20182_().m_82520_(foolOffset.f_82479_, -0.30D, foolOffset.f_82481_);
                // This is perpendicular to the offset (-sin, cos), so x spreads the samples across
                // the fool's width as seen from the player.
                side = new Vec3(-Math.cos(sampleAngle), 0.0D, -Math.sin(sampleAngle)).m_82541_();
            }

            for (double y : ySamples) {
                for (double x : xSamples) {
                    Vec3 point = new Vec3(
                            base.f_82479_ + side.f_82479_ * x,
                            base.f_82480_ + y,
                            base.f_82481_ + side.f_82481_ * x
                    );
                    Vec3 toFool = point.m_82546_(eye);
                    if (toFool.m_82556_() > 0.0001D) {
                        best = Math.max(best, look.m_82526_(toFool.m_82541_()));
                    }
                }
            }
        }

        return best;
    }

    private static float foolAngleFromLook(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        // This uses the same convention as foolOffset. An offset at this angle points along the
        // horizontal look, so the orbit drifts toward where the player faces.
        return normalizeAngle((float) Math.atan2(-look.f_82479_, look.f_82481_));
    }

    private static Vec3 foolOffset(float angle, double radius) {
        return new Vec3(-Math.sin(angle) * radius, 0.0D, Math.cos(angle) * radius);
    }

    private static float normalizeAngle(float radians) {
        // Loops rather than a single subtraction, so inputs several turns out of range still end
        // up in [-π, π].
        while (radians > Math.PI) {
            radians -= (float) (Math.PI * 2.0D);
        }
        while (radians < -Math.PI) {
            radians += (float) (Math.PI * 2.0D);
        }
        return radians;
    }

    private static void sendFoolState(ServerPlayer player, boolean flashAccepted) {
        boolean fixed = player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos");
        NetworkHandler.sendToPlayer(player, new S2CSinnedFoolStatePacket(
                player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle"),
                player.getPersistentData().m_128451_("FFRPG_SinnedFoolSnap"),
                player.getPersistentData().m_128451_("FFRPG_SinnedFoolFlashCount"),
                player.m_9236_().m_46467_(),
                flashAccepted,
                fixed,
                player.getPersistentData().m_128459_("FFRPG_SinnedFoolFixedX"),
                player.getPersistentData().m_128459_("FFRPG_SinnedFoolFixedY"),
                player.getPersistentData().m_128459_("FFRPG_SinnedFoolFixedZ")
        ));
    }

    private static void spawnFoolChainBurst(ServerLevel level, ServerPlayer player) {
        float relative = player.getPersistentData().m_128457_("FFRPG_SinnedFoolRelativeAngle");
        // A pinned fool bursts at its stored position. Otherwise the burst is placed at the orbit
        // offset for the current angle.
        if (player.getPersistentData().m_128471_("FFRPG_SinnedFoolHasFixedPos")) {
            Vec3 pos = getFoolFixedPosition(player);
            BlockParticleOption chainBreak = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50184_.m_49966_());
            level.m_8767_(chainBreak, pos.f_82479_, pos.f_82480_ + 1.0D, pos.f_82481_, 46, 0.42D, 0.58D, 0.42D, 0.085D);
        } else {
            spawnFoolChainBurst(level, player, relative);
        }
    }

    private static void spawnFoolChainBurst(ServerLevel level, ServerPlayer player, float relative) {
        Vec3 pos = player.m_20182_().m_82549_(foolOffset(relative, 5.0D));
        BlockParticleOption chainBreak = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50184_.m_49966_());
        level.m_8767_(chainBreak, pos.f_82479_, pos.f_82480_ + 1.0D, pos.f_82481_, 46, 0.42D, 0.58D, 0.42D, 0.085D);
    }

    private static void ensureSinnedLantern(ServerPlayer player) {
        boolean hasLantern = player.m_150109_().m_36063_(new ItemStack(ModItems.PENANCE_LANTERN.get()))
                || player.m_21205_().m_150930_(ModItems.PENANCE_LANTERN.get())
                || player.m_21206_().m_150930_(ModItems.PENANCE_LANTERN.get());
        if (hasLantern) {
            return;
        }
        ItemStack lantern = new ItemStack(ModItems.PENANCE_LANTERN.get());
        // The lantern goes into an empty off hand first and into the inventory only if the off
        // hand is taken.
        if (player.m_21206_().m_41619_()) {
            player.m_21008_(InteractionHand.OFF_HAND, lantern);
        } else {
            player.m_150109_().m_36054_(lantern);
        }
    }

    private static boolean witnessInputSatisfied(ServerPlayer player, String raw, int step) {
        String input = "wasd";
        // Compact form "witness_XYZ": one code per step starting at index 8, with step clamped to
        // 0–2 and the index clamped to the last character. For example, "witness_jsw" at step 1
        // reads 's', which means shift. Unknown codes mean wasd.
        if (raw != null && raw.startsWith("witness_") && raw.length() >= 9 && raw.indexOf('_', 8) < 0) {
            char code = raw.charAt(Math.min(raw.length() - 1, 8 + Mth.m_14045_(step, 0, 2)));
            input = switch (code) {
                case 'j' -> "space";
                case 's' -> "shift";
                default -> "wasd";
            };
        } else {
            // Underscore form: the part after the prefix at position step + 1 names the input. For
            // example, "witness_space_shift" at step 0 gives "space". A missing part means wasd.
            String[] split = raw.split("_");
            input = split.length > step + 1 ? split[step + 1] : "wasd";
        }
        return switch (input) {
            // Jumping counts either as being off the ground or as rising faster than 0.12.
            case "space" -> !player.m_20096_() || player.m_20184_().f_82480_ > 0.12D;
            case "shift" -> player.m_6047_();
            default -> player.m_20184_().m_165925_() > 0.012D;
        };
    }

    private static void spawnSorrowRainParticles(ServerPlayer player, boolean heavy) {
    }

    private static void resolveSinnedOrdeal(ServerPlayer player, PlayerClassData data, String raw) {
        String ordeal = baseSinnedOrdeal(raw);
        // The pass rule depends on the base ordeal name. Any unlisted ordeal passes when the hand
        // named by raw ("off" or main) is empty.
        boolean pass = switch (ordeal) {
            case "dozer" -> player.m_6047_() && player.m_20184_().m_165925_() < 0.01D;
            case "remembrance" -> remembranceRequirementSatisfied(player, raw);
            case "witness" -> player.getPersistentData().m_128451_("FFRPG_SinnedWitnessStep") >= 3;
            case "sorrow" -> raw.contains("_safe");
            case "litany" -> player.getPersistentData().m_128451_("FFRPG_SinnedLitanyCheckedEye") >= 3;
            case "craven" -> player.getPersistentData().m_128451_("FFRPG_SinnedCravenCount") >= 10;
            case "fool" -> player.getPersistentData().m_128451_("FFRPG_SinnedFoolFlashCount") >= 10;
            default -> raw.contains("off") ? player.m_21206_().m_41619_() : player.m_21205_().m_41619_();
        };

        if (pass) {
            sinnedOrdealPassed(player, data, ordeal);
        } else {
            sinnedOrdealFailed(player, data, ordeal);
        }
        // The ordeal is cleared only when no execution is pending, and the data is synced to the
        // client either way.
        if (!sinnedExecutionPending(player, player.m_9236_().m_46467_())) {
            clearSinnedOrdeal(player, data);
        }
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
    }

    /**
     * Plays the remembrance result sound once, after the ordeal has run long enough
     * to reach the face-on moment.
     */
    private static void playSinnedRemembranceResultAtFace(ServerPlayer player, String raw, long now) {
        // The flag makes the result sound play only once per ordeal.
        if (player.getPersistentData().m_128471_("FFRPG_SinnedRemembranceResultSoundPlayed")) {
            return;
        }
        long start = player.getPersistentData().m_128454_("FFRPG_SinnedOrdealStart");
        // Age is clamped at 0, so a start time ahead of now simply waits.
        long age = Math.max(0L, now - start);
        if (age < sinnedRemembranceFaceStart(raw)) {
            return;
        }

        boolean pass = remembranceRequirementSatisfied(player, raw);
        player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceResultSoundPlayed", true);
        if (!pass) {
            // A failed result counts as the death sound too, so playSinnedRemembranceDeathSound
            // will not repeat it.
            player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceDeathSoundPlayed", true);
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), pass ? ModSounds.SINNED_KOOKOO_SURVIVED.get() : ModSounds.SINNED_KOOKOO_DIED.get(), SoundSource.PLAYERS, pass ? sinnedPassVolume("remembrance") : sinnedFailVolume("remembrance"), 1.0F);
        }
    }

    private static void playSinnedRemembranceDeathSound(ServerPlayer player) {
        if (player.getPersistentData().m_128471_("FFRPG_SinnedRemembranceDeathSoundPlayed")) {
            return;
        }
        // Both flags are set, so the result sound also stays silent after a death sound.
        player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceResultSoundPlayed", true);
        player.getPersistentData().m_128379_("FFRPG_SinnedRemembranceDeathSoundPlayed", true);
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), ModSounds.SINNED_KOOKOO_DIED.get(), SoundSource.PLAYERS, sinnedFailVolume("remembrance"), 1.0F);
        }
    }

    private static boolean remembranceRequirementSatisfied(ServerPlayer player, String raw) {
        // The chosen hand passes when it is empty or holds the penance lantern.
        ItemStack stack = raw.contains("off") ? player.m_21206_() : player.m_21205_();
        return stack.m_41619_() || stack.m_150930_(ModItems.PENANCE_LANTERN.get());
    }

    private static boolean spendAbsolutionForShelter(PlayerClassData data) {
        // With nothing left, nothing is spent and the count is left as it is.
        if (data.sinnedAbsolution() <= 0) {
            return false;
        }
        data.addSinnedAbsolution(-1);
        return true;
    }
}
