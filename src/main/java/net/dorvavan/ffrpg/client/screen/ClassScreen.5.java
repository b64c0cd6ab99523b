package net.dorvavan.ffrpg.client.screen;

import net.dorvavan.ffrpg.client.ClientRPGData;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.dorvavan.ffrpg.common.classsystem.RPGClasses;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ClassScreen extends Screen {
    private int selectedSkillIndex = 0;
    private int skillScroll = 0;
    private boolean masteryFullRecord = false;
    private long skillSelectedAtMs;


    /**
     * The bottom 3 px strip carries the accent: gold when the class can be selected, grey
     * otherwise. Hover only changes the fill while selection is possible.
     */
    private void renderSelectionButton(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int mx, int my, int alpha) {
        boolean canSelect = canClientSelectClass(selected);
        boolean hover = inside(mx, my, x, y, w, h);

        int bg = canSelect
                ? (hover ? 0xFF334057 : 0xFF253044)
                : 0xFF252833;
        g.m_280509_(x, y, x + w, y + h, withAlpha(bg, alpha));
        g.m_280509_(x, y + h - 3, x + w, y + h, withAlpha(canSelect ? 0xFFFFB86C : 0xFF9CA7B7, alpha));

        g.m_280653_(this.f_96547_, selectButtonText(selected), x + w / 2, y + 10, withAlpha(canSelect ? 0xFFFFE5C4 : 0xFFAEB3C0, alpha));
    }

    /**
     * Same content as the inline strip, but with a 4 px accent bar and wider padding.
     */
    private void renderMiniClassState(GuiGraphics g, int x, int y, int w, int h, int alpha) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xAA0B1018, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(0xFF95B8FF, alpha));
        g.m_280614_(this.f_96547_, Component.m_237110_("screen.ffrpg.class_state", ClientRPGData.fieldStudyExp, ClientRPGData.classMasteryRank, ClientRPGData.rebirths), x + 12, y + 8, withAlpha(0xFFC8D6EF, alpha), false);
    }

    private void renderInlineClassState(GuiGraphics g, int x, int y, int w, int h, int alpha) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(0x99101824, alpha));
        g.m_280509_(x, y, x + 3, y + h, withAlpha(0xFF95B8FF, alpha));
        g.m_280614_(this.f_96547_, Component.m_237110_("screen.ffrpg.class_state", ClientRPGData.fieldStudyExp, ClientRPGData.classMasteryRank, ClientRPGData.rebirths), x + 10, y + 4, withAlpha(0xFFC8D6EF, alpha), false);
    }

    private void renderSkills(GuiGraphics g, int mx, int my, int slideY, int alpha) {
        int y = 156 + slideY;
        renderClassRoster(g, 44, y, 286, 520, mx, my, alpha);

        // Use the roster-selected class, not only the already-assigned class.
        RPGClassDefinition selected = selectedClass();
        // With no roster selection only the roster is drawn.
        if (selected == null) return;

        drawPanel(g, 350, y, 886, 520, 0xF00B111C, 0xFF95B8FF, alpha);
        g.m_280614_(this.f_96547_, Component.m_237110_("screen.ffrpg.skill.title", Component.m_237115_(selected.displayKey())).m_130940_(ChatFormatting.BOLD), 374, y + 24, withAlpha(0xFFFFE5C4, alpha), false);
        g.m_280614_(this.f_96547_, Component.m_237110_("screen.ffrpg.skill.points", ClientRPGData.classSkillPoints, ClientRPGData.classMasteryRank), 374, y + 42, withAlpha(0xFF9EB7DC, alpha), false);

        renderBranchingTree(g, selected, 374, y + 78, 510, 410, mx, my, alpha);
        renderSkillDetailPanel(g, selected, 908, y + 28, 294, 458, mx, my, alpha);
    }

    private void renderBranchingTree(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int mx, int my, int alpha) {
        // Skill branch maps render connectors under cards inside a clipped tree viewport.
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xB50A0F18, alpha));
        g.m_280509_(x, y, x + 3, y + h, withAlpha(0xFF95B8FF, alpha));

        int nodeW = 188;
        int nodeH = 56;
        int rowGap = 76;
        int count = selected.skillKeys().size();

        enableVirtualScissor(g, x, y, w, h);
        // This class draws a spine-and-branch layout instead of per-node parent connectors.
        if ("apostle_of_mordred".equals(selected.id())) {
            drawApostleConnectors(g, x, y, w, nodeW, nodeH, rowGap, count, alpha);
        } else {
            for (int i = 1; i < count; i++) {
                // A negative parent index means the node has no incoming connector.
                int parent = drawParentIndex(selected.id(), i);
                if (parent < 0) continue;
                int x1 = skillNodeX(parent, x, w, nodeW, count) + nodeW / 2;
                // Connectors run from the parent card's bottom centre to the child card's top
                // centre. Both ends are shifted by the same scroll offset.
                int y1 = skillNodeY(parent, y, rowGap, count) + nodeH - skillScroll;
                int x2 = skillNodeX(i, x, w, nodeW, count) + nodeW / 2;
                int y2 = skillNodeY(i, y, rowGap, count) - skillScroll;
                // Connectors are skipped once they are more than 30 px outside the viewport. This
                // lets lines that partly cross the edge still be drawn and clipped.
                if (y1 >= y - 30 && y2 <= y + h + 30) drawConnector(g, x1, y1, x2, y2, alpha);

                // Node 3 also gets a second connector from node 2, on top of the one from its own
                // parent index. This only happens when at least four skills exist. The bottom-edge
                // check reuses y2 from node 3.
                if (i == 3 && count > 3) {
                    int sx = skillNodeX(2, x, w, nodeW, count) + nodeW / 2;
                    int sy = skillNodeY(2, y, rowGap, count) + nodeH - skillScroll;
                    if (sy >= y - 30 && y2 <= y + h + 30) drawConnector(g, sx, sy, x2, y2, alpha);
                }
            }
        }

        for (int i = 0; i < count; i++) {
            int nx = skillNodeX(i, x, w, nodeW, count);
            int ny = skillNodeY(i, y, rowGap, count) - skillScroll;
            // Cards wholly above or below the viewport are skipped. Cards that partly overlap it
            // are drawn and clipped.
            if (ny + nodeH < y || ny > y + h) continue;
            boolean hover = inside(mx, my, nx, ny, nodeW, nodeH);
            // The selected card slides left by up to 14 px as the 240 ms ease runs from its
            // selection time; all other cards stay at their layout x. Only the drawn position
            // moves, so hover and the tooltip keep using the unshifted x.
            int drawX = nx - (selectedSkillIndex == i ? (int) (14.0F * ease(msSince(skillSelectedAtMs), 240L)) : 0);
            renderSkillNode(g, selected, i, drawX, ny, nodeW, nodeH, hover, alpha);
        }
        // Ends the clipping started above. The scroll bar and branch banner below are drawn
        // unclipped.
        g.m_280618_();

        // The scroll bar appears only when the tree is taller than the viewport.
        int max = maxSkillScroll(selected, h);
        if (max > 0) drawScrollBar(g, x + w - 8, y + 8, h - 16, skillScroll, max, alpha);

        // The branch banner sits in the bottom 48 px of the tree area, over any cards there.
        if (RPGClasses.hasBranches(selected.id())) {
            g.m_280509_(x + 44, y + h - 48, x + w - 44, y + h - 12, withAlpha(0xAA261B10, alpha));
            g.m_280509_(x + 44, y + h - 48, x + 48, y + h - 12, withAlpha(0xFFFFB86C, alpha));
            g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.branch.available.title").m_130940_(ChatFormatting.BOLD), x + 58, y + h - 40, withAlpha(0xFFFFB86C, alpha), false);
            g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.branch.available.desc"), x + 58, y + h - 26, withAlpha(0xFFFFD7A8, alpha), false);
        }
    }

    /**
     * Apostle layout: a centre spine runs from the root's bottom to the final node's top. Branch
     * stubs run out to nodes 1..8, and the final node has its own connector. The spine is clamped
     * to the tree top and to y + 420. The cull band is fixed at 430 px below y rather than taken
     * from the viewport height.
     */
    private void drawApostleConnectors(GuiGraphics g, int x, int y, int w, int nodeW, int nodeH, int rowGap, int count, int alpha) {
        int spineX = x + w / 2;
        int rootY = skillNodeY(0, y, rowGap, count) + nodeH - skillScroll;
        int finalY = skillNodeY(count - 1, y, rowGap, count) - skillScroll;
        g.m_280509_(spineX - 1, Math.max(y, rootY), spineX + 1, Math.min(y + 420, finalY), withAlpha(0x774C5E7A, alpha));

        // The stubs cover at most nodes 1 to 8. The root and the final node never get a stub.
        for (int i = 1; i <= 8 && i < count - 1; i++) {
            int nx = skillNodeX(i, x, w, nodeW, count) + nodeW / 2;
            int ny = skillNodeY(i, y, rowGap, count) + nodeH / 2 - skillScroll;
            if (ny < y - 30 || ny > y + 430) continue;
            g.m_280509_(Math.min(spineX, nx), ny - 1, Math.max(spineX, nx) + 1, ny + 1, withAlpha(0x774C5E7A, alpha));
        }

        int fx = skillNodeX(count - 1, x, w, nodeW, count) + nodeW / 2;
        if (finalY >= y - 30 && finalY <= y + 430) {
            // The final connector starts 36 px above the final card's top, on the spine.
            drawConnector(g, spineX, finalY - 36, fx, finalY, alpha);
        }
    }

    private void renderSkillNode(GuiGraphics g, RPGClassDefinition selected, int index, int x, int y, int w, int h, boolean hover, int alpha) {
        // Skill tree cards use FF-style panels and connector colors.
        // Active = green, pending = gold.
        boolean chosen = selectedSkillIndex == index;
        boolean finalNode = index == selected.skillKeys().size() - 1;
        boolean unlocked = ClientRPGData.isSkillUnlocked(selected.id(), index);
        boolean canUnlock = canClientUnlock(selected, index);
        // Border priority: unlocked, then unlockable, then final node, then selected, then
        // default.
        int border = unlocked ? 0xFF95FFB4 : canUnlock ? 0xFFFFB86C : finalNode ? 0xFFDCA0FF : chosen ? 0xFF95B8FF : 0xFF54647D;
        // Background priority differs from the border: selected wins over hover, then unlocked,
        // then final node.
        int bg = chosen ? 0xFF23324B : hover ? 0xFF1A2538 : unlocked ? 0xE0172B24 : finalNode ? 0xE026152F : 0xE0121A28;

        g.m_280509_(x - 2, y - 2, x + w + 2, y + h + 2, withAlpha(border, alpha));
        g.m_280509_(x, y, x + w, y + h, withAlpha(bg, alpha));
        g.m_280509_(x, y, x + 5, y + h, withAlpha(border, alpha));

        drawSkillIcon(g, selected, index, x + 12, y + 13, 24, alpha);
        // Every non-final index needs its own "screen.ffrpg.skill.type.<index>" translation key.
        // The last index always uses the ".final" key.
        Component nodeType = finalNode ? Component.m_237115_("screen.ffrpg.skill.type.final") : Component.m_237115_("screen.ffrpg.skill.type." + index);
        g.m_280614_(this.f_96547_, nodeType, x + 44, y + 7, withAlpha(border, alpha), false);
        renderWrapped(g, Component.m_237115_(selected.skillKeys().get(index)), x + 44, y + 22, w - 52, 2, withAlpha(0xFFE8EBF2, alpha));

        if (unlocked) g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.skill.unlocked_short"), x + w - 46, y + 7, withAlpha(0xFF95FFB4, alpha), false);
        // The tooltip area is the undisplaced card rect, registered on every render.
        registerTextHoverTooltip(skillHoverTooltip(selected, index), x, y, w, h);
    }

    private void renderSkillDetailPanel(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int mx, int my, int alpha) {
        // Slide-in over 260 ms since the last selection: as t goes from 0 to 1 the panel moves
        // from 26 px right to its place and fades in. For example, t = 0.5 gives a 13 px offset
        // and half the alpha.
        float t = ease(msSince(skillSelectedAtMs), 260L);
        int slide = (int) ((1.0F - t) * 26.0F);
        int a = (int) (alpha * t);
        g.m_280509_(x + slide, y, x + w + slide, y + h, withAlpha(0xE9111825, a));
        g.m_280509_(x + slide, y, x + 4 + slide, y + h, withAlpha(0xFFFFB86C, a));

        // Clamps an index left over from another class into [0, size - 1]. With an empty skill
        // list the clamp yields 0, so get(0) below needs at least one skill.
        int index = Math.max(0, Math.min(selectedSkillIndex, selected.skillKeys().size() - 1));
        boolean unlocked = ClientRPGData.isSkillUnlocked(selected.id(), index);
        boolean canUnlock = canClientUnlock(selected, index);
        int cost = PlayerClassData.skillCost(selected.id(), index);
        int xpCost = PlayerClassData.skillExperienceCost(selected.id(), index);
        // The doomed class always shows a mastery requirement of 0 instead of the per-index value.
        int req = "doomed".equals(selected.id()) ? 0 : PlayerClassData.masteryRequirement(index);

        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.skill.detail.title").m_130940_(ChatFormatting.BOLD), x + 18 + slide, y + 18, withAlpha(0xFFFFB86C, a), false);
        String skillKey = selected.skillKeys().get(index);
        Component skillName = Component.m_237115_(skillKey);
        Component skillDescription = Component.m_237115_(skillKey + ".desc");
        renderWrapped(g, skillName.m_6881_().m_130940_(ChatFormatting.BOLD), x + 18 + slide, y + 52, w - 36, 2, withAlpha(0xFFFFE5C4, a));
        renderStructuredDescription(g, skillDescription, x + 18 + slide, y + 82, w - 36, 14, withAlpha(0xFFDDE5F2, a), skillHoverTooltip(selected, index));

        int infoY = y + h - 176;
        g.m_280509_(x + 18 + slide, infoY, x + w - 18 + slide, infoY + 96, withAlpha(0xAA0B1018, a));
        g.m_280509_(x + 18 + slide, infoY, x + 22 + slide, infoY + 96, withAlpha(0xFF95B8FF, a));
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.skill.requirement"), x + 32 + slide, infoY + 10, withAlpha(0xFF9EB7DC, a), false);
        renderWrapped(g, Component.m_237110_("screen.ffrpg.skill.requirement.mastery", req), x + 32 + slide, infoY + 26, w - 64, 1, withAlpha(0xFFE8EBF2, a));
        renderWrapped(g, Component.m_237110_("screen.ffrpg.skill.cost", cost), x + 32 + slide, infoY + 42, w - 64, 1, withAlpha(0xFFE8EBF2, a));
        // In creative the XP line shows no count. The colour below still comes from
        // clientHasSkillExperience.
        String xpLine = clientIgnoresSkillExperienceCost()
                ? "Minecraft XP: creative"
                : "Minecraft XP: " + clientExperiencePoints() + "/" + xpCost;
        renderWrapped(g, Component.m_237113_(xpLine), x + 32 + slide, infoY + 58, w - 64, 1, withAlpha(clientHasSkillExperience(xpCost) ? 0xFF95FFB4 : 0xFFFFB86C, a));
        renderWrapped(g, Component.m_237110_("screen.ffrpg.skill.state", unlocked ? Component.m_237115_("screen.ffrpg.skill.state.unlocked") : canUnlock ? Component.m_237115_("screen.ffrpg.skill.state.available") : Component.m_237115_("screen.ffrpg.skill.state.locked")), x + 32 + slide, infoY + 74, w - 64, 2, withAlpha(unlocked ? 0xFF95FFB4 : canUnlock ? 0xFFFFB86C : 0xFF9CA7B7, a));

        int by = y + h - 58;
        int buttonColor = unlocked ? 0xDD173022 : canUnlock ? 0xDD243550 : 0xDD252833;
        g.m_280509_(x + 18 + slide, by, x + w - 18 + slide, by + 36, withAlpha(buttonColor, a));
        g.m_280509_(x + 18 + slide, by + 34, x + w - 18 + slide, by + 36, withAlpha(unlocked ? 0xFF95FFB4 : canUnlock ? 0xFFFFB86C : 0xFF9CA7B7, a));
        Component label = unlocked ? Component.m_237115_("screen.ffrpg.skill.unlocked") : canUnlock ? Component.m_237115_("screen.ffrpg.skill.unlock") : Component.m_237115_("screen.ffrpg.skill.locked");
        g.m_280653_(this.f_96547_, label, x + w / 2 + slide, by + 13, withAlpha(unlocked ? 0xFF95FFB4 : canUnlock ? 0xFFFFE5C4 : 0xFFAEB3C0, a));
    }

    private void renderMastery(GuiGraphics g, int mx, int my, int slideY, int alpha) {
        int y = 156 + slideY;
        RPGClassDefinition selected = activeClassDefinition();
        // Without a definition the class id comes straight from the client data, so the doomed
        // check and the requirement lookups still work.
        String classId = selected == null ? ClientRPGData.classId : selected.id();

        // Doomed keeps its distinct countdown-card treatment.
        if ("doomed".equals(classId)) {
            renderDoomedCountdown(g, mx, my, slideY, alpha);
            return;
        }

        // The mastery tab is a compact advancement dashboard.
        drawPanel(g, 44, y, 1192, 520, 0xF00B111C, 0xFFDCA0FF, alpha);
        g.m_280614_(this.f_96547_, Component.m_237113_("Class Mastery").m_130940_(ChatFormatting.BOLD), 72, y + 26, withAlpha(0xFFFFE5C4, alpha), false);
        g.m_280614_(this.f_96547_, selected == null ? Component.m_237119_() : Component.m_237115_(selected.displayKey()), 260, y + 26, withAlpha(0xFFFFB86C, alpha), false);
        renderWrappedClamped(g, Component.m_237113_("The next step stays in the center. Detailed records are optional so this screen is easier to read."), 72, y + 48, 920, 2, withAlpha(0xFFB8C4D8, alpha));

        int toggleX = 1018;
        int toggleY = y + 26;
        // The toggle label names the view it switches to, not the current one.
        drawActionButtonBlock(g, toggleX, toggleY, 134, 24, 0xFF95B8FF, true, inside(mx, my, toggleX, toggleY, 134, 24), masteryFullRecord ? "Guided View" : "Full Record", alpha);

        // Ranks stop at 7: rank 6 gives next rank 7, and rank 7 stays 7 with masteryCapped set.
        // Requirement lookups at the cap therefore repeat rank 7's values.
        int nextRank = Math.min(7, ClientRPGData.classMasteryRank + 1);
        boolean masteryCapped = ClientRPGData.classMasteryRank >= 7;
        int scoreReq = PlayerClassData.masteryScoreRequirement(nextRank);
        int featReq = PlayerClassData.masteryFeatRequirement(nextRank);
        // Each set bit in the mask counts as one completed feat. For example, mask 0b1011 gives 3.
        int featCount = Integer.bitCount(ClientRPGData.masteryFeatMask);
        int skillReq = PlayerClassData.masterySkillUnlockRequirement(classId, nextRank);
        int unlocked = activeUnlockedSkillCount();
        int proofReq = PlayerClassData.masteryObjectiveRequirement(nextRank);
        int proofCount = clientMasteryActivityTotal();
        int primaryObjective = PlayerClassData.primaryMasteryObjectiveForClass(classId);
        int primaryProofReq = PlayerClassData.masteryPrimaryObjectiveRequirement(nextRank);
        int primaryProofCount = clientMasteryObjectiveCount(primaryObjective);
        String blockReason = clientMasteryBlockReason();
        int action = clientMasteryPrimaryActionType();
        String nowTitle = clientMasteryHeroTitle(classId, nextRank, masteryCapped, action);
        String nowText = clientMasteryHeroBody(classId, action, blockReason);
        String rewardTitle = masteryCapped ? "Apex complete" : "Stage " + nextRank + " \u2014 " + PlayerClassData.masteryRankTitle(classId, nextRank);
        String rewardLine = masteryCapped ? "Limit Break is the next ceiling." : PlayerClassData.masteryRankRewardLine(classId, nextRank);

        int railY = y + 82;
        renderMasteryStageGoalCards(g, 72, railY, 1080, 70, classId, nextRank, alpha);

        // Staged layout: NOW answers what to do; requirements answer why it is blocked;
        // the lower panels hold optional details.
        int heroY = y + 166;
        int heroX = 72;
        int heroW = 1080;
        int heroH = 190;

        // Sections open in a staggered order (1 for the hero, 3 for the lower panels). Each fades
        // with its own progress and drops in from 10 or 12 px lower.
        float heroAnim = stagedTabOpen(1);
        int heroAlpha = (int) (alpha * heroAnim);
        int hy = heroY + (int) ((1.0F - heroAnim) * 10.0F);
        // A non-negative action means a step can be taken now. That switches the accent from blue
        // to gold, and action 2 gives the button a purple accent.
        drawSectionBlock(g, heroX, hy, heroW, heroH, action >= 0 ? 0xFFFFB86C : 0xFF95B8FF, heroAlpha);
        g.m_280614_(this.f_96547_, Component.m_237113_("NOW").m_130940_(ChatFormatting.BOLD), heroX + 22, hy + 18, withAlpha(action >= 0 ? 0xFFFFB86C : 0xFF95B8FF, heroAlpha), false);
        renderWrappedClamped(g, Component.m_237113_(nowTitle), heroX + 22, hy + 38, 330, 2, withAlpha(0xFFFFE5C4, heroAlpha));
        renderWrappedClamped(g, Component.m_237113_(nowText), heroX + 22, hy + 72, 330, 3, withAlpha(0xFFE8EBF2, heroAlpha));
        int ctaX = heroX + 22;
        int ctaY = hy + 144;
        int ctaW = 308;
        boolean canAct = action >= 0;
        drawActionButtonBlock(g, ctaX, ctaY, ctaW, 34, action == 2 ? 0xFFDCA0FF : 0xFFFFB86C, canAct, inside(mx, my, ctaX, ctaY, ctaW, 34), clientMasteryPrimaryActionLabel(action, nextRank), heroAlpha);

        int progressX = heroX + 382;
        g.m_280614_(this.f_96547_, Component.m_237113_("REQUIREMENTS FOR THIS STEP").m_130940_(ChatFormatting.BOLD), progressX, hy + 18, withAlpha(0xFF95B8FF, heroAlpha), false);
        renderWrappedClamped(g, Component.m_237113_(blockReason.isEmpty() ? "All gates for this step are satisfied." : blockReason), progressX, hy + 38, 342, 2, withAlpha(blockReason.isEmpty() ? 0xFF95FFB4 : 0xFFFFC680, heroAlpha));
        // Requirements are passed as at least 1, so a line never receives a zero total. The reward
        // summary further down prints the raw values, so a requirement of 0 reads "x/0" there.
        drawRequirementLine(g, "Score", ClientRPGData.masteryScore, Math.max(1, scoreReq), progressX, hy + 76, 156, heroAlpha);
        drawRequirementLine(g, "Feats", featCount, Math.max(1, featReq), progressX + 176, hy + 76, 156, heroAlpha);
        drawRequirementLine(g, "Skills", unlocked, Math.max(1, skillReq), progressX, hy + 114, 156, heroAlpha);
        drawRequirementLine(g, "Proof", proofCount, Math.max(1, proofReq), progressX + 176, hy + 114, 156, heroAlpha);
        drawRequirementLine(g, PlayerClassData.masteryObjectiveLabel(primaryObjective), primaryProofCount, Math.max(1, primaryProofReq), progressX, hy + 152, 156, heroAlpha);

        int rewardX = heroX + 760;
        g.m_280614_(this.f_96547_, Component.m_237113_("NEXT REWARD").m_130940_(ChatFormatting.BOLD), rewardX, hy + 18, withAlpha(0xFFFFB86C, heroAlpha), false);
        renderWrappedClamped(g, Component.m_237113_(rewardTitle), rewardX, hy + 38, 280, 2, withAlpha(0xFFFFE5C4, heroAlpha));
        renderWrappedClamped(g, Component.m_237113_(rewardLine), rewardX, hy + 72, 280, 4, withAlpha(0xFFE8EBF2, heroAlpha));
        renderWrappedClamped(g, Component.m_237113_("Skills " + unlocked + "/" + skillReq + " \u2022 Feats " + featCount + "/" + featReq), rewardX, hy + 144, 280, 2, withAlpha(0xFFB8C4D8, heroAlpha));

        float lowerAnim = stagedTabOpen(3);
        int lowerAlpha = (int) (alpha * lowerAnim);
        int lowerY = y + 356 + (int) ((1.0F - lowerAnim) * 12.0F);
        int lowerH = 148;
        // The full record swaps the hint block for three detail panels that share the same lower
        // band.
        if (masteryFullRecord) {
            renderMasteryTrialPanel(g, selected, 72, lowerY, 330, lowerH, mx, my, lowerAlpha);
            renderMasteryFeatChecklist(g, selected, 422, lowerY, 336, lowerH, mx, my, lowerAlpha);
            renderMasteryActivityPanel(g, 778, lowerY, 374, lowerH, lowerAlpha);
        } else {
            drawSectionBlock(g, 72, lowerY, 1080, 104, 0xFF95B8FF, lowerAlpha);
            g.m_280614_(this.f_96547_, Component.m_237113_("Need details?").m_130940_(ChatFormatting.BOLD), 94, lowerY + 16, withAlpha(0xFF95B8FF, lowerAlpha), false);
            renderWrappedClamped(g, Component.m_237113_("Use the top-right Full Record toggle to reopen feats, action history, and trial controls."), 94, lowerY + 40, 960, 3, withAlpha(0xFFB8C4D8, lowerAlpha));
        }
    }
}
