package net.dorvavan.ffrpg.client.screen;

import java.util.Locale;

import net.dorvavan.ffrpg.client.ClientRPGData;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;

public class ClassScreen extends Screen {
    private long tabChangedAtMs;

    private void renderDoomedCountdown(GuiGraphics g, int mx, int my, int slideY, int alpha) {
        int y = 156 + slideY;
        drawPanel(g, 44, y, 1192, 520, 0xFA020203, 0xFFFF675C, alpha);
        g.m_280509_(44, y, 1236, y + 520, withAlpha(0xF0080000, alpha));
        g.m_280509_(44, y, 1236, y + 4, withAlpha(0xFFFF1B2D, alpha));
        g.m_280509_(44, y + 516, 1236, y + 520, withAlpha(0xFF3C0509, alpha));
        drawDoomedScratches(g, 44, y, 1192, 520, alpha);
        drawDoomedTears(g, 44, y, 1192, 520, alpha);

        long maxTicks = doomedMaxProgressTicks();
        long progressTicks = Math.max(0L, doomedProgressTicks());
        boolean corebound = doomedClientCorebound();
        int stage = doomedClientTransformStage();
        // Corebound forces zero remaining regardless of ticks; otherwise progress is capped at max
        // first, so overshooting ticks give 0 rather than a negative count.
        long remainingTicks = corebound ? 0L : Math.max(0L, maxTicks - Math.min(progressTicks, maxTicks));
        // Guards a non-positive max and clamps to 0..1 so the bar fill and percentage stay in
        // range.
        float progress = maxTicks <= 0L ? 0.0F : Math.max(0.0F, Math.min(1.0F, (float) progressTicks / (float) maxTicks));
        String countdown = formatDoomedCountdown(remainingTicks);

        g.m_280509_(72, y + 30, 1208, y + 86, withAlpha(0xEA090002, alpha));
        g.m_280509_(72, y + 82, 1208, y + 86, withAlpha(0xFFFF1B2D, alpha));
        g.m_280614_(this.f_96547_, Component.m_237113_("FINAL TRANSFORMATION COUNTDOWN").m_130940_(ChatFormatting.BOLD), 96, y + 48, withAlpha(0xFFFFE6E0, alpha), false);
        g.m_280614_(this.f_96547_, Component.m_237113_(corebound ? "COREBOUND COMPLETE" : "THE CLOCK DOES NOT CARE ABOUT MASTERY"), 828, y + 48, withAlpha(0xFFFF6E66, alpha), false);

        int clockX = 132;
        int clockY = y + 126;
        int clockW = 1016;
        int clockH = 184;
        g.m_280509_(clockX, clockY, clockX + clockW, clockY + clockH, withAlpha(0xF3000000, alpha));
        g.m_280509_(clockX, clockY, clockX + clockW, clockY + 3, withAlpha(0xFF280306, alpha));
        g.m_280509_(clockX, clockY + clockH - 3, clockX + clockW, clockY + clockH, withAlpha(0xFF280306, alpha));
        g.m_280509_(clockX, clockY, clockX + 4, clockY + clockH, withAlpha(0xFFFF1B2D, alpha));
        g.m_280509_(clockX + clockW - 4, clockY, clockX + clockW, clockY + clockH, withAlpha(0xFF47060A, alpha));
        // Scratches are drawn at half the panel alpha so they stay behind the countdown.
        drawDoomedScratch(g, clockX + 58, clockY + 26, clockX + clockW - 68, clockY + 42, 0xFF711017, alpha / 2);
        drawDoomedScratch(g, clockX + 120, clockY + 148, clockX + clockW - 126, clockY + 124, 0xFF711017, alpha / 2);

        // "DD:HH:MM:SS" is 11 characters; 100 or more days adds a digit, so the text is drawn
        // smaller to stay inside the clock box.
        float scale = countdown.length() > 11 ? 5.0F : 5.8F;
        int textW = Math.round(f_96547_.m_92895_(countdown) * scale);
        int textX = clockX + (clockW - textW) / 2;
        int textY = clockY + 66;
        // Drop shadow offset by 3 px, drawn first so the main text layers on top.
        drawScaledString(g, Component.m_237113_(countdown), textX + 3, textY + 3, scale, withAlpha(0x88200000, alpha));
        drawScaledString(g, Component.m_237113_(countdown), textX, textY, scale, withAlpha(0xFFFF1B2D, alpha));
        // Highlight pass is capped at alpha 160 so it tints the red layer beneath instead of
        // covering it.
        drawScaledString(g, Component.m_237113_(countdown), textX - 1, textY - 1, scale, withAlpha(0xFFFF5B60, Math.min(160, alpha)));

        g.m_280653_(this.f_96547_, Component.m_237113_("DAYS : HOURS : MINUTES : SECONDS"), clockX + clockW / 2, clockY + 154, withAlpha(0xFFFF9A92, alpha));

        int barX = 180;
        int barY = y + 344;
        int barW = 920;
        int barH = 18;
        g.m_280509_(barX, barY, barX + barW, barY + barH, withAlpha(0xFF170305, alpha));
        g.m_280509_(barX + 1, barY + 1, barX + barW - 1, barY + barH - 1, withAlpha(0xFF050102, alpha));
        // Fill stays within the 1 px border: from 0 up to barW - 2.
        int fill = Math.max(0, Math.min(barW - 2, Math.round((barW - 2) * progress)));
        g.m_280509_(barX + 1, barY + 1, barX + 1 + fill, barY + barH - 1, withAlpha(corebound ? 0xFFFFE6E0 : 0xFFFF1B2D, alpha));
        g.m_280614_(this.f_96547_, Component.m_237113_(String.format(java.util.Locale.ROOT, "%.2f%%", progress * 100.0F)), barX + barW + 18, barY + 4, withAlpha(corebound ? 0xFFFFE6E0 : 0xFFFF675C, alpha), false);

        int infoY = y + 396;
        g.m_280509_(72, infoY, 1208, infoY + 86, withAlpha(0xD70A0507, alpha));
        g.m_280509_(72, infoY, 76, infoY + 86, withAlpha(0xFFFF1B2D, alpha));
        g.m_280614_(this.f_96547_, Component.m_237113_("MASTERY REMOVED").m_130940_(ChatFormatting.BOLD), 96, infoY + 14, withAlpha(0xFFFF675C, alpha), false);
        renderWrappedClamped(g, Component.m_237113_("Doomed does not climb a heroic ladder. This tab only shows the time left before the final transformation finishes."), 96, infoY + 36, 560, 3, withAlpha(0xFFE8EBF2, alpha));
        g.m_280614_(this.f_96547_, Component.m_237113_("TRANSFORMATION STATE").m_130940_(ChatFormatting.BOLD), 720, infoY + 14, withAlpha(0xFFFF675C, alpha), false);
        String state = corebound ? "Corebound complete" : "Stage " + stage + " / 4 · " + formatTicksLong(remainingTicks) + " remaining";
        renderWrappedClamped(g, Component.m_237113_(state), 720, infoY + 36, 430, 3, withAlpha(0xFFFFC0B8, alpha));
    }

    // Doomed state is read by reflection from the doomedmatu mod, only when that mod is loaded.
    private static long doomedProgressTicks() {
        if (!ModList.get().isLoaded("doomedmatu")) {
            return 0L;
        }
        try {
            Class<?> c = Class.forName("net.dorvavan.doomedmatu.client.ClientDoomedData");
            Object value = c.getMethod("getProgressTicks").invoke(null);
            // Any failure (class or method missing, invocation error) or a non-Number result reads
            // as zero progress.
            return value instanceof Number n ? n.longValue() : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private static long doomedMaxProgressTicks() {
        if (!ModList.get().isLoaded("doomedmatu")) {
            // Fallback when the mod is absent: 12,096,000 ticks / 20 = 604,800 seconds, which the
            // formatter below shows as 07:00:00:00.
            return 12_096_000L;
        }
        try {
            Class<?> c = Class.forName("net.dorvavan.doomedmatu.transform.GrowthSpurtScheduler");
            Object value = c.getField("MAX_PROGRESS_TICKS").get(null);
            // Clamped to at least 1 so the progress division never sees zero; a non-Number field
            // gives the same fallback.
            return value instanceof Number n ? Math.max(1L, n.longValue()) : 12_096_000L;
        } catch (Throwable ignored) {
            return 12_096_000L;
        }
    }

    private static boolean doomedClientCorebound() {
        if (!ModList.get().isLoaded("doomedmatu")) {
            return false;
        }
        try {
            Class<?> c = Class.forName("net.dorvavan.doomedmatu.client.ClientDoomedData");
            Object value = c.getMethod("isCorebound").invoke(null);
            // Only a real Boolean true counts; null or other types read as not corebound.
            return value instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int doomedClientTransformStage() {
        if (!ModList.get().isLoaded("doomedmatu")) {
            return 0;
        }
        try {
            Class<?> c = Class.forName("net.dorvavan.doomedmatu.client.ClientDoomedData");
            Object value = c.getMethod("getTransformStage").invoke(null);
            // Clamped to 0..4 to match the "/ 4" shown in the state line.
            return value instanceof Number n ? Math.max(0, Math.min(4, n.intValue())) : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static String formatDoomedCountdown(long ticks) {
        // Adding 19 before dividing by 20 rounds partial seconds up, so 1 tick shows as 1 second,
        // 21 ticks as 2, and the clock reads all zeros only at exactly 0 ticks.
        long seconds = Math.max(0L, (ticks + 19L) / 20L);
        long days = seconds / 86_400L;
        seconds %= 86_400L;
        long hours = seconds / 3_600L;
        seconds %= 3_600L;
        long minutes = seconds / 60L;
        seconds %= 60L;
        return String.format(java.util.Locale.ROOT, "%02d:%02d:%02d:%02d", days, hours, minutes, seconds);
    }

    private static String formatTicksLong(long ticks) {
        // Same round-up as the countdown, but seconds are dropped, so 59 seconds left shows "0d 0h
        // 0m".
        long seconds = Math.max(0L, (ticks + 19L) / 20L);
        long days = seconds / 86_400L;
        seconds %= 86_400L;
        long hours = seconds / 3_600L;
        seconds %= 3_600L;
        long minutes = seconds / 60L;
        return days + "d " + hours + "h " + minutes + "m";
    }

    private String masteryRankRequirementLine(RPGClassDefinition selected, int rank) {
        // With no class selected, the requirements are computed for the player's current class.
        String classId = selected == null ? ClientRPGData.classId : selected.id();
        int score = PlayerClassData.masteryScoreRequirement(rank);
        int feats = PlayerClassData.masteryFeatRequirement(rank);
        int skills = PlayerClassData.masterySkillUnlockRequirement(classId, rank);
        int proof = PlayerClassData.masteryObjectiveRequirement(rank);
        int primary = PlayerClassData.primaryMasteryObjectiveForClass(classId);
        int primaryProof = PlayerClassData.masteryPrimaryObjectiveRequirement(rank);
        int trial = PlayerClassData.masteryTrialFeatRequirement(rank);
        String trialText = "";
        // 13 marks the class trial; its completion is bit 13 of masteryFeatMask (0x2000). Any
        // other non-negative value names a feat trial, and a negative one adds no trial text.
        if (trial == 13) {
            trialText = ", Class Trial: " + PlayerClassData.masteryTrialRuleLine(classId, 1);
        } else if (trial >= 0) {
            trialText = ", trial: " + PlayerClassData.masteryFeatLabel(classId, trial);
        }
        return "Score " + score + ", feats " + feats + ", skills " + skills + ", proof " + proof + ", " + PlayerClassData.masteryObjectiveLabel(primary) + " proof " + primaryProof + trialText + ".";
    }

    /**
     * Action codes: -1 none, 0 claim the next stage, 1 open the Class Trial, 2 open the Apex
     * Trial. An active trial blocks every action, and a claim wins over starting a trial.
     */
    private int clientMasteryPrimaryActionType() {
        if ("none".equals(ClientRPGData.classId)) {
            return -1;
        }
        if (clientMasteryTrialActive()) {
            return -1;
        }
        if (canClientClaimMastery()) {
            return 0;
        }
        int next = ClientRPGData.classMasteryRank + 1;
        // Stages run 1..7; beyond that there is no next stage, only the apex check below.
        if (next >= 1 && next <= 7) {
            int trialReq = PlayerClassData.masteryTrialFeatRequirement(next);
            if (trialReq == 13
                    && (ClientRPGData.masteryFeatMask & 0x2000) == 0
                    && canClientStartMasteryTrial(1)) {
                return 1;
            }
        }
        // Apex gate opens only at rank 7 or above, while bit 14 (0x4000) of the feat mask is still
        // clear.
        if (ClientRPGData.classMasteryRank >= 7
                && (ClientRPGData.masteryFeatMask & 0x4000) == 0
                && canClientStartMasteryTrial(2)) {
            return 2;
        }
        return -1;
    }

    /**
     * Must accept the same action codes that clientMasteryPrimaryActionType returns.
     */
    private String clientMasteryPrimaryActionLabel(int action, int nextRank) {
        return switch (action) {
            case 0 -> "Claim Stage " + nextRank;
            case 1 -> "Open Class Trial";
            case 2 -> "Open Apex Trial";
            default -> clientMasteryTrialActive() ? "Trial Active" : "Blocked";
        };
    }

    private String clientMasteryHeroTitle(String classId, int nextRank, boolean capped, int action) {
        if (clientMasteryTrialActive()) {
            // An active trial overrides every other title, including a ready claim.
            return PlayerClassData.masteryTrialName(ClientRPGData.masteryTrialType) + " — active";
        }
        if (action == 1) {
            return "Stage " + nextRank + " — Class Trial";
        }
        if (action == 2) {
            return "Apex Trial — final gate";
        }
        if (action == 0) {
            return "Stage " + nextRank + " — ready to claim";
        }
        if (capped) {
            return "Apex record complete";
        }
        return "Stage " + nextRank + " — " + PlayerClassData.masteryRankTitle(classId, nextRank);
    }

    private String clientMasteryHeroBody(String classId, int action, String blockReason) {
        if (clientMasteryTrialActive()) {
            return clientTrialProgressLine();
        }
        if (action == 1) {
            return "Open the trial gate. Stand still for the bind, then complete the class objective inside.";
        }
        if (action == 2) {
            return "Open the Apex gate and use your ultimate during the trial.";
        }
        if (action == 0) {
            return "All requirements are met. Claim the rank and record the milestone.";
        }
        // A null or blank reason falls back to generic text so the body is never empty.
        return blockReason != null && !blockReason.isBlank() ? blockReason : "Resolve the missing gate to continue.";
    }

    private String limitSealShortTitle(String classId, int stage) {
        // Any stage other than 1 or 2 gets the apex name; unknown class ids fall through to the
        // generic titles.
        if ("knight".equals(classId)) return switch (stage) { case 1 -> "Oathguard I"; case 2 -> "Oathguard II"; default -> "Apex Oathguard"; };
        if ("titan".equals(classId)) return switch (stage) { case 1 -> "Gritproof Frame"; case 2 -> "Bastion Break"; default -> "Catastrophe Frame"; };
        if ("runeblade".equals(classId)) return switch (stage) { case 1 -> "Crown Sigil"; case 2 -> "Aether Crown"; default -> "Rune Sovereignty"; };
        if ("forgotten".equals(classId)) return switch (stage) { case 1 -> "Grave Ward"; case 2 -> "Moonless Anchor"; default -> "Eclipse Gate"; };
        if ("rogue".equals(classId)) return switch (stage) { case 1 -> "Shadow Contract"; case 2 -> "Bloodstep"; default -> "Massacre Authority"; };
        if ("shade".equals(classId)) return switch (stage) { case 1 -> "Umbral Contract"; case 2 -> "Eclipse Pursuit"; default -> "Atomization Authority"; };
        if ("archer".equals(classId)) return switch (stage) { case 1 -> "Deadeye Contract"; case 2 -> "Starfall Quiver"; default -> "Heaven's Authority"; };
        if ("cardsharp".equals(classId)) return switch (stage) { case 1 -> "Loaded Table"; case 2 -> "House Edge"; default -> "All-In Authority"; };
        if ("saint_knight".equals(classId)) return switch (stage) { case 1 -> "Second Dawn"; case 2 -> "Cathedral Current"; default -> "Miracle Authority"; };
        if ("apostle_of_mordred".equals(classId)) return switch (stage) { case 1 -> "Black Scripture"; case 2 -> "Heresy Break"; default -> "Creedbreaker Authority"; };
        if ("sinned".equals(classId)) return switch (stage) { case 1 -> "Verdict Break"; case 2 -> "Ordeal Crown"; default -> "Sin Authority"; };
        if ("oni_slayer".equals(classId)) return switch (stage) { case 1 -> "Demonbane Mark"; case 2 -> "Blood-Moon Pursuit"; default -> "Crimson Verdict"; };
        if ("dragon_class_interface".equals(classId)) return switch (stage) { case 1 -> "Breach Frame"; case 2 -> "Spine Override"; default -> "DR-01 Authority"; };
        if ("engineer".equals(classId)) return switch (stage) { case 1 -> "Field Protocol"; case 2 -> "Salvage Network"; default -> "Infrastructure Authority"; };
        return switch (stage) { case 1 -> "First Break"; case 2 -> "Second Break"; default -> "Apex Break"; };
    }

    private void renderMasteryStageGoalCards(GuiGraphics g, int x, int y, int w, int h, String classId, int nextRank, int alpha) {
        int gap = 10;
        // Seven cards share the width with six gaps; e.g. w = 760 gives (760 - 60) / 7 = 100 px
        // per card.
        int cardW = (w - gap * 6) / 7;
        for (int i = 0; i < 7; i++) {
            float t = stagedTabOpen(i);
            int a = (int) ((float) alpha * t);
            int rank = i + 1;
            int cx = x + i * (cardW + gap);
            // Cards rise 8 px into place as t goes from 0 to 1, fading in with the same t.
            int cy = y + (int) ((1.0F - t) * 8.0F);
            boolean complete = ClientRPGData.classMasteryRank >= rank;
            // Only the card whose rank equals nextRank is marked next; every later, uncleared card
            // is locked.
            boolean next = !complete && nextRank == rank;
            boolean locked = !complete && !next;
            int accent = complete ? 0xFF95FFB4 : (next ? 0xFFFFB86C : 0xFF9CA7B7);
            drawProgressionArtCard(g, masteryStageArt(classId, rank), masteryLockedArt(), cx, cy, cardW, h, locked, accent, a);
            // Reserves between 30 and 64 px on the right for the card art, plus 32 px of padding,
            // with a 56 px floor; for cardW = 100 that is 100 - 33 - 32 = 35, so the floor of 56
            // applies.
            int cardTextW = Math.max(56, cardW - Math.max(30, Math.min(64, cardW / 3)) - 32);
            drawFittedString(g, Component.m_237113_("Stage " + rank), cx + 10, cy + 8, cardTextW, withAlpha(accent, a), false);
            drawFittedString(g, Component.m_237113_(PlayerClassData.masteryRankTitle(classId, rank)), cx + 10, cy + 26, cardTextW, withAlpha(0xFFE8EBF2, a), false);
            drawFittedString(g, Component.m_237113_(complete ? "CLEARED" : (next ? "NEXT" : "LOCKED")), cx + 10, cy + 48, cardTextW, withAlpha(accent, a), false);
        }
    }

    private void drawMasteryBreadcrumb(GuiGraphics g, int x, int y, int w, int h, String classId, int nextRank, int alpha) {
        renderMasteryStageGoalCards(g, x, y, w, Math.max(56, h), classId, nextRank, alpha);
    }

    private float stagedTabOpen(int step) {
        // Each card starts 55 ms after the previous one and eases in over 240 ms, so the seventh
        // card begins at 330 ms.
        long delay = Math.max(0L, msSince(tabChangedAtMs) - (long) step * 55L);
        return ease(delay, 240L);
    }

    private void drawSectionBlock(GuiGraphics g, int x, int y, int w, int h, int accent, int alpha) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xD20C1320, alpha));
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, withAlpha(0xE1121A28, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(accent, alpha));
        g.m_280509_(x + 5, y, x + w, y + 1, withAlpha(0x6EE6ECF5, alpha));
        g.m_280509_(x + 5, y + h - 1, x + w, y + h, withAlpha(0x30567091, alpha));
        g.m_280509_(x + w - 1, y, x + w, y + h, withAlpha(0x28405B84, alpha));
        g.m_280509_(x + 12, y + 34, x + w - 12, y + 35, withAlpha(0x224F678F, alpha));
    }

    private void drawActionButtonBlock(GuiGraphics g, int x, int y, int w, int h, int accent, boolean enabled, boolean hover, String label, int alpha) {
        int fill = enabled ? (hover ? 0xFF334057 : 0xFF253044) : 0xFF1A1D27;
        int textColor = enabled ? 0xFFFFE5C4 : 0xFFAEBBC0;
        g.m_280509_(x, y, x + w, y + h, withAlpha(fill, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(accent, alpha));
        g.m_280509_(x + 4, y + h - 3, x + w, y + h, withAlpha(enabled ? accent : 0xFFFF675C, alpha));
        g.m_280509_(x + 4, y, x + w, y + 1, withAlpha(0x55E6ECF5, alpha));
        drawDebugCenteredString(g, Component.m_237113_(label), x + w / 2, y + Math.max(2, (h - debugLineHeight()) / 2), withAlpha(textColor, alpha));
    }

    private void drawSmallProgress(GuiGraphics g, int x, int y, int w, int value, int max, int color, int alpha) {
        g.m_280509_(x, y, x + w, y + 8, withAlpha(0xFF222936, alpha));
        // max is clamped to at least 1 to avoid dividing by zero; value above max fills fully,
        // negative value fills nothing.
        int fill = Math.min(w - 2, Math.max(0, (int) ((float) (w - 2) * ((float) value / (float) Math.max(1, max)))));
        g.m_280509_(x + 1, y + 1, x + 1 + fill, y + 7, withAlpha(color, alpha));
    }

    private void drawRequirementLine(GuiGraphics g, String label, int value, int req, int x, int y, int w, int alpha) {
        // A requirement of zero or less always counts as met.
        boolean ready = value >= req;
        int color = ready ? 0xFF95FFB4 : 0xFFFFB86C;
        // Labels longer than 15 characters are cut to 14 plus an ellipsis, so the left text never
        // exceeds 15 characters.
        String shortLabel = label.length() > 15 ? label.substring(0, 14) + "…" : label;
        Component leftText = Component.m_237113_((ready ? "✓ " : "• ") + shortLabel);
        Component rightText = Component.m_237113_(value + "/" + req);
        drawDebugString(g, leftText, x, y, withAlpha(color, alpha), false);
        drawDebugString(g, rightText, x + w - debugTextWidth(rightText), y, withAlpha(color, alpha), false);
        drawSmallProgress(g, x, y + 13, w, value, req, color, alpha);
    }
}
