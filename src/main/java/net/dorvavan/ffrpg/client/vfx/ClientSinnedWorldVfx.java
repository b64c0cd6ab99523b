/*
 * Draws the client-side world effects for the sinned ordeals (craven, fool and covet) and a timed
 * execution animation, and plays their sounds. Server updates arrive through acceptServerFoolState
 * and acceptServerCovetState, which store target angles, positions and phases in static fields,
 * while flashLocal counts local flashes. On each frame, onRenderLevel runs at the AFTER_PARTICLES
 * stage: it reads ClientRPGData, draws pending execution decals, then draws either the execution
 * animation or the active ordeal's sprites, easing displayed angles and positions toward the
 * stored targets. The execution is a pure function of a 0-to-1 time t built from its start tick
 * and duration, so each frame recomputes every body part from scratch. A player render hook hides
 * the victim for as long as the animation runs.
 */
package net.dorvavan.ffrpg.client.vfx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.dorvavan.ffrpg.client.ClientRPGData;
import net.dorvavan.ffrpg.common.ModParticles;
import net.dorvavan.ffrpg.common.ModSounds;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ClientSinnedWorldVfx {
    /**
     * lastRaw holds the full ordeal string last seen by the renderer and lastBase holds its family
     * from base(). onRenderLevel compares against them to detect stage and family changes, and
     * resetSinnedWorldState blanks both.
     */
    private static String lastRaw = "";
    private static String lastBase = "";
    /**
     * The -999 start for lastFlashTick makes the "flashed recently" checks (now - lastFlashTick <=
     * 28 or < 10) false until a real flash is recorded, because the difference is then at least
     * 999.
     */
    private static int localFlashCount = 0;
    private static long lastFlashTick = -999L;
    /**
     * Orbit angles are in radians in the range -PI..PI. An angle a places the sprite at player +
     * (-sin a, cos a) * radius, which is the same convention lookAngle uses, so PI means the -Z
     * side when no player look is known.
     */
    private static double foolDisplayAngle = Math.PI;
    private static double foolTargetAngle = Math.PI;
    private static double foolJumpStartAngle = Math.PI;
    private static double foolJumpEndAngle = Math.PI;
    /**
     * A jump runs from foolJumpStartAngle to foolJumpEndAngle over FOOL_JUMP_TICKS ticks counted
     * from foolJumpStartTick. A negative start tick (-999) means no jump is running and the angle
     * drifts toward foolTargetAngle instead.
     */
    private static long foolJumpStartTick = -999L;
    private static final int FOOL_JUMP_TICKS = 28;
    /**
     * This stays false until the first server fool state or a resetFoolOrbit call, so the first
     * server angle is taken as-is instead of being eased from the PI default.
     */
    private static boolean foolAngleInitialized;
    private static int lastServerFoolFlashCount = 0;
    private static long lastServerFoolStateTick = -1L;
    /**
     * Throttles the orbit-move sound in renderFool to at most one play per 10 ticks.
     */
    private static long lastFoolWorldMoveSoundTick = -999L;


    /**
     * When the server pins the sprite to a world point, foolFixedTarget* is the latest server
     * point and foolFixedDisplay* is what gets drawn. updateFixedDisplayPosition moves the display
     * part of the way toward the target each frame. foolFixedInitialized marks that the display
     * point has been seeded.
     */
    private static boolean foolFixedWorldPosition;
    private static double foolFixedDisplayX;
    private static double foolFixedDisplayY;
    private static double foolFixedDisplayZ;
    private static double foolFixedTargetX;
    private static double foolFixedTargetY;
    private static double foolFixedTargetZ;
    private static boolean foolFixedInitialized;

    /**
     * These fields hold the previous chase position and the rising chase-sound counter. NaN marks
     * "no previous sample", so the first chase update cannot count as movement.
     */
    private static long lastFoolChaseSoundTick = -999L;
    private static double lastFoolChaseTargetX = Double.NaN;
    private static double lastFoolChaseTargetY = Double.NaN;
    private static double lastFoolChaseTargetZ = Double.NaN;
    private static int foolChaseSoundStep = 0;

    /**
     * Parallel arrays indexed by covet slot 0..9. The target, direction, phase and dash count come
     * from the server. The display position is eased toward the target in renderCovetSlot, and
     * covetStateTick feeds the 120-tick staleness check.
     */
    private static final int MAX_COVET_SLOTS = 10;
    private static final int[] lastCovetPhase = new int[MAX_COVET_SLOTS];
    private static final int[] lastCovetDashCount = new int[MAX_COVET_SLOTS];
    private static final int[] covetPhase = new int[MAX_COVET_SLOTS];
    private static final int[] covetDashCount = new int[MAX_COVET_SLOTS];
    private static final long[] covetStateTick = new long[MAX_COVET_SLOTS];
    private static final double[] covetDisplayX = new double[MAX_COVET_SLOTS];
    private static final double[] covetDisplayY = new double[MAX_COVET_SLOTS];
    private static final double[] covetDisplayZ = new double[MAX_COVET_SLOTS];
    private static final double[] covetTargetX = new double[MAX_COVET_SLOTS];
    private static final double[] covetTargetY = new double[MAX_COVET_SLOTS];
    private static final double[] covetTargetZ = new double[MAX_COVET_SLOTS];
    private static final double[] covetDirX = new double[MAX_COVET_SLOTS];
    private static final double[] covetDirY = new double[MAX_COVET_SLOTS];
    private static final double[] covetDirZ = new double[MAX_COVET_SLOTS];
    private static final boolean[] covetInitialized = new boolean[MAX_COVET_SLOTS];
    /**
     * The covet sheet is a grid of 6 columns by 3 rows of 70x105 frames, which gives a 420x315
     * sheet. Only 14 frames are addressed, so the third row uses frames 12 and 13 only.
     */
    private static final int COVET_FRAME_COLUMNS = 6;
    private static final int COVET_FRAME_COUNT = 14;
    private static final int COVET_FRAME_WIDTH = 70;
    private static final int COVET_FRAME_HEIGHT = 105;
    private static final int COVET_SHEET_WIDTH = COVET_FRAME_COLUMNS * COVET_FRAME_WIDTH;
    private static final int COVET_SHEET_HEIGHT = 3 * COVET_FRAME_HEIGHT;

    /**
     * A ground blood streak from prepareExecutionDecals, drawn by renderExecutionDecals as a flat
     * line from `from` to `to`. It shows once the tick reaches birthTick and is dropped after
     * lifeTicks. width is the half-width passed to renderWorldLine, and r, g, b is its color.
     */
    private static final class ExecutionDecal {
        final Vec3 from;
        final Vec3 to;
        final long birthTick;
        final long lifeTicks;
        final double width;
        final float r;
        final float g;
        final float b;

        ExecutionDecal(Vec3 from, Vec3 to, long birthTick, long lifeTicks, double width, float r, float g, float b) {
            this.from = from;
            this.to = to;
            this.birthTick = birthTick;
            this.lifeTicks = lifeTicks;
            this.width = width;
            this.r = r;
            this.g = g;
            this.b = b;
        }
    }

    static {
        // Static initializers run in textual order, so this block must stay below the covet array
        // declarations. Above them the arrays would still be null when resetCovetSlots indexes
        // them. It seeds every slot as inactive with the -99 and -1 sentinels.
        resetCovetSlots();
    }
    /**
     * Tracks which execution start tick the sound timeline belongs to and the highest beat already
     * played. Long.MIN_VALUE cannot match a real start tick, so the first execution always resets
     * the beat counter.
     */
    private static long lastExecutionSoundStartTick = Long.MIN_VALUE;
    private static int lastExecutionSoundBeat = -1;
    /**
     * Decals are rebuilt only when the execution start tick changes. The list outlives the
     * animation, because renderExecutionDecals keeps drawing it until each entry expires.
     */
    private static long lastExecutionDecalStartTick = Long.MIN_VALUE;
    private static final List<ExecutionDecal> executionDecals = new ArrayList<>();

    private ClientSinnedWorldVfx(){}
    /**
     * Counts a locally triggered flash only while a craven ordeal is active. The count restarts at
     * zero whenever the full ordeal string changes, for example craven to craven_snap, and the
     * flash time is stamped with the server tick used by the renderer's recency checks.
     */
    public static void flashLocal() {
        String raw = ClientRPGData.sinnedActiveOrdeal == null ? "" : ClientRPGData.sinnedActiveOrdeal;
        String ordeal = base(raw);
        if ("craven".equals(ordeal)) {
            if (!raw.equals(lastRaw)) {
                lastRaw = raw;
                localFlashCount = 0;
            }
            localFlashCount++;
            lastFlashTick = ClientRPGData.serverGameTime;

        }
    }
    /**
     * Applies one server fool/craven update. It sets the target angle, switches between orbit and
     * pinned-world placement, and in chase stages plays a throttled movement sound. When the
     * server reports an accepted flash, it starts a FOOL_JUMP_TICKS jump from the currently
     * displayed angle to the new one. The renderer then reads all of this state on later frames.
     */
    public static void acceptServerFoolState(float angle, int snap, int flashCount, long serverTick, boolean flashAccepted, boolean fixedWorldPosition, double worldX, double worldY, double worldZ) {
        String raw = ClientRPGData.sinnedActiveOrdeal == null ? "" : ClientRPGData.sinnedActiveOrdeal;
        String ordeal = base(raw);

        // The server angle is wrapped into -PI..PI so the later shortest-path subtraction in
        // updateDisplayedFoolAngle works. For example, 4.0 becomes about -2.283.
        double normalized = normalize(angle);

        // On the very first update the display angle is snapped to the server value, so the sprite
        // does not sweep around from the default PI.
        if (!foolAngleInitialized) {
            foolDisplayAngle = normalized;
            foolTargetAngle = normalized;
            foolAngleInitialized = true;
        }

        foolTargetAngle = normalized;

        foolFixedWorldPosition = fixedWorldPosition;

        // Pinned mode: the server position becomes the target. The display position is seeded only
        // once per pinned episode, so later updates glide rather than teleport.
        if (fixedWorldPosition) {
            boolean chaseMove = false;

            // Movement is judged against the previous chase sample with a squared-distance
            // threshold of 0.08, which means moving more than about 0.283 blocks between updates
            // counts as a move.
            if ((raw.startsWith("fool_chase") || raw.startsWith("craven_chase")) && !Double.isNaN(lastFoolChaseTargetX)) {
                double dx = worldX - lastFoolChaseTargetX;
                double dy = worldY - lastFoolChaseTargetY;
                double dz = worldZ - lastFoolChaseTargetZ;
                chaseMove = dx * dx + dy * dy + dz * dz > 0.08;
            }

            foolFixedTargetX = worldX;
            foolFixedTargetY = worldY;
            foolFixedTargetZ = worldZ;

            if (!foolFixedInitialized) {
                foolFixedDisplayX = worldX;
                foolFixedDisplayY = worldY;
                foolFixedDisplayZ = worldZ;
                foolFixedInitialized = true;
            }

            // Chase steps are counted at most once per 2 server ticks, and each counted step
            // raises the sound counter even when no sound plays.
            if (chaseMove && ClientRPGData.serverGameTime - lastFoolChaseSoundTick >= 2L) {
                        foolChaseSoundStep++;

                Minecraft minecraft = Minecraft.m_91087_();

                // Only fool_chase plays the angry move sound, so a craven_chase step advances
                // foolChaseSoundStep silently.
                if (minecraft.m_91106_() != null && raw.startsWith("fool_chase")) {
                    // The pitch-named value rises 0.035 per step and is capped at 0.72 + 0.85 =
                    // 1.57. For example, step 10 gives 1.07, and from step 25 onward it stays at
                    // 1.57.
                    float pitch = 0.72F + Math.min(0.85F, foolChaseSoundStep * 0.035F);
                    minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                            ModSounds.SINNED_FOOL_ANGRY_MOVE.get(),
                            pitch,
                            2.6F
                    ));
                }

                lastFoolChaseSoundTick = ClientRPGData.serverGameTime;
            }

            // The current sample is stored after the movement check so the next update measures
            // against it.
            lastFoolChaseTargetX = worldX;
            lastFoolChaseTargetY = worldY;
            lastFoolChaseTargetZ = worldZ;

        } else {
            // Leaving pinned mode clears the seed flag and the chase history, so the next pinned
            // episode starts fresh, with no false move and a low chase pitch.
            foolFixedInitialized = false;

            lastFoolChaseTargetX = Double.NaN;
            lastFoolChaseTargetY = Double.NaN;
            lastFoolChaseTargetZ = Double.NaN;
            foolChaseSoundStep = 0;
        }

        // A server-accepted flash starts the jump animation from wherever the sprite is drawn now,
        // not from the old target, so an interrupted glide continues smoothly.
        boolean changedFlash = flashAccepted;

        if (changedFlash) {
            foolJumpStartAngle = foolDisplayAngle;
            foolJumpEndAngle = normalized;
            foolJumpStartTick = ClientRPGData.serverGameTime;

            lastFlashTick = ClientRPGData.serverGameTime;
            // The server's flash count overrides any local count built by flashLocal.
            localFlashCount = flashCount;

            Minecraft minecraft = Minecraft.m_91087_();

            if (minecraft.m_91106_() != null) {
                // Craven flashes use the three-argument sound factory with the mod's craven flash
                // sound plus a vanilla sound. Other ordeals use the two-argument factory with the
                // fool flash sound and the same vanilla sound.
                if ("craven".equals(ordeal)) {
                    minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                            ModSounds.SINNED_CRAVEN_FLASH.get(),
                            1.00F,
                            0.96F
                    ));

                    minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                            SoundEvents.f_11794_,
                            0.82F,
                            0.74F
                    ));
                } else {
                    minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                            ModSounds.SINNED_FOOL_FLASH.get(),
                            0.96F
                    ));

                    minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                            SoundEvents.f_11794_,
                            1.06F
                    ));
                }
            }
        }

        // These are recorded for every update, flash or not.
        lastServerFoolFlashCount = flashCount;
        lastServerFoolStateTick = serverTick;
    }

    /**
     * Stores one covet's server state in its slot. A negative phase deactivates the slot.
     * Otherwise the target, direction, phase, dash count and receive tick are saved for
     * renderCovetSlot, whose display position chases the target.
     */
    public static void acceptServerCovetState(int slot, double x, double y, double z, double dx, double dy, double dz, int phase, int dashCount, long serverTick) {
        // Slots outside 0..9 are ignored without error.
        if (slot < 0 || slot >= MAX_COVET_SLOTS) return;

        // Deactivation keeps the stale display position but clears the flag and the sentinels, so
        // the next active update reseeds the display at the new target.
        if (phase < 0) {
            covetInitialized[slot] = false;
            covetPhase[slot] = -1;
            lastCovetPhase[slot] = -99;
            lastCovetDashCount[slot] = -1;
            covetStateTick[slot] = serverTick;
            return;
        }

        covetTargetX[slot] = x;
        covetTargetY[slot] = y;
        covetTargetZ[slot] = z;
        covetDirX[slot] = dx;
        covetDirY[slot] = dy;
        covetDirZ[slot] = dz;
        covetPhase[slot] = phase;
        covetDashCount[slot] = dashCount;
        covetStateTick[slot] = serverTick;

        // The display snaps to the target on the first update of a slot, and again when the phase
        // returns to 0 from another phase. A covet re-entering its idle phase therefore appears at
        // its new spot instead of sliding there.
        if (!covetInitialized[slot] || (phase == 0 && phase != lastCovetPhase[slot])) {
            covetDisplayX[slot] = x;
            covetDisplayY[slot] = y;
            covetDisplayZ[slot] = z;
            covetInitialized[slot] = true;
        }

        // This keeps the last seen phase and dash count, which drive the phase-0 re-entry check
        // above.
        if (phase != lastCovetPhase[slot] || dashCount != lastCovetDashCount[slot]) {
            lastCovetPhase[slot] = phase;
            lastCovetDashCount[slot] = dashCount;
        }
    }

    /**
     * Hides the execution victim's normal player model while the execution animation runs, because
     * renderSinnedExecution draws the victim's body itself. Preview executions leave the player
     * visible.
     */
    @SubscribeEvent
    public static void onRenderPlayerDuringSinnedExecution(RenderPlayerEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;

        if (ClientRPGData.sinnedExecutionAnimUntilTick <= ClientRPGData.serverGameTime) return;
        if (ClientRPGData.sinnedExecutionPreview) return;

        // Entities are matched by numeric id against the victim id from ClientRPGData, and only
        // that entity's render is cancelled.
        if (event.getEntity().m_19879_() == ClientRPGData.sinnedExecutionVictimId) {
            event.setCanceled(true);
        }
    }

    /**
     * The per-frame entry point for all world effects here. The execution animation takes
     * precedence over ordeals, ordeal changes reset orbit state, and covets can draw alongside any
     * ordeal.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // This handler draws once per frame, only at the AFTER_PARTICLES stage, and ignores every
        // other stage callback.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;

        boolean executionActive = ClientRPGData.sinnedExecutionAnimUntilTick > ClientRPGData.serverGameTime;

        // Decals are drawn before the execution check, so the blood streaks keep showing and
        // fading after the animation ends, until each decal's life runs out.
        renderExecutionDecals(event, ClientRPGData.serverGameTime);

        // While an execution runs, ordeal and covet visuals are skipped entirely for that frame.
        if (executionActive) {
            renderSinnedExecution(event, minecraft.f_91074_);
            return;
        }

        // Ordeal visuals are only drawn when the local class id is "sinned".
        if (!"sinned".equals(ClientRPGData.classId)) return;

        String raw = ClientRPGData.sinnedActiveOrdeal == null ? "" : ClientRPGData.sinnedActiveOrdeal;
        String ordeal = base(raw);
        boolean hasCovets = hasActiveCovets(ClientRPGData.serverGameTime);

        // When no known ordeal is active, covets may still draw. Otherwise, if an ordeal was
        // previously seen, all ordeal state is wiped once, and the blank lastRaw then keeps this
        // reset from repeating every frame.
        if (!("craven".equals(ordeal) || "fool".equals(ordeal) || "covet".equals(ordeal))) {
            if (hasCovets) {
                renderCovets(event, minecraft.f_91074_);
            } else if (!lastRaw.isBlank()) {
                 resetSinnedWorldState(minecraft.f_91074_);
            }
            return;
        }

        // A new raw string, for example fool_warn to fool_snap, resets the local flash count and
        // records the new family.
        if (!raw.equals(lastRaw)) {
            String previousBase = lastBase;
            lastRaw = raw;
            lastBase = ordeal;
            localFlashCount = 0;

            // The orbit resets only when the family itself changes, such as craven to fool or none
            // to fool. Stage changes within a family keep the sprite's current angle and pinned
            // position.
            if ("fool".equals(ordeal) || "craven".equals(ordeal)) {
                if (!ordeal.equals(previousBase)) {
                    resetFoolOrbit(minecraft.f_91074_);
                }
            }
        }

        // Ordeal families are dispatched by base name, and any other family that passed the check
        // above falls to renderFool.
        if ("craven".equals(ordeal)) {
            renderCraven(event, minecraft.f_91074_, raw);
        } else if ("covet".equals(ordeal)) {
            renderCovets(event, minecraft.f_91074_);
        } else {
            renderFool(event, minecraft.f_91074_, raw);
        }

        // Covets of other slots are drawn on top of a craven or fool ordeal. A covet ordeal has
        // already drawn them above, so they are not drawn twice.
        if (!"covet".equals(ordeal) && hasCovets) {
            renderCovets(event, minecraft.f_91074_);
        }
    }

    /**
     * Returns every ordeal-related field to its idle state: flash and chase sound history, all
     * covet slots, and the fool orbit placed behind the given player.
     */
    private static void resetSinnedWorldState(Player player) {
        lastRaw = "";
        lastBase = "";
        localFlashCount = 0;
        lastFlashTick = -999L;

        lastFoolWorldMoveSoundTick = -999L;

        lastFoolChaseSoundTick = -999L;
        lastFoolChaseTargetX = Double.NaN;
        lastFoolChaseTargetY = Double.NaN;
        lastFoolChaseTargetZ = Double.NaN;
        foolChaseSoundStep = 0;

        resetCovetSlots();
        resetFoolOrbit(player);
    }
    /**
     * Builds the whole execution scene for one frame from t in 0..1. It computes a lifted, yanked
     * and impaled torso pose, blends five limb and head directions through panic, clutch, shock
     * and limp poses, then pulls each part away on a chain at its own detach time with blood
     * effects. It also triggers one-time decals and the sound beats.
     */
    private static void renderSinnedExecution(RenderLevelStageEvent event, Player localPlayer) {
        long now = ClientRPGData.serverGameTime;
        long start = ClientRPGData.sinnedExecutionAnimStartTick;
        // Duration is forced to at least 1 to avoid dividing by zero. For example, start 1000,
        // duration 100, tick 1050 and partial tick 0.5 give t = 0.505.
        int duration = Math.max(1, ClientRPGData.sinnedExecutionAnimDuration);
        float t = Mth.m_14036_((now + event.getPartialTick() - start) / (float) duration, 0.0F, 1.0F);

        Minecraft minecraft = Minecraft.m_91087_();
        Entity victimEntity = minecraft.f_91073_ == null
                ? null
                : minecraft.f_91073_.m_6815_(ClientRPGData.sinnedExecutionVictimId);
        // The skin comes from the victim entity when it is a player, otherwise from the local
        // player. If the source is not an AbstractClientPlayer, the body is drawn as dark colored
        // cuboids instead.
        Player skinSource = victimEntity instanceof Player victimPlayer ? victimPlayer : localPlayer;
        AbstractClientPlayer skinPlayer = skinSource instanceof AbstractClientPlayer abstractPlayer ? abstractPlayer : null;
        ResourceLocation skin = skinPlayer == null ? null : skinPlayer.m_108560_();
        boolean slimSkin = skinPlayer != null && "slim".equals(skinPlayer.m_108564_());
        double yaw = Math.toRadians(ClientRPGData.sinnedExecutionYaw);

        // Forward is the horizontal unit vector for the execution yaw, (-sin yaw, 0, cos yaw).
        // Right is forward turned a quarter turn in the XZ plane.
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw)).m_82541_();
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_).m_82541_();
        Vec3 worldUp = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 base = new Vec3(ClientRPGData.sinnedExecutionX, ClientRPGData.sinnedExecutionY, ClientRPGData.sinnedExecutionZ);

        // An execution position at the world origin, squared length under 0.0001, is treated as
        // unset and replaced by the local player's position.
        if (base.m_82556_() < 0.0001D) {
            base = localPlayer.m_20182_();
        }

        // The ground height is the block floor under the base plus 0.045, which keeps ground
        // effects just above the block surface.
        double groundY = Math.floor(base.f_82480_) + 0.045D;
        // Each motion curve maps its own window of t to 0..1 through an easing helper. For
        // example, yank rises over t 0.055..0.200, and the rebound adds a decaying wobble after
        // 0.155 so lift can briefly exceed 1, up to 1.18.
        float yank = snapEase(Mth.m_14036_((t - 0.055F) / 0.145F, 0.0F, 1.0F));
        float yankRebound = dampedSway(Mth.m_14036_((t - 0.155F) / 0.260F, 0.0F, 1.0F));
        float ankleSweep = snapEase(Mth.m_14036_(t / 0.185F, 0.0F, 1.0F));
        float backWhip = snapEase(Mth.m_14036_((t - 0.035F) / 0.175F, 0.0F, 1.0F));
        float lift = Mth.m_14036_(yank + yankRebound * 0.16F, 0.0F, 1.18F);

        // The chain phase ramps over t 0.22..0.50, and the opening recoil sways over 0.18..0.62.
        // motionClock is tick plus partial tick, used for continuous sine wiggles.
        float chainPhase = smoother(Mth.m_14036_((t - 0.220F) / 0.280F, 0.0F, 1.0F));
        float openingRecoil = dampedSway(Mth.m_14036_((t - 0.180F) / 0.440F, 0.0F, 1.0F));
        double motionClock = now + event.getPartialTick();

        // The spike hits are triangle pulses centred on t 0.198, 0.250, 0.285 and 0.325. These
        // match the torso hook start times and the first pain beats, and impaled ramps fully in
        // 0.085 after the first hit.
        float mainSpikeHit = beatPulse(t, 0.198F, 0.048F);
        float extraSpikeHit = Math.max(beatPulse(t, 0.250F, 0.034F), Math.max(beatPulse(t, 0.285F, 0.032F), beatPulse(t, 0.325F, 0.032F)));
        float mainSpikeAftershock = dampedSway(Mth.m_14036_((t - 0.198F) / 0.240F, 0.0F, 1.0F));
        float extraSpikeAftershock = dampedSway(Mth.m_14036_((t - 0.250F) / 0.200F, 0.0F, 1.0F));
        float impaled = snapEase(Mth.m_14036_((t - 0.198F) / 0.085F, 0.0F, 1.0F));
        float limp = snapEase(Mth.m_14036_((t - 0.330F) / 0.075F, 0.0F, 1.0F));

        // Panic only shows between the yank and the first impale, because it is multiplied by (1 -
        // impaled). The arms use 48% of that window.
        float panicWindow = smoother(Mth.m_14036_((t - 0.072F) / 0.085F, 0.0F, 1.0F)) * (1.0F - impaled);
        float armPanicWindow = panicWindow * 0.48F;
        float reflexWindow = Mth.m_14036_(mainSpikeHit * 0.95F + extraSpikeHit * 0.55F + Math.max(0.0F, mainSpikeAftershock) * 0.35F, 0.0F, 1.0F);
        float struggle = panicWindow * (float) (Math.sin(motionClock * 2.65D) * 0.12D + Math.sin(motionClock * 4.15D) * 0.05D);
        float spikeRecoil = mainSpikeHit * 0.62F + extraSpikeHit * 0.34F + Math.max(0.0F, mainSpikeAftershock) * 0.18F;

        Vec3 baseCenter = base;
        // The hover center moves back along forward as the yank lands, is pushed by spike recoil
        // and struggle, and rises from 0.90 above base to about 2.08 at full lift, plus the recoil
        // terms.
        Vec3 center = baseCenter
                .m_82549_(forward.m_82490_(-0.42D * yank - 0.06D * openingRecoil + 0.04D * Math.sin(t * Math.PI) * chainPhase - 0.28D * spikeRecoil + 0.14D * struggle))
                .m_82549_(right.m_82490_(0.11D * struggle + 0.11D * extraSpikeHit))
                .m_82520_(0.0D, 0.90D + 1.18D * lift + 0.10D * openingRecoil + 0.40D * spikeRecoil + 0.10D * Math.abs(struggle), 0.0D);

        // Both calls check the start tick themselves, so running them every frame still builds
        // decals once and plays each beat once per execution.
        prepareExecutionDecals(center, right, forward, groundY, start);
        playExecutionTimelineSounds(minecraft, now, t);

        float postDown = backWhip;

        // The prone spine points mostly along forward with a small upward tilt that drops as limp
        // rises. backWhip then blends the spine from upright into this prone direction.
        Vec3 proneSpine = forward
                .m_82549_(right.m_82490_(0.12D * struggle + 0.08D * extraSpikeAftershock))
                .m_82520_(0.0D, 0.06D + 0.18D * spikeRecoil - 0.12D * limp, 0.0D)
                .m_82541_();

        // normalizeOr guards the blend against cancelling to zero. In that case the prone
        // direction is used.
        Vec3 spineAxis = normalizeOr(lerpVec(worldUp, proneSpine, postDown), proneSpine);
        Vec3 bodyRight = perpendicularAxis(right.m_82549_(forward.m_82490_(0.06D * struggle)), spineAxis);

        // The depth axis is forced to point downward, never up, so the halo and hooks placed along
        // backAxis sit on the upper side of the prone body.
        Vec3 depthAxis = bodyRight.m_82537_(spineAxis);
        if (depthAxis.m_82556_() < 0.0001D) {
            depthAxis = forward;
        }
        depthAxis = depthAxis.m_82541_();
        if (depthAxis.m_82526_(worldUp) > 0.0D) {
            depthAxis = depthAxis.m_82490_(-1.0D);
        }

        Vec3 backAxis = depthAxis.m_82490_(-1.0D);

        // After t 0.90 the torso drops to rest 0.34 above the ground over 0.08 of t, and from 0.92
        // it fades out to zero alpha by t 1.0.
        float pinDrop = smoother(Mth.m_14036_((t - 0.90F) / 0.08F, 0.0F, 1.0F));
        float corpseFade = smoother(Mth.m_14036_((t - 0.92F) / 0.08F, 0.0F, 1.0F));
        float torsoAlpha = 0.98F * (1.0F - corpseFade);
        double torsoWidth = 0.56D;
        double torsoHeight = 0.86D;
        double torsoDepth = 0.30D;

        // The torso sits slightly below the chain center along the spine, then blends to its
        // grounded copy by pinDrop.
        Vec3 hoverTorsoCenter = center.m_82549_(spineAxis.m_82490_(-0.020D));
        Vec3 groundedTorsoCenter = new Vec3(hoverTorsoCenter.f_82479_, groundY + 0.34D, hoverTorsoCenter.f_82481_);
        Vec3 torsoCenter = lerpVec(hoverTorsoCenter, groundedTorsoCenter, pinDrop);

        // The halo and hooks are drawn before the torso so the torso quads cover them where they
        // overlap.
        renderExecutionHalo(event, torsoCenter, bodyRight, spineAxis, backAxis, t, now);
        renderExecutionTorsoHooks(event, torsoCenter, bodyRight, spineAxis, depthAxis, forward, groundY, t);

        // Skin part 1 is SKIN_BODY. The flat color fallback uses the same size and alpha.
        if (skin != null) {
            renderPlayerSkinPart(event, skin, torsoCenter, bodyRight, spineAxis, depthAxis, torsoWidth, torsoHeight, torsoDepth, torsoAlpha, 1, slimSkin, false);
        } else {
            renderColorCuboid(event, torsoCenter, bodyRight, spineAxis, depthAxis, torsoWidth, torsoHeight, torsoDepth, 0.16F, 0.11F, 0.10F, torsoAlpha, false);
        }

        // Joint sockets are derived from torso size: shoulders 0.46 up the spine and 0.56 of width
        // out, hips 0.45 down and 0.23 out, neck just above the shoulders.
        Vec3 shoulderCenter = torsoCenter.m_82549_(spineAxis.m_82490_(torsoHeight * 0.46D));
        Vec3 hipCenter = torsoCenter.m_82546_(spineAxis.m_82490_(torsoHeight * 0.45D));
        Vec3 neckSocket = shoulderCenter.m_82549_(spineAxis.m_82490_(0.04D));
        Vec3 leftShoulder = shoulderCenter.m_82546_(bodyRight.m_82490_(torsoWidth * 0.56D));
        Vec3 rightShoulder = shoulderCenter.m_82549_(bodyRight.m_82490_(torsoWidth * 0.56D));
        Vec3 leftHip = hipCenter.m_82546_(bodyRight.m_82490_(torsoWidth * 0.23D));
        Vec3 rightHip = hipCenter.m_82549_(bodyRight.m_82490_(torsoWidth * 0.23D));

        // Each part has one target direction per pose (hanging, reflex, panic, clutch, shock,
        // limp), built from world up, body right, back and forward and then normalized. The panic
        // ones wobble with motionClock.
        Vec3 leftArmDown = worldUp.m_82490_(-0.96D).m_82549_(bodyRight.m_82490_(-0.06D)).m_82541_();
        Vec3 rightArmDown = worldUp.m_82490_(-0.96D).m_82549_(bodyRight.m_82490_(0.06D)).m_82541_();
        Vec3 leftArmReflex = worldUp.m_82490_(-0.64D).m_82549_(bodyRight.m_82490_(-0.42D)).m_82549_(backAxis.m_82490_(0.12D)).m_82541_();
        Vec3 rightArmReflex = worldUp.m_82490_(-0.64D).m_82549_(bodyRight.m_82490_(0.42D)).m_82549_(backAxis.m_82490_(0.12D)).m_82541_();
        double panicA = Math.sin(motionClock * 2.85D);
        double panicB = Math.sin(motionClock * 4.60D + 1.10D);
        Vec3 leftArmPanic = worldUp.m_82490_(0.24D + 0.10D * panicA).m_82549_(bodyRight.m_82490_(-0.46D + 0.05D * panicB)).m_82549_(backAxis.m_82490_(0.16D + 0.06D * panicA)).m_82541_();
        Vec3 rightArmPanic = worldUp.m_82490_(0.22D - 0.09D * panicB).m_82549_(bodyRight.m_82490_(0.46D + 0.05D * panicA)).m_82549_(backAxis.m_82490_(0.18D - 0.06D * panicB)).m_82541_();
        Vec3 leftArmClutch = worldUp.m_82490_(-0.40D).m_82549_(bodyRight.m_82490_(-0.18D)).m_82549_(forward.m_82490_(0.10D)).m_82549_(backAxis.m_82490_(0.42D)).m_82541_();
        Vec3 rightArmClutch = worldUp.m_82490_(-0.40D).m_82549_(bodyRight.m_82490_(0.18D)).m_82549_(forward.m_82490_(0.10D)).m_82549_(backAxis.m_82490_(0.42D)).m_82541_();
        Vec3 leftArmShock = worldUp.m_82490_(-1.06D).m_82549_(bodyRight.m_82490_(-0.18D)).m_82549_(forward.m_82490_(-0.22D)).m_82549_(backAxis.m_82490_(0.42D)).m_82541_();
        Vec3 rightArmShock = worldUp.m_82490_(-1.06D).m_82549_(bodyRight.m_82490_(0.18D)).m_82549_(forward.m_82490_(-0.22D)).m_82549_(backAxis.m_82490_(0.42D)).m_82541_();
        Vec3 leftArmLimp = worldUp.m_82490_(-0.98D).m_82549_(bodyRight.m_82490_(-0.10D)).m_82549_(forward.m_82490_(-0.16D)).m_82541_();
        Vec3 rightArmLimp = worldUp.m_82490_(-0.98D).m_82549_(bodyRight.m_82490_(0.10D)).m_82549_(forward.m_82490_(-0.16D)).m_82541_();

        Vec3 leftLegDown = worldUp.m_82490_(-0.96D).m_82549_(forward.m_82490_(-0.22D)).m_82549_(bodyRight.m_82490_(-0.12D)).m_82541_();
        Vec3 rightLegDown = worldUp.m_82490_(-0.96D).m_82549_(forward.m_82490_(-0.22D)).m_82549_(bodyRight.m_82490_(0.12D)).m_82541_();
        Vec3 leftLegPanic = worldUp.m_82490_(-0.48D).m_82549_(forward.m_82490_(-0.36D + 0.10D * panicB)).m_82549_(backAxis.m_82490_(0.26D)).m_82549_(bodyRight.m_82490_(-0.36D)).m_82541_();
        Vec3 rightLegPanic = worldUp.m_82490_(-0.50D).m_82549_(forward.m_82490_(-0.34D - 0.10D * panicA)).m_82549_(backAxis.m_82490_(0.24D)).m_82549_(bodyRight.m_82490_(0.36D)).m_82541_();
        Vec3 leftLegYank = worldUp.m_82490_(-0.72D).m_82549_(forward.m_82490_(-0.34D)).m_82549_(backAxis.m_82490_(0.20D + ankleSweep * 0.08D)).m_82549_(bodyRight.m_82490_(-0.34D)).m_82541_();
        Vec3 rightLegYank = worldUp.m_82490_(-0.72D).m_82549_(forward.m_82490_(-0.34D)).m_82549_(backAxis.m_82490_(0.20D + ankleSweep * 0.08D)).m_82549_(bodyRight.m_82490_(0.34D)).m_82541_();
        Vec3 leftLegShock = worldUp.m_82490_(-1.08D).m_82549_(forward.m_82490_(-0.30D)).m_82549_(bodyRight.m_82490_(-0.22D)).m_82541_();
        Vec3 rightLegShock = worldUp.m_82490_(-1.08D).m_82549_(forward.m_82490_(-0.30D)).m_82549_(bodyRight.m_82490_(0.22D)).m_82541_();
        Vec3 leftLegLimp = worldUp.m_82490_(-0.96D).m_82549_(forward.m_82490_(-0.22D)).m_82549_(bodyRight.m_82490_(-0.18D)).m_82541_();
        Vec3 rightLegLimp = worldUp.m_82490_(-0.96D).m_82549_(forward.m_82490_(-0.22D)).m_82549_(bodyRight.m_82490_(0.18D)).m_82541_();

        // Pose weights: arm reflex eases in over t 0.06..0.23, clutch holds while impaled but not
        // yet limp, and limp eases in over 0.34..0.48.
        float armReflexT = smooth(Mth.m_14036_((t - 0.060F) / 0.170F, 0.0F, 1.0F));
        float clutchT = impaled * (1.0F - limp);
        float limpT = smoother(Mth.m_14036_((t - 0.340F) / 0.140F, 0.0F, 1.0F));

        // The nested blends apply in order, so later poses override earlier ones: hanging, then
        // reflex, panic, clutch, and finally shock by reflexWindow. Limp is applied last, on the
        // next lines.
        Vec3 leftArmAxis = normalizeOr(lerpVec(lerpVec(lerpVec(lerpVec(leftArmDown, leftArmReflex, armReflexT), leftArmPanic, armPanicWindow), leftArmClutch, clutchT), leftArmShock, reflexWindow), leftArmShock);
        Vec3 rightArmAxis = normalizeOr(lerpVec(lerpVec(lerpVec(lerpVec(rightArmDown, rightArmReflex, armReflexT), rightArmPanic, armPanicWindow), rightArmClutch, clutchT), rightArmShock, reflexWindow), rightArmShock);
        leftArmAxis = normalizeOr(lerpVec(leftArmAxis, leftArmLimp, limpT), leftArmLimp);
        rightArmAxis = normalizeOr(lerpVec(rightArmAxis, rightArmLimp, limpT), rightArmLimp);

        // Legs blend hanging, panic, yank and shock. The yank weight is reduced by up to 45% once
        // limp sets in, so the legs settle.
        Vec3 leftLegAxis = normalizeOr(lerpVec(lerpVec(lerpVec(leftLegDown, leftLegPanic, panicWindow), leftLegYank, ankleSweep * (1.0F - limp * 0.45F)), leftLegShock, reflexWindow), leftLegShock);
        Vec3 rightLegAxis = normalizeOr(lerpVec(lerpVec(lerpVec(rightLegDown, rightLegPanic, panicWindow), rightLegYank, ankleSweep * (1.0F - limp * 0.45F)), rightLegShock, reflexWindow), rightLegShock);
        leftLegAxis = normalizeOr(lerpVec(leftLegAxis, leftLegLimp, limpT), leftLegLimp);
        rightLegAxis = normalizeOr(lerpVec(rightLegAxis, rightLegLimp, limpT), rightLegLimp);
        // The head tilts back during panic and more sharply on shock, then sags forward and down
        // as limp.
        Vec3 headPanic = normalizeOr(spineAxis.m_82549_(backAxis.m_82490_(0.34D + 0.10D * panicA)).m_82549_(worldUp.m_82490_(0.12D * panicB)), spineAxis);
        Vec3 headShock = normalizeOr(spineAxis.m_82549_(backAxis.m_82490_(0.58D)).m_82549_(forward.m_82490_(-0.12D)).m_82549_(worldUp.m_82490_(0.16D)), spineAxis);
        Vec3 headLimp = normalizeOr(spineAxis.m_82549_(backAxis.m_82490_(-0.14D)).m_82549_(worldUp.m_82490_(-0.10D)), spineAxis);
        Vec3 headAxis = normalizeOr(lerpVec(lerpVec(headPanic, headShock, reflexWindow), headLimp, limpT), headLimp);

        // The five parts share index order across all these arrays: left arm, right leg, head,
        // right arm, left leg. skinKinds maps them to the SKIN_ constants, and types marks 0 for
        // arms, 1 for the head and 2 for legs.
        Vec3[] sockets = new Vec3[]{ leftShoulder, rightHip, neckSocket, rightShoulder, leftHip };
        Vec3[] attachedAxes = new Vec3[]{ leftArmAxis, rightLegAxis, headAxis, rightArmAxis, leftLegAxis };
        double armWidth = slimSkin ? 0.20D : 0.24D;
        double[] widths = new double[]{ armWidth, 0.30D, 0.46D, armWidth, 0.30D };
        double[] heights = new double[]{ 0.86D, 0.94D, 0.46D, 0.86D, 0.94D };
        double[] depths = new double[]{ 0.24D, 0.30D, 0.46D, 0.24D, 0.30D };

        // Chains attach between t 0.32 and 0.38 and each part tears off later, between t 0.50 and
        // 0.72, with the head last.
        float[] attachTimes = new float[]{ 0.320F, 0.360F, 0.440F, 0.340F, 0.380F };
        float[] detachTimes = new float[]{ 0.500F, 0.620F, 0.720F, 0.540F, 0.660F };
        int[] skinKinds = new int[]{ 3, 4, 0, 2, 5 };
        int[] types = new int[]{ 0, 2, 1, 0, 2 };

        // pullOffsets give each chain's far end as (right, forward, up) offsets from the body
        // center.
        double[][] pullOffsets = new double[][]{ {-3.10D, 0.45D, 3.05D}, {1.70D, -1.70D, 2.72D}, {0.10D, 2.25D, 4.35D}, {3.10D, 0.45D, 2.92D}, {-1.70D, -1.70D, 2.58D} };
        double[][] groundOffsets = new double[][]{ {-2.95D, 1.55D}, {2.55D, -2.30D}, {0.70D, 3.10D}, {3.05D, 1.10D}, {-2.25D, -2.75D} };
        double[][] landingDirOffsets = new double[][]{ {-0.94D, 0.34D}, {0.36D, -0.94D}, {0.20D, 0.78D}, {0.94D, 0.28D}, {-0.38D, -0.98D} };
        double[][] launchOffsets = new double[][]{ {-0.70D, 0.15D, 0.85D}, {0.34D, -0.82D, 0.55D}, {0.16D, 0.70D, 1.05D}, {0.76D, 0.28D, 0.72D}, {-0.45D, -0.72D, 0.44D} };

        // Each part is placed attached and strained, then swung on its chain once detached, drawn
        // skinned, and given a stump, blood and, for the head, a spine once torn.
        for (int i = 0; i < sockets.length; i++) {
            Vec3 socket = sockets[i];
            Vec3 attachedAxis = attachedAxes[i];
            double width = widths[i];
            double height = heights[i];
            double depth = depths[i];
            float attachAt = attachTimes[i];
            float detachAt = detachTimes[i];

            Vec3 finalPull = center
                    .m_82549_(bodyRight.m_82490_(pullOffsets[i][0]))
                    .m_82549_(forward.m_82490_(pullOffsets[i][1]))
                    .m_82520_(0.0D, pullOffsets[i][2], 0.0D);

            Vec3 landingCenter = new Vec3(
                    center.f_82479_ + bodyRight.f_82479_ * groundOffsets[i][0] + forward.f_82479_ * groundOffsets[i][1],
                    groundY + 0.08D + (types[i] == 1 ? 0.20D : 0.0D),
                    center.f_82481_ + bodyRight.f_82481_ * groundOffsets[i][0] + forward.f_82481_ * groundOffsets[i][1]
            );

            // Chain visibility ramps over 0.18 after attachment. Pre-tension ramps from attach +
            // 0.08 over the span to 0.10 before detach, with at least 0.20 of t.
            float chainVisible = smoother(Mth.m_14036_((t - attachAt) / 0.180F, 0.0F, 1.0F));
            float preTension = smoother(Mth.m_14036_((t - attachAt - 0.08F) / Math.max(0.20F, detachAt - attachAt - 0.10F), 0.0F, 1.0F));
            float anchorArrive = smoother(Mth.m_14036_((t - attachAt) / 0.340F, 0.0F, 1.0F));
            Vec3 anchorStart = socket.m_82549_(attachedAxis.m_82490_(height * 0.72D));
            Vec3 anchorDir = normalizeOr(finalPull.m_82546_(anchorStart), attachedAxis);
            // The chain end starts at the limb tip and moves toward finalPull, never more than 88%
            // of the way, plus a decaying sway along the pull direction.
            float heldTension = Mth.m_14036_(anchorArrive * 0.34F + preTension * 0.50F, 0.0F, 0.88F);
            Vec3 pull = lerpVec(anchorStart, finalPull, heldTension)
                    .m_82549_(anchorDir.m_82490_(0.12D * dampedSway(Mth.m_14036_((t - attachAt) / 0.420F, 0.0F, 1.0F))));

            // strainBeat kicks once shortly after attachment, staggered 0.013 per part, and kicks
            // negatively just before detach. Even indices shove left along body right and odd
            // indices shove right.
            float strainBeat = beatPulse(t, attachAt + 0.130F + i * 0.013F, 0.045F) - beatPulse(t, detachAt - 0.055F, 0.050F) * 0.72F;
            Vec3 strainDir = normalizeOr(finalPull.m_82546_(socket), attachedAxis);
            Vec3 attachedTensionAxis = normalizeOr(lerpVec(attachedAxis, strainDir, 0.58F * preTension)
                    .m_82549_(bodyRight.m_82490_(((i & 1) == 0 ? -1.0D : 1.0D) * 0.22D * strainBeat))
                    .m_82549_(backAxis.m_82490_(0.12D * strainBeat)), attachedAxis);
            // Arms are pulled out of their sockets furthest under tension, 0.22, legs 0.14 and the
            // head 0.09.
            double tensionPull = types[i] == 0 ? 0.22D : types[i] == 1 ? 0.09D : 0.14D;
            Vec3 attachedCenter = socket.m_82549_(attachedTensionAxis.m_82490_(height * (0.50D + 0.04D * preTension))).m_82549_(strainDir.m_82490_(tensionPull * preTension));
            Vec3 attachedDistal = socket.m_82549_(attachedTensionAxis.m_82490_(height));

            // Right after detach, snap reaches full within 0.052 of t, while tear uses
            // springSettle over 0.075, so it can overshoot 1 before settling.
            float snap = snapEase(Mth.m_14036_((t - detachAt) / 0.052F, 0.0F, 1.0F));
            float tear = springSettle(Mth.m_14036_((t - detachAt) / 0.075F, 0.0F, 1.0F));
            float release = snap;
            float postDetach = smoother(Mth.m_14036_((t - detachAt) / 0.460F, 0.0F, 1.0F));
            float followThrough = dampedSway(Mth.m_14036_((t - detachAt) / 0.680F, 0.0F, 1.0F));
            // sideSign alternates by index parity so neighbouring parts swing to opposite sides.
            double sideSign = (i & 1) == 0 ? -1.0D : 1.0D;
            float chainRise = smoother(Mth.m_14036_((t - attachAt) / 0.480F, 0.0F, 1.0F));
            float tearLift = smoother(Mth.m_14036_((t - detachAt) / 0.340F, 0.0F, 1.0F));
            double swing = postDetach * (Math.sin(motionClock * 0.31D + i * 1.7D) * 0.36D + Math.sin(motionClock * 0.17D + i * 0.91D) * 0.18D);
            // After tearing, the chain end rises above finalPull (0.35 plus up to 0.72 as the
            // chain rises, plus a tear lift of 0.52, or 0.70 for the head) and drifts sideways and
            // forward with slow sines.
            Vec3 risingAnchor = finalPull
                    .m_82520_(0.0D, 0.35D + 0.72D * chainRise + tearLift * (types[i] == 1 ? 0.70D : 0.52D), 0.0D)
                    .m_82549_(bodyRight.m_82490_(sideSign * (0.16D * followThrough + 0.22D * swing)))
                    .m_82549_(forward.m_82490_((Math.cos(motionClock * 0.23D + i * 1.33D) * 0.18D + Math.sin(motionClock * 0.17D + i * 0.64D) * 0.08D) * postDetach));
            // The anchor blends from the tensioned pull point to the rising anchor as the part
            // snaps loose.
            Vec3 chainAnchor = lerpVec(pull, risingAnchor, snap);
            Vec3 hangAxis = normalizeOr(worldUp.m_82549_(strainDir.m_82490_(types[i] == 1 ? 0.08D : 0.13D)).m_82549_(bodyRight.m_82490_(sideSign * 0.48D * swing)).m_82549_(forward.m_82490_(0.30D * Math.cos(motionClock * 0.21D + i * 1.1D) * postDetach)), worldUp);
            Vec3 ripJerk = strainDir.m_82490_((types[i] == 0 ? 0.52D : types[i] == 1 ? 0.46D : 0.34D) * beatPulse(t, detachAt + 0.018F, 0.060F));
            // A torn part hangs one part length below its anchor, 0.92 for the head and 1.08
            // otherwise, along a mostly vertical axis, with a brief jerk along the strain
            // direction just after detach.
            Vec3 hangingCenter = chainAnchor.m_82546_(hangAxis.m_82490_(height * (types[i] == 1 ? 0.92D : 1.08D))).m_82549_(ripJerk);
            // Before release the part sits at its strained socket position, and after release it
            // sits at the hanging position.
            Vec3 current = lerpVec(attachedCenter, hangingCenter, release);
            float axisFollow = smoother(Mth.m_14036_((t - detachAt) / 0.240F, 0.0F, 1.0F));
            Vec3 partAxisY = normalizeOr(lerpVec(attachedTensionAxis, hangAxis, axisFollow).m_82549_(bodyRight.m_82490_(sideSign * (0.12D * followThrough + 0.18D * swing))).m_82549_(forward.m_82490_(0.16D * Math.sin(motionClock * 0.23D + i * 1.91D) * postDetach)), attachedTensionAxis);
            // The part's local X stays as close to body right as possible while perpendicular to
            // its Y, and Z completes the frame.
            Vec3 partAxisX = perpendicularAxis(bodyRight, partAxisY);
            Vec3 partAxisZ = normalizeOr(partAxisX.m_82537_(partAxisY), safePerpendicular(partAxisX, partAxisY));
            // The head builds its frame from the spine and the body depth axis instead, so its
            // face keeps facing along depth while it hangs.
            if (types[i] == 1) {
                partAxisY = normalizeOr(lerpVec(spineAxis, hangAxis, axisFollow).m_82549_(bodyRight.m_82490_(0.12D * followThrough + 0.18D * swing)).m_82549_(forward.m_82490_(0.12D * Math.sin(motionClock * 0.23D + i * 1.91D) * postDetach)), spineAxis);
                partAxisZ = perpendicularAxis(depthAxis, partAxisY);
                partAxisX = normalizeOr(partAxisY.m_82537_(partAxisZ), bodyRight);
                if (partAxisZ.m_82526_(depthAxis) < 0.0D) {
                    partAxisX = partAxisX.m_82490_(-1.0D);
                    partAxisZ = partAxisZ.m_82490_(-1.0D);
                }
            } else if (partAxisZ.m_82526_(depthAxis) < 0.0D) {
                partAxisX = partAxisX.m_82490_(-1.0D);
                partAxisZ = partAxisZ.m_82490_(-1.0D);
            }

            // Parts fade out one after another: part i starts at t 0.86 + 0.012*i and reaches zero
            // alpha over the next 0.12.
            float fadeAt = 0.860F + i * 0.012F;
            float partAlpha = t < fadeAt ? 0.98F : Mth.m_14036_(0.98F * (1.0F - (t - fadeAt) / 0.120F), 0.0F, 0.98F);
            // Until the tear starts, above 0.02, the chain hooks to the limb's distal end. After
            // that it hooks to a point 0.44 of the part length up the hanging part.
            Vec3 chainPoint = tear > 0.020F ? current.m_82549_(partAxisY.m_82490_(height * 0.44D)) : attachedDistal;
            float chainAlpha = 0.86F * chainVisible;

            // The seed i*37+9 varies link orientation between chains. Tension for the chain's
            // color and sag is pre-tension plus tear, limited to 1.
            renderExecutionChain(event, chainPoint, chainAnchor, chainAlpha, i * 37 + 9, Mth.m_14036_(preTension + tear, 0.0F, 1.0F));

            if (skin != null) {
                // The width grows by up to 0.035 as the part tears, so the stretched part looks
                // swollen.
                renderPlayerSkinPart(event, skin, current, partAxisX, partAxisY, partAxisZ, width + tear * 0.035D, height, depth, partAlpha, skinKinds[i], slimSkin, false);
            } else {
                renderColorCuboid(event, current, partAxisX, partAxisY, partAxisZ, width + tear * 0.035D, height, depth, 0.16F, 0.11F, 0.10F, partAlpha, false);
            }

            // Once the tear passes 0.04, a stump point just below the part's base gets blood. The
            // head also gets a dangling spine once the tear passes 0.10.
            if (tear > 0.04F) {
                Vec3 stump = current.m_82546_(partAxisY.m_82490_(height * 0.47D));
                if (types[i] == 1 && tear > 0.10F) {
                    renderExecutionHeadSpine(event, stump, partAxisY, partAxisX, partAxisZ, Mth.m_14036_(partAlpha * tear, 0.0F, 0.92F), t, motionClock);
                }
                Vec3 tearBloodDir = horizontalDirection(chainAnchor.m_82546_(socket), strainDir);
                renderExecutionBloodSpatter(event, socket, stump, tearBloodDir, partAxisY.m_82490_(-1.0D), groundY, t, i, detachAt, tear, postDetach);
            }
        }

        // The ground pool is drawn last, after every part, and starts at t 0.50.
        renderExecutionGroundBlood(event, center, bodyRight, forward, groundY, t);
    }

    /**
     * Builds the ground blood streaks for one execution, once per start tick. Five long drops
     * under the pulled parts appear at fractions of the duration, and six shorter side-by-side
     * streaks appear from 0.58 of the duration, 5 ticks apart.
     */
    private static void prepareExecutionDecals(Vec3 center, Vec3 right, Vec3 forward, double groundY, long startTick) {
        if (lastExecutionDecalStartTick == startTick) return;
        lastExecutionDecalStartTick = startTick;
        executionDecals.clear();

        int duration = Math.max(1, ClientRPGData.sinnedExecutionAnimDuration);
        // Each row gives start (right, forward), end (right, forward), the birth fraction of
        // duration, the life in ticks and the half-width. For example, with duration 100, the
        // first row appears 38 ticks after start and lasts 250 ticks.
        double[][] drops = new double[][]{
                {-2.55D, 1.45D, -4.35D, 2.15D, 0.380D, 250.0D, 0.180D},
                {2.00D, -1.85D, 3.65D, -2.80D, 0.560D, 250.0D, 0.200D},
                {0.50D, 2.70D, 0.20D, 5.25D, 0.720D, 280.0D, 0.240D},
                {2.55D, 1.45D, 4.55D, 2.05D, 0.460D, 260.0D, 0.200D},
                {-2.00D, -1.85D, -3.70D, -2.80D, 0.620D, 260.0D, 0.200D}
        };

        for (double[] d : drops) {
            Vec3 a = center.m_82549_(right.m_82490_(d[0])).m_82549_(forward.m_82490_(d[1]));
            Vec3 b = center.m_82549_(right.m_82490_(d[2])).m_82549_(forward.m_82490_(d[3]));
            // Both ends are flattened to just above the ground so the streak lies flat, 0.022
            // above ground for drops and 0.018 for the side streaks.
            a = new Vec3(a.f_82479_, groundY + 0.022D, a.f_82481_);
            b = new Vec3(b.f_82479_, groundY + 0.022D, b.f_82481_);
            executionDecals.add(new ExecutionDecal(a, b, startTick + Math.round(d[4] * duration), (long) d[5], d[6], 0.55F, 0.0F, 0.025F));
        }

        for (int i = 0; i < 6; i++) {
            double side = (i - 2.5D) * 0.34D;
            // The forward offset of the side streaks comes from the execution seed, so different
            // executions lay them out differently while frames of one execution agree.
            double front = Math.sin((ClientRPGData.sinnedExecutionSeed + i * 17) * 0.19D) * 0.72D;
            Vec3 a = center.m_82549_(right.m_82490_(side - 0.92D)).m_82549_(forward.m_82490_(front - 0.25D));
            Vec3 b = center.m_82549_(right.m_82490_(side + 0.92D)).m_82549_(forward.m_82490_(front + 0.25D));
            executionDecals.add(new ExecutionDecal(new Vec3(a.f_82479_, groundY + 0.018D, a.f_82481_), new Vec3(b.f_82479_, groundY + 0.018D, b.f_82481_), startTick + Math.round(0.580D * duration) + i * 5L, 260L, 0.100D + i * 0.008D, 0.48F, 0.0F, 0.020F));
        }
    }

    /**
     * Draws every live decal, skipping those not yet born and removing those past their life.
     * Removals happen while walking the list backward so the indices still to visit are not
     * shifted.
     */
    private static void renderExecutionDecals(RenderLevelStageEvent event, long now) {
        if (executionDecals.isEmpty()) return;
        for (int i = executionDecals.size() - 1; i >= 0; i--) {
            ExecutionDecal decal = executionDecals.get(i);
            long age = now - decal.birthTick;
            if (age < 0L) continue;
            if (age > decal.lifeTicks) {
                executionDecals.remove(i);
                continue;
            }
            float life = (float) age / (float) Math.max(1L, decal.lifeTicks);
            // Alpha holds at 0.78 for the first 72% of life, then falls linearly to zero. For
            // example, at life 0.86 it is 0.78 * (1 - 0.14/0.28) = 0.39.
            float alpha = life < 0.72F ? 0.78F : 0.78F * (1.0F - (life - 0.72F) / 0.28F);
            renderWorldLine(event, decal.from.f_82479_, decal.from.f_82480_, decal.from.f_82481_, decal.to.f_82479_, decal.to.f_82480_, decal.to.f_82481_, decal.width, decal.r, decal.g, decal.b, Mth.m_14036_(alpha, 0.0F, 0.78F), false);
        }
    }

    /**
     * Draws a textured quad behind the torso along the back axis, using the given right and spine
     * as its plane. It fades in over t 0.12..0.32, fades out after 0.92, grows with a slow tick
     * pulse, and reddens on pain beats.
     */
    private static void renderExecutionHalo(RenderLevelStageEvent event, Vec3 torsoCenter, Vec3 right, Vec3 spineAxis, Vec3 depthAxis, float t, long now) {
        float alphaIn = smooth(Mth.m_14036_((t - 0.120F) / 0.200F, 0.0F, 1.0F));
        float alphaOut = t < 0.92F ? 1.0F : Mth.m_14036_(1.0F - (t - 0.92F) / 0.08F, 0.0F, 1.0F);
        float pulse = 0.96F + (float) Math.sin(now * 0.13D) * 0.025F;
        float pain = executionPainPulse(t);
        double width = (1.65D + alphaIn * 0.35D + pain * 0.18D) * pulse;
        double height = width * 0.72D;
        Vec3 pos = torsoCenter.m_82549_(depthAxis.m_82490_(0.44D)).m_82549_(spineAxis.m_82490_(0.12D));
        // Green tint 0.18 + 0.62*pain means it is deep red between beats and lighter on each hit.
        renderOrientedQuad(event, tex("execution_halo"), pos, right, spineAxis, width, height, 1.0F, 0.18F + pain * 0.62F, 0.18F, alphaIn * alphaOut * (0.48F + pain * 0.20F), false);
    }


    /**
     * Draws the four spikes that impale the torso. Each rises from a point below ground toward a
     * tip past the torso at its own start time, from t 0.198 to 0.325, and they all sink back down
     * after t 0.84.
     */
    private static void renderExecutionTorsoHooks(RenderLevelStageEvent event, Vec3 torsoCenter, Vec3 right, Vec3 spineAxis, Vec3 depthAxis, Vec3 forward, double groundY, float t) {
        float retreat = smoother(Mth.m_14036_((t - 0.840F) / 0.120F, 0.0F, 1.0F));
        Vec3 backAxis = depthAxis.m_82490_(-1.0D);
        Vec3[] targets = new Vec3[]{
                torsoCenter,
                torsoCenter.m_82549_(right.m_82490_(-0.24D)).m_82549_(spineAxis.m_82490_(0.28D)),
                torsoCenter.m_82549_(right.m_82490_(0.26D)).m_82549_(spineAxis.m_82490_(0.02D)),
                torsoCenter.m_82549_(right.m_82490_(-0.16D)).m_82549_(spineAxis.m_82490_(-0.30D))
        };
        double[][] anchorOffsets = new double[][]{{0.0D, 0.0D}, {-0.64D, -0.28D}, {0.70D, 0.18D}, {-0.38D, 0.52D}};
        float[] starts = new float[]{0.198F, 0.250F, 0.285F, 0.325F};
        for (int i = 0; i < targets.length; i++) {
            // The main spike reaches full travel 0.028 of t after its start and the others within
            // 0.024. Spikes are skipped until they have moved at least 1%.
            float slam = snapEase(Mth.m_14036_((t - starts[i]) / (i == 0 ? 0.028F : 0.024F), 0.0F, 1.0F));
            if (slam <= 0.01F) continue;
            float alpha = Mth.m_14036_(slam * (1.0F - retreat) * (i == 0 ? 0.96F : 0.84F), 0.0F, 0.96F);
            if (alpha <= 0.01F) continue;
            Vec3 target = targets[i];
            // Anchors sit below ground, 0.78 for the main spike and 0.58 for the rest, offset by
            // the (right, forward) pairs so the spikes enter at angles.
            Vec3 anchor = new Vec3(torsoCenter.f_82479_ + right.f_82479_ * anchorOffsets[i][0] + forward.f_82479_ * anchorOffsets[i][1], groundY - (i == 0 ? 0.78D : 0.58D), torsoCenter.f_82481_ + right.f_82481_ * anchorOffsets[i][0] + forward.f_82481_ * anchorOffsets[i][1]);
            Vec3 tip = target.m_82549_(backAxis.m_82490_(i == 0 ? 0.82D : 0.56D));
            Vec3 driven = lerpVec(anchor, tip, slam);
            // Retreat blends the spike back toward a point 0.34 below its anchor, so it sinks into
            // the ground as it fades.
            driven = lerpVec(driven, anchor.m_82520_(0.0D, -0.34D, 0.0D), retreat);
            renderExecutionSpike(event, anchor, driven, right, spineAxis, alpha, i == 0 ? 0.54D : 0.34D, i == 0 ? 0.075D : 0.050D);
        }
    }

    /**
     * This overload uses the default base width 0.34 and tip width 0.055.
     */
    private static void renderExecutionSpike(RenderLevelStageEvent event, Vec3 base, Vec3 tip, Vec3 rightHint, Vec3 depthHint, float alpha) { renderExecutionSpike(event, base, tip, rightHint, depthHint, alpha, 0.34D, 0.055D); }
    /**
     * Draws a tapering spike from base to tip as five dark stacked cuboids with a thin red core.
     * Spans shorter than 0.08 are skipped because their direction would be unstable.
     */
    private static void renderExecutionSpike(RenderLevelStageEvent event, Vec3 base, Vec3 tip, Vec3 rightHint, Vec3 depthHint, float alpha, double baseWidth, double tipWidth) {
        Vec3 span = tip.m_82546_(base);
        double length = span.m_82553_();
        if (length < 0.08D) return;
        Vec3 axis = span.m_82541_();
        Vec3 axisX = perpendicularAxis(rightHint, axis);
        Vec3 axisZ = normalizeOr(axisX.m_82537_(axis), depthHint);
        int segments = 5;
        for (int i = 0; i < segments; i++) {
            double a = i / (double) segments;
            double b = (i + 1) / (double) segments;
            Vec3 p0 = base.m_82549_(span.m_82490_(a));
            Vec3 p1 = base.m_82549_(span.m_82490_(b));
            Vec3 center = p0.m_82549_(p1).m_82490_(0.5D);
            double segmentLength = p1.m_82546_(p0).m_82553_();
            // The width narrows linearly toward the tip and is evaluated at each segment's far
            // end. Segment length is stretched 4% so neighbouring segments overlap without gaps.
            double width = baseWidth + (tipWidth - baseWidth) * b;
            renderColorCuboid(event, center, axisX, axis, axisZ, width, segmentLength * 1.04D, width * 0.72D, 0.030F, 0.026F, 0.034F, alpha, false);
            renderColorCuboid(event, center.m_82549_(axisZ.m_82490_(width * 0.10D)), axisX, axis, axisZ, width * 0.36D, segmentLength * 1.02D, width * 0.22D, 0.45F, 0.0F, 0.018F, alpha * 0.70F, false);
        }
    }

    /**
     * Draws six glowing flashes at the shoulder, hip, neck and chest points of the torso, scaled
     * and flickered by executionPainPulse. It does nothing while the pulse is at or below 0.02.
     */
    private static void renderExecutionPainFlashes(RenderLevelStageEvent event, Vec3 torsoCenter, Vec3 right, Vec3 spineAxis, Vec3 depthAxis, float t, long now) {
        float pulse = executionPainPulse(t);
        if (pulse <= 0.02F) return;
        float flicker = 0.70F + (float) Math.sin(now * 1.70D) * 0.25F;
        float alpha = Mth.m_14036_(pulse * flicker, 0.0F, 0.95F);
        Vec3 shoulderCenter = torsoCenter.m_82549_(spineAxis.m_82490_(0.45D));
        Vec3 hipCenter = torsoCenter.m_82546_(spineAxis.m_82490_(0.45D));
        Vec3[] sockets = new Vec3[]{ shoulderCenter.m_82546_(right.m_82490_(0.36D)), shoulderCenter.m_82549_(right.m_82490_(0.36D)), hipCenter.m_82546_(right.m_82490_(0.18D)), hipCenter.m_82549_(right.m_82490_(0.18D)), shoulderCenter.m_82549_(spineAxis.m_82490_(0.18D)), torsoCenter.m_82549_(depthAxis.m_82490_(0.04D)) };
        for (Vec3 p : sockets) {
            renderBillboard(event, tex("execution_joint_flash"), p.f_82479_, p.f_82480_, p.f_82481_, 0.32D + pulse * 0.18D, 0.32D + pulse * 0.18D, 1.0F, 0.20F, 0.20F, alpha, true);
        }
    }

    /**
     * Gives the strongest triangle pulse, 0.035 of t wide, around any of the nine hit and tear
     * beats. For example, t 0.21 is 0.012 from the 0.198 beat, which gives 1 - 0.012/0.035, about
     * 0.657.
     */
    private static float executionPainPulse(float t) {
        float pulse = 0.0F;
        float[] beats = new float[]{0.198F, 0.250F, 0.285F, 0.325F, 0.500F, 0.540F, 0.620F, 0.660F, 0.720F};
        for (float beat : beats) {
            float d = Math.abs(t - beat);
            if (d < 0.035F) pulse = Math.max(pulse, 1.0F - d / 0.035F);
        }
        return Mth.m_14036_(pulse, 0.0F, 1.0F);
    }
    /**
     * Plays the execution sound cues as t crosses fixed thresholds, once each per execution.
     */
    private static void playExecutionTimelineSounds(Minecraft minecraft, long now, float t) {
        // A new execution start tick resets the beat counter, so the cues replay for each
        // execution.
        if (lastExecutionSoundStartTick != ClientRPGData.sinnedExecutionAnimStartTick) {
            lastExecutionSoundStartTick = ClientRPGData.sinnedExecutionAnimStartTick;
            lastExecutionSoundBeat = -1;
        }
        // Beats 1 to 8 begin at t 0.05, 0.198, 0.25, 0.34, 0.50, 0.62, 0.72 and 0.90.
        int beat = t >= 0.90F ? 8 : t >= 0.72F ? 7 : t >= 0.62F ? 6 : t >= 0.50F ? 5 : t >= 0.34F ? 4 : t >= 0.25F ? 3 : t >= 0.198F ? 2 : t >= 0.05F ? 1 : 0;
        // Only the highest beat reached is played. If a frame jumps from beat 1 to beat 3, beat
        // 2's sound does not play.
        if (beat <= lastExecutionSoundBeat) return;
        lastExecutionSoundBeat = beat;
        switch (beat) {
            case 1 -> minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_EXECUTION_YANK.get(), 0.78F, 0.95F));
            case 2 -> minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_EXECUTION_SPIKE_PIERCE.get(), 1.00F, 0.92F));
            case 3 -> minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_EXECUTION_SPIKE_PIERCE.get(), 0.72F, 1.14F));
            case 4 -> minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_EXECUTION_CHAIN.get(), 0.82F, 0.96F));
            case 5 -> minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_EXECUTION_LIMB_RIP.get(), 0.82F, 0.94F));
            case 6 -> { minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_EXECUTION_LIMB_RIP.get(), 0.78F, 0.88F)); minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_EXECUTION_BLOOD_SPRAY.get(), 0.44F, 1.00F)); }
            case 7 -> { minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_EXECUTION_LIMB_RIP.get(), 0.95F, 0.82F)); minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_EXECUTION_BLOOD_SPRAY.get(), 0.52F, 0.92F)); }
            case 8 -> minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.ULTIMATE_STAGE_DROP.get(), 0.50F, 0.85F));
            default -> { }
        }
    }
    /**
     * Linear blend per component, with no bound on amount, so values outside 0..1 extrapolate.
     */
    private static Vec3 lerpVec(Vec3 from, Vec3 to, float amount) {
        return new Vec3(
                from.f_82479_ + (to.f_82479_ - from.f_82479_) * amount,
                from.f_82480_ + (to.f_82480_ - from.f_82480_) * amount,
                from.f_82481_ + (to.f_82481_ - from.f_82481_) * amount
        );
    }

    /**
     * Smoothstep, 3v² - 2v³ after bounding v to 0..1: zero slope at both ends, and v 0.5 gives
     * 0.5.
     */
    private static float smooth(float v) {
        v = Mth.m_14036_(v, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }

    /**
     * Fast start and slow finish, 1 - (1 - v)⁴. For example, v 0.5 already gives 0.9375.
     */
    private static float snapEase(float v) {
        v = Mth.m_14036_(v, 0.0F, 1.0F);
        float inv = 1.0F - v;
        return 1.0F - inv * inv * inv * inv;
    }

    /**
     * Quintic smootherstep, 6v⁵ - 15v⁴ + 10v³, flat in both first and second derivative at 0 and
     * 1.
     */
    private static float smoother(float v) {
        v = Mth.m_14036_(v, 0.0F, 1.0F);
        return v * v * v * (v * (v * 6.0F - 15.0F) + 10.0F);
    }

    /**
     * A decaying oscillation around 1: it goes from 0 at v 0 past 1 and settles to about 0.998 at
     * v 1.
     */
    private static float springSettle(float v) {
        v = Mth.m_14036_(v, 0.0F, 1.0F);
        return (float) (1.0D - Math.exp(-5.20D * v) * Math.cos(v * Math.PI * 2.35D));
    }

    /**
     * A decaying sine that starts at 0, swings positive then negative and ends near 0.055 at v 1.
     * Callers use it for recoil and follow-through.
     */
    private static float dampedSway(float v) {
        v = Mth.m_14036_(v, 0.0F, 1.0F);
        return (float) (Math.sin(v * Math.PI * 2.60D) * Math.exp(-2.85D * v));
    }

    /**
     * Triangle pulse: 1 at center, falling linearly to 0 at distance width. For example, center
     * 0.198, width 0.048 and t 0.222 give 0.5.
     */
    private static float beatPulse(float t, float center, float width) {
        float d = Math.abs(t - center);
        if (d >= width) return 0.0F;
        return 1.0F - d / width;
    }

    /**
     * Drops the vertical part of a direction and normalizes it. If that is near zero it tries the
     * fallback the same way, and finally returns +X.
     */
    private static Vec3 horizontalDirection(Vec3 value, Vec3 fallback) {
        Vec3 flat = new Vec3(value.f_82479_, 0.0D, value.f_82481_);
        if (flat.m_82556_() < 0.0001D) flat = new Vec3(fallback.f_82479_, 0.0D, fallback.f_82481_);
        if (flat.m_82556_() < 0.0001D) flat = new Vec3(1.0D, 0.0D, 0.0D);
        return flat.m_82541_();
    }

    /**
     * Draws the blood for one torn part: a sideways fan from the socket and a downward pour from
     * the stump. Both fade after fadeStart of t past detach, with the head lasting longer and
     * brighter. Early on it also spawns matching particle jets.
     */
    private static void renderExecutionBloodSpatter(RenderLevelStageEvent event, Vec3 socket, Vec3 stump, Vec3 socketDir, Vec3 stumpDir, double groundY, float t, int index, float detachAt, float tear, float drag) {
        boolean head = index == 2;
        float age = Math.max(0.0F, t - detachAt);
        float fadeStart = head ? 0.62F : 0.44F;
        float fadeSpan = head ? 0.30F : 0.24F;
        float alpha = Mth.m_14036_(tear, 0.0F, 1.0F) * (1.0F - Mth.m_14036_((age - fadeStart) / fadeSpan, 0.0F, 1.0F));
        alpha *= head ? 0.95F : 0.78F;
        if (alpha <= 0.01F) return;
        Vec3 socketSpray = horizontalDirection(socketDir, stumpDir);
        Vec3 stumpPour = normalizeOr(new Vec3(stumpDir.f_82479_ * 0.22D, -1.0D, stumpDir.f_82481_ * 0.22D), new Vec3(0.0D, -1.0D, 0.0D));
        renderExecutionBloodFan(event, socket, socketSpray, groundY, head ? 3.35D : 2.20D, head ? 0.076D : 0.054D, alpha, index, head, age);
        renderExecutionBloodPour(event, stump, stumpPour, groundY, head ? 2.35D : 1.72D, head ? 0.052D : 0.040D, alpha * 0.90F, index + 11, head, age);
        long tick = ClientRPGData.serverGameTime;
        // Particles spawn only in the early part of each tear. The head spawns every tick, while
        // limbs spawn on ticks where tick + index is even, which halves their rate and staggers
        // neighbouring limbs.
        if (age < (head ? 0.56F : 0.38F) && ((tick + index) % (head ? 1L : 2L)) == 0L) {
            spawnExecutionBloodJet(socket, socketSpray, index, head, tear, drag);
            spawnExecutionBloodPourJet(stump, stumpPour, index + 19, head, tear, drag);
        }
    }

    /**
     * Draws a spray fan of thin lines from origin, spread sideways across lanes and dropping by
     * `fall` as age grows. Line ends are kept at least 0.06 above the ground.
     */
    private static void renderExecutionBloodFan(RenderLevelStageEvent event, Vec3 origin, Vec3 direction, double groundY, double reach, double width, float alpha, int seed, boolean head, float age) {
        Vec3 dir = horizontalDirection(direction, new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 side = new Vec3(-dir.f_82481_, 0.0D, dir.f_82479_).m_82541_();
        int lanes = head ? 9 : 6;
        // The drop eases in over 0.52 of t for the head and 0.36 for limbs, reaching 0.90 or 0.54
        // blocks.
        double fall = smoother(Mth.m_14036_(age / (head ? 0.52F : 0.36F), 0.0F, 1.0F)) * (head ? 0.90D : 0.54D);
        for (int lane = 0; lane < lanes; lane++) {
            double centered = lane - (lanes - 1) * 0.5D;
            double sideSpread = centered * (head ? 0.18D : 0.12D);
            double verticalJitter = Math.sin(seed * 0.73D + lane * 1.91D) * (head ? 0.12D : 0.06D);
            double length = reach * (0.72D + 0.10D * lane + 0.08D * Math.sin(seed + lane * 2.17D));
            Vec3 end = origin.m_82549_(dir.m_82490_(length)).m_82549_(side.m_82490_(sideSpread * length)).m_82520_(0.0D, verticalJitter - fall, 0.0D);
            if (end.f_82480_ < groundY + 0.06D) end = new Vec3(end.f_82479_, groundY + 0.06D, end.f_82481_);
            // Lane index lanes/2 is drawn at full width and alpha, and the rest at 58%.
            float laneAlpha = alpha * (lane == lanes / 2 ? 1.0F : 0.58F);
            renderWorldLine(event, origin.f_82479_, origin.f_82480_, origin.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_, width * (lane == lanes / 2 ? 1.0D : 0.58D), 0.72F, 0.0F, 0.020F, laneAlpha, false);
        }
    }

    /**
     * Draws a dangling spine below a torn head: three thin red lines and six swaying vertebra
     * cuboids with red centers. Its fade-out after t 0.92 comes on top of the caller's alpha.
     */
    private static void renderExecutionHeadSpine(RenderLevelStageEvent event, Vec3 neckBase, Vec3 headAxis, Vec3 lateralHint, Vec3 depthHint, float alpha, float t, double motionClock) {
        if (alpha <= 0.01F) return;
        // "Down" is the reversed head axis tilted further downward, so the spine hangs even when
        // the head axis is horizontal.
        Vec3 down = normalizeOr(headAxis.m_82490_(-1.0D).m_82520_(0.0D, -0.28D, 0.0D), new Vec3(0.0D, -1.0D, 0.0D));
        Vec3 side = perpendicularAxis(lateralHint, down);
        Vec3 depth = normalizeOr(side.m_82537_(down), depthHint);
        if (depth.m_82556_() < 0.0001D) depth = safePerpendicular(side, down);
        Vec3 tail = neckBase.m_82549_(down.m_82490_(0.76D)).m_82549_(side.m_82490_(Math.sin(motionClock * 0.31D) * 0.035D));
        renderWorldLine(event, neckBase.f_82479_, neckBase.f_82480_, neckBase.f_82481_, tail.f_82479_, tail.f_82480_, tail.f_82481_, 0.035D, 0.62F, 0.0F, 0.020F, alpha * 0.72F, false);
        renderWorldLine(event, neckBase.f_82479_, neckBase.f_82480_, neckBase.f_82481_, tail.f_82479_ + side.f_82479_ * 0.09D, tail.f_82480_, tail.f_82481_ + side.f_82481_ * 0.09D, 0.018D, 0.70F, 0.0F, 0.020F, alpha * 0.52F, false);
        renderWorldLine(event, neckBase.f_82479_, neckBase.f_82480_, neckBase.f_82481_, tail.f_82479_ - side.f_82479_ * 0.09D, tail.f_82480_, tail.f_82481_ - side.f_82481_ * 0.09D, 0.018D, 0.70F, 0.0F, 0.020F, alpha * 0.52F, false);
        int bones = 6;
        float fade = t < 0.92F ? 1.0F : Mth.m_14036_(1.0F - (t - 0.92F) / 0.08F, 0.0F, 1.0F);
        for (int i = 0; i < bones; i++) {
            // Vertebrae are placed at the centers of six equal slices of the spine, narrowing and
            // fading further down.
            double f = (i + 0.5D) / bones;
            double sway = Math.sin(motionClock * 0.37D + i * 0.76D) * 0.035D * (0.35D + f);
            Vec3 center = neckBase.m_82549_(down.m_82490_(0.11D + f * 0.62D)).m_82549_(side.m_82490_(sway));
            double boneWidth = 0.135D - f * 0.046D;
            double boneHeight = 0.060D;
            double boneDepth = 0.055D;
            float boneAlpha = alpha * fade * (float) (0.92D - f * 0.20D);
            renderColorCuboid(event, center, side, down, depth, boneWidth, boneHeight, boneDepth, 0.78F, 0.66F, 0.56F, boneAlpha, false);
            renderColorCuboid(event, center.m_82549_(depth.m_82490_(0.018D)), depth, down, side, 0.028D, boneHeight * 1.18D, 0.026D, 0.58F, 0.0F, 0.020F, boneAlpha * 0.70F, false);
        }
    }

    /**
     * Draws a falling blood pour from a stump: lines fan slightly sideways and drift horizontally,
     * lengthening over age. Line ends are kept at least 0.055 above the ground.
     */
    private static void renderExecutionBloodPour(RenderLevelStageEvent event, Vec3 origin, Vec3 direction, double groundY, double reach, double width, float alpha, int seed, boolean head, float age) {
        Vec3 down = normalizeOr(new Vec3(direction.f_82479_ * 0.22D, -1.0D, direction.f_82481_ * 0.22D), new Vec3(0.0D, -1.0D, 0.0D));
        Vec3 drift = horizontalDirection(direction, new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 side = new Vec3(-drift.f_82481_, 0.0D, drift.f_82479_);
        if (side.m_82556_() < 0.0001D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.m_82541_();
        int lanes = head ? 10 : 7;
        double stretch = smoother(Mth.m_14036_(age / (head ? 0.50F : 0.36F), 0.0F, 1.0F));
        for (int lane = 0; lane < lanes; lane++) {
            double centered = lane - (lanes - 1) * 0.5D;
            double laneNoise = Math.sin(seed * 0.91D + lane * 1.67D);
            // Each line starts at 36% of reach and grows with stretch, with per-lane noise from
            // the seed so lines differ in length.
            double lineReach = reach * (0.36D + stretch * (0.78D + laneNoise * 0.12D) + lane * 0.018D);
            Vec3 end = origin.m_82549_(down.m_82490_(lineReach)).m_82549_(side.m_82490_(centered * (head ? 0.055D : 0.038D) * (0.45D + stretch))).m_82549_(drift.m_82490_((0.10D + 0.20D * stretch) * laneNoise));
            if (end.f_82480_ < groundY + 0.055D) end = new Vec3(end.f_82479_, groundY + 0.055D, end.f_82481_);
            float laneAlpha = alpha * (lane == lanes / 2 ? 1.0F : 0.62F);
            renderWorldLine(event, origin.f_82479_, origin.f_82480_, origin.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_, width * (lane == lanes / 2 ? 1.0D : 0.56D), 0.74F, 0.0F, 0.018F, laneAlpha, false);
        }
    }

    /**
     * Draws a spreading ground pool from t 0.50: seven flat streaks and a pool sprite that widen
     * with t. Alpha rises over 0.34 of t and is capped at 0.68.
     */
    private static void renderExecutionGroundBlood(RenderLevelStageEvent event, Vec3 center, Vec3 right, Vec3 forward, double groundY, float t) {
        if (t < 0.50F) return;
        float alpha = Mth.m_14036_((t - 0.50F) / 0.34F, 0.0F, 0.68F);
        double spread = 0.55D + t * 1.65D;
        for (int i = 0; i < 7; i++) {
            double side = (i - 3) * 0.30D;
            double front = Math.sin(i * 1.7D) * 0.55D;
            Vec3 a = center.m_82549_(right.m_82490_(side - spread * 0.45D)).m_82549_(forward.m_82490_(front - spread * 0.25D));
            Vec3 b = center.m_82549_(right.m_82490_(side + spread * 0.45D)).m_82549_(forward.m_82490_(front + spread * 0.25D));
            renderWorldLine(event, a.f_82479_, groundY + 0.018D, a.f_82481_, b.f_82479_, groundY + 0.018D, b.f_82481_, 0.055D + i * 0.006D, 0.56F, 0.0F, 0.020F, alpha, false);
        }
        renderBillboard(event, tex("execution_blood_pool"), center.f_82479_, groundY + 0.020D, center.f_82481_, 1.35D + t, 0.34D + t * 0.16D, 1.0F, 0.64F, 0.64F, alpha * 0.55F, false);
    }

    /**
     * Spawns blood spray particles around a point: three early in the animation and six after t
     * 0.55, with wider spread and faster upward speed later.
     */
    private static void spawnExecutionBlood(double x, double y, double z, float t) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        int count = t < 0.55F ? 3 : 6;
        // The random generator is seeded from the position and the server tick, so all frames
        // within one tick produce identical particle offsets.
        Random random = new Random((long) (x * 37.0D + z * 91.0D) ^ (ClientRPGData.serverGameTime * 987654321L));
        for (int i = 0; i < count; i++) {
            double ox = (random.nextDouble() - 0.5D) * (t < 0.55F ? 0.65D : 1.25D);
            double oz = (random.nextDouble() - 0.5D) * (t < 0.55F ? 0.65D : 1.25D);
            double vx = (random.nextDouble() - 0.5D) * (t < 0.45F ? 0.26D : 0.48D);
            double vy = t < 0.55F ? 0.010D + random.nextDouble() * 0.16D : 0.18D + random.nextDouble() * 0.45D;
            double vz = (random.nextDouble() - 0.5D) * (t < 0.45F ? 0.26D : 0.48D);
            minecraft.f_91073_.m_7106_(ModParticles.FOOL_BLOOD_SPRAY.get(), x + ox, y + random.nextDouble() * 0.65D, z + oz, vx, vy, vz);
        }
    }

    /**
     * Spawns a burst of spray particles from a torn socket, moving mostly along the horizontal
     * direction: 14 for the head and 8 otherwise. They are faster as the tear grows and pushed
     * down by drag.
     */
    private static void spawnExecutionBloodJet(Vec3 origin, Vec3 direction, int index, boolean head, float tear, float drag) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        long tick = ClientRPGData.serverGameTime;
        Random random = new Random((long) (origin.f_82479_ * 53.0D + origin.f_82480_ * 17.0D + origin.f_82481_ * 97.0D) ^ tick * 341873128712L ^ (index * 73856093L));
        Vec3 dir = horizontalDirection(direction, new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 side = new Vec3(-dir.f_82481_, 0.0D, dir.f_82479_).m_82541_();
        int count = head ? 14 : 8;
        for (int i = 0; i < count; i++) {
            double ox = (random.nextDouble() - 0.5D) * (head ? 0.14D : 0.10D);
            double oy = (random.nextDouble() - 0.5D) * (head ? 0.12D : 0.08D);
            double oz = (random.nextDouble() - 0.5D) * (head ? 0.14D : 0.10D);
            double speed = (head ? 0.68D : 0.46D) + random.nextDouble() * (head ? 0.44D : 0.28D);
            Vec3 vel = dir.m_82490_(speed * (0.65D + tear * 0.35D)).m_82549_(side.m_82490_((random.nextDouble() - 0.5D) * (head ? 0.34D : 0.20D))).m_82520_(0.0D, (random.nextDouble() - 0.72D) * (head ? 0.12D : 0.08D) - drag * 0.08D, 0.0D);
            minecraft.f_91073_.m_7106_(ModParticles.FOOL_BLOOD_SPRAY.get(), origin.f_82479_ + ox, origin.f_82480_ + oy, origin.f_82481_ + oz, vel.f_82479_, vel.f_82480_, vel.f_82481_);
        }
    }

    /**
     * Spawns a downward particle jet from a stump, tilted slightly toward the given direction with
     * some horizontal drift. Head stumps spawn 12 particles and limbs 7.
     */
    private static void spawnExecutionBloodPourJet(Vec3 origin, Vec3 direction, int index, boolean head, float tear, float drag) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        long tick = ClientRPGData.serverGameTime;
        Random random = new Random((long) (origin.f_82479_ * 43.0D + origin.f_82480_ * 31.0D + origin.f_82481_ * 89.0D) ^ tick * 91815541L ^ (index * 19349663L));
        Vec3 dir = normalizeOr(new Vec3(direction.f_82479_ * 0.18D, -1.0D, direction.f_82481_ * 0.18D), new Vec3(0.0D, -1.0D, 0.0D));
        Vec3 drift = horizontalDirection(direction, new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 side = new Vec3(-drift.f_82481_, 0.0D, drift.f_82479_);
        if (side.m_82556_() < 0.0001D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.m_82541_();
        int count = head ? 12 : 7;
        for (int i = 0; i < count; i++) {
            double ox = (random.nextDouble() - 0.5D) * (head ? 0.13D : 0.09D);
            double oy = (random.nextDouble() - 0.5D) * (head ? 0.12D : 0.08D);
            double oz = (random.nextDouble() - 0.5D) * (head ? 0.13D : 0.09D);
            double speed = (head ? 0.52D : 0.36D) + random.nextDouble() * (head ? 0.28D : 0.18D);
            Vec3 vel = dir.m_82490_(speed * (0.72D + tear * 0.28D)).m_82549_(drift.m_82490_(random.nextDouble() * (head ? 0.14D : 0.09D))).m_82549_(side.m_82490_((random.nextDouble() - 0.5D) * (head ? 0.22D : 0.14D))).m_82520_(0.0D, -drag * 0.10D, 0.0D);
            minecraft.f_91073_.m_7106_(ModParticles.FOOL_BLOOD_SPRAY.get(), origin.f_82479_ + ox, origin.f_82480_ + oy, origin.f_82481_ + oz, vel.f_82479_, vel.f_82480_, vel.f_82481_);
        }
    }
    /**
     * A slot counts as active only if it has been initialized, has a non-negative phase and had an
     * update within the last 120 ticks.
     */
    private static boolean hasActiveCovets(long now) {
        for (int slot = 0; slot < MAX_COVET_SLOTS; slot++) {
            if (covetInitialized[slot] && covetPhase[slot] >= 0 && now - covetStateTick[slot] <= 120L) return true;
        }
        return false;
    }

    /**
     * Returns every covet slot to its inactive default. The direction defaults to +Z, and the
     * sentinel phase -99 and dash count -1 make the next real state count as changed.
     */
    private static void resetCovetSlots() {
        for (int slot = 0; slot < MAX_COVET_SLOTS; slot++) {
            covetInitialized[slot] = false;
            covetPhase[slot] = -1;
            covetDashCount[slot] = 0;
            covetStateTick[slot] = 0L;
            covetDirX[slot] = 0.0D;
            covetDirY[slot] = 0.0D;
            covetDirZ[slot] = 1.0D;
            lastCovetPhase[slot] = -99;
            lastCovetDashCount[slot] = -1;
        }
    }

    /**
     * Draws every active covet slot. A slot that has gone 120 ticks without an update is marked
     * uninitialized here and skipped.
     */
    private static void renderCovets(RenderLevelStageEvent event, Player player) {
        long now = ClientRPGData.serverGameTime;
        for (int slot = 0; slot < MAX_COVET_SLOTS; slot++) {
            if (!covetInitialized[slot] || covetPhase[slot] < 0) continue;
            if (now - covetStateTick[slot] > 120L) {
                covetInitialized[slot] = false;
                continue;
            }
            renderCovetSlot(event, player, slot);
        }
    }

    /**
     * Draws one covet. It moves the display position toward the target, builds a unit direction,
     * picks a sheet frame and draws either an idle sprite, a sprite with an aim line, or a dash
     * sprite with line and afterimage.
     */
    private static void renderCovetSlot(RenderLevelStageEvent event, Player player, int slot) {
        int phase = covetPhase[slot];
        // During a dash (phase 2) the display covers 54% of the remaining gap each frame, and 22%
        // otherwise. Catch-up therefore depends on frame rate, not ticks.
        double alpha = phase == 2 ? 0.54D : 0.22D;

        covetDisplayX[slot] += (covetTargetX[slot] - covetDisplayX[slot]) * alpha;
        covetDisplayY[slot] += (covetTargetY[slot] - covetDisplayY[slot]) * alpha;
        covetDisplayZ[slot] += (covetTargetZ[slot] - covetDisplayZ[slot]) * alpha;

        double x = covetDisplayX[slot];
        double y = covetDisplayY[slot];
        double z = covetDisplayZ[slot];
        double dx = covetDirX[slot];
        double dy = covetDirY[slot];
        double dz = covetDirZ[slot];

        // A zero server direction makes the covet aim at the player instead: from 1.0 above the
        // covet to 0.8 above the player's feet.
        double lenSq = dx * dx + dy * dy + dz * dz;
        if (lenSq < 0.0001D) {
            dx = player.m_20185_() - x;
            dy = player.m_20186_() + 0.8D - (y + 1.0D);
            dz = player.m_20189_() - z;
            lenSq = dx * dx + dy * dy + dz * dz;
        }

        double inv = lenSq > 0.0001D ? 1.0D / Math.sqrt(lenSq) : 1.0D;
        dx *= inv;
        dy *= inv;
        dz *= inv;

        long now = ClientRPGData.serverGameTime;
        // Each slot's pulse is phase-shifted by 9 ticks, and its frame clock by 3 ticks, so
        // several covets do not animate in lockstep.
        float pulse = (float) (0.96D + Math.sin((now + slot * 9L) * 0.32D) * 0.04D);
        boolean dashing = phase == 2;
        double spriteH = dashing ? 2.25D : 2.05D;
        // The width keeps the frame's 70:105 aspect, so a 2.05 height gives a width of about
        // 1.367.
        double spriteW = spriteH * (COVET_FRAME_WIDTH / (double) COVET_FRAME_HEIGHT);

        int frame = covetFrame(phase, now + slot * 3L);

        if (phase == 0) {
            renderCovetBillboard(
                    event,
                    frame,
                    x,
                    y,
                    z,
                    spriteW * pulse,
                    spriteH * pulse,
                    1.0F,
                    0.92F,
                    0.12F,
                    0.92F,
                    true
            );
        } else if (phase == 1) {
            // Phase 1 draws a 50-block aim line from 1.12 above the covet along its direction,
            // visible through blocks by the overload's default.
            renderWorldLine(
                    event,
                    x,
                    y + 1.12D,
                    z,
                    x + dx * 50.0D,
                    y + 1.12D + dy * 50.0D,
                    z + dz * 50.0D,
                    0.095D,
                    1.0F,
                    0.90F,
                    0.02F,
                    0.88F
            );

            renderCovetBillboard(
                    event,
                    frame,
                    x,
                    y,
                    z,
                    spriteW * 1.04D,
                    spriteH * 1.04D,
                    1.0F,
                    0.88F,
                    0.08F,
                    0.98F,
                    true
            );
        } else {
            // A dash draws its line starting 2 blocks behind the covet so the streak trails
            // through its body.
            renderWorldLine(
                    event,
                    x - dx * 2.0D,
                    y + 1.12D - dy * 2.0D,
                    z - dz * 2.0D,
                    x + dx * 50.0D,
                    y + 1.12D + dy * 50.0D,
                    z + dz * 50.0D,
                    0.110D,
                    1.0F,
                    0.86F,
                    0.02F,
                    0.82F
            );

            renderCovetBillboard(
                    event,
                    frame,
                    x,
                    y,
                    z,
                    spriteW,
                    spriteH,
                    1.0F,
                    0.92F,
                    0.08F,
                    0.96F,
                    true
            );

            // An afterimage one frame earlier sits 0.65 behind along the direction at low alpha.
            // Math.max keeps it at frame 0 or above.
            renderCovetBillboard(
                    event,
                    Math.max(0, frame - 1),
                    x - dx * 0.65D,
                    y - dy * 0.65D,
                    z - dz * 0.65D,
                    spriteW * 0.92D,
                    spriteH * 0.92D,
                    1.0F,
                    0.72F,
                    0.02F,
                    0.36F,
                    true
            );
        }
    }

    /**
     * Picks the sheet frame by phase. Dash cycles frames 6..13 every 2 ticks, aim cycles 2..5
     * every 4 ticks, and idle cycles 0..5 every 7 ticks. For example, phase 2 at tick 13 gives 6 +
     * (6 mod 8) = 12.
     */
    private static int covetFrame(int phase, long now) {
        if (phase == 2) return 6 + (int) Math.floorMod(now / 2L, 8L);
        if (phase == 1) return 2 + (int) Math.floorMod(now / 4L, 4L);
        return (int) Math.floorMod(now / 7L, 6L);
    }

    /**
     * Converts a frame index into its UV rectangle on the covet sheet. Frame 12 gives column 0,
     * row 2, so u 0..1/6 and v 2/3..1.
     */
    private static void renderCovetBillboard(RenderLevelStageEvent event, int frame, double x, double y, double z, double width, double height, float r, float g, float b, float a, boolean throughBlocks) {
        frame = Mth.m_14045_(frame, 0, COVET_FRAME_COUNT - 1);
        int col = frame % COVET_FRAME_COLUMNS;
        int row = frame / COVET_FRAME_COLUMNS;

        float u0 = col * COVET_FRAME_WIDTH / (float) COVET_SHEET_WIDTH;
        float u1 = (col + 1) * COVET_FRAME_WIDTH / (float) COVET_SHEET_WIDTH;
        float v0 = row * COVET_FRAME_HEIGHT / (float) COVET_SHEET_HEIGHT;
        float v1 = (row + 1) * COVET_FRAME_HEIGHT / (float) COVET_SHEET_HEIGHT;

        renderBillboard(event, tex("covet"), x, y, z, width, height, r, g, b, a, throughBlocks, u0, v0, u1, v1);
    }

    /**
     * This overload draws through blocks by default.
     */
    private static void renderWorldLine(RenderLevelStageEvent event, double x1, double y1, double z1, double x2, double y2, double z2, double width, float r, float g, float b, float a) {
        renderWorldLine(event, x1, y1, z1, x2, y2, z2, width, r, g, b, a, true);
    }

    /**
     * Draws a flat colored ribbon between two points. Its sideways offset is perpendicular in the
     * XZ plane only, so the quad is 2*width wide and stays horizontal across its width. Depth
     * writes are off during the draw.
     */
    private static void renderWorldLine(RenderLevelStageEvent event, double x1, double y1, double z1, double x2, double y2, double z2, double width, float r, float g, float b, float a, boolean throughBlocks) {
        PoseStack pose = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();

        double dx = x2 - x1;
        double dz = z2 - z1;
        double len = Math.sqrt(dx * dx + dz * dz);
        // For a vertical or zero-length line the horizontal length is near zero, so the offset
        // falls back to the X axis.
        double px = len > 0.0001D ? (-dz / len) * width : width;
        double pz = len > 0.0001D ? (dx / len) * width : 0.0D;

        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        if (throughBlocks) {
            RenderSystem.disableDepthTest();
        } else {
            RenderSystem.enableDepthTest();
        }
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Matrix4f matrix = pose.m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // Color channels are converted from 0..1 to bytes. For example, 0.55 becomes 140.
        int cr = Mth.m_14045_((int) (r * 255.0F), 0, 255);
        int cg = Mth.m_14045_((int) (g * 255.0F), 0, 255);
        int cb = Mth.m_14045_((int) (b * 255.0F), 0, 255);
        int ca = Mth.m_14045_((int) (a * 255.0F), 0, 255);

        buffer.m_252986_(matrix, (float) (x1 + px), (float) y1, (float) (z1 + pz)).m_6122_(cr, cg, cb, ca).m_5752_();
        buffer.m_252986_(matrix, (float) (x2 + px), (float) y2, (float) (z2 + pz)).m_6122_(cr, cg, cb, ca).m_5752_();
        buffer.m_252986_(matrix, (float) (x2 - px), (float) y2, (float) (z2 - pz)).m_6122_(cr, cg, cb, ca).m_5752_();
        buffer.m_252986_(matrix, (float) (x1 - px), (float) y1, (float) (z1 - pz)).m_6122_(cr, cg, cb, ca).m_5752_();

        BufferUploader.m_231202_(buffer.m_231175_());

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        if (throughBlocks) RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();

        pose.m_85849_();
    }

    /**
     * Draws the craven ordeal. It shows a free, snap or chase sprite for those stages, and
     * otherwise the orbiting craven with a direction indicator on the opposite side, tinted redder
     * as madness grows. Any stage whose name contains with_fool also draws a fool companion.
     */
    private static void renderCraven(RenderLevelStageEvent event, Player player, String raw) {
        long now = ClientRPGData.serverGameTime;
        long remaining = Math.max(0L, ClientRPGData.sinnedOrdealUntil - ClientRPGData.serverGameTime);
        // Each stage's total length in ticks turns the remaining time into elapsed time: 42 for
        // snap, 120 for free and 330 otherwise.
        float total = raw.startsWith("craven_snap") ? 42.0F : (raw.startsWith("craven_free") ? 120.0F : 330.0F);
        float elapsed = Mth.m_14036_(total - remaining, 0.0F, total);
        // Madness is sinnedFoolSnap divided by 330, kept within 0..1.
        float madness = Mth.m_14036_(ClientRPGData.sinnedFoolSnap / 330.0F, 0.0F, 1.0F);

        // The angle and pinned position are advanced once per frame here, before positions are
        // read.
        updateDisplayedFoolAngle(now);
        updateFixedDisplayPosition();

        double baseX = smoothX(event, player);
        double baseY = smoothY(event, player);
        double baseZ = smoothZ(event, player);
        double angle = foolDisplayAngle;
        double radius = 5.0D;
        // The sprite is at the pinned world point when the server pinned it, otherwise 5 blocks
        // from the smoothed player position at the displayed angle.
        double px = foolFixedWorldPosition && foolFixedInitialized ? foolFixedDisplayX : baseX - Math.sin(angle) * radius;
        double py = foolFixedWorldPosition && foolFixedInitialized ? foolFixedDisplayY : baseY + 0.25D;
        double pz = foolFixedWorldPosition && foolFixedInitialized ? foolFixedDisplayZ : baseZ + Math.cos(angle) * radius;

        if (raw.startsWith("craven_free")) {
            double bob = Math.sin(now * 0.16D) * 0.08D;
            double liftT = Mth.m_14036_((elapsed - 10.0F) / 105.0F, 0.0F, 1.0F);
            // The release sprite rises from 10 ticks in, reaching 185 blocks at elapsed 115 along
            // a cubic curve. For example, elapsed 62.5 gives liftT 0.5 and a lift of 0.125 * 2 *
            // 185, about 46.25.
            double lift = liftT * liftT * liftT * (3.0D - 2.0D * liftT) * 185.0D;
            renderBillboard(event, tex("craven_free"), px, py + bob + lift, pz, 2.75D, 4.15D, 1.0F, 1.0F, 1.0F, 0.98F, true);
            if (raw.contains("with_fool")) {
                renderFoolCompanion(event, baseX, baseY, baseZ, angle, madness, now);
            }
            return;
        }

        if (raw.startsWith("craven_snap")) {
            renderBillboard(event, tex("craven_snap"), px, py, pz, 3.65D, 4.05D, 1.0F, 0.86F, 0.86F, 0.99F, true);
            // Neck blood spawns from 2.86 above the sprite base, tapering and stopping after
            // elapsed 40.
            spawnCravenNeckBlood(px, py + 2.86D, pz, elapsed);
            if (raw.contains("with_fool")) {
                renderFoolCompanion(event, baseX, baseY, baseZ, angle, madness, now);
            }
            return;
        }

        if (raw.startsWith("craven_chase")) {
            double flicker = (now / 3L) % 2L == 0L ? 0.0D : 0.045D;
            renderBillboard(event, tex("craven_snap"), px, py + flicker, pz, 3.65D, 4.05D, 1.0F, 0.84F, 0.84F, 0.99F, true);
            // In chase, the blood gets a fake elapsed time of 18 to 37 that cycles with the tick,
            // so it keeps spurting at the mid-stage rate.
            spawnCravenNeckBlood(px, py + 2.86D, pz, 18.0F + Math.floorMod(now, 20L));
            if (raw.contains("with_fool")) {
                renderFoolCompanion(event, baseX, baseY, baseZ, angle, madness, now);
            }
            return;
        }

        // The angle from the player to the sprite uses the orbit convention in reverse. The
        // indicator then sits 2.55 blocks from the player on the opposite side, at 1.45 height.
        double toCravenAngle = normalize(Math.atan2(-(px - baseX), pz - baseZ));
        double opposite = normalize(toCravenAngle + Math.PI);
        double ix = baseX - Math.sin(opposite) * 2.55D;
        double iz = baseZ + Math.cos(opposite) * 2.55D;

        float indicatorRed = 0.58F + madness * 0.42F;
        float indicatorGb = 0.92F - madness * 0.70F;
        renderBillboard(event, tex("craven_shackle_indicate"), ix, baseY + 1.45D, iz, 0.28D + madness * 0.06D, 0.28D + madness * 0.06D, indicatorRed, indicatorGb, indicatorGb, 0.94F, true);

        // For 28 ticks after a flash the sprite is untinted and more transparent.
        boolean flashedRecently = now - lastFlashTick <= 28L;
        double pulse = Math.sin((now + event.getPartialTick()) * (0.13D + madness * 0.12D)) * (0.018D + madness * 0.035D);
        // Rage starts once madness passes 0.35. For example, madness 0.675 gives rage 0.5, and
        // redFlash then throbs with a fast sine.
        float rage = Mth.m_14036_((madness - 0.35F) / 0.65F, 0.0F, 1.0F);
        float redFlash = rage * (0.22F + (float) ((Math.sin((now + event.getPartialTick()) * 1.10D) + 1.0D) * 0.24D));
        float greenBlue = flashedRecently ? 1.0F : 1.0F - madness * (0.52F + redFlash * 0.65F);
        float alpha = flashedRecently ? 0.68F : 0.96F;
        renderBillboard(event, tex("craven"), px, py + pulse, pz, 4.10D + madness * 0.18D, 4.10D + madness * 0.10D, 1.0F, greenBlue, greenBlue, alpha, true);

        // A slightly larger red copy of the same sprite is layered over the craven while redFlash
        // is above 0.02, with alpha capped at 0.55.
        if (redFlash > 0.02F) {
            double width = 4.24D + madness * 0.22D + redFlash * 0.22D;
            double height = 4.20D + madness * 0.14D + redFlash * 0.15D;
            renderBillboard(event, tex("craven"), px, py + pulse, pz, width, height, 1.0F, 0.05F, 0.04F, Math.min(0.55F, redFlash), true);
        }

        if (raw.contains("with_fool")) {
            renderFoolCompanion(event, baseX, baseY, baseZ, angle, madness, now);
        }
    }
    /**
     * Draws a translucent fool sprite 5.45 blocks from the player, rotated 2.36 radians from the
     * craven's angle, with a small bob. Its tint darkens with madness and its alpha is kept within
     * 0.58..0.80.
     */
    private static void renderFoolCompanion(RenderLevelStageEvent event, double baseX, double baseY, double baseZ, double cravenAngle, float madness, long now) {
        double angle = normalize(cravenAngle + 2.36D);
        double radius = 5.45D;
        double px = baseX - Math.sin(angle) * radius;
        double py = baseY + 0.25D + Math.sin(now * 0.17D + 2.1D) * 0.035D;
        double pz = baseZ + Math.cos(angle) * radius;
        float alpha = 0.70F + (float) Math.sin(now * 0.11D) * 0.06F;
        float tint = 0.92F - madness * 0.18F;
        renderBillboard(event, tex("fool"), px, py, pz, 1.62D, 3.28D, 1.0F, tint, tint, Mth.m_14036_(alpha, 0.58F, 0.80F), true);
    }

    /**
     * Spawns upward neck blood for a snapped craven: 10 particles before elapsed 18, 7 before 32
     * and 4 after, none past 40. Speeds drop after elapsed 20 and 24.
     */
    private static void spawnCravenNeckBlood(double x, double y, double z, float elapsed) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || elapsed > 40.0F) return;
        long tick = ClientRPGData.serverGameTime;
        int count = elapsed < 18.0F ? 10 : (elapsed < 32.0F ? 7 : 4);
        Random random = new Random((long) (x * 61.0D + z * 109.0D) ^ tick * 341873128712L);
        for (int i = 0; i < count; i++) {
            double ox = (random.nextDouble() - 0.5D) * 0.16D;
            double oz = (random.nextDouble() - 0.5D) * 0.16D;
            double vx = (random.nextDouble() - 0.5D) * (elapsed < 20.0F ? 0.20D : 0.12D);
            double vy = elapsed < 24.0F ? 0.52D + random.nextDouble() * 0.68D : 0.16D + random.nextDouble() * 0.30D;
            double vz = (random.nextDouble() - 0.5D) * (elapsed < 20.0F ? 0.20D : 0.12D);
            minecraft.f_91073_.m_7106_(ModParticles.FOOL_BLOOD_SPRAY.get(), x + ox, y, z + oz, vx, vy, vz);
        }
    }

    /**
     * Draws the fool ordeal. Warn, free, snap and chase stages use the pinned position when it is
     * available, while the default stage orbits the player with an indicator on the opposite side
     * and plays a throttled sound while the angle is still moving.
     */
    private static void renderFool(RenderLevelStageEvent event, Player player, String raw) {
        long now = ClientRPGData.serverGameTime;
        long remaining = Math.max(0L, ClientRPGData.sinnedOrdealUntil - now);

        updateDisplayedFoolAngle(now);
        updateFixedDisplayPosition();
        // In chase the pinned sprite jumps straight to the server target, overriding the easing
        // just applied by updateFixedDisplayPosition.
        if (raw.startsWith("fool_chase") && foolFixedWorldPosition && foolFixedInitialized) {
            foolFixedDisplayX = foolFixedTargetX;
            foolFixedDisplayY = foolFixedTargetY;
            foolFixedDisplayZ = foolFixedTargetZ;
        }
        double angle = foolDisplayAngle;

        double baseX = smoothX(event, player);
        double baseY = smoothY(event, player);
        double baseZ = smoothZ(event, player);
        // These four stages prefer the pinned point, and fall back to the orbit spot until the
        // pinned display has been seeded.
        boolean fixedStage = raw.startsWith("fool_warn") || raw.startsWith("fool_free") || raw.startsWith("fool_snap") || raw.startsWith("fool_chase");
        double radius = 5.0D;
        double px = fixedStage && foolFixedInitialized ? foolFixedDisplayX : baseX - Math.sin(angle) * radius;
        double py = fixedStage && foolFixedInitialized ? foolFixedDisplayY : baseY + 0.25D;
        double pz = fixedStage && foolFixedInitialized ? foolFixedDisplayZ : baseZ + Math.cos(angle) * radius;

        if (!fixedStage) {
            double opposite = normalize(angle + Math.PI);
            double ix = baseX - Math.sin(opposite) * 2.55D;
            double iz = baseZ + Math.cos(opposite) * 2.55D;
            renderBillboard(event, tex("fool_indicator"), ix, baseY + 1.45D, iz, 0.24D, 0.16D, 1.0F, 1.0F, 1.0F, 0.92F, true);
        }

        // The warning lasts 80 ticks. foolTimerPulse picks the ticks that flash red and swell, and
        // the flashes get redder and larger as elapsed nears 80.
        if (raw.startsWith("fool_warn")) {
            float total = 80.0F;
            float elapsed = Mth.m_14036_(total - remaining, 0.0F, total);
            float danger = Mth.m_14036_(elapsed / total, 0.0F, 1.0F);
            boolean pulseRed = foolTimerPulse((int) elapsed);
            float greenBlue = pulseRed ? 0.18F - danger * 0.10F : 1.0F;
            double pulseScale = pulseRed ? 0.08D + danger * 0.12D : 0.0D;
            renderBillboard(event, tex("fool"), px, py, pz, 1.85D + pulseScale, 3.75D + pulseScale, 1.0F, greenBlue, greenBlue, 0.99F, true);
            return;
        }

        if (raw.startsWith("fool_free")) {
            float total = 120.0F;
            float elapsed = Mth.m_14036_(total - remaining, 0.0F, total);
            double bob = Math.sin(now * 0.16D) * 0.08D;
            double liftT = Mth.m_14036_((elapsed - 10.0F) / 105.0F, 0.0F, 1.0F);
            double lift = liftT * liftT * liftT * (3.0D - 2.0D * liftT) * 185.0D;
            renderBillboard(event, tex("fool_free"), px, py + bob + lift, pz, 1.75D, 3.25D, 1.0F, 1.0F, 1.0F, 0.98F, true);
            // The dropped shackle falls quadratically from elapsed 1 and reaches 60 blocks below
            // after 20 more ticks. For example, elapsed 11 gives 0.25 * 60 = 15. It stops drawing
            // at elapsed 74.
            if (elapsed < 74.0F) {
                double held = Math.max(0.0D, elapsed - 1.0D);
                double shackleDropT = Mth.m_14008_(held / 20.0D, 0.0D, 1.0D);
                double shackleDrop = shackleDropT * shackleDropT * 60.0D;
                renderBillboard(event, tex("fool_shackle"), px, py - 0.18D - shackleDrop, pz, 1.85D, 2.80D, 1.0F, 1.0F, 1.0F, 0.94F, true);
            }
            return;
        }

        // The snap stage lasts 35 ticks. The sprite switches from the snap image to the body image
        // at elapsed 18, and the shackle falls 55 blocks over 18 ticks.
        if (raw.startsWith("fool_snap")) {
            float total = 35.0F;
            float elapsed = Mth.m_14036_(total - remaining, 0.0F, total);
            if (elapsed < 18.0F) {
                renderBillboard(event, tex("fool_snap"), px, py, pz, 1.78D, 3.55D, 1.0F, 1.0F, 1.0F, 0.99F, true);
            } else {
                renderBillboard(event, tex("fool_body"), px, py, pz, 1.55D, 2.95D, 1.0F, 1.0F, 1.0F, 0.99F, true);
            }
            spawnFoolNeckBlood(px, py + 2.62D, pz, elapsed);
            if (elapsed < 35.0F) {
                double held = Math.max(0.0D, elapsed - 1.0D);
                double shackleDropT = Mth.m_14008_(held / 18.0D, 0.0D, 1.0D);
                double shackleDrop = shackleDropT * shackleDropT * 55.0D;
                renderBillboard(event, tex("fool_shackle"), px, py - 0.35D - shackleDrop, pz, 1.90D, 2.90D, 1.0F, 1.0F, 1.0F, 0.96F, true);
            }
            return;
        }

        if (raw.startsWith("fool_chase")) {
            // Chase bobs 0.035 up and down every 4 ticks.
            double flicker = (now / 4L) % 2L == 0L ? 0.0D : 0.035D;
            renderBillboard(event, tex("fool_body"), px, py + flicker, pz, 1.55D, 2.95D, 1.0F, 1.0F, 1.0F, 0.99F, true);
            return;
        }

        // Default orbit stage: the sprite dims for 10 ticks after a flash and wiggles slowly.
        boolean flashedRecently = now - lastFlashTick < 10L;
        double angleDelta = Math.abs(normalize(foolTargetAngle - foolDisplayAngle));
        // The move sound plays while the displayed angle is still more than 0.02 radians from the
        // target, at most once per 10 ticks.
        if (angleDelta > 0.020D && now - lastFoolWorldMoveSoundTick >= 10L) {
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_FOOL_MOVE.get(), 1.0F, 2.80F));
            lastFoolWorldMoveSoundTick = now;
        }
        double wiggleY = Math.sin(now * 0.18D) * 0.035D;
        float alpha = flashedRecently ? 0.72F : 0.99F;
        renderBillboard(event, tex("fool"), px, py + wiggleY, pz, 1.85D, 3.75D, 1.0F, 1.0F, 1.0F, alpha, true);
    }
    /**
     * Spawns neck blood for a snapped fool in three phases: sideways spurts before elapsed 18,
     * strong upward jets before 29, then slow downward drips, and none past 34.
     */
    private static void spawnFoolNeckBlood(double x, double y, double z, float elapsed) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || elapsed > 34.0F) return;
        long tick = ClientRPGData.serverGameTime;
        int count;
        if (elapsed < 18.0F) {
            count = 7;
        } else if (elapsed < 29.0F) {
            count = 9;
        } else {
            count = 4;
        }
        Random random = new Random((long) (x * 31.0D + z * 73.0D) ^ tick * 341873128712L);
        for (int i = 0; i < count; i++) {
            double ox = (random.nextDouble() - 0.5D) * 0.18D;
            double oz = (random.nextDouble() - 0.5D) * 0.18D;
            double vx;
            double vy;
            double vz;
            if (elapsed < 18.0F) {
                double side = random.nextBoolean() ? 1.0D : -1.0D;
                vx = side * (0.16D + random.nextDouble() * 0.24D);
                vy = 0.010D + random.nextDouble() * 0.06D;
                vz = (random.nextDouble() - 0.5D) * 0.12D;
            } else if (elapsed < 29.0F) {
                vx = (random.nextDouble() - 0.5D) * 0.22D;
                vy = 0.42D + random.nextDouble() * 0.58D;
                vz = (random.nextDouble() - 0.5D) * 0.22D;
            } else {
                vx = (random.nextDouble() - 0.5D) * 0.09D;
                vy = -0.11D - random.nextDouble() * 0.28D;
                vz = (random.nextDouble() - 0.5D) * 0.09D;
            }
            minecraft.f_91073_.m_7106_(ModParticles.FOOL_BLOOD_SPRAY.get(), x + ox, y, z + oz, vx, vy, vz);
        }
    }

    /**
     * Returns true when the tick is within 3 of one of the listed pulse ticks, or within 2 from 66
     * on. For example, 15 matches 14 but 8 matches nothing.
     */
    private static boolean foolTimerPulse(int tick) {
        int[] pulses = new int[]{2, 14, 25, 36, 47, 58, 66, 70, 73, 76, 78};
        for (int pulse : pulses) {
            int width = pulse >= 66 ? 2 : 3;
            if (Math.abs(tick - pulse) <= width) return true;
        }
        return false;
    }
    /**
     * Moves the pinned display point a fraction of the way to the target each frame. The fraction
     * grows with distance, so far jumps close faster.
     */
    private static void updateFixedDisplayPosition() {
        if (!foolFixedWorldPosition || !foolFixedInitialized) return;

        double dx = foolFixedTargetX - foolFixedDisplayX;
        double dy = foolFixedTargetY - foolFixedDisplayY;
        double dz = foolFixedTargetZ - foolFixedDisplayZ;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // The fraction is 0.20 + 0.028 per block, kept within 0.22..0.38. For example, 1 block
        // gives 0.228 and 10 blocks gives 0.38.
        double factor = Mth.m_14008_(0.20D + distance * 0.028D, 0.22D, 0.38D);

        foolFixedDisplayX += dx * factor;
        foolFixedDisplayY += dy * factor;
        foolFixedDisplayZ += dz * factor;
    }
    /**
     * Advances the displayed orbit angle. During a jump it follows an eased curve from start to
     * end over FOOL_JUMP_TICKS. Otherwise it steps toward the target by 18% of the gap, at most
     * 0.036 radians per call.
     */
    private static void updateDisplayedFoolAngle(long now) {
        if (foolJumpStartTick >= 0L && now - foolJumpStartTick <= FOOL_JUMP_TICKS) {
            double t = Mth.m_14008_((now - foolJumpStartTick) / (double) FOOL_JUMP_TICKS, 0.0D, 1.0D);

            double eased;
            // The easing is quadratic for the first 18% of time to 0.12, linear through the middle
            // to 0.88, and quadratic out to 1. It is continuous, with t 0.5 giving exactly 0.5.
            if (t < 0.18D) {
                double u = t / 0.18D;
                eased = 0.12D * u * u;
            } else if (t > 0.82D) {
                double u = (t - 0.82D) / 0.18D;
                eased = 0.88D + 0.12D * (1.0D - (1.0D - u) * (1.0D - u));
            } else {
                eased = 0.12D + (t - 0.18D) * 1.1875D;
            }

            // Wrapping the difference makes the jump take the shorter way around. For example,
            // from 3.0 to -3.0 it moves about 0.283 radians, not 6.
            double delta = normalize(foolJumpEndAngle - foolJumpStartAngle);
            foolDisplayAngle = normalize(foolJumpStartAngle + delta * eased);
            return;
        }

        // Once the jump window has passed, the jump is cleared so the target-following branch
        // takes over.
        foolJumpStartTick = -999L;

        double delta = normalize(foolTargetAngle - foolDisplayAngle);
        // A 1.0-radian gap moves 0.036 per call, and a 0.1 gap moves 0.018.
        double step = Mth.m_14008_(delta * 0.18D, -0.036D, 0.036D);
        foolDisplayAngle = normalize(foolDisplayAngle + step);
    }

    /**
     * Returns true when the local player's look direction is within a cone, dot product at least
     * 0.94 (about 20 degrees), of the orbit point 5 blocks away at the displayed angle and 1.3
     * above the feet.
     */
    private static boolean clientLookingAtFool() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return false;

        Player player = minecraft.f_91074_;

        double px = player.m_20185_() - Math.sin(foolDisplayAngle) * 5.0D;
        double py = player.m_20186_() + 1.3D;
        double pz = player.m_20189_() + Math.cos(foolDisplayAngle) * 5.0D;

        Vec3 toFool = new Vec3(px, py, pz).m_82546_(player.m_146892_()).m_82541_();
        Vec3 look = player.m_20154_().m_82541_();

        return look.m_82526_(toFool) >= 0.94D;
    }

    /**
     * Seeds every angle field with the same value, so no jump or drift runs right after a reset.
     * It also clears pinned placement and chase history. A null player uses PI.
     */
    private static void resetFoolOrbit(Player player) {
        // Start behind the player.
        double behind = player == null
                ? Math.PI
                : normalize(lookAngle(player) + Math.PI);

        foolDisplayAngle = behind;
        foolTargetAngle = behind;
        foolJumpStartAngle = behind;
        foolJumpEndAngle = behind;
        foolJumpStartTick = -999L;
        foolAngleInitialized = true;

        lastServerFoolFlashCount = 0;
        lastServerFoolStateTick = -1L;
        foolFixedWorldPosition = false;
        foolFixedInitialized = false;
        lastFoolChaseTargetX = Double.NaN;
        lastFoolChaseTargetY = Double.NaN;
        lastFoolChaseTargetZ = Double.NaN;
        foolChaseSoundStep = 0;
    }

    /**
     * Converts the look direction into the orbit angle convention. Looking toward +Z gives 0, so
     * angle + PI puts the sprite at -Z, behind the player.
     */
    private static double lookAngle(Player player) {
        Vec3 look = player.m_20154_();
        return normalize(Math.atan2(-look.f_82479_, look.f_82481_));
    }
    /**
     * Uses the event's partial tick with two of the player's X values so orbit positions follow
     * the rendered player between ticks. smoothY and smoothZ do the same for the other axes.
     */
    private static double smoothX(RenderLevelStageEvent event, Player player) {
        return Mth.m_14139_(event.getPartialTick(), player.f_19854_, player.m_20185_());
    }

    private static double smoothY(RenderLevelStageEvent event, Player player) {
        return Mth.m_14139_(event.getPartialTick(), player.f_19855_, player.m_20186_());
    }

    private static double smoothZ(RenderLevelStageEvent event, Player player) {
        return Mth.m_14139_(event.getPartialTick(), player.f_19856_, player.m_20189_());
    }

    /**
     * Wraps an angle into -PI..PI by whole turns. For example, 4.0 becomes about -2.283 and -4.0
     * becomes about 2.283.
     */
    private static double normalize(double radians) {
        while (radians > Math.PI) radians -= Math.PI * 2.0D;
        while (radians < -Math.PI) radians += Math.PI * 2.0D;
        return radians;
    }

    /**
     * Returns a {u, v, width, height} pixel rectangle on the skin sheet for a part: the head
     * rectangle for type 1, one of two leg rectangles for type 2, and one of two arm rectangles
     * otherwise.
     */
    private static int[] executionSkinUv(int partIndex, int type) {
        if (type == 1) return new int[]{8, 8, 8, 8};
        if (type == 2) return partIndex == 1 ? new int[]{4, 20, 4, 12} : new int[]{20, 52, 4, 12};
        return partIndex == 0 ? new int[]{36, 52, 4, 12} : new int[]{44, 20, 4, 12};
    }

    /**
     * A rectangle on the 64x64 skin sheet in pixels: u and v are its corner, and w and h its size.
     */
    private static final class SkinFaceUv {
        final int u;
        final int v;
        final int w;
        final int h;

        SkinFaceUv(int u, int v, int w, int h) {
            this.u = u;
            this.v = v;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * The six face rectangles for one skin cuboid, consumed by renderSkinCuboidMapped in this
     * fixed face order.
     */
    private static final class SkinCuboidUv {
        final SkinFaceUv front;
        final SkinFaceUv back;
        final SkinFaceUv left;
        final SkinFaceUv right;
        final SkinFaceUv top;
        final SkinFaceUv bottom;

        SkinCuboidUv(SkinFaceUv front, SkinFaceUv back, SkinFaceUv left, SkinFaceUv right, SkinFaceUv top, SkinFaceUv bottom) {
            this.front = front;
            this.back = back;
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }
    }

    /**
     * Part ids shared by skinBaseUv, skinOverlayUv and the skinKinds array in
     * renderSinnedExecution.
     */
    private static final int SKIN_HEAD = 0;
    private static final int SKIN_BODY = 1;
    private static final int SKIN_RIGHT_ARM = 2;
    private static final int SKIN_LEFT_ARM = 3;
    private static final int SKIN_RIGHT_LEG = 4;
    private static final int SKIN_LEFT_LEG = 5;

    /**
     * Draws a skin part as its base cuboid, then a slightly larger overlay cuboid from the
     * second-layer rectangles when one exists. The head grows by 0.070, the body by 0.036 and the
     * limbs by 0.030.
     */
    private static void renderPlayerSkinPart(RenderLevelStageEvent event, ResourceLocation texture, Vec3 center, Vec3 axisX, Vec3 axisY, Vec3 axisZ, double width, double height, double depth, float alpha, int skinPart, boolean slimArms, boolean throughBlocks) {
        renderSkinCuboidMapped(event, texture, center, axisX, axisY, axisZ, width, height, depth, alpha, skinBaseUv(skinPart, slimArms), throughBlocks);
        SkinCuboidUv overlay = skinOverlayUv(skinPart, slimArms);
        if (overlay != null) {
            double inflate = skinPart == SKIN_HEAD ? 0.070D : (skinPart == SKIN_BODY ? 0.036D : 0.030D);
            renderSkinCuboidMapped(event, texture, center, axisX, axisY, axisZ, width + inflate, height + inflate, depth + inflate, alpha, overlay, throughBlocks);
        }
    }

    /**
     * Maps a part id to its six base-layer face rectangles.
     */
    private static SkinCuboidUv skinBaseUv(int skinPart, boolean slimArms) {
        return switch (skinPart) {
            case SKIN_HEAD -> new SkinCuboidUv(
                    new SkinFaceUv(8, 8, 8, 8), new SkinFaceUv(24, 8, 8, 8),
                    new SkinFaceUv(0, 8, 8, 8), new SkinFaceUv(16, 8, 8, 8),
                    new SkinFaceUv(8, 0, 8, 8), new SkinFaceUv(16, 0, 8, 8)
            );
            case SKIN_BODY -> new SkinCuboidUv(
                    new SkinFaceUv(20, 20, 8, 12), new SkinFaceUv(32, 20, 8, 12),
                    new SkinFaceUv(16, 20, 4, 12), new SkinFaceUv(28, 20, 4, 12),
                    new SkinFaceUv(20, 16, 8, 4), new SkinFaceUv(28, 16, 8, 4)
            );
            // Slim arms use 3-pixel-wide front, back, top and bottom faces instead of 4.
            case SKIN_RIGHT_ARM -> slimArms
                    ? new SkinCuboidUv(new SkinFaceUv(44, 20, 3, 12), new SkinFaceUv(51, 20, 3, 12), new SkinFaceUv(40, 20, 4, 12), new SkinFaceUv(47, 20, 4, 12), new SkinFaceUv(44, 16, 3, 4), new SkinFaceUv(47, 16, 3, 4))
                    : new SkinCuboidUv(new SkinFaceUv(44, 20, 4, 12), new SkinFaceUv(52, 20, 4, 12), new SkinFaceUv(40, 20, 4, 12), new SkinFaceUv(48, 20, 4, 12), new SkinFaceUv(44, 16, 4, 4), new SkinFaceUv(48, 16, 4, 4));
            case SKIN_LEFT_ARM -> slimArms
                    ? new SkinCuboidUv(new SkinFaceUv(36, 52, 3, 12), new SkinFaceUv(43, 52, 3, 12), new SkinFaceUv(32, 52, 4, 12), new SkinFaceUv(39, 52, 4, 12), new SkinFaceUv(36, 48, 3, 4), new SkinFaceUv(39, 48, 3, 4))
                    : new SkinCuboidUv(new SkinFaceUv(36, 52, 4, 12), new SkinFaceUv(44, 52, 4, 12), new SkinFaceUv(32, 52, 4, 12), new SkinFaceUv(40, 52, 4, 12), new SkinFaceUv(36, 48, 4, 4), new SkinFaceUv(40, 48, 4, 4));
            case SKIN_RIGHT_LEG -> new SkinCuboidUv(
                    new SkinFaceUv(4, 20, 4, 12), new SkinFaceUv(12, 20, 4, 12),
                    new SkinFaceUv(0, 20, 4, 12), new SkinFaceUv(8, 20, 4, 12),
                    new SkinFaceUv(4, 16, 4, 4), new SkinFaceUv(8, 16, 4, 4)
            );
            case SKIN_LEFT_LEG -> new SkinCuboidUv(
                    new SkinFaceUv(20, 52, 4, 12), new SkinFaceUv(28, 52, 4, 12),
                    new SkinFaceUv(16, 52, 4, 12), new SkinFaceUv(24, 52, 4, 12),
                    new SkinFaceUv(20, 48, 4, 4), new SkinFaceUv(24, 48, 4, 4)
            );
            // Unknown part ids fall back to the body mapping.
            default -> skinBaseUv(SKIN_BODY, slimArms);
        };
    }

    /**
     * The same mapping for the outer layer. An unknown id returns null, and the caller then draws
     * no overlay.
     */
    private static SkinCuboidUv skinOverlayUv(int skinPart, boolean slimArms) {
        return switch (skinPart) {
            case SKIN_HEAD -> new SkinCuboidUv(
                    new SkinFaceUv(40, 8, 8, 8), new SkinFaceUv(56, 8, 8, 8),
                    new SkinFaceUv(32, 8, 8, 8), new SkinFaceUv(48, 8, 8, 8),
                    new SkinFaceUv(40, 0, 8, 8), new SkinFaceUv(48, 0, 8, 8)
            );
            case SKIN_BODY -> new SkinCuboidUv(
                    new SkinFaceUv(20, 36, 8, 12), new SkinFaceUv(32, 36, 8, 12),
                    new SkinFaceUv(16, 36, 4, 12), new SkinFaceUv(28, 36, 4, 12),
                    new SkinFaceUv(20, 32, 8, 4), new SkinFaceUv(28, 32, 8, 4)
            );
            case SKIN_RIGHT_ARM -> slimArms
                    ? new SkinCuboidUv(new SkinFaceUv(44, 36, 3, 12), new SkinFaceUv(51, 36, 3, 12), new SkinFaceUv(40, 36, 4, 12), new SkinFaceUv(47, 36, 4, 12), new SkinFaceUv(44, 32, 3, 4), new SkinFaceUv(47, 32, 3, 4))
                    : new SkinCuboidUv(new SkinFaceUv(44, 36, 4, 12), new SkinFaceUv(52, 36, 4, 12), new SkinFaceUv(40, 36, 4, 12), new SkinFaceUv(48, 36, 4, 12), new SkinFaceUv(44, 32, 4, 4), new SkinFaceUv(48, 32, 4, 4));
            case SKIN_LEFT_ARM -> slimArms
                    ? new SkinCuboidUv(new SkinFaceUv(52, 52, 3, 12), new SkinFaceUv(59, 52, 3, 12), new SkinFaceUv(48, 52, 4, 12), new SkinFaceUv(55, 52, 4, 12), new SkinFaceUv(52, 48, 3, 4), new SkinFaceUv(55, 48, 3, 4))
                    : new SkinCuboidUv(new SkinFaceUv(52, 52, 4, 12), new SkinFaceUv(60, 52, 4, 12), new SkinFaceUv(48, 52, 4, 12), new SkinFaceUv(56, 52, 4, 12), new SkinFaceUv(52, 48, 4, 4), new SkinFaceUv(56, 48, 4, 4));
            case SKIN_RIGHT_LEG -> new SkinCuboidUv(
                    new SkinFaceUv(4, 36, 4, 12), new SkinFaceUv(12, 36, 4, 12),
                    new SkinFaceUv(0, 36, 4, 12), new SkinFaceUv(8, 36, 4, 12),
                    new SkinFaceUv(4, 32, 4, 4), new SkinFaceUv(8, 32, 4, 4)
            );
            case SKIN_LEFT_LEG -> new SkinCuboidUv(
                    new SkinFaceUv(4, 52, 4, 12), new SkinFaceUv(12, 52, 4, 12),
                    new SkinFaceUv(0, 52, 4, 12), new SkinFaceUv(8, 52, 4, 12),
                    new SkinFaceUv(4, 48, 4, 4), new SkinFaceUv(8, 48, 4, 4)
            );
            default -> null;
        };
    }

    /**
     * Draws a textured box centered at center along three given axes, with each face taking its
     * own rectangle from uv. Each axis falls back to a world axis when it is degenerate.
     */
    private static void renderSkinCuboidMapped(RenderLevelStageEvent event, ResourceLocation texture, Vec3 center, Vec3 axisX, Vec3 axisY, Vec3 axisZ, double width, double height, double depth, float alpha, SkinCuboidUv uv, boolean throughBlocks) {
        PoseStack pose = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();

        Vec3 x = normalizeOr(axisX, new Vec3(1.0D, 0.0D, 0.0D)).m_82490_(width * 0.5D);
        Vec3 y = normalizeOr(axisY, new Vec3(0.0D, 1.0D, 0.0D)).m_82490_(height * 0.5D);
        Vec3 z = normalizeOr(axisZ, new Vec3(0.0D, 0.0D, 1.0D)).m_82490_(depth * 0.5D);

        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        if (throughBlocks) {
            RenderSystem.disableDepthTest();
        } else {
            RenderSystem.enableDepthTest();
        }
        // Unlike the other helpers, depth writes stay on when the box is depth-tested, so body
        // parts drawn later are hidden behind earlier ones.
        RenderSystem.depthMask(!throughBlocks);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);

        Matrix4f matrix = pose.m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);

        // Corner pNNN sits at center plus or minus x, y and z, with each digit 0 for minus and 1
        // for plus along x, y, z.
        Vec3 p000 = center.m_82546_(x).m_82546_(y).m_82546_(z);
        Vec3 p001 = center.m_82546_(x).m_82546_(y).m_82549_(z);
        Vec3 p010 = center.m_82546_(x).m_82549_(y).m_82546_(z);
        Vec3 p011 = center.m_82546_(x).m_82549_(y).m_82549_(z);
        Vec3 p100 = center.m_82549_(x).m_82546_(y).m_82546_(z);
        Vec3 p101 = center.m_82549_(x).m_82546_(y).m_82549_(z);
        Vec3 p110 = center.m_82549_(x).m_82549_(y).m_82546_(z);
        Vec3 p111 = center.m_82549_(x).m_82549_(y).m_82549_(z);

        // The faces are: front at +z, back at -z, left at -x, right at +x, top at +y and bottom at
        // -y.
        texturedFace(buffer, matrix, p001, p101, p111, p011, uv.front);
        texturedFace(buffer, matrix, p100, p000, p010, p110, uv.back);
        texturedFace(buffer, matrix, p000, p001, p011, p010, uv.left);
        texturedFace(buffer, matrix, p101, p100, p110, p111, uv.right);
        texturedFace(buffer, matrix, p010, p011, p111, p110, uv.top);
        texturedFace(buffer, matrix, p000, p100, p101, p001, uv.bottom);

        BufferUploader.m_231202_(buffer.m_231175_());

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        if (throughBlocks) RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();

        pose.m_85849_();
    }

    /**
     * Pixel rectangles are divided by 64 to get texture coordinates. The head front at (8,8,8,8)
     * gives u 0.125..0.25. The bottom vertices take v1, so the image stays upright.
     */
    private static void texturedFace(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, SkinFaceUv uv) {
        float u0 = uv.u / 64.0F;
        float v0 = uv.v / 64.0F;
        float u1 = (uv.u + uv.w) / 64.0F;
        float v1 = (uv.v + uv.h) / 64.0F;
        texturedFace(buffer, matrix, a, b, c, d, u0, v1, u1, v0);
    }

    /**
     * Returns a unit vector perpendicular to axisY, trying preferredRight first, then +Z, and
     * finally returning +X outright.
     */
    private static Vec3 safePerpendicular(Vec3 preferredRight, Vec3 axisY) {
        Vec3 z = preferredRight.m_82537_(axisY);
        if (z.m_82556_() < 0.0001D) {
            z = new Vec3(0.0D, 0.0D, 1.0D).m_82537_(axisY);
        }
        if (z.m_82556_() < 0.0001D) {
            z = new Vec3(1.0D, 0.0D, 0.0D);
        }
        return z.m_82541_();
    }

    /**
     * Removes from `preferred` its component along the axis and normalizes the rest. When that is
     * near zero, it uses +Y (or +X for a near-vertical axis) the same way.
     */
    private static Vec3 perpendicularAxis(Vec3 preferred, Vec3 axis) {
        Vec3 normalizedAxis = normalizeOr(axis, new Vec3(0.0D, 1.0D, 0.0D));
        Vec3 projected = preferred.m_82546_(normalizedAxis.m_82490_(preferred.m_82526_(normalizedAxis)));
        if (projected.m_82556_() < 0.0001D) {
            Vec3 fallback = Math.abs(normalizedAxis.f_82480_) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
            projected = fallback.m_82546_(normalizedAxis.m_82490_(fallback.m_82526_(normalizedAxis)));
        }
        return normalizeOr(projected, new Vec3(1.0D, 0.0D, 0.0D));
    }
    /**
     * Draws a chain from start to end as links along a sagging quadratic curve. Each link is an
     * outer and inner cuboid, every other link turned a quarter turn. More tension means less sag,
     * thicker links and a lighter color.
     */
    private static void renderExecutionChain(RenderLevelStageEvent event, Vec3 start, Vec3 end, float alpha, int seed, float tension) {
        if (alpha <= 0.01F) return;
        Vec3 span = end.m_82546_(start);
        double distance = span.m_82553_();
        if (distance < 0.08D) return;

        // Roughly one link per 0.16 blocks, kept between 7 and 34. For example, a 2-block chain
        // gets 12 links.
        int segments = Mth.m_14045_((int) (distance / 0.16D), 7, 34);
        Vec3 mid = start.m_82549_(end).m_82490_(0.5D);
        // The sag pulls the curve's control point down by up to 0.42 at zero tension and none at
        // full tension.
        double sag = (1.0D - Mth.m_14036_(tension, 0.0F, 1.0F)) * 0.42D;
        Vec3 control = mid.m_82520_(0.0D, -sag, 0.0D);

        for (int i = 0; i < segments; i++) {
            // Links span from 0.18 to 0.82 of each slice, which leaves small gaps between them.
            double a = (i + 0.18D) / segments;
            double b = (i + 0.82D) / segments;
            Vec3 p0 = bezier(start, control, end, a);
            Vec3 p1 = bezier(start, control, end, b);
            Vec3 dir = p1.m_82546_(p0);
            if (dir.m_82556_() < 0.0001D) continue;
            dir = dir.m_82541_();

            Vec3 lateral = dir.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
            if (lateral.m_82556_() < 0.0001D) lateral = dir.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
            lateral = lateral.m_82541_();
            Vec3 normal = lateral.m_82537_(dir).m_82541_();
            // Swapping lateral and normal on alternate links, with the seed shifting which ones,
            // makes neighbouring links interlock.
            if (((i + seed) & 1) == 0) {
                Vec3 swap = lateral;
                lateral = normal;
                normal = swap.m_82490_(-1.0D);
            }

            Vec3 center = p0.m_82549_(p1).m_82490_(0.5D);
            double linkWidth = 0.042D + 0.012D * tension;
            double linkLength = Math.max(0.095D, distance / segments * 0.86D);
            double linkDepth = 0.034D;
            float heat = Mth.m_14036_(tension, 0.0F, 1.0F);
            renderColorCuboid(event, center, lateral, dir, normal, linkWidth, linkLength, linkDepth, 0.055F + heat * 0.20F, 0.050F + heat * 0.045F, 0.058F + heat * 0.045F, alpha, false);
            renderColorCuboid(event, center, normal, dir, lateral, linkWidth * 0.72D, linkLength * 0.58D, linkDepth * 0.72D, 0.035F + heat * 0.16F, 0.032F + heat * 0.040F, 0.036F + heat * 0.040F, alpha * 0.82F, false);
        }
    }

    /**
     * Quadratic Bezier through a and b with control c: (1-t)²a + 2(1-t)t c + t²b.
     */
    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, double t) {
        double u = 1.0D - t;
        return a.m_82490_(u * u).m_82549_(c.m_82490_(2.0D * u * t)).m_82549_(b.m_82490_(t * t));
    }

    /**
     * Draws a textured box where all six faces use the same single pixel rectangle on a 64x64
     * sheet, with alpha applied through the shader color.
     */
    private static void renderSkinCuboid(RenderLevelStageEvent event, ResourceLocation texture, Vec3 center, Vec3 axisX, Vec3 axisY, Vec3 axisZ, double width, double height, double depth, float alpha, int u, int v, int uw, int vh, boolean throughBlocks) {
        PoseStack pose = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();

        Vec3 x = normalizeOr(axisX, new Vec3(1.0D, 0.0D, 0.0D)).m_82490_(width * 0.5D);
        Vec3 y = normalizeOr(axisY, new Vec3(0.0D, 1.0D, 0.0D)).m_82490_(height * 0.5D);
        Vec3 z = normalizeOr(axisZ, new Vec3(0.0D, 0.0D, 1.0D)).m_82490_(depth * 0.5D);

        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        if (throughBlocks) RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);

        float u0 = u / 64.0F;
        float v0 = v / 64.0F;
        float u1 = (u + uw) / 64.0F;
        float v1 = (v + vh) / 64.0F;

        Matrix4f matrix = pose.m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);

        Vec3 p000 = center.m_82546_(x).m_82546_(y).m_82546_(z);
        Vec3 p001 = center.m_82546_(x).m_82546_(y).m_82549_(z);
        Vec3 p010 = center.m_82546_(x).m_82549_(y).m_82546_(z);
        Vec3 p011 = center.m_82546_(x).m_82549_(y).m_82549_(z);
        Vec3 p100 = center.m_82549_(x).m_82546_(y).m_82546_(z);
        Vec3 p101 = center.m_82549_(x).m_82546_(y).m_82549_(z);
        Vec3 p110 = center.m_82549_(x).m_82549_(y).m_82546_(z);
        Vec3 p111 = center.m_82549_(x).m_82549_(y).m_82549_(z);

        texturedFace(buffer, matrix, p001, p101, p111, p011, u0, v1, u1, v0);
        texturedFace(buffer, matrix, p100, p000, p010, p110, u0, v1, u1, v0);
        texturedFace(buffer, matrix, p000, p001, p011, p010, u0, v1, u1, v0);
        texturedFace(buffer, matrix, p101, p100, p110, p111, u0, v1, u1, v0);
        texturedFace(buffer, matrix, p010, p011, p111, p110, u0, v1, u1, v0);
        texturedFace(buffer, matrix, p000, p100, p101, p001, u0, v1, u1, v0);

        BufferUploader.m_231202_(buffer.m_231175_());

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        if (throughBlocks) RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();

        pose.m_85849_();
    }

    /**
     * Draws a solid colored box along three axes with per-vertex color. It is the fallback body
     * drawing and the building block for spikes, vertebrae and chain links.
     */
    private static void renderColorCuboid(RenderLevelStageEvent event, Vec3 center, Vec3 axisX, Vec3 axisY, Vec3 axisZ, double width, double height, double depth, float r, float g, float b, float a, boolean throughBlocks) {
        PoseStack pose = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();

        Vec3 x = normalizeOr(axisX, new Vec3(1.0D, 0.0D, 0.0D)).m_82490_(width * 0.5D);
        Vec3 y = normalizeOr(axisY, new Vec3(0.0D, 1.0D, 0.0D)).m_82490_(height * 0.5D);
        Vec3 z = normalizeOr(axisZ, new Vec3(0.0D, 0.0D, 1.0D)).m_82490_(depth * 0.5D);

        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        if (throughBlocks) RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        int cr = Mth.m_14045_((int) (r * 255.0F), 0, 255);
        int cg = Mth.m_14045_((int) (g * 255.0F), 0, 255);
        int cb = Mth.m_14045_((int) (b * 255.0F), 0, 255);
        int ca = Mth.m_14045_((int) (a * 255.0F), 0, 255);

        Matrix4f matrix = pose.m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        Vec3 p000 = center.m_82546_(x).m_82546_(y).m_82546_(z);
        Vec3 p001 = center.m_82546_(x).m_82546_(y).m_82549_(z);
        Vec3 p010 = center.m_82546_(x).m_82549_(y).m_82546_(z);
        Vec3 p011 = center.m_82546_(x).m_82549_(y).m_82549_(z);
        Vec3 p100 = center.m_82549_(x).m_82546_(y).m_82546_(z);
        Vec3 p101 = center.m_82549_(x).m_82546_(y).m_82549_(z);
        Vec3 p110 = center.m_82549_(x).m_82549_(y).m_82546_(z);
        Vec3 p111 = center.m_82549_(x).m_82549_(y).m_82549_(z);

        colorFace(buffer, matrix, p001, p101, p111, p011, cr, cg, cb, ca);
        colorFace(buffer, matrix, p100, p000, p010, p110, cr, cg, cb, ca);
        colorFace(buffer, matrix, p000, p001, p011, p010, cr, cg, cb, ca);
        colorFace(buffer, matrix, p101, p100, p110, p111, cr, cg, cb, ca);
        colorFace(buffer, matrix, p010, p011, p111, p110, cr, cg, cb, ca);
        colorFace(buffer, matrix, p000, p100, p101, p001, cr, cg, cb, ca);

        BufferUploader.m_231202_(buffer.m_231175_());

        RenderSystem.depthMask(true);
        if (throughBlocks) RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();

        pose.m_85849_();
    }

    /**
     * Returns the normalized value, or the fallback unchanged when the squared length is under
     * 0.0001.
     */
    private static Vec3 normalizeOr(Vec3 value, Vec3 fallback) {
        return value.m_82556_() < 0.0001D ? fallback : value.m_82541_();
    }

    /**
     * Writes one quad with texture corners (u0,v1), (u1,v1), (u1,v0), (u0,v0) in order a to d, in
     * white. Callers put a and b on the lower edge.
     */
    private static void texturedFace(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float u0, float v1, float u1, float v0) {
        buffer.m_252986_(matrix, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_7421_(u0, v1).m_6122_(255, 255, 255, 255).m_5752_();
        buffer.m_252986_(matrix, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_).m_7421_(u1, v1).m_6122_(255, 255, 255, 255).m_5752_();
        buffer.m_252986_(matrix, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_).m_7421_(u1, v0).m_6122_(255, 255, 255, 255).m_5752_();
        buffer.m_252986_(matrix, (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_).m_7421_(u0, v0).m_6122_(255, 255, 255, 255).m_5752_();
    }

    private static void colorFace(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int r, int g, int bcol, int aCol) {
        buffer.m_252986_(matrix, (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_).m_6122_(r, g, bcol, aCol).m_5752_();
        buffer.m_252986_(matrix, (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_).m_6122_(r, g, bcol, aCol).m_5752_();
        buffer.m_252986_(matrix, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_).m_6122_(r, g, bcol, aCol).m_5752_();
        buffer.m_252986_(matrix, (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_).m_6122_(r, g, bcol, aCol).m_5752_();
    }

    /**
     * Draws a camera-facing quad textured from one pixel rectangle of a 64x64 sheet, anchored at
     * its bottom center like renderBillboard.
     */
    private static void renderSkinBillboard(RenderLevelStageEvent event, ResourceLocation texture, double x, double y, double z, double width, double height, float alpha, int u, int v, int uw, int vh, boolean throughBlocks) {
        PoseStack pose = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        Quaternionf rotation = camera.m_253121_();
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(rotation);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(rotation);

        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        if (throughBlocks) RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);

        float u0 = u / 64.0F;
        float v0 = v / 64.0F;
        float u1 = (u + uw) / 64.0F;
        float v1 = (v + vh) / 64.0F;

        Matrix4f matrix = pose.m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);

        vertex(buffer, matrix, right, up, x, y, z, -width * 0.5D, 0.0D, u0, v1);
        vertex(buffer, matrix, right, up, x, y, z, width * 0.5D, 0.0D, u1, v1);
        vertex(buffer, matrix, right, up, x, y, z, width * 0.5D, height, u1, v0);
        vertex(buffer, matrix, right, up, x, y, z, -width * 0.5D, height, u0, v0);

        BufferUploader.m_231202_(buffer.m_231175_());

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        if (throughBlocks) RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();

        pose.m_85849_();
    }

    /**
     * Draws a textured quad in the plane of the given axes rather than facing the camera, with a
     * tint through the shader color. The execution halo uses this.
     */
    private static void renderOrientedQuad(RenderLevelStageEvent event, ResourceLocation texture, Vec3 center, Vec3 axisX, Vec3 axisY, double width, double height, float r, float g, float b, float a, boolean throughBlocks) {
        PoseStack pose = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();

        Vec3 x = normalizeOr(axisX, new Vec3(1.0D, 0.0D, 0.0D)).m_82490_(width * 0.5D);
        Vec3 y = normalizeOr(axisY, new Vec3(0.0D, 1.0D, 0.0D)).m_82490_(height * 0.5D);

        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        if (throughBlocks) RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(r, g, b, a);

        Vec3 p0 = center.m_82546_(x).m_82546_(y);
        Vec3 p1 = center.m_82549_(x).m_82546_(y);
        Vec3 p2 = center.m_82549_(x).m_82549_(y);
        Vec3 p3 = center.m_82546_(x).m_82549_(y);

        Matrix4f matrix = pose.m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        texturedFace(buffer, matrix, p0, p1, p2, p3, 0.0F, 1.0F, 1.0F, 0.0F);
        BufferUploader.m_231202_(buffer.m_231175_());

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        if (throughBlocks) RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();

        pose.m_85849_();
    }
    /**
     * This overload uses the whole texture.
     */
    private static void renderBillboard(RenderLevelStageEvent event, ResourceLocation texture, double x, double y, double z, double width, double height, float r, float g, float b, float a, boolean throughBlocks) {
        renderBillboard(event, texture, x, y, z, width, height, r, g, b, a, throughBlocks, 0.0F, 0.0F, 1.0F, 1.0F);
    }

    /**
     * Draws a camera-facing textured quad with the given tint and UV rectangle. The quad's right
     * and up axes come from the camera rotation, so it turns with the view.
     */
    private static void renderBillboard(RenderLevelStageEvent event, ResourceLocation texture, double x, double y, double z, double width, double height, float r, float g, float b, float a, boolean throughBlocks, float u0, float v0, float u1, float v1) {
        PoseStack pose = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        Quaternionf rotation = camera.m_253121_();
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(rotation);
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(rotation);

        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        if (throughBlocks) RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor(r, g, b, a);

        Matrix4f matrix = pose.m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);

        // The point (x, y, z) is the quad's bottom center and the quad extends height upward.
        // Sprite positions elsewhere are therefore feet positions.
        vertex(buffer, matrix, right, up, x, y, z, -width * 0.5D, 0.0D, u0, v1);
        vertex(buffer, matrix, right, up, x, y, z, width * 0.5D, 0.0D, u1, v1);
        vertex(buffer, matrix, right, up, x, y, z, width * 0.5D, height, u1, v0);
        vertex(buffer, matrix, right, up, x, y, z, -width * 0.5D, height, u0, v0);

        BufferUploader.m_231202_(buffer.m_231175_());

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        if (throughBlocks) RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();

        pose.m_85849_();
    }

    /**
     * Offsets the point by ox along the camera right and oy along the camera up, then writes one
     * white vertex with its texture coordinate.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vector3f right, Vector3f up, double x, double y, double z, double ox, double oy, float u, float v) {
        float px = (float) (x + right.x() * ox + up.x() * oy);
        float py = (float) (y + right.y() * ox + up.y() * oy);
        float pz = (float) (z + right.z() * ox + up.z() * oy);
        buffer.m_252986_(matrix, px, py, pz).m_7421_(u, v).m_6122_(255, 255, 255, 255).m_5752_();
    }


    /**
     * Sprite names resolve to textures/gui/sinned/<name>.png in the ffrpg namespace.
     */
    private static ResourceLocation tex(String name) {
        return new ResourceLocation("ffrpg", "textures/gui/sinned/" + name + ".png");
    }

    /**
     * Reduces a stage string to its family by prefix, for example fool_chase to fool. Other
     * strings pass through unchanged, and null becomes empty.
     */
    private static String base(String raw) {
        if (raw == null) return "";
        if (raw.startsWith("craven")) return "craven";
        if (raw.startsWith("fool")) return "fool";
        if (raw.startsWith("covet")) return "covet";
        return raw;
    }
}
