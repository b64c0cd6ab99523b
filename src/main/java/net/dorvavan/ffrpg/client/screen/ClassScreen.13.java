package net.dorvavan.ffrpg.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dorvavan.ffrpg.client.ClientRPGData;
import net.dorvavan.ffrpg.common.ModSounds;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.dorvavan.ffrpg.common.classsystem.RPGClasses;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Class picker screen. Layout is drawn in virtual coordinates; scale and offsetX/offsetY map them
 * to screen space (see enableVirtualScissor) and back again (see toVirtualX/toVirtualY).
 */
public class ClassScreen extends Screen {
    /**
     * Static, so the locked-requirements toggle is shared by every instance of this screen rather
     * than reset when a new one opens.
     */
    private static boolean showLockedRequirements = true;

    private String selectedClassId = "knight";
    private int loreScroll = 0;
    private final List<UiBurst> uiBursts = new ArrayList<>();
    private float scale = 1.0F;
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Order matters: the current class, a missing optional mod and hidden classes are decided
     * first, and a non-starter class returns its unlock key here. So the subclass and preview
     * checks below only ever apply to starter classes.
     */
    private Component statusText(RPGClassDefinition selected) {
        if (selected.id().equals(ClientRPGData.classId)) {
            return Component.m_237115_("screen.ffrpg.status.current");
        }
        if (isDoomedIntegrationMissing(selected.id())) {
            return Component.m_237113_("Optional mod missing");
        }
        if (RPGClasses.isHidden(selected.id()) && !ClientRPGData.dragonClassAccess) {
            return Component.m_237115_("screen.ffrpg.status.classified");
        }
        if (RPGClasses.isHidden(selected.id()) && ClientRPGData.dragonClassAccess) {
            return Component.m_237115_("screen.ffrpg.status.access_granted");
        }
        if (!selected.starterClass()) {
            return Component.m_237115_(selected.unlockKey());
        }
        String parent = RPGClasses.parentOf(selected.id());
        // A null or blank parent both mean a top-level class.
        if (parent != null && !parent.isBlank()) {
            if (!isClientSubclassUnlocked(selected.id())) {
                return Component.m_237113_(showLockedRequirements
                        ? "Locked: " + clientClassSelectBlockReason(selected)
                        : "Lineage Locked");
            }
            return Component.m_237113_("Subclass unlocked");
        }
        if (ClientRPGData.selectedOnce) {
            return Component.m_237115_("screen.ffrpg.status.preview_only");
        }
        return Component.m_237115_("screen.ffrpg.status.available");
    }

    /**
     * Overwrites slots of the given list in place. Ids with no recognised suffix, an index outside
     * the list, or an unresolved item leave the slot untouched. When two ids map to the same slot,
     * the later one wins.
     */
    private void applyPreviewArmor(List<ItemStack> armor, RPGClassDefinition selected) {
        if (armor == null || selected == null) {
            return;
        }

        for (String armorId : selected.armorItemIds()) {
            int inventoryIndex = armorInventoryIndexFor(armorId);
            if (inventoryIndex < 0 || inventoryIndex >= armor.size()) {
                continue;
            }

            ItemStack stack = stackFor(armorId);
            if (!stack.m_41619_()) {
                armor.set(inventoryIndex, stack);
            }
        }
    }

    /**
     * Case-insensitive suffix match; the index runs feet-first (boots 0 up to helmet 3). For
     * example "iron_boots" gives 0, while null or any other suffix gives -1.
     */
    private int armorInventoryIndexFor(String itemId) {
        String lower = itemId == null ? "" : itemId.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith("helmet")) {
            return 3;
        }
        if (lower.endsWith("chestplate")) {
            return 2;
        }
        if (lower.endsWith("leggings")) {
            return 1;
        }
        if (lower.endsWith("boots")) {
            return 0;
        }
        return -1;
    }

    /**
     * One entry per id, unresolved ones included, so the result's size and order always match
     * armorItemIds().
     */
    private List<ItemStack> armorStacks(RPGClassDefinition selected) {
        List<ItemStack> result = new ArrayList<>();
        for (String id : selected.armorItemIds()) {
            result.add(stackFor(id));
        }
        return result;
    }

    private ItemStack stackFor(String id) {
        try {
            // Any exception while building or looking up the id falls back to the same value as an
            // unregistered item, so callers never see a throw.
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            return item == null ? ItemStack.f_41583_ : new ItemStack(item);
        } catch (Exception ignored) {
            return ItemStack.f_41583_;
        }
    }

    private void renderLoreBox(GuiGraphics g, Component lore, int x, int y, int w, int h, int alpha) {
        renderLoreBox(g, lore, x, y, w, h, alpha, 0);
    }

    private void renderLoreBox(GuiGraphics g, Component lore, int x, int y, int w, int h, int alpha, int reservedRight) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(0x99101824, alpha));
        g.m_280509_(x, y, x + 3, y + h, withAlpha(0xFF95B8FF, alpha));
        // reservedRight narrows the text column, with a floor of 40. For example w=200 and
        // reservedRight=30 give 150.
        int textW = Math.max(40, w - 20 - reservedRight);
        renderScrollableWrapped(g, lore, x + 10, y + 6, textW, h - 10, loreScroll, withAlpha(0xFFC4CCDA, alpha));
        // Must use the same width and height as the render call above, or the scroll limit won't
        // match the drawn lines.
        int max = maxWrappedScroll(lore, textW, h - 10);
        if (max > 0) {
            drawScrollBar(g, x + w - 6, y + 4, h - 8, loreScroll, max, alpha);
        }
    }

    private void renderProgressionCard(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int alpha) {
        int gap = 8;
        // Three equal cards with two 8px gaps; any remainder is dropped. For example w=300 gives
        // (300-16)/3 = 94.
        int cardW = (w - gap * 2) / 3;
        renderProgressMiniCard(g, x, y, cardW, h, 0xFFDCA0FF,
                Component.m_237115_("screen.ffrpg.progression.mastery_card"),
                Component.m_237110_("screen.ffrpg.progression.mastery", new Object[]{ClientRPGData.classMasteryRank}),
                Component.m_237110_("screen.ffrpg.progression.open_mastery", new Object[]{Math.min(7, ClientRPGData.classMasteryRank + 1)}),
                alpha);
        // A subclass is reported before branch availability is checked.
        String branchKey = !RPGClasses.parentOf(selected.id()).isBlank()
                ? "screen.ffrpg.progression.branch.subclass"
                : RPGClasses.hasBranches(selected.id())
                ? "screen.ffrpg.progression.branch.available"
                : "screen.ffrpg.progression.branch.none";
        renderProgressMiniCard(g, x + cardW + gap, y, cardW, h, 0xFFFFB86C,
                Component.m_237115_("screen.ffrpg.progression.branch_card"),
                Component.m_237115_(branchKey),
                Component.m_237115_("screen.ffrpg.progression.open_branch"),
                alpha);
        renderProgressMiniCard(g, x + (cardW + gap) * 2, y, cardW, h, 0xFF95B8FF,
                Component.m_237115_("screen.ffrpg.progression.limit_card"),
                Component.m_237110_("screen.ffrpg.progression.limit", new Object[]{ClientRPGData.limitBreak}),
                Component.m_237110_("screen.ffrpg.progression.open_limit", new Object[]{Math.min(3, ClientRPGData.limitBreak + 1)}),
                alpha);
    }

    private void renderProgressMiniCard(GuiGraphics g, int x, int y, int w, int h, int accent, Component title, Component value, Component detail, int alpha) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xE9111825, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(accent, alpha));
        g.m_280614_(f_96547_, title.m_6881_().m_130940_(ChatFormatting.BOLD), x + 10, y + 8, withAlpha(0xFFFFB86C, alpha), false);
        renderWrapped(g, value, x + 10, y + 26, w - 18, 2, withAlpha(0xFFE8EBF2, alpha));
        renderWrapped(g, detail, x + 10, y + 54, w - 18, 2, withAlpha(0xFFB8C4D8, alpha));
        g.m_280614_(f_96547_, Component.m_237113_("›"), x + w - 16, y + h - 18, withAlpha(accent, alpha), false);
    }

    private void renderScrollableWrapped(GuiGraphics g, Component text, int x, int y, int width, int height, int scroll, int color) {
        List<FormattedCharSequence> lines = new ArrayList<>(f_96547_.m_92923_(debugFont(text), debugWrapWidth(width)));
        enableVirtualScissor(g, x, y, width, height);
        int lineY = y - scroll;
        int lineH = debugLineHeight();
        for (FormattedCharSequence line : lines) {
            // Inclusive bounds, so lines touching either edge are still drawn and cut by the clip.
            // Lines outside it still advance lineY.
            if (lineY + lineH >= y && lineY <= y + height) {
                drawDebugFormattedString(g, line, x, lineY, color);
            }
            lineY += lineH;
        }
        g.m_280618_();
        registerTextHoverTooltip(text, x, y, width, height);
    }

    private int maxWrappedScroll(Component text, int width, int height) {
        int total = f_96547_.m_92923_(debugFont(text), debugWrapWidth(width)).size() * debugLineHeight();
        // Adds 24px of slack past the last line. For example 120px of text in a 100px box gives a
        // max of 44; content that fits gives 0.
        return Math.max(0, total - height + 24);
    }

    private void enableVirtualScissor(GuiGraphics g, int x, int y, int w, int h) {
        // Same transform that toVirtualX/toVirtualY invert; the casts truncate. For example
        // offsetX=10, scale=2, x=5 gives 20.
        int sx1 = (int) (offsetX + x * scale);
        int sy1 = (int) (offsetY + y * scale);
        int sx2 = (int) (offsetX + (x + w) * scale);
        int sy2 = (int) (offsetY + (y + h) * scale);
        g.m_280588_(sx1, sy1, sx2, sy2);
    }

    private void drawScrollBar(GuiGraphics g, int x, int y, int h, int scroll, int max, int alpha) {
        g.m_280509_(x, y, x + 4, y + h, withAlpha(0x66212A39, alpha));
        // Thumb size is proportional to visible/(visible+overflow), with a minimum of 22. For
        // example h=100, max=300 gives 25. Math.max(1, max) below keeps the division defined.
        int thumbH = Math.max(22, h * h / (h + max));
        int thumbY = y + (int) ((h - thumbH) * ((float) scroll / Math.max(1, max)));
        g.m_280509_(x, thumbY, x + 4, thumbY + thumbH, withAlpha(0xFF95B8FF, alpha));
    }


    /**
     * Index of the node a connector is drawn from; -1 means none, which always holds for the root.
     * By default nodes 1 and 2 both hang off 0, node 3 off 1, and later nodes chain to the one
     * before. For apostle_of_mordred, nodes 1..8 all hang off the root and node 9 has none.
     */
    private int drawParentIndex(String classId, int index) {
        if (index <= 0) {
            return -1;
        }
        if ("apostle_of_mordred".equals(classId)) {
            if (index >= 1 && index <= 8) {
                return 0;
            }
            if (index == 9) {
                return -1;
            }
        }
        if (index == 1 || index == 2) {
            return 0;
        }
        if (index == 3) {
            return 1;
        }
        return index - 1;
    }

    /**
     * The first and last nodes are centred and nodes 1/2 sit at the left/right margins (48px in).
     * apostle_of_mordred alternates 3..8 odd-left, even-right; every other node is centred.
     */
    private int skillNodeX(int index, int x, int w, int nodeW, int count) {
        int center = x + w / 2 - nodeW / 2;
        int left = x + 48;
        int right = x + w - nodeW - 48;
        if (index == 0 || index == count - 1) {
            return center;
        }
        if (index == 1) {
            return left;
        }
        if (index == 2) {
            return right;
        }
        if ("apostle_of_mordred".equals(selectedClassId) && index >= 1 && index <= 8) {
            return index % 2 == 1 ? left : right;
        }
        return center;
    }

    private int skillNodeY(int index, int y, int rowGap, int count) {
        if (index == 0) {
            return y + 24;
        }
        if ("apostle_of_mordred".equals(selectedClassId)) {
            if (index == count - 1) {
                return y + 24 + 5 * rowGap;
            }
            // Two nodes per row: 1-2 on row 1, 3-4 on row 2, and so on, so index 5 lands on row 3.
            // The last node is fixed at row 5.
            return y + 24 + ((index - 1) / 2 + 1) * rowGap;
        }
        // Nodes 1 and 2 share row 1, after which index n sits on row n-1.
        if (index == 1 || index == 2) {
            return y + 24 + rowGap;
        }
        return y + 24 + (index - 1) * rowGap;
    }

    /**
     * Row counts must agree with skillNodeY, using 7 for apostle_of_mordred and at least 4
     * otherwise. For example 6 skills give 24+6*76+54 = 534, so h=400 allows 134. A null
     * definition counts as 0 skills, which gives 4 rows.
     */
    private int maxSkillScroll(RPGClassDefinition selected, int h) {
        int rowGap = 76;
        int count = selected == null ? 0 : selected.skillKeys().size();
        int rows = "apostle_of_mordred".equals(selected == null ? "" : selected.id()) ? 7 : Math.max(4, count);
        int total = 24 + rows * rowGap + 54;
        return Math.max(0, total - h);
    }

    /**
     * Heights must mirror the roster layout: 8 on top, 64 per starter, 54 per expanded branch (72
     * if hidden), 76 at the end, minus 66 of chrome. If they drift, the list clips or
     * over-scrolls.
     */
    private int maxClassScroll(int rosterHeight) {
        int listH = rosterHeight - 66;
        int total = 8;
        for (RPGClassDefinition definition : starterClasses()) {
            total += 64;
            if (isBranchExpanded(definition.id())) {
                for (RPGClassDefinition branch : RPGClasses.branchClasses(definition.id())) {
                    total += RPGClasses.isHidden(branch.id()) ? 72 : 54;
                }
            }
        }
        total += 76;
        return Math.max(0, total - listH);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private void drawClassIcon(GuiGraphics g, String classId, int x, int y, int size) {
        // Draws a 128x128 texture scaled to size x size.
        g.m_280411_(icon(classId), x, y, size, size, 0.0F, 0.0F, 128, 128, 128, 128);
    }

    private int toVirtualX(double mouseX) {
        return (int) ((mouseX - offsetX) / scale);
    }

    private int toVirtualY(double mouseY) {
        return (int) ((mouseY - offsetY) / scale);
    }

    private boolean inside(int mouseX, int mouseY, int x, int y, int w, int h) {
        // Half-open box, so a point on the shared edge of two adjacent boxes hits only one of
        // them.
        return mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
    }

    /**
     * Cubic ease-out with progress clamped to 0..1. For example the halfway point gives 0.875.
     */
    private float ease(long elapsed, long duration) {
        float t = Math.min(1.0F, Math.max(0.0F, (float) elapsed / (float) duration));
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    }

    private long msSince(long start) {
        return System.currentTimeMillis() - start;
    }

    /**
     * Sine wave around base with the given period in ms, clamped to 0..255. For example base 180,
     * range 60 swings over 120..240.
     */
    private int pulse(int base, int range, long period) {
        double t = (double) (System.currentTimeMillis() % period) / (double) period;
        return Math.max(0, Math.min(255, base + (int) (Math.sin(t * Math.PI * 2.0D) * range)));
    }

    /**
     * The colour's own top byte is discarded and replaced with alpha clamped to 0..255. For
     * example alpha 128 gives a top byte of 0x80.
     */
    private int withAlpha(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Values within 0.001 of a whole number print without decimals; others print with two.
     * Locale.ROOT keeps '.' as the separator. For example 4.0 gives "4" and 4.25 gives "4.25".
     */
    private String trim(double value) {
        if (Math.abs(value - Math.round(value)) < 0.001D) {
            return Integer.toString((int) Math.round(value));
        }
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    /**
     * Relative to 20. For example 26 gives "+6", 20 gives "+0" and 18.5 gives "-1.50".
     */
    private String formatHealthDelta(double totalHealth) {
        double delta = totalHealth - 20.0D;
        String sign = delta >= 0.0D ? "+" : "";
        return sign + trim(delta);
    }

    private String formatHealthDeltaWithUnit(double totalHealth) {
        return formatHealthDelta(totalHealth) + " HP";
    }

    @Override
    public boolean m_7043_() {
        return false;
    }



    private void drawSkillIcon(GuiGraphics g, RPGClassDefinition selected, int index, int x, int y, int size, int alpha) {
        // One 32x32 texture per icon key, framed by a 2px backing.
        ResourceLocation id = new ResourceLocation("ffrpg", "textures/gui/skill_icons/" + skillIconKey(selected, index) + ".png");
        g.m_280509_(x - 2, y - 2, x + size + 2, y + size + 2, withAlpha(0xAA05070D, alpha));
        g.m_280411_(id, x, y, size, size, 0.0F, 0.0F, 32, 32, 32, 32);
    }

    /**
     * Named classes map indices through their own tables, and indices beyond a table take its
     * default. Other classes fall to the generic ladder below, where the order of checks decides
     * which icon wins.
     */
    private String skillIconKey(RPGClassDefinition selected, int index) {
        if (selected == null) {
            return "passive";
        }
        if ("dragon_class_interface".equals(selected.id())) {
            return switch (index) {
                case 0 -> "viable_interface";
                case 1 -> "bandaged_reactor";
                case 2 -> "containment_lattice";
                case 3 -> "radius_cut";
                case 4 -> "field_compression";
                case 5 -> "stabilizer_slam";
                case 6 -> "emergency_vent";
                case 7 -> "asset_refusal";
                case 8 -> "aurelion_refusal";
                default -> "continuity_breaker";
            };
        }
        if ("cardsharp".equals(selected.id())) {
            return switch (index) {
                case 0 -> "marked_card";
                case 1 -> "cards";
                case 2 -> "mulligan";
                case 3 -> "all_in";
                case 4 -> "four_kind";
                case 5 -> "full_house";
                case 6 -> "royal_flush";
                default -> "loaded_sleeve";
            };
        }
        if ("runeblade".equals(selected.id())) {
            return switch (index) {
                case 0 -> "runeblade_rune";
                case 1 -> "rune";
                case 2 -> "spellcut";
                case 3 -> "aether_riposte";
                case 4 -> "lunar_edge";
                case 5 -> "conductor_blade";
                default -> "rune_final";
            };
        }
        if ("sinned".equals(selected.id())) {
            return switch (index) {
                case 0 -> "sinned_mark";
                case 1 -> "learned_shame";
                case 2 -> "confessional_cut";
                case 3 -> "penance_ward";
                case 4 -> "blood_oath";
                case 5 -> "no_grace";
                case 6 -> "stain_ledger";
                case 7 -> "absolution_rite";
                case 8 -> "witness_me";
                case 9 -> "seventh_gate";
                case 10 -> "sentence_reversed";
                default -> "saintless_salvation";
            };
        }
        if ("knight".equals(selected.id())) {
            return index == selected.skillKeys().size() - 1 ? "resolve_final" : "resolve";
        }
        if ("apostle_of_mordred".equals(selected.id()) && index >= 1 && index <= 8) {
            return "scripture";
        }
        if (index == 0) {
            return "b_passive";
        }
        // Checked before indices 3..5, so a short tree ending on one of those gets the final icon.
        if (index == selected.skillKeys().size() - 1) {
            return "final_node";
        }
        if (index == 3) {
            return "armor_resonance";
        }
        if (index == 4) {
            return "ultimate";
        }
        if (index == 5) {
            return "ultimate_growth";
        }
        if ("engineer".equals(selected.id()) && index >= 5) {
            return "branch";
        }
        return "passive";
    }

    private ResourceLocation icon(String classId) {
        return new ResourceLocation("ffrpg", "textures/gui/icons/" + classId + ".png");
    }

    private void addUiBurst(int x, int y, int color) {
        uiBursts.add(new UiBurst(x, y, color, System.currentTimeMillis()));
        // Capped at 18 bursts; the oldest are dropped first.
        while (uiBursts.size() > 18) {
            uiBursts.remove(0);
        }
    }

    private void renderUiBursts(GuiGraphics g) {
        long now = System.currentTimeMillis();
        // Iterates backwards so removing expired bursts doesn't skip the next entry. Each burst
        // lives 1450 ms.
        for (int i = uiBursts.size() - 1; i >= 0; i--) {
            UiBurst burst = uiBursts.get(i);
            float life = (now - burst.startedAtMs) / 1450.0F;
            if (life >= 1.0F) {
                uiBursts.remove(i);
                continue;
            }

            float fade = 1.0F - life;
            // Scaled by 1.22 so the rise completes at about 82% of the burst's life.
            float rise = easeOut(Math.min(1.0F, life * 1.22F));
            int coreAlpha = (int) (245.0F * fade);
            int white = withAlpha(0xFFFFF6E4, (int) (210.0F * fade));
            int gold = withAlpha(0xFFFFD66C, (int) (185.0F * fade));
            int scarlet = withAlpha(0xFFFF4B63, (int) (168.0F * fade));
            int accent = withAlpha(burst.color, coreAlpha);
            // The cross flash fades out by life ≈ 0.56 (about 805 ms).
            int flashAlpha = (int) (120.0F * Math.max(0.0F, 1.0F - life * 1.8F));

            if (flashAlpha > 0) {
                g.m_280509_(burst.x - 26, burst.y - 4, burst.x + 26, burst.y + 4,
                        withAlpha(0xFFFFF1D4, flashAlpha));
                g.m_280509_(burst.x - 4, burst.y - 18, burst.x + 4, burst.y + 18,
                        withAlpha(0xFFFFF1D4, flashAlpha));
            }

            // 34 particles spread evenly around a seed-based rotation, so bursts started together
            // don't overlap. fall grows quadratically, so particles arc down after rising.
            for (int n = 0; n < 34; n++) {
                double base = ((burst.seed % 360) * Math.PI / 180.0);
                double angle = base + n * Math.PI * 2.0 / 34.0 + Math.sin(life * 7.0 + n * 0.67) * 0.10;
                double outward = 10 + rise * (40 + n % 5 * 7.5);
                double side = Math.cos(angle) * outward;
                double up = -18 - rise * (28 + n % 4 * 8.0);
                double fall = life * life * (34 + n % 3 * 10.0);
                int px = burst.x + (int) side;
                int py = burst.y + (int) (up + fall + Math.sin(life * 12.0 + n * 0.91) * 2.0);
                int c = n % 4 == 0 ? white : n % 4 == 1 ? gold : n % 4 == 2 ? scarlet : accent;
                if (n % 3 == 0) {
                    g.m_280509_(px - 1, py, px + 2, py + 1, c);
                    g.m_280509_(px, py - 1, px + 1, py + 2, c);
                } else if ((n & 1) == 0) {
                    g.m_280509_(px, py, px + 3, py + 1, c);
                    g.m_280509_(px + 1, py - 1, px + 2, py + 3, c);
                } else {
                    g.m_280509_(px, py, px + 2, py + 2, c);
                }
            }

            int trailAlpha = (int) (110.0F * fade);
            int streak = withAlpha(burst.color, trailAlpha);
            // The streak radius grows from 14 to 56 as rise reaches 1.
            int r = (int) (14.0F + 42.0F * rise);
            g.m_280509_(burst.x - r, burst.y - 1, burst.x + r, burst.y + 1, streak);
            g.m_280509_(burst.x - 1, burst.y - r / 2, burst.x + 1, burst.y + r / 2, streak);
        }
    }

    private static float easeOut(float value) {
        float t = Math.min(1.0F, Math.max(0.0F, value));
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    }

    private static final class UiBurst {
        private final int x;
        private final int y;
        private final int color;
        private final long startedAtMs;
        private final int seed;

        private UiBurst(int x, int y, int color, long startedAtMs) {
            this.x = x;
            this.y = y;
            this.color = color;
            this.startedAtMs = startedAtMs;
            // Position plus the low 16 bits of the start time; only used modulo 360 as a rotation.
            this.seed = x * 31 + y * 17 + (int) (startedAtMs & 0xFFFF);
        }
    }
    private void playUi(float pitch) {
        playSound(ModSounds.UI_SELECT.get(), pitch);
    }

    private void playConfirm(float pitch) {
        playSound(ModSounds.UI_CONFIRM.get(), pitch);
    }

    private void playSound(SoundEvent event, float pitch) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(event, pitch));
    }

}
