// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity (host stand-in: only the members the mod calls).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import host.Host;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final ItemStack[] hands = {ItemStack.f_41583_, ItemStack.f_41583_};
    private final ItemStack[] armor = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    private float health;
    private float absorption;
    private boolean dead;
    private boolean blocking;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        for (Attribute attribute : Attributes.hostAll()) {
            attributes.put(attribute, new AttributeInstance(attribute));
        }
        if (type != null) {
            attributes.get(Attributes.f_22276_).hostSetBaseValue(type.hostMaxHealth());
            attributes.get(Attributes.f_22284_).hostSetBaseValue(type.hostArmor());
        }
        health = m_21233_();
    }

    // ---- health ----

    public float m_21223_() {
        return health;
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    /** setHealth, clamped to 0..max */
    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(m_21233_(), health));
    }

    /** heal: posts LivingHealEvent first (the handlers may change or cancel the amount). */
    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        amount = event.getAmount();
        if (amount > 0 && health > 0) {
            m_21153_(health + amount);
        }
    }

    public float m_6103_() {
        return absorption;
    }

    public void m_7911_(float amount) {
        absorption = Math.max(0.0F, amount);
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && !dead && health > 0;
    }

    public boolean hostDead() {
        return dead;
    }

    /**
     * hurt: server side only. Posts LivingHurtEvent; a cancelled event or an amount of 0 or less deals
     * nothing. The damage takes absorption first, then health; at 0 health the entity dies.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || m_213877_() || dead || health <= 0) {
            return false;
        }
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        amount = event.getAmount();
        if (amount <= 0) {
            return false;
        }
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        amount -= absorbed;
        if (amount > 0) {
            m_21153_(health - amount);
        }
        if (health <= 0) {
            m_6667_(source);
        }
        return true;
    }

    /**
     * die: posts LivingDeathEvent (cancelled means the entity lives on with the health the handlers left);
     * then LivingDropsEvent (drops are added to the level unless cancelled) and LivingExperienceDropEvent
     * (the experience orbs left are printed).
     * Non-players are removed; a dead player stays in the level until the host respawns it.
     */
    public void m_6667_(DamageSource source) {
        if (dead || m_213877_() || m_9236_().f_46443_) {
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        dead = true;
        List<ItemEntity> drops = new ArrayList<>();
        LivingDropsEvent dropsEvent = new LivingDropsEvent(this, drops);
        if (!MinecraftForge.EVENT_BUS.post(dropsEvent)) {
            for (ItemEntity drop : dropsEvent.getDrops()) {
                m_9236_().m_7967_(drop);
            }
        }
        LivingExperienceDropEvent experience = new LivingExperienceDropEvent(this, hostExperienceReward());
        if (!MinecraftForge.EVENT_BUS.post(experience) && experience.getDroppedExperience() > 0) {
            Host.print("[drop] " + hostName() + " " + experience.getDroppedExperience() + " experience");
        }
        if (!(this instanceof Player)) {
            m_146870_();
        }
    }

    /** Experience dropped on death. */
    protected int hostExperienceReward() {
        return 0;
    }

    // ---- effects ----

    /**
     * addEffect: a new effect, a higher amplifier, or the same amplifier with a longer duration replaces
     * the current one. Prints `[effect] <entity> +<id> <duration>` when the effect is new or its amplifier changes.
     */
    public boolean m_7292_(MobEffectInstance instance) {
        MobEffect effect = instance.m_19544_();
        MobEffectInstance old = effects.get(effect);
        if (old != null && (instance.m_19564_() < old.m_19564_()
                || (instance.m_19564_() == old.m_19564_() && instance.hostDuration() <= old.hostDuration()))) {
            return false;
        }
        if (old != null) {
            onEffectRemoved(old);
        }
        effects.put(effect, instance);
        if (effect == MobEffects.f_19617_) {
            absorption = Math.max(absorption, 4.0F * (instance.m_19564_() + 1));
        }
        if (old == null || old.m_19564_() != instance.m_19564_()) {
            Host.print("[effect] " + hostName() + " +" + effect + " " + instance.hostDuration());
        }
        return true;
    }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance old = effects.remove(effect);
        if (old != null) {
            onEffectRemoved(old);
        }
        return old != null;
    }

    public boolean m_21023_(MobEffect effect) {
        return effects.containsKey(effect);
    }

    public Collection<MobEffectInstance> m_21220_() {
        return effects.values();
    }

    private void onEffectRemoved(MobEffectInstance instance) {
        if (instance.m_19544_() == MobEffects.f_19617_) {
            absorption = Math.max(0.0F, absorption - 4.0F * (instance.m_19564_() + 1));
        }
    }

    // ---- attributes ----

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance == null ? attribute.hostDefaultValue() : instance.hostValue();
    }

    // ---- state flags ----

    /** isBlocking (raising a shield) */
    public boolean m_21254_() {
        return blocking;
    }

    /** isFallFlying: the host has no elytra flight */
    public boolean m_21255_() {
        return false;
    }

    public void hostSetBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    /** isSleeping: the host has no beds */
    public boolean m_5803_() {
        return false;
    }

    public MobType m_6336_() {
        return m_6095_().hostMobType();
    }

    // ---- equipment ----

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> hands[0];
            case OFFHAND -> hands[1];
            default -> armor[slot.hostArmorIndex()];
        };
    }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> hands[0] = value;
            case OFFHAND -> hands[1] = value;
            default -> armor[slot.hostArmorIndex()] = value;
        }
    }

    /** getArmorSlots: boots, legs, chest, helmet */
    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }

    // ---- movement ----

    /** knockback(strength, dx, dz): pushed away from (dx, dz), reduced by knockback resistance. */
    public void m_147240_(double strength, double dx, double dz) {
        strength *= 1.0 - m_21133_(Attributes.f_22278_);
        if (strength <= 0) {
            return;
        }
        f_19864_ = true;
        Vec3 old = m_20184_();
        Vec3 push = new Vec3(dx, 0.0, dz).m_82541_().m_82490_(strength);
        m_20334_(old.f_82479_ / 2.0 - push.f_82479_, m_20096_() ? Math.min(0.4, old.f_82480_ / 2.0 + strength) : old.f_82480_,
                old.f_82481_ / 2.0 - push.f_82481_);
    }

    // ---- tick ----

    /** One tick: effects count down and expired ones are removed; health is kept within the max. */
    @Override
    public void hostTick() {
        super.hostTick();
        Iterator<MobEffectInstance> it = effects.values().iterator();
        while (it.hasNext()) {
            MobEffectInstance instance = it.next();
            if (!instance.hostTick()) {
                it.remove();
                onEffectRemoved(instance);
            }
        }
        if (health > m_21233_()) {
            health = m_21233_();
        }
    }
}
