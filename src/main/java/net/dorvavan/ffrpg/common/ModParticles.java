/*
 * Declares every particle type of the mod and registers it under the "ffrpg" namespace through one
 * Forge deferred register. Each public constant is built at class initialisation by passing its
 * path to the private register helper. That helper queues a supplier on PARTICLES and returns a
 * RegistryObject handle that resolves once Forge fires the particle-type registry event. Particle
 * types are created only when PARTICLES has been attached to the mod event bus, which lets Forge
 * run the queued suppliers. Other code refers to a particle through the constant, for example
 * HOLY_STAR, and calls get() on it after registration has finished.
 */
package net.dorvavan.ffrpg.common;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds static constants only. Its state is the deferred register plus one handle per particle,
 * all fixed when the class first loads.
 */
public final class ModParticles {
    /**
     * Must stay above every register(...) field, because static fields initialise in the order
     * they are written. If it sat below them, register would call PARTICLES.register while
     * PARTICLES was still null and class loading would fail with a NullPointerException. The
     * namespace given here prefixes every path below, so the HOLY_STAR entry gets the id
     * ffrpg:holy_star.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "ffrpg");

    /**
     * Each constant's name is the upper-case form of its path, so ENGINEER_GRID maps to
     * ffrpg:engineer_grid. Keeping that match makes it easy to find the constant for a given id.
     * Calling get() on any of these handles before the registry event has filled it does not
     * return a particle type.
     */
    public static final RegistryObject<SimpleParticleType> HOLY_STAR = register("holy_star");
    public static final RegistryObject<SimpleParticleType> HOLY_RING = register("holy_ring");
    public static final RegistryObject<SimpleParticleType> HOLY_BEAM = register("holy_beam");
    public static final RegistryObject<SimpleParticleType> INVOCATION_CIRCLE = register("invocation_circle");
    public static final RegistryObject<SimpleParticleType> DOMAIN_DOME = register("domain_dome");
    public static final RegistryObject<SimpleParticleType> VOID_GLYPH = register("void_glyph");
    public static final RegistryObject<SimpleParticleType> BLOOD_SIGIL = register("blood_sigil");
    public static final RegistryObject<SimpleParticleType> MACHINE_SPARK = register("machine_spark");
    public static final RegistryObject<SimpleParticleType> ARROW_GLYPH = register("arrow_glyph");
    public static final RegistryObject<SimpleParticleType> TITAN_RIFT = register("titan_rift");
    public static final RegistryObject<SimpleParticleType> SHADOW_CUT = register("shadow_cut");
    public static final RegistryObject<SimpleParticleType> FROST_GLYPH = register("frost_glyph");
    public static final RegistryObject<SimpleParticleType> POISON_RUNE = register("poison_rune");
    public static final RegistryObject<SimpleParticleType> FIRE_RUNE = register("fire_rune");
    public static final RegistryObject<SimpleParticleType> LIGHTNING_RUNE = register("lightning_rune");
    public static final RegistryObject<SimpleParticleType> ENGINEER_GRID = register("engineer_grid");
    public static final RegistryObject<SimpleParticleType> LIMIT_STAR = register("limit_star");

    /**
     * The blank lines split the entries into groups that have no effect on registration. Every
     * entry ends up in the same particle-type registry whatever group it sits in, and its id
     * depends only on the string passed in.
     */
    public static final RegistryObject<SimpleParticleType> ULTIMATE_LENS = register("ultimate_lens");
    public static final RegistryObject<SimpleParticleType> HOLY_FEATHER = register("holy_feather");
    public static final RegistryObject<SimpleParticleType> CLASS_SEAL = register("class_seal");
    public static final RegistryObject<SimpleParticleType> REWARD_BURST = register("reward_burst");
    public static final RegistryObject<SimpleParticleType> SKILL_SPARK = register("skill_spark");
    public static final RegistryObject<SimpleParticleType> MASTERY_SEAL = register("mastery_seal");

    /**
     * Paths must be lower case and contain only characters a resource location accepts, such as
     * letters, digits and underscores. An upper-case or spaced path would be rejected when the id
     * is built. Every path in this class keeps to snake_case.
     */
    public static final RegistryObject<SimpleParticleType> CELESTIAL_LINE = register("celestial_line");
    public static final RegistryObject<SimpleParticleType> STARFALL_ARROW = register("starfall_arrow");
    public static final RegistryObject<SimpleParticleType> ARROW_ORBIT = register("arrow_orbit");
    public static final RegistryObject<SimpleParticleType> DIVINE_BEAM_CORE = register("divine_beam_core");
    public static final RegistryObject<SimpleParticleType> SANCTUM_RUNE = register("sanctum_rune");
    public static final RegistryObject<SimpleParticleType> CHROMA_SLASH = register("chroma_slash");
    public static final RegistryObject<SimpleParticleType> ECLIPSE_SEAL = register("eclipse_seal");
    public static final RegistryObject<SimpleParticleType> GRAVITY_WELL = register("gravity_well");
    public static final RegistryObject<SimpleParticleType> SCRIPTURE_ORBIT = register("scripture_orbit");
    public static final RegistryObject<SimpleParticleType> MECHANICAL_RETICLE = register("mechanical_reticle");
    public static final RegistryObject<SimpleParticleType> CIRCUIT_DOME = register("circuit_dome");
    public static final RegistryObject<SimpleParticleType> TITAN_CRACK = register("titan_crack");
    public static final RegistryObject<SimpleParticleType> ONI_VERDICT = register("oni_verdict");
    public static final RegistryObject<SimpleParticleType> STARDUST_TRAIL = register("stardust_trail");

    /**
     * Every path has to be unique within this register. DeferredRegister throws on a repeated name
     * at class initialisation, so a copy-pasted line that keeps the old string stops the whole
     * class from loading.
     */
    public static final RegistryObject<SimpleParticleType> CLASS_ASCENSION = register("class_ascension");
    public static final RegistryObject<SimpleParticleType> LIMIT_BREAK_AURA = register("limit_break_aura");
    public static final RegistryObject<SimpleParticleType> RESONANCE_WAVE = register("resonance_wave");
    public static final RegistryObject<SimpleParticleType> ANIME_FLARE = register("anime_flare");
    public static final RegistryObject<SimpleParticleType> ULTIMATE_AFTERIMAGE = register("ultimate_afterimage");
    public static final RegistryObject<SimpleParticleType> DOMAIN_STARFIELD = register("domain_starfield");
    public static final RegistryObject<SimpleParticleType> SKILL_CHAIN = register("skill_chain");
    public static final RegistryObject<SimpleParticleType> REWARD_METEOR = register("reward_meteor");
    public static final RegistryObject<SimpleParticleType> SUBCLASS_GATE = register("subclass_gate");
    public static final RegistryObject<SimpleParticleType> MANA_FRACTURE = register("mana_fracture");

    /**
     * Moving entries between lines or groups changes only the order in which they are queued.
     * Their ids and the handles other code holds stay the same.
     */
    public static final RegistryObject<SimpleParticleType> HOLY_LENS = register("holy_lens");
    public static final RegistryObject<SimpleParticleType> EXECUTION_MARK = register("execution_mark");
    public static final RegistryObject<SimpleParticleType> DOMAIN_RUNE_TILE = register("domain_rune_tile");
    public static final RegistryObject<SimpleParticleType> HOLY_CHANDELIER = register("holy_chandelier");
    public static final RegistryObject<SimpleParticleType> ANIME_SPEED_LINE = register("anime_speed_line");
    public static final RegistryObject<SimpleParticleType> IMPACT_KANJI = register("impact_kanji");
    public static final RegistryObject<SimpleParticleType> RIFT_SPLINTER = register("rift_splinter");
    public static final RegistryObject<SimpleParticleType> BLOOD_MOON_EYE = register("blood_moon_eye");
    public static final RegistryObject<SimpleParticleType> MACHINE_TARGET_LOCK = register("machine_target_lock");
    public static final RegistryObject<SimpleParticleType> HEAVEN_ARROW_FAKE = register("heaven_arrow_fake");
    public static final RegistryObject<SimpleParticleType> SCRIPTURE_PAGE = register("scripture_page");
    public static final RegistryObject<SimpleParticleType> LIMIT_BREAK_CROWN = register("limit_break_crown");

    /**
     * Renaming a path string changes the registered id, for example luna_eye to ffrpg:luna_eye_v.
     * Anything that looks the particle up by id, instead of through this constant, would then stop
     * finding it. Renaming the Java constant alone leaves the id unchanged.
     */
    public static final RegistryObject<SimpleParticleType> SAINT_CATHEDRAL_GLASS = register("saint_cathedral_glass");
    public static final RegistryObject<SimpleParticleType> ARCHER_TRUE_ARROW = register("archer_true_arrow");
    public static final RegistryObject<SimpleParticleType> TITAN_GRIT_CORE = register("titan_grit_core");
    public static final RegistryObject<SimpleParticleType> LUNA_EYE = register("luna_eye");
    public static final RegistryObject<SimpleParticleType> ROGUE_EXECUTION_FRAME = register("rogue_execution_frame");
    public static final RegistryObject<SimpleParticleType> SHADE_ATOM_GRID = register("shade_atom_grid");
    public static final RegistryObject<SimpleParticleType> ENGINEER_HOLO_TILE = register("engineer_holo_tile");
    public static final RegistryObject<SimpleParticleType> WARIUM_PURGE_CROSS = register("warium_purge_cross");
    public static final RegistryObject<SimpleParticleType> MORDRED_FORBIDDEN_PAGE = register("mordred_forbidden_page");
    public static final RegistryObject<SimpleParticleType> ONI_BLOOD_SUN = register("oni_blood_sun");

    /**
     * Paths can share a prefix without clashing: SUBCLASS_GATE and SUBCLASS_GATE_CARD register
     * ffrpg:subclass_gate and ffrpg:subclass_gate_card, which are distinct keys.
     */
    public static final RegistryObject<SimpleParticleType> UI_REWARD_STAR = register("ui_reward_star");
    public static final RegistryObject<SimpleParticleType> SKILL_UNLOCK_RING = register("skill_unlock_ring");
    public static final RegistryObject<SimpleParticleType> CELESTIAL_GATE = register("celestial_gate");
    public static final RegistryObject<SimpleParticleType> CATHEDRAL_BEAM_EDGE = register("cathedral_beam_edge");
    public static final RegistryObject<SimpleParticleType> SKILL_CARD_FLASH = register("skill_card_flash");
    public static final RegistryObject<SimpleParticleType> SUBCLASS_SIGIL = register("subclass_sigil");
    public static final RegistryObject<SimpleParticleType> ULTIMATE_TIMER_RING = register("ultimate_timer_ring");
    public static final RegistryObject<SimpleParticleType> MASTERY_ORB = register("mastery_orb");
    public static final RegistryObject<SimpleParticleType> LIMIT_BREAK_SHARD = register("limit_break_shard");
    public static final RegistryObject<SimpleParticleType> VICTORY_STAR = register("victory_star");
    public static final RegistryObject<SimpleParticleType> CINEMATIC_PANEL = register("cinematic_panel");
    public static final RegistryObject<SimpleParticleType> DOMAIN_MANDALA = register("domain_mandala");
    public static final RegistryObject<SimpleParticleType> HEAVEN_ARROW_MODEL = register("heaven_arrow_model");
    public static final RegistryObject<SimpleParticleType> GRIT_FLAME = register("grit_flame");
    public static final RegistryObject<SimpleParticleType> LUNA_SHARD = register("luna_shard");
    public static final RegistryObject<SimpleParticleType> ROGUE_AFTERCUT = register("rogue_aftercut");
    public static final RegistryObject<SimpleParticleType> SHADE_PIXEL = register("shade_pixel");
    public static final RegistryObject<SimpleParticleType> ENGINEER_SCANLINE = register("engineer_scanline");
    public static final RegistryObject<SimpleParticleType> SCRAPPER_VOLTAGE = register("scrapper_voltage");
    public static final RegistryObject<SimpleParticleType> MORDRED_GRIMOIRE = register("mordred_grimoire");
    public static final RegistryObject<SimpleParticleType> ONI_CRESCENT = register("oni_crescent");

    /**
     * Each handle is final and static, so every reader sees the same RegistryObject. The
     * SimpleParticleType behind it is the single registered instance, created when Forge runs the
     * supplier.
     */
    public static final RegistryObject<SimpleParticleType> REWARD_JACKPOT_STAR = register("reward_jackpot_star");
    public static final RegistryObject<SimpleParticleType> ULTIMATE_SIGIL_BLOOM = register("ultimate_sigil_bloom");
    public static final RegistryObject<SimpleParticleType> DOMAIN_WALL = register("domain_wall");
    public static final RegistryObject<SimpleParticleType> HOLY_LOTUS = register("holy_lotus");
    public static final RegistryObject<SimpleParticleType> ARROW_PHANTOM = register("arrow_phantom");
    public static final RegistryObject<SimpleParticleType> CLASS_ECHO = register("class_echo");
    public static final RegistryObject<SimpleParticleType> SKILL_CIRCUIT = register("skill_circuit");
    public static final RegistryObject<SimpleParticleType> REWARD_FOUNTAIN = register("reward_fountain");
    public static final RegistryObject<SimpleParticleType> LIMIT_BREAK_COMET = register("limit_break_comet");
    public static final RegistryObject<SimpleParticleType> MASTERY_CHAIN_ORB = register("mastery_chain_orb");
    public static final RegistryObject<SimpleParticleType> SCREEN_SHARD = register("screen_shard");
    public static final RegistryObject<SimpleParticleType> SANCTUM_BEAM_RIB = register("sanctum_beam_rib");
    public static final RegistryObject<SimpleParticleType> DOMAIN_CHOIR_NOTE = register("domain_choir_note");
    public static final RegistryObject<SimpleParticleType> CLASS_CUT_INK = register("class_cut_ink");
    public static final RegistryObject<SimpleParticleType> SKILL_REWARD_BLOOM = register("skill_reward_bloom");
    public static final RegistryObject<SimpleParticleType> SUBCLASS_BRANCH_THREAD = register("subclass_branch_thread");
    public static final RegistryObject<SimpleParticleType> LIMIT_BREAK_SHOCK_RING = register("limit_break_shock_ring");

    /**
     * Each entry here uses the same factory, so none of these particles takes extra options. A
     * particle that needs data such as a colour or size would need its own ParticleType subclass
     * and a separate registration, not this helper.
     */
    public static final RegistryObject<SimpleParticleType> ANIME_FOCUS_SQUARE = register("anime_focus_square");
    public static final RegistryObject<SimpleParticleType> ULTIMATE_CROWN_FLASH = register("ultimate_crown_flash");
    public static final RegistryObject<SimpleParticleType> COMBO_METER_SPARK = register("combo_meter_spark");
    public static final RegistryObject<SimpleParticleType> REWARD_SLOT_JACKPOT = register("reward_slot_jackpot");
    public static final RegistryObject<SimpleParticleType> CATHEDRAL_WINDOW_RAY = register("cathedral_window_ray");
    public static final RegistryObject<SimpleParticleType> PRISM_HALO = register("prism_halo");
    public static final RegistryObject<SimpleParticleType> SCRIPTURE_CHAIN = register("scripture_chain");
    public static final RegistryObject<SimpleParticleType> STAR_ORBIT_LOCK = register("star_orbit_lock");
    public static final RegistryObject<SimpleParticleType> CLASS_AURA_RIBBON = register("class_aura_ribbon");
    public static final RegistryObject<SimpleParticleType> REWARD_COMBO_BLOOM = register("reward_combo_bloom");
    public static final RegistryObject<SimpleParticleType> SKILL_CORE_FLASH = register("skill_core_flash");
    public static final RegistryObject<SimpleParticleType> ULTIMATE_THEATER_SHARD = register("ultimate_theater_shard");
    public static final RegistryObject<SimpleParticleType> LIMIT_ASTRAL_CROWN = register("limit_astral_crown");
    public static final RegistryObject<SimpleParticleType> MACHINE_PURGE_MATRIX = register("machine_purge_matrix");
    public static final RegistryObject<SimpleParticleType> SUBCLASS_CARD_GLOW = register("subclass_card_glow");
    public static final RegistryObject<SimpleParticleType> DOMAIN_CROSS_STAR = register("domain_cross_star");
    public static final RegistryObject<SimpleParticleType> ULTIMATE_CHARGE_RING = register("ultimate_charge_ring");

    /**
     * Longer paths like mastery_challenge_gate_plus are still one path segment. The namespace
     * stays ffrpg and the full id is ffrpg:mastery_challenge_gate_plus.
     */
    public static final RegistryObject<SimpleParticleType> ANIME_CUT_FLASH = register("anime_cut_flash");
    public static final RegistryObject<SimpleParticleType> DOMAIN_SUNBEAM = register("domain_sunbeam");
    public static final RegistryObject<SimpleParticleType> DOMAIN_BUBBLE_GRID = register("domain_bubble_grid");
    public static final RegistryObject<SimpleParticleType> CLASS_REWARD_RAIN = register("class_reward_rain");
    public static final RegistryObject<SimpleParticleType> SKILL_COMBO_ORB = register("skill_combo_orb");
    public static final RegistryObject<SimpleParticleType> SUBCLASS_AURA_GATE = register("subclass_aura_gate");
    public static final RegistryObject<SimpleParticleType> MASTERY_CHALLENGE_STAR = register("mastery_challenge_star");
    public static final RegistryObject<SimpleParticleType> LIMIT_BREAK_WINGS = register("limit_break_wings");
    public static final RegistryObject<SimpleParticleType> ULTIMATE_ECHO_FRAME = register("ultimate_echo_frame");
    public static final RegistryObject<SimpleParticleType> BOSS_HIT_SIGIL = register("boss_hit_sigil");
    public static final RegistryObject<SimpleParticleType> RPG_SCREEN_GLINT = register("rpg_screen_glint");
    public static final RegistryObject<SimpleParticleType> ULTIMATE_SPELL_RING = register("ultimate_spell_ring");
    public static final RegistryObject<SimpleParticleType> DOMAIN_PRAYER_WALL = register("domain_prayer_wall");
    public static final RegistryObject<SimpleParticleType> SKILL_REWARD_ORBIT = register("skill_reward_orbit");
    public static final RegistryObject<SimpleParticleType> CLASS_BANNER_FLARE = register("class_banner_flare");
    public static final RegistryObject<SimpleParticleType> LIMIT_BREAK_GATE = register("limit_break_gate");
    public static final RegistryObject<SimpleParticleType> SUBCLASS_TWIST_ARROW = register("subclass_twist_arrow");
    public static final RegistryObject<SimpleParticleType> SAINT_HALO_COLUMN = register("saint_halo_column");
    public static final RegistryObject<SimpleParticleType> ARCHER_ARROW_SPHERE = register("archer_arrow_sphere");
    public static final RegistryObject<SimpleParticleType> MORDRED_GRIMOIRE_TEAR = register("mordred_grimoire_tear");
    public static final RegistryObject<SimpleParticleType> TITAN_PRESSURE_PLATE = register("titan_pressure_plate");
    public static final RegistryObject<SimpleParticleType> ANIME_SCREEN_RIFT = register("anime_screen_rift");
    public static final RegistryObject<SimpleParticleType> DOMAIN_SIGIL_FLOOR = register("domain_sigil_floor");
    public static final RegistryObject<SimpleParticleType> ULTIMATE_CHARGE_COLUMN = register("ultimate_charge_column");
    public static final RegistryObject<SimpleParticleType> REWARD_HALO_RAIN = register("reward_halo_rain");
    public static final RegistryObject<SimpleParticleType> SKILL_LENS_SHATTER = register("skill_lens_shatter");
    public static final RegistryObject<SimpleParticleType> SUBCLASS_GATE_CARD = register("subclass_gate_card");
    public static final RegistryObject<SimpleParticleType> LIMIT_BREAK_OVERDRIVE = register("limit_break_overdrive");
    public static final RegistryObject<SimpleParticleType> MASTERY_TRIAL_GATE = register("mastery_trial_gate");
    public static final RegistryObject<SimpleParticleType> ARROW_MODEL_SHELL = register("arrow_model_shell");
    public static final RegistryObject<SimpleParticleType> MORDRED_SCRIPTURE_FLAME = register("mordred_scripture_flame");
    public static final RegistryObject<SimpleParticleType> TITAN_GRIT_BURST = register("titan_grit_burst");
    public static final RegistryObject<SimpleParticleType> SAINT_INVOCATION_WALL = register("saint_invocation_wall");
    public static final RegistryObject<SimpleParticleType> ANIME_IMPACT_STARBURST = register("anime_impact_starburst");
    public static final RegistryObject<SimpleParticleType> DOMAIN_HEAVEN_GATE = register("domain_heaven_gate");
    public static final RegistryObject<SimpleParticleType> CLASS_COMBO_FINISH = register("class_combo_finish");
    public static final RegistryObject<SimpleParticleType> SKILL_PERFECT_FLASH = register("skill_perfect_flash");
    public static final RegistryObject<SimpleParticleType> ULTIMATE_CLOCK_FACE = register("ultimate_clock_face");
    public static final RegistryObject<SimpleParticleType> CELESTIAL_SCREEN_WIPE = register("celestial_screen_wipe");
    public static final RegistryObject<SimpleParticleType> REWARD_LOOT_RAIN = register("reward_loot_rain");
    public static final RegistryObject<SimpleParticleType> MASTERY_CHALLENGE_GATE_PLUS = register("mastery_challenge_gate_plus");
    public static final RegistryObject<SimpleParticleType> LIMIT_CROWN_BURST = register("limit_crown_burst");

    /**
     * Entries added at the end still register in the same event as the earlier ones. Appending
     * here is enough to add a particle type, as long as the new path is unique and valid.
     */
    public static final RegistryObject<SimpleParticleType> ARCHER_TARGET_ARROW_PROXY = register("archer_target_arrow_proxy");
    public static final RegistryObject<SimpleParticleType> WARIUM_STATIC_RING = register("warium_static_ring");
    public static final RegistryObject<SimpleParticleType> TITAN_IMPACT_FRAME = register("titan_impact_frame");
    public static final RegistryObject<SimpleParticleType> HOLY_CANDLE_FLAME = register("holy_candle_flame");
    public static final RegistryObject<SimpleParticleType> TITAN_GROUND_CRACK = register("titan_ground_crack");
    public static final RegistryObject<SimpleParticleType> IMPACT_PUFF = register("impact_puff");
    public static final RegistryObject<SimpleParticleType> SINNED_BLOOD_RAIN = register("sinned_blood_rain");
    public static final RegistryObject<SimpleParticleType> FOOL_BLOOD_SPRAY = register("fool_blood_spray");

    /**
     * Private, so the class cannot be instantiated. All access goes through the static fields,
     * which are created once when the class loads.
     */
    private ModParticles() {
    }

    /**
     * Used by every constant above; it exists so that each particle is declared the same way with
     * a single string. It returns the handle DeferredRegister gives back, which starts empty and
     * is filled during the particle-type registry event. Because it reads PARTICLES, it must only
     * run after that field has been assigned, a condition the field order above meets.
     */
    private static RegistryObject<SimpleParticleType> register(String name) {
        // The lambda is a supplier, so no SimpleParticleType is constructed here. Forge calls it
        // during registration and keeps the single instance it returns. The false argument is the
        // override-limiter flag of SimpleParticleType, so these particles do not bypass the
        // client's particle limiting.
        return PARTICLES.register(name, () -> new SimpleParticleType(false));
    }
}
