/*
 * Carries a class id from client to server, where the doomed class opens a ritual through
 * DoomedClassBridge and any other id goes through PlayerClassData.trySelect. A successful normal
 * selection reapplies class attributes, calls m_21153_ with m_21233_'s result and grants class
 * armour through grantClassArmor. It also plays a sound, shows effects and sends reward feedback.
 * Every path that has a sender ends with an S2CSyncPlayerDataPacket, so the client's copy of class
 * data is refreshed whether the choice was accepted or refused. grantClassArmor relies on
 * armorSlotFor to pick each item's slot from the suffix of its id.
 */
package net.dorvavan.ffrpg.common.network;

import java.util.Locale;
import java.util.function.Supplier;

import net.dorvavan.ffrpg.common.ModSounds;
import net.dorvavan.ffrpg.common.RPGVfx;
import net.dorvavan.ffrpg.common.classsystem.ClassAttributeHandler;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.dorvavan.ffrpg.common.classsystem.RPGClasses;
import net.dorvavan.ffrpg.common.compat.DoomedClassBridge;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The class id comes from the client, so handle checks it on the server before changing any player
 * state.
 */
public record C2SSelectClassPacket(String classId) {
    public static void encode(C2SSelectClassPacket packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.classId);
    }

    public static C2SSelectClassPacket decode(FriendlyByteBuf buf) {
        // The 64 passed here matches the bound C2SSpendSkillPacket uses on both sides for its
        // class id.
        return new C2SSelectClassPacket(buf.m_130136_(64));
    }

    /**
     * Registered with consumerMainThread, so this runs on the main thread. A null sender skips all
     * work, and the packet is still marked handled at the end.
     */
    public static void handle(C2SSelectClassPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            // The doomed class never reaches trySelect. Each of its four outcomes plays a sound,
            // shows a message, syncs data, marks the packet handled and returns early.
            if ("doomed".equals(packet.classId())) {
                // Fetched once and reused by every doomed branch for its sync packet.
                PlayerClassData data = PlayerClassData.get(player);
                // Checked before canSelectClass, so without the companion mod the player sees the
                // mod-required message rather than the generic failure.
                if (!DoomedClassBridge.isDoomedModLoaded()) {
                    player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.LOCKED_ERROR.get(), SoundSource.PLAYERS, 0.65F, 0.75F);
                    player.m_5661_(Component.m_237115_("message.ffrpg.doomed_mod_required"), true);
                    NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
                    context.setPacketHandled(true);
                    return;
                }
                if (!data.canSelectClass(packet.classId())) {
                    player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.LOCKED_ERROR.get(), SoundSource.PLAYERS, 0.65F, 0.75F);
                    player.m_5661_(Component.m_237115_("message.ffrpg.class_select_failed"), true);
                    NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
                    context.setPacketHandled(true);
                    return;
                }
                // No selection is recorded here; only the ritual is opened. A false result falls
                // through to the failure sound and message below.
                if (DoomedClassBridge.beginDoomedRitualForClass(player)) {
                    player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.UI_CONFIRM.get(), SoundSource.PLAYERS, 0.65F, 0.70F);
                    player.m_5661_(Component.m_237115_("message.ffrpg.doomed_ritual_opened"), true);
                    NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
                    context.setPacketHandled(true);
                    return;
                }
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.LOCKED_ERROR.get(), SoundSource.PLAYERS, 0.65F, 0.75F);
                player.m_5661_(Component.m_237115_("message.ffrpg.doomed_ritual_failed"), true);
                NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
                context.setPacketHandled(true);
                return;
            }

            // trySelect both validates and records the choice, and its result decides between
            // reward and refusal.
            boolean selected = PlayerClassData.trySelect(player, packet.classId());
            if (selected) {
                // Attributes are reapplied before m_21233_ is read, so the value handed to
                // m_21153_ reflects the new class's attributes.
                ClassAttributeHandler.apply(player);
                player.m_21153_(player.m_21233_());
                // Reached only on a successful selection. grantClassArmor itself returns early
                // once this class's grant flag is set, so reselecting a class doesn't hand out
                // armour twice.
                grantClassArmor(player, packet.classId());
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.CLASS_CONFIRM.get(), SoundSource.PLAYERS, 0.90F, 1.05F);
                RPGVfx.classConfirm(player);
                NetworkHandler.sendToPlayer(player, new S2CRewardFeedbackPacket("class", "feedback.ffrpg.class.title", "feedback.ffrpg.class.subtitle", packet.classId()));
                // The display key is built from the id, e.g. class id "x" gives "class.ffrpg.x".
                // This message passes false where the refusal messages pass true.
                player.m_5661_(Component.m_237110_("message.ffrpg.class_selected", Component.m_237115_("class.ffrpg." + packet.classId())), false);
            } else {
                player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.LOCKED_ERROR.get(), SoundSource.PLAYERS, 0.65F, 0.75F);
                player.m_5661_(Component.m_237115_("message.ffrpg.class_select_failed"), true);
            }
            // Runs whether or not selection succeeded, so a refused client is corrected too. The
            // data is fetched again because this path has no local data variable.
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(PlayerClassData.get(player), player.m_9236_().m_46467_()));
        }
        context.setPacketHandled(true);
    }

    /**
     * Gives a class's armour items at most once per class id, using the flag
     * armorGranted_<classId> in the class data tag. The flag is only written when at least one
     * item was handed out, so a class whose items all fail to resolve tries again on the next
     * selection.
     */
    private static void grantClassArmor(ServerPlayer player, String classId) {
        if (player == null || classId == null || classId.isBlank()) {
            return;
        }
        CompoundTag classData = PlayerClassData.get(player).raw();
        String grantKey = "armorGranted_" + classId;
        // Older saves marked the grant in the player's persistent data instead
        String legacyKey = "FFRPG_ClassArmorGranted_" + classId;
        // Either key blocks the grant. The legacy key is only read here, never written.
        if (classData.m_128471_(grantKey) || player.getPersistentData().m_128471_(legacyKey)) {
            return;
        }
        RPGClassDefinition definition = RPGClasses.get(classId);
        // A missing definition or an empty armour list grants nothing and leaves the flag unset.
        if (definition == null || definition.armorItemIds().isEmpty()) {
            return;
        }

        int granted = 0;
        for (String itemId : definition.armorItemIds()) {
            // Blank entries and ids the registry returns null or air for are skipped and not counted.
            if (itemId == null || itemId.isBlank()) {
                continue;
            }
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
            if (item == null || item == Items.f_41852_) {
                continue;
            }
            ItemStack stack = new ItemStack(item);
            // An item goes to its slot only when armorSlotFor finds one and m_41619_ holds for
            // what is worn there. Otherwise, including ids with no matching suffix, the stack goes
            // to m_36054_, and if that returns false it is passed to m_36176_.
            EquipmentSlot slot = armorSlotFor(itemId);
            if (slot != null && player.m_6844_(slot).m_41619_()) {
                player.m_8061_(slot, stack);
            } else if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
            // Counted whichever of the three routes the stack took.
            granted++;
        }
        if (granted > 0) {
            classData.m_128379_(grantKey, true);
            // Shown even when every item went to the inventory rather than a slot.
            player.m_5661_(Component.m_237113_("Class regalia equipped."), true);
        }
    }

    /**
     * Chooses a slot only from how the lowercased id ends, e.g. "minecraft:iron_boots" ends in
     * "boots" and maps to FEET. An id such as "modid:crown" returns null, and a null id becomes an
     * empty string and also returns null.
     */
    private static EquipmentSlot armorSlotFor(String itemId) {
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        if (id.endsWith("helmet")) {
            return EquipmentSlot.HEAD;
        }
        if (id.endsWith("chestplate")) {
            return EquipmentSlot.CHEST;
        }
        if (id.endsWith("leggings")) {
            return EquipmentSlot.LEGS;
        }
        if (id.endsWith("boots")) {
            return EquipmentSlot.FEET;
        }
        return null;
    }
}
