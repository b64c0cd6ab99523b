package net.dorvavan.ffrpg.common;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CRewardFeedbackPacket;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ServerEvents {
    /**
     * Dimension key for the trial arena; if the server has no level under this key, entry is
     * refused.
     */
    public static final ResourceKey<Level> MASTERY_TRIAL_LEVEL = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("ffrpg", "mastery_trial"));

    /**
     * Snapshot of where and how the player stood before entering, used to send them back.
     */
    private record CompoundReturn(ResourceKey<Level> levelKey, double x, double y, double z, float yRot, float xRot) {}

    /**
     * Returns false without teleporting when the trial level is missing or the trial cannot start;
     * on success all class data changes are synced to the client at the end.
     */
    private static boolean enterMasteryTrialArena(ServerPlayer player, PlayerClassData data, int type, long now) {
        if (player == null || data == null) return false;
        ServerLevel trialLevel = player.m_20194_() == null ? null : player.m_20194_().m_129880_(MASTERY_TRIAL_LEVEL);
        if (trialLevel == null) {
            clearPendingMasteryTrial(player);
            player.m_5661_(Component.m_237113_("The trial gate refuses to form."), true);
            return false;
        }
        // This check runs before anything is saved, so a refused start leaves no saved return,
        // center, ultimate or experience state behind.
        if (!data.startMasteryTrial(type, now)) {
            cancelPendingMasteryTrial(player, data, "The gate collapses: " + data.startMasteryTrialBlockReason(type, now));
            return false;
        }
        // All four saves must run before the ultimate timers are zeroed below, or the restore on
        // return would bring back zeros instead of the pre-trial values.
        saveMasteryTrialReturn(player);
        saveMasteryTrialCenter(player);
        saveMasteryTrialUltimateState(player, data);
        saveMasteryTrialExperienceState(player);
        data.setUltimateCooldownUntil(0L);
        data.setUltimateActiveUntil(0L);
        data.setTitanUltimateUntil(0L);
        // Class-specific starting state for the trial
        if ("runeblade".equals(data.classId())) {
            data.setRunes(3);
            // Math.max only raises values here and in the branches below, never lowers them; type
            // 2 gets the higher floor.
            data.setResolve(Math.max(data.resolve(), type == 2 ? 75 : 55));
        }
        if ("forgotten".equals(data.classId())) {
            // The pressure and combat windows in these branches all end at now plus the trial
            // duration, so they last as long as the trial.
            player.getPersistentData().m_128356_("FFRPG_ForgottenTrialPressureUntil", now + PlayerClassData.masteryTrialDuration(data.classId(), type));
            // Keeps a longer existing window and otherwise grants at least 20 past now.
            player.getPersistentData().m_128356_("FFRPG_ForgottenIFrameUntil", Math.max(player.getPersistentData().m_128454_("FFRPG_ForgottenIFrameUntil"), now + 20L));
        }
        if ("sinned".equals(data.classId())) {
            data.setSinnedGuilt(Math.max(data.sinnedGuilt(), type == 2 ? 118 : 72));
            data.setSinnedAbsolution(3);
            player.getPersistentData().m_128356_("FFRPG_SinnedNextOrdeal", now + (type == 2 ? 24L : 40L));
            player.getPersistentData().m_128379_("FFRPG_SinnedApexFinalOrdealStarted", false);
            player.getPersistentData().m_128356_("FFRPG_SinnedApexNextSurge", now + 120L);
            player.getPersistentData().m_128356_("FFRPG_SinnedApexStartedAt", now);
            player.m_5661_(Component.m_237113_("Sinned trial lives: Absolution 3/3."), true);
        }
        if ("dragon_class_interface".equals(data.classId())) {
            data.setCoreLimiter(Math.max(data.coreLimiter(), 2));
            data.setCoreChaos(Math.max(data.coreChaos(), type == 2 ? 105 : 70));
            data.setCoreContainment(Math.max(data.coreContainment(), 76));
            data.setCoreSeals(Math.max(data.coreSeals(), 1));
            // Lowers strain by 12, floored at 0, e.g. 5 becomes 0.
            data.setCoreStrain(Math.max(0, data.coreStrain() - 12));
            player.getPersistentData().m_128356_("FFRPG_CoreCombatUntil", now + PlayerClassData.masteryTrialDuration(data.classId(), type));
        }
        if ("cardsharp".equals(data.classId())) {
            data.resetCardsharpTable();
            PlayerClassData.resetCardsharpRuntime(player);
            data.setCardsharpCredits(Math.max(data.cardsharpCredits(), type == 2 ? 80 : 55));
            data.setCardsharpStake(Math.max(data.cardsharpStake(), type == 2 ? 3 : 2));
            data.setCardsharpHeat(Math.max(data.cardsharpHeat(), type == 2 ? 28 : 16));
            player.getPersistentData().m_128356_("FFRPG_CardCombatUntil", now + PlayerClassData.masteryTrialDuration(data.classId(), type));
            player.getPersistentData().m_128356_("FFRPG_CardDrawReady", now + 8L);
            player.getPersistentData().m_128356_("FFRPG_CardCashReady", now + 26L);
            player.getPersistentData().m_128356_("FFRPG_CardRaiseReady", now + 16L);
        }
        if ("engineer".equals(data.classId())) {
            player.getPersistentData().m_128356_("FFRPG_EngineerTrialPressureUntil", now + PlayerClassData.masteryTrialDuration(data.classId(), type));
            player.getPersistentData().m_128356_("FFRPG_EngineerFieldRepairReady", now + 20L);
            player.getPersistentData().m_128356_("FFRPG_EngineerUtilityProofReady", now + 12L);
        }
        if ("warium_scrapper".equals(data.classId())) {
            player.getPersistentData().m_128356_("FFRPG_WariumTrialPressureUntil", now + PlayerClassData.masteryTrialDuration(data.classId(), type));
            player.getPersistentData().m_128356_("FFRPG_WariumHijackProofReady", now + 10L);
        }
        // The pending trial is cleared only after the start succeeded; the failure paths above
        // clear or cancel it themselves.
        clearPendingMasteryTrial(player);
        int centerX = trialCenterX(player);
        int centerZ = trialCenterZ(player);
        prepareMasteryTrialArena(trialLevel, centerX, centerZ);
        spawnMasteryTrialEncounter(trialLevel, data.classId(), type, player, centerX, centerZ);
        // Lands at the block center on y=100, directly above the quartz floor block set at y=99.
        player.m_8999_(trialLevel, centerX + 0.5, 100.0, centerZ + 0.5, player.m_146908_(), player.m_146909_());
        // Velocity and fall distance are reset so momentum or a pending fall does not carry
        // through the teleport.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // Both effects last 60 and are ambient with no particles and no icon.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 4, true, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 60, 0, true, false, false));
        player.m_9236_().m_5594_(null, player.m_20183_(), ModSounds.LIMIT_BREAK_GATE.get(), SoundSource.PLAYERS, type == 2 ? 0.9F : 0.7F, type == 2 ? 0.7F : 0.96F);
        NetworkHandler.sendToPlayer(player, new S2CRewardFeedbackPacket("mastery_trial", "feedback.ffrpg.mastery.title", "feedback.ffrpg.mastery.subtitle", data.classId()));
        player.m_5661_(Component.m_237113_(PlayerClassData.masteryTrialRuleLine(data.classId(), type)), true);
        // Holds back the next trial action-bar message until 10 past now.
        player.getPersistentData().m_128356_("FFRPG_TrialActionbarReady", now + 10L);
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(data, now));
        return true;
    }

    /**
     * Safe to call without a saved return point; the player is then only moved if they are still
     * inside the trial dimension.
     */
    public static void returnFromMasteryTrial(ServerPlayer player, PlayerClassData data, boolean success, String message) {
        if (player == null) return;
        clearPendingMasteryTrial(player);
        restoreMasteryTrialUltimateState(player, data);
        clearSinnedApexTrialRuntime(player);
        ServerLevel trialLevel = player.m_20194_() == null ? null : player.m_20194_().m_129880_(MASTERY_TRIAL_LEVEL);
        // Mob cleanup runs while the saved center is still present; the center is cleared only
        // further down.
        if (trialLevel != null) cleanupMasteryTrialArenaMobs(trialLevel, player);
        CompoundReturn ret = readMasteryTrialReturn(player);
        if (ret == null) {
            // No saved return point: fall back to the overworld spawn if still inside the trial dimension
            if (player.m_9236_() instanceof ServerLevel currentLevel && currentLevel.m_46472_().equals(MASTERY_TRIAL_LEVEL) && player.m_20194_() != null) {
                ServerLevel overworld = player.m_20194_().m_129783_();
                BlockPos spawn = overworld.m_220360_();
                player.m_8999_(overworld, spawn.m_123341_() + 0.5, spawn.m_123342_() + 1.0, spawn.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
                player.m_20256_(Vec3.f_82478_);
                player.f_19789_ = 0.0F;
            }
            // Experience is restored here too, so it comes back even without a saved return point.
            restoreMasteryTrialExperienceState(player);
            clearMasteryTrialCenter(player);
            clearMasteryTrialUltimateState(player);
            if (message != null && !message.isBlank()) player.m_5661_(Component.m_237113_(message), true);
            return;
        }
        ServerLevel target = player.m_20194_() == null ? null : player.m_20194_().m_129880_(ret.levelKey());
        // An unknown return dimension falls back to the overworld.
        if (target == null && player.m_20194_() != null) target = player.m_20194_().m_129783_();
        // Cleared before teleporting, so a repeated call takes the no-return path.
        clearMasteryTrialReturn(player);
        clearMasteryTrialCenter(player);
        // Only reached when there is no server; the player is not moved and no message is shown.
        if (target == null) {
            restoreMasteryTrialExperienceState(player);
            return;
        }
        player.m_8999_(target, ret.x(), ret.y(), ret.z(), ret.yRot(), ret.xRot());
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        restoreMasteryTrialExperienceState(player);
        // Success gives a longer, stronger effect: 80 at amplifier 1 against 50 at amplifier 0.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, success ? 80 : 50, success ? 1 : 0, true, false, false));
        if (message != null && !message.isBlank()) {
            player.m_5661_(Component.m_237113_(message), true);
        }
    }

    private static void saveMasteryTrialReturn(ServerPlayer player) {
        player.getPersistentData().m_128359_("FFRPG_MasteryTrialReturnDim", player.m_9236_().m_46472_().m_135782_().toString());
        player.getPersistentData().m_128347_("FFRPG_MasteryTrialReturnX", player.m_20185_());
        player.getPersistentData().m_128347_("FFRPG_MasteryTrialReturnY", player.m_20186_());
        player.getPersistentData().m_128347_("FFRPG_MasteryTrialReturnZ", player.m_20189_());
        player.getPersistentData().m_128350_("FFRPG_MasteryTrialReturnYaw", player.m_146908_());
        player.getPersistentData().m_128350_("FFRPG_MasteryTrialReturnPitch", player.m_146909_());
        player.getPersistentData().m_128379_("FFRPG_MasteryTrialHasReturn", true);
    }

    private static CompoundReturn readMasteryTrialReturn(ServerPlayer player) {
        // Without the flag, the stored coordinates are not used even if present.
        if (!player.getPersistentData().m_128471_("FFRPG_MasteryTrialHasReturn")) return null;
        ResourceLocation id = ResourceLocation.m_135820_(player.getPersistentData().m_128461_("FFRPG_MasteryTrialReturnDim"));
        // An unparseable dimension string falls back to the default Level key.
        if (id == null) id = Level.f_46428_.m_135782_();
        return new CompoundReturn(
            ResourceKey.m_135785_(Registries.f_256858_, id),
            player.getPersistentData().m_128459_("FFRPG_MasteryTrialReturnX"),
            player.getPersistentData().m_128459_("FFRPG_MasteryTrialReturnY"),
            player.getPersistentData().m_128459_("FFRPG_MasteryTrialReturnZ"),
            player.getPersistentData().m_128457_("FFRPG_MasteryTrialReturnYaw"),
            player.getPersistentData().m_128457_("FFRPG_MasteryTrialReturnPitch")
        );
    }

    private static void clearMasteryTrialReturn(ServerPlayer player) {
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialHasReturn");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialReturnDim");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialReturnX");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialReturnY");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialReturnZ");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialReturnYaw");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialReturnPitch");
    }

    private static void saveMasteryTrialUltimateState(ServerPlayer player, PlayerClassData data) {
        if (player == null || data == null) return;
        // The flag makes restore a one-time action; restore clears it along with the values.
        player.getPersistentData().m_128379_("FFRPG_MasteryTrialSavedUltimateState", true);
        player.getPersistentData().m_128356_("FFRPG_MasteryTrialSavedUltimateCooldownUntil", data.ultimateCooldownUntil());
        player.getPersistentData().m_128356_("FFRPG_MasteryTrialSavedUltimateActiveUntil", data.ultimateActiveUntil());
        player.getPersistentData().m_128356_("FFRPG_MasteryTrialSavedTitanUltimateUntil", data.titanUltimateUntil());
    }

    private static void restoreMasteryTrialUltimateState(ServerPlayer player, PlayerClassData data) {
        if (player == null || data == null) return;
        if (!player.getPersistentData().m_128471_("FFRPG_MasteryTrialSavedUltimateState")) return;
        data.setUltimateCooldownUntil(player.getPersistentData().m_128454_("FFRPG_MasteryTrialSavedUltimateCooldownUntil"));
        data.setUltimateActiveUntil(player.getPersistentData().m_128454_("FFRPG_MasteryTrialSavedUltimateActiveUntil"));
        data.setTitanUltimateUntil(player.getPersistentData().m_128454_("FFRPG_MasteryTrialSavedTitanUltimateUntil"));
        clearMasteryTrialUltimateState(player);
    }

    private static void clearMasteryTrialUltimateState(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedUltimateState");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedUltimateCooldownUntil");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedUltimateActiveUntil");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedTitanUltimateUntil");
    }

    private static void saveMasteryTrialExperienceState(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128379_("FFRPG_MasteryTrialSavedExperienceState", true);
        // Values are clamped on save and again on restore: level and total at least 0, progress
        // between 0 and 1.
        player.getPersistentData().m_128405_("FFRPG_MasteryTrialSavedExperienceLevel", Math.max(0, player.f_36078_));
        player.getPersistentData().m_128350_("FFRPG_MasteryTrialSavedExperienceProgress", Mth.m_14036_(player.f_36080_, 0.0F, 1.0F));
        player.getPersistentData().m_128405_("FFRPG_MasteryTrialSavedTotalExperience", Math.max(0, player.f_36079_));
    }

    private static void restoreMasteryTrialExperienceState(ServerPlayer player) {
        if (player == null || !player.getPersistentData().m_128471_("FFRPG_MasteryTrialSavedExperienceState")) return;
        player.f_36078_ = Math.max(0, player.getPersistentData().m_128451_("FFRPG_MasteryTrialSavedExperienceLevel"));
        player.f_36080_ = Mth.m_14036_(player.getPersistentData().m_128457_("FFRPG_MasteryTrialSavedExperienceProgress"), 0.0F, 1.0F);
        player.f_36079_ = Math.max(0, player.getPersistentData().m_128451_("FFRPG_MasteryTrialSavedTotalExperience"));
        // The fields are set directly, so the client is sent the new experience explicitly.
        player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(player.f_36080_, player.f_36079_, player.f_36078_));
        clearMasteryTrialExperienceState(player);
    }

    private static void clearMasteryTrialExperienceState(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedExperienceState");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedExperienceLevel");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedExperienceProgress");
        player.getPersistentData().m_128473_("FFRPG_MasteryTrialSavedTotalExperience");
    }

    // Builds a closed box arena (floor at y=99, ceiling at y=108) with a cross of quartz on the floor
    private static void prepareMasteryTrialArena(ServerLevel level, int centerX, int centerZ) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState white = Blocks.f_50542_.m_49966_();
        BlockState quartz = Blocks.f_50333_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        // With r=18 the box is 37 by 37 outside, with 8 air layers from y=100 to y=107. Floor
        // blocks with |x|<=2 or |z|<=2 form a cross 5 blocks wide. Flag 2 sends each change to
        // clients.
        int r = 18;
        for (int y = 99; y <= 108; y++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    boolean floor = y == 99;
                    boolean ceiling = y == 108;
                    boolean wall = x == -r || x == r || z == -r || z == r;
                    if (floor || ceiling || wall) {
                        level.m_7731_(pos.m_122178_(centerX + x, y, centerZ + z), floor && (Math.abs(x) <= 2 || Math.abs(z) <= 2) ? quartz : white, 2);
                    } else {
                        level.m_7731_(pos.m_122178_(centerX + x, y, centerZ + z), air, 2);
                    }
                }
            }
        }
        // Sets the landing column once more: solid floor under the player and two air blocks above
        // it for the player's height.
        level.m_7731_(pos.m_122178_(centerX, 99, centerZ), Blocks.f_50333_.m_49966_(), 2);
        level.m_7731_(pos.m_122178_(centerX, 100, centerZ), air, 2);
        level.m_7731_(pos.m_122178_(centerX, 101, centerZ), air, 2);
    }

    // Spawns normal mobs on an inner ring and elites on an outer ring around the arena center
    private static void spawnMasteryTrialEncounter(ServerLevel level, String classId, int type, ServerPlayer owner, int centerX, int centerZ) {
        // Removes this owner's earlier mobs first, so entering again does not stack encounters.
        cleanupMasteryTrialArenaMobs(level, owner);
        if ("saint_knight".equals(classId)) ensureTrialSupportAllies(level, owner);
        int killGoal = PlayerClassData.masteryTrialKillGoal(classId, type);
        int eliteGoal = PlayerClassData.masteryTrialEliteGoal(classId, type);
        // Normal mobs cover the kill goal plus one minus the elites, at least 2; e.g. killGoal 10
        // and eliteGoal 3 give 8. A kill goal of 0 or less always gives 2.
        int normalCount = Math.max(2, (killGoal + 1) - eliteGoal);
        if (killGoal <= 0) normalCount = 2;
        for (int i = 0; i < normalCount; i++) {
            // Normal mobs are evenly spaced on a ring of radius 9.
            double angle = Math.PI * 2.0D * i / Math.max(1, normalCount);
            spawnTrialMob(level, EntityType.f_20501_, centerX + Math.cos(angle) * 9.0D, 100.0D, centerZ + Math.sin(angle) * 9.0D, false, owner);
        }
        for (int i = 0; i < eliteGoal; i++) {
            // Elites sit on a ring of radius 12, turned a quarter turn from the normal ring,
            // inside the walls at 18. An eliteGoal of 0 spawns none.
            double angle = Math.PI / 2.0D + Math.PI * 2.0D * i / Math.max(1, eliteGoal);
            spawnTrialMob(level, EntityType.f_20518_, centerX + Math.cos(angle) * 12.0D, 100.0D, centerZ + Math.sin(angle) * 12.0D, false, owner);
        }
    }

    private static void cleanupMasteryTrialArenaMobs(ServerLevel level, ServerPlayer owner) {
        if (level == null) return;
        // Without an owner, the box is centered on 0, 0.
        int centerX = owner == null ? 0 : trialCenterX(owner);
        int centerZ = owner == null ? 0 : trialCenterZ(owner);
        AABB arena = trialArenaBox(centerX, centerZ, 6);
        // Players are never removed; other entities are discarded only when ownedTrialMob accepts
        // them for this owner.
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, arena, e -> !(e instanceof Player))) {
            if (ownedTrialMob(entity, owner)) entity.m_146870_();
        }
    }

    private static int countMasteryTrialMobs(ServerLevel level, ServerPlayer owner, boolean fillerOnly) {
        int centerX = trialCenterX(owner);
        int centerZ = trialCenterZ(owner);
        AABB arena = trialArenaBox(centerX, centerZ, 6);
        // With fillerOnly set, only mobs tagged FFRPG_TrialFillerMob are counted.
        return level.m_6443_(LivingEntity.class, arena, e -> !(e instanceof Player)
            && ownedTrialMob(e, owner)
            && (!fillerOnly || e.getPersistentData().m_128471_("FFRPG_TrialFillerMob"))
        ).size();
    }

    private static void clearMasteryTrialFillerMobs(ServerLevel level, ServerPlayer owner) {
        int centerX = trialCenterX(owner);
        int centerZ = trialCenterZ(owner);
        AABB arena = trialArenaBox(centerX, centerZ, 6);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, arena, e -> !(e instanceof Player))) {
            if (ownedTrialMob(entity, owner) && entity.getPersistentData().m_128471_("FFRPG_TrialFillerMob")) entity.m_146870_();
        }
    }

    private static boolean trialSupportAlly(LivingEntity entity, ServerPlayer owner) {
        return entity != null && entity.getPersistentData().m_128471_("FFRPG_TrialSupportAlly") && ownedTrialMob(entity, owner);
    }

    private static int countTrialSupportAllies(ServerLevel level, ServerPlayer owner) {
        int centerX = trialCenterX(owner);
        int centerZ = trialCenterZ(owner);
        AABB arena = trialArenaBox(centerX, centerZ, 6);
        // Dead allies are not counted.
        return level.m_6443_(LivingEntity.class, arena, e -> trialSupportAlly(e, owner) && e.m_6084_()).size();
    }
}
