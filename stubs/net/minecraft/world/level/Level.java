// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level (host stand-in: only the members the mod calls, plus the host tick).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class Level implements BlockGetter {
    /** the overworld key */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));

    private static final int MIN_BUILD_HEIGHT = -64;
    private static final int MAX_BUILD_HEIGHT = 320;

    /** isClientSide */
    public final boolean f_46443_;
    /** level random */
    public final RandomSource f_46441_ = RandomSource.hostCreate();

    private final ResourceKey<Level> dimension;
    private long gameTime;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private BlockPos spawn = new BlockPos(0, 64, 0);
    /** blocks below this height that were never set are stone (a flat world's ground) */
    private int floorTop = MIN_BUILD_HEIGHT;
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    public DamageSources hostDamageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources();
        }
        return damageSources;
    }

    // ---- blocks ----

    private static long packPos(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /** getBlockState: air where nothing was set */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(packPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        if (state == null) {
            return pos.m_123342_() < floorTop ? Blocks.hostStone.m_49966_() : Blocks.f_50016_.m_49966_();
        }
        return state;
    }

    /** Host: the level is a flat world whose solid ground fills every block below the given height. */
    public void hostSetFloor(int top) {
        floorTop = top;
    }

    /** setBlock: recorded as `[block] <id> at x,y,z` */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        if (y < MIN_BUILD_HEIGHT || y >= MAX_BUILD_HEIGHT) {
            return false;
        }
        if (state.m_60795_() && y >= floorTop) {
            blocks.remove(packPos(x, y, z));
        } else {
            blocks.put(packPos(x, y, z), state);
        }
        Host.print("[block] " + state + " at " + x + "," + y + "," + z);
        return true;
    }

    /** levelEvent (2001 = block-break effect with a state id) */
    public void m_46796_(int event, BlockPos pos, int data) {
        Host.print("[levelevent] " + event + " at " + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_() + " data " + data);
    }

    /** noCollision: no solid block overlaps the box */
    public boolean m_45756_(Entity entity, AABB box) {
        if (box.hostMinY < floorTop) {
            return false;
        }
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            long p = e.getKey();
            int x = (int) (p >> 38);
            int z = (int) (p << 26 >> 38);
            int y = (int) (p << 52 >> 52);
            if (e.getValue().m_60804_(this, null) && box.hostIntersects(new AABB(x, y, z, x + 1, y + 1, z + 1))) {
                return false;
            }
        }
        return true;
    }

    /** getMinBuildHeight */
    public int m_141937_() {
        return MIN_BUILD_HEIGHT;
    }

    /** getMaxBuildHeight */
    public int m_151558_() {
        return MAX_BUILD_HEIGHT;
    }

    /** getHeight: one above the highest solid block in the column, or the minimum build height */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = MAX_BUILD_HEIGHT - 1; y >= MIN_BUILD_HEIGHT; y--) {
            BlockState state = m_8055_(new BlockPos(x, y, z));
            if (state != null && state.m_60804_(this, null)) {
                return y + 1;
            }
        }
        return MIN_BUILD_HEIGHT;
    }

    /** getSharedSpawnPos */
    public BlockPos m_220360_() {
        return spawn;
    }

    // ---- sounds ----

    /** playSound at a block: recorded as `[sound] <id> at x,y,z` */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    /** playSound at a point */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        Object id = ForgeRegistries.SOUND_EVENTS.getKey(sound);
        Host.print("[sound] " + (id == null ? sound : id) + " at " + hostXyz(x, y, z));
    }

    public static String hostXyz(double x, double y, double z) {
        return String.format(Locale.ROOT, "%.1f,%.1f,%.1f", x, y, z);
    }

    // ---- entities ----

    /** addFreshEntity: on the server, posts EntityJoinLevelEvent first (cancelled means not added). */
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.contains(entity)) {
            return false;
        }
        if (!f_46443_ && MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entity.hostSetLevel(this);
        entities.add(entity);
        return true;
    }

    /** Host: take an entity out of this level's list (discard, dimension change). */
    public void hostRemove(Entity entity) {
        entities.remove(entity);
    }

    /** Host: every entity in this level, in order of arrival. */
    public List<Entity> hostEntities() {
        return Collections.unmodifiableList(entities);
    }

    /** getEntitiesOfClass: entities of the class whose box meets the given box and that pass the filter. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (!type.isInstance(entity) || entity.m_213877_()) {
                continue;
            }
            T t = type.cast(entity);
            if (box.hostIntersects(entity.m_20191_()) && filter.test(t)) {
                found.add(t);
            }
        }
        return found;
    }

    /** Host: one game tick: time advances and every entity ticks. */
    public void hostTick() {
        gameTime++;
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.m_213877_()) {
                entity.hostTick();
            }
        }
    }
}
