/*
 * Registers two command trees, ffrpg_debug and ffrpg, that edit the executing player's RPG class
 * data directly and then push it to that player's client. Each handler reads the player's
 * PlayerClassData, changes it through setters or helpers, re-applies class attribute modifiers
 * where stats change, and ends with sync so the client copy matches the server copy. The ffrpg
 * trial branch chains prepareTrial, clearTrialCompletionForRetry and openTrial to place a player
 * at a trial's entry requirements and then open its gate. Handlers return 1 on success and 0 when
 * a check fails, after reporting the reason to the source.
 */
package net.dorvavan.ffrpg.common;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.dorvavan.ffrpg.common.classsystem.ClassAttributeHandler;
import net.dorvavan.ffrpg.common.classsystem.PlayerClassData;
import net.dorvavan.ffrpg.common.classsystem.RPGClassDefinition;
import net.dorvavan.ffrpg.common.classsystem.RPGClasses;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.dorvavan.ffrpg.common.network.S2CSyncPlayerDataPacket;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds only static handlers and helpers; register is the event-bus entry point, and the private
 * constructor at the end keeps the class from being instantiated.
 */
public final class DebugCommands {

    /**
     * Builds both trees in one pass. Every handler takes its player from the command source itself
     * rather than from an argument. Several literals are aliases: corebound and dragonclass both
     * call setClass with the same id and differ only in the message, corebreach3d and
     * continuitybreach3d run the same preview, and under sinned the previewdeath and
     * preview_execution literals both reach debugPreviewSinnedExecution. The sinned death and
     * preview commands pass "sentence" when no ordeal word is given.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Both roots pass the same requirement predicate with level 2, so every subcommand below
        // inherits that gate.
        event.getDispatcher().register(Commands.m_82127_("ffrpg_debug")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82127_("class")
                .then(Commands.m_82129_("class", StringArgumentType.word())
                    .executes(context -> {
                        ServerPlayer player = context.getSource().m_81375_();
                        // The id is checked exactly as typed; prepareTrial lowercases its class
                        // name first, but this path does not.
                        String id = StringArgumentType.getString(context, "class");
                        if (!RPGClasses.exists(id)) {
                            context.getSource().m_81352_(Component.m_237113_("Unknown class: " + id));
                            return 0;
                        }
                        PlayerClassData data = PlayerClassData.get(player);
                        data.debugSetClass(id);
                        // Switching to cardsharp resets both the stored table and the runtime
                        // state, the same pair of calls used by resetcardsharp, prepareTrial and
                        // setClass.
                        if ("cardsharp".equals(id)) {
                            data.resetCardsharpTable();
                            PlayerClassData.resetCardsharpRuntime(player);
                        }
                        // All three ultimate timers are zeroed, so the new class starts without a
                        // cooldown or a running ultimate carried over from the previous class.
                        data.setUltimateCooldownUntil(0L);
                        data.setUltimateActiveUntil(0L);
                        data.setTitanUltimateUntil(0L);
                        // Attributes are re-applied before sync, so the new class's modifiers are
                        // already in place when the client receives the data.
                        ClassAttributeHandler.apply(player);
                        sync(player);
                        ok(context.getSource(), "Class set to " + id);
                        return 1;
                    })))
            .then(Commands.m_82127_("clearclass")
                .executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    // The stored class and the player's class modifiers are cleared by two
                    // separate calls. Dropping either one would leave the data and the live
                    // modifiers out of step.
                    PlayerClassData.get(player).clearClass();
                    ClassAttributeHandler.clearClassModifiers(player);
                    sync(player);
                    ok(context.getSource(), "Class cleared");
                    return 1;
                }))
            .then(Commands.m_82127_("unlockcorebound")
                .executes(context -> grantCorebound(context.getSource().m_81375_())))
            .then(Commands.m_82127_("corebound")
                .executes(context -> setClass(context.getSource().m_81375_(), "dragon_class_interface", "Corebound access granted and activated")))
            .then(Commands.m_82127_("dragonclass")
                .executes(context -> setClass(context.getSource().m_81375_(), "dragon_class_interface", "Dragon-Class Interface activated")))
            .then(Commands.m_82127_("corebreach3d")
                .executes(context -> previewCoreBreach3d(context.getSource().m_81375_())))
            .then(Commands.m_82127_("continuitybreach3d")
                .executes(context -> previewCoreBreach3d(context.getSource().m_81375_())))
            .then(Commands.m_82127_("readyult")
                .executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    PlayerClassData data = PlayerClassData.get(player);
                    // Only the three timers are zeroed here. Unlike the class command, attributes
                    // are not re-applied because the class itself does not change.
                    data.setUltimateCooldownUntil(0L);
                    data.setUltimateActiveUntil(0L);
                    data.setTitanUltimateUntil(0L);
                    sync(player);
                    ok(context.getSource(), "Ultimate readied");
                    return 1;
                }))
            .then(Commands.m_82127_("resetult")
                .executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    PlayerClassData data = PlayerClassData.get(player);
                    // A missing definition, for example when no class is selected, falls back to a
                    // fixed 18_000-tick cooldown.
                    RPGClassDefinition definition = RPGClasses.get(data.classId());
                    long cooldown = definition == null ? 18_000L : definition.ultimateCooldownTicks();
                    // This starts a full cooldown rather than clearing one. For example, with now
                    // at 1000 and a definition cooldown of 18000, the ultimate becomes ready at
                    // 19000.
                    data.setUltimateCooldownUntil(player.m_9236_().m_46467_() + cooldown);
                    data.setUltimateActiveUntil(0L);
                    data.setTitanUltimateUntil(0L);
                    sync(player);
                    ok(context.getSource(), "Ultimate cooldown reset");
                    return 1;
                }))
            .then(Commands.m_82127_("exp")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0))
                    .executes(context -> setInt(context.getSource().m_81375_(), "Field Study EXP", IntegerArgumentType.getInteger(context, "amount"), 0))))
            .then(Commands.m_82127_("mastery")
                .then(Commands.m_82129_("rank", IntegerArgumentType.integer(0))
                    .executes(context -> setInt(context.getSource().m_81375_(), "Mastery", IntegerArgumentType.getInteger(context, "rank"), 1))))
            .then(Commands.m_82127_("masteryscore")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100000))
                    .executes(context -> setInt(context.getSource().m_81375_(), "Mastery Score", IntegerArgumentType.getInteger(context, "amount"), 10))))
            .then(Commands.m_82127_("masteryfeat")
                .then(Commands.m_82129_("bit", IntegerArgumentType.integer(0, 14))
                    .executes(context -> {
                        ServerPlayer player = context.getSource().m_81375_();
                        PlayerClassData data = PlayerClassData.get(player);
                        // Brigadier limits the bit to 0..14, the same fifteen bits that
                        // unlockskill sets at once with 0x7fff.
                        int bit = IntegerArgumentType.getInteger(context, "bit");
                        data.grantMasteryFeat(bit);
                        sync(player);
                        ok(context.getSource(), "Granted mastery feat bit " + bit);
                        return 1;
                    })))
            .then(Commands.m_82127_("masteryobjective")
                .then(Commands.m_82129_("objective", IntegerArgumentType.integer(0, 5))
                    .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 9999))
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            PlayerClassData data = PlayerClassData.get(player);
                            // The objective argument is limited to 0..5, the same six slots that
                            // addProof and resolveObjectiveName use.
                            int objective = IntegerArgumentType.getInteger(context, "objective");
                            int amount = IntegerArgumentType.getInteger(context, "amount");
                            data.addMasteryObjective(objective, amount);
                            sync(player);
                            ok(context.getSource(), "Added mastery objective " + PlayerClassData.masteryObjectiveLabel(objective) + " +" + amount);
                            return 1;
                        }))))
            .then(Commands.m_82127_("proof")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 9999))
                    .executes(context -> addProof(context.getSource().m_81375_(), context.getSource(), -1, IntegerArgumentType.getInteger(context, "amount"))))
                .then(Commands.m_82129_("objective", StringArgumentType.word())
                    .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 9999))
                        .executes(context -> addProof(
                            context.getSource().m_81375_(),
                            context.getSource(),
                            resolveObjectiveName(StringArgumentType.getString(context, "objective")),
                            IntegerArgumentType.getInteger(context, "amount"))))))
            .then(Commands.m_82127_("masterytrial")
                .then(Commands.m_82129_("type", IntegerArgumentType.integer(0, 2))
                    .executes(context -> {
                        ServerPlayer player = context.getSource().m_81375_();
                        PlayerClassData data = PlayerClassData.get(player);
                        int type = IntegerArgumentType.getInteger(context, "type");
                        // Choosing the none type clears the trial data first and then returns the
                        // player, the same order leaveTrial uses.
                        if (type == PlayerClassData.MASTERY_TRIAL_NONE) {
                            data.clearMasteryTrial();
                            ServerEvents.returnFromMasteryTrial(player, data, false, "Mastery trial cleared. Returning to previous location.");
                            sync(player);
                            ok(context.getSource(), "Mastery trial cleared");
                            return 1;
                        }
                        // This path checks only the data-side block reason. Unlike openTrial, it
                        // skips ServerEvents.masteryTrialServerStartBlockReason.
                        long now = player.m_9236_().m_46467_();
                        // An empty reason means the start is allowed; any other text is shown to
                        // the user after "Gate sealed:".
                        String block = data.startMasteryTrialBlockReason(type, now);
                        if (!block.isEmpty()) {
                            context.getSource().m_81352_(Component.m_237113_("Gate sealed: " + block));
                            return 0;
                        }
                        // The data is synced only after the gate actually begins, so a failed
                        // start sends nothing to the client.
                        if (!ServerEvents.beginMasteryTrial(player, data, type, now)) {
                            context.getSource().m_81352_(Component.m_237113_("Gate sealed: Trial dimension unavailable."));
                            return 0;
                        }
                        sync(player);
                        ok(context.getSource(), "Started " + PlayerClassData.masteryTrialName(type) + ": " + PlayerClassData.masteryTrialRuleLine(data.classId(), type));
                        return 1;
                    })))
            .then(Commands.m_82127_("masterytrialkill")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 999))
                    .executes(context -> {
                        ServerPlayer player = context.getSource().m_81375_();
                        PlayerClassData data = PlayerClassData.get(player);
                        int amount = IntegerArgumentType.getInteger(context, "amount");
                        // Kills are recorded one call at a time, so recordMasteryTrialKill runs
                        // amount times. An amount of 0 records nothing but still syncs and prints
                        // the progress line.
                        for (int i = 0; i < amount; i++) {
                            data.recordMasteryTrialKill(false);
                        }
                        sync(player);
                        ok(context.getSource(), "Added trial kills +" + amount + ". " + data.masteryTrialProgressLine());
                        return 1;
                    })))
            .then(Commands.m_82127_("masterytrialelite")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 999))
                    .executes(context -> {
                        ServerPlayer player = context.getSource().m_81375_();
                        PlayerClassData data = PlayerClassData.get(player);
                        int amount = IntegerArgumentType.getInteger(context, "amount");
                        // This loop is the same as in masterytrialkill, except that it passes true
                        // to each call.
                        for (int i = 0; i < amount; i++) {
                            data.recordMasteryTrialKill(true);
                        }
                        sync(player);
                        ok(context.getSource(), "Added trial elite/boss kills +" + amount + ". " + data.masteryTrialProgressLine());
                        return 1;
                    })))
            .then(Commands.m_82127_("skillpoints")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0))
                    .executes(context -> setInt(context.getSource().m_81375_(), "Skill Points", IntegerArgumentType.getInteger(context, "amount"), 2))))
            .then(Commands.m_82127_("attrpoints")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0))
                    .executes(context -> setInt(context.getSource().m_81375_(), "Attribute Points", IntegerArgumentType.getInteger(context, "amount"), 3))))
            .then(Commands.m_82127_("rebirths")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0))
                    .executes(context -> setInt(context.getSource().m_81375_(), "Rebirths", IntegerArgumentType.getInteger(context, "amount"), 4))))
            .then(Commands.m_82127_("rebirth")
                .executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    PlayerClassData data = PlayerClassData.get(player);
                    // rebirthClass returns false when the rebirth is refused, and leaves the
                    // reason to rebirthBlockReason, which is shown to the user.
                    if (!data.rebirthClass()) {
                        context.getSource().m_81352_(Component.m_237113_("Rebirth sealed: " + data.rebirthBlockReason()));
                        return 0;
                    }
                    // Attributes are re-applied first, so the player call on the next line sees
                    // the modifiers that follow the rebirth.
                    ClassAttributeHandler.apply(player);
                    player.m_21153_(player.m_21233_());
                    sync(player);
                    ok(context.getSource(), "Rebirth complete. Rebirths: " + data.rebirths());
                    return 1;
                }))
            .then(Commands.m_82127_("limitbreak")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0))
                    .executes(context -> setInt(context.getSource().m_81375_(), "Limit Break", IntegerArgumentType.getInteger(context, "amount"), 5))))
            .then(Commands.m_82127_("resolve")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100))
                    .executes(context -> setInt(context.getSource().m_81375_(), "Resolve", IntegerArgumentType.getInteger(context, "amount"), 6))))
            .then(Commands.m_82127_("resetcardsharp")
                .executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    PlayerClassData data = PlayerClassData.get(player);
                    // Resets both the stored table and the runtime state without changing the
                    // player's class.
                    data.resetCardsharpTable();
                    PlayerClassData.resetCardsharpRuntime(player);
                    sync(player);
                    ok(context.getSource(), "Cardsharp table reset to ruleset 64");
                    return 1;
                }))
            .then(Commands.m_82127_("hand")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 5))
                    .executes(context -> setInt(context.getSource().m_81375_(), "Cardsharp Hand", IntegerArgumentType.getInteger(context, "amount"), 7))))
            .then(Commands.m_82127_("chaos")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 175))
                    .executes(context -> setInt(context.getSource().m_81375_(), "Core Chaos", IntegerArgumentType.getInteger(context, "amount"), 8))))
            .then(Commands.m_82127_("containment")
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 120))
                    .executes(context -> setInt(context.getSource().m_81375_(), "Core Containment", IntegerArgumentType.getInteger(context, "amount"), 9))))
            .then(Commands.m_82127_("unlockskill")
                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                    .executes(context -> {
                        ServerPlayer player = context.getSource().m_81375_();
                        int index = IntegerArgumentType.getInteger(context, "index");
                        PlayerClassData data = PlayerClassData.get(player);
                        // These lower bounds are raised with Math.max, so higher existing values
                        // are kept. They stay raised even when the unlock below fails.
                        data.setClassSkillPoints(Math.max(data.classSkillPoints(), 99));
                        data.setClassMasteryRank(Math.max(data.classMasteryRank(), 7));
                        data.setMasteryScore(Math.max(data.masteryScore(), PlayerClassData.masteryScoreRequirement(7)));
                        // 0x7fff sets feat bits 0 through 14, the full range the masteryfeat
                        // command accepts.
                        data.setMasteryFeatMask(data.masteryFeatMask() | 0x7fff);
                        // The index is not checked against the class's skill list here;
                        // unlockSkill's result alone decides between success and the error. sync
                        // runs either way, so the raised values reach the client.
                        boolean unlocked = data.unlockSkill(data.classId(), index);
                        sync(player);
                        if (unlocked) {
                            ok(context.getSource(), "Unlocked skill index " + index);
                        } else {
                            context.getSource().m_81352_(Component.m_237113_("Could not unlock skill index " + index));
                        }
                        return unlocked ? 1 : 0;
                    })))
            .then(Commands.m_82127_("attr")
                .then(Commands.m_82129_("attribute", StringArgumentType.word())
                    .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, 10))
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            String attr = StringArgumentType.getString(context, "attribute");
                            int level = IntegerArgumentType.getInteger(context, "level");
                            PlayerClassData data = PlayerClassData.get(player);
                            // The attribute name is validated before anything is written. The
                            // level is already limited to 0..10 by the argument type.
                            if (!PlayerClassData.isValidAttribute(attr)) {
                                context.getSource().m_81352_(Component.m_237113_("Unknown attribute: " + attr));
                                return 0;
                            }
                            data.setAttributeLevel(attr, level);
                            ClassAttributeHandler.apply(player);
                            sync(player);
                            ok(context.getSource(), "Attribute " + attr + " set to " + level);
                            return 1;
                        }))))
            .then(Commands.m_82127_("sinned")
                .then(Commands.m_82127_("death")
                    .executes(context -> ServerEvents.debugTriggerSinnedExecution(context.getSource().m_81375_(), "sentence"))
                    .then(Commands.m_82129_("ordeal", StringArgumentType.word())
                        .executes(context -> ServerEvents.debugTriggerSinnedExecution(context.getSource().m_81375_(), StringArgumentType.getString(context, "ordeal")))))
                .then(Commands.m_82127_("previewdeath")
                    .executes(context -> ServerEvents.debugPreviewSinnedExecution(context.getSource().m_81375_(), "sentence"))
                    .then(Commands.m_82129_("ordeal", StringArgumentType.word())
                        .executes(context -> ServerEvents.debugPreviewSinnedExecution(context.getSource().m_81375_(), StringArgumentType.getString(context, "ordeal")))))
                .then(Commands.m_82127_("preview_execution")
                    .executes(context -> ServerEvents.debugPreviewSinnedExecution(context.getSource().m_81375_(), "sentence"))
                    .then(Commands.m_82129_("ordeal", StringArgumentType.word())
                        .executes(context -> ServerEvents.debugPreviewSinnedExecution(context.getSource().m_81375_(), StringArgumentType.getString(context, "ordeal")))))
                .then(Commands.m_82127_("preview_deathscreen")
                    .executes(context -> ServerEvents.debugPreviewSinnedDeathScreen(context.getSource().m_81375_(), "sentence"))
                    .then(Commands.m_82129_("ordeal", StringArgumentType.word())
                        .executes(context -> ServerEvents.debugPreviewSinnedDeathScreen(context.getSource().m_81375_(), StringArgumentType.getString(context, "ordeal")))))
                .then(Commands.m_82127_("ordeal")
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(context -> forceSinnedOrdeal(context.getSource().m_81375_(), StringArgumentType.getString(context, "name")))))
                .then(Commands.m_82127_("clear")
                    .executes(context -> {
                        ServerPlayer player = context.getSource().m_81375_();
                        PlayerClassData data = PlayerClassData.get(player);
                        // The active ordeal and its end time are both reset, and the guilt and
                        // stains values stay as they are.
                        data.setSinnedActiveOrdeal("");
                        data.setSinnedOrdealUntil(0L);
                        sync(player);
                        ok(context.getSource(), "Sinned ordeal cleared");
                        return 1;
                    }))
                .then(Commands.m_82127_("guilt")
                    .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 1000))
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            PlayerClassData data = PlayerClassData.get(player);
                            // The value is limited to 0..1000 by the argument; the stains command
                            // below uses 0..3.
                            data.setSinnedGuilt(IntegerArgumentType.getInteger(context, "amount"));
                            sync(player);
                            ok(context.getSource(), "Sinned guilt set");
                            return 1;
                        })))
                .then(Commands.m_82127_("stains")
                    .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 3))
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            PlayerClassData data = PlayerClassData.get(player);
                            data.setSinnedStains(IntegerArgumentType.getInteger(context, "amount"));
                            sync(player);
                            ok(context.getSource(), "Sinned stains set");
                            return 1;
                        }))))
            .then(Commands.m_82127_("sync")
                .executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    // Re-applies attributes as well as sending data, so it also rebuilds the
                    // player's modifiers from the stored state.
                    ClassAttributeHandler.apply(player);
                    sync(player);
                    ok(context.getSource(), "Synced RPG data");
                    return 1;
                }))
        );

        // Trial commands: class and apex open a gate using the player's current data, while test,
        // retry and prepare first stage the data through prepareTrial, optionally switching to a
        // named class.
        event.getDispatcher().register(Commands.m_82127_("ffrpg")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82127_("trial")
                .then(Commands.m_82127_("class")
                    .executes(context -> openTrial(context.getSource().m_81375_(), context.getSource(), PlayerClassData.MASTERY_TRIAL_CLASS)))
                .then(Commands.m_82127_("apex")
                    .executes(context -> openTrial(context.getSource().m_81375_(), context.getSource(), PlayerClassData.MASTERY_TRIAL_APEX)))
                .then(Commands.m_82127_("test")
                    .then(Commands.m_82127_("class")
                        .executes(context -> testTrial(context.getSource().m_81375_(), context.getSource(), 1, null))
                        .then(Commands.m_82129_("class", StringArgumentType.word())
                            .executes(context -> testTrial(context.getSource().m_81375_(), context.getSource(), PlayerClassData.MASTERY_TRIAL_CLASS, StringArgumentType.getString(context, "class")))))
                    .then(Commands.m_82127_("apex")
                        .executes(context -> testTrial(context.getSource().m_81375_(), context.getSource(), 2, null))
                        .then(Commands.m_82129_("class", StringArgumentType.word())
                            .executes(context -> testTrial(context.getSource().m_81375_(), context.getSource(), PlayerClassData.MASTERY_TRIAL_APEX, StringArgumentType.getString(context, "class"))))))
                .then(Commands.m_82127_("retry")
                    .then(Commands.m_82127_("class")
                        .executes(context -> retryTrial(context.getSource().m_81375_(), context.getSource(), 1, null))
                        .then(Commands.m_82129_("class", StringArgumentType.word())
                            .executes(context -> retryTrial(context.getSource().m_81375_(), context.getSource(), PlayerClassData.MASTERY_TRIAL_CLASS, StringArgumentType.getString(context, "class")))))
                    .then(Commands.m_82127_("apex")
                        .executes(context -> retryTrial(context.getSource().m_81375_(), context.getSource(), 2, null))
                        .then(Commands.m_82129_("class", StringArgumentType.word())
                            .executes(context -> retryTrial(context.getSource().m_81375_(), context.getSource(), PlayerClassData.MASTERY_TRIAL_APEX, StringArgumentType.getString(context, "class"))))))
                .then(Commands.m_82127_("prepare")
                    .then(Commands.m_82127_("class")
                        .executes(context -> prepareTrial(context.getSource().m_81375_(), context.getSource(), 1, null))
                        .then(Commands.m_82129_("class", StringArgumentType.word())
                            .executes(context -> prepareTrial(context.getSource().m_81375_(), context.getSource(), PlayerClassData.MASTERY_TRIAL_CLASS, StringArgumentType.getString(context, "class")))))
                    .then(Commands.m_82127_("apex")
                        .executes(context -> prepareTrial(context.getSource().m_81375_(), context.getSource(), 2, null))
                        .then(Commands.m_82129_("class", StringArgumentType.word())
                            .executes(context -> prepareTrial(context.getSource().m_81375_(), context.getSource(), PlayerClassData.MASTERY_TRIAL_APEX, StringArgumentType.getString(context, "class"))))))
                .then(Commands.m_82127_("status")
                    .executes(context -> trialStatus(context.getSource().m_81375_(), context.getSource())))
                .then(Commands.m_82127_("leave")
                    .executes(context -> leaveTrial(context.getSource().m_81375_(), context.getSource()))))
        );
    }

    /**
     * Runs three checks in order: the server-side block reason, then the data-side block reason,
     * then the attempt to begin. The first failure reports "Gate sealed:" with its reason and
     * returns 0. Data is synced only after beginMasteryTrial succeeds.
     */
    private static int openTrial(ServerPlayer player, CommandSourceStack source, int type) {
        PlayerClassData data = PlayerClassData.get(player);
        long now = player.m_9236_().m_46467_();
        String serverBlock = ServerEvents.masteryTrialServerStartBlockReason(player, type);
        if (!serverBlock.isEmpty()) {
            source.m_81352_(Component.m_237113_("Gate sealed: " + serverBlock));
            return 0;
        }
        String block = data.startMasteryTrialBlockReason(type, now);
        if (!block.isEmpty()) {
            source.m_81352_(Component.m_237113_("Gate sealed: " + block));
            return 0;
        }
        if (!ServerEvents.beginMasteryTrial(player, data, type, now)) {
            source.m_81352_(Component.m_237113_("Gate sealed: Trial gate could not open."));
            return 0;
        }
        sync(player);
        ok(source, "Opening " + PlayerClassData.masteryTrialName(type) + ".");
        return 1;
    }

    /**
     * Places the player at a trial's entry state. A given class name is lowercased, checked and
     * applied. If no name is given and the player has no class, knight is used; otherwise the
     * current class is kept.
     */
    private static int prepareTrial(ServerPlayer player, CommandSourceStack source, int type, String requestedClass) {
        PlayerClassData data = PlayerClassData.get(player);
        if (requestedClass != null && !requestedClass.isBlank()) {
            String id = requestedClass.toLowerCase(java.util.Locale.ROOT);
            if (!RPGClasses.exists(id)) {
                source.m_81352_(Component.m_237113_("Unknown class: " + requestedClass));
                return 0;
            }
            data.debugSetClass(id);
            if ("cardsharp".equals(id)) {
                data.resetCardsharpTable();
                PlayerClassData.resetCardsharpRuntime(player);
            }
        } else if (!data.hasClass()) {
            // Only runs when no class name was given and the player has no class yet, so classId
            // below always refers to a class that has been set.
            data.debugSetClass("knight");
        }

        String classId = data.classId();
        // The class trial requires rank 4 and the apex trial requires rank 7. For the class trial,
        // the target rank is one below the requirement unless the player is already higher. For
        // example, rank 1 becomes 3 and rank 5 stays 5. The apex trial targets 7.
        int requiredRank = type == PlayerClassData.MASTERY_TRIAL_APEX ? 7 : 4;
        int targetRank = type == PlayerClassData.MASTERY_TRIAL_APEX
            ? 7
            : Math.max(data.classMasteryRank(), requiredRank - 1);
        // Skills are unlocked at max rank, then the rank is lowered to the trial's entry rank
        int featsBefore = data.masteryFeatMask();
        // Skill points are raised to at least 99 before unlocking, the same floor the unlockskill
        // command uses.
        data.setClassMasteryRank(7);
        data.setClassSkillPoints(Math.max(data.classSkillPoints(), 99));
        unlockSkillsForTrial(data, type);
        // The temporary rank 7 implied the apex mastery and class trial feats (bits 12, 13); drop them again
        data.setMasteryFeatMask(data.masteryFeatMask() & ~0x3000 | featsBefore & 0x3000);
        data.setClassMasteryRank(targetRank);
        int scoreReq = PlayerClassData.masteryScoreRequirement(requiredRank);
        // The score ends at least 80 above the requirement for the required rank, not the target
        // rank.
        data.setMasteryScore(Math.max(data.masteryScore(), scoreReq + 80));
        int primary = PlayerClassData.primaryMasteryObjectiveForClass(classId);
        int proofReq = PlayerClassData.masteryObjectiveRequirement(requiredRank);
        int primaryReq = PlayerClassData.masteryPrimaryObjectiveRequirement(requiredRank);
        // Objective 0 is raised by however much total proof is missing, then the class's primary
        // objective by its own shortfall. For example, proofReq 50 with a total of 30 adds 20 to
        // objective 0. If the primary is 0, its count already includes that addition.
        addObjectiveTo(data, 0, Math.max(0, proofReq - data.masteryObjectiveTotal()));
        addObjectiveTo(data, primary, Math.max(0, primaryReq - data.masteryObjectiveCount(primary)));

        // Bits 0–3 and bit 11 are set for both trial types. The apex trial also sets bits 12 and
        // 13, overriding what the restore at the earlier mask step put back.
        int mask = data.masteryFeatMask();
        mask |= 1;
        mask |= 2;
        mask |= 4;
        mask |= 8;
        mask |= 0x800;
        if (type == PlayerClassData.MASTERY_TRIAL_APEX) {
            mask |= 0x2000;
            mask |= 0x1000;
        }
        data.setMasteryFeatMask(mask);
        data.setUltimateCooldownUntil(0L);
        data.setUltimateActiveUntil(0L);
        data.setTitanUltimateUntil(0L);
        // Resolve is raised to at least 80, within the 0..100 range that the resolve command
        // allows.
        data.setResolve(Math.max(data.resolve(), 80));
        ClassAttributeHandler.apply(player);
        sync(player);
        // The message names the ffrpg trial subcommand that opens the staged trial.
        ok(source, "Prepared " + classId + " for " + PlayerClassData.masteryTrialName(type) + ". Use /ffrpg trial " + (type == PlayerClassData.MASTERY_TRIAL_APEX ? "apex" : "class") + ".");
        return 1;
    }

    /**
     * Does nothing, not even the 12-point floor, when the class has no definition or no skill
     * keys. The apex trial unlocks every key. The class trial unlocks the first
     * masterySkillUnlockRequirement(class, 4) keys, at least one and never more than the list
     * holds. Skills that are already unlocked are skipped.
     */
    private static void unlockSkillsForTrial(PlayerClassData data, int type) {
        RPGClassDefinition definition = RPGClasses.get(data.classId());
        if (definition == null || definition.skillKeys().isEmpty()) {
            return;
        }
        int needed = type == PlayerClassData.MASTERY_TRIAL_APEX
            ? definition.skillKeys().size()
            : Math.max(1, PlayerClassData.masterySkillUnlockRequirement(data.classId(), 4));
        for (int i = 0; i < needed && i < definition.skillKeys().size(); i++) {
            if (!data.isSkillUnlocked(data.classId(), i)) {
                data.unlockSkill(data.classId(), i);
            }
        }
        // After unlocking, at least 12 skill points are left, whatever the unlocks spent.
        data.setClassSkillPoints(Math.max(data.classSkillPoints(), 12));
    }

    private static void addObjectiveTo(PlayerClassData data, int objective, int amount) {
        // Shortfalls of zero or below are skipped, so prepareTrial never calls addMasteryObjective
        // with a non-positive amount.
        if (amount > 0) {
            data.addMasteryObjective(objective, amount);
        }
    }

    /**
     * Prepares the data, clears the completion flag for this trial type, then opens the gate. A
     * failed prepare returns its 0 before any flag is touched.
     */
    private static int testTrial(ServerPlayer player, CommandSourceStack source, int type, String requestedClass) {
        int prepared = prepareTrial(player, source, type, requestedClass);
        if (prepared <= 0) {
            return prepared;
        }
        clearTrialCompletionForRetry(PlayerClassData.get(player), type);
        return openTrial(player, source, type);
    }

    /**
     * Takes the same steps as testTrial. It only adds a confirmation message when the gate
     * actually opened.
     */
    private static int retryTrial(ServerPlayer player, CommandSourceStack source, int type, String requestedClass) {
        int prepared = prepareTrial(player, source, type, requestedClass);
        if (prepared <= 0) {
            return prepared;
        }
        PlayerClassData data = PlayerClassData.get(player);
        clearTrialCompletionForRetry(data, type);
        int opened = openTrial(player, source, type);
        if (opened > 0) {
            ok(source, "Retry mode cleared the completed " + PlayerClassData.masteryTrialName(type) + " flag for this test run.");
        }
        return opened;
    }

    /**
     * For a class trial, bit 13 is cleared. For an apex trial, bit 14 is cleared and bits 12 and
     * 13 are set, so the apex prerequisites stay in place. Any other type leaves the mask
     * unchanged. The active trial is cleared in every case where data is not null.
     */
    private static void clearTrialCompletionForRetry(PlayerClassData data, int type) {
        if (data == null) {
            return;
        }
        int mask = data.masteryFeatMask();
        if (type == PlayerClassData.MASTERY_TRIAL_CLASS) {
            mask &= ~0x2000;
        } else if (type == PlayerClassData.MASTERY_TRIAL_APEX) {
            mask &= ~0x4000;
            mask |= 0x2000;
            mask |= 0x1000;
        }
        data.setMasteryFeatMask(mask);
        data.clearMasteryTrial();
    }

    private static int trialStatus(ServerPlayer player, CommandSourceStack source) {
        PlayerClassData data = PlayerClassData.get(player);
        long now = player.m_9236_().m_46467_();
        // A pending gate, stored in the player's persistent data, is reported before any running
        // trial. A stored type of 0 means no gate is pending.
        int pending = player.getPersistentData().m_128451_("FFRPG_PendingMasteryTrialType");
        if (pending != 0) {
            long stableAt = player.getPersistentData().m_128454_("FFRPG_PendingMasteryTrialStableAt");
            long teleportAt = player.getPersistentData().m_128454_("FFRPG_PendingMasteryTrialTeleportAt");
            // The gate counts as bound once now reaches stableAt. Before that, the countdown runs
            // to stableAt; after it, the countdown runs to teleportAt.
            boolean bound = now >= stableAt;
            // Adding 19 before dividing by 20 rounds ticks up to whole seconds. For example, 21
            // ticks gives 2, 20 gives 1 and 0 gives 0. Times already in the past are clamped to 0.
            int left = (int) Math.max(0L, ((bound ? teleportAt : stableAt) - now + 19L) / 20L);
            ok(source, PlayerClassData.masteryTrialName(pending) + " gate " + (bound ? "bound, transfer in " : "forming, bind in ") + left + "s.");
            return 1;
        }
        // Reached only when no gate is pending; shows progress and the remaining seconds of the
        // running trial.
        if (data.masteryTrialType() != PlayerClassData.MASTERY_TRIAL_NONE) {
            ok(source, data.masteryTrialProgressLine() + " • " + data.masteryTrialSecondsLeft(now) + "s left.");
            return 1;
        }
        ok(source, "No trial gate or trial is active.");
        return 1;
    }

    private static int leaveTrial(ServerPlayer player, CommandSourceStack source) {
        PlayerClassData data = PlayerClassData.get(player);
        // The trial data is cleared before the return call, the same order the masterytrial
        // command uses for its none type.
        data.clearMasteryTrial();
        ServerEvents.returnFromMasteryTrial(player, data, false, "Trial ended. Returning to your previous location.");
        sync(player);
        ok(source, "Trial ended.");
        return 1;
    }

    private static int forceSinnedOrdeal(ServerPlayer player, String requested) {
        // A null request becomes an empty name, which falls to the default branch. The usage
        // message then prints the original request, so null appears as "null".
        String name = requested == null ? "" : requested.toLowerCase(java.util.Locale.ROOT);
        // Maps accepted aliases to the stored ordeal ids, and several spellings can share one id.
        // For example, kookoo, cuckoo and remembrance all become remembrance_main_8.
        String raw = switch (name) {
            case "kookoo", "cuckoo", "remembrance" -> "remembrance_main_8";
            case "lithony", "lithuania", "lithany", "litany" -> "litany";
            case "dozer" -> "dozer";
            case "rain", "sorrow" -> "sorrow";
            case "craven" -> "craven";
            case "fool" -> "fool";
            case "jealousy", "covet" -> "covet";
            case "witness" -> "witness_wjs";
            // An unknown name sends the usage list and yields an empty id, which makes the method
            // return 0 before any data is changed.
            default -> {
                player.m_213846_(Component.m_237113_("Unknown Sinned ordeal: " + requested + " | use remembrance, litany, dozer, sorrow, craven, fool, covet, witness"));
                yield "";
            }
        };
        if (raw.isEmpty()) {
            return 0;
        }

        PlayerClassData data = PlayerClassData.get(player);
        // Forcing an ordeal also forces the sinned class and raises guilt to at least 75, keeping
        // any higher value.
        data.debugSetClass("sinned");
        data.setSinnedGuilt(Math.max(data.sinnedGuilt(), 75));
        data.setSinnedActiveOrdeal(raw);
        long now = player.m_9236_().m_46467_();
        // The end time is now plus a duration chosen by prefix. For example, litany ends at now +
        // 182.
        data.setSinnedOrdealUntil(now + debugSinnedDuration(raw));
        // Only the covet ordeal gets its extra state initialised through ServerEvents.
        if (raw.startsWith("covet")) {
            ServerEvents.initCovetState(player, now);
        }
        // These persistent-data keys are overwritten with fresh counters, false flags and two
        // values taken from the player now, so state left by an earlier ordeal does not carry
        // over.
        player.getPersistentData().m_128356_("FFRPG_SinnedOrdealStart", now);
        player.getPersistentData().m_128405_("FFRPG_SinnedLitanyCheckedEye", 0);
        player.getPersistentData().m_128405_("FFRPG_SinnedCravenCount", 0);
        player.getPersistentData().m_128379_("FFRPG_SinnedWasCrouching", player.m_6047_());
        player.getPersistentData().m_128379_("FFRPG_SinnedFoolAttacked", false);
        player.getPersistentData().m_128379_("FFRPG_SinnedFoolGlanced", false);
        player.getPersistentData().m_128350_("FFRPG_SinnedFoolYaw", player.m_146908_());
        ClassAttributeHandler.apply(player);
        sync(player);
        player.m_213846_(Component.m_237113_("Forced Sinned ordeal: " + raw));
        return 1;
    }

    /**
     * Prefixes are tested in this order, and the first match returns. An id that matches none of
     * them gets 160 ticks.
     */
    private static long debugSinnedDuration(String raw) {
        if (raw.startsWith("remembrance")) {
            return debugSinnedRemembranceDuration(raw);
        }
        if (raw.startsWith("litany")) return 182L;
        if (raw.startsWith("sorrow")) return 170L;
        if (raw.startsWith("witness")) return 90L;
        if (raw.startsWith("craven")) return 330L;
        if (raw.startsWith("dozer")) return 90L;
        if (raw.startsWith("fool")) return 2400000L;
        if (raw.startsWith("covet")) return 620L;
        return 160L;
    }

    /**
     * Indexed by the remembrance target plus one, and read only by debugSinnedRemembranceDuration.
     */
    private static final float[] SINNED_REMEMBRANCE_CLICK_TICKS = new float[] {
        3.0F, 22.0F, 40.0F, 45.2F, 63.4F, 82.8F, 101.2F, 120.6F, 125.6F, 144.0F, 162.4F, 182.2F, 201.4F
    };
    /**
     * Added after the final click time and the 54-tick offset.
     */
    private static final long SINNED_REMEMBRANCE_FACE_HOLD_TICKS = 20L;

    /**
     * Reads the number after the last underscore as the target, defaulting to 8. For
     * remembrance_main_8: target 8, index 9, 144.0 + 54 = 198, plus 20 gives 218 ticks. A target
     * of 12 gives index 13, clamped to 12, for ceil(255.4) + 20 = 276.
     */
    private static long debugSinnedRemembranceDuration(String raw) {
        int target = 8;
        int idx = raw.lastIndexOf('_');
        if (idx >= 0 && idx + 1 < raw.length()) {
            try {
                // The target is clamped to 3..12. Text after the last underscore that does not
                // parse as an integer keeps the default 8.
                target = Math.max(3, Math.min(12, Integer.parseInt(raw.substring(idx + 1))));
            } catch (Exception ignored) {}
        }
        // The index is clamped to the table's bounds. A target of 3 gives index 4 and 63.4 ticks,
        // so 118 + 20 = 138.
        int finalClick = Math.max(0, Math.min(SINNED_REMEMBRANCE_CLICK_TICKS.length - 1, target + 1));
        return (long) Math.ceil(54.0F + SINNED_REMEMBRANCE_CLICK_TICKS[finalClick]) + SINNED_REMEMBRANCE_FACE_HOLD_TICKS;
    }

    /**
     * Takes -1 from the bare proof amount form or from primary and classproof, and -2 from an
     * unknown name. Any class is required first.
     */
    private static int addProof(ServerPlayer player, CommandSourceStack source, int objective, int amount) {
        PlayerClassData data = PlayerClassData.get(player);
        if (!data.hasClass()) {
            source.m_81352_(Component.m_237113_("Select a class first before granting proof."));
            return 0;
        }
        if (objective == -2) {
            source.m_81352_(Component.m_237113_("Unknown proof objective. Use primary, combat, defense, support, class, elite, or ultimate."));
            return 0;
        }
        int target = objective;
        // -1 and any value outside 0..5 select the class's primary objective. If that is also out
        // of range, objective 0 is used.
        if (target < 0 || target >= 6) {
            target = PlayerClassData.primaryMasteryObjectiveForClass(data.classId());
        }
        if (target < 0 || target >= 6) {
            target = 0;
        }
        data.addMasteryObjective(target, amount);
        sync(player);
        // The reported total is read after the addition, so it includes this amount.
        ok(source, "Added proof to " + PlayerClassData.masteryObjectiveLabel(target) + " +" + amount + " (total proof " + data.masteryObjectiveTotal() + ")");
        return 1;
    }

    // -1 selects the class's primary objective, -2 marks an unknown name
    private static int resolveObjectiveName(String name) {
        // Names are matched case-insensitively. A null or empty name selects the primary
        // objective, the same as the primary keyword.
        if (name == null || name.isEmpty()) return -1;
        return switch (name.toLowerCase(java.util.Locale.ROOT)) {
            case "combat", "damage" -> 0;
            case "defense", "guard", "tank" -> 1;
            case "support", "heal", "healing" -> 2;
            case "class", "mechanic", "identity" -> 3;
            case "elite", "boss", "eliteboss", "elite_boss" -> 4;
            case "ultimate", "ult", "ults" -> 5;
            case "primary", "classproof" -> -1;
            default -> -2;
        };
    }

    private static int grantCorebound(ServerPlayer player) {
        // Only grants access: the class, attributes and ultimate timers are left unchanged.
        PlayerClassData data = PlayerClassData.get(player);
        data.grantDragonClassAccess();
        sync(player);
        player.m_213846_(Component.m_237113_("Corebound access granted"));
        return 1;
    }

    /**
     * For the dragon class, access is granted before the class is set. Cardsharp gets the same
     * table reset as the class command.
     */
    private static int setClass(ServerPlayer player, String classId, String message) {
        PlayerClassData data = PlayerClassData.get(player);
        if ("dragon_class_interface".equals(classId)) {
            data.grantDragonClassAccess();
        }
        data.debugSetClass(classId);
        if ("cardsharp".equals(classId)) {
            data.resetCardsharpTable();
            PlayerClassData.resetCardsharpRuntime(player);
        }
        data.setUltimateCooldownUntil(0L);
        data.setUltimateActiveUntil(0L);
        data.setTitanUltimateUntil(0L);
        // Chaos is zeroed and containment is set to 120, the top of the range the containment
        // command accepts.
        data.setCoreChaos(0);
        data.setCoreContainment(120);
        ClassAttributeHandler.apply(player);
        sync(player);
        player.m_213846_(Component.m_237113_(message));
        return 1;
    }

    private static int previewCoreBreach3d(ServerPlayer player) {
        // Plays only when the player's level is a ServerLevel; otherwise returns 0 without a
        // message.
        if (player.m_9236_() instanceof ServerLevel level) {
            RPGCinematicVfx.playStaticAt(level, "core_breach_3d_test", "dragon_class_interface", player.m_20185_(), player.m_20186_(), player.m_20189_(), 900);
            player.m_213846_(Component.m_237113_("Continuity Breach preview started for 45 seconds"));
            return 1;
        }
        return 0;
    }

    /**
     * The field code selects the setter: 0 exp, 1 mastery rank, 2 skill points, 3 attribute
     * points, 4 rebirths, 5 limit break, 6 resolve, 7 cardsharp hand, 8 chaos, 9 containment, 10
     * mastery score. An unknown code changes nothing but still syncs and reports. For code 7 the
     * reported value is the card count, not the stored text.
     */
    private static int setInt(ServerPlayer player, String label, int value, int field) {
        PlayerClassData data = PlayerClassData.get(player);
        switch (field) {
            case 0 -> data.setFieldStudyExp(value);
            case 1 -> data.setClassMasteryRank(value);
            case 2 -> data.setClassSkillPoints(value);
            case 3 -> data.setUniversalAttributePoints(value);
            case 4 -> data.setRebirths(value);
            case 5 -> data.setLimitBreak(value);
            case 6 -> data.setResolve(value);
            case 7 -> data.setCardsharpHandCsv(sampleCardsharpHand(value));
            case 8 -> data.setCoreChaos(value);
            case 9 -> data.setCoreContainment(value);
            case 10 -> data.setMasteryScore(value);
        }
        sync(player);
        player.m_213846_(Component.m_237113_(label + " set to " + value));
        return 1;
    }

    /**
     * Builds a comma-separated hand from the first count fixed cards. For example, 3 gives
     * "AS,KH,7D", while 0 or less gives an empty string and anything above 5 is capped at five
     * cards.
     */
    private static String sampleCardsharpHand(int count) {
        String[] sample = new String[] {"AS", "KH", "7D", "7C", "QS"};
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < Math.min(count, sample.length); i++) {
            if (i > 0) {
                builder.append(",");
            }
            builder.append(sample[i]);
        }
        return builder.toString();
    }

    private static void sync(ServerPlayer player) {
        // Each sync sends the whole PlayerClassData together with the current now value in one
        // packet to that player only.
        NetworkHandler.sendToPlayer(player, new S2CSyncPlayerDataPacket(PlayerClassData.get(player), player.m_9236_().m_46467_()));
    }

    private static void ok(CommandSourceStack source, String message) {
        // The message is wrapped in a supplier, and false is passed as the second argument for
        // every success report.
        source.m_288197_(() -> Component.m_237113_(message), false);
    }

    /**
     * Prevents instances; every member is static.
     */
    private DebugCommands() {
    }
}
