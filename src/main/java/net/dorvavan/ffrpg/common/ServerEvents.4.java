package net.dorvavan.ffrpg.common;
import java.util.List;

import net.dorvavan.ffrpg.common.classsystem.ClassAttributeHandler;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.UltimateHandler;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class ServerEvents {
    private static final ResourceLocation MEKANISM_ULTIMATE_CONTROL_CIRCUIT_ID =
            new ResourceLocation("mekanism", "ultimate_control_circuit");

    public static final ResourceKey<Level> MASTERY_TRIAL_LEVEL = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("ffrpg", "mastery_trial")
    );

    private static void spawnTrialSupportAlly(ServerLevel level, double x, double y, double z, ServerPlayer owner) {
        LivingEntity ally = EntityType.f_20492_.m_20615_(level);
        if (ally == null) {
            return;
        }

        // Each ally gets a random yaw in [0, 360) and is tagged as a trial mob, with no drops and
        // as a support ally, so the trial cleanup and healing credit can find it.
        ally.m_7678_(x, y, z, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        ally.getPersistentData().m_128379_("FFRPG_TrialMob", true);
        ally.getPersistentData().m_128379_("FFRPG_NoDrops", true);
        ally.getPersistentData().m_128379_("FFRPG_TrialSupportAlly", true);
        if (owner != null) {
            ally.getPersistentData().m_128359_("FFRPG_TrialOwner", trialOwnerId(owner));
        }

        // Allies start wounded at 35% of m_21233_(), but never below 2. For example, 20 gives 7.
        ally.m_21153_(Math.max(2.0F, ally.m_21233_() * 0.35F));
        if (ally instanceof Mob mob) {
            mob.m_21530_();
            mob.m_21553_(false);
        }

        level.m_7967_(ally);
    }

    /**
     * Tops the owner's allies up to two. A null owner spawns nothing.
     */
    private static void ensureTrialSupportAllies(ServerLevel level, ServerPlayer owner) {
        if (owner == null) {
            return;
        }

        int existing = countTrialSupportAllies(level, owner);
        int centerX = trialCenterX(owner);
        int centerZ = trialCenterZ(owner);

        // Starting at the current count keeps the slots fixed. Angles π/2 and 3π/2 at radius 5.5
        // put slot 0 at centerZ + 5.5 and slot 1 at centerZ - 5.5, so with one ally alive only the
        // second slot is filled.
        for (int i = existing; i < 2; i++) {
            double angle = Math.PI / 2.0D + Math.PI * i;
            double radius = 5.5D;
            spawnTrialSupportAlly(
                    level,
                    centerX + Math.cos(angle) * radius,
                    100.0D,
                    centerZ + Math.sin(angle) * radius,
                    owner
            );
        }
    }

    private static void woundTrialSupportAllies(ServerLevel level, ServerPlayer owner) {
        // Runs only when owner.f_19797_ is a multiple of 40.
        if (owner == null || owner.f_19797_ % 40 != 0) return;

        int centerX = trialCenterX(owner);
        int centerZ = trialCenterZ(owner);
        AABB arena = trialArenaBox(centerX, centerZ, 6);

        for (LivingEntity ally : level.m_6443_(LivingEntity.class, arena, entity ->
                trialSupportAlly(entity, owner) && entity.m_6084_())) {
            // Allies above 55% of m_21233_() drop to 42%, but never below 2. For example, 20 gives
            // a threshold of 11 and a new value of 8.4. Allies at or under 55% are left alone.
            if (ally.m_21223_() > ally.m_21233_() * 0.55F) {
                ally.m_21153_(Math.max(2.0F, ally.m_21233_() * 0.42F));
            }
        }
    }

    /**
     * Acts only in the mastery trial level, and only for trial types 1 and 2.
     */
    private static void maintainMasteryTrialFallbackMobs(ServerPlayer player, PlayerClassData data) {
        if (player == null || data == null) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(MASTERY_TRIAL_LEVEL)) {
            return;
        }

        int trialType = data.masteryTrialType();
        if (trialType != 1 && trialType != 2) {
            return;
        }

        int target = PlayerClassData.masteryTrialPrimaryActionGoal(data.classId(), trialType);

        boolean alive = data.masteryTrialPrimaryActions() >= target;
        if (alive) {
            // Always clean up fallback mobs once the player reaches the target
            clearMasteryTrialFillerMobs(level, player);
            return;
        }

        // Primary objective 2 keeps wounded allies in play. Objectives 0, 1 and 3 get filler mobs.
        // Any other value does nothing.
        int primary = PlayerClassData.primaryMasteryObjectiveForClass(data.classId());

        // Act based on the class's actual primary objective
        if (primary == 2) {
            ensureTrialSupportAllies(level, player);
            woundTrialSupportAllies(level, player);
        } else if (primary == 1 || primary == 0 || primary == 3) {
            // Spawn filler mobs only once none are left
            int alive_mobs = countMasteryTrialMobs(level, player, false);
            int needed = 2;
            // Two new fillers appear only once every filler is gone. Each one gets a random angle
            // and a radius between 7 and 10.
            if (alive_mobs <= 0) {
                int centerX = trialCenterX(player);
                int centerZ = trialCenterZ(player);
                for (int i = 0; i < needed; i++) {
                    double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
                    double radius = 7.0D + (level.f_46441_.m_188500_() * 3.0D);
                    spawnTrialMob(level, EntityType.f_20501_, centerX + Math.cos(angle) * radius, 100.0D, centerZ + Math.sin(angle) * radius, true, player);
                }
                player.m_5661_(Component.m_237113_("More pressure enters the arena."), true);
            }
        }
    }

    private static void spawnTrialMob(ServerLevel level, EntityType<? extends LivingEntity> type, double x, double y, double z, boolean filler, ServerPlayer owner) {
        LivingEntity mob = type.m_20615_(level);
        if (mob == null) {
            return;
        }

        mob.m_7678_(x, y, z, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        mob.getPersistentData().m_128379_("FFRPG_TrialMob", true);
        mob.getPersistentData().m_128379_("FFRPG_NoDrops", true);
        if (owner != null) {
            mob.getPersistentData().m_128359_("FFRPG_TrialOwner", trialOwnerId(owner));
        }
        if (filler) {
            mob.getPersistentData().m_128379_("FFRPG_TrialFillerMob", true);
        }
        if (mob instanceof Mob aggressive) {
            aggressive.m_21530_();
            aggressive.m_21553_(false);
            if (owner != null) {
                aggressive.m_6710_(owner);
            }
        }

        level.m_7967_(mob);
    }

    private record CompoundReturn(ResourceKey<Level> levelKey, double x, double y, double z, float yRot, float xRot) {}

    /**
     * Credit is stamped with now + 18, so further hits before that value give nothing. Score
     * starts at ceil(amount * 0.45) held between 2 and 18. For example, amount 10 gives 5, and
     * amount 50 gives 18.
     */
    private static void awardMasteryCombatCredit(ServerPlayer player, PlayerClassData data, String id, LivingEntity target, float amount, boolean projectile, boolean td) {
        if (player == null || data == null || !data.hasClass()) return;
        long now = player.m_9236_().m_46467_();
        if (now < player.getPersistentData().m_128454_("FFRPG_MasteryHitCreditReady")) return;
        player.getPersistentData().m_128356_("FFRPG_MasteryHitCreditReady", now + 18L);

        int score = Mth.m_14045_((int) Math.ceil(amount * 0.45F), 2, 18);
        int featFlag = -1;

        // Feat 11 is granted directly here. featFlag stays -1 unless a later rule sets it.
        if (td) {
            score += 10;
            data.grantMasteryFeat(11);
        }

        boolean elite = target != null && target.m_21233_() >= 45.0F;
        boolean boss = target != null && target.m_21233_() >= 150.0F;
        boolean armored = target != null && target.m_21133_(Attributes.f_22284_) >= 8.0D;
        // A hit counts as low if the target is already at or below 35% of m_21233_(), or if
        // subtracting amount would bring it there.
        boolean low = target != null && (target.m_21223_() <= target.m_21233_() * 0.35F || target.m_21223_() - amount <= target.m_21233_() * 0.35F);

        // A target at 150 or more meets both thresholds, so it adds 8 + 24 = 32.
        if (elite) score += 8;
        if (boss) score += 24;
        if (elite || boss) featFlag = 3;

        // Score bonuses stack across rules, but featFlag is overwritten, so the last matching rule
        // decides the feat passed on.
        if (target != null && ("rogue".equals(id) || "shade".equals(id) || "archer".equals(id) || "apostle_of_mordred".equals(id)) && (projectile || low || player.m_20280_(target) >= 144.0D)) {
            score += 6; featFlag = 8;
        }
        if (("titan".equals(id) || "knight".equals(id) || "runeblade".equals(id) || "forgotten".equals(id)) && (boss || armored)) {
            score += 6; featFlag = 4;
        }
        if ("cardsharp".equals(id) && (data.cardsharpStake() >= 3 || data.cardsharpHandCount() >= 4 || data.cardsharpHeat() >= 45)) {
            score += 8; featFlag = 7;
        }
        if ("dragon_class_interface".equals(id) && (data.coreLimiter() >= 3 || data.coreChaos() >= 75 || data.coreStrain() >= 45)) {
            score += 8; featFlag = 6;
            awardCoreboundContainmentProof(player, data, 18, 18L);
        }
        if ("sinned".equals(id) && (data.sinnedGuilt() >= 65 || data.sinnedGateLocks() >= 3 || data.sinnedStains() > 0)) {
            score += 7; featFlag = 9;
        }
        // Proof amounts are checked boss first, then armored, then the default. So a boss that is
        // also armored gives 44 or 46.
        if (("engineer".equals(id) || "warium_scrapper".equals(id)) && (armored || boss || isWarium(target))) {
            score += 7; featFlag = 10;
            if ("engineer".equals(id)) {
                awardEngineerUtilityProof(player, data, boss ? 44 : armored ? 28 : 22, 18L);
            }
            if ("warium_scrapper".equals(id)) {
                awardWariumHijackProof(player, data, target, boss ? 46 : armored ? 30 : 24, 18L, false);
            }
        }

        awardMastery(player, data, score, featFlag, 0);
    }

    /**
     * Uses its own stamp, separate from combat credit, with the same 18 spacing. Score is
     * ceil(amount * 0.55) held between 2 and 22. For example, amount 8 gives 5.
     */
    private static void awardMasteryDefenseCredit(ServerPlayer player, PlayerClassData data, float amount) {
        if (player == null || data == null || !data.hasClass()) return;
        long now = player.m_9236_().m_46467_();
        if (now < player.getPersistentData().m_128454_("FFRPG_MasteryDefenseCreditReady")) return;
        player.getPersistentData().m_128356_("FFRPG_MasteryDefenseCreditReady", now + 18L);

        int score = Mth.m_14045_((int) Math.ceil(amount * 0.55F), 2, 22);
        int featFlag = -1;

        if ("titan".equals(data.classId())) {
            // titanGritMax() / 2 is integer division. Grit 100 adds min(18, 12) = 12.
            if (amount >= 6.0F || data.titanGrit() >= data.titanGritMax() / 2 || UltimateHandler.isTitanUltimateActive(player)) {
                featFlag = 4;
                score += Math.min(18, data.titanGrit() / 8);
                if (data.titanGrit() >= data.titanGritMax() * 0.75F) data.addMasteryObjective(1, 1);
            }
        } else if ("runeblade".equals(data.classId())) {
            if (amount >= 4.0F) {
                featFlag = 4;
                // The bonus reads runes and resolve before this hit adds to them. For example, 2
                // runes and 28 resolve give 6 + 2 = 8.
                score += Math.min(14, data.runes() * 3 + data.resolve() / 14);
                data.addRune(1); data.addResolve(6);
                awardRunebladeRuneProof(player, data, 18, 18L);
            }
        } else if ("forgotten".equals(data.classId())) {
            if (amount >= 4.0F) {
                featFlag = 4;
                // The amount is truncated and capped at 24. For example, 9.7 gives a proof of 16 +
                // 9 = 25.
                awardForgottenLunaProof(player, data, 16 + Math.min(24, (int) amount), 18L);
            }
        } else if ("knight".equals(data.classId())) {
            if (amount >= 6.0F) featFlag = 4;
        }

        // These class checks run after the ones above and replace featFlag without adding score.
        if ("saint_knight".equals(data.classId()) && (player.m_21223_() <= player.m_21233_() * 0.45F || player.m_21023_(ModEffects.DEATH_PREVENTION.get()))) {
            featFlag = 5;
        }
        if ("dragon_class_interface".equals(data.classId()) && data.coreLimiter() >= 2) {
            featFlag = 6;
            awardCoreboundContainmentProof(player, data, 18, 20L);
        }
        if ("sinned".equals(data.classId()) && (data.sinnedGuilt() >= 60 || data.sinnedStains() > 0)) {
            featFlag = 9;
        }

        awardMastery(player, data, score, featFlag, 1);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerClassData data = PlayerClassData.get(player);
            // A pending trial is dropped on reconnect. The trial center is kept only while a
            // return point is still stored.
            if (hasPendingMasteryTrial(player)) {
                clearPendingMasteryTrial(player);
                if (!hasMasteryTrialReturn(player)) clearMasteryTrialCenter(player);
                player.m_5661_(Component.m_237113_("The unfinished gate fades after reconnecting."), true);
            }
            if (hasMasteryTrialRecoveryState(player, data)) {
                recoverInterruptedMasteryTrial(player, data, "The interrupted trial releases you.");
            }
            ClassAttributeHandler.apply(player);
            // Attributes are applied and the client is synced on every login, whether or not a
            // trial was cleared.
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerClassData data = PlayerClassData.get(player);
            // Both states are read before anything is cleared, so the recovery check sees the
            // state as it was at logout.
            boolean hadPending = hasPendingMasteryTrial(player);
            boolean hadRecoveryState = hasMasteryTrialRecoveryState(player, data);
            if (hadPending) {
                clearPendingMasteryTrial(player);
                if (!hasMasteryTrialReturn(player)) clearMasteryTrialCenter(player);
            }
            if (hadRecoveryState) {
                data.clearMasteryTrial();
                restoreMasteryTrialUltimateState(player, data);
                clearSinnedApexTrialRuntime(player);
                cleanupMasteryTrialOwnedMobsOnServer(player);
            }
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Data is copied before the attributes are applied, so the new player entity uses the
        // copied values. Runtime resets happen only on a death clone.
        PlayerClassData.copyForRespawn(event.getOriginal(), event.getEntity());
        if (event.getEntity() instanceof ServerPlayer player) {
            ClassAttributeHandler.apply(player);
            if (event.isWasDeath()) {
                PlayerClassData data = PlayerClassData.get(player);
                clearSinnedPostRespawnRuntime(player, data, player.m_9236_().m_46467_());
                if ("dragon_class_interface".equals(data.classId())) {
                    data.resetCoreboundRuntime(player.m_9236_().m_46467_());
                }
            }
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerClassData data = PlayerClassData.get(player);
            // Cleanup runs only when leaving the trial level with a trial type other than 0. The
            // sync below is sent on every dimension change.
            if (event.getFrom().equals(MASTERY_TRIAL_LEVEL) && data.masteryTrialType() != 0) {
                data.clearMasteryTrial();
                restoreMasteryTrialUltimateState(player, data);
                cleanupMasteryTrialOwnedMobsOnServer(player);
                clearMasteryTrialReturn(player);
                clearMasteryTrialCenter(player);
                player.m_5661_(Component.m_237113_("The trial ends as you leave its domain."), true);
            }
            ClassAttributeHandler.apply(player);
            NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, player.m_9236_().m_46467_()));
        }
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack crafted = event.getCrafting();
        if (crafted.m_41619_()) return;
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(crafted.m_41720_());
        PlayerClassData data = PlayerClassData.get(player);
        // The circuit check comes before the class check, so non-Engineers and Engineers without
        // skill 3 are both denied.
        if (isMekanismUltimateControlCircuit(itemId) && !canUseEngineerCircuitAuthority(data)) {
            denyUltimateCircuitCraft(player, crafted);
            return;
        }
        if (!"engineer".equals(data.classId())) return;
        if (!isEngineerEfficientOutputItem(itemId)) return;

        // Chance is 0.25, or 0.50 with skill 0. Each limit break adds 0.05, up to 0.75. For
        // example, 0.25 + 3 * 0.05 = 0.40.
        double chance = data.isSkillUnlocked("engineer", 0) ? 0.50D : 0.25D;
        if (data.limitBreak() > 0) chance = Math.min(0.75D, chance + data.limitBreak() * 0.05D);
        // The whole part of the expected bonus is always given, and the fractional part is a roll.
        // For example, 4 items at 0.40 give 1.6, so 1 extra plus a 60% chance of a second. A
        // single item at 0.25 gives a 25% chance of one.
        double expected = Math.max(1, crafted.m_41613_()) * chance;
        int bonus = (int) Math.floor(expected);
        double fractional = expected - bonus;
        if (fractional > 0.0D && player.m_217043_().m_188500_() < fractional) bonus += 1;
        if (bonus <= 0) return;
        giveEngineerBonusOutput(player, crafted, bonus);
        awardEngineerUtilityProof(player, data, 16 + bonus * 6, 20L);

        long now = player.m_9236_().m_46467_();
        // The chat message is held back until now + 40, but the proof and the sync still happen on
        // every bonus craft.
        if (now >= player.getPersistentData().m_128454_("FFRPG_EngineerOutputMessageReady")) {
            player.getPersistentData().m_128356_("FFRPG_EngineerOutputMessageReady", now + 40L);
            player.m_5661_(Component.m_237113_("Efficient Hands produced extra output."), true);
        }
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
    }

    private static boolean isEngineerEfficientOutputItem(ResourceLocation itemId) {
        if (itemId == null) return false;
        return switch (itemId.toString()) {
            case "refinedstorage:quartz_enriched_iron",
                    "refinedstorage:raw_basic_processor",
                    "refinedstorage:raw_improved_processor",
                    "refinedstorage:raw_advanced_processor",
                    "refinedstorage:processor_binding",
                    "refinedstorage:disk_drive",
                    "createaddition:copper_wire",
                    "create:andesite_alloy",
                    "create:iron_sheet",
                    "minecraft:stick",
                    "minecraft:torch",
                    "minecraft:ladder",
                    "kubejs:green",
                    "kubejs:red" -> true;
            default -> false;
        };
    }

    private static boolean isMekanismUltimateControlCircuit(ResourceLocation itemId) {
        return MEKANISM_ULTIMATE_CONTROL_CIRCUIT_ID.equals(itemId);
    }

    private static boolean canUseEngineerCircuitAuthority(PlayerClassData data) {
        return data != null && "engineer".equals(data.classId()) && data.isSkillUnlocked("engineer", 3);
    }

    /**
     * The crafted stack is zeroed, and at least 1 is added to a pending counter so that copies
     * already placed in the inventory can be removed later.
     */
    private static void denyUltimateCircuitCraft(ServerPlayer player, ItemStack crafted) {
        int amount = Math.max(1, crafted.m_41613_());
        crafted.m_41764_(0);
        player.getPersistentData().m_128405_("FFRPG_RemoveIllegalUltimateCircuit",
                player.getPersistentData().m_128451_("FFRPG_RemoveIllegalUltimateCircuit") + amount);
        player.m_5661_(Component.m_237113_("Circuit Authority required: only Engineers with Circuit Authority can craft Ultimate Control Circuits."), true);
    }

    /**
     * Whatever cannot be found stays pending for a later call. The key is removed only once the
     * full count has been taken.
     */
    private static void tickIllegalUltimateCircuitRemoval(ServerPlayer player) {
        int pending = player.getPersistentData().m_128451_("FFRPG_RemoveIllegalUltimateCircuit");
        if (pending <= 0) return;

        int removed = removeItemFromPlayerInventory(player, MEKANISM_ULTIMATE_CONTROL_CIRCUIT_ID, pending);
        int remaining = pending - removed;
        if (remaining <= 0) {
            player.getPersistentData().m_128473_("FFRPG_RemoveIllegalUltimateCircuit");
        } else {
            player.getPersistentData().m_128405_("FFRPG_RemoveIllegalUltimateCircuit", remaining);
        }
    }

    /**
     * Searches the three inventory lists in this order and stops as soon as amount is reached. An
     * unknown id or an amount of 0 or less removes nothing.
     */
    private static int removeItemFromPlayerInventory(ServerPlayer player, ResourceLocation itemId, int amount) {
        if (amount <= 0) return 0;
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null) return 0;

        int removed = 0;
        removed += removeItemFromStacks(player.m_150109_().f_35974_, item, amount - removed);
        if (removed < amount) removed += removeItemFromStacks(player.m_150109_().f_35976_, item, amount - removed);
        if (removed < amount) removed += removeItemFromStacks(player.m_150109_().f_35975_, item, amount - removed);
        return removed;
    }

    private static int removeItemFromStacks(List<ItemStack> stacks, Item item, int amount) {
        if (amount <= 0) return 0;
        int removed = 0;
        for (ItemStack stack : stacks) {
            if (stack.m_41619_() || stack.m_41720_() != item) continue;
            // Never takes more than is still owed, so the return value is at most amount.
            int take = Math.min(amount - removed, stack.m_41613_());
            stack.m_41774_(take);
            removed += take;
            if (removed >= amount) break;
        }
        return removed;
    }

    /**
     * Splits the bonus into copies of at most m_41741_() each. For example, 70 with a limit of 64
     * gives 64, then 6. When m_36054_ returns false, that copy goes to m_36176_ instead.
     */
    private static void giveEngineerBonusOutput(ServerPlayer player, ItemStack crafted, int bonus) {
        int remaining = Math.max(0, bonus);
        while (remaining > 0) {
            ItemStack stack = crafted.m_41777_();
            int give = Math.min(remaining, stack.m_41741_());
            stack.m_41764_(give);
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
            remaining -= give;
        }
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        LivingEntity healed = event.getEntity();
        // Support-ally healing is credited for any living entity before the player-only check
        // below.
        if (healed.m_9236_() instanceof ServerLevel level && event.getAmount() > 0.0F
                && healed.getPersistentData().m_128471_("FFRPG_TrialSupportAlly")) {
            creditTrialSupportHealing(level, healed, event.getAmount());
        }

        if (!(healed instanceof ServerPlayer player)) return;
        PlayerClassData data = PlayerClassData.get(player);
        long now = player.m_9236_().m_46467_();
        if ("dragon_class_interface".equals(data.classId()) && now < data.coreMeltdownUntil()) {
            // During meltdown, healing is scaled to 0.35 when strain is 65 or more, otherwise to
            // 0.50. For example, 10 becomes 3.5 or 5.
            float multiplier = data.coreStrain() >= 65 ? 0.35F : 0.50F;
            event.setAmount(event.getAmount() * multiplier);
        }
    }
}
