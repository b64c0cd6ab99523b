// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity (+ Forge's IForgeEntity.getPersistentData) (host stand-in: only the members the mod calls).
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.extensions.IForgeEntity;

public abstract class Entity implements IForgeEntity {
    private static int nextId = 1;

    private final EntityType<?> type;
    private Level level;
    private int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    private CompoundTag persistentData = new CompoundTag();
    private final RandomSource random = RandomSource.hostCreate();

    private double x;
    private double y;
    private double z;
    /** previous-tick position */
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    private float yRot;
    private float xRot;
    private Vec3 motion = Vec3.f_82478_;
    private boolean removed;
    private boolean crouching;
    private boolean sprinting;
    private boolean noGravity;
    private int fireTicks;

    /** tickCount */
    public int f_19797_;
    /** fallDistance */
    public float f_19789_;
    /** hurtMarked: velocity needs a client sync */
    public boolean f_19864_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    @Override
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** Loads saved persistent data (a player's data read back at login). */
    public void hostLoadPersistentData(CompoundTag saved) {
        persistentData = saved.m_6426_();
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    /** position */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return motion;
    }

    /** setDeltaMovement */
    public void m_20256_(Vec3 motion) {
        this.motion = motion;
    }

    public void m_20334_(double dx, double dy, double dz) {
        this.motion = new Vec3(dx, dy, dz);
    }

    /** getBoundingBox */
    public AABB m_20191_() {
        double half = m_20205_() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** Host hook: the client's copy of an entity takes the server's id, as the spawn and login packets give it. */
    public void hostSetId(int id) {
        this.id = id;
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** isAlive */
    public boolean m_6084_() {
        return !removed;
    }

    /** discard */
    public void m_146870_() {
        if (!removed) {
            removed = true;
            level.hostRemove(this);
        }
    }

    /** isRemoved */
    public boolean m_213877_() {
        return removed;
    }

    /** getLookAngle */
    public Vec3 m_20154_() {
        return Vec3.m_82498_(xRot, yRot);
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    /** getBbHeight */
    public float m_20206_() {
        return type.hostHeight();
    }

    /** getBbWidth */
    public float m_20205_() {
        return type.hostWidth();
    }

    protected float hostEyeHeight() {
        return m_20206_() * 0.85F;
    }

    /** getEyeY */
    public double m_20188_() {
        return y + hostEyeHeight();
    }

    /** getEyePosition */
    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    /** getBlockY */
    public int m_146904_() {
        return (int) Math.floor(y);
    }

    public double m_20275_(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    /** onGround: feet resting on top of a solid block */
    public boolean m_20096_() {
        double feet = y - Math.floor(y);
        if (feet > 0.001 && feet < 0.999) {
            return false;
        }
        BlockPos below = BlockPos.m_274561_(x, Math.round(y) - 0.5, z);
        return level.m_8055_(below).m_60804_(level, below);
    }

    public boolean m_20142_() {
        return sprinting;
    }

    /** crouching */
    public boolean m_6047_() {
        return crouching;
    }

    /** isPassenger: the host has no vehicles */
    public boolean m_20159_() {
        return false;
    }

    /** isAlliedTo: the host has no teams */
    public boolean m_7307_(Entity other) {
        return false;
    }

    public boolean m_6060_() {
        return fireTicks > 0;
    }

    /** setSecondsOnFire */
    public void m_20254_(int seconds) {
        fireTicks = Math.max(fireTicks, seconds * 20);
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean hostNoGravity() {
        return noGravity;
    }

    /** setSilent: the host plays no sounds of an entity's own */
    public void m_20225_(boolean silent) {
    }

    /** moveTo: place with rotation (also resets the previous position) */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        hostSetPos(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** teleportTo within this level */
    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void m_183634_() {
        f_19789_ = 0.0F;
    }

    public DamageSources m_269291_() {
        return level.hostDamageSources();
    }

    /** hurt: plain entities take no damage */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /** Name used in output lines. */
    public String hostName() {
        String t = type.toString();
        int colon = t.indexOf(':');
        return (colon >= 0 ? t.substring(colon + 1) : t) + "#" + id;
    }

    public RandomSource m_217043_() {
        return random;
    }

    // ---- host hooks ----

    public void hostSetPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void hostSetLevel(Level level) {
        this.level = level;
    }

    public void hostSetCrouching(boolean crouching) {
        this.crouching = crouching;
    }

    public void hostSetSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /**
     * One game tick: previous position, tick counter, fire, then horizontal movement by the velocity, which
     * is slowed each tick (the host has no gravity or terrain collision for walkers; projectiles override).
     */
    public void hostTick() {
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19797_++;
        if (fireTicks > 0) {
            fireTicks--;
        }
        hostMove();
    }

    protected void hostMove() {
        if (motion.m_82556_() < 1.0E-6) {
            motion = Vec3.f_82478_;
            return;
        }
        hostSetPos(x + motion.f_82479_, y, z + motion.f_82481_);
        motion = motion.m_82490_(0.6);
    }

    @Override
    public String toString() {
        return hostName();
    }
}
