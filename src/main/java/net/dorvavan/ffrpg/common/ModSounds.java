/*
 * Declares the mod's sound events for Forge's deferred registration: one DeferredRegister bound to
 * the sound-event registry under the "ffrpg" namespace, plus one RegistryObject handle per sound,
 * each made by the private register helper during static initialization. Declaring a field only
 * queues a supplier. The SoundEvent itself is built later, when Forge runs the registration for
 * SOUND_EVENTS, so the handles resolve only after that. Other code plays sounds through these
 * handles, and each id also needs a matching key in the client's sounds.json to be heard.
 */
package net.dorvavan.ffrpg.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {

    /**
     * This must stay above every field that calls register. Static fields initialize top to
     * bottom, so a field placed before this one would call register while SOUND_EVENTS is still
     * null, and class initialization would fail with a NullPointerException. The "ffrpg" namespace
     * here is repeated as a literal in register, and the two must match or the SoundEvent's own id
     * would differ from the key it is registered under.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "ffrpg");

    /**
     * Each string becomes the path of the registry key, so "ui_open" yields ffrpg:ui_open, which
     * is the key the client looks up in assets/ffrpg/sounds.json. The Java field name can be
     * renamed freely, but changing the string changes the id and breaks that lookup and any
     * command or data that names the sound.
     */
    public static final RegistryObject<SoundEvent> UI_OPEN = register("ui_open");
    public static final RegistryObject<SoundEvent> UI_SELECT = register("ui_select");
    public static final RegistryObject<SoundEvent> UI_HOVER = register("ui_hover");
    public static final RegistryObject<SoundEvent> UI_TAB = register("ui_tab");
    public static final RegistryObject<SoundEvent> UI_CONFIRM = register("ui_confirm");
    public static final RegistryObject<SoundEvent> UI_DENY = register("ui_deny");

    /**
     * Every handle here is a RegistryObject, not a SoundEvent. Calling get() on it before the
     * sound-event registry has been filled throws, so code that runs earlier must keep the handle
     * and resolve it later.
     */
    public static final RegistryObject<SoundEvent> SKILL_SELECT = register("skill_select");
    public static final RegistryObject<SoundEvent> CLASS_CONFIRM = register("class_confirm");
    public static final RegistryObject<SoundEvent> LOCKED_ERROR = register("locked_error");
    public static final RegistryObject<SoundEvent> BRANCH_UNLOCK = register("branch_unlock");
    public static final RegistryObject<SoundEvent> ULTIMATE_READY = register("ultimate_ready");
    public static final RegistryObject<SoundEvent> TITAN_ULTIMATE_ACTIVATE = register("titan_ultimate_activate");
    public static final RegistryObject<SoundEvent> TITAN_SHOCKWAVE = register("titan_shockwave");

    // Passive / ultimate feedback
    public static final RegistryObject<SoundEvent> PASSIVE_TRIGGER = register("passive_trigger");
    /**
     * Registration stores only an id, so how loud or how long these sounds are comes from
     * sounds.json and from the code that plays them, not from anything declared here.
     */
    public static final RegistryObject<SoundEvent> ULTIMATE_SAINT = register("ultimate_saint");
    public static final RegistryObject<SoundEvent> ULTIMATE_ARCHER = register("ultimate_archer");
    public static final RegistryObject<SoundEvent> ULTIMATE_MORDRED = register("ultimate_mordred");
    public static final RegistryObject<SoundEvent> ULTIMATE_MACHINE = register("ultimate_machine");
    public static final RegistryObject<SoundEvent> ULTIMATE_FORGOTTEN = register("ultimate_forgotten");
    public static final RegistryObject<SoundEvent> ULTIMATE_ROGUE = register("ultimate_rogue");
    public static final RegistryObject<SoundEvent> ULTIMATE_SHADE = register("ultimate_shade");
    public static final RegistryObject<SoundEvent> ULTIMATE_ENGINEER = register("ultimate_engineer");
    public static final RegistryObject<SoundEvent> ULTIMATE_ONI = register("ultimate_oni");

    // Mastery / progression feedback
    public static final RegistryObject<SoundEvent> MASTERY_CLAIM = register("mastery_claim");
    public static final RegistryObject<SoundEvent> LIMIT_BREAK = register("limit_break");
    public static final RegistryObject<SoundEvent> REWARD_CASCADE = register("reward_cascade");

    // Cinematic / VFX
    public static final RegistryObject<SoundEvent> VFX_IMPACT = register("vfx_impact");
    public static final RegistryObject<SoundEvent> ULTIMATE_CUT_IN = register("ultimate_cut_in");
    /**
     * Names ending in _loop, such as holy_domain_loop, get no special handling here; their
     * register call is the same as for one-shot sounds.
     */
    public static final RegistryObject<SoundEvent> HOLY_DOMAIN_LOOP = register("holy_domain_loop");
    public static final RegistryObject<SoundEvent> ANIME_IMPACT = register("anime_impact");

    // Class/skill screen
    public static final RegistryObject<SoundEvent> SKILL_RANKUP = register("skill_rankup");
    /**
     * Ids that look alike, such as mastery_cascade here and reward_cascade above, or passive_proc
     * and passive_trigger, are separate registry entries with separate sounds.json keys, so
     * editing one leaves the other untouched.
     */
    public static final RegistryObject<SoundEvent> MASTERY_CASCADE = register("mastery_cascade");
    public static final RegistryObject<SoundEvent> ULTIMATE_TITAN = register("ultimate_titan");
    public static final RegistryObject<SoundEvent> ULTIMATE_DOMAIN_PULSE = register("ultimate_domain_pulse");
    public static final RegistryObject<SoundEvent> ULTIMATE_ARCHER_CONVERGE = register("ultimate_archer_converge");
    public static final RegistryObject<SoundEvent> SKILL_REWARD_CHAIN = register("skill_reward_chain");
    public static final RegistryObject<SoundEvent> SUBCLASS_UNLOCK = register("subclass_unlock");
    public static final RegistryObject<SoundEvent> PASSIVE_PROC = register("passive_proc");

    /**
     * A name used twice makes DeferredRegister reject the second registration with an exception
     * during class initialization. Each new entry needs a path not already used anywhere in this
     * class, including in the groups further down.
     */
    public static final RegistryObject<SoundEvent> ULTIMATE_HEARTBEAT = register("ultimate_heartbeat");
    public static final RegistryObject<SoundEvent> REWARD_OVERFLOW = register("reward_overflow");
    public static final RegistryObject<SoundEvent> SUBCLASS_GATE = register("subclass_gate");
    public static final RegistryObject<SoundEvent> UI_DEEP_CONFIRM = register("ui_deep_confirm");
    public static final RegistryObject<SoundEvent> SKILL_CHAIN = register("skill_chain");
    public static final RegistryObject<SoundEvent> DOMAIN_ASCEND = register("domain_ascend");
    public static final RegistryObject<SoundEvent> DOMAIN_CHIME_STORM = register("domain_chime_storm");
    public static final RegistryObject<SoundEvent> ARROW_ORBIT_LOOP = register("arrow_orbit_loop");
    public static final RegistryObject<SoundEvent> ANIME_SLASH_STACK = register("anime_slash_stack");
    public static final RegistryObject<SoundEvent> RIFT_COLLAPSE = register("rift_collapse");
    public static final RegistryObject<SoundEvent> MACHINE_LOCKON = register("machine_lockon");
    public static final RegistryObject<SoundEvent> HOLY_BEAM_CRESCENDO = register("holy_beam_crescendo");


    /**
     * A path may use only characters a ResourceLocation accepts: lower-case letters, digits,
     * underscore, hyphen, dot and slash. An upper-case letter or a space in a new name makes the
     * constructor in register throw, and because that runs in a static initializer the whole class
     * fails to load.
     */
    public static final RegistryObject<SoundEvent> ULTIMATE_STAGE_RISE = register("ultimate_stage_rise");
    public static final RegistryObject<SoundEvent> ULTIMATE_STAGE_DROP = register("ultimate_stage_drop");
    public static final RegistryObject<SoundEvent> DOMAIN_CATHEDRAL = register("domain_cathedral");
    public static final RegistryObject<SoundEvent> TRUE_ARROW_ORBIT = register("true_arrow_orbit");
    public static final RegistryObject<SoundEvent> CLASS_REWARD_JACKPOT = register("class_reward_jackpot");
    public static final RegistryObject<SoundEvent> SKILL_ASCEND = register("skill_ascend");
    public static final RegistryObject<SoundEvent> UI_CARD_SLIDE = register("ui_card_slide");
    public static final RegistryObject<SoundEvent> UI_SKILL_FOCUS = register("ui_skill_focus");
    public static final RegistryObject<SoundEvent> ULTIMATE_LONG_CHARGE = register("ultimate_long_charge");

    /**
     * Touching any member of ModSounds, for example SOUND_EVENTS, loads the class and runs every
     * register call in it at once. All of these handles therefore exist as soon as any one field
     * is read.
     */
    public static final RegistryObject<SoundEvent> ULTIMATE_CATHEDRAL_IMPACT = register("ultimate_cathedral_impact");
    public static final RegistryObject<SoundEvent> LIMIT_BREAK_OVERFLOW = register("limit_break_overflow");
    public static final RegistryObject<SoundEvent> MASTERY_STAGE_CLEAR = register("mastery_stage_clear");
    public static final RegistryObject<SoundEvent> UI_COMBO_TICK = register("ui_combo_tick");
    public static final RegistryObject<SoundEvent> UI_REWARD_SURGE = register("ui_reward_surge");
    public static final RegistryObject<SoundEvent> ULTIMATE_DOMAIN_SUSTAIN = register("ultimate_domain_sustain");
    public static final RegistryObject<SoundEvent> ULTIMATE_ARROW_LOCK = register("ultimate_arrow_lock");
    public static final RegistryObject<SoundEvent> ULTIMATE_FINAL_IMPACT = register("ultimate_final_impact");
    public static final RegistryObject<SoundEvent> MASTERY_CHALLENGE_CLEAR = register("mastery_challenge_clear");
    public static final RegistryObject<SoundEvent> LIMIT_BREAK_COLLAPSE = register("limit_break_collapse");
    public static final RegistryObject<SoundEvent> SKILL_COMBO_OPEN = register("skill_combo_open");
    public static final RegistryObject<SoundEvent> ULTIMATE_BLOOM = register("ultimate_bloom");
    public static final RegistryObject<SoundEvent> DOMAIN_WALL_LOOP = register("domain_wall_loop");
    public static final RegistryObject<SoundEvent> CLASS_ECHO = register("class_echo");
    public static final RegistryObject<SoundEvent> SKILL_CHIME_CHAIN = register("skill_chime_chain");
    public static final RegistryObject<SoundEvent> REWARD_FOUNTAIN = register("reward_fountain");


    /**
     * Adding a sound takes three matching pieces: a field here, a key with the same path in
     * sounds.json, and the audio file that key points to. Without the sounds.json key the event
     * still registers, but the client only reports a missing sound and plays nothing.
     */
    public static final RegistryObject<SoundEvent> MASTERY_UNLOCK_BIG = register("mastery_unlock_big");
    public static final RegistryObject<SoundEvent> LIMIT_BREAK_COMET = register("limit_break_comet");
    public static final RegistryObject<SoundEvent> ULTIMATE_RISER = register("ultimate_riser");
    public static final RegistryObject<SoundEvent> DOMAIN_CHOIR = register("domain_choir");
    public static final RegistryObject<SoundEvent> ANIME_FOCUS = register("anime_focus");
    public static final RegistryObject<SoundEvent> SKILL_NODE_POP = register("skill_node_pop");
    public static final RegistryObject<SoundEvent> REWARD_SLOT_JACKPOT = register("reward_slot_jackpot");
    public static final RegistryObject<SoundEvent> SUBCLASS_BRANCH_OPEN = register("subclass_branch_open");
    public static final RegistryObject<SoundEvent> LIMIT_BREAK_SHOCK = register("limit_break_shock");
    public static final RegistryObject<SoundEvent> ULTIMATE_THEATER_OPEN = register("ultimate_theater_open");
    public static final RegistryObject<SoundEvent> CATHEDRAL_BEAM_LOOP = register("cathedral_beam_loop");
    public static final RegistryObject<SoundEvent> ARROW_SPHERE_LOCK = register("arrow_sphere_lock");
    public static final RegistryObject<SoundEvent> SKILL_CORE_FLASH = register("skill_core_flash");


    public static final RegistryObject<SoundEvent> REWARD_COMBO_FINISH = register("reward_combo_finish");
    public static final RegistryObject<SoundEvent> LIMIT_ASTRAL_CROWN = register("limit_astral_crown");
    public static final RegistryObject<SoundEvent> MACHINE_PURGE_MATRIX = register("machine_purge_matrix");
    public static final RegistryObject<SoundEvent> SUBCLASS_CARD_FLIP = register("subclass_card_flip");
    public static final RegistryObject<SoundEvent> PASSIVE_SIGIL_TICK = register("passive_sigil_tick");
    public static final RegistryObject<SoundEvent> ULTIMATE_ECHO = register("ultimate_echo");
    public static final RegistryObject<SoundEvent> DOMAIN_SUNBEAM = register("domain_sunbeam");
    public static final RegistryObject<SoundEvent> SKILL_COMBO_RESOLVE = register("skill_combo_resolve");


    public static final RegistryObject<SoundEvent> MASTERY_REWARD_BIG = register("mastery_reward_big");
    public static final RegistryObject<SoundEvent> LIMIT_BREAK_WINGS = register("limit_break_wings");
    public static final RegistryObject<SoundEvent> CLASS_MENU_SWEEP = register("class_menu_sweep");
    public static final RegistryObject<SoundEvent> BOSS_SIGIL_HIT = register("boss_sigil_hit");
    public static final RegistryObject<SoundEvent> ANIME_CHARGE_LOOP = register("anime_charge_loop");
    public static final RegistryObject<SoundEvent> ULTIMATE_SPELL_RING = register("ultimate_spell_ring");
    public static final RegistryObject<SoundEvent> DOMAIN_PRAYER_WALL = register("domain_prayer_wall");
    public static final RegistryObject<SoundEvent> SKILL_REWARD_ORBIT = register("skill_reward_orbit");


    /**
     * A typo in one of these strings is not caught at compile time. It only shows up at runtime as
     * a sound that never plays, because the id no longer matches its sounds.json key.
     */
    public static final RegistryObject<SoundEvent> CLASS_BANNER_FLARE = register("class_banner_flare");
    public static final RegistryObject<SoundEvent> LIMIT_BREAK_GATE = register("limit_break_gate");
    public static final RegistryObject<SoundEvent> SUBCLASS_TWIST_ARROW = register("subclass_twist_arrow");
    public static final RegistryObject<SoundEvent> UI_ULTRA_CONFIRM = register("ui_ultra_confirm");
    public static final RegistryObject<SoundEvent> ULTIMATE_OVERDRIVE_LAYER = register("ultimate_overdrive_layer");
    public static final RegistryObject<SoundEvent> DOMAIN_INVOCATION_WALL = register("domain_invocation_wall");
    public static final RegistryObject<SoundEvent> SKILL_LENS_SHATTER = register("skill_lens_shatter");
    public static final RegistryObject<SoundEvent> MASTERY_TRIAL_GATE = register("mastery_trial_gate");
    public static final RegistryObject<SoundEvent> LIMIT_BREAK_OVERDRIVE = register("limit_break_overdrive");
    public static final RegistryObject<SoundEvent> REWARD_HALO_RAIN = register("reward_halo_rain");

    public static final RegistryObject<SoundEvent> ARROW_MODEL_SPHERE = register("arrow_model_sphere");
    public static final RegistryObject<SoundEvent> SUBCLASS_GATE_CARD = register("subclass_gate_card");
    public static final RegistryObject<SoundEvent> UI_PERFECT_CONFIRM = register("ui_perfect_confirm");
    public static final RegistryObject<SoundEvent> REWARD_PERFECT = register("reward_perfect");
    public static final RegistryObject<SoundEvent> ULTIMATE_CLOCK = register("ultimate_clock");
    public static final RegistryObject<SoundEvent> DOMAIN_HEAVEN_GATE = register("domain_heaven_gate");
    public static final RegistryObject<SoundEvent> SKILL_PERFECT_FLASH = register("skill_perfect_flash");
    public static final RegistryObject<SoundEvent> CLASS_CRESCENDO = register("class_crescendo");
    public static final RegistryObject<SoundEvent> ULTIMATE_FINAL_RISER = register("ultimate_final_riser");
    public static final RegistryObject<SoundEvent> MASTERY_CHALLENGE_GATE = register("mastery_challenge_gate");
    public static final RegistryObject<SoundEvent> LIMIT_CROWN_BURST = register("limit_crown_burst");


    // Sinned boss audio
    public static final RegistryObject<SoundEvent> SINNED_KOOKOO_STARTUP = register("sinned_kookoo_startup");
    public static final RegistryObject<SoundEvent> SINNED_KOOKOO_TICK = register("sinned_kookoo_tick");
    public static final RegistryObject<SoundEvent> SINNED_KOOKOO_TICKING = register("sinned_kookoo_ticking");
    public static final RegistryObject<SoundEvent> SINNED_KOOKOO_SURVIVED = register("sinned_kookoo_survived");
    public static final RegistryObject<SoundEvent> SINNED_KOOKOO_DIED = register("sinned_kookoo_died");
    /**
     * The sinned_ prefix is part of the path itself, not a separate namespace. This entry is
     * therefore ffrpg:sinned_remembrance_splash, and its sounds.json key carries the same prefix.
     */
    public static final RegistryObject<SoundEvent> SINNED_REMEMBRANCE_SPLASH = register("sinned_remembrance_splash");
    public static final RegistryObject<SoundEvent> SINNED_REMEMBRANCE_AMBIENT = register("sinned_remembrance_ambient");
    public static final RegistryObject<SoundEvent> SINNED_REMEMBRANCE_ROAR = register("sinned_remembrance_roar");
    public static final RegistryObject<SoundEvent> SINNED_DOZER_TICK = register("sinned_dozer_tick");
    public static final RegistryObject<SoundEvent> SINNED_DOZER_DEATH = register("sinned_dozer_death");
    public static final RegistryObject<SoundEvent> SINNED_DOZER_JUMP_TEXT = register("sinned_dozer_jump_text");
    public static final RegistryObject<SoundEvent> SINNED_DOZER_JUMP_TEXT_FULL = register("sinned_dozer_jump_text_full");
    public static final RegistryObject<SoundEvent> SINNED_LITANY_SOUND = register("sinned_litany_sound");
    public static final RegistryObject<SoundEvent> SINNED_LITANY_DEATH = register("sinned_litany_death");
    public static final RegistryObject<SoundEvent> SINNED_SORROW_RAIN = register("sinned_sorrow_rain");
    public static final RegistryObject<SoundEvent> SINNED_SORROW_HEAVY = register("sinned_sorrow_heavy");
    public static final RegistryObject<SoundEvent> SINNED_SORROW_GONE = register("sinned_sorrow_gone");
    public static final RegistryObject<SoundEvent> SINNED_SORROW_DEATH = register("sinned_sorrow_death");
    public static final RegistryObject<SoundEvent> SINNED_CRAVEN_TICKING = register("sinned_craven_ticking");
    public static final RegistryObject<SoundEvent> SINNED_CRAVEN_FLASH = register("sinned_craven_flash");
    public static final RegistryObject<SoundEvent> SINNED_CRAVEN_DEATH = register("sinned_craven_death");
    public static final RegistryObject<SoundEvent> SINNED_CRAVEN_CRASHOUT = register("sinned_craven_crashout");
    public static final RegistryObject<SoundEvent> SINNED_CRAVEN_CROWS = register("sinned_craven_crows");
    public static final RegistryObject<SoundEvent> SINNED_FOOL_TIMER = register("sinned_fool_timer");
    public static final RegistryObject<SoundEvent> SINNED_FOOL_FLASH = register("sinned_fool_flash");
    public static final RegistryObject<SoundEvent> SINNED_FOOL_FREE = register("sinned_fool_free");
    public static final RegistryObject<SoundEvent> SINNED_FOOL_MOVE = register("sinned_fool_move");
    public static final RegistryObject<SoundEvent> SINNED_FOOL_ANGRY_MOVE = register("sinned_fool_angry_move");
    public static final RegistryObject<SoundEvent> SINNED_FOOL_SNAPPING_AMB = register("sinned_fool_snapping_amb");
    public static final RegistryObject<SoundEvent> SINNED_FOOL_SCREAM = register("sinned_fool_scream");
    public static final RegistryObject<SoundEvent> SINNED_COVET_PRECHARGE = register("sinned_covet_precharge");
    public static final RegistryObject<SoundEvent> SINNED_COVET_CHARGE = register("sinned_covet_charge");
    public static final RegistryObject<SoundEvent> SINNED_COVET_JUMPSCARE = register("sinned_covet_jumpscare");
    public static final RegistryObject<SoundEvent> SINNED_EXECUTION_YANK = register("sinned_execution_yank");
    public static final RegistryObject<SoundEvent> SINNED_EXECUTION_SPIKE_PIERCE = register("sinned_execution_spike_pierce");
    public static final RegistryObject<SoundEvent> SINNED_EXECUTION_CHAIN = register("sinned_execution_chain");
    public static final RegistryObject<SoundEvent> SINNED_EXECUTION_LIMB_RIP = register("sinned_execution_limb_rip");
    public static final RegistryObject<SoundEvent> SINNED_EXECUTION_BLOOD_SPRAY = register("sinned_execution_blood_spray");
    public static final RegistryObject<SoundEvent> SINNED_EXECUTION_DEATHSCREEN_HEAD_TEAR = register("sinned_execution_deathscreen_head_tear");


    /**
     * Builds the full id once, then hands DeferredRegister a supplier. The name goes in as the
     * registry path and the lambda captures the id, so both sides refer to ffrpg:<name>. The
     * returned RegistryObject stays empty until Forge invokes that supplier during registration.
     */
    private static RegistryObject<SoundEvent> register(String name) {
        ResourceLocation id = new ResourceLocation("ffrpg", name);
        // The lambda runs when Forge fills the registry, not here. SoundEvent.m_262824_ receives
        // the same id that is used as the registry key.
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(id));
    }

    /**
     * Private so the class cannot be instantiated; it only carries static handles and the register
     * helper.
     */
    private ModSounds() {}
}
