/*
 * Sets up the client side of the mod: three key bindings, sprite-set providers for the mod's
 * particle types, custom shaders, one entity model layer, and three listener classes on the Forge
 * game bus. init is the single entry point. It subscribes the four private register methods to the
 * mod event bus, and Forge calls them when it fires the matching registration events, so nothing
 * else should call them directly. The public KeyMapping constants are shared state: they are built
 * when the class loads, handed to Forge in registerKeys, and must be the same instances any code
 * reads key state from. The three FromKey methods are the outgoing side; each turns a key action
 * into a client-to-server packet through NetworkHandler, and two of them first check the locally
 * cached ClientRPGData.classId.
 */
package net.dorvavan.ffrpg.client;

import java.io.IOException;

import net.dorvavan.ffrpg.client.model.CorebreachReactorModel;
import net.dorvavan.ffrpg.client.particle.RPGSpriteParticle;
import net.dorvavan.ffrpg.client.screen.ClassScreen;
import net.dorvavan.ffrpg.client.vfx.ClientCinematicVfx;
import net.dorvavan.ffrpg.client.vfx.ClientSinnedWorldVfx;
import net.dorvavan.ffrpg.client.vfx.ClientVfxShaders;
import net.dorvavan.ffrpg.common.ModParticles;
import net.dorvavan.ffrpg.common.classsystem.RPGClasses;
import net.dorvavan.ffrpg.common.network.C2SCoreboundActionPacket;
import net.dorvavan.ffrpg.common.network.C2SRequestSyncPacket;
import net.dorvavan.ffrpg.common.network.C2SUseUltimatePacket;
import net.dorvavan.ffrpg.common.network.NetworkHandler;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Final class with a private constructor, so it only serves as a holder of static setup code and
 * key bindings.
 */
public final class ClientSetup {
    /**
     * Three static bindings, each with a translation key for its name, an integer default key
     * code, and the shared category key "key.categories.ffrpg", so all three appear in one group
     * in the controls list. They exist from class load, but Forge only knows them after
     * registerKeys runs. Renaming a translation key changes the identifier Forge stores player
     * rebinds under.
     */
    public static final KeyMapping OPEN_RPG_MENU = new KeyMapping("key.ffrpg.open_menu", 93, "key.categories.ffrpg");public static final KeyMapping USE_ULTIMATE = new KeyMapping("key.ffrpg.use_ultimate", 85, "key.categories.ffrpg");public static final KeyMapping COREBOUND_INTERFACE = new KeyMapping("key.ffrpg.corebound_interface", 90, "key.categories.ffrpg");

    /**
     * Private constructor blocks instantiation; every member is static.
     */
    private ClientSetup() {}

    /**
     * Must receive the mod-specific event bus, because the four registration events below are
     * fired on that bus and not on MinecraftForge.EVENT_BUS. Because this class imports
     * client-only types such as Minecraft and KeyMapping, init should only be reached on a
     * physical client.
     */
    public static void init(IEventBus modBus) {
        // addListener with a method reference lets Forge infer the event type from the method's
        // single parameter, so each registerX method is only called for its own event class.
        modBus.addListener(ClientSetup::registerKeys);
        modBus.addListener(ClientSetup::registerParticles);
        modBus.addListener(ClientSetup::registerShaders);
        modBus.addListener(ClientSetup::registerLayerDefinitions);
        // Registering a Class object, not an instance, on the game bus hooks up that class's
        // static subscriber methods; these three classes receive in-game events such as ticks and
        // rendering, unlike the load-time events above.
        MinecraftForge.EVENT_BUS.register(ClientEvents.class);
        MinecraftForge.EVENT_BUS.register(ClientCinematicVfx.class);
        MinecraftForge.EVENT_BUS.register(ClientSinnedWorldVfx.class);
    }

    /**
     * Adds the three constants to Forge's key-binding list. Without this step they would not
     * appear in the controls screen, and player rebinds would not be saved for them.
     */
    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_RPG_MENU);
        event.register(USE_ULTIMATE);
        event.register(COREBOUND_INTERFACE);
    }

    /**
     * Links CorebreachReactorModel.LAYER_LOCATION to the factory that builds its mesh. Any
     * renderer that bakes that layer location needs this entry first, or the lookup finds no
     * definition for it.
     */
    private static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The factory is passed as a reference and is called by Forge when layers are baked, not
        // here.
        event.registerLayerDefinition(CorebreachReactorModel.LAYER_LOCATION, CorebreachReactorModel::createBodyLayer);
    }

    /**
     * RegisterShadersEvent can fire again when resources reload, so
     * ClientVfxShaders.registerShaders may run more than once in a session.
     */
    private static void registerShaders(RegisterShadersEvent event) {
        try {
            ClientVfxShaders.registerShaders(event);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Gives each particle type from ModParticles the same factory,
     * RPGSpriteParticle.Provider::new. Forge calls that factory with the SpriteSet built for the
     * type, so one provider class serves all of them and only the textures differ. Each .get()
     * resolves the registry entry while the event runs, which requires the particle types to be
     * registered by then. A new entry in ModParticles needs its own line here, since this method
     * gets no provider for a type it does not list.
     */
    private static void registerParticles(RegisterParticleProvidersEvent event) {
        // Each call follows the same pattern: the particle type from its registry entry, then the
        // shared provider constructor that will receive that type's sprite set.
        event.registerSpriteSet(ModParticles.HOLY_STAR.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.HOLY_RING.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.VOID_GLYPH.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.BLOOD_SIGIL.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MACHINE_SPARK.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ARROW_GLYPH.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.TITAN_RIFT.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.HOLY_BEAM.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.INVOCATION_CIRCLE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DOMAIN_DOME.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SHADOW_CUT.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FROST_GLYPH.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.POISON_RUNE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FIRE_RUNE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.LIGHTNING_RUNE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ENGINEER_GRID.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.LIMIT_STAR.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ULTIMATE_LENS.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.HOLY_FEATHER.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CLASS_SEAL.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.REWARD_BURST.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SKILL_SPARK.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MASTERY_SEAL.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CELESTIAL_LINE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.STARFALL_ARROW.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ARROW_ORBIT.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DIVINE_BEAM_CORE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SANCTUM_RUNE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CHROMA_SLASH.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ECLIPSE_SEAL.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.GRAVITY_WELL.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SCRIPTURE_ORBIT.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MECHANICAL_RETICLE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CIRCUIT_DOME.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.TITAN_CRACK.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ONI_VERDICT.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.STARDUST_TRAIL.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CLASS_ASCENSION.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.LIMIT_BREAK_AURA.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.RESONANCE_WAVE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ANIME_FLARE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ULTIMATE_AFTERIMAGE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DOMAIN_STARFIELD.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SKILL_CHAIN.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.REWARD_METEOR.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SUBCLASS_GATE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MANA_FRACTURE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.HOLY_LENS.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.EXECUTION_MARK.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DOMAIN_RUNE_TILE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.HOLY_CHANDELIER.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ANIME_SPEED_LINE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.IMPACT_KANJI.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.RIFT_SPLINTER.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.BLOOD_MOON_EYE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MACHINE_TARGET_LOCK.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.HEAVEN_ARROW_FAKE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SCRIPTURE_PAGE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.LIMIT_BREAK_CROWN.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SAINT_CATHEDRAL_GLASS.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ARCHER_TRUE_ARROW.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.TITAN_GRIT_CORE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.LUNA_EYE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ROGUE_EXECUTION_FRAME.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SHADE_ATOM_GRID.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ENGINEER_HOLO_TILE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.WARIUM_PURGE_CROSS.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MORDRED_FORBIDDEN_PAGE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ONI_BLOOD_SUN.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.UI_REWARD_STAR.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SKILL_UNLOCK_RING.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CELESTIAL_GATE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CATHEDRAL_BEAM_EDGE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SKILL_CARD_FLASH.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SUBCLASS_SIGIL.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ULTIMATE_TIMER_RING.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MASTERY_ORB.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.LIMIT_BREAK_SHARD.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.VICTORY_STAR.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CINEMATIC_PANEL.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DOMAIN_MANDALA.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.HEAVEN_ARROW_MODEL.get(), RPGSpriteParticle.Provider::new);
        // The ordering carries no meaning; each call is independent, so entries can be inserted or
        // reordered without affecting the others.
        event.registerSpriteSet(ModParticles.GRIT_FLAME.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.LUNA_SHARD.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ROGUE_AFTERCUT.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SHADE_PIXEL.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ENGINEER_SCANLINE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SCRAPPER_VOLTAGE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MORDRED_GRIMOIRE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ONI_CRESCENT.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.REWARD_JACKPOT_STAR.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ULTIMATE_SIGIL_BLOOM.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DOMAIN_WALL.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.HOLY_LOTUS.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ARROW_PHANTOM.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CLASS_ECHO.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SKILL_CIRCUIT.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.REWARD_FOUNTAIN.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.LIMIT_BREAK_COMET.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MASTERY_CHAIN_ORB.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SCREEN_SHARD.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SANCTUM_BEAM_RIB.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DOMAIN_CHOIR_NOTE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CLASS_CUT_INK.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SKILL_REWARD_BLOOM.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SUBCLASS_BRANCH_THREAD.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.LIMIT_BREAK_SHOCK_RING.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ANIME_FOCUS_SQUARE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ULTIMATE_CROWN_FLASH.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.COMBO_METER_SPARK.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.REWARD_SLOT_JACKPOT.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CATHEDRAL_WINDOW_RAY.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.PRISM_HALO.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SCRIPTURE_CHAIN.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.STAR_ORBIT_LOCK.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CLASS_AURA_RIBBON.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.REWARD_COMBO_BLOOM.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SKILL_CORE_FLASH.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ULTIMATE_THEATER_SHARD.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.LIMIT_ASTRAL_CROWN.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MACHINE_PURGE_MATRIX.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SUBCLASS_CARD_GLOW.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DOMAIN_CROSS_STAR.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ULTIMATE_CHARGE_RING.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ANIME_CUT_FLASH.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DOMAIN_SUNBEAM.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DOMAIN_BUBBLE_GRID.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CLASS_REWARD_RAIN.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SKILL_COMBO_ORB.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SUBCLASS_AURA_GATE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MASTERY_CHALLENGE_STAR.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.LIMIT_BREAK_WINGS.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ULTIMATE_ECHO_FRAME.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.BOSS_HIT_SIGIL.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.RPG_SCREEN_GLINT.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ULTIMATE_SPELL_RING.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DOMAIN_PRAYER_WALL.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SKILL_REWARD_ORBIT.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CLASS_BANNER_FLARE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.LIMIT_BREAK_GATE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SUBCLASS_TWIST_ARROW.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SAINT_HALO_COLUMN.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ARCHER_ARROW_SPHERE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MORDRED_GRIMOIRE_TEAR.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.TITAN_PRESSURE_PLATE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ANIME_SCREEN_RIFT.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DOMAIN_SIGIL_FLOOR.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ULTIMATE_CHARGE_COLUMN.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.REWARD_HALO_RAIN.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SKILL_LENS_SHATTER.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SUBCLASS_GATE_CARD.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.LIMIT_BREAK_OVERDRIVE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MASTERY_TRIAL_GATE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ARROW_MODEL_SHELL.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MORDRED_SCRIPTURE_FLAME.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.TITAN_GRIT_BURST.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SAINT_INVOCATION_WALL.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ANIME_IMPACT_STARBURST.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.DOMAIN_HEAVEN_GATE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CLASS_COMBO_FINISH.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SKILL_PERFECT_FLASH.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ULTIMATE_CLOCK_FACE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.CELESTIAL_SCREEN_WIPE.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.REWARD_LOOT_RAIN.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MASTERY_CHALLENGE_GATE_PLUS.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.LIMIT_CROWN_BURST.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.ARCHER_TARGET_ARROW_PROXY.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.WARIUM_STATIC_RING.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.TITAN_IMPACT_FRAME.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.HOLY_CANDLE_FLAME.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.TITAN_GROUND_CRACK.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.IMPACT_PUFF.get(), RPGSpriteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SINNED_BLOOD_RAIN.get(), RPGSpriteParticle.Provider::new);
        // Last registration; a type added after FOOL_BLOOD_SPRAY in ModParticles must be appended
        // here as well.
        event.registerSpriteSet(ModParticles.FOOL_BLOOD_SPRAY.get(), RPGSpriteParticle.Provider::new);
    }

    /**
     * Sends a sync request to the server and then opens ClassScreen straight away. The screen does
     * not wait for any reply, so when it is first shown it works from whatever client-side data is
     * already present.
     */
    public static void openMenuFromKey() {
        // The request is sent before the screen is built, so the server's answer starts travelling
        // as early as possible.
        NetworkHandler.sendToServer(new C2SRequestSyncPacket());
        // A new ClassScreen is built on each press and handed to the client object that m_91087_
        // returns; no screen instance is kept between openings.
        Minecraft.m_91087_().m_91152_(new ClassScreen());
    }

    /**
     * Sends C2SUseUltimatePacket only when RPGClasses.hasUltimate accepts the class id cached in
     * ClientRPGData. For any other class id no packet is sent.
     */
    public static void useUltimateFromKey() {
        // This check only uses client data and returns quietly, so the player gets no message when
        // the class has no ultimate.
        if (!RPGClasses.hasUltimate(ClientRPGData.classId)) return;
        NetworkHandler.sendToServer(new C2SUseUltimatePacket());
    }

    /**
     * Forwards the integer action unchanged inside a C2SCoreboundActionPacket, and only for one
     * class. This method does not check the range or meaning of action.
     */
    public static void useCoreboundActionFromKey(int action) {
        // The literal is the receiver of equals, so a null ClientRPGData.classId simply fails the
        // test instead of throwing. For example, classId "dragon_class_interface" lets the packet
        // through, while null, an empty string, or any other id returns early.
        if (!"dragon_class_interface".equals(ClientRPGData.classId)) return;
        // A new packet object is built for each call and carries only the action value; which
        // class sent it is not included in the packet.
        NetworkHandler.sendToServer(new C2SCoreboundActionPacket(action));
    }
}
