/*
 * Plays a timed death sequence on top of the parent death screen, counted in 50 ms ticks from
 * ClientRPGData.sinnedDeathScreenStartedMs rather than in render calls. The order is: animated
 * frames with flicker and title text for 43 ticks, a 38-tick fade, 86 ticks of a wrapped quote, 28
 * ticks of black, and from tick 195 the title again with the parent's renderables. Setup stops
 * tracked sinned sounds outside preview and starts a transition sound, which a guard flag limits
 * to one play per instance. Clicks are refused until tick 195. Preview mode swaps the buttons for
 * an Esc hint and lets Esc close the screen.
 */
package net.dorvavan.ffrpg.client.screen;

import java.util.List;

import net.dorvavan.ffrpg.client.ClientEvents;
import net.dorvavan.ffrpg.client.ClientRPGData;
import net.dorvavan.ffrpg.common.ModSounds;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class SinnedDeathScreen extends DeathScreen {
    /**
     * Twelve frames played in order across the spritesheet phase; the frame index is scaled from
     * elapsed ticks, so adding frames shortens each frame's time, not the phase.
     */
    private static final ResourceLocation[] FRAMES = {
            new ResourceLocation("ffrpg", "textures/gui/sinned_death/sinned_death_00.png"),
            new ResourceLocation("ffrpg", "textures/gui/sinned_death/sinned_death_01.png"),
            new ResourceLocation("ffrpg", "textures/gui/sinned_death/sinned_death_02.png"),
            new ResourceLocation("ffrpg", "textures/gui/sinned_death/sinned_death_03.png"),
            new ResourceLocation("ffrpg", "textures/gui/sinned_death/sinned_death_04.png"),
            new ResourceLocation("ffrpg", "textures/gui/sinned_death/sinned_death_05.png"),
            new ResourceLocation("ffrpg", "textures/gui/sinned_death/sinned_death_06.png"),
            new ResourceLocation("ffrpg", "textures/gui/sinned_death/sinned_death_07.png"),
            new ResourceLocation("ffrpg", "textures/gui/sinned_death/sinned_death_08.png"),
            new ResourceLocation("ffrpg", "textures/gui/sinned_death/sinned_death_09.png"),
            new ResourceLocation("ffrpg", "textures/gui/sinned_death/sinned_death_10.png"),
            new ResourceLocation("ffrpg", "textures/gui/sinned_death/sinned_death_11.png")
    };

    /**
     * Phase lengths in 50 ms ticks: the quote starts at 43 + 38 = 81, final black at 81 + 86 =
     * 167, and the buttons at 167 + 28 = 195 ticks, which is 9.75 seconds.
     */
    private static final int SPRITESHEET_DURATION_TICKS = 43;
    private static final int FLICKER_DURATION_TICKS = 43;
    private static final int BLACK_FADE_DURATION_TICKS = 38;
    private static final int QUOTE_DURATION_TICKS = 86;
    private static final int FINAL_BLACK_DURATION_TICKS = 28;
    private static final String QUOTE = "You can always try again. I gave you free will... better to suffer while you're still alive, and not for eternity after.";

    /**
     * True when opened for preview: no sounds are stopped, the parent's renderables are neither
     * drawn nor clickable, and Esc closes the screen.
     */
    private final boolean previewMode;
    /**
     * Set the first time the transition sound actually starts, so the repeated calls from setup
     * and from each spritesheet frame play it once.
     */
    private boolean transitionSoundPlayed;

    /**
     * Ordinary death use, with preview off.
     */
    public SinnedDeathScreen(Component causeOfDeath, boolean hardcore) {
        this(causeOfDeath, hardcore, false);
    }

    public SinnedDeathScreen(Component causeOfDeath, boolean hardcore, boolean previewMode) {
        super(causeOfDeath, hardcore);
        this.previewMode = previewMode;
    }

    /**
     * Runs the parent's version first, then stops the tracked sinned sounds through ClientEvents
     * unless previewing, and only after that tries the transition sound, so the stop call comes
     * before the new sound starts.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (!previewMode) {
            ClientEvents.stopAllSinnedClientSounds(f_96541_);
        }
        playTransitionSoundOnce();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Clamped at zero in case the clock reads earlier than the recorded start; integer
        // division by 50 gives ticks, so 2150 ms becomes tick 43, the first fade tick.
        long elapsedMs = Math.max(0L, System.currentTimeMillis() - ClientRPGData.sinnedDeathScreenStartedMs);
        int elapsedTicks = (int) (elapsedMs / 50L);

        int w = f_96543_;
        int h = f_96544_;
        // Opaque black background drawn on every frame beneath every phase.
        graphics.m_280509_(0, 0, w, h, 0xFF000000);

        // The flicker runs alongside the spritesheet, so it adds no time of its own
        int quoteStart = SPRITESHEET_DURATION_TICKS + BLACK_FADE_DURATION_TICKS;
        int finalBlackStart = quoteStart + QUOTE_DURATION_TICKS;
        int buttonsStart = finalBlackStart + FINAL_BLACK_DURATION_TICKS;

        if (elapsedTicks < SPRITESHEET_DURATION_TICKS) {
            // The max with 32 makes the window run from tick 32 to 42, since 43 - 43 is 0.
            boolean headTearWindow = elapsedTicks >= Math.max(SPRITESHEET_DURATION_TICKS - FLICKER_DURATION_TICKS, 32);
            // Blackout ticks skip the frame and darken the title: every 11th tick before the
            // window (11, 22) and every 4th inside it (32, 36, 40); tick 0 is excluded.
            boolean blackout = elapsedTicks > 0 && elapsedTicks % (headTearWindow ? 4 : 11) == 0;
            playTransitionSoundOnce();
            if (!blackout && elapsedTicks < SPRITESHEET_DURATION_TICKS) {
                // Scales ticks onto the 12 frames: tick 20 gives 240 / 43 = 5 and tick 42 gives
                // 504 / 43 = 11; the min and the max of 1 keep the index and the divisor in range.
                int frame = Math.min(FRAMES.length - 1, (int) ((long) elapsedTicks * FRAMES.length / Math.max(1, SPRITESHEET_DURATION_TICKS)));
                // Half the smaller screen side, capped at 184, so 854 by 480 gives 240 and then
                // 184; y stays at least 24 and sits 30 above center.
                int size = Math.min(Math.min(w, h) / 2, 184);
                int x = w / 2 - size / 2;
                int y = Math.max(24, h / 2 - size / 2 - 30);
                graphics.m_280411_(FRAMES[frame], x, y, size, size, 0.0F, 0.0F, 128, 128, 128, 128);
            }
            // On odd ticks inside the window, a translucent red layer with alpha 0x55 covers the
            // screen, falling between the even blackout ticks.
            if (headTearWindow && elapsedTicks % 2 == 1) {
                graphics.m_280509_(0, 0, w, h, 0x55B00010);
            }
            graphics.m_280653_(f_96547_, Component.m_237113_("OVERWHELMED BY GUILT"), w / 2, Math.max(18, h / 2 - 118), blackout ? 0xFF2A0004 : 0xFFEDEDED);
            // After tick 32, a detail line names the ordeal in upper case, or uses a fixed
            // sentence when the ordeal is null or blank.
            if (elapsedTicks > 32) {
                String detail = ClientRPGData.sinnedDeathOrdeal != null && !ClientRPGData.sinnedDeathOrdeal.isBlank()
                        ? "The " + ClientRPGData.sinnedDeathOrdeal.toUpperCase() + " Ordeal claimed you."
                        : "The Sentence found you.";
                graphics.m_280653_(f_96547_, Component.m_237113_(detail), w / 2, Math.max(34, h / 2 - 100), 0xFFA8A8A8);
            }
        } else if (elapsedTicks < quoteStart) {
            // Alpha starts at 120 on tick 43, rises by 5 per tick and reaches the 255 cap at tick
            // 70; shifting it into the top byte with zero color bits gives black at that alpha.
            int a = Math.min(255, 120 + ((elapsedTicks - SPRITESHEET_DURATION_TICKS) * 5));
            graphics.m_280509_(0, 0, w, h, (a << 24));
        } else if (elapsedTicks < finalBlackStart) {
            graphics.m_280509_(0, 0, w, h, 0xFF000000);
            // Wrap width is 420 or the screen width less 32, whichever is smaller.
            drawWrappedCentered(graphics, QUOTE, w / 2, h / 2 - 14, Math.min(420, w - 32), 0xFFE8E8E8);
        } else {
            graphics.m_280509_(0, 0, w, h, 0xFF000000);
        }

        // Uses the same 195-tick threshold that buttonsVisible checks, so what is drawn and what
        // accepts clicks stay in step.
        if (elapsedTicks >= buttonsStart) {
            graphics.m_280653_(f_96547_, Component.m_237113_("OVERWHELMED BY GUILT"), w / 2, Math.max(18, h / 2 - 118), 0xFFEDEDED);
            if (previewMode) {
                graphics.m_280653_(f_96547_, Component.m_237113_("Preview mode - press Esc to close"), w / 2, h - 34, 0xFFA8A8A8);
            } else {
                // Outside preview, each renderable in the parent's list is drawn only from this
                // point on.
                for (Renderable renderable : f_169369_) {
                    renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
                }
            }
        }
    }

    /**
     * Returns without setting the flag when the client field or its sound source is null, so a
     * later call during the spritesheet phase can still play the sound.
     */
    private void playTransitionSoundOnce() {
        if (transitionSoundPlayed || f_96541_ == null || f_96541_.m_91106_() == null) {
            return;
        }
        transitionSoundPlayed = true;
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ModSounds.SINNED_EXECUTION_DEATHSCREEN_HEAD_TEAR.get(), 0.88F, 1.0F));
    }

    /**
     * Wraps text to maxWidth and starts 5 pixels per line above y, so with 11-pixel rows the block
     * sits about centered on y: three lines at y 226 start at 211 and fall at 211, 222 and 233,
     * each shifted left by half its own width.
     */
    private void drawWrappedCentered(GuiGraphics graphics, String text, int centerX, int y, int maxWidth, int color) {
        List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(text), maxWidth);
        int yy = y - lines.size() * 5;
        for (FormattedCharSequence line : lines) {
            graphics.m_280648_(f_96547_, line, centerX - f_96547_.m_92724_(line) / 2, yy, color);
            yy += 11;
        }
    }

    /**
     * Repeats the render method's clock arithmetic; this sum must match buttonsStart there.
     */
    private boolean buttonsVisible() {
        long elapsedMs = Math.max(0L, System.currentTimeMillis() - ClientRPGData.sinnedDeathScreenStartedMs);
        int elapsedTicks = (int) (elapsedMs / 50L);
        return elapsedTicks >= (SPRITESHEET_DURATION_TICKS + BLACK_FADE_DURATION_TICKS + QUOTE_DURATION_TICKS + FINAL_BLACK_DURATION_TICKS);
    }

    /**
     * Refuses clicks before the buttons appear or in preview. The slot test covers 200 by 20
     * pixels, centered horizontally, from a quarter of the height plus 72 to plus 92. If the
     * parent handled a click there and this screen is still current with a player present that
     * passes m_6084_, the screen is set to null.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!buttonsVisible() || previewMode) {
            return false;
        }
        boolean clickedRespawnSlot = mouseX >= f_96543_ / 2.0 - 100.0
                && mouseX <= f_96543_ / 2.0 + 100.0
                && mouseY >= f_96544_ / 4.0 + 72.0
                && mouseY <= f_96544_ / 4.0 + 92.0;
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        if (handled && clickedRespawnSlot && f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_6084_() && f_96541_.f_91080_ == this) {
            f_96541_.m_91152_(null);
        }
        return handled;
    }

    /**
     * Returns true only in preview, matching the Esc hint drawn there.
     */
    @Override
    public boolean m_6913_() {
        return previewMode;
    }
}
