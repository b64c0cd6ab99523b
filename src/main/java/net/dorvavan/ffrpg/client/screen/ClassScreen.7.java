package net.dorvavan.ffrpg.client.screen;

import net.dorvavan.ffrpg.client.ClientRPGData;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * RPG class browser and progression overview.
 */
public class ClassScreen extends Screen {
    /**
     * Static, so the setting is shared by every instance of this screen.
     */
    private static boolean uiTooltipsEnabled = true;
    /**
     * Starts at 0 for each new screen and is clamped when the checklist is drawn.
     */
    private int masteryFeatScroll = 0;

    private void drawGateCheck(GuiGraphics g, String label, boolean ready, String value, int x, int y, int w, int a) {
        int color = ready ? 0xFF95FFB4 : 0xFFFFA0A0;
        // Labels over 20 characters become 19 characters plus an ellipsis, so they never exceed
        // 20.
        String short1 = label.length() > 20 ? label.substring(0, 19) + "…" : label;
        Component left = Component.m_237113_((ready ? "✓ " : "• ") + short1);
        Component right = Component.m_237113_(value);
        drawDebugString(g, left, x, y, withAlpha(color, a), false);
        // Right-aligns the value so its right edge sits at x + w.
        drawDebugString(g, right, x + w - debugTextWidth(right), y, withAlpha(color, a), false);
    }

    private ResourceLocation masteryStageArt(String classId, int stage) {
        // Only "knight" has its own art set; every other id, including null, uses "generic". The
        // stage is clamped to 1..7.
        String key = "knight".equals(classId) ? classId : "generic";
        return new ResourceLocation("ffrpg", "textures/gui/progression/mastery/" + key + "_stage_" + Math.max(1, Math.min(7, stage)) + ".png");
    }

    private ResourceLocation masteryLockedArt() {
        return new ResourceLocation("ffrpg", "textures/gui/progression/mastery/locked_overlay.png");
    }

    private ResourceLocation limitStageArt(String classId, int stage) {
        String key = "knight".equals(classId) ? classId : "generic";
        // The stage is clamped to 1..3, matching the three seals.
        return new ResourceLocation("ffrpg", "textures/gui/progression/limit/" + key + "_stage_" + Math.max(1, Math.min(3, stage)) + ".png");
    }

    private ResourceLocation limitLockedArt() {
        return new ResourceLocation("ffrpg", "textures/gui/progression/limit/locked_overlay.png");
    }

    private void drawProgressionArtCard(GuiGraphics g, ResourceLocation art, ResourceLocation lockedOverlay, int x, int y, int w, int h, boolean locked, int accent, int a) {
        // The art textures are not drawn; the card and its seal are built from filled rectangles.
        int edge = locked ? 0xFF8793A6 : 0xFFE6ECF5;

        int bg = locked ? 0xEE090D14 : 0xEE101824;
        int bg2 = locked ? 0xCC111824 : 0xCC162032;
        int line = locked ? 0x33475A76 : 0x385E81AE;
        g.m_280509_(x, y, x + w, y + h, withAlpha(bg, a));
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, withAlpha(bg2, a));
        g.m_280509_(x, y, x + w, y + 1, withAlpha(edge, a));
        g.m_280509_(x, y + h - 1, x + w, y + h, withAlpha(edge, a));
        g.m_280509_(x, y, x + 1, y + h, withAlpha(edge, a));
        g.m_280509_(x + w - 1, y, x + w, y + h, withAlpha(edge, a));
        g.m_280509_(x, y, x + 3, y + h, withAlpha(accent, a));

        // Glyph width is a third of the card, kept within 30..64. The Limit Break card (w = 368, h
        // = 96) gets 64 wide and 78 tall.
        int glyphSize = Math.max(30, Math.min(64, w / 3));
        int glyphH = Math.max(26, h - 18);
        int gx = x + w - glyphSize - 10;
        int gy = y + (h - glyphH) / 2;
        // Keeps the rule lines at least 4 px long when the glyph leaves little room on a narrow
        // card.
        int lineRight = Math.max(x + 16, gx - 8);
        g.m_280509_(x + 12, y + 20, lineRight, y + 21, withAlpha(line, a));
        g.m_280509_(x + 12, y + 42, lineRight, y + 43, withAlpha(line, a));
        g.m_280509_(x + 12, y + h - 16, lineRight, y + h - 15, withAlpha(0x244A6386, a));

        int glassTint = locked ? 0xCC121826 : 0xCC202A3D;
        g.m_280509_(gx, gy, gx + glyphSize, gy + glyphH, withAlpha(glassTint, a));
        g.m_280509_(gx, gy, gx + glyphSize, gy + 1, withAlpha(0x55E6ECF5, a));
        g.m_280509_(gx, gy + glyphH - 1, gx + glyphSize, gy + glyphH, withAlpha(0x55E6ECF5, a));
        g.m_280509_(gx, gy, gx + 1, gy + glyphH, withAlpha(0x55E6ECF5, a));
        g.m_280509_(gx + glyphSize - 1, gy, gx + glyphSize, gy + glyphH, withAlpha(0x55E6ECF5, a));

        int cx = gx + glyphSize / 2;
        int cy = gy + glyphH / 2;
        // Seal radius is a third of the smaller glyph side, within 10..20. For a 64 x 78 glyph
        // that is 21, capped to 20.
        drawPrimitiveSeal(g, cx, cy, Math.max(10, Math.min(20, Math.min(glyphSize, glyphH) / 3)), accent, locked, a);

        if (locked) {
            drawPrimitiveLockOverlay(g, gx, gy, glyphSize, glyphH, accent, a);
        }
    }


    private void drawPrimitiveSeal(GuiGraphics g, int cx, int cy, int r, int accent, boolean locked, int a) {
        // Replaces the accent's alpha with a fixed 150 (locked) or 195 and keeps its RGB.
        int outer = (locked ? 150 : 195) << 24 | (accent & 0xFFFFFF);
        int fill = locked ? 0x555C697C : 0x88727EA2;
        int inner = locked ? 0x88B8C4D8 : 0xAAFFE1BD;
        // Square seal glyph built from filled rectangles.
        g.m_280509_(cx - r, cy - r, cx + r, cy - r + 2, withAlpha(outer, a));
        g.m_280509_(cx - r, cy + r - 2, cx + r, cy + r, withAlpha(outer, a));
        g.m_280509_(cx - r, cy - r, cx - r + 2, cy + r, withAlpha(outer, a));
        g.m_280509_(cx + r - 2, cy - r, cx + r, cy + r, withAlpha(outer, a));

        g.m_280509_(cx - r / 2, cy - r / 2, cx + r / 2, cy + r / 2, withAlpha(fill, a));
        g.m_280509_(cx - 1, cy - r + 4, cx + 1, cy + r - 4, withAlpha(outer, a));
        g.m_280509_(cx - r + 4, cy - 1, cx + r - 4, cy + 1, withAlpha(outer, a));
        g.m_280509_(cx - 3, cy - 3, cx + 3, cy + 3, withAlpha(inner, a));
    }

    private void drawPrimitiveLockOverlay(GuiGraphics g, int x, int y, int w, int h, int accent, int a) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(0x66070B12, a));
        int lock = 0x99C4CCD8;
        int cx = x + w / 2;
        int cy = y + h / 2;
        // The lock has a fixed size of about 22 x 24 px, centred whatever w and h are. The 34 px
        // box in the seal ladder is only just larger.
        g.m_280509_(cx - 11, cy - 4, cx + 11, cy + 12, withAlpha(0xCC151B28, a));
        g.m_280509_(cx - 11, cy + 9, cx + 11, cy + 12, withAlpha(accent, a));
        g.m_280509_(cx - 7, cy - 12, cx + 7, cy - 9, withAlpha(lock, a));
        g.m_280509_(cx - 9, cy - 10, cx - 6, cy - 2, withAlpha(lock, a));
        g.m_280509_(cx + 6, cy - 10, cx + 9, cy - 2, withAlpha(lock, a));
    }


    private void renderLimitBreak(GuiGraphics g, int mx, int my, int slideY, int a) {
        int y = 156 + slideY;
        RPGClassDefinition selected = activeClassDefinition();
        // With no class definition selected, the player's current class id is used.
        String classId = selected == null ? ClientRPGData.classId : selected.id();
        int panelH = 520;
        drawPanel(g, 44, y, 1192, panelH, 0xF00B111C, 0xFF95B8FF, a);

        g.m_280614_(f_96547_, Component.m_237113_("Limit Break").m_130940_(ChatFormatting.BOLD), 72, y + 28, withAlpha(0xFFFFE5C4, a), false);
        g.m_280614_(f_96547_, selected == null ? Component.m_237119_() : Component.m_237115_(selected.displayKey()), 276, y + 28, withAlpha(0xFFFFB86C, a), false);
        renderWrappedClamped(g, Component.m_237113_("Compact seal ladder on the left. Details and blockers stay in the two larger panels."), 72, y + 52, 1080, 2, withAlpha(0xFFB8C4D8, a));

        // Capped at 3 so the panels keep describing the last seal once every seal is broken.
        int nextStage = Math.min(3, ClientRPGData.limitBreak + 1);
        int cardY = y + 112;
        int leftX = 72;
        int leftW = 286;
        drawSectionBlock(g, leftX, cardY, leftW, 334, 0xFFFFB86C, a);
        g.m_280614_(f_96547_, Component.m_237113_("Seal ladder").m_130940_(ChatFormatting.BOLD), leftX + 18, cardY + 16, withAlpha(0xFFFFB86C, a), false);

        for (int i = 0; i < 3; i++) {
            float t = stagedTabOpen(i);
            int ta = (int)(a * t);
            int stage = i + 1;
            // With t at 0 the row sits 8 px lower and is drawn at alpha 0. At t = 1 it is in place
            // at full alpha.
            int ty = cardY + 52 + i * 84 + (int)((1.0F - t) * 8.0F);
            // Seal states follow the Limit Break count. With limitBreak = 1, seal 1 is cleared,
            // seal 2 is next and seal 3 is locked. At 3, all are cleared and none is next.
            boolean complete = i < ClientRPGData.limitBreak;
            boolean next = i == ClientRPGData.limitBreak;
            boolean locked = !complete && !next;
            int accent = complete ? 0xFF95FFB4 : next ? 0xFFFFB86C : 0xFF9CA7B7;
            g.m_280509_(leftX + 18, ty, leftX + leftW - 18, ty + 64, withAlpha(next ? 0xCC202A3D : 0x99101824, ta));
            g.m_280509_(leftX + 18, ty + 61, leftX + leftW - 18, ty + 64, withAlpha(accent, ta));
            g.m_280509_(leftX + 18, ty, leftX + 22, ty + 64, withAlpha(accent, ta));
            g.m_280614_(f_96547_, Component.m_237113_("Seal " + stage).m_130940_(ChatFormatting.BOLD), leftX + 32, ty + 10, withAlpha(accent, ta), false);
            drawFittedString(g, Component.m_237113_(limitSealShortTitle(classId, stage)), leftX + 32, ty + 28, 128, withAlpha(0xFFE8EBF2, ta), false);
            drawFittedString(g, Component.m_237113_(complete ? "CLEARED" : next ? "NEXT" : "LOCKED"), leftX + 174, ty + 10, 70, withAlpha(accent, ta), false);
            renderWrappedClamped(g, Component.m_237113_("Score " + PlayerClassData.limitBreakScoreRequirement(stage) + " • Feats " + PlayerClassData.limitBreakFeatRequirement(stage) + " • Rebirth " + stage), leftX + 32, ty + 44, 220, 1, withAlpha(0xFF9FB1CC, ta));
            if (locked) drawPrimitiveLockOverlay(g, leftX + 226, ty + 20, 34, 34, accent, ta);
        }

        // The centre and right panels reuse the staggered open timing of indices 2 and 3, so they
        // appear after the first ladder rows.
        float centerAnim = stagedTabOpen(2);
        int ca = (int)(a * centerAnim);
        int cy = cardY + (int)((1.0F - centerAnim) * 12.0F);
        int centerX = 386;
        int centerW = 404;
        drawSectionBlock(g, centerX, cy, centerW, 334, 0xFFDCA0FF, ca);
        g.m_280614_(f_96547_, Component.m_237113_("What changes").m_130940_(ChatFormatting.BOLD), centerX + 18, cy + 16, withAlpha(0xFFFFB86C, ca), false);
        // The art card shows as locked only once all three seals are broken.
        drawProgressionArtCard(g, limitStageArt(classId, nextStage), limitLockedArt(), centerX + 18, cy + 42, centerW - 36, 96, ClientRPGData.limitBreak >= 3, 0xFFDCA0FF, ca);
        g.m_280614_(f_96547_, Component.m_237113_("Current Limit Break: " + ClientRPGData.limitBreak + "/3").m_130940_(ChatFormatting.BOLD), centerX + 18, cy + 154, withAlpha(0xFFFFE5C4, ca), false);
        g.m_280614_(f_96547_, Component.m_237113_("Next Seal: " + limitSealShortTitle(classId, nextStage)), centerX + 18, cy + 174, withAlpha(0xFFFFB86C, ca), false);
        g.m_280614_(f_96547_, Component.m_237113_("Permanent").m_130940_(ChatFormatting.BOLD), centerX + 18, cy + 204, withAlpha(0xFFE9D6FF, ca), false);
        renderWrappedClamped(g, Component.m_237113_(PlayerClassData.limitBreakPermanentLine(classId, nextStage)), centerX + 18, cy + 220, centerW - 36, 3, withAlpha(0xFFE8EBF2, ca));
        g.m_280614_(f_96547_, Component.m_237113_("Ultimate state").m_130940_(ChatFormatting.BOLD), centerX + 18, cy + 270, withAlpha(0xFFE9D6FF, ca), false);
        renderWrappedClamped(g, Component.m_237113_(PlayerClassData.limitBreakActiveLine(classId, nextStage)), centerX + 18, cy + 286, centerW - 36, 3, withAlpha(0xFFE9D6FF, ca));

        float rightAnim = stagedTabOpen(3);
        int ra = (int)(a * rightAnim);
        int ry = cardY + (int)((1.0F - rightAnim) * 12.0F);
        int rightX = 818;
        int rightW = 334;
        drawSectionBlock(g, rightX, ry, rightW, 334, 0xFF95B8FF, ra);
        g.m_280614_(f_96547_, Component.m_237113_("Still needed").m_130940_(ChatFormatting.BOLD), rightX + 18, ry + 16, withAlpha(0xFFFFB86C, ra), false);

        int nextScoreReq = PlayerClassData.limitBreakScoreRequirement(nextStage);
        int nextFeatReq = PlayerClassData.limitBreakFeatRequirement(nextStage);
        // Counts every set bit in the mask, including the trial bits tested below.
        int featCount = Integer.bitCount(ClientRPGData.masteryFeatMask);
        int gy2 = ry + 48;
        drawGateCheck(g, "Mastery 7", ClientRPGData.classMasteryRank >= 7, "Rank " + ClientRPGData.classMasteryRank + "/7", rightX + 18, gy2, rightW - 40, ra); gy2 += 24;
        drawGateCheck(g, "Mastery Score", ClientRPGData.masteryScore >= nextScoreReq, ClientRPGData.masteryScore + "/" + nextScoreReq, rightX + 18, gy2, rightW - 40, ra); gy2 += 24;
        drawGateCheck(g, "Class feats", featCount >= nextFeatReq, featCount + "/" + nextFeatReq, rightX + 18, gy2, rightW - 40, ra); gy2 += 24;
        // The Apex Trial is read from bit 0x4000 of the feat mask. The Class Trial uses 0x2000.
        drawGateCheck(g, "Apex Trial", (ClientRPGData.masteryFeatMask & 0x4000) != 0, (ClientRPGData.masteryFeatMask & 0x4000) != 0 ? "cleared" : "not cleared", rightX + 18, gy2, rightW - 40, ra); gy2 += 24;
        // Each further break needs one more rebirth than breaks taken. At limitBreak = 1 this
        // passes only with 2 or more rebirths, shown as "n/2".
        drawGateCheck(g, "Rebirth", ClientRPGData.rebirths > ClientRPGData.limitBreak, ClientRPGData.rebirths + "/" + (ClientRPGData.limitBreak + 1), rightX + 18, gy2, rightW - 40, ra);

        boolean canBreak = canClientLimitBreak();
        String blockReason = clientLimitBreakBlockReason();
        renderWrappedClamped(g, Component.m_237113_(canBreak ? "Ready. Breaking the seal records a permanent class mutation." : blockReason), rightX + 18, ry + 226, rightW - 40, 3, withAlpha(canBreak ? 0xFF95FFB4 : 0xFFFFA0A0, ra));
        // Hover is passed even when disabled, so the locked button can still show its hover state.
        drawActionButtonBlock(g, rightX + 18, ry + 272, 140, 34, 0xFFDCA0FF, canBreak, inside(mx, my, rightX + 18, ry + 272, 140, 34), canBreak ? "Break Seal" : "Locked", ra);
        boolean canRebirth = canClientRebirth();
        String rebirthReason = clientRebirthBlockReason();
        drawActionButtonBlock(g, rightX + 174, ry + 272, 140, 34, 0xFFFFB86C, canRebirth, inside(mx, my, rightX + 174, ry + 272, 140, 34), canRebirth ? "Rebirth" : "Rebirth locked", ra);
        renderWrappedClamped(g, Component.m_237113_(canRebirth ? "Rebirth opens one unused Limit Break." : rebirthReason), rightX + 18, ry + 312, rightW - 40, 2, withAlpha(canRebirth ? 0xFFFFB86C : 0xFFFFA0A0, ra));
    }

    private void renderMasteryTrialPanel(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int mx, int my, int a) {
        String classId = selected == null ? ClientRPGData.classId : selected.id();
        boolean active = clientMasteryTrialActive();
        boolean classCleared = (ClientRPGData.masteryFeatMask & 0x2000) != 0;
        boolean apexCleared = (ClientRPGData.masteryFeatMask & 0x4000) != 0;

        drawSectionBlock(g, x, y, w, h, 0xFFFFB86C, a);
        g.m_280614_(f_96547_, Component.m_237113_("Mastery trials").m_130940_(ChatFormatting.BOLD), x + 14, y + 10, withAlpha(0xFFFFE5C4, a), false);
        if (active) {
            int type = ClientRPGData.masteryTrialType;
            // Converts remaining ticks to whole seconds, rounding up at 20 ticks per second. With
            // 21 ticks left it shows 2s, with 20 it shows 1s. Java division truncates toward zero,
            // so small overruns give 0 or -1, and the max clamps both to 0.
            int left = Math.max(0, (int)((ClientRPGData.masteryTrialUntil - ClientRPGData.serverGameTime + 19L) / 20L));
            String title = PlayerClassData.masteryTrialName(type) + " active";
            g.m_280614_(f_96547_, Component.m_237113_(title + " • " + left + "s"), x + 14, y + 28, withAlpha(0xFF95FFB4, a), false);
            renderWrapped(g, Component.m_237113_(clientTrialProgressLine()), x + 14, y + 48, w - 28, 3, withAlpha(0xFFB8C4D8, a));
        } else {
            String objective = PlayerClassData.masteryTrialPrimaryLabel(classId) + " objective";
            drawFittedString(g, Component.m_237113_(objective), x + 190, y + 10, 126, withAlpha(0xFFB8C4D8, a), false);
            renderWrappedClamped(g, Component.m_237113_("Stand still 5s to bind the gate. Transfer begins 10s later. " + PlayerClassData.masteryTrialRuleLine(classId, 1)), x + 14, y + 48, w - 28, 3, withAlpha(0xFF9FAEC8, a));

            int by = y + 106;
            boolean canClass = canClientStartMasteryTrial(1);
            boolean canApex = canClientStartMasteryTrial(2);
            // A button is enabled only while the trial can be started and has not been cleared
            // yet.
            drawTrialButton(g, classCleared ? "Class cleared" : "Open Gate", x + 14, by, 124, 24, canClass && !classCleared, inside(mx, my, x + 14, by, 124, 24), a);
            drawTrialButton(g, apexCleared ? "Apex cleared" : "Open Apex", x + 148, by, 124, 24, canApex && !apexCleared, inside(mx, my, x + 148, by, 124, 24), a);
            // Only one tooltip shows at a time. It is placed below the panel and may be wider than
            // it.
            if (inside(mx, my, x + 14, by, 124, 24)) {
                String tip = classCleared ? "Class Trial already cleared." : canClass ? "Stand still 5s to bind. Move freely after binding; transfer follows 10s later. " + PlayerClassData.masteryTrialRuleLine(classId, 1) : clientStartMasteryTrialBlockReason(1);
                renderWrapped(g, Component.m_237113_(tip), x + 14, y + h + 4, w + 80, 2, withAlpha(0xFFFFC680, a));
            } else if (inside(mx, my, x + 148, by, 124, 24)) {
                String tip = apexCleared ? "Apex Trial already cleared." : canApex ? "Stand still 5s to bind. Move freely after binding; transfer follows 10s later. " + PlayerClassData.masteryTrialRuleLine(classId, 2) : clientStartMasteryTrialBlockReason(2);
                renderWrapped(g, Component.m_237113_(tip), x + 14, y + h + 4, w + 80, 2, withAlpha(0xFFFFC680, a));
            }
        }
    }

    private void drawTrialButton(GuiGraphics g, String label, int x, int y, int w, int h, boolean enabled, boolean hover, int a) {
        drawActionButtonBlock(g, x, y, w, h, 0xFFFFB86C, enabled, hover, label, a);
    }

    private void renderMasteryFeatChecklist(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int mx, int my, int a) {
        String classId = selected == null ? ClientRPGData.classId : selected.id();
        int[] bits = PlayerClassData.masteryFeatDisplayBits(classId);
        drawSectionBlock(g, x, y, w, h, 0xFFDCA0FF, a);
        int nextRank = Math.min(7, ClientRPGData.classMasteryRank + 1);
        // Up to rank 6 this is the feat count for the next mastery rank. At rank 7 it switches to
        // the next Limit Break stage, capped at 3 so it stays valid after all three seals.
        int required = ClientRPGData.classMasteryRank >= 7 ? PlayerClassData.limitBreakFeatRequirement(Math.min(3, ClientRPGData.limitBreak + 1)) : PlayerClassData.masteryFeatRequirement(nextRank);
        int count = Integer.bitCount(ClientRPGData.masteryFeatMask);
        String headerLabel = ClientRPGData.classMasteryRank >= 7 ? "Limit feats " : "Next rank feats ";
        drawDebugString(g, Component.m_237113_(headerLabel + count + "/" + required).m_130940_(ChatFormatting.BOLD), x + 14, y + 10, withAlpha(0xFFFFE5C4, a), false);

        int listY = y + 42;
        int listH = Math.max(42, h - 52);
        int rowH = Math.max(14, debugLineHeight() + 2);
        // Content height minus visible height, plus 4 px padding. For 10 feats, 14 px rows and a
        // 120 px list: 140 - 120 + 4 = 24. An empty or short list gives 0, and then no scroll bar
        // is drawn.
        int maxScroll = Math.max(0, bits.length * rowH - listH + 4);
        // Re-clamped every frame because the feat list depends on the class and may shrink while
        // the stored offset stays large.
        masteryFeatScroll = clamp(masteryFeatScroll, 0, maxScroll);
        enableVirtualScissor(g, x + 10, listY, w - 22, listH);
        int rowY = listY - masteryFeatScroll;
        for (int i = 0; i < bits.length; i++) {
            int bit = bits[i];
            // bit is a position in the int mask. Java takes shift counts modulo 32.
            boolean done = (ClientRPGData.masteryFeatMask & (1 << bit)) != 0;
            int color = done ? 0xFF95FFB4 : 0xFFB8C4D8;
            int ry = rowY + i * rowH;
            // Skips rows lying wholly outside the visible list. Rows that are partly visible are
            // still drawn.
            if (ry + rowH < listY || ry > listY + listH) continue;
            String label = PlayerClassData.masteryFeatLabel(classId, bit);
            // Same truncation as the gate labels, at a 30-character limit.
            if (label.length() > 30) label = label.substring(0, 29) + "…";
            drawDebugString(g, Component.m_237113_((done ? "✓ " : "• ") + label), x + 14, ry, withAlpha(color, a), false);
        }
        g.m_280618_();
        if (maxScroll > 0) drawScrollBar(g, x + w - 9, listY, listH, masteryFeatScroll, maxScroll, a);
        // Maps the pointer to a row, counting the scroll offset. Integer division truncates toward
        // zero, so a pointer just above listY would also give 0. The inside() check below is what
        // confines tooltips to the list area.
        int hoverIndex = (my + masteryFeatScroll - listY) / Math.max(1, rowH);
        if (uiTooltipsEnabled && inside(mx, my, x + 10, listY, w - 24, listH) && hoverIndex >= 0 && hoverIndex < bits.length) {
            int bit = bits[hoverIndex];
            renderWrapped(g, Component.m_237113_(PlayerClassData.masteryFeatHint(classId, bit)), x + 14, y + h + 6, w + 60, 2, withAlpha(0xFFFFC680, a));
        }
    }
}
