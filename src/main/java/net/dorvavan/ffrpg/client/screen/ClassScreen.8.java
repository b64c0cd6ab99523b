package net.dorvavan.ffrpg.client.screen;

import java.util.List;
import java.util.Locale;

import net.dorvavan.ffrpg.client.ClientRPGData;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.dorvavan.ffrpg.common.classsystem.RPGClasses;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ClassScreen extends Screen {
  private static boolean uiTooltipsEnabled = true;
  private static boolean additionalInfoTooltips = true;
  private static boolean showLockedRequirements = true;
  private String selectedAttribute = "health";

  private int classScroll = 0;
  private int attributePanel = 0;
  private int archiveScroll = 0;
  private long attributeSelectedAtMs;

  private void renderMasteryActivityPanel(GuiGraphics g, int x, int y, int w, int h, int alpha) {
    drawSectionBlock(g, x, y, w, h, 0xFF95B8FF, alpha);
    drawDebugString(
        g, Component.m_237113_("Class action ledger").m_130940_(ChatFormatting.BOLD), x + 14, y + 10, withAlpha(0xFFFFE5C4, alpha), false);

    int left = x + 14;
    int right = x + 170;
    int row = y + 46;
    // The row spacing grows with the font line height but never drops below 20 px.
    int rowGap = Math.max(20, debugLineHeight() + 6);

    drawMasteryActivityRow(g, "Combat", ClientRPGData.masteryCombatActions, left, row, alpha);
    drawMasteryActivityRow(g, "Defense", ClientRPGData.masteryDefenseActions, right, row, alpha);

    drawMasteryActivityRow(g, "Support", ClientRPGData.masterySupportActions, left, row + rowGap, alpha);
    drawMasteryActivityRow(g, "Class", ClientRPGData.masteryMechanicActions, right, row + rowGap, alpha);

    drawMasteryActivityRow(g, "Elite/Boss", ClientRPGData.masteryEliteKills, left, row + rowGap * 2, alpha);
    drawMasteryActivityRow(g, "Ultimates", ClientRPGData.masteryUltimateUses, right, row + rowGap * 2, alpha);
  }

  private void drawMasteryActivityRow(GuiGraphics g, String label, int value, int x, int y, int alpha) {
    // Counts of zero or less are drawn in the muted colour; any positive count is highlighted.
    int color = value > 0 ? 0xFF95FFB4 : 0xFF8F9AAF;
    drawDebugString(g, Component.m_237113_(label + ": " + value), x, y, withAlpha(color, alpha), false);
  }

  private void renderAttributes(GuiGraphics g, int mx, int my, int slideY, int alpha) {
    int y = 156 + slideY;
    drawPanel(g, 44, y, 1192, 520, 0xF00B111C, 0xFFDCA0FF, alpha);
    g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.attributes.title").m_130940_(ChatFormatting.BOLD), 72, y + 24, withAlpha(0xFFFFE5C4, alpha), false);
    drawSubTab(g, 0, Component.m_237115_("screen.ffrpg.attributes.subtab.tree"), 320, y + 20, 112, 24, mx, my, alpha);
    drawSubTab(g, 1, Component.m_237115_("screen.ffrpg.attributes.subtab.cycle"), 438, y + 20, 128, 24, mx, my, alpha);
    drawSubTab(g, 2, Component.m_237115_("screen.ffrpg.attributes.subtab.archive"), 572, y + 20, 128, 24, mx, my, alpha);
    renderAttributeSummary(g, 72, y + 62, 320, 410, alpha);
    // Panel 0 is the attribute grid and 1 is the cycle list. Any other value falls through to the
    // archive list.
    if (attributePanel == 0) {
      renderAttributeCards(g, 420, y + 62, 516, 410, mx, my, alpha);
      renderAttributeDetails(g, 960, y + 62, 240, 410, mx, my, alpha);
    } else if (attributePanel == 1) {
      renderDiscoveryList(g, Component.m_237115_("screen.ffrpg.attributes.cycle_title"), ClientRPGData.fieldCycleEntries, 420, y + 62, 780, 410, alpha);
    } else {
      renderDiscoveryList(g, Component.m_237115_("screen.ffrpg.attributes.archive_title"), ClientRPGData.fieldArchiveEntries, 420, y + 62, 780, 410, alpha);
    }
  }

  private void drawSubTab(GuiGraphics g, int tab, Component label, int x, int y, int w, int h, int mx, int my, int alpha) {
    boolean selected = attributePanel == tab;
    boolean hover = inside(mx, my, x, y, w, h);
    // A selected tab ignores hover, so only unselected tabs light up under the cursor.
    int bg = selected ? 0xFF26344D : hover ? 0xFF1B2638 : 0xFF101722;
    g.m_280509_(x, y, x + w, y + h, withAlpha(bg, alpha));
    g.m_280509_(x, y + h - 2, x + w, y + h, withAlpha(selected ? 0xFFFFB86C : 0x89465C7C, alpha));
    g.m_280653_(f_96547_, label, x + w / 2, y + 8, withAlpha(selected ? 0xFFFFE1B7 : 0xFFDCE4F0, alpha));
  }

  private void renderDiscoveryList(GuiGraphics g, Component title, List<String> entries, int x, int y, int w, int h, int alpha) {
    g.m_280509_(x, y, x + w, y + h, withAlpha(0xE9111825, alpha));
    // The accent colour and explain text follow attributePanel, not the list passed in, so a
    // caller must set the panel before drawing a list.
    g.m_280509_(x, y, x + 4, y + h, withAlpha(attributePanel == 1 ? 0xFF95B8FF : 0xFF95FFB4, alpha));
    g.m_280614_(f_96547_, title.m_6881_().m_130940_(ChatFormatting.BOLD), x + 22, y + 18, withAlpha(0xFFFFB86C, alpha), false);
    renderWrapped(g, Component.m_237115_(attributePanel == 1 ? "screen.ffrpg.attributes.cycle_explain" : "screen.ffrpg.attributes.archive_explain"), x + 22, y + 38, w - 44, 2, withAlpha(0xFFB8C4D8, alpha));
    int listX = x + 22;
    int listY = y + 78;
    int listW = w - 52;
    int listH = h - 100;
    g.m_280509_(listX, listY, listX + listW, listY + listH, withAlpha(0x99101824, alpha));
    enableVirtualScissor(g, listX, listY, listW, listH);
    // Both the cycle and archive lists read the same archiveScroll offset, so switching sub-tab
    // keeps the scroll position.
    int rowY = listY + 8 - archiveScroll;
    if (entries.isEmpty()) {
      g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.attributes.discovery_empty"), listX + 12, rowY, withAlpha(0xFF9CA7B7, alpha), false);
    } else {
      for (String entry : entries) {
        // The label drops everything up to and including the first colon and turns underscores
        // into spaces, so "a:b_c" shows as "b c". The raw entry is still drawn in the right-hand
        // column.
        String label = entry.contains(":") ? entry.substring(entry.indexOf(':') + 1).replace('_', ' ') : entry.replace('_', ' ');
        g.m_280509_(listX + 8, rowY - 3, listX + listW - 8, rowY + 17, withAlpha(0x66141C2A, alpha));
        g.m_280614_(f_96547_, Component.m_237113_(label), listX + 18, rowY + 2, withAlpha(0xFFE8EBF2, alpha), false);
        g.m_280614_(f_96547_, Component.m_237113_(entry), listX + 240, rowY + 2, withAlpha(0xFF7F8DA8, alpha), false);
        rowY += 24;
      }
    }
    g.m_280618_();
    int max = maxDiscoveryScroll(entries, listH);
    if (max > 0) {
      drawScrollBar(g, x + w - 14, listY, listH, archiveScroll, max, alpha);
    }
  }

  private int maxDiscoveryScroll(List<String> entries, int listH) {
    // Content height is 24 px per row plus 16 px of padding, and at least 24 px so the empty
    // placeholder still counts. For example, 20 entries give 496 px; with listH 310 the list
    // scrolls by up to 186 px.
    int total = Math.max(24, entries.size() * 24 + 16);
    return Math.max(0, total - listH);
  }

  private void renderAttributeSummary(GuiGraphics g, int x, int y, int w, int h, int alpha) {
    g.m_280509_(x, y, x + w, y + h, withAlpha(0xE9111825, alpha));
    g.m_280509_(x, y, x + 4, y + h, withAlpha(0xFFDCA0FF, alpha));
    // The bar maximum stays ahead of the value, so the bar never fills. Exp 5 draws 5/10, and exp
    // 30 draws 30/38.
    drawProgressLine(g, x + 22, y + 30, w - 44, Component.m_237115_("screen.ffrpg.attributes.field_exp"), ClientRPGData.fieldStudyExp, Math.max(10, ClientRPGData.fieldStudyExp + 8), 0xFFFFB86C, alpha);
    drawProgressLine(g, x + 22, y + 92, w - 44, Component.m_237115_("screen.ffrpg.attributes.cycle"), ClientRPGData.fieldCycleDiscoveries, Math.max(10, ClientRPGData.fieldCycleDiscoveries + 10), 0xFF95B8FF, alpha);
    drawProgressLine(g, x + 22, y + 154, w - 44, Component.m_237115_("screen.ffrpg.attributes.archive"), ClientRPGData.fieldArchiveDiscoveries, Math.max(10, ClientRPGData.fieldArchiveDiscoveries + 10), 0xFF95FFB4, alpha);
    g.m_280509_(x + 22, y + 226, x + w - 22, y + 330, withAlpha(0xAA0B1018, alpha));
    g.m_280614_(f_96547_, Component.m_237110_("screen.ffrpg.attributes.rebirths", ClientRPGData.rebirths), x + 38, y + 246, withAlpha(0xFFE8EBF2, alpha), false);
    g.m_280614_(f_96547_, Component.m_237110_("screen.ffrpg.attributes.mastery", ClientRPGData.classMasteryRank), x + 38, y + 268, withAlpha(0xFFE8EBF2, alpha), false);
    g.m_280614_(f_96547_, Component.m_237110_("screen.ffrpg.attributes.points", ClientRPGData.universalAttributePoints), x + 38, y + 290, withAlpha(0xFFE8EBF2, alpha), false);
    renderWrapped(g, Component.m_237115_("screen.ffrpg.attributes.hint"), x + 38, y + 312, w - 76, 2, withAlpha(0xFF9EB7DC, alpha));
  }

  private void renderAttributeCards(GuiGraphics g, int x, int y, int w, int h, int mx, int my, int alpha) {
    g.m_280509_(x, y, x + w, y + h, withAlpha(0xE9111825, alpha));
    g.m_280509_(x, y, x + 4, y + h, withAlpha(0xFF95B8FF, alpha));
    g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.attributes.grid_title").m_130940_(ChatFormatting.BOLD), x + 22, y + 18, withAlpha(0xFFFFB86C, alpha), false);
    int cardW = 218;
    int cardH = 62;
    for (int i = 0; i < PlayerClassData.ATTRIBUTES.length; i++) {
      String attr = PlayerClassData.ATTRIBUTES[i];
      // Two-column grid. Index 3 lands in column 1, row 1, at x + 24 + 242 and y + 54 + 80.
      int cx = x + 24 + (i % 2) * (cardW + 24);
      int cy = y + 54 + (i / 2) * (cardH + 18);
      boolean selected = attr.equals(selectedAttribute);
      boolean hover = inside(mx, my, cx, cy, cardW, cardH);
      int level = ClientRPGData.attributeLevel(attr);
      g.m_280509_(cx, cy, cx + cardW, cy + cardH, withAlpha(selected ? 0xFF23324B : hover ? 0xEF182235 : 0xAA111827, alpha));
      // A selected card always gets the orange strip, which even-column cards already have, so
      // only odd-column cards change strip colour on selection.
      g.m_280509_(cx, cy, cx + 4, cy + cardH, withAlpha(selected ? 0xFFFFB86C : (i % 2 == 0 ? 0xFFFFB86C : 0xFF95B8FF), alpha));
      g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.attr." + attr).m_130940_(ChatFormatting.BOLD), cx + 14, cy + 10, withAlpha(0xFFE8EBF2, alpha), false);
      g.m_280614_(f_96547_, Component.m_237113_("Lv " + level + "/10"), cx + cardW - 54, cy + 10, withAlpha(selected ? 0xFFFFB86C : 0xFF9CA7B7, alpha), false);
      g.m_280509_(cx + 14, cy + 34, cx + cardW - 14, cy + 42, withAlpha(0xFF222936, alpha));
      // The track is cardW - 30 = 188 px wide, filled by level / 10. Level 4 fills 75 px and level
      // 10 fills all 188.
      int fill = (int) ((cardW - 30) * (level / 10.0F));
      g.m_280509_(cx + 15, cy + 35, cx + 15 + fill, cy + 41, withAlpha(selected ? 0xFFFFB86C : 0xFF95B8FF, alpha));
      g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.attr.short." + attr), cx + 14, cy + 48, withAlpha(0xFF9CA7B7, alpha), false);
    }
  }

  private void renderAttributeDetails(GuiGraphics g, int x, int y, int w, int h, int mx, int my, int alpha) {
    // Slide in from the right and fade in after a new attribute is selected
    float t = ease(msSince(attributeSelectedAtMs), 220L);
    int slide = (int) ((1.0F - t) * 18.0F);
    int fadedAlpha = (int) (alpha * t);
    String attr = selectedAttribute;
    int level = ClientRPGData.attributeLevel(attr);
    g.m_280509_(x + slide, y, x + w + slide, y + h, withAlpha(0xE9111825, fadedAlpha));
    g.m_280509_(x + slide, y, x + 4 + slide, y + h, withAlpha(0xFFDCA0FF, fadedAlpha));
    g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.attribute_detail").m_130940_(ChatFormatting.BOLD), x + 18 + slide, y + 18, withAlpha(0xFFFFB86C, fadedAlpha), false);
    g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.attr." + attr).m_130940_(ChatFormatting.BOLD), x + 18 + slide, y + 52, withAlpha(0xFFFFE5C4, fadedAlpha), false);
    // Keeps at least 3 description lines, otherwise as many as fit in 122 px. A 9 px line height
    // gives 13. The block starts at y + 78 and must stay above the level line at y + 206.
    int descMaxLines = Math.max(3, 122 / debugLineHeight());
    renderWrapped(g, Component.m_237115_("screen.ffrpg.attr.desc." + attr), x + 18 + slide, y + 78, w - 36, descMaxLines, withAlpha(0xFFDDE5F2, fadedAlpha));
    g.m_280614_(f_96547_, Component.m_237113_("Level " + level + " / 10"), x + 18 + slide, y + 206, withAlpha(0xFFE8EBF2, fadedAlpha), false);
    renderWrappedClamped(g, Component.m_237110_("screen.ffrpg.attr.effect." + attr, attributeEffectArg(attr, level)), x + 18 + slide, y + 230, w - 36, 2, withAlpha(0xFF9EB7DC, fadedAlpha));
    // Upgrading needs at least one point and a level under 10, the same cap the cards show as
    // "/10".
    boolean canUpgrade = ClientRPGData.universalAttributePoints > 0 && level < 10;
    // The hover test covers the same w - 36 by 32 rectangle the button fill draws, so the two must
    // be changed together.
    boolean hover = inside(mx, my, x + 18 + slide, y + h - 52, w - 36, 32);
    g.m_280509_(x + 18 + slide, y + h - 52, x + w - 18 + slide, y + h - 20, withAlpha(canUpgrade ? (hover ? 0xFF334057 : 0xFF253044) : 0xFF252833, fadedAlpha));
    g.m_280509_(x + 18 + slide, y + h - 23, x + w - 18 + slide, y + h - 20, withAlpha(canUpgrade ? 0xFFFFB86C : 0xFF9CA7B7, fadedAlpha));
    g.m_280653_(f_96547_, canUpgrade ? Component.m_237115_("button.ffrpg.attribute_upgrade") : Component.m_237115_("button.ffrpg.attribute_locked"), x + w / 2 + slide, y + h - 42, withAlpha(canUpgrade ? 0xFFFFE5C4 : 0xFFAEB3C0, fadedAlpha));
  }

  private static String attributeEffectArg(String attr, int level) {
    return switch (attr) {
      // Each level adds 2.5%, so level 3 reads 7.5% and level 4 reads 10%.
      case "magic", "projectile", "explosion" -> formatPercent(level * 2.5F);
      // Each level adds 0.5%, so level 5 reads 2.5%.
      case "boss" -> formatPercent(level * 0.5F);
      // The interval is max(20, 120 - 8 * level) divided by 20 to give seconds. Level 1 gives 5.6s
      // and level 10 gives 2.0s. The floor of 1.0s is reached from level 13 on. Level 0 shows the
      // no-purge text instead.
      case "status" -> level > 0 ? "purges harmful effects every " + String.format(Locale.ROOT, "%.1f", Math.max(20, 120 - level * 8) / 20.0F) + "s" : "no automatic purge yet";
      default -> String.valueOf(level);
    };
  }

  private static String formatPercent(float value) {
    // Values within 0.01 of a whole number print without a decimal, so 10.0 shows as "10%" and 7.5
    // shows as "7.5%".
    if (Math.abs(value - Math.round(value)) < 0.01F) {
      return Math.round(value) + "%";
    }
    return String.format(Locale.ROOT, "%.1f", value) + "%";
  }

  private void renderSystem(GuiGraphics g, int mx, int my, int slideY, int alpha) {
    int y = 156 + slideY;
    drawPanel(g, 44, y, 1192, 520, 0xF00B111C, 0xFF95B8FF, alpha);
    drawDebugString(g, Component.m_237115_("screen.ffrpg.system.title").m_130940_(ChatFormatting.BOLD), 72, y + 30, withAlpha(0xFFFFE5C4, alpha), false);
    // Eight cards fill 2 columns by 4 rows at 96 px steps. The last row ends at y + 434, above the
    // button row at y + 466.
    String[] keys = new String[]{"screen.ffrpg.system.1", "screen.ffrpg.system.2", "screen.ffrpg.system.3", "screen.ffrpg.system.4", "screen.ffrpg.system.5", "screen.ffrpg.system.6", "screen.ffrpg.system.7", "screen.ffrpg.system.8"};
    int cardW = 520;
    int cardH = 70;
    for (int i = 0; i < keys.length; i++) {
      int cx = 72 + (i % 2) * 560;
      int cy = y + 76 + (i / 2) * 96;
      g.m_280509_(cx, cy, cx + cardW, cy + cardH, withAlpha(0xC0111722, alpha));
      g.m_280509_(cx, cy, cx + 5, cy + cardH, withAlpha(i % 2 == 0 ? 0xFFFFB86C : 0xFF95B8FF, alpha));
      renderWrapped(g, Component.m_237115_(keys[i]), cx + 18, cy + 12, cardW - 36, 4, withAlpha(0xFFDDE5F2, alpha));
    }
    int fontX = 888;
    int fontY = y + 24;
    int fontW = 264;
    drawActionButtonBlock(g, fontX, fontY, fontW, 30, 0xFF95B8FF, true, inside(mx, my, fontX, fontY, fontW, 30), "UI Font: " + debugUiFontName(), alpha);
    drawActionButtonBlock(g, 72, y + 466, 248, 32, 0xFF95B8FF, true, inside(mx, my, 72, y + 466, 248, 32), "Help Tooltips: " + (uiTooltipsEnabled ? "On" : "Off"), alpha);
    drawActionButtonBlock(g, 340, y + 466, 248, 32, 0xFFFFB86C, true, inside(mx, my, 340, y + 466, 248, 32), "Locked Info: " + (showLockedRequirements ? "On" : "Off"), alpha);
    drawActionButtonBlock(g, 608, y + 466, 248, 32, 0xFFDCA0FF, true, inside(mx, my, 608, y + 466, 248, 32), "Additional Info: " + (additionalInfoTooltips ? "On" : "Off"), alpha);
    // Renounce is only enabled while a class other than "none" is set.
    drawActionButtonBlock(g, 904, y + 466, 248, 32, 0xFFFF675C, !"none".equals(ClientRPGData.classId), inside(mx, my, 904, y + 466, 248, 32), "Renounce Path", alpha);
    // Each tooltip region repeats the rectangle of the button drawn above it. Moving a button
    // means moving its tooltip too.
    registerHoverTooltip(Component.m_237113_("Cycles the RPG UI font preset. Larger presets improve readability. Your choice is saved between sessions."), fontX, fontY, fontW, 30);
    registerHoverTooltip(Component.m_237113_("When on, hovering text that is cut off or clipped shows the full text in a tooltip like this one."), 72, y + 466, 248, 32);
    registerHoverTooltip(Component.m_237113_("When on, locked subclasses and locked options show their full unlock requirements instead of a short locked label."), 340, y + 466, 248, 32);
    registerHoverTooltip(Component.m_237113_("When on, skill, passive, and ultimate hover tooltips expand into full mechanical readouts: exact cost, XP gate, mastery gate, prerequisite node, current state, class stat context, and ultimate cooldown. The visible card text stays short; the hover text carries the numbers."), 608, y + 466, 248, 32);
    registerHoverTooltip(Component.m_237113_("Destructive reset. Burns the active class path: skills, mastery, feats, trials, and Limit Break stages. Field Study and earned lineage unlocks are kept. A confirmation will open first."), 904, y + 466, 248, 32);
  }

  private void renderClassRoster(GuiGraphics g, int x, int y, int w, int h, int mx, int my, int alpha) {
    drawPanel(g, x, y, w, h, 0xF00B111C, 0xFF263247, alpha);
    g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.class_list.title").m_130940_(ChatFormatting.BOLD), x + 18, y + 18, withAlpha(0xFFFFB86C, alpha), false);
    int toggleX = x + w - 38;
    int toggleY = y + 12;
    boolean toggleHover = inside(mx, my, toggleX, toggleY, 24, 24);
    g.m_280509_(toggleX, toggleY, toggleX + 24, toggleY + 24, withAlpha(toggleHover ? 0xFF26344D : 0xFF111824, alpha));
    g.m_280509_(toggleX, toggleY + 22, toggleX + 24, toggleY + 24, withAlpha(0xFF95B8FF, alpha));
    g.m_280653_(f_96547_, Component.m_237115_(allBranchesExpanded() ? "screen.ffrpg.branch.arrow.open" : "screen.ffrpg.branch.arrow.closed"), toggleX + 12, toggleY + 8, withAlpha(0xFF95B8FF, alpha));
    int listX = x + 18;
    int listY = y + 50;
    int listW = w - 36;
    int listH = h - 66;
    enableVirtualScissor(g, listX, listY, listW, listH);
    int rowY = listY - classScroll;
    for (RPGClassDefinition definition : starterClasses()) {
      // Rows wholly outside the visible list are skipped but still advance rowY. A starter row is
      // 54 px tall on a 64 px step.
      if (rowY + 54 >= listY && rowY <= listY + listH) {
        renderClassRow(g, definition, listX, rowY, listW, 54, mx, my, alpha);
      }
      rowY += 64;
      if (isBranchExpanded(definition.id())) {
        for (RPGClassDefinition branch : RPGClasses.branchClasses(definition.id())) {
          // Hidden branches use a taller row, 64 px tall on a 72 px step. Other branches are 46 px
          // on a 54 px step. A null entry draws nothing but still takes a 54 px slot.
          if (branch != null && RPGClasses.isHidden(branch.id())) {
            if (rowY + 64 >= listY && rowY <= listY + listH) {
              renderHiddenClassRow(g, branch, listX + 18, rowY, listW - 18, 64, mx, my, alpha);
            }
            rowY += 72;
            continue;
          }
          if (branch != null && rowY + 46 >= listY && rowY <= listY + listH) {
            renderBranchClassRow(g, branch, listX + 18, rowY, listW - 18, 46, mx, my, alpha);
          }
          rowY += 54;
        }
      }
    }
    g.m_280618_();
    int max = maxClassScroll(h);
    if (max > 0) {
      drawScrollBar(g, x + w - 10, listY, listH, classScroll, max, alpha);
    }
  }

}
