package net.dorvavan.ffrpg.client.screen;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ClassScreen extends Screen {
    private static final int ACCENT_GOLD = 0xFFFFB86C;
    private static final int ACCENT_BLUE = 0xFF95B8FF;

    private int classGuideScroll = 0;

    private void drawInfoButton(GuiGraphics g, int x, int y, int w, int h, String classId, int mx, int my, int alpha) {
        // The same three-way accent choice is repeated in the guide card and the large guide. All
        // three copies must list the same ids, or one class's accents will differ between views.
        int color = "dragon_class_interface".equals(classId) || "sinned".equals(classId) || "doomed".equals(classId) ? 0xFFFF675C : "cardsharp".equals(classId) ? ACCENT_GOLD : ACCENT_BLUE;
        boolean hover = inside(mx, my, x, y, w, h);
        g.m_280509_(x, y, x + w, y + h, withAlpha(hover ? 0xFF26344D : 0xCC0A1019, alpha));
        g.m_280509_(x, y + h - 2, x + w, y + h, withAlpha(color, alpha));
        g.m_280653_(f_96547_, Component.m_237113_("ⓘ"), x + w / 2, y + 7, withAlpha(color, alpha));
    }

    private void renderClassGuideCard(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int alpha) {
        int accent = "dragon_class_interface".equals(selected.id()) || "sinned".equals(selected.id()) || "doomed".equals(selected.id()) ? 0xFFFF675C : "cardsharp".equals(selected.id()) ? ACCENT_GOLD : ACCENT_BLUE;
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xDD0B1018, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(accent, alpha));
        g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.guide.title").m_130940_(ChatFormatting.BOLD), x + 14, y + 7, withAlpha(accent, alpha), false);
        g.m_280509_(x + w - 30, y + 6, x + w - 10, y + 26, withAlpha(0xAA000000, alpha));
        g.m_280614_(f_96547_, Component.m_237113_("ⓘ"), x + w - 24, y + 11, withAlpha(accent, alpha), false);
        // Each class id needs translation keys .1 through .5 under this prefix. Only the last line
        // may wrap to two lines.
        String base = "screen.ffrpg.guide." + selected.id();
        renderWrapped(g, Component.m_237115_(base + ".1"), x + 14, y + 23, w - 28, 1, withAlpha(0xFFE8EBF2, alpha));
        renderWrapped(g, Component.m_237115_(base + ".2"), x + 14, y + 37, w - 28, 1, withAlpha(0xFFB8C4D8, alpha));
        renderWrapped(g, Component.m_237115_(base + ".3"), x + 14, y + 51, w - 28, 1, withAlpha(0xFFB8C4D8, alpha));
        renderWrapped(g, Component.m_237115_(base + ".4"), x + 14, y + 65, w - 28, 1, withAlpha(0xFFB8C4D8, alpha));
        renderWrapped(g, Component.m_237115_(base + ".5"), x + 14, y + 79, w - 28, 2, withAlpha(0xFFFFC680, alpha));
    }

    private void renderLargeClassGuide(GuiGraphics g, int mx, int my, int alpha) {
        RPGClassDefinition selected = selectedClass();
        if (selected == null) return;
        int accent = "dragon_class_interface".equals(selected.id()) || "sinned".equals(selected.id()) || "doomed".equals(selected.id()) ? 0xFFFF675C : "cardsharp".equals(selected.id()) ? ACCENT_GOLD : ACCENT_BLUE;
        // This is a fixed layout on a 1280x720 canvas, matching the backdrop fill below. It does
        // not scale with the window.
        int x = 96, y = 56, w = 1088, h = 608;
        // The Z offset of 700 is applied inside a saved pose state so the modal draws in front of
        // the rest of the screen. The state is restored at the end of this method, so any early
        // return added after this point must restore it too.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 700);
        g.m_280509_(0, 0, 1280, 720, withAlpha(0xF4000000, alpha));
        g.m_280509_(x - 8, y - 8, x + w + 8, y + h + 8, withAlpha(0xF9000000 & 0xFF000000, alpha));
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xFF070B12, alpha));
        g.m_280509_(x, y, x + w, y + 42, withAlpha(0xFF141D2B, alpha));
        g.m_280509_(x, y + 42, x + w, y + 45, withAlpha(accent, alpha));
        g.m_280509_(x, y, x + 5, y + h, withAlpha(accent, alpha));
        g.m_280614_(f_96547_, Component.m_237110_("screen.ffrpg.guide.modal_title", Component.m_237115_(selected.displayKey())).m_130940_(ChatFormatting.BOLD), x + 24, y + 15, withAlpha(0xFFFFEFE2, alpha), false);
        g.m_280614_(f_96547_, Component.m_237113_("X"), x + w - 30, y + 15, withAlpha(0xFFFFB4B4, alpha), false);
        // The clip box spans y+54 to y+h-28 (110 to 636 with this layout). It is closed before the
        // scroll hint so that the hint is never clipped by the scroll region.
        enableVirtualScissor(g, x + 18, y + 54, w - 36, h - 82);
        // Scrolling moves the content up. With a scroll of 0 the first header sits at y+62, 8 px
        // below the top of the clip box.
        int cy = y + 62 - classGuideScroll;
        // Any other class id draws an empty body, with only the frame, title and hint.
        if ("cardsharp".equals(selected.id())) cy = renderCardsharpGuide(g, x + 30, cy, w - 76, alpha);
        else if ("runeblade".equals(selected.id())) cy = renderRunebladeGuide(g, x + 30, cy, w - 76, alpha);
        else if ("dragon_class_interface".equals(selected.id())) cy = renderDragonGuide(g, x + 30, cy, w - 76, alpha);
        else if ("sinned".equals(selected.id())) cy = renderSinnedGuide(g, x + 30, cy, w - 76, alpha);
        else if ("doomed".equals(selected.id())) cy = renderDoomedGuide(g, x + 30, cy, w - 76, alpha);
        g.m_280618_();
        g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.guide.scroll_hint"), x + 28, y + h - 20, withAlpha(0xFF93A6C8, alpha), false);
        g.m_280168_().m_85849_();
    }

    private int renderGuideHeader(GuiGraphics g, String title, int x, int y, int w, int color, int alpha) {
        // When a header is outside this band it is skipped, but y still advances by the same
        // amount. That keeps every later element at the same offset whatever the scroll position.
        // The clip box does the exact cropping.
        if (y > 46 && y < 680) {
            g.m_280509_(x, y, x + w, y + 22, withAlpha(0xAA101722, alpha));
            g.m_280509_(x, y + 20, x + w, y + 22, withAlpha(color, alpha));
            g.m_280614_(f_96547_, Component.m_237113_(title).m_130940_(ChatFormatting.BOLD), x + 10, y + 7, withAlpha(color, alpha), false);
        }
        // The header takes 30 px: a 22 px band and an 8 px gap.
        return y + 30;
    }

    private int renderGuideBullet(GuiGraphics g, String text, int x, int y, int w, int color, int alpha) {
        if (y > 40 && y < 664) {
            g.m_280614_(f_96547_, Component.m_237113_("•"), x, y + 1, withAlpha(color, alpha), false);
            renderWrapped(g, Component.m_237113_(text), x + 14, y, w - 18, 3, withAlpha(0xFFE8EBF2, alpha));
        }
        // Each bullet reserves 38 px, enough for at most 3 wrapped lines. Longer text is cut off
        // rather than pushing later items down.
        return y + 38;
    }

    private int renderGuideRow(GuiGraphics g, String left, String right, int x, int y, int w, int color, int alpha) {
        if (y > 42 && y < 666) {
            g.m_280509_(x, y, x + w, y + 22, withAlpha(0xA50D1420, alpha));
            g.m_280509_(x, y, x + 3, y + 22, withAlpha(color, alpha));
            g.m_280614_(f_96547_, Component.m_237113_(left), x + 10, y + 7, withAlpha(0xFFFFE5C4, alpha), false);
            // The right-hand text starts at a fixed x+230, so left labels wider than about 220 px
            // will run into it.
            g.m_280614_(f_96547_, Component.m_237113_(right), x + 230, y + 7, withAlpha(0xFFE8EBF2, alpha), false);
        }
        // A row is 22 px tall plus a 4 px gap.
        return y + 26;
    }

    private int renderGuideCard(GuiGraphics g, String card, int x, int y, int alpha) {
        // The last character is the suit and everything before it is the rank, so "10H" gives rank
        // "10". An empty string throws here.
        String rank = card.substring(0, card.length() - 1);
        String suit = card.substring(card.length() - 1);
        // Only uppercase "H" and "D" get the first colour. A lowercase suit gets the second colour
        // and, in suitGlyph, the "?" glyph.
        int color = "HD".contains(suit) ? 0xFFFF4D5F : 0xFF20242E;
        g.m_280509_(x, y, x + 34, y + 48, withAlpha(0xFFE8DCCB, alpha));
        g.m_280509_(x + 2, y + 2, x + 32, y + 46, withAlpha(0xFFFFF6E8, alpha));
        g.m_280614_(f_96547_, Component.m_237113_(rank), x + 5, y + 5, withAlpha(color, alpha), false);
        g.m_280614_(f_96547_, Component.m_237113_(suitGlyph(suit)), x + 20, y + 31, withAlpha(color, alpha), false);
        // The card is 34 px wide with a 6 px gap, so the next card starts 40 px to the right.
        return x + 40;
    }

    private String suitGlyph(String suit) {
        return switch (suit) {
            case "S" -> "♠";
            case "H" -> "♥";
            case "D" -> "♦";
            case "C" -> "♣";
            default -> "?";
        };
    }

    private int renderCardsharpGuide(GuiGraphics g, int x, int y, int w, int alpha) {
        y = renderGuideHeader(g, "CARDSHARP — FINAL TABLE", x, y, w, ACCENT_GOLD, alpha);
        y = renderGuideBullet(g, "Cardsharp is now slower and more deliberate. Hits build draw progress; the first hit opens the table, then another card usually takes several hits or a kill.", x, y, w, ACCENT_GOLD, alpha);
        y = renderGuideBullet(g, "Normal hands aim for 3 cards. Crouch at 2+ cards to cash out. Sprint while holding cards to Raise. Crouch+sprint doubles down and cashes out immediately.", x, y, w, ACCENT_GOLD, alpha);
        y = renderGuideBullet(g, "Chips are scarce. Kills pay small chip amounts. Diamonds pay a little more. Raises, Cheat Cut, insurance, and double down are the main chip sinks.", x, y, w, ACCENT_GOLD, alpha);

        // Three cards starting at x+8 end at x+128, leaving room before the text at x+180.
        if (y > 40 && y < 660) {
            int cx = x + 8;
            cx = renderGuideCard(g, "AS", cx, y, alpha);
            cx = renderGuideCard(g, "7D", cx, y, alpha);
            renderGuideCard(g, "KH", cx, y, alpha);
            renderWrapped(g, Component.m_237113_("Watch the hand, stake pips, chips, and the thin heat bar. The HUD no longer stays open just because you have chips."), x + 180, y + 7, w - 210, 3, withAlpha(0xFFFFDDA6, alpha));
        }
        // The 62 px advance applies even when the cards are culled, for the same reason as in the
        // helpers: it keeps the layout stable.
        y += 62;

        y = renderGuideHeader(g, "READABLE LOOP", x, y, w, ACCENT_GOLD, alpha);
        y = renderGuideRow(g, "Deal", "first combat hit draws one card from the shoe", x, y, w, ACCENT_GOLD, alpha);
        y = renderGuideRow(g, "Build", "more hits or a kill can deal another card", x, y, w, ACCENT_GOLD, alpha);
        y = renderGuideRow(g, "Raise", "sprint with a hand to spend chips for higher stake", x, y, w, ACCENT_GOLD, alpha);
        y = renderGuideRow(g, "Cash", "crouch at 2+ cards for the burst", x, y, w, ACCENT_GOLD, alpha);
        y = renderGuideRow(g, "Double", "crouch+sprint spends more chips and forces the cashout", x, y, w, ACCENT_GOLD, alpha);

        y = renderGuideHeader(g, "CARD MEANING", x, y + 6, w, ACCENT_GOLD, alpha);
        y = renderGuideRow(g, "Spades", "harder hit and Weakness on the target", x, y, w, ACCENT_GOLD, alpha);
        y = renderGuideRow(g, "Hearts", "healing and later absorption", x, y, w, ACCENT_GOLD, alpha);
        y = renderGuideRow(g, "Diamonds", "small chip payout and target mark", x, y, w, ACCENT_GOLD, alpha);
        y = renderGuideRow(g, "Clubs", "slow and control", x, y, w, ACCENT_GOLD, alpha);

        y = renderGuideHeader(g, "ULTIMATE", x, y + 6, w, ACCENT_GOLD, alpha);
        y = renderGuideBullet(g, "All In is now Final Table: it clears the old hand, deals a fresh opening hand, marks nearby enemies, damages the area, and changes the hand limit to 5 for the active window.", x, y, w, ACCENT_GOLD, alpha);
        y = renderGuideBullet(g, "During Final Table, pulses damage and mark nearby enemies. Hits draw faster, raises can climb higher, and cashouts hit much harder without turning into passive card spam.", x, y, w, ACCENT_GOLD, alpha);
        return y;
    }

    private int renderRunebladeGuide(GuiGraphics g, int x, int y, int w, int alpha) {
        y = renderGuideHeader(g, "RUNEBLADE — RUNE FLOW", x, y, w, ACCENT_BLUE, alpha);
        // These figures are plain text. Nothing on this screen reads them from the class
        // definition, so gameplay changes need a matching edit here.
        y = renderGuideBullet(g, "Rune limit is 3. Sword hits grant +1 Rune and +5 Resolve. Blocking grants +1 Rune and +10 Resolve, while reducing that hit to 88% damage.", x, y, w, ACCENT_BLUE, alpha);
        y = renderGuideBullet(g, "Spellcut consumes 1 Rune on a sword hit. Normal Spellcut adds +18% damage. During Crown of the Runeblade it adds +32% damage.", x, y, w, ACCENT_BLUE, alpha);
        y = renderGuideBullet(g, "Crown of the Runeblade starts with 3 Runes and at least 45 Resolve, then grants Strength II, Speed I, and Resistance I for the ultimate duration.", x, y, w, ACCENT_BLUE, alpha);
        if (y > 40 && y < 660) {
            for (int i = 0; i < 3; i++) {
                // The plates are 38 px wide on a 52 px pitch (x+10, x+62, x+114), so the last one
                // ends at x+152, before the text column at x+180.
                int rx = x + 10 + i * 52;
                g.m_280509_(rx, y, rx + 38, y + 38, withAlpha(0xAA091522, alpha));
                g.m_280509_(rx + 4, y + 4, rx + 34, y + 34, withAlpha(0xDD123A58, alpha));
                g.m_280653_(f_96547_, Component.m_237113_("\u16b1"), rx + 19, y + 13, withAlpha(0xFF8AE5FF, alpha));
            }
            renderWrapped(g, Component.m_237113_("These three rune plates are the resource to watch. Spend them before you overcap; sitting at 3 wastes generation."), x + 180, y + 6, w - 210, 3, withAlpha(0xFFE8EBF2, alpha));
        }
        // A 56 px advance covers the 38 px plates plus a gap, whether or not they were drawn.
        y += 56;
        y = renderGuideHeader(g, "BEST RHYTHM", x, y, w, ACCENT_BLUE, alpha);
        y = renderGuideRow(g, "Build", "Hit with sword: +1 Rune, +5 Resolve", x, y, w, ACCENT_BLUE, alpha);
        y = renderGuideRow(g, "Defend", "Block: +1 Rune, +10 Resolve, 12% damage reduction", x, y, w, ACCENT_BLUE, alpha);
        y = renderGuideRow(g, "Spend", "Spellcut: -1 Rune, +18% or +32% damage", x, y, w, ACCENT_BLUE, alpha);
        return y;
    }

    private int renderDragonGuide(GuiGraphics g, int x, int y, int w, int alpha) {
        int accent = 0xFFFF675C;
        y = renderGuideHeader(g, "CONTAINMENT ASSET DR-01", x, y, w, accent, alpha);
        // These ranges and counts are literal text, like the rest of this guide.
        y = renderGuideBullet(g, "Chaos ranges from 0 to 175. Containment ranges from 0 to 120. Strain ranges from 0 to 100. You have 3 Containment Seals.", x, y, w, accent, alpha);
        y = renderGuideBullet(g, "Sealed and idle is safe: Chaos does not climb while the core is shut. Combat, damage taken, limiters, skills, and the ultimate wake the reactor.", x, y, w, accent, alpha);
        y = renderGuideHeader(g, "LIMITERS", x, y, w, accent, alpha);
        y = renderGuideRow(g, "Input", "Crouch + block removes the next limiter. At Limiter III, 115+ Chaos, or 55+ Strain, the same input seals the core.", x, y, w, accent, alpha);
        y = renderGuideRow(g, "Limiter I", "Arm Unsealed: attacks generate extra Chaos, increase damage, and allow Shard Lance.", x, y, w, accent, alpha);
        y = renderGuideRow(g, "Limiter II", "Spine Lattice Open: Radius Step unlocks and Chaos rises during combat.", x, y, w, accent, alpha);
        y = renderGuideRow(g, "Limiter III", "Dragon-Class Interface: stronger damage/resistance, death refusal available, aggressive combat Chaos, and high-Chaos lightning.", x, y, w, accent, alpha);
        y = renderGuideRow(g, "Manual Override", "Crouch + sprint at Limiter III for about 8 seconds. Overstaying cracks 1 Seal and adds Strain.", x, y, w, accent, alpha);

        // Later section headers add 6 px above themselves. The LIMITERS header does not.
        y = renderGuideHeader(g, "ACTIVE TOOLS", x, y + 6, w, accent, alpha);
        y = renderGuideRow(g, "Shard Lance", "Weapon hits at Limiter I+. Cost 18 Chaos, or 12 during Limiter III / Continuity Breach. Range 7-11 blocks.", x, y, w, accent, alpha);
        y = renderGuideRow(g, "Clamp", "Block with 18+ Chaos. Spend 12 Containment, vent 26 Chaos plus 4 per intact Seal, reduce Strain by 4, and slow enemies.", x, y, w, accent, alpha);
        y = renderGuideRow(g, "Reinsert", "Crouch with 45+ Chaos. Vent most Chaos into a close blast. Clean use restores Containment and lowers Strain; abuse adds Strain.", x, y, w, accent, alpha);
        y = renderGuideRow(g, "Radius Step", "Sprint at Limiter II+. Cost 3 Containment, adds 5 Chaos, and lunges forward. Cooldown: 4.8-6.5 seconds.", x, y, w, accent, alpha);

        y = renderGuideHeader(g, "FAILURE RULES", x, y + 6, w, accent, alpha);
        y = renderGuideRow(g, "Refusal", "Fatal damage at Limiter II+ with 75+ Chaos and 1+ Seal leaves you at 16% health, cracks 1 Seal, and opens Last Interface for about 7 seconds.", x, y, w, accent, alpha);
        y = renderGuideRow(g, "Debt", "Broken seals, 175 Chaos, 0 Containment, 100 Strain, or failed Last Interface triggers 60-120 seconds of sealed, weakened recovery.", x, y, w, accent, alpha);

        y = renderGuideHeader(g, "CONTINUITY BREACH", x, y + 6, w, accent, alpha);
        y = renderGuideBullet(g, "ALL DIRECTIONS LEAD INWARD. The ultimate lasts 45 seconds: 15 seconds of reactor event and 30 seconds of radius aftermath.", x, y, w, accent, alpha);
        y = renderGuideBullet(g, "Timeline: 0-3 seconds Authorization, 3-6 Core Shell, 6-9 Stabilizer Collapse, 9-12 Cross Rupture, 12-14 Silence, 14-15 Breach.", x, y, w, accent, alpha);
        return y;
    }

}
