/*
 * Applies server-to-client packets by writing into the static fields of ClientRPGData and passing
 * the same values on to the VFX, feedback and screen classes. The sync handler records the class,
 * grit, ultimate state and ordeal before they are overwritten. This lets ClientEvents react to the
 * change and lets craven looping sounds stop when that ordeal ends. The death-screen handler
 * treats repeats of a packet as keep-alives, not as new screens. The execution handler clears the
 * active ordeal unless the packet is a preview.
 */
package net.dorvavan.ffrpg.client;

import net.dorvavan.ffrpg.client.screen.ClassScreen;
import net.dorvavan.ffrpg.client.screen.SinnedDeathScreen;
import net.dorvavan.ffrpg.client.vfx.ClientCinematicVfx;
import net.dorvavan.ffrpg.client.vfx.ClientSinnedWorldVfx;
import net.dorvavan.ffrpg.common.network.S2CCinematicVfxPacket;
import net.dorvavan.ffrpg.common.network.S2CRewardFeedbackPacket;
import net.dorvavan.ffrpg.common.network.S2CSinnedCovetStatePacket;
import net.dorvavan.ffrpg.common.network.S2CSinnedDeathScreenPacket;
import net.dorvavan.ffrpg.common.network.S2CSinnedExecutionAnimPacket;
import net.dorvavan.ffrpg.common.network.S2CSinnedFoolStatePacket;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientPacketHandler {
    public static void handleSync(S2CSyncPlayerDataPacket packet) {
        String previousClass = ClientRPGData.classId;
        int previousGrit = ClientRPGData.titanGrit;
        // Ultimate state is judged with the pre-sync server time: serverGameTime 1000 with
        // ultimateActiveUntil 1200 gives true.
        boolean previousUltimate = ClientRPGData.serverGameTime < ClientRPGData.ultimateActiveUntil;
        // A null ordeal is normalized to "" so the equals test below cannot fail on null.
        String previousSinnedOrdeal = ClientRPGData.sinnedActiveOrdeal == null ? "" : ClientRPGData.sinnedActiveOrdeal;

        ClientRPGData.sync(packet);
        String currentSinnedOrdeal = ClientRPGData.sinnedActiveOrdeal == null ? "" : ClientRPGData.sinnedActiveOrdeal;
        // Sounds stop only when a craven ordeal was active and the new value differs. "craven" to
        // "" stops them, while "craven" to "craven" keeps them.
        if (isCravenOrdeal(previousSinnedOrdeal) && !previousSinnedOrdeal.equals(currentSinnedOrdeal)) {
            ClientEvents.stopSinnedCravenLoopingSounds(Minecraft.m_91087_());
        }
        // This runs after sync, so ClientEvents sees the new values in ClientRPGData and the old
        // ones as arguments.
        ClientEvents.onRpgDataSynced(previousClass, previousGrit, previousUltimate);
    }

    public static void openClassScreen() {
        Minecraft.m_91087_().m_91152_(new ClassScreen());
    }

    public static void handleFeedback(S2CRewardFeedbackPacket packet) {
        ClientRPGFeedback.push(packet);
    }

    public static void handleCinematicVfx(S2CCinematicVfxPacket packet) {
        ClientCinematicVfx.start(packet);
    }

    public static void handleSinnedFoolState(S2CSinnedFoolStatePacket packet) {
        ClientRPGData.sinnedFoolAngle = packet.angle();
        ClientRPGData.sinnedFoolSnap = packet.snap();
        ClientRPGData.sinnedFoolFlashCount = packet.flashCount();
        ClientRPGData.sinnedFoolStateTick = packet.serverTick();
        ClientRPGData.sinnedFoolFlashAccepted = packet.flashAccepted();
        ClientRPGData.sinnedFoolFixedWorldPosition = packet.fixedWorldPosition();
        ClientRPGData.sinnedFoolWorldX = packet.worldX();
        ClientRPGData.sinnedFoolWorldY = packet.worldY();
        ClientRPGData.sinnedFoolWorldZ = packet.worldZ();
        ClientSinnedWorldVfx.acceptServerFoolState(packet.angle(), packet.snap(), packet.flashCount(), packet.serverTick(),
                packet.flashAccepted(), packet.fixedWorldPosition(), packet.worldX(), packet.worldY(), packet.worldZ());
    }

    public static void handleSinnedCovetState(S2CSinnedCovetStatePacket packet) {
        // Only slot 0 is mirrored into ClientRPGData, while every slot is passed on to the world
        // VFX.
        if (packet.slot() == 0) {
            ClientRPGData.sinnedCovetX = packet.x();
            ClientRPGData.sinnedCovetY = packet.y();
            ClientRPGData.sinnedCovetZ = packet.z();
            ClientRPGData.sinnedCovetDx = packet.dx();
            ClientRPGData.sinnedCovetDy = packet.dy();
            ClientRPGData.sinnedCovetDz = packet.dz();
            ClientRPGData.sinnedCovetPhase = packet.phase();
            ClientRPGData.sinnedCovetDashCount = packet.dashCount();
            ClientRPGData.sinnedCovetStateTick = packet.serverTick();
        }
        ClientSinnedWorldVfx.acceptServerCovetState(packet.slot(), packet.x(), packet.y(), packet.z(),
            packet.dx(), packet.dy(), packet.dz(), packet.phase(), packet.dashCount(), packet.serverTick());
    }

    public static void handleSinnedDeathScreen(S2CSinnedDeathScreenPacket packet) {
        long nowMs = System.currentTimeMillis();
        Minecraft minecraft = Minecraft.m_91087_();
        // A real packet arriving while the death screen is already shown, and inside its window,
        // only pushes the deadline to at least now plus 20 s. It does not rebuild the screen.
        if (!packet.preview() && minecraft.f_91080_ instanceof SinnedDeathScreen
                && ClientRPGData.sinnedDeathScreenOpened
                && ClientRPGData.sinnedDeathScreenStartedMs > 0L
                && nowMs <= ClientRPGData.sinnedDeathScreenUntilMs) {
            ClientRPGData.sinnedDeathScreenUntilMs = Math.max(ClientRPGData.sinnedDeathScreenUntilMs, nowMs + 20_000L);
            return;
        }
        // A packet carrying the same server tick as the last handled one counts as a duplicate and
        // only extends the deadline.
        if (!packet.preview()
                && ClientRPGData.sinnedDeathScreenPacketTick == packet.serverTick()
                && ClientRPGData.sinnedDeathScreenStartedMs > 0L) {
            ClientRPGData.sinnedDeathScreenUntilMs = Math.max(ClientRPGData.sinnedDeathScreenUntilMs, nowMs + 20_000L);
            return;
        }
        ClientRPGData.sinnedDeathOrdeal = packet.ordeal() == null ? "" : packet.ordeal();
        ClientRPGData.sinnedDeathScreenStartedMs = nowMs;
        ClientRPGData.sinnedDeathScreenPacketTick = packet.serverTick();
        // The opened flag is false while the screen is built and turns true only after m_91152_
        // has been handed the new screen.
        ClientRPGData.sinnedDeathScreenOpened = false;
        // Math.max keeps a later deadline already set, so a fresh packet never shortens the
        // display.
        ClientRPGData.sinnedDeathScreenUntilMs = Math.max(ClientRPGData.sinnedDeathScreenUntilMs,
                ClientRPGData.sinnedDeathScreenStartedMs + 20_000L);
        // With no f_91073_ the screen is built as non-hardcore.
        boolean hardcore = minecraft.f_91073_ != null && minecraft.f_91073_.m_6106_().m_5466_();
        Component victim = minecraft.f_91074_ != null
                ? minecraft.f_91074_.m_5446_()
                : Component.m_237113_("You");
        // A preview shows a fixed literal, while a real death uses the translation key filled with
        // the victim's name.
        Component message = packet.preview()
                ? Component.m_237113_("Sinned death screen preview")
                : Component.m_237110_("death.ffrpg.sinned_guilt", victim);
        minecraft.m_91152_(new SinnedDeathScreen(message, hardcore, packet.preview()));
        ClientRPGData.sinnedDeathScreenOpened = true;
    }

    public static void handleSinnedExecutionAnim(S2CSinnedExecutionAnimPacket packet) {
        String previousSinnedOrdeal = ClientRPGData.sinnedActiveOrdeal == null ? "" : ClientRPGData.sinnedActiveOrdeal;
        ClientRPGData.sinnedExecutionOrdeal = packet.ordeal() == null ? "" : packet.ordeal();
        // Preview packets leave the active ordeal and its sounds untouched.
        if (!packet.preview()) {
            ClientRPGData.sinnedActiveOrdeal = "";
            ClientRPGData.sinnedOrdealUntil = 0L;
            if (isCravenOrdeal(previousSinnedOrdeal)) {
                ClientEvents.stopSinnedCravenLoopingSounds(Minecraft.m_91087_());
            }
        }
        ClientRPGData.sinnedExecutionAnimStartTick = packet.serverTick();
        ClientRPGData.sinnedExecutionAnimDuration = packet.durationTicks();
        ClientRPGData.sinnedExecutionPreview = packet.preview();
        ClientRPGData.sinnedExecutionVictimId = packet.victimId();
        ClientRPGData.sinnedExecutionX = packet.x();
        ClientRPGData.sinnedExecutionY = packet.y();
        ClientRPGData.sinnedExecutionZ = packet.z();
        ClientRPGData.sinnedExecutionYaw = packet.yaw();
        ClientRPGData.sinnedExecutionSeed = packet.seed();
        // The end tick is start plus duration: tick 4000 with 60 ticks ends at 4060.
        ClientRPGData.sinnedExecutionAnimUntilTick = packet.serverTick() + packet.durationTicks();
    }

    /**
     * Craven ordeals are matched by prefix; null never matches.
     */
    private static boolean isCravenOrdeal(String raw) {
        return raw != null && raw.startsWith("craven");
    }

    private ClientPacketHandler() {}
}
