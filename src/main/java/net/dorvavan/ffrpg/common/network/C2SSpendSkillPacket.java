/*
 * Handles a client request to unlock the skill at one index of a class's skill list, paid for in
 * experience. The server works out on its own whether the index is valid and what the XP cost is,
 * then calls PlayerClassData.unlockSkill. The cost is taken only after the unlock succeeds. A
 * refusal names the first check that failed, and a data sync is sent either way.
 */
package net.dorvavan.ffrpg.common.network;

import java.util.function.Supplier;

import net.dorvavan.ffrpg.common.ModSounds;
import net.dorvavan.ffrpg.common.RPGVfx;
import net.dorvavan.ffrpg.common.classsystem.ClassAttributeHandler;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.dorvavan.ffrpg.common.classsystem.RPGClasses;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public record C2SSpendSkillPacket(String classId, int skillIndex) {
    public static void encode(C2SSpendSkillPacket packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.classId, 64);
        buf.writeInt(packet.skillIndex);
    }

    public static C2SSpendSkillPacket decode(FriendlyByteBuf buf) {
        return new C2SSpendSkillPacket(buf.m_130136_(64), buf.readInt());
    }

    public static void handle(C2SSpendSkillPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            PlayerClassData data = PlayerClassData.get(player);
            RPGClassDefinition definition = RPGClasses.get(packet.classId());
            // An index is valid only when the class exists and 0 <= index < skillKeys().size().
            // With three skills, -1 and 3 both fail, which keeps the later skillKeys().get within
            // range.
            boolean validSkill = definition != null && packet.skillIndex() >= 0 && packet.skillIndex() < definition.skillKeys().size();
            int xpCost = validSkill ? PlayerClassData.skillExperienceCost(packet.classId(), packet.skillIndex()) : 0;
            int currentXp = PlayerClassData.currentExperiencePoints(player);
            // Invalid skills count as having enough XP so that the refusal reports "Invalid
            // skill." rather than an XP shortfall. m_7500_ being true also passes this check.
            boolean hasXp = !validSkill || player.m_7500_() || currentXp >= xpCost;
            // The short-circuit order matters: unlockSkill, which changes data, runs only after
            // the index and XP checks pass.
            boolean unlocked = validSkill && hasXp && data.unlockSkill(packet.classId(), packet.skillIndex());
            if (unlocked) {
                // The negated cost is passed, e.g. a cost of 30 calls m_6756_(-30). Nothing is
                // taken for a zero cost or when m_7500_ is true.
                if (xpCost > 0 && !player.m_7500_()) {
                    player.m_6756_(-xpCost);
                }
                ClassAttributeHandler.apply(player);
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.UI_CONFIRM.get(), SoundSource.PLAYERS, 0.65F, 1.15F);
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.SKILL_SELECT.get(), SoundSource.PLAYERS, 0.55F, 1.35F);
                RPGVfx.skillUnlock(player);
                RPGVfx.skillComboReward(player, packet.classId());
                NetworkHandler.sendToPlayer(player, new S2CRewardFeedbackPacket("skill", "feedback.ffrpg.skill.title", "feedback.ffrpg.skill.subtitle", packet.classId()));
                player.m_5661_(Component.m_237110_("message.ffrpg.skill_unlocked", Component.m_237115_(definition.skillKeys().get(packet.skillIndex()))), true);
            } else {
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.UI_DENY.get(), SoundSource.PLAYERS, 0.55F, 0.75F);
                // With 12 XP against a cost of 30, the message reads "Need Minecraft XP 12/30.".
                // The last branch covers any refusal from unlockSkill itself.
                String reason = !validSkill
                    ? "Invalid skill."
                    : !hasXp
                    ? "Need Minecraft XP " + currentXp + "/" + xpCost + "."
                    : "Skill locked. Need points, Mastery, or previous node.";
                player.m_5661_(Component.m_237113_("Skill sealed: " + reason), true);
            }
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
        }
        context.setPacketHandled(true);
    }
}
