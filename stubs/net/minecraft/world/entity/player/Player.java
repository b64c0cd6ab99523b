// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player (host stand-in: only the members the mod calls).
package net.minecraft.world.entity.player;

import java.util.UUID;
import host.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();
    /**
     * Never reassigned here, so the creative and spectator checks always give false.
     */
    private String gameMode = "survival";

    /** experienceLevel */
    public int f_36078_;
    /** totalExperience */
    public int f_36079_;
    /** experienceProgress, 0..1 */
    public float f_36080_;
    /** inventoryMenu */
    public final AbstractContainerMenu f_36095_ = new AbstractContainerMenu() {
    };
    /** containerMenu: the open menu, else f_36095_ */
    public AbstractContainerMenu f_36096_ = f_36095_;

    protected Player(Level level, UUID id, String name) {
        super(EntityType.hostPlayer, level);
        this.uuid = id;
        this.name = name;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    /** drop: throws the stack into the world in front of the player; null for an empty stack. */
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        // traceItem is ignored and no motion or pickup delay is set, unlike the real drop.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        m_9236_().m_7967_(item);
        return item;
    }

    /** getXpNeededForNextLevel */
    public int m_36323_() {
        if (f_36078_ >= 30) {
            return 112 + (f_36078_ - 30) * 9;
        }
        return f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    /** giveExperiencePoints: negative amounts take points away, dropping levels as needed. */
    public void m_6756_(int amount) {
        // Levels change directly, without the real giveExperienceLevels, so no level-up sound
        // plays.
        f_36080_ += (float) amount / m_36323_();
        f_36079_ = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) f_36079_ + amount));
        while (f_36080_ < 0.0F) {
            float points = f_36080_ * m_36323_();
            if (f_36078_ > 0) {
                f_36078_--;
                f_36080_ = 1.0F + points / m_36323_();
            } else {
                f_36080_ = 0.0F;
            }
        }
        while (f_36080_ >= 1.0F) {
            f_36080_ = (f_36080_ - 1.0F) * m_36323_();
            f_36078_++;
            f_36080_ /= m_36323_();
        }
    }

    /** isCreative */
    public boolean m_7500_() {
        return gameMode.equals("creative");
    }

    public boolean m_5833_() {
        return gameMode.equals("spectator");
    }

    /** displayClientMessage: true shows it on the action bar. */
    public void m_5661_(Component message, boolean actionBar) {
        Host.print((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }

    public Component m_5446_() {
        // A plain literal name, without the real team decoration and hover text.
        return Component.m_237113_(name);
    }

    @Override
    public String hostName() {
        return name;
    }

    @Override
    protected float hostEyeHeight() {
        return m_6047_() ? 1.27F : 1.62F;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.hostSelectedStack();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.hostArmorIndex());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.hostSelected(), value);
            case OFFHAND -> inventory.f_35976_.set(0, value);
            default -> inventory.f_35975_.set(slot.hostArmorIndex(), value);
        }
    }

    @Override
    protected int hostExperienceReward() {
        // Skips the real keepInventory and spectator cases, which give 0.
        return Math.min(f_36078_ * 7, 100);
    }
}
