/*
 * Client screen for the RPG class system that draws every panel on a fixed 1280 by 720 virtual
 * canvas and maps mouse input back into that canvas. Each frame, renderVirtual draws the header
 * and tabs and calls one tab renderer chosen by selectedTab. It then layers the class guide, the
 * sensitive-content warning and the confirmation modal on top. The mouse handlers check those
 * modals first; otherwise they test fixed canvas rectangles that must match the coordinates the
 * renderers used. Progress comes from ClientRPGData, gating rules from PlayerClassData and class
 * definitions from RPGClasses. Client-side block-reason methods decide how buttons look, and
 * confirmed actions are sent as C2S packets through NetworkHandler.
 */
package net.dorvavan.ffrpg.client.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.dorvavan.ffrpg.client.ClientRPGData;
import net.dorvavan.ffrpg.common.FFRPGClientConfig;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.dorvavan.ffrpg.common.classsystem.RPGClasses;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import java.util.Locale;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.dorvavan.ffrpg.common.ModSounds;
import net.dorvavan.ffrpg.common.network.C2SLimitBreakPacket;
import net.dorvavan.ffrpg.common.network.C2SRebirthClassPacket;
import net.dorvavan.ffrpg.common.network.C2SRenouncePathPacket;
import net.dorvavan.ffrpg.common.network.C2SSelectClassPacket;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.minecraft.sounds.SoundEvent;
import net.dorvavan.ffrpg.common.network.C2SClaimMasteryPacket;
import net.dorvavan.ffrpg.common.network.C2SSpendAttributePacket;
import net.dorvavan.ffrpg.common.network.C2SSpendSkillPacket;
import net.dorvavan.ffrpg.common.network.C2SStartMasteryTrialPacket;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;


/**
 * Screen state is split in two. Static fields outlive one instance: the UI preferences and the
 * session dismissal set. Instance fields hold selection, scroll offsets, modal flags and animation
 * timestamps. Render and input code read the same fields and the same layout numbers, so a change
 * on one side must be mirrored on the other.
 */
public class ClassScreen extends Screen {
    /**
     * Class ids whose sensitive warning was dismissed with the middle button. Being static, the
     * set lasts as long as the class stays loaded, so reopening the screen does not show that
     * warning again, but nothing here writes it to config.
     */
    private static final Set<String> sensitiveWarningDismissedForSession = new HashSet<>();
    /**
     * Virtual canvas size. Every layout coordinate in this class is in this 1280 by 720 space, and
     * m_7856_ derives scale and offsets from it.
     */
    private static final int VW=1280, VH=720;
    /**
     * Packed colour ints are always passed through withAlpha, which throws away their top byte and
     * substitutes the current fade alpha. Their own alpha bits therefore have no effect on what is
     * drawn.
     */
    private static final int BG=-234485744, VOID=-654311424;
    private static final int PANEL=-267710180, PANEL_2=-384755675, PANEL_3=-669704144;
    private static final int LINE=-1991877508;
    private static final int GOLD=-18324, BLUE=-6964993, GREEN=-6946892;
    private static final int RED=-39076, PURPLE=-2318081, MUTED=-6510665, TEXT=-1512462;
    private static final long DOOMED_FALLBACK_MAX_PROGRESS_TICKS = 12096000L;
    /**
     * Font ids, display names, scales and bold flags are parallel arrays indexed by
     * debugUiFontMode, so they must keep the same length. Each accessor clamps the index to its
     * own array's bounds.
     */
    private static final net.minecraft.resources.ResourceLocation[] DEBUG_UI_FONTS = {
            new net.minecraft.resources.ResourceLocation("minecraft", "default"),
            new net.minecraft.resources.ResourceLocation("minecraft", "default"),
            new net.minecraft.resources.ResourceLocation("minecraft", "default"),
            new net.minecraft.resources.ResourceLocation("minecraft", "default"),
            new net.minecraft.resources.ResourceLocation("minecraft", "default")
    };
    private static final String[] DEBUG_UI_FONT_NAMES = {"Default", "Default Large", "Default XL", "Default Bold", "Default Bold XL"};
    /**
     * Text drawn through the debug helpers is scaled by these factors. Wrap widths, line heights
     * and tooltip boxes are all derived from the active one, so changing a value reflows every
     * text block.
     */
    private static final float[] DEBUG_UI_FONT_SCALES = {1.10F, 1.20F, 1.30F, 1.15F, 1.25F};
    private static final boolean[] DEBUG_UI_FONT_BOLD = {false, false, false, true, true};
    /**
     * Index of the current font preset. It is static so it persists across screen instances;
     * loadUiSettings reads it, and the System tab button advances it modulo DEBUG_UI_FONTS.length.
     */
    private static int debugUiFontMode = 0;
    /**
     * uiTooltipsEnabled gates registerTextHoverTooltip and the feat hint. additionalInfoTooltips
     * switches skill, passive and ultimate tooltips to their long readouts. showLockedRequirements
     * decides whether locked subclass rows and status chips spell out their unlock rules.
     */
    private static boolean uiTooltipsEnabled = true;
    private static boolean additionalInfoTooltips = true;
    private static boolean showLockedRequirements = true;
    /**
     * Makes loadUiSettings read the config only once per loaded class. Later constructions keep
     * the in-memory values, which saveUiSettings writes back after each toggle.
     */
    private static boolean uiSettingsLoaded = false;

    /**
     * Called from the constructor. The flag is set before reading, so a failing read is not
     * retried and the fields keep whatever they held. The preset is clamped to 0..4, so an
     * out-of-range stored value cannot index past the font arrays.
     */
    private static void loadUiSettings() {
        if (uiSettingsLoaded) return;
        uiSettingsLoaded = true;
        try {
            debugUiFontMode = Math.max(0, Math.min(DEBUG_UI_FONTS.length - 1, FFRPGClientConfig.uiFontPreset()));
            uiTooltipsEnabled = FFRPGClientConfig.helpTooltips();
            additionalInfoTooltips = FFRPGClientConfig.additionalInfo();
            showLockedRequirements = FFRPGClientConfig.lockedInfo();
        } catch (Exception ignored) {
            // Keep the default settings when the config cannot be read.
        }
    }

    /**
     * Writes all four preferences after any System tab toggle. A failure is swallowed, so the
     * toggle still takes effect in memory for the rest of the session.
     */
    private static void saveUiSettings() {
        try {
            FFRPGClientConfig.setUiFontPreset(debugUiFontMode);
            FFRPGClientConfig.setHelpTooltips(uiTooltipsEnabled);
            FFRPGClientConfig.setAdditionalInfo(additionalInfoTooltips);
            FFRPGClientConfig.setLockedInfo(showLockedRequirements);
        } catch (Exception ignored) {
            // Saving is best effort; the screen keeps working either way.
        }
    }
    /**
     * Tab indices: 0 Classes, 1 Skills, 2 Mastery, 3 Limit Break, 4 Attributes, 5 System. These
     * match the switch in renderVirtual, where any other value also falls to renderSystem.
     */
    private int selectedTab = 0;
    /**
     * Roster selection used by the Classes and Skills tabs. It can differ from
     * ClientRPGData.classId, which names the class the player actually holds.
     */
    private String selectedClassId = "knight";
    /**
     * Index into the selected class's skillKeys. selectClassPreview resets it to 0, and
     * renderSkillDetailPanel clamps it before use.
     */
    private int selectedSkillIndex = 0;
    /**
     * Scroll offsets are in canvas pixels, and each is clamped against its own max function when
     * scrolled or drawn. collapsedBranches lists root ids whose subclasses are hidden, so an empty
     * set means every branch is expanded. masteryFullRecord swaps the lower Mastery area between a
     * hint block and the trial, feat and ledger panels.
     */
    private String selectedAttribute = "health"; private int classScroll = 0; private int loreScroll = 0; private int ultimateScroll = 0; private int skillScroll = 0; private int attributePanel = 0; private int archiveScroll = 0; private int masteryFeatScroll = 0; private final Set<String> collapsedBranches = new HashSet<>(); private boolean masteryFullRecord = false;
    /**
     * While open, the large guide modal takes every click and wheel event. openClassGuide resets
     * classGuideScroll to 0, and the wheel handler clamps it to 0..900.
     */
    private boolean classGuideOpen = false;
    private int classGuideScroll = 0;
    /**
     * The warning remembers which class triggered it and whether the request was a guide or a
     * preview, so accepting it can continue the original action.
     */
    private boolean sensitiveWarningOpen = false; private boolean sensitiveWarningAccepted = false; private boolean pendingSensitiveGuide = false; private String pendingSensitiveClassId = "";
    /**
     * A non-blank value opens the confirmation modal. The values used are select_class,
     * renounce_path, limit_break and rebirth, and confirmationOpen tests only this field.
     */
    private String pendingConfirmAction = "";
    /**
     * Filled only for select_class; the other actions act on ClientRPGData.classId.
     */
    private String pendingConfirmClassId = "";
    /**
     * Start of the dialog's 180 ms fade-in, set when a confirmation opens.
     */
    private long pendingConfirmOpenedAtMs = 0L;
/**
 * Clocks for the ease-in animations. Setting one to the current time restarts the opening, tab,
 * class, skill or attribute animation that reads it.
 */
private long openedAtMs, tabChangedAtMs, classSelectedAtMs, skillSelectedAtMs, attributeSelectedAtMs;
/**
 * Hover key seen last frame. updateHoverAudio plays its sound only when this changes.
 */
private String lastHoveredControl = "";
/**
 * Particle bursts spawned by actions. addUiBurst caps the list at 18, and renderUiBursts removes
 * expired entries.
 */
private long lastHoverSoundMs = 0L;    private final List<UiBurst> uiBursts = new ArrayList<>();

    /**
     * scale and the offsets map the canvas to the window. hoverMx and hoverMy hold the canvas
     * mouse for tooltip tests and start far off-canvas, so nothing counts as hovered before the
     * first frame. pendingHoverTooltip keeps at most one tooltip per frame, and
     * tooltipCaptureEnabled lets modals block tooltips from the content beneath them.
     */
    private float scale=1f; private int offsetX=0, offsetY=0; private int hoverMx=-1000, hoverMy=-1000; private net.minecraft.network.chat.Component pendingHoverTooltip=null; private boolean tooltipCaptureEnabled=true;

    /**
     * The constructor previews the held class when there is one and falls back to knight when
     * RPGClasses does not know the id; every animation clock starts now. m_7856_ sets scale to
     * min(1, f_96543_/1280, f_96544_/720), so the canvas never grows past 1. At 1920 by 1080 the
     * scale stays 1 and the offsets are 320 and 180. At 960 by 540 the scale is 0.75 and both
     * offsets are 0.
     */
    public ClassScreen(){super(net.minecraft.network.chat.Component.m_237115_("screen.ffrpg.class_screen")); loadUiSettings(); if (!"none".equals(ClientRPGData.classId)) this.selectedClassId=ClientRPGData.classId; RPGClassDefinition selected=RPGClasses.get(this.selectedClassId); if (selected==null) this.selectedClassId="knight"; long now=System.currentTimeMillis(); openedAtMs=now; tabChangedAtMs=now; classSelectedAtMs=now; skillSelectedAtMs=now; attributeSelectedAtMs=now;}    @Override protected void m_7856_(){float sx=(float)this.f_96543_/VW; float sy=(float)this.f_96544_/VH; scale=Math.min(1f, Math.min(sx, sy)); offsetX=(int)((this.f_96543_-VW*scale)*0.5f); offsetY=(int)((this.f_96544_-VH*scale)*0.5f);}
    /**
     * The mouse is converted to canvas coordinates, then renderVirtual runs inside the offset and
     * scale transform. The tooltip collected during that pass is drawn after the transform is
     * undone, at the raw mouse position and wrapped to 260, so it is not shrunk with the canvas.
     * It is cleared after drawing so it cannot carry into the next frame.
     */
    @Override public void m_88315_(GuiGraphics graphics,int mouseX,int mouseY,float partialTick){this.m_280273_(graphics); int mx=toVirtualX(mouseX); int my=toVirtualY(mouseY); graphics.m_280168_().m_85836_(); graphics.m_280168_().m_252880_(offsetX,offsetY,0.0F); graphics.m_280168_().m_85841_(scale,scale,1f); renderVirtual(graphics,mx,my); graphics.m_280168_().m_85849_(); if (pendingHoverTooltip!=null) { graphics.m_280245_(this.f_96547_, this.f_96547_.m_92923_(pendingHoverTooltip, 260), mouseX, mouseY); pendingHoverTooltip=null; }}

    /**
     * Each frame clears the pending tooltip. It then turns tooltip capture off while any modal is
     * open, so tab content underneath cannot claim the tooltip. The open animation eases over 360
     * ms: at 180 ms ease gives 0.875, so slideY is 2 and alpha 223.
     */
    private void renderVirtual(GuiGraphics g,int mx,int my){hoverMx=mx; hoverMy=my; pendingHoverTooltip=null; boolean anyModalOpen=classGuideOpen || sensitiveWarningOpen || confirmationOpen(); tooltipCaptureEnabled=!anyModalOpen; float open=ease(msSince(openedAtMs), 360); int slideY=(int)((1f-open)*18f); int alpha=(int)(255*open); g.m_280509_(6,6+slideY,VW-6,VH-6+slideY, withAlpha(VOID,alpha)); g.m_280509_(16,18+slideY,VW-16,VH-18+slideY, withAlpha(BG,alpha)); g.m_280509_(28,28+slideY,VW-28,82+slideY, withAlpha(-15459029,alpha)); g.m_280509_(28,82+slideY,VW-28,84+slideY, withAlpha(LINE,alpha));
        drawScaledString(g, this.f_96539_.m_6881_().m_130940_(ChatFormatting.BOLD), 52, 37+slideY, 2.05f, withAlpha(-4126,alpha));
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.header.subtitle"), 330, 39+slideY, withAlpha(-2299905,alpha), false); g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.header.subtitle_2"), 330, 55+slideY, withAlpha(-7100728,alpha), false);
        // Draw order sets stacking: tabs, tab body, bursts, then the guide, the warning and the
        // confirmation. Capture is re-enabled only for the topmost modal. The guide gets it only
        // when no warning or confirmation is open, the warning only without a confirmation, and
        // the confirmation always, so only the front layer can set a tooltip.
        renderTabs(g,mx,my,slideY,alpha); updateHoverAudio(mx,my); switch(selectedTab){case 0->renderClasses(g,mx,my,slideY,alpha);case 1->renderSkills(g,mx,my,slideY,alpha);case 2->renderMastery(g,mx,my,slideY,alpha);case 3->renderLimitBreak(g,mx,my,slideY,alpha);case 4->renderAttributes(g,mx,my,slideY,alpha);default->renderSystem(g,mx,my,slideY,alpha);} renderUiBursts(g); if (classGuideOpen) { tooltipCaptureEnabled=!sensitiveWarningOpen && !confirmationOpen(); renderLargeClassGuide(g,mx,my,alpha); } if (sensitiveWarningOpen) { tooltipCaptureEnabled=!confirmationOpen(); renderSensitiveWarning(g,mx,my,alpha); } if (confirmationOpen()) { tooltipCaptureEnabled=true; renderConfirmationModal(g,mx,my,alpha); }}


    /**
     * A short-lived particle burst. Its fields are fixed at creation, and renderUiBursts derives
     * each frame's shape from them and the elapsed time.
     */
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
            // The seed mixes position with the low 16 bits of the start time, so bursts at the
            // same spot still differ. All terms are non-negative, so seed % 360 is a start angle
            // of 0 to 359 degrees. For x 640, y 360 and low bits 1000, the seed is 19840 + 6120 +
            // 1000 = 26960, giving 320 degrees.
            this.seed = x * 31 + y * 17 + (int) (startedAtMs & 0xFFFFL);
        }
    }

    /**
     * Records a tooltip only when capture is on, the text is non-blank and the canvas mouse is
     * inside the box. Later calls in the same frame overwrite earlier ones, so the last control
     * drawn under the cursor wins.
     */
    private void registerHoverTooltip(net.minecraft.network.chat.Component fullText,int x,int y,int w,int h){if(!tooltipCaptureEnabled||fullText==null)return; if(fullText.getString().isBlank())return; if(inside(hoverMx,hoverMy,x,y,w,h)) pendingHoverTooltip=fullText;}

    /**
     * Text tooltips obey the Help Tooltips setting and are skipped on tab 5. The System tab calls
     * registerHoverTooltip directly, so its button explanations still appear with help tooltips
     * off.
     */
    private void registerTextHoverTooltip(net.minecraft.network.chat.Component fullText,int x,int y,int w,int h){if(!uiTooltipsEnabled||selectedTab==5)return; registerHoverTooltip(fullText,x,y,w,h);}



    /**
     * Null and blank both count as closed, which is why every cancel path resets the field to an
     * empty string.
     */
    private boolean confirmationOpen(){return pendingConfirmAction!=null && !pendingConfirmAction.isBlank();}

    /**
     * Draws the dialog for the pending action. Its 306, 158, 668 by 322 frame and both button
     * rectangles are repeated in handleConfirmationClick, so the two must move together.
     */
    private void renderConfirmationModal(GuiGraphics g,int mx,int my,int alpha){
        int x=306,y=158,w=668,h=322;
        // The dialog fade multiplies the screen alpha; 90 ms into the 180 ms ease the dialog is at
        // 0.875 of it.
        float t=ease(msSince(pendingConfirmOpenedAtMs),180);
        int a=(int)(alpha*t);
        boolean limit="limit_break".equals(pendingConfirmAction);
        boolean rebirth="rebirth".equals(pendingConfirmAction);
        boolean renounce="renounce_path".equals(pendingConfirmAction);
        boolean select="select_class".equals(pendingConfirmAction);
        int accent=renounce?RED:(limit?BLUE:(select?GOLD:GOLD));
        // Class selection describes the class being chosen; every other action describes the class
        // the player holds.
        String targetClass = select ? pendingConfirmClassId : ClientRPGData.classId;
        RPGClassDefinition target = RPGClasses.get(targetClass);
        String className=target==null?targetClass:Component.m_237115_(target.displayKey()).getString();
        String title=renounce?"Renounce Path":(select?"Confirm Class":(limit?"Confirm Limit Break":"Confirm Rebirth"));
        // Stage being claimed, capped at 3. With limitBreak 1 the dialog and its stage rule talk
        // about stage 2.
        int stage=Math.min(3, ClientRPGData.limitBreak+1);

        g.m_280168_().m_85836_();
        // A depth offset of 790 keeps this dialog above the guide at 700 and the warning at 760
        // when several are drawn in one frame.
        g.m_280168_().m_252880_(0.0F,0.0F,790.0F);
        g.m_280509_(0,0,VW,VH,withAlpha(-402653184,a));
        g.m_280509_(x-14,y-14,x+w+14,y+h+14,withAlpha(renounce?1883901968:1882926872,a));
        g.m_280509_(x-8,y-8,x+w+8,y+h+8,withAlpha(-16447214,a));
        g.m_280509_(x,y,x+w,y+h,withAlpha(-16051940,a));
        g.m_280509_(x,y,x+w,y+52,withAlpha(limit?-15721422:(renounce?-13889520:-14280180),a));
        g.m_280509_(x,y,x+6,y+h,withAlpha(accent,a));
        g.m_280509_(x+22,y+51,x+w-22,y+52,withAlpha(0x66FFFFFF,a));

        g.m_280614_(this.f_96547_,Component.m_237113_(title).m_130940_(ChatFormatting.BOLD),x+24,y+18,withAlpha(-4126,a),false);
        g.m_280614_(this.f_96547_,Component.m_237113_(className),x+w-210,y+18,withAlpha(accent,a),false);

        g.m_280509_(x+24,y+76,x+w-24,y+170,withAlpha(-15656924,a));
        g.m_280509_(x+24,y+76,x+28,y+170,withAlpha(accent,a));
        if(select){
            // A non-blank parent marks the target as a subclass, which gets lineage wording
            // instead of the root-class binding text.
            String parent=RPGClasses.parentOf(targetClass);
            if(parent!=null && !parent.isBlank()){
                String parentName=Component.m_237115_("class.ffrpg."+parent).getString();
                renderWrapped(g,Component.m_237113_("This starts the "+parentName+" lineage subclass path. Subclasses require the completed parent lineage: Mastery 7, Apex Trial, Rebirth, and Limit Break."),x+42,y+92,w-84,3,withAlpha(TEXT,a));
                renderWrapped(g,Component.m_237113_("The subclass begins as a new path. Use Renounce Path later if you want to burn this choice."),x+42,y+134,w-84,2,withAlpha(-10848,a));
            } else {
                renderWrapped(g,Component.m_237113_("Selecting "+className+" binds this character to that lineage. This is not a casual loadout swap."),x+42,y+92,w-84,3,withAlpha(TEXT,a));
                renderWrapped(g,Component.m_237113_("Mastery 7, Apex Trial, Rebirth, and Limit Break on this class decide which subclasses open later."),x+42,y+134,w-84,2,withAlpha(-10848,a));
            }
        } else if(renounce){
            // An early renounce means no rebirths, no Limit Break, rank 1 or lower, and less score
            // than rank 2 needs. The text then calls the reset free; the same test is repeated
            // below for the result line.
            boolean early=ClientRPGData.rebirths==0 && ClientRPGData.limitBreak==0 && ClientRPGData.classMasteryRank<=1 && ClientRPGData.masteryScore<PlayerClassData.masteryScoreRequirement(2);
            // Renouncing doomed or dragon_class_interface uses purge wording and, further down,
            // the Purge Path label.
            boolean doomedPath=("doomed".equals(targetClass) || "dragon_class_interface".equals(targetClass));
            if(doomedPath){
                renderWrapped(g,Component.m_237113_("This burns the current RPG path and tells the Doomed mod to purge its condition data too: Doomed state, Corebound flag, wounds, vitals, growth progress, and active deterioration."),x+42,y+92,w-84,4,withAlpha(-11574,a));
            } else {
                renderWrapped(g,Component.m_237113_(early
                        ?"Early reset is free. Your current class choice and starter progress will be cleared."
                        :"This burns the current path: class, skills, mastery progress, feats, trials, Limit Break stages, and active class resources."),x+42,y+92,w-84,3,withAlpha(TEXT,a));
                renderWrapped(g,Component.m_237113_("Permanent lineage unlocks already earned are preserved. Use this only when you want to choose again."),x+42,y+134,w-84,2,withAlpha(-10848,a));
            }
        } else if(limit){
            renderWrapped(g,Component.m_237113_("Claim Limit Break Stage "+stage+". This consumes one rebirth credit and permanently raises this class ceiling."),x+42,y+92,w-84,2,withAlpha(TEXT,a));
            // The stage rule text comes from PlayerClassData for the held class and the stage
            // computed above.
            renderWrapped(g,Component.m_237113_(PlayerClassData.limitBreakStageRule(ClientRPGData.classId,stage)),x+42,y+122,w-84,3,withAlpha(-10848,a));
        } else {
            renderWrapped(g,Component.m_237113_("Rebirth fully resets this class: mastery rank, score, feats, trials, skills, and class resources start over."),x+42,y+92,w-84,3,withAlpha(TEXT,a));
            renderWrapped(g,Component.m_237113_("Rebirth count and Limit Break stages are permanent. Limit Break is optional and never required to Rebirth."),x+42,y+134,w-84,2,withAlpha(-10848,a));
        }

        g.m_280509_(x+24,y+190,x+w-24,y+246,withAlpha(-16249579,a));
        g.m_280509_(x+24,y+190,x+28,y+246,withAlpha(renounce?RED:(limit?PURPLE:BLUE),a));
        boolean renounceEarly=renounce && ClientRPGData.rebirths==0 && ClientRPGData.limitBreak==0 && ClientRPGData.classMasteryRank<=1 && ClientRPGData.masteryScore<PlayerClassData.masteryScoreRequirement(2);
        boolean renounceDoomedPath=renounce && ("doomed".equals(targetClass) || "dragon_class_interface".equals(targetClass));
        // The result line is chosen by action. Renounce has three variants (purge, early, normal),
        // select shows a review hint, limit break shows current and next stage, and rebirth shows
        // the mastery, Limit Break and rebirth counts.
        String costLine=renounce
                ?(renounceDoomedPath
                    ?"Result: no active RPG class. Doomed/Corebound state is purged through soft compat if the Doomed mod is installed."
                    :(renounceEarly
                        ?"Result: no active class. Field Study and unlocked subclass lineages stay. This early reset costs you nothing meaningful."
                        :"Result: no active class. Field Study and unlocked subclass lineages stay. Burned class progress is not refunded."))
                :(select
                    ?"Before selecting, review this class role, passives, ultimate, and subclass lineage requirements."
                    :(limit
                        ?("Current: Rebirths "+ClientRPGData.rebirths+" / Limit Break "+ClientRPGData.limitBreak+" \u2192 "+stage+" \u2022 Reward: permanent class mutation + ultimate upgrade")
                        :("Current: Mastery "+ClientRPGData.classMasteryRank+"/7 \u2022 Limit Break "+ClientRPGData.limitBreak+"/3 \u2022 Rebirths "+ClientRPGData.rebirths)));
        renderWrapped(g,Component.m_237113_(costLine),x+42,y+207,w-84,2,withAlpha(-4668200,a));

        // Both buttons sit 56 above the bottom edge and are 34 tall: Cancel at x+28, 170 wide, and
        // confirm at x+w-246, 218 wide. These are the rectangles handleConfirmationClick tests.
        int by=y+h-56;
        boolean cancelHover=inside(mx,my,x+28,by,170,34);
        boolean confirmHover=inside(mx,my,x+w-246,by,218,34);
        g.m_280509_(x+28,by,x+198,by+34,withAlpha(cancelHover?-14341322:-15328476,a));
        g.m_280509_(x+28,by+31,x+198,by+34,withAlpha(MUTED,a));
        g.m_280653_(this.f_96547_,Component.m_237113_("Cancel"),x+113,by+12,withAlpha(-2630424,a));
        g.m_280509_(x+w-246,by,x+w-28,by+34,withAlpha(confirmHover?-12898536:-14410992,a));
        g.m_280509_(x+w-246,by+31,x+w-28,by+34,withAlpha(accent,a));
        // The confirm label follows the action; the doomed or dragon renounce reads Purge Path.
        String label=renounce?(renounceDoomedPath?"Purge Path":"Renounce Path"):(select?"Bind Class":(limit?"Break Limit":"Rebirth Class"));
        g.m_280653_(this.f_96547_,Component.m_237113_(label),x+w-137,by+12,withAlpha(-6716,a));
        g.m_280168_().m_85849_();
    }



    /**
     * Warning shown before previewing, or opening the guide for, a class that
     * requiresSensitiveWarning flags. Its frame and button rectangles are repeated in
     * handleSensitiveWarningClick.
     */
    private void renderSensitiveWarning(GuiGraphics g, int mx, int my, int alpha) {
        int x = 286;
        int y = 138;
        int w = 708;
        int h = 362;
        // A missing class id falls back to sinned, the same default the click handler uses, so the
        // text shown and the id dismissed agree.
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
        // A depth offset of 760 places the warning above the guide and below the confirmation.
        g.m_280168_().m_252880_(0, 0, 760);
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
        // Three buttons share one row 34 tall: Cancel at x+28 (154 wide), Don't ask again at
        // x+w/2-92 (184 wide) and Accept at x+w-214 (178 wide). With x 286 and w 708 they start at
        // 314, 548 and 780.
        int bx = x + w - 214;
        int by = y + h - 58;
        int midX = x + w / 2 - 92;
        boolean acceptHover = inside(mx, my, bx, by, 178, 34);
        boolean cancelHover = inside(mx, my, x + 28, by, 154, 34);
        boolean dontHover = inside(mx, my, midX, by, 184, 34);
        g.m_280509_(x + 28, by, x + 182, by + 34, withAlpha(cancelHover ? 0xFF2A1C24 : 0xFF171016, alpha));
        g.m_280509_(x + 28, by + 31, x + 182, by + 34, withAlpha(0xFF9CA7B7, alpha));
        g.m_280653_(f_96547_, Component.m_237115_("screen.ffrpg.sensitive_warning.cancel"), x + 105, by + 12, withAlpha(0xFFD7DCE8, alpha));

        g.m_280509_(midX, by, midX + 184, by + 34, withAlpha(dontHover ? 0xFF183023 : 0xFF0E1B15, alpha));
        g.m_280509_(midX, by + 31, midX + 184, by + 34, withAlpha(0xFF68E0A0, alpha));
        g.m_280653_(f_96547_, Component.m_237113_("Don't ask again"), midX + 92, by + 12, withAlpha(0xFFD7FFE7, alpha));

        g.m_280509_(bx, by, bx + 178, by + 34, withAlpha(acceptHover ? 0xFF4A111C : 0xFF2A0B12, alpha));
        g.m_280509_(bx, by + 31, bx + 178, by + 34, withAlpha(0xFFFF263A, alpha));
        g.m_280653_(f_96547_, Component.m_237115_("screen.ffrpg.sensitive_warning.accept"), bx + 89, by + 12, withAlpha(0xFFFFD6D6, alpha));
        g.m_280168_().m_85849_();
    }

    /**
     * The tab strip follows the header slide. Tab 2 reads Countdown when the held class is doomed,
     * because renderMastery shows the countdown in that case.
     */
    private void renderTabs(GuiGraphics g, int mx, int my, int slideY, int alpha) {
        int[][] tabs = tabRects(92 + slideY);
        drawTab(g, 0, Component.m_237115_("screen.ffrpg.tab.classes"), tabs[0][0], tabs[0][1], tabs[0][2], tabs[0][3], mx, my, alpha);
        drawTab(g, 1, Component.m_237115_("screen.ffrpg.tab.skills"), tabs[1][0], tabs[1][1], tabs[1][2], tabs[1][3], mx, my, alpha);
        drawTab(g, 2, "doomed".equals(ClientRPGData.classId) ? Component.m_237113_("Countdown") : Component.m_237115_("screen.ffrpg.tab.mastery"), tabs[2][0], tabs[2][1], tabs[2][2], tabs[2][3], mx, my, alpha);
        drawTab(g, 3, Component.m_237115_("screen.ffrpg.tab.limit_break"), tabs[3][0], tabs[3][1], tabs[3][2], tabs[3][3], mx, my, alpha);
        drawTab(g, 4, Component.m_237115_("screen.ffrpg.tab.attributes"), tabs[4][0], tabs[4][1], tabs[4][2], tabs[4][3], mx, my, alpha);
        drawTab(g, 5, Component.m_237115_("screen.ffrpg.tab.system"), tabs[5][0], tabs[5][1], tabs[5][2], tabs[5][3], mx, my, alpha);
    }

    /**
     * The selected tab gets a pulsing overlay from pulse(20, 16, 1200), an alpha between 4 and 36
     * on a 1.2 s cycle. That overlay's alpha ignores the screen fade.
     */
    private void drawTab(GuiGraphics g, int tab, Component label, int x, int y, int w, int h, int mx, int my, int alpha) {
        boolean selected = selectedTab == tab;
        boolean hover = inside(mx, my, x, y, w, h);
        int bg = selected ? 0xFF26344D : hover ? 0xFF1B2638 : 0xFF101722;
        int pulse = selected ? pulse(20, 16, 1200L) : 0;
        g.m_280509_(x, y, x + w, y + h, withAlpha(bg, alpha));
        g.m_280509_(x, y + h - 3, x + w, y + h, withAlpha(selected ? 0xFFFFB86C : 0x89465C7C, alpha));
        if (pulse > 0) {
            g.m_280509_(x, y, x + w, y + h, (pulse << 24) | 0x26548A);
        }
        drawDebugCenteredString(g, label, x + w / 2, y + 11, withAlpha(selected ? 0xFFFFE1B7 : 0xFFDCE4F0, alpha));
    }

    /**
     * Six tabs, 190 wide with 12 px gaps, start at x 44, so tab i starts at 44 + 202*i and tab 5
     * spans 1054 to 1244. The fifth entry of each row is the tab index, read by handleTabClick and
     * hoverKeyAt, which both call this with the resting y of 92.
     */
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

    /**
     * Applies the scale around the text so its top-left stays at (x, y) whatever the scale. Used
     * for the large title and the countdown digits.
     */
    private void drawScaledString(GuiGraphics g, Component text, int x, int y, float scale, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1F);
        g.m_280614_(f_96547_, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Class page: the roster on the left and a detail panel that slides in 20 px over 260 ms after
     * each selection. Special pages are checked in priority order, each returning before the
     * standard cards: missing Doomed mod, then the classified dossier, then the Doomed page.
     */
    private void renderClasses(GuiGraphics g, int mx, int my, int slideY, int alpha) {
        int y = 156 + slideY;
        renderClassRoster(g, 44, y, 286, 520, mx, my, alpha);
        RPGClassDefinition selected = selectedClass();
        if (selected == null) return;
        float t = ease(msSince(classSelectedAtMs), 260L);
        int contentX = 350 + (int) ((1F - t) * 20F);
        int contentY = y;
        int contentW = 886;
        int contentH = 520;
        // Hidden classes stay redacted until ClientRPGData.dragonClassAccess is set.
        boolean lockedClassified = RPGClasses.isHidden(selected.id()) && !ClientRPGData.dragonClassAccess;
        boolean doomedUnavailable = isDoomedIntegrationMissing(selected.id());
        // Hidden classes and doomed take a different panel accent from every other class.
        drawPanel(g, contentX, contentY, contentW, contentH, 0xF00B111C, RPGClasses.isHidden(selected.id()) || "doomed".equals(selected.id()) ? 0xFFFF675C : 0xFFFFB86C, alpha);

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
        // Standard page cards use fixed offsets. The progression card lands at 816, 548 and the
        // select button at 1026, 630 once the slide ends, the rectangles the click handlers test.
        renderMannequin(g, selected, contentX + 612, contentY + 24, 240, 192, mx, my, alpha);
        renderPassiveCards(g, selected, contentX + 24, contentY + 232, 420, 212, alpha);
        renderUltimateCard(g, selected, contentX + 466, contentY + 232, 388, 146, alpha);
        renderProgressionCard(g, selected, contentX + 466, contentY + 392, 388, 78, alpha);
        renderSelectionButton(g, selected, contentX + contentW - 210, contentY + contentH - 46, 178, 28, mx, my, alpha);
        renderMiniClassState(g, contentX + 24, contentY + contentH - 38, 420, 28, alpha);
    }

    /**
     * Only these five ids have content in renderLargeClassGuide. Doomed loses its guide while its
     * integration mod is absent.
     */
    private boolean hasClassGuide(String classId) {
        if (isDoomedIntegrationMissing(classId)) return false;
        return "runeblade".equals(classId) || "cardsharp".equals(classId) || "dragon_class_interface".equals(classId) || "sinned".equals(classId) || "doomed".equals(classId);
    }

    /**
     * True only for the doomed id while no mod with id doomedmatu is loaded. Every doomed-specific
     * gate in the screen calls this first.
     */
    private boolean isDoomedIntegrationMissing(String classId) {
        return "doomed".equals(classId) && !ModList.get().isLoaded("doomedmatu");
    }

    /**
     * Framed placeholder with a bold message, drawn in place of the Doomed details when the
     * integration mod is absent.
     */
    private void renderMissingDoomedPage(GuiGraphics g, int x, int y, int w, int h, int alpha) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xFF030305, alpha));
        g.m_280509_(x, y, x + w, y + 3, withAlpha(0xFF27070A, alpha));
        g.m_280509_(x, y + h - 3, x + w, y + h, withAlpha(0xFF27070A, alpha));
        g.m_280509_(x, y, x + 3, y + h, withAlpha(0xFF27070A, alpha));
        g.m_280509_(x + w - 3, y, x + w, y + h, withAlpha(0xFF27070A, alpha));
        String msg = "Please download the Doomed mod from RPG Classes description page to unlock this class.";
        renderWrapped(g, Component.m_237113_(msg).m_130940_(ChatFormatting.BOLD), x + 64, y + h / 2 - 18, w - 128, 4, withAlpha(0xFFE8EBF2, alpha));
    }

    /**
     * Doomed class page. Scratches and tears go down first as background, then the header, framed
     * icon, warning copy, three flags, two lower panels, and a footer with the status and the
     * selection button.
     */
    private void renderDoomedClassPage(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int mx, int my, int alpha) {
        // redPulse runs between 12 and 88 on an 820 ms cycle. It is added to alpha for several
        // accent strips, capped at 255.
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
        int copyW = w - 268;
        g.m_280509_(copyX, copyY, copyX + copyW, copyY + 120, withAlpha(0xE80A0608, alpha));
        g.m_280509_(copyX, copyY, copyX + 4, copyY + 120, withAlpha(0xFFFF1B2D, alpha));
        g.m_280614_(f_96547_, Component.m_237113_("WARNING // CHOSEN HOSTILITY").m_130940_(ChatFormatting.BOLD), copyX + 18, copyY + 16, withAlpha(0xFFFF675C, alpha), false);
        renderWrapped(g, Component.m_237113_("This is not a conventional class. It is a soft bridge into the Doomed condition. Selecting it opens the Doomed ritual; backing out leaves you unclaimed."),
                copyX + 18, copyY + 38, copyW - 36, 3, withAlpha(0xFFE8EBF2, alpha));
        renderWrapped(g, Component.m_237113_("After the final press, the health system marks you. Compatible systems are allowed to treat you as something worth hunting."),
                copyX + 18, copyY + 78, copyW - 36, 3, withAlpha(0xFFFFB0A8, alpha));

        int flagY = y + 222;
        // Three 248-wide flags, 268 apart, each with a bold title and a one-line body cut to fit.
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
        // With the page at 374, 180 and size 838 by 472 after the slide, x+w-186 and y+h-22 give
        // 1026 and 630. That is the rectangle handleClassSelectClick tests.
        renderSelectionButton(g, selected, x + w - 186, y + h - 22, 178, 28, mx, my, alpha);
    }

    /**
     * Small titled tile; the body is cut with an ellipsis at w-22 by drawFittedString.
     */
    private void renderDoomedFlag(GuiGraphics g, int x, int y, int w, int h, String title, String body, int alpha) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xD70A0507, alpha));
        g.m_280509_(x, y, x + 3, y + h, withAlpha(0xFFFF1B2D, alpha));
        g.m_280509_(x, y + h - 2, x + w, y + h, withAlpha(0xFF3C0509, alpha));
        g.m_280614_(f_96547_, Component.m_237113_(title).m_130940_(ChatFormatting.BOLD), x + 12, y + 9, withAlpha(0xFFFF675C, alpha), false);
        drawFittedString(g, Component.m_237113_(body), x + 12, y + 27, w - 22, withAlpha(0xFFE8EBF2, alpha), false);
    }

    /**
     * Deterministic layout: 22 strokes placed by multiples of 73 and 47 modulo the area, so the
     * pattern is identical every frame. Stroke 1 starts at x+93, y+65 and runs 47 px right and 11
     * px down. Alpha is half the screen alpha but at least 30.
     */
    private void drawDoomedScratches(GuiGraphics g, int x, int y, int w, int h, int alpha) {
        for (int i = 0; i < 22; i++) {
            int sx = x + 20 + ((i * 73) % Math.max(1, w - 60));
            int sy = y + 18 + ((i * 47) % Math.max(1, h - 42));
            int len = 34 + ((i % 5) * 13);
            int dy = (i % 2 == 0 ? -1 : 1) * (8 + ((i % 4) * 3));
            int color = i % 3 == 0 ? 0xFFFF2B35 : 0xFF6A0A10;
            drawDoomedScratch(g, sx, sy, Math.min(x + w - 16, sx + len), sy + dy, color, Math.max(30, alpha / 2));
        }
    }

    /**
     * Steps along x only, drawing a 5 by 1 dash every 3 px and a fainter 3 by 1 dash under every
     * ninth step, with y interpolated. A line from x 0 to 30 draws 11 dashes at 0, 3 and so on up
     * to 30, with underlines at 0, 9, 18 and 27; steep lines therefore show gaps.
     */
    private void drawDoomedScratch(GuiGraphics g, int x1, int y1, int x2, int y2, int color, int alpha) {
        int steps = Math.max(1, Math.abs(x2 - x1));
        for (int i = 0; i <= steps; i += 3) {
            float t = i / (float) steps;
            int px = x1 + Math.round((x2 - x1) * t);
            int py = y1 + Math.round((y2 - y1) * t);
            g.m_280509_(px, py, px + 5, py + 1, withAlpha(color, alpha));
            if (i % 9 == 0) g.m_280509_(px, py + 1, px + 3, py + 2, withAlpha(color, alpha / 2));
        }
    }

    /**
     * Five vertical streaks at fixed offsets from the left and right edges. Each height is capped
     * at h-20 so the streaks cannot run below a short panel.
     */
    private void drawDoomedTears(GuiGraphics g, int x, int y, int w, int h, int alpha) {
        int[] xs = {x + 74, x + 186, x + 534, x + w - 154, x + w - 52};
        int[] hs = {126, 72, 148, 96, 182};
        for (int i = 0; i < xs.length; i++) {
            int tx = xs[i];
            int th = Math.min(h - 20, hs[i]);
            g.m_280509_(tx, y + 4, tx + 7, y + th, withAlpha(0xC0160003, alpha));
            g.m_280509_(tx + 7, y + 18, tx + 10, y + th - 8, withAlpha(0x8AFF1B2D, alpha));
            g.m_280509_(tx - 2, y + th - 6, tx + 12, y + th + 8, withAlpha(0x70160003, alpha));
        }
    }

    /**
     * Accent colours shared by info buttons, guide cards and guide headings.
     */
    private static final int ACCENT_GOLD = 0xFFFFB86C;
    private static final int ACCENT_BLUE = 0xFF95B8FF;

    /**
     * The underline colour is picked per class id. The click handlers test the same rectangles
     * that callers pass here.
     */
    private void drawInfoButton(GuiGraphics g, int x, int y, int w, int h, String classId, int mx, int my, int alpha) {
        int color = "dragon_class_interface".equals(classId) || "sinned".equals(classId) || "doomed".equals(classId) ? 0xFFFF675C : "cardsharp".equals(classId) ? ACCENT_GOLD : ACCENT_BLUE;
        boolean hover = inside(mx, my, x, y, w, h);
        g.m_280509_(x, y, x + w, y + h, withAlpha(hover ? 0xFF26344D : 0xCC0A1019, alpha));
        g.m_280509_(x, y + h - 2, x + w, y + h, withAlpha(color, alpha));
        g.m_280653_(f_96547_, Component.m_237113_("ⓘ"), x + w / 2, y + 7, withAlpha(color, alpha));
    }

    /**
     * Compact guide card reading five lines from the keys screen.ffrpg.guide.<id>.1 to .5. Each
     * line is cut to its line budget, and the full text is left to the hover tooltip.
     */
    private void renderClassGuideCard(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int alpha) {
        int accent = "dragon_class_interface".equals(selected.id()) || "sinned".equals(selected.id()) || "doomed".equals(selected.id()) ? 0xFFFF675C : "cardsharp".equals(selected.id()) ? ACCENT_GOLD : ACCENT_BLUE;
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xDD0B1018, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(accent, alpha));
        g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.guide.title").m_130940_(ChatFormatting.BOLD), x + 14, y + 7, withAlpha(accent, alpha), false);
        g.m_280509_(x + w - 30, y + 6, x + w - 10, y + 26, withAlpha(0xAA000000, alpha));
        g.m_280614_(f_96547_, Component.m_237113_("ⓘ"), x + w - 24, y + 11, withAlpha(accent, alpha), false);
        String base = "screen.ffrpg.guide." + selected.id();
        renderWrapped(g, Component.m_237115_(base + ".1"), x + 14, y + 23, w - 28, 1, withAlpha(0xFFE8EBF2, alpha));
        renderWrapped(g, Component.m_237115_(base + ".2"), x + 14, y + 37, w - 28, 1, withAlpha(0xFFB8C4D8, alpha));
        renderWrapped(g, Component.m_237115_(base + ".3"), x + 14, y + 51, w - 28, 1, withAlpha(0xFFB8C4D8, alpha));
        renderWrapped(g, Component.m_237115_(base + ".4"), x + 14, y + 65, w - 28, 1, withAlpha(0xFFB8C4D8, alpha));
        renderWrapped(g, Component.m_237115_(base + ".5"), x + 14, y + 79, w - 28, 2, withAlpha(0xFFFFC680, alpha));
    }

    /**
     * Full-screen guide at 96, 56, size 1088 by 608. Content starts 62 below the top, minus
     * classGuideScroll, inside a clipped inner area. The guide helpers also skip drawing outside
     * fixed y bands but still advance their cursor, so the layout stays stable while scrolled.
     */
    private void renderLargeClassGuide(GuiGraphics g, int mx, int my, int alpha) {
        RPGClassDefinition selected = selectedClass();
        if (selected == null) return;
        int accent = "dragon_class_interface".equals(selected.id()) || "sinned".equals(selected.id()) || "doomed".equals(selected.id()) ? 0xFFFF675C : "cardsharp".equals(selected.id()) ? ACCENT_GOLD : ACCENT_BLUE;
        int x = 96, y = 56, w = 1088, h = 608;
        g.m_280168_().m_85836_();
        // A depth offset of 700 makes this the lowest of the three modal layers.
        g.m_280168_().m_252880_(0, 0, 700);
        g.m_280509_(0, 0, 1280, 720, withAlpha(0xF4000000, alpha));
        g.m_280509_(x - 8, y - 8, x + w + 8, y + h + 8, withAlpha(0xF9000000 & 0xFF000000, alpha));
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xFF070B12, alpha));
        g.m_280509_(x, y, x + w, y + 42, withAlpha(0xFF141D2B, alpha));
        g.m_280509_(x, y + 42, x + w, y + 45, withAlpha(accent, alpha));
        g.m_280509_(x, y, x + 5, y + h, withAlpha(accent, alpha));
        g.m_280614_(f_96547_, Component.m_237110_("screen.ffrpg.guide.modal_title", Component.m_237115_(selected.displayKey())).m_130940_(ChatFormatting.BOLD), x + 24, y + 15, withAlpha(0xFFFFEFE2, alpha), false);
        g.m_280614_(f_96547_, Component.m_237113_("X"), x + w - 30, y + 15, withAlpha(0xFFFFB4B4, alpha), false);
        // Clips content to canvas y 110..636. The clip is closed after the guide renderers run, so
        // any new branch must stay between the two calls.
        enableVirtualScissor(g, x + 18, y + 54, w - 36, h - 82);
        int cy = y + 62 - classGuideScroll;
        // One renderer per id named in hasClassGuide; an id without a branch here leaves the body
        // empty.
        if ("cardsharp".equals(selected.id())) cy = renderCardsharpGuide(g, x + 30, cy, w - 76, alpha);
        else if ("runeblade".equals(selected.id())) cy = renderRunebladeGuide(g, x + 30, cy, w - 76, alpha);
        else if ("dragon_class_interface".equals(selected.id())) cy = renderDragonGuide(g, x + 30, cy, w - 76, alpha);
        else if ("sinned".equals(selected.id())) cy = renderSinnedGuide(g, x + 30, cy, w - 76, alpha);
        else if ("doomed".equals(selected.id())) cy = renderDoomedGuide(g, x + 30, cy, w - 76, alpha);
        g.m_280618_();
        g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.guide.scroll_hint"), x + 28, y + h - 20, withAlpha(0xFF93A6C8, alpha), false);
        g.m_280168_().m_85849_();
    }

    /**
     * Each guide helper draws only inside a y band near the clip and returns the next cursor y: a
     * header advances 30, a bullet 38 and a row 26.
     */
    private int renderGuideHeader(GuiGraphics g, String title, int x, int y, int w, int color, int alpha) {
        if (y > 46 && y < 680) {
            g.m_280509_(x, y, x + w, y + 22, withAlpha(0xAA101722, alpha));
            g.m_280509_(x, y + 20, x + w, y + 22, withAlpha(color, alpha));
            g.m_280614_(f_96547_, Component.m_237113_(title).m_130940_(ChatFormatting.BOLD), x + 10, y + 7, withAlpha(color, alpha), false);
        }
        return y + 30;
    }

    /**
     * Bullets wrap to at most three lines. Longer text is cut, and the full text stays reachable
     * through the tooltip renderWrapped registers.
     */
    private int renderGuideBullet(GuiGraphics g, String text, int x, int y, int w, int color, int alpha) {
        if (y > 40 && y < 664) {
            g.m_280614_(f_96547_, Component.m_237113_("•"), x, y + 1, withAlpha(color, alpha), false);
            renderWrapped(g, Component.m_237113_(text), x + 14, y, w - 18, 3, withAlpha(0xFFE8EBF2, alpha));
        }
        return y + 38;
    }

    /**
     * The label sits at x+10 and the value at x+230 on one line with no wrapping, so long values
     * run past the row.
     */
    private int renderGuideRow(GuiGraphics g, String left, String right, int x, int y, int w, int color, int alpha) {
        if (y > 42 && y < 666) {
            g.m_280509_(x, y, x + w, y + 22, withAlpha(0xA50D1420, alpha));
            g.m_280509_(x, y, x + 3, y + 22, withAlpha(color, alpha));
            g.m_280614_(f_96547_, Component.m_237113_(left), x + 10, y + 7, withAlpha(0xFFFFE5C4, alpha), false);
            g.m_280614_(f_96547_, Component.m_237113_(right), x + 230, y + 7, withAlpha(0xFFE8EBF2, alpha), false);
        }
        return y + 26;
    }

    /**
     * Card text is a rank plus a one-letter suit: "AS" splits into "A" and "S", and "10H" into
     * "10" and "H". H and D take the first colour. The method returns the next card's x, 40 to the
     * right.
     */
    private int renderGuideCard(GuiGraphics g, String card, int x, int y, int alpha) {
        String rank = card.substring(0, card.length() - 1);
        String suit = card.substring(card.length() - 1);
        int color = "HD".contains(suit) ? 0xFFFF4D5F : 0xFF20242E;
        g.m_280509_(x, y, x + 34, y + 48, withAlpha(0xFFE8DCCB, alpha));
        g.m_280509_(x + 2, y + 2, x + 32, y + 46, withAlpha(0xFFFFF6E8, alpha));
        g.m_280614_(f_96547_, Component.m_237113_(rank), x + 5, y + 5, withAlpha(color, alpha), false);
        g.m_280614_(f_96547_, Component.m_237113_(suitGlyph(suit)), x + 20, y + 31, withAlpha(color, alpha), false);
        return x + 40;
    }

    /**
     * Unknown suit letters render as a question mark.
     */
    private String suitGlyph(String suit) {
        return switch (suit) {
            case "S" -> "♠";
            case "H" -> "♥";
            case "D" -> "♦";
            case "C" -> "♣";
            default -> "?";
        };
    }

    /**
     * Guide pages are straight scripts. Each helper takes and returns the running y, so inserting
     * a line shifts everything below it.
     */
    private int renderCardsharpGuide(GuiGraphics g, int x, int y, int w, int alpha) {
        y = renderGuideHeader(g, "CARDSHARP — FINAL TABLE", x, y, w, ACCENT_GOLD, alpha);
        y = renderGuideBullet(g, "Cardsharp is now slower and more deliberate. Hits build draw progress; the first hit opens the table, then another card usually takes several hits or a kill.", x, y, w, ACCENT_GOLD, alpha);
        y = renderGuideBullet(g, "Normal hands aim for 3 cards. Crouch at 2+ cards to cash out. Sprint while holding cards to Raise. Crouch+sprint doubles down and cashes out immediately.", x, y, w, ACCENT_GOLD, alpha);
        y = renderGuideBullet(g, "Chips are scarce. Kills pay small chip amounts. Diamonds pay a little more. Raises, Cheat Cut, insurance, and double down are the main chip sinks.", x, y, w, ACCENT_GOLD, alpha);

        // The card strip and its note are drawn only inside the visible band, but y advances by 62
        // either way.
        if (y > 40 && y < 660) {
            int cx = x + 8;
            cx = renderGuideCard(g, "AS", cx, y, alpha);
            cx = renderGuideCard(g, "7D", cx, y, alpha);
            renderGuideCard(g, "KH", cx, y, alpha);
            renderWrapped(g, Component.m_237113_("Watch the hand, stake pips, chips, and the thin heat bar. The HUD no longer stays open just because you have chips."), x + 180, y + 7, w - 210, 3, withAlpha(0xFFFFDDA6, alpha));
        }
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
        y = renderGuideBullet(g, "Rune limit is 3. Sword hits grant +1 Rune and +5 Resolve. Blocking grants +1 Rune and +10 Resolve, while reducing that hit to 88% damage.", x, y, w, ACCENT_BLUE, alpha);
        y = renderGuideBullet(g, "Spellcut consumes 1 Rune on a sword hit. Normal Spellcut adds +18% damage. During Crown of the Runeblade it adds +32% damage.", x, y, w, ACCENT_BLUE, alpha);
        y = renderGuideBullet(g, "Crown of the Runeblade starts with 3 Runes and at least 45 Resolve, then grants Strength II, Speed I, and Resistance I for the ultimate duration.", x, y, w, ACCENT_BLUE, alpha);
        // Three rune plates, 52 apart, drawn only while visible; y then advances 56 past them.
        if (y > 40 && y < 660) {
            for (int i = 0; i < 3; i++) {
                int rx = x + 10 + i * 52;
                g.m_280509_(rx, y, rx + 38, y + 38, withAlpha(0xAA091522, alpha));
                g.m_280509_(rx + 4, y + 4, rx + 34, y + 34, withAlpha(0xDD123A58, alpha));
                g.m_280653_(f_96547_, Component.m_237113_("\u16b1"), rx + 19, y + 13, withAlpha(0xFF8AE5FF, alpha));
            }
            renderWrapped(g, Component.m_237113_("These three rune plates are the resource to watch. Spend them before you overcap; sitting at 3 wastes generation."), x + 180, y + 6, w - 210, 3, withAlpha(0xFFE8EBF2, alpha));
        }
        y += 56;
        y = renderGuideHeader(g, "BEST RHYTHM", x, y, w, ACCENT_BLUE, alpha);
        y = renderGuideRow(g, "Build", "Hit with sword: +1 Rune, +5 Resolve", x, y, w, ACCENT_BLUE, alpha);
        y = renderGuideRow(g, "Defend", "Block: +1 Rune, +10 Resolve, 12% damage reduction", x, y, w, ACCENT_BLUE, alpha);
        y = renderGuideRow(g, "Spend", "Spellcut: -1 Rune, +18% or +32% damage", x, y, w, ACCENT_BLUE, alpha);
        return y;
    }

    /**
     * Dragon interface guide: five headed sections of rows and bullets, each section starting 6 px
     * below the previous cursor.
     */
    private int renderDragonGuide(GuiGraphics g, int x, int y, int w, int alpha) {
        int accent = 0xFFFF675C;
        y = renderGuideHeader(g, "CONTAINMENT ASSET DR-01", x, y, w, accent, alpha);
        y = renderGuideBullet(g, "Chaos ranges from 0 to 175. Containment ranges from 0 to 120. Strain ranges from 0 to 100. You have 3 Containment Seals.", x, y, w, accent, alpha);
        y = renderGuideBullet(g, "Sealed and idle is safe: Chaos does not climb while the core is shut. Combat, damage taken, limiters, skills, and the ultimate wake the reactor.", x, y, w, accent, alpha);
        y = renderGuideHeader(g, "LIMITERS", x, y, w, accent, alpha);
        y = renderGuideRow(g, "Input", "Crouch + block removes the next limiter. At Limiter III, 115+ Chaos, or 55+ Strain, the same input seals the core.", x, y, w, accent, alpha);
        y = renderGuideRow(g, "Limiter I", "Arm Unsealed: attacks generate extra Chaos, increase damage, and allow Shard Lance.", x, y, w, accent, alpha);
        y = renderGuideRow(g, "Limiter II", "Spine Lattice Open: Radius Step unlocks and Chaos rises during combat.", x, y, w, accent, alpha);
        y = renderGuideRow(g, "Limiter III", "Dragon-Class Interface: stronger damage/resistance, death refusal available, aggressive combat Chaos, and high-Chaos lightning.", x, y, w, accent, alpha);
        y = renderGuideRow(g, "Manual Override", "Crouch + sprint at Limiter III for about 8 seconds. Overstaying cracks 1 Seal and adds Strain.", x, y, w, accent, alpha);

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



    /**
     * Sinned guide in the same header, bullet and row format; its length depends only on the fixed
     * rows here.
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
     * Doomed guide; reached only when hasClassGuide allows it, which requires the integration mod.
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
     * Redacted dossier for hidden classes without access. It shows a banner, a chained icon over
     * redaction bars, title lines, a body with a bar block between two paragraphs, and an admin
     * hint footer. It draws no buttons.
     */
    private void renderClassifiedDossier(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int mx, int my, int alpha) {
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
     * Bars step down by h+6, and widths cycle through w, w-72 and w-144, never below 34. With w 72
     * and 7 rows the widths are 72, 34, 34, 72, 34, 34, 72.
     */
    private void drawRedactionBars(GuiGraphics g, int x, int y, int w, int h, int rows, int alpha) {
        for (int i = 0; i < rows; i++) {
            int rowY = y + i * (h + 6);
            int rowW = Math.max(34, w - (i % 3) * 72);
            g.m_280509_(x, rowY, x + rowW, rowY + h, withAlpha(-16579836, alpha));
            g.m_280509_(x, rowY, x + rowW, rowY + 1, withAlpha(-12711925, alpha));
        }
    }

    /**
     * Top-left card of the standard page. It holds the icon, name, role, a status chip coloured
     * for the held class, scrolling lore, a one-line class state and stat bars.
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
        // When a guide exists the lore text reserves 34 px on the right, so it does not run under
        // the info button drawn there.
        boolean guide = hasClassGuide(selected.id());
        renderLoreBox(g, Component.m_237115_(selected.loreKey()), loreX, loreY, loreW, loreH, alpha, guide ? 34 : 0);
        if (guide) {
            drawInfoButton(g, loreX + loreW - 30, loreY + 6, 22, 22, selected.id(), mx, my, alpha);
        }
        renderInlineClassState(g, x + 22, y + 146, w - 44, 16, alpha);
        renderStats(g, selected, x + 22, y + 168, w - 44, alpha);
    }

    /**
     * Preview card that renders the local player wearing the class armour, with up to four item
     * slots below that show item tooltips.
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
        // Without a local player the model is skipped, but the item row is still drawn.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // Temporarily dress the local player in the preview gear, then restore the real equipment.
            List<ItemStack> armor = mc.f_91074_.m_150109_().f_35975_;
            // The copies let the finally block put the real gear and hand items back even when
            // rendering throws.
            ItemStack oldBoots = armor.get(0).m_41777_();
            ItemStack oldLegs = armor.get(1).m_41777_();
            ItemStack oldChest = armor.get(2).m_41777_();
            ItemStack oldHelm = armor.get(3).m_41777_();
            ItemStack oldMain = mc.f_91074_.m_21205_().m_41777_();
            ItemStack oldOff = mc.f_91074_.m_21206_().m_41777_();
            try {
                applyPreviewArmor(armor, selected);
                // Both hands are emptied for the preview so held items do not appear on the model.
                mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                mc.f_91074_.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
                enableVirtualScissor(g, modelBoxX, modelBoxY, modelBoxW, modelBoxH);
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
        // Centres up to four 32 px slots, 42 apart. Four items span 4*32 + 3*10 = 158, so with w
        // 240 the first slot starts 41 in.
        int startX = x + (w - (Math.min(stacks.size(), 4) * 32 + Math.max(0, Math.min(stacks.size(), 4) - 1) * 10)) / 2;
        for (int i = 0; i < stacks.size() && i < 4; i++) {
            int ix = startX + i * 42;
            g.m_280509_(ix, iy, ix + 32, iy + 32, withAlpha(-1441522646, alpha));
            g.m_280509_(ix, iy + 30, ix + 32, iy + 32, withAlpha(-1991877508, alpha));
            if (!stacks.get(i).m_41619_()) {
                g.m_280480_(stacks.get(i), ix + 8, iy + 8);
                if (inside(mx, my, ix, iy, 32, 32)) {
                    g.m_280153_(this.f_96547_, stacks.get(i), mx, my);
                }
            }
        }
    }

    /**
     * One 44 px card per passive key, with an 8 px gap. The hover area spans the whole card and
     * uses passiveHoverTooltip, so Additional Info can expand it.
     */
    private void renderPassiveCards(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int alpha) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(-384755675, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(-6946892, alpha));
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.section.passives").m_130940_(ChatFormatting.BOLD), x + 14, y + 14, withAlpha(-18324, alpha), false);
        int py = y + 40;
        int cardH = 44;
        int gap = 8;
        for (int i = 0; i < selected.passiveKeys().size(); i++) {
            // The first card and the third each take their own accent; every other card shares a
            // third.
            int accent = i == 0 ? -6946892 : i == 2 ? -39076 : -18324;
            g.m_280509_(x + 14, py, x + w - 14, py + cardH, withAlpha(-854780896, alpha));
            g.m_280509_(x + 14, py, x + 18, py + cardH, withAlpha(accent, alpha));
            Component passive = Component.m_237115_(selected.passiveKeys().get(i));
            renderWrapped(g, passive, x + 28, py + 7, w - 52, 2, withAlpha(-1512462, alpha));
            // This registration runs after the wrapped text registered its own, so the card
            // tooltip replaces the plain text one.
            registerTextHoverTooltip(passiveHoverTooltip(selected, i), x + 14, py, w - 28, cardH);
            py += cardH + gap;
        }
    }

    /**
     * Ultimate card. The description scrolls inside a box that is 10 px shorter when the card
     * belongs to the held class, leaving room for the charge bar.
     */
    private void renderUltimateCard(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int alpha) {
        int ultPulse = pulse(18, 12, 1350L);
        g.m_280509_(x, y, x + w, y + h, withAlpha(-300675044, alpha));
        if (ultPulse > 0) {
            g.m_280509_(x, y, x + w, y + h, (Math.min(alpha, ultPulse) << 24) | 0x3a1638);
        }
        g.m_280509_(x, y, x + w, y + 2, withAlpha(-18324, alpha));
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.section.ultimate").m_130940_(ChatFormatting.BOLD), x + 16, y + 14, withAlpha(-18324, alpha), false);
        g.m_280614_(this.f_96547_, Component.m_237115_(selected.ultimateKey()).m_130940_(ChatFormatting.BOLD), x + 16, y + 36, withAlpha(-11121, alpha), false);
        boolean currentClass = selected.id().equals(ClientRPGData.classId);
        int descX = x + 16;
        int descY = y + 58;
        int descW = w - 40;
        int descBottom = currentClass ? y + h - 38 : y + h - 28;
        int descH = Math.max(28, descBottom - descY);
        Component description = Component.m_237115_(selected.ultimateDescriptionKey());
        // Clamped every frame, because the scrollable height depends on the font preset and on
        // which class is shown.
        ultimateScroll = clamp(ultimateScroll, 0, maxWrappedScroll(description, descW, descH));
        renderScrollableWrapped(g, description, descX, descY, descW, descH, ultimateScroll, withAlpha(-8794, alpha));
        registerTextHoverTooltip(ultimateHoverTooltip(selected), descX, descY, descW, descH);
        int max = maxWrappedScroll(description, descW, descH);
        if (max > 0) {
            drawScrollBar(g, x + w - 10, descY, descH, ultimateScroll, max, alpha);
        }
        int barY = y + h - 18;
        if (currentClass) {
            g.m_280614_(this.f_96547_, ultimateReady() ? Component.m_237115_("screen.ffrpg.ultimate.ready") : Component.m_237115_("screen.ffrpg.ultimate.charging"), x + 16, barY - 16, withAlpha(ultimateReady() ? -18324 : -6510665, alpha), false);
            g.m_280509_(x + 16, barY, x + w - 16, barY + 7, withAlpha(-14538442, alpha));
            // The fill is (w-34) times the charge; with w 388 and charge 0.75 it is 265 px.
            int fill = (int) ((w - 34) * ultimateCharge(selected));
            g.m_280509_(x + 17, barY + 1, x + 17 + fill, barY + 6, withAlpha(ultimateReady() ? -18324 : -6964993, alpha));
        } else {
            g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.ultimate.preview_only"), x + 16, y + h - 18, withAlpha(-6510665, alpha), false);
        }
    }



    /**
     * The look comes from canClientSelectClass and the label from selectButtonText;
     * handleClassSelectClick repeats the same check when clicked.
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
     * Both state lines format one translation with field study exp, mastery rank and rebirths;
     * they differ only in size and padding.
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

    /**
     * Shows the tree for the roster selection, so a class the player does not hold can be browsed
     * while every unlock check fails on the class mismatch.
     */
    private void renderSkills(GuiGraphics g, int mx, int my, int slideY, int alpha) {
        int y = 156 + slideY;
        renderClassRoster(g, 44, y, 286, 520, mx, my, alpha);

        // Use the roster-selected class, not only the already-assigned class.
        RPGClassDefinition selected = selectedClass();
        if (selected == null) return;

        drawPanel(g, 350, y, 886, 520, 0xF00B111C, 0xFF95B8FF, alpha);
        g.m_280614_(this.f_96547_, Component.m_237110_("screen.ffrpg.skill.title", Component.m_237115_(selected.displayKey())).m_130940_(ChatFormatting.BOLD), 374, y + 24, withAlpha(0xFFFFE5C4, alpha), false);
        g.m_280614_(this.f_96547_, Component.m_237110_("screen.ffrpg.skill.points", ClientRPGData.classSkillPoints, ClientRPGData.classMasteryRank), 374, y + 42, withAlpha(0xFF9EB7DC, alpha), false);

        renderBranchingTree(g, selected, 374, y + 78, 510, 410, mx, my, alpha);
        renderSkillDetailPanel(g, selected, 908, y + 28, 294, 458, mx, my, alpha);
    }

    /**
     * Node positions come from skillNodeX and skillNodeY and are shifted up by skillScroll.
     * Connectors are drawn first so cards cover their ends, and anything well outside the viewport
     * is skipped.
     */
    private void renderBranchingTree(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int mx, int my, int alpha) {
        // Skill branch maps render connectors under cards inside a clipped tree viewport.
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xB50A0F18, alpha));
        g.m_280509_(x, y, x + 3, y + h, withAlpha(0xFF95B8FF, alpha));

        int nodeW = 188;
        int nodeH = 56;
        int rowGap = 76;
        int count = selected.skillKeys().size();

        enableVirtualScissor(g, x, y, w, h);
        if ("apostle_of_mordred".equals(selected.id())) {
            drawApostleConnectors(g, x, y, w, nodeW, nodeH, rowGap, count, alpha);
        } else {
            for (int i = 1; i < count; i++) {
                // Generic trees: nodes 1 and 2 hang from the root, node 3 from node 1, and later
                // nodes from the node before.
                int parent = drawParentIndex(selected.id(), i);
                if (parent < 0) continue;
                int x1 = skillNodeX(parent, x, w, nodeW, count) + nodeW / 2;
                int y1 = skillNodeY(parent, y, rowGap, count) + nodeH - skillScroll;
                int x2 = skillNodeX(i, x, w, nodeW, count) + nodeW / 2;
                int y2 = skillNodeY(i, y, rowGap, count) - skillScroll;
                if (y1 >= y - 30 && y2 <= y + h + 30) drawConnector(g, x1, y1, x2, y2, alpha);

                // Node 3 also gets a connector from node 2, so both side branches meet in the
                // centre column.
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
            if (ny + nodeH < y || ny > y + h) continue;
            boolean hover = inside(mx, my, nx, ny, nodeW, nodeH);
            // The selected node slides 14 px left over 240 ms after selection.
            int drawX = nx - (selectedSkillIndex == i ? (int) (14.0F * ease(msSince(skillSelectedAtMs), 240L)) : 0);
            renderSkillNode(g, selected, i, drawX, ny, nodeW, nodeH, hover, alpha);
        }
        g.m_280618_();

        // The scroll limit uses the same 410 height that the wheel handler passes for this
        // viewport.
        int max = maxSkillScroll(selected, h);
        if (max > 0) drawScrollBar(g, x + w - 8, y + 8, h - 16, skillScroll, max, alpha);

        // Classes with subclasses get a banner across the bottom of the tree, drawn after the clip
        // ends.
        if (RPGClasses.hasBranches(selected.id())) {
            g.m_280509_(x + 44, y + h - 48, x + w - 44, y + h - 12, withAlpha(0xAA261B10, alpha));
            g.m_280509_(x + 44, y + h - 48, x + 48, y + h - 12, withAlpha(0xFFFFB86C, alpha));
            g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.branch.available.title").m_130940_(ChatFormatting.BOLD), x + 58, y + h - 40, withAlpha(0xFFFFB86C, alpha), false);
            g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.branch.available.desc"), x + 58, y + h - 26, withAlpha(0xFFFFD7A8, alpha), false);
        }
    }

    /**
     * Apostle layout: a centre spine from the root's bottom to the final node's top, limited to
     * the 420 px below y. It adds horizontal stubs to nodes 1 to 8 at mid height, and an elbow
     * into the final node starting 36 px above it.
     */
    private void drawApostleConnectors(GuiGraphics g, int x, int y, int w, int nodeW, int nodeH, int rowGap, int count, int alpha) {
        int spineX = x + w / 2;
        int rootY = skillNodeY(0, y, rowGap, count) + nodeH - skillScroll;
        int finalY = skillNodeY(count - 1, y, rowGap, count) - skillScroll;
        g.m_280509_(spineX - 1, Math.max(y, rootY), spineX + 1, Math.min(y + 420, finalY), withAlpha(0x774C5E7A, alpha));

        for (int i = 1; i <= 8 && i < count - 1; i++) {
            int nx = skillNodeX(i, x, w, nodeW, count) + nodeW / 2;
            int ny = skillNodeY(i, y, rowGap, count) + nodeH / 2 - skillScroll;
            if (ny < y - 30 || ny > y + 430) continue;
            g.m_280509_(Math.min(spineX, nx), ny - 1, Math.max(spineX, nx) + 1, ny + 1, withAlpha(0x774C5E7A, alpha));
        }

        int fx = skillNodeX(count - 1, x, w, nodeW, count) + nodeW / 2;
        if (finalY >= y - 30 && finalY <= y + 430) {
            drawConnector(g, spineX, finalY - 36, fx, finalY, alpha);
        }
    }

    private void renderSkillNode(GuiGraphics g, RPGClassDefinition selected, int index, int x, int y, int w, int h, boolean hover, int alpha) {
        // Skill tree cards use FF-style panels and connector colors.
        // Active = green, pending = gold.
        boolean chosen = selectedSkillIndex == index;
        // Border colour takes the first true state among unlocked, unlockable, final node and
        // chosen, so an unlocked node keeps its unlocked colour when selected. The background
        // checks chosen first.
        boolean finalNode = index == selected.skillKeys().size() - 1;
        boolean unlocked = ClientRPGData.isSkillUnlocked(selected.id(), index);
        boolean canUnlock = canClientUnlock(selected, index);
        int border = unlocked ? 0xFF95FFB4 : canUnlock ? 0xFFFFB86C : finalNode ? 0xFFDCA0FF : chosen ? 0xFF95B8FF : 0xFF54647D;
        int bg = chosen ? 0xFF23324B : hover ? 0xFF1A2538 : unlocked ? 0xE0172B24 : finalNode ? 0xE026152F : 0xE0121A28;

        g.m_280509_(x - 2, y - 2, x + w + 2, y + h + 2, withAlpha(border, alpha));
        g.m_280509_(x, y, x + w, y + h, withAlpha(bg, alpha));
        g.m_280509_(x, y, x + 5, y + h, withAlpha(border, alpha));

        drawSkillIcon(g, selected, index, x + 12, y + 13, 24, alpha);
        // Node type labels come from screen.ffrpg.skill.type.<index>, except the final node, which
        // uses its own key.
        Component nodeType = finalNode ? Component.m_237115_("screen.ffrpg.skill.type.final") : Component.m_237115_("screen.ffrpg.skill.type." + index);
        g.m_280614_(this.f_96547_, nodeType, x + 44, y + 7, withAlpha(border, alpha), false);
        renderWrapped(g, Component.m_237115_(selected.skillKeys().get(index)), x + 44, y + 22, w - 52, 2, withAlpha(0xFFE8EBF2, alpha));

        if (unlocked) g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.skill.unlocked_short"), x + w - 46, y + 7, withAlpha(0xFF95FFB4, alpha), false);
        // The tooltip area is the whole card, giving the long skill readout when Additional Info
        // is on.
        registerTextHoverTooltip(skillHoverTooltip(selected, index), x, y, w, h);
    }

    /**
     * Detail panel for selectedSkillIndex. It slides 26 px in and fades over 260 ms after each
     * selection.
     */
    private void renderSkillDetailPanel(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int mx, int my, int alpha) {
        float t = ease(msSince(skillSelectedAtMs), 260L);
        int slide = (int) ((1.0F - t) * 26.0F);
        int a = (int) (alpha * t);
        g.m_280509_(x + slide, y, x + w + slide, y + h, withAlpha(0xE9111825, a));
        g.m_280509_(x + slide, y, x + 4 + slide, y + h, withAlpha(0xFFFFB86C, a));

        // Clamped so an index left over from another class cannot go out of range.
        int index = Math.max(0, Math.min(selectedSkillIndex, selected.skillKeys().size() - 1));
        boolean unlocked = ClientRPGData.isSkillUnlocked(selected.id(), index);
        boolean canUnlock = canClientUnlock(selected, index);
        int cost = PlayerClassData.skillCost(selected.id(), index);
        int xpCost = PlayerClassData.skillExperienceCost(selected.id(), index);
        // Doomed skips the mastery gate and shows 0; canClientUnlock and the tooltip make the same
        // exception.
        int req = "doomed".equals(selected.id()) ? 0 : PlayerClassData.masteryRequirement(index);

        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.skill.detail.title").m_130940_(ChatFormatting.BOLD), x + 18 + slide, y + 18, withAlpha(0xFFFFB86C, a), false);
        String skillKey = selected.skillKeys().get(index);
        Component skillName = Component.m_237115_(skillKey);
        Component skillDescription = Component.m_237115_(skillKey + ".desc");
        renderWrapped(g, skillName.m_6881_().m_130940_(ChatFormatting.BOLD), x + 18 + slide, y + 52, w - 36, 2, withAlpha(0xFFFFE5C4, a));
        // The description splits on " | " into bullet items. Its hover shows the full skill
        // tooltip rather than the visible text.
        renderStructuredDescription(g, skillDescription, x + 18 + slide, y + 82, w - 36, 14, withAlpha(0xFFDDE5F2, a), skillHoverTooltip(selected, index));

        int infoY = y + h - 176;
        g.m_280509_(x + 18 + slide, infoY, x + w - 18 + slide, infoY + 96, withAlpha(0xAA0B1018, a));
        g.m_280509_(x + 18 + slide, infoY, x + 22 + slide, infoY + 96, withAlpha(0xFF95B8FF, a));
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.skill.requirement"), x + 32 + slide, infoY + 10, withAlpha(0xFF9EB7DC, a), false);
        renderWrapped(g, Component.m_237110_("screen.ffrpg.skill.requirement.mastery", req), x + 32 + slide, infoY + 26, w - 64, 1, withAlpha(0xFFE8EBF2, a));
        renderWrapped(g, Component.m_237110_("screen.ffrpg.skill.cost", cost), x + 32 + slide, infoY + 42, w - 64, 1, withAlpha(0xFFE8EBF2, a));
        // Shows the player's XP against the node cost, or a creative notice when the cost is
        // ignored. The colour follows clientHasSkillExperience.
        String xpLine = clientIgnoresSkillExperienceCost()
                ? "Minecraft XP: creative"
                : "Minecraft XP: " + clientExperiencePoints() + "/" + xpCost;
        renderWrapped(g, Component.m_237113_(xpLine), x + 32 + slide, infoY + 58, w - 64, 1, withAlpha(clientHasSkillExperience(xpCost) ? 0xFF95FFB4 : 0xFFFFB86C, a));
        renderWrapped(g, Component.m_237110_("screen.ffrpg.skill.state", unlocked ? Component.m_237115_("screen.ffrpg.skill.state.unlocked") : canUnlock ? Component.m_237115_("screen.ffrpg.skill.state.available") : Component.m_237115_("screen.ffrpg.skill.state.locked")), x + 32 + slide, infoY + 74, w - 64, 2, withAlpha(unlocked ? 0xFF95FFB4 : canUnlock ? 0xFFFFB86C : 0xFF9CA7B7, a));

        // The unlock button row is y+h-58; with y 184 and h 458 that is 584, the row
        // handleSkillUnlockClick tests.
        int by = y + h - 58;
        int buttonColor = unlocked ? 0xDD173022 : canUnlock ? 0xDD243550 : 0xDD252833;
        g.m_280509_(x + 18 + slide, by, x + w - 18 + slide, by + 36, withAlpha(buttonColor, a));
        g.m_280509_(x + 18 + slide, by + 34, x + w - 18 + slide, by + 36, withAlpha(unlocked ? 0xFF95FFB4 : canUnlock ? 0xFFFFB86C : 0xFF9CA7B7, a));
        Component label = unlocked ? Component.m_237115_("screen.ffrpg.skill.unlocked") : canUnlock ? Component.m_237115_("screen.ffrpg.skill.unlock") : Component.m_237115_("screen.ffrpg.skill.locked");
        g.m_280653_(this.f_96547_, label, x + w / 2 + slide, by + 13, withAlpha(unlocked ? 0xFF95FFB4 : canUnlock ? 0xFFFFE5C4 : 0xFFAEB3C0, a));
    }

    /**
     * Mastery tab for the held class, not the roster selection; a held doomed class gets the
     * countdown instead.
     */
    private void renderMastery(GuiGraphics g, int mx, int my, int slideY, int alpha) {
        int y = 156 + slideY;
        RPGClassDefinition selected = activeClassDefinition();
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
        // The toggle rectangle at 1018, y+26, 134 by 24 is repeated in handleMasteryClick.
        drawActionButtonBlock(g, toggleX, toggleY, 134, 24, 0xFF95B8FF, true, inside(mx, my, toggleX, toggleY, 134, 24), masteryFullRecord ? "Guided View" : "Full Record", alpha);

        // Targets the next rank, capped at 7. masteryCapped switches the reward text to the Limit
        // Break hint.
        int nextRank = Math.min(7, ClientRPGData.classMasteryRank + 1);
        boolean masteryCapped = ClientRPGData.classMasteryRank >= 7;
        int scoreReq = PlayerClassData.masteryScoreRequirement(nextRank);
        int featReq = PlayerClassData.masteryFeatRequirement(nextRank);
        // The feat count is the bit count of the whole mask, so trial and apex bits count as feats
        // too: mask 0x2005 counts 3.
        int featCount = Integer.bitCount(ClientRPGData.masteryFeatMask);
        int skillReq = PlayerClassData.masterySkillUnlockRequirement(classId, nextRank);
        int unlocked = activeUnlockedSkillCount();
        int proofReq = PlayerClassData.masteryObjectiveRequirement(nextRank);
        int proofCount = clientMasteryActivityTotal();
        int primaryObjective = PlayerClassData.primaryMasteryObjectiveForClass(classId);
        int primaryProofReq = PlayerClassData.masteryPrimaryObjectiveRequirement(nextRank);
        int primaryProofCount = clientMasteryObjectiveCount(primaryObjective);
        String blockReason = clientMasteryBlockReason();
        // The action code drives the title, body, button colour and label: 0 claim, 1 open Class
        // Trial, 2 open Apex Trial, -1 nothing to press.
        int action = clientMasteryPrimaryActionType();
        String nowTitle = clientMasteryHeroTitle(classId, nextRank, masteryCapped, action);
        String nowText = clientMasteryHeroBody(classId, action, blockReason);
        String rewardTitle = masteryCapped ? "Apex complete" : "Stage " + nextRank + " \u2014 " + PlayerClassData.masteryRankTitle(classId, nextRank);
        String rewardLine = masteryCapped ? "Limit Break is the next ceiling." : PlayerClassData.masteryRankRewardLine(classId, nextRank);

        int railY = y + 82;
        // A row of seven stage cards sits above the hero block.
        renderMasteryStageGoalCards(g, 72, railY, 1080, 70, classId, nextRank, alpha);

        // Staged layout: NOW answers what to do; requirements answer why it is blocked;
        // the lower panels hold optional details.
        int heroY = y + 166;
        int heroX = 72;
        int heroW = 1080;
        int heroH = 190;

        // Entry is staggered: the hero uses step 1 and the lower panels step 3, so they start 55
        // and 165 ms after a tab change.
        float heroAnim = stagedTabOpen(1);
        int heroAlpha = (int) (alpha * heroAnim);
        int hy = heroY + (int) ((1.0F - heroAnim) * 10.0F);
        drawSectionBlock(g, heroX, hy, heroW, heroH, action >= 0 ? 0xFFFFB86C : 0xFF95B8FF, heroAlpha);
        g.m_280614_(this.f_96547_, Component.m_237113_("NOW").m_130940_(ChatFormatting.BOLD), heroX + 22, hy + 18, withAlpha(action >= 0 ? 0xFFFFB86C : 0xFF95B8FF, heroAlpha), false);
        renderWrappedClamped(g, Component.m_237113_(nowTitle), heroX + 22, hy + 38, 330, 2, withAlpha(0xFFFFE5C4, heroAlpha));
        renderWrappedClamped(g, Component.m_237113_(nowText), heroX + 22, hy + 72, 330, 3, withAlpha(0xFFE8EBF2, heroAlpha));
        // The button sits at heroX+22 and hy+144; once settled that is 94 and 466, the rectangle
        // handleMasteryClick tests.
        int ctaX = heroX + 22;
        int ctaY = hy + 144;
        int ctaW = 308;
        boolean canAct = action >= 0;
        // The Apex action gets a different accent from claim and Class Trial.
        drawActionButtonBlock(g, ctaX, ctaY, ctaW, 34, action == 2 ? 0xFFDCA0FF : 0xFFFFB86C, canAct, inside(mx, my, ctaX, ctaY, ctaW, 34), clientMasteryPrimaryActionLabel(action, nextRank), heroAlpha);

        int progressX = heroX + 382;
        g.m_280614_(this.f_96547_, Component.m_237113_("REQUIREMENTS FOR THIS STEP").m_130940_(ChatFormatting.BOLD), progressX, hy + 18, withAlpha(0xFF95B8FF, heroAlpha), false);
        // An empty block reason means every gate for the next rank passes.
        renderWrappedClamped(g, Component.m_237113_(blockReason.isEmpty() ? "All gates for this step are satisfied." : blockReason), progressX, hy + 38, 342, 2, withAlpha(blockReason.isEmpty() ? 0xFF95FFB4 : 0xFFFFC680, heroAlpha));
        // Requirement targets are floored at 1, so the bars and labels never show a zero target.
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
        // Full record shows trial controls, the feat list and the action ledger; otherwise one
        // hint block points at the toggle.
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


    /**
     * Countdown page for Doomed. It reads progress through reflection and shows the time left as
     * DD:HH:MM:SS, a progress bar with a percentage, and the transform stage.
     */
    private void renderDoomedCountdown(GuiGraphics g, int mx, int my, int slideY, int alpha) {
        int y = 156 + slideY;
        drawPanel(g, 44, y, 1192, 520, 0xFA020203, 0xFFFF675C, alpha);
        g.m_280509_(44, y, 1236, y + 520, withAlpha(0xF0080000, alpha));
        g.m_280509_(44, y, 1236, y + 4, withAlpha(0xFFFF1B2D, alpha));
        g.m_280509_(44, y + 516, 1236, y + 520, withAlpha(0xFF3C0509, alpha));
        drawDoomedScratches(g, 44, y, 1192, 520, alpha);
        drawDoomedTears(g, 44, y, 1192, 520, alpha);

        long maxTicks = doomedMaxProgressTicks();
        long progressTicks = Math.max(0L, doomedProgressTicks());
        boolean corebound = doomedClientCorebound();
        int stage = doomedClientTransformStage();
        // Corebound forces zero remaining. Otherwise progress is capped at the maximum, so the
        // remaining time never goes negative.
        long remainingTicks = corebound ? 0L : Math.max(0L, maxTicks - Math.min(progressTicks, maxTicks));
        // The ratio is clamped to 0..1. With max 1000 and progress 250 it is 0.25: the fill is
        // round(918*0.25) = 230 px and the label reads 25.00%.
        float progress = maxTicks <= 0L ? 0.0F : Math.max(0.0F, Math.min(1.0F, (float) progressTicks / (float) maxTicks));
        String countdown = formatDoomedCountdown(remainingTicks);

        g.m_280509_(72, y + 30, 1208, y + 86, withAlpha(0xEA090002, alpha));
        g.m_280509_(72, y + 82, 1208, y + 86, withAlpha(0xFFFF1B2D, alpha));
        g.m_280614_(this.f_96547_, Component.m_237113_("FINAL TRANSFORMATION COUNTDOWN").m_130940_(ChatFormatting.BOLD), 96, y + 48, withAlpha(0xFFFFE6E0, alpha), false);
        g.m_280614_(this.f_96547_, Component.m_237113_(corebound ? "COREBOUND COMPLETE" : "THE CLOCK DOES NOT CARE ABOUT MASTERY"), 828, y + 48, withAlpha(0xFFFF6E66, alpha), false);

        int clockX = 132;
        int clockY = y + 126;
        int clockW = 1016;
        int clockH = 184;
        g.m_280509_(clockX, clockY, clockX + clockW, clockY + clockH, withAlpha(0xF3000000, alpha));
        g.m_280509_(clockX, clockY, clockX + clockW, clockY + 3, withAlpha(0xFF280306, alpha));
        g.m_280509_(clockX, clockY + clockH - 3, clockX + clockW, clockY + clockH, withAlpha(0xFF280306, alpha));
        g.m_280509_(clockX, clockY, clockX + 4, clockY + clockH, withAlpha(0xFFFF1B2D, alpha));
        g.m_280509_(clockX + clockW - 4, clockY, clockX + clockW, clockY + clockH, withAlpha(0xFF47060A, alpha));
        drawDoomedScratch(g, clockX + 58, clockY + 26, clockX + clockW - 68, clockY + 42, 0xFF711017, alpha / 2);
        drawDoomedScratch(g, clockX + 120, clockY + 148, clockX + clockW - 126, clockY + 124, 0xFF711017, alpha / 2);

        // A smaller scale is used once the day count needs three digits, since the usual string is
        // 11 characters.
        float scale = countdown.length() > 11 ? 5.0F : 5.8F;
        // Width is measured unscaled and multiplied by the scale to centre the enlarged digits.
        // Three passes draw a shadow, the digits, and a highlight offset by 1 px.
        int textW = Math.round(f_96547_.m_92895_(countdown) * scale);
        int textX = clockX + (clockW - textW) / 2;
        int textY = clockY + 66;
        drawScaledString(g, Component.m_237113_(countdown), textX + 3, textY + 3, scale, withAlpha(0x88200000, alpha));
        drawScaledString(g, Component.m_237113_(countdown), textX, textY, scale, withAlpha(0xFFFF1B2D, alpha));
        drawScaledString(g, Component.m_237113_(countdown), textX - 1, textY - 1, scale, withAlpha(0xFFFF5B60, Math.min(160, alpha)));

        g.m_280653_(this.f_96547_, Component.m_237113_("DAYS : HOURS : MINUTES : SECONDS"), clockX + clockW / 2, clockY + 154, withAlpha(0xFFFF9A92, alpha));

        int barX = 180;
        int barY = y + 344;
        int barW = 920;
        int barH = 18;
        g.m_280509_(barX, barY, barX + barW, barY + barH, withAlpha(0xFF170305, alpha));
        g.m_280509_(barX + 1, barY + 1, barX + barW - 1, barY + barH - 1, withAlpha(0xFF050102, alpha));
        int fill = Math.max(0, Math.min(barW - 2, Math.round((barW - 2) * progress)));
        g.m_280509_(barX + 1, barY + 1, barX + 1 + fill, barY + barH - 1, withAlpha(corebound ? 0xFFFFE6E0 : 0xFFFF1B2D, alpha));
        // Locale.ROOT keeps the decimal point a dot whatever the player's locale.
        g.m_280614_(this.f_96547_, Component.m_237113_(String.format(java.util.Locale.ROOT, "%.2f%%", progress * 100.0F)), barX + barW + 18, barY + 4, withAlpha(corebound ? 0xFFFFE6E0 : 0xFFFF675C, alpha), false);

        int infoY = y + 396;
        g.m_280509_(72, infoY, 1208, infoY + 86, withAlpha(0xD70A0507, alpha));
        g.m_280509_(72, infoY, 76, infoY + 86, withAlpha(0xFFFF1B2D, alpha));
        g.m_280614_(this.f_96547_, Component.m_237113_("MASTERY REMOVED").m_130940_(ChatFormatting.BOLD), 96, infoY + 14, withAlpha(0xFFFF675C, alpha), false);
        renderWrappedClamped(g, Component.m_237113_("Doomed does not climb a heroic ladder. This tab only shows the time left before the final transformation finishes."), 96, infoY + 36, 560, 3, withAlpha(0xFFE8EBF2, alpha));
        g.m_280614_(this.f_96547_, Component.m_237113_("TRANSFORMATION STATE").m_130940_(ChatFormatting.BOLD), 720, infoY + 14, withAlpha(0xFFFF675C, alpha), false);
        // The state line reads the stage out of 4, the bound doomedClientTransformStage clamps to.
        String state = corebound ? "Corebound complete" : "Stage " + stage + " / 4 · " + formatTicksLong(remainingTicks) + " remaining";
        renderWrappedClamped(g, Component.m_237113_(state), 720, infoY + 36, 430, 3, withAlpha(0xFFFFC0B8, alpha));
    }

    // Doomed state is read by reflection from the doomedmatu mod, only when that mod is loaded.
    private static long doomedProgressTicks() {
        // Reflection is attempted only when the mod is loaded and runs on every call, with nothing
        // cached. Any failure, including a missing class or method, returns 0, so a changed API on
        // the other side degrades to zero progress rather than crashing.
        if (!ModList.get().isLoaded("doomedmatu")) {
            return 0L;
        }
        try {
            Class<?> c = Class.forName("net.dorvavan.doomedmatu.client.ClientDoomedData");
            Object value = c.getMethod("getProgressTicks").invoke(null);
            return value instanceof Number n ? n.longValue() : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * The maximum is floored at 1 so the progress ratio cannot divide by zero. The literal is used
     * when the mod is absent or the field cannot be read.
     */
    private static long doomedMaxProgressTicks() {
        if (!ModList.get().isLoaded("doomedmatu")) {
            return 12_096_000L;
        }
        try {
            Class<?> c = Class.forName("net.dorvavan.doomedmatu.transform.GrowthSpurtScheduler");
            Object value = c.getField("MAX_PROGRESS_TICKS").get(null);
            return value instanceof Number n ? Math.max(1L, n.longValue()) : 12_096_000L;
        } catch (Throwable ignored) {
            return 12_096_000L;
        }
    }

    /**
     * Only a real Boolean true counts; any other result reads as not corebound.
     */
    private static boolean doomedClientCorebound() {
        if (!ModList.get().isLoaded("doomedmatu")) {
            return false;
        }
        try {
            Class<?> c = Class.forName("net.dorvavan.doomedmatu.client.ClientDoomedData");
            Object value = c.getMethod("isCorebound").invoke(null);
            return value instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The stage is clamped to 0..4, matching the "/ 4" in the state line.
     */
    private static int doomedClientTransformStage() {
        if (!ModList.get().isLoaded("doomedmatu")) {
            return 0;
        }
        try {
            Class<?> c = Class.forName("net.dorvavan.doomedmatu.client.ClientDoomedData");
            Object value = c.getMethod("getTransformStage").invoke(null);
            return value instanceof Number n ? Math.max(0, Math.min(4, n.intValue())) : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Ticks round up to whole seconds at 20 per second, so 1 tick shows 00:00:00:01. For 1,728,019
     * ticks, (1,728,019 + 19) / 20 = 86,401 s, which is one day and one second: 01:00:00:01. Days
     * are not capped, so 100 days or more widen the string.
     */
    private static String formatDoomedCountdown(long ticks) {
        long seconds = Math.max(0L, (ticks + 19L) / 20L);
        long days = seconds / 86_400L;
        seconds %= 86_400L;
        long hours = seconds / 3_600L;
        seconds %= 3_600L;
        long minutes = seconds / 60L;
        seconds %= 60L;
        return String.format(java.util.Locale.ROOT, "%02d:%02d:%02d:%02d", days, hours, minutes, seconds);
    }

    /**
     * Same rounding, without seconds: 1,728,019 ticks gives 1d 0h 0m.
     */
    private static String formatTicksLong(long ticks) {
        long seconds = Math.max(0L, (ticks + 19L) / 20L);
        long days = seconds / 86_400L;
        seconds %= 86_400L;
        long hours = seconds / 3_600L;
        seconds %= 3_600L;
        long minutes = seconds / 60L;
        return days + "d " + hours + "h " + minutes + "m";
    }

    /**
     * One-line summary of every gate for a rank. Trial 13 is described through the Class Trial
     * rule line, any other non-negative trial through its feat label, and a negative value adds
     * nothing.
     */
    private String masteryRankRequirementLine(RPGClassDefinition selected, int rank) {
        String classId = selected == null ? ClientRPGData.classId : selected.id();
        int score = PlayerClassData.masteryScoreRequirement(rank);
        int feats = PlayerClassData.masteryFeatRequirement(rank);
        int skills = PlayerClassData.masterySkillUnlockRequirement(classId, rank);
        int proof = PlayerClassData.masteryObjectiveRequirement(rank);
        int primary = PlayerClassData.primaryMasteryObjectiveForClass(classId);
        int primaryProof = PlayerClassData.masteryPrimaryObjectiveRequirement(rank);
        int trial = PlayerClassData.masteryTrialFeatRequirement(rank);
        String trialText = "";
        if (trial == 13) {
            trialText = ", Class Trial: " + PlayerClassData.masteryTrialRuleLine(classId, PlayerClassData.MASTERY_TRIAL_CLASS);
        } else if (trial >= 0) {
            trialText = ", trial: " + PlayerClassData.masteryFeatLabel(classId, trial);
        }
        return "Score " + score + ", feats " + feats + ", skills " + skills + ", proof " + proof + ", " + PlayerClassData.masteryObjectiveLabel(primary) + " proof " + primaryProof + trialText + ".";
    }

    /**
     * Picks the single hero button. Claim comes first when all gates pass. Next is the Class
     * Trial, when the next rank needs bit 13, it is uncleared and it can start. Then the Apex
     * Trial, at rank 7 when it is uncleared and can start. Nothing is offered while a trial runs
     * or when no class is held.
     */
    private int clientMasteryPrimaryActionType() {
        if ("none".equals(ClientRPGData.classId)) {
            return -1;
        }
        if (clientMasteryTrialActive()) {
            return -1;
        }
        if (canClientClaimMastery()) {
            return 0;
        }
        int next = ClientRPGData.classMasteryRank + 1;
        if (next >= 1 && next <= 7) {
            int trialReq = PlayerClassData.masteryTrialFeatRequirement(next);
            // Bit 0x2000 is 1 << 13, the bit that requirement 13 refers to.
            if (trialReq == 13
                    && (ClientRPGData.masteryFeatMask & 0x2000) == 0
                    && canClientStartMasteryTrial(PlayerClassData.MASTERY_TRIAL_CLASS)) {
                return 1;
            }
        }
        if (ClientRPGData.classMasteryRank >= 7
                && (ClientRPGData.masteryFeatMask & 0x4000) == 0
                && canClientStartMasteryTrial(PlayerClassData.MASTERY_TRIAL_APEX)) {
            return 2;
        }
        return -1;
    }

    /**
     * Hero button label; -1 reads Trial Active during a trial and Blocked otherwise.
     */
    private String clientMasteryPrimaryActionLabel(int action, int nextRank) {
        return switch (action) {
            case 0 -> "Claim Stage " + nextRank;
            case 1 -> "Open Class Trial";
            case 2 -> "Open Apex Trial";
            default -> clientMasteryTrialActive() ? "Trial Active" : "Blocked";
        };
    }

    /**
     * Title precedence: running trial, Class Trial, Apex Trial, claimable, capped, then the next
     * rank's title.
     */
    private String clientMasteryHeroTitle(String classId, int nextRank, boolean capped, int action) {
        if (clientMasteryTrialActive()) {
            return PlayerClassData.masteryTrialName(ClientRPGData.masteryTrialType) + " — active";
        }
        if (action == 1) {
            return "Stage " + nextRank + " — Class Trial";
        }
        if (action == 2) {
            return "Apex Trial — final gate";
        }
        if (action == 0) {
            return "Stage " + nextRank + " — ready to claim";
        }
        if (capped) {
            return "Apex record complete";
        }
        return "Stage " + nextRank + " — " + PlayerClassData.masteryRankTitle(classId, nextRank);
    }

    /**
     * Body precedence mirrors the title. The fallback shows the block reason, or a generic line
     * when the reason is blank.
     */
    private String clientMasteryHeroBody(String classId, int action, String blockReason) {
        if (clientMasteryTrialActive()) {
            return clientTrialProgressLine();
        }
        if (action == 1) {
            return "Open the trial gate. Stand still for the bind, then complete the class objective inside.";
        }
        if (action == 2) {
            return "Open the Apex gate and use your ultimate during the trial.";
        }
        if (action == 0) {
            return "All requirements are met. Claim the rank and record the milestone.";
        }
        return blockReason != null && !blockReason.isBlank() ? blockReason : "Resolve the missing gate to continue.";
    }

    /**
     * Seal names per class for stages 1 and 2. Any other stage, including 3, gets the third name,
     * and unknown classes use a generic set.
     */
    private String limitSealShortTitle(String classId, int stage) {
        if ("knight".equals(classId)) return switch (stage) { case 1 -> "Oathguard I"; case 2 -> "Oathguard II"; default -> "Apex Oathguard"; };
        if ("titan".equals(classId)) return switch (stage) { case 1 -> "Gritproof Frame"; case 2 -> "Bastion Break"; default -> "Catastrophe Frame"; };
        if ("runeblade".equals(classId)) return switch (stage) { case 1 -> "Crown Sigil"; case 2 -> "Aether Crown"; default -> "Rune Sovereignty"; };
        if ("forgotten".equals(classId)) return switch (stage) { case 1 -> "Grave Ward"; case 2 -> "Moonless Anchor"; default -> "Eclipse Gate"; };
        if ("rogue".equals(classId)) return switch (stage) { case 1 -> "Shadow Contract"; case 2 -> "Bloodstep"; default -> "Massacre Authority"; };
        if ("shade".equals(classId)) return switch (stage) { case 1 -> "Umbral Contract"; case 2 -> "Eclipse Pursuit"; default -> "Atomization Authority"; };
        if ("archer".equals(classId)) return switch (stage) { case 1 -> "Deadeye Contract"; case 2 -> "Starfall Quiver"; default -> "Heaven's Authority"; };
        if ("cardsharp".equals(classId)) return switch (stage) { case 1 -> "Loaded Table"; case 2 -> "House Edge"; default -> "All-In Authority"; };
        if ("saint_knight".equals(classId)) return switch (stage) { case 1 -> "Second Dawn"; case 2 -> "Cathedral Current"; default -> "Miracle Authority"; };
        if ("apostle_of_mordred".equals(classId)) return switch (stage) { case 1 -> "Black Scripture"; case 2 -> "Heresy Break"; default -> "Creedbreaker Authority"; };
        if ("sinned".equals(classId)) return switch (stage) { case 1 -> "Verdict Break"; case 2 -> "Ordeal Crown"; default -> "Sin Authority"; };
        if ("oni_slayer".equals(classId)) return switch (stage) { case 1 -> "Demonbane Mark"; case 2 -> "Blood-Moon Pursuit"; default -> "Crimson Verdict"; };
        if ("dragon_class_interface".equals(classId)) return switch (stage) { case 1 -> "Breach Frame"; case 2 -> "Spine Override"; default -> "DR-01 Authority"; };
        if ("engineer".equals(classId)) return switch (stage) { case 1 -> "Field Protocol"; case 2 -> "Salvage Network"; default -> "Infrastructure Authority"; };
        return switch (stage) { case 1 -> "First Break"; case 2 -> "Second Break"; default -> "Apex Break"; };
    }

    /**
     * Seven stage cards in one row; with w 1080 and gap 10 each card is (1080-60)/7 = 145 wide. A
     * rank is complete once classMasteryRank reaches it and is next when it equals nextRank; the
     * rest are locked. Each card uses its own stagger step.
     */
    private void renderMasteryStageGoalCards(GuiGraphics g, int x, int y, int w, int h, String classId, int nextRank, int alpha) {
        int gap = 10;
        int cardW = (w - gap * 6) / 7;
        for (int i = 0; i < 7; i++) {
            float t = stagedTabOpen(i);
            int a = (int) ((float) alpha * t);
            int rank = i + 1;
            int cx = x + i * (cardW + gap);
            int cy = y + (int) ((1.0F - t) * 8.0F);
            boolean complete = ClientRPGData.classMasteryRank >= rank;
            boolean next = !complete && nextRank == rank;
            boolean locked = !complete && !next;
            int accent = complete ? 0xFF95FFB4 : (next ? 0xFFFFB86C : 0xFF9CA7B7);
            drawProgressionArtCard(g, masteryStageArt(classId, rank), masteryLockedArt(), cx, cy, cardW, h, locked, accent, a);
            // Text width leaves room for the seal glyph: with cardW 145 the glyph is 48 wide and
            // the text gets 145-48-32 = 65, never below 56.
            int cardTextW = Math.max(56, cardW - Math.max(30, Math.min(64, cardW / 3)) - 32);
            drawFittedString(g, Component.m_237113_("Stage " + rank), cx + 10, cy + 8, cardTextW, withAlpha(accent, a), false);
            drawFittedString(g, Component.m_237113_(PlayerClassData.masteryRankTitle(classId, rank)), cx + 10, cy + 26, cardTextW, withAlpha(0xFFE8EBF2, a), false);
            drawFittedString(g, Component.m_237113_(complete ? "CLEARED" : (next ? "NEXT" : "LOCKED")), cx + 10, cy + 48, cardTextW, withAlpha(accent, a), false);
        }
    }

    /**
     * Breadcrumb form of the stage cards, with the height floored at 56.
     */
    private void drawMasteryBreadcrumb(GuiGraphics g, int x, int y, int w, int h, String classId, int nextRank, int alpha) {
        renderMasteryStageGoalCards(g, x, y, w, Math.max(56, h), classId, nextRank, alpha);
    }

    /**
     * Step n starts n*55 ms after the last tab change and eases over 240 ms; step 3 begins at 165
     * ms and finishes at 405 ms.
     */
    private float stagedTabOpen(int step) {
        long delay = Math.max(0L, msSince(tabChangedAtMs) - (long) step * 55L);
        return ease(delay, 240L);
    }

    private void drawSectionBlock(GuiGraphics g, int x, int y, int w, int h, int accent, int alpha) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(0xD20C1320, alpha));
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, withAlpha(0xE1121A28, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(accent, alpha));
        g.m_280509_(x + 5, y, x + w, y + 1, withAlpha(0x6EE6ECF5, alpha));
        g.m_280509_(x + 5, y + h - 1, x + w, y + h, withAlpha(0x30567091, alpha));
        g.m_280509_(x + w - 1, y, x + w, y + h, withAlpha(0x28405B84, alpha));
        g.m_280509_(x + 12, y + 34, x + w - 12, y + 35, withAlpha(0x224F678F, alpha));
    }

    /**
     * Shared button. Disabled buttons get a dark fill and a different underline. The label is
     * centred vertically using the preset line height, and its top is never above y+2.
     */
    private void drawActionButtonBlock(GuiGraphics g, int x, int y, int w, int h, int accent, boolean enabled, boolean hover, String label, int alpha) {
        int fill = enabled ? (hover ? 0xFF334057 : 0xFF253044) : 0xFF1A1D27;
        int textColor = enabled ? 0xFFFFE5C4 : 0xFFAEBBC0;
        g.m_280509_(x, y, x + w, y + h, withAlpha(fill, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(accent, alpha));
        g.m_280509_(x + 4, y + h - 3, x + w, y + h, withAlpha(enabled ? accent : 0xFFFF675C, alpha));
        g.m_280509_(x + 4, y, x + w, y + 1, withAlpha(0x55E6ECF5, alpha));
        drawDebugCenteredString(g, Component.m_237113_(label), x + w / 2, y + Math.max(2, (h - debugLineHeight()) / 2), withAlpha(textColor, alpha));
    }

    /**
     * The fill is (w-2)*value/max, clamped to 0..w-2, with max floored at 1.
     */
    private void drawSmallProgress(GuiGraphics g, int x, int y, int w, int value, int max, int color, int alpha) {
        g.m_280509_(x, y, x + w, y + 8, withAlpha(0xFF222936, alpha));
        int fill = Math.min(w - 2, Math.max(0, (int) ((float) (w - 2) * ((float) value / (float) Math.max(1, max)))));
        g.m_280509_(x + 1, y + 1, x + 1 + fill, y + 7, withAlpha(color, alpha));
    }

    /**
     * Labels longer than 15 characters become 14 plus an ellipsis. The value/requirement text is
     * right-aligned using the preset text width.
     */
    private void drawRequirementLine(GuiGraphics g, String label, int value, int req, int x, int y, int w, int alpha) {
        boolean ready = value >= req;
        int color = ready ? 0xFF95FFB4 : 0xFFFFB86C;
        String shortLabel = label.length() > 15 ? label.substring(0, 14) + "…" : label;
        Component leftText = Component.m_237113_((ready ? "✓ " : "• ") + shortLabel);
        Component rightText = Component.m_237113_(value + "/" + req);
        drawDebugString(g, leftText, x, y, withAlpha(color, alpha), false);
        drawDebugString(g, rightText, x + w - debugTextWidth(rightText), y, withAlpha(color, alpha), false);
        drawSmallProgress(g, x, y + 13, w, value, req, color, alpha);
    }


    /**
     * Like drawRequirementLine without a bar. It uses a 20-character label limit and a value
     * string supplied by the caller.
     */
    private void drawGateCheck(GuiGraphics g, String label, boolean ready, String value, int x, int y, int w, int a) {
        int color = ready ? 0xFF95FFB4 : 0xFFFFA0A0;
        String short1 = label.length() > 20 ? label.substring(0, 19) + "…" : label;
        Component left = Component.m_237113_((ready ? "✓ " : "• ") + short1);
        Component right = Component.m_237113_(value);
        drawDebugString(g, left, x, y, withAlpha(color, a), false);
        drawDebugString(g, right, x + w - debugTextWidth(right), y, withAlpha(color, a), false);
    }

    /**
     * Only knight has its own art key; every other class uses generic. The stage is clamped to
     * 1..7.
     */
    private ResourceLocation masteryStageArt(String classId, int stage) {
        String key = "knight".equals(classId) ? classId : "generic";
        return new ResourceLocation("ffrpg", "textures/gui/progression/mastery/" + key + "_stage_" + Math.max(1, Math.min(7, stage)) + ".png");
    }

    private ResourceLocation masteryLockedArt() {
        return new ResourceLocation("ffrpg", "textures/gui/progression/mastery/locked_overlay.png");
    }

    /**
     * Limit art follows the same rule with stages clamped to 1..3.
     */
    private ResourceLocation limitStageArt(String classId, int stage) {
        String key = "knight".equals(classId) ? classId : "generic";
        return new ResourceLocation("ffrpg", "textures/gui/progression/limit/" + key + "_stage_" + Math.max(1, Math.min(3, stage)) + ".png");
    }

    private ResourceLocation limitLockedArt() {
        return new ResourceLocation("ffrpg", "textures/gui/progression/limit/locked_overlay.png");
    }

    private void drawProgressionArtCard(GuiGraphics g, ResourceLocation art, ResourceLocation lockedOverlay, int x, int y, int w, int h, boolean locked, int accent, int a) {
        // The art textures are not drawn; the card and its seal are built from filled rectangles.
        int edge = locked ? 0xFF8793A6 : 0xFFE6ECF5;

        int bg = locked ? 0xEE090D14 : 0xEE101824;
        int bg2 = locked ? 0xCC111824 : 0xCC162032;
        int line = locked ? 0x33475A76 : 0x385E81AE;
        g.m_280509_(x, y, x + w, y + h, withAlpha(bg, a));
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, withAlpha(bg2, a));
        g.m_280509_(x, y, x + w, y + 1, withAlpha(edge, a));
        g.m_280509_(x, y + h - 1, x + w, y + h, withAlpha(edge, a));
        g.m_280509_(x, y, x + 1, y + h, withAlpha(edge, a));
        g.m_280509_(x + w - 1, y, x + w, y + h, withAlpha(edge, a));
        g.m_280509_(x, y, x + 3, y + h, withAlpha(accent, a));

        // The glyph box is a third of the width, kept within 30..64, and h-18 tall but at least
        // 26. The divider lines stop 8 px before it and never end before x+16.
        int glyphSize = Math.max(30, Math.min(64, w / 3));
        int glyphH = Math.max(26, h - 18);
        int gx = x + w - glyphSize - 10;
        int gy = y + (h - glyphH) / 2;
        int lineRight = Math.max(x + 16, gx - 8);
        g.m_280509_(x + 12, y + 20, lineRight, y + 21, withAlpha(line, a));
        g.m_280509_(x + 12, y + 42, lineRight, y + 43, withAlpha(line, a));
        g.m_280509_(x + 12, y + h - 16, lineRight, y + h - 15, withAlpha(0x244A6386, a));

        int glassTint = locked ? 0xCC121826 : 0xCC202A3D;
        g.m_280509_(gx, gy, gx + glyphSize, gy + glyphH, withAlpha(glassTint, a));
        g.m_280509_(gx, gy, gx + glyphSize, gy + 1, withAlpha(0x55E6ECF5, a));
        g.m_280509_(gx, gy + glyphH - 1, gx + glyphSize, gy + glyphH, withAlpha(0x55E6ECF5, a));
        g.m_280509_(gx, gy, gx + 1, gy + glyphH, withAlpha(0x55E6ECF5, a));
        g.m_280509_(gx + glyphSize - 1, gy, gx + glyphSize, gy + glyphH, withAlpha(0x55E6ECF5, a));

        int cx = gx + glyphSize / 2;
        int cy = gy + glyphH / 2;
        // The seal radius is a third of the smaller glyph side, within 10..20; in a 145 by 70
        // stage card the box is 48 by 52 and the radius 16.
        drawPrimitiveSeal(g, cx, cy, Math.max(10, Math.min(20, Math.min(glyphSize, glyphH) / 3)), accent, locked, a);

        if (locked) {
            drawPrimitiveLockOverlay(g, gx, gy, glyphSize, glyphH, accent, a);
        }
    }


    private void drawPrimitiveSeal(GuiGraphics g, int cx, int cy, int r, int accent, boolean locked, int a) {
        int outer = (locked ? 150 : 195) << 24 | (accent & 0xFFFFFF);
        int fill = locked ? 0x555C697C : 0x88727EA2;
        int inner = locked ? 0x88B8C4D8 : 0xAAFFE1BD;
        // Square seal glyph built from filled rectangles.
        g.m_280509_(cx - r, cy - r, cx + r, cy - r + 2, withAlpha(outer, a));
        // The outline is four 2 px strips. Inside are a fill half the radius wide, a cross, and a
        // 6 px centre square; locked seals use dimmer fill and inner colours.
        g.m_280509_(cx - r, cy + r - 2, cx + r, cy + r, withAlpha(outer, a));
        g.m_280509_(cx - r, cy - r, cx - r + 2, cy + r, withAlpha(outer, a));
        g.m_280509_(cx + r - 2, cy - r, cx + r, cy + r, withAlpha(outer, a));

        g.m_280509_(cx - r / 2, cy - r / 2, cx + r / 2, cy + r / 2, withAlpha(fill, a));
        g.m_280509_(cx - 1, cy - r + 4, cx + 1, cy + r - 4, withAlpha(outer, a));
        g.m_280509_(cx - r + 4, cy - 1, cx + r - 4, cy + 1, withAlpha(outer, a));
        g.m_280509_(cx - 3, cy - 3, cx + 3, cy + 3, withAlpha(inner, a));
    }

    /**
     * Darkens the box and draws a padlock shape from fixed offsets around its centre.
     */
    private void drawPrimitiveLockOverlay(GuiGraphics g, int x, int y, int w, int h, int accent, int a) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(0x66070B12, a));
        int lock = 0x99C4CCD8;
        int cx = x + w / 2;
        int cy = y + h / 2;
        g.m_280509_(cx - 11, cy - 4, cx + 11, cy + 12, withAlpha(0xCC151B28, a));
        g.m_280509_(cx - 11, cy + 9, cx + 11, cy + 12, withAlpha(accent, a));
        g.m_280509_(cx - 7, cy - 12, cx + 7, cy - 9, withAlpha(lock, a));
        g.m_280509_(cx - 9, cy - 10, cx - 6, cy - 2, withAlpha(lock, a));
        g.m_280509_(cx + 6, cy - 10, cx + 9, cy - 2, withAlpha(lock, a));
    }


    /**
     * Limit Break tab for the held class: a seal ladder, what the next stage changes, and the
     * remaining gates with the Break Seal and Rebirth buttons.
     */
    private void renderLimitBreak(GuiGraphics g, int mx, int my, int slideY, int a) {
        int y = 156 + slideY;
        RPGClassDefinition selected = activeClassDefinition();
        String classId = selected == null ? ClientRPGData.classId : selected.id();
        int panelH = 520;
        drawPanel(g, 44, y, 1192, panelH, 0xF00B111C, 0xFF95B8FF, a);

        g.m_280614_(f_96547_, Component.m_237113_("Limit Break").m_130940_(ChatFormatting.BOLD), 72, y + 28, withAlpha(0xFFFFE5C4, a), false);
        g.m_280614_(f_96547_, selected == null ? Component.m_237119_() : Component.m_237115_(selected.displayKey()), 276, y + 28, withAlpha(0xFFFFB86C, a), false);
        renderWrappedClamped(g, Component.m_237113_("Compact seal ladder on the left. Details and blockers stay in the two larger panels."), 72, y + 52, 1080, 2, withAlpha(0xFFB8C4D8, a));

        // The next stage is capped at 3, so once all seals are claimed the panels keep describing
        // stage 3.
        int nextStage = Math.min(3, ClientRPGData.limitBreak + 1);
        int cardY = y + 112;
        int leftX = 72;
        int leftW = 286;
        drawSectionBlock(g, leftX, cardY, leftW, 334, 0xFFFFB86C, a);
        g.m_280614_(f_96547_, Component.m_237113_("Seal ladder").m_130940_(ChatFormatting.BOLD), leftX + 18, cardY + 16, withAlpha(0xFFFFB86C, a), false);

        for (int i = 0; i < 3; i++) {
            float t = stagedTabOpen(i);
            int ta = (int)(a * t);
            int stage = i + 1;
            // Seals are 64 tall and 84 apart, each with its own stagger step.
            int ty = cardY + 52 + i * 84 + (int)((1.0F - t) * 8.0F);
            // A seal is cleared when its index is below limitBreak and next when it equals it.
            // With limitBreak 1, seal 1 is cleared, seal 2 next and seal 3 locked.
            boolean complete = i < ClientRPGData.limitBreak;
            boolean next = i == ClientRPGData.limitBreak;
            boolean locked = !complete && !next;
            int accent = complete ? 0xFF95FFB4 : next ? 0xFFFFB86C : 0xFF9CA7B7;
            g.m_280509_(leftX + 18, ty, leftX + leftW - 18, ty + 64, withAlpha(next ? 0xCC202A3D : 0x99101824, ta));
            g.m_280509_(leftX + 18, ty + 61, leftX + leftW - 18, ty + 64, withAlpha(accent, ta));
            g.m_280509_(leftX + 18, ty, leftX + 22, ty + 64, withAlpha(accent, ta));
            g.m_280614_(f_96547_, Component.m_237113_("Seal " + stage).m_130940_(ChatFormatting.BOLD), leftX + 32, ty + 10, withAlpha(accent, ta), false);
            drawFittedString(g, Component.m_237113_(limitSealShortTitle(classId, stage)), leftX + 32, ty + 28, 128, withAlpha(0xFFE8EBF2, ta), false);
            drawFittedString(g, Component.m_237113_(complete ? "CLEARED" : next ? "NEXT" : "LOCKED"), leftX + 174, ty + 10, 70, withAlpha(accent, ta), false);
            // Each seal lists its score and feat needs from PlayerClassData, and the rebirth count
            // equal to its stage.
            renderWrappedClamped(g, Component.m_237113_("Score " + PlayerClassData.limitBreakScoreRequirement(stage) + " • Feats " + PlayerClassData.limitBreakFeatRequirement(stage) + " • Rebirth " + stage), leftX + 32, ty + 44, 220, 1, withAlpha(0xFF9FB1CC, ta));
            if (locked) drawPrimitiveLockOverlay(g, leftX + 226, ty + 20, 34, 34, accent, ta);
        }

        float centerAnim = stagedTabOpen(2);
        int ca = (int)(a * centerAnim);
        int cy = cardY + (int)((1.0F - centerAnim) * 12.0F);
        int centerX = 386;
        int centerW = 404;
        drawSectionBlock(g, centerX, cy, centerW, 334, 0xFFDCA0FF, ca);
        g.m_280614_(f_96547_, Component.m_237113_("What changes").m_130940_(ChatFormatting.BOLD), centerX + 18, cy + 16, withAlpha(0xFFFFB86C, ca), false);
        // The art card shows the locked look only after all three stages are claimed.
        drawProgressionArtCard(g, limitStageArt(classId, nextStage), limitLockedArt(), centerX + 18, cy + 42, centerW - 36, 96, ClientRPGData.limitBreak >= 3, 0xFFDCA0FF, ca);
        g.m_280614_(f_96547_, Component.m_237113_("Current Limit Break: " + ClientRPGData.limitBreak + "/3").m_130940_(ChatFormatting.BOLD), centerX + 18, cy + 154, withAlpha(0xFFFFE5C4, ca), false);
        g.m_280614_(f_96547_, Component.m_237113_("Next Seal: " + limitSealShortTitle(classId, nextStage)), centerX + 18, cy + 174, withAlpha(0xFFFFB86C, ca), false);
        g.m_280614_(f_96547_, Component.m_237113_("Permanent").m_130940_(ChatFormatting.BOLD), centerX + 18, cy + 204, withAlpha(0xFFE9D6FF, ca), false);
        renderWrappedClamped(g, Component.m_237113_(PlayerClassData.limitBreakPermanentLine(classId, nextStage)), centerX + 18, cy + 220, centerW - 36, 3, withAlpha(0xFFE8EBF2, ca));
        g.m_280614_(f_96547_, Component.m_237113_("Ultimate state").m_130940_(ChatFormatting.BOLD), centerX + 18, cy + 270, withAlpha(0xFFE9D6FF, ca), false);
        renderWrappedClamped(g, Component.m_237113_(PlayerClassData.limitBreakActiveLine(classId, nextStage)), centerX + 18, cy + 286, centerW - 36, 3, withAlpha(0xFFE9D6FF, ca));

        float rightAnim = stagedTabOpen(3);
        int ra = (int)(a * rightAnim);
        int ry = cardY + (int)((1.0F - rightAnim) * 12.0F);
        int rightX = 818;
        int rightW = 334;
        drawSectionBlock(g, rightX, ry, rightW, 334, 0xFF95B8FF, ra);
        g.m_280614_(f_96547_, Component.m_237113_("Still needed").m_130940_(ChatFormatting.BOLD), rightX + 18, ry + 16, withAlpha(0xFFFFB86C, ra), false);

        int nextScoreReq = PlayerClassData.limitBreakScoreRequirement(nextStage);
        int nextFeatReq = PlayerClassData.limitBreakFeatRequirement(nextStage);
        int featCount = Integer.bitCount(ClientRPGData.masteryFeatMask);
        int gy2 = ry + 48;
        // These checks mirror clientLimitBreakBlockReason. The rebirth check needs more rebirths
        // than claimed stages, so with limitBreak 1 it reads rebirths/2.
        drawGateCheck(g, "Mastery 7", ClientRPGData.classMasteryRank >= 7, "Rank " + ClientRPGData.classMasteryRank + "/7", rightX + 18, gy2, rightW - 40, ra); gy2 += 24;
        drawGateCheck(g, "Mastery Score", ClientRPGData.masteryScore >= nextScoreReq, ClientRPGData.masteryScore + "/" + nextScoreReq, rightX + 18, gy2, rightW - 40, ra); gy2 += 24;
        drawGateCheck(g, "Class feats", featCount >= nextFeatReq, featCount + "/" + nextFeatReq, rightX + 18, gy2, rightW - 40, ra); gy2 += 24;
        drawGateCheck(g, "Apex Trial", (ClientRPGData.masteryFeatMask & 0x4000) != 0, (ClientRPGData.masteryFeatMask & 0x4000) != 0 ? "cleared" : "not cleared", rightX + 18, gy2, rightW - 40, ra); gy2 += 24;
        drawGateCheck(g, "Rebirth", ClientRPGData.rebirths > ClientRPGData.limitBreak, ClientRPGData.rebirths + "/" + (ClientRPGData.limitBreak + 1), rightX + 18, gy2, rightW - 40, ra);

        boolean canBreak = canClientLimitBreak();
        String blockReason = clientLimitBreakBlockReason();
        renderWrappedClamped(g, Component.m_237113_(canBreak ? "Ready. Breaking the seal records a permanent class mutation." : blockReason), rightX + 18, ry + 226, rightW - 40, 3, withAlpha(canBreak ? 0xFF95FFB4 : 0xFFFFA0A0, ra));
        // The buttons sit at rightX+18 and rightX+174, ry+272. Settled, that is 836 and 992 at y
        // 540, the rectangles the two click handlers test.
        drawActionButtonBlock(g, rightX + 18, ry + 272, 140, 34, 0xFFDCA0FF, canBreak, inside(mx, my, rightX + 18, ry + 272, 140, 34), canBreak ? "Break Seal" : "Locked", ra);
        boolean canRebirth = canClientRebirth();
        String rebirthReason = clientRebirthBlockReason();
        drawActionButtonBlock(g, rightX + 174, ry + 272, 140, 34, 0xFFFFB86C, canRebirth, inside(mx, my, rightX + 174, ry + 272, 140, 34), canRebirth ? "Rebirth" : "Rebirth locked", ra);
        renderWrappedClamped(g, Component.m_237113_(canRebirth ? "Rebirth opens one unused Limit Break." : rebirthReason), rightX + 18, ry + 312, rightW - 40, 2, withAlpha(canRebirth ? 0xFFFFB86C : 0xFFFFA0A0, ra));
    }

    /**
     * Trial panel. During a trial it shows the trial name, seconds left and progress; otherwise it
     * shows two buttons, with a hover hint drawn just below the panel.
     */
    private void renderMasteryTrialPanel(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int mx, int my, int a) {
        String classId = selected == null ? ClientRPGData.classId : selected.id();
        boolean active = clientMasteryTrialActive();
        boolean classCleared = (ClientRPGData.masteryFeatMask & 0x2000) != 0;
        boolean apexCleared = (ClientRPGData.masteryFeatMask & 0x4000) != 0;

        drawSectionBlock(g, x, y, w, h, 0xFFFFB86C, a);
        g.m_280614_(f_96547_, Component.m_237113_("Mastery trials").m_130940_(ChatFormatting.BOLD), x + 14, y + 10, withAlpha(0xFFFFE5C4, a), false);
        if (active) {
            int type = ClientRPGData.masteryTrialType;
            // Seconds left round up from game ticks: 41 ticks shows 3s.
            int left = Math.max(0, (int)((ClientRPGData.masteryTrialUntil - ClientRPGData.serverGameTime + 19L) / 20L));
            String title = PlayerClassData.masteryTrialName(type) + " active";
            g.m_280614_(f_96547_, Component.m_237113_(title + " • " + left + "s"), x + 14, y + 28, withAlpha(0xFF95FFB4, a), false);
            renderWrapped(g, Component.m_237113_(clientTrialProgressLine()), x + 14, y + 48, w - 28, 3, withAlpha(0xFFB8C4D8, a));
        } else {
            String objective = PlayerClassData.masteryTrialPrimaryLabel(classId) + " objective";
            // The class's trial objective label sits top right, cut to 126 px.
            drawFittedString(g, Component.m_237113_(objective), x + 190, y + 10, 126, withAlpha(0xFFB8C4D8, a), false);
            renderWrappedClamped(g, Component.m_237113_("Stand still 5s to bind the gate. Transfer begins 10s later. " + PlayerClassData.masteryTrialRuleLine(classId, PlayerClassData.MASTERY_TRIAL_CLASS)), x + 14, y + 48, w - 28, 3, withAlpha(0xFF9FAEC8, a));

            // Buttons at y+106; with the panel at 512 that is 618, the row handleMasteryTrialClick
            // tests.
            int by = y + 106;
            boolean canClass = canClientStartMasteryTrial(PlayerClassData.MASTERY_TRIAL_CLASS);
            boolean canApex = canClientStartMasteryTrial(PlayerClassData.MASTERY_TRIAL_APEX);
            // A cleared trial always looks disabled, even when the start check would pass.
            drawTrialButton(g, classCleared ? "Class cleared" : "Open Gate", x + 14, by, 124, 24, canClass && !classCleared, inside(mx, my, x + 14, by, 124, 24), a);
            drawTrialButton(g, apexCleared ? "Apex cleared" : "Open Apex", x + 148, by, 124, 24, canApex && !apexCleared, inside(mx, my, x + 148, by, 124, 24), a);
            if (inside(mx, my, x + 14, by, 124, 24)) {
                // Hint precedence: cleared, then the bind instructions with the rule line when the
                // trial can start, otherwise the block reason.
                String tip = classCleared ? "Class Trial already cleared." : canClass ? "Stand still 5s to bind. Move freely after binding; transfer follows 10s later. " + PlayerClassData.masteryTrialRuleLine(classId, PlayerClassData.MASTERY_TRIAL_CLASS) : clientStartMasteryTrialBlockReason(PlayerClassData.MASTERY_TRIAL_CLASS);
                renderWrapped(g, Component.m_237113_(tip), x + 14, y + h + 4, w + 80, 2, withAlpha(0xFFFFC680, a));
            } else if (inside(mx, my, x + 148, by, 124, 24)) {
                String tip = apexCleared ? "Apex Trial already cleared." : canApex ? "Stand still 5s to bind. Move freely after binding; transfer follows 10s later. " + PlayerClassData.masteryTrialRuleLine(classId, PlayerClassData.MASTERY_TRIAL_APEX) : clientStartMasteryTrialBlockReason(PlayerClassData.MASTERY_TRIAL_APEX);
                renderWrapped(g, Component.m_237113_(tip), x + 14, y + h + 4, w + 80, 2, withAlpha(0xFFFFC680, a));
            }
        }
    }

    private void drawTrialButton(GuiGraphics g, String label, int x, int y, int w, int h, boolean enabled, boolean hover, int a) {
        drawActionButtonBlock(g, x, y, w, h, 0xFFFFB86C, enabled, hover, label, a);
    }

    /**
     * Feat list for the held class. The header counts against the next rank's feat need, or
     * against the next Limit Break stage's need once rank 7 is reached.
     */
    private void renderMasteryFeatChecklist(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int mx, int my, int a) {
        String classId = selected == null ? ClientRPGData.classId : selected.id();
        // Display order and membership of the feat list come from PlayerClassData for the class.
        int[] bits = PlayerClassData.masteryFeatDisplayBits(classId);
        drawSectionBlock(g, x, y, w, h, 0xFFDCA0FF, a);
        int nextRank = Math.min(7, ClientRPGData.classMasteryRank + 1);
        int required = ClientRPGData.classMasteryRank >= 7 ? PlayerClassData.limitBreakFeatRequirement(Math.min(3, ClientRPGData.limitBreak + 1)) : PlayerClassData.masteryFeatRequirement(nextRank);
        int count = Integer.bitCount(ClientRPGData.masteryFeatMask);
        String headerLabel = ClientRPGData.classMasteryRank >= 7 ? "Limit feats " : "Next rank feats ";
        drawDebugString(g, Component.m_237113_(headerLabel + count + "/" + required).m_130940_(ChatFormatting.BOLD), x + 14, y + 10, withAlpha(0xFFFFE5C4, a), false);

        int listY = y + 42;
        int listH = Math.max(42, h - 52);
        int rowH = Math.max(14, debugLineHeight() + 2);
        // The scroll limit leaves 4 px of slack. At the 1.20 preset rows are 17 tall, so 10 feats
        // give 170 - 96 + 4 = 78.
        int maxScroll = Math.max(0, bits.length * rowH - listH + 4);
        masteryFeatScroll = clamp(masteryFeatScroll, 0, maxScroll);
        enableVirtualScissor(g, x + 10, listY, w - 22, listH);
        int rowY = listY - masteryFeatScroll;
        for (int i = 0; i < bits.length; i++) {
            int bit = bits[i];
            // A row counts as done when its bit is set in the mask.
            boolean done = (ClientRPGData.masteryFeatMask & (1 << bit)) != 0;
            int color = done ? 0xFF95FFB4 : 0xFFB8C4D8;
            int ry = rowY + i * rowH;
            // Rows wholly outside the list are skipped; the clip trims the rest.
            if (ry + rowH < listY || ry > listY + listH) continue;
            String label = PlayerClassData.masteryFeatLabel(classId, bit);
            // Labels longer than 30 characters become 29 plus an ellipsis.
            if (label.length() > 30) label = label.substring(0, 29) + "…";
            drawDebugString(g, Component.m_237113_((done ? "✓ " : "• ") + label), x + 14, ry, withAlpha(color, a), false);
        }
        g.m_280618_();
        if (maxScroll > 0) drawScrollBar(g, x + w - 9, listY, listH, masteryFeatScroll, maxScroll, a);
        // The hovered row is (my + scroll - listY) / rowH. The hint below the panel appears only
        // while help tooltips are on and the cursor is inside the list.
        int hoverIndex = (my + masteryFeatScroll - listY) / Math.max(1, rowH);
        if (uiTooltipsEnabled && inside(mx, my, x + 10, listY, w - 24, listH) && hoverIndex >= 0 && hoverIndex < bits.length) {
            int bit = bits[hoverIndex];
            renderWrapped(g, Component.m_237113_(PlayerClassData.masteryFeatHint(classId, bit)), x + 14, y + h + 6, w + 60, 2, withAlpha(0xFFFFC680, a));
        }
    }


  /**
   * Six ledger counters in two columns 156 apart, with rows at least 20 px apart.
   */
  private void renderMasteryActivityPanel(GuiGraphics g, int x, int y, int w, int h, int alpha) {
    drawSectionBlock(g, x, y, w, h, 0xFF95B8FF, alpha);
    drawDebugString(
        g, Component.m_237113_("Class action ledger").m_130940_(ChatFormatting.BOLD), x + 14, y + 10, withAlpha(0xFFFFE5C4, alpha), false);

    int left = x + 14;
    int right = x + 170;
    int row = y + 46;
    int rowGap = Math.max(20, debugLineHeight() + 6);

    drawMasteryActivityRow(g, "Combat", ClientRPGData.masteryCombatActions, left, row, alpha);
    drawMasteryActivityRow(g, "Defense", ClientRPGData.masteryDefenseActions, right, row, alpha);

    drawMasteryActivityRow(g, "Support", ClientRPGData.masterySupportActions, left, row + rowGap, alpha);
    drawMasteryActivityRow(g, "Class", ClientRPGData.masteryMechanicActions, right, row + rowGap, alpha);

    drawMasteryActivityRow(g, "Elite/Boss", ClientRPGData.masteryEliteKills, left, row + rowGap * 2, alpha);
    drawMasteryActivityRow(g, "Ultimates", ClientRPGData.masteryUltimateUses, right, row + rowGap * 2, alpha);
  }

  /**
   * Zero counters are drawn muted so activity stands out.
   */
  private void drawMasteryActivityRow(GuiGraphics g, String label, int value, int x, int y, int alpha) {
    int color = value > 0 ? 0xFF95FFB4 : 0xFF8F9AAF;
    drawDebugString(g, Component.m_237113_(label + ": " + value), x, y, withAlpha(color, alpha), false);
  }

  /**
   * Attributes tab: a summary on the left, then sub-tab 0 shows the grid and details, 1 the cycle
   * list and 2 the archive list.
   */
  private void renderAttributes(GuiGraphics g, int mx, int my, int slideY, int alpha) {
    int y = 156 + slideY;
    drawPanel(g, 44, y, 1192, 520, 0xF00B111C, 0xFFDCA0FF, alpha);
    g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.attributes.title").m_130940_(ChatFormatting.BOLD), 72, y + 24, withAlpha(0xFFFFE5C4, alpha), false);
    // The sub-tab rectangles are repeated in handleAttributeClick.
    drawSubTab(g, 0, Component.m_237115_("screen.ffrpg.attributes.subtab.tree"), 320, y + 20, 112, 24, mx, my, alpha);
    drawSubTab(g, 1, Component.m_237115_("screen.ffrpg.attributes.subtab.cycle"), 438, y + 20, 128, 24, mx, my, alpha);
    drawSubTab(g, 2, Component.m_237115_("screen.ffrpg.attributes.subtab.archive"), 572, y + 20, 128, 24, mx, my, alpha);
    renderAttributeSummary(g, 72, y + 62, 320, 410, alpha);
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
    int bg = selected ? 0xFF26344D : hover ? 0xFF1B2638 : 0xFF101722;
    g.m_280509_(x, y, x + w, y + h, withAlpha(bg, alpha));
    g.m_280509_(x, y + h - 2, x + w, y + h, withAlpha(selected ? 0xFFFFB86C : 0x89465C7C, alpha));
    g.m_280653_(f_96547_, label, x + w / 2, y + 8, withAlpha(selected ? 0xFFFFE1B7 : 0xFFDCE4F0, alpha));
  }

  /**
   * Discovery list. Each row shows a readable label with the raw entry to its right, 24 px apart,
   * clipped and scrolled by archiveScroll.
   */
  private void renderDiscoveryList(GuiGraphics g, Component title, List<String> entries, int x, int y, int w, int h, int alpha) {
    g.m_280509_(x, y, x + w, y + h, withAlpha(0xE9111825, alpha));
    g.m_280509_(x, y, x + 4, y + h, withAlpha(attributePanel == 1 ? 0xFF95B8FF : 0xFF95FFB4, alpha));
    g.m_280614_(f_96547_, title.m_6881_().m_130940_(ChatFormatting.BOLD), x + 22, y + 18, withAlpha(0xFFFFB86C, alpha), false);
    renderWrapped(g, Component.m_237115_(attributePanel == 1 ? "screen.ffrpg.attributes.cycle_explain" : "screen.ffrpg.attributes.archive_explain"), x + 22, y + 38, w - 44, 2, withAlpha(0xFFB8C4D8, alpha));
    int listX = x + 22;
    int listY = y + 78;
    int listW = w - 52;
    int listH = h - 100;
    g.m_280509_(listX, listY, listX + listW, listY + listH, withAlpha(0x99101824, alpha));
    enableVirtualScissor(g, listX, listY, listW, listH);
    // The first row sits 8 below the list top, minus the scroll.
    int rowY = listY + 8 - archiveScroll;
    if (entries.isEmpty()) {
      g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.attributes.discovery_empty"), listX + 12, rowY, withAlpha(0xFF9CA7B7, alpha), false);
    } else {
      for (String entry : entries) {
        // The label drops everything up to the first colon and turns underscores into spaces, so
        // "minecraft:oak_log" becomes "oak log".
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

  /**
   * Content height is 24 per entry plus 16, at least 24. With 15 entries and listH 310 the limit
   * is 376 - 310 = 66.
   */
  private int maxDiscoveryScroll(List<String> entries, int listH) {
    int total = Math.max(24, entries.size() * 24 + 16);
    return Math.max(0, total - listH);
  }

  private void renderAttributeSummary(GuiGraphics g, int x, int y, int w, int h, int alpha) {
    g.m_280509_(x, y, x + w, y + h, withAlpha(0xE9111825, alpha));
    g.m_280509_(x, y, x + 4, y + h, withAlpha(0xFFDCA0FF, alpha));
    // Bar maxima stay above the values (value+8 or value+10, at least 10), so these bars are never
    // full; 30 exp draws against 38, about 79%.
    drawProgressLine(g, x + 22, y + 30, w - 44, Component.m_237115_("screen.ffrpg.attributes.field_exp"), ClientRPGData.fieldStudyExp, Math.max(10, ClientRPGData.fieldStudyExp + 8), 0xFFFFB86C, alpha);
    drawProgressLine(g, x + 22, y + 92, w - 44, Component.m_237115_("screen.ffrpg.attributes.cycle"), ClientRPGData.fieldCycleDiscoveries, Math.max(10, ClientRPGData.fieldCycleDiscoveries + 10), 0xFF95B8FF, alpha);
    drawProgressLine(g, x + 22, y + 154, w - 44, Component.m_237115_("screen.ffrpg.attributes.archive"), ClientRPGData.fieldArchiveDiscoveries, Math.max(10, ClientRPGData.fieldArchiveDiscoveries + 10), 0xFF95FFB4, alpha);
    g.m_280509_(x + 22, y + 226, x + w - 22, y + 330, withAlpha(0xAA0B1018, alpha));
    g.m_280614_(f_96547_, Component.m_237110_("screen.ffrpg.attributes.rebirths", ClientRPGData.rebirths), x + 38, y + 246, withAlpha(0xFFE8EBF2, alpha), false);
    g.m_280614_(f_96547_, Component.m_237110_("screen.ffrpg.attributes.mastery", ClientRPGData.classMasteryRank), x + 38, y + 268, withAlpha(0xFFE8EBF2, alpha), false);
    g.m_280614_(f_96547_, Component.m_237110_("screen.ffrpg.attributes.points", ClientRPGData.universalAttributePoints), x + 38, y + 290, withAlpha(0xFFE8EBF2, alpha), false);
    renderWrapped(g, Component.m_237115_("screen.ffrpg.attributes.hint"), x + 38, y + 312, w - 76, 2, withAlpha(0xFF9EB7DC, alpha));
  }

  /**
   * Two columns of 218 by 62 cards. Card i sits at column i%2 and row i/2, 242 and 80 px apart,
   * positions that handleAttributeClick recomputes.
   */
  private void renderAttributeCards(GuiGraphics g, int x, int y, int w, int h, int mx, int my, int alpha) {
    g.m_280509_(x, y, x + w, y + h, withAlpha(0xE9111825, alpha));
    g.m_280509_(x, y, x + 4, y + h, withAlpha(0xFF95B8FF, alpha));
    g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.attributes.grid_title").m_130940_(ChatFormatting.BOLD), x + 22, y + 18, withAlpha(0xFFFFB86C, alpha), false);
    int cardW = 218;
    int cardH = 62;
    for (int i = 0; i < PlayerClassData.ATTRIBUTES.length; i++) {
      String attr = PlayerClassData.ATTRIBUTES[i];
      int cx = x + 24 + (i % 2) * (cardW + 24);
      int cy = y + 54 + (i / 2) * (cardH + 18);
      boolean selected = attr.equals(selectedAttribute);
      boolean hover = inside(mx, my, cx, cy, cardW, cardH);
      int level = ClientRPGData.attributeLevel(attr);
      g.m_280509_(cx, cy, cx + cardW, cy + cardH, withAlpha(selected ? 0xFF23324B : hover ? 0xEF182235 : 0xAA111827, alpha));
      g.m_280509_(cx, cy, cx + 4, cy + cardH, withAlpha(selected ? 0xFFFFB86C : (i % 2 == 0 ? 0xFFFFB86C : 0xFF95B8FF), alpha));
      g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.attr." + attr).m_130940_(ChatFormatting.BOLD), cx + 14, cy + 10, withAlpha(0xFFE8EBF2, alpha), false);
      g.m_280614_(f_96547_, Component.m_237113_("Lv " + level + "/10"), cx + cardW - 54, cy + 10, withAlpha(selected ? 0xFFFFB86C : 0xFF9CA7B7, alpha), false);
      g.m_280509_(cx + 14, cy + 34, cx + cardW - 14, cy + 42, withAlpha(0xFF222936, alpha));
      // The fill assumes 10 levels: level 4 fills 188*0.4 = 75 px.
      int fill = (int) ((cardW - 30) * (level / 10.0F));
      g.m_280509_(cx + 15, cy + 35, cx + 15 + fill, cy + 41, withAlpha(selected ? 0xFFFFB86C : 0xFF95B8FF, alpha));
      g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.attr.short." + attr), cx + 14, cy + 48, withAlpha(0xFF9CA7B7, alpha), false);
    }
  }

  private void renderAttributeDetails(GuiGraphics g, int x, int y, int w, int h, int mx, int my, int alpha) {
    // Slide in from the right and fade in after a new attribute is selected
    float t = ease(msSince(attributeSelectedAtMs), 220L);
    // The details panel slides 18 px in and fades as the attribute animation eases.
    int slide = (int) ((1.0F - t) * 18.0F);
    int fadedAlpha = (int) (alpha * t);
    String attr = selectedAttribute;
    int level = ClientRPGData.attributeLevel(attr);
    g.m_280509_(x + slide, y, x + w + slide, y + h, withAlpha(0xE9111825, fadedAlpha));
    g.m_280509_(x + slide, y, x + 4 + slide, y + h, withAlpha(0xFFDCA0FF, fadedAlpha));
    g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.attribute_detail").m_130940_(ChatFormatting.BOLD), x + 18 + slide, y + 18, withAlpha(0xFFFFB86C, fadedAlpha), false);
    g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.attr." + attr).m_130940_(ChatFormatting.BOLD), x + 18 + slide, y + 52, withAlpha(0xFFFFE5C4, fadedAlpha), false);
    // The description line budget follows the font size: 122/14 gives 8 lines at the smaller
    // presets and 7 at 1.30, never below 3.
    int descMaxLines = Math.max(3, 122 / debugLineHeight());
    renderWrapped(g, Component.m_237115_("screen.ffrpg.attr.desc." + attr), x + 18 + slide, y + 78, w - 36, descMaxLines, withAlpha(0xFFDDE5F2, fadedAlpha));
    g.m_280614_(f_96547_, Component.m_237113_("Level " + level + " / 10"), x + 18 + slide, y + 206, withAlpha(0xFFE8EBF2, fadedAlpha), false);
    // The effect translation gets its argument from attributeEffectArg for the current level.
    renderWrappedClamped(g, Component.m_237110_("screen.ffrpg.attr.effect." + attr, attributeEffectArg(attr, level)), x + 18 + slide, y + 230, w - 36, 2, withAlpha(0xFF9EB7DC, fadedAlpha));
    // Looks upgradeable with a free point and a level under 10, the same checks
    // handleAttributeClick makes before sending.
    boolean canUpgrade = ClientRPGData.universalAttributePoints > 0 && level < 10;
    boolean hover = inside(mx, my, x + 18 + slide, y + h - 52, w - 36, 32);
    g.m_280509_(x + 18 + slide, y + h - 52, x + w - 18 + slide, y + h - 20, withAlpha(canUpgrade ? (hover ? 0xFF334057 : 0xFF253044) : 0xFF252833, fadedAlpha));
    g.m_280509_(x + 18 + slide, y + h - 23, x + w - 18 + slide, y + h - 20, withAlpha(canUpgrade ? 0xFFFFB86C : 0xFF9CA7B7, fadedAlpha));
    g.m_280653_(f_96547_, canUpgrade ? Component.m_237115_("button.ffrpg.attribute_upgrade") : Component.m_237115_("button.ffrpg.attribute_locked"), x + w / 2 + slide, y + h - 42, withAlpha(canUpgrade ? 0xFFFFE5C4 : 0xFFAEB3C0, fadedAlpha));
  }

  /**
   * Magic, projectile and explosion give 2.5% per level (level 3 gives 7.5%) and boss 0.5%. Status
   * shows a purge interval of max(20, 120-8*level) ticks, so level 5 reads every 4.0s. Other
   * attributes show the bare level.
   */
  private static String attributeEffectArg(String attr, int level) {
    return switch (attr) {
      case "magic", "projectile", "explosion" -> formatPercent(level * 2.5F);
      case "boss" -> formatPercent(level * 0.5F);
      case "status" -> level > 0 ? "purges harmful effects every " + String.format(Locale.ROOT, "%.1f", Math.max(20, 120 - level * 8) / 20.0F) + "s" : "no automatic purge yet";
      default -> String.valueOf(level);
    };
  }

  /**
   * Whole values drop the decimal: 10.0 gives 10% and 7.5 gives 7.5%.
   */
  private static String formatPercent(float value) {
    if (Math.abs(value - Math.round(value)) < 0.01F) {
      return Math.round(value) + "%";
    }
    return String.format(Locale.ROOT, "%.1f", value) + "%";
  }

  /**
   * System tab: eight help cards in a 2 by 4 grid, a font preset button and four toggles, whose
   * rectangles must match handleSystemClick. Its tooltips use registerHoverTooltip, so they appear
   * whatever the help setting.
   */
  private void renderSystem(GuiGraphics g, int mx, int my, int slideY, int alpha) {
    int y = 156 + slideY;
    drawPanel(g, 44, y, 1192, 520, 0xF00B111C, 0xFF95B8FF, alpha);
    drawDebugString(g, Component.m_237115_("screen.ffrpg.system.title").m_130940_(ChatFormatting.BOLD), 72, y + 30, withAlpha(0xFFFFE5C4, alpha), false);
    String[] keys = new String[]{"screen.ffrpg.system.1", "screen.ffrpg.system.2", "screen.ffrpg.system.3", "screen.ffrpg.system.4", "screen.ffrpg.system.5", "screen.ffrpg.system.6", "screen.ffrpg.system.7", "screen.ffrpg.system.8"};
    int cardW = 520;
    int cardH = 70;
    for (int i = 0; i < keys.length; i++) {
      // Cards sit in two columns 560 apart and rows 96 apart, each wrapping to at most four lines.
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
    // Renounce looks disabled with no class held; the click handler then shows a message instead
    // of opening the confirmation.
    drawActionButtonBlock(g, 904, y + 466, 248, 32, 0xFFFF675C, !"none".equals(ClientRPGData.classId), inside(mx, my, 904, y + 466, 248, 32), "Renounce Path", alpha);
    registerHoverTooltip(Component.m_237113_("Cycles the RPG UI font preset. Larger presets improve readability. Your choice is saved between sessions."), fontX, fontY, fontW, 30);
    registerHoverTooltip(Component.m_237113_("When on, hovering text that is cut off or clipped shows the full text in a tooltip like this one."), 72, y + 466, 248, 32);
    registerHoverTooltip(Component.m_237113_("When on, locked subclasses and locked options show their full unlock requirements instead of a short locked label."), 340, y + 466, 248, 32);
    registerHoverTooltip(Component.m_237113_("When on, skill, passive, and ultimate hover tooltips expand into full mechanical readouts: exact cost, XP gate, mastery gate, prerequisite node, current state, class stat context, and ultimate cooldown. The visible card text stays short; the hover text carries the numbers."), 608, y + 466, 248, 32);
    registerHoverTooltip(Component.m_237113_("Destructive reset. Burns the active class path: skills, mastery, feats, trials, and Limit Break stages. Field Study and earned lineage unlocks are kept. A confirmation will open first."), 904, y + 466, 248, 32);
  }

  /**
   * Roster of root classes, with subclasses under expanded roots. The row pitch is 64 for roots,
   * 72 for hidden subclasses and 54 for the rest. handleGuideOpenClick, handleClassClick,
   * hoverKeyAt and maxClassScroll walk the same sequence, so all must change together.
   */
  private void renderClassRoster(GuiGraphics g, int x, int y, int w, int h, int mx, int my, int alpha) {
    drawPanel(g, x, y, w, h, 0xF00B111C, 0xFF263247, alpha);
    g.m_280614_(f_96547_, Component.m_237115_("screen.ffrpg.class_list.title").m_130940_(ChatFormatting.BOLD), x + 18, y + 18, withAlpha(0xFFFFB86C, alpha), false);
    // The expand-all toggle at x+w-38, y+12 is 292, 168 for the roster at 44, 156, as the click
    // and hover code assume.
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
      // Rows are drawn only when they overlap the list, and rowY advances either way, so scrolled
      // positions stay exact.
      if (rowY + 54 >= listY && rowY <= listY + listH) {
        renderClassRow(g, definition, listX, rowY, listW, 54, mx, my, alpha);
      }
      rowY += 64;
      if (isBranchExpanded(definition.id())) {
        for (RPGClassDefinition branch : RPGClasses.branchClasses(definition.id())) {
          // Hidden subclasses use the taller classified row and pitch.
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



    /**
     * Root row. The right edge reserves room for the info button, at w-52 with an arrow or w-28
     * without, and for the branch arrow; the name and role are cut to what remains.
     */
    private void renderClassRow(GuiGraphics g, RPGClassDefinition definition, int x, int y, int w, int h, int mx, int my, int alpha) {
        boolean selected = definition.id().equals(selectedClassId);
        boolean current = definition.id().equals(ClientRPGData.classId);
        boolean hover = inside(mx, my, x, y, w, h);
        // Only the selected row pulses, between 6 and 38 alpha over 1.1 s.
        int pulse = selected ? pulse(22, 16, 1100L) : 0;

        g.m_280509_(x, y, x + w, y + h, withAlpha(selected ? 0xFF243148 : (hover ? 0xFF1A2230 : 0xFF101721), alpha));
        if (pulse > 0) g.m_280509_(x, y, x + w, y + h, (pulse << 24) | 0x265088);
        g.m_280509_(x, y, x + 4, y + h, withAlpha(selected ? 0xFFFFB86C : (current ? 0xFF95FFB4 : 0xFF334052), alpha));

        drawClassIcon(g, definition.id(), x + 14, y + 8, 38);

        boolean guide = hasClassGuide(definition.id());
        boolean branches = RPGClasses.hasBranches(definition.id());
        // Reserve is 58 with both guide and arrow, 34 with the guide only, 24 with the arrow only,
        // and 8 otherwise.
        int rightReserve = guide && branches ? 58 : guide ? 34 : branches ? 24 : 8;
        if (guide) drawInfoButton(g, x + w - (branches ? 52 : 28), y + 8, 20, 20, definition.id(), mx, my, alpha);
        if (branches) {
            g.m_280614_(this.f_96547_, Component.m_237115_(isBranchExpanded(definition.id()) ? "screen.ffrpg.branch.arrow.open" : "screen.ffrpg.branch.arrow.closed"), x + w - 18, y + 12, withAlpha(0xFFFFB86C, alpha), false);
        }

        int textX = x + 66;
        int textW = Math.max(24, x + w - rightReserve - textX);
        drawFittedString(g, Component.m_237115_(definition.displayKey()), textX, y + 12, textW, withAlpha(selected ? 0xFFFFE7C8 : 0xFFE8EBF2, alpha), false);
        drawFittedString(g, Component.m_237115_(definition.shortRoleKey()), textX, y + 31, textW, withAlpha(0xFF9CA7B7, alpha), false);
    }

    /**
     * Subclass row, with the lineage state from isClientSubclassUnlocked deciding colours and a
     * chain mark.
     */
    private void renderBranchClassRow(GuiGraphics g, RPGClassDefinition definition, int x, int y, int w, int h, int mx, int my, int alpha) {
        boolean selected = definition.id().equals(selectedClassId);
        boolean hover = inside(mx, my, x, y, w, h);
        String parent = RPGClasses.parentOf(definition.id());
        boolean unlocked = isClientSubclassUnlocked(definition.id());
        int bg = unlocked ? (selected ? 0xFF2B2418 : (hover ? 0xFF241C12 : 0xFF15110C)) : (selected ? 0xFF2A1014 : (hover ? 0xFF1F0B0F : 0xFF12080B));
        g.m_280509_(x, y, x + w, y + h, withAlpha(bg, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(unlocked ? 0xFFFFB86C : 0xFFFF675C, alpha));
        drawClassIcon(g, definition.id(), x + 10, y + 6, 30);
        if (!unlocked) g.m_280056_(this.f_96547_, "⛓", x + 33, y + 4, withAlpha(0xFFFFA0A0, alpha), false);
        int infoReserve = hasClassGuide(definition.id()) ? 30 : 8;
        if (hasClassGuide(definition.id())) drawInfoButton(g, x + w - 25, y + 6, 18, 18, definition.id(), mx, my, alpha);
        Component branchTitle = Component.m_237115_(definition.displayKey()).m_7220_(Component.m_237113_(unlocked ? " branch" : " — locked"));
        drawFittedString(g, branchTitle, x + 48, y + 7, Math.max(24, x + w - infoReserve - (x + 48)), withAlpha(unlocked ? 0xFFFFD7A8 : 0xFFFFA0A0, alpha), false);
        // Locked rows show either the full lineage requirement or a short label, depending on
        // showLockedRequirements.
        Component detail = unlocked ? Component.m_237115_(definition.shortRoleKey()) : (showLockedRequirements ? Component.m_237113_("Requires " + Component.m_237115_("class.ffrpg." + parent).getString() + " lineage: Mastery 7, Apex Trial, Rebirth, Limit Break") : Component.m_237113_("Lineage locked"));
        drawFittedString(g, detail, x + 48, y + 23, Math.max(24, x + w - infoReserve - (x + 48)), withAlpha(unlocked ? 0xFF9CA7B7 : 0xFFFFC0C0, alpha), false);
    }

    /**
     * Hidden class row. Without dragonClassAccess it shows redaction bars and classified text in
     * place of the icon and name. Both states keep the info button at x+w-29, where
     * handleGuideOpenClick looks.
     */
    private void renderHiddenClassRow(GuiGraphics g, RPGClassDefinition definition, int x, int y, int w, int h, int mx, int my, int alpha) {
        boolean selected = definition.id().equals(selectedClassId);
        boolean current = definition.id().equals(ClientRPGData.classId);
        boolean unlocked = ClientRPGData.dragonClassAccess;
        boolean hover = inside(mx, my, x, y, w, h);
        // The selected row pulses harder and faster than a hovered one.
        int pulse = selected ? pulse(36, 34, 760L) : (hover ? pulse(18, 12, 1050L) : 0);

        int bg = unlocked
                ? (selected ? 0xFF2A1606 : (hover ? 0xFF221106 : 0xFF120B05))
                : (selected ? 0xFF2A0508 : (hover ? 0xFF1D0507 : 0xFF100507));
        int accent = unlocked ? 0xFFFF8A34 : 0xFFFF675C;
        g.m_280509_(x, y, x + w, y + h, withAlpha(bg, alpha));
        if (pulse > 0) g.m_280509_(x, y, x + w, y + h, (pulse << 24) | (unlocked ? 0xFF7B18 : 0xB80012));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(current ? 0xFF95FFB4 : accent, alpha));
        g.m_280509_(x, y + h - 3, x + w, y + h, withAlpha(unlocked ? 0xFF8A3C12 : 0xFF5A0B0F, alpha));

        if (!unlocked) {
            g.m_280509_(x + 12, y + 10, x + 54, y + 52, withAlpha(0xFF050103, alpha));
            drawRedactionBars(g, x + 17, y + 20, 31, 4, 4, alpha);
            int textX = x + 78;
            int textW = Math.max(24, x + w - 38 - textX);
            g.m_280056_(this.f_96547_, "⛓", x + 58, y + 8, withAlpha(0xFFFF6A62, alpha), false);
            drawFittedString(g, Component.m_237115_("screen.ffrpg.classified.roster_name").m_130940_(ChatFormatting.BOLD), textX, y + 11, textW, withAlpha(0xFFFFA5A0, alpha), false);
            drawFittedString(g, Component.m_237115_("screen.ffrpg.classified.roster_desc"), textX, y + 31, textW, withAlpha(0xFFB87777, alpha), false);
            drawInfoButton(g, x + w - 29, y + 8, 20, 20, definition.id(), mx, my, alpha);
        } else {
            drawClassIcon(g, definition.id(), x + 12, y + 10, 42);
            int textX = x + 66;
            int textW = Math.max(24, x + w - 38 - textX);
            drawFittedString(g, Component.m_237115_(definition.displayKey()).m_130940_(ChatFormatting.BOLD), textX, y + 11, textW, withAlpha(0xFFFFD2A6, alpha), false);
            drawFittedString(g, Component.m_237115_("screen.ffrpg.classified.access_granted"), textX, y + 31, textW, withAlpha(0xFFFF9F5C, alpha), false);
            drawInfoButton(g, x + w - 29, y + 8, 20, 20, definition.id(), mx, my, alpha);
        }
    }

    /**
     * Preset accessors clamp the index to each array, so an out-of-range mode still yields a valid
     * entry.
     */
    private ResourceLocation debugUiFontId() {
        int idx = Math.max(0, Math.min(DEBUG_UI_FONTS.length - 1, debugUiFontMode));
        return DEBUG_UI_FONTS[idx];
    }

    private String debugUiFontName() {
        int idx = Math.max(0, Math.min(DEBUG_UI_FONT_NAMES.length - 1, debugUiFontMode));
        return DEBUG_UI_FONT_NAMES[idx];
    }

    private float debugUiFontScale() {
        int idx = Math.max(0, Math.min(DEBUG_UI_FONT_SCALES.length - 1, debugUiFontMode));
        return DEBUG_UI_FONT_SCALES[idx];
    }

    private boolean debugUiFontBold() {
        int idx = Math.max(0, Math.min(DEBUG_UI_FONT_BOLD.length - 1, debugUiFontMode));
        return DEBUG_UI_FONT_BOLD[idx];
    }

    /**
     * Text is wrapped at width/scale because it is drawn scaled; at scale 1.25 a 330 box wraps at
     * 264 unscaled pixels.
     */
    private int debugWrapWidth(int width) {
        return Math.max(1, (int) ((float) width / Math.max(0.5F, debugUiFontScale())));
    }

    /**
     * Line height is 12 times the scale rounded up, at least 9: 14 at 1.10 and 1.15, 15 at 1.20
     * and 1.25, 16 at 1.30.
     */
    private int debugLineHeight() {
        return Math.max(9, (int) Math.ceil(12.0F * debugUiFontScale()));
    }

    /**
     * Unscaled width of the styled text times the scale, rounded.
     */
    private int debugTextWidth(Component text) {
        return Math.round((float) this.f_96547_.m_92852_(debugFont(text)) * debugUiFontScale());
    }

    /**
     * Applies the preset's font id and bold flag to a copy of the text; null becomes empty text.
     */
    private Component debugFont(Component text) {
        if (text == null) return Component.m_237119_();
        return text.m_6881_().m_130938_(style -> style.m_131150_(debugUiFontId()).m_131136_(debugUiFontBold()));
    }

    /**
     * Draws with the preset style, directly at scale 1, otherwise scaled around (x, y). Either way
     * a tooltip box one line tall, and at least 8 wide, is registered over the text.
     */
    private void drawDebugString(GuiGraphics g, Component text, int x, int y, int color, boolean shadow) {
        float scale = debugUiFontScale();
        if (Math.abs(scale - 1.0F) < 0.001F) {
            g.m_280614_(this.f_96547_, debugFont(text), x, y, color, shadow);
            registerTextHoverTooltip(text, x, y - 2, Math.max(8, debugTextWidth(text)), debugLineHeight() + 4);
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280614_(this.f_96547_, debugFont(text), 0, 0, color, shadow);
        g.m_280168_().m_85849_();
        registerTextHoverTooltip(text, x, y - 2, Math.max(8, debugTextWidth(text)), debugLineHeight() + 4);
    }

    /**
     * Same scaling for already-wrapped lines, without registering a tooltip; callers register one
     * box for the whole block.
     */
    private void drawDebugFormattedString(GuiGraphics g, FormattedCharSequence text, int x, int y, int color) {
        float scale = debugUiFontScale();
        if (Math.abs(scale - 1.0F) < 0.001F) {
            g.m_280649_(this.f_96547_, text, x, y, color, false);
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280649_(this.f_96547_, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Centres using the scaled width, then passes the styled copy to drawDebugString.
     */
    private void drawDebugCenteredString(GuiGraphics g, Component text, int x, int y, int color) {
        Component styled = debugFont(text);
        int drawX = Math.round(x - (float) this.f_96547_.m_92852_(styled) * debugUiFontScale() / 2.0F);
        drawDebugString(g, styled, drawX, y, color, false);
    }

    /**
     * Fits text into maxW canvas pixels by comparing its unscaled width with maxW/scale; with
     * scale 1.2 a 128 box allows 106. Too-wide text loses characters from the end until text plus
     * ellipsis fits. The tooltip keeps the full text, so hovering shows what was cut.
     */
    private void drawFittedString(GuiGraphics g, Component text, int x, int y, int maxW, int color, boolean shadow) {
        String raw = text.getString();
        int effectiveMaxW = debugWrapWidth(maxW);
        if (this.f_96547_.m_92852_(debugFont(Component.m_237113_(raw))) <= effectiveMaxW) {
            drawDebugString(g, text, x, y, color, shadow);
            registerTextHoverTooltip(text, x, y - 2, Math.max(maxW, debugTextWidth(text)), debugLineHeight() + 4);
            return;
        }
        String ellipsis = "…";
        while (!raw.isEmpty() && this.f_96547_.m_92852_(debugFont(Component.m_237113_(raw + ellipsis))) > effectiveMaxW) raw = raw.substring(0, raw.length() - 1);
        drawDebugString(g, Component.m_237113_(raw + ellipsis), x, y, color, shadow);
        registerTextHoverTooltip(text, x, y - 2, maxW, debugLineHeight() + 4);
    }

    /**
     * Panel: a shadow 2 px around, the body, a 4 px accent stripe, and top and bottom hairlines.
     */
    private void drawPanel(GuiGraphics g, int x, int y, int w, int h, int bg, int accent, int alpha) {
        g.m_280509_(x - 2, y - 2, x + w + 2, y + h + 2, withAlpha(0xAA000000, alpha));
        g.m_280509_(x, y, x + w, y + h, withAlpha(bg, alpha));
        g.m_280509_(x, y, x + 4, y + h, withAlpha(accent, alpha));
        g.m_280509_(x, y, x + w, y + 1, withAlpha(0x89465C7C, alpha));
        g.m_280509_(x, y + h - 1, x + w, y + h, withAlpha(0x89465C7C, alpha));
    }

    /**
     * Chip width is the scaled text width plus 14.
     */
    private void drawChip(GuiGraphics g, Component text, int x, int y, int color, int alpha) {
        int w = Math.round((float) this.f_96547_.m_92852_(debugFont(text)) * debugUiFontScale()) + 14;
        g.m_280509_(x, y, x + w, y + 16, withAlpha(0xAA0B1018, alpha));
        g.m_280509_(x, y + 14, x + w, y + 16, withAlpha(color, alpha));
        drawDebugString(g, text, x + 7, y + 4, withAlpha(color, alpha), false);
    }

    /**
     * Wraps at the scaled width and draws up to maxLines. It registers one tooltip over the drawn
     * block and returns the y under the last line, so callers can stack text.
     */
    private int renderWrapped(GuiGraphics g, Component text, int x, int y, int width, int maxLines, int color) {
        List<FormattedCharSequence> lines = new ArrayList<>(this.f_96547_.m_92923_(debugFont(text), debugWrapWidth(width)));
        int drawn = Math.min(maxLines, lines.size());
        int lineH = debugLineHeight();
        for (int i = 0; i < drawn; i++) {
            drawDebugFormattedString(g, lines.get(i), x, y + i * lineH, color);
        }
        registerTextHoverTooltip(text, x, y - 2, width, Math.max(lineH + 4, drawn * lineH + 4));
        return y + drawn * lineH;
    }

    /**
     * Blank or null text draws nothing, registers nothing and returns y unchanged.
     */
    private int renderWrappedClamped(GuiGraphics g, Component text, int x, int y, int width, int maxLines, int color) {
        if (text == null || text.getString().isBlank()) return y;
        List<FormattedCharSequence> lines = new ArrayList<>(this.f_96547_.m_92923_(debugFont(text), debugWrapWidth(width)));
        int drawn = Math.min(maxLines, lines.size());
        int lineH = debugLineHeight();
        for (int i = 0; i < drawn; i++) drawDebugFormattedString(g, lines.get(i), x, y + i * lineH, color);
        registerTextHoverTooltip(text, x, y - 2, width, Math.max(lineH + 4, drawn * lineH + 4));
        return y + drawn * lineH;
    }

    private int renderStructuredDescription(GuiGraphics g, Component text, int x, int y, int width, int maxLines, int color) {
        return renderStructuredDescription(g, text, x, y, width, maxLines, color, text);
    }

    /**
     * Text containing " | " becomes bullet items. Each item gets a dash, wraps to width-16
     * indented by 14, and shares the maxLines budget. "A | B" with A taking 2 lines and B 1 uses 3
     * lines, plus 2 px after each item.
     */
    private int renderStructuredDescription(GuiGraphics g, Component text, int x, int y, int width, int maxLines, int color, Component hoverText) {
        String raw = text.getString();
        if (!raw.contains(" | ")) return renderWrappedWithTooltip(g, text, x, y, width, maxLines, color, hoverText);
        int used = 0;
        int cursorY = y;
        // The split pattern tolerates any whitespace around the bar once the " | " check has
        // passed.
        String[] parts = raw.split("\\s+\\|\\s+");
        for (String part : parts) {
            if (part == null || part.isBlank() || used >= maxLines) continue;
            drawDebugString(g, Component.m_237113_("-"), x, cursorY + 1, 0xFFFFB86C, false);
            List<FormattedCharSequence> lines = new ArrayList<>(this.f_96547_.m_92923_(debugFont(Component.m_237113_(part.trim())), debugWrapWidth(width - 16)));
            int draw = Math.min(maxLines - used, lines.size());
            int lineH = debugLineHeight();
            for (int i = 0; i < draw; i++) {
                drawDebugFormattedString(g, lines.get(i), x + 14, cursorY + i * lineH, color);
            }
            cursorY += Math.max(1, draw) * lineH + 2;
            used += draw;
        }
        // One tooltip covers the whole drawn block, using hoverText when given.
        registerTextHoverTooltip(hoverText == null ? text : hoverText, x, y - 2, width, Math.max(debugLineHeight() + 4, cursorY - y + 4));
        return cursorY;
    }

    /**
     * Plain wrapped text whose tooltip may differ from the visible text.
     */
    private int renderWrappedWithTooltip(GuiGraphics g, Component text, int x, int y, int width, int maxLines, int color, Component hoverText) {
        List<FormattedCharSequence> lines = new ArrayList<>(this.f_96547_.m_92923_(debugFont(text), debugWrapWidth(width)));
        int drawn = Math.min(maxLines, lines.size());
        int lineH = debugLineHeight();
        for (int i = 0; i < drawn; i++) {
            drawDebugFormattedString(g, lines.get(i), x, y + i * lineH, color);
        }
        registerTextHoverTooltip(hoverText == null ? text : hoverText, x, y - 2, width, Math.max(lineH + 4, drawn * lineH + 4));
        return y + drawn * lineH;
    }

    /**
     * Without Additional Info the tooltip is the name plus the short description. With it, a
     * multi-line readout shows node position, detailed effect, each unlock gate against the
     * player's value, class stats and ultimate cooldown. Out-of-range input returns empty text,
     * which registerHoverTooltip ignores.
     */
    private Component skillHoverTooltip(RPGClassDefinition selected, int index) {
        if (selected == null || index < 0 || index >= selected.skillKeys().size()) return Component.m_237119_();
        String key = selected.skillKeys().get(index);
        Component name = Component.m_237115_(key);
        Component shortDesc = Component.m_237115_(key + ".desc");
        if (!additionalInfoTooltips) return Component.m_237113_(name.getString() + "\n" + shortDesc.getString());

        int count = selected.skillKeys().size();
        int pointCost = PlayerClassData.skillCost(selected.id(), index);
        int xpCost = PlayerClassData.skillExperienceCost(selected.id(), index);
        int masteryReq = "doomed".equals(selected.id()) ? 0 : PlayerClassData.masteryRequirement(index);
        boolean selectedClass = selected.id().equals(ClientRPGData.classId);
        boolean unlocked = ClientRPGData.isSkillUnlocked(selected.id(), index);
        boolean canUnlock = canClientUnlock(selected, index);
        String block = clientSkillUnlockBlockReason(selected, index);
        // Uses the .details translation when one exists, else the short description.
        String detail = detailedTranslationOrFallback(key + ".details", shortDesc.getString());

        StringBuilder out = new StringBuilder();
        out.append(name.getString()).append("\n");
        // Node numbers are 1-based, and the last index is labelled final node.
        out.append("Skill node ").append(index + 1).append("/").append(count)
                .append(" · ").append(index == count - 1 ? "final node" : "branch node").append("\n\n");
        out.append("Effect text:\n").append(detail).append("\n\n");
        out.append("Unlock requirements:\n");
        out.append("- Active RPG class: ").append(Component.m_237115_(selected.displayKey()).getString())
                .append(selectedClass ? " ✓" : " ✗ currently not selected").append("\n");
        out.append("- Mastery gate: ").append("doomed".equals(selected.id()) ? "skipped by Doomed" : "rank " + masteryReq + " required; you have " + ClientRPGData.classMasteryRank).append("\n");
        out.append("- Class skill points: ").append(pointCost).append(" required; you have ").append(ClientRPGData.classSkillPoints).append("\n");
        out.append("- Minecraft XP: ").append(clientIgnoresSkillExperienceCost() ? "creative mode ignores this cost" : xpCost + " required; you have " + clientExperiencePoints()).append("\n");
        out.append("- Prerequisite: ").append(skillPrerequisiteReadout(selected.id(), index)).append("\n");
        out.append("- Current state: ").append(unlocked ? "unlocked" : (canUnlock ? "available right now" : "locked"));
        // The block reason is appended only when the node is neither unlocked nor unlockable.
        if (!block.isBlank() && !unlocked && !canUnlock) out.append(" — ").append(block);
        out.append("\n\nClass context:\n");
        // Health is shown as a delta from 20 and speed as a percentage: 1.05 becomes 105%.
        out.append("- Health ").append(formatHealthDeltaWithUnit(selected.health())).append(" from vanilla 20, strength ").append(trim(selected.strength()))
                .append(", speed ").append(formatPercent((float) (selected.speed() * 100.0))).append(" of vanilla baseline\n");
        out.append("- Attack speed ").append(trim(selected.attackSpeed())).append(", armor ").append(trim(selected.armor()))
                .append(", toughness ").append(trim(selected.toughness())).append(", loot ").append(trim(selected.looting())).append("\n");
        out.append("- Ultimate: ").append(RPGClasses.hasUltimate(selected.id()) ? "cooldown " + formatTicks(selected.ultimateCooldownTicks()) : "none; Doomed has no charge bar or activation").append("\n");
        out.append("\nAdditional Info is showing the mechanical readout behind the short card text.");
        return Component.m_237113_(out.toString());
    }

    /**
     * Passive tooltip: plain unless Additional Info is on, when it adds the detailed text and a
     * compact stat line.
     */
    private Component passiveHoverTooltip(RPGClassDefinition selected, int index) {
        if (selected == null || index < 0 || index >= selected.passiveKeys().size()) return Component.m_237119_();
        String key = selected.passiveKeys().get(index);
        Component passive = Component.m_237115_(key);
        if (!additionalInfoTooltips) return passive;
        StringBuilder out = new StringBuilder();
        out.append("Passive ").append(index + 1).append("/3 · ").append(Component.m_237115_(selected.displayKey()).getString()).append("\n\n");
        out.append(detailedTranslationOrFallback(key + ".details", passive.getString())).append("\n\n");
        out.append("Class stat context: Health ").append(formatHealthDeltaWithUnit(selected.health())).append(", STR ").append(trim(selected.strength()))
                .append(", SPD ").append(formatPercent((float) (selected.speed() * 100.0))).append(", ARM ").append(trim(selected.armor()))
                .append(", TOUGH ").append(trim(selected.toughness())).append(", LOOT ").append(trim(selected.looting())).append(".");
        return Component.m_237113_(out.toString());
    }




    /**
     * Ultimate tooltip. The long form adds cooldown, charge percent and ready state, plus the held
     * Limit Break and mastery.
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
        // The charge percent rounds: 0.126 shows 13%.
        out.append("Current charge: ").append(Math.round(ultimateCharge(selected) * 100.0F)).append("% · ").append(ultimateReady() ? "ready" : "charging").append("\n");
        out.append("Class context: ").append(Component.m_237115_(selected.displayKey()).getString())
                .append(" · Limit Break ").append(ClientRPGData.limitBreak)
                .append(" · Mastery ").append(ClientRPGData.classMasteryRank).append(".");
        return Component.m_237113_(out.toString());
    }

    /**
     * A lookup that comes back as the key itself, or blank, counts as missing and falls back.
     */
    private String detailedTranslationOrFallback(String detailKey, String fallback) {
        String translated = Component.m_237115_(detailKey).getString();
        if (translated == null || translated.equals(detailKey) || translated.isBlank()) return fallback == null ? "" : fallback;
        return translated;
    }

    /**
     * Text form of clientPrerequisitesMet. Root nodes have none; Apostle nodes 1 to 8 need node 0,
     * and node 9 needs three of nodes 1 to 8. Other trees name the parent from
     * PlayerClassData.parentSkillIndex and say whether it is unlocked.
     */
    private String skillPrerequisiteReadout(String classId, int index) {
        if (index <= 0) {
            return "none; root node";
        }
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
        if (parent < 0) {
            return "none";
        }
        String parentName = "skill " + (parent + 1);
        RPGClassDefinition definition = RPGClasses.get(classId);
        // The parent's translated name is used when the class is known and the index is in range;
        // otherwise it reads "skill n".
        if (definition != null && parent < definition.skillKeys().size()) {
            parentName = Component.m_237115_(definition.skillKeys().get(parent)).getString() + " (skill " + (parent + 1) + ")";
        }
        return parentName + "; current " + (ClientRPGData.isSkillUnlocked(classId, parent) ? "met" : "missing");
    }

    /**
     * Whole seconds, floored but at least 1 for positive ticks: 0 gives none, 19 gives 1s, 1200
     * gives 1m and 1500 gives 1m 15s.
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

    /**
     * Six stat columns, each at least 70 wide. Every bar is scaled against a fixed maximum, so a
     * value above it shows as a full bar.
     */
    private void renderStats(GuiGraphics g, RPGClassDefinition selected, int x, int y, int maxW, int alpha) {
        int colW = Math.max(70, maxW / 6);
        drawHealthStat(g, selected.health(), 30.0, x, y, colW, alpha);
        drawStat(g, "STR", selected.strength(), 1.5, x + colW, y, colW, alpha);
        drawStat(g, "SPD", selected.speed(), 1.15, x + colW * 2, y, colW, alpha);
        drawStat(g, "SWG", selected.attackSpeed(), 4.5, x + colW * 3, y, colW, alpha);
        drawStat(g, "ARM", selected.armor(), 3.0, x + colW * 4, y, colW, alpha);
        drawStat(g, "LOOT", selected.looting(), 1.5, x + colW * 5, y, colW, alpha);
    }

    /**
     * The fill is (w-8)*value/max, at least 1 px and at most w-8; with w 86, speed 1.0 against
     * 1.15 fills 67 px.
     */
    private void drawStat(GuiGraphics g, String label, double value, double max, int x, int y, int w, int alpha) {
        g.m_280056_(f_96547_, label + " " + trim(value), x, y, withAlpha(-4208683, alpha), false);
        g.m_280509_(x, y + 13, x + w - 8, y + 18, withAlpha(-14670285, alpha));
        int filled = (int) Math.min(w - 8, Math.max(1.0, (w - 8) * (value / max)));
        g.m_280509_(x, y + 13, x + filled, y + 18, withAlpha(-18324, alpha));
    }

    /**
     * The label shows the delta from 20, while the bar shows total health against the 30 passed
     * in.
     */
    private void drawHealthStat(GuiGraphics g, double totalHealth, double max, int x, int y, int w, int alpha) {
        g.m_280056_(f_96547_, "HP " + formatHealthDelta(totalHealth), x, y, withAlpha(-4208683, alpha), false);
        g.m_280509_(x, y + 13, x + w - 8, y + 18, withAlpha(-14670285, alpha));
        int filled = (int) Math.min(w - 8, Math.max(1.0, (w - 8) * (totalHealth / max)));
        g.m_280509_(x, y + 13, x + filled, y + 18, withAlpha(-18324, alpha));
    }

    /**
     * The value is right-aligned; the fill is (w-2)*value/max, clamped, with max floored at 1.
     */
    private void drawProgressLine(GuiGraphics g, int x, int y, int w, Component label, int value, int max, int color, int alpha) {
        g.m_280614_(f_96547_, label.m_6881_().m_130940_(ChatFormatting.BOLD), x, y, withAlpha(-1512462, alpha), false);
        String valueText = Integer.toString(value);
        g.m_280056_(f_96547_, valueText, x + w - f_96547_.m_92895_(valueText), y, withAlpha(color, alpha), false);
        g.m_280509_(x, y + 20, x + w, y + 30, withAlpha(-14538442, alpha));
        int fill = Math.min(w - 2, Math.max(0, (int) ((w - 2) * ((float) value / (float) Math.max(1, max)))));
        g.m_280509_(x + 1, y + 21, x + 1 + fill, y + 29, withAlpha(color, alpha));
    }

    /**
     * Elbow connector: down from the start to the midpoint, across, then down into the target.
     */
    private void drawConnector(GuiGraphics g, int x1, int y1, int x2, int y2, int alpha) {
        int midY = (y1 + y2) / 2;
        g.m_280509_(x1 - 1, y1, x1 + 1, midY + 1, withAlpha(2001493626, alpha));
        g.m_280509_(Math.min(x1, x2), midY - 1, Math.max(x1, x2) + 1, midY + 1, withAlpha(2001493626, alpha));
        g.m_280509_(x2 - 1, midY, x2 + 1, y2 + 1, withAlpha(2001493626, alpha));
    }

    /**
     * Uses the held class's timers: 1 while its ultimate is active or off cooldown, otherwise the
     * fraction of the given definition's cooldown already elapsed. With a 2400-tick cooldown and
     * 600 ticks left, 1 - 0.25 = 0.75.
     */
    private float ultimateCharge(RPGClassDefinition definition) {
        if ("none".equals(ClientRPGData.classId) || !RPGClasses.hasUltimate(ClientRPGData.classId)) return 0.0F;
        if (ClientRPGData.serverGameTime < ClientRPGData.ultimateActiveUntil) return 1.0F;
        long remaining = Math.max(0L, ClientRPGData.ultimateCooldownUntil - ClientRPGData.serverGameTime);
        if (remaining <= 0L) return 1.0F;
        return 1.0F - Math.min(1.0F, (float) remaining / (float) Math.max(1L, definition.ultimateCooldownTicks()));
    }

    /**
     * Ready when a class with an ultimate is held and server time has reached the cooldown end.
     */
    private boolean ultimateReady() {
        return !"none".equals(ClientRPGData.classId) && RPGClasses.hasUltimate(ClientRPGData.classId) && ClientRPGData.serverGameTime >= ClientRPGData.ultimateCooldownUntil;
    }

    private RPGClassDefinition activeClassDefinition() {
        return RPGClasses.get(ClientRPGData.classId);
    }

    /**
     * Counts unlocked skill keys prefixed with the held class id and a colon.
     */
    private int activeUnlockedSkillCount() {
        if ("none".equals(ClientRPGData.classId)) return 0;
        int count = 0;
        String prefix = ClientRPGData.classId + ":";
        for (String key : ClientRPGData.unlockedSkills) {
            if (key.startsWith(prefix)) count++;
        }
        return count;
    }

    /**
     * True when the last node of the held class is unlocked; false with no class or no skills.
     */
    private boolean activeFinalSkillUnlocked() {
        RPGClassDefinition active = activeClassDefinition();
        if (active == null || active.skillKeys().isEmpty()) return false;
        return ClientRPGData.isSkillUnlocked(active.id(), active.skillKeys().size() - 1);
    }

    /**
     * Total of the six ledger counters, used as class proof.
     */
    private int clientMasteryActivityTotal() {
        return ClientRPGData.masteryCombatActions + ClientRPGData.masteryDefenseActions + ClientRPGData.masterySupportActions
                + ClientRPGData.masteryMechanicActions + ClientRPGData.masteryEliteKills + ClientRPGData.masteryUltimateUses;
    }

    /**
     * Objective ids 1 to 5 pick a counter; 0 and any other value count combat actions.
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

    /**
     * Claiming is allowed exactly when clientMasteryBlockReason returns an empty string.
     */
    private boolean canClientClaimMastery() {
        return clientMasteryBlockReason().isEmpty();
    }

    /**
     * Active only when a trial type is set and its end tick is still ahead of server time.
     */
    private boolean clientMasteryTrialActive() {
        return ClientRPGData.masteryTrialType != PlayerClassData.MASTERY_TRIAL_NONE && ClientRPGData.masteryTrialUntil > ClientRPGData.serverGameTime;
    }

    private boolean canClientStartMasteryTrial(int type) {
        return clientStartMasteryTrialBlockReason(type).isEmpty();
    }

    // Feat bits: 0x1000 Apex Mastery claimed, 0x2000 Class Trial cleared, 0x4000 Apex Trial cleared.
    private String clientStartMasteryTrialBlockReason(int type) {
        // Checks run in order, so the first failing rule is the message shown; an unknown type
        // reports itself.
        if ("none".equals(ClientRPGData.classId)) return "Select a class first.";
        if (clientMasteryTrialActive()) return "Trial already active: " + clientTrialProgressLine();
        if (type == PlayerClassData.MASTERY_TRIAL_CLASS) return (ClientRPGData.masteryFeatMask & 0x2000) != 0 ? "Class Trial already cleared." : clientClassTrialStartBlockReason();
        if (type == PlayerClassData.MASTERY_TRIAL_APEX) return (ClientRPGData.masteryFeatMask & 0x4000) != 0 ? "Apex Trial already cleared." : clientApexTrialStartBlockReason();
        return "Unknown trial type.";
    }

    /**
     * Status text for the Class Trial used inside other reasons: empty once cleared, progress
     * while it runs, else the start blocker or a pointer to the Mastery tab.
     */
    private String clientClassTrialBlockReason() {
        if ((ClientRPGData.masteryFeatMask & 0x2000) != 0) return "";
        if (ClientRPGData.masteryTrialType == PlayerClassData.MASTERY_TRIAL_CLASS) return clientTrialProgressLine();
        String ready = clientClassTrialStartBlockReason();
        if (!ready.isEmpty()) return ready;
        return "Start Class Trial from Mastery.";
    }

    /**
     * The Class Trial gate uses the rank 4 score, feat and skill requirements whatever the current
     * rank.
     */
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
        if (ClientRPGData.masteryTrialType == PlayerClassData.MASTERY_TRIAL_APEX) return clientTrialProgressLine();
        String ready = clientApexTrialStartBlockReason();
        if (!ready.isEmpty()) return ready;
        return "Start Apex Trial from Mastery and use your ultimate.";
    }

    /**
     * Apex needs the Class Trial first, then rank 7 and the rank 7 score and feat needs, then the
     * final node.
     */
    private String clientApexTrialStartBlockReason() {
        if ("none".equals(ClientRPGData.classId)) return "Select a class first.";
        // The nested Class Trial reason is appended so the player sees what blocks that trial too.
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
     * Checks run in order and the first failing one is reported: class, cap, score, feats, skills,
     * total proof, primary proof, trial feat. A negative skill requirement counts as none.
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
        if (requiredUnlocked >= 0 && unlocked < requiredUnlocked) return "Unlock class skills " + unlocked + "/" + requiredUnlocked + ".";

        int objectiveReq = PlayerClassData.masteryObjectiveRequirement(next);
        int objectiveTotal = clientMasteryActivityTotal();
        if (objectiveTotal < objectiveReq) return "Need class proof " + objectiveTotal + "/" + objectiveReq + ".";

        int primary = PlayerClassData.primaryMasteryObjectiveForClass(ClientRPGData.classId);
        int primaryReq = PlayerClassData.masteryPrimaryObjectiveRequirement(next);
        int primaryCount = clientMasteryObjectiveCount(primary);
        if (primaryCount < primaryReq) return "Need " + PlayerClassData.masteryObjectiveLabel(primary) + " proof " + primaryCount + "/" + primaryReq + ".";

        int trialReq = PlayerClassData.masteryTrialFeatRequirement(next);
        // Bit 13 is the Class Trial feat.
        if (trialReq == 13 && (ClientRPGData.masteryFeatMask & 1 << trialReq) == 0) {
            return "Clear Class Trial: " + clientClassTrialBlockReason();
        }
        // Any other trial feat bit is required by its label.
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
     * Rebirth needs rank 7, the Apex Mastery claim bit, the Apex Trial bit and the final node.
     */
    private String clientRebirthBlockReason() {
        if ("none".equals(ClientRPGData.classId)) return "Select a class first.";
        if (ClientRPGData.classMasteryRank < 7) return "Reach Mastery " + ClientRPGData.classMasteryRank + "/7.";
        if ((ClientRPGData.masteryFeatMask & 0x1000) == 0) return "Claim Apex Mastery first.";
        if ((ClientRPGData.masteryFeatMask & 0x4000) == 0) return "Clear Apex Trial. " + clientApexTrialBlockReason();
        if (!activeFinalSkillUnlocked()) return "Unlock the final class node this cycle.";
        return "";
    }

    /**
     * Limit Break gates are checked in order. The last needs more rebirths than stages claimed, so
     * with limitBreak 1 and rebirths 1 it reports 1/2.
     */
    private String clientLimitBreakBlockReason() {
        if ("none".equals(ClientRPGData.classId)) return "Select a class first.";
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
        if (ClientRPGData.rebirths <= ClientRPGData.limitBreak) return "Rebirth this class first. " + ClientRPGData.rebirths + "/" + (ClientRPGData.limitBreak + 1) + ".";
        return "";
    }

    /**
     * Action-bar message to the local player, skipped when there is none.
     */
    private void clientActionbar(String message) {
        if (Minecraft.m_91087_().f_91074_ != null) Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(message), true);
    }

    /**
     * XP comes from PlayerClassData given the local player.
     */
    private int clientExperiencePoints() {
        return PlayerClassData.currentExperiencePoints(Minecraft.m_91087_().f_91074_);
    }

    /**
     * The condition shown to players as creative mode; when true, XP costs are ignored by the
     * checks below.
     */
    private boolean clientIgnoresSkillExperienceCost() {
        return Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_7500_();
    }

    private boolean clientHasSkillExperience(int cost) {
        return clientIgnoresSkillExperienceCost() || clientExperiencePoints() >= cost;
    }

    /**
     * Explains why canClientUnlock fails, checking in the same order.
     */
    private String clientSkillUnlockBlockReason(RPGClassDefinition selected, int index) {
        if (selected == null) return "Select a class first.";
        if (!selected.id().equals(ClientRPGData.classId)) return "Select this class first.";
        if (ClientRPGData.isSkillUnlocked(selected.id(), index)) return "Already unlocked.";
        int pointCost = PlayerClassData.skillCost(selected.id(), index);
        if (ClientRPGData.classSkillPoints < pointCost) return "Need class skill points " + ClientRPGData.classSkillPoints + "/" + pointCost + ".";
        int xpCost = PlayerClassData.skillExperienceCost(selected.id(), index);
        if (!clientHasSkillExperience(xpCost)) return "Need Minecraft XP " + clientExperiencePoints() + "/" + xpCost + ".";
        int masteryReq = "doomed".equals(selected.id()) ? 0 : PlayerClassData.masteryRequirement(index);
        if (ClientRPGData.classMasteryRank < masteryReq) return "Need Mastery " + ClientRPGData.classMasteryRank + "/" + masteryReq + ".";
        if (!clientPrerequisitesMet(selected.id(), index)) return "Unlock the previous node first.";
        return "";
    }



    /**
     * Client-side gate for the unlock button; the packet is sent only when this passes.
     */
    private boolean canClientUnlock(RPGClassDefinition selected, int index) {
        if (selected == null) return false;
        if (!selected.id().equals(ClientRPGData.classId)) return false;
        if (ClientRPGData.isSkillUnlocked(selected.id(), index)) return false;
        if (ClientRPGData.classSkillPoints < PlayerClassData.skillCost(selected.id(), index)) return false;
        if (!clientHasSkillExperience(PlayerClassData.skillExperienceCost(selected.id(), index))) return false;
        if (!"doomed".equals(selected.id()) && ClientRPGData.classMasteryRank < PlayerClassData.masteryRequirement(index)) return false;
        if (!clientPrerequisitesMet(selected.id(), index)) return false;
        return true;
    }

    /**
     * Index 0 has no prerequisite. Apostle nodes 1 to 8 need node 0, and node 9 needs node 0 plus
     * at least 3 of nodes 1 to 8. Other trees need the node PlayerClassData.parentSkillIndex
     * returns.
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

    /**
     * Only button 0 is handled here; other buttons go straight to the superclass.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);
        int mx = toVirtualX(mouseX);
        int my = toVirtualY(mouseY);

        // Modals are checked first and always consume the click, so nothing underneath reacts
        // while one is open.
        if (confirmationOpen()) return handleConfirmationClick(mx, my);
        if (sensitiveWarningOpen) return handleSensitiveWarningClick(mx, my);
        if (classGuideOpen) {
            // The guide closes on its top-right X area or on any click outside its box.
            if (inside(mx, my, 1142, 56, 42, 42) || !inside(mx, my, 96, 56, 1088, 608)) {
                classGuideOpen = false;
                playSound(ModSounds.UI_TAB.get(), 0.82f);
            }
            return true;
        }
        // On the Classes tab, guide buttons are tested before roster rows, so clicking an info
        // button does not also preview that row.
        if (handleGuideOpenClick(mx, my)) return true;
        if (handleTabClick(mx, my)) return true;
        if (selectedTab == 0 && handleProgressionJumpClick(mx, my)) return true;
        if ((selectedTab == 0 || selectedTab == 1) && handleClassClick(mx, my)) return true;
        if (selectedTab == 0 && handleClassSelectClick(mx, my)) return true;
        if (selectedTab == 1 && handleSkillClick(mx, my)) return true;
        if (selectedTab == 1 && handleSkillUnlockClick(mx, my)) return true;
        // With doomed held, Mastery tab clicks are consumed with no action, since the countdown
        // page has no controls.
        if (selectedTab == 2 && "doomed".equals(ClientRPGData.classId)) return true;
        if (selectedTab == 2 && handleMasteryTrialClick(mx, my)) return true;
        if (selectedTab == 2 && handleMasteryClick(mx, my)) return true;
        if (selectedTab == 3 && handleLimitBreakClick(mx, my)) return true;
        if (selectedTab == 3 && handleRebirthClick(mx, my)) return true;
        if (selectedTab == 5 && handleSystemClick(mx, my)) return true;
        if (selectedTab == 4 && handleAttributeClick(mx, my)) return true;

        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Wheel input. Each region scrolls only while the canvas mouse is over it, with its own step
     * per notch, and the open guide takes the wheel first.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int mx = toVirtualX(mouseX);
        int my = toVirtualY(mouseY);
        if (classGuideOpen) {
            // A positive delta lowers the offset, 34 per notch, capped to 0..900.
            classGuideScroll = clamp(classGuideScroll - (int) (delta * 34.0), 0, 900);
            return true;
        }
        // The roster list region is 62, 206, 250 by 454, derived from the roster at 44, 156, 286
        // by 520.
        if ((selectedTab == 0 || selectedTab == 1) && inside(mx, my, 62, 206, 250, 454)) {
            int max = maxClassScroll(520);
            classScroll = clamp(classScroll - (int) (delta * 32.0), 0, max);
            return true;
        }
        if (selectedTab == 0 && inside(mx, my, 498, 262, 414, 58)) {
            RPGClassDefinition selected = selectedClass();
            if (selected != null) {
                // The lore limit uses the same width renderLoreBox computes (414-20, minus 34 with
                // a guide, at least 40) and its 48 px text height.
                loreScroll = clamp(loreScroll - (int) (delta * 20.0), 0,
                        maxWrappedScroll(Component.m_237115_(selected.loreKey()), Math.max(40, 414 - 20 - (hasClassGuide(selected.id()) ? 34 : 0)), 58 - 10));
                return true;
            }
        }
        if (selectedTab == 0 && inside(mx, my, 832, 446, 348, 68)) {
            RPGClassDefinition selected = selectedClass();
            if (selected != null) {
                Component description = Component.m_237115_(selected.ultimateDescriptionKey());
                int descH = selected.id().equals(ClientRPGData.classId) ? 58 : 68;
                ultimateScroll = clamp(ultimateScroll - (int) (delta * 22.0), 0,
                        maxWrappedScroll(description, 348, descH));
                return true;
            }
        }
        // The feat list limit is recomputed with the same row height and the 96 px list height the
        // panel uses.
        if (selectedTab == 2 && masteryFullRecord && inside(mx, my, 422, 512, 336, 148)) {
            RPGClassDefinition selected = activeClassDefinition();
            String classId = selected == null ? ClientRPGData.classId : selected.id();
            int[] bits = PlayerClassData.masteryFeatDisplayBits(classId);
            int listH = 96;
            int rowH = Math.max(14, debugLineHeight() + 2);
            int max = Math.max(0, bits.length * rowH - listH + 4);
            masteryFeatScroll = clamp(masteryFeatScroll - (int) (delta * 24.0), 0, max);
            return true;
        }
        if (selectedTab == 4 && attributePanel > 0 && inside(mx, my, 420, 218, 780, 410)) {
            List<String> entries = attributePanel == 1
                    ? ClientRPGData.fieldCycleEntries
                    : ClientRPGData.fieldArchiveEntries;
            // Discovery lists use listH 310, which is 410-100, as in renderDiscoveryList.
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

    /**
     * Cancel or a click outside clears the pending action. The confirm button clears it first,
     * then re-runs the client check for the action and sends the packet only if it passes. Other
     * clicks inside the box are consumed.
     */
    private boolean handleConfirmationClick(int mx, int my) {
        int x = 306;
        int y = 158;
        int w = 668;
        int h = 322;
        int by = y + h - 56;
        // Cancel button or a click outside the dialog dismisses it.
        if (inside(mx, my, x + 28, by, 170, 34) || !inside(mx, my, x, y, w, h)) {
            pendingConfirmAction = "";
            pendingConfirmClassId = "";
            playSound(ModSounds.UI_DENY.get(), 0.68f);
            return true;
        }
        if (inside(mx, my, x + w - 246, by, 218, 34)) {
            // Action and class are copied before clearing, so the dialog closes whichever branch
            // runs.
            String action = pendingConfirmAction;
            String confirmClassId = pendingConfirmClassId;
            pendingConfirmAction = "";
            pendingConfirmClassId = "";
            if ("select_class".equals(action)) {
                RPGClassDefinition target = RPGClasses.get(confirmClassId);
                // The target is looked up again; an unknown or no longer selectable class gets a
                // deny sound and its reason.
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
            // Renounce has no client gate here; the System button that opens it already requires a
            // held class.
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
            return true;
        }
        return true;
    }

    /**
     * Opens a confirmation for a non-class action; null becomes blank, which leaves the dialog
     * closed.
     */
    private void openConfirmation(String action) {
        pendingConfirmAction = action == null ? "" : action;
        pendingConfirmClassId = "";
        pendingConfirmOpenedAtMs = System.currentTimeMillis();
        playSound(ModSounds.UI_TAB.get(), 0.72f);
    }

    /**
     * Class-selection confirmation; the class id travels separately in pendingConfirmClassId.
     */
    private void openClassSelectConfirmation(String classId) {
        pendingConfirmAction = "select_class";
        pendingConfirmClassId = classId == null ? "" : classId;
        pendingConfirmOpenedAtMs = System.currentTimeMillis();
        playSound(ModSounds.UI_TAB.get(), 0.72f);
    }

    /**
     * Cancel or outside clears the pending request. Don't ask again and Accept both close the
     * warning and continue the original guide or preview request; Don't ask again also records the
     * class for the session.
     */
    private boolean handleSensitiveWarningClick(int mx, int my) {
        int x = 286;
        int y = 138;
        int w = 708;
        int h = 362;
        int by = y + h - 58;
        // Cancel button or a click outside the dialog closes the warning.
        if (inside(mx, my, x + 28, by, 154, 34) || !inside(mx, my, x, y, w, h)) {
            sensitiveWarningOpen = false;
            pendingSensitiveClassId = "";
            pendingSensitiveGuide = false;
            playSound(ModSounds.UI_DENY.get(), 0.72f);
            return true;
        }
        int midX = x + w / 2 - 92;
        if (inside(mx, my, midX, by, 184, 34)) {
            // Dismissal lasts for this client session only.
            sensitiveWarningOpen = false;
            String classId = pendingSensitiveClassId == null || pendingSensitiveClassId.isBlank() ? "sinned" : pendingSensitiveClassId;
            sensitiveWarningDismissedForSession.add(classId);
            boolean guide = pendingSensitiveGuide;
            pendingSensitiveClassId = "";
            pendingSensitiveGuide = false;
            if (guide) openClassGuide(classId); else selectClassPreview(classId);
            playSound(ModSounds.UI_TAB.get(), 0.98f);
            return true;
        }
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

    /**
     * Previews of sensitive classes go through the warning first; others are previewed at once.
     */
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

    /**
     * Always returns true so the caller treats the click as handled, even when only the warning
     * opened.
     */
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

    /**
     * Guide buttons on the Classes tab: the lore info button at 882, 268, a second 24 px spot at
     * 898, 192, and each roster row's info button, found by walking rows in draw order.
     */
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
        int listX = 62, listY = 206, listW = 250, listH = 454;
        if (inside(mx, my, listX, listY, listW, listH)) {
            int rowY = listY - classScroll;
            for (RPGClassDefinition definition : starterClasses()) {
                if (hasClassGuide(definition.id())) {
                    // The root info button x matches renderClassRow: 52 from the right edge with a
                    // branch arrow, 28 without.
                    int infoX = listX + listW - (RPGClasses.hasBranches(definition.id()) ? 52 : 28);
                    if (inside(mx, my, infoX, rowY + 8, 20, 20)) return requestClassGuide(definition.id());
                }
                rowY += 64;
                if (isBranchExpanded(definition.id())) {
                    for (RPGClassDefinition branch : RPGClasses.branchClasses(definition.id())) {
                        if (RPGClasses.isHidden(branch.id())) {
                            // Hidden rows' buttons sit at listX+18+(listW-18)-29 and regular
                            // subclass rows' at -25, matching the two row renderers.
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

    /**
     * Opening a guide also makes its class the roster selection and restarts the class slide-in.
     */
    private void openClassGuide(String classId) {
        selectedClassId = classId;
        classSelectedAtMs = System.currentTimeMillis();
        classGuideOpen = true;
        classGuideScroll = 0;
        playSound(ModSounds.UI_TAB.get(), 0.92f);
    }

    /**
     * Uses the resting tab row at y 92. Switching restarts the staggered entry animations;
     * clicking the current tab changes nothing but still consumes the click.
     */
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
        // These coordinates restate the roster at 44, 156 with its 50 px header and 454 px list.
        int x = 44;
        int y = 156;
        int listX = x + 18;
        int listY = y + 50;
        int listH = 454;

        int toggleX = x + 286 - 38;
        int toggleY = y + 12;
        if (inside(mx, my, toggleX, toggleY, 24, 24)) {
            // Toggles between all expanded and all collapsed, then re-clamps the scroll since the
            // list height changed.
            boolean expand = !allBranchesExpanded();
            setAllBranchesExpanded(expand);
            classScroll = clamp(classScroll, 0, maxClassScroll(520));
            playSound(ModSounds.SUBCLASS_BRANCH_OPEN.get(), expand ? 1.0f : 0.82f);
            return true;
        }

        if (!inside(mx, my, listX, listY, 250, listH)) return false;
        int rowY = listY - classScroll;
        for (RPGClassDefinition definition : starterClasses()) {
            if (inside(mx, my, listX, rowY, 250, 54)) {
                // The rightmost 26 px of a root row with subclasses toggles its branch; the rest
                // of the row previews the class.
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
                        // Click areas equal the row heights, 64 and 46, so the 8 px gaps between
                        // rows are dead.
                        if (inside(mx, my, listX + 18, rowY, 232, 64)) {
                            requestClassPreview(branch.id());
                            // Hidden rows play a different sound depending on access, but the
                            // preview is requested either way.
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

    /**
     * A preview resets the skill index and the lore and ultimate scrolls, and restarts both class
     * and skill animations.
     */
    private void selectClassPreview(String classId) {
        selectedClassId = classId;
        selectedSkillIndex = 0;
        loreScroll = 0;
        ultimateScroll = 0;
        classSelectedAtMs = System.currentTimeMillis();
        skillSelectedAtMs = classSelectedAtMs;
    }

    /**
     * Three jump cards at 816, 548, each (388-16)/3 = 124 wide with 8 px gaps, for Mastery, Skills
     * and Limit Break.
     */
    private boolean handleProgressionJumpClick(int mx, int my) {
        int x = 816;
        int y = 548;
        int w = 388;
        int h = 78;
        int gap = 8;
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
            // The Skills jump expands the class's branch and moves the roster to its first
            // subclass, if any.
            if (selected != null) collapsedBranches.remove(selected.id());
            if (selected != null) {
                List<RPGClassDefinition> branches = selected == null ? List.of() : RPGClasses.branchClasses(selected.id());
                if (!branches.isEmpty()) selectedClassId = branches.get(0).id();
                // The skill index becomes the first locked node of the new selection, capped to
                // its last index.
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
     * First node not yet unlocked; when all are unlocked it returns the last index, and 0 for
     * null.
     */
    private int firstLockedSkillIndex(RPGClassDefinition selected) {
        if (selected == null) return 0;
        for (int i = 0; i < selected.skillKeys().size(); i++) {
            if (!ClientRPGData.isSkillUnlocked(selected.id(), i)) return i;
        }
        return Math.max(0, selected.skillKeys().size() - 1);
    }



    /**
     * Select button at 1026, 630 (contentX 350+886-210, contentY 156+520-46). Doomed sends its
     * packet at once without the confirmation modal, other selectable classes open it, and blocked
     * ones get a deny sound and the reason.
     */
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
        return true;
    }

    /**
     * The node hit test repeats the tree geometry at 374, 234 with the current skillScroll.
     */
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

    /**
     * Unlock button rectangle from the detail panel at 908, 184; the packet is sent only after
     * canClientUnlock passes.
     */
    private boolean handleSkillUnlockClick(int mx, int my) {
        RPGClassDefinition selected = selectedClass();
        if (selected == null) {
            return false;
        }
        int x = 908;
        int y = 184;
        int w = 294;
        int h = 458;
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
        if (!masteryFullRecord) {
            return false;
        }
        int y = 156;
        int panelX = 72;
        int panelY = y + 356;
        // panelY = 156 + 356 = 512, so the buttons sit at y 618, where renderMasteryTrialPanel
        // draws them. The Class Trial button is at x 86 and the Apex Trial button at x 220.
        int by = panelY + 106;
        // A failed start check gives a deny sound and the reason; a pass sends the start packet
        // and a hint to stand still.
        if (inside(mx, my, panelX + 14, by, 124, 24)) {
            if (!canClientStartMasteryTrial(PlayerClassData.MASTERY_TRIAL_CLASS)) {
                playSound(ModSounds.UI_DENY.get(), 0.78F);
                clientActionbar("Class Trial blocked: " + clientStartMasteryTrialBlockReason(PlayerClassData.MASTERY_TRIAL_CLASS));
                return true;
            }
            NetworkHandler.sendToServer(new C2SStartMasteryTrialPacket(PlayerClassData.MASTERY_TRIAL_CLASS));
            addUiBurst(panelX + 76, by + 12, 0xFFFFB86C);
            clientActionbar("Trial gate opening. Stand still for 5s.");
            playSound(ModSounds.MASTERY_TRIAL_GATE.get(), 0.86F);
            return true;
        }
        if (inside(mx, my, panelX + 148, by, 124, 24)) {
            if (!canClientStartMasteryTrial(PlayerClassData.MASTERY_TRIAL_APEX)) {
                playSound(ModSounds.UI_DENY.get(), 0.78F);
                clientActionbar("Apex Trial blocked: " + clientStartMasteryTrialBlockReason(PlayerClassData.MASTERY_TRIAL_APEX));
                return true;
            }
            NetworkHandler.sendToServer(new C2SStartMasteryTrialPacket(PlayerClassData.MASTERY_TRIAL_APEX));
            addUiBurst(panelX + 210, by + 12, 0xFFDCA0FF);
            clientActionbar("Apex gate opening. Stand still for 5s.");
            playSound(ModSounds.LIMIT_BREAK_GATE.get(), 0.86F);
            return true;
        }
        return false;
    }

    /**
     * Checked in order: the Full Record toggle, a spot that only opens Full Record while it is
     * off, then the hero button.
     */
    private boolean handleMasteryClick(int mx, int my) {
        int y = 156;
        if (inside(mx, my, 1018, y + 26, 134, 24)) {
            masteryFullRecord = !masteryFullRecord;
            tabChangedAtMs = System.currentTimeMillis();
            playSound(ModSounds.UI_TAB.get(), masteryFullRecord ? 1.04F : 0.92F);
            return true;
        }
        if (!masteryFullRecord && inside(mx, my, 640, y + 334 + 86, 210, 28)) {
            masteryFullRecord = true;
            tabChangedAtMs = System.currentTimeMillis();
            playSound(ModSounds.UI_TAB.get(), 1.04F);
            return true;
        }
        int bx = 94;
        int by = y + 166 + 144;
        int bw = 308;
        int bh = 34;
        if (!inside(mx, my, bx, by, bw, bh)) {
            return false;
        }
        // The primary action is re-read at click time, so the sent packet matches the current
        // state, not the last drawn frame.
        int nextRank = Math.min(7, ClientRPGData.classMasteryRank + 1);
        int action = clientMasteryPrimaryActionType();
        if (action == 0) {
            NetworkHandler.sendToServer(new C2SClaimMasteryPacket());
            addUiBurst(bx + bw / 2, by + bh / 2, 0xFFDCA0FF);
            playSound(ModSounds.MASTERY_UNLOCK_BIG.get(), 0.96F);
            return true;
        }
        if (action == 1) {
            NetworkHandler.sendToServer(new C2SStartMasteryTrialPacket(PlayerClassData.MASTERY_TRIAL_CLASS));
            addUiBurst(bx + bw / 2, by + bh / 2, 0xFFFFB86C);
            clientActionbar("Trial gate opening. Stand still for 5s.");
            playSound(ModSounds.MASTERY_TRIAL_GATE.get(), 0.86F);
            return true;
        }
        if (action == 2) {
            NetworkHandler.sendToServer(new C2SStartMasteryTrialPacket(PlayerClassData.MASTERY_TRIAL_APEX));
            addUiBurst(bx + bw / 2, by + bh / 2, 0xFFDCA0FF);
            clientActionbar("Apex gate opening. Stand still for 5s.");
            playSound(ModSounds.LIMIT_BREAK_GATE.get(), 0.86F);
            return true;
        }
        playSound(ModSounds.UI_DENY.get(), 0.78F);
        clientActionbar("Mastery blocked: " + clientMasteryBlockReason());
        return true;
    }

    /**
     * Break Seal button at 836, 540. A passing check opens the confirmation, which checks again
     * before sending.
     */
    private boolean handleLimitBreakClick(int mx, int my) {
        int y = 156;
        int bx = 836;
        int by = y + 112 + 272;
        if (!inside(mx, my, bx, by, 140, 34)) {
            return false;
        }
        if (!canClientLimitBreak()) {
            playSound(ModSounds.UI_DENY.get(), 0.78F);
            clientActionbar("Limit Break blocked: " + clientLimitBreakBlockReason());
            return true;
        }
        openConfirmation("limit_break");
        addUiBurst(bx + 70, by + 17, 0xFF95B8FF);
        return true;
    }

    /**
     * Rebirth button at 992, 540, with the same two-step flow.
     */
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

    /**
     * Each toggle saves every preference at once. The font preset wraps from the last back to the
     * first.
     */
    private boolean handleSystemClick(int mx, int my) {
        int y = 156;
        int fontX = 888;
        int fontY = y + 24;
        int fontW = 264;
        if (inside(mx, my, fontX, fontY, fontW, 30)) {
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

    /**
     * Sub-tab clicks reset the archive scroll. Grid cards and the upgrade button respond only on
     * sub-tab 0, and the upgrade checks points, then the level cap, before sending.
     */
    private boolean handleAttributeClick(int mx, int my) {
        int baseY = 156;
        int[][] tabs = {{320, baseY + 20, 112, 24, 0}, {438, baseY + 20, 128, 24, 1}, {572, baseY + 20, 128, 24, 2}};
        for (int[] tab : tabs) {
            if (inside(mx, my, tab[0], tab[1], tab[2], tab[3])) {
                attributePanel = tab[4];
                archiveScroll = 0;
                attributeSelectedAtMs = System.currentTimeMillis();
                playUi(1.08F);
                return true;
            }
        }
        if (attributePanel != 0) {
            return false;
        }
        int x = 420;
        int y = 218;
        int cardW = 218;
        int cardH = 62;
        for (int i = 0; i < PlayerClassData.ATTRIBUTES.length; i++) {
            String attr = PlayerClassData.ATTRIBUTES[i];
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
        // Upgrade button from the details panel at 960, 218: x+18, y+410-52, width 240-36.
        if (inside(mx, my, dx + 18, dy + 410 - 52, 204, 32)) {
            int level = ClientRPGData.attributeLevel(selectedAttribute);
            if (ClientRPGData.universalAttributePoints <= 0) {
                playSound(ModSounds.UI_DENY.get(), 0.72F);
                clientActionbar("Attribute sealed: no universal attribute points.");
                return true;
            }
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

    /**
     * Plays the hover sound when the hovered key changes to a non-empty key and 35 ms have passed.
     * Moving to empty space resets the key, so re-entering a control plays it again.
     */
    private void updateHoverAudio(int mx, int my) {
        String key = hoverKeyAt(mx, my);
        long now = System.currentTimeMillis();
        if (!key.equals(lastHoveredControl)) {
            lastHoveredControl = key;
            if (!key.isEmpty() && now - lastHoverSoundMs > 35L) {
                lastHoverSoundMs = now;
                playSound(ModSounds.UI_HOVER.get(), 1.04F);
            }
        }
    }

    /**
     * Names the control under the cursor for hover audio. It walks the roster like the click
     * handlers and uses fixed rectangles per tab.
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
     * Expanded unless listed in collapsedBranches; ids without subclasses never count as expanded.
     */
    private boolean isBranchExpanded(String parentId) {
        return parentId != null && !parentId.isBlank() && RPGClasses.hasBranches(parentId) && !collapsedBranches.contains(parentId);
    }

    /**
     * Returns the new state: true when the branch was just expanded.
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
     * False when no root has subclasses, so the header toggle then shows its closed arrow.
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

    /**
     * Expanding clears the set; collapsing lists every root that has subclasses.
     */
    private void setAllBranchesExpanded(boolean expanded) {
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
     * A new list in RPGClasses.rootClasses order, used by every roster walk.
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
     * dragon_class_interface follows the access flag, classes without a parent count as unlocked,
     * and subclasses need a lineage rebirth of their parent.
     */
    private boolean isClientSubclassUnlocked(String classId) {
        if ("dragon_class_interface".equals(classId)) {
            return ClientRPGData.dragonClassAccess;
        }
        String parent = RPGClasses.parentOf(classId);
        return parent == null || parent.isBlank() || ClientRPGData.hasLineageRebirth(parent);
    }

    /**
     * Rules in order: a missing Doomed mod blocks; hidden classes allow only
     * dragon_class_interface with access when not already held; unplayable classes block; locked
     * subclasses block. After the first pick with a class held, only unlocked subclasses of the
     * held class pass.
     */
    private boolean canClientSelectClass(RPGClassDefinition selected) {
        if (selected == null) {
            return false;
        }
        if (isDoomedIntegrationMissing(selected.id())) {
            return false;
        }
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
        if (ClientRPGData.selectedOnce && !"none".equals(ClientRPGData.classId)) {
            return subclass && parent.equals(ClientRPGData.classId) && isClientSubclassUnlocked(selected.id());
        }
        return true;
    }

    /**
     * Reasons follow a matching order, ending with the first-pick rule and a generic fallback.
     */
    private String clientClassSelectBlockReason(RPGClassDefinition selected) {
        if (selected == null) {
            return "select a class first";
        }
        if (isDoomedIntegrationMissing(selected.id())) {
            return "Please download the Doomed mod from RPG Classes description page to unlock this class.";
        }
        if (RPGClasses.isHidden(selected.id()) && !ClientRPGData.dragonClassAccess) {
            return "Corebound is redacted and admin-granted only";
        }
        String parent = RPGClasses.parentOf(selected.id());
        if (parent != null && !parent.isBlank() && !isClientSubclassUnlocked(selected.id())) {
            String parentName = Component.m_237115_("class.ffrpg." + parent).getString();
            return "requires the completed " + parentName + " lineage: Mastery 7, Apex Trial, Rebirth, Limit Break";
        }
        if (ClientRPGData.selectedOnce) {
            return "use Renounce Path before choosing another lineage";
        }
        return "requirements are not met";
    }

    /**
     * Label precedence: none, held class, missing mod, doomed ritual, hidden states, subclass lock
     * or Begin Subclass, locked after first pick, unplayable, then Select.
     */
    private Component selectButtonText(RPGClassDefinition selected) {
        if (selected == null) {
            return Component.m_237115_("button.ffrpg.unavailable");
        }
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



    /**
     * Status chip precedence; non-starter classes show their own unlock key before any subclass
     * check.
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
     * Places each armour id in the slot its suffix names; ids with no known suffix, or unknown
     * items, are skipped.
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
     * Suffix to armour list index: helmet 3, chestplate 2, leggings 1, boots 0, the order the
     * mannequin's saved copies use. Matching is case-insensitive, and anything else, including
     * null, gives -1.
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
     * One stack per id, with empty stacks for unknown items, so slots stay aligned with the id
     * list.
     */
    private List<ItemStack> armorStacks(RPGClassDefinition selected) {
        List<ItemStack> result = new ArrayList<>();
        for (String id : selected.armorItemIds()) {
            result.add(stackFor(id));
        }
        return result;
    }

    /**
     * Registry lookup; an unknown id, or one ResourceLocation rejects, yields an empty stack.
     */
    private ItemStack stackFor(String id) {
        try {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            return item == null ? ItemStack.f_41583_ : new ItemStack(item);
        } catch (Exception ignored) {
            return ItemStack.f_41583_;
        }
    }

    private void renderLoreBox(GuiGraphics g, Component lore, int x, int y, int w, int h, int alpha) {
        renderLoreBox(g, lore, x, y, w, h, alpha, 0);
    }

    /**
     * Scrollable lore using loreScroll; reservedRight narrows the text, to no less than 40.
     */
    private void renderLoreBox(GuiGraphics g, Component lore, int x, int y, int w, int h, int alpha, int reservedRight) {
        g.m_280509_(x, y, x + w, y + h, withAlpha(0x99101824, alpha));
        g.m_280509_(x, y, x + 3, y + h, withAlpha(0xFF95B8FF, alpha));
        int textW = Math.max(40, w - 20 - reservedRight);
        renderScrollableWrapped(g, lore, x + 10, y + 6, textW, h - 10, loreScroll, withAlpha(0xFFC4CCDA, alpha));
        int max = maxWrappedScroll(lore, textW, h - 10);
        if (max > 0) {
            drawScrollBar(g, x + w - 6, y + 4, h - 8, loreScroll, max, alpha);
        }
    }

    /**
     * Three mini cards that handleProgressionJumpClick treats as jumps to Mastery, Skills and
     * Limit Break. The branch text depends on whether the class is a subclass, has subclasses, or
     * neither.
     */
    private void renderProgressionCard(GuiGraphics g, RPGClassDefinition selected, int x, int y, int w, int h, int alpha) {
        int gap = 8;
        int cardW = (w - gap * 2) / 3;
        renderProgressMiniCard(g, x, y, cardW, h, 0xFFDCA0FF,
                Component.m_237115_("screen.ffrpg.progression.mastery_card"),
                Component.m_237110_("screen.ffrpg.progression.mastery", ClientRPGData.classMasteryRank),
                Component.m_237110_("screen.ffrpg.progression.open_mastery", Math.min(7, ClientRPGData.classMasteryRank + 1)),
                alpha);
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
                Component.m_237110_("screen.ffrpg.progression.limit", ClientRPGData.limitBreak),
                Component.m_237110_("screen.ffrpg.progression.open_limit", Math.min(3, ClientRPGData.limitBreak + 1)),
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

    /**
     * Draws only lines that overlap the box, inside a clip, and registers one tooltip over the
     * box.
     */
    private void renderScrollableWrapped(GuiGraphics g, Component text, int x, int y, int width, int height, int scroll, int color) {
        List<FormattedCharSequence> lines = new ArrayList<>(f_96547_.m_92923_(debugFont(text), debugWrapWidth(width)));
        enableVirtualScissor(g, x, y, width, height);
        int lineY = y - scroll;
        int lineH = debugLineHeight();
        for (FormattedCharSequence line : lines) {
            if (lineY + lineH >= y && lineY <= y + height) {
                drawDebugFormattedString(g, line, x, lineY, color);
            }
            lineY += lineH;
        }
        g.m_280618_();
        registerTextHoverTooltip(text, x, y, width, height);
    }

    /**
     * The range runs 24 px past the end: 6 lines of 15 in a 48 box give 90 - 48 + 24 = 66.
     */
    private int maxWrappedScroll(Component text, int width, int height) {
        int total = f_96547_.m_92923_(debugFont(text), debugWrapWidth(width)).size() * debugLineHeight();
        return Math.max(0, total - height + 24);
    }

    /**
     * Converts the box to window pixels with offset + value*scale, the inverse of toVirtualX; with
     * scale 0.75 and no offset, a box spanning 100 to 200 clips 75 to 150.
     */
    private void enableVirtualScissor(GuiGraphics g, int x, int y, int w, int h) {
        int sx1 = (int) (offsetX + x * scale);
        int sy1 = (int) (offsetY + y * scale);
        int sx2 = (int) (offsetX + (x + w) * scale);
        int sy2 = (int) (offsetY + (y + h) * scale);
        g.m_280588_(sx1, sy1, sx2, sy2);
    }

    /**
     * Thumb height is h*h/(h+max), at least 22. With h 410 and max 120 it is 317, travelling over
     * the remaining 93 px.
     */
    private void drawScrollBar(GuiGraphics g, int x, int y, int h, int scroll, int max, int alpha) {
        g.m_280509_(x, y, x + 4, y + h, withAlpha(0x66212A39, alpha));
        int thumbH = Math.max(22, h * h / (h + max));
        int thumbY = y + (int) ((h - thumbH) * ((float) scroll / Math.max(1, max)));
        g.m_280509_(x, thumbY, x + 4, thumbY + thumbH, withAlpha(0xFF95B8FF, alpha));
    }


    /**
     * Connector parent used only for drawing. Generic trees link 1 and 2 to the root, 3 to 1 and
     * others to the previous node; Apostle nodes 1 to 8 link to the root, and 9 gets none here.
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
     * Root and final node are centred, node 1 is left and node 2 right. Apostle nodes 1 to 8
     * alternate left and right, and other middle nodes are centred. Positions depend on
     * selectedClassId, so count must belong to that class.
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

    /**
     * Rows are 76 apart from y+24. In generic trees, nodes 1 and 2 share row 1 and node i of 3 or
     * more sits on row i-1. Apostle nodes pair up on row (i-1)/2+1, so 7 and 8 share row 4, and
     * the final node is on row 5.
     */
    private int skillNodeY(int index, int y, int rowGap, int count) {
        if (index == 0) {
            return y + 24;
        }
        if ("apostle_of_mordred".equals(selectedClassId)) {
            if (index == count - 1) {
                return y + 24 + 5 * rowGap;
            }
            return y + 24 + ((index - 1) / 2 + 1) * rowGap;
        }
        if (index == 1 || index == 2) {
            return y + 24 + rowGap;
        }
        return y + 24 + (index - 1) * rowGap;
    }

    /**
     * Covers 7 rows for Apostle or max(4, count) otherwise, plus 78 of padding; 10 nodes give 24 +
     * 760 + 54 - 410 = 428.
     */
    private int maxSkillScroll(RPGClassDefinition selected, int h) {
        int rowGap = 76;
        int count = selected == null ? 0 : selected.skillKeys().size();
        int rows = "apostle_of_mordred".equals(selected == null ? "" : selected.id()) ? 7 : Math.max(4, count);
        int total = 24 + rows * rowGap + 54;
        return Math.max(0, total - h);
    }

    /**
     * Sums the roster row pitches plus 8 at the top and 76 at the bottom. Five roots, one expanded
     * to two regular subclasses, give 8 + 320 + 108 + 76 = 512; minus 454 that is 58.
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

    /**
     * Class icons are 128 by 128 textures drawn at any square size.
     */
    private void drawClassIcon(GuiGraphics g, String classId, int x, int y, int size) {
        g.m_280411_(icon(classId), x, y, size, size, 0.0F, 0.0F, 128, 128, 128, 128);
    }

    private int toVirtualX(double mouseX) {
        return (int) ((mouseX - offsetX) / scale);
    }

    private int toVirtualY(double mouseY) {
        return (int) ((mouseY - offsetY) / scale);
    }

    /**
     * Half-open test: a point on x counts as inside, a point on x+w does not.
     */
    private boolean inside(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
    }

    /**
     * Cubic ease-out clamped to 0..1; halfway through the duration gives 0.875.
     */
    private float ease(long elapsed, long duration) {
        float t = Math.min(1.0F, Math.max(0.0F, (float) elapsed / (float) duration));
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    }

    private long msSince(long start) {
        return System.currentTimeMillis() - start;
    }

    /**
     * Sine pulse of range either side of base over period ms, clamped to 0..255: pulse(20, 16,
     * 1200) cycles between 4 and 36.
     */
    private int pulse(int base, int range, long period) {
        double t = (double) (System.currentTimeMillis() % period) / (double) period;
        return Math.max(0, Math.min(255, base + (int) (Math.sin(t * Math.PI * 2.0D) * range)));
    }

    /**
     * Replaces the top byte with alpha clamped to 0..255, so 300 becomes 255.
     */
    private int withAlpha(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Near-integers print without decimals, others with two: 1.0 gives 1 and 1.234 gives 1.23.
     */
    private String trim(double value) {
        if (Math.abs(value - Math.round(value)) < 0.001D) {
            return Integer.toString((int) Math.round(value));
        }
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    /**
     * Delta from 20 with an explicit plus: 26 gives +6, 20 gives +0, 16 gives -4.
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



    /**
     * Skill icons are 32 by 32 textures at skill_icons/<key>.png, on a dark backing.
     */
    private void drawSkillIcon(GuiGraphics g, RPGClassDefinition selected, int index, int x, int y, int size, int alpha) {
        ResourceLocation id = new ResourceLocation("ffrpg", "textures/gui/skill_icons/" + skillIconKey(selected, index) + ".png");
        g.m_280509_(x - 2, y - 2, x + size + 2, y + size + 2, withAlpha(0xAA05070D, alpha));
        g.m_280411_(id, x, y, size, size, 0.0F, 0.0F, 32, 32, 32, 32);
    }

    /**
     * Four classes name an icon per index, knight uses resolve icons and Apostle nodes 1 to 8 use
     * scripture. The rest use generic keys checked in order root, final, 3, 4, 5, so engineer's
     * branch icon applies from index 6 to the node before the final.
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

    /**
     * Class icon path is textures/gui/icons/<id>.png in the ffrpg namespace.
     */
    private ResourceLocation icon(String classId) {
        return new ResourceLocation("ffrpg", "textures/gui/icons/" + classId + ".png");
    }

    /**
     * Beyond 18 bursts the oldest is dropped.
     */
    private void addUiBurst(int x, int y, int color) {
        uiBursts.add(new UiBurst(x, y, color, System.currentTimeMillis()));
        while (uiBursts.size() > 18) {
            uiBursts.remove(0);
        }
    }

    /**
     * Lifetime is 1450 ms; iterating backwards lets expired bursts be removed in place. Each frame
     * draws a cross flash that ends at life 0.556, 34 particles that rise and then fall with a
     * quadratic drop, and a cross streak that widens from 14 to 56 px.
     */
    private void renderUiBursts(GuiGraphics g) {
        long now = System.currentTimeMillis();
        for (int i = uiBursts.size() - 1; i >= 0; i--) {
            UiBurst burst = uiBursts.get(i);
            float life = (now - burst.startedAtMs) / 1450.0F;
            if (life >= 1.0F) {
                uiBursts.remove(i);
                continue;
            }

            float fade = 1.0F - life;
            float rise = easeOut(Math.min(1.0F, life * 1.22F));
            int coreAlpha = (int) (245.0F * fade);
            int white = withAlpha(0xFFFFF6E4, (int) (210.0F * fade));
            int gold = withAlpha(0xFFFFD66C, (int) (185.0F * fade));
            int scarlet = withAlpha(0xFFFF4B63, (int) (168.0F * fade));
            int accent = withAlpha(burst.color, coreAlpha);
            int flashAlpha = (int) (120.0F * Math.max(0.0F, 1.0F - life * 1.8F));

            if (flashAlpha > 0) {
                g.m_280509_(burst.x - 26, burst.y - 4, burst.x + 26, burst.y + 4,
                        withAlpha(0xFFFFF1D4, flashAlpha));
                g.m_280509_(burst.x - 4, burst.y - 18, burst.x + 4, burst.y + 18,
                        withAlpha(0xFFFFF1D4, flashAlpha));
            }

            for (int n = 0; n < 34; n++) {
                // Particles are spread evenly around a per-burst base angle with a small wobble.
                // Colour cycles white, gold, scarlet and the burst colour by n%4, and shape by n%3
                // and parity.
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
            int r = (int) (14.0F + 42.0F * rise);
            g.m_280509_(burst.x - r, burst.y - 1, burst.x + r, burst.y + 1, streak);
            g.m_280509_(burst.x - 1, burst.y - r / 2, burst.x + 1, burst.y + r / 2, streak);
        }
    }

    /**
     * The same curve as ease, taking a ratio directly.
     */
    private static float easeOut(float value) {
        float t = Math.min(1.0F, Math.max(0.0F, value));
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    }
    /**
     * Shortcuts for the common UI sounds, both routed through playSound.
     */
    private void playUi(float pitch) {
        playSound(ModSounds.UI_SELECT.get(), pitch);
    }

    private void playConfirm(float pitch) {
        playSound(ModSounds.UI_CONFIRM.get(), pitch);
    }

    /**
     * Every screen sound passes through here with the given pitch.
     */
    private void playSound(SoundEvent event, float pitch) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(event, pitch));
    }

}
