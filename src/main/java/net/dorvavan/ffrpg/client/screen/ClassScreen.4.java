package net.dorvavan.ffrpg.client.screen;
import java.util.List;

import net.dorvavan.ffrpg.client.ClientRPGData;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Class selection screen. ultimateScroll is the only state shown here that persists across frames;
 * everything else is recomputed on each render.
 */
public class ClassScreen extends Screen {
    /**
     * Shared by every class's ultimate card and re-clamped on each render, so a scroll offset left
     * over from another class can never run past the end of the current text.
     */
    private int ultimateScroll = 0;

    /**
     * Each helper draws one block and returns the y just below it, so blocks stack in call order.
     * Every section after the first adds 6 px of spacing before its header. Returns the final y so
     * the caller can size or scroll the guide.
     */
    private int renderSinnedGuide(GuiGraphics g, int x, int y, int w, int alpha) {
        y = renderGuideHeader(g, "SINNED — SURVIVE THE ACCUSATION", x, y, w, -39076, alpha);
        y = renderGuideBullet(g, "Subclass of Apostle of Mordred. Hits add ceil(final damage x 0.45) Guilt, taking damage adds max(2, incoming damage) Guilt, and kills add +18 Guilt.", x, y, w, -39076, alpha);
        y = renderGuideBullet(g, "At 60+ Guilt, Ordeals can begin. Passing gives Absolution and lowers Guilt. Failing usually gives Stains. Remembrance/Litany spend Absolution first; with no Absolution they can become Sentence. Three Stains also trigger Sentence.", x, y, w, -39076, alpha);

        y = renderGuideHeader(g, "LEDGER", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Guilt", "0-100, or 0-1000 with Saintless Salvation. Outside Gate, it decays by 1 every 2.75 seconds. During Gate, it rises by 2 every second.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Absolution", "0-3. Passing normally gives +1. In Sinned trials this is also your mistake buffer against fatal ordeals.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Stains", "0-3. Normal failed Ordeal: +1 Stain and +18 Guilt. Blood Oath failure: +30 Guilt. At 3 Stains, Sentence starts.", x, y, w, -39076, alpha);

        y = renderGuideHeader(g, "ORDEAL RULES", x, y + 6, w, -39076, alpha);
        y = renderGuideRow(g, "Remembrance", "Empty the demanded hand before the count ends. High Guilt may demand offhand instead of main hand.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Litany", "Crouch when each eye opens. In trials, Absolution acts as lives before Litany can fail the run.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Dozer", "Crouch and stop moving. Camera movement is allowed; foot movement fails it.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Sorrow", "Get under real cover. If unlocked and available, Absolution can act as Penance Ward shelter.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Witness", "High-pressure input ordeal. Complete 3 prompted inputs, 1.5 seconds each. Failing it sets Guilt to your current maximum.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Covet", "Yellow-line charge ordeal. It marks one direction, waits 1 second, then dashes to the end of that line.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Craven / Fool", "Higher-Guilt ordeals. Craven needs 10 lantern flashes before his madness meter fills. Fool wants gaze control without attacking.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "The Witness", "High-Guilt / Seventh Gate ordeal. Complete 3 input checks, 1.5 seconds each. Failing sets Guilt to maximum.", x, y, w, -39076, alpha);

        y = renderGuideHeader(g, "INPUTS", x, y + 6, w, -39076, alpha);
        y = renderGuideRow(g, "Confessional Cut", "Every 3rd hit at 20+ Guilt spends 20 Guilt, multiplies that hit by 1.24x, and applies Weakness I for 3.5 seconds.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Penance Ward", "Block with Absolution. Spend 1 charge, reduce the hit to 55% damage, and gain Resistance II for 2.25 seconds.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Blood Oath", "Crouch + block every 18 seconds. Gain +25 Guilt, shorten the next Ordeal by 4.5 seconds, and intensify pass/fail rewards.", x, y, w, -39076, alpha);

        y = renderGuideHeader(g, "SEVENTH GATE", x, y + 6, w, -39076, alpha);
        y = renderGuideBullet(g, "Ultimate lasts 75 seconds and has a 95-minute cooldown. It sets Guilt to at least 88, Absolution to at least 1, gives Strength II and Speed I, and starts its first Ordeal after 4 seconds.", x, y, w, -39076, alpha);
        y = renderGuideBullet(g, "The seven locks are the Seventh Gate progress counter. Each passed Ordeal or kill opens +1 lock. Every open lock adds +1 Gate pulse magic damage and +0.25 blocks pulse radius.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Lock 1: Shame", "You proved the first accusation survivable. Gate pulse: +1 damage, +0.25 radius.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Lock 2: Debt", "The Gate weighs what you owe. Gate pulse: +2 damage, +0.50 radius.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Lock 3: Witness", "Your failures become testimony. Gate pulse: +3 damage, +0.75 radius.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Lock 4: Confession", "The Sentence starts turning outward. Gate pulse: +4 damage, +1.00 radius.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Lock 5: Penance", "You endure the punishment long enough to weaponize it. Gate pulse: +5 damage, +1.25 radius.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Lock 6: Sentence", "The chains prepare the reversal. Gate pulse: +6 damage, +1.50 radius.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Lock 7: Reversal", "Triggers Sentence Reversed: Guilt 0, Stains 0, Absolution 2, and 30 magic damage within 9.5 blocks.", x, y, w, -39076, alpha);
        return y;
    }

    /**
     * Same layout as the Sinned guide: y is passed from one block to the next, each section after
     * the first is offset by 6, and the bottom y is returned.
     */
    private int renderDoomedGuide(GuiGraphics g, int x, int y, int w, int alpha) {
        y = renderGuideHeader(g, "DOOMED — VOLUNTARY RUIN", x, y, w, -39076, alpha);
        y = renderGuideBullet(g, "Doomed is a root class and a soft bridge into the Doomed health system. If the Doomed mod is installed, selecting this class opens the four-press ritual instead of binding instantly.", x, y, w, -39076, alpha);
        y = renderGuideBullet(g, "Completing the ritual marks the player as Doomed and then binds this RPG class if no other RPG lineage already owns the player.", x, y, w, -39076, alpha);

        y = renderGuideHeader(g, "PROGRESSION", x, y + 6, w, -39076, alpha);
        y = renderGuideRow(g, "No real rescue", "The class has no heroic rescue loop. Its skill tree is deliberately small, expensive, and only grants tiny damage-control bonuses.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Bought scraps", "Skill nodes cost more experience than normal and give minor stat fragments: +1 health, +1% speed, +0.35 armor, +0.25 luck.", x, y, w, -39076, alpha);
        y = renderGuideRow(g, "Soft compat", "The RPG mod can exist without Doomed. Doomed can exist without the RPG mod. When both are loaded, the ritual is the bridge.", x, y, w, -39076, alpha);

        y = renderGuideHeader(g, "SUBCLASS", x, y + 6, w, -39076, alpha);
        y = renderGuideBullet(g, "Corebound sits under Doomed in the roster but remains redacted. It is not unlocked by normal class progression and is still admin-granted only.", x, y, w, -39076, alpha);
        return y;
    }

    /**
     * Fixed-offset layout measured from (x, y, w, h). The footer is anchored to the bottom edge (h
     * - 58), so it moves with the panel height while everything above it stays put.
     */
    private void renderClassifiedDossier(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int mx, int my, int alpha) {
        // Added to alpha only for the two chain glyphs. Math.min keeps that sum at or below 255,
        // so it still fits the 8-bit alpha channel.
        int redPulse = pulse(52, 34, 950L);
        g.m_280509_(x, y, x + w, y + h, withAlpha(-267843832, alpha));
        g.m_280509_(x, y, x + w, y + 34, withAlpha(-14547706, alpha));
        g.m_280509_(x, y + 34, x + w, y + 36, withAlpha(-39076, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(-39076, alpha));
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.classified.stamp").m_130940_(ChatFormatting.BOLD), x + 18, y + 12, withAlpha(-20312, alpha), false);
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.classified.clearance"), x + w - 232, y + 12, withAlpha(-39076, alpha), false);

        int iconX = x + 28;
        int iconY = y + 62;
        g.m_280509_(iconX - 8, iconY - 8, iconX + 112, iconY + 112, withAlpha(-15596795, alpha));
        g.m_280509_(iconX - 8, iconY + 100, iconX + 112, iconY + 112, withAlpha(-12908277, alpha));
        g.m_280509_(iconX + 20, iconY + 18, iconX + 76, iconY + 82, withAlpha(-16449277, alpha));
        drawRedactionBars(g, iconX + 12, iconY + 24, 72, 8, 7, alpha);
        g.m_280137_(this.f_96547_, "⛓", iconX + 48, iconY - 2, withAlpha(-39076, Math.min(255, alpha + redPulse)));
        g.m_280137_(this.f_96547_, "⛓", iconX + 48, iconY + 84, withAlpha(-39076, Math.min(255, alpha + redPulse)));

        int tx = x + 164;
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.classified.title").m_130940_(ChatFormatting.BOLD), tx, y + 62, withAlpha(-7715, alpha), false);
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.classified.subject"), tx, y + 82, withAlpha(-28280, alpha), false);
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.classified.status"), tx, y + 100, withAlpha(-39076, alpha), false);
        drawRedactionBars(g, tx, y + 124, 320, 8, 5, alpha);

        int dossierY = y + 184;
        g.m_280509_(x + 18, dossierY, x + w - 18, dossierY + 196, withAlpha(-301069555, alpha));
        g.m_280509_(x + 18, dossierY, x + w - 18, dossierY + 2, withAlpha(-39076, alpha));
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.classified.file_header").m_130940_(ChatFormatting.BOLD), x + 34, dossierY + 16, withAlpha(-20312, alpha), false);
        renderWrapped(g, Component.m_237115_("screen.ffrpg.classified.body.1"), x + 34, dossierY + 42, w - 92, 3, withAlpha(-1512462, alpha));
        drawRedactionBars(g, x + 34, dossierY + 86, 660, 10, 3, alpha);
        renderWrapped(g, Component.m_237115_("screen.ffrpg.classified.body.2"), x + 34, dossierY + 128, w - 92, 3, withAlpha(-14657, alpha));

        int footerY = y + h - 58;
        g.m_280509_(x + 18, footerY, x + w - 18, footerY + 38, withAlpha(-15071994, alpha));
        g.m_280509_(x + 18, footerY + 36, x + w - 18, footerY + 38, withAlpha(-39076, alpha));
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.classified.admin_hint"), x + 34, footerY + 14, withAlpha(-28280, alpha), false);
    }

    /**
     * Rows are h + 6 apart. Widths step down by 72 px in a repeating 3-row cycle. With w = 320:
     * 320, 248, 176, 320, 248. The floor of 34 keeps a narrow base width from going negative. For
     * example, w = 72 gives 72, 34, 34.
     */
    private void drawRedactionBars(GuiGraphics g, int x, int y, int w, int h, int rows, int alpha) {
        for (int i = 0; i < rows; i++) {
            int rowY = y + i * (h + 6);
            int rowW = Math.max(34, w - (i % 3) * 72);
            g.m_280509_(x, rowY, x + rowW, rowY + h, withAlpha(-16579836, alpha));
            // A 1 px strip along the top edge of each bar, drawn in a second colour.
            g.m_280509_(x, rowY, x + rowW, rowY + 1, withAlpha(-12711925, alpha));
        }
    }

    /**
     * The chip colour shows whether the inspected class is the player's current class.
     */
    private void renderClassInspection(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int mx, int my, int alpha) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(-384755675, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(-18324, alpha));
        drawClassIcon(g, selected.id(), x + 22, y + 28, 78);
        int tx = x + 124;
        g.m_280614_(this.f_96547_, Component.m_237115_(selected.displayKey()).m_130940_(ChatFormatting.BOLD), tx, y + 24, withAlpha(-10538, alpha), false);
        g.m_280614_(this.f_96547_, Component.m_237115_(selected.shortRoleKey()), tx, y + 42, withAlpha(-1512462, alpha), false);
        
        drawChip(g, statusText(selected), tx, y + 62, selected.id().equals(ClientRPGData.classId) ? -6946892 : -6964993, alpha);
        
        int loreX = tx;
        int loreY = y + 82;
        int loreW = w - 146;
        int loreH = 58;
        boolean guide = hasClassGuide(selected.id());
        // When a guide exists, 34 px is reserved on the right of the lore box. The 22 px info
        // button sits 30 px in from the box edge, so it needs that space kept clear of the text.
        renderLoreBox(g, Component.m_237115_(selected.loreKey()), loreX, loreY, loreW, loreH, alpha, guide ? 34 : 0);
        if (guide) {
            drawInfoButton(g, loreX + loreW - 30, loreY + 6, 22, 22, selected.id(), mx, my, alpha);
        }
        renderInlineClassState(g, x + 22, y + 146, w - 44, 16, alpha);
        renderStats(g, selected, x + 22, y + 168, w - 44, alpha);
    }

    /**
     * Draws the local player's model wearing the selected class's preview gear. Below it is a row
     * of up to four armor icons with item tooltips.
     */
    private void renderMannequin(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int mx, int my, int alpha) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(-384755675, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(-6964993, alpha));
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.preview.title").m_130940_(ChatFormatting.BOLD), x + 14, y + 12, withAlpha(-18324, alpha), false);
        int modelX = x + w / 2;
        int modelBaseY = y + h - 66;
        int modelBoxX = x + 10;
        int modelBoxY = y + 28;
        int modelBoxW = w - 20;
        int modelBoxH = h - 76;
        g.m_280509_(modelBoxX, modelBoxY, modelBoxX + modelBoxW, modelBoxY + modelBoxH, withAlpha(-1726998492, alpha));
        g.m_280509_(modelBoxX, modelBoxY + modelBoxH - 1, modelBoxX + modelBoxW, modelBoxY + modelBoxH, withAlpha(1144741008, alpha));
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // Temporarily dress the local player in the preview gear, then restore the real equipment.
            List<ItemStack> armor = mc.f_91074_.m_150109_().f_35975_;
            // Snapshots are taken before the try, so the finally block always has something to
            // restore. Armor slots 0-3 are boots, legs, chest and helmet, matching the restore
            // order below.
            ItemStack oldBoots = armor.get(0).m_41777_();
            ItemStack oldLegs = armor.get(1).m_41777_();
            ItemStack oldChest = armor.get(2).m_41777_();
            ItemStack oldHelm = armor.get(3).m_41777_();
            ItemStack oldMain = mc.f_91074_.m_21205_().m_41777_();
            ItemStack oldOff = mc.f_91074_.m_21206_().m_41777_();
            try {
                applyPreviewArmor(armor, selected);
                // Both hands are emptied so the preview shows only the class armor, not whatever
                // the player is holding.
                mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                mc.f_91074_.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
                enableVirtualScissor(g, modelBoxX, modelBoxY, modelBoxW, modelBoxH);
                // Look offsets are measured from the model's centre and from a point 42 px below
                // the box top, so the model turns toward the cursor.
                InventoryScreen.m_274545_(g, modelX, modelBaseY, 40, modelX - mx, modelBoxY + 42 - my, mc.f_91074_);
                g.m_280618_();
            } finally {
                armor.set(0, oldBoots);
                armor.set(1, oldLegs);
                armor.set(2, oldChest);
                armor.set(3, oldHelm);
                mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, oldMain);
                mc.f_91074_.m_21008_(InteractionHand.OFF_HAND, oldOff);
            }
        }
        int iy = y + h - 42;
        List<ItemStack> stacks = armorStacks(selected);
        int iconGap = 46;
        // Centres up to four 32 px slots with 10 px gaps. Four stacks take 4*32 + 3*10 = 158 px,
        // so startX = x + (w - 158) / 2. For zero stacks the max(0, ...) keeps the gap count from
        // going to -1.
        int startX = x + (w - (Math.min(stacks.size(), 4) * 32 + Math.max(0, Math.min(stacks.size(), 4) - 1) * 10)) / 2;
        // The step of 42 (32 + 10) matches the width used for centring. Stacks past the fourth are
        // never shown.
        for (int i = 0; i < stacks.size() && i < 4; i++) {
            int ix = startX + i * 42;
            g.m_280509_(ix, iy, ix + 32, iy + 32, withAlpha(-1441522646, alpha));
            g.m_280509_(ix, iy + 30, ix + 32, iy + 32, withAlpha(-1991877508, alpha));
            // An empty stack still gets its slot background but no item and no tooltip.
            if (!stacks.get(i).m_41619_()) {
                g.m_280480_(stacks.get(i), ix + 8, iy + 8);
                if (inside(mx, my, ix, iy, 32, 32)) {
                    g.m_280153_(this.f_96547_, stacks.get(i), mx, my);
                }
            }
        }
    }

    private void renderPassiveCards(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int alpha) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(-384755675, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(-6946892, alpha));
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.section.passives").m_130940_(ChatFormatting.BOLD), x + 14, y + 14, withAlpha(-18324, alpha), false);
        int py = y + 40;
        int cardH = 44;
        int gap = 8;
        // Cards are 52 px apart (44 high plus an 8 px gap). Each card's full area shows the
        // tooltip for that passive's index.
        for (int i = 0; i < selected.passiveKeys().size(); i++) {
            // Card 0 and card 2 get their own accent colours; every other index uses the default.
            int accent = i == 0 ? -6946892 : i == 2 ? -39076 : -18324;
            g.m_280509_(x + 14, py, x + w - 14, py + cardH, withAlpha(-854780896, alpha));
            g.m_280509_(x + 14, py, x + 18, py + cardH, withAlpha(accent, alpha));
            Component passive = Component.m_237115_(selected.passiveKeys().get(i));
            renderWrapped(g, passive, x + 28, py + 7, w - 52, 2, withAlpha(-1512462, alpha));
            registerTextHoverTooltip(passiveHoverTooltip(selected, i), x + 14, py, w - 28, cardH);
            py += cardH + gap;
        }
    }

    private void renderUltimateCard(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int alpha) {
        int ultPulse = pulse(18, 12, 1350L);
        g.m_280509_(x, y, x + w, y + h, withAlpha(-300675044, alpha));
        if (ultPulse > 0) {
            // The pulse overlay's alpha is capped at the panel alpha, so while the screen fades it
            // never shows through more strongly than the panel. The RGB is ORed under the alpha
            // byte.
            g.m_280509_(x, y, x + w, y + h, (Math.min(alpha, ultPulse) << 24) | 0x3a1638);
        }
        g.m_280509_(x, y, x + w, y + 2, withAlpha(-18324, alpha));
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.section.ultimate").m_130940_(ChatFormatting.BOLD), x + 16, y + 14, withAlpha(-18324, alpha), false);
        g.m_280614_(this.f_96547_, Component.m_237115_(selected.ultimateKey()).m_130940_(ChatFormatting.BOLD), x + 16, y + 36, withAlpha(-11121, alpha), false);
        boolean currentClass = selected.id().equals(ClientRPGData.classId);
        int descX = x + 16;
        int descY = y + 58;
        int descW = w - 40;
        // The current class needs 38 px at the bottom for the ready/charging label and the charge
        // bar. Other classes need only 28 px, for the preview-only line.
        int descBottom = currentClass ? y + h - 38 : y + h - 28;
        // Never smaller than 28 px, even on a very short card.
        int descH = Math.max(28, descBottom - descY);
        Component description = Component.m_237115_(selected.ultimateDescriptionKey());
        ultimateScroll = clamp(ultimateScroll, 0, maxWrappedScroll(description, descW, descH));
        renderScrollableWrapped(g, description, descX, descY, descW, descH, ultimateScroll, withAlpha(-8794, alpha));
        registerTextHoverTooltip(ultimateHoverTooltip(selected), descX, descY, descW, descH);
        int max = maxWrappedScroll(description, descW, descH);
        // The scroll bar appears only when the wrapped text overflows the description box.
        if (max > 0) {
            drawScrollBar(g, x + w - 10, descY, descH, ultimateScroll, max, alpha);
        }
        int barY = y + h - 18;
        if (currentClass) {
            g.m_280614_(this.f_96547_, ultimateReady() ? Component.m_237115_("screen.ffrpg.ultimate.ready") : Component.m_237115_("screen.ffrpg.ultimate.charging"), x + 16, barY - 16, withAlpha(ultimateReady() ? -18324 : -6510665, alpha), false);
            g.m_280509_(x + 16, barY, x + w - 16, barY + 7, withAlpha(-14538442, alpha));
            // The bar's inner track runs from x + 17 to x + w - 17, which is w - 34 wide. With w =
            // 300 and a charge of 0.5, fill = 133 px.
            int fill = (int) ((w - 34) * ultimateCharge(selected));
            g.m_280509_(x + 17, barY + 1, x + 17 + fill, barY + 6, withAlpha(ultimateReady() ? -18324 : -6964993, alpha));
        } else {
            g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.ultimate.preview_only"), x + 16, y + h - 18, withAlpha(-6510665, alpha), false);
        }
    }
}
