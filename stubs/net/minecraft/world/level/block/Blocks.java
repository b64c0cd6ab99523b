// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks (host stand-in: only the constants the mod uses).
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block f_50016_ = new Block("air", false);
    /** the white block of the trial arena walls */
    public static final Block f_50542_ = new Block("white", true);
    /** the quartz floor accent */
    public static final Block f_50333_ = new Block("quartz", true);
    /** chain (not a full cube) */
    public static final Block f_50184_ = new Block("chain", false);
    /** host: the ground of a level with a flat floor */
    public static final Block hostStone = new Block("stone", true);
}
