package net.dorvavan.ffrpg.client.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorvavan.ffrpg.client.ClientRPGData;
import net.dorvavan.ffrpg.common.ModSounds;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.dorvavan.ffrpg.common.classsystem.RPGClasses;
import net.dorvavan.ffrpg.common.network.C2SClaimMasteryPacket;
import net.dorvavan.ffrpg.common.network.C2SSelectClassPacket;
import net.dorvavan.ffrpg.common.network.C2SSpendAttributePacket;
import net.dorvavan.ffrpg.common.network.C2SSpendSkillPacket;
import net.dorvavan.ffrpg.common.network.C2SStartMasteryTrialPacket;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class ClassScreen extends Screen {
    private static final ResourceLocation[] DEBUG_UI_FONTS = {new ResourceLocation("minecraft", "default"),
            new ResourceLocation("minecraft", "default"), new ResourceLocation("minecraft", "default"),
            new ResourceLocation("minecraft", "default"), new ResourceLocation("minecraft", "default")};
    private static int debugUiFontMode = 0;
    private static boolean uiTooltipsEnabled = true;
    private static boolean additionalInfoTooltips = true;
    private static boolean showLockedRequirements = true;

    private int selectedTab = 0;
    private String selectedClassId = "knight";
    private int selectedSkillIndex = 0;
    private String selectedAttribute = "health";
    private int classScroll = 0;
    private int skillScroll = 0;
    private int attributePanel = 0;
    private int archiveScroll = 0;
    private final Set<String> collapsedBranches = new HashSet<>();
    private boolean masteryFullRecord = false;
    private long tabChangedAtMs;
    private long skillSelectedAtMs;
    private long attributeSelectedAtMs;
    private String lastHoveredControl = "";
    private long lastHoverSoundMs = 0L;

    private boolean handleClassSelectClick(int mx, int my) {
        RPGClassDefinition selected = selectedClass();
        if (selected == null) {
            return false;
        }
        int x = 1026;
        int y = 630;
        if (!inside(mx, my, x, y, 178, 28)) {
            return false;
        }
        if (canClientSelectClass(selected)) {
            // "doomed" sends the selection packet at once. Every other class goes through a
            // confirmation dialog first.
            if ("doomed".equals(selected.id())) {
                NetworkHandler.sendToServer(new C2SSelectClassPacket(selected.id()));
                addUiBurst(x + 89, y + 14, 0xFFFF675C);
                playSound(ModSounds.UI_CONFIRM.get(), 0.72F);
                return true;
            }
            openClassSelectConfirmation(selected.id());
            addUiBurst(x + 89, y + 14, "dragon_class_interface".equals(selected.id()) ? 0xFFFF675C : 0xFFFFB86C);
        } else {
            playSound(ModSounds.UI_DENY.get(), 0.72F);
            clientActionbar("Class sealed: " + clientClassSelectBlockReason(selected));
        }
        // A click on the button is consumed even when it is denied, so nothing below it reacts.
        return true;
    }

    private boolean handleSkillClick(int mx, int my) {
        RPGClassDefinition selected = selectedClass();
        if (selected == null) {
            return false;
        }
        int x = 374;
        int y = 234;
        int w = 510;
        int h = 410;
        int nodeW = 188;
        int nodeH = 56;
        int rowGap = 76;
        int count = selected.skillKeys().size();
        if (!inside(mx, my, x, y, w, h)) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            int nx = skillNodeX(i, x, w, nodeW, count);
            // Node positions move up by skillScroll. The same geometry is repeated in hoverKeyAt
            // and must stay in step with it.
            int ny = skillNodeY(i, y, rowGap, count) - skillScroll;
            if (inside(mx, my, nx, ny, nodeW, nodeH)) {
                selectedSkillIndex = i;
                skillSelectedAtMs = System.currentTimeMillis();
                playSound(ModSounds.SKILL_SELECT.get(), 1.0F);
                return true;
            }
        }
        return false;
    }

    private boolean handleSkillUnlockClick(int mx, int my) {
        RPGClassDefinition selected = selectedClass();
        if (selected == null) {
            return false;
        }
        int x = 908;
        int y = 184;
        int w = 294;
        int h = 458;
        // The unlock button sits 58 px above the bottom of the detail panel and is inset 18 px on
        // each side. Example: by = 184 + 458 - 58 = 584, width 294 - 36 = 258.
        int by = y + h - 58;
        if (!inside(mx, my, x + 18, by, w - 36, 36)) {
            return false;
        }
        if (canClientUnlock(selected, selectedSkillIndex)) {
            NetworkHandler.sendToServer(new C2SSpendSkillPacket(selected.id(), selectedSkillIndex));
            addUiBurst(x + w / 2, by + 18, 0xFFFFB86C);
            playSound(ModSounds.SKILL_CHIME_CHAIN.get(), 1.0F);
        } else {
            playSound(ModSounds.UI_DENY.get(), 0.75F);
            clientActionbar("Skill blocked: " + clientSkillUnlockBlockReason(selected, selectedSkillIndex));
        }
        return true;
    }

    private boolean handleMasteryTrialClick(int mx, int my) {
        // The trial buttons exist only in the full mastery record view.
        if (!masteryFullRecord) {
            return false;
        }
        int y = 156;
        int panelX = 72;
        int panelY = y + 334;
        // panelY = 156 + 334 = 490, so the buttons sit at y 552. The Class Trial button is at x 86
        // and the Apex Trial button at x 220.
        int by = panelY + 62;
        if (inside(mx, my, panelX + 14, by, 124, 24)) {
            if (!canClientStartMasteryTrial(1)) {
                playSound(ModSounds.UI_DENY.get(), 0.78F);
                clientActionbar("Class Trial blocked: " + clientStartMasteryTrialBlockReason(1));
                return true;
            }
            NetworkHandler.sendToServer(new C2SStartMasteryTrialPacket(1));
            addUiBurst(panelX + 76, by + 12, 0xFFFFB86C);
            clientActionbar("Trial gate opening. Stand still for 5s.");
            playSound(ModSounds.MASTERY_TRIAL_GATE.get(), 0.86F);
            return true;
        }
        if (inside(mx, my, panelX + 148, by, 124, 24)) {
            if (!canClientStartMasteryTrial(2)) {
                playSound(ModSounds.UI_DENY.get(), 0.78F);
                clientActionbar("Apex Trial blocked: " + clientStartMasteryTrialBlockReason(2));
                return true;
            }
            NetworkHandler.sendToServer(new C2SStartMasteryTrialPacket(2));
            addUiBurst(panelX + 210, by + 12, 0xFFDCA0FF);
            clientActionbar("Apex gate opening. Stand still for 5s.");
            playSound(ModSounds.LIMIT_BREAK_GATE.get(), 0.86F);
            return true;
        }
        return false;
    }

    private boolean handleMasteryClick(int mx, int my) {
        int y = 156;
        // The view toggle is checked first so it works in both views.
        if (inside(mx, my, 1018, y + 26, 134, 24)) {
            masteryFullRecord = !masteryFullRecord;
            tabChangedAtMs = System.currentTimeMillis();
            playSound(ModSounds.UI_TAB.get(), masteryFullRecord ? 1.04F : 0.92F);
            return true;
        }
        // This shortcut into the full record is active only while the record is collapsed.
        if (!masteryFullRecord && inside(mx, my, 640, y + 334 + 86, 210, 28)) {
            masteryFullRecord = true;
            tabChangedAtMs = System.currentTimeMillis();
            playSound(ModSounds.UI_TAB.get(), 1.04F);
            return true;
        }
        int bx = 94;
        // 156 + 166 + 144 = 466 is the primary mastery button's top edge.
        int by = y + 166 + 144;
        int bw = 308;
        int bh = 34;
        if (!inside(mx, my, bx, by, bw, bh)) {
            return false;
        }
        int nextRank = Math.min(7, ClientRPGData.classMasteryRank + 1);
        // 0 claims mastery, 1 starts the Class Trial, 2 starts the Apex Trial. Any other value is
        // denied with a reason.
        int action = clientMasteryPrimaryActionType();
        if (action == 0) {
            NetworkHandler.sendToServer(new C2SClaimMasteryPacket());
            addUiBurst(bx + bw / 2, by + bh / 2, 0xFFDCA0FF);
            playSound(ModSounds.MASTERY_UNLOCK_BIG.get(), 0.96F);
            return true;
        }
        if (action == 1) {
            NetworkHandler.sendToServer(new C2SStartMasteryTrialPacket(1));
            addUiBurst(bx + bw / 2, by + bh / 2, 0xFFFFB86C);
            clientActionbar("Trial gate opening. Stand still for 5s.");
            playSound(ModSounds.MASTERY_TRIAL_GATE.get(), 0.86F);
            return true;
        }
        if (action == 2) {
            NetworkHandler.sendToServer(new C2SStartMasteryTrialPacket(2));
            addUiBurst(bx + bw / 2, by + bh / 2, 0xFFDCA0FF);
            clientActionbar("Apex gate opening. Stand still for 5s.");
            playSound(ModSounds.LIMIT_BREAK_GATE.get(), 0.86F);
            return true;
        }
        playSound(ModSounds.UI_DENY.get(), 0.78F);
        clientActionbar("Mastery blocked: " + clientMasteryBlockReason());
        return true;
    }

    private boolean handleLimitBreakClick(int mx, int my) {
        int y = 156;
        int bx = 836;
        // 156 + 112 + 272 = 540. Rebirth shares this row at x 992.
        int by = y + 112 + 272;
        if (!inside(mx, my, bx, by, 140, 34)) {
            return false;
        }
        if (!canClientLimitBreak()) {
            playSound(ModSounds.UI_DENY.get(), 0.78F);
            clientActionbar("Limit Break blocked: " + clientLimitBreakBlockReason());
            return true;
        }
        // Limit Break and Rebirth only open a confirmation here. No packet is sent from this
        // click.
        openConfirmation("limit_break");
        addUiBurst(bx + 70, by + 17, 0xFF95B8FF);
        return true;
    }

    private boolean handleRebirthClick(int mx, int my) {
        int y = 156;
        int bx = 992;
        int by = y + 112 + 272;
        if (!inside(mx, my, bx, by, 140, 34)) {
            return false;
        }
        if (!canClientRebirth()) {
            playSound(ModSounds.UI_DENY.get(), 0.78F);
            clientActionbar("Rebirth blocked: " + clientRebirthBlockReason());
            return true;
        }
        openConfirmation("rebirth");
        addUiBurst(bx + 70, by + 17, 0xFFFFB86C);
        return true;
    }

    private boolean handleSystemClick(int mx, int my) {
        int y = 156;
        int fontX = 888;
        int fontY = y + 24;
        int fontW = 264;
        if (inside(mx, my, fontX, fontY, fontW, 30)) {
            // Cycles 0 to 4 and back to 0. The mode is static, so it lasts across screen
            // instances.
            debugUiFontMode = (debugUiFontMode + 1) % DEBUG_UI_FONTS.length;
            saveUiSettings();
            addUiBurst(fontX + fontW / 2, fontY + 15, 0xFF95B8FF);
            playSound(ModSounds.UI_SELECT.get(), 0.92F);
            clientActionbar("RPG UI font: " + debugUiFontName());
            return true;
        }
        if (inside(mx, my, 72, y + 466, 248, 32)) {
            uiTooltipsEnabled = !uiTooltipsEnabled;
            saveUiSettings();
            playSound(ModSounds.UI_SELECT.get(), 0.92F);
            clientActionbar("Help tooltips: " + (uiTooltipsEnabled ? "on" : "off"));
            return true;
        }
        if (inside(mx, my, 340, y + 466, 248, 32)) {
            showLockedRequirements = !showLockedRequirements;
            saveUiSettings();
            playSound(ModSounds.UI_SELECT.get(), 0.92F);
            clientActionbar("Locked requirement info: " + (showLockedRequirements ? "on" : "off"));
            return true;
        }
        if (inside(mx, my, 608, y + 466, 248, 32)) {
            additionalInfoTooltips = !additionalInfoTooltips;
            saveUiSettings();
            playSound(ModSounds.UI_SELECT.get(), 0.92F);
            clientActionbar("Additional tooltip info: " + (additionalInfoTooltips ? "on" : "off"));
            return true;
        }
        if (inside(mx, my, 904, y + 466, 248, 32)) {
            // "none" means no active path, so there is nothing to renounce.
            if ("none".equals(ClientRPGData.classId)) {
                playSound(ModSounds.UI_DENY.get(), 0.72F);
                clientActionbar("No active path to renounce.");
                return true;
            }
            openConfirmation("renounce_path");
            return true;
        }
        return false;
    }

    private boolean handleAttributeClick(int mx, int my) {
        int baseY = 156;
        // Each entry is {x, y, w, h, panel index}.
        int[][] tabs = {{320, baseY + 20, 112, 24, 0}, {438, baseY + 20, 128, 24, 1}, {572, baseY + 20, 128, 24, 2}};
        for (int[] tab : tabs) {
            if (inside(mx, my, tab[0], tab[1], tab[2], tab[3])) {
                attributePanel = tab[4];
                // Switching panels resets the archive scroll so the new list starts at the top.
                archiveScroll = 0;
                attributeSelectedAtMs = System.currentTimeMillis();
                playUi(1.08F);
                return true;
            }
        }
        // Attribute cards and the spend button exist only on panel 0.
        if (attributePanel != 0) {
            return false;
        }
        int x = 420;
        int y = 218;
        int cardW = 218;
        int cardH = 62;
        for (int i = 0; i < PlayerClassData.ATTRIBUTES.length; i++) {
            String attr = PlayerClassData.ATTRIBUTES[i];
            // Two-column grid: column i % 2, row i / 2. Example: for i = 3, cx = 420 + 24 + 242 =
            // 686 and cy = 218 + 54 + 80 = 352.
            int cx = x + 24 + (i % 2) * (cardW + 24);
            int cy = y + 54 + (i / 2) * (cardH + 18);
            if (inside(mx, my, cx, cy, cardW, cardH)) {
                selectedAttribute = attr;
                attributeSelectedAtMs = System.currentTimeMillis();
                playSound(ModSounds.UI_SKILL_FOCUS.get(), 1.08F);
                return true;
            }
        }
        int dx = 960;
        int dy = 218;
        // The spend button is at x 978, y 218 + 410 - 52 = 576.
        if (inside(mx, my, dx + 18, dy + 410 - 52, 204, 32)) {
            int level = ClientRPGData.attributeLevel(selectedAttribute);
            // Points are checked before the cap, so "no points" is the message shown when both
            // apply.
            if (ClientRPGData.universalAttributePoints <= 0) {
                playSound(ModSounds.UI_DENY.get(), 0.72F);
                clientActionbar("Attribute sealed: no universal attribute points.");
                return true;
            }
            // 10 is the per-attribute level cap checked on the client.
            if (level >= 10) {
                playSound(ModSounds.UI_DENY.get(), 0.72F);
                clientActionbar("Attribute sealed: " + selectedAttribute + " is already capped.");
                return true;
            }
            NetworkHandler.sendToServer(new C2SSpendAttributePacket(selectedAttribute));
            addUiBurst(dx + 120, dy + 410 - 36, 0xFF95FFB4);
            playSound(ModSounds.UI_PERFECT_CONFIRM.get(), 0.96F);
            return true;
        }
        return false;
    }

    private void updateHoverAudio(int mx, int my) {
        String key = hoverKeyAt(mx, my);
        long now = System.currentTimeMillis();
        if (!key.equals(lastHoveredControl)) {
            lastHoveredControl = key;
            // The sound plays only when entering a non-empty control, at most once per 35 ms.
            // lastHoveredControl is updated even when the sound is throttled, so a skipped sound
            // is never replayed later.
            if (!key.isEmpty() && now - lastHoverSoundMs > 35L) {
                lastHoverSoundMs = now;
                playSound(ModSounds.UI_HOVER.get(), 1.04F);
            }
        }
    }

    /**
     * The checks run in priority order and the first match wins. Tabs come first. The
     * discovery-list rectangle contains the attribute grid rectangle, so with attributePanel > 0
     * the list key wins. Returns "" when nothing is hovered.
     */
    private String hoverKeyAt(int mx, int my) {
        int[][] tabs = tabRects(92);
        for (int[] tab : tabs) {
            if (inside(mx, my, tab[0], tab[1], tab[2], tab[3])) {
                return "tab:" + tab[4];
            }
        }
        if (selectedTab == 0 && inside(mx, my, 816, 548, 388, 78)) {
            return "progression:jump";
        }
        if (selectedTab == 0 || selectedTab == 1) {
            if (inside(mx, my, 292, 168, 24, 24)) {
                return "branch:toggle";
            }
            if (inside(mx, my, 62, 206, 250, 454)) {
                // Row steps include the gaps between rows. A root row is 54 tall plus 10 (64). A
                // hidden branch is 64 plus 8 (72). A visible branch is 46 plus 8 (54).
                int rowY = 206 - classScroll;
                for (RPGClassDefinition definition : starterClasses()) {
                    if (inside(mx, my, 62, rowY, 250, 54)) {
                        return "class:" + definition.id();
                    }
                    rowY += 64;
                    if (isBranchExpanded(definition.id())) {
                        for (RPGClassDefinition branch : RPGClasses.branchClasses(definition.id())) {
                            if (RPGClasses.isHidden(branch.id())) {
                                if (inside(mx, my, 80, rowY, 232, 64)) {
                                    return "classified:" + branch.id();
                                }
                                rowY += 72;
                            } else {
                                if (inside(mx, my, 80, rowY, 232, 46)) {
                                    return "branch:" + branch.id();
                                }
                                rowY += 54;
                            }
                        }
                    }
                }
            }
        }
        if (selectedTab == 5 && inside(mx, my, 888, 180, 264, 30)) {
            return "system:font-preset";
        }
        if (selectedTab == 4 && attributePanel > 0 && inside(mx, my, 420, 218, 780, 410)) {
            return "attribute:discovery-list";
        }
        if (selectedTab == 1 && inside(mx, my, 374, 234, 510, 410)) {
            RPGClassDefinition selected = selectedClass();
            if (selected != null) {
                int nodeW = 188;
                int nodeH = 56;
                int rowGap = 76;
                int count = selected.skillKeys().size();
                for (int i = 0; i < count; i++) {
                    // Same node geometry as handleSkillClick (x 374, y 234, w 510). Change both
                    // together.
                    int nx = skillNodeX(i, 374, 510, nodeW, count);
                    int ny = skillNodeY(i, 234, rowGap, count) - skillScroll;
                    if (inside(mx, my, nx, ny, nodeW, nodeH)) {
                        return "skill:" + i;
                    }
                }
            }
        }
        if (selectedTab == 4 && inside(mx, my, 444, 272, 516, 320)) {
            return "attribute:grid";
        }
        return "";
    }

    /**
     * Absence from collapsedBranches means expanded, so branches start open. Null, blank or
     * branchless ids are never expanded.
     */
    private boolean isBranchExpanded(String parentId) {
        return parentId != null && !parentId.isBlank() && RPGClasses.hasBranches(parentId) && !collapsedBranches.contains(parentId);
    }

    /**
     * Returns the new expanded state. It also returns false when the id has no branches and
     * nothing changes.
     */
    private boolean toggleBranchExpanded(String parentId) {
        if (parentId == null || parentId.isBlank() || !RPGClasses.hasBranches(parentId)) {
            return false;
        }
        if (collapsedBranches.contains(parentId)) {
            collapsedBranches.remove(parentId);
            return true;
        }
        collapsedBranches.add(parentId);
        return false;
    }

    /**
     * Returns false when no root class has branches, even though nothing is collapsed.
     */
    private boolean allBranchesExpanded() {
        boolean found = false;
        for (RPGClassDefinition definition : starterClasses()) {
            if (!RPGClasses.hasBranches(definition.id())) {
                continue;
            }
            found = true;
            if (!isBranchExpanded(definition.id())) {
                return false;
            }
        }
        return found;
    }

    private void setAllBranchesExpanded(boolean expanded) {
        // The set is cleared first, so expanding is just the empty set. Collapsing adds back only
        // roots that have branches.
        collapsedBranches.clear();
        if (expanded) {
            return;
        }
        for (RPGClassDefinition definition : starterClasses()) {
            if (RPGClasses.hasBranches(definition.id())) {
                collapsedBranches.add(definition.id());
            }
        }
    }

    /**
     * A new mutable list on each call, so callers can change it without touching RPGClasses.
     */
    private List<RPGClassDefinition> starterClasses() {
        List<RPGClassDefinition> result = new ArrayList<>();
        result.addAll(RPGClasses.rootClasses());
        return result;
    }

    private RPGClassDefinition selectedClass() {
        return RPGClasses.get(selectedClassId);
    }

    /**
     * Root classes (no parent) count as unlocked. A subclass needs its parent's lineage rebirth.
     * The dragon id depends only on the access flag.
     */
    private boolean isClientSubclassUnlocked(String classId) {
        if ("dragon_class_interface".equals(classId)) {
            return ClientRPGData.dragonClassAccess;
        }
        String parent = RPGClasses.parentOf(classId);
        return parent == null || parent.isBlank() || ClientRPGData.hasLineageRebirth(parent);
    }

    /**
     * These are client-side checks that decide button feedback before a packet is sent. The order
     * matters: integration, hidden, playable, lineage, then the one-class rule.
     */
    private boolean canClientSelectClass(RPGClassDefinition selected) {
        if (selected == null) {
            return false;
        }
        if (isDoomedIntegrationMissing(selected.id())) {
            return false;
        }
        // Among hidden classes, only "dragon_class_interface" can be selected, it needs the access
        // flag, and it can't be re-selected while already active.
        if (RPGClasses.isHidden(selected.id())) {
            return "dragon_class_interface".equals(selected.id()) && ClientRPGData.dragonClassAccess && !selected.id().equals(ClientRPGData.classId);
        }
        if (!RPGClasses.isPlayableInThisBuild(selected.id())) {
            return false;
        }
        String parent = RPGClasses.parentOf(selected.id());
        boolean subclass = parent != null && !parent.isBlank();
        if (subclass && !isClientSubclassUnlocked(selected.id())) {
            return false;
        }
        // Once a class is chosen and still active, the only allowed move is into an unlocked
        // direct subclass of the current class. A classId of "none" skips this rule, so any
        // playable root class can be chosen again.
        if (ClientRPGData.selectedOnce && !"none".equals(ClientRPGData.classId)) {
            return subclass && parent.equals(ClientRPGData.classId) && isClientSubclassUnlocked(selected.id());
        }
        return true;
    }

    private String clientClassSelectBlockReason(RPGClassDefinition selected) {
        if (selected == null) {
            return "select a class first";
        }
        if (isDoomedIntegrationMissing(selected.id())) {
            return "Please download the Doomed mod from RPG Classes description page to unlock this class.";
        }
        // The message is given only when the access flag is missing. A hidden class blocked for
        // other reasons falls through to the later checks.
        if (RPGClasses.isHidden(selected.id()) && !ClientRPGData.dragonClassAccess) {
            return "Corebound is redacted and admin-granted only";
        }
        String parent = RPGClasses.parentOf(selected.id());
        if (parent != null && !parent.isBlank() && !isClientSubclassUnlocked(selected.id())) {
            String parentName = Component.m_237115_("class.ffrpg." + parent).getString();
            return "requires the completed " + parentName + " lineage: Mastery 7, Apex Trial, Rebirth, Limit Break";
        }
        // This check comes after the lineage check, so a locked subclass reports its lineage
        // requirements instead.
        if (ClientRPGData.selectedOnce) {
            return "use Renounce Path before choosing another lineage";
        }
        return "requirements are not met";
    }

    private Component selectButtonText(RPGClassDefinition selected) {
        if (selected == null) {
            return Component.m_237115_("button.ffrpg.unavailable");
        }
        // The current class is checked before any lock, so the active class always shows as
        // current.
        if (selected.id().equals(ClientRPGData.classId)) {
            return Component.m_237115_("button.ffrpg.current_class");
        }
        if (isDoomedIntegrationMissing(selected.id())) {
            return Component.m_237113_("Unavailable");
        }
        if ("doomed".equals(selected.id())) {
            return Component.m_237113_("Open Ritual");
        }
        if (RPGClasses.isHidden(selected.id())) {
            if (!ClientRPGData.dragonClassAccess) {
                return Component.m_237115_("button.ffrpg.classified_admin_only");
            }
            if (selected.id().equals(ClientRPGData.classId)) {
                return Component.m_237115_("button.ffrpg.current_class");
            }
            return Component.m_237115_("button.ffrpg.activate_classified");
        }
        String parent = RPGClasses.parentOf(selected.id());
        if (parent != null && !parent.isBlank()) {
            if (!isClientSubclassUnlocked(selected.id())) {
                return Component.m_237113_("Lineage Locked");
            }
            // An unlocked subclass that still can't be selected falls through to the generic lock
            // labels below.
            if (canClientSelectClass(selected)) {
                return Component.m_237113_("Begin Subclass");
            }
        }
        if (ClientRPGData.selectedOnce) {
            return Component.m_237115_("button.ffrpg.class_locked");
        }
        if (!RPGClasses.isPlayableInThisBuild(selected.id())) {
            return Component.m_237115_("button.ffrpg.branch_locked");
        }
        return Component.m_237115_("button.ffrpg.select_class");
    }

}
