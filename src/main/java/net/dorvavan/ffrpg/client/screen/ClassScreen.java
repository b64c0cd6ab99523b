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

/**
 * Screen drawn on a fixed 1280x720 virtual canvas that is scaled down and centred to fit the
 * window. All layout numbers below are in virtual pixels.
 */
public class ClassScreen extends Screen {
    /**
     * Static, so a dismissal outlives this screen instance and lasts until the client process
     * ends.
     */
    private static final Set<String> sensitiveWarningDismissedForSession = new HashSet<>();
    private static final int VW=1280, VH=720;
    /**
     * Colours are packed ARGB stored as signed ints, so opaque colours come out negative.
     */
    private static final int BG=-234485744, VOID=-654311424;
    private static final int PANEL=-267710180, PANEL_2=-384755675, PANEL_3=-669704144;
    private static final int LINE=-1991877508;
    private static final int GOLD=-18324, BLUE=-6964993, GREEN=-6946892;
    private static final int RED=-39076, PURPLE=-2318081, MUTED=-6510665, TEXT=-1512462;
    private static final long DOOMED_FALLBACK_MAX_PROGRESS_TICKS = 12096000L;
    /**
     * These four arrays are parallel and indexed by debugUiFontMode, so they must keep the same
     * length. The mode is clamped against DEBUG_UI_FONTS.length.
     */
    private static final net.minecraft.resources.ResourceLocation[] DEBUG_UI_FONTS = {
            new net.minecraft.resources.ResourceLocation("minecraft", "default"),
            new net.minecraft.resources.ResourceLocation("minecraft", "default"),
            new net.minecraft.resources.ResourceLocation("minecraft", "default"),
            new net.minecraft.resources.ResourceLocation("minecraft", "default"),
            new net.minecraft.resources.ResourceLocation("minecraft", "default")
    };
    private static final String[] DEBUG_UI_FONT_NAMES = {"Default", "Default Large", "Default XL", "Default Bold", "Default Bold XL"};
    private static final float[] DEBUG_UI_FONT_SCALES = {1.10F, 1.20F, 1.30F, 1.15F, 1.25F};
    private static final boolean[] DEBUG_UI_FONT_BOLD = {false, false, false, true, true};
    private static int debugUiFontMode = 0;
    private static boolean uiTooltipsEnabled = true;
    private static boolean additionalInfoTooltips = true;
    private static boolean showLockedRequirements = true;
    private static boolean uiSettingsLoaded = false;

    /**
     * Runs once per process. The flag is set before the read, so a config that throws is not
     * retried and the defaults stay.
     */
    private static void loadUiSettings() {
        if (uiSettingsLoaded) return;
        uiSettingsLoaded = true;
        try {
            // Clamps the stored preset into the array range, e.g. 9 becomes 4 and -1 becomes 0.
            debugUiFontMode = Math.max(0, Math.min(DEBUG_UI_FONTS.length - 1, FFRPGClientConfig.uiFontPreset()));
            uiTooltipsEnabled = FFRPGClientConfig.helpTooltips();
            additionalInfoTooltips = FFRPGClientConfig.additionalInfo();
            showLockedRequirements = FFRPGClientConfig.lockedInfo();
        } catch (Exception ignored) {
            // Keep the default settings when the config cannot be read.
        }
    }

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
    private int selectedTab = 0;
    private String selectedClassId = "knight";
    private int selectedSkillIndex = 0;
    private String selectedAttribute = "health"; private int classScroll = 0; private int loreScroll = 0; private int ultimateScroll = 0; private int skillScroll = 0; private int attributePanel = 0; private int archiveScroll = 0; private int masteryFeatScroll = 0; private final Set<String> collapsedBranches = new HashSet<>(); private boolean masteryFullRecord = false;
    private boolean classGuideOpen = false;
    private int classGuideScroll = 0;
    private boolean sensitiveWarningOpen = false; private boolean sensitiveWarningAccepted = false; private boolean pendingSensitiveGuide = false; private String pendingSensitiveClassId = "";
    private String pendingConfirmAction = "";
    private String pendingConfirmClassId = "";
    private long pendingConfirmOpenedAtMs = 0L;
private long openedAtMs, tabChangedAtMs, classSelectedAtMs, skillSelectedAtMs, attributeSelectedAtMs;
private String lastHoveredControl = "";
private long lastHoverSoundMs = 0L;    private final List<UiBurst> uiBursts = new ArrayList<>();

    private float scale=1f; private int offsetX=0, offsetY=0; private int hoverMx=-1000, hoverMy=-1000; private net.minecraft.network.chat.Component pendingHoverTooltip=null; private boolean tooltipCaptureEnabled=true;

    /**
     * A class id of "none" keeps the "knight" default, and an id RPGClasses does not know also
     * falls back to "knight". In init, the scale is capped at 1 so the canvas never grows. At
     * 1024x768 the scale is 0.8, offsetX is 0 and offsetY is (768-576)/2 = 96.
     */
    public ClassScreen(){super(net.minecraft.network.chat.Component.m_237115_("screen.ffrpg.class_screen")); loadUiSettings(); if (!"none".equals(ClientRPGData.classId)) this.selectedClassId=ClientRPGData.classId; RPGClassDefinition selected=RPGClasses.get(this.selectedClassId); if (selected==null) this.selectedClassId="knight"; long now=System.currentTimeMillis(); openedAtMs=now; tabChangedAtMs=now; classSelectedAtMs=now; skillSelectedAtMs=now; attributeSelectedAtMs=now;}    @Override protected void m_7856_(){float sx=(float)this.f_96543_/VW; float sy=(float)this.f_96544_/VH; scale=Math.min(1f, Math.min(sx, sy)); offsetX=(int)((this.f_96543_-VW*scale)*0.5f); offsetY=(int)((this.f_96544_-VH*scale)*0.5f);}
    /**
     * The mouse is mapped into virtual coordinates before the pose is scaled. The tooltip is drawn
     * after the pop, so it uses real screen coordinates at normal size, and clearing it makes it
     * last one frame.
     */
    @Override public void m_88315_(GuiGraphics graphics,int mouseX,int mouseY,float partialTick){this.m_280273_(graphics); int mx=toVirtualX(mouseX); int my=toVirtualY(mouseY); graphics.m_280168_().m_85836_(); graphics.m_280168_().m_252880_(offsetX,offsetY,0.0F); graphics.m_280168_().m_85841_(scale,scale,1f); renderVirtual(graphics,mx,my); graphics.m_280168_().m_85849_(); if (pendingHoverTooltip!=null) { graphics.m_280245_(this.f_96547_, this.f_96547_.m_92923_(pendingHoverTooltip, 260), mouseX, mouseY); pendingHoverTooltip=null; }}

    /**
     * The tooltip is reset every frame and refilled by whichever region the mouse is over. The
     * opening animation runs for 360 ms: at the halfway point slideY is 9 and alpha is 127.
     */
    private void renderVirtual(GuiGraphics g,int mx,int my){hoverMx=mx; hoverMy=my; pendingHoverTooltip=null; boolean anyModalOpen=classGuideOpen || sensitiveWarningOpen || confirmationOpen(); tooltipCaptureEnabled=!anyModalOpen; float open=ease(msSince(openedAtMs), 360); int slideY=(int)((1f-open)*18f); int alpha=(int)(255*open); g.m_280509_(6,6+slideY,VW-6,VH-6+slideY, withAlpha(VOID,alpha)); g.m_280509_(16,18+slideY,VW-16,VH-18+slideY, withAlpha(BG,alpha)); g.m_280509_(28,28+slideY,VW-28,82+slideY, withAlpha(-15459029,alpha)); g.m_280509_(28,82+slideY,VW-28,84+slideY, withAlpha(LINE,alpha));
        drawScaledString(g, this.f_96539_.m_6881_().m_130940_(ChatFormatting.BOLD), 52, 37+slideY, 2.05f, withAlpha(-4126,alpha));
        g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.header.subtitle"), 330, 39+slideY, withAlpha(-2299905,alpha), false); g.m_280614_(this.f_96547_, Component.m_237115_("screen.ffrpg.header.subtitle_2"), 330, 55+slideY, withAlpha(-7100728,alpha), false);
        // The default branch covers tab 5 and any other value. Modals are drawn in order guide,
        // warning, confirmation. Each later modal turns off tooltip capture for the ones beneath
        // it, and the topmost confirmation turns it back on.
        renderTabs(g,mx,my,slideY,alpha); updateHoverAudio(mx,my); switch(selectedTab){case 0->renderClasses(g,mx,my,slideY,alpha);case 1->renderSkills(g,mx,my,slideY,alpha);case 2->renderMastery(g,mx,my,slideY,alpha);case 3->renderLimitBreak(g,mx,my,slideY,alpha);case 4->renderAttributes(g,mx,my,slideY,alpha);default->renderSystem(g,mx,my,slideY,alpha);} renderUiBursts(g); if (classGuideOpen) { tooltipCaptureEnabled=!sensitiveWarningOpen && !confirmationOpen(); renderLargeClassGuide(g,mx,my,alpha); } if (sensitiveWarningOpen) { tooltipCaptureEnabled=!confirmationOpen(); renderSensitiveWarning(g,mx,my,alpha); } if (confirmationOpen()) { tooltipCaptureEnabled=true; renderConfirmationModal(g,mx,my,alpha); }}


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
            // same spot still differ.
            this.seed = x * 31 + y * 17 + (int) (startedAtMs & 0xFFFFL);
        }
    }

    /**
     * Later calls overwrite earlier ones, so the last region containing the mouse wins. Blank text
     * never replaces a pending tooltip.
     */
    private void registerHoverTooltip(net.minecraft.network.chat.Component fullText,int x,int y,int w,int h){if(!tooltipCaptureEnabled||fullText==null)return; if(fullText.getString().isBlank())return; if(inside(hoverMx,hoverMy,x,y,w,h)) pendingHoverTooltip=fullText;}

    /**
     * Text tooltips follow the help-tooltip setting and are never shown on tab 5.
     */
    private void registerTextHoverTooltip(net.minecraft.network.chat.Component fullText,int x,int y,int w,int h){if(!uiTooltipsEnabled||selectedTab==5)return; registerHoverTooltip(fullText,x,y,w,h);}



    /**
     * An empty or blank action means no confirmation is open. Null is treated the same way.
     */
    private boolean confirmationOpen(){return pendingConfirmAction!=null && !pendingConfirmAction.isBlank();}

    /**
     * Fades in over 180 ms on top of the screen-wide alpha.
     */
    private void renderConfirmationModal(GuiGraphics g,int mx,int my,int alpha){
        int x=306,y=158,w=668,h=322;
        float t=ease(msSince(pendingConfirmOpenedAtMs),180);
        int a=(int)(alpha*t);
        boolean limit="limit_break".equals(pendingConfirmAction);
        boolean rebirth="rebirth".equals(pendingConfirmAction);
        boolean renounce="renounce_path".equals(pendingConfirmAction);
        boolean select="select_class".equals(pendingConfirmAction);
        // Selecting and rebirth share the gold accent.
        int accent=renounce?RED:(limit?BLUE:(select?GOLD:GOLD));
        // Only class selection targets the pending class. Every other action acts on the current
        // class.
        String targetClass = select ? pendingConfirmClassId : ClientRPGData.classId;
        RPGClassDefinition target = RPGClasses.get(targetClass);
        // Falls back to the raw id when the class is unknown.
        String className=target==null?targetClass:Component.m_237115_(target.displayKey()).getString();
        String title=renounce?"Renounce Path":(select?"Confirm Class":(limit?"Confirm Limit Break":"Confirm Rebirth"));
        // The next Limit Break stage, capped at 3: 0 gives 1, 2 gives 3, and 3 stays 3.
        int stage=Math.min(3, ClientRPGData.limitBreak+1);

        g.m_280168_().m_85836_();
        // The large z offset keeps the modal above everything drawn earlier this frame.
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
            // Early reset means no rebirths, no Limit Break, rank 1 or lower, and a score below
            // the rank 2 requirement. This must match renounceEarly below.
            boolean early=ClientRPGData.rebirths==0 && ClientRPGData.limitBreak==0 && ClientRPGData.classMasteryRank<=1 && ClientRPGData.masteryScore<PlayerClassData.masteryScoreRequirement(2);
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
            renderWrapped(g,Component.m_237113_(PlayerClassData.limitBreakStageRule(ClientRPGData.classId,stage)),x+42,y+122,w-84,3,withAlpha(-10848,a));
        } else {
            renderWrapped(g,Component.m_237113_("Rebirth fully resets this class: mastery rank, score, feats, trials, skills, and class resources start over."),x+42,y+92,w-84,3,withAlpha(TEXT,a));
            renderWrapped(g,Component.m_237113_("Rebirth count and Limit Break stages are permanent. Limit Break is optional and never required to Rebirth."),x+42,y+134,w-84,2,withAlpha(-10848,a));
        }

        g.m_280509_(x+24,y+190,x+w-24,y+246,withAlpha(-16249579,a));
        g.m_280509_(x+24,y+190,x+28,y+246,withAlpha(renounce?RED:(limit?PURPLE:BLUE),a));
        // Repeats the early and doomed checks above for the result line. Keep both sets identical
        // or the two texts will disagree.
        boolean renounceEarly=renounce && ClientRPGData.rebirths==0 && ClientRPGData.limitBreak==0 && ClientRPGData.classMasteryRank<=1 && ClientRPGData.masteryScore<PlayerClassData.masteryScoreRequirement(2);
        boolean renounceDoomedPath=renounce && ("doomed".equals(targetClass) || "dragon_class_interface".equals(targetClass));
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

        // Hit boxes must match the drawn rectangles. Cancel spans x+28 to x+198 (170 wide), and
        // its label at x+113 is its centre. Confirm spans x+w-246 to x+w-28 (218 wide), centred at
        // x+w-137.
        int by=y+h-56;
        boolean cancelHover=inside(mx,my,x+28,by,170,34);
        boolean confirmHover=inside(mx,my,x+w-246,by,218,34);
        g.m_280509_(x+28,by,x+198,by+34,withAlpha(cancelHover?-14341322:-15328476,a));
        g.m_280509_(x+28,by+31,x+198,by+34,withAlpha(MUTED,a));
        g.m_280653_(this.f_96547_,Component.m_237113_("Cancel"),x+113,by+12,withAlpha(-2630424,a));
        g.m_280509_(x+w-246,by,x+w-28,by+34,withAlpha(confirmHover?-12898536:-14410992,a));
        g.m_280509_(x+w-246,by+31,x+w-28,by+34,withAlpha(accent,a));
        String label=renounce?(renounceDoomedPath?"Purge Path":"Renounce Path"):(select?"Bind Class":(limit?"Break Limit":"Rebirth Class"));
        g.m_280653_(this.f_96547_,Component.m_237113_(label),x+w-137,by+12,withAlpha(-6716,a));
        // Pairs with the push at the start of this method.
        g.m_280168_().m_85849_();
    }

}
