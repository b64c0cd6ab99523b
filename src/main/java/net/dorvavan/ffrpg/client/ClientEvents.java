/*
 * Drives the client side of the RPG classes from the values synced into ClientRPGData: key and
 * scroll input for the ultimate and the Corebound interface, camera shake, FOV and a forced
 * third-person view for Sinned executions, the Sinned death screen, and every HUD layer. The END
 * phase of each client tick advances ClientRPGData.serverGameTime, and the HUD timers, ordeal
 * timelines and audio phases below all read that local clock. onHud is the single render entry
 * point and calls the meters, the Corebound selector, the Saintless hearts, the ordeal overlays
 * and the reward banner in a fixed order. Sinned ordeal rendering also plays the ordeal sounds, so
 * visuals and audio share static trackers keyed by the raw ordeal id and
 * ClientRPGData.sinnedOrdealUntil. onRpgDataSynced compares fresh data against cached copies to
 * extend the visibility timers.
 */
package net.dorvavan.ffrpg.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.dorvavan.ffrpg.client.screen.SinnedDeathScreen;
import net.dorvavan.ffrpg.client.vfx.ClientCinematicVfx;
import net.dorvavan.ffrpg.common.ModParticles;
import net.dorvavan.ffrpg.common.ModSounds;
import net.dorvavan.ffrpg.common.classsystem.CoreboundRules;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.dorvavan.ffrpg.common.classsystem.RPGClasses;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds only static members; the private constructor at the end blocks instances, and every field
 * below is mutable state shared by all handlers.
 */
public final class ClientEvents {
    /**
     * Wall-clock deadlines in System.currentTimeMillis() milliseconds; a panel shows while now is
     * below its deadline. showUltimateHud, showTitanGrit and the class-resource writers extend
     * them with Math.max, so a short request never cuts a longer one short.
     */
    private static long ultimateHudVisibleUntilMs = 0L;
    private static long ultimateCutInUntilMs = 0L;
    private static long titanGritVisibleUntilMs = 0L;
    private static long classResourceVisibleUntilMs = 0L;
    private static long sinnedResourceVisibleUntilMs = 0L;
    /**
     * Last Cardsharp values seen by onRpgDataSynced; -1 differs from any non-negative synced
     * value, so the first sync carrying such values counts as a change and flashes the meter.
     */
    private static String lastCardsharpHand = "";
    private static int lastCardsharpCredits = -1;
    private static int lastCardsharpStake = -1;
    private static int lastCardsharpHeat = -1;
    private static int lastCardsharpDeck = -1;
    /**
     * Cached Corebound values start at 0 chaos, 120 containment and 3 seals, so a first sync
     * carrying exactly those values with no limiter, strain or timers is not treated as a change.
     */
    private static int lastCoreChaos = 0;
    private static int lastCoreContainment = 120;
    private static int lastCoreSeals = 3;
    private static int lastCoreLimiter = 0;
    private static int lastCoreStrain = 0;
    private static long lastCoreMeltdownUntil = 0L;
    private static long lastCoreLastInterfaceUntil = 0L;
    /**
     * Maps the selector index to the action id passed to ClientSetup.useCoreboundActionFromKey;
     * the same index picks the label from COREBOUND_ACTION_NAMES and the ready tick in
     * coreboundActionReadyAt, so all three must stay in the same order.
     */
    private static final int[] COREBOUND_ACTIONS = {0, 1, 2, 3, 4};
    /**
     * Labels indexed like COREBOUND_ACTIONS; coreboundActionName returns UNKNOWN for indexes
     * outside this array.
     */
    private static final String[] COREBOUND_ACTION_NAMES = {
            "LIMITER", "CLAMP", "REINSERT", "RADIUS STEP", "OVERRIDE"
    };
    /**
     * Index of the chosen Corebound action; it is rewritten whenever availableCoreboundAction
     * resolves an action, including during HUD rendering, so it can move to another action without
     * any input.
     */
    private static int selectedCoreboundAction = 0;
    /**
     * True while the hold-to-select mode is open; it gates the scroll handler and the selector
     * panel, and is cleared on release, when the class stops being usable, and when no world is
     * loaded.
     */
    private static boolean coreboundInterfaceHeld = false;
    /**
     * Key state from the previous tick, compared with the current one to find press and release
     * edges.
     */
    private static boolean coreboundInterfaceKeyWasDown = false;
    /**
     * Sinned values cached by onRpgDataSynced; lastSinnedOrdeal holds the raw ordeal id, or an
     * empty string when none is active.
     */
    private static int lastSinnedGuilt = 0;
    private static int lastSinnedAbsolution = 0;
    private static int lastSinnedStains = 0;
    private static String lastSinnedOrdeal = "";
    /**
     * Raw ordeal id last shown by renderSinnedOrdealOverlay; a change bumps that ordeal's hint
     * count once per new id.
     */
    private static String lastSinnedVisualRaw = "";
    /**
     * Raw id whose Kookoo clock was last prepared; a new id resets lastSinnedRemembranceTick to
     * -2.
     */
    private static String lastSinnedTickRaw = "";
    /**
     * Last Remembrance audio phase; -1 after an instance reset and -2 after a new clock id, both
     * below any real phase, so the next phase always registers as new.
     */
    private static int lastSinnedRemembranceTick = -1;
    /**
     * Identity of the ordeal instance whose audio is playing: the raw id together with
     * ClientRPGData.sinnedOrdealUntil, so the same id restarted with a new deadline still counts
     * as a new instance. Long.MIN_VALUE makes the first call see a new instance.
     */
    private static String lastSinnedAudioRaw = "";
    private static long lastSinnedAudioUntil = Long.MIN_VALUE;
    /**
     * Per-ordeal audio progress trackers; handleSinnedClientAudio resets all of them on each new
     * instance so the cues replay from the start.
     */
    private static int lastLitanyAudioPhase = -1;
    private static int lastSorrowRainPulse = -1;
    /**
     * Instance keys (raw id plus deadline) for which the Kookoo ticking was started and for which
     * it was cut off, so each happens at most once per instance.
     */
    private static String lastKookooTickingKey = "";
    private static String lastKookooCutoffKey = "";
    /**
     * Cached on-screen spot of the Remembrance sprite, keyed by raw id and deadline; it moves only
     * when the click count advances. -1 marks that nothing is cached.
     */
    private static String lastKookooPositionRaw = "";
    private static long lastKookooPositionUntil = -1L;
    private static int lastKookooPositionStep = -1;
    private static int lastKookooPositionX = -1;
    private static int lastKookooPositionY = -1;
    /**
     * Last Dozer tick phase; the value 999 marks that the final jump sound has already played.
     */
    private static int lastDozerAudioPhase = -1;
    private static int lastCravenAudioPulse = -1;
    /**
     * Game tick of the last Craven crows cue; -999 is the reset value, and the chase startup
     * overwrites it with the current tick.
     */
    private static long lastCravenChaseLoopTick = -999L;
    private static int lastFoolAudioPulse = -1;
    private static int lastFoolMoveAudioPulse = -1;
    private static int lastFoolTimerAudioPulse = -1;
    private static int lastFoolAmbAudioPulse = -1;
    /**
     * Last Witness input step that was announced with a sound.
     */
    private static int lastWitnessAudioStep = -1;
    /**
     * Game tick of the last Sorrow particle burst, so the burst runs at most once per tick even
     * when several frames render within one tick.
     */
    private static long lastSorrowParticleTick = -1L;
    /**
     * Number of new raw ids seen per base ordeal; once a base has been seen more than twice its
     * rule text is no longer shown. Entries are only added and incremented, never cleared, so the
     * count lasts for the whole client session.
     */
    private static final Map<String, Integer> SINNED_HINT_COUNTS = new HashMap<>();
    /**
     * Last audio phase per stacked-overlay key of the form stack:index:raw; entries for keys not
     * drawn in the latest stacked pass are pruned.
     */
    private static final Map<String, Integer> SINNED_STACK_AUDIO_PHASES = new HashMap<>();
    /**
     * Pending stacked-overlay sounds, drained in insertion order at most three per tick.
     */
    private static final List<SinnedStackAudioCue> SINNED_STACK_AUDIO_QUEUE = new ArrayList<>();
    /**
     * Game tick of the last queue drain, so the queue is processed once per tick regardless of
     * frame rate.
     */
    private static long sinnedStackAudioLastDrainTick = Long.MIN_VALUE;
    /**
     * Ultimate ready and active flags from the previous frame; onHud plays the ready and
     * activation cues only on a false-to-true edge.
     */
    private static boolean wasReady = false;
    private static boolean wasActive = false;
    /**
     * Camera type in effect before the execution override, restored when it ends;
     * sinnedExecutionCameraForced tells whether an override is in place, so the capture happens
     * only once per execution.
     */
    private static CameraType sinnedExecutionPreviousCameraType = null;
    private static boolean sinnedExecutionCameraForced = false;

    /**
     * Queued stacked-overlay sound; key ties the cue to the overlay copy that queued it so it can
     * be pruned with that copy, and dueTick is the earliest local game tick at which it may play.
     */
    private record SinnedStackAudioCue(String key, SoundEvent sound, float volume, float pitch, long dueTick) {
    }

    /**
     * Runs on every client tick. Without a world (mc.f_91073_ null) it drops pending Corebound
     * input and hands the camera back, so no hold state or forced view survives into the next
     * world; otherwise it advances the local clock before the Corebound input and camera updates
     * read it.
     */
    @SubscribeEvent
    public static void onClientTickSmoothClock(TickEvent.ClientTickEvent event) {
        // Client ticks fire in a START and an END phase; handling only END advances the clock
        // exactly once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            resetCoreboundInterfaceInput();
            restoreSinnedExecutionCamera(mc);
            return;
        }

        // Advance the client copy of the game clock once per client tick; HUD timers read it.
        ClientRPGData.serverGameTime++;

        updateCoreboundInterfaceInput(mc);
        updateSinnedExecutionCamera(mc);
    }

    /**
     * Corebound key state machine, evaluated once per tick. A tap fires the selected action at
     * once, a fresh press opens the hold selector, and a release while the selector is open fires
     * the action chosen by scrolling. Each path re-resolves the choice through
     * availableCoreboundAction before acting, and a press with nothing available only plays the
     * deny sound.
     */
    private static void updateCoreboundInterfaceInput(Minecraft mc) {
        boolean ready = ClientSetup.COREBOUND_INTERFACE.m_90857_();
        boolean useClick = false;
        // All queued clicks are drained every tick, before the class check, so clicks made while
        // the class is not usable can never fire later.
        while (ClientSetup.COREBOUND_INTERFACE.m_90859_()) {
            useClick = true;
        }

        // The interface reacts only when mc.f_91074_ is present, m_6084_() holds on it,
        // mc.f_91080_ is null and the class id is dragon_class_interface.
        boolean coreboundSelected = mc.f_91074_ != null
                && mc.f_91074_.m_6084_()
                && mc.f_91080_ == null
                && "dragon_class_interface".equals(ClientRPGData.classId);
        if (!coreboundSelected) {
            coreboundInterfaceHeld = false;
            // Recording the current key state here keeps a key that is already held when the class
            // becomes usable from counting as a fresh press.
            coreboundInterfaceKeyWasDown = ready;
            return;
        }

        // A press and release within one tick is a tap. Otherwise holding the bind opens the
        // selector; scrolling then chooses, and releasing executes.
        if (useClick && !ready && !coreboundInterfaceKeyWasDown) {
            // Example: a press and release between two ticks leaves a queued click while ready
            // reads false on both ticks, so this branch fires directly; a key still held at a tick
            // boundary takes the press branch below instead.
            int action = availableCoreboundAction(selectedCoreboundAction);
            // Every attempt keeps the Corebound meter visible for at least 4.2 s so the result of
            // the action can be seen.
            classResourceVisibleUntilMs = Math.max(classResourceVisibleUntilMs, System.currentTimeMillis() + 4200L);
            // A negative result means no action is available; only the deny sound plays and the
            // stored selection stays as it was.
            if (action < 0) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.UI_DENY.get(), 0.72F));
            } else {
                selectedCoreboundAction = action;
                ClientSetup.useCoreboundActionFromKey(COREBOUND_ACTIONS[action]);
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.UI_CONFIRM.get(), 1.08F, 0.42F));
            }
            // Returning skips the edge update, which changes nothing here: ready is false and
            // coreboundInterfaceKeyWasDown is already false by the branch condition.
            return;
        }

        // Rising edge: open the selector on the resolved action; nothing executes yet.
        if (ready && !coreboundInterfaceKeyWasDown) {
            int action = availableCoreboundAction(selectedCoreboundAction);
            classResourceVisibleUntilMs = Math.max(classResourceVisibleUntilMs, System.currentTimeMillis() + 4200L);
            if (action < 0) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.UI_DENY.get(), 0.72F));
            } else {
                selectedCoreboundAction = action;
                coreboundInterfaceHeld = true;
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.UI_SKILL_FOCUS.get(), 1.18F, 0.38F));
            }
        } else if (!ready && coreboundInterfaceKeyWasDown && coreboundInterfaceHeld) {
            // Falling edge with the selector open: execute the scrolled choice. A release after a
            // press that found nothing available never gets here, because the selector was not
            // opened.
            coreboundInterfaceHeld = false;
            int action = availableCoreboundAction(selectedCoreboundAction);
            if (action >= 0) {
                selectedCoreboundAction = action;
                ClientSetup.useCoreboundActionFromKey(COREBOUND_ACTIONS[action]);
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.UI_CONFIRM.get(), 1.08F, 0.42F));
            }
        }
        // Store this tick's key state for the next tick's edge checks.
        coreboundInterfaceKeyWasDown = ready;
    }

    /**
     * Used while no world is loaded: drains pending clicks and syncs the edge tracker to the
     * current key state, so a key held through loading is not later seen as a fresh press.
     */
    private static void resetCoreboundInterfaceInput() {
        while (ClientSetup.COREBOUND_INTERFACE.m_90859_()) {
            // discard queued clicks
        }
        coreboundInterfaceHeld = false;
        coreboundInterfaceKeyWasDown = ClientSetup.COREBOUND_INTERFACE.m_90857_();
    }

    /**
     * Forces a third-person view for the execution victim or the preview while
     * ClientRPGData.sinnedExecutionAnimUntilTick lies ahead of the local clock, and gives the view
     * back as soon as that stops holding.
     */
    private static void updateSinnedExecutionCamera(Minecraft mc) {
        boolean active = ClientRPGData.sinnedExecutionAnimUntilTick > ClientRPGData.serverGameTime;
        // The local player is the victim when the preview flag is set or its m_19879_() id equals
        // sinnedExecutionVictimId; a player watching someone else's execution keeps their own
        // camera.
        boolean isVictim = active && (ClientRPGData.sinnedExecutionPreview
                || (mc.f_91074_ != null && mc.f_91074_.m_19879_() == ClientRPGData.sinnedExecutionVictimId));
        if (!isVictim) {
            restoreSinnedExecutionCamera(mc);
            return;
        }

        // The pre-override camera is captured only on the first forced tick; capturing again would
        // store the forced view and lose the player's own setting.
        if (!sinnedExecutionCameraForced) {
            sinnedExecutionPreviousCameraType = mc.f_91066_.m_92176_();
            sinnedExecutionCameraForced = true;
        }
        // Keep the camera in third person while the execution animation is running.
        if (mc.f_91066_.m_92176_().m_90612_()) {
            // The check runs every tick, so a view change made during the animation is pushed back
            // whenever m_90612_() holds again for the current type.
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
    }

    /**
     * Undoes the override and is a no-op when none is in place, which is why both the tick handler
     * and the no-world path can call it on every tick.
     */
    private static void restoreSinnedExecutionCamera(Minecraft mc) {
        if (!sinnedExecutionCameraForced) return;
        // Restore the camera type captured before the override.
        if (sinnedExecutionPreviousCameraType != null) {
            mc.f_91066_.m_92157_(sinnedExecutionPreviousCameraType);
        }
        // Clearing both fields lets the next execution capture the camera afresh.
        sinnedExecutionPreviousCameraType = null;
        sinnedExecutionCameraForced = false;
    }

    /**
     * Each queued menu click opens the RPG menu. Each queued ultimate click plays the deny sound
     * for a class without an ultimate, or shows the ultimate bar for 2.6 s and calls
     * ClientSetup.useUltimateFromKey; no cooldown check happens here, so the call is made even
     * while the ultimate is cooling down.
     */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        while (ClientSetup.OPEN_RPG_MENU.m_90859_()) {
            ClientSetup.openMenuFromKey();
        }
        while (ClientSetup.USE_ULTIMATE.m_90859_()) {
            if (!RPGClasses.hasUltimate(ClientRPGData.classId)) {
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.UI_DENY.get(), 0.72F));
            } else {
                showUltimateHud(2600L);
                ClientSetup.useUltimateFromKey();
            }
        }
    }

    /**
     * While the Corebound interface key is held, the scroll wheel cycles the selected action
     * and the scroll is cancelled so the hotbar does not move.
     */
    @SubscribeEvent
    public static void onCoreboundInterfaceScroll(InputEvent.MouseScrollingEvent event) {
        // Acts only in hold-selector mode with the Corebound class; otherwise the scroll passes
        // through untouched.
        if (!coreboundInterfaceHeld || !"dragon_class_interface".equals(ClientRPGData.classId)) return;
        // Tiny deltas return before the cancel below, so they pass through uncancelled.
        if (Math.abs(event.getScrollDelta()) < 0.01D) return;
        // Wheel up (a positive delta) steps back through the list and wheel down steps forward;
        // the unlock test is handed to CoreboundRules.cycleAvailableAction.
        int action = CoreboundRules.cycleAvailableAction(
                selectedCoreboundAction,
                event.getScrollDelta() > 0.0D ? -1 : 1,
                ClientEvents::coreboundSkillUnlocked);
        // The focus sound and meter refresh happen only when the selection actually moves, so
        // scrolling that resolves to the same action stays silent.
        if (action >= 0 && action != selectedCoreboundAction) {
            selectedCoreboundAction = action;
            classResourceVisibleUntilMs = Math.max(classResourceVisibleUntilMs, System.currentTimeMillis() + 4200L);
            Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(ModSounds.UI_SKILL_FOCUS.get(), 1.34F, 0.34F));
        }
        // Cancelled even when the selection did not move, so the hotbar stays put for the whole
        // hold.
        event.setCanceled(true);
    }

    /**
     * Delegates to CoreboundRules.selectAvailableAction with the unlock test below; every caller
     * treats a negative result as no usable action.
     */
    private static int availableCoreboundAction(int preferred) {
        return CoreboundRules.selectAvailableAction(preferred, ClientEvents::coreboundSkillUnlocked);
    }

    /**
     * Negative skill indexes count as locked without consulting ClientRPGData.
     */
    private static boolean coreboundSkillUnlocked(int skillIndex) {
        return skillIndex >= 0
                && ClientRPGData.isSkillUnlocked("dragon_class_interface", skillIndex);
    }

    /**
     * Adds camera shake for the Sinned class only: the execution victim gets a shake that grows
     * with animation progress, and otherwise heavy Sorrow rain shakes by a fixed amount. The
     * offsets are sines of the integer local clock, so they change once per tick, not smoothly per
     * frame.
     */
    @SubscribeEvent
    public static void onSorrowCameraShake(ViewportEvent.ComputeCameraAngles event) {
        if (!"sinned".equals(ClientRPGData.classId)) return;
        long t = ClientRPGData.serverGameTime;

        // Execution camera shake, growing stronger as the animation progresses.
        if (ClientRPGData.sinnedExecutionAnimUntilTick > t) {
            Minecraft mc = Minecraft.m_91087_();
            boolean isVictim = ClientRPGData.sinnedExecutionPreview
                    || (mc.f_91074_ != null && mc.f_91074_.m_19879_() == ClientRPGData.sinnedExecutionVictimId);
            // A Sinned player watching someone else's execution gets no shake at all; the early
            // return also skips the Sorrow shake below.
            if (!isVictim) return;
            // Progress p runs from 0 to 1 over sinnedExecutionAnimDuration, and Math.max keeps a
            // zero duration from dividing by zero. Example: start 100, duration 40 and t 120 give
            // p 0.5 and amp 0.55 + 1.40 = 1.95.
            float p = Mth.m_14036_((float)(t - ClientRPGData.sinnedExecutionAnimStartTick)
                    / Math.max(1, ClientRPGData.sinnedExecutionAnimDuration), 0.0F, 1.0F);
            float amp = 0.55F + p * 2.80F;
            // Different frequencies on yaw, pitch and roll keep the three axes out of phase; pitch
            // swings at 42% and roll at 92% of the amplitude.
            float yaw = (float)(Math.sin(t * 0.97D) * amp);
            float pitch = (float)(Math.cos(t * 1.23D) * amp * 0.42F);
            float roll = (float)(Math.sin(t * 1.57D) * amp * 0.92F);
            event.setYaw(event.getYaw() + yaw);
            event.setPitch(event.getPitch() + pitch);
            event.setRoll(event.getRoll() + roll);
            return;
        }

        if (ClientRPGData.sinnedActiveOrdeal == null) return;
        String raw = ClientRPGData.sinnedActiveOrdeal;
        // Heavy Sorrow rain shakes the camera; the kill variant shakes harder.
        if (raw.startsWith("sorrow") && (raw.contains("_safe") || raw.contains("_kill"))) {
            // Plain Sorrow rain gives no shake; the kill variant uses amplitude 2.6 and the safe
            // variant 1.55, and an id containing both markers counts as kill.
            float amp = raw.contains("_kill") ? 2.6F : 1.55F;
            float yaw = (float)(Math.sin(t * 0.91D) * amp);
            float pitch = (float)(Math.cos(t * 1.13D) * amp * 0.55F);
            float roll = (float)(Math.sin(t * 1.41D) * amp * 1.15F);
            event.setYaw(event.getYaw() + yaw);
            event.setPitch(event.getPitch() + pitch);
            event.setRoll(event.getRoll() + roll);
        }
    }

    /**
     * Widens the FOV for the execution victim (or the preview) while the execution animation runs.
     */
    @SubscribeEvent
    public static void onSinnedExecutionFov(ViewportEvent.ComputeFov event) {
        long t = ClientRPGData.serverGameTime;
        if (ClientRPGData.sinnedExecutionAnimUntilTick <= t) return;
        Minecraft mc = Minecraft.m_91087_();
        boolean isVictim = ClientRPGData.sinnedExecutionPreview
                || (mc.f_91074_ != null && mc.f_91074_.m_19879_() == ClientRPGData.sinnedExecutionVictimId);
        if (!isVictim) return;
        // Same 0-1 progress as the camera shake. The preview keeps a fixed 1.12 scale; the real
        // execution goes from 1.20 at the start to 1.30 at the end, e.g. p 0.5 gives 1.25.
        float p = Mth.m_14036_((float)(t - ClientRPGData.sinnedExecutionAnimStartTick)
                / Math.max(1, ClientRPGData.sinnedExecutionAnimDuration), 0.0F, 1.0F);
        // The death-screen preview uses a fixed scale; the real execution widens over time.
        double zoom = ClientRPGData.sinnedExecutionPreview ? 1.12D : 1.20D + (double)p * 0.10D;
        event.setFOV(event.getFOV() * zoom);
    }

    /**
     * Swaps the vanilla DeathScreen for SinnedDeathScreen while the guilt death window
     * (ClientRPGData.sinnedDeathScreenUntilMs) is open. SinnedDeathScreen is a DeathScreen, so it
     * is excluded explicitly to keep the replacement from being replaced again.
     */
    @SubscribeEvent
    public static void onSinnedDeathScreenOpening(ScreenEvent.Opening event) {
        Minecraft mc = Minecraft.m_91087_();
        Screen incoming = event.getNewScreen();
        if (incoming instanceof DeathScreen && !(incoming instanceof SinnedDeathScreen)) {
            // Replace the vanilla death screen while the guilt death window is open, and keep an
            // already open Sinned death screen from being replaced.
            if (ClientRPGData.sinnedDeathScreenOpened && mc.f_91080_ instanceof SinnedDeathScreen) {
                // With a Sinned death screen already showing, the incoming vanilla screen is
                // cancelled outright and the current one stays.
                event.setCanceled(true);
                return;
            }
            // Once the window has passed, the vanilla screen opens normally.
            if (System.currentTimeMillis() > ClientRPGData.sinnedDeathScreenUntilMs) return;
            // The hardcore flag is read through mc.f_91073_.m_6106_().m_5466_() and is false when
            // mc.f_91073_ is null.
            boolean hardcore = mc.f_91073_ != null && mc.f_91073_.m_6106_().m_5466_();
            // The victim name fills the death.ffrpg.sinned_guilt translation and falls back to the
            // literal You when mc.f_91074_ is null.
            Component victim = mc.f_91074_ != null
                    ? mc.f_91074_.m_5446_()
                    : Component.m_237113_("You");
            event.setNewScreen(new SinnedDeathScreen(
                    Component.m_237110_("death.ffrpg.sinned_guilt", victim), hardcore));
            // The flag keeps the tick fallback below from opening a second screen.
            ClientRPGData.sinnedDeathScreenOpened = true;
        }
    }

    /**
     * Per-tick fallback for the Sinned death screen: while the window is open and m_6084_() is
     * false on the player, it records that the Sinned screen is already up or, once only, opens it
     * directly with mc.m_91152_.
     */
    @SubscribeEvent
    public static void onSinnedDeathClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (System.currentTimeMillis() > ClientRPGData.sinnedDeathScreenUntilMs) return;
        // Nothing to do while m_6084_() still holds for the player.
        if (mc.f_91074_.m_6084_()) return;

        // Seeing the screen already open also sets the flag, which blocks both this fallback and a
        // second replacement in the Opening handler.
        if (mc.f_91080_ instanceof SinnedDeathScreen) {
            ClientRPGData.sinnedDeathScreenOpened = true;
            return;
        }

        // Fallback when the Opening event did not open the Sinned death screen; open it only once.
        if (ClientRPGData.sinnedDeathScreenOpened) return;
        boolean hardcore = mc.f_91073_.m_6106_().m_5466_();
        mc.m_91152_(new SinnedDeathScreen(
                Component.m_237110_("death.ffrpg.sinned_guilt", mc.f_91074_.m_5446_()), hardcore));
        ClientRPGData.sinnedDeathScreenOpened = true;
    }

    /**
     * Before each vanilla overlay renders, cancels health, food, mount-health and vehicle-health
     * for a Sinned player with skills 0 and 11, matching the condition under which
     * renderSaintlessHealthReplacement draws guilt hearts in their place. Every other overlay is
     * untouched.
     */
    @SubscribeEvent
    public static void onHudPreSaintless(RenderGuiOverlayEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        // Like onHud, the handler does nothing while mc.f_91066_.f_92062_ is set or mc.f_91074_ is
        // null.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        if (!"sinned".equals(ClientRPGData.classId)) return;
        if (!ClientRPGData.isSkillUnlocked("sinned", 0)) return;
        if (!ClientRPGData.isSkillUnlocked("sinned", 11)) return;

        ResourceLocation id = event.getOverlay().id();
        String s = id.toString();
        // Health is matched through its VanillaGuiOverlay id; the other three are matched by their
        // id strings.
        if (VanillaGuiOverlay.PLAYER_HEALTH.id().equals(id)
                || "minecraft:food_level".equals(s)
                || "minecraft:mount_health".equals(s)
                || "minecraft:vehicle_health".equals(s)) {
            event.setCanceled(true);
        }
    }

    /**
     * Main HUD pass after the GUI renders. A class without an ultimate gets its ultimate state
     * reset and nothing drawn, including no class meter, ordeal overlays or reward banner.
     * Otherwise the order is ultimate bar or ready icon, vignette and cut-in, Titan grit, class
     * meter, Corebound selector, Saintless hearts, cinematic VFX, execution flicker, ordeal
     * overlays, then the reward banner on top.
     */
    @SubscribeEvent
    public static void onHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        // No class selected: render nothing.
        if ("none".equals(ClientRPGData.classId)) return;
        // Resetting wasReady and wasActive means that switching to a class whose ultimate is
        // already ready replays the ready cue.
        if (!RPGClasses.hasUltimate(ClientRPGData.classId)) {
            wasReady = false;
            wasActive = false;
            ultimateHudVisibleUntilMs = 0L;
            ultimateCutInUntilMs = 0L;
            return;
        }

        RPGClassDefinition definition = RPGClasses.get(ClientRPGData.classId);
        if (definition == null) return;

        long nowMs = System.currentTimeMillis();
        // Remaining cooldown in ticks on the local clock, floored at 0.
        long remaining = Math.max(0L, ClientRPGData.ultimateCooldownUntil - ClientRPGData.serverGameTime);
        boolean active = ClientRPGData.serverGameTime < ClientRPGData.ultimateActiveUntil;
        // The Corebound class counts as ready only once skill 9 is unlocked; every other class
        // needs only an expired cooldown.
        boolean coreUnlocked = !"dragon_class_interface".equals(ClientRPGData.classId)
                || ClientRPGData.isSkillUnlocked("dragon_class_interface", 9);
        boolean ready = remaining <= 0L && coreUnlocked;
        // Edge triggers: the ready cue plays once when readiness appears and the stage cue once
        // when the ultimate turns active, not on every frame.
        if (ready && !wasReady) {
            showUltimateHud(4200L);
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.ULTIMATE_READY.get(), 1.0F));
        }
        if (active && !wasActive) {
            showUltimateHud(6200L);
            // The cut-in runs 1.8 s from activation; its alpha is recomputed from the remaining
            // fraction each frame.
            ultimateCutInUntilMs = nowMs + 1800L;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.ULTIMATE_STAGE_RISE.get(), 0.86F));
        }
        wasReady = ready;
        wasActive = active;

        // Cooldown progress is 1 when active or ready, else the elapsed share of
        // ultimateCooldownTicks. Example: 300 ticks left of 1200 gives 1 - 0.25 = 0.75.
        float progress = active || ready ? 1.0F : 1.0F - Math.min(1.0F, (float) remaining / definition.ultimateCooldownTicks());
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();
        GuiGraphics g = event.getGuiGraphics();
        // The full bar shows while active or before ultimateHudVisibleUntilMs; after that, a ready
        // ultimate keeps only the compact pulsing icon.
        boolean visible = active || nowMs < ultimateHudVisibleUntilMs;
        if (visible) {
            // Alpha fades over the last second of the visibility window: 500 ms left gives 0.5,
            // and 1000 ms or more gives 1.
            float alpha = active ? 1.0F : Math.min(1.0F, Math.max(0.0F, (ultimateHudVisibleUntilMs - nowMs) / 1000.0F));
            renderUltimateBar(g, mc, definition, w, h, progress, ready, active, coreUnlocked, alpha);
        } else if (ready) {
            renderReadyIcon(g, w, h);
        }

        if (active) {
            renderUltimateVignette(g, w, h);
        }
        if (nowMs < ultimateCutInUntilMs) {
            // Passes the remaining fraction of the 1.8 s cut-in, e.g. 900 ms left gives 0.5.
            renderUltimateCutIn(g, mc, definition, w, h, (ultimateCutInUntilMs - nowMs) / 1800.0F);
        }
        // Titan's grit meter, then the per-class resource meter.
        if ("titan".equals(ClientRPGData.classId)) {
            boolean gritVisible = active || nowMs < titanGritVisibleUntilMs;
            if (gritVisible) {
                // Grit fades over its last 900 ms; while the ultimate is active it stays fully
                // opaque regardless of the timer.
                float alpha = active ? 1.0F : Math.min(1.0F, Math.max(0.0F, (titanGritVisibleUntilMs - nowMs) / 900.0F));
                renderTitanGritMeter(g, mc, w, h, alpha, active);
            }
        }
        renderClassResourceMeter(g, mc, w, h, active);
        // The selector is drawn after the meter so it sits above it.
        if (coreboundInterfaceHeld) {
            renderCoreboundActionSelector(g, mc, w, h);
        }
        // Draws nothing unless the Sinned and Saintless conditions checked inside hold.
        renderSaintlessHealthReplacement(g, mc, w, h);
        ClientCinematicVfx.renderGuiOverlay(g, w, h);
        boolean executionActive = ClientRPGData.sinnedExecutionAnimUntilTick > ClientRPGData.serverGameTime;
        if (executionActive) {
            // The ordeal overlays below are skipped while the execution flicker plays.
            renderSinnedExecutionTearFlicker(g, w, h);
        }
        // The ordeal layers need Sinned skill 0 plus one of skill 11, the apex trial or an active
        // ordeal id; the main overlay then needs a non-blank id, and the stacked layer needs skill
        // 11 or the apex trial.
        if (!executionActive && "sinned".equals(ClientRPGData.classId)
                && ClientRPGData.isSkillUnlocked("sinned", 0)
                && (ClientRPGData.isSkillUnlocked("sinned", 11)
                || sinnedApexTrialActive()
                || (ClientRPGData.sinnedActiveOrdeal != null && !ClientRPGData.sinnedActiveOrdeal.isBlank()))) {
            if (ClientRPGData.sinnedActiveOrdeal != null && !ClientRPGData.sinnedActiveOrdeal.isBlank()) {
                renderSinnedOrdealOverlay(g, mc, w, h);
            }
            if (ClientRPGData.isSkillUnlocked("sinned", 11) || sinnedApexTrialActive()) {
                renderSinnedStackedOverlays(g, mc, w, h);
            }
        }
        // With no ordeal left but audio state from an earlier one, the overlay runs once more with
        // a blank id so it stops the sounds and clears its trackers; that clears
        // lastSinnedAudioRaw, so the extra call happens only once per ended ordeal.
        if ((ClientRPGData.sinnedActiveOrdeal == null || ClientRPGData.sinnedActiveOrdeal.isBlank())
                && !lastSinnedAudioRaw.isBlank()) {
            renderSinnedOrdealOverlay(g, mc, w, h);
        }
        // Drawn last so the reward banner sits above every other layer.
        renderRewardFeedback(g, mc, w, h);

    }

    /**
     * Full-screen flash plus a 4-pixel border timed against the execution's progress p, clamped to
     * 0-1.
     */
    private static void renderSinnedExecutionTearFlicker(GuiGraphics g, int w, int h) {
        int duration = Math.max(1, ClientRPGData.sinnedExecutionAnimDuration);
        float p = Mth.m_14036_((float)(ClientRPGData.serverGameTime - ClientRPGData.sinnedExecutionAnimStartTick) / duration, 0.0F, 1.0F);
        if ("remembrance".equals(baseSinnedOrdeal(ClientRPGData.sinnedExecutionOrdeal)) && p < 0.46F) {
            // A Remembrance execution opens with the face flood, drawn on the GUI layer.
            renderRemembranceFaceFlood(g, w, h,
                    "remembrance_execution_" + ClientRPGData.sinnedExecutionSeed,
                    ClientRPGData.serverGameTime - ClientRPGData.sinnedExecutionAnimStartTick);
        }
        // Five red flashes at fixed points of the animation, each followed by a weaker echo.
        float pulse = 0.0F;
        // Each hit gives a peak 0.034 wide and, 0.024 later, an echo of strength 0.48 that is
        // 0.026 wide; overlapping contributions take the maximum, not the sum. Example: p 0.51 is
        // 0.01 from the 0.50 hit, so pulse = 1 - 0.01/0.034 ≈ 0.71 and the fill alpha is 90.
        float[] hits = {0.50F, 0.54F, 0.62F, 0.66F, 0.72F};
        for (float hp : hits) {
            float d = Math.abs(p - hp);
            if (d < 0.034F) pulse = Math.max(pulse, 1.0F - d / 0.034F);
            float after = Math.abs(p - hp - 0.024F);
            if (after < 0.026F) pulse = Math.max(pulse, 0.48F * (1.0F - after / 0.026F));
        }
        // A pulse of 1 gives alpha 128; zero alpha skips all drawing, border included.
        int a = Mth.m_14045_((int)(pulse * 128.0F), 0, 140);
        if (a <= 0) return;
        g.m_280509_(0, 0, w, h, withAlpha(-65512, a));
        // The border adds 58 to the fill alpha, capped at 215, e.g. 90 becomes 148.
        int edge = Mth.m_14045_(a + 58, 0, 215);
        g.m_280509_(0, 0, w, 4, withAlpha(-55750, edge));
        g.m_280509_(0, h - 4, w, h, withAlpha(-55750, edge));
        g.m_280509_(0, 0, 4, h, withAlpha(-55750, edge));
        g.m_280509_(w - 4, 0, w, h, withAlpha(-55750, edge));
    }

    /**
     * Extends, and never shortens, the ultimate bar's visibility to durationMs from now.
     */
    public static void showUltimateHud(long durationMs) {
        ultimateHudVisibleUntilMs = Math.max(ultimateHudVisibleUntilMs, System.currentTimeMillis() + durationMs);
    }

    /**
     * Same rule as showUltimateHud, for the Titan grit meter.
     */
    public static void showTitanGrit(long durationMs) {
        titanGritVisibleUntilMs = Math.max(titanGritVisibleUntilMs, System.currentTimeMillis() + durationMs);
    }

    /**
     * Compares previousClass, previousGrit and previousUltimate with the current ClientRPGData. It
     * starts or stops the Corebound breach VFX on ultimate edges, flashes the Titan grit meter on
     * a grit or ultimate change, and flashes the class meter when any Cardsharp, Corebound or
     * Sinned value differs from the copies cached here. The cache is rewritten only inside that
     * change branch, which is entered whenever any cached value differs.
     */
    public static void onRpgDataSynced(String previousClass, int previousGrit, boolean previousUltimate) {
        boolean titanNow = "titan".equals(ClientRPGData.classId);
        boolean titanBefore = "titan".equals(previousClass);
        // Activity is recomputed from the local clock, so a sync that only moves
        // ultimateActiveUntil into the past also counts as an end.
        boolean ultimateNow = ClientRPGData.serverGameTime < ClientRPGData.ultimateActiveUntil;
        boolean coreboundBefore = "dragon_class_interface".equals(previousClass);
        boolean coreboundNow = "dragon_class_interface".equals(ClientRPGData.classId);
        // The breach starts only on the inactive-to-active edge; e.g. ultimateActiveUntil 1900 at
        // local time 1000 passes 900 ticks.
        if (coreboundNow && ultimateNow && !previousUltimate) {
            // Start the breach effect from the remaining ticks on the client clock.
            ClientCinematicVfx.syncCoreboundContinuityBreach(
                    ClientRPGData.ultimateActiveUntil - ClientRPGData.serverGameTime);
        } else if (coreboundBefore && previousUltimate && (!coreboundNow || !ultimateNow)) {
            // Stops when the previous state was an active Corebound ultimate and either the class
            // changed or the ultimate ended.
            ClientCinematicVfx.stopCoreboundContinuityBreach();
        }
        // A switch into Titan flashes the grit meter for 2.6 s even when grit itself did not
        // change.
        if (titanNow && (!titanBefore
                || previousGrit != ClientRPGData.titanGrit
                || previousUltimate != ultimateNow)) {
            showTitanGrit(2600L);
        }

        // The hand is compared as a comma-joined string, so the same cards in the same order count
        // as unchanged.
        String handSignature = String.join(",", ClientRPGData.cardsharpHand);
        String orderSignature = ClientRPGData.sinnedActiveOrdeal == null ? "" : ClientRPGData.sinnedActiveOrdeal;
        boolean coreResourceChanged = lastCoreChaos != ClientRPGData.coreChaos
                || lastCoreContainment != ClientRPGData.coreContainment
                || lastCoreSeals != ClientRPGData.coreSeals
                || lastCoreLimiter != ClientRPGData.coreLimiter
                || lastCoreStrain != ClientRPGData.coreStrain
                || lastCoreMeltdownUntil != ClientRPGData.coreMeltdownUntil
                || lastCoreLastInterfaceUntil != ClientRPGData.coreLastInterfaceUntil;
        boolean sinnedResourceChanged = lastSinnedGuilt != ClientRPGData.sinnedGuilt
                || lastSinnedAbsolution != ClientRPGData.sinnedAbsolution
                || lastSinnedStains != ClientRPGData.sinnedStains
                || !lastSinnedOrdeal.equals(orderSignature);
        if (!handSignature.equals(lastCardsharpHand)
                || lastCardsharpCredits != ClientRPGData.cardsharpCredits
                || lastCardsharpStake != ClientRPGData.cardsharpStake
                || lastCardsharpHeat != ClientRPGData.cardsharpHeat
                || lastCardsharpDeck != ClientRPGData.cardsharpDeckRemaining
                || coreResourceChanged
                || sinnedResourceChanged
                || previousUltimate != ultimateNow) {
            // One timestamp is shared by both meters so they fade out together.
            long visibleUntil = System.currentTimeMillis() + 4200L;
            classResourceVisibleUntilMs = Math.max(classResourceVisibleUntilMs, visibleUntil);
            // The Sinned meter flashes only if the old or the new state has positive guilt,
            // absolution or stains or a non-blank ordeal; e.g. guilt dropping from 3 to 0 still
            // flashes, because the old state qualifies.
            boolean sinnedHadState = lastSinnedGuilt > 0 || lastSinnedAbsolution > 0
                    || lastSinnedStains > 0 || !lastSinnedOrdeal.isBlank();
            boolean sinnedHasState = ClientRPGData.sinnedGuilt > 0
                    || ClientRPGData.sinnedAbsolution > 0
                    || ClientRPGData.sinnedStains > 0
                    || !orderSignature.isBlank();
            // Only flash the Sinned meter for changes that involve an actual Sinned state.
            if (sinnedResourceChanged && (sinnedHadState || sinnedHasState)) {
                sinnedResourceVisibleUntilMs = Math.max(sinnedResourceVisibleUntilMs, visibleUntil);
            }
            // The whole cache is refreshed together, including values that did not change.
            lastCardsharpHand = handSignature;
            lastCardsharpCredits = ClientRPGData.cardsharpCredits;
            lastCardsharpStake = ClientRPGData.cardsharpStake;
            lastCardsharpHeat = ClientRPGData.cardsharpHeat;
            lastCardsharpDeck = ClientRPGData.cardsharpDeckRemaining;
            lastCoreChaos = ClientRPGData.coreChaos;
            lastCoreContainment = ClientRPGData.coreContainment;
            lastCoreSeals = ClientRPGData.coreSeals;
            lastCoreLimiter = ClientRPGData.coreLimiter;
            lastCoreStrain = ClientRPGData.coreStrain;
            lastCoreMeltdownUntil = ClientRPGData.coreMeltdownUntil;
            lastCoreLastInterfaceUntil = ClientRPGData.coreLastInterfaceUntil;
            lastSinnedGuilt = ClientRPGData.sinnedGuilt;
            lastSinnedAbsolution = ClientRPGData.sinnedAbsolution;
            lastSinnedStains = ClientRPGData.sinnedStains;
            lastSinnedOrdeal = orderSignature;
        }
    }

    /**
     * Ultimate panel at the bottom right: class icon, status word, [U] label and a 112x8 bar. The
     * accent encodes the state in the order sealed, active, ready, charging; alpha scales every
     * colour, and the two backdrop layers are capped at 170 and 220 so they never become fully
     * opaque.
     */
    private static void renderUltimateBar(GuiGraphics g, Minecraft mc, RPGClassDefinition definition,
                                          int w, int h, float progress, boolean ready, boolean active, boolean coreUnlocked, float alpha) {
        // Alpha 0-1 becomes 0-255, e.g. 0.5 gives 127.
        int aInt = Math.max(0, Math.min(255, (int) (255.0F * alpha)));
        int barW = 112;
        int barH = 8;
        int x = w - barW - 12;
        int y = h - 42;
        int accent = !coreUnlocked ? -6407622 : active ? -40880 : ready ? -13972 : -8479788;
        // Fill is progress times the 110-pixel interior, e.g. 0.75 gives 82.
        int fillW = Math.max(0, Math.min(barW - 2, (int) ((barW - 2) * progress)));

        g.m_280509_(x - 6, y - 13, x + barW + 6, y + barH + 8, withAlpha(0x99000000, Math.min(aInt, 170)));
        g.m_280509_(x - 4, y - 11, x + barW + 4, y + barH + 6, withAlpha(-871690216, Math.min(aInt, 220)));
        g.m_280509_(x - 4, y - 11, x - 2, y + barH + 6, withAlpha(accent, aInt));
        g.m_280509_(x - 1, y - 10, x + 17, y + 8, withAlpha(-1442511092, aInt));
        drawIcon(g, ClientRPGData.classId, x, y - 9, 16);

        // The status word uses the same priority as the accent: SEALED, then ACTIVE, then READY,
        // then ULT.
        g.m_280056_(mc.f_91062_, !coreUnlocked ? "SEALED" : active ? "ACTIVE" : ready ? "READY" : "ULT",
                x + 23, y - 10, withAlpha(accent, aInt), false);
        g.m_280056_(mc.f_91062_, "[U]", x + barW - 23, y - 10,
                withAlpha(-3616028, aInt), false);

        g.m_280509_(x, y, x + barW, y + barH, withAlpha(-16250096, aInt));
        g.m_280509_(x + 1, y + 1, x + barW - 1, y + barH - 1, withAlpha(-14538442, aInt));
        // A fill of 0 or 1 pixel is not drawn.
        if (fillW > 1) {
            g.m_280509_(x + 1, y + 1, x + 1 + fillW, y + barH - 1, withAlpha(accent, aInt));
        }
    }

    /**
     * Titan grit panel at the bottom left. Grit is clamped to 0..titanGritMax, and a max below 1
     * is raised to 1 so the ratio never divides by zero. Example: grit 30 of 60 fills 65 of the
     * 130 interior pixels.
     */
    private static void renderTitanGritMeter(GuiGraphics g, Minecraft mc, int w, int h, float alpha, boolean active) {
        int max = Math.max(1, ClientRPGData.titanGritMax);
        int grit = Math.max(0, Math.min(max, ClientRPGData.titanGrit));
        int aInt = Math.max(0, Math.min(255, (int) (255.0F * alpha)));
        int barW = 132;
        int barH = 9;
        int x = 12;
        int y = h - 44;
        int fillW = Math.max(0, Math.min(barW - 2, (int) ((barW - 2) * ((float) grit / (float) max))));
        int accent = active ? -30134 : -1925042;

        g.m_280509_(x - 6, y - 13, x + barW + 30, y + barH + 8, withAlpha(0x99000000, Math.min(aInt, 170)));
        g.m_280509_(x - 4, y - 11, x + barW + 28, y + barH + 6, withAlpha(-871233016, Math.min(aInt, 220)));
        g.m_280509_(x - 4, y - 11, x - 2, y + barH + 6, withAlpha(accent, aInt));
        drawIcon(g, "titan", x, y - 9, 16);

        g.m_280056_(mc.f_91062_, "GRIT", x + 22, y - 10, withAlpha(-8010, aInt), false);
        String text = grit + "/" + max;
        g.m_280056_(mc.f_91062_, text, x + barW - 8, y - 10, withAlpha(-598071, aInt), false);

        g.m_280509_(x, y, x + barW, y + barH, withAlpha(-16185591, aInt));
        g.m_280509_(x + 1, y + 1, x + barW - 1, y + barH - 1, withAlpha(-14018028, aInt));
        if (fillW > 1) {
            g.m_280509_(x + 1, y + 1, x + 1 + fillW, y + barH - 1, withAlpha(accent, aInt));
        }
        // Pulsing gleam over the leading part of the fill.
        int pulse = pulseAlpha(active ? 84 : 40, active ? 54 : 18);
        // The gleam alpha swings 84 ± 54 while active and 40 ± 18 otherwise, capped by the panel
        // alpha so it fades with the panel; the gleam covers at most the first 18 pixels of the
        // fill.
        if (fillW > 6) {
            g.m_280509_(x + 1, y + 1, x + 1 + Math.min(fillW, 18), y + barH - 1, withAlpha(-3368, Math.min(aInt, pulse)));
        }
    }

    /** Replaces the vanilla heart row with Saintless' guilt-health display. */
    private static void renderSaintlessHealthReplacement(GuiGraphics g, Minecraft mc, int w, int h) {
        if (!"sinned".equals(ClientRPGData.classId)) return;
        if (!ClientRPGData.isSkillUnlocked("sinned", 0)) return;
        if (!ClientRPGData.isSkillUnlocked("sinned", 11)) return;

        // Guilt is clamped to 0-1000 and split over ten icons of 100 each. Example: guilt 350
        // gives icons 0-2 full, icon 3 at 0.5 units and icons 4-9 empty.
        final int guilt = Math.max(0, Math.min(1000, ClientRPGData.sinnedGuilt));
        final int left = w / 2 - 91;
        final int y = h - 39;

        for (int i = 0; i < 10; ++i) {
            final int priority = guilt - i * 100;
            final float units = Mth.m_14036_(priority / 100.0F, 0.0F, 1.0F);
            final int x = left + i * 8;
            // Icons 5-9 take the elevated colours, which change again at 850 guilt; the lower five
            // change at 500. From 850 every icon also blinks, 4 ticks on and 4 off, shifted by its
            // index so the blink runs along the row.
            final boolean elevated = i >= 5;
            final boolean burning = guilt >= 850;
            final int primary = elevated ? (burning ? -11446 : -30166) : guilt >= 500 ? -49835 : -3860939;
            final int border = elevated ? -112 : -28252;
            drawGuiltIcon(g, x, y, units, primary, border, burning && ((ClientRPGData.serverGameTime + i) % 8L) < 4L);
        }
    }

    /**
     * Draws a 9x9-pixel heart from rectangles: outline and dark body first, then up to six fill
     * rows rising from the bottom, and a cross highlight once units reach 0.95.
     */
    private static void drawGuiltIcon(GuiGraphics g, int x, int y, float units, int primary, int border, boolean pulse) {
        int outline = withAlpha(pulse ? -11446 : -12974323, pulse ? 235 : 210);
        int inner = withAlpha(-15662329, 180);
        // Heart outline and empty body; the fill rises from the bottom row upward.
        g.m_280509_(x + 3, y + 0, x + 6, y + 1, outline);
        g.m_280509_(x + 1, y + 1, x + 3, y + 2, outline);
        g.m_280509_(x + 6, y + 1, x + 8, y + 2, outline);
        g.m_280509_(x + 0, y + 2, x + 1, y + 5, outline);
        g.m_280509_(x + 8, y + 2, x + 9, y + 5, outline);
        g.m_280509_(x + 1, y + 5, x + 2, y + 7, outline);
        g.m_280509_(x + 7, y + 5, x + 8, y + 7, outline);
        g.m_280509_(x + 2, y + 7, x + 4, y + 8, outline);
        g.m_280509_(x + 5, y + 7, x + 7, y + 8, outline);
        g.m_280509_(x + 4, y + 8, x + 5, y + 9, outline);
        g.m_280509_(x + 2, y + 2, x + 7, y + 5, inner);
        g.m_280509_(x + 3, y + 5, x + 6, y + 7, inner);

        if (units <= 0.0F) return;
        // Any positive units shows at least one row and the count rounds up: 0.5 gives ceil(3.0) =
        // 3 rows and 0.34 gives ceil(2.04) = 3.
        int fillRows = Mth.m_14045_((int)Math.ceil(units * 6.0F), 1, 6);
        int fill = withAlpha(primary, 235);
        int hi = withAlpha(border, 195);
        for (int row = 0; row < fillRows; ++row) {
            int dy = y + 7 - row;
            // Row widths follow the heart shape: the bottom two rows are 3 pixels wide, the next
            // two 5 and the top two 7.
            int halfW = row < 2 ? 1 : row < 4 ? 2 : 3;
            g.m_280509_(x + 4 - halfW, dy, x + 5 + halfW, dy + 1, fill);
        }
        if (units >= 0.95F) {
            g.m_280509_(x + 4, y + 2, x + 5, y + 7, hi);
            g.m_280509_(x + 3, y + 3, x + 6, y + 4, hi);
        }
    }

    /**
     * Chooses the class-specific meter. Cardsharp, Corebound and Sinned each apply their own
     * visibility rules and return; knight and runeblade share the RESOLVE bar below, and any other
     * class draws nothing here.
     */
    private static void renderClassResourceMeter(GuiGraphics g, Minecraft mc, int w, int h, boolean active) {
        long now = System.currentTimeMillis();
        boolean transientVisible = active || now < classResourceVisibleUntilMs;
        // Cardsharp uses the card-table HUD; the other class bars keep their own visibility rules.
        if ("cardsharp".equals(ClientRPGData.classId)) {
            renderCardsharpHandHud(g, mc, w, h, transientVisible);
            return;
        }
        if ("dragon_class_interface".equals(ClientRPGData.classId)) {
            // Shown while active, selecting, recently changed, or in a dangerous core state.
            boolean shouldShow = active
                    || coreboundInterfaceHeld
                    || transientVisible
                    || ClientRPGData.coreChaos >= 75
                    || ClientRPGData.coreContainment <= 60
                    || ClientRPGData.coreLimiter > 0
                    || ClientRPGData.coreStrain > 0
                    || ClientRPGData.serverGameTime < ClientRPGData.coreMeltdownUntil
                    || ClientRPGData.serverGameTime < ClientRPGData.coreLastInterfaceUntil;
            if (shouldShow) {
                renderDragonInterfaceMeter(g, mc, w, h, active);
            }
            return;
        }
        // Sinned needs skill 0; with Saintless (skill 11) absolution alone no longer keeps the
        // meter visible.
        if ("sinned".equals(ClientRPGData.classId)) {
            if (!ClientRPGData.isSkillUnlocked("sinned", 0)) return;
            final boolean saint = ClientRPGData.isSkillUnlocked("sinned", 11);
            // Shown while guilt, stains, an ordeal or (without Saintless) absolution exist,
            // or briefly after a Sinned state change.
            final boolean shouldShow = ClientRPGData.sinnedGuilt > 0
                    || ClientRPGData.sinnedStains > 0
                    || (ClientRPGData.sinnedActiveOrdeal != null && !ClientRPGData.sinnedActiveOrdeal.isBlank())
                    || (!saint && ClientRPGData.sinnedAbsolution > 0)
                    || now < sinnedResourceVisibleUntilMs;
            if (shouldShow) renderSinnedMeter(g, mc, w, h, active);
            return;
        }
        String text;
        int value;
        int cap;
        int color = classAccent(ClientRPGData.classId);
        if ("knight".equals(ClientRPGData.classId)) {
            text = "RESOLVE";
            value = ClientRPGData.resolve;
            cap = 100;
        } else if ("runeblade".equals(ClientRPGData.classId)) {
            text = "RUNES " + ClientRPGData.runes + "/3  RESOLVE";
            value = ClientRPGData.resolve;
            cap = 100;
        } else {
            return;
        }
        // A zero resolve bar shows only while the ultimate is active or the transient window is
        // open.
        if (value <= 0 && !active && !transientVisible) return;

        // The bar is dimmer (190) outside the ultimate, and its backdrop is capped at 210.
        int a = active ? 255 : 190;
        int barW = 132;
        int barH = 7;
        int x = 12;
        int y = h - 44;
        // Fill is value over cap times the 130-pixel interior, clamped; e.g. resolve 40 of 100
        // fills 52.
        int fill = Math.max(0, Math.min(barW - 2, (int) ((barW - 2) * ((float) value / (float) Math.max(1, cap)))));
        g.m_280509_(x - 4, y - 11, x + barW + 38, y + barH + 6, withAlpha(-871822574, Math.min(a, 210)));
        g.m_280509_(x - 4, y - 11, x - 2, y + barH + 6, withAlpha(color, a));
        g.m_280056_(mc.f_91062_, text, x + 3, y - 10, withAlpha(-6456, a), false);
        g.m_280056_(mc.f_91062_, String.valueOf(value), x + barW + 6, y - 10, withAlpha(-2497281, a), false);
        g.m_280509_(x, y, x + barW, y + barH, withAlpha(-16381939, a));
        g.m_280509_(x + 1, y + 1, x + barW - 1, y + barH - 1, withAlpha(-14998480, a));
        if (fill > 1) g.m_280509_(x + 1, y + 1, x + 1 + fill, y + barH - 1, withAlpha(color, a));
    }

    /** Cardsharp card table: hand, hand label, blackjack score, chips, stake pips, hint and heat bar. */
    private static void renderCardsharpHandHud(GuiGraphics g, Minecraft mc, int w, int h, boolean transientVisible) {
        // Activity comes from the ultimate timer here, not from the caller's flag.
        boolean active = ClientRPGData.serverGameTime < ClientRPGData.ultimateActiveUntil;
        boolean hasCards = !ClientRPGData.cardsharpHand.isEmpty();
        boolean ante = ClientRPGData.cardsharpStake > 0;
        // A non-empty hand always shows the table. An empty hand shows it only while the ultimate
        // is active, or inside the transient window with a stake above zero.
        if (!active && !transientVisible && !hasCards) return;
        if (!hasCards && !ante && !active) return;

        int cardW = 22;
        int cardH = 30;
        int gap = 3;
        // Slot count is 5 during the ultimate, otherwise the hand size clamped to 3-4; e.g. a
        // 2-card hand shows 3 slots, and a 6-card hand shows 4 slots with only its first 4 cards
        // drawn.
        int maxSlots = active ? 5 : Math.max(3, Math.min(4, Math.max(3, ClientRPGData.cardsharpHand.size())));
        int dealt = Math.min(maxSlots, ClientRPGData.cardsharpHand.size());
        int x = 12;
        int y = h - 92;
        int a = active ? 248 : transientVisible ? 224 : 168;
        int rowW = maxSlots * (cardW + gap);
        // Panel width grows with the slot row: 4 slots need 4 × 25 + 86 = 186 pixels, just over
        // the 184 minimum.
        int panelW = Math.max(184, rowW + 86);
        int panelH = cardH + 40;
        // Accent in priority order: ultimate active, stake of 3 or more, otherwise the default.
        int color = active ? -45729 : ClientRPGData.cardsharpStake >= 3 ? -26051 : -12211;
        int heat = Math.max(0, Math.min(100, ClientRPGData.cardsharpHeat));

        g.m_280509_(x - 6, y - 18, x + panelW, y + panelH, withAlpha(-569898480, a));
        g.m_280509_(x - 6, y - 18, x - 3, y + panelH, withAlpha(color, a));
        g.m_280509_(x - 3, y - 18, x + panelW, y - 16, withAlpha(color, active ? 245 : 180));

        String stakeLabel = active ? "FINAL TABLE" : ClientRPGData.cardsharpStake > 0
                ? "STAKE " + ClientRPGData.cardsharpStake : "CARD TABLE";
        g.m_280056_(mc.f_91062_, stakeLabel, x, y - 14, withAlpha(-8024, a), false);
        String handLabel = evaluateHandLabel(ClientRPGData.cardsharpHand);
        g.m_280056_(mc.f_91062_, handLabel, x + 84, y - 14, withAlpha(-2497281, a), false);

        for (int i = 0; i < dealt; i++) {
            drawCard(g, mc, ClientRPGData.cardsharpHand.get(i), x + i * (cardW + gap), y, cardW, cardH, a);
        }
        // Undealt slots are drawn as dim card backs whose alpha never drops below 80.
        for (int i = dealt; i < maxSlots; i++) {
            int empty = x + i * (cardW + gap);
            g.m_280509_(empty, y, empty + cardW, y + cardH, withAlpha(-15657442, Math.max(80, a - 70)));
            g.m_280509_(empty + 2, y + 2, empty + cardW - 2, y + cardH - 2, withAlpha(-16447733, Math.max(80, a - 86)));
        }

        int infoX = x + maxSlots * (cardW + gap) + 7;
        int bj = blackjackScore(ClientRPGData.cardsharpHand);
        // A blackjack score is shown from two cards on: exactly 21, BUST above 21, otherwise BJ
        // plus the score.
        String bjText = ClientRPGData.cardsharpHand.size() >= 2
                ? (bj == 21 ? "21" : bj > 21 ? "BUST" : "BJ " + bj) : "BJ --";
        g.m_280056_(mc.f_91062_, bjText, infoX, y + 2, withAlpha(bj == 21 ? -12211 : bj > 21 ? -45729 : -3616028, a), false);
        g.m_280056_(mc.f_91062_, "CHIP " + ClientRPGData.cardsharpCredits, infoX, y + 14, withAlpha(-12211, a), false);

        int stakeY = y + cardH + 5;
        // Stake pips: 8 during the ultimate, otherwise 6; the first cardsharpStake pips take the
        // accent, so a stake above the pip count simply fills them all.
        int pips = active ? 8 : 6;
        for (int i = 0; i < pips; i++) {
            int c = i < ClientRPGData.cardsharpStake ? color : -14341323;
            g.m_280509_(x + i * 9, stakeY + 1, x + i * 9 + 6, stakeY + 7, withAlpha(c, a));
        }
        boolean crouch = mc.f_91074_ != null && mc.f_91074_.m_6047_();
        boolean sprint = mc.f_91074_ != null && mc.f_91074_.m_20142_();
        int curHand = ClientRPGData.cardsharpHand.size();
        String hint;
        // The first matching rule picks the hint: high heat with cards outside the ultimate, then
        // an empty hand, then crouch and sprint with two or more cards, crouch with fewer than
        // two, crouch alone, sprint alone, and finally the default for the ultimate state.
        if (heat >= 80 && hasCards && !active) hint = "heat high: cash out";
        else if (!hasCards) hint = crouch ? "cheat cut" : "hit to deal";
        else if (crouch && sprint && curHand >= 2) hint = "double down";
        else if (crouch && curHand < 2) hint = "cheat cut";
        else if (crouch) hint = "cashout";
        else if (sprint) hint = "raise | crouch = double";
        else hint = active ? "cashout or build to 5" : "build to 3 | crouch cash";
        g.m_280056_(mc.f_91062_, hint, x + 72, stakeY, withAlpha(-4208166, 185), false);

        // The heat bar appears for any heat above zero or during the ultimate; heat is clamped to
        // 0-100 and the colour changes at 70. Example: heat 50 on a 166-pixel bar fills 83.
        if (heat > 0 || active) {
            int barY = y + cardH + 22;
            int barW = panelW - 18;
            int fill = Math.max(0, Math.min(barW, (int)(barW * (heat / 100.0F))));
            g.m_280509_(x, barY, x + barW, barY + 4, withAlpha(-15328734, a));
            if (fill > 0) g.m_280509_(x, barY + 1, x + fill, barY + 3, withAlpha(heat >= 70 ? -45729 : -12211, a));
        }
    }

    private static void drawCard(GuiGraphics g, Minecraft mc, String card, int x, int y, int w, int h, int alpha) {
        // Card ids are the rank followed by a one-letter suit, e.g. "AS" or "10H".
        String rank = card != null && card.length() >= 2 ? card.substring(0, card.length() - 1) : "?";
        // For 10H the rank is 10 and the suit H; a one-character id yields rank ? with itself as
        // the suit, and null yields ? for both, which suitGlyph draws as ?.
        String suit = card != null && card.length() >= 1 ? card.substring(card.length() - 1) : "?";
        // H and D take the first colour; every other suit, including ?, takes the second.
        int suitColor = "HD".contains(suit) ? -45729 : -1249288;
        g.m_280509_(x, y, x + w, y + h, withAlpha(-1516341, alpha));
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, withAlpha(-15265768, alpha));
        g.m_280509_(x + 2, y + 2, x + w - 2, y + h - 2, withAlpha(-1055275, alpha));
        g.m_280056_(mc.f_91062_, rank, x + 3, y + 3, withAlpha(suitColor, alpha), false);
        g.m_280056_(mc.f_91062_, suitGlyph(suit), x + w - 8, y + h - 11, withAlpha(suitColor, alpha), false);
    }

    /**
     * Maps a suit letter to its Unicode card-suit symbol; any other letter shows ?.
     */
    private static String suitGlyph(String suit) {
        return switch (suit) {
            case "S" -> "\u2660";
            case "H" -> "\u2665";
            case "D" -> "\u2666";
            case "C" -> "\u2663";
            default -> "?";
        };
    }

    /**
     * Names the best poker-style hand with blackjack spliced into the ranking: royal flush,
     * straight flush, blackjack, four of a kind, full house, flush, straight, three of a kind, two
     * pair, pair, suited, high card. A null or empty hand gives EMPTY.
     */
    private static String evaluateHandLabel(List<String> hand) {
        int n = hand == null ? 0 : hand.size();
        if (n <= 0) return "EMPTY";
        // Counts cards per rank value with the ace as 14; cards whose rank does not parse are left
        // out of the counts and values, but their last character still adds a suit.
        int[] ranks = new int[15];
        Set<String> suits = new HashSet<>();
        Set<Integer> values = new TreeSet<>();
        for (String card : hand) {
            int v = rankValue(card);
            if (v > 0) {
                ranks[v]++;
                values.add(v);
            }
            if (card != null && card.length() > 0) suits.add(card.substring(card.length() - 1));
        }
        int bj = blackjackScore(hand);
        boolean bjValid = n >= 2 && bj == 21;
        // One shared suit counts as suited from three cards and as a flush from five; straights
        // need five cards.
        boolean flush = suits.size() == 1 && n >= 3;
        boolean flush5 = flush && n >= 5;
        boolean straight5 = n >= 5 && isStraight(values);
        boolean royal = flush5 && values.contains(10) && values.contains(11) && values.contains(12) && values.contains(13) && values.contains(14);
        int pairs = 0;
        boolean hasThree = false;
        // pairs counts every rank held two or more times, so a triple also adds a pair. That is
        // how FULL HOUSE works: K K K 4 4 gives hasThree with pairs 2, while K K K alone gives
        // THREE KIND.
        boolean hasFour = false;
        for (int i = 2; i <= 14; i++) {
            if (ranks[i] >= 4) hasFour = true;
            if (ranks[i] >= 3) hasThree = true;
            if (ranks[i] >= 2) pairs++;
        }
        if (royal) return "ROYAL FLUSH";
        if (flush5 && straight5) return "STRAIGHT FLUSH";
        // Blackjack outranks four of a kind: AS KH gives BLACKJACK, while AS KS QS JS 10S matches
        // ROYAL FLUSH first.
        if (bjValid) return "BLACKJACK";
        if (hasFour) return "FOUR KIND";
        if (hasThree && pairs >= 2) return "FULL HOUSE";
        if (flush5) return "FLUSH";
        if (straight5) return "STRAIGHT";
        if (hasThree) return "THREE KIND";
        if (pairs >= 2) return "TWO PAIR";
        if (pairs == 1) return "PAIR";
        if (flush) return "SUITED";
        return "HIGH CARD";
    }

    /**
     * Counts aces as 11 and face cards as 10, then turns aces into 1 one at a time while the total
     * is over 21. Example: AS AH 9C starts at 31; one ace brings it to 21 and the loop stops.
     */
    private static int blackjackScore(List<String> hand) {
        if (hand == null || hand.isEmpty()) return 0;
        int score = 0;
        int aces = 0;
        for (String card : hand) {
            int r = rankValue(card);
            if (r == 14) {
                score += 11;
                aces++;
            } else {
                // Unparseable cards count 0, and J Q K (11-13) are capped at 10.
                score += Math.min(10, Math.max(0, r));
            }
        }
        while (score > 21 && aces > 0) {
            score -= 10;
            aces--;
        }
        return score;
    }

    /**
     * The rank is everything before the last character. Face letters map to 11-14 with the ace
     * high, digits are parsed (10H gives 10), and anything unparseable or shorter than two
     * characters gives 0.
     */
    private static int rankValue(String card) {
        if (card == null || card.length() < 2) return 0;
        String rank = card.substring(0, card.length() - 1);
        return switch (rank) {
            case "A" -> 14;
            case "K" -> 13;
            case "Q" -> 12;
            case "J" -> 11;
            default -> {
                try { yield Integer.parseInt(rank); }
                catch (Exception ignored) { yield 0; }
            }
        };
    }

    /**
     * Looks for five consecutive values, from 2-6 up to 10-14, then the ace-low run A 2 3 4 5;
     * duplicates do not matter because values is a set.
     */
    private static boolean isStraight(Set<Integer> values) {
        if (values.size() < 5) return false;
        for (int start = 2; start <= 10; start++) {
            boolean ok = true;
            for (int v = start; v < start + 5; v++) {
                if (!values.contains(v)) {
                    ok = false;
                    break;
                }
            }
            if (ok) return true;
        }
        return values.contains(14) && values.contains(2) && values.contains(3) && values.contains(4) && values.contains(5);
    }

    /** Horror overlay for the active Sinned ordeal. */
    private static void renderSinnedOrdealOverlay(GuiGraphics g, Minecraft mc, int w, int h) {
        // A blank id tears down: audio is told the ordeal ended and every per-instance tracker is
        // reset, so the next ordeal starts from scratch.
        String raw = ClientRPGData.sinnedActiveOrdeal == null ? "" : ClientRPGData.sinnedActiveOrdeal;
        if (raw.isBlank()) {
            handleSinnedClientAudio(mc, "", "", 0.0F, 1.0F, 0.0F);
            lastSinnedVisualRaw = "";
            lastSinnedTickRaw = "";
            lastSinnedRemembranceTick = -1;
            lastKookooPositionRaw = "";
            lastKookooPositionUntil = -1L;
            lastKookooPositionStep = -1;
            lastKookooPositionX = -1;
            lastKookooPositionY = -1;
            return;
        }

        final String ordeal = baseSinnedOrdeal(raw);
        // Timing comes from the deadline: elapsed = total - remaining, and urgency is the share of
        // total used. Example: Dozer total 90 with 30 ticks left gives elapsed 60 and urgency ≈
        // 0.67.
        final long remainingTicks = Math.max(0L, ClientRPGData.sinnedOrdealUntil - ClientRPGData.serverGameTime);
        final float total = Math.max(1.0F, sinnedOrdealVisualTicks(raw, ordeal));
        final float elapsed = Mth.m_14036_(total - remainingTicks, 0.0F, total);
        final float urgency = Mth.m_14036_(1.0F - remainingTicks / total, 0.0F, 1.0F);
        final int accent = sinnedOrdealColor(ordeal);
        final int pulse = pulseAlpha(54, 46);

        // Audio runs before the early return below, so Fool, Covet and Craven still get their
        // sounds.
        handleSinnedClientAudio(mc, raw, ordeal, elapsed, total, urgency);

        // Fool, Covet and Craven draw no HUD overlay here.
        if ("fool".equals(ordeal) || "covet".equals(ordeal) || "craven".equals(ordeal)) {
            lastSinnedVisualRaw = raw;
            return;
        }

        // The hint count rises once per new raw id, so a changed id for the same base ordeal also
        // counts as another sighting.
        if (!raw.equals(lastSinnedVisualRaw)) {
            lastSinnedVisualRaw = raw;
            SINNED_HINT_COUNTS.put(ordeal, SINNED_HINT_COUNTS.getOrDefault(ordeal, 0) + 1);
        }

        renderSinnedSoftEdgeWarning(g, w, h, ordeal, urgency, accent, pulse);
        if (!"fool".equals(ordeal)) {
            renderSinnedDeadlineMarks(g, w, h, urgency, accent, pulse);
        }

        // Each new step moves the sprite to a new seeded position.
        int step = sinnedScreenStep(ordeal, raw, elapsed, total);
        int spriteSize = sinnedSpriteSize(ordeal, urgency, pulse);
        int[] pos = sinnedScreenPosition(ordeal, raw, w, h, spriteSize, step);
        int cx = pos[0];
        int cy = pos[1];

        // Jitter is offset per step with different frequencies on x and y; Litany is excluded
        // because its shake lives in drawLitanySprite.
        int jitter = "litany".equals(ordeal) ? 0 : sinnedJitter(ordeal, urgency);
        if (jitter > 0) {
            cx += (int)(Math.sin((ClientRPGData.serverGameTime + step * 17L) * 0.42D) * jitter);
            cy += (int)(Math.cos((ClientRPGData.serverGameTime + step * 31L) * 0.36D) * jitter);
        }

        if ("sorrow".equals(ordeal)) {
            renderSinnedRain(g, mc, w, h, raw, urgency, elapsed, total, pulse);
        } else if ("witness".equals(ordeal)) {
            ResourceLocation witnessTexture = sinnedSpriteTexture(ordeal, raw, urgency, elapsed, total);
            // Witness draws 34 pixels larger at 0.88 alpha, with its input prompt beneath.
            drawSinnedSprite(g, witnessTexture, cx, cy, spriteSize + 34, 0.88F);
            renderWitnessInputCue(g, mc, raw, cx, cy, spriteSize + 34, elapsed, total, accent, pulse);
        } else {
            ResourceLocation entityTexture = sinnedSpriteTexture(ordeal, raw, urgency, elapsed, total);
            if (!"craven".equals(ordeal) && !"fool".equals(ordeal) && !"covet".equals(ordeal)) {
                if ("litany".equals(ordeal)) {
                    drawLitanySprite(g, entityTexture, cx, cy, spriteSize, elapsed, 1.0F);
                } else {
                    // Once the clock reaches its final click the face flood covers the screen, and
                    // the face sprite is drawn on top of it.
                    if ("remembrance".equals(ordeal) && remembranceFinalFace(elapsed, sinnedRemembranceTarget(raw))) {
                        renderRemembranceFaceFlood(g, w, h, raw, elapsed);
                    }
                    drawSinnedSprite(g, entityTexture, cx, cy, spriteSize, 1.0F);
                }
            }
        }
        if ("remembrance".equals(ordeal)) {
            renderKookooClockDetails(g, mc, raw, cx, cy, spriteSize, elapsed, total, accent, pulse, true);
        } else if ("litany".equals(ordeal)) {
            renderLitanyEyeCue(g, cx, cy, spriteSize, elapsed, total, accent, pulse);
        } else if ("dozer".equals(ordeal)) {
            renderDozerStrikeCue(g, cx, cy, spriteSize, urgency, accent, pulse);
        } else if ("craven".equals(ordeal)) {
            renderCravenRopeCue(g, cx, cy, spriteSize, urgency, accent, pulse);
        }

        // The rule text shows until an ordeal has been seen a few times; the panic text near the deadline.
        boolean known = SINNED_HINT_COUNTS.getOrDefault(ordeal, 0) > 2;
        // Example: a total of 90 shows the rule while elapsed is below min(48, 37.8) = 37.8 ticks.
        boolean showRule = !known && !"litany".equals(ordeal) && elapsed < Math.min(48.0F, total * 0.42F);
        boolean showPanic = !"fool".equals(ordeal) && !"remembrance".equals(ordeal) && !"litany".equals(ordeal)
                && urgency > 0.82F;
        if (showRule || showPanic) {
            renderSinnedShortInstruction(g, mc, raw, ordeal, cx, cy, spriteSize, accent, showRule, showPanic);
        }

        // Gate locks are drawn only while the ultimate is active.
        if (ClientRPGData.serverGameTime < ClientRPGData.ultimateActiveUntil) {
            renderSinnedGateLocks(g, w, h, pulse);
        }
    }

    /** Secondary Remembrance/Litany overlays stacked by Saintless guilt or the apex trial. */
    private static void renderSinnedStackedOverlays(GuiGraphics g, Minecraft mc, int w, int h) {
        // The stack size comes from stackedSinnedCount; zero clears all stacked audio state so no
        // queued cue plays later.
        int stack = stackedSinnedCount();
        if (stack <= 0) {
            clearSinnedStackedAudio();
            return;
        }
        long t = ClientRPGData.serverGameTime;
        Set<String> activeAudioKeys = new HashSet<>();
        for (int i = 0; i < stack; ++i) {
            // Alternate Remembrance and Litany; each Remembrance instance gets its own hand and target.
            String ordeal = i % 2 == 0 ? "remembrance" : "litany";
            String raw = ordeal;
            if ("remembrance".equals(ordeal)) {
                int instance = i / 2;
                String family = instance % 2 == 0 ? "main" : "offhand";
                // The variant is the Remembrance target 3-12 and shifts with every 100 guilt; e.g.
                // index 2 at guilt 450 gives 3 + (2 + 4) mod 10 = 9, and since it is the second
                // Remembrance instance the raw id is remembrance_offhand_9.
                int variant = 3 + Math.floorMod(i + ClientRPGData.sinnedGuilt / 100, 10);
                raw = "remembrance_" + family + "_" + variant;
            }
            float total = sinnedOrdealVisualTicks(raw, ordeal);
            // Stacked copies loop endlessly: elapsed is the local clock modulo the visual length,
            // offset by 29 ticks per index so the copies run out of step.
            float elapsed = Math.floorMod((int)(t + i * 29L), Math.max(1, (int)Math.ceil(total)));
            // Urgency here is just elapsed over total, so it restarts with every loop.
            float urgency = Mth.m_14036_(elapsed / Math.max(1.0F, total), 0.0F, 1.0F);
            int accent = sinnedOrdealColor(ordeal);
            int pulse = pulseAlpha(54, 46);
            // Stacked sprites are 18 pixels smaller than the main sprite, with a minimum of 38.
            int size = Math.max(38, sinnedSpriteSize(ordeal, urgency, pulse) - 18);
            int step = sinnedScreenStep(ordeal, raw, elapsed, total);
            // The position seed includes the index and the guilt hundreds, so copies spread apart
            // and jump when guilt crosses a multiple of 100.
            String posRaw = raw + ":saintless_screen:" + i + ":" + (ClientRPGData.sinnedGuilt / 100);
            int[] p = sinnedScreenPosition(ordeal, posRaw, w, h, size, step);
            // Audio keys combine index and raw id, so each copy tracks its own phase.
            String audioKey = "stack:" + i + ":" + raw;
            activeAudioKeys.add(audioKey);
            handleSinnedStackedClientAudio(mc, audioKey, raw, ordeal, elapsed, total, urgency);

            // Stacked copies are drawn translucent.
            if ("litany".equals(ordeal)) {
                drawLitanySprite(g, sinnedSpriteTexture(ordeal, raw, urgency, elapsed, total), p[0], p[1], size, elapsed, 0.54F);
                renderLitanyEyeCue(g, p[0], p[1], size, elapsed, total, accent, pulse);
            } else if ("remembrance".equals(ordeal)) {
                drawSinnedSprite(g, sinnedSpriteTexture(ordeal, raw, urgency, elapsed, total), p[0], p[1], size, 0.62F);
                renderKookooClockDetails(g, mc, raw, p[0], p[1], size, elapsed, total, accent, pulse, false);
            }
        }
        // Drops phase entries and queued cues for keys not drawn this pass, e.g. after guilt falls
        // and the stack shrinks.
        SINNED_STACK_AUDIO_PHASES.keySet().removeIf(key -> !activeAudioKeys.contains(key));
        SINNED_STACK_AUDIO_QUEUE.removeIf(cue -> !activeAudioKeys.contains(cue.key()));
        drainSinnedStackedAudio(mc);

        // From 700 guilt a thin border appears whose alpha starts at 16 and grows by 1 per 8
        // guilt, capped at 80; e.g. 860 guilt gives 36.
        int warningWidth = ClientRPGData.sinnedGuilt >= 700 ? Math.min(80, 16 + (ClientRPGData.sinnedGuilt - 700) / 8) : 0;
        if (warningWidth > 0) {
            g.m_280509_(0, 0, w, 2, withAlpha(-55750, warningWidth));
            g.m_280509_(0, h - 2, w, h, withAlpha(-55750, warningWidth));
            g.m_280509_(0, 0, 2, h, withAlpha(-55750, warningWidth));
            g.m_280509_(w - 2, 0, w, h, withAlpha(-55750, warningWidth));
        }
    }

    /**
     * Centres the rule or panic text under the sprite, clamped 8 pixels inside the screen sides,
     * with a 1-pixel shadow. Panic text wins when both are requested, and an empty command such as
     * Fool's panic draws nothing.
     */
    private static void renderSinnedShortInstruction(GuiGraphics g, Minecraft mc, String raw, String ordeal,
                                                     int cx, int cy, int spriteSize, int accent,
                                                     boolean showRule, boolean showPanic) {
        String command = showPanic ? sinnedOrdealPanic(ordeal, raw) : sinnedOrdealCommand(raw);
        if (command.isBlank()) return;
        int tw = mc.f_91062_.m_92895_(command);
        int x = Mth.m_14045_(cx - tw / 2, 8, mc.m_91268_().m_85445_() - tw - 8);
        int y = Mth.m_14045_(cy + spriteSize / 2 + 11, 18, mc.m_91268_().m_85446_() - 24);
        int color = showPanic ? -1 : accent;
        int alpha = showPanic ? 250 : 220;
        g.m_280056_(mc.f_91062_, command, x + 1, y + 1, withAlpha(0xFF000000, 190), false);
        g.m_280056_(mc.f_91062_, command, x, y, withAlpha(color, alpha), false);
    }

    /**
     * Short rule per ordeal; Remembrance chooses the hand by whether raw contains off and appends
     * its target number.
     */
    private static String sinnedOrdealCommand(String raw) {
        String ordeal = baseSinnedOrdeal(raw);
        return switch (ordeal) {
            case "remembrance" -> raw.contains("off")
                    ? ("OFFHAND EMPTY / " + sinnedRemembranceTarget(raw))
                    : ("MAIN HAND EMPTY / " + sinnedRemembranceTarget(raw));
            case "litany" -> "CROUCH WHEN IT LOOKS";
            case "dozer" -> "CROUCH. STOP MOVING.";
            case "sorrow" -> "GET UNDER COVER";
            case "craven" -> "FLASH CRAVEN";
            case "fool" -> "RIGHT-CLICK LANTERN. DON'T STARE.";
            case "witness" -> "FOLLOW THE INPUT";
            default -> "SURVIVE";
        };
    }

    /**
     * Panic words for the final stretch of each ordeal; Fool's is empty, so nothing is drawn for
     * it.
     */
    private static String sinnedOrdealPanic(String ordeal, String raw) {
        return switch (ordeal) {
            case "remembrance" -> raw.contains("off") ? "EMPTY OFFHAND NOW" : "EMPTY MAIN HAND NOW";
            case "litany" -> "CROUCH NOW";
            case "dozer" -> "STILL";
            case "sorrow" -> "COVER";
            case "craven" -> "RESET MADNESS";
            case "fool" -> "";
            case "witness" -> "PRESS IT";
            default -> "SENTENCE";
        };
    }

    /**
     * Picks the texture under textures/gui/sinned/: Remembrance switches from clock to face at its
     * final click, Litany shows litany_0 to litany_3 by open eye, Dozer opens at 60 ticks and Fool
     * snaps above urgency 0.64; every other ordeal uses its base id.
     */
    private static ResourceLocation sinnedSpriteTexture(String ordeal, String raw, float urgency, float elapsed, float total) {
        String key = baseSinnedOrdeal(raw);
        if (key.isBlank()) key = ordeal;
        if ("remembrance".equals(ordeal)) {
            int target = sinnedRemembranceTarget(raw);
            key = remembranceFinalFace(elapsed, target) ? "remembrance_face" : "remembrance_clock";
        } else if ("litany".equals(ordeal)) {
            // litany_0 is closed; litany_1..3 show the currently open eye.
            key = "litany_" + litanyOpenEye(elapsed);
        } else if ("dozer".equals(ordeal)) {
            key = elapsed >= 60.0F ? "dozer_open" : "dozer_closed";
        } else if ("craven".equals(ordeal)) {
            key = "craven";
        } else if ("fool".equals(ordeal)) {
            key = urgency > 0.64F ? "fool_snap" : "fool";
        }
        return new ResourceLocation("ffrpg", "textures/gui/sinned/" + key + ".png");
    }

    private static void drawSinnedSprite(GuiGraphics g, ResourceLocation texture, int cx, int cy, int size, float alpha) {
        // Full 128x128 texture scaled to the given size, centred, with its alpha modulated.
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, Mth.m_14036_(alpha, 0.0F, 1.0F));
        g.m_280411_(texture, cx - size / 2, cy - size / 2, size, size, 0.0F, 0.0F, 128, 128, 128, 128);
        // The shader colour is reset so later GUI draws are not tinted by this alpha.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Covers the screen with a dark wash and 54 face sprites whose size, position and alpha are
     * hashed from raw and the index, so the layout stays stable for one id. Positions span 80
     * pixels past every edge so faces bleed off-screen; sizes run 34-107, alpha 0.30-0.74, and a
     * slow sine drift of up to 10 by 7 pixels follows elapsed.
     */
    private static void renderRemembranceFaceFlood(GuiGraphics g, int w, int h, String raw, float elapsed) {
        ResourceLocation texture = new ResourceLocation("ffrpg", "textures/gui/sinned/remembrance_face.png");
        g.m_280509_(0, 0, w, h, withAlpha(-15072762, 74));
        int faces = 54;
        int spanW = Math.max(1, w + 160);
        int spanH = Math.max(1, h + 160);
        for (int i = 0; i < faces; ++i) {
            int u = sinnedHash(raw + ":face_flood:" + i, 9191L);
            int size = 34 + Math.floorMod(u >> 4, 74);
            int x = Math.floorMod(u * 31 + i * 83, spanW) - 80;
            int y = Math.floorMod(u * 17 + i * 47, spanH) - 80;
            int driftX = (int)Math.round(Math.sin((elapsed + i * 5.0F) * 0.18F) * 10.0F);
            int driftY = (int)Math.round(Math.cos((elapsed + i * 7.0F) * 0.15F) * 7.0F);
            float alpha = 0.30F + Math.floorMod(u >> 11, 45) / 100.0F;
            drawSinnedSprite(g, texture, x + driftX, y + driftY, size, alpha);
        }
    }

    /** Draws the Litany sprite with a fast shiver and a slight tilt, tinted red during warnings. */
    private static void drawLitanySprite(GuiGraphics g, ResourceLocation texture, int cx, int cy, int size,
                                         float elapsed, float alpha) {
        // Uses real time rather than the tick clock, so the shiver moves every frame; the
        // amplitude is 1.75 while an eye is open, 1.35 during a warning and 0.95 otherwise.
        double now = System.nanoTime() * 0.000000001D;
        boolean urgent = litanyWarning(elapsed);
        boolean open = litanyOpenEye(elapsed) > 0;
        double intensity = open ? 1.75D : (urgent ? 1.35D : 0.95D);
        int shakeX = (int)Math.round(Math.sin(now * 124.0D) * intensity + Math.sin(now * 219.0D) * 0.35D);
        int shakeY = (int)Math.round(Math.cos(now * 137.0D) * (intensity * 0.55D) + Math.sin(now * 181.0D) * 0.30D);
        float tilt = (float)(Math.sin(now * 43.0D) * 0.022D + Math.sin(now * 79.0D) * 0.009D);
        // The tilt pivots 22% of the sprite size below its centre.
        float pivotY = cy + size * 0.22F;

        RenderSystem.enableBlend();
        if (urgent) RenderSystem.setShaderColor(1.0F, 0.24F, 0.22F, Mth.m_14036_(alpha, 0.0F, 1.0F));
        else RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, Mth.m_14036_(alpha, 0.0F, 1.0F));

        // Push, translate to the pivot, rotate by tilt, translate back, draw, pop; the pop limits
        // the transform to this sprite.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx + shakeX, pivotY + shakeY, 0.0F);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_(tilt));
        g.m_280168_().m_252880_(-(cx + shakeX), -(pivotY + shakeY), 0.0F);
        g.m_280411_(texture, cx + shakeX - size / 2, cy + shakeY - size / 2, size, size,
                0.0F, 0.0F, 128, 128, 128, 128);
        g.m_280168_().m_85849_();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void drawSinnedTallSprite(GuiGraphics g, ResourceLocation texture, int cx, int cy, int height, float alpha) {
        // Draws the sprite with a taller-than-wide aspect ratio.
        int h = Math.max(104, height);
        // Height is at least 104 and width 57% of it with a minimum of 52; e.g. height 120 gives a
        // 68x120 quad.
        int w = Math.max(52, (int)(h * 0.57F));
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, Mth.m_14036_(alpha, 0.0F, 1.0F));
        g.m_280411_(texture, cx - w / 2, cy - h / 2, w, h, 0.0F, 0.0F, 128, 128, 128, 128);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Base size per ordeal, plus up to 10 pixels with urgency and 2 more on pulse peaks above 72;
     * e.g. Remembrance at urgency 0.5 is 104 + 5 = 109, or 111 on a peak.
     */
    private static int sinnedSpriteSize(String ordeal, float urgency, int pulse) {
        int base = switch (ordeal) {
            case "witness" -> 92;
            case "sorrow" -> 92;
            case "craven", "fool" -> 148;
            case "remembrance" -> 104;
            default -> 74;
        };
        return base + (int)(urgency * 10.0F) + (pulse > 72 ? 2 : 0);
    }

    /**
     * Returns a number that changes when the sprite should jump to a new spot. Craven, Fool and
     * Witness step every 42, 48 and 60 ticks; the other ordeals use 9999, which keeps them at step
     * 0 across their whole visual length. Example: Craven at elapsed 100 is step 2.
     */
    private static int sinnedScreenStep(String ordeal, String raw, float elapsed, float total) {
        if ("litany".equals(ordeal)) {
            // Litany only moves when the next eye cycle starts.
            return litanyCycleIndex(elapsed);
        }
        if ("remembrance".equals(ordeal)) {
            // Remembrance moves once per clock click, up to one past its target.
            int clickStep = remembranceCountStep(elapsed);
            // Before the first click the step is 0, the same as at the first click, so the sprite
            // holds still from the intro through click 0.
            if (clickStep < 0) return 0;
            return Math.min(sinnedRemembranceTarget(raw) + 1, clickStep);
        }
        int intervalTicks;
        switch (ordeal) {
            case "craven" -> intervalTicks = 42;
            case "fool" -> intervalTicks = 48;
            case "witness" -> intervalTicks = 60;
            default -> intervalTicks = 9999;
        }
        return Math.max(0, (int)(elapsed / Math.max(1, intervalTicks)));
    }

    /**
     * Returns the sprite centre. Sorrow, Dozer and Witness use fixed anchors, Craven and Fool
     * orbit on an ellipse, Remembrance uses a cached hashed spot, and every other ordeal gets a
     * hashed spot inside margins that keep the sprite and its caption on screen.
     */
    private static int[] sinnedScreenPosition(String ordeal, String raw, int w, int h, int size, int step) {
        if ("sorrow".equals(ordeal)) {
            return new int[]{w / 2, Math.max(52, h / 5)};
        }
        if ("dozer".equals(ordeal)) {
            return new int[]{w / 2, h / 2};
        }
        if ("witness".equals(ordeal)) {
            return new int[]{w / 2, Math.max(72, h / 3)};
        }
        if ("craven".equals(ordeal) || "fool".equals(ordeal)) {
            // Craven and Fool sit on an ellipse around the screen centre.
            int seed = sinnedHash(raw + ":orbit:" + ClientRPGData.sinnedOrdealUntil,
                    step * 727L + ClientRPGData.sinnedGuilt * 31L);
            // Seeded base angle between 0 and 6.27 radians.
            double angle = Math.floorMod(seed, 628) / 100.0D;
            double radiusX, radiusY;
            if ("craven".equals(ordeal)) {
                // Craven advances 0.42 radians per step from its seeded angle; Fool ignores the
                // seed and circles with the clock, offset by pi.
                angle += step * 0.42D;
            } else {
                angle = Math.PI + ClientRPGData.serverGameTime * 0.022D + step * 0.38D;
            }
            // Radii are 34% of the width and 25% of the height, at least 94 and 54; the result is
            // clamped so the sprite stays inside edge margins, with extra room kept at the bottom.
            radiusX = Math.max(94, (int)(w * 0.34D));
            radiusY = Math.max(54, (int)(h * 0.25D));
            int cx = w / 2 + (int)(Math.cos(angle) * radiusX);
            int cy = h / 2 + (int)(Math.sin(angle) * radiusY);
            int halfX = Math.max(54, size / 2 + 8);
            int topY = Math.max(42, size / 2 + 8);
            int bottomY = Math.max(62, size / 2 + 26);
            return new int[]{Mth.m_14045_(cx, halfX, w - halfX), Mth.m_14045_(cy, topY, h - bottomY)};
        }

        // Margins grow with sprite size. Example: width 480, height 270 and size 74 give margin
        // 47, top 43 and bottom 61, so x spans 47-432 and y spans 43-208.
        int margin = Math.max(42, size / 2 + 10);
        int topMargin = Math.max(32, size / 2 + 6);
        int bottomMargin = Math.max(58, size / 2 + 24);
        int usableW = Math.max(1, w - margin * 2);
        int usableH = Math.max(1, h - topMargin - bottomMargin);
        if ("remembrance".equals(ordeal)) {
            // Keep a Kookoo in place until its count advances or a new instance starts.
            int realStep = Math.max(0, step);
            long seed = ClientRPGData.sinnedOrdealUntil;
            // A new spot is hashed when the id or deadline changes, when nothing is cached, or
            // when the step rises; a step that stays or falls reuses the cached spot.
            boolean firstPosition = !raw.equals(lastKookooPositionRaw)
                    || seed != lastKookooPositionUntil
                    || lastKookooPositionX < 0
                    || lastKookooPositionY < 0;
            boolean advancedCount = realStep > lastKookooPositionStep;
            if (firstPosition || advancedCount) {
                int hash = sinnedHash(raw + ":" + ClientRPGData.sinnedOrdealUntil + ":kookoo_step", realStep * 911L);
                lastKookooPositionRaw = raw;
                lastKookooPositionUntil = seed;
                lastKookooPositionStep = realStep;
                lastKookooPositionX = margin + Math.floorMod(hash, usableW);
                // Dividing the hash by 97 gives y different bits from x.
                lastKookooPositionY = topMargin + Math.floorMod(hash / 97, usableH);
            }
            return new int[]{lastKookooPositionX, lastKookooPositionY};
        }

        // Other ordeals pick a seeded spot inside the safe margins.
        long localSalt = (long)step * 911L + ClientRPGData.sinnedGuilt * 17L + ClientRPGData.sinnedStains * 41L;
        String seedRaw = raw + ":" + ordeal + ":" + ClientRPGData.sinnedOrdealUntil;
        // The salt mixes step, guilt and stains, so a guilt or stain change also relocates the
        // sprite.
        int hash = sinnedHash(seedRaw, localSalt);
        int x = margin + Math.floorMod(hash, usableW);
        int y = topMargin + Math.floorMod(hash / 97, usableH);
        return new int[]{x, y};
    }

    /**
     * Deterministic 31-multiplier string hash seeded by the salt, followed by xor-shift mixing;
     * the top bit is masked off, so the result is never negative and works with floorMod and
     * division alike.
     */
    private static int sinnedHash(String value, long salt) {
        int h = 0x4D1F2B3C ^ (int)salt;
        for (int i = 0; i < value.length(); ++i) {
            h = h * 31 + value.charAt(i);
        }
        h ^= h >>> 16;
        h *= 0x45D9F3B;
        h ^= h >>> 16;
        return h & 0x7fffffff;
    }

    /**
     * Jitter in pixels: Litany 0; Craven, Fool, Sorrow, Dozer and Remembrance 0 plus up to 2 with
     * urgency; every other ordeal 2 plus up to 2. Example: Witness at urgency 0.6 gives 2 + 1 = 3.
     */
    private static int sinnedJitter(String ordeal, float urgency) {
        return switch (ordeal) {
            // Litany's shake lives on the sprite itself.
            case "litany" -> 0;
            case "craven", "fool" -> 0;
            case "sorrow", "dozer", "remembrance" -> 0;
            default -> 2;
        } + (int)(urgency * ("litany".equals(ordeal) ? 0.0F : 2.0F));
    }

    /**
     * Thin 5-pixel frame whose alpha rises with urgency from 3 to 11 (4 to 12 for Sorrow), plus 6
     * at two or more stains; above urgency 0.82 a brighter 2-pixel top and bottom line flashes on
     * pulse peaks above 72.
     */
    private static void renderSinnedSoftEdgeWarning(GuiGraphics g, int w, int h, String ordeal, float urgency, int accent, int pulse) {
        int base = "sorrow".equals(ordeal) ? (int)(4.0F + urgency * 8.0F) : (int)(3.0F + urgency * 8.0F);
        if (ClientRPGData.sinnedStains >= 2) base += 6;
        int color = "remembrance".equals(ordeal) ? -16772578 : "sorrow".equals(ordeal) ? -11862008 : -15335418;
        g.m_280509_(0, 0, w, 5, withAlpha(color, base));
        g.m_280509_(0, h - 5, w, h, withAlpha(color, base));
        g.m_280509_(0, 0, 5, h, withAlpha(color, base));
        g.m_280509_(w - 5, 0, w, h, withAlpha(color, base));
        if (urgency > 0.82F && pulse > 72) {
            g.m_280509_(0, 0, w, 2, withAlpha(accent, 60));
            g.m_280509_(0, h - 2, w, h, withAlpha(accent, 60));
        }
    }

    /**
     * Thirteen 4-pixel marks near the top centre fill left to right with urgency, rounding up;
     * e.g. urgency 0.5 fills ceil(6.5) = 7. The last filled mark grows by pulse/42, 0-2 pixels for
     * the pulse passed in by the overlay.
     */
    private static void renderSinnedDeadlineMarks(GuiGraphics g, int w, int h, float urgency, int accent, int pulse) {
        int marks = 13;
        int filled = Mth.m_14045_((int)Math.ceil(urgency * marks), 0, marks);
        int startX = w / 2 - marks * 4;
        int y = 11;
        for (int i = 0; i < marks; ++i) {
            int color = i < filled ? accent : -14020330;
            int height = i < filled ? (4 + (i == filled - 1 ? pulse / 42 : 0)) : 2;
            g.m_280509_(startX + i * 8, y - height / 2, startX + i * 8 + 4, y + height / 2,
                    withAlpha(color, i < filled ? 145 : 70));
        }
    }

    /**
     * Seven lock glyphs 20 pixels apart near the bottom; the first sinnedGateLocks are lit and the
     * next one gets a halo on pulse peaks above 74, so with seven or more locks all are lit and no
     * halo shows.
     */
    private static void renderSinnedGateLocks(GuiGraphics g, int w, int h, int pulse) {
        int totalW = 140;
        int startX = w / 2 - totalW / 2;
        int y = h - 38;
        int max = 7;
        for (int i = 0; i < max; ++i) {
            int color = i < ClientRPGData.sinnedGateLocks ? -55750 : -12839651;
            int alpha = i < ClientRPGData.sinnedGateLocks ? 230 : 150;
            g.m_280509_(startX + i * 20, y, startX + i * 20 + 12, y + 3, withAlpha(color, alpha));
            g.m_280509_(startX + i * 20 + 4, y - 5, startX + i * 20 + 8, y + 8, withAlpha(color, alpha));
            if (i == ClientRPGData.sinnedGateLocks && pulse > 74) {
                g.m_280509_(startX + i * 20 - 2, y - 7, startX + i * 20 + 14, y + 10, withAlpha(-33910, 80));
            }
        }
    }

    /**
     * Draws the Kookoo clock: during the intro the twelve numbers with the target highlighted, a
     * large target numeral and REMEMBER; afterwards the hand and numeral count up one per click,
     * capped at the target. At the final click it draws nothing and, when stopTickingAtFinalClick
     * is set, stops the ticking once per instance.
     */
    private static void renderKookooClockDetails(GuiGraphics g, Minecraft mc, String raw, int cx, int cy,
                                                 int spriteSize, float elapsed, float total,
                                                 int accent, int pulse, boolean stopTickingAtFinalClick) {
        int target = sinnedRemembranceTarget(raw);
        // The intro shows the target number; afterwards the hand counts up click by click.
        float intro = sinnedRemembranceIntroTicks(total);
        int clickStep = remembranceCountStep(elapsed);
        boolean rememberPhase = elapsed < intro || clickStep < 0;
        // clockStep never passes the target; the face phase begins one click later, at target + 1.
        int clockStep = rememberPhase ? -1 : Math.min(target, clickStep);
        int shownNumber = rememberPhase ? target : clockStep;
        boolean facePhase = !rememberPhase && remembranceFinalFace(elapsed, target);

        // A new raw id resets the remembrance tick tracker to -2, below every audio phase, so the
        // next phase always registers as new.
        if (!raw.equals(lastSinnedTickRaw)) {
            lastSinnedTickRaw = raw;
            lastSinnedRemembranceTick = -2;
        }
        if (facePhase) {
            String cutoffKey = raw + ":" + ClientRPGData.sinnedOrdealUntil;
            if (stopTickingAtFinalClick && !cutoffKey.equals(lastKookooCutoffKey)) {
                stopSinnedKookooTicking(mc);
                lastKookooCutoffKey = cutoffKey;
            }
            return;
        }

        renderKookooClockNumbers(g, mc, cx, cy, spriteSize, target, shownNumber, rememberPhase, accent, pulse);

        // 0 points straight up; each number is one twelfth of a turn clockwise.
        double angle = -Math.PI / 2.0D + shownNumber * Math.PI * 2.0D / 12.0D;
        // Example: shownNumber 3 gives -pi/2 + pi/2 = 0, pointing right; 6 gives pi/2, pointing
        // down in screen coordinates where y grows downward.
        drawKookooArrowTexture(g, cx, cy, spriteSize, angle, rememberPhase ? 0.95F : 0.78F);

        if (rememberPhase) {
            String demand = "REMEMBER";
            int demandW = mc.f_91062_.m_92895_(demand);
            g.m_280056_(mc.f_91062_, demand, cx - demandW / 2 + 1, cy - 4 + 1, withAlpha(-16772578, 210), false);
            g.m_280056_(mc.f_91062_, demand, cx - demandW / 2, cy - 4, withAlpha(-5314561, 245), false);
        }
    }

    /**
     * Ring radius is half the sprite minus 15, at least 26; each number sits at the same clock
     * angle the hand uses for it.
     */
    private static void renderKookooClockNumbers(GuiGraphics g, Minecraft mc, int cx, int cy, int spriteSize,
                                                 int target, int current, boolean rememberPhase,
                                                 int accent, int pulse) {
        int radius = Math.max(26, spriteSize / 2 - 15);
        for (int number = 1; number <= 12; ++number) {
            double hourAngle = -Math.PI / 2.0D + number * Math.PI * 2.0D / 12.0D;
            int nx = cx + (int)(Math.cos(hourAngle) * radius);
            int ny = cy + (int)(Math.sin(hourAngle) * radius);
            boolean chosen = rememberPhase && number == target;
            // Only the target number is highlighted, and only during the intro; a bar underlines
            // it on pulse peaks above 70.
            int color = chosen ? withAlpha(-1, 250)
                    : withAlpha(-5314561, rememberPhase ? 150 : 105);
            String label = String.valueOf(number);
            g.m_280137_(mc.f_91062_, label, nx, ny - 4, color);
            if (chosen && pulse > 70) {
                g.m_280509_(nx - 8, ny + 6, nx + 8, ny + 8, withAlpha(accent, 150));
            }
        }

        // Large numeral: the target during the intro, the current count afterwards.
        String hugeNumber = String.valueOf(current);
        int hugeW = mc.f_91062_.m_92895_(hugeNumber);
        g.m_280056_(mc.f_91062_, hugeNumber, cx - hugeW / 2 + 1, cy - 24 + 1, withAlpha(-16772578, 220), false);
        g.m_280056_(mc.f_91062_, hugeNumber, cx - hugeW / 2, cy - 24,
                withAlpha(rememberPhase ? -1 : -5314561, 245), false);
    }

    /**
     * Arrow size is the sprite size minus 10, clamped to 42-96.
     */
    private static void drawKookooArrowTexture(GuiGraphics g, int cx, int cy, int spriteSize,
                                               double angle, float alpha) {
        ResourceLocation arrow = new ResourceLocation("ffrpg", "textures/gui/sinned/remembrance_arrow.png");
        int size = Math.max(42, Math.min(96, spriteSize - 10));
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, Mth.m_14036_(alpha, 0.0F, 1.0F));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0.0F);
        // The arrow art points up, so add a quarter turn to the clock angle.
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float)(angle + Math.PI / 2.0D)));
        g.m_280411_(arrow, -size / 2, -size / 2, size, size, 0.0F, 0.0F, 128, 128, 128, 128);
        g.m_280168_().m_85849_();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * The Remembrance intro lasts a fixed 54 ticks.
     */
    private static float sinnedRemembranceIntroTicks(float total) {
        return 54.0F;
    }

    // Ticks after the intro at which the Remembrance clock clicks.
    private static final float SINNED_REMEMBRANCE_CLICK_TICKS[] = {3.0F, 22.0F, 40.0F, 45.2F, 63.4F, 82.8F, 101.2F, 120.6F, 125.6F, 144.0F, 162.4F, 182.2F, 201.4F};
    /**
     * After the final click the face holds 20 ticks before the visual ordeal ends.
     */
    private static final float SINNED_REMEMBRANCE_FACE_HOLD_TICKS = 20.0F;

    /**
     * Litany opens one eye at a time for a few ticks; a warning window precedes each opening.
     */
    private static final float LITANY_EYE_ONE_TICKS = 64.8F;
    /**
     * Eyes open at 64.8, 123 and 180.2 elapsed ticks; eyes one and two stay open 10 ticks, while
     * eye three lasts only until LITANY_END_TICKS, 1.2 ticks later. Each opening is preceded by a
     * 24-tick warning, e.g. 40.8-64.8 for the first eye.
     */
    private static final float LITANY_EYE_TWO_TICKS = 123.0F;
    private static final float LITANY_EYE_THREE_TICKS = 180.2F;
    private static final float LITANY_END_TICKS = 181.4F;
    private static final float LITANY_EYE_HOLD_TICKS = 10.0F;
    private static final float LITANY_WARNING_LEAD_TICKS = 24.0F;

    /**
     * Click index reached after the intro: -1 before the intro ends or before the first click at 3
     * ticks, otherwise the last index whose click tick has passed. Example: elapsed 100 is 46 past
     * the intro; clicks at 3, 22, 40 and 45.2 have passed but not 63.4, so the result is 3. The
     * 0.001 tolerance absorbs float rounding on exact click ticks.
     */
    private static int remembranceCountStep(float elapsed) {
        float intro = sinnedRemembranceIntroTicks(0.0F);
        if (elapsed < intro) return -1;
        float c = elapsed - intro;
        int out = -1;
        for (int i = 0; i < SINNED_REMEMBRANCE_CLICK_TICKS.length; ++i) {
            if (c + 0.001F < SINNED_REMEMBRANCE_CLICK_TICKS[i]) break;
            out = i;
        }
        return out;
    }

    /**
     * True from the click one past the target onward; target 5 turns to the face at click index 6,
     * at 54 + 101.2 = 155.2 ticks.
     */
    private static boolean remembranceFinalFace(float elapsed, int target) {
        return remembranceCountStep(elapsed) >= remembranceFinalStep(target);
    }

    /**
     * Visual length of a Remembrance instance: intro, plus the final click's offset, plus the
     * 20-tick face hold; target 5 gives 54 + 101.2 + 20 = 175.2 ticks.
     */
    private static float sinnedRemembranceEndTicks(String raw) {
        int target = sinnedRemembranceTarget(raw);
        int finalClick = remembranceFinalStep(target);
        return sinnedRemembranceIntroTicks(999.0F) + SINNED_REMEMBRANCE_CLICK_TICKS[finalClick] + SINNED_REMEMBRANCE_FACE_HOLD_TICKS;
    }

    /**
     * The final click is target + 1 clamped to the 13-entry table, so target 12 uses index 12
     * rather than 13.
     */
    private static int remembranceFinalStep(int target) {
        return Mth.m_14045_(target + 1, 0, SINNED_REMEMBRANCE_CLICK_TICKS.length - 1);
    }

    /**
     * Reads the number after the last underscore and clamps it to 3-12, e.g. remembrance_main_7
     * gives 7 and remembrance_main_20 gives 12; without a parsable suffix a stable hash of the id
     * maps to 3-12.
     */
    private static int sinnedRemembranceTarget(String raw) {
        if (raw != null) {
            int splitAt = raw.lastIndexOf('_');
            if (splitAt >= 0 && splitAt + 1 < raw.length()) {
                try {
                    return Mth.m_14045_(Integer.parseInt(raw.substring(splitAt + 1)), 3, 12);
                } catch (Exception ignored) {
                    // Fall back to a hash of the raw id.
                }
            }
        }
        int h = sinnedHash(raw == null ? "remembrance" : raw, 0L);
        return 3 + Math.floorMod(h, 10);
    }

    /**
     * Current eye cycle: 0 until eye two opens at 123, 1 until eye three at 180.2, then 2; it also
     * serves as Litany's relocation step.
     */
    private static int litanyCycleIndex(float elapsed) {
        if (elapsed < LITANY_EYE_TWO_TICKS) return 0;
        if (elapsed < LITANY_EYE_THREE_TICKS) return 1;
        return 2;
    }

    private static float litanyCycleTick(float elapsed) {
        return elapsed;
    }

    /**
     * Open eye number 1-3 inside its opening window, else 0; e.g. elapsed 70 returns 1 and 80
     * returns 0.
     */
    private static int litanyOpenEye(float elapsed) {
        if (elapsed >= LITANY_EYE_ONE_TICKS && elapsed < LITANY_EYE_ONE_TICKS + LITANY_EYE_HOLD_TICKS) return 1;
        if (elapsed >= LITANY_EYE_TWO_TICKS && elapsed < LITANY_EYE_TWO_TICKS + LITANY_EYE_HOLD_TICKS) return 2;
        if (elapsed >= LITANY_EYE_THREE_TICKS && elapsed < LITANY_END_TICKS) return 3;
        return 0;
    }

    /**
     * True during the 24 ticks before each opening; e.g. 100 lies in the 99-123 warning before eye
     * two.
     */
    private static boolean litanyWarning(float elapsed) {
        return (elapsed >= LITANY_EYE_ONE_TICKS - LITANY_WARNING_LEAD_TICKS && elapsed < LITANY_EYE_ONE_TICKS)
                || (elapsed >= LITANY_EYE_TWO_TICKS - LITANY_WARNING_LEAD_TICKS && elapsed < LITANY_EYE_TWO_TICKS)
                || (elapsed >= LITANY_EYE_THREE_TICKS - LITANY_WARNING_LEAD_TICKS && elapsed < LITANY_EYE_THREE_TICKS);
    }

    /**
     * Three eye markers under the sprite; the marker for the current cycle is drawn in the open
     * colour, the warning colour or the accent, and the other two stay grey. Warnings add framing
     * bars on pulse peaks above 50, and an open eye shows a CROUCH prompt instead.
     */
    private static void renderLitanyEyeCue(GuiGraphics g, int cx, int cy, int spriteSize,
                                           float elapsed, float total, int accent, int pulse) {
        int eye = litanyCycleIndex(elapsed);
        boolean warning = litanyWarning(elapsed);
        boolean open = litanyOpenEye(elapsed) > 0;
        int y = cy + spriteSize / 2 + 18;
        int spacing = 20;
        for (int i = 0; i < 3; ++i) {
            int ex = cx - spacing + i * spacing;
            int color = i == eye ? (open ? -1 : warning ? -6619128 : accent) : -10066330;
            int alpha = i == eye ? (open ? 235 : warning ? 225 : 145) : 95;
            g.m_280509_(ex - 8, y, ex + 8, y + 2, withAlpha(-16448251, 160));
            g.m_280509_(ex - 6, y - 1, ex + 6, y + 1, withAlpha(color, alpha));
            if (i == eye && warning && pulse > 52) g.m_280509_(ex - 15, y - 7, ex + 15, y + 6, withAlpha(-6619128, 88));
        }

        // Red bars frame the sprite during the warning; the crouch prompt shows while an eye is open.
        if (warning && pulse > 50) {
            g.m_280509_(cx - spriteSize / 2 - 4, cy - spriteSize / 2 - 4, cx + spriteSize / 2 + 4, cy - spriteSize / 2 + 2, withAlpha(-7733240, 145));
            g.m_280509_(cx - spriteSize / 2 - 4, cy + spriteSize / 2 - 2, cx + spriteSize / 2 + 4, cy + spriteSize / 2 + 4, withAlpha(-7733240, 145));
        } else if (open) {
            g.m_280509_(cx - 34, y + 2, cx + 34, y + 4, withAlpha(accent, 130 + pulse / 3));
            g.m_280137_(Minecraft.m_91087_().f_91062_, "CROUCH", cx, y + 28, withAlpha(-1, 210 + pulse / 6));
        }
    }

    /**
     * Elapsed is rebuilt from urgency and Dozer's 90-tick length. Nothing shows before 50 ticks;
     * from 50 to 60 eight small spikes circle the sprite, and from 60 they grow and CROUCH + STILL
     * flashes on pulse peaks above 70.
     */
    private static void renderDozerStrikeCue(GuiGraphics g, int cx, int cy, int spriteSize, float urgency, int accent, int pulse) {
        float dur = sinnedOrdealVisualTicks("dozer", "dozer");
        float elapsed = Mth.m_14036_(dur * urgency, 0.0F, dur);
        if (elapsed < 50.0F) return;
        boolean open = elapsed >= 60;
        int ring = spriteSize / 2 + 8;
        int alpha = open ? 235 : 145;
        for (int i = 0; i < 8; ++i) {
            double p = i * Math.PI * 2.0D / 8.0D + ClientRPGData.serverGameTime * 0.018D;
            int x = cx + (int)(Math.cos(p) * ring);
            int y = cy + (int)(Math.sin(p) * ring);
            int spike = open ? 5 : 3;
            g.m_280509_(x - spike, y - 1, x + spike, y + 2, withAlpha(accent, alpha));
        }
        if (open && pulse > 70) g.m_280137_(Minecraft.m_91087_().f_91062_, "CROUCH + STILL", cx, cy + spriteSize / 2 + 12, withAlpha(-2882, 230));
    }

    /**
     * The lantern prompt sits 56 pixels above the bottom and changes colour above urgency 0.72;
     * five pips fill with urgency with at least one lit, e.g. urgency 0.5 lights 2.
     */
    private static void renderCravenRopeCue(GuiGraphics g, int cx, int cy, int spriteSize, float urgency, int accent, int pulse) {
        Minecraft mc = Minecraft.m_91087_();
        int screenW = mc.m_91268_().m_85445_();
        int y = mc.m_91268_().m_85446_() - 56;
        String prompt = "RIGHT-CLICK LANTERN";
        g.m_280137_(mc.f_91062_, prompt, screenW / 2, y, withAlpha(urgency > 0.72F ? -55750 : -1513240, 230));
        int count = 5;
        int x = screenW / 2 - 38;
        for (int i = 0; i < count; ++i) {
            g.m_280509_(x + i * 18, y + 12, x + i * 18 + 12, y + 15, withAlpha(i < Math.max(1, (int)(urgency * count)) ? accent : -13225930, i < Math.max(1, (int)(urgency * count)) ? 190 : 90));
        }
    }

    private static void renderFoolSnapCue(GuiGraphics g, int cx, int cy, int spriteSize, float urgency, int accent, int pulse) {
    }

    private static void renderWitnessInputCue(GuiGraphics g, Minecraft mc, String raw,
                                              int cx, int cy, int spriteSize, float elapsed,
                                              float total, int accent, int pulse) {
        // Three inputs, one every 30 ticks, with a progress bar for the current one.
        int step = Mth.m_14045_((int)(elapsed / 30.0F), 0, 2);
        String choice = witnessInput(raw, step);
        String text = "PRESS " + choice;
        int w = mc.f_91062_.m_92895_(text);
        int drawY = cy + spriteSize / 2 + 12;
        g.m_280056_(mc.f_91062_, text, cx - w / 2 + 1, drawY + 1, withAlpha(0xFF000000, 220), false);
        g.m_280056_(mc.f_91062_, text, cx - w / 2, drawY, withAlpha(-5928, 240), false);
        int barW = 54;
        // The fill is the share of the current 30-tick window; e.g. elapsed 75 is step 2 with 15
        // of 30 ticks done, filling 27 of 54 pixels. Past 90 ticks the step stays 2 and the fill
        // is clamped to the full width.
        int fill = (int)(barW * (((elapsed - step * 30.0F) / 30.0F)));
        g.m_280509_(cx - barW / 2, drawY + 12, cx + barW / 2, drawY + 14, withAlpha(-14020330, 130));
        g.m_280509_(cx - barW / 2, drawY + 12, cx - barW / 2 + Mth.m_14045_(fill, 0, barW), drawY + 14, withAlpha(accent, 210));
    }

    private static String witnessInput(String raw, int step) {
        // Compact form "witness_xyz" stores one letter per step; otherwise the inputs are "_"-separated words.
        if (raw != null && raw.startsWith("witness_") && raw.length() >= 9 && raw.indexOf('_', 8) < 0) {
            // Example: witness_jsw gives SPACE, SHIFT and WASD for steps 0-2; a compact id with
            // fewer than three letters repeats its last one.
            char c = raw.charAt(Math.min(raw.length() - 1, 8 + Mth.m_14045_(step, 0, 2)));
            return switch (c) { case 'j' -> "SPACE"; case 's' -> "SHIFT"; default -> "WASD"; };
        }
        // Word form: witness_shift_space_wasd gives SHIFT for step 0; an unrecognised word is
        // shown upper-cased, and a missing part defaults to WASD.
        String[] parts = raw == null ? new String[0] : raw.split("_");
        int idx = 1 + Mth.m_14045_(step, 0, 2);
        if (idx < parts.length) return switch (parts[idx]) {
            case "wasd" -> "WASD";
            case "shift" -> "SHIFT";
            case "space" -> "SPACE";
            default -> parts[idx].toUpperCase(Locale.ROOT);
        };
        return "WASD";
    }

    /**
     * Eight squares rotating on a flattened ring, 35% as tall as it is wide, whose radius grows
     * from 24 to 40 with urgency.
     */
    private static void renderSinnedGroundSigilCue(GuiGraphics g, int cx, int cy, int accent, int pulse, float urgency) {
        int radius = 24 + (int)(urgency * 16.0F);
        for (int i = 0; i < 8; ++i) {
            double p = i * Math.PI * 2.0D / 8.0D + ClientRPGData.serverGameTime * 0.035D;
            int x = cx + (int)(Math.cos(p) * radius);
            int y = cy + (int)(Math.sin(p) * (radius * 0.35D));
            g.m_280509_(x - 3, y - 3, x + 3, y + 3, withAlpha(accent, 170 + pulse / 4));
        }
    }

    /**
     * Screen-space rain streaks plus world particles. The heavy variant (raw contains _safe or
     * _kill) draws 92 fast, long streaks, plain rain 42-72 depending on urgency. Streak positions
     * are hashed from the index and time, and y wraps over the screen height plus 54 so streaks
     * enter from above the top edge.
     */
    private static void renderSinnedRain(GuiGraphics g, Minecraft mc, int w, int h, String raw, float urgency, float elapsed, float total, int pulse) {
        boolean killZone = raw != null && (raw.contains("_safe") || raw.contains("_kill"));
        long time = ClientRPGData.serverGameTime;
        spawnClientSorrowRain(mc, killZone, urgency);

        int visibleDrops = killZone ? 92 : 42 + (int)(urgency * 30.0F);
        int speed = killZone ? 9 : 5;
        int baseLen = killZone ? 36 : 24;
        int alpha = killZone ? 210 : 132 + (int)(urgency * 42.0F);
        int dropColor = killZone ? -10878964 : -12976121;

        for (int i = 0; i < visibleDrops; ++i) {
            int rand = sinnedHash("sorrow_visible:" + i, time * speed + i * 917L);
            int x = Math.floorMod(rand + i * 17, Math.max(1, w));
            // Streaks scroll 10 pixels per tick in the heavy variant and 6 otherwise.
            int y = Math.floorMod((rand / 29) + (int)(time * (killZone ? 10 : 6)), Math.max(1, h + 54)) - 54;
            int len = baseLen + Math.floorMod(rand, killZone ? 18 : 10);
            int drift = killZone && (i % 6 == 0) ? 2 : 1;
            g.m_280509_(x, y, x + drift, Math.min(h, y + len), withAlpha(dropColor, alpha));
        }

        // Faint full-screen tint: 8 plus pulse/24 for heavy rain, 2-6 with urgency otherwise.
        int fogAlpha = killZone ? 8 + pulse / 24 : (int)(2.0F + urgency * 4.0F);
        g.m_280509_(0, 0, w, h, withAlpha(-15597566, fogAlpha));
        if (killZone) {
            g.m_280509_(0, 0, w, 3, withAlpha(-13959164, 50 + pulse / 12));
            g.m_280509_(0, h - 3, w, h, withAlpha(-13959164, 50 + pulse / 12));
        }
    }

    /**
     * Spawns SINNED_BLOOD_RAIN particles through mc.f_91073_.m_7106_ around mc.f_91074_: heavy
     * rain spawns 34 every tick within radius 9, plain rain 12-20 every other tick within 6.75.
     * The tick guard stops repeated bursts when several frames render in one tick.
     */
    private static void spawnClientSorrowRain(Minecraft mc, boolean killZone, float urgency) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        long time = ClientRPGData.serverGameTime;
        int interval = killZone ? 1 : 2;
        if (lastSorrowParticleTick == time || time % interval != 0L) return;
        lastSorrowParticleTick = time;

        int particleCount = killZone ? 34 : 12 + (int)(urgency * 8.0F);
        double radius = killZone ? 9.0D : 6.75D;
        double baseY = mc.f_91074_.m_20186_() + (killZone ? 5.8D : 4.6D);
        for (int i = 0; i < particleCount; ++i) {
            int rand = sinnedHash("sorrow_world:" + i, time * 37L + i * 997L);
            double angle = Math.floorMod(rand, 6283) / 1000.0D;
            // Distance runs from 20% to nearly 100% of the radius (0.20 plus up to 0.999/1.25), so
            // no particle starts right above the player.
            double distance = radius * (0.20D + (Math.floorMod(rand / 11, 1000) / 1250.0D));
            // Small per-particle lateral offset so drops don't line up.
            double xDrift = ((Math.floorMod(rand / 19, 1000) / 1000.0D) - 0.5D) * 0.55D;
            double zDrift = ((Math.floorMod(rand / 23, 1000) / 1000.0D) - 0.5D) * 0.55D;
            double x = mc.f_91074_.m_20185_() + Math.cos(angle) * distance + xDrift;
            double z = mc.f_91074_.m_20189_() + Math.sin(angle) * distance + zDrift;
            // Particles start between 0 and 2.2 units above baseY, which sits 5.8 or 4.6 above the
            // value of m_20186_() on mc.f_91074_.
            double y = baseY + (Math.floorMod(rand / 43, 1000) / 1000.0D) * 2.2D;
            double vx = ((Math.floorMod(rand / 59, 1000) / 1000.0D) - 0.5D) * 0.006D;
            double vz = ((Math.floorMod(rand / 71, 1000) / 1000.0D) - 0.5D) * 0.006D;
            // Fall speed is fixed per variant; the sideways speed is a tiny hashed value within
            // ±0.003.
            double vy = killZone ? -1.45D : -1.04D;
            mc.f_91073_.m_7106_(ModParticles.SINNED_BLOOD_RAIN.get(), x, y, z, vx, vy, vz);
        }
    }

    /**
     * Draws a 3x3 dot at every step along the longer axis, so the line has no gaps; a zero-length
     * line draws a single dot.
     */
    private static void drawSoftLine(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps <= 0) {
            g.m_280509_(x1 - 1, y1 - 1, x1 + 2, y1 + 2, color);
            return;
        }
        for (int i = 0; i <= steps; ++i) {
            int x = x1 + (x2 - x1) * i / steps;
            int y = y1 + (y2 - y1) * i / steps;
            g.m_280509_(x - 1, y - 1, x + 2, y + 2, color);
        }
    }

    /**
     * Maps a raw id to its base ordeal by prefix, e.g. remembrance_main_7 to remembrance; null
     * gives an empty string and an unknown id is returned unchanged.
     */
    private static String baseSinnedOrdeal(String raw) {
        if (raw == null) return "";
        if (raw.startsWith("remembrance")) return "remembrance";
        if (raw.startsWith("litany")) return "litany";
        if (raw.startsWith("dozer")) return "dozer";
        if (raw.startsWith("sorrow")) return "sorrow";
        if (raw.startsWith("craven")) return "craven";
        if (raw.startsWith("fool")) return "fool";
        if (raw.startsWith("covet")) return "covet";
        if (raw.startsWith("witness")) return "witness";
        if (raw.startsWith("sentence")) return "sentence";
        return raw;
    }

    /**
     * Visual length in ticks per ordeal, from which elapsed and urgency are derived; heavy Sorrow
     * lasts 56 and plain Sorrow 170. Fool uses 2,400,000, so with a few hundred ticks remaining
     * its urgency is almost 1.
     */
    private static float sinnedOrdealVisualTicks(String raw, String ordeal) {
        if ("remembrance".equals(ordeal)) return sinnedRemembranceEndTicks(raw);
        return switch (ordeal) {
            case "sorrow" -> raw != null && (raw.contains("_safe") || raw.contains("_kill")) ? 56.0F : 170.0F;
            case "dozer" -> 90.0F;
            case "craven" -> 330.0F;
            case "fool" -> 2_400_000.0F;
            case "covet" -> 620.0F;
            case "witness" -> 90.0F;
            case "litany" -> LITANY_END_TICKS;
            default -> 160.0F;
        };
    }

    /**
     * Display title per base ordeal; any other id reads Sentence.
     */
    private static String sinnedOrdealTitle(String ordeal) {
        return switch (ordeal) {
            case "remembrance" -> "Remembrance";
            case "litany" -> "Litany";
            case "dozer" -> "Dozer";
            case "sorrow" -> "Sorrow";
            case "craven" -> "Craven";
            case "fool" -> "Fool";
            case "covet" -> "Covet";
            case "witness" -> "The Witness";
            default -> "Sentence";
        };
    }

    /**
     * Long-form instruction per ordeal, choosing the hand for Remembrance by whether raw contains
     * off.
     */
    private static String sinnedOrdealAction(String raw) {
        String ordeal = baseSinnedOrdeal(raw);
        return switch (ordeal) {
            case "remembrance" -> raw.contains("off")
                    ? "Empty your offhand before the count ends"
                    : "Empty your main hand before the count ends";
            case "litany" -> "Crouch when the eyes open";
            case "dozer" -> "Crouch and stop moving";
            case "sorrow" -> "Get under cover or spend Absolution as shelter";
            case "craven" -> "Flash Craven before madness completes";
            case "fool" -> "Do not stare; right-click the Penance Lantern to free Fool";
            case "covet" -> "Move out of the yellow charge line";
            case "witness" -> "Press the shown input";
            default -> "Survive the Sentence";
        };
    }

    private static String sinnedOrdealForbidden(String ordeal) {
        return switch (ordeal) {
            case "remembrance" -> "FORBIDDEN: holding the demanded hand";
            case "litany" -> "FORBIDDEN: standing tall when seen";
            case "dozer" -> "FORBIDDEN: pride, movement, panic";
            case "sorrow" -> "FORBIDDEN: open sky";
            case "craven" -> "FORBIDDEN: ignoring the chain";
            case "fool" -> "FORBIDDEN: staring too long";
            case "witness" -> "FORBIDDEN: missing the input";
            default -> "FORBIDDEN: failing again";
        };
    }

    /**
     * Accepts raw ids as well as base ids, since it reduces its input through baseSinnedOrdeal
     * first.
     */
    private static int sinnedOrdealColor(String raw) {
        String ordeal = baseSinnedOrdeal(raw);
        return switch (ordeal) {
            case "sorrow" -> -55750;
            case "remembrance" -> -10369537;
            case "litany" -> -1184275;
            case "dozer" -> -11702;
            case "craven" -> -2565928;
            case "fool" -> -2832162;
            case "covet" -> -10496;
            case "witness" -> -5928;
            default -> -55750;
        };
    }

    /**
     * Drives all main-overlay ordeal sounds on every HUD render. A new instance (different raw id
     * or deadline) stops or keeps old sounds, resets every tracker and plays one startup cue;
     * after that, per-ordeal cues play only when their tracker shows a new phase, so repeated
     * frames do not replay them.
     */
    private static void handleSinnedClientAudio(Minecraft mc, String raw, String ordeal, float elapsed,
                                                float total, float urgency) {
        String base = baseSinnedOrdeal(raw);
        long instanceSeed = ClientRPGData.sinnedOrdealUntil;
        if (!raw.equals(lastSinnedAudioRaw) || instanceSeed != lastSinnedAudioUntil) {
            // A new ordeal instance: stop the previous sounds unless both are stackable ordeals.
            String previousBase = baseSinnedOrdeal(lastSinnedAudioRaw);
            // Switching between two stackable ordeals (Remembrance and Litany) keeps running
            // sounds; a blank raw id always stops everything.
            boolean concurrentOrdealSwitch = !raw.isBlank()
                    && stackableSinnedAudio(previousBase) && stackableSinnedAudio(base);
            boolean remembranceTransition = "remembrance".equals(previousBase) || "remembrance".equals(base);
            if (!concurrentOrdealSwitch) {
                stopAllSinnedClientSounds(mc);
            } else if (remembranceTransition) {
                // Between stackable ordeals only the Kookoo ticking is stopped, so Litany keeps playing.
                stopSinnedKookooTicking(mc);
            }
            lastSinnedAudioRaw = raw;
            lastSinnedAudioUntil = instanceSeed;
            lastLitanyAudioPhase = -1;
            lastSorrowRainPulse = -1;
            lastKookooTickingKey = "";
            lastKookooCutoffKey = "";
            lastSinnedRemembranceTick = -1;
            lastDozerAudioPhase = -1;
            lastCravenAudioPulse = -1;
            lastCravenChaseLoopTick = -999L;
            lastFoolAudioPulse = -1;
            lastFoolMoveAudioPulse = -1;
            lastFoolTimerAudioPulse = -1;
            lastFoolAmbAudioPulse = -1;
            lastWitnessAudioStep = -1;
            // Startup sound for the new ordeal instance.
            if ("remembrance".equals(base)) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_KOOKOO_STARTUP.get(), 1.0F, 1.0F));
            } else if ("litany".equals(base)) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_LITANY_SOUND.get(), 1.0F, 0.78F));
            } else if ("dozer".equals(base)) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.SINNED_DOZER_TICK.get(), 0.88F));
            } else if ("craven".equals(base)) {
                if (raw.startsWith("craven_snap")) {
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_CRAVEN_CRASHOUT.get(), 1.0F, 1.0F));
                } else if (raw.startsWith("craven_free")) {
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_FOOL_FREE.get(), 1.0F, 1.85F));
                } else if (raw.startsWith("craven_chase")) {
                    // The crows repeat during the chase; see the loop below.
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_CRAVEN_CROWS.get(), 0.38F, 0.82F));
                    lastCravenChaseLoopTick = ClientRPGData.serverGameTime;
                } else {
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_CRAVEN_TICKING.get(), 1.0F, 0.86F));
                }
            } else if ("fool".equals(base)) {
                if (raw.startsWith("fool_free")) mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_FOOL_FREE.get(), 1.0F, 1.85F));
                else if (raw.startsWith("fool_warn")) mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_FOOL_TIMER.get(), 1.0F, 2.35F));
                else if (raw.startsWith("fool_snap")) mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_FOOL_SCREAM.get(), 1.0F, 2.05F));
                else if (raw.startsWith("fool_chase")) mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_FOOL_ANGRY_MOVE.get(), 0.78F, 2.10F));
            } else if ("witness".equals(base)) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.UI_SKILL_FOCUS.get(), 1.0F));
            } else if ("sorrow".equals(base)) {
                boolean killZone = raw.contains("_safe") || raw.contains("_kill");
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(killZone ? ModSounds.SINNED_SORROW_HEAVY.get() : ModSounds.SINNED_SORROW_RAIN.get(), killZone ? 0.92F : 0.78F));
                // Records which rain variant just started: 2 for heavy, 1 for plain.
                lastSorrowRainPulse = killZone ? 2 : 1;
            }
        }
        // A blank id needed only the teardown above.
        if (raw.isBlank()) return;

        if ("remembrance".equals(ordeal)) {
            // Remembrance reuses the stacked phase scheme: 0 in the intro, 1 before the first
            // click, then 2 plus the click index capped at the final step.
            int phase = stackedSinnedAudioPhase(ordeal, raw, elapsed, total);
            if (phase != lastSinnedRemembranceTick) {
                int target = sinnedRemembranceTarget(raw);
                int finalClickStep = remembranceFinalStep(target);
                String cutoffKey = raw + ":" + ClientRPGData.sinnedOrdealUntil;
                // Start the ticking once per instance when counting begins; stop it after the final click.
                if (phase >= 1 && phase <= finalClickStep + 1 && !cutoffKey.equals(lastKookooTickingKey)) {
                    // With target 5 the final step is 6, so the ticking starts at phase 1, when
                    // the intro ends, and is cut at phase 8, when the count reaches the face
                    // click.
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_KOOKOO_TICKING.get(), 1.0F, 0.56F));
                    lastKookooTickingKey = cutoffKey;
                } else if (phase >= finalClickStep + 2 && !cutoffKey.equals(lastKookooCutoffKey)) {
                    stopSinnedKookooTicking(mc);
                    lastKookooCutoffKey = cutoffKey;
                }
                lastSinnedRemembranceTick = phase;
            }
        } else if ("dozer".equals(ordeal)) {
            // Dozer plays a tick every 5 elapsed ticks before 60, its second argument rising from
            // 0.82 by 0.018 per phase up to +0.28; at 60 the full jump sound plays once, marked by
            // 999.
            int phase = (int)(elapsed / 5.0F);
            if (elapsed < 60.0F && phase != lastDozerAudioPhase) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.SINNED_DOZER_TICK.get(), 0.82F + Math.min(0.28F, phase * 0.018F)));
                lastDozerAudioPhase = phase;
            }
            if (elapsed >= 60.0F && lastDozerAudioPhase != 999) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.SINNED_DOZER_JUMP_TEXT_FULL.get(), 0.82F));
                lastDozerAudioPhase = 999;
            }
        } else if ("litany".equals(ordeal)) {
            int phase = litanyAudioPhase(elapsed);
            // The startup sound covers the whole Litany; only the phase is tracked here.
            lastLitanyAudioPhase = phase;
        } else if ("witness".equals(ordeal)) {
            // Witness plays a focus cue at each of its three 30-tick steps, the second argument
            // rising by 0.08 per step.
            int step = Mth.m_14045_((int)(elapsed / 30.0F), 0, 2);
            if (step != lastWitnessAudioStep) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.UI_SKILL_FOCUS.get(), 0.88F + step * 0.08F));
                lastWitnessAudioStep = step;
            }
        } else if ("craven".equals(ordeal)) {
            if (raw.startsWith("craven_chase")) {
                long chaseTick = ClientRPGData.serverGameTime;
                // During a chase the crows cue repeats every 220 ticks, counted from the startup
                // play.
                if (chaseTick - lastCravenChaseLoopTick >= 220L) {
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_CRAVEN_CROWS.get(), 0.38F, 0.82F));
                    lastCravenChaseLoopTick = chaseTick;
                }
            }
        } else if ("fool".equals(ordeal)) {
        }
    }

    /**
     * Per-copy audio for the stacked overlays: only Remembrance and Litany copies make sound, and
     * only when a copy's phase changes. Cues go into the queue rather than playing at once, so the
     * drain can limit them to three per tick.
     */
    private static void handleSinnedStackedClientAudio(Minecraft mc, String key, String raw, String ordeal,
                                                        float elapsed, float total, float urgency) {
        if (!stackableSinnedAudio(ordeal)) return;
        int phase = stackedSinnedAudioPhase(ordeal, raw, elapsed, total);
        Integer previous = SINNED_STACK_AUDIO_PHASES.get(key);
        if (previous != null && previous == phase) return;
        SINNED_STACK_AUDIO_PHASES.put(key, phase);

        long now = ClientRPGData.serverGameTime;
        if ("remembrance".equals(ordeal)) {
            // Entering the intro queues a quiet startup; because elapsed loops, every restart of a
            // copy queues it again.
            if (phase == 0 && (previous == null || previous != 0)) {
                queueSinnedStackedSound(key, ModSounds.SINNED_KOOKOO_STARTUP.get(), 0.22F, 1.0F, now);
            } else {
                int target = sinnedRemembranceTarget(raw);
                int finalStep = remembranceFinalStep(target);
                // Ticking is queued when the phase enters the counting range 1..finalStep + 1 from
                // outside it, e.g. from the intro phase 0.
                if (phase >= 1 && phase <= finalStep + 1
                        && (previous == null || previous < 1 || previous > finalStep + 1)) {
                    queueSinnedStackedSound(key, ModSounds.SINNED_KOOKOO_TICKING.get(), 0.14F, 1.0F, now);
                }
            }
        } else if ("litany".equals(ordeal) && previous == null) {
            // Litany queues its sound only the first time a key is seen; later phase changes are
            // recorded silently.
            queueSinnedStackedSound(key, ModSounds.SINNED_LITANY_SOUND.get(), 0.18F, 1.0F, now);
        }
    }

    /**
     * Phase numbering shared by both audio paths: Remembrance is 0 in the intro, 1 between intro
     * end and the first click, then 2 plus the click index capped at the final step; Litany uses
     * litanyAudioPhase and other ordeals return 0.
     */
    private static int stackedSinnedAudioPhase(String ordeal, String raw, float elapsed, float total) {
        if ("remembrance".equals(ordeal)) {
            float intro = sinnedRemembranceIntroTicks(total);
            if (elapsed < intro) return 0;
            int target = sinnedRemembranceTarget(raw);
            int count = remembranceCountStep(elapsed);
            if (count < 0) return 1;
            return 2 + Math.min(count, remembranceFinalStep(target));
        }
        if ("litany".equals(ordeal)) {
            return litanyAudioPhase(elapsed);
        }
        return 0;
    }

    private static void queueSinnedStackedSound(String key, SoundEvent sound, float volume,
                                                float basePitch, long now) {
        SINNED_STACK_AUDIO_QUEUE.add(new SinnedStackAudioCue(key, sound, volume, basePitch, now));
    }

    /**
     * Plays due cues in insertion order, at most three per tick, removing each one played; the
     * rest wait for later ticks, and the tick guard keeps extra frames in the same tick from
     * draining more.
     */
    private static void drainSinnedStackedAudio(Minecraft mc) {
        long now = ClientRPGData.serverGameTime;
        if (sinnedStackAudioLastDrainTick == now) return;
        sinnedStackAudioLastDrainTick = now;
        // Play at most three due cues per tick.
        int played = 0;
        Iterator<SinnedStackAudioCue> iterator = SINNED_STACK_AUDIO_QUEUE.iterator();
        while (iterator.hasNext()) {
            SinnedStackAudioCue cue = iterator.next();
            if (cue.dueTick() > now) continue;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(cue.sound(), cue.pitch(), cue.volume()));
            iterator.remove();
            if (++played >= 3) break;
        }
    }

    private static void clearSinnedStackedAudio() {
        SINNED_STACK_AUDIO_PHASES.clear();
        SINNED_STACK_AUDIO_QUEUE.clear();
    }

    /**
     * Distinct codes for Litany states: 101-103 while an eye is open, 5 plus ten times the cycle
     * during a warning, and ten times the cycle otherwise. One Litany runs 0, 5, 101, 0, 5, 102,
     * 10, 15, 103, 20, so every state change yields a new phase.
     */
    private static int litanyAudioPhase(float elapsed) {
        int eye = litanyOpenEye(elapsed);
        if (eye > 0) return 100 + eye;
        return litanyWarning(elapsed) ? 5 + litanyCycleIndex(elapsed) * 10 : litanyCycleIndex(elapsed) * 10;
    }

    /**
     * Ordeals whose sounds may keep running across an ordeal switch and that make sound as stacked
     * copies.
     */
    private static boolean stackableSinnedAudio(String ordeal) {
        return "remembrance".equals(ordeal) || "litany".equals(ordeal);
    }

    /**
     * Stops the ticking under both id spellings this file uses.
     */
    private static void stopSinnedKookooTicking(Minecraft mc) {
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_kookoo_ticking"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/kookoo_ticking"));
    }

    /**
     * Stops every Sinned sound id in both spellings, clearing the stacked queue first so no cue is
     * replayed afterwards; does nothing when mc is null or m_91106_() returns null.
     */
    public static void stopAllSinnedClientSounds(Minecraft mc) {
        if (mc == null || mc.m_91106_() == null) return;
        clearSinnedStackedAudio();
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_execution_deathscreen_head_tear"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/execution/deathscreen_head_tear"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_sorrow_rain"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/sinned_sorrow_rain"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_sorrow_heavy"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/sinned_sorrow_heavy"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_kookoo_startup"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/kookoo_startup"));
        stopSinnedKookooTicking(mc);
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_kookoo_survived"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/kookoo_survived"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_kookoo_died"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/kookoo_died"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_litany_sound"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/sinned_litany_sound"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_litany_scream"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_litany_new_sound"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "litany_new_sound"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_dozer_tick"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/sinned_dozer_tick"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_craven_ticking"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/sinned_craven_ticking"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_craven_crows"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/sinned_craven_crows"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_craven_crashout"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/sinned_craven_crashout"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_craven_death"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/sinned_craven_death"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_fool_timer"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/sinned_fool_timer"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_fool_snapping_amb"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/sinned_fool_snapping_amb"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_covet_precharge"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/sinned_covet_precharge"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_covet_charge"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/sinned_covet_charge"));
    }

    /** Stops only the Craven sounds; the stacked Sinned audio queue is left alone. */
    public static void stopSinnedCravenLoopingSounds(Minecraft mc) {
        if (mc == null || mc.m_91106_() == null) return;
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_craven_ticking"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/sinned_craven_ticking"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_craven_crows"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/sinned_craven_crows"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned_craven_crashout"));
        stopSinnedClientSound(mc, new ResourceLocation("ffrpg", "sinned/sinned_craven_crashout"));
        // Resetting the loop tick lets a later chase start its crows cycle afresh.
        lastCravenChaseLoopTick = -999L;
    }

    /**
     * Stops the id with a null source and with five named sources, each call in its own try so one
     * failing call does not skip the rest.
     */
    private static void stopSinnedClientSound(Minecraft mc, ResourceLocation id) {
        try { mc.m_91106_().m_120386_(id, null); } catch (Throwable ignored) {}
        try { mc.m_91106_().m_120386_(id, SoundSource.MASTER); } catch (Throwable ignored) {}
        try { mc.m_91106_().m_120386_(id, SoundSource.PLAYERS); } catch (Throwable ignored) {}
        try { mc.m_91106_().m_120386_(id, SoundSource.AMBIENT); } catch (Throwable ignored) {}
        try { mc.m_91106_().m_120386_(id, SoundSource.RECORDS); } catch (Throwable ignored) {}
        try { mc.m_91106_().m_120386_(id, SoundSource.VOICE); } catch (Throwable ignored) {}
    }

    /**
     * Sinned panel at the bottom left. Without Saintless it shows guilt on a 0-100 scale with
     * absolution and stains out of 3, or the apex countdown during the trial; with Saintless it
     * shows debt 0-1000 on a wider two-segment bar and the stacked ordeal count.
     */
    private static void renderSinnedMeter(GuiGraphics g, Minecraft mc, int w, int h, boolean active) {
        boolean saintless = ClientRPGData.isSkillUnlocked("sinned", 11);
        int x = 8;
        int y = h - 56;
        // Saintless widens the meter for its 0-1000 debt scale.
        int barW = saintless ? 96 : 78;
        int panelW = saintless ? 154 : 132;
        int a = 214;
        int cap = saintless ? 1_000 : 100;

        g.m_280509_(x - 2, y - 2, x + panelW, y + 44, withAlpha(-670760185, a));
        g.m_280509_(x - 2, y - 2, x + 1, y + 44, withAlpha(-55750, 220));
        g.m_280056_(mc.f_91062_, "SINNED", x + 8, y + 5, withAlpha(-860702, 235), false);
        g.m_280056_(mc.f_91062_, saintless ? "SAINTLESS" : sinnedStateShort(), x + 62, y + 5, withAlpha(saintless ? -10527 : sinnedStateColor(), 235), false);
        g.m_280056_(mc.f_91062_, saintless ? "DEBT" : "GUILT", x + 8, y + 18, withAlpha(-42123, 230), false);

        int fill;
        if (saintless) {
            // The first 200 debt fill the left half of the bar, the remaining 800 the right half.
            int guilt = Math.max(0, Math.min(1_000, ClientRPGData.sinnedGuilt));
            // Example with barW 96: guilt 100 fills 24 pixels, and guilt 600 fills 48 + 400/800 ×
            // 48 = 72.
            if (guilt <= 200) {
                fill = (int)((guilt / 200.0F) * (barW * 0.50F));
            } else {
                fill = (int)((barW * 0.50F) + ((guilt - 200) / 800.0F) * (barW * 0.50F));
            }
        } else {
            // Linear fill clamped to the bar; e.g. guilt 50 of 100 on 78 pixels fills 39.
            fill = Mth.m_14045_((ClientRPGData.sinnedGuilt * barW) / cap, 0, barW);
        }
        // Colour thresholds are 800 and 500 with Saintless, then 90 in every case.
        int fillColor = saintless && ClientRPGData.sinnedGuilt >= 800 ? -55750
                : saintless && ClientRPGData.sinnedGuilt >= 500 ? -2082218
                : ClientRPGData.sinnedGuilt >= 90 ? -55750 : -3860939;
        g.m_280509_(x + 46, y + 20, x + 46 + barW, y + 26, withAlpha(-15137269, 180));
        if (saintless) g.m_280509_(x + 46 + barW / 2, y + 20, x + 46 + barW / 2 + 1, y + 26, withAlpha(-20290, 120));
        g.m_280509_(x + 46, y + 20, x + 46 + fill, y + 26, withAlpha(fillColor, 220));

        if (saintless) {
            g.m_280056_(mc.f_91062_, ClientRPGData.sinnedGuilt + "/1000", x + 8, y + 31, withAlpha(-14126, 228), false);
            g.m_280056_(mc.f_91062_, "ORDEALS " + stackedSinnedCount(), x + 82, y + 31,
                    withAlpha(-1512462, 228), false);
        } else if (sinnedApexTrialActive()) {
            // Trial time left in whole seconds, rounded up: 21 ticks give 2 s and 20 give 1 s.
            long left = Math.max(0L, (ClientRPGData.masteryTrialUntil - ClientRPGData.serverGameTime + 19L) / 20L);
            g.m_280056_(mc.f_91062_, "APEX " + left + "s", x + 8, y + 31, withAlpha(-14126, 228), false);
            g.m_280056_(mc.f_91062_, "ORDEALS " + stackedSinnedCount(), x + 82, y + 31,
                    withAlpha(-1512462, 228), false);
        } else {
            g.m_280056_(mc.f_91062_, "ABS " + ClientRPGData.sinnedAbsolution + "/3", x + 8, y + 31, withAlpha(-1512462, 228), false);
            g.m_280056_(mc.f_91062_, "STN " + ClientRPGData.sinnedStains + "/3", x + 76, y + 31,
                    withAlpha(ClientRPGData.sinnedStains >= 2 ? -55750 : -1512462, 228), false);
        }
    }

    /**
     * The apex trial applies only to the Sinned class with trial type
     * PlayerClassData.MASTERY_TRIAL_APEX.
     */
    private static boolean sinnedApexTrialActive() {
        return "sinned".equals(ClientRPGData.classId)
                && ClientRPGData.masteryTrialType == PlayerClassData.MASTERY_TRIAL_APEX;
    }

    /**
     * The number of stacked ordeals grows with the time elapsed in the 2400-tick apex trial.
     */
    private static int sinnedApexStackedCount() {
        // Example: 1000 ticks left means 1400 elapsed, giving 4 stacked ordeals.
        long remaining = Math.max(0L, ClientRPGData.masteryTrialUntil - ClientRPGData.serverGameTime);
        long elapsed = Math.max(0L, 2400L - remaining);
        if (elapsed >= 1_900L) return 8;
        if (elapsed >= 1_600L) return 6;
        if (elapsed >= 1_100L) return 4;
        if (elapsed >= 500L) return 3;
        return 2;
    }

    /**
     * The apex trial takes priority; otherwise stacking needs Saintless. One ordeal per 150 guilt,
     * raised to floors of 4, 6 and 8 at 500, 750 and 900, capped at 8; e.g. 450 gives 3, 500 gives
     * 4 and 800 gives max(5, 6) = 6.
     */
    private static int stackedSinnedCount() {
        if (sinnedApexTrialActive()) return sinnedApexStackedCount();
        if (!ClientRPGData.isSkillUnlocked("sinned", 11)) return 0;
        int guilt = Math.max(0, Math.min(1_000, ClientRPGData.sinnedGuilt));
        int byGuilt = Math.max(0, guilt / 150);
        if (guilt >= 500) byGuilt = Math.max(byGuilt, 4);
        if (guilt >= 750) byGuilt = Math.max(byGuilt, 6);
        if (guilt >= 900) byGuilt = Math.max(byGuilt, 8);
        return Math.min(8, byGuilt);
    }

    /**
     * Stage label without Saintless: three stains override guilt, and the guilt thresholds are 31,
     * 61 and 91.
     */
    private static String sinnedStateShort() {
        if (ClientRPGData.sinnedStains >= 3) return "SENTENCE";
        if (ClientRPGData.sinnedGuilt >= 91) return "AGGRESSIVE";
        if (ClientRPGData.sinnedGuilt >= 61) return "ORDEAL";
        if (ClientRPGData.sinnedGuilt >= 31) return "ACCUSED";
        return "QUIET";
    }

    /**
     * Colours follow the same thresholds as sinnedStateShort.
     */
    private static int sinnedStateColor() {
        if (ClientRPGData.sinnedStains >= 3 || ClientRPGData.sinnedGuilt >= 91) return -55750;
        if (ClientRPGData.sinnedGuilt >= 61) return -32624;
        if (ClientRPGData.sinnedGuilt >= 31) return -18240;
        return -1512462;
    }

    /**
     * Corebound panel: chaos, containment and strain bars on scales of 175, 120 and 100, three
     * seal boxes, one timer line for breach, meltdown debt or last interface, and the selected
     * action with its cooldown.
     */
    private static void renderDragonInterfaceMeter(GuiGraphics g, Minecraft mc, int w, int h, boolean active) {
        int x = 12;
        int y = h - 102;
        int barW = 92;
        // Example: chaos 87 on the 90-pixel interior fills (int)(90 × 87/175) = 44.
        int chaosFill = Mth.m_14045_((int)((barW - 2) * (ClientRPGData.coreChaos / 175.0F)), 0, barW - 2);
        int containmentFill = Mth.m_14045_((int)((barW - 2) * (ClientRPGData.coreContainment / 120.0F)), 0, barW - 2);
        int strainFill = Mth.m_14045_((int)((barW - 2) * (ClientRPGData.coreStrain / 100.0F)), 0, barW - 2);
        int a = active ? 238 : 188; // brighter while the ultimate is active
        String state = coreStateShort();
        int stateColor = coreStateColor(coreState());
        boolean meltdown = ClientRPGData.serverGameTime < ClientRPGData.coreMeltdownUntil;
        boolean lastInterface = ClientRPGData.serverGameTime < ClientRPGData.coreLastInterfaceUntil;
        // A pulsing warning stripe shows during meltdown or last interface, and also at chaos 125
        // or more or containment 30 or less.
        int warn = meltdown || lastInterface
                ? pulseAlpha(92, 76)
                : (ClientRPGData.coreChaos >= 125 || ClientRPGData.coreContainment <= 30)
                ? pulseAlpha(92, 76)
                : 0;

        g.m_280509_(x - 5, y - 11, x + 190, y + 82, withAlpha(-922418173, a));
        g.m_280509_(x - 4, y - 10, x + 189, y + 81, withAlpha(-536213496, Math.min(225, a)));
        g.m_280509_(x - 4, y - 10, x - 2, y + 81, withAlpha(meltdown ? -55750 : -34270, a));
        if (warn > 0) g.m_280509_(x - 4, y - 10, x + 189, y - 8, withAlpha(meltdown ? -55750 : -30166, warn));
        g.m_280056_(mc.f_91062_, "DR-01", x + 3, y - 8, withAlpha(-15205, a), false);
        g.m_280056_(mc.f_91062_, state, x + 44, y - 8, withAlpha(stateColor, a), false);

        g.m_280056_(mc.f_91062_, "CH " + ClientRPGData.coreChaos, x + 3, y + 5, withAlpha(-30147, a), false);
        g.m_280509_(x + 42, y + 6, x + 42 + barW, y + 11, withAlpha(-15726585, a));
        if (chaosFill > 1) g.m_280509_(x + 43, y + 7, x + 43 + chaosFill, y + 10, withAlpha(ClientRPGData.coreChaos >= 125 ? -49889 : -38369, a));

        g.m_280056_(mc.f_91062_, "CT " + ClientRPGData.coreContainment, x + 3, y + 19, withAlpha(-2299905, a), false);
        g.m_280509_(x + 42, y + 20, x + 42 + barW, y + 25, withAlpha(-16314348, a));
        if (containmentFill > 1) g.m_280509_(x + 43, y + 21, x + 43 + containmentFill, y + 24, withAlpha(ClientRPGData.coreContainment <= 30 ? -45763 : -7414785, a));

        g.m_280056_(mc.f_91062_, "ST " + ClientRPGData.coreStrain, x + 3, y + 33, withAlpha(-16021, a), false);
        g.m_280509_(x + 42, y + 34, x + 42 + barW, y + 39, withAlpha(-15661051, a));
        if (strainFill > 1) g.m_280509_(x + 43, y + 35, x + 43 + strainFill, y + 38, withAlpha(ClientRPGData.coreStrain >= 70 ? -53184 : -19641, a));

        // Three seal boxes; lost seals are drawn dark with a red crack.
        int seals = Mth.m_14045_(ClientRPGData.coreSeals, 0, 3);
        for (int i = 0; i < 3; ++i) {
            int sx = x + 139 + i * 6;
            int sy = y + 6;
            int sealColor = i < seals ? -10096 : -8773088;
            g.m_280509_(sx, sy, sx + 5, sy + 5, withAlpha(-16317178, a));
            g.m_280509_(sx + 1, sy + 1, sx + 4, sy + 4, withAlpha(sealColor, a));
            if (i >= seals) g.m_280509_(sx + 1, sy + 3, sx + 5, sy + 4, withAlpha(-45763, a));
        }

        boolean breach = ClientRPGData.serverGameTime < ClientRPGData.ultimateActiveUntil;
        long timedUntil = meltdown
                ? ClientRPGData.coreMeltdownUntil
                : lastInterface ? ClientRPGData.coreLastInterfaceUntil : 0L;
        if (breach) {
            long left = Math.max(0L, ClientRPGData.ultimateActiveUntil - ClientRPGData.serverGameTime);
            // Breach elapsed is counted against 900 ticks; stage 6 and above read MOBILE.
            long elapsed = Math.max(0L, 900L - left);
            int stage = CoreboundRules.breachStage(elapsed);
            boolean mobile = stage >= 6;
            String movement = mobile ? "MOBILE" : "ANCHORED";
            g.m_280056_(mc.f_91062_, "BR " + CoreboundRules.breachStageName(stage) + " " + ((left + 19L) / 20L) + "s " + movement, x + 3, y + 47, withAlpha(-19874, a), false);
        } else if (timedUntil > ClientRPGData.serverGameTime) {
            // Whole seconds rounded up, at least 1.
            long left = Math.max(1L, (timedUntil - ClientRPGData.serverGameTime + 19L) / 20L);
            String text = meltdown ? ("DEBT " + left + "s") : ("LAST " + left + "s");
            int warningColor = meltdown ? -44960 : -8048;
            g.m_280056_(mc.f_91062_, text, x + 3, y + 47, withAlpha(warningColor, a), false);
        } else {
            g.m_280056_(mc.f_91062_, "INTERFACE READY", x + 3, y + 47, withAlpha(-4667432, a), false);
        }

        // Rendering also resolves the selection and stores it, so the panel names the action
        // availableCoreboundAction picks and the stored choice follows it.
        int selected = availableCoreboundAction(selectedCoreboundAction);
        if (selected >= 0) selectedCoreboundAction = selected;
        String selectedName = selected < 0
                ? "NO ACTIVE FUNCTIONS"
                : coreboundActionName(selected) + " " + coreCooldown(coreboundActionReadyAt(selected));
        g.m_280056_(mc.f_91062_,
                "[" + coreboundKeyLabel() + "] " + selectedName,
                x + 3, y + 58, withAlpha(-12133, a), false);
        g.m_280056_(mc.f_91062_,
                "TAP USE / HOLD + WHEEL SELECT",
                x + 3, y + 69, withAlpha(-4667432, a), false);
    }

    /**
     * Panel placed right of screen centre and clamped 6 pixels inside the screen. All five actions
     * are listed, locked ones greyed with LOCKED, and the highlight marks the selection only when
     * its skill is unlocked.
     */
    private static void renderCoreboundActionSelector(GuiGraphics g, Minecraft mc, int w, int h) {
        int panelW = 166;
        int panelH = 94;
        int x = Mth.m_14045_(w / 2 + 24, 6, Math.max(6, w - panelW - 6));
        int y = Mth.m_14045_(h / 2 - panelH / 2, 6, Math.max(6, h - panelH - 6));
        g.m_280509_(x, y, x + panelW, y + panelH, -435681528);
        g.m_280509_(x, y, x + 2, y + panelH, -34270);
        g.m_280509_(x + 2, y, x + panelW, y + 1, -1426083234);
        g.m_280056_(mc.f_91062_, "COREBOUND INTERFACE", x + 7, y + 5, -15205, false);
        g.m_280056_(mc.f_91062_, "SCROLL / RELEASE TO EXECUTE", x + 7, y + 16, -6311998, false);

        int rowY = y + 29;
        for (int action = 0; action < 5; ++action) {
            boolean unlocked = coreboundSkillUnlocked(CoreboundRules.actionSkillIndex(action));
            boolean selected = action == selectedCoreboundAction && unlocked;
            int rowTop = rowY + action * 12;
            if (selected) {
                g.m_280509_(x + 5, rowTop - 1, x + panelW - 5, rowTop + 10, -1337319152);
                g.m_280509_(x + 5, rowTop - 1, x + 7, rowTop + 10, -30158);
            }
            int labelColor = !unlocked ? -10330784 : selected ? -12133 : -2958878;
            String prefix = selected ? "> " : "  ";
            String label = prefix + coreboundActionName(action);
            String status = unlocked ? coreCooldown(coreboundActionReadyAt(action)) : "LOCKED";
            g.m_280056_(mc.f_91062_, label, x + 9, rowTop, labelColor, false);
            g.m_280056_(mc.f_91062_, status, x + panelW - 8 - mc.f_91062_.m_92895_(status), rowTop, labelColor, false);
        }
    }

    private static String coreboundActionName(int action) {
        return action >= 0 && action < COREBOUND_ACTION_NAMES.length ? COREBOUND_ACTION_NAMES[action] : "UNKNOWN";
    }

    /**
     * Ready tick per action index from ClientRPGData; an unknown index gives 0, which coreCooldown
     * shows as ready.
     */
    private static long coreboundActionReadyAt(int action) {
        return switch (action) {
            case 0 -> ClientRPGData.coreLimiterReady;
            case 1 -> ClientRPGData.coreClampReady;
            case 2 -> ClientRPGData.coreReinsertReady;
            case 3 -> ClientRPGData.coreRadiusStepReady;
            case 4 -> ClientRPGData.coreManualOverrideReady;
            default -> 0L;
        };
    }

    /**
     * Current key name of the Corebound binding, shown in the hint line.
     */
    private static String coreboundKeyLabel() {
        return ClientSetup.COREBOUND_INTERFACE.m_90863_().getString();
    }

    /**
     * R when ready, otherwise whole seconds rounded up; e.g. 21 ticks left shows 2.
     */
    private static String coreCooldown(long readyTick) {
        long remaining = Math.max(0L, readyTick - ClientRPGData.serverGameTime);
        return remaining <= 0L ? "R" : Long.toString((remaining + 19L) / 20L);
    }

    /**
     * State priority: timed meltdown and last interface first, then limiter levels 4 and up, 3, 2
     * and 1, then breach (containment 10 or less, or no seals), then overpressure (chaos 125 or
     * more, or strain 75 or more), otherwise SEALED.
     */
    private static String coreState() {
        if (ClientRPGData.serverGameTime < ClientRPGData.coreMeltdownUntil) return "MELTDOWN DEBT";
        if (ClientRPGData.serverGameTime < ClientRPGData.coreLastInterfaceUntil) return "LAST INTERFACE";
        if (ClientRPGData.coreLimiter >= 4) return "MANUAL OVERRIDE";
        if (ClientRPGData.coreLimiter == 3) return "DRAGON-CLASS INTERFACE";
        if (ClientRPGData.coreLimiter == 2) return "SPINE LATTICE OPEN";
        if (ClientRPGData.coreLimiter == 1) return "ARM UNSEALED";
        if (ClientRPGData.coreContainment <= 10 || ClientRPGData.coreSeals <= 0) return "BREACH IMMINENT";
        if (ClientRPGData.coreChaos >= 125 || ClientRPGData.coreStrain >= 75) return "OVERPRESSURE";
        return "SEALED";
    }

    /**
     * Short header labels; BREACH IMMINENT falls through to BREACH.
     */
    private static String coreStateShort() {
        return switch (coreState()) {
            case "MANUAL OVERRIDE" -> "OVERRIDE";
            case "DRAGON-CLASS INTERFACE" -> "LIM-III";
            case "SPINE LATTICE OPEN" -> "LIM-II";
            case "ARM UNSEALED" -> "LIM-I";
            case "SEALED" -> "SEALED";
            case "OVERPRESSURE" -> "OVER";
            case "MELTDOWN DEBT" -> "MELTDOWN";
            case "LAST INTERFACE" -> "LAST INTERFACE";
            default -> "BREACH";
        };
    }

    private static int coreStateColor(String state) {
        return switch (state) {
            case "MELTDOWN DEBT" -> -55750;
            case "LAST INTERFACE" -> -8048;
            case "MANUAL OVERRIDE" -> -1;
            case "DRAGON-CLASS INTERFACE" -> -30147;
            case "SPINE LATTICE OPEN" -> -19641;
            case "ARM UNSEALED" -> -10096;
            case "BREACH IMMINENT" -> -53200;
            case "OVERPRESSURE" -> -30147;
            default -> -6422581;
        };
    }

    /**
     * Compact ready icon at the bottom right; the pulse value shifted into the top byte sets the
     * frame alpha, 100-220 from pulseAlpha(160, 60).
     */
    private static void renderReadyIcon(GuiGraphics g, int w, int h) {
        int size = 18;
        int x = w - size - 12;
        int y = h - 38;
        int pulse = pulseAlpha(160, 60);
        g.m_280509_(x - 3, y - 3, x + size + 3, y + size + 3, 0xAA000000);
        g.m_280509_(x - 2, y - 2, x + size + 2, y + size + 2, (pulse << 24) | 0xFFB86C);
        drawIcon(g, ClientRPGData.classId, x, y, size);
    }

    /**
     * Active-ultimate vignette: a 3-pixel pulsing border, the streak lines, then the letterbox
     * bands.
     */
    private static void renderUltimateVignette(GuiGraphics g, int w, int h) {
        int pulse = pulseAlpha(18, 16);
        int color = (pulse << 24) | 0xFF5046;
        g.m_280509_(0, 0, w, 3, color);
        g.m_280509_(0, h - 3, w, h, color);
        g.m_280509_(0, 0, 3, h, color);
        g.m_280509_(w - 3, 0, w, h, color);
        renderAnimeStatusLines(g, w, h);
        renderUltimatePseudoShader(g, w, h);
    }

    /**
     * Seven streaks 14 pixels apart at the right, each 5 pixels wider than the last, plus a slogan
     * built from ultimateDescriptionKey with the class.ffrpg. prefix and .ultimate.desc suffix
     * removed, upper-cased and passed through m_92834_ with width 90.
     */
    private static void renderAnimeStatusLines(GuiGraphics g, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        int pulse = pulseAlpha(52, 34);
        int color = (pulse << 24) | 0xFFB86C;
        int right = w - 10;
        int midY = h / 2;
        for (int i = 0; i < 7; ++i) {
            int y = midY - 42 + i * 14;
            int width = 28 + i * 5;
            g.m_280509_(right - width, y, right, y + 2, color);
        }
        RPGClassDefinition definition = RPGClasses.get(ClientRPGData.classId);
        if (definition != null) {
            String slogan = mc.f_91062_.m_92834_(definition.ultimateDescriptionKey()
                    .replace("class.ffrpg.", "")
                    .replace(".ultimate.desc", "")
                    .toUpperCase(Locale.ROOT), 90);
            g.m_280056_(mc.f_91062_, slogan, right - 96, midY + 54, color, false);
        }
    }

    /**
     * Letterbox bands 1/13 of the screen height, at least 24, with a faint accent line at their
     * inner edges.
     */
    private static void renderUltimatePseudoShader(GuiGraphics g, int w, int h) {
        int accent = classAccent(ClientRPGData.classId);
        int alpha = pulseAlpha(16, 10);
        int band = Math.max(24, h / 13);
        g.m_280509_(0, 0, w, band, withAlpha(-16645366, 92));
        g.m_280509_(0, h - band, w, h, withAlpha(-16645366, 92));
        g.m_280509_(0, band - 2, w, band, withAlpha(accent, alpha));
        g.m_280509_(0, h - band, w, h - band + 2, withAlpha(accent, alpha));
    }

    /**
     * Cut-in band sliding in from the side: progress runs 0-1 over the 1.8 s and alpha is 190 ×
     * sin(progress × pi), peaking at the midpoint; e.g. progress 0.5 gives alpha 190 and a slide
     * of 17.5% of the width.
     */
    private static void renderUltimateCutIn(GuiGraphics g, Minecraft mc, RPGClassDefinition definition,
                                            int w, int h, float remaining) {
        float progress = 1.0F - Math.max(0.0F, Math.min(1.0F, remaining));
        int alpha = Math.max(0, Math.min(190, (int) (190.0 * Math.sin(Math.min(1.0F, progress) * Math.PI))));
        int accent = classAccent(ClientRPGData.classId);
        int bandH = Math.max(34, h / 11);
        int slide = (int) ((1.0F - progress) * w * 0.35F);

        // Band and edge lines shift left by slide pixels and reach their resting place at progress
        // 1.
        g.m_280509_(-slide, h / 2 - bandH, w - slide, h / 2 + bandH, withAlpha(-16447731, alpha));
        g.m_280509_(w - (w - slide), h / 2 - bandH - 3, w, h / 2 - bandH, withAlpha(accent, alpha));
        g.m_280509_(0, h / 2 + bandH, w - slide, h / 2 + bandH + 3, withAlpha(accent, alpha));

        // The title is the translated ultimate name and the subtitle the translated class name,
        // both upper-cased.
        String title = Component.m_237115_(definition.ultimateKey()).getString().toUpperCase(Locale.ROOT);
        String sub = Component.m_237115_(definition.displayKey()).getString().toUpperCase(Locale.ROOT);
        int textA = Math.max(0, Math.min(255, alpha + 45));
        g.m_280056_(mc.f_91062_, sub, 24 + slide / 4, h / 2 - 21, withAlpha(-1708801, textA), false);
        g.m_280056_(mc.f_91062_, title, 24 + slide / 4, h / 2 - 7, withAlpha(accent, textA), false);

        for (int i = 0; i < 9; ++i) {
            int y = h / 2 + bandH + 9 + i * 5;
            int width = 36 + i * 10;
            g.m_280509_(w - width - 18, y, w - 18, y + 1, withAlpha(accent, Math.max(0, alpha - i * 11)));
        }
    }

    /**
     * Reward banner for ClientRPGFeedback.current(): it fades and slides in over the first 18% of
     * its progress, holds, then fades out over the last 28%. Example: progress 0.86 gives out =
     * 0.5 and alpha 115.
     */
    private static void renderRewardFeedback(GuiGraphics g, Minecraft mc, int w, int h) {
        ClientRPGFeedback.Entry entry = ClientRPGFeedback.current();
        if (entry == null) return;
        float p = entry.progress();
        float in = Math.min(1.0F, p / 0.18F);
        float out = p > 0.72F ? Math.max(0.0F, 1.0F - ((p - 0.72F) / 0.28F)) : 1.0F;
        float alphaF = smooth(in) * out;
        int alpha = Math.max(0, Math.min(230, (int) (230.0F * alphaF)));
        if (alpha <= 0) return;

        int accent = classAccent(entry.classId());
        // Panel width is half the screen, at least 460, and capped at the screen width minus 48
        // unless that cap is itself below 460.
        int panelW = Math.min(Math.max(460, w / 2), Math.max(460, w - 48));
        int panelH = 74;
        int x = w / 2 - panelW / 2;
        int y = Math.max(28, h / 6);
        int offset = (int) ((1.0F - smooth(in)) * 32.0F);
        int pulse = pulseAlpha(72, 36);

        g.m_280509_(x, y - offset, x + panelW, y + panelH - offset, withAlpha(-301660142, alpha));
        g.m_280509_(x, y - offset, x + 5, y + panelH - offset, withAlpha(accent, alpha));
        g.m_280509_(x, y - offset, x + panelW, y + 2 - offset, withAlpha(accent, Math.min(255, alpha + pulse / 3)));
        g.m_280509_(x, y + panelH - 2 - offset, x + panelW, y + panelH - offset, withAlpha(accent, Math.min(255, alpha + pulse / 3)));

        int socket = y + 14 - offset;
        g.m_280509_(x + 14, socket - 3, x + 52, socket + 35, withAlpha(0xAA000000, alpha));
        drawIcon(g, entry.classId(), x + 18, socket + 1, 30);

        Component title = Component.m_237115_(entry.titleKey());
        Component subtitle = Component.m_237115_(entry.subtitleKey());
        g.m_280614_(mc.f_91062_, title, x + 66, y + 13 - offset, withAlpha(-6716, alpha), false);
        // The subtitle wraps to the panel width and at most three lines are drawn.
        List<FormattedCharSequence> lines = mc.f_91062_.m_92923_(subtitle, panelW - 86);
        for (int i = 0; i < Math.min(3, lines.size()); ++i) {
            g.m_280649_(mc.f_91062_, lines.get(i), x + 66, y + 30 + i * 12 - offset, withAlpha(-3023628, Math.max(0, alpha - 18)), false);
        }

        // Small sparks under the panel, fading with it.
        int sparkY = y + panelH + 4 - offset;
        for (int i = 0; i < 4; ++i) {
            int sx = x + 24 + i * 96;
            int width = 28 + (int) (Math.sin((System.currentTimeMillis() + i * 91L) / 130.0) * 7.0);
            g.m_280509_(sx, sparkY + (i % 2) * 4, sx + width, sparkY + (i % 2) * 4 + 1, withAlpha(accent, Math.max(0, alpha - i * 24)));
        }
    }

    /**
     * Smoothstep on an input clamped to 0-1; e.g. 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float value) {
        float v = Math.max(0.0F, Math.min(1.0F, value));
        return v * v * (3.0F - 2.0F * v);
    }

    /**
     * Accent colour per class id, with one default for unknown ids; this is a string switch, so
     * classId must not be null.
     */
    public static int classAccent(String classId) {
        return switch (classId) {
            case "knight" -> -11638;
            case "runeblade" -> -7808769;
            case "cardsharp" -> -12211;
            case "dragon_class_interface" -> -34270;
            case "titan" -> -1942707;
            case "forgotten" -> -6583041;
            case "rogue" -> -45715;
            case "shade" -> -8422145;
            case "archer" -> -5701768;
            case "engineer" -> -15270;
            case "warium_scrapper" -> -30147;
            case "saint_knight" -> -3408;
            case "apostle_of_mordred" -> -46518;
            case "sinned" -> -55750;
            case "oni_slayer" -> -53457;
            default -> -18324;
        };
    }

    /**
     * Replaces the top byte of rgb with alpha clamped to 0-255; e.g. alpha 300 becomes 255 and -20
     * becomes 0.
     */
    public static int withAlpha(int rgb, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Sine pulse with a 1.4 s period from the wall clock: base ± amount, clamped to 0-255; e.g.
     * pulseAlpha(54, 46) ranges 8-100.
     */
    private static int pulseAlpha(int base, int amount) {
        double t = (System.currentTimeMillis() % 1400L) / 1400.0;
        return Math.max(0, Math.min(255, base + (int) (Math.sin(t * Math.PI * 2.0) * amount)));
    }

    /**
     * Draws the whole 128x128 class icon scaled to size.
     */
    private static void drawIcon(GuiGraphics g, String classId, int x, int y, int size) {
        g.m_280411_(icon(classId), x, y, size, size, 0.0F, 0.0F, 128, 128, 128, 128);
    }

    /**
     * Icon path textures/gui/icons/<classId>.png in the ffrpg namespace.
     */
    private static ResourceLocation icon(String classId) {
        return new ResourceLocation("ffrpg", "textures/gui/icons/" + classId + ".png");
    }

    /**
     * Private constructor: the class is used only through its static members.
     */
    private ClientEvents() {}
}
