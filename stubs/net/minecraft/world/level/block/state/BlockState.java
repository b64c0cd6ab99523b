// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState (host stand-in: only the members the mod calls).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    /** isAir */
    public boolean m_60795_() {
        return block == Blocks.f_50016_;
    }

    /** solid full block */
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return block.hostSolid();
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
