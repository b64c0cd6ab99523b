package net.dorvavan.ffrpg.client.screen;

import net.dorvavan.ffrpg.client.ClientRPGData;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.dorvavan.ffrpg.common.classsystem.RPGClasses;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ClassScreen extends Screen {
    /**
     * Static, so the detailed or short tooltip choice is shared by every ClassScreen instance and
     * survives reopening the screen.
     */
    private static boolean additionalInfoTooltips = true;

    /**
     * Builds the ultimate's hover text. A null class gives an empty component, and the short mode
     * gives only name and description.
     */
    private Component ultimateHoverTooltip(RPGClassDefinition selected) {
        if (selected == null) {
            return Component.m_237119_();
        }

        Component name = Component.m_237115_(selected.ultimateKey());
        Component desc = Component.m_237115_(selected.ultimateDescriptionKey());

        if (!additionalInfoTooltips) {
            return Component.m_237113_(name.getString() + "\n" + desc.getString());
        }

        StringBuilder out = new StringBuilder();
        out.append(name.getString()).append("\n\n");
        out.append(detailedTranslationOrFallback(selected.ultimateDescriptionKey() + ".details", desc.getString())).append("\n\n");
        out.append("Cooldown: ").append(formatTicks(selected.ultimateCooldownTicks())).append("\n");
        out.append("Current charge: ").append(Math.round(ultimateCharge(selected) * 100.0F)).append("% · ").append(ultimateReady() ? "ready" : "charging").append("\n");
        out.append("Class context: ").append(Component.m_237115_(selected.displayKey()).getString())
                .append(" · Limit Break ").append(ClientRPGData.limitBreak)
                .append(" · Mastery ").append(ClientRPGData.classMasteryRank).append(".");
        return Component.m_237113_(out.toString());
    }

    private String detailedTranslationOrFallback(String detailKey, String fallback) {
        String translated = Component.m_237115_(detailKey).getString();
        // A missing translation resolves to its own key, so matching the key (or a blank result)
        // means no ".details" entry exists and the short description is used.
        if (translated == null || translated.equals(detailKey) || translated.isBlank()) return fallback == null ? "" : fallback;
        return translated;
    }

    /**
     * Describes what must be unlocked before the node at this 0-based index. Text shows 1-based
     * numbers, so index 0 reads as "skill 1".
     */
    private String skillPrerequisiteReadout(String classId, int index) {
        if (index <= 0) {
            return "none; root node";
        }
        // This class has its own layout: nodes 1 to 8 hang off node 0, and node 9 needs node 0
        // plus any three of nodes 1 to 8.
        if ("apostle_of_mordred".equals(classId)) {
            if (index >= 1 && index <= 8) {
                return "skill 1 must be unlocked; current " + (ClientRPGData.isSkillUnlocked(classId, 0) ? "met" : "missing");
            }
            if (index == 9) {
                int scriptures = 0;
                for (int i = 1; i <= 8; i++) {
                    if (ClientRPGData.isSkillUnlocked(classId, i)) {
                        scriptures++;
                    }
                }
                return "skill 1 plus any 3 scripture nodes; current scriptures " + scriptures + "/3";
            }
        }
        int parent = PlayerClassData.parentSkillIndex(index);
        // A negative parent index means the node has no prerequisite.
        if (parent < 0) {
            return "none";
        }
        String parentName = "skill " + (parent + 1);
        RPGClassDefinition definition = RPGClasses.get(classId);
        // The generic "skill N" label stays when the class is unknown or has fewer skill keys than
        // the parent index.
        if (definition != null && parent < definition.skillKeys().size()) {
            parentName = Component.m_237115_(definition.skillKeys().get(parent)).getString() + " (skill " + (parent + 1) + ")";
        }
        return parentName + "; current " + (ClientRPGData.isSkillUnlocked(classId, parent) ? "met" : "missing");
    }

    /**
     * Converts game ticks at 20 per second. For example, 1500 ticks gives 75s, shown as "1m 15s",
     * and 1200 ticks gives "1m". 1 to 19 ticks round up to "1s", and zero or negative gives
     * "none".
     */
    private String formatTicks(long ticks) {
        if (ticks <= 0L) return "none";
        long seconds = Math.max(1L, ticks / 20L);
        long minutes = seconds / 60L;
        long remSeconds = seconds % 60L;
        if (minutes <= 0L) return seconds + "s";
        if (remSeconds == 0L) return minutes + "m";
        return minutes + "m " + remSeconds + "s";
    }

    private void renderStats(GuiGraphics g, RPGClassDefinition selected, int x, int y, int maxW, int alpha) {
        // Six equal columns, each at least 70 px wide. The second argument of each draw call is
        // the value that fills the whole bar.
        int colW = Math.max(70, maxW / 6);
        drawHealthStat(g, selected.health(), 30.0, x, y, colW, alpha);
        drawStat(g, "STR", selected.strength(), 1.5, x + colW, y, colW, alpha);
        drawStat(g, "SPD", selected.speed(), 1.15, x + colW * 2, y, colW, alpha);
        drawStat(g, "SWG", selected.attackSpeed(), 4.5, x + colW * 3, y, colW, alpha);
        drawStat(g, "ARM", selected.armor(), 3.0, x + colW * 4, y, colW, alpha);
        drawStat(g, "LOOT", selected.looting(), 1.5, x + colW * 5, y, colW, alpha);
    }

    private void drawStat(GuiGraphics g, String label, double value, double max, int x, int y, int w, int alpha) {
        g.m_280056_(f_96547_, label + " " + trim(value), x, y, withAlpha(-4208683, alpha), false);
        g.m_280509_(x, y + 13, x + w - 8, y + 18, withAlpha(-14670285, alpha));
        // The fill is at least 1 px and at most the bar width (w - 8). With w = 70 and strength
        // 0.75 against max 1.5, the fill is 31 of 62 px. Values above max stop at a full bar.
        int filled = (int) Math.min(w - 8, Math.max(1.0, (w - 8) * (value / max)));
        g.m_280509_(x, y + 13, x + filled, y + 18, withAlpha(-18324, alpha));
    }

    private void drawHealthStat(GuiGraphics g, double totalHealth, double max, int x, int y, int w, int alpha) {
        g.m_280056_(f_96547_, "HP " + formatHealthDelta(totalHealth), x, y, withAlpha(-4208683, alpha), false);
        g.m_280509_(x, y + 13, x + w - 8, y + 18, withAlpha(-14670285, alpha));
        int filled = (int) Math.min(w - 8, Math.max(1.0, (w - 8) * (totalHealth / max)));
        g.m_280509_(x, y + 13, x + filled, y + 18, withAlpha(-18324, alpha));
    }

    private void drawProgressLine(GuiGraphics g, int x, int y, int w, Component label, int value, int max, int color, int alpha) {
        g.m_280614_(f_96547_, label.m_6881_().m_130940_(ChatFormatting.BOLD), x, y, withAlpha(-1512462, alpha), false);
        String valueText = Integer.toString(value);
        // Measuring the text width right-aligns the number against the bar's right edge.
        g.m_280056_(f_96547_, valueText, x + w - f_96547_.m_92895_(valueText), y, withAlpha(color, alpha), false);
        g.m_280509_(x, y + 20, x + w, y + 30, withAlpha(-14538442, alpha));
        // The fill sits 1 px inside the track, so it is capped at w - 2. A max floored at 1 avoids
        // dividing by zero, and a negative value draws nothing.
        int fill = Math.min(w - 2, Math.max(0, (int) ((w - 2) * ((float) value / (float) Math.max(1, max)))));
        g.m_280509_(x + 1, y + 21, x + 1 + fill, y + 29, withAlpha(color, alpha));
    }

    /**
     * Draws an elbow, 2 px thick: down from the start to the vertical midpoint, across, then down
     * to the end. For y1 = 10 and y2 = 50 the turn is at y = 30.
     */
    private void drawConnector(GuiGraphics g, int x1, int y1, int x2, int y2, int alpha) {
        int midY = (y1 + y2) / 2;
        g.m_280509_(x1 - 1, y1, x1 + 1, midY + 1, withAlpha(2001493626, alpha));
        g.m_280509_(Math.min(x1, x2), midY - 1, Math.max(x1, x2) + 1, midY + 1, withAlpha(2001493626, alpha));
        g.m_280509_(x2 - 1, midY, x2 + 1, y2 + 1, withAlpha(2001493626, alpha));
    }

    private float ultimateCharge(RPGClassDefinition definition) {
        if ("none".equals(ClientRPGData.classId) || !RPGClasses.hasUltimate(ClientRPGData.classId)) return 0.0F;
        // While the ultimate is active the bar is shown full, ignoring the cooldown.
        if (ClientRPGData.serverGameTime < ClientRPGData.ultimateActiveUntil) return 1.0F;
        long remaining = Math.max(0L, ClientRPGData.ultimateCooldownUntil - ClientRPGData.serverGameTime);
        if (remaining <= 0L) return 1.0F;
        // Charge is the elapsed part of the cooldown. For a 1200-tick cooldown with 300 ticks
        // left, it is 0.75. The max(1, ...) guards a zero cooldown, and the min clamps a remaining
        // time longer than the cooldown.
        return 1.0F - Math.min(1.0F, (float) remaining / (float) Math.max(1L, definition.ultimateCooldownTicks()));
    }

    private boolean ultimateReady() {
        return !"none".equals(ClientRPGData.classId) && RPGClasses.hasUltimate(ClientRPGData.classId) && ClientRPGData.serverGameTime >= ClientRPGData.ultimateCooldownUntil;
    }

    private RPGClassDefinition activeClassDefinition() {
        return RPGClasses.get(ClientRPGData.classId);
    }

    private int activeUnlockedSkillCount() {
        if ("none".equals(ClientRPGData.classId)) return 0;
        int count = 0;
        // The trailing colon keeps keys of another class whose id merely starts with this id from
        // being counted.
        String prefix = ClientRPGData.classId + ":";
        for (String key : ClientRPGData.unlockedSkills) {
            if (key.startsWith(prefix)) count++;
        }
        return count;
    }

    private boolean activeFinalSkillUnlocked() {
        RPGClassDefinition active = activeClassDefinition();
        if (active == null || active.skillKeys().isEmpty()) return false;
        // The final node is the last skill key, at index size - 1.
        return ClientRPGData.isSkillUnlocked(active.id(), active.skillKeys().size() - 1);
    }

    private int clientMasteryActivityTotal() {
        return ClientRPGData.masteryCombatActions + ClientRPGData.masteryDefenseActions + ClientRPGData.masterySupportActions
                + ClientRPGData.masteryMechanicActions + ClientRPGData.masteryEliteKills + ClientRPGData.masteryUltimateUses;
    }

    /**
     * Any objective id outside 1 to 5, including 0, counts combat actions.
     */
    private int clientMasteryObjectiveCount(int objective) {
        return switch (objective) {
            case 1 -> ClientRPGData.masteryDefenseActions;
            case 2 -> ClientRPGData.masterySupportActions;
            case 3 -> ClientRPGData.masteryMechanicActions;
            case 4 -> ClientRPGData.masteryEliteKills;
            case 5 -> ClientRPGData.masteryUltimateUses;
            default -> ClientRPGData.masteryCombatActions;
        };
    }

    private boolean canClientClaimMastery() {
        return clientMasteryBlockReason().isEmpty();
    }

    private boolean clientMasteryTrialActive() {
        return ClientRPGData.masteryTrialType != 0 && ClientRPGData.masteryTrialUntil > ClientRPGData.serverGameTime;
    }

    private boolean canClientStartMasteryTrial(int type) {
        return clientStartMasteryTrialBlockReason(type).isEmpty();
    }

    // Feat bits: 0x1000 Apex Mastery claimed, 0x2000 Class Trial cleared, 0x4000 Apex Trial cleared.
    private String clientStartMasteryTrialBlockReason(int type) {
        // Trial type 1 is the Class Trial and type 2 is the Apex Trial. Each can be started only
        // once it is uncleared and no other trial is running.
        if ("none".equals(ClientRPGData.classId)) return "Select a class first.";
        if (clientMasteryTrialActive()) return "Trial already active: " + clientTrialProgressLine();
        if (type == 1) return (ClientRPGData.masteryFeatMask & 0x2000) != 0 ? "Class Trial already cleared." : clientClassTrialStartBlockReason();
        if (type == 2) return (ClientRPGData.masteryFeatMask & 0x4000) != 0 ? "Apex Trial already cleared." : clientApexTrialStartBlockReason();
        return "Unknown trial type.";
    }

    /**
     * Empty once the Class Trial feat bit is set. Otherwise it shows live progress if that trial
     * is running, or else what blocks starting it.
     */
    private String clientClassTrialBlockReason() {
        if ((ClientRPGData.masteryFeatMask & 0x2000) != 0) return "";
        if (ClientRPGData.masteryTrialType == 1) return clientTrialProgressLine();
        String ready = clientClassTrialStartBlockReason();
        if (!ready.isEmpty()) return ready;
        return "Start Class Trial from Mastery.";
    }

    private String clientClassTrialStartBlockReason() {
        if ("none".equals(ClientRPGData.classId)) return "Select a class first.";
        int scoreReq = PlayerClassData.masteryScoreRequirement(4);
        if (ClientRPGData.masteryScore < scoreReq) return "Need Mastery Score " + ClientRPGData.masteryScore + "/" + scoreReq + ".";
        int featReq = PlayerClassData.masteryFeatRequirement(4);
        int featCount = Integer.bitCount(ClientRPGData.masteryFeatMask);
        if (featCount < featReq) return "Need class feats " + featCount + "/" + featReq + ".";
        int skillReq = PlayerClassData.masterySkillUnlockRequirement(ClientRPGData.classId, 4);
        int unlocked = activeUnlockedSkillCount();
        if (unlocked < skillReq) return "Unlock class skills " + unlocked + "/" + skillReq + ".";
        return "";
    }

    private String clientApexTrialBlockReason() {
        if ((ClientRPGData.masteryFeatMask & 0x4000) != 0) return "";
        if (ClientRPGData.masteryTrialType == 2) return clientTrialProgressLine();
        String ready = clientApexTrialStartBlockReason();
        if (!ready.isEmpty()) return ready;
        return "Start Apex Trial from Mastery and use your ultimate.";
    }

    private String clientApexTrialStartBlockReason() {
        if ("none".equals(ClientRPGData.classId)) return "Select a class first.";
        // The Apex Trial needs the Class Trial cleared first, and the nested reason says what
        // still blocks that.
        if ((ClientRPGData.masteryFeatMask & 0x2000) == 0) return "Clear Class Trial first. " + clientClassTrialBlockReason();
        if (ClientRPGData.classMasteryRank < 7) return "Reach Mastery " + ClientRPGData.classMasteryRank + "/7.";
        int scoreReq = PlayerClassData.masteryScoreRequirement(7);
        if (ClientRPGData.masteryScore < scoreReq) return "Need Mastery Score " + ClientRPGData.masteryScore + "/" + scoreReq + ".";
        int featReq = PlayerClassData.masteryFeatRequirement(7);
        int featCount = Integer.bitCount(ClientRPGData.masteryFeatMask);
        if (featCount < featReq) return "Need class feats " + featCount + "/" + featReq + ".";
        if (!activeFinalSkillUnlocked()) return "Unlock the final class node this cycle.";
        return "";
    }

    private String clientTrialProgressLine() {
        return PlayerClassData.masteryTrialProgressLine(ClientRPGData.classId, ClientRPGData.masteryTrialType,
                ClientRPGData.masteryTrialPrimaryActions, ClientRPGData.masteryTrialKills, ClientRPGData.masteryTrialEliteKills, ClientRPGData.masteryTrialUltimateUsed);
    }

    /**
     * Returns the first unmet requirement for the next Mastery rank, or "" when a claim is
     * allowed. The check order decides which message the player sees. Ranks run 1 to 7, so rank 7
     * or higher reads as capped.
     */
    private String clientMasteryBlockReason() {
        if ("none".equals(ClientRPGData.classId)) return "Select a class first.";
        int next = ClientRPGData.classMasteryRank + 1;
        if (next < 1 || next > 7) return "Mastery is already capped.";

        int scoreReq = PlayerClassData.masteryScoreRequirement(next);
        if (ClientRPGData.masteryScore < scoreReq) return "Need Mastery Score " + ClientRPGData.masteryScore + "/" + scoreReq + ".";

        int featReq = PlayerClassData.masteryFeatRequirement(next);
        int featCount = Integer.bitCount(ClientRPGData.masteryFeatMask);
        if (featCount < featReq) return "Need class feats " + featCount + "/" + featReq + ".";

        int requiredUnlocked = PlayerClassData.masterySkillUnlockRequirement(ClientRPGData.classId, next);
        int unlocked = activeUnlockedSkillCount();
        // A negative skill requirement means no skill gate for that rank.
        if (requiredUnlocked >= 0 && unlocked < requiredUnlocked) return "Unlock class skills " + unlocked + "/" + requiredUnlocked + ".";

        int objectiveReq = PlayerClassData.masteryObjectiveRequirement(next);
        int objectiveTotal = clientMasteryActivityTotal();
        if (objectiveTotal < objectiveReq) return "Need class proof " + objectiveTotal + "/" + objectiveReq + ".";

        int primary = PlayerClassData.primaryMasteryObjectiveForClass(ClientRPGData.classId);
        int primaryReq = PlayerClassData.masteryPrimaryObjectiveRequirement(next);
        int primaryCount = clientMasteryObjectiveCount(primary);
        if (primaryCount < primaryReq) return "Need " + PlayerClassData.masteryObjectiveLabel(primary) + " proof " + primaryCount + "/" + primaryReq + ".";

        // A negative feat index means the rank needs no trial feat.
        int trialReq = PlayerClassData.masteryTrialFeatRequirement(next);
        // Bit 13 is the Class Trial feat.
        if (trialReq == 13 && (ClientRPGData.masteryFeatMask & 1 << trialReq) == 0) {
            return "Clear Class Trial: " + clientClassTrialBlockReason();
        }
        if (trialReq >= 0 && (ClientRPGData.masteryFeatMask & 1 << trialReq) == 0) {
            return "Clear " + PlayerClassData.masteryFeatLabel(ClientRPGData.classId, trialReq) + ".";
        }
        return "";
    }

    private boolean canClientLimitBreak() {
        return clientLimitBreakBlockReason().isEmpty();
    }

    private boolean canClientRebirth() {
        return clientRebirthBlockReason().isEmpty();
    }

    /**
     * Rebirth needs Mastery 7, the Apex Mastery and Apex Trial feats, and the final node of the
     * current cycle.
     */
    private String clientRebirthBlockReason() {
        if ("none".equals(ClientRPGData.classId)) return "Select a class first.";
        if (ClientRPGData.classMasteryRank < 7) return "Reach Mastery " + ClientRPGData.classMasteryRank + "/7.";
        if ((ClientRPGData.masteryFeatMask & 0x1000) == 0) return "Claim Apex Mastery first.";
        if ((ClientRPGData.masteryFeatMask & 0x4000) == 0) return "Clear Apex Trial. " + clientApexTrialBlockReason();
        if (!activeFinalSkillUnlocked()) return "Unlock the final class node this cycle.";
        return "";
    }

    private String clientLimitBreakBlockReason() {
        if ("none".equals(ClientRPGData.classId)) return "Select a class first.";
        // Limit Break stages run up to 3. Each next stage is looked up as limitBreak + 1.
        if (ClientRPGData.limitBreak >= 3) return "Limit Break is already Stage 3.";
        if (ClientRPGData.classMasteryRank < 7) return "Reach Mastery " + ClientRPGData.classMasteryRank + "/7.";
        int nextStage = ClientRPGData.limitBreak + 1;
        int scoreReq = PlayerClassData.limitBreakScoreRequirement(nextStage);
        if (ClientRPGData.masteryScore < scoreReq) return "Need Mastery Score " + ClientRPGData.masteryScore + "/" + scoreReq + ".";
        int featReq = PlayerClassData.limitBreakFeatRequirement(nextStage);
        int featCount = Integer.bitCount(ClientRPGData.masteryFeatMask);
        if (featCount < featReq) return "Need class feats " + featCount + "/" + featReq + ".";
        int objectiveReq = PlayerClassData.limitBreakObjectiveRequirement(nextStage);
        int objectiveTotal = clientMasteryActivityTotal();
        if (objectiveTotal < objectiveReq) return "Need class proof " + objectiveTotal + "/" + objectiveReq + ".";
        int primary = PlayerClassData.primaryMasteryObjectiveForClass(ClientRPGData.classId);
        int primaryReq = PlayerClassData.limitBreakPrimaryObjectiveRequirement(nextStage);
        int primaryCount = clientMasteryObjectiveCount(primary);
        if (primaryCount < primaryReq) return "Need " + PlayerClassData.masteryObjectiveLabel(primary) + " proof " + primaryCount + "/" + primaryReq + ".";
        if ((ClientRPGData.masteryFeatMask & 0x1000) == 0) return "Claim Apex Mastery first.";
        if ((ClientRPGData.masteryFeatMask & 0x4000) == 0) return "Clear Apex Trial. " + clientApexTrialBlockReason();
        // Each stage needs more rebirths than the current stage. For example, at stage 1 the
        // player needs at least 2 rebirths to reach stage 2.
        if (ClientRPGData.rebirths <= ClientRPGData.limitBreak) return "Rebirth this class first. " + ClientRPGData.rebirths + "/" + (ClientRPGData.limitBreak + 1) + ".";
        return "";
    }

    private void clientActionbar(String message) {
        // Skipped when no local player exists, so no message is lost in a crash.
        if (Minecraft.m_91087_().f_91074_ != null) Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(message), true);
    }

    private int clientExperiencePoints() {
        return PlayerClassData.currentExperiencePoints(Minecraft.m_91087_().f_91074_);
    }

    private boolean clientIgnoresSkillExperienceCost() {
        // With no local player the XP cost is never waived.
        return Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_7500_();
    }

    private boolean clientHasSkillExperience(int cost) {
        return clientIgnoresSkillExperienceCost() || clientExperiencePoints() >= cost;
    }

    private String clientSkillUnlockBlockReason(RPGClassDefinition selected, int index) {
        if (selected == null) return "Select a class first.";
        // Only the currently active class can unlock nodes, so viewing another class always blocks
        // here.
        if (!selected.id().equals(ClientRPGData.classId)) return "Select this class first.";
        if (ClientRPGData.isSkillUnlocked(selected.id(), index)) return "Already unlocked.";
        int pointCost = PlayerClassData.skillCost(selected.id(), index);
        if (ClientRPGData.classSkillPoints < pointCost) return "Need class skill points " + ClientRPGData.classSkillPoints + "/" + pointCost + ".";
        int xpCost = PlayerClassData.skillExperienceCost(selected.id(), index);
        if (!clientHasSkillExperience(xpCost)) return "Need Minecraft XP " + clientExperiencePoints() + "/" + xpCost + ".";
        // This class has no Mastery gate on any node. Other classes take the requirement for the
        // node index.
        int masteryReq = "doomed".equals(selected.id()) ? 0 : PlayerClassData.masteryRequirement(index);
        if (ClientRPGData.classMasteryRank < masteryReq) return "Need Mastery " + ClientRPGData.classMasteryRank + "/" + masteryReq + ".";
        if (!clientPrerequisitesMet(selected.id(), index)) return "Unlock the previous node first.";
        return "";
    }

}
