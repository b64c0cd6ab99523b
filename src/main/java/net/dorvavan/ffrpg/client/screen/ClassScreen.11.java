package net.dorvavan.ffrpg.client.screen;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorvavan.ffrpg.client.ClientRPGData;
import net.dorvavan.ffrpg.common.ModSounds;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.dorvavan.ffrpg.common.classsystem.RPGClasses;
import net.dorvavan.ffrpg.common.network.C2SLimitBreakPacket;
import net.dorvavan.ffrpg.common.network.C2SRebirthClassPacket;
import net.dorvavan.ffrpg.common.network.C2SRenouncePathPacket;
import net.dorvavan.ffrpg.common.network.C2SSelectClassPacket;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

public class ClassScreen extends Screen {

    /**
     * Static, so a dismissed warning stays dismissed when this screen is closed and reopened,
     * until the client process ends. Entries are class ids, and only the middle warning button
     * adds them.
     */
    private static final Set<String> sensitiveWarningDismissedForSession = new HashSet<>();

    private int selectedTab = 0;
    private String selectedClassId = "knight";
    private int selectedSkillIndex = 0;

    private int classScroll = 0;
    private int loreScroll = 0;
    private int ultimateScroll = 0;
    private int skillScroll = 0;

    private int attributePanel = 0;
    private int archiveScroll = 0;
    private int masteryFeatScroll = 0;
    private final Set<String> collapsedBranches = new HashSet<>();
    private boolean masteryFullRecord = false;
    private boolean classGuideOpen = false;
    private int classGuideScroll = 0;
    private boolean sensitiveWarningOpen = false;
    private boolean pendingSensitiveGuide = false;
    private String pendingSensitiveClassId = "";
    private String pendingConfirmAction = "";
    private String pendingConfirmClassId = "";
    private long pendingConfirmOpenedAtMs = 0L;

    private long tabChangedAtMs;
    private long classSelectedAtMs;
    private long skillSelectedAtMs;

    /**
     * Unlocking is only offered for the player's current class and for a skill not yet unlocked.
     * The player also needs enough skill points and skill experience, the mastery rank, and the
     * prerequisites.
     */
    private boolean canClientUnlock(RPGClassDefinition selected, int index) {
        if (selected == null) return false;
        if (!selected.id().equals(ClientRPGData.classId)) return false;
        if (ClientRPGData.isSkillUnlocked(selected.id(), index)) return false;
        if (ClientRPGData.classSkillPoints < PlayerClassData.skillCost(selected.id(), index)) return false;
        if (!clientHasSkillExperience(PlayerClassData.skillExperienceCost(selected.id(), index))) return false;
        // The doomed class skips the mastery-rank requirement. Every other class needs the rank
        // returned by masteryRequirement(index).
        if (!"doomed".equals(selected.id()) && ClientRPGData.classMasteryRank < PlayerClassData.masteryRequirement(index)) return false;
        if (!clientPrerequisitesMet(selected.id(), index)) return false;
        return true;
    }

    /**
     * Index 0 never has a prerequisite. For apostle_of_mordred, skills 1 to 8 need only skill 0,
     * and skill 9 needs skill 0 plus at least three of skills 1 to 8. All other cases need the
     * skill at parentSkillIndex(index).
     */
    private boolean clientPrerequisitesMet(String classId, int index) {
        if (index <= 0) return true;
        if ("apostle_of_mordred".equals(classId)) {
            if (index >= 1 && index <= 8) return ClientRPGData.isSkillUnlocked(classId, 0);
            if (index == 9) {
                int scriptures = 0;
                for (int i = 1; i <= 8; i++) {
                    if (ClientRPGData.isSkillUnlocked(classId, i)) scriptures++;
                }
                return ClientRPGData.isSkillUnlocked(classId, 0) && scriptures >= 3;
            }
        }
        return ClientRPGData.isSkillUnlocked(classId, PlayerClassData.parentSkillIndex(index));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is handled here. Other buttons go straight to the base screen.
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);
        // All hit rectangles below are in virtual coordinates, not raw window pixels.
        int mx = toVirtualX(mouseX);
        int my = toVirtualY(mouseY);

        // Modal layers are checked in this order: confirmation, then the sensitive warning, then
        // the class guide. Each one takes every left click, so nothing underneath reacts while it
        // is open.
        if (confirmationOpen()) return handleConfirmationClick(mx, my);
        if (sensitiveWarningOpen) return handleSensitiveWarningClick(mx, my);
        if (classGuideOpen) {
            // Only the guide's close box or a click outside its panel closes it. Other clicks
            // inside the panel are swallowed.
            if (inside(mx, my, 1142, 56, 42, 42) || !inside(mx, my, 96, 56, 1088, 608)) {
                classGuideOpen = false;
                playSound(ModSounds.UI_TAB.get(), 0.82f);
            }
            return true;
        }
        if (handleGuideOpenClick(mx, my)) return true;
        if (handleTabClick(mx, my)) return true;
        if (selectedTab == 0 && handleProgressionJumpClick(mx, my)) return true;
        if ((selectedTab == 0 || selectedTab == 1) && handleClassClick(mx, my)) return true;
        if (selectedTab == 0 && handleClassSelectClick(mx, my)) return true;
        if (selectedTab == 1 && handleSkillClick(mx, my)) return true;
        if (selectedTab == 1 && handleSkillUnlockClick(mx, my)) return true;
        // On tab 2, a player whose current class is doomed has every click consumed here, before
        // the mastery handlers run.
        if (selectedTab == 2 && "doomed".equals(ClientRPGData.classId)) return true;
        if (selectedTab == 2 && handleMasteryTrialClick(mx, my)) return true;
        if (selectedTab == 2 && handleMasteryClick(mx, my)) return true;
        if (selectedTab == 3 && handleLimitBreakClick(mx, my)) return true;
        if (selectedTab == 3 && handleRebirthClick(mx, my)) return true;
        if (selectedTab == 5 && handleSystemClick(mx, my)) return true;
        if (selectedTab == 4 && handleAttributeClick(mx, my)) return true;

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int mx = toVirtualX(mouseX);
        int my = toVirtualY(mouseY);
        if (classGuideOpen) {
            // Positive delta (wheel up) lowers the offset. The step is 34 per notch and the offset
            // is clamped to 0..900.
            classGuideScroll = clamp(classGuideScroll - (int) (delta * 34.0), 0, 900);
            return true;
        }
        if ((selectedTab == 0 || selectedTab == 1) && inside(mx, my, 62, 206, 250, 454)) {
            int max = maxClassScroll(520);
            classScroll = clamp(classScroll - (int) (delta * 32.0), 0, max);
            return true;
        }
        if (selectedTab == 0 && inside(mx, my, 498, 262, 414, 58)) {
            RPGClassDefinition selected = selectedClass();
            if (selected != null) {
                loreScroll = clamp(loreScroll - (int) (delta * 20.0), 0,
                        maxWrappedScroll(Component.m_237115_(selected.loreKey()), 414, 58));
                return true;
            }
        }
        if (selectedTab == 0 && inside(mx, my, 832, 446, 348, 68)) {
            RPGClassDefinition selected = selectedClass();
            if (selected != null) {
                Component description = Component.m_237115_(selected.ultimateDescriptionKey());
                // The scroll limit uses a visible height of 58 when the previewed class is the
                // player's current class, and 68 otherwise.
                int descH = selected.id().equals(ClientRPGData.classId) ? 58 : 68;
                ultimateScroll = clamp(ultimateScroll - (int) (delta * 22.0), 0,
                        maxWrappedScroll(description, 348, descH));
                return true;
            }
        }
        if (selectedTab == 2 && masteryFullRecord && inside(mx, my, 422, 512, 336, 148)) {
            RPGClassDefinition selected = activeClassDefinition();
            String classId = selected == null ? ClientRPGData.classId : selected.id();
            int[] bits = PlayerClassData.masteryFeatDisplayBits(classId);
            int listH = 96;
            int rowH = Math.max(14, debugLineHeight() + 2);
            // Example: 10 feat rows at rowH 14 give 140 - 96 + 4 = 48 as the largest offset. When
            // the rows fit, the limit is 0.
            int max = Math.max(0, bits.length * rowH - listH + 4);
            masteryFeatScroll = clamp(masteryFeatScroll - (int) (delta * 24.0), 0, max);
            return true;
        }
        if (selectedTab == 4 && attributePanel > 0 && inside(mx, my, 420, 218, 780, 410)) {
            // Panel 1 scrolls the cycle entries; any other positive panel scrolls the archive
            // entries.
            List<String> entries = attributePanel == 1
                    ? ClientRPGData.fieldCycleEntries
                    : ClientRPGData.fieldArchiveEntries;
            archiveScroll = clamp(archiveScroll - (int) (delta * 30.0), 0, maxDiscoveryScroll(entries, 310));
            return true;
        }
        if (selectedTab == 1 && inside(mx, my, 374, 234, 510, 410)) {
            RPGClassDefinition selected = selectedClass();
            if (selected != null) {
                skillScroll = clamp(skillScroll - (int) (delta * 30.0), 0, maxSkillScroll(selected, 410));
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private boolean handleConfirmationClick(int mx, int my) {
        int x = 306;
        int y = 158;
        int w = 668;
        int h = 322;
        // The button row sits 56 above the dialog bottom: 158 + 322 - 56 = 424.
        int by = y + h - 56;
        // Cancel button or a click outside the dialog dismisses it.
        if (inside(mx, my, x + 28, by, 170, 34) || !inside(mx, my, x, y, w, h)) {
            pendingConfirmAction = "";
            pendingConfirmClassId = "";
            playSound(ModSounds.UI_DENY.get(), 0.68f);
            return true;
        }
        if (inside(mx, my, x + w - 246, by, 218, 34)) {
            // The pending action and class id are copied and then cleared before dispatch. This
            // closes the dialog whatever the outcome, including when the client-side check below
            // blocks the action.
            String action = pendingConfirmAction;
            String confirmClassId = pendingConfirmClassId;
            pendingConfirmAction = "";
            pendingConfirmClassId = "";
            if ("select_class".equals(action)) {
                RPGClassDefinition target = RPGClasses.get(confirmClassId);
                // Selection is re-checked on the client. A blocked class plays a deny sound and
                // shows the reason instead of sending the packet.
                if (target == null || !canClientSelectClass(target)) {
                    playSound(ModSounds.UI_DENY.get(), 0.78f);
                    clientActionbar("Class sealed: " + clientClassSelectBlockReason(target));
                    return true;
                }
                NetworkHandler.sendToServer(new C2SSelectClassPacket(confirmClassId));
                addUiBurst(640, 360, 0xFFFFB86C);
                playSound(ModSounds.UI_ULTRA_CONFIRM.get(), 0.92f);
                return true;
            }
            if ("renounce_path".equals(action)) {
                NetworkHandler.sendToServer(new C2SRenouncePathPacket());
                addUiBurst(640, 360, 0xFFFF675C);
                playSound(ModSounds.UI_DENY.get(), 0.70f);
                return true;
            }
            if ("limit_break".equals(action)) {
                if(!canClientLimitBreak()) {
                    playSound(ModSounds.UI_DENY.get(),0.78f);
                    clientActionbar("Limit Break blocked: " + clientLimitBreakBlockReason());
                    return true;
                }
                NetworkHandler.sendToServer(new C2SLimitBreakPacket());
                addUiBurst(640, 360, 0xFF95B8FF);
                playSound(ModSounds.LIMIT_BREAK_COMET.get(), 0.86f);
                return true;
            }
            if ("rebirth".equals(action)) {
                if (!canClientRebirth()) {
                    playSound(ModSounds.UI_DENY.get(),0.78f);
                    clientActionbar("Rebirth blocked: " + clientRebirthBlockReason());
                    return true;
                }
                NetworkHandler.sendToServer(new C2SRebirthClassPacket());
                addUiBurst(640, 360, 0xFFFFB86C);
                playSound(ModSounds.MASTERY_TRIAL_GATE.get(), 0.90f);
                return true;
            }
            // An unknown action, or a click inside the dialog but not on a button, is still
            // consumed.
            return true;
        }
        return true;
    }

    private void openConfirmation(String action) {
        pendingConfirmAction = action == null ? "" : action;
        pendingConfirmClassId = "";
        pendingConfirmOpenedAtMs = System.currentTimeMillis();
        playSound(ModSounds.UI_TAB.get(), 0.72f);
    }

    private void openClassSelectConfirmation(String classId) {
        pendingConfirmAction = "select_class";
        pendingConfirmClassId = classId == null ? "" : classId;
        pendingConfirmOpenedAtMs = System.currentTimeMillis();
        playSound(ModSounds.UI_TAB.get(), 0.72f);
    }

    private boolean handleSensitiveWarningClick(int mx, int my) {
        int x = 286;
        int y = 138;
        int w = 708;
        int h = 362;
        // The button row is 442 (138 + 362 - 58).
        int by = y + h - 58;
        // Cancel button or a click outside the dialog closes the warning.
        if (inside(mx, my, x + 28, by, 154, 34) || !inside(mx, my, x, y, w, h)) {
            sensitiveWarningOpen = false;
            pendingSensitiveClassId = "";
            pendingSensitiveGuide = false;
            playSound(ModSounds.UI_DENY.get(), 0.72f);
            return true;
        }
        // midX = 286 + 354 - 92 = 548, so the 184-wide button is centred at x 640.
        int midX = x + w / 2 - 92;
        if (inside(mx, my, midX, by, 184, 34)) {
            // Dismissal lasts for this client session only.
            sensitiveWarningOpen = false;
            // A blank pending id falls back to "sinned".
            String classId = pendingSensitiveClassId == null || pendingSensitiveClassId.isBlank() ? "sinned" : pendingSensitiveClassId;
            sensitiveWarningDismissedForSession.add(classId);
            boolean guide = pendingSensitiveGuide;
            pendingSensitiveClassId = "";
            pendingSensitiveGuide = false;
            if (guide) openClassGuide(classId); else selectClassPreview(classId);
            playSound(ModSounds.UI_TAB.get(), 0.98f);
            return true;
        }
        // bx = 286 + 708 - 214 = 780. This button continues once without recording the dismissal.
        int bx = x + w - 214;
        if (inside(mx, my, bx, by, 178, 34)) {
            sensitiveWarningOpen = false;
            String classId = pendingSensitiveClassId == null || pendingSensitiveClassId.isBlank() ? "sinned" : pendingSensitiveClassId;
            boolean guide = pendingSensitiveGuide;
            pendingSensitiveClassId = "";
            pendingSensitiveGuide = false;
            if (guide) openClassGuide(classId); else selectClassPreview(classId);
            playSound(ModSounds.UI_TAB.get(), 0.92f);
            return true;
        }
        return true;
    }

    /** Sinned, and doomed unless its integration is missing, show a warning until it is
     *  dismissed for the current client session. */
    private boolean requiresSensitiveWarning(String classId) {
        boolean sensitive = "sinned".equals(classId)
                || ("doomed".equals(classId) && !isDoomedIntegrationMissing(classId));
        return sensitive && !ClassScreen.sensitiveWarningDismissedForSession.contains(classId);
    }

    private void requestClassPreview(String classId) {
        if (requiresSensitiveWarning(classId)) {
            pendingSensitiveClassId = classId;
            pendingSensitiveGuide = false;
            sensitiveWarningOpen = true;
            playSound(ModSounds.UI_DENY.get(), 0.68f);
            return;
        }
        selectClassPreview(classId);
    }

    private boolean requestClassGuide(String classId) {
        if (requiresSensitiveWarning(classId)) {
            pendingSensitiveClassId = classId;
            pendingSensitiveGuide = true;
            sensitiveWarningOpen = true;
            playSound(ModSounds.UI_DENY.get(), 0.68f);
            return true;
        }
        openClassGuide(classId);
        return true;
    }

    private boolean handleGuideOpenClick(int mx, int my) {
        if (selectedTab != 0) return false;
        RPGClassDefinition selected = selectedClass();
        if (selected != null && hasClassGuide(selected.id())) {
            int loreInfoX = 882;
            int loreInfoY = 268;
            int oldInfoX = 898;
            int oldInfoY = 192;
            if (inside(mx, my, loreInfoX, loreInfoY, 22, 22) || inside(mx, my, oldInfoX, oldInfoY, 24, 24))
                return requestClassGuide(selected.id());
        }
        // This geometry must match handleClassClick (list at 44 + 18, 156 + 50), or info icons and
        // row clicks will disagree.
        int listX = 62, listY = 206, listW = 250, listH = 454;
        if (inside(mx, my, listX, listY, listW, listH)) {
            // Row advance must mirror handleClassClick. A starter row advances 64, a hidden branch
            // row 72, and another branch row 54.
            int rowY = listY - classScroll;
            for (RPGClassDefinition definition : starterClasses()) {
                if (hasClassGuide(definition.id())) {
                    // Starters with branches move the info icon further left, to clear the expand
                    // strip at listX + 224.
                    int infoX = listX + listW - (RPGClasses.hasBranches(definition.id()) ? 52 : 28);
                    if (inside(mx, my, infoX, rowY + 8, 20, 20)) return requestClassGuide(definition.id());
                }
                rowY += 64;
                if (isBranchExpanded(definition.id())) {
                    for (RPGClassDefinition branch : RPGClasses.branchClasses(definition.id())) {
                        if (RPGClasses.isHidden(branch.id())) {
                            // listX + 18 + listW - 18 - 29 works out to listX + listW - 29, which
                            // is 283 here.
                            if (hasClassGuide(branch.id()) && inside(mx, my, listX + 18 + listW-18-29, rowY + 8, 20, 20))
                                return requestClassGuide(branch.id());
                            rowY += 72;
                        } else {
                            if (hasClassGuide(branch.id()) && inside(mx, my, listX + 18 + listW-18-25, rowY + 6, 18, 18))
                                return requestClassGuide(branch.id());
                            rowY += 54;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void openClassGuide(String classId) {
        selectedClassId = classId;
        classSelectedAtMs = System.currentTimeMillis();
        classGuideOpen = true;
        classGuideScroll = 0;
        playSound(ModSounds.UI_TAB.get(), 0.92f);
    }

    private boolean handleTabClick(int mx, int my) {
        for (int[] tab : tabRects(92)) {
            if (inside(mx, my, tab[0], tab[1], tab[2], tab[3])) {
                if (selectedTab != tab[4]) {
                    selectedTab = tab[4];
                    tabChangedAtMs = System.currentTimeMillis();
                    playSound(ModSounds.UI_TAB.get(), 1.0f);
                }
                return true;
            }
        }
        return false;
    }

    /** Handles the expand-all toggle, branch toggles and row clicks in the class roster. */
    private boolean handleClassClick(int mx, int my) {
        int x = 44;
        int y = 156;
        int listX = x + 18;
        int listY = y + 50;
        int listH = 454;

        // The expand-all toggle is at (292, 168), 24 by 24.
        int toggleX = x + 286 - 38;
        int toggleY = y + 12;
        if (inside(mx, my, toggleX, toggleY, 24, 24)) {
            boolean expand = !allBranchesExpanded();
            setAllBranchesExpanded(expand);
            // Collapsing shrinks the list, so the offset is re-clamped to the new maximum.
            classScroll = clamp(classScroll, 0, maxClassScroll(520));
            playSound(ModSounds.SUBCLASS_BRANCH_OPEN.get(), expand ? 1.0f : 0.82f);
            return true;
        }

        if (!inside(mx, my, listX, listY, 250, listH)) return false;
        int rowY = listY - classScroll;
        for (RPGClassDefinition definition : starterClasses()) {
            // A starter row is clickable for 54 of its 64 pixels. The 10-pixel gap below it falls
            // through to the next row.
            if (inside(mx, my, listX, rowY, 250, 54)) {
                // The rightmost 26 pixels of a starter row with branches toggle the branch instead
                // of previewing.
                if (RPGClasses.hasBranches(definition.id()) && inside(mx, my, listX + 224, rowY, 26, 54)) {
                    boolean expanded = toggleBranchExpanded(definition.id());
                    classScroll = clamp(classScroll, 0, maxClassScroll(520));
                    playSound(ModSounds.SUBCLASS_BRANCH_OPEN.get(), expanded ? 1.0f : 0.82f);
                    return true;
                }
                requestClassPreview(definition.id());
                playUi(1.05f);
                return true;
            }
            rowY += 64;
            if (isBranchExpanded(definition.id())) {
                for (RPGClassDefinition branch : RPGClasses.branchClasses(definition.id())) {
                    if (RPGClasses.isHidden(branch.id())) {
                        if (inside(mx, my, listX + 18, rowY, 232, 64)) {
                            requestClassPreview(branch.id());
                            // The preview is requested either way. Only the sound depends on
                            // dragonClassAccess.
                            playSound(ClientRPGData.dragonClassAccess ? ModSounds.UI_SELECT.get() : ModSounds.LOCKED_ERROR.get(),
                                    ClientRPGData.dragonClassAccess ? 0.92f : 0.58f);
                            return true;
                        }
                        rowY += 72;
                    } else {
                        if (inside(mx, my, listX + 18, rowY, 232, 46)) {
                            requestClassPreview(branch.id());
                            playSound(ModSounds.SUBCLASS_BRANCH_OPEN.get(), 0.92f);
                            return true;
                        }
                        rowY += 54;
                    }
                }
            }
        }
        return false;
    }

    private void selectClassPreview(String classId) {
        selectedClassId = classId;
        // A new preview resets the skill selection and the text scrolls. The skill timestamp is
        // set equal to the class timestamp.
        selectedSkillIndex = 0;
        loreScroll = 0;
        ultimateScroll = 0;
        classSelectedAtMs = System.currentTimeMillis();
        skillSelectedAtMs = classSelectedAtMs;
    }

    private boolean handleProgressionJumpClick(int mx, int my) {
        int x = 816;
        int y = 548;
        int w = 388;
        int h = 78;
        int gap = 8;
        // Three cards with two 8-pixel gaps: (388 - 16) / 3 = 124 wide each.
        int cardW = (w - gap * 2) / 3;
        if (inside(mx, my, x, y, cardW, h)) {
            selectedTab = 2;
            tabChangedAtMs = System.currentTimeMillis();
            playSound(ModSounds.UI_TAB.get(), 1.0f);
            return true;
        }
        if (inside(mx, my, x + cardW + gap, y, cardW, h)) {
            selectedTab = 1;
            tabChangedAtMs = System.currentTimeMillis();
            RPGClassDefinition selected = selectedClass();
            // The selected starter's branch list is expanded. The preview then moves to its first
            // branch, if it has one.
            if (selected != null) collapsedBranches.remove(selected.id());
            if (selected != null) {
                List<RPGClassDefinition> branches = selected == null ? List.of() : RPGClasses.branchClasses(selected.id());
                if (!branches.isEmpty()) selectedClassId = branches.get(0).id();
                // selectedClass() here is evaluated after selectedClassId may have moved to the
                // branch. The index is capped at the last skill and floored at 0.
                selectedSkillIndex = Math.min(firstLockedSkillIndex(selectedClass()), Math.max(0, selectedClass() == null ? 0 : selectedClass().skillKeys().size() - 1));
            }
            skillScroll = 0;
            playSound(ModSounds.UI_TAB.get(), 1.0f);
            return true;
        }
        if (inside(mx, my, x + (cardW + gap) * 2, y, cardW, h)) {
            selectedTab = 3;
            tabChangedAtMs = System.currentTimeMillis();
            playSound(ModSounds.UI_TAB.get(), 1.0f);
            return true;
        }
        return false;
    }

    /**
     * Returns the first locked skill. If all skills are unlocked it returns the last index, and 0
     * when there are no skills or no class.
     */
    private int firstLockedSkillIndex(RPGClassDefinition selected) {
        if (selected == null) return 0;
        for (int i = 0; i < selected.skillKeys().size(); i++) {
            if (!ClientRPGData.isSkillUnlocked(selected.id(), i)) return i;
        }
        return Math.max(0, selected.skillKeys().size() - 1);
    }

}
