// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Inventory (host stand-in: only the members the mod calls).
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** main slots (0..8 hotbar) */
    public final NonNullList<ItemStack> f_35974_ = new NonNullList<>(36, ItemStack.f_41583_);
    /** armor: 0 boots, 1 legs, 2 chest, 3 helmet */
    public final NonNullList<ItemStack> f_35975_ = new NonNullList<>(4, ItemStack.f_41583_);
    /** off hand */
    public final NonNullList<ItemStack> f_35976_ = new NonNullList<>(1, ItemStack.f_41583_);
    private int selected;

    /** add: merges into matching stacks, then fills empty main slots; false when some of it did not fit. */
    public boolean m_36054_(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        for (ItemStack slot : f_35974_) {
            if (!slot.m_41619_() && slot.m_41720_() == stack.m_41720_() && slot.m_41773_() == stack.m_41773_()) {
                int move = Math.min(stack.m_41613_(), slot.m_41741_() - slot.m_41613_());
                if (move > 0) {
                    slot.m_41764_(slot.m_41613_() + move);
                    stack.m_41774_(move);
                }
                if (stack.m_41619_()) {
                    return true;
                }
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int move = Math.min(stack.m_41613_(), stack.m_41741_());
                ItemStack placed = stack.m_41777_();
                placed.m_41764_(move);
                f_35974_.set(i, placed);
                stack.m_41774_(move);
            }
        }
        return stack.m_41619_();
    }

    /** contains: some slot holds the same item. */
    public boolean m_36063_(ItemStack stack) {
        for (List<ItemStack> list : List.of(f_35974_, f_35975_, f_35976_)) {
            for (ItemStack slot : list) {
                if (!slot.m_41619_() && slot.m_41720_() == stack.m_41720_()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int hostSelected() {
        return selected;
    }

    public ItemStack hostSelectedStack() {
        return f_35974_.get(selected);
    }
}
