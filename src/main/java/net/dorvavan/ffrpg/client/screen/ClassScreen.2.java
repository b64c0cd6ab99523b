package net.dorvavan.ffrpg.client.screen;

import net.dorvavan.ffrpg.client.ClientRPGData;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.dorvavan.ffrpg.common.classsystem.RPGClasses;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;

public class ClassScreen extends Screen {

    private int selectedTab = 0;
    private String pendingSensitiveClassId = "";
    private long classSelectedAtMs;

    private void renderSensitiveWarning(GuiGraphics g, int mx, int my, int alpha) {
        int x = 286;
        int y = 138;
        int w = 708;
        int h = 362;
        // A null or blank pending id falls back to the sinned wording. Only the exact id "doomed"
        // switches to the doomed label and keys; any other id gets the sinned text.
        String warningClass = pendingSensitiveClassId == null || pendingSensitiveClassId.isBlank()
                ? "sinned"
                : pendingSensitiveClassId;
        boolean doomedWarning = "doomed".equals(warningClass);
        String label = doomedWarning ? "DOOMED" : "SINNED";
        String bodyKey = doomedWarning
                ? "screen.ffrpg.sensitive_warning.doomed.body"
                : "screen.ffrpg.sensitive_warning.body";
        String body2Key = doomedWarning
                ? "screen.ffrpg.sensitive_warning.doomed.body_2"
                : "screen.ffrpg.sensitive_warning.body_2";
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 760);
        // The backdrop covers a fixed 1280x720 layout. The panel is centred horizontally because
        // 286 + 708 + 286 = 1280.
        g.m_280509_(0, 0, 1280, 720, withAlpha(0xE6000000, alpha));
        g.m_280509_(x - 14, y - 14, x + w + 14, y + h + 14, withAlpha(0x80340914, alpha));
        g.m_280509_(x - 9, y - 9, x + w + 9, y + h + 9, withAlpha(0xFF2D0611, alpha));
        g.m_280509_(x - 6, y - 6, x + w + 6, y + h + 6, withAlpha(0xFF060103, alpha));
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xFF13070B, alpha));
        g.m_280509_(x, y, x + w, y + 52, withAlpha(0xFF250711, alpha));
        g.m_280509_(x, y, x + 6, y + h, withAlpha(0xFFFF263A, alpha));
        g.m_280509_(x + 22, y + 51, x + w - 22, y + 52, withAlpha(0x99FF263A, alpha));
        g.m_280614_(f_96547_, Component.m_237113_(label).m_130940_(ChatFormatting.BOLD), x + 24, y + 17, withAlpha(0xFFFF263A, alpha), false);
        g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.sensitive_warning.title").m_130940_(ChatFormatting.BOLD), x + 94, y + 17, withAlpha(0xFFFFD6D6, alpha), false);

        g.m_280509_(x + 24, y + 72, x + w - 24, y + 154, withAlpha(0xFF1A0B11, alpha));
        g.m_280509_(x + 24, y + 72, x + 28, y + 154, withAlpha(0xFFFF263A, alpha));
        renderWrapped(g, Component.m_237115_(bodyKey), x + 42, y + 88,
                w - 84, 5, withAlpha(0xFFE8EBF2, alpha));

        g.m_280509_(x + 24, y + 176, x + w - 24, y + 262, withAlpha(0xFF11080D, alpha));
        g.m_280509_(x + 24, y + 176, x + 28, y + 262, withAlpha(0xFFFFA0A8, alpha));
        renderWrapped(g, Component.m_237115_(body2Key), x + 42, y + 192,
                w - 84, 5, withAlpha(0xFFFFBFC5, alpha));

        g.m_280509_(x + 24, y + h - 82, x + w - 24, y + h - 81, withAlpha(0x55FFFFFF, alpha));
        // These button rectangles must match the sizes passed to the hover checks below, or hover
        // and drawing drift apart. With x=286 and w=708: cancel spans 314..468, the middle button
        // spans 548..732 (midX = 286 + 354 - 92), and accept spans 780..958.
        int bx = x + w - 214;
        int by = y + h - 58;
        int midX = x + w / 2 - 92;
        boolean acceptHover = inside(mx, my, bx, by, 178, 34);
        boolean cancelHover = inside(mx, my, x + 28, by, 154, 34);
        boolean dontHover = inside(mx, my, midX, by, 184, 34);
        g.m_280509_(x + 28, by, x + 182, by + 34, withAlpha(cancelHover ? 0xFF2A1C24 : 0xFF171016, alpha));
        g.m_280509_(x + 28, by + 31, x + 182, by + 34, withAlpha(0xFF9CA7B7, alpha));
        // The label is centred at x + 105, which is the cancel button's left edge 28 plus half its
        // width 154.
        g.m_280653_(f_96547_, Component.m_237115_("screen.ffrpg.sensitive_warning.cancel"), x + 105, by + 12, withAlpha(0xFFD7DCE8, alpha));

        g.m_280509_(midX, by, midX + 184, by + 34, withAlpha(dontHover ? 0xFF183023 : 0xFF0E1B15, alpha));
        g.m_280509_(midX, by + 31, midX + 184, by + 34, withAlpha(0xFF68E0A0, alpha));
        g.m_280653_(f_96547_, Component.m_237113_("Don't ask again"), midX + 92, by + 12, withAlpha(0xFFD7FFE7, alpha));

        g.m_280509_(bx, by, bx + 178, by + 34, withAlpha(acceptHover ? 0xFF4A111C : 0xFF2A0B12, alpha));
        g.m_280509_(bx, by + 31, bx + 178, by + 34, withAlpha(0xFFFF263A, alpha));
        // The label is centred at bx + 89, which is half of the 178-wide accept button.
        g.m_280653_(f_96547_, Component.m_237115_("screen.ffrpg.sensitive_warning.accept"), bx + 89, by + 12, withAlpha(0xFFFFD6D6, alpha));
        g.m_280168_().m_85849_();
    }

    private void renderTabs(GuiGraphics g, int mx, int my, int slideY, int alpha) {
        // Each row is {x, y, w, h, tab index}. Tab i starts at 44 + 202 * i, so the sixth tab ends
        // at 1244. The drawTab indices below must match these rows and the selectedTab values.
        int[][] tabs = tabRects(92 + slideY);
        drawTab(g, 0, Component.m_237115_("screen.ffrpg.tab.classes"), tabs[0][0], tabs[0][1], tabs[0][2], tabs[0][3], mx, my, alpha);
        drawTab(g, 1, Component.m_237115_("screen.ffrpg.tab.skills"), tabs[1][0], tabs[1][1], tabs[1][2], tabs[1][3], mx, my, alpha);
        // When the player's current class is doomed, the mastery tab is relabelled "Countdown".
        drawTab(g, 2, "doomed".equals(ClientRPGData.classId) ? Component.m_237113_("Countdown") : Component.m_237115_("screen.ffrpg.tab.mastery"), tabs[2][0], tabs[2][1], tabs[2][2], tabs[2][3], mx, my, alpha);
        drawTab(g, 3, Component.m_237115_("screen.ffrpg.tab.limit_break"), tabs[3][0], tabs[3][1], tabs[3][2], tabs[3][3], mx, my, alpha);
        drawTab(g, 4, Component.m_237115_("screen.ffrpg.tab.attributes"), tabs[4][0], tabs[4][1], tabs[4][2], tabs[4][3], mx, my, alpha);
        drawTab(g, 5, Component.m_237115_("screen.ffrpg.tab.system"), tabs[5][0], tabs[5][1], tabs[5][2], tabs[5][3], mx, my, alpha);
    }

    private void drawTab(GuiGraphics g, int tab, Component label, int x, int y, int w, int h, int mx, int my, int alpha) {
        boolean selected = selectedTab == tab;
        boolean hover = inside(mx, my, x, y, w, h);
        int bg = selected ? 0xFF26344D : hover ? 0xFF1B2638 : 0xFF101722;
        // Only the selected tab pulses. Its value is shifted into the alpha byte, so it must stay
        // within 0..255.
        int pulse = selected ? pulse(20, 16, 1200L) : 0;
        g.m_280509_(x, y, x + w, y + h, withAlpha(bg, alpha));
        g.m_280509_(x, y + h - 3, x + w, y + h, withAlpha(selected ? 0xFFFFB86C : 0x89465C7C, alpha));
        if (pulse > 0) {
            // This overlay colour is not passed through withAlpha, so it ignores the screen fade
            // alpha.
            g.m_280509_(x, y, x + w, y + h, (pulse << 24) | 0x26548A);
        }
        drawDebugCenteredString(g, label, x + w / 2, y + 11, withAlpha(selected ? 0xFFFFE1B7 : 0xFFDCE4F0, alpha));
    }

    private int[][] tabRects(int y) {
        int x = 44;
        int gap = 12;
        int w = 190;
        int h = 36;
        return new int[][]{
                {x, y, w, h, 0},
                {x + (w + gap), y, w, h, 1},
                {x + (w + gap) * 2, y, w, h, 2},
                {x + (w + gap) * 3, y, w, h, 3},
                {x + (w + gap) * 4, y, w, h, 4},
                {x + (w + gap) * 5, y, w, h, 5}
        };
    }

    private void drawScaledString(GuiGraphics g, Component text, int x, int y, float scale, int color) {
        g.m_280168_().m_85836_();
        // The text is translated before scaling, so it scales about its own top-left corner and
        // x/y are not multiplied by the scale.
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1F);
        g.m_280614_(f_96547_, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    private void renderClasses(GuiGraphics g, int mx, int my, int slideY, int alpha) {
        int y = 156 + slideY;
        renderClassRoster(g, 44, y, 286, 520, mx, my, alpha);
        RPGClassDefinition selected = selectedClass();
        if (selected == null) return;
        // The content panel slides in from 20 px to the right after a class is picked. As t goes
        // from 0 to 1, contentX moves from 370 to 350 over 260 ms.
        float t = ease(msSince(classSelectedAtMs), 260L);
        int contentX = 350 + (int) ((1F - t) * 20F);
        int contentY = y;
        int contentW = 886;
        int contentH = 520;
        boolean lockedClassified = RPGClasses.isHidden(selected.id()) && !ClientRPGData.dragonClassAccess;
        boolean doomedUnavailable = isDoomedIntegrationMissing(selected.id());
        // Hidden classes and the doomed class get the red border even when locked or unavailable.
        drawPanel(g, contentX, contentY, contentW, contentH, 0xF00B111C, RPGClasses.isHidden(selected.id()) || "doomed".equals(selected.id()) ? 0xFFFF675C : 0xFFFFB86C, alpha);

        // The order of these checks matters. A missing doomed integration wins over the classified
        // dossier, and both win over the doomed page. Each branch returns before the standard
        // layout is drawn.
        if (doomedUnavailable) {
            renderMissingDoomedPage(g, contentX + 24, contentY + 24, contentW - 48, contentH - 48, alpha);
            return;
        }

        if (lockedClassified) {
            renderClassifiedDossier(g, selected, contentX + 24, contentY + 24, contentW - 48, contentH - 48, mx, my, alpha);
            return;
        }

        if ("doomed".equals(selected.id())) {
            renderDoomedClassPage(g, selected, contentX + 24, contentY + 24, contentW - 48, contentH - 48, mx, my, alpha);
            return;
        }

        // Standard class page: inspection, mannequin, passives, ultimate, progression and selection controls.
        renderClassInspection(g, selected, contentX + 24, contentY + 24, 560, 196, mx, my, alpha);
        renderMannequin(g, selected, contentX + 612, contentY + 24, 240, 192, mx, my, alpha);
        renderPassiveCards(g, selected, contentX + 24, contentY + 232, 420, 212, alpha);
        renderUltimateCard(g, selected, contentX + 466, contentY + 232, 388, 146, alpha);
        renderProgressionCard(g, selected, contentX + 466, contentY + 392, 388, 78, alpha);
        renderSelectionButton(g, selected, contentX + contentW - 210, contentY + contentH - 46, 178, 28, mx, my, alpha);
        renderMiniClassState(g, contentX + 24, contentY + contentH - 38, 420, 28, alpha);
    }

    private boolean hasClassGuide(String classId) {
        // Doomed has no guide while its integration mod is absent, even though it appears in the
        // list below.
        if (isDoomedIntegrationMissing(classId)) return false;
        return "runeblade".equals(classId) || "cardsharp".equals(classId) || "dragon_class_interface".equals(classId) || "sinned".equals(classId) || "doomed".equals(classId);
    }

    private boolean isDoomedIntegrationMissing(String classId) {
        // This is true only for the id "doomed". Every other class is never treated as missing an
        // integration.
        return "doomed".equals(classId) && !ModList.get().isLoaded("doomedmatu");
    }

    private void renderMissingDoomedPage(GuiGraphics g, int x, int y, int w, int h, int alpha) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xFF030305, alpha));
        g.m_280509_(x, y, x + w, y + 3, withAlpha(0xFF27070A, alpha));
        g.m_280509_(x, y + h - 3, x + w, y + h, withAlpha(0xFF27070A, alpha));
        g.m_280509_(x, y, x + 3, y + h, withAlpha(0xFF27070A, alpha));
        g.m_280509_(x + w - 3, y, x + w, y + h, withAlpha(0xFF27070A, alpha));
        String msg = "Please download the Doomed mod from RPG Classes description page to unlock this class.";
        // The text starts 18 px above the vertical middle, leaving room for up to 4 wrapped lines.
        renderWrapped(g, Component.m_237113_(msg).m_130940_(ChatFormatting.BOLD), x + 64, y + h / 2 - 18, w - 128, 4, withAlpha(0xFFE8EBF2, alpha));
    }

    private void renderDoomedClassPage(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int mx, int my, int alpha) {
        int redPulse = pulse(50, 38, 820L);
        int crimson = withAlpha(0xFF180205, alpha);
        int darkCrimson = withAlpha(0xFF090102, alpha);
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xFF020203, alpha));
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xF4070000, alpha));
        g.m_280509_(x, y, x + w, y + 4, withAlpha(0xFFFF1B2D, alpha));
        g.m_280509_(x, y + h - 4, x + w, y + h, withAlpha(0xFF3C0509, alpha));
        g.m_280509_(x, y, x + 5, y + h, withAlpha(0xFFFF1B2D, alpha));
        g.m_280509_(x + w - 5, y, x + w, y + h, withAlpha(0xFF3C0509, alpha));
        drawDoomedScratches(g, x, y, w, h, alpha);
        drawDoomedTears(g, x, y, w, h, alpha);

        g.m_280509_(x + 18, y + 16, x + w - 18, y + 58, withAlpha(0xEA0A0002, alpha));
        // The pulse brightens this underline on top of the fade alpha. The sum is capped at 255.
        g.m_280509_(x + 18, y + 55, x + w - 18, y + 58, withAlpha(0xFFFF1B2D, Math.min(255, alpha + redPulse)));
        g.m_280614_(f_96547_, Component.m_237113_("DOOMED CONDITION").m_130940_(ChatFormatting.BOLD), x + 34, y + 30, withAlpha(0xFFFFE6E0, alpha), false);
        g.m_280614_(f_96547_, Component.m_237113_("VOLUNTARY RUIN // THE RITUAL OWNS THE CONFIRMATION"), x + w - 386, y + 30, withAlpha(0xFFFF6E66, alpha), false);

        int iconX = x + 38;
        int iconY = y + 92;
        g.m_280509_(iconX - 16, iconY - 16, iconX + 150, iconY + 150, withAlpha(0xFF0A0001, alpha));
        g.m_280509_(iconX - 16, iconY + 132, iconX + 150, iconY + 150, crimson);
        g.m_280509_(iconX - 10, iconY - 10, iconX + 144, iconY + 144, withAlpha(0xFF190106, alpha));
        drawClassIcon(g, selected.id(), iconX, iconY, 128);
        g.m_280509_(iconX, iconY + 96, iconX + 128, iconY + 128, withAlpha(0x98120002, alpha));
        drawDoomedScratch(g, iconX - 6, iconY + 18, iconX + 126, iconY + 4, 0xFFFF2B35, alpha);
        drawDoomedScratch(g, iconX + 8, iconY + 76, iconX + 136, iconY + 112, 0xFFFF2B35, alpha);
        g.m_280509_(iconX - 10, iconY + 128, iconX + 144, iconY + 150, withAlpha(0x8A0A0001, alpha));

        int copyX = x + 228;
        int copyY = y + 86;
        // The copy block starts 228 px in and leaves a 40 px right margin.
        int copyW = w - 268;
        g.m_280509_(copyX, copyY, copyX + copyW, copyY + 120, withAlpha(0xE80A0608, alpha));
        g.m_280509_(copyX, copyY, copyX + 4, copyY + 120, withAlpha(0xFFFF1B2D, alpha));
        g.m_280614_(f_96547_, Component.m_237113_("WARNING // CHOSEN HOSTILITY").m_130940_(ChatFormatting.BOLD), copyX + 18, copyY + 16, withAlpha(0xFFFF675C, alpha), false);
        renderWrapped(g, Component.m_237113_("This is not a conventional class. It is a soft bridge into the Doomed condition. Selecting it opens the Doomed ritual; backing out leaves you unclaimed."),
                copyX + 18, copyY + 38, copyW - 36, 3, withAlpha(0xFFE8EBF2, alpha));
        renderWrapped(g, Component.m_237113_("After the final press, the health system marks you. Compatible systems are allowed to treat you as something worth hunting."),
                copyX + 18, copyY + 78, copyW - 36, 3, withAlpha(0xFFFFB0A8, alpha));

        int flagY = y + 222;
        renderDoomedFlag(g, x + 34, flagY, 248, 48, "WORLD RESPONSE", "compatible mobs may hate you harder", alpha);
        renderDoomedFlag(g, x + 302, flagY, 248, 48, "MASTERY", "skipped, no heroic ladder", alpha);
        renderDoomedFlag(g, x + 570, flagY, 248, 48, "SKILLS", "expensive scraps, minor help", alpha);

        int skillY = y + 292;
        g.m_280509_(x + 34, skillY, x + 396, skillY + 108, withAlpha(0xD90B0507, alpha));
        g.m_280509_(x + 34, skillY, x + 38, skillY + 108, withAlpha(0xFFFF1B2D, alpha));
        g.m_280614_(f_96547_, Component.m_237113_("BEYOND DOOMED").m_130940_(ChatFormatting.BOLD), x + 52, skillY + 12, withAlpha(0xFFFFA097, alpha), false);
        renderWrapped(g, Component.m_237113_("Every entity and mod that is compatible with DOOMED will despise you."), x + 52, skillY + 34, 316, 3, withAlpha(0xFFE8EBF2, alpha));
        renderWrapped(g, Component.m_237113_("Horn buds will break your skull, your spine will morph n' become a display of gore."), x + 52, skillY + 72, 316, 3, withAlpha(0xFFFFC0B8, alpha));

        int coreX = x + 426;
        g.m_280509_(coreX, skillY, x + w - 34, skillY + 108, withAlpha(0xE5090204, alpha));
        g.m_280509_(coreX, skillY, coreX + 4, skillY + 108, withAlpha(0xFFFF1B2D, Math.min(255, alpha + redPulse)));
        g.m_280614_(f_96547_, Component.m_237113_("SUBCLASS // COREBOUND").m_130940_(ChatFormatting.BOLD), coreX + 18, skillY + 12, withAlpha(0xFFFF675C, alpha), false);
        g.m_280614_(f_96547_, Component.m_237113_("REDACTED \u00b7 ADMIN GRANTED ONLY"), coreX + 18, skillY + 28, withAlpha(0xFFFF8B84, alpha), false);
        drawRedactionBars(g, coreX + 18, skillY + 50, 320, 8, 4, alpha);
        renderWrapped(g, Component.m_237113_("Perhaps there is a light at the end of the tunnel? | Deep in the dark, I don't need the light."),
                coreX + 18, skillY + 80, w - 500, 3, withAlpha(0xFFFFC0B8, alpha));
        g.m_280614_(f_96547_, Component.m_237113_("\u26d3"), x + w - 64, skillY + 58, withAlpha(0xFFFF675C, Math.min(255, alpha + redPulse)), false);

        int footerY = y + h - 58;
        g.m_280509_(x + 34, footerY, x + w - 238, footerY + 36, withAlpha(0xC0080406, alpha));
        g.m_280509_(x + 34, footerY + 33, x + w - 238, footerY + 36, withAlpha(0xFF3C0509, alpha));
        g.m_280614_(f_96547_, Component.m_237113_("RITUAL STATE"), x + 50, footerY + 12, withAlpha(0xFFFF675C, alpha), false);
        g.m_280614_(f_96547_, statusText(selected), x + 156, footerY + 12, withAlpha(0xFFE8EBF2, alpha), false);
        renderSelectionButton(g, selected, x + w - 186, y + h - 22, 178, 28, mx, my, alpha);
    }

    private void renderDoomedFlag(GuiGraphics g, int x, int y, int w, int h, String title, String body, int alpha) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xD70A0507, alpha));
        g.m_280509_(x, y, x + 3, y + h, withAlpha(0xFFFF1B2D, alpha));
        g.m_280509_(x, y + h - 2, x + w, y + h, withAlpha(0xFF3C0509, alpha));
        g.m_280614_(f_96547_, Component.m_237113_(title).m_130940_(ChatFormatting.BOLD), x + 12, y + 9, withAlpha(0xFFFF675C, alpha), false);
        drawFittedString(g, Component.m_237113_(body), x + 12, y + 27, w - 22, withAlpha(0xFFE8EBF2, alpha), false);
    }

    private void drawDoomedScratches(GuiGraphics g, int x, int y, int w, int h, int alpha) {
        for (int i = 0; i < 22; i++) {
            // Scratch positions come from fixed multipliers, not randomness, so the pattern is
            // identical every frame. Math.max(1, ...) avoids a modulo by zero on panels narrower
            // than 60 or shorter than 42. With w=838, h=472 and i=3, the scratch starts at (x+239,
            // y+159), is 73 long, and slopes down 17.
            int sx = x + 20 + ((i * 73) % Math.max(1, w - 60));
            int sy = y + 18 + ((i * 47) % Math.max(1, h - 42));
            int len = 34 + ((i % 5) * 13);
            int dy = (i % 2 == 0 ? -1 : 1) * (8 + ((i % 4) * 3));
            int color = i % 3 == 0 ? 0xFFFF2B35 : 0xFF6A0A10;
            // The end is clamped 16 px inside the right edge. Scratch alpha is halved but never
            // drops below 30.
            drawDoomedScratch(g, sx, sy, Math.min(x + w - 16, sx + len), sy + dy, color, Math.max(30, alpha / 2));
        }
    }

    private void drawDoomedScratch(GuiGraphics g, int x1, int y1, int x2, int y2, int color, int alpha) {
        // Steps follow the horizontal span only. The floor of 1 avoids dividing by zero, and a
        // purely vertical scratch draws just its start point.
        int steps = Math.max(1, Math.abs(x2 - x1));
        for (int i = 0; i <= steps; i += 3) {
            float t = i / (float) steps;
            int px = x1 + Math.round((x2 - x1) * t);
            int py = y1 + Math.round((y2 - y1) * t);
            g.m_280509_(px, py, px + 5, py + 1, withAlpha(color, alpha));
            // Every ninth step, which is every third dot, gets an extra fainter mark one pixel
            // below.
            if (i % 9 == 0) g.m_280509_(px, py + 1, px + 3, py + 2, withAlpha(color, alpha / 2));
        }
    }

    private void drawDoomedTears(GuiGraphics g, int x, int y, int w, int h, int alpha) {
        // These are fixed offsets from both edges, so narrow panels can overlap or misplace tears.
        int[] xs = {x + 74, x + 186, x + 534, x + w - 154, x + w - 52};
        int[] hs = {126, 72, 148, 96, 182};
        for (int i = 0; i < xs.length; i++) {
            int tx = xs[i];
            // Tear height is capped at h - 20, so the drip drawn below ends 12 px above the panel
            // bottom.
            int th = Math.min(h - 20, hs[i]);
            g.m_280509_(tx, y + 4, tx + 7, y + th, withAlpha(0xC0160003, alpha));
            g.m_280509_(tx + 7, y + 18, tx + 10, y + th - 8, withAlpha(0x8AFF1B2D, alpha));
            g.m_280509_(tx - 2, y + th - 6, tx + 12, y + th + 8, withAlpha(0x70160003, alpha));
        }
    }
}
