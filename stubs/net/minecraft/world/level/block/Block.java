// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block (host stand-in: only the members the mod calls).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private static final List<BlockState> STATES = new ArrayList<>();

    private final String name;
    private final boolean solid;
    private final BlockState defaultState;

    /** name is the plain block id ("air"); solid means a full opaque cube. */
    public Block(String name, boolean solid) {
        this.name = name;
        this.solid = solid;
        this.defaultState = new BlockState(this);
        STATES.add(defaultState);
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** getId: numeric state id. */
    public static int m_49956_(BlockState state) {
        int id = STATES.indexOf(state);
        return Math.max(0, id);
    }

    public boolean hostSolid() {
        return solid;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
