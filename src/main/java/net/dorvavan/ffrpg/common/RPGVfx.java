/*
 * Produces server-side feedback for class, skill, mastery, limit-break, reward and ultimate events
 * around a player or a point. Public methods play sounds, can start an RPGCinematicVfx cinematic,
 * and lay out ring, beam and dome patterns. Methods given only a ServerPlayer fetch the
 * ServerLevel themselves and return early when there is none, while methods given a ServerLevel
 * use it directly. The class id, passed in or read from PlayerClassData, picks particles through
 * primary, secondary and per-method switches, and picks sound pitch through pitchFor. ring, beam
 * and dome have empty bodies, so the sound calls, the cinematic calls, masteryTrialGate's direct
 * particle sends and animeImpact's area damage are what take effect; passive, target and heartbeat
 * effects are throttled by tick stamps kept in entity persistent data.
 */
package net.dorvavan.ffrpg.common;

import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Holds only static methods, and the private constructor blocks instances, so every effect is
 * reached as RPGVfx.name(...).
 */
public final class RPGVfx {

    // Legacy particle fallback switch; currently off.
    private static final boolean LEGACY_PARTICLE_FALLBACK = false;

    private RPGVfx() {
    }

    /**
     * Starts the class_confirm cinematic for 54 ticks before any sound, then ends with
     * cinematicClassBanner, which gets the same classId rather than looking it up again.
     */
    public static void classConfirm(ServerPlayer player) {
        // The pattern match both filters and binds: on a level that is not a ServerLevel the
        // method returns before any sound or cinematic, and the bound level serves every later
        // call.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // classId feeds the cinematic, primary and the banner, so it must be non-null, because a
        // Java switch on a null String throws NullPointerException.
        String classId = PlayerClassData.get(player).classId();
        RPGCinematicVfx.play(player, "class_confirm", classId, 54);

        level.m_5594_(null, player.m_20183_(), ModSounds.CLASS_CONFIRM.get(), SoundSource.PLAYERS, 0.95F, 1.05F);
        level.m_5594_(null, player.m_20183_(), ModSounds.UI_REWARD_SURGE.get(), SoundSource.PLAYERS, 0.62F, 1.0F);

        // The lower ring sits at +0.10 with radius 2.40 in CLASS_SEAL; the upper one at +0.92 is
        // wider, at 3.80, and uses the class's primary particle.
        ring(level, player.m_20185_(), player.m_20186_() + 0.10, player.m_20189_(), 2.40, ModParticles.CLASS_SEAL.get(), 48, 0.018);
        ring(level, player.m_20185_(), player.m_20186_() + 0.92, player.m_20189_(), 3.80, primary(classId), 56, 0.018);
        beam(level, player.m_20185_(), player.m_20186_() + 0.15, player.m_20189_(), 3.50, ModParticles.CELESTIAL_LINE.get(), 12);
        cinematicClassBanner(player, classId);
    }

    /**
     * Two stacked sounds and two rings, with no cinematic or beam, unlike classConfirm; both
     * pitches are fixed rather than taken from pitchFor.
     */
    public static void skillUnlock(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        String classId = PlayerClassData.get(player).classId();
        level.m_5594_(null, player.m_20183_(), ModSounds.SKILL_RANKUP.get(), SoundSource.PLAYERS, 0.75F, 1.15F);
        level.m_5594_(null, player.m_20183_(), ModSounds.SKILL_ASCEND.get(), SoundSource.PLAYERS, 0.52F, 1.22F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.16, player.m_20189_(), 2.00, ModParticles.SKILL_SPARK.get(), 42, 0.026);
        ring(level, player.m_20185_(), player.m_20186_() + 0.62, player.m_20189_(), 2.90, primary(classId), 48, 0.018);
    }

    /**
     * Ends by calling masteryTrialGate, which repeats the ServerLevel check and class lookup and
     * then sends particles directly, so that part of the effect does not pass through ring, beam
     * or dome.
     */
    public static void masteryClaim(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        String classId = PlayerClassData.get(player).classId();
        level.m_5594_(null, player.m_20183_(), ModSounds.MASTERY_CASCADE.get(), SoundSource.PLAYERS, 0.86F, 0.95F);
        level.m_5594_(null, player.m_20183_(), ModSounds.MASTERY_STAGE_CLEAR.get(), SoundSource.PLAYERS, 0.68F, 1.04F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.12, player.m_20189_(), 2.60, ModParticles.MASTERY_SEAL.get(), 54, 0.018);
        ring(level, player.m_20185_(), player.m_20186_() + 0.60, player.m_20189_(), 4.00, primary(classId), 64, 0.014);
        beam(level, player.m_20185_(), player.m_20186_() + 0.15, player.m_20189_(), 4.40, ModParticles.LIMIT_STAR.get(), 16);
        masteryTrialGate(player);
    }

    /**
     * Plays the domain cinematic for 72 ticks. The LIMIT_BREAK sound keeps a fixed low pitch of
     * 0.62, and the tall 6.80 beam uses the class's primary particle.
     */
    public static void limitBreak(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        String classId = PlayerClassData.get(player).classId();
        RPGCinematicVfx.play(player, "domain", classId, 72);
        level.m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK.get(), SoundSource.PLAYERS, 1.0F, 0.62F);
        level.m_5594_(null, player.m_20183_(), ModSounds.ANIME_IMPACT.get(), SoundSource.PLAYERS, 0.82F, 0.85F);

        dome(level, player.m_20185_(), player.m_20186_() + 0.20, player.m_20189_(), 5.40, 92, ModParticles.LIMIT_BREAK_AURA.get());
        ring(level, player.m_20185_(), player.m_20186_() + 0.12, player.m_20189_(), 4.60, ModParticles.MASTERY_SEAL.get(), 74, 0.032);
        beam(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), 6.80, primary(classId), 24);
    }

    /**
     * The opening cinematic depends on the class: saint_knight gets saint_domain for 180 ticks
     * through playSaintDomain, and every other class gets the ultimate cinematic for 92 ticks.
     * After the shared sounds, rings, beam and animeCinematicFocus, a per-class finisher is
     * chosen; apostle_of_mordred and unknown ids have no branch and get only the shared part.
     * classId must be non-null: the first check tolerates null, but pitchFor's switch and
     * classId.equals below do not.
     */
    public static void ultimateCutIn(ServerLevel level, ServerPlayer player, String classId) {
        if ("saint_knight".equals(classId)) playSaintDomain(level, player, 180);
        else RPGCinematicVfx.play(player, "ultimate", classId, 92);
        // pitchFor maps the class to a pitch, so titan plays the cut-in at 0.62 and an unlisted
        // class at the default 0.94.
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_CUT_IN.get(), SoundSource.PLAYERS, 0.82F, pitchFor(classId));
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_LONG_CHARGE.get(), SoundSource.PLAYERS, 0.42F, 0.82F);

        ParticleOptions primary = primary(classId);
        ParticleOptions secondary = secondary(classId);
        ring(level, player.m_20185_(), player.m_20186_() + 0.12, player.m_20189_(), 2.40, ModParticles.ULTIMATE_LENS.get(), 54, 0.028);
        ring(level, player.m_20185_(), player.m_20186_() + 0.50, player.m_20189_(), 4.80, primary, 64, 0.018);
        // The beam is 8.50 tall for saint_knight and 5.80 for others. secondary gives
        // DIVINE_BEAM_CORE for saint_knight and CLASS_ASCENSION for classes without a case.
        beam(level, player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), classId.equals("saint_knight") ? 8.50 : 5.80, secondary, 18);
        animeCinematicFocus(level, player, classId);

        // For saint_knight, saintCathedral runs playSaintDomain again for another 180 ticks, and
        // saintHeavenGate then plays saint_domain for 110 ticks, on top of the cinematic started
        // at the top of this method.
        if (classId.equals("saint_knight")) {
            saintCathedral(level, player);
            saintHeavenGate(level, player);
        } else if (classId.equals("archer")) {
            archerHeavenGate(level, player);
        } else if (classId.equals("titan")) {
            titanRupture(level, player);
            titanImpactFrame(level, player);
        } else if (classId.equals("forgotten")) {
            blackMoonDescent(level, player);
        } else if (classId.equals("rogue")) {
            executionCutIn(level, player);
        } else if (classId.equals("shade")) {
            eclipseAtomization(level, player);
        } else if (classId.equals("engineer")) {
            engineerLattice(level, player);
        } else if (classId.equals("warium_scrapper")) {
            wariumStaticPurge(level, player);
        } else if (classId.equals("sinned")) {
            scriptureRuin(level, player);
        } else if (classId.equals("oni_slayer")) {
            oniVerdict(level, player);
        }
    }

    /**
     * Anchors the saint_domain cinematic at the player's current x, y and z through playAt rather
     * than play. Every caller in this class passes 180 ticks.
     */
    private static void playSaintDomain(ServerLevel level, ServerPlayer player, int durationTicks) {
        RPGCinematicVfx.playAt(player, "saint_domain", "saint_knight", player.m_20185_(), player.m_20186_(), player.m_20189_(), durationTicks);
    }

    /**
     * A single sigil particle, chosen by class with UI_REWARD_STAR for unlisted ids, serves three
     * stacked rings and the beam. The rings grow up and out (radius 1.80, 3.50 and 5.40 at +0.05,
     * +0.70 and +1.35, with 64, 96 and 128 points) and their speed drops from 0.025 to 0.012.
     */
    public static void ultimateAscensionLayer(ServerLevel level, ServerPlayer player, String classId) {
        RPGCinematicVfx.play(player, "ultimate", classId, 84);
        ParticleOptions sigil = switch (classId) {
            case "saint_knight" -> ModParticles.SAINT_CATHEDRAL_GLASS.get();
            case "oni_slayer" -> ModParticles.ONI_BLOOD_SUN.get();
            case "warium_scrapper" -> ModParticles.WARIUM_PURGE_CROSS.get();
            case "sinned" -> ModParticles.BLOOD_SIGIL.get();
            case "apostle_of_mordred" -> ModParticles.MORDRED_FORBIDDEN_PAGE.get();
            case "rogue" -> ModParticles.ROGUE_EXECUTION_FRAME.get();
            case "shade" -> ModParticles.SHADE_ATOM_GRID.get();
            case "forgotten" -> ModParticles.LUNA_EYE.get();
            case "titan" -> ModParticles.TITAN_GRIT_CORE.get();
            case "archer" -> ModParticles.ARCHER_TRUE_ARROW.get();
            case "engineer" -> ModParticles.ENGINEER_HOLO_TILE.get();
            default -> ModParticles.UI_REWARD_STAR.get();
        };

        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_STAGE_RISE.get(), SoundSource.PLAYERS, 0.70F, pitchFor(classId));
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_STAGE_DROP.get(), SoundSource.PLAYERS, 0.55F, 0.72F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), 1.80, sigil, 64, 0.025);
        ring(level, player.m_20185_(), player.m_20186_() + 0.70, player.m_20189_(), 3.50, sigil, 96, 0.018);
        ring(level, player.m_20185_(), player.m_20186_() + 1.35, player.m_20189_(), 5.40, sigil, 128, 0.012);
        beam(level, player.m_20185_(), player.m_20186_() + 0.10, player.m_20189_(), 7.50, sigil, 34);
    }

    /**
     * Reached from ultimateCutIn for saint_knight, and also public on its own; every run restarts
     * the 180-tick saint_domain cinematic before the loop sound, the 5.60 circle and the 9.50
     * beam.
     */
    public static void saintCathedral(ServerLevel level, ServerPlayer player) {
        playSaintDomain(level, player, 180);
        level.m_5594_(null, player.m_20183_(), ModSounds.HOLY_DOMAIN_LOOP.get(), SoundSource.PLAYERS, 0.78F, 0.92F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.06, player.m_20189_(), 5.60, ModParticles.INVOCATION_CIRCLE.get(), 72, 0.010);
        beam(level, player.m_20185_(), player.m_20186_() + 0.20, player.m_20189_(), 9.50, ModParticles.HOLY_BEAM.get(), 26);
        for (int i = 0; i < 9; i++) {
            double a = i * Math.PI * 2.0 / 9.0;
        }
    }

    /**
     * Plays the archer ultimate cinematic for 92 ticks whatever the caller's class, because the
     * class id is written into the call.
     */
    public static void archerHeavenGate(ServerLevel level, ServerPlayer player) {
        RPGCinematicVfx.play(player, "ultimate", "archer", 92);
        level.m_5594_(null, player.m_20183_(), ModSounds.TRUE_ARROW_ORBIT.get(), SoundSource.PLAYERS, 0.78F, 1.16F);
        ring(level, player.m_20185_(), player.m_20186_() + 1.20, player.m_20189_(), 4.00, ModParticles.ARCHER_TRUE_ARROW.get(), 54, 0.038);
    }

    /**
     * Places the titan_stomp cinematic for 78 ticks through playStaticAt, which takes the level
     * and fixed coordinates instead of the player. The shockwave uses a very low 0.28 pitch.
     */
    public static void titanRupture(ServerLevel level, ServerPlayer player) {
        RPGCinematicVfx.playStaticAt(level, "titan_stomp", "titan", player.m_20185_(), player.m_20186_(), player.m_20189_(), 78);
        level.m_5594_(null, player.m_20183_(), ModSounds.TITAN_SHOCKWAVE.get(), SoundSource.PLAYERS, 1.05F, 0.28F);

        // In the air the two crack rings are skipped, but the sound and cinematic above still
        // play.
        boolean grounded = hasGround(level, player);
        if (grounded) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), 2.40, ModParticles.TITAN_GROUND_CRACK.get(), 20, 0.003);
            ring(level, player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), 4.60, ModParticles.TITAN_GROUND_CRACK.get(), 28, 0.002);
        }
    }

    /**
     * Has no sound or cinematic call of its own; when reached from ultimateCutIn, those come from
     * the shared part there. It layers a high 5.20 ring at +2.20, a 7.80 dome and a 10.0 beam.
     */
    public static void blackMoonDescent(ServerLevel level, ServerPlayer player) {
        ring(level, player.m_20185_(), player.m_20186_() + 2.20, player.m_20189_(), 5.20, ModParticles.GRAVITY_WELL.get(), 160, 0.018);
        dome(level, player.m_20185_(), player.m_20186_() + 0.40, player.m_20189_(), 7.80, 240, ModParticles.ECLIPSE_SEAL.get());
        beam(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), 10.0, ModParticles.VOID_GLYPH.get(), 40);
    }

    /**
     * Seven rings that step up 0.20, out 0.48 and gain 6 points each: i=0 is radius 1.3 at +0.15
     * with 38 points, and i=6 is radius 4.18 at +1.35 with 74 points.
     */
    public static void executionCutIn(ServerLevel level, ServerPlayer player) {
        for (int i = 0; i < 7; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.15 + i * 0.20, player.m_20189_(), 1.3 + i * 0.48,
                    ModParticles.CHROMA_SLASH.get(), 38 + i * 6, 0.048);
        }
    }

    public static void eclipseAtomization(ServerLevel level, ServerPlayer player) {
        ring(level, player.m_20185_(), player.m_20186_() + 1.80, player.m_20189_(), 3.60, ModParticles.ECLIPSE_SEAL.get(), 128, 0.018);
        dome(level, player.m_20185_(), player.m_20186_() + 0.40, player.m_20189_(), 6.20, 200, ModParticles.VOID_GLYPH.get());
    }

    /**
     * Four rings with radii 2.0, 3.1, 4.2 and 5.3, heights +0.10 to +1.06 and 96 to 192 points;
     * the 6.50 dome then encloses them all.
     */
    public static void engineerLattice(ServerLevel level, ServerPlayer player) {
        for (int i = 0; i < 4; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.10 + i * 0.32, player.m_20189_(), 2.0 + i * 1.1,
                    ModParticles.CIRCUIT_DOME.get(), 96 + i * 32, 0.032);
        }
        dome(level, player.m_20185_(), player.m_20186_() + 0.20, player.m_20189_(), 6.50, 180, ModParticles.ENGINEER_GRID.get());
    }

    /**
     * ultimateCutIn's warium_scrapper branch calls wariumStaticPurge, not this method. It is a
     * dense 144-point reticle ring plus an 8.00 dome.
     */
    public static void antiMachinePurge(ServerLevel level, ServerPlayer player) {
        ring(level, player.m_20185_(), player.m_20186_() + 0.60, player.m_20189_(), 4.40, ModParticles.MECHANICAL_RETICLE.get(), 144, 0.045);
        dome(level, player.m_20185_(), player.m_20186_() + 0.20, player.m_20189_(), 8.00, 240, ModParticles.LIGHTNING_RUNE.get());
    }

    /**
     * Finisher for sinned in ultimateCutIn: two rings at +0.70 and +1.70 with 120 and 180 points,
     * under a 6.40 FIRE_RUNE dome.
     */
    public static void scriptureRuin(ServerLevel level, ServerPlayer player) {
        ring(level, player.m_20185_(), player.m_20186_() + 0.70, player.m_20189_(), 3.20, ModParticles.SCRIPTURE_ORBIT.get(), 120, 0.032);
        ring(level, player.m_20185_(), player.m_20186_() + 1.70, player.m_20189_(), 5.60, ModParticles.BLOOD_SIGIL.get(), 180, 0.018);
        dome(level, player.m_20185_(), player.m_20186_() + 0.20, player.m_20189_(), 6.40, 220, ModParticles.FIRE_RUNE.get());
    }

    /**
     * Five slash rings for i=0 to 4: radius 1.8+0.58i (1.8 to 4.12), height +0.60+0.22i (+0.60 to
     * +1.48), each with 46 points. They sit between a 4.20 ONI_VERDICT ground ring and an 8.0
     * beam.
     */
    public static void oniVerdict(ServerLevel level, ServerPlayer player) {
        ring(level, player.m_20185_(), player.m_20186_() + 0.12, player.m_20189_(), 4.20, ModParticles.ONI_VERDICT.get(), 128, 0.060);
        for (int i = 0; i < 5; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.60 + i * 0.22, player.m_20189_(), 1.8 + i * 0.58,
                    ModParticles.CHROMA_SLASH.get(), 46, 0.060);
        }
        beam(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), 8.0, ModParticles.ONI_VERDICT.get(), 30);
    }

    /**
     * Throttled per player by a tick stamp in persistent data; when fewer than 24 ticks have
     * passed since the stored value, nothing happens. Example: with a stamp of 100, now 120 gives
     * 20 and returns, while now 124 gives 24, so the stamp becomes 124 and the sound and ring
     * play.
     */
    public static void passiveProc(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        long now = player.m_9236_().m_46467_();
        long last = player.getPersistentData().m_128454_("FFRPG_LastPassiveProcVfx");
        if (now - last < 24L) return;
        // The stamp is written before the sound and ring, so the next allowed proc counts from
        // this call.
        player.getPersistentData().m_128356_("FFRPG_LastPassiveProcVfx", now);
        // Pitch is the class pitch raised by 0.18: titan's 0.62 becomes 0.80, and the default 0.94
        // becomes 1.12.
        level.m_5594_(null, player.m_20183_(), ModSounds.PASSIVE_PROC.get(), SoundSource.PLAYERS, 0.55F, pitchFor(classId) + 0.18F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.18, player.m_20189_(), 1.35, ModParticles.SKILL_CHAIN.get(), 42, 0.045);
    }

    /**
     * Uses the same stamp scheme as passiveProc, but the stamp lives on the target with a 10-tick
     * gap, so hits from several attackers share one limit per target. The stamp is updated for
     * every class, even though only archer gets a ring.
     */
    public static void targetProc(ServerLevel level, LivingEntity target, String classId) {
        long now = level.m_46467_();
        long last = target.getPersistentData().m_128454_("FFRPG_LastTargetProcVfx");
        if (now - last < 10L) return;
        target.getPersistentData().m_128356_("FFRPG_LastTargetProcVfx", now);

        if (classId.equals("archer")) {
            // The ring height is the target's y plus m_20206_ scaled by 0.55.
            ring(level, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55, target.m_20189_(), 1.15, ModParticles.ARROW_ORBIT.get(), 24, 0.020);
        }
    }

    /**
     * The cinematic restart sits before the 60-tick stamp check, so it runs on its own schedule
     * whether or not the rest is throttled. Once the gate passes, the sound, ring, dome,
     * ultimateSustain and ultimatePulseLayer all run together.
     */
    public static void ultimateHeartbeat(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // True once in every 80 values of f_19797_, such as 0, 80 and 160; between those, no
        // cinematic is restarted here.
        if (player.f_19797_ % 80 == 0) {
            if ("saint_knight".equals(classId)) playSaintDomain(level, player, 180);
            else RPGCinematicVfx.play(player, "domain", classId, 124);
        }
        long now = player.m_9236_().m_46467_();
        long last = player.getPersistentData().m_128454_("FFRPG_LastUltimateHeartbeatVfx");
        // The heartbeat gap is 60 ticks, so a stamp of 200 blocks the call until now reaches 260.
        if (now - last < 60L) return;
        player.getPersistentData().m_128356_("FFRPG_LastUltimateHeartbeatVfx", now);
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_HEARTBEAT.get(), SoundSource.PLAYERS, 0.42F, pitchFor(classId));
        ring(level, player.m_20185_(), player.m_20186_() + 0.12, player.m_20189_(), 2.80, ModParticles.RESONANCE_WAVE.get(), 64, 0.018);
        // saint_knight gets a wider and denser dome, radius 7.5 with 96 points, against 4.2 with
        // 54 for other classes.
        dome(level, player.m_20185_(), player.m_20186_() + 0.20, player.m_20189_(), classId.equals("saint_knight") ? 7.5 : 4.2, classId.equals("saint_knight") ? 96 : 54, secondary(classId));

        ultimateSustain(player, classId);
        ultimatePulseLayer(player, classId);
    }

    public static void rewardOverflow(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.REWARD_OVERFLOW.get(), SoundSource.PLAYERS, 0.85F, 1.04F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.12, player.m_20189_(), 3.40, ModParticles.REWARD_METEOR.get(), 96, 0.028);
    }

    /**
     * Plays impact visuals and sounds at a point, then damages the living entities found in a cube
     * around it. Entities that are the source or fail m_6084_ are skipped, damage falls off with
     * distance, and each entity hit then runs targetProc.
     */
    public static void animeImpact(ServerLevel level, LivingEntity source, double x, double y, double z, float damage, double radius, String classId) {
        // For titan, the cinematic is raised 0.90 above y and shortened to 20 ticks from 36; the
        // sounds stay at the original y.
        double visualY = "titan".equals(classId) ? y + 0.90 : y;
        RPGCinematicVfx.playStaticAt(level, "impact", classId, x, visualY, z, "titan".equals(classId) ? 20 : 36);
        // Volume grows with radius and caps at 1.35: radius 4 gives 0.70+0.24=0.94, and the cap is
        // reached from a radius of about 10.83.
        float impactVolume = (float) Math.min(1.35, 0.70 + radius * 0.06);
        level.m_6263_(null, x, y, z, ModSounds.ANIME_IMPACT.get(), SoundSource.PLAYERS, impactVolume, "titan".equals(classId) ? 0.44F : pitchFor(classId));
        level.m_6263_(null, x, y, z, ModSounds.VFX_IMPACT.get(), SoundSource.PLAYERS, 0.68F, "titan".equals(classId) ? 0.52F : 0.72F);
        ParticleOptions p1 = primary(classId);
        ParticleOptions p2 = secondary(classId);
        ring(level, x, y + 0.08, z, radius, ModParticles.IMPACT_KANJI.get(), 28, 0.020);
        ring(level, x, y + 0.18, z, radius * 0.62, p1, 18, 0.018);
        // The dome is added only when the radius is 1.50 or more.
        if (radius >= 1.50) dome(level, x, y + 0.08, z, radius * 0.72, 22, p2);

        // The search area is an axis-aligned cube of half-size radius, so an entity near a corner
        // can be up to radius times sqrt(3) from the centre.
        AABB box = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box, e -> e != source && e.m_6084_())) {
            // The distance is the square root of m_20275_ measured from the impact point, floored
            // at 0.25.
            double dist = Math.max(0.25, Math.sqrt(target.m_20275_(x, y, z)));
            // Falloff is dist/max(1, radius)*0.55, capped at 0.75, and damage never drops below
            // 1.0. Example: damage 10, radius 4 and dist 2 give 0.5*0.55=0.275, so 10*0.725=7.25;
            // at dist 6 the value 1.5*0.55=0.825 hits the 0.75 cap and gives 2.5. A radius below 1
            // leaves the divisor at 1, so dist alone sets the falloff.
            float scaled = (float) Math.max(1.0, damage * (1.0 - Math.min(0.75, dist / Math.max(1.0, radius) * 0.55)));
            // The damage source is built from the source entity, which the filter above already
            // keeps out of the target list.
            target.m_6469_(source.m_269291_().m_269425_(), scaled);
            targetProc(level, target, classId);
        }
    }

    /**
     * Reads the class itself instead of taking it as a parameter, then picks the saint cinematic
     * for 180 ticks or the generic domain one for 104 ticks.
     */
    public static void domainPulse(ServerLevel level, ServerPlayer player) {
        String classId = PlayerClassData.get(player).classId();
        if ("saint_knight".equals(classId)) playSaintDomain(level, player, 180);
        else RPGCinematicVfx.play(player, "domain", classId, 104);
        level.m_5594_(null, player.m_20183_(), ModSounds.DOMAIN_CHIME_STORM.get(), SoundSource.PLAYERS, 0.82F, 1.04F);

        // Three concentric invocation circles: i=0 to 2 give radius 4.4, 6.6 and 8.8 at +0.025,
        // +0.05 and +0.075, with 56, 74 and 92 points.
        for (int i = 0; i < 3; i++) {
            invocationCircle(level, player.m_20185_(), player.m_20186_() + 0.025 + i * 0.025, player.m_20189_(), 4.4 + i * 2.2, 56 + i * 18);
        }
        beam(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), 18.0, ModParticles.DIVINE_BEAM_CORE.get(), 28);
        beam(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), 14.0, ModParticles.HOLY_CANDLE_FLAME.get(), 14);
        dome(level, player.m_20185_(), player.m_20186_() + 0.18, player.m_20189_(), 12.0, 120, ModParticles.DOMAIN_HEAVEN_GATE.get());

        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI * 2.0 / 8.0;
        }
    }

    /**
     * Draws an outer INVOCATION_CIRCLE ring and an inner CLASS_SEAL ring at 0.55 of the radius,
     * 0.03 higher, both at speed 0.006.
     */
    public static void invocationCircle(ServerLevel level, double x, double y, double z, double radius, int points) {
        ring(level, x, y, z, radius, ModParticles.INVOCATION_CIRCLE.get(), points, 0.006);
        // The inner ring gets a third of the points but never fewer than 18: 56 gives 18, 74 gives
        // 24, 92 gives 30, and 30 gives 18.
        ring(level, x, y + 0.03, z, radius * 0.55, ModParticles.CLASS_SEAL.get(), Math.max(18, points / 3), 0.006);
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI * 2.0 / 8.0;
        }
    }

    // No-op while the legacy particle fallback is off.
    public static void ring(ServerLevel level, double x, double y, double z, double radius, ParticleOptions particle, int points, double speed) {
    }

    // No-op while the legacy particle fallback is off.
    public static void beam(ServerLevel level, double x, double y, double z, double height, ParticleOptions particle, int points) {
    }

    // No-op while the legacy particle fallback is off.
    public static void dome(ServerLevel level, double x, double y, double z, double radius, int points, ParticleOptions particle) {
    }

    /**
     * Counts the player as grounded when the block state at the m_7495_ offset of the player's
     * block position does not satisfy m_60795_. titanRupture and titanImpactFrame gate their crack
     * rings on this result.
     */
    private static boolean hasGround(ServerLevel level, ServerPlayer player) {
        return !level.m_8055_(player.m_20183_().m_7495_()).m_60795_();
    }

    /**
     * Maps a class id to its main particle, with CLASS_SEAL for unknown ids; a null id makes the
     * string switch throw NullPointerException.
     */
    private static ParticleOptions primary(String classId) {
        return switch (classId) {
            case "saint_knight" -> ModParticles.HOLY_CANDLE_FLAME.get();
            case "apostle_of_mordred" -> ModParticles.MORDRED_GRIMOIRE.get();
            case "titan" -> ModParticles.TITAN_GROUND_CRACK.get();
            case "rogue" -> ModParticles.ROGUE_AFTERCUT.get();
            case "forgotten" -> ModParticles.LUNA_SHARD.get();
            case "shade" -> ModParticles.SHADE_PIXEL.get();
            case "oni_slayer" -> ModParticles.ONI_CRESCENT.get();
            case "archer" -> ModParticles.HEAVEN_ARROW_MODEL.get();
            case "engineer" -> ModParticles.ENGINEER_SCANLINE.get();
            case "warium_scrapper" -> ModParticles.SCRAPPER_VOLTAGE.get();
            case "sinned" -> ModParticles.BLOOD_SIGIL.get();
            default -> ModParticles.CLASS_SEAL.get();
        };
    }

    /**
     * Gives the accent particle. Only six classes have their own entry, so titan, rogue, shade,
     * engineer, oni_slayer and unknown ids all share CLASS_ASCENSION.
     */
    private static ParticleOptions secondary(String classId) {
        return switch (classId) {
            case "saint_knight" -> ModParticles.DIVINE_BEAM_CORE.get();
            case "apostle_of_mordred" -> ModParticles.FIRE_RUNE.get();
            case "warium_scrapper" -> ModParticles.LIGHTNING_RUNE.get();
            case "forgotten" -> ModParticles.FROST_GLYPH.get();
            case "archer" -> ModParticles.STARDUST_TRAIL.get();
            case "sinned" -> ModParticles.SHADOW_CUT.get();
            default -> ModParticles.CLASS_ASCENSION.get();
        };
    }

    /**
     * Base sound pitch per class, with 0.94 for ids without a case. Some callers add offsets, such
     * as +0.18 in passiveProc and +0.35 in skillComboReward, so sinned reaches 0.93 in the latter.
     */
    private static float pitchFor(String classId) {
        return switch (classId) {
            case "saint_knight" -> 0.86F;
            case "titan" -> 0.62F;
            case "archer" -> 1.08F;
            case "apostle_of_mordred" -> 0.72F;
            case "warium_scrapper" -> 0.78F;
            case "oni_slayer" -> 0.82F;
            case "sinned" -> 0.58F;
            default -> 0.94F;
        };
    }


    /**
     * The gate sound's pitch follows the class, while the unlock sound stays at 1.04. The sigil
     * particle serves both the upper 4.60 ring and the 5.20 dome.
     */
    public static void subclassGate(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.SUBCLASS_GATE.get(), SoundSource.PLAYERS, 0.92F, pitchFor(classId));
        level.m_5594_(null, player.m_20183_(), ModSounds.SUBCLASS_UNLOCK.get(), SoundSource.PLAYERS, 0.70F, 1.04F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.15, player.m_20189_(), 3.20, ModParticles.SUBCLASS_GATE.get(), 128, 0.018);
        ring(level, player.m_20185_(), player.m_20186_() + 1.10, player.m_20189_(), 4.60, ModParticles.SUBCLASS_SIGIL.get(), 160, 0.012);
        dome(level, player.m_20185_(), player.m_20186_() + 0.20, player.m_20189_(), 5.20, 190, ModParticles.SUBCLASS_SIGIL.get());
    }

    /**
     * Takes no player and makes no level check. The panel ring sits 0.65 below the given y, and
     * the wider accent ring (3.60 against 2.60) sits at y itself.
     */
    public static void cinematicPanelBurst(ServerLevel level, double x, double y, double z, ParticleOptions accent) {
        ring(level, x, y - 0.65, z, 2.60, ModParticles.CINEMATIC_PANEL.get(), 64, 0.018);
        ring(level, x, y, z, 3.60, accent, 86, 0.012);
    }

    /**
     * The combo tick pitch is the class pitch plus 0.35, so archer's 1.08 becomes 1.43.
     */
    public static void skillComboReward(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.UI_COMBO_TICK.get(), SoundSource.PLAYERS, 0.54F, pitchFor(classId) + 0.35F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.28, player.m_20189_(), 1.80, ModParticles.SKILL_CHAIN.get(), 48, 0.032);
        ring(level, player.m_20185_(), player.m_20186_() + 0.74, player.m_20189_(), 2.80, primary(classId), 64, 0.022);
    }

    /**
     * Its particle switch matches primary except that sinned and unknown ids get CINEMATIC_PANEL
     * rather than BLOOD_SIGIL or CLASS_SEAL. ultimateHeartbeat calls it once its 60-tick throttle
     * passes.
     */
    public static void ultimateSustain(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        ParticleOptions p = switch (classId) {
            case "saint_knight" -> ModParticles.HOLY_CANDLE_FLAME.get();
            case "apostle_of_mordred" -> ModParticles.MORDRED_GRIMOIRE.get();
            case "titan" -> ModParticles.TITAN_GROUND_CRACK.get();
            case "rogue" -> ModParticles.ROGUE_AFTERCUT.get();
            case "forgotten" -> ModParticles.LUNA_SHARD.get();
            case "shade" -> ModParticles.SHADE_PIXEL.get();
            case "oni_slayer" -> ModParticles.ONI_CRESCENT.get();
            case "archer" -> ModParticles.HEAVEN_ARROW_MODEL.get();
            case "engineer" -> ModParticles.ENGINEER_SCANLINE.get();
            case "warium_scrapper" -> ModParticles.SCRAPPER_VOLTAGE.get();
            default -> ModParticles.CINEMATIC_PANEL.get();
        };
        // saint_knight gets a 9.8 ring with 120 points; other classes get 3.4 with 44.
        ring(level, player.m_20185_(), player.m_20186_() + 0.45, player.m_20189_(), classId.equals("saint_knight") ? 9.8 : 3.4, p, classId.equals("saint_knight") ? 120 : 44, 0.014);
        if (classId.equals("saint_knight")) {}
    }


    /**
     * Two interleaved ring sets over four steps. The sigil rings run from radius 2.4 to 7.2 with
     * 84 to 186 points, and the class primary rings from 1.6 to 5.35 with 58 to 136.
     */
    public static void ultimateBloom(ServerLevel level, ServerPlayer player, String classId) {
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_BLOOM.get(), SoundSource.PLAYERS, 0.72F, pitchFor(classId));
        ParticleOptions primary = primary(classId);
        for (int i = 0; i < 4; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.20 + i * 0.42, player.m_20189_(), 2.4 + i * 1.6,
                    ModParticles.ULTIMATE_SIGIL_BLOOM.get(), 84 + i * 34, 0.018);
            ring(level, player.m_20185_(), player.m_20186_() + 0.38 + i * 0.34, player.m_20189_(), 1.6 + i * 1.25,
                    primary, 58 + i * 26, 0.024);
        }
    }

    /**
     * Takes no class and makes no level check: a single wide 7.20 DOMAIN_DOME ring at the slow
     * speed 0.006, with a fixed-pitch pulse sound.
     */
    public static void domainWall(ServerLevel level, ServerPlayer player) {
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_DOMAIN_PULSE.get(), SoundSource.PLAYERS, 0.54F, 0.94F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.08, player.m_20189_(), 7.20, ModParticles.DOMAIN_DOME.get(), 96, 0.006);
    }

    /**
     * Three echo rings: radius 1.8, 2.8 and 3.8 at +0.25, +0.59 and +0.93, with 64, 84 and 104
     * points.
     */
    public static void classEcho(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.CLASS_ECHO.get(), SoundSource.PLAYERS, 0.62F, 1.05F);
        for (int i = 0; i < 3; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.25 + i * 0.34, player.m_20189_(), 1.8 + i * 1.0,
                    ModParticles.CLASS_ECHO.get(), 64 + i * 20, 0.016);
        }
    }

    /**
     * A fixed-pitch chime with one SKILL_CIRCUIT ring at +0.50; nothing here depends on the class.
     */
    public static void skillChime(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.SKILL_CHIME_CHAIN.get(), SoundSource.PLAYERS, 0.60F, 1.18F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.50, player.m_20189_(), 2.20, ModParticles.SKILL_CIRCUIT.get(), 74, 0.025);
    }

    /**
     * Only the sound depends on the class, through pitchFor; the ring particle is the same for
     * everyone.
     */
    public static void rewardFountain(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.REWARD_FOUNTAIN.get(), SoundSource.PLAYERS, 0.72F, pitchFor(classId));
        ring(level, player.m_20185_(), player.m_20186_() + 0.18, player.m_20189_(), 3.2, ModParticles.REWARD_FOUNTAIN.get(), 96, 0.028);
    }

    /**
     * Five orb rings whose radius runs from 1.6 to 4.8 in steps of 0.8 and whose points run from
     * 48 to 104 in steps of 14.
     */
    public static void masteryGrandClaim(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.MASTERY_UNLOCK_BIG.get(), SoundSource.PLAYERS, 0.78F, 0.96F);
        for (int i = 0; i < 5; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.20 + i * 0.25, player.m_20189_(), 1.6 + i * 0.8,
                    ModParticles.MASTERY_CHAIN_ORB.get(), 48 + i * 14, 0.020);
        }
    }

    /**
     * The comet sound at pitch 0.72 is the only call here with an effect.
     */
    public static void limitComet(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK_COMET.get(), SoundSource.PLAYERS, 0.86F, 0.72F);
        for (int i = 0; i < 7; i++) {
            double a = i * Math.PI * 2.0 / 7.0;
        }
    }

    /**
     * Draws four pairs of rings: focus squares from radius 2.0 to 6.35 with 64 to 130 points, and
     * class primary rings from 1.35 to 4.5 with 44 to 98. A crown beam follows, 30.0 tall with 120
     * points for saint_knight and 9.0 with 42 otherwise. saint_knight also gets the choir sound
     * and three extra wide layers, and archer gets one extra arrow ring.
     */
    public static void animeCinematicFocus(ServerLevel level, ServerPlayer player, String classId) {
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_RISER.get(), SoundSource.PLAYERS, 0.72F, pitchFor(classId));
        level.m_5594_(null, player.m_20183_(), ModSounds.ANIME_FOCUS.get(), SoundSource.PLAYERS, 0.58F, 1.0F);
        ParticleOptions primary = primary(classId);
        secondary(classId);
        for (int i = 0; i < 4; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.18 + i * 0.30, player.m_20189_(), 2.0 + i * 1.45,
                    ModParticles.ANIME_FOCUS_SQUARE.get(), 64 + i * 22, 0.020);
            ring(level, player.m_20185_(), player.m_20186_() + 0.34 + i * 0.22, player.m_20189_(), 1.35 + i * 1.05,
                    primary, 44 + i * 18, 0.030);
        }
        beam(level, player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), classId.equals("saint_knight") ? 30.0 : 9.0, ModParticles.ULTIMATE_CROWN_FLASH.get(), classId.equals("saint_knight") ? 120 : 42);
        if (classId.equals("saint_knight")) {
            level.m_5594_(null, player.m_20183_(), ModSounds.DOMAIN_CHOIR.get(), SoundSource.PLAYERS, 0.86F, 1.00F);
            ring(level, player.m_20185_(), player.m_20186_() + 0.08, player.m_20189_(), 7.50, ModParticles.SANCTUM_BEAM_RIB.get(), 180, 0.008);
            ring(level, player.m_20185_(), player.m_20186_() + 0.18, player.m_20189_(), 12.50, ModParticles.DOMAIN_CHOIR_NOTE.get(), 220, 0.006);
            dome(level, player.m_20185_(), player.m_20186_() + 0.18, player.m_20189_(), 17.50, 540, ModParticles.SANCTUM_BEAM_RIB.get());
        } else if (classId.equals("archer")) {
            ring(level, player.m_20185_(), player.m_20186_() + 1.10, player.m_20189_(), 5.50, ModParticles.HEAVEN_ARROW_MODEL.get(), 160, 0.018);
        }
    }

    /**
     * A single slow focus-square ring: radius 8.0 with 56 points for saint_knight, or 3.2 with 24
     * for other classes.
     */
    public static void ultimatePulseLayer(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        primary(classId);
        ring(level, player.m_20185_(), player.m_20186_() + 0.24, player.m_20189_(), classId.equals("saint_knight") ? 8.0 : 3.2,
                ModParticles.ANIME_FOCUS_SQUARE.get(), classId.equals("saint_knight") ? 56 : 24, 0.006);
        if (classId.equals("saint_knight")) {}
    }

    /**
     * Three jackpot rings: radius 2.2, 3.2 and 4.2 at +0.45, +0.78 and +1.11, with 54, 78 and 102
     * points.
     */
    public static void jackpotFeedback(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.REWARD_SLOT_JACKPOT.get(), SoundSource.PLAYERS, 0.78F, 1.0F);
        for (int i = 0; i < 3; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.45 + i * 0.33, player.m_20189_(), 2.2 + i * 1.0,
                    ModParticles.REWARD_SLOT_JACKPOT.get(), 54 + i * 24, 0.025);
        }
    }

    /**
     * A fixed-pitch node pop with one bloom ring of radius 2.35; nothing here depends on the
     * class.
     */
    public static void skillBloom(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.SKILL_NODE_POP.get(), SoundSource.PLAYERS, 0.66F, 1.18F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.18, player.m_20189_(), 2.35, ModParticles.SKILL_REWARD_BLOOM.get(), 80, 0.030);
    }

    /**
     * The same thread particle serves the 3.2 ring and the 4.4 dome, and the sound's pitch follows
     * the class.
     */
    public static void branchOpen(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.SUBCLASS_BRANCH_OPEN.get(), SoundSource.PLAYERS, 0.70F, pitchFor(classId));
        ring(level, player.m_20185_(), player.m_20186_() + 0.18, player.m_20189_(), 3.2, ModParticles.SUBCLASS_BRANCH_THREAD.get(), 120, 0.020);
        dome(level, player.m_20185_(), player.m_20186_() + 0.18, player.m_20189_(), 4.4, 160, ModParticles.SUBCLASS_BRANCH_THREAD.get());
    }

    /**
     * Five fast shock rings fanning out: radius 2.0 to 8.2 in steps of 1.55, and points 78 to 190
     * in steps of 28.
     */
    public static void limitShock(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK_SHOCK.get(), SoundSource.PLAYERS, 1.0F, 0.66F);
        for (int i = 0; i < 5; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.08 + i * 0.16, player.m_20189_(), 2.0 + i * 1.55,
                    ModParticles.LIMIT_BREAK_SHOCK_RING.get(), 78 + i * 28, 0.036);
        }
    }

    /**
     * Draws five pairs of rings (shards from 3.0 to 10.0, class primary from 1.6 to 6.2) and then
     * a secondary beam, 34.0 tall with 128 points for saint_knight or 13.0 with 54 otherwise.
     */
    public static void ultimateTheater(ServerLevel level, ServerPlayer player, String classId) {
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_THEATER_OPEN.get(), SoundSource.PLAYERS, 0.72F, pitchFor(classId));
        ParticleOptions primary = primary(classId);
        ParticleOptions secondary = secondary(classId);
        for (int i = 0; i < 5; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.12 + i * 0.28, player.m_20189_(), 3.0 + i * 1.75,
                    ModParticles.ULTIMATE_THEATER_SHARD.get(), 70 + i * 28, 0.024);
            ring(level, player.m_20185_(), player.m_20186_() + 0.24 + i * 0.20, player.m_20189_(), 1.6 + i * 1.15,
                    primary, 44 + i * 18, 0.030);
        }
        beam(level, player.m_20185_(), player.m_20186_() + 0.10, player.m_20189_(), classId.equals("saint_knight") ? 34.0 : 13.0, secondary, classId.equals("saint_knight") ? 128 : 54);
    }

    /**
     * Plays saint_domain for 142 ticks through play rather than playSaintDomain. Four prism halos
     * follow at radius 4.80, 7.60, 10.40 and 13.20 with 32 to 56 points, and the method ends with
     * saintInvocationWall, which adds its own sound.
     */
    public static void saintRadiantCathedral(ServerLevel level, ServerPlayer player) {
        RPGCinematicVfx.play(player, "saint_domain", "saint_knight", 142);
        level.m_5594_(null, player.m_20183_(), ModSounds.CATHEDRAL_BEAM_LOOP.get(), SoundSource.PLAYERS, 0.88F, 0.96F);
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_CATHEDRAL_IMPACT.get(), SoundSource.PLAYERS, 0.70F, 0.82F);
        for (int i = 0; i < 4; i++) {
            double radius = 4.80 + i * 2.80;
            ring(level, player.m_20185_(), player.m_20186_() + 0.08 + i * 0.08, player.m_20189_(), radius, ModParticles.PRISM_HALO.get(), 32 + i * 8, 0.004);
        }
        dome(level, player.m_20185_(), player.m_20186_() + 0.28, player.m_20189_(), 12.0, 110, ModParticles.CATHEDRAL_WINDOW_RAY.get());
        beam(level, player.m_20185_(), player.m_20186_() + 0.06, player.m_20189_(), 22.0, ModParticles.CATHEDRAL_WINDOW_RAY.get(), 36);
        saintInvocationWall(level, player);
    }

    /**
     * Four lock rings from radius 4.20 to 5.85 with 96 to 168 points, followed by
     * archerModelSphereShell, which plays a second sound.
     */
    public static void archerTrueOrbitLayer(ServerLevel level, ServerPlayer player) {
        level.m_5594_(null, player.m_20183_(), ModSounds.ARROW_SPHERE_LOCK.get(), SoundSource.PLAYERS, 0.80F, 1.06F);
        for (int i = 0; i < 4; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 1.0 + i * 0.18, player.m_20189_(), 4.20 + i * 0.55,
                    ModParticles.STAR_ORBIT_LOCK.get(), 96 + i * 24, 0.022);
        }
        archerModelSphereShell(level, player);
    }

    /**
     * Five matrix rings from radius 2.5 to 7.7 with 72 to 160 points, inside a 9.0 dome of the
     * same particle with 260 points.
     */
    public static void machineMatrix(ServerLevel level, ServerPlayer player) {
        level.m_5594_(null, player.m_20183_(), ModSounds.MACHINE_PURGE_MATRIX.get(), SoundSource.PLAYERS, 0.88F, 0.72F);
        for (int i = 0; i < 5; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.18 + i * 0.28, player.m_20189_(), 2.5 + i * 1.3,
                    ModParticles.MACHINE_PURGE_MATRIX.get(), 72 + i * 22, 0.028);
        }
        dome(level, player.m_20185_(), player.m_20186_() + 0.35, player.m_20189_(), 9.0, 260, ModParticles.MACHINE_PURGE_MATRIX.get());
    }

    /**
     * Four bloom rings from radius 2.2 to 4.9 and height +0.30 to +1.14, with 68 to 128 points.
     */
    public static void rewardComboFinale(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.REWARD_COMBO_FINISH.get(), SoundSource.PLAYERS, 0.82F, 1.03F);
        for (int i = 0; i < 4; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.30 + i * 0.28, player.m_20189_(), 2.2 + i * 0.90,
                    ModParticles.REWARD_COMBO_BLOOM.get(), 68 + i * 20, 0.030);
        }
    }

    /**
     * One particle serves both the 2.60 ring and the 4.00 beam, and the sound keeps a fixed pitch
     * of 1.12.
     */
    public static void skillCoreFlash(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.SKILL_CORE_FLASH.get(), SoundSource.PLAYERS, 0.72F, 1.12F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.20, player.m_20189_(), 2.60, ModParticles.SKILL_CORE_FLASH.get(), 80, 0.036);
        beam(level, player.m_20185_(), player.m_20186_() + 0.20, player.m_20189_(), 4.00, ModParticles.SKILL_CORE_FLASH.get(), 28);
    }

    public static void masteryConstellation(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI * 2.0 / 8.0;
            double x = player.m_20185_() + Math.cos(a) * 3.4;
            double z = player.m_20189_() + Math.sin(a) * 3.4;
        }
    }

    /**
     * Both crown rings float above the player, at +2.60 and +3.00, widening from 2.20 to 3.80.
     */
    public static void limitAstralCrown(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.LIMIT_ASTRAL_CROWN.get(), SoundSource.PLAYERS, 0.95F, 0.70F);
        ring(level, player.m_20185_(), player.m_20186_() + 2.60, player.m_20189_(), 2.20, ModParticles.LIMIT_ASTRAL_CROWN.get(), 96, 0.018);
        ring(level, player.m_20185_(), player.m_20186_() + 3.00, player.m_20189_(), 3.80, ModParticles.LIMIT_ASTRAL_CROWN.get(), 128, 0.014);
    }

    /**
     * Two fixed-pitch sounds and three rings, each with its own particle, climbing from +0.16 to
     * +1.42 while widening from 2.00 to 4.80.
     */
    public static void rewardHell(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        primary(classId);
        level.m_5594_(null, player.m_20183_(), ModSounds.CLASS_MENU_SWEEP.get(), SoundSource.PLAYERS, 0.55F, 1.10F);
        level.m_5594_(null, player.m_20183_(), ModSounds.REWARD_OVERFLOW.get(), SoundSource.PLAYERS, 0.65F, 1.02F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.16, player.m_20189_(), 2.00, ModParticles.CLASS_REWARD_RAIN.get(), 70, 0.040);
        ring(level, player.m_20185_(), player.m_20186_() + 0.86, player.m_20189_(), 3.50, ModParticles.REWARD_COMBO_BLOOM.get(), 96, 0.028);
        ring(level, player.m_20185_(), player.m_20186_() + 1.42, player.m_20189_(), 4.80, ModParticles.RPG_SCREEN_GLINT.get(), 118, 0.022);
    }

    /**
     * Five orb rings from radius 1.50 to 3.58 with 42 to 90 points, at the fast speed 0.042.
     */
    public static void skillComboResolve(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.SKILL_COMBO_RESOLVE.get(), SoundSource.PLAYERS, 0.72F, 1.18F);
        primary(classId);
        for (int i = 0; i < 5; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.24 + i * 0.22, player.m_20189_(), 1.50 + i * 0.52,
                    ModParticles.SKILL_COMBO_ORB.get(), 42 + i * 12, 0.042);
        }
    }

    /**
     * Each call plays the quiet charge loop and draws two thin rings. The tall secondary beam is
     * added only when f_19797_ is a multiple of 80 (18.0 for saint_knight, 7.0 otherwise).
     * saint_knight also runs saintHeavenlyDomain on every call, including its sound.
     */
    public static void ultimateSustainStage(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        primary(classId);
        ParticleOptions s = secondary(classId);
        level.m_5594_(null, player.m_20183_(), ModSounds.ANIME_CHARGE_LOOP.get(), SoundSource.PLAYERS, 0.28F, pitchFor(classId));
        ring(level, player.m_20185_(), player.m_20186_() + 0.18, player.m_20189_(), 2.40, ModParticles.ULTIMATE_CHARGE_RING.get(), 28, 0.010);
        ring(level, player.m_20185_(), player.m_20186_() + 1.08, player.m_20189_(), 3.60, ModParticles.ULTIMATE_ECHO_FRAME.get(), 34, 0.006);
        if (player.f_19797_ % 80 == 0) {
            beam(level, player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), classId.equals("saint_knight") ? 18.0 : 7.0, s, classId.equals("saint_knight") ? 26 : 12);
        }
        if (classId.equals("saint_knight")) {
            saintHeavenlyDomain(level, player);
        }
    }

    /**
     * Four mandala rings at radius 3.6, 5.7, 7.8 and 9.9 with 34 to 58 points, then two beams of
     * 20.0 and 16.0 and a 10.0 dome.
     */
    public static void saintHeavenlyDomain(ServerLevel level, ServerPlayer player) {
        level.m_5594_(null, player.m_20183_(), ModSounds.DOMAIN_SUNBEAM.get(), SoundSource.PLAYERS, 0.72F, 0.86F);
        for (int i = 0; i < 4; i++) {
            double radius = 3.6 + i * 2.1;
            ring(level, player.m_20185_(), player.m_20186_() + 0.08 + i * 0.08, player.m_20189_(), radius,
                    ModParticles.DOMAIN_MANDALA.get(), 34 + i * 8, 0.006);
        }
        beam(level, player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), 20.0, ModParticles.DIVINE_BEAM_CORE.get(), 34);
        beam(level, player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), 16.0, ModParticles.HOLY_CANDLE_FLAME.get(), 14);
        dome(level, player.m_20185_(), player.m_20186_() + 0.24, player.m_20189_(), 10.0, 96, ModParticles.DOMAIN_HEAVEN_GATE.get());
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI * 2.0 / 10.0;
        }
    }

    /**
     * The effect height cy is the target's y plus m_20206_*0.55, with a minimum offset of 0.9: a
     * value of 1.8 gives +0.99, while 1.0 gives 0.55, so 0.9 is used. titan plays a quiet, low
     * impact sound at cy and a 16-tick titan_air_hit cinematic. Other classes play a sigil sound
     * and a ring whose radius is m_20205_ plus 1.4, but at least 1.6.
     */
    public static void targetCinematicHit(ServerLevel level, LivingEntity target, String classId) {
        double cy = target.m_20186_() + Math.max(0.9, target.m_20206_() * 0.55);
        if ("titan".equals(classId)) {
            level.m_6263_(null, target.m_20185_(), cy, target.m_20189_(), ModSounds.ANIME_IMPACT.get(), SoundSource.PLAYERS, 0.32F, 0.36F);
            RPGCinematicVfx.playStaticAt(level, "titan_air_hit", "titan", target.m_20185_(), cy, target.m_20189_(), 16);
        } else {
            level.m_5594_(null, target.m_20183_(), ModSounds.BOSS_SIGIL_HIT.get(), SoundSource.PLAYERS, 0.5F, pitchFor(classId));
            primary(classId);
            ring(level, target.m_20185_(), cy, target.m_20189_(), Math.max(1.6, target.m_20205_() + 1.4), ModParticles.BOSS_HIT_SIGIL.get(), 52, 0.030);
        }
    }

    /**
     * A quieter gate sound (0.66) at a fixed pitch, unlike subclassGate, whose pitch comes from
     * pitchFor.
     */
    public static void subclassGatePreview(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.SUBCLASS_GATE.get(), SoundSource.PLAYERS, 0.66F, 0.92F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.20, player.m_20189_(), 3.80, ModParticles.SUBCLASS_AURA_GATE.get(), 96, 0.020);
    }

    /**
     * The banner rings float above the player at +1.25 and +1.70, with a 7.0 banner beam;
     * classConfirm calls this method last.
     */
    public static void cinematicClassBanner(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        ParticleOptions p = primary(classId);
        level.m_5594_(null, player.m_20183_(), ModSounds.CLASS_BANNER_FLARE.get(), SoundSource.PLAYERS, 0.78F, 0.94F);
        ring(level, player.m_20185_(), player.m_20186_() + 1.25, player.m_20189_(), 3.60, ModParticles.CLASS_BANNER_FLARE.get(), 104, 0.030);
        ring(level, player.m_20185_(), player.m_20186_() + 1.70, player.m_20189_(), 5.40, p, 140, 0.018);
        beam(level, player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), 7.0, ModParticles.CLASS_BANNER_FLARE.get(), 34);
    }

    /**
     * Three orbit rings at radius 1.60, 2.35 and 3.10 and height +0.55, +0.87 and +1.19, with 58,
     * 82 and 106 points.
     */
    public static void skillRewardOrbit(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        primary(classId);
        level.m_5594_(null, player.m_20183_(), ModSounds.SKILL_REWARD_ORBIT.get(), SoundSource.PLAYERS, 0.70F, 1.16F);
        for (int i = 0; i < 3; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.55 + i * 0.32, player.m_20189_(), 1.60 + i * 0.75,
                    ModParticles.SKILL_REWARD_ORBIT.get(), 58 + i * 24, 0.040);
        }
    }

    /**
     * Five gate rings rising in steps of 0.52 up to +2.23, with radius 2.4 to 6.6, then a
     * 320-point dome and a 15.0 beam in the class primary particle.
     */
    public static void limitBreakGate(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        ParticleOptions p = primary(classId);
        level.m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK_GATE.get(), SoundSource.PLAYERS, 1.0F, 0.72F);
        for (int i = 0; i < 5; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.15 + i * 0.52, player.m_20189_(), 2.4 + i * 1.05,
                    ModParticles.LIMIT_BREAK_GATE.get(), 88 + i * 32, 0.018);
        }
        dome(level, player.m_20185_(), player.m_20186_() + 0.25, player.m_20189_(), 8.5, 320, ModParticles.LIMIT_BREAK_GATE.get());
        beam(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), 15.0, p, 54);
    }

    /**
     * Ten beams stand on a circle of radius 12.5, one every 36 degrees: i=0 sits at x+12.5, and
     * i=1 at about x+10.11, z+7.35. A halo ring of the same radius at +2.80 joins them.
     */
    public static void domainPrayerWall(ServerLevel level, ServerPlayer player) {
        level.m_5594_(null, player.m_20183_(), ModSounds.DOMAIN_PRAYER_WALL.get(), SoundSource.PLAYERS, 0.78F, 0.86F);
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI * 2.0 / 10.0;
            double x = player.m_20185_() + Math.cos(a) * 12.5;
            double z = player.m_20189_() + Math.sin(a) * 12.5;
            beam(level, x, player.m_20186_() + 0.10, z, 9.0, ModParticles.DOMAIN_PRAYER_WALL.get(), 14);
        }
        ring(level, player.m_20185_(), player.m_20186_() + 2.80, player.m_20189_(), 12.5, ModParticles.SAINT_HALO_COLUMN.get(), 260, 0.007);
    }

    /**
     * Picks a signature particle per class, with ULTIMATE_SPELL_RING for unlisted ids.
     * saint_knight's dome is 18.0 with 620 points against 8.0 with 260 for other classes.
     */
    public static void ultimateSignatureField(ServerLevel level, ServerPlayer player, String classId) {
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_SPELL_RING.get(), SoundSource.PLAYERS, 0.70F, pitchFor(classId));
        ParticleOptions signature = switch (classId) {
            case "saint_knight" -> ModParticles.SAINT_HALO_COLUMN.get();
            case "apostle_of_mordred" -> ModParticles.MORDRED_GRIMOIRE_TEAR.get();
            case "warium_scrapper" -> ModParticles.MACHINE_PURGE_MATRIX.get();
            case "titan" -> ModParticles.TITAN_PRESSURE_PLATE.get();
            case "archer" -> ModParticles.ARCHER_ARROW_SPHERE.get();
            default -> ModParticles.ULTIMATE_SPELL_RING.get();
        };
        ParticleOptions primary = primary(classId);
        ring(level, player.m_20185_(), player.m_20186_() + 0.12, player.m_20189_(), 5.20, signature, 168, 0.020);
        ring(level, player.m_20185_(), player.m_20186_() + 1.35, player.m_20189_(), 7.40, primary, 210, 0.012);
        dome(level, player.m_20185_(), player.m_20186_() + 0.30, player.m_20189_(), classId.equals("saint_knight") ? 18.0 : 8.0, classId.equals("saint_knight") ? 620 : 260, signature);
    }

    /**
     * Six pairs of rings (rift from radius 2.20 to 8.95, class primary from 1.50 to 6.25), then a
     * charge column and a secondary dome. The column is 42.0 tall with 150 points for saint_knight
     * or 18.0 with 64 otherwise; the dome is 20.0 with 720 points or 10.0 with 340.
     */
    public static void ultimateOverdriveStage(ServerLevel level, ServerPlayer player, String classId) {
        ParticleOptions primary = primary(classId);
        ParticleOptions gold = secondary(classId);
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_OVERDRIVE_LAYER.get(), SoundSource.PLAYERS, 0.86F, pitchFor(classId));
        for (int i = 0; i < 6; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.08 + i * 0.18, player.m_20189_(), 2.20 + i * 1.35,
                    ModParticles.ANIME_SCREEN_RIFT.get(), 74 + i * 28, 0.022);
            ring(level, player.m_20185_(), player.m_20186_() + 0.24 + i * 0.24, player.m_20189_(), 1.50 + i * 0.95,
                    primary, 42 + i * 18, 0.034);
        }
        beam(level, player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), classId.equals("saint_knight") ? 42.0 : 18.0,
                ModParticles.ULTIMATE_CHARGE_COLUMN.get(), classId.equals("saint_knight") ? 150 : 64);
        dome(level, player.m_20185_(), player.m_20186_() + 0.25, player.m_20189_(), classId.equals("saint_knight") ? 20.0 : 10.0,
                classId.equals("saint_knight") ? 720 : 340, gold);
    }

    /**
     * Fourteen 12.0 beams on a circle of radius 15.0, one every 2π/14 (about 25.7 degrees), plus a
     * floor sigil ring of the same radius with 320 points.
     */
    public static void saintInvocationWall(ServerLevel level, ServerPlayer player) {
        level.m_5594_(null, player.m_20183_(), ModSounds.DOMAIN_INVOCATION_WALL.get(), SoundSource.PLAYERS, 0.90F, 0.84F);
        for (int i = 0; i < 14; i++) {
            double angle = i * Math.PI * 2.0 / 14.0;
            double x = player.m_20185_() + Math.cos(angle) * 15.0;
            double z = player.m_20189_() + Math.sin(angle) * 15.0;
            beam(level, x, player.m_20186_() + 0.08, z, 12.0, ModParticles.SAINT_INVOCATION_WALL.get(), 22);
        }
        ring(level, player.m_20185_(), player.m_20186_() + 0.06, player.m_20189_(), 15.0, ModParticles.DOMAIN_SIGIL_FLOOR.get(), 320, 0.006);
    }

    /**
     * Five layers 0.38 apart whose radius follows 3.2+sin(layer*0.8)*0.45. That gives about 3.20,
     * 3.52, 3.65, 3.50 and 3.17, so the middle layers bulge out into a rounded shell.
     */
    public static void archerModelSphereShell(ServerLevel level, ServerPlayer player) {
        level.m_5594_(null, player.m_20183_(), ModSounds.ARROW_MODEL_SPHERE.get(), SoundSource.PLAYERS, 0.80F, 1.04F);
        for (int layer = 0; layer < 5; layer++) {
            double y = player.m_20186_() + 0.75 + layer * 0.38;
            double radius = 3.2 + Math.sin(layer * 0.8) * 0.45;
            ring(level, player.m_20185_(), y, player.m_20189_(), radius, ModParticles.ARROW_MODEL_SHELL.get(), 92, 0.030);
        }
    }

    /**
     * The rain rings hang from +2.0 up to +3.12 and widen from 2.0 to 5.6, with 64 to 144 points;
     * the sound's pitch follows the class.
     */
    public static void rewardRainCurtain(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.REWARD_HALO_RAIN.get(), SoundSource.PLAYERS, 0.72F, pitchFor(classId));
        primary(classId);
        for (int i = 0; i < 5; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 2.0 + i * 0.28, player.m_20189_(), 2.0 + i * 0.90,
                    ModParticles.REWARD_HALO_RAIN.get(), 64 + i * 20, 0.018);
        }
    }

    /**
     * Four shard rings from radius 1.40 to 3.05 and height +0.50 to +1.22, at the fast speed
     * 0.045.
     */
    public static void skillLensShatter(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.SKILL_LENS_SHATTER.get(), SoundSource.PLAYERS, 0.74F, 1.12F);
        for (int i = 0; i < 4; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.50 + i * 0.24, player.m_20189_(), 1.40 + i * 0.55,
                    ModParticles.SKILL_LENS_SHATTER.get(), 48 + i * 18, 0.045);
        }
    }

    /**
     * Sends particles straight through m_8767_, each call with a count, three spread values and a
     * speed, so its layers do not go through ring, beam or dome. It reads the class itself, which
     * repeats the lookup already made by masteryClaim when called from there.
     */
    public static void masteryTrialGate(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        String classId = PlayerClassData.get(player).classId();
        ParticleOptions primary = primary(classId);
        // The coordinates are captured once, so every send below shares the same centre.
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        level.m_5594_(null, player.m_20183_(), ModSounds.MASTERY_TRIAL_GATE.get(), SoundSource.PLAYERS, 0.72F, 0.86F);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.46F, 0.72F);
        level.m_8767_(ParticleTypes.f_123759_, x, y + 0.12, z, 42, 1.10, 0.12, 1.10, 0.035);
        level.m_8767_(ParticleTypes.f_123789_, x, y + 0.80, z, 72, 1.45, 0.78, 1.45, 0.075);
        level.m_8767_(ParticleTypes.f_123760_, x, y + 0.95, z, 34, 0.62, 0.70, 0.62, 0.060);
        level.m_8767_(ParticleTypes.f_123810_, x, y + 1.28, z, 28, 0.82, 0.76, 0.82, 0.045);
        level.m_8767_(ParticleTypes.f_123771_, x, y + 1.05, z, 18, 0.90, 0.55, 0.90, 0.020);
        // The two mod particles come last, sitting above most of the vanilla layers at +1.42 and
        // +1.12.
        level.m_8767_(ModParticles.LIMIT_STAR.get(), x, y + 1.42, z, 18, 0.82, 0.64, 0.82, 0.035);
        level.m_8767_(primary, x, y + 1.12, z, 16, 0.80, 0.70, 0.80, 0.030);
    }

    /**
     * Seven overdrive rings with radius 2.8 to 8.8, points 88 to 232 and height +0.10 to +1.90,
     * then an 11.0 dome with 460 points and a 20.0 beam in the class primary particle.
     */
    public static void limitOverdriveStage(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK_OVERDRIVE.get(), SoundSource.PLAYERS, 1.0F, 0.68F);
        ParticleOptions primary = primary(classId);
        for (int i = 0; i < 7; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.10 + i * 0.30, player.m_20189_(), 2.8 + i * 1.0,
                    ModParticles.LIMIT_BREAK_OVERDRIVE.get(), 88 + i * 24, 0.026);
        }
        dome(level, player.m_20185_(), player.m_20186_() + 0.35, player.m_20189_(), 11.0, 460, ModParticles.LIMIT_BREAK_OVERDRIVE.get());
        beam(level, player.m_20185_(), player.m_20186_() + 0.02, player.m_20189_(), 20.0, primary, 90);
    }

    /**
     * One card ring at +1.05 with radius 3.30; the sound's pitch follows the class.
     */
    public static void subclassGateCard(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.SUBCLASS_GATE_CARD.get(), SoundSource.PLAYERS, 0.72F, pitchFor(classId));
        ring(level, player.m_20185_(), player.m_20186_() + 1.05, player.m_20189_(), 3.30, ModParticles.SUBCLASS_GATE_CARD.get(), 112, 0.026);
    }

    /**
     * The confirm sound keeps a fixed 1.08 while the crescendo takes the class pitch. Rings sit at
     * +0.18 and +1.05, the upper one in the class primary particle, under a 7.0 screen-wipe beam.
     */
    public static void perfectConfirmLayer(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        ParticleOptions primary = primary(classId);
        level.m_5594_(null, player.m_20183_(), ModSounds.UI_PERFECT_CONFIRM.get(), SoundSource.PLAYERS, 0.72F, 1.08F);
        level.m_5594_(null, player.m_20183_(), ModSounds.CLASS_CRESCENDO.get(), SoundSource.PLAYERS, 0.70F, pitchFor(classId));
        ring(level, player.m_20185_(), player.m_20186_() + 0.18, player.m_20189_(), 2.40, ModParticles.CLASS_COMBO_FINISH.get(), 72, 0.038);
        ring(level, player.m_20185_(), player.m_20186_() + 1.05, player.m_20189_(), 4.80, primary, 136, 0.020);
        beam(level, player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), 7.0, ModParticles.CELESTIAL_SCREEN_WIPE.get(), 36);
    }

    /**
     * Four flash rings from radius 1.50 to 3.15 with 44 to 92 points, at the fastest ring speed
     * here, 0.050.
     */
    public static void skillPerfectFeedback(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        primary(classId);
        level.m_5594_(null, player.m_20183_(), ModSounds.SKILL_PERFECT_FLASH.get(), SoundSource.PLAYERS, 0.75F, 1.18F);
        for (int i = 0; i < 4; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.24 + i * 0.24, player.m_20189_(), 1.50 + i * 0.55,
                    ModParticles.SKILL_PERFECT_FLASH.get(), 44 + i * 16, 0.050);
        }
    }

    /**
     * Six rings with radius 2.0 to 6.3 and height +0.16 to +1.76, plus an 11.0 beam of the same
     * particle.
     */
    public static void masteryGatePlus(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.MASTERY_CHALLENGE_GATE.get(), SoundSource.PLAYERS, 0.82F, 0.92F);
        for (int i = 0; i < 6; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.16 + i * 0.32, player.m_20189_(), 2.0 + i * 0.86,
                    ModParticles.MASTERY_CHALLENGE_GATE_PLUS.get(), 64 + i * 20, 0.022);
        }
        beam(level, player.m_20185_(), player.m_20186_() + 0.10, player.m_20189_(), 11.0, ModParticles.MASTERY_CHALLENGE_GATE_PLUS.get(), 46);
    }

    /**
     * Two crown rings above the player at +2.20 and +2.80, then a 12.0 dome with 520 points and a
     * 22.0 beam in the class primary particle.
     */
    public static void limitCrownBurst(ServerPlayer player, String classId) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), ModSounds.LIMIT_CROWN_BURST.get(), SoundSource.PLAYERS, 1.0F, 0.66F);
        ParticleOptions primary = primary(classId);
        ring(level, player.m_20185_(), player.m_20186_() + 2.20, player.m_20189_(), 3.00, ModParticles.LIMIT_CROWN_BURST.get(), 130, 0.022);
        ring(level, player.m_20185_(), player.m_20186_() + 2.80, player.m_20189_(), 4.80, ModParticles.LIMIT_CROWN_BURST.get(), 180, 0.014);
        dome(level, player.m_20185_(), player.m_20186_() + 0.35, player.m_20189_(), 12.0, 520, ModParticles.LIMIT_CROWN_BURST.get());
        beam(level, player.m_20185_(), player.m_20186_() + 0.10, player.m_20189_(), 22.0, primary, 92);
    }

    /**
     * Seven clock rings from radius 2.2 to 8.8 with 72 to 216 points, then a screen-wipe beam 44.0
     * tall with 145 points for saint_knight or 19.0 with 70 otherwise.
     */
    public static void ultimateClockworkCharge(ServerLevel level, ServerPlayer player, String classId) {
        primary(classId);
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_CLOCK.get(), SoundSource.PLAYERS, 0.72F, pitchFor(classId));
        level.m_5594_(null, player.m_20183_(), ModSounds.ULTIMATE_FINAL_RISER.get(), SoundSource.PLAYERS, 0.62F, 0.72F);
        for (int i = 0; i < 7; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.16 + i * 0.22, player.m_20189_(), 2.2 + i * 1.1,
                    ModParticles.ULTIMATE_CLOCK_FACE.get(), 72 + i * 24, 0.018);
        }
        beam(level, player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), classId.equals("saint_knight") ? 44.0 : 19.0,
                ModParticles.CELESTIAL_SCREEN_WIPE.get(), classId.equals("saint_knight") ? 145 : 70);
    }

    /**
     * Plays saint_domain for 110 ticks through play. When reached from ultimateCutIn, it comes
     * right after saintCathedral's 180-tick playSaintDomain.
     */
    public static void saintHeavenGate(ServerLevel level, ServerPlayer player) {
        RPGCinematicVfx.play(player, "saint_domain", "saint_knight", 110);
        level.m_5594_(null, player.m_20183_(), ModSounds.DOMAIN_HEAVEN_GATE.get(), SoundSource.PLAYERS, 0.72F, 0.82F);
        ring(level, player.m_20185_(), player.m_20186_() + 0.06, player.m_20189_(), 8.20, ModParticles.DOMAIN_HEAVEN_GATE.get(), 96, 0.006);
        beam(level, player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), 18.0, ModParticles.HOLY_CANDLE_FLAME.get(), 40);
    }

    /**
     * Five rings 0.42 apart starting at +0.80, with radius rising in a straight line from 3.20 to
     * 4.60, unlike the sine bulge of archerModelSphereShell.
     */
    public static void archerProxyArrowShell(ServerLevel level, ServerPlayer player) {
        level.m_5594_(null, player.m_20183_(), ModSounds.ARROW_MODEL_SPHERE.get(), SoundSource.PLAYERS, 0.70F, 1.08F);
        for (int yLayer = 0; yLayer < 5; yLayer++) {
            double y = player.m_20186_() + 0.80 + yLayer * 0.42;
            ring(level, player.m_20185_(), y, player.m_20189_(), 3.20 + yLayer * 0.35, ModParticles.ARCHER_TARGET_ARROW_PROXY.get(), 96, 0.030);
        }
    }

    /**
     * A second titan_stomp cinematic, 58 ticks long, at the same coordinates titanRupture uses.
     * Its 4.80 crack ring also waits on hasGround.
     */
    public static void titanImpactFrame(ServerLevel level, ServerPlayer player) {
        RPGCinematicVfx.playStaticAt(level, "titan_stomp", "titan", player.m_20185_(), player.m_20186_(), player.m_20189_(), 58);
        level.m_5594_(null, player.m_20183_(), ModSounds.ANIME_IMPACT.get(), SoundSource.PLAYERS, 0.76F, 0.30F);
        if (hasGround(level, player)) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.08, player.m_20189_(), 4.80, ModParticles.TITAN_GROUND_CRACK.get(), 24, 0.003);
        }
    }

    /**
     * warium_scrapper's finisher in ultimateCutIn: five static rings from radius 2.40 to 7.00 with
     * 80 to 176 points, inside a 10.0 dome with 360 points.
     */
    public static void wariumStaticPurge(ServerLevel level, ServerPlayer player) {
        level.m_5594_(null, player.m_20183_(), ModSounds.MACHINE_LOCKON.get(), SoundSource.PLAYERS, 0.82F, 0.76F);
        for (int i = 0; i < 5; i++) {
            ring(level, player.m_20185_(), player.m_20186_() + 0.20 + i * 0.24, player.m_20189_(), 2.40 + i * 1.15,
                    ModParticles.WARIUM_STATIC_RING.get(), 80 + i * 24, 0.034);
        }
        dome(level, player.m_20185_(), player.m_20186_() + 0.35, player.m_20189_(), 10.0, 360, ModParticles.WARIUM_STATIC_RING.get());
    }

    private static int burst(int count) {
        return Math.max(1, (int) Math.round(count * 0.18));
    }
}
