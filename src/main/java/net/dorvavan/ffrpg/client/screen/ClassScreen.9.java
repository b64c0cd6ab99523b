package net.dorvavan.ffrpg.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.dorvavan.ffrpg.client.ClientRPGData;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.dorvavan.ffrpg.common.classsystem.RPGClasses;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class ClassScreen extends Screen {
    /**
     * The five debug font settings are parallel arrays indexed by debugUiFontMode, so an entry
     * added to one needs a matching entry in the others. Every id here is the same, so the modes
     * differ only in scale and bold.
     */
    private static final ResourceLocation[] DEBUG_UI_FONTS = new ResourceLocation[]{
            new ResourceLocation("minecraft", "default"),
            new ResourceLocation("minecraft", "default"),
            new ResourceLocation("minecraft", "default"),
            new ResourceLocation("minecraft", "default"),
            new ResourceLocation("minecraft", "default")
    };
    private static final String[] DEBUG_UI_FONT_NAMES = new String[]{
            "Default",
            "Default Large",
            "Default XL",
            "Default Bold",
            "Default Bold XL"
    };
    private static final float[] DEBUG_UI_FONT_SCALES = new float[]{1.10F, 1.20F, 1.30F, 1.15F, 1.25F};
    private static final boolean[] DEBUG_UI_FONT_BOLD = new boolean[]{
            false,
            false,
            false,
            true,
            true
    };
    /**
     * These are static, so the font mode and both toggles carry over when the screen is closed and
     * reopened.
     */
    private static int debugUiFontMode = 0;
    private static boolean additionalInfoTooltips = true;
    private static boolean showLockedRequirements = true;


    /**
     * A new screen opens with "knight" selected, whatever class the player currently has.
     */
    private String selectedClassId = "knight";

    /**
     * The left stripe colour goes by priority: selected, then the player's current class, then the
     * default.
     */
    private void renderClassRow(GuiGraphics g, RPGClassDefinition definition, int x, int y, int w, int h, int mx, int my, int alpha) {
        boolean selected = definition.id().equals(selectedClassId);
        boolean current = definition.id().equals(ClientRPGData.classId);
        boolean hover = inside(mx, my, x, y, w, h);
        int pulse = selected ? pulse(22, 16, 1100L) : 0;

        // Only the three base colours go through withAlpha, so the alpha argument fades them.
        g.m_280509_(x, y, x + w, y + h, withAlpha(selected ? 0xFF243148 : (hover ? 0xFF1A2230 : 0xFF101721), alpha));
        // The pulse value becomes the alpha byte of the blue overlay, and it is drawn only while
        // the row is selected.
        if (pulse > 0) g.m_280509_(x, y, x + w, y + h, (pulse << 24) | 0x265088);
        g.m_280509_(x, y, x + 4, y + h, withAlpha(selected ? 0xFFFFB86C : (current ? 0xFF95FFB4 : 0xFF334052), alpha));

        drawClassIcon(g, definition.id(), x + 14, y + 8, 38);

        boolean guide = hasClassGuide(definition.id());
        boolean branches = RPGClasses.hasBranches(definition.id());
        // Space kept free on the right: 58 for the info button plus the branch arrow, 34 for the
        // button alone, 24 for the arrow alone, 8 otherwise.
        int rightReserve = guide && branches ? 58 : guide ? 34 : branches ? 24 : 8;
        // With an arrow at x + w - 18, the info button moves left to x + w - 52 so the two don't
        // overlap.
        if (guide) drawInfoButton(g, x + w - (branches ? 52 : 28), y + 8, 20, 20, definition.id(), mx, my, alpha);
        if (branches) {
            g.m_280614_(this.f_96547_, Component.m_237115_(isBranchExpanded(definition.id()) ? "screen.ffrpg.branch.arrow.open" : "screen.ffrpg.branch.arrow.closed"), x + w - 18, y + 12, withAlpha(0xFFFFB86C, alpha), false);
        }

        int textX = x + 66;
        // Text width never drops below 24, even if the reserve takes up the whole row.
        int textW = Math.max(24, x + w - rightReserve - textX);
        drawFittedString(g, Component.m_237115_(definition.displayKey()), textX, y + 12, textW, withAlpha(selected ? 0xFFFFE7C8 : 0xFFE8EBF2, alpha), false);
        drawFittedString(g, Component.m_237115_(definition.shortRoleKey()), textX, y + 31, textW, withAlpha(0xFF9CA7B7, alpha), false);
    }

    private void renderBranchClassRow(GuiGraphics g, RPGClassDefinition definition, int x, int y, int w, int h, int mx, int my, int alpha) {
        boolean selected = definition.id().equals(selectedClassId);
        boolean hover = inside(mx, my, x, y, w, h);
        String parent = RPGClasses.parentOf(definition.id());
        boolean unlocked = isClientSubclassUnlocked(definition.id());
        // Unlocked branches use an amber palette and locked ones a red palette. Within each, the
        // shade is picked by selected, then hover.
        int bg = unlocked ? (selected ? 0xFF2B2418 : (hover ? 0xFF241C12 : 0xFF15110C)) : (selected ? 0xFF2A1014 : (hover ? 0xFF1F0B0F : 0xFF12080B));
        g.m_280509_(x, y, x + w, y + h, withAlpha(bg, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(unlocked ? 0xFFFFB86C : 0xFFFF675C, alpha));
        drawClassIcon(g, definition.id(), x + 10, y + 6, 30);
        if (!unlocked) g.m_280056_(this.f_96547_, "⛓", x + 33, y + 4, withAlpha(0xFFFFA0A0, alpha), false);
        int infoReserve = hasClassGuide(definition.id()) ? 30 : 8;
        if (hasClassGuide(definition.id())) drawInfoButton(g, x + w - 25, y + 6, 18, 18, definition.id(), mx, my, alpha);
        Component branchTitle = Component.m_237115_(definition.displayKey()).m_7220_(Component.m_237113_(unlocked ? " branch" : " — locked"));
        drawFittedString(g, branchTitle, x + 48, y + 7, Math.max(24, x + w - infoReserve - (x + 48)), withAlpha(unlocked ? 0xFFFFD7A8 : 0xFFFFA0A0, alpha), false);
        // The locked line names the parent class through the key "class.ffrpg." + parent. When
        // showLockedRequirements is off, it only shows "Lineage locked".
        Component detail = unlocked ? Component.m_237115_(definition.shortRoleKey()) : (showLockedRequirements ? Component.m_237113_("Requires " + Component.m_237115_("class.ffrpg." + parent).getString() + " lineage: Mastery 7, Apex Trial, Rebirth, Limit Break") : Component.m_237113_("Lineage locked"));
        drawFittedString(g, detail, x + 48, y + 23, Math.max(24, x + w - infoReserve - (x + 48)), withAlpha(unlocked ? 0xFF9CA7B7 : 0xFFFFC0C0, alpha), false);
    }

    private void renderHiddenClassRow(GuiGraphics g, RPGClassDefinition definition, int x, int y, int w, int h, int mx, int my, int alpha) {
        boolean selected = definition.id().equals(selectedClassId);
        boolean current = definition.id().equals(ClientRPGData.classId);
        // Unlock state comes from the single dragonClassAccess flag, not from this definition.
        boolean unlocked = ClientRPGData.dragonClassAccess;
        boolean hover = inside(mx, my, x, y, w, h);
        // A selected row pulses more strongly and faster than a hovered one.
        int pulse = selected ? pulse(36, 34, 760L) : (hover ? pulse(18, 12, 1050L) : 0);

        int bg = unlocked
                ? (selected ? 0xFF2A1606 : (hover ? 0xFF221106 : 0xFF120B05))
                : (selected ? 0xFF2A0508 : (hover ? 0xFF1D0507 : 0xFF100507));
        int accent = unlocked ? 0xFFFF8A34 : 0xFFFF675C;
        g.m_280509_(x, y, x + w, y + h, withAlpha(bg, alpha));
        if (pulse > 0) g.m_280509_(x, y, x + w, y + h, (pulse << 24) | (unlocked ? 0xFF7B18 : 0xB80012));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(current ? 0xFF95FFB4 : accent, alpha));
        g.m_280509_(x, y + h - 3, x + w, y + h, withAlpha(unlocked ? 0xFF8A3C12 : 0xFF5A0B0F, alpha));

        // While locked, the icon, name and description are replaced by a dark box, redaction bars
        // and the classified keys. The info button is still drawn.
        if (!unlocked) {
            g.m_280509_(x + 12, y + 10, x + 54, y + 52, withAlpha(0xFF050103, alpha));
            drawRedactionBars(g, x + 17, y + 20, 31, 4, 4, alpha);
            int textX = x + 78;
            int textW = Math.max(24, x + w - 38 - textX);
            g.m_280056_(this.f_96547_, "⛓", x + 58, y + 8, withAlpha(0xFFFF6A62, alpha), false);
            drawFittedString(g, Component.m_237115_("screen.ffrpg.classified.roster_name").m_130940_(ChatFormatting.BOLD), textX, y + 11, textW, withAlpha(0xFFFFA5A0, alpha), false);
            drawFittedString(g, Component.m_237115_("screen.ffrpg.classified.roster_desc"), textX, y + 31, textW, withAlpha(0xFFB87777, alpha), false);
            drawInfoButton(g, x + w - 29, y + 8, 20, 20, definition.id(), mx, my, alpha);
        } else {
            drawClassIcon(g, definition.id(), x + 12, y + 10, 42);
            int textX = x + 66;
            int textW = Math.max(24, x + w - 38 - textX);
            drawFittedString(g, Component.m_237115_(definition.displayKey()).m_130940_(ChatFormatting.BOLD), textX, y + 11, textW, withAlpha(0xFFFFD2A6, alpha), false);
            drawFittedString(g, Component.m_237115_("screen.ffrpg.classified.access_granted"), textX, y + 31, textW, withAlpha(0xFFFF9F5C, alpha), false);
            drawInfoButton(g, x + w - 29, y + 8, 20, 20, definition.id(), mx, my, alpha);
        }
    }

    private ResourceLocation debugUiFontId() {
        // Each accessor clamps the mode to its own array, so an out-of-range mode falls back to
        // the first or last entry and never throws.
        int idx = Math.max(0, Math.min(DEBUG_UI_FONTS.length - 1, debugUiFontMode));
        return DEBUG_UI_FONTS[idx];
    }

    private String debugUiFontName() {
        int idx = Math.max(0, Math.min(DEBUG_UI_FONT_NAMES.length - 1, debugUiFontMode));
        return DEBUG_UI_FONT_NAMES[idx];
    }

    private float debugUiFontScale() {
        int idx = Math.max(0, Math.min(DEBUG_UI_FONT_SCALES.length - 1, debugUiFontMode));
        return DEBUG_UI_FONT_SCALES[idx];
    }

    private boolean debugUiFontBold() {
        int idx = Math.max(0, Math.min(DEBUG_UI_FONT_BOLD.length - 1, debugUiFontMode));
        return DEBUG_UI_FONT_BOLD[idx];
    }

    private int debugWrapWidth(int width) {
        // Turns an on-screen width into unscaled font units. For example, 120 px at scale 1.2
        // gives 100. The scale floor of 0.5 and the result floor of 1 keep the width from becoming
        // huge or zero.
        return Math.max(1, (int) ((float) width / Math.max(0.5F, debugUiFontScale())));
    }

    private int debugLineHeight() {
        // For example, scale 1.1 gives ceil(13.2) = 14. The height is never below 9.
        return Math.max(9, (int) Math.ceil(12.0F * debugUiFontScale()));
    }

    private int debugTextWidth(Component text) {
        // Width is measured with the debug style applied, since bold changes it, and then
        // multiplied by the scale.
        return Math.round((float) this.f_96547_.m_92852_(debugFont(text)) * debugUiFontScale());
    }

    private Component debugFont(Component text) {
        // A null text gives an empty component instead of failing.
        if (text == null) return Component.m_237119_();
        return text.m_6881_().m_130938_(style -> style.m_131150_(debugUiFontId()).m_131136_(debugUiFontBold()));
    }

    private void drawDebugString(GuiGraphics g, Component text, int x, int y, int color, boolean shadow) {
        float scale = debugUiFontScale();
        // At a scale of about 1, the text is drawn straight at (x, y). Otherwise the pose is
        // pushed, moved to (x, y) and scaled, so the text scales from its top-left corner. The pop
        // has to follow, or later draws would inherit the transform.
        if (Math.abs(scale - 1.0F) < 0.001F) {
            g.m_280614_(this.f_96547_, debugFont(text), x, y, color, shadow);
            // The hover area starts 2 px above the text and is 4 px taller than one line.
            registerTextHoverTooltip(text, x, y - 2, Math.max(8, debugTextWidth(text)), debugLineHeight() + 4);
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280614_(this.f_96547_, debugFont(text), 0, 0, color, shadow);
        g.m_280168_().m_85849_();
        registerTextHoverTooltip(text, x, y - 2, Math.max(8, debugTextWidth(text)), debugLineHeight() + 4);
    }

    private void drawDebugFormattedString(GuiGraphics g, FormattedCharSequence text, int x, int y, int color) {
        float scale = debugUiFontScale();
        if (Math.abs(scale - 1.0F) < 0.001F) {
            // This variant registers no tooltip; its callers register one for the whole block.
            g.m_280649_(this.f_96547_, text, x, y, color, false);
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280649_(this.f_96547_, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    private void drawDebugCenteredString(GuiGraphics g, Component text, int x, int y, int color) {
        Component styled = debugFont(text);
        // Centers the text by moving left half its scaled width.
        int drawX = Math.round(x - (float) this.f_96547_.m_92852_(styled) * debugUiFontScale() / 2.0F);
        drawDebugString(g, styled, drawX, y, color, false);
    }

    private void drawFittedString(GuiGraphics g, Component text, int x, int y, int maxW, int color, boolean shadow) {
        String raw = text.getString();
        // Both fitting and trimming are measured in unscaled units against the width divided by
        // the scale.
        int effectiveMaxW = debugWrapWidth(maxW);
        if (this.f_96547_.m_92852_(debugFont(Component.m_237113_(raw))) <= effectiveMaxW) {
            drawDebugString(g, text, x, y, color, shadow);
            registerTextHoverTooltip(text, x, y - 2, Math.max(maxW, debugTextWidth(text)), debugLineHeight() + 4);
            return;
        }
        // The tooltip gets the full text, so a shortened label can still be read on hover.
        registerTextHoverTooltip(text, x, y - 2, maxW, debugLineHeight() + 4);
        String ellipsis = "…";
        while (!raw.isEmpty() && this.f_96547_.m_92852_(debugFont(Component.m_237113_(raw + ellipsis))) > effectiveMaxW) raw = raw.substring(0, raw.length() - 1);
        drawDebugString(g, Component.m_237113_(raw + ellipsis), x, y, color, shadow);
    }

    private void drawPanel(GuiGraphics g, int x, int y, int w, int h, int bg, int accent, int alpha) {
        // A translucent frame 2 px wider on every side, then the body, a 4 px left accent and 1 px
        // top and bottom lines.
        g.m_280509_(x - 2, y - 2, x + w + 2, y + h + 2, withAlpha(0xAA000000, alpha));
        g.m_280509_(x, y, x + w, y + h, withAlpha(bg, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(accent, alpha));
        g.m_280509_(x, y, x + w, y + 1, withAlpha(0x89465C7C, alpha));
        g.m_280509_(x, y + h - 1, x + w, y + h, withAlpha(0x89465C7C, alpha));
    }

    private void drawChip(GuiGraphics g, Component text, int x, int y, int color, int alpha) {
        // Width is the scaled text width plus 7 px of padding on each side. The chip is 16 px tall
        // with a 2 px underline.
        int w = Math.round((float) this.f_96547_.m_92852_(debugFont(text)) * debugUiFontScale()) + 14;
        g.m_280509_(x, y, x + w, y + 16, withAlpha(0xAA0B1018, alpha));
        g.m_280509_(x, y + 14, x + w, y + 16, withAlpha(color, alpha));
        drawDebugString(g, text, x + 7, y + 4, withAlpha(color, alpha), false);
    }

    private int renderWrapped(GuiGraphics g, Component text, int x, int y, int width, int maxLines, int color) {
        List<FormattedCharSequence> lines = new ArrayList<>(this.f_96547_.m_92923_(debugFont(text), debugWrapWidth(width)));
        // At most maxLines lines are drawn. The return value is the y just below the last drawn
        // line.
        int drawn = Math.min(maxLines, lines.size());
        int lineH = debugLineHeight();
        for (int i = 0; i < drawn; i++) {
            drawDebugFormattedString(g, lines.get(i), x, y + i * lineH, color);
        }
        registerTextHoverTooltip(text, x, y - 2, width, Math.max(lineH + 4, drawn * lineH + 4));
        return y + drawn * lineH;
    }

    private int renderWrappedClamped(GuiGraphics g, Component text, int x, int y, int width, int maxLines, int color) {
        // Null or blank text draws nothing and returns y unchanged.
        if (text == null || text.getString().isBlank()) return y;
        List<FormattedCharSequence> lines = new ArrayList<>(this.f_96547_.m_92923_(debugFont(text), debugWrapWidth(width)));
        int drawn = Math.min(maxLines, lines.size());
        int lineH = debugLineHeight();
        for (int i = 0; i < drawn; i++) drawDebugFormattedString(g, lines.get(i), x, y + i * lineH, color);
        registerTextHoverTooltip(text, x, y - 2, width, Math.max(lineH + 4, drawn * lineH + 4));
        return y + drawn * lineH;
    }

    private int renderStructuredDescription(GuiGraphics g, Component text, int x, int y, int width, int maxLines, int color) {
        return renderStructuredDescription(g, text, x, y, width, maxLines, color, text);
    }

    private int renderStructuredDescription(GuiGraphics g, Component text, int x, int y, int width, int maxLines, int color, Component hoverText) {
        String raw = text.getString();
        // Text without " | " is wrapped as one block. Otherwise each segment becomes a dash
        // bullet, with its text indented 14 px and wrapped to width - 16.
        if (!raw.contains(" | ")) return renderWrappedWithTooltip(g, text, x, y, width, maxLines, color, hoverText);
        int used = 0;
        int cursorY = y;
        // The split accepts any whitespace around the bar, but the check above only matches single
        // spaces.
        String[] parts = raw.split("\\s+\\|\\s+");
        for (String part : parts) {
            // maxLines is shared by all segments. For example, with 4 lines and segments of 3 and
            // 2 lines, the first draws 3, the second 1, and any later ones are skipped. Blank
            // segments get no bullet.
            if (part == null || part.isBlank() || used >= maxLines) continue;
            drawDebugString(g, Component.m_237113_("-"), x, cursorY + 1, 0xFFFFB86C, false);
            List<FormattedCharSequence> lines = new ArrayList<>(this.f_96547_.m_92923_(debugFont(Component.m_237113_(part.trim())), debugWrapWidth(width - 16)));
            int draw = Math.min(maxLines - used, lines.size());
            int lineH = debugLineHeight();
            for (int i = 0; i < draw; i++) {
                drawDebugFormattedString(g, lines.get(i), x + 14, cursorY + i * lineH, color);
            }
            // A segment moves down at least one line even when no lines were drawn, plus a 2 px
            // gap.
            cursorY += Math.max(1, draw) * lineH + 2;
            used += draw;
        }
        registerTextHoverTooltip(hoverText == null ? text : hoverText, x, y - 2, width, Math.max(debugLineHeight() + 4, cursorY - y + 4));
        return cursorY;
    }

    private int renderWrappedWithTooltip(GuiGraphics g, Component text, int x, int y, int width, int maxLines, int color, Component hoverText) {
        List<FormattedCharSequence> lines = new ArrayList<>(this.f_96547_.m_92923_(debugFont(text), debugWrapWidth(width)));
        int drawn = Math.min(maxLines, lines.size());
        int lineH = debugLineHeight();
        for (int i = 0; i < drawn; i++) {
            drawDebugFormattedString(g, lines.get(i), x, y + i * lineH, color);
        }
        registerTextHoverTooltip(hoverText == null ? text : hoverText, x, y - 2, width, Math.max(lineH + 4, drawn * lineH + 4));
        return y + drawn * lineH;
    }

    private Component skillHoverTooltip(RPGClassDefinition selected, int index) {
        // A null definition or an index out of range gives an empty tooltip.
        if (selected == null || index < 0 || index >= selected.skillKeys().size()) return Component.m_237119_();
        String key = selected.skillKeys().get(index);
        Component name = Component.m_237115_(key);
        Component shortDesc = Component.m_237115_(key + ".desc");
        if (!additionalInfoTooltips) return Component.m_237113_(name.getString() + "\n" + shortDesc.getString());

        int count = selected.skillKeys().size();
        int pointCost = PlayerClassData.skillCost(selected.id(), index);
        int xpCost = PlayerClassData.skillExperienceCost(selected.id(), index);
        // Doomed skips the mastery gate, so its requirement is 0.
        int masteryReq = "doomed".equals(selected.id()) ? 0 : PlayerClassData.masteryRequirement(index);
        boolean selectedClass = selected.id().equals(ClientRPGData.classId);
        boolean unlocked = ClientRPGData.isSkillUnlocked(selected.id(), index);
        boolean canUnlock = canClientUnlock(selected, index);
        String block = clientSkillUnlockBlockReason(selected, index);
        String detail = detailedTranslationOrFallback(key + ".details", shortDesc.getString());

        StringBuilder out = new StringBuilder();
        out.append(name.getString()).append("\n");
        // The node number is shown 1-based. Only the last index is labelled the final node.
        out.append("Skill node ").append(index + 1).append("/").append(count)
                .append(" · ").append(index == count - 1 ? "final node" : "branch node").append("\n\n");
        out.append("Effect text:\n").append(detail).append("\n\n");
        out.append("Unlock requirements:\n");
        out.append("- Active RPG class: ").append(Component.m_237115_(selected.displayKey()).getString())
                .append(selectedClass ? " ✓" : " ✗ currently not selected").append("\n");
        out.append("- Mastery gate: ").append("doomed".equals(selected.id()) ? "skipped by Doomed" : "rank " + masteryReq + " required; you have " + ClientRPGData.classMasteryRank).append("\n");
        out.append("- Class skill points: ").append(pointCost).append(" required; you have ").append(ClientRPGData.classSkillPoints).append("\n");
        out.append("- Minecraft XP: ").append(clientIgnoresSkillExperienceCost() ? "creative mode ignores this cost" : xpCost + " required; you have " + clientExperiencePoints()).append("\n");
        out.append("- Prerequisite: ").append(skillPrerequisiteReadout(selected.id(), index)).append("\n");
        out.append("- Current state: ").append(unlocked ? "unlocked" : (canUnlock ? "available right now" : "locked"));
        // The block reason is appended only when the skill is neither unlocked nor unlockable.
        if (!block.isBlank() && !unlocked && !canUnlock) out.append(" — ").append(block);
        out.append("\n\nClass context:\n");
        // Speed is a multiplier shown as a percentage. For example, 1.1 shows as 110.
        out.append("- Health ").append(formatHealthDeltaWithUnit(selected.health())).append(" from vanilla 20, strength ").append(trim(selected.strength()))
                .append(", speed ").append(formatPercent((float) (selected.speed() * 100.0))).append(" of vanilla baseline\n");
        out.append("- Attack speed ").append(trim(selected.attackSpeed())).append(", armor ").append(trim(selected.armor()))
                .append(", toughness ").append(trim(selected.toughness())).append(", loot ").append(trim(selected.looting())).append("\n");
        out.append("- Ultimate: ").append(RPGClasses.hasUltimate(selected.id()) ? "cooldown " + formatTicks(selected.ultimateCooldownTicks()) : "none; Doomed has no charge bar or activation").append("\n");
        out.append("\nAdditional Info is showing the mechanical readout behind the short card text.");
        return Component.m_237113_(out.toString());
    }

    private Component passiveHoverTooltip(RPGClassDefinition selected, int index) {
        if (selected == null || index < 0 || index >= selected.passiveKeys().size()) return Component.m_237119_();
        String key = selected.passiveKeys().get(index);
        Component passive = Component.m_237115_(key);
        if (!additionalInfoTooltips) return passive;
        StringBuilder out = new StringBuilder();
        // The total is always printed as 3, whatever the size of passiveKeys.
        out.append("Passive ").append(index + 1).append("/3 · ").append(Component.m_237115_(selected.displayKey()).getString()).append("\n\n");
        out.append(detailedTranslationOrFallback(key + ".details", passive.getString())).append("\n\n");
        out.append("Class stat context: Health ").append(formatHealthDeltaWithUnit(selected.health())).append(", STR ").append(trim(selected.strength()))
                .append(", SPD ").append(formatPercent((float) (selected.speed() * 100.0))).append(", ARM ").append(trim(selected.armor()))
                .append(", TOUGH ").append(trim(selected.toughness())).append(", LOOT ").append(trim(selected.looting())).append(".");
        return Component.m_237113_(out.toString());
    }


}
