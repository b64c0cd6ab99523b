/*
 * Drives the class screen by clicking its own buttons through the host and reads the result two
 * ways: the lines each click prints, such as packets and action-bar messages, and the text the
 * screen draws, read by shows(). open() gives each test a known start by closing the screen,
 * running the setup, opening with the menu key and choosing a tab. Since the host session is
 * shared, tests set their state with debug commands first and undo what would disturb later tests,
 * such as an open trial.
 */
package net.dorvavan.ffrpg;

import static net.dorvavan.ffrpg.HostSession.run;
import static net.dorvavan.ffrpg.JobSteps.has;
import static net.dorvavan.ffrpg.JobSteps.nbt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The class screen, driven by clicks on its own buttons (window 480x270; the screen
 * draws a 1280x720 layout at 0.375). Tabs: Classes 44, Skills 120, Mastery 195, Limit Break 266, Attributes 343,
 * System 423 (y 46). Modal: Cancel 150,166, confirm 303,166.
 */
class ScreenJobsTest {
    /**
     * The confirm button of the confirmation modal.
     */
    private static final String CONFIRM = "click 303 166";

    /** Closes what is open, runs the setup, opens the screen with ] and clicks the tab. */
    private static List<String> open(String tab, String... setup) {
        // Closing first lets each open start from no screen.
        run("esc");
        // The setup runs before the screen opens, so the sync the menu key requests brings its
        // state.
        run(setup);
        List<String> out = run("key open_menu", "click " + tab + " 46");
        has(out, "[screen] open ClassScreen");
        return out;
    }

    /** The screen's text shows this string (positions move while the screen animates). */
    private static void shows(String... texts) {
        List<String> drawn = run("screen");
        for (String text : texts) {
            assertTrue(drawn.stream().anyMatch(l -> l.startsWith("[screen] " + text + " @")), () -> text + " in\n" + String.join("\n", drawn));
        }
    }

    @Test
    void theMenuKeyRequestsASyncAndOpensTheScreen() {
        run("esc", "/ffrpg_debug clearclass");
        has(run("key open_menu"), "[packet] C2S C2SRequestSyncPacket", "[packet] S2C S2CSyncPlayerDataPacket", "[screen] open ClassScreen");
        // With no class, the Classes tab lists Knight with a Select Class button.
        shows("Classes", "Skills", "Mastery", "Limit Break", "Attributes", "System", "Knight", "Select Class");
        has(run("esc"), "[screen] close");
    }

    @Test
    void selectingAClassGoesThroughTheConfirmationAndTheServerAnswerShows() {
        open("44", "/ffrpg_debug clearclass");
        has(run("click 415 240"), "[sound] play ffrpg:ui_tab MASTER vol 0.25 pitch 0.72");
        shows("Confirm Class", "Bind Class", "Cancel");
        // Confirming sends the request, and the server's answer then shows on the screen as the
        // current class.
        has(run(CONFIRM), "[packet] C2S C2SSelectClassPacket", "[actionbar] Class regalia equipped.", "[chat] Class selected: Knight");
        shows("Current class", "Current Class");
        // the modal's Cancel sends nothing
        open("44", "/ffrpg_debug clearclass");
        List<String> cancel = run("click 415 240", "click 150 166");
        assertFalse(cancel.contains("[packet] C2S C2SSelectClassPacket"), () -> String.join("\n", cancel));
        // Cancel only plays the deny sound.
        has(cancel, "[sound] play ffrpg:ui_deny MASTER vol 0.25 pitch 0.68");
    }

    @Test
    void aShortenedLabelShowsItsFullTextOnHover() {
        open("44", "/ffrpg_debug clearclass");
        // the mouse on the Titan card's lineage line, cut to fit the class list
        run("click 60 116");
        // The hover shows the full text over two lines next to the shortened label.
        shows("Requires Knight lineage: …", "Requires Knight lineage: Mastery 7, Apex", "Trial, Rebirth, Limit Break");
    }

    @Test
    void spendingAnAttributePoint() {
        open("343", "/ffrpg_debug class knight", "/ffrpg_debug attr health 0", "/ffrpg_debug attrpoints 3");
        has(run("click 410 227"), "[packet] C2S C2SSpendAttributePacket", "[packet] S2C S2CRewardFeedbackPacket");
        // 3 points less the one spent leaves 2, and health rises to level 1.
        shows("Attribute points: 2", "Level 1 / 10");
        assertEquals(1, nbt("attr_health"));
    }

    @Test
    void unlockingASkillNodeAndTheClientGateRefusingIt() {
        // Five points and no mastery, rebirth, score or XP, so the XP rule is the one that blocks.
        open("120", "/ffrpg_debug class archer", "/ffrpg_debug skillpoints 5", "/ffrpg_debug mastery 0",
                "/ffrpg_debug rebirths 0", "/ffrpg_debug masteryscore 0", "xp -100000");
        // no Minecraft XP: the screen refuses without sending
        List<String> refused = run("click 400 225");
        assertFalse(refused.contains("[packet] C2S C2SSpendSkillPacket"), () -> String.join("\n", refused));
        has(refused, "[actionbar] Skill blocked: Need Minecraft XP 0/400.");
        // a node whose parent is locked is refused too
        has(run("click 180 136", "click 400 225"), "[sound] play ffrpg:ui_deny MASTER vol 0.25 pitch 0.75");
        // With XP back, the node at 212,110 is selected before the unlock button is clicked.
        run("xp 1000", "click 212 110");
        has(run("click 400 225"), "[packet] C2S C2SSpendSkillPacket", "[actionbar] Skill unlocked: Hunter's Line");
        // 5 points less 1 leaves 4.
        shows("State: unlocked", "Skill points: 4 · Mastery 0");
    }

    @Test
    void claimingAMasteryRank() {
        // Class and node 0 are set before open(), whose setup then sets mastery, score and proof.
        run("/ffrpg_debug class knight", "/ffrpg_debug unlockskill 0");
        open("195", "/ffrpg_debug mastery 0", "/ffrpg_debug masteryscore 1000", "/ffrpg_debug proof 12");
        has(run("click 90 181"), "[packet] C2S C2SClaimMasteryPacket", "[actionbar] Mastery rank 1 claimed.");
        // After the claim, the Mastery tab shows the next stage.
        shows("Stage 2 — Measured Cut");
        assertEquals(1, nbt("classMasteryRank"));
    }

    @Test
    void startingTheClassTrialFromTheFullRecord() {
        // a rebirth clears the feats and nodes the debug unlocks grant, so the Class Trial is not yet cleared
        run("/ffrpg_debug class knight", "/ffrpg_debug unlockskill 0", "/ffrpg_debug unlockskill 1", "/ffrpg_debug unlockskill 3",
                "/ffrpg_debug unlockskill 5", "/ffrpg_debug rebirth");
        // Mastery 3, ten skill points and XP let the screen unlock the nodes again, each by
        // clicking the node and then the unlock button.
        open("120", "/ffrpg_debug mastery 3", "/ffrpg_debug skillpoints 10", "xp 5000");
        run("click 400 225", "click 180 136", "click 400 225", "click 260 136", "click 400 225", "click 217 164", "click 400 225");
        // With score and feats set, the Mastery tab is opened and 393,77 clicked to show the full
        // record with the trial stage.
        run("/ffrpg_debug masteryscore 8500", "/ffrpg_debug masteryfeat 5", "click 195 46", "click 393 77");
        shows("Open Gate", "Open Apex", "Stage 4 — Class Trial");
        // Starting the trial opens the gate and asks the player to stand still.
        has(run("click 50 236"), "[packet] C2S C2SStartMasteryTrialPacket", "[actionbar] The gate opens. Hold still until it binds.",
                "[actionbar] Trial gate opening. Stand still for 5s.");
        // Leaving the trial keeps later tests in the shared session out of it.
        run("/ffrpg trial leave");
    }

    @Test
    void limitBreakAndRebirthThroughTheirConfirmations() {
        // One setup for both confirmations: Limit Break stage 0 and one rebirth, with proof and
        // nodes set.
        String[] ready = {"/ffrpg_debug class knight", "/ffrpg_debug unlockskill 0", "/ffrpg_debug unlockskill 1",
                "/ffrpg_debug unlockskill 3", "/ffrpg_debug unlockskill 5", "/ffrpg_debug proof 999",
                "/ffrpg_debug limitbreak 0", "/ffrpg_debug rebirths 1"};
        open("266", ready);
        run("click 340 208");
        shows("Confirm Limit Break", "Break Limit");
        has(run(CONFIRM), "[packet] C2S C2SLimitBreakPacket", "[actionbar] Limit Break stage 1 reached.");
        shows("Current Limit Break: 1/3");
        // Opening with the same setup puts Limit Break and rebirths back to 0 and 1 before the
        // rebirth.
        open("266", ready);
        run("click 398 208");
        has(run(CONFIRM), "[packet] C2S C2SRebirthClassPacket",
                "[actionbar] Rebirth complete. The class begins anew. Rebirth count and Limit Break stages remain.");
        shows("Rank 0/7");
        // The setup's one rebirth plus this one gives 2.
        assertEquals(2, nbt("rebirths"));
        // the client gate refuses a second Limit Break at once
        has(run("click 340 208"), "[actionbar] Limit Break blocked: Reach Mastery 0/7.");
    }

    @Test
    void renouncingThePathFromTheSystemTab() {
        open("423", "/ffrpg_debug clearclass");
        // With no class, the renounce button answers with a refusal.
        has(run("click 385 239"), "[actionbar] No active path to renounce.");
        open("423", "/ffrpg_debug class rogue", "/ffrpg_debug mastery 2", "/ffrpg_debug skillpoints 3");
        run("click 385 239");
        has(run(CONFIRM), "[packet] C2S C2SRenouncePathPacket", "[actionbar] Path renounced. Class progress was burned.");
        assertTrue(run("nbt").get(0).contains("classId:\"none\""));
        // Renouncing burns the three skill points and mastery 2, leaving both at 0.
        assertEquals(0, nbt("classSkillPoints"));
        assertEquals(0, nbt("classMasteryRank"));
    }

    @Test
    void guidesWarningAndSystemSettingsSavedToTheClientConfig() throws Exception {
        open("44", "/ffrpg_debug clearclass");
        // the Runeblade guide, closed with its X
        has(run("click 110 127"), "[sound] play ffrpg:ui_tab MASTER vol 0.25 pitch 0.92");
        shows("Scroll to read more.", "X");
        // Clicks the guide's X near the top right corner.
        run("click 470 10");
        // Sinned asks first; Cancel leaves the preview as it was, Continue shows it
        run("scroll 60 150 -20", "click 70 128");
        shows("Content Warning", "Don't ask again", "Continue");
        run("click 140 172");
        run("click 70 128", "click 325 172");
        // After Continue, the Sinned preview shows its lineage and that it is locked.
        shows("Apostle lineage · Ordeal survivor", "Lineage Locked");
        for (String tab : new String[] {"120", "195", "266", "343"}) {
            has(run("click " + tab + " 46"), "[sound] play ffrpg:ui_tab MASTER vol 0.25 pitch 1.0");
        }
        run("click 423 46");
        shows("UI Font: Default", "Renounce Path");
        // One font click moves from Default to Default Large, saved as uiFontPreset = 1.
        has(run("click 380 74"), "[actionbar] RPG UI font: Default Large");
        has(run("click 70 239"), "[actionbar] Help tooltips: off");
        has(run("click 170 239"), "[actionbar] Locked requirement info: off");
        has(run("click 270 239"), "[actionbar] Additional tooltip info: off");
        // The settings are read back from the client config file the screen saved to.
        String toml = Files.readString(Path.of("target/run/config/ffrpg-client.toml"));
        assertTrue(toml.contains("uiFontPreset = 1") && toml.contains("helpTooltips = false")
                && toml.contains("lockedInfo = false") && toml.contains("additionalInfo = false"), toml);
        // Four more font clicks and one more click on each toggle follow before the test ends.
        run("click 380 74", "click 380 74", "click 380 74", "click 380 74", "click 70 239", "click 170 239", "click 270 239");
    }
}
